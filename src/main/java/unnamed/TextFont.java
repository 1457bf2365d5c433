package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A bitmap font: a glyph atlas image and a table of 256 glyphs, one per byte value.
 * Resource layout: s16 line height; 256 x (u8 flag, s16 x, s16 y, s16 width) glyphs
 * in the atlas, all of the line height; then the atlas as an indexed PNG.
 */
public class TextFont extends JumpImageLoader {
    private Body[] glyphs;
    private short ascent;

    public void loadResource(int id, Raster target) {
        byte[] data = Resources.loadBytes(id);
        DataInputStream in = Resources.openStream(data, 0, data.length);
        try {
            ascent = in.readShort();
            glyphs = new Body[256];
            for (int i = 0; i < 256; i++) {
                glyphs[i] = new Body(this);
                glyphs[i].flag = in.readByte();
                Body.setPosX(glyphs[i], in.readShort());
                Body.setPosY(glyphs[i], in.readShort());
                Body.setWidth(glyphs[i], in.readShort());
            }
        } catch (Exception e) {
            // The read error goes on unchecked, carrying only its message.
            throw new RuntimeException(e.toString());
        }
        // The glyph table is 2 + 256 * 7 = 1794 bytes; the atlas PNG starts right after it.
        int offset = 2 + 256 * 7;
        decode(data, offset, data.length - offset);
    }

    /**
     * Magnifies the font by a whole factor; a pixel of index 2 (the bold font's half-pixel stroke)
     * fills only the first column of its magnified pixel.
     */
    public void setScale(int scale) {
        // Each scaled pixel copies source pixel (x / scale, y / scale). With scale 2, a pixel of
        // index 2 fills only even columns.
        byte[][] scaled = new byte[height * scale][width * scale];
        for (int y = 0; y < scaled.length; y++) {
            for (int x = 0; x < scaled[y].length; x++) {
                byte p = pixels[y / scale][x / scale];
                scaled[y][x] = p == 2 && x % scale > 0 ? 0 : p;
            }
        }
        pixels = scaled;
        width *= scale;
        height *= scale;
        // ascent is the glyph height drawGlyph() uses, so it is scaled with the atlas.
        ascent *= scale;
        for (int i = 0; i < 256; i++) {
            // The results are cut to short, like the values read.
            Body.setPosX(glyphs[i], (short) (Body.getPosX(glyphs[i]) * scale));
            Body.setPosY(glyphs[i], (short) (Body.getPosY(glyphs[i]) * scale));
            Body.setWidth(glyphs[i], (short) (Body.getWidth(glyphs[i]) * scale));
        }
    }

    public short getAscent() {
        return ascent;
    }

    public int getGlyphWidth(byte c) {
        // Masking maps negative bytes to glyphs 128 to 255.
        return Body.getWidth(glyphs[c & 0xff]);
    }

    /**
     * Sets the colour of the opaque pixels of the glyphs.
     */
    public void setColor(int rgb) {
        // Changes the current bank's palette in place; transparent entries stay 0, and every entry
        // keeps its alpha.
        int[] colors = getPalette();
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != 0) {
                colors[i] = (colors[i] & 0xff000000) | (rgb & 0xffffff);
            }
        }
    }

    public void drawGlyph(Raster raster, byte c, int x, int y, int flags) {
        Body glyph = glyphs[c & 0xff];
        raster.blitImage(this, x, y, Body.getPosX(glyph), Body.getPosY(glyph), Body.getWidth(glyph), ascent, flags, 1);
    }

    public void release() {
        destroy();
        glyphs = null;
    }

    public static Image cropImage(Image src, int x, int y, int w, int h) {
        return Image.createImage(src, x, y, w, h, 0);
    }
}
