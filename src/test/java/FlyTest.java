import static org.junit.Assert.*;

import org.junit.Test;

public class FlyTest extends GameTestBase {
    @Test
    public void starFliesOverTheMapAndLandsOnAFreeTileWhereFlyingIsAllowed() throws Exception {
        newGame();
        Hero hero = Hero.avatar;
        // Before the person's event, '*' only shows a refusal that FIRE dismisses.
        press('*');
        assertEquals("剧情未开启！", labels()[0]);
        press(FIRE);
        // the person right of the start unlocks flying
        talk(RIGHT);
        press(FIRE);                  // the task it gives
        // 0 is unlocked; a fresh new game gives -1.
        assertEquals(0, GameScreen.flyState);
        press('*');
        // Screen 20 is flight, and the hero is hidden while it lasts.
        assertEquals(20, GameScreen.currentScreen);
        assertFalse(hero.visible);
        // over the wall of row 16 (y 256..271, columns 3-9): no landing on it
        walk(LEFT, () -> hero.tileX <= 130, 30);
        walk(DOWN, () -> hero.tileY >= 258, 30);
        // Positions are in pixels, so >> 4 gives the 16-pixel tile: y 258 is row 16, and 10 on
        // layer 0 is the wall tile.
        assertEquals(10, TileMap.getTile(0, hero.tileX >> 4, hero.tileY >> 4));
        press('*');
        assertEquals("请选择正确的降落点.", labels()[0]);
        press(FIRE);
        assertEquals(20, GameScreen.currentScreen);
        // beyond it, on free ground
        walk(DOWN, () -> hero.tileY >= 300, 30);
        press('*');
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
        assertTrue(hero.visible);
        assertTrue(hero.ready);
        // indoors (scene 16, through the exit) flying is refused with the scene type's message
        walk(RIGHT, () -> hero.tileX >= 180, 60);
        walk(DOWN, () -> GameScreen.currentScreen == GameScreen.LOADING, 200);
        waitMap();
        press('*');
        // The message is looked up by the scene's type, not by the scene number.
        assertEquals(GameMain.flyErrorTexts[GameMain.sceneTypes[16]], labels()[0]);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
    }
}
