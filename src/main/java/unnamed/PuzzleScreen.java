/*
 * Runs a per-level item-delivery puzzle. Each level gets one or two slots, each a sprite placed in
 * the world with a required item that is compared against collectedItems, and a dialog panel at
 * the screen bottom shows the slot's prompt, success or fail text. setupLevel builds the slots and
 * the panel, and init loads their images. checkTouch, driven by the player's position, opens a
 * dialog by setting GameMain.playState to 6, and handlePress or handleRelease page through or
 * close it while moving the slot's state from 1 to 0 to 2. drawItems and drawOverlay render the
 * sprites, their markers and the open dialog.
 */
package unnamed;

public class PuzzleScreen {
	
	
	GameMain engine;
	MenuItem2[] slots;
	JumpImageLoader[] npcImages;
	JumpImageLoader[] portraitImages;
	JumpImageLoader iconSheet;
	/**
	 * Number of slots for the current level, set to 1 or 2 by setupLevel; the loops over slots,
	 * npcImages and portraitImages use it as their bound.
	 */
	byte slotCount;
	/**
	 * Drops to 2, together with lineCount, on screens 164 pixels tall or less; half of it
	 * (borderWidth >> 1) is the gap drawn above the panel text.
	 */
	byte borderWidth = 3;
	byte lineCount = 3;
	/**
	 * Index into GameMain.strings of the dialog now shown; the close logic compares it with the
	 * slot's successId to tell a success dialog from a fail one.
	 */
	public short messageIndex;
	Rect bounds = new Rect();
	/**
	 * Slot whose dialog is open; checkTouch sets it, and it moves up by one after a non-final slot
	 * is finished.
	 */
	public static byte currentSlot;
	public static LineLayout panel;
	public static LayoutStyle panelStyle;
	/**
	 * Receives the renderer's current style in showText, which then overrides it with font 1,
	 * white on black.
	 */
	public static SavedState textStyle;
	/**
	 * Held item cells, slotCount + 2 entries, where -1 marks a free entry.
	 */
	public short[] collectedItems;
	
	/**
	 * Top edge of the dialog box, bounds.y minus half the border, computed once in setupLevel.
	 */
	int panelTop;
	
	// Marker source region {x, y, width, height} in the icon sheet, indexed by slot state
	int[][] iconRegions = {
			{8, 0, 4, 11},
			{0, 0, 8, 10}
		};
    
	/**
	 * Per level, the cells that count as pickups; each row pairs by position with
	 * pickupMessageIds, and entry k of a row equals the sixth setup argument of slot k for that
	 * level.
	 */
	public static final int[][] itemCells = {
			{2}, 
			{6},
			{4},
			{5}, 
			{5, 6},  
			{10, 9, 15}, 
			{10, 11},
			{6, 7, 11, 12}, 
			{3},
			{12, 18, 19}, 
			};
	/**
	 * Message ids for the matching itemCells entries; the first one or two of each row also equal
	 * the last setup argument of that level's slots.
	 */
	public static final int[][] pickupMessageIds = {
			{57}, 
			{61},
			{65}, 
			{69}, 
			{73, 77},
			{81, 85, 119},
			{89, 93}, 
			{97, 101, 120, 121}, 
			{105}, 
			{109, 122, 123} 
			};
	
	
	Rect npcRect = new Rect();
	/**
	 * The player's reach, compared with npcRect; checkTouch overwrites both on every call.
	 */
	Rect reachRect = new Rect();
	
	
	/**
	 * Small screens, 164 pixels tall or less, get a two-line panel with a 2-pixel border instead
	 * of three lines and 3 pixels.
	 */
	public PuzzleScreen(GameMain engine) {
		
		this.engine = engine;
		
		if (GameMain.screenHeight <= 164) {
			lineCount = 2;
			borderWidth = 2;
		}
	
	}
	

