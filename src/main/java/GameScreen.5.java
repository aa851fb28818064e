import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameMain {
  private Image[] flowerImages;
  private static SpriteSheet barSprite;
  private static String[] subTabNames = new String[] {"装备", "技能"};
  private boolean detailOpen = false;
  private boolean confirmed = false;
  private static int menuState = 0;
  private static boolean equipConfirm = false;
  private static boolean inputLocked = false;
  private static int cursorX = 0;
  private static int cursorRow = 0;
  private int playerIndex = 0;
  private Hero activeItem = null;
  private static boolean detailMode = false;
  static SpriteSheet itemIcons;
  private static int currentPage = 1;
  private int animFrame = 0;
  private static String[] labels;
  private static int menuScrollY = 0;
  static boolean busy;
  static int displayMode = 1;

  // Draws the given menu page and handles its key input.
  private void drawPage(Graphics g, int page) {
    // Page 0 is the party screen; pages 1 to 5 each hand off to their own menu drawer after the
    // shared list panel.
    switch (page) {
      case 0:
        // While busy, pages 0, 2 and 3 draw only renderScreen and skip both the page and the
        // bottom buttons, so no input is read that frame.
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, Fonts.screenHeight);
        if (!detailMode) {
          // Party overview: one card per hero, the selected one gets the pointer
          drawTabBar(g);
          int cardIndex = 0;
          for (int i = 0; i < Hero.slotCounts[0]; i++) {
            Hero hero = Hero.getHeroSlot(0, i);
            // tickCounter selects the hero card here; the selected card gets index -1 and the
            // others get cardIndex, which counts only the cards not selected.
            if (i == tickCounter) {
              drawHeroCard(g, 1, 39 + i * 85, true, hero, -1);
              drawPointer(g, 6, Fonts.centerX, 39 + i * 85);
              // activeItem is only set in this overview, so the detail pages show the hero that
              // was last under the pointer.
              activeItem = hero;
            } else {
              drawHeroCard(g, 1, 39 + i * 85, false, hero, cardIndex++);
            }
          }
        } else {
          for (int i = 1; i <= subTabNames.length; i++) {
            if (i == currentPage) {
              // Tab i is 1-based to match currentPage, which cycles through 1 and 2; tabs sit 48
              // px apart starting at x = 12.
              triggers[4].drawString(subTabNames[i - 1], g, 12 + (i - 1) * 48, triggers[5].getLineHeight() + 18, 20);
            } else {
              triggers[5].drawString(subTabNames[i - 1], g, 12 + (i - 1) * 48, triggers[5].getLineHeight() + 18, 20);
            }
          }
          if (currentPage == 1) {
            if (!equipConfirm) {
              // Stat 8 of a hero is used as an index into texts and is drawn as the title.
              triggers[0].drawString(texts[activeItem.getStat(8)], g, Fonts.centerX, 45 + triggers[0].getLineHeight(), 17);
              g.setColor(14794102);
              g.fillRect(8, 50 + triggers[0].getLineHeight(), Fonts.screenWidth - 16, 2);
              // Five equipment rows, 23 px apart, starting at y = 75; the one at cursorRow is
              // highlighted.
              for (int i = 0; i < 5; i++) {
                if (i == cursorRow) {
                  g.setColor(12152111);
                  g.fillRect(67, 75 + i * 23, Fonts.screenWidth - 134 + 30, Fonts.font.getHeight() + 2);
                }
                g.setColor(6040576);
                g.drawLine(67, 94 + i * 23, Fonts.screenWidth - 68 + 30, 94 + i * 23);
              }
              for (int i = 0; i < 5; i++) {
                g.setColor(6040576);
                g.fillRect(33, 76 + i * 23, 20, 20);
                g.setColor(12152111);
                g.fillRect(34, 77 + i * 23, 18, 18);
              }
              itemIcons.drawIcon(g, 0, 37, 80, false);
              itemIcons.drawIcon(g, 30, 37, 103, false);
              itemIcons.drawIcon(g, 45, 37, 126, false);
              itemIcons.drawIcon(g, 81, 37, 149, false);
              itemIcons.drawIcon(g, 82, 37, 172, false);
              g.setColor(0);
              // Each item record holds 13 values; offset 4 is its name text id
              for (int i = 0; i < 5; i++) {
                // Hero stats 2 to 6 hold the item id for each of the five slots; the record for id
                // n starts at n * 13, so id 3 reads offset 4 at index 43.
                short textId = Items.itemStats[activeItem.getStat(2 + i) * 13 + 4];
                // A name id of -1 marks an empty slot, which is drawn as an empty string.
                String text = textId == -1 ? "" : texts[textId];
                g.drawString(text, 67, 94 + i * 23, 36);
              }
              short selectedItem = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 4];
              g.setColor(14794102);
              g.fillRect(8, 191 + triggers[0].getLineHeight(), Fonts.screenWidth - 16, 2);
              if (selectedItem != -1) {
                g.setColor(0);
                // Each slot kind shows only certain bonuses: slot 0 shows offsets 2, 11 and 10,
                // slots 1 and 3 show offset 3, and slots 2 and 4 show all four.
                switch (cursorRow) {
                  case 0:
                    short atk;
                    if ((atk = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 2]) != 0) {
                      g.drawString("攻击+" + atk, 20, 206, 0);
                    }
                    short crit;
                    if ((crit = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 11]) != 0) {
                      g.drawString("暴击+" + crit, 20, 206 + Fonts.font.getHeight(), 0);
                    }
                    short hit;
                    if ((hit = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 10]) != 0) {
                      g.drawString("暴击率：" + hit, 20, 206 + Fonts.font.getHeight() * 2, 0);
                    }
                    break;
                  case 1: case 3:
                    short defense;
                    if ((defense = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 3]) != 0) {
                      g.drawString("防御+" + defense, 20, 206, 0);
                    }
                    break;
                  case 2: case 4:
                    short attack;
                    if ((attack = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 2]) != 0) {
                      g.drawString("攻击+" + attack, 20, 206, 0);
                    }
                    short shieldDef;
                    if ((shieldDef = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 3]) != 0) {
                      g.drawString("防御+" + shieldDef, 20, 206 + Fonts.font.getHeight(), 0);
                    }
                    short stuntCrit;
                    if ((stuntCrit = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 11]) != 0) {
                      g.drawString("暴击+" + stuntCrit, 20, 206 + Fonts.font.getHeight() * 2, 0);
                    }
                    short stuntRate;
                    if ((stuntRate = Items.itemStats[activeItem.getStat(2 + cursorRow) * 13 + 10]) != 0) {
                      g.drawString("暴击率：" + stuntRate, 20, 206 + Fonts.font.getHeight() * 3, 0);
                    }
                    break;
                }
              }
              if (Fonts.keyHeld(16384)) {
                cursorRow--;
                if (cursorRow < 0) cursorRow = 0;
              }
              if (Fonts.keyHeld(16385)) {
                cursorRow++;
                if (cursorRow > 4) cursorRow = 4;
              }
              // Pressing confirm on a slot opens its item list: it fills visibleIds with items of
              // the slot type and resets the scroll.
              if (Fonts.keyHeld(16388) || Fonts.keyHeld(16389)) {
                equipConfirm = true;
                buildVisibleByType(activeItem, cursorRow);
                cursorX = 0;
                cursorRow = 0;
              }
            } else {
              // maxRows is how many rows fit below the 160 px taken by header and footer; the
              // loops draw maxRows + 1 rows, starting at row cursorX.
              int maxRows = (Fonts.screenHeight - 160) / (Fonts.font.getHeight() + 4);
              drawListPanel(g, 0, Fonts.screenHeight);
              g.setColor(16777215);
              drawOutlinedText(g, "装备列表", Fonts.centerX, 15, 14794359, 3674113, 17);
              if (visibleIds != null && visibleIds.length > 0) {
                for (int i = cursorX; i < cursorX + maxRows + 1; i++) {
                  if (i < visibleIds.length) {
                    // cursorX is the index of the first visible row and cursorRow is the offset
                    // within the view, so the selected item is visibleIds[cursorX + cursorRow].
                    if (cursorX + cursorRow == i) {
                      g.setColor(12152111);
                      g.fillRect(10, 50 + (Fonts.font.getHeight() + 4) * (i - cursorX), Fonts.screenWidth - 20, Fonts.font.getHeight() + 4);
                    }
                    g.setColor(0);
                    String name = texts[Items.itemStats[visibleIds[i] * 13 + 4]];
                    byte count;
                    if ((count = Hero.itemCounts[visibleIds[i]]) > 0) {
                      String qty = "x " + count + " ";
                      g.drawString(qty, Fonts.screenWidth - 10, 50 + (Fonts.font.getHeight() + 4) * (i - cursorX) + 3, 24);
                    }
                    g.drawString(name, 10, 50 + (Fonts.font.getHeight() + 4) * (i - cursorX) + 2, 0);
                    g.setColor(6040576);
                    g.drawLine(10, 50 + (Fonts.font.getHeight() + 4) * (i - cursorX + 1) - 2, Fonts.screenWidth - 11, 50 + (Fonts.font.getHeight() + 4) * (i - cursorX + 1) - 2);
                  }
                }
              }
              drawButtons(g, "确定", "返回", Fonts.screenWidth, Fonts.screenHeight);
              for (int i = cursorX; i < cursorX + maxRows + 1; i++) {
                // visibleIds is read here with no null check, unlike the guard above, so this
                // branch relies on buildVisibleByType having filled it.
                if (i < visibleIds.length && cursorX + cursorRow == i) {
                  int px = 10;
                  int py = 60 + (Fonts.font.getHeight() + 4) * (i - cursorX + 1);
                  int itemId = visibleIds[i];
                  drawPanelFrame(g, py, (Fonts.font.getHeight() << 1) + 10, false);
                  g.setColor(0);
                  short atkBonus = Items.itemStats[itemId * 13 + 2];
                  if (atkBonus != 0) {
                    g.drawString("攻击+" + atkBonus, px + 5, py + 5, 0);
                  }
                  short defBonus = Items.itemStats[itemId * 13 + 3];
                  // The bonus lines shift to fill gaps: defence moves to the first line if there
                  // is no attack bonus, and crit rate moves to the left column if there is no
                  // defence bonus.
                  if (defBonus != 0 && atkBonus != 0) {
                    g.drawString("防御+" + defBonus, px + 5, py + 5 + Fonts.font.getHeight(), 0);
                  } else if (defBonus != 0) {
                    g.drawString("防御+" + defBonus, px + 5, py + 5, 0);
                  }
                  short critStat = Items.itemStats[itemId * 13 + 11];
                  if (critStat != 0) {
                    g.drawString("暴击力+" + critStat, Fonts.centerX, py + 5, 0);
                  }
                  short critRate = Items.itemStats[itemId * 13 + 10];
                  if (critRate != 0 && defBonus != 0) {
                    g.drawString("暴击率+" + critRate, Fonts.centerX, py + 5 + Fonts.font.getHeight(), 0);
                  } else if (critRate != 0) {
                    g.drawString("暴击率+" + critRate, px + 5, py + 5 + Fonts.font.getHeight(), 0);
                  }
                }
              }
              if ((Fonts.keyHeld(16388) || Fonts.keyHeld(16389)) && visibleIds != null && visibleIds.length > 0) {
                // Offset 12 is the level the item needs, compared with hero stat 0; when the hero
                // is too low, break leaves the switch, so neither the back and cursor keys nor the
                // hero keys after it are read this frame.
                if (activeItem.getStat(0) < Items.itemStats[visibleIds[cursorRow + cursorX] * 13 + 12]) {
                  showMessage("等级不够,无法装备");
                  break;
                }
                // Offset 6 is the slot the item goes into. The old item goes back to stock (+1)
                // before the new one is taken (-1), and then the stats are recalculated.
                int slotIdx = Items.itemStats[visibleIds[cursorRow + cursorX] * 13 + 6];
                int oldItem = activeItem.getStat(2 + slotIdx);
                Hero.adjustItem(oldItem, 1);
                int newItem = visibleIds[cursorRow + cursorX];
                Hero.adjustItem(newItem, -1);
                activeItem.setStat(2 + Items.itemStats[visibleIds[cursorRow + cursorX] * 13 + 6], newItem);
                activeItem.recalculate(true);
                // The list is rebuilt because the stock has changed; if the list got shorter, the
                // cursor is clamped to its new last entry.
                buildVisibleByType(activeItem, Items.itemStats[visibleIds[cursorRow + cursorX] * 13 + 6]);
                if (cursorRow + cursorX > visibleIds.length - 1) {
                  cursorRow = visibleIds.length - 1 - cursorX;
                }
              }
              if (Fonts.keyHeld(16390)) {
                equipConfirm = false;
                cursorX = 0;
                cursorRow = 0;
              }
              if (Fonts.keyHeld(16384)) {
                if (cursorRow == 0) {
                  cursorX--;
                  if (cursorX < 0) cursorX = 0;
                }
                cursorRow--;
                if (cursorRow < 0) cursorRow = 0;
              }
              if (Fonts.keyHeld(16385)) {
                if (cursorRow != visibleIds.length - 1) {
                  if (cursorRow == maxRows) {
                    cursorX++;
                    // Scrolling stops once the view reaches the end of the list, so the last row
                    // stays at the bottom.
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
          if (currentPage == 2) {
            // The skill list is rebuilt on every frame while page 2 is shown.
            buildVisibleList(activeItem);
            String expText = activeItem.getStat(15) + "/" + activeItem.getStat(16);
            triggers[1].drawString(expText, g, Fonts.screenWidth - 10, 69, 24);
            triggers[0].drawString("真气：", g, 22, 72, 0);
            drawSlider(g, 60, 70, 90);
            for (int p = 0; p < 90; p++) {
              // Stat 15 over stat 16 fills a 90 px bar; for example, 30/60 lights 45 px. A stat 16
              // of 0 would throw a divide by zero.
              if (p < 90 * activeItem.getStat(15) / activeItem.getStat(16)) {
                barSprite.drawIcon(g, 21, 63 + p * 1, 67, false);
              }
            }
            g.setColor(14794102);
            g.fillRect(8, 60 + triggers[0].getLineHeight(), Fonts.screenWidth - 16, 2);
            for (int i = 0; i < 3; i++) {
              g.setColor(6040576);
              g.fillRect(33, 91 + i * 23, 20, 20);
              g.setColor(12152111);
              g.fillRect(34, 92 + i * 23, 18, 18);
            }
            itemIcons.drawIcon(g, 78, 37, 95, false);
            itemIcons.drawIcon(g, 78, 37, 118, false);
            itemIcons.drawIcon(g, 78, 37, 141, false);
            for (int i = 0; i < 3; i++) {
              if (i == cursorRow) {
                g.setColor(12152111);
                g.fillRect(67, 109 + i * 23 - Fonts.font.getHeight(), Fonts.screenWidth - 134 + 30, Fonts.font.getHeight() + 2);
              }
              g.setColor(6040576);
              g.drawLine(67, 110 + i * 23, Fonts.screenWidth - 68 + 30, 110 + i * 23);
            }
            g.setColor(0);
            int line = 0;
            for (int i = cursorX; i < cursorX + 3; i++) {
              if (i < visibleIds.length) {
                // Unlike the equipment records, skill ids are added to the offset directly without
                // * 13, so a skill id must already be a record base.
                g.drawString(texts[Items.itemStats[visibleIds[i] + 4]], 67, 109 + line * 24, 36);
              }
              line++;
            }
            g.setColor(14794102);
            g.fillRect(8, 160 + triggers[0].getLineHeight(), Fonts.screenWidth - 16, 2);
            g.setColor(0);
            String costText = "耗真气:" + Items.itemStats[visibleIds[cursorRow + cursorX] + 7];
            // Offset 6 equal to -1 means a single target; any other value uses the all-party
            // wording. Offset 0 is the heal percent.
            costText = costText + (Items.itemStats[visibleIds[cursorRow + cursorX] + 6] == -1 ? "单体加血气" : "全体加血气");
            costText = costText + Items.itemStats[visibleIds[cursorRow + cursorX]] + "%";
            line = 0;
            int stride = 0;
            // Draws the description char by char, wrapping at the panel width
            for (int i = 0; i < costText.length(); i++) {
              // stride adds up the pixel widths of the characters; the x position wraps modulo the
              // panel width, and a new line starts when the remainder drops below the width of the
              // last character.
              g.drawString(String.valueOf(costText.charAt(i)), 23 + stride % (Fonts.screenWidth - 46), 180 + line * Fonts.font.getHeight(), 20);
              stride += Fonts.font.charWidth(costText.charAt(i));
              if (stride % (Fonts.screenWidth - 46) < Fonts.font.charWidth(costText.charAt(i))) {
                line++;
              }
            }
            if (inputLocked) {
              boolean right = false;
              int px = Fonts.centerX - 85;
              int py = Fonts.centerY - 90;
              drawScreen(g, 0, 0, Fonts.screenWidth, Fonts.screenHeight, 4737321);
              drawListPanel(g, py, 180);
              drawButtons(g, "确定", "返回", 170, 180);
              // An offset 6 of -2 means the skill targets the whole party, so every hero row is
              // marked.
              if (Items.itemStats[visibleIds[cursorRow + cursorX] + 6] == -2) {
                right = true;
              } else {
                right = false;
              }
              for (int i = 0; i < Hero.slotCounts[0]; i++) {
                Hero hero = Hero.getHeroSlot(0, i);
                if (hero != null) {
                  // Heroes are drawn 26 px apart. Rows 10 and 11 are HP over max HP, and rows 15
                  // and 16 are qi over max qi; each bar is 50 px wide.
                  if (i == playerIndex || right) {
                    barSprite.drawIcon(g, 26, px + 10, py + 72 + i * 26, false);
                  }
                  triggers[0].drawString(texts[hero.getStat(8)], g, px + 24, py + 72 + i * 26, 0);
                  drawSlider(g, px + 85, py + 63 + 9 + i * 26, 50);
                  drawSlider(g, px + 85, py + 62 + i * 26, 50);
                  for (int t = 0; t < 50; t++) {
                    if (t < hero.getStat(10) * 50 / hero.getStat(11)) {
                      barSprite.drawIcon(g, 20, px + 85 + 3 + t, py + 59 + i * 26, false);
                    }
                    if (t < hero.getStat(15) * 50 / hero.getStat(16)) {
                      barSprite.drawIcon(g, 21, px + 85 + 3 + t, py + 60 + 9 + i * 26, false);
                    }
                  }
                }
              }
              for (int i = 0; i < 3; i++) {
                g.setColor(12152111);
                g.drawLine(px + 24, py + 73 + i * 26, px + 170 - 24, py + 73 + i * 26);
              }
              triggers[0].drawString("给谁使用:", g, px + 24, py + 32, 0);
              if (Fonts.keyHeld(16390)) {
                inputLocked = false;
              }
              if (Fonts.keyHeld(16384)) {
                playerIndex--;
                // Target selection wraps around at both ends of the party.
                if (playerIndex < 0) {
                  playerIndex = Hero.slotCounts[0] - 1;
                }
              }
              if (Fonts.keyHeld(16385)) {
                playerIndex++;
                if (playerIndex > Hero.slotCounts[0] - 1) {
                  playerIndex = 0;
                }
              }
              // Key code 53 also confirms here.
              if (Fonts.keyHeld(16389) || Fonts.keyHeld(16388) || Fonts.keyHeld(53)) {
                short cost = Items.itemStats[visibleIds[cursorRow + cursorX] + 7];
                // The skill is used only if the caster has enough qi and the cost is positive. The
                // heal is stat 11 of the chosen target times the percent / 100; for example, 200 *
                // 25 / 100 = 50. For a party-wide skill, that same amount goes to every hero.
                if (activeItem.getStat(15) >= cost && cost > 0) {
                  activeItem.addStat(15, -cost);
                  int pct = Hero.getHeroSlot(0, playerIndex).getStat(11) * Items.itemStats[visibleIds[cursorRow + cursorX]] / 100;
                  if (!right) {
                    Hero.getHeroSlot(0, playerIndex).addStat(10, pct);
                  } else {
                    for (int i = 0; i < Hero.slotCounts[0]; i++) {
                      Hero.getHeroSlot(0, i).addStat(10, pct);
                    }
                  }
                  // The target dialog closes only when the skill was actually used; if not, it
                  // stays open.
                  inputLocked = false;
                }
              }
            } else {
              if (Fonts.keyHeld(16388) || Fonts.keyHeld(16389)) {
                inputLocked = true;
                playerIndex = 0;
              }
              if (Fonts.keyHeld(16384)) {
                cursorRow--;
                if (cursorRow < 0) {
                  cursorX--;
                  if (cursorX < 0) {
                    cursorX = 0;
                  }
                  cursorRow = 0;
                }
              }
              if (Fonts.keyHeld(16385)) {
                cursorRow++;
                // This three-row view scrolls once the cursor reaches the last row. With fewer
                // than three skills, cursorX can go negative here.
                if (cursorRow > 2) {
                  cursorRow = 2;
                }
                if (cursorRow > visibleIds.length - 1) {
                  cursorRow = visibleIds.length - 1;
                }
                if (cursorRow == 2) {
                  cursorX++;
                  if (cursorX > visibleIds.length - 3) {
                    cursorX = visibleIds.length - 3;
                  }
                }
              }
            }
          }
          // Tab switching and leaving detail mode are blocked while a sub-list or target dialog is
          // open, so its back key closes only that.
          if (!equipConfirm && !inputLocked) {
            if (Fonts.keyHeld(16386)) {
              currentPage--;
              if (currentPage < 1) currentPage = 2;
              cursorX = 0;
              cursorRow = 0;
            }
            if (Fonts.keyHeld(16387)) {
              currentPage++;
              if (currentPage > 2) currentPage = 1;
              cursorX = 0;
              cursorRow = 0;
            }
            if (Fonts.keyHeld(16390)) {
              cursorX = 0;
              cursorRow = 0;
              detailMode = false;
            }
          }
        }
        // The up and down keys below switch heroes on every page-0 frame, even in detail mode, and
        // reset the list cursor.
        if (Fonts.keyHeld(16384)) {
          tickCounter--;
          if (tickCounter < 0) tickCounter = Hero.slotCounts[0] - 1;
          cursorX = 0;
          cursorRow = 0;
        }
        if (Fonts.keyHeld(16385)) {
          tickCounter++;
          if (tickCounter >= Hero.slotCounts[0]) tickCounter = 0;
          cursorX = 0;
          cursorRow = 0;
        }
        if (Fonts.keyHeld(16388) || Fonts.keyHeld(16389)) {
          detailMode = true;
        }
        break;
      case 1:
        drawListPanel(g, 0, Fonts.screenHeight);
        drawUpgradeScreen(g);
        break;
      case 2:
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, Fonts.screenHeight);
        drawEquipMenu(g);
        break;
      case 3:
        if (busy) {
          renderScreen(g);
          break;
        }
        drawListPanel(g, 0, Fonts.screenHeight);
        drawItemMenu(g);
        break;
      case 4:
        drawListPanel(g, 0, Fonts.screenHeight);
        drawMessageList(g);
        break;
      case 5:
        drawListPanel(g, 0, Fonts.screenHeight);
        drawMainMenu(g);
        break;
    }
    // The shared confirm and back buttons are hidden while any modal or sub-list is open, or while
    // menuState is 2.
    if (!equipConfirm && !inputLocked && !detailOpen && !confirmed && menuState != 2) {
      drawButtons(g, "确定", "返回", Fonts.screenWidth, Fonts.screenHeight);
    }
  }
}
