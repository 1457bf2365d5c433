package unnamed;

public class MenuRow {

    public byte[] buffer;
    public int position;
    public int length;
    public int markA;
    public int markB;
    public int markC;
    public int countA;
    public int markD;
    public int countB;
    public int markE;
    public int markF;

    final MenuView owner;

    public MenuRow(MenuView gm)
    {
        owner=gm;
        reset();
    }

    public void reset()
    {
        buffer = null;
        position = 0;
        length = 0;
        markA = -1;
        markB = -1;
        markC = -1;
        countA = 0;
        markD = -1;
        countB = 0;
        markE = -1;
        markF = -1;
    }
}
