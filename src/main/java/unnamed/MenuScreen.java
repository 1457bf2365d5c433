/*
 * Shows a title or story page: an animation, or a splash logo and title bar, above a panel of
 * text, with keys that page through the text and then leave the page. enterLevel must run before
 * paint or onKeyDown. It loads the message list for the current language, rebuilds the shared
 * static panel and styles, and then sets up the page for currentLevel. paint advances the
 * animation by one frame per call and draws the animation, the splash art, the panel and the soft
 * keys. onKeyDown either scrolls the text or ends the page. Ending the page calls release, which
 * frees the logo, the panel and the animation data.
 */
package unnamed;

/**
 * Screen that shows a title animation above a page of text.
 */
public class MenuScreen extends BaseScreen {

    /**
     * Game object that supplies the string tables and that receives the loading-screen flag and
     * logo when the page ends.
     */
    GameMain host;

    /**
     * Static, so every MenuScreen shares it; enterLevel replaces it and release destroys it and
     * sets it to null.
     */
    public static LineLayout panel;

    public static LayoutStyle panelStyle;

    /**
     * Holds the renderer style; showMessage saves the current style into it, then overrides the
     * font and colours.
     */
    public static SavedState textStyle;

    /**
     * The text area.
     */
    Rect area;
    /**
     * When true, level 0 shows the logo and title bar instead of the animation; onKeyDown clears
     * it and reruns enterLevel to build the normal page.
     */
    public static boolean isSplash;

    /**
     * The animation set that holds the title image.
     */
    AnimationSet animation;

    /**
     * The X coordinate of the title to be drawn.
     */
    
    int animX;

    /**
     * The Y coordinate of the title to be drawn.
     */
    int animY;

    /**
     * The width of the title to be drawn.
     */
    
    int animWidth;

    /**
     * The height of the title to be drawn.
     */
    
    int animHeight;

    /**
     * The number of frames of the title animation.
     */
    
    int frameCount;

    /**
     * The title animation mode (stop or loop).
     */
    byte playMode;

    /**
     * The string index.
     */
    byte stringIndex = 0;

    /**
     * Splash logo, loaded at most once per entry and destroyed either on leaving the splash or in
     * release.
     */
    JumpImageLoader logo;
    
    /**
     * The string list.
     */
    String[] messages;

    /**
     * Constructor.
     * Create a new instance.
     */
    public MenuScreen(GameMain host) {
        this.host = host;
    }

    /**
     * Index of the animation frame to draw next; enterLevel resets it and each paint call moves it
     * on.
     */
    int frame = 0;

    /**
     * playMode values: with MODE_STOP the animation halts on its last frame, while MODE_LOOP
     * repeats it.
     */
    public static byte MODE_STOP = 0;

    public static byte MODE_LOOP = 1;

    /**
     * Load the string list for the given page.
     */
    public void loadStrings(int language) {
        // Each supported language index has its own string table id; any other value leaves
        // messages unchanged, which is null on first entry or after release.
        switch (language) {
            case 0:
                messages = new String[host.countLines(16395)];
                host.loadStrings(16395, messages);
                break;
            case 1:
                messages = new String[host.countLines(16398)];
                host.loadStrings(16398, messages);
                break;
            case 2:
                messages = new String[host.countLines(16399)];
                host.loadStrings(16399, messages);
                break;
            case 3:
                messages = new String[host.countLines(16397)];
                host.loadStrings(16397, messages);
                break;
            case 4:
                messages = new String[host.countLines(16396)];
                host.loadStrings(16396, messages);
                break;
        }
    }

