package unnamed;

public class Animation {
	
    public short frameX;
    public short frameY;
    public short frameDuration;
    public FrameData[] cells;
	
}
