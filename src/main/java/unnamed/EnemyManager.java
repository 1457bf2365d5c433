/*
 * Keeps every enemy of the current level as a ProgressRecord, fills these records from a binary
 * resource, and loads the animation sets the records draw from: slot 0 for ordinary enemies (type
 * 0) and slot 1 for bosses (type 1). The record's type is used directly as the slot index, so only
 * types 0 and 1 can be animated, moved or drawn. Each tick, updateAll runs one fixed chain of
 * steps for each living record. Type 0 goes through sight, animation, AI, speed, terrain, motion
 * and the hit test. Type 1 goes through the boss state machine, chase, speed, wall check, motion
 * and the hit test. AI steps do not switch actions directly: they store nextAction, and the
 * animation step applies it on a later tick when the record is back in action 0. The static damage
 * and stun counters are shared by every boss, and game.pos carries the result of each transition
 * call into the setEnemyAction call that follows it.
 */
package unnamed;

public class EnemyManager implements Updatable
{
	/**
	 * Owning game object; it supplies the player, the scratch position game.pos, setEnemyAction,
	 * the exit rectangle and the object grid that boss defeat rewrites.
	 */
	GameMain game;
	
	/**
	 * Number of records read by loadRecords; updateAll, drawAll and clearRecords all loop up to
	 * this value, so it has to match the length of records.
	 */
	int count;
	public ProgressRecord[] records; // enemy records of the current level
	/**
	 * Supplies the shorts and bytes that loadRecords consumes, in the fixed field order given
	 * there.
	 */
	DataReader reader;

	public AnimationSet[] animationSets; // the animations of the enemies (0) and of the boss (1)
	/**
	 * Subtracted from an ordinary enemy's hit points each time its action 2 finishes; setLevel
	 * sets it to 100, which equals the 100 hit points loadRecords gives every type 0 record, so
	 * one such hit reaches zero.
	 */
	public static int enemyDamage;
	/**
	 * Subtracted from a boss's hit points each time boss action 3 finishes in updateBoss.
	 */
	public static int bossDamage;
	/**
	 * Counts finished boss action 6 animations; it is static, so all bosses share it. setLevel
	 * resets it on boss levels, and updateBoss resets it when it reaches attacksToStun.
	 */
	public static int bossAttacks;
	/**
	 * Number of finished boss attacks that sends the boss into action 1; setLevel sets it to 2, 3,
	 * 4 or 5 for levels 2, 5, 7 and 9.
	 */
	public static int attacksToStun;
	/**
	 * Loaded into the boss's second countdown when it enters action 1; it counts down in the units
	 * of GameMain.clock.getDeltaMs().
	 */
	public static int stunTime;
	
    /**
     * Both animation slots start empty; setLevel must fill slot 0 (and slot 1 on boss levels)
     * before animate, updateBoss or drawAll index them.
     */
    public EnemyManager(GameMain base)
    {
    	this.reader = new DataReader();
    	this.game = base;
    	this.animationSets = new AnimationSet[2];
    }
    
	/* 
	 * Reads the enemy records of a level: the number of enemies, then for each one
	 * its box, type, AI mode, action, facing, frame, dead flag, hit points, bounds size and
	 * visibility. Bosses (type 1) get a second timer and hit points that depend on the level.
	 */
	
	public void loadRecords(int resourceId)
	{
		Resources.getLength(resourceId);

		short i;
		
		// The record count is a short that comes before all the records, and the array is sized
		// from it. Each record then takes 26 bytes: 8 for the box, 7 single bytes, 5 skipped, 4
		// for the bounds, 1 for visibility and 1 skipped. A resource with 3 enemies therefore
		// spans 2 + 3 * 26 = 80 bytes.
		this.count = reader.readShort();
		this.records = new ProgressRecord[this.count];

		for (i = 0; i < count; i++) 
		{
			this.records[i] = new ProgressRecord();

			// The four shorts come in x, y, width, height order; reading them in another order
			// would shift every later field of every record.
			this.records[i].position.x = reader.readShort();
			this.records[i].position.y = reader.readShort();
			this.records[i].position.width = reader.readShort();
			this.records[i].position.height = reader.readShort();
			
			this.records[i].type = reader.readByte();
			this.records[i].aiMode = reader.readByte();
			this.records[i].action = reader.readByte();
			
			// Only the exact value 1 counts as true; 0, 2 or any other byte reads as false.
			byte flag;
			flag = reader.readByte();
			this.records[i].flipped = (flag == 1);
			
			this.records[i].frame = reader.readByte();
			
			flag = reader.readByte();
			this.records[i].dead = (flag == 1);
			
			this.records[i].hitPoints = reader.readByte();
			
			// These five bytes are read past and not stored, but they must still be consumed to
			// stay aligned with the next field.
			reader.skip(5L);
			
			this.records[i].bounds.width = reader.readShort();
			this.records[i].bounds.height = reader.readShort();

			flag = reader.readByte();
			this.records[i].visible = (flag == 1);
			
			reader.skip(1L);

			// The hit points byte read above is overwritten here, so every record starts at 100.
			// Bosses then get 25, 50 or 75 on levels 2, 5 and 7; a boss on any other level, level
			// 9 included, keeps 100.
			records[i].hitPoints = 100;
			
			// The number of countdown slots depends on type. Type 0 gets one slot, the attack
			// cooldown. Type 1 gets a second slot for the action 1 timer in updateBoss. Any other
			// type gets none, yet updateAll decrements countdowns[0] for every living record.
			if (this.records[i].type == 0)
				this.records[i].countdowns = new long[1];
			else if (this.records[i].type == 1)
			{
				this.records[i].countdowns = new long[2];
				
				if (GameMain.currentLevel == 2)
					this.records[i].hitPoints = 25;
					
				if (GameMain.currentLevel == 5)
					this.records[i].hitPoints = 50;
					
				if (GameMain.currentLevel == 7)
					this.records[i].hitPoints = 75;
			}
			else
				this.records[i].countdowns = new long[0];
			
			// Starting nextAction equal to the loaded action means animate's idle handoff on the
			// first tick keeps the loaded action.
			this.records[i].nextAction = this.records[i].action;
		}
	}

