import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop: it creates the one GameScreen, initialises it, and
 * every frame latches the keys, draws the screen into an off-screen image and shows it.
 * Key codes: raw MIDP codes, plus 0x4000|n for the virtual keys (0 up, 1 down, 2 left, 3 right,
 * 4 fire, 5 left soft, 6 right soft) and 0x8000|n mirroring 0x4000|n for n 0..4; 63 is a tap.
 */
public class GameCanvas extends Canvas implements Runnable {
    static int screenWidth, screenHeight, centerX, centerY;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static boolean running = true;
    /** The touch layout in force ([anchors, x1, y1, x2, y2, code]...) and the one a dialog saved. */
    static short[] touchLayout, savedTouchLayout;
    static int pointerX, pointerY;

    private static int[][] bindings = new int[8][];
    private static final Object lock = new Object();
    private static int[] queued = new int[32], frameKeys = new int[32];
    private static int queuedCount, frameCount;
    private static final boolean[] held = new boolean[0x10000];
    private static Image buffer;
    static Graphics bufferGraphics;
    private static GameScreen screen;

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
    }

    public void run() {
        screen = new GameScreen();
        screen.init();
        while (running) {
            long start = System.currentTimeMillis();
            // The arrays are swapped under the lock. Presses arriving while this frame runs go
            // into the fresh queue and are seen on the next frame.
            synchronized (lock) {
                int[] swap = frameKeys;
                frameKeys = queued;
                queued = swap;
                frameCount = queuedCount;
                queuedCount = 0;
            }
            resetClip(bufferGraphics);
            screen.drawScreen(bufferGraphics);
            repaint();
            serviceRepaints();
            // Each frame aims at 70 ms. At least 10 ms of sleep is kept even after a slow frame,
            // so the key events still get a turn.
            long wait = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
        CMidlet.instance.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // Anchor 20 is TOP|LEFT.
        g.drawImage(buffer, 0, 0, 20);
    }

    protected void showNotify() {
        // Presses made while the canvas was hidden must not act when it returns.
        flushBuffer();
        repaint();
    }

    protected void keyPressed(int k) {
        keyEvent(k, true);
    }

    protected void keyReleased(int k) {
        keyEvent(k, false);
    }

    private void keyEvent(int k, boolean down) {
        setKey(k, down);
        // Both codes of each soft key raise the virtual key: 16389 is 0x4005 (left soft), 16390 is
        // 0x4006 (right soft).
        if (k == -6 || k == -21) {
            setKey(16389, down);
        } else if (k == -7 || k == -22) {
            setKey(16390, down);
        } else {
            int n = -1;
            // getGameAction throws for codes that are not keys; n then stays -1 and the bindings
            // decide.
            try {
                switch (getGameAction(k)) {
                    case UP: n = 0; break;
                    case DOWN: n = 1; break;
                    case LEFT: n = 2; break;
                    case RIGHT: n = 3; break;
                    case FIRE: n = 4; break;
                }
            } catch (IllegalArgumentException e) {
            }
            // Bindings are tried only when no game action matched. The first match wins, and & 7
            // keeps n within 0..7.
            for (int i = 0; n < 0 && i < bindings.length; i++) {
                if (bindings[i] != null && bindings[i][0] == k) {
                    n = bindings[i][1] & 7;
                }
            }
            if (n >= 0) {
                setKey(0x4000 | n, down);
                setKey(0x8000 | n, down);
            }
        }
    }

    private static void setKey(int code, boolean down) {
        synchronized (lock) {
            // & 0xFFFF folds negative raw codes into the table: -6 lands at 0xFFFA.
            held[code & 0xFFFF] = down;
            // Only presses are queued, at most 32 a frame, and the rest are dropped. A release
            // only clears held.
            if (down && queuedCount < queued.length) {
                queued[queuedCount++] = code;
            }
        }
    }

    /** Resolves a tap against the touch layout in force: the first button that holds it fires. */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A press with an immediate release: isKeyPressed sees it for one frame, isKeyHeld never
        // does.
        setKey(63, true);
        setKey(63, false);
        // i + 5 < length skips a trailing entry shorter than six shorts.
        for (int i = 0; touchLayout != null && i + 5 < touchLayout.length; i += 6) {
            // The four nibbles, from the top, pick the base of x1, y1, x2 and y2.
            int anchors = touchLayout[i];
            if (MathUtil.rectContainsPoint(base(anchors >> 12, screenWidth) + touchLayout[i + 1],
                    base(anchors >> 8, screenHeight) + touchLayout[i + 2], base(anchors >> 4, screenWidth) + touchLayout[i + 3],
                    base(anchors, screenHeight) + touchLayout[i + 4], x, y)) {
                int code = touchLayout[i + 5];
                setKey(code, true);
                setKey(code, false);
                // Only button codes with low bits 0..4 also fire the 0x8000 mirror, so the soft
                // keys 5 and 6 do not.
                if ((code & 7) < 5) {
                    setKey(0x8000 | (code & 7), true);
                    setKey(0x8000 | (code & 7), false);
                }
                return;
            }
        }
    }

    private static int base(int nibble, int size) {
        nibble &= 15;
        // Nibble 0 gives 0, 3 gives half the size, any other gives the full size. With screenWidth
        // 240, nibble 3 and offset -20 give x 100.
        return nibble == 0 ? 0 : nibble == 3 ? size >> 1 : size;
    }

    /** True once for a key pressed since the previous frame. */
    static boolean isKeyPressed(int code) {
        // A key pressed twice in one frame is listed twice; one hit is enough here.
        for (int i = 0; i < frameCount; i++) {
            if (frameKeys[i] == code) {
                return true;
            }
        }
        return false;
    }

    /** True on every frame while the key is down. */
    static boolean isKeyHeld(int code) {
        return held[code & 0xFFFF];
    }

    static void initTouchLayout(short[][] layouts) {
        // Only the first layout is put in force.
        touchLayout = layouts[0];
    }

    static void setKeyBinding(int i, int[] rawToVirtual) {
        bindings[i] = rawToVirtual;
    }

    static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // Any failure, a missing file included, gives null.
            return null;
        }
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static void setClearColor(int rgb) {
        resetClip(bufferGraphics);
        bufferGraphics.setColor(rgb);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Drops the key presses of this frame, so the key that changed a screen does not act again. */
    static void flushBuffer() {
        synchronized (lock) {
            // Only the presses swapped in for this frame go. Those queued since then still reach
            // the next frame.
            frameCount = 0;
        }
    }
}
