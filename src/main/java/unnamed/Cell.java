package unnamed;

/**
 * One level object of a Stage layer: a static tile (spriteId > 0) or an
 * animation of the object catalog (kind), at a pixel position.
 */
public class Cell {
    /**
     * Positive for a static tile; otherwise kind picks the catalog animation.
     */
    public short spriteId;
    public byte kind;
    public int x;
    public int y;
    public boolean active;
    public int frame;
}
