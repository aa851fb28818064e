import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameMain {

    private static String[] labels;
    private static DialogBox dialogBox;
    private static boolean dialogDirty;
    static boolean busy;
    private static int cursorY;
    private static int slotIndex;
    private static int pageIndex;
    static int counter;
    private static int fadeAlpha;
    private static int itemCount;
    static int currentIndex = 0;
    static int defaultLevel = 2;
    private int extraValue;
    private static int[] buttonAreas = new int[]{0, 18, 18, 24, 24, 18, 30, 16, 0};
    private static String[][] TextData = new String[][]{{"[ ", "] ", "{ ", "} "}, {"武器", "盔甲", "坐骑"}};
    static int lastSelectedIndex = -1;
    private static int scrollStep;

    /**
     * The record layout read here is: base is the percent value (positive heals our side, negative
     * damages theirs), +4 is the name index, +6 is the target (-2 all, -1 single), +7 is the cost,
     * +11 is the effect code, and +12 is the variant. For example, a value of -30 reads as 30%
     * damage.
     */
    private static String buildSkillText(int base) {
        String buttonText = "" + texts[data.values[base + 4]];
        buttonText += " 耗真气" + data.values[base + 7];
        switch (data.values[base + 6]) {
            case -2: {
                short code = data.values[base + 11];
                // A nonzero effect code replaces the plain heal or damage text. The percent
                // appears only for variant 2 of codes 3 and 4.
                if (code != 0) {
                    if (code == 1) {
                        buttonText += " 己方全体增强攻击2回合";
                    } else if (code == 2) {
                        buttonText += " 己方全体增强防御2回合";
                    } else if (code == 3) {
                        switch (data.values[base + 12]) {
                            case 1:
                                buttonText += " 专门技能,使对方全体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                buttonText += data.values[base] > 0
                                        ? " 使己方全体加血" + data.values[base] + "%"
                                        : " 使对方全体伤害" + (-data.values[base]) + "%";
                                buttonText += " 附加技能,使对方全体中毒3回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    } else if (code == 4) {
                        switch (data.values[base + 12]) {
                            case 1:
                                buttonText += " 专门技能,使对方全体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                buttonText += data.values[base] > 0
                                        ? " 使己方全体加血" + data.values[base] + "%"
                                        : " 使对方全体伤害" + (-data.values[base]) + "%";
                                buttonText += " 附加技能,使对方全体昏睡2回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (data.values[base] > 0) {
                    buttonText += " 使己方全体加血" + data.values[base] + "%";
                    break;
                }
                buttonText += " 使对方全体伤害" + (-data.values[base]) + "%";
                break;
            }
            case -1: {
                short code = data.values[base + 11];
                if (code != 0) {
                    if (code == 1) {
                        buttonText += " 己方单体增强攻击2回合";
                    } else if (code == 2) {
                        buttonText += " 己方单体增强防御2回合";
                    } else if (code == 3) {
                        switch (data.values[base + 12]) {
                            case 1:
                                buttonText += " 专门技能,使对方单体中毒3回合(成功率15%)";
                                break;
                            case 2:
                                buttonText += data.values[base] > 0
                                        ? " 使己方单体加血" + data.values[base] + "%"
                                        : " 使对方单体伤害" + (-data.values[base]) + "%";
                                buttonText += " 附加技能,使对方单体中毒3回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    } else if (code == 4) {
                        switch (data.values[base + 12]) {
                            case 1:
                                buttonText += " 专门技能,使对方单体昏睡2回合(成功率15%)";
                                break;
                            case 2:
                                buttonText += data.values[base] > 0
                                        ? " 使己方单体加血" + data.values[base] + "%"
                                        : " 使对方单体伤害" + (-data.values[base]) + "%";
                                buttonText += " 附加技能,使对方单体昏睡2回合(成功率5%)";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (data.values[base] > 0) {
                    buttonText += " 使己方单体加血" + data.values[base] + "%";
                    break;
                }
                buttonText += " 使对方单体伤害" + (-data.values[base]) + "%";
                break;
            }
            default:
                break;
        }
        return buttonText;
    }

    private static void loadActions() {
        busy = false;
        TileMap.updateEnabled = true;
    }

    private static void loadSounds() {
        pageIndex = 7;
        fadeAlpha = 0;
        counter = 0;
        slotIndex = 0;
        Hero.setMode(0, 7);
        Hero.reset();
        GameScreen.showRewards(slotIndex, 0);
    }

    private static void finishRound() {
        Hero.clear();
        pageIndex = 8;
        fadeAlpha = 0;
        counter = 0;
        slotIndex = 0;
    }

    private static void drawDamageNumbers(Graphics graphics, Hero hero, int index) {
        if (hero == null) {
            return;
        }
        if (index <= 0) {
            return;
        }
        // Flipped units draw their numbers further left (-45 instead of -10) so the text stays
        // beside the sprite.
        int x = hero.posX - TileMap.viewX + (hero.flipped ? -45 : -10);
        // Indices of 9 or more push the text 500 pixels down. The buttonAreas offset applies only
        // to the non-player side with an index below 9. Otherwise entry 0, which is 0, is used.
        int y = hero.posY - TileMap.slideY - 50 + (index >= 9 ? 500 : 0)
                - buttonAreas[!Hero.playerSide && index < 9 ? index % 9 : 0];
        // Positive hpChange draws with a "j" prefix, and negative hpChange draws its magnitude
        // with an "a" prefix. The MP line goes 30 pixels lower.
        if (hero.hpChange != 0) {
            if (hero.hpChange > 0) {
                String text = "j" + hero.hpChange;
                fonts[3].drawString(text, graphics, x, y, 20);
            } else if (hero.hpChange < 0) {
                String text = "a" + (-hero.hpChange);
                int width = fonts[2].layoutString(text);
                // Every third player-side index uses font 5 instead of font 2. The width is
                // measured with font 2 in both cases.
                fonts[Hero.playerSide && index % 3 == 0 ? 5 : 2].drawString(text, graphics, x + (width >> 1), y, 3);
            }
        }
        if (hero.mpChange != 0) {
            String text = hero.mpChange < 0 ? "a" + (-hero.mpChange) : "j" + hero.mpChange;
            fonts[3].drawString(text, graphics, x, y + 30, 20);
        }
    }

    /**
     * If force is false and slot 0 finds a unit, that unit is taken directly. Otherwise the round
     * is over: buffs on side 1 and poison on side 0 tick down. Page 100 is used while side 1 still
     * has a free slot, and page 0 when it has none.
     */
    private static Hero pickActiveUnit(boolean force) {
        int index = Hero.findSlot(0, tickCounter, (byte) 4, 0);
        if (!force && index != -1) {
            pageIndex = 0;
            tickCounter = index;
        } else {
            if (Hero.findFree(1, (byte) 4) == -1) {
                tickCounter = Hero.findFree(0, (byte) 4);
                pageIndex = 0;
                tickBuffTimers(1);
                tickPoisonEffects(0);
            } else {
                tickCounter = 0;
                itemCount = Hero.findFree(1, (byte) 4);
                pageIndex = 100;
                tickBuffTimers(1);
                tickPoisonEffects(0);
            }
        }
        Hero.refresh(1);
        Hero.refresh(0);
        // Both sides are refreshed before the chosen unit is returned, so the caller sees updated
        // state.
        return Hero.getHero(0, tickCounter);
    }

    /**
     * The buff stays active for the turn where buffTurns reaches 0. It ends only when buffTurns
     * drops below 0, which also clears statusValue.
     */
    private static void tickBuffTimers(int side) {
        for (int i = 0; i < Hero.counts[side]; ++i) {
            Hero hero = Hero.getHero(side, i);
            if (!hero.buffed) continue;
            --hero.buffTurns;
            if (hero.buffTurns >= 0) continue;
            hero.buffed = false;
            hero.statusValue = 0;
        }
    }

    private static void tickPoisonEffects(int side) {
        for (int i = 0; i < Hero.counts[side]; i++) {
            Hero hero = Hero.getHero(side, i);
            if (!hero.poisoned) continue;
            hero.poisonTurns--;
            // An expiring poison does no damage on its final tick.
            if (hero.poisonTurns < 0) {
                hero.poisoned = false;
                hero.statusValue = 0;
                continue;
            }
            // poison takes 10% of both stats each round
            hero.setStat(15, -hero.getStat(15) * 10 / 100);
            // Integer division rounds toward zero, so a stat below 10 loses nothing. For example,
            // 95 loses 9.
            hero.setStat(10, -hero.getStat(10) * 10 / 100);
        }
    }

    private static void drawDialog(Graphics graphics, String leftText, String rightText, String centerText, boolean autoCenter) {
        // The box is rebuilt only when dialogDirty is set. Later frames repaint the cached layout,
        // so changing leftText has no effect until the flag is set again.
        if (dialogDirty) {
            dialogDirty = false;
            if (dialogBox == null) {
                dialogBox = new DialogBox(20, 0, GameCanvas.font);
            }
            dialogBox.setBounds(10, 10, GameCanvas.width - 20, GameCanvas.height - dialogBox.lineHeight - 20, 10);
            dialogBox.reset();
            dialogBox.setAlignment(17);
            dialogBox.addLine(leftText, false);
        }
        GameCanvas.setAlpha(0);
        graphics.setColor(0xFFFFFF);
        dialogBox.paint(graphics, false);
        GameCanvas.paintBackground(graphics);
        drawOutlinedText(graphics, rightText, 2, GameCanvas.height - dialogBox.lineHeight, 0xE1BE77, 3674113, 20);
        drawOutlinedText(graphics, centerText, GameCanvas.width - 2, GameCanvas.height - dialogBox.lineHeight, 0xE1BE77, 3674113, 24);
    }

    public static String getSkillName(int base) {
        short code;
        // A name index of -1 means the record has no name, so an empty string is returned.
        if ((code = data.values[base + 4]) == -1) {
            return "";
        }
        return texts[code];
    }

    public static String describeAttributes(int base) {
        StringBuffer buffer = new StringBuffer(30);
        // Only the first four stats are listed, using the bracket labels in TextData[0]. Zero
        // values are skipped, so an all-zero record yields an empty string.
        for (int i = 0; i < 4; ++i) {
            short statValue = data.values[base + i];
            if (statValue == 0) {
                continue;
            }
            buffer.append(TextData[0][i]);
            if (statValue > 0) {
                buffer.append("+");
            }
            buffer.append(statValue);
            buffer.append("  ");
        }
        return buffer.toString();
    }

    public static void loadTexts() {
        lastSelectedIndex = 0;
        scrollStep = GameCanvas.width >> 4;
        TileMap.updateEnabled = false;
    }

    /**
     * Wipe transition driven by lastSelectedIndex, which grows by scrollStep (a sixteenth of the
     * width) each frame. On a 240-wide screen the step is 15, so bars cover the screen after 16
     * frames, the sprite animation starts on the frame that reaches 240, and the wipe ends once
     * the value reaches 480, after 32 frames.
     */
    private static void drawScrollTransition(Graphics g) {
        lastSelectedIndex += scrollStep;
        GameCanvas.paintBackground(g);
        g.setColor(0x000000);
        // Adding 8 before dividing gives one extra row. This way a height that is not a multiple
        // of 8 still has its last partial band covered.
        int rows = (GameCanvas.height + 8) / 8;
        for (int row = 0; row < rows; ++row) {
            // even rows slide in from the left, odd rows from the right
            if ((row & 1) == 0) {
                // The width is widened by scrollStep so adjacent frames overlap and no gap shows
                // between bars.
                g.fillRect(lastSelectedIndex - GameCanvas.width, row << 3, GameCanvas.width + scrollStep, 8);
                continue;
            }
            g.fillRect(GameCanvas.width - lastSelectedIndex, row << 3, GameCanvas.width + scrollStep, 8);
        }
        if (lastSelectedIndex < GameCanvas.width) {
            return;
        }
        // This holds for exactly one frame, the one that first reaches the width, so the animation
        // is started only once.
        if (lastSelectedIndex < GameCanvas.width + scrollStep) {
            Hero.fillSprite.playAnimation();
            return;
        }
        if (lastSelectedIndex < GameCanvas.width << 1) {
            return;
        }
        // Resetting to -1 marks the transition as finished and lets the map update again.
        // loadTexts turned updating off, and it set the value to 0.
        lastSelectedIndex = -1;
        TileMap.updateEnabled = true;
    }
}
