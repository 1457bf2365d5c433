package unnamed;

/**
 * Lays out and draws byte-encoded text. Control codes in the text:
 * 1 = text colour (3 bytes RGB), 2 = background colour (3 bytes RGB),
 * 7 = alignment ('C', 'L' or 'R'), 9 = tab, 10 = line break,
 * 11 = line break with an explicit gap, 12 = font switch, 13 = ignored.
 */
public class TextLayout
{
    ResourceManager fonts;
    Rect bounds = new Rect();
    SavedState style = new SavedState(this);

    boolean needsLayout;
    int wordSpacing;
    int firstSpaceExtra;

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
            style.textColor = -1;
            style.fontId = 0;
            style.bounds.copyFrom(bounds);
        }
        needsLayout = true;
    }

    public int fontAscent(byte fontId)
    {
        return fonts.getSlotValue(fontId);
    }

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

    protected int measureWidth(byte[] sarr, int index, int length)
    {
        TextFont font = fonts.getSlot(style.fontId);

        if (font != null && length > 0)
        {
            int remans = length + index;
            int retVal = 0;
            int index2 = 0;
            int index3 = index;

            while (index3 < remans && (sarr[index3] & 255) != '\n' && (sarr[index3] & 255) != 11 && (sarr[index3] & 255) != 7)
            {
                switch (sarr[index3] & 255)
                {
                    case 1:
                    case 2:
                    {
                        index3 += 4;
                        break;
                    }
                    case 9:
                    {
                        retVal += style.tabWidth * font.getGlyphWidth((byte) 32);
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 32:
                    {
                        retVal += font.getGlyphWidth((byte) 32);
                        break;
                    }
                    case 12:
                    {
                        font = fonts.getSlot(sarr[index3 + 1] & 255);
                        index3 += 2;
                        break;
                    }
                    default:
                    {
                        retVal += font.getGlyphWidth(sarr[index3]);
                        ++index2;
                        break;
                    }
                }

                ++index3;
            }

            retVal += (index2 > 0 ? (index2 - 1) * style.charGap : 0);

            return retVal;
        }
        else
        {
            return 0;
        }
    }

    protected int measureHeight(byte[] sarr, int index, int length)
    {
        TextFont font = fonts.getSlot(style.fontId);
        
        if (font != null && length > 0)
        {
            int height = 0;
            int spacing = 0;
            short heightLine = font.getAscent();
            int limit = length + index;

            for (int i = index; i < limit; i++) {
                switch (sarr[i] & 255) {
                    case 1:
                    case 2:
                        i += 4;
                        break;
                    case 7:
                        i += 2;
                        break;
                    case 10:
                        spacing += style.lineGap + heightLine;
                        heightLine = font.getAscent();
                        break;
                    case 11:
                        heightLine = font.getAscent();
                        height += sarr[(i + 1)] & 255;
                        i += 2;
                        break;
                    case 12:
                        font = this.fonts.getSlot(sarr[(i + 1)] & 255);
                        heightLine = (heightLine > font.getAscent()) ? heightLine : font.getAscent();
                        i += 2;
                        break;
                }
            }
            return height + spacing + heightLine;
        }

        return 0;
    }

    protected void alignText(Point point, byte[] sarr, int limit, int index, int modes)
    {
        point.x = 0;
        point.y = 0;
        
        if (modes > 0)
        {
            if ((modes & 2) > 0)
            {
                point.y = style.bounds.height - measureHeight(sarr, limit, index) >> 1;
            }
            else if ((modes & 4) > 0)
            {
                point.y = style.bounds.height - measureHeight(sarr, limit, index);
            }

            if ((modes & 8) == 0)
            {
                if ((modes & 32) != 0)
                {
                    point.x = style.bounds.width - measureWidth(sarr, limit, index) >> 1;
                }
                else if ((modes & 16) != 0)
                {
                    point.x = style.bounds.width - measureWidth(sarr, limit, index);
                }
            }
        }
    }

    void renderLine(Raster raster, int x, int y, byte[] sarr, int codes, int index, int mode)
    {

        TextFont font = fonts.getSlot(style.fontId);

        if (font != null)
        {
            Point point = new Point();
            int wordNum = 0;
            int spaces = 0;
            Rect src = new Rect();
            int borderColor = style.textColor;
            int backColor = style.backColor;
            int heights = ((mode & '@') != 0) ? 1 : 0;

            x += style.bounds.x;
            y += style.bounds.y;
            font.setColor(borderColor);

            int heightLine = font.getAscent();
            alignText(point, sarr, codes, index, mode);
            mode &= -8;
            point.x += x;
            point.y += y;
            int limit = codes + index;

            for (int index2 = codes; index2 < limit; ++index2)
            {
                switch (sarr[index2] & 255)
                {
                    case 1:
                    {
                        borderColor = (sarr[index2 + 1] & 255) << 16 | (sarr[index2 + 2] & 255) << 8 | sarr[index2 + 3] & 255;
                        font.setColor(borderColor);
                        index2 += 4;
                        break;
                    }
                    case 2:
                    {
                        backColor = (sarr[index2 + 1] & 255) << 16 | (sarr[index2 + 2] & 255) << 8 | sarr[index2 + 3] & 255;
                        index2 += 4;
                        break;
                    }
                    case 7:
                    {
                        int align = 0;

                        switch (sarr[index2 + 1] & 255)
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

                        index2 += 2;

                        if (align != 0)
                        {
                            mode = mode & ~56 | align;
                            int savedY = point.y;
                            alignText(point, sarr, index2 + 1, limit - index2 - 1, mode);
                            point.y = savedY;
                            point.x += x;
                            wordNum = 0;
                            spaces = 0;
                        }
                        break;
                    }
                    case 9:
                    {
                        int width = style.tabWidth * font.getGlyphWidth((byte) 32);

                        if (heights != 0)
                        {
                            src.x = point.x - (wordNum > 0 ? style.charGap : style.backMargin);
                            src.y = point.y - 1;
                            src.width = width + (wordNum > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            src.height = heightLine + 2;
                            raster.drawRegion(src, backColor, true);
                        }

                        point.x += width;
                        break;
                    }
                    case 10:
                    {
                        int savedY = point.y;
                        alignText(point, sarr, index2 + 1, limit - index2 - 1, mode);
                        point.y = savedY;
                        point.x += x;
                        point.y += style.lineGap + heightLine;
                        wordNum = 0;
                        spaces = 0;
                        heightLine = font.getAscent();
                        break;
                    }
                    case 11:
                    {
                        int savedY = point.y;
                        alignText(point, sarr, index2 + 3, limit - index2 - 3, mode);
                        point.y = savedY;
                        point.x += x;
                        point.y += sarr[index2 + 1] & 255;
                        wordNum = 0;
                        spaces = 0;
                        heightLine = font.getAscent();
                        index2 += 2;
                        break;
                    }
                    case 12:
                    {
                        style.fontId = sarr[index2 + 1];
                        font = fonts.getSlot(style.fontId);
                        font.setColor(borderColor);
                        heightLine = heightLine > font.getAscent() ? heightLine : font.getAscent();
                        index2 += 2;
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 32:
                    {
                        int width = font.getGlyphWidth((byte) 32) + wordSpacing + (spaces > 0 ? 0 : firstSpaceExtra);

                        if (heights != 0)
                        {
                            src.x = point.x - (wordNum > 0 ? style.charGap : style.backMargin);
                            src.y = point.y - 1;
                            src.width = width + (wordNum > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            src.height = heightLine + 2;
                            raster.drawRegion(src, backColor, true);
                        }

                        point.x += width;
                        ++spaces;
                        break;
                    }
                    default:
                    {
                        if (heights != 0)
                        {
                            src.x = point.x - (wordNum > 0 ? style.charGap : style.backMargin);
                            src.y = point.y - 1;
                            src.width = font.getGlyphWidth(sarr[index2]) + (wordNum > 0 ? style.backMargin + style.charGap : style.backMargin << 1);
                            src.height = heightLine + 2;
                            raster.drawRegion(src, backColor, true);
                            ++wordNum;
                        }

                        font.drawGlyph(raster, sarr[index2], point.x, point.y, 0);
                        point.x += font.getGlyphWidth(sarr[index2]) + style.charGap;
                    }
                }
            }

            font = null;
            src = null;
        }
        else
        {
            return;
        }

    }

    public void renderText(Raster raster, int clipBounds, int clipOffset, byte[] sarr, int limit, int index)
    {
        Rect satisfy = new Rect();
        raster.copyClipTo(satisfy);
        raster.applyClip(style.bounds);
        int interest = style.fontId;
        renderLine(raster, clipBounds, clipOffset, sarr, limit, findTextEnd(sarr) - limit, index);
        style.fontId = interest;
        raster.applyClip(satisfy);
    }

    public int measureLine(byte[] sarr, int index)
    {
        TextFont font = fonts.getSlot(index);
        index = sarr.length;

        if (font != null && index > 0)
        {
            int remans = index + 0;
            int retVal = 0;
            int index2 = 0;
            int index3 = 0;

            while (index3 < remans && (sarr[index3] & 255) != '\n' && (sarr[index3] & 255) != 11 && (sarr[index3] & 255) != 7)
            {
                switch (sarr[index3] & 255)
                {
                    case 1:
                    case 2:
                    {
                        index3 += 4;
                        break;
                    }
                    case 9:
                    {
                        retVal += style.tabWidth * font.getGlyphWidth((byte) 32);
                        break;
                    }
                    case 13:
                    {
                        break;
                    }
                    case 12:
                    {
                        font = fonts.getSlot(sarr[index3 + 1] & 255);
                        index3 += 2;
                        break;
                    }
                    case 32:
                    {
                        retVal += font.getGlyphWidth((byte) 32);
                        break;
                    }
                    default:
                    {
                        retVal += font.getGlyphWidth(sarr[index3]);
                        ++index2;
                        break;
                    }
                }

                ++index3;
            }

            retVal += (index2 > 0 ? (index2 - 1) * style.charGap : 0);

            return retVal;
        }
        else
        {
            return 0;
        }
    }
}