	/**
	 * Must run before init loads images, because those loops read slots and slotCount. It places
	 * the panel across the full width at the screen bottom, above the hint area and the border,
	 * then builds the slots for GameMain.currentLevel.
	 */
	public void setupLevel() {
		
		currentSlot = 0;
		
		bounds.x = 0;
		bounds.width = GameMain.screenWidth - bounds.x;
		// The height fits lineCount text lines, and y then stacks the panel above hintOffset and
		// the border.
		bounds.height = GameMain.linesHeight((byte)1, lineCount) -1;
		bounds.y = GameMain.screenHeight - bounds.height - GameMain.hintOffset - borderWidth;
		
		panel = new LineLayout(bounds);
		panelStyle = new LayoutStyle(panel);
		textStyle = new SavedState(panel.renderer);
		GameMain.setTextBounds(panel.renderer, bounds);
		
		// Each level creates new slot objects; a level outside 0 to 9 leaves slots and slotCount
		// as they were.
		switch (GameMain.currentLevel) {
		
		case 0 :
		{
			
			
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			slots[0] = new MenuItem2();
			slots[0].setup(63, 282, 54, 56, 55, 2, (byte)0x06, (byte)0x01, 57);
			
			break;
		}
		case 1 :
		{
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			slots[0] = new MenuItem2();
			slots[0].setup(109, 222, 58, 60, 59, 6, (byte)0x04, (byte)0x01, 61);
		
			break;
			
		}
		
		case 2 :
		{
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			slots[0] = new MenuItem2();
			slots[0].setup(289, 334, 62, 64, 63, 4, (byte)0x08, (byte)0x01, 65);
			
			break;
		}
		case 3 :
		{
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			slots[0] = new MenuItem2();
			slots[0].setup(88, 396, 66, 68, 67, 5, (byte)0x06, (byte)0x01, 69);
			break;
			
		}
		
		
		case 4 :
		{
			
			slotCount = 2;
			slots = new MenuItem2[slotCount];
			
			slots[0] = new MenuItem2();
			slots[0].setup(117, 926, 70, 72, 71, 5, (byte)0x04, (byte)0x01, 73);
			
			slots[1] = new MenuItem2();
			slots[1].setup(71, 203, 74, 76, 75, 6, (byte)0x02, (byte)0x02, 77);
			
			break;
		}
		
		case 5:
		{
			
			slotCount = 2;
			slots = new MenuItem2[slotCount];
			
			slots[0] = new MenuItem2();
			slots[0].setup(161, 856, 78, 80, 79, 10, (byte)0x00, (byte)0x01, 81);
			
			slots[1] = new MenuItem2();
			slots[1].setup(455, 784, 82, 84, 83, 9, (byte)0x08, (byte)0x02, 85);
			
			break;
		}
		
		case 6:
		{
			
			slotCount = 2;
			slots = new MenuItem2[slotCount];
			
			slots[0] = new MenuItem2();
			slots[0].setup(161, 507, 86, 88, 87, 10, (byte)0x06, (byte)0x01, 89);
			
			slots[1] = new MenuItem2();
			slots[1].setup(834, 61, 90, 92, 91, 11, (byte)0x07, (byte)0x02, 93);
	
			break;
			
		}
		
		
		
		case 7:
		{
			
			slotCount = 2;
			slots = new MenuItem2[slotCount];
			
			slots[0] = new MenuItem2();
			slots[0].setup(36, 139, 94, 96, 95, 6, (byte)0x03, (byte)0x01, 97);
			
			slots[1] = new MenuItem2();
			slots[1].setup(2000, 241, 98, 100, 99, 7, (byte)0x01, (byte)0x02, 101);
			
			break;
			
		}
		
		case 8:
		{
			
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			
			slots[0] = new MenuItem2();
			
			slots[0].setup(1280, 380, 102, 104, 103, 3, (byte)0x07, (byte)0x01, 105);
			break;
		}
		
		case 9:
		{
			slotCount = 1;
			slots = new MenuItem2[slotCount];
			slots[0] = new MenuItem2();
			slots[0].setup(1331, 233, 106, 108, 107, 12, (byte)0x00, (byte)0x01, 109);
			break;
		}
		
		default: break;
		
		}
		
		
		// There are two spare entries beyond one per slot, and filling every entry with -1 marks
		// them all free, which addItem and the matching loops rely on.
		collectedItems = new short[slotCount + 2];
		
		for (byte k = 0; k < collectedItems.length; k++) {
			
			collectedItems[k] = -1;
		}
		
		
		panelTop = bounds.y - (borderWidth >> 1);
		
	}
	
	
	/**
	 * Drops the slots and the held items but keeps the images, so reset can reuse portraitImages.
	 */
	public void clearSlots() {
		
		if (slots != null) {
			
			for (int i = 0; i < slotCount; i++) {
				
				slots[i] = null;
			}
			slots = null;
			
		}
		
		collectedItems = null;
	}
	
	
	
