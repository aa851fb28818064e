import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameMain {
  private static Sprite fontMedium;
  private static Sprite cursorIcon;
  private static Sprite bigPortrait;
  private static SpriteSheet barSprite;
  static SpriteSheet itemIcons;
  private static SpriteSheet charmIcon;
  private static int cursorY;
  private static int itemCount;
  private Image[] spellEffectImages;
  private int currentMenuIndex = 0;
  private int[] listCursorPositions = new int[5];
  private int nameDisplayLength;
  private boolean itemDetailPopupOpen = false;
  private int playerIndex;
  private static boolean cursorActive = false;
  private static boolean menuActive = true;
  private int shopTabMask;

  /**
   * This draws one party member's status card at vertical offset y. If hero is true, the large
   * portrait is used; otherwise i picks sprite 0 or 1, and any other i draws no portrait.
   */
  private static void drawPlayerCard(Graphics g, int x, int y, boolean hero, Hero member, int i) {
    if (hero) {
      bigPortrait.setFrame(member.typeId + 4, 1039);
      bigPortrait.setPosition(34, y + 50, false);
      bigPortrait.paint(g, 0, 0);
    } else if (i == 0) {
      fontMedium.setFrame(member.typeId, 1039);
      fontMedium.setPosition(34, y + 50, false);
      fontMedium.paint(g, 0, 0);
    } else if (i == 1) {
      cursorIcon.setFrame(member.typeId, 1039);
      cursorIcon.setPosition(34, y + 50, false);
      cursorIcon.paint(g, 0, 0);
    }
    TEXT_RENDERERS[0].drawString(TEXTS[member.getAttribute(8)], g, 33, y + 55 + TEXT_RENDERERS[0].getOffsetY(), 17);

    g.setColor(14794359);
    g.fillRect(56, y + 10 + TEXT_RENDERERS[0].getOffsetY() - 8, 161, 8);
    TEXT_RENDERERS[0].drawString("等级" + member.getAttribute(0) + "级", g, 58, y + 10 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString("" + member.getAttribute(0), g, 86, y + 12 + TEXT_RENDERERS[1].getOffsetY(), 20);

    g.fillRect(56, y + 10 + 18 + TEXT_RENDERERS[0].getOffsetY() - 8, 161, 8);
    TEXT_RENDERERS[0].drawString("体力", g, 58, y + 10 + 18 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString(member.getAttribute(10) + "/" + member.getAttribute(11), g, 86, y + 12 + 18 + TEXT_RENDERERS[1].getOffsetY(), 20);

    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getAttribute(10) / member.getAttribute(11)) {
        barSprite.drawFrame(g, 23, 86 + j * 1, y + 12 + 18 + TEXT_RENDERERS[1].getOffsetY() + 3, false);
      }

    g.fillRect(56, y + 10 + 36 + TEXT_RENDERERS[0].getOffsetY() - 8, 161, 8);
    TEXT_RENDERERS[0].drawString("真气", g, 58, y + 10 + 36 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString(member.getAttribute(15) + "/" + member.getAttribute(16), g, 86, y + 12 + 36 + TEXT_RENDERERS[1].getOffsetY(), 20);

    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getAttribute(15) / member.getAttribute(16)) {
        barSprite.drawFrame(g, 24, 86 + j * 1, y + 12 + 36 + TEXT_RENDERERS[1].getOffsetY() + 3, false);
      }

    g.fillRect(56, y + 10 + 54 + TEXT_RENDERERS[0].getOffsetY() - 8, 161, 8);
    TEXT_RENDERERS[0].drawString("经验", g, 58, y + 10 + 54 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString(
        member.getAttribute(1) + "/" + (member.getAttribute(0) >= GameData.expTable.length ? 0 : GameData.expTable[member.getAttribute(0)]),
        g, 86, y + 12 + 54 + TEXT_RENDERERS[1].getOffsetY(), 20);

    for (int j = 0; j < 62; j++)
      if (j < 62 * member.getAttribute(1) / (member.getAttribute(0) >= GameData.expTable.length ? 0
          : GameData.expTable[member.getAttribute(0)])) {
        barSprite.drawFrame(g, 25, 86 + j * 1, y + 12 + 54 + TEXT_RENDERERS[1].getOffsetY() + 3, false);
      }

    g.fillRect(8, y + 80, GameCanvas.screenWidth - 16, 2);
    // item table rows are 13 shorts wide; column 11 is the critical bonus
    TEXT_RENDERERS[0].drawString("暴击", g, 154, y + 10 + TEXT_RENDERERS[0].getOffsetY(), 20);
    // Attributes 2, 4 and 6 are equipped item ids used as row indexes into itemData. An empty slot
    // (id 0) adds whatever row 0 holds.
    TEXT_RENDERERS[1].drawString("" + (GameData.itemData[member.getAttribute(2) * 13 + 11]
        + GameData.itemData[member.getAttribute(4) * 13 + 11]
        + GameData.itemData[member.getAttribute(6) * 13 + 11] + member.bonus[3]),
        g, 189, y + 13 + TEXT_RENDERERS[1].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("攻击", g, 154, y + 28 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString("" + member.getAttribute(20), g, 189, y + 31 + TEXT_RENDERERS[1].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("防御", g, 154, y + 46 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[1].drawString("" + member.getAttribute(25), g, 189, y + 49 + TEXT_RENDERERS[1].getOffsetY(), 20);

    drawGold(g);
  }

  /**
   * The frame is lifted by its own rect value at index 3, as read from getFrameRect, minus 10, so
   * frames of different heights line up relative to y.
   */
  private static void drawPortraitFrame(Graphics g, int frame, int x, int y) {
    int[] yOffsets = new int[6];
    barSprite.getFrameRect(yOffsets, frame);
    barSprite.drawFrame(g, frame, x, y + yOffsets[3] - 10, false);
  }

  private static void drawGold(Graphics g) {
    barSprite.drawFrame(g, 5, 80, GameCanvas.screenHeight - 10, false);
    TEXT_RENDERERS[1].drawString("" + Hero.gold, g, 100, GameCanvas.screenHeight - 11, 20);
  }

  /**
   * This draws the left (n) and right (p) soft-key labels on a bar d wide, centred horizontally.
   * It is placed in the lower half of a box c tall that is centred vertically. A null or empty
   * label skips that side.
   */
  private static void drawChoiceBar(Graphics g, String n, String p, int d, int c) {
    int[] b = new int[6];

    barSprite.getFrameRect(b, 3);
    // Shift binds looser than minus, so this is (screenWidth - d) / 2. For example, with width 240
    // and d 170, x = 35.
    int x = GameCanvas.screenWidth - d >> 1;
    int y = GameCanvas.screenHeight - (GameCanvas.screenHeight - c >> 1);
    int left = x;
    int right = x + d;
    if ((n != null) && (!"".equals(n))) {
      barSprite.drawFrame(g, 3, left, y, false);
      TEXT_RENDERERS[5].drawString(n, g, left + 2, y - 4, 20);
    }
    if ((p != null) && (!"".equals(p))) {
      barSprite.drawFrame(g, 4, right - b[2], y, false);
      TEXT_RENDERERS[5].drawString(p, g, right - 2, y - 4, 24);
    }
  }

  /**
   * This counts item ids from 1 upward that are held and have an equipment tier. Id 0 is skipped,
   * as it means an empty slot.
   */
  private int countEquippable() {
    int count = 0;
    for (int i = 1; i < Hero.itemCounts.length; i++) {
      if ((Hero.itemCounts[i] <= 0) || (getEyeTier(i) == -1))
        continue;
      count++;
    }
    return count;
  }

  /**
   * This draws the equipment bag: 84 cells in a 12-column grid, sorted into five slot lists. It
   * also handles the key input for the list, the target-hero popup and equipping.
   */
  private void drawBattleActions(Graphics g) {
    drawTabBar(g);

    for (int i = 0; i < 84; i++) {
      g.setColor(12679230);
      g.fillRect(27 + i % 12 * 17, 50 + i / 12 * 18, 16, 16);
      g.setColor(14794102);
      g.fillRect(28 + i % 12 * 17, 51 + i / 12 * 18, 14, 14);
    }

    TEXT_RENDERERS[0].drawString("武", g, 10, 52 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("防", g, 10, 88 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("饰", g, 10, 124 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("帽", g, 10, 142 + TEXT_RENDERERS[0].getOffsetY(), 20);
    TEXT_RENDERERS[0].drawString("鞋", g, 10, 160 + TEXT_RENDERERS[0].getOffsetY(), 20);
    // one list per equipment slot; index 24 holds the list's length
    int[][] eq = new int[5][25];
    for (int i = 1; i < Hero.itemCounts.length; i++) {
      if (Hero.itemCounts[i] <= 0)
        continue;
      if (getEyeTier(i) == 0) {
        eq[0][eq[0][24]++] = i;
      } else {
        if (getEyeTier(i) == 1) {
          eq[1][eq[1][24]++] = i;
          continue;
        }
        if (getEyeTier(i) == 2) {
          eq[2][eq[2][24]++] = i;
          continue;
        }
        if (getEyeTier(i) == 3) {
          eq[3][eq[3][24]++] = i;
          continue;
        }
        if (getEyeTier(i) == 4)
          eq[4][eq[4][24]++] = i;
      }
    }

    // If the current slot's list is empty, only the next slot is tried here, so a second empty
    // slot in a row is still drawn with no cursor until the player presses a key.
    if ((this.currentMenuIndex <= 4) && (eq[this.currentMenuIndex][24] == 0)) {
      this.currentMenuIndex += 1;
    }

    if (this.currentMenuIndex > 4) {
      this.currentMenuIndex = 0;
    }

    for (int i = 0; i < eq.length; i++) {
      for (int j = 0; j < eq[i][24]; j++) {
        if ((this.currentMenuIndex == i) && (cursorActive)) {
          g.setColor(16711680);
          // The row for list i is 2*i for i ≤ 2, and i + 2 after that. So lists 0..4 start at grid
          // rows 0, 2, 4, 5 and 6, because the first three lists get two rows each.
          g.drawRect(26 + this.listCursorPositions[i] % 12 * 17, 49
              + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + this.listCursorPositions[i] / 12 * 18, 17,
              17);
          g.setColor(0);
          g.drawString(TEXTS[GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 4]], 12, 186,
              20);

          String eqStr = "";
          switch (i) {
            case 0:
              eqStr = eqStr + "攻击:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 2]
                  + ",暴击:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 11] + ",暴击率:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 10];
              break;
            case 1:
            case 3:
              eqStr = eqStr + "防御:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 3];
              break;
            case 2:
            case 4:
              eqStr = eqStr + "攻击:+" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 2]
                  + ",防御:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 3] + ",暴击:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 11] + ",暴击率:+"
                  + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 10];
              break;
          }

          eqStr = eqStr + "," + TEXTS[GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 5]];

          eqStr = eqStr + ",所需等级:" + GameData.itemData[eq[i][this.listCursorPositions[i]] * 13 + 12];
          String[] strs = wrapText(eqStr, GameCanvas.screenWidth - 20, GameCanvas.FONT_SMALL);
          for (int k = 0; k < strs.length; k++) {
            g.drawString(strs[k], 12, 186 + GameCanvas.FONT_SMALL.getHeight() * (k + 1), 20);
          }
          // The id of the highlighted item is stored here; the popup and the equip action use it
          // as the item to equip.
          this.nameDisplayLength = eq[i][this.listCursorPositions[i]];
        }
        itemIcons.drawFrame(g, GameData.itemData[eq[i][j] * 13 + 8], 29 + 17 * (j % 12),
            52 + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + j / 12 * 18, false);

        TEXT_RENDERERS[1].drawString(Hero.itemCounts[eq[i][j]] + "", g, 41 + 17 * (j % 12),
            64 + (i > 2 ? (i << 1) - (i - 2) : i << 1) * 18 + j / 12 * 18, 24);
      }
    }

    g.setColor(14794102);
    g.fillRect(8, 181, GameCanvas.screenWidth - 16, 2);

    if (this.itemDetailPopupOpen) {
      int x = GameCanvas.panelX - 85;
      int y = GameCanvas.panelY - 90;
      fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
      drawListPanel(g, y, 180);
      drawChoiceBar(g, "确定", "返回", 170, 180);
      for (int i = 0; i < Hero.partyCount[0]; i++) {
        Hero hero = Hero.getMember(0, i);
        if (hero != null) {
          // add1/add3: 1 = attack/defence rises, 2 = falls; add2/add4: by how much
          int add1 = 0;
          int add2 = 0;
          int add3 = 0;
          int add4 = 0;

          // The stat comparison uses column 2 (attack) and column 3 (defence) of the new item
          // against the piece the hero already wears in the same slot. Cases 1/3 and 2/4 share
          // code because the ternary picks attribute 3 or 5, and 4 or 6.
          switch (GameData.itemData[this.nameDisplayLength * 13 + 6]) {
            case 0:
              int eqIdx = hero.getAttribute(2);
              int old = GameData.itemData[eqIdx * 13 + 2];
              int _new = GameData.itemData[this.nameDisplayLength * 13 + 2];
              if (_new > old) {
                add1 = 1;
                add2 = _new - old;
              } else if (_new < old) {
                add1 = 2;
                add2 = old - _new;
              }
              old = GameData.itemData[eqIdx * 13 + 3];
              _new = GameData.itemData[this.nameDisplayLength * 13 + 3];
              if (_new > old) {
                add3 = 1;
                add4 = _new - old;
              } else if (_new < old) {
                add3 = 2;
                add4 = old - _new;
              }

              break;
            case 1:
            case 3:
              eqIdx = GameData.itemData[this.nameDisplayLength * 13 + 6] == 1 ? hero.getAttribute(3)
                  : hero.getAttribute(5);

              old = GameData.itemData[eqIdx * 13 + 2];
              _new = GameData.itemData[this.nameDisplayLength * 13 + 2];
              if (_new > old) {
                add1 = 1;
                add2 = _new - old;
              } else if (_new < old) {
                add1 = 2;
                add2 = old - _new;
              }
              old = GameData.itemData[eqIdx * 13 + 3];
              _new = GameData.itemData[this.nameDisplayLength * 13 + 3];
              if (_new > old) {
                add3 = 1;
                add4 = _new - old;
              } else if (_new < old) {
                add3 = 2;
                add4 = old - _new;
              }

              break;
            case 2:
            case 4:
              eqIdx = GameData.itemData[this.nameDisplayLength * 13 + 6] == 2 ? hero.getAttribute(4)
                  : hero.getAttribute(6);

              old = GameData.itemData[eqIdx * 13 + 2];
              _new = GameData.itemData[this.nameDisplayLength * 13 + 2];
              if (_new > old) {
                add1 = 1;
                add2 = _new - old;
              } else if (_new < old) {
                add1 = 2;
                add2 = old - _new;
              }
              old = GameData.itemData[eqIdx * 13 + 3];
              _new = GameData.itemData[this.nameDisplayLength * 13 + 3];
              if (_new > old) {
                add3 = 1;
                add4 = _new - old;
              } else if (_new < old) {
                add3 = 2;
                add4 = old - _new;
              }

              break;
            default:
              break;
          }

          // Only the selected hero gets the highlight and the up/down markers. The markers are
          // shown only when that hero can wear the item, as checked against column 9.
          if (i == this.playerIndex) {
            barSprite.drawFrame(g, 26, x + 10, y + 72 + i * 26, false);

            if (matchesCondition(Hero.getMember(0, this.playerIndex).typeId,
                GameData.itemData[this.nameDisplayLength * 13 + 9])) {
              g.setColor(0);
              if (add1 == 1) {
                barSprite.drawFrame(g, 19, x + 93, y + 72 + i * 26, false);
                if (add2 > 0)
                  g.drawString("" + add2, x + 103, y + 58 + i * 26, 20);
              }
              if (add1 == 2) {
                barSprite.drawFrame(g, 18, x + 93, y + 72 + i * 26, false);
                if (add2 > 0)
                  g.drawString("" + add2, x + 103, y + 58 + i * 26, 20);
              }
              if (add3 == 1) {
                barSprite.drawFrame(g, 19, x + 119, y + 72 + i * 26, false);
                if (add4 > 0)
                  g.drawString("" + add4, x + 129, y + 58 + i * 26, 20);
              }
              if (add3 == 2) {
                barSprite.drawFrame(g, 18, x + 119, y + 72 + i * 26, false);
                if (add4 > 0) {
                  g.drawString("" + add4, x + 129, y + 58 + i * 26, 20);
                }
              }
            }

          }

          TEXT_RENDERERS[0].drawString(TEXTS[hero.getAttribute(8)], g, x + 24, y + 72 + i * 26, 0);
        }
      }

      for (int i = 0; i < 3; i++) {
        g.setColor(12152111);
        g.drawLine(x + 24, y + 73 + i * 26, x + 170 - 24, y + 73 + i * 26);
      }
      TEXT_RENDERERS[0].drawString("给谁使用:", g, x + 24, y + 32, 0);

      // Confirm is accepted from either of two soft/fire codes or key 53.
      if ((GameCanvas.isPressed(16388)) || (GameCanvas.isPressed(16389)) || (GameCanvas.isPressed(53))) {
        switch (GameData.itemData[this.nameDisplayLength * 13 + 6]) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
            Hero her = Hero.getMember(0, this.playerIndex);
            // Column 6 of an item row is the slot kind 0..4, and the hero attribute for that slot
            // is kind + 2. So a weapon (kind 0) reads attribute 2, and kind 4 reads attribute 6.
            int item = her.getAttribute(GameData.itemData[this.nameDisplayLength * 13 + 6] + 2);
            if (!matchesCondition(her.typeId, GameData.itemData[this.nameDisplayLength * 13 + 9])) {
              showMessage("请选择此人对应的装备");
              return;
            }
            // Column 12 of the item row is the required level; it is compared with attribute 0,
            // the hero's level.
            if (Hero.getMember(0, this.playerIndex).getAttribute(0) < GameData.itemData[this.nameDisplayLength * 13 + 12]) {
              showMessage("等级不够,无法装备");
              return;
            }

            // take off the old piece and put it back into the bag
            Hero.getMember(0, this.playerIndex)
                .setEquip(GameData.itemData[this.nameDisplayLength * 13 + 6] + 2, 0);
            Hero.addItem(item, 1);
            Hero.getMember(0, this.playerIndex).refresh(true);

            Hero.getMember(0, this.playerIndex).setEquip(
                GameData.itemData[this.nameDisplayLength * 13 + 6] + 2,
                this.nameDisplayLength);
            Hero.addItem(this.nameDisplayLength, -1);
            Hero.getMember(0, this.playerIndex).refresh(true);

            // After equipping, the cursor moves back one place when the last copy of the item is
            // used up, or when it sits one past the end of the list counted before the swap; it is
            // clamped at 0 so an emptied list keeps a valid index.
            if ((Hero.itemCounts[this.nameDisplayLength] <= 0) || (this.listCursorPositions[this.currentMenuIndex] == eq[this.currentMenuIndex][24])) {
              this.listCursorPositions[this.currentMenuIndex] -= 1;

              if (this.listCursorPositions[this.currentMenuIndex] < 0) {
                this.listCursorPositions[this.currentMenuIndex] = 0;
              }
            }
            this.itemDetailPopupOpen = false;
            break;

          default:
            break;
        }

      }
      // Left and right wrap around the party while the popup is open; the key handling below is
      // skipped because the popup flag is checked there.
      if (GameCanvas.isPressed(16384)) {
        this.playerIndex -= 1;
        if (this.playerIndex < 0) {
          this.playerIndex = (Hero.partyCount[0] - 1);
        }
      }
      if (GameCanvas.isPressed(16385)) {
        this.playerIndex += 1;
        if (this.playerIndex > Hero.partyCount[0] - 1) {
          this.playerIndex = 0;
        }
      }

      if (GameCanvas.isPressed(16390)) {
        this.itemDetailPopupOpen = false;
      }
    }

    // Switching slot lists skips empty lists. Moving past list 4 wraps to 0, while moving before
    // list 0 leaves the list and hands focus back to the menu. Every switch resets all five
    // cursors.
    if ((cursorActive) && (!this.itemDetailPopupOpen)) {
      if (GameCanvas.isPressed(16385)) {
        this.currentMenuIndex += 1;
        while ((this.currentMenuIndex <= 4) && (eq[this.currentMenuIndex][24] == 0)) {
          this.currentMenuIndex += 1;
        }
        if (this.currentMenuIndex > 4) {
          this.currentMenuIndex = 0;
        }
        this.listCursorPositions[0] = 0;

        this.listCursorPositions[1] = 0;

        this.listCursorPositions[2] = 0;

        this.listCursorPositions[3] = 0;

        this.listCursorPositions[4] = 0;
      }
      if (GameCanvas.isPressed(16384)) {
        this.currentMenuIndex -= 1;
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

      // Up/down moves within the current list and wraps at both ends. If the list is empty, up
      // sets the cursor to -1.
      if (GameCanvas.isPressed(16386)) {
        this.listCursorPositions[this.currentMenuIndex] -= 1;
        if (this.listCursorPositions[this.currentMenuIndex] < 0) {
          this.listCursorPositions[this.currentMenuIndex] = (eq[this.currentMenuIndex][24] - 1);
        }
      }
      if (GameCanvas.isPressed(16387)) {
        this.listCursorPositions[this.currentMenuIndex] += 1;
        if (this.listCursorPositions[this.currentMenuIndex] >= eq[this.currentMenuIndex][24]) {
          this.listCursorPositions[this.currentMenuIndex] = 0;
        }
      }

      if (GameCanvas.isPressed(16390)) {
        cursorActive = false;
        menuActive = true;
        this.listCursorPositions[0] = 0;

        this.listCursorPositions[1] = 0;

        this.listCursorPositions[2] = 0;

        this.listCursorPositions[3] = 0;

        this.listCursorPositions[4] = 0;
        this.currentMenuIndex = 0;
      }
      if ((GameCanvas.isPressed(16389)) || GameCanvas.isPressed(16388)) {
        // The popup opens only for a non-empty list and always starts with the first party member
        // selected.
        if (eq[this.currentMenuIndex][24] > 0) {
          this.itemDetailPopupOpen = true;
          this.playerIndex = 0;
        }
      }
    }

    if (!this.itemDetailPopupOpen)
      drawGold(g);
  }
}
