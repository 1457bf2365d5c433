/*
 * Mutable player snapshot of box, velocity, animation indices, health, energy and facing;
 * release() drops both rects.
 */
package unnamed;

public class PlayerState {

    public Rect box;
    public Rect velocity;
    public byte action;
    public byte frame;
    public byte direction;
    public int health;
    public int energy;
    public boolean flipped;

    public PlayerState()
    {
        box = new Rect();
        velocity = new Rect();
    }

    public void release()
    {
        box = null;
        velocity = null;
    }
}
