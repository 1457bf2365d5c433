package unnamed;

/**
 * Screen that shows a title animation above a page of text.
 */
public class MenuScreen extends BaseScreen {

    GameMain host;

    public static LineLayout game;

    public static LayoutStyle menuView;

    public static SavedState textState;

    /**
     * The text area.
     */
    Rect area;
    public static boolean isSplash;

    /**
     * The animation set that holds the title image.
     */
    AnimationSet textRenderer;

    /**
     * The X coordination of the title to be drawn.
     */
    
    int textX;

    /**
     * The Y coordination of the title to be drawn.
     */
    int textY;

    /**
     * The width of the title to be drawn.
     */
    
    int textWidth;

    /**
     * The height of the title to be drawn.
     */
    
    int textHeight;

    /**
     * The number of frames of the title animation.
     */
    
    int frameCount;

    /**
     * The title animation mode (stop or loop).
     */
    byte scrollMode;

    /**
     * The string index.
     */
    byte stringIndex = 0;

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

    int frame = 0;

    public static byte MODE_STOP = 0;

    public static byte MODE_LOOP = 1;

    /**
     * Load the string list for the given page.
     */
    public void loadStrings(int counter) {
        switch (counter) {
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
        loadStrings(GameMain.language);

        frame = 0;

        area = new Rect();
        area.x = 0;
        area.y = 0;
        area.width = GameMain.screenWidth;
        area.height = GameMain.screenHeight;

        game = new LineLayout(area);
        menuView = new LayoutStyle(game);
        textState = new SavedState(game.renderer);
        GameMain.setTextBounds(game.renderer, area);
        
         switch (GameMain.currentLevel) {
            case 0:
                if (isSplash) {
                    textRenderer = new AnimationSet(host);
                    textRenderer.load(16384, 0);

                    textRenderer.setLayer(ImageTable.animSequences[0]);
                }
                textWidth = textRenderer.getFrameWidth(0);
                textHeight = textRenderer.getFrameHeight(0);
                textX = (GameMain.screenWidth - textWidth) >> 1;
                textY = 20;
                frameCount = textRenderer.actions[0].frameCount;

                area.x = 5;
                area.y = textY + textHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 2;

                if (isSplash) {
                    if (GameMain.titleBar == null) {
                        GameMain.titleBar = new JumpImageLoader();
                        GameMain.titleBar.loadImage(2051, null);
                    }
                    if (logo == null) {
                        logo = new JumpImageLoader();
                        logo.loadImage(2053, null);
                    }

                    area.x = 5;
                    area.y = GameMain.lineHeight + GameMain.hintOffset;
                    area.width = GameMain.screenWidth - 10;
                    area.height = GameMain.screenHeight - area.y
                            - GameMain.hintOffset;

                    stringIndex = 1;
                }
                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(game.renderer, area);
                GameMain.setTextSize(game.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                scrollMode = 0;

                break;
            case 3:
                textRenderer = new AnimationSet(host);
                textRenderer.load(16385, 0);
                textRenderer.setLayer(ImageTable.animSequences[1]);

                textWidth = textRenderer.getFrameWidth(0);
                textHeight = textRenderer.getFrameHeight(0);
                textX = (GameMain.screenWidth - textWidth) >> 1;
                textY = 20;
                frameCount = textRenderer.actions[0].frameCount;

                area.x = 5;
                area.y = textY + textHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 3;
                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(game.renderer, area);
                GameMain.setTextSize(game.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                scrollMode = MODE_LOOP;
                break;
            case 6:
                textRenderer = new AnimationSet(host);
                textRenderer.load(16386, 0);
                textRenderer.setLayer(ImageTable.animSequences[2]);

                textWidth = textRenderer.getFrameWidth(0);
                textHeight = textRenderer.getFrameHeight(0);
                textX = (GameMain.screenWidth - textWidth) >> 1;
                textY = 20;
                frameCount = textRenderer.actions[0].frameCount;

                area.x = 5;
                area.y = textY + textHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 4;

                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(game.renderer, area);
                GameMain.setTextSize(game.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                scrollMode = 0;
                break;
            
            case 8:
                textRenderer = new AnimationSet(host);
                textRenderer.load(16387, 0);
                textRenderer.setLayer(ImageTable.animSequences[3]);

                textWidth = textRenderer.getFrameWidth(0);
                textHeight = textRenderer.getFrameHeight(0);
                textX = (GameMain.screenWidth - textWidth) >> 1;
                textY = 20;
                frameCount = textRenderer.actions[0].frameCount;

                area.x = 5;
                area.y = textY + textHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 5;

                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(game.renderer, area);
                GameMain.setTextSize(game.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                scrollMode = MODE_LOOP;
                break;
            
            case 9:
                textRenderer = new AnimationSet(host);
                textRenderer.load(16388, 0);
                textRenderer.setLayer(ImageTable.animSequences[4]);

                textWidth = textRenderer.getFrameWidth(0);
                textHeight = textRenderer.getFrameHeight(0);
                textX = (GameMain.screenWidth - textWidth) >> 1;
                textY = 20;
                frameCount = textRenderer.actions[0].frameCount;

                area.x = 5;
                area.y = textY + textHeight + GameMain.hintOffset;
                area.width = GameMain.screenWidth - 10;
                area.height = GameMain.screenHeight - area.y
                        - GameMain.hintOffset;
                stringIndex = 6;


                area = GameMain.createRect(area.x, area.y, area.width,
                        area.height, 1);
                GameMain.setTextBounds(game.renderer, area);
                GameMain.setTextSize(game.renderer, 1);
                showMessage(messages[stringIndex].getBytes(),
                        false, 160);
                scrollMode = MODE_LOOP;
                break;

        }
        Resources.clearCache();
    }

    public void release() {
        if (logo != null) {
            logo.destroy();
            logo = null;
        }

        messages = null;
        area = null;

        if (game != null) {
            game.destroy();
            game = null;
        }

        if (textRenderer != null) {
            textRenderer.freeFrames();
            textRenderer.freeImages();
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
            textRenderer.drawFrame(false, 0, frame, textX, textY, 1);
        }
        
        if (scrollMode == MODE_LOOP) {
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
            if (frame < frameCount - 1) {
                ++frame;
            }
        }


        if (isSplash) {
            GameMain.setTextSize(GameMain.font, 0);
            GameMain.canvas.blitImage(logo,
                    GameMain.screenWidth - logo.width >> 1,
                    GameMain.screenHeight - logo.height >> 1, 0, 0,
                    logo.width, logo.height, 0, 1);
            GameMain.canvas.blitImage(GameMain.titleBar,
                    GameMain.screenWidth - GameMain.titleBar.width >> 1,
                    0, 0, 0, GameMain.titleBar.width,
                    GameMain.titleBar.height, 0, 1);
            GameMain.font.renderText(surface,
                    0,
                    GameMain.titleBar.height - GameMain.lineHeight >> 1,
                    messages[0].getBytes(), 0, 32);
            GameMain.setTextSize(GameMain.font, 1);
        }

        game.paint(surface);
        
        GameMain.drawSoftKeys(
                5,
                -1,
                surface);
        if (game.canScroll(2)) {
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
     * @param x the layout flags given to the message box.
     */
    void showMessage(byte[] bytes, boolean scroll, int x) {
        game.renderer.saveStyle(textState);
        textState.fontId = 1;
        textState.textColor = -1;
        textState.backColor = 0xff000000;
        game.renderer.setStyle(textState);
        game.copyStyleTo(menuView);

        menuView.layoutFlags = x;

        if (scroll) {
            menuView.leftArrowGlyph = -77;
            menuView.rightArrowGlyph = -76;

            menuView.upArrowGlyph = -79;
            menuView.downArrowGlyph = -78;

            menuView.showHScrollBar = false;
            menuView.showVScrollBar = false;

            menuView.arrowMode = 6;
            menuView.arrowActiveColor = 0;
            menuView.arrowInactiveColor = 0;
            menuView.vScrollStep = area.height;
        } else {
            menuView.arrowMode = -1;
            menuView.arrowActiveColor = 0;
            menuView.arrowInactiveColor = 0;
        }

        menuView.showHScrollBar = false;
        menuView.showVScrollBar = false;
        menuView.vScrollStep = area.height;

        game.setStyle(menuView);

        game.loadText(bytes, null);
        if (!game.canScroll(2)) {
            menuView.layoutFlags = 162;
        }
        menuView.vScrollStep = area.height;
        game.setStyle(menuView);
    }

    /**
     * Key pressed.
     * Handle a key press.
     * @param key the key to be processed.
     */
    public void onKeyDown(int key) {
        switch (key) {
            case 21:
            case 27:
                if (game.canScroll(2)) {
                    game.scrollStep(2);
                } else {
                    if (isSplash) {
                        isSplash = false;
                        game.scrollStep(0);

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
                            GameMain.score = 0;
                            GameMain.loadStep = 0;
                            host.loadingScreen = true;
                            release();
                            if (GameMain.showLogo) {
                                host.logo =
                                        new JumpImageLoader();
                                host.logo.loadImage(5120, null);
                            }
                            GameMain.nextState = 0;
                        }
                    }
                }
                break;
            case 29:
                if (game.canScroll(2)) {
                    if (isSplash) {
                        isSplash = false;
                        game.scrollStep(0);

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
                            GameMain.score = 0;
                            GameMain.loadStep = 0;
                            host.loadingScreen = true;
                            release();
                            if (GameMain.showLogo) {
                                host.logo = new JumpImageLoader();
                                host.logo.loadImage(5120, null);
                            }
                            GameMain.nextState = 0;
                        }
                    }
                }
                break;
        }
    }
}
