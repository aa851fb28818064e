/*
 * Drives title entry 6 through its exit prompt and screen 24, then checks that the thread running
 * GameCanvas.run goes away.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase {
    @Test
    public void exitAsksThenShowsTheLastPageThenEndsTheMidlet() throws Exception {
        toTitle();
        TitleMenuTest.select(6);
        press(FIRE);
        waitScreen(GameScreen.EXIT_PROMPT);
        press(SOFT_RIGHT);
        waitScreen(24);
        assertTrue(gameLoopRunning());
        // The second right soft key ends the loop, and the wait allows up to five seconds for it.
        press(SOFT_RIGHT);
        waitFor(() -> !gameLoopRunning(), 5000);
    }
}
