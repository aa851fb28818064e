import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A save survives a restart of the emulator. A first emulator (a child JVM, main below)
 * starts a new game, unlocks flying, walks into scene 16, equips the weapon and saves to slot 2
 * in file-backed record stores; a second one (this JVM) lists the slots under 继续游戏 and loads
 * slot 2. The record stores live under a temporary user.home, where MicroEmulator keeps them.
 */
public class SaveContinueTest extends GameTestBase {
    /** The first emulator: plays, saves to slot 2, writes down what it saved and exits. */
    public static void main(String[] args) {
        // This runs in the child JVM; its exit code reports success or failure to the parent.
        try {
            play(args[0]);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    static void play(String dir) throws Exception {
        // This must be this JVM's first boot, or the file-backed stores are ignored.
        boot("--rms", "file");
        newGame();
        talk(RIGHT);                  // the person unlocks flying
        press(FIRE);                  // the task it gives
        walk(DOWN, () -> GameScreen.currentScreen == GameScreen.LOADING, 200);
        waitMap();
        // The condition never holds, so the walk runs its full 10 frames and moves the hero a
        // fixed distance.
        walk(LEFT, () -> false, 10);
        // 55 is not a starting value, so finding it after the load shows it came from the save.
        Hero.gold = 55;
        press(SOFT_LEFT);
        press(RIGHT);
        press(RIGHT);                 // 装备
        press(DOWN);
        press(FIRE);
        press(FIRE);                  // the weapon to the hero
        press(SOFT_RIGHT);
        press(LEFT);
        press(LEFT);
        press(LEFT);                  // 系统
        press(FIRE);                  // 保存游戏
        press(DOWN);
        press(FIRE);                  // slot 2
        Hero hero = Hero.getHero(0, 0);
        Properties saved = new Properties();
        saved.setProperty("scene", "" + GameMain.currentScene);
        saved.setProperty("x", "" + Hero.avatar.tileX);
        saved.setProperty("y", "" + Hero.avatar.tileY);
        saved.setProperty("attack", "" + hero.getStat(20));
        // saveStrings[1] is slot 2's label as the game shows it.
        saved.setProperty("label", GameMain.saveStrings[1]);
        saved.store(new FileOutputStream(new File(dir, "saved.properties")), null);
    }

    @Test
    public void continueLoadsTheSlotSavedBeforeARestart() throws Exception {
        // The temp file only reserves a unique name; it is replaced by a directory.
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        try {
            // The child JVM shares the classpath and points user.home at the temp directory, so
            // its record stores land there.
            Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                    "-cp", System.getProperty("java.class.path"), "SaveContinueTest", home.getPath()).inheritIO().start();
            // The child plays a whole session, so it gets up to 300 s and must exit with 0.
            assertTrue(first.waitFor(300, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
            Properties saved = new Properties();
            saved.load(new FileInputStream(new File(home, "saved.properties")));
            assertEquals("16", saved.getProperty("scene"));

            // user.home must be set before this JVM's only boot so the emulator finds the child's
            // stores.
            System.setProperty("user.home", home.getPath());
            boot("--rms", "file");
            toTitle();
            press(RIGHT);             // 继续游戏
            press(FIRE);
            assertEquals(GameScreen.SAVE_SLOTS, GameScreen.currentScreen);
            // An empty slot 1 is listed as the string "null".
            assertEquals("null", GameMain.saveStrings[0]);
            assertEquals(saved.getProperty("label"), GameMain.saveStrings[1]);
            // The label holds the level, the save time and the scene name.
            assertTrue(GameMain.saveStrings[1].matches("Lv:01  时间:\\d\\d-\\d\\d  \\d\\d:\\d\\dt场景:.+"));
            press(DOWN);
            press(FIRE);
            waitScreen(GameScreen.GAME);
            frames(5);
            assertEquals(16, GameMain.currentScene);
            assertEquals(saved.getProperty("x"), "" + Hero.avatar.tileX);
            assertEquals(saved.getProperty("y"), "" + Hero.avatar.tileY);
            assertEquals(1, Hero.heroCount[0]);
            Hero hero = Hero.getHero(0, 0);
            assertEquals(2, hero.getStat(2));
            assertEquals(saved.getProperty("attack"), "" + hero.getStat(20));
            assertEquals(0, Hero.itemCounts[2]);
            assertEquals(3, Hero.itemCounts[1]);
            assertEquals(55, Hero.gold);
            assertEquals(0, GameScreen.flyState);

            // back to the title and 新游戏: flying is locked again
            press(SOFT_LEFT);
            press(LEFT);              // 系统
            // The cursor is moved by index rather than a fixed number of presses, since the 系统
            // tab's row is kept.
            while ((Integer) field(GameScreen.class, "chooseIndex") != 3) {
                press(DOWN);          // 回主菜单
            }
            press(FIRE);
            press(SOFT_LEFT);         // 是
            assertEquals(GameScreen.TITLE, GameScreen.currentScreen);
            press(LEFT);              // 新游戏
            press(FIRE);
            waitScreen(GameScreen.GAME);
            // A new game locks flying again even after loading a save that had it unlocked.
            assertEquals(-1, GameScreen.flyState);
        } finally {
            delete(home);
        }
    }

    /**
     * listFiles gives null for a plain file, which ends the recursion.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}
