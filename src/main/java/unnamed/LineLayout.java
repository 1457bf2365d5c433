/*
 * Lays out and draws a scrollable block of text read from a stream. onLoad reads the bytes,
 * layoutLines splits them into TextLine records, and paint draws scroll bars, arrow glyphs and the
 * visible lines through the shared TextLayout renderer. Each TextLine holds its own font, colors,
 * alignment flags and justification extras. Inline control bytes in the text change color,
 * alignment and font, or force a taller line break, and the scanner consumes them while it
 * measures. Scroll offsets are normally zero or negative pixel values, and the step methods move
 * them by style-defined amounts. When the renderer's font slot is empty, layout is deferred
 * through renderer.needsLayout and paint performs it later.
 */
package unnamed;

/*
 * Layout flags (style.layoutFlags and alignment tokens in the text):
 *  - 0x80 - wrap long lines
 *  - 0x38 - alignment mask (0x08 left, 0x10 right, 0x20 center, 0x18 justify)
 *  - 0x02 - center the text block vertically
 */
public class LineLayout extends StreamLoader {
    /**
     * reset runs first to clear state. The renderer must exist before setStyle(null), because the
     * default-style branch writes renderer.needsLayout.
     */
    public LineLayout(Rect bounds) {
        reset();
        renderer = new TextLayout(bounds);
        setStyle(null);
    }
    
    /**
     * style is dropped before reset releases the text and line records. Afterwards style is null,
     * so setStyle and copyStyleTo, which both read it, must not be called again.
     */
    public void destroy() {
        style = null;
        reset();
    }
    
    /**
     * Clears the text, the line records, the content size and the scroll offsets, but keeps style,
     * renderer and viewport. onLoad and destroy both start from here.
     */
    public void reset() {
        textLength = 0;
        textBytes = null;
        if (lines != null) {
            // Only the first lineCount slots can hold a line, so only those are nulled before the
            // array is dropped.
            for (int i = 0; i < lineCount; ++i)
                lines[i] = null;
            lines = null;
        }
        lineCount = lineCapacity = 0;
        contentWidth = contentHeight = scrollX = scrollY = 0;
    }
    
    public void copyStyleTo(LayoutStyle dest) {
        // The copy is made through LayoutStyle.assign into an object the caller supplies.
        dest.assign(style);
    }
    
    public void setStyle(LayoutStyle newStyle) {
        // With a non-null style, only changes to scroll-bar geometry, arrow mode, arrow gaps or
        // layout flags request a new layout. Colors, glyphs and step sizes are taken over by
        // assign without one.
        if (newStyle != null) {
            if (style.showHScrollBar != newStyle.showHScrollBar
                    || style.hScrollBarHeight != newStyle.hScrollBarHeight
                    || style.hScrollBarGap != newStyle.hScrollBarGap
                    || style.showVScrollBar != newStyle.showVScrollBar
                    || style.vScrollBarWidth != newStyle.vScrollBarWidth
                    || style.vScrollBarGap != newStyle.vScrollBarGap
                    || style.arrowMode != newStyle.arrowMode
                    || style.vArrowGap != newStyle.vArrowGap
                    || style.hArrowGap != newStyle.hArrowGap
                    || style.layoutFlags != newStyle.layoutFlags)
                renderer.needsLayout = true;
            
            style.assign(newStyle);
        } else {
            // Null restores the built-in defaults and always requests a layout: both scroll bars 5
            // px with a 5 px gap, 10 px scroll steps, and no layout flags, so no wrapping and no
            // alignment bits.
            style.trackColor = -5197648;
            style.trackBorderColor = -986896;
            style.thumbColor = -6842473;
            style.thumbBorderColor = -5197648;
            style.showHScrollBar = true;
            style.hScrollBarHeight = 5;
            style.hScrollBarGap = 5;
            style.showVScrollBar = true;
            style.vScrollBarWidth = 5;
            style.vScrollBarGap = 5;

            style.arrowActiveColor = -1;
            style.arrowInactiveColor = -12566464;

            // Mode 7 appears in both arrow switches of layoutLines and paint: one glyph on each
            // side horizontally, plus one row above and one below.
            style.arrowMode = 7;
            style.hArrowGap = 5;
            style.leftArrowGlyph = 60;
            style.rightArrowGlyph = 62;
            style.vArrowGap = 0;

            style.upArrowGlyph = 94;
            style.downArrowGlyph = 118;
            style.hScrollStep = 10;
            style.vScrollStep = 10;

            style.layoutFlags = 0;
            renderer.needsLayout = true;
        }
    }
    
