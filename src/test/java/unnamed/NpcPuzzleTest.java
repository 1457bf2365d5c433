package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Level 5 (index 4): Mr. Tall (NPC 0) wants item cell 5, Madame Truska (NPC 1, locked until Mr. Tall is
 * helped) wants item cell 6; helping the last one opens the exit door (cell 0).
 */
public class NpcPuzzleTest {
    static GameMain game;

    static String panel() throws Exception {
        // The puzzle's panel keeps its text in a private byte array. ISO-8859-1 turns each byte
        // into one char, so the text compares with GameMain.strings.
        return new String((byte[]) Phone.field(LineLayout.class, "textBytes").get(PuzzleScreen.panel), "ISO-8859-1").trim();
    }

    /** Talks to NPC k and returns what the panel shows (null if he says nothing), then closes it. */
    static String talk(int k) throws Exception {
        Darren.talkTo(k);
        // Play state 6 is the talk panel; any other state means the NPC said nothing.
        String said = GameMain.playState == 6 ? panel() : null;
        Darren.ok();
        return said;
    }

    /** Walks onto the item of cell i and picks it up with 5 (fire); closes the message it shows. */
    static void take(int i) {
        Cell item = Darren.cell(i);
        final Rect box = new Rect();
        // Walking must overlap this 12 by 12 box at the item before fire takes it.
        box.setBounds(item.x, item.y, 12, 12);
        Darren.walkInto(item.x, item.y, 12, 12, new Phone.Condition() {
            public boolean holds() {
                return GameMain.intersects(Darren.state().box, box);
            }
        }, 1500);
        Phone.press(Phone.fire());
        Phone.waitFor("the item's message", new Phone.Condition() {
            public boolean holds() {
                // Play state 9 shows the message that comes with the item.
                return GameMain.playState == 9;
            }
        });
        Darren.ok();
    }

    static String says(int message) {
        return GameMain.strings[message];
    }

    @Test
    public void helpingTheNpcsOpensTheExit() throws Exception {
        game = Darren.play(4);
        assertEquals("Mr. Tall tells what he wants", says(70), talk(0));
        take(5);
        // Taking an item turns its cell kind from 16 to 17.
        assertEquals(17, Darren.cell(5).kind);
        assertEquals("he thanks Darren for the hammer", says(72), talk(0));
        // Helping NPC 0 moves NPC 1 to state 1, which unlocks it.
        assertEquals("Madame Truska is now unlocked", 1, game.puzzle.slots[1].state);
        assertEquals(says(74), talk(1));
        take(6);
        assertEquals(says(76), talk(1));

        Cell door = Darren.cell(0);
        // Helping the last NPC turns the door cell to kind 18, the open door.
        assertEquals("the exit door is open", 18, door.kind);
        Darren.walkInto(door.x, door.y, 20, 48, new Phone.Condition() {
            public boolean holds() {
                return GameMain.playState == 5;
            }
        }, 3000);
        // Play state 5 is the completed level.
        assertEquals("reaching the open door completes the level", 5, GameMain.playState);
    }

    @Test
    public void theyRefuseAnythingButTheirItem() throws Exception {
        game = Darren.play(4);
        // Before NPC 0 is helped, NPC 1 does not open a talk panel at all.
        assertNull("Madame Truska waits for Mr. Tall to be helped", talk(1));
        assertEquals(says(70), talk(0));
        assertEquals("nothing to give: refused", says(71), talk(0));

        Cell hammer = Darren.cell(5);
        // With NEVER the walk runs for its whole time, so crossing the item without fire is
        // checked to leave it at kind 16.
        Darren.walkInto(hammer.x, hammer.y, 12, 12, Darren.NEVER, 600);
        assertEquals("walking over an item does not take it", 16, hammer.kind);
        take(6);
        assertEquals("the needle is not his hammer", says(71), talk(0));

        Cell door = Darren.cell(0);
        Darren.walkInto(door.x, door.y, 20, 48, Darren.NEVER, 800);
        assertEquals("the closed door is no exit", 0, GameMain.playState);
        assertFalse(GameMain.exitOpen);
        // The closed door keeps sprite 11 and the exit flag stays off.
        assertEquals(11, door.spriteId);
    }
}
