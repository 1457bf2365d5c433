package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Level 7 (index 6): switch B (cell 12) opens gate 1; switch D (cell 13) opens gate 2 and closes the floor
 * grate 6, open since the start; a moving platform; pushable and breakable crates; a trapdoor (cells 7-9)
 * that crates 1-4 break, made in the street's floor where the level has none.
 */
public class LevelObjectsTest {
    static GameMain game;

    /** Walks Darren into the box (x, y, w, h) until the cell changes its tile or kind. */
    static void touch(final Cell c, int w, int h) {
        // Tile and kind are captured before the walk. Any change to either ends it, with a 2 s
        // limit.
        final int id = c.spriteId;
        final int kind = c.kind;
        assertTrue("touched", Darren.walkInto(c.x, c.y, w, h, new Phone.Condition() {
            public boolean holds() {
                return c.spriteId != id || c.kind != kind;
            }
        }, 2000));
    }

    /** Whether Darren, walking at a vertical gate from beside it, gets past it. */
    static boolean passes(Cell gate) {
        int key = Darren.beside(gate.x, 16, gate.y + 80, 8);
        boolean fromLeft = Darren.state().box.x < gate.x;
        Phone.hold(key, 700);
        int x = Darren.state().box.x;
        // Getting past means his whole box clears the 16 px gate on the far side.
        return fromLeft ? x >= gate.x + 16 : x + Darren.state().box.width <= gate.x;
    }

    /** Whether Darren, set on top of a horizontal gate, falls through it. */
    static boolean fallsThrough(Cell grate) {
        // This is the bottom of the tile row holding the grate's top. A grate at y = 100 gives
        // 112.
        int top = (grate.y / 16 + 1) * 16;
        Darren.drop(grate.x + 32, top);
        Phone.sleep(300);
        return Darren.feet() > top;
    }

    static Marker crate(boolean breakable) {
        for (Marker m : game.crates.actors) {
            // Odd crate types are the breakable ones.
            if (m.visible && (m.type % 2 == 1) == breakable) {
                return m;
            }
        }
        return null;
    }

    /** Whether Darren and a crate fit on the floor at y from x to x + 60. */
    static boolean clear(int x, int floor) {
        // Five footholds are checked, at x, x + 11, ..., x + 44.
        for (int i = 0; i <= 44; i += 11) {
            if (!Darren.fits(x + i, floor)) {
                return false;
            }
        }
        return true;
    }

    /** Moves a crate to x, standing on the floor at y. */
    static void set(Marker crate, int x, int floor) {
        crate.box.x = crate.hitBox.x = x;
        crate.box.y = floor - crate.box.height;
        // The hit box starts 6 px below the box's top. Both are set together so they stay in step.
        crate.hitBox.y = crate.box.y + 6;
    }

    /**
     * Walks Darren into the crate from a side where he fits, the left one if the crate has room on its
     * right, and returns the key that walks him at it.
     */
    static int reach(Marker c) {
        int feet = c.hitBox.y + c.hitBox.height;
        boolean left = Darren.fits(c.hitBox.x - 20, feet)
                && (Darren.fits(c.hitBox.x + 32, feet) || !Darren.fits(c.hitBox.x + 36, feet));
        int key = Phone.key(left ? Canvas.RIGHT : Canvas.LEFT);
        Darren.put(left ? c.hitBox.x - 20 : c.hitBox.x + 36, feet);
        Phone.hold(key, 250);
        Darren.ok(); // the message of an item beside the crate
        return key;
    }

    @Test
    public void pickupsSwitchesGatesPlatformsAndCrates() throws Exception {
        game = Darren.play(6);
        Cell grate = Darren.cell(6);
        assertTrue("the floor grate is open", fallsThrough(grate));
        PlayerState s = Darren.state();
        s.health = 50;
        Cell health = Darren.find(1);
        assertNotNull("the level has a health pickup", health);
        touch(health, 12, 12);
        // The health pickup adds 20: 50 becomes 70.
        assertEquals("health taken", 70, s.health);
        Phone.waitFor("the pickup to go", () -> !health.active);
        s.energy = 0;
        assertNotNull("and an energy pickup", Darren.find(2));
        touch(Darren.find(2), 12, 12);
        // The energy pickup adds 10, from 0.
        assertEquals("energy taken", 10, s.energy);

        Cell gate = Darren.cell(1);
        assertFalse("the closed gate stops Darren", passes(gate));
        touch(Darren.cell(12), 12, 16);
        assertEquals("switch B is on", 6, Darren.cell(12).spriteId);
        assertTrue("the gate opened", passes(gate));

        touch(Darren.cell(13), 12, 16);
        assertFalse("switch D closed the grate", fallsThrough(grate));
        assertTrue("and opened gate 2", passes(Darren.cell(2)));

        PlatformMover p = game.platforms.platforms[0];
        Darren.drop(p.position.x + 24, p.position.y - 4);
        int x = p.position.x;
        int y = p.position.y;
        // His offset on the platform is kept, so being carried means keeping the same offset after
        // it moves.
        int dx = s.box.x - x;
        Phone.waitFor("Darren to ride the moving platform", () -> game.platforms.riding && (p.position.x != x || p.position.y != y));
        assertEquals("and carried him", p.position.y, Darren.feet());
        assertEquals(p.position.x + dx, s.box.x);

        Marker crate = crate(false);
        int x0 = crate.box.x;
        int key = reach(crate);
        Phone.press(Phone.fire());
        Phone.hold(key, 1000);
        // The crate must have moved at least 16 px either way.
        assertTrue("the crate was pushed", Math.abs(crate.box.x - x0) >= 16);

        Marker box = crate(true);
        reach(box);
        Phone.press(Phone.fire());
        Phone.waitFor("the crate to break", () -> !box.visible);
        Phone.waitFor("the end of the blow", () -> s.action == 0);
    }

