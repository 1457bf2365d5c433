/*
 * Collects every resource in the id-keyed map entries and then writes the packs from it: main
 * fills the map from the font, texts, images, sounds, animation sets and levels, in that order,
 * and writePacks splits it by pack. The font is built first because Picture.text draws with the
 * static font. All animation files are read before writeImages because image sheets are shared
 * between sets. A later put with an existing id replaces the earlier data. Ids count in packs of
 * 1024, so 4096 is pack 4 entry 0, 12288 + n is pack 12 entry n, and level L starts at pack 17 +
 * L.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool: writes the resource packs /RP<n>.rp from the plain sources under data/.
 * Resource id i is entry (i & 0x3ff) of pack (i >> 10).
 * <ul>
 * <li>data/text/ID.txt: texts and comma tables, packed as they are;</li>
 * <li>data/font.txt: the bitmap font, packed as fonts 4096 (plain) and 4097 (bold);</li>
 * <li>data/images.txt: placeholder images, drawn from simple shapes and text;</li>
 * <li>data/sounds.txt: placeholder sounds, WAV tones, entry n of pack 12;</li>
 * <li>data/anim/*.txt: animation sets and the object catalog, with their placeholder images;</li>
 * <li>data/levels/L.txt: level L's tile map, objects and enemies (legend in data/levels/tiles.txt).</li>
 * </ul>
 * Usage: java tools/Packer.java DATA_DIR OUTPUT_DIR
 */
public class Packer {

    /**
     * Kept sorted by id, which writePacks needs to fill each pack in entry order.
     */
    static final Map<Integer, byte[]> entries = new TreeMap<>();
    static BitmapFont font;

    public static void main(String[] args) throws IOException {
        // args[0] is the data directory and args[1] the output directory; a missing argument
        // throws ArrayIndexOutOfBoundsException.
        File data = new File(args[0]);
        File out = new File(args[1]);
        font = new BitmapFont(lines(new File(data, "font.txt")));
        entries.put(4096, font.resource(false));
        entries.put(4097, font.resource(true));
        // Each file's name without ".txt" is its id, so "7.txt" becomes resource 7; its bytes go
        // in unchanged, and a non-numeric name throws NumberFormatException.
        for (File f : new File(data, "text").listFiles()) {
            entries.put(Integer.parseInt(f.getName().replace(".txt", "")), Files.readAllBytes(f.toPath()));
        }
        new Images().read(lines(new File(data, "images.txt")));
        for (String line : lines(new File(data, "sounds.txt"))) {
            // A sound line is "ENTRY FREQS MS": the entry within pack 12, the note frequencies
            // separated by commas, and the length of each note in milliseconds.
            String[] p = line.split("\\s+");
            entries.put(12288 + Integer.parseInt(p[0]), wav(p[1].split(","), Integer.parseInt(p[2])));
        }
        Animations animations = new Animations();
        // Files are read in name order, so tiles join the shared sheets in a fixed order, and that
        // order fixes their places in the sheet images.
        for (File f : sorted(new File(data, "anim"))) {
            animations.read(lines(f));
        }
        animations.writeImages();
        List<String> legend = lines(new File(data, "levels/tiles.txt"));
        // Levels must be numbered from 0 without gaps, since the loop stops at the first missing
        // file. Each level takes a whole pack: id 17408 + 1024 * L is pack 17 + L, with enemies at
        // entry 0, the map at 1 and objects at 2.
        for (int level = 0; new File(data, "levels/" + level + ".txt").exists(); level++) {
            new Level(legend).write(17408 + 1024 * level, lines(new File(data, "levels/" + level + ".txt")));
        }
        writePacks(out);
    }

    static List<File> sorted(File dir) {
        // Sorts by path name as text, so "10.txt" comes before "2.txt".
        List<File> files = new ArrayList<>(java.util.Arrays.asList(dir.listFiles()));
        java.util.Collections.sort(files);
        return files;
    }

