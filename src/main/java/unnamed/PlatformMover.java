/*
 * Describes a platform that travels between a start point and an end point. configure sets the
 * path, the size and a per-step speed, reset returns the platform to its start, and release drops
 * both rectangles. The hitbox sits TileMap.hitboxOffset below the position and is that much
 * shorter.
 */
package unnamed;

public class PlatformMover {
    Rect position = new Rect();
    Rect hitbox = new Rect();
    short startX;
    short startY;
    short endX;
    short endY;
    byte mode;
    byte direction;
    short speed;
    byte steps;
    boolean ridden;

    public void reset() {
        this.position.x = this.startX;
        this.position.y = this.startY;
        this.hitbox.x = this.position.x;
        this.hitbox.y = this.position.y + TileMap.hitboxOffset;
        this.ridden = false;
    }

    /**
     * After this call, reset and configure would dereference the null rectangles, so the object
     * cannot be reused.
     */
    public void release() {
        this.position = null;
        this.hitbox = null;
    }

    public void configure(int startX, int startY, int endX, int endY,
                          int width, int height, byte mode, byte direction, byte steps) {
        this.startX = (short) startX;
        this.startY = (short) startY;
        this.endX = (short) endX;
        this.endY = (short) endY;
        this.mode = mode;
        this.direction = direction;
        this.steps = steps;
        this.position.x = this.startX;
        this.position.y = this.startY;
        this.position.width = width;
        this.position.height = height;
        this.hitbox.x = this.position.x;
        this.hitbox.y = this.position.y + TileMap.hitboxOffset;
        this.hitbox.width = this.position.width;
        this.hitbox.height = this.position.height - TileMap.hitboxOffset;
        // Modes 0 and 1 take the speed from the horizontal distance and any other mode from the
        // vertical distance; e.g. startX 10, endX 70 and 20 steps give a speed of 3. A steps value
        // of 0 throws ArithmeticException.
        if (this.mode == 1 || this.mode == 0) {
            this.speed = (short) (Math.abs(this.startX - this.endX) / steps);
            System.out.println("diff " + (Math.abs(this.startX - this.endX) / steps));
        } else {
            this.speed = (short) (Math.abs(this.startY - this.endY) / steps);
            System.out.println("diff vertical " + Math.abs(this.startY - this.endY));
        }
        // Clamped so that a short path or a large step count never leaves a speed of 0 or less;
        // e.g. a distance of 5 over 10 steps divides to 0 and is stored as 1.
        if (this.speed <= 1) {
            this.speed = 1;
        }
        System.out.println("platformSpeed  :  " + this.speed);
        this.ridden = false;
    }
}
