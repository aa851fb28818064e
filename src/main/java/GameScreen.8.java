import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameMain {
  static final int SCENE = 4;
  static final int PICK = 5;
  static final int MENU = 6;
  static final int SHOP = 7;
  static final int ATK = 8;
  static final int LVUP = 9;
  static final int TASK = 11;
  static final int TALK = 12;
  static final int QUIT = 14;
  static final int OVER = 15;
  static final int MSG = 16;
  static final int SERVE = 18;
  static final int BUY = 19;
  public static final String[] SaveSlotKeys = new String[] {"zhxsg_0", "zhxsg_1", "zhxsg_2"};

  static final int LIST = 0;
  
  private static String[] labels;
  private static Sprite fontSmall;
  private static Sprite fontMedium;
  private static Sprite cursorIcon;
  private static Sprite bigPortrait;
  private static Sprite fontHint;
  private static Sprite cursor;
  
  private static SpriteSheet barSprite;
  private static SpriteSheet fillSprite;
  static SpriteSheet itemIcons;
  
  private static SpriteSheet battleSheet;
  private static SpriteSheet armorIcon;
  
  private static SpriteSheet effect2;
  private static SpriteSheet bootIcon;
  private static SpriteSheet buttonSheet;
  
  private static SpriteSheet effect5;
  
  private static SpriteSheet amuletIcon;
  private static SpriteSheet charmIcon;
  
  private static Image logoImage2;
  static Image bgImage;
 
  static Image loadingBarFg;
  private static int[] panelBounds = new int[4];
  private static PagedText dialogBox;
  private static Cursor canvasHost;
  private static boolean dialogDirty;
  private static String infoText;
  private static int cursorX2;
  private static int cursorY2;
  private static int itemCount3;
  static int selectedIndex;
  static int menuState;
  
  
  private static int introStep;
  
  private static int hintTimer;
  private static int resetCounter;
  private static boolean actionPending;
  private static boolean actionConsumed;
  static int currentScreen = 23;
  static int cursorMode = LIST;
  private static boolean inMainMenu = false;
  private static int chooseIndex;
  private static int battleTurn;
  private static int maxLevel = 10;
  private static int cursorY;
  private int animFrame;
  private static int lastColor = 0;
  private static String[] mainCommands = new String[] {"买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于"};
  private static int[] axisValues = new int[4];
  
  private static int cursorX;
  
  
  
  private void startLoader(String url) {
    UrlOpenThread thread;
    (thread = new UrlOpenThread(this, url)).start();
  }

  // 'r' and 'g' in the text switch the colour to red or green and are not drawn
  private static void drawColoredText(Graphics graphics, String text, int y) {
    int str = 0;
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
        drawOutlinedText(graphics, String.valueOf(text.charAt(i)), (GameCanvas.canvasWidth - widthSum >> 1) + str, y, 14794359, lastColor, 20);
        str += GameCanvas.font.charWidth(text.charAt(i)) + 1;
        i++;
    }
  }
 
  private static void updateMenuState(int state, int extra) {
    menuState = state;
    
    l1: {
        // State -3 always starts a new game; state -2 tries to resume from the save slot first.
        // Any other state leaves menuState as given and only acts if it is already -1.
        if (state != 0xFFFFFFFD) {
          if (menuState != 0xFFFFFFFE) {
            break l1;
          }

          // Slot index comes from saveVersion; a failed load (false) falls through to the
          // fresh-start reset below instead of switching screens.
          if (Hero.tryLoad(SaveSlotKeys[saveVersion], 2, 1, null)) {
            selectedIndex = (Hero.saveData[1]);
            pendingScene = (Hero.saveData[2]);
            GameScreen.switchScreen(PICK);
            break l1;
          }
        }
      
          Hero.reset();
          Hero.eventQueue.removeAllElements();
          selectedIndex = 0;
          // Setting -1 here makes the check below pick the start scene for index 0, so both a new
          // game and a failed load end on the PICK screen.
          menuState = 0xFFFFFFFF;
    }
    
    if (menuState == 0xFFFFFFFF) {
        // startPositions is indexed by selectedIndex, so selectedIndex must stay within its row
        // count whenever menuState is -1.
        pendingScene = startPositions[selectedIndex][0];
        GameScreen.switchScreen(PICK);
    }
  }

  public static void setScreen(int screen) {
    switchScreen(screen);
  }

  private static void switchScreen(int screen) {
    // One-time setup of the shared sprites and list widgets, keyed on fontSmall being null; every
    // later SCENE switch skips this block. The inner null checks keep each sheet from being
    // recreated if it already exists.
    if (screen == SCENE && fontSmall == null) {
      barSprite = (fontSmall = Sprite.create(205, 0xFFFFFFFF, 0, 0)).sheet;
      fontSmall.setOffset(38, 15);
      if (fontHint == null) {
        fontHint = Sprite.create(204, 0, 0, 0);
      }
      
      if (cursor == null) {
        cursor = Sprite.create(204, 2, 0, 0);
      }
      
      if (fillSprite == null) {
        fillSprite = fontHint.sheet;
      }
      
      if (battleSheet == null) {
        prepareSheet((battleSheet = actions[Sprite.indexOf(183)]).sheet);
        prepareSheet((armorIcon = actions[Sprite.indexOf(184)]).sheet);
        prepareSheet((effect2 = actions[Sprite.indexOf(185)]).sheet);
        prepareSheet((bootIcon = actions[Sprite.indexOf(186)]).sheet);
        prepareSheet((buttonSheet = actions[Sprite.indexOf(187)]).sheet);
        prepareSheet((effect5 = actions[Sprite.indexOf(188)]).sheet);
        prepareSheet((amuletIcon = actions[Sprite.indexOf(189)]).sheet);
        prepareSheet((charmIcon = actions[Sprite.indexOf(190)]).sheet);
      }
      
      if (bigPortrait == null) {
        fontMedium = Sprite.create(174, 0, 0, 0);
        bigPortrait = Sprite.create(174, 4, 0, 0);
        cursorIcon = Sprite.create(174, 0, 0, 0);
      }
      
      if (itemIcons == null) {
        itemIcons = actions[Sprite.indexOf(177)];
      }
      
      prepareSheet(itemIcons.sheet);
      // The list widget is rebuilt on each first-time SCENE entry and takes the bar sheet created
      // just above, so fontSmall must be set before this line.
      canvasHost = new Cursor(128, barSprite, triggers[1], GameCanvas.font);
      
      if (dialogBox == null) {
        dialogBox = new PagedText(20, 0, GameCanvas.font);
      }
    }
    
    switch (screen) {
    case SCENE:
        GameScreen.playSound(0, -1);
        if (logoImage2 == null) {
            logoImage2 = GameCanvas.loadResource("/res/splash.png");
        }
        
        GameCanvas.activeImage = monsterSpawns[0];
        break;
        
    case PICK:
        GameScreen.resetLoader();
        logoImage2 = null;
        if (bgImage == null) {
            bgImage = GameCanvas.loadResource("/res/loadingB.png");
        }
        if (loadingBarFg == null) {
            loadingBarFg = GameCanvas.loadResource("/res/loadingF.png");
        }
        // randomRange is called with length - 1 as the upper bound, so tipTexts must not be empty.
        String tip = tipTexts[MathUtil.randomRange(0, tipTexts.length - 1)];
        
        // charWidth is how many wide glyphs fit in one line, using the width of one CJK character
        // minus a 10 pixel margin. Example: a 240 pixel canvas and 16 pixel glyphs give 230 / 16 =
        // 14 per line.
        int charWidth = (GameCanvas.canvasWidth - 10) / GameCanvas.font.stringWidth("游");
        int lineCount;
        int temp2 = 0;
        // The 'r' and 'g' colour markers are not drawn, so they are left out of the visible length
        // used to count lines.
        for (int k = 0; k < tip.length(); k++) {
            if ((tip.charAt(k) == 'r') || (tip.charAt(k) == 'g')) {
                continue;
            }
            temp2++;
        }
        
        // Ceiling division: 30 visible characters at 14 per line give 3 lines.
        if (temp2 % charWidth == 0) {
            lineCount = temp2 / charWidth;
        } else {
            lineCount = temp2 / charWidth + 1;
        }
        
        String[] temp3 = new String[lineCount];
        for (int j = 0; j < lineCount; j++) {
            if (j < lineCount - 1) {
                // Line breaks are cut from the raw string, markers included, while lineCount came
                // from the visible count. A tip with markers may therefore split at other places
                // than the count assumes.
                temp3[j] = tip.substring(j * charWidth, (j + 1) * charWidth);
            } else {
                temp3[j] = tip.substring(j * charWidth, tip.length());
            }
        }
        
        GameScreen.labels = temp3;
        // The splash image reference was dropped above; the collection asks the VM to free it
        // before the loading screen images are used.
        System.gc();
        introStep = -1;
        break;
        
    case MENU:
        if (GameScreen.currentScreen == MSG) {
            GameScreen.inMainMenu = true;
        }
        GameCanvas.activeImage = monsterSpawns[0];
        break;
        
    // SHOP resets the list state and returns early, so currentScreen becomes MENU rather than
    // SHOP, and the refresh at the end of the method is skipped.
    case SHOP:
        GameScreen.actionPending = true;
        GameScreen.actionConsumed = true;
        tickCounter = 0;
        battleTurn = 0;
        maxLevel = 10;
        infoText = "";
        GameCanvas.activeImage = monsterSpawns[0];
        GameScreen.currentScreen = MENU;
        GameScreen.inMainMenu = true;
        cursorX = 0;
        cursorY = 0;
        TileMap.updateEnabled = false;
        return;
        
    case ATK:
    case LVUP:
        GameScreen.actionPending = true;
        // hintTimer stores the screen being left so the new screen can return to it.
        GameScreen.hintTimer = GameScreen.currentScreen;
        GameCanvas.activeImage = monsterSpawns[0];
        break;
        
    case MSG:
    case TALK:
    case TASK:
        GameScreen.inMainMenu = false;
        dialogDirty = true;
        GameCanvas.activeImage = monsterSpawns[0];
        break;
        
	case QUIT:
    case OVER:
        resetCounter = 0;
        actionPending = true;
        actionConsumed = true;
        break;
        
    case SERVE:
        hintTimer = GameScreen.currentScreen;
        break;
        
    case BUY:
        hintTimer = GameScreen.currentScreen;
        // Coming from the task screen pre-selects the second option.
        if (GameScreen.currentScreen == TASK) {
            GameScreen.chooseIndex = 1;
        }
        resetMenu();
        GameCanvas.activeImage = monsterSpawns[0];
        break;
        
    default:
        break;
    }
    
    // Every case except SHOP records the new screen and requests a repaint.
    GameScreen.currentScreen = screen;
    GameCanvas.refresh();
  }

  // screen: 0 buy, 1 sell, 2 skills, 3 use, 4 battle shop, 5 help, 6 about, 7 artifact shop
  private static void drawScreen(Graphics graphics, int screen) {
    drawListPanel(graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight, 6040576);
    panelBounds[0] = 0;
    panelBounds[1] = 0;
    panelBounds[2] = GameCanvas.canvasWidth;
    panelBounds[3] = GameCanvas.canvasHeight;
    // Help and about use a taller text panel. Other screens leave room for the header above and
    // the description area below.
    if (screen != 5 && screen != 6) {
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

    Hero hero = Hero.findHero(0, tickCounter);
    GameCanvas.drawBackground(graphics);
    drawListPanel(graphics, 0, GameCanvas.canvasHeight);
    switch (screen) {
    case 0:
    case 1:
        for (int index = 0; index < 2; ++index) {
            if (index == screen) {
            	triggers[4].drawString(mainCommands[index], graphics, 15 + (GameCanvas.font.stringWidth(mainCommands[index]) + 15) * index, 35, 20);
            } else {
                triggers[5].drawString(mainCommands[index], graphics, 15 + (GameCanvas.font.stringWidth(mainCommands[index]) + 15) * index, 35, 20);
            }
        }
        
        if (screen == 0) {
          triggers[0].drawString("现有：", graphics, 15, 60, 20);
          int temp = canvasHost.getSelectedIndex();
          if (temp != -1) {
            // A cell value is the item id times 13, which is the record stride in the item tables,
            // so dividing by 13 gives the index into itemCounts.
            byte temp2 = Hero.itemCounts[canvasHost.getCell(temp, 0) / 13];
            triggers[1].drawString(new StringBuffer().append("").append(temp2).toString(), graphics, 45, 60, 20);
          }
        }

        triggers[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);
        // The amount is redrawn in the value colour at the same right-aligned spot, on top of the
        // label line.
        triggers[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);
      break;
    case 2:
    case 3:
      triggers[0].drawString("真气：", graphics, 15, 60, 20);
      triggers[1].drawString(new StringBuffer().append(hero.getStat(15)).append("/").append(hero.getStat(16)).toString(), graphics, 45, 60, 20);
      triggers[0].drawString(mainCommands[screen], graphics, GameCanvas.centerX, 35, 17);
      break;

    case 4:
        drawOutlinedText(graphics, mainCommands[screen], GameCanvas.centerX, 35 - GameCanvas.font.getHeight(), 14794359, 3674113, 17);
        triggers[0].drawString("现有：", graphics, 15, 60, 20);
        int temp = canvasHost.getSelectedIndex();
        if (temp != -1) {
          byte temp2 = Hero.itemCounts[canvasHost.getCell(temp, 0) / 13];
          triggers[1].drawString(new StringBuffer().append("").append(temp2).toString(), graphics, 45, 60, 20);
        }
        triggers[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);
        triggers[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);

        break;
    case 5:
    case 6:
      if (screen == 5) 
      {
    	  triggers[0].drawString(mainCommands[screen], graphics, GameCanvas.centerX, 35, 17);
      } 
      else 
      {
    	  triggers[0].drawString(mainCommands[screen], graphics, GameCanvas.centerX, 35, 17);
      }

    	break;

    case 7:
        drawOutlinedText(graphics, "神器商店", GameCanvas.centerX, 35 - GameCanvas.font.getHeight(), 14794359, 3674113, 17);
        triggers[0].drawString("现有：", graphics, 15, 60, 20);
        temp = canvasHost.getSelectedIndex();
        if (temp != -1) {
          byte temp2 = Hero.itemCounts[canvasHost.getCell(temp, 0) / 13];
          triggers[1].drawString(new StringBuffer().append("").append(temp2).toString(), graphics, 45, 60, 20);
        }
        triggers[0].drawString(new StringBuffer().append("金钱：").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);
        triggers[1].drawString(new StringBuffer().append("").append(Hero.gold).toString(), graphics, GameCanvas.canvasWidth - 15, 60, 24);    
        
        break;
    }    

    if (screen != 5 && screen != 6) {
      graphics.setColor(14794102);
      graphics.fillRect(8, GameCanvas.canvasHeight - 100 - 21 - 5, GameCanvas.canvasWidth - 16, 2);
    }
    
    drawButtons(graphics, "确定", "返回", GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    // The list is rebuilt only once after entering a screen or after an action sets actionPending;
    // drawing in later frames reuses it.
    if (actionPending) {
      actionPending = false;
      fillItemList(panelBounds, screen);
    }

    if (screen == 2) {
      // The skills cursor position is saved per hero slot, so reopening the skills list puts the
      // cursor back where it was.
      axisValues[hero.slotIndex] = canvasHost.getSelectedIndex();
    }

    graphics.setColor(0);
    canvasHost.paint(graphics, false);
    if (screen != 5 && screen != 6) {
      if (canvasHost.scrollable) {
        drawProgressBar(barSprite, graphics, GameCanvas.canvasWidth - 20, panelBounds[1] + 2, panelBounds[3] - 4, canvasHost.lineCount, canvasHost.getSelectedIndex());
      }

      drawInfo(graphics);
    }
  }

 
  
  private static void fillItemList(int[] items, int category) {
    if (category != 5 && category != 6) {
    	canvasHost.setBoundsFromArray(items, 20);
    } else {
    	canvasHost.setBoundsFromArray(items, 0);
    }

    
    canvasHost.reset();
    canvasHost.textMode = false;
    
    Hero hero = Hero.findHero(0, tickCounter);
    switch (category) {
    case 0:
    	canvasHost.centerContent = false;
    	// Cell count -1 marks an item sold from the class list, shown without a quantity.
    	for (int index = 0; index < GameData.classItems[Hero.classIndex].length; ++index) {
            canvasHost.addCell(GameData.classItems[Hero.classIndex][index] * 13, -1, true);
          }
    	  break;

    case 1:
      canvasHost.centerContent = false;

      // Index 0 is skipped when selling. Items with type 6 are never sellable.
      for (int index = 1; index < Hero.itemCounts.length; ++index) {
        if ((Hero.itemCounts[index] > 0) && GameData.itemTypes[(index * 13 + 6)] != 6) {
          canvasHost.addCell(index * 13, Hero.itemCounts[index], true);
        }
      } 

      break;
    case 2:
      canvasHost.centerContent = false;

      for (int index = 0; index < hero.skillSlots[31]; ++index) {
        // skillSlots[31] holds the count of learned skills and the skill ids start at offset 32.
        canvasHost.addCell(hero.skillSlots[(index + 32)] * 13, -2, true);
      }

      break;

    case 3:
      canvasHost.centerContent = false;

      for (int index = 0; index < Hero.itemCounts.length; ++index) {
        // Only items of type 5 are listed as usable.
        if (Hero.itemCounts[index] > 0 && GameData.itemTypes[(index * 13 + 6)] == 5) {
          canvasHost.addCell(index * 13, Hero.itemCounts[index], true);
        }
      } 

      break;
    case 4:
      canvasHost.centerContent = false;

      for (int index = 0; index < Hero.shopItems.length; ++index) {
        canvasHost.addCell(Hero.shopItems[index] * 13, -1, true);
      }

      break;
    case 5:
    case 6:
      canvasHost.textMode = true;
      canvasHost.rowHeight = 17;
      canvasHost.addMarker('+');
      canvasHost.addLine(helpTexts[(category == 5 ? 0 : 1)], false);
      	break;

    case 7:
    	canvasHost.centerContent = false;
      // Flag 2 switches the artifact shop from the armor stock to the weapon stock.
      if (!FlagSet.flags[2]) {
        for (int index = 0; index < Hero.armorItems.length; ++index) {
          canvasHost.addCell(Hero.armorItems[index] * 13, -1, true);
        } 
      } else {
        for (int index = 0; index < Hero.weaponItems.length; ++index) {
          canvasHost.addCell(Hero.weaponItems[index] * 13, -1, true);
        } 
      }

      break;
    }

    canvasHost.layout();
    if (category == 5 || category == 6) {
      // Text pages have no selection, and scrolling starts at the top.
      canvasHost.selectedIndex = -1;
      canvasHost.setScrollOffset(0);
    } else {
      if (category == 2) {
    	  // actionConsumed means the list was just opened. Skills then restore the saved per-hero
    	  // cursor; other lists start at row 0. Otherwise the current row is kept after a rebuild.
    	  canvasHost.select(actionConsumed ? axisValues[hero.slotIndex] : canvasHost.getSelectedIndex());
    	} else { 
    	  canvasHost.select(actionConsumed ? 0 : canvasHost.getSelectedIndex());
      }

      describeItem(canvasHost, category);
    } 
  }

  
  private static void handleScrollInput(PagedText list, int category) {
      // These two key codes move the selection by one row, and the description is refreshed each
      // time. Only one direction is handled per call.
      if (GameCanvas.isKeyDown(32768)) {
        list.moveSelectionBy(-1);
    	describeItem(list, category);
    	return;
      }
      
      if (GameCanvas.isKeyDown(32769)) {
        list.moveSelectionBy(1);
    	describeItem(list, category);
      }
  }
}
