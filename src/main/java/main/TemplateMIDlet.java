/*
 * Connects the MIDlet lifecycle to a single game screen. The constructor publishes the instance.
 * startApp creates and shows a GameScreen on its first call and resumes it on later calls. Pause
 * and destroy are forwarded to that same screen.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DisplayBase;
import unnamed.GameScreen;

/**
 * Entry point of the game; owns the main screen.
 */
public class TemplateMIDlet extends MIDlet {

    /**
     * The main screen.
     */
    public DisplayBase screen;

    public static TemplateMIDlet instance = null;
    
    public TemplateMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.showNotify();
        }
    }

    public static TemplateMIDlet getInstance() {
        return instance;
    }

    public void destroyApp(boolean unconditional) {
        // This requires that startApp has already run, because screen is only assigned there.
        screen.changeState(3);
    }

    public void pauseApp() {
        screen.hideNotify();
    }
}
