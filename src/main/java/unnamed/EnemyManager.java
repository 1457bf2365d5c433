package unnamed;

public class EnemyManager implements Updatable
{
	GameMain game;
	
	// Data 
	int count;
	public ProgressRecord[] sprites; // enemy records of the current level
	DataReader reader;

	public AnimationSet[] layers; // enemies' animations
	public static int dropPower;
	public static int hitPower;
	public static int hitCount;
	public static int hitsNeeded;
	public static int resetDelay;
	
    public EnemyManager(GameMain base)
    {
    	this.reader = new DataReader();
    	this.game = base;
    	this.layers = new AnimationSet[2];
    }
    
	/* 
	 * Reads the enemy records of a level: the number of enemies, then for each one
	 * its box, row, column, kind, facing, stage, done flag, rank, bounds size and
	 * visibility. Row 1 enemies get a second timer and a rank that depends on the level.
	 */
	
	public void loadSprites(int levelIndex)
	{
		Resources.getLength(levelIndex);

		short i;
		
		this.count = reader.readShort();
		this.sprites = new ProgressRecord[this.count];

		for (i = 0; i < count; i++) 
		{
			this.sprites[i] = new ProgressRecord();

			this.sprites[i].position.x = reader.readShort();
			this.sprites[i].position.y = reader.readShort();
			this.sprites[i].position.width = reader.readShort();
			this.sprites[i].position.height = reader.readShort();
			
			this.sprites[i].row = reader.readByte();
			this.sprites[i].column = reader.readByte();
			this.sprites[i].kind = reader.readByte();
			
			byte data;
			data = reader.readByte();
			this.sprites[i].unlocked = (data == 1) ? true : false;
			
			this.sprites[i].stage = reader.readByte();
			
			data = reader.readByte();
			this.sprites[i].done = (data == 1) ? true : false;
			
			this.sprites[i].rank = reader.readByte();
			
			reader.skip(5L);
			
			this.sprites[i].bounds.width = reader.readShort();
			this.sprites[i].bounds.height = reader.readShort();

			data = reader.readByte();
			this.sprites[i].visible = (data == 1) ? true : false;
			
			reader.skip(1L);

			sprites[i].rank = 100;
			
			if (this.sprites[i].row == 0)
				this.sprites[i].timestamps = new long[1];
			else if (this.sprites[i].row == 1)
			{
				this.sprites[i].timestamps = new long[2];
				
				if (GameMain.lives == 2)
					this.sprites[i].rank = 25;
					
				if (GameMain.lives == 5)
					this.sprites[i].rank = 50;
					
				if (GameMain.lives == 7)
					this.sprites[i].rank = 75;
			}
			else
				this.sprites[i].timestamps = new long[0];
			
			this.sprites[i].flags = this.sprites[i].kind;
		}
	}

	public void releaseLayers()
	{
		for (int i = 0; i < 2; i++)
		{
			if (this.layers[i] != null)
			{
				this.layers[i].freeFrames();
				this.layers[i].freeImages();
				this.layers[i] = null;
			}
		}
	}
	
	public void clearSprites()
	{
		for (short i = 0; i < this.count; i++)
		{
			if (this.sprites[i].position != null)
				this.sprites[i].position = null;
			
			if (this.sprites[i].bounds != null)
				this.sprites[i].bounds = null;
			
			if (this.sprites[i].target != null)
				this.sprites[i].target = null;
			
			if (this.sprites[i] != null)
				this.sprites[i] = null;
		}
		
		if (this.sprites != null)
			this.sprites = null;
	}

	private void setLayerFrame(byte enemyKind)
	{
		int i = 0;
		boolean ok = true;

		switch (enemyKind) 
		{
		case 2:
			i = 0;
			ok = false;
			break;
		case 5:
			i = 1;
			ok = false;
			break;
		case 7:
			i = 2;
			ok = false;
			break;
		case 9:
			i = 3;
			ok = false;
			break;

		default:
			break;
		}
		
		if (!ok)
			this.layers[1].images[0].setFrame(i);
	}
	
