/*
 * Provides a base screen whose show, key, visibility, activity and two render hooks do nothing
 * until overridden. Every screen shares one static manager for switching slots, and one static
 * shared object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    protected ScreenListener listener;
    static ScreenManager manager = null;
    public static Object sharedData = null;
    
    int slot = 0;
    int previousSlot = -1;
    boolean visible = true;
    int keysHeld = 0;

    public BaseScreen() {
        this.listener = new ScreenListener();
    }

    public void destroy() {
    }

    protected void onShow() {
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }

    protected void onVisibilityChanged(boolean paused) {
    }

    protected void onActiveChanged(boolean resumed) {
    }

    protected void renderBack(Graphics g) {
    }

    protected void renderFront(Graphics g) {
    }

    /**
     * When no manager has been set, the request is dropped without effect.
     */
    protected void showScreen(int slot, boolean start) {
        if (manager != null) {
            manager.queueScreen(slot, start);
        }
    }

    protected Object getSharedData() {
        return sharedData;
    }
}
