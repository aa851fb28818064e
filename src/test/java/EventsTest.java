import static org.junit.Assert.*;

import org.junit.Test;

public class EventsTest extends GameTestBase {
    @Test
    public void peopleAndExitsStartTheirEvents() throws Exception {
        newGame();
        Hero hero = Hero.heroState;
        // scene 0's exit: a wipe, then scene 16
        walk(RIGHT, () -> hero.tileX >= 180, 60);
        walk(DOWN, () -> GameScreen.lastSelectedIndex >= 0, 200);
        assertTrue(GameScreen.lastSelectedIndex >= 0);
        waitScreen(5);
        waitScreen(6);
        assertEquals(16, GameMain.currentScene);
        // scene 16's person: the letterbox with its lines, their dialog, the letterbox off, credits
        walk(LEFT, GameTestBase::dialogOpen, 60);
        assertTrue(GameScreen.playing);
        assertEquals("那一年", GameScreen.endingLines[0]);
        while (dialogOpen()) {
            press(FIRE);
        }
        assertTrue(GameScreen.inDialog);
        assertArrayEquals(new String[] {"剧终", "多谢游玩"}, GameScreen.endingLines);
        frames(30);
        press(FIRE);
        assertFalse(GameScreen.inDialog);
        waitFor(() -> !GameScreen.playing, 5000);
        // scene 16's exit: rain and a wipe, then back to scene 0
        walk(RIGHT, () -> hero.tileX >= 381, 60);
        walk(DOWN, () -> GameScreen.flashing, 100);
        assertTrue(GameScreen.flashing);
        assertTrue(GameScreen.lastSelectedIndex >= 0);
        waitScreen(5);
        waitScreen(6);
        assertEquals(0, GameMain.currentScene);
        assertFalse(GameScreen.flashing);
        // scene 0's enemy: a battle
        walk(RIGHT, () -> hero.tileX >= 180, 60);
        walk(DOWN, () -> hero.tileY >= 320, 100);
        walk(RIGHT, () -> GameScreen.fullScreen, 60);
        assertTrue(GameScreen.fullScreen);
    }
}
