/*
 * Walks a new game's hero right, down into a wall, then up, checking its pixel position and that
 * the view stays centred on it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends GameTestBase {
    @Test
    public void directionKeysMoveTheHeroWallsStopItAndTheViewFollows() throws Exception {
        newGame();
        Hero hero = Hero.avatar;
        int x = hero.tileX;
        int viewX = TileMap.viewX;
        walk(RIGHT, () -> hero.tileX >= x + 10, 20);
        assertTrue(hero.tileX >= x + 10);
        // The view trails the hero by half the screen width.
        assertEquals(hero.tileX - GameCanvas.screenWidth / 2, TileMap.viewX);
        assertTrue(TileMap.viewX > viewX);
        // the wall in layer 0 along row 16 (y 256..271) stops the hero's feet at its top edge
        walk(DOWN, () -> false, 50);
        // Tiles are 16 pixels, so row 16 begins at 16 << 4 = 256.
        assertEquals(16 << 4, hero.tileY);
        assertEquals(10, TileMap.getTile(0, hero.tileX >> 4, 16));
        assertEquals(hero.tileY - GameCanvas.screenHeight / 2, TileMap.viewY);
        int y = hero.tileY;
        // Climbing 10 pixels shows the wall did not pin the hero.
        walk(UP, () -> hero.tileY <= y - 10, 20);
        assertTrue(hero.tileY <= y - 10);
    }
}