	/**
	 * For each filled slot, frees the frames and images, then empties the slot. Empty slots are
	 * skipped, so a second call changes nothing.
	 */
	public void releaseAnimations()
	{
		for (int i = 0; i < 2; i++)
		{
			if (this.animationSets[i] != null)
			{
				this.animationSets[i].freeFrames();
				this.animationSets[i].freeImages();
				this.animationSets[i] = null;
			}
		}
	}
	
	/**
	 * Drops each record's rectangles and then the record itself, and finally the array. count
	 * keeps its value while records becomes null, so loadRecords has to run again before any
	 * method that indexes records.
	 */
	public void clearRecords()
	{
		for (short i = 0; i < this.count; i++)
		{
			if (this.records[i].position != null)
				this.records[i].position = null;
			
			if (this.records[i].bounds != null)
				this.records[i].bounds = null;
			
			if (this.records[i].velocity != null)
				this.records[i].velocity = null;
			
			if (this.records[i] != null)
				this.records[i] = null;
		}
		
		if (this.records != null)
			this.records = null;
	}

	/**
	 * Maps the four boss levels to palette banks: 2 to 0, 5 to 1, 7 to 2, 9 to 3. Level 7, for
	 * example, selects bank 2. Only these levels touch slot 1, because only they load a boss set
	 * in setLevel; any other level changes no palette.
	 */
	private void setBossPalette(byte level)
	{
		int palette = 0;
		boolean noBoss = true;

		switch (level) 
		{
		case 2:
			palette = 0;
			noBoss = false;
			break;
		case 5:
			palette = 1;
			noBoss = false;
			break;
		case 7:
			palette = 2;
			noBoss = false;
			break;
		case 9:
			palette = 3;
			noBoss = false;
			break;

		default:
			break;
		}
		
		if (!noBoss)
			this.animationSets[1].images[0].setPaletteBank(palette);
	}
	
	/**
	 * Every level from 0 to 9 loads the same ordinary enemy set into slot 0 and sets enemyDamage
	 * to 100. Levels 2, 5, 7 and 9 also load the boss set into slot 1 and set up the stun
	 * counters. A level outside 0 to 9 loads nothing. Non-boss levels leave slot 1 as it was.
	 */
	public void setLevel(byte level)
	{
		switch (level)
		{
		case 0:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 1:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 2:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			this.animationSets[1] = new AnimationSet(game);
			this.animationSets[1].load(
				9216,
				9218,
				1
			);
			// The number of attacks needed before the boss enters action 1 rises with the boss
			// level. Level 2 needs 2, so the boss enters action 1 after every second finished
			// action 6; level 9 needs 5.
			EnemyManager.bossAttacks = 0;
			EnemyManager.attacksToStun = 2;
			EnemyManager.stunTime = 6000;
			break;
		case 3:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 4:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 5:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			this.animationSets[1] = new AnimationSet(game);
			this.animationSets[1].load(
				9216,
				9218,
				1
			);
			EnemyManager.bossAttacks = 0;
			EnemyManager.attacksToStun = 3;
			EnemyManager.stunTime = 6000;
			break;
		case 6:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 7:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			this.animationSets[1] = new AnimationSet(game);
			this.animationSets[1].load(
				9216,
				9218,
				1
			);
			EnemyManager.bossAttacks = 0;
			EnemyManager.attacksToStun = 4;
			EnemyManager.stunTime = 6000;
			break;
		case 8:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168,
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			break;
		case 9:
			this.animationSets[0] = new AnimationSet(game);
			this.animationSets[0].load(
				7168, 
				7169,
				1
			);
			EnemyManager.enemyDamage = 100;
			this.animationSets[1] = new AnimationSet(game);
			this.animationSets[1].load(
				9216, 
				9218, 
				1
			);
			EnemyManager.bossAttacks = 0;
			EnemyManager.attacksToStun = 5;
			EnemyManager.stunTime = 6000;
			break;

		default:
			break;
		}

		// The palette must be set after slot 1 is loaded above, because setBossPalette writes into
		// the newly loaded boss images.
		setBossPalette(level);
	}
	
