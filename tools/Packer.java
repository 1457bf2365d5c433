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
 * <li>data/sounds.txt: placeholder sounds, WAV tones, entry n of pack 12.</li>
 * </ul>
 * Usage: java tools/Packer.java DATA_DIR OUTPUT_DIR
 */
public class Packer {

    static final Map<Integer, byte[]> entries = new TreeMap<>();
    static BitmapFont font;

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        font = new BitmapFont(lines(new File(data, "font.txt")));
        entries.put(4096, font.resource(false));
        entries.put(4097, font.resource(true));
        for (File f : new File(data, "text").listFiles()) {
            entries.put(Integer.parseInt(f.getName().replace(".txt", "")), Files.readAllBytes(f.toPath()));
        }
        new Images().read(lines(new File(data, "images.txt")));
        for (String line : lines(new File(data, "sounds.txt"))) {
            String[] p = line.split("\\s+");
            entries.put(12288 + Integer.parseInt(p[0]), wav(p[1].split(","), Integer.parseInt(p[2])));
        }
        writePacks(out);
    }

    /** The lines of a source file, without comments (';') and empty lines. */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            if (!line.trim().isEmpty() && !line.startsWith(";")) {
                result.add(line);
            }
        }
        return result;
    }

    /** Pack layout: u8 mode (1 = 4-byte sizes), u16 count, sizes, flags, s32 length, data. */
    static void writePacks(File out) throws IOException {
        out.mkdirs();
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
            try (FileOutputStream f = new FileOutputStream(new File(out, "RP" + p.getKey() + ".rp"))) {
                f.write(bytes.toByteArray());
            }
        }
    }

    /** A mono 8-bit 8 kHz WAV of square-wave notes (frequencies in Hz, 0 = rest). */
    static byte[] wav(String[] notes, int noteMs) throws IOException {
        int rate = 8000;
        int per = rate * noteMs / 1000;
        byte[] samples = new byte[per * notes.length];
        for (int n = 0; n < notes.length; n++) {
            int freq = Integer.parseInt(notes[n]);
            for (int i = 0; i < per; i++) {
                boolean high = freq > 0 && (i * freq * 2 / rate) % 2 == 0;
                samples[n * per + i] = (byte) (freq == 0 ? 128 : high ? 168 : 88);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        s.writeBytes("RIFF");
        s.writeInt(Integer.reverseBytes(36 + samples.length));
        s.writeBytes("WAVEfmt ");
        s.writeInt(Integer.reverseBytes(16));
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
        final List<Integer> palette = new ArrayList<>();

        Picture(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new byte[width * height];
            palette.add(0);
        }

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

        void fill(int x, int y, int w, int h, int c) {
            for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
                for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
                    pixels[j * width + i] = (byte) c;
                }
            }
        }

        void frame(int x, int y, int w, int h, int c) {
            fill(x, y, w, 1, c);
            fill(x, y + h - 1, w, 1, c);
            fill(x, y, 1, h, c);
            fill(x + w - 1, y, 1, h, c);
        }

        void ellipse(int x, int y, int w, int h, int c) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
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
                x = (width - font.width(s) * scale) / 2;
            }
            for (char ch : s.toCharArray()) {
                boolean[][] g = font.glyphs[ch & 0xff];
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
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(s, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[colors.length * 3];
        byte[] trns = new byte[colors.length];
        for (int i = 0; i < colors.length; i++) {
            plte[i * 3] = (byte) (colors[i] >> 16);
            plte[i * 3 + 1] = (byte) (colors[i] >> 8);
            plte[i * 3 + 2] = (byte) colors[i];
            trns[i] = (byte) (colors[i] >>> 24);
        }
        chunk(s, "PLTE", plte);
        chunk(s, "tRNS", trns);
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        chunk(s, "IDAT", z.toByteArray());
        chunk(s, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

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
     */
    static class BitmapFont {
        final boolean[][][] glyphs = new boolean[256][][];
        int rows;

        BitmapFont(List<String> lines) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("char ")) {
                    int code = Integer.parseInt(lines.get(i).substring(5).trim());
                    List<boolean[]> glyph = new ArrayList<>();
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
                s.writeByte(g == null ? 0 : 1);
                s.writeShort(x);
                s.writeShort(0);
                s.writeShort(w);
                for (int j = 0; g != null && j < rows; j++) {
                    for (int i = 0; i < g[j].length; i++) {
                        if (g[j][i]) {
                            pixels[j * atlasWidth + x + i] = 1;
                            if (bold) {
                                pixels[j * atlasWidth + x + i + 1] = 1;
                            }
                        }
                    }
                }
                x += w;
            }
            s.write(png(atlasWidth, rows, pixels, new int[] {0, 0xffffffff}));
            return bytes.toByteArray();
        }
    }

    /**
     * Placeholder images of data/images.txt: "image ID WIDTH HEIGHT BACKGROUND", then shapes:
     * "rect|frame|oval X Y W H COLOR", "tri X Y W H DIR COLOR", "text X Y SCALE COLOR words...".
     * Colours are RRGGBB, or '-' for transparent.
     */
    static class Images {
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
                } else if (p[0].equals("text")) {
                    String text = line.trim().split("\\s+", 6)[5];
                    picture.text(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), text, picture.color(p[4]));
                } else {
                    int x = Integer.parseInt(p[1]);
                    int y = Integer.parseInt(p[2]);
                    int w = Integer.parseInt(p[3]);
                    int h = Integer.parseInt(p[4]);
                    switch (p[0]) {
                        case "rect": picture.fill(x, y, w, h, picture.color(p[5])); break;
                        case "frame": picture.frame(x, y, w, h, picture.color(p[5])); break;
                        case "oval": picture.ellipse(x, y, w, h, picture.color(p[5])); break;
                        case "tri": picture.triangle(x, y, w, h, Integer.parseInt(p[5]), picture.color(p[6])); break;
                        default: throw new IOException("unknown shape: " + line);
                    }
                }
            }
            if (picture != null) {
                entries.put(id, picture.png());
            }
        }
    }
}
