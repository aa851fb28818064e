import static org.junit.Assert.*;

import org.junit.Test;

public class ProbeMapTest extends GameTestBase {
    static void walk(int key, Condition until, int maxFrames) throws Exception {
        CMidlet.canvas.keyPressed(key);
        try {
            long end = System.currentTimeMillis() + maxFrames * 70L;
            while (!until.holds() && System.currentTimeMillis() < end) Thread.sleep(10);
        } finally {
            CMidlet.canvas.keyReleased(key);
        }
        frames(1);
    }
    static void st(String s) throws Exception {
        Hero h = Hero.heroState;
        System.out.println(s + ": scr " + GameScreen.currentScreen + " scene " + GameMain.currentScene + " hero " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY
          + " active " + field(GameScreen.class,"active") + " busy " + GameScreen.busy + " q " + Hero.eventQueue + " gold " + Hero.gold + " ss " + GameScreen.saveSlot + " inDialog " + GameScreen.inDialog + " playing " + GameScreen.playing + " flash " + GameScreen.flashing + " wipe " + GameScreen.lastSelectedIndex + " full " + GameScreen.fullScreen + " vis " + h.visible);
    }

    static boolean dialogOpen() { try { return (Boolean) field(GameScreen.class, "active"); } catch (Exception e) { throw new RuntimeException(e); } }
    @Test
    public void probe() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(6);
        frames(3);
        st("start");
        // person on the right
        walk(RIGHT, ProbeMapTest::dialogOpen, 60);
        st("met person");
        Shot.save("/tmp/map/person.png");
        Hero p = (Hero) Hero.lookup(1);
        System.out.println("person drawn emote " + p.spriteDrawn + " label " + p.labelVisible);
        while (dialogOpen()) press(FIRE);
        st("closed");
        press(FIRE); st("fire beside");
        while (dialogOpen()) press(FIRE);
        st("closed2");
        // fly
        press('*'); st("star");
        Shot.save("/tmp/map/fly.png");
        walk(DOWN, () -> false, 10); st("flew down");
        press('*'); st("land");
        press(SOFT_RIGHT); st("rsk");
        // shop: walk left to shopkeeper
        walk(LEFT, ProbeMapTest::dialogOpen, 100);
        st("met shop");
        press(FIRE); st("fire shop");
        Shot.save("/tmp/map/shop.png");
    }
}