    /**
     * @param direction 0 - reset, 1 - up, 2 - down, 3 - left, 4 - right
     */
    public boolean canScroll(int direction) {
        // Offsets are 0 at the top-left and go negative as the content moves up or left; the
        // lowest valid value is viewport size minus content size. Example: viewport.height 50 and
        // contentHeight 120 give a floor of -70, so down is possible while scrollY > -70 and up
        // while scrollY < 0.
        boolean possible = false;
        
        switch (direction) {
            case 0: // reset
                possible = true;
                break;

            case 1: // up
                if (scrollY < 0) possible = true; 
                break;

            case 2: // down
                // When the content fits inside the viewport, down is never reported as possible,
                // whatever scrollY holds.
                if (contentHeight > viewport.height)
                    if (scrollY > viewport.height - contentHeight) possible = true;
                break;

            case 3: // left
                if (scrollX < 0) possible = true; 
                break;

            case 4: // right
                if (contentWidth > viewport.width)
                    if (scrollX > viewport.width - contentWidth) possible = true;
                break;
        }
        
        return possible;
    }
    
    /**
     * Scrolls one step; scrolling down is not clamped to the end of the content.
     * @param direction 0 - reset, 1 - up, 2 - down, 3 - left, 4 - right
     */
    public void scrollStep(int direction) {
        // The direction codes match canScroll. Up and left clamp at 0 and right clamps at the
        // floor, but down can pass the floor by up to vScrollStep - 1. Example: floor -55, scrollY
        // -50, step 10 gives -60.
        switch (direction) {
            case 0: // reset
                scrollX = scrollY = 0;
                break;

            case 1: // up
                // At exactly the floor, when the range is not a multiple of the step, the first
                // step up moves only by the remainder, so later steps land on multiples. Example:
                // contentHeight 105, viewport.height 50, step 10 gives a floor of -55; up goes to
                // -50, then -40, then -30.
                if (scrollY == viewport.height - contentHeight
                        && (contentHeight - viewport.height) % style.vScrollStep != 0)
                    scrollY += (contentHeight - viewport.height) % style.vScrollStep;
                else
                    scrollY += style.vScrollStep;
                // This clamp also turns a positive offset left by vertical centering into 0 once a
                // step is added.
                if (scrollY > 0) scrollY = 0;
                break;

            case 2: // down
                if (contentHeight > viewport.height
                        && scrollY > viewport.height - contentHeight) {
                    scrollY -= style.vScrollStep;
                }
                break;

            case 3: // left
                if (scrollX == viewport.width - contentWidth
                        && (contentWidth - viewport.width) % style.hScrollStep != 0)
                    scrollX += (contentWidth - viewport.width) % style.hScrollStep;
                else
                    scrollX += style.hScrollStep;
                if (scrollX > 0) scrollX = 0;
                break;

            case 4: // right
                if (contentWidth > viewport.width
                        && scrollX > viewport.width - contentWidth) {
                    scrollX -= style.hScrollStep;
                    // Right is clamped to the floor, so repeated right steps stop exactly at the
                    // last column.
                    if (scrollX < viewport.width - contentWidth) {
                        scrollX = viewport.width - contentWidth;
                    }
                }
                break;
        }
    }
    
    /**
     * Does not allow scrolling past over-scroll limits (strict limiting)
     * @param direction 0 - reset, 1 - up, 2 - down, 3 - left, 4 - right
     */
    public void scrollStepClamped(int direction) {
        // This method differs from scrollStep only in the down case, which clamps to the floor the
        // same way right does.
        switch (direction) {
            case 0: // reset
                scrollX = scrollY = 0;
                break;

            case 1: // up
                if (scrollY == viewport.height - contentHeight
                        && (contentHeight - viewport.height) % style.vScrollStep != 0)
                    scrollY += (contentHeight - viewport.height) % style.vScrollStep;
                else
                    scrollY += style.vScrollStep;
                if (scrollY > 0) scrollY = 0;
                break;

            case 2: // down
                if (contentHeight > viewport.height
                        && scrollY > viewport.height - contentHeight) {
                    scrollY -= style.vScrollStep;
                    // Example: floor -55, scrollY -50, step 10 gives -60, which is raised to -55.
                    // The up remainder rule then applies, and canScroll(2) returns false.
                    if (scrollY < viewport.height - contentHeight) {
                        scrollY = viewport.height - contentHeight;
                    }
                }
                break;

            case 3: // left
                if (scrollX == viewport.width - contentWidth
                        && (contentWidth - viewport.width) % style.hScrollStep != 0)
                    scrollX += (contentWidth - viewport.width) % style.hScrollStep;
                else
                    scrollX += style.hScrollStep;
                if (scrollX > 0) scrollX = 0;
                break;

            case 4: // right
                if (contentWidth > viewport.width
                        && scrollX > viewport.width - contentWidth) {
                    scrollX -= style.hScrollStep;
                    if (scrollX < viewport.width - contentWidth) {
                        scrollX = viewport.width - contentWidth;
                    }
                }
                break;
        }
    }
    
    protected boolean onLoad(Object urlObject) {
        // reset comes first so that lines, content size and scroll offsets from earlier text do
        // not survive the reload.
        reset();
        
        // Read text (null terminated)
        textBytes = new byte[getLength() + 1];
        // getLength() bytes fill all but the last slot. That extra slot receives the 0 byte, which
        // the scanner's case 0 treats as the end of a line.
        read(textBytes, textBytes.length - 1);
        textBytes[textBytes.length - 1] = 0;
        // The layout loop only runs while pos is below textLength, which is taken from
        // TextLayout.findTextEnd on the terminated buffer.
        textLength = TextLayout.findTextEnd(textBytes);
        
        // The flag is cleared before layoutLines, which sets it back when no font is in the slot,
        // so paint retries the layout later.
        renderer.needsLayout = false;
        
        layoutLines();
        
        // The stream is closed only after layout; the text stays in textBytes, because paint draws
        // straight from it.
        super.close();
        
        return true;
    }
    
