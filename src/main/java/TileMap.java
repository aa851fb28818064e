/*
 * Keeps a multi-layer map of 16-pixel tiles, moves a camera over it and each frame draws the
 * visible part together with the linked sprite list. loadMap reads the layers from a scene
 * resource and, when the scene table names one, adds an overlay layer read from a second resource.
 * createBuffer must run before loadMap because the view size feeds maxX and maxY. scrollTo moves
 * the view toward a target, clamped to the bounds from setBounds. renderView draws only newly
 * exposed tiles into a wrap-around off-screen buffer and then copies that buffer to the screen.
 * updateAndRender and renderWithEffects are the per-frame entry points; the second also applies
 * pause, shake, fade and the draw mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Number of layers in use; after loadMap adds an overlay it also counts slot 3, and drawCell
	 * and unload loop up to it.
	 */
	private static int layerCount;

	/**
	 * One tile byte per cell in row-major order; drawCell treats tile 255 as empty.
	 */
	private static byte[][] layerTiles;

	/**
	 * Image index of each layer, always read back as unsigned with & 255.
	 */
	private static byte[] layerIds;

	/**
	 * Width of layer i at index 2i and its height at 2i + 1.
	 */
	private static short[] layerSizes;

	/**
	 * Per-layer attribute ints read as a bit array, two bits per cell.
	 */
	private static int[][] layerAttrs;

	private static int pixelWidth;

	private static int pixelHeight;

	private static int tileCols;

	private static int tileRows;

	static boolean updateEnabled;

	private static byte[] overlayTiles;

	private static int[] overlayAttrs;

	private static int overlayAttrCount;

	private static int overlayCols;

	private static int overlayRows;

	/**
	 * Top-left corner of the view in map pixels; only scrollTo changes it.
	 */
	static int viewX;

	static int viewY;

	static int viewWidth;

	static int viewHeight;

	/**
	 * Right and bottom view edges, refreshed by scrollTo for isInside.
	 */
	private static int viewRight;

	private static int viewBottom;

	private static int maxX;

	private static int maxY;

	/**
	 * Tile range currently held in the buffer; -100 means nothing is cached.
	 */
	private static int cacheMinCol;

	private static int cacheMinRow;

	private static int cacheMaxCol;

	private static int cacheMaxRow;

	/**
	 * Camera bounds from setBounds that scrollTo clamps the view origin to.
	 */
	static int minViewX;

	static int maxViewX;

	static int minViewY;

	static int maxViewY;

	/**
	 * Remaining steps of an eased scroll that lasts scrollDuration steps in total.
	 */
	static int scrollSteps;

	static int scrollDuration;

	private static boolean viewLocked;

	static Sprite focusSprite;

	/**
	 * One-shot shake offset that the next scrollTo adds and then clears.
	 */
	private static int pendingDx;

	private static int pendingDy;

	private static Image bufferImage;

	private static Graphics bufferGraphics;

	private static int bufferWidth;

	private static int bufferHeight;

	private static int bufferCols;

	private static int bufferRows;

	/**
	 * Mirror flag of the last cell read by getTile.
	 */
	private static boolean currentFlip;

	static boolean paused;

	static int pauseReason;

	private static boolean shakeXActive;

	private static boolean shakeYActive;

	private static boolean fadeActive;

	private static int shakeXPhase;

	private static int shakeYPhase;
	private static int fadeToggle;
	private static int fadeTimer;
	public static int fadeColor = 16777215;
	/**
	 * Mode 0 paints every layer but 3; mode 1 paints only layer 3.
	 */
	private static int drawMode = 0;

	/**
	 * renderWithEffects stops after its update pass while this flag is set; updateAndRender or
	 * reset clears it.
	 */
	public static void pause(int reason) {
		paused = true;
		pauseReason = reason;
	}

	/**
	 * Example: w = 240 is a multiple of 16 and gives 256, while w = 250 gives (15 + 2) * 16 = 272.
	 * renderView needs ceil(w / 16) + 1 columns, which is 16 for 240 and 17 for 250, exactly
	 * bufferCols in each case.
	 */
	public static void createBuffer(int w, int h) {
		// The buffer is at least one tile larger than the view and aligned to 16 pixels
		if ((w & 15) == 0) {
			bufferWidth = w + 16;
		} else {
			bufferWidth = (w >> 4) + 2 << 4;
		}
		if ((h & 15) == 0) {
			bufferHeight = h + 16;
		} else {
			bufferHeight = (h >> 4) + 2 << 4;
		}
		bufferCols = bufferWidth >> 4;
		bufferRows = bufferHeight >> 4;
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		viewHeight = h;
		viewWidth = w;
	}

	/**
	 * -100 never equals a real tile index, so the next renderView sees a changed origin. Every
	 * visible row then lies past cacheMaxRow, so the row pass redraws the whole visible range.
	 */
	private static void resetCache() {
		cacheMinCol = -100;
		cacheMinRow = -100;
		cacheMaxCol = -100;
		cacheMaxRow = -100;
	}

	/**
	 * The target is centred, the shake offset is added and consumed even when the view is locked,
	 * and the result is clamped to the bounds. scrollTo refreshes viewRight and viewBottom, which
	 * isInside uses.
	 */
	public static void scrollTo(int targetX, int targetY) {
		int newX = targetX - (viewWidth >> 1) + pendingDx;
		int newY = targetY - (viewHeight >> 1) + pendingDy;
		pendingDy = pendingDx = 0;
		if (viewLocked) {
			return;
		}
		if (newX < minViewX) {
			newX = minViewX;
		} else if (newX > maxViewX) {
			newX = maxViewX;
		}
		if (newY < minViewY) {
			newY = minViewY;
		} else if (newY > maxViewY) {
			newY = maxViewY;
		}
		// Each call moves a growing fraction of the remaining distance, so scrollDuration must be
		// nonzero here. Example: duration 4 and steps 4 give progress 1, a quarter of the way; the
		// fourth call has progress 4 and lands on the target.
		if (scrollSteps > 0) {
			scrollSteps--;
			int stepProgress = scrollDuration - scrollSteps;
			newX = viewX + (newX - viewX) * stepProgress / scrollDuration;
			newY = viewY + (newY - viewY) * stepProgress / scrollDuration;
			int boundsOk = 0;
			if (newX < 0) {
				newX = 0;
			} else if (newX > maxX) {
				newX = maxX;
			} else {
				boundsOk++;
			}
			if (newY < 0) {
				newY = 0;
			} else if (newY > maxY) {
				newY = maxY;
			} else {
				boundsOk++;
			}
			// boundsOk counts the axes left unclamped; when both hit the map edge, the remaining
			// steps are dropped and later calls jump straight to the target.
			if (boundsOk == 0) {
				scrollSteps = 0;
			}
		}
		viewX = newX;
		viewY = newY;
		viewRight = viewX + viewWidth;
		viewBottom = viewY + viewHeight;
	}

	/**
	 * Left and top are clamped into 0..maxX and 0..maxY. Right and bottom are map pixels and
	 * become the largest view origin once the view size is subtracted. Any eased scroll in
	 * progress is cancelled.
	 */
	public static void setBounds(int left, int top, int right, int bottom, int delta) {
		minViewX = Math.min(maxX, Math.max(left, 0));
		minViewY = Math.min(maxY, Math.max(top, 0));
		maxViewX = Math.min(right - viewWidth, maxX);
		maxViewY = Math.min(bottom - viewHeight, maxY);
		scrollSteps = 0;
	}

	/**
	 * The right edge maxX + viewWidth maps back to maxViewX = maxX, so the whole map is reachable.
	 */
	public static void resetBounds() {
		setBounds(0, 0, maxX + viewWidth, maxY + viewHeight, 0);
	}

	/**
	 * Layout per layer: an image id byte, width and height shorts, width*height tile bytes, then
	 * an int count and that many attribute ints. The map size is the largest width and the largest
	 * height across layers. The rest of the stream is read by Sprite.loadNodes.
	 */
	public static void loadMap(int sceneIndex) throws IOException {
		DataInputStream stream = new DataInputStream(TileMap.class.getResourceAsStream("/res/l" + sceneIndex));
		layerCount = stream.readByte();
		int layerIndex;
		// Both branches read the same layout and differ only in the spare array slot.
		if (GameMain.sceneBattleMaps[sceneIndex] == -1) {
			layerIds = new byte[layerCount];
			layerSizes = new short[layerCount << 1];
			layerTiles = new byte[layerCount][];
			layerAttrs = new int[layerCount][];
			tileCols = 0;
			tileRows = 0;
			for (layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				layerIds[layerIndex] = stream.readByte();
				GameMain.loadImage(layerIds[layerIndex] & 255);
				short layerWidth = stream.readShort();
				short layerHeight = stream.readShort();
				if (layerWidth > tileCols) {
					tileCols = layerWidth;
				}
				if (layerHeight > tileRows) {
					tileRows = layerHeight;
				}
				layerSizes[layerIndex << 1] = layerWidth;
				layerSizes[(layerIndex << 1) + 1] = layerHeight;
				layerTiles[layerIndex] = new byte[layerWidth * layerHeight];
				stream.readFully(layerTiles[layerIndex]);
				int attrCount = stream.readInt();
				layerAttrs[layerIndex] = new int[attrCount];
				for (int i = 0; i < attrCount; i++) {
					layerAttrs[layerIndex][i] = stream.readInt();
				}
			}
		} else {
			// One extra slot is reserved for the overlay layer
			layerIds = new byte[layerCount + 1];
			layerSizes = new short[layerCount + 1 << 1];
			layerTiles = new byte[layerCount + 1][];
			layerAttrs = new int[layerCount + 1][];
			tileCols = 0;
			tileRows = 0;
			for (layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				layerIds[layerIndex] = stream.readByte();
				GameMain.loadImage(layerIds[layerIndex] & 255);
				short layerWidth = stream.readShort();
				short layerHeight = stream.readShort();
				if (layerWidth > tileCols) {
					tileCols = layerWidth;
				}
				if (layerHeight > tileRows) {
					tileRows = layerHeight;
				}
				layerSizes[layerIndex << 1] = layerWidth;
				layerSizes[(layerIndex << 1) + 1] = layerHeight;
				layerTiles[layerIndex] = new byte[layerWidth * layerHeight];
				stream.readFully(layerTiles[layerIndex]);
				int attrCount = stream.readInt();
				layerAttrs[layerIndex] = new int[attrCount];
				for (int i = 0; i < attrCount; i++) {
					layerAttrs[layerIndex][i] = stream.readInt();
				}
			}
		}
		pixelWidth = tileCols << 4;
		pixelHeight = tileRows << 4;
		// These depend on viewWidth and viewHeight set by createBuffer.
		maxX = pixelWidth - viewWidth;
		maxY = pixelHeight - viewHeight;
		Sprite.loadNodes(stream);
		stream.close();
		// layerCount is raised only after the base layers are read, so the reading loop never
		// touches the overlay slot, and only when loadOverlay finds an overlay (its flag is 1).
		// Without one, slot 3 stays empty.
		if (GameMain.sceneBattleMaps[sceneIndex] != -1) {
			DataInputStream overlayStream = new DataInputStream(TileMap.class.getResourceAsStream("/res/l" + GameMain.sceneBattleMaps[sceneIndex]));
			boolean hasOverlay = loadOverlay(overlayStream);
			overlayStream.close();
			if (!hasOverlay) {
				return;
			}
			// Raising the count makes drawCell and unload include slot 3.
			layerCount++;
			// The overlay goes into fixed slot 3, with its sizes at indexes 6 and 7. That is the
			// spare slot when the scene holds three base layers. Its tiles and attributes are
			// copied out of loadOverlay's fields.
			layerTiles[3] = new byte[overlayCols * overlayRows];
			System.arraycopy(overlayTiles, 0, layerTiles[3], 0, overlayRows * overlayCols);
			layerSizes[6] = (short) overlayCols;
			layerSizes[7] = (short) overlayRows;
			layerAttrs[3] = new int[overlayAttrCount];
			System.arraycopy(overlayAttrs, 0, layerAttrs[3], 0, overlayAttrCount);
		}
	}

	/**
	 * Unless the first byte is 1, it returns false without touching the layers. Otherwise it reads
	 * one layer in loadMap's layout, writing its image id straight into layerIds[3]. The column
	 * and row counts equal the width and height whenever these are positive.
	 */
	private static boolean loadOverlay(DataInputStream stream) throws IOException {
		byte flag = stream.readByte();
		if (flag != 1) {
			return false;
		}
		overlayCols = 0;
		overlayRows = 0;
		layerIds[3] = stream.readByte();
		GameMain.loadImage(layerIds[3] & 255);
		short w = stream.readShort();
		short h = stream.readShort();
		if (w > overlayCols) {
			overlayCols = w;
		}
		if (h > overlayRows) {
			overlayRows = h;
		}
		overlayTiles = new byte[w * h];
		stream.readFully(overlayTiles);
		int attrCount = stream.readInt();
		overlayAttrs = new int[attrCount];
		for (int i = 0; i < attrCount; i++) {
			overlayAttrs[i] = stream.readInt();
		}
		overlayAttrCount = attrCount;
		return true;
	}

	/**
	 * The buffer still holds tiles drawn in the old mode, so the cache reset forces a full redraw.
	 */
	public static void setDrawMode(boolean fast) {
		if (fast) {
			drawMode = 1;
		} else {
			drawMode = 0;
		}
		resetCache();
	}

	/**
	 * Call after loadMap, because resetBounds reads maxX and maxY. It clears the effects and
	 * camera bounds, rebuilds the sprite list and forces a full redraw of the map.
	 */
	public static void reset() {
		if (GameScreen.loadingBarBg != null) {
			GameScreen.loadingBarBg = null;
		}
		if (GameScreen.loadingBarFg != null) {
			GameScreen.loadingBarFg = null;
		}
		shakeXActive = false;
		shakeYActive = false;
		fadeActive = false;
		viewLocked = false;
		resetBounds();
		Hero.busy = false;
		Sprite.releaseAll();
		Sprite.linkNodes();
		Sprite.clearEffects();
		paused = false;
		scrollSteps = 0;
		updateEnabled = true;
		Hero.reset();
		resetCache();
	}

	/**
	 * Releases each layer's image, then every image whose flag bit for the current scene is set,
	 * at bit i * imageStride + currentScene. Afterwards the layer arrays are null, so loadMap must
	 * run again before any drawing.
	 */
	public static void unload() {
		for (int i = 0; i < layerCount; i++) {
			GameMain.releaseImage(layerIds[i] & 255);
			layerTiles[i] = null;
			layerAttrs[i] = null;
		}
		layerIds = null;
		layerSizes = null;
		layerTiles = null;
		layerAttrs = null;
		for (int i = 0; i < GameMain.imageCount; i++) {
			if (MathUtil.getBit(GameMain.imageFlags, i * GameMain.imageStride + GameMain.currentScene)) {
				GameMain.releaseImage(i);
			}
		}
		System.gc();
	}

	/**
	 * Outside the layer it returns tile 10 with no flip. Cell (col, row) has index row*width + col
	 * and owns attribute bits 2*index and 2*index + 1; the first is the flip. Example: width 20,
	 * cell (3, 2) is index 43 and bit 86.
	 */
	public static int getTile(int layerIndex, int col, int row) {
		if (col < 0 || row < 0 || col >= layerSizes[layerIndex << 1] || row >= layerSizes[(layerIndex << 1) + 1]) {
			currentFlip = false;
			return 10;
		}
		int index = row * layerSizes[layerIndex << 1] + col;
		index <<= 1;
		currentFlip = MathUtil.getBit(layerAttrs[layerIndex], index);
		return layerTiles[layerIndex][index >> 1] & 255;
	}

	/**
	 * Cells map into the buffer modulo its size, so map pixel p lands at p % bufferWidth, which
	 * renderView relies on when copying out. Layer 0 is never painted here, and later layers cover
	 * earlier ones.
	 */
	private static void drawCell(int col, int row) {
		int screenX = col % bufferCols << 4;
		int screenY = row % bufferRows << 4;
		for (int layer = 1; layer < layerCount; layer++) {
			int tileId = getTile(layer, col, row);
			if (tileId == 255) {
				continue;
			}
			if (drawMode == 0) {
				if (layer != 3) {
					Image img = GameMain.images[layerIds[layer] & 255];
					// The sheet holds 16 tiles per row, so tile 37 is at x = 5*16 = 80 and y =
					// 2*16 = 32. Transform 2 mirrors the tile and anchor 20 is top-left.
					int tileImageY = tileId >> 4 << 4;
					int tileImageX = (tileId & 15) << 4;
					int trans = 0;
					if (currentFlip) {
						trans = 2;
					}
					bufferGraphics.drawRegion(img, tileImageX, tileImageY, 16, 16, trans, screenX, screenY, 20);
				}
			} else if (layer == 3) {
				Image img = GameMain.images[layerIds[layer] & 255];
				int tileImageY = tileId >> 4 << 4;
				int tileImageX = (tileId & 15) << 4;
				int trans = 0;
				if (currentFlip) {
					trans = 2;
				}
				bufferGraphics.drawRegion(img, tileImageX, tileImageY, 16, 16, trans, screenX, screenY, 20);
			}
		}
	}

	/**
	 * Example: viewX 40 and viewWidth 240 give columns 2 to 17; both row and column ends are then
	 * cut to the map size.
	 */
	private static void renderView(Graphics g) {
		int minCol = viewX >> 4;
		int maxCol = minCol + ((viewWidth + 16 - 1) >> 4);
		int minRow = viewY >> 4;
		int maxRow = minRow + ((viewHeight + 16 - 1) >> 4);
		if (maxCol >= tileCols) {
			maxCol = tileCols - 1;
		}
		if (maxRow >= tileRows) {
			maxRow = tileRows - 1;
		}
		// Only the rows and columns that scrolled into view are redrawn into the buffer
		if (minCol != cacheMinCol || minRow != cacheMinRow) {
			boolean rowsDirty = true;
			int first, last, firstCachedRow, lastCachedRow;
			int col, row;
			// Scrolled up: the rows from minRow to cacheMinRow are drawn, including that boundary
			// row. Example: cached 5..15 and now 4..14 draws rows 4 and 5 and leaves rows 6..14
			// for the column pass.
			if (minRow < cacheMinRow) {
				first = minRow;
				last = maxRow < cacheMinRow ? maxRow : cacheMinRow;
				firstCachedRow = last + 1;
				lastCachedRow = maxRow;
			} else if (maxRow > cacheMaxRow) {
				last = maxRow;
				first = minRow > cacheMaxRow ? minRow : cacheMaxRow;
				firstCachedRow = minRow;
				lastCachedRow = first - 1;
			} else {
				rowsDirty = false;
				first = 0;
				last = 0;
				firstCachedRow = minRow;
				lastCachedRow = maxRow;
			}
			if (rowsDirty) {
				// Rows that scrolled in are drawn across the full column range first; the column
				// pass below then covers only the rows that were already cached
				// (firstCachedRow..lastCachedRow), so no cell is drawn twice.
				for (row = first; row <= last; row++) {
					for (col = minCol; col <= maxCol; col++) {
						drawCell(col, row);
					}
				}
			}
			if (lastCachedRow >= firstCachedRow) {
				boolean colsDirty = true;
				// The same left and right cases as the rows, applied to columns.
				if (minCol < cacheMinCol) {
					first = minCol;
					last = maxCol < cacheMinCol ? maxCol : cacheMinCol;
				} else if (maxCol > cacheMaxCol) {
					last = maxCol;
					first = minCol > cacheMaxCol ? minCol : cacheMaxCol;
				} else {
					colsDirty = false;
				}
				if (colsDirty) {
					for (col = first; col <= last; col++) {
						for (row = firstCachedRow; row <= lastCachedRow; row++) {
							drawCell(col, row);
						}
					}
				}
			}
			cacheMinCol = minCol;
			cacheMinRow = minRow;
			cacheMaxCol = maxCol;
			cacheMaxRow = maxRow;
		}
		// The buffer wraps around, so the view may be split into up to four pieces
		int rx = viewX % bufferWidth;
		int ry = viewY % bufferHeight;
		int rxe = (viewX + viewWidth) % bufferWidth;
		int rye = (viewY + viewHeight) % bufferHeight;
		// Example: bufferWidth 256, viewWidth 240 and viewX 40 give rx 40 and rxe 24. The
		// horizontal split then copies buffer 40..255 (216 pixels) to screen x 0 and buffer 0..23
		// to x 216.
		if (rxe > rx) {
			if (rye > ry) {
				g.drawRegion(bufferImage, rx, ry, viewWidth, viewHeight, 0, 0, 0, 20);
			} else {
				g.drawRegion(bufferImage, rx, ry, viewWidth, viewHeight - rye, 0, 0, 0, 20);
				g.drawRegion(bufferImage, rx, 0, viewWidth, rye, 0, 0, viewHeight - rye, 20);
			}
		} else if (rye > ry) {
			g.drawRegion(bufferImage, rx, ry, viewWidth - rxe, viewHeight, 0, 0, 0, 20);
			g.drawRegion(bufferImage, 0, ry, rxe, viewHeight, 0, viewWidth - rxe, 0, 20);
		} else {
			g.drawRegion(bufferImage, rx, ry, viewWidth - rxe, viewHeight - rye, 0, 0, 0, 20);
			g.drawRegion(bufferImage, rx, 0, viewWidth - rxe, rye, 0, 0, viewHeight - rye, 20);
			g.drawRegion(bufferImage, 0, ry, rxe, viewHeight - rye, 0, viewWidth - rxe, 0, 20);
			g.drawRegion(bufferImage, 0, 0, rxe, rye, 0, viewWidth - rxe, viewHeight - rye, 20);
		}
	}

	/**
	 * True when any sprite of type 175 overlaps the given bounds, as tested by
	 * MathUtil.intersects.
	 */
	public static boolean touchesTrigger(short[] bounds) {
		for (Sprite s = Sprite.head; s != null; s = s.next) {
			if (s.typeId == 175 && MathUtil.intersects(s.bounds, bounds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Culling uses the view left by the previous scrollTo, because the camera moves after the
	 * update pass. removeSelf returns the sprite to continue from, so the loop skips its own
	 * advance after a removal.
	 */
	public static void updateAndRender(Graphics g) {
		for (Sprite s = Sprite.head; s != null;) {
			if (updateEnabled && s.dirty) {
				s.updatePosition();
			}
			if (s.looping) {
				s.updateFrame();
			}
			// State 1 sprites are removed when hidden or when their hitBox leaves the view. State
			// 0 sprites with a node index are removed when their bounds leave it, with the other
			// removeSelf flag.
			if (s.state == 1) {
				if (!s.visible || !isInside(s.hitBox, 0)) {
					s = s.removeSelf(true);
					continue;
				}
			} else if (s.state == 0 && s.nodeIndex >= 0 && !isInside(s.bounds, 0)) {
				s = s.removeSelf(false);
				continue;
			}
			s = s.next;
		}
		// A pause has no other effect here; it is simply cleared.
		if (paused) {
			paused = !paused;
		}
		if (focusSprite != null) {
			scrollTo(focusSprite.tileX, focusSprite.tileY);
		}
		Sprite.removeFlagged();
		renderView(g);
		for (Sprite s = Sprite.head; s != null; s = s.next) {
			// During a fade the map is still drawn here but no sprite is.
			if (fadeActive) {
				continue;
			}
			if (s.visible) {
				if (s.typeId != 176) {
					s.draw(g, -viewX, -viewY);
				}
				if (s.spriteDrawn) {
					s.paintSprite(g, -viewX, -viewY);
				}
				if (s.hasEffect) {
					s.paintEffects(g);
				}
				// Type 176 is never drawn with draw. It gets its icon only when its hero entry is
				// not hidden and its blink counter is even.
				if (s.typeId == 176 && !Hero.isHidden(s.subType) && Hero.blinkCounter(s.subType) % 2 == 0) {
					s.paintIcon(g);
				}
			}
		}
	}

	/**
	 * Runs the same update and culling pass as updateAndRender, but a pause stops here and stays
	 * set. The camera, shake and drawing are then skipped until something clears it.
	 */
	public static void renderWithEffects(Graphics g) {
		for (Sprite s = Sprite.head; s != null;) {
			if (updateEnabled && s.dirty) {
				if (drawMode == 0) {
					s.updatePosition();
				} else if (s.typeId == 175 || s.typeId == 176 || s.typeId >= 4 && (s.typeId <= 33 || s.typeId >= 114)) {
				} else {
					s.updatePosition();
				}
			}
			if (s.looping) {
				s.updateFrame();
			}
			if (s.state == 1) {
				if (!s.visible || !isInside(s.hitBox, 0)) {
					s = s.removeSelf(true);
					continue;
				}
			} else if (s.state == 0 && s.nodeIndex >= 0 && !isInside(s.bounds, 0)) {
				s = s.removeSelf(false);
				continue;
			}
			s = s.next;
		}
		if (paused) {
			return;
		}
		// Each phase stores an offset that the next scrollTo adds before clamping. A shake
		// therefore shows only while focusSprite is set, and a bound can absorb it.
		if (shakeXActive) {
			switch (shakeXPhase) {
			case 0:
				setPendingOffset(3, 0);
				break;
			case 1:
				setPendingOffset(4, 0);
				break;
			case 2:
				setPendingOffset(-3, 0);
				break;
			case 3:
				setPendingOffset(-4, 0);
				break;
			}
			// The post-increment wraps the phase after 3, so the four offsets take turns.
			if (shakeXPhase++ >= 3) {
				shakeXPhase = 0;
			}
		}
		if (shakeYActive) {
			switch (shakeYPhase) {
			case 0:
				setPendingOffset(0, 3);
				break;
			case 1:
				setPendingOffset(0, 4);
				break;
			case 2:
				setPendingOffset(0, -3);
				break;
			case 3:
				setPendingOffset(0, -4);
				break;
			}
			if (shakeYPhase++ >= 3) {
				shakeYPhase = 0;
			}
		}
		if (focusSprite != null) {
			if (GameMain.cameraOverride) {
				// With the override the target is measured from the bounds' top-left corner, and
				// scrollTo still centres it.
				scrollTo(minViewX + GameScreen.viewX, minViewY + GameScreen.viewY);
			} else {
				scrollTo(focusSprite.tileX, focusSprite.tileY);
			}
		}
		Sprite.removeFlagged();
		// Trace from startFade: frame 1 uses fadeColor, frames 2 and 3 black, frames 4 and 5
		// fadeColor, and so on. The map is not rendered while fading.
		if (fadeActive) {
			if (--fadeTimer <= 0) {
				fadeTimer = 2;
				fadeToggle = 1 - fadeToggle;
			}
			GameCanvas.setClearColor(fadeToggle == 0 ? fadeColor : 0);
		} else {
			renderView(g);
		}
		if (!GameMain.screenBlanked) {
			for (Sprite s = Sprite.head; s != null; s = s.next) {
				if (drawMode == 0) {
					if (fadeActive) {
						// During a fade, types 205 and above are skipped as well.
						if (!s.visible || s.typeId >= 205) {
							continue;
						}
						if (s.typeId != 176) {
							s.draw(g, -viewX, -viewY);
						}
						if (s.spriteDrawn) {
							s.paintSprite(g, -viewX, -viewY);
						}
						if (s.hasEffect) {
							s.paintEffects(g);
						}
						if (s.typeId == 176 && !Hero.isHidden(s.subType) && Hero.blinkCounter(s.subType) % 2 == 0) {
							s.paintIcon(g);
						}
					} else {
						if (!s.visible) {
							continue;
						}
						if (s.typeId != 176) {
							s.draw(g, -viewX, -viewY);
						}
						if (s.spriteDrawn) {
							s.paintSprite(g, -viewX, -viewY);
						}
						if (s.hasEffect) {
							s.paintEffects(g);
						}
						if (s.typeId == 176 && !Hero.isHidden(s.subType) && Hero.blinkCounter(s.subType) % 2 == 0) {
							s.paintIcon(g);
						}
					}
				} else {
					// Mode 1 draws the remaining sprites with status and label, but without
					// effects or icons.
					if (!s.visible || s.typeId == 175 || s.typeId == 176 || s.typeId >= 4 && (s.typeId <= 33 || s.typeId >= 114)) {
						continue;
					}
					s.draw(g, -viewX, -viewY);
					if (s.spriteDrawn) {
						s.paintSprite(g, -viewX, -viewY);
					}
					s.paintStatus(g);
					s.paintLabel(g);
				}
			}
		} else {
			// A blanked screen covers whatever was drawn with a black fill of the whole screen.
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	private static void setPendingOffset(int dx, int dy) {
		pendingDx = dx;
		pendingDy = dy;
	}

	/**
	 * bounds holds left, top, right and bottom starting at offset; edges that only touch still
	 * count as inside.
	 */
	public static boolean isInside(short[] bounds, int offset) {
		return viewX <= bounds[offset + 2] && viewRight >= bounds[offset] && viewY <= bounds[offset + 3]
				&& viewBottom >= bounds[offset + 1];
	}

	/**
	 * The phase restarts at 0, so the first offset is +3.
	 */
	public static void startShakeX() {
		shakeXActive = true;
		shakeXPhase = 0;
	}

	public static void stopShakeX() {
		shakeXActive = false;
	}

	public static void startShakeY() {
		shakeYActive = true;
		shakeYPhase = 0;
	}

	public static void stopShakeY() {
		shakeYActive = false;
	}

	/**
	 * Toggle 0 and timer 2 make the first frame use color, followed by two frames of black and two
	 * of color in turn.
	 */
	public static void startFade(int color) {
		fadeActive = true;
		fadeColor = color;
		fadeToggle = 0;
		fadeTimer = 2;
	}

	public static void stopFade() {
		fadeActive = false;
	}

}
