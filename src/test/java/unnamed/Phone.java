package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device, once per test run,
 * and presses its keys the way the device's keypad does.
 */
public class Phone {
    /**
     * Key codes of the left and right soft keys as the emulated device sends them.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * The emulator starts at most once per test run: later calls find GameScreen.instance already
     * set and return at once. The method is synchronized so two callers cannot both start it.
     */
    public static synchronized void start() {
        if (GameScreen.instance == null) {
            // The system class loader lets the MIDlet share classes with the tests, so the tests
            // can read and set the game's static fields.
            Headless.main(new String[] {"--quiet", "--usesystemclassloader", "main.TemplateMIDlet"});
            waitFor("the game screen", new Condition() {
                public boolean holds() {
                    // The game is ready when its ScreenManager runs slot 0, the splash.
                    return GameScreen.instance != null && GameScreen.instance.screens.getCurrent() == 0;
                }
            });
        }
    }

    /** Starts the MIDlet again in the same emulator, as the phone does after it ended; its record stores stay. */
    public static void restart() throws Exception {
        // The old instance is kept so the wait ends only when a new GameScreen has replaced it.
        final GameScreen ended = GameScreen.instance;
        // The emulator's Common.instance is private, so it is reached by reflection;
        // initMIDlet(true) starts the MIDlet again.
        Field common = field(Class.forName("org.microemu.app.Common"), "instance");
        Object emulator = common.get(null);
        java.lang.reflect.Method init = emulator.getClass().getMethod("initMIDlet", boolean.class);
        init.invoke(emulator, Boolean.TRUE);
        waitFor("the game to start again", new Condition() {
            public boolean holds() {
                return GameScreen.instance != ended && GameScreen.instance.screens.getCurrent() == 0;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        // Polls every 20 ms for up to 20 s, then fails the test with an AssertionError that names
        // what it was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interruption is turned into an unchecked exception so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, as the keypad does: a digit, a soft key or a game action's key. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The pause after press and after release gives the game time to act on each event before
        // the next one comes.
        sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(150);
    }

    /** The device's key code for a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    public static int key(int gameAction) {
        // Key codes come from the game's own canvas so they match the device's mapping.
        return GameScreen.instance.getKeyCode(gameAction);
    }

    public static int fire() {
        return key(Canvas.FIRE);
    }

    public static int current() {
        return GameScreen.instance.screens.getCurrent();
    }

    /** Starts the game and plays through its start: language number language, sound on or off. */
    public static void toMainMenu(int language, boolean sound) {
        start();
        passStart(language, sound);
    }

    /** Plays through the start of a started game: language, splashes, sound prompt, title. */
    public static void passStart(int language, boolean sound) {
        // language indexes the language list, counted down from the first entry.
        for (int i = 0; i < language; i++) {
            press(key(Canvas.DOWN));
        }
        press(fire());
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                // Splash phase 3 is the sound prompt: SOFT_LEFT turns sound on and SOFT_RIGHT
                // leaves it off. The fire that follows passes the title.
                return SplashScreen.phase == 3;
            }
        });
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        press(fire());
        waitForScreen(2);
    }

    /** Starts the game with every level unlocked, picks a level and plays from its start, its story skipped. */
    public static GameMain playLevel(int level) throws Exception {
        toMainMenu(0, false);
        // Set once the start is passed, before the level picker is opened.
        GameMain.unlockedLevel = 9;
        return startLevel(level);
    }

    /** From the main menu, picks an unlocked level and plays from its start, its story skipped. */
    public static GameMain startLevel(int level) throws Exception {
        MenuView menu = ((MenuScreen2) screen(2)).menuData;
        // Go back to entry 0 (Play); SOFT_LEFT then opens the level picker, whose row 5 holds the
        // chosen level.
        while (menu.rows[0].selected != 0) {
            press(key(Canvas.UP));
        }
        press(SOFT_LEFT);
        while (menu.rows[5].selected != level) {
            press(key(Canvas.RIGHT));
        }
        // Fire starts the level. The fire after the load passes the loading screen.
        press(fire());
        final GameMain game = (GameMain) BaseScreen.sharedData;
        waitForLoad(game);
        press(fire());
        // Load mode 2 shows story pages; each SOFT_LEFT skips one until the level itself loads.
        if (GameMain.loadMode == 2) {
            while (GameMain.loadMode == 2) {
                press(SOFT_LEFT);
            }
            waitForLoad(game);
            press(fire());
        }
        return game;
    }

    /** Waits until the ScreenManager runs a slot: 0 splash, 1 level, 2 main menu. */
    public static void waitForScreen(final int slot) {
        waitFor("screen " + slot, new Condition() {
            public boolean holds() {
                return current() == slot;
            }
        });
    }

    /** Waits until the level (or story page) being loaded is ready to start. */
    public static void waitForLoad(final GameMain game) {
        waitFor("the loading screen", new Condition() {
            public boolean holds() {
                return game.loaded;
            }
        });
    }

    /** Waits for Darren's start and closes the messages shown in the bottom panel, if any. */
    public static void closeMessages(final GameMain game) {
        waitFor("the start", new Condition() {
            public boolean holds() {
                // Action 22 is held before Darren's start. The 300 ms sleep lets the first message
                // appear before play state 9 is checked.
                return game.player.state.action != 22;
            }
        });
        sleep(300);
        while (GameMain.playState == 9) {
            press(fire());
        }
    }

    /** Holds a key down for a time. */
    public static void hold(int keyCode, long ms) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(100);
    }

    /** The screen in a slot of the game's ScreenManager. */
    public static Object screen(int slot) throws Exception {
        // ScreenManager keeps its screens in a private array, indexed by slot.
        return ((Object[]) field(ScreenManager.class, "screens").get(GameScreen.instance.screens))[slot];
    }

    /** The text loaded in the scrolling panel of the menus. */
    public static String panelText() throws Exception {
        // ISO-8859-1 turns each byte into one char, so the text compares directly with
        // GameMain.strings.
        return new String((byte[]) field(LineLayout.class, "textBytes").get(GameMain.panel), "ISO-8859-1");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The pixels the game drew last. */
    public static int[] pixels() {
        try {
            // The raster's private pixel array, one int per pixel, row after row.
            return (int[]) field(Raster.class, "pixels").get(GameMain.canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves what the game drew last, for looking at a failing test. */
    public static void screenshot(String name) throws Exception {
        int[] pixels = pixels();
        BufferedImage img = new BufferedImage(GameMain.screenWidth, GameMain.screenHeight, BufferedImage.TYPE_INT_RGB);
        // The scan width equals the screen width because the array holds whole rows in order.
        // TYPE_INT_RGB ignores the top byte.
        img.setRGB(0, 0, GameMain.screenWidth, GameMain.screenHeight, pixels, 0, GameMain.screenWidth);
        // The path is relative to the working directory of the test run.
        new File("target/screens").mkdirs();
        ImageIO.write(img, "png", new File("target/screens/" + name + ".png"));
    }
}
