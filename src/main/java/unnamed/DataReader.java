package unnamed;

/**
 * Reads big-endian values from the resource that Resources.getLength() selected last,
 * starting at DisplayBase.resourceOffset and moving it on.
 */
public class DataReader {

    public byte readByte() {
        return DisplayBase.resourceData[DisplayBase.resourceOffset++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        // The first byte is the high one; the low byte is masked so its sign does not spread into
        // the high bits.
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    public int readInt() {
        // Same order: the first short is the high half.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public long skip(long n) {
        DisplayBase.resourceOffset += (int) n;
        return n;
    }
}
