package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: sound n is entry n of pack 12, a WAV file. Each is loaded into
 * a Player the first time it is selected.
 */
public class SoundManager {
    /**
     * Sound ids run from 0 to 7.
     */
    private Player[] players = new Player[8];
    private int current = -1;

    /**
     * Loads sound id if it is not loaded yet and makes it the current sound.
     */
    public void select(int id) {
        if (players[id] == null) {
            try {
                // prefetch() loads the sound now, so that start() can play it without loading
                // delay.
                players[id] = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(12288 + id)), "audio/x-wav");
                players[id].prefetch();
            } catch (Exception e) {
                // A failed load leaves the slot empty; the next select() tries again.
                players[id] = null;
            }
        }
        current = id;
    }

    /**
     * @return true while sound id is loaded.
     */
    public boolean has(int id) {
        return players[id] != null;
    }

    /**
     * Stops sound id and releases its Player.
     */
    public void remove(int id) {
        players[id].close();
        players[id] = null;
    }

    void start() {
        try {
            // Always plays from the beginning.
            players[current].setMediaTime(0);
            players[current].start();
        } catch (Exception e) {
        }
    }

    void stop() {
        // Does nothing before the first select() or when the current sound is not loaded.
        if (current != -1 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
            }
        }
    }
}
