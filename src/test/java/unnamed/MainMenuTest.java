/*
 * Checks each main-menu entry in one game session, started in the first language with sound off.
 * The tests run in name order and share the menu, so each one ends back on the main menu (state
 * 0). c_ builds on the options list seen in b_, and f_exit comes last because it ends the game.
 * selectedText reads the row whose index is the current menu state, so it follows whichever
 * submenu is open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, in one run of the game: English, sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    static MenuView menu;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(0, false);
        menu = ((MenuScreen2) Phone.screen(2)).menuData;
    }

    static int selectedText() {
        return menu.slots[menu.rows[MenuScreen2.currentState].selected].textId;
    }

    static void open(int entry) {
        // Walks DOWN from the current selection. The list wraps, so any entry is reached, but the
        // loop reads row 0, so it only works from the main menu.
        while (menu.rows[0].selected != entry) {
            Phone.press(Phone.key(Canvas.DOWN));
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void a_soundOffAtStart() {
        assertFalse(GameMain.soundEnabled);
        assertEquals(0, TestSoundCard.started);
        assertEquals("Play", GameMain.strings[selectedText()]);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals("up wraps to the last entry", "Exit", GameMain.strings[selectedText()]);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("Play", GameMain.strings[selectedText()]);
    }

    @Test
    public void b_optionsToggleSound() {
        open(1);
        assertEquals(1, MenuScreen2.currentState);
        assertEquals("Sound: Off", GameMain.strings[selectedText()]);
        Phone.press(Phone.fire());
        assertTrue(GameMain.soundEnabled);
        assertEquals("Sound: On", GameMain.strings[selectedText()]);
        assertEquals("the sound that marks it on", 1280, TestSoundCard.started);
        Phone.press(Phone.fire());
        assertFalse(GameMain.soundEnabled);
        assertEquals("Sound: Off", GameMain.strings[selectedText()]);
        assertEquals(0, TestSoundCard.started);
        Phone.press(Phone.key(Canvas.DOWN));
        // With no saved progress, DOWN leaves the selection on the sound entry. c_ shows DOWN
        // reaches Reset Game once progress has been saved.
        assertEquals("nothing to reset on a new install", "Sound: Off", GameMain.strings[selectedText()]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen2.currentState);
    }

    @Test
    public void c_optionsResetProgress() throws Exception {
        // Progress has to be saved first so the Reset Game entry appears. Level 3 gives the reset
        // something to clear in memory, in the saved copy and in the record store.
        GameMain.unlockedLevel = 3;
        GameScreen.instance.saveState();
        open(1);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("Reset Game", GameMain.strings[selectedText()]);
        Phone.press(Phone.fire());
        assertTrue(Phone.panelText().startsWith(GameMain.strings[12]));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameMain.unlockedLevel);
        assertEquals(0, GameScreen.instance.savedUnlockedLevel);
        // Reads the first byte of record 1 straight from the progress store. This checks that the
        // reset reached storage and not only the in-memory fields.
        RecordStore store = RecordStore.openRecordStore("progress", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen2.currentState);
    }

    @Test
    public void d_helpScrolls() throws Exception {
        open(2);
        assertEquals(2, MenuScreen2.currentState);
        assertEquals(GameMain.strings[22], Phone.panelText().trim());
        // At the top of the help text only canScroll(2) holds. After one DOWN, canScroll(1) holds
        // as well.
        assertFalse(GameMain.panel.canScroll(1));
        assertTrue(GameMain.panel.canScroll(2));
        Phone.press(Phone.key(Canvas.DOWN));
        assertTrue(GameMain.panel.canScroll(1));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen2.currentState);
    }

    @Test
    public void e_about() throws Exception {
        // The about panel is checked only for fixed text within it, not for an exact match.
        open(3);
        assertEquals(3, MenuScreen2.currentState);
        String text = Phone.panelText();
        assertTrue(text, text.indexOf("Cirque du Freak: The Vampire's Assistant") >= 0);
        assertTrue(text, text.indexOf("1.0.4") >= 0 && text.indexOf("Jump Games") >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen2.currentState);
    }

    @Test
    public void f_exit() throws Exception {
        open(4);
        assertEquals(4, MenuScreen2.currentState);
        assertTrue(Phone.panelText().startsWith(GameMain.strings[8]));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen2.currentState);
        // Declining with SOFT_RIGHT leaves the game running. Only SOFT_LEFT on the exit prompt
        // finishes it, which is why this test runs last in the class.
        assertFalse(GameScreen.instance.isFinished());
        open(4);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameScreen.instance.isFinished());
    }
}
