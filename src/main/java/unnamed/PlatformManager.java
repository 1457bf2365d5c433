/*
 * Builds, moves, collides and draws the moving platforms of the current level. init loads the
 * platform sprite and then calls setupLevel, which fills the platforms array for
 * GameMain.currentLevel. movePlatforms steps each platform between two bounds, checkCollisions
 * tests the player's predicted box against each platform and marks which are ridden, and draw
 * blits them relative to the camera. The ridden flag links these passes: checkCollisions sets it,
 * and movePlatforms reads it to add the platform's step to the player's velocity so the player
 * travels along. hasRider copies the ridden platform's index into a static field.
 */
package unnamed;

public class PlatformManager {

	/**
	 * Holds platformCount movers; it is null before setupLevel runs and again after release, and
	 * every loop here indexes it without a null check.
	 */
	PlatformMover[] platforms;
	
	/**
	 * Every loop here is bounded by this count rather than by platforms.length.
	 */
	int platformCount        =  0;
	GameMain game               = null;
	
	/**
	 * Set from hasRider at the end of each checkCollisions call; reset clears it.
	 */
	boolean riding              = false;

	JumpImageLoader sprite             = null;

	/**
	 * Static, so every PlatformManager shares it. hasRider writes the highest ridden index here,
	 * and the value is left unchanged when nothing is ridden.
	 */
	static int ridingIndex         = 0;

	/**
	 * Both sizes are passed to every configure call in setupLevel, so all platforms share one
	 * size.
	 */
	int platformWidth              = 64;
	int platformHeight             = 32;
	
    public PlatformManager(GameMain game)
    {
        super();
        this.game = game;
    }

