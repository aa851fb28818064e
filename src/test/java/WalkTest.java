import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends GameTestBase {
    static void hold(int key, int frames) throws Exception {
        CMidlet.canvas.keyPressed(key);
        frames(frames);
        CMidlet.canvas.keyReleased(key);
        frames(1);
    }

    @Test
    public void walk() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(6);
        frames(3);
        Hero h = Hero.heroState;
        System.out.println("start " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY + " box " + h.hitBox[0]+","+h.hitBox[1]+","+h.hitBox[2]+","+h.hitBox[3]);
        hold(RIGHT, 5);
        System.out.println("right " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY + " sel " + Hero.selectedSkill);
        hold(DOWN, 60);
        System.out.println("down " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY+ " cf " + h.collisionFlags);
        hold(UP, 20);
        System.out.println("up " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY);
        hold(LEFT, 80);
        System.out.println("left " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY + " screen " + GameScreen.currentScreen + " active " + field(GameScreen.class,"active") + " q " + Hero.eventQueue + " sel " + Hero.selectedSkill + " busy " + GameScreen.busy);
        Shot.save("/tmp/map/left.png");
    }
}
