/*
 * Checks both answers to the prompt behind title entry 2: the right soft key returns to the title,
 * and the left soft key hands a URL to the phone and destroys the midlet context.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;

/**
 * Name order runs a_ before b_, because b_ ends the midlet that the others still need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest extends GameTestBase {
    @Test
    public void b_leftSoftKeyOpensTheUrlThroughThePhoneAndEndsTheMidlet() throws Exception {
        List<String> log = new Vector<>();
        // The emulator's threads log while the test reads, hence a Vector.
        Logger.addAppender(event -> log.add(event.getMessage()));
        toTitle();
        TitleMenuTest.select(2);
        press(FIRE);
        waitScreen(GameScreen.EXIT_PROMPT);
        press(SOFT_LEFT);
        waitFor(() -> log.contains("destroyMIDletContext"), 5000);
        assertTrue(log.stream().anyMatch(m -> m.contains("handle the following URL: http://gamepie.i139.cn/wap/s.do")));
    }

    @Test
    public void a_rightSoftKeyReturnsToTheTitle() throws Exception {
        toTitle();
        TitleMenuTest.select(2);
        press(FIRE);
        waitScreen(GameScreen.EXIT_PROMPT);
        press(SOFT_RIGHT);
        waitScreen(GameScreen.TITLE);
    }
}
