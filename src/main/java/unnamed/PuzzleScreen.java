package unnamed;

public class PuzzleScreen {
	
	
	GameEngine2 engine;
	MenuItem2[] slots;
	Layer[] idleImages;
	Layer[] activeImages;
	Layer iconSheet;
	byte slotCount;
	byte borderWidth = 3;
	byte sizeStep = 3;
	public short messageIndex;
	Rect bounds = new Rect();
	public static byte currentSlot;
	public static GameEngine scene;
	public static MessageBox textBox;
	public static MapView fillPaint;
	public short[] slotValues;
	
	int baseY;
	
	// Marker source region {x, y, width, height} in the icon sheet, indexed by slot state
	int[][] iconRegions = {
			{8, 0, 4, 11},
			{0, 0, 8, 10}
		};
    
	public static final int[][] keyCodes = {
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
	public static final int[][] messageIds = {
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
	
	
	Rect itemRect = new Rect();
	Rect cursorRect = new Rect();
	
	
	public PuzzleScreen(GameEngine2 engine) {
		
		this.engine = engine;
		
		if (GameEngine2.screenHeight <= 164) {
			sizeStep = 2;
			borderWidth = 2;
		}
	
	}
	

	public void setupLevel() {
		
		currentSlot = 0;
		
		bounds.x = 0;
		bounds.width = GameEngine2.screenWidth - bounds.x;
		bounds.height = GameEngine2.spacedWidth((byte)1, sizeStep) -1;
		bounds.y = GameEngine2.screenHeight - bounds.height - GameEngine2.hintOffset - borderWidth;
		
		scene = new GameEngine(bounds);
		textBox = new MessageBox(scene);
		fillPaint = new MapView(scene.renderer);
		GameEngine2.setTextBounds(scene.renderer, bounds);
		
		switch (GameEngine2.lives) {
		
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
		
		
		slotValues = new short[slotCount + 2];
		
		for (byte k = 0; k < slotValues.length; k++) {
			
			slotValues[k] = -1;
		}
		
		
		baseY = bounds.y - (borderWidth >> 1);
		
	}
	
	
	public void clearSlots() {
		
		if (slots != null) {
			
			for (int i = 0; i < slotCount; i++) {
				
				slots[i] = null;
			}
			slots = null;
			
		}
		
		slotValues = null;
	}
	
	
	
	public void loadLevel() {
		
		setupLevel();
		
		iconSheet = new Layer();
		iconSheet.loadResource(6150, null);
		
		if (MapScene.bottomBar == null) {
			
			MapScene.bottomBar = new Layer();
			MapScene.bottomBar.loadResource(6152, null);
		}

		
		
		idleImages = new Layer[slotCount];
		for (int i = 0; i < slotCount; i++) {
			idleImages[i] = new Layer();
			idleImages[i].loadResource(ImageIds.idleIds[slots[i].imageIndex], null);
		}
		
		activeImages = new Layer[slotCount];
		for (int i = 0; i < slotCount; i++) {
			activeImages[i] = new Layer();
			activeImages[i].loadResource(ImageIds.activeIds[slots[i].imageIndex], null);
		}
		
		bounds.x = activeImages[0].width + 2;
		bounds.width = GameEngine2.screenWidth - bounds.x - 4;
        bounds.y = GameEngine2.screenHeight - activeImages[0].height - MapScene.bottomBar.height - GameEngine2.hintOffset - borderWidth;
        GameEngine2.setTextBounds(scene.renderer, bounds);

		
	}
	
	public void reset() {
		
		 clearSlots();
	     setupLevel();
	     
	     if (MapScene.bottomBar == null) {
				
				MapScene.bottomBar = new Layer();
				MapScene.bottomBar.loadResource(6152, null);
		 }
	     
	     
	     bounds.x = activeImages[0].width + 2;
		 bounds.width = GameEngine2.screenWidth - bounds.x - 4;
	     bounds.y = GameEngine2.screenHeight - activeImages[0].height - MapScene.bottomBar.height - GameEngine2.hintOffset - borderWidth;
	     GameEngine2.setTextBounds(scene.renderer, bounds);

	     
	}
	
	
	public void release() {
		
		if (idleImages != null) {
			
			for (int i = 0; i < idleImages.length; i++) {
				
				idleImages[i].destroy();
				
				
			}
			
			idleImages = null;
		}
		
		if (activeImages != null) {
			
			for (int i = 0; i < activeImages.length; i++) {
				
				activeImages[i].destroy();
			}
			
			activeImages = null;
		}
		
		
		if (iconSheet != null) {
			
			iconSheet.destroy();
			iconSheet = null;
		}
		
		clearSlots();
		
	}
	
	
	
	void showText(byte[] text, boolean popup, int textY) {
		scene.renderer.saveStyle(fillPaint);
		fillPaint.enabled = 1;
		fillPaint.borderColor = 0xFFFFFFFF;
		fillPaint.backColor = 0xFF000000;
		scene.renderer.setStyle(fillPaint);
		scene.copyStyleTo(textBox);
		textBox.textY = textY;
		if (popup) {
			textBox.leftKeyId = -77;
			textBox.rightKeyId = -76;
			textBox.upKeyId = -79;
			textBox.downKeyId = -78;
			textBox.loop = false;
			textBox.wrapLines = false;
			textBox.lineLimit = 6;
			textBox.scrollX = 0;
			textBox.scrollY = 0;
			textBox.height = bounds.height;
		} else {
			textBox.lineLimit = -1;
			textBox.scrollX = 0;
			textBox.scrollY = 0;
		}
		textBox.loop = false;
		textBox.wrapLines = false;
		textBox.height = bounds.height;



		scene.setStyle(textBox);
		
		
		
		scene.loadBytes(text, null);
		if (!scene.canScroll(2))
			textBox.textY = 162;
		scene.setStyle(textBox);
	}
	
	
	
	public void addValue(short value) {
		
		for (byte k = 0; k < slotValues.length; k++) {
			
			if (slotValues[k] ==  -1) {
				
				slotValues[k] = value;
				
				return;
			}
		}
	}
	
	public boolean checkKey(int key) {
		
		for (int k = 0; k < keyCodes[GameEngine2.lives].length; k++) {
			
			if (key == keyCodes[GameEngine2.lives][k]) {
				
				CommandBar.messageId = messageIds[GameEngine2.lives][k];
				
				return true;
			}
			
		}
		return false;
	}
	

	public void clearItemState(int slot) {
		
		
			if (slots[slot].state == 1) {
				
				for (byte k = 0; k < slotValues.length; k++) {
					
					if (slotValues[k] == -1) {
						continue;
					}
					if (slotValues[k] == slots[slot].requiredValue){
						slots[slot].state = 0;
						
					}
						
					}
				}

			}
	
	
	
	public void advanceItem(int slot) {
		
		if (slot == -1) {
			
			if (slots[0].state == 1) {
				
				for (byte k = 0; k < slotValues.length; k++) {
					
					if (slotValues[k] == -1) {
						
						continue;
					}
						if (slotValues[k] == slots[0].requiredValue){

					         slots[0].state = 0;
						}
					}
				}

			
			
		} else {
			
			
			if ((slot + 1) < slotCount) {
				
				
				
				if (slots[slot + 1].state == 2) {
					
					boolean found = false;
					for (byte k = 0; k < slotValues.length; k++) {
						if (slotValues[k] == -1) {
							continue;
						}
						if (slotValues[k] == slots[slot + 1].requiredValue) {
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
	
	
	
	public boolean checkTouch() {
		
		for (byte slot = (byte) (slotCount - 1); slot >= 0 ; slot--) {
			
			
			if (slots[slot].state != 2) {
				
				if (engine.stage.player.direction == 0) {
					
					cursorRect.x = engine.stage.player.bounds.x;
					cursorRect.width = engine.stage.player.bounds.width + GameConstants.tileWidth;
					
				} else {
					
					cursorRect.x = engine.stage.player.bounds.x - GameConstants.tileWidth;
					cursorRect.width = engine.stage.player.bounds.width + GameConstants.tileWidth;

					
				}
				
				cursorRect.y = engine.stage.player.bounds.y;
				
				cursorRect.height = engine.stage.player.bounds.height;
				
				
				itemRect.x = slots[slot].posX;
				itemRect.y = slots[slot].posY;
				itemRect.width = idleImages[slot].width;
				itemRect.height = idleImages[slot].height;
				
				
				
				
				
				if (GameEngine2.intersects(cursorRect, itemRect) && GameEngine2.nextState != 6)  {
					
					
					if (slots[slot].state == 1) {
						
						GameEngine2.nextState = 6;
						messageIndex = slots[slot].promptId;
						
						
						GameEngine2.setTextSize(scene.renderer, 1);
						showText(GameEngine2.strings[messageIndex].getBytes(), false, 160);
						
						currentSlot = slot;
						
						
					}
					if (slots[slot].state == 0) {
						
						for (byte m = 0; m < slotValues.length; m++) {
							
							if (slotValues[m] == -1) {
								
								continue;
							}
							
							if (slotValues[m] == slots[slot].requiredValue) {
								
								
								GameEngine2.nextState = 6;
								messageIndex = slots[slot].successId;
								
								GameEngine2.setTextSize(scene.renderer, 1);
								showText(GameEngine2.strings[messageIndex].getBytes(), false, 160);
								
								currentSlot = slot;
								
								return true;
							}
						}
						
						for (byte m = 0; m < slotValues.length; m++) {
							
							
							if (slotValues[m] != slots[slot].requiredValue ) {
								
								GameEngine2.nextState = 6;
								messageIndex = slots[slot].failId;
								
								GameEngine2.setTextSize(scene.renderer, 1);
								showText(GameEngine2.strings[messageIndex].getBytes(), false, 160);
								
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
	
	
	public void handleRelease(int key) {
		
		if (scene.canScroll(2)) {
			GameEngine2.nextState = 0;
			
			
			if (slots[currentSlot].state == 1) {
				slots[currentSlot].state = 0;
				
				
			} else if ((slots[currentSlot].state == 0) && (messageIndex == slots[currentSlot].successId)) {
				slots[currentSlot].state = 2;

				if (currentSlot == slotCount - 1) {
					
					if (GameEngine2.lives == 2) {
						
						engine.config.cells[0][1].tile = 13;
						engine.config.cells[0][1].frame = 0;
						engine.config.cells[0][1].spriteId = -1;
						engine.config.cells[0][1].active = true;
						CommandBar.blockTiles(engine.config.cells[0][1].pixelX / GameConstants.tileWidth, engine.config.cells[0][1].pixelY / GameConstants.tileHeight, 0);
						
					} else if (GameEngine2.lives == 5) {
						
						engine.config.cells[0][8].tile = 11;
						engine.config.cells[0][8].spriteId = -1;
						engine.config.cells[0][8].frame = 0;
						engine.config.cells[0][8].active = true;
						CommandBar.blockTiles(engine.config.cells[0][8].pixelX / GameConstants.tileWidth, engine.config.cells[0][8].pixelY / GameConstants.tileHeight, 1);
						
						
					} else if (GameEngine2.lives == 7) {
						
						engine.config.cells[0][3].tile = 13;
						engine.config.cells[0][3].frame = 0;
						engine.config.cells[0][3].spriteId = -1;
						engine.config.cells[0][3].active = true;
						CommandBar.blockTiles(engine.config.cells[0][3].pixelX / GameConstants.tileWidth, engine.config.cells[0][3].pixelY / GameConstants.tileHeight, 0);
						
						
					} else if (GameEngine2.lives == 9) {
						
					
						engine.config.cells[0][5].tile = 13;
						engine.config.cells[0][5].frame = 0;
						engine.config.cells[0][5].spriteId = -1;
						engine.config.cells[0][5].active = true;
						CommandBar.blockTiles(engine.config.cells[0][5].pixelX / GameConstants.tileWidth, engine.config.cells[0][5].pixelY / GameConstants.tileHeight, 0);
						
						
					} 
					
					else {
					
					if (GameEngine2.lives == 0) {
							
						CommandBar.messageId = 129;
						
						GameEngine2.nextState = 9;

						MapScene.setMode((byte) 6);
						
						GameEngine2.setTextSize(MapScene.sceneEngine.renderer, 1);
						MapScene.showText(GameEngine2.strings[CommandBar.messageId].getBytes(),false,160);
						
						}
					
					GameEngine2.keyRight = true;
					
					engine.hintRect.x = engine.config.cells[0][0].pixelX;
					engine.hintRect.y = engine.config.cells[0][0].pixelY;
					engine.hintRect.width = 20;
					engine.hintRect.height = 48;
					
					if (GameEngine2.lives == 0 && !CommandBar.triggered[7]) {
						
						CommandBar.triggered[7] = true;
					}
					
					
					
					engine.config.cells[0][0].spriteId = -1;
					engine.config.cells[0][0].tile = 18;
					
					}
					
					return;
				}
				
				advanceItem(currentSlot);
				currentSlot++;
			}
			
		}
		
	}
	
	
	
public void handlePress() {

		if (scene.canScroll(2)) {

			scene.scrollStep(2);
			
		} else {
			
			GameEngine2.nextState = 0;
			
			if (slots[currentSlot].state == 1) {
				slots[currentSlot].state = 0;
				
				
			} else if ((slots[currentSlot].state == 0) && (messageIndex == slots[currentSlot].successId)) {
				slots[currentSlot].state = 2;

				if (currentSlot == slotCount - 1) {
					
					if (GameEngine2.lives == 2) {
						
						engine.config.cells[0][1].tile = 13;
						engine.config.cells[0][1].frame = 0;
						engine.config.cells[0][1].spriteId = -1;
						engine.config.cells[0][1].active = true;
						CommandBar.blockTiles(engine.config.cells[0][1].pixelX / GameConstants.tileWidth, engine.config.cells[0][1].pixelY / GameConstants.tileHeight, 0);
						
					} else if (GameEngine2.lives == 5) {
						
						engine.config.cells[0][8].tile = 11;
						engine.config.cells[0][8].spriteId = -1;
						engine.config.cells[0][8].frame = 0;
						engine.config.cells[0][8].active = true;
						CommandBar.blockTiles(engine.config.cells[0][8].pixelX / GameConstants.tileWidth, engine.config.cells[0][8].pixelY / GameConstants.tileHeight, 1);
						
						
					} else if (GameEngine2.lives == 7) {
						
						engine.config.cells[0][3].tile = 13;
						engine.config.cells[0][3].frame = 0;
						engine.config.cells[0][3].spriteId = -1;
						engine.config.cells[0][3].active = true;
						CommandBar.blockTiles(engine.config.cells[0][3].pixelX / GameConstants.tileWidth, engine.config.cells[0][3].pixelY / GameConstants.tileHeight, 0);
						
						
					} else if (GameEngine2.lives == 9) {
						
					
						engine.config.cells[0][5].tile = 13;
						engine.config.cells[0][5].frame = 0;
						engine.config.cells[0][5].spriteId = -1;
						engine.config.cells[0][5].active = true;
						CommandBar.blockTiles(engine.config.cells[0][5].pixelX / GameConstants.tileWidth, engine.config.cells[0][5].pixelY / GameConstants.tileHeight, 0);
						
						
					} 
					
					else {
					
					if (GameEngine2.lives == 0) {
							
						CommandBar.messageId = 129;
						
						GameEngine2.nextState = 9;

						MapScene.setMode((byte) 6);
						
						GameEngine2.setTextSize(MapScene.sceneEngine.renderer, 1);
						MapScene.showText(GameEngine2.strings[CommandBar.messageId].getBytes(),false,160);
						
						}
					
					GameEngine2.keyRight = true;
					
					engine.hintRect.x = engine.config.cells[0][0].pixelX;
					engine.hintRect.y = engine.config.cells[0][0].pixelY;
					engine.hintRect.width = 20;
					engine.hintRect.height = 48;
					
					if (GameEngine2.lives == 0 && !CommandBar.triggered[7]) {
						
						CommandBar.triggered[7] = true;
					}
					
					
					engine.config.cells[0][0].spriteId = -1;
					engine.config.cells[0][0].tile = 18;
					
					}
					
					return;
				}
				
				advanceItem(currentSlot);
				currentSlot++;
			}
			
		}
}
	
	
	
	public void drawItems() {
		
		
		for (int i = slotCount - 1; i >= 0 ; i--) {
			
			
			GameEngine2.canvas.drawRegion(idleImages[i], slots[i].posX - GameEngine2.cameraX, slots[i].posY - GameEngine2.cameraY, 0, 0, idleImages[i].width, idleImages[i].height, 0, 1);
			
			if (slots[i].state != 2) {
				
				
				
				GameEngine2.canvas.drawRegion(iconSheet, slots[i].posX + (idleImages[i].width - iconRegions[slots[i].state][2] >> 1) - GameEngine2.cameraX, slots[i].posY - iconRegions[slots[i].state][3] - GameEngine2.cameraY, 
						iconRegions[slots[i].state][0], iconRegions[slots[i].state][1], iconRegions[slots[i].state][2], iconRegions[slots[i].state][3], 0, 1);
				
			}
			
			
		}
	
	}
	
	
	public void drawOverlay() {
		
for (int i = slotCount - 1; i >= 0 ; i--) {
			
			
			if (slots[i].state == 2) { continue;}
			
			
			if (GameEngine2.nextState == 6) {
			
			
			GameEngine2.canvas.fillRect(0, bounds.y - (borderWidth >> 1), GameEngine2.screenWidth, bounds.height + (borderWidth >> 1) + 1, 0xFF000000, true);
			
			GameEngine2.canvas.fillRect(0, bounds.y - (borderWidth >> 1 ), GameEngine2.screenWidth - 1, bounds.height + (borderWidth >> 1) + 1, 0xFF7C7E36, false);
			
			GameEngine2.canvas.drawRegion(activeImages[i], 0, bounds.y - (borderWidth >> 1), 0, 0,activeImages[i].width, activeImages[i].height, 0, 1); 
			
			GameEngine2.canvas.drawRegion(MapScene.topBar, 0, bounds.y - (borderWidth >> 1) - MapScene.topBar.height + 1, 0, 0, MapScene.topBar.width, MapScene.topBar.height, 0, 1);

			GameEngine2.canvas.drawRegion(MapScene.bottomBar, 0, bounds.y - (borderWidth >> 1) + activeImages[i].height, 0, 0, MapScene.bottomBar.width, MapScene.bottomBar.height, 0, 1);
            
			
			scene.paint(GameEngine2.canvas);
			GameEngine2.drawSoftKeys(5, -1, GameEngine2.canvas);
			
			if (scene.canScroll(2))
				GameEngine2.drawSoftKeys(-1, 4, GameEngine2.canvas);
			
			
			
		}
		
		}
		
	}

}
