/*
 * Opens the level picker (row 5 of the main menu's MenuView) and checks which levels it offers and
 * how LEFT and RIGHT wrap. It compares the bottom banner's previews between levels and checks that
 * fire starts the chosen level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelPickerTest {

    static MenuView menu;

    static byte[][] preview() {
        return menu.bottomBanner.getPixelIndices();
    }

    @Test
    public void offersTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        Phone.toMainMenu(0, false);
        menu = ((MenuScreen2) Phone.screen(2)).menuData;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(5, MenuScreen2.currentState);
        assertEquals("a new install offers the first level only", 0, menu.rows[5].selected);
        Phone.press(Phone.key(Canvas.RIGHT));
        // With only level 0 unlocked, RIGHT has nowhere to go and stays on 0.
        assertEquals(0, menu.rows[5].selected);

        GameMain.unlockedLevel = 3;
        // Leaving and reopening the picker makes it read the new unlockedLevel of 3.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the picker starts on the last level unlocked", 3, menu.rows[5].selected);
        byte[][] fourth = preview();
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals("right wraps to the first level", 0, menu.rows[5].selected);
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals("left wraps to the last level unlocked", 3, menu.rows[5].selected);
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(2, menu.rows[5].selected);
        byte[][] third = preview();
        assertFalse("levels 3 and 4 have other previews", Arrays.deepEquals(third, fourth));
        Phone.press(Phone.key(Canvas.LEFT));
        // One more LEFT moves from index 2 to index 1, and that level's preview must equal the one
        // saved for index 2.
        assertTrue("levels 2 and 3 share a preview", Arrays.deepEquals(third, preview()));

        Phone.press(Phone.fire());
        Phone.waitFor("the level screen", () -> Phone.current() == 1);
        // Fire starts the level left selected at index 1.
        assertEquals(1, GameMain.currentLevel);
    }
}