    /**
     * The viewport is derived from the renderer bounds minus scroll bars and arrow glyphs. The
     * bytes are then scanned into lines, and content size, centering and thumb lengths are
     * computed. Color and font tokens write renderer.style while scanning, so that style is saved
     * before the scan and restored at the end.
     */
    private void layoutLines() {
        TextFont font = renderer.fonts.getSlot(renderer.style.fontId);
        if (font == null) {
            renderer.needsLayout = true; // We will have to layout lines later...
            return;
        }
        
        // Same cleanup as reset, except that textBytes and textLength are kept for the scan.
        if (lines != null) {
            for (int i = 0; i < lineCount; ++i)
                lines[i] = null;
            lines = null;
        }
        lineCount = lineCapacity = 0;
        contentWidth = contentHeight = scrollX = scrollY = 0;
        
        int pos;
        SavedState prevRenderStyle = new SavedState(renderer);
        prevRenderStyle.copyFrom(renderer.style); // Save state to restore when done!
        
        // Font and flags as they change while the text is scanned
        int fontId = renderer.style.fontId; // Font ID number
        // Alignment tokens change lineFlags, and the change carries over to every following line
        // until another token appears.
        int lineFlags = style.layoutFlags; // flags
        
        // The viewport starts as the renderer bounds and is then shrunk for each reserved strip.
        viewport.copyFrom(renderer.style.bounds);
        
        if (style.showHScrollBar) { // Show horizontal scroll-bar
            // Example: bounds.height 100, bar height 5 and gap 5 leave 90 px. The clamp keeps tiny
            // bounds from going negative.
            viewport.height -= (style.hScrollBarHeight + style.hScrollBarGap);
            if (viewport.height < 0) viewport.height = 0;
        }
        if (style.showVScrollBar) { // Show vertical scroll-bar
            viewport.width -= (style.vScrollBarWidth + style.vScrollBarGap);
            if (viewport.width < 0) viewport.width = 0;
        }
        
        // Make room for the left/right arrow glyphs
        switch (style.arrowMode) {
            // arrowMode combines a horizontal placement (1 both sides, 2 stacked left, 3 stacked
            // right) with a vertical one (4 above and below, 5 above, 6 below). The case lists of
            // both switches pair them as 7=1+4, 8=1+5, 9=1+6, 10=2+4, 11=2+5, 12=2+6, 13=3+4,
            // 14=3+5, 15=3+6.
            case 1:
            case 7:
            case 8:
            case 9:
                // one glyph on each side
                viewport.x += (font.getGlyphWidth(style.leftArrowGlyph) + style.hArrowGap);
                // Example: both glyphs 6 px wide with a 5 px gap shift x by 11 and take 22 px from
                // the width.
                viewport.width -= (font.getGlyphWidth(style.leftArrowGlyph)
                        + font.getGlyphWidth(style.rightArrowGlyph)
                        + (style.hArrowGap << 1));
                break;
            case 2:
            case 10:
            case 11:
            case 12: {
                // both glyphs stacked on the left
                int shift;
                // Both glyphs share one column, so the wider glyph sets how much width is
                // reserved.
                if (font.getGlyphWidth(style.leftArrowGlyph) < font.getGlyphWidth(style.rightArrowGlyph))
                    shift = font.getGlyphWidth(style.rightArrowGlyph) + style.hArrowGap;
                else
                    shift = font.getGlyphWidth(style.leftArrowGlyph) + style.hArrowGap;
                viewport.x += shift;
                viewport.width -= shift;
                break;
            }
            case 3:
            case 13:
            case 14:
            case 15:
                // both glyphs stacked on the right
                if (font.getGlyphWidth(style.rightArrowGlyph) > font.getGlyphWidth(style.leftArrowGlyph))
                    viewport.width -= (font.getGlyphWidth(style.rightArrowGlyph) + style.hArrowGap);
                else
                    viewport.width -= (font.getGlyphWidth(style.leftArrowGlyph) + style.hArrowGap);
                break;
        }
        
        // Make room for the up/down arrow glyphs
        switch (style.arrowMode) {
            case 4:
            case 7:
            case 10:
            case 13:
                // one row above and one below
                viewport.y += (font.getAscent() + style.vArrowGap);
                // + binds tighter than <<, so this subtracts twice (ascent + gap). Example: ascent
                // 10 and gap 0 remove 20 px, matching the rows above and below.
                viewport.height -= (font.getAscent() + style.vArrowGap << 1);
                break;
            case 5:
            case 8:
            case 11:
            case 14:
                // one row above
                viewport.y += (font.getAscent() + style.vArrowGap);
                viewport.height -= (font.getAscent() + style.vArrowGap);
                break;
            case 6:
            case 9:
            case 12:
            case 15:
                // one row below
                viewport.height -= (font.getAscent() + style.vArrowGap);
                break;
        }
        
        // The arrow reservations can drive the size below zero even after the scroll-bar clamps,
        // so both sizes are clamped again here.
        if (viewport.width < 0) viewport.width = 0;
        if (viewport.height < 0) viewport.height = 0;
        
        pos = 0; // Beginning of text block
        
        // Each outer pass builds one line. The inner loop advances pos one byte per pass, plus the
        // payload of any token.
        while (pos < textLength) {
            // Init try line-break information
            int start = pos;
            // lastBreak records the last acceptable wrap point. lastWidth is the line width up to
            // and including that point, and lastSpaces is the space count at that point.
            int lastBreak = pos;
            int lastSpaces = 0;
            int lastWidth = 0;
            // Line height starts at the current font's ascent and only grows, through font
            // switches or the extra-height break.
            int lineAscent = font.getAscent();
            int lineWidth = 0;
            int charsOnLine = 0;
            int spaces = 0;
            boolean done = false;
            boolean wrapped = false;
            
            TextLine line = null;
            
            lineCount++;
            // The array grows by 10 slots at a time. Example: the 11th line raises the capacity to
            // 20 and copies the first 10 references.
            if (lineCount > lineCapacity) {
                lineCapacity += 10;
                if (lines == null) {
                    lines = new TextLine[lineCapacity];
                } else {
                    TextLine[] newLines = new TextLine[lineCapacity];
                    System.arraycopy(lines, 0, newLines, 0, lines.length);
                    lines = null;
                    lines = newLines;
                    newLines = null;
                }
            }
            // A new line inherits the font, colors and flags in effect where it starts; tokens at
            // its very start overwrite these below.
            lines[lineCount-1] = new TextLine(this, null);
            line = lines[lineCount-1];
            line.offset = pos;
            line.length = 0;
            line.fontId = fontId;
            line.textColor = renderer.style.textColor;
            line.backColor = renderer.style.backColor;
            // this strips the vertical centering, it is applied to the whole block below
            line.flags = lineFlags & ~2;
            
            int skip; // bytes at the end of the line that are not drawn
            do {
                int localWidth = 0;
                skip = 0;
                
                // Tokens carry fixed payloads: a color takes 5 bytes in all (pos += 4, then
                // ++pos), while alignment, font switch and the extra-height break take 3 each. A
                // token found at the line start moves start past itself, so the token is not
                // counted in the line's text.
                switch (textBytes[pos] & 0xff) {
                    case 0: // NULL
                        skip = 1;
                        done = true;
                        break;
                    case 1: // text color
                    case 2: // background color
                        // The three payload bytes form a 24-bit color with the first byte highest,
                        // leaving the top byte 0.
                        if ((textBytes[pos] & 0xff) == 1)
                            renderer.style.textColor = ((textBytes[pos+1] & 0xff) << 16)
                            | ((textBytes[pos+2] & 0xff) << 8)
                            | (textBytes[pos+3] & 0xff);
                        else
                            renderer.style.backColor = ((textBytes[pos+1] & 0xff) << 16)
                            | ((textBytes[pos+2] & 0xff) << 8)
                            | (textBytes[pos+3] & 0xff);
                        // If we get this 1st on a line, change color at line-start:
                        if (pos == start) {
                            // pos+5 is the token's full size, so the line's text begins right
                            // after it.
                            start = pos+5;
                            line.offset = start;
                            line.textColor = renderer.style.textColor;
                            line.backColor = renderer.style.backColor;
                        }
                        pos += 4;
                        break;
                    case 7: { // alignment token
                        int align = 0;
                        // Unknown letters leave the flags unchanged, and no letter here selects
                        // the 0x18 justify value.
                        switch (textBytes[pos+1] & 0xff) {
                            case 'C':
                            case 'c': align = 32; break;
                            case 'L':
                            case 'l': align = 8; break;
                            case 'R':
                            case 'r': align = 16; break;
                        }
                        if (align > 0)
                            lineFlags = (lineFlags & ~0x38) | align;
                        
                        if (pos == start) {
                            start = pos+3;
                            line.offset = start;
                            line.flags = lineFlags & ~2;
                        }
                        
                        // The measured width restarts from 0 after an alignment token, so only
                        // text after it counts toward wrapping.
                        lineWidth = 0;
                        pos += 2;
                        break;
                    }
                    case 9: // TAB
                        // Example: tabWidth 4 and a 3 px space make the tab 12 px wide.
                        localWidth = renderer.style.tabWidth * font.getGlyphWidth((byte)' ');
                        break;
                    case 10: // LF
                        skip = 1;
                        done = true;
                        break;
                    case 11: // line break with extra line height
                        // The payload byte adds pixels to this line's height. pos += 2, ++pos and
                        // skip 3 end the line's text right before the token.
                        lineAscent += (textBytes[pos+1] & 0xff);
                        pos += 2;
                        skip = 3;
                        done = true;
                        break;
                    case 12: // font switch
                        // Every later glyph on this and following lines is measured with the new
                        // font. The line keeps the larger of the two ascents.
                        fontId = textBytes[pos+1];
                        font = renderer.fonts.getSlot(fontId);
                        lineAscent = (lineAscent > font.getAscent()) ? lineAscent : font.getAscent();
                        // If we get this 1st on a line, force the new font ID:
                        if (pos == start) {
                            start = pos+3;
                            line.offset = start;
                            line.fontId = fontId;
                        }
                        pos += 2;
                        break;
                    case 13: // CR
                        // CR has zero width and is not counted as a glyph, but it stays within the
                        // line's length.
                        break;
                    case 32: // SP
                        localWidth = font.getGlyphWidth((byte)' ');
                        ++spaces;
                        break;
                    default:
                        // charGap is added before every glyph except the first glyph on the line.
                        // Spaces and tabs do not count as glyphs here.
                        localWidth = font.getGlyphWidth(textBytes[pos]) + ((charsOnLine > 0) ? renderer.style.charGap : 0);
                        ++charsOnLine;
                        break;
                }
                
                // Wrapping only applies with flag 0x80 set and when the byte did not already end
                // the line.
                if ((lineFlags & 0x80) != 0 && !done) { // Autowrap enabled
                    if ((lineWidth + localWidth) > viewport.width) {
                        // Take care not to break on a space or tab at the edge:
                        if ((textBytes[pos] & 0xff) != ' ' && (textBytes[pos] & 0xff) != '\t') {
                            // With no break point, a line that already has width gives back the
                            // current glyph (--pos, then ++pos), so that glyph starts the next
                            // line. On an empty line the glyph is kept even though it overflows,
                            // so pos always advances.
                            if (lastWidth > 0) {
                                // Go back to the last good break:
                                if ((textBytes[lastBreak] & 0xff) == ' ') {
                                    // Breaking at a space ends the line before the space: the
                                    // space's width and count are removed, and skip 1 drops it.
                                    // Setting pos to lastBreak followed by ++pos starts the next
                                    // line just after it.
                                    pos = lastBreak;
                                    lineWidth = lastWidth - font.getGlyphWidth((byte)' ');
                                    spaces = lastSpaces - 1;
                                    skip = 1;
                                } else {
                                    // A tab or '.' break keeps that byte on this line, with its
                                    // width already included in lastWidth.
                                    pos = lastBreak;
                                    lineWidth = lastWidth;
                                    spaces = lastSpaces;
                                }
                                wrapped = true;
                            } else /* no last break at all */ if (lineWidth > 0) {
                                // we'll bite the letter at the edge but we can't stay here
                                --pos;
                            }
                        } else {
                            // A space or tab that does not fit is dropped from the line, and the
                            // next line starts after it.
                            skip = 1;
                            wrapped = true;
                        }
                        done = true;
                    } else {
                        lineWidth += localWidth;
                        // Break points at the line start are ignored, so wrapping back can never
                        // produce an empty line that restarts at the same position.
                        if (pos != start) {
                            switch (textBytes[pos] & 0xff) {
                                case 9:
                                case 32:
                                case 46:
                                    // This is a good place to break at if needed later:
                                    lastBreak = pos;
                                    // lastWidth includes the break byte's own width.
                                    lastWidth = lineWidth;
                                    lastSpaces = spaces;
                                    break;
                            }
                        }
                    }
                } else {
                    lineWidth += localWidth;
                }
                ++pos;
            } while (!done);
            
            // Example: "ab\n" starting at 0 ends with pos 3 and skip 1, giving a length of 2
            // without the LF.
            line.length = pos - start - skip;
            // lineGap is added to every line; it is subtracted once after the loop for the last
            // line.
            line.height = lineAscent + renderer.style.lineGap;
            
            // Justify wrapped lines by spreading the free width over their spaces
            if ((lineFlags & 0x18) == 0x18 && wrapped && spaces > 0) {
                // Example: viewport width 100, lineWidth 87 and 4 spaces give diff 13, perSpace 3
                // and firstSpaceExtra 1. Only wrapped lines are stretched, so a paragraph's last
                // line stays ragged. The test uses lineFlags as they stand at the line's end.
                int diff = viewport.width - lineWidth;
                int perSpace = diff / spaces;
                
                line.spaceExtra = perSpace;
                line.firstSpaceExtra = diff - perSpace * spaces;
            } else {
                line.spaceExtra = 0;
                line.firstSpaceExtra = 0;
            }
            
            contentHeight += line.height;
            // contentWidth ends up as the widest line's measured width.
            contentWidth = (contentWidth > lineWidth) ? contentWidth : lineWidth;
        }
        
        // Back off from line-padding that still exists at end of content
        contentHeight -= renderer.style.lineGap;
        
        // Vertically center if specified:
        if ((lineFlags & 2) == 2)
            scrollY = viewport.height - contentHeight >> 1;
        
        // The centering above subtracts before shifting. Example: viewport height 100 and content
        // 60 set scrollY to 20. Thumb example: track 100 and content 400 give 100*100/400 = 25 px,
        // with a floor of 5 px. Content narrower than the track gets a full-length thumb.
        if (style.showHScrollBar) { // update scroll-bar sizes:
            int trackWidth = viewport.width;
            if (contentWidth < viewport.width)
                hThumbLength = trackWidth;
            else {
                hThumbLength = trackWidth * trackWidth / contentWidth;
                if (hThumbLength < 5) hThumbLength = 5;
            }
        }
        
        // The vertical thumb uses the same rule as the horizontal one, applied to heights.
        if (style.showVScrollBar) { // update scroll-bar sizes:
            int trackHeight = viewport.height;
            if (contentHeight < viewport.height)
                vThumbLength = trackHeight;
            else {
                vThumbLength = trackHeight * trackHeight / contentHeight;
                if (vThumbLength < 5) vThumbLength = 5;
            }
        }
        
        // Restore renderer to pre-layout state:
        renderer.style.copyFrom(prevRenderStyle);
    }
    
