package unnamed;

/**
 * A crate of the SpriteManager: pushable (types 0 and 2) or destructible (types 1 and 3),
 * short (0, 1) or tall (2, 3).
 */
public class Marker {
    /** The draw rect. */
    public Rect pointA;
    /** The step of this frame; its size is the collision size. */
    public Rect pointB;
    /** The collision rect, 6 px below the draw rect's top. */
    public Rect pointC;
    public boolean visible;
    /** Pushed by the player. */
    public boolean active;
    /** The player pushes against it. */
    public boolean flagR;
    /** The player stands on it. */
    public boolean flagQ;
    /** The destruction animation has ended. */
    public boolean flagO;
    public int type;
    /** The frame of the destruction animation. */
    public int count;

    public Marker() {
        pointA = new Rect();
        pointB = new Rect();
        pointC = new Rect();
    }

    public void reset() {
        visible = true;
        active = false;
        flagR = false;
        flagQ = false;
        flagO = false;
        count = 0;
        pointB.x = 0;
        pointB.y = 0;
    }

    public void setBounds(int x, int y, int w, int h, boolean b, int type) {
        this.type = type;
        pointA.setBounds(x, y, w, h);
        pointC.setBounds(x, y + 6, w, h - 6);
        pointB.width = w;
        pointB.height = h - 6;
    }

    public void clear() {
        pointA = null;
        pointB = null;
        pointC = null;
    }
}
