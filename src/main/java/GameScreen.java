import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameMain {
    /**
     * These names identify the three save slots. Changing them orphans existing saves.
     */
    public static final String[] SAVE_RECORD_NAMES = { "zhxsg_0", "zhxsg_1", "zhxsg_2" };
    private static String[] textBuffer;
    private static Sprite firstSprite;
    private static Sprite secondSprite;
    private static Sprite thirdSprite;
    private static Sprite fourthSprite;
    private static Sprite fifthSprite;
    private static Sprite sixthSprite;
    private static Sprite seventhSprite;
    private static SpriteSheet uiSheet;
    private static SpriteSheet secondSheet;
    static SpriteSheet thirdSheet;
    private static SpriteSheet fourthSheet;
    private static SpriteSheet fifthSheet;
    private static SpriteSheet sixthSheet;
    private static SpriteSheet seventhSheet;
    private static SpriteSheet eighthSheet;
    private static SpriteSheet ninthSheet;
    private static SpriteSheet tenthSheet;
    private static SpriteSheet eleventhSheet;
    private static Image cachedImage;
    static Image sharedImage;
    static Image overlayImage;
    private static int[] rectValues = new int[4];
    private static int[] frameValues = new int[6];
    private static String[] helpTexts = { "\u64cd\u4f5c+\u65b9\u5411\u952e\u53ca2/4/6/8\u6570\u5b57\u952e\uff0c\u79fb\u52a8\u89d2\u8272\u3002+\u529f\u80fd\u952e\u53ca5\u952e\uff0c\u786e\u5b9a/\u9009\u4e2d/\u5bf9\u8bdd+\u5de6\u8f6f\u952e\uff0c\u4e3b\u83dc\u5355/\u9009\u4e2d+1\u952e\u53ef\u4fee\u70bc\u5929\u773c+7\u952e\u53ef\u67e5\u770b\u4efb\u52a1+*\u952e\u53ef\u5207\u6362\u5fa1\u795e\u517d\u98de\u884c++",
            "\u5173\u4e8e\u4ea7\u54c1++\u5185\u5bb9\u63d0\u4f9b:+(\u6837\u672c\u56e2\u961f)+\u6837\u672c\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c+\u7535\u8bdd:+000-00000000+email:+info@studio.example++" };
    private static PagedText pagedText;
    private static Cursor cursor;
    private static boolean textPending;
    private static String currentText;
    static boolean textShown;
    private static String titleText;
    /**
     * slotTexts and slotStates are parallel arrays of eight entries indexed by slotIndex.
     */
    private static String[] slotTexts = new String[8];
    private static byte[] slotStates = new byte[8];
    private static int slotIndex;
    private static int slotCount;
    private static int slotScroll;
    private static int[] panelValues = new int[6];
    static int gameState;
    private static int previousState;
    private static boolean stateChanged;
    private static int scrollX;
    private static int scrollY;
    private static boolean scrolling;
    static boolean dialogActive;
    private static int dialogIndex;
    private static int dialogTimer;
    static int mapIndex;
    static boolean mapReady;
    private static int mapTimer;
    private static Hero activeHero;
    static int viewX;
    static int viewY;
    private static int menuIndex;
    private static int menuOffset;
    private static int subMenuIndex;
    private static int subMenuOffset;
    private static int selectedTab;
    private static boolean menuVisible;
    private static boolean subMenuVisible;
    static int rowHeight = 23;
    private static int itemIndex;
    private static String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
            "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
    public static boolean soundEnabled = false;
    static boolean switchOn = false;
    static boolean latched = false;
    static int baseIndex = 0;
    static int stepSize = 1;
    static int startIndex = 0;
    static int spacing = 2;
    private static boolean firstFrame = true;
    public static Image logoImage;
    public static String[] messages;
    public static int messageIndex;
    public static int messageCount = 0;
    public static boolean messageDone = false;
    /**
     * Integer.MIN_VALUE marks that no time has been recorded yet.
     */
    private static int lastTime = Integer.MIN_VALUE;
    private static int rainSlope = 1774;
    private static short[][] rainDrops = new short[100][4];
    static boolean raining = false;
    private Image[] petalImages;
    private Image petalSheet;
    private int[][] petalX;
    private int[][] petalY;
    private int petalKinds = 3;
    private int petalsPerKind = 2;
    private Random random;
    private int petalDrift;
    static int[] sharedValues;
    private static String[] menuTabs = { "\u89d2\u8272", "\u5929\u773c", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1",
            "\u7cfb\u7edf" };
    private static boolean tabLocked = false;
    private static String[] equipSkillTabs = { "\u88c5\u5907", "\u6280\u80fd" };
    private int tabPage = 0;
    private int[] tabValues = new int[5];
    private int tabCursor;
    private boolean tabActive = false;
    private int listCursor;
    private boolean listActive = false;
    private static String[] systemMenuItems = { "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u58f0\u97f3",
            "\u56de\u4e3b\u83dc\u5355" };
    private static int systemIndex;
    /**
     * Index 0..3 of these three arrays line up: up, right, down, left, moving 64 pixels per step.
     */
    private static int[] directionFrames = { 41, 44, 43, 42 };
    private static int[] directionDx = { 0, 64, 0, -64 };
    private static int[] directionDy = { -64, 0, 64, 0 };
    private static int directionIndex = 0;
    /**
     * These are ten (dx, dy) pairs read two at a time, so the array length must stay even.
     */
    private static int[] ringOffsets = { 0, -35, 19, -28, 32, -11, 32, 11, 20, 27, 0, 33, -20, 27, -32, 11, -32, -11, -19, -27 };
    /**
     * Entries alternate name and description, giving four pairs in the same order as statNames and
     * statGains.
     */
    private static String[] skyEyeNames = { "\u5185\u89c6", "\u6dfb\u52a0\u4eba\u7269\u9632\u5fa1\u529b",
            "\u9065\u89c6", "\u6dfb\u52a0\u4eba\u7269\u66b4\u51fb\u529b",
            "\u900f\u89c6", "\u6dfb\u52a0\u4eba\u7269\u653b\u51fb\u529b",
            "\u5fae\u89c6", "\u6dfb\u52a0\u4eba\u7269\u66b4\u51fb\u7387" };
    private static int skyEyeIndex;
    private static String[] statNames = { "\u9632\u5fa1\u529b", "\u66b4\u51fb\u529b", "\u653b\u51fb\u529b",
            "\u66b4\u51fb\u7387" };
    /**
     * Gains are matched to statNames by index, so both arrays must keep the same order and length.
     */
    private static int[] statGains = { 3, 3, 5, 1 };
    private static Hero targetHero = null;
    private static int trainIndex;
    private static boolean training = false;
    /**
     * There are 11 thresholds for a limit of 10, so indexing by any level 0..levelLimit stays in
     * bounds.
     */
    private static int[] levelThresholds = { 5, 9, 12, 14, 25, 30, 35, 40, 45, 50, 50 };
    private static int levelLimit = 10;
    private static boolean levelUp;
    private static boolean levelCapped;
    private static int gainX;
    private static int gainY;
    private int heroIndex;
    private Hero selectedHero = null;
    private static boolean shopOpen = false;
    private static boolean shopBusy = false;
    private static boolean shopDone = false;
    private static int shopPage = 1;
    private static boolean shopFirst = true;
    private String[] shopItemNames = { "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7b49\u7ea7\u5361",
            "\u53cc\u500d\u7ecf\u9a8c\u5361", "\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650", "\u8d2d\u4e70\u98de\u884c",
            "\u8d2d\u4e70\u6253\u6298\u5361" };
    public static int purchaseCount = 1;
    /**
     * -1 means no purchase result has been received yet.
     */
    public static byte purchaseResult = -1;
    public static boolean purchasePending = false;
    private static int[] purchaseValues;
    private Image titleImage = null;
    private Image titleTextImage = null;
    private Image backImage;
    private Image frontImage;
    private Player player;
    private Image coverImage = null;
    private Image[] coverFrames;
    private static int stepDuration = 40;
    private int[] scriptOffsets = { 35, 88, 140 };
    private int[] riseOffsets = { 16, 14, 5, 1, -3, -2, 2 };
    private int[] swayOffsets;
    private int[][] introScript;
    private int scriptStep;
    private static int scriptFrame = 0;
    private int scriptTimer;
    private static int scriptCounter = 0;
    private static String[] shopMenuItems = { "\u4e70\u5165", "\u5356\u51fa", "\u6280\u80fd", "\u4f7f\u7528",
            "\u6218\u6597\u5546\u5e97", "\u5e2e\u52a9", "\u5173\u4e8e" };
    private static String[] commandNames = { "\u8d2d\u4e70", "\u5356\u51fa", "\u4f7f\u7528", "\u6280\u80fd", "\u53d6\u6d88",
            "\u653b\u51fb", "\u9003\u8dd1", "\u9632\u5fa1" };
    private static short[][] layoutTable = { { 0, 4, 4, 0 }, { 1, 5, 4, 0 }, { 5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11 } };
    private static boolean layoutDirty = true;
    private static int[] sourceRect = new int[4];
    private static int[] targetRect = new int[4];
    private static boolean rectsReady = false;
    private static short[] sineTable;
    static boolean effectActive = false;
    static boolean effectDone = false;
    private static int effectTimer = 0;
    private static int effectFrame = 0;
    private static boolean shaking = false;
    private static int shakeX;
    private static int shakeY;
    private static boolean shakeEnabled = true;
    private static int[] panelOffsets = { 0, 18, 18, 24, 24, 18, 30, 16, 0 };
    private static String[][] equipLabels = { { "[ ", "] ", "{ ", "} " }, { "\u6b66\u5668", "\u76d4\u7532", "\u5750\u9a91" } };
    /**
     * -1 means nothing is pending.
     */
    static int pendingIndex = -1;
    private static int pendingValue;

    public GameScreen() {
        int[] offsets = { 16, 12, 2, -8, -12 };
        swayOffsets = new int[] { 18, 15, -2, 0 };
        // each row: three (layer, offset) pairs followed by the step duration and an optional flag
        introScript = new int[][] {
                { 2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500 },
                { 2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], stepDuration },
                { 2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], stepDuration },
                { 2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], stepDuration, 2 },
                { -1, swayOffsets[0], -1, swayOffsets[0], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[0], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[1], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[2], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[3], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[0], -1, swayOffsets[0], stepDuration },
                { -1, swayOffsets[0], 5, swayOffsets[1], 5, swayOffsets[0], stepDuration, 1 },
                { -1, swayOffsets[0], 5, swayOffsets[2], 5, swayOffsets[1], stepDuration },
                { 5, swayOffsets[0], 5, swayOffsets[3], 5, swayOffsets[2], stepDuration },
                { 5, swayOffsets[1], 5, swayOffsets[0], 5, swayOffsets[3], stepDuration },
                { 5, swayOffsets[2], 5, swayOffsets[1], 5, swayOffsets[0], stepDuration },
                { 5, swayOffsets[3], 5, swayOffsets[2], 5, swayOffsets[1], stepDuration },
                { 5, swayOffsets[0], 5, swayOffsets[3], 5, swayOffsets[2], stepDuration },
                { 5, swayOffsets[1], 5, swayOffsets[0], 5, swayOffsets[3], stepDuration },
                { 5, swayOffsets[2], 2, riseOffsets[0], 5, swayOffsets[0], stepDuration },
                { 5, swayOffsets[3], 2, riseOffsets[1], 5, swayOffsets[1], stepDuration },
                { 5, swayOffsets[0], 2, riseOffsets[2], 5, swayOffsets[2], stepDuration },
                { 5, swayOffsets[1], 2, riseOffsets[3], 5, swayOffsets[3], stepDuration },
                { 5, swayOffsets[2], 2, riseOffsets[4], 5, swayOffsets[0], stepDuration },
                { 5, swayOffsets[3], 2, riseOffsets[5], 5, swayOffsets[1], stepDuration },
                { 3, riseOffsets[0], 2, riseOffsets[6], 5, swayOffsets[2], stepDuration },
                { 3, riseOffsets[1], 2, riseOffsets[6], 5, swayOffsets[3], stepDuration },
                { 3, riseOffsets[2], 2, riseOffsets[6], 5, swayOffsets[0], stepDuration },
                { 3, riseOffsets[3], 2, riseOffsets[6], 5, swayOffsets[1], stepDuration },
                { 3, riseOffsets[4], 2, riseOffsets[6], 5, swayOffsets[2], stepDuration },
                { 3, riseOffsets[5], 2, riseOffsets[6], 5, swayOffsets[3], stepDuration },
                { 4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000 } };
        scriptStep = 0;
        scriptTimer = 0;
        // sine table per degree, scaled by 1024, built by a step-wise rotation
        sineTable = new short[360];
        int cosine = 1024 * 57;
        int sine = 0;
        for (int i = 0; i < 360; i++) {
            int value = sine / 57;
            sineTable[i] = (short) value;
            cosine -= value;
            sine += cosine / 57;
        }
        // The stepwise rotation drifts slightly, so the two axis values that must be exact are
        // overwritten after the loop.
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    private static void drawRain(Graphics g) {
        int color;
        if ((color = MathUtil.randomRange(0, 100)) > 97 && color < 4) {
            g.setColor(0xC7F4FA);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // The field starts allocated, so this only reseeds drops after the array has been set to
        // null elsewhere.
        if (rainDrops == null) {
            rainDrops = new short[100][4];
            for (int i = 0; i < rainDrops.length; i++) {
                rainDrops[i][0] = (short) MathUtil.randomRange(0x14, GameCanvas.screenWidth + 50);
                rainDrops[i][1] = (short) MathUtil.randomRange(0, GameCanvas.screenHeight);
                rainDrops[i][2] = (short) MathUtil.randomRange(1, 10);
                rainDrops[i][3] = (short) MathUtil.randomRange(1, 8);
            }
        }

        for (int i = 0; i < rainDrops.length; i++) {
            // A drop is respawned just above the top edge once it falls past the bottom or drifts
            // past the left edge. The drop arrays therefore never shrink or grow.
            if (rainDrops[i][1] > GameCanvas.screenHeight || rainDrops[i][0] < 0) {
                rainDrops[i][0] = (short) MathUtil.randomRange(0x14, GameCanvas.screenWidth + 50);
                rainDrops[i][1] = -10;
                rainDrops[i][2] = (short) MathUtil.randomRange(1, 15);
                rainDrops[i][3] = (short) MathUtil.randomRange(3, 10);
            }

            // Each drop falls by its own speed (index 3) and always shifts 3 pixels left, so every
            // streak slants the same way.
            rainDrops[i][1] = (short) (rainDrops[i][1] + rainDrops[i][3]);
            rainDrops[i][0] = (short) (rainDrops[i][0] - 3);

            g.setColor(0xFFFFFF);
            // The streak's horizontal lean is its length scaled by 1024/rainSlope, e.g. length 10
            // gives 10240/1774 = 5 pixels left for 10 pixels down.
            g.drawLine(rainDrops[i][0], rainDrops[i][1], rainDrops[i][0] - (rainDrops[i][2] << 10) / rainSlope, rainDrops[i][1] + rainDrops[i][2]);
        }
    }

    private void drawPetals(Graphics g) {
        if (petalSheet == null) {
            petalSheet = GameCanvas.loadImage("/res/huaban.png");
        }
        // The sub-images and position arrays are built once, only after the sheet has loaded. If
        // loading fails, nothing is drawn and the load is retried next frame.
        if (petalImages == null && petalSheet != null) {
            petalImages = new Image[3];
            petalImages[0] = Image.createImage(petalSheet, 0, 0, 11, 6, 0);
            petalImages[1] = Image.createImage(petalSheet, 14, 0, 3, 5, 0);
            petalImages[2] = Image.createImage(petalSheet, 0, 7, 14, 7, 0);
            petalX = new int[petalKinds][petalsPerKind];
            petalY = new int[petalKinds][petalsPerKind];
            random = new Random();
            for (int kind = 0; kind < petalKinds; kind++) {
                for (int i = 0; i < petalsPerKind; i++) {
                    petalX[kind][i] = Hero.randomInt(GameCanvas.centerX) + GameCanvas.centerX;
                    // nextInt() % centerY can be negative, so starting heights range over
                    // 1..2*centerY-1 rather than only the lower half.
                    petalY[kind][i] = random.nextInt() % GameCanvas.centerY + GameCanvas.centerY;
                }
            }
        }
        if (petalImages != null) {
            // petalDrift is -1, 0 or 1 each frame and is shared by every petal, so horizontal
            // motion is between 2 pixels left and none.
            petalDrift = random.nextInt() % 2;
            for (int kind = 0; kind < petalKinds; kind++) {
                for (int i = 0; i < petalsPerKind; i++) {
                    g.drawImage(petalImages[kind], petalX[kind][i], petalY[kind][i], 20);
                    petalX[kind][i] += -1 + petalDrift;
                    petalY[kind][i]++;
                    // Petals leaving either side or the bottom are moved back to a random point in
                    // the upper-right quarter.
                    if (petalX[kind][i] < 0 || petalX[kind][i] > GameCanvas.screenWidth) {
                        petalY[kind][i] = Hero.randomInt(GameCanvas.centerY);
                        petalX[kind][i] = Hero.randomInt(GameCanvas.centerX) + GameCanvas.centerX;
                    }
                    if (petalY[kind][i] < 0 || petalY[kind][i] >= GameCanvas.screenHeight) {
                        petalY[kind][i] = Hero.randomInt(GameCanvas.centerY);
                        petalX[kind][i] = Hero.randomInt(GameCanvas.centerX) + GameCanvas.centerX;
                    }
                }
            }
        }
    }

    private static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private static void drawFrame(Graphics g, int top, int height, boolean showMarker) {
        int[] frame = new int[6];
        uiSheet.getFrameInfo(frame, 30);
        g.setColor(16246985);
        g.fillRect(frame[2], top, GameCanvas.screenWidth - 2 * frame[2], height);
        // This is ceiling division, so the edge tiles cover the whole inner width. For example,
        // width 240 with 16-pixel tiles gives 208/16 = 13 columns, and 210 would give 14.
        int columns = (GameCanvas.screenWidth - 2 * frame[2]) % frame[2] == 0
                ? (GameCanvas.screenWidth - 2 * frame[2]) / frame[2]
                : (GameCanvas.screenWidth - 2 * frame[2]) / frame[2] + 1;
        for (int i = 0; i < columns; i++) {
            uiSheet.drawFrame(g, 37, frame[2] + i * frame[2], top, false);
            uiSheet.drawFrame(g, 36, frame[2] + i * frame[2], top + height + frame[3], false);
        }
        // The side tiles use the same ceiling rule on height, so a partial last row is still
        // drawn.
        int rows = height % frame[3] == 0 ? height / frame[3] : height / frame[3] + 1;
        for (int i = 0; i < rows; i++) {
            uiSheet.drawFrame(g, 34, 0, top + frame[3] + frame[3] * i, false);
            uiSheet.drawFrame(g, 35, GameCanvas.screenWidth - frame[2], top + frame[3] + frame[3] * i, false);
        }
        uiSheet.drawFrame(g, 30, 0, top, false);
        uiSheet.drawFrame(g, 32, GameCanvas.screenWidth - frame[2], top, false);
        uiSheet.drawFrame(g, 31, 0, top + height + frame[3], false);
        uiSheet.drawFrame(g, 33, GameCanvas.screenWidth - frame[2], top + height + frame[3], false);
        // The marker is placed using the corner width, read before frame is overwritten with frame
        // 2's info.
        if (showMarker) {
            int cornerWidth = frame[2];
            uiSheet.getFrameInfo(frame, 2);
            uiSheet.drawFrame(g, 2, GameCanvas.screenWidth - cornerWidth, top + frame[3], false);
        }
    }

    private static void drawPanel(Graphics g, int top, int height) {
        int[] frame = new int[6];
        uiSheet.getFrameInfo(frame, 0);
        uiSheet.drawFrame(g, 0, frame[2] >> 1, top + frame[3], false);
        int topHeight = frame[3];
        uiSheet.getFrameInfo(frame, 1);
        int bottomHeight = frame[3];
        int bottomWidth = frame[2];
        uiSheet.getFrameInfo(frame, 9);
        int middleHeight = height - topHeight - bottomHeight;
        int sideWidth = frame[2];
        // This is not a ceiling. An exact nonzero quotient still gets one extra segment, and a
        // middle shorter than one tile gets none.
        int segments = middleHeight / frame[3] != 0 ? middleHeight / frame[3] + 1 : middleHeight / frame[3];
        for (int i = 0; i < segments; i++) {
            uiSheet.drawFrame(g, 9, 0, top + topHeight + frame[3] * (i + 1), false);
            uiSheet.drawFrame(g, 10, GameCanvas.screenWidth - frame[2], top + topHeight + frame[3] * (i + 1), false);
        }
        // The fill is inset by the side-tile width on both edges and spans only the middle band
        // between the top and bottom pieces.
        fillColorRect(g, frame[2], top + topHeight, GameCanvas.screenWidth - (frame[2] << 1), height - topHeight - bottomHeight, 16246985);
        uiSheet.drawFrame(g, 1, bottomWidth >> 1, top + height, false);
        uiSheet.getFrameInfo(frame, 28);
        // Frames 28 and 27 are centred on the inner edge of the side tiles, so frame 28's width
        // must be read first.
        uiSheet.drawFrame(g, 28, sideWidth + (frame[2] >> 1), top + topHeight + frame[3], false);
        uiSheet.drawFrame(g, 27, sideWidth + (frame[2] >> 1), top + height - bottomHeight, false);
    }

    private static void drawMenuTabs(Graphics g) {
        // The count of 6 must match menuTabs' length.
        for (int i = 0; i < 6; i++) {
            if (i == selectedTab) {
                // Six tabs sit 39 pixels apart starting at x=5. The selected tab is drawn with
                // font 4 and the rest with font 5.
                fonts[4].drawString(menuTabs[i], g, 5 + i * 39, fonts[0].getHeight() + 18, 20);
            } else {
                fonts[5].drawString(menuTabs[i], g, 5 + i * 39, fonts[0].getHeight() + 18, 20);
            }
        }
    }
}
