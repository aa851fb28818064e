import static org.junit.Assert.*;

import org.junit.Test;

public class SceneChangeTest extends GameTestBase {
    /**
     * playingSound holds the number of the music now playing.
     */
    static int music() throws Exception {
        return (Integer) field(GameMain.class, "playingSound");
    }

    /**
     * bgmMap holds one music number per scene.
     */
    static int bgm(int scene) throws Exception {
        return ((byte[]) field(GameMain.class, "bgmMap"))[scene];
    }

    @Test
    public void walkingOntoAnExitLoadsTheSceneItLeadsTo() throws Exception {
        toTitle();
        // 声音 on, then 新游戏
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue(GameMain.soundEnabled);
        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        press(FIRE);
        waitScreen(GameScreen.GAME);
        assertEquals(bgm(0), music());
        // the exit at the bottom of scene 0: past the wall on its right, then down into it
        walk(RIGHT, () -> Hero.avatar.tileX >= 180, 60);
        walk(DOWN, () -> GameScreen.currentScreen == GameScreen.LOADING, 200);
        assertEquals(GameScreen.LOADING, GameScreen.currentScreen);
        waitScreen(GameScreen.GAME);
        // Start row 1 is where scene 0's exit leads.
        short[] row = GameMain.startPositions[1];
        assertEquals(row[0], GameMain.currentScene);
        assertEquals(row[3], Hero.avatar.tileX);
        assertEquals(row[4], Hero.avatar.tileY);
        assertEquals(bgm(row[0]), music());
        // scene 16's exit, just below, leads back to the start of scene 0
        walk(DOWN, () -> GameScreen.currentScreen == GameScreen.LOADING, 100);
        waitScreen(GameScreen.GAME);
        assertEquals(0, GameMain.currentScene);
        assertEquals(GameMain.startPositions[0][3], Hero.avatar.tileX);
        assertEquals(GameMain.startPositions[0][4], Hero.avatar.tileY);
        assertEquals(bgm(0), music());
    }
}
