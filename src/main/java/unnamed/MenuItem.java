package unnamed;

public class MenuItem {

    public byte[] buffer;
    public int position;
    public int markA;
    public int markB;
    public int markC;
    public int countA;
    public int countB;

    final MenuView owner;

    public MenuItem(MenuView gm)
    {
        owner=gm;
        buffer = null;
        reset();
    }

    public void reset()
    {
        position = 0;
        markA = -1;
        markB = -1;
        markC = -1;
        countA = 0;
        countB = 0;
    }
}
