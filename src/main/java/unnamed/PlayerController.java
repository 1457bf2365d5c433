/*
 * Drives the player character on a tile map. Input flags set from outside become action changes in
 * handleActions. Each tick, update steps the current action's frames, decays health and energy on
 * timers, and rebuilds a per-frame velocity; tile collisions then clip that velocity before
 * applyVelocity moves the box. Every action change goes through animations.transition, whose
 * result is stored in game.pos and handed to game.setPlayerAction, so the new action lines up with
 * the old frame. The numbered state.action values select behaviour in handleActions, update,
 * setVelocity and resolveCollisions alike, and much of the timing state is static and so shared.
 * init must run first, because resetState reads animation frames and state.
 */
package unnamed;

public class PlayerController {

    // x往右走是增  y往下走是增

    public boolean moveLeft, moveRight, jumpPressed, guardHeld, actionPressed, actionReady;
    /**
     * Index into game.crates.actors, read as the current target whenever actionReady is true after
     * game.crates.findPlayerHit().
     */
    byte targetIndex;
    public boolean pendingReset;
    GameMain game;
    public AnimationSet animations;
    public PlayerState state;

    /**
     * Milliseconds before another mid-air action 12 may start; handleActions sets 700 and update
     * subtracts the frame delta, so it can go below zero.
     */
    public static long hitCooldown = 0;
    /**
     * Milliseconds until tickHealth removes 2 health; it restarts at 3000 after each loss and is
     * pinned at 3000 while flashing or draining.
     */
    public static long healthTimer = 3000;
    /**
     * Set to 2 by resetState and lowered when the death action 11 reaches its end; static, so
     * shared by every instance.
     */
    public static byte lives;
    /**
     * Countdown in ms for the flashing overlay, restarted at 2000 when action 19 or 22 ends.
     */
    public static long flashTimer = 2000;
    /**
     * While true the overlay is drawn, health does not decay and hasNearbyTarget reports nothing,
     * so walking is never halted by an enemy.
     */
    public static boolean flashing = false;
    /**
     * Index 0..5 into the tables in drawEffect, stepped by tickAnimation.
     */
    public static byte effectFrame = 0;
    public static boolean itemActive = false;
    /**
     * Next entry of game.puzzle.slots the player is moved to when action 20 ends; it wraps to 0
     * and clears itemActive after the last slot.
     */
    public static byte itemIndex = 0;
    /**
     * While true, tickDrain lowers energy by 2 on each drainTimer expiry; addEnergy clears it once
     * energy would go below zero.
     */
    public static boolean draining = false;
    /**
     * Countdown in ms for tickDrain; it starts at 2000 and restarts at 500 after each drain step.
     */
    public static long drainTimer = 2000;
    /**
     * Sheet for the flashing/draining overlay; loaded only on the first init and freed only by
     * release.
     */
    public JumpImageLoader sprite;
    /**
     * Set by resolveCollisions when action 2 or 4 meets a ceiling; while set, those actions keep
     * zero vertical speed. A new jump or the switch to action 3 clears it.
     */
    public static boolean climbing = false;
    /**
     * Tile-collision box from the latest resolveCollisions call, in world pixels.
     */
    Rect lastHitbox = new Rect();

    public PlayerController(GameMain parent){
        game = parent;
    }

    public void init(){
        // The sprite survives repeated init calls, so it is loaded only when absent.
        if (sprite == null){
            sprite = new JumpImageLoader();
            sprite.loadImage(6153, null);
        }
        animations = new AnimationSet(game);
        state = new PlayerState();
        animations.load(8192, 8194, 1);
        // Must come last: resetState sizes the box from the first frame of action 22 and writes
        // into state, so both must already exist.
        resetState();
    }

    public void reset(){
        resetState();
    }

    /**
     * Frees animation data, state and the overlay sprite. Afterwards state is null, so resetState,
     * update and render fail until init runs again.
     */
    public void release(){
        if (animations != null) {
            animations.freeFrames();
            animations.freeImages();
        }
        if (state != null) {
            state.release();
            state = null;
        }
        lastHitbox = null;
        if (sprite != null){
            sprite.destroy();
            sprite = null;
        }
    }

    /**
     * Puts the player into the start sequence (action 22, full health, no energy, two lives) at a
     * fixed tile for the current level. The box takes the size of action 22's first frame, and y
     * is row times tileHeight minus that height so the bottom edge sits on top of the row. With
     * tile height 16 and frame height 40, level 0 gives y = 704 - 40 = 664. For an unlisted level
     * the position is left as it was.
     */
    public void resetState(){
        moveLeft = false;
        moveRight = false;
        jumpPressed = false;
        guardHeld = false;
        actionPressed = false;
        actionReady = false;
        pendingReset = false;
        state.action = 22;
        state.direction = 0;
        state.frame = 0;
        state.health = 100;
        state.energy = 0;
        lives = 2;
        state.flipped = false;
        switch (GameMain.currentLevel) {
            case 0:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 2 * TileMap.tileWidth;
                state.box.y = 44 * TileMap.tileHeight - state.box.height;
                // velocity now refers to the very same Rect as box; in update, loadFrameOffset
                // replaces the reference before any motion uses it.
                state.velocity = state.box;
                return;
            case 1:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 2 * TileMap.tileWidth;
                state.box.y = 34 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 2:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 15 * TileMap.tileWidth;
                state.box.y = 31 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 3:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 2 * TileMap.tileWidth;
                state.box.y = 28 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 4:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 3 * TileMap.tileWidth;
                state.box.y = 61 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 5:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 1 * TileMap.tileWidth;
                state.box.y = 57 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 6:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 2 * TileMap.tileWidth;
                state.box.y = 35 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 7:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 2 * TileMap.tileWidth;
                state.box.y = 26 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 8:
                // The only level that starts facing left; direction and flipped are kept in step
                // everywhere they are set.
                state.direction = 1;
                state.flipped = true;
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 81 * TileMap.tileWidth;
                state.box.y = 27 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                return;
            case 9:
                state.box.width  = animations.actions[state.action].frames[0].width;
                state.box.height = animations.actions[state.action].frames[0].height;
                state.box.x = 76 * TileMap.tileWidth;
                state.box.y = 18 * TileMap.tileHeight - state.box.height;
                state.velocity = state.box;
                break;
        }
    }

