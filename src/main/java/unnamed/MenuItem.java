/*
 * Menu item state tied to one MenuView; reset() sets ids to -1 and positions to 0 but leaves
 * buffer as it is.
 */
package unnamed;

public class MenuItem {

    public byte[] buffer;
    public int x;
    public int textId;
    public int actionId;
    public int markC;
    public int y;
    public int width;

    final MenuView owner;

    public MenuItem(MenuView view)
    {
        owner=view;
        buffer = null;
        reset();
    }

    public void reset()
    {
        x = 0;
        textId = -1;
        actionId = -1;
        markC = -1;
        y = 0;
        width = 0;
    }
}
