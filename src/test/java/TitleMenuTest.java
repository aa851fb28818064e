import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's own entries: sound, help and about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameTestBase {
    /** Moves the title cursor to the given entry of 新游戏 继续游戏 更多游戏 声音 帮助 关于 退出. */
    static void select(int entry) throws Exception {
        // Loops until menuLevel matches, so an entry the cursor never reaches never returns.
        while (((Integer) field(GameScreen.class, "menuLevel")) != entry) {
            press(RIGHT);
        }
    }

    @Test
    public void a_soundEntryTurnsMusicOnAndOff() throws Exception {
        toTitle();
        select(3);
        press(FIRE);
        assertTrue(GameMain.soundEnabled);
        // the title music is read from /res/snd; its player starts where the machine has an audio line
        assertEquals("MThd", new String(((byte[][]) field(GameMain.class, "soundData"))[0], 0, 4));
        Player title = ((Player[]) field(GameMain.class, "players"))[0];
        // playingSound 0 means the title track started; without an audio line the player state is
        // left unchecked.
        boolean audio = ((Integer) field(GameMain.class, "playingSound")) == 0;
        if (audio) {
            assertEquals(Player.STARTED, title.getState());
        }
        // A second press on the same entry turns sound off.
        press(FIRE);
        assertFalse(GameMain.soundEnabled);
        if (audio) {
            assertNotEquals(Player.STARTED, title.getState());
        }
    }

    static void pageShowsTextAndReturns(int entry, int screen, String start) throws Exception {
        toTitle();
        select(entry);
        press(FIRE);
        waitScreen(screen);
        frames(2);
        PagedText page = (PagedText) field(GameScreen.class, "listBox");
        // A line keeps its character count at index 2 and its text from index 6.
        assertTrue(new String(page.lines[0], 6, page.lines[0][2]).startsWith(start));
        press(SOFT_RIGHT);
        waitScreen(GameScreen.TITLE);
    }

    @Test
    public void b_helpPageShowsTheHelpAndReturns() throws Exception {
        pageShowsTextAndReturns(4, 8, "操作");
    }

    @Test
    public void c_aboutPageShowsTheAboutTextAndReturns() throws Exception {
        pageShowsTextAndReturns(5, 9, "关于产品");
    }
}
