/*
 * Sets up, moves, collides and draws the per-level markers (actors) that the player can push,
 * stand on or break. spawnActors fills the actors array from a hard-coded layout chosen by
 * GameMain.currentLevel. Each frame, resolveCollisions tests a projected player box against every
 * visible marker, adjusts player position, velocity and action, updates marker flags, and ends
 * with updateGrounded. advanceActors and updateActors then move markers, play destruction frames
 * and settle markers against the tile map, and renderActors draws them. initLevel must run first,
 * because it loads the animations, fills frameBounds and spawns; reset and release go through
 * releaseActors, which leaves actors null until the next spawnActors.
 */
package unnamed;

public class SpriteManager {

  /**
   * Bit flags that probeTileFlags ORs into its result. Their values are 1, 2, 4 and 8, so all four
   * fit in the byte it builds.
   */
  public static int FLAG_FLOOR_LEFT = (1 << 0);
  public static int FLAG_FLOOR_RIGHT = (1 << 1);
  public static int FLAG_WALL_LEFT = (1 << 2);
  public static int FLAG_WALL_RIGHT = (1 << 3);

  // tile positions found by probeTileFlags
  public static Point wallLeft = new Point();
  /**
   * probeTileFlags zeroes these shared points on every call and sets them in place, so a point is
   * only meaningful when its matching flag bit is set in the value that same call returned.
   */
  public static Point wallRight = new Point();
  public static Point floorLeft = new Point();
  public static Point floorRight = new Point();

  /**
   * Array of exactly actorCount markers, replaced by spawnActors and set to null by releaseActors.
   */
  Marker[] actors;
  GameMain engine;
  AnimationSet actorAnimations;

  /**
   * Every loop in the class runs from actorCount - 1 down to 0 and indexes actors directly, so
   * this must equal actors.length; each level case in spawnActors sets both together.
   */
  int actorCount = 4;

  /**
   * Recomputed by updateGrounded at the end of resolveCollisions. While it is false,
   * resolveCollisions shifts its probe box 8 px ahead for some actions.
   */
  boolean grounded;

  // set when an actor is destroyed, cleared when its animation has finished
  public static boolean actorBreaking;

  // actor x offset from the player (not flipped / flipped)
  int faceOffsetX = 29;
  int backOffsetX = 31;

  /**
   * Shared width for every marker; short markers use shortActorHeight and tall ones
   * tallActorHeight in spawnActors.
   */
  int actorWidth = 32;

  // actor heights
  int shortActorHeight = 38;
  int tallActorHeight = 70;

  /**
   * Two rows of source rectangles {x, y, width, height} into the actor image, copied from
   * frameRects in initLevel. renderActors picks row type for types 0 and 1, and row type - 2 for
   * types 2 and 3.
   */
  public int[][] frameBounds = new int[2][4];
  /**
   * Both tables are indexed by GameMain.currentLevel in updateActors. Row k of triggerActorIndexes
   * lists marker indexes, and row k of triggerItemIndexes lists cell indexes into
   * engine.objects.cells[0]. Any marker listed for a level may trigger any item listed for that
   * level.
   */
  public int[][] triggerActorIndexes;
  public int[][] triggerItemIndexes;

  public SpriteManager(GameMain engine) {
    // One row per level in level order, ten rows in all. The empty row for level nine means no
    // marker triggers anything on that level.
    triggerActorIndexes = new int[][] { { 0 }, // level one
        { 0, 1 }, // level two
        { 0, 1 }, // level three
        { 0 }, // level four
        { 0, 1 }, // level five
        { 0, 1, 2, 3 }, // level six
        { 1, 2, 3, 4 }, // level seven
        { 1, 2 }, // level eight
        {}, // level nine
        { 2 } }; // level ten

    triggerItemIndexes = new int[][] { { 1 }, // level one
        { 2, 1 }, // level two
        { 2, 3 }, // level three
        { 4 }, // level four
        { 3, 4 }, // level five
        { 3, 4, 5, 6 }, // level six
        { 7, 8, 9 }, // level seven
        { 4, 5 }, // level eight
        {}, // level nine
        { 10, 11 } }; // level ten

    this.engine = engine;
  }

  /**
   * spawns level actors
   */