	/**
	 * Order matters here: setupLevel creates the slots whose imageIndex picks the sprite and
	 * portrait ids, and the text bounds are then narrowed to sit right of the first portrait.
	 */
	public void init() {
		
		setupLevel();
		
		iconSheet = new JumpImageLoader();
		iconSheet.loadImage(6150, null);
		
		// The portrait base image is shared through MapScene and is loaded only when it is still
		// null.
		if (MapScene.portraitBaseImage == null) {
			
			MapScene.portraitBaseImage = new JumpImageLoader();
			MapScene.portraitBaseImage.loadImage(6152, null);
		}

		
		
		npcImages = new JumpImageLoader[slotCount];
		for (int i = 0; i < slotCount; i++) {
			npcImages[i] = new JumpImageLoader();
			npcImages[i].loadImage(ImageTable.npcImageIds[slots[i].imageIndex], null);
		}
		
		portraitImages = new JumpImageLoader[slotCount];
		for (int i = 0; i < slotCount; i++) {
			portraitImages[i] = new JumpImageLoader();
			portraitImages[i].loadImage(ImageTable.portraitImageIds[slots[i].imageIndex], null);
		}
		
		// Text starts 2 pixels right of the portrait and keeps 4 pixels free at the right edge;
		// its top sits above the portrait plus its base, e.g. screen 208 tall, portrait 40, base
		// 8, hint 16 and border 3 give y = 141.
		bounds.x = portraitImages[0].width + 2;
		bounds.width = GameMain.screenWidth - bounds.x - 4;
        bounds.y = GameMain.screenHeight - portraitImages[0].height - MapScene.portraitBaseImage.height - GameMain.hintOffset - borderWidth;
        GameMain.setTextBounds(panel.renderer, bounds);

		
	}
	
	/**
	 * Rebuilds the slots and items for the level without reloading images, so init must have run
	 * first: portraitImages[0] is read to place the text.
	 */
	public void reset() {
		
		 clearSlots();
	     setupLevel();
	     
	     if (MapScene.portraitBaseImage == null) {
				
				MapScene.portraitBaseImage = new JumpImageLoader();
				MapScene.portraitBaseImage.loadImage(6152, null);
		 }
	     
	     
	     bounds.x = portraitImages[0].width + 2;
		 bounds.width = GameMain.screenWidth - bounds.x - 4;
	     bounds.y = GameMain.screenHeight - portraitImages[0].height - MapScene.portraitBaseImage.height - GameMain.hintOffset - borderWidth;
	     GameMain.setTextBounds(panel.renderer, bounds);

	     
	}
	
	
	/**
	 * Destroys every loaded image and then the slots; each array is null-checked, so a second call
	 * only repeats clearSlots.
	 */
	public void release() {
		
		if (npcImages != null) {
			
			for (int i = 0; i < npcImages.length; i++) {
				
				npcImages[i].destroy();
				
				
			}
			
			npcImages = null;
		}
		
		if (portraitImages != null) {
			
			for (int i = 0; i < portraitImages.length; i++) {
				
				portraitImages[i].destroy();
			}
			
			portraitImages = null;
		}
		
		
		if (iconSheet != null) {
			
			iconSheet.destroy();
			iconSheet = null;
		}
		
		clearSlots();
		
	}
	
	
	
	/**
	 * Styles the panel text as font 1, white on black, and lays it out with the given flags. With
	 * scroll true the panel gets arrow glyphs and arrowMode 6, otherwise arrowMode -1. In both
	 * cases the scroll bars are off and the vertical step is one panel height, so each scroll
	 * moves a full page.
	 */
	void showText(byte[] text, boolean scroll, int layoutFlags) {
		panel.renderer.saveStyle(textStyle);
		textStyle.fontId = 1;
		textStyle.textColor = 0xFFFFFFFF;
		textStyle.backColor = 0xFF000000;
		panel.renderer.setStyle(textStyle);
		panel.copyStyleTo(panelStyle);
		panelStyle.layoutFlags = layoutFlags;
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
			panelStyle.vScrollStep = bounds.height;
		} else {
			panelStyle.arrowMode = -1;
			panelStyle.arrowActiveColor = 0;
			panelStyle.arrowInactiveColor = 0;
		}
		panelStyle.showHScrollBar = false;
		panelStyle.showVScrollBar = false;
		panelStyle.vScrollStep = bounds.height;



