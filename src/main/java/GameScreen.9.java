import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameMain {
    private static Cursor canvasHost;
    private static String infoText;
    static boolean busy;
    private static String title;
    private static String[] itemLabels = new String[8];
    private static byte[] itemCodes = new byte[8];
    private static int animTick;
    private static int itemCount2;
    private static int menuKind;
    private static int[] bounds = new int[6];
    static int defaultIndex;
    private static int hoverIndex;
    private static int cursorY;
    static int cursorMode = 0;

    /**
     * Builds infoText for the selected row of a shop, bag or skill list; mode 1 means the player's
     * own items, which show a sell price instead of a buy price.
     */
    private static void describeItem(PagedText list, int mode) {
        int selected;
        if ((selected = list.getSelectedIndex()) == -1) {
            infoText = "";
            return;   //如果没选中任何道具，则功能描述域为空
        }
        // Cell 0 of the row holds the start offset of this item's record in GameData.itemData;
        // every field below is read relative to it.
        int base = list.getCell(selected, 0);
        String text = "";
        switch (GameData.itemData[base + 6]) {   //按道具类型显示说明
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                //先显示售价
                if (mode == 1) {//如果是我的物品界面 则显示卖出价
                    // Equipment sells back at half price by shifting right one bit, e.g. price 150
                    // sells for 75; odd prices round down.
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
                if (mode == 1) {//如果是我的物品界面 则显示卖出价
                    // Medicine sells back at a tenth of its price with integer division, e.g.
                    // price 25 sells for 2, and anything under 10 sells for 0.
                    text = "卖价:" + (GameData.itemData[base + 7] / 10);
                } else {
                    text = "价格:" + GameData.itemData[base + 7];
                }
                // A nonzero offset 10 marks a cure item, which shows only the cured state and
                // skips the restore percentages.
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
            // Negative types are skills, so offset 7 is read as the energy cost rather than a
            // price.
            case -2:
                text = "耗真气:" + GameData.itemData[base + 7];   //主动群攻技能
                switch (GameData.itemData[base + 11]) {   //不同类型技能 显示使用后的效果
                    case 0:   //加血或减血
                        if (GameData.itemData[base] > 0) {   //加血技能
                            text = text + " 使己方全体加血" + GameData.itemData[base] + "%";
                        } else {   //减血技能
                            // Damage skills store a negative percentage at offset 0, and the sign
                            // is flipped for display, e.g. -30 shows as 30%.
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
            // An effect index of -1 blanks the whole text, including the price already built, for
            // types 0 to 2; any other index appends the matching entry of texts.
            text = GameData.itemData[base + 5] == -1 ? "" : text + " " + texts[GameData.itemData[base + 5]];
        }
        infoText = text;
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, measured per character, so it works
     * for Chinese text without spaces. Null or empty text gives an empty array.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        if (text != null && !text.equals("")) {
            int limit = maxWidth;   //用像素来计算行宽
            int lines = 1;
            int lineWidth = 0;
            int len = text.length();
            for (int i = 0; i < len; i++) {
                // The first pass only counts lines so the arrays can be sized exactly. The
                // character that overflows starts the next line, and its width seeds the new
                // line's width.
                if ((lineWidth += font.charWidth(text.charAt(i))) > limit) {
                    lines++;
                    lineWidth = font.charWidth(text.charAt(i));
                }
            }
            String[] str = null;
            if (lines == 1) {   //刚好处理成一行
                str = new String[1];
                str[0] = text;
                return str;
            }
            str = new String[lines];   //有多行
            int[] starts = new int[lines];
            int cur = 0;
            int width = 0;
            for (int j = 0; j < len; j++) {
                // The second pass must repeat the first pass's rule exactly, or starts[] and the
                // line count would disagree. starts[0] stays 0 from array creation.
                if ((width += font.charWidth(text.charAt(j))) > limit) {
                    cur++;
                    starts[cur] = j;
                    width = font.charWidth(text.charAt(j));
                }
            }
            for (int j = 0; j < lines - 1; j++) {
                str[j] = text.substring(starts[j], starts[j + 1]);
            }
            str[lines - 1] = text.substring(starts[lines - 1]);
            return str;
        }
        return new String[0];
    }

    private static void drawInfo(Graphics graphics) {
        GameCanvas.drawFrame(graphics);
        String[] lines = wrapText(infoText, GameCanvas.screenWidth - 20, GameCanvas.font);
        for (int i = 0; i < lines.length; i++) {
            // Lines are drawn from a fixed offset above the bottom edge, 121 pixels up, one font
            // height apart; anchor 20 is TOP|LEFT.
            graphics.drawString(lines[i], 10, GameCanvas.screenHeight - 100 - 21 + i * GameCanvas.font.getHeight(), 20);
        }
    }

    private static void openMenu(int kind, int tickValue, int textIndex) {
        animTick = tickValue;
        int i;
        for (i = 0; i < cmdLayout[kind].length; i += 2) {
            // Each layout row is pairs of (label index into actionLabels, action code). i stops at
            // the row length, so i >> 1 is the item count; an odd-length row would read past its
            // end at i + 1. Rows longer than 16 entries would overflow the 8-slot itemLabels and
            // itemCodes.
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

    /**
     * Shows a popup of count entries taken from itemLabels. A negative defaultSel makes the box
     * full screen width, otherwise 220 pixels wide, and the box is centred on the screen.
     */
    private static void showMenu(int count, String menuTitle, int defaultSel, int kind) {
        GameCanvas.resetLayout();
        menuKind = kind;
        title = menuTitle;
        itemCount2 = count;
        if (count == 1) {   //说明是消息框 那字体大一点
            // A single-entry message box uses the font height per row, while menus use the host's
            // lineHeight; the title, if present, adds one row, and 2 pixels go to the border.
            bounds[3] = (itemCount2 + (menuTitle != null ? 1 : 0)) * GameCanvas.font.getHeight() + 2;
        } else {
            bounds[3] = (itemCount2 + (menuTitle != null ? 1 : 0)) * canvasHost.lineHeight + 2;
        }
        bounds[2] = defaultSel < 0 ? GameCanvas.screenWidth : 220;
        bounds[0] = GameCanvas.centerX - (bounds[2] >> 1);
        bounds[1] = GameCanvas.centerY - (bounds[3] >> 1);
        bounds[4] = 0;
        bounds[5] = 0;
        // busy is set and map updates are turned off while the popup is open.
        busy = true;
        defaultIndex = defaultSel;
        hoverIndex = -1;
        TileMap.updateEnabled = false;
    }

    public static int expMultiplier = 1;

    /**
     * Fills itemLabels with one reward page: kind 0 is experience for one hero, 1 is gold, 2 is an
     * item at rewards[index], and 3 is each hero's unspent potential.
     */
    private static void showRewards(int index, int kind) {
        int n;
        switch (kind) {
            case 0: {
                Hero hero = Hero.heroes[0][index];
                title = texts[hero.nameIndex(8)];
                // Experience is split evenly among the party with integer division, e.g. 100
                // shared by 3 heroes gives each 33.
                int gain = Hero.rewards[0] / Hero.partySize[0];
                if (hero.stats[0] > Hero.levelCap) {
                    gain = 0;
                } else if (hero.stats[0] == Hero.levelCap && Hero.locked) {
                    gain = 0;
                }
                n = 1;
                // Heroes at or above the level cap whose experience would pass the cap's table
                // value get a notice instead of experience, unless the lock is lifted; the tip is
                // shown only once, while isAutoMode is still true.
                if ((hero.stats[0] >= Hero.levelCap && hero.stats[1] + gain * expMultiplier > GameData.expTable[Hero.levelCap] && !Hero.locked) || (hero.stats[0] > Hero.levelCap && !Hero.locked)) {
                    // 首次达到等级上限时提示一次
                    if (isAutoMode) {
                        isAutoMode = false;
                        int tip = 18;
                        showTip(18);
                    }
                    itemLabels[0] = "达等级上限,右软键商城解除";
                    break;
                }
                itemLabels[0] = "获得经验" + (expMultiplier == 2 ? gain + "*" + expMultiplier : gain + "") + "点";
                int oldLevel = hero.stats[0];
                // Records potential before levelling up so that the kind 3 page can show how much
                // potential this level-up gained.
                hero.spentPotential = hero.potential;
                int newLevel;
                if ((newLevel = hero.levelUp(gain * expMultiplier)) > 0) {
                    n++;
                    itemLabels[1] = "升级到" + newLevel + "级";
                    int[] newSkills;
                    if ((newSkills = hero.getNewSkills(oldLevel, newLevel)) != null && newSkills.length != 0) {
                        int count = newSkills.length;
                        // A zero entry in newSkills ends the list early. Each skill adds one row
                        // from index 2, so more than 6 skills would overflow itemLabels.
                        for (int k = 0; k < count && newSkills[k] != 0; k++) {
                            n++;
                            // The record offset is the skill id times 13, the record size in
                            // itemData; the r and g markers around the name switch text colour.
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
                // Gold is added to the purse at the moment the notice is built, so calling this
                // twice pays twice.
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
                int heroCount = Hero.partySize[0];
                for (int i = 0; i < heroCount; i++) {
                    int diff;
                    // Only heroes whose potential rose since spentPotential was recorded get a
                    // row; the closing hint row is always added, so the page is never empty.
                    if ((diff = Hero.getHero(0, i).potential - Hero.getHero(0, i).spentPotential) > 0) {
                        itemLabels[n++] = "r" + texts[Hero.getHero(0, i).nameIndex(8)] + "g获得" + diff + "点潜能";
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
        // Each task takes two entries in texts starting at 248; the first of the pair is the
        // update text, e.g. index 3 reads texts[254].
        itemLabels[0] = texts[248 + (index << 1)];
        showMenu(1, title, -1, -1);
    }

    public static void showMessage(String message) {
        itemLabels[0] = message;
        showMenu(1, null, -1, -1);
    }

    public static void showDialog(String title, String first, String second) {
        itemLabels[0] = first;
        itemLabels[1] = second;
        // A default selection of 0 gives a two-choice dialog of width 220 with the first option
        // preselected.
        showMenu(2, title, 0, -1);
    }

    private int animFrame;
    private static boolean isAutoMode = true;
}
