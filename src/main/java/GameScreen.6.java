import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameMain {
	private static int pendingAction = 0;
	private static String[] menuLabels = { "保存游戏", "读取游戏", "声音", "回主菜单" };
	private static int chooseIndex;
	private int animFrame;

	private static SpriteSheet charmIcon;
	private static int cursorY;
	private Image cardImageTop = null;
	private Image cardImageBottom = null;
	private Image backgroundImage = null;
	private int[] slotOffsets = { 35, 88, 140 };
	private Image[] logoFrames;
	private int[] pathCosts;
	private int[][] movePatterns;

	private static void drawRecordList(Graphics g) {
		drawPanelBackground(g, 0, MainCanvas.screenHeight);
		triggers[0].drawString(menuLabels[chooseIndex], g, MainCanvas.centerX, 35, 17);
		drawButtons(g, "确定", "返回", MainCanvas.screenWidth, MainCanvas.screenHeight);
		int listLen = saveStrings.length;
		for (int i = 0; i < listLen; i++) {
			g.setColor(0);
			// An empty slot holds the literal text "null". A filled slot must contain a "t", which
			// splits it into two drawn lines; without one, indexOf gives -1 and substring throws.
			if (!saveStrings[i].equals("null")) {
				int index = saveStrings[i].indexOf("t");
				drawOutlinedText(g, saveStrings[i].substring(0, index), 30, 40 + 80 * i + 20, 14794359, 3674113, 20);
				drawOutlinedText(g, saveStrings[i].substring(index + 1), 30, 40 + 80 * i + 40, 14794359, 3674113, 20);
			} else {
				drawOutlinedText(g, "暂无记录", MainCanvas.centerX,
						30 + 80 * i + ((80 - MainCanvas.font.getHeight()) >> 1), 14794359, 3674113, 17);
			}
			g.setColor(14794102);
			// Each row is 80 pixels tall, starting at y 40. The divider sits under row i, so row
			// 0's is at y 120.
			g.fillRect(8, 40 + 80 * (i + 1), MainCanvas.screenWidth - 16, 2);
			if (i == saveVersion) {
				drawPortraitFrame(g, 6, MainCanvas.centerX, 40 + 80 * i);
			}
		}
		// move the selection, wrapping around at both ends
		if (MainCanvas.isKeyPressed(16384) && --saveVersion < 0) {
			saveVersion = listLen - 1;
		}
		if (MainCanvas.isKeyPressed(16385) && ++saveVersion > listLen - 1) {
			saveVersion = 0;
		}
	}

	private void drawSlotBoard(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The board art is laid out for 176x208 and centred. On a 240x320 screen it is drawn at
		// (32, 56).
		g.drawImage(backgroundImage, (MainCanvas.screenWidth - 176) / 2, (MainCanvas.screenHeight - 208) / 2, 0);

		for (int j = 0; j < 3; j++) {
			// Each pattern row holds three (kind, value) pairs, read at j*2 and j*2+1. A kind of
			// -1 leaves that slot empty.
			if (movePatterns[pendingAction][j << 1] != -1) {
				int offsetX = slotOffsets[j];
				// Kinds 3 and 4 always draw at the left and right slot, wherever the pair sits in
				// the row.
				if (movePatterns[pendingAction][j << 1] == 3) {
					offsetX = slotOffsets[0];
				} else if (movePatterns[pendingAction][j << 1] == 4) {
					offsetX = slotOffsets[2];
				}
				if (movePatterns[pendingAction][j << 1] == 5) {
					int[] oy = { 0, -1, -1 };
					// For kind 5, the second value is matched against pathCosts to pick the top
					// card, the logo frame or the bottom card. A value matching none of them draws
					// nothing.
					if (movePatterns[pendingAction][(j << 1) + 1] == pathCosts[0]) {
						g.drawImage(cardImageTop, (MainCanvas.screenWidth - 176) / 2 + offsetX + oy[j],
								(MainCanvas.screenHeight - 208) / 2 + 73, 17);
					} else if (movePatterns[pendingAction][(j << 1) + 1] == pathCosts[1]) {
						g.drawImage(logoFrames[movePatterns[pendingAction][j << 1]],
								(MainCanvas.screenWidth - 176) / 2 + offsetX, (MainCanvas.screenHeight - 208) / 2 + 100, 3);
					} else if (movePatterns[pendingAction][(j << 1) + 1] == pathCosts[2]) {
						g.drawImage(cardImageBottom, (MainCanvas.screenWidth - 176) / 2 + offsetX + oy[j],
								(MainCanvas.screenHeight - 208) / 2 + 72, 17);
					}
				} else {
					g.drawImage(logoFrames[movePatterns[pendingAction][j << 1]],
							(MainCanvas.screenWidth - 176) / 2 + offsetX,
							(MainCanvas.screenHeight - 208) / 2 + movePatterns[pendingAction][(j << 1) + 1] + 100, 3);
				}
			}
		}
	}
}
