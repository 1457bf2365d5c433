package unnamed;

/**
 * This class is used to save or restore the states of a layout.
 */
public class SavedState {
    
    /**
     * The cursor top left's x coordinate.
     */
    public int cursorX;
    
    /**
     * The cursor top left's y coordinate.
     */
    public int cursorY;
    
    /**
     * The cursor width.
     */
    public int cursorWidth;
    
    /**
     * The cursor height.
     */
    public int cursorHeight;
    
    /**
     * The border color of the layout.
     */
    public int borderColor;
    
    /**
     * The background color of the layout.
     */
    public int backColor;
    
    /**
     * The state of the layout.
     */
    public int enabled;
    
    /**
     * The clip area.
     */
    public Rect bounds;
    
    /**
     * The reference to the layout this state saves.
     */
    final TextLayout owner;
    
    /**
     * Constructor.
     */
    public SavedState(TextLayout layout) {
        owner = layout;
        bounds = new Rect();
    }
    
    /**
     * Copy state.
     * Copy states from another state.
     * @param startState the startState which provide the states.
     */
    void copyFrom(SavedState startState) {
        cursorX       = startState.cursorX;
        cursorY       = startState.cursorY;
        cursorWidth   = startState.cursorWidth;
        cursorHeight  = startState.cursorHeight;
        borderColor   = startState.borderColor;
        backColor     = startState.backColor;
        enabled       = startState.enabled;
        bounds.copyFrom(startState.bounds);
    }
}
