/*
 * Boots the MIDlet headless and drives it by key presses from the language list and sound prompt
 * through the main menu, the level picker and any story pages into level one, then holds RIGHT and
 * checks that Darren walks. Every game field is read by reflection through get(), because the
 * game's classes come from the MIDlet's loader and are not the classes this test sees. loader must
 * therefore be captured before screen(), key() or get() is called.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the README's start does, through MicroEmulator's own MIDlet class loader, which
 * rewrites the game's classes as it loads them; the game's classes are reached through that loader.
 */
public class StartTest {
    static ClassLoader loader;

    @Test
    public void theLanguageListLeadsThroughPlayAndTheLevelPickerIntoLevelOne() throws Exception {
        Headless.main(new String[] {"--quiet", "main.TemplateMIDlet"});
        Phone.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Phone.waitFor("the language list", () -> screen() == 0 && (Byte) get("SplashScreen", null, "phase") == 2);
        Phone.press(key(Canvas.FIRE));
        Phone.waitFor("the sound prompt", () -> (Byte) get("SplashScreen", null, "phase") == 3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(key(Canvas.FIRE));
        Phone.waitFor("the main menu", () -> screen() == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(key(Canvas.FIRE));
        Object gameMain = get("BaseScreen", null, "sharedData");
        Phone.waitFor("level 1 to load", () -> (Boolean) get("GameMain", gameMain, "loaded"));
        Phone.press(key(Canvas.FIRE));
        // Presses SOFT_LEFT for as long as loadMode stays 2, so the walk through the story works
        // however many pages come before the level.
        while ((Integer) get("GameMain", null, "loadMode") == 2) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor("level 1 to load after its story", () -> (Boolean) get("GameMain", gameMain, "loaded"));
        Phone.press(key(Canvas.FIRE));
        Object darren = get("PlayerController", get("GameMain", gameMain, "player"), "state");
        Phone.waitFor("level 1 to run", () -> screen() == 1 && (Byte) get("PlayerState", darren, "action") != 22);
        Phone.sleep(300);
        while ((Integer) get("GameMain", null, "playState") == 9) {
            Phone.press(key(Canvas.FIRE));
        }
        Object box = get("PlayerState", darren, "box");
        int x = (Integer) get("Rect", box, "x");
        // Sends only a press with no release, so the key stays held while the test waits; with x
        // at 40 the wait ends once x passes 56.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key(Canvas.RIGHT));
        Phone.waitFor("Darren to walk right", () -> (Integer) get("Rect", box, "x") > x + 16);
    }

    static int screen() {
        // Follows GameScreen.instance to its screens manager and reads its current index.
        return (Integer) get("ScreenManager", get("DisplayBase", get("GameScreen", null, "instance"), "screens"), "currentIndex");
    }

    static int key(int gameAction) {
        // Asks the game's own Canvas for the key code, since game actions map to device-specific
        // key codes.
        return ((Canvas) get("GameScreen", null, "instance")).getKeyCode(gameAction);
    }

    /** A field of a game class, as loaded by the MIDlet's class loader; of object, or static if object is null. */
    static Object get(String className, Object object, String name) {
        try {
            // getDeclaredField finds only fields declared by that class itself, so className must
            // name the declaring class, such as BaseScreen for sharedData.
            Field f = loader.loadClass("unnamed." + className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (Exception e) {
            // Any reflection failure becomes an unchecked AssertionError, which lets the waitFor
            // lambdas call get() without declaring exceptions and fails the test.
            throw new AssertionError(e);
        }
    }
}
