package unnamed;

/**
 * A puzzle slot of the PuzzleScreen: an NPC at a position, the texts it shows,
 * and the item (a Stage cell index) it asks for.
 */
public class MenuItem2 {
    public int posX;
    public int posY;
    public short promptId;
    public short successId;
    public short failId;
    public short requiredItem;
    public byte imageIndex;
    /** 1 = show the prompt, 0 = ready, 2 = solved or locked. */
    public byte state;

    /**
     * The ids and the item are cut to 16 bits; values outside the short range wrap.
     */
    public void setup(int posX, int posY, int promptId, int successId, int failId, int requiredItem,
            byte imageIndex, byte state, int pickupMsgId) {
        this.posX = posX;
        this.posY = posY;
        this.promptId = (short) promptId;
        this.successId = (short) successId;
        this.failId = (short) failId;
        this.requiredItem = (short) requiredItem;
        this.imageIndex = imageIndex;
        this.state = state;
    }
}
