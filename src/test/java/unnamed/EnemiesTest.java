package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemies and the boss of level 3 (index 2), through the game's keys. The tests find the creatures
 * in the level's enemy records at run time and stand Darren beside them, so the layout may change.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static GameMain game;
    static MapScene scene;

    @BeforeClass
    public static void play() throws Exception {
        // Level index 2 is level 3. Keys sent before the entrance ends would not reach Darren.
        game = Phone.playLevel(2);
        scene = (MapScene) Phone.screen(1);
        Phone.waitFor("the end of Darren's entrance", () -> game.player.state.action == 0 && !PlayerController.flashing);
    }

    @Test
    public void a_anEnemyStrikesDarrenAndFallsToHisBlow() throws Exception {
        ProgressRecord first = null;
        // Walking down the records keeps the lowest-index live enemy of type 0, and marks every
        // higher one dead.
        for (int i = game.enemies.count - 1; i >= 0; i--) {
            ProgressRecord r = game.enemies.records[i];
            if (r.type == 0 && !r.dead) {
                if (first != null) {
                    first.dead = true; // one enemy at a time
                }
                first = r;
            }
        }
        final ProgressRecord enemy = first;
        game.player.state.energy = 50; // enemies strike only while Darren has energy (EnemyManager.tryHitPlayer)
        int health = game.player.state.health;
        boolean front = true;
        standBeside(enemy, front, 10); // where an enemy stops to attack: 2 tiles between the centres
        // If the floor does not run under the front spot, he stands behind instead. The value of
        // front is kept, so later steps use the same side.
        if (!onFloor()) {
            standBeside(enemy, front = false, 10);
        }
        Phone.waitFor("the enemy's strike", () -> game.player.state.action == 10);
        assertEquals("it strikes with its attack", 3, enemy.action);
        Phone.waitFor("Darren to recover", () -> game.player.state.action != 10);
        assertEquals("a strike costs 20 health (and time 2 every 3 s)", 20, health - game.player.state.health, 2);

        Phone.press(Canvas.KEY_NUM0); // his power shields him while he closes in
        standBeside(enemy, front, -2);
        Phone.press(Phone.fire());
        Phone.waitFor("the enemy's fall", () -> enemy.action == 4 || enemy.dead);
        assertTrue("one blow takes all its hit points", enemy.hitPoints <= 0);
        Phone.waitFor("the enemy to vanish", () -> enemy.dead);

        Phone.press(Canvas.KEY_NUM0);
        // Key 0 toggles the power: the second press turns it off. The check below that the dead
        // enemy no longer strikes is then not hidden by his shield.
        assertFalse(PlayerController.draining);
        health = game.player.state.health;
        standBeside(enemy, front, -2);
        // 40 waits of 70 ms keep him inside the body's reach for about 2.8 s.
        for (int i = 0; i < 40; i++) {
            assertTrue("a defeated enemy no longer strikes", game.player.state.action != 10);
            Phone.sleep(70);
        }
        assertEquals(health, game.player.state.health, 2);
    }

    @Test
    public void b_theBossWakesAtTheGateFightsWithItsBarAndOpensTheExit() throws Exception {
        final ProgressRecord boss = game.enemies.records[0];
        assertEquals("the boss is the level's first enemy", 1, boss.type);
        assertFalse("it waits unseen", boss.visible);
        assertEquals("no boss bar yet", 0, bossBar());

        Cell trigger = game.objects.cells[0][5]; // Stage: touching cell 5 of level index 2 shuts the gate on the boss
        game.player.state.box.x = trigger.x;
        // His feet go on the bottom edge of the trigger cell's tile: the cell top, plus the tile
        // height, minus his box height.
        game.player.state.box.y = trigger.y + Stage.catalog.tiles[0][trigger.spriteId].srcHeight - game.player.state.box.height;
        Phone.waitFor("the gate's message", () -> GameMain.playState == 9);
        assertTrue("the gate wakes the boss", boss.visible);
        closeMessages();
        Phone.waitFor("the full boss bar", () -> bossBar() == scene.bossBarWidth);

        strike(boss, false);
        // The boss starts with 25 hit points: 25 - 7 = 18 from the front, then 18 - 13 = 5 from
        // behind, and a third blow ends it.
        assertEquals("a blow from the front takes 7 hit points", 25 - 7, boss.hitPoints);
        // The bar scales with integer division. With a 50 px bar it shows 18 * 50 / 25 = 36 px,
        // then 5 * 50 / 25 = 10 px.
        Phone.waitFor("the bar to follow", () -> bossBar() == 18 * scene.bossBarWidth / 25);
        strike(boss, true);
        assertEquals("a blow from behind takes 13", 18 - 13, boss.hitPoints);
        Phone.waitFor("the bar to follow", () -> bossBar() == 5 * scene.bossBarWidth / 25);
        strike(boss, true);
        assertTrue(boss.hitPoints <= 0);
        Phone.waitFor("the defeat message", () -> GameMain.playState == 9);
        // ISO-8859-1 maps each byte to one char, so the private bytes compare with the stored
        // string character for character.
        String text = new String((byte[]) Phone.field(LineLayout.class, "textBytes").get(MapScene.messagePanel), "ISO-8859-1");
        assertTrue("the boss's defeat message: " + text, text.startsWith(GameMain.strings[111]));
        assertEquals("beside the boss's portrait", 3, MapScene.barMode);

        closeMessages();
        Phone.waitFor("the boss's death", () -> boss.dead);
        assertFalse(boss.visible);
        Phone.waitFor("no boss bar", () -> bossBar() == 0);
        Cell exit = game.objects.cells[0][0];
        assertEquals("the exit door opens", 18, exit.kind);
        assertTrue(GameMain.exitOpen);
        game.player.state.box.x = game.exitRect.x;
        game.player.state.box.y = game.exitRect.y + game.exitRect.height - 32;
        Phone.waitFor("Darren to leave by the exit", () -> game.player.state.action == 21);
    }

    /**
     * Waits until the boss is stunned, then lands a blow from its front or from behind it; Darren keeps
     * his power on (key 0) so that the boss's strikes do not hurt him meanwhile.
     */
    static void strike(final ProgressRecord boss, boolean behind) throws Exception {
        // The blow is detected only by a change of the hit points from this value.
        final int rank = boss.hitPoints;
        // Enough energy keeps the power on through the wait for the boss to tire.
        game.player.state.energy = 100;
        if (!PlayerController.draining) {
            Phone.press(Canvas.KEY_NUM0);
        }
        // A gap of 6 keeps him out of reach in front until the boss tires.
        standBeside(boss, true, 6);
        Phone.waitFor("the boss to tire", () -> boss.action == 1);
        standBeside(boss, !behind, -2);
        Phone.press(Phone.fire());
        Phone.waitFor("the blow", () -> boss.hitPoints != rank);
    }

    /**
     * Stands Darren on the floor of a creature, on the side it faces (or behind it), facing it, his front
     * edge gap px from its body (a gap below 0 puts it inside the body, in reach of his blows).
     */
    static void standBeside(ProgressRecord r, boolean front, int gap) {
        // The first frame of the first action gives the body's width. A flipped creature's body
        // lies at the right end of its position box.
        int width = game.enemies.animationSets[r.type].actions[0].frames[0].width;
        int bodyX = r.flipped ? r.position.x + r.position.width - width : r.position.x;
        // He goes to its left when it is flipped and he wants its front, or unflipped and he wants
        // its back.
        boolean left = r.flipped == front;
        PlayerState darren = game.player.state;
        darren.box.y = r.position.y + r.position.height - darren.box.height;
        darren.box.x = left ? bodyX - gap - darren.box.width : bodyX + width + gap;
        darren.flipped = !left;
        darren.direction = (byte) (left ? 0 : 1);
    }

    /** Whether the floor runs under Darren's box. */
    static boolean onFloor() {
        Rect box = game.player.state.box;
        // box.y + box.height is the first pixel row below his box, so this row holds the tiles he
        // stands on.
        int row = (box.y + box.height) / TileMap.tileHeight;
        // Both bottom corners must be over tiles carrying flagDown: ANDing the two rows' entries
        // needs the flag in each.
        return (TileMap.tileTerrain[row][box.x / TileMap.tileWidth] & TileMap.tileTerrain[row][(box.x + box.width - 1) / TileMap.tileWidth] & TileMap.flagDown) != 0;
    }

    static void closeMessages() {
        // At most 40 presses; the assert then fails if a message is still open.
        for (int i = 0; i < 40 && GameMain.playState == 9; i++) {
            Phone.press(Phone.fire());
        }
        assertEquals("the messages close", 0, GameMain.playState);
    }

    /** The width of the boss bar drawn last. */
    static int bossBar() {
        int[] pixels;
        try {
            pixels = Phone.pixels();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One row below the bar's top is sampled. Pixels of the bar colour are counted from its
        // left end, up to the full width.
        int row = (scene.bossBarY + 1) * GameMain.screenWidth;
        int n = 0;
        while (n < scene.bossBarWidth && pixels[row + scene.bossBarX + n] == 0xFFD11C04) {
            n++;
        }
        return n;
    }
}
