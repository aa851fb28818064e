import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles in scene 0 against its enemy (map event "4": its task, then "b0,0": 山贼 and 野狼), one
 * game for the whole class: the first battle (actions, list screens, a win without rewards), then
 * one battle each for flight, 灭 and a win with rewards, and one for the enemy's skill and a defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {
    /**
     * Holds the key until the condition holds or 20 seconds pass.
     */
    static void holdUntil(int key, Condition c) throws Exception {
        CMidlet.canvas.keyPressed(key);
        try {
            waitFor(c, 20000);
        } finally {
            // Released even on a timeout, so no later test starts with the key down.
            CMidlet.canvas.keyReleased(key);
        }
        // Gives the game one frame to see the release.
        frames(1);
    }

    static int page() throws Exception {
        return (Integer) field(GameScreen.class, "pageIndex");
    }

    static int[] ring() throws Exception {
        return (int[]) field(GameScreen.class, "buttonStates");
    }

    static Cursor list() throws Exception {
        return (Cursor) field(GameScreen.class, "listBox");
    }

    static Hero hero() {
        return Hero.heroes[0][0];
    }

    static Hero enemy(int i) {
        return Hero.heroes[1][i];
    }

    /** Waits for the party's turn (battle page 0, no popup). */
    static void myTurn() throws Exception {
        // Also returns once the battle screen has closed, so loops end when the battle does.
        waitFor(() -> page() == 0 && !GameScreen.busy || !GameScreen.fullScreen, 20000);
    }

    /**
     * Opens the command ring and picks an entry: 0 攻击 (centre), LEFT 技能, DOWN 使用, UP 购买,
     * RIGHT 逃跑, DOWN DOWN 防御, UP UP 灭. The ring keeps its last entry per member, so it goes
     * back to the centre first.
     */
    static void command(int... keys) throws Exception {
        press(FIRE);
        // The ring is open once the screen is busy.
        waitFor(() -> GameScreen.busy, 5000);
        // Indexed by the ring's current entry, in the order listed above. Each key leads back
        // toward the centre, and the two-step entries need two passes of the loop.
        int[] back = {0, RIGHT, UP, DOWN, LEFT, UP, DOWN};
        while (ring()[0] != 0) {
            press(back[ring()[0]]);
        }
        for (int key : keys) {
            // 0 stands for the centre, which needs no key.
            if (key != 0) {
                press(key);
            }
        }
        press(FIRE);
    }

    /** Moves the list's cursor to the row of the record. */
    static void pick(int record) throws Exception {
        // One UP per line reaches the top from any starting row.
        for (int i = 0; i < list().lineCount; i++) {
            press(UP);
        }
        while (list().getSelectedValue(0) != record) {
            press(DOWN);
        }
    }

    /** Starts the next battle by walking into the enemy again, the keys let go first. */
    static void meetEnemy() throws Exception {
        frames(3);
        holdUntil(DOWN, () -> GameScreen.fullScreen);
        // Both enemies of the event are present again.
        assertEquals(2, Hero.heroCount[1]);
    }

    /** Attacks the first living enemy until the battle ends. */
    static void attackUntilWon() throws Exception {
        while (page() == 0 && GameScreen.fullScreen) {
            // command(0) leaves the target page open, and FIRE confirms the target.
            command(0);
            press(FIRE);
            // Pages from 7 up, other than 100, show the result, so the loop stops there.
            waitFor(() -> page() == 0 && !GameScreen.busy || page() >= 7 && page() != 100 || !GameScreen.fullScreen, 20000);
        }
    }

    @Test
    public void a_attackHitsTheChosenEnemyAndTheEnemiesAnswer() throws Exception {
        // The whole class runs on this one game, so each later test begins where the one before
        // left off.
        toTitle();
        press(FIRE);
        waitScreen(GameScreen.GAME);
        frames(3);
        assertNotEquals(-1, GameMain.sceneBattleMaps[GameMain.currentScene]);
        // around the wall and the villager to the enemy: its task, then the battle
        holdUntil(RIGHT, () -> Hero.avatar.tileX >= 170);
        holdUntil(DOWN, () -> Hero.avatar.tileY >= 300);
        holdUntil(RIGHT, () -> Hero.avatar.tileX >= 264);
        holdUntil(DOWN, () -> GameScreen.busy);
        assertEquals(GameMain.texts[250], labels()[0]);
        press(FIRE);
        waitFor(() -> GameScreen.fullScreen, 5000);
        assertEquals(Hero.textIds.lastElement(), "1");
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
        // 山贼 starts at 40 HP and 野狼 at 30.
        assertEquals(40, enemy(0).getStat(10));
        assertEquals("少侠", GameMain.texts[hero().getStat(8)]);

        command(0);
        assertEquals(2, page());
        press(RIGHT); // the target moves to the other enemy and back
        press(LEFT);
        press(FIRE);
        waitFor(() -> enemy(0).getStat(10) < 40, 5000);
        assertTrue(enemy(0).hpChange < 0 && enemy(0).damageTimer > 0);
        assertEquals(30, enemy(1).getStat(10));
        myTurn();
        // The enemies' answer has cost the hero HP.
        assertTrue(hero().getStat(10) < 100);
    }

    @Test
    public void b_skillsFromTheListCostQiAndHarmOrHeal() throws Exception {
        command(LEFT);
        waitScreen(GameScreen.BATTLE_LIST);
        assertEquals(2, list().lineCount);
        pick(10 * 13);
        press(FIRE);
        waitScreen(GameScreen.GAME);
        int hp = enemy(0).getStat(10);
        press(FIRE);
        waitFor(() -> enemy(0).getStat(10) < hp, 5000);
        // The skill takes 30% of 40, which is 12 HP.
        assertEquals(hp - 40 * 30 / 100, enemy(0).getStat(10));
        assertEquals(35, hero().getStat(15));
        myTurn();

        command(LEFT);
        waitScreen(GameScreen.BATTLE_LIST);
        pick(9 * 13);
        press(FIRE);
        waitScreen(GameScreen.GAME);
        int mine = hero().getStat(10);
        press(FIRE);
        waitFor(() -> hero().getStat(10) > mine, 5000);
        // Qi goes from 35 to 30, so the healing skill costs 5.
        assertEquals(30, hero().getStat(15));
        myTurn();
    }

    @Test
    public void c_aPotionIsUsedUpAndHeals() throws Exception {
        // Low enough that the full 50 HP of healing shows.
        hero().setStat(10, 20);
        command(DOWN);
        waitScreen(GameScreen.BATTLE_LIST);
        assertEquals(13, list().getSelectedValue(0));
        // Three potions before use, two after.
        assertEquals(3, Hero.itemCounts[1]);
        press(FIRE);
        waitScreen(GameScreen.GAME);
        press(FIRE);
        waitFor(() -> hero().getStat(10) > 20, 5000);
        assertEquals(2, Hero.itemCounts[1]);
        assertEquals(20 + 50, hero().getStat(10));
        myTurn();
    }

    @Test
    public void d_theBattleShopSellsForGold() throws Exception {
        command(UP);
        waitScreen(GameScreen.BATTLE_LIST);
        assertEquals(13, list().getSelectedValue(0));
        int gold = Hero.gold;
        press(FIRE);
        // A buy costs 10 gold and brings the count back to 3 after the potion used in c_.
        assertEquals(gold - 10, Hero.gold);
        assertEquals(3, Hero.itemCounts[1]);
        // 5 gold is below the price of 10, so the buy is refused and the count stays.
        Hero.gold = 5;
        press(FIRE);
        assertEquals("金钱不足", labels()[0]);
        assertEquals(3, Hero.itemCounts[1]);
        // Closes the refusal before leaving the shop.
        press(FIRE);
        // Restores the gold as it stood after the one buy.
        Hero.gold = gold - 10;
        press(SOFT_RIGHT);
        waitScreen(GameScreen.GAME);
        assertEquals(0, page());
    }

    @Test
    public void e_defendingHalvesTheBlowsOfItsRoundOnly() throws Exception {
        enemy(0).setStat(31, 0);     // 山贼's skill aside: the blows are measured here
        int hp = hero().getStat(10);
        command(DOWN, DOWN);
        assertTrue(hero().waiting);
        myTurn();
        // 山贼 (attack 14) and 野狼 (12) against defence 10 hit for 9 and 7, halved to 4 and 3
        assertEquals(hp - 4 - 3, hero().getStat(10));
        // a flight that fails against a boss: the next round's blows are full again
        enemy(0).setStat(7, 1);
        hp = hero().getStat(10);
        command(RIGHT);
        waitFor(() -> page() == 17, 5000);
        assertEquals("逃跑失败", labels()[0]);
        myTurn();
        assertFalse(hero().waiting);
        assertEquals(hp - 9 - 7, hero().getStat(10));
        // Back to a normal enemy, so the flight in g_ can succeed.
        enemy(0).setStat(7, 0);
    }

    @Test
    public void f_theFirstWinEndsWithoutRewardsBackOnTheMap() throws Exception {
        // Full HP so the hero outlasts the fight.
        hero().setStat(10, hero().getStat(11));
        int gold = Hero.gold;
        attackUntilWon();
        waitFor(() -> !GameScreen.fullScreen, 10000);
        assertEquals(0, Hero.heroCount[1]);
        // The first win gives no gold.
        assertEquals(gold, Hero.gold);
        assertEquals(0, hero().getStat(1));
        for (Sprite s = Sprite.head; s != null; s = s.next) {
            assertFalse(s.typeId == 34 || s.typeId == 35);
        }
        int y = Hero.avatar.tileY;
        // Walking away shows that control is back on the map.
        holdUntil(UP, () -> Hero.avatar.tileY < y - 10);
    }

    @Test
    public void g_fleeingSucceedsInTheEnd() throws Exception {
        meetEnemy();
        while (GameScreen.fullScreen) {
            // Full HP each round, so failed flights cannot end in defeat.
            hero().setStat(10, 100);
            command(RIGHT);
            myTurn();
        }
        assertEquals(0, Hero.heroCount[1]);
        assertEquals(0, hero().getStat(1));
    }

    @Test
    public void h_unpaidMieLeavesTheBattleAsItWas() throws Exception {
        meetEnemy();
        command(UP, UP);
        waitScreen(GameScreen.PURCHASE_PROMPT);
        // Billing is not paid, so declining leaves the enemy untouched at 40 HP.
        press(SOFT_LEFT);
        waitScreen(GameScreen.GAME);
        frames(3);
        assertEquals(0, page());
        assertTrue(GameScreen.fullScreen);
        assertEquals(40, enemy(0).getStat(10));
    }

    @Test
    public void i_paidMieWinsWithExpGoldItemLevelAndSkill() throws Exception {
        int gold = Hero.gold;
        int potions = Hero.itemCounts[1];
        GameScreen.billingPaid = true;
        try {
            // The battle from h_ goes on. The ring still rests on 灭 for this member, so two FIREs
            // pick it again.
            press(FIRE);
            waitFor(() -> GameScreen.busy, 5000);
            press(FIRE);
            waitScreen(GameScreen.PURCHASE_PROMPT);
            press(SOFT_LEFT);
            waitScreen(GameScreen.GAME);
            waitFor(() -> page() == 7, 5000);
        } finally {
            // Cleared even on failure, so no later battle wins through billing.
            GameScreen.billingPaid = false;
        }
        assertEquals("获得经验500点", labels()[0]);
        assertEquals("升级到3级", labels()[1]);
        assertEquals("学会技能:r护体诀g", labels()[2]);
        assertEquals("少侠", field(GameScreen.class, "title"));
        assertEquals(3, hero().getStat(0));
        assertTrue(hero().hasSkill(12));
        waitFor(() -> !GameScreen.fullScreen, 20000);
        // The rewards are 50 gold and one potion.
        assertEquals(gold + 50, Hero.gold);
        assertEquals(potions + 1, Hero.itemCounts[1]);
        assertEquals(0, Hero.heroCount[1]);
        int y = Hero.avatar.tileY;
        holdUntil(UP, () -> Hero.avatar.tileY < y - 10);
    }

    @Test
    public void j_theEnemysSkillHitsTheWholeParty() throws Exception {
        meetEnemy();
        int max = hero().getStat(11);
        int hit = 0;
        // 山贼 uses 横扫千军 (a fifth of max HP, not halved by defending) one turn in four
        for (int round = 0; round < 40 && hit < max / 5; round++) {
            // Full HP each round, so the measured loss is that round's alone.
            hero().setStat(10, max);
            // Defending halves the normal blows but not the skill.
            command(DOWN, DOWN);
            myTurn();
            hit = max - hero().getStat(10);
        }
        assertTrue(hit >= max / 5);
    }

    @Test
    public void k_defeatAsksToLoadTheLastSave() throws Exception {
        // 1 HP, so any blow from the enemies defeats the party.
        hero().setStat(10, 1);
        command(0);
        press(FIRE);
        waitScreen(GameScreen.LOAD_PROMPT);
        // Defeat closes the battle screen before the load prompt appears.
        assertFalse(GameScreen.fullScreen);
        assertEquals(0, hero().getStat(10));
    }
}
