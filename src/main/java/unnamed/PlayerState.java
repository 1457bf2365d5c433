package unnamed;

public class PlayerState {

    public Rect bodyBox;
    public Rect probeBox;
    public byte sideType;
    public byte floorType;
    public byte wallType;
    public int speedX;
    public int speedY;
    public boolean grounded;

    public PlayerState()
    {
        bodyBox = new Rect();
        probeBox = new Rect();
    }

    public void release()
    {
        bodyBox = null;
        probeBox = null;
    }
}
