import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameMain {
    private static String[] lines;
    private static PagedText dialogBox;
    private static boolean active;
    private static boolean enabled;
    static boolean fullScreen;
    private static boolean actionPending;
    private static boolean actionConsumed;
    public static boolean discountEnabled = false;

    static int defaultIndex;


    static int displayMode = 1;
    private static int hoverIndex;
    private static int menuKind;
    private static int cursorX2;
    private static int cursorY;
    private static boolean selected;
    private static int itemCount2;
    private static int itemCount3;
    private static int pageIndex;
    private static String title;
    private static String[] itemLabels = new String[8];
    private static byte[] itemCodes = new byte[8];
    private static int animTick;

    private static Sprite cursor;
    private static SpriteSheet fillSprite;
    private static SpriteSheet charmIcon;
    private static Cursor canvasHost;

    private static int[] bounds = new int[6];
    private static int[] menuBounds = new int[6];

    private static void renderScreen(Graphics g) {
        GameCanvas.drawScreenBackground(g);
        if (menuKind == 2) {
            Hero upgradedCharmHero = Hero.getHeroAt(0, animTick);
            int upgradedCharmX = GameCanvas.centerX;
            int upgradedCharmY = GameCanvas.centerY;

            fillSprite.draw(g, 1, upgradedCharmX, upgradedCharmY, false);

            // Place the cursor on the slot chosen around the centre
            if (buttonStates[upgradedCharmHero.slot] == 0) {
                cursor.setPosition(upgradedCharmX, upgradedCharmY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[upgradedCharmHero.slot] == 1) {
                cursor.setPosition(upgradedCharmX - 45, upgradedCharmY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[upgradedCharmHero.slot] == 2) {
                cursor.setPosition(upgradedCharmX, upgradedCharmY + 45, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[upgradedCharmHero.slot] == 3) {
                cursor.setPosition(upgradedCharmX, upgradedCharmY - 45, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[upgradedCharmHero.slot] == 4) {
                cursor.setPosition(upgradedCharmX + 45, upgradedCharmY, false);
                cursor.draw(g, 0, 0);
            } else if (buttonStates[upgradedCharmHero.slot] == 6) {
                cursor.setPosition(upgradedCharmX, upgradedCharmY - 90, false);
                cursor.draw(g, 0, 0);
            }

            // Move between the slots with the direction keys
            if (buttonStates[upgradedCharmHero.slot] == 0) {
                if (GameCanvas.isKeyDown(32771)) {
                    buttonStates[upgradedCharmHero.slot] = 4;
                } else if (GameCanvas.isKeyDown(32770)) {
                    buttonStates[upgradedCharmHero.slot] = 1;
                } else if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 3;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 2;
                }
            } else if (buttonStates[upgradedCharmHero.slot] == 1) {
                if (GameCanvas.isKeyDown(32771)) {
                    buttonStates[upgradedCharmHero.slot] = 0;
                } else if (GameCanvas.isKeyDown(32770)) {
                    buttonStates[upgradedCharmHero.slot] = 4;
                } else if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 3;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 2;
                }
            } else if (buttonStates[upgradedCharmHero.slot] == 4) {
                if (GameCanvas.isKeyDown(32771)) {
                    buttonStates[upgradedCharmHero.slot] = 1;
                } else if (GameCanvas.isKeyDown(32770)) {
                    buttonStates[upgradedCharmHero.slot] = 0;
                } else if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 3;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 2;
                }
            } else if (buttonStates[upgradedCharmHero.slot] == 2) {
                if (GameCanvas.isKeyDown(32771)) {
                    buttonStates[upgradedCharmHero.slot] = 4;
                } else if (GameCanvas.isKeyDown(32770)) {
                    buttonStates[upgradedCharmHero.slot] = 1;
                } else if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 0;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 3;
                }
            } else if (buttonStates[upgradedCharmHero.slot] == 3) {
                if (GameCanvas.isKeyDown(32771)) {
                    buttonStates[upgradedCharmHero.slot] = 4;
                } else if (GameCanvas.isKeyDown(32770)) {
                    buttonStates[upgradedCharmHero.slot] = 1;
                } else if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 2;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 0;
                }
            } else if (buttonStates[upgradedCharmHero.slot] == 6) {
                // From slot 6 only up and down lead out; left, right or no key keep the cursor on
                // 6.
                if (GameCanvas.isKeyDown(32768)) {
                    buttonStates[upgradedCharmHero.slot] = 2;
                } else if (GameCanvas.isKeyDown(32769)) {
                    buttonStates[upgradedCharmHero.slot] = 3;
                }
            }

            if (GameCanvas.isKeyDown(32772)) {
                if (buttonStates[upgradedCharmHero.slot] >= 0) {
                    // The current slot state indexes itemCodes directly, so every state reachable
                    // here (0 to 4 and 6) must be below the itemCodes length of 8.
                    performAction(itemCodes[buttonStates[upgradedCharmHero.slot]]);
                }
                loadActions();
            }
        } else {
            drawPanelFrame(g, bounds[1], bounds[3], false);
            // Only the first four bounds are copied; menuBounds[4] and [5] keep whatever they held
            // before.
            System.arraycopy(bounds, 0, menuBounds, 0, 4);
            int textX = menuBounds[0] + (menuBounds[2] >> 1);
            int y = menuBounds[1] + 1;

            if (title != null) {
                drawOutlinedString(g, title, textX, y, 0xe1be77, 0x381001, 17);
                y += canvasHost.lineHeight;
            }

            g.setColor(0);

            for (int i = 0; i < itemCount2; i++) {
                if (defaultIndex == i) {
                    g.setColor(0xb96d2f);
                    // The highlight bar is inset 16 pixels on both sides and is as tall as the
                    // cursor image.
                    g.fillRect(menuBounds[0] + 16, y, menuBounds[2] - 32, GameCanvas.cursorImage.getHeight());
                }
                drawColoredText(g, itemLabels[i], y);
                y += canvasHost.lineHeight;
            }

            // A negative defaultIndex means no row is selectable, so the list ignores the arrow
            // keys and confirm does nothing.
            if (defaultIndex >= 0) {
                defaultIndex = navigate(defaultIndex, 0, itemCount2, 1);
            }

            if (GameCanvas.isKeyDown(32772)) {
                // Confirm is ignored while the hero is busy, but the actions are still reloaded.
                if (defaultIndex >= 0 && !Hero.busy) {
                    performAction(itemCodes[defaultIndex]);
                }
                loadActions();
            }
        }

    }

    // Draws the text with a one-pixel outline in the first colour
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int outlineColor, int color, int anchor) {
        // The four shifted copies are drawn before the main text so that the text stays on top.
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * mask bit 1 enables up and down, bit 2 left and right; when both are set and keys from each
     * pair are held, the horizontal step wins.
     */
    private static int navigate(int current, int min, int max, int mask) {
        int step = 0;

        if ((mask & 1) != 0) {
            if (GameCanvas.isKeyDown(32768)) {
                step = -1;
            } else if (GameCanvas.isKeyDown(32769)) {
                step = 1;
            }
        }

        if ((mask & 2) != 0) {
            if (GameCanvas.isKeyDown(32770)) {
                step = -1;
            } else if (GameCanvas.isKeyDown(32771)) {
                step = 1;
            }
        }

        // The position only changes on a step, and the result is passed through wrapRange with the
        // given bounds.
        return step != 0 ? MathUtil.wrapRange(current + step, min, max) : current;
    }

    private static int[] buttonStates = new int[4];

    private static void performAction(int action) {

        hoverIndex = action;
        switch (action) {
            case 4:
                int priceToBuy = GameData.itemStats[animTick + 7 ];
                // Discount price is 80% of the base: (price << 3) / 10 is price * 8 / 10, so 125
                // becomes 100; integer division rounds down.
                if (discountEnabled) priceToBuy = (priceToBuy << 3) / 10;
                // The purchase only happens when the hero has enough gold; otherwise nothing
                // changes, but actionPending is still set below because action is non-zero.
                if (priceToBuy <= Hero.gold){
                    Hero.gold -= priceToBuy;
                    // Each item occupies 13 entries in itemStats, so dividing the entry offset by
                    // 13 gives the stat index that is raised.
                    int upgradedItem = animTick / 13;
                    Hero.adjustStat(upgradedItem, 1);
                }
                break;
            case 5:
                int priceToSell = GameData.itemStats[animTick + 7];
                // Items whose entry at offset 6 equals 3 sell back for a tenth of the price, all
                // others for half; 125 gives 12 or 62.
                if (GameData.itemStats[animTick + 6] == 3) {
                    Hero.gold += priceToSell /10;
                } else {
                    Hero.gold += priceToSell / 2;
                }
                // Selling always lowers the stat by one and always pays out; there is no check
                // that the stat is above zero.
                int upgradeReduceItem = animTick / 13;
                Hero.adjustStat(upgradeReduceItem, -1);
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
        // Ids count through ParseTable2 first, then ParseTable, then SpriteTable; any id past the
        // first two tables goes to the third, and a negative id indexes ParseTable2 directly.
        if (id < ParseTable2.table.length) {
            return ParseTable2.table[id];
        } else if (id >= ParseTable2.table.length && id < ParseTable2.table.length + ParseTable.entries.length) {
            return ParseTable.entries[id - ParseTable2.table.length];
        } else {
            return SpriteTable.entries2[id - ParseTable2.table.length - ParseTable.entries.length];
        }
    }

    public static void open(int id) {
        active = true;
        TileMap.updateEnabled = false;
        cursorX2 = id;
        cursorY = 0;
        bounds[0] = 6;
        bounds[1] = 0;
        bounds[2] = GameCanvas.screenWidth - 6;
        bounds[3] = GameCanvas.screenHeight - 3;
        bounds[4] = 0;
        // The dialog area is two text lines tall plus 30 pixels of padding.
        bounds[5] = (canvasHost.lineHeight << 1) + 30;
        // Bit 1024 in the first word of the entry disables the screen; the same test is repeated
        // after the dialog text is added, with cursorY still 0.
        enabled = (getEntry(cursorX2)[cursorY] & 1024 ) == 0;
        GameScreen.dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 12, bounds[2] - 16, canvasHost.lineHeight << 1, 0);
        GameScreen.dialogBox.reset();
        GameScreen.dialogBox.columns = GameScreen.dialogBox.lineHeight << 1;
        GameScreen.dialogBox.centerContent = false;
        // Word 2 of the entry selects the text shown in the dialog box.
        GameScreen.dialogBox.addLine(GameMain.texts[(getEntry(cursorX2))[2]], false);
        enabled = (getEntry(cursorX2)[0] & 1024 ) == 0;
        Hero hero;
        // Word 3 holds a hero id, or -1 for none, and word 4 is passed as the action argument; the
        // action only plays when the lookup finds a hero.
        if(getEntry(cursorX2)[cursorY + 3 ] != -1 && (hero = (Hero)Hero.lookup(getEntry(cursorX2)[cursorY + 3])) != null) {
            hero.playAction(178,getEntry(cursorX2)[cursorY + 4 ], false, true);
        }
        // The current key state is kept as the previous one before it is replaced, so the key that
        // opened the screen does not count as a fresh press.
        GameCanvas.lastKeys = GameCanvas.keyState;
        GameCanvas.keyState = monsterSpawns[4];
    }


    public static void setFullScreen(boolean fullScreen, int displayMode) {
        GameScreen.fullScreen = fullScreen;
        TileMap.setDrawMode(fullScreen);
        itemCount3 = 0;
        pageIndex = 0;
        // Switching the display mode clears the item count, the page and the tick counter, so
        // paging restarts from the first page.
        tickCounter = 0;
    }

    private int animFrame;

    /**
     * The angle must already be between 0 and the table length; unlike getCosine there is no
     * wrapping.
     */
    public static int getSine(int x2) {
        return sinTable [x2];

    }

    public static short getCosine (int x2) {
        // Cosine is read as the sine 90 degrees further on, wrapped into the 0 to 359 range of the
        // table, so 300 reads entry 30.
        int temp = (x2 + 90) % 360;
        return sinTable[temp];
    }

    private static short[] sinTable;

}