    @Test
    public void aBoxWithItsTopInsideACrateTouchesItFromBelow() {
        Rect crate = new Rect();
        crate.setBounds(100, 100, 32, 32);
        Rect darren = new Rect();
        darren.setBounds(100, 120, 16, 40);
        // Darren spans y 120 to 159 and the crate y 100 to 131, so his top lies inside it. Side
        // bit 4 must be set.
        assertEquals(4, new GameMain().collisionSides(darren, crate) & 4);
    }

    @Test
    public void cratesAndTrapdoors() throws Exception {
        game = Darren.play(6);
        Marker block = crate(true);
        Darren.drop(block.hitBox.x + 8, block.hitBox.y - 4);
        assertEquals("Darren can stand on a crate", block.hitBox.y, Darren.feet());
        int x0 = block.box.x;
        Phone.hold(reach(block), 800);
        assertEquals("a breakable crate does not move", x0, block.box.x);

        Cell gate = Darren.cell(3);
        Marker crate = crate(false);
        int floor = gate.y + 80;
        // He works from the left only if there is room there, and either cell 14 lies right of the
        // gate or the right side is blocked.
        boolean left = clear(gate.x - 60, floor) && (Darren.cell(14).x > gate.x || !clear(gate.x + 16, floor));
        int key = Phone.key(left ? Canvas.RIGHT : Canvas.LEFT);
        set(crate, left ? gate.x - 40 : gate.x + 24, floor);
        Darren.put(left ? gate.x - 60 : gate.x + 60, floor);
        Phone.hold(key, 250);
        Phone.press(Phone.fire());
        Phone.hold(key, 1500);
        // The expected x puts the crate flush with the gate: ending at its left edge, or starting
        // 16 px right of its left edge.
        assertEquals("a crate pushed into a closed gate stops at it", left ? gate.x - 32 : gate.x + 16, crate.box.x);

        Cell trap = null;
        for (int i : game.crates.triggerItemIndexes[6]) {
            // The first trigger cell of kind 15 is taken; later ones are ignored.
            trap = trap == null && Darren.cell(i).kind == 15 ? Darren.cell(i) : trap;
        }
        if (trap == null) { // level 7 has none (its cells 7-9 are pickups): cell 7 becomes one left of gate 3
            trap = Darren.cell(game.crates.triggerItemIndexes[6][0]);
            trap.spriteId = -1;
            trap.kind = 15;
            trap.x = gate.x - 160;
            trap.y = floor - 16;
            // Five tiles of the floor row, from the trapdoor's left, get bit 0x100.
            for (int c = trap.x / 16; c < trap.x / 16 + 5; c++) {
                TileMap.tileTerrain[floor / 16][c] |= 0x100;
            }
        }
        crate = game.crates.actors[game.crates.triggerActorIndexes[6][0]];
        // The floor is the bottom of the trapdoor's tile row.
        floor = (trap.y / 16 + 1) * 16;
        left = clear(trap.x - 60, floor);
        key = Phone.key(left ? Canvas.RIGHT : Canvas.LEFT);
        set(crate, left ? trap.x - 34 : trap.x + 82, floor);
        Darren.put(left ? trap.x - 56 : trap.x + 118, floor);
        Phone.hold(key, 250);
        Phone.press(Phone.fire());
        // At most 20 pushes of 100 ms each, stopping as soon as the kind changes.
        for (int i = 0; i < 20 && trap.kind == 15; i++) {
            Phone.hold(key, 100);
        }
        assertEquals("the crate breaks the trapdoor", 14, trap.kind);
        assertFalse("and falls through", crate.visible);
        assertEquals("the floor is open", 0, Darren.terrain(trap.x + 40, floor));
        Cell opened = trap;
        Phone.waitFor("the trapdoor to go", () -> !opened.active);
    }
}
