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
			
			this.sprites[i].type = reader.readByte();
			this.sprites[i].aiMode = reader.readByte();
			this.sprites[i].action = reader.readByte();
			
			byte data;
			data = reader.readByte();
			this.sprites[i].flipped = (data == 1) ? true : false;
			
			this.sprites[i].frame = reader.readByte();
			
			data = reader.readByte();
			this.sprites[i].dead = (data == 1) ? true : false;
			
			this.sprites[i].hitPoints = reader.readByte();
			
			reader.skip(5L);
			
			this.sprites[i].bounds.width = reader.readShort();
			this.sprites[i].bounds.height = reader.readShort();

			data = reader.readByte();
			this.sprites[i].visible = (data == 1) ? true : false;
			
			reader.skip(1L);

			sprites[i].hitPoints = 100;
			
			if (this.sprites[i].type == 0)
				this.sprites[i].countdowns = new long[1];
			else if (this.sprites[i].type == 1)
			{
				this.sprites[i].countdowns = new long[2];
				
				if (GameMain.currentLevel == 2)
					this.sprites[i].hitPoints = 25;
					
				if (GameMain.currentLevel == 5)
					this.sprites[i].hitPoints = 50;
					
				if (GameMain.currentLevel == 7)
					this.sprites[i].hitPoints = 75;
			}
			else
				this.sprites[i].countdowns = new long[0];
			
			this.sprites[i].nextAction = this.sprites[i].action;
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
			
			if (this.sprites[i].velocity != null)
				this.sprites[i].velocity = null;
			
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
		byte layerIndex = this.sprites[enemyIndex].type;
		byte enemyKind;

		if (this.sprites[enemyIndex].action == 0)
			this.sprites[enemyIndex].action = this.sprites[enemyIndex].nextAction;
		
		switch (this.sprites[enemyIndex].action)
		{
		case 0:
			enemyKind = this.sprites[enemyIndex].action;
			
			Animation enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].frame++;
			if (this.sprites[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].action = 0;
				this.sprites[enemyIndex].frame = 0;
			}
			break;

		case 1:
			enemyKind = this.sprites[enemyIndex].action;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].frame++;
			if (this.sprites[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].action = 1;
				this.sprites[enemyIndex].frame = 1;
			}
			break;

		case 2:
			enemyKind = this.sprites[enemyIndex].action;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].frame++;
			if (this.sprites[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].action,
					this.sprites[enemyIndex].frame - 1,
					0,
					0,
					this.sprites[enemyIndex].flipped
				);
						
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
				this.sprites[enemyIndex].hitPoints -= EnemyManager.dropPower;
			}
			break;

		case 3:
			enemyKind = this.sprites[enemyIndex].action;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].frame++;
			if (this.sprites[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// set timer
				this.sprites[enemyIndex].countdowns[0] = 1000L;
					
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].action,
					this.sprites[enemyIndex].frame - 1,
					0,
					0,
					this.sprites[enemyIndex].flipped
				);
				
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		case 4:
			enemyKind = this.sprites[enemyIndex].action;
			
			enemyAnim = this.layers[layerIndex].actions[enemyKind];
			
			this.sprites[enemyIndex].frame++;
			if (this.sprites[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				this.sprites[enemyIndex].dead = true;
				this.game.pos = this.layers[layerIndex].transition(
					this.sprites[enemyIndex].action, 
					this.sprites[enemyIndex].frame - 1, 
					0, 
					0, 
					this.sprites[enemyIndex].flipped
				);
							
				this.game.moveCursorInSlot(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		default:
			break;
		}

		if (this.sprites[enemyIndex].hitPoints <= 0)
		{
			if (this.sprites[enemyIndex].action != 4)
			{
				this.sprites[enemyIndex].action = 4;
				this.sprites[enemyIndex].frame = 0;
			}
		}
		
		updateFrame(enemyIndex);
	}
	
	public void setVelocity(byte enemyIndex)
	{
		if (this.sprites[enemyIndex].type == 0)
		{
		    switch (this.sprites[enemyIndex].action)
		    {
		    case 1:
		    	if (this.sprites[enemyIndex].flipped)
		    		this.sprites[enemyIndex].velocity.x = -3;
		    	else
		    		this.sprites[enemyIndex].velocity.x = 3;
				break;
		    }
		}
		else
		{
		    switch (this.sprites[enemyIndex].action)
		    {
		    case 5:
		    	if (this.sprites[enemyIndex].flipped)
		    		this.sprites[enemyIndex].velocity.x = -4;
		    	else
		    		this.sprites[enemyIndex].velocity.x = 4;
		    	break;
		    }
		}
	}
	
	public void updateFrame(byte enemyIndex)
	{
		this.sprites[enemyIndex].velocity = this.layers[this.sprites[enemyIndex].type].getVelocity(
			this.sprites[enemyIndex].action, 
			(short) this.sprites[enemyIndex].frame
		);
		   
		if (this.sprites[enemyIndex].flipped)
			this.sprites[enemyIndex].velocity.x = -this.sprites[enemyIndex].velocity.x;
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

        if ((this.sprites[enemyIndex].action == 0 || this.sprites[enemyIndex].action == 1) 
        	&& this.sprites[enemyIndex].type == 0 || (this.sprites[enemyIndex].action == 0
        	|| this.sprites[enemyIndex].action == 5) && this.sprites[enemyIndex].type == 1)
        {
        	if (cxx > cyy)
        		this.sprites[enemyIndex].flipped = false;
        	else
        		this.sprites[enemyIndex].flipped = true;
        }
    }
    
	public void updateAi(byte enemyIndex)
	{
	    switch (this.sprites[enemyIndex].aiMode)
	    {
	    case 0:
	    	if (this.sprites[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{		
	    			if (this.sprites[enemyIndex].action == 0 || this.sprites[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].nextAction = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.sprites[enemyIndex].nextAction = 1;
	    		}
	    	}
	    	else
	    	{
	    		if (this.sprites[enemyIndex].action == 0 || this.sprites[enemyIndex].action == 1)
	    		{
	    			this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame, 
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].flipped
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    			
	    			this.sprites[enemyIndex].nextAction = 0;
	    		}
	    	}
	    	break;
	    case 1:
	    	if (this.sprites[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.sprites[enemyIndex].action == 0 || this.sprites[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    					
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.sprites[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].nextAction = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.sprites[enemyIndex].nextAction = 1;
	    		}
	    	}
	    	else
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.sprites[enemyIndex].action == 0 || this.sprites[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.sprites[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    						this.sprites[enemyIndex].action, 
	    						this.sprites[enemyIndex].frame, 
	    						0,
	    						0, 
	    						this.sprites[enemyIndex].flipped
	    					);
	    							
	    					this.game.moveCursorInSlot(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.sprites[enemyIndex].nextAction = 0;
	    				}
	    			}
	    			else if (this.sprites[enemyIndex].action == 0)
	    				this.sprites[enemyIndex].nextAction = 1;
	    		}
	    		else
	    		{
	    			if (this.sprites[enemyIndex].action == 0)
	    				this.sprites[enemyIndex].nextAction = 1;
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
					if (this.sprites[enemyIndex].action == 0 
						|| this.sprites[enemyIndex].action == 5
					)
					{
						faceTowardPlayer(enemyIndex);
					
						if (this.sprites[enemyIndex].countdowns[0] <= 0)
						{
							this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
								this.sprites[enemyIndex].action, 
								this.sprites[enemyIndex].frame, 
								0, 
								0, 
								this.sprites[enemyIndex].flipped
							);
								
							this.game.moveCursorInSlot(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.sprites[enemyIndex].nextAction = 6;
						}
						else
						{
							this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
								this.sprites[enemyIndex].action, 
								this.sprites[enemyIndex].frame, 
								0, 
								0, 
								this.sprites[enemyIndex].flipped
							);
								
							this.game.moveCursorInSlot(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.sprites[enemyIndex].nextAction = 0;
						}
					}
				}
				else
				{
					if (this.sprites[enemyIndex].action == 0 
						|| this.sprites[enemyIndex].action == 5
					)
					{
						faceTowardPlayer(enemyIndex);
						this.sprites[enemyIndex].nextAction = 5;
					}
				}
			}
			else
			{
				if (this.sprites[enemyIndex].action == 0
					|| this.sprites[enemyIndex].action == 5
				)
					this.sprites[enemyIndex].nextAction = 5;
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
	        this.sprites[enemyIndex].velocity,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.sprites[enemyIndex].action == 5)
	    		{
	    			int cxx = this.sprites[enemyIndex].position.x;
	    					
	    			this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame, 
	    				0, 
	    				0,
	    				this.sprites[enemyIndex].flipped
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			this.sprites[enemyIndex].position.x = cxx;
	    					
	    			this.sprites[enemyIndex].nextAction = 0;
	        		this.sprites[enemyIndex].velocity.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		if (this.sprites[enemyIndex].action == 5)
	    		{
	    			if (TileMap.hitType == 3 && this.sprites[enemyIndex].flipped == false)
	    				this.sprites[enemyIndex].flipped = true;
	    			else if (TileMap.hitType == 2 && this.sprites[enemyIndex].flipped == true)
	    				this.sprites[enemyIndex].flipped = false;
	    					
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
	        this.sprites[enemyIndex].velocity,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.sprites[enemyIndex].action == 1)
	    		{
	    			int varX = this.sprites[enemyIndex].position.x;
	    					
	    			this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame, 
	    				0,
	    				0,
	    				this.sprites[enemyIndex].flipped
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    					
	    			this.sprites[enemyIndex].position.x = varX;
	    					
	    			this.sprites[enemyIndex].nextAction = 0;
	        		this.sprites[enemyIndex].velocity.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		switch (this.sprites[enemyIndex].aiMode)
	    		{
	    		case 0:
	    			if (this.sprites[enemyIndex].action == 1)
	    			{
	    				int varX = this.sprites[enemyIndex].position.x;
	    						
	    				this.game.pos = this.layers[this.sprites[enemyIndex].type].transition(
	    					this.sprites[enemyIndex].action, 
	    					this.sprites[enemyIndex].frame,
	    					0,
	    					0,
	    					this.sprites[enemyIndex].flipped
	    				);
	    						
	    				this.game.moveCursorInSlot(
	    					0, 0, this.game.pos, 0, enemyIndex
	    				);
	    						
	    				this.sprites[enemyIndex].position.x = varX;
	    						
	    				this.sprites[enemyIndex].nextAction = 0;
	    				this.sprites[enemyIndex].velocity.x = 0;
	    			}
	    			break;
	    		case 1:
	    			if (this.sprites[enemyIndex].action == 1)
	    			{
	    				if (TileMap.hitType == 3 
	    					&& this.sprites[enemyIndex].flipped == false
	    				)
	    					this.sprites[enemyIndex].flipped = true;
	    				else if (TileMap.hitType == 2
	    					&& this.sprites[enemyIndex].flipped == true
	    				)
	    					this.sprites[enemyIndex].flipped = false;
	    						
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
		if (this.sprites[enemyIndex].hitPoints > 0 
			&& this.game.stage.state.energy > 0
			&& !PlayerController.flashing
		)
        {
            if (!PlayerController.draining
                && (((this.sprites[enemyIndex].action == 3 && this.sprites[enemyIndex].frame > 0) 
                && this.sprites[enemyIndex].type == 0) || ((this.sprites[enemyIndex].action == 6 
                && this.sprites[enemyIndex].frame > 0) 
                && this.sprites[enemyIndex].type == 1))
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
                    	this.game.enemies.sprites[enemyIndex].position, rc) == true
                    )
                    {
                        this.game.stage.state.flipped = this.sprites[enemyIndex].flipped == false ? true : false;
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

                        if (GameScreen.getInstance().sounds.has(2))
                            GameScreen.getInstance().sounds.remove(2);
                    }
                }
            }
        }
	}
	
	public void updateBoss(byte enemyIndex)
	{
		byte layerIndex = this.sprites[enemyIndex].type;

		if (this.sprites[enemyIndex].action == 0)
		{
            this.game.pos = this.layers[layerIndex].transition(
                this.sprites[enemyIndex].action, 
                this.sprites[enemyIndex].frame, 
                this.sprites[enemyIndex].nextAction, 
                0, 
                this.sprites[enemyIndex].flipped
            );
            
            this.game.moveCursorInSlot(
                this.sprites[enemyIndex].nextAction, 0, this.game.pos, 1, enemyIndex
            );		
		}
        
		if (this.sprites[enemyIndex].action == 1)
		{
            this.sprites[enemyIndex].countdowns[1] -= (long) GameMain.clock.getDeltaMs();
            
            if (this.sprites[enemyIndex].countdowns[1] <= 0)
            {
                this.sprites[enemyIndex].nextAction = 0;
                
                this.game.pos = this.layers[layerIndex].transition(
                    this.sprites[enemyIndex].action, 
                    this.sprites[enemyIndex].frame, 
                    this.sprites[enemyIndex].nextAction, 
                    0, 
                    this.sprites[enemyIndex].flipped
                );
                
                this.game.moveCursorInSlot(
                    this.sprites[enemyIndex].nextAction, 0, this.game.pos, 1, enemyIndex
                );
            }
		}
        
	    switch (this.sprites[enemyIndex].action)
	    {
	    case 0:
	    	Animation boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    			
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].action = 0;
	    		this.sprites[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 1:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].action = 1;
	    		this.sprites[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 2:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    
	    	if (this.sprites[enemyIndex].frame == 1)
	    	{
	    		GameScreen.getInstance().stopSound();
	    		GameScreen.getInstance().playSound((byte) 6);
	    	}
	    			
	    	this.sprites[enemyIndex].frame++;
	    			
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].dead = true;
	    		this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame - 1, 
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].flipped
	    		);
	    				
	    		this.game.moveCursorInSlot(0, 0, this.game.pos, 1, enemyIndex);
	    				
	    		this.sprites[enemyIndex].visible = false;
	    				
	    		GameMain.keyRight = true;

                this.game.hintRect.x = this.game.objects.cells[0][0].x;
                this.game.hintRect.y = this.game.objects.cells[0][0].y;
                this.game.hintRect.width = 20;
                this.game.hintRect.height = 48;
                this.game.objects.cells[0][0].spriteId = -1;
                this.game.objects.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 3:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.game.pos = this.layers[layerIndex].transition(
	    			this.sprites[enemyIndex].action, 
	    			this.sprites[enemyIndex].frame - 1, 
	    			0, 
	    			0, 
	    			this.sprites[enemyIndex].flipped
	    		);
	    				
	    		this.game.moveCursorInSlot(
	    			0, 0, this.game.pos, 1, enemyIndex
	    		);
	    				
	    		this.sprites[enemyIndex].hitPoints -= EnemyManager.hitPower;
	    				
	    		boolean ok = false;
	    		int flags = 0;
	    		
	    		// rank used up
	    		if (this.sprites[enemyIndex].hitPoints <= 0)
	    			ok = true;
	    				
	    		if ((this.sprites[enemyIndex].hitPoints <= 0) 
	    			&& (!this.sprites[enemyIndex].dead 
	    			&& (this.sprites[enemyIndex].action != 2))
	    		)
	    		{
	    			this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame, 
	    				2, 
	    				0, 
	    				this.sprites[enemyIndex].flipped
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    				2, 0, this.game.pos, 1, enemyIndex
	    			);
	    		}
	    				
	    		if (ok)
	    		{
	    			GameMain.nextState = 9;
	    					
	    			MapScene.setBarMode((byte) 3);
	    			
	    			if (GameMain.currentLevel == 2) 
	    				Stage.messageId = 111;
	    			else if (GameMain.currentLevel == 5) 
	    				Stage.messageId = 113;
	    			else if (GameMain.currentLevel == 7) 
	    				Stage.messageId = 115;
	    			else if (GameMain.currentLevel == 9) 
	    				Stage.messageId = 117;
	    			
	    			GameMain.setTextSize(
	    					MapScene.messagePanel.renderer, (byte) 1
	    			);
	    					
	    			MapScene.showMessage(
	    				GameMain.strings[Stage.messageId].getBytes(), false, 160
	    			);
	    		}
	    	}
	    	break;
	    case 4:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    			
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].visible = false;
	    				
	    		this.game.pos = this.layers[layerIndex].transition(
	    				this.sprites[enemyIndex].action, 
	    				this.sprites[enemyIndex].frame - 1,
	    				0, 
	    				0, 
	    				this.sprites[enemyIndex].flipped
	    		);
	    					
	    		this.game.moveCursorInSlot(0, 0, this.game.pos, 1, enemyIndex);
	    					
	    		GameMain.keyRight = true;

                this.game.hintRect.x = this.game.objects.cells[0][0].x;
                this.game.hintRect.y = this.game.objects.cells[0][0].y;
                this.game.hintRect.width = 20;
                this.game.hintRect.height = 48;
                this.game.objects.cells[0][0].spriteId = -1;
                this.game.objects.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 5:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		this.sprites[enemyIndex].action = 5;
	    		this.sprites[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 6:
	    	boss = this.layers[layerIndex].actions[this.sprites[enemyIndex].action];
	    			
	    	this.sprites[enemyIndex].frame++;
	    			
	    	if (this.sprites[enemyIndex].frame >= (byte) boss.frameCount)
	    	{
	    		EnemyManager.hitCount++;
	    				
	    		// set timer
	    		this.sprites[enemyIndex].countdowns[0] = 1000L;
	    				
	    		if (EnemyManager.hitCount >= EnemyManager.hitsNeeded)
	    		{
	    			// second timer gets the reset delay
	    			this.sprites[enemyIndex].countdowns[1] = (long) EnemyManager.resetDelay;
	    					
	    			this.game.pos = this.layers[layerIndex].transition(
	    					this.sprites[enemyIndex].action,
	    					this.sprites[enemyIndex].frame - 1, 
	    					1, 
	    					0, 
	    					this.sprites[enemyIndex].flipped
	    			);
	    					
	    			this.game.moveCursorInSlot(
	    					1, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			EnemyManager.hitCount = 0;
	    		}
	    		else
	    		{
	    			this.game.pos = this.layers[layerIndex].transition(
	    					this.sprites[enemyIndex].action,
	    					this.sprites[enemyIndex].frame - 1, 
	    					0, 
	    					0, 
	    					this.sprites[enemyIndex].flipped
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
		byte layerIndex = this.sprites[enemyIndex].type;
		byte enemyKind = this.sprites[enemyIndex].action;
		byte stage = this.sprites[enemyIndex].frame;

		FrameData frame = this.layers[layerIndex].actions[enemyKind].frames[stage];

		if (this.sprites[enemyIndex].flipped)
			this.sprites[enemyIndex].position.x -= ((frame.width 
				- this.sprites[enemyIndex].position.width) 
				- this.sprites[enemyIndex].velocity.x);
		else
			this.sprites[enemyIndex].position.x += this.sprites[enemyIndex].velocity.x;
		this.sprites[enemyIndex].position.y += this.sprites[enemyIndex].velocity.y;
		this.sprites[enemyIndex].position.width = frame.width;
		this.sprites[enemyIndex].position.height = frame.height;
	}
	
	public void updateAll()
	{
	    for (byte i = 0; i < this.count; i++)
	    {
	    	if (!this.sprites[i].dead)
	    	{
	    		this.sprites[i].countdowns[0] -= (long) GameMain.clock.getDeltaMs();
	    	    if (this.sprites[i].type == 0)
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
			if (!this.sprites[i].dead)
			{
				byte layerIndex = this.sprites[i].type;
				byte enemyKind = this.sprites[i].action;
				byte stage = this.sprites[i].frame;

				FrameData frame = this.layers[layerIndex]
					.actions[enemyKind]
					.frames[stage];

				this.sprites[i].position.width = frame.width;
				this.sprites[i].position.height = frame.height;

				short cxx = (short) (this.sprites[i].position.x 
					- GameMain.cameraX);
				
				short cyy = (short) (this.sprites[i].position.y 
					- GameMain.cameraY);

				if ((sprites[i].type == 1 && this.sprites[i].visible) 
					|| (sprites[i].type == 0)
				)
				if (this.game.isOnScreen(this.sprites[i].position, GameMain.cameraX, GameMain.cameraY) > 0)
				{
					this.layers[layerIndex].drawFrame(
						this.sprites[i].flipped, 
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
