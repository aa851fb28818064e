import org.microemu.app.Headless;

/**
 * Boots the real CMidlet once per test JVM in MicroEmulator's headless host (240x320 device) and
 * drives it through the canvas's own key callbacks.
 */
public abstract class GameTestBase {
    /**
     * Negative codes are the device's own codes for these keys. Digit and '*' keys are passed as
     * their chars.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * This boots once per JVM: later calls return early and ignore extra. "--rms file" only takes
     * effect if it comes with the first boot.
     */
    static synchronized void boot(String... extra) throws Exception {
        if (CMidlet.canvas != null) {
            return;
        }
        // Using the system class loader lets the tests read the midlet's statics directly.
        String[] args = new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        // The midlet class name must come last, after all options.
        all[all.length - 1] = "CMidlet";
        Headless.main(all);
        waitFor(() -> CMidlet.canvas != null, 20000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * This polls every 20 ms and throws AssertionError on timeout, so JUnit reports it as a
     * failure.
     */
    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws Exception {
        waitFor(() -> GameScreen.currentScreen == screen, 30000);
    }

    /** Waits for the map after a scene change, and for the wipe to uncover it: keys wait till then. */
    static void waitMap() throws Exception {
        waitScreen(GameScreen.GAME);
        // A negative offset means the wipe has left the screen.
        waitFor(() -> GameScreen.wipeOffset < 0, 5000);
    }

    /** Waits for the game loop to run a few frames. */
    static void frames(int n) throws Exception {
        // This assumes frames of about 90 ms; it only sleeps and does not sync with the loop.
        Thread.sleep(90L * n);
    }

    /**
     * Presses and releases a key, then lets the game read it; a frame that stalls (the first
     * sound bank of a machine) takes the key late, but on a frame of its own.
     */
    static void press(int key) throws Exception {
        CMidlet.canvas.keyPressed(key);
        frames(2);
        // A count of 0 means the game has taken the key. The long limit covers a slow first frame.
        waitFor(() -> (Integer) field(GameCanvas.class, "queuedCount") == 0, 120000);
        // The key is released only after it is taken, so a press and its release never fall on the
        // same frame.
        CMidlet.canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a direction key down until the condition holds (at most maxFrames frames), then lets go. */
    static void walk(int key, Condition until, int maxFrames) throws Exception {
        CMidlet.canvas.keyPressed(key);
        try {
            // 70 ms per frame here. A timeout does not fail; the caller's next assert does.
            long end = System.currentTimeMillis() + maxFrames * 70L;
            while (!until.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        } finally {
            // The release in finally keeps a throwing condition from leaving the key held for
            // later tests in the shared JVM.
            CMidlet.canvas.keyReleased(key);
        }
        frames(1);
    }

    /** A person's dialog is open on the map. */
    static boolean dialogOpen() throws Exception {
        return (Boolean) field(GameScreen.class, "active");
    }

    /** Walks into the person that way and pages through their dialog until it closes. */
    static void talk(int key) throws Exception {
        walk(key, GameTestBase::dialogOpen, 60);
        while (dialogOpen()) {
            press(FIRE);
        }
    }

    /** 新游戏 on the title, then waits for the start scene. */
    static void newGame() throws Exception {
        toTitle();
        press(FIRE);
        waitScreen(GameScreen.GAME);
        frames(2);
    }

    /** True while a thread runs the game loop. */
    static boolean gameLoopRunning() {
        // The loop thread is found by a GameCanvas.run frame on any stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads a static field the game keeps private. */
    static Object field(Class<?> owner, String name) throws Exception {
        return field(owner, name, null);
    }

    /**
     * Pass null as the receiver for static fields.
     */
    static Object field(Class<?> owner, String name, Object of) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The message lines the game shows (GameScreen.itemLabels). */
    static String[] labels() throws Exception {
        return (String[]) field(GameScreen.class, "itemLabels");
    }

    /** Boot to the title menu with the sound off. */
    static void toTitle() throws Exception {
        boot();
        // Screen 23 is the sound question. Soft right answers it with sound off, and StartTest
        // relies on that.
        waitFor(() -> GameScreen.currentScreen == GameScreen.TITLE || GameScreen.currentScreen == 23, 30000);
        while (GameScreen.currentScreen == 23) {
            CMidlet.canvas.keyPressed(SOFT_RIGHT);
            frames(1);
            CMidlet.canvas.keyReleased(SOFT_RIGHT);
            frames(1);
        }
        waitScreen(GameScreen.TITLE);
    }
}
