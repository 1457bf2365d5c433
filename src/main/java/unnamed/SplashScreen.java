/*
 * Runs the startup sequence as a phase machine held in the static phase field. The phases are an
 * optional language list (2), two timed images (0, then 1), a sound on/off prompt (3), and a title
 * page (4) that hands over to screen 2. renderBack draws the current phase and advances the timed
 * phases, and onKeyDown handles the choices. Most phase changes call onVisibilityChanged(false) to
 * free the current image and then onActiveChanged(false) to load the next phase's images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

public class SplashScreen extends BaseScreen {
    GameMain game;
    JumpImageLoader image;
    JumpImageLoader imageBottom;
    JumpImageLoader imageTitle;
    long elapsed;
    int duration;
    public static byte phase;
    int listY;
    byte selected;
    short itemCount;

    public SplashScreen() {
        this.duration = 3500;
        this.image = null;
        this.elapsed = 0L;
        this.game = (GameMain) getSharedData();
        // Starts at phase 2 when a language must be chosen, and at phase 0 otherwise.
        if (GameMain.chooseLanguage) {
            SplashScreen.phase = 2;
        } else {
            SplashScreen.phase = 0;
        }
        // languageTexts holds one name per item in its first half and a paired string per item in
        // its second half, so itemCount is half its length; e.g. 8 texts give 4 items.
        this.itemCount = (short) (GameMain.languageTexts.length >> 1);
    }

    /**
     * Does nothing when called with true. Otherwise it destroys only the main image and clears the
     * resource cache; imageBottom and imageTitle are kept.
     */
    public void onVisibilityChanged(boolean paused) {
        if (paused) {
            return;
        }
        if (this.image != null) {
            this.image.destroy();
            this.image = null;
            Resources.clearCache();
        }
    }

    public void onActiveChanged(boolean resumed) {
        // Resets the clock on every call. On false, it then loads whichever images the current
        // phase lacks: 1026 for phase 0, 1024 for phase 1, and 1027, 1025 and 1028 for phase 4.
        GameMain.clock.reset();
        if (resumed) {
            return;
        }
        switch (SplashScreen.phase) {
            case 0:
                if (this.image == null) {
                    (this.image = new JumpImageLoader()).loadImage(1026, null);
                    break;
                }
                break;
            case 1:
                if (this.image == null) {
                    (this.image = new JumpImageLoader()).loadImage(1024, null);
                    break;
                }
                break;
            // Phase 3 only drops the reference. On the path from phase 1,
            // onVisibilityChanged(false) has already destroyed the image.
            case 3:
                this.image = null;
                break;
            case 4:
                if (this.image == null) {
                    (this.image = new JumpImageLoader()).loadImage(1027, null);
                }
                if (this.imageBottom == null) {
                    (this.imageBottom = new JumpImageLoader()).loadImage(1025, null);
                }
                if (this.imageTitle == null) {
                    (this.imageTitle = new JumpImageLoader()).loadImage(1028, null);
                    break;
                }
                break;
        }
        // Clears the resource reader's pack data once this phase's images have been built.
        Resources.clearCache();
    }

    public void destroy() {
        if (this.image != null) {
            this.image.destroy();
            this.image = null;
        }
    }

    protected void onKeyDown(int keyCode) {
        switch (SplashScreen.phase) {
            case 2: {
                switch (keyCode) {
                    // Codes 6 and 24 move down and codes 1 and 18 move up, wrapping at either end;
                    // e.g. with 4 items, down from 3 gives 0 and up from 0 gives 3.
                    case 6:
                    case 24: {
                        ++this.selected;
                        if (this.selected > this.itemCount - 1) {
                            this.selected = 0;
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 18: {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = (byte) (this.itemCount - 1);
                            break;
                        }
                        break;
                    }
                    // Codes 27, 21 and 8 confirm the choice. The selected language is applied and
                    // the labels are reloaded only when choosing was required. Phase 0 then starts
                    // and its image is loaded.
                    case 27:
                    case 21:
                    case 8: {
                        if (GameMain.chooseLanguage) {
                            GameMain.language = this.selected;
                            this.game.loadLabels(GameMain.language);
                        }
                        SplashScreen.phase = 0;
                        this.onActiveChanged(false);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    // Code 27 enables sound and plays sound 0, and code 29 disables sound. Both
                    // record the matching text id, free the image and move on to the title phase.
                    // Other keys are ignored.
                    case 27: {
                        this.game.soundTextId = 24;
                        GameMain.soundEnabled = true;
                        GameScreen.instance.playSound((byte) 0);
                        this.onVisibilityChanged(false);
                        SplashScreen.phase = 4;
                        this.onActiveChanged(false);
                        break;
                    }
                    case 29: {
                        this.game.soundTextId = 25;
                        GameMain.soundEnabled = false;
                        this.onVisibilityChanged(false);
                        SplashScreen.phase = 4;
                        this.onActiveChanged(false);
                        break;
                    }
                    default: {
                    }
                }
                break;
            }
            case 4: {
                // Until GameScreen.startedUp is nonzero, a key here only checks isFinished on the
                // display and closes the application when that is true.
                if (GameScreen.startedUp == 0) {
                    if (((DisplayBase) GameScreen.getInstance()).isFinished()) {
                        TemplateMIDlet.getInstance().destroyApp(false);
                    }
                    break;
                }
                switch (keyCode) {
                    // Key 21 leaves for screen 2. It resets the menu state, frees the main and
                    // bottom images, drops the language texts and rewinds phase to 0.
                    case 21: {
                        GameMain.clipY = 0;
                        GameMain.menuSelection = 0;
                        this.onVisibilityChanged(false);
                        this.imageBottom.destroy();
                        GameMain.languageTexts = null;
                        SplashScreen.phase = 0;
                        showScreen(2, true);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void renderBack(Graphics g) {
        int imageX = 0;
        int imageY = 0;
        if (this.image != null) {
            // Centres the main image, with the shift halving the spare space; e.g. a 240-wide
            // screen and a 100-wide image give x 70. Phases without an image keep 0.
            imageX = GameMain.screenWidth - this.image.getWidth() >> 1;
            imageY = GameMain.screenHeight - this.image.getHeight() >> 1;
        }
        GameMain.canvas.fill(-16777216);
        switch (SplashScreen.phase) {
            case 0: {
                GameMain.canvas.blitImage(this.image, imageX, imageY, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0);
                GameMain.clock.update();
                // A frame gap over 1000 ms adds nothing here, so one long gap cannot end the first
                // image early. Phase 1 has no such cap.
                if (GameMain.clock.getDeltaMs() > 1000) {
                    this.elapsed += 0L;
                } else {
                    this.elapsed += GameMain.clock.getDeltaMs();
                }
                // Once elapsed reaches duration (3500 ms), the first image is swapped for the
                // second. elapsed is reset so that phase 1 times from zero.
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0L;
                    SplashScreen.phase = 1;
                    this.onVisibilityChanged(false);
                    this.onActiveChanged(false);
                    break;
                }
                break;
            }
            case 1: {
                GameMain.canvas.blitImage(this.image, imageX, imageY, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0);
                GameMain.clock.update();
                this.elapsed += GameMain.clock.getDeltaMs();
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0L;
                    this.onVisibilityChanged(false);
                    SplashScreen.phase = 3;
                    this.onActiveChanged(false);
                    break;
                }
                break;
            }
            case 2: {
                // The spacing is the line height rounded up to even, then quartered; e.g. a
                // lineHeight of 15 becomes 16, giving 4.
                int ySpacing = GameMain.lineHeight;
                if (ySpacing % 2 != 0) {
                    ++ySpacing;
                }
                ySpacing = ySpacing >> 2;
                // Centres the list vertically; e.g. screenHeight 320, 4 items, lineHeight 15 and
                // spacing 4 give 160 - (19*4 >> 1) = 122.
                this.listY = (GameMain.screenHeight >> 1) - ((ySpacing + GameMain.lineHeight) * this.itemCount >> 1);
                int i = 0;
                while (i < this.itemCount) {
                    if (i == this.selected) {
                        GameMain.setTextStyle(GameMain.font, 0, -65536);
                    } else {
                        GameMain.setTextStyle(GameMain.font, 0, -1);
                    }
                    GameMain.font.renderText(GameMain.canvas, 0, this.listY, GameMain.languageTexts[i].getBytes(), 0, 32);
                    this.listY += GameMain.lineHeight + ySpacing;
                    ++i;
                }
                GameMain.setTextStyle(GameMain.font, 1, -1);
                // Draws the second-half string paired with the highlighted item.
                GameMain.font.renderText(GameMain.canvas, 2, 0, GameMain.languageTexts[this.selected + this.itemCount].getBytes(), 0, 12);
                break;
            }
            case 3: {
                GameMain.setTextStyle(GameMain.font, 0, -1);
                GameMain.font.renderText(GameMain.canvas, 0, 0, GameMain.strings[7].getBytes(), 0, 34);
                GameMain.drawSoftKeys(2, 3, GameMain.canvas);
                break;
            }
            case 4: {
                // elapsed counts down and restarts at 600 once it goes negative. It enters this
                // phase at 0 and goes negative on the first frame.
                if (this.elapsed < 0L) {
                    this.elapsed = 600L;
                }
                GameMain.clock.update();
                this.elapsed -= GameMain.clock.getDeltaMs();
                GameMain.canvas.fill(-16250871);
                GameMain.setTextStyle(GameMain.font, 1, -1);
                GameMain.canvas.blitImage(this.image, imageX, 0, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 1);
                // The title image is drawn bottom-centred, and only on screens that are taller
                // than wide or square.
                if (GameMain.screenHeight >= GameMain.screenWidth) {
                    GameMain.canvas.blitImage(this.imageTitle, GameMain.screenWidth - this.imageTitle.getWidth() >> 1, GameMain.screenHeight - this.imageTitle.getHeight(), 0, 0, this.imageTitle.getWidth(), this.imageTitle.getHeight(), 0, 1);
                }
                GameMain.canvas.blitImage(this.imageBottom, 1, GameMain.screenHeight - this.imageBottom.getHeight(), 0, 0, this.imageBottom.getWidth(), this.imageBottom.getHeight(), 0, 1);
                // The strings[13] text appears only while the countdown is below 200, so it blinks
                // for roughly a third of each 600 ms cycle.
                if (this.elapsed < 200L) {
                    GameMain.font.renderText(GameMain.canvas, -1 - GameMain.screenWidth / 100, 1 - GameMain.screenHeight / 100, GameMain.strings[13].getBytes(), 0, 20);
                }
                break;
            }
        }
        GameMain.canvas.paint(g);
    }

    protected void renderFront(Graphics g) {
    }
}
