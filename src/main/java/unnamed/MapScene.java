/*
 * Runs a level of the game: it builds or rebuilds the level one load step per frame, then each
 * frame updates the player, enemies, objects and camera and draws the map, HUD, message bar, pause
 * menu and end screens. renderBack drives everything. While host.loadingScreen is set it calls
 * setupScene, resumeScene or setupStory according to GameMain.loadMode and advances
 * GameMain.loadStep. Otherwise it runs game logic only when playState is 0 and the menu is closed.
 * Key handlers mostly set player flags, GameMain.playState and menus, which renderBack acts on in
 * later frames. Much of the state is static and shared with GameMain, Stage and PlayerController.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance owns its tileMap, storyScreen, background and HUD bar geometry. The menu, message
 * bar, portraits and scroll bounds are static, so they are shared by all instances and by the
 * static setBarMode and showMessage.
 */
public class MapScene extends BaseScreen {

    /**
     * Shared GameMain from getSharedData. It holds the player, crates, enemies, objects, platforms
     * and puzzle that this screen creates in setupScene and frees in releaseScene.
     */
    GameMain host;
    /**
     * One MenuView serves every menu here. It is allocated at setupScene step 13, and releaseScene
     * does not free it, so it survives level reloads.
     */
    public static MenuView menu;
    /**
     * Row of menu that is showing. 0 is the pause list, 1 and 3 are confirm pages, 2 is a text
     * page with arrows and 4 is the level picker; showMenu sets it to -1 for an out-of-range id.
     */
    int currentMenu;
    /**
     * Menu shown before the current one. showMenu records it only when it switches to a different
     * id, and menus 1 and 3 use it as their back target.
     */
    int previousMenu;
    int pendingIndex;
    /**
     * While true, onKeyDown sends every key to the menu and renderBack skips game updates and
     * draws the menu over the level.
     */
    public static boolean menuOpen;
    /**
     * Size of the backdrop that renderBack centres behind the open menu; showMenu sets it for each
     * menu id.
     */
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    /**
     * Camera position stored when key 29 enters look mode (playState 1), and restored by
     * handleCancel when look mode ends.
     */
    public int savedCameraX = 0;
    public int savedCameraY = 0;
    /**
     * Sheet of four arrowSize-square cells that drawArrows cuts up; loaded at setupScene step 2.
     */
    public static JumpImageLoader arrowImage;
    public static JumpImageLoader hintImage;
    /**
     * Built by loadLevelIcons only while it is null; releaseLevelIcons nulls it so the icon layout
     * is rebuilt next time.
     */
    JumpImageLoader levelIconsImage;
    public JumpImageLoader backgroundImage;
    /**
     * Colour filled under the background image each frame; setupScene picks one of the four colour
     * fields below according to the level.
     */
    int backgroundColor;
    int colorDefault = -16113317;
    int colorAlternate = -15134638;
    int colorBlack = -16777216;
    int colorGreen = -14740187;
    /**
     * Screen-relative pixel lines used by followPlayer: the camera scrolls when the player's box
     * crosses them. computeBounds derives them from tile size and screen size.
     */
    public static short leftBound;
    public static short rightBound;
    public static short topBound;
    public static short bottomBound;
    /**
     * Catch-up scroll distance per frame for large offsets. It grows by 2 when the player is well
     * past a bound, drops by 1 per frame while above 10, is capped at 20 and is reset to 10 by
     * setCameraX at a map edge.
     */
    public static short scrollStep;
    /**
     * Resting value of bottomBound. followPlayer brings bottomBound back to it after action 7 has
     * raised the line.
     */
    public short targetBottom;
    public static JumpImageLoader tilesetImage;
    public static int frameCounter = 0;
    /**
     * One-line text bar for in-level messages (playState 9). initLayout creates it over panelRect,
     * showMessage restyles and fills it, and handleMenuAction pages through it.
     */
    public static LineLayout messagePanel;
    public static LayoutStyle messageStyle;
    public static SavedState messageTextStyle;
    /**
     * Screen area of the message bar's text. initLayout and setBarMode rewrite it in place and
     * then hand it to setTextBounds, so the renderer follows each change.
     */
    public static Rect panelRect = new Rect();
    /**
     * Message bar look: 0 is a plain full-width band; 1 to 6 put the band beside a portrait or
     * icon. handleMenuAction also reads 2 and 3 to decide what follows when a message ends.
     */
    public static byte barMode;
    static JumpImageLoader darrenPortrait;
    /**
     * Portrait for bar modes 2 and 3; loaded by initLayout.
     */
    static JumpImageLoader bossPortrait;
    public static JumpImageLoader panelTopImage;
    public static JumpImageLoader portraitBaseImage;
    /**
     * Health and energy icons for bar modes 5 and 4. initLayout loads them only on level 0.
     */
    public static JumpImageLoader healthIcon;
    public static JumpImageLoader energyIcon;
    public static JumpImageLoader narratorPortrait;
    /**
     * Created at setupScene step 1 and filled at step 7; resumeScene reloads the same instance.
     */
    TileMap tileMap;
    /**
     * Story screen built by setupStory; renderBack paints it and onKeyDown forwards keys to it
     * while playState is 8.
     */
    MenuScreen storyScreen;
    /**
     * These two are static, so the constructor's reduction for short screens also applies to the
     * static setBarMode and to later instances.
     */
    static byte borderWidth = 3;
    static byte bottomMargin = 3;
    /**
     * HUD bar geometry in pixels for the middle screen tier; the constructor overwrites every one
     * of these for the actual screen width.
     */
    short hpBarX = 57;
    short hpBarY = 4;
    short hpBarMaxWidth = 74;
    /**
     * Each bar is drawn as barRowCount stripes, each barHeight / barRowCount pixels tall; 3 / 3
     * gives three 1-pixel stripes.
     */
    short barHeight = 3;
    byte barRowCount = 3;
    short energyBarX = 66;
    short energyBarY = 13;
    short energyBarMaxWidth = 57;
    short livesTextX = 142;
    /**
     * The boss bar spans the middle half of the screen, 8 pixels above the bottom. A
     * 176-pixel-wide screen gives x = 88 - 44 = 44 and width 88.
     */
    int bossBarX = (GameMain.screenWidth >> 1) - (GameMain.screenWidth >> 2);
    short bossBarY = (short) (GameMain.screenHeight - 8);
    short bossBarWidth = (short) (GameMain.screenWidth >> 1);
    /**
     * Rows from table 2055, six ints each. The first four are the source x, y, width and height in
     * levelIconsImage; the last two are the x and y offsets added to the layout origin.
     */
    int[][] iconRects;
    /**
     * Ten rows, one per level index: screen x, screen y, the iconRects row to draw, and the
     * transform argument given to blitImage.
     */
    int[][] slotRects;
    /**
     * Y of the central icon and of the slot offsets; equals the title bar height plus slotSpacing.
     */
    int slotTopY;
    int slotSpacing;
    /**
     * Blink counter for the current level's icon in drawLevelComplete. It cycles 0 to 3, or 0 to 2
     * on the last level.
     */
    int animFrame = 0;
    /**
     * Number of characters of the level-complete label shown so far. It grows by one per frame and
     * loadLevelIcons resets it.
     */
    byte textRevealCount = 0;

    /**
     * Sets the listener to repeat on a 70 ms timeout and to keep this screen when it is left, then
     * picks HUD geometry by width: 240 and up, 176 to 239, or below 176.
     */
    public MapScene() {
        this.listener.repeatOnTimeout = true;
        this.listener.timeoutMs = 70;
        this.listener.destroyOnLeave = false;
        // Everything level-specific is created later by setupScene; only host and the HUD geometry
        // are fixed here.
        this.host = ((GameMain) this.getSharedData());
        if (GameMain.screenWidth >= 240) {
            this.hpBarX = 78;
            this.hpBarY = 6;
            this.hpBarMaxWidth = 101;
            this.barHeight = 3;
            this.energyBarX = 90;
            this.energyBarY = 18;
            this.energyBarMaxWidth = 78;
            this.livesTextX = 195;
        } else if (GameMain.screenWidth >= 176) {
            this.hpBarX = 57;
            this.hpBarY = 4;
            this.hpBarMaxWidth = 74;
            this.barHeight = 3;
            this.energyBarX = 66;
            this.energyBarY = 13;
            this.energyBarMaxWidth = 57;
            this.livesTextX = 142;
        } else {
            this.hpBarX = 36;
            this.hpBarY = 3;
            this.hpBarMaxWidth = 64;
            this.barHeight = 3;
            this.energyBarX = 41;
            this.energyBarY = 8;
            this.energyBarMaxWidth = 54;
            this.livesTextX = 107;
        }
        // Screens 164 pixels tall or less get a 2-pixel margin and border instead of 3, which
        // shifts the message bar down and thins its outline.
        if (GameMain.screenHeight <= 164) {
            bottomMargin = 2;
            borderWidth = 2;
        }
    }

    /**
     * On resume, opens the pause menu if play (0), look mode (1), puzzle input (6) or a message
     * (9) was showing. Other states, such as a fade, the picker or the story, resume as they were.
     */
    public void onActiveChanged(final boolean resumed) {
        if (resumed && !MapScene.menuOpen) {
            if (GameMain.playState == 1 || GameMain.playState == 0 || GameMain.playState == 6 || GameMain.playState == 9) {
                // In look mode the direction flags pan the camera each frame in renderBack, so
                // they are cleared to stop the camera moving under the menu.
                if (GameMain.playState == 1) {
                    this.host.player.moveLeft = false;
                    this.host.player.moveRight = false;
                    this.host.player.jumpPressed = false;
                    this.host.player.guardHeld = false;
                }
                MapScene.menuOpen = true;
                this.showMenu(0, true);
            }
        }
        // Runs on every call, whether resuming or not. The restart paths in onKeyDown also call
        // this method with false just for this reset.
        GameMain.clock.reset();
    }

    /**
     * Called at load step 1 by setupScene and resumeScene. It closes the exit, clears the
     * item-hint and fade step, and arms the health and energy hints only on level 0.
     */
    public void resetFlags() {
        GameMain.exitOpen = false;
        Stage.healthHintPending = false;
        Stage.energyHintPending = false;
        if (GameMain.currentLevel == 0) {
            Stage.healthHintPending = true;
            Stage.energyHintPending = true;
        }
        GameMain.fadeStep = 0;
        GameMain.itemHintDue = false;
    }

    /**
     * Builds the message bar in its mode-0 layout and loads the images the bar modes draw. It runs
     * at the end of loading (setup step 16, resume step 14), after the HUD frame is in place.
     */
    public void initLayout() {
        MapScene.panelRect.x = 2;
        // The band spans the screen with 2 pixels on each side; a 176-pixel screen gives width
        // 172.
        MapScene.panelRect.width = GameMain.screenWidth - 2 * MapScene.panelRect.x;
        // One text line tall with bottomMargin, less 1. The band then sits above the soft-key hint
        // area and the bottom margin.
        MapScene.panelRect.height = GameMain.linesHeight((byte) 1, bottomMargin) - 1;
        MapScene.panelRect.y = GameMain.screenHeight - MapScene.panelRect.height - GameMain.hintOffset - bottomMargin;
        MapScene.messagePanel = new LineLayout(MapScene.panelRect);
        MapScene.messageStyle = new LayoutStyle(MapScene.messagePanel);
        MapScene.messageTextStyle = new SavedState(MapScene.messagePanel.renderer);
        GameMain.setTextBounds(MapScene.messagePanel.renderer, MapScene.panelRect);
        (MapScene.darrenPortrait = new JumpImageLoader()).loadImage(8193, null);
        (MapScene.bossPortrait = new JumpImageLoader()).loadImage(9217, null);
        (MapScene.panelTopImage = new JumpImageLoader()).loadImage(6146, null);
        (this.narratorPortrait = new JumpImageLoader()).loadImage(30720, null);
        // setBarMode 4 and 5 and the matching drawing in renderBack read these icons, so those
        // modes depend on being on level 0.
        if (GameMain.currentLevel == 0) {
            (this.healthIcon = new JumpImageLoader()).loadImage(6147, null);
            (this.energyIcon = new JumpImageLoader()).loadImage(6149, null);
        }
        // Loaded once and reused across resumes; releaseScene destroys it and nulls it so the next
        // initLayout reloads it.
        if (MapScene.portraitBaseImage == null) {
            (MapScene.portraitBaseImage = new JumpImageLoader()).loadImage(6152, null);
        }
    }

