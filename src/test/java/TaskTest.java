import static org.junit.Assert.*;

import org.junit.Test;

/** A person's event gives a task; '7' on the map opens the 任务 tab with the task list. */
public class TaskTest extends GameTestBase {
    @Test
    public void aPersonsTaskIsListedUnderSeven() throws Exception {
        newGame();
        // the person right of the start gives task 0 after their dialog
        talk(RIGHT);
        assertEquals("任务更新", field(GameScreen.class, "title"));
        // The update message shows task 0's text, id 248.
        assertEquals(GameMain.texts[248], labels()[0]);
        press(FIRE);
        // textIds holds one entry per task given.
        assertEquals(1, Hero.textIds.size());

        press('7');
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        assertEquals(4, field(GameScreen.class, "menuIndex"));
        // With only one task, DOWN leaves the cursor on row 0.
        press(DOWN);                  // there is no second task
        assertEquals(0, field(GameScreen.class, "cursorRow"));
        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field(GameScreen.class, "inMainMenu"));

        // talking again gives no second copy and no update
        press(FIRE);
        assertTrue(dialogOpen());
        while (dialogOpen()) {
            press(FIRE);
        }
        assertFalse(GameScreen.busy);
        assertEquals(1, Hero.textIds.size());
    }
}
