package unnamed;

import javax.microedition.lcdui.Image;

public class Stage implements Loadable {

    public Stage(GameMain game, SpriteLoader catalog) {
	// catalog is static, so constructing a Stage replaces the catalog seen by every instance.
	this.game = game;
	this.catalog = catalog;
	this.hitbox = new Rect();
    }

    /**
     * Only the first call after construction or destroySprites creates loaders. Later calls keep
     * the existing array even if ids differ.
     */
    public void initSprites(final int[] ids) {
	if (this.sprites == null) {
	    this.sprites = new JumpImageLoader[ids.length];

	    for (int i = 0; i < ids.length; i++) {
		this.sprites[i] = new JumpImageLoader();
		this.sprites[i].loadImage(ids[i], null);
	    }
	}
    }

    /**
     * Reads a level from GameMain.reader: width and height as shorts, a layer count byte, then per
     * layer a cell count short followed by 11 bytes per cell (spriteId short, kind byte, x int, y
     * int). Every cell starts active. After the loop, cellCount holds only the last layer's count.
     */
    public void load(final int res) {
	Resources.getLength(res);

	this.widthTiles = GameMain.reader.readShort();
	this.heightTiles = GameMain.reader.readShort();
	this.layers = GameMain.reader.readByte();
	this.cells = new Cell[this.layers][];

	for (int layer = 0; layer < this.layers; layer++) {
	    this.cellCount = GameMain.reader.readShort();
	    this.cells[layer] = new Cell[this.cellCount];

	    for (int i = 0; i < this.cellCount; i++) {
		this.cells[layer][i] = new Cell();
		this.cells[layer][i].spriteId = GameMain.reader.readShort();
		this.cells[layer][i].kind = GameMain.reader.readByte();
		this.cells[layer][i].x = GameMain.reader.readInt();
		this.cells[layer][i].y = GameMain.reader.readInt();
		
		this.cells[layer][i].active = true;
	    }

	}
	
	// Level 0 uses cells 3 to 11 of layer 0 as hints, and they start hidden. Hints 4 and 5 map to
	// cells 9 and 8, in that order. Each hint gets a countdown of 5 updateTimers calls, and only
	// hints 0 to 2 start enabled.
	if (GameMain.currentLevel == 0) {
		this.cells[0][3].active = false;   //hint 0
		this.cells[0][4].active = false;
		this.cells[0][5].active = false;   //hint 1 
		this.cells[0][6].active = false;   //hint 2
		this.cells[0][7].active = false;   //hint 3
		this.cells[0][9].active = false;   //hint 4
		this.cells[0][8].active = false;   //hint 5
		this.cells[0][10].active = false;   //hint 6
		this.cells[0][11].active = false;   //hint 7
		
		for(int k = triggered.length - 1; k >= 0; --k) {
		    Stage.triggered[k] = false;
		    Stage.timers[k] = 5;
		    if (k > 2) {
			Stage.hintEnabled[k] = false;
		    }
		    else {
			Stage.hintEnabled[k] = true;
		    }
		}
	}
	
	// These cells start as kinds that drawCell plays once and then deactivates, and their gates
	// start open in the terrain. Dividing by the tile size turns pixels into tiles: with a tile
	// width of 16, x 70 gives column 4.
	if (GameMain.currentLevel == 6) {
		this.cells[0][6].kind = 11;
		Stage.clearTiles(this.cells[0][6].x / TileMap.tileWidth, this.cells[0][6].y / TileMap.tileHeight, 1);
	}
	
	if (GameMain.currentLevel == 9) {
		this.cells[0][1].kind = 9;
		Stage.clearTiles(this.cells[0][1].x / TileMap.tileWidth, this.cells[0][1].y / TileMap.tileHeight, 0);
		this.cells[0][9].kind = 11; 
		Stage.clearTiles(this.cells[0][9].x / TileMap.tileWidth, this.cells[0][9].y / TileMap.tileHeight, 1);
		this.cells[0][4].kind = 9;  
		Stage.clearTiles(this.cells[0][4].x / TileMap.tileWidth, this.cells[0][4].y / TileMap.tileHeight, 0);
	}
    }

