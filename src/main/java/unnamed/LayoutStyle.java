/*
 * Holds the scroll-bar, arrow and scrolling settings of one LineLayout. assign copies every
 * setting from another style but keeps this style's own owner.
 */
package unnamed;

/**
 * The style of a LineLayout: scroll bars, arrow glyphs, scroll steps and layout flags.
 */
public class LayoutStyle {
    public int trackColor;
    public int trackBorderColor;
    public int thumbColor;
    public int thumbBorderColor;
    /**
     * Each scroll bar is described by a show flag, a thickness and a gap.
     */
    public boolean showHScrollBar;
    public int hScrollBarHeight;
    public int hScrollBarGap;
    public boolean showVScrollBar;
    public int vScrollBarWidth;
    public int vScrollBarGap;
    public int arrowActiveColor;
    public int arrowInactiveColor;
    public int arrowMode;
    public int hArrowGap;
    public int vArrowGap;
    public byte leftArrowGlyph;
    public byte rightArrowGlyph;
    public byte upArrowGlyph;
    public byte downArrowGlyph;
    public int hScrollStep;
    public int vScrollStep;
    public int layoutFlags;

    /**
     * Fixed by the constructor and not touched by assign, so a style stays tied to the layout that
     * created it.
     */
    final LineLayout owner;

    public LayoutStyle(LineLayout owner) {
        this.owner = owner;
    }

    /**
     * Copies all 22 setting fields one by one; a field added to the class must be added here as
     * well, or assign leaves it unchanged.
     */
    public void assign(LayoutStyle src) {
        trackColor = src.trackColor;
        trackBorderColor = src.trackBorderColor;
        thumbColor = src.thumbColor;
        thumbBorderColor = src.thumbBorderColor;
        showHScrollBar = src.showHScrollBar;
        hScrollBarHeight = src.hScrollBarHeight;
        hScrollBarGap = src.hScrollBarGap;
        showVScrollBar = src.showVScrollBar;
        vScrollBarWidth = src.vScrollBarWidth;
        vScrollBarGap = src.vScrollBarGap;
        arrowActiveColor = src.arrowActiveColor;
        arrowInactiveColor = src.arrowInactiveColor;
        arrowMode = src.arrowMode;
        hArrowGap = src.hArrowGap;
        vArrowGap = src.vArrowGap;
        leftArrowGlyph = src.leftArrowGlyph;
        rightArrowGlyph = src.rightArrowGlyph;
        upArrowGlyph = src.upArrowGlyph;
        downArrowGlyph = src.downArrowGlyph;
        hScrollStep = src.hScrollStep;
        vScrollStep = src.vScrollStep;
        layoutFlags = src.layoutFlags;
    }
}
