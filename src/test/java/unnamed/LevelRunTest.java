package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Loads the first level from the main menu, then plays levels 1 to 5 (indices 0 to 4) in a row through
 * the real game and keys, each from its start to its exit and on through the level picker, along routes
 * driven by closed-loop helpers: each step holds a key until Darren's box (or a lift, a crate, an enemy)
 * says the step is done.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelRunTest {
    static GameMain game;
    static final int LEFT = -1, RIGHT = 1;
    static boolean trace;

    static PlayerState me() {
        return game.player.state;
    }

    static int x() {
        return me().box.x;
    }

    static int feet() {
        return me().box.y + me().box.height;
    }

    /**
     * Raw press and release let a key stay held across waits; Phone.press only taps.
     */
    static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    static int arrow(int dir) {
        return Phone.key(dir < 0 ? Canvas.LEFT : Canvas.RIGHT);
    }

    static boolean grounded() {
        // Standing or walking counts only with no open message (playState 0) and no fill effect
        // running.
        return GameMain.playState == 0 && !GameMain.fillActive && (me().action == 0 || me().action == 1);
    }

    static String where() {
        return "level " + GameMain.currentLevel + " x=" + x() + " feet=" + feet() + " action=" + me().action;
    }

    /** Closes the messages of the bottom panel (fire scrolls them, then closes them). */
    static void closeMessages() {
        // States 9 and 6 both close by fire, with a cap of 30 presses.
        for (int i = 0; i < 30 && (GameMain.playState == 9 || GameMain.playState == 6); i++) {
            Phone.press(Phone.fire());
        }
    }

    /** Waits until the condition holds, closing messages meanwhile; fails after ms. */
    static void until(String what, long ms, Phone.Condition c) {
        long end = System.currentTimeMillis() + ms;
        String last = "";
        while (!c.holds()) {
            if (trace && !where().equals(last)) {
                System.out.println("  " + (last = where()));
            }
            // Messages can open in the middle of any step; closing them lets the step go on.
            if (GameMain.playState == 9) {
                closeMessages();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + " at " + where());
            }
            Phone.sleep(2);
        }
    }

    /** Waits until Darren stands still (or has left by the exit). */
    static void still() {
        until("standing still", 5000, new Phone.Condition() {
            public boolean holds() {
                // && binds before ||, so leaving by the exit (action 21) also ends the wait.
                return grounded() && me().action == 0 || me().action == 21;
            }
        });
    }

    /** Holds an arrow until Darren's left edge is at or past x = to, and waits until he stands. */
    static void walk(final int to) {
        still();
        // The direction is fixed once. When he already stands at `to`, LEFT is chosen and the wait
        // ends at once.
        final int dir = to > x() ? RIGHT : LEFT;
        key(arrow(dir), true);
        try {
            until("walking to x=" + to, 15000, new Phone.Condition() {
                public boolean holds() {
                    return me().action == 21 || (dir > 0 ? x() >= to : x() <= to);
                }
            });
        } finally {
            key(arrow(dir), false);
        }
        still();
    }

    /**
     * Jumps, holding the arrow toward dir (0: straight up) until his left edge passes x = to, and
     * lands; fails unless his feet end on row (feet / 16).
     */
    static void jump(final int dir, final int to, int row) {
        still();
        final int up = Phone.key(Canvas.UP);
        if (dir != 0) {
            key(arrow(dir), true);
        }
        key(up, true);
        try {
            until("jumping to x=" + to, 5000, new Phone.Condition() {
                boolean flying, passed;

                public boolean holds() {
                    // UP is released as soon as he leaves the ground, so it is held only until the
                    // jump starts.
                    if (!flying && !grounded()) {
                        flying = true;
                        key(up, false);
                    }
                    // The arrow is released once he passes `to`, so he stops steering for the rest
                    // of the flight.
                    if (dir != 0 && !passed && (dir > 0 ? x() >= to : x() <= to)) {
                        passed = true;
                        key(arrow(dir), false);
                    }
                    return me().action == 21 || flying && (passed || dir == 0) && grounded();
                }
            });
        } finally {
            key(up, false);
            if (dir != 0) {
                key(arrow(dir), false);
            }
        }
        still();
        if (trace) {
            System.out.println("jumped to " + where());
        }
        // Row 0 skips the check. Row 42 means feet at 42 * 16 = 672.
        if (row > 0) {
            assertEquals("standing on row " + row + " at " + where(), row * 16, feet());
        }
    }

    /** Walks toward dir until something stops Darren (a wall, a crate). */
    static void push(int dir) {
        still();
        hold(dir);
        still();
    }

    /** Holds the arrow toward dir until Darren's box stops moving. */
    static void hold(int dir) {
        key(arrow(dir), true);
        try {
            // MIN_VALUE makes the first sample count as movement. He is done after 500 ms without
            // a change of x.
            int last = Integer.MIN_VALUE;
            long moved = System.currentTimeMillis();
            while (System.currentTimeMillis() - moved < 500) {
                if (x() != last) {
                    last = x();
                    moved = System.currentTimeMillis();
                }
                Phone.sleep(10);
            }
        } finally {
            key(arrow(dir), false);
        }
    }

    /** Grips crate i from beside it (fire) and pushes it toward dir until it stops, then lets go. */
    static void shove(int dir, int i) {
        push(dir);
        Phone.press(Phone.fire());
        // Action 13 is the grip that fire must start beside a crate.
        assertEquals("gripping crate " + i + " at " + where(), 13, me().action);
        hold(dir);
        // If he still grips the crate after it stops, fire lets go.
        if (me().action != 0) {
            Phone.press(Phone.fire());
        }
        still();
    }

    /** Strikes (fire) until the condition holds. */
    static void strike(String what, Phone.Condition done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out striking " + what + " at " + where());
            }
            if (GameMain.playState == 9) {
                closeMessages();
            } else if (grounded()) {
                Phone.press(Phone.fire());
            }
            Phone.sleep(20);
        }
        still();
    }

    /** Breaks crate i, which Darren faces and touches. */
    static void breakCrate(final int i) {
        strike("crate " + i, new Phone.Condition() {
            public boolean holds() {
                return !game.crates.actors[i].visible;
            }
        });
    }

    /** Takes the item of cell i, within reach: Darren strikes it. */
    static void take(final int i) {
        strike("the item " + i, new Phone.Condition() {
            public boolean holds() {
                return game.objects.cells[0][i].kind == 17;
            }
        });
    }

    /**
     * Closes in on enemy i and strikes it until it is beaten. The boss (row 1) is struck only while it
     * is tired (kind 1); Darren's power (key 0) shields him meanwhile, and with no energy left nothing
     * hurts him (EnemyManager.tryHitPlayer).
     */
    static void beat(int i) {
        ProgressRecord e = game.enemies.records[i];
        // The boss needs the power on, and it can only be turned on with energy left.
        if (e.type == 1 && me().energy > 0 && !PlayerController.draining) {
            Phone.press(Canvas.KEY_NUM0);
        }
        long end = System.currentTimeMillis() + 40000;
        while (!e.dead) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out beating enemy " + i + " (x=" + e.position.x + " kind=" + e.action
                        + ") at " + where());
            }
            // d runs from a point 8 px into Darren's box to the enemy's centre; its sign gives the
            // way to walk.
            int d = e.position.x + e.position.width / 2 - (x() + 8);
            if (GameMain.playState == 9) {
                closeMessages();
            } else if (grounded()) {
                int before = x();
                // The reach is 14 px for type 0 and 22 px for the boss (type 1).
                if (Math.abs(d) > 14 + e.type * 8) {
                    Phone.hold(arrow(d), 70);
                }
                // He strikes only if this round did not move him; the boss must also be tired.
                if (before == x() && (e.type == 0 || e.action == 1)) {
                    face(d);
                    Phone.press(Phone.fire());
                }
            }
            Phone.sleep(20);
        }
        still();
    }

    /** Faces dir with a one-frame tap. */
    static void face(int dir) {
        still();
        // flipped means he faces left.
        if ((dir < 0) != me().flipped) {
            Phone.press(arrow(dir));
        }
        still();
    }

    /** Talks to the NPC in front (fire) and reads his message to the end. */
    static void talk() {
        // Up to five tries, each from standing, until the NPC's message (state 6) opens.
        for (int i = 0; i < 5 && GameMain.playState != 6; i++) {
            still();
            Phone.press(Phone.fire());
        }
        assertEquals("the NPC talks at " + where(), 6, GameMain.playState);
        closeMessages();
        still();
    }

    /** Walks into the open exit door (x = door) and waits for the level's end. */
    static void exit(int door) {
        assertTrue("the exit is open at " + where(), GameMain.exitOpen);
        if (me().action != 21) {
            walk(door);
        }
        until("the level's end", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameMain.playState == 5;
            }
        });
    }

    /** Waits until lift i is within 6 px of x (x >= 0) or of y (y >= 0). */
    static void lift(int i, int x, int y) {
        PlatformMover p = game.platforms.platforms[i];
        until("lift " + i + " at " + x + "," + y, 20000,
                () -> (x < 0 || Math.abs(p.position.x - x) < 6) && (y < 0 || Math.abs(p.position.y - y) < 6));
    }

    /**
     * The loading screen of a level (or of its story): the bar fills up, then the prompt shows under
     * nothing else than the bar; fire starts the level.
     */
    static void load() throws Exception {
        int[] seen = new int[101];
        until("the loading bar", 15000, () -> {
            // Every percentage seen is counted, so the check below can require at least three
            // distinct values between 1 and 99.
            seen[game.progressPercent]++;
            return game.loaded;
        });
        int filling = 0;
        for (int p = 1; p < 100; p++) {
            filling += seen[p] > 0 ? 1 : 0;
        }
        assertTrue("the bar fills up step by step", filling >= 3);
        assertEquals(100, game.progressPercent);
        // The bar's row: a 320 px screen gives 320 - 2 * (5 + 3) - 10 = 294.
        int bar = GameMain.screenHeight - 2 * (5 + GameMain.screenHeight / 100) - 10;
        Phone.waitFor("the prompt under the full bar", () -> {
            int[] pixels = Phone.pixels();
            int white = 0;
            for (int i = (bar - 2 * GameMain.lineHeight) * GameMain.screenWidth; i < bar * GameMain.screenWidth; i++) {
                white += pixels[i] == 0xffffffff ? 1 : 0;
            }
            // More than 20 white pixels in the two lines above the bar are needed, and the bar's
            // red 3 rows below its top, at mid-screen.
            return white > 20 && pixels[(bar + 3) * GameMain.screenWidth + GameMain.screenWidth / 2] == 0xffcc0000;
        });
        Phone.press(Phone.fire());
        assertFalse("fire starts it", game.loadingScreen);
    }

    /** A level was picked: its story if it has one, its loading, then Darren's entrance and messages. */
    static void enter() throws Exception {
        load();
        // Load mode 2 is a story with its own loading screen. Soft left moves through it, then the
        // level itself loads.
        if (GameMain.loadMode == 2) {
            while (GameMain.loadMode == 2) {
                Phone.press(Phone.SOFT_LEFT);
            }
            load();
        }
        until("play", 10000, () -> me().action == 0);
        Phone.sleep(300);
        closeMessages();
        still();
    }

    /** After a level's exit: the level complete screen, the picker offering the next level, picked. */
    static void next() throws Exception {
        int level = GameMain.currentLevel;
        until("the level complete screen", 10000, () -> GameMain.playState == 5 && GameMain.fadeDone);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the level picker", 7, GameMain.playState);
        // On the level's own screen the picker is row 4 of the map scene's menu.
        assertEquals("offers the next level", level + 1, MapScene.menu.rows[4].selected);
        Phone.press(Phone.SOFT_LEFT);
        enter();
        assertEquals(level + 1, GameMain.currentLevel);
    }

    /** From the main menu to the first level, once per game session. */
    static void begin() throws Exception {
        // The game starts only once, so test b carries on from where test a left the level; the
        // method order is fixed by name.
        if (game == null) {
            Phone.toMainMenu(0, false);
            game = (GameMain) BaseScreen.sharedData;
            Phone.press(Phone.SOFT_LEFT);
            MenuView menu = ((MenuScreen2) Phone.screen(2)).menuData;
            // RIGHT wraps, so the loop always reaches level 0.
            while (menu.rows[5].selected != 0) {
                Phone.press(Phone.key(Canvas.RIGHT));
            }
            Phone.press(Phone.fire());
            enter();
        }
    }

    @Test
    public void a_aLevelLoadsWithItsBarThenFireStartsIt() throws Exception {
        begin();
        assertEquals(0, GameMain.currentLevel);
        // Row 44, or 704 px.
        assertEquals("Darren stands at the start", 44 * 16, feet());
        // The tiles are hidden only around this one draw; finally restores them even if drawing
        // throws.
        GameMain.hideTiles = true;
        try {
            ((MapScene) Phone.screen(1)).tileMap.drawTiles();
        } finally {
            GameMain.hideTiles = false;
        }
    }

    @Test
    public void b_levels1To5ArePlayedFromTheirStartToTheirExit() throws Exception {
        begin();
        level1();
        next();
        level2();
        next();
        level3();
        next();
        level4();
        next();
        level5();
    }

    static void level1() {
        // the hall: the step, two ledges, the bridge of the tall crates
        walk(56); jump(RIGHT, 84, 42); walk(128); jump(RIGHT, 166, 39); walk(160); jump(LEFT, 120, 36);
        assertEquals("the energy taken", 10, me().energy);
        jump(0, 0, 33);
        push(RIGHT); breakCrate(2); push(RIGHT); breakCrate(1); beat(0);
        // the right shaft to the NPC
        walk(376); jump(RIGHT, 405, 30); walk(400); jump(LEFT, 370, 27);
        walk(368); jump(RIGHT, 405, 24); walk(400); jump(LEFT, 370, 21); walk(340); jump(LEFT, 300, 20);
        walk(96); talk();
        assertEquals("the NPC asked for his item", 0, game.puzzle.slots[0].state);
        // the crate against the high block, the item
        toTheCrateFloor();
        shove(RIGHT, 0);
        // The crate must end at x = 192 for the next jumps to land on it.
        assertEquals("the crate against the high block", 192, game.crates.actors[0].box.x);
        jump(RIGHT, 185, 11); jump(RIGHT, 226, 8); take(2);
        walk(280); walk(96); talk();
        assertTrue("the exit opened", GameMain.exitOpen);
        toTheCrateFloor();
        walk(170); jump(RIGHT, 185, 11); jump(RIGHT, 226, 8); exit(248);
    }

    static void toTheCrateFloor() {
        walk(40); jump(0, 0, 17); jump(0, 0, 13);
    }

    static void level2() {
        // the street, the middle floor, the bridge, the left floor: switch B opens the gates
        walk(100); beat(0); walk(500); jump(RIGHT, 535, 31); jump(0, 0, 27); push(LEFT); breakCrate(2);
        walk(440); jump(0, 0, 23); walk(400); jump(LEFT, 330, 23); walk(200); push(LEFT); breakCrate(3); walk(40);
        assertEquals("switch B on", 6, game.objects.cells[0][7].spriteId);
        // the lower lift to the cellar and the poster
        walk(310); walk(632); lift(0, -1, 512); jump(RIGHT, 680, 0); lift(0, -1, 688); jump(LEFT, 620, 43);
        jump(LEFT, 530, 41); push(LEFT); breakCrate(6); walk(300); beat(1);
        push(RIGHT); breakCrate(4); push(RIGHT); breakCrate(5); walk(556); take(6);
        jump(RIGHT, 580, 46); jump(RIGHT, 612, 43); lift(0, -1, 688); jump(RIGHT, 680, 0); lift(0, -1, 512);
        jump(LEFT, 630, 34);
        // the upper lift to the roof, the crate onto the trapdoor, into Mr. Tall's room
        walk(590); jump(LEFT, 560, 31); jump(0, 0, 27); walk(560); jump(RIGHT, 600, 23); walk(652);
        lift(1, -1, 364); jump(RIGHT, 680, 0); lift(1, -1, 160); jump(LEFT, 630, 8);
        shove(LEFT, 0);
        // Row 16, or 256 px.
        assertEquals("Darren dropped into the room", 16 * 16, feet());
        walk(90); face(RIGHT); talk();
        assertTrue("the exit opened", GameMain.exitOpen);
        walk(200); exit(288);
    }

    static void level3() {
        // over the short crates, the guard, the tall crate, down into the arena: the boss
        walk(262); jump(RIGHT, 300, 0); walk(340); jump(RIGHT, 445, 0); walk(480); beat(1); push(RIGHT);
        breakCrate(4); jump(RIGHT, 660, 29); walk(700);
        assertTrue("the boss woke up", game.enemies.records[0].visible);
        push(RIGHT); breakCrate(5); beat(0);
        assertTrue("the exit opened", GameMain.exitOpen);
        // the steps, the lift, the ledge of the sausages, the lifts west
        walk(850); jump(RIGHT, 870, 30); walk(866); jump(LEFT, 830, 27); walk(832); jump(RIGHT, 870, 24);
        walk(866); jump(LEFT, 830, 20); walk(832); lift(3, -1, 288); jump(RIGHT, 858, 0); lift(3, -1, 148);
        walk(830); jump(LEFT, 750, 12); walk(712); take(4);
        lift(2, -1, 165); jump(LEFT, 650, 0); lift(2, -1, 160); walk(610); jump(0, 0, 8); lift(1, 440, -1); lift(1, 504, -1); walk(560);
        lift(1, 336, -1); walk(340);
        // crate 0 onto the trapdoor, into Rhamus's room, his gate, the corridor, the exit
        shove(LEFT, 0); walk(265); face(RIGHT); talk();
        walk(400); beat(2); walk(660); walk(475); jump(LEFT, 440, 0); walk(330); jump(LEFT, 270, 0); exit(40);
    }

    static void level4() {
        // Evra, the tall crates, the shaft, the tall crate pushed into the pit
        push(RIGHT); talk();
        jump(RIGHT, 150, 28); walk(300); push(RIGHT); breakCrate(7); walk(416); jump(RIGHT, 440, 27); push(RIGHT);
        breakCrate(8); walk(560); jump(RIGHT, 630, 27); shove(RIGHT, 1);
        assertEquals("the tall crate in the pit", 768, game.crates.actors[1].box.x);
        // the tower of boxes: switch A opens the first gate of the cellar
        jump(0, 0, 24); jump(RIGHT, 836, 21); push(RIGHT); breakCrate(4); walk(900); push(RIGHT); breakCrate(5);
        walk(896); jump(0, 0, 18); jump(LEFT, 820, 15); jump(0, 0, 12); push(RIGHT); breakCrate(2); walk(900);
        assertEquals("switch A on", 4, game.objects.cells[0][6].spriteId);
        // down the shaft: the guards, switches C and D, the sack of rats
        walk(760); walk(590); walk(640); beat(0); walk(700); beat(1); walk(790); walk(880); take(5);
        // the two lifts, the chimney, Evra, the exit where Darren started
        walk(540); lift(1, -1, 928); jump(LEFT, 490, 0); lift(1, -1, 823); jump(LEFT, 440, 51);
        lift(0, -1, 816); jump(LEFT, 380, 0); lift(0, -1, 768); jump(LEFT, 300, 46); walk(284); jump(0, 0, 43);
        // The loop runs for rows 40 and 34, so the landings go 40, 37, 34 and 31.
        for (int row = 40; row > 30; row -= 6) {
            jump(LEFT, 240, row); jump(RIGHT, 280, row - 3);
        }
        jump(0, 0, 28); push(LEFT); jump(LEFT, 130, 27); talk();
        assertTrue("the exit opened", GameMain.exitOpen);
        exit(32);
    }

    static void level5() {
        // Mr. Tall, the steps to the gallery, its wall of crates, the hammer
        jump(RIGHT, 100, 60); talk(); toTheSteps(); walk(390); jump(LEFT, 330, 50);
        // The crates of the wall are broken in this order, each reached by walking left until it
        // stops him.
        for (int crate : new int[] {12, 11, 4, 10, 9}) {
            push(LEFT); breakCrate(crate);
        }
        walk(60); take(5); walk(360); walk(200); jump(LEFT, 150, 60); talk();
        assertEquals("Madame Truska unlocked", 1, game.puzzle.slots[1].state);
        // the lifts, the big tree, the walker's room: the needle, switch C opens her gates
        toTheSteps(); walk(414); lift(0, -1, 832); jump(RIGHT, 460, 0); lift(0, -1, 772); jump(LEFT, 425, 47);
        lift(1, -1, 752); jump(LEFT, 385, 0); lift(1, -1, 692); jump(RIGHT, 430, 42); jump(LEFT, 380, 39);
        jump(0, 0, 36); jump(RIGHT, 420, 33); jump(LEFT, 380, 30); jump(RIGHT, 420, 27); jump(RIGHT, 490, 27); beat(0);
        push(RIGHT); breakCrate(7); walk(650); take(6); push(RIGHT);
        assertEquals("switch C opened her gates", 13, game.objects.cells[0][2].kind);
        // back up the tree to Madame Truska and the exit by her
        walk(490); jump(LEFT, 440, 27); jump(LEFT, 380, 24); jump(RIGHT, 420, 21); jump(LEFT, 380, 18);
        jump(LEFT, 320, 15); walk(100); face(LEFT); talk();
        assertTrue("the exit opened", GameMain.exitOpen);
        exit(32);
    }

    static void toTheSteps() {
        walk(310); jump(RIGHT, 340, 58); walk(368); jump(RIGHT, 405, 54);
    }
}