    /**
     * Repositions the message text for the chosen bar mode and reapplies panelRect to the
     * renderer. Modes other than 0 read darrenPortrait and portraitBaseImage, so initLayout must
     * have run first.
     */
    public static void setBarMode(final byte barMode) {
        MapScene.barMode = barMode;
        // Mode 0 restores exactly the layout initLayout builds.
        if (MapScene.barMode == 0) {
            MapScene.panelRect.x = 2;
            MapScene.panelRect.width = GameMain.screenWidth - 2 * MapScene.panelRect.x;
            MapScene.panelRect.height = GameMain.linesHeight((byte) 1, MapScene.bottomMargin) - 1;
            MapScene.panelRect.y = GameMain.screenHeight - MapScene.panelRect.height - GameMain.hintOffset - MapScene.bottomMargin;
        } else {
            // Portrait modes start the text 2 pixels right of that mode's image. A nonzero mode
            // outside 1 to 6 keeps whatever x was set before.
            if (barMode == 1) {
                MapScene.panelRect.x = MapScene.darrenPortrait.width + 2;
            } else if (barMode == 2 || barMode == 3) {
                MapScene.panelRect.x = MapScene.bossPortrait.width + 2;
            } else if (barMode == 5) {
                MapScene.panelRect.x = MapScene.healthIcon.width + 2;
            } else if (barMode == 4) {
                MapScene.panelRect.x = MapScene.energyIcon.width + 2;
            } else if (barMode == 6) {
                MapScene.panelRect.x = MapScene.narratorPortrait.width + 2;
            }
            // Text runs from x to 4 pixels before the right edge.
            MapScene.panelRect.width = GameMain.screenWidth - MapScene.panelRect.x - 4;
            MapScene.panelRect.height = GameMain.linesHeight((byte) 1, MapScene.bottomMargin) - 1;
            // Every portrait mode raises the band by darrenPortrait's height plus the base image's
            // height, whichever portrait is shown, so the portrait and the base drawn under it fit
            // above the bottom margin.
            MapScene.panelRect.y = GameMain.screenHeight - MapScene.darrenPortrait.height - MapScene.portraitBaseImage.height - GameMain.hintOffset - MapScene.bottomMargin;
        }
        GameMain.setTextBounds(MapScene.messagePanel.renderer, MapScene.panelRect);
    }

    /**
     * Fills the message bar with text using font 1 and fixed text and back colours, with
     * layoutFlags as given; withArrows turns on the scroll arrow glyphs and the arrow mode.
     */
    public static void showMessage(final byte[] text, final boolean withArrows, final int layoutFlags) {
        // saveStyle copies the renderer's current style into messageTextStyle; only the font and
        // colours are then changed before the style is set back.
        MapScene.messagePanel.renderer.saveStyle(MapScene.messageTextStyle);
        MapScene.messageTextStyle.fontId = 1;
        MapScene.messageTextStyle.textColor = -1;
        MapScene.messageTextStyle.backColor = -16777216;
        MapScene.messagePanel.renderer.setStyle(MapScene.messageTextStyle);
        // Starts from the panel's current layout style, so fields not set below keep their values.
        MapScene.messagePanel.copyStyleTo(MapScene.messageStyle);
        MapScene.messageStyle.layoutFlags = layoutFlags;
        if (withArrows) {
            MapScene.messageStyle.leftArrowGlyph = -77;
            MapScene.messageStyle.rightArrowGlyph = -76;
            MapScene.messageStyle.upArrowGlyph = -79;
            MapScene.messageStyle.downArrowGlyph = -78;
            MapScene.messageStyle.showHScrollBar = false;
            MapScene.messageStyle.showVScrollBar = false;
            MapScene.messageStyle.arrowMode = 6;
            MapScene.messageStyle.arrowActiveColor = 0;
            MapScene.messageStyle.arrowInactiveColor = 0;
            MapScene.messageStyle.vScrollStep = MapScene.panelRect.height;
        } else {
            // Without arrows, the arrow mode is -1 and no glyphs are set.
            MapScene.messageStyle.arrowMode = -1;
            MapScene.messageStyle.arrowActiveColor = 0;
            MapScene.messageStyle.arrowInactiveColor = 0;
        }
        MapScene.messageStyle.showHScrollBar = false;
        MapScene.messageStyle.showVScrollBar = false;
        // Each scroll moves one full panel height, so each page is one band of text.
        MapScene.messageStyle.vScrollStep = MapScene.panelRect.height;
        MapScene.messagePanel.setStyle(MapScene.messageStyle);
        // The text has to be loaded before canScroll can report whether it overflows the band.
        MapScene.messagePanel.loadText(text, null);
        // When the panel cannot scroll in direction 2 after loading, the flags become 162 and the
        // style is applied again.
        if (!MapScene.messagePanel.canScroll(2)) {
            MapScene.messageStyle.layoutFlags = 162;
        }
        MapScene.messagePanel.setStyle(MapScene.messageStyle);
    }

    /**
     * Destroys and nulls the portraits and icons that initLayout loads. panelTopImage and
     * portraitBaseImage are left for releaseScene to free.
     */
    public void releasePortraits() {
        if (MapScene.darrenPortrait != null) {
            MapScene.darrenPortrait.destroy();
            MapScene.darrenPortrait = null;
        }
        if (MapScene.bossPortrait != null) {
            MapScene.bossPortrait.destroy();
            MapScene.bossPortrait = null;
        }
        if (this.healthIcon != null) {
            this.healthIcon.destroy();
            this.healthIcon = null;
        }
        if (this.energyIcon != null) {
            this.energyIcon.destroy();
            this.energyIcon = null;
        }
        if (this.narratorPortrait != null) {
            this.narratorPortrait.destroy();
            this.narratorPortrait = null;
        }
    }