    /**
     * Allocates a fresh array for GameMain.currentLevel, resets each mover and then configures it
     * with two coordinate pairs, the shared size and three byte values. A level outside 1 to 8
     * matches no case, so platforms and platformCount keep their previous values.
     */
    public void setupLevel()
    {
    	// Each case: create platforms array, configure each one
    	switch (GameMain.currentLevel)
    	{
    	case 1:
    		platformCount = 2;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			// reset runs before configure, so the level values configure sets are not undone
    			// by it.
    			platforms[i].reset();
    		}
    		platforms[0].configure(671, 688, 671, 512, platformWidth, platformHeight, (byte)3, (byte)3, (byte)30);
    		platforms[1].configure(671, 160, 671, 368, platformWidth, platformHeight, (byte)3, (byte)2, (byte)30);
    		riding = false;
    		break;
    	case 2:
    		platformCount = 4;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(432, 288, 432, 192, platformWidth, platformHeight, (byte)2, (byte)3, (byte)15);
    		platforms[1].configure(336, 128, 528, 128, platformWidth, platformHeight, (byte)0, (byte)0, (byte)30);
    		platforms[2].configure(608, 240, 624, 160, platformWidth, platformHeight, (byte)2, (byte)3, (byte)15);
    		platforms[3].configure(848, 288, 848, 144, platformWidth, platformHeight, (byte)2, (byte)3, (byte)20);
    		riding = false;
    		break;
    	case 3:
    		platformCount = 2;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(352, 736, 352, 816, platformWidth, platformHeight, (byte)3, (byte)2, (byte)20);
    		platforms[1].configure(464, 928, 464, 816, platformWidth, platformHeight, (byte)3, (byte)3, (byte)20);
    		riding = false;
    		break;
    	case 4:
    		platformCount = 2;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(448, 832, 448, 752, platformWidth, platformHeight, (byte)2, (byte)3, (byte)15);
    		platforms[1].configure(352, 672, 352, 752, platformWidth, platformHeight, (byte)3, (byte)2, (byte)15);
    		riding = false;
    		break;
    	case 5:
    		platformCount = 3;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(512, 653, 512, 382, platformWidth, platformHeight, (byte)2, (byte)3, (byte)40);
    		platforms[1].configure(752, 862, 752, 689, platformWidth, platformHeight, (byte)2, (byte)3, (byte)25);
    		platforms[2].configure(752, 461, 752, 296, platformWidth, platformHeight, (byte)2, (byte)3, (byte)25);
    		riding = false;
    		break;
    	case 6:
    		platformCount = 1;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(944, 384, 944, 288, platformWidth, platformHeight, (byte)2, (byte)3, (byte)40);
    		break;
    	case 7:
    		platformCount = 3;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(352, 192, 352, 272, platformWidth, platformHeight, (byte)3, (byte)2, (byte)20);
    		platforms[1].configure(2320, 192, 2512, 192, platformWidth, platformHeight, (byte)0, (byte)0, (byte)40);
    		platforms[2].configure(2816, 176, 2656, 176, platformWidth, platformHeight, (byte)1, (byte)1, (byte)40);
    		break;
    	case 8:
    		platformCount = 6;
    		platforms = new PlatformMover[platformCount];
    		for (int i = 0; i < platformCount; i++)
    		{
    			platforms[i] = new PlatformMover();
    			platforms[i].reset();
    		}
    		platforms[0].configure(144, 144, 144, 210, platformWidth, platformHeight, (byte)3, (byte)2, (byte)20);
    		platforms[1].configure(272, 144, 272, 80, platformWidth, platformHeight, (byte)2, (byte)3, (byte)20);
    		platforms[2].configure(400, 144, 560, 144, platformWidth, platformHeight, (byte)0, (byte)0, (byte)40);
    		platforms[3].configure(832, 144, 672, 144, platformWidth, platformHeight, (byte)1, (byte)1, (byte)40);
    		platforms[4].configure(960, 144, 960, 80, platformWidth, platformHeight, (byte)2, (byte)3, (byte)20);
    		platforms[5].configure(1088, 80, 1088, 170, platformWidth, platformHeight, (byte)3, (byte)2, (byte)20);
    		riding = false;
    		break;
    	}
    }

    /**
     * Initialize PlatformManager with sprite loading
     * Calls setupLevel() to initialize platforms for the current level
     */
    public void init()
    {
        // The sprite is loaded before the level is built, so GameMain.currentLevel must already
        // hold the level to set up when init is called.
        sprite = new JumpImageLoader();
        sprite.loadImage(6151, null);
        setupLevel();
    }

    /**
     * Reset all platforms and counters for new level
     * Resets each platform mover and clears riding state
     */
    public void reset()
    {
        // Reset each platform
        for (int i = 0; i < platformCount; i++)
        {
            // Movers are reset in place and the array is kept, so this needs an array already
            // built by setupLevel.
            platforms[i].reset();
        }
        
        // Reset tracking variables
        riding = false;
    }

    /**
     * Clean up resources
     * Releases sprite and all platforms
     */
    public void release()
    {
        // Each resource is null-checked and then nulled, so a second release call finds nothing to
        // free.
        if (sprite != null)
        {
            sprite.destroy();
            sprite = null;
        }
        
        if (platforms != null)
        {
            for (int i = 0; i < platformCount; i++)
            {
                platforms[i].release();
                platforms[i] = null;
            }
            platforms = null;
        }
    }

    /**
     * Update all platform positions
     * Moves each platform based on its current mode and reverses at the bounds;
     * a ridden platform carries the player along
     */
    public void movePlatforms()
    {
        // Each call moves every platform one step by its speed along one axis, chosen by mode: 0
        // adds to x, 1 subtracts from x, 3 adds to y and 2 subtracts from y. Any other mode leaves
        // the platform still.
        for (int i = platformCount - 1; i >= 0; i--)
        {
            PlatformMover mover = platforms[i];
            
            // Check current mode and move in that direction
            if (mover.mode == 0)
            {
                // Moving right
                if (mover.direction == 0)
                {
                    // A step that would pass the limit is not taken; the mode flips and the
                    // platform moves the other way on the next call. With x 500, speed 30 and endX
                    // 528, 530 exceeds 528, so mode becomes 1 and x stays 500, turning up to speed
                    // - 1 pixels short of the limit.
                    if (mover.position.x + mover.speed <= mover.endX)
                    {
                        mover.position.x += mover.speed;
                        if (mover.ridden)
                        {
                            // The rider's x velocity gets the same step so the player moves with
                            // the platform; ridden is set only by checkCollisions.
                            game.player.state.velocity.x += mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 1;
                    }
                }
                else
                {
                    // For a direction other than 0 the limits swap: moving right stops at startX
                    // and moving left stops at endX.
                    if (mover.position.x + mover.speed <= mover.startX)
                    {
                        mover.position.x += mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.x += mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 1;
                    }
                }
            }
            else if (mover.mode == 1)
            {
                // Moving left
                if (mover.direction == 0)
                {
                    // With direction 0, moving left is bounded by startX, so the platform shuttles
                    // between startX and endX.
                    if (mover.position.x - mover.speed >= mover.startX)
                    {
                        mover.position.x -= mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.x -= mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 0;
                    }
                }
                else
                {
                    if (mover.position.x - mover.speed >= mover.endX)
                    {
                        mover.position.x -= mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.x -= mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 0;
                    }
                }
            }
            else if (mover.mode == 3)
            {
                // Moving down
                if (mover.direction == 2)
                {
                    // Vertical movement mirrors the horizontal case. With direction 2, moving down
                    // stops at endY and moving up stops at startY; any other direction swaps those
                    // limits.
                    if (mover.position.y + mover.speed <= mover.endY)
                    {
                        mover.position.y += mover.speed;
                        if (mover.ridden)
                        {
                            // Adding the step to velocity.y carries the rider down; mode 2
                            // subtracts it to carry them up.
                            game.player.state.velocity.y += mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 2;
                    }
                }
                else
                {
                    if (mover.position.y + mover.speed <= mover.startY)
                    {
                        mover.position.y += mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.y += mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 2;
                    }
                }
            }
            else if (mover.mode == 2)
            {
                // Moving up
                if (mover.direction == 2)
                {
                    if (mover.position.y - mover.speed >= mover.startY)
                    {
                        mover.position.y -= mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.y -= mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 3;
                    }
                }
                else
                {
                    if (mover.position.y - mover.speed >= mover.endY)
                    {
                        mover.position.y -= mover.speed;
                        if (mover.ridden)
                        {
                            game.player.state.velocity.y -= mover.speed;
                        }
                    }
                    else
                    {
                        mover.mode = 3;
                    }
                }
            }
            
            // Update the platform in the array
            platforms[i] = mover;
        }
    }

    /**
     * Check collisions between player and all platforms
     * Detects when player rides on or collides with platforms
     * Handles platform-specific collision responses and state changes
     */
    public void checkCollisions()
    {
        // The test box sits at the player's next position (box plus velocity), with velocity's
        // width and height as its size. x is box.x plus velocity.x whichever way the player faces.
        Rect rect = new Rect();
        
        // Calculate player bounding box
        if (game.player.state.direction == 1)
        {
            rect.x = game.player.state.box.x + game.player.state.velocity.x;
        }
        else
        {
            rect.x = game.player.state.box.x + game.player.state.velocity.x;
        }
        
        rect.y = game.player.state.box.y + game.player.state.velocity.y;
        rect.width = game.player.state.velocity.width;
        rect.height = game.player.state.velocity.height;
        
        // Special handling for action 8: narrow box at the anchor
        if (game.player.state.action == 8)
        {
            // For action 8 the box narrows to a 2-pixel strip at the frame's anchor, mirrored by
            // facing. With box.x 100, box.width 40 and anchor x 10, facing 0 gives x 110, and the
            // other facing gives 100 + 40 - 10 = 130.
            game.pos = game.player.animations.getAnchor(8, game.player.state.frame);
            
            if (game.player.state.direction == 0)
            {
                rect.x = game.player.state.box.x + game.pos.x;
                rect.width = 2;
            }
            else
            {
                rect.x = game.player.state.box.x + game.player.state.box.width - game.pos.x;
                rect.width = 2;
            }
            
            rect.height = game.player.state.velocity.height;
            rect.y = game.player.state.box.y + game.player.state.velocity.y;
        }
        
        // Check collision with each platform
        for (int i = platformCount - 1; i >= 0; i--)
        {
            // Platforms are tested from the last index down, the same order movePlatforms and
            // hasRider use.
            PlatformMover mover = platforms[i];
            
            // Calculate platform hitbox
            mover.hitbox.x = mover.position.x;
            // The hitbox is refreshed from the platform's current position on every call, shifted
            // down by TileMap.hitboxOffset. The collisionSides mask that follows is compared only
            // against bits 2 and 0x10.
            mover.hitbox.y = mover.position.y + TileMap.hitboxOffset;
            
            // Get collision sides
            int sides = game.collisionSides(rect, mover.hitbox);
            
            // Collision flag 2: player lands on the platform
            if ((sides & 2) == 2)
            {
                // Special handling for certain player actions
                if (game.player.state.action == 3 || game.player.state.action == 5 ||
                    game.player.state.action == 7 || game.player.state.action == 1)
                {
                    // Position player on top of platform
                    game.player.state.box.y = mover.hitbox.y - game.player.state.velocity.height;
                    // Setting box.y to hitbox.y minus the player's height puts the player's bottom
                    // edge on the platform top; hitbox.y 500 and height 48 give box.y 452. Zeroing
                    // velocity.y drops the pending vertical move.
                    game.player.state.velocity.y = 0;
                    
                    // Switch the player to standing
                    if (game.player.state.action != 1)
                    {
                        // Actions 3, 5 and 7 go to action 0 through an animation transition, whose
                        // result in game.pos is passed to setPlayerAction. Action 1 is snapped
                        // into place but keeps its action.
                        game.pos = game.player.animations.transition(
                            game.player.state.action,
                            game.player.state.frame,
                            0, 0,
                            game.player.state.flipped);
                        game.setPlayerAction(0, 0, game.pos);
                    }
                }
                // Any bit-2 contact marks the platform ridden, whatever the player's action.
                mover.ridden = true;
            }
            
            // Collision flag 0x10 without flag 2
            if ((sides & 0x10) == 16 &&
                (sides & 2) != 2)
            {
                // Bit 0x10 alone snaps the player and marks the platform ridden only for actions
                // 3, 5 and 7. For other actions, ridden keeps its value from the previous call.
                if (game.player.state.action == 3 || game.player.state.action == 5 ||
                    game.player.state.action == 7)
                {
                    // Position player on top of platform
                    game.player.state.box.y = mover.hitbox.y - game.player.state.velocity.height;
                    game.player.state.velocity.y = 0;
                    
                    // Switch the player to standing
                    game.pos = game.player.animations.transition(
                        game.player.state.action,
                        game.player.state.frame,
                        0, 0,
                        game.player.state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                    
                    mover.ridden = true;
                }
            }
            
            // No collision: reset ridden flag
            if ((sides & 2) != 2 &&
                (sides & 0x10) != 16)
            {
                // The ridden flag is cleared only when neither bit is set, so the platform stops
                // carrying the player once contact ends.
                mover.ridden = false;
            }
            
            // Update the platform in the array
            platforms[i] = mover;
        }
        
        // Update riding status based on platform states
        riding = hasRider();
    }

    /**
     * Check if player is riding on any platform
     * @return true if player is on any platform, false otherwise
     */
    public boolean hasRider()
    {
        // The scan stops at the first ridden platform from the top index, so if two are ridden the
        // higher index wins.
        boolean found = false;
        for (int i = platformCount - 1; i >= 0; i--)
        {
            if (platforms[i].ridden)
            {
                found = true;
                ridingIndex = i;
                break;
            }
        }
        return found;
    }

    /**
     * Draw all platforms
     * Renders each platform sprite at its current position
     */
    public void draw()
    {
        for (int i = platformCount - 1; i >= 0; i--)
        {
            // Each platform is drawn at its world position minus the camera offset, copying a
            // position.width by position.height region from the sprite's origin. The sprite must
            // have been loaded by init and not yet released.
            GameMain.canvas.blitImage(
                sprite,
                platforms[i].position.x - GameMain.cameraX,
                platforms[i].position.y - GameMain.cameraY,
                0, 0,
                platforms[i].position.width,
                platforms[i].position.height,
                0,
                1);
        }
    }
}
