/*
 * Starts a new game and checks the loading screen's tip and bar images, then the scene, hero
 * position, focus and view against row 0 of the start table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
    @Test
    public void newGameShowsTheLoadingScreenThenTheHeroAtTheStartPosition() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(GameScreen.LOADING);
        // The field named labels holds the loading tip.
        String[] tip = (String[]) field(GameScreen.class, "labels");
        assertTrue(tip.length > 0 && tip[0].length() > 0);
        assertNotNull(GameScreen.loadingBarBg);
        assertNotNull(GameScreen.loadingBarFg);
        waitScreen(GameScreen.GAME);
        frames(2);
        // In a start row, index 0 is the scene, 3 is tile x and 4 is tile y.
        short[] start = GameMain.startPositions[0];
        assertEquals(start[0], GameMain.currentScene);
        Hero hero = Hero.avatar;
        assertEquals(start[3], hero.tileX);
        assertEquals(start[4], hero.tileY);
        assertTrue(hero.visible);
        assertSame(hero, TileMap.focusSprite);
        // the view is centred on the hero (the start is far enough from the map's edges)
        assertEquals(start[3] - GameCanvas.screenWidth / 2, TileMap.viewX);
        assertEquals(start[4] - GameCanvas.screenHeight / 2, TileMap.viewY);
    }
}
