package unnamed;

/**
 * Resource Manager - Manages a pool of TextFont resources
 */
public class ResourceManager {
    private static ResourceManager instance = null;
    private static short refCount = 0;
    private TextFont[] slots = new TextFont[10];

    private ResourceManager() {
        for (int i = 0; i < 10; i++) {
            slots[i] = null;
        }
    }

    /**
     * Get singleton instance with reference counting
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        // Every call counts a reference, including the one that creates the instance.
        refCount++;
        return instance;
    }

    /**
     * Register a TextFont resource in a slot
     * @param slot slot index (0-9)
     * @param font TextFont to register
     */
    public void setSlot(int slot, TextFont font) {
        // Null fonts and slots outside 0 to 9 are ignored. A different font already in the slot is
        // released first, and setting the same font again changes nothing.
        if (font != null && slot >= 0 && slot < 10) {
            if (slots[slot] != null && slots[slot] != font) {
                slots[slot].release();
                slots[slot] = null;
            }
            slots[slot] = font;
        }
    }

    /**
     * Get first registered TextFont
     * @return first non-null TextFont found
     */
    public TextFont getFirstSlot() {
        for (int i = 0; i < 10; i++) {
            if (slots[i] != null) {
                return slots[i];
            }
        }
        return null;
    }

    /**
     * Get TextFont from specific slot
     * @param slot slot index
     * @return TextFont or first available if slot is empty
     */
    public TextFont getSlot(int slot) {
        // An empty or out-of-range slot falls back to the lowest filled slot. The result is null
        // only when all ten are empty.
        if (slot >= 0 && slot < 10 && slots[slot] != null) {
            return slots[slot];
        }
        return getFirstSlot();
    }

    /**
     * Get font ascent value for a specific slot
     * @param slot slot index
     * @return ascent value of TextFont in that slot
     */
    public int getAscent(byte slot) {
        // Returns 0 when no font is registered at all.
        if (getSlot(slot) == null) return 0;
        return getSlot(slot).getAscent();
    }
}
