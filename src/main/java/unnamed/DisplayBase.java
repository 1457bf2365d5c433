package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas that runs the screens of a ScreenManager: it repaints them
 * in a loop, hands them the keys as codes 16 + digit, 27/29 for the soft keys and
 * 18/24/20/22/21 for up/down/left/right/fire, and pauses and resumes them.
 * It also holds the cursor of the resource that Resources.getLength() selected last.
 */
public abstract class DisplayBase extends Canvas implements Runnable {

    public static byte[] resourceData;
    public static int resourceOffset;

    protected MIDlet midlet;
    protected ScreenManager screens = new ScreenManager();
    protected int state;

    public DisplayBase(MIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode is set at once, so getWidth() and getHeight() already give the full
        // screen.
        setFullScreenMode(true);
    }

    public static void appendNumber(StringBuffer buffer, int n) {
        buffer.append(n);
    }

    public static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h,
            boolean alpha) {
        g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
    }

    public static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public void showNotify() {
        screens.resume();
    }

    public void hideNotify() {
        screens.pause();
    }

    /**
     * @param s the new state; 3 ends the loop and the MIDlet.
     */
    public void changeState(int s) {
        // Once in state 3 every later change is ignored, so notifyDestroyed() runs only once.
        if (state == 3) {
            return;
        }
        state = s;
        if (s == 3) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * @return true once the loop has ended.
     */
    public boolean isFinished() {
        return state == 3;
    }

    public void run() {
        while (state != 3) {
            // serviceRepaints() waits until paint() has finished; the 10 ms sleep then leaves time
            // to other threads before the next frame.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        screens.paint(g);
    }

    protected void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        // Keys with no code (-1) reach no screen.
        if (code != -1) {
            screens.keyPressed(code);
        }
    }

    protected void keyReleased(int keyCode) {
        int code = translateKey(keyCode);
        if (code != -1) {
            screens.keyReleased(code);
        }
    }

    private int translateKey(int keyCode) {
        // Digits are checked before getGameAction(), so a digit key gives its digit code even
        // where the device also maps it to a direction or fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        // The two soft key codes, which become 27 and 29.
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 18;
            case DOWN:
                return 24;
            case LEFT:
                return 20;
            case RIGHT:
                return 22;
            case FIRE:
                return 21;
        }
        return -1;
    }
}
