/*
 * Holds a short position and width for an object tied to a TextFont. The private fields are read
 * and written through static accessors that take the instance as their first argument.
 */
package unnamed;

public class Body {
    byte flag;
    private short posX;
    private short posY;
    private short width;
    final TextFont host;

    public Body(TextFont host) {
        this.host = host;
    }

    /**
     * Stores the value as given, with no range check.
     */
    static void setPosX(Body b, short val) {
        b.posX = val;
    }

    static void setPosY(Body b, short val) {
        b.posY = val;
    }

    static void setWidth(Body b, short val) {
        b.width = val;
    }

    static short getPosX(Body b) {
        return b.posX;
    }

    static short getPosY(Body b) {
        return b.posY;
    }

    static short getWidth(Body b) {
        return b.width;
    }
}
