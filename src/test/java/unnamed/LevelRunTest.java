package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays levels 1 to 5 (indices 0 to 4) through the real game and keys, along routes driven by
 * closed-loop helpers: each step holds a key until Darren's box says the step is done.
 */
public class LevelRunTest {
    static GameMain game;
    static final int LEFT = -1, RIGHT = 1;
    static boolean TRACE = false;

    static PlayerState me() {
        return game.stage.state;
    }

    static int x() {
        return me().box.x;
    }

    static int feet() {
        return me().box.y + me().box.height;
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static int arrow(int dir) {
        return Phone.key(dir < 0 ? Canvas.LEFT : Canvas.RIGHT);
    }

    static boolean grounded() {
        return GameMain.nextState == 0 && !GameMain.fadeActive && (me().action == 0 || me().action == 1);
    }

    static String where() {
        return "level " + GameMain.lives + " x=" + x() + " feet=" + feet() + " action=" + me().action;
    }

    /** Closes a message of the bottom panel (fire scrolls it, then closes it). */
    static void closeMessages() {
        for (int i = 0; i < 30 && (GameMain.nextState == 9 || GameMain.nextState == 6); i++) {
            Phone.press(Phone.fire());
        }
    }

    /** Waits until the condition holds, closing messages meanwhile; fails after ms. */
    static void until(String what, long ms, Phone.Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (GameMain.nextState == 9) {
                closeMessages();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + " at " + where());
            }
            Phone.sleep(5);
        }
    }

    static void settle() {
        if (me().action == 21) {
            return;
        }
        until("standing", 5000, new Phone.Condition() {
            public boolean holds() {
                return grounded();
            }
        });
    }

    /** Walks toward x = to (Darren's left edge) and stops there. */
    static void walk(final int to) {
        settle();
        final int dir = to > x() ? RIGHT : LEFT;
        down(arrow(dir));
        try {
            until("walking to x=" + to, 15000, new Phone.Condition() {
                public boolean holds() {
                    return dir > 0 ? x() >= to : x() <= to;
                }
            });
        } finally {
            up(arrow(dir));
        }
        settle();
    }

    /** Jumps, drifting toward dir (0: straight up) until x passes to, and lands. */
    static void jump(final int dir, final int to) {
        settle();
        until("standing still", 3000, new Phone.Condition() {
            public boolean holds() {
                return me().action == 0;
            }
        });
        final int start = feet();
        if (dir != 0) {
            down(arrow(dir));
        }
        Phone.press(Phone.key(Canvas.UP));
        try {
            until("jumping to x=" + to, 5000, new Phone.Condition() {
                boolean passed;
                String last = "";

                public boolean holds() {
                    String t = where();
                    if (TRACE && !t.equals(last)) {
                        System.out.println("  " + (last = t));
                    }
                    if (dir != 0 && !passed && (dir > 0 ? x() >= to : x() <= to)) {
                        passed = true;
                        up(arrow(dir));
                    }
                    return me().action == 21 || (passed || dir == 0 ? grounded() : false);
                }
            });
        } finally {
            if (dir != 0) {
                up(arrow(dir));
            }
        }
        settle();
        System.out.println("jump " + start + " -> " + where());
    }

    /** Presses fire (action 5) once, standing. */
    static void action() {
        settle();
        Phone.press(Phone.fire());
        Phone.sleep(400);
        closeMessages();
        settle();
    }

    static void standsOn(int row) {
        assertEquals("standing on row " + row + " at " + where(), row * 16, feet());
    }

    static GameMain start(int level) throws Exception {
        game = Phone.playLevel(level);
        until("play", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameMain.nextState != 0 || me().action == 0;
            }
        });
        Phone.sleep(300);
        closeMessages();
        settle();
        return game;
    }

    static void explore(String name, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        String last = "";
        while (System.currentTimeMillis() < end) {
            String t = where() + " ns=" + GameMain.nextState;
            if (!t.equals(last)) {
                System.out.println(name + " " + t);
            }
            last = t;
            Phone.sleep(5);
        }
        Phone.screenshot(name);
    }

    /** Strikes (fire) until the condition holds. */
    static void strike(String what, Phone.Condition done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out striking " + what + " at " + where());
            }
            if (GameMain.nextState == 9) {
                closeMessages();
            } else if (grounded()) {
                Phone.press(Phone.fire());
            }
            Phone.sleep(20);
        }
        settle();
    }

    static void breakCrate(final int i) {
        strike("crate " + i, new Phone.Condition() {
            public boolean holds() {
                return !game.slot.actors[i].visible;
            }
        });
    }

    /** Closes in on enemy i and strikes it until it is beaten. */
    static void beat(int i) {
        ProgressRecord e = game.scene.sprites[i];
        long end = System.currentTimeMillis() + 20000;
        while (!e.done) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out beating enemy " + i + " (x=" + e.position.x + " y="
                        + e.position.y + " kind=" + e.kind + ") at " + where());
            }
            int d = e.position.x + e.position.width / 2 - (x() + 8);
            if (GameMain.nextState == 9) {
                closeMessages();
            } else if (grounded()) {
                int before = x();
                if (Math.abs(d) > 14) {
                    down(arrow(d));
                    Phone.sleep(80);
                    up(arrow(d));
                }
                if (before == x()) {
                    face(d);
                    Phone.press(Phone.fire());
                }
            }
            Phone.sleep(20);
        }
        settle();
    }

    /** Walks toward dir until something stops Darren. */
    static void push(int dir) {
        settle();
        down(arrow(dir));
        try {
            int last = Integer.MIN_VALUE;
            long still = System.currentTimeMillis();
            while (System.currentTimeMillis() - still < 500) {
                if (x() != last) {
                    last = x();
                    still = System.currentTimeMillis();
                }
                Phone.sleep(10);
            }
        } finally {
            up(arrow(dir));
        }
        settle();
    }

    /** Takes the item of cell i, within reach: Darren strikes it. */
    static void take(final int i) {
        final Cell item = game.config.cells[0][i];
        strike("the item " + i, new Phone.Condition() {
            public boolean holds() {
                return item.kind == 17;
            }
        });
    }

    /** Talks to the NPC in front (fire) and reads its message to the end. */
    static void talk() {
        for (int i = 0; i < 5 && GameMain.nextState != 6; i++) {
            settle();
            until("standing still", 3000, new Phone.Condition() {
                public boolean holds() {
                    return me().action == 0;
                }
            });
            Phone.press(Phone.fire());
        }
        assertEquals("the NPC talks at " + where(), 6, GameMain.nextState);
        closeMessages();
        settle();
    }

    /** Walks into the open exit door at x = door and waits for the level's end. */
    static void exit(int door) {
        if (me().action != 21) {
            walk(door);
        }
        until("the level's end", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameMain.nextState == 5;
            }
        });
    }

    /** Faces dir with a one-frame tap. */
    static void face(int dir) {
        settle();
        if ((dir < 0) != me().flipped) {
            Phone.press(arrow(dir));
        }
        settle();
    }

    @Test
    public void level1() throws Exception {
        start(0);
        standsOn(44);
        jump(RIGHT, 84);
        standsOn(42);
        walk(124);
        jump(RIGHT, 164);
        standsOn(40);
        walk(162);
        jump(LEFT, 120);
        standsOn(38);
        walk(82);
        jump(LEFT, 40);
        standsOn(36);
        jump(RIGHT, 50);
        standsOn(34);
        push(RIGHT);
        breakCrate(2);
        walk(150);
        beat(0);
        push(RIGHT);
        breakCrate(1);
        walk(220);
        jump(RIGHT, 250);
        standsOn(32);
        walk(242);
        jump(LEFT, 190);
        standsOn(30);
        walk(162);
        jump(LEFT, 100);
        standsOn(28);
        jump(RIGHT, 150);
        standsOn(26);
        walk(190);
        jump(RIGHT, 230);
        standsOn(24);
        walk(226);
        jump(LEFT, 190);
        standsOn(22);
        walk(146);
        jump(LEFT, 100);
        standsOn(20);
        walk(80);
        talk();
        assertEquals("the NPC asked for its item", 0, game.keys.slots[0].state);
        upToTheCrateFloor();
        push(LEFT);
        jump(LEFT, 100);
        assertEquals("on the crate at " + where(), game.slot.actors[0].pointC.y, feet());
        jump(LEFT, 40);
        standsOn(10);
        face(RIGHT);
        take(2);
        walk(112);
        jump(RIGHT, 170);
        standsOn(18);
        walk(170);
        jump(LEFT, 100);
        standsOn(20);
        walk(80);
        talk();
        assertTrue("the exit opened", GameMain.keyRight);
        upToTheCrateFloor();
        push(LEFT);
        jump(LEFT, 100);
        jump(LEFT, 40);
        exit(20);
    }

    static void upToTheCrateFloor() {
        walk(120);
        jump(RIGHT, 168);
        standsOn(18);
        walk(188);
        jump(RIGHT, 232);
        standsOn(16);
        jump(0, 0);
        standsOn(14);
        walk(210);
        jump(LEFT, 124);
        standsOn(14);
    }
}
