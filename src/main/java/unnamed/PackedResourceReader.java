package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads packed resources from file.
 * Also keeps track of resource sizes and flags.
 */
public class PackedResourceReader {

    /**
     * The pack whose header is loaded, or -1 when none is. While it is -1, the next selectPack for
     * any pack above 0 loads that pack.
     */
    protected static int currentPack = -1;
    protected boolean extended;
    protected boolean streamed;
    protected int[] sizes;
    protected byte[] streamData;
    protected byte[] flags;

    private static StringBuffer pathBuffer = new StringBuffer(8);

    /**
     * A resource ID carries the pack number above bit 10 and the entry in the low 10 bits. For
     * example, 1026 is pack 1, entry 2.
     */
    public Image loadImage(int resourceId, byte[] palette) {
        selectPack(resourceId);
        resourceId = resourceId & 0x3ff;
        byte[] sourceData = getData(resourceId);
        int dataOffset = getOffset(resourceId);

        // Create the image.
        Resources.swapSegment(sourceData, dataOffset, palette);
        Image img = Resources.createImage(sourceData, dataOffset, sizes[resourceId]);
        // The second swap puts back both the source bytes and the caller's palette. This matters
        // when sourceData is the shared streamData.
        Resources.swapSegment(sourceData, dataOffset, palette);
        return img;
    }

    /**
     * Load a resource's data
     * @param resourceId The resource ID.
     * @return The loaded data.
     */
    public byte[] loadBytes(int resourceId) {
        selectPack(resourceId);
        resourceId &= 0x3ff;
        Resources.touch();
        byte[] data = new byte[sizes[resourceId]];
        // A streamed pack holds every entry in streamData. Otherwise each entry is read from its
        // own part file, using the size from the header.
        if (streamed) {
            int offset = getOffset(resourceId);
            System.arraycopy(streamData, offset, data, 0, data.length);
        } else {
            readResource(resourceId, data);
        }
        return data;
    }