    public void enterLevel() {
        // Strings must be loaded first, because every level case below indexes messages by
        // stringIndex.
        loadStrings(GameMain.language);

        frame = 0;

        // The panel is first built over the whole screen; each level case then narrows the area to
        // the space below the animation.
        area = new Rect();
        area.x = 0;
        area.y = 0;
        area.width = GameMain.screenWidth;
        area.height = GameMain.screenHeight;

        // The panel, its style and the saved text state are created anew on every entry and
        // replace the shared static ones.
        panel = new LineLayout(area);
        panelStyle = new LayoutStyle(panel);
        textStyle = new SavedState(panel.renderer);
        GameMain.setTextBounds(panel.renderer, area);
        
         // Only levels 0, 3, 6, 8 and 9 have a page; for any other level no animation is loaded
         // and the panel keeps the full-screen area with no text set.
         switch (GameMain.currentLevel) {
            case 0:
                // A new animation set is built only on the splash; a later non-splash entry for
                // level 0 reuses the animation field set by the earlier splash entry.
                if (isSplash) {
                    animation = new AnimationSet(host);
                    animation.load(16384, 0);

                    animation.setLayer(ImageTable.storyImageIds[0]);
                }
                animWidth = animation.getFrameWidth(0);
                animHeight = animation.getFrameHeight(0);
                // Centres the first frame horizontally: a 100-pixel frame on a 176-pixel screen
                // gives (176 - 100) >> 1 = 38.
                animX = (GameMain.screenWidth - animWidth) >> 1;
                animY = 20;
                frameCount = animation.actions[0].frameCount;

                area.x = 5;
                // The text starts hintOffset below the animation and keeps the same gap at the
                // bottom; with a 60-pixel frame and hintOffset 4 this gives y = 84 and height =
                // screenHeight - 88.
                area.y = animY + animHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                // Index into messages: level 0 uses 2, or 1 on the splash, where paint also draws
                // entry 0 in the title bar.
                stringIndex = 2;

                if (isSplash) {
                    // The title bar image is stored on GameMain and loaded only if it is still
                    // null; release does not free it.
                    if (GameMain.titleBar == null) {
                        GameMain.titleBar = new JumpImageLoader();
                        GameMain.titleBar.loadImage(2051, null);
                    }
                    if (logo == null) {
                        logo = new JumpImageLoader();
                        logo.loadImage(2053, null);
                    }

                    // On the splash no animation sits above the text, so the area starts one line
                    // height plus hintOffset from the top.
                    area.x = 5;
                    area.y = GameMain.lineHeight + GameMain.hintOffset;
                    area.width = GameMain.screenWidth - 10;
                    area.height = GameMain.screenHeight - area.y
                            - GameMain.hintOffset;

                    stringIndex = 1;
                }
                // createRect produces a new rectangle, so area now refers to it rather than to the
                // object the panel was built with; the bounds and showMessage's scroll step use
                // this new one.
                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(panel.renderer, area);
                GameMain.setTextSize(panel.renderer, 1);
                // The message is converted to bytes with the platform default charset and shown
                // without scroll arrows, using layout flags 160.
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                // Level 0 plays its animation once and then stays on the last frame.
                playMode = 0;

                break;
            case 3:
                animation = new AnimationSet(host);
                animation.load(16385, 0);
                animation.setLayer(ImageTable.storyImageIds[1]);

                animWidth = animation.getFrameWidth(0);
                animHeight = animation.getFrameHeight(0);
                animX = (GameMain.screenWidth - animWidth) >> 1;
                animY = 20;
                frameCount = animation.actions[0].frameCount;

                area.x = 5;
                area.y = animY + animHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 3;
                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(panel.renderer, area);
                GameMain.setTextSize(panel.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                // Level 3 loops, and paint returns it to frame 0 after the last frame.
                playMode = MODE_LOOP;
                break;
            case 6:
                animation = new AnimationSet(host);
                animation.load(16386, 0);
                animation.setLayer(ImageTable.storyImageIds[2]);

                animWidth = animation.getFrameWidth(0);
                animHeight = animation.getFrameHeight(0);
                animX = (GameMain.screenWidth - animWidth) >> 1;
                animY = 20;
                frameCount = animation.actions[0].frameCount;

                area.x = 5;
                area.y = animY + animHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 4;

                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(panel.renderer, area);
                GameMain.setTextSize(panel.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                playMode = 0;
                break;
            
            case 8:
                animation = new AnimationSet(host);
                animation.load(16387, 0);
                animation.setLayer(ImageTable.storyImageIds[3]);

                animWidth = animation.getFrameWidth(0);
                animHeight = animation.getFrameHeight(0);
                animX = (GameMain.screenWidth - animWidth) >> 1;
                animY = 20;
                frameCount = animation.actions[0].frameCount;

                area.x = 5;
                area.y = animY + animHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 5;

                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(panel.renderer, area);
                GameMain.setTextSize(panel.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                // Level 8 loops, but paint restarts it at frameCount - 3, so only the last three
                // frames repeat.
                playMode = MODE_LOOP;
                break;
            
            case 9:
                animation = new AnimationSet(host);
                animation.load(16388, 0);
                animation.setLayer(ImageTable.storyImageIds[4]);

                animWidth = animation.getFrameWidth(0);
                animHeight = animation.getFrameHeight(0);
                animX = (GameMain.screenWidth - animWidth) >> 1;
                animY = 20;
                frameCount = animation.actions[0].frameCount;

                area.x = 5;
                area.y = animY + animHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 6;


                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(panel.renderer, area);
                GameMain.setTextSize(panel.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                // Level 9 loops over its last five frames, because paint restarts it at frameCount
                // - 5.
                playMode = MODE_LOOP;
                break;

        }
        Resources.clearCache();
    }

    /**
     * Frees what enterLevel and the splash allocated. The animation is emptied but the reference
     * is kept, and the static panel is destroyed, so enterLevel must run again before paint or
     * onKeyDown.
     */
    public void release() {
        if (logo != null) {
            logo.destroy();
            logo = null;
        }

        messages = null;
        area = null;

        if (panel != null) {
            panel.destroy();
            panel = null;
        }

        if (animation != null) {
            animation.freeFrames();
            animation.freeImages();
        }
    }

    /**
     * Paint.
     * Paint the screen to memory.
     * @param surface the raster to draw on.
     */
    public void paint(Raster surface) {
        GameMain.canvas.fill(0xff000000);

        if (!isSplash) {
            // On the splash, the logo takes the animation's place, so the animation is not drawn.
            animation.drawFrame(false, 0, frame, animX, animY, 1);
        }
        
        // One frame per paint call, so the animation speed follows the paint rate. For a 10-frame
        // set, looping wraps level 8 back to frame 7, level 9 to frame 5 and other levels to 0.
        if (playMode == MODE_LOOP) {
            if (frame < frameCount - 1) {
                ++frame;
            } else {
                if (GameMain.currentLevel == 8) {
                    frame = frameCount - 3;
                } else {
                    if (GameMain.currentLevel == 9) {
                        frame = frameCount - 5;
                    } else {
                        frame = 0;
                    }
                }
            }
        } else {
            // In stop mode the frame index halts at frameCount - 1, which paint then keeps
            // drawing.
            if (frame < frameCount - 1) {
                ++frame;
            }
        }


        if (isSplash) {
            // The font size is set to 0 for the title text and restored to 1 afterwards, the size
            // that the panel text uses.
            GameMain.setTextSize(GameMain.font, 0);
            // The shift binds after the subtraction, so each offset is (screenWidth - width) / 2.
            // The logo is centred on both axes, and the title bar is centred horizontally at the
            // top.
            GameMain.canvas.blitImage(logo,
                    GameMain.screenWidth - logo.width >> 1,
                    GameMain.screenHeight - logo.height >> 1, 0, 0,
                    logo.width, logo.height, 0, 1);
            GameMain.canvas.blitImage(GameMain.titleBar,
                    GameMain.screenWidth - GameMain.titleBar.width >> 1,
                    0, 0, 0, GameMain.titleBar.width,
                    GameMain.titleBar.height, 0, 1);
            // Title text from messages[0] is centred vertically in the bar at (barHeight -
            // lineHeight) >> 1.
            GameMain.font.renderText(surface,
                    0,
                    GameMain.titleBar.height - GameMain.lineHeight >> 1,
                    messages[0].getBytes(), 0, 32);
            GameMain.setTextSize(GameMain.font, 1);
        }

        panel.paint(surface);
        
        // Soft key 5 is always drawn; soft key 4 is added only while panel.canScroll(2) is true.
        GameMain.drawSoftKeys(
                5,
                -1,
                surface);
        if (panel.canScroll(2)) {
            GameMain.drawSoftKeys(-1,
                    4,
                    surface);
        }
    }

    /**
     * Show message.
     * Show message of the layout.
     * @param bytes the text string object to be displayed.
     * @param scroll true, scroll.
     * @param layoutFlags the layout flags given to the message box.
     */
    void showMessage(byte[] bytes, boolean scroll, int layoutFlags) {
        // Saves the renderer's current style into textStyle, then applies font 1, text colour -1
        // (all bits set) and an opaque black background.
        panel.renderer.saveStyle(textStyle);
        textStyle.fontId = 1;
        textStyle.textColor = -1;
        textStyle.backColor = 0xff000000;
        panel.renderer.setStyle(textStyle);
        // Copies the panel's current layout style into panelStyle, so that only the fields set
        // below change.
        panel.copyStyleTo(panelStyle);

        panelStyle.layoutFlags = layoutFlags;

        // With scroll, arrow glyphs and arrow mode 6 are set; otherwise arrow mode is -1. Every
        // caller here passes false.
        if (scroll) {
            panelStyle.leftArrowGlyph = -77;
            panelStyle.rightArrowGlyph = -76;

            panelStyle.upArrowGlyph = -79;
            panelStyle.downArrowGlyph = -78;

            panelStyle.showHScrollBar = false;
            panelStyle.showVScrollBar = false;

            panelStyle.arrowMode = 6;
            panelStyle.arrowActiveColor = 0;
            panelStyle.arrowInactiveColor = 0;
            panelStyle.vScrollStep = area.height;
        } else {
            panelStyle.arrowMode = -1;
            panelStyle.arrowActiveColor = 0;
            panelStyle.arrowInactiveColor = 0;
        }

        panelStyle.showHScrollBar = false;
        panelStyle.showVScrollBar = false;
        // The scroll step equals the area height, so each step moves by one full text area.
        panelStyle.vScrollStep = area.height;

        panel.setStyle(panelStyle);

        // Flags are chosen after the text is loaded: text that fits without scrolling gets layout
        // flags 162 instead of the caller's value, and the style is applied again so the change
        // takes effect.
        panel.loadText(bytes, null);
        if (!panel.canScroll(2)) {
            panelStyle.layoutFlags = 162;
        }
        panelStyle.vScrollStep = area.height;
        panel.setStyle(panelStyle);
    }

    /**
     * Key pressed.
     * Handle a key press.
     * @param key the key to be processed.
     */
    public void onKeyDown(int key) {
        // Keys 21 and 27 page down while the text can scroll and end the page once it cannot. Key
        // 29 ends the page only while more text remains, and does nothing once the text is fully
        // shown.
        switch (key) {
            case 21:
            case 27:
                if (panel.canScroll(2)) {
                    panel.scrollStep(2);
                } else {
                    // Leaving the splash: scroll the panel back, free the logo, then let
                    // enterLevel rebuild the page with isSplash false.
                    if (isSplash) {
                        isSplash = false;
                        panel.scrollStep(0);

                        if (logo != null) {
                            logo.destroy();
                            logo = null;
                            Resources.clearCache();
                        }
                        
                        enterLevel();

                    } else {
                        // Level 9 closes the map menu and switches to screen 2. Every other level
                        // resets loadMode and loadStep, sets the loading flag, frees this page,
                        // loads a logo when showLogo is set, and sets playState to 0.
                        if (GameMain.currentLevel == 9) {
                            release();
                            MapScene.menuOpen = false;
                            showScreen(2, true);
                        } else {
                            GameMain.loadMode = 0;
                            GameMain.loadStep = 0;
                            host.loadingScreen = true;
                            release();
                            if (GameMain.showLogo) {
                                host.logo =
                                        new JumpImageLoader();
                                host.logo.loadImage(5120, null);
                            }
                            GameMain.playState = 0;
                        }
                    }
                }
                break;
            case 29:
                if (panel.canScroll(2)) {
                    // Same exit steps as for keys 21 and 27, but reached while the text can still
                    // scroll.
                    if (isSplash) {
                        isSplash = false;
                        panel.scrollStep(0);

                        if (logo != null) {
                            logo.destroy();
                            logo = null;
                            Resources.clearCache();
                        }
                        
                        enterLevel();

                    } else {
                        if (GameMain.currentLevel == 9) {
                            release();
                            MapScene.menuOpen = false;
                            showScreen(2, true);
                        } else {
                            GameMain.loadMode = 0;
                            GameMain.loadStep = 0;
                            host.loadingScreen = true;
                            release();
                            if (GameMain.showLogo) {
                                host.logo = new JumpImageLoader();
                                host.logo.loadImage(5120, null);
                            }
                            GameMain.playState = 0;
                        }
                    }
                }
                break;
        }
    }
}
