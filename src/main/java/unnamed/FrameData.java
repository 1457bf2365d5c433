/*
 * One animation frame: its size, offsets and the cells it draws.
 */
package unnamed;

public class FrameData
{
    Rect bounds;
    short cellCount;
    public short width;
    public short height;
    short offsetX;
    short offsetY;


    public PlatformData[] cells;
}
