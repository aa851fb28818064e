import static org.junit.Assert.*;

import org.junit.Test;

/** The 角色 tab: party cards, equipping a slot from its list, a healing skill on a member. */
public class MenuRoleTest extends GameTestBase {
    static boolean flag(String name) throws Exception {
        return ((Boolean) field(GameScreen.class, name)).booleanValue();
    }

    @Test
    public void equipsASlotFromItsListAndHealsAMember() throws Exception {
        newGame();
        Hero hero = Hero.getHero(0, 0);
        // HP 40; the heal adds 30% of 100, which gives 70.
        hero.setStat(10, 40);
        // Stat 25 is defence, read before the armour goes on.
        int defence = hero.getStat(25);

        press(SOFT_LEFT);
        assertTrue(flag("inMainMenu"));
        press(FIRE);
        assertTrue(flag("detailMode"));
        // down picks the armour slot (it used to switch heroes and reset the slot)
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // The armour slot stat reads 3, and the bag count of item 3 drops to 0.
        assertEquals(3, hero.getStat(3));
        assertEquals(0, Hero.itemCounts[3]);
        assertEquals(defence + 5, hero.getStat(25));

        // back closes the list only
        press(SOFT_RIGHT);
        assertTrue(flag("detailMode"));
        assertFalse(flag("equipConfirm"));

        // the skills sub-tab: the heal skill on the hero costs 5 qi and gives 30% of max HP
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(70, hero.getStat(10));
        // Stat 15 is qi; it ends at 35 after the skill's cost of 5.
        assertEquals(35, hero.getStat(15));

        // back leaves detail mode and keeps the menu open, a second back closes it
        press(SOFT_RIGHT);
        assertFalse(flag("detailMode"));
        assertTrue(flag("inMainMenu"));
        press(SOFT_RIGHT);
        assertFalse(flag("inMainMenu"));
    }
}
