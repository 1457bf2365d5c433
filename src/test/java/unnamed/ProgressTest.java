/*
 * Plays level one to its exit and checks that the unlocked-level count becomes 1 in memory, in
 * GameScreen and in the "progress" record store. It then checks that the count is read back after
 * the MIDlet restarts, and that a reset through the menus returns both memory and storage to 0.
 * saved() reads the store directly so the stored value can be compared with the fields, and
 * reachExit() is also used by StoryTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Completing a level, and the count of unlocked levels kept across runs of the MIDlet. */
public class ProgressTest {

    /**
     * Opens the store without creating it (false), so a missing store throws instead of reading 0;
     * the count is the first byte of record 1, read as a signed byte.
     */
    static int saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("progress", false);
        int n = store.getRecord(1)[0];
        store.closeRecordStore();
        return n;
    }

    /** Opens the level's exit as a solved puzzle does, and walks Darren into it. */
    static void reachExit(GameMain game) {
        // Cell [0][0] serves as the exit: the exit rectangle becomes 20 by 48 at that cell, and
        // the player's box is moved so its bottom edge meets the rectangle's bottom, e.g. a box 40
        // high gets y = exit.y + 8.
        Cell exit = game.objects.cells[0][0];
        game.exitRect.setBounds(exit.x, exit.y, 20, 48);
        GameMain.exitOpen = true;
        game.player.state.box.x = exit.x;
        game.player.state.box.y = exit.y + 48 - game.player.state.box.height;
    }

    @Test
    public void completedLevelsAreSavedAndOfferedAfterARestart() throws Exception {
        Phone.toMainMenu(0, false);
        assertEquals("a new install", 0, GameMain.unlockedLevel);
        GameMain game = Phone.startLevel(0);
        Phone.closeMessages(game);
        reachExit(game);
        Phone.waitFor("the level complete screen", new Phone.Condition() {
            public boolean holds() {
                return GameMain.playState == 5;
            }
        });
        assertEquals(21, game.player.state.action);
        assertEquals("the next level is unlocked", 1, GameMain.unlockedLevel);
        assertEquals(1, GameScreen.instance.savedUnlockedLevel);
        assertEquals(1, saved());
        Phone.waitFor("the end of the fade", () -> GameMain.fadeDone);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the level picker", 7, GameMain.playState);
        assertEquals("offers the next level", 1, MapScene.menu.rows[4].selected);

        // SOFT_RIGHT leaves the picker for screen 2, which StartTest waits for as the main menu;
        // the menu is then scrolled to row 4 and confirmed twice until the game screen reports it
        // is finished.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.current());
        MenuView menu = ((MenuScreen2) Phone.screen(2)).menuData;
        while (menu.rows[0].selected != 4) {
            Phone.press(Phone.key(Canvas.DOWN));
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameScreen.instance.isFinished());

        // Clearing the field first means the assertion after the restart can only pass if the
        // value is read back from storage.
        GameMain.unlockedLevel = 0;
        Phone.restart();
        assertEquals("read at start", 1, GameMain.unlockedLevel);
        Phone.passStart(0, false);
        menu = ((MenuScreen2) Phone.screen(2)).menuData;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(5, MenuScreen2.currentState);
        assertEquals("the picker offers the level won", 1, menu.rows[5].selected);
        Phone.press(Phone.SOFT_RIGHT);

        // These presses take the menu path that resets progress; the reset must reach both the
        // field and the record store.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.fire());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("reset", 0, GameMain.unlockedLevel);
        assertEquals(0, saved());
    }
}
