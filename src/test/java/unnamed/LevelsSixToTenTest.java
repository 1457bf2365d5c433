package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Levels 6 to 10 (indices 5 to 9) played from their start to their exit in one game session, through
 * the real keys: Darren follows a scripted route, each step closed on the game's state (he walks until
 * he passes an x, jumps and waits until he lands, rides a lift until it reaches a floor, fights until
 * the enemy falls). Each level's end shows the level-complete screen, whose level picker offers the
 * next level; the last exit ends the game.
 */
public class LevelsSixToTenTest {

    @Test
    public void levelsSixToTenArePlayedFromTheirStartToTheirExit() throws Exception {
        // Index 5 is the sixth level, the first one played here.
        init(Phone.playLevel(5));
        for (int level = 5; level <= 9; level++) {
            assertEquals(level, GameMain.currentLevel);
            settle();
            play(level);
            assertEquals("level " + level + " ends at its exit", 21, action());
            assertTrue(GameMain.playState == 5 && GameMain.fadeDone);
            Phone.press(FIRE);
            if (level < 9) {
                assertEquals("the level picker follows the level's end", 7, GameMain.playState);
                MapScene scene = (MapScene) Phone.screen(1);
                // The picker's selected row holds the next level's index.
                assertEquals("it offers the next level", level + 1, MapScene.menu.rows[scene.currentMenu].selected);
                Phone.press(FIRE);
                // The level now loading is read from the shared screen data again, since g still
                // holds the game of the level just ended.
                final GameMain game = (GameMain) BaseScreen.sharedData;
                Phone.Condition loaded = new Phone.Condition() {
                    public boolean holds() { return game.loaded; }
                };
                waitFor("the next level", 60000, loaded);
                Phone.press(FIRE);
                // Load mode 2 here means a story runs before the next level; soft-left is pressed
                // until it ends, and the level then loads afresh.
                if (GameMain.loadMode == 2) {
                    while (GameMain.loadMode == 2) {
                        Phone.press(Phone.SOFT_LEFT);
                    }
                    waitFor("the next level after its story", 60000, loaded);
                    Phone.press(FIRE);
                }
                // Rebinds g and the key codes to the game now running, because every helper reads
                // the level through g.
                init((GameMain) BaseScreen.sharedData);
            }
        }
        // After the tenth level's exit the same load mode 2 stands for the ending.
        assertEquals("the last exit ends the game with the ending", 2, GameMain.loadMode);
    }

    static void play(int level) {
        switch (level) {
        case 5:
            level6();
            break;
        case 6:
            level7();
            break;
        case 7:
            level8();
            break;
        case 8:
            level9();
            break;
        default:
            level10();
        }
    }

    /** The camp: Rebecca, the wagons, lifts p1 and p0, the ladder, the cake, zone C, the basement's vampaneze. */
    static void level6() {
        walkTo(120);
        jumpTo(RIGHT, 152);
        talk();
        walkTo(272);
        jumpTo(RIGHT, 296);
        jumpTo(RIGHT, 344);
        jumpTo(RIGHT, 408);
        walkTo(600);
        jumpTo(RIGHT, 640);
        board(1, 850, RIGHT);
        rideOff(1, 770, 720, LEFT);
        walkTo(648);
        jumpTo(LEFT, 616);
        jumpTo(LEFT, 584);
        board(0, 640, LEFT);
        rideOff(0, 560, 400, LEFT);
        jumpTo(LEFT, 404);
        climbTo(144, 400);
        jumpTo(LEFT, 340);
        walkTo(322);
        jumpTo(RIGHT, 392);
        walkTo(470);
        pickUp();
        walkTo(360);
        walkTo(440);
        walkTo(494);
        boardAt(0, 389, RIGHT);
        rideDownOff(0, 647, 736, LEFT);
        breakCrate(5, LEFT);
        defeat(1);
        walkTo(166);
        pickUp();
        walkTo(448);
        jumpTo(RIGHT, 470);
        // Jumping on comes only once p0 is above 560 and in mode 2.
        waitFor("p0 high", 20000, new Phone.Condition() { public boolean holds() { return plat(0).position.y < 560 && plat(0).mode == 2; } });
        jumpTo(RIGHT, 520);
        jumpTo(RIGHT, 584);
        walkTo(700);
        down(RIGHT);
        waitFor("the p1 shaft", 20000, new Phone.Condition() { public boolean holds() { return feet() >= 850 && (grounded() || g.platforms.riding); } });
        up(RIGHT);
        waitFor("p1 bottom", 20000, new Phone.Condition() { public boolean holds() { return !g.platforms.riding || plat(1).position.y >= 856; } });
        walkTo(190);
        talk();
        walkTo(272);
        jumpTo(RIGHT, 296);
        jumpTo(RIGHT, 344);
        jumpTo(RIGHT, 408);
        walkTo(428);
        talk();
        walkTo(260);
        // Feet at 1008 on the ground mean he has dropped into the basement.
        waitFor("the basement", 8000, new Phone.Condition() { public boolean holds() { return feet() == 1008 && grounded(); } });
        walkTo(360);
        closeMessages();
        defeat(0);
        walkToWall(LEFT);
        breakCrate(4, LEFT);
        exit(24);
    }