    /**
     * Drops all cell arrays; load must run again before drawCells or checkInteractions.
     */
    public void unload() {
	if (this.cells != null) {
	    for (int i = 0, n = this.cells.length; i < n; i++) {
		if (this.cells[i] != null) {
		    this.cells[i] = null;
		}
	    }

	    this.cells = null;
	}
    }

    /**
     * With cropObjectImages set, the loaders are dropped without destroy and images is cleared
     * instead.
     */
    public void destroySprites() {
	if (!GameMain.cropObjectImages) {
	    for (byte i = 0; i < this.sprites.length; i++) {
		if (this.sprites[i] != null) {
		    this.sprites[i].destroy();
		    this.sprites[i] = null;
		}
	    }
	} else {
	    this.images = null;
	}

	if (this.sprites != null) {
	    this.sprites = null;
	}
    }

    /**
     * Advances and draws one animated cell. The frame drawn is the value read before the
     * increment, so a fresh cell shows frame 0 first.
     */
    public void drawCell(final Raster dc, final int kind, final int layer, final int index, final int x, final int y) {
	final int frameCount = Stage.catalog.animations[kind].frameCount;

	int frame = this.cells[layer][index].frame;

	// Past the last frame, the one-shot kinds deactivate and are no longer drawn or hit-tested.
	// Kind 17 freezes on its last frame, and every other kind loops back to frame 0.
	if (frame >= frameCount) {
	    switch (kind) {
	    default:
		frame = 0;
		this.cells[layer][index].frame = 0;
		break;

	    case 5: 
	    case 6:
	    case 9:
	    case 11:
	    case 13:
	    case 14:
		this.cells[layer][index].active = false;
		break;
		
	    case 17:
		frame = Stage.catalog.animations[17].frameCount - 1;
		this.cells[layer][index].frame = frame;
		break;
	    }
	}
	else if (!MapScene.menuOpen) {
	    ++this.cells[layer][index].frame;

	    if (this.cells[layer][index].frame < Stage.catalog.animations[kind].frameCount) {
		this.cells[layer][index].x += Stage.catalog.animations[kind].frames[this.cells[layer][index].frame].offsetX;
		this.cells[layer][index].y += Stage.catalog.animations[kind].frames[this.cells[layer][index].frame].offsetY;
	    }
	}

	// With cropObjectImages set, the frame still advances; only drawing is skipped.
	if (this.cells[layer][index].active && !GameMain.cropObjectImages) {
	    Stage.catalog.drawFrame(dc, false, kind, frame, x, y, this.sprites);
	}
    }

    /**
     * Draws every active cell, layer by layer, and within a layer from the highest index down. A
     * positive spriteId is a static tile from catalog.tiles[layer] blitted from sprites[layer], so
     * sprites needs an entry per layer. Zero or negative selects an animation by kind.
     */
    public void drawCells(final Raster dc) {
	for (int layer = 0; layer < this.layers; layer++) {
	    for (int i = this.cells[layer].length - 1; i >= 0; i--) {
		if (this.cells[layer][i].active) {
		    final Cell cell = this.cells[layer][i];
		    final short id = cell.spriteId;
		    final byte kind = cell.kind;
		    final int px = cell.x; //pixel x-position
		    final int py = cell.y; //pixel y-position

		    if (id > 0) {
			if (!GameMain.cropObjectImages) {
			    final SourceRect source = Stage.catalog.tiles[layer][id];

			    final short sx = source.srcX;
			    final short sy = source.srcY;
			    final short width = source.srcWidth;
			    final short height = source.srcHeight;

			    // Skips tiles that do not overlap the screen. With cameraX 100 and screenWidth
			    // 240, a 32-wide tile at px 70 is drawn because 70 + 32 > 100.
			    if (px + width > GameMain.cameraX && px < GameMain.cameraX + GameMain.screenWidth && py + height > GameMain.cameraY && py < GameMain.cameraY + GameMain.screenHeight) {
				dc.blitImage(this.sprites[layer], px - GameMain.cameraX, py - GameMain.cameraY, sx, sy, width, height, 0, 1);
			    }
			}
		    } else {
			this.drawCell(dc, kind, layer, i, px, py);
		    }
		}
	    }
	}
    }

