package unnamed;

public class PlatformMover {
    Rect position = new Rect();
    Rect shadow = new Rect();
    short startX;
    short startY;
    short endX;
    short endY;
    byte mode;
    byte direction;
    short speed;
    byte step;
    boolean finished;

    public void reset() {
        this.position.x = this.startX;
        this.position.y = this.startY;
        this.shadow.x = this.position.x;
        this.shadow.y = this.position.y + TileMap.shadowOffset;
        this.finished = false;
    }

    public void release() {
        this.position = null;
        this.shadow = null;
    }

    public void configure(int startX, int startY, int endX, int endY,
                          int width, int height, byte mode, byte direction, byte speed) {
        this.startX = (short) startX;
        this.startY = (short) startY;
        this.endX = (short) endX;
        this.endY = (short) endY;
        this.mode = mode;
        this.direction = direction;
        this.step = speed;
        this.position.x = this.startX;
        this.position.y = this.startY;
        this.position.width = width;
        this.position.height = height;
        this.shadow.x = this.position.x;
        this.shadow.y = this.position.y + TileMap.shadowOffset;
        this.shadow.width = this.position.width;
        this.shadow.height = this.position.height - TileMap.shadowOffset;
        if (this.mode == 1 || this.mode == 0) {
            this.speed = (short) (Math.abs(this.startX - this.endX) / speed);
            System.out.println("diff " + (Math.abs(this.startX - this.endX) / speed));
        } else {
            this.speed = (short) (Math.abs(this.startY - this.endY) / speed);
            System.out.println("diff vertical " + Math.abs(this.startY - this.endY));
        }
        if (this.speed <= 1) {
            this.speed = 1;
        }
        System.out.println("platformSpeed  :  " + this.speed);
        this.finished = false;
    }
}
