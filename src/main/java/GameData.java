/**
 * Item and skill records share one id space: record k starts at itemData[k * 13]. Fields:
 * 0 HP %, 1 MP %, 2 attack, 3 defence, 4 name text id (-1 none), 5 description text id,
 * 6 type (0 weapon, 1 armour, 2 accessory, 3 hat, 4 shoes, 5 consumable, 6 special, 7 skill book,
 * -1 single-target skill, -2 whole-side skill), 7 price or qi cost, 8 icon frame,
 * 9 equip condition / learned skill id / gold to cast, 10 crit rate or cure code,
 * 11 crit power or skill effect, 12 required level or effect variant.
 */
public class GameData
{
    /**
     * Record 0 is all zeros with no name. An empty equipment slot holds id 0, so it adds nothing
     * to attack, defence or crits. Record k starts at k * 13: skill 11 is at offset 143.
     */
    static short itemData[] = {
        // 0 empty slot
        0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0,
        // 1 potion
        50, 50, 0, 0, 10, 11, 5, 10, 1, 0, 0, 0, 0,
        // 2 weapon
        0, 0, 5, 0, 12, 13, 0, 100, 2, 6, 2, 3, 1,
        // 3 armour
        0, 0, 0, 5, 14, 15, 1, 80, 3, 6, 0, 0, 1,
        // 4 accessory
        0, 0, 2, 2, 16, 17, 2, 120, 4, 6, 1, 1, 1,
        // 5 hat
        0, 0, 0, 2, 18, 19, 3, 50, 5, 6, 0, 0, 1,
        // 6 shoes
        0, 0, 1, 1, 20, 21, 4, 50, 6, 6, 0, 0, 1,
        // 7 skill book, teaches skill 11
        0, 0, 0, 0, 22, 23, 7, 200, 7, 11, 0, 0, 0,
        // 8 special (not usable, not sellable)
        0, 0, 0, 0, 24, 25, 6, 0, 8, 0, 0, 0, 0,
        // 9 healing skill, one ally
        30, 0, 0, 0, 30, -1, -1, 5, 0, 0, 0, 0, 0,
        // 10 harming skill, one enemy
        -30, 0, 0, 0, 31, -1, -1, 5, 0, 0, 0, 0, 0,
        // 11 harming skill, all enemies (from the book)
        -20, 0, 0, 0, 32, -1, -2, 10, 0, 0, 0, 0, 0,
        // 12 defence buff, one ally (learned on level-up)
        0, 0, 0, 0, 33, -1, -1, 5, 0, 0, 0, 2, 0
    };

    /**
     * The index is the current level: going from level 1 to 2 costs expTable[1] = 200. Exp left
     * over carries on. levelUp stops at index length - 1 = 50, whatever the level cap.
     */
    static int expTable[] = {
        100, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
        1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000,
        2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000,
        3100, 3200, 3300, 3400, 3500, 3600, 3700, 3800, 3900, 4000,
        4100, 4200, 4300, 4400, 4500, 4600, 4700, 4800, 4900, 5000,
        5100
    };

    static short classItems[][] = {
        {1, 2, 3, 4, 5, 6, 7}
    };

    /**
     * Enemies: name text id, sprite type, HP, qi, attack, defence, flags (1: no escape),
     * exp, gold, dropped item id (0 none), skill id (0 none).
     */
    static short enemyData[][] = {
        // 0 山贼, with 横扫千军
        {2, 34, 40, 0, 14, 6, 0, 250, 30, 1, 11},
        // 1 野狼
        {3, 35, 30, 0, 12, 4, 0, 250, 20, 0, 0}
    };

    /** The enemies of each battle (the map event step b<group>). */
    static short enemyGroups[][] = {
        {0, 1}
    };
}
