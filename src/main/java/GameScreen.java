/*
 * Runs every screen of the game from one per-frame entry point. drawScreen switches on
 * currentScreen, draws that screen and reads its keys in the same pass, and switchScreen (through
 * setScreen) moves to another screen after that screen's setup. On the map screen it stacks the
 * tile map, letterbox, darkness and rain overlays, dialog box, battle layer, popup and wipe, then
 * either runs queued event steps from startEvent and nextEvent or opens the six-tab party menu
 * drawn by drawPage. Popups built by showMenu set busy; renderScreen then draws them and takes
 * their keys until resumeUpdates clears it. Almost all state is static and shared, so flags such
 * as busy, active, fullScreen and inMainMenu decide which code gets the keys in a frame.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameMain {
    /**
     * Text for the help page (index 0) and the about page (index 1). fillItemList hands one of
     * them to listBox after switching it to text mode, setting '+' as its marker character and a
     * 17 pixel line height, so each page is laid out from its '+' separators.
     */
    private static String[] helpTexts = { "\u64cd\u4f5c+\u65b9\u5411\u952e\u53ca2/4/6/8\u6570\u5b57\u952e\uff0c\u79fb\u52a8\u89d2\u8272\u3002+\u529f\u80fd\u952e\u53ca5\u952e\uff0c\u786e\u5b9a/\u9009\u4e2d/\u5bf9\u8bdd+\u5de6\u8f6f\u952e\uff0c\u4e3b\u83dc\u5355/\u9009\u4e2d+1\u952e\u53ef\u4fee\u70bc\u5929\u773c+7\u952e\u53ef\u67e5\u770b\u4efb\u52a1+*\u952e\u53ef\u5207\u6362\u5fa1\u795e\u517d\u98de\u884c++",
            "\u5173\u4e8e\u4ea7\u54c1++\u5185\u5bb9\u63d0\u4f9b:+(\u6837\u672c\u56e2\u961f)+\u6837\u672c\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c+\u7535\u8bdd:+000-00000000+email:+info@studio.example++" };
    static int viewX;
    static int viewY;
    /**
     * Slope divisor for rain streaks in drawRainBackground: a streak of length L ends (L << 10) /
     * 1774 pixels left of its head. For length 10 that is 10240 / 1774 = 5, so a 10 pixel drop
     * leans 5 pixels to the left.
     */
    private static int rainSlope = 1774;
    private Image petalSheet;
    /**
     * Current positions of the falling title-screen petals, indexed [kind][n]. drawPetals creates
     * them together with the petal images and moves each one a step per frame.
     */
    private int[][] petalX;
    private int[][] petalY;
    /**
     * Three petal kinds, one per image cut from the petal sheet, with two petals of each kind on
     * screen at once.
     */
    private int petalKinds = 3;
    private int petalsPerKind = 2;
    private Random random;
    private int petalDrift;
    /**
     * Labels of the six menu tabs. The index matches menuIndex and the cases of drawPage: 0 party
     * cards, 1 upgrade ring, 2 equipment grid, 3 item grid, 4 message list, 5 system rows.
     */
    private static String[] menuTabs = { "\u89d2\u8272", "\u5929\u773c", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1",
            "\u7cfb\u7edf" };
    /**
     * Entries alternate name and description, giving four pairs in the same order as attributeNames and
     * attributeGainPercent.
     */
    private static String[] optionNames = { "\u5185\u89c6", "\u6dfb\u52a0\u4eba\u7269\u9632\u5fa1\u529b",
            "\u9065\u89c6", "\u6dfb\u52a0\u4eba\u7269\u66b4\u51fb\u529b",
            "\u900f\u89c6", "\u6dfb\u52a0\u4eba\u7269\u653b\u51fb\u529b",
            "\u5fae\u89c6", "\u6dfb\u52a0\u4eba\u7269\u66b4\u51fb\u7387" };
    private String[] shopItemNames = { "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7b49\u7ea7\u5361",
            "\u53cc\u500d\u7ecf\u9a8c\u5361", "\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650", "\u8d2d\u4e70\u98de\u884c",
            "\u8d2d\u4e70\u6253\u6298\u5361" };
    /**
     * Milliseconds a normal intro row stays on screen. The boot sequence sleeps for column 6 of
     * each introSteps row, and the first and last rows use 500 and 1000 instead of this value.
     */
    private static int stepDuration = 40;
    /**
     * Vertical offsets for rising logo images in the intro. drawIntro adds the offset to a base
     * 100 pixels below the background's top, so stepping through 16, 14, 5, 1, -3, -2 moves an
     * image upwards, and entry 6 (value 2) is the resting position used in the first and last
     * rows.
     */
    private int[] riseOffsets = { 16, 14, 5, 1, -3, -2, 2 };

    public GameScreen() {
        // These values act as tags for kind-5 columns in drawIntro: 18 selects the top card image,
        // 15 the logo frame and -2 the bottom card, while 0 matches none of the three tests, so
        // that column draws nothing on such a row.
        logoPhases = new int[] { 18, 15, -2, 0 };
        // each row: three (layer, offset) pairs followed by the step duration and an optional flag
        introSteps = new int[][] {
                { 2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500 },
                { 2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], stepDuration },
                { 2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], stepDuration },
                { 2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], stepDuration, 2 },
                { -1, logoPhases[0], -1, logoPhases[0], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[0], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[1], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[2], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[3], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[0], -1, logoPhases[0], stepDuration },
                { -1, logoPhases[0], 5, logoPhases[1], 5, logoPhases[0], stepDuration, 1 },
                { -1, logoPhases[0], 5, logoPhases[2], 5, logoPhases[1], stepDuration },
                { 5, logoPhases[0], 5, logoPhases[3], 5, logoPhases[2], stepDuration },
                { 5, logoPhases[1], 5, logoPhases[0], 5, logoPhases[3], stepDuration },
                { 5, logoPhases[2], 5, logoPhases[1], 5, logoPhases[0], stepDuration },
                { 5, logoPhases[3], 5, logoPhases[2], 5, logoPhases[1], stepDuration },
                { 5, logoPhases[0], 5, logoPhases[3], 5, logoPhases[2], stepDuration },
                { 5, logoPhases[1], 5, logoPhases[0], 5, logoPhases[3], stepDuration },
                { 5, logoPhases[2], 2, riseOffsets[0], 5, logoPhases[0], stepDuration },
                { 5, logoPhases[3], 2, riseOffsets[1], 5, logoPhases[1], stepDuration },
                { 5, logoPhases[0], 2, riseOffsets[2], 5, logoPhases[2], stepDuration },
                { 5, logoPhases[1], 2, riseOffsets[3], 5, logoPhases[3], stepDuration },
                { 5, logoPhases[2], 2, riseOffsets[4], 5, logoPhases[0], stepDuration },
                { 5, logoPhases[3], 2, riseOffsets[5], 5, logoPhases[1], stepDuration },
                { 3, riseOffsets[0], 2, riseOffsets[6], 5, logoPhases[2], stepDuration },
                { 3, riseOffsets[1], 2, riseOffsets[6], 5, logoPhases[3], stepDuration },
                { 3, riseOffsets[2], 2, riseOffsets[6], 5, logoPhases[0], stepDuration },
                { 3, riseOffsets[3], 2, riseOffsets[6], 5, logoPhases[1], stepDuration },
                { 3, riseOffsets[4], 2, riseOffsets[6], 5, logoPhases[2], stepDuration },
                { 3, riseOffsets[5], 2, riseOffsets[6], 5, logoPhases[3], stepDuration },
                { 4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], stepDuration },
                { 4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000 } };
        // The boot sequence on screen 23 starts at its first step, which loads the intro images.
        bootStep = 0;
        blinkTimer = 0;
        // sine table per degree, scaled by 1024, built by a step-wise rotation
        sinTable = new short[360];
        // The rotation keeps cosine and sine scaled by 1024 * 57. Each pass subtracts sine / 57
        // from cosine and adds cosine / 57 to sine, turning the vector by 1/57 radian, close to
        // one degree since 180 / pi is about 57.3. Dividing sine by 57 gives the table value on
        // the 1024 scale; at i = 0 it is 0.
        int cosine = 1024 * 57;
        int sine = 0;
        for (int i = 0; i < 360; i++) {
            int value = sine / 57;
            sinTable[i] = (short) value;
            cosine -= value;
            sine += cosine / 57;
        }
        // Entries 180 and 270 are overwritten with exact values, whatever the integer rotation
        // produced there. getCosine reads entry 270 for angle 180, so cos 180 comes out as exactly
        // -1024.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Draws one frame of rain over the map. drawScreen calls it while raining is set, after the
     * tinted overlay, and sets rainDrops to null once rain stops, which makes the next call here
     * build a fresh set of drops.
     */
    private static void drawRainBackground(Graphics g) {
        int roll;
        // A small share of frames flash the whole screen in a light colour: this happens when the
        // roll lands at either end of the 0..100 range.
        if ((roll = MathUtil.randomRange(0, 100)) > 97 || roll < 4) {
            g.setColor(0xC7F4FA);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Each drop holds four shorts: x, y, streak length and fall speed. The first set is spread
        // over the whole screen height so rain is visible on the very first frame, instead of all
        // drops starting at the top.
        if (rainDrops == null) {
            rainDrops = new short[100][4];
            for (int i = 0; i < rainDrops.length; i++) {
                // x is chosen from 20 up to 50 pixels past the right edge, because every frame
                // moves drops 3 pixels left; the extra width keeps the right side filled as the
                // drops drift.
                rainDrops[i][0] = (short) MathUtil.randomRange(0x14, GameCanvas.screenWidth + 50);
                rainDrops[i][1] = (short) MathUtil.randomRange(0, GameCanvas.screenHeight);
                rainDrops[i][2] = (short) MathUtil.randomRange(1, 10);
                rainDrops[i][3] = (short) MathUtil.randomRange(1, 8);
            }
        }

        for (int i = 0; i < rainDrops.length; i++) {
            // A drop that has fallen past the bottom or drifted past the left edge is respawned
            // just above the top at y -10, with a new length of 1..15 and a speed of 3..10, so
            // respawned drops fall faster than the first set.
            if (rainDrops[i][1] > GameCanvas.screenHeight || rainDrops[i][0] < 0) {
                rainDrops[i][0] = (short) MathUtil.randomRange(0x14, GameCanvas.screenWidth + 50);
                rainDrops[i][1] = -10;
                rainDrops[i][2] = (short) MathUtil.randomRange(1, 15);
                rainDrops[i][3] = (short) MathUtil.randomRange(3, 10);
            }

            // The drop moves down by its speed and left by 3, then is drawn as a white streak from
            // its head down to y + length and left by the rainSlope shift.
            rainDrops[i][1] = (short) (rainDrops[i][1] + rainDrops[i][3]);
            rainDrops[i][0] = (short) (rainDrops[i][0] - 3);

            g.setColor(0xFFFFFF);
            g.drawLine(rainDrops[i][0], rainDrops[i][1], rainDrops[i][0] - (rainDrops[i][2] << 10) / rainSlope, rainDrops[i][1] + rainDrops[i][2]);
        }
    }

    /**
     * Draws and moves the title-screen petals. The sheet and the three cut images are loaded on
     * the first call; if the sheet cannot be loaded, flowerImages stays null and nothing is drawn
     * or moved, and loading is tried again on the next call.
     */
    private void drawPetals(Graphics g) {
        if (petalSheet == null) {
            petalSheet = GameCanvas.createImage("/res/huaban.png");
        }
        if (flowerImages == null && petalSheet != null) {
            flowerImages = new Image[3];
            // The three petal images are cut from fixed rectangles of the sheet, given as x, y,
            // width and height.
            flowerImages[0] = Image.createImage(petalSheet, 0, 0, 11, 6, 0);
            flowerImages[1] = Image.createImage(petalSheet, 14, 0, 3, 5, 0);
            flowerImages[2] = Image.createImage(petalSheet, 0, 7, 14, 7, 0);
            petalX = new int[petalKinds][petalsPerKind];
            petalY = new int[petalKinds][petalsPerKind];
            random = new Random();
            for (int kind = 0; kind < petalKinds; kind++) {
                for (int i = 0; i < petalsPerKind; i++) {
                    // Petals start in the right half. nextInt() % centerY lies between -(centerY -
                    // 1) and centerY - 1, so y lands between 1 and 2 * centerY - 1; with centerY
                    // 160 that is 1..319.
                    petalX[kind][i] = Hero.randomInt(GameCanvas.centerX) + GameCanvas.centerX;
                    petalY[kind][i] = random.nextInt() % GameCanvas.centerY + GameCanvas.centerY;
                }
            }
        }
        if (flowerImages != null) {
            // One drift value is drawn for all petals this frame: nextInt() % 2 is -1, 0 or 1, so
            // each petal moves 2, 1 or 0 pixels left and always 1 pixel down.
            petalDrift = random.nextInt() % 2;
            for (int kind = 0; kind < petalKinds; kind++) {
                for (int i = 0; i < petalsPerKind; i++) {
                    g.drawImage(flowerImages[kind], petalX[kind][i], petalY[kind][i], 20);
                    petalX[kind][i] += -1 + petalDrift;
                    petalY[kind][i]++;
                    // A petal leaving the screen on any side is put back in the upper half at a
                    // new x in the right half. The horizontal and vertical checks can both fire in
                    // one frame, which just draws new random values twice.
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

    /**
     * Draws a filled panel with a tiled border from barSprite; the fill starts at top and is
     * height tall. Frame 30 is read first, and the code uses its frame[2] and frame[3] as the tile
     * width and height for every edge and corner.
     */
    private static void drawPanelFrame(Graphics g, int top, int height, boolean showMarker) {
        int[] frame = new int[6];
        barSprite.getFrameInfo(frame, 30);
        g.setColor(16246985);
        g.fillRect(frame[2], top, GameCanvas.screenWidth - 2 * frame[2], height);
        // Number of edge tiles across: the space between the two corners divided by the tile
        // width, rounded up. On a 240 pixel screen with 12 pixel tiles, 216 / 12 = 18 exactly;
        // with 14 pixel tiles, 212 / 14 = 15 remainder 2, so 16 tiles.
        int columns = (GameCanvas.screenWidth - 2 * frame[2]) % frame[2] == 0
                ? (GameCanvas.screenWidth - 2 * frame[2]) / frame[2]
                : (GameCanvas.screenWidth - 2 * frame[2]) / frame[2] + 1;
        for (int i = 0; i < columns; i++) {
            barSprite.drawFrame(g, 37, frame[2] + i * frame[2], top, false);
            barSprite.drawFrame(g, 36, frame[2] + i * frame[2], top + height + frame[3], false);
        }
        // Side tiles run down both edges, also rounded up, starting one tile below top; the last
        // one may overlap the bottom corner, which is drawn afterwards.
        int rows = height % frame[3] == 0 ? height / frame[3] : height / frame[3] + 1;
        for (int i = 0; i < rows; i++) {
            barSprite.drawFrame(g, 34, 0, top + frame[3] + frame[3] * i, false);
            barSprite.drawFrame(g, 35, GameCanvas.screenWidth - frame[2], top + frame[3] + frame[3] * i, false);
        }
        // Corners are drawn last so they cover the ends of the edge tiles. By their positions,
        // frames 30 to 33 are top-left, bottom-left, top-right and bottom-right.
        barSprite.drawFrame(g, 30, 0, top, false);
        barSprite.drawFrame(g, 32, GameCanvas.screenWidth - frame[2], top, false);
        barSprite.drawFrame(g, 31, 0, top + height + frame[3], false);
        barSprite.drawFrame(g, 33, GameCanvas.screenWidth - frame[2], top + height + frame[3], false);
        // The map dialog passes true: frame 2 is then drawn at the right edge just under the top
        // corner. cornerWidth is saved first because the next getFrameInfo call overwrites the
        // array.
        if (showMarker) {
            int cornerWidth = frame[2];
            barSprite.getFrameInfo(frame, 2);
            barSprite.drawFrame(g, 2, GameCanvas.screenWidth - cornerWidth, top + frame[3], false);
        }
    }

    /**
     * Draws the large menu backdrop from barSprite frames: frame 0 at the top, frame 1 at the
     * bottom (top + height), side frames 9 and 10 repeated down the middle, a fill colour between
     * them, and frames 28 and 27 as inner top and bottom pieces. Every menu page draws it first,
     * over the whole screen.
     */
    private static void drawListPanel(Graphics g, int top, int height) {
        int[] frame = new int[6];
        barSprite.getFrameInfo(frame, 0);
        barSprite.drawFrame(g, 0, frame[2] >> 1, top + frame[3], false);
        // The heights of the top and bottom pieces and the bottom width are saved before frame 9
        // is read into the same array.
        int topHeight = frame[3];
        barSprite.getFrameInfo(frame, 1);
        int bottomHeight = frame[3];
        int bottomWidth = frame[2];
        barSprite.getFrameInfo(frame, 9);
        int middleHeight = height - topHeight - bottomHeight;
        int sideWidth = frame[2];
        // Side segments: if at least one whole segment fits, the count is the quotient plus one,
        // so the last segment reaches past the middle; if none fits, no side segment is drawn. A
        // 200 pixel middle with 16 pixel segments gives 12 + 1 = 13.
        int segments = middleHeight / frame[3] != 0 ? middleHeight / frame[3] + 1 : middleHeight / frame[3];
        for (int i = 0; i < segments; i++) {
            barSprite.drawFrame(g, 9, 0, top + topHeight + frame[3] * (i + 1), false);
            barSprite.drawFrame(g, 10, GameCanvas.screenWidth - frame[2], top + topHeight + frame[3] * (i + 1), false);
        }
        // The fill covers only the band between the top and bottom pieces, inset by the side width
        // on both sides.
        fillColorRect(g, frame[2], top + topHeight, GameCanvas.screenWidth - (frame[2] << 1), height - topHeight - bottomHeight, 16246985);
        barSprite.drawFrame(g, 1, bottomWidth >> 1, top + height, false);
        barSprite.getFrameInfo(frame, 28);
        barSprite.drawFrame(g, 28, sideWidth + (frame[2] >> 1), top + topHeight + frame[3], false);
        barSprite.drawFrame(g, 27, sideWidth + (frame[2] >> 1), top + height - bottomHeight, false);
    }

    /**
     * Draws the six tab labels 39 pixels apart from x 5; the tab at menuIndex uses font 4 and the
     * rest font 5, so the highlight follows menuIndex without any other state.
     */
    private static void drawTabBar(Graphics g) {
        for (int i = 0; i < 6; i++) {
            if (i == menuIndex) {
                fonts[4].drawString(menuTabs[i], g, 5 + i * 39, fonts[0].getLineHeight() + 18, 20);
            } else {
                fonts[5].drawString(menuTabs[i], g, 5 + i * 39, fonts[0].getLineHeight() + 18, 20);
            }
        }
    }

  /**
   * Portrait sprites for the party cards; all three are created from sprite type 174 in
   * switchScreen on the first title entry, and drawUpgradeScreen also draws head frames from
   * cardPortrait0's sheet.
   */
  private static Sprite cardPortrait0;
  private static Sprite cardPortrait1;
  private static Sprite bigPortrait;
  /**
   * The shared interface sheet. switchScreen takes it from continueMarker, and nearly every panel,
   * bar, pointer and button in this class is a frame of it.
   */
  private static SpriteSheet barSprite;
  /**
   * Item icon sheet; an item record gives its icon frame in field 8.
   */
  static SpriteSheet itemIcons;
  private static SpriteSheet portraitSheet7;
  /**
   * Offset of the current line within the open dialog's entry. Each line is five shorts: portrait
   * sheet and flags, portrait frame, text index, actor id and actor animation, so the next line
   * starts 5 further on.
   */
  private static int cursorY;
  private Image[] spellEffectImages;
  /**
   * Equipment slot row focused in drawEquipMenu, 0 to 4; it also indexes listCursorPositions.
   */
  private int currentMenuIndex = 0;
  /**
   * Cell cursor within each slot's list of held items, one entry per slot. Moving to another slot
   * resets all five to 0.
   */
  private int[] listCursorPositions = new int[5];
  /**
   * Item id under the equipment cursor. drawEquipMenu sets it while drawing the grid, and the
   * popup reads it on that frame and later ones.
   */
  private int selectedItemId;
  private boolean itemDetailPopupOpen = false;
  /**
   * Party member chosen in the equip, item and skill target popups; each popup sets it to 0 when
   * it opens and wraps it over Hero.heroCount[0].
   */
  private int playerIndex;
  /**
   * Focus flags for the party menu. cursorActive gives the keys to the equipment grid; menuActive
   * lets drawScreen move between tabs. The grids and the upgrade screen clear menuActive while
   * they hold focus and set it again when they give it back.
   */
  private static boolean cursorActive = false;
  private static boolean menuActive = true;
  private int shopTabMask;

  /**
   * This draws one party member's status card at vertical offset y. If selected is true, the large
   * portrait is used; otherwise cardIndex picks sprite 0 or 1, and any other cardIndex draws no portrait.
   */
  private static void drawPlayerCard(Graphics g, int x, int y, boolean selected, Hero member, int cardIndex) {
    // The selected card uses bigPortrait at frame roleType + 4, and the two plain sprites show
    // frame roleType; all three are placed 50 pixels below the card top.
    if (selected) {
      bigPortrait.setFrame(member.roleType + 4, 1039);
      bigPortrait.setPosition(34, y + 50, false);
      bigPortrait.draw(g, 0, 0);
    } else if (cardIndex == 0) {
      cardPortrait0.setFrame(member.roleType, 1039);
      cardPortrait0.setPosition(34, y + 50, false);
      cardPortrait0.draw(g, 0, 0);
    } else if (cardIndex == 1) {
      cardPortrait1.setFrame(member.roleType, 1039);
      cardPortrait1.setPosition(34, y + 50, false);
      cardPortrait1.draw(g, 0, 0);
    }
    // The name (text index in stat 8) is drawn centred under the portrait.
    fonts[0].drawString(texts[member.getStat(8)], g, 33, y + 55 + fonts[0].getLineHeight(), 17);

    g.setColor(14794359);
    // Each stat row sits on a 161 by 8 band, 18 pixels below the previous one. This first row
    // shows the level, stat 0, as text and as a number.
    g.fillRect(56, y + 10 + fonts[0].getLineHeight() - 8, 161, 8);
    fonts[0].drawString("等级" + member.getStat(0) + "级", g, 58, y + 10 + fonts[0].getLineHeight(), 20);
    fonts[1].drawString("" + member.getStat(0), g, 86, y + 12 + fonts[1].getLineHeight(), 20);

    g.fillRect(56, y + 10 + 18 + fonts[0].getLineHeight() - 8, 161, 8);
    fonts[0].drawString("体力", g, 58, y + 10 + 18 + fonts[0].getLineHeight(), 20);
    fonts[1].drawString(member.getStat(10) + "/" + member.getStat(11), g, 86, y + 12 + 18 + fonts[1].getLineHeight(), 20);

    // Stamina bar of 62 one-pixel columns of frame 23: column j is drawn while j < 62 * current /
    // max, from stats 10 and 11. With 30 of 120, 62 * 30 / 120 = 15 columns.
    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getStat(10) / member.getStat(11)) {
        barSprite.drawFrame(g, 23, 86 + j * 1, y + 12 + 18 + fonts[1].getLineHeight() + 3, false);
      }

    g.fillRect(56, y + 10 + 36 + fonts[0].getLineHeight() - 8, 161, 8);
    fonts[0].drawString("真气", g, 58, y + 10 + 36 + fonts[0].getLineHeight(), 20);
    fonts[1].drawString(member.getStat(15) + "/" + member.getStat(16), g, 86, y + 12 + 36 + fonts[1].getLineHeight(), 20);

    // The second bar uses stats 15 (current) and 16 (max) with frame 24, built the same way.
    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getStat(15) / member.getStat(16)) {
        barSprite.drawFrame(g, 24, 86 + j * 1, y + 12 + 36 + fonts[1].getLineHeight() + 3, false);
      }

    g.fillRect(56, y + 10 + 54 + fonts[0].getLineHeight() - 8, 161, 8);
    fonts[0].drawString("经验", g, 58, y + 10 + 54 + fonts[0].getLineHeight(), 20);
    // The experience target is expTable[level]. Once the level reaches the end of the table the
    // target shows 0 and the bar divides by 1 instead, so any positive experience fills it.
    fonts[1].drawString(
        member.getStat(1) + "/" + (member.getStat(0) >= GameData.expTable.length ? 0 : GameData.expTable[member.getStat(0)]),
        g, 86, y + 12 + 54 + fonts[1].getLineHeight(), 20);

    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getStat(1) / (member.getStat(0) >= GameData.expTable.length ? 1
          : GameData.expTable[member.getStat(0)])) {
        barSprite.drawFrame(g, 25, 86 + j * 1, y + 12 + 54 + fonts[1].getLineHeight() + 3, false);
      }

    // A 2 pixel rule closes the 80 pixel card; drawPage spaces cards 85 pixels apart.
    g.fillRect(8, y + 80, GameCanvas.screenWidth - 16, 2);
    // item table rows are 13 shorts wide; column 11 is the critical bonus
    fonts[0].drawString("暴击", g, 154, y + 10 + fonts[0].getLineHeight(), 20);
    // The critical bonus adds field 11 of the items worn in the slots held in stats 2, 4 and 6 to
    // the hero's bonus[3].
    fonts[1].drawString("" + (GameData.itemData[member.getStat(2) * 13 + 11]
        + GameData.itemData[member.getStat(4) * 13 + 11]
        + GameData.itemData[member.getStat(6) * 13 + 11] + member.bonus[3]),
        g, 189, y + 13 + fonts[1].getLineHeight(), 20);
    fonts[0].drawString("攻击", g, 154, y + 28 + fonts[0].getLineHeight(), 20);
    // Attack and defence are shown directly from stats 20 and 25.
    fonts[1].drawString("" + member.getStat(20), g, 189, y + 31 + fonts[1].getLineHeight(), 20);
    fonts[0].drawString("防御", g, 154, y + 46 + fonts[0].getLineHeight(), 20);
    fonts[1].drawString("" + member.getStat(25), g, 189, y + 49 + fonts[1].getLineHeight(), 20);

    drawGold(g);
  }

  /**
   * The frame is lifted by its own rect value at index 3, as read from getFrameInfo, minus 10, so
   * frames of different heights line up relative to y.
   */
  private static void drawPortraitFrame(Graphics g, int frame, int x, int y) {
    int[] frameInfo = new int[6];
    barSprite.getFrameInfo(frameInfo, frame);
    barSprite.drawFrame(g, frame, x, y + frameInfo[3] - 10, false);
  }

  private static void drawGold(Graphics g) {
    // Gold line at the bottom of every menu page: frame 5 as the icon at x 80 and Hero.gold beside
    // it.
    barSprite.drawFrame(g, 5, 80, GameCanvas.screenHeight - 10, false);
    fonts[1].drawString("" + Hero.gold, g, 100, GameCanvas.screenHeight - 11, 20);
  }

  /**
   * This draws the left (leftLabel) and right (rightLabel) soft-key labels on a bar width wide, centred horizontally.
   * It is placed in the lower half of a box height tall that is centred vertically. A null or empty
   * label skips that side.
   */
  private static void drawButtons(Graphics g, String leftLabel, String rightLabel, int width, int height) {
    int[] frame = new int[6];

    barSprite.getFrameInfo(frame, 3);
    // Shift binds looser than minus, so this is (screenWidth - width) / 2. For example, with screenWidth 240
    // and width 170, x = 35.
    int x = GameCanvas.screenWidth - width >> 1;
    // y is the bottom edge of a box of the given height centred on the screen: with a 320 pixel
    // screen and height 180, 320 - 70 = 250. Passing the screen height puts the labels on the
    // bottom edge.
    int y = GameCanvas.screenHeight - (GameCanvas.screenHeight - height >> 1);
    int left = x;
    int right = x + width;
    // Left label: frame 3 as the button back at the left end, the text 2 pixels in and 4 pixels up
    // with anchor 20 (left and top in MIDP terms).
    if ((leftLabel != null) && (!"".equals(leftLabel))) {
      barSprite.drawFrame(g, 3, left, y, false);
      fonts[5].drawString(leftLabel, g, left + 2, y - 4, 20);
    }
    // Right label: frame 4 ends at the right edge and the text uses anchor 24 (right and top) 2
    // pixels inside it.
    if ((rightLabel != null) && (!"".equals(rightLabel))) {
      barSprite.drawFrame(g, 4, right - frame[2], y, false);
      fonts[5].drawString(rightLabel, g, right - 2, y - 4, 24);
    }
  }

  /**
   * This counts item ids from 1 upward that are held and have an equipment slot. Id 0 is skipped,
   * as it means an empty slot.
   */
  private int countEquippable() {
    int count = 0;
    for (int i = 1; i < Hero.itemCounts.length; i++) {
      if ((Hero.itemCounts[i] <= 0) || (getEquipSlot(i) == -1))
        continue;
      count++;
    }
    return count;
  }

  /**
   * Equipment tab. Lays out every held equippable item in a 12-column grid with one band of rows
   * per slot, shows the focused item's stats, and runs the popup that puts an item on a party
   * member. Keys are read in the same pass as the drawing.
   */
  private void drawEquipMenu(Graphics g) {
    drawTabBar(g);

    // 84 cells form a 12 by 7 grid, 17 pixels across and 18 down. Slots 0 to 2 own two rows each
    // and slots 3 and 4 one row each, which matches the five row labels drawn on the left.
    for (int i = 0; i < 84; i++) {
      g.setColor(12679230);
      g.fillRect(27 + i % 12 * 17, 50 + i / 12 * 18, 16, 16);
      g.setColor(14794102);
      g.fillRect(28 + i % 12 * 17, 51 + i / 12 * 18, 14, 14);
    }

    fonts[0].drawString("武", g, 10, 52 + fonts[0].getLineHeight(), 20);
    fonts[0].drawString("防", g, 10, 88 + fonts[0].getLineHeight(), 20);
    fonts[0].drawString("饰", g, 10, 124 + fonts[0].getLineHeight(), 20);
    fonts[0].drawString("帽", g, 10, 142 + fonts[0].getLineHeight(), 20);
    fonts[0].drawString("鞋", g, 10, 160 + fonts[0].getLineHeight(), 20);
    // one list per equipment slot; index 24 holds the list's length
    int[][] eq = new int[5][25];
    // Sorts each held item id into its slot's list in ascending id order. Items whose field 6 is
    // outside 0..4 get slot -1 from getEquipSlot and are not listed.
    for (int i = 1; i < Hero.itemCounts.length; i++) {
      if (Hero.itemCounts[i] <= 0)
        continue;
      if (getEquipSlot(i) == 0) {
        eq[0][eq[0][24]++] = i;
      } else {
        if (getEquipSlot(i) == 1) {
          eq[1][eq[1][24]++] = i;
          continue;
        }
        if (getEquipSlot(i) == 2) {
          eq[2][eq[2][24]++] = i;
          continue;
        }
        if (getEquipSlot(i) == 3) {
          eq[3][eq[3][24]++] = i;
          continue;
        }
        if (getEquipSlot(i) == 4)
          eq[4][eq[4][24]++] = i;
      }
    }

    // If the focused slot is empty it moves one slot forward, one step per frame, so a run of
    // empty slots is crossed over several frames.
    if ((this.currentMenuIndex <= 4) && (eq[this.currentMenuIndex][24] == 0)) {
      this.currentMenuIndex += 1;
    }

    if (this.currentMenuIndex > 4) {
      this.currentMenuIndex = 0;
    }

    // The grid row of slot i is 2i for i up to 2 and i + 2 above that, so slots 0..4 map to rows
    // 0, 2, 4, 5, 6. Cell j of a slot sits at column j % 12 and row j / 12 within its band.
    for (int i = 0; i < eq.length; i++) {
      for (int j = 0; j < eq[i][24]; j++) {
        // Only the focused slot's cursor cell is outlined and described, and only while the grid
        // has focus.
        if ((this.currentMenuIndex == i) && (cursorActive)) {
          g.setColor(16711680);
          g.drawRect(26 + this.listCursorPositions[i] % 12 * 17, 49
              + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + this.listCursorPositions[i] / 12 * 18, 17,
              17);
          g.setColor(0);
          g.drawString(texts[GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 4]], 12, 186,
              20);

          // Stat text per slot: slot 0 shows attack, crit and crit rate; slots 1 and 3 show
          // defence only; slots 2 and 4 show all four, from fields 2, 3, 11 and 10.
          String info = "";
          switch (i) {
            case 0:
              info = info + "攻击:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 2]
                  + ",暴击:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 11] + ",暴击率:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 10];
              break;
            case 1:
            case 3:
              info = info + "防御:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 3];
              break;
            case 2:
            case 4:
              info = info + "攻击:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 2]
                  + ",防御:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 3] + ",暴击:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 11] + ",暴击率:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 10];
              break;
          }

          info = info + "," + texts[GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 5]];

          info = info + ",所需等级:" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 12];
          // The text is wrapped to the screen width minus 20 and drawn from y 186 under the item
          // name, one font height per line.
          String[] lines = wrapText(info, GameCanvas.screenWidth - 20, GameCanvas.font);
          for (int k = 0; k < lines.length; k++) {
            g.drawString(lines[k], 12, 186 + GameCanvas.font.getHeight() * (k + 1), 20);
          }
          // Recorded while drawing, so the confirm handling and the popup act on the item the
          // player sees under the cursor.
          this.selectedItemId = eq[i][this.listCursorPositions[i]];
        }
        // The icon frame comes from field 8, and the held count is drawn right-aligned at the
        // cell's lower right.
        itemIcons.drawFrame(g, GameData.itemData[eq[i][j] * 13 + 8], 29 + 17 * (j % 12),
            52 + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + j / 12 * 18, false);

        fonts[1].drawString(Hero.itemCounts[eq[i][j]] + "", g, 41 + 17 * (j % 12),
            64 + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + j / 12 * 18, 24);
      }
    }

    g.setColor(14794102);
    g.fillRect(8, 181, GameCanvas.screenWidth - 16, 2);

    // Target popup: a dark full-screen fill, a 180 pixel panel centred on the screen and one row
    // per party member, 26 pixels apart.
    if (this.itemDetailPopupOpen) {
      int x = GameCanvas.centerX - 85;
      int y = GameCanvas.centerY - 90;
      fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
      drawListPanel(g, y, 180);
      drawButtons(g, "确定", "返回", 170, 180);
      for (int i = 0; i < Hero.heroCount[0]; i++) {
        Hero hero = Hero.getHero(0, i);
        if (hero != null) {
          // attackTrend/defenseTrend: 1 = attack/defence rises, 2 = falls; attackDelta/defenseDelta: by how much
          int attackTrend = 0;
          int attackDelta = 0;
          int defenseTrend = 0;
          int defenseDelta = 0;

          // Field 6 is the slot, and the item worn in slot s is stat s + 2, so each case compares
          // the new item's attack (field 2) and defence (field 3) with the worn one. For example,
          // a worn attack of 8 and a new attack of 12 give attackTrend 1 and attackDelta 4.
          switch (GameData.itemData[this.selectedItemId * 13 + 6]) {
            case 0:
              int wornId = hero.getStat(2);
              int oldValue = GameData.itemData[wornId * 13 + 2];
              int newValue = GameData.itemData[this.selectedItemId * 13 + 2];
              if (newValue > oldValue) {
                attackTrend = 1;
                attackDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                attackTrend = 2;
                attackDelta = oldValue - newValue;
              }
              oldValue = GameData.itemData[wornId * 13 + 3];
              newValue = GameData.itemData[this.selectedItemId * 13 + 3];
              if (newValue > oldValue) {
                defenseTrend = 1;
                defenseDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                defenseTrend = 2;
                defenseDelta = oldValue - newValue;
              }

              break;
            case 1:
            case 3:
              wornId = GameData.itemData[this.selectedItemId * 13 + 6] == 1 ? hero.getStat(3)
                  : hero.getStat(5);

              oldValue = GameData.itemData[wornId * 13 + 2];
              newValue = GameData.itemData[this.selectedItemId * 13 + 2];
              if (newValue > oldValue) {
                attackTrend = 1;
                attackDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                attackTrend = 2;
                attackDelta = oldValue - newValue;
              }
              oldValue = GameData.itemData[wornId * 13 + 3];
              newValue = GameData.itemData[this.selectedItemId * 13 + 3];
              if (newValue > oldValue) {
                defenseTrend = 1;
                defenseDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                defenseTrend = 2;
                defenseDelta = oldValue - newValue;
              }

              break;
            case 2:
            case 4:
              wornId = GameData.itemData[this.selectedItemId * 13 + 6] == 2 ? hero.getStat(4)
                  : hero.getStat(6);

              oldValue = GameData.itemData[wornId * 13 + 2];
              newValue = GameData.itemData[this.selectedItemId * 13 + 2];
              if (newValue > oldValue) {
                attackTrend = 1;
                attackDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                attackTrend = 2;
                attackDelta = oldValue - newValue;
              }
              oldValue = GameData.itemData[wornId * 13 + 3];
              newValue = GameData.itemData[this.selectedItemId * 13 + 3];
              if (newValue > oldValue) {
                defenseTrend = 1;
                defenseDelta = newValue - oldValue;
              } else if (newValue < oldValue) {
                defenseTrend = 2;
                defenseDelta = oldValue - newValue;
              }

              break;
            default:
              break;
          }

          // The pointer and the arrows are drawn only on the chosen member's row, and the arrows
          // only when matchesCondition accepts that member's roleType for field 9; frame 19 marks
          // a rise and frame 18 a fall.
          if (i == this.playerIndex) {
            barSprite.drawFrame(g, 26, x + 10, y + 72 + i * 26, false);

            if (matchesCondition(Hero.getHero(0, this.playerIndex).roleType,
                GameData.itemData[this.selectedItemId * 13 + 9])) {
              g.setColor(0);
              if (attackTrend == 1) {
                barSprite.drawFrame(g, 19, x + 93, y + 72 + i * 26, false);
                if (attackDelta > 0)
                  g.drawString("" + attackDelta, x + 103, y + 58 + i * 26, 20);
              }
              if (attackTrend == 2) {
                barSprite.drawFrame(g, 18, x + 93, y + 72 + i * 26, false);
                if (attackDelta > 0)
                  g.drawString("" + attackDelta, x + 103, y + 58 + i * 26, 20);
              }
              if (defenseTrend == 1) {
                barSprite.drawFrame(g, 19, x + 119, y + 72 + i * 26, false);
                if (defenseDelta > 0)
                  g.drawString("" + defenseDelta, x + 129, y + 58 + i * 26, 20);
              }
              if (defenseTrend == 2) {
                barSprite.drawFrame(g, 18, x + 119, y + 72 + i * 26, false);
                if (defenseDelta > 0) {
                  g.drawString("" + defenseDelta, x + 129, y + 58 + i * 26, 20);
                }
              }
            }

          }

          fonts[0].drawString(texts[hero.getStat(8)], g, x + 24, y + 72 + i * 26, 0);
        }
      }

      // Three divider lines under the member rows.
      for (int i = 0; i < 3; i++) {
        g.setColor(12152111);
        g.drawLine(x + 24, y + 73 + i * 26, x + 170 - 24, y + 73 + i * 26);
      }
      fonts[0].drawString("给谁使用:", g, x + 24, y + 32, 0);

      // Confirm (16388, 16389, or key 53, the 5 key in MIDP key codes) puts the item on the chosen
      // member.
      if ((GameCanvas.isKeyPressed(16388)) || (GameCanvas.isKeyPressed(16389)) || (GameCanvas.isKeyPressed(53))) {
        switch (GameData.itemData[this.selectedItemId * 13 + 6]) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
            Hero target = Hero.getHero(0, this.playerIndex);
            // The worn item is read before the slot is cleared, so it can go back into the bag.
            int oldItem = target.getStat(GameData.itemData[this.selectedItemId * 13 + 6] + 2);
            // Two checks run before anything changes: the member's roleType must match field 9,
            // and the member's level (stat 0) must reach field 12. Either failure shows a message
            // and returns, leaving the popup open.
            if (!matchesCondition(target.roleType, GameData.itemData[this.selectedItemId * 13 + 9])) {
              showMessage("请选择此人对应的装备");
              return;
            }
            if (Hero.getHero(0, this.playerIndex).getStat(0) < GameData.itemData[this.selectedItemId * 13 + 12]) {
              showMessage("等级不够,无法装备");
              return;
            }

            // take off the old piece and put it back into the bag
            Hero.getHero(0, this.playerIndex)
                .setStat(GameData.itemData[this.selectedItemId * 13 + 6] + 2, 0);
            Hero.addItem(oldItem, 1);
            Hero.getHero(0, this.playerIndex).refresh(true);

            Hero.getHero(0, this.playerIndex).setStat(
                GameData.itemData[this.selectedItemId * 13 + 6] + 2,
                this.selectedItemId);
            // Putting the new item on takes one from the bag, and refresh(true) is called again
            // after the new item is set.
            Hero.addItem(this.selectedItemId, -1);
            Hero.getHero(0, this.playerIndex).refresh(true);

            // eq was built at the start of this frame, so a stack that just ran out is still
            // counted in it; the cell cursor steps back one cell, not below 0, when the stack is
            // now empty or the cursor sits at the list length.
            if ((Hero.itemCounts[this.selectedItemId] <= 0) || (this.listCursorPositions[this.currentMenuIndex] == eq[this.currentMenuIndex][24])) {
              this.listCursorPositions[this.currentMenuIndex] -= 1;

              if (this.listCursorPositions[this.currentMenuIndex] < 0) {
                this.listCursorPositions[this.currentMenuIndex] = 0;
              }
            }
            this.itemDetailPopupOpen = false;
            // the confirm key must not reopen the popup below
            GameCanvas.flushBuffer();
            break;

          default:
            break;
        }

      }
      // The up and down keys choose the member, wrapping over Hero.heroCount[0].
      if (GameCanvas.isKeyPressed(16384)) {
        this.playerIndex -= 1;
        if (this.playerIndex < 0) {
          this.playerIndex = (Hero.heroCount[0] - 1);
        }
      }
      if (GameCanvas.isKeyPressed(16385)) {
        this.playerIndex += 1;
        if (this.playerIndex > Hero.heroCount[0] - 1) {
          this.playerIndex = 0;
        }
      }

      if (GameCanvas.isKeyPressed(16390)) {
        this.itemDetailPopupOpen = false;
        GameCanvas.flushBuffer();
      }
    }

    // Grid navigation while the popup is closed. 16385 and 16384 move to the next or previous slot
    // with items, skipping empty ones; 16386 and 16387 move within the slot's list.
    if ((cursorActive) && (!this.itemDetailPopupOpen)) {
      if (GameCanvas.isKeyPressed(16385)) {
        this.currentMenuIndex += 1;
        // Past slot 4 the focus wraps to slot 0, which may itself be empty; the check at the top
        // of the next frame then moves it on.
        while ((this.currentMenuIndex <= 4) && (eq[this.currentMenuIndex][24] == 0)) {
          this.currentMenuIndex += 1;
        }
        if (this.currentMenuIndex > 4) {
          this.currentMenuIndex = 0;
        }
        // Changing slots resets every slot's cell cursor to its first item.
        this.listCursorPositions[0] = 0;

        this.listCursorPositions[1] = 0;

        this.listCursorPositions[2] = 0;

        this.listCursorPositions[3] = 0;

        this.listCursorPositions[4] = 0;
      }
      if (GameCanvas.isKeyPressed(16384)) {
        this.currentMenuIndex -= 1;
        // Searching backwards stops at -1 when no earlier slot has items; the grid then hands the
        // keys back to the tab bar with slot 0 focused.
        while ((this.currentMenuIndex >= 0) && (eq[this.currentMenuIndex][24] == 0)) {
          this.currentMenuIndex -= 1;
        }
        if (this.currentMenuIndex < 0) {
          this.currentMenuIndex = 0;

          cursorActive = false;
          menuActive = true;
        }
        this.listCursorPositions[0] = 0;

        this.listCursorPositions[1] = 0;

        this.listCursorPositions[2] = 0;

        this.listCursorPositions[3] = 0;

        this.listCursorPositions[4] = 0;
      }

      // Within a slot, left and right wrap: left from cell 0 goes to the last item, right from the
      // last item to cell 0.
      if (GameCanvas.isKeyPressed(16386)) {
        this.listCursorPositions[this.currentMenuIndex] -= 1;
        if (this.listCursorPositions[this.currentMenuIndex] < 0) {
          this.listCursorPositions[this.currentMenuIndex] = (eq[this.currentMenuIndex][24] - 1);
        }
      }
      if (GameCanvas.isKeyPressed(16387)) {
        this.listCursorPositions[this.currentMenuIndex] += 1;
        if (this.listCursorPositions[this.currentMenuIndex] >= eq[this.currentMenuIndex][24]) {
          this.listCursorPositions[this.currentMenuIndex] = 0;
        }
      }

      if (GameCanvas.isKeyPressed(16390)) {
        cursorActive = false;
        menuActive = true;
        // back leaves the list only; the menu stays open
        GameCanvas.flushBuffer();
        this.listCursorPositions[0] = 0;

        this.listCursorPositions[1] = 0;

        this.listCursorPositions[2] = 0;

        this.listCursorPositions[3] = 0;

        this.listCursorPositions[4] = 0;
        this.currentMenuIndex = 0;
      }
      // Confirm opens the popup for the focused item with the first member chosen; an empty slot
      // list does nothing.
      if ((GameCanvas.isKeyPressed(16389)) || GameCanvas.isKeyPressed(16388)) {
        if (eq[this.currentMenuIndex][24] > 0) {
          this.itemDetailPopupOpen = true;
          this.playerIndex = 0;
        }
      }
    }

    // The gold line is left out while the popup covers the screen.
    if (!this.itemDetailPopupOpen)
      drawGold(g);
  }

	//游戏内界面
	private static String[] guo7x;
	private static int yy = 0;
	/**
	 * True while a battle runs. setFullScreen sets it, and drawScreen then calls paintBattle each
	 * map frame, while map keys and event steps wait.
	 */
	static boolean fullScreen = false;
	/**
	 * True while the in-game menu is open; drawScreen's GAME case then draws drawPage instead of
	 * the map.
	 */
	private static boolean inMainMenu = false;
	/**
	 * Index into the usable item list built in drawItemMenu, not an item id.
	 */
	private int itemCursor = 0;
	/**
	 * Set while the item tab's member picker is shown.
	 */
	private boolean targetPickerOpen = false;
	/**
	 * Selected row of the system tab (menuLabels). It stays set when the save-slot screen opens,
	 * where 0 means save and 1 means load, and drawRecordList also shows menuLabels[chooseIndex]
	 * as its title.
	 */
	private static int chooseIndex = 0;
	/**
	 * Shared list cursor for the message list, the equipment pick list and the skill list: cursorX
	 * is the first visible row and cursorRow the highlighted row in the window. Tab and page
	 * changes reset both.
	 */
	private static int cursorX = 0, cursorRow = 0;
	/**
	 * Set while the item grid has focus.
	 */
	private static boolean itemListActive = false;
	private int buylistCy = 0;

	/**
	 * Types 5, 6 and 7 are the ones listed on the item tab: drawItemMenu uses type 5 on a member,
	 * refuses type 6 as special, and teaches the lead hero a skill from type 7.
	 */
	private static boolean isUseItemId(int itemId) {
		if (GameData.itemData[itemId * 13 + 6] == 7 || GameData.itemData[itemId * 13 + 6] == 6 || GameData.itemData[itemId * 13 + 6] == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Counts held items from id 1 up of those three types; drawItemMenu sizes its id list with it
	 * and the cursor wraps on it.
	 */
	private int countUsableItems() {
		int size = 0;
		for (int i = 1; i < Hero.itemCounts.length; i++) {
			if (Hero.itemCounts[i] <= 0 || !isUseItemId(i)) continue;
			size++;
		}
		return size;
	}

	/**
	 * Item tab: a 13 by 3 grid of held usable items, the focused item's text, and a member picker
	 * for items used on a member.
	 */
	private void drawItemMenu(Graphics g) {
		GameScreen.drawTabBar(g);
		// 39 cells, 13 per row at 17 pixels, rows 21 pixels apart.
		for (int i = 0; i < 39; i++) {
			g.setColor(12679230);
			g.fillRect(10 + i % 13 * 17, 50 + i / 13 * 21, 16, 16);
			g.setColor(14794102);
			g.fillRect(11 + i % 13 * 17, 51 + i / 13 * 21, 14, 14);
		}
		// usableIds maps each grid slot to an item id, in ascending id order, for items that are held
		// and usable. itemCursor indexes into usableIds, not into itemData.
		int[] usableIds = new int[this.countUsableItems()];
		int count = 0;
		for (int i = 1; i < Hero.itemCounts.length; i++) {
			if (Hero.itemCounts[i] <= 0 || !isUseItemId(i)) continue;
			usableIds[count++] = i;
		}
		for (int i = 0; i < usableIds.length; ++i) {
			if (i == this.itemCursor && itemListActive) {
				g.setColor(16711680);
				g.drawRect(9 + this.itemCursor % 13 * 17, 50 + this.itemCursor / 13 * 21 - 1, 17, 17);
				g.setColor(0);
				g.drawString(texts[GameData.itemData[usableIds[this.itemCursor] * 13 + 4]], 12, 123, 20);
				String effect = "";
				String info;
				// Type 5 items show their price followed by either the state they cure (field 10
				// of 1, 2 or 3) or the percent restored from field 0 and field 1; other types show
				// their description text from field 5.
				if (GameData.itemData[usableIds[this.itemCursor] * 13 + 6] == 5) {
					if (GameData.itemData[usableIds[this.itemCursor] * 13 + 10] != 0) {
						if (GameData.itemData[usableIds[this.itemCursor] * 13 + 10] == 1) {
							effect = effect + " 解除人物死亡状态";
						} else if (GameData.itemData[usableIds[this.itemCursor] * 13 + 10] == 2) {
							effect = effect + " 解除人物中毒状态";
						} else if (GameData.itemData[usableIds[this.itemCursor] * 13 + 10] == 3) {
							effect = effect + " 解除人物昏睡状态";
						}
					} else {
						if (GameData.itemData[usableIds[this.itemCursor] * 13] > 0) {
							effect = effect + " 恢复血气" + GameData.itemData[usableIds[this.itemCursor] * 13] + "%";
						}
						if (GameData.itemData[usableIds[this.itemCursor] * 13 + 1] > 0) {
							effect = effect + " 恢复真气" + GameData.itemData[usableIds[this.itemCursor] * 13 + 1] + "%";
						}
					}
					info = "价格:" + GameData.itemData[usableIds[this.itemCursor] * 13 + 7] + effect;
				} else {
					info = effect + texts[GameData.itemData[usableIds[this.itemCursor] * 13 + 5]];
				}
				// Wrapped to the screen width minus 24 and drawn from y 123 below the name.
				String[] lines = wrapText(info, GameCanvas.screenWidth - 24, GameCanvas.font);
				for (int j = 0; j < lines.length; ++j) {
					g.drawString(lines[j], 12, 123 + GameCanvas.font.getHeight() * (j + 1), 20);
				}
			}
			itemIcons.drawFrame(g, GameData.itemData[usableIds[i] * 13 + 8], 12 + 17 * (i % 13), 52 + 21 * (i / 13), false);
			fonts[1].drawString(String.valueOf(Hero.itemCounts[usableIds[i]]), g, 24 + 17 * (i % 13), 64 + 21 * (i / 13), 24);
		}
		g.setColor(14794102);
		g.fillRect(8, 118, GameCanvas.screenWidth - 16, 2);
		// Member picker: the same dark overlay and panel as the equipment popup, with two 50 pixel
		// bars per member, one for stats 10/11 and one for 15/16.
		if (this.targetPickerOpen) {
			int panelX = GameCanvas.centerX - 85;
			int panelY = GameCanvas.centerY - 90;
			GameScreen.fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
			GameScreen.drawListPanel(g, panelY, 180);
			GameScreen.drawButtons(g, "确定", "返回", 170, 180);
			boolean allTargets = GameData.itemData[this.itemCursor + 6] == -2;
			for (int i = 0; i < Hero.heroCount[0]; ++i) {
				Hero hero = Hero.getHero(0, i);
				if (hero == null) continue;
				if (i == this.playerIndex || allTargets) {
					barSprite.drawFrame(g, 26, panelX + 10, panelY + 72 + i * 26, false);
				}
				fonts[0].drawString(texts[hero.getStat(8)], g, panelX + 24, panelY + 72 + i * 26, 0);
				GameScreen.drawSlider(g, panelX + 85, panelY + 63 + 9 + i * 26, 50);
				GameScreen.drawSlider(g, panelX + 85, panelY + 62 + i * 26, 50);
				// Column j of each bar is drawn while j < 50 * current / max; for 45 of 90 that is
				// 25 columns.
				for (int j = 0; j < 50; ++j) {
					if (j < hero.getStat(10) * 50 / hero.getStat(11)) {
						barSprite.drawFrame(g, 20, panelX + 85 + 3 + j, panelY + 59 + i * 26, false);
					}
					if (j >= hero.getStat(15) * 50 / hero.getStat(16)) continue;
					barSprite.drawFrame(g, 21, panelX + 85 + 3 + j, panelY + 60 + 9 + i * 26, false);
				}
			}
			for (int i = 0; i < 3; ++i) {
				g.setColor(12152111);
				g.drawLine(panelX + 24, panelY + 73 + i * 26, panelX + 170 - 24, panelY + 73 + i * 26);
			}
			fonts[0].drawString("给谁使用：", g, panelX + 24, panelY + 32, 0);
			if (GameCanvas.isKeyPressed(16390)) {
				this.targetPickerOpen = false;
				GameCanvas.flushBuffer();
			}
			// Up and down wrap the chosen member over the party.
			if (GameCanvas.isKeyPressed(16384)) {
				--this.playerIndex;
				if (this.playerIndex < 0) {
					this.playerIndex = Hero.heroCount[0] - 1;
				}
			}
			if (GameCanvas.isKeyPressed(16385)) {
				++this.playerIndex;
				if (this.playerIndex > Hero.heroCount[0] - 1) {
					this.playerIndex = 0;
				}
			}
			// Confirm uses one item on the chosen member and closes the picker; the restore
			// amounts are worked out from the chosen member's own maximums.
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(53)) {
				Hero.itemCounts[usableIds[this.itemCursor]]--;
				// The restore is a percent of the hero's max, added to the current value up to the
				// max, as in battle. For example, a max of 200 with field 0 at 50 adds 100.
				int hp = Hero.getHero(0, this.playerIndex).getStat(11) * GameData.itemData[usableIds[this.itemCursor] * 13] / 100;
				int mp = Hero.getHero(0, this.playerIndex).getStat(16) * GameData.itemData[usableIds[this.itemCursor] * 13 + 1] / 100;
				Hero.getHero(0, this.playerIndex).changeStat(10, hp);
				Hero.getHero(0, this.playerIndex).changeStat(15, mp);
				// If that was the last of its stack and the cursor was at the end, the cursor
				// moves back one: with 3 usable items and the cursor on index 2, using the last
				// one leaves 2 items and the cursor on 1. With nothing left, the grid hands the
				// keys back to the tab bar.
				if (Hero.itemCounts[usableIds[this.itemCursor]] <= 0 && this.itemCursor == this.countUsableItems()) {
					this.itemCursor = this.itemCursor - 1;
					if (this.itemCursor < 0) {
						this.targetPickerOpen = false;
						itemListActive = false;
						menuActive = true;
					}
				}
				this.targetPickerOpen = false;
				// the confirm key must not act again on the list below
				GameCanvas.flushBuffer();
			}
		}
		// List navigation: left and right wrap over the usable count, and up or back returns the
		// keys to the tab bar.
		if (itemListActive && !this.targetPickerOpen) {
			if (GameCanvas.isKeyPressed(16386)) {
				--this.itemCursor;
				if (this.itemCursor < 0) {
					this.itemCursor = this.countUsableItems() - 1;
				}
			}
			if (GameCanvas.isKeyPressed(16387)) {
				++this.itemCursor;
				if (this.itemCursor > this.countUsableItems() - 1) {
					this.itemCursor = 0;
				}
			}
			if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(16390)) {
				itemListActive = false;
				menuActive = true;
				// back leaves the list only; the menu stays open
				GameCanvas.flushBuffer();
			}
			// Confirm checks run in order: special items (type 6) are refused, items with a cure
			// state in field 10 are refused outside battle, skill books (type 7) are refused if
			// the lead hero already knows the skill in field 9 and otherwise learned at once, and
			// any other item opens the member picker.
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
				if (GameData.itemData[usableIds[this.itemCursor] * 13 + 6] == 6) {
					GameScreen.showMessage("特殊物品,不能使用");
				} else if (GameData.itemData[usableIds[this.itemCursor] * 13 + 10] != 0) {
					GameScreen.showMessage("战斗中使用的物品");
				} else if (GameData.itemData[usableIds[this.itemCursor] * 13 + 6] == 7 && Hero.getHero(0, 0).hasSkill(GameData.itemData[usableIds[this.itemCursor] * 13 + 9])) {
					GameScreen.showMessage("主角已经习得此技能");
				} else if (GameData.itemData[usableIds[this.itemCursor] * 13 + 6] == 7) {
					Hero.itemCounts[usableIds[this.itemCursor]]--;
					Hero.getHero(0, 0).learnSkill(GameData.itemData[usableIds[this.itemCursor] * 13 + 9]);
					GameScreen.showMessage("主角习得" + texts[GameData.itemData[usableIds[this.itemCursor] * 13 + 4]]);
					// A used-up skill book moves the cursor back the same way as a used item.
					if (Hero.itemCounts[usableIds[this.itemCursor]] <= 0 && this.itemCursor == this.countUsableItems()) {
						this.itemCursor = this.itemCursor - 1;
						if (this.itemCursor < 0) {
							itemListActive = false;
							menuActive = true;
						}
					}
				} else {
					this.targetPickerOpen = true;
					this.playerIndex = 0;
				}
			}
		}
		if (!this.targetPickerOpen) {
			GameScreen.drawGold(g);
		}
	}

	/**
	 * System tab: four rows 25 pixels apart from y 70, with frame 7 marking chooseIndex; row 2
	 * gets the current sound state appended.
	 */
	private static void drawMainMenu(Graphics g) {
		GameScreen.drawTabBar(g);
		for (int i = 0; i < menuLabels.length; ++i) {
			String label = menuLabels[i];
			if (i == 2) {
				label = label + (soundEnabled ? "开启" : "关闭");
			}
			fonts[0].drawString(label, g, GameCanvas.centerX, 70 + fonts[0].getLineHeight() + i * 25, 17);
			if (i != chooseIndex) continue;
			GameScreen.drawPortraitFrame(g, 7, GameCanvas.centerX, 48 + i * 25);
		}
		// The button labels span the whole screen, so they sit at the bottom corners.
		GameScreen.drawButtons(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameScreen.drawGold(g);
		// Back closes the whole menu and lets the map update again.
		if (GameCanvas.isKeyPressed(16390)) {
			inMainMenu = false;
			TileMap.updateEnabled = true;
		}
		// chooseIndex is left at 0 or 1 when the slot screen opens, and that screen reads it to
		// decide between saving and loading.
		if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
			switch (chooseIndex) {
				case 0:
				// Save and load both go to the save slots.
				case 1: {
					GameScreen.switchScreen(SAVE_SLOTS);
					break;
				}
				case 2: {
					// Turning sound on restarts the background music unless a battle is on;
					// turning it off stops it.
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						if (fullScreen) break;
						playBgm();
						break;
					}
					stopSound();
					break;
				}
				case 3: {
					GameScreen.switchScreen(RETURN_PROMPT);
				}
			}
		}
		// Up and down wrap over the four rows.
		if (GameCanvas.isKeyPressed(16385)) {
			++chooseIndex;
			if (chooseIndex >= menuLabels.length) {
				chooseIndex = 0;
			}
		}
		if (GameCanvas.isKeyPressed(16384)) {
			--chooseIndex;
			if (chooseIndex < 0) {
				chooseIndex = menuLabels.length - 1;
			}
		}
	}

	/**
	 * Draws a vertical scroll bar: frames 14 and 16 are the end caps, frame 15 is repeated one
	 * pixel at a time to fill the track, and frame 17 is the thumb, placed in proportion to value
	 * over max - 1.
	 */
	private static void drawProgressBar(SpriteSheet spriteSheet, Graphics graphics, int x, int y, int height, int max, int value) {
		int[] capInfo = new int[6];
		spriteSheet.getFrameInfo(capInfo, 14);
		spriteSheet.drawFrame(graphics, 14, x, y + capInfo[3], false);
		spriteSheet.drawFrame(graphics, 16, x, y + height, false);
		int[] segmentInfo = new int[6];
		spriteSheet.getFrameInfo(segmentInfo, 15);
		int i = 0;
		// height - 2 * cap height one-pixel steps of frame 15 fill the track between the caps.
		while (i < height - 2 * capInfo[3]) {
			spriteSheet.drawFrame(graphics, 15, x, y + capInfo[3] + segmentInfo[3] + i, false);
			++i;
		}
		// The thumb offset is value * (height - 2 * cap - thumb) / (max - 1), with value first
		// capped at max. For height 100, caps 4 tall, a thumb 8 tall and max 11, value 5 gives 5 *
		// 84 / 10 = 42.
		int pos = value;
		if (value >= max) {
			pos = max;
		}
		spriteSheet.getFrameInfo(segmentInfo, 17);
		spriteSheet.drawFrame(graphics, 17, x + 2, y + segmentInfo[3] + capInfo[3] + pos * (height - 2 * capInfo[3] - segmentInfo[3]) / (max - 1), false);
	}

	/**
	 * Message tab: a window of three titles from Hero.textIds, the full text of the highlighted
	 * one below, and up/down keys that move the highlight and scroll the window.
	 */
	private static void drawMessageList(Graphics graphics) {
		GameScreen.drawTabBar(graphics);
		for (int i = 0; i < 3; ++i) {
			if (i == cursorRow) {
				graphics.setColor(12152111);
				// A bar sits behind the highlighted row; rows are 23 pixels apart, and each title
				// is drawn with anchor 36 (left and bottom) on its rule at 66 + 23 * i.
				graphics.fillRect(30, 66 + i * 23 - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 60, GameCanvas.font.getHeight() + 2);
			}
			graphics.setColor(6040576);
			graphics.drawLine(30, 66 + i * 23, GameCanvas.screenWidth - 31, 66 + i * 23);
		}
		graphics.setColor(0);
		int row = 0;
		// cursorX is the first visible message and cursorRow the highlighted row within a 3-row
		// window, so the selection is cursorX + cursorRow.
		int index = cursorX;
		while (index < cursorX + 3) {
			if (index < Hero.textIds.size()) {
				// Each stored id n has its title at texts[248 + 2n] and its body at texts[249 +
				// 2n], the same layout showTaskUpdate reads. The ids are stored as strings and
				// parsed here.
				graphics.drawString(texts[248 + (Integer.parseInt(Hero.textIds.elementAt(index).toString()) << 1)], 33, 66 + row * 23, 36);
			}
			++index;
			++row;
		}
		graphics.setColor(14794102);
		graphics.fillRect(8, 125, GameCanvas.screenWidth - 16, 2);
		graphics.setColor(0);
		if (Hero.textIds.size() > 0) {
			String text = texts[249 + (Integer.parseInt(Hero.textIds.elementAt(cursorX + cursorRow).toString()) << 1)];
			int line = 0;
			// The body is laid out one character at a time at a fixed pitch, the width of one CJK
			// glyph; perLine is how many fit in the width minus 30. With a 240 pixel screen and 12
			// pixel glyphs that is 17 per line.
			int perLine = (GameCanvas.screenWidth - 30) / GameCanvas.font.charWidth('\u60c5');
			for (int j = 0; j < text.length(); ++j) {
				if (j % perLine == 0 && j != 0) {
					++line;
				}
				graphics.drawChar(text.charAt(j), 15 + j % perLine * GameCanvas.font.charWidth('\u60c5'), 135 + line * GameCanvas.font.getHeight(), 20);
			}
		}
		// Up on the top row scrolls the window up one message; otherwise it only moves the
		// highlight.
		if (GameCanvas.isKeyPressed(16384)) {
			if (cursorRow == 0) {
				--cursorX;
				if (cursorX < 0) {
					cursorX = 0;
				}
			}
			--cursorRow;
			if (cursorRow < 0) {
				cursorRow = 0;
			}
		}
		// Down on the bottom row scrolls the window, capped so it ends at the last message (size -
		// 3, not below 0); the highlight is kept within row 2 and within the list size.
		if (GameCanvas.isKeyPressed(16385)) {
			if (cursorRow == 2) {
				++cursorX;
				if (cursorX > Hero.textIds.size() - 3) {
					cursorX = Hero.textIds.size() - 3;
					if (cursorX < 0) {
						cursorX = 0;
					}
				}
			}
			++cursorRow;
			if (cursorRow > 2) {
				cursorRow = 2;
			}
			if (cursorRow > Hero.textIds.size() - 1) {
				cursorRow = Hero.textIds.size() - 1;
				if (cursorRow < 0) {
					cursorRow = 0;
				}
			}
		}
		GameScreen.drawGold(graphics);
	}

    /**
     * Set while a popup from showMenu is up; renderScreen draws and runs it, and many screens skip
     * their own keys while it is set. resumeUpdates clears it.
     */
    static boolean busy;
    private static int pointsDone;
    /**
     * Cursor frames and offsets for the four upgrade types around the ring: selection 0 sits 64
     * pixels above the centre, 1 to the right, 2 below and 3 to the left.
     */
    private static int[] cursorSpriteIds = new int[]{41, 44, 43, 42};
    private static int[] cursorOffsetX = new int[]{0, 64, 0, -64};
    private static int[] cursorOffsetY = new int[]{-64, 0, 64, 0};
    /**
     * Upgrade screen step: 0 picks the hero, 1 picks one of the four types, 2 spends points on
     * that type.
     */
    private static int stage = 0;
    private int animTimer;

    // x/y offset pairs of the level pips around the ring centre
    private static int[] pipPositions = new int[]{
            0, -35, 19, -28, 32, -11, 32, 11, 20, 27, 0, 33, -20, 27, -32, 11, -32, -11, -19, -27};

    /**
     * Chosen action in the spend panel: 0 adds one point, 1 fills the current level; left and
     * right toggle between the two.
     */
    private static int addChoice;

    /**
     * The four types' attribute names, in the same order as the selection index and
     * attributeGainPercent.
     */
    private static String[] attributeNames = new String[]{"防御力", "暴击力", "攻击力", "暴击率"};

    /**
     * Percent gained per level of each type; 4 levels of type 2 are shown as 4 * 5 = 20 percent in
     * total.
     */
    private static int[] attributeGainPercent = new int[]{3, 3, 5, 1};

    private static Hero upgradeHero = null;

    private static int upgradeHeroIndex;

    /**
     * Set when the points reach the level's threshold; the panel then waits for key 16388 to apply
     * the level.
     */
    private static boolean levelUpDialogOpen = false;

    /**
     * Points needed to finish each level, indexed by the current level 0..10. Index 10 is only
     * read for display, since spending stops at level 10.
     */
    private static int[] levelThresholds = new int[]{5, 9, 12, 14, 25, 30, 35, 40, 45, 50, 50};

    /**
     * The horizontal scroll offset of the hint line in
     * drawScrollingText. Setting it to 10 on each screen or hero change restarts the scroll.
     */
    private static int hintScrollX = 10;


    /**
     * Upgrade tab. Draws the hero list on the left and, for the selected hero and type, a ring
     * with one pip per finished level, a marker on the next pip and a progress frame chosen from
     * the points. What follows depends on stage.
     */
    private static void drawUpgradeScreen(Graphics g) {
        drawTabBar(g);
        int[] frame = new int[6];
        barSprite.getFrameInfo(frame, 39);
        // The ring is centred 25 pixels right of the screen centre; the text area starts under its
        // frame 39.
        int ringX = GameCanvas.centerX + 25;
        int ringY = 55 + (frame[3] >> 1);
        int panelTop = 55 + frame[3];
        barSprite.drawFrame(g, 39, ringX, ringY, false);
        g.setColor(14794102);
        g.fillRect(8, panelTop + 5, GameCanvas.screenWidth - 16, 2);
        drawGold(g);
        upgradeHero = Hero.getHero(0, upgradeHeroIndex);
        String heroName = texts[upgradeHero.getStat(8)];
        g.setColor(14925429);
        g.fillRect(15, 48, 44, 170);

        // Hero list: members 52 pixels apart, with frame 45 behind the one at upgradeHeroIndex and
        // a head frame 8 + roleType from the card portraits' sheet.
        for (int i = 0; i < Hero.heroCount[0]; ++i) {
            if (i == upgradeHeroIndex) {
                barSprite.drawFrame(g, 45, 37, 85 + i * 52, false);
            }

            fonts[0].drawString(texts[Hero.getHero(0, i).getStat(8)], g, 24, 100 + i * 52, 20);
            cardPortrait0.sheet.drawFrame(g, 8 + Hero.getHero(0, i).roleType, 37, 80 + i * 52, false);
        }

        Hero hero = upgradeHero;

        // Pips use pipPositions pairs relative to the ring centre; the loop runs only while the
        // level is at most 10, since there are ten pairs.
        for (int i = 0; i < hero.levels[hero.selected] && hero.levels[hero.selected] <= 10; ++i) {
            barSprite.drawFrame(g, 40, ringX + pipPositions[i << 1], ringY + pipPositions[(i << 1) + 1], false);
        }

        if (hero.levels[hero.selected] < 10) {
            barSprite.drawFrame(g, 57, ringX + pipPositions[hero.levels[hero.selected] << 1], ringY + pipPositions[(hero.levels[hero.selected] << 1) + 1], false);
        }

        // The progress frame is 46 plus tenths of the way to the threshold: 6 of 12 points gives 6
        // * 10 / 12 = 5, frame 51.
        int progress = hero.points[hero.selected] * 10 / levelThresholds[hero.levels[hero.selected]];
        barSprite.drawFrame(g, progress + 46, ringX, ringY, false);
        fonts[1].drawString((new StringBuffer()).append(hero.points[hero.selected]).append("/").append(levelThresholds[hero.levels[hero.selected]]).toString(), g, ringX, ringY + (fonts[1].getLineHeight() >> 1), 17);

        // Stage 0: a summary of all four levels and a scrolling hint. Confirm moves to stage 1 and
        // takes left/right away from the tab bar; up and down choose the hero.
        if (stage == 0) {
            g.setColor(0);
            int line;
            String[] lines = wrapText((new StringBuffer()).append(heroName).append(":内视").append(upgradeHero.levels[0]).append("层, 遥视").append(upgradeHero.levels[1]).append("层, 透视").append(upgradeHero.levels[2]).append("层, 微视").append(upgradeHero.levels[3]).append("层").toString(), GameCanvas.screenWidth - 20, GameCanvas.font);

            for (line = 0; line < lines.length; ++line) {
                g.drawString(lines[line], 10, panelTop + 10 + line * 17, 20);
            }

            drawScrollingText(g, "上下键可选择主角,确定键可查看天眼系统", 10, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 20, 20);
            if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
                stage = 1;
                menuActive = false;
                hintScrollX = 10;
            }

            if (GameCanvas.isKeyPressed(16385)) {
                // Hero selection wraps across Hero.heroCount[0] entries in both directions.
                ++upgradeHeroIndex;
                if (upgradeHeroIndex >= Hero.heroCount[0]) {
                    upgradeHeroIndex = 0;
                }

                hintScrollX = 10;
            }

            if (GameCanvas.isKeyPressed(16384)) {
                --upgradeHeroIndex;
                if (upgradeHeroIndex < 0) {
                    upgradeHeroIndex = Hero.heroCount[0] - 1;
                }

                hintScrollX = 10;
            }
        } else {
            // Stage 1: the cursor frame for the selected type sits on the ring, with a text naming
            // the type, its level and its gain per level, plus the total once the level is above
            // 0.
            if (stage == 1) {
                barSprite.drawFrame(g, cursorSpriteIds[upgradeHero.selected], ringX + cursorOffsetX[upgradeHero.selected], ringY + cursorOffsetY[upgradeHero.selected], false);
                g.setColor(0);
                String info = (new StringBuffer()).append(heroName).append(":").append(optionNames[upgradeHero.selected << 1]).append("->").append(upgradeHero.levels[upgradeHero.selected]).append("层,每层能提升").append(attributeNames[upgradeHero.selected]).append(attributeGainPercent[upgradeHero.selected]).append("%").toString();
                if (upgradeHero.levels[upgradeHero.selected] > 0) {
                    info = (new StringBuffer()).append(info).append("共提升了").append(upgradeHero.levels[upgradeHero.selected] * attributeGainPercent[upgradeHero.selected]).append("%").toString();
                }

                String[] lines = wrapText(info, GameCanvas.screenWidth - 20, GameCanvas.font);

                for (int i = 0; i < lines.length; ++i) {
                    g.drawString(lines[i], 10, panelTop + 10 + i * GameCanvas.font.getHeight(), 20);
                }

                drawScrollingText(g, "左右键可选择类型,确定键可分配点数", 10, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 20, 20);
                if (GameCanvas.isKeyPressed(16390)) {
                    stage = 0;
                    menuActive = true;
                    upgradeHero.selected = 0;
                    hintScrollX = 10;
                    // back returns to the hero choice; the menu stays open
                    GameCanvas.flushBuffer();
                }

                // Only 16388 opens the spend panel here, not 16389.
                if (GameCanvas.isKeyPressed(16388)) {
                    stage = 2;
                }

                // Left and right cycle the selected type through the four entries, wrapping.
                if (GameCanvas.isKeyPressed(16386)) {
                    --upgradeHero.selected;
                    if (upgradeHero.selected < 0) {
                        upgradeHero.selected = cursorSpriteIds.length - 1;
                    }
                }

                if (GameCanvas.isKeyPressed(16387)) {
                    ++upgradeHero.selected;
                    if (upgradeHero.selected > cursorSpriteIds.length - 1) {
                        upgradeHero.selected = 0;
                    }
                }
            } else if (stage == 2) {
                // Stage 2: the spend panel with ten level pips, the points toward the next level,
                // the hero's spare points and the two choices.
                int panelX = GameCanvas.centerX - 85;
                int panelY = GameCanvas.centerY - 90;
                fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
                drawListPanel(g, panelY, 180);
                drawButtons(g, "确定", "返回", GameCanvas.screenWidth, 180);
                barSprite.drawFrame(g, cursorSpriteIds[upgradeHero.selected], panelX, panelY + 25, false);
                fonts[0].drawString((new StringBuffer()).append("").append(upgradeHero.levels[upgradeHero.selected]).append("层").toString(), g, panelX + 20, panelY + 33, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(upgradeHero.levels[upgradeHero.selected]).toString(), g, panelX + 20, panelY + 30, 20);

                // Pip i is drawn finished (frame 40) when the level is above i, else empty (frame
                // 58), 16 pixels apart.
                for (int i = 0; i < 10; ++i) {
                    if (upgradeHero.levels[upgradeHero.selected] > i) {
                        barSprite.drawFrame(g, 40, panelX + 10 + (i << 4), panelY + 58, false);
                    } else {
                        barSprite.drawFrame(g, 58, panelX + 10 + (i << 4), panelY + 58, false);
                    }
                }

                g.setColor(12152111);
                g.drawLine(panelX, panelY + 70, panelX + 170, panelY + 70);
                fonts[0].drawString("当前点数", g, panelX, panelY + 90, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(upgradeHero.points[upgradeHero.selected]).append("/").append(levelThresholds[upgradeHero.levels[upgradeHero.selected]]).toString(), g, panelX + 62, panelY + 88, 20);
                g.drawLine(panelX, panelY + 92, panelX + 170, panelY + 92);
                fonts[0].drawString("剩余点数", g, panelX, panelY + 110, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(upgradeHero.spare).toString(), g, panelX + 62, panelY + 108, 20);
                g.drawLine(panelX, panelY + 112, panelX + 170, panelY + 112);
                // The choice marker: 0 at the first label, 1 at the second 50 pixels right, and 2
                // at a third place 120 pixels right.
                if (addChoice == 2) {
                    barSprite.drawFrame(g, 3, panelX + 12 + 50 + 70, panelY + 143, false);
                } else {
                    barSprite.drawFrame(g, 3, panelX + 12 + 50 * addChoice, panelY + 143, false);
                }

                fonts[0].drawString("加一点", g, panelX + 12, panelY + 140, 20);
                fonts[0].drawString("加满点", g, panelX + 12 + 50, panelY + 140, 20);
                // While the level-up notice is up only 16388 is read: it clears the points, raises
                // the level and refreshes the hero.
                if (levelUpDialogOpen) {
                    g.fillRect(GameCanvas.centerX - 60, GameCanvas.centerY - 15, 120, 30);
                    g.setColor(16777215);
                    g.drawString("恭喜您已升级", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1), 17);
                    if (GameCanvas.isKeyPressed(16388)) {
                        upgradeHero.points[upgradeHero.selected] = 0;
                        ++upgradeHero.levels[upgradeHero.selected];
                        // the new level's gain shows in the hero's stats at once
                        upgradeHero.refresh(true);
                        levelUpDialogOpen = false;
                    }
                } else {
                    // While busy, only renderScreen is drawn and this screen's input is skipped for the
                    // frame.
                    if (busy) {
                        renderScreen(g);
                        return;
                    }

                    // The key test comes first, so addChoice changes only on a press; the two
                    // choices wrap between 0 and 1.
                    if (GameCanvas.isKeyPressed(16386) && --addChoice < 0) {
                        addChoice = 1;
                    }

                    if (GameCanvas.isKeyPressed(16387) && ++addChoice > 1) {
                        addChoice = 0;
                    }

                    // Back returns to stage 1 without spending anything.
                    if (GameCanvas.isKeyPressed(16390)) {
                        stage = 1;
                        hintScrollX = 10;
                    }

                    if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
                        // Level 10 is the top; further confirms show a message and change nothing.
                        if (upgradeHero.levels[upgradeHero.selected] >= 10) {
                            showMessage("已经满级");
                            return;
                        }

                        switch (addChoice) {
                            case 0:
                                // Adding one point takes it from the hero's own spare points first
                                // and from the shared Hero.freePoints only when the hero has none.
                                // Reaching the threshold opens the level-up notice and returns.
                                if (upgradeHero.spare + Hero.freePoints >= 1) {
                                    if (upgradeHero.spare >= 1) {
                                        --upgradeHero.spare;
                                    } else {
                                        --Hero.freePoints;
                                    }

                                    ++upgradeHero.points[upgradeHero.selected];
                                    if (upgradeHero.points[upgradeHero.selected] >= levelThresholds[upgradeHero.levels[upgradeHero.selected]]) {
                                        levelUpDialogOpen = true;
                                        return;
                                    }
                                    break;
                                } else {
                                    showMessage("潜能点不够");
                                    return;
                                }
                            case 1:
                                // Filling needs threshold - points more. The hero's spare points
                                // pay if they cover it; otherwise all spare points go and
                                // freePoints pays the rest. With threshold 9, points 4, spare 2
                                // and freePoints 10, the need is 5: spare becomes 0 and freePoints
                                // 10 - 9 + 4 + 2 = 7.
                                if (upgradeHero.spare + Hero.freePoints >= levelThresholds[upgradeHero.levels[upgradeHero.selected]] - upgradeHero.points[upgradeHero.selected]) {
                                    if (upgradeHero.spare >= levelThresholds[upgradeHero.levels[upgradeHero.selected]] - upgradeHero.points[upgradeHero.selected]) {
                                        upgradeHero.spare = upgradeHero.spare - levelThresholds[upgradeHero.levels[upgradeHero.selected]] + upgradeHero.points[upgradeHero.selected];
                                    } else {
                                        Hero.freePoints = Hero.freePoints - levelThresholds[upgradeHero.levels[upgradeHero.selected]] + upgradeHero.points[upgradeHero.selected] + upgradeHero.spare;
                                        upgradeHero.spare = 0;
                                    }

                                    // The points are set to the threshold and the notice opens;
                                    // the level itself rises only when the notice is confirmed.
                                    upgradeHero.points[upgradeHero.selected] = levelThresholds[upgradeHero.levels[upgradeHero.selected]];
                                    levelUpDialogOpen = true;
                                    return;
                                } else {
                                    showMessage("潜能点不够");
                                    return;
                                }
                            case 2:
                                showMessage("潜能点不够");
                        }
                    }
                }
            }

        }
    }

    /**
     * Scrolls one line of text left by one pixel per call inside a strip width wide and 20 tall
     * starting at x 10; when the text has gone fully past the left edge it restarts width pixels
     * to the right. The colour and clip are restored afterwards.
     */
    private static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height) {
        g.setClip(10, y, width, 20);
        int oldColor = g.getColor();
        g.setColor(0);
        int textWidth = GameCanvas.font.stringWidth(text);
        --hintScrollX;
        if (hintScrollX + textWidth < 0) {
            hintScrollX = width;
        }

        g.drawString(text, 10 + hintScrollX, y, 20);
        g.setColor(oldColor);
        GameCanvas.resetClip(g);
    }

    /**
     * A horizontal bar background: frame 11 as the left end at x, frame 13 repeated width times
     * from x + 3 and frame 12 as the right end at x + 1 + width. Callers draw their filled columns
     * over it at x + 3 + j.
     */
    private static void drawSlider(Graphics g, int x, int y, int width) {
        for (int i = 0; i < width; ++i) {
            barSprite.drawFrame(g, 13, x + 3 + i, y - 2, false);
        }

        barSprite.drawFrame(g, 11, x, y, false);
        barSprite.drawFrame(g, 12, x + 1 + width, y, false);
    }

    /**
     * Each hero record is 13 values wide, and the slot is read at offset 6. Values 0..4 are
     * returned as they are, and anything else gives -1.
     */
    private static int getEquipSlot(int itemId) {
        if (GameData.itemData[itemId * 13 + 6] == 0) {
            return 0;
        } else if (GameData.itemData[itemId * 13 + 6] == 1) {
            return 1;
        } else if (GameData.itemData[itemId * 13 + 6] == 2) {
            return 2;
        } else if (GameData.itemData[itemId * 13 + 6] == 3) {
            return 3;
        } else {
            return GameData.itemData[itemId * 13 + 6] == 4 ? 4 : -1;
        }
    }

  /**
   * The three petal images cut from the petal sheet; null until drawPetals loads them.
   */
  private Image[] flowerImages;
  /**
   * Labels of the two detail pages; currentPage counts from 1, so page p uses entry p - 1.
   */
  private static String[] subTabNames = new String[] {"装备", "技能"};
  /**
   * Set while the equipment pick list of the first detail page is open.
   */
  private static boolean equipConfirm = false;
  /**
   * Set while the skill page's member picker is open.
   */
  private static boolean skillTargetOpen = false;
  /**
   * The party member shown on the detail pages; set while the card overview is drawn.
   */
  private Hero selectedHero = null;
  /**
   * True on the party tab's detail pages, false on the card overview.
   */
  private static boolean detailMode = false;
  private static int currentPage = 1;
  /**
   * Step of the boot sequence on screen 23: 0 loads images, 1 and 2 each show the logo for two
   * seconds, 3 asks about sound, 4 plays the intro.
   */
  private int bootStep = 0;
  /**
   * Lines of the loading tip; switchScreen builds them when LOADING opens.
   */
  private static String[] labels;
  private static int menuScrollY = 0;
  /**
   * Pixels the letterbox text rises per frame once the bars are full.
   */
  static int letterboxScrollStep = 1;

  // Draws the given menu page and handles its key input.
  private void drawPage(Graphics g, int page) {
    // Each case draws one tab; cases 0, 2 and 3 draw only the popup while busy is set, so their
    // own keys wait until it closes.
    switch (page) {
      case 0:
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, GameCanvas.screenHeight);
        if (!detailMode) {
          // Party overview: one card per hero, the selected one gets the pointer
          drawTabBar(g);
          int cardIndex = 0;
          for (int i = 0; i < Hero.heroCount[0]; i++) {
            Hero hero = Hero.getHero(0, i);
            // heroIndex selects the hero card here; the selected card gets index -1 and the
            // others get cardIndex, which counts only the cards not selected.
            if (i == heroIndex) {
              drawPlayerCard(g, 1, 39 + i * 85, true, hero, -1);
              drawPortraitFrame(g, 6, GameCanvas.centerX, 39 + i * 85);
              // selectedHero is only set in this overview, so the detail pages show the hero that
              // was last under the pointer.
              selectedHero = hero;
            } else {
              drawPlayerCard(g, 1, 39 + i * 85, false, hero, cardIndex++);
            }
          }
        } else {
          // Detail pages: the two sub-tab labels 48 pixels apart, the current one in font 4.
          for (int i = 1; i <= subTabNames.length; i++) {
            if (i == currentPage) {
              fonts[4].drawString(subTabNames[i - 1], g, 12 + (i - 1) * 48, fonts[5].getLineHeight() + 18, 20);
            } else {
              fonts[5].drawString(subTabNames[i - 1], g, 12 + (i - 1) * 48, fonts[5].getLineHeight() + 18, 20);
            }
          }
          // Page 1, equipment: the member's name, five slot rows 23 pixels apart with a fixed icon
          // per row, the worn item names, and the highlighted slot's stats below.
          if (currentPage == 1) {
            if (!equipConfirm) {
              fonts[0].drawString(texts[selectedHero.getStat(8)], g, GameCanvas.centerX, 45 + fonts[0].getLineHeight(), 17);
              g.setColor(14794102);
              g.fillRect(8, 50 + fonts[0].getLineHeight(), GameCanvas.screenWidth - 16, 2);
              for (int i = 0; i < 5; i++) {
                if (i == cursorRow) {
                  g.setColor(12152111);
                  g.fillRect(67, 75 + i * 23, GameCanvas.screenWidth - 134 + 30, GameCanvas.font.getHeight() + 2);
                }
                g.setColor(6040576);
                g.drawLine(67, 94 + i * 23, GameCanvas.screenWidth - 68 + 30, 94 + i * 23);
              }
              for (int i = 0; i < 5; i++) {
                g.setColor(6040576);
                g.fillRect(33, 76 + i * 23, 20, 20);
                g.setColor(12152111);
                g.fillRect(34, 77 + i * 23, 18, 18);
              }
              itemIcons.drawFrame(g, 0, 37, 80, false);
              itemIcons.drawFrame(g, 30, 37, 103, false);
              itemIcons.drawFrame(g, 45, 37, 126, false);
              itemIcons.drawFrame(g, 81, 37, 149, false);
              itemIcons.drawFrame(g, 82, 37, 172, false);
              g.setColor(0);
              // Each item record holds 13 values; offset 4 is its name text id
              for (int i = 0; i < 5; i++) {
                // Slot i of a member is stat 2 + i and holds an item id; a name text id of -1
                // leaves the row blank.
                short textId = GameData.itemData[selectedHero.getStat(2 + i) * 13 + 4];
                String text = textId == -1 ? "" : texts[textId];
                g.drawString(text, 67, 94 + i * 23, 36);
              }
              // Stats of the item in the highlighted slot: slot 0 shows attack, crit and crit
              // rate, slots 1 and 3 defence, slots 2 and 4 all four; zero values are not drawn.
              short selectedItem = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 4];
              g.setColor(14794102);
              g.fillRect(8, 191 + fonts[0].getLineHeight(), GameCanvas.screenWidth - 16, 2);
              if (selectedItem != -1) {
                g.setColor(0);
                switch (cursorRow) {
                  case 0:
                    short atk;
                    if ((atk = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 2]) != 0) {
                      g.drawString("攻击+" + atk, 20, 206, 0);
                    }
                    short crit;
                    if ((crit = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 11]) != 0) {
                      g.drawString("暴击+" + crit, 20, 206 + GameCanvas.font.getHeight(), 0);
                    }
                    short critRate;
                    if ((critRate = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 10]) != 0) {
                      g.drawString("暴击率：" + critRate, 20, 206 + GameCanvas.font.getHeight() * 2, 0);
                    }
                    break;
                  case 1: case 3:
                    short defense;
                    if ((defense = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 3]) != 0) {
                      g.drawString("防御+" + defense, 20, 206, 0);
                    }
                    break;
                  case 2: case 4:
                    short atkBonus;
                    if ((atkBonus = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 2]) != 0) {
                      g.drawString("攻击+" + atkBonus, 20, 206, 0);
                    }
                    short defBonus;
                    if ((defBonus = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 3]) != 0) {
                      g.drawString("防御+" + defBonus, 20, 206 + GameCanvas.font.getHeight(), 0);
                    }
                    short critBonus;
                    if ((critBonus = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 11]) != 0) {
                      g.drawString("暴击+" + critBonus, 20, 206 + GameCanvas.font.getHeight() * 2, 0);
                    }
                    short critRateBonus;
                    if ((critRateBonus = GameData.itemData[selectedHero.getStat(2 + cursorRow) * 13 + 10]) != 0) {
                      g.drawString("暴击率：" + critRateBonus, 20, 206 + GameCanvas.font.getHeight() * 3, 0);
                    }
                    break;
                }
              }
              // Up and down move between the five slots without wrapping.
              if (GameCanvas.isKeyPressed(16384)) {
                cursorRow--;
                if (cursorRow < 0) cursorRow = 0;
              }
              if (GameCanvas.isKeyPressed(16385)) {
                cursorRow++;
                if (cursorRow > 4) cursorRow = 4;
              }
              // Confirm opens the pick list for the highlighted slot: buildVisibleByType is given
              // the member and the slot, the list reads visibleIds, and the shared cursor starts
              // at the top.
              if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                equipConfirm = true;
                buildVisibleByType(selectedHero, cursorRow);
                cursorX = 0;
                cursorRow = 0;
              }
            } else {
              // Rows that fit between the title and the bottom 160 pixels, each font height + 4
              // tall; the window shows maxRows + 1 rows. A 320 pixel screen with a 16 pixel font
              // gives 160 / 20 = 8, so 9 rows.
              int maxRows = (GameCanvas.screenHeight - 160) / (GameCanvas.font.getHeight() + 4);
              drawListPanel(g, 0, GameCanvas.screenHeight);
              g.setColor(16777215);
              drawOutlinedText(g, "装备列表", GameCanvas.centerX, 15, 14794359, 3674113, 17);
              if (visibleIds != null && visibleIds.length > 0) {
                // Window rows start at cursorX; the row at cursorX + cursorRow gets the highlight,
                // and the held count is right-aligned on its row.
                for (int i = cursorX; i < cursorX + maxRows + 1; i++) {
                  if (i < visibleIds.length) {
                    if (cursorX + cursorRow == i) {
                      g.setColor(12152111);
                      g.fillRect(10, 50 + (GameCanvas.font.getHeight() + 4) * (i - cursorX), GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 4);
                    }
                    g.setColor(0);
                    String name = texts[GameData.itemData[visibleIds[i] * 13 + 4]];
                    byte count;
                    if ((count = Hero.itemCounts[visibleIds[i]]) > 0) {
                      g.drawString("x " + count + " ", GameCanvas.screenWidth - 10, 50 + (GameCanvas.font.getHeight() + 4) * (i - cursorX) + 3, 24);
                    }
                    g.drawString(name, 10, 50 + (GameCanvas.font.getHeight() + 4) * (i - cursorX) + 2, 0);
                    g.setColor(6040576);
                    g.drawLine(10, 50 + (GameCanvas.font.getHeight() + 4) * (i - cursorX + 1) - 2, GameCanvas.screenWidth - 11, 50 + (GameCanvas.font.getHeight() + 4) * (i - cursorX + 1) - 2);
                  }
                }
              }
              drawButtons(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
              for (int i = cursorX; i < cursorX + maxRows + 1; i++) {
                if (i < visibleIds.length && cursorX + cursorRow == i) {
                  int px = 10;
                  int py = 60 + (GameCanvas.font.getHeight() + 4) * (i - cursorX + 1);
                  int itemId = visibleIds[i];
                  drawPanelFrame(g, py, (GameCanvas.font.getHeight() << 1) + 10, false);
                  g.setColor(0);
                  short atkBonus = GameData.itemData[itemId * 13 + 2];
                  if (atkBonus != 0) {
                    g.drawString("攻击+" + atkBonus, px + 5, py + 5, 0);
                  }
                  short defBonus = GameData.itemData[itemId * 13 + 3];
                  if (defBonus != 0 && atkBonus != 0) {
                    g.drawString("防御+" + defBonus, px + 5, py + 5 + GameCanvas.font.getHeight(), 0);
                  } else if (defBonus != 0) {
                    g.drawString("防御+" + defBonus, px + 5, py + 5, 0);
                  }
                  short critBonus = GameData.itemData[itemId * 13 + 11];
                  if (critBonus != 0) {
                    g.drawString("暴击力+" + critBonus, GameCanvas.centerX, py + 5, 0);
                  }
                  short critRate = GameData.itemData[itemId * 13 + 10];
                  if (critRate != 0 && defBonus != 0) {
                    g.drawString("暴击率+" + critRate, GameCanvas.centerX, py + 5 + GameCanvas.font.getHeight(), 0);
                  } else if (critRate != 0) {
                    g.drawString("暴击率+" + critRate, px + 5, py + 5 + GameCanvas.font.getHeight(), 0);
                  }
                }
              }
              // Confirm swaps the highlighted item into its slot (field 6): the worn item goes
              // back to the bag, one of the new item leaves it, and the list is rebuilt for that
              // slot. A member below the required level in field 12 gets a message and nothing
              // changes.
              if ((GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) && visibleIds != null && visibleIds.length > 0) {
                if (selectedHero.getStat(0) < GameData.itemData[visibleIds[cursorRow + cursorX] * 13 + 12]) {
                  showMessage("等级不够,无法装备");
                  break;
                }
                int slotIdx = GameData.itemData[visibleIds[cursorRow + cursorX] * 13 + 6];
                int oldItem = selectedHero.getStat(2 + slotIdx);
                Hero.addItem(oldItem, 1);
                int newItem = visibleIds[cursorRow + cursorX];
                Hero.addItem(newItem, -1);
                selectedHero.setStat(2 + GameData.itemData[visibleIds[cursorRow + cursorX] * 13 + 6], newItem);
                selectedHero.refresh(true);
                buildVisibleByType(selectedHero, GameData.itemData[visibleIds[cursorRow + cursorX] * 13 + 6]);
                // After the rebuild the highlight is pulled back onto the list if the chosen row
                // is now past its end.
                if (cursorRow + cursorX > visibleIds.length - 1) {
                  cursorRow = visibleIds.length - 1 - cursorX;
                }
              }
              if (GameCanvas.isKeyPressed(16390)) {
                equipConfirm = false;
                cursorX = 0;
                cursorRow = 0;
                // back closes only the list
                GameCanvas.flushBuffer();
              }
              // Up at the top of the window scrolls it; down on row maxRows scrolls it, with
              // cursorX capped so the window's last row is the last item. With 12 items and
              // maxRows 8, cursorX stops at 3, showing rows 3 to 11.
              if (GameCanvas.isKeyPressed(16384)) {
                if (cursorRow == 0) {
                  cursorX--;
                  if (cursorX < 0) cursorX = 0;
                }
                cursorRow--;
                if (cursorRow < 0) cursorRow = 0;
              }
              if (GameCanvas.isKeyPressed(16385)) {
                if (cursorRow != visibleIds.length - 1) {
                  if (cursorRow == maxRows) {
                    cursorX++;
                    if (cursorX + maxRows >= visibleIds.length - 1) {
                      cursorX = visibleIds.length - maxRows - 1;
                    }
                  }
                }
                cursorRow++;
                if (cursorRow > maxRows) cursorRow = maxRows;
                if (cursorRow > visibleIds.length - 1) cursorRow = visibleIds.length - 1;
              }
            }
          }
          // Page 2, skills: the member's energy bar, a window of three skill rows and the
          // highlighted skill's cost and effect. buildVisibleList runs every frame, and on this
          // page visibleIds entries are added to field offsets directly, as the start of a record.
          if (currentPage == 2) {
            buildVisibleList(selectedHero);
            String qiText = selectedHero.getStat(15) + "/" + selectedHero.getStat(16);
            fonts[1].drawString(qiText, g, GameCanvas.screenWidth - 10, 69, 24);
            fonts[0].drawString("真气：", g, 22, 72, 0);
            drawSlider(g, 60, 70, 90);
            // Energy bar of 90 columns for stat 15 over stat 16.
            for (int p = 0; p < 90; p++) {
              if (p < 90 * selectedHero.getStat(15) / selectedHero.getStat(16)) {
                barSprite.drawFrame(g, 21, 63 + p * 1, 67, false);
              }
            }
            g.setColor(14794102);
            g.fillRect(8, 60 + fonts[0].getLineHeight(), GameCanvas.screenWidth - 16, 2);
            for (int i = 0; i < 3; i++) {
              g.setColor(6040576);
              g.fillRect(33, 91 + i * 23, 20, 20);
              g.setColor(12152111);
              g.fillRect(34, 92 + i * 23, 18, 18);
            }
            itemIcons.drawFrame(g, 78, 37, 95, false);
            itemIcons.drawFrame(g, 78, 37, 118, false);
            itemIcons.drawFrame(g, 78, 37, 141, false);
            for (int i = 0; i < 3; i++) {
              if (i == cursorRow) {
                g.setColor(12152111);
                g.fillRect(67, 109 + i * 23 - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 134 + 30, GameCanvas.font.getHeight() + 2);
              }
              g.setColor(6040576);
              g.drawLine(67, 110 + i * 23, GameCanvas.screenWidth - 68 + 30, 110 + i * 23);
            }
            g.setColor(0);
            int line = 0;
            for (int i = cursorX; i < cursorX + 3; i++) {
              if (i < visibleIds.length) {
                g.drawString(texts[GameData.itemData[visibleIds[i] + 4]], 67, 109 + line * 24, 36);
              }
              line++;
            }
            g.setColor(14794102);
            g.fillRect(8, 160 + fonts[0].getLineHeight(), GameCanvas.screenWidth - 16, 2);
            g.setColor(0);
            // The cost is field 7, field 6 of -1 selects single-member healing text and any other
            // value the whole-party text, and the percent is field 0.
            String costText = "耗真气:" + GameData.itemData[visibleIds[cursorRow + cursorX] + 7];
            costText = costText + (GameData.itemData[visibleIds[cursorRow + cursorX] + 6] == -1 ? "单体加血气" : "全体加血气");
            costText = costText + GameData.itemData[visibleIds[cursorRow + cursorX]] + "%";
            line = 0;
            int stride = 0;
            // Draws the description char by char, wrapping at the panel width
            for (int i = 0; i < costText.length(); i++) {
              // stride is the running pixel width; x wraps with stride % (width - 46), and a line
              // break is counted when that remainder is smaller than the character just added,
              // meaning this character crossed the wrap point.
              g.drawString(String.valueOf(costText.charAt(i)), 23 + stride % (GameCanvas.screenWidth - 46), 180 + line * GameCanvas.font.getHeight(), 20);
              stride += GameCanvas.font.charWidth(costText.charAt(i));
              if (stride % (GameCanvas.screenWidth - 46) < GameCanvas.font.charWidth(costText.charAt(i))) {
                line++;
              }
            }
            // Skill member picker; field 6 of -2 puts the pointer on every member.
            if (skillTargetOpen) {
              boolean allTargets = false;
              int px = GameCanvas.centerX - 85;
              int py = GameCanvas.centerY - 90;
              fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
              drawListPanel(g, py, 180);
              drawButtons(g, "确定", "返回", 170, 180);
              if (GameData.itemData[visibleIds[cursorRow + cursorX] + 6] == -2) {
                allTargets = true;
              } else {
                allTargets = false;
              }
              for (int i = 0; i < Hero.heroCount[0]; i++) {
                Hero hero = Hero.getHero(0, i);
                if (hero != null) {
                  if (i == playerIndex || allTargets) {
                    barSprite.drawFrame(g, 26, px + 10, py + 72 + i * 26, false);
                  }
                  fonts[0].drawString(texts[hero.getStat(8)], g, px + 24, py + 72 + i * 26, 0);
                  drawSlider(g, px + 85, py + 63 + 9 + i * 26, 50);
                  drawSlider(g, px + 85, py + 62 + i * 26, 50);
                  for (int j = 0; j < 50; j++) {
                    if (j < hero.getStat(10) * 50 / hero.getStat(11)) {
                      barSprite.drawFrame(g, 20, px + 85 + 3 + j, py + 59 + i * 26, false);
                    }
                    if (j < hero.getStat(15) * 50 / hero.getStat(16)) {
                      barSprite.drawFrame(g, 21, px + 85 + 3 + j, py + 60 + 9 + i * 26, false);
                    }
                  }
                }
              }
              for (int i = 0; i < 3; i++) {
                g.setColor(12152111);
                g.drawLine(px + 24, py + 73 + i * 26, px + 170 - 24, py + 73 + i * 26);
              }
              fonts[0].drawString("给谁使用:", g, px + 24, py + 32, 0);
              if (GameCanvas.isKeyPressed(16390)) {
                skillTargetOpen = false;
                GameCanvas.flushBuffer();
              }
              if (GameCanvas.isKeyPressed(16384)) {
                playerIndex--;
                if (playerIndex < 0) {
                  playerIndex = Hero.heroCount[0] - 1;
                }
              }
              if (GameCanvas.isKeyPressed(16385)) {
                playerIndex++;
                if (playerIndex > Hero.heroCount[0] - 1) {
                  playerIndex = 0;
                }
              }
              // Confirm works only for a skill with a positive cost that the caster can pay: the
              // cost comes off the caster's stat 15, and the heal is field 0 percent of the chosen
              // member's max (stat 11). A whole-party skill gives that same amount to every
              // member; with a max of 300 and 20 percent, each gets 60.
              if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(53)) {
                short cost = GameData.itemData[visibleIds[cursorRow + cursorX] + 7];
                if (selectedHero.getStat(15) >= cost && cost > 0) {
                  selectedHero.changeStat(15, -cost);
                  int heal = Hero.getHero(0, playerIndex).getStat(11) * GameData.itemData[visibleIds[cursorRow + cursorX]] / 100;
                  if (!allTargets) {
                    Hero.getHero(0, playerIndex).changeStat(10, heal);
                  } else {
                    for (int i = 0; i < Hero.heroCount[0]; i++) {
                      Hero.getHero(0, i).changeStat(10, heal);
                    }
                  }
                  // The picker stays open when the cost cannot be paid.
                  skillTargetOpen = false;
                }
              }
            } else {
              // Confirm opens the picker with the first member chosen; up and down move the
              // highlight in a window of three rows, scrolling at the ends.
              if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                skillTargetOpen = true;
                playerIndex = 0;
              }
              if (GameCanvas.isKeyPressed(16384)) {
                cursorRow--;
                if (cursorRow < 0) {
                  cursorX--;
                  if (cursorX < 0) {
                    cursorX = 0;
                  }
                  cursorRow = 0;
                }
              }
              if (GameCanvas.isKeyPressed(16385)) {
                cursorRow++;
                if (cursorRow > 2) {
                  cursorRow = 2;
                }
                if (cursorRow > visibleIds.length - 1) {
                  cursorRow = visibleIds.length - 1;
                }
                // Reaching row 2 scrolls the window one further, capped at length - 3.
                if (cursorRow == 2) {
                  cursorX++;
                  if (cursorX > visibleIds.length - 3) {
                    cursorX = visibleIds.length - 3;
                  }
                }
              }
            }
          }
          // With no sub-list open, left and right switch between the two pages and reset the
          // shared cursor, and back returns to the card overview.
          if (!equipConfirm && !skillTargetOpen) {
            if (GameCanvas.isKeyPressed(16386)) {
              currentPage--;
              if (currentPage < 1) currentPage = 2;
              cursorX = 0;
              cursorRow = 0;
            }
            if (GameCanvas.isKeyPressed(16387)) {
              currentPage++;
              if (currentPage > 2) currentPage = 1;
              cursorX = 0;
              cursorRow = 0;
            }
            if (GameCanvas.isKeyPressed(16390)) {
              cursorX = 0;
              cursorRow = 0;
              detailMode = false;
              // back leaves detail mode only; the menu stays open
              GameCanvas.flushBuffer();
            }
          }
        }
        // In the overview the up and down keys switch heroes and reset the list cursor; in detail
        // mode they belong to the slot and skill lists.
        if (!detailMode) {
        if (GameCanvas.isKeyPressed(16384)) {
          heroIndex--;
          if (heroIndex < 0) heroIndex = Hero.heroCount[0] - 1;
          cursorX = 0;
          cursorRow = 0;
        }
        if (GameCanvas.isKeyPressed(16385)) {
          heroIndex++;
          if (heroIndex >= Hero.heroCount[0]) heroIndex = 0;
          cursorX = 0;
          cursorRow = 0;
        }
        }
        // Confirm in the overview opens the detail pages for selectedHero; in detail mode it
        // leaves the flag set.
        if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
          detailMode = true;
        }
        break;
      // Tab 1 draws the backdrop and the upgrade ring; drawUpgradeScreen handles busy itself in
      // stage 2.
      case 1:
        drawListPanel(g, 0, GameCanvas.screenHeight);
        drawUpgradeScreen(g);
        break;
      // Tabs 2 and 3 show only the popup while busy is set, so a message raised by their grids
      // stays on top until it is closed.
      case 2:
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, GameCanvas.screenHeight);
        drawEquipMenu(g);
        break;
      case 3:
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, GameCanvas.screenHeight);
        drawItemMenu(g);
        break;
      case 4:
        drawListPanel(g, 0, GameCanvas.screenHeight);
        drawMessageList(g);
        break;
      case 5:
        drawListPanel(g, 0, GameCanvas.screenHeight);
        drawMainMenu(g);
        break;
    }
    // The shared confirm and back buttons are hidden while any modal or sub-list is open, or while
    // stage is 2.
    if (!equipConfirm && !skillTargetOpen && !itemDetailPopupOpen && !targetPickerOpen && stage != 2) {
      drawButtons(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }

	/**
	 * Row of introSteps on screen; the boot sequence advances it by one row per frame in step 4.
	 */
	private static int introStepIndex = 0;
	/**
	 * System tab rows; rows 0 and 1 also title the save-slot screen.
	 */
	private static String[] menuLabels = { "保存游戏", "读取游戏", "声音", "回主菜单" };

	private Image cardImageTop = null;
	private Image cardImageBottom = null;
	private Image backgroundImage = null;
	/**
	 * x offsets of the three intro columns, relative to the left of the centred 176 by 208
	 * background.
	 */
	private int[] slotOffsets = { 35, 88, 140 };
	private Image[] logoFrames;
	private int[] logoPhases;
	private int[][] introSteps;

	/**
	 * Save-slot screen: one 80 pixel band per stored summary, a marker on saveSlot, and up/down to
	 * move it. The SAVE_SLOTS case of drawScreen handles the confirm and back keys.
	 */
	private static void drawRecordList(Graphics g) {
		drawListPanel(g, 0, GameCanvas.screenHeight);
		fonts[0].drawString(menuLabels[chooseIndex], g, GameCanvas.centerX, 35, 17);
		drawButtons(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
		int listLen = saveStrings.length;
		for (int i = 0; i < listLen; i++) {
			g.setColor(0);
			// An empty slot is stored as the string "null"; otherwise the summary is split at its
			// first 't' into two lines, and the 't' itself is not drawn.
			if (!saveStrings[i].equals("null")) {
				int index = saveStrings[i].indexOf("t");
				drawOutlinedText(g, saveStrings[i].substring(0, index), 30, 40 + 80 * i + 20, 14794359, 3674113, 20);
				drawOutlinedText(g, saveStrings[i].substring(index + 1), 30, 40 + 80 * i + 40, 14794359, 3674113, 20);
			} else {
				drawOutlinedText(g, "暂无记录", GameCanvas.centerX,
						40 + 80 * i + ((80 - GameCanvas.font.getHeight()) >> 1), 14794359, 3674113, 17);
			}
			g.setColor(14794102);
			g.fillRect(8, 40 + 80 * (i + 1), GameCanvas.screenWidth - 16, 2);
			if (i == saveSlot) {
				drawPortraitFrame(g, 6, GameCanvas.centerX, 40 + 80 * i);
			}
		}
		// move the selection, wrapping around at both ends
		if (GameCanvas.isKeyPressed(16384) && --saveSlot < 0) {
			saveSlot = listLen - 1;
		}
		if (GameCanvas.isKeyPressed(16385) && ++saveSlot > listLen - 1) {
			saveSlot = 0;
		}
	}

	/**
	 * Draws one intro row: a black screen, the 176 by 208 background centred, and up to three
	 * columns of logo images described by introSteps[introStepIndex]. Column j reads its kind at
	 * 2j and its offset at 2j + 1, and kind -1 leaves it empty.
	 */
	private void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(backgroundImage, (GameCanvas.screenWidth - 176) / 2, (GameCanvas.screenHeight - 208) / 2, 0);

		for (int j = 0; j < 3; j++) {
			if (introSteps[introStepIndex][j << 1] != -1) {
				int offsetX = slotOffsets[j];
				// Kinds 3 and 4 are drawn at the first and third column's x, whatever column they
				// sit in.
				if (introSteps[introStepIndex][j << 1] == 3) {
					offsetX = slotOffsets[0];
				} else if (introSteps[introStepIndex][j << 1] == 4) {
					offsetX = slotOffsets[2];
				}
				if (introSteps[introStepIndex][j << 1] == 5) {
					int[] nudgeX = { 0, -1, -1 };
					// For kind 5, the second value is matched against logoPhases to pick the top
					// card, the logo frame or the bottom card. A value matching none of them draws
					// nothing.
					if (introSteps[introStepIndex][(j << 1) + 1] == logoPhases[0]) {
						g.drawImage(cardImageTop, (GameCanvas.screenWidth - 176) / 2 + offsetX + nudgeX[j],
								(GameCanvas.screenHeight - 208) / 2 + 73, 17);
					} else if (introSteps[introStepIndex][(j << 1) + 1] == logoPhases[1]) {
						g.drawImage(logoFrames[introSteps[introStepIndex][j << 1]],
								(GameCanvas.screenWidth - 176) / 2 + offsetX, (GameCanvas.screenHeight - 208) / 2 + 100, 3);
					} else if (introSteps[introStepIndex][(j << 1) + 1] == logoPhases[2]) {
						g.drawImage(cardImageBottom, (GameCanvas.screenWidth - 176) / 2 + offsetX + nudgeX[j],
								(GameCanvas.screenHeight - 208) / 2 + 72, 17);
					}
				} else {
					// Other kinds draw logoFrames[kind] centred, offset + 100 below the background
					// top. Row {2, 2, 0, 2, 1, 2, 500} draws logo frames 2, 0 and 1 at y + 102 in
					// the three columns, held for 500 ms.
					g.drawImage(logoFrames[introSteps[introStepIndex][j << 1]],
							(GameCanvas.screenWidth - 176) / 2 + offsetX,
							(GameCanvas.screenHeight - 208) / 2 + introSteps[introStepIndex][(j << 1) + 1] + 100, 3);
				}
			}
		}
	}

	/**
	 * Marker drawn on the dialog box while more text follows. Its being null also means
	 * switchScreen's one-time sprite setup has not run yet.
	 */
	private static Sprite continueMarker;
	/**
	 * Dialog portrait sheets picked by the low byte of a dialog line's first short (0 to 7);
	 * sheets 0 to 3 also give the battle portrait by roleType.
	 */
	private static SpriteSheet portraitSheet0;
	private static SpriteSheet portraitSheet1;
	private static SpriteSheet portraitSheet2;
	private static SpriteSheet portraitSheet3;
	private static SpriteSheet portraitSheet4;
	private static SpriteSheet portraitSheet5;
	private static SpriteSheet portraitSheet6;
	private static Image splashImage;
	static Image loadingBarBg;
	static Image loadingBarFg;
	/**
	 * Paged text box used for map dialogs and for drawDialog prompts.
	 */
	private static PagedText dialogBox;
	/**
	 * List widget behind the shop, bag, skill, help and about pages; its lineHeight also sets the
	 * row spacing of popups and dialogs.
	 */
	private static Cursor listBox;
	/**
	 * Row labels of the current popup, up to eight.
	 */
	private static String[] itemLabels = new String[8];
	/**
	 * Rectangle of the current popup or dialog: x, y, width and height at 0 to 3; a dialog also
	 * keeps its box height at index 5.
	 */
	private static int[] bounds = new int[6];
	/**
	 * True while a map dialog is open; event steps and map keys wait while it is set.
	 */
	private static boolean active;
	private static int dialogId;
	/**
	 * Side of the dialog portrait, from bit 1024 of the line's first short: a clear bit means the
	 * left side.
	 */
	private static boolean portraitOnLeft;
	/**
	 * Loading progress. drawScreen raises it every frame, and the loading screen replaces it with
	 * handleCommand's result; 110 ends loading.
	 */
	private static int loadProgress;
	/**
	 * Screen to go back to from help, about, the purchase prompt and the save slots.
	 */
	private static int returnScreen;
	/**
	 * Which list drawInfoPage shows on TRADE_SHOP and BATTLE_LIST; the values follow
	 * drawInfoPage's categories.
	 */
	private static int listCategory;
	/**
	 * Selected tab of the in-game menu, 0 to 5.
	 */
	private static int menuIndex;
	/**
	 * actionPending asks drawInfoPage to refill its list on the next draw; actionConsumed then
	 * makes the refill pick the first row, or the hero's remembered skill row, instead of keeping
	 * the current one.
	 */
	private static boolean actionPending;
	private static boolean actionConsumed;
	/**
	 * Starts at 23, the boot sequence.
	 */
	static int currentScreen = 23;
	/**
	 * Selected title menu row, an index into menuTexts.
	 */
	private static int menuLevel;
	private static String[] menuTexts = { "新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出" };
	public static boolean confirmedLoad = false;
	/**
	 * When set, drawScreen's GAME case shows the scrolling credits instead of the map.
	 */
	static boolean creditsShown = false;
	/**
	 * Letterbox state for cut-scenes: bar height, frames since the bars filled, and the growth
	 * step, which is negative while closing.
	 */
	static boolean letterbox = false;
	static int letterboxFrames = 0;
	static int letterboxHeight = 0;
	static int letterboxStep = 2;
	/**
	 * Makes the first map frame after a new game black.
	 */
	private static boolean clearScreen = true;
	/**
	 * Credits content and position: an optional image on top, the text lines, the y of the first
	 * line and a phase from 0 to 2 that chooses where scrolling stops.
	 */
	public static Image endingImage;
	public static String[] endingLines;
	public static int endingY;
	public static int endingPhase = 0;
	/**
	 * Darkness and rain share overlayPixels: whichever effect creates the buffer fills it with its
	 * own colour, and the buffer is dropped only when neither effect is on.
	 */
	public static boolean darkness = false;
	private static int darknessColor = Integer.MIN_VALUE;
	/**
	 * Rain drops as [x, y, length, speed]; set to null when rain stops and rebuilt by
	 * drawRainBackground.
	 */
	private static short[][] rainDrops = new short[100][4];
	static boolean raining = false;
	static int[] overlayPixels;
	/**
	 * Fast travel state: -1 until the story opens it, 0 once an 'f' event step has run.
	 */
	public static byte flyState = -1;
	/**
	 * When set, shop and battle-shop prices are cut to 8/10.
	 */
	public static boolean discountEnabled = false;
	private static int[] itemPrices;
	private Image gameLogoImage;
	private Image soundAskImage;
	private Player bgMusicPlayer;
	/**
	 * Keys of the three save slots, indexed by saveSlot for saving and loading.
	 */
	public static final String[] SaveSlotKeys = { "zhxsg_0", "zhxsg_1", "zhxsg_2" };
	private int blinkTimer;
	private static boolean showSkillText = false;
	/**
	 * Wipe transition position; -1 means no wipe is running.
	 */
	static int wipeOffset = -1;

	/**
	 * Draws the current screen for one frame and handles its keys; every path returns true.
	 * setScreen and switchScreen change currentScreen at once, but the rest of the current case
	 * still runs this frame.
	 */
	public final boolean drawScreen(Graphics g) {
		g.setFont(GameCanvas.font);
		// loadProgress is bumped every frame for every screen; LOADING then reassigns it through
		// handleCommand, so its value there comes from that call rather than from this increment
		// alone.
		loadProgress++;
		int offset;
		switch (currentScreen) {
		case GAME:
			if (inMainMenu || inMainMenu) {
				if (inMainMenu) {
					// While the menu is open the map is not drawn; drawPage draws the current tab
					// and reads its keys.
					drawPage(g, menuIndex);
					// Left and right change tabs only while no tab content has focus and the party
					// tab is on its overview; the shared list cursor is reset on every change.
					if (menuActive && !detailMode) {
						if (GameCanvas.isKeyPressed(16386)) {
							--menuIndex;
							if (menuIndex < 0) {
								menuIndex = 5;
							}
							cursorRow = 0;
							cursorX = 0;
						}
						if (GameCanvas.isKeyPressed(16387)) {
							++menuIndex;
							if (menuIndex > 5) {
								menuIndex = 0;
							}
							cursorRow = 0;
							cursorX = 0;
						}
						// Down or confirm gives the keys to the tab's content: the equipment grid
						// if anything can be equipped, or the item grid from its first item if
						// anything can be used. The other tabs handle their own keys in drawPage.
						if (GameCanvas.isKeyPressed(16385)
								|| GameCanvas.isKeyPressed(16389)
								|| GameCanvas.isKeyPressed(16388)) {
							switch (menuIndex) {
							case 0:
							case 1:
							default:
								break;
							case 2:
								if (countEquippable() != 0) {
									cursorActive = true;
									menuActive = false;
								}
								break;
							case 3:
								if (countUsableItems() > 0) {
									itemListActive = true;
									menuActive = false;
									itemCursor = 0;
								}
								break;
							case 4:
							case 5:
							}
						}
						// Back closes the menu and restarts map updates.
						if (GameCanvas.isKeyPressed(16390)) {
							inMainMenu = false;
							TileMap.updateEnabled = true;
						}
					}
				}
				break;
			}
			if (!creditsShown) {
				if (wipeOffset >= 0) {
					GameCanvas.flushBuffer();
				}

				// The map is drawn first, then the layers in order: letterbox, darkness, rain,
				// dialog, battle, popup and wipe, so each later layer draws over the earlier ones.
				TileMap.renderWithEffects(g);
				if (letterbox) {
					// Letterbox bars grow by letterboxStep each frame until letterboxHeight reaches
					// 60; with the default of 2 that takes 30 frames, and the bottom bar is drawn
					// twice as tall as the top one.
					if (letterboxHeight < 60) {
						letterboxHeight += letterboxStep;
						// A negative step would drive letterboxHeight below zero; that ends the
						// letterbox instead of drawing bars of negative height.
						if (letterboxHeight < 0) {
							letterbox = false;
						}

						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, letterboxHeight);
						g.fillRect(0, GameCanvas.screenHeight - (letterboxHeight << 1), GameCanvas.screenWidth,
								letterboxHeight << 1);
						// While growing, the clip is set to the inside of the bottom bar for
						// whatever is drawn after it this frame.
						g.setClip(0, GameCanvas.screenHeight - (letterboxHeight << 1) + 5, GameCanvas.screenWidth,
								(letterboxHeight << 1) - 5);
					} else {
						// Once the bars are full, letterboxFrames advances each frame and the lines
						// scroll up by letterboxScrollStep pixels per frame, each line 25 pixels below the
						// one before.
						letterboxFrames++;
						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, 60);
						g.fillRect(0, GameCanvas.screenHeight - 120, GameCanvas.screenWidth, 120);
						g.setClip(0, GameCanvas.screenHeight - 120 + 5, GameCanvas.screenWidth, 115);
						g.setColor(16777215);
						if (endingLines != null) {
							for (offset = 0; offset < endingLines.length; ++offset) {
								drawOutlinedText(g, endingLines[offset], GameCanvas.centerX,
										(GameCanvas.screenHeight + (offset * 25)) - (letterboxFrames * letterboxScrollStep), 14794359,
										3674113, 17);
							}
						}

						// After the text the clip is set to the band between the bars, so the
						// layers drawn after it this frame stay out of the bars.
						g.setClip(0, 60, GameCanvas.screenWidth, GameCanvas.screenHeight - 60 - 120);
					}
				}

				if (darkness) {
					// The darkness buffer is a full-screen ARGB array filled once; drawRGB with
					// processAlpha true blends it over the map.
					if (overlayPixels == null) {
						overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
						for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
							overlayPixels[offset] = darknessColor;
						}
					}
					g.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
							true);
				} else if (!raining && overlayPixels != null) {
					overlayPixels = null;
				}

				if (raining) {
					if (overlayPixels == null) {
						overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
						for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
							overlayPixels[offset] = 1429209088;
						}
					}
					g.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
							true);
					drawRainBackground(g);
				} else {
					if (rainDrops != null) {
						// Dropping the rain state once raining stops lets the rain be rebuilt
						// fresh the next time the effect starts.
						rainDrops = null;
					}

					if (!darkness && overlayPixels != null) {
						overlayPixels = null;
					}
				}

				// A line whose first short is negative has no portrait.
				if (active) {
					if (getEntry(dialogId)[cursorY] >= 0) {
						SpriteSheet sheet;
						// The low byte of the first short picks one of the eight portrait sheets;
						// any other value falls back to sheet 0.
						switch (getEntry(dialogId)[cursorY] & 255) {
						case 0:
							sheet = portraitSheet0;
							break;
						case 1:
							sheet = portraitSheet1;
							break;
						case 2:
							sheet = portraitSheet2;
							break;
						case 3:
							sheet = portraitSheet3;
							break;
						case 4:
							sheet = portraitSheet4;
							break;
						case 5:
							sheet = portraitSheet5;
							break;
						case 6:
							sheet = portraitSheet6;
							break;
						case 7:
							sheet = portraitSheet7;
							break;
						default:
							sheet = portraitSheet0;
						}
						sheet.getFrameInfo(new int[6], 1);
						if (portraitOnLeft) {
							// On the left the portrait is drawn at x 0; on the right it is drawn
							// mirrored at the box's right edge, 75 pixels above the box bottom.
							sheet.drawFrame(g, getEntry(dialogId)[cursorY + 1], 0, bounds[3] - 75, false);
						} else {
							sheet.drawFrame(g, getEntry(dialogId)[cursorY + 1], bounds[0] + bounds[2], bounds[3] - 75,
									true);
						}
					}

					// The dialog panel is 61 pixels tall and starts 70 above the screen bottom,
					// with the marker frame; the text box is painted inside it.
					drawPanelFrame(g, GameCanvas.screenHeight - 70, 61, true);
					g.setColor(0);
					dialogBox.paint(g, true);
					GameCanvas.resetClip(g);
					// The marker shows while the page is not the last or another line follows;
					// each line takes five shorts, so a line starting before length - 5 is not the
					// last.
					if (!dialogBox.isAtEnd() || cursorY < getEntry(dialogId).length - 5) {
						continueMarker.setPosition(
								continueMarker.tileX
										- (continueMarker.hitBox[0] + continueMarker.hitBox[2] >> 1) + GameCanvas.centerX,
								continueMarker.tileY
										- (continueMarker.hitBox[1] + continueMarker.hitBox[3] >> 1) + bounds[3],
								true);
						continueMarker.draw(g, 0, 0);
					}
					// Keys 32769 or 32772 advance: scroll a page, move to the next line, or close
					// the dialog after the last one.
					if (GameCanvas.isKeyPressed(32769)
							|| GameCanvas.isKeyPressed(32772)) {
						if (dialogBox.isAtEnd()) {
							if (cursorY == getEntry(dialogId).length - 5) {
								// Closing restores the touch layout saved by open and lets the map
								// update again.
								active = false;
								TileMap.updateEnabled = true;
								GameCanvas.touchLayout = GameCanvas.savedTouchLayout;
								GameCanvas.flushBuffer();
							} else {
								// The next line is set up the way open sets up the first: new
								// text, portrait side, and the actor's animation when its id in
								// field 3 finds a sprite.
								cursorY += 5;
								dialogBox.reset();
								dialogBox.pageHeight = dialogBox.lineHeight << 1;
								dialogBox.centerContent = false;
								portraitOnLeft = (getEntry(dialogId)[cursorY] & 1024) == 0;
								bounds[0] = 6;
								bounds[2] = GameCanvas.screenWidth - 6;
								dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 12, bounds[2] - 16,
										listBox.lineHeight << 1, 0);
								dialogBox.addLine(texts[getEntry(dialogId)[cursorY + 2]], false);
								Hero hero;
								if (getEntry(dialogId)[cursorY + 3] != -1
										&& (hero = (Hero) Hero.lookup(getEntry(dialogId)[cursorY + 3])) != null) {
									hero.setAnimation(178, getEntry(dialogId)[cursorY + 4], false, true);
								}
							}
						} else {
							dialogBox.pageScroll(1);
						}
					}
				}

				if (fullScreen) {
					paintBattle(g);
				}

				if (busy && !creditsShown) {
					renderScreen(g);
				}

				if (wipeOffset >= 0) {
					drawScrollTransition(g);
				}

				// A map change paused the map: it is unloaded and pauseReason chooses the next
				// screen. A scene number below imageStride - 1 loads that scene, -2 shows the load
				// prompt, and anything else returns to the title.
				if (TileMap.paused) {
					raining = false;
					TileMap.unload();
					if (TileMap.pauseReason >= 0 && TileMap.pauseReason < imageStride - 1) {
						pendingScene = TileMap.pauseReason;
						setScreen(LOADING);
					} else if (TileMap.pauseReason == -2) {
						setScreen(LOAD_PROMPT);
					} else {
						confirmedLoad = false;
						setScreen(TITLE);
					}
				} else if (!Hero.eventQueue.isEmpty()) {
					// Queued event steps come before any player input on the map.
					nextEvent();
				} else if (!fullScreen && !busy && !Hero.locked && !raining) {
					// Player input on the map runs only when no battle, popup, hero lock or rain
					// is active. 16389 opens the menu on the tab last used, since GAME_MENU leaves
					// menuIndex alone.
					if (GameCanvas.isKeyPressed(16389)) {
						setScreen(GAME_MENU);
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}
					} else if (GameCanvas.isKeyPressed(55)) {
						// Key 55 (the 7 key in MIDP codes) opens the menu straight on tab 4, the
						// message list.
						setScreen(GAME_MENU);
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}

						cursorX = 0;
						cursorRow = 0;
						menuIndex = 4;
					} else if (GameCanvas.isKeyPressed(49)) {
						// Key 49 (the 1 key) opens the menu straight on tab 1, the upgrade ring.
						setScreen(GAME_MENU);
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}

						cursorX = 0;
						cursorRow = 0;
						menuIndex = 1;
					} else if (GameCanvas.isKeyPressed(42) && Hero.avatar.ready) {
						// Fast travel needs flyState 0 and a scene whose type is -1; any other
						// scene type indexes flyErrorTexts for the refusal text.
						if (flyState == 0) {
							if (sceneTypes[currentScene] != -1) {
								flying = false;
								showMessage(flyErrorTexts[sceneTypes[currentScene]]);
							} else {
								flying = true;
								Hero.avatar.setState(9);
								autoSaveEnabled = false;
								Hero.avatar.visible = false;
								// Screen 20 is the flying screen, handled further down in this
								// switch.
								setScreen(20);
							}
						} else if (flyState == -1) {
							showMessage("剧情未开启！");
						}
					} else if (Hero.facedSprite != null && (GameCanvas.isKeyPressed(32772)
							|| Hero.facedSprite.matches(Hero.keyCode))) {
						// Facing a sprite and pressing fire or the sprite's own key: type 179 is
						// used as an item, and anything else becomes the selected sprite while its
						// name starts the matching event steps.
						switch (Hero.facedSprite.typeId) {
						case 179:
							Hero.useItem(Hero.facedSprite);
							break;
						default:
							Hero.avatar.selectItem(Hero.facedSprite);
							startEvent(Hero.facedSprite.getName());
						}
					}
				}

				// clearScreen is set by a new game on the title screen; this blanks that one
				// frame.
				if (clearScreen) {
					clearScreen = false;
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			}

			// Credits: everything is redrawn over black and the text rises 2 pixels per frame
			// until it reaches the phase's stop position. Before the stop, back skips; at the
			// stop, confirm closes.
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			endingY -= 2;
			switch (endingPhase) {
			case 0:
				if (endingImage != null) {
					// Phase 0 stops when the last line reaches the bottom: stop y = screenHeight -
					// 25 * lines, 220 for 4 lines on a 320 pixel screen. Both branches apply the
					// same limit.
					if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
						endingY = GameCanvas.screenHeight - endingLines.length * 25;
					}
				} else if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
					endingY = GameCanvas.screenHeight - endingLines.length * 25;
				}

				if (endingY == GameCanvas.screenHeight - endingLines.length * 25) {
					if (GameCanvas.isKeyPressed(16389)
							|| GameCanvas.isKeyPressed(16388)) {
						creditsShown = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						creditsShown = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			case 1:
				// Phase 1 stops short text 25 pixels from the top and longer text at the bottom.
				if (endingLines.length * 25 < GameCanvas.screenHeight) {
					if (endingY < 25) {
						endingY = 25;
					}
				} else if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
					endingY = GameCanvas.screenHeight - endingLines.length * 25;
				}

				if (endingLines.length * 25 < GameCanvas.screenHeight && endingY == 25
						|| endingLines.length * 25 >= GameCanvas.screenHeight
								&& endingY == GameCanvas.screenHeight - endingLines.length * 25) {
					if (GameCanvas.isKeyPressed(16389)
							|| GameCanvas.isKeyPressed(16388)) {
						creditsShown = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						creditsShown = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			case 2:
				// Phase 2 centres short text: stop y = centerY - 25 * lines / 2, which is 110 for
				// 4 lines with centerY 160.
				if (endingLines.length * 25 < GameCanvas.screenHeight) {
					if (endingY < GameCanvas.centerY - endingLines.length * 25 / 2) {
						endingY = GameCanvas.centerY - endingLines.length * 25 / 2;
					}
				} else if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
					endingY = GameCanvas.screenHeight - endingLines.length * 25;
				}

				if (endingLines.length * 25 < GameCanvas.screenHeight
						&& endingY == GameCanvas.centerY - endingLines.length * 25 / 2
						|| endingLines.length * 25 >= GameCanvas.screenHeight
								&& endingY == GameCanvas.screenHeight - endingLines.length * 25) {
					if (GameCanvas.isKeyPressed(16389)
							|| GameCanvas.isKeyPressed(16388)) {
						creditsShown = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						creditsShown = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}

			if (endingLines != null) {
				for (offset = 0; offset < endingLines.length; ++offset) {
					// A line is drawn only if its slot lies on screen; lines are 25 pixels apart
					// and drawn 35 pixels higher than their slot.
					if (endingY + offset * 25 <= GameCanvas.screenHeight && endingY + offset * 25 >= 0) {
						drawOutlinedText(g, endingLines[offset], GameCanvas.centerX, endingY + offset * 25 - 35,
								14794359, 3674113, 17);
					}
				}
			}

			// A credits image covers the top with a black band its height + 20 tall and is centred
			// in it, over any text scrolling there.
			if (endingImage != null) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, endingImage.getHeight() + 20);
				g.drawImage(endingImage, GameCanvas.screenWidth / 2, endingImage.getHeight() / 2 + 10, 3);
			}
			break;
		case TITLE:
			// Up/down and left/right both move the title selection (mask 3).
			menuLevel = navigate(menuLevel, 0, 7, 3);
			g.drawImage(splashImage, GameCanvas.centerX, 0, 17);
			drawPetals(g);
			GameCanvas.resetClip(g);
			--blinkTimer;
			if (blinkTimer < -GameCanvas.screenWidth) {
				blinkTimer = 0;
			}

			String line = menuTexts[menuLevel];
			if (menuLevel == 3) {
				line = line + (GameMain.soundEnabled ? "开启" : "关闭");
			}

			if (menuLevel == 2) {
				g.drawImage(moreGameImage, 160, GameCanvas.screenHeight - moreGameImage.getHeight() - 25, 17);
			} else {
				// Only the selected row is drawn, near the bottom; row 2 shows an image instead of
				// text.
				fonts[0].drawString(line, g, 160,
						GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 25 : 23), 17);
			}

			// Fire runs the selected row: 0 starts a new game through updateMenuState(-3, 0),
			// which resets the party and loads the first start position; 1 opens the save slots in
			// load mode; 2 and 6 open the two forms of the exit prompt; 3 toggles sound; 4 and 5
			// open help and about.
			if (GameCanvas.isKeyPressed(32772)) {
				switch (menuLevel) {
				case 0:
					updateMenuState(-3, 0);
					FlagSet.clearAll();
					Hero.gameStarted = true;
					clearScreen = true;
					darkness = false;
					flyState = -1;
					firstRound = true;
					break;
				case 1:
					setScreen(SAVE_SLOTS);
					chooseIndex = 1;
					break;
				case 2:
					promptKind = 0;
					setScreen(EXIT_PROMPT);
					break;
				case 3:
					if (soundEnabled = !soundEnabled) {
						playSound(0, -1);
					} else {
						stopSound();
					}
					break;
				case 4:
					setScreen(HELP);
					break;
				case 5:
					setScreen(ABOUT);
					break;
				case 6:
					promptKind = 1;
					setScreen(EXIT_PROMPT);
				}
			}
			break;
		case LOADING:
			// handleCommand is given the scene and the value already raised this frame; on the
			// first frame after switchScreen set -1, that value is 0.
			loadProgress = handleCommand(pendingScene, loadProgress);
			GameCanvas.setClearColor(15061923);
			g.drawImage(loadingBarBg, GameCanvas.centerX, (GameCanvas.screenHeight << 1) / 3 - 20, 17);
			// The foreground bar is clipped to loadProgress percent of the background width; at 50
			// on a 200 pixel bar, 100 pixels show.
			g.setClip(GameCanvas.screenWidth - loadingBarBg.getWidth() >> 1, (GameCanvas.screenHeight << 1) / 3 - 20,
					loadProgress * loadingBarBg.getWidth() / 100, loadingBarBg.getHeight());
			g.drawImage(loadingBarFg, GameCanvas.centerX, (GameCanvas.screenHeight << 1) / 3 - 20, 17);
			GameCanvas.resetClip(g);
			g.setColor(0);

			for (offset = 0; offset < labels.length; ++offset) {
				drawColoredText(g, labels[offset], GameCanvas.screenHeight / 2 + offset * 25);
			}

			// At 110 the map is reset, the music started and the game screen shown.
			if (loadProgress == 110) {
				TileMap.reset();
				playBgm();
				setScreen(GAME);
			}
			break;
		case HELP:
		case ABOUT:
			// Held, not just pressed, up and down keys scroll the text 4 pixels per frame.
			if (GameCanvas.isKeyHeld(32768)) {
				listBox.scrollBy(-4);
			} else if (GameCanvas.isKeyHeld(32769)) {
				listBox.scrollBy(4);
			}

			drawInfoPage(g, currentScreen == HELP ? 5 : 6);
			// Any of the three keys goes back to the screen that opened the page.
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(32772)
					|| GameCanvas.isKeyPressed(16390)) {
				// returnScreen holds the screen to return to from the help and about pages.
				setScreen(returnScreen);
			}
			break;
		case LOAD_PROMPT:
			// Shown after a lost battle and for a map pause of -2: back goes to the title, and
			// 16389 goes to the save slots, which then open in load mode.
			drawDialog(g, "读取上次保存的游戏吗？", "是", "否", true);
			if (GameCanvas.isKeyPressed(16390)) {
				setScreen(TITLE);
			} else if (GameCanvas.isKeyPressed(16389)) {
				setScreen(SAVE_SLOTS);
			}
			break;
		case EXIT_PROMPT:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(logoImage, GameCanvas.centerX,
					GameCanvas.screenHeight - 5 - 5 - GameCanvas.font.getHeight(), 33);
			g.setColor(16777215);
			// Kind 0 asks to open the game channel and leave: back returns to the title and 16389
			// opens the address on its own thread.
			if (promptKind == 0) {
				g.drawString("确定访问游戏频道", GameCanvas.centerX, GameCanvas.centerY, 33);
				g.drawString("并退出游戏吗？", GameCanvas.centerX, GameCanvas.centerY + 2, 17);
				g.drawString("确定", GameCanvas.centerX - logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 36);
				g.drawString("返回", GameCanvas.centerX + logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 40);
				if (GameCanvas.isKeyPressed(16390)) {
					setScreen(TITLE);
				} else if (GameCanvas.isKeyPressed(16389)) {
					startLoader("http://gamepie.i139.cn/wap/s.do?j=3channel");
				}
			} else {
				// Kind 1 asks to quit: 16389 returns to the title and 16390 goes to the closing
				// screen 24.
				g.drawString("否", GameCanvas.centerX - logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 36);
				g.drawString("是", GameCanvas.centerX + logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 40);
				g.drawString("是否退出", GameCanvas.centerX, GameCanvas.centerY, 17);
				if (GameCanvas.isKeyPressed(16389)) {
					setScreen(TITLE);
				} else if (GameCanvas.isKeyPressed(16390)) {
					setScreen(24);
				}
			}
			break;
		case TRADE_SHOP:
			// Shop: the list is drawn first; while a popup is up only the popup is drawn and run.
			drawInfoPage(g, listCategory);
			if (busy) {
				renderScreen(g);
			} else {
				switch (listCategory) {
				case 0:
				case 1:
					// Fire on a row with a value above 0, the record offset, opens the sell menu
					// in the sell list, or the buy menu in the buy list after checking the 99
					// stack limit and the price. With the discount, a price of 125 is 125 * 8 / 10
					// = 100.
					if ((GameCanvas.isKeyPressed(32772)
							|| GameCanvas.isKeyPressed(16389))
							&& (offset = listBox.getSelectedValue(0)) > 0) {
						if (listCategory == 1) {
							openMenu(1, offset, GameData.itemData[offset + 4]);
						} else if (Hero.itemCounts[offset / 13] >= 99) {
							showMessage("包中该物品已满");
						} else {
							int itemCost = discountEnabled ? GameData.itemData[offset + 7]
									* 8 / 10 : GameData.itemData[offset + 7];

							if (itemCost <= Hero.gold) {
								openMenu(0, offset, GameData.itemData[offset + 4]);
							} else {
								showMessage("金钱不足");
								returnScreen = currentScreen;
							}
						}
					} else {
						handleScrollInput(listBox, listCategory);
					}
				}

				// Left and right change the list category and ask for a refill from the first row.
				if (GameCanvas.isKeyPressed(16386)
						|| GameCanvas.isKeyPressed(16387)) {
					listCategory = MathUtil.wrapRange(++listCategory, 0, 2);
					actionPending = true;
					actionConsumed = true;
				} else if (GameCanvas.isKeyPressed(16390)) {
					// Back leaves the shop for the map.
					setScreen(GAME);
				}
			}
			break;
		case BATTLE_LIST:
			drawInfoPage(g, listCategory);
			if (busy) {
				renderScreen(g);
			} else {
				// Battle list (skills 2, items 3, battle shop 4): up and down move the selection;
				// confirm either returns to the command wait when nothing is selected, or checks
				// the choice and goes back to the battle on page 2 to pick a target.
				handleScrollInput(listBox, listCategory);
				if (GameCanvas.isKeyPressed(32772)
						|| GameCanvas.isKeyPressed(16389)) {
					if (listCategory == 2) {
						showSkillText = true;
					}

					actionOffset = listBox.getSelectedValue(0);
					if (actionOffset < 0) {
						pageIndex = 0;
					} else {
						Hero hero = Hero.getHero(0, heroIndex);
						// Skills need the caster's stat 15 to reach field 7 and gold to reach
						// field 9.
						if (listCategory == 2 && (hero.getStat(15) < GameData.itemData[actionOffset + 7]
								|| Hero.gold < GameData.itemData[actionOffset + 9])) {
							showMessage("真气不足");
							return true;
						}

						// Cure items (field 10 of 1, 2 or 3) need some member in the matching
						// state 0, 1 or 2.
						if (listCategory == 3 && GameData.itemData[actionOffset + 10] != 0) {
							if (GameData.itemData[actionOffset + 10] == 1
									&& !Hero.hasCondition(0, (byte) 0)) {
								showMessage("无人死亡");
								return true;
							}

							if (GameData.itemData[actionOffset + 10] == 2
									&& !Hero.hasCondition(0, (byte) 1)) {
								showMessage("无人中毒");
								return true;
							}

							if (GameData.itemData[actionOffset + 10] == 3
									&& !Hero.hasCondition(0, (byte) 2)) {
								showMessage("无人昏睡");
								return true;
							}
						}

						if (listCategory == 2) {
							battleCommand = 7;
						} else if (listCategory == 3) {
							battleCommand = 8;
						}

						int cost;
						// The battle shop buys at once, with the same discount and 99 limit as the
						// map shop, and stays on the list.
						if (listCategory == 4 && Hero.gold
								- (cost = discountEnabled ? GameData.itemData[actionOffset + 7]
										* 8 / 10 : GameData.itemData[actionOffset + 7]) >= 0) {
							if (Hero.itemCounts[actionOffset / 13] >= 99) {
								showMessage("包中该物品已满");
								return true;
							}

							Hero.gold -= cost;
							Hero.addItem(actionOffset / 13, 1);
							return true;
						} else if (listCategory == 4 && Hero.gold
								- (cost = discountEnabled ? GameData.itemData[actionOffset + 7]
										* 8 / 10 : GameData.itemData[actionOffset + 7]) < 0) {
							returnScreen = currentScreen;
							showMessage("金钱不足");
							return true;
						}

						// Items always target the party; so do actions with a positive field 0,
						// and zero-value actions whose field 11 is 1 or 2. Everything else targets
						// the enemies.
						pageIndex = 2;
						if (battleCommand == 8) {
							targetsEnemySide = false;
						} else if (GameData.itemData[actionOffset] > 0) {
							targetsEnemySide = false;
						} else if (GameData.itemData[actionOffset] == 0 && (GameData.itemData[actionOffset + 11] == 1
								|| GameData.itemData[actionOffset + 11] == 2)) {
							targetsEnemySide = false;
						} else {
							targetsEnemySide = true;
						}

						// The first target: the first enemy with kind 5, the first member in the
						// item's cure state, or the acting hero.
						if (targetsEnemySide) {
							targetIndex = Hero.findIndex(1, (byte) 5);
							actionTarget = Hero.getHero(1, targetIndex);
						} else if (listCategory == 3 && GameData.itemData[actionOffset + 10] != 0) {
							if (GameData.itemData[actionOffset + 10] == 1) {
								if (Hero.hasCondition(0, (byte) 0)) {
									targetIndex = Hero.findIndex(0, (byte) 0);
									actionTarget = Hero.getHero(0, targetIndex);
								}
							}

							if (GameData.itemData[actionOffset + 10] == 2) {
								if (Hero.hasCondition(0, (byte) 1)) {
									targetIndex = Hero.findIndex(0, (byte) 1);
									actionTarget = Hero.getHero(0, targetIndex);
								}
							}

							if (GameData.itemData[actionOffset + 10] == 3) {
								if (Hero.hasCondition(0, (byte) 2)) {
									targetIndex = Hero.findIndex(0, (byte) 2);
									actionTarget = Hero.getHero(0, targetIndex);
								}
							}
						} else {
							targetIndex = heroIndex;
							actionTarget = Hero.getHero(0, targetIndex);
						}

						setScreen(GAME);
					}
				} else if (GameCanvas.isKeyPressed(16390)) {
					// Back returns to the battle on page 0, where fire opens the command ring
					// again.
					setScreen(GAME);
					pageIndex = 0;
					showSkillText = false;
				}
			}
			break;
		case RETURN_PROMPT:
			drawDialog(g, "确定返回主菜单吗？未保存的游戏数据将会丢失。", "是", "否", true);
			// Yes unloads the map, clears the menu's focus flags so the next visit starts on the
			// tab bar, and shows the title; no returns to the game, which reopens the menu in
			// switchScreen.
			if (GameCanvas.isKeyPressed(16389)) {
				TileMap.unload();
				cursorActive = false;
				itemListActive = false;
				menuActive = true;
				setScreen(TITLE);
			} else if (GameCanvas.isKeyPressed(16390)) {
				setScreen(GAME);
			}
			break;
		case PURCHASE_PROMPT:
			// 灭 is bought (its ring entry reads 购买): once the purchase is paid the battle page
			// 11 effect plays on the screen left; unpaid or declined, the turn starts again.
			drawDialog(g, "购买“灭”功能,消灭全部敌人?", "是", "否", true);
			if (GameCanvas.isKeyPressed(16389) && billingPaid) {
				setScreen(returnScreen);
			} else if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16390)) {
				pageIndex = 0;
				TileMap.stopFade();
				effect.removeSelf(true);
				effect = null;
				setScreen(returnScreen);
			}
			break;
		case SAVE_SLOTS:
			drawRecordList(g);
			if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
				if (chooseIndex == 0) {
					saveStrings[saveSlot] = getStatusText();
					saveTime();
					Hero.saveGame(SaveSlotKeys[saveSlot], 2);
					savePersonState(SaveSlotKeys[saveSlot]);
					Hero.loadGame(SaveSlotKeys[saveSlot]);
				} else if (chooseIndex == 1 && !saveStrings[saveSlot].equals("null")) {
					loadPersonState(SaveSlotKeys[saveSlot]);
					Hero.clearGame(SaveSlotKeys[saveSlot]);
					updateMenuState(-2, 0);
					FlagSet.clearAll();
					Hero.gameStarted = true;
					firstRound = false;
					inMainMenu = false;
				}
			}

			if (GameCanvas.isKeyPressed(16390)) {
				if (inMainMenu) {
					setScreen(GAME);
				} else {
					setScreen(TITLE);
				}
			}
			break;
		case 20:
			TileMap.updateAndRender(g);
			if (busy) {
				renderScreen(g);
			}

			if (darkness) {
				if (overlayPixels == null) {
					overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
					for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
						overlayPixels[offset] = darknessColor;
					}
				}

				g.drawRGB(overlayPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
						true);
			} else if (overlayPixels != null) {
				overlayPixels = null;
			}

			if (GameCanvas.isKeyPressed(42)) {
				// landing is only allowed off tile 10 and away from triggers
				if (TileMap.getTile(0, Hero.avatar.tileX >> 4, Hero.avatar.tileY >> 4) != 10
						&& !TileMap.touchesTrigger(Hero.avatar.hitBox)) {
					flying = false;
					autoSaveEnabled = true;
					Hero.avatar.setState(1);
					Hero.avatar.visible = true;
					setScreen(GAME);
				} else {
					flying = true;
					showMessage("请选择正确的降落点.");
				}
			}
			break;
		case 23:
			switch (this.bootStep) {
			case 0:
				try {
					this.gameLogoImage = Image.createImage("/logo/gameLogo.png");
					this.soundAskImage = Image.createImage("/logo/soundAsk.png");
					this.backgroundImage = Image.createImage("/logo/bg.png");
					this.logoFrames = new Image[6];

					for (offset = 0; offset < 6; ++offset) {
						this.logoFrames[offset] = Image.createImage("/logo/logo" + offset + ".png");
					}

					this.cardImageTop = Image.createImage("/logo/logo51.png");
					this.cardImageBottom = Image.createImage("/logo/logo52.png");
				} catch (Exception e) {
					System.out.println("there is a error when init");
				}

				++this.bootStep;
				break;
			case 1:
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(this.gameLogoImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);

				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				++this.bootStep;
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(this.gameLogoImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
				g.drawImage(this.soundAskImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33);
				if (GameCanvas.isKeyPressed(16389)) {
					try {
						this.bgMusicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo/sound1.mid"),
								"audio/midi");
						this.bgMusicPlayer.realize();
						VolumeControl vc;
						if ((vc = (VolumeControl) this.bgMusicPlayer.getControl("VolumeControl")) != null) {
							vc.setLevel(60);
						}
					} catch (Exception e) {
					}

					GameMain.soundEnabled = true;
					++this.bootStep;
				}

				if (GameCanvas.isKeyPressed(16390)) {
					GameMain.soundEnabled = false;
					++this.bootStep;
				}
				break;
			case 4:
				this.drawIntro(g);
				if (introStepIndex == 0) {
					try {
						if (GameMain.soundEnabled) {
							if (this.bgMusicPlayer != null) {
								this.bgMusicPlayer.start();
							}
						} else {
							this.bgMusicPlayer.close();
							this.bgMusicPlayer = null;
						}
					} catch (Exception e) {
					}
				}

				try {
					Thread.sleep(this.introSteps[introStepIndex][6]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (++introStepIndex >= this.introSteps.length) {
					setScreen(TITLE);
				}
				break;
			default:
				return true;
			}
			break;
		case 24:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(logoImage, GameCanvas.centerX,
					GameCanvas.screenHeight - 5 - 5 - GameCanvas.font.getHeight(), 33);
			g.drawImage(lastImage, GameCanvas.centerX, GameCanvas.centerY, 3);
			g.setColor(16777215);
			g.drawString("更多精彩游戏", GameCanvas.centerX,
					GameCanvas.centerY - (GameCanvas.font.getHeight() + 4) * 3 / 2, 17);
			g.drawString("尽在游戏频道", GameCanvas.centerX, GameCanvas.centerY
					- (GameCanvas.font.getHeight() + 4) * 3 / 2 + (GameCanvas.font.getHeight() + 4), 17);
			g.drawString("wap.gamestudio.example", GameCanvas.centerX, GameCanvas.centerY
					- (GameCanvas.font.getHeight() + 4) * 3 / 2 + ((GameCanvas.font.getHeight() + 4) << 1), 17);
			g.drawString("确认", GameCanvas.centerX - logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 36);
			g.drawString("退出", GameCanvas.centerX + logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 40);
			if (GameCanvas.isKeyPressed(16390)) {
				GameCanvas.running = false;
			} else if (GameCanvas.isKeyPressed(16389)) {
				startLoader("http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
		}

		return true;
	}

  static final int TITLE = 4;
  static final int LOADING = 5;
  static final int GAME = 6;
  static final int GAME_MENU = 7;
  static final int HELP = 8;
  static final int ABOUT = 9;
  static final int LOAD_PROMPT = 11;
  static final int EXIT_PROMPT = 12;
  static final int TRADE_SHOP = 14;
  static final int BATTLE_LIST = 15;
  static final int RETURN_PROMPT = 16;
  static final int PURCHASE_PROMPT = 18;
  static final int SAVE_SLOTS = 19;

  static final int LIST = 0;
  
  private static Sprite fontHint;
  private static Sprite cursor;
  
  private static SpriteSheet fillSprite;
  
  
  
  
  
 
  private static int[] panelBounds = new int[4];
  private static boolean dialogDirty;
  private static String infoText;
  private static int cursorY2;
  static int startPositionRow;
  static int menuState;
  // The scene the loading screen loads; currentScene follows once the map is in.
  static int pendingScene;
  
  
  
  private static int lastColor = 0;
  private static String[] mainCommands = new String[] {"买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于"};
  private static int[] skillListRows = new int[4];
  
  
  
  
  private void startLoader(String url) {
    new UrlOpenThread(this, url).start();
  }

  // 'r' and 'g' in the text switch the colour to red or green and are not drawn
  private static void drawColoredText(Graphics graphics, String text, int y) {
    int drawnWidth = 0;
    int i = 0;
    int widthSum = 0;
    
    for (i = 0; i < text.length(); i++) {
        if ((text.charAt(i)) == ('r')) {
            continue;
        }
        if ((text.charAt(i)) == ('g')) {
            continue;
        }
        
        widthSum += GameCanvas.font.charWidth(text.charAt(i)) + 1;
    }
    
    for (i = 0; i < text.length();) {
        if ((text.charAt(i)) == ('r')) {
            graphics.setColor(16711680);
            i++;
            continue;
        }
        
        if ((text.charAt(i)) == ('g')) {
            graphics.setColor(726029);
            i++;
            continue;
        }
        
        lastColor = graphics.getColor();
        drawOutlinedText(graphics, String.valueOf(text.charAt(i)), (GameCanvas.screenWidth - widthSum >> 1) + drawnWidth, y, 14794359, lastColor, 20);
        drawnWidth += GameCanvas.font.charWidth(text.charAt(i)) + 1;
        i++;
    }
  }
 
  private static void updateMenuState(int state, int extra) {
    menuState = state;
    
    l1: {
        if (state != 0xFFFFFFFD) {
          if (menuState != 0xFFFFFFFE) {
            break l1;
          }

          // Slot index comes from saveSlot; a failed load (false) falls through to the
          // fresh-start reset below instead of switching screens.
          if (Hero.tryLoad(SaveSlotKeys[saveSlot], 2, 1, null)) {
            startPositionRow = (Hero.saveData[1]);
            pendingScene = (Hero.saveData[2]);
            GameScreen.switchScreen(LOADING);
            break l1;
          }
        }
      
          Hero.reset();
          Hero.eventQueue.removeAllElements();
          startPositionRow = 0;
          // Setting -1 here makes the check below pick the start scene for index 0, so both a new
          // game and a failed load end on the LOADING screen.
          menuState = 0xFFFFFFFF;
    }
    
    if (menuState == 0xFFFFFFFF) {
        // startPositions is indexed by startPositionRow, so startPositionRow must stay within its row
        // count whenever menuState is -1.
        pendingScene = startPositions[startPositionRow][0];
        GameScreen.switchScreen(LOADING);
    }
  }

  /** The loading screen starts in silence; the scene's own music starts once its map is in. */
  private static void resetLoader() {
    stopSound();
  }

  public static void setScreen(int screen) {
    switchScreen(screen);
  }

  private static void switchScreen(int screen) {
    // One-time setup of the shared sprites and list widgets, keyed on continueMarker being null; every
    // later TITLE switch skips this block. The inner null checks keep each sheet from being
    // recreated if it already exists. The sprites are fixed ones, which a map load does not reclaim.
    if (screen == TITLE && continueMarker == null) {
      barSprite = (continueMarker = Sprite.createFixed(205, 0xFFFFFFFF, 0, 0)).sheet;
      continueMarker.setFrame(38, 15);
      if (fontHint == null) {
        fontHint = Sprite.createFixed(204, 0, 0, 0);
      }
      
      if (cursor == null) {
        cursor = Sprite.createFixed(204, 2, 0, 0);
      }
      
      if (fillSprite == null) {
        fillSprite = fontHint.sheet;
      }
      
      if (portraitSheet0 == null) {
        loadImage((portraitSheet0 = sheets[Sprite.readType(183)]).imageId);
        loadImage((portraitSheet1 = sheets[Sprite.readType(184)]).imageId);
        loadImage((portraitSheet2 = sheets[Sprite.readType(185)]).imageId);
        loadImage((portraitSheet3 = sheets[Sprite.readType(186)]).imageId);
        loadImage((portraitSheet4 = sheets[Sprite.readType(187)]).imageId);
        loadImage((portraitSheet5 = sheets[Sprite.readType(188)]).imageId);
        loadImage((portraitSheet6 = sheets[Sprite.readType(189)]).imageId);
        loadImage((portraitSheet7 = sheets[Sprite.readType(190)]).imageId);
      }
      
      if (bigPortrait == null) {
        cardPortrait0 = Sprite.createFixed(174, 0, 0, 0);
        bigPortrait = Sprite.createFixed(174, 4, 0, 0);
        cardPortrait1 = Sprite.createFixed(174, 0, 0, 0);
      }
      
      if (itemIcons == null) {
        itemIcons = sheets[Sprite.readType(177)];
      }
      
      loadImage(itemIcons.imageId);
      // The list widget is rebuilt on each first-time TITLE entry and takes the bar sheet created
      // just above, so continueMarker must be set before this line.
      listBox = new Cursor(128, barSprite, fonts[1], GameCanvas.font);
      
      if (dialogBox == null) {
        dialogBox = new PagedText(20, 0, GameCanvas.font);
      }
    }
    
    switch (screen) {
    case TITLE:
        GameScreen.playSound(0, -1);
        if (splashImage == null) {
            splashImage = GameCanvas.createImage("/res/splash.png");
        }
        
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
    case LOADING:
        GameScreen.resetLoader();
        splashImage = null;
        if (loadingBarBg == null) {
            loadingBarBg = GameCanvas.createImage("/res/loadingB.png");
        }
        if (loadingBarFg == null) {
            loadingBarFg = GameCanvas.createImage("/res/loadingF.png");
        }
        // randomRange is called with length - 1 as the upper bound, so hintTexts must not be empty.
        String tip = hintTexts[MathUtil.randomRange(0, hintTexts.length - 1)];
        
        // charsPerLine is how many wide glyphs fit in one line, using the width of one CJK character
        // minus a 10 pixel margin. Example: a 240 pixel canvas and 16 pixel glyphs give 230 / 16 =
        // 14 per line.
        int charsPerLine = (GameCanvas.screenWidth - 10) / GameCanvas.font.stringWidth("游");
        int lineCount;
        int visibleLength = 0;
        for (int k = 0; k < tip.length(); k++) {
            if ((tip.charAt(k) == 'r') || (tip.charAt(k) == 'g')) {
                continue;
            }
            visibleLength++;
        }
        
        if (visibleLength % charsPerLine == 0) {
            lineCount = visibleLength / charsPerLine;
        } else {
            lineCount = visibleLength / charsPerLine + 1;
        }
        
        String[] tipLines = new String[lineCount];
        for (int j = 0; j < lineCount; j++) {
            if (j < lineCount - 1) {
                tipLines[j] = tip.substring(j * charsPerLine, (j + 1) * charsPerLine);
            } else {
                tipLines[j] = tip.substring(j * charsPerLine, tip.length());
            }
        }
        
        GameScreen.labels = tipLines;
        System.gc();
        loadProgress = -1;
        break;
        
    case GAME:
        if (GameScreen.currentScreen == RETURN_PROMPT) {
            GameScreen.inMainMenu = true;
        }
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
    // GAME_MENU resets the list state and returns early, so currentScreen becomes GAME rather than
    // GAME_MENU, and the refresh at the end of the method is skipped.
    case GAME_MENU:
        GameScreen.actionPending = true;
        GameScreen.actionConsumed = true;
        heroIndex = 0;
        upgradeHeroIndex = 0;
        hintScrollX = 10;
        infoText = "";
        GameCanvas.touchLayout = touchLayouts[0];
        GameScreen.currentScreen = GAME;
        GameScreen.inMainMenu = true;
        cursorX = 0;
        cursorY = 0;
        TileMap.updateEnabled = false;
        return;
        
    case HELP:
    case ABOUT:
        GameScreen.actionPending = true;
        // returnScreen stores the screen being left so the new screen can return to it.
        GameScreen.returnScreen = GameScreen.currentScreen;
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
    case RETURN_PROMPT:
    case EXIT_PROMPT:
    case LOAD_PROMPT:
        GameScreen.inMainMenu = false;
        dialogDirty = true;
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
	case TRADE_SHOP:
    case BATTLE_LIST:
        listCategory = 0;
        actionPending = true;
        actionConsumed = true;
        break;
        
    case PURCHASE_PROMPT:
        returnScreen = GameScreen.currentScreen;
        dialogDirty = true;
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
    case SAVE_SLOTS:
        returnScreen = GameScreen.currentScreen;
        // Coming from the load prompt pre-selects the second option.
        if (GameScreen.currentScreen == LOAD_PROMPT) {
            GameScreen.chooseIndex = 1;
        }
        loadTime();
        GameCanvas.touchLayout = touchLayouts[0];
        break;
        
    default:
        break;
    }
    
    // Every case except GAME_MENU records the new screen and requests a repaint.
    GameScreen.currentScreen = screen;
    GameCanvas.flushBuffer();
  }

  // category: 0 buy, 1 sell, 2 skills, 3 use, 4 battle shop, 5 help, 6 about, 7 artifact shop
  private static void drawInfoPage(Graphics graphics, int category) {
    fillColorRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 6040576);
    panelBounds[0] = 0;
    panelBounds[1] = 0;
    panelBounds[2] = GameCanvas.screenWidth;
    panelBounds[3] = GameCanvas.screenHeight;
    if (category != 5 && category != 6) {
      panelBounds[0] += 10;
      panelBounds[1] += 65;
      panelBounds[2] -= 20;
      panelBounds[3] -= 200;
    } else {
      panelBounds[0] += 10;
      panelBounds[1] += 30;
      panelBounds[2] -= 20;
      panelBounds[3] -= 68;
    }

    Hero hero = Hero.getHero(0, heroIndex);
    GameCanvas.resetClip(graphics);
    drawListPanel(graphics, 0, GameCanvas.screenHeight);
    switch (category) {
    case 0:
    case 1:
        for (int index = 0; index < 2; ++index) {
            if (index == category) {
            	fonts[4].drawString(mainCommands[index], graphics, 15 + (GameCanvas.font.stringWidth(mainCommands[index]) + 15) * index, 35, 20);
            } else {
                fonts[5].drawString(mainCommands[index], graphics, 15 + (GameCanvas.font.stringWidth(mainCommands[index]) + 15) * index, 35, 20);
            }
        }
        
        if (category == 0) {
          fonts[0].drawString("现有：", graphics, 15, 60, 20);
          int selected = listBox.getSelectedIndex();
          if (selected != -1) {
            byte owned = Hero.itemCounts[listBox.getCell(selected, 0) / 13];
            fonts[1].drawString(new StringBuffer().append("").append(owned).toString(), graphics, 45, 60, 20);
          }
        }

        fonts[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);
        fonts[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);
      break;
    case 2:
    case 3:
      fonts[0].drawString("真气：", graphics, 15, 60, 20);
      fonts[1].drawString(new StringBuffer().append(hero.getStat(15)).append("/").append(hero.getStat(16)).toString(), graphics, 45, 60, 20);
      fonts[0].drawString(mainCommands[category], graphics, GameCanvas.centerX, 35, 17);
      break;

    case 4:
        drawOutlinedText(graphics, mainCommands[category], GameCanvas.centerX, 35 - GameCanvas.font.getHeight(), 14794359, 3674113, 17);
        fonts[0].drawString("现有：", graphics, 15, 60, 20);
        int selected = listBox.getSelectedIndex();
        if (selected != -1) {
          byte owned = Hero.itemCounts[listBox.getCell(selected, 0) / 13];
          fonts[1].drawString(new StringBuffer().append("").append(owned).toString(), graphics, 45, 60, 20);
        }
        fonts[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);
        fonts[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);

        break;
    case 5:
    case 6:
      if (category == 5) 
      {
    	  fonts[0].drawString(mainCommands[category], graphics, GameCanvas.centerX, 35, 17);
      } 
      else 
      {
    	  fonts[0].drawString(mainCommands[category], graphics, GameCanvas.centerX, 35, 17);
      }

    	break;

    case 7:
        drawOutlinedText(graphics, "神器商店", GameCanvas.centerX, 35 - GameCanvas.font.getHeight(), 14794359, 3674113, 17);
        fonts[0].drawString("现有：", graphics, 15, 60, 20);
        selected = listBox.getSelectedIndex();
        if (selected != -1) {
          byte owned = Hero.itemCounts[listBox.getCell(selected, 0) / 13];
          fonts[1].drawString(new StringBuffer().append("").append(owned).toString(), graphics, 45, 60, 20);
        }
        fonts[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);
        fonts[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.screenWidth - 15, 60, 24);    
        
        break;
    }    

    if (category != 5 && category != 6) {
      graphics.setColor(14794102);
      graphics.fillRect(8, GameCanvas.screenHeight - 100 - 21 - 5, GameCanvas.screenWidth - 16, 2);
    }
    
    drawButtons(graphics, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (actionPending) {
      actionPending = false;
      fillItemList(panelBounds, category);
    }

    if (category == 2) {
      skillListRows[hero.slot] = listBox.getSelectedIndex();
    }

    graphics.setColor(0);
    listBox.paint(graphics, false);
    if (category != 5 && category != 6) {
      if (listBox.scrollable) {
        drawProgressBar(barSprite, graphics, GameCanvas.screenWidth - 20, panelBounds[1] + 2, panelBounds[3] - 4, listBox.lineCount, listBox.getSelectedIndex());
      }

      drawInfo(graphics);
    }
  }

 
  
  private static void fillItemList(int[] listBounds, int category) {
    if (category != 5 && category != 6) {
    	listBox.setBoundsFromArray(listBounds, 20);
    } else {
    	listBox.setBoundsFromArray(listBounds, 0);
    }

    
    listBox.reset();
    listBox.textMode = false;
    
    Hero hero = Hero.getHero(0, heroIndex);
    switch (category) {
    case 0:
    	listBox.centerContent = false;
    	for (int index = 0; index < GameData.classItems[Hero.classIndex].length; ++index) {
            listBox.addCell(GameData.classItems[Hero.classIndex][index] * 13, -1, true);
          }
    	  break;

    case 1:
      listBox.centerContent = false;

      for (int index = 1; index < Hero.itemCounts.length; ++index) {
        if ((Hero.itemCounts[index] > 0) && GameData.itemData[(index * 13 + 6)] != 6) {
          listBox.addCell(index * 13, Hero.itemCounts[index], true);
        }
      } 

      break;
    case 2:
      listBox.centerContent = false;

      for (int index = 0; index < hero.stats[31]; ++index) {
        listBox.addCell(hero.stats[(index + 32)] * 13, -2, true);
      }

      break;

    case 3:
      listBox.centerContent = false;

      for (int index = 0; index < Hero.itemCounts.length; ++index) {
        if (Hero.itemCounts[index] > 0 && GameData.itemData[(index * 13 + 6)] == 5) {
          listBox.addCell(index * 13, Hero.itemCounts[index], true);
        }
      } 

      break;
    case 4:
      listBox.centerContent = false;

      for (int index = 0; index < Hero.shopItems.length; ++index) {
        listBox.addCell(Hero.shopItems[index] * 13, -1, true);
      }

      break;
    case 5:
    case 6:
      listBox.textMode = true;
      listBox.lineHeight = 17;
      listBox.setMarkerChar('+');
      listBox.addLine(helpTexts[(category == 5 ? 0 : 1)], false);
      	break;

    case 7:
    	listBox.centerContent = false;
      if (!FlagSet.flags[2]) {
        for (int index = 0; index < Hero.armorItems.length; ++index) {
          listBox.addCell(Hero.armorItems[index] * 13, -1, true);
        } 
      } else {
        for (int index = 0; index < Hero.weaponItems.length; ++index) {
          listBox.addCell(Hero.weaponItems[index] * 13, -1, true);
        } 
      }

      break;
    }

    listBox.layout();
    if (category == 5 || category == 6) {
      listBox.selectedIndex = -1;
      listBox.setScrollOffset(0);
    } else {
      if (category == 2) {
    	  listBox.select(actionConsumed ? skillListRows[hero.slot] : listBox.getSelectedIndex());
    	} else { 
    	  listBox.select(actionConsumed ? 0 : listBox.getSelectedIndex());
      }

      describeItem(listBox, category);
    } 
  }

  
  private static void handleScrollInput(PagedText list, int category) {
      if (GameCanvas.isKeyPressed(32768)) {
        list.moveSelectionBy(-1);
    	describeItem(list, category);
    	return;
      }
      
      if (GameCanvas.isKeyPressed(32769)) {
        list.moveSelectionBy(1);
    	describeItem(list, category);
      }
  }

    private static String title;
    private static byte[] itemCodes = new byte[8];
    private static int menuSubject;
    private static int menuRowCount;
    private static int menuKind;
    static int menuSelection;

    /**
     * Builds infoText for the selected row of a shop, bag or skill list; category 1 means the player's
     * own items, which show a sell price instead of a buy price.
     */
    private static void describeItem(PagedText list, int category) {
        int selected;
        if ((selected = list.getSelectedIndex()) == -1) {
            infoText = "";
            return;   //如果没选中任何道具，则功能描述域为空
        }
        int base = list.getCell(selected, 0);
        String text = "";
        switch (GameData.itemData[base + 6]) {   //按道具类型显示说明
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                //先显示售价
                if (category == 1) {//如果是我的物品界面 则显示卖出价
                    text = "卖价:" + (GameData.itemData[base + 7] >> 1);
                } else {
                    text = "价格:" + GameData.itemData[base + 7];
                }
                text = GameData.itemData[base + 6] == 1 || GameData.itemData[base + 6] == 3 ? text + " 防御:+" + GameData.itemData[base + 3] : (GameData.itemData[base + 6] == 2 || GameData.itemData[base + 6] == 4 ? text + " 暴击率:+" + GameData.itemData[base + 10] + " 暴击:+" + GameData.itemData[base + 11] + " 攻击:+" + GameData.itemData[base + 2] + " 防御:+" + GameData.itemData[base + 3] : text + " 暴击率:+" + GameData.itemData[base + 10] + " 暴击:+" + GameData.itemData[base + 11] + " 攻击:+" + GameData.itemData[base + 2]);
                text += ",所需等级:" + GameData.itemData[base + 12];
                break;
            case 5:
                //药品使用
                //先显示售价
                if (category == 1) {//如果是我的物品界面 则显示卖出价
                    text = "卖价:" + (GameData.itemData[base + 7] / 10);
                } else {
                    text = "价格:" + GameData.itemData[base + 7];
                }
                if (GameData.itemData[base + 10] != 0) {
                    switch (GameData.itemData[base + 10]) {
                        case 1:
                            text = text + " 解除人物死亡状态";
                            break;
                        case 2:
                            text = text + " 解除人物中毒状态";
                            break;
                        case 3:
                            text = text + " 解除人物昏睡状态";
                            break;
                    }
                } else {
                    if (GameData.itemData[base] > 0) {
                        text = text + " 恢复血气" + GameData.itemData[base] + "%";
                    }
                    if (GameData.itemData[base + 1] > 0) {
                        text = text + " 恢复真气" + GameData.itemData[base + 1] + "%";
                    }
                }
                break;
            case 6:
                text = "价格:" + GameData.itemData[base + 7];   //只显示价格
                break;
            case -2:
                text = "耗真气:" + GameData.itemData[base + 7];   //主动群攻技能
                switch (GameData.itemData[base + 11]) {   //不同类型技能 显示使用后的效果
                    case 0:   //加血或减血
                        if (GameData.itemData[base] > 0) {   //加血技能
                            text = text + " 使己方全体加血" + GameData.itemData[base] + "%";
                        } else {   //减血技能
                            text = text + " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                        }
                        break;
                    case 1:
                        text = text + " 己方全体增强攻击2回合";
                        break;
                    case 2:
                        text = text + " 己方全体增强防御2回合";
                        break;
                    case 3:
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text = text + " 专门技能,使对方全体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                if (GameData.itemData[base] > 0) {   //加血
                                    text = text + " 使己方全体加血" + GameData.itemData[base] + "%";
                                } else {   //减血
                                    text = text + " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                                }
                                text = text + " 附加技能,使对方全体中毒3回合(成功率5%)";
                                break;
                        }
                        break;
                    case 4:
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text = text + " 专门技能,使对方全体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                if (GameData.itemData[base] > 0) {   //加血
                                    text = text + " 使己方全体加血" + GameData.itemData[base] + "%";
                                } else {   //减血
                                    text = text + " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                                }
                                text = text + " 附加技能,使对方全体昏睡2回合(成功率5%)";
                                break;
                        }
                        break;
                }
                break;
            case -1:
                text = "耗真气:" + GameData.itemData[base + 7];
                switch (GameData.itemData[base + 11]) {   //不同类型技能 显示使用后的效果
                    case 0:
                        if (GameData.itemData[base] > 0) {   //加血技能
                            text = text + " 使己方单体加血" + GameData.itemData[base] + "%";
                        } else {   //减血技能
                            text = text + " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                        }
                        break;
                    case 1:
                        text = text + " 己方单体增强攻击2回合";
                        break;
                    case 2:
                        text = text + " 己方单体增强防御2回合";
                        break;
                    case 3:
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text = text + " 专门技能,使对方单体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                if (GameData.itemData[base] > 0) {   //加血
                                    text = text + " 使己方单体加血" + GameData.itemData[base] + "%";
                                } else {   //减血
                                    text = text + " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                                }
                                text = text + " 附加技能,使对方单体中毒3回合(成功率5%)";
                                break;
                        }
                        break;
                    case 4:
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text = text + " 专门技能,使对方单体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                if (GameData.itemData[base] > 0) {   //加血
                                    text = text + " 使己方单体加血" + GameData.itemData[base] + "%";
                                } else {   //减血
                                    text = text + " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                                }
                                text = text + " 附加技能,使对方单体昏睡2回合(成功率5%)";
                                break;
                        }
                        break;
                }
                break;
            default:
                break;
        }
        if (GameData.itemData[base + 6] == 0 || GameData.itemData[base + 6] == 1 || GameData.itemData[base + 6] == 2) {   //装备类 要提示装备效果
            text = GameData.itemData[base + 5] == -1 ? "" : text + " " + texts[GameData.itemData[base + 5]];
        }
        infoText = text;
    }

    private static String[] wrapText(String text, int maxWidth, Font font) {
        if (text != null && !text.equals("")) {
            int limit = maxWidth;   //用像素来计算行宽
            int lines = 1;
            int lineWidth = 0;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                if ((lineWidth += font.charWidth(text.charAt(i))) > limit) {
                    lines++;
                    lineWidth = font.charWidth(text.charAt(i));
                }
            }
            String[] result = null;
            if (lines == 1) {   //刚好处理成一行
                result = new String[1];
                result[0] = text;
                return result;
            }
            result = new String[lines];   //有多行
            int[] starts = new int[lines];
            int cur = 0;
            int width = 0;
            for (int j = 0; j < len; j++) {
                if ((width += font.charWidth(text.charAt(j))) > limit) {
                    cur++;
                    starts[cur] = j;
                    width = font.charWidth(text.charAt(j));
                }
            }
            for (int j = 0; j < lines - 1; j++) {
                result[j] = text.substring(starts[j], starts[j + 1]);
            }
            result[lines - 1] = text.substring(starts[lines - 1]);
            return result;
        }
        return new String[0];
    }

    private static void drawInfo(Graphics graphics) {
        GameCanvas.resetClip(graphics);
        String[] lines = wrapText(infoText, GameCanvas.screenWidth - 20, GameCanvas.font);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 10, GameCanvas.screenHeight - 100 - 21 + i * GameCanvas.font.getHeight(), 20);
        }
    }

    private static void openMenu(int kind, int subject, int textIndex) {
        menuSubject = subject;
        int i;
        for (i = 0; i < cmdLayout[kind].length; i += 2) {
            itemLabels[i >> 1] = actionLabels[cmdLayout[kind][i]];
            itemCodes[i >> 1] = (byte) cmdLayout[kind][i + 1];
        }
        showMenu(i >> 1, textIndex >= 0 ? texts[textIndex] : null, 0, kind);
    }

    private static String[] actionLabels = {"购买", "卖出", "使用", "技能", "取消", "攻击", "逃跑", "防御"};
    private static short[][] cmdLayout = new short[][]{
            {0,
                    4, 4,
                    0,},
            {1,
                    5, 4,
                    0,},
            {5,
                    6, 3,
                    7, 2,
                    8, 0,
                    12, 6,
                    10, 7,
                    9, 0,
                    11,
            }
    };

    private static void showMenu(int count, String menuTitle, int defaultSel, int kind) {
        GameCanvas.flushBuffer();
        menuKind = kind;
        title = menuTitle;
        menuRowCount = count;
        if (count == 1) {   //说明是消息框 那字体大一点
            bounds[3] = (menuRowCount + (menuTitle != null ? 1 : 0)) * GameCanvas.font.getHeight() + 2;
        } else {
            bounds[3] = (menuRowCount + (menuTitle != null ? 1 : 0)) * listBox.lineHeight + 2;
        }
        bounds[2] = defaultSel < 0 ? GameCanvas.screenWidth : 220;
        bounds[0] = GameCanvas.centerX - (bounds[2] >> 1);
        bounds[1] = GameCanvas.centerY - (bounds[3] >> 1);
        bounds[4] = 0;
        bounds[5] = 0;
        busy = true;
        menuSelection = defaultSel;
        battleCommand = -1;
        TileMap.updateEnabled = false;
    }

    public static int expMultiplier = 1;

    private static void showRewards(int index, int kind) {
        int n;
        switch (kind) {
            case 0: {
                Hero hero = Hero.heroes[0][index];
                title = texts[hero.getStat(8)];
                int gain = Hero.rewards[0] / Hero.heroCount[0];
                if (hero.stats[0] > Hero.levelCap) {
                    gain = 0;
                } else if (hero.stats[0] == Hero.levelCap && Hero.locked) {
                    gain = 0;
                }
                n = 1;
                // Heroes at or above the level cap whose experience would pass the cap's table
                // value get a notice instead of experience, unless the lock is lifted; the tip is
                // shown only once, while levelCapTipPending is still true.
                if ((hero.stats[0] >= Hero.levelCap && hero.stats[1] + gain * expMultiplier > GameData.expTable[Hero.levelCap] && !Hero.locked) || (hero.stats[0] > Hero.levelCap && !Hero.locked)) {
                    // 首次达到等级上限时提示一次
                    if (levelCapTipPending) {
                        levelCapTipPending = false;
                        showTip(18);
                    }
                    itemLabels[0] = "达等级上限,右软键商城解除";
                    break;
                }
                itemLabels[0] = "获得经验" + (expMultiplier == 2 ? gain + "*" + expMultiplier : gain + "") + "点";
                int oldLevel = hero.stats[0];
                hero.spentPotential = hero.potential;
                int newLevel;
                if ((newLevel = hero.levelUp(gain * expMultiplier)) > 0) {
                    n++;
                    itemLabels[1] = "升级到" + newLevel + "级";
                    int[] newSkills;
                    if ((newSkills = hero.getNewSkills(oldLevel, newLevel)) != null && newSkills.length != 0) {
                        int count = newSkills.length;
                        for (int k = 0; k < count && newSkills[k] != 0; k++) {
                            n++;
                            itemLabels[k + 2] = "学会技能:r" + getSkillName(newSkills[k] * 13) + "g";
                        }
                    }
                }
                break;
            }
            case 1:
                title = null;
                n = 1;
                itemLabels[0] = "获得金钱" + Hero.rewards[1] + "" + "两";
                Hero.gold += Hero.rewards[1];
                break;
            case 2:
                title = null;
                n = 1;
                itemLabels[0] = "获得:" + getSkillName(Hero.rewards[index] * 13) + "x" + Hero.rewards[index + 1];
                Hero.addItem(Hero.rewards[index], Hero.rewards[index + 1]);
                break;
            case 3: {
                title = null;
                n = 0;
                int heroCount = Hero.heroCount[0];
                for (int i = 0; i < heroCount; i++) {
                    int diff;
                    if ((diff = Hero.getHero(0, i).potential - Hero.getHero(0, i).spentPotential) > 0) {
                        itemLabels[n++] = "r" + texts[Hero.getHero(0, i).getStat(8)] + "g获得" + diff + "点潜能";
                    }
                }
                itemLabels[n++] = "按r1键g可修炼内功";
                break;
            }
            default:
                n = 0;
                break;
        }
        showMenu(n, title, -1, -2);
    }

    public static void showTaskUpdate(int index) {
        title = "任务更新";
        itemLabels[0] = texts[248 + (index << 1)];
        showMenu(1, title, -1, -1);
    }

    /**
     * The level-cap tip points the player to the shop service that lifts the cap; this build has
     * no such service, so the reward line that follows the call is all that is shown.
     */
    private static void showTip(int id) {
    }

    public static void showMessage(String message) {
        itemLabels[0] = message;
        showMenu(1, null, -1, -1);
    }

    public static void showDialog(String title, String first, String second) {
        itemLabels[0] = first;
        itemLabels[1] = second;
        showMenu(2, title, 0, -1);
    }

    private static boolean levelCapTipPending = true;

    private static String[] lines;



    private static boolean selected;


    private static int[] menuBounds = new int[6];

    private static void renderScreen(Graphics g) {
        GameCanvas.resetClip(g);
        if (menuKind == 2) {
            Hero hero = Hero.getHero(0, menuSubject);
            int ringX = GameCanvas.centerX;
            int ringY = GameCanvas.centerY;

            fillSprite.drawFrame(g, 1, ringX, ringY, false);

            // Place the cursor on the slot chosen around the centre
            if (buttonStates[hero.slot] == 0) {
                cursor.setPosition(ringX, ringY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 1) {
                cursor.setPosition(ringX - 45, ringY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 2) {
                cursor.setPosition(ringX, ringY + 45, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 3) {
                cursor.setPosition(ringX, ringY - 45, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 4) {
                cursor.setPosition(ringX + 45, ringY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 5) {
                cursor.setPosition(ringX, ringY + 90, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[hero.slot] == 6) {
                cursor.setPosition(ringX, ringY - 90, false);
                cursor.draw(g, 0, 0);
            }

            // Move between the slots with the direction keys
            if (buttonStates[hero.slot] == 0) {
                if (GameCanvas.isKeyPressed(32771)) {
                    buttonStates[hero.slot] = 4;
                } else if (GameCanvas.isKeyPressed(32770)) {
                    buttonStates[hero.slot] = 1;
                } else if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 3;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 2;
                }
            } else if (buttonStates[hero.slot] == 1) {
                if (GameCanvas.isKeyPressed(32771)) {
                    buttonStates[hero.slot] = 0;
                } else if (GameCanvas.isKeyPressed(32770)) {
                    buttonStates[hero.slot] = 4;
                } else if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 3;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 2;
                }
            } else if (buttonStates[hero.slot] == 4) {
                if (GameCanvas.isKeyPressed(32771)) {
                    buttonStates[hero.slot] = 1;
                } else if (GameCanvas.isKeyPressed(32770)) {
                    buttonStates[hero.slot] = 0;
                } else if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 3;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 2;
                }
            } else if (buttonStates[hero.slot] == 2) {
                if (GameCanvas.isKeyPressed(32771)) {
                    buttonStates[hero.slot] = 4;
                } else if (GameCanvas.isKeyPressed(32770)) {
                    buttonStates[hero.slot] = 1;
                } else if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 0;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 5;
                }
            } else if (buttonStates[hero.slot] == 3) {
                if (GameCanvas.isKeyPressed(32771)) {
                    buttonStates[hero.slot] = 4;
                } else if (GameCanvas.isKeyPressed(32770)) {
                    buttonStates[hero.slot] = 1;
                } else if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 6;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 0;
                }
            } else if (buttonStates[hero.slot] == 6) {
                // From slots 5 and 6, the ends of the column, only up and down lead out; left,
                // right or no key keep the cursor there.
                if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 5;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 3;
                }
            } else if (buttonStates[hero.slot] == 5) {
                if (GameCanvas.isKeyPressed(32768)) {
                    buttonStates[hero.slot] = 2;
                } else if (GameCanvas.isKeyPressed(32769)) {
                    buttonStates[hero.slot] = 6;
                }
            }

            if (GameCanvas.isKeyPressed(32772)) {
                if (buttonStates[hero.slot] >= 0) {
                    // The current slot state indexes itemCodes directly, so every state reachable
                    // here (0 to 6) must be below the itemCodes length of 8.
                    performAction(itemCodes[buttonStates[hero.slot]]);
                }
                resumeUpdates();
            }
        } else {
            drawPanelFrame(g, bounds[1], bounds[3], false);
            System.arraycopy(bounds, 0, menuBounds, 0, 4);
            int textX = menuBounds[0] + (menuBounds[2] >> 1);
            int y = menuBounds[1] + 1;

            if (title != null) {
                drawOutlinedText(g, title, textX, y, 0xe1be77, 0x381001, 17);
                y += listBox.lineHeight;
            }

            g.setColor(0);

            for (int i = 0; i < menuRowCount; i++) {
                if (menuSelection == i) {
                    g.setColor(0xb96d2f);
                    g.fillRect(menuBounds[0] + 16, y, menuBounds[2] - 32, GameCanvas.font.getHeight());
                }
                drawColoredText(g, itemLabels[i], y);
                y += listBox.lineHeight;
            }

            // A negative menuSelection means no row is selectable, so the list ignores the arrow
            // keys and confirm does nothing.
            if (menuSelection >= 0) {
                menuSelection = navigate(menuSelection, 0, menuRowCount, 1);
            }

            if (GameCanvas.isKeyPressed(32772)) {
                // Confirm is ignored while the hero is busy, but the popup still closes and the map resumes.
                if (menuSelection >= 0 && !Hero.busy) {
                    performAction(itemCodes[menuSelection]);
                }
                resumeUpdates();
            }
        }

    }

    // Draws the text with a one-pixel outline in the first colour
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int color, int anchor) {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    private static int navigate(int current, int min, int max, int mask) {
        int step = 0;

        if ((mask & 1) != 0) {
            if (GameCanvas.isKeyPressed(32768)) {
                step = -1;
            } else if (GameCanvas.isKeyPressed(32769)) {
                step = 1;
            }
        }

        if ((mask & 2) != 0) {
            if (GameCanvas.isKeyPressed(32770)) {
                step = -1;
            } else if (GameCanvas.isKeyPressed(32771)) {
                step = 1;
            }
        }

        return step != 0 ? MathUtil.wrapRange(current + step, min, max) : current;
    }

    private static int[] buttonStates = new int[4];

    private static void performAction(int action) {

        battleCommand = action;
        switch (action) {
            case 4:
                int priceToBuy = GameData.itemData[menuSubject + 7 ];
                if (discountEnabled) priceToBuy = (priceToBuy << 3) / 10;
                if (priceToBuy <= Hero.gold){
                    Hero.gold -= priceToBuy;
                    Hero.addItem(menuSubject / 13, 1);
                }
                break;
            case 5:
                int priceToSell = GameData.itemData[menuSubject + 7];
                // Consumables (entry 6 equal to 5) sell back for a tenth of the price, all others
                // for half, as the list shows; 125 gives 12 or 62.
                if (GameData.itemData[menuSubject + 6] == 5) {
                    Hero.gold += priceToSell /10;
                } else {
                    Hero.gold += priceToSell / 2;
                }
                Hero.addItem(menuSubject / 13, -1);
                break;
            default:
                break;
        }
        if (action != 0) {
            GameScreen.actionPending = true;
            GameScreen.actionConsumed = false;
        }
    }


    // Entries are spread over three tables, numbered one after the other
    private static short[] getEntry(int id) {
        if (id < ParseTable2.table.length) {
            return ParseTable2.table[id];
        } else if (id >= ParseTable2.table.length && id < ParseTable2.table.length + ParseTable.entries.length) {
            return ParseTable.entries[id - ParseTable2.table.length];
        } else {
            return SpriteTable.entries2[id - ParseTable2.table.length - ParseTable.entries.length];
        }
    }

    /**
     * The map's events: {scene, the name of the person or exit, steps...}. The steps run in order:
     * d<dialog id>, s<shop stock row>, b<enemy group>,<1 for a story battle: no 灭, a loss goes
     * on> (a battle), m<scene>,<startPositions row> (change scene), f (flying unlocked),
     * c<text>,<endingPhase> (credits), l<text> / l (letterbox on / off), r (rain), w (wipe),
     * t<task> (a new task), n1 / n0 (darkness on / off). A text's lines are split at '+'.
     */
    private static final String[][] events = {
        {"0", "1", "d0", "t0", "f"},
        {"0", "2", "d1", "s0"},
        {"0", "3", "w", "n1", "m16,1"},
        {"0", "4", "t1", "b0,0"},
        {"0", "5", "b0,1"},
        {"16", "1", "l43", "d0", "l", "c44,0"},
        {"16", "2", "c43,1"},
        {"16", "4", "c44,2"},
        {"16", "3", "n0", "r", "w", "m0,0"},
    };

    static void startEvent(String name) {
        for (int i = 0; i < events.length; i++) {
            if (events[i][0].equals(String.valueOf(currentScene)) && events[i][1].equals(name)) {
                for (int k = 2; k < events[i].length; k++) {
                    Hero.eventQueue.addElement(events[i][k]);
                }
            }
        }
        nextEvent();
    }

    /**
     * Runs the queued steps until one has to finish first: a dialog, a screen, a battle, a wipe
     * (the steps after it go on once its bars cover the screen).
     */
    private static void nextEvent() {
        while (!Hero.eventQueue.isEmpty() && !active && !busy && !fullScreen && !creditsShown
                && (wipeOffset < 0 || wipeOffset >= GameCanvas.screenWidth)
                && currentScreen == GAME && !TileMap.paused) {
            String step = (String) Hero.eventQueue.elementAt(0);
            Hero.eventQueue.removeElementAt(0);
            int comma = step.indexOf(',');
            int arg = step.length() > 1 ? Integer.parseInt(step.substring(1, comma > 0 ? comma : step.length())) : -1;
            switch (step.charAt(0)) {
            case 'd':
                open(arg);
                break;
            case 's':
                Hero.classIndex = arg;
                setScreen(TRADE_SHOP);
                break;
            case 'b':
                fleeing = Integer.parseInt(step.substring(comma + 1)) == 1;
                Hero.startBattle(arg);
                break;
            case 'm':
                startPositionRow = Integer.parseInt(step.substring(comma + 1));
                TileMap.pause(arg);
                break;
            case 'f':
                flyState = 0;
                break;
            case 'c':
                endingLines = splitLines(texts[arg]);
                endingY = GameCanvas.screenHeight;
                endingPhase = Integer.parseInt(step.substring(comma + 1));
                creditsShown = true;
                break;
            case 'l':
                if (arg >= 0) {
                    endingLines = splitLines(texts[arg]);
                    letterbox = true;
                    letterboxHeight = 0;
                    letterboxFrames = 0;
                    letterboxStep = 2;
                } else {
                    // A negative step shrinks the bars, from where they are, until the letterbox
                    // ends.
                    letterboxHeight = Math.min(letterboxHeight, 58);
                    letterboxStep = -2;
                }
                break;
            case 'r':
                raining = true;
                break;
            case 'w':
                startWipe();
                break;
            case 't':
                if (!Hero.textIds.contains(String.valueOf(arg))) {
                    Hero.textIds.addElement(String.valueOf(arg));
                    showTaskUpdate(arg);
                }
                break;
            case 'n':
                darkness = arg == 1;
                break;
            }
        }
    }

    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('+', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void open(int id) {
        active = true;
        TileMap.updateEnabled = false;
        dialogId = id;
        cursorY = 0;
        bounds[0] = 6;
        bounds[1] = 0;
        bounds[2] = GameCanvas.screenWidth - 6;
        bounds[3] = GameCanvas.screenHeight - 3;
        bounds[4] = 0;
        bounds[5] = (listBox.lineHeight << 1) + 30;
        portraitOnLeft = (getEntry(dialogId)[cursorY] & 1024 ) == 0;
        GameScreen.dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 12, bounds[2] - 16, listBox.lineHeight << 1, 0);
        GameScreen.dialogBox.reset();
        GameScreen.dialogBox.pageHeight = GameScreen.dialogBox.lineHeight << 1;
        GameScreen.dialogBox.centerContent = false;
        GameScreen.dialogBox.addLine(GameMain.texts[(getEntry(dialogId))[2]], false);
        portraitOnLeft = (getEntry(dialogId)[0] & 1024 ) == 0;
        Hero hero;
        if(getEntry(dialogId)[cursorY + 3 ] != -1 && (hero = (Hero)Hero.lookup(getEntry(dialogId)[cursorY + 3])) != null) {
            hero.setAnimation(178,getEntry(dialogId)[cursorY + 4 ], false, true);
        }
        GameCanvas.savedTouchLayout = GameCanvas.touchLayout;
        GameCanvas.touchLayout = touchLayouts[4];
    }


    public static void setFullScreen(boolean fullScreen, int displayMode) {
        GameScreen.fullScreen = fullScreen;
        TileMap.setDrawMode(fullScreen);
        rewardHeroIndex = 0;
        pageIndex = 0;
        // Switching the display mode clears the reward hero, the page and the acting hero, so
        // paging restarts from the first page.
        heroIndex = 0;
    }


    public static int getSine(int angle) {
        return sinTable [angle];

    }

    public static short getCosine (int angle) {
        return sinTable[(angle + 90) % 360];
    }

    private static short[] sinTable;


    private static Sprite effect;
    private static int battleCommand;                                // chosen battle command
    private static int rewardHeroIndex;
    private static int pageIndex;                                 // current battle phase
    /**
     * Offset into GameData.itemData for the chosen action; fields are read at actionOffset plus 0, 1,
     * 6, 7, 10 and 11. Pages 7, 8 and 9 reuse it as a tick count.
     */
    static int actionOffset;
    static boolean targetsEnemySide;                                 // targets are on the enemy side
    private static int targetIndex;
    private static Hero actionTarget;
    private static int enemyIndex;

    static boolean fleeing = false;
    static boolean battleEnded = false;
    /**
     * The phone's billing answer to a purchase of 灭 (PURCHASE_PROMPT). The billing is not part of this
     * build, so it stays unpaid.
     */
    static boolean billingPaid = false;
    private static int textTick = 0;
    private static int endTick = 0;
    /**
     * Set on page 100 from the acting enemy's choosesAreaSkill(); when true, the enemy acts in place and
     * hits every living party member.
     */
    private static boolean enemyHitsAll = false;

    private static int skillTextWidth;
    private static int skillTextX; // text scroll position
    /**
     * Makes the first win call finishRound() and every later win call startRewards().
     */
    private static boolean firstRound = true;

    private static void paintBattle(Graphics g) {
        Hero hero = Hero.getHero(0, heroIndex);
        for (int i = 0; i < Hero.heroes[1].length; ++i) {
            Hero enemy;
            if ((enemy = Hero.heroes[1][i]) != null
                    && enemy.active) {
                g.setColor(0);
                int hp = enemy.getStat(10);
                int maxHp = enemy.getStat(11);
                int barX = enemy.tileX - TileMap.viewX - 10;
                int barY = enemy.tileY - TileMap.viewY + 3;
                if (hp == 0) {
                    continue;
                }
                g.drawRect(barX, barY, 20, 3);
                g.setColor(16711680);
                g.fillRect(barX + 1, barY + 1, hp * 18 / maxHp, 2);
            }
        }

        switch (pageIndex) {
            case 0: { // detect key to open combat menu

                if (GameCanvas.isKeyPressed(32772)) {
                    // Opens the command menu for the selected hero. Page 1 then waits until busy
                    // clears and reads battleCommand.
                    openMenu(2, heroIndex, hero.getStat(8));
                    // the hero's turn begins: a defence from the last round is over
                    hero.waiting = false;
                    pageIndex = 1; // select command action
                }
                break;
            }
            case 1: { // wait for player to confirm command
                if (!busy) {
                    switch (battleCommand) { // jump to matching action page
                        case 0: {
                            pageIndex = 0;
                            break;
                        } // back to menu/target
                        case 6: {
                            pageIndex = 2;
                            actionOffset = 0;
                            targetsEnemySide = true;
                            targetIndex = Hero.findIndex(
                                    1,
                                    (byte) 5);
                            actionTarget = Hero
                                    .getHero(
                                            1,
                                            targetIndex);
                            break;
                        } // select attack
                        case 7:
                        case 8: {
                            switchScreen(BATTLE_LIST);
                            // Magic opens BATTLE_LIST in mode 2, items in mode 3. Page 0 is set
                            // again so the turn resumes when that screen returns.
                            listCategory = battleCommand == 7 ? 2 : 3;
                            pageIndex = 0;
                            break;
                        } // pick magic or use item
                        case 9: {
                            hero.waiting = true;
                            hero = pickActiveUnit(false);
                            break;
                        } // defend/wait
                        case 10: { // escape
                            int enemyCount = Hero.heroCount[1];
                            boolean blocked = false;
                            for (int k = 0; k < enemyCount; ++k) {
                                if (Hero.getHero(
                                        1,
                                        k).hasEffect(0,
                                        1)) {
                                    blocked = true;
                                    break;
                                }
                            }

                            if (!blocked
                                    && !Hero.hasCondition(
                                    0,
                                    (byte) 0)) {
                                int roll;
                                // Escape works only when the roll is 1 to 19, about 19% if
                                // randomInt(100) returns 0 to 99.
                                boolean escaped = (roll = Hero
                                        .randomInt(100)) > 0
                                        && roll < 20; // escape roll
                                if (escaped) {
                                    actionOffset = 0;
                                    pageIndex = 8;
                                    break;
                                }
                            }

                            showMessage("逃跑失败");
                            pageIndex = 17;
                            break;
                        }
                        case 11: { // \u706d
                            if (fleeing) {
                                showMessage("此战斗不可使用“灭”功能");
                                pageIndex = 0;
                                break;
                            }

                            switchScreen(PURCHASE_PROMPT);
                            pageIndex = 11;
                            TileMap.startFade(16711680);
                            // The sprite is made once and kept until page 11 (or the purchase prompt, when
                            // the purchase fails) disposes of it, so it is not loaded twice.
                            if (effect == null) {
                                effect = Sprite.create(169,
                                        -1, 0, 0);
                                effect.setAnimation(168, 1, false, true);
                                break;
                            }

                            break;
                        }
                        case 12: { // item menu
                            switchScreen(BATTLE_LIST);
                            listCategory = 4;
                            pageIndex = 0;
                            break;
                        }
                    }
                }

                break;
            }
            case 2: { // choose target
                int direction = navigate(0, -2, 2,
                        3);
                int side = targetsEnemySide ? 1 : 0;

                if (direction != 0) {
                    // itemData[actionOffset + 10] picks the targeting rule. 1, 2 and 3 each need
                    // hasCondition with the matching kind 0, 1, 2. 0 cycles through kind 5 targets.
                    if (GameData.itemData[actionOffset + 10] != 0) {
                        if (GameData.itemData[actionOffset
                                + 10] == 1
                                && Hero.hasCondition(
                                0,
                                (byte) 0)) {
                            int next;
                            if ((next = Hero.findTarget(
                                    side,
                                    targetIndex,
                                    (byte) 0,
                                    direction)) != -1) {
                                targetIndex = next;
                            }

                            actionTarget = Hero
                                    .getHero(
                                            side,
                                            targetIndex);
                        }
                        if (GameData.itemData[actionOffset
                                + 10] == 2
                                && Hero.hasCondition(
                                0,
                                (byte) 1)) {
                            int next;
                            if ((next = Hero.findTarget(
                                    side,
                                    targetIndex,
                                    (byte) 1,
                                    direction)) != -1) {
                                targetIndex = next;
                            }

                            actionTarget = Hero
                                    .getHero(
                                            side,
                                            targetIndex);
                        }

                        if (GameData.itemData[actionOffset
                                + 10] == 3
                                && Hero.hasCondition(
                                0,
                                (byte) 2)) {
                            int next;
                            if ((next = Hero.findTarget(
                                    side,
                                    targetIndex,
                                    (byte) 2,
                                    direction)) != -1) {
                                targetIndex = next;
                            }

                            actionTarget = Hero
                                    .getHero(
                                            side,
                                            targetIndex);
                        }
                    } else {
                        int next;
                        if ((next = Hero.findTarget(
                                side,
                                targetIndex,
                                (byte) 5,
                                direction)) != -1) {
                            targetIndex = next;
                        } else {
                            targetIndex = Hero.findIndex(
                                    side,
                                    (byte) 5);
                        }

                        actionTarget = Hero
                                .getHero(side,
                                        targetIndex);
                    }
                }

                if (GameCanvas
                        .isKeyPressed(32772)
                        || GameCanvas
                        .isKeyPressed(16389)) { // confirm attack
                    pageIndex = 3;
                    hero.prepare();
                    break;
                }

                if (GameCanvas.isKeyPressed(16390)) { // cancel
                    pageIndex = 0;
                    showSkillText = false;
                    break;
                }
                break;
            }
            case 3: { // action animation preview
                showSkillText = false;
                hero.target = actionTarget;

                applyAction: {
                    switch (battleCommand) {
                        case 6: {
                            actionOffset = 0;
                            hero.hpDelta = 0;
                            hero.setState(3);
                            break applyAction;
                        }
                        case 7: {
                            // The MP cost at itemData[actionOffset + 7] is taken off stat 15 before
                            // the spell's effect is worked out.
                            hero
                                    .changeStat(
                                            15,
                                            -GameData.itemData[actionOffset
                                                    + 7]);
                            short skill;
                            if ((skill = GameData.itemData[actionOffset + 11]) != 1 && skill != 2) {
                                if (GameData.itemData[actionOffset] <= 0) {
                                    hero.hpDelta = GameData.itemData[actionOffset];
                                    hero.setState(2);
                                    break applyAction;
                                }
                                // a positive value is applied like a restoring action below
                                break;
                            }

                            // -2 in itemData[actionOffset + 6] marks an action that hits the whole
                            // side; here it applies the skill to every party hero.
                            if (GameData.itemData[actionOffset + 6] == -2) {
                                for (int k = 0; k < Hero.heroCount[0]; ++k) {
                                    Hero.heroes[0][k]
                                            .applySkill(skill);
                                }
                                break applyAction;
                            }

                            actionTarget
                                    .applySkill(skill);
                            break applyAction;
                        }
                        case 8: {
                            break;
                        }
                        default: {
                            break applyAction;
                        }
                    }

                    if (battleCommand == 8) {
                        // Items put a delay on slot actionOffset / 13, so an item record is taken to be
                        // 13 entries long. For example actionOffset 26 is slot 2.
                        Hero.addItem(
                                actionOffset / 13,
                                -1);
                    }

                    hero.setState(1);
                    hero.damageTimer = 11;
                    if (GameData.itemData[actionOffset + 6] == -2) {
                        int targetSide = targetsEnemySide ? 1
                                : 0;

                        for (int k = 0; k < Hero.heroCount[targetSide]; ++k) {
                            Hero targetHero;
                            if ((targetHero = Hero.heroes[targetSide][k])
                                    .getStat(10) > 0) {
                                if (targetHero != hero) {
                                    targetHero.setState(8);
                                }

                                targetHero
                                        .setAnimation(
                                                165,
                                                0,
                                                false,
                                                true);
                                targetHero.damageTimer = 11;
                                // The deltas are percentages of the maximum. For example, max HP
                                // 200 with itemData 25 gives 200 * 25 / 100 = 50 HP.
                                targetHero.hpDelta = targetHero
                                        .getStat(11)
                                        * GameData.itemData[actionOffset]
                                        / 100;
                                targetHero.mpDelta = targetHero
                                        .getStat(16)
                                        * GameData.itemData[actionOffset + 1]
                                        / 100;
                                targetHero
                                        .changeStat(
                                                10,
                                                targetHero.hpDelta);
                                targetHero
                                        .changeStat(
                                                15,
                                                targetHero.mpDelta);
                            }
                        }
                    } else {
                        if (actionTarget != hero) {
                            actionTarget.damageTimer = 11;
                            actionTarget.setState(8);
                        }

                        if (GameData.itemData[actionOffset + 10] == 1) {
                            actionTarget
                                    .revive();
                        } else if (GameData.itemData[actionOffset + 10] == 2) {
                            actionTarget.poisoned = false;
                            actionTarget.poisonTurns = 0;
                            actionTarget.statusValue = 0;
                        } else if (GameData.itemData[actionOffset + 10] == 3) {
                            actionTarget.asleep = false;
                            actionTarget.sleepTurns = 0;
                            actionTarget.statusValue = 0;
                        } else {
                            actionTarget.setAnimation(
                                    165, 0,
                                    false, true);
                            actionTarget.damageTimer = 11;
                            int maxStat = actionTarget
                                    .getStat(11);
                            actionTarget.hpDelta = maxStat
                                    * GameData.itemData[actionOffset]
                                    / 100;
                            maxStat = actionTarget
                                    .getStat(16);
                            actionTarget.mpDelta = maxStat
                                    * GameData.itemData[actionOffset + 1]
                                    / 100;
                            actionTarget.changeStat(
                                    10,
                                    actionTarget.hpDelta);
                            actionTarget.changeStat(
                                    15,
                                    actionTarget.mpDelta);
                        }
                    }
                }

                pageIndex = 4;
                break;
            }
            case 4: { // apply action results
                if (GameData.itemData[actionOffset + 6] == -2) {
                    int targetSide = targetsEnemySide ? 1
                            : 0;

                    for (int k = 0; k < Hero.heroCount[targetSide]; ++k) {
                        drawDamageNumbers(
                                g,
                                Hero.heroes[targetSide][k],
                                battleCommand != 8
                                        && GameData.itemData[actionOffset] < 0 ? hero.target.damageTimer
                                        : hero.damageTimer);
                    }
                } else {
                    drawDamageNumbers(
                            g,
                            hero.target,
                            battleCommand == 8
                                    || GameData.itemData[actionOffset] >= 0
                                    && actionOffset > 0 ? hero.damageTimer
                                    : hero.target.damageTimer);
                }

                if (hero.stepAction()) {
                    hero.setPosition(hero.targetX,
                            hero.targetY, false);
                    // allMatch(1, 7) is checked once the actor is back; if it is true, the battle
                    // is won.
                    if (Hero.allMatch(
                            1,
                            (byte) 7)) {
                        battleEnded = true;
                        fleeing = false;
                        if (firstRound) {
                            firstRound = false;
                            finishRound();
                            break;
                        }

                        startRewards();
                    } else {
                        hero = pickActiveUnit(false);
                    }
                }
                break;
            }
            case 5: { // enemy attack action setup
                Hero enemy = Hero.getHero(
                        1,
                        enemyIndex);
                if (enemyHitsAll) {
                    enemy.setState(2);
                } else {
                    enemy.setState(3);
                }

                pageIndex = 6;
                break;
            }
            case 6: { // enemy attack preview
                Hero enemy;
                if (enemyHitsAll) {
                    enemy = Hero.getHero(
                            1,
                            enemyIndex);

                    for (int k = 0; k < Hero.heroCount[0]; ++k) {
                        Hero member;
                        if ((member = Hero.heroes[0][k])
                                .getStat(10) > 0) {
                            drawDamageNumbers(
                                    g,
                                    member,
                                    enemy.target.damageTimer);
                        }
                    }
                } else {
                    enemy = Hero.getHero(
                            1,
                            enemyIndex);
                    drawDamageNumbers(g,
                            enemy.target,
                            enemy.target.damageTimer);
                }

                if (enemy.stepAction()) {
                    enemy.setPosition(
                            enemy.targetX,
                            enemy.targetY, false);
                    if (Hero.allMatch(
                            0,
                            (byte) 7)) {
                        battleEnded = false;
                        if (fleeing) {
                            finishRound();
                            fleeing = false;
                            break;
                        }

                        Hero.setTurnOver(true);
                        switchScreen(LOAD_PROMPT);
                        break;
                    }
                    int next;
                    if ((next = Hero.findTarget(
                            1,
                            enemyIndex,
                            (byte) 4,
                            0)) != -1) {
                        enemyIndex = next;
                        pageIndex = 100;
                    } else if (Hero.findIndex(
                            0,
                            (byte) 4) == -1) {
                        heroIndex = 0;
                        enemyIndex = Hero.findIndex(
                                1,
                                (byte) 4);
                        pageIndex = 100;
                        tickBuffTimers(0);
                        tickPoisonEffects(1);
                    } else {
                        pageIndex = 0;
                        heroIndex = Hero.findIndex(
                                0,
                                (byte) 4);
                        hero = Hero.getHero(
                                0,
                                heroIndex);
                        Hero.selectHero(0);
                        tickBuffTimers(0);
                        tickPoisonEffects(1);
                    }

                    Hero.resetFlag(0);
                    Hero.resetFlag(1);
                }
                break;
            }
            case 7: { // round rewards
                boolean advance = false;
                ++actionOffset;

                if (actionOffset > 20
                        || GameCanvas
                        .isKeyPressed(32772)) {
                    advance = true;
                    actionOffset = 0;
                }

                switch (targetIndex) {
                    case 0: {
                        if (advance) {
                            int found;
                            if ((found = Hero.findTarget(
                                    0,
                                    rewardHeroIndex,
                                    (byte) 6,
                                    0)) > rewardHeroIndex) {
                                showRewards(
                                        rewardHeroIndex = found,
                                        0);
                                advance = false;
                            } else if (Hero.leveledUp) {
                                showRewards(0, 3);
                            } else if (Hero.rewards[1] > 0) {
                                showRewards(
                                        rewardHeroIndex,
                                        1);
                                ++targetIndex;
                            } else if (Hero.rewardItemCount > 0) {
                                showRewards(
                                        rewardHeroIndex = 2,
                                        2);
                                targetIndex += 2;
                            } else {
                                targetIndex += 3;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (advance) {
                            if (Hero.rewards[1] > 0) {
                                showRewards(
                                        rewardHeroIndex,
                                        1);
                            } else if (Hero.rewardItemCount > 0) {
                                showRewards(
                                        rewardHeroIndex = 2,
                                        2);
                                ++targetIndex;
                            } else {
                                targetIndex += 2;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (advance) {
                            if (Hero.rewardItemCount > 0) {
                                showRewards(
                                        rewardHeroIndex = 2,
                                        2);
                            } else {
                                ++targetIndex;
                            }
                        }
                        break;
                    }
                    case 4: {
                        resumeUpdates();
                        Hero.setTurnOver(true);
                        Hero.leveledUp = false;
                        break;
                    }
                }

                if (advance) {
                    ++targetIndex;
                    break;
                }
                break;
            }
            case 8: { // flee animation
                Hero.setMode(0, 8);
                ++actionOffset;
                if (actionOffset > 15) {
                    Hero.setTurnOver(true);
                }
                break;
            }
            case 17: { // wait after a failed escape
                ++textTick;
                if (textTick == 8) {
                    textTick = 0;
                    resumeUpdates();
                    hero = pickActiveUnit(true);
                }
                break;
            }
            case 100: { // prepare enemy turn
                targetsEnemySide = false;
                Hero enemy = Hero.getHero(
                        1,
                        enemyIndex);
                enemy.target = Hero.getHeroAt(0);
                enemyHitsAll = enemy.choosesAreaSkill();
                enemy.prepare();
                if (!enemyHitsAll) {
                    enemy
                            .setPosition(
                                    enemy.target.tileX - 50,
                                    enemy.target.tileY,
                                    true);
                }

                pageIndex = 5;
                break;
            }
            case 11: { // \u706d effect animation
                if (effect != null) {
                    effect.draw(
                            g,
                            Hero.focusHero.tileX
                                    - TileMap.viewX
                                    - 120,
                            Hero.focusHero.tileY
                                    - TileMap.viewY
                                    - 30);
                    effect.draw(
                            g,
                            Hero.focusHero.tileX
                                    - TileMap.viewX
                                    - 70,
                            Hero.focusHero.tileY
                                    - TileMap.viewY
                                    + 30);
                    effect.draw(
                            g,
                            Hero.focusHero.tileX
                                    - TileMap.viewX
                                    - 85,
                            Hero.focusHero.tileY
                                    - TileMap.viewY
                                    + 80);
                }

                if (endTick++ > 9) {
                    endTick = 0;
                    battleEnded = true;
                    fleeing = false;
                    if (firstRound) {
                        firstRound = false;
                        finishRound();
                    } else {
                        startRewards();
                    }

                    for (int k = 0; k < Hero.heroes[1].length; ++k) {
                        if (Hero.heroes[1][k] != null) {
                            Hero.heroes[1][k].active = false;
                        }
                    }

                    TileMap.stopFade();
                    Hero.screenDirty = false;
                    if (effect != null) {
                        effect.removeSelf(true);
                        effect = null;
                    }
                }
                break;
            }
        }

        if (pageIndex < 3 && fullScreen) {
            if (pageIndex == 0 || pageIndex == 1) {
                barSprite.drawFrame(
                        g,
                        26,
                        hero.tileX - TileMap.viewX,
                        hero.tileY - TileMap.viewY - 50,
                        false);
            } else if (battleCommand == 6
                    || GameData.itemData[actionOffset + 6] != -2) {
                barSprite.drawFrame(
                        g,
                        26,
                        actionTarget.tileX
                                - TileMap.viewX,
                        actionTarget.tileY
                                - TileMap.viewY - 50,
                        false);
            } else {
                int targetSide = targetsEnemySide ? 1
                        : 0;

                for (int i = 0; i < Hero.heroCount[targetSide]; ++i) {
                    Hero targetHero;
                    if ((targetHero = Hero.heroes[targetSide][i])
                            .getStat(10) > 0) {
                        barSprite
                                .drawFrame(
                                        g,
                                        26,
                                        targetHero.tileX
                                                - TileMap.viewX,
                                        targetHero.tileY
                                                - TileMap.viewY - 50,
                                        false);
                    }
                }
            }
        }

        int[] bounds = new int[6];
        barSprite.getFrameInfo(bounds, 29);
        barSprite.drawFrame(
                g,
                29,
                bounds[2] >> 1,
                GameCanvas.screenHeight, false);
        switch (pageIndex) {
            case 2: {
                if (showSkillText) {
                    drawPanelFrame(
                            g, 10, 10, false);
                    g.setClip(8, 5,
                            GameCanvas.screenWidth - 16, 20);
                    skillTextWidth = g.getFont()
                            .stringWidth(
                                    buildSkillText(actionOffset));
                    if (skillTextX-- + skillTextWidth < 0) {
                        skillTextX = GameCanvas.screenWidth - 8;
                    }

                    drawOutlinedText(
                            g,
                            buildSkillText(actionOffset),
                            5 + skillTextX,
                            6, 14794359, 3674113,
                            20);
                    GameCanvas
                            .resetClip(g);
                    break;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 100: {
                for (int i = 0; i < Hero.heroCount[0]; ++i) {
                    Hero member = Hero.heroes[0][i];
                    fonts[0].drawString(
                            texts[member
                                    .getStat(8)],
                            g, 16 + i * 75,
                            GameCanvas.screenHeight - 53,
                            20);
                    drawSlider(g, 16 + i * 75,
                            GameCanvas.screenHeight - 35,
                            50);

                    for (int k = 0; k < 50; ++k) {
                        if (k < 50 * member.getStat(10)
                                / member
                                .getStat(11)) {
                            barSprite.drawFrame(
                                    g,
                                    20,
                                    19 + k + i * 75,
                                    GameCanvas.screenHeight - 35 - 3,
                                    false);
                        }
                    }

                    fonts[1]
                            .drawString(
                                    new StringBuffer()
                                            .append(member
                                                    .getStat(10))
                                            .append("/")
                                            .append(member
                                                    .getStat(11))
                                            .toString(), g,
                                    48 + i * 75,
                                    GameCanvas.screenHeight - 46, 17);
                    drawSlider(g, 16 + i * 75,
                            GameCanvas.screenHeight - 17,
                            50);

                    for (int k = 0; k < 50; ++k) {
                        if (k < 50 * member.getStat(15)
                                / member
                                .getStat(16)) {
                            barSprite.drawFrame(
                                    g,
                                    21,
                                    19 + k + i * 75,
                                    GameCanvas.screenHeight - 17 - 3,
                                    false);
                        }
                    }

                    fonts[1]
                            .drawString(
                                    new StringBuffer()
                                            .append(member
                                                    .getStat(15))
                                            .append("/")
                                            .append(member
                                                    .getStat(16))
                                            .toString(), g,
                                    48 + i * 75,
                                    GameCanvas.screenHeight - 28, 17);
                }
                return;
            }
        }

        for (int i = 0; i < Hero.heroCount[0]; ++i) {
            if (heroIndex == i) {
                Hero member = Hero.heroes[0][i];
                if (GameCanvas.screenWidth >= 208) {
                    switch (member.roleType) { // draw portrait for the hero's kind
                        case 0: {
                            portraitSheet0
                                    .drawFrame(
                                            g,
                                            member
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                        case 1: {
                            portraitSheet1
                                    .drawFrame(
                                            g,
                                            member
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                        case 2: {
                            portraitSheet2.drawFrame(g,
                                    member
                                            .getStat(9),
                                    0,
                                    GameCanvas.screenHeight,
                                    false);
                            break;
                        }
                        case 3: {
                            portraitSheet3
                                    .drawFrame(
                                            g,
                                            member
                                                    .getStat(9),
                                            0,
                                            GameCanvas.screenHeight,
                                            false);
                            break;
                        }
                    }
                }

                drawSlider(g, 120,
                        GameCanvas.screenHeight - 35, 90);

                for (int k = 0; k < 90; ++k) {
                    if (k < 90 * member.getStat(10)
                            / member
                            .getStat(11)) {
                        barSprite
                                .drawFrame(g, 20,
                                        123 + k,
                                        GameCanvas.screenHeight - 35 - 3,
                                        false);
                    }
                }

                fonts[1].drawString(
                        new StringBuffer()
                                .append(member
                                        .getStat(10))
                                .append("/")
                                .append(member
                                        .getStat(11))
                                .toString(),
                        g,
                        166,
                        GameCanvas.screenHeight - 46,
                        17);
                drawSlider(g, 120,
                        GameCanvas.screenHeight - 17, 90);

                for (int k = 0; k < 90; ++k) {
                    if (k < 90 * member.getStat(15)
                            / member
                            .getStat(16)) {
                        barSprite
                                .drawFrame(g, 21,
                                        123 + k,
                                        GameCanvas.screenHeight - 17 - 3,
                                        false);
                    }
                }

                fonts[1].drawString(
                        new StringBuffer()
                                .append(member
                                        .getStat(15))
                                .append("/")
                                .append(member
                                        .getStat(16))
                                .toString(),
                        g,
                        166,
                        GameCanvas.screenHeight - 28,
                        17);
            }
        }
    }


    static int currentIndex = 0;
    private int extraValue;
    private static int[] damageNumberOffsets = new int[]{0, 18, 18, 24, 24, 18, 30, 16, 0};
    private static String[][] labelTexts = new String[][]{{"[ ", "] ", "{ ", "} "}, {"武器", "盔甲", "坐骑"}};
    private static int scrollStep;

    private static String buildSkillText(int base) {
        String text = "" + texts[GameData.itemData[base + 4]];
        text += " 耗真气" + GameData.itemData[base + 7];
        switch (GameData.itemData[base + 6]) {
            case -2: {
                short code = GameData.itemData[base + 11];
                if (code != 0) {
                    if (code == 1) {
                        text += " 己方全体增强攻击2回合";
                    } else if (code == 2) {
                        text += " 己方全体增强防御2回合";
                    } else if (code == 3) {
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text += " 专门技能,使对方全体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                text += GameData.itemData[base] > 0
                                        ? " 使己方全体加血" + GameData.itemData[base] + "%"
                                        : " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                                text += " 附加技能,使对方全体中毒3回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    } else if (code == 4) {
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text += " 专门技能,使对方全体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                text += GameData.itemData[base] > 0
                                        ? " 使己方全体加血" + GameData.itemData[base] + "%"
                                        : " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                                text += " 附加技能,使对方全体昏睡2回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (GameData.itemData[base] > 0) {
                    text += " 使己方全体加血" + GameData.itemData[base] + "%";
                    break;
                }
                text += " 使对方全体伤害" + (-GameData.itemData[base]) + "%";
                break;
            }
            case -1: {
                short code = GameData.itemData[base + 11];
                if (code != 0) {
                    if (code == 1) {
                        text += " 己方单体增强攻击2回合";
                    } else if (code == 2) {
                        text += " 己方单体增强防御2回合";
                    } else if (code == 3) {
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text += " 专门技能,使对方单体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                text += GameData.itemData[base] > 0
                                        ? " 使己方单体加血" + GameData.itemData[base] + "%"
                                        : " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                                text += " 附加技能,使对方单体中毒3回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    } else if (code == 4) {
                        switch (GameData.itemData[base + 12]) {
                            case 1:
                                text += " 专门技能,使对方单体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                text += GameData.itemData[base] > 0
                                        ? " 使己方单体加血" + GameData.itemData[base] + "%"
                                        : " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                                text += " 附加技能,使对方单体昏睡2回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (GameData.itemData[base] > 0) {
                    text += " 使己方单体加血" + GameData.itemData[base] + "%";
                    break;
                }
                text += " 使对方单体伤害" + (-GameData.itemData[base]) + "%";
                break;
            }
            default:
                break;
        }
        return text;
    }

    private static void resumeUpdates() {
        busy = false;
        TileMap.updateEnabled = true;
    }

    private static void startRewards() {
        pageIndex = 7;
        targetIndex = 0;
        actionOffset = 0;
        rewardHeroIndex = 0;
        Hero.setMode(0, 7);
        Hero.reset();
        GameScreen.showRewards(rewardHeroIndex, 0);
    }

    private static void finishRound() {
        Hero.clear();
        pageIndex = 8;
        targetIndex = 0;
        actionOffset = 0;
        rewardHeroIndex = 0;
    }

    private static void drawDamageNumbers(Graphics graphics, Hero hero, int timer) {
        if (hero == null) {
            return;
        }
        if (timer <= 0) {
            return;
        }
        int x = hero.tileX - TileMap.viewX + (hero.flipped ? -45 : -10);
        // A timer of 9 or more pushes the text 500 pixels down. damageNumberOffsets applies only
        // to the non-player side with a timer below 9. Otherwise entry 0, which is 0, is used.
        int y = hero.tileY - TileMap.viewY - 50 + (timer >= 9 ? 500 : 0)
                - damageNumberOffsets[!Hero.playerSide && timer < 9 ? timer % 9 : 0];
        if (hero.hpChange != 0) {
            if (hero.hpChange > 0) {
                String text = "j" + hero.hpChange;
                fonts[3].drawString(text, graphics, x, y, 20);
            } else if (hero.hpChange < 0) {
                String text = "a" + (-hero.hpChange);
                int width = fonts[2].layoutString(text);
                // Every third player-side timer value uses font 5 instead of font 2. The width is
                // measured with font 2 in both cases.
                fonts[Hero.playerSide && timer % 3 == 0 ? 5 : 2].drawString(text, graphics, x + (width >> 1), y, 3);
            }
        }
        if (hero.mpChange != 0) {
            String text = hero.mpChange < 0 ? "a" + (-hero.mpChange) : "j" + hero.mpChange;
            fonts[3].drawString(text, graphics, x, y + 30, 20);
        }
    }

    private static Hero pickActiveUnit(boolean force) {
        int index = Hero.findTarget(0, heroIndex, (byte) 4, 0);
        if (!force && index != -1) {
            pageIndex = 0;
            heroIndex = index;
        } else {
            if (Hero.findIndex(1, (byte) 4) == -1) {
                heroIndex = Hero.findIndex(0, (byte) 4);
                pageIndex = 0;
                tickBuffTimers(1);
                tickPoisonEffects(0);
            } else {
                heroIndex = 0;
                enemyIndex = Hero.findIndex(1, (byte) 4);
                pageIndex = 100;
                tickBuffTimers(1);
                tickPoisonEffects(0);
            }
        }
        Hero.refresh(1);
        Hero.refresh(0);
        return Hero.getHero(0, heroIndex);
    }

    private static void tickBuffTimers(int side) {
        for (int i = 0; i < Hero.heroCount[side]; ++i) {
            Hero hero = Hero.getHero(side, i);
            if (!hero.buffed) continue;
            --hero.buffTurns;
            if (hero.buffTurns >= 0) continue;
            hero.buffed = false;
            hero.statusValue = 0;
        }
    }

    private static void tickPoisonEffects(int side) {
        for (int i = 0; i < Hero.heroCount[side]; i++) {
            Hero hero = Hero.getHero(side, i);
            if (!hero.poisoned) continue;
            hero.poisonTurns--;
            if (hero.poisonTurns < 0) {
                hero.poisoned = false;
                hero.statusValue = 0;
                continue;
            }
            // poison takes 10% of both stats each round
            hero.changeStat(15, -hero.getStat(15) * 10 / 100);
            hero.changeStat(10, -hero.getStat(10) * 10 / 100);
        }
    }

    private static void drawDialog(Graphics graphics, String message, String leftLabel, String rightLabel, boolean autoCenter) {
        // The box is rebuilt only when dialogDirty is set. Later frames repaint the cached layout,
        // so changing message has no effect until the flag is set again.
        if (dialogDirty) {
            dialogDirty = false;
            if (dialogBox == null) {
                dialogBox = new PagedText(20, 0, GameCanvas.font);
            }
            dialogBox.setBounds(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - dialogBox.lineHeight - 20, 10);
            dialogBox.reset();
            dialogBox.setAlignment(17);
            dialogBox.addLine(message, false);
        }
        GameCanvas.setClearColor(0);
        graphics.setColor(0xFFFFFF);
        dialogBox.paint(graphics, false);
        GameCanvas.resetClip(graphics);
        drawOutlinedText(graphics, leftLabel, 2, GameCanvas.screenHeight - dialogBox.lineHeight, 0xE1BE77, 3674113, 20);
        drawOutlinedText(graphics, rightLabel, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - dialogBox.lineHeight, 0xE1BE77, 3674113, 24);
    }

    public static String getSkillName(int base) {
        short nameIndex;
        if ((nameIndex = GameData.itemData[base + 4]) == -1) {
            return "";
        }
        return texts[nameIndex];
    }

    public static String describeAttributes(int base) {
        StringBuffer buffer = new StringBuffer(30);
        // Only the first four stats are listed, using the bracket labels in labelTexts[0]. Zero
        // values are skipped, so an all-zero record yields an empty string.
        for (int i = 0; i < 4; ++i) {
            short statValue = GameData.itemData[base + i];
            if (statValue == 0) {
                continue;
            }
            buffer.append(labelTexts[0][i]);
            if (statValue > 0) {
                buffer.append("+");
            }
            buffer.append(statValue);
            buffer.append("  ");
        }
        return buffer.toString();
    }

    public static void startWipe() {
        wipeOffset = 0;
        scrollStep = GameCanvas.screenWidth >> 4;
        TileMap.updateEnabled = false;
    }

    /**
     * Wipe transition driven by wipeOffset, which grows by scrollStep (a sixteenth of the
     * width) each frame. On a 240-wide screen the step is 15, so bars cover the screen after 16
     * frames, the sprite animation starts on the frame that reaches 240, and the wipe ends once
     * the value reaches 480, after 32 frames.
     */
    private static void drawScrollTransition(Graphics g) {
        wipeOffset += scrollStep;
        GameCanvas.resetClip(g);
        g.setColor(0x000000);
        int rows = (GameCanvas.screenHeight + 8) / 8;
        for (int row = 0; row < rows; ++row) {
            // even rows slide in from the left, odd rows from the right
            if ((row & 1) == 0) {
                g.fillRect(wipeOffset - GameCanvas.screenWidth, row << 3, GameCanvas.screenWidth + scrollStep, 8);
                continue;
            }
            g.fillRect(GameCanvas.screenWidth - wipeOffset, row << 3, GameCanvas.screenWidth + scrollStep, 8);
        }
        if (wipeOffset < GameCanvas.screenWidth) {
            return;
        }
        if (wipeOffset < GameCanvas.screenWidth + scrollStep) {
            Hero.fillSprite.playAnimation();
            return;
        }
        if (wipeOffset < GameCanvas.screenWidth << 1) {
            return;
        }
        // Resetting to -1 marks the transition as finished and lets the map update again.
        // startWipe turned updating off, and it set the value to 0.
        wipeOffset = -1;
        TileMap.updateEnabled = true;
    }
}