  public void spawnActors() {

    // Each case allocates fresh markers, resets them and places them with setBounds in world
    // pixels, since renderActors subtracts the camera. The last setBounds argument is always 0 or
    // 1 for short markers and 2 or 3 for tall ones, matching the type values that renderActors and
    // resolveCollisions branch on.
    switch (GameMain.currentLevel) {

    case 0: // level one
      actorCount = 3;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      // Level one: one short marker of type 0 and two tall markers of type 3.
      actors[0].setBounds(91, 170, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(235, 458, actorWidth, tallActorHeight, false, 3);
      actors[2].setBounds(138, 458, actorWidth, tallActorHeight, false, 3);

      break;

    case 1: // level two
      actorCount = 7;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(186, 90, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(362, 330, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(464, 362, actorWidth, tallActorHeight, false, 3);
      actors[3].setBounds(82, 362, actorWidth, tallActorHeight, false, 3);
      actors[4].setBounds(490, 714, actorWidth, tallActorHeight, false, 3);
      actors[5].setBounds(522, 714, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(474, 586, actorWidth, tallActorHeight, false, 3);

      break;

    case 2: // level three
      actorCount = 6;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(297, 252, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(778, 154, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(284, 458, actorWidth, shortActorHeight, false, 0);
      actors[3].setBounds(431, 459, actorWidth, shortActorHeight, false, 0);
      actors[4].setBounds(608, 432, actorWidth, tallActorHeight, false, 3);
      actors[5].setBounds(736, 462, actorWidth, tallActorHeight, false, 3);

      break;

    case 3: // level four
      actorCount = 9;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(224, 74, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(720, 362, actorWidth, tallActorHeight, false, 2);
      actors[2].setBounds(848, 154, actorWidth, shortActorHeight, false, 1);
      actors[3].setBounds(928, 154, actorWidth, shortActorHeight, false, 1);
      actors[4].setBounds(848, 298, actorWidth, shortActorHeight, false, 1);
      actors[5].setBounds(928, 298, actorWidth, shortActorHeight, false, 1);
      actors[6].setBounds(96, 266, actorWidth, tallActorHeight, false, 3);
      actors[7].setBounds(336, 378, actorWidth, tallActorHeight, false, 3);
      actors[8].setBounds(480, 362, actorWidth, tallActorHeight, false, 3);

      break;

    case 4: // level five
      actorCount = 13;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(64, 364, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(240, 490, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(672, 139, actorWidth, shortActorHeight, false, 1);
      actors[3].setBounds(560, 634, actorWidth, shortActorHeight, false, 1);
      actors[4].setBounds(192, 762, actorWidth, shortActorHeight, false, 1);
      actors[5].setBounds(512, 90, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(192, 346, actorWidth, tallActorHeight, false, 3);
      actors[7].setBounds(592, 362, actorWidth, tallActorHeight, false, 3);
      actors[8].setBounds(64, 458, actorWidth, tallActorHeight, false, 3);
      actors[9].setBounds(128, 730, actorWidth, tallActorHeight, false, 3);
      actors[10].setBounds(160, 730, actorWidth, tallActorHeight, false, 3);
      actors[11].setBounds(224, 730, actorWidth, tallActorHeight, false, 3);
      actors[12].setBounds(256, 730, actorWidth, tallActorHeight, false, 3);

      break;

    case 5: // level six
      actorCount = 8;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(81, 138, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(160, 106, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(336, 330, actorWidth, shortActorHeight, false, 0);
      actors[3].setBounds(81, 731, actorWidth, shortActorHeight, false, 0);
      actors[4].setBounds(64, 970, actorWidth, shortActorHeight, false, 1);
      actors[5].setBounds(387, 666, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(656, 474, actorWidth, tallActorHeight, false, 3);
      actors[7].setBounds(578, 265, actorWidth, tallActorHeight, false, 3);

      break;

    case 6: // level seven
      actorCount = 7;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(128, 410, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(240, 298, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(256, 170, actorWidth, shortActorHeight, false, 0);
      actors[3].setBounds(1088, 170, actorWidth, shortActorHeight, false, 0);
      actors[4].setBounds(977, 138, actorWidth, tallActorHeight, false, 2);
      actors[5].setBounds(240, 394, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(544, 58, actorWidth, tallActorHeight, false, 3);

      break;

    case 7: // level eight
      actorCount = 7;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(2560, 380, actorWidth, shortActorHeight, false, 0);
      actors[1].setBounds(1840, 90, actorWidth, shortActorHeight, false, 0);
      actors[2].setBounds(2576, 58, actorWidth, shortActorHeight, false, 0);
      actors[3].setBounds(1280, 346, actorWidth, tallActorHeight, false, 3);
      actors[4].setBounds(1360, 346, actorWidth, tallActorHeight, false, 3);
      actors[5].setBounds(1392, 346, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(1536, 90, actorWidth, tallActorHeight, false, 3);

      break;

    case 8: // level nine

      // Level nine has only two tall markers; its empty trigger rows mean updateActors never fires
      // a trigger object here.
      actorCount = 2;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(16, 362, actorWidth, tallActorHeight, false, 3);
      actors[1].setBounds(816, 362, actorWidth, tallActorHeight, false, 3);

      break;

    case 9: // level ten

      // Level ten uses only tall markers, so renderActors draws two stacked frames for each.
      actorCount = 10;
      actors = new Marker[actorCount];
      for (int i = 0; i < actorCount; i++) {
        actors[i] = new Marker();
        actors[i].reset();
      }

      actors[0].setBounds(336, 170, actorWidth, tallActorHeight, false, 2);
      actors[1].setBounds(880, 282, actorWidth, tallActorHeight, false, 2);
      actors[2].setBounds(928, 42, actorWidth, tallActorHeight, false, 2);
      actors[3].setBounds(1568, 186, actorWidth, tallActorHeight, false, 2);
      actors[4].setBounds(2432, 138, actorWidth, tallActorHeight, false, 2);
      actors[5].setBounds(512, 42, actorWidth, tallActorHeight, false, 3);
      actors[6].setBounds(1040, 186, actorWidth, tallActorHeight, false, 3);
      actors[7].setBounds(1600, 106, actorWidth, tallActorHeight, false, 3);
      actors[8].setBounds(2240, 42, actorWidth, tallActorHeight, false, 3);
      actors[9].setBounds(2320, 138, actorWidth, tallActorHeight, false, 3);

      break;

    // An unlisted level leaves actors and actorCount as they were.
    default:
      break;
    }

    // Fresh markers start with nobody standing on them, so grounded must not carry over from the
    // previous layout.
    grounded = false;
  }

  /**
   * initializes level specific assets
   */

  public void initLevel() {

    actorAnimations = new AnimationSet(engine);
    // Loads the actor animation set before frameBounds and the destruction frames read from it.
    actorAnimations.load(10240, 0);
    actorAnimations.setLayer(GameMain.actorImageIds);

    // Copies frames 1 and 2 of action 0 into frameBounds rows 0 and 1; frame 0 is skipped because
    // of the i + 1 index.
    for (int i = 0; i < frameBounds.length; i++) {
      frameBounds[i][0] = actorAnimations.frameRects[0][i + 1].srcX;
      frameBounds[i][1] = actorAnimations.frameRects[0][i + 1].srcY;
      frameBounds[i][2] = actorAnimations.frameRects[0][i + 1].srcWidth;
      frameBounds[i][3] = actorAnimations.frameRects[0][i + 1].srcHeight;
    }

    // Spawning comes after frameBounds is filled so the first render has valid source rectangles.
    spawnActors();

    actorBreaking = false;
  }

  /**
   * resets level actors
   */

  public void reset() {
    // Drops the old markers first, then rebuilds the current level's layout and clears any pending
    // breaking flag.
    releaseActors();
    spawnActors();
    actorBreaking = false;
  }

  /**
   * releases level assets
   */

  public void release() {
    // Frees the animation set and then the markers; initLevel is needed again before any other
    // call.
    actorAnimations.release();

    releaseActors();
  }

  /**
   * releases level actor models
   */

  public void releaseActors() {
    // Clears each marker, then nulls both the slots and the array, so any later loop needs
    // spawnActors to run first.
    for (int i = 0; i < actorCount; i++) {
      actors[i].clear();
      actors[i] = null;
    }
    actors = null;
  }

  /**
   * resolves collisions between player and actors
   */

  public void resolveCollisions() {

    // Builds a probe box from the player's box moved by its velocity, sized from velocity.width
    // and velocity.height. When not grounded and the action is 0, 13, 14, 15, 17 or 18, the x
    // shift becomes a fixed +8, or -8 when flipped, so a marker just ahead is detected even at
    // zero speed. Example: box.x 100, unflipped, gives probe x 108.
    Rect box = new Rect();
    int x = engine.player.state.velocity.x;

    if (!grounded
        && (engine.player.state.action == 0 || engine.player.state.action == 14
            || engine.player.state.action == 15 || engine.player.state.action == 13
            || engine.player.state.action == 17 || engine.player.state.action == 18)) {
      if (!engine.player.state.flipped) {
        x = 8;
      } else {
        x = -8;
      }
    }
    box.x = engine.player.state.box.x + x;
    box.y = engine.player.state.box.y + engine.player.state.velocity.y;
    box.width = engine.player.state.velocity.width;
    box.height = engine.player.state.velocity.height;

    // flipped frame is wider than the player box
    if (engine.player.state.action == 12 &&
        engine.player.state.flipped) {
      // Example: frame width 48 and box width 32 move the probe 16 px left, so its right side
      // lines up with the drawn frame.
      int dist = engine.player.animations.actions[engine.player.state.action].frames[engine.player.state.frame].width
          - engine.player.state.box.width;
      box.x -= dist;
    }

    // Markers are visited from the highest index down; when several markers touch the player, the
    // lower-index ones write player state last.
    for (int i = actorCount - 1; i >= 0; i--) {

      Marker marker = actors[i];

      if (marker.visible) {

        int type = marker.type;
        // Only bits 1, 2, 8 and 0x20 of this side mask are tested below, plus exact values 0, 16
        // and 32 near the end of the loop.
        int sides = engine.collisionSides(box, marker.hitBox);

        // Direction 0 with bit 1 set. For actions 3, 5 and 7 without bit 2, the player is placed
        // flush against the marker's left edge. Horizontal speed stops except during actions 8 and
        // 6.
        if (engine.player.state.direction == 0 && (sides & 1) == 1) {

          if ((sides & 2) != 2
              && (engine.player.state.action == 3 || engine.player.state.action == 5
                  || engine.player.state.action == 7)) {
            engine.player.state.box.x = marker.hitBox.x - engine.player.state.velocity.width;
          }
          if (engine.player.state.action != 8 && engine.player.state.action != 6)
            engine.player.state.velocity.x = 0;

          // Types 1 and 3 can only be broken, and only on action 8 frames 3, 4 and 8 or action 12
          // frame 1. The hit point is the frame anchor measured from the probe box's left side,
          // and the break happens only if isBlocked reports no wall between it and the marker.
          if (type != 0 && type != 2) {

            if ((engine.player.state.action == 8
                && (engine.player.state.frame == 3 || engine.player.state.frame == 4 || engine.player.state.frame == 8))
                ||
                (engine.player.state.action == 12 && engine.player.state.frame == 1)) {

              engine.pos = engine.player.animations.getAnchor(engine.player.state.action, engine.player.state.frame);
              int probeX = box.x + engine.pos.x;

              if (!engine.player.isBlocked(TileMap.flagRight, probeX, box.y + (box.height >> 1),
                  marker.hitBox.x, engine.player.state.action)) {

                System.out.println("xxx");

                // actor destroyed
                marker.visible = false;
                marker.inContact = false;
                marker.active = false;

                actorBreaking = true;
              }
            }

          } else {

            // Types 0 and 2 are grabbed rather than broken. During action 0 the marker is marked
            // in contact and active, and the player is set 4 px from its left edge. Example:
            // hitBox.x 200 and width 32 put the player at x 164.
            if (engine.player.state.action == 0) {
              marker.inContact = true;
              engine.player.state.box.x = marker.hitBox.x - engine.player.state.velocity.width - 4;
              marker.active = true;
            }
            // These actions keep the marker attached without moving the player.
            if (engine.player.state.action == 14 || engine.player.state.action == 15
                || engine.player.state.action == 13 || engine.player.state.action == 17
                || engine.player.state.action == 18) {
              marker.inContact = true;
              marker.active = true;
            }
          }
        }

        // Mirror of the direction-0 case, using bit 8. Note that the flush placement uses
        // marker.box, not hitBox.
        if (engine.player.state.direction == 1 && (sides & 8) == 8) {

          if ((sides & 2) != 2
              && (engine.player.state.action == 3 || engine.player.state.action == 5
                  || engine.player.state.action == 7)) {
            engine.player.state.box.x = marker.box.x + marker.box.width;
          }

          if (engine.player.state.action != 8 && engine.player.state.action != 6)
            engine.player.state.velocity.x = 0;

          if (type != 0 && type != 2) {

            if ((engine.player.state.action == 8
                && (engine.player.state.frame == 3 || engine.player.state.frame == 4 || engine.player.state.frame == 8))
                ||
                (engine.player.state.action == 12 && engine.player.state.frame == 1)) {

              engine.pos = engine.player.animations.getAnchor(engine.player.state.action, engine.player.state.frame);
              // The break hit point is measured inward from the probe box's right edge, because
              // the player faces the other way here.
              int probeX = box.x + box.width - engine.pos.x;

              if (!engine.player.isBlocked(TileMap.flagLeft, probeX, box.y + (box.height >> 1),
                  marker.hitBox.x, engine.player.state.action)) {

                // actor destroyed
                marker.visible = false;
                marker.inContact = false;
                marker.active = false;

                actorBreaking = true;
              }
            }

          } else {

            if (engine.player.state.action == 0) {
              marker.inContact = true;
              // The player is placed 4 px to the right of the marker's hitBox.
              engine.player.state.box.x = marker.hitBox.x + marker.hitBox.width + 4;
              marker.active = true;
            }
            if (engine.player.state.action == 14 || engine.player.state.action == 15
                || engine.player.state.action == 13 || engine.player.state.action == 17
                || engine.player.state.action == 18) {
              marker.inContact = true;
              marker.active = true;
            }
          }
        }

        // Without bit 2, whether the player is on top depends on bit 0x20 and on the tiles probed
        // around the marker.
        if ((sides & 2) != 2) {

          boolean hitRight = false;
          boolean hitLeft = false;

          if ((sides & 0x20) == 32) {

            boolean onTop = false;

            engine.player.isBlocked(TileMap.flagRight, marker.hitBox.x,
                marker.hitBox.y + TileMap.tileHeight,
                marker.hitBox.x + marker.hitBox.width + TileMap.tileWidth * 2,
                engine.player.state.action);

            // Fills the static wall and floor points used in the comparisons just below; no other
            // call may run in between.
            short tileFlags = probeTileFlags(marker.hitBox);

            // A right wall counts when the player's right edge reaches it, and a left wall when
            // the player's left edge is within one tile of it. A right wall wins over a left wall
            // because of the else-if.
            if ((tileFlags & FLAG_WALL_RIGHT) == FLAG_WALL_RIGHT
                && engine.player.state.box.x + engine.player.state.box.width >= wallRight.x) {
              onTop = true;
              hitRight = true;
            } else if ((tileFlags & FLAG_WALL_LEFT) == FLAG_WALL_LEFT
                && engine.player.state.box.x <= wallLeft.x + TileMap.tileWidth) {
              onTop = true;
              marker.playerOnTop = true;
              hitLeft = true;
            }
            // A floor beside the marker counts only when the player is on that side of the
            // marker's centre. Example: hitBox.x 200 and width 32 give a centre of 216.
            if ((tileFlags & FLAG_FLOOR_RIGHT) == FLAG_FLOOR_RIGHT
                && engine.player.state.box.x >= marker.hitBox.x + (marker.hitBox.width >> 1)) {
              onTop = true;
            }
            if ((tileFlags & FLAG_FLOOR_LEFT) == FLAG_FLOOR_LEFT
                && engine.player.state.box.x <= marker.hitBox.x + (marker.hitBox.width >> 1)) {
              onTop = true;
              System.out.println("bootom Left true");
            }

            if (!onTop) {
              marker.playerOnTop = false;
            } else {
              marker.playerOnTop = true;
            }
          } else {
            marker.playerOnTop = false;
          }

          // slideY is the player y that rests exactly on the marker. During action 7, with jump or
          // guard held and the player lower than that line, standing is cancelled.
          int slideY = marker.hitBox.y - engine.player.state.velocity.height;
          if (engine.player.state.action == 7 && (engine.player.jumpPressed || engine.player.guardHeld)
              && slideY < engine.player.state.box.y) {
            marker.playerOnTop = false;
          }

          // player stands on the actor
          if (marker.playerOnTop
              && (engine.player.state.action == 3
                  || engine.player.state.action == 5
                  || engine.player.state.action == 7
                  || engine.player.state.action == 1)) {

            if (hitRight) {
              engine.player.state.velocity.x = 0;

              if (engine.player.state.action != 1) {
                engine.player.state.velocity.y = 0;

                // Pins the player against the wall while on top of the marker. Example:
                // wallRight.x 320 and box width 32 give x 288. The action is then switched to 0
                // through the animation transition.
                engine.player.state.box.x = wallRight.x - engine.player.state.box.width;
                engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;

                engine.pos = engine.player.animations.transition(
                    engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
                engine.setPlayerAction(0, 0, engine.pos);
              }
            } else if (hitLeft) {
              engine.player.state.velocity.x = 0;

              if (engine.player.state.action != 1) {
                engine.player.state.velocity.y = 0;

                // Places the player one tile to the right of the left wall's tile.
                engine.player.state.box.x = wallLeft.x + TileMap.tileWidth;
                engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;

                engine.pos = engine.player.animations.transition(
                    engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
                engine.setPlayerAction(0, 0, engine.pos);
              }
            } else if (engine.player.state.action != 1) {
              // Plain landing: the player's y is set so it rests on the marker's top, vertical
              // speed stops, and the action becomes 0.
              engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;
              engine.player.state.velocity.y = 0;
              engine.pos = engine.player.animations.transition(
                  engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
              engine.setPlayerAction(0, 0, engine.pos);
            }
          }
        }

        // Bit 2 set: the player starts out counted as on top, and only actions 3, 5 and 7 are
        // settled here.
        if ((sides & 2) == 2) {

          boolean hitRight = false;
          boolean hitLeft = false;
          marker.playerOnTop = true;

          if (engine.player.state.action == 3
              || engine.player.state.action == 5
              || engine.player.state.action == 7) {

            // check if colliding with a wall in front of the player
            if (engine.player.isBlocked(TileMap.flagUp, engine.player.state.box.x, marker.hitBox.y, 0, 0)) {

              engine.player.state.velocity.x = 0;
              marker.playerOnTop = false;

              if (!engine.player.state.flipped) {
                engine.player.state.box.x = marker.hitBox.x - engine.player.state.box.width;
              } else {
                engine.player.state.box.x = marker.hitBox.x + marker.hitBox.width;
              }

            } else {

              int slideY = marker.hitBox.y - engine.player.state.velocity.height;

              if (engine.player.state.action == 7 && (engine.player.jumpPressed || engine.player.guardHeld)
                  && slideY < engine.player.state.box.y) {
                marker.playerOnTop = false;
              }

              // Unlike the branch above, only wall flags matter here; the floor flags are ignored.
              short tileFlags = probeTileFlags(marker.hitBox);

              if ((tileFlags & FLAG_WALL_RIGHT) == FLAG_WALL_RIGHT
                  && engine.player.state.box.x + engine.player.state.box.width >= wallRight.x) {
                marker.playerOnTop = true;
                hitRight = true;
              } else if ((tileFlags & FLAG_WALL_LEFT) == FLAG_WALL_LEFT
                  && engine.player.state.box.x <= wallLeft.x + TileMap.tileWidth) {
                marker.playerOnTop = true;
                hitLeft = true;
              }

              // Same three outcomes as the earlier landing code: pinned against the right wall,
              // pinned against the left wall, or resting on the marker's top.
              if (marker.playerOnTop) {
                if (hitRight) {
                  engine.player.state.velocity.x = 0;

                  if (engine.player.state.action != 1) {
                    engine.player.state.velocity.y = 0;
                    engine.player.state.box.x = wallRight.x - engine.player.state.box.width;
                    engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;
                    engine.pos = engine.player.animations.transition(
                        engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
                    engine.setPlayerAction(0, 0, engine.pos);
                  }
                } else if (hitLeft) {
                  engine.player.state.velocity.x = 0;
                  if (engine.player.state.action != 1) {
                    engine.player.state.velocity.y = 0;
                    engine.player.state.box.x = wallLeft.x + TileMap.tileWidth;
                    engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;

                    engine.pos = engine.player.animations.transition(
                        engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
                    engine.setPlayerAction(0, 0, engine.pos);
                  }
                } else {
                  engine.player.state.box.y = marker.hitBox.y - engine.player.state.velocity.height;
                  engine.player.state.velocity.y = 0;

                  engine.pos = engine.player.animations.transition(
                      engine.player.state.action, engine.player.state.frame, 0, 0, engine.player.state.flipped);
                  engine.setPlayerAction(0, 0, engine.pos);
                }
              }
            }
          }
        }

        // These exact masks count as no contact, so the marker stops and is released. Any other
        // combination keeps its previous active state.
        if (sides == 0 || sides == 16 || sides == 32) {
          // no contact: the actor stops and does no harm
          marker.active = false;
          marker.velocity.x = 0;
          marker.inContact = false;
        }

        // pushed actors move along with the player
        if (marker.active) {
          // An active marker moves 3 px per frame, plus in direction 0 and minus otherwise, but
          // only during actions 14 and 15; it stands still in every other action.
          if (engine.player.state.direction == 0) {
            if (engine.player.state.action != 14 && engine.player.state.action != 15) {
              marker.velocity.x = 0;
            } else {
              marker.velocity.x = 3;
            }
          } else if (engine.player.state.action != 14 && engine.player.state.action != 15) {
            marker.velocity.x = 0;
          } else {
            marker.velocity.x = -3;
          }
        }
      }
    }

    // Runs after every marker is processed, so it sees the final playerOnTop values.
    updateGrounded();
  }

  /**
   * advances actor parameters
   */

  public void advanceActors() {

    // Visible markers move by their velocity, and their hitBox is kept 6 px below the box top with
    // the same x. Hidden markers step through the destruction action whose index equals
    // marker.type.
    for (int i = actorCount - 1; i >= 0; i--) {

      Marker marker = actors[i];

      if (marker.visible) {

        marker.box.x += marker.velocity.x;
        marker.box.y += marker.velocity.y;

        marker.hitBox.x = marker.box.x + 0;
        marker.hitBox.y = marker.box.y + 6;

      } else {

        // play the destruction animation
        if (!marker.destructionEnded) {

          // The frame offsets add up, so the box drifts a little with each destruction frame. When
          // frame reaches frameCount, the marker stops drawing and actorBreaking is cleared.
          marker.frame++;
          if (marker.frame >= actorAnimations.actions[marker.type].frameCount) {
            marker.destructionEnded = true;
            actorBreaking = false;
          } else {

            int type = marker.type;
            int frame = marker.frame;
            marker.box.x += actorAnimations.actions[type].frames[frame].offsetX;
            marker.box.y += actorAnimations.actions[type].frames[frame].offsetY;
          }
        }
      }

      if (marker.active) {

        // During action 13, frame 1, the marker is snapped beside the player. When flipped, the
        // extra frame width is also subtracted. Example: player x 100, frame width 48 and box
        // width 32 give 100 - 16 - 31 = 53.
        if (engine.player.state.action == 13 && engine.player.state.frame == 1) {

          if (!engine.player.state.flipped) {
            marker.box.x = engine.player.state.box.x + faceOffsetX;
          } else {

            int anchorW = engine.player.animations.actions[engine.player.state.action].frames[engine.player.state.frame].width
                - engine.player.state.box.width;
            marker.box.x = engine.player.state.box.x
                - anchorW
                - backOffsetX;
          }
        }

        // Both branches copy the marker's speed to the player, so player and marker move together.
        // With several active markers, index 0 is processed last and wins.
        if (engine.player.state.action == 14 || engine.player.state.action == 15) {

          if (engine.player.state.direction == 0) {
            engine.player.state.velocity.x = marker.velocity.x;
          } else {
            engine.player.state.velocity.x = marker.velocity.x;
          }
        }
      }

      actors[i] = marker;
    }
  }

  /**
   * flags grounded if the player stands on any visible actor
   */

  public void updateGrounded() {
    // True if any visible marker has the player on top; the loop never stops early.
    grounded = false;
    for (int i = actorCount - 1; i >= 0; i--) {
      if (actors[i].visible && actors[i].playerOnTop) {
        grounded = true;
      }
    }
  }

  /**
   * finds any hits against player
   */

  public void findPlayerHit() {

    // Marks the player ready to act on a marker. Because the loop runs downward and returns on the
    // first match, the highest-index visible marker in contact becomes targetIndex; with none,
    // actionReady stays false.
    engine.player.actionReady = false;
    for (int i = actorCount - 1; i >= 0; i--) {
      if (actors[i].visible && actors[i].inContact) {
        engine.player.actionReady = true;
        engine.player.targetIndex = (byte) i;
        return;
      }
    }
  }

  /**
   * moves actors against the tile map and settles them on the ground
   */

  public void updateActors() {

    // Only visible markers with non-zero velocity are tested against the tile map. touched stops
    // the floor settling below once a trigger has fired.
    for (int i = actorCount - 1; i >= 0; i--) {

      Marker marker = actors[i];
      boolean touched = false;

      if (marker.visible && (marker.velocity.x != 0 || marker.velocity.y != 0)) {

        byte sides = TileMap.scanCollisions(marker.hitBox, marker.velocity, 2);

        // A left hit places the marker just right of the contact tile. A right hit places its
        // right edge at the tile's left edge, and horizontal speed stops in either case.
        if ((sides & TileMap.flagLeft) == TileMap.flagLeft) {
          marker.velocity.x = 0;
          marker.box.x = TileMap.wallContact.x + TileMap.tileWidth;
        }
        if ((sides & TileMap.flagRight) == TileMap.flagRight) {
          marker.velocity.x = 0;
          marker.box.x = TileMap.wallContact.x - marker.box.width;
        }

        // Hit type 1 lets a marker listed for this level turn a listed object of kind 15 into kind
        // 14 on overlap. The object's tile is cleared at column x / tileWidth and row y /
        // tileHeight; with 32-px tiles, x 320 gives column 10.
        if (TileMap.hitType == 1) {
          // trigger actors of this level may hit trigger objects
          for (int k = 0; k < triggerActorIndexes[GameMain.currentLevel].length; k++) {
            if (i == triggerActorIndexes[GameMain.currentLevel][k]) {
              for (int m = 0; m < triggerItemIndexes[GameMain.currentLevel].length; m++) {
                int item = triggerItemIndexes[GameMain.currentLevel][m];
                if (engine.objects.cells[0][item].kind == 15) {
                  Rect box = new Rect();
                  box.x = engine.objects.cells[0][item].x;
                  box.y = engine.objects.cells[0][item].y;
                  box.width = Stage.catalog.animations[15].width;
                  box.height = Stage.catalog.animations[15].height;
                  if (GameMain.intersects(marker.hitBox, box)) {
                    engine.objects.cells[0][item].kind = 14;
                    engine.objects.cells[0][item].spriteId = -1;
                    engine.objects.cells[0][item].frame = 0;
                    engine.objects.cells[0][item].active = true;
                    Stage.clearTiles(engine.objects.cells[0][item].x / TileMap.tileWidth,
                        engine.objects.cells[0][item].y / TileMap.tileHeight, 1);
                    marker.velocity.x = 0;
                    marker.velocity.y = TileMap.tileHeight >> 1;
                    touched = true;
                    // Hiding the marker hands it to the destruction-frame path in advanceActors
                    // and renderActors, unless destructionEnded is already set.
                    marker.visible = false;
                    marker.active = false;
                    // If the marker extends past hitRect.x, its left edge snaps there. Otherwise
                    // its right edge is placed 2 px inside the right side of that tile.
                    if (marker.box.x + marker.box.width > TileMap.hitRect.x) {
                      marker.box.x = TileMap.hitRect.x;
                    } else {
                      marker.box.x = TileMap.hitRect.x + TileMap.tileWidth - marker.box.width - 2;
                    }
                    GameScreen.getInstance().playSound((byte) 4);
                  }
                }
              }
            }
          }
        }

        // On a floor hit, a box one marker-height above floorContact.y is checked with probeFloor,
        // using a probe point at half the width and the full height.
        if ((sides & TileMap.flagDown) == TileMap.flagDown && !touched) {

          engine.pos.y = marker.box.height;
          engine.pos.x = marker.box.width >> 1;

          Rect box = new Rect();
          box.x = marker.box.x;
          box.width = marker.box.width;
          box.height = marker.box.height;
          box.y = TileMap.floorContact.y - marker.box.height;
          byte floorSides = TileMap.probeFloor(box, engine.pos);

          boolean landed;

          // check if box is not above ground
          if ((floorSides & TileMap.flagDown) != TileMap.flagDown) {

            int col = TileMap.floorContact.x / TileMap.tileWidth;
            int row = TileMap.floorContact.y / TileMap.tileHeight;

            // check right then left for an open cell to drop into
            for (int c = col + 1; c >= col - 1; c--) {
              if (c != col && c >= 0 && c < TileMap.pixelWidth / TileMap.tileWidth
                  && (TileMap.getLowByte(TileMap.tileTerrain[row][c]) & TileMap.flagDown) != TileMap.flagDown) {
                if (c < col) {
                  marker.box.x = (c * TileMap.tileWidth) - marker.box.width + TileMap.tileWidth - 2;
                  break;
                }
                if (c > col) {
                  marker.box.x = (c * TileMap.tileWidth) + 2;
                  break;
                }
              }
            }

            // The marker falls at half a tile per frame whether or not an open neighbour cell was
            // found.
            landed = false;
            marker.velocity.x = 0;
            marker.velocity.y = TileMap.tileHeight >> 1;
          } else {
            landed = true;
          }

          // Rests the marker's bottom on floorContact.y and stops its vertical motion.
          if (landed) {
            marker.velocity.y = 0;
            marker.box.y = TileMap.floorContact.y - marker.box.height;
          }
        } else if ((sides & TileMap.flagDown) != TileMap.flagDown) {
          // fall
          marker.velocity.x = 0;
          marker.velocity.y = TileMap.tileHeight >> 1;
        }
      }

      actors[i] = marker;
    }
  }

  /**
   * probes the tiles around the box for walls and floors on both sides
   */

  public short probeTileFlags(Rect box) {

    // The flags fit in a byte and are widened to short on return.
    byte flags = 0;

    wallRight.x = 0;
    wallRight.y = 0;

    wallLeft.x = 0;
    wallLeft.y = 0;

    floorRight.x = 0;
    floorRight.y = 0;

    floorLeft.x = 0;
    floorLeft.y = 0;

    // right wall, up to 3 rows above
    int row = (box.y - 2) / TileMap.tileHeight;
    int col = (box.x + box.width) / TileMap.tileWidth;
    int topRow = row - 3;
    int lastCol = col + 1;

    for (int i = row; i >= topRow; i--) {
      for (int c = col; c <= lastCol; c++) {
        // Cells outside the map in either direction are skipped rather than read.
        if (c < TileMap.pixelWidth / TileMap.tileWidth && i < TileMap.pixelHeight / TileMap.tileHeight && c >= 0 && i >= 0
            && (TileMap.getLowByte(TileMap.tileTerrain[i][c]) & TileMap.flagRight) == TileMap.flagRight) {
          flags |= FLAG_WALL_RIGHT;
          wallRight.x = c * TileMap.tileWidth;
          wallRight.y = i * TileMap.tileHeight;
          break;
        }
      }
    }

    // right floor
    int floorRow = (box.y + 2) / TileMap.tileHeight;
    int lastRow = floorRow + 1;
    if (box.height > TileMap.tileWidth * 2) {
      lastRow = floorRow + 2;
    }
    for (int i = floorRow; i <= lastRow; i++) {
      for (int c = col; c <= lastCol; c++) {
        if (c < TileMap.pixelWidth / TileMap.tileWidth && i < TileMap.pixelHeight / TileMap.tileHeight && c >= 0 && i >= 0
            && (TileMap.getLowByte(TileMap.tileTerrain[i][c]) & TileMap.flagDown) == TileMap.flagDown) {
          flags |= FLAG_FLOOR_RIGHT;
          floorRight.x = c * TileMap.tileWidth;
          floorRight.y = i * TileMap.tileHeight;
          break;
        }
      }
    }

    // left wall, up to 3 rows above
    row = (box.y - 2) / TileMap.tileHeight;
    // Left scans start in the column 2 px left of the box and move one column further left.
    col = (box.x - 2) / TileMap.tileWidth;
    topRow = row - 3;
    lastCol = col - 1;

    for (int i = row; i >= topRow; i--) {
      for (int c = col; c >= lastCol; c--) {
        if (c < TileMap.pixelWidth / TileMap.tileWidth && i < TileMap.pixelHeight / TileMap.tileHeight && c >= 0 && i >= 0
            && (TileMap.getLowByte(TileMap.tileTerrain[i][c]) & TileMap.flagLeft) == TileMap.flagLeft) {
          flags |= FLAG_WALL_LEFT;
          wallLeft.x = c * TileMap.tileWidth;
          wallLeft.y = i * TileMap.tileHeight;
          break;
        }
      }
    }

    // left floor
    floorRow = (box.y + 2) / TileMap.tileHeight;
    lastRow = floorRow + 1;
    if (box.height > TileMap.tileWidth * 2) {
      lastRow = floorRow + 2;
    }
    for (int i = floorRow; i <= lastRow; i++) {
      for (int c = col; c >= lastCol; c--) {
        if (c < TileMap.pixelWidth / TileMap.tileWidth && i < TileMap.pixelHeight / TileMap.tileHeight && c >= 0 && i >= 0
            && (TileMap.getLowByte(TileMap.tileTerrain[i][c]) & TileMap.flagDown) == TileMap.flagDown) {
          flags |= FLAG_FLOOR_LEFT;
          floorLeft.x = c * TileMap.tileWidth;
          floorLeft.y = i * TileMap.tileHeight;
          break;
        }
      }
    }

    return flags;
  }

  /**
   * renders actors
   */

  public void renderActors() {

    // Visible markers are drawn at world position minus the camera. Hidden ones still in their
    // destruction animation are drawn with action marker.type and their current frame.
    for (int i = actorCount - 1; i >= 0; i--) {

      Marker marker = actors[i];
      int type = marker.type;

      if (marker.visible) {

        switch (type) {
        case 0:
        case 1:
          GameMain.canvas.blitImage(actorAnimations.images[0],
              marker.box.x - GameMain.cameraX,
              marker.box.y - GameMain.cameraY,
              frameBounds[type][0],
              frameBounds[type][1],
              frameBounds[type][2],
              frameBounds[type][3],
              0, 1);
          break;

        case 2:
        case 3:
          // bottom part, aligned to the actor's bottom
          GameMain.canvas.blitImage(actorAnimations.images[0],
              marker.box.x - GameMain.cameraX,
              (marker.box.y + marker.box.height - frameBounds[type - 2][3]) - GameMain.cameraY,
              frameBounds[type - 2][0],
              frameBounds[type - 2][1],
              frameBounds[type - 2][2],
              frameBounds[type - 2][3],
              0, 1);

          // top part
          GameMain.canvas.blitImage(actorAnimations.images[0],
              marker.box.x - GameMain.cameraX,
              marker.box.y - GameMain.cameraY,
              frameBounds[type - 2][0],
              frameBounds[type - 2][1],
              frameBounds[type - 2][2],
              frameBounds[type - 2][3],
              0, 1);
          break;

        default:
          break;
        }

      } else {

        // destruction animation
        if (!marker.destructionEnded) {
          actorAnimations.drawFrame(false,
              marker.type, marker.frame,
              marker.box.x - GameMain.cameraX,
              marker.box.y - GameMain.cameraY,
              1);
        }
      }
    }
  }
}