    /**
     * Draws the scroll-bars, the arrow glyphs and the visible lines.
     * @param raster draw target
     */
    public void paint(Raster raster) {
        // Without any font slot, nothing is drawn and the deferred layout is not attempted either.
        if (renderer.fonts.getFirstSlot() == null) return;
        
        // Check for render state changes:
        if (renderer.needsLayout) {
            // A layout deferred by onLoad or requested by setStyle runs here before drawing.
            layoutLines();
            renderer.needsLayout = false;
        }
        if (lines == null || lineCount <= 0) return;
        
        // textStyle is the renderer's live style, so the bounds, font and color changes below
        // affect the renderer directly; savedStyle restores them at the end.
        final SavedState textStyle = renderer.style,
        savedStyle = new SavedState(renderer);
        savedStyle.copyFrom(textStyle);
        
        Rect prevClip = new Rect(), bar = new Rect();
        // The caller's clip is saved here and restored at the end.
        raster.copyClipTo(prevClip);
        raster.applyClip(textStyle.bounds);
        
        if (style.showHScrollBar) { // paint horizontal scroll-bar
            // Track
            int scrollTrackWidth = viewport.width;
            
            bar.x = viewport.x;
            // The track sits at the bottom of the full bounds, and its width equals the viewport
            // width.
            bar.y = textStyle.bounds.y + textStyle.bounds.height - style.hScrollBarHeight;
            bar.width = scrollTrackWidth;
            bar.height = style.hScrollBarHeight;
            raster.drawRegion(bar, style.trackColor, false);
            // Scroll-bar bounds
            raster.drawRegion(bar, style.trackBorderColor, true);
            
            // Thumb
            bar.x = viewport.x;
            // A negative scrollX over a negative range gives a non-negative offset. Example: track
            // 100, thumb 25, content 400 and scrollX -300 give -300*75/-300 = 75, placing the
            // thumb at the far end. The long keeps the product in range, and the check avoids
            // dividing by zero.
            if (viewport.width != contentWidth)
                bar.x += (int)((long)scrollX * (scrollTrackWidth - hThumbLength)
                / (viewport.width - contentWidth));
            bar.y = textStyle.bounds.y + textStyle.bounds.height - style.hScrollBarHeight;
            bar.width = hThumbLength;
            bar.height = style.hScrollBarHeight;
            raster.drawRegion(bar, style.thumbColor, false);
            // Scroll-bar thumb bounds
            raster.drawRegion(bar, style.thumbBorderColor, true);
        }
        
        if (style.showVScrollBar) { // paint vertical scroll-bar
            // Track
            int scrollTrackHeight = viewport.height;
            
            // The vertical bar is pinned to the right edge of the full bounds and spans the
            // viewport height.
            bar.x = textStyle.bounds.x + textStyle.bounds.width - style.vScrollBarWidth;
            bar.y = viewport.y;
            bar.width = style.vScrollBarWidth;
            bar.height = scrollTrackHeight;
            raster.drawRegion(bar, style.trackColor, false);
            // Scroll-bar bounds
            raster.drawRegion(bar, style.trackBorderColor, true);
            
            // Thumb
            bar.x = textStyle.bounds.x + textStyle.bounds.width - style.vScrollBarWidth;
            bar.y = viewport.y;
            // This mirrors the horizontal thumb formula, using the vertical scroll offset and
            // heights.
            if (viewport.height != contentHeight)
                bar.y += (int)((long)scrollY * (scrollTrackHeight - vThumbLength)
                / (viewport.height - contentHeight));
            bar.width = style.vScrollBarWidth;
            bar.height = vThumbLength;
            raster.drawRegion(bar, style.thumbColor, false);
            // Scroll-bar thumb bounds
            raster.drawRegion(bar, style.thumbBorderColor, true);
        }
        
        // Adjust viewport in redraw space
        if (style.showHScrollBar) // horizontal scroll-bar
            textStyle.bounds.height -= (style.hScrollBarHeight + style.hScrollBarGap);
        // The arrow glyphs below are rendered while textStyle holds these bounds, reduced by the
        // bar strips.
        if (style.showVScrollBar) // vertical scroll-bar
            textStyle.bounds.width -= (style.vScrollBarWidth + style.vScrollBarGap);
        
        
        // Draw arrow glyphs (active color when scrolling that way is possible)
        {
            // This one-byte buffer is reused for every arrow glyph.
            byte[] glyph = new byte[1];
            
            // The left arrow is active whenever scrollX is non-zero, and the right one while
            // scrollX is above the floor. A glyph is only drawn when the chosen color's top byte
            // is non-zero. The flags 2 and 18 differ only by 0x10, the right-alignment bit.
            switch (style.arrowMode) {
                case 1:
                case 7:
                case 8:
                case 9:
                    // Left-side arrow glyph
                    textStyle.textColor = (scrollX != 0) ? style.arrowActiveColor : style.arrowInactiveColor;
                    if ((textStyle.textColor & 0xFF000000) != 0) { // (visible)
                        glyph[0] = style.leftArrowGlyph;
                        renderer.renderLine(raster, 0, 0, glyph, 0, 1, 2);
                    }
                    
                    // Right-side arrow glyph
                    textStyle.textColor = (scrollX > (viewport.width - contentWidth))
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    if ((textStyle.textColor & 0xFF000000) != 0) { // (visible)
                        glyph[0] = style.rightArrowGlyph;
                        renderer.renderLine(raster, 0, 0, glyph, 0, 1, 18);
                    }
                    break;
                    
                case 2:
                case 10:
                case 11:
                case 12: {
                    int arrowOffset = 0;
                    // In stacked modes, a glyph is drawn only when its color equals the active
                    // color, so inactive arrows are not drawn. When both are visible, the offset
                    // moves left up and right down by half the ascent plus 1; for example, ascent
                    // 10 gives 6.
                    int leftColor = (scrollX != 0)
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    int rightColor = (scrollX > (viewport.width - contentWidth))
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    
                    // Both visible: stack them above each other
                    if (((leftColor & 0xFF000000) != 0) && ((rightColor & 0xFF000000) != 0))
                        arrowOffset = (renderer.fonts.getSlot(textStyle.fontId).getAscent() >> 1) + 1;
                    
                    if (leftColor == style.arrowActiveColor) {
                        textStyle.textColor = leftColor;
                        glyph[0] = style.leftArrowGlyph;
                        renderer.renderLine(raster, 0, - arrowOffset, glyph, 0, 1, 2);
                    }
                    
                    if (rightColor == style.arrowActiveColor) {
                        textStyle.textColor = rightColor;
                        glyph[0] = style.rightArrowGlyph;
                        renderer.renderLine(raster, 0, arrowOffset, glyph, 0, 1, 2);
                    }
                    break;
                }
                case 3:
                case 13:
                case 14:
                case 15: {
                    int arrowOffset = 0;
                    int leftColor = (scrollX != 0)
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    int rightColor = (scrollX > (viewport.width - contentWidth))
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    
                    // Both visible: stack them above each other
                    if (((leftColor & 0xFF000000) != 0) && ((rightColor & 0xFF000000) != 0))
                        arrowOffset = (renderer.fonts.getSlot(textStyle.fontId).getAscent() >> 1) + 1;
                    
                    if (leftColor == style.arrowActiveColor) {
                        textStyle.textColor = leftColor;
                        glyph[0] = style.leftArrowGlyph;
                        renderer.renderLine(raster, 0, - arrowOffset, glyph, 0, 1, 18);
                    }
                    
                    if (rightColor == style.arrowActiveColor) {
                        textStyle.textColor = rightColor;
                        glyph[0] = style.rightArrowGlyph;
                        renderer.renderLine(raster, 0, arrowOffset, glyph, 0, 1, 18);
                    }
                    break;
                }
            }
            
            // The vertical arrows follow the same activity rules on scrollY as the horizontal ones
            // do on scrollX.
            switch (style.arrowMode) {
                case 4:
                case 7:
                case 10:
                case 13:
                    // Top-side arrow glyph
                    textStyle.textColor = (scrollY != 0) ? style.arrowActiveColor : style.arrowInactiveColor;
                    if ((textStyle.textColor & 0xFF000000) != 0) { // (visible)
                        glyph[0] = style.upArrowGlyph;
                        renderer.renderLine(raster, 0, 0, glyph, 0, 1, 32);
                    }
                    
                    // Bottom-side arrow glyph
                    textStyle.textColor = (scrollY > (viewport.height - contentHeight))
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    if ((textStyle.textColor & 0xFF000000) != 0) { // (visible)
                        glyph[0] = style.downArrowGlyph;
                        renderer.renderLine(raster, 0, 0, glyph, 0, 1, 36);
                    }
                    break;
                case 5:
                case 8:
                case 11:
                case 14: {
                    int arrowOffset = 0;
                    int topColor = (scrollY != 0)
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    int bottomColor = (scrollY > (viewport.height - contentHeight))
                    ? style.arrowActiveColor : style.arrowInactiveColor;
                    
                    // Both visible: place them side by side
                    if (((topColor & 0xFF000000) != 0) && ((bottomColor & 0xFF000000) != 0))
                        arrowOffset = ((renderer.fonts.getSlot(textStyle.fontId).getGlyphWidth(style.upArrowGlyph)
                                + renderer.fonts.getSlot(textStyle.fontId).getGlyphWidth(style.downArrowGlyph)) >> 2)
                                + 1;
                    
                    if (topColor == style.arrowActiveColor) {
                        textStyle.textColor = topColor;
                        glyph[0] = style.upArrowGlyph;
                        renderer.renderLine(raster, - arrowOffset, 0, glyph, 0, 1, 32);
                    }
                    
                    if (bottomColor == style.arrowActiveColor) {
                        textStyle.textColor = bottomColor;
                        glyph[0] = style.downArrowGlyph;
                        renderer.renderLine(raster, arrowOffset, 0, glyph, 0, 1, 32);
                    }
                    break;
                }
                case 6:
                case 9:
                case 12:
                case 15: {
                    int arrowOffset = 0;
                    // fixed colors: white when active, opaque black otherwise
                    int topColor = (scrollY != 0) ? -1 : 0xFF000000;
                    int bottomColor = (scrollY > (viewport.height - contentHeight)) ? -1 : 0xFF000000;
                    
                    // Both visible: place them side by side
                    if (((topColor & 0xFF000000) != 0) && ((bottomColor & 0xFF000000) != 0))
                        arrowOffset = ((renderer.fonts.getSlot(textStyle.fontId).getGlyphWidth(style.upArrowGlyph)
                                + renderer.fonts.getSlot(textStyle.fontId).getGlyphWidth(style.downArrowGlyph)) >> 2)
                                + 1;
                    
                    if (topColor == -1) {
                        textStyle.textColor = topColor;
                        glyph[0] = style.upArrowGlyph;
                        renderer.renderLine(raster, - arrowOffset, 0, glyph, 0, 1, 36);
                    }
                    
                    if (bottomColor == -1) {
                        textStyle.textColor = bottomColor;
                        glyph[0] = style.downArrowGlyph;
                        renderer.renderLine(raster, arrowOffset, 0, glyph, 0, 1, 36);
                    }
                    break;
                }
            }
        }
        
        
        // Draw the text inside the viewport; bounds are restored at the end
        textStyle.bounds.copyFrom(viewport);
        // The bounds were just set to the viewport, so line positions are relative to it, and
        // glyphs outside it are clipped.
        raster.applyClip(viewport);
        
        // pos is the current line's top relative to the viewport, starting at the scroll offset,
        // which may be positive after centering.
        int pos = scrollY;
        int remaining = lineCount;
        
        for (int i = 0; i < remaining; ++i) {
            // Lines whose bottom lies above the viewport top are skipped, but their height still
            // advances pos.
            if (pos + lines[i].height < 0) { // move down to first visible line
                pos += lines[i].height;
                continue;
            }
            // The first line starting below the viewport's bottom ends the loop, since every later
            // line lies lower still.
            if (pos <= textStyle.bounds.height) { // we still have visible text left...
                textStyle.fontId = lines[i].fontId;
                // Each line's justification extras are handed to the renderer for this call only.
                renderer.spaceExtra = lines[i].spaceExtra;
                renderer.firstSpaceExtra = lines[i].firstSpaceExtra;
                textStyle.textColor = lines[i].textColor;
                textStyle.backColor = lines[i].backColor;
                
                byte[] source = new byte[lines[i].length];
                System.arraycopy(textBytes, lines[i].offset, source, 0, lines[i].length);
                
                // The line is drawn straight from textBytes at its offset, shifted horizontally by
                // scrollX.
                renderer.renderLine(raster, scrollX, pos,
                        textBytes, lines[i].offset, lines[i].length,
                        lines[i].flags);
                
                source = null;
                pos += lines[i].height;
                continue;
            }
            break;
        }
        
        // The extras are cleared so that later renderer use is not justified.
        renderer.spaceExtra = renderer.firstSpaceExtra = 0;
        
        // The saved style brings back the bounds, font and colors, and the clip is then restored
        // to the caller's.
        textStyle.copyFrom(savedStyle);
        raster.applyClip(prevClip);
    }
    
    /**
     * Holds the loaded text plus one terminating 0 byte.
     */
    private byte[] textBytes;
    /**
     * lineCount is the number of lines in use, while lineCapacity is the array size, which grows
     * in steps of 10.
     */
    private int textLength, lineCount, lineCapacity;
    private TextLine[] lines = null;
    public TextLayout renderer;
    private LayoutStyle style = new LayoutStyle(this);
    
    /**
     * Thumb lengths in pixels, set by layoutLines with a 5 px minimum and read by paint.
     */
    int hThumbLength, vThumbLength;
    /**
     * The area left for text after scroll bars and arrows, set by layoutLines and read by the
     * scroll methods and paint.
     */
    public Rect viewport = new Rect();
    /**
     * Content width is the widest line, and content height is the sum of line heights minus one
     * lineGap. The scroll offsets are pixel shifts applied when drawing.
     */
    private int contentWidth, contentHeight, scrollX, scrollY;
}
