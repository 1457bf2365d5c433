package unnamed;

public class ProgressRecord {
	public Rect position;
	public Rect bounds;
	public Rect target;
	public byte rank;
	public long[] timestamps;
	public boolean done;
	public byte row;
	public byte column;
	public byte kind;
	public byte stage;
	public boolean unlocked;
	public boolean visible;
	public byte flags;
	
	ProgressRecord() {
		position = new Rect();
		bounds = new Rect();
		target = new Rect();
	}
}