    /** The rooftops: Evra, the tower's shelves and ladder, the roof, Mr. Tiny, the street gates. */
    static void level7() {
        walkTo(132);
        jumpTo(RIGHT, 172);
        talk();
        walkTo(440);
        climbTo(464, 440);
        walkTo(380);
        breakCrate(5, LEFT);
        walkTo(212);
        pickUp();
        walkTo(488);
        waitFor("the street", 5000, new Phone.Condition() { public boolean holds() { return feet() == 544 && grounded(); } });
        walkTo(190);
        talk();
        walkTo(440);
        climbTo(208, 440);
        walkTo(356);
        walkTo(640);
        defeat(1);
        walkTo(726);
        pickUp();
        walkTo(760);
        climbTo(112, 760);
        jumpTo(RIGHT, 816);
        talk();
        down(RIGHT);
        waitFor("the edge", 8000, new Phone.Condition() { public boolean holds() { return x() >= 916; } });
        up(RIGHT);
        waitFor("the street", 8000, new Phone.Condition() { public boolean holds() { return feet() == 544 && grounded(); } });
        exit(1072);
    }

    /** The tunnels: lift p0 to Mr. Crepsley, the gates, the crates, Gavner, lifts p1 and p2, Murlough. */
    static void level8() {
        walkTo(424);
        climbTo(272, 424);
        board(0, 268, LEFT);
        rideOff(0, 268, 208, LEFT);
        walkTo(162);
        pickUp();
        jumpTo(LEFT, 96);
        walkTo(70);
        talk();
        walkTo(500);
        waitFor("the tunnel", 20000, new Phone.Condition() { public boolean holds() { return feet() == 416 && grounded(); } });
        walkTo(712);
        defeat(1);
        walkTo(984);
        climbTo(288, 984);
        jumpTo(LEFT, 912);
        walkTo(944);
        waitFor("the tunnel", 20000, new Phone.Condition() { public boolean holds() { return feet() == 416 && grounded(); } });
        walkTo(1240);
        breakCrate(3, RIGHT);
        breakCrate(4, RIGHT);
        breakCrate(5, RIGHT);
        defeat(2);
        walkTo(1880);
        climbTo(288, 1880);
        jumpTo(RIGHT, 1936);
        walkTo(1968);
        talk();
        walkTo(2060);
        jumpTo(RIGHT, 2092);
        climbTo(208, 2096);
        jumpTo(RIGHT, 2210);
        walkTo(2296);
        boardH(1, 2320, RIGHT);
        rideH(1, 2512, 192, RIGHT);
        jumpTo(RIGHT, 2632);
        walkTo(2640);
        boardH(2, 2656, RIGHT);
        rideH(2, 2816, 176, RIGHT);
        walkTo(2896);
        pickUp();
        walkTo(2884);
        boardH(2, 2816, LEFT);
        rideH(2, 2656, 176, LEFT);
        walkTo(2600);
        boardH(1, 2512, LEFT);
        rideH(1, 2320, 192, LEFT);
        walkTo(2120);
        walkTo(2060);
        // Feet at 416 after the walk mean he is down on the tunnel floor instead of up on the
        // ledge, so the climb back up is repeated before going on.
        if (feet() == 416) {
            walkTo(1880);
            climbTo(288, 1880);
            jumpTo(RIGHT, 1936);
        }
        walkTo(1968);
        talk();
        walkTo(2134);
        waitFor("the tunnel", 20000, new Phone.Condition() { public boolean holds() { return feet() == 416 && grounded(); } });
        walkTo(2250);
        closeMessages();
        defeat(0);
        exit(2480);
    }

