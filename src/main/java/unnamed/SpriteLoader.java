package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteLoader implements Loadable
{
    GameMain owner;
    short frameCount;

    Animation[] frames;
    SourceRect[][] tiles;
    byte layerCount;

    public SpriteLoader(GameMain owner)
    {
        this.owner = owner;
    }

    public void loadFrames(int resourceLength, Stage scene)
    {
        Resources.getLength(resourceLength);
        Image tet = null;
        layerCount = GameMain.reader.readByte();

        if (!GameMain.fxOn) {
            scene.initSprites(GameMain.textureParamValues[GameMain.lives]);
        } else scene.images = new Image[layerCount][];

        tiles = new SourceRect[layerCount][];
        
        for (int layer = 0; layer < layerCount; ++layer)
        {
            short counter = GameMain.reader.readShort();
            if (GameMain.fxOn && layer < GameMain.textureParamValues[GameMain.lives].length) {
                scene.images[layer] = new Image[counter];
                tet = Resources.getImage(GameMain.textureParamValues[GameMain.lives][layer]);
            }
            tiles[layer] = new SourceRect[counter];
            for (int index = 0; index < counter; ++index)
            {
                tiles[layer][index] = new SourceRect(GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort(), GameMain.reader.readShort());
                if (GameMain.fxOn) { try
                {
                    if (layer < GameMain.textureParamValues[GameMain.lives].length) {
                        if (index == 0) {
                            scene.images[layer][index] = TextFont.cropImage(tet, tiles[layer][index].srcX, tiles[layer][index].srcY, 1, 1);
                        } else {
                            scene.images[layer][index] = TextFont.cropImage(tet, tiles[layer][index].srcX, tiles[layer][index].srcY, tiles[layer][index].srcWidth, tiles[layer][index].srcHeight);
                        }
                    }
                } catch (Exception ex){} }
            }
            tet = null;
        }

        frameCount = GameMain.reader.readShort();
        frames = new Animation[frameCount];

        for (int index = 0; index < frameCount; ++index)
        {
            short width = GameMain.reader.readShort();
            short height = GameMain.reader.readShort();
            short fWidth = GameMain.reader.readShort();

            frames[index] = new Animation();
            frames[index].frameCount = width;
            frames[index].width = height;
            frames[index].height = fWidth;

            FrameData[] list = new FrameData[width];
            frames[index].frames = list;

            for (int count = 0; count < width; ++count)
            {
                short refs = GameMain.reader.readShort();
                short cWidth = GameMain.reader.readShort();
                short cHeight = GameMain.reader.readShort();
                short offX = GameMain.reader.readShort();
                short offY = GameMain.reader.readShort();

                frames[index].frames[count] = new FrameData();
                frames[index].frames[count].width = cWidth;
                frames[index].frames[count].height = cHeight;
                frames[index].frames[count].offsetX = offX;
                frames[index].frames[count].offsetY = offY;
                frames[index].frames[count].cellCount = refs;

                PlatformData[] refList = new PlatformData[refs];
                frames[index].frames[count].cells = refList;

                for (int items = 0; items < refs; ++items)
                {
                    FrameData cell = frames[index].frames[count];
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

        if (frames != null)
        {
            int count = frames.length;
            
            for (int index = 0; index < count; ++index)
            {
                int items = frames[index].frameCount;

                for (int items2 = 0; items2 < items; ++items2)
                {
                    if (frames[index].frames[items2].cells != null)
                    {
                        frames[index].frames[items2].cells = null;
                    }
                }

                frames[index].frameCount = 0;

                if (frames[index].frames != null)
                {
                    frames[index].frames = null;
                }
            }
            frames = null;
            return;
        }
    }

    public void drawFrame(Raster raster, boolean flipped, int offY, int it, int offX, int flipX, JumpImageLoader[] image)
    {        
        if (frames == null )
        {
            return;
        }
        if (offY < 0 || it > frames[offY].frameCount )
        {
            return;
        }

        short length = frames[offY].frames[it].cellCount;

        for (int count = 0; count < length; ++count)
        {
            short width = frames[offY].frames[it].width;
            short height = frames[offY].frames[it].height;

            if (offX + width > GameMain.cameraX && offX < GameMain.cameraX + GameMain.screenWidth  && flipX + height > GameMain.cameraY && flipX < GameMain.cameraY + GameMain.screenHeight )
            {
                FrameData cell = frames[offY].frames[it];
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
