/*
 * Sets up the game when constructed. It records the screen size, runs GameMain setup steps 5 to 9,
 * and loads the unlocked level count. It then registers three screens with screen 0 pending and
 * starts the repaint loop. Sounds go through one SoundManager and play only while
 * GameMain.soundEnabled holds. Progress is one byte in record 1 of the "progress" store. Saving
 * and loading both close the store in finally and swallow failures; a failed load counts as level
 * 0.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import main.TemplateMIDlet;

/**
 * The game's screen: sets up the GameMain, registers the splash, level and menu
 * screens, plays the sounds and keeps the count of unlocked levels in a RecordStore.
 */
public class GameScreen extends DisplayBase {

    public static GameScreen instance;
    /** Set to 1 once the game has started up. */
    public static int startedUp;

    public SoundManager sounds = new SoundManager();
    /** The unlocked level last saved. */
    public int savedUnlockedLevel;

    private GameMain game;

    public GameScreen(TemplateMIDlet midlet) {
        super(midlet);
        instance = this;
        GameMain.screenWidth = (short) getWidth();
        GameMain.screenHeight = (short) getHeight();
        game = new GameMain();
        // The loop variable is GameMain.loadStep itself, so setupState runs once per step, in
        // order, and loadStep holds 10 afterwards.
        for (GameMain.loadStep = 5; GameMain.loadStep <= 9; GameMain.loadStep++) {
            game.setupState();
        }
        savedUnlockedLevel = GameMain.unlockedLevel = loadState();
        screens.initScreens(3, game);
        screens.setScreen(0, new SplashScreen(), null);
        screens.setScreen(1, new MapScene(), null);
        screens.setScreen(2, new MenuScreen2(), null);
        screens.setPending(0, true);
        startedUp = 1;
        // The loop thread starts last, after the screens and startedUp are set, so run() never
        // repaints an empty screen manager.
        new Thread(this).start();
    }

    public static GameScreen getInstance() {
        return instance;
    }

    /**
     * Plays sound id while the sound is on.
     */
    public void playSound(byte id) {
        if (GameMain.soundEnabled) {
            // Stopping first halts whichever sound was current before select switches to the new
            // id; start then rewinds it to time 0.
            sounds.stop();
            sounds.select(id);
            sounds.start();
        }
    }

    /**
     * Stops the current sound.
     */
    public void stopSound() {
        sounds.stop();
    }

    public void saveState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("progress", true);
            byte[] data = {GameMain.unlockedLevel};
            // A new store gets record 1 added, and every later save overwrites that same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            // This runs only after the write succeeds; on an exception the old saved value is
            // kept.
            savedUnlockedLevel = GameMain.unlockedLevel;
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public void resetState() {
        GameMain.unlockedLevel = 0;
        saveState();
    }

    public void destroy() {
        changeState(3);
    }

    private byte loadState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("progress", true);
            // An empty store reads as a fresh zeroed byte, so a first run starts at level 0.
            byte[] data = store.getNumRecords() == 0 ? new byte[1] : store.getRecord(1);
            return data[0];
        } catch (Exception e) {
            return 0;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
