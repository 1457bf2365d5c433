package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Puts Darren next to a level object found at run time, and plays him with the keys, so that the tests
 * of the level objects do not depend on where the levels place them.
 */
public class Darren {
    static GameMain game;

    /**
     * Never holds, so walkInto() runs for its whole time.
     */
    static final Phone.Condition NEVER = new Phone.Condition() {
        public boolean holds() {
            return false;
        }
    };

    /**
     * Plays a level from its start the first time, and restarts it (as the pause menu does) after that;
     * its enemies are switched off, so that they do not push Darren around.
     */
    static GameMain play(int level) throws Exception {
        if (game == null) {
            game = Phone.playLevel(level);
        } else {
            if (GameMain.showLogo) {
                game.logo = new JumpImageLoader();
                game.logo.loadImage(5120, null);
            }
            GameMain.loadStep = 0;
            GameMain.loadMode = 1;
            game.loadingScreen = true;
            Phone.waitFor("the level to load again", new Phone.Condition() {
                public boolean holds() {
                    return game.loaded;
                }
            });
            Phone.press(Phone.fire());
        }
        Phone.sleep(300);
        // Presses fire until play state 0 is reached.
        while (GameMain.playState != 0) {
            Phone.press(Phone.fire());
        }
        for (int i = 0; i < game.enemies.count; i++) {
            // Every enemy record counts as dead from here on.
            game.enemies.records[i].dead = true;
        }
        return game;
    }

    static PlayerState state() {
        return game.player.state;
    }

    static Cell cell(int i) {
        return game.objects.cells[0][i];
    }

    /** The first cell of layer 0 showing static tile id, or null. */
    static Cell find(int id) {
        for (Cell c : game.objects.cells[0]) {
            if (c.spriteId == id) {
                return c;
            }
        }
        return null;
    }

    static int feet() {
        return state().box.y + state().box.height;
    }

    /** The low byte of the terrain at a pixel (solid outside the map). */
    static int terrain(int x, int y) {
        if (x < 0 || y < 0 || x >= TileMap.pixelWidth || y >= TileMap.pixelHeight) {
            // 0x0f sets every bit, so both the wall test (0x0a) and the floor test (1) treat
            // outside the map as solid.
            return 0x0f;
        }
        return TileMap.tileTerrain[y / 16][x / 16] & 0xff;
    }

    /** Whether Darren's box would be free of walls with its left edge at x and its feet at y. */
    static boolean free(int x, int feet) {
        // Tests the edges x and x + 15 at feet - 32, -24, -16 and -8, so the box is taken to be 16
        // px wide and 32 px tall.
        for (int y = feet - 32; y < feet; y += 8) {
            if ((terrain(x, y) & 0x0a) != 0 || (terrain(x + 15, y) & 0x0a) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether Darren fits with his left edge at x and his feet at y, on a floor at most a tile below. */
    static boolean fits(int x, int feet) {
        // Floor bit 1 under the middle column, in the tile of the feet or the one below.
        return free(x, feet) && ((terrain(x + 8, feet) | terrain(x + 8, feet + 15)) & 1) != 0;
    }

    /**
     * Sets Darren standing with his left edge at x on the first floor at or below y, then lets the game
     * run (again if the game's own step overwrote the place).
     */
    static void put(int x, int feet) {
        // Snaps down to a tile row. Example: 37 becomes 32; the loop then moves down a tile at a
        // time to the first floor, stopping at the map's bottom.
        feet = feet / 16 * 16;
        while (feet < TileMap.pixelHeight && (terrain(x + 8, feet) & 1) == 0) {
            feet += 16;
        }
        // Runs at least once and at most 5 times, as long as the game's own step moved the box
        // away from x.
        for (int i = 0; i == 0 || i < 5 && state().box.x != x; i++) {
            state().box.x = x;
            state().box.y = feet - state().box.height;
            Phone.sleep(210);
        }
    }

    /** Sets Darren's box with its left edge at x and his feet at y, wherever that is, and lets the game run. */
    static void drop(int x, int feet) {
        state().box.x = x;
        state().box.y = feet - state().box.height;
        Phone.sleep(350);
    }

    /**
     * Puts Darren gap pixels beside the box (x, width) with his feet at y, on a side where he fits (the
     * left one if both do), facing it, and returns the key that walks him towards it. With no floor
     * there, he is put in the air just beside the box, a little lower, to fall past it. Waits first until
     * he stands still (after a fall or a blow).
     */
    static int beside(int x, int width, int feet, int gap) {
        for (int i = 0; i < 20 && state().action != 0; i++) {
            Phone.sleep(70);
        }
        int l = x - gap - 16;
        int r = x + width + gap;
        // Left if it fits; otherwise right if that fits; with neither, left if it is free of
        // walls.
        boolean left = fits(l, feet) || !fits(r, feet) && free(l, feet);
        int key = Phone.key(left ? Canvas.RIGHT : Canvas.LEFT);
        if (fits(left ? l : r, feet)) {
            put(left ? l : r, feet);
            // In this test, direction 0 means facing right; a short hold of the key turns him
            // towards the box.
            if ((state().direction == 0) != left) {
                Phone.hold(key, 90);
            }
        } else {
            // 18 px to the left (16 px wide plus 2) or 2 px to the right, and 12 px lower.
            state().box.x = left ? x - 18 : x + width + 2;
            state().box.y = feet + 12 - state().box.height;
        }
        return key;
    }

    /** Walks towards the box (x, y, w, h) from beside it until it holds, or for ms at most. */
    static boolean walkInto(int x, int y, int w, int h, Phone.Condition done, long ms) {
        // Starts 14 px from the box.
        int key = beside(x, w, y + h, 14);
        long end = System.currentTimeMillis() + ms;
        while (!done.holds() && System.currentTimeMillis() < end) {
            Phone.hold(key, 70);
        }
        return done.holds();
    }

    /** Faces the NPC of slot k from beside it and presses 5 (fire): he talks if he has something to say. */
    static void talkTo(int k) {
        MenuItem2 npc = game.puzzle.slots[k];
        // Stands 6 px from the NPC, with his feet at the NPC image's bottom.
        beside(npc.posX, game.puzzle.npcImages[k].width, npc.posY + game.puzzle.npcImages[k].height, 6);
        Phone.sleep(150);
        Phone.press(Phone.fire());
    }

    /** Closes the message panel with OK (fire), as often as it takes. */
    static void ok() {
        // At most 8 presses.
        for (int i = 0; i < 8 && GameMain.playState != 0; i++) {
            Phone.press(Phone.fire());
        }
    }
}