    protected void readResource(int resourceId, byte[] data) {
        // Any read failure is rethrown as an unchecked exception. Closing is still attempted, and
        // its errors are ignored.
        DataInputStream stream = openResource(getPackPath(currentPack, resourceId));
        try {
            try {
                stream.readFully(data, 0, data.length);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get the size of the given resource.
     * @param resourceId The resource ID.
     * @return The size.
     */
    public int getSize(int resourceId) {
        selectPack(resourceId);
        resourceId = resourceId & 0x3ff;
        // This also publishes the backing array and offset through DisplayBase, so callers can
        // read the entry in place.
        DisplayBase.resourceData = getData(resourceId);
        DisplayBase.resourceOffset = getOffset(resourceId);
        return sizes[resourceId];
    }

    /**
     * Get the offset of the data of the given resource, in
     * "streamData". Only applicable if the pack is streamed.
     * @param resourceId The resource ID.
     * @return The offset, depends on streamData.
     */
    public int getOffset(int resourceId) {
        // Entries are stored back to back, so the offset is the sum of all earlier sizes. For
        // example, sizes {10, 20, 5} give 30 for entry 2. Without streaming the offset is always
        // 0.
        int dataOffset = 0;
        if (streamed) {
            while (--resourceId >= 0) {
                dataOffset += sizes[resourceId];
            }
        }
        return dataOffset;
    }

    public byte getFlag(int resourceId) {
        selectPack(resourceId);
        resourceId &= 0x3ff;
        return flags[resourceId];
    }

    /**
     * Get the data byte array that holds the given resource.
     * @param resourceId The resource ID.
     * @return The data array. Changes depending on whether the
     * loader is streamed, or buffered.
     */
    public byte[] getData(int resourceId) {
        selectPack(resourceId);
        if (streamed) {
            return streamData;
        } else {
            // Non-streamed data is a fresh copy whose entry starts at index 0.
            return loadBytes(resourceId);
        }
    }

    public void selectPack(int resourceId) {
        int pack = resourceId >> 10;
        // Pack 0 means the entry belongs to whatever pack is already loaded.
        if (pack == 0 || pack == currentPack) {
            return;
        }
        clear();
        if (pack > 0) {
            try {
                Resources.touch();
                DataInputStream stream = loadPack(pack);
                if (stream != null) {
                    readPack(stream);
                    stream.close();
                }
                stream = null;
                Resources.touch();
                Resources.touch();

            } catch (Exception e) {
            }
            // This is recorded even if loading threw, because the exceptions above are swallowed.
            // The same pack is not reloaded until clear runs.
            currentPack = pack;
        }
    }

    void onReset() {
    }

    /**
     * Read a pack's header.
     * @param stream The stream to read from.
     * @return False if the pack couldn't be read.
     */
    public boolean readPack(DataInputStream stream) {
        clear();
        currentPack = 0;

        try {
            int i;
            int len = stream.read();
            // Bit 0 of the first byte selects 4-byte sizes; otherwise sizes are 2 bytes. The entry
            // count is an unsigned 16-bit value.
            boolean longLengths = (len & 1) != 0;
            len = (longLengths ? 2 : 1) << 1;
            char count = stream.readChar();

            // Sizes (2 or 4 bytes each, big-endian)
            byte[] buf = new byte[count * len];
            stream.readFully(buf);
            sizes = new int[count];
            int pos = 0;
            for (i = 0; i < sizes.length; i++) {
                // Sizes are assembled big-endian. With 2-byte sizes, the bytes 0x01 0x02 give
                // 0x0102 = 258.
                for (int j = len - 1; j >= 0; j--) {
                    sizes[i] |= (buf[pos++] & 0xff) << (j << 3);
                }
            }
            for (len = 0, i = 0; i < sizes.length; i++) {
                len += sizes[i];
            }

            // Flags (1 byte each)
            flags = new byte[count];
            stream.readFully(flags);

            // Extended data.
            if (extended) {
                streamData = new byte[stream.readInt()];
                stream.readFully(streamData);
            }
        } catch (Exception e) {
            // On any failure, no partial tables are left behind.
            clear();
            return false;
        }
        return true;
    }

    public void clear() {
        sizes = null;
        flags = null;
        streamData = null;
        // Resetting to -1 makes the next selectPack reload, even for the same pack.
        currentPack = -1;
        onReset();
        Resources.touch();
    }

    /**
     * Open resource stream
     */
    public DataInputStream openResource(String resPath) {
        InputStream stream = getClass().getResourceAsStream(resPath);
        if (stream != null) {
            return new DataInputStream(stream);
        }
        return null;
    }

    // Make stream based on resource pack number.
    // This method also sets the default config for streaming.
    public DataInputStream loadPack(int packId) {
        // These flags must be set before readPack runs, because it reads streamData only when
        // extended is true.
        streamed = true;
        extended = true;
        return openResource(getPackPath(packId, -1));
    }

    // Resource path based on pack number and resource number.
    protected String getPackPath(int pack, int entry) {
        return buildPath(pack, entry, null);
    }

    /**
     * Builds "/RP" plus the pack, then "part" plus the entry unless the entry is -1, then "." and
     * the suffix ("rp" when null). One static buffer is reused for every call.
     */
    protected String buildPath(int pack, int entry, String suffix) {
        PackedResourceReader.pathBuffer.setLength(0);
        PackedResourceReader.pathBuffer.append('/');
        PackedResourceReader.pathBuffer.append("RP");
        DisplayBase.appendNumber(PackedResourceReader.pathBuffer, pack);
        if (-1 != entry) {
            PackedResourceReader.pathBuffer.append("part");
            DisplayBase.appendNumber(PackedResourceReader.pathBuffer, entry);
        }
        PackedResourceReader.pathBuffer.append('.');
        PackedResourceReader.pathBuffer.append(null != suffix ? suffix : "rp");
        return PackedResourceReader.pathBuffer.toString();
    }
}
