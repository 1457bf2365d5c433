/*
 * Measures and draws byte strings that carry inline control codes, clipped to and aligned within
 * the style's bounding rectangle. The current style (gaps, colours, font and bounds) lives in one
 * SavedState and can be copied out and restored. renderText finds where the text ends, clips the
 * raster, and passes control to renderLine. renderLine walks the bytes one at a time; at the start
 * and at each line break or alignment change it calls alignText, and alignText uses measureWidth
 * and measureHeight to place the next segment. measureWidth stops at line-break and alignment
 * codes, so each horizontal placement covers only one line.
 */
package unnamed;

/**
 * Lays out and draws byte-encoded text. Control codes in the text:
 * 1 = text colour (3 bytes RGB), 2 = background colour (3 bytes RGB),
 * 7 = alignment ('C', 'L' or 'R'), 9 = tab, 10 = line break,
 * 11 = line break with an explicit gap, 12 = font switch, 13 = ignored.
 */
public class TextLayout
{
    /**
     * Font slots shared through the ResourceManager singleton; a font id is used as the slot
     * index.
     */
    ResourceManager fonts;
    Rect bounds = new Rect();
    /**
     * Live style, changed in place by font-switch codes during rendering.
     */
    SavedState style = new SavedState(this);

    boolean needsLayout;
    /**
     * Extra pixels added to every space and, through firstSpaceExtra, to the first space of each
     * line while rendering; measurement does not include them.
     */
    int spaceExtra;
    int firstSpaceExtra;

    /**
     * setStyle(null) leaves needsLayout true, so it is cleared again once construction is done.
     */
    public TextLayout(Rect rect)
    {
        bounds.copyFrom(rect);
        setStyle(null);
        fonts = ResourceManager.getInstance();
        needsLayout = false;
    }

    public void saveStyle(SavedState saved)
    {
        saved.copyFrom(style);
    }

    /**
     * A null argument resets every field to its default and copies in the layout's own bounds; any
     * call marks the layout as needing layout.
     */
    public void setStyle(SavedState saved)
    {
        if (saved != null)
        {
            style.copyFrom(saved);
        }
        else
        {
            style.charGap = 1;
            style.tabWidth = 4;
            style.lineGap = 1;
            style.backMargin = 2;
            style.backColor = 0;
            // -1 sets all colour bits, giving white text on a 0 (black) background.
            style.textColor = -1;
            style.fontId = 0;
            style.bounds.copyFrom(bounds);
        }
        needsLayout = true;
    }

    public int fontAscent(byte fontId)
    {
        return fonts.getAscent(fontId);
    }