    /**
     * Builds a new level in stages. renderBack calls it once per frame while loading and raises
     * loadStep between calls, so each branch runs when loadStep reaches its number. Steps without
     * a branch, such as 4, 12 and 15, pass with no work.
     */
    public void setupScene() {
        // Step 1 first frees everything from any previous level, then makes the map object, scroll
        // bounds, flags and a new initialised player.
        if (GameMain.loadStep == 1) {
            this.releaseScene();
            this.tileMap = new TileMap(this.host);
            this.computeBounds();
            this.resetFlags();
            (this.host.player = new PlayerController(this.host)).init();
        }
        // Step 2 loads the arrow sheet for look mode and the hint image drawn during play.
        if (GameMain.loadStep == 2) {
            (MapScene.arrowImage = new JumpImageLoader()).loadImage(6144, null);
            (MapScene.hintImage = new JumpImageLoader()).loadImage(6145, null);
        }
        if (GameMain.loadStep == 3) {
            (this.host.crates = new SpriteManager(this.host)).initLevel();
        }
        // Levels differ only in resource ids, enemy base, camera start and background. Levels 0
        // and 9 create no platform manager, so host.platforms stays null after step 1. Levels 3
        // and 9 load the background at step 9 instead of 10.
        switch (GameMain.currentLevel) {
            case 0: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase1);
                    // The enemy manager is given the current level after its records load.
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    // The map is loaded before updateCamera receives this level's fixed start
                    // point.
                    this.tileMap.load(17409);
                    this.host.updateCamera((short) 2, (short) 44);
                }
                if (GameMain.loadStep == 8) {
                    // The catalog is made before the Stage that takes it. loadFrames is given the
                    // loaded Stage, so it runs after objects.load.
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(17410);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 10) {
                    // The image is loaded only when backgrounds are enabled; renderBack draws it
                    // under the same flag, and backgroundColor fills the screen either way.
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorDefault;
                }
                if (GameMain.loadStep == 11) {
                    // The puzzle is created last. onKeyDown ignores movement keys while
                    // host.puzzle is null, so the player cannot move before this step.
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 1: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase2);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(18433);
                    this.host.updateCamera((short) 2, (short) 44);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(18434);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorDefault;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 2: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase3);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(19457);
                    this.host.updateCamera((short) 15, (short) 31);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(19458);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorDefault;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 3: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase4);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(20481);
                    this.host.updateCamera((short) 2, (short) 28);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(20482);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorAlternate;
                }
                if (GameMain.loadStep == 10) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 4: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase5);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                // Levels 4 and 5 load tileset 3076 directly rather than through
                // ImageTable.tilesetImageIds.
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(3076, null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(21505);
                    this.host.updateCamera((short) 3, (short) 61);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(21506);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorAlternate;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 5: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase6);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(3076, null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(22529);
                    this.host.updateCamera((short) 1, (short) 57);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(22530);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(3073, null);
                    }
                    this.backgroundColor = this.colorAlternate;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 6: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase7);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(23553);
                    this.host.updateCamera((short) 2, (short) 35);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(23554);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(14337, null);
                    }
                    this.backgroundColor = this.colorGreen;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 7: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase8);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(24577);
                    this.host.updateCamera((short) 2, (short) 26);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(24578);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(14337, null);
                    }
                    this.backgroundColor = this.colorGreen;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 8: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase9);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(25601);
                    this.host.updateCamera((short) 81, (short) 27);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(25602);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    (this.host.platforms = new PlatformManager(this.host)).init();
                }
                if (GameMain.loadStep == 10) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(14336, null);
                    }
                    this.backgroundColor = this.colorBlack;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
            case 9: {
                if (GameMain.loadStep == 5) {
                    (this.host.enemies = new EnemyManager(this.host)).loadRecords(SpriteBases.spriteBase10);
                    this.host.enemies.setLevel((byte) GameMain.currentLevel);
                }
                if (GameMain.loadStep == 6) {
                    (MapScene.tilesetImage = new JumpImageLoader()).loadImage(ImageTable.tilesetImageIds[GameMain.currentLevel], null);
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(26625);
                    this.host.updateCamera((short) 76, (short) 18);
                }
                if (GameMain.loadStep == 8) {
                    this.host.objectCatalog = new SpriteLoader(this.host);
                    this.host.objects = new Stage(this.host, this.host.objectCatalog);
                    this.host.objects.load(26626);
                    this.host.objectCatalog.loadFrames(11264, this.host.objects);
                }
                if (GameMain.loadStep == 9) {
                    if (GameMain.showBackgrounds) {
                        (this.backgroundImage = new JumpImageLoader()).loadImage(14336, null);
                    }
                    this.backgroundColor = this.colorBlack;
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle = new PuzzleScreen(this.host);
                    this.host.puzzle.init();
                    break;
                }
                break;
            }
        }
        // Step 13 runs for every level. It allocates the shared menu and lays out the pause list,
        // but menuOpen is still false, so nothing is shown yet.
        if (GameMain.loadStep == 13) {
            (MapScene.menu = new MenuView()).allocate(10, 5);
            this.showMenu(0, true);
            // The side arrow image is static on MenuView and is loaded only if it is not already
            // there.
            if (MenuView.sideArrowImage == null) {
                (MenuView.sideArrowImage = new JumpImageLoader()).loadImage(2054, null);
            }
        }
        // Step 14 restarts the curtain, so drawFade begins with zero-height bars.
        if (GameMain.loadStep == 14) {
            GameMain.fadeDone = false;
            GameMain.fadeStep = 0;
        }
        // releaseScene destroys the HUD frame, so after a new level setup it is null and is
        // reloaded here before initLayout builds the message bar.
        if (GameMain.loadStep == 16) {
            if (GameMain.hudFrame == null) {
                (GameMain.hudFrame = new JumpImageLoader()).loadImage(6148, null);
            }
            this.initLayout();
            Resources.clearCache();
        }
        // Set on every call, so playState is 0 when loading ends, whatever state led here.
        GameMain.playState = 0;
    }

    /**
     * Restarts the current level in place (loadMode 1), reusing the objects setupScene made: it
     * resets the player and crates, reloads the map, objects and enemy records and resets the
     * puzzle. setupScene must already have run for this level.
     */
    public void resumeScene() {
        if (GameMain.loadStep == 1) {
            this.computeBounds();
            this.resetFlags();
            this.host.player.reset();
        }
        // Crates are reset rather than rebuilt.
        if (GameMain.loadStep == 3) {
            this.host.crates.reset();
        }
        // Only the platforms on level 3 (step 4) and levels 5 and 6 (step 5) are reset; the other
        // levels keep their platform managers as they are.
        switch (GameMain.currentLevel) {
            case 0: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(17409);
                    this.host.updateCamera((short) 2, (short) 44);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(17410);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase1);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 1: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(18433);
                    this.host.updateCamera((short) 2, (short) 34);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(18434);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase2);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 2: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(19457);
                    this.host.updateCamera((short) 15, (short) 31);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(19458);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase3);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 3: {
                if (GameMain.loadStep == 4) {
                    this.host.platforms.reset();
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(20481);
                    this.host.updateCamera((short) 2, (short) 28);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(20482);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase4);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 4: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(21505);
                    this.host.updateCamera((short) 3, (short) 61);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(21506);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase5);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 5: {
                if (GameMain.loadStep == 5) {
                    this.host.platforms.reset();
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(22529);
                    this.host.updateCamera((short) 1, (short) 57);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(22530);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase6);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 6: {
                if (GameMain.loadStep == 5) {
                    this.host.platforms.reset();
                }
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(23553);
                    this.host.updateCamera((short) 2, (short) 35);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(23554);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase7);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 7: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(24577);
                    this.host.updateCamera((short) 2, (short) 26);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(24578);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase8);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 8: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(25601);
                    this.host.updateCamera((short) 81, (short) 27);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(25602);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase9);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
            case 9: {
                if (GameMain.loadStep == 7) {
                    this.tileMap.load(26625);
                    this.host.updateCamera((short) 76, (short) 18);
                }
                if (GameMain.loadStep == 9) {
                    this.host.objects.load(26626);
                }
                if (GameMain.loadStep == 10) {
                    this.host.enemies.loadRecords(SpriteBases.spriteBase10);
                }
                if (GameMain.loadStep == 11) {
                    this.host.puzzle.reset();
                    break;
                }
                break;
            }
        }
        // Step 14 does in one step the fade reset and message-bar setup that setupScene spreads
        // over steps 14 and 16. The HUD frame is not reloaded because releaseScene does not run on
        // this path.
        if (GameMain.loadStep == 14) {
            GameMain.fadeDone = false;
            GameMain.fadeStep = 0;
            this.initLayout();
            Resources.clearCache();
        }
        GameMain.playState = 0;
    }

    /**
     * Frees every level resource that setupScene or this screen created, nulls the references and
     * clears the resource cache. Each item is null-checked, so a second call skips what is already
     * gone. The menu and message bar are kept.
     */
    public void releaseScene() {
        if (this.host.player != null) {
            this.host.player.release();
            this.host.player = null;
        }
        if (MapScene.arrowImage != null) {
            MapScene.arrowImage.destroy();
            MapScene.arrowImage = null;
        }
        if (MapScene.hintImage != null) {
            MapScene.hintImage.destroy();
            MapScene.hintImage = null;
        }
        if (this.host.crates != null) {
            this.host.crates.release();
            this.host.crates = null;
        }
        if (this.host.platforms != null) {
            this.host.platforms.release();
            this.host.platforms = null;
        }
        // Destroyed only when backgrounds are on, matching setupScene, which loads it only in that
        // case.
        if (GameMain.showBackgrounds && this.backgroundImage != null) {
            this.backgroundImage.destroy();
            this.backgroundImage = null;
        }
        if (MapScene.tilesetImage != null) {
            MapScene.tilesetImage.destroy();
            MapScene.tilesetImage = null;
        }
        if (this.tileMap != null) {
            this.tileMap.release();
            this.tileMap = null;
        }
        if (this.host.objectCatalog != null) {
            this.host.objectCatalog.release();
            this.host.objectCatalog = null;
        }
        // The stage's sprites are destroyed before its data is unloaded.
        if (this.host.objects != null) {
            this.host.objects.destroySprites();
            this.host.objects.unload();
            this.host.objects = null;
        }
        if (this.host.enemies != null) {
            // Enemy animations are released before the records are cleared.
            this.host.enemies.releaseAnimations();
            this.host.enemies.clearRecords();
            this.host.enemies = null;
        }
        if (this.host.puzzle != null) {
            this.host.puzzle.release();
            this.host.puzzle = null;
        }
        this.releasePortraits();
        if (GameMain.hudFrame != null) {
            GameMain.hudFrame.destroy();
            GameMain.hudFrame = null;
        }
        if (MapScene.panelTopImage != null) {
            MapScene.panelTopImage.destroy();
            MapScene.panelTopImage = null;
        }
        if (MapScene.portraitBaseImage != null) {
            MapScene.portraitBaseImage.destroy();
            MapScene.portraitBaseImage = null;
        }
        // Also drops the level-complete icon layout, so loadLevelIcons rebuilds it next time.
        this.releaseLevelIcons();
        Resources.clearCache();
    }

    /**
     * Used when loadMode is 2, after the last level. At step 3 it drops the level, builds the
     * story screen and switches to playState 8; the loading screen still has to be dismissed with
     * key 21.
     */
    public void setupStory() {
        if (GameMain.loadStep == 3) {
            this.releaseScene();
            (this.storyScreen = new MenuScreen(this.host)).enterLevel();
            GameMain.playState = 8;
            Resources.clearCache();
        }
    }

    /**
     * Clears the held flag that each key set; both codes of a pair control the same flag. The null
     * check covers releases that arrive after releaseScene or before a player exists.
     */
    protected void onKeyUp(final int keyCode) {
        switch (keyCode) {
            case 1:
            case 18: {
                if (this.host.player != null) {
                    this.host.player.jumpPressed = false;
                    break;
                }
                break;
            }
            case 2:
            case 20: {
                if (this.host.player != null) {
                    this.host.player.moveLeft = false;
                    break;
                }
                break;
            }
            case 5:
            case 22: {
                if (this.host.player != null) {
                    this.host.player.moveRight = false;
                    break;
                }
                break;
            }
            case 6:
            case 24: {
                if (this.host.player != null) {
                    this.host.player.guardHeld = false;
                    break;
                }
                break;
            }
            case 21: {
                if (this.host.player != null) {
                    this.host.player.actionPressed = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Keys go first to the open menu, then to the story screen in playState 8, and otherwise to
     * in-level handling that depends on GameMain.playState.
     */
    protected void onKeyDown(final int keyCode) {
        if (MapScene.menuOpen) {
            switch (keyCode) {
                case 1:
                case 18: {
                    // Menus 1 and 3 are confirm pages without a list, so up and down do nothing
                    // there.
                    if (this.currentMenu != 1 && this.currentMenu != 3) {
                        MapScene.menu.selectPrevious(this.currentMenu);
                        break;
                    }
                    break;
                }
                case 6:
                case 24: {
                    if (this.currentMenu != 1 && this.currentMenu != 3) {
                        MapScene.menu.selectNext(this.currentMenu);
                        break;
                    }
                    break;
                }
                case 21:
                case 27: {
                    // In the pause list the selected slot's text id decides the action. 24 turns
                    // sound off and 25 turns it on, each swapping soundTextId so the item shows
                    // the other label when the list is rebuilt. 26 closes the menu and clears all
                    // held input so no move continues by itself.
                    if (this.currentMenu == 0) {
                        switch (MapScene.menu.slots[MapScene.menu.rows[this.currentMenu].selected].textId) {
                            case 24: {
                                this.host.soundTextId = 25;
                                GameMain.soundEnabled = false;
                                GameScreen.instance.stopSound();
                                break;
                            }
                            case 25: {
                                this.host.soundTextId = 24;
                                GameMain.soundEnabled = true;
                                GameScreen.instance.stopSound();
                                GameScreen.instance.playSound((byte) 1);
                                break;
                            }
                            case 26: {
                                this.host.player.moveLeft = false;
                                this.host.player.moveRight = false;
                                this.host.player.jumpPressed = false;
                                this.host.player.guardHeld = false;
                                this.host.player.actionPressed = false;
                                this.host.player.pendingReset = false;
                                MapScene.menuOpen = false;
                                GameMain.clock.reset();
                                break;
                            }
                        }
                    } else if (this.currentMenu == 3) {
                        // Confirm pages accept only key 27, not 21. Confirming menu 3 frees the
                        // level and shows screen 2.
                        if (keyCode == 21) {
                            return;
                        }
                        MapScene.menuOpen = false;
                        this.releaseScene();
                        this.showScreen(2, true);
                    } else if (this.currentMenu == 1) {
                        if (keyCode == 21) {
                            return;
                        }
                        MapScene.menuOpen = false;
                        GameMain.loadStep = 0;
                        this.host.loadingScreen = true;
                        GameMain.loadMode = 1;
                        this.onActiveChanged(false);
                        if (GameMain.showLogo) {
                            (this.host.logo = new JumpImageLoader()).loadImage(5120, null);
                        }
                    }
                    // After the action, the row's primary target from showMenu's targetMenus list
                    // is shown; for the pause list these are -1, 1, 0, 2 and 3. The sound item
                    // targets 0, the menu already open, so the row is not reset and its selection
                    // stays.
                    if (MapScene.menu.hasPrimaryAction(this.currentMenu)) {
                        final int targetMenu = MapScene.menu.getPrimaryAction(this.currentMenu);
                        this.showMenu(targetMenu, targetMenu != this.currentMenu);
                    }
                    Resources.clearCache();
                    break;
                }
                case 29: {
                    // Key 29 goes to the row's secondary target, the back menu given to setRow,
                    // without resetting that row's selection.
                    if (MapScene.menu.hasSecondaryAction(this.currentMenu)) {
                        this.showMenu(MapScene.menu.getSecondaryAction(this.currentMenu), false);
                    }
                    Resources.clearCache();
                    break;
                }
            }
            return;
        }
        // The story screen gets keys only after the loading screen is dismissed; until then key 21
        // falls through to the loading check below.
        if (GameMain.playState == 8 && !this.host.loadingScreen) {
            this.storyScreen.onKeyDown(keyCode);
            return;
        }
        switch (keyCode) {
            case 1:
            case 18: {
                // host.puzzle is set only at the last level step (11) and nulled by releaseScene,
                // so movement keys are ignored while no level is loaded. In look mode (1) these
                // flags pan the camera in renderBack instead of moving the player.
                if (this.host.puzzle != null) {
                    if (GameMain.playState == 1) {
                        this.host.player.jumpPressed = true;
                        this.host.player.guardHeld = false;
                        return;
                    }
                    // Outside look mode, movement needs the player alive, no puzzle input (6) and
                    // GameMain.fillActive off.
                    if (GameMain.playState != 6 && this.host.player.state.health > 0 && !GameMain.fillActive) {
                        this.host.player.jumpPressed = true;
                        this.host.player.guardHeld = false;
                        return;
                    }
                }
                break;
            }
            case 2:
            case 20: {
                if (this.host.puzzle != null) {
                    if (GameMain.playState == 1) {
                        this.host.player.moveLeft = true;
                    } else if (GameMain.playState != 6 && this.host.player.state.health > 0 && !GameMain.fillActive) {
                        this.host.player.moveLeft = true;
                    }
                }
                if (GameMain.playState == 7) {
                    // level picker: step back, wrapping to the last unlocked level
                    if (MapScene.menu.rows[this.currentMenu].selected == 0) {
                        // With unlockedLevel 3, pressing left at selection 0 selects 3. The banner
                        // for the new selection is then loaded from the menu's imageIds.
                        MapScene.menu.rows[this.currentMenu].selected = GameMain.unlockedLevel;
                    } else {
                        MapScene.menu.selectPreviousHorizontal(this.currentMenu);
                    }
                    (MapScene.menu.bottomBanner = new JumpImageLoader()).loadImage(MapScene.menu.imageIds[MapScene.menu.rows[this.currentMenu].selected], null);
                    return;
                }
                break;
            }
            case 5:
            case 22: {
                if (this.host.puzzle != null) {
                    if (GameMain.playState == 1) {
                        this.host.player.moveRight = true;
                    } else if (GameMain.playState != 6 && this.host.player.state.health > 0 && !GameMain.fillActive) {
                        this.host.player.moveRight = true;
                    }
                }
                if (GameMain.playState == 7) {
                    // level picker: step forward, wrapping to the first level
                    if (MapScene.menu.rows[this.currentMenu].selected == GameMain.unlockedLevel) {
                        // With unlockedLevel 3, pressing right at selection 3 goes back to 0;
                        // otherwise the selection steps forward by one.
                        MapScene.menu.rows[this.currentMenu].selected = 0;
                    } else {
                        MapScene.menu.selectNextHorizontal(this.currentMenu);
                    }
                    (MapScene.menu.bottomBanner = new JumpImageLoader()).loadImage(MapScene.menu.imageIds[MapScene.menu.rows[this.currentMenu].selected], null);
                    return;
                }
                break;
            }
            case 6:
            case 24: {
                if (this.host.puzzle != null) {
                    if (GameMain.playState == 1) {
                        this.host.player.jumpPressed = false;
                        this.host.player.guardHeld = true;
                        return;
                    }
                    if (GameMain.playState != 6 && this.host.player.state.health > 0 && !GameMain.fillActive) {
                        this.host.player.jumpPressed = false;
                        this.host.player.guardHeld = true;
                    }
                }
                break;
            }
            case 16: {
                // Key 16 toggles PlayerController.draining during play, except in actions 21 and
                // 11. It only switches on while the player has both energy and health left;
                // switching off has no condition.
                if (GameMain.playState == 0 && this.host.player.state.action != 21 && this.host.player.state.action != 11) {
                    if (PlayerController.draining) {
                        PlayerController.draining = false;
                        break;
                    }
                    if (this.host.player.state.energy > 0 && this.host.player.state.health > 0) {
                        PlayerController.draining = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (GameMain.playState == 0 && this.host.player.state.health > 0 && !GameMain.fillActive) {
                    // Turning is allowed only from actions 0 and 1. Direction and flip are set
                    // before transition so the action-4 position is computed for the new facing;
                    // key 17 faces direction 1 flipped, key 19 direction 0 unflipped.
                    if (this.host.player.state.action == 1 || this.host.player.state.action == 0) {
                        PlayerController.climbing = false;
                        this.host.player.state.direction = 1;
                        this.host.player.state.flipped = true;
                        this.host.pos = this.host.player.animations.transition(this.host.player.state.action, this.host.player.state.frame, 4, 0, this.host.player.state.flipped);
                        this.host.setPlayerAction(4, 0, this.host.pos);
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                if (!GameMain.fillActive && GameMain.playState == 0 && this.host.player.state.health > 0 && (this.host.player.state.action == 1 || this.host.player.state.action == 0)) {
                    PlayerController.climbing = false;
                    this.host.player.state.direction = 0;
                    this.host.player.state.flipped = false;
                    this.host.pos = this.host.player.animations.transition(this.host.player.state.action, this.host.player.state.frame, 4, 0, this.host.player.state.flipped);
                    this.host.setPlayerAction(4, 0, this.host.pos);
                    break;
                }
                break;
            }
            case 21: {
                // After loading finishes (host.loaded), the first key 21 only dismisses the
                // loading screen and frees the logo; it does not reach the game.
                if (this.host.loadingScreen && this.host.loaded) {
                    this.host.loadingScreen = false;
                    this.host.loaded = false;
                    if (GameMain.showLogo) {
                        this.host.logo.destroy();
                    }
                    Resources.clearCache();
                    break;
                }
                if (GameMain.playState == 0) {
                    boolean checkTouch = false;
                    // In action 0 the puzzle gets the first chance to consume the press; a
                    // consumed press, or a dead player, stops here.
                    if (this.host.player.state.action == 0) {
                        checkTouch = this.host.puzzle.checkTouch();
                    }
                    if (checkTouch || this.host.player.state.health <= 0) {
                        break;
                    }
                    // During actions 13, 14, 15, 17 and 18 the press switches the player to action
                    // 16 instead of setting actionPressed.
                    if (this.host.player.state.action == 14 || this.host.player.state.action == 15 || this.host.player.state.action == 13 || this.host.player.state.action == 18 || this.host.player.state.action == 17) {
                        this.host.pos = this.host.player.animations.transition(this.host.player.state.action, this.host.player.state.frame, 16, 0, this.host.player.state.flipped);
                        this.host.setPlayerAction(16, 0, this.host.pos);
                        break;
                    }
                    if (!GameMain.fillActive) {
                        if (this.host.platforms != null) {
                            this.host.player.actionPressed = true;
                            break;
                        }
                        this.host.player.actionPressed = true;
                        break;
                    }
                    break;
                } else {
                    // Outside play, key 21 is a confirm.
                    this.handleMenuAction();
                    break;
                }
            }
            case 25: {
                break;
            }
            case 27: {
                // During play key 27 opens the pause menu. In playState 3 after the fade it
                // restarts the level in the same way as confirming menu 1. In any other state it
                // is a confirm, like key 21.
                if (GameMain.playState == 0 && !this.host.loadingScreen) {
                    MapScene.menuOpen = true;
                    this.showMenu(0, true);
                    Resources.clearCache();
                    break;
                }
                if (GameMain.playState == 3 && GameMain.fadeDone) {
                    MapScene.menuOpen = false;
                    GameMain.loadStep = 0;
                    this.host.loadingScreen = true;
                    GameMain.loadMode = 1;
                    this.onActiveChanged(false);
                    if (GameMain.showLogo) {
                        (this.host.logo = new JumpImageLoader()).loadImage(5120, null);
                    }
                    Resources.clearCache();
                    break;
                }
                this.handleMenuAction();
                break;
            }
            case 29: {
                // Key 29 enters look mode from play and stores the camera, so leaving look mode
                // puts it back; in any other state it is a cancel.
                if (GameMain.playState == 0) {
                    GameMain.playState = 1;
                    this.savedCameraX = GameMain.cameraX;
                    this.savedCameraY = GameMain.cameraY;
                    break;
                }
                this.handleCancel(keyCode);
                break;
            }
        }
    }

    /**
     * Confirm handler outside play, chosen by GameMain.playState. States 2 and 5 act only once
     * drawFade has set fadeDone; every path ends by clearing the resource cache.
     */
    private void handleMenuAction() {
        if (GameMain.playState == 6) {
            this.host.puzzle.handlePress();
        } else if (GameMain.playState == 9) {
            // In a message, a press scrolls down while text remains. On the last page play
            // resumes, and one follow-up message may be chained.
            if (MapScene.messagePanel.canScroll(2)) {
                MapScene.messagePanel.scrollStep(2);
            } else {
                GameMain.playState = 0;
                // A found item with itemHintDue set shows message 125 in mode 6. Because that sets
                // barMode to 6, the mode-2 follow-up below is skipped in the same press.
                if (GameMain.itemFound) {
                    GameMain.itemFound = false;
                    if (GameMain.itemHintDue) {
                        GameMain.playState = 9;
                        Stage.messageId = 125;
                        setBarMode((byte) 6);
                        GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
                        showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
                    }
                }
                // After a mode-2 message on level 2 or 5, message 127 or 128 follows in mode 6.
                if (MapScene.barMode == 2 && (GameMain.currentLevel == 2 || GameMain.currentLevel == 5)) {
                    if (GameMain.currentLevel == 2) {
                        Stage.messageId = 127;
                    } else if (GameMain.currentLevel == 5) {
                        Stage.messageId = 128;
                    }
                    GameMain.playState = 9;
                    setBarMode((byte) 6);
                    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
                    showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
                }
                // A mode-3 message ends by putting enemy record 0 into action 2 through
                // triggerAction, then barMode returns to 0.
                if (MapScene.barMode == 3) {
                    this.triggerAction();
                    MapScene.barMode = 0;
                }
            }
        } else if (GameMain.playState == 2 && GameMain.fadeDone) {
            // State 2 after its curtain resumes play, with the player switched to action 19 from
            // their current action and frame.
            GameMain.fadeDone = false;
            GameMain.fadeStep = 0;
            GameMain.playState = 0;
            this.host.pos = this.host.player.animations.transition(this.host.player.state.action, this.host.player.state.frame, 19, 0, this.host.player.state.flipped);
            this.host.setPlayerAction(19, 0, this.host.pos);
        } else if (GameMain.playState == 5 && GameMain.fadeDone) {
            // Finishing level 9 loads the story (loadMode 2) instead of the picker. Any other
            // level frees the scene and opens picker menu 4 in playState 7, playing sound 0.
            if (GameMain.currentLevel == 9) {
                GameScreen.instance.stopSound();
                GameMain.loadMode = 2;
                GameMain.loadStep = 0;
                this.host.loadingScreen = true;
                this.releaseScene();
                if (GameMain.showLogo) {
                    (this.host.logo = new JumpImageLoader()).loadImage(5120, null);
                }
                Resources.clearCache();
                GameMain.playState = 0;
            } else {
                this.releaseScene();
                GameMain.playState = 7;
                this.showMenu(4, false);
                GameScreen.getInstance().playSound((byte) 0);
            }
        } else if (GameMain.playState == 7) {
            // Picking a level starts a fresh load of it, with the load mode taken from
            // ImageTable.levelLoadModes; the picker's images are freed first.
            GameMain.currentLevel = MapScene.menu.rows[this.currentMenu].selected;
            GameScreen.instance.stopSound();
            GameMain.loadMode = ImageTable.levelLoadModes[GameMain.currentLevel];
            GameMain.loadStep = 0;
            this.host.loadingScreen = true;
            MapScene.menu.releaseImages();
            // Choosing level 0 also sets MenuScreen.isSplash before the load.
            if (GameMain.currentLevel == 0) {
                MenuScreen.isSplash = true;
            }
            if (GameMain.showLogo) {
                (this.host.logo = new JumpImageLoader()).loadImage(5120, null);
            }
            Resources.clearCache();
            GameMain.playState = 0;
        }
        Resources.clearCache();
    }

    /**
     * Back handler for key 29 outside play. It leaves the level from state 3 after the fade or
     * from the picker, restores the camera in look mode, passes the key to the puzzle in state 6,
     * and ends a message with the same follow-ups as handleMenuAction.
     */
    private void handleCancel(final int keyCode) {
        if (GameMain.playState == 3 && GameMain.fadeDone) {
            GameMain.fadeDone = false;
            GameMain.fadeStep = 0;
            MapScene.menuOpen = false;
            this.releaseScene();
            this.showScreen(2, true);
        } else if (GameMain.playState == 1) {
            GameMain.playState = 0;
            GameMain.cameraX = this.savedCameraX;
            GameMain.cameraY = this.savedCameraY;
        } else if (GameMain.playState == 7) {
            // Leaving the picker frees its images and any scene data before showing screen 2.
            MapScene.menu.releaseImages();
            this.releaseScene();
            this.showScreen(2, true);
        } else if (GameMain.playState == 6) {
            this.host.puzzle.handleRelease(keyCode);
        } else if (GameMain.playState == 9 && MapScene.messagePanel.canScroll(2)) {
            GameMain.playState = 0;
            if (GameMain.itemFound) {
                GameMain.itemFound = false;
                if (GameMain.itemHintDue) {
                    GameMain.playState = 9;
                    Stage.messageId = 125;
                    setBarMode((byte) 6);
                    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
                    showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
                }
            }
            if (MapScene.barMode == 2 && (GameMain.currentLevel == 2 || GameMain.currentLevel == 5)) {
                if (GameMain.currentLevel == 2) {
                    Stage.messageId = 127;
                } else if (GameMain.currentLevel == 5) {
                    Stage.messageId = 128;
                }
                GameMain.playState = 9;
                setBarMode((byte) 6);
                GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
                showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
            }
            if (MapScene.barMode == 3) {
                this.triggerAction();
                MapScene.barMode = 0;
            }
        }
    }

    /**
     * When called with false it calls destroy on the shared menu; the menu reference itself stays
     * set.
     */
    public void onVisibilityChanged(final boolean paused) {
        if (!paused) {
            MapScene.menu.destroy();
        }
    }

    /**
     * Shows menu row menuId. It clears the banner, records the previous menu and applies the
     * shared font, colour and layout setup, then configures the row for that id. Ids outside 0 to
     * rowCount - 1, including -1, clear the menu state instead. A non-negative id needs the menu
     * to be allocated, because rowCount is read.
     */
    public void showMenu(final int menuId, final boolean reset) {
        if (MapScene.menu != null) {
            // The banner reference is dropped on every call; menus 1 to 3 load a new one below,
            // and the picker reloads it when the selection changes.
            MapScene.menu.bottomBanner = null;
        }
        if (menuId == -1 || menuId < 0 || menuId >= MapScene.menu.rowCount) {
            this.currentMenu = -1;
            this.previousMenu = -1;
            this.pendingIndex = 0;
            return;
        }
        if (menuId != this.currentMenu) {
            this.previousMenu = this.currentMenu;
        }
        this.currentMenu = menuId;
        GameMain.resetTextStyle(GameMain.font);
        GameMain.setupPanel(GameMain.panel);
        MapScene.menu.setVisibleCount(5);
        MapScene.menu.setLayoutMode(0);
        MapScene.menu.setFonts((byte) 1, (byte) 0, (byte) 0, (byte) 1);
        MapScene.menu.setColors(-1, -1, -16777216, -1, -16777216);
        // reset restores the row's default state; callers pass false to keep the current
        // selection, as when going back.
        if (reset) {
            MapScene.menu.rows[menuId].reset();
        }
        MapScene.menu.layoutBounds(5);
        switch (menuId) {
            case 0: {
                // soundTextId is 24 or 25, so the sound item shows the current setting.
                // targetMenus gives each item's primary target, with -1 for none.
                final int[] textIds = {26, 27, this.host.soundTextId, 29, 30};
                final int[] targetMenus = {-1, 1, 0, 2, 3};
                final int length = textIds.length;
                MapScene.menu.layoutBounds(length);
                MapScene.menu.setRow(menuId, textIds, targetMenus, -1, -1, length, -1, -1, 0, -1);
                MapScene.menu.setRowItems(menuId, textIds, length);
                // The list's laid-out height becomes its minimum height; menus 1 and 3 clear this
                // minimum again.
                MapScene.menu.setMinHeight(MapScene.menu.copyBounds().height);
                MapScene.menu.bgColor = -65536;
                MapScene.menu.normalColor = -1;
                this.dialogWidth = 0;
                final int padding = GameMain.font.fontAscent(MenuView.itemFont) * 2;
                for (int i = 0; i < length; ++i) {
                    if (this.dialogWidth < MapScene.menu.slots[i].width) {
                        this.dialogWidth = MapScene.menu.slots[i].width;
                    }
                }
                this.dialogWidth += padding;
                this.dialogWidth = GameMain.screenWidth;
                // Height allows one ascent-plus-2 line per item plus half the padding. An ascent
                // of 10 gives padding 20 and height 12 × 5 + 10 = 70; the width is the full
                // screen.
                this.dialogHeight = (GameMain.font.fontAscent(MenuView.itemFont) + 2) * length + (padding >> 1);
                break;
            }
            case 1: {
                if (GameMain.titleBar == null) {
                    (GameMain.titleBar = new JumpImageLoader()).loadImage(2051, null);
                }
                if (GameMain.showBackgrounds && MapScene.menu.bottomBanner == null) {
                    (MapScene.menu.bottomBanner = new JumpImageLoader()).loadImage(2053, null);
                }
                Resources.clearCache();
                // Back goes to the menu this page was opened from, or to the pause list when there
                // is none.
                int backMenu = 0;
                if (this.previousMenu != -1) {
                    backMenu = this.previousMenu;
                }
                final byte[] text = GameMain.strings[9].getBytes();
                MapScene.menu.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
                MenuView.headerFont = 0;
                MenuView.itemFont = 0;
                // Header and item fonts are set to 0 before the text is loaded; showPanelText
                // picks up MenuView.descFont and the menu colours.
                this.showPanelText(text, false, 162);
                MapScene.menu.clearMinHeight();
                MapScene.menu.layoutInRect(GameMain.screenRect);
                MapScene.menu.setRow(menuId, null, null, 27, -2, 0, -1, backMenu, 2, 3);
                GameMain.setColor(GameMain.panel.renderer, -1);
                this.dialogWidth = GameMain.screenWidth;
                this.dialogHeight = GameMain.screenHeight;
                break;
            }
            case 2: {
                if (GameMain.titleBar == null) {
                    (GameMain.titleBar = new JumpImageLoader()).loadImage(2051, null);
                }
                if (GameMain.showBackgrounds && MapScene.menu.bottomBanner == null) {
                    (MapScene.menu.bottomBanner = new JumpImageLoader()).loadImage(2053, null);
                }
                Resources.clearCache();
                final byte[] text = GameMain.strings[22].getBytes();
                MapScene.menu.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
                this.showPanelText(text, true, 136);
                MenuView.itemFont = 0;
                GameMain.setTextStyle(GameMain.panel.renderer, 1, -1);
                MapScene.menu.bgColor = -16777216;
                MapScene.menu.normalColor = -16777216;
                GameMain.setTextSize(GameMain.font, MenuView.itemFont);
                // The page text sits under the title bar, inset 5 pixels at the left, right and
                // top, with a height of the screen less the title bar and one line.
                final int textHeight = GameMain.screenHeight - GameMain.titleBar.height - GameMain.lineHeight;
                final Rect bounds = GameMain.createRect(5, GameMain.titleBar.height + 5, GameMain.screenWidth - 10, textHeight, 1);
                GameMain.setTextBounds(GameMain.panel.renderer, bounds);
                MapScene.menu.setRow(menuId, null, null, 16, -2, 0, -1, 0, -1, 1);
                this.dialogWidth = GameMain.screenWidth;
                this.dialogHeight = GameMain.screenHeight;
                break;
            }
            case 3: {
                if (GameMain.titleBar == null) {
                    (GameMain.titleBar = new JumpImageLoader()).loadImage(2051, null);
                }
                if (GameMain.showBackgrounds && MapScene.menu.bottomBanner == null) {
                    (MapScene.menu.bottomBanner = new JumpImageLoader()).loadImage(2053, null);
                }
                Resources.clearCache();
                int backMenu = 0;
                if (this.previousMenu != -1) {
                    backMenu = this.previousMenu;
                }
                final byte[] text = GameMain.strings[11].getBytes();
                MapScene.menu.setFonts((byte) 0, (byte) 1, (byte) 1, (byte) 1);
                MenuView.itemFont = 0;
                MenuView.headerFont = 0;
                this.showPanelText(text, false, 162);
                MapScene.menu.clearMinHeight();
                MapScene.menu.layoutInRect(GameMain.screenRect);
                MapScene.menu.setRow(menuId, null, null, 30, -2, 0, -1, backMenu, 2, 3);
                GameMain.setColor(GameMain.panel.renderer, -1);
                this.dialogWidth = GameMain.screenWidth;
                this.dialogHeight = GameMain.screenHeight;
                break;
            }
            case 4: {
                final int[] levelNameIds = {42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
                final int levelCount = levelNameIds.length;
                MapScene.menu.setFonts((byte) 0, (byte) 0, (byte) 1, (byte) 1);
                // The picker row lists the ten level names and has no per-item targets.
                MapScene.menu.setRow(this.currentMenu, levelNameIds, null, -1, -1, levelCount, -1, 0, 0, 6);
                MapScene.menu.setRowItems(this.currentMenu, levelNameIds, levelCount);
                // The level is freed here, so opening the picker from any path leaves no scene
                // data loaded.
                this.releaseScene();
                // The next level is preselected: after level 4 the picker opens on 5, and after
                // level 9 it stays on 9.
                if (GameMain.currentLevel < 9) {
                    MapScene.menu.rows[this.currentMenu].selected = GameMain.currentLevel + 1;
                } else {
                    MapScene.menu.rows[this.currentMenu].selected = GameMain.currentLevel;
                }
                MapScene.menu.loadResources();
                // Layout mode 1 is set after the row is built; the other menus use mode 0 from the
                // shared setup above.
                MapScene.menu.layoutMode = 1;
                break;
            }
        }
        Resources.clearCache();
    }

    /**
     * Loads text into GameMain.panel with the menu's description font and colours. Unlike
     * showMessage, its arrows use the menu's arrow and background colours, and no page step is
     * set.
     */
    void showPanelText(final byte[] text, final boolean withArrows, final int layoutFlags) {
        GameMain.panel.renderer.saveStyle(GameMain.textStyle);
        GameMain.textStyle.fontId = MenuView.descFont;
        GameMain.textStyle.textColor = MapScene.menu.normalColor;
        GameMain.textStyle.backColor = MapScene.menu.bgColor;
        GameMain.panel.renderer.setStyle(GameMain.textStyle);
        GameMain.panel.copyStyleTo(GameMain.panelStyle);
        GameMain.panelStyle.layoutFlags = layoutFlags;
        if (withArrows) {
            GameMain.panelStyle.arrowMode = 6;
            GameMain.panelStyle.arrowActiveColor = MapScene.menu.arrowColor;
            GameMain.panelStyle.arrowInactiveColor = MapScene.menu.bgColor;
        } else {
            GameMain.panelStyle.arrowActiveColor = 0;
            GameMain.panelStyle.arrowInactiveColor = 0;
            GameMain.panelStyle.arrowMode = 0;
        }
        GameMain.panelStyle.showHScrollBar = false;
        GameMain.panelStyle.showVScrollBar = false;
        GameMain.panel.setStyle(GameMain.panelStyle);
        GameMain.panel.loadText(text, null);
    }

    // Scrolls the camera so the player stays inside the screen bounds.
    public void followPlayer() {
        final int cameraX = GameMain.cameraX;
        final int cameraY = GameMain.cameraY;
        // The player's box is converted to screen coordinates, since all the bounds below are
        // screen-relative.
        final int playerX = this.host.player.state.box.x - GameMain.cameraX;
        final int playerY = this.host.player.state.box.y - GameMain.cameraY;
        final int width = this.host.player.state.box.width;
        final int height = this.host.player.state.box.height;
        int shiftX = 0;
        final int speedUpMargin = 5;
        final int minBottomBound = GameMain.minBottomBound;
        // A two-tile margin at each side of the screen; 16-pixel tiles give 32.
        final int edge = TileMap.tileWidth * 2;
        int rideShiftFacingLeft = 0;
        int rideShiftFacingRight = 0;
        final byte facing = this.host.player.state.direction;
        // scrollStep drops by 1 per frame toward 10 and is capped at 20, so any extra speed fades
        // once the player is back inside the bounds.
        if (MapScene.scrollStep > 10) {
            --MapScene.scrollStep;
        }
        if (MapScene.scrollStep > 20) {
            MapScene.scrollStep = 20;
        }
        // Facing 0, the camera moves right when the player passes leftBound. With leftBound 48,
        // playerX 55 gives shiftX 7 and the camera moves 7. playerX 70 gives 22; since 22 - 10 >
        // 5, scrollStep grows by 2 and the camera moves by scrollStep.
        if (facing == 0) {
            if (playerX > MapScene.leftBound || playerX < edge) {
                if (playerX < edge) {
                    shiftX = Math.abs(playerX);
                } else if (playerX > MapScene.leftBound) {
                    shiftX = Math.abs(playerX - MapScene.leftBound);
                }
                if (shiftX >= 10) {
                    if (shiftX - 10 > speedUpMargin) {
                        MapScene.scrollStep += 2;
                    }
                    shiftX = MapScene.scrollStep;
                }
                if (playerX > MapScene.leftBound) {
                    this.setCameraX(cameraX + shiftX);
                } else if (playerX < TileMap.tileWidth * 2 && this.host.platforms != null && this.host.platforms.riding) {
                    final PlatformMover platform = this.host.platforms.platforms[PlatformManager.ridingIndex];
                    rideShiftFacingRight = 0;
                    if (platform.mode == 0) {
                        rideShiftFacingRight = platform.speed;
                    } else if (platform.mode == 1) {
                        rideShiftFacingRight = -platform.speed;
                    }
                    this.setCameraX(GameMain.cameraX + rideShiftFacingRight);
                }
            }
        } else {
            // The other facing mirrors this, using the player's right edge against rightBound and
            // moving the camera left.
            final int playerRight = playerX + width;
            if (playerRight < MapScene.rightBound || playerRight > GameMain.screenWidth - width - edge) {
                if (playerRight > GameMain.screenWidth - edge) {
                    shiftX = Math.abs(playerRight - GameMain.screenWidth);
                } else if (playerRight < MapScene.rightBound) {
                    shiftX = Math.abs(playerRight - MapScene.rightBound);
                }
                if (shiftX >= 10) {
                    if (shiftX - 10 > speedUpMargin) {
                        MapScene.scrollStep += 2;
                    }
                    shiftX = MapScene.scrollStep;
                }
                if (playerRight < MapScene.rightBound) {
                    this.setCameraX(cameraX - shiftX);
                } else if (playerRight > GameMain.screenWidth - edge && this.host.platforms != null && this.host.platforms.riding) {
                    final PlatformMover platform2 = this.host.platforms.platforms[PlatformManager.ridingIndex];
                    rideShiftFacingLeft = 0;
                    if (platform2.mode == 0) {
                        rideShiftFacingLeft = platform2.speed;
                    } else if (platform2.mode == 1) {
                        rideShiftFacingLeft = -platform2.speed;
                    }
                    this.setCameraX(GameMain.cameraX + rideShiftFacingLeft);
                }
            }
        }
        // shiftY is negative here, so the camera moves up by the full gap, and only if cameraY
        // stays at 0 or more.
        if (playerY < MapScene.topBound) {
            int shiftY = playerY - MapScene.topBound;
            if (cameraY > 0) {
                if (shiftY >= 10) {
                    if (shiftY - 10 > speedUpMargin) {
                        MapScene.scrollStep += 2;
                    }
                    shiftY = MapScene.scrollStep;
                }
                if (cameraY + shiftY >= 0) {
                    GameMain.cameraY = cameraY + shiftY;
                }
            }
        }
        // The downward follow below works from the camera after the upward move above.
        final int newCameraY = GameMain.cameraY;
        final int newPlayerY = this.host.player.state.box.y - GameMain.cameraY;
        // During action 7 the bottom line rises 10 pixels per frame until it is no longer above
        // minBottomBound. Otherwise it goes back down in steps of 10 and snaps to targetBottom
        // once within 10; within this class it only moves above targetBottom, never below.
        if (this.host.player.state.action == 7) {
            if (MapScene.bottomBound > minBottomBound) {
                MapScene.bottomBound -= 10;
            }
        } else if (Math.abs(MapScene.bottomBound - this.targetBottom) >= 10) {
            MapScene.bottomBound += 10;
        } else {
            MapScene.bottomBound = this.targetBottom;
        }
        // A player below the line pulls the camera down by the overshoot, limited so that the
        // view's bottom stops at the map's pixel height.
        if (newPlayerY + height > MapScene.bottomBound) {
            int shiftY = newPlayerY + height - MapScene.bottomBound;
            if (newCameraY + GameMain.screenHeight + shiftY >= TileMap.pixelHeight) {
                shiftY = TileMap.pixelHeight - newCameraY - GameMain.screenHeight;
            }
            GameMain.cameraY = newCameraY + shiftY;
        } else if (newPlayerY + height < MapScene.bottomBound && this.host.player.state.action == 0) {
            int shiftY = MapScene.bottomBound - (newPlayerY + height);
            if (shiftY >= 5) {
                shiftY = 5;
            }
            if (newCameraY > 0) {
                GameMain.cameraY = newCameraY - shiftY;
            }
        }
        // Final clamps keep the view inside the map after all the adjustments above.
        if (GameMain.cameraY < 0) {
            GameMain.cameraY = 0;
        }
        if (GameMain.cameraX < 0) {
            GameMain.cameraX = 0;
        }
        if (GameMain.cameraX > TileMap.pixelWidth - GameMain.screenWidth) {
            GameMain.cameraX = TileMap.pixelWidth - GameMain.screenWidth;
        }
        if (GameMain.cameraY > TileMap.pixelHeight - GameMain.screenHeight) {
            GameMain.cameraY = TileMap.pixelHeight - GameMain.screenHeight;
        }
    }

    /**
     * Sets cameraX, clamped to 0 up to pixelWidth - screenWidth. Hitting either limit also resets
     * scrollStep to 10, so extra speed does not carry over.
     */
    public void setCameraX(final int cameraX) {
        GameMain.cameraX = cameraX;
        if (GameMain.cameraX > TileMap.pixelWidth - GameMain.screenWidth) {
            GameMain.cameraX = TileMap.pixelWidth - GameMain.screenWidth;
            MapScene.scrollStep = 10;
        }
        if (GameMain.cameraX < 0) {
            GameMain.cameraX = 0;
            MapScene.scrollStep = 10;
        }
    }

    /**
     * With 16-pixel tiles on a 176-pixel screen, leftBound is 48 and rightBound 128. targetBottom
     * is given bottomBound's starting value, so followPlayer returns the line to this default.
     */
    public void computeBounds() {
        MapScene.leftBound = (short) (TileMap.tileWidth * 3);
        MapScene.rightBound = (short) (GameMain.screenWidth - TileMap.tileWidth * 3);
        MapScene.topBound = (short) (TileMap.tileHeight * GameMain.topBoundRows);
        MapScene.bottomBound = (short) (GameMain.screenHeight - TileMap.tileHeight * 6);
        this.targetBottom = MapScene.bottomBound;
    }

    /**
     * Draws the HUD frame, the health and energy bars scaled from 0 to 100, the boss bar when
     * enemy record 0 is visible and of type 1, and the lives count.
     */
    public void drawHud() {
        GameMain.setTextStyle(GameMain.font, 1, -1);
        short health = (short) this.host.player.state.health;
        // A positive health too small to fill a pixel is raised, and the new value is written back
        // to the player. With width 74, health 1 gives 74 / 100 = 0, so health becomes 100 / 74 +
        // 1 = 2 and the bar is 1 pixel.
        if (health > 0 && health * this.hpBarMaxWidth / 100 == 0) {
            health = (short) (100 / this.hpBarMaxWidth + 1);
            this.host.player.state.health = health;
        }
        final short healthWidth = (short) (health * this.hpBarMaxWidth / 100);
        final short energyWidth = (short) (this.host.player.state.energy * this.energyBarMaxWidth / 100);
        // The frame goes first so the bars are drawn on top of it.
        GameMain.canvas.blitImage(GameMain.hudFrame, 0, 0, 0, 0, GameMain.hudFrame.width, GameMain.hudFrame.height, 0, 1);
        // Each bar is three stripes: the outer two in one colour and the middle one in another.
        GameMain.canvas.drawRect(this.hpBarX, this.hpBarY, healthWidth, this.barHeight / this.barRowCount, -3073020, true);
        GameMain.canvas.drawRect(this.hpBarX, this.hpBarY + this.barHeight / this.barRowCount, healthWidth, this.barHeight / this.barRowCount, -38577, true);
        GameMain.canvas.drawRect(this.hpBarX, this.hpBarY + (this.barHeight << 1) / this.barRowCount, healthWidth, this.barHeight / this.barRowCount, -3073020, true);
        GameMain.canvas.drawRect(this.energyBarX, this.energyBarY, energyWidth, this.barHeight / this.barRowCount, -16726785, true);
        GameMain.canvas.drawRect(this.energyBarX, this.energyBarY + this.barHeight / this.barRowCount, energyWidth, this.barHeight / this.barRowCount, -10560513, true);
        GameMain.canvas.drawRect(this.energyBarX, this.energyBarY + (this.barHeight << 1) / this.barRowCount, energyWidth, this.barHeight / this.barRowCount, -16726785, true);
        if (this.host.enemies.records[0].visible && this.host.enemies.records[0].type == 1) {
            // The boss's maximum is 25 on level 2, 50 on level 5, 75 on level 7 and 100 otherwise.
            // 10 points left on level 2 with an 88-pixel bar fill 10 × 88 / 25 = 35 pixels.
            int bossMaxHitPoints = 100;
            if (GameMain.currentLevel == 2) {
                bossMaxHitPoints = 25;
            }
            if (GameMain.currentLevel == 5) {
                bossMaxHitPoints = 50;
            }
            if (GameMain.currentLevel == 7) {
                bossMaxHitPoints = 75;
            }
            final short bossBarFill = (short) (this.host.enemies.records[0].hitPoints * this.bossBarWidth / bossMaxHitPoints);
            // An outline one pixel wider than the bar, then the empty track, then the fill.
            GameMain.canvas.drawRect(this.bossBarX - 1, this.bossBarY, this.bossBarWidth + 1, this.barHeight, -6710887, false);
            GameMain.canvas.drawRect(this.bossBarX, this.bossBarY + 1, this.bossBarWidth, this.barHeight - 1, -13421773, true);
            GameMain.canvas.drawRect(this.bossBarX, this.bossBarY + 1, bossBarFill, this.barHeight - 1, -3073020, true);
        }
        // Shows lives + 1, so a lives value of 0 is drawn as x 1.
        GameMain.font.renderText(GameMain.canvas, this.livesTextX, this.hpBarY - 2, new StringBuffer("x ").append(PlayerController.lives + 1).toString().getBytes(), 0, 8);
    }

    /**
     * Draws an arrow at each screen edge where the map continues past the view; renderBack calls
     * it in look mode. Left uses the top-right cell of the sheet, right the bottom-left, up the
     * top-left and down the bottom-right.
     */
    public void drawArrows() {
        final int arrowSize = MapScene.arrowImage.width >> 1;
        if (GameMain.cameraX > 0) {
            // In Java, minus binds tighter than the shift, so screenHeight - arrowSize >> 1 is
            // (screenHeight - arrowSize) / 2, which centres the arrow.
            GameMain.canvas.blitImage(MapScene.arrowImage, 0, GameMain.screenHeight - arrowSize >> 1, arrowSize, 0, arrowSize, arrowSize, 0, 1);
        }
        if (GameMain.cameraX < TileMap.pixelWidth - GameMain.screenWidth) {
            GameMain.canvas.blitImage(MapScene.arrowImage, GameMain.screenWidth - arrowSize, GameMain.screenHeight - arrowSize >> 1, 0, arrowSize, arrowSize, arrowSize, 0, 1);
        }
        if (GameMain.cameraY > 0) {
            GameMain.canvas.blitImage(MapScene.arrowImage, GameMain.screenWidth - arrowSize >> 1, 0, 0, 0, arrowSize, arrowSize, 0, 1);
        }
        if (GameMain.cameraY < TileMap.pixelHeight - GameMain.screenHeight) {
            GameMain.canvas.blitImage(MapScene.arrowImage, GameMain.screenWidth - arrowSize >> 1, GameMain.screenHeight - arrowSize, arrowSize, arrowSize, arrowSize, arrowSize, 0, 1);
        }
    }

    /**
     * Prepares the level-complete map. Every call resets the label reveal; only the first call
     * after a release loads the icon sheet, reads the icon table and computes the ten slot
     * positions.
     */
    public void loadLevelIcons() {
        // drawFade calls this every frame of the curtain in playState 5, so the label reveal only
        // starts advancing once the fade is done.
        this.textRevealCount = 0;
        if (GameMain.titleBar == null) {
            (GameMain.titleBar = new JumpImageLoader()).loadImage(2051, null);
        }
        // Animation set 1 of the enemy manager is dropped whenever the map is prepared.
        if (this.host.enemies.animationSets[1] != null) {
            this.host.enemies.animationSets[1] = null;
        }
        if (this.levelIconsImage == null) {
            (this.levelIconsImage = new JumpImageLoader()).loadImage(2048, null);
            this.iconRects = MapScene.menu.parseTable(2055, 6);
            this.slotRects = new int[10][4];
            // Spacing is a third of the height left after the title bar, one text line, the hint
            // area and the central icon. For example, 208 - 20 - 14 - 10 - 60 = 104 gives 34.
            this.slotSpacing = (GameMain.screenHeight - GameMain.titleBar.height - GameMain.lineHeight - GameMain.hintOffset - this.iconRects[0][3]) / 3;
            this.slotTopY = GameMain.titleBar.height + this.slotSpacing;
            // originX is the left edge of the central icon, drawn as a left half plus a mirrored
            // copy at screen centre. Slots 3, 4, 8 and 9 reflect slots 2, 1, 7 and 6 across the
            // centre using x = screenWidth - originX - offset - width.
            final int originX = (GameMain.screenWidth >> 1) - this.iconRects[0][2];
            // each slot: x, y, icon index, mirrored flag
            this.slotRects = new int[][] { { originX + this.iconRects[1][4], this.slotTopY + this.iconRects[1][5], 1, 0 }, { originX + this.iconRects[2][4], this.slotTopY + this.iconRects[2][5], 2, 0 }, { originX + this.iconRects[3][4], this.slotTopY + this.iconRects[3][5], 3, 0 }, { GameMain.screenWidth - originX - this.iconRects[2][4] - this.iconRects[2][2], this.slotTopY + this.iconRects[2][5], 2, 1 }, { GameMain.screenWidth - originX - this.iconRects[1][4] - this.iconRects[1][2], this.slotTopY + this.iconRects[1][5], 1, 1 }, { originX + this.iconRects[8][4], this.slotTopY + this.iconRects[8][5], 8, 0 }, { originX + this.iconRects[6][4], this.slotTopY + this.iconRects[6][5], 6, 0 }, { originX + this.iconRects[7][4], this.slotTopY + this.iconRects[7][5], 7, 0 }, { GameMain.screenWidth - originX - this.iconRects[7][4] - this.iconRects[7][2], this.slotTopY + this.iconRects[7][5], 7, 1 }, { GameMain.screenWidth - originX - this.iconRects[6][4] - this.iconRects[6][2], this.slotTopY + this.iconRects[6][5], 6, 1 } };
            Resources.clearCache();
        }
    }

    /**
     * Nulls the icon image and slot table so loadLevelIcons rebuilds them next time; iconRects is
     * kept.
     */
    public void releaseLevelIcons() {
        this.levelIconsImage = null;
        this.slotRects = null;
        Resources.clearCache();
    }

    /**
     * Draws the level map: the central icon, each level below unlockedLevel except the current
     * one, the current level's icon blinking, and a typed-out progress label.
     */
    public void drawLevelComplete() {
        GameMain.canvas.fill(-16777216);
        GameMain.canvas.blitImage(GameMain.titleBar, GameMain.screenWidth - GameMain.titleBar.width >> 1, 0, 0, 0, GameMain.titleBar.width, GameMain.titleBar.height, 0, 1);
        GameMain.setTextStyle(GameMain.font, 0, -1);
        GameMain.font.renderText(GameMain.canvas, 0, GameMain.titleBar.height - GameMain.lineHeight >> 1, GameMain.strings[34].getBytes(), 0, 32);
        // The central icon is drawn at its width left of centre and again from the centre with
        // transform 1.
        GameMain.canvas.blitImage(this.levelIconsImage, (GameMain.screenWidth >> 1) - this.iconRects[0][2], this.slotTopY, this.iconRects[0][0], this.iconRects[0][1], this.iconRects[0][2], this.iconRects[0][3], 0, 1);
        GameMain.canvas.blitImage(this.levelIconsImage, GameMain.screenWidth >> 1, this.slotTopY, this.iconRects[0][0], this.iconRects[0][1], this.iconRects[0][2], this.iconRects[0][3], 1, 1);
        // The loop draws slots below unlockedLevel; slot 9 is drawn separately once unlockedLevel
        // reaches 9.
        for (int i = 0; i < GameMain.unlockedLevel; ++i) {
            if (i != GameMain.currentLevel) {
                GameMain.canvas.blitImage(this.levelIconsImage, this.slotRects[i][0], this.slotRects[i][1], this.iconRects[this.slotRects[i][2]][0], this.iconRects[this.slotRects[i][2]][1], this.iconRects[this.slotRects[i][2]][2], this.iconRects[this.slotRects[i][2]][3], this.slotRects[i][3], 1);
            }
        }
        if (GameMain.unlockedLevel == 9) {
            GameMain.canvas.blitImage(this.levelIconsImage, this.slotRects[9][0], this.slotRects[9][1], this.iconRects[this.slotRects[9][2]][0], this.iconRects[this.slotRects[9][2]][1], this.iconRects[this.slotRects[9][2]][2], this.iconRects[this.slotRects[9][2]][3], this.slotRects[9][3], 1);
        }
        if (GameMain.currentLevel == 9) {
            // On the last level the centre overlay (icon 5) is drawn at animFrame 0, skipped at 1
            // and drawn at 2, after which animFrame resets.
            if (this.animFrame % 2 == 0) {
                GameMain.canvas.blitImage(this.levelIconsImage, (GameMain.screenWidth >> 1) - this.iconRects[5][2], this.slotTopY + (this.iconRects[0][3] - this.iconRects[5][3] >> 1), this.iconRects[5][0], this.iconRects[5][1], this.iconRects[5][2], this.iconRects[5][3], 0, 1);
                GameMain.canvas.blitImage(this.levelIconsImage, GameMain.screenWidth >> 1, this.slotTopY + (this.iconRects[0][3] - this.iconRects[5][3] >> 1), this.iconRects[5][0], this.iconRects[5][1], this.iconRects[5][2], this.iconRects[5][3], 1, 1);
            }
            if (this.animFrame++ == 2) {
                this.animFrame = 0;
            }
        } else if (GameMain.currentLevel < 9) {
            // For other levels animFrame runs from 0 to 3, and the icon shows when animFrame % 3 <
            // 2, that is on frames 0, 1 and 3 but not on 2.
            if (this.animFrame % 3 < 2) {
                GameMain.canvas.blitImage(this.levelIconsImage, this.slotRects[GameMain.currentLevel][0], this.slotRects[GameMain.currentLevel][1], this.iconRects[this.slotRects[GameMain.currentLevel][2]][0], this.iconRects[this.slotRects[GameMain.currentLevel][2]][1], this.iconRects[this.slotRects[GameMain.currentLevel][2]][2], this.iconRects[this.slotRects[GameMain.currentLevel][2]][3], this.slotRects[GameMain.currentLevel][3], 1);
            }
            if (this.animFrame++ == 3) {
                this.animFrame = 0;
            }
        }
        GameMain.setTextStyle(GameMain.font, 1, -1);
        // The label is the level number, /10 and strings[130], or All and strings[130] on the last
        // level; level index 3 gives 4/10.
        String label = String.valueOf(new StringBuffer(String.valueOf(GameMain.currentLevel + 1)).append("/").append(10).append(" ").toString()) + GameMain.strings[130];
        if (GameMain.currentLevel == 9) {
            label = new StringBuffer("All ").append(GameMain.strings[130]).toString();
        }
        // If the label is at least as wide as the screen, a line break follows the count and the
        // label is drawn from x 0.
        if (GameMain.font.measureLine(label.getBytes(), 1) >= GameMain.screenWidth) {
            String wrappedLabel = String.valueOf(new StringBuffer(String.valueOf(GameMain.currentLevel + 1)).append("/").append(10).append(" \n").toString()) + GameMain.strings[130];
            if (GameMain.currentLevel == 9) {
                wrappedLabel = new StringBuffer("All \n").append(GameMain.strings[130]).toString();
            }
            int x = 0;
            // One more character per frame is shown; the wrapped form shows no cursor while
            // revealing.
            if (this.textRevealCount < wrappedLabel.length()) {
                wrappedLabel = wrappedLabel.substring(0, this.textRevealCount);
                ++this.textRevealCount;
            }
            GameMain.font.renderText(GameMain.canvas, x, GameMain.screenHeight - GameMain.lineHeight - GameMain.hintOffset - this.slotSpacing, wrappedLabel.getBytes(), 0, 32);
        } else {
            int x = GameMain.screenWidth - GameMain.font.measureLine(label.getBytes(), 1) >> 1;
            if (this.textRevealCount < label.length()) {
                // The single-line form adds a | cursor while the label is still being revealed and
                // is centred on the full label's width.
                label = new StringBuffer(String.valueOf(label.substring(0, this.textRevealCount))).append("|").toString();
                ++this.textRevealCount;
            }
            GameMain.font.renderText(GameMain.canvas, x, GameMain.screenHeight - GameMain.lineHeight - GameMain.hintOffset - this.slotSpacing, label.getBytes(), 0, 8);
        }
        GameMain.drawSoftKeys(5, -1, GameMain.canvas);
    }

    /**
     * Clears the screen and draws the title bar 22 pixels down with strings[titleId] inside it,
     * then the message text and the given soft-key labels.
     */
    public void showTitle(final String message, final int titleId, final int leftKey, final int rightKey) {
        final int titleY = 22;
        final int titleX = GameMain.screenWidth - GameMain.titleBar.width >> 1;
        GameMain.canvas.drawRect(0, 0, GameMain.screenWidth, GameMain.screenHeight, -16777216, true);
        GameMain.canvas.blitImage(GameMain.titleBar, titleX, 22, 0, 0, GameMain.titleBar.width, GameMain.titleBar.height, 0, 1);
        GameMain.setTextStyle(GameMain.font, 0, -16777216);
        GameMain.font.renderText(GameMain.canvas, 0, titleY + (GameMain.titleBar.height - GameMain.lineHeight >> 1), GameMain.strings[titleId].getBytes(), 0, 32);
        GameMain.setTextStyle(GameMain.font, 1, -1);
        GameMain.font.renderText(GameMain.canvas, 2, 0, message.getBytes(), 0, 34);
        GameMain.drawSoftKeys(leftKey, rightKey, GameMain.canvas);
    }

    /**
     * Closes a curtain from the top and bottom, one step per frame. Each bar grows by
     * (screenHeight / 2) / 8 pixels a step: a height of 208 gives 13, the bars meet at step 8, and
     * fadeDone is set on the frame drawn with fadeStep 11.
     */
    public void drawFade() {
        if (!GameMain.fadeDone) {
            // In playState 5 the level icons are prepared during the curtain, ready for
            // drawLevelComplete once it closes.
            if (GameMain.playState == 5) {
                this.loadLevelIcons();
            }
            final int curtainStep = (GameMain.screenHeight >> 1) / 8;
            GameMain.canvas.drawRect(0, 0, GameMain.screenWidth, GameMain.fadeStep * curtainStep, -16777216, true);
            GameMain.canvas.drawRect(0, GameMain.screenHeight - GameMain.fadeStep * curtainStep, GameMain.screenWidth, GameMain.fadeStep * curtainStep, -16777216, true);
            if (GameMain.fadeStep > 10) {
                GameMain.fadeDone = true;
            }
            ++GameMain.fadeStep;
        }
    }

    /**
     * Runs each frame while the exit is open. A player in action 0 or 1 touching exitRect is
     * switched to action 21, draining and flashing stop, the next level is unlocked, and the game
     * saves when the unlock exceeds the stored value.
     */
    public void checkGoal() {
        if (this.host.player.state.action == 0 || this.host.player.state.action == 1) {
            if (GameMain.intersects(this.host.player.state.box, this.host.exitRect)) {
                PlayerController.draining = false;
                PlayerController.flashing = false;
                this.host.pos = this.host.player.animations.transition(this.host.player.state.action, this.host.player.state.frame, 21, 0, this.host.player.state.flipped);
                this.host.setPlayerAction(21, 0, this.host.pos);
                // unlockedLevel only rises, stops at 9, and only when the level just cleared is at
                // least the highest unlocked. Clearing 4 with unlockedLevel 4 sets 5; clearing 2
                // changes nothing.
                if (GameMain.unlockedLevel < 9 && GameMain.currentLevel >= GameMain.unlockedLevel) {
                    GameMain.unlockedLevel = (byte) (GameMain.currentLevel + 1);
                }
                // Saves only when the new unlock is higher than the saved one, so replaying a
                // cleared level writes nothing.
                if (GameScreen.getInstance().savedUnlockedLevel < GameMain.unlockedLevel) {
                    GameScreen.getInstance().saveState();
                }
            }
        }
    }

    /**
     * Switches enemy record 0 to action 2 from its current action and frame, using its type's
     * animation set to compute the new position.
     */
    public void triggerAction() {
        final byte action = this.host.enemies.records[0].action;
        final byte type = this.host.enemies.records[0].type;
        final byte frame = this.host.enemies.records[0].frame;
        final boolean flipped = this.host.enemies.records[0].flipped;
        final AnimationSet set = this.host.enemies.animationSets[type];
        this.host.pos = set.transition(action, frame, 2, 0, flipped);
        this.host.setEnemyAction(2, 0, this.host.pos, 1, 0);
    }

    /**
     * Frame entry: advances the clock, then either runs one load step or updates and draws the
     * level, and finally copies the canvas to graphics.
     */
    public void renderBack(final Graphics graphics) {
        GameMain.clock.update();
        if (this.host.loadingScreen) {
            this.host.render();
            // Dispatches on loadMode: 0 builds a level, 1 restarts the current one and 2 loads the
            // story.
            if (GameMain.loadMode == 0) {
                this.setupScene();
            } else if (GameMain.loadMode == 1) {
                this.resumeScene();
            } else if (GameMain.loadMode == 2) {
                this.setupStory();
            }
            // loadStep stops advancing once host.progressPercent reaches 100; loaded then lets key
            // 21 dismiss the loading screen.
            if (this.host.progressPercent < 100) {
                ++GameMain.loadStep;
            } else {
                this.host.loaded = true;
            }
        } else {
            // Look mode pans the camera one tile per frame from the held flags, clamped to the
            // map. Only one direction is applied per frame, in the order right, left, down, up.
            if (GameMain.playState == 1) {
                if (this.host.player.moveRight) {
                    GameMain.cameraX += TileMap.tileWidth;
                    if (GameMain.cameraX > TileMap.pixelWidth - GameMain.screenWidth) {
                        GameMain.cameraX = TileMap.pixelWidth - GameMain.screenWidth;
                    }
                } else if (this.host.player.moveLeft) {
                    GameMain.cameraX -= TileMap.tileWidth;
                    if (GameMain.cameraX < 0) {
                        GameMain.cameraX = 0;
                    }
                } else if (this.host.player.guardHeld) {
                    GameMain.cameraY += TileMap.tileWidth;
                    if (GameMain.cameraY > TileMap.pixelHeight - GameMain.screenHeight) {
                        GameMain.cameraY = TileMap.pixelHeight - GameMain.screenHeight;
                    }
                } else if (this.host.player.jumpPressed) {
                    GameMain.cameraY -= TileMap.tileWidth;
                    if (GameMain.cameraY < 0) {
                        GameMain.cameraY = 0;
                    }
                }
            }
            // Logic runs only in play with the menu closed. The player handles its actions, the
            // enemies update, and then the player moves, so interactions and the camera use the
            // position after this frame's move.
            if (!MapScene.menuOpen && GameMain.playState == 0) {
                this.host.player.handleActions();
                this.host.enemies.updateAll();
                this.host.player.update();
                // Object interactions are skipped while SpriteManager.actorBreaking is set and on
                // frame 8 of action 8.
                if (!SpriteManager.actorBreaking && (this.host.player.state.action != 8 || this.host.player.state.frame != 8)) {
                    this.host.objects.checkInteractions(this.host.player.state.box);
                }
                this.followPlayer();
                if (GameMain.fillActive) {
                    this.host.updateFillPhase();
                }
                // Level 0 also shows its hints and runs its timers each frame.
                if (GameMain.currentLevel == 0) {
                    this.host.objects.showHints();
                    this.host.objects.updateTimers();
                }
            }
            // The background colour is filled in every state, including the picker and the story.
            GameMain.canvas.fill(this.backgroundColor);
            // The picker (7) draws only the menu and the story (8) only its screen. Otherwise
            // layers go back to front: background, tiles, objects, crates, platforms, fill,
            // enemies, puzzle items, player, puzzle overlay, HUD.
            if (GameMain.playState != 7) {
                if (GameMain.playState == 8) {
                    this.storyScreen.paint(GameMain.canvas);
                } else {
                    if (GameMain.showBackgrounds) {
                        GameMain.canvas.blitImage(this.backgroundImage, 0, 0, 0, 0, this.backgroundImage.width, this.backgroundImage.height, 0, 0);
                    }
                    this.tileMap.drawTiles();
                    this.host.objects.drawCells(GameMain.canvas);
                    if (this.host.crates != null) {
                        this.host.crates.renderActors();
                    }
                    if (this.host.platforms != null) {
                        this.host.platforms.draw();
                    }
                    if (GameMain.fillActive) {
                        this.host.drawFillEffect(this.host.fillRect);
                    }
                    this.host.enemies.drawAll();
                    this.host.puzzle.drawItems();
                    this.host.player.render();
                    this.host.puzzle.drawOverlay();
                    this.drawHud();
                    // checkGoal runs in the draw pass, after the player is drawn, whenever the
                    // exit is open.
                    if (GameMain.exitOpen) {
                        this.checkGoal();
                    }
                    if (GameMain.playState == 1) {
                        this.drawArrows();
                        if (!MapScene.menuOpen) {
                            GameMain.drawSoftKeys(-1, 1, GameMain.canvas);
                        }
                    } else if (!MapScene.menuOpen && GameMain.playState == 0) {
                        final byte[] arrowGlyph = { GameMain.panelStyle.downArrowGlyph };
                        GameMain.setTextSize(GameMain.font, 1);
                        GameMain.font.renderText(GameMain.canvas, 1, 1, arrowGlyph, 0, 12);
                        GameMain.canvas.blitImage(MapScene.hintImage, GameMain.screenWidth - MapScene.hintImage.width - 1, GameMain.screenHeight - MapScene.hintImage.height - 1, 0, 0, MapScene.hintImage.width, MapScene.hintImage.height, 0, 1);
                    }
                    // States 2, 3 and 5 draw the curtain. Once it is closed each shows a title: 2
                    // with strings[37] and lives + 1, 3 with strings[35] and strings[10] and two
                    // soft keys, and 5 the level map.
                    if (GameMain.playState == 2 || GameMain.playState == 3 || GameMain.playState == 5) {
                        this.drawFade();
                        if (GameMain.fadeDone) {
                            String message = "";
                            int leftKey = -1;
                            int rightKey = -1;
                            int titleId = -1;
                            if (GameMain.playState == 2) {
                                message = new StringBuffer(String.valueOf(GameMain.strings[37])).append(" ").append(PlayerController.lives + 1).toString();
                                titleId = 32;
                                leftKey = 5;
                                rightKey = -1;
                            }
                            if (GameMain.playState == 3) {
                                message = String.valueOf(new StringBuffer(String.valueOf(GameMain.strings[35])).append(".\n").toString()) + GameMain.strings[10];
                                titleId = 33;
                                leftKey = 2;
                                rightKey = 3;
                            }
                            if (GameMain.playState == 5) {
                                message = "";
                                titleId = 34;
                                leftKey = 5;
                                rightKey = -1;
                            }
                            this.showTitle(message, titleId, leftKey, rightKey);
                            if (GameMain.playState == 5) {
                                this.drawLevelComplete();
                            }
                        }
                    }
                }
                // The message bar is drawn in playState 9 as a filled band with an outline.
                // Portrait modes also draw panelTopImage above the band, and that mode's portrait
                // at the left with the base image below it.
                if (GameMain.playState == 9) {
                    if (MapScene.barMode == 0) {
                        GameMain.canvas.drawRect(0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), GameMain.screenWidth, MapScene.panelRect.height + (MapScene.borderWidth >> 1), -16777216, true);
                        GameMain.canvas.drawRect(0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), GameMain.screenWidth - 1, MapScene.panelRect.height + (MapScene.borderWidth >> 1), -8618442, false);
                    } else {
                        // Portrait modes make the band 1 pixel taller.
                        GameMain.canvas.drawRect(0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), GameMain.screenWidth, MapScene.panelRect.height + (MapScene.borderWidth >> 1) + 1, -16777216, true);
                        GameMain.canvas.drawRect(0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), GameMain.screenWidth - 1, MapScene.panelRect.height + (MapScene.borderWidth >> 1) + 1, -8618442, false);
                        GameMain.canvas.blitImage(MapScene.panelTopImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) - MapScene.panelTopImage.height, 0, 0, MapScene.panelTopImage.width, MapScene.panelTopImage.height, 0, 1);
                        if (MapScene.barMode == 1) {
                            GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) + MapScene.darrenPortrait.height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
                            GameMain.canvas.blitImage(MapScene.darrenPortrait, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), 0, 0, MapScene.darrenPortrait.width, MapScene.darrenPortrait.height, 0, 1);
                        } else if (MapScene.barMode == 2 || MapScene.barMode == 3) {
                            GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) + MapScene.bossPortrait.height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
                            GameMain.canvas.blitImage(MapScene.bossPortrait, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), 0, 0, MapScene.bossPortrait.width, MapScene.bossPortrait.height, 0, 1);
                        } else if (MapScene.barMode == 5) {
                            GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) + MapScene.darrenPortrait.height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
                            GameMain.canvas.blitImage(this.healthIcon, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), 0, 0, this.healthIcon.width, this.healthIcon.height, 0, 1);
                        } else if (MapScene.barMode == 4) {
                            GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) + MapScene.darrenPortrait.height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
                            GameMain.canvas.blitImage(this.energyIcon, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), 0, 0, this.energyIcon.width, this.energyIcon.height, 0, 1);
                        } else if (MapScene.barMode == 6) {
                            GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1) + MapScene.darrenPortrait.height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
                            GameMain.canvas.blitImage(this.narratorPortrait, 0, MapScene.panelRect.y - (MapScene.borderWidth >> 1), 0, 0, this.narratorPortrait.width, this.narratorPortrait.height, 0, 1);
                        }
                    }
                    MapScene.messagePanel.paint(GameMain.canvas);
                    if (!MapScene.menuOpen) {
                        GameMain.drawSoftKeys(5, -1, GameMain.canvas);
                        // The right soft key shows label 4 while the message has more to scroll.
                        if (MapScene.messagePanel.canScroll(2)) {
                            GameMain.drawSoftKeys(-1, 4, GameMain.canvas);
                        }
                    }
                }
                // The pause list sits over a window of the background image when backgrounds are
                // on, and the other menus over a plain fill; both get a 1-pixel border.
                if (MapScene.menuOpen) {
                    if (this.currentMenu == 0) {
                        GameMain.canvas.drawRect((GameMain.screenWidth - this.dialogWidth >> 1) - 1, (GameMain.screenHeight - this.dialogHeight >> 1) - 1, this.dialogWidth + 2, this.dialogHeight + 2, -1, true);
                        if (GameMain.showBackgrounds) {
                            GameMain.canvas.blitImage(this.backgroundImage, GameMain.screenWidth - this.dialogWidth >> 1, GameMain.screenHeight - this.dialogHeight >> 1, 0, 0, this.dialogWidth, this.dialogHeight, 0, 0);
                        } else {
                            GameMain.canvas.drawRect(GameMain.screenWidth - this.dialogWidth >> 1, GameMain.screenHeight - this.dialogHeight >> 1, this.dialogWidth, this.dialogHeight, -16777216, true);
                        }
                    } else {
                        GameMain.canvas.drawRect((GameMain.screenWidth - this.dialogWidth >> 1) - 1, (GameMain.screenHeight - this.dialogHeight >> 1) - 1, this.dialogWidth + 2, this.dialogHeight + 2, -1, true);
                        GameMain.canvas.drawRect(GameMain.screenWidth - this.dialogWidth >> 1, GameMain.screenHeight - this.dialogHeight >> 1, this.dialogWidth, this.dialogHeight, -16777216, true);
                    }
                    MapScene.menu.paint(graphics, this.currentMenu, -1);
                }
            } else {
                // The picker passes currentMenu as the last argument, where the other menus pass
                // -1.
                MapScene.menu.paint(graphics, this.currentMenu, this.currentMenu);
            }
        }
        // The finished canvas is copied to the device graphics every frame, whether loading or
        // not.
        GameMain.canvas.paint(graphics);
    }
}
