/*
 * Walks the 系统 tab in one fixed sequence: save to slot 1, load it back, toggle sound twice, then
 * decline and accept the return-to-title prompt. Each step starts from the cursor and menu state
 * the previous one left, so reordering the presses breaks the test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 系统 tab: save to a slot, load a slot, sound, back to the title. */
public class SystemMenuTest extends GameTestBase {
    static boolean inMenu() throws Exception {
        return ((Boolean) field(GameScreen.class, "inMainMenu")).booleanValue();
    }

    @Test
    public void savesLoadsTogglesSoundAndReturnsToTheTitle() throws Exception {
        newGame();

        press(SOFT_LEFT);
        press(LEFT);                  // 系统
        press(FIRE);                  // 保存游戏
        assertEquals(GameScreen.SAVE_SLOTS, GameScreen.currentScreen);
        press(FIRE);                  // slot 1
        // A new game saves at level 1, so the slot label starts with Lv:01.
        assertTrue(GameMain.saveStrings[0].startsWith("Lv:01"));
        press(SOFT_RIGHT);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
        assertTrue(inMenu());

        // Gold is changed after the save, so loading slot 1 must bring back the saved 100.
        Hero.gold = 7;
        press(DOWN);
        press(FIRE);                  // 读取游戏
        assertEquals(GameScreen.SAVE_SLOTS, GameScreen.currentScreen);
        press(FIRE);
        waitScreen(GameScreen.GAME);
        assertEquals(100, Hero.gold);
        // Loading closes the menu, so the right soft key is needed to reopen it.
        assertFalse(inMenu());

        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);                  // 声音
        assertTrue(GameMain.soundEnabled);
        press(FIRE);
        assertFalse(GameMain.soundEnabled);

        press(DOWN);
        press(FIRE);                  // 回主菜单: 否 returns to the menu
        assertEquals(GameScreen.RETURN_PROMPT, GameScreen.currentScreen);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
        assertTrue(inMenu());
        // The cursor still rests on 回主菜单, so this reopens the prompt.
        press(FIRE);
        press(SOFT_LEFT);             // 是
        assertEquals(GameScreen.TITLE, GameScreen.currentScreen);
    }
}
