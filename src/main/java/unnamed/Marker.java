package unnamed;

/**
 * A crate of the SpriteManager: pushable (types 0 and 2) or destructible (types 1 and 3),
 * short (0, 1) or tall (2, 3).
 */
public class Marker {
    /** The draw rect. */
    public Rect box;
    /** The step of this frame; its size is the collision size. */
    public Rect velocity;
    /** The collision rect, 6 px below the draw rect's top. */
    public Rect hitBox;
    public boolean visible;
    /** Pushed by the player. */
    public boolean active;
    /** The player pushes against it. */
    public boolean inContact;
    /** The player stands on it. */
    public boolean playerOnTop;
    /** The destruction animation has ended. */
    public boolean destructionEnded;
    public int type;
    /** The frame of the destruction animation. */
    public int frame;

    public Marker() {
        box = new Rect();
        velocity = new Rect();
        hitBox = new Rect();
    }

    /**
     * Leaves type, the rects' positions and the collision size as they are.
     */
    public void reset() {
        visible = true;
        active = false;
        inContact = false;
        playerOnTop = false;
        destructionEnded = false;
        frame = 0;
        velocity.x = 0;
        velocity.y = 0;
    }

    /**
     * hitBox starts 6 px lower and is 6 px shorter, so both rects end at the same bottom edge.
     * Example: box (10, 20, 16, 32) gives hitBox (10, 26, 16, 26).
     */
    public void setBounds(int x, int y, int w, int h, boolean b, int type) {
        this.type = type;
        box.setBounds(x, y, w, h);
        hitBox.setBounds(x, y + 6, w, h - 6);
        velocity.width = w;
        velocity.height = h - 6;
    }

    /**
     * reset() and setBounds() need these rects, so call this last.
     */
    public void clear() {
        box = null;
        velocity = null;
        hitBox = null;
    }
}
