/*
 * Holds the game's shared state and the helpers used around it: a staged loader that setupState
 * advances one loadStep at a time while render draws a logo and progress bar for that step,
 * text-style setters that all edit the one shared textStyle and apply it to a layout, a reader
 * that fills string arrays from '#'-terminated text resources, and camera, collision and
 * visibility tests on Rect values, plus a timed fill animation. Most fields are static, so other
 * classes read and write them directly. Step 6 must run before steps 7 and 9, which use the
 * objects it creates. render at loadStep 25 or more reads strings[13], which step 8 leaves to
 * loadLabels.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public class GameMain
{
	public static boolean showLogo;
	public static boolean showBackgrounds;
	public static boolean musicOn;
	public static boolean hideTiles;
	public static boolean cropObjectImages;
	public static boolean loading;
	public static boolean drawFill;
	public static boolean chooseLanguage;
	public static boolean fadeDone = false;
	public static boolean gameOver = false;
	public static byte lineHeight;
	public static byte hintOffset;
	public static byte labelWidth;
	public JumpImageLoader logo;
	/**
	 * Current loading step; setupState acts on 5 to 9, and render maps it to a percentage where 25
	 * means complete.
	 */
	public static byte loadStep;
	public boolean loadingScreen;
	public boolean loaded;
	public ResourceManager fonts;
	/**
	 * Every draw call in this class targets this raster, which setupState step 6 creates at screen
	 * size.
	 */
	public static Raster canvas;
	public static short screenWidth;
	public static short screenHeight;
	public static FrameTimer clock;
	public static TextLayout font;
	/**
	 * Scratch style shared by all text-style setters: each saves a layout's style into it, edits
	 * some fields and applies it back, so it holds whatever the last touched layout had.
	 */
	public static SavedState textStyle;
	public static LineLayout panel;
	public static LayoutStyle panelStyle;
	public static String[] strings;
	public static String[] languageTexts;
	public static Rect screenRect;
	public static int menuSelection;
	public static int clipY;
	public int soundTextId;
	public static byte unlockedLevel = 0;
	public static int currentLevel;
	public static int loadMode;
	public static byte language;
	public PlayerController player;
	public EnemyManager enemies;
	public static int cameraX;
	public static int cameraY;
	public static DataReader reader;
	public Point pos;
	public Stage objects;
	public PlatformManager platforms;
	public SpriteManager crates;
	public PuzzleScreen puzzle;
	public static final int[] actorImageIds = {10241, 10242};
	public static final int[][] objectImageIds =
	{
			{11266, 11265, 17411},
			{11266, 11265},
			{11266, 11265},
			{11266},
			{11266},
			{11266},
			{11266},
			{11266},
			{11266},
			{11266},
	};
	public SpriteLoader objectCatalog;
	public static int playState;
	public static int fadeStep;
	public static boolean inputLocked = false;
	public static JumpImageLoader titleBar;
	public static JumpImageLoader hudFrame;
	/**
	 * fillPhase is fillTime cut into 133 ms steps by updateFillPhase; drawFillEffect reads it to
	 * pick the frame and clears fillActive once it passes 14.
	 */
	public static byte fillPhase = 0;
	public static boolean fillActive = false;
	public static long fillTime = 0L;
	public Rect fillRect;
	public static boolean soundEnabled;
	public static boolean exitOpen;
	public Rect exitRect;
	public static boolean itemFound;
	public static boolean itemHintDue;
	/**
	 * Set in setupState step 9 from the screen height: 10 and 220 when it is at least 280 pixels,
	 * otherwise 3 and 100.
	 */
	public static int topBoundRows;
	public static int minBottomBound;
	public int progressPercent;
	public static int tickCount;

	public void updateCamera(short column, short row) {
		// Offset is the tile position in pixels minus the margin, clamped at zero; column 10 with
		// 16-pixel tiles and leftBound 40 gives cameraX 120, while column 2 gives 0.
		cameraX = column * TileMap.tileWidth - MapScene.leftBound <= 0 ? 0 : column * TileMap.tileWidth - MapScene.leftBound;
		cameraY = row * TileMap.tileHeight - MapScene.bottomBound <= 0 ? 0 : row * TileMap.tileHeight - MapScene.bottomBound;

		// Keeps the view from running past the map's bottom edge.
		if(cameraY + GameMain.screenHeight > TileMap.pixelHeight) cameraY = TileMap.pixelHeight - GameMain.screenHeight;

	}

	// Runs one loading step, selected by the current loadStep.
	public void setupState()
	{
		// Step 5 only sets flags; some are assigned twice, so the net result is drawFill true and
		// hideTiles and cropObjectImages false.
		if (loadStep == 5){
			showLogo = true;
			showBackgrounds = true;
			musicOn = true;
			hideTiles = true;
			cropObjectImages = true;
			loading = false;
			drawFill = false;
			gameOver = false;
			drawFill = true;
			hideTiles = false;
			cropObjectImages = false;
		}
		if (loadStep == 6){
			// Step 6 creates the shared objects; font and panel are written through this but are
			// static, so later steps and other classes see them.
			this.pos = new Point();
			this.fillRect = new Rect();
			this.exitRect = new Rect();
			reader = new DataReader();
			clock = new FrameTimer();
			screenRect = new Rect();
			screenRect.setBounds(0, 0, screenWidth, screenHeight);
			this.fonts = ResourceManager.getInstance();

			this.font = new TextLayout(screenRect);
			textStyle = new SavedState(font);
			this.panel = new LineLayout(screenRect);
			this.panelStyle = new LayoutStyle(panel);

			canvas = new Raster(screenWidth,screenHeight);
		}
		if (loadStep == 7){
			// Step 7 loads resources 4096 and 4097 into font slots 0 and 1, both at scale 2, using
			// the fonts manager from step 6.
			TextFont primaryFont = new TextFont();
			primaryFont.loadResource(4096, null);
			this.fonts.setSlot(0, primaryFont);
			primaryFont.setScale(2);
			TextFont secondaryFont = new TextFont();
			secondaryFont.loadResource(4097, null);
			this.fonts.setSlot(1, secondaryFont);
			secondaryFont.setScale(2);
		}

		if (loadStep == 8){
			// chooseLanguage is forced true, so only the texts from 4102 load here and strings
			// stays unset until loadLabels runs.
			chooseLanguage = true;
			if(!chooseLanguage){
				strings = new String[countLines(4098)];
				this.loadStrings(4098, strings);
			}
			if(chooseLanguage){
				languageTexts = new String[countLines(4102)];
				loadStrings(4102, languageTexts);

			}
			this.soundTextId = 25;

		}

		if (loadStep == 9){
			// Ascents and the width are stored as bytes; labelWidth measures a fixed word here,
			// and loadLabels measures it again for each language.
			this.lineHeight = (byte) ResourceManager.getInstance().getAscent((byte) 0);
			this.hintOffset = (byte) ResourceManager.getInstance().getAscent((byte) 2);
			this.labelWidth = (byte) font.measureLine("Select".getBytes(), 2);

			if (screenHeight>=280)
			{
				this.topBoundRows = 10;
				this.minBottomBound = 220;
			}
			else
			{
				this.topBoundRows = 3;
				this.minBottomBound = 100;
			}
		}

	}

	/**
	 * Saves the layout's style into textStyle, changes only the text colour and reapplies it; a
	 * null layout is ignored.
	 */
	public static void setColor(final TextLayout layout, final int color) {
		if (layout != null) {
			layout.saveStyle(textStyle);
			textStyle.textColor = color;
			layout.setStyle(textStyle);
		}
	}

	/**
	 * Height of count lines with lineGap only between them; ascent 12, gap 2 and count 3 give 36 +
	 * 4 = 40.
	 */
	public static int linesHeight(byte fontId, int count) {
		return font.fontAscent(fontId) * count + (count - 1) * textStyle.lineGap;
	}


	public void render() {
		canvas.drawRect(0, 0, screenWidth, screenHeight, 0xff000000, true);
		// Scales the 25 steps to 0..100 in integer math; loadStep 10 gives 40, and anything past
		// 25 is capped at 100.
		progressPercent = loadStep * 100/25;
		if (progressPercent >= 100) progressPercent = 100;

		setTextStyle(font, 0, 0xFFffffff);
		// The logo holds two frames side by side; loadStep parity picks the left or right half,
		// which is centred horizontally and raised by one line of the current font.
		if (showLogo) canvas.blitImage(logo, (screenWidth >> 1) - (logo.width >> 2), (screenHeight - logo.height >> 1) - fonts.getAscent((byte) textStyle.fontId), (loadStep % 2) * (logo.width >> 1), 0, logo.width >> 1, logo.height, 0, 1);
		// barWidth is the screen width rounded down to whole hundreds plus 4, so the fill of
		// progressPercent times barWidth/100 fits inside; width 240 gives a 204-pixel bar, and 40
		// percent fills 80 pixels.
		int barWidth = (screenWidth/100 * 100) + 4;
		int barHeight = 5 + screenHeight/100;
		int barX = (screenWidth - barWidth) >> 1;
		int barY = screenHeight - 2 * barHeight - 10;
		int borderColor = 0xFF92845A;
		int bgColor = 0xFF003300;
		int fillColor = 0xffCC0000;
		canvas.drawRect(barX, barY,barWidth,barHeight, borderColor, true);
		canvas.drawRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2, bgColor, true);
		canvas.drawRect(barX + 2, barY + 2, progressPercent * (barWidth/100), barHeight - 4, fillColor, true);
		// Once loading reaches step 25, strings[13] is drawn two lines above the bar.
		if (loadStep>=25) font.renderText(canvas, 0, barY - 2*lineHeight ,strings[13].getBytes(), 0, 32);
	}


	/**
	 * Like setColor, but changes only the font id.
	 */
	public static void setTextSize(final TextLayout layout, final int size) {
		if (layout != null) {
			layout.saveStyle(textStyle);
			textStyle.fontId = size;
			layout.setStyle(textStyle);
		}
	}

	/**
	 * Changes font id and colour together in one save-and-apply round.
	 */
	public static void setTextStyle(TextLayout textLayout, int size, int color) {
		if(textLayout != null) {
			textLayout.saveStyle(textStyle);
			textStyle.fontId = size;
			textStyle.textColor = color;
			textLayout.setStyle(textStyle);
		}

	}

	/**
	 * Draws strings[leftIndex] and strings[rightIndex] at the bottom corners in white size-1 text
	 * over black boxes 4 pixels wider than the text; -1 or a null entry skips that side. Boxes go
	 * to canvas while the text goes to out.
	 */
	public static void drawSoftKeys(int leftIndex, int rightIndex, Raster out) {
		setTextSize(font, 1);
		setColor(font, -1);
		if (leftIndex != -1 && strings[leftIndex] != null) {
			byte textWidth = (byte) font.measureLine(strings[leftIndex].getBytes(), 2);
			canvas.drawRect(0, screenHeight - lineHeight, 4 + textWidth, lineHeight, 0xFF000000, true);
			font.renderText(out, 2, 0, strings[leftIndex].getBytes(), 0, 12);
		}

		if (rightIndex != -1 && strings[rightIndex] != null) {
			byte textWidth = (byte) font.measureLine(strings[rightIndex].getBytes(), 2);
			canvas.drawRect(screenWidth - textWidth - 4, -lineHeight + screenHeight + 2, textWidth + 4, lineHeight, 0xFF000000, true);
			font.renderText(out, -2, 0 , strings[rightIndex].getBytes(), 0, 20);
		}

	}


	// Reads '#'-terminated text lines into the array; '~' stands for a line break.
	public void loadStrings(int id, String[] array) {

		char curChar = 0;
		int line = 0;


		// The array must already have a slot for every line read; callers size it with countLines
		// on the same resource.
		byte[] data = Resources.loadBytes(id);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		curChar = (char)stream.read();

		// '#' is only tested at the start of a line, so it ends the text there, while a '#' inside
		// a line is kept as a character.
		while (!(curChar == '#')){
			array[line] = "";
			while(curChar != '\n' && curChar != '\r'){
				if(curChar == '~'){
					array[line] += '\n';
				}
				else array[line] += curChar;
				curChar = (char)stream.read();
			}
			// A CR LF or LF CR pair counts as one line end, so "A\r\nB\r\n#" yields two entries;
			// two identical breaks in a row give an empty entry.
			char end = curChar;
			curChar = (char)stream.read();
			if (curChar == '\n' && end == '\r') curChar = (char)stream.read();
			else if(curChar == '\r' && end == '\n') curChar = (char)stream.read();
			line++;

		}

		data = null;
	}

	/**
	 * Counts '\n' characters before the first '#' anywhere in the data; it matches loadStrings
	 * when every line, the last included, ends in a newline and no line holds '#', so
	 * "A\r\nB\r\n#" gives 2.
	 */
	public int countLines(int id){
		char curChar = 0;
		int line = 0;
		byte[] data = Resources.loadBytes(id);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		curChar = (char)stream.read();

		while (!(curChar == '#')){
			if (curChar == '\n' ) line++;
			curChar = (char)stream.read();
		}

		data = null;
		return line;
	}

	/**
	 * Restores the defaults: 1-pixel character gap, 2-pixel line gap, opaque black text, font 0
	 * and full-screen bounds; does nothing until textStyle exists.
	 */
	public static void resetTextStyle(final TextLayout renderer) {
		if ((renderer != null) && (textStyle != null)) {
			renderer.saveStyle(textStyle);
			textStyle.charGap = 1;
			textStyle.lineGap = 2;
			textStyle.backColor = 0;
			textStyle.textColor = 0xFF000000;
			textStyle.fontId = 0;
			textStyle.bounds.copyFrom(screenRect);
			renderer.setStyle(textStyle);
		}
	}

	/**
	 * Replaces only the clipping bounds of the layout's style with a copy of bounds.
	 */
	public static void setTextBounds(final TextLayout textlayout, final Rect bounds) {
		if (textlayout != null) {
			textlayout.saveStyle(textStyle);
			textStyle.bounds.copyFrom(bounds);
			textlayout.setStyle(textStyle);
		}
	}

	public static Rect createRect(int x, int y, int width, int height, int fontId) {
		Rect res = new Rect();
		// Rounds height down to whole line steps of ascent plus lineGap, adding one gap first
		// because the last line needs none; height 50, ascent 12 and gap 2 give 52 / 14 = 3 steps,
		// so 42.
		int fittedHeight = (height + textStyle.lineGap) / (ResourceManager.getInstance().getAscent((byte) fontId) + textStyle.lineGap) * (ResourceManager.getInstance().getAscent((byte) fontId) + textStyle.lineGap);
		res.x = x;
		res.y = y;
		res.width = width;
		res.height = fittedHeight;
		return res;
	}

	/**
	 * Resets the renderer's text style and the panel, copies the panel's style into panelStyle,
	 * overrides glyphs, colours (-65536 is 0xFFFF0000, -1 is 0xFFFFFFFF) and scroll steps, then
	 * applies it; the vertical step is one font-1 line plus lineGap.
	 */
	public static void setupPanel(final LineLayout panel) {
		if ((panel != null) && (panelStyle != null)) {
			resetTextStyle( panel.renderer);
			panel.reset();
			panel.copyStyleTo(panelStyle);
			panelStyle.leftArrowGlyph = -77;
			panelStyle.rightArrowGlyph = -76;
			panelStyle.upArrowGlyph = -79;
			panelStyle.downArrowGlyph = -78;
			panelStyle.showHScrollBar = false;
			panelStyle.showVScrollBar = false;
			panelStyle.arrowActiveColor = -65536;
			panelStyle.arrowInactiveColor = -1;
			panelStyle.hArrowGap = 4;
			panelStyle.vScrollStep = font.fontAscent((byte)1)  + textStyle.lineGap;
			panelStyle.hScrollStep = 8;
			panel.setStyle(panelStyle);
		}
	}

	// Returns bit flags describing how rect touches obj.
	public int collisionSides(final Rect rect, final Rect obj) {
		int collision = 0;
		// Every flag needs the rects to overlap or touch; shared edges count here, unlike in
		// intersects.
		if((rect.x + rect.width >= obj.x)&&(rect.x <= (obj.x + obj.width))&&(rect.y + rect.height >= obj.y)&&(rect.y <= (obj.y + obj.height))){
			// Flag 2: rect's bottom lies within obj's height, its top is above obj and its
			// horizontal centre is over obj, bounds inclusive; flag 0x10 below drops the bottom
			// limit and uses strict centre bounds.
			if((rect.y + rect.height >= obj.y)&&(rect.y + rect.height <= (obj.y + obj.height))&&(rect.y < obj.y)&&(rect.x + rect.width/2 >= obj.x)&&(rect.x + rect.width/2 <= (obj.x + obj.width)))
				collision |= 2;

			// Flag 0x20: rect's vertical midpoint is at or above obj's top.
			if((rect.y + rect.height/2 <= obj.y))
				collision |= 0x20;

			if((rect.y + rect.height >= obj.y)&&(rect.y < obj.y)&&(rect.x + rect.width/2 > (obj.x))&&(rect.x + rect.width/2 < (obj.x + obj.width)))
				collision |= 0x10;

			// Flag 4: rect's top is inside obj's height and its bottom is below obj's bottom.
			if((rect.y <= obj.y + obj.height)&&(rect.y >= obj.y)&&(rect.y + rect.height > (obj.y + obj.height)))
				collision |= 4;

			// Flags 1 and 8: rect crosses obj's left or right edge while the vertical ranges
			// overlap strictly. For rect (0,0,10,10) and obj (5,8,20,20) flags 2, 0x20 and 1 are
			// set, so the result is 0x23.
			if((rect.x + rect.width >= obj.x)&&(rect.x < obj.x)&&(rect.y + rect.height > (obj.y))&&(rect.y < (obj.y + obj.height)))
				collision |= 1;

			if((rect.x <= obj.x + obj.width)&&(rect.x + rect.width >= obj.x + obj.width)
				&&(rect.y + rect.height > obj.y)&&(rect.y < obj.y + obj.height))
				collision |= 8;
		}

		return collision;
	}

	/**
	 * Horizontal overlap must be strict, but a rect whose bottom equals obj's top still counts;
	 * rects sharing only a vertical edge return false.
	 */
	public static boolean intersects(Rect rect,Rect obj){
		if ((rect.x + rect.width) > (obj.x) && (rect.x) < (obj.x + obj.width) && (rect.y + rect.height >= obj.y) && (rect.y) < (obj.y + obj.height)){
			return true;
		}
		return false;
	}


	/**
	 * Action is stored first because the frame size is looked up through it; the box is moved by
	 * offset and then resized to that frame.
	 */
	public void setPlayerAction(int action,int frame,Point offset){
		player.state.action = (byte)action;
		player.state.frame = (byte)frame;
		player.state.box.x = offset.x + player.state.box.x;
		player.state.box.y = offset.y + player.state.box.y;
		Animation animation = player.animations.actions[player.state.action];
		player.state.box.width = animation.frames[player.state.frame].width;
		player.state.box.height = animation.frames[player.state.frame].height;
	}

	/**
	 * Same steps as setPlayerAction for enemies.records[index], except the animation set comes
	 * from animSet instead of the record.
	 */
	public void setEnemyAction(int action,int frame,Point offset, int animSet, int index){
		enemies.records[index].action = (byte)action;
		enemies.records[index].frame = (byte)frame;
		enemies.records[index].position.x = offset.x + enemies.records[index].position.x;
		enemies.records[index].position.y = offset.y + enemies.records[index].position.y;
		Animation animation = enemies.animationSets[animSet].actions[action];
		enemies.records[index].position.width = animation.frames[frame].width;
		enemies.records[index].position.height = animation.frames[frame].height;
	}

	/**
	 * Uses the absolute viewX and viewY as the view's top-left. Returns 1 when, on each axis, the
	 * rect's near or far edge lies in the view or the rect spans the view's start, edges
	 * inclusive; with width 240 and viewX -100, x from 330 to 350 is inside.
	 */
	public byte isOnScreen(Rect rect, int viewX, int viewY) {
		if (((Math.abs(viewX) <= rect.x && Math.abs(viewX) + screenWidth >= rect.x) || (Math.abs(viewX) <= (rect.x + rect.width) && Math.abs(viewX) + screenWidth >= (rect.x + rect.width)) || (rect.x <= Math.abs(viewX) && (rect.x + rect.width) >= Math.abs(viewX)))
				&& ((Math.abs(viewY) <= rect.y && Math.abs(viewY) + screenHeight >= rect.y) || (Math.abs(viewY) <= (rect.y + rect.height) && Math.abs(viewY) + screenHeight >= (rect.y + rect.height)) || (rect.y <= Math.abs(viewY) && (rect.y + rect.height) >= Math.abs(viewY)))){
			return 1;

		} else {return 0;}
	}

	/**
	 * Adds elapsed milliseconds to fillTime and converts them to 133 ms phases; 1000 ms gives
	 * phase 7, and phase 15, where drawFillEffect stops, comes at 1995 ms. fillTime is not reset
	 * here.
	 */
	public void updateFillPhase() {
		int phaseMs = 133;
		GameMain.fillTime += clock.getDeltaMs();
		GameMain.fillPhase = (byte) (GameMain.fillTime / phaseMs);
	}



	public void drawFillEffect(Rect area) {
		// The fill starts as the bottom sixth of area and grows up one sixth per phase; with
		// height 60, phase 0 covers 10 pixels, phase 5 all 60, and from phase 6 on it is 70 high,
		// 10 pixels above area.
		int phaseH = area.height / 6;

		Rect fill = new Rect();
		fill.x = area.x;
		fill.y = (area.y + area.height) - phaseH;
		fill.width = area.width;
		fill.height = phaseH;

		int color = 0x5000FF00;

		switch (GameMain.fillPhase) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				fill.y -= (phaseH * GameMain.fillPhase);
				fill.height += (phaseH * GameMain.fillPhase);
				break;
			// Phases 7 to 14 keep the full height and switch between two colours every two phases.
			case 7:
			case 8:
				color = 0x50EFFE00;
				fill.y -= (phaseH * 6);
				fill.height += (phaseH * 6);
				break;
			case 9:
			case 10:
				color = 0x5000FF00;
				fill.y -= (phaseH * 6);
				fill.height += (phaseH * 6);
				break;
			case 11:
			case 12:
				color = 0x50EFFE00;
				fill.y -= (phaseH * 6);
				fill.height += (phaseH * 6);
				break;
			case 13:
			case 14:
				color = 0x5000FF00;
				fill.y -= (phaseH * 6);
				fill.height += (phaseH * 6);
				break;

			// Past phase 14 the effect ends: fillActive is cleared and sound 5 plays; if itemFound
			// is set, play state becomes 9 and the stage message shows, with the item hint flagged
			// only on level 0.
			default:
				GameMain.fillActive = false;
				GameScreen.getInstance().playSound((byte) 5);
				if (GameMain.itemFound) {
					if (GameMain.currentLevel == 0) itemHintDue = true;
					GameMain.playState = 9;
					MapScene.setBarMode((byte) 1);
					setTextSize(MapScene.messagePanel.renderer, 1);
					MapScene.showMessage(strings[Stage.messageId].getBytes(), false, 160);
				}
				break;
		}
		if (GameMain.fillActive && GameMain.drawFill)
		{
			// Three layers, each inset 6 more pixels per side, are drawn in screen coordinates by
			// subtracting the camera offset.
			for (int i = 0; i < 3; i++) {
				fill.x = area.x - GameMain.cameraX;
				fill.width = area.width;
				fill.x += (6 * i);
				fill.width -= (6 * i * 2);
				this.canvas.drawRect(fill.x, fill.y - GameMain.cameraY, fill.width, fill.height, color, true);
			}
		}
	}

	/**
	 * Replaces strings with the table for language 0 to 4, sized by countLines before loadStrings
	 * fills it, and measures a fixed word for labelWidth; any other value leaves both unchanged.
	 */
	public void loadLabels(int language ){
		switch (language){
			case 0:
				strings = new String[countLines(4098)];
				this.loadStrings(4098, strings);
				labelWidth = (byte) font.measureLine("Select".getBytes(), 2);
				break;
			case 1:
				strings = new String[countLines(4101)];
				this.loadStrings(4101, strings);
				labelWidth = (byte) font.measureLine("Successivo".getBytes(), 2);
				break;
			case 2:
				strings = new String[countLines(4103)];
				this.loadStrings(4103, strings);
				labelWidth = (byte) font.measureLine("Seleccionar".getBytes(), 2);
				break;
			case 3:
				strings = new String[countLines(4100)];
				this.loadStrings(4100, strings);
				labelWidth = (byte) font.measureLine("Volgende".getBytes(), 2);
				break;
			case 4:
				strings = new String[countLines(4099)];
				this.loadStrings(4099, strings);
				labelWidth = (byte) font.measureLine("S\u00c3\u00a9lectionner".getBytes(), 2);
				break;



		}
	}

}
