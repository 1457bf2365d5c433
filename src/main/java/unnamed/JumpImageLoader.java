package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An indexed-colour image, as Raster.blitImage draws it: rows of palette indices
 * and an ARGB palette. The palette of an indexed PNG may hold several banks of
 * the colours the pixels use; setPaletteBank(i) draws the image with bank i.
 */
public class JumpImageLoader {
    public int width;
    public int height;

    protected byte[][] pixels;
    protected int[][] palettes;
    private int bank;

    /**
     * Loads image id; palette, if not null, is swapped into the PNG's PLTE chunk.
     */
    public void loadImage(int id, byte[] palette) {
        byte[] data = Resources.loadBytes(id);
        // The palette is swapped before decoding, so both the image and readPalette() see the new
        // PLTE.
        Resources.swapSegment(data, 0, palette);
        decode(data, 0, data.length);
    }

    protected void decode(byte[] data, int offset, int length) {
        Image img = Resources.createImage(data, offset, length);
        width = img.getWidth();
        height = img.getHeight();
        int[] rgb = new int[width * height];
        img.getRGB(rgb, 0, width, 0, 0, width, height);
        int[] colors = readPalette(data, offset);
        int count = colors.length;
        int used = 0;
        pixels = new byte[height][width];
        for (int i = 0; i < rgb.length; i++) {
            // Fully transparent pixels become 0, as readPalette() does for transparent entries, so
            // the two match.
            int c = (rgb[i] >>> 24) == 0 ? 0 : rgb[i];
            int index = 0;
            while (index < count && colors[index] != c) {
                index++;
            }
            // A colour missing from the palette is added at the end; the array grows 16 entries at
            // a time.
            if (index == count) {
                if (count == colors.length) {
                    int[] grown = new int[count + 16];
                    System.arraycopy(colors, 0, grown, 0, count);
                    colors = grown;
                }
                colors[count++] = c;
            }
            if (index >= used) {
                used = index + 1;
            }
            // Stored as a byte: index 200 reads back as -56 unless it is masked with 0xff.
            pixels[i / width][i % width] = (byte) index;
        }
        // used is the highest index any pixel uses plus one. Example: 32 entries with pixels using
        // 0 to 7 give 4 banks of 8, bank i being entries i*8 to i*8+7; entries beyond whole banks
        // are dropped. An image with no pixels gets one empty bank.
        int banks = used == 0 ? 1 : count / used;
        palettes = new int[banks][used];
        for (int i = 0; i < banks; i++) {
            System.arraycopy(colors, i * used, palettes[i], 0, used);
        }
        bank = 0;
    }

    /**
     * Reads the PLTE and tRNS chunks of a PNG; fully transparent entries become 0.
     */
    private static int[] readPalette(byte[] data, int offset) {
        int[] colors = new int[0];
        // Skips the 8-byte PNG signature.
        int p = offset + 8;
        while (p + 8 <= data.length) {
            int len = readInt(data, p);
            int type = readInt(data, p + 4);
            // Each chunk holds a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the
            // next chunk starts len + 4 bytes after the data.
            p += 8;
            if (type == 0x504c5445) { // PLTE
                colors = new int[len / 3];
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = 0xff000000 | (data[p + i * 3] & 0xff) << 16
                            | (data[p + i * 3 + 1] & 0xff) << 8 | (data[p + i * 3 + 2] & 0xff);
                }
            } else if (type == 0x74524e53) { // tRNS
                // Only entries listed in tRNS get an alpha; the rest stay opaque.
                for (int i = 0; i < len && i < colors.length; i++) {
                    int a = data[p + i] & 0xff;
                    colors[i] = a == 0 ? 0 : (a << 24) | (colors[i] & 0xffffff);
                }
            } else if (type == 0x49454e44) { // IEND
                break;
            }
            p += len + 4;
        }
        return colors;
    }

    private static int readInt(byte[] data, int p) {
        return (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | (data[p + 3] & 0xff);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[][] getPixelIndices() {
        return pixels;
    }

    /**
     * @return the palette of the current bank.
     */
    public int[] getPalette() {
        return palettes[bank];
    }

    /**
     * Must be below the number of banks decode() found, since getPalette() indexes with it.
     */
    public void setPaletteBank(int bank) {
        this.bank = bank;
    }

    public void destroy() {
        pixels = null;
        palettes = null;
    }
}