    /** The caves: Mr. Tiny, the rock, the gates, crate a1, two vampaneze, the heart behind crate a0. */
    static void level9() {
        talk();
        walkTo(1236);
        jumpTo(LEFT, 1200);
        walkTo(1150);
        walkTo(900);
        breakCrate(1, LEFT);
        walkTo(752);
        climbTo(336, 752);
        walkTo(744);
        walkTo(690);
        waitFor("the floor", 8000, new Phone.Condition() { public boolean holds() { return feet() == 432 && grounded(); } });
        defeat(1);
        walkTo(500);
        jumpTo(LEFT, 470);
        walkTo(376);
        jumpTo(LEFT, 300);
        defeat(0);
        breakCrate(0, LEFT);
        walkTo(20);
        pickUp();
        walkTo(300);
        jumpTo(RIGHT, 376);
        walkTo(420);
        jumpTo(RIGHT, 460);
        walkTo(1160);
        jumpTo(RIGHT, 1200);
        walkTo(1262);
        talk();
        exit(1232);
    }

    /** Steve's lair: Rebecca, the hole, the west wing, the key, the gates east, Steve. */
    static void level10() {
        walkTo(1300);
        talk();
        walkTo(1110);
        walkTo(820);
        defeat(1);
        walkTo(640);
        walkTo(420);
        walkTo(230);
        pickUp();
        walkTo(1300);
        talk();
        walkTo(1640); // short of the guard's beat, where he could stand in the way
        defeat(2);
        walkTo(2030);
        closeMessages();
        defeat(0);
        exit(2400);
            }

    // --- closed-loop driving of Darren through the keys

    static GameMain g;
    static int RIGHT, LEFT, UP, DOWN, FIRE;

    static void init(GameMain game) {
        g = game;
        RIGHT = Phone.key(Canvas.RIGHT);
        LEFT = Phone.key(Canvas.LEFT);
        UP = Phone.key(Canvas.UP);
        DOWN = Phone.key(Canvas.DOWN);
        FIRE = Phone.fire();
    }

    static PlayerState st() { return g.player.state; }
    static int x() { return st().box.x; }
    static int feet() { return st().box.y + st().box.height; }
    static int action() { return st().action; }

