/*
 * Menu row state tied to one MenuView, holding selection, count, text and soft-key ids, and
 * widths.
 */
package unnamed;

public class MenuRow {

    public byte[] buffer;
    public int selected;
    public int count;
    public int titleId;
    public int descId;
    public int leftSoftKey;
    public int titleWidth;
    public int rightSoftKey;
    public int descWidth;
    public int actionId;
    public int secondaryActionId;

    final MenuView owner;

    public MenuRow(MenuView view)
    {
        owner=view;
        reset();
    }

    /**
     * Unlike MenuItem.reset, this also drops buffer; every id goes to -1 and every count or width
     * to 0.
     */
    public void reset()
    {
        buffer = null;
        selected = 0;
        count = 0;
        titleId = -1;
        descId = -1;
        leftSoftKey = -1;
        titleWidth = 0;
        rightSoftKey = -1;
        descWidth = 0;
        actionId = -1;
        secondaryActionId = -1;
    }
}
