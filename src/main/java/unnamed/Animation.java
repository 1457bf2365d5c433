/*
 * Plain holder for an animation's frame count, size and frames.
 */
package unnamed;

public class Animation {
	
    public short frameCount;
    public short width;
    public short height;
    public FrameData[] frames;
	
}