    /**
     * Keys go straight to the display, so every down needs a matching up; the helpers release in
     * finally so a timeout leaves no key held for the next step.
     */
    static void down(int k) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k); }
    static void up(int k) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k); }

    static String where() {
        return "x=" + x() + " feet=" + feet() + " action=" + action() + " frame=" + st().frame
            + " health=" + st().health + " en=" + st().energy + " state=" + GameMain.playState;
    }

    /**
     * Polls every 5 ms; on timeout the failure gives his position, action and state.
     */
    static void waitFor(String what, long ms, Phone.Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + " (" + where() + ")");
            }
            Phone.sleep(5);
        }
    }

    static boolean grounded() {
        int a = action();
        // These actions with play state 0 count as standing on ground and free to move.
        return (a == 0 || a == 1 || a == 6 || a == 16) && GameMain.playState == 0;
    }

    static void settle() {
        waitFor("standing", 8000, new Phone.Condition() {
            // Every step starts from a standing Darren in play state 0, at most 8 s after the last
            // one.
            public boolean holds() { return action() == 0 && GameMain.playState == 0; }
        });
    }

    /** Walks until the box's left edge passes tx (stops on a wall too, after a while). */
    static void walkTo(final int tx) {
        settle();
        // When tx equals x, LEFT is chosen and the condition already holds, so he barely moves.
        final int k = tx > x() ? RIGHT : LEFT;
        down(k);
        try {
            waitFor("walking to x=" + tx, 15000, new Phone.Condition() {
                // A play state other than 0, such as a panel or the level's end opened by walking,
                // also ends the walk so it does not time out.
                public boolean holds() { return (k == RIGHT ? x() >= tx : x() <= tx) || GameMain.playState != 0; }
            });
        } finally {
            up(k);
        }
        // settle needs play state 0, so it is skipped when the walk ended on a panel or the
        // level's end.
        if (GameMain.playState == 0) settle();
    }

    /** Jumps (holding dir, 0 = straight up) and waits until he stands again. */
    static void jump(final int dir) {
        settle();
        if (dir != 0) down(dir);
        down(UP);
        try {
            waitFor("the jump", 2000, new Phone.Condition() {
                public boolean holds() { return action() == 2; }
            });
            // UP is let go once the jump has begun; the finally block lets go again in case a wait
            // threw first.
            up(UP);
            waitFor("landing", 8000, new Phone.Condition() {
                // Actions 2, 3 and 7 are the ones treated as still in the air.
                public boolean holds() { return action() != 2 && action() != 3 && action() != 7; }
            });
        } finally {
            up(UP);
            if (dir != 0) up(dir);
        }
        settle();
    }

    /** Jumps holding dir until x passes tx, then lets go of dir. */
    static void jumpTo(final int dir, final int tx) {
        settle();
        down(dir);
        down(UP);
        try {
            waitFor("the jump", 2000, new Phone.Condition() {
                public boolean holds() { return action() == 2; }
            });
            up(UP);
            waitFor("reaching x=" + tx, 8000, new Phone.Condition() {
                public boolean holds() { return dir == RIGHT ? x() >= tx : x() <= tx; }
            });
            // Letting go of dir once x passes tx stops his drift, so he lands near tx.
            up(dir);
            waitFor("landing", 8000, new Phone.Condition() {
                public boolean holds() { return action() != 2 && action() != 3 && action() != 7; }
            });
        } finally {
            up(UP);
            up(dir);
        }
        settle();
    }

    static void press(int k) {
        down(k);
        // The key is held 120 ms so the game sees it, then a 60 ms gap keeps back-to-back presses
        // apart.
        Phone.sleep(120);
        up(k);
        Phone.sleep(60);
    }

    /** Closes every message panel that is open. */
    static void closeMessages() {
        // A short pause first gives a panel that is about to open time to show.
        Phone.sleep(150);
        // The loop ends only when neither panel state is on and no fill bar is running.
        while (GameMain.playState == 9 || GameMain.playState == 6 || GameMain.fillActive) {
            // While a fill bar runs it only waits; fire is pressed only after the bar ends.
            if (GameMain.fillActive) { Phone.sleep(50); continue; }
            press(FIRE);
            Phone.sleep(100);
        }
    }

    /** Talks to the NPC in front: fire, then closes the panel. */
    static void talk() {
        settle();
        press(FIRE);
        waitFor("the NPC's panel", 3000, new Phone.Condition() {
            public boolean holds() { return GameMain.playState == 6; }
        });
        closeMessages();
    }

    /** Picks up the item under him (fire), waits for its bar and closes its message. */
    static void pickUp() {
        settle();
        press(FIRE);
        waitFor("the pick-up", 3000, new Phone.Condition() {
            public boolean holds() { return GameMain.fillActive; }
        });
        closeMessages();
        settle();
    }

    static PlatformMover plat(int i) { return g.platforms.platforms[i]; }

    static boolean onTop(int i) {
        // Riding platform i counts only with his feet within 8 of its top.
        return g.platforms.riding && PlatformManager.ridingIndex == i && Math.abs(feet() - plat(i).position.y) <= 8;
    }

    /** Waits until platform i comes down to its lowest stop (y >= low), then walks in holding dir until he rides it. */
    static void board(final int i, final int low, final int dir) {
        settle();
        waitFor("platform " + i + " coming down", 20000, new Phone.Condition() {
            // Mode 3 with y at or past low is taken as the platform descending to its low stop.
            public boolean holds() { return plat(i).mode == 3 && plat(i).position.y >= low; }
        });
        mount(i, dir);
    }

    /**
     * Rides platform i up: once its top is above preY, walks toward dir to the shaft's wall; once its top is
     * level with floor feetY or above, walks off onto that floor.
     */
    static void rideOff(final int i, final int preY, final int feetY, final int dir) {
        waitFor("platform " + i + " going up", 20000, new Phone.Condition() {
            public boolean holds() { return plat(i).position.y <= preY; }
        });
        down(dir);
        // lastX holds the last x seen and how many polls in a row found it unchanged; the -1 start
        // makes the first poll count as movement. More than 8 unchanged polls, each about 25 ms
        // with the 20 ms sleep and the 5 ms wait, means roughly 200 ms without moving, taken as
        // the shaft's wall.
        final int[] lastX = {-1, 0};
        waitFor("reaching the shaft's wall", 5000, new Phone.Condition() {
            public boolean holds() {
                if (x() == lastX[0]) { lastX[1]++; } else { lastX[0] = x(); lastX[1] = 0; }
                Phone.sleep(20);
                return lastX[1] > 8;
            }
        });
        up(dir);
        waitFor("platform " + i + " at the top", 20000, new Phone.Condition() {
            public boolean holds() { return plat(i).position.y <= feetY; }
        });
        getOff(feetY, dir);
    }

    /** Walks toward dir off the platform he rides until he stands on floor feetY. */
    static void getOff(final int feetY, int dir) {
        down(dir);
        try {
            waitFor("getting off at " + feetY, 20000, new Phone.Condition() {
                public boolean holds() { return feet() == feetY && !g.platforms.riding && grounded(); }
            });
        } finally {
            up(dir);
        }
        settle();
    }

    /** Walks toward dir until something stops him. */
    static void walkToWall(int dir) {
        settle();
        down(dir);
        // Same stall test as in rideOff: nine unchanged readings of x in a row count as a wall, so
        // the walk ends on whatever blocks him, a crate included.
        final int[] lastX = {-1, 0};
        try {
            waitFor("reaching a wall", 15000, new Phone.Condition() {
                public boolean holds() {
                    if (x() == lastX[0]) { lastX[1]++; } else { lastX[0] = x(); lastX[1] = 0; }
                    Phone.sleep(20);
                    return lastX[1] > 8;
                }
            });
        } finally {
            up(dir);
        }
        settle();
    }



    /** Walks toward dir onto platform i, until he rides it. */
    static void mount(final int i, final int dir) {
        down(dir);
        try {
            waitFor("riding platform " + i, 20000, new Phone.Condition() {
                public boolean holds() {
                    int px = plat(i).position.x;
                    // He must be well onto the platform, at least 4 past its x going right, at
                    // most 44 past it going left, before the arrow is let go.
                    return onTop(i) && (dir == RIGHT ? x() >= px + 4 : x() <= px + 44);
                }
            });
        } finally {
            up(dir);
        }
    }

    /** Walks onto platform i once its top is at or above topY (coming from the side, toward dir). */
    static void boardAt(final int i, final int topY, final int dir) {
        settle();
        waitFor("platform " + i + " up at " + topY, 20000, new Phone.Condition() {
            public boolean holds() { return plat(i).position.y <= topY; }
        });
        mount(i, dir);
    }


    static ProgressRecord enemy(int i) { return g.enemies.records[i]; }

    /** Fights enemy or boss i with the action key until it is beaten (the boss only takes blows while stunned). */
    static void defeat(final int i) {
        long end = System.currentTimeMillis() + 240000;
        while (!enemy(i).dead && enemy(i).hitPoints > 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("enemy " + i + " still standing: " + where());
            // With a panel open the fight pauses until it is closed; no sleep is needed since
            // closeMessages waits.
            if (GameMain.playState != 0) { closeMessages(); continue; }
            ProgressRecord e = enemy(i);
            // The enemy's middle is compared with his x plus 8, taken as his middle.
            int ex = e.position.x + e.position.width / 2;
            int px = x() + 8;
            int dir = ex > px ? RIGHT : LEFT;
            // Facing right goes with direction 0 in this comparison.
            boolean facing = (dir == RIGHT) == (st().direction == 0);
            // A type 1 enemy in action 6 is not struck; he jumps while it is in that action.
            if (e.type == 1 && e.action == 6) {
                if (grounded()) press(UP);
            } else if (Math.abs(ex - px) > (e.type == 1 ? 34 : 28)) {
                if (grounded()) { down(dir); Phone.sleep(70); up(dir); }
            } else if (!facing) {
                // A 30 ms tap only turns him round to face the enemy.
                if (grounded()) { down(dir); Phone.sleep(30); up(dir); }
            } else if (e.type == 0 || e.action == 1) {
                // Fire is pressed only for type 0, or for an enemy in action 1, and only while he
                // stands or walks.
                if (action() == 0 || action() == 1) press(FIRE);
            }
            Phone.sleep(20);
        }
        closeMessages();
    }

    /** Breaks destructible crate c in front of him (toward dir). */
    static void breakCrate(final int c, int dir) {
        walkToWall(dir);
        long end = System.currentTimeMillis() + 10000;
        // Fire is pressed only in action 0, so presses fall between blows; 10 s bounds the whole
        // break.
        while (g.crates.actors[c].visible) {
            if (System.currentTimeMillis() > end) throw new AssertionError("crate " + c + " still there: " + where());
            if (action() == 0) press(FIRE);
            Phone.sleep(50);
        }
        settle();
    }

    /** Walks into the open exit door and waits for the level's end (the fade, then the level-complete screen). */
    static void exit(int doorX) {
        settle();
        final int k = doorX > x() ? RIGHT : LEFT;
        down(k);
        try {
            waitFor("the exit", 15000, new Phone.Condition() {
                // Action 21 marks him at the exit, and play state 5 the level's end, whichever
                // shows first.
                public boolean holds() { return action() == 21 || GameMain.playState == 5; }
            });
        } finally {
            up(k);
        }
        waitFor("the level's end", 10000, new Phone.Condition() {
            public boolean holds() { return GameMain.playState == 5 && GameMain.fadeDone; }
        });
    }

    /** Climbs stacked one-way ledges above x until his feet are at feetY or higher. */
    static void climbTo(int feetY, int atX) {
        // A smaller y is higher; at most 20 straight-up jumps are made, and he is walked back over
        // atX whenever he drifts more than 3 from it.
        for (int i = 0; i < 20 && feet() > feetY; i++) {
            if (Math.abs(x() - atX) > 3) walkTo(atX);
            jump(0);
        }
        if (feet() > feetY) throw new AssertionError("could not climb to " + feetY + ": " + where());
    }

    /** Waits until horizontal platform i is at x px (within its speed), then walks toward dir onto it. */
    static void boardH(final int i, final int px, final int dir) {
        settle();
        waitFor("platform " + i + " at x=" + px, 30000, new Phone.Condition() {
            // Within 4 of px is treated as being at px, so a moving platform is not missed between
            // polls.
            public boolean holds() { return Math.abs(plat(i).position.x - px) <= 4; }
        });
        down(dir);
        try {
            waitFor("riding platform " + i, 20000, new Phone.Condition() {
                public boolean holds() {
                    int p = plat(i).position.x;
                    // He must stand between 8 and 40 past the platform's x before the arrow is let
                    // go.
                    return onTop(i) && x() >= p + 8 && x() <= p + 40;
                }
            });
        } finally {
            up(dir);
        }
    }

    /**
     * Rides horizontal platform i until it is at x px, then jumps toward dir, letting go of the arrow over the
     * floor beyond the platform's stop, and lands on that floor, feetY (walking off the platform, he drops
     * in its gap unless it stands exactly at its stop as he passes its edge).
     */
    static void rideH(final int i, final int px, final int feetY, final int dir) {
        down(dir);
        try {
            waitFor("the leading edge of platform " + i, 10000, new Phone.Condition() {
                public boolean holds() {
                    int p = plat(i).position.x;
                    // He first walks to the platform's leading half, 28 in from its x going right
                    // or up to 20 in going left, so the jump starts from near the edge it will
                    // cross.
                    return dir == RIGHT ? x() >= p + 28 : x() <= p + 20;
                }
            });
        } finally {
            up(dir);
        }
        waitFor("platform " + i + " near x=" + px, 30000, new Phone.Condition() {
            public boolean holds() { return Math.abs(plat(i).position.x - px) <= 12; }
        });
        // The jump target lies past the platform's stop, over the floor beyond. For a platform
        // stopping at 2512 going right he lets go at x 2580; going left from 2656 he lets go at
        // 2636.
        jumpTo(dir, dir == RIGHT ? px + 68 : px - 20);
        // Only 2 s here, since jumpTo has already landed him; he must now stand on feetY itself
        // and no longer ride, or he fell into the gap.
        waitFor("getting off at " + feetY, 2000, new Phone.Condition() {
            public boolean holds() { return feet() == feetY && !g.platforms.riding && grounded(); }
        });
    }

    /** Rides platform i down to y >= bottomY, then walks toward dir until he stands on floor feetY. */
    static void rideDownOff(final int i, final int bottomY, final int feetY, final int dir) {
        waitFor("platform " + i + " down", 20000, new Phone.Condition() {
            public boolean holds() { return plat(i).position.y >= bottomY; }
        });
        getOff(feetY, dir);
    }
}
