import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameMain {
	private static String[] labels;
	private static Sprite fontSmall;
	private static Sprite fontMedium;
	private static Sprite cursorIcon;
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
	private static PagedText dialogBox;
	private static Cursor canvasHost;
	static boolean busy;
	private static String[] itemLabels = new String[8];
	private static int[] bounds = new int[6];
	private static int hoverIndex;
	private static boolean active;
	private static int cursorX2;
	private static int cursorY;
	private static boolean enabled;
	static boolean fullScreen;
	private static int pageIndex;
	static int itemIndex;
	static boolean exitRequested;
	private static int fadeAlpha;
	private static Hero combatState;
	private static int introStep;
	private static int hintTimer;
	private static int itemCount;
	private static int resetCounter;
	private static int menuIndex;
	private static boolean actionPending;
	private static boolean actionConsumed;
	static int currentScreen = 23;
	private static int menuLevel;
	private static String[] menuTexts = { "新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出" };
	public static boolean confirmedLoad = false;
	static boolean inDialog = false;
	static boolean playing = false;
	static int cursorMode = 0;
	static int displayMode = 1;
	static int pendingCount = 0;
	static int defaultLevel = 2;
	private static boolean clearScreen = true;
	public static Image endingImage;
	public static String[] endingLines;
	public static int endingY;
	public static int endingPhase = 0;
	public static boolean saveRequested = false;
	private static int lastSeenTick = Integer.MIN_VALUE;
	private static short[][] rainDrops = new short[100][4];
	static boolean flashing = false;
	private Image[] flowerImages;
	static int[] costTable;
	private static boolean inMainMenu = false;
	private int lastPressed;
	private static int chooseIndex;
	private static int cursorX;
	private static int cursorRow;
	private static boolean isShopOpen = false;
	private static boolean cursorActive = false;
	private static boolean detailMode = false;
	private static boolean menuActive = true;
	public static byte saveSlot = -1;
	public static boolean discountEnabled = false;
	private static int[] itemPrices;
	private Image cardImageTop = null;
	private Image cardImageBottom = null;
	private Image cursorImage;
	private Image borderImage;
	private Player bgMusicPlayer;
	private Image backgroundImage = null;
	private Image[] logoFrames;
	public static final String[] SaveSlotKeys = { "zhxsg_0", "zhxsg_1", "zhxsg_2" };
	private int[][] movePatterns;
	private int animFrame;
	private static int pendingAction = 0;
	private int blinkTimer;
	private static boolean equipFlag = false;
	private static boolean firstRound = true;
	static int lastSelectedIndex = -1;

	/**
	 * Runs one frame of the screen selected by currentScreen, reading input and drawing in the
	 * same pass, and always returns true except in the default branch of screen 23, which also
	 * returns true without drawing.
	 */
	public final boolean drawScreen(Graphics g) {
		g.setFont(GameCanvas.font);
		// introStep is bumped every frame for every screen; screen 5 then reassigns it through
		// stepTowards, so its value there comes from that call rather than from this increment
		// alone.
		this.introStep++;
		int offset;
		switch (currentScreen) {
		case 6:
			// Both operands are the same flag, so this is just inMainMenu; when it is true the
			// whole map, effect and input pass below is skipped for this frame.
			if (inMainMenu || inMainMenu) {
				if (inMainMenu) {
					drawPage(g, menuIndex);
					if (menuActive && !detailMode) {
						if (GameCanvas.isKeyPressed(16386)) {
							--menuIndex;
							if (menuIndex < 0) {
								// The menu wraps over six entries, 0 to 5; pressing up at 0 lands
								// on 5 and down at 5 lands on 0, and the cursor row and column
								// restart at zero on each move.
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
						if (GameCanvas.isKeyPressed(16385)
								|| GameCanvas.isKeyPressed(16389)
								|| GameCanvas.isKeyPressed(16388)) {
							switch (menuIndex) {
							case 0:
							case 1:
							default:
								break;
							case 2:
								// The equip page opens only when at least one equippable item
								// exists, so the cursor never starts on an empty list.
								if (countEquippable() != 0) {
									cursorActive = true;
									menuActive = false;
								}
								break;
							case 3:
								if (countUsableItems() > 0) {
									isShopOpen = true;
									menuActive = false;
									lastPressed = 0;
								}
								break;
							case 4:
							case 5:
							}
						}
						if (GameCanvas.isKeyPressed(16390)) {
							inMainMenu = false;
							TileMap.updateEnabled = true;
						}
					}
				}
				break;
			}
			if (!inDialog) {
				if (lastSelectedIndex >= 0) {
					GameCanvas.flushBuffer();
				}

				TileMap.renderWithEffects(g);
				if (playing) {
					// Letterbox bars grow by defaultLevel each frame until pendingCount reaches
					// 60; with the default of 2 that takes 30 frames, and the bottom bar is drawn
					// twice as tall as the top one.
					if (pendingCount < 60) {
						pendingCount += defaultLevel;
						// A negative step would drive pendingCount below zero; that ends the
						// letterbox instead of drawing bars of negative height.
						if (pendingCount < 0) {
							playing = false;
						}

						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, pendingCount);
						g.fillRect(0, GameCanvas.screenHeight - (pendingCount << 1), GameCanvas.screenWidth,
								pendingCount << 1);
						g.setClip(0, GameCanvas.screenHeight - (pendingCount << 1) + 5, GameCanvas.screenWidth,
								(pendingCount << 1) - 5);
					} else {
						// Once the bars are full, cursorMode advances each frame and the lines
						// scroll up by displayMode pixels per frame, each line 25 pixels below the
						// one before.
						cursorMode++;
						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, 60);
						g.fillRect(0, GameCanvas.screenHeight - 120, GameCanvas.screenWidth, 120);
						g.setClip(0, GameCanvas.screenHeight - 120 + 5, GameCanvas.screenWidth, 115);
						g.setColor(16777215);
						if (endingLines != null) {
							for (offset = 0; offset < endingLines.length; ++offset) {
								drawOutlinedText(g, endingLines[offset], GameCanvas.centerX,
										(GameCanvas.screenHeight + (offset * 25)) - (cursorMode * displayMode), 14794359,
										3674113, 17);
							}
						}

						// The clip is narrowed to the band between the 60-pixel top bar and the
						// 120-pixel bottom bar, so later drawing this frame stays out of the bars.
						g.setClip(0, 60, GameCanvas.screenWidth, GameCanvas.screenHeight - 60 - 120);
					}
				}

				if (saveRequested) {
					// The full-screen overlay buffer is built once, at screen width times height
					// ints, and reused until the flag drops; on a 240 by 320 screen that is 76800
					// ints.
					if (costTable == null) {
						costTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
						for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
							costTable[offset] = lastSeenTick;
						}
					}
					g.drawRGB(costTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
							true);
				} else if (!flashing && costTable != null) {
					costTable = null;
				}

				if (flashing) {
					if (costTable == null) {
						costTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
						for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
							// Every pixel gets the same ARGB value, and drawRGB is called with
							// alpha processing on so the overlay blends over the map.
							costTable[offset] = 1429209088;
						}
					}
					g.drawRGB(costTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
							true);
					drawRainBackground(g);
				} else {
					if (rainDrops != null) {
						// Dropping the rain state once flashing stops lets the rain be rebuilt
						// fresh the next time the effect starts.
						rainDrops = null;
					}

					if (!saveRequested && costTable != null) {
						costTable = null;
					}
				}

				if (active) {
					// Dialog entries are read in groups of five ints: type, frame, text index,
					// hero id, effect value. A negative type skips the portrait.
					if (getEntry(cursorX2)[cursorY] >= 0) {
						SpriteSheet sheet;
						// Only the low byte picks the portrait sheet; higher bits carry flags such
						// as 1024, which decides the side the portrait is drawn on.
						switch (getEntry(cursorX2)[cursorY] & 255) {
						case 0:
							sheet = battleSheet;
							break;
						case 1:
							sheet = armorIcon;
							break;
						case 2:
							sheet = effect2;
							break;
						case 3:
							sheet = bootIcon;
							break;
						case 4:
							sheet = buttonSheet;
							break;
						case 5:
							sheet = effect5;
							break;
						case 6:
							sheet = amuletIcon;
							break;
						case 7:
							sheet = charmIcon;
							break;
						default:
							sheet = battleSheet;
						}
						sheet.setFrame(new int[6], 1);
						if (enabled) {
							sheet.drawFrame(g, getEntry(cursorX2)[cursorY + 1], 0, bounds[3] - 75, false);
						} else {
							sheet.drawFrame(g, getEntry(cursorX2)[cursorY + 1], bounds[0] + bounds[2], bounds[3] - 75,
									true);
						}
					}

					drawPanelFrame(g, GameCanvas.screenHeight - 70, 61, true);
					g.setColor(0);
					dialogBox.paint(g, true);
					GameCanvas.renderOverlay(g);
					// The continue marker stays visible while the current text has more pages or
					// further five-int entries follow.
					if (!dialogBox.isAtEnd() || cursorY < getEntry(cursorX2).length - 5) {
						fontSmall.setPosition(
								fontSmall.posX
										- (fontSmall.bounds[0] + fontSmall.bounds[2] >> 1) + GameCanvas.centerX,
								fontSmall.posY
										- (fontSmall.bounds[1] + fontSmall.bounds[3] >> 1) + bounds[3],
								true);
						fontSmall.draw(g, 0, 0);
					}
					if (GameCanvas.isKeyPressed(32769)
							|| GameCanvas.isKeyPressed(32772)) {
						if (dialogBox.isAtEnd()) {
							// The last entry starts exactly five ints before the end of the array,
							// so finishing it closes the dialog and hands control back to the main
							// state.
							if (cursorY == getEntry(cursorX2).length - 5) {
								active = false;
								TileMap.updateEnabled = true;
								GameCanvas.nextState = GameCanvas.stateMain;
							} else {
								cursorY += 5;
								dialogBox.reset();
								dialogBox.columns = dialogBox.lineHeight << 1;
								dialogBox.centerContent = false;
								// A clear 1024 bit draws the next portrait on the left at x 0; a
								// set bit mirrors it against the right edge of the box.
								enabled = (getEntry(cursorX2)[cursorY] & 1024) == 0;
								bounds[0] = 6;
								bounds[2] = GameCanvas.screenWidth - 6;
								dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 12, bounds[2] - 16,
										canvasHost.lineHeight << 1, 0);
								dialogBox.addLine(texts[getEntry(cursorX2)[cursorY + 2]], false);
								Hero hero;
								// An id of -1 means the entry applies no effect to any hero.
								if (getEntry(cursorX2)[cursorY + 3] != -1
										&& (hero = (Hero) Hero.findById(getEntry(cursorX2)[cursorY + 3])) != null) {
									hero.applyEffect(178, getEntry(cursorX2)[cursorY + 4], false, true);
								}
							}
						} else {
							dialogBox.pageScroll(1);
						}
					}
				}

				if (fullScreen) {
					drawFullScreenEffect(g);
				}

				if (busy && !inDialog) {
					renderScreen(g);
				}

				if (lastSelectedIndex >= 0) {
					drawScrollTransition(g);
				}

				if (TileMap.paused) {
					flashing = false;
					TileMap.unload();
					// Scene indices run from 0 to imageStride minus 2; -2 leads to the load prompt
					// and any other value returns to the title menu with the load confirmation
					// cleared.
					if (TileMap.pauseReason >= 0 && TileMap.pauseReason < imageStride - 1) {
						currentScene = TileMap.pauseReason;
						setScreen(5);
					} else if (TileMap.pauseReason == -2) {
						setScreen(11);
					} else {
						confirmedLoad = false;
						setScreen(4);
					}
				} else if (!fullScreen && !busy && !Hero.locked && !flashing) {
					if (GameCanvas.isKeyPressed(16389)) {
						setScreen(7);
						// The shop list is reset to the identity order 0, 1, 2 and so on each time
						// the menu is opened.
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}
					} else if (GameCanvas.isKeyPressed(55)) {
						setScreen(7);
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}

						cursorX = 0;
						cursorRow = 0;
						menuIndex = 4;
					} else if (GameCanvas.isKeyPressed(49)) {
						setScreen(7);
						itemPrices = new int[shopItemNames.length];

						for (offset = 0; offset < itemPrices.length; ++offset) {
							itemPrices[offset] = offset;
						}

						cursorX = 0;
						cursorRow = 0;
						menuIndex = 1;
					} else if (GameCanvas.isKeyPressed(42) && Hero.heroState.ready) {
						// Fast travel needs saveSlot 0 and a scene whose type is -1; any other
						// scene type indexes flyErrorMessages for the refusal text.
						if (saveSlot == 0) {
							if (sceneTypes[currentScene] != -1) {
								cheatEnabled = false;
								showMessage(flyErrorMessages[sceneTypes[currentScene]]);
							} else {
								cheatEnabled = true;
								Hero.heroState.setState(9);
								autoSaveEnabled = false;
								Hero.heroState.visible = false;
								setScreen(20);
							}
						} else if (saveSlot == -1) {
							showMessage("剧情未开启！");
						}
					} else if (Hero.selectedSkill != null && (GameCanvas.isKeyPressed(32772)
							|| Hero.selectedSkill.matches(Hero.keyCode))) {
						switch (Hero.selectedSkill.type) {
						case 179:
							Hero.useItem(Hero.selectedSkill);
							break;
						default:
							Hero.heroState.selectItem(Hero.selectedSkill);
							startEvent(Hero.selectedSkill.getName());
						}
					}
				}

				if (clearScreen) {
					clearScreen = false;
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			}

			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			endingY -= 2;
			switch (endingPhase) {
			case 0:
				if (endingImage != null) {
					// The credits scroll up 2 pixels a frame and stop with the last line at the
					// bottom edge; the confirm button replaces skip only once that resting point
					// is reached.
					if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
						endingY = GameCanvas.screenHeight - endingLines.length * 25;
					}
				} else if (endingY < GameCanvas.screenHeight - endingLines.length * 25) {
					endingY = GameCanvas.screenHeight - endingLines.length * 25;
				}

				if (endingY == GameCanvas.screenHeight - endingLines.length * 25) {
					if (GameCanvas.isKeyPressed(16389)
							|| GameCanvas.isKeyPressed(16388)) {
						inDialog = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						inDialog = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			case 1:
				// Short credits that fit on screen rest at y 25 in phase 1, and centred about
				// centerY in phase 2, rather than at the bottom edge.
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
						inDialog = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						inDialog = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				break;
			case 2:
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
						inDialog = false;
					}

					drawButtons(g, "确定", null, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					if (GameCanvas.isKeyPressed(16390)) {
						inDialog = false;
					}

					drawButtons(g, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}

			if (endingLines != null) {
				for (offset = 0; offset < endingLines.length; ++offset) {
					// Only lines whose base position lies within the screen are drawn; each is
					// raised by 35 pixels when drawn.
					if (endingY + offset * 25 <= GameCanvas.screenHeight && endingY + offset * 25 >= 0) {
						drawOutlinedText(g, endingLines[offset], GameCanvas.centerX, endingY + offset * 25 - 35,
								14794359, 3674113, 17);
					}
				}
			}

			if (endingImage != null) {
				g.setColor(0);
				// The ending image sits in a black band drawn over the text, 10 pixels of margin
				// above and below it.
				g.fillRect(0, 0, GameCanvas.screenWidth, endingImage.getHeight() + 20);
				g.drawImage(endingImage, GameCanvas.screenWidth / 2, endingImage.getHeight() / 2 + 10, 3);
			}
			break;
		case 4:
			menuLevel = navigate(menuLevel, 0, 7, 3);
			g.drawImage(logoImage2, GameCanvas.centerX, 0, 17);
			drawFlowers(g);
			GameCanvas.renderOverlay(g);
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
				triggers[0].drawString(line, g, 160,
						GameCanvas.screenHeight - (GameCanvas.screenHeight > 220 ? 25 : 23), 17);
			}

			if (GameCanvas.isKeyPressed(32772)) {
				switch (menuLevel) {
				case 0:
					changeScene(-3, 0);
					FlagSet.clearAll();
					Hero.gameStarted = true;
					clearScreen = true;
					saveRequested = false;
					firstRound = true;
					break;
				case 1:
					setScreen(19);
					chooseIndex = 1;
					break;
				case 2:
					currentRegion = 0;
					setScreen(12);
					break;
				case 3:
					// The assignment flips the setting and then tests its new value, so music
					// starts only when sound has just been turned on.
					if (soundEnabled = !soundEnabled) {
						playSound(0, -1);
					} else {
						stopSound();
					}
					break;
				case 4:
					setScreen(8);
					break;
				case 5:
					setScreen(9);
					break;
				case 6:
					currentRegion = 1;
					setScreen(12);
				}
			}
			break;
		case 5:
			introStep = stepTowards(currentScene, introStep);
			GameCanvas.setClearColor(15061923);
			g.drawImage(bgImage, GameCanvas.centerX, (GameCanvas.screenHeight << 1) / 3 - 20, 17);
			g.setClip(GameCanvas.screenWidth - bgImage.getWidth() >> 1, (GameCanvas.screenHeight << 1) / 3 - 20,
					introStep * bgImage.getWidth() / 100, bgImage.getHeight());
			g.drawImage(loadingBarFg, GameCanvas.centerX, (GameCanvas.screenHeight << 1) / 3 - 20, 17);
			GameCanvas.renderOverlay(g);
			g.setColor(0);

			for (offset = 0; offset < labels.length; ++offset) {
				drawColoredText(g, labels[offset], GameCanvas.screenHeight / 2 + offset * 25);
			}

			if (introStep == 110) {
				TileMap.reset();
				setScreen(6);
			}
			break;
		case 8:
		case 9:
			PagedText scroller = canvasHost;
			if (GameCanvas.isKeyHeld(32768)) {
				scroller.scrollBy(-4);
			} else if (GameCanvas.isKeyHeld(32769)) {
				scroller.scrollBy(4);
			}

			drawInfoPage(g, currentScreen == 8 ? 5 : 6);
			if (GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(32772)
					|| GameCanvas.isKeyPressed(16390)) {
				// hintTimer holds the screen to return to from the help and about pages.
				setScreen(hintTimer);
			}
			break;
		case 11:
			drawDialog(g, "读取上次保存的游戏吗？", "是", "否", true);
			if (GameCanvas.isKeyPressed(16390)) {
				setScreen(4);
			} else if (GameCanvas.isKeyPressed(16389)) {
				setScreen(19);
			}
			break;
		case 12:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(logoImage, GameCanvas.centerX,
					GameCanvas.screenHeight - 5 - 5 - GameCanvas.font.getHeight(), 33);
			g.setColor(16777215);
			if (currentRegion == 0) {
				g.drawString("确定访问游戏频道", GameCanvas.centerX, GameCanvas.centerY, 33);
				g.drawString("并退出游戏吗？", GameCanvas.centerX, GameCanvas.centerY + 2, 17);
				g.drawString("确定", GameCanvas.centerX - logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 36);
				g.drawString("返回", GameCanvas.centerX + logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 40);
				if (GameCanvas.isKeyPressed(16390)) {
					setScreen(4);
				} else if (GameCanvas.isKeyPressed(16389)) {
					startLoader("http://gamepie.i139.cn/wap/s.do?j=3channel");
				}
			} else {
				g.drawString("否", GameCanvas.centerX - logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 36);
				g.drawString("是", GameCanvas.centerX + logoImage.getWidth() / 2, GameCanvas.screenHeight - 5, 40);
				g.drawString("是否退出", GameCanvas.centerX, GameCanvas.centerY, 17);
				if (GameCanvas.isKeyPressed(16389)) {
					setScreen(4);
				} else if (GameCanvas.isKeyPressed(16390)) {
					setScreen(24);
				}
			}
			break;
		case 14:
			drawInfoPage(g, resetCounter);
			if (busy) {
				renderScreen(g);
			} else {
				switch (resetCounter) {
				case 0:
				case 1:
					if ((GameCanvas.isKeyPressed(32772)
							|| GameCanvas.isKeyPressed(16389))
							&& (offset = canvasHost.getCursorItem(0)) > 0) {
						if (resetCounter == 1) {
							open(1, offset, GameData.itemData[offset + 4]);
						} else if (Hero.itemCounts[offset / 13] >= 99) {
							showMessage("包中该物品已满");
						} else {
							// With the discount the price is 80 percent, rounded down by integer
							// division; a cost of 15 becomes 12.
							int itemCost = discountEnabled ? GameData.itemData[offset + 7]
									* 8 / 10 : GameData.itemData[offset + 7];

							if (itemCost <= Hero.gold) {
								open(0, offset, GameData.itemData[offset + 4]);
							} else {
								showMessage("金钱不足");
								hintTimer = currentScreen;
							}
						}
					} else {
						handleScrollInput(canvasHost, resetCounter);
					}
				}

				if (GameCanvas.isKeyPressed(16386)
						|| GameCanvas.isKeyPressed(16387)) {
					// Left and right both advance the tab by one and wrap within 0 to 2, so left
					// does not step backwards.
					resetCounter = MathUtil.wrapRange(++resetCounter, 0, 2);
					actionPending = true;
					actionConsumed = true;
				} else if (GameCanvas.isKeyPressed(16390)) {
					setScreen(6);
				}
			}
			break;
		case 15:
			drawInfoPage(g, resetCounter);
			if (busy) {
				renderScreen(g);
			} else {
				handleScrollInput(canvasHost, resetCounter);
				if (GameCanvas.isKeyPressed(32772)
						|| GameCanvas.isKeyPressed(16389)) {
					if (resetCounter == 2) {
						equipFlag = true;
					}

					itemIndex = canvasHost.getCursorItem(0);
					if (itemIndex < 0) {
						pageIndex = 0;
					} else {
						Hero hero = Hero.findHero(0, tickCounter);
						// Skills need both the hero's stat 15 and gold at least equal to the
						// record's two cost fields.
						if (resetCounter == 2 && (hero.getStat(15) < GameData.itemData[itemIndex + 7]
								|| Hero.gold < GameData.itemData[itemIndex + 9])) {
							showMessage("真气不足");
							return true;
						}

						if (resetCounter == 3 && GameData.itemData[itemIndex + 10] != 0) {
							if (GameData.itemData[itemIndex + 10] == 1
									&& !Hero.hasCondition(0, (byte) 0)) {
								showMessage("无人死亡");
								return true;
							}

							if (GameData.itemData[itemIndex + 10] == 2
									&& !Hero.hasCondition(0, (byte) 1)) {
								showMessage("无人中毒");
								return true;
							}

							if (GameData.itemData[itemIndex + 10] == 3
									&& !Hero.hasCondition(0, (byte) 2)) {
								showMessage("无人昏睡");
								return true;
							}
						}

						if (resetCounter == 2) {
							hoverIndex = 7;
						} else if (resetCounter == 3) {
							hoverIndex = 8;
						}

						int cost;
						if (resetCounter == 4 && Hero.gold
								- (cost = discountEnabled ? GameData.itemData[itemIndex + 7]
										* 8 / 10 : GameData.itemData[itemIndex + 7]) >= 0) {
							if (Hero.itemCounts[itemIndex / 13] >= 99) {
								showMessage("包中该物品已满");
								return true;
							}

							Hero.gold -= cost;
							Hero.addItem(itemIndex / 13, 1);
							return true;
						} else if (resetCounter == 4 && Hero.gold
								- (cost = discountEnabled ? GameData.itemData[itemIndex + 7]
										* 8 / 10 : GameData.itemData[itemIndex + 7]) < 0) {
							hintTimer = currentScreen;
							showMessage("金钱不足");
							return true;
						}

						pageIndex = 2;
						if (hoverIndex == 8) {
							exitRequested = false;
						} else if (GameData.itemData[itemIndex] > 0) {
							exitRequested = false;
						} else if (GameData.itemData[itemIndex] == 0 && (GameData.itemData[itemIndex + 11] == 1
								|| GameData.itemData[itemIndex + 11] == 2)) {
							exitRequested = false;
						} else {
							exitRequested = true;
						}

						// Targets are chosen by the record's fields: items that need a foe pick
						// slot type 5 of side 1, and curing items pick the first ally with the
						// matching condition.
						if (exitRequested) {
							fadeAlpha = Hero.findSlot(1, (byte) 5);
							combatState = Hero.findHero(1, fadeAlpha);
						} else if (resetCounter == 3 && GameData.itemData[itemIndex + 10] != 0) {
							if (GameData.itemData[itemIndex + 10] == 1) {
								if (Hero.hasCondition(0, (byte) 0)) {
									fadeAlpha = Hero.findSlot(0, (byte) 0);
									combatState = Hero.findHero(0, fadeAlpha);
								}
							}

							if (GameData.itemData[itemIndex + 10] == 2) {
								if (Hero.hasCondition(0, (byte) 1)) {
									fadeAlpha = Hero.findSlot(0, (byte) 1);
									combatState = Hero.findHero(0, fadeAlpha);
								}
							}

							if (GameData.itemData[itemIndex + 10] == 3) {
								if (Hero.hasCondition(0, (byte) 2)) {
									fadeAlpha = Hero.findSlot(0, (byte) 2);
									combatState = Hero.findHero(0, fadeAlpha);
								}
							}
						} else {
							fadeAlpha = tickCounter;
							combatState = Hero.findHero(0, fadeAlpha);
						}

						setScreen(6);
					}
				} else if (GameCanvas.isKeyPressed(16390)) {
					setScreen(6);
					pageIndex = 0;
					equipFlag = false;
				}
			}
			break;
		case 16:
			drawDialog(g, "确定返回主菜单吗？未保存的游戏数据将会丢失。", "是", "否", true);
			if (GameCanvas.isKeyPressed(16389)) {
				TileMap.unload();
				cursorActive = false;
				isShopOpen = false;
				menuActive = true;
				setScreen(4);
			} else if (GameCanvas.isKeyPressed(16390)) {
				setScreen(6);
			}
			break;
		case 19:
			drawRecordList(g);
			if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
				if (chooseIndex == 0) {
					// Choice 0 saves and then reloads the same slot; choice 1 loads only when the
					// stored text is not the string "null".
					saveStrings[saveVersion] = getStatusText();
					saveTime();
					Hero.saveGame(SaveSlotKeys[saveVersion], 2);
					savePersonState(SaveSlotKeys[saveVersion]);
					Hero.loadGame(SaveSlotKeys[saveVersion]);
				} else if (chooseIndex == 1 && !saveStrings[saveVersion].equals("null")) {
					loadPersonState(SaveSlotKeys[saveVersion]);
					Hero.deleteSave(SaveSlotKeys[saveVersion]);
					changeScene(-2, 0);
					FlagSet.clearAll();
					Hero.gameStarted = true;
					firstRound = false;
					inMainMenu = false;
				}
			}

			// Back returns to the game when the list was opened from the in-game menu and to the
			// title menu otherwise.
			if (GameCanvas.isKeyPressed(16390)) {
				if (inMainMenu) {
					setScreen(6);
				} else {
					setScreen(4);
				}
			}
			break;
		case 20:
			TileMap.updateAndRender(g);
			if (busy) {
				renderScreen(g);
			}

			if (saveRequested) {
				if (costTable == null) {
					costTable = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
					for (offset = 0; offset < GameCanvas.screenWidth * GameCanvas.screenHeight; ++offset) {
						costTable[offset] = lastSeenTick;
					}
				}

				g.drawRGB(costTable, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
						true);
			} else if (costTable != null) {
				costTable = null;
			}

			if (GameCanvas.isKeyPressed(42)) {
				// landing is only allowed off tile 10 and away from triggers
				if (TileMap.getTile(0, Hero.heroState.posX >> 4, Hero.heroState.posY >> 4) != 10
						&& !TileMap.touchesTrigger(Hero.heroState.bounds)) {
					cheatEnabled = false;
					autoSaveEnabled = true;
					Hero.heroState.setState(1);
					Hero.heroState.visible = true;
					setScreen(6);
				} else {
					cheatEnabled = true;
					showMessage("请选择正确的降落点.");
				}
			}
			break;
		case 23:
			switch (this.animFrame) {
			case 0:
				try {
					this.cursorImage = Image.createImage("/logo/gameLogo.png");
					this.borderImage = Image.createImage("/logo/soundAsk.png");
					this.backgroundImage = Image.createImage("/logo/bg.png");
					this.logoFrames = new Image[6];

					for (offset = 0; offset < 6; ++offset) {
						String path = "/logo/logo" + offset + ".png";
						this.logoFrames[offset] = Image.createImage(path);
					}

					this.cardImageTop = Image.createImage("/logo/logo51.png");
					this.cardImageBottom = Image.createImage("/logo/logo52.png");
				} catch (Exception e) {
					System.out.println("there is a error when init");
				}

				++this.animFrame;
				break;
			case 1:
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(this.cursorImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);

				try {
					// Sleeping here blocks the render thread for 2 seconds on each of two frames,
					// so the logo stays up about 4 seconds.
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				++this.animFrame;
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(this.cursorImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
				g.drawImage(this.borderImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 33);
				if (GameCanvas.isKeyPressed(16389)) {
					try {
						this.bgMusicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo/sound1.mid"),
								"audio/midi");
						this.bgMusicPlayer.realize();
						VolumeControl vc;
						// Volume is set only when the player offers a volume control; any failure
						// leaves the player null or unstarted and startup continues.
						if ((vc = (VolumeControl) this.bgMusicPlayer.getControl("VolumeControl")) != null) {
							vc.setLevel(60);
						}
					} catch (Exception e) {
					}

					GameMain.soundEnabled = true;
					++this.animFrame;
				}

				if (GameCanvas.isKeyPressed(16390)) {
					GameMain.soundEnabled = false;
					++this.animFrame;
				}
				break;
			case 4:
				this.drawSlotBoard(g);
				if (pendingAction == 0) {
					try {
						if (GameMain.soundEnabled) {
							if (this.bgMusicPlayer != null) {
								this.bgMusicPlayer.start();
							}
						} else {
							// When sound is off this closes the player; the surrounding catch
							// absorbs the null-pointer case when creation failed.
							this.bgMusicPlayer.close();
							this.bgMusicPlayer = null;
						}
					} catch (Exception e) {
					}
				}

				try {
					// Column 6 of each move pattern row is the delay in milliseconds before the
					// next step; the title menu opens after the last row.
					Thread.sleep(this.movePatterns[pendingAction][6]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (++pendingAction >= this.movePatterns.length) {
					setScreen(4);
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

}