	public void setLevel(byte enemyKind)
	{
		switch (enemyKind)
		{
		case 0:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 1:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 2:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			this.layers[1] = new AnimationSet(game);
			this.layers[1].load(
				9216,
				9218,
				1
			);
			EnemyManager.hitCount = 0;
			EnemyManager.hitsNeeded = 2;
			EnemyManager.resetDelay = 6000;
			break;
		case 3:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 4:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 5:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			this.layers[1] = new AnimationSet(game);
			this.layers[1].load(
				9216,
				9218,
				1
			);
			EnemyManager.hitCount = 0;
			EnemyManager.hitsNeeded = 3;
			EnemyManager.resetDelay = 6000;
			break;
		case 6:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 7:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			this.layers[1] = new AnimationSet(game);
			this.layers[1].load(
				9216,
				9218,
				1
			);
			EnemyManager.hitCount = 0;
			EnemyManager.hitsNeeded = 4;
			EnemyManager.resetDelay = 6000;
			break;
		case 8:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			break;
		case 9:
			this.layers[0] = new AnimationSet(game);
			this.layers[0].load(
				7168, 
				7169,
				1
			);
			EnemyManager.dropPower = 100;
			this.layers[1] = new AnimationSet(game);
			this.layers[1].load(
				9216, 
				9218, 
				1
			);
			EnemyManager.hitCount = 0;
			EnemyManager.hitsNeeded = 5;
			EnemyManager.resetDelay = 6000;
			break;

		default:
			break;
		}

		setLayerFrame(enemyKind);
	}
	
	public void animate(byte enemyIndex)
	{
		byte layerIndex = this.sprites[enemyIndex].row;
		byte enemyKind;

		if (this.sprites[enemyIndex].kind == 0)
			this.sprites[enemyIndex].kind = this.sprites[enemyIndex].flags;
		
		switch (this.sprites[enemyIndex].kind)
		{
		case 0:
			enemyKind = this.sprites[enemyIndex].kind;
			
			Animation enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].stage++;
			if (this.sprites[enemyIndex].stage >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].kind = 0;
				this.sprites[enemyIndex].stage = 0;
			}
			break;