		panel.setStyle(panelStyle);
		
		
		
		// Flags can only be changed after loading, because canScroll depends on the laid-out text;
		// text that fits gets layoutFlags 162 and the style is applied again.
		panel.loadText(text, null);
		if (!panel.canScroll(2))
			panelStyle.layoutFlags = 162;
		panel.setStyle(panelStyle);
	}
	
	
	
	/**
	 * Stores the cell in the first free entry; when all slotCount + 2 entries are in use, the cell
	 * is dropped without notice.
	 */
	public void addItem(short cell) {
		
		for (byte k = 0; k < collectedItems.length; k++) {
			
			if (collectedItems[k] ==  -1) {
				
				collectedItems[k] = cell;
				
				return;
			}
		}
	}
	
	/**
	 * Looks the cell up in the current level's itemCells row and, on a hit, sets Stage.messageId
	 * from the same position in pickupMessageIds. Example: on level 5, cell 9 is entry 1, so the
	 * message id is 85. It does not record the item; addItem does that.
	 */
	public boolean checkItem(int cell) {
		
		for (int k = 0; k < itemCells[GameMain.currentLevel].length; k++) {
			
			if (cell == itemCells[GameMain.currentLevel][k]) {
				
				Stage.messageId = pickupMessageIds[GameMain.currentLevel][k];
				
				return true;
			}
			
		}
		return false;
	}
	

	/**
	 * Moves a slot from state 1 to state 0 once any held entry equals its requiredItem; free
	 * entries (-1) are skipped.
	 */
	public void clearItemState(int slot) {
		
		
			if (slots[slot].state == 1) {
				
				for (byte k = 0; k < collectedItems.length; k++) {
					
					if (collectedItems[k] == -1) {
						continue;
					}
					if (collectedItems[k] == slots[slot].requiredItem){
						slots[slot].state = 0;
						
					}
						
					}
				}

			}
	
	
	
	/**
	 * With -1 it applies clearItemState's rule to slot 0. Otherwise it unlocks the next slot if
	 * that slot is in state 2: it becomes state 0 when its required item is already held, or state
	 * 1 so the next touch shows its prompt.
	 */
	public void advanceItem(int slot) {
		
		if (slot == -1) {
			
			if (slots[0].state == 1) {
				
				for (byte k = 0; k < collectedItems.length; k++) {
					
					if (collectedItems[k] == -1) {
						
						continue;
					}
						if (collectedItems[k] == slots[0].requiredItem){

					         slots[0].state = 0;
						}
					}
				}

			
			
		} else {
			
			
			// The final slot has no successor, so nothing changes for it.
			if ((slot + 1) < slotCount) {
				
				
				
				if (slots[slot + 1].state == 2) {
					
					boolean found = false;
					for (byte k = 0; k < collectedItems.length; k++) {
						if (collectedItems[k] == -1) {
							continue;
						}
						if (collectedItems[k] == slots[slot + 1].requiredItem) {
							slots[slot + 1].state = 0;
							found = true;
						}
					}
					
					if (!found) {
						slots[slot + 1].state = 1;
					}
				}
			}
			
			
			}
		}
	
	
	
	/**
	 * Tests slots from last to first, so where rectangles overlap the higher slot is handled
	 * first; slots in state 2 are ignored, and nothing opens while a dialog is up (playState 6).
	 */
	public boolean checkTouch() {
		
		for (byte slot = (byte) (slotCount - 1); slot >= 0 ; slot--) {
			
			
			if (slots[slot].state != 2) {
				
				// Direction 0 extends the reach one tile to the right, and any other value extends
				// it one tile to the left. Example: box x 100, width 16 and 16-pixel tiles give x
				// 100, width 32 when facing 0, otherwise x 84, width 32.
				if (engine.player.state.direction == 0) {
					
					reachRect.x = engine.player.state.box.x;
					reachRect.width = engine.player.state.box.width + TileMap.tileWidth;
					
				} else {
					
					reachRect.x = engine.player.state.box.x - TileMap.tileWidth;
					reachRect.width = engine.player.state.box.width + TileMap.tileWidth;

					
				}
				
				reachRect.y = engine.player.state.box.y;
				
				reachRect.height = engine.player.state.box.height;
				
				
				npcRect.x = slots[slot].posX;
				npcRect.y = slots[slot].posY;
				npcRect.width = npcImages[slot].width;
				npcRect.height = npcImages[slot].height;
				
				
				
				
				
				if (GameMain.intersects(reachRect, npcRect) && GameMain.playState != 6)  {
					
					
					// A state-1 slot shows its prompt but does not return; with playState now 6,
					// the remaining slots fail the test and the method ends by returning false.
					if (slots[slot].state == 1) {
						
						GameMain.playState = 6;
						messageIndex = slots[slot].promptId;
						
						
						GameMain.setTextSize(panel.renderer, 1);
						showText(GameMain.strings[messageIndex].getBytes(), false, 160);
						
						currentSlot = slot;
						
						
					}
					// In state 0, a held required item brings up the success text and returns
					// true.
					if (slots[slot].state == 0) {
						
						for (byte m = 0; m < collectedItems.length; m++) {
							
							if (collectedItems[m] == -1) {
								
								continue;
							}
							
							if (collectedItems[m] == slots[slot].requiredItem) {
								
								
								GameMain.playState = 6;
								messageIndex = slots[slot].successId;
								
								GameMain.setTextSize(panel.renderer, 1);
								showText(GameMain.strings[messageIndex].getBytes(), false, 160);
								
								currentSlot = slot;
								
								return true;
							}
						}
						
						// Reached only when no entry matched, so entry 0 already differs from
						// requiredItem unless both are -1, and the fail text is shown on the first
						// pass.
						for (byte m = 0; m < collectedItems.length; m++) {
							
							
							if (collectedItems[m] != slots[slot].requiredItem ) {
								
								GameMain.playState = 6;
								messageIndex = slots[slot].failId;
								
								GameMain.setTextSize(panel.renderer, 1);
								showText(GameMain.strings[messageIndex].getBytes(), false, 160);
								
								currentSlot = slot;
								
								
								
								return true;
							}
						}
					}
				}
				
				
			}	
		}
		
		return false;
	}
	
	
	/**
	 * Closes the dialog and steps the current slot only while panel.canScroll(2) is true;
	 * otherwise it does nothing. Its steps are the same as the closing branch of handlePress.
	 */
	public void handleRelease(int key) {
		
		if (panel.canScroll(2)) {
			GameMain.playState = 0;
			
			
			// A dismissed prompt turns state 1 into 0, so the next touch checks the held items. A
			// state-0 slot closed after its fail text stays in state 0.
			if (slots[currentSlot].state == 1) {
				slots[currentSlot].state = 0;
				
				
			} else if ((slots[currentSlot].state == 0) && (messageIndex == slots[currentSlot].successId)) {
				slots[currentSlot].state = 2;

				// Finishing the last slot changes the level. Levels 2, 7 and 9 turn an object cell
				// into kind 13, and level 5 turns cell [0][8] into kind 11, each clearing the
				// tiles under that cell. Every other level opens the exit at cell [0][0].
				if (currentSlot == slotCount - 1) {
					
					if (GameMain.currentLevel == 2) {
						
						engine.objects.cells[0][1].kind = 13;
						engine.objects.cells[0][1].frame = 0;
						engine.objects.cells[0][1].spriteId = -1;
						engine.objects.cells[0][1].active = true;
						// Dividing a pixel position by the tile size gives the tile column and
						// row, e.g. x 320 with 16-pixel tiles is column 20.
						Stage.clearTiles(engine.objects.cells[0][1].x / TileMap.tileWidth, engine.objects.cells[0][1].y / TileMap.tileHeight, 0);
						
					} else if (GameMain.currentLevel == 5) {
						
						engine.objects.cells[0][8].kind = 11;
						engine.objects.cells[0][8].spriteId = -1;
						engine.objects.cells[0][8].frame = 0;
						engine.objects.cells[0][8].active = true;
						Stage.clearTiles(engine.objects.cells[0][8].x / TileMap.tileWidth, engine.objects.cells[0][8].y / TileMap.tileHeight, 1);
						
						
					} else if (GameMain.currentLevel == 7) {
						
						engine.objects.cells[0][3].kind = 13;
						engine.objects.cells[0][3].frame = 0;
						engine.objects.cells[0][3].spriteId = -1;
						engine.objects.cells[0][3].active = true;
						Stage.clearTiles(engine.objects.cells[0][3].x / TileMap.tileWidth, engine.objects.cells[0][3].y / TileMap.tileHeight, 0);
						
						
					} else if (GameMain.currentLevel == 9) {
						
					
						engine.objects.cells[0][5].kind = 13;
						engine.objects.cells[0][5].frame = 0;
						engine.objects.cells[0][5].spriteId = -1;
						engine.objects.cells[0][5].active = true;
						Stage.clearTiles(engine.objects.cells[0][5].x / TileMap.tileWidth, engine.objects.cells[0][5].y / TileMap.tileHeight, 0);
						
						
					} 
					
					else {
					
					// Level 0 also shows message 129 in the MapScene panel under playState 9,
					// replacing the 0 set above.
					if (GameMain.currentLevel == 0) {
							
						Stage.messageId = 129;
						
						GameMain.playState = 9;

						MapScene.setBarMode((byte) 6);
						
						GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
						MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(),false,160);
						
						}
					
					GameMain.exitOpen = true;
					
					// The exit area is a 20 by 48 box at the exit cell's top-left corner.
					engine.exitRect.x = engine.objects.cells[0][0].x;
					engine.exitRect.y = engine.objects.cells[0][0].y;
					engine.exitRect.width = 20;
					engine.exitRect.height = 48;
					
					if (GameMain.currentLevel == 0 && !Stage.triggered[7]) {
						
						Stage.triggered[7] = true;
					}
					
					
					
					engine.objects.cells[0][0].spriteId = -1;
					engine.objects.cells[0][0].kind = 18;
					
					}
					
					return;
				}
				
				// A non-final slot passes control to the next one: advanceItem sets that slot's
				// state from the held items, then currentSlot moves to it.
				advanceItem(currentSlot);
				currentSlot++;
			}
			
		}
		
	}
	
	
	
