/*
 * Unlocks the levels up to 9 and picks index 3 from the picker, then checks that a story page
 * appears, animates and scrolls before the level loads, and that SOFT_LEFT during loading opens no
 * pause menu. It then quits to the main menu and finishes level 9 through ProgressTest.reachExit.
 * Finally it checks that an ending story page follows and leads back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    static GameMain game;

    @Test
    public void storyBeforeALevelAndTheEndingAfterTheLast() throws Exception {
        Phone.toMainMenu(0, false);
        // Set directly so the picker can reach index 3 without playing the earlier levels.
        GameMain.unlockedLevel = 9;
        game = (GameMain) BaseScreen.sharedData;
        Phone.press(Phone.SOFT_LEFT);
        MenuView menu = ((MenuScreen2) Phone.screen(2)).menuData;
        while (menu.rows[5].selected != 3) {
            Phone.press(Phone.key(javax.microedition.lcdui.Canvas.RIGHT));
        }
        Phone.press(Phone.fire());
        assertEquals("level 4 opens with a story", 2, GameMain.loadMode);
        Phone.waitForLoad(game);
        Phone.press(Phone.fire());
        assertEquals(8, GameMain.playState);
        MenuScreen page = ((MapScene) Phone.screen(1)).storyScreen;
        int frame = page.frame;
        Phone.waitFor("the animation to play", () -> page.frame != frame);
        assertTrue(page.panel.canScroll(2));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the text scrolls", page.panel.canScroll(1));
        // Pages through the story until loadMode leaves 2; the SOFT_LEFT after the loop falls
        // while the level is loading.
        while (GameMain.loadMode == 2) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("no pause menu while the level loads", !MapScene.menuOpen);
        Phone.waitForLoad(game);
        Phone.press(Phone.fire());
        assertEquals(3, GameMain.currentLevel);
        assertEquals(0, GameMain.playState);

        // Opens the pause menu, moves to row 4 and confirms twice to get back to screen 2 before
        // starting level 9.
        Phone.press(Phone.SOFT_LEFT);
        while (MapScene.menu.rows[0].selected != 4) {
            Phone.press(Phone.key(javax.microedition.lcdui.Canvas.DOWN));
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(2);
        game = Phone.startLevel(9);
        Phone.closeMessages(game);
        // Marks the first enemy record of level 9 dead before the player is placed at the exit.
        game.enemies.records[0].dead = true;
        ProgressTest.reachExit(game);
        Phone.waitFor("the level complete screen", () -> GameMain.playState == 5 && GameMain.fadeDone);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForLoad(game);
        Phone.press(Phone.fire());
        assertEquals("the ending is a story page", 8, GameMain.playState);
        // Pages through the ending until screen 2 is current again.
        while (Phone.current() != 2) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertEquals(0, MenuScreen2.currentState);
    }
}
