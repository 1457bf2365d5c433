/*
 * Plays level index 3 and drives Darren's deaths through the shared game state. die waits until he
 * stands, empties his health, checks the death action and waits for the given play state and its
 * fade. The test walks the lives counter down from 2 to the retry prompt, accepts the retry, then
 * declines it to reach the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {

    static GameMain game;

    /** Takes Darren's last health away and waits for the screen that follows his death. */
    static void die(final int screen) {
        Phone.waitFor("Darren standing", new Phone.Condition() {
            public boolean holds() {
                return game.player.state.action == 0;
            }
        });
        // Zero health alone starts the death. The wait above makes sure it begins from action 0.
        game.player.state.health = 0;
        Phone.waitFor("the death", new Phone.Condition() {
            public boolean holds() {
                return GameMain.playState == screen;
            }
        });
        assertEquals(11, game.player.state.action);
        Phone.waitFor("the screen", new Phone.Condition() {
            public boolean holds() {
                return GameMain.fadeDone;
            }
        });
    }

    @Test
    public void aLifeIsLostThenTheGameIsOver() throws Exception {
        game = Phone.playLevel(3);
        Phone.closeMessages(game);
        assertEquals(2, PlayerController.lives);

        die(2);
        assertEquals(1, PlayerController.lives);
        // The text shows one more than the counter: after the first death lives is 1 and the text
        // reads 2.
        assertEquals("Lives left: 2", GameMain.strings[37] + " " + (PlayerController.lives + 1));
        Phone.press(Phone.fire());
        assertEquals("play goes on", 0, GameMain.playState);
        assertEquals(100, game.player.state.health);

        die(2);
        Phone.press(Phone.fire());
        die(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForLoad(game);
        Phone.press(Phone.fire());
        assertEquals("yes: the level again with all lives", 2, PlayerController.lives);
        assertEquals(3, GameMain.currentLevel);

        Phone.closeMessages(game);
        // With no lives left, a single death goes straight to state 3, the screen the third death
        // reached above.
        PlayerController.lives = 0;
        die(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
        assertTrue(MenuScreen2.currentState == 0);
    }
}
