/*
 * The first test runs a first start through the game's keys: it picks the second language, waits
 * out the timed splashes, answers the sound prompt and checks the title prompt blinks. It then
 * checks that only fire leads to the main menu screen. The second test compares the plain and bold
 * fonts glyph by glyph in their pixel tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstRunTest {

    @Test
    public void languageSplashesSoundOnTitleAndMainMenu() throws Exception {
        Phone.start();
        // Phase 2 is where the language is chosen. One DOWN then fire picks language 1, and the
        // strings switch at once, as string 14 shows.
        assertEquals(2, SplashScreen.phase);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.fire());
        assertEquals(1, GameMain.language);
        assertEquals("Gioca", GameMain.strings[14]);
        assertEquals(0, SplashScreen.phase);
        // The time is taken here so that the first splash can be shown to last at least 3000 ms.
        long shown = System.currentTimeMillis();
        Phone.waitFor("the second splash", new Phone.Condition() {
            public boolean holds() {
                return SplashScreen.phase == 1;
            }
        });
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        Phone.waitFor("the sound prompt", new Phone.Condition() {
            public boolean holds() {
                return SplashScreen.phase == 3;
            }
        });
        // No music may start before the sound prompt is answered.
        assertEquals(0, TestSoundCard.started);

        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameMain.soundEnabled);
        assertEquals(24, ((GameMain) BaseScreen.sharedData).soundTextId);
        assertEquals("the title music plays", 20480, TestSoundCard.started);
        assertEquals(4, SplashScreen.phase);
        assertTrue("the prompt blinks", blinks());

        Phone.press(Phone.key(Canvas.UP));
        assertEquals("only fire leaves the title", 4, SplashScreen.phase);
        Phone.press(Phone.fire());
        Phone.waitForScreen(2);
        assertEquals(0, MenuScreen2.currentState);
        assertEquals("Seleziona", GameMain.strings[0]);
    }

    @Test
    public void theBoldFontKeepsEveryGlyphsInkAndGaps() throws Exception {
        Phone.start();
        TextFont plain = ResourceManager.getInstance().getSlot(0);
        TextFont bold = ResourceManager.getInstance().getSlot(1);
        Body[] plainGlyphs = (Body[]) Phone.field(TextFont.class, "glyphs").get(plain);
        Body[] boldGlyphs = (Body[]) Phone.field(TextFont.class, "glyphs").get(bold);
        // Every inked plain pixel must stay inked in bold, and a gap in an odd column must stay a
        // gap. Gaps in even columns are not checked, so column 1 must stay blank while column 2
        // may gain ink.
        for (int c = 0; c < 256; c++) {
            for (int y = 0; y < plain.height; y++) {
                for (int x = 0; x < plain.getGlyphWidth((byte) c); x++) {
                    byte ink = plain.pixels[y][Body.getPosX(plainGlyphs[c]) + x];
                    byte boldInk = bold.pixels[y][Body.getPosX(boldGlyphs[c]) + x];
                    if (ink != 0 || x % 2 == 1) {
                        assertEquals("glyph " + c + " row " + y + " column " + x, ink != 0, boldInk != 0);
                    }
                }
            }
        }
    }

    /** Whether the bottom right corner of the title, where the prompt is, changes over a second. */
    private static boolean blinks() throws Exception {
        // Takes 40 samples 30 ms apart. Each sample checks a box lineHeight rows tall and 40 px
        // wide for any white pixel, with alpha ignored.
        boolean on = false;
        boolean off = false;
        for (int i = 0; i < 40; i++) {
            int[] p = Phone.pixels();
            boolean lit = false;
            for (int y = GameMain.screenHeight - GameMain.lineHeight; y < GameMain.screenHeight; y++) {
                for (int x = GameMain.screenWidth - 40; x < GameMain.screenWidth; x++) {
                    lit |= (p[y * GameMain.screenWidth + x] & 0xffffff) == 0xffffff;
                }
            }
            on |= lit;
            off |= !lit;
            Phone.sleep(30);
        }
        // Both a lit and an unlit sample are needed, so a prompt that stays lit or stays dark
        // fails.
        return on && off;
    }
}
