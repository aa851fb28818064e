import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Every pooled sprite is a Hero (GameMain fills all 90 pool slots with one), so the Sprite hooks
 * below serve every sprite type: type 0 is the player's avatar on the map, the others only keep
 * still. A Hero is also a party member or an enemy in battle, and the class holds the game state
 * around them: the two sides, items, gold, battle rewards, the task list and the saves.
 * <p>
 * Stat array layout (getStat): 0 level, 1 exp, 2..6 equipped item ids (weapon, armour,
 * accessory, hat, shoes), 7 unit flags (1: no escape from its battle), 8 name text id, 9 portrait
 * frame, 10/11 HP/max HP, 12 base max HP, 15/16 qi/max qi, 17 base max qi, 20 attack, 21 base
 * attack, 25 defence, 26 base defence, 31 number of skills, 32.. skill ids.
 */
public class Hero extends Sprite {
	/**
	 * Skills start at 32, so a unit holds at most 32 skill ids; learnSkill keeps to that.
	 */
	private static final int STAT_COUNT = 64;
	private static final int PERSON_COUNT = 4;

	/**
	 * Per person: name text id, portrait frame, max HP, max qi, attack, defence, first skills.
	 */
	private static final short[][] personBase = {
		{0, 0, 100, 40, 20, 10, 9, 10},
		{1, 1, 90, 60, 16, 8, 9},
		{4, 2, 120, 30, 24, 12, 10},
		{5, 3, 80, 80, 14, 6, 9}
	};
	/**
	 * Level-up gains per level: max HP, max qi, attack, defence, potential points.
	 */
	private static final int[] levelGains = {10, 5, 3, 2, 5};
	/**
	 * Skills a level brings: person, level, skill id.
	 */
	private static final short[][] levelSkills = {
		{0, 3, 12},
		{1, 3, 12}
	};
	/** Items at a new game: id, count. */
	private static final short[][] startItems = {{1, 3}, {2, 1}, {3, 1}, {7, 1}};
	private static final int startGold = 100;
	private static final int startPoints = 5;

	/** Units per side: [0] the party, [1] the enemies (entries may be null). */
	static Hero[][] heroes = {new Hero[PERSON_COUNT], new Hero[6]};
	static int[] heroCount = new int[2];
	/** Backing rows of each person's stats, 天眼 levels and 天眼 points; saved by GameMain. */
	static int[][] personStats = new int[PERSON_COUNT][STAT_COUNT];
	static int[][] personPoints = new int[PERSON_COUNT][4];
	static int[][] personSkillLevels = new int[PERSON_COUNT][4];
	private static Hero[] persons = new Hero[PERSON_COUNT];
	static int progress;

	/**
	 * There is one count per record, skills included. addItem keeps counts within 0..99, so a byte
	 * holds them.
	 */
	static byte[] itemCounts = new byte[GameData.itemData.length / 13];
	static int gold;
	static short[] shopItems = {1};
	static short[] armorItems = {3, 5, 6};
	static short[] weaponItems = {2, 4};
	static int classIndex;
	static int levelCap = 30;
	static boolean locked;
	static int freePoints;

	/** Battle rewards: [0] exp, [1] gold, then (item id, count) pairs from [2]. */
	static int[] rewards = new int[10];
	static int rewardItemCount;
	static boolean leveledUp;
	static boolean playerSide;
	static boolean screenDirty;
	static boolean busy;
	static Hero focusHero;

	/** The avatar on the map, the sprite in front of it, and the direction key held. */
	static Hero avatar;
	static Hero facedSprite;
	static int keyCode;
	static Hero fillSprite;
	/**
	 * -1 means no loaded position is waiting for the avatar.
	 */
	private static int spawnX = -1;
	private static int spawnY;
	private static int spawnFacing = 3;
	private static int frameCounter;

	static int[] textColors = {0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xE1BE77, 0x808080, 0x000000};

	static Vector textIds = new Vector();
	static Vector eventQueue = new Vector();
	/** Save header: [0] version, [1] start row, [2] scene, [3]/[4] avatar position in pixels. */
	static int[] saveData = new int[5];
	static boolean gameStarted;
	private static boolean loaded;

	/**
	 * The persons' Heroes swap these arrays for the shared personStats rows (person). Enemies keep
	 * their own arrays.
	 */
	int[] stats = new int[STAT_COUNT];
	int[] levels = new int[4];
	int[] points = new int[4];
	int[] bonus = new int[4];
	int selected;
	int spare;
	int potential;
	int spentPotential;
	/** Person 0..3 (class for items, portraits); place in the party 0..3. */
	int roleType;
	int slot;

	boolean active;
	boolean waiting;
	Hero target;
	int targetX;
	int targetY;
	int hpDelta;
	int mpDelta;
	int hpChange;
	int mpChange;
	/** Countdown of the shown damage numbers: 9 and up hidden, 1..8 shown, 0 gone. */
	int damageTimer;
	boolean buffed;
	int buffTurns;
	int statusValue;
	boolean poisoned;
	int poisonTurns;
	/** Asleep, and the sleep turns left. */
	boolean asleep;
	int sleepTurns;
	/** The avatar may take off. */
	boolean ready;

	private int actionState;
	private int actionTimer;
	private int actionSkill;
	private boolean hitDone;
	private boolean walking;
	private int destX;
	private int destY;
	private int facing;
	private Hero touched;
	private int lastY;

	public Hero() {
	}

	// ---------------------------------------------------------------- party and stats

	static Hero getHero(int side, int i) {
		return Hero.heroes[side][i];
	}

