package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteLoader implements Loadable
{
    GameMain owner;
    short animationCount;

    Animation[] animations;
    SourceRect[][] tiles;
    byte layerCount;

    public SpriteLoader(GameMain owner)
    {
        this.owner = owner;
    }

    public void loadFrames(int resourceId, Stage scene)
    {
        Resources.getLength(resourceId);
        Image tileset = null;
        layerCount = GameMain.reader.readByte();

        if (!GameMain.fxOn) {
            scene.initSprites(GameMain.textureParamValues[GameMain.currentLevel]);
        } else scene.images = new Image[layerCount][];

        tiles = new SourceRect[layerCount][];
        
        for (int layer = 0; layer < layerCount; ++layer)
        {
            short tileCount = GameMain.reader.readShort();
            if (GameMain.fxOn && layer < GameMain.textureParamValues[GameMain.currentLevel].length) {
                scene.images[layer] = new Image[tileCount];
                tileset = Resources.getImage(GameMain.textureParamValues[GameMain.currentLevel][layer]);
            }
            tiles[layer] = new SourceRect[tileCount];
            for (int index = 0; index < tileCount; ++index)
            {
                tiles[layer][index] = new SourceRect(GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort());
                if (GameMain.fxOn) { try
                {
                    if (layer < GameMain.textureParamValues[GameMain.currentLevel].length) {
                        if (index == 0) {
                            scene.images[layer][index] = TextFont.cropImage(tileset, tiles[layer][index].srcX, tiles[layer][index].srcY, 1, 1);
                        } else {
                            scene.images[layer][index] = TextFont.cropImage(tileset, tiles[layer][index].srcX, tiles[layer][index].srcY, tiles[layer][index].srcWidth, tiles[layer][index].srcHeight);
                        }
                    }
                } catch (Exception ex){} }
            }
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

            FrameData[] list = new FrameData[frameCount];
            animations[index].frames = list;

            for (int f = 0; f < frameCount; ++f)
            {
                short refs = GameMain.reader.readShort();
                short cWidth = GameMain.reader.readShort();
                short cHeight = GameMain.reader.readShort();
                short offX = GameMain.reader.readShort();
                short offY = GameMain.reader.readShort();

                animations[index].frames[f] = new FrameData();
                animations[index].frames[f].width = cWidth;
                animations[index].frames[f].height = cHeight;
                animations[index].frames[f].offsetX = offX;
                animations[index].frames[f].offsetY = offY;
                animations[index].frames[f].cellCount = refs;

                PlatformData[] refList = new PlatformData[refs];
                animations[index].frames[f].cells = refList;

                for (int items = 0; items < refs; ++items)
                {
                    FrameData cell = animations[index].frames[f];
                    PlatformData tRef = new PlatformData();

                    tRef.x = GameMain.reader.readShort();
                    tRef.y = GameMain.reader.readShort();
                    tRef.tile = GameMain.reader.readShort();
                    tRef.flipped = GameMain.reader.readBoolean();
                    tRef.layer = GameMain.reader.readByte();
                    cell.cells[items] = tRef;
                }
            }
        }
    }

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
                int items = animations[index].frameCount;

                for (int items2 = 0; items2 < items; ++items2)
                {
                    if (animations[index].frames[items2].cells != null)
                    {
                        animations[index].frames[items2].cells = null;
                    }
                }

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

    public void drawFrame(Raster raster, boolean flipped, int offY, int it, int offX, int flipX, JumpImageLoader[] image)
    {        
        if (animations == null )
        {
            return;
        }
        if (offY < 0 || it > animations[offY].frameCount )
        {
            return;
        }

        short length = animations[offY].frames[it].cellCount;

        for (int count = 0; count < length; ++count)
        {
            short width = animations[offY].frames[it].width;
            short height = animations[offY].frames[it].height;

            if (offX + width > GameMain.cameraX && offX < GameMain.cameraX + GameMain.screenWidth  && flipX + height > GameMain.cameraY && flipX < GameMain.cameraY + GameMain.screenHeight )
            {
                FrameData cell = animations[offY].frames[it];
                short tmpX = cell.cells[count].x;
                short tmpY = cell.cells[count].y;
                short it2 = cell.cells[count].tile;
                byte layer = cell.cells[count].layer;
                short tWidth = tiles[layer][it2].srcWidth;
                short tHeight = tiles[layer][it2].srcHeight;
                short tmpSrcY = tiles[layer][it2].srcY;
                short tmpSrcX = tiles[layer][it2].srcX;
                int tmpOffY = tmpY + flipX;
                boolean isFlipY = flipped;
                int tmpOffX;

                if (flipped)
                {
                    tmpOffX = offX + (width - tmpX - tWidth);
                }
                else
                {
                    tmpOffX = tmpX + offX;
                }

                if (cell.cells[count].flipped)
                {
                    isFlipY = !flipped;
                }

                if (tmpOffX + tWidth > GameMain.cameraX && tmpOffX < GameMain.cameraX + GameMain.screenWidth  && tmpOffY + tHeight > GameMain.cameraY && tmpOffY < GameMain.cameraY + GameMain.screenHeight )
                {
					if (!isFlipY)
                    {
	                    raster.blitImage(image[layer], (tmpOffX - GameMain.cameraX), (tmpOffY - GameMain.cameraY), tmpSrcX, tmpSrcY, tWidth, tHeight, 0, 1);
                    }
                    else
                    {
                        raster.blitImage(image[layer], (tmpOffX - GameMain.cameraX), (tmpOffY - GameMain.cameraY), tmpSrcX, tmpSrcY, tWidth, tHeight, 1, 1);
                    }
                }
            }
        }
    }
}
