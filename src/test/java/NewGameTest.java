import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
    @Test
    public void newGameLoadsTheStartSceneWithTheHeroAtItsPosition() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(6);
        frames(5);
        Shot.save("/tmp/map/newgame.png");
        System.out.println("scene " + GameMain.currentScene + " hero " + Hero.heroState.tileX + "," + Hero.heroState.tileY + " view " + TileMap.viewX + "," + TileMap.viewY);
    }
}