	/**
	 * A living unit of the side, picked at random: the enemy's target.
	 */
	static Hero getHeroAt(int side) {
		// Two passes: count the targetable units, then take the one the random pick lands on. With
		// none, slot 0 is returned as it is, even if dead or null.
		int n = 0;
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			if (Hero.matches(side, i, 5)) {
				++n;
			}
		}
		if (n > 0) {
			n = Hero.randomInt(n);
			for (int i = 0; i < Hero.heroCount[side]; ++i) {
				if (Hero.matches(side, i, 5) && n-- == 0) {
					return Hero.heroes[side][i];
				}
			}
		}
		return Hero.heroes[side][0];
	}

	final int getStat(int index) {
		return this.stats[index];
	}

	final void setStat(int index, int value) {
		this.stats[index] = value;
	}

	/**
	 * Adds to a stat; HP and qi stay within 0..max, and the change made is kept for the damage
	 * numbers.
	 */
	final void changeStat(int index, int delta) {
		int old = this.stats[index];
		int value = old + delta;
		// Only HP (10) and qi (15) are clamped, each against the next index, its maximum. Only
		// they record the change. HP 95/100 with +20 becomes 100 and hpChange 5.
		if (index == 10 || index == 15) {
			if (value > this.stats[index + 1]) {
				value = this.stats[index + 1];
			}
			if (value < 0) {
				value = 0;
			}
			if (index == 10) {
				this.hpChange = value - old;
			} else {
				this.mpChange = value - old;
			}
		}
		this.stats[index] = value;
	}

	/**
	 * Recomputes max HP/qi, attack and defence from the base values, the equipped items and the
	 * 天眼 levels. With clamp, HP and qi are cut back to the new maxima.
	 */
	final void refresh(boolean clamp) {
		int attack = this.stats[21];
		int defence = this.stats[26];
		for (int k = 2; k <= 6; ++k) {
			// Every slot is read, since an empty one holds id 0, the zero record.
			attack += GameData.itemData[this.stats[k] * 13 + 2];
			defence += GameData.itemData[this.stats[k] * 13 + 3];
		}
		// 天眼 attributes 防御力, 暴击力, 攻击力, 暴击率 gain 3, 3, 5 and 1 percent a level
		this.bonus[0] = this.levels[0] * 3;
		this.bonus[1] = this.levels[1] * 3;
		this.bonus[2] = this.levels[2] * 5;
		this.bonus[3] = this.levels[3];
		// Base attack 20 plus a weapon's 5 is 25; with 攻击力 level 2 (+10%) that gives 25 * 110 /
		// 100 = 27, the fraction dropped.
		this.stats[20] = attack * (100 + this.bonus[2]) / 100;
		this.stats[25] = defence * (100 + this.bonus[0]) / 100;
		// Equipment never changes max HP or qi. Without clamp, HP or qi may stay above the new
		// maximum.
		this.stats[11] = this.stats[12];
		this.stats[16] = this.stats[17];
		if (clamp) {
			if (this.stats[10] > this.stats[11]) {
				this.stats[10] = this.stats[11];
			}
			if (this.stats[15] > this.stats[16]) {
				this.stats[15] = this.stats[16];
			}
		}
	}

	final boolean hasSkill(int skillId) {
		for (int k = 0; k < this.stats[31]; ++k) {
			if (this.stats[32 + k] == skillId) {
				return true;
			}
		}
		return false;
	}

	final void learnSkill(int skillId) {
		// A skill already known is not added twice, and a full list takes no more.
		if (!this.hasSkill(skillId) && 32 + this.stats[31] < this.stats.length) {
			this.stats[32 + this.stats[31]++] = skillId;
		}
	}

	/**
	 * Adds exp and takes every level it pays for, up to the level cap. Returns the new level, or 0
	 * when no level was gained.
	 */
	final int levelUp(int exp) {
		int oldLevel = this.stats[0];
		this.stats[1] += exp;
		// The level stops at levelCap and at the table's end, and exp keeps adding up there. At
		// level 1 with 150 exp, +300 gives 450, so level 2 with 250 left; 250 < 300 stops.
		while (this.stats[0] < Hero.levelCap && this.stats[0] < GameData.expTable.length - 1 && this.stats[1] >= GameData.expTable[this.stats[0]]) {
			this.stats[1] -= GameData.expTable[this.stats[0]];
			++this.stats[0];
			this.stats[12] += Hero.levelGains[0];
			this.stats[17] += Hero.levelGains[1];
			this.stats[21] += Hero.levelGains[2];
			this.stats[26] += Hero.levelGains[3];
			this.potential += Hero.levelGains[4];
			this.spare += Hero.levelGains[4];
			Hero.leveledUp = true;
			for (int i = 0; i < Hero.levelSkills.length; ++i) {
				if (Hero.levelSkills[i][0] == this.roleType && Hero.levelSkills[i][1] == this.stats[0]) {
					this.learnSkill(Hero.levelSkills[i][2]);
				}
			}
		}
		if (this.stats[0] == oldLevel) {
			return 0;
		}
		// A level gained restores HP and qi to the new maxima.
		this.refresh(true);
		this.stats[10] = this.stats[11];
		this.stats[15] = this.stats[16];
		return this.stats[0];
	}

	/**
	 * Skill ids the levels after oldLevel up to newLevel bring, or null if none.
	 */
	final int[] getNewSkills(int oldLevel, int newLevel) {
		// The first pass only sizes the array exactly.
		int n = 0;
		for (int i = 0; i < Hero.levelSkills.length; ++i) {
			if (Hero.levelSkills[i][0] == this.roleType && Hero.levelSkills[i][1] > oldLevel && Hero.levelSkills[i][1] <= newLevel) {
				++n;
			}
		}
		if (n == 0) {
			return null;
		}
		int[] skills = new int[n];
		n = 0;
		for (int i = 0; i < Hero.levelSkills.length; ++i) {
			if (Hero.levelSkills[i][0] == this.roleType && Hero.levelSkills[i][1] > oldLevel && Hero.levelSkills[i][1] <= newLevel) {
				skills[n++] = Hero.levelSkills[i][2];
			}
		}
		return skills;
	}

	/**
	 * Changes the count held of an item, kept within 0..99. Id 0 is the empty slot and stays 0.
	 */
	static void addItem(int id, int delta) {
		// Id 0 and negative ids are ignored, so the empty slot never gets a count.
		if (id <= 0) {
			return;
		}
		int count = Hero.itemCounts[id] + delta;
		if (count < 0) {
			count = 0;
		}
		if (count > 99) {
			count = 99;
		}
		Hero.itemCounts[id] = (byte) count;
	}

	static int randomInt(int n) {
		return MathUtil.randomRange(0, n - 1);
	}

	/**
	 * The person's Hero, with its stat, 天眼 level and 天眼 point rows.
	 */
	private static Hero person(int p) {
		// Created on first use. Its stats, points and levels are the shared rows, so initPerson
		// and the saves change the Hero through them.
		if (Hero.persons[p] == null) {
			Hero h = new Hero();
			h.roleType = p;
			h.stats = Hero.personStats[p];
			h.points = Hero.personPoints[p];
			h.levels = Hero.personSkillLevels[p];
			Hero.persons[p] = h;
		}
		return Hero.persons[p];
	}

	/**
	 * Sets the person's stats to level 1 with the starting skills.
	 */
	private static void initPerson(int p) {
		int[] s = Hero.personStats[p];
		short[] base = Hero.personBase[p];
		for (int i = 0; i < s.length; ++i) {
			s[i] = 0;
		}
		for (int i = 0; i < 4; ++i) {
			Hero.personPoints[p][i] = 0;
			Hero.personSkillLevels[p][i] = 0;
		}
		s[0] = 1;
		s[8] = base[0];
		s[9] = base[1];
		// HP, max HP and base max HP all start at the person's max; qi likewise.
		s[12] = s[11] = s[10] = base[2];
		s[17] = s[16] = s[15] = base[3];
		s[21] = base[4];
		s[26] = base[5];
		// Entries from index 6 are the starting skills: person 0 starts with 9 and 10.
		for (int i = 6; i < base.length; ++i) {
			s[32 + s[31]++] = base[i];
		}
		Hero h = Hero.person(p);
		h.spare = 0;
		h.potential = 0;
		h.spentPotential = 0;
		h.selected = 0;
		// All equipment slots are 0 here, so refresh adds only the zero record.
		h.refresh(true);
	}

	private static void addToParty(int p) {
		Hero h = Hero.person(p);
		// slot is the party index at the time of joining.
		h.slot = Hero.heroCount[0];
		h.active = true;
		Hero.heroes[0][Hero.heroCount[0]++] = h;
	}

	/**
	 * Run at a new game, at every map load and after a won battle. A new game (menu state -3, or
	 * -2 with the save unreadable, or no party yet) sets up the party, items and gold; the avatar
	 * then waits for the loading to place it. Other calls clear the party's battle statuses and
	 * what the avatar touched, and once the map has dropped its sprites the avatar is placed
	 * again: where a load put it, else at the chosen startPositions row (a new game's, or the one
	 * the exit's event chose).
	 */
	static void reset() {
		// && binds tighter than ||: state -3, or state -2 without a readable save, or an empty
		// party.
		if (GameScreen.menuState == -3 || GameScreen.menuState == -2 && !Hero.loaded || Hero.heroCount[0] == 0) {
			for (int p = 0; p < PERSON_COUNT; ++p) {
				Hero.initPerson(p);
			}
			Hero.heroCount[0] = 0;
			Hero.addToParty(0);
			Hero.heroCount[1] = 0;
			for (int i = 0; i < Hero.itemCounts.length; ++i) {
				Hero.itemCounts[i] = 0;
			}
			for (int i = 0; i < Hero.startItems.length; ++i) {
				Hero.addItem(Hero.startItems[i][0], Hero.startItems[i][1]);
			}
			Hero.gold = Hero.startGold;
			Hero.freePoints = Hero.startPoints;
			Hero.locked = false;
			Hero.classIndex = 0;
			Hero.progress = 0;
			Hero.textIds.removeAllElements();
			Hero.leveledUp = false;
			Hero.rewardItemCount = 0;
			Hero.focusHero = Hero.heroes[0][0];
			// With no avatar and no loaded position, the placing that follows uses startPositions.
			Hero.avatar = null;
			Hero.spawnX = -1;
			// Set so the next reset at state -2 does not wipe the game just set up.
			Hero.loaded = true;
			return;
		}
		for (int i = 0; i < Hero.heroCount[0]; ++i) {
			Hero.heroes[0][i].clearStatus();
		}
		Hero.facedSprite = null;
		Hero.keyCode = 0;
		boolean placed = false;
		// The avatar still in the sprite list needs no placing.
		for (Sprite s = Sprite.head; s != null; s = s.next) {
			if (s == Hero.avatar) {
				placed = true;
			}
		}
		if (!placed) {
			int x;
			int y;
			if (Hero.spawnX >= 0) {
				x = Hero.spawnX;
				y = Hero.spawnY;
				// the first avatar of a run is placed before the map drops its sprites; the load's
				// place is kept for the placing that follows the drop
				if (Hero.avatar != null) {
					Hero.spawnX = -1;
				}
			} else {
				short[] row = GameMain.startPositions[GameScreen.startPositionRow];
				x = row[3];
				y = row[4];
				Hero.spawnFacing = row[2];
			}
			Hero.avatar = (Hero) Sprite.create(0, -1, x, y);
			Hero.avatar.facing = Hero.spawnFacing;
			// the avatar stays on the map, walking or flying
			Hero.avatar.minX = 0;
			Hero.avatar.minY = 0;
			// + binds tighter than <<, so the limits are the last pixel of the map in 8.8.
			Hero.avatar.maxX = TileMap.maxViewX + TileMap.viewWidth - 1 << 8;
			Hero.avatar.maxY = TileMap.maxViewY + TileMap.viewHeight - 1 << 8;
			TileMap.focusSprite = Hero.avatar;
			Hero.fillSprite = Hero.avatar;
		}
	}

	private void clearStatus() {
		this.buffed = false;
		this.buffTurns = 0;
		this.poisoned = false;
		this.poisonTurns = 0;
		this.asleep = false;
		this.sleepTurns = 0;
		this.statusValue = 0;
		this.waiting = false;
	}

	// ---------------------------------------------------------------- battle

	/**
	 * Whether unit i of the side has the condition: 0 dead, 1 poisoned, 2 asleep, 4 can act, 5 can
	 * be targeted, 6 gains exp, 7 out of the fight.
	 */
	private static boolean matches(int side, int i, int kind) {
		Hero h = Hero.heroes[side][i];
		if (h == null) {
			// An empty slot counts only as out of the fight.
			return kind == 7;
		}
		boolean alive = h.stats[10] > 0;
		// Kinds not listed, such as 3, never match.
		switch (kind) {
		case 0:
			return !alive;
		case 1:
			return alive && h.poisoned;
		case 2:
			return alive && h.asleep;
		case 4:
			return alive && h.active && !h.asleep;
		case 5:
			return alive && h.active;
		case 6:
			return alive;
		case 7:
			return !alive || !h.active;
		}
		return false;
	}

	static int findIndex(int side, byte kind) {
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			if (Hero.matches(side, i, kind)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The next unit with the condition: with dir 0 the first after from, else stepping by the
	 * sign of dir from from, round the side. -1 if none.
	 */
	static int findTarget(int side, int from, byte kind, int dir) {
		int count = Hero.heroCount[side];
		if (dir == 0) {
			for (int i = from + 1; i < count; ++i) {
				if (Hero.matches(side, i, kind)) {
					return i;
				}
			}
			return -1;
		}
		int step = dir > 0 ? 1 : -1;
		for (int n = 1; n < count; ++n) {
			// The double modulo keeps the index non-negative: from 0 stepping -1 over 3 units
			// gives ((-1 % 3) + 3) % 3 = 2. n stops before count, so from itself is never
			// returned.
			int i = ((from + step * n) % count + count) % count;
			if (Hero.matches(side, i, kind)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether any unit of the side has the condition. */
	static boolean hasCondition(int side, byte kind) {
		return Hero.findIndex(side, kind) != -1;
	}

	/** Whether every unit of the side has the condition; (side, 7) means the side lost. */
	static boolean allMatch(int side, byte kind) {
		// An empty side matches every condition.
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			if (!Hero.matches(side, i, kind)) {
				return false;
			}
		}
		return true;
	}

	/** Control passes to the party: unit i is the one the effects centre on. */
	static void selectHero(int i) {
		Hero.focusHero = Hero.heroes[0][i];
		Hero.playerSide = true;
	}

	/**
	 * After an action: the shown numbers of the side are cleared and sleep wears off a turn.
	 */
	static void resetFlag(int side) {
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			Hero h = Hero.heroes[side][i];
			if (h != null) {
				h.hpChange = 0;
				h.mpChange = 0;
				h.damageTimer = 0;
				h.hpDelta = 0;
				h.mpDelta = 0;
				h.wake();
			}
		}
	}

	/**
	 * Before a unit is picked: the party's derived stats and the side's status badges are brought
	 * up to date, and sleep wears off a turn.
	 */
	static void refresh(int side) {
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			Hero h = Hero.heroes[side][i];
			if (h != null) {
				if (side == 0) {
					h.refresh(true);
				}
				h.wake();
				h.iconType = (byte) h.statusValue;
			}
		}
	}

	private void wake() {
		// Each call takes a turn off. Sleep of 2 goes 1, 0, -1 and ends on the third call.
		// resetFlag and refresh(side) both call this.
		if (this.asleep && --this.sleepTurns < 0) {
			this.asleep = false;
			this.sleepTurns = 0;
			this.statusValue = 0;
		}
	}

	/** Puts every living unit of the side into a state (7 victory, 8 flee). */
	static void setMode(int side, int state) {
		for (int i = 0; i < Hero.heroCount[side]; ++i) {
			// Only living units change state; the fallen keep theirs.
			if (Hero.matches(side, i, 6)) {
				Hero.heroes[side][i].setState(state);
			}
		}
	}

	/**
	 * The battle ends without rewards (a flight, or a scripted first battle).
	 */
	static void clear() {
		for (int i = 0; i < Hero.rewards.length; ++i) {
			Hero.rewards[i] = 0;
		}
		Hero.rewardItemCount = 0;
		Hero.leveledUp = false;
		for (int i = 0; i < Hero.heroCount[0]; ++i) {
			Hero.heroes[0][i].clearStatus();
		}
	}

	/**
	 * Leaves the battle: the enemies go, the party drops its statuses and the map is shown again.
	 */
	static void setTurnOver(boolean over) {
		if (!over) {
			return;
		}
		// The whole array is walked, not just heroCount, so no enemy slot keeps a Hero.
		for (int i = 0; i < Hero.heroes[1].length; ++i) {
			if (Hero.heroes[1][i] != null) {
				Hero.heroes[1][i].removeSelf(true);
			}
			Hero.heroes[1][i] = null;
		}
		Hero.heroCount[1] = 0;
		for (int i = 0; i < Hero.heroCount[0]; ++i) {
			Hero h = Hero.heroes[0][i];
			h.clearStatus();
			h.actionState = 0;
			h.hpChange = 0;
			h.mpChange = 0;
			h.damageTimer = 0;
		}
		GameScreen.setFullScreen(false, 0);
	}

	/**
	 * Starts an action or map state. Battle: 1 item or heal, 2 skill damage (hpDelta percent), 3
	 * melee on target, 7 victory, 8 hit or flee. Map (the avatar): 9 flying, 1 walking.
	 */
	final void setState(int state) {
		this.actionState = state;
		this.actionTimer = 0;
		this.hitDone = false;
		if (this == Hero.avatar) {
			// The avatar is physical except while flying (9). Its speed is zeroed on every state
			// change.
			this.physical = state != 9;
			this.speedX = 0;
			this.speedY = 0;
			return;
		}
		if (state == 3 && this.target != null) {
			// walks up beside the target (enemies stand left of it, the party right)
			this.destX = this.target.tileX + (Hero.isEnemy(this) ? -50 : 50);
			this.destY = this.target.tileY;
			this.walking = true;
		}
	}

	private static boolean isEnemy(Hero h) {
		for (int i = 0; i < Hero.heroes[1].length; ++i) {
			if (Hero.heroes[1][i] == h) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The action is confirmed: the unit notes where it stands (it returns there afterwards) and
	 * the skill record it uses (GameScreen.actionOffset for the party; for an enemy the whole-side
	 * skill choosesAreaSkill chose, else none).
	 */
	final void prepare() {
		this.targetX = this.tileX;
		this.targetY = this.tileY;
		this.waiting = false;
		Hero.playerSide = !Hero.isEnemy(this);
		if (Hero.playerSide) {
			this.actionSkill = GameScreen.actionOffset;
		} else if (this.actionSkill > 0) {
			// An enemy's hpDelta becomes the skill's HP percent (negative for harm). Without a
			// skill, hpDelta is left as it was.
			this.hpDelta = GameData.itemData[this.actionSkill];
		}
	}

	/**
	 * An enemy chooses between one target and a whole-party skill; true for the skill.
	 */
	final boolean choosesAreaSkill() {
		this.actionSkill = 0;
		for (int k = 0; k < this.stats[31]; ++k) {
			int record = this.stats[32 + k] * 13;
			// Only whole-side harming skills count, each with a 1 in 4 chance, and the first that
			// passes is used. actionSkill holds the record offset: skill 11 is 143.
			if (GameData.itemData[record + 6] == -2 && GameData.itemData[record] < 0 && Hero.randomInt(4) == 0) {
				this.actionSkill = record;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs a frame of the action and says whether it is over.
	 */
	final boolean stepAction() {
		this.step();
		// The timer only runs once the walk is over, so the action lasts 13 frames after arriving.
		return this.actionTimer > 12 && !this.walking;
	}

	private void step() {
		for (int side = 0; side < 2; ++side) {
			for (int i = 0; i < Hero.heroCount[side]; ++i) {
				Hero h = Hero.heroes[side][i];
				// Every unit's damage numbers count down on each frame of whoever acts.
				if (h != null && h.damageTimer > 0) {
					--h.damageTimer;
				}
			}
		}
		if (this.walking) {
			int dx = this.destX - this.tileX;
			int dy = this.destY - this.tileY;
			// At most 8 px per axis a frame: a 50 px gap takes 7 frames (six of 8, then 2).
			if (dx > 8) {
				dx = 8;
			} else if (dx < -8) {
				dx = -8;
			}
			if (dy > 8) {
				dy = 8;
			} else if (dy < -8) {
				dy = -8;
			}
			this.setPosition(this.tileX + dx, this.tileY + dy, false);
			if (this.tileX == this.destX && this.tileY == this.destY) {
				this.walking = false;
			}
			return;
		}
		++this.actionTimer;
		// The hit lands once, on the third frame after arriving.
		if (this.actionTimer == 3 && !this.hitDone) {
			this.hitDone = true;
			if (this.actionState == 3 && this.target != null) {
				this.strike(this.target, this.meleeDamage(this.target));
			} else if (this.actionState == 2) {
				int record = this.actionSkill;
				if (GameData.itemData[record + 6] == -2) {
					// A whole-side skill hits every targetable unit of the other side.
					int side = Hero.isEnemy(this) ? 0 : 1;
					for (int i = 0; i < Hero.heroCount[side]; ++i) {
						if (Hero.matches(side, i, 5)) {
							this.skillHit(Hero.heroes[side][i], record);
						}
					}
				} else if (this.target != null) {
					this.skillHit(this.target, record);
				}
			}
		}
	}

	private int meleeDamage(Hero defender) {
		int attack = this.stats[20];
		// The attack buff counts only while statusValue is still 1; a later poison or sleep
		// overwrites it.
		if (this.buffed && this.statusValue == 1) {
			attack = attack * 3 / 2;
		}
		int defence = defender.stats[25];
		if (defender.buffed && defender.statusValue == 2) {
			defence = defence * 3 / 2;
		}
		// Attack 30 against defence 20 gives 30 - 10 = 20 before the random spread.
		int damage = attack - (defence >> 1);
		damage += damage * (Hero.randomInt(21) - 10) / 100;
		int critRate = this.bonus[3];
		int critPower = this.bonus[1];
		for (int k = 2; k <= 6; ++k) {
			critRate += GameData.itemData[this.stats[k] * 13 + 10];
			critPower += GameData.itemData[this.stats[k] * 13 + 11];
		}
		if (Hero.randomInt(100) < critRate) {
			// A crit multiplies by 150 + critPower percent: with power 3, 20 becomes 20 * 153 /
			// 100 = 30.
			damage = damage * (150 + critPower) / 100;
		}
		// A unit that is waiting takes half.
		if (defender.waiting) {
			damage >>= 1;
		}
		return damage < 1 ? 1 : damage;
	}

	/**
	 * A skill hit: hpDelta percent of the target's max HP, then the record's poison (3) or sleep
	 * (4), certain at 15% for variant 1 and at 5% for variant 2.
	 */
	private void skillHit(Hero defender, int record) {
		int damage = 0;
		if (this.hpDelta < 0) {
			// The damage is a percent of the target's max HP: -30 against 120 gives 36. An hpDelta
			// of 0 or above deals 0, yet the hit still plays.
			damage = defender.stats[11] * -this.hpDelta / 100;
			if (damage < 1) {
				damage = 1;
			}
		}
		this.strike(defender, damage);
		int effect = GameData.itemData[record + 11];
		int variant = GameData.itemData[record + 12];
		// Any variant but 1 or 2 never applies the effect, and a unit the hit killed gets none.
		if ((effect == 3 || effect == 4) && defender.stats[10] > 0 && Hero.randomInt(100) < (variant == 1 ? 15 : variant == 2 ? 5 : 0)) {
			if (effect == 3) {
				defender.poisoned = true;
				defender.poisonTurns = 3;
				defender.statusValue = 3;
			} else {
				defender.asleep = true;
				defender.sleepTurns = 2;
				defender.statusValue = 4;
			}
			defender.iconType = (byte) defender.statusValue;
			defender.iconPending = true;
		}
	}

	private void strike(Hero defender, int damage) {
		defender.changeStat(10, -damage);
		// Only the HP number is shown for a strike. The timer at 8 shows it at once.
		defender.mpChange = 0;
		defender.damageTimer = 8;
		// Only survivors play the hit state.
		if (defender.stats[10] > 0) {
			defender.setState(8);
		}
	}

	/**
	 * Starts an attack (1) or defence (2) buff for two rounds.
	 */
	final void applySkill(int code) {
		if (code == 1 || code == 2) {
			this.buffed = true;
			this.buffTurns = 2;
			this.statusValue = code;
			this.iconType = (byte) code;
			this.iconPending = true;
		}
	}

	/**
	 * Revives a fallen unit with the used record's HP percent (a quarter if it has none).
	 */
	final void revive() {
		int percent = GameData.itemData[GameScreen.actionOffset];
		// A record with no positive HP percent revives at 25%: max HP 100 gives 25, and at least
		// 1.
		if (percent <= 0) {
			percent = 25;
		}
		this.clearStatus();
		this.hpDelta = this.stats[11] * percent / 100;
		if (this.hpDelta < 1) {
			this.hpDelta = 1;
		}
		this.changeStat(10, this.hpDelta);
		// 11 keeps the healed number hidden until it counts down to 8.
		this.damageTimer = 11;
	}

	/**
	 * Unit flag test: (0, 1) is a unit nobody escapes from.
	 */
	final boolean hasEffect(int index, int value) {
		return this.stats[7 + index] == value;
	}

	// ---------------------------------------------------------------- map

	/**
	 * Set up of a sprite just taken from the pool: the avatar (type 0) walks and collides; every
	 * other type keeps still.
	 */
	public void tick() {
		// Only type 0 moves and collides; every other type stands still.
		this.physical = this.typeId == 0;
		this.solid = this.physical;
		this.collides = this.physical;
		this.moveFlags = 0;
		this.speedX = 0;
		this.speedY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.visible = true;
		this.actionState = this.physical ? 1 : 0;
		this.walking = false;
		this.touched = null;
		this.ready = this.physical;
	}

	/**
	 * The avatar turns the held direction keys into its step for the frame (2 px, 4 px flying),
	 * keeps its box for the trigger test and finds what it touches or faces.
	 */
	public void onMove() {
		if (this != Hero.avatar) {
			return;
		}
		++Hero.frameCounter;
		// keeps the drawing order by depth as it walks
		if (this.tileY != this.lastY) {
			this.lastY = this.tileY;
			this.resortList();
		}
		this.speedX = 0;
		this.speedY = 0;
		// The box from before this frame's step is kept for the trigger test.
		System.arraycopy(this.hitBox, 0, this.bounds, 0, 4);
		this.ready = this.actionState != 9;
		Hero.keyCode = 0;
		if (GameScreen.busy || GameScreen.fullScreen || GameScreen.creditsShown || Hero.busy || Hero.locked) {
			return;
		}
		// 8.8 speed: 2 << 8 is 2 px a frame, 4 px while flying.
		int speed = this.actionState == 9 ? 4 << 8 : 2 << 8;
		int newFacing = -1;
		// Up/down are read first, and left/right then overwrite newFacing, so a held diagonal
		// faces sideways.
		if (GameCanvas.isKeyHeld(0x8000)) {
			this.speedY = -speed;
			newFacing = 0;
		} else if (GameCanvas.isKeyHeld(0x8001)) {
			this.speedY = speed;
			newFacing = 1;
		}
		if (GameCanvas.isKeyHeld(0x8002)) {
			this.speedX = -speed;
			newFacing = 2;
		} else if (GameCanvas.isKeyHeld(0x8003)) {
			this.speedX = speed;
			newFacing = 3;
		}
		if (newFacing >= 0) {
			Hero.keyCode = 0x8000 | newFacing;
			if (newFacing != this.facing) {
				this.facing = newFacing;
				// Only facing left draws flipped; a turn up or down clears it.
				this.flipped = newFacing == 2;
			}
		}
		// A flying avatar faces and touches nothing.
		if (this.actionState == 9) {
			Hero.facedSprite = null;
			return;
		}
		this.findContact();
	}

	/**
	 * facedSprite becomes the person or thing just in front of the avatar, and keyCode the
	 * direction key held (0x8000 | direction, 0 for none).
	 */
	private void findContact() {
		short[] probe = new short[4];
		System.arraycopy(this.hitBox, 0, probe, 0, 4);
		switch (this.facing) {
		case 0:
			// The probe is the box pushed 8 px out on the side faced.
			probe[1] -= 8;
			break;
		case 1:
			probe[3] += 8;
			break;
		case 2:
			probe[0] -= 8;
			break;
		default:
			probe[2] += 8;
			break;
		}
		Hero.facedSprite = null;
		for (Sprite s = Sprite.head; s != null; s = s.next) {
			// The first meetable sprite in the list wins.
			if (s != this && s.visible && (this.collisionFlagsWith(s) & 0x2000) != 0 && MathUtil.intersects(s.hitBox, probe)) {
				Hero.facedSprite = (Hero) s;
				break;
			}
		}
		// What was met is let go once no direction is held or the avatar faces something else.
		if (Hero.keyCode == 0 || Hero.facedSprite != this.touched) {
			this.touched = null;
		}
	}

	/**
	 * Attribute bits of a map tile, from layer 0: 0x8 blocks across, 0x10 up and down. Tile 10,
	 * the wall (also what getTile gives off the map, and where no flight may land), blocks both.
	 */
	public int tileAt(int col, int row) {
		int tile = TileMap.getTile(0, col, row);
		// Tile 10 has both bits set (0x18); other tiles give their own value as the bits.
		return tile == 10 ? 0x18 : tile;
	}

	/**
	 * For the avatar: people, event actors and things (types 4..33, 114..164, 175, 179) stop it
	 * and can be met; the rest (party, effects, markers, labels, interface) are passed through.
	 */
	public int collisionFlagsWith(Sprite other) {
		int type = other.typeId;
		if (type >= 4 && type <= 33 || type >= 114 && type <= 164 || type == 175 || type == 179) {
			return 0x600 | 0x2000;
		}
		return 0;
	}

	/**
	 * Whether the avatar walks into the sprite: the direction key held (code) points at it and
	 * the avatar is stopped. The sprite it last met does not start again until it is let go.
	 */
	final boolean matches(int code) {
		Hero avatar = Hero.avatar;
		// 0x600 in the avatar's collision flags means it was stopped this frame.
		return code != 0 && code == (0x8000 | avatar.facing) && (avatar.collisionFlags & 0x600) != 0 && this != avatar.touched;
	}

	/**
	 * The event name of the sprite: its node's frame value (the id its map gives it).
	 */
	final String getName() {
		return String.valueOf(this.subType);
	}

	/**
	 * The avatar meets obj: it stops, and walking on into obj does not start it again.
	 */
	final void selectItem(Hero obj) {
		this.speedX = 0;
		this.speedY = 0;
		this.touched = obj;
	}

	/**
	 * Picks up an item sprite (type 179): its frame value is the item id.
	 */
	static void useItem(Hero obj) {
		Hero.addItem(obj.subType, 1);
		obj.removeSelf(true);
		Hero.facedSprite = null;
	}

	/** Restarts the sprite's current action. */
	final void playAnimation() {
		this.play(true, 0);
	}

	/**
	 * A dialog actor id: the map's type-175 sprite with that id, or the avatar for a negative id.
	 */
	static Sprite lookup(int id) {
		if (id < 0) {
			return Hero.avatar;
		}
		return Sprite.findByType(0, id);
	}

	/**
	 * Whether the sprite placed from node owner is gone or hidden; its marker is then not drawn.
	 */
	static boolean isHidden(int owner) {
		for (Sprite s = Sprite.head; s != null; s = s.next) {
			if (s.nodeIndex == owner) {
				return !s.visible;
			}
		}
		// A node with no sprite left counts as hidden.
		return true;
	}

	/**
	 * Counts up every 8 frames of the avatar, so a marker drawn on even counts blinks.
	 */
	static int blinkCounter(int owner) {
		return Hero.frameCounter >> 3;
	}

	// ---------------------------------------------------------------- saves

	/**
	 * Writes the game (party, items, gold, tasks, the fly unlock, scene and avatar position) as
	 * record 1 of the store named key, headed by the version.
	 */
	static void saveGame(String key, int version) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The field order must match tryLoad exactly. The five header ints come first, so
			// loadGame can read them alone.
			out.writeInt(version);
			out.writeInt(GameScreen.startPositionRow);
			out.writeInt(GameMain.currentScene);
			// Without an avatar the position is saved as 0, 0.
			out.writeInt(Hero.avatar != null ? Hero.avatar.tileX : 0);
			out.writeInt(Hero.avatar != null ? Hero.avatar.tileY : 0);
			out.writeInt(Hero.heroCount[0]);
			for (int i = 0; i < Hero.heroCount[0]; ++i) {
				out.writeInt(Hero.heroes[0][i].roleType);
			}
			for (int p = 0; p < PERSON_COUNT; ++p) {
				Hero h = Hero.person(p);
				out.writeInt(h.spare);
				out.writeInt(h.potential);
			}
			out.writeInt(Hero.itemCounts.length);
			// The length goes first, so a save with a different number of records still loads.
			out.write(Hero.itemCounts);
			out.writeInt(Hero.gold);
			out.writeInt(Hero.freePoints);
			out.writeInt(Hero.levelCap);
			out.writeBoolean(Hero.locked);
			out.writeInt(Hero.classIndex);
			out.writeInt(Hero.textIds.size());
			for (int i = 0; i < Hero.textIds.size(); ++i) {
				out.writeUTF(Hero.textIds.elementAt(i).toString());
			}
			out.writeByte(GameScreen.flyState);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(key, true);
			// The first record added to an empty store gets id 1, the one later saves overwrite.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("saveGame error " + e);
		}
	}

	/**
	 * Reads the header of the save just written back into saveData.
	 */
	static void loadGame(String key) {
		try {
			RecordStore store = RecordStore.openRecordStore(key, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// The version lands in saveData[0] too. A failed read leaves the rest as it was.
			for (int i = 0; i < Hero.saveData.length; ++i) {
				Hero.saveData[i] = in.readInt();
			}
		} catch (Exception e) {
			System.out.println("loadGame error " + e);
		}
	}

	/**
	 * Before a slot is loaded the running game's battle, events, tasks and bag are dropped.
	 */
	static void clearGame(String key) {
		Hero.heroCount[1] = 0;
		for (int i = 0; i < Hero.heroes[1].length; ++i) {
			Hero.heroes[1][i] = null;
		}
		Hero.eventQueue.removeAllElements();
		Hero.textIds.removeAllElements();
		for (int i = 0; i < Hero.itemCounts.length; ++i) {
			Hero.itemCounts[i] = 0;
		}
		Hero.facedSprite = null;
	}

	/**
	 * Reads record recordId of the store named key (or data when given). False when there is no
	 * such save or it has another version; else the game is put back and the avatar will stand
	 * where it was saved.
	 */
	static boolean tryLoad(String key, int version, int recordId, byte[] data) {
		// Cleared first, so a failed load makes the next reset at state -2 start a new game.
		Hero.loaded = false;
		try {
			if (data == null) {
				RecordStore store = RecordStore.openRecordStore(key, false);
				data = store.getRecord(recordId);
				store.closeRecordStore();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A version mismatch returns before any state is changed.
			if (in.readInt() != version) {
				return false;
			}
			Hero.saveData[0] = version;
			for (int i = 1; i < Hero.saveData.length; ++i) {
				Hero.saveData[i] = in.readInt();
			}
			Hero.heroCount[0] = 0;
			for (int i = in.readInt(); i > 0; --i) {
				Hero.addToParty(in.readInt());
			}
			for (int p = 0; p < PERSON_COUNT; ++p) {
				Hero h = Hero.person(p);
				h.spare = in.readInt();
				h.potential = in.readInt();
				// All potential counts as spent after a load.
				h.spentPotential = h.potential;
				h.refresh(true);
			}
			byte[] counts = new byte[in.readInt()];
			in.readFully(counts);
			// Extra saved counts are dropped. Counts the save lacks keep their value; clearGame
			// zeroes them beforehand.
			System.arraycopy(counts, 0, Hero.itemCounts, 0, Math.min(counts.length, Hero.itemCounts.length));
			Hero.gold = in.readInt();
			Hero.freePoints = in.readInt();
			Hero.levelCap = in.readInt();
			Hero.locked = in.readBoolean();
			Hero.classIndex = in.readInt();
			Hero.textIds.removeAllElements();
			for (int i = in.readInt(); i > 0; --i) {
				Hero.textIds.addElement(in.readUTF());
			}
			GameScreen.flyState = in.readByte();
			Hero.heroCount[1] = 0;
			Hero.focusHero = Hero.heroes[0][0];
			// reset places the avatar at the saved position.
			Hero.spawnX = Hero.saveData[3];
			Hero.spawnY = Hero.saveData[4];
			Hero.loaded = true;
			return true;
		} catch (Exception e) {
			// Any read error gives false, and fields read up to that point stay loaded.
			return false;
		}
	}

	/**
	 * Starts a battle against a group of GameData.enemyGroups, only in a scene with a battle map:
	 * the enemies stand on the left of the view, the party on the right, and the rewards are the
	 * enemies' exp and gold and the first drop.
	 */
	static void startBattle(int group) {
		// A scene with -1 has no battle map; the call does nothing.
		if (GameMain.sceneBattleMaps[GameMain.currentScene] == -1) {
			return;
		}
		short[] ids = GameData.enemyGroups[group];
		for (int i = 0; i < Hero.rewards.length; ++i) {
			Hero.rewards[i] = 0;
		}
		Hero.rewardItemCount = 0;
		Hero.heroCount[1] = ids.length;
		for (int i = 0; i < ids.length; ++i) {
			short[] e = GameData.enemyData[ids[i]];
			// Enemies stand in columns of three, 50 px apart each way: enemy 3 is at view x + 90,
			// y + 110.
			Hero h = (Hero) Sprite.create(e[1], -1, TileMap.viewX + 40 + i / 3 * 50, TileMap.viewY + 110 + i % 3 * 50);
			// A pooled sprite may still hold an earlier unit's stats.
			for (int k = 0; k < STAT_COUNT; ++k) {
				h.stats[k] = 0;
			}
			h.stats[8] = e[0];
			h.stats[10] = h.stats[11] = e[2];
			h.stats[15] = h.stats[16] = e[3];
			h.stats[20] = e[4];
			h.stats[25] = e[5];
			h.stats[7] = e[6];
			if (e[10] > 0) {
				h.stats[32 + h.stats[31]++] = e[10];
			}
			h.enterBattle();
			Hero.heroes[1][i] = h;
			Hero.rewards[0] += e[7];
			Hero.rewards[1] += e[8];
			// Only the first enemy with a drop gives an item. Group 0 pays 500 exp, 50 gold and
			// one item 1.
			if (e[9] > 0 && Hero.rewardItemCount == 0) {
				Hero.rewards[2] = e[9];
				Hero.rewards[3] = 1;
				Hero.rewardItemCount = 1;
			}
		}
		for (int i = 0; i < Hero.heroCount[0]; ++i) {
			// The party stands at view x + 190, one unit every 40 px down.
			Hero.heroes[0][i].setPosition(TileMap.viewX + 190, TileMap.viewY + 95 + i * 40, false);
			Hero.heroes[0][i].enterBattle();
		}
		Hero.focusHero = Hero.heroes[0][0];
		Hero.playerSide = true;
		GameScreen.setFullScreen(true, 0);
	}

	private void enterBattle() {
		this.clearStatus();
		this.active = true;
		this.target = null;
		this.damageTimer = 0;
		this.hpChange = 0;
		this.mpChange = 0;
		this.iconType = 0;
	}
}
