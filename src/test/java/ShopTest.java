import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameTestBase {
    @Test
    public void shopkeeperOpensTheShopToBuyAndSell() throws Exception {
        newGame();
        // the shopkeeper stands left of the start: their line, then the shop
        talk(LEFT);
        waitScreen(GameScreen.TRADE_SHOP);
        int gold = Hero.gold;
        int potions = Hero.itemCounts[1];
        // Each item has 13 entries and entry 7 is the price: for item 1 that is index 20.
        int price = GameData.itemData[1 * 13 + 7];
        // buy: the first row is the potion; fire opens 购买/取消, fire buys
        press(FIRE);
        press(FIRE);
        assertEquals(gold - price, Hero.gold);
        assertEquals(potions + 1, Hero.itemCounts[1]);
        // the sword on the next row costs more than the gold left
        assertTrue(GameData.itemData[2 * 13 + 7] > Hero.gold);
        press(DOWN);
        press(FIRE);
        assertEquals("金钱不足", labels()[0]);
        press(FIRE);
        // a full bag takes no more potions
        press(UP);
        // 99 counts as a full stack.
        Hero.itemCounts[1] = 99;
        press(FIRE);
        assertEquals("包中该物品已满", labels()[0]);
        press(FIRE);
        assertEquals(gold - price, Hero.gold);
        // The count is put back so the sale is checked against the bought count.
        Hero.itemCounts[1] = (byte) (potions + 1);
        // sell tab: the potion sells for the tenth of its price that the list shows
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // The sale uses integer division, so a price under 10 sells for 0.
        assertEquals(gold - price + price / 10, Hero.gold);
        assertEquals(potions, Hero.itemCounts[1]);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
    }
}
