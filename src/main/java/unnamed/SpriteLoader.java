/*
 * Reads sprite tile rectangles and animations from the game's shared reader stream and draws
 * animation frames against the camera view. loadFrames must run before drawFrame: it fills tiles
 * (per-layer source rectangles) and animations (frames made of positioned cells that refer to
 * those tiles). When object-image cropping is enabled it also cuts each tile out of the level's
 * tileset into the Stage's image table; otherwise it hands the image ids to the Stage. drawFrame
 * looks up each cell's tile by layer and tile index and blits it from the caller's per-layer
 * images. release drops both tables, after which drawFrame returns at once.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteLoader implements Loadable
{
    GameMain owner;
    short animationCount;

    /**
     * Indexed by animation id; each entry holds its frames and every frame holds its cells.
     */
    Animation[] animations;
    /**
     * Indexed as tiles[layer][tile], matching the layer and tile values stored in each cell.
     */
    SourceRect[][] tiles;
    byte layerCount;

    public SpriteLoader(GameMain owner)
    {
        this.owner = owner;
    }

    /**
     * Stream layout: a layer-count byte; for each layer a tile-count short followed by four shorts
     * (x, y, width, height) per tile; then an animation-count short; for each animation
     * frameCount, width and height; for each frame cellCount, width, height, offsetX and offsetY;
     * for each cell x, y and tile shorts, a flipped boolean and a layer byte. All fields are read
     * in this fixed order, so the reads must stay in step with the data.
     */
    public void loadFrames(int resourceId, Stage scene)
    {
        Resources.getLength(resourceId);
        Image tileset = null;
        layerCount = GameMain.reader.readByte();

        // Without cropping, the Stage sets up its sprites from the level's image ids; with
        // cropping, only the outer image array is made here and filled per layer below.
        if (!GameMain.cropObjectImages) {
            scene.initSprites(GameMain.objectImageIds[GameMain.currentLevel]);
        } else scene.images = new Image[layerCount][];

        tiles = new SourceRect[layerCount][];
        
        for (int layer = 0; layer < layerCount; ++layer)
        {
            short tileCount = GameMain.reader.readShort();
            // Only layers that have an image id for the current level get cropped images; for
            // later layers scene.images[layer] stays null, but their rectangles are still read so
            // the stream stays aligned.
            if (GameMain.cropObjectImages && layer < GameMain.objectImageIds[GameMain.currentLevel].length) {
                scene.images[layer] = new Image[tileCount];
                tileset = Resources.getImage(GameMain.objectImageIds[GameMain.currentLevel][layer]);
            }
            tiles[layer] = new SourceRect[tileCount];
            for (int index = 0; index < tileCount; ++index)
            {
                tiles[layer][index] = new SourceRect(GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort());
                // Cropping happens per tile as each rectangle is read. An exception during a crop
                // is swallowed, which leaves that image slot null while loading continues.
                if (GameMain.cropObjectImages) { try
                {
                    if (layer < GameMain.objectImageIds[GameMain.currentLevel].length) {
                        // The first tile of each layer is cropped at 1x1 from its source position
                        // rather than at its stored size.
                        if (index == 0) {
                            scene.images[layer][index] = TextFont.cropImage(tileset, tiles[layer][index].srcX, tiles[layer][index].srcY, 1, 1);
                        } else {
                            scene.images[layer][index] = TextFont.cropImage(tileset, tiles[layer][index].srcX, tiles[layer][index].srcY, tiles[layer][index].srcWidth, tiles[layer][index].srcHeight);
                        }
                    }
                } catch (Exception ex){} }
            }
            // Drops the reference to this layer's full tileset once its tiles have been cut.
            tileset = null;
        }

        animationCount = GameMain.reader.readShort();
        animations = new Animation[animationCount];

        for (int index = 0; index < animationCount; ++index)
        {
            short frameCount = GameMain.reader.readShort();
            short width = GameMain.reader.readShort();
            short height = GameMain.reader.readShort();

            animations[index] = new Animation();
            animations[index].frameCount = frameCount;
            animations[index].width = width;
            animations[index].height = height;

            animations[index].frames = new FrameData[frameCount];

            for (int f = 0; f < frameCount; ++f)
            {
                short cellCount = GameMain.reader.readShort();
                short cWidth = GameMain.reader.readShort();
                short cHeight = GameMain.reader.readShort();
                short offX = GameMain.reader.readShort();
                short offY = GameMain.reader.readShort();

                animations[index].frames[f] = new FrameData();
                animations[index].frames[f].width = cWidth;
                animations[index].frames[f].height = cHeight;
                animations[index].frames[f].offsetX = offX;
                animations[index].frames[f].offsetY = offY;
                animations[index].frames[f].cellCount = cellCount;

                animations[index].frames[f].cells = new PlatformData[cellCount];

                // Cells are read straight into the frame's preallocated array, in stream order.
                for (int c = 0; c < cellCount; ++c)
                {
                    FrameData frame = animations[index].frames[f];
                    PlatformData cell = new PlatformData();

                    cell.x = GameMain.reader.readShort();
                    cell.y = GameMain.reader.readShort();
                    cell.tile = GameMain.reader.readShort();
                    cell.flipped = GameMain.reader.readBoolean();
                    cell.layer = GameMain.reader.readByte();
                    frame.cells[c] = cell;
                }
            }
        }
    }

    /**
     * Nulls the tile and animation tables so their arrays can be collected; the tile loop relies
     * on layerCount still matching the length of tiles.
     */
    public void release()
    {

        if (tiles != null)
        {
            for (int index = 0; index < layerCount; ++index)
            {
                if (tiles[index] != null)
                {
                    tiles[index] = null;
                }
            }
            tiles = null;
        }

        if (animations != null)
        {
            int count = animations.length;
            
            for (int index = 0; index < count; ++index)
            {
                int frameCount = animations[index].frameCount;

                for (int f = 0; f < frameCount; ++f)
                {
                    if (animations[index].frames[f].cells != null)
                    {
                        animations[index].frames[f].cells = null;
                    }
                }

                // Zeroing frameCount together with dropping frames keeps any later loop that is
                // bound by frameCount from touching the released array.
                animations[index].frameCount = 0;

                if (animations[index].frames != null)
                {
                    animations[index].frames = null;
                }
            }
            animations = null;
            return;
        }
    }

    /**
     * Draws frame `frame` of animation `animation` with its top-left corner at world position (x,
     * y); drawing positions are shifted by cameraX and cameraY into screen space. images is
     * indexed by cell layer, in the same way as tiles. When flipped is set the whole frame is
     * mirrored horizontally within its width.
     */
    public void drawFrame(Raster raster, boolean flipped, int animation, int frame, int x, int y, JumpImageLoader[] images)
    {        
        if (animations == null )
        {
            return;
        }
        // Guards against an unloaded or negative animation index and against frame indexes above
        // frameCount.
        if (animation < 0 || frame > animations[animation].frameCount )
        {
            return;
        }

        short length = animations[animation].frames[frame].cellCount;

        for (int c = 0; c < length; ++c)
        {
            // The frame's overall box is tested against the screen on every cell; if the whole
            // frame is off screen, no cell is drawn.
            short width = animations[animation].frames[frame].width;
            short height = animations[animation].frames[frame].height;

            if (x + width > GameMain.cameraX && x < GameMain.cameraX + GameMain.screenWidth  && y + height > GameMain.cameraY && y < GameMain.cameraY + GameMain.screenHeight )
            {
                FrameData frameData = animations[animation].frames[frame];
                short cellX = frameData.cells[c].x;
                short cellY = frameData.cells[c].y;
                short tile = frameData.cells[c].tile;
                byte layer = frameData.cells[c].layer;
                short tWidth = tiles[layer][tile].srcWidth;
                short tHeight = tiles[layer][tile].srcHeight;
                short srcY = tiles[layer][tile].srcY;
                short srcX = tiles[layer][tile].srcX;
                int drawY = cellY + y;
                boolean mirrored = flipped;
                int drawX;

                // Mirroring reflects the cell inside the frame width: with width 32, cellX 4 and
                // tWidth 8 the cell lands at x + 20 instead of x + 4.
                if (flipped)
                {
                    drawX = x + (width - cellX - tWidth);
                }
                else
                {
                    drawX = cellX + x;
                }

                // A cell marked flipped is drawn the opposite way to the frame, so a flipped cell
                // in a flipped frame ends up unmirrored.
                if (frameData.cells[c].flipped)
                {
                    mirrored = !flipped;
                }

                // Second, per-cell cull using the tile's own size, so cells of a partly visible
                // frame that fall outside the view are skipped.
                if (drawX + tWidth > GameMain.cameraX && drawX < GameMain.cameraX + GameMain.screenWidth  && drawY + tHeight > GameMain.cameraY && drawY < GameMain.cameraY + GameMain.screenHeight )
                {
					// Both branches blit the same source rectangle; the only difference is the
					// eighth argument, 0 for unmirrored and 1 for mirrored.
					if (!mirrored)
                    {
	                    raster.blitImage(images[layer], (drawX - GameMain.cameraX), (drawY - GameMain.cameraY), srcX, srcY, tWidth, tHeight, 0, 1);
                    }
                    else
                    {
                        raster.blitImage(images[layer], (drawX - GameMain.cameraX), (drawY - GameMain.cameraY), srcX, srcY, tWidth, tHeight, 1, 1);
                    }
                }
            }
        }
    }
}
