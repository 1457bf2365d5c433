package unnamed;

/**
 * This class is used to save or restore the states of a layout.
 */
public class SavedState {
    
    /**
     * The cursor top left's x coordinate.
     */
    public int charGap;
    
    /**
     * The cursor top left's y coordinate.
     */
    public int tabWidth;
    
    /**
     * The cursor width.
     */
    public int lineGap;
    
    /**
     * The cursor height.
     */
    public int backMargin;
    
    /**
     * The border color of the layout.
     */
    public int textColor;
    
    /**
     * The background color of the layout.
     */
    public int backColor;
    
    /**
     * The state of the layout.
     */
    public int fontId;
    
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
        charGap       = startState.charGap;
        tabWidth       = startState.tabWidth;
        lineGap   = startState.lineGap;
        backMargin  = startState.backMargin;
        textColor   = startState.textColor;
        backColor     = startState.backColor;
        fontId       = startState.fontId;
        bounds.copyFrom(startState.bounds);
    }
}
