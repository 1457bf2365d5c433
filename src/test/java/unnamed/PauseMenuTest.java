/*
 * Exercises a level's pause menu in one session on level index 3. The tests run in name order, and
 * each leaves the level in play with the menu closed for the next one. pause opens the menu with
 * SOFT_LEFT. choose moves DOWN, wrapping, until the wanted entry's text is selected, then picks it
 * with SOFT_LEFT. Entries are matched by their text in the strings table, so they follow the
 * language chosen at start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu of a level and the pause on an interruption, in one game session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    static GameMain game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.playLevel(3);
        Phone.closeMessages(game);
    }

    static String selected() {
        return GameMain.strings[MapScene.menu.slots[MapScene.menu.rows[0].selected].textId];
    }

    static void choose(String entry) {
        while (!selected().equals(entry)) {
            Phone.press(Phone.key(Canvas.DOWN));
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    static void pause() {
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MapScene.menuOpen);
    }

    @Test
    public void a_resume() {
        pause();
        assertEquals("Continue", selected());
        int x = game.player.state.box.x;
        // In play, holding RIGHT for 400 ms would move Darren. An unchanged x shows the level is
        // paused.
        Phone.hold(Phone.key(Canvas.RIGHT), 400);
        assertEquals("the level stands still", x, game.player.state.box.x);
        // Two UPs move away from Continue, so choose has to go round the list to reach it again.
        Phone.press(Phone.key(Canvas.UP));
        Phone.press(Phone.key(Canvas.UP));
        choose("Continue");
        assertFalse(MapScene.menuOpen);
        assertEquals(0, GameMain.playState);
    }

    @Test
    public void b_soundAndHelp() throws Exception {
        pause();
        choose("Sound: Off");
        assertTrue(GameMain.soundEnabled);
        assertEquals("Sound: On", selected());
        // The selection stays on the sound entry after it is chosen, so SOFT_LEFT toggles sound
        // back off.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameMain.soundEnabled);
        choose("Help");
        assertEquals(GameMain.strings[22], Phone.panelText().trim());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the pause menu", "Help", selected());
        choose("Continue");
    }

    @Test
    public void c_restartAsksFirst() {
        pause();
        choose("Restart Level");
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("no: back to the menu", MapScene.menuOpen);
        assertEquals("Restart Level", selected());
        // Moves Darren 32 px so a return to the start can be told apart from staying put.
        game.player.state.box.x += 32;
        int moved = game.player.state.box.x;
        // The first SOFT_LEFT picks Restart Level again, still selected after the refusal. The
        // second answers yes to the prompt.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MapScene.menuOpen);
        Phone.waitForLoad(game);
        Phone.press(Phone.fire());
        // The start is column 2 of the level: 2 * 16 = 32 px.
        assertEquals("Darren is back at the start", 2 * 16, game.player.state.box.x);
        assertTrue(moved != game.player.state.box.x);
    }

    @Test
    public void d_interruptionPauses() {
        // pauseApp then startApp mimics the device suspending and resuming the MIDlet. The game
        // must come back with its pause menu open and Continue selected.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.sleep(300);
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            // startApp declares a checked exception, so it is rethrown as a test failure.
            throw new AssertionError(e);
        }
        Phone.waitFor("the pause menu", () -> MapScene.menuOpen);
        assertEquals("Continue", selected());
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MapScene.menuOpen);
    }

    @Test
    public void e_quitAsksFirst() throws Exception {
        pause();
        choose("Main Menu");
        // Declining the quit prompt keeps the menu open and slot 1, the level, running.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(MapScene.menuOpen);
        assertEquals(1, Phone.current());
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(2);
        assertEquals(0, MenuScreen2.currentState);
    }
}
