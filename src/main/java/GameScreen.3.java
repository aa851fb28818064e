import javax.microedition.lcdui.Graphics;

public final class GameScreen
extends GameMain {	//游戏内界面
	private static String[] guo7x;
	private static SpriteSheet barSprite;
	static SpriteSheet itemSprite = null;
	private static int yy = 0;
	static boolean fullScreen = false;
	private static boolean mainMenu = false;
	private int MainMenuEquipCur = 0;
	private boolean buys = false;
	private static String MainMenuLT[] = {"保存游戏", "读取游戏", "声音", "回主菜单"};
	private static int MainMenuCount = 0;
	private static int bblistCx = 0, bblistCy = 0;
	private int buyBtnCur = 0;
	private static boolean buyMenu = false;
	private static boolean buyshop = true;
	private int buylistCy = 0;

	/**
	 * Item records are 13 ints per item id in GameData.itemData, and field 6 is the item type.
	 * Only types 5, 6 and 7 count as usable and appear in this menu.
	 */
	private static boolean isUseItemId(int itemid) {
		if (GameData.itemData[itemid * 13 + 6] == 7 || GameData.itemData[itemid * 13 + 6] == 6 || GameData.itemData[itemid * 13 + 6] == 5) {
			return true;
		}
		return false;
	}

	private int useablesize() {
		int size = 0;
		// Id 0 is skipped, so it never shows in the grid.
		for (int i = 1; i < Hero.itemCounts.length; i++) {
			if (Hero.itemCounts[i] <= 0 || !isUseItemId(i)) continue;
			size++;
		}
		return size;
	}

	private void drawItemMenu(Graphics g) {
		GameScreen.drawTabBar(g);
		for (int i = 0; i < 39; i++) {
			g.setColor(12679230);
			// The grid is 13 columns by 3 rows with a 17 by 21 pixel stride. For example, slot 14
			// is column 1, row 1, so its outer box sits at x=27, y=71.
			g.fillRect(10 + i % 13 * 17, 50 + i / 13 * 21, 16, 16);
			g.setColor(14794102);
			g.fillRect(11 + i % 13 * 17, 51 + i / 13 * 21, 14, 14);
		}
		// uid maps each grid slot to an item id, in ascending id order, for items that are held
		// and usable. MainMenuEquipCur indexes into uid, not into itemData.
		int[] uid = new int[this.useablesize()];
		int idC = 0;
		for (int i = 1; i < Hero.itemCounts.length; i++) {
			if (Hero.itemCounts[i] <= 0 || !isUseItemId(i)) continue;
			uid[idC++] = i;
		}
		for (int i = 0; i < uid.length; ++i) {
			if (i == this.MainMenuEquipCur && buyMenu) {
				g.setColor(16711680);
				g.drawRect(9 + this.MainMenuEquipCur % 13 * 17, 50 + this.MainMenuEquipCur / 13 * 21 - 1, 17, 17);
				g.setColor(0);
				// Field 4 is the text index of the item name and field 5 that of its description.
				g.drawString(texts[GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 4]], 12, 123, 20);
				String effect = "";
				String info;
				if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 6] == 5) {
					// A nonzero field 10 marks a status cure (1, 2 or 3), and the percent restores
					// are only listed when it is zero.
					if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 10] != 0) {
						if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 10] == 1) {
							effect = effect + " 解除人物死亡状态";
						} else if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 10] == 2) {
							effect = effect + " 解除人物中毒状态";
						} else if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 10] == 3) {
							effect = effect + " 解除人物昏睡状态";
						}
					} else {
						if (GameData.itemData[uid[this.MainMenuEquipCur] * 13] > 0) {
							effect = effect + " 恢复血气" + GameData.itemData[uid[this.MainMenuEquipCur] * 13] + "%";
						}
						if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 1] > 0) {
							effect = effect + " 恢复真气" + GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 1] + "%";
						}
					}
					info = "价格:" + GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 7] + effect;
				} else {
					info = effect + texts[GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 5]];
				}
				String[] lines = wrapText(info, GameCanvas.screenWidth - 24, GameCanvas.font);
				for (int j = 0; j < lines.length; ++j) {
					g.drawString(lines[j], 12, 123 + GameCanvas.font.getHeight() * (j + 1), 20);
				}
			}
			itemSprite.drawFrame(g, GameData.itemData[uid[i] * 13 + 8], 12 + 17 * (i % 13), 52 + 21 * (i / 13), false);
			fonts[1].drawString(String.valueOf(Hero.itemCounts[uid[i]]), g, 24 + 17 * (i % 13), 64 + 21 * (i / 13), 24);
		}
		g.setColor(14794102);
		g.fillRect(8, 118, GameCanvas.screenWidth - 16, 2);
		if (this.buys) {
			int panelX = GameCanvas.originX - 85;
			int panelY = GameCanvas.originY - 90;
			GameScreen.fillColorRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4737321);
			GameScreen.drawListPanel(g, panelY, 180);
			GameScreen.drawButtons(g, "确定", "返回", 170, 180);
			boolean allTargets = GameData.itemData[this.MainMenuEquipCur + 6] == -2;
			for (int i = 0; i < Hero.heroCounts[0]; ++i) {
				Hero hero = Hero.getHero(0, i);
				if (hero == null) continue;
				if (i == this.buyBtnCur || allTargets) {
					barSprite.drawFrame(g, 26, panelX + 10, panelY + 72 + i * 26, false);
				}
				fonts[0].drawString(texts[hero.getStat(8)], g, panelX + 24, panelY + 72 + i * 26, 0);
				GameScreen.drawSlider(g, panelX + 85, panelY + 63 + 9 + i * 26, 50);
				GameScreen.drawSlider(g, panelX + 85, panelY + 62 + i * 26, 50);
				for (int j = 0; j < 50; ++j) {
					// Each bar fills 50 pixels in proportion to current over max. For example, a
					// stat of 30 of 120 lights 12 pixels.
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
			// Key 16390 closes the target picker without using the item.
			if (GameCanvas.isKeyPressed(16390)) {
				this.buys = false;
			}
			if (GameCanvas.isKeyPressed(16384)) {
				--this.buyBtnCur;
				if (this.buyBtnCur < 0) {
					this.buyBtnCur = Hero.heroCounts[0] - 1;
				}
			}
			if (GameCanvas.isKeyPressed(16385)) {
				++this.buyBtnCur;
				if (this.buyBtnCur > Hero.heroCounts[0] - 1) {
					this.buyBtnCur = 0;
				}
			}
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(53)) {
				Hero.itemCounts[uid[this.MainMenuEquipCur]]--;
				// The restore is a percent of the hero's max, and it replaces the current value
				// rather than adding to it. For example, a max of 200 with field 0 at 50 sets the
				// value to 100.
				int hp = Hero.getHero(0, this.buyBtnCur).getStat(11) * GameData.itemData[uid[this.MainMenuEquipCur] * 13] / 100;
				int mp = Hero.getHero(0, this.buyBtnCur).getStat(16) * GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 1] / 100;
				Hero.getHero(0, this.buyBtnCur).setStat(10, hp);
				Hero.getHero(0, this.buyBtnCur).setStat(15, mp);
				if (Hero.itemCounts[uid[this.MainMenuEquipCur]] <= 0 && this.MainMenuEquipCur == this.useablesize()) {
					this.MainMenuEquipCur = this.MainMenuEquipCur - 1;
					if (this.MainMenuEquipCur < 0) {
						this.buys = false;
						buyMenu = false;
						buyshop = true;
					}
				}
				this.buys = false;
			}
		}
		if (buyMenu && !this.buys) {
			if (GameCanvas.isKeyPressed(16386)) {
				--this.MainMenuEquipCur;
				if (this.MainMenuEquipCur < 0) {
					this.MainMenuEquipCur = this.useablesize() - 1;
				}
			}
			if (GameCanvas.isKeyPressed(16387)) {
				++this.MainMenuEquipCur;
				if (this.MainMenuEquipCur > this.useablesize() - 1) {
					this.MainMenuEquipCur = 0;
				}
			}
			if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(16390)) {
				buyMenu = false;
				buyshop = true;
			}
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
				// The checks run in this order: special items first, then battle-only items with
				// field 10 set, then skill books. The already-known check comes before the book is
				// consumed, so no copy is spent on a known skill.
				if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 6] == 6) {
					GameScreen.showMessage("特殊物品,不能使用");
				} else if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 10] != 0) {
					GameScreen.showMessage("战斗中使用的物品");
				} else if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 6] == 7 && Hero.getHero(0, 0).hasSkill(GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 9])) {
					GameScreen.showMessage("主角已经习得此技能");
				} else if (GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 6] == 7) {
					Hero.itemCounts[uid[this.MainMenuEquipCur]]--;
					Hero.getHero(0, 0).learnSkill(GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 9]);
					GameScreen.showMessage("主角习得" + texts[GameData.itemData[uid[this.MainMenuEquipCur] * 13 + 4]]);
					if (Hero.itemCounts[uid[this.MainMenuEquipCur]] <= 0 && this.MainMenuEquipCur == this.useablesize()) {
						this.MainMenuEquipCur = this.MainMenuEquipCur - 1;
						if (this.MainMenuEquipCur < 0) {
							buyMenu = false;
							buyshop = true;
						}
					}
				} else {
					// Any other usable item opens the target picker with the cursor on the first
					// hero.
					this.buys = true;
					this.buyBtnCur = 0;
				}
			}
		}
		if (!this.buys) {
			GameScreen.drawGold(g);
		}
	}

	private static void drawMainMenu(Graphics g) {
		GameScreen.drawTabBar(g);
		for (int i = 0; i < MainMenuLT.length; ++i) {
			String label = MainMenuLT[i];
			// The sound row shows its current on or off state after the label.
			if (i == 2) {
				label = label + (soundEnabled ? "开启" : "关闭");
			}
			fonts[0].drawString(label, g, GameCanvas.originX, 70 + fonts[0].getLineHeight() + i * 25, 17);
			if (i != MainMenuCount) continue;
			GameScreen.drawPortraitFrame(g, 7, GameCanvas.originX, 48 + i * 25);
		}
		GameScreen.drawButtons(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameScreen.drawGold(g);
		if (GameCanvas.isKeyPressed(16390)) {
			mainMenu = false;
			// Closing the menu lets the world update again.
			GameWorld.updateEnabled = true;
		}
		if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16388)) {
			switch (MainMenuCount) {
				case 0:
				// Save and load both go to screen 19.
				case 1: {
					GameScreen.switchScreen(19);
					break;
				}
				case 2: {
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						// Turning sound on does not start music while fullScreen is set.
						if (fullScreen) break;
						playMusic();
						break;
					}
					stopMusic();
					break;
				}
				case 3: {
					GameScreen.switchScreen(16);
				}
			}
		}
		if (GameCanvas.isKeyPressed(16385)) {
			++MainMenuCount;
			if (MainMenuCount >= MainMenuLT.length) {
				MainMenuCount = 0;
			}
		}
		if (GameCanvas.isKeyPressed(16384)) {
			--MainMenuCount;
			if (MainMenuCount < 0) {
				MainMenuCount = MainMenuLT.length - 1;
			}
		}
	}

	private static void drawProgressBar(SpriteSheet spriteSheet, Graphics graphics, int x, int y, int height, int max, int value) {
		int[] capInfo = new int[6];
		spriteSheet.getFrameInfo(capInfo, 14);
		spriteSheet.drawFrame(graphics, 14, x, y + capInfo[3], false);
		spriteSheet.drawFrame(graphics, 16, x, y + height, false);
		int[] segmentInfo = new int[6];
		spriteSheet.getFrameInfo(segmentInfo, 15);
		int i = 0;
		while (i < height - 2 * capInfo[3]) {
			spriteSheet.drawFrame(graphics, 15, x, y + capInfo[3] + segmentInfo[3] + i, false);
			++i;
		}
		// The value is clamped to max so the marker stays on the track.
		int pos = value;
		if (value >= max) {
			pos = max;
		}
		spriteSheet.getFrameInfo(segmentInfo, 17);
		// The marker moves along the track between the caps. For example, height 40, cap 3 and
		// segment 2 give a 32 pixel range, and value 5 with max 11 lands at 5*32/10 = 16 pixels.
		spriteSheet.drawFrame(graphics, 17, x + 2, y + segmentInfo[3] + capInfo[3] + pos * (height - 2 * capInfo[3] - segmentInfo[3]) / (max - 1), false);
	}

	private static void drawMessageList(Graphics graphics) {
		GameScreen.drawTabBar(graphics);
		for (int i = 0; i < 3; ++i) {
			if (i == bblistCy) {
				graphics.setColor(12152111);
				graphics.fillRect(30, 66 + i * 23 - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 60, GameCanvas.font.getHeight() + 2);
			}
			graphics.setColor(6040576);
			graphics.drawLine(30, 66 + i * 23, GameCanvas.screenWidth - 31, 66 + i * 23);
		}
		graphics.setColor(0);
		int row = 0;
		// bblistCx is the first visible message and bblistCy the highlighted row within a 3-row
		// window, so the selection is bblistCx + bblistCy.
		int index = bblistCx;
		while (index < bblistCx + 3) {
			if (index < Hero.textIds.size()) {
				// Each message id owns a pair of texts: the title at 248 + 2*id and the body at
				// 249 + 2*id. For example, id 3 uses 254 and 255.
				graphics.drawString(texts[248 + (Integer.parseInt(Hero.textIds.elementAt(index).toString()) << 1)], 33, 66 + row * 23, 36);
			}
			++index;
			++row;
		}
		graphics.setColor(14794102);
		graphics.fillRect(8, 125, GameCanvas.screenWidth - 16, 2);
		graphics.setColor(0);
		if (Hero.textIds.size() > 0) {
			String text = texts[249 + (Integer.parseInt(Hero.textIds.elementAt(bblistCx + bblistCy).toString()) << 1)];
			int line = 0;
			// Wrapping is by a fixed character count based on the width of one wide CJK character.
			// For example, a 176 pixel screen with 12 pixel characters gives 13 characters per
			// line.
			int perLine = (GameCanvas.screenWidth - 30) / GameCanvas.font.charWidth('\u60c5');
			for (int j = 0; j < text.length(); ++j) {
				if (j % perLine == 0 && j != 0) {
					++line;
				}
				graphics.drawChar(text.charAt(j), 15 + j % perLine * GameCanvas.font.charWidth('\u60c5'), 135 + line * GameCanvas.font.getHeight(), 20);
			}
		}
		if (GameCanvas.isKeyPressed(16384)) {
			// Moving up from the top row scrolls the window instead of moving the highlight.
			if (bblistCy == 0) {
				--bblistCx;
				if (bblistCx < 0) {
					bblistCx = 0;
				}
			}
			--bblistCy;
			if (bblistCy < 0) {
				bblistCy = 0;
			}
		}
		if (GameCanvas.isKeyPressed(16385)) {
			if (bblistCy == 2) {
				++bblistCx;
				// The window may not run past the last message, and with fewer than 3 messages it
				// stays at 0.
				if (bblistCx > Hero.textIds.size() - 3) {
					bblistCx = Hero.textIds.size() - 3;
					if (bblistCx < 0) {
						bblistCx = 0;
					}
				}
			}
			++bblistCy;
			if (bblistCy > 2) {
				bblistCy = 2;
			}
			// The highlight may not point below the last message.
			if (bblistCy > Hero.textIds.size() - 1) {
				bblistCy = Hero.textIds.size() - 1;
				if (bblistCy < 0) {
					bblistCy = 0;
				}
			}
		}
		GameScreen.drawGold(graphics);
	}
}