    /**
     * Opens a gate in the terrain grid at tile column x and row y. Type 0 clears rows y to y+4 of
     * column x. Types 1 and 2 clear row y+1 from x across 5 or 6 tiles and set the side flags on
     * the tile just past each end. So x must be at least 1, and the whole span must lie inside
     * tileTerrain.
     */
    public static void clearTiles(final int x, final int y, final int type) {
	switch (type) {
	case 0: //vertical gate
	    for (int i = 0; i < 5; i++) {
		// Cast to short, 65280 is the mask 0xFF00, so each tile keeps its high byte and loses its
		// low byte; 0x1234 becomes 0x1200.
		TileMap.tileTerrain[y + i][x] &= (short) 65280;
	    }

	    break;

	case 1: //horizontal gate
	    for (int i = 0; i < 5; i++) {
		TileMap.tileTerrain[y + 1][x + i] &= (short) 65280;
	    }

	    TileMap.tileTerrain[y + 1][x - 1] = (short) (TileMap.tileTerrain[y + 1][x - 1] | TileMap.flagLeft);
	    TileMap.tileTerrain[y + 1][x + 5] = (short) (TileMap.tileTerrain[y + 1][x + 5] | TileMap.flagRight);

	    break;

	case 2: //horizontal, six tiles
	    for (int i = 0; i <= 5; i++) {
		TileMap.tileTerrain[y + 1][x + i] &= (short) 65280;
	    }

	    TileMap.tileTerrain[y + 1][x - 1] = (short) (TileMap.tileTerrain[y + 1][x - 1] | TileMap.flagLeft);
	    TileMap.tileTerrain[y + 1][x + 6] = (short) (TileMap.tileTerrain[y + 1][x + 6] | TileMap.flagRight);

	    break;
	}
    }

    /**
     * Counterpart of clearTiles over the same tile ranges: it ORs low bits back into the span and
     * XORs the end flags.
     */
    public static void markTiles(final int x, final int y, final int type) {
	switch (type) {
	case 0: //vertical gate
	    for (int i = 0; i < 5; i++) {
		TileMap.tileTerrain[y + i][x] |= 10;
	    }

	    break;

	case 1: //horizontal gate
	    for (int i = 0; i < 5; i++) {
		TileMap.tileTerrain[y + 1][x + i] |= 5;
	    }

	    // XOR toggles rather than sets, so after a clearTiles with the same arguments, which
	    // leaves this flag set, the flag is removed.
	    TileMap.tileTerrain[y + 1][x - 1] = (short) (TileMap.tileTerrain[y + 1][x - 1] ^ TileMap.flagLeft);
	    TileMap.tileTerrain[y + 1][x + 5] = (short) (TileMap.tileTerrain[y + 1][x + 5] ^ TileMap.flagRight);

	    break;

	case 2: //horizontal gate
	    for (int i = 0; i <= 5; i++) {
		TileMap.tileTerrain[y + 1][x + i] |= 5;
	    }

	    TileMap.tileTerrain[y + 1][x - 1] = (short) (TileMap.tileTerrain[y + 1][x - 1] ^ TileMap.flagLeft);
	    TileMap.tileTerrain[y + 1][x + 6] = (short) (TileMap.tileTerrain[y + 1][x + 6] ^ TileMap.flagRight);

	    break;
	}
    }

