/*
 * Mutable integer pair starting at (0, 0); reset returns it there.
 */
package unnamed;

public class Point {
    public int x = 0;
    public int y = 0;

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {
        set(0, 0);
    }
}
