import static org.junit.Assert.*;

import org.junit.Test;

/** The 装备 tab gives an equippable item from the bag to a member. */
public class EquipTest extends GameTestBase {
    /**
     * Every check below is relative to values read after newGame, so nothing depends on what an
     * earlier test in this JVM left behind.
     */
    @Test
    public void givesTheWeaponFromTheBagToTheHero() throws Exception {
        newGame();
        Hero hero = Hero.getHero(0, 0);
        int attack = hero.getStat(20);

        press(SOFT_LEFT);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);                  // into the bag: the weapon list comes first
        press(FIRE);                  // 给谁使用
        press(SOFT_RIGHT);            // back closes the popup alone: the bag stays open
        assertEquals(Boolean.FALSE, field(GameScreen.class, "itemDetailPopupOpen", gameScreen()));
        assertEquals(Boolean.TRUE, field(GameScreen.class, "cursorActive"));
        press(FIRE);
        press(FIRE);                  // the hero
        // Stat 2 now reads 2 and the bag count of item 2 drops to 0: the only weapon moved from
        // the bag to the hero.
        assertEquals(2, hero.getStat(2));
        assertEquals(0, Hero.itemCounts[2]);
        assertEquals(attack + 5, hero.getStat(20));
        // the confirm key does not open the popup again
        assertEquals(Boolean.FALSE, field(GameScreen.class, "itemDetailPopupOpen", gameScreen()));

        // back leaves the bag, a second back closes the menu
        press(SOFT_RIGHT);
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field(GameScreen.class, "inMainMenu"));
    }

    /**
     * The popup flag is an instance field, so its owner, the canvas's screen object, is read first
     * and passed as the receiver.
     */
    static Object gameScreen() throws Exception {
        return field(GameCanvas.class, "screen");
    }
}