    /**
     * Returns the index of the first 0 byte, or the array length if there is none. It also stops
     * early, at the code itself, when a control sequence lacks its '=' terminator: codes 7, 11 and
     * 12 take three bytes (code, argument, '='), and codes 1 and 2 take five (code, three colour
     * bytes, '='). The '=' byte is read without a bounds check.
     */
    public static int findTextEnd(byte[] text)
    {
        int index = 0;

        while (index < text.length && text[index] != '\000')
        {
            switch (text[index] & 255)
            {
                case 7:
                case 11:
                case 12:
                {
                    if ((text[index + 2] & 255) == '=')
                    {
                        index += 3;
                    }
                    else
                    {
                        return index;
                    }
                    break;
                }
                case 1:
                case 2:
                {
                    if ((text[index + 4] & 255) == '=')
                    {
                        index += 5;
                    }
                    else
                    {
                        return index;
                    }
                    break;
                }
                default:
                {
                    ++index;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Returns the pixel width of the bytes from offset up to the first line-break (10 or 11) or
     * alignment (7) code, using the current font as the starting point. Spaces and tabs add width
     * but do not count as glyphs, so charGap is applied only between glyphs. For example, glyphs
     * of width 6 and 7 with charGap 1 give 14. With no font or no bytes the result is 0.
     */
    protected int measureWidth(byte[] text, int offset, int length)
    {
        TextFont font = fonts.getSlot(style.fontId);

        if (font != null && length > 0)
        {
            int end = length + offset;
            int width = 0;
            int glyphCount = 0;
            int pos = offset;

            while (pos < end && (text[pos] & 255) != '\n' && (text[pos] & 255) != 11 && (text[pos] & 255) != 7)
            {
                switch (text[pos] & 255)
                {
                    case 1:
                    case 2:
                    {
                        // Together with the ++pos at the end of the loop this skips the whole
                        // five-byte colour sequence.
                        pos += 4;
                        break;
                    }
                    case 9:
                    {
                        // A tab is tabWidth space widths; with the default 4 and a 5-pixel space
                        // that is 20 pixels.
                        width += style.tabWidth * font.getGlyphWidth((byte) 32);
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 32:
                    {
                        width += font.getGlyphWidth((byte) 32);
                        break;
                    }
                    // Font switches change how the following glyphs are measured; the three-byte
                    // sequence is skipped.
                    case 12:
                    {
                        font = fonts.getSlot(text[pos + 1] & 255);
                        pos += 2;
                        break;
                    }
                    default:
                    {
                        width += font.getGlyphWidth(text[pos]);
                        ++glyphCount;
                        break;
                    }
                }

                ++pos;
            }

            width += (glyphCount > 0 ? (glyphCount - 1) * style.charGap : 0);

            return width;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Sums line heights over the whole range: every code 10 adds lineGap plus the tallest ascent
     * on the line that just ended, and every code 11 adds its explicit gap byte. The final line's
     * height is added at the end. For example, two lines in a font with ascent 10 and lineGap 1
     * give 11 + 10 = 21. Without a font, or for an empty range, the result is 0.
     */
    protected int measureHeight(byte[] text, int offset, int length)
    {
        TextFont font = fonts.getSlot(style.fontId);
        
        if (font != null && length > 0)
        {
            int height = 0;
            int spacing = 0;
            short lineHeight = font.getAscent();
            int limit = length + offset;

            for (int i = offset; i < limit; i++) {
                switch (text[i] & 255) {
                    case 1:
                    case 2:
                        i += 4;
                        break;
                    case 7:
                        i += 2;
                        break;
                    case 10:
                        spacing += style.lineGap + lineHeight;
                        lineHeight = font.getAscent();
                        break;
                    case 11:
                        lineHeight = font.getAscent();
                        height += text[(i + 1)] & 255;
                        i += 2;
                        break;
                    case 12:
                        font = this.fonts.getSlot(text[(i + 1)] & 255);
                        // A line is as tall as the largest ascent among the fonts switched to on
                        // it.
                        lineHeight = (lineHeight > font.getAscent()) ? lineHeight : font.getAscent();
                        i += 2;
                        break;
                }
            }
            return height + spacing + lineHeight;
        }

        return 0;
    }

    /**
     * Fills point with the offset of the text inside style.bounds, based on mode flags. Flag 2
     * centres vertically and flag 4 aligns to the bottom. For the horizontal axis, flag 8 (left)
     * wins over everything, then 32 centres and 16 right-aligns. Any axis that has no flag stays
     * at 0.
     */
    protected void alignText(Point point, byte[] text, int offset, int length, int mode)
    {
        point.x = 0;
        point.y = 0;
        
        if (mode > 0)
        {
            if ((mode & 2) > 0)
            {
                // Subtraction binds tighter than the shift, so this is half the spare height: with
                // a bounds height of 100 and text height 20, y = 40.
                point.y = style.bounds.height - measureHeight(text, offset, length) >> 1;
            }
            else if ((mode & 4) > 0)
            {
                point.y = style.bounds.height - measureHeight(text, offset, length);
            }

            if ((mode & 8) == 0)
            {
                if ((mode & 32) != 0)
                {
                    point.x = style.bounds.width - measureWidth(text, offset, length) >> 1;
                }
                else if ((mode & 16) != 0)
                {
                    point.x = style.bounds.width - measureWidth(text, offset, length);
                }
            }
        }
    }

    /**
     * Draws the range starting at the style bounds' origin plus (x, y), acting on control codes as
     * it meets them. Mode flag 64 paints a backColor box behind every glyph, space and tab. Before
     * each following line, or after an alignment change, it re-runs alignText on the rest of the
     * text to find that segment's x start. Font switches are written into style.fontId, and
     * renderText restores it afterwards.
     */
    void renderLine(Raster raster, int x, int y, byte[] text, int offset, int length, int mode)
    {

        TextFont font = fonts.getSlot(style.fontId);

        if (font != null)
        {
            Point point = new Point();
            int glyphCount = 0;
            int spaceCount = 0;
            Rect box = new Rect();
            int textColor = style.textColor;
            int backColor = style.backColor;
            int drawBack = ((mode & '@') != 0) ? 1 : 0;

            x += style.bounds.x;
            y += style.bounds.y;
            font.setColor(textColor);

            int lineHeight = font.getAscent();
            alignText(point, text, offset, length, mode);
            // Clearing the low three bits drops the vertical flags after the first placement. The
            // alignText calls made at line breaks then only recompute x, and point.y is preserved
            // across them anyway.
            mode &= -8;
            point.x += x;
            point.y += y;
            int limit = offset + length;

            for (int pos = offset; pos < limit; ++pos)
            {
                switch (text[pos] & 255)
                {
                    case 1:
                    {
                        // The three bytes after the code are packed as 0xRRGGBB, so bytes FF 80 00
                        // give 0xFF8000.
                        textColor = (text[pos + 1] & 255) << 16 | (text[pos + 2] & 255) << 8 | text[pos + 3] & 255;
                        font.setColor(textColor);
                        pos += 4;
                        break;
                    }
                    case 2:
                    {
                        backColor = (text[pos + 1] & 255) << 16 | (text[pos + 2] & 255) << 8 | text[pos + 3] & 255;
                        pos += 4;
                        break;
                    }
                    case 7:
                    {
                        int align = 0;

                        switch (text[pos + 1] & 255)
                        {
                            case 'C':
                            case 'c':
                                align = 32;
                                break;
                            case 'L':
                            case 'l':
                                align = 8;
                                break;
                            case 'R':
                            case 'r':
                                align = 16;
                                break;
                        }

                        pos += 2;

                        if (align != 0)
                        {
                            // Swaps out the horizontal bits (8, 16, 32) for the new alignment and
                            // keeps the rest. The text that follows the three-byte sequence is
                            // then re-placed from the line's left edge, keeping the current y.
                            mode = mode & ~56 | align;
                            int savedY = point.y;
                            alignText(point, text, pos + 1, limit - pos - 1, mode);
                            point.y = savedY;
                            point.x += x;
                            glyphCount = 0;
                            spaceCount = 0;
                        }
                        break;
                    }
                    case 9:
                    {
                        int width = style.tabWidth * font.getGlyphWidth((byte) 32);

                        if (drawBack != 0)
                        {
                            // The first background box on a line reaches backMargin past both
                            // sides. Later boxes start charGap to the left so they overlap the gap
                            // left by the previous glyph.
                            box.x = point.x - (glyphCount > 0 ? style.charGap : style.backMargin);
                            box.y = point.y - 1;
                            box.width = width + (glyphCount > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            box.height = lineHeight + 2;
                            raster.drawRegion(box, backColor, true);
                        }

                        point.x += width;
                        break;
                    }
                    case 10:
                    {
                        int savedY = point.y;
                        // The next line is aligned using only its own width, because measureWidth
                        // stops at the next break, and it moves down by lineGap plus the tallest
                        // ascent seen on this line.
                        alignText(point, text, pos + 1, limit - pos - 1, mode);
                        point.y = savedY;
                        point.x += x;
                        point.y += style.lineGap + lineHeight;
                        glyphCount = 0;
                        spaceCount = 0;
                        lineHeight = font.getAscent();
                        break;
                    }
                    case 11:
                    {
                        int savedY = point.y;
                        alignText(point, text, pos + 3, limit - pos - 3, mode);
                        point.y = savedY;
                        point.x += x;
                        // Code 11 moves down by its argument byte instead of lineGap plus line
                        // height; the next segment starts after the three-byte sequence.
                        point.y += text[pos + 1] & 255;
                        glyphCount = 0;
                        spaceCount = 0;
                        lineHeight = font.getAscent();
                        pos += 2;
                        break;
                    }
                    case 12:
                    {
                        // The font id is written into the shared style, so it carries on into
                        // later text until renderText restores it.
                        style.fontId = text[pos + 1];
                        font = fonts.getSlot(style.fontId);
                        font.setColor(textColor);
                        lineHeight = lineHeight > font.getAscent() ? lineHeight : font.getAscent();
                        pos += 2;
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 32:
                    {
                        // The first space on a line also gets firstSpaceExtra; every space gets
                        // spaceExtra.
                        int width = font.getGlyphWidth((byte) 32) + spaceExtra + (spaceCount > 0 ? 0 : firstSpaceExtra);

                        if (drawBack != 0)
                        {
                            box.x = point.x - (glyphCount > 0 ? style.charGap : style.backMargin);
                            box.y = point.y - 1;
                            box.width = width + (glyphCount > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            box.height = lineHeight + 2;
                            raster.drawRegion(box, backColor, true);
                        }

                        point.x += width;
                        ++spaceCount;
                        break;
                    }
                    default:
                    {
                        if (drawBack != 0)
                        {
                            box.x = point.x - (glyphCount > 0 ? style.charGap : style.backMargin);
                            box.y = point.y - 1;
                            box.width = font.getGlyphWidth(text[pos]) + (glyphCount > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            box.height = lineHeight + 2;
                            raster.drawRegion(box, backColor, true);
                            // glyphCount only advances when backgrounds are drawn, so it stays 0
                            // when mode lacks flag 64.
                            ++glyphCount;
                        }

                        font.drawGlyph(raster, text[pos], point.x, point.y, 0);
                        // Each glyph advances by its width plus charGap; spaces and tabs do not
                        // add charGap.
                        point.x += font.getGlyphWidth(text[pos]) + style.charGap;
                    }
                }
            }

            font = null;
            box = null;
        }
        else
        {
            return;
        }

    }

    /**
     * Renders from offset up to the end found by findTextEnd, clipped to the style bounds. The
     * font id and the raster's previous clip are restored afterwards, so font-switch codes in the
     * text do not leak into the next call.
     */
    public void renderText(Raster raster, int x, int y, byte[] text, int offset, int mode)
    {
        Rect savedClip = new Rect();
        raster.copyClipTo(savedClip);
        raster.applyClip(style.bounds);
        int savedFontId = style.fontId;
        renderLine(raster, x, y, text, offset, findTextEnd(text) - offset, mode);
        style.fontId = savedFontId;
        raster.applyClip(savedClip);
    }

    /**
     * The second argument picks the starting font slot. It is then overwritten with the array
     * length, so the text is always measured from index 0 up to the first line-break or alignment
     * code, by the same rules as measureWidth.
     */
    public int measureLine(byte[] text, int index)
    {
        TextFont font = fonts.getSlot(index);
        index = text.length;

        if (font != null && index > 0)
        {
            int end = index;
            int width = 0;
            int glyphCount = 0;
            int pos = 0;

            while (pos < end && (text[pos] & 255) != '\n' && (text[pos] & 255) != 11 && (text[pos] & 255) != 7)
            {
                switch (text[pos] & 255)
                {
                    case 1:
                    case 2:
                    {
                        pos += 4;
                        break;
                    }
                    case 9:
                    {
                        width += style.tabWidth * font.getGlyphWidth((byte) 32);
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 12:
                    {
                        font = fonts.getSlot(text[pos + 1] & 255);
                        pos += 2;
                        break;
                    }
                    case 32:
                    {
                        width += font.getGlyphWidth((byte) 32);
                        break;
                    }
                    default:
                    {
                        width += font.getGlyphWidth(text[pos]);
                        ++glyphCount;
                        break;
                    }
                }

                ++pos;
            }

            // One charGap between each pair of glyphs: three glyphs with charGap 1 add 2.
            width += (glyphCount > 0 ? (glyphCount - 1) * style.charGap : 0);

            return width;
        }
        else
        {
            return 0;
        }
    }
}
