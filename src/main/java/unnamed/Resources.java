package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Resource loader.
 * Handles loading game resources from the resource packs.
 */
public class Resources {

    /**
     * One reader serves all static calls, so the loaded pack is shared state.
     */
    private static final PackedResourceReader reader = new PackedResourceReader();
    private static int chunkOffset;

    private Resources() {
    }

    public static Image createImage(byte[] data, int offset, int size) {
        touch();
        Image img = Image.createImage(data, offset, size);
        touch();
        return img;
    }

    public static Image getImage(int resourceId) {
        return loadImage(resourceId, null);
    }

    /**
     * Load an image, optionally decoding it with other palette data.
     * If "palette" is not null, its bytes are swapped into the PNG's palette
     * while the image is created, and swapped back afterwards.
     * @param resourceId The resource ID.
     * @param palette Palette data to decode the image with. May be null.
     * @return The loaded Image object.
     */
    public static Image loadImage(int resourceId, byte[] palette) {
        return reader.loadImage(resourceId, palette);
    }

    /**
     * Swap the data at the given offset for a segment's data, or
     * reverse this.
     * @param data The data array.
     * @param offset The offset to swap data at.
     * @param segment The data segment. Will also be filled with the data
     * that's removed.
     */
    public static void swapSegment(byte[] data, int offset, byte[] segment) {
        // Exchanging bytes makes this call its own inverse: a second call with the same segment
        // restores both arrays. Nothing is swapped if no PLTE chunk is found, and exceptions are
        // swallowed.
        if (null == segment) {
            return;
        }
        DataInputStream stream = openStream(data, offset, data.length - offset);
        try {
            if (findChunk(stream) != -1) {
                int i = 0;
                // chunkOffset is relative to offset. The loop writes segment.length bytes without
                // comparing against the chunk length.
                int p = offset + chunkOffset;
                byte b;
                while (i < segment.length) {
                    b = data[p];
                    data[p++] = segment[i];
                    segment[i++] = b;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Find the PLTE chunk of a PNG. "chunkOffset" is left pointing
     * immediately after the chunk length and ID, at the chunk data.
     * @param stream The stream to read from.
     * @return The chunk length. -1 if the chunk doesn't exist.
     * @throws java.io.IOException .
     */
    private static int findChunk(DataInputStream stream) throws IOException {
        // Each chunk is a 4-byte length, a 4-byte ID, the data and a 4-byte CRC. For example,
        // after the 8-byte signature and a 13-byte IHDR, the PLTE data starts at 8 + 8 + 13 + 4 +
        // 8 = 41.
        int len;
        stream.skipBytes(8);	// Header
        chunkOffset = 8;
        while (true) {
            len = stream.readInt();
            int id = stream.readInt();
            chunkOffset += 8;
            if (0x504c5445 == id) { // PLTE
                return len;
            }
            if (0x49454e44 == id) { // IEND
                break;
            }
            // Skips the chunk data plus its CRC.
            stream.skipBytes(len + 4);
            chunkOffset += (len + 4);
        }
        return -1;
    }

    /**
     * Load a resource's data
     * @param resourceId The resource ID.
     * @return The loaded data.
     */
    public static byte[] loadBytes(int resourceId) {
        return reader.loadBytes(resourceId);
    }

    public static int getLength(int resourceId) {
        return reader.getSize(resourceId);
    }

    public static byte getFlag(int resourceId) {
        return reader.getFlag(resourceId);
    }

    /**
     * Free the current pack's memory.
     */
    public static void clearCache() {
        reader.clear();
    }

    public static DataInputStream openStream(byte[] data, int offset, int size) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, size));
    }

    /**
     * This method has no body, so the calls to it around allocations have no effect.
     */
    public static void touch() {
    }
}