		case 1:
			enemyKind = this.sprites[enemyIndex].kind;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].stage++;
			if (this.sprites[enemyIndex].stage >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].kind = 1;
				this.sprites[enemyIndex].stage = 1;
			}
			break;

		case 2:
			enemyKind = this.sprites[enemyIndex].kind;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].stage++;
			if (this.sprites[enemyIndex].stage >= (byte) enemyAnim.frameCount)
			{
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].kind,
					this.sprites[enemyIndex].stage - 1,
					0,
					0,
					this.sprites[enemyIndex].unlocked
				);
						
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
				this.sprites[enemyIndex].rank -= EnemyManager.dropPower;
			}
			break;

		case 3:
			enemyKind = this.sprites[enemyIndex].kind;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].stage++;
			if (this.sprites[enemyIndex].stage >= (byte) enemyAnim.frameCount)
			{
				// set timer
				this.sprites[enemyIndex].timestamps[0] = 1000L;
					
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].kind,
					this.sprites[enemyIndex].stage - 1,
					0,
					0,
					this.sprites[enemyIndex].unlocked
				);
				
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		case 4:
			enemyKind = this.sprites[enemyIndex].kind;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].stage++;
			if (this.sprites[enemyIndex].stage >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].done = true;
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].kind, 
					this.sprites[enemyIndex].stage - 1, 
					0, 
					0, 
					this.sprites[enemyIndex].unlocked
				);
							
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		default:
			break;
		}

		if (this.sprites[enemyIndex].rank <= 0)
		{
			if (this.sprites[enemyIndex].kind != 4)
			{
				this.sprites[enemyIndex].kind = 4;
				this.sprites[enemyIndex].stage = 0;
			}
		}
		
		updateFrame(enemyIndex);
	}
	
	public void setVelocity(byte enemyIndex)
	{
		if (this.sprites[enemyIndex].row == 0)
		{
		    switch (this.sprites[enemyIndex].kind)
		    {
		    case 1:
		    	if (this.sprites[enemyIndex].unlocked)
		    		this.sprites[enemyIndex].target.x = -3;
		    	else
		    		this.sprites[enemyIndex].target.x = 3;
				break;
		    }
		}
		else
		{
		    switch (this.sprites[enemyIndex].kind)
		    {
		    case 5:
		    	if (this.sprites[enemyIndex].unlocked)
		    		this.sprites[enemyIndex].target.x = -4;
		    	else
		    		this.sprites[enemyIndex].target.x = 4;
		    	break;
		    }
		}
	}
	
	public void updateFrame(byte enemyIndex)
	{
		this.sprites[enemyIndex].target = this.layers[this.sprites[enemyIndex].row].getVelocity(
			this.sprites[enemyIndex].kind, 
			(short) this.sprites[enemyIndex].stage
		);
		   
		if (this.sprites[enemyIndex].unlocked)
			this.sprites[enemyIndex].target.x = -this.sprites[enemyIndex].target.x;
	}
    
    public void checkGround(byte enemyIndex)
    {
    	boolean ok;
    	int cell;

    	int val = this.sprites[enemyIndex].position.y;
    	
    	int cxx = (int) (this.game.stage.state.box.y);
    	int cyy = (int) (this.game.stage.state.box.y + this.game.stage.state.box.height);
    	
    	if (val >= cxx && val <= cyy)
    	{
    		PlayerController go = this.game.stage;
    		Rect rc = go.state.box;

    		int sourceX = (int) (rc.x + (rc.width >> 1));
    		cell = TileMap.tileWidth;
    		
    		rc = this.sprites[enemyIndex].position;
    		
    		int row = (int) (val + rc.height) / TileMap.tileHeight;
    		int col = (int) (sourceX / cell);
    		
    		sourceX = (int) (rc.x + (rc.width >> 1));
    		int destX = (int) (sourceX / cell);
    		
    		int index = destX;
    		int stage1 = col;
    		
    		if (col > destX)
    		{
    			index = col;
    			stage1 = destX;
    		}
    		
    		ok = true;
    		
    		// every tile between the enemy and the player must be solid ground without hazards above it
    		for (int j = index; j >= stage1; j--)
    		{
    			byte a = TileMap.getLowByte(TileMap.tileTerrain[row][j]);
    			byte b = TileMap.getHighByte(TileMap.tileTerrain[row - 1][j]);
    			
    			int c = TileMap.flagDown;
    			cell = TileMap.flagDown;
    			
    			if ((a & c) == cell)
    			{
    				if (b == 2 || b == 3)
    				{
    					ok = false;
    					break;
    				}
    			}
    			else
    			{
    				ok = false;
    				break;
    			}	
    		}
    		
    		if (ok)
    			this.sprites[enemyIndex].visible = true;
    		else
    			this.sprites[enemyIndex].visible = false;
    	}
    	else
    		this.sprites[enemyIndex].visible = false;
    }
    
    public boolean isPlayerInRange(byte enemyIndex)
    {
        int cxx = (int) (this.game.stage.state.box.x + (this.game.stage.state.box.width >> 1));
        int cyy = (int) (this.sprites[enemyIndex].position.x + (this.sprites[enemyIndex].position.width >> 1));
        
        Rect srcBox = new Rect();
        Rect destBox = new Rect();
        
        srcBox.x = 0;
        srcBox.y = (short) this.game.stage.state.box.y;
        srcBox.width = 1;
        srcBox.height = (short) this.game.stage.state.box.height;
        
        destBox.x = 0;
        destBox.y = (short) this.sprites[enemyIndex].position.y;
        destBox.width = 1;
        destBox.height = (short) this.sprites[enemyIndex].position.height;
        
        boolean collided = GameMain.intersects(srcBox, destBox);
        
        srcBox = null;
        destBox = null;
        
        if (Math.abs(cxx - cyy) <= (2 * TileMap.tileWidth) && collided)
        	return true;
        else
        	return false;
    }
    
    public void faceTowardPlayer(byte enemyIndex)
    {
        int cxx = (int) (this.game.stage.state.box.x + (this.game.stage.state.box.width >> 1));
        int cyy = (int) (this.sprites[enemyIndex].position.x + (this.sprites[enemyIndex].position.width >> 1));

        if ((this.sprites[enemyIndex].kind == 0 || this.sprites[enemyIndex].kind == 1) 
        	&& this.sprites[enemyIndex].row == 0 || (this.sprites[enemyIndex].kind == 0
        	|| this.sprites[enemyIndex].kind == 5) && this.sprites[enemyIndex].row == 1)
        {
        	if (cxx > cyy)
        		this.sprites[enemyIndex].unlocked = false;
        	else
        		this.sprites[enemyIndex].unlocked = true;
        }
    }
    
	public void updateAi(byte enemyIndex)
	{
	    switch (this.sprites[enemyIndex].column)
	    {
	    case 0:
	    	if (this.sprites[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{		
	    			if (this.sprites[enemyIndex].kind == 0 || this.sprites[enemyIndex].kind == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].timestamps[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].flags = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].flags = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.sprites[enemyIndex].flags = 1;
	    		}
	    	}
	    	else
	    	{
	    		if (this.sprites[enemyIndex].kind == 0 || this.sprites[enemyIndex].kind == 1)
	    		{
	    			this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage, 
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].unlocked
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    			
	    			this.sprites[enemyIndex].flags = 0;
	    		}
	    	}
	    	break;
	    case 1:
	    	if (this.sprites[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.sprites[enemyIndex].kind == 0 || this.sprites[enemyIndex].kind == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].timestamps[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].flags = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].flags = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.sprites[enemyIndex].flags = 1;
	    		}
	    	}
	    	else
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.sprites[enemyIndex].kind == 0 || this.sprites[enemyIndex].kind == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].timestamps[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].flags = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    						this.sprites[enemyIndex].kind, 
	    						this.sprites[enemyIndex].stage, 
	    						0,
	    						0, 
	    						this.sprites[enemyIndex].unlocked
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].flags = 0;
	    				}
	    			}
	    			else if (this.sprites[enemyIndex].kind == 0)
	    				this.sprites[enemyIndex].flags = 1;
	    		}
	    		else
	    		{
	    			if (this.sprites[enemyIndex].kind == 0)
	    				this.sprites[enemyIndex].flags = 1;
	    		}
	    	}
	    	break;
	    }
	    
	    updateFrame(enemyIndex);
    }
	
	public void updateChase(byte enemyIndex)
	{
		if (this.sprites[enemyIndex].visible)
		{
			Rect srcBox = new Rect();
			Rect destBox = new Rect();
			
			srcBox.x = 0;
			srcBox.y = (short) this.game.stage.state.box.y;
			srcBox.width = 1;
			srcBox.height = (short) this.game.stage.state.box.height;
			
			destBox.x = 0;
			destBox.y = (short) this.sprites[enemyIndex].position.y;
			destBox.width = 1;
			destBox.height = (short) this.sprites[enemyIndex].position.height;
			
			boolean collided = GameMain.intersects(srcBox, destBox);
			
			srcBox = null;
			destBox = null;

			if (collided)
			{
				if (isPlayerInRange(enemyIndex))
				{
					if (this.sprites[enemyIndex].kind == 0 
						|| this.sprites[enemyIndex].kind == 5
					)
					{
						faceTowardPlayer(enemyIndex);
					
						if (this.sprites[enemyIndex].timestamps[0] <= 0)
						{
							this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
								this.sprites[enemyIndex].kind, 
								this.sprites[enemyIndex].stage, 
								0, 
								0, 
								this.sprites[enemyIndex].unlocked
							);
								
							this.game.moveCursorInSlot(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.sprites[enemyIndex].flags = 6;
						}
						else
						{
							this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
								this.sprites[enemyIndex].kind, 
								this.sprites[enemyIndex].stage, 
								0, 
								0, 
								this.sprites[enemyIndex].unlocked
							);
								
							this.game.moveCursorInSlot(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.sprites[enemyIndex].flags = 0;
						}
					}
				}
				else
				{
					if (this.sprites[enemyIndex].kind == 0 
						|| this.sprites[enemyIndex].kind == 5
					)
					{
						faceTowardPlayer(enemyIndex);
						this.sprites[enemyIndex].flags = 5;
					}
				}
			}
			else
			{
				if (this.sprites[enemyIndex].kind == 0
					|| this.sprites[enemyIndex].kind == 5
				)
					this.sprites[enemyIndex].flags = 5;
			}
		}
	}
	
	public void updateBlocked(byte enemyIndex)
	{
	    Rect srcBox = new Rect();
	    
	    srcBox.x = this.sprites[enemyIndex].position.x;
	    srcBox.y = this.sprites[enemyIndex].position.y;
	    srcBox.width = this.sprites[enemyIndex].position.width;
	    srcBox.height = this.sprites[enemyIndex].position.height;
	    
	    TileMap.scanCollisions(
	        srcBox,
	        this.sprites[enemyIndex].target,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.sprites[enemyIndex].kind == 5)
	    		{
	    			int cxx = this.sprites[enemyIndex].position.x;
	    					
	    			this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage, 
	    				0, 
	    				0,
	    				this.sprites[enemyIndex].unlocked
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			this.sprites[enemyIndex].position.x = cxx;
	    					
	    			this.sprites[enemyIndex].flags = 0;
	        		this.sprites[enemyIndex].target.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		if (this.sprites[enemyIndex].kind == 5)
	    		{
	    			if (TileMap.hitType == 3 && this.sprites[enemyIndex].unlocked == false)
	    				this.sprites[enemyIndex].unlocked = true;
	    			else if (TileMap.hitType == 2 && this.sprites[enemyIndex].unlocked == true)
	    				this.sprites[enemyIndex].unlocked = false;
	    					
	    			setVelocity(enemyIndex);
	    		}
	    	}
	    }
	}
	
	public void resolveTerrain(byte enemyIndex)
	{
	    Rect srcBox = new Rect();
	    
	    srcBox.x = this.sprites[enemyIndex].position.x;
	    srcBox.y = this.sprites[enemyIndex].position.y;
	    srcBox.width = this.sprites[enemyIndex].position.width;
	    srcBox.height = this.sprites[enemyIndex].position.height;
	    
	    TileMap.scanCollisions(
	        srcBox,
	        this.sprites[enemyIndex].target,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.sprites[enemyIndex].kind == 1)
	    		{
	    			int varX = this.sprites[enemyIndex].position.x;
	    					
	    			this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage, 
	    				0,
	    				0,
	    				this.sprites[enemyIndex].unlocked
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    					
	    			this.sprites[enemyIndex].position.x = varX;
	    					
	    			this.sprites[enemyIndex].flags = 0;
	        		this.sprites[enemyIndex].target.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		switch (this.sprites[enemyIndex].column)
	    		{
	    		case 0:
	    			if (this.sprites[enemyIndex].kind == 1)
	    			{
	    				int varX = this.sprites[enemyIndex].position.x;
	    						
	    				this.game.pos = this.layers[this.sprites[enemyIndex].row].transition(
	    					this.sprites[enemyIndex].kind, 
	    					this.sprites[enemyIndex].stage,
	    					0,
	    					0,
	    					this.sprites[enemyIndex].unlocked
	    				);
	    						
	    				this.game.moveCursorInSlot(
	    					0, 0, this.game.pos, 0, enemyIndex
	    				);
	    						
	    				this.sprites[enemyIndex].position.x = varX;
	    						
	    				this.sprites[enemyIndex].flags = 0;
	    				this.sprites[enemyIndex].target.x = 0;
	    			}
	    			break;
	    		case 1:
	    			if (this.sprites[enemyIndex].kind == 1)
	    			{
	    				if (TileMap.hitType == 3 
	    					&& this.sprites[enemyIndex].unlocked == false
	    				)
	    					this.sprites[enemyIndex].unlocked = true;
	    				else if (TileMap.hitType == 2
	    					&& this.sprites[enemyIndex].unlocked == true
	    				)
	    					this.sprites[enemyIndex].unlocked = false;
	    						
	    				setVelocity(enemyIndex);
	    			}
	    			break;
	    		}
	    	}
	    	updateFrame(enemyIndex);
	   	}
	}
	
	public void tryTriggerSwitch(byte enemyIndex)
	{
		if (this.sprites[enemyIndex].rank > 0 
			&& this.game.stage.state.energy > 0
			&& !PlayerController.flashing
		)
        {
            if (!PlayerController.draining
                && (((this.sprites[enemyIndex].kind == 3 && this.sprites[enemyIndex].stage > 0) 
                && this.sprites[enemyIndex].row == 0) || ((this.sprites[enemyIndex].kind == 6 
                && this.sprites[enemyIndex].stage > 0) 
                && this.sprites[enemyIndex].row == 1))
            )
            {
                if (this.game.stage.state.action != 10 
                	&& (this.game.stage.state.action == 0
                    || this.game.stage.state.action == 1 
                    || this.game.stage.state.action == 6 
                    || this.game.stage.state.action == 8)
                )
                {
                	Rect rc = new Rect();
                	
                    if (this.game.stage.state.direction == 1)
                    	rc.x = this.game.stage.state.box.x 
                    		+ (this.game.stage.state.box.width 
                    		- this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.x
                    		- this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.width);
                    else
                    	rc.x = this.game.stage.state.box.x 
                    		+ this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.x;
                    	
                    rc.y = this.game.stage.state.box.y + this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.y;
                    rc.width = this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.width;
                    rc.height = this.game.stage.animations.actions[this.game.stage.state.action].frames[this.game.stage.state.frame].bounds.height;
                    
                    if (GameMain.intersects(
                    	this.game.scene.sprites[enemyIndex].position, rc) == true
                    )
                    {
                        this.game.stage.state.flipped = this.sprites[enemyIndex].unlocked == false ? true : false;
                        this.game.stage.state.direction = (byte) ((this.game.stage.state.flipped == false) ? 0 : 1);
                        this.game.pos = this.game.stage.animations.transition(
                        	this.game.stage.state.action, 
                        	this.game.stage.state.frame, 
                        	10, 
                        	0, 
                        	this.game.stage.state.flipped
                        );
                        
                        this.game.moveCursor(
                        	10, 
                        	0, 
                        	this.game.pos
                        );

                        if (GameScreen.getInstance().menu.has(2))
                            GameScreen.getInstance().menu.remove(2);
                    }
                }
            }
        }
	}
	
	public void updateBoss(byte enemyIndex)
	{
		byte layerIndex = this.sprites[enemyIndex].row;

		if (this.sprites[enemyIndex].kind == 0)
		{
            this.game.pos = this.layers[layerIndex].transition(
                this.sprites[enemyIndex].kind, 
                this.sprites[enemyIndex].stage, 
                this.sprites[enemyIndex].flags, 
                0, 
                this.sprites[enemyIndex].unlocked
            );
            
            this.game.moveCursorInSlot(
                this.sprites[enemyIndex].flags, 0, this.game.pos, 1, enemyIndex
            );		
		}
        
		if (this.sprites[enemyIndex].kind == 1)
		{
            this.sprites[enemyIndex].timestamps[1] -= (long) GameMain.clock.getDeltaMs();
            
            if (this.sprites[enemyIndex].timestamps[1] <= 0)
            {
                this.sprites[enemyIndex].flags = 0;
                
                this.game.pos = this.layers[layerIndex].transition(
                    this.sprites[enemyIndex].kind, 
                    this.sprites[enemyIndex].stage, 
                    this.sprites[enemyIndex].flags, 
                    0, 
                    this.sprites[enemyIndex].unlocked
                );
                
                this.game.moveCursorInSlot(
                    this.sprites[enemyIndex].flags, 0, this.game.pos, 1, enemyIndex
                );
            }
		}
        
	    switch (this.sprites[enemyIndex].kind)
	    {
	    case 0:
	    	Animation boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    			
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].kind = 0;
	    		this.sprites[enemyIndex].stage = 0;
	    	}
	    	break;
	    case 1:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].kind = 1;
	    		this.sprites[enemyIndex].stage = 0;
	    	}
	    	break;
	    case 2:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    
	    	if (this.sprites[enemyIndex].stage == 1)
	    	{
	    		GameScreen.getInstance().closeMenu();
	    		GameScreen.getInstance().openMenu((byte) 6);
	    	}
	    			
	    	this.sprites[enemyIndex].stage++;
	    			
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].done = true;
	    		this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage - 1, 
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].unlocked
	    		);
	    				
	    		this.game.moveCursorInSlot(0, 0, this.game.pos, 1, enemyIndex);
	    				
	    		this.sprites[enemyIndex].visible = false;
	    				
	    		GameMain.keyRight = true;

                this.game.hintRect.x = this.game.config.cells[0][0].x;
                this.game.hintRect.y = this.game.config.cells[0][0].y;
                this.game.hintRect.width = 20;
                this.game.hintRect.height = 48;
                this.game.config.cells[0][0].spriteId = -1;
                this.game.config.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 3:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.game.pos = this.layers[layerIndex].transition(
	    			this.sprites[enemyIndex].kind, 
	    			this.sprites[enemyIndex].stage - 1, 
	    			0, 
	    			0, 
	    			this.sprites[enemyIndex].unlocked
	    		);
	    				
	    		this.game.moveCursorInSlot(
	    			0, 0, this.game.pos, 1, enemyIndex
	    		);
	    				
	    		this.sprites[enemyIndex].rank -= EnemyManager.hitPower;
	    				
	    		boolean ok = false;
	    		int flags = 0;
	    		
	    		// rank used up
	    		if (this.sprites[enemyIndex].rank <= 0)
	    			ok = true;
	    				
	    		if ((this.sprites[enemyIndex].rank <= 0) 
	    			&& (!this.sprites[enemyIndex].done 
	    			&& (this.sprites[enemyIndex].kind != 2))
	    		)
	    		{
	    			this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage, 
	    				2, 
	    				0, 
	    				this.sprites[enemyIndex].unlocked
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				2, 0, this.game.pos, 1, enemyIndex
	    			);
	    		}
	    				
	    		if (ok)
	    		{
	    			GameMain.nextState = 9;
	    					
	    			MapScene.setBarMode((byte) 3);
	    			
	    			if (GameMain.lives == 2) 
	    				Stage.messageId = 111;
	    			else if (GameMain.lives == 5) 
	    				Stage.messageId = 113;
	    			else if (GameMain.lives == 7) 
	    				Stage.messageId = 115;
	    			else if (GameMain.lives == 9) 
	    				Stage.messageId = 117;
	    			
	    			GameMain.setTextSize(
	    					MapScene.screen.renderer, (byte) 1
	    			);
	    					
	    			MapScene.showMessage(
	    				GameMain.strings[Stage.messageId].getBytes(), false, 160
	    			);
	    		}
	    	}
	    	break;
	    case 4:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    			
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].visible = false;
	    				
	    		this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].kind, 
	    				this.sprites[enemyIndex].stage - 1,
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].unlocked
	    		);
	    					
	    		this.game.moveCursorInSlot(0, 0, this.game.pos, 1, enemyIndex);
	    					
	    		GameMain.keyRight = true;

                this.game.hintRect.x = this.game.config.cells[0][0].x;
                this.game.hintRect.y = this.game.config.cells[0][0].y;
                this.game.hintRect.width = 20;
                this.game.hintRect.height = 48;
                this.game.config.cells[0][0].spriteId = -1;
                this.game.config.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 5:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].kind = 5;
	    		this.sprites[enemyIndex].stage = 0;
	    	}
	    	break;
	    case 6:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].kind];
	    			
	    	this.sprites[enemyIndex].stage++;
	    			
	    	if (this.sprites[enemyIndex].stage >= (byte) boss.frameCount)
	    	{
	    		EnemyManager.hitCount++;
	    				
	    		// set timer
	    		this.sprites[enemyIndex].timestamps[0] = 1000L;
	    				
	    		if (EnemyManager.hitCount >= EnemyManager.hitsNeeded)
	    		{
	    			// second timer gets the reset delay
	    			this.sprites[enemyIndex].timestamps[1] = (long) EnemyManager.resetDelay;
	    					
	    			this.game.pos = this.layers[layerIndex].transition(
	    					this.sprites[enemyIndex].kind,
	    					this.sprites[enemyIndex].stage - 1, 
	    					1, 
	    					0, 
	    					this.sprites[enemyIndex].unlocked
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    					1, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			EnemyManager.hitCount = 0;
	    		}
	    		else
	    		{
	    			this.game.pos = this.layers[layerIndex].transition(
	    					this.sprites[enemyIndex].kind,
	    					this.sprites[enemyIndex].stage - 1, 
	    					0, 
	    					0, 
	    					this.sprites[enemyIndex].unlocked
	    			);
	    							
					this.game.moveCursorInSlot(
						0, 0, this.game.pos, 1, enemyIndex
					);
	    		}
	    	}
	    	break;
	    }
	    
	    updateFrame(enemyIndex);
	}
	
	public void applyMotion(byte enemyIndex)
	{
		byte layerIndex = this.sprites[enemyIndex].row;
		byte enemyKind = this.sprites[enemyIndex].kind;
		byte stage = this.sprites[enemyIndex].stage;

		FrameData frame = this.layers[layerIndex].actions[enemyKind].frames[stage];

		if (this.sprites[enemyIndex].unlocked)
			this.sprites[enemyIndex].position.x -= ((frame.width 
				- this.sprites[enemyIndex].position.width) 
				- this.sprites[enemyIndex].target.x);
		else
			this.sprites[enemyIndex].position.x += this.sprites[enemyIndex].target.x;
		this.sprites[enemyIndex].position.y += this.sprites[enemyIndex].target.y;
		this.sprites[enemyIndex].position.width = frame.width;
		this.sprites[enemyIndex].position.height = frame.height;
	}
	
	public void updateAll()
	{
	    for (byte i = 0; i < this.count; i++)
	    {
	    	if (!this.sprites[i].done)
	    	{
	    		this.sprites[i].timestamps[0] -= (long) GameMain.clock.getDeltaMs();
	    	    if (this.sprites[i].row == 0)
	    	    {
	    	        checkGround(i);
	    	        animate(i);
	    	        updateAi(i);
	    	        setVelocity(i);
	    	        resolveTerrain(i);
	    	        applyMotion(i);
	    	        tryTriggerSwitch(i);
	    	    }
	    	    else
	    	    {
	    	        updateBoss(i);
	    	        updateChase(i);
	    	        setVelocity(i);
	    	        updateBlocked(i);
	    	        applyMotion(i);
	    	        tryTriggerSwitch(i);
	    	    }
	    	}
	    }
	}
	
	public void drawAll()
	{
		for (int i = 0; i < this.count; i++)
		{
			if (!this.sprites[i].done)
			{
				byte layerIndex = this.sprites[i].row;
				byte enemyKind = this.sprites[i].kind;
				byte stage = this.sprites[i].stage;

				FrameData frame = this.layers[layerIndex]
					.actions[enemyKind]
					.frames[stage];

				this.sprites[i].position.width = frame.width;
				this.sprites[i].position.height = frame.height;

				short cxx = (short) (this.sprites[i].position.x 
					- GameMain.cameraX);
				
				short cyy = (short) (this.sprites[i].position.y 
					- GameMain.cameraY);

				if ((sprites[i].row == 1 && this.sprites[i].visible) 
					|| (sprites[i].row == 0)
				)
				if (this.game.isOnScreen(this.sprites[i].position, GameMain.cameraX, GameMain.cameraY) > 0)
				{
					this.layers[layerIndex].drawFrame(
						this.sprites[i].unlocked, 
						enemyKind, 
						stage, 
						cxx, 
						cyy, 
						1
					);
				}
			}
		}
	}
}
