import static org.junit.Assert.*;

import org.junit.Test;

/** '1' opens 天眼; potential points spent on an attribute raise its level. */
public class SkyEyeTest extends GameTestBase {
    @Test
    public void spendsPotentialPointsAndTheAttributeLevelRises() throws Exception {
        newGame();
        Hero hero = Hero.getHero(0, 0);
        int attack = hero.getStat(20);

        press('1');
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        // '1' opens the menu directly on tab 1.
        assertEquals(1, field(GameScreen.class, "menuIndex"));
        press(FIRE);                  // the hero
        press(RIGHT);
        press(RIGHT);                 // 透视: attack +5% a level
        press(FIRE);
        press(RIGHT);                 // 加满点
        press(FIRE);
        press(FIRE);                  // confirms the level-up
        assertEquals(1, hero.levels[2]);
        assertEquals(0, hero.points[2]);
        assertEquals(0, Hero.freePoints);
        // Integer math: attack 40 becomes 42.
        assertEquals(attack * 105 / 100, hero.getStat(20));

        // no points left: a message, and nothing changes
        press(FIRE);
        assertEquals("潜能点不够", labels()[0]);
        assertTrue(GameScreen.busy);
        press(FIRE);
        assertFalse(GameScreen.busy);
        assertEquals(1, hero.levels[2]);

        // back steps out one stage at a time, and the menu stays open until the last one
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        // After two backs the menu is back at its first stage but still open.
        assertEquals(0, field(GameScreen.class, "stage"));
        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field(GameScreen.class, "inMainMenu"));
    }
}