    /**
     * Turns input flags into action changes. The jump and action presses are consumed here; the
     * move flags stay until changed from outside. Turning round takes two calls: a press against
     * the facing direction flips it and, from idle or walk, drops to idle, and only a later call
     * starts the walk.
     */
    public void handleActions() {
        if (moveRight) {
            //正方向右走
            if (state.direction == 0) {
                // Only idle starts a walk; if already walking nothing changes.
                if (state.action == 0) {
                    game.pos = animations.transition(0, state.frame, 1, 0, state.flipped);
                    game.setPlayerAction(1, 0, game.pos);
                }
            } else {
                // Mid-air actions 2-5 and 7 turn too, so a jump can be steered; the transition
                // below already uses the new flipped value.
                if (state.action == 0 || state.action == 1 || state.action == 2 || state.action == 3 || state.action == 4 || state.action == 5 || state.action == 7) {
                    state.direction = 0;
                    state.flipped = false;
                }
                if (state.action == 0 || state.action == 1) {
                    game.pos = animations.transition(state.action, state.frame, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
            }
        } else if (moveLeft) {
            //负方向左走
            if (state.direction == 1) {
                if (state.action == 0) {
                    game.pos = animations.transition(0, state.frame, 1, 0, state.flipped);
                    game.setPlayerAction(1, 0, game.pos);
                }
            } else {
                if (state.action == 0 || state.action == 1 || state.action == 2 || state.action == 3 || state.action == 4 || state.action == 5 || state.action == 7) {
                    state.direction = 1;
                    state.flipped = true;
                }
                if (state.action == 0 || state.action == 1) {
                    game.pos = animations.transition(state.action, state.frame, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
            }
        }

        // Releasing both keys during a walk returns to idle.
        if (!moveLeft && !moveRight && state.action == 1) {
            game.pos = animations.transition(state.action, state.frame, 0, 0, state.flipped);
            game.setPlayerAction(0, 0, game.pos);
        }

        //jump爬梯子/车翻车
        if (jumpPressed) {
            // A jump can only start from idle or walk; otherwise the press is dropped.
            if (state.action == 1 || state.action == 0) {
                climbing = false;
                game.pos = animations.transition(state.action, state.frame, 2, 0, state.flipped);
                game.setPlayerAction(2, 0, game.pos);
            }
            jumpPressed = false;
        }

        //攻击切换animation
        if (actionPressed) {
            // actionReady is cleared before game.crates.findPlayerHit() and read after it, so it
            // turns true only through that call, which is made only from idle.
            actionReady = false;
            if (state.action == 0) {
                game.crates.findPlayerHit();
            }
            if (actionReady){
                int y = game.crates.actors[targetIndex].hitBox.y;
                int height = game.crates.actors[targetIndex].hitBox.height;
                // Rejects a target whose vertical span does not contain the player's feet. A
                // hitBox with y 100 and height 30 accepts a box bottom from 100 to 130, so 140 is
                // rejected.
                if (state.box.y + state.box.height < y  || state.box.y + state.box.height > (y + height) ) { //x有 但是y没有
                    actionReady = false;
                }
            }
            // Idle with a valid target moves to action 13; in level 0 this also sets
            // Stage.triggered[4].
            if (state.action == 0 && actionReady) {
                game.pos = animations.transition(state.action, state.frame, 13, 0, state.flipped);
                game.setPlayerAction(13, 0, game.pos);
                if (GameMain.currentLevel == 0 && !Stage.triggered[4]) {
                    Stage.triggered[4] = true;
                }
            } else if (state.action != 1 && state.action != 0) {
                // In the air (2, 3, 4, 5, 7) the key starts action 12 at most once per 700 ms of
                // hitCooldown; every other action apart from idle and walk ignores the press.
                if ((state.action == 2 || state.action == 3 || state.action == 7 || state.action == 4 || state.action == 5) && hitCooldown <= 0L) {
                    game.pos = animations.transition(state.action, state.frame, 12, 0, state.flipped);
                    game.setPlayerAction(12, 0, game.pos);
                    hitCooldown = 700;
                }
            } else {
                // Reached from walk, or from idle without a target.
                game.pos = animations.transition(state.action, state.frame, 8, 0, state.flipped);
                game.setPlayerAction(8, 0, game.pos);
            }
            actionPressed = false;
        }
        actionReady = false;
        // In the target-bound actions 13, 14, 15, 17 and 18 the target is queried again every
        // call, and once findPlayerHit stops reporting one the player brakes with action 16.
        if (state.action != 14 && state.action != 15 && state.action != 13 && state.action != 18 && state.action != 17){
            return;
        }
        game.crates.findPlayerHit();
        if (!actionReady) {
            game.pos = animations.transition(state.action, state.frame, 16, 0, state.flipped);
            game.setPlayerAction(16, 0, game.pos);
        }
    }

    /**
     * Commits velocity to the box, then resizes the box to the current frame. When flipped, the
     * right edge is held, so the change in frame width is taken off x as well. Box width 40, frame
     * width 48 and velocity.x -3 give x -= 8 - (-3): 11 px left, 8 for the wider frame and 3 of
     * motion. Unflipped, the left edge stays and the width grows rightward.
     */
    public void applyVelocity(){
        if (state.flipped) {
            int offset = animations.actions[state.action].frames[state.frame].width - state.box.width;
            state.box.x -= offset - state.velocity.x;
        } else
            state.box.x += state.velocity.x;
        state.box.y += state.velocity.y;
        state.box.width = animations.actions[state.action].frames[state.frame].width;
        state.box.height = animations.actions[state.action].frames[state.frame].height;
    }

    public void update(){
        if (hitCooldown > 0) {
            hitCooldown -= GameMain.clock.getDeltaMs();
        }
        tickHealth();
        // Flashing and draining each pin healthTimer at 3000, so health does not decay while
        // either is on.
        if (flashing) {
            flashTimer -= GameMain.clock.getDeltaMs();
            if (flashTimer <= 0L) {
                flashing = false;
            }
            healthTimer = 3000;
        }
        if (draining) {
            tickDrain();
            healthTimer = 3000;
        }
        switch (state.action) {
            case 0:  //Idle
                state.frame++;
                // Idle loops from frame 0, but walk below loops back to frame 1, so walk's frame 0
                // plays only when walking begins.
                if (state.frame >= animations.actions[state.action].frameCount) {
                    state.action = 0;
                    state.frame = 0;
                }
                break;
            case 1:  //Walk
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    state.action = 1;
                    state.frame = 1;
                }
                break;
            case 2:  //jump
                state.frame++;
                // Chained airborne actions: 2 ends in 3, 3 and 5 end in the fall 7, and 4 ends in
                // 5. frame - 1 is passed because frame has already stepped past the last index.
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 3, 0, state.flipped);
                    game.setPlayerAction(3, 0, game.pos);
                }
                break;
            case 3:  //翻车的跳
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 7, 0, state.flipped);
                    game.setPlayerAction(7, 0, game.pos);
                }
                break;
            case 4: //跳兜
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 5, 0, state.flipped);
                    game.setPlayerAction(5, 0, game.pos);
                }
                break;
            case 5: //狂飙的跳
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 7, 0, state.flipped);
                    game.setPlayerAction(7, 0, game.pos);
                }
                break;
            case 6:   //跳兜滑行
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
                break;
            case 7:  //翻车
                // The fall holds frame 0 until resolveCollisions lands it.
                state.frame = 0;
                break;
            case 8:  //药跳
                state.frame++;
                if (state.frame == 2) {
                    GameScreen.getInstance().playSound((byte)2);
                }
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
                break;
            case 9:  //药闪
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
                break;
            case 10 :  //车死
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                    // Action 10 ends in idle at a cost of 20 health, clamped by addHealth.
                    addHealth(-20);
                }
                break;
            case 11 :  //死亡
                state.frame++;
                if (state.frame == 2) {
                    GameScreen.getInstance().playSound((byte)3);
                }
                if (state.frame >= animations.actions[state.action].frameCount) {
                    // Stepping back keeps the last frame shown. Lives drop by one; playState
                    // becomes 2 while lives are still zero or more and 3 once negative, so
                    // starting from 2 the result is 1 and state 2.
                    state.frame--;
                    lives = (byte)(lives - 1);
                    if (lives >= 0) {
                        GameMain.playState = 2;
                    } else {
                        GameMain.playState = 3;
                    }
                }
                break;
            case 12:  //捡东西
                state.frame++;
                if (state.frame == 2) {
                    GameScreen.getInstance().playSound((byte)7);
                }
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 3, 0, state.flipped);
                    game.setPlayerAction(3, 0, game.pos);
                }
                break;
            case 13:  //车变
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    // At the end of 13 the player moves to 14 only while holding the key for the
                    // facing direction; otherwise the last frame is held and the test repeats each
                    // tick.
                    if (state.flipped && moveLeft) {
                        game.pos = animations.transition(state.action, state.frame - 1, 14, 0, state.flipped);
                        game.setPlayerAction(14, 0, game.pos);
                        break;
                    }
                    if (!state.flipped && moveRight) {
                        game.pos = animations.transition(state.action, state.frame - 1, 14, 0, state.flipped);
                        game.setPlayerAction(14, 0, game.pos);
                        break;
                    }
                    state.frame = (byte)(animations.actions[state.action].frameCount - 1);
                }
                break;
            case 14:  //开车
                // Being in action 14 in level 0 sets Stage.triggered[6].
                if (GameMain.currentLevel == 0 && !Stage.triggered[6]) {
                    Stage.triggered[6] = true;
                }
                state.frame++;
                // 14 and 15 alternate while the forward key is held. Releasing it ends 14 in 17
                // and 15 in 18, and both of those wait on frame 0 for the key again, leading back
                // to 15 and 14 respectively.
                if (state.frame >= animations.actions[state.action].frameCount) {
                    if (state.flipped && moveLeft) {
                        game.pos = animations.transition(state.action, state.frame - 1, 15, 0, state.flipped);
                        game.setPlayerAction(15, 0, game.pos);
                        break;
                    }
                    if (!state.flipped && moveRight) {
                        game.pos = animations.transition(state.action, state.frame - 1, 15, 0, state.flipped);
                        game.setPlayerAction(15, 0, game.pos);
                        break;
                    }
                    game.pos = animations.transition(state.action, state.frame - 1, 17, 0, state.flipped);
                    game.setPlayerAction(17, 0, game.pos);
                }
                break;

            case 15: //加速
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    if (state.flipped && moveLeft) {
                        game.pos = animations.transition(state.action, state.frame - 1, 14, 0, state.flipped);
                        game.setPlayerAction(14, 0, game.pos);
                        break;
                    }
                    if (!state.flipped && moveRight) {
                        game.pos = animations.transition(state.action, state.frame - 1, 14, 0, state.flipped);
                        game.setPlayerAction(14, 0, game.pos);
                        break;
                    }
                    game.pos = animations.transition(state.action, state.frame - 1, 18, 0, state.flipped);
                    game.setPlayerAction(18, 0, game.pos);
                }
                break;

            case 16:  //刹车
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                }
                break;
            case 17: //背车
                state.frame = 0;
                if (state.flipped && moveLeft || !state.flipped && moveRight) {
                    game.pos = animations.transition(state.action, 0, 15, 0, state.flipped);
                    game.setPlayerAction(15, 0, game.pos);
                }
                break;

            case 18:  //干掉人背着车
                state.frame = 0;
                if (state.flipped && moveLeft || !state.flipped && moveRight) {
                    game.pos = animations.transition(state.action, 0, 14, 0, state.flipped);
                    game.setPlayerAction(14, 0, game.pos);
                }
                break;

            case 19:  //药品飞
                // Health is held at 100 throughout action 19, and its end starts a 2 s flashing
                // period.
                state.health = 100;
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                    flashing = true;
                    flashTimer = 2000;

                }
                break;

            case 20:   //啊 药品开始飞
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    // At the end of action 20 the player is put 48 px left of the slot's posX, the
                    // camera follows in tile units, and action 19 starts directly without a
                    // transition. With slotCount 3, itemIndex goes 0, 1, 2, and the third step
                    // wraps it to 0 and clears itemActive.
                    state.velocity.x = 0;
                    state.box.x = game.puzzle.slots[itemIndex].posX - 48;
                    state.box.y = game.puzzle.slots[itemIndex].posY;
                    game.updateCamera((short)(state.box.x / TileMap.tileWidth), (short)((state.box.y + state.box.height) / TileMap.tileHeight));
                    state.flipped = false;
                    state.direction = 0;
                    itemIndex = (byte)(itemIndex + 1);
                    if (itemIndex >= game.puzzle.slotCount){
                        itemIndex = 0;
                        itemActive = false;
                    }
                    state.action = 19;
                    state.frame = 0;
                }
                break;
            case 21: //请求死亡
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    // Keeps the last frame shown and sets playState 5.
                    state.frame--;
                    GameMain.playState = 5;
                }
                break;
            case 22:  //开始游戏炸弹框
                state.health = 100;
                state.frame++;
                if (state.frame >= animations.actions[state.action].frameCount) {
                    game.pos = animations.transition(state.action, state.frame - 1, 0, 0, state.flipped);
                    game.setPlayerAction(0, 0, game.pos);
                    flashing = true;
                    flashTimer = 2000;
                    // After the opening sequence, levels 0 and 1 also show a message (string 124
                    // or 126), switch playState to 9 and set up the message bar.
                    if (GameMain.currentLevel == 0 || GameMain.currentLevel == 1) {
                        if (GameMain.currentLevel == 0) {
                            Stage.messageId = 124;
                        } else {
                            Stage.messageId = 126;
                        }
                        GameMain.playState = 9;
                        MapScene.setBarMode((byte) 6);
                        GameMain.setTextSize(MapScene.messagePanel.renderer, 1);
                        MapScene.showMessage(GameMain.strings[Stage.messageId].getBytes(), false, 160);
                    }
                }
                break;
        }
        // Zero health kills at once from idle, walk, 8 and 13-18. A jump (2) or action 4 first
        // becomes the fall 7, and other actions postpone death until one of the listed actions is
        // reached.
        if (state.health <= 0) {
            if (state.action == 0 || state.action == 1 || state.action == 8 || state.action == 14 || state.action == 13 || state.action == 15 || state.action == 17 || state.action == 18 || state.action == 16) {
                game.pos = animations.transition(state.action, state.frame, 11, 0, state.flipped);
                game.setPlayerAction(11, 0, game.pos);
            } else if (state.action == 2 || state.action == 4) {
                game.pos = animations.transition(state.action, state.frame, 7, 0, state.flipped);
                game.setPlayerAction(7, 0, game.pos);
            }
        }
        // velocity is rebuilt every tick: loadFrameOffset replaces it with the frame's offset and
        // setVelocity adds the action's speed. resolveCollisions may then cut it before
        // applyVelocity moves the box.
        loadFrameOffset();
        setVelocity();
        if (game.platforms != null) {
            game.platforms.movePlatforms();
            game.platforms.checkCollisions();
        }
        game.crates.resolveCollisions();
        game.crates.updateActors();
        game.crates.advanceActors();
        resolveCollisions();
        // Runs before applyVelocity, so the enemy hit test uses the box position from before this
        // tick's move.
        hitEnemy();
        applyVelocity();
        tickAnimation();
    }

    /**
     * Adds action-driven speed to the offset loaded just before; actions 10, 14 and 15 overwrite x
     * instead of adding to it.
     */
    public void setVelocity(){
        switch (state.action) {
            case 1:  //走 , 车变后蹬车的速度
                // Walking adds 8 px per tick in the facing direction unless hasNearbyTarget finds
                // an enemy within two tiles ahead; then only the animation's own offset remains.
                if (!hasNearbyTarget()) {
                    if (state.direction == 0) {
                        state.velocity.x += 8;
                        return;
                    }
                    if (state.direction == 1) {
                        state.velocity.x -= 8;
                        return;
                    }
                }
                break;

            case 2:  //翻车时的跳
            case 3:  //jump的速度
                // Jumps are steered by the keys at 12 px per tick regardless of facing, while 4
                // and 5 below move 12 px in the facing direction.
                if (moveLeft) {
                    state.velocity.x -= 12;
                } else if (moveRight) {
                    state.velocity.x += 12;
                }
                break;
            case 4:  //跳兜兜
            case 5:
                if (state.direction == 0)  //开车的速度
                {
                    state.velocity.x += 12;
                } else if (state.direction == 1) {
                    state.velocity.x -= 12;
                }
                break;
            case 7:  //翻车的速度
                if (moveLeft) {
                    state.velocity.x -= 12;
                } else if (moveRight) {
                    state.velocity.x += 12;
                }
                // The fall also adds 8 px downward per tick on top of the animation offset.
                state.velocity.y += 8;
                break;
            case 10:
                // From frame 1 on, action 10 pushes the player 3 px per tick against the facing
                // direction.
                if (state.frame > 0){
                    if (state.flipped)
                        state.velocity.x = 3;
                    else if (!state.flipped)
                        state.velocity.x = -3;
                }
                break;
            case 14:
            case 15:
                if (state.flipped)
                    state.velocity.x = -3;
                else if (!state.flipped)
                    state.velocity.x = 3;
                break;
        }
    }

    /**
     * Builds a tile-collision box from the current frame's bounds and asks TileMap.scanCollisions
     * which sides touch for this motion. It then reads TileMap.wallContact and
     * TileMap.floorContact to stop x motion, snap the box beside walls, handle ceilings, and land
     * or start falls.
     */
    public void resolveCollisions() { //在 这里设定车正常状态下的x
        Rect hitbox = new Rect();
        Rect motion = new Rect();
        // Frame bounds are given for the right-facing image, so facing left mirrors them inside
        // the box. Box x 100, width 48, bounds x 4 and width 30 give 104 facing right and 100 +
        // (48 - 4 - 30) = 114 facing left.
        if (state.direction == 1) {
            hitbox.x = state.box.x + (state.box.width - animations.actions[state.action].frames[state.frame].bounds.x - animations.actions[state.action].frames[state.frame].bounds.width);
        } else {
            hitbox.x = state.box.x +  animations.actions[state.action].frames[state.frame].bounds.x;
        }
        hitbox.y = state.box.y + animations.actions[state.action].frames[state.frame].bounds.y;
        hitbox.width = animations.actions[state.action].frames[state.frame].bounds.width;
        hitbox.height = animations.actions[state.action].frames[state.frame].bounds.height;

        motion.x = state.velocity.x;
        motion.width = state.velocity.width;
        motion.y = state.velocity.y;
        motion.height = state.velocity.height;
        // During action 8 the test shrinks to a 2 px strip at the animation anchor with no x
        // motion; motion.width then carries half the idle bounds width facing right, or the whole
        // width facing left.
        if (game.player.state.action == 8) {
            game.pos = game.player.animations.getAnchor(8, game.player.state.frame);
            if (game.player.state.direction == 0) {
                hitbox.x = game.player.state.box.x + game.pos.x;
                hitbox.width = 2;
                motion.x = 0;
                motion.width = animations.actions[0].frames[0].bounds.width >> 1;
            } else {
                hitbox.x = state.box.x + state.box.width - game.pos.x;
                hitbox.width = 2;
                motion.x = 0;
                motion.width = animations.actions[0].frames[0].bounds.width;
            }
        }
        byte hit = TileMap.scanCollisions(hitbox, motion, 1);
        lastHitbox = hitbox;

        // Left-side contact. The fall 7, and action 8 while riding a platform, only lose x speed;
        // the other actions are also moved out of the wall under their own conditions.
        if ((hit & TileMap.flagLeft) == TileMap.flagLeft) {
            if (state.action == 8 && game.platforms != null && game.platforms.riding)
                state.velocity.x *= 0;
            if (state.action == 7)
                state.velocity.x *= 0;
            // Idle and walk are pushed out only when the box top is above the bottom of the wall's
            // row; the formula puts the box's right edge one idle width past the wall tile,
            // whatever the current frame width.
            if (state.action == 0 || state.action == 1) {
                if (state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                    state.velocity.x *= 0;
                    state.box.x = TileMap.wallContact.x + TileMap.tileWidth + animations.actions[0].frames[0].width - animations.actions[state.action].frames[state.frame].width;
                    state.box.width = animations.actions[state.action].frames[state.frame].width;
                }
            } else if (state.action == 4) {
                if (state.flipped && state.box.x >= TileMap.wallContact.x) {
                    state.velocity.x *= 0;
                    state.box.x = TileMap.wallContact.x + TileMap.tileWidth;
                    state.box.width = animations.actions[state.action].frames[state.frame].width;
                }
            } else if ((state.action == 2 || state.action == 7 || state.action == 5) && state.flipped && state.box.x >= TileMap.wallContact.x && state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                state.velocity.x *= 0;
                state.box.x = TileMap.wallContact.x + TileMap.tileWidth;
                state.box.width = animations.actions[state.action].frames[state.frame].width;
            }
            // Action 3 is pushed back like the others unless the scan also reports floor and the
            // box top is above wallContact.y with its left edge before the tile's right side; then
            // it is left to land on the ledge.
            if (state.action == 3) {
                if (state.flipped && state.box.x >= TileMap.wallContact.x && state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                    boolean pushBack = true;
                    int left = state.box.x;
                    int top = state.box.y;
                    int width = state.box.width;
                    int height = state.box.height;
                    if ((hit & TileMap.flagDown) == TileMap.flagDown && top < TileMap.wallContact.y && left < TileMap.wallContact.x + TileMap.tileWidth) {
                        pushBack = false;
                    }
                    if (pushBack) {
                        state.velocity.x *= 0;
                        state.box.x = TileMap.wallContact.x + TileMap.tileWidth;
                        state.box.width = animations.actions[state.action].frames[state.frame].width;
                    }
                }
            } else if (state.action == 10) {
                state.velocity.x *= 0;
                state.box.x = TileMap.wallContact.x + TileMap.tileWidth;
                state.box.width = animations.actions[state.action].frames[state.frame].width;
            }
        }
        // Right-side contact mirrors the left: the box's right edge is put at wallContact.x,
        // measured with the idle width for idle and walk and the current frame width otherwise.
        if ((hit & TileMap.flagRight) == TileMap.flagRight) {
            if (state.action == 8 && game.platforms != null && game.platforms.riding) {
                state.velocity.x *= 0;
            }
            if (state.action == 0 || state.action == 1) {
                if (state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                    state.velocity.x *= 0;
                    state.box.x = TileMap.wallContact.x - animations.actions[0].frames[0].width;
                    state.box.width = animations.actions[state.action].frames[state.frame].width;
                }
            } else if (state.action == 4) {
                if (!state.flipped && state.box.x <= TileMap.wallContact.x) {
                    state.velocity.x *= 0;
                    state.box.x = TileMap.wallContact.x - animations.actions[state.action].frames[state.frame].width;
                    state.box.width = animations.actions[state.action].frames[state.frame].width;
                }
            } else if ((state.action == 2 || state.action == 7 || state.action == 5) && !state.flipped && state.box.x <= TileMap.wallContact.x && state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                state.velocity.x *= 0;
                state.box.x = TileMap.wallContact.x - animations.actions[state.action].frames[state.frame].width;
                state.box.width = animations.actions[state.action].frames[state.frame].width;
            }
            if (state.action == 3) {
                if (!state.flipped && state.box.x <= TileMap.wallContact.x && state.box.y < TileMap.wallContact.y * TileMap.tileHeight + TileMap.tileHeight) {
                    boolean pushBack = true;
                    int left = state.box.x;
                    int top = state.box.y;
                    int width = state.box.width;
                    int height = state.box.height;
                    // Moving right, the ledge exception for action 3 tests the box centre instead
                    // of its left edge.
                    if ((hit & TileMap.flagDown) == TileMap.flagDown && top < TileMap.wallContact.y && left + (width >> 1) >= TileMap.wallContact.x) {
                        pushBack = false;
                    }
                    if (pushBack) {
                        state.velocity.x *= 0;
                        state.box.x = TileMap.wallContact.x - animations.actions[state.action].frames[state.frame].width;
                        state.box.width = animations.actions[state.action].frames[state.frame].width;
                    }
                }
            } else if (state.action == 10) {
                state.velocity.x *= 0;
                state.box.x = TileMap.wallContact.x - animations.actions[state.action].frames[state.frame].width;
                state.box.width = animations.actions[state.action].frames[state.frame].width;
            }
        }
        if ((hit & TileMap.flagUp) == TileMap.flagUp) {  //头顶碰到砖块

            // The hit is not treated as coming from below when a right-side hit has its wall
            // contact left of the floor contact, or a left-side hit has it to the right.
            boolean fromBelow = true;
            if ((hit & TileMap.flagRight) == TileMap.flagRight) {
                if (TileMap.wallContact.x < TileMap.floorContact.x) {
                    fromBelow = false;
                }
            } else if ((hit & TileMap.flagLeft) == TileMap.flagLeft && TileMap.wallContact.x > TileMap.floorContact.x) {
                fromBelow = false;
            }
            if (fromBelow) {
                boolean solidAbove = true;
                // A second probe at the box's horizontal middle, at floorContact.y + tileHeight -
                // 2, confirms that the tile has its flagUp bit.
                game.pos.x = state.box.width >> 1;
                game.pos.y = 0;
                Rect probe = new Rect();
                probe.x = state.box.x;
                probe.y = state.box.y;
                probe.width  = state.box.width;
                probe.height = state.box.height;
                probe.y = TileMap.floorContact.y + TileMap.tileHeight - 2;
                byte probeHit = TileMap.probeFloor(probe, game.pos); //下方点的数值
                if ((probeHit & TileMap.flagUp) == TileMap.flagUp) {
                    solidAbove = true;
                } else {
                    solidAbove = false;
                }
                // A jump under a solid ceiling stops rising with its top at the tile's bottom.
                // With no horizontal key it switches straight to 3 without a transition; otherwise
                // climbing keeps its vertical speed at zero.
                if (state.action == 2 && solidAbove) {
                    state.velocity.y = 0;
                    state.box.y = TileMap.floorContact.y + TileMap.tileHeight;
                    if (!moveLeft && !moveRight) {
                        state.action = 3;
                        state.frame = 0;
                        state.box.width = animations.actions[3].frames[0].width;
                        climbing = false;
                    } else {
                        climbing = true;
                    }
                }
                else if (state.action == 4 && solidAbove && (TileMap.floorContact.x != TileMap.wallContact.x ||
                        TileMap.floorContact.y != TileMap.wallContact.y)) {
                    state.velocity.y = 0;
                    state.box.y = TileMap.floorContact.y + TileMap.tileHeight;
                    climbing = true;
                }

            }
        }

        // Standing on a moving platform or a crate overrides tile floor handling for this tick.
        boolean riding = false;
        if (game.platforms != null && game.platforms.riding) {
            riding = true;
        }
        if (game.crates != null && game.crates.grounded) {
            riding = true;
        }
        if ((hit & TileMap.flagDown) == TileMap.flagDown && !riding) { //被悬崖边沿接触做的事


            boolean onGround = true;
            // Floor contact does nothing for 2, 8, 4, 11, 19, 21 and 22, so a jump lands only
            // after it has become 3 or 7.
            if (state.action == 2 || state.action == 8 || state.action == 4 || state.action == 11 ||
                    state.action == 22 || state.action == 21 || state.action == 19) {

            } else {
                // The floor probe point is the box's horizontal middle, nudged 1 px toward the
                // facing side for action 3 and unflipped walk frame 1; flipped walk frame 1 uses
                // half the idle width instead.
                game.pos = animations.getAnchor(state.action, state.frame);
                game.pos.x = state.box.width >> 1;
                if (state.action == 1 && state.frame == 1) {
                    if (state.flipped) {
                        game.pos.x = animations.actions[0].frames[0].width >> 1;
                    } else {
                        game.pos.x = game.pos.x + 1;
                    }
                }
                if (state.action == 3) {
                    if (state.flipped) {
                        game.pos.x = game.pos.x - 1;
                    } else {
                        game.pos.x = game.pos.x + 1;
                    }
                }
                Rect probe = new Rect();
                probe.x = state.box.x;
                probe.y = state.box.y;
                probe.width = state.box.width;
                probe.height = state.box.height;
                // probe.y puts the frame's bottom on floorContact.y, the same height a landing
                // snaps to below.
                probe.y = TileMap.floorContact.y - animations.actions[state.action].frames[state.frame].height;

                byte probeHit = TileMap.probeFloor(probe, game.pos); //x点的值
                if ((probeHit & TileMap.flagDown) == TileMap.flagDown) {
                    onGround = true;
                } else {
                    // The middle is over a gap. The tile right of the contact column is checked
                    // first, then the one to its left, and the first in range whose low byte lacks
                    // flagDown places the box beside it for the fall; with no such neighbour x is
                    // kept.
                    int column = TileMap.floorContact.x / TileMap.tileWidth;
                    int row = TileMap.floorContact.y / TileMap.tileHeight;
                    for (int col = column + 1; col >= column - 1; col--) {
                        if (col != column && col >= 0 && col < TileMap.pixelWidth / TileMap.tileWidth && (TileMap.getLowByte(TileMap.tileTerrain[row][col]) & TileMap.flagDown) != TileMap.flagDown) {
                            if (col < column) {//左边有地
                                // The fall frame's right edge ends 2 px inside that tile's right
                                // side: col 4, tile width 16 and frame width 40 give x = 64 - 40 +
                                // 16 - 2 = 38, so the right edge is at 78.
                                state.box.x = col * TileMap.tileWidth - animations.actions[7].frames[0].width + TileMap.tileWidth - 2;
                                break;  //左边那块的右边  减 sprite的车长
                            } else if (col > column) {
                                //右边有地
                                state.box.x = col * TileMap.tileWidth;
                                break;
                            }
                        }
                    }
                    state.box.width = animations.actions[7].frames[0].width;
                    state.velocity.x = 0;
                    // Action 3 keeps its own animation over the gap; every other action turns into
                    // the fall at frame 0.
                    if (state.action != 3) {
                        state.action = 7;
                        state.frame = 0;
                    }
                    onGround = false;
                }
                // Landing: the fall, 3 and 5 stop vertically with their feet on floorContact.y,
                // then go idle if any input flag is set, or into action 6 if none is.
                if ((state.action == 7 || state.action == 3 || state.action == 5) && onGround) {
                    state.velocity.y = 0;
                    state.box.y = TileMap.floorContact.y - animations.actions[state.action].frames[state.frame].height;
                    if (guardHeld || actionPressed || moveLeft || moveRight || jumpPressed) {
                        game.pos = animations.transition(state.action, state.frame, 0, 0, state.flipped);
                        game.setPlayerAction(0, 0, game.pos);
                    } else {
                        game.pos = animations.transition(state.action, state.frame, 6, 0, state.flipped);
                        game.setPlayerAction(6, 0, game.pos);
                    }
                }
            }
        } else if ((hit & TileMap.flagDown) != TileMap.flagDown && !riding &&
                (state.action == 0 || state.action == 1)) {
            state.action = 7;
            state.frame = 0;
        }
        // climbing holds jump and action 4 at zero vertical speed until cleared by a new jump or
        // the switch to 3.
        if (climbing && (state.action == 4 || state.action == 2)) {
            state.velocity.y = 0;
        }
    }

    /**
     * Replaces the velocity reference with the animation's offset for this frame, negated in x
     * when flipped; setVelocity then adds to that same Rect, so this must run first.
     */
    public void loadFrameOffset(){
        state.velocity = animations.getVelocity(state.action, state.frame);
        if (state.flipped)
            state.velocity.x = -state.velocity.x;
    }

    /**
     * Applies the attack to the enemy findHitEnemy picks. Type 0 switches to action 2. Type 1
     * switches to action 3 and sets EnemyManager.bossDamage to 13 when player and enemy share the
     * same flipped value, 7 otherwise. Other types are left alone.
     */
    public void hitEnemy(){
        byte index = findHitEnemy();
        if (index != -1) {
            byte type = game.enemies.records[index].type ;
            byte action = game.enemies.records[index].action ;
            byte frame = game.enemies.records[index].frame ;
            boolean flipped = game.enemies.records[index].flipped ;
            if (type == 0) {
                game.pos = game.enemies.animationSets[type].transition(action, frame, 2, 0, flipped);
                game.setEnemyAction(2, 0, game.pos, 0, index);
            } else if (type == 1) {
                game.pos = game.enemies.animationSets[type].transition(action, frame, 3, 0, flipped);
                game.setEnemyAction(3, 0, game.pos, 0, index);
                if (!state.flipped) {
                    if (!flipped) {
                        EnemyManager.bossDamage = 13;
                    } else {
                        EnemyManager.bossDamage = 7;
                    }
                } else if (state.flipped) {
                    if (flipped) {
                        EnemyManager.bossDamage = 13;
                    } else {
                        EnemyManager.bossDamage = 7;
                    }
                }
            }
        }


    }

    /**
     * Returns the index of one enemy hit this tick, or -1. Only action 8 frames 3, 4 and 8 and
     * action 12 frame 1 can hit. Records are scanned from the last down, so the highest qualifying
     * index wins.
     */
    public byte findHitEnemy(){

        if ((state.action != 8 || (state.frame != 3 && state.frame != 4 && state.frame != 8)) && (state.action != 12 || state.frame != 1)){
            return -1;
        }
        for (int i = game.enemies.count - 1; i >= 0; i--) {
            if (GameMain.intersects(state.box, game.enemies.records[i].position)) {
                boolean heightsOverlap = true;
                // For action 8 the vertical spans must also overlap, with the player's span
                // shortened by one tile height at the bottom; the 1 px wide rects at x 0 make
                // intersects a one-dimensional overlap test.
                if (state.action == 8) {
                    Rect playerSpan = new Rect();
                    Rect enemySpan = new Rect();
                    playerSpan.x = 0;
                    playerSpan.y = (short) state.box.y;
                    playerSpan.width = 1;
                    playerSpan.height = (short) (state.box.height - TileMap.tileHeight);
                    enemySpan.x = 0;
                    enemySpan.y = (short) game.enemies.records[i].position.y;
                    enemySpan.width = 1;
                    enemySpan.height = (short) game.enemies.records[i].position.height;
                    heightsOverlap = GameMain.intersects(playerSpan, enemySpan);
                }
                // Type 0 qualifies unless in action 2 or 4, and type 1 only in action 1. The
                // enemy's centre must also not be behind the player's; equal centres qualify in
                // either facing.
                if (!game.enemies.records[i].dead && heightsOverlap && ((game.enemies.records[i].action != 2 && game.enemies.records[i].action != 4 && game.enemies.records[i].type == 0) || (game.enemies.records[i].action == 1 && game.enemies.records[i].type == 1))) {
                    short center = (short) (state.box.x + (state.box.width >> 1));
                    short targetCenter = (short) (game.enemies.records[i].position.x + (game.enemies.records[i].position.width >> 1));
                    if (center <= targetCenter && !state.flipped) {
                        return (byte) i;
                    }
                    if (center >= targetCenter && state.flipped) {
                        return (byte) i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when a live, visible enemy not in action 4 overlaps the player vertically and its
     * centre is less than two tiles ahead; always false while flashing or draining. With tile
     * width 16, player centre 100 and enemy centre 120 give -20, inside (-32, 0), so it returns
     * true facing right; facing left needs a positive distance below 32.
     */
    public boolean hasNearbyTarget(){
        for (int i = game.enemies.count - 1; i >= 0; i--) {
            if (!flashing && !draining) {
                if (game.enemies.records[i].dead || game.enemies.records[i].action == 4 || !game.enemies.records[i].visible){
                    continue;
                }
                Rect playerSpan = new Rect();
                Rect enemySpan = new Rect();
                playerSpan.x = 0;
                playerSpan.y = (short) state.box.y;
                playerSpan.width = 1;
                playerSpan.height = (short) state.box.height;
                enemySpan.x = 0;
                enemySpan.y = (short) game.enemies.records[i].position.y;
                enemySpan.width = 1;
                enemySpan.height = (short) game.enemies.records[i].position.height;
                if (GameMain.intersects(playerSpan, enemySpan)) {
                    int distance = (short) (state.box.x + (state.box.width >> 1)) - (short) (game.enemies.records[i].position.x + (game.enemies.records[i].position.width >> 1));
                    if (distance < 0 && distance > (-(TileMap.tileWidth * 2)) && !state.flipped) {
                        return true;
                    }
                    if (distance > 0 && distance < TileMap.tileWidth * 2 && state.flipped) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Clamps to 0..100; 10 - 20 gives 0.
     */
    public void addHealth(int amount){
        state.health += amount;
        if (state.health < 0) {
            state.health = 0;
        }
        if (state.health > 100) {
            state.health = 100;
        }
    }

    /**
     * Counts healthTimer down by the frame time, paused in actions 19 and 20 and while
     * GameMain.fillActive. Each expiry costs 2 health and restarts the timer at 3000, so full
     * health lasts 50 expiries, 150 s of counted time.
     */
    public void tickHealth(){
        if (healthTimer > 0L && state.action != 19 && state.action != 20 && !GameMain.fillActive) {
            healthTimer -= GameMain.clock.getDeltaMs();
        }
        if (healthTimer <= 0L) {
            addHealth(-2);
            healthTimer = 3000L;
        }
    }

    /**
     * Same pattern for energy: each expiry costs 2 energy and restarts at 500 ms. It also resets
     * healthTimer, so health cannot decay while draining.
     */
    public void tickDrain(){
        if (drainTimer > 0L && state.action != 19 && state.action != 20 && !GameMain.fillActive) {
            drainTimer -= GameMain.clock.getDeltaMs();
        }
        if (drainTimer <= 0L) {
            addEnergy(-2);
            healthTimer = 3000L;
            drainTimer = 500L;
        }
    }

    /**
     * Clamps to 0..100 and stops draining only when a subtraction would go below zero, so draining
     * from 2 takes one step to reach 0 and another to stop.
     */
    public void addEnergy(int amount){
        state.energy += amount;
        if (state.energy < 0) {
            state.energy = 0;
            draining = false;
        }
        if (state.energy > 100) {
            state.energy = 100;
        }
    }
    /**
     * Tests tile flags near a point without moving anything; row is the tile row just above y. Up
     * covers the height of the given action's first frame. Left and right scan that row from x's
     * column toward limitX's column, both inclusive. A direction matching none of the three flags
     * gives false.
     */
    public boolean isBlocked(int direction, int x, int y, int limitX, int action) {
        short row = (short) (y / TileMap.tileHeight - 1);
        short col = (short) (x / TileMap.tileWidth);
        if (direction == TileMap.flagUp) {
            short actionHeight = animations.actions[action].frames[0].height;
            // Frame height is rounded up to whole tiles, and an unaligned y starts one row higher.
            // Tile height 16, y 160 and height 40 give row 9 and rows 3, so rows 9, 8 and 7 are
            // checked. Each blocks if it has flagUp and 120 does not exceed its bottom.
            short rows = (short) (actionHeight / TileMap.tileHeight);
            if (y % TileMap.tileHeight != 0) {
                row = (short) (row - 1);
            }
            if (actionHeight % TileMap.tileHeight != 0) {
                rows = (short) (rows + 1);
            }
            for (int i = 0; i < rows; i++) {
                if ((TileMap.getLowByte(TileMap.tileTerrain[row - i][col]) & TileMap.flagUp) == TileMap.flagUp && y - actionHeight <= ((row - i) * TileMap.tileHeight) + TileMap.tileHeight) {
                    return true;
                }
            }
        }
        if (direction == TileMap.flagLeft) {
            short endCol = (short) (limitX / TileMap.tileWidth);
            for (int i = col; i >= endCol; i--) {
                if ((TileMap.getLowByte(TileMap.tileTerrain[row][i]) & TileMap.flagLeft) == TileMap.flagLeft) {
                    return true;
                }
            }
        }
        if (direction == TileMap.flagRight) {
            short endCol = (short) (limitX / TileMap.tileWidth);
            for (int i = col; i <= endCol; i++) {
                if ((TileMap.getLowByte(TileMap.tileTerrain[row][i]) & TileMap.flagRight) == TileMap.flagRight) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    /**
     * Steps the overlay frame through 0..5, only during playState 0 with no fill running.
     */
    public void tickAnimation(){
        if (GameMain.playState == 0 && !GameMain.fillActive) {
            effectFrame++;
            if (effectFrame >= 6) {
                effectFrame = 0;
            }
        }
    }
    /**
     * Draws one overlay frame from sprite; each six-entry table gives, per effectFrame, the source
     * rectangle and the offset from the animation anchor. Facing left, the anchor is measured back
     * from the box's right edge; subtracting the camera turns world into screen coordinates.
     */
    public void drawEffect(){
        int[] clipX = {72, 72, 36, 36, 0, 0};
        int[] clipY = {33, 0, 39, 0, 0, 39};
        int[] clipWidth = {33, 34, 33, 36, 36, 36};
        int[] clipHeight = {30, 33, 34, 39, 39, 41};
        int[] offsetX = {-16, -16, -16, -16, -16, -16};
        int[] offsetY = {-39, -39, -38, -41, -41, -42};
        game.pos = animations.getAnchor(state.action, state.frame);
        int x = (state.box.x + game.pos.x + offsetX[effectFrame % 6]) - GameMain.cameraX;
        if (state.flipped) {
            x = ((state.box.x + state.box.width) - game.pos.x) + offsetX[effectFrame % 6] - GameMain.cameraX;
        }
        int y = (state.box.y + game.pos.y + offsetY[effectFrame % 6]) - GameMain.cameraY;
        GameMain.canvas.blitImage(sprite, x, y, clipX[effectFrame % 6], clipY[effectFrame % 6], clipWidth[effectFrame % 6], clipHeight[effectFrame % 6], 0, 1);
    }

    /**
     * Draws the current frame at the box position in screen space, then the overlay while flashing
     * or draining.
     */
    public void render() {
        animations.drawFrame(state.flipped, state.action, state.frame, state.box.x - GameMain.cameraX, state.box.y - GameMain.cameraY, 1);
        if (flashing || draining) {
            drawEffect();
        }
    }
}