/**
 * While more text remains, a press scrolls one page; on the last page it closes the dialog with
 * the same state steps as handleRelease.
 */
public void handlePress() {

		if (panel.canScroll(2)) {

			panel.scrollStep(2);
			
		} else {
			
			GameMain.playState = 0;
			
			if (slots[currentSlot].state == 1) {
				slots[currentSlot].state = 0;
				
				
			} else if ((slots[currentSlot].state == 0) && (messageIndex == slots[currentSlot].successId)) {
				slots[currentSlot].state = 2;

				if (currentSlot == slotCount - 1) {
					
					if (GameMain.currentLevel == 2) {
						
						engine.objects.cells[0][1].kind = 13;
						engine.objects.cells[0][1].frame = 0;
						engine.objects.cells[0][1].spriteId = -1;
						engine.objects.cells[0][1].active = true;
						Stage.clearTiles(engine.objects.cells[0][1].x / TileMap.tileWidth, engine.objects.cells[0][1].y / TileMap.tileHeight, 0);
						
					} else if (GameMain.currentLevel == 5) {
						
						engine.objects.cells[0][8].kind = 11;
						engine.objects.cells[0][8].spriteId = -1;
						engine.objects.cells[0][8].frame = 0;
						engine.objects.cells[0][8].active = true;
						Stage.clearTiles(engine.objects.cells[0][8].x / TileMap.tileWidth, engine.objects.cells[0][8].y / TileMap.tileHeight, 1);
						
						
					} else if (GameMain.currentLevel == 7) {
						
						engine.objects.cells[0][3].kind = 13;
						engine.objects.cells[0][3].frame = 0;
						engine.objects.cells[0][3].spriteId = -1;
						engine.objects.cells[0][3].active = true;
						Stage.clearTiles(engine.objects.cells[0][3].x / TileMap.tileWidth, engine.objects.cells[0][3].y / TileMap.tileHeight, 0);
						
						
					} else if (GameMain.currentLevel == 9) {
						
					
						engine.objects.cells[0][5].kind = 13;
						engine.objects.cells[0][5].frame = 0;
						engine.objects.cells[0][5].spriteId = -1;
						engine.objects.cells[0][5].active = true;
						Stage.clearTiles(engine.objects.cells[0][5].x / TileMap.tileWidth, engine.objects.cells[0][5].y / TileMap.tileHeight, 0);
						
						
					} 
					
					else {
					
					if (GameMain.currentLevel == 0) {
							
						Stage.messageId = 129;
						
						GameMain.playState = 9;

						MapScene.setBarMode((byte) 6);
						
						GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
						MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(),false,160);
						
						}
					
					GameMain.exitOpen = true;
					
					engine.exitRect.x = engine.objects.cells[0][0].x;
					engine.exitRect.y = engine.objects.cells[0][0].y;
					engine.exitRect.width = 20;
					engine.exitRect.height = 48;
					
					if (GameMain.currentLevel == 0 && !Stage.triggered[7]) {
						
						Stage.triggered[7] = true;
					}
					
					
					engine.objects.cells[0][0].spriteId = -1;
					engine.objects.cells[0][0].kind = 18;
					
					}
					
					return;
				}
				
				advanceItem(currentSlot);
				currentSlot++;
			}
			
		}
}
	
	
	
	/**
	 * Draws each slot's sprite at its world position minus the camera; each unfinished slot also
	 * gets a marker from iconSheet, chosen by its state through iconRegions.
	 */
	public void drawItems() {
		
		
		for (int i = slotCount - 1; i >= 0 ; i--) {
			
			
			GameMain.canvas.blitImage(npcImages[i], slots[i].posX - GameMain.cameraX, slots[i].posY - GameMain.cameraY, 0, 0, npcImages[i].width, npcImages[i].height, 0, 1);
			
			if (slots[i].state != 2) {
				
				
				
				// Shift binds looser than minus, so the marker x is posX + (spriteWidth -
				// markerWidth) / 2, centred, and its bottom touches the sprite's top. Example: a
				// sprite 24 wide with the state-1 marker 8 wide gives an offset of 8 and y = posY
				// - 10.
				GameMain.canvas.blitImage(iconSheet, slots[i].posX + (npcImages[i].width - iconRegions[slots[i].state][2] >> 1) - GameMain.cameraX, slots[i].posY - iconRegions[slots[i].state][3] - GameMain.cameraY, 
						iconRegions[slots[i].state][0], iconRegions[slots[i].state][1], iconRegions[slots[i].state][2], iconRegions[slots[i].state][3], 0, 1);
				
			}
			
			
		}
	
	}
	
	
	/**
	 * Paints the dialog only during playState 6, once for each unfinished slot from last to first,
	 * so the final pass, for the lowest-index unfinished slot, leaves its portrait on top.
	 */
	public void drawOverlay() {
		
for (int i = slotCount - 1; i >= 0 ; i--) {
			
			
			if (slots[i].state == 2) { continue;}
			
			
			if (GameMain.playState == 6) {
			
			
			// The black fill and then the outline both start half a border above the text bounds
			// and are one pixel taller than the text area plus that gap.
			GameMain.canvas.drawRect(0, bounds.y - (borderWidth >> 1), GameMain.screenWidth, bounds.height + (borderWidth >> 1) + 1, 0xFF000000, true);
			
			GameMain.canvas.drawRect(0, bounds.y - (borderWidth >> 1 ), GameMain.screenWidth - 1, bounds.height + (borderWidth >> 1) + 1, 0xFF7C7E36, false);
			
			GameMain.canvas.blitImage(portraitImages[i], 0, bounds.y - (borderWidth >> 1), 0, 0,portraitImages[i].width, portraitImages[i].height, 0, 1); 
			
			// panelTopImage sits just above the box, overlapping it by one pixel, and the portrait
			// base goes directly under the portrait.
			GameMain.canvas.blitImage(MapScene.panelTopImage, 0, bounds.y - (borderWidth >> 1) - MapScene.panelTopImage.height + 1, 0, 0, MapScene.panelTopImage.width, MapScene.panelTopImage.height, 0, 1);

			GameMain.canvas.blitImage(MapScene.portraitBaseImage, 0, bounds.y - (borderWidth >> 1) + portraitImages[i].height, 0, 0, MapScene.portraitBaseImage.width, MapScene.portraitBaseImage.height, 0, 1);
            
			
			panel.paint(GameMain.canvas);
			GameMain.drawSoftKeys(5, -1, GameMain.canvas);
			
			// An extra soft key appears while the text can still scroll.
			if (panel.canScroll(2))
				GameMain.drawSoftKeys(-1, 4, GameMain.canvas);
			
			
			
		}
		
		}
		
	}

}
