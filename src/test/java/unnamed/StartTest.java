package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import main.TemplateMIDlet;

public class StartTest {

    @Test
    public void theMidletShowsTheGameScreenRunningTheSplash() throws Exception {
        Phone.start();
        assertSame(GameScreen.instance, Display.getDisplay(TemplateMIDlet.getInstance()).getCurrent());
        assertEquals(0, GameScreen.instance.screens.getCurrent());
        Phone.sleep(500);
        Phone.screenshot("start");
    }
}
