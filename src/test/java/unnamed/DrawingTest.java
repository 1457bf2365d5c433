/*
 * Each test draws through one routine onto a fresh Raster, or onto a replacement GameMain.canvas.
 * It then reads the raster's pixel array, indexed as row * width + column, and checks single ARGB
 * words or compares two whole arrays. paint() puts a LineLayout on a full-screen raster, so two
 * layouts that should look alike can be compared pixel for pixel. menu() builds the five-entry
 * MenuView the menu test measures.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing rules the screens rest on: outlines, images, the fill effect, text and menus, drawn with
 * the game's own fonts and strings. The game's loop is ended first, so that the test alone draws.
 */
public class DrawingTest {

    @BeforeClass
    public static void start() {
        // The tests read GameMain.strings, the fonts and the screen sizes, so the main menu is
        // reached once before any of them runs.
        Phone.toMainMenu(0, false);
        GameScreen.instance.changeState(3);
        Phone.sleep(300);
    }

    /**
     * Reads the private field by reflection, and any reflection failure becomes an AssertionError,
     * so the test fails at that point.
     */
    static int[] pixels(Raster raster) {
        try {
            return (int[]) Phone.field(Raster.class, "pixels").get(raster);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void clippedOutlinesKeepTheirOwnEdges() {
        Raster raster = new Raster(20, 20);
        // The clip covers columns and rows 5 to 14. The outline's top and left edges at 0 fall
        // outside it, so columns and rows 5 must stay empty rather than gain a cut edge.
        raster.setClip(5, 5, 10, 10);
        raster.drawRect(0, 0, 8, 8, 0xffffffff, false);
        Rect rect = new Rect();
        rect.setBounds(0, 0, 8, 8);
        raster.drawRegion(rect, 0xffff0000, false);
        int[] p = pixels(raster);
        assertEquals("no edge along the clip", 0, p[6 * 20 + 5]);
        assertEquals("no edge along the clip", 0, p[5 * 20 + 6]);
        assertEquals("the right edge", 0xffff0000, p[6 * 20 + 8]);
        assertEquals("the bottom edge", 0xffff0000, p[8 * 20 + 6]);
    }

    @Test
    public void aFlippedImageCutBelowTheClipShowsItsLowerRows() {
        JumpImageLoader image = new JumpImageLoader();
        image.width = 1;
        image.height = 4;
        // Each row uses its own palette index, so the colour found on screen tells which source
        // row landed there.
        image.pixels = new byte[][] {{0}, {1}, {2}, {3}};
        image.palettes = new int[][] {{0xff000001, 0xff000002, 0xff000003, 0xff000004}};
        Raster raster = new Raster(1, 4);
        raster.setClip(0, 0, 1, 2);
        // With the flip value 2 and a clip of rows 0 and 1, those screen rows must show source
        // rows 3 and 2, colours 0xff000004 and 0xff000003.
        raster.blitImage(image, 0, 0, 0, 0, 1, 4, 2, 0);
        int[] p = pixels(raster);
        assertEquals(0xff000004, p[0]);
        assertEquals(0xff000003, p[1]);
    }

    @Test
    public void theFillEffectStaysOnItsBar() {
        GameMain.canvas = new Raster(GameMain.screenWidth, GameMain.screenHeight);
        GameMain.cameraX = GameMain.cameraY = 0;
        GameMain.fillActive = GameMain.drawFill = true;
        GameMain.fillPhase = 6;
        Rect bar = new Rect();
        // The bar covers columns 20 to 59 and rows 150 to 159. Pixel (30, 155) is inside it, and
        // (30, 100) lies 50 rows above it.
        bar.setBounds(20, 150, 40, 10);
        new GameMain().drawFillEffect(bar);
        int[] p = pixels(GameMain.canvas);
        assertTrue("the bar fills", p[155 * GameMain.screenWidth + 30] != 0);
        assertEquals("nothing far above it", 0, p[100 * GameMain.screenWidth + 30]);
    }

    @Test
    public void textWaitsForItsFontAndAlignsFromAnOffset() throws Exception {
        Constructor<ResourceManager> make = ResourceManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private constructor gives a ResourceManager with no font in its slots, so slot 0 has
        // ascent 0.
        ResourceManager none = make.newInstance();
        assertEquals("no font, no height", 0, none.getAscent((byte) 0));

        LineLayout early = new LineLayout(GameMain.screenRect);
        early.renderer.fonts = none;
        // This text is laid out while the font is missing. The font is added only afterwards, and
        // the paint must still match a layout made with the font present.
        early.loadText("Darren Shan".getBytes(), null);
        none.setSlot(0, ResourceManager.getInstance().getSlot(0));
        LineLayout ready = new LineLayout(GameMain.screenRect);
        ready.loadText("Darren Shan".getBytes(), null);
        assertArrayEquals("laid out once the font is there", paint(ready), paint(early));

        TextLayout text = new TextLayout(GameMain.screenRect);
        Raster plain = new Raster(GameMain.screenWidth, 20);
        Raster offset = new Raster(GameMain.screenWidth, 20);
        text.renderText(plain, 0, 0, "Shan".getBytes(), 0, 32);
        // In "Darren Shan", "Shan" starts at index 7, so rendering from offset 7 must give the
        // same pixels as rendering "Shan" from 0.
        text.renderText(offset, 0, 0, "Darren Shan".getBytes(), 7, 32);
        assertArrayEquals(pixels(plain), pixels(offset));
    }

    @Test
    public void anAlignedLineStaysInItsVerticallyCentredBlock() {
        LayoutStyle centred = new LayoutStyle(null);
        LineLayout plain = new LineLayout(GameMain.screenRect);
        plain.copyStyleTo(centred);
        // The plain layout gets the same flags, so the test compares only the effect of the "\7L="
        // prefix on the aligned text.
        centred.layoutFlags = 2 | 8;
        plain.setStyle(centred);
        plain.loadText("Darren\nShan".getBytes(), null);
        LineLayout aligned = new LineLayout(GameMain.screenRect);
        aligned.setStyle(centred);
        aligned.loadText("\7L=Darren\nShan".getBytes(), null);
        assertArrayEquals(paint(plain), paint(aligned));
    }

    static int[] paint(LineLayout layout) {
        Raster raster = new Raster(GameMain.screenWidth, GameMain.screenHeight);
        layout.paint(raster);
        return pixels(raster);
    }

    static MenuView menu(int visible, int mode) {
        int[] entries = {14, 15, 16, 17, 18};
        MenuView menu = new MenuView();
        menu.allocate(10, 6);
        menu.setVisibleCount(visible);
        menu.setRow(0, entries, null, -1, -1, entries.length, -1, -1, -1, -1);
        menu.setLayoutMode(mode);
        menu.setRowItems(0, entries, entries.length);
        return menu;
    }

    @Test
    public void menusPlaceTheirEntriesAndArrows() {
        MenuView row = menu(5, 1);
        // Layout mode 1 sets the next entry one screen-eighth past the first one's right edge, for
        // example 30 px on a 240 px screen.
        assertEquals("side by side", row.slots[0].x + row.slots[0].width + (GameMain.screenWidth >> 3), row.slots[1].x);
        row.paint(null, -1, 0);

        MenuView list = menu(3, 0);
        for (int i = 0; i < 4; i++) {
            // Four steps down from entry 0 reach entry 4. With three visible, the window must
            // start at index 2 and show entries 2 to 4.
            list.selectNext(0);
        }
        assertEquals("scrolled", 2, list.visibleIndices[0]);
        GameMain.canvas = new Raster(GameMain.screenWidth, GameMain.screenHeight);
        list.paint(null, 0, 0);
        int[] p = pixels(GameMain.canvas);
        int y = list.slotPositions[2].y;
        byte[] exit = GameMain.strings[18].getBytes();
        // The subtraction binds before the shift. This gives the left edge of entry 18's text,
        // centred at the wider of its two font widths, and any lit pixel left of it on that line
        // counts as an arrow.
        int left = GameMain.screenWidth - Math.max(GameMain.font.measureLine(exit, 0), GameMain.font.measureLine(exit, 1)) >> 1;
        boolean arrow = false;
        for (int r = y; r < y + GameMain.lineHeight; r++) {
            for (int x = 0; x < left; x++) {
                arrow |= p[r * GameMain.screenWidth + x] != 0;
            }
        }
        assertTrue("the arrows beside the selected entry", arrow);
    }
}
