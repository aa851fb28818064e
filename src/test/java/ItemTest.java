import static org.junit.Assert.*;

import org.junit.Test;

/** The 物品 tab: a potion on a member, a skill book, a message for what can't be used. */
public class ItemTest extends GameTestBase {
    @Test
    public void usesAPotionLearnsFromABookAndRefusesAKeyItem() throws Exception {
        newGame();
        Hero hero = Hero.getHero(0, 0);
        // HP 30; the potion adds 50% of a max of 100, which gives 80.
        hero.setStat(10, 30);
        Hero.addItem(8, 1);           // a key item, as an event would give it

        press(SOFT_LEFT);
        press(LEFT);
        press(LEFT);
        press(LEFT);                  // 物品
        press(DOWN);                  // the bag: potion, skill book, key item
        press(FIRE);                  // the potion: 给谁使用
        press(FIRE);                  // the hero
        // the potion adds 50% of max HP (it used to set HP to 50%), and its confirm key
        // does not use a second one
        assertEquals(80, hero.getStat(10));
        // Only one potion is used, even with the confirm key.
        assertEquals(2, Hero.itemCounts[1]);

        press(RIGHT);
        press(FIRE);                  // the skill book teaches skill 11
        assertTrue(hero.hasSkill(11));
        assertEquals(0, Hero.itemCounts[7]);
        // The learned message keeps the game busy until the next FIRE.
        assertTrue(GameScreen.busy);
        press(FIRE);

        // With the book's count at 0 the list closes up, so the cursor lands on the key item.
        press(FIRE);                  // the key item now sits where the book was
        assertEquals("特殊物品,不能使用", labels()[0]);
        assertEquals(1, Hero.itemCounts[8]);
        press(FIRE);

        // back leaves the bag, a second back closes the menu
        press(SOFT_RIGHT);
        assertEquals(Boolean.TRUE, field(GameScreen.class, "inMainMenu"));
        press(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field(GameScreen.class, "inMainMenu"));
    }
}