    /** The lines of a source file, without comments (';') and empty lines. */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            // A ';' marks a comment only in the first column; kept lines are not trimmed.
            if (!line.trim().isEmpty() && !line.startsWith(";")) {
                result.add(line);
            }
        }
        return result;
    }

    /** Pack layout: u8 mode (1 = 4-byte sizes), u16 count, sizes, flags, s32 length, data. */
    static void writePacks(File out) throws IOException {
        out.mkdirs();
        // Entries are grouped by pack (id >> 10). Because ids arrive in ascending order, gaps
        // inside a pack can be filled with empty entries, e.g. ids 12288 and 12291 give pack 12
        // the entries [data, empty, empty, data].
        Map<Integer, List<byte[]>> packs = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            List<byte[]> pack = packs.computeIfAbsent(e.getKey() >> 10, k -> new ArrayList<>());
            while (pack.size() < (e.getKey() & 0x3ff)) {
                pack.add(new byte[0]);
            }
            pack.add(e.getValue());
        }
        for (Map.Entry<Integer, List<byte[]>> p : packs.entrySet()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            List<byte[]> pack = p.getValue();
            s.writeByte(1);
            // writeChar writes the count as an unsigned 16-bit value; one zero flag byte per entry
            // follows the sizes, and the s32 length is the sum of all entry sizes.
            s.writeChar(pack.size());
            int length = 0;
            for (byte[] e : pack) {
                s.writeInt(e.length);
                length += e.length;
            }
            s.write(new byte[pack.size()]);
            s.writeInt(length);
            for (byte[] e : pack) {
                s.write(e);
            }
            // The whole pack is built in memory, then written to its own file, e.g. pack 12 to
            // RP12.rp.
            try (FileOutputStream f = new FileOutputStream(new File(out, "RP" + p.getKey() + ".rp"))) {
                f.write(bytes.toByteArray());
            }
        }
    }

    /** A mono 8-bit 8 kHz WAV of square-wave notes (frequencies in Hz, 0 = rest). */
    static byte[] wav(String[] notes, int noteMs) throws IOException {
        int rate = 8000;
        // Samples per note: at 8000 Hz a 150 ms note gives 1200 samples.
        int per = rate * noteMs / 1000;
        byte[] samples = new byte[per * notes.length];
        for (int n = 0; n < notes.length; n++) {
            int freq = Integer.parseInt(notes[n]);
            for (int i = 0; i < per; i++) {
                // Square wave: the level flips every rate / (2 * freq) samples, so at 400 Hz it
                // stays 10 samples at 168, then 10 at 88. Rests hold 128, the midpoint of unsigned
                // 8-bit samples.
                boolean high = freq > 0 && (i * freq * 2 / rate) % 2 == 0;
                samples[n * per + i] = (byte) (freq == 0 ? 128 : high ? 168 : 88);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        s.writeBytes("RIFF");
        // DataOutputStream writes big-endian, while WAV fields are little-endian, hence
        // reverseBytes; the RIFF size 36 + data counts every byte after that field.
        s.writeInt(Integer.reverseBytes(36 + samples.length));
        s.writeBytes("WAVEfmt ");
        s.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM) and 1 channel are followed by the sample rate, a byte rate equal to it
        // and a block size of 1, since each sample is one 8-bit byte.
        s.writeShort(Short.reverseBytes((short) 1));
        s.writeShort(Short.reverseBytes((short) 1));
        s.writeInt(Integer.reverseBytes(rate));
        s.writeInt(Integer.reverseBytes(rate));
        s.writeShort(Short.reverseBytes((short) 1));
        s.writeShort(Short.reverseBytes((short) 8));
        s.writeBytes("data");
        s.writeInt(Integer.reverseBytes(samples.length));
        s.write(samples);
        return bytes.toByteArray();
    }

    /** An image of palette indices; colour 0 of the palette is transparent. */
    static class Picture {
        final int width;
        final int height;
        final byte[] pixels;
        /**
         * May be shared: Animations gives every tile of a sheet the sheet's palette list, so an
         * index means the same colour across those tiles.
         */
        final List<Integer> palette;

        Picture(int width, int height) {
            this(width, height, new ArrayList<Integer>());
        }

        Picture(int width, int height, List<Integer> palette) {
            this.width = width;
            this.height = height;
            this.pixels = new byte[width * height];
            this.palette = palette;
            // Index 0 is the colour 0, whose alpha is 0; it is added only once even when the list
            // is shared.
            if (palette.isEmpty()) {
                palette.add(0);
            }
        }

        /**
         * "-" maps to index 0. Any other RRGGBB is made opaque and looked up, so "ff0000" becomes
         * 0xffff0000, is appended on first use and reuses that index afterwards. Indices above 127
         * wrap when cast to byte, but their low 8 bits are kept.
         */
        int color(String rgb) {
            if (rgb.equals("-")) {
                return 0;
            }
            int argb = 0xff000000 | Integer.parseInt(rgb, 16);
            int i = palette.indexOf(argb);
            if (i < 0) {
                palette.add(argb);
                i = palette.size() - 1;
            }
            return i;
        }

        /**
         * Clipped to the picture, so negative or overhanging rectangles draw only their visible
         * part, and a width or height of 0 or less draws nothing.
         */
        void fill(int x, int y, int w, int h, int c) {
            for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
                for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
                    pixels[j * width + i] = (byte) c;
                }
            }
        }

        void frame(int x, int y, int w, int h, int c) {
            // Four one-pixel edges; the corner pixels are drawn twice.
            fill(x, y, w, 1, c);
            fill(x, y + h - 1, w, 1, c);
            fill(x, y, 1, h, c);
            fill(x + w - 1, y, 1, h, c);
        }

        void ellipse(int x, int y, int w, int h, int c) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // Each pixel centre is scaled into a unit box centred on 0 and kept if it lies
                    // within radius 0.5, so the ellipse touches the middle of each side of the
                    // box.
                    double dx = (i + 0.5) / w - 0.5;
                    double dy = (j + 0.5) / h - 0.5;
                    if (dx * dx + dy * dy <= 0.25) {
                        fill(x + i, y + j, 1, 1, c);
                    }
                }
            }
        }

        /** A triangle pointing up (dir 0), down (1), left (2) or right (3) in the box. */
        void triangle(int x, int y, int w, int h, int dir, int c) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    boolean in;
                    switch (dir) {
                        // For dir 0 the allowed half-width grows linearly with the row, checked as
                        // |2i+1-w|*h <= (2j+1)*w without division; with w = h = 4, row 0 keeps
                        // columns 1 and 2 and row 3 keeps all four. The other directions mirror or
                        // transpose this test.
                        case 0: in = Math.abs(2 * i + 1 - w) * h <= (2 * j + 1) * w; break;
                        case 1: in = Math.abs(2 * i + 1 - w) * h <= (2 * (h - j) - 1) * w; break;
                        case 2: in = Math.abs(2 * j + 1 - h) * w <= (2 * i + 1) * h; break;
                        default: in = Math.abs(2 * j + 1 - h) * w <= (2 * (w - i) - 1) * h; break;
                    }
                    if (in) {
                        fill(x + i, y + j, 1, 1, c);
                    }
                }
            }
        }

        /** Text in the bitmap font at a scale; x = -1 centres it. */
        void text(int x, int y, int scale, String s, int c) {
            if (x == -1) {
                // Centring uses the font's width of s, which counts one gap column between glyphs.
                x = (width - font.width(s) * scale) / 2;
            }
            for (char ch : s.toCharArray()) {
                boolean[][] g = font.glyphs[ch & 0xff];
                // Characters without a glyph are skipped and do not move x; each drawn glyph
                // advances x by its width plus one gap column, times scale.
                if (g == null) {
                    continue;
                }
                for (int j = 0; j < g.length; j++) {
                    for (int i = 0; i < g[j].length; i++) {
                        if (g[j][i]) {
                            fill(x + i * scale, y + j * scale, scale, scale, c);
                        }
                    }
                }
                x += (g[0].length + 1) * scale;
            }
        }

        /** Draws a shape line: "rect|border|oval X Y W H COLOR", "tri X Y W H DIR COLOR", "text X Y SCALE COLOR words". */
        void draw(String line) throws IOException {
            String[] p = line.trim().split("\\s+");
            if (p[0].equals("text")) {
                // The sixth field of a split limited to 6 holds the rest of the line, so the words
                // keep their inner spaces; p[4] is the colour.
                text(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), line.trim().split("\\s+", 6)[5], color(p[4]));
                return;
            }
            int x = Integer.parseInt(p[1]);
            int y = Integer.parseInt(p[2]);
            int w = Integer.parseInt(p[3]);
            int h = Integer.parseInt(p[4]);
            switch (p[0]) {
                case "rect": fill(x, y, w, h, color(p[5])); break;
                case "border": frame(x, y, w, h, color(p[5])); break;
                case "oval": ellipse(x, y, w, h, color(p[5])); break;
                case "tri": triangle(x, y, w, h, Integer.parseInt(p[5]), color(p[6])); break;
                default: throw new IOException("unknown shape: " + line);
            }
        }

        byte[] png() throws IOException {
            int[] colors = new int[palette.size()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = palette.get(i);
            }
            return Packer.png(width, height, pixels, colors);
        }
    }

    /** An indexed (colour type 3, 8-bit) PNG; palette entries with alpha 0 are transparent. */
    static byte[] png(int width, int height, byte[] pixels, int[] colors) throws IOException {
        // PNG palettes hold at most 256 entries.
        if (colors.length > 256) {
            throw new IOException("more than 256 colours");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        s.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods 0.
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(s, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[colors.length * 3];
        byte[] trns = new byte[colors.length];
        for (int i = 0; i < colors.length; i++) {
            plte[i * 3] = (byte) (colors[i] >> 16);
            plte[i * 3 + 1] = (byte) (colors[i] >> 8);
            plte[i * 3 + 2] = (byte) colors[i];
            // tRNS holds each entry's alpha, so palette colour 0 is fully transparent and every
            // colour from color() is opaque.
            trns[i] = (byte) (colors[i] >>> 24);
        }
        chunk(s, "PLTE", plte);
        chunk(s, "tRNS", trns);
        // Each row gets a leading filter byte, left at 0 (no filter), followed by its width pixel
        // indices.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Deflates until the compressor reports finished, since one call may not fit all the
        // output in buf.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        chunk(s, "IDAT", z.toByteArray());
        chunk(s, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * PNG chunk: length, type, data, then a CRC-32 over the type and data only; the int cast keeps
     * the CRC's low 32 bits.
     */
    static void chunk(DataOutputStream s, String type, byte[] data) throws IOException {
        s.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        s.write(t);
        s.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        s.writeInt((int) crc.getValue());
    }

    /**
     * The bitmap font of data/font.txt: "char N" then rows of '#' and '.'.
     * Resource: s16 height; 256 x (u8 flag, s16 x, s16 y, s16 width); the atlas PNG.
     * The bold font widens each stroke by a half pixel: index 2, which TextFont.setScale draws on the left half;
     * it has a colour of its own, since JumpImageLoader finds the index of a pixel by its colour.
     */
    static class BitmapFont {
        /**
         * Indexed by character code 0 to 255; null where a character has no glyph.
         */
        final boolean[][][] glyphs = new boolean[256][][];
        /**
         * Set to the row count of the last glyph read, so all glyphs must have that same height.
         */
        int rows;

        BitmapFont(List<String> lines) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("char ")) {
                    int code = Integer.parseInt(lines.get(i).substring(5).trim());
                    List<boolean[]> glyph = new ArrayList<>();
                    // Rows are consumed here by advancing i, so the outer loop resumes at the next
                    // "char" line; lines before the first "char" are ignored.
                    while (i + 1 < lines.size() && !lines.get(i + 1).startsWith("char ")) {
                        String row = lines.get(++i).trim();
                        boolean[] r = new boolean[row.length()];
                        for (int k = 0; k < r.length; k++) {
                            r[k] = row.charAt(k) == '#';
                        }
                        glyph.add(r);
                    }
                    glyphs[code] = glyph.toArray(new boolean[0][]);
                    rows = glyph.size();
                }
            }
        }

        /**
         * Each known glyph adds its width plus one gap, and the trailing gap is removed: two
         * 5-wide glyphs give 6 + 6 - 1 = 11, and an empty string gives 0.
         */
        int width(String s) {
            int w = 0;
            for (char ch : s.toCharArray()) {
                if (glyphs[ch & 0xff] != null) {
                    w += glyphs[ch & 0xff][0].length + 1;
                }
            }
            return Math.max(0, w - 1);
        }

        byte[] resource(boolean bold) throws IOException {
            int atlasWidth = 0;
            for (boolean[][] g : glyphs) {
                if (g != null) {
                    // Bold glyphs are one column wider, to hold the extra half pixel.
                    atlasWidth += g[0].length + (bold ? 1 : 0);
                }
            }
            byte[] pixels = new byte[atlasWidth * rows];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            s.writeShort(rows);
            int x = 0;
            for (int code = 0; code < 256; code++) {
                boolean[][] g = glyphs[code];
                int w = g == null ? 0 : g[0].length + (bold ? 1 : 0);
                // Each of the 256 records holds flag 1 if the glyph exists, its x in the atlas, y
                // 0 and its width. Missing glyphs get flag 0 and width 0, so x does not move.
                // Glyphs 3 and 5 wide sit at x 0 and 3, or at 0 and 4 in bold.
                s.writeByte(g == null ? 0 : 1);
                s.writeShort(x);
                s.writeShort(0);
                s.writeShort(w);
                for (int j = 0; g != null && j < rows; j++) {
                    for (int i = 0; i < g[j].length; i++) {
                        if (g[j][i]) {
                            // Set pixels get index 1. In bold the pixel to the right gets 2, and
                            // because columns run left to right, a set neighbour later overwrites
                            // that 2 with 1, so 2 stays only to the right of a stroke's last
                            // pixel.
                            pixels[j * atlasWidth + x + i] = 1;
                            if (bold) {
                                pixels[j * atlasWidth + x + i + 1] = 2;
                            }
                        }
                    }
                }
                x += w;
            }
            // Palette: index 0 transparent, 1 opaque white, 2 the bold colour.
            s.write(png(atlasWidth, rows, pixels, new int[] {0, 0xffffffff, 0xfffffffe}));
            return bytes.toByteArray();
        }
    }

    /**
     * Placeholder images of data/images.txt: "image ID WIDTH HEIGHT BACKGROUND", then shapes:
     * "rect|border|oval X Y W H COLOR", "tri X Y W H DIR COLOR", "text X Y SCALE COLOR words...".
     * Colours are RRGGBB, or '-' for transparent.
     */
    static class Images {
        /**
         * Each "image" line first stores the picture before it, then starts a new one filled with
         * its background, and the last picture is stored after the loop. A background of '-'
         * leaves the picture transparent, and a repeated id replaces the earlier image.
         */
        void read(List<String> lines) throws IOException {
            Picture picture = null;
            int id = 0;
            for (String line : lines) {
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("image")) {
                    if (picture != null) {
                        entries.put(id, picture.png());
                    }
                    id = Integer.parseInt(p[1]);
                    picture = new Picture(Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                    picture.fill(0, 0, picture.width, picture.height, picture.color(p[4]));
                } else {
                    picture.draw(line);
                }
            }
            if (picture != null) {
                entries.put(id, picture.png());
            }
        }
    }

    /**
     * Animation sets (AnimationSet) and the object catalog (SpriteLoader), and the images of their tiles.
     * "set DATA_ID [catalog]"; "layer IMAGE_ID" starts the set's next image layer (an image already made by
     * another set is shared); "bank COLOR=COLOR ..." adds a palette bank to the layer's image;
     * "tile NAME W H" then shape lines draw a tile of the layer; "anim" starts the next animation;
     * "frame W H DX DY [HX HY HW HH AX AY] TILE@X,Y[!] ...": a frame's size, step, hitbox, anchor (not in the
     * catalog) and the tiles drawn in it (! mirrored).
     */
    static class Animations {
        /**
         * x and y give the tile's place in the sheet image; layout sets them.
         */
        static class Tile {
            String name;
            Picture picture;
            int x;
            int y;
        }

        static class Sheet {
            final List<Integer> palette = new ArrayList<>();
            final List<Tile> tiles = new ArrayList<>();
            /**
             * Each bank string is a list of FROM=TO colour swaps.
             */
            final List<String> banks = new ArrayList<>();
        }

        /**
         * Keyed by image id and kept across read calls, so a layer named by several sets is one
         * sheet, and all its tiles end up in one image.
         */
        final Map<Integer, Sheet> sheets = new TreeMap<>();

        /**
         * Everything read in one call is written under the last "set" id; main calls read once per
         * file. Output: u8 layer count; per layer a u16 tile count and each tile's x, y, width and
         * height; a u16 animation count; per animation a u16 frame count and the first frame's
         * width and height; then per frame a u16 tile count, the frame's numbers and its tiles.
         */
        void read(List<String> lines) throws IOException {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frames);
            List<Sheet> layers = new ArrayList<>();
            List<List<String>> anims = new ArrayList<>();
            int id = 0;
            boolean catalog = false;
            Tile tile = null;
            for (String line : lines) {
                String[] p = line.trim().split("\\s+");
                switch (p[0]) {
                    case "set":
                        id = Integer.parseInt(p[1]);
                        catalog = p.length > 2;
                        break;
                    case "layer":
                        layers.add(sheets.computeIfAbsent(Integer.parseInt(p[1]), k -> new Sheet()));
                        break;
                    case "bank":
                        layers.get(layers.size() - 1).banks.add(line.trim().substring(5));
                        break;
                    case "tile":
                        Sheet sheet = layers.get(layers.size() - 1);
                        tile = new Tile();
                        tile.name = p[1];
                        // Tiles share the sheet's palette, so writeImages can copy their pixel
                        // indices into the sheet image unchanged.
                        tile.picture = new Picture(Integer.parseInt(p[2]), Integer.parseInt(p[3]), sheet.palette);
                        sheet.tiles.add(tile);
                        break;
                    case "anim":
                        anims.add(new ArrayList<String>());
                        break;
                    case "frame":
                        anims.get(anims.size() - 1).add(line.trim());
                        break;
                    default:
                        // Any other line is a shape drawn into the tile started last.
                        tile.picture.draw(line);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            s.writeByte(layers.size());
            for (Sheet sheet : layers) {
                // Tiles are placed in list order, and adding tiles never moves earlier ones, so a
                // sheet laid out again for a later set keeps the positions already written for
                // earlier sets.
                layout(sheet);
                s.writeShort(sheet.tiles.size());
                for (Tile t : sheet.tiles) {
                    s.writeShort(t.x);
                    s.writeShort(t.y);
                    s.writeShort(t.picture.width);
                    s.writeShort(t.picture.height);
                }
            }
            s.writeShort(anims.size());
            for (List<String> anim : anims) {
                String[] first = anim.get(0).split("\\s+");
                s.writeShort(anim.size());
                s.writeShort(Integer.parseInt(first[1]));
                s.writeShort(Integer.parseInt(first[2]));
                for (String frame : anim) {
                    String[] p = frame.split("\\s+");
                    int numbers = catalog ? 5 : 11;
                    s.writeShort(p.length - numbers);
                    for (int i = 1; i < numbers; i++) {
                        s.writeShort(Integer.parseInt(p[i]));
                    }
                    for (int i = numbers; i < p.length; i++) {
                        // "wall@8,16!" splits into the name wall, x 8 and y 16; the trailing '!'
                        // marks the tile as mirrored.
                        String[] cell = p[i].split("[@,!]");
                        int layer = 0;
                        // The first layer holding a tile of that name is used; a name found in
                        // none runs past the last layer and throws IndexOutOfBoundsException.
                        while (indexOf(layers.get(layer), cell[0]) < 0) {
                            layer++;
                        }
                        s.writeShort(Integer.parseInt(cell[1]));
                        s.writeShort(Integer.parseInt(cell[2]));
                        s.writeShort(indexOf(layers.get(layer), cell[0]));
                        s.writeByte(p[i].endsWith("!") ? 1 : 0);
                        s.writeByte(layer);
                    }
                }
            }
            entries.put(id, bytes.toByteArray());
        }

        static int indexOf(Sheet sheet, String name) {
            for (int i = 0; i < sheet.tiles.size(); i++) {
                if (sheet.tiles.get(i).name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        /** Places a sheet's tiles in rows at most 256 pixels wide. */
        static void layout(Sheet sheet) {
            // A tile starts a new row if it would pass 256 pixels, unless it is first in its row.
            // Widths 100, 100 and 100 go to x 0 and 100 of row 0, then to x 0 of the next row,
            // which starts below the tallest tile of the first.
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (Tile t : sheet.tiles) {
                if (x > 0 && x + t.picture.width > 256) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                t.x = x;
                t.y = y;
                x += t.picture.width;
                rowHeight = Math.max(rowHeight, t.picture.height);
            }
        }

        void writeImages() throws IOException {
            for (Map.Entry<Integer, Sheet> e : sheets.entrySet()) {
                Sheet sheet = e.getValue();
                // Width and height start at 1, so a sheet without tiles still makes a 1 by 1
                // image.
                int width = 1;
                int height = 1;
                for (Tile t : sheet.tiles) {
                    width = Math.max(width, t.x + t.picture.width);
                    height = Math.max(height, t.y + t.picture.height);
                }
                byte[] pixels = new byte[width * height];
                for (Tile t : sheet.tiles) {
                    for (int j = 0; j < t.picture.height; j++) {
                        System.arraycopy(t.picture.pixels, j * t.picture.width, pixels, (t.y + j) * width + t.x, t.picture.width);
                    }
                }
                int n = sheet.palette.size();
                // The palette is repeated once for the base and once per bank, so with 3 colours
                // and 1 bank, indices 3 to 5 are bank 1. Each FROM=TO swap changes FROM's entry in
                // that bank's copy only, while pixels keep their base indices. More than 256
                // colours in total makes png fail.
                int[] colors = new int[n * (1 + sheet.banks.size())];
                for (int b = 0; b <= sheet.banks.size(); b++) {
                    for (int i = 0; i < n; i++) {
                        colors[b * n + i] = sheet.palette.get(i);
                    }
                    if (b > 0) {
                        for (String swap : sheet.banks.get(b - 1).trim().split("\\s+")) {
                            String[] c = swap.split("=");
                            int from = sheet.palette.indexOf(0xff000000 | Integer.parseInt(c[0], 16));
                            colors[b * n + from] = 0xff000000 | Integer.parseInt(c[1], 16);
                        }
                    }
                }
                entries.put(e.getKey(), png(width, height, pixels, colors));
            }
        }
    }

    /**
     * A level: "map" then its rows of tile characters (legend: "CHAR TILE_ID TERRAIN_HEX"),
     * "layer" then the objects of the next Stage layer ("SPRITE_ID KIND X Y"),
     * "enemies" then "X Y W H ROW COLUMN KIND MIRRORED FRAME DISABLED VISIBLE".
     */
    static class Level {
        /**
         * Maps a map character to its tile id and its terrain value, the latter read as hex.
         */
        final Map<Character, int[]> legend = new TreeMap<>();

        Level(List<String> lines) {
            for (String line : lines) {
                String[] p = line.trim().split("\\s+");
                legend.put(p[0].charAt(0), new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2], 16)});
            }
        }

        void write(int id, List<String> lines) throws IOException {
            List<String> map = new ArrayList<>();
            List<List<String>> layers = new ArrayList<>();
            List<String> enemies = new ArrayList<>();
            List<String> part = null;
            // Each line goes to the section named by the last header, and each "layer" header
            // opens a new object list.
            for (String line : lines) {
                String t = line.trim();
                if (t.equals("map")) {
                    part = map;
                } else if (t.equals("layer")) {
                    layers.add(part = new ArrayList<String>());
                } else if (t.equals("enemies")) {
                    part = enemies;
                } else {
                    part.add(t);
                }
            }
            int rows = map.size();
            int cols = map.get(0).length();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(bytes);
            // Map record (entry 1): u16 cols, u16 rows and an s32 0, then two planes of u16 values
            // per cell, first all tile ids row by row, then all terrain values; a 3 by 2 map gives
            // 12 shorts. Every row must match the first row's length, and a character missing from
            // the legend throws NullPointerException.
            s.writeShort(cols);
            s.writeShort(rows);
            s.writeInt(0);
            for (int k = 0; k < 2; k++) {
                for (String row : map) {
                    if (row.length() != cols) {
                        throw new IOException("level " + id + ": rows of different lengths");
                    }
                    for (char c : row.toCharArray()) {
                        s.writeShort(legend.get(c)[k]);
                    }
                }
            }
            entries.put(id + 1, bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            s = new DataOutputStream(bytes);
            s.writeShort(cols);
            s.writeShort(rows);
            // Objects record (entry 2): u8 layer count; per layer a u16 object count, then each
            // object's u16 sprite id, u8 kind, and x and y as s32.
            s.writeByte(layers.size());
            for (List<String> layer : layers) {
                s.writeShort(layer.size());
                for (String cell : layer) {
                    String[] p = cell.split("\\s+");
                    s.writeShort(Integer.parseInt(p[0]));
                    s.writeByte(Integer.parseInt(p[1]));
                    s.writeInt(Integer.parseInt(p[2]));
                    s.writeInt(Integer.parseInt(p[3]));
                }
            }
            entries.put(id + 2, bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            s = new DataOutputStream(bytes);
            // Enemies record (entry 0): a u16 count, then 26 bytes per enemy. X, Y, W and H are
            // written as shorts and ROW to DISABLED as bytes. Ten zero bytes follow, written as a
            // byte, 5 bytes and two shorts, then VISIBLE and a final zero byte.
            s.writeShort(enemies.size());
            for (String enemy : enemies) {
                String[] p = enemy.split("\\s+");
                for (int i = 0; i < 4; i++) {
                    s.writeShort(Integer.parseInt(p[i]));
                }
                for (int i = 4; i < 10; i++) {
                    s.writeByte(Integer.parseInt(p[i]));
                }
                s.writeByte(0);
                s.write(new byte[5]);
                s.writeShort(0);
                s.writeShort(0);
                s.writeByte(Integer.parseInt(p[10]));
                s.writeByte(0);
            }
            entries.put(id, bytes.toByteArray());
        }
    }
}
