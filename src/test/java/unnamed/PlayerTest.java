/*
 * Drives Darren through the first level with raw key codes and checks his actions, position,
 * camera, HUD pixels and lives against the shared game state. findFloor picks a free stretch of
 * floor once; build, clear and place then reshape it into walls, ledges and ceilings and set
 * Darren on a known tile before each check. watch and hold sample Darren every 2 ms into a Seen
 * record. Tests run in name order (a1 to g1) on one level, so a1 sees the start message before
 * anything else.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Darren in the first level, through the keys: the start message, moving, looking around and the HUD.
 * The level maps change, so the tests find what they need in the loaded level (free floor, pickups,
 * enemies) and build the walls, ledges and ceilings of the movement rules on a free stretch of floor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
    static GameMain game;
    static MapScene scene;
    /**
     * Device key codes for the game actions, read once because the tests send raw codes.
     */
    static int up, down, left, right, fire;
    /** The free stretch of floor: its first column, its floor row and its width in tiles. */
    static int col, row, width;

    @BeforeClass
    public static void playTheFirstLevel() throws Exception {
        // Level index 0 with every level unlocked and the story skipped. Its start message is left
        // open for a1.
        game = Phone.playLevel(0);
        scene = (MapScene) Phone.screen(1);
        up = Phone.key(Canvas.UP);
        down = Phone.key(Canvas.DOWN);
        left = Phone.key(Canvas.LEFT);
        right = Phone.key(Canvas.RIGHT);
        fire = Phone.fire();
    }

    static PlayerState me() {
        return game.player.state;
    }

    /**
     * Unlike Phone.press, this sends only the press, with no pause, so the key stays down until
     * release. Several tests rely on this to hold RIGHT through a jump.
     */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** What Darren did while it was watched: the actions seen, his highest top, his x extremes. */
    static class Seen {
        BitSet actions = new BitSet();
        /**
         * The fields start at the opposite extremes so the first sample replaces them. A smaller y
         * is higher on screen, so top keeps the minimum.
         */
        int top = Integer.MAX_VALUE, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
    }

    /** Watches Darren for a time. */
    static Seen watch(long ms) {
        Seen seen = new Seen();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Rect box = me().box;
            seen.actions.set(me().action);
            seen.top = Math.min(seen.top, box.y);
            seen.minX = Math.min(seen.minX, box.x);
            seen.maxX = Math.max(seen.maxX, box.x);
            Phone.sleep(2);
        }
        return seen;
    }

    /** Holds a key for a time while watching Darren. */
    static Seen hold(int key, long ms, long after) {
        press(key);
        Seen seen = watch(ms);
        release(key);
        // Watching goes on after the release so the end of a jump or leap is included. Both
        // records are then merged into the first.
        Seen rest = watch(after);
        seen.actions.or(rest.actions);
        seen.top = Math.min(seen.top, rest.top);
        seen.minX = Math.min(seen.minX, rest.minX);
        seen.maxX = Math.max(seen.maxX, rest.maxX);
        return seen;
    }

    /**
     * Presses fire until play leaves state 9, the open message panel.
     */
    static void closeMessages() {
        while (GameMain.playState == 9) {
            Phone.press(fire);
        }
    }

    /**
     * Finds floor w tiles wide with 7 free rows above it and no object of the level in them (once); where
     * the level has none, a free space of 8 rows gets a floor.
     */
    static void findFloor(int w) {
        // Every test asks for 14 tiles, so the search runs once and later calls reuse col and row.
        // clear rebuilds the space above the stretch each time.
        if (width == w) {
            return;
        }
        short[][] t = TileMap.tileTerrain;
        // Pass 0 looks for real floor (terrain with the flagDown bit) under 7 empty rows. Pass 1
        // accepts 8 empty rows and lays terrain 0x0f as floor. Rows are scanned from the
        // second-last upward and stop at row 8, so r - 7 stays at least 1.
        for (int pass = 0; pass < 2; pass++) {
            for (int r = t.length - 2; r > 7; r--) {
                for (int c = 1; c + w < t[r].length; c++) {
                    if (free(t, c, r, w, pass)) {
                        col = c;
                        row = r;
                        width = w;
                        for (int dc = 0; dc < w; dc++) {
                            // build also sets the drawn tile, so a reused floor keeps its own
                            // terrain and is drawn as tile 1.
                            build(dc, 0, pass == 0 ? t[r][c + dc] : 0x0f);
                        }
                        return;
                    }
                }
            }
        }
        fail("the level has no free space " + w + " tiles wide");
    }

    static boolean free(short[][] t, int c, int r, int w, int pass) {
        for (int i = c; i < c + w; i++) {
            if (pass == 0 ? (t[r][i] & TileMap.flagDown) == 0 : t[r][i] != 0) {
                return false;
            }
            for (int j = r - 7; j < r; j++) {
                if (t[j][i] != 0) {
                    return false;
                }
            }
        }
        // near is the 7 rows above the stretch in pixels. For example, c = 10, r = 30, w = 14
        // gives x 160, y 368, width 224 and height 112. Enemies, crates, level objects, puzzle
        // slots and platforms must all lie outside it.
        Rect near = new Rect();
        near.setBounds(c * 16, (r - 7) * 16, w * 16, 7 * 16);
        for (int i = 0; i < game.enemies.count; i++) {
            if (GameMain.intersects(near, game.enemies.records[i].position)) {
                return false;
            }
        }
        for (int i = 0; i < game.crates.actorCount; i++) {
            if (GameMain.intersects(near, game.crates.actors[i].box)) {
                return false;
            }
        }
        for (Cell[] layer : game.objects.cells) {
            for (Cell cell : layer) {
                if (at(near, cell.x, cell.y)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < game.puzzle.slotCount; i++) {
            if (at(near, game.puzzle.slots[i].posX, game.puzzle.slots[i].posY)) {
                return false;
            }
        }
        // The null check lets a level without platforms pass this step.
        for (int i = 0; game.platforms != null && i < game.platforms.platformCount; i++) {
            if (GameMain.intersects(near, game.platforms.platforms[i].position)) {
                return false;
            }
        }
        return true;
    }

    static boolean at(Rect area, int x, int y) {
        Rect r = new Rect();
        // Objects and puzzle slots are given only by a position here, so each is taken as a 32 x
        // 48 box from that point.
        r.setBounds(x, y, 32, 48);
        return GameMain.intersects(area, r);
    }

    /** Sets the terrain (and the drawn tile) of a cell of the stretch: dc columns in, dr rows up. */
    static void build(int dc, int dr, int terrain) {
        TileMap.tileTerrain[row - dr][col + dc] = (short) terrain;
        // Solid terrain is drawn as tile 1 and empty terrain as tile 0, so the screen matches what
        // was built.
        TileMap.tileIds[row - dr][col + dc] = (short) (terrain == 0 ? 0 : 1);
    }

    /** Empties the stretch and walls its ends in, two tiles thick and seven high. */
    static void clear() {
        for (int dc = 0; dc < width; dc++) {
            for (int dr = 1; dr <= 7; dr++) {
                // For width 14, columns 0-1 and 12-13 become walls 7 tiles high and columns 2-11
                // are emptied. The floor row (dr 0) is left as it is.
                build(dc, dr, dc < 2 || dc >= width - 2 ? 0x0f : 0);
            }
        }
    }

    /** Puts Darren standing still on the stretch, dc columns in, facing right. */
    static void place(int dc) {
        closeMessages();
        // Stops a running energy power so it cannot drain during the next check.
        PlayerController.draining = false;
        me().box.x = (col + dc) * 16;
        // Darren's box is 32 px tall, so y = row * 16 - 32 stands him on top of the floor row.
        me().box.y = row * 16 - 32;
        me().action = 0;
        me().frame = 0;
        me().direction = 0;
        me().flipped = false;
        // Moves the camera to his tile at once. The 200 ms sleep lets the game take the new
        // position before any key is sent.
        game.updateCamera((short) (col + dc), (short) row);
        Phone.sleep(200);
    }

    static boolean standing() {
        // Standing means action 0 on the floor row itself. On a ledge this is false, which is why
        // b2 uses waitStanding0.
        return me().action == 0 && me().box.y == row * 16 - 32;
    }

    static void waitStanding() {
        Phone.waitFor("Darren standing on the floor", PlayerTest::standing);
    }

    static int[] pixels() {
        // A copy, so a snapshot taken before a key press can be compared with later frames.
        return Phone.pixels().clone();
    }

    /** How many pixels of a colour there are in a row of the screen from x, over w pixels. */
    static int count(int color, int x, int y, int w) {
        // Reads the live frame without copying. The pixel at (x, y) sits at index y * screenWidth
        // + x.
        int[] p = Phone.pixels();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            n += p[y * GameMain.screenWidth + i] == color ? 1 : 0;
        }
        return n;
    }

    static int moreLabel() {
        // Counts white pixels in the last 30 px of the row 5 px above the bottom, where the More
        // label shows.
        return count(0xffffffff, GameMain.screenWidth - 30, GameMain.screenHeight - 5, 30);
    }

    @Test
    public void a1_theStartMessageScrollsWithMoreAndClosesWithOk() throws Exception {
        Phone.waitFor("the start message", () -> GameMain.playState == 9);
        Field text = Phone.field(LineLayout.class, "textBytes");
        // Reads the panel's raw bytes by reflection as ISO-8859-1 and compares them with string
        // 124, to prove the start message is the one open.
        assertEquals(GameMain.strings[124].trim(), new String((byte[]) text.get(MapScene.messagePanel), "ISO-8859-1").trim());
        assertTrue("the message has more pages", MapScene.messagePanel.canScroll(2));
        Phone.waitFor("More", () -> moreLabel() > 0);
        int pages = 1;
        // Each fire press must change the frame before a page is counted, so pages is the first
        // page plus one per scroll.
        while (MapScene.messagePanel.canScroll(2)) {
            int[] before = pixels();
            Phone.press(fire);
            Phone.waitFor("fire to show the next page", () -> !Arrays.equals(before, pixels()));
            pages++;
        }
        assertEquals("the message still shows its last page", 9, GameMain.playState);
        assertEquals("no More on the last page", 0, moreLabel());
        assertTrue(pages > 1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("OK closes the message", 0, GameMain.playState);
        int x = me().box.x;
        hold(right, 300, 200);
        assertNotEquals("Darren moves again", x, me().box.x);
    }

    @Test
    public void b1_darrenMovesWithTheKeysAndTheCameraFollows() throws Exception {
        findFloor(14);
        clear();
        place(2);
        int camera = GameMain.cameraX;
        Seen walk = hold(right, 700, 200);
        // Holding RIGHT for 700 ms must carry him at least 56 px from column col + 2.
        assertTrue("walks right about 8 px a frame", me().box.x - (col + 2) * 16 >= 56);
        assertTrue(walk.actions.get(1));
        // The camera cannot pass pixelWidth - screenWidth, so standing at that right edge also
        // passes.
        assertTrue("the camera follows", GameMain.cameraX > camera || GameMain.cameraX == TileMap.pixelWidth - GameMain.screenWidth);
        int x = me().box.x - GameMain.cameraX;
        assertTrue("Darren stays on the screen", x >= 0 && x + 16 <= GameMain.screenWidth);

        Seen jump = hold(up, 100, 1100);
        // top is the highest box y seen, so a plain jump must peak exactly 52 px above the
        // standing y.
        assertTrue("the jump rises 52 px", row * 16 - 32 - jump.top == 52);
        assertTrue("and lands on the floor", standing());

        place(3);
        Seen dash = hold(Canvas.KEY_NUM3, 100, 1200);
        // KEY_NUM3 must carry him at least 80 px right and only 42 px high, lower than the plain
        // jump.
        assertTrue("3 leaps right", dash.maxX - (col + 3) * 16 >= 80 && row * 16 - 32 - dash.top == 42);
        waitStanding();
        x = me().box.x;
        dash = hold(Canvas.KEY_NUM1, 100, 1200);
        assertTrue("1 turns left and leaps", me().flipped && x - dash.minX >= 80);
        waitStanding();

        // Holding DOWN from the start of a jump until after the landing must keep action 6 out of
        // the record. The plain jump that follows shows action 6 does appear without it.
        hold(up, 100, 0);
        Seen guard = hold(down, 1000, 100);
        assertFalse("landing with down held skips the landing crouch", guard.actions.get(6));
        Seen land = hold(up, 100, 1100);
        assertTrue("without it he crouches", land.actions.get(6));

        Seen hit = hold(fire, 100, 800);
        assertTrue("fire strikes", hit.actions.get(8));
        assertTrue(standing());

        // Energy is set to 50 before the 0 key is tried and back to 0 afterwards, so no power runs
        // on into later checks.
        me().energy = 50;
        Phone.press(Canvas.KEY_NUM0);
        assertTrue("0 starts the energy power", PlayerController.draining);
        Phone.press(Canvas.KEY_NUM0);
        assertFalse("0 again stops it", PlayerController.draining);
        me().energy = 0;

        hold(right, 1500, 200);
        // Walls fill columns width - 2 and width - 1, so with width 14 he stops with his box x at
        // column 11.
        assertEquals("the wall holds", (col + width - 3) * 16, me().box.x);
        assertTrue(standing());
    }

    @Test
    public void b2_aJumpReachesALedgeThreeTilesUpButNotFour() throws Exception {
        findFloor(14);
        // The ledge fills columns 7-11, 3 tiles high on the first round and 4 on the second.
        // Darren runs from column 4 and jumps after 150 ms.
        for (int height = 3; height <= 4; height++) {
            clear();
            for (int dc = 7; dc < 12; dc++) {
                for (int dr = 1; dr <= height; dr++) {
                    build(dc, dr, 0x0f);
                }
            }
            place(4);
            press(right);
            Phone.sleep(150);
            hold(up, 100, 1500);
            release(right);
            waitStanding0();
            if (height == 3) {
                // On the 3-tile ledge his feet rest at (row - 3) * 16. Against the 4-tile ledge he
                // ends at column 6, one tile short of it.
                assertEquals("on the ledge", (row - 3) * 16 - 32, me().box.y);
            } else {
                assertEquals("below the ledge", row * 16 - 32, me().box.y);
                assertEquals((col + 6) * 16, me().box.x);
            }
        }
    }

    static void waitStanding0() {
        // Checks only the action, because on a ledge Darren stands above the floor row that
        // standing() requires.
        Phone.waitFor("Darren standing", () -> me().action == 0);
    }

    @Test
    public void b3_ceilingsAndWallsHoldAndDarrenFallsOffLedges() throws Exception {
        findFloor(14);
        clear();
        for (int dc = 4; dc < 8; dc++) {
            // A ceiling 4 tiles up over columns 4-7, above Darren at column 5.
            build(dc, 4, 0x0f);
        }
        place(5);
        Seen bump = hold(up, 100, 1000);
        // The head stops at the underside of the ceiling: (row - 4) * 16 + 16 = (row - 3) * 16.
        assertEquals("the head stops under the ceiling", (row - 3) * 16, bump.top);
        assertTrue(standing());

        place(11);
        // From column 11, next to the wall at column 12, holding RIGHT through a jump must not
        // push his x past (col + 11) * 16.
        press(right);
        Seen wall = hold(up, 100, 1000);
        release(right);
        assertEquals("the wall holds in the air", (col + 11) * 16, wall.maxX);
        waitStanding();

        clear();
        // A ledge 2 tiles high over columns 2-6. place(5) followed by lifting him 32 px stands him
        // on its top.
        for (int dc = 2; dc < 7; dc++) {
            build(dc, 1, 0x0f);
            build(dc, 2, 0x0f);
        }
        place(5);
        me().box.y -= 32;
        Seen off = hold(right, 600, 600);
        // After falling (action 7) and landing, he must be past the ledge, at column 7 or beyond.
        assertTrue("walking off the ledge he falls", off.actions.get(7));
        waitStanding();
        assertTrue(me().box.x >= (col + 7) * 16);
    }

    @Test
    public void f1_theActionStrikesAheadOnTheGroundAndInTheAir() throws Exception {
        findFloor(14);
        clear();
        place(5);
        Seen air = hold(up, 200, 0);
        // Fire pressed 200 ms into a jump, while he is still in the air, must give action 12.
        air.actions.or(hold(fire, 100, 1200).actions);
        assertTrue("fire in the air strikes", air.actions.get(12));
        assertTrue(standing());

        ProgressRecord enemy = null;
        for (int i = 0; i < game.enemies.count && enemy == null; i++) {
            if (game.enemies.records[i].type == 0 && !game.enemies.records[i].dead) {
                enemy = game.enemies.records[i];
            }
        }
        assertTrue("the level has an enemy", enemy != null);
        // Sets Darren 20 px left of the first live type-0 enemy with his feet level with its
        // bottom. The enemy's action 2 marks that the strike landed.
        me().box.x = enemy.position.x - 20;
        me().box.y = enemy.position.y + enemy.position.height - 32;
        me().action = 0;
        me().flipped = enemy.position.x < me().box.x;
        Phone.press(fire);
        final ProgressRecord hit = enemy;
        Phone.waitFor("the enemy hit", () -> hit.action == 2);
    }

    @Test
    public void c1_theRightSoftKeyLooksAroundWithTheArrowsAndComesBack() throws Exception {
        findFloor(14);
        clear();
        place(6);
        Phone.sleep(500);
        int x = GameMain.cameraX;
        int y = GameMain.cameraY;
        Phone.press(Phone.SOFT_RIGHT);
        // Play state 1 moves the camera with the arrows while Darren stays where he is.
        assertEquals("look-around mode", 1, GameMain.playState);
        int max = TileMap.pixelWidth - GameMain.screenWidth;
        hold(right, 300, 100);
        // Each direction also passes if the camera already sits at that map edge (x at max, or y
        // at 0).
        assertTrue("right scrolls right", GameMain.cameraX > x || x == max);
        int shifted = GameMain.cameraX;
        // A white pixel in the 12 px at the left edge, at mid-height, shows the arrow. A camera at
        // 0 has nothing to its left.
        assertTrue("an arrow shows there is more on the left", shifted == 0 || count(0xffffffff, 0, GameMain.screenHeight / 2, 12) > 0);
        hold(left, 300, 100);
        assertTrue("left scrolls left", GameMain.cameraX < shifted);
        hold(up, 300, 100);
        assertTrue("up scrolls up", GameMain.cameraY < y || y == 0);
        int raised = GameMain.cameraY;
        hold(down, 300, 100);
        assertTrue("down scrolls down", GameMain.cameraY > raised);
        assertEquals("Darren stays", (col + 6) * 16, me().box.x);
        assertTrue(standing());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to play", 0, GameMain.playState);
        assertEquals(x, GameMain.cameraX);
        assertEquals(y, GameMain.cameraY);
    }

    /** A pickup of the level (1 health, 2 energy), or one added on the floor where the level has none. */
    static Cell pickup(int id) {
        for (Cell[] layer : game.objects.cells) {
            for (Cell cell : layer) {
                if (cell.active && cell.spriteId == id) {
                    return cell;
                }
            }
        }
        Cell cell = new Cell();
        cell.spriteId = (short) id;
        cell.x = (col + 8) * 16;
        cell.y = row * 16 - 12;
        cell.active = true;
        // Arrays have a fixed length, so layer 0 is copied one slot longer with the new pickup
        // last. The pickup is 12 px tall, so y = row * 16 - 12 rests it on the floor at column 8
        // of the stretch.
        Cell[] layer = Arrays.copyOf(game.objects.cells[0], game.objects.cells[0].length + 1);
        layer[layer.length - 1] = cell;
        game.objects.cells[0] = layer;
        return cell;
    }

    /** Puts Darren over a pickup and waits until it is taken. */
    static void take(int id) {
        final Cell cell = pickup(id);
        me().box.x = cell.x;
        // Lines up Darren's bottom (y + 32) with the pickup's (y + 12). A taken pickup changes its
        // spriteId, which the wait watches.
        me().box.y = cell.y + 12 - 32;
        me().action = 0;
        Phone.waitFor("the pickup taken", () -> cell.spriteId != id);
        closeMessages();
    }

    /** Waits until the bars drawn over the HUD are as long as Darren's health and energy. */
    static void barsFollow() {
        Phone.waitFor("the bars", () -> {
            try {
                // A bar is value * maxWidth / 100 pixels long. For example, health 80 with a
                // maximum width of 60 gives 48 red pixels. The wait repeats the count on each poll
                // until both bars match the values.
                return count(0xffd11c04, scene.hpBarX, scene.hpBarY, 120) == me().health * scene.hpBarMaxWidth / 100
                    && count(0xff00c4ff, scene.energyBarX, scene.energyBarY, 100) == me().energy * scene.energyBarMaxWidth / 100;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void d1_theHudBarsFollowPickupsHitsAndTheDrain() throws Exception {
        findFloor(14);
        clear();
        place(3);
        me().energy = 0;
        barsFollow();
        take(2);
        // Energy was set to 0, so one pickup must give exactly 10.
        assertEquals("an energy pickup gives 10", 10, me().energy);
        barsFollow();

        ProgressRecord enemy = null;
        for (int i = 0; i < game.enemies.count && enemy == null; i++) {
            if (game.enemies.records[i].type == 0 && !game.enemies.records[i].dead) {
                enemy = game.enemies.records[i];
            }
        }
        assertTrue("the level has an enemy", enemy != null);
        int health = me().health;
        // Standing 12 px left of a live enemy, facing right, Darren is hit (action 10) without any
        // key. The hit must cost 20 to 24 health.
        me().box.x = enemy.position.x - 12;
        me().box.y = enemy.position.y + enemy.position.height - 32;
        me().flipped = false;
        me().direction = 0;
        Phone.waitFor("a hit", () -> me().action == 10);
        Phone.waitFor("the hit over", () -> me().action != 10);
        assertTrue("a hit takes 20", me().health <= health - 20 && me().health >= health - 24);
        // Moves him away from the enemy and closes any message before the bars are checked.
        place(3);
        barsFollow();

        health = me().health;
        take(1);
        // The last argument is a tolerance of 2 on the 20 gained.
        assertEquals("a health pickup gives 20", health + 20, me().health, 2);
        barsFollow();

        Phone.press(Canvas.KEY_NUM0);
        assertTrue(PlayerController.draining);
        // The drain must take energy below the 10 the pickup gave.
        Phone.waitFor("the power drains energy", () -> me().energy < 10);
        barsFollow();
        Phone.press(Canvas.KEY_NUM0);
        assertFalse(PlayerController.draining);
    }

    @Test
    public void e1_deathCostsALifeAndDarrenComesBack() throws Exception {
        findFloor(14);
        clear();
        place(5);
        closeMessages();
        int lives = PlayerController.lives;
        // At health 2 Darren dies (action 11) with no hit. The lost life then shows play state 2
        // once its fade is done.
        me().health = 2;
        Phone.waitFor("death by the health drain", () -> me().action == 11);
        Phone.waitFor("the lives screen", () -> GameMain.playState == 2 && GameMain.fadeDone);
        assertEquals(lives - 1, PlayerController.lives);
        Phone.press(fire);
        assertEquals("back in play", 0, GameMain.playState);
        Phone.waitFor("Darren back", () -> me().action == 0 && me().health == 100 && PlayerController.flashing);
    }

    @Test
    public void g1_darrenGrabsPushesAndLetsGoOfACrate() throws Exception {
        findFloor(14);
        clear();
        place(3);
        Marker crate = null;
        for (int i = 0; i < game.crates.actorCount && crate == null; i++) {
            // Takes the first visible actor of an even type as the crate to push.
            if (game.crates.actors[i].visible && game.crates.actors[i].type % 2 == 0) {
                crate = game.crates.actors[i];
            }
        }
        assertTrue("the level has a crate to push", crate != null);
        // Puts the crate on the floor at column 5, with its hit box 6 px below its top. Darren
        // goes 20 px to its left, close enough for fire to grab it (action 13).
        crate.box.x = crate.hitBox.x = (col + 5) * 16;
        crate.box.y = row * 16 - crate.box.height;
        crate.hitBox.y = crate.box.y + 6;
        me().box.x = crate.box.x - 20;
        Phone.sleep(200);
        Phone.press(fire);
        assertEquals("fire grabs the crate", 13, me().action);
        int x = crate.box.x;
        Seen push = hold(right, 1000, 200);
        // Pushing shows actions 14 and 15. Once the key is released, he settles into 17 or 18
        // while still holding.
        assertTrue("right pushes", push.actions.get(14) && push.actions.get(15));
        Phone.waitFor("Darren holding the crate", () -> me().action == 17 || me().action == 18);
        int moved = crate.box.x - x;
        // At 3 px a frame, 36 to 60 px means 12 to 20 frames of pushing. Darren's x must stay 29
        // px left of the crate's.
        assertTrue("the crate moves 3 px a frame", moved >= 36 && moved <= 60);
        assertEquals("and Darren keeps his grip", crate.box.x - 29, me().box.x);
        Phone.press(fire);
        Phone.waitFor("Darren letting go", () -> me().action == 0);
        assertEquals(x + moved, crate.box.x);
    }
}