	/**
	 * Advances an ordinary enemy's animation by one frame and handles what happens when its
	 * current action ends. It then forces action 4 once hit points are used up, and refreshes
	 * velocity for the resulting action and frame.
	 */
	public void animate(byte enemyIndex)
	{
		byte layerIndex = this.records[enemyIndex].type;
		byte action;

		// Action 0 is the handoff point: the action that updateAi stored in nextAction on an
		// earlier tick only starts here, once the enemy is back in action 0.
		if (this.records[enemyIndex].action == 0)
			this.records[enemyIndex].action = this.records[enemyIndex].nextAction;
		
		// Each case increments frame first and then compares it with frameCount. The transition
		// calls pass frame - 1 because frame is already one past the last valid index; with 6
		// frames, frame becomes 6 and index 5 is passed.
		switch (this.records[enemyIndex].action)
		{
		case 0:
			action = this.records[enemyIndex].action;
			
			Animation enemyAnim = this.animationSets[layerIndex].actions[action];
			
			this.records[enemyIndex].frame++;
			if (this.records[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// Action 0 loops from frame 0.
				this.records[enemyIndex].action = 0;
				this.records[enemyIndex].frame = 0;
			}
			break;

		case 1:
			action = this.records[enemyIndex].action;
			
			enemyAnim = this.animationSets[layerIndex].actions[action];
			
			this.records[enemyIndex].frame++;
			if (this.records[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// Action 1 loops from frame 1, not frame 0, so frame 0 of that animation plays
				// only when the action is first entered.
				this.records[enemyIndex].action = 1;
				this.records[enemyIndex].frame = 1;
			}
			break;

		case 2:
			action = this.records[enemyIndex].action;
			
			enemyAnim = this.animationSets[layerIndex].actions[action];
			
			this.records[enemyIndex].frame++;
			if (this.records[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// At the end of action 2 the enemy returns to action 0 and loses enemyDamage hit
				// points. With 100 hit points and damage 100 it drops to 0, and the check below
				// then switches it to action 4.
				this.game.pos = this.animationSets[layerIndex].transition(
					this.records[enemyIndex].action,
					this.records[enemyIndex].frame - 1,
					0,
					0,
					this.records[enemyIndex].flipped
				);
						
				this.game.setEnemyAction(
					0, 0, this.game.pos, 0, enemyIndex
				);
				this.records[enemyIndex].hitPoints -= EnemyManager.enemyDamage;
			}
			break;

		case 3:
			action = this.records[enemyIndex].action;
			
			enemyAnim = this.animationSets[layerIndex].actions[action];
			
			this.records[enemyIndex].frame++;
			if (this.records[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// set timer
				this.records[enemyIndex].countdowns[0] = 1000L;
					
				// The 1000 cooldown set just above blocks updateAi from choosing action 3 again
				// until updateAll has counted countdowns[0] back down to 0 or below.
				this.game.pos = this.animationSets[layerIndex].transition(
					this.records[enemyIndex].action,
					this.records[enemyIndex].frame - 1,
					0,
					0,
					this.records[enemyIndex].flipped
				);
				
				this.game.setEnemyAction(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		case 4:
			action = this.records[enemyIndex].action;
			
			enemyAnim = this.animationSets[layerIndex].actions[action];
			
			this.records[enemyIndex].frame++;
			if (this.records[enemyIndex].frame >= (byte) enemyAnim.frameCount)
			{
				// Setting dead makes updateAll and drawAll skip this record from then on, so its
				// final transition to action 0 never plays.
				this.records[enemyIndex].dead = true;
				this.game.pos = this.animationSets[layerIndex].transition(
					this.records[enemyIndex].action, 
					this.records[enemyIndex].frame - 1, 
					0, 
					0, 
					this.records[enemyIndex].flipped
				);
							
				this.game.setEnemyAction(
					0, 0, this.game.pos, 0, enemyIndex
				);
			}
			break;

		default:
			break;
		}

		// The action != 4 guard keeps this from restarting action 4 at frame 0 on every tick while
		// that animation is still playing.
		if (this.records[enemyIndex].hitPoints <= 0)
		{
			if (this.records[enemyIndex].action != 4)
			{
				this.records[enemyIndex].action = 4;
				this.records[enemyIndex].frame = 0;
			}
		}
		
		updateFrame(enemyIndex);
	}
	
	/**
	 * Replaces only the horizontal speed, and only while the record is in its walking action:
	 * action 1 for type 0 at speed 3, action 5 for type 1 at speed 4. The value is negative when
	 * flipped. In other actions the velocity stays as updateFrame read it from the animation. The
	 * velocity object must already exist, which the earlier updateFrame calls in updateAll ensure.
	 */
	public void setVelocity(byte enemyIndex)
	{
		if (this.records[enemyIndex].type == 0)
		{
		    switch (this.records[enemyIndex].action)
		    {
		    case 1:
		    	if (this.records[enemyIndex].flipped)
		    		this.records[enemyIndex].velocity.x = -3;
		    	else
		    		this.records[enemyIndex].velocity.x = 3;
				break;
		    }
		}
		else
		{
		    switch (this.records[enemyIndex].action)
		    {
		    case 5:
		    	if (this.records[enemyIndex].flipped)
		    		this.records[enemyIndex].velocity.x = -4;
		    	else
		    		this.records[enemyIndex].velocity.x = 4;
		    	break;
		    }
		}
	}
	
	/**
	 * Replaces velocity with the value the animation set stores for the current action and frame,
	 * then mirrors x when the record faces left. An animation x of 2 becomes -2 when flipped.
	 */
	public void updateFrame(byte enemyIndex)
	{
		this.records[enemyIndex].velocity = this.animationSets[this.records[enemyIndex].type].getVelocity(
			this.records[enemyIndex].action, 
			this.records[enemyIndex].frame
		);
		   
		if (this.records[enemyIndex].flipped)
			this.records[enemyIndex].velocity.x = -this.records[enemyIndex].velocity.x;
	}
    
    /**
     * Sets visible, which updateAi reads. The enemy can see the player only when its top edge lies
     * within the player's vertical span and every tile column from the enemy's centre column to
     * the player's, both ends included, passes the tile test below.
     */
    public void checkSight(byte enemyIndex)
    {
    	boolean clearPath;
    	int tileW;

    	int enemyY = this.records[enemyIndex].position.y;
    	
    	int playerTop = this.game.player.state.box.y;
    	int playerBottom = this.game.player.state.box.y + this.game.player.state.box.height;
    	
    	if (enemyY >= playerTop && enemyY <= playerBottom)
    	{
    		PlayerController player = this.game.player;
    		Rect rc = player.state.box;

    		int centerX = rc.x + (rc.width >> 1);
    		tileW = TileMap.tileWidth;
    		
    		rc = this.records[enemyIndex].position;
    		
    		// row is the tile row holding the enemy's bottom edge, and row - 1 is the row above
    		// it. With y 64, height 32 and tile height 16, row is 6 and the row above is 5.
    		int row = (enemyY + rc.height) / TileMap.tileHeight;
    		// Columns come from horizontal centres; a player centre at x 100 with tile width 16
    		// falls in column 6.
    		int playerCol = centerX / tileW;
    		
    		centerX = rc.x + (rc.width >> 1);
    		int enemyCol = centerX / tileW;
    		
    		int rightCol = enemyCol;
    		int leftCol = playerCol;
    		
    		// The two columns are ordered so that the loop can step down from the larger one to
    		// the smaller one, whichever side the player is on.
    		if (playerCol > enemyCol)
    		{
    			rightCol = playerCol;
    			leftCol = enemyCol;
    		}
    		
    		clearPath = true;
    		
    		// every tile between the enemy and the player must be solid ground without hazards above it
    		for (int j = rightCol; j >= leftCol; j--)
    		{
    			byte ground = TileMap.getLowByte(TileMap.tileTerrain[row][j]);
    			byte above = TileMap.getHighByte(TileMap.tileTerrain[row - 1][j]);
    			
    			if ((ground & TileMap.flagDown) == TileMap.flagDown)
    			{
    				if (above == 2 || above == 3)
    				{
    					clearPath = false;
    					break;
    				}
    			}
    			else
    			{
    				clearPath = false;
    				break;
    			}	
    		}
    		
    		this.records[enemyIndex].visible = clearPath;
    	}
    	else
    		this.records[enemyIndex].visible = false;
    }
    
    /**
     * True when the horizontal centres are at most two tile widths apart and the vertical extents
     * overlap. With tile width 16, centres at 100 and 70 are 30 apart, which is within 32. The
     * helper rectangles use x 0 and width 1, so intersects compares only their y ranges; the short
     * casts truncate coordinates outside the short range.
     */
    public boolean isPlayerInRange(byte enemyIndex)
    {
        int playerX = this.game.player.state.box.x + (this.game.player.state.box.width >> 1);
        int enemyX = this.records[enemyIndex].position.x + (this.records[enemyIndex].position.width >> 1);
        
        Rect playerSpan = new Rect();
        Rect enemySpan = new Rect();
        
        playerSpan.x = 0;
        playerSpan.y = (short) this.game.player.state.box.y;
        playerSpan.width = 1;
        playerSpan.height = (short) this.game.player.state.box.height;
        
        enemySpan.x = 0;
        enemySpan.y = (short) this.records[enemyIndex].position.y;
        enemySpan.width = 1;
        enemySpan.height = (short) this.records[enemyIndex].position.height;
        
        boolean overlapping = GameMain.intersects(playerSpan, enemySpan);
        
        playerSpan = null;
        enemySpan = null;
        
        return Math.abs(playerX - enemyX) <= (2 * TileMap.tileWidth) && overlapping;
    }
    
    /**
     * Turns the record toward the player only while it is in action 0 or its walking action (1 for
     * type 0, 5 for type 1), so other animations keep their facing. && binds tighter than ||, so
     * the condition reads as the type 0 case or the type 1 case. When both centres are equal the
     * record ends up flipped.
     */
    public void faceTowardPlayer(byte enemyIndex)
    {
        int playerX = this.game.player.state.box.x + (this.game.player.state.box.width >> 1);
        int enemyX = this.records[enemyIndex].position.x + (this.records[enemyIndex].position.width >> 1);

        if ((this.records[enemyIndex].action == 0 || this.records[enemyIndex].action == 1) 
        	&& this.records[enemyIndex].type == 0 || (this.records[enemyIndex].action == 0
        	|| this.records[enemyIndex].action == 5) && this.records[enemyIndex].type == 1)
        {
        	if (playerX > enemyX)
        		this.records[enemyIndex].flipped = false;
        	else
        		this.records[enemyIndex].flipped = true;
        }
    }
    
	/**
	 * Chooses the next action for an ordinary enemy; the choice takes effect when animate next
	 * hands over from action 0. In both modes, a visible enemy in range that is idle or walking
	 * turns toward the player and switches to action 0 at once. It then stores action 3 if its
	 * cooldown has run out, or 0 if not. A visible enemy out of range turns toward the player and
	 * stores action 1.
	 */
	public void updateAi(byte enemyIndex)
	{
	    switch (this.records[enemyIndex].aiMode)
	    {
	    case 0:
	    	if (this.records[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{		
	    			if (this.records[enemyIndex].action == 0 || this.records[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.records[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    					
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.records[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    					
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.records[enemyIndex].nextAction = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.records[enemyIndex].nextAction = 1;
	    		}
	    	}
	    	else
	    	{
	    		// Mode 0 stops a walking enemy as soon as it loses sight of the player.
	    		if (this.records[enemyIndex].action == 0 || this.records[enemyIndex].action == 1)
	    		{
	    			this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame, 
	    				0, 
	    				0, 
	    				this.records[enemyIndex].flipped
	    			);
	    					
	    			this.game.setEnemyAction(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    			
	    			this.records[enemyIndex].nextAction = 0;
	    		}
	    	}
	    	break;
	    case 1:
	    	if (this.records[enemyIndex].visible)
	    	{
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.records[enemyIndex].action == 0 || this.records[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.records[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    					
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    					
	    					this.records[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    							
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.records[enemyIndex].nextAction = 0;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			faceTowardPlayer(enemyIndex);
	    			this.records[enemyIndex].nextAction = 1;
	    		}
	    	}
	    	else
	    	{
	    		// Mode 1 can still attack when the player is in range but not visible, and
	    		// otherwise keeps walking: an idle enemy stores action 1 again.
	    		if (isPlayerInRange(enemyIndex))
	    		{
	    			if (this.records[enemyIndex].action == 0 || this.records[enemyIndex].action == 1)
	    			{
	    				faceTowardPlayer(enemyIndex);
	    						
	    				if (this.records[enemyIndex].countdowns[0] <= 0)
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0, 
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    							
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.records[enemyIndex].nextAction = 3;
	    				}
	    				else
	    				{
	    					this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    						this.records[enemyIndex].action, 
	    						this.records[enemyIndex].frame, 
	    						0,
	    						0, 
	    						this.records[enemyIndex].flipped
	    					);
	    							
	    					this.game.setEnemyAction(
	    						0, 0, this.game.pos, 0, enemyIndex
	    					);
	    							
	    					this.records[enemyIndex].nextAction = 0;
	    				}
	    			}
	    			else if (this.records[enemyIndex].action == 0)
	    				this.records[enemyIndex].nextAction = 1;
	    		}
	    		else
	    		{
	    			if (this.records[enemyIndex].action == 0)
	    				this.records[enemyIndex].nextAction = 1;
	    		}
	    	}
	    	break;
	    }
	    
	    updateFrame(enemyIndex);
    }
	
	/**
	 * Chooses the boss's next action; updateBoss applies it on a later tick when the boss is in
	 * action 0. Nothing happens unless visible is set. For bosses, visible comes from loadRecords
	 * and is cleared by updateBoss, because checkSight runs only for type 0.
	 */
	public void updateChase(byte enemyIndex)
	{
		if (this.records[enemyIndex].visible)
		{
			Rect playerSpan = new Rect();
			Rect enemySpan = new Rect();
			
			playerSpan.x = 0;
			playerSpan.y = (short) this.game.player.state.box.y;
			playerSpan.width = 1;
			playerSpan.height = (short) this.game.player.state.box.height;
			
			enemySpan.x = 0;
			enemySpan.y = (short) this.records[enemyIndex].position.y;
			enemySpan.width = 1;
			enemySpan.height = (short) this.records[enemyIndex].position.height;
			
			// This is the same vertical test isPlayerInRange makes, so when it fails,
			// isPlayerInRange would fail as well.
			boolean overlapping = GameMain.intersects(playerSpan, enemySpan);
			
			playerSpan = null;
			enemySpan = null;

			if (overlapping)
			{
				if (isPlayerInRange(enemyIndex))
				{
					if (this.records[enemyIndex].action == 0 
						|| this.records[enemyIndex].action == 5
					)
					{
						faceTowardPlayer(enemyIndex);
					
						// When the cooldown has run out, the boss switches to action 0 now and
						// queues attack action 6. Otherwise it switches to action 0 and queues
						// action 0 again.
						if (this.records[enemyIndex].countdowns[0] <= 0)
						{
							this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
								this.records[enemyIndex].action, 
								this.records[enemyIndex].frame, 
								0, 
								0, 
								this.records[enemyIndex].flipped
							);
								
							this.game.setEnemyAction(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.records[enemyIndex].nextAction = 6;
						}
						else
						{
							this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
								this.records[enemyIndex].action, 
								this.records[enemyIndex].frame, 
								0, 
								0, 
								this.records[enemyIndex].flipped
							);
								
							this.game.setEnemyAction(
								0, 0, this.game.pos, 1, enemyIndex
							);
								
							this.records[enemyIndex].nextAction = 0;
						}
					}
				}
				else
				{
					// A boss in line with the player but too far away turns toward the player and
					// queues running (action 5).
					if (this.records[enemyIndex].action == 0 
						|| this.records[enemyIndex].action == 5
					)
					{
						faceTowardPlayer(enemyIndex);
						this.records[enemyIndex].nextAction = 5;
					}
				}
			}
			else
			{
				// When the player is above or below, the boss keeps running without turning.
				if (this.records[enemyIndex].action == 0
					|| this.records[enemyIndex].action == 5
				)
					this.records[enemyIndex].nextAction = 5;
			}
		}
	}
	
	/**
	 * Handles a running boss meeting an obstacle. The collision scan is given a copy of the
	 * position box, so the record's own rectangle is not passed to TileMap. Only hit types 2 and 3
	 * from TileMap.hitType trigger a response.
	 */
	public void updateBlocked(byte enemyIndex)
	{
	    Rect box = new Rect();
	    
	    box.x = this.records[enemyIndex].position.x;
	    box.y = this.records[enemyIndex].position.y;
	    box.width = this.records[enemyIndex].position.width;
	    box.height = this.records[enemyIndex].position.height;
	    
	    TileMap.scanCollisions(
	        box,
	        this.records[enemyIndex].velocity,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.records[enemyIndex].action == 5)
	    		{
	    			// x is saved before the transition and restored afterwards, so stopping keeps
	    			// the boss at the same horizontal position it had before the call.
	    			int savedX = this.records[enemyIndex].position.x;
	    					
	    			this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame, 
	    				0, 
	    				0,
	    				this.records[enemyIndex].flipped
	    			);
	    					
	    			this.game.setEnemyAction(
	    				0, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			this.records[enemyIndex].position.x = savedX;
	    					
	    			this.records[enemyIndex].nextAction = 0;
	        		this.records[enemyIndex].velocity.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		if (this.records[enemyIndex].action == 5)
	    		{
	    			// The boss turns away from the side it hit. Hit type 3 while facing right (not
	    			// flipped) makes it flip; hit type 2 while flipped unflips it. setVelocity
	    			// then gives the speed the new sign, so +4 becomes -4 after turning.
	    			if (TileMap.hitType == 3 && !this.records[enemyIndex].flipped)
	    				this.records[enemyIndex].flipped = true;
	    			else if (TileMap.hitType == 2 && this.records[enemyIndex].flipped)
	    				this.records[enemyIndex].flipped = false;
	    					
	    			setVelocity(enemyIndex);
	    		}
	    	}
	    }
	}
	
	/**
	 * The same obstacle handling for ordinary enemies, which walk in action 1. With the player in
	 * range, the enemy stops. Otherwise mode 0 stops at the obstacle and mode 1 turns around.
	 */
	public void resolveTerrain(byte enemyIndex)
	{
	    Rect box = new Rect();
	    
	    box.x = this.records[enemyIndex].position.x;
	    box.y = this.records[enemyIndex].position.y;
	    box.width = this.records[enemyIndex].position.width;
	    box.height = this.records[enemyIndex].position.height;
	    
	    TileMap.scanCollisions(
	        box,
	        this.records[enemyIndex].velocity,
	        3
	    );
	    
	    if (TileMap.hitType == 3 || TileMap.hitType == 2)
	    {
	    	if (isPlayerInRange(enemyIndex))
	    	{
	    		if (this.records[enemyIndex].action == 1)
	    		{
	    			int savedX = this.records[enemyIndex].position.x;
	    					
	    			this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame, 
	    				0,
	    				0,
	    				this.records[enemyIndex].flipped
	    			);
	    					
	    			this.game.setEnemyAction(
	    				0, 0, this.game.pos, 0, enemyIndex
	    			);
	    					
	    			this.records[enemyIndex].position.x = savedX;
	    					
	    			this.records[enemyIndex].nextAction = 0;
	        		this.records[enemyIndex].velocity.x = 0;
	    		}
	    	}
	    	else
	    	{
	    		switch (this.records[enemyIndex].aiMode)
	    		{
	    		case 0:
	    			if (this.records[enemyIndex].action == 1)
	    			{
	    				int savedX = this.records[enemyIndex].position.x;
	    						
	    				this.game.pos = this.animationSets[this.records[enemyIndex].type].transition(
	    					this.records[enemyIndex].action, 
	    					this.records[enemyIndex].frame,
	    					0,
	    					0,
	    					this.records[enemyIndex].flipped
	    				);
	    						
	    				this.game.setEnemyAction(
	    					0, 0, this.game.pos, 0, enemyIndex
	    				);
	    						
	    				this.records[enemyIndex].position.x = savedX;
	    						
	    				this.records[enemyIndex].nextAction = 0;
	    				this.records[enemyIndex].velocity.x = 0;
	    			}
	    			break;
	    		case 1:
	    			if (this.records[enemyIndex].action == 1)
	    			{
	    				if (TileMap.hitType == 3 
	    					&& !this.records[enemyIndex].flipped
	    				)
	    					this.records[enemyIndex].flipped = true;
	    				else if (TileMap.hitType == 2
	    					&& this.records[enemyIndex].flipped
	    				)
	    					this.records[enemyIndex].flipped = false;
	    						
	    				setVelocity(enemyIndex);
	    			}
	    			break;
	    		}
	    	}
	    	// Runs only when an obstacle was hit. It re-reads velocity from the animation for the
	    	// current action and frame and mirrors it for the current facing, replacing the values
	    	// set in the branches above.
	    	updateFrame(enemyIndex);
	   	}
	}
	
	/**
	 * Puts the player into action 10 when an attacking enemy overlaps the player's current frame
	 * bounds. The enemy must have hit points left, the player must have energy and be neither
	 * flashing nor draining. The enemy must also be past frame 0 of its attack: action 3 for type
	 * 0, action 6 for type 1.
	 */
	public void tryHitPlayer(byte enemyIndex)
	{
		if (this.records[enemyIndex].hitPoints > 0 
			&& this.game.player.state.energy > 0
			&& !PlayerController.flashing
		)
        {
            if (!PlayerController.draining
                && (((this.records[enemyIndex].action == 3 && this.records[enemyIndex].frame > 0) 
                && this.records[enemyIndex].type == 0) || ((this.records[enemyIndex].action == 6 
                && this.records[enemyIndex].frame > 0) 
                && this.records[enemyIndex].type == 1))
            )
            {
                // Only player actions 0, 1, 6 and 8 can be hit. Action 10, which a hit sets, is
                // not among them, so later frames of the same attack do not hit again while the
                // player stays in action 10.
                if (this.game.player.state.action != 10 
                	&& (this.game.player.state.action == 0
                    || this.game.player.state.action == 1 
                    || this.game.player.state.action == 6 
                    || this.game.player.state.action == 8)
                )
                {
                	Rect hitBox = new Rect();
                	
                    // The player's frame bounds are mirrored when direction is 1. With box x 100,
                    // box width 30, bounds x 5 and bounds width 10, the hit box starts at 105
                    // facing one way and at 100 + 30 - 5 - 10 = 115 facing the other.
                    if (this.game.player.state.direction == 1)
                    	hitBox.x = this.game.player.state.box.x 
                    		+ (this.game.player.state.box.width 
                    		- this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.x
                    		- this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.width);
                    else
                    	hitBox.x = this.game.player.state.box.x 
                    		+ this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.x;
                    	
                    hitBox.y = this.game.player.state.box.y + this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.y;
                    hitBox.width = this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.width;
                    hitBox.height = this.game.player.animations.actions[this.game.player.state.action].frames[this.game.player.state.frame].bounds.height;
                    
                    if (GameMain.intersects(
                    	this.game.enemies.records[enemyIndex].position, hitBox)
                    )
                    {
                        // The player is turned to face opposite to the enemy, and direction is
                        // kept in step with that flag: 1 when flipped, 0 otherwise.
                        this.game.player.state.flipped = !this.records[enemyIndex].flipped;
                        this.game.player.state.direction = (byte) ((this.game.player.state.flipped == false) ? 0 : 1);
                        this.game.pos = this.game.player.animations.transition(
                        	this.game.player.state.action, 
                        	this.game.player.state.frame, 
                        	10, 
                        	0, 
                        	this.game.player.state.flipped
                        );
                        
                        this.game.setPlayerAction(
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
	
	/**
	 * Runs the boss state machine for one tick. Action 0 immediately moves on to the queued
	 * nextAction. Action 1 lasts until the second countdown runs out. Each animation then advances
	 * a frame, and the end of an animation decides the next action.
	 */
	public void updateBoss(byte enemyIndex)
	{
		byte layerIndex = this.records[enemyIndex].type;

		if (this.records[enemyIndex].action == 0)
		{
            this.game.pos = this.animationSets[layerIndex].transition(
                this.records[enemyIndex].action, 
                this.records[enemyIndex].frame, 
                this.records[enemyIndex].nextAction, 
                0, 
                this.records[enemyIndex].flipped
            );
            
            this.game.setEnemyAction(
                this.records[enemyIndex].nextAction, 0, this.game.pos, 1, enemyIndex
            );		
		}
        
		if (this.records[enemyIndex].action == 1)
		{
            // The second countdown was loaded with stunTime when action 1 began, so with stunTime
            // 6000 and a delta of 50 per tick, the boss leaves action 1 after 120 ticks.
            this.records[enemyIndex].countdowns[1] -= GameMain.clock.getDeltaMs();
            
            if (this.records[enemyIndex].countdowns[1] <= 0)
            {
                this.records[enemyIndex].nextAction = 0;
                
                this.game.pos = this.animationSets[layerIndex].transition(
                    this.records[enemyIndex].action, 
                    this.records[enemyIndex].frame, 
                    this.records[enemyIndex].nextAction, 
                    0, 
                    this.records[enemyIndex].flipped
                );
                
                this.game.setEnemyAction(
                    this.records[enemyIndex].nextAction, 0, this.game.pos, 1, enemyIndex
                );
            }
		}
        
	    switch (this.records[enemyIndex].action)
	    {
	    case 0:
	    	Animation bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    			
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		this.records[enemyIndex].action = 0;
	    		this.records[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 1:
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		this.records[enemyIndex].action = 1;
	    		this.records[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 2:
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    
	    	// The test comes before the frame increment, so the sound starts only on the tick when
	    	// frame 1 is reached, not on every later frame.
	    	if (this.records[enemyIndex].frame == 1)
	    	{
	    		GameScreen.getInstance().stopSound();
	    		GameScreen.getInstance().playSound((byte) 6);
	    	}
	    			
	    	this.records[enemyIndex].frame++;
	    			
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		// At the end of action 2 the boss is marked dead and hidden, and the exit opens.
	    		// The exit rectangle is placed on object cell [0][0] at 20 by 48, and that cell's
	    		// sprite and kind are overwritten.
	    		this.records[enemyIndex].dead = true;
	    		this.game.pos = this.animationSets[layerIndex].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame - 1, 
	    				0, 
	    				0, 
	    				this.records[enemyIndex].flipped
	    		);
	    				
	    		this.game.setEnemyAction(0, 0, this.game.pos, 1, enemyIndex);
	    				
	    		this.records[enemyIndex].visible = false;
	    				
	    		GameMain.exitOpen = true;

                this.game.exitRect.x = this.game.objects.cells[0][0].x;
                this.game.exitRect.y = this.game.objects.cells[0][0].y;
                this.game.exitRect.width = 20;
                this.game.exitRect.height = 48;
                this.game.objects.cells[0][0].spriteId = -1;
                this.game.objects.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 3:
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		this.game.pos = this.animationSets[layerIndex].transition(
	    			this.records[enemyIndex].action, 
	    			this.records[enemyIndex].frame - 1, 
	    			0, 
	    			0, 
	    			this.records[enemyIndex].flipped
	    		);
	    				
	    		this.game.setEnemyAction(
	    			0, 0, this.game.pos, 1, enemyIndex
	    		);
	    				
	    		// Hit points drop only when a whole action 3 animation finishes. defeated keeps
	    		// the result of the hit points test, so the level-end message below is shown even
	    		// if the switch to action 2 is skipped.
	    		this.records[enemyIndex].hitPoints -= EnemyManager.bossDamage;
	    				
	    		boolean defeated = false;
	    		
	    		// hit points used up
	    		if (this.records[enemyIndex].hitPoints <= 0)
	    			defeated = true;
	    				
	    		if ((this.records[enemyIndex].hitPoints <= 0) 
	    			&& (!this.records[enemyIndex].dead 
	    			&& (this.records[enemyIndex].action != 2))
	    		)
	    		{
	    			this.game.pos = this.animationSets[layerIndex].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame, 
	    				2, 
	    				0, 
	    				this.records[enemyIndex].flipped
	    			);
	    					
	    			this.game.setEnemyAction(
	    				2, 0, this.game.pos, 1, enemyIndex
	    			);
	    		}
	    				
	    		if (defeated)
	    		{
	    			// Level 2, 5, 7 or 9 selects the message shown; on any other level messageId
	    			// keeps its previous value.
	    			GameMain.playState = 9;
	    					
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
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    			
	    	// The end of action 4 also opens the exit and hides the boss, but it does not set
	    	// dead, so updateAll keeps processing the record.
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		this.records[enemyIndex].visible = false;
	    				
	    		this.game.pos = this.animationSets[layerIndex].transition(
	    				this.records[enemyIndex].action, 
	    				this.records[enemyIndex].frame - 1,
	    				0, 
	    				0, 
	    				this.records[enemyIndex].flipped
	    		);
	    					
	    		this.game.setEnemyAction(0, 0, this.game.pos, 1, enemyIndex);
	    					
	    		GameMain.exitOpen = true;

                this.game.exitRect.x = this.game.objects.cells[0][0].x;
                this.game.exitRect.y = this.game.objects.cells[0][0].y;
                this.game.exitRect.width = 20;
                this.game.exitRect.height = 48;
                this.game.objects.cells[0][0].spriteId = -1;
                this.game.objects.cells[0][0].kind = 18;
	    	}
	    	break;
	    case 5:
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		this.records[enemyIndex].action = 5;
	    		this.records[enemyIndex].frame = 0;
	    	}
	    	break;
	    case 6:
	    	bossAnim = this.animationSets[layerIndex].actions[this.records[enemyIndex].action];
	    			
	    	this.records[enemyIndex].frame++;
	    			
	    	if (this.records[enemyIndex].frame >= (byte) bossAnim.frameCount)
	    	{
	    		// Each finished attack starts the cooldown and adds to the shared counter. When
	    		// the counter reaches attacksToStun, the boss goes to action 1 for stunTime and
	    		// the counter resets. On level 2 (threshold 2), the first attack returns to action
	    		// 0 and the second leads to action 1.
	    		EnemyManager.bossAttacks++;
	    				
	    		// set timer
	    		this.records[enemyIndex].countdowns[0] = 1000L;
	    				
	    		if (EnemyManager.bossAttacks >= EnemyManager.attacksToStun)
	    		{
	    			// second timer gets the stun time
	    			this.records[enemyIndex].countdowns[1] = EnemyManager.stunTime;
	    					
	    			this.game.pos = this.animationSets[layerIndex].transition(
	    					this.records[enemyIndex].action,
	    					this.records[enemyIndex].frame - 1, 
	    					1, 
	    					0, 
	    					this.records[enemyIndex].flipped
	    			);
	    					
	    			this.game.setEnemyAction(
	    					1, 0, this.game.pos, 1, enemyIndex
	    			);
	    					
	    			EnemyManager.bossAttacks = 0;
	    		}
	    		else
	    		{
	    			this.game.pos = this.animationSets[layerIndex].transition(
	    					this.records[enemyIndex].action,
	    					this.records[enemyIndex].frame - 1, 
	    					0, 
	    					0, 
	    					this.records[enemyIndex].flipped
	    			);
	    							
					this.game.setEnemyAction(
						0, 0, this.game.pos, 1, enemyIndex
					);
	    		}
	    	}
	    	break;
	    }
	    
	    updateFrame(enemyIndex);
	}
	
	/**
	 * Moves the record by its velocity and resizes its box to the current frame. Unflipped, the
	 * left edge stays anchored. Flipped, x also shifts by the growth in width so the right edge
	 * moves only by the velocity. With old width 20, new width 26 and velocity.x -3, x drops by 9,
	 * and the right edge moves from x + 20 to x + 17.
	 */
	public void applyMotion(byte enemyIndex)
	{
		byte layerIndex = this.records[enemyIndex].type;
		byte action = this.records[enemyIndex].action;
		byte frameIndex = this.records[enemyIndex].frame;

		FrameData frame = this.animationSets[layerIndex].actions[action].frames[frameIndex];

		if (this.records[enemyIndex].flipped)
			this.records[enemyIndex].position.x -= ((frame.width 
				- this.records[enemyIndex].position.width) 
				- this.records[enemyIndex].velocity.x);
		else
			this.records[enemyIndex].position.x += this.records[enemyIndex].velocity.x;
		this.records[enemyIndex].position.y += this.records[enemyIndex].velocity.y;
		this.records[enemyIndex].position.width = frame.width;
		this.records[enemyIndex].position.height = frame.height;
	}
	
	/**
	 * For each living record, the shared cooldown is counted down first. For type 0 the order then
	 * matters: sight must be set before the AI reads it; animate applies the action queued on the
	 * previous tick; setVelocity overrides the animation's speed; the terrain check uses that
	 * velocity; and the hit test sees the moved box. i is a byte, so the loop assumes count stays
	 * at or below 127.
	 */
	public void updateAll()
	{
	    for (byte i = 0; i < this.count; i++)
	    {
	    	if (!this.records[i].dead)
	    	{
	    		this.records[i].countdowns[0] -= GameMain.clock.getDeltaMs();
	    	    if (this.records[i].type == 0)
	    	    {
	    	        checkSight(i);
	    	        animate(i);
	    	        updateAi(i);
	    	        setVelocity(i);
	    	        resolveTerrain(i);
	    	        applyMotion(i);
	    	        tryHitPlayer(i);
	    	    }
	    	    else
	    	    {
	    	        updateBoss(i);
	    	        updateChase(i);
	    	        setVelocity(i);
	    	        updateBlocked(i);
	    	        applyMotion(i);
	    	        tryHitPlayer(i);
	    	    }
	    	}
	    }
	}
	
	/**
	 * Each living record is resized to its current frame, so isOnScreen tests the box that is
	 * about to be drawn. Its position is shifted by the camera into screen coordinates. Ordinary
	 * enemies are drawn whenever they are alive, while bosses also need visible, which updateBoss
	 * clears once the boss is defeated.
	 */
	public void drawAll()
	{
		for (int i = 0; i < this.count; i++)
		{
			if (!this.records[i].dead)
			{
				byte layerIndex = this.records[i].type;
				byte action = this.records[i].action;
				byte frameIndex = this.records[i].frame;

				FrameData frame = this.animationSets[layerIndex]
					.actions[action]
					.frames[frameIndex];

				this.records[i].position.width = frame.width;
				this.records[i].position.height = frame.height;

				short screenX = (short) (this.records[i].position.x 
					- GameMain.cameraX);
				
				short screenY = (short) (this.records[i].position.y 
					- GameMain.cameraY);

				if ((records[i].type == 1 && this.records[i].visible) 
					|| (records[i].type == 0)
				)
				if (this.game.isOnScreen(this.records[i].position, GameMain.cameraX, GameMain.cameraY) > 0)
				{
					this.animationSets[layerIndex].drawFrame(
						this.records[i].flipped, 
						action, 
						frameIndex, 
						screenX, 
						screenY, 
						1
					);
				}
			}
		}
	}
}
