/*
 * Position and size of one tile inside a layer's tileset image, kept as shorts.
 */
package unnamed;

public class SourceRect
{
    short srcX;
    short srcY;
    short srcWidth;
    short srcHeight;

    public SourceRect(short x, short y, short width, short height)
    {
        srcX = x;
        srcY = y;
        srcWidth = width;
        srcHeight = height;
    }
}
