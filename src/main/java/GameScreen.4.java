import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameMain {
    private static Sprite fontMedium;
    private static SpriteSheet barSprite;
    static boolean busy;
    private static int pointsDone;
    private static int displayMode = 1;
    /**
     * The four cursor arrays share one index, the hero's selected attribute 0..3. The offsets
     * place the cursor up, right, down and left of the ring centre, 64 px away.
     */
    private static int[] cursorSpriteIds = new int[]{41, 44, 43, 42};
    private static int[] cursorOffsetX = new int[]{0, 64, 0, -64};
    private static int[] cursorOffsetY = new int[]{-64, 0, 64, 0};
    private static int stage = 0;
    private int animTimer;

    // x/y offset pairs of the level pips around the ring centre
    private static int[] pipPositions = new int[]{
            0, -35, 19, -28, 32, -11, 32, 11, 20, 27, 0, 33, -20, 27, -32, 11, -32, -11, -19, -27};

    private static int addChoice;

    private static String[] attributeNames = new String[]{"防御力", "暴击力", "攻击力", "暴击率"};

    /**
     * Percent gained per level, aligned by index with attributeNames and the cursor arrays.
     */
    private static int[] attributeGainPercent = new int[]{3, 3, 5, 1};

    private static Hero currentBattle = null;

    private static int battleTurn;

    private static boolean buyDialogOpen = false;

    /**
     * Indexed by current level 0..10, so it needs eleven entries. The entry for level 10 is only
     * read for display once the level is maxed.
     */
    private static int[] levelThresholds = new int[]{5, 9, 12, 14, 25, 30, 35, 40, 45, 50, 50};

    /**
     * Despite its name, this is the horizontal scroll offset of the hint line in
     * drawScrollingText. Setting it to 10 on each screen or hero change restarts the scroll.
     */
    private static int maxLevel = 10;

    private static boolean menuActive = true;

    private static void upgradeScreen(Graphics g) {
        drawTabBar(g);
        int[] frame = new int[6];
        barSprite.getFrameData(frame, 39);
        int ringX = GameCanvas.centerX + 25;
        // Centres the ring vertically within the height of frame 39 (frame[3]), starting at y 55.
        // The text panel begins below the frame.
        int ringY = 55 + (frame[3] >> 1);
        int panelTop = 55 + frame[3];
        barSprite.drawFrame(g, 39, ringX, ringY, false);
        g.setColor(14794102);
        g.fillRect(8, panelTop + 5, GameCanvas.width - 16, 2);
        drawGold(g);
        currentBattle = Hero.find(0, battleTurn);
        String heroName = texts[currentBattle.getTextId(8)];
        g.setColor(14925429);
        g.fillRect(15, 48, 44, 170);

        for (int i = 0; i < Hero.partyCount[0]; ++i) {
            if (i == battleTurn) {
                barSprite.drawFrame(g, 45, 37, 85 + i * 52, false);
            }

            fonts[0].drawString(texts[Hero.find(0, i).getTextId(8)], g, 24, 100 + i * 52, 20);
            fontMedium.sheet.drawFrame(g, 8 + Hero.find(0, i).iconId, 37, 80 + i * 52, false);
        }

        Hero hero = currentBattle;

        // pipPositions holds ten x/y pairs, so pip i reads entries 2i and 2i+1. The level <= 10
        // test keeps the loop within those ten pairs.
        for (int i = 0; i < hero.levels[hero.selected] && hero.levels[hero.selected] <= 10; ++i) {
            barSprite.drawFrame(g, 40, ringX + pipPositions[i << 1], ringY + pipPositions[(i << 1) + 1], false);
        }

        // Draws the next pip to fill. At level 10 there is no eleventh pair, so nothing is drawn.
        if (hero.levels[hero.selected] < 10) {
            barSprite.drawFrame(g, 57, ringX + pipPositions[hero.levels[hero.selected] << 1], ringY + pipPositions[(hero.levels[hero.selected] << 1) + 1], false);
        }

        int points;
        // Frame is 46 plus progress in tenths of the current threshold. For example, 3 of 5 points
        // gives 3*10/5 = 6, so frame 52. Full points would give frame 56.
        int progress = (points = hero.points[hero.selected]) * 10 / levelThresholds[hero.levels[hero.selected]];
        barSprite.drawFrame(g, progress + 46, ringX, ringY, false);
        fonts[1].drawString((new StringBuffer()).append(hero.points[hero.selected]).append("/").append(levelThresholds[hero.levels[hero.selected]]).toString(), g, ringX, ringY + (fonts[1].getLineHeight() >> 1), 17);

        // stage 0 picks a hero, stage 1 picks an attribute, and stage 2 is the point allocation
        // panel.
        if (stage == 0) {
            g.setColor(0);
            int line;
            String[] lines = wrapText((new StringBuffer()).append(heroName).append(":内视").append(currentBattle.levels[0]).append("层, 遥视").append(currentBattle.levels[1]).append("层, 透视").append(currentBattle.levels[2]).append("层, 微视").append(currentBattle.levels[3]).append("层").toString(), GameCanvas.width - 20, GameCanvas.font);

            for (line = 0; line < lines.length; ++line) {
                g.drawString(lines[line], 10, panelTop + 10 + line * 17, 20);
            }

            drawScrollingText(g, "上下键可选择主角,确定键可查看天眼系统", 10, GameCanvas.height - 50, GameCanvas.width - 20, 20);
            if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
                stage = 1;
                menuActive = false;
                maxLevel = 10;
            }

            if (GameCanvas.isPressed(16385)) {
                // Hero selection wraps across Hero.partyCount[0] entries in both directions.
                ++battleTurn;
                if (battleTurn >= Hero.partyCount[0]) {
                    battleTurn = 0;
                }

                maxLevel = 10;
            }

            if (GameCanvas.isPressed(16384)) {
                --battleTurn;
                if (battleTurn < 0) {
                    battleTurn = Hero.partyCount[0] - 1;
                }

                maxLevel = 10;
            }
        } else {
            if (stage == 1) {
                barSprite.drawFrame(g, cursorSpriteIds[currentBattle.selected], ringX + cursorOffsetX[currentBattle.selected], ringY + cursorOffsetY[currentBattle.selected], false);
                g.setColor(0);
                // optionNames is read at every second entry, selected*2.
                String info = (new StringBuffer()).append(heroName).append(":").append(optionNames[currentBattle.selected << 1]).append("->").append(currentBattle.levels[currentBattle.selected]).append("层,每层能提升").append(attributeNames[currentBattle.selected]).append(attributeGainPercent[currentBattle.selected]).append("%").toString();
                if (currentBattle.levels[currentBattle.selected] > 0) {
                    // The total gain is level times the per-level percent. For example, 4 levels
                    // at 5% shows 20%.
                    info = (new StringBuffer()).append(info).append("共提升了").append(currentBattle.levels[currentBattle.selected] * attributeGainPercent[currentBattle.selected]).append("%").toString();
                }

                String[] lines = wrapText(info, GameCanvas.width - 20, GameCanvas.font);

                for (int i = 0; i < lines.length; ++i) {
                    g.drawString(lines[i], 10, panelTop + 10 + i * GameCanvas.font.getHeight(), 20);
                }

                drawScrollingText(g, "左右键可选择类型,确定键可分配点数", 10, GameCanvas.height - 50, GameCanvas.width - 20, 20);
                if (GameCanvas.isPressed(16390)) {
                    stage = 0;
                    menuActive = true;
                    // Leaving attribute selection resets the cursor to the first attribute for the
                    // next visit.
                    currentBattle.selected = 0;
                    maxLevel = 10;
                }

                if (GameCanvas.isPressed(16388)) {
                    stage = 2;
                }

                if (GameCanvas.isPressed(16386)) {
                    // Attribute selection wraps within 0..3, the length of cursorSpriteIds.
                    --currentBattle.selected;
                    if (currentBattle.selected < 0) {
                        currentBattle.selected = cursorSpriteIds.length - 1;
                    }
                }

                if (GameCanvas.isPressed(16387)) {
                    ++currentBattle.selected;
                    if (currentBattle.selected > cursorSpriteIds.length - 1) {
                        currentBattle.selected = 0;
                    }
                }
            } else if (stage == 2) {
                int panelX = GameCanvas.centerX - 85;
                int panelY = GameCanvas.centerY - 90;
                fillColorRect(g, 0, 0, GameCanvas.width, GameCanvas.height, 4737321);
                drawListPanel(g, panelY, 180);
                drawButtons(g, "确定", "返回", GameCanvas.width, 180);
                barSprite.drawFrame(g, cursorSpriteIds[currentBattle.selected], panelX, panelY + 25, false);
                fonts[0].drawString((new StringBuffer()).append("").append(currentBattle.levels[currentBattle.selected]).append("层").toString(), g, panelX + 20, panelY + 33, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(currentBattle.levels[currentBattle.selected]).toString(), g, panelX + 20, panelY + 30, 20);

                // Ten slots match the level cap. Frame 40 marks reached levels and frame 58 marks
                // the rest.
                for (int i = 0; i < 10; ++i) {
                    if (currentBattle.levels[currentBattle.selected] > i) {
                        barSprite.drawFrame(g, 40, panelX + 10 + (i << 4), panelY + 58, false);
                    } else {
                        barSprite.drawFrame(g, 58, panelX + 10 + (i << 4), panelY + 58, false);
                    }
                }

                g.setColor(12152111);
                g.drawLine(panelX, panelY + 70, panelX + 170, panelY + 70);
                fonts[0].drawString("当前点数", g, panelX, panelY + 90, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(currentBattle.points[currentBattle.selected]).append("/").append(levelThresholds[currentBattle.levels[currentBattle.selected]]).toString(), g, panelX + 62, panelY + 88, 20);
                g.drawLine(panelX, panelY + 92, panelX + 170, panelY + 92);
                fonts[0].drawString("剩余点数", g, panelX, panelY + 110, 20);
                fonts[1].drawString((new StringBuffer()).append("").append(currentBattle.spare).toString(), g, panelX + 62, panelY + 108, 20);
                g.drawLine(panelX, panelY + 112, panelX + 170, panelY + 112);
                // Choice 2 has its own cursor position, 70 px past the second option. The left and
                // right keys only cycle choices 0 and 1.
                if (addChoice == 2) {
                    barSprite.drawFrame(g, 3, panelX + 12 + 50 + 70, panelY + 143, false);
                } else {
                    barSprite.drawFrame(g, 3, panelX + 12 + 50 * addChoice, panelY + 143, false);
                }

                fonts[0].drawString("加一点", g, panelX + 12, panelY + 140, 20);
                fonts[0].drawString("加满点", g, panelX + 12 + 50, panelY + 140, 20);
                if (buyDialogOpen) {
                    g.fillRect(GameCanvas.centerX - 60, GameCanvas.centerY - 15, 120, 30);
                    g.setColor(16777215);
                    g.drawString("恭喜您已升级", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1), 17);
                    if (GameCanvas.isPressed(16388)) {
                        // On confirmation, points restart at 0 for the new level and the level
                        // rises by one.
                        currentBattle.points[currentBattle.selected] = 0;
                        ++currentBattle.levels[currentBattle.selected];
                        buyDialogOpen = false;
                    }
                } else {
                    // While busy, only render is drawn and this screen's input is skipped for the
                    // frame.
                    if (busy) {
                        render(g);
                        return;
                    }

                    // The left and right keys wrap addChoice within 0..1.
                    if (GameCanvas.isPressed(16386) && --addChoice < 0) {
                        addChoice = 1;
                    }

                    if (GameCanvas.isPressed(16387) && ++addChoice > 1) {
                        addChoice = 0;
                    }

                    if (GameCanvas.isPressed(16390)) {
                        stage = 1;
                        maxLevel = 10;
                    }

                    if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
                        // Level 10 is the cap. Further spending is refused here, before any points
                        // are taken.
                        if (currentBattle.levels[currentBattle.selected] >= 10) {
                            showMessage("已经满级");
                            return;
                        }

                        switch (addChoice) {
                            case 0:
                                // A single point comes from the hero's spare first, then from the
                                // shared Hero.freePoints.
                                if (currentBattle.spare + Hero.freePoints >= 1) {
                                    if (currentBattle.spare >= 1) {
                                        --currentBattle.spare;
                                    } else {
                                        --Hero.freePoints;
                                    }

                                    ++currentBattle.points[currentBattle.selected];
                                    // Reaching the threshold opens the level-up dialog instead of
                                    // levelling directly. Input is then handled only by the dialog
                                    // branch.
                                    if (currentBattle.points[currentBattle.selected] >= levelThresholds[currentBattle.levels[currentBattle.selected]]) {
                                        buyDialogOpen = true;
                                        return;
                                    }
                                    break;
                                } else {
                                    showMessage("潜能点不够");
                                    return;
                                }
                            case 1:
                                // The points still needed are threshold minus current points. The
                                // cost comes from spare first, and only the rest comes from
                                // Hero.freePoints.
                                if (currentBattle.spare + Hero.freePoints >= levelThresholds[currentBattle.levels[currentBattle.selected]] - currentBattle.points[currentBattle.selected]) {
                                    if (currentBattle.spare >= levelThresholds[currentBattle.levels[currentBattle.selected]] - currentBattle.points[currentBattle.selected]) {
                                        currentBattle.spare = currentBattle.spare - levelThresholds[currentBattle.levels[currentBattle.selected]] + currentBattle.points[currentBattle.selected];
                                    } else {
                                        // Takes the shortfall beyond spare from freePoints. For
                                        // example, threshold 9, points 2, spare 3 and freePoints
                                        // 10 need 7, so freePoints becomes 10-9+2+3 = 6 and spare
                                        // becomes 0.
                                        Hero.freePoints = Hero.freePoints - levelThresholds[currentBattle.levels[currentBattle.selected]] + currentBattle.points[currentBattle.selected] + currentBattle.spare;
                                        currentBattle.spare = 0;
                                    }

                                    // Fills the points exactly to the threshold. The level-up
                                    // itself waits for confirmation in the dialog.
                                    currentBattle.points[currentBattle.selected] = levelThresholds[currentBattle.levels[currentBattle.selected]];
                                    buyDialogOpen = true;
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
     * Moves the text one pixel left per call. Once it has fully left on the left, it restarts at
     * the right edge. For example, with width 200 and text 300 wide, the offset runs from 10 down
     * to -301, then jumps to 200.
     */
    private static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height) {
        g.setClip(10, y, width, 20);
        int oldColor = g.getColor();
        g.setColor(0);
        int textWidth = GameCanvas.font.stringWidth(text);
        --maxLevel;
        if (maxLevel + textWidth < 0) {
            maxLevel = width;
        }

        g.drawString(text, 10 + maxLevel, y, 20);
        g.setColor(oldColor);
        GameCanvas.resetClip(g);
    }

    /**
     * Tiles frame 13 once per pixel of width, starting at x+3. End caps 11 and 12 sit at x and
     * x+1+width.
     */
    private static void drawSlider(Graphics g, int x, int y, int width) {
        for (int i = 0; i < width; ++i) {
            barSprite.drawFrame(g, 13, x + 3 + i, y - 2, false);
        }

        barSprite.drawFrame(g, 11, x, y, false);
        barSprite.drawFrame(g, 12, x + 1 + width, y, false);
    }

    /**
     * Each hero record is 13 values wide, and the tier is read at offset 6. Values 0..4 are
     * returned as they are, and anything else gives -1.
     */
    private static int getEyeTier(int index) {
        if (GameData.heroData[index * 13 + 6] == 0) {
            return 0;
        } else if (GameData.heroData[index * 13 + 6] == 1) {
            return 1;
        } else if (GameData.heroData[index * 13 + 6] == 2) {
            return 2;
        } else if (GameData.heroData[index * 13 + 6] == 3) {
            return 3;
        } else {
            return GameData.heroData[index * 13 + 6] == 4 ? 4 : -1;
        }
    }
}
