/*
 * Keeps a fixed pool of game objects that are spawned from per-level node entries or from a
 * per-type data table. Active sprites sit in a doubly linked list ordered by priority and, within
 * one priority, by tileY; idle sprites are chained from freeList through the same prev/next
 * fields, so a sprite is on only one of the two lists at a time. Node entries form a second doubly
 * linked free list by array index: spawning a node unlinks its entry and stores the sprite's slot
 * in it, and removeSelf can push it back. updatePosition moves sprites in 8.8 fixed point and
 * clips physical ones against 16-unit tiles and other sprites through the abstract tileAt and
 * collisionFlagsWith. initPool and register must run before any sprite is taken, and
 * loadSpriteData, loadNodes and linkNodes before any node is spawned.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite extends Drawable {
	/**
	 * Four bytes per type id: setup reads byte 0 as the sheet index, byte 1 as the default frame
	 * and byte 2 as the priority.
	 */
	private static byte[] spriteData;
	private static Sprite[] slots;
	static Sprite head;
	/**
	 * Head of the idle chain; takeFromFreeList pops from here and release pushes here.
	 */
	private static Sprite freeList;
	private static Sprite tail;
	/**
	 * First sprite of each priority run in the active list, or null when that priority has no
	 * active sprite.
	 */
	private static Sprite[] priorityHeads;
	private static int priorityCount;
	/**
	 * Counts sprites taken from the pool; setPriority only links into the existing list when it is
	 * above 1.
	 */
	private static int activeCount;
	// Node entry: [0] occupying slot or -1, [1]/[2] previous/next free entry, [3..10] level data
	private static short[][] nodes;
	private static int nodeCount;
	/**
	 * Index of the first free node entry, or -1 when none is free.
	 */
	private static int freeIndex;
	private Sprite prev;
	Sprite next;
	/**
	 * Stays -1 for sprites made by create, which have no node entry.
	 */
	int nodeIndex = -1;
	private int priority;
	private int slot;
	int typeId;
	/**
	 * releaseAll keeps sprites with state 4 active, and markSolidNodes raises states below 3 to 3.
	 */
	int state;
	boolean looping;
	boolean dirty;
	boolean needsSort;
	boolean physical;
	boolean collidable;
	boolean solid;
	boolean collides;
	boolean visible = true;
	int moveFlags;
	private short[] currentBounds = new short[4];
	/**
	 * Proposed hitBox after this frame's step; solveTile and solveEntities pull its leading edges
	 * back.
	 */
	private short[] newBounds = new short[4];
	short[] bounds = new short[4];
	/**
	 * Set by updatePosition: 0x1 floor probe, 0x8 and 0x10 tile hits on x and y, 0x200 and 0x400
	 * sprite hits on x and y, 0x800 overlap only.
	 */
	int collisionFlags;
	private int dx;
	private int dy;
	Sprite blocker;
	private static int maxBlockers = 4;
	/**
	 * Overlap-only sprites from the last solveEntities; beyond maxBlockers they are not recorded.
	 */
	Sprite[] blockers = new Sprite[Sprite.maxBlockers];
	int blockerCount;
	private Drawable sprite;
	boolean spriteDrawn;
	private boolean wasDrawn;
	public static boolean anyDrawn;
	private Drawable labelSprite = new Drawable();
	boolean labelVisible;
	private boolean labelShown;
	private Drawable iconSprite;
	private boolean iconEnabled = true;
	/**
	 * Indexed [imageSet][image] and shared by every sprite; loadFrames fills it once.
	 */
	private static Image[][] frames = new Image[2][4];
	private Particle[] effects = new Particle[20];
	boolean hasEffect;
	byte iconType;
	boolean iconPending = true;

	public Sprite() {
		this.sprite = new Drawable();
	}

	public static void loadSpriteData(final DataInputStream dis) throws IOException {
		// The first byte is a type count read unsigned, so a byte of 200 gives 800 bytes.
		Sprite.spriteData = new byte[(dis.readByte() & 0xFF) << 2];
		dis.readFully(Sprite.spriteData);
	}

	/**
	 * Each entry gets 11 shorts, of which only 3 to 10 are read; the link fields 0 to 2 stay zero
	 * until linkNodes runs.
	 */
	public static void loadNodes(final DataInputStream dis) throws IOException {
		if (Sprite.nodes != null) {
			Sprite.nodes = null;
		}
		Sprite.nodes = new short[Sprite.nodeCount = dis.readShort()][];
		for (int i = 0; i < Sprite.nodeCount; ++i) {
			Sprite.nodes[i] = new short[11];
			for (int j = 3; j < 11; ++j) {
				Sprite.nodes[i][j] = dis.readShort();
			}
		}
	}

	/**
	 * Builds a doubly linked free list over all nodes in index order, none occupied. Without nodes
	 * the list is empty.
	 */
	public static void linkNodes() {
		if (Sprite.nodeCount == 0) {
			Sprite.freeIndex = -1;
			return;
		}
		for (int i = 0; i < Sprite.nodeCount; ++i) {
			Sprite.nodes[i][0] = -1;
			Sprite.nodes[i][1] = (short) (i - 1);
			Sprite.nodes[i][2] = (short) (i + 1);
		}
		// With three nodes the loop sets prev to -1, 0, 1 and next to 1, 2, 3; this line ends the
		// chain with -1.
		Sprite.nodes[Sprite.nodeCount - 1][2] = -1;
		Sprite.freeIndex = 0;
	}

	/**
	 * Spawns every free node whose entry has flag 0x400. The next index is read before spawnNode,
	 * because spawning unlinks the entry from the list being walked.
	 */
	public static void markSolidNodes() {
		for (int i = Sprite.freeIndex; i >= 0;) {
			final short[] entry = Sprite.nodes[i];
			final int nextIndex = entry[2];
			if ((entry[3] & 0x400) != 0x0) {
				final Sprite node;
				if ((node = spawnNode(i)).state < 3) {
					node.state = 3;
				}
			}
			i = nextIndex;
		}
	}

	public final boolean isPhysical() {
		// True only for node-spawned sprites whose entry carries flag 0x400.
		return this.nodeIndex >= 0 && ((Sprite.nodes[this.nodeIndex][3] & 0x400) != 0x0);
	}

	/**
	 * Spawns each free node for which TileMap.isInside accepts the entry with 7, reading the next
	 * index first as markSolidNodes does.
	 */
	public static void removeFlagged() {
		for (int i = Sprite.freeIndex; i >= 0;) {
			final int nextIndex = Sprite.nodes[i][2];
			if (TileMap.isInside(Sprite.nodes[i], 7)) {
				spawnNode(i);
			}
			i = nextIndex;
		}
	}

	public static void initPool(final int slotCount, final int priorities) {
		// The sizes are fixed at 10 priorities and 90 slots.
		Sprite.priorityCount = 10;
		Sprite.slots = new Sprite[90];
		Sprite.priorityHeads = new Sprite[10];
		Sprite.activeCount = 0;
		Sprite.head = null;
		Sprite.tail = null;
	}

	/**
	 * The first registered sprite becomes freeList and later ones go right after it, so
	 * registering A, B, C leaves the chain A, C, B.
	 */
	public static void register(final int slot, final Sprite s) {
		Sprite.slots[slot] = s;
		s.slot = slot;
		if (Sprite.freeList == null) {
			Sprite.freeList = s;
			return;
		}
		s.linkAfter(Sprite.freeList);
	}

	public static void releaseAll() {
		Sprite following;
		for (Sprite s = Sprite.head; s != null; s = following) {
			// Saved first, because release clears next.
			following = s.next;
			if (s.state != 4) {
				s.release();
			}
		}
	}

	/**
	 * freeList must not be null. unlink(false) leaves head, tail and priorityHeads alone, since an
	 * idle sprite is not in the active list; setup later links it in through setPriority.
	 */
	private static Sprite takeFromFreeList() {
		final Sprite taken;
		Sprite.freeList = (taken = Sprite.freeList).next;
		taken.unlink(false);
		++Sprite.activeCount;
		return taken;
	}

	private void release() {
		// Drops it from the active list and hands any run head to a same-priority successor before
		// it joins the idle chain.
		this.unlink(true);
		if (Sprite.freeList != null) {
			this.linkBefore(Sprite.freeList);
		} else {
			Sprite.freeList = this;
		}
		--Sprite.activeCount;
	}

	/**
	 * For an index in range, returns the sprite already holding the node or spawns one: the entry
	 * leaves the free node list, a pooled sprite takes it, and that sprite is set up at state 0
	 * and ticked. For an index out of range, such as -1, it instead returns the first active
	 * sprite with that nodeIndex, or null.
	 */
	public static Sprite spawnNode(final int nodeIdx) {
		Sprite node;
		if (nodeIdx >= 0 && nodeIdx < Sprite.nodes.length) {
			final short[] entry;
			final short slotIdx;
			if ((slotIdx = (entry = Sprite.nodes[nodeIdx])[0]) >= 0) {
				return Sprite.slots[slotIdx];
			}
			final short prevIdx = entry[1];
			final short nextIdx = entry[2];
			if (prevIdx >= 0) {
				Sprite.nodes[prevIdx][2] = nextIdx;
			} else {
				Sprite.freeIndex = nextIdx;
			}
			if (nextIdx >= 0) {
				Sprite.nodes[nextIdx][1] = prevIdx;
			}
			node = takeFromFreeList();
			// The entry's own link fields keep their old values; entry[0] >= 0 marks it as taken.
			entry[0] = (short) node.slot;
			node.setup(Sprite.nodes[nodeIdx][3] & 0xFF, nodeIdx);
			node.state = 0;
			node.tick();
			// Re-sorts by tileY only when needsSort is set after the first tick.
			if (node.needsSort) {
				node.resortList();
			}
		} else {
			for (node = Sprite.head; node != null && node.nodeIndex != nodeIdx; node = node.next) {
			}
		}
		return node;
	}

	/**
	 * Binds this sprite to the first node of its type, free or not. If another sprite holds it,
	 * that sprite is removed with respawn, which puts the entry at the head of the free node list,
	 * and the entry is then unlinked again for this sprite. Unlike spawnNode this does not call
	 * setup. Returns false when no node of the type exists.
	 */
	public final boolean tryPlace() {
		int nodeIdx;
		if ((nodeIdx = findNode(this.typeId, -1, false)) != -1) {
			final short[] entry;
			final short slotIdx;
			if ((slotIdx = (entry = Sprite.nodes[nodeIdx])[0]) >= 0 && slotIdx != this.slot) {
				Sprite.slots[slotIdx].removeSelf(false);
			} else if (slotIdx >= 0) {
				// This sprite already holds the node, whose entry is off the free list.
				return true;
			}
			final short prevIdx = entry[1];
			final short nextIdx = entry[2];
			if (prevIdx >= 0) {
				Sprite.nodes[prevIdx][2] = nextIdx;
			} else {
				Sprite.freeIndex = nextIdx;
			}
			if (nextIdx >= 0) {
				Sprite.nodes[nextIdx][1] = prevIdx;
			}
			entry[0] = (short) this.slot;
			this.nodeIndex = nodeIdx;
			return true;
		}
		return false;
	}

	/**
	 * The first argument is not read and the type is always 175. An active match wins; otherwise a
	 * free node of type 175 is spawned.
	 */
	public static Sprite findByType(final int unused, final int subType) {
		for (Sprite n = Sprite.head; n != null; n = n.next) {
			if (n.typeId == 175 && (subType == -1 || n.subType == subType)) {
				return n;
			}
		}
		final int nodeIdx = findNode(175, subType, true);
		if (nodeIdx >= 0) {
			return spawnNode(nodeIdx);
		}
		return null;
	}

	/**
	 * Returns the first match in index order. With freeOnly, each match is checked by walking the
	 * whole free node list.
	 */
	private static int findNode(final int typeId, final int subType, final boolean freeOnly) {
		for (int i = 0; i < Sprite.nodeCount; ++i) {
			if (typeId == (Sprite.nodes[i][3] & 0xFF) && (subType == -1 || subType == Sprite.nodes[i][4])) {
				if (freeOnly) {
					// only accept entries still on the free list
					boolean found = false;
					for (int freeIdx = Sprite.freeIndex; freeIdx >= 0; freeIdx = Sprite.nodes[freeIdx][2]) {
						if (freeIdx == i) {
							found = true;
							break;
						}
					}
					if (found) {
						return i;
					}
				} else {
					return i;
				}
			}
		}
		return -1;
	}

	public static Sprite create(final int typeId, final int subType, final int tileX, final int tileY) {
		final Sprite n;
		(n = takeFromFreeList()).setPosition(tileX, tileY, false);
		n.setup(typeId, -1);
		n.state = 3;
		n.tick();
		// A given subType overrides the default frame that setup chose, after the first tick.
		if (subType != -1) {
			n.setFrame(subType, 15);
		}
		if (n.needsSort) {
			n.resortList();
		}
		return n;
	}

	/**
	 * frameIdx is passed on as the frame; frameOffset and param are not read. State 4 keeps the
	 * sprite active through releaseAll.
	 */
	public static Sprite createFixed(final int typeId, final int frameIdx, final int frameOffset, final int param) {
		final Sprite sprite;
		(sprite = create(typeId, frameIdx, 0, 0)).state = 4;
		sprite.dirty = false;
		sprite.looping = false;
		return sprite;
	}

	public static int readType(final int index) {
		// Byte 0 of the type's record, unsigned: index 178 reads spriteData[712].
		return Sprite.spriteData[index << 2] & 0xFF;
	}

	/**
	 * Returns the sprite that followed this one before it was released, so a loop over the active
	 * list can go on.
	 */
	public final Sprite removeSelf(final boolean noRespawn) {
		final Sprite following = this.next;
		this.release();
		if (this.nodeIndex >= 0) {
			final short[] entry;
			if ((entry = Sprite.nodes[this.nodeIndex]) != null) {
				entry[0] = -1;
				// Without noRespawn, the node returns to the head of the free node list and can
				// spawn again. With it, the node stays off the list.
				if (!noRespawn) {
					if (Sprite.freeIndex >= 0) {
						Sprite.nodes[Sprite.freeIndex][1] = (short) this.nodeIndex;
					}
					entry[1] = -1;
					entry[2] = (short) Sprite.freeIndex;
					Sprite.freeIndex = this.nodeIndex;
				}
			}
		}
		this.state = 0;
		return following;
	}

	/**
	 * setPriority runs first and links the sprite into the active list. For a node, entry[3] holds
	 * the type in its low byte, 0x100 for flipped and 0x800 for looping; entry[4] is the frame,
	 * entry[5] and entry[6] the position, and entry[7..10] the bounds.
	 */
	private void setup(final int typeId, final int nodeIdx) {
		this.nodeIndex = nodeIdx;
		this.typeId = typeId;
		final int offset = typeId << 2;
		this.setPriority(Sprite.spriteData[offset + 2] & 0xFF);
		this.setAnimation(GameMain.sheets[Sprite.spriteData[offset] & 0xFF]);
		if (nodeIdx >= 0) {
			final short[] entry = Sprite.nodes[nodeIdx];
			this.flipped = ((entry[3] & 0x100) != 0x0);
			this.looping = ((entry[3] & 0x800) != 0x0);
			this.setPosition(entry[5], entry[6], false);
			this.setFrame(entry[4], 15);
			System.arraycopy(Sprite.nodes[nodeIdx], 7, this.bounds, 0, 4);
		} else {
			this.flipped = false;
			this.looping = true;
			this.setFrame(Sprite.spriteData[offset + 1] & 0xFF, 15);
		}
		this.dirty = true;
	}

	public final void setBounds(final int left, final int top, final int right, final int bottom) {
		this.bounds[0] = (short) left;
		this.bounds[1] = (short) top;
		this.bounds[2] = (short) right;
		this.bounds[3] = (short) bottom;
	}

	public final void setFrozen() {
		this.state = 3;
	}

	public final void setDone() {
		this.state = 4;
	}

	/**
	 * Node-spawned sprites go to state 0 and others to state 1 through setPausedNow.
	 */
	public final void setPaused(final boolean looping) {
		if (this.nodeIndex < 0) {
			this.setPausedNow(looping);
			return;
		}
		this.looping = looping;
		this.dirty = false;
		this.state = 0;
	}

	public final void setPausedNow(final boolean looping) {
		this.looping = looping;
		this.dirty = false;
		this.state = 1;
	}

	/**
	 * Fixes head and freeList when other headed them; callers keep priorityHeads in step
	 * themselves.
	 */
	private void linkBefore(final Sprite other) {
		this.next = other;
		this.prev = other.prev;
		if (other.prev != null) {
			other.prev.next = this;
		}
		other.prev = this;
		if (other == Sprite.head) {
			Sprite.head = this;
		}
		if (other == Sprite.freeList) {
			Sprite.freeList = this;
		}
	}

	private void linkAfter(final Sprite other) {
		this.next = other.next;
		this.prev = other;
		if (other.next != null) {
			other.next.prev = this;
		}
		other.next = this;
		if (other == Sprite.tail) {
			Sprite.tail = this;
		}
	}

	/**
	 * fromActive is false for idle sprites, so the active list's head, tail and run heads are left
	 * alone. A run head passes to next only when next has the same priority; otherwise the run
	 * becomes empty.
	 */
	private void unlink(final boolean fromActive) {
		if (fromActive) {
			if (this == Sprite.head) {
				Sprite.head = this.next;
			}
			if (this == Sprite.tail) {
				Sprite.tail = this.prev;
			}
			if (Sprite.priorityHeads[this.priority] == this) {
				Sprite.priorityHeads[this.priority] = ((this.next != null && this.next.priority == this.priority) ? this.next : null);
			}
		}
		if (this.prev != null) {
			this.prev.next = this.next;
		}
		if (this.next != null) {
			this.next.prev = this.prev;
		}
		this.prev = null;
		this.next = null;
	}

	public final void setPriority(final int priority) {
		// An out-of-range priority falls back to 0.
		if (priority >= Sprite.priorityCount) {
			this.priority = 0;
		} else {
			this.priority = priority;
		}
		// activeCount already includes this sprite, so 1 means it is the only active one and
		// becomes both head and tail.
		if (Sprite.activeCount > 1) {
			this.unlink(true);
			// The active list runs from head to tail in ascending priority, and priorityHeads[p]
			// is the first sprite of the run with priority p. linkAfter(x) places this right
			// after x; linkBefore(x) places it right before x.
			if (Sprite.tail.priority < this.priority) {
				this.linkAfter(Sprite.tail);
			} else {
				if (Sprite.tail.priority == this.priority) {
					// appended behind an existing run, which keeps its head
					this.linkAfter(Sprite.tail);
					return;
				}
				if (Sprite.head.priority >= this.priority) {
					this.linkBefore(Sprite.head);
				} else {
					Sprite insertHint;
					if ((insertHint = Sprite.priorityHeads[this.priority]) == null) {
						// Walks up to the next non-empty run: with priorities [1, 1, 3] and a new
						// 2, priorityHeads[2] is null, the walk stops at the first 3, and the list
						// becomes [1, 1, 2, 3].
						for (int i = this.priority + 1; i < Sprite.priorityCount && (insertHint = Sprite.priorityHeads[i]) == null; ++i) {
						}
					}
					this.linkBefore(insertHint);
				}
			}
		} else {
			Sprite.tail = this;
			Sprite.head = this;
		}
		// Each branch that reaches this line puts the sprite first among its own priority.
		Sprite.priorityHeads[this.priority] = this;
	}

	/**
	 * Moves the sprite one step at a time within its priority run until tileY is ordered. With the
	 * run [10, 30, 20] and this sprite at 20, it swaps past 30 and stops before 10.
	 */
	public final void resortList() {
		if (this.prev != null && this.tileY < this.prev.tileY && this.prev.priority == this.priority) {
			Sprite previous;
			while (true) {
				previous = this.prev;
				this.unlink(true);
				this.linkBefore(previous);
				// Reaching the old run head means this sprite is now first, so the walk ends.
				if (previous == Sprite.priorityHeads[this.priority]) {
					Sprite.priorityHeads[this.priority] = this;
					break;
				}
				if (this.prev == null || this.tileY >= this.prev.tileY) {
					break;
				}
			}
		} else {
			// When this sprite headed its run, unlink hands the run head to the next
			// sprite.
			while (this.next != null && this.tileY > this.next.tileY && this.next.priority == this.priority) {
				final Sprite following = this.next;
				this.unlink(true);
				this.linkAfter(following);
			}
		}
	}

	/**
	 * For physical sprites, posX and posY are 8.8 fixed point. A low byte of 200 with speedX 100
	 * gives dpX 300: a whole step dx of 1 and a kept fraction of 44. Sprites of type 0 move freely
	 * and are clamped to their limits unless GameMain.boundsDisabled is set. Other sprites go
	 * through moveTo.
	 */
	public final void updatePosition() {
		this.onMove();
		if (this.physical) {
			this.collisionFlags = 0;
			if (this.hitBox[0] != this.hitBox[2] && this.hitBox[1] != this.hitBox[3]) {
				int dpX = (this.posX & 0xFF) + this.speedX;
				int dpY = (this.posY & 0xFF) + this.speedY;
				this.dx = dpX >> 8;
				this.dy = dpY >> 8;
				dpX &= 0xFF;
				dpY &= 0xFF;
				// When there is no whole-pixel vertical step and moveFlags bit 0x1 is set, the
				// bottom edge is pushed 16 units, one tile, to probe what lies below.
				if (this.dy == 0 && (this.moveFlags & 0x1) != 0x0) {
					this.collisionFlags |= 0x1;
					this.dy = 16;
				}
				// Leading edges in [left, top, right, bottom]: right or bottom when the step is
				// zero or positive.
				final int xSide = (this.dx >= 0) ? 2 : 0;
				final int ySide = (this.dy >= 0) ? 3 : 1;
				System.arraycopy(this.hitBox, 0, this.newBounds, 0, 4);
				this.newBounds[xSide] += this.dx;
				this.newBounds[ySide] += this.dy;
				if (this.solid) {
					this.solveTile(xSide, ySide);
				}
				if (this.collides) {
					this.solveEntities(xSide, ySide);
				}
				// The real step is how far the leading edges were allowed to move.
				this.dx = this.newBounds[xSide] - this.hitBox[xSide];
				this.dy = this.newBounds[ySide] - this.hitBox[ySide];
				this.dx <<= 8;
				this.dy <<= 8;
				// The fraction survives only on an axis that was not blocked (0x8 or 0x200 for x,
				// 0x10 or 0x400 for y), so a blocked axis lands on a whole pixel.
				if ((this.collisionFlags & 0x208) == 0x0) {
					this.dx += dpX;
				}
				if ((this.collisionFlags & 0x410) == 0x0) {
					this.dy += dpY;
				}
			}
			this.moveTo(this.dx + (this.posX & ~0xFF), this.dy + (this.posY & ~0xFF), true);
		} else if (this.typeId != 0) {
			this.moveTo(this.speedX + this.posX, this.speedY + this.posY, true);
		} else {
			this.posX += this.speedX;
			this.posY += this.speedY;
			if (!GameMain.boundsDisabled) {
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
			this.tileX = this.posX >> 8;
			this.tileY = this.posY >> 8;
			this.syncTile();
		}
		this.moveX(this.speedX + this.accelX);
		this.moveY(this.speedY + this.accelY);
	}

	/**
	 * Resolves one axis per call: x whenever the x edge moved, y otherwise. The target tile is
	 * tested at both ends of the edge, and only when the edge crosses into a new tile. For a right
	 * edge of 30 moving by 5, from is 1 and to is 2, and a tile with flag 0x8 clamps the edge to
	 * 32.
	 */
	private void solveTile(final int xSide, final int ySide) {
		int flags = 0;
		if (this.newBounds[xSide] != this.hitBox[xSide] || this.newBounds[ySide] != this.hitBox[ySide]) {
			int delta;
			final int direction;
			if ((delta = this.newBounds[xSide] - this.hitBox[xSide]) == 0) {
				direction = ((delta = this.newBounds[ySide] - this.hitBox[ySide]) > 0) ? 3 : 1;
			} else {
				direction = (delta > 0) ? 2 : 0;
			}
			switch (direction) {
			case 0: {
				final int from = this.hitBox[0] >> 4;
				final int to = this.hitBox[0] + delta >> 4;
				if (from != to && ((this.tileAt(to, this.hitBox[1] >> 4) & 0x8) != 0x0 || (this.tileAt(to, this.hitBox[3] - 1 >> 4) & 0x8) != 0x0)) {
					flags = 0x8;
					// The left edge stops at the right side of the blocking tile.
					this.newBounds[0] = (short) (to + 1 << 4);
				}
				break;
			}
			case 1: {
				final int from = this.hitBox[1] >> 4;
				final int to = this.hitBox[1] + delta >> 4;
				if (from != to && ((this.tileAt(this.hitBox[0] >> 4, to) & 0x10) != 0x0 || (this.tileAt(this.hitBox[2] - 1 >> 4, to) & 0x10) != 0x0)) {
					flags = 0x10;
					this.newBounds[1] = (short) (to + 1 << 4);
				}
				break;
			}
			case 2: {
				// Right and bottom edges are exclusive, so the last covered tile is found from the
				// edge minus 1.
				final int from = this.hitBox[2] - 1 >> 4;
				final int to = this.hitBox[2] + delta >> 4;
				if (from != to && ((this.tileAt(to, this.hitBox[1] >> 4) & 0x8) != 0x0 || (this.tileAt(to, this.hitBox[3] - 1 >> 4) & 0x8) != 0x0)) {
					flags = 0x8;
					this.newBounds[2] = (short) (to << 4);
				}
				break;
			}
			default: {
				final int from = this.hitBox[3] - 1 >> 4;
				final int to = this.hitBox[3] + delta >> 4;
				if (from != to && ((this.tileAt(this.hitBox[0] >> 4, to) & 0x10) != 0x0 || (this.tileAt(this.hitBox[2] - 1 >> 4, to) & 0x10) != 0x0)) {
					flags = 0x10;
					this.newBounds[3] = (short) (to << 4);
				}
				break;
			}
			}
		}
		this.collisionFlags |= flags;
	}

	/**
	 * Tests each active sprite with a non-empty hitBox that overlaps the proposed box. A relation
	 * with 0x400 or 0x200 blocks on y or x, and 0x800 only records an overlap. Because newBounds
	 * shrinks as blockers are found, later sprites are tested against the clipped box.
	 */
	private void solveEntities(final int xSide, final int ySide) {
		int flags = 0;
		this.blocker = null;
		this.blockerCount = 0;
		int deltaX = this.newBounds[xSide] - this.hitBox[xSide];
		int deltaY = this.newBounds[ySide] - this.hitBox[ySide];
		for (Sprite other = Sprite.head; other != null; other = other.next) {
			final short[] otherBox;
			if (other != this && (otherBox = other.hitBox)[0] != otherBox[2] && otherBox[1] != otherBox[3] && MathUtil.intersects(otherBox, this.newBounds)) {
				final int relation;
				if (((relation = this.collisionFlagsWith(other)) & 0x600) != 0x0) {
					final int gapY;
					// The gap runs from this leading edge to the facing edge of the other sprite
					// (4 - ySide swaps bottom and top). It is taken when it lies between 0 and the
					// step in the direction of motion: moving down 6 with a bottom of 100 and the
					// other's top at 103 gives a gap of 3, so the step becomes 3.
					if ((relation & 0x400) != 0x0 && deltaY != 0
							&& ((gapY = other.hitBox[4 - ySide] - this.hitBox[ySide]) < deltaY && gapY >= 0 || gapY > deltaY && gapY <= 0)) {
						deltaY = gapY;
						this.newBounds[ySide] = (short) (this.hitBox[ySide] + deltaY);
						flags |= 0x400;
						this.blocker = other;
					}
					final int gapX;
					// Skipped for a sprite already chosen here as the vertical blocker.
					if (this.blocker != other && (relation & 0x200) != 0x0 && deltaX != 0
							&& ((gapX = other.hitBox[2 - xSide] - this.hitBox[xSide]) < deltaX && gapX >= 0 || gapX > deltaX && gapX <= 0)) {
						deltaX = gapX;
						this.newBounds[xSide] = (short) (this.hitBox[xSide] + deltaX);
						flags |= 0x200;
						if ((relation & 0x2000) != 0x0) {
							flags |= 0x2000;
						}
					}
				} else if ((relation & 0x800) != 0x0) {
					flags |= 0x800;
					if (this.blockerCount < Sprite.maxBlockers) {
						this.blockers[this.blockerCount++] = other;
					}
				}
			}
		}
		this.collisionFlags |= flags;
	}

	public final boolean isTapped(final short[] box) {
		// The box is relative to the tile position, and the pointer is converted from screen to
		// world by adding the view offset; key 63 must also be pressed.
		return MathUtil.rectContainsPoint(this.tileX + box[0], this.tileY + box[1], this.tileX + box[2], this.tileY + box[3], GameCanvas.pointerX + TileMap.viewX, GameCanvas.pointerY + TileMap.viewY) && GameCanvas.isKeyPressed(63);
	}

	public abstract void tick();

	public abstract void onMove();

	public abstract int tileAt(final int col, final int row);

	public abstract int collisionFlagsWith(final Sprite other);

	/**
	 * Only type and frameIdx are read; type is mapped to a sheet through readType.
	 */
	public final void setAnimation(final int type, final int frameIdx, final boolean looping, final boolean unused2) {
		this.sprite.setAnimation(GameMain.sheets[readType(type)]);
		this.sprite.setFrame(frameIdx, 0);
		this.sprite.play(false, 0);
		this.spriteDrawn = true;
		this.wasDrawn = true;
	}

	/**
	 * Draws the overlay at the tile position plus the camera offset, then raises the shared
	 * anyDrawn when the overlay reports a change; spriteDrawn clears once the animation finishes.
	 */
	public final void paintSprite(final Graphics g, final int camX, final int camY) {
		this.sprite.draw(g, this.tileX + camX, this.tileY + camY);
		this.sprite.updateFrame();
		this.sprite.syncTile();
		if (this.sprite.changed[0] != 0) {
			Sprite.anyDrawn = true;
		}
		if (this.wasDrawn && this.sprite.finished) {
			this.spriteDrawn = false;
		}
	}

	/**
	 * Always uses the sheet of type 178. labelShown lets paintLabel hide the label once its
	 * animation ends.
	 */
	public final void setLabel(final int unused, final int frameIdx, final boolean looping, final boolean unused2) {
		this.labelSprite.setAnimation(GameMain.sheets[readType(178)]);
		this.labelSprite.setFrame(frameIdx, 0);
		this.labelSprite.play(false, 0);
		this.labelShown = (this.labelVisible = true);
	}

	/**
	 * Writes into the same labelSprite as setLabel, so a badge replaces the label.
	 */
	private void setBadge(final int unused, final int frameIdx) {
		this.labelSprite.setAnimation(GameMain.sheets[readType(171)]);
		this.labelSprite.setFrame(frameIdx, 0);
	}

	public final void paintLabel(final Graphics g) {
		if (this.labelVisible) {
			this.labelSprite.draw(g, this.tileX - TileMap.viewX, this.tileY - TileMap.viewY);
			this.labelSprite.updateFrame();
		}
		if (this.labelShown && this.labelSprite.finished) {
			this.labelVisible = false;
		}
	}

	/**
	 * The icon is built lazily from type 207, frame 0, dropped while iconEnabled is false, and
	 * rebuilt on the next enabled call.
	 */
	public final void paintIcon(final Graphics g) {
		if (this.iconEnabled) {
			if (this.iconSprite == null) {
				this.iconSprite = new Drawable();
				this.iconSprite.setAnimation(GameMain.sheets[readType(207)]);
				this.iconSprite.setFrame(0, 0);
			}
			this.iconSprite.draw(g, this.tileX - TileMap.viewX, this.tileY - TileMap.viewY);
			this.iconSprite.updateFrame();
		} else if (this.iconSprite != null) {
			this.iconSprite = null;
		}
	}

	public final void loadFrames() {
		// Images load once and are shared by all sprites; the effect's imageSet picks the
		// row. Effects are recreated on every call.
		if (Sprite.frames[0][0] == null) {
			for (int i = 0; i < 4; ++i) {
				Sprite.frames[0][i] = GameCanvas.createImage("/" + i + ".png");
				Sprite.frames[1][i] = GameCanvas.createImage("/1" + i + ".png");
			}
		}
		for (int i = 0; i < this.effects.length; ++i) {
			this.effects[i] = new Particle();
		}
		this.hasEffect = true;
	}

	/**
	 * Stops the effects of every pooled sprite.
	 */
	public static void clearEffects() {
		// initPool must have run, or slots is null. Only the flag is cleared; the particles stay
		// allocated.
		for (int i = 0; i < Sprite.slots.length; ++i) {
			if (Sprite.slots[i] != null) {
				Sprite.slots[i].hasEffect = false;
			}
		}
	}

	/**
	 * hasEffect is not checked here. Each particle is drawn 5 units left of and 35 above the tile
	 * position, moved by its current offset.
	 */
	public final void paintEffects(final Graphics g) {
		for (int i = 0; i < this.effects.length; ++i) {
			if (this.effects[i] != null) {
				// Every imageTicks frames the effect steps to the next image, and it is dropped when
				// that would reach image 3, so only images 0 to 2 are drawn. imageTicks must be
				// nonzero.
				if (this.effects[i].age++ % this.effects[i].imageTicks == 0 && ++this.effects[i].image >= 3) {
					this.effects[i] = null;
				} else {
					g.drawImage(Sprite.frames[this.effects[i].imageSet][this.effects[i].image], this.tileX - 5 - TileMap.viewX + this.effects[i].dx, this.tileY - 35 - TileMap.viewY + this.effects[i].dy, 0);
					// The offset radius grows by radiusStep each frame, and dividing by 1024 rescales
					// the sine and cosine values. Radius 20 with a value of 512 gives an offset of
					// 10.
					this.effects[i].radius += this.effects[i].radiusStep;
					// The new offset is computed after drawing, so it shows on the next frame.
					this.effects[i].dx = this.effects[i].radius * GameScreen.getSine(this.effects[i].angle) / 1024;
					this.effects[i].dy = this.effects[i].radius * GameScreen.getCosine(this.effects[i].angle) / 1024;
				}
			}
		}
	}

	/**
	 * The first call after iconPending is set picks a badge frame (types 1, 2, 3, 4 give frames 1,
	 * 2, 0, 3) and draws nothing that frame. Later calls draw the badge. A type outside 1 to 4
	 * still clears iconPending.
	 */
	public final void paintStatus(final Graphics g) {
		if (this.iconType != 0) {
			if (this.iconPending) {
				switch (this.iconType) {
				case 1: {
					this.setBadge(171, 1);
					break;
				}
				case 2: {
					this.setBadge(171, 2);
					break;
				}
				case 3: {
					this.setBadge(171, 0);
					break;
				}
				case 4: {
					this.setBadge(171, 3);
					break;
				}
				}
				this.iconPending = false;
			} else {
				this.labelSprite.draw(g, this.tileX - TileMap.viewX, this.tileY - TileMap.viewY);
				this.labelSprite.updateFrame();
			}
		}
	}
}
