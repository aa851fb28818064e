/*
 * toTitle answers the sound question with the right soft key, so sound must be off once the title
 * shows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void bootsThroughLogoAndSoundQuestionToTitleMenu() throws Exception {
        toTitle();
        assertFalse(GameMain.soundEnabled);
        assertEquals(GameScreen.TITLE, GameScreen.currentScreen);
    }
}
