import static org.junit.Assert.*;

import org.junit.Test;

public class EventsTest extends GameTestBase {
    /** Walks into an actor until its credits show, then waits for them to rest at y and closes them. */
    static void credits(int key, int phase, int y) throws Exception {
        // Credits come from walking into the actor; 60 frames is the limit before the phase check
        // fails.
        walk(key, () -> GameScreen.creditsShown, 60);
        assertEquals(phase, GameScreen.endingPhase);
        // This needs an exact match, so y must be where the credits stop. A value they only pass
        // on the way could slip between 20 ms polls.
        waitFor(() -> GameScreen.endingY == y, 20000);
        press(FIRE);
        assertFalse(GameScreen.creditsShown);
    }

    @Test
    public void peopleAndExitsStartTheirEvents() throws Exception {
        newGame();
        // scene 0's exit: a wipe; behind its bars the darkness falls and scene 16 loads
        walk(RIGHT, () -> Hero.avatar.tileX >= 180, 60);
        // The exit wipe runs while the key is held, so the screen is checked as soon as LOADING
        // starts.
        walk(DOWN, () -> GameScreen.currentScreen == GameScreen.LOADING, 200);
        // An offset at or past the screen width means the bars cover the whole screen.
        assertTrue(GameScreen.wipeOffset >= GameCanvas.screenWidth);
        assertTrue(GameScreen.darkness);
        waitMap();
        assertEquals(16, GameMain.currentScene);
        // scene 16's person: the letterbox with its lines, their dialog, the letterbox off from
        // where its bars stand, credits resting at the bottom
        walk(LEFT, GameTestBase::dialogOpen, 60);
        assertTrue(GameScreen.letterbox);
        assertEquals("那一年", GameScreen.endingLines[0]);
        while (dialogOpen()) {
            press(FIRE);
        }
        assertTrue(GameScreen.creditsShown);
        // Under 58 means the bars are already shrinking while the credits show.
        assertTrue(GameScreen.letterboxHeight < 58);
        assertArrayEquals(new String[] {"剧终", "多谢游玩"}, GameScreen.endingLines);
        assertEquals(0, GameScreen.endingPhase);
        // About 2.7 s at 90 ms a frame lets the credits reach their rest before they are closed.
        frames(30);
        press(FIRE);
        assertFalse(GameScreen.creditsShown);
        waitFor(() -> !GameScreen.letterbox, 5000);
        // the actor above the start: credits resting at the top; the one right of it: centred
        walk(RIGHT, () -> Hero.avatar.tileX >= 381, 60);
        // Phase 1 rests at y 25; phase 2 below rests at centerY - 25.
        credits(UP, 1, 25);
        walk(DOWN, () -> Hero.avatar.tileY >= 574, 60);
        credits(RIGHT, 2, GameCanvas.centerY - 25);
        // scene 16's exit: the darkness lifts, rain and a wipe, then back to scene 0
        walk(LEFT, () -> Hero.avatar.tileX <= 390, 60);
        walk(DOWN, () -> GameScreen.raining, 100);
        assertFalse(GameScreen.darkness);
        assertTrue(GameScreen.wipeOffset >= 0);
        waitScreen(GameScreen.LOADING);
        waitMap();
        assertEquals(0, GameMain.currentScene);
        assertFalse(GameScreen.raining);
        // scene 0's story foe: a battle without 灭 whose loss goes on on the map
        walk(RIGHT, () -> Hero.avatar.tileX >= 180, 60);
        walk(DOWN, () -> Hero.avatar.tileY >= 400, 100);
        walk(LEFT, () -> GameScreen.fullScreen, 60);
        assertTrue(GameScreen.fleeing);
        BattleTest.command(UP, UP);
        assertEquals("此战斗不可使用“灭”功能", labels()[0]);
        press(FIRE);                  // the message gives way to the ring, still on 灭
        assertEquals(6, BattleTest.ring()[0]);
        // HP is set to 1 so the attack that follows ends in a quick loss.
        Hero.getHero(0, 0).setStat(10, 1);
        press(DOWN);
        press(DOWN);
        press(FIRE);                  // 攻击
        press(FIRE);
        // The loss animation and the return to the map may take several seconds.
        waitFor(() -> !GameScreen.fullScreen, 20000);
        assertEquals(GameScreen.GAME, GameScreen.currentScreen);
        assertFalse(GameScreen.fleeing);
    }
}
