package unnamed;

import javax.microedition.lcdui.Image;

public class SpriteLoader implements Loadable
{
    GameMain owner;
    short frameCount;

    Frame[] frames;
    Frame2[][] tiles;
    byte layerCount;

    public SpriteLoader(GameMain owner)
    {
        this.owner = owner;
    }

    public void loadFrames(int resourceLength, Stage scene)
    {
        Resources.getLength(resourceLength);
        Image tet = null;
        layerCount = GameMain.input.readByte();

        if (!GameMain.fxOn) {
            scene.initSprites(GameMain.textureParamValues[GameMain.lives]);
        } else scene.images = new Image[layerCount][];

        tiles = new Frame2[layerCount][];
        
        for (int layer = 0; layer < layerCount; ++layer)
        {
            short counter = GameMain.input.readShort();
            if (GameMain.fxOn && layer < GameMain.textureParamValues[GameMain.lives].length) {
                scene.images[layer] = new Image[counter];
                tet = Resources.getImage(GameMain.textureParamValues[GameMain.lives][layer]);
            }
            tiles[layer] = new Frame2[counter];
            for (int index = 0; index < counter; ++index)
            {
                tiles[layer][index] = new Frame2();
                tiles[layer][index].srcX = GameMain.input.readShort();
                tiles[layer][index].srcY = GameMain.input.readShort();
                tiles[layer][index].srcWidth = GameMain.input.readShort();
                tiles[layer][index].srcHeight = GameMain.input.readShort();
                if (GameMain.fxOn) { try
                {
                    if (layer < GameMain.textureParamValues[GameMain.lives].length) {
                        if (index == 0) {
                            scene.images[layer][index] = ImageFont.cropImage(tet, tiles[layer][index].srcX, tiles[layer][index].srcY, 1, 1);
                        } else {
                            scene.images[layer][index] = ImageFont.cropImage(tet, tiles[layer][index].srcX, tiles[layer][index].srcY, tiles[layer][index].srcWidth, tiles[layer][index].srcHeight);
                        }
                    }
                } catch (Exception ex){} }
            }
            tet = null;
        }

        frameCount = GameMain.input.readShort();
        frames = new Frame[frameCount];

        for (int index = 0; index < frameCount; ++index)
        {
            short width = GameMain.input.readShort();
            short height = GameMain.input.readShort();
            short fWidth = GameMain.input.readShort();

            frames[index] = new Frame();
            frames[index].cellCount = width;
            frames[index].width = height;
            frames[index].height = fWidth;

            FrameCell[] list = new FrameCell[width];
            frames[index].cells = list;

            for (int count = 0; count < width; ++count)
            {
                short refs = GameMain.input.readShort();
                short cWidth = GameMain.input.readShort();
                short cHeight = GameMain.input.readShort();
                short offX = GameMain.input.readShort();
                short offY = GameMain.input.readShort();

                frames[index].cells[count] = new FrameCell();
                frames[index].cells[count].width = cWidth;
                frames[index].cells[count].height = cHeight;
                frames[index].cells[count].offsetX = offX;
                frames[index].cells[count].offsetY = offY;
                frames[index].cells[count].refCount = refs;

                TileRef[] refList = new TileRef[refs];
                frames[index].cells[count].refs = refList;

                for (int items = 0; items < refs; ++items)
                {
                    FrameCell cell = frames[index].cells[count];
                    TileRef tRef = new TileRef();

                    tRef.x = GameMain.input.readShort();
                    tRef.y = GameMain.input.readShort();
                    tRef.tile = GameMain.input.readShort();
                    tRef.flipped = GameMain.input.readBoolean();
                    tRef.layer = GameMain.input.readByte();
                    cell.refs[items] = tRef;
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
                int items = frames[index].cellCount;

                for (int items2 = 0; items2 < items; ++items2)
                {
                    if (frames[index].cells[items2].refs != null)
                    {
                        frames[index].cells[items2].refs = null;
                    }
                }

                frames[index].cellCount = 0;

                if (frames[index].cells != null)
                {
                    frames[index].cells = null;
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
        if (offY < 0 || it > frames[offY].cellCount )
        {
            return;
        }

        short length = frames[offY].cells[it].refCount;

        for (int count = 0; count < length; ++count)
        {
            short width = frames[offY].cells[it].width;
            short height = frames[offY].cells[it].height;

            if (offX + width > GameMain.cameraX && offX < GameMain.cameraX + GameMain.screenWidth  && flipX + height > GameMain.cameraY && flipX < GameMain.cameraY + GameMain.screenHeight )
            {
                FrameCell cell = frames[offY].cells[it];
                short tmpX = cell.refs[count].x;
                short tmpY = cell.refs[count].y;
                short it2 = cell.refs[count].tile;
                byte layer = cell.refs[count].layer;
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

                if (cell.refs[count].flipped)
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
