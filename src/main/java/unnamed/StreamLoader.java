package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Base of the classes that load their content from a byte stream:
 * loadText() opens the stream on the bytes and hands it to onLoad().
 */
public abstract class StreamLoader {
    private ResourceStream input;

    public boolean loadText(byte[] text, Object arg) {
        // Each call replaces the earlier stream and resets the byte count.
        input = new ResourceStream(this);
        input.stream = new ByteArrayInputStream(text);
        input.index = 0;
        return onLoad(arg);
    }

    protected abstract boolean onLoad(Object arg);

    /**
     * @return the number of bytes left to read.
     */
    protected int getLength() {
        // For a byte array stream, this is exactly the number of bytes left.
        return input.stream.available();
    }

    protected int read(byte[] buf, int len) {
        int n = input.stream.read(buf, 0, len);
        // The end of the stream (-1) is not added to the count.
        if (n > 0) {
            input.index += n;
        }
        return n;
    }

    protected void close() {
        input = null;
    }
}
