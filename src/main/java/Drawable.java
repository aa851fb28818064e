import javax.microedition.lcdui.Graphics;

/**
 * A position and the action of a SpriteSheet playing there. posX/posY are 8.8 fixed point and
 * tileX/tileY the same position in whole pixels; hitBox is the current frame's box at tileX/tileY.
 */
public class Drawable {
	int posX;
	int posY;
	int tileX;
	int tileY;
	int speedX;
	int speedY;
	int accelX;
	int accelY;
	/**
	 * The bounds are open until set, so a clamped move changes nothing by default.
	 */
	int minX = Integer.MIN_VALUE;
	int maxX = Integer.MAX_VALUE;
	int minY = Integer.MIN_VALUE;
	int maxY = Integer.MAX_VALUE;
	short[] hitBox = new short[4];
	boolean flipped;
	boolean finished;
	// [0] is 1 on a tick that entered a new step, else 0
	int[] changed = new int[1];
	// the action playing
	int subType;
	SpriteSheet sheet;
	private int step;
	private int ticks;
	private boolean repeat;

	/**
	 * This keeps the repeat mode and leaves changed and the box as they were; setFrame or play set
	 * those.
	 */
	public final void setAnimation(final SpriteSheet sheet) {
		this.sheet = sheet;
		this.subType = 0;
		this.step = 0;
		this.ticks = 0;
		this.finished = false;
	}

	/**
	 * Starts the given action of the sheet from its first step, repeating.
	 */
	public final void setFrame(final int action, final int flags) {
		this.subType = action;
		this.step = 0;
		this.ticks = 0;
		this.repeat = true;
		this.finished = false;
		// changed is raised here, so the first step counts as entered on this tick.
		this.changed[0] = 1;
		this.syncTile();
	}

	/**
	 * Plays the current action from startStep; without loop it stops on its last step and sets
	 * finished.
	 */
	public final void play(final boolean loop, final int startStep) {
		this.repeat = loop;
		this.step = startStep;
		this.ticks = 0;
		this.finished = false;
	}

	public final void draw(final Graphics g, final int dx, final int dy) {
		this.sheet.drawFrame(g, this.sheet.stepFrame(this.subType, this.step), this.tileX + dx, this.tileY + dy, this.flipped);
	}

	/**
	 * Advances the action by one tick.
	 */
	public final void updateFrame() {
		this.changed[0] = 0;
		// ticks is bumped before the test, so a step of n ticks advances on the n-th call; with 1
		// it advances on every call.
		if (this.finished || ++this.ticks < this.sheet.stepTicks(this.subType, this.step)) {
			return;
		}
		this.ticks = 0;
		// On the last step a looping action wraps to step 0. Otherwise it stays on that step with
		// finished set, and changed stays 0.
		if (this.step + 1 < this.sheet.stepCount(this.subType)) {
			this.step++;
			this.changed[0] = 1;
		} else if (this.repeat) {
			this.step = 0;
			this.changed[0] = 1;
		} else {
			this.finished = true;
		}
	}

	/**
	 * Puts the current frame's box at tileX/tileY. A pooled sprite is placed once before it has a
	 * sheet (Sprite.create), and then has no box yet.
	 */
	public final void syncTile() {
		if (this.sheet == null) {
			return;
		}
		this.sheet.getBox(this.sheet.stepFrame(this.subType, this.step), this.hitBox, this.flipped);
		// getBox gives the box relative to the frame's origin; the offsets put it in map pixels.
		this.hitBox[0] += this.tileX;
		this.hitBox[1] += this.tileY;
		this.hitBox[2] += this.tileX;
		this.hitBox[3] += this.tileY;
	}

	/**
	 * x, y are 8.8 fixed point; with clamp they are kept within minX..maxX and minY..maxY.
	 */
	public final void moveTo(final int x, final int y, final boolean clamp) {
		this.posX = x;
		this.posY = y;
		if (clamp) {
			if (this.posX < this.minX) {
				this.posX = this.minX;
			}
			if (this.posX > this.maxX) {
				this.posX = this.maxX;
			}
			if (this.posY < this.minY) {
				this.posY = this.minY;
			}
			if (this.posY > this.maxY) {
				this.posY = this.maxY;
			}
		}
		// The arithmetic shift floors, so posX -1 (just left of 0) gives tileX -1, not 0.
		this.tileX = this.posX >> 8;
		this.tileY = this.posY >> 8;
		this.syncTile();
	}

	public final void moveX(final int speed) {
		this.speedX = speed;
	}

	public final void moveY(final int speed) {
		this.speedY = speed;
	}

	/**
	 * x, y are pixels.
	 */
	public final void setPosition(final int x, final int y, final boolean clamp) {
		// 10 px becomes 2560 in 8.8.
		this.moveTo(x << 8, y << 8, clamp);
	}
}