    /**
     * Tests each active cell against the player box. Static tiles use their source size.
     * Animations use the current frame's size, falling back to frame 0 once the animation has run
     * past its end.
     */
    public void checkInteractions(final Rect playerBox) {
	for (int layer = 0; layer < this.layers; layer++) {
	    for (int i = this.cells[layer].length - 1; i >= 0; i--) {
		final Cell cell = this.cells[layer][i];

		if (cell.active) {
		    final short id = cell.spriteId;
		    final byte kind = cell.kind;
		    this.hitbox.x = cell.x;
		    this.hitbox.y = cell.y;

		    if (id > 0) {
			this.hitbox.width = Stage.catalog.tiles[layer][id].srcWidth;
			this.hitbox.height = Stage.catalog.tiles[layer][id].srcHeight;
		    } else {
			final int frame = this.cells[layer][i].frame >= Stage.catalog.animations[kind].frameCount ? 0 : this.cells[layer][i].frame;

			this.hitbox.width = Stage.catalog.animations[kind].frames[frame].width;
			this.hitbox.height = Stage.catalog.animations[kind].frames[frame].height;
		    }

		    boolean touched = false;

		    if (GameMain.intersects(playerBox, this.hitbox)) {
			touched = true;
			final byte playerAction = this.game.player.state.action;
			final byte playerFrame = this.game.player.state.frame;

			// During action 8, a touch counts only if isBlocked reports nothing between the anchor
			// point and the cell's x. The flipped state picks the left flag and measures from the
			// box's right edge.
			if (playerAction == 8) {
			    this.game.pos = this.game.player.animations.getAnchor(playerAction, playerFrame);
			    int cx;
			    if (!this.game.player.state.flipped) {
				cx = this.game.pos.x + playerBox.x;
				if (this.game.player.isBlocked(TileMap.flagRight, cx, playerBox.y + (playerBox.height >> 1), this.hitbox.x, playerAction)) {
				    touched = false;
				}
			    } else if (this.game.player.state.flipped) {
				cx = playerBox.x + playerBox.width - this.game.pos.x;
				if (this.game.player.isBlocked(TileMap.flagLeft, cx, playerBox.y + (playerBox.height >> 1), this.hitbox.x, playerAction)) {
				    touched = false;
				}
			    }
			}
		    }

		    if (touched) {
			// touched tiles switch to their next sprite id and may trigger level events
			switch (id) {
			case 1:
			    cell.spriteId = -1;
			    cell.kind = 5;
			    this.game.player.addHealth(20);

			    // The message shows only on the first pickup, because the pending flag is cleared
			    // here.
			    if (Stage.healthHintPending) {
				GameMain.playState = 9;
				Stage.healthHintPending = false;
				MapScene.setBarMode((byte) 5);
				Stage.messageId = 52;
				GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
			    }

			    break;

			case 2:
			    cell.spriteId = -1;
			    cell.kind = 6;
			    this.game.player.addEnergy(10);

			    if (Stage.energyHintPending) {
				GameMain.playState = 9;
				Stage.energyHintPending = false;
				MapScene.setBarMode((byte) 4);
				Stage.messageId = 53;
				GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
			    }

			    break;

			case 3:
			    switch (GameMain.currentLevel) {
			    case 3:
				switch(i) {
				case 6:
				    this.cells[layer][1].kind = 13;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    break;
				}
				break;
			    }

			    cell.spriteId = 4;
			    break;

			case 5:
			    switch(GameMain.currentLevel) {
			    case 1:
				switch(i) {
				case 7:
				    this.cells[layer][3].kind = 9;
				    this.cells[layer][3].spriteId = -1;
				    this.cells[layer][3].frame = 0;
				    this.cells[layer][3].active = true;
				    Stage.clearTiles(this.cells[layer][3].x / TileMap.tileWidth, this.cells[layer][3].y / TileMap.tileHeight, 0);

				    this.cells[layer][4].kind = 9;
				    this.cells[layer][4].spriteId = -1;
				    this.cells[layer][4].frame = 0;
				    this.cells[layer][4].active = true;
				    Stage.clearTiles(this.cells[layer][4].x / TileMap.tileWidth, this.cells[layer][4].y / TileMap.tileHeight, 0);
				}
				break;

			    case 5:
				switch(i) {
				case 13:
				    this.cells[layer][8].kind = 10;
				    this.cells[layer][8].spriteId = -1;
				    this.cells[layer][8].frame = 0;
				    this.cells[layer][8].active = true;
				    // markTiles puts back the terrain bits that clearTiles removes. This branch
				    // also shows enemy record 0 and a message in playState 9.
				    Stage.markTiles(this.cells[layer][8].x / TileMap.tileWidth, this.cells[layer][8].y / TileMap.tileHeight, 1);
				    this.game.enemies.records[0].visible = true;
				    GameMain.playState = 9;
				    MapScene.setBarMode((byte) 2);
				    Stage.messageId = 112;
				    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				    MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
				    break;
				}
				break;

			    case 6:
				switch(i) {
				case 12:
				    this.cells[layer][1].kind = 9;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 7:
				switch(i) {
				case 8:
				    this.cells[layer][1].kind = 9;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 8:
				switch(i) {
				case 4:
				    this.cells[layer][2].kind = 9;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 9:
				switch(i) {
				case 13:
				    this.cells[layer][1].kind = 8;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.markTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    this.game.enemies.records[0].visible = true;
				    GameMain.playState = 9;
				    MapScene.setBarMode((byte) 2);
				    Stage.messageId = 116;
				    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				    MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
				    break;

				case 16:
				    this.cells[layer][6].kind = 9;
				    this.cells[layer][6].frame = 0;
				    this.cells[layer][6].spriteId = -1;
				    this.cells[layer][6].active = true;
				    Stage.clearTiles(this.cells[layer][6].x / TileMap.tileWidth, this.cells[layer][6].y / TileMap.tileHeight, 0);
						
				    this.cells[layer][8].kind = 9;
				    this.cells[layer][8].frame = 0;
				    this.cells[layer][8].spriteId = -1;
				    this.cells[layer][8].active = true;
				    Stage.clearTiles(this.cells[layer][8].x / TileMap.tileWidth, this.cells[layer][8].y / TileMap.tileHeight, 0);
				    break;
						
				case 17:
				    this.cells[layer][7].kind = 9;
				    this.cells[layer][7].frame = 0;
				    this.cells[layer][7].spriteId = -1;
				    this.cells[layer][7].active = true;
				    Stage.clearTiles(this.cells[layer][7].x / TileMap.tileWidth, this.cells[layer][7].y / TileMap.tileHeight, 0);
				    break;
				}
				break;
								
			    }
										
			    cell.spriteId = 6;

			    break;

			case 7:
			    switch(GameMain.currentLevel) {
			    case 2:
				switch(i) {
				case 5:
				    this.cells[layer][1].kind = 12;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.markTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    this.game.enemies.records[0].visible = true;
				    GameMain.playState = 9;
				    MapScene.setBarMode((byte) 2);
				    Stage.messageId = 110;
				    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				    MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
				    break;
				}
				break;

			    case 3:
				switch(i) {
				case 7:
				    this.cells[layer][2].kind = 13;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 4:
				switch(i) {
				case 7:
				    this.cells[layer][1].kind = 13;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
						
				    this.cells[layer][2].kind = 13;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
						
				    break;
				}
				break;

			    case 5:
				switch (i) {
				case 11:
				    this.cells[layer][1].kind = 13;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    break;
				
				case 12:
				    this.cells[layer][2].kind = 13;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
				    break;				
				}
				break;
			    }

			    cell.spriteId = 8;

			    break;

			case 9:
			    switch(GameMain.currentLevel) {
			    case 1:
				switch(i) {
				case 8:
				    this.cells[layer][5].kind = 9;
				    this.cells[layer][5].spriteId = -1;
				    this.cells[layer][5].frame = 0;
				    this.cells[layer][5].active = true;
				    Stage.clearTiles(this.cells[layer][5].x / TileMap.tileWidth, this.cells[layer][5].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 3:
				switch(i) {
				case 8:
				    this.cells[layer][3].kind = 9;
				    this.cells[layer][3].frame = 0;
				    this.cells[layer][3].spriteId = -1;
				    this.cells[layer][3].active = true;
				    Stage.clearTiles(this.cells[layer][3].x / TileMap.tileWidth, this.cells[layer][3].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 5:
				switch(i) {
				case 14:
				    this.cells[layer][7].kind = 9;
				    this.cells[layer][7].frame = 0;
				    this.cells[layer][7].spriteId = -1;
				    this.cells[layer][7].active = true;
				    Stage.clearTiles(this.cells[layer][7].x / TileMap.tileWidth, this.cells[layer][7].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 6:
				switch(i) {
				case 13:
				    this.cells[layer][2].kind = 9;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
					
				    this.cells[layer][6].kind = 10;
				    this.cells[layer][6].spriteId = -1;
				    this.cells[layer][6].frame = 0;
				    this.cells[layer][6].active = true;
				    Stage.markTiles(this.cells[layer][6].x / TileMap.tileWidth, this.cells[layer][6].y / TileMap.tileHeight, 1);
				    break;

				case 14:
				    this.cells[layer][3].kind = 9;
				    this.cells[layer][3].spriteId = -1;
				    this.cells[layer][3].frame = 0;
				    this.cells[layer][3].active = true;
				    Stage.clearTiles(this.cells[layer][3].x / TileMap.tileWidth, this.cells[layer][3].y / TileMap.tileHeight, 0);
				    break;

				case 15:
				    this.cells[layer][4].kind = 9;
				    this.cells[layer][4].spriteId = -1;
				    this.cells[layer][4].frame = 0;
				    this.cells[layer][4].active = true;
				    Stage.clearTiles(this.cells[layer][4].x / TileMap.tileWidth, this.cells[layer][4].y / TileMap.tileHeight, 0);
				    break;

				case 16:
				    this.cells[layer][5].kind = 9;
				    this.cells[layer][5].spriteId = -1;
				    this.cells[layer][5].frame = 0;
				    this.cells[layer][5].active = true;
				    Stage.clearTiles(this.cells[layer][5].x / TileMap.tileWidth, this.cells[layer][5].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 7:
				switch(i) {
				case 9:
				    System.out.println("2nd switch door flip ");
				    this.cells[layer][2].kind = 9;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
				    break;

				case 10:
				    this.cells[layer][3].kind = 8;
				    this.cells[layer][3].frame = 0;
				    this.cells[layer][3].spriteId = -1;
				    this.cells[layer][3].active = true;
				    Stage.markTiles(this.cells[layer][3].x / TileMap.tileWidth, this.cells[layer][3].y / TileMap.tileHeight, 0);
				    this.game.enemies.records[0].visible = true;
				    GameMain.playState = 9;
				    MapScene.setBarMode((byte) 2);
				    Stage.messageId = 114;
				    GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
				    MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);					
				    break;
				}
				break;

			    case 8:
				switch(i) {
				case 5:
				    this.cells[layer][1].kind = 9;
				    this.cells[layer][1].frame = 0;
				    this.cells[layer][1].spriteId = -1;
				    this.cells[layer][1].active = true;
				    Stage.clearTiles(this.cells[layer][1].x / TileMap.tileWidth, this.cells[layer][1].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    case 9:
				switch (i) {
				case 14:
				    this.cells[layer][2].kind = 9;
				    this.cells[layer][2].frame = 0;
				    this.cells[layer][2].spriteId = -1;
				    this.cells[layer][2].active = true;
				    Stage.clearTiles(this.cells[layer][2].x / TileMap.tileWidth, this.cells[layer][2].y / TileMap.tileHeight, 0);
								
				    this.cells[layer][9].kind = 10;
				    this.cells[layer][9].frame = 0;
				    this.cells[layer][9].spriteId = -1;
				    this.cells[layer][9].active = true;
				    Stage.markTiles(this.cells[layer][9].x / TileMap.tileWidth, this.cells[layer][9].y / TileMap.tileHeight, 1);
				    break;

				case 15:
				    this.cells[layer][3].kind = 9;
				    this.cells[layer][3].frame = 0;
				    this.cells[layer][3].spriteId = -1;
				    this.cells[layer][3].active = true;
				    Stage.clearTiles(this.cells[layer][3].x / TileMap.tileWidth, this.cells[layer][3].y / TileMap.tileHeight, 0);
								
				    this.cells[layer][4].kind = 8;
				    this.cells[layer][4].frame = 0;
				    this.cells[layer][4].spriteId = -1;
				    this.cells[layer][4].active = true;
				    Stage.markTiles(this.cells[layer][4].x / TileMap.tileWidth, this.cells[layer][4].y / TileMap.tileHeight, 0);
				    break;
				}
				break;

			    }

			    cell.spriteId = 10;

			    break;
			}

			// kind was read before the id switch above, so a cell that ids 1 or 2 just changed is
			// still matched by its old kind.
			switch (kind) {
			// Picked up only during action 8. The cell index i is the item number passed to the
			// puzzle. The cell then becomes kind 17, which holds its last frame instead of
			// disappearing.
			case 16:

			    if (this.game.player.state.action == 8) {
				this.game.puzzle.addItem((short) i);
				this.game.puzzle.clearItemState(PuzzleScreen.currentSlot);
				GameMain.itemFound = this.game.puzzle.checkItem(i);
				this.game.fillRect.x = cell.x;
				this.game.fillRect.y = cell.y;
				this.game.fillRect.width = Stage.catalog.animations[kind].frames[0].width;
				this.game.fillRect.height = 10;
				GameMain.fillActive = true;
				GameMain.fillPhase = 0;
				GameMain.fillTime = 0L;
				cell.spriteId = -1;
				cell.kind = 17;
				cell.frame = 0;
				
				// A pickup on level 0 starts the countdown for hint 5.
				if (GameMain.currentLevel == 0) {
			   	    if (!Stage.triggered[5]) {
				        Stage.triggered[5] = true;
				    } 
				}
			    }
			    break;
			}
		    }

		    this.cells[layer][i] = cell;
		}
	    }
	}
    }

    /**
     * Assumes the level 0 layout, with at least 12 cells in layer 0. A hint triggers once: hints 0
     * to 2 when the player's bottom edge rises above their cell's y, and hint 3 when crate actor 1
     * is hidden. Each triggered hint counts down by one per call; at zero its cell hides and the
     * next hint is enabled. 1 enables 2, 2 enables 3, 3 enables 4, 4 enables 6, and 6 enables 5
     * and 7. Hints 5 and 7 disable themselves.
     */
    public void updateTimers() {
	final int x = this.game.player.state.box.x;
	final int y = this.game.player.state.box.y;
	final int width = this.game.player.state.box.width;
	final int height = this.game.player.state.box.height;

	if (y + height < this.cells[0][3].y) { //hint 0
	    if (!Stage.triggered[0]) {
		Stage.triggered[0] = true;
	    }
	}
	
	if (y + height < this.cells[0][5].y) {
	    if (!Stage.triggered[1]) {
		Stage.triggered[1] = true;
	    }
	}
	
	if (y + height < this.cells[0][6].y) {
	    if (!Stage.triggered[2]) {
		Stage.triggered[2] = true;
	    }
	}
	
	if (!this.game.crates.actors[1].visible) {
	    if (!Stage.triggered[3]) {
		Stage.triggered[3] = true;
	    }
	}
	
	// Hint 0 covers two cells and enables no other hint.
	if (Stage.triggered[0] && Stage.timers[0] > 0) {
	    --Stage.timers[0];

	    if (Stage.timers[0] <= 0) {
		this.cells[0][3].active = false;
		this.cells[0][4].active = false;
	    }
	}

	if (Stage.triggered[1] && Stage.timers[1] > 0) {
	    --Stage.timers[1];

	    if (Stage.timers[1] <= 0) {
		this.cells[0][5].active = false;   //hint 1
		Stage.hintEnabled[2] = true;
	    }
	}

	if (Stage.triggered[2] && Stage.timers[2] > 0) {
	    --Stage.timers[2];

	    if (Stage.timers[2] <= 0) {
		this.cells[0][6].active = false;  //hint 2
		Stage.hintEnabled[3] = true;
	    }
	}	
	
	if (Stage.triggered[3] && Stage.timers[3] > 0) {
	    --Stage.timers[3];

	    if (Stage.timers[3] <= 0) {
		this.cells[0][7].active = false;  
		Stage.hintEnabled[4] = true;
	    }
	}

	if (Stage.triggered[4] && Stage.timers[4] > 0) {
	    --Stage.timers[4];

	    if (Stage.timers[4] <= 0) {
		this.cells[0][9].active = false;
		Stage.hintEnabled[6] = true;
	    }
	}

	if (Stage.triggered[6] && Stage.timers[6] > 0) {
	    --Stage.timers[6];

	    if (Stage.timers[6] <= 0) {
		this.cells[0][10].active = false;
		Stage.hintEnabled[5] = true;
		Stage.hintEnabled[7] = true;
	    }
	}

	if (Stage.triggered[5] && Stage.timers[5] > 0) {
	    --Stage.timers[5];

	    if (Stage.timers[5] <= 0) {
		this.cells[0][8].active = false;
		Stage.hintEnabled[5] = false;
	    }
	}

	if (Stage.triggered[7] && Stage.timers[7] > 0) {
	    --Stage.timers[7];

	    if (Stage.timers[7] <= 0) {
		this.cells[0][11].active = false;
		Stage.hintEnabled[7] = false;
	    }
	}

    }

    /**
     * Reactivates every enabled hint that has not yet triggered, undoing any hide done elsewhere.
     * Once triggered, a hint stays as it is until its countdown hides it.
     */
    public void showHints() {
        if(hintEnabled[0] && !triggered[0]) {
            cells[0][3].active = true;
            cells[0][4].active = true;
        }
	
	if(hintEnabled[1] && !triggered[1]) {
            cells[0][5].active = true;
        }
	
	if(hintEnabled[2] && !triggered[2]) {
            cells[0][6].active = true;
        }
	
	if(hintEnabled[3] && !triggered[3]) {
            cells[0][7].active = true;
        }

	if(hintEnabled[4] && !triggered[4]) {
            cells[0][9].active = true;
        }

	if(hintEnabled[5] && !triggered[5]) {
            cells[0][8].active = true;
        }

	if(hintEnabled[6] && !triggered[6]) {
            cells[0][10].active = true;
        }

	if(hintEnabled[7] && !triggered[7]) {
            cells[0][11].active = true;
        }
		
    }

    GameMain game;
    int widthTiles;
    int heightTiles;
    byte layers;
    short cellCount;
    JumpImageLoader[] sprites;
    public Image[][] images;
    Cell[][] cells;
    static SpriteLoader catalog;
    Rect hitbox;
    public static boolean healthHintPending;
    public static boolean energyHintPending;
    /**
     * These three arrays are indexed by hint number 0 to 7, shared by all instances, and reset by
     * load on level 0.
     */
    public static boolean[] hintEnabled = new boolean[8];
    public static boolean[] triggered = new boolean[8];
    /**
     * Countdowns in updateTimers calls; the starting value is 5.
     */
    public static byte[] timers = new byte[8];
    public static int messageId;
}
