package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    protected ScreenListener state;
    static ScreenManager eventHandler = null;
    public static Object sharedData = null;
    
    int phase = 0;
    int nextState = -1;
    boolean visible = true;
    int keysSinceFocus = 0;

    public BaseScreen() {
        this.state = new ScreenListener();
    }

    public void destroy() {
    }

    protected void onShow() {
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    protected void onActiveChanged(boolean active) {
    }

    protected void renderBack(Graphics g) {
    }

    protected void renderFront(Graphics g) {
    }

    protected void sendEvent(int evt, boolean isManual) {
        if (eventHandler != null) {
            eventHandler.queueScreen(evt, isManual);
        }
    }

    protected Object getSharedData() {
        return sharedData;
    }
}
