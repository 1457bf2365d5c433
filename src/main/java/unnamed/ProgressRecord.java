/*
 * Plain per-object state record; the constructor allocates the three Rect fields so they start
 * non-null, while countdowns starts null.
 */
package unnamed;

public class ProgressRecord {
	public Rect position;
	public Rect bounds;
	public Rect velocity;
	public byte hitPoints;
	public long[] countdowns;
	public boolean dead;
	public byte type;
	public byte aiMode;
	public byte action;
	public byte frame;
	public boolean flipped;
	public boolean visible;
	public byte nextAction;
	
	ProgressRecord() {
		position = new Rect();
		bounds = new Rect();
		velocity = new Rect();
	}
}
