import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest extends GameTestBase {
    static String shownText() throws Exception {
        // In a dialog line, char 2 holds the text length and the text starts at char 6.
        char[] line = ((PagedText) field(GameScreen.class, "dialogBox")).lines[0];
        return new String(line, 6, line[2]);
    }

    static int record() throws Exception {
        // The test reads cursorY as the dialog record now shown.
        return (Integer) field(GameScreen.class, "cursorY");
    }

    @Test
    public void fireBesideAPersonOpensTheirDialogAndFirePagesOnAndClosesIt() throws Exception {
        newGame();
        // the person stands right of the start; walking into them stops the hero beside them
        Hero person = (Hero) Hero.lookup(1);
        // Non-zero collision flags mean the hero is blocked beside the person.
        walk(RIGHT, () -> Hero.avatar.collisionFlags != 0, 60);
        while (dialogOpen()) {
            press(FIRE);
        }
        press(FIRE);                  // the task it gives
        assertSame(person, Hero.facedSprite);
        press(FIRE);
        assertTrue(dialogOpen());
        // dialog 0: the person's portrait and emote, then the hero's line
        short[] dialog = ParseTable2.table[0];
        assertEquals(GameMain.texts[dialog[2]], shownText());
        assertEquals(0, record());
        assertTrue(person.spriteDrawn);
        // Map updates stop while the dialog is open and resume when it closes.
        assertFalse(TileMap.updateEnabled);
        press(FIRE);
        assertTrue(dialogOpen());
        assertEquals(5, record());
        assertEquals(GameMain.texts[dialog[7]], shownText());
        press(FIRE);
        assertFalse(dialogOpen());
        assertTrue(TileMap.updateEnabled);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
    }
}
