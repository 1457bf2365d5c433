package unnamed;

public class Body {
    byte flag;
    private short posX;
    private short posY;
    private short posZ;
    final TextFont host;

    public Body(TextFont host) {
        this.host = host;
    }

    static void setPosX(Body b, short val) {
        b.posX = val;
    }

    static void setPosY(Body b, short val) {
        b.posY = val;
    }

    static void setPosZ(Body b, short val) {
        b.posZ = val;
    }

    static short getPosX(Body b) {
        return b.posX;
    }

    static short getPosY(Body b) {
        return b.posY;
    }

    static short getPosZ(Body b) {
        return b.posZ;
    }
}
