package unnamed;

public class MenuRow {

    public byte[] buffer;
    public int selected;
    public int count;
    public int titleId;
    public int descId;
    public int prevNav;
    public int titleWidth;
    public int nextNav;
    public int descWidth;
    public int actionId;
    public int secondaryActionId;

    final MenuView owner;

    public MenuRow(MenuView gm)
    {
        owner=gm;
        reset();
    }

    public void reset()
    {
        buffer = null;
        selected = 0;
        count = 0;
        titleId = -1;
        descId = -1;
        prevNav = -1;
        titleWidth = 0;
        nextNav = -1;
        descWidth = 0;
        actionId = -1;
        secondaryActionId = -1;
    }
}
