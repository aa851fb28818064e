import static org.junit.Assert.*;

import org.junit.Test;

public class BattleScratchTest extends GameTestBase {
    static void holdUntil(int key, Condition c) throws Exception {
        CMidlet.canvas.keyPressed(key);
        try {
            waitFor(c, 15000);
        } finally {
            CMidlet.canvas.keyReleased(key);
        }
        frames(1);
    }

    @Test
    public void explore() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(6);
        frames(3);
        Hero h = Hero.heroState;
        holdUntil(RIGHT, () -> Hero.heroState.tileX >= 170);
        holdUntil(DOWN, () -> Hero.heroState.tileY >= 300);
        holdUntil(RIGHT, () -> Hero.heroState.tileX >= 264);
        holdUntil(DOWN, () -> GameScreen.fullScreen);
        System.out.println("pos " + h.tileX + "," + h.tileY + " view " + TileMap.viewX + "," + TileMap.viewY);
        frames(3);
        Shot.save("/tmp/battle/start.png");
        for (int i = 0; i < Hero.heroCount[1]; i++) {
            Hero e = Hero.heroes[1][i];
            System.out.println("enemy " + i + " " + e.tileX + "," + e.tileY + " hp " + e.getStat(10));
        }
        press(FIRE);
        frames(2);
        Shot.save("/tmp/battle/ring.png");
        press(FIRE);
        frames(3);
        System.out.println("page " + field(GameScreen.class, "pageIndex"));
        press(FIRE);
        for (int k = 0; k < 40; k++) {
            frames(1);
            if (k % 5 == 0) System.out.println("page " + field(GameScreen.class, "pageIndex") + " e0 hp " + Hero.heroes[1][0].getStat(10) + " chg " + Hero.heroes[1][0].hpChange + " col " + Hero.heroes[1][0].color + " hero hp " + Hero.heroes[0][0].getStat(10));
            if (k == 4) Shot.save("/tmp/battle/hit.png");
        }
    }
}
