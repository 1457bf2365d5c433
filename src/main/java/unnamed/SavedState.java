package unnamed;

/**
 * This class is used to save or restore the states of a layout.
 */
public class SavedState {
    
    /**
     * The gap between two glyphs.
     */
    public int charGap;
    
    /**
     * The width of a tab, in spaces.
     */
    public int tabWidth;
    
    /**
     * The gap between two lines.
     */
    public int lineGap;
    
    /**
     * The margin of the background colour around the glyphs.
     */
    public int backMargin;
    
    /**
     * The text color of the layout.
     */
    public int textColor;
    
    /**
     * The background color of the layout.
     */
    public int backColor;
    
    /**
     * The font slot of the layout.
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
        // Allocated here so copyFrom always has a Rect to copy into.
        bounds = new Rect();
    }
    
    /**
     * Copy state.
     * Copy states from another state.
     * @param state the state which provides the states.
     */
    void copyFrom(SavedState state) {
        charGap    = state.charGap;
        tabWidth   = state.tabWidth;
        lineGap    = state.lineGap;
        backMargin = state.backMargin;
        textColor  = state.textColor;
        backColor  = state.backColor;
        fontId     = state.fontId;
        // bounds is copied into this state's own Rect, so two states never share one. owner is not
        // copied and stays the layout given at construction.
        bounds.copyFrom(state.bounds);
    }
}
