import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11e: '7' on the map opens the 任务 tab with the task list. */
public class TaskTest extends GameTestBase {
    @Test
    public void sevenOpensTheTaskList() throws Exception {
        newGame();
        // two tasks, as events would give them (texts 248.. hold their titles and bodies)
        Hero.textIds.addElement("0");
        Hero.textIds.addElement("1");

        press('7');
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        assertEquals(4, field(GameScreen.class, "menuIndex"));
        press(DOWN);
        assertEquals(1, field(GameScreen.class, "cursorRow"));
        press(DOWN);                  // there is no third task
        assertEquals(1, field(GameScreen.class, "cursorRow"));
        assertEquals(0, field(GameScreen.class, "cursorX"));

        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field(GameScreen.class, "inMainMenu"));
    }
}
