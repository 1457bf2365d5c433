/*
 * Lays out, navigates and draws a game menu on a J2ME canvas. A MenuView owns MenuItem slots and
 * MenuRow records sized by allocate. setRow fills a row's texts, widths and actions. layoutBounds
 * or layoutInRect fixes the on-screen box, setRowItems places the slots, and paint draws the row
 * each frame. The select methods move a row's selected index and, in vertical mode, slide the
 * visibleIndices window that paint walks. The font choices and sideArrowImage are static, so every
 * instance shares them.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class MenuView {
    /**
     * Modes accepted by setLayoutMode. Vertical stacks the items and scrolls a window over them;
     * horizontal lays out two items, starting at the selection, side by side.
     */
    static final int LAYOUT_VERTICAL = 0;

    static final int LAYOUT_HORIZONTAL = 1;

    /**
     * NO_ID marks an absent string, action or row id. PANEL_TEXT marks a title, description or
     * slot whose text is not a string id; a description set to PANEL_TEXT makes paint hand drawing
     * to GameMain.panel.
     */
    static final int NO_ID = -1;
    static final int PANEL_TEXT = -2;

    /**
     * Shared by all instances. The constructor and allocate both put these back to 0, 0, 1, 1, so
     * setFonts only lasts if it is called after allocate.
     */
    public static byte headerFont;
    public static byte itemFont;
    public static byte descFont;
    public static byte subFont;

    public int scrollOffset;
    public int selX = -1;
    public int arrowColor = -1;
    /**
     * Indexed by GameMain.currentLevel in loadResources, so currentLevel must stay within these
     * ten entries.
     */
    public int[] imageIds = new int[]{15360, 15360, 15360, 15361, 15361, 15361, 15362, 15362, 15363, 15363};
    public int bgColor = 0xff000000;
    public static JumpImageLoader arrowImage;
    public int itemCount;
    public int rowCount;
    public MenuItem[] slots = null;
    public MenuRow[] rows = null;
    public int visibleItems;
    /**
     * visibleIndices maps each screen slot i to the item index shown there, or -1 when that slot
     * is empty. slotPositions[i] is where screen slot i is drawn. allocate gives both arrays 11
     * entries.
     */
    public int[] visibleIndices = null;
    public Point[] slotPositions = null;
    /**
     * Rows of six ints read by parseTable. drawLevelPicker passes columns 4 and 5 as the draw
     * position and columns 0 to 3 as the region arguments. It uses row selected for the chosen
     * level, rows i + 10 for the other levels and row 20 for the marker.
     */
    int[][] spriteRects;
    public Rect outerBounds = null;
    public Rect bounds = null;
    public Point titlePos = null;
    public Point anchorPos = null;
    public long lastTime = 0L;
    public int layoutMode = LAYOUT_VERTICAL;
    JumpImageLoader topBanner;
    JumpImageLoader selectorImage;
    public JumpImageLoader bottomBanner;
    public static JumpImageLoader sideArrowImage;
    /**
     * marqueeStep counts 0 to 4 to animate drawSideArrows; pulseTick and pulseDir make the level
     * marker bob.
     */
    short marqueeStep = 0;
    int pulseTick = 0;
    int pulseDir = -1;
    public JumpImageLoader backgroundImage;
    public int selColor = 0xffff0000;
    public int normalColor = 0xffffffff;
    /**
     * Applied after the screen clamp in both layout methods, so it wins and can make the box
     * taller than the margin allows.
     */
    public int minHeight = 0;
    public int visibleCount = 11;

    public MenuView() {
        headerFont = 0;
        itemFont = 0;
        descFont = 1;
        subFont = 1;
        // The arrays are still null here, so reset only clears the timer and visibleItems;
        // allocate must run before the menu is used.
        reset();
    }

    public void setLayoutMode(int mode) {
        // Values outside 0..1 are ignored and the current mode is kept.
        if (mode > LAYOUT_HORIZONTAL || mode < LAYOUT_VERTICAL) {
            return;
        }
        layoutMode = mode;
    }

    public void setFonts(byte headerF, byte itemF, byte focusF, byte subF) {
        headerFont = headerF;
        itemFont = itemF;
        descFont = focusF;
        subFont = subF;
    }

    public void setColors(int x, int arrow, int bg, int sel, int normal) {
        selX = x;
        arrowColor = arrow;
        bgColor = bg;
        selColor = sel;
        normalColor = normal;
    }

    public void allocate(int maxSlots, int maxRows) {
        // When either size is zero, nothing changes. Otherwise destroy drops the old objects, and
        // fonts, colours, minHeight and visibleCount return to their defaults.
        if (maxSlots == 0 || maxRows == 0) return;

        destroy();
        minHeight = 0;
        scrollOffset = 0;
        headerFont = 0;
        itemFont = 0;
        descFont = 1;
        subFont = 1;
        selX = -1;
        arrowColor = -1;
        bgColor = 0xff000000;
        outerBounds = new Rect();
        bounds = new Rect();
        titlePos = new Point();
        anchorPos = new Point();
        visibleCount = 11;
        // Sized to 11, the ceiling setVisibleCount accepts, so any later smaller visibleCount
        // still fits these arrays.
        visibleIndices = new int[visibleCount];
        slotPositions = new Point[visibleCount];

        for (int i = visibleCount - 1; i >= 0; --i) {
            slotPositions[i] = new Point();
        }

        itemCount = maxSlots;
        slots = new MenuItem[itemCount];
        for (int i = itemCount - 1; i >= 0; --i) {
            slots[i] = new MenuItem(this);
        }

        rowCount = maxRows;
        rows = new MenuRow[rowCount];
        for (int i = rowCount - 1; i >= 0; --i) {
            rows[i] = new MenuRow(this);
        }
        // reset now finds the new arrays, so bounds start as the whole screen rect and every slot
        // and row is cleared.
        reset();
    }

    // Reads a comma-separated table terminated by '$' into rows of the given width.
    public int[][] parseTable(int resourceId, int columns) {
        // Makes two passes: the first counts commas to size the array, the second parses. A value
        // is stored only when its comma is read, so each value needs a trailing comma and text
        // between the last comma and '$' is dropped. Example: "1, 2, 3,\n4, 5, 6,$" with 3 columns
        // has 6 commas, gives a 2x3 array, and trim strips the spaces and newline.
        byte[] data;
        ByteArrayInputStream stream;
        int[][] result = null;
        int valueCount = 0;
        int rowIdx = 0;
        int colIdx = 0;
        char ch;
        StringBuffer buf = new StringBuffer();
        data = Resources.loadBytes(resourceId);
        stream = new ByteArrayInputStream(data);
        ch = (char) stream.read();
        while (ch != '$') {
            if (ch == ',') {
                valueCount++;
            }
            ch = (char) stream.read();
        }
        // Rows = commas / columns with integer division, e.g. 12 commas and 6 columns give 2 rows.
        result = new int[valueCount / columns][columns];
        // The bytes are loaded again and a fresh stream is opened, because the first pass consumed
        // the old one.
        data = Resources.loadBytes(resourceId);
        stream = new ByteArrayInputStream(data);
        ch = (char) stream.read();
        while (ch != '$') {
            if (ch == ',') {
                result[rowIdx][colIdx] = DisplayBase.parseInt(buf.toString().trim(), 0);
                buf.delete(0, buf.length());
                colIdx++;
                // After the columns-th value of a row, parsing moves to column 0 of the next row.
                if (colIdx == columns) {
                    colIdx = 0;
                    rowIdx++;
                }
            } else {
                buf.append(ch);
            }
            ch = (char) stream.read();
        }
        data = null;
        return result;
    }

    public void loadResources() {
        // sideArrowImage is static and is only loaded while null, so it survives releaseImages and
        // is shared across instances. The three banners and the sprite table are recreated on
        // every call.
        if (sideArrowImage == null) {
            sideArrowImage = new JumpImageLoader();
            sideArrowImage.loadImage(2054, null);
        }

        spriteRects = parseTable(2056, 6);
        topBanner = new JumpImageLoader();
        topBanner.loadImage(2049, null);
        selectorImage = new JumpImageLoader();
        selectorImage.loadImage(2050, null);
        bottomBanner = new JumpImageLoader();
        bottomBanner.loadImage(imageIds[GameMain.currentLevel], null);
        Resources.clearCache();
    }

    /**
     * Leaves sideArrowImage and spriteRects in place; loadResources must run again before
     * drawLevelPicker, which reads the dropped images.
     */
    public void releaseImages() {
        topBanner = null;
        selectorImage = null;
        bottomBanner = null;
        Resources.clearCache();
    }

    public Rect copyBounds() {
        // Returns a new Rect filled from bounds by copyFrom, not bounds itself.
        Rect result = new Rect();
        result.copyFrom(bounds);
        return result;
    }

    public void computeOuterBounds() {
        // Spans the full width and extends bounds upward by twice the header ascent. centerTitle
        // reads its y. Example: ascent 11, bounds y 77 and height 54 give an outer y of 55 and
        // height 76.
        outerBounds.reset();
        int padding = 0;
        padding += GameMain.font.fontAscent(headerFont) << 1;
        outerBounds.x = 0;
        outerBounds.width = GameMain.screenWidth;
        outerBounds.y = bounds.y - padding;
        outerBounds.height = bounds.height + padding;
    }

    public void setMinHeight(int height) {
        minHeight = height;
    }

    public void clearMinHeight() {
        minHeight = 0;
    }

    public void layoutInRect(Rect rect) {
        // Takes the caller's rect, keeping its x and width. The height is capped so a header of
        // two ascents and a footer of one ascent still fit on screen, then raised to minHeight and
        // centred vertically. Example: a 208-pixel screen and ascent 10 give a margin of 30 and a
        // maximum height of 178. The text area given to setTextBounds is this box moved 5 pixels
        // right and 5 narrower.
        bounds.reset();
        bounds.copyFrom(rect);

        int headerHeight = GameMain.font.fontAscent(headerFont);
        int footerHeight = headerHeight;
        int margin = 0;
        margin += headerHeight << 1;
        margin += footerHeight;

        if (bounds.height > GameMain.screenHeight - margin) {
            bounds.height = GameMain.screenHeight - margin;
        }
        if (bounds.height < minHeight) {
            bounds.height = minHeight;
        }

        // Shift binds looser than minus, so this is (screenHeight - height) >> 1, centring the box
        // vertically.
        bounds.y = GameMain.screenHeight - bounds.height >> 1;

        Rect labelBounds = new Rect();
        labelBounds.copyFrom(bounds);
        labelBounds.x += 5;
        labelBounds.width -= 5;
        GameMain.setTextBounds(GameMain.panel.renderer, labelBounds);
        labelBounds = null;
        computeOuterBounds();
    }

    public void layoutBounds(int itemCount) {
        // Sizes the box for itemCount lines (capped at visibleCount) plus one extra line, with a
        // quarter line between items. Heights are kept even so the halving shifts are exact.
        // Example: item ascent 11 becomes 12 with spacing 3, so three items give 12 + 36 + 6 = 54.
        // Header ascent 11 gives a margin of 22 + 10 = 32, and on a 208-pixel screen y = (208 -
        // 54) >> 1 = 77.
        bounds.reset();
        if (itemCount > visibleCount) {
            itemCount = visibleCount;
        }
        int itemHeight = GameMain.font.fontAscent(itemFont);
        if (itemHeight % 2 != 0) {
            itemHeight++;
        }
        int lineSpacing = itemHeight >> 2;
        int headerHeight = GameMain.font.fontAscent(headerFont);
        if (headerHeight % 2 != 0) {
            headerHeight--;
        }
        int margin = 0;
        margin += GameMain.font.fontAscent(headerFont) << 1;
        margin += headerHeight;
        if (margin % 2 != 0) {
            margin--;
        }
        bounds.x = 0;
        bounds.width = GameMain.screenWidth;
        bounds.height = itemHeight + itemCount * itemHeight + (itemCount - 1) * lineSpacing;

        if (bounds.height > GameMain.screenHeight - margin) {
            bounds.height = GameMain.screenHeight - margin;
        }
        if (bounds.height < minHeight) {
            bounds.height = minHeight;
        }
        if (bounds.height % 2 != 0) {
            bounds.height--;
        }

        bounds.y = GameMain.screenHeight - bounds.height >> 1;

        Rect labelBounds = new Rect();
        labelBounds.copyFrom(bounds);
        labelBounds.x += 5;
        labelBounds.width -= 5;
        GameMain.setTextBounds(GameMain.panel.renderer, labelBounds);
        labelBounds = null;
        computeOuterBounds();
    }

    /**
     * Counts above 11 are ignored because visibleIndices and slotPositions hold 11 entries.
     * allocate resets this to 11, so call it afterwards.
     */
    public void setVisibleCount(int count) {
        if (count <= 11) {
            visibleCount = count;
        }
    }

    public void setRowItems(int rowIdx, int[] itemIds, int itemCount) {
        int spacing;
        // Places the slots for a row already filled by setRow. fillVisibleIndices first makes the
        // window start at item 0. The row count takes the raw itemCount, the working count is
        // capped at visibleCount, and NO_ID entries among those first ids are subtracted from
        // both. In horizontal mode, the widths measured by setRow set the spacing.
        fillVisibleIndices();
        rows[rowIdx].count = itemCount;
        if (itemCount > visibleCount) {
            itemCount = visibleCount;
        }

        // For a bad row index, an empty list or a list longer than the slot array, no positions
        // change; count and visibleIndices were already written above.
        if (rowIdx < 0 || rowIdx >= rowCount || itemCount <= 0 || itemCount > this.itemCount) {
            return;
        }

        int itemHeight = GameMain.font.fontAscent(itemFont);
        if (itemHeight % 2 != 0) {
            itemHeight++;
        }
        int lineSpacing = itemHeight >> 2;
        int x = -1;
        int y = -1;
        int disabledCount = 0;

        if (itemIds != null) {
            for (int i = 0; i < itemCount; i++) {
                if (itemIds[i] == NO_ID) {
                    disabledCount++;
                }
            }
        }

        itemCount -= disabledCount;
        rows[rowIdx].count -= disabledCount;

        switch (layoutMode) {
            case LAYOUT_VERTICAL:
                visibleItems = itemCount;
                x = 0;
                x += bounds.x;
                // The first item's top is the centre of bounds minus half the block height.
                // Example: item height 12, spacing 3 and three items give a block of 42. With
                // bounds y 77 and height 54, y = 27 - 21 + 77 = 83, and the items sit at 83, 98
                // and 113.
                y = bounds.height >> 1;
                y += -((itemHeight + lineSpacing) * itemCount - lineSpacing) >> 1;
                y += bounds.y;

                for (int i = 0; i < itemCount; i++) {
                    slots[i].x = x;
                    slots[i].y = y;
                    slotPositions[i].x = slots[i].x;
                    slotPositions[i].y = slots[i].y;
                    y += itemHeight + lineSpacing;
                }
                break;
            case LAYOUT_HORIZONTAL:
                // Every slot gets the same start; layoutHorizontal then replaces the x values. The
                // y term reduces to half an item height, centring a single line.
                visibleItems = 2;
                spacing = (GameMain.screenWidth >> 2);
                x = bounds.x + spacing;
                y = bounds.height >> 1;
                y += -(itemHeight + lineSpacing - lineSpacing) >> 1;
                y += bounds.y;

                for (int i = 0; i < itemCount; i++) {
                    slots[i].x = x;
                    slots[i].y = y;
                    slotPositions[i].x = slots[i].x;
                    slotPositions[i].y = slots[i].y;
                }

                layoutHorizontal(rowIdx);
                break;
            default:
                break;
        }
    }

    public void layoutHorizontal(int rowIdx) {
        // In horizontal mode, centres visibleItems slots, starting at the row's selected index, as
        // one group with an eighth of the screen between neighbours. Vertical mode is left
        // untouched. Example: screen 176, widths 40 and 50 and spacing 22 give a group of 112, a
        // start x of 32, and x values 32 and 94. slots are indexed from the selection, but
        // slotPositions is indexed from 0.
        switch (layoutMode) {
            case LAYOUT_VERTICAL:
                break;
            case LAYOUT_HORIZONTAL:
                int screenWidth = GameMain.screenWidth;
                int spacing = 0;
                int totalWidth = 0;
                int offset = rows[rowIdx].selected;

                for (int i = 0; i < visibleItems; i++) {
                    totalWidth += slots[offset + i].width;
                }

                if (visibleItems > 1) {
                    spacing = screenWidth >> 3;
                }

                int x = totalWidth;
                if (visibleItems > 1) {
                    x += spacing * (visibleItems - 1);
                }

                x = screenWidth - x >> 1;

                for (int i = 0; i < visibleItems; i++) {
                    int idx = offset + i;
                    slots[idx].x = x;
                    slotPositions[i].x = x;
                    x += slots[idx].width + spacing;
                }
                break;
            default:
                break;
        }
    }

    public void setRow(int rowIdx, int[] itemIds, int[] actionIds, int titleId, int descId, int itemCount, int actionId, int secondaryActionId, int leftSoftKey, int rightSoftKey) {
        // Clears the visible window and every slot first, then measures the title and description
        // only when they are real string ids. NO_ID items are skipped and the rest are packed into
        // consecutive slots, while actionIds is read at the original position. Example: ids {5,
        // -1, 7} with actions {a, b, c} put 5/a in slot 0 and 7/c in slot 1. A null itemIds marks
        // every slot PANEL_TEXT and leaves the count at 0.
        if (rowIdx < 0 || rowIdx >= rowCount) {
            return;
        }

        clearVisible();
        for (int i = 0; i < this.itemCount; i++) {
            slots[i].reset();
        }

        rows[rowIdx].titleId = titleId;
        if (titleId != NO_ID && titleId != PANEL_TEXT) {
            byte[] utf8 = GameMain.strings[titleId].getBytes();
            rows[rowIdx].titleWidth = GameMain.font.measureLine(utf8, headerFont);
            utf8 = null;
        }

        rows[rowIdx].descId = descId;
        if (descId != NO_ID && descId != PANEL_TEXT) {
            byte[] utf8 = GameMain.strings[descId].getBytes();
            rows[rowIdx].descWidth = GameMain.font.measureLine(utf8, descFont);
            utf8 = null;
        }

        rows[rowIdx].leftSoftKey = leftSoftKey;
        rows[rowIdx].rightSoftKey = rightSoftKey;

        // An earlier selection is kept only if it is below the raw itemCount, which still includes
        // NO_ID entries; otherwise it restarts at 0.
        if (rows[rowIdx].selected < 0 || rows[rowIdx].selected >= itemCount) {
            rows[rowIdx].selected = 0;
        }

        if (titleId == NO_ID || titleId == PANEL_TEXT) {
            titlePos.reset();
        } else {
            centerTitle(rowIdx);
        }

        int disabledCount = 0;
        if (itemIds != null) {
            int slotIdx = 0;
            for (int i = 0; i < itemCount; i++) {
                if (itemIds[i] != NO_ID) {
                    slots[slotIdx].textId = itemIds[i];
                    byte[] utf8 = GameMain.strings[itemIds[i]].getBytes();
                    slots[slotIdx].width = GameMain.font.measureLine(utf8, itemFont);
                    if (actionIds != null && i < actionIds.length) {
                        slots[slotIdx].actionId = actionIds[i];
                    }
                    utf8 = null;
                    slotIdx++;
                    // Once the slot array is full, each further id overwrites the last slot.
                    if (slotIdx >= slots.length) {
                        slotIdx = slots.length - 1;
                    }
                } else {
                    disabledCount++;
                }
            }
        } else {
            for (int i = this.itemCount - 1; i >= 0; i--) {
                slots[i].textId = PANEL_TEXT;
            }
        }
        if (itemIds != null) {
            rows[rowIdx].count = itemCount - disabledCount;
        } else {
            rows[rowIdx].count = 0;
        }
        rows[rowIdx].actionId = actionId;
        rows[rowIdx].secondaryActionId = secondaryActionId;
    }

    public void centerTitle(int rowIdx) {
        // x is (screenWidth - textWidth) / 2 when the title fits and 0 when it is wider. Example:
        // screen 176 with width 100 gives 38; width 200 gives 176 + 24 - 200 = 0. y is half the
        // header ascent, rounded up to even, below outerBounds.y, so it uses whatever the last
        // layout call stored there.
        titlePos.reset();
        int screenWidth = GameMain.screenWidth;
        int textWidth = rows[rowIdx].titleWidth;
        int availWidth = 0;
        availWidth += screenWidth;
        int x = screenWidth;
        int diff = textWidth - availWidth;
        if (diff > 0) {
            x += diff;
        }
        x -= textWidth;
        titlePos.x = x >> 1;
        titlePos.y = GameMain.font.fontAscent(headerFont);
        if (titlePos.y % 2 != 0) {
            titlePos.y++;
        }
        titlePos.y = (titlePos.y >> 1) + outerBounds.y;
    }

    public void selectNext(int rowIdx) {
        // Vertical mode only: advances the selection and wraps to 0 after the last item. Passing
        // the last visible entry rebuilds the window so the selection sits at slot visibleItems -
        // 1. Example: visibleItems 4 and count 10, selection 3 to 4, start the window at 1.
        // Entries past the count become -1. The panel scroll call runs in either mode.
        if (layoutMode == LAYOUT_VERTICAL) {
            if (rows[rowIdx].selected < rows[rowIdx].count - 1) {
                rows[rowIdx].selected++;
                if (rows[rowIdx].selected > visibleIndices[visibleItems - 1]) {
                    int offset = rows[rowIdx].selected - (visibleItems - 1);
                    for (int i = 0; i < visibleCount; i++) {
                        if (offset + i < rows[rowIdx].count) {
                            visibleIndices[i] = offset + i;
                        } else {
                            visibleIndices[i] = -1;
                        }
                    }
                }
            } else {
                // Wrapping to the top restores the 0, 1, 2... window when the row has items.
                rows[rowIdx].selected = 0;
                if (rows[rowIdx].count > 0) {
                    fillVisibleIndices();
                }
            }
        }
        GameMain.panel.scrollStepClamped(2);
    }

    public void selectPrevious(int rowIdx) {
        // Mirrors selectNext. Stepping above the first visible entry starts the window at the
        // selection. From item 0, it wraps to the last item only when there are at least two. If
        // that item lies past the first page, the window is filled backwards ending on it, e.g.
        // visibleCount 4 and count 10 give 6, 7, 8, 9.
        if (layoutMode == LAYOUT_VERTICAL) {
            if (rows[rowIdx].selected > 0) {
                rows[rowIdx].selected--;
                if (rows[rowIdx].selected < visibleIndices[0]) {
                    int offset = rows[rowIdx].selected;
                    for (int i = 0; i < visibleCount; i++) {
                        if (offset + i < rows[rowIdx].count) {
                            visibleIndices[i] = offset + i;
                        } else {
                            visibleIndices[i] = -1;
                        }
                    }
                }
            } else if (rows[rowIdx].count > 1) {
                rows[rowIdx].selected = rows[rowIdx].count - 1;
                if (rows[rowIdx].selected > visibleItems - 1) {
                    int offset = rows[rowIdx].selected;
                    for (int i = visibleCount - 1; i >= 0; i--) {
                        visibleIndices[i] = offset--;
                    }
                }
            }
        }
        GameMain.panel.scrollStepClamped(1);
    }

    public void selectNextHorizontal(int rowIdx) {
        // Horizontal mode only: moves the selection with wrap-around. It does not touch positions
        // or call layoutHorizontal.
        if (layoutMode == LAYOUT_HORIZONTAL) {
            if (rows[rowIdx].selected < rows[rowIdx].count - 1) {
                rows[rowIdx].selected++;
            } else {
                rows[rowIdx].selected = 0;
            }
        }
    }

    public void selectPreviousHorizontal(int rowIdx) {
        if (layoutMode == LAYOUT_HORIZONTAL) {
            if (rows[rowIdx].selected > 0) {
                rows[rowIdx].selected--;
            } else {
                if (rows[rowIdx].count > 1) {
                    rows[rowIdx].selected = rows[rowIdx].count - 1;
                }
            }
        }
    }

    public boolean hasPrimaryAction(int rowIdx) {
        // A slot's own action takes precedence over the row-wide one; getPrimaryAction resolves in
        // the same order, so slot 7 and row 3 yield 7, and a NO_ID slot yields 3.
        if (slots[rows[rowIdx].selected].actionId == NO_ID && rows[rowIdx].actionId == NO_ID) {
            return false;
        }
        return true;
    }

    public boolean hasSecondaryAction(int rowIdx) {
        if (rows[rowIdx].secondaryActionId == NO_ID) {
            return false;
        }
        return true;
    }

    public int getPrimaryAction(int rowIdx) {
        if (slots[rows[rowIdx].selected].actionId != NO_ID) {
            return slots[rows[rowIdx].selected].actionId;
        }
        if (rows[rowIdx].actionId != NO_ID) {
            return rows[rowIdx].actionId;
        }
        return NO_ID;
    }

    public int getSecondaryAction(int rowIdx) {
        if (rows[rowIdx].secondaryActionId != NO_ID) {
            return rows[rowIdx].secondaryActionId;
        }
        return NO_ID;
    }

    public void reset() {
        // Each step is guarded by a null check, so the constructor can call this before allocate
        // creates the arrays. bounds returns to the full screen rect, and slots and rows are
        // cleared but kept.
        lastTime = 0L;
        if (titlePos != null) {
            titlePos.reset();
        }
        if (anchorPos != null) {
            anchorPos.reset();
        }
        if (bounds != null) {
            bounds.copyFrom(GameMain.screenRect);
        }
        if (visibleIndices != null) {
            clearVisible();
        }
        visibleItems = 0;
        if (slots != null) {
            for (int i = itemCount - 1; i >= 0; i--) {
                slots[i].reset();
            }
        }
        if (rows != null) {
            for (int i = rowCount - 1; i >= 0; i--) {
                rows[i].reset();
            }
        }
    }

    void clearVisible() {
        // Marks every window entry empty and sets its position to (-1, -1); paint's loop stops at
        // the first -1 entry.
        for (int i = visibleCount - 1; i >= 0; i--) {
            visibleIndices[i] = -1;
            slotPositions[i].set(-1, -1);
        }
        visibleItems = 0;
    }

    void fillVisibleIndices() {
        // Shows items 0 up to the smaller of visibleCount and the slot count; entries past that
        // keep their old values.
        for (int i = 0; i < visibleCount && i < itemCount; i++) {
            visibleIndices[i] = i;
        }
    }

    private void drawArrowHalf(int x, int y, int srcX, int transform) {
        // srcX selects which half of the image is drawn; the drawn width is half the image width.
        GameMain.canvas.blitImage(sideArrowImage, x, y, srcX, 0,
                sideArrowImage.width >> 1, sideArrowImage.height, transform, 1);
    }

    // Draws animated arrow halves on both sides of the text.
    public void drawSideArrows(String text, int posY, int font, boolean flip) {
        // Nothing is drawn on screens 132 pixels wide or narrower.
        if (GameMain.screenWidth <= 132) return;

        if (sideArrowImage == null) {
            sideArrowImage = new JumpImageLoader();
            sideArrowImage.loadImage(2054, null);
            Resources.clearCache();
        }

        // marqueeStep runs 0 to 4 and wraps, so steps 2 and 3 use one pair of shifts and steps 0,
        // 1 and 4 the other. For a 16-pixel-wide image, the first half shifts 0 and the second 7
        // in steps 2 and 3, and 9 and 2 otherwise. The shifts are subtracted on the left side and
        // added on the right.
        int secondHalfShift = sideArrowImage.width;
        int firstHalfShift;
        if (marqueeStep / 2 == 1) {
            firstHalfShift = 0;
        } else {
            firstHalfShift = secondHalfShift >> 1;
            firstHalfShift++;
        }
        if (marqueeStep / 2 == 1) {
            secondHalfShift = secondHalfShift >> 1;
            secondHalfShift -= 1;
        } else {
            secondHalfShift = 2;
        }

        // The left side uses transform 1 when flip is set and 0 otherwise; the right side uses the
        // opposite value.
        int transform = !flip ? 0 : 1;
        // Left anchor: two image widths left of where the centred text starts. posY moves so the
        // arrow's middle lines up with the middle of the font line.
        int startX = GameMain.screenWidth;
        startX -= GameMain.font.measureLine(text.getBytes(), font);
        startX >>= 1;
        startX += -2 * sideArrowImage.width;
        posY += (GameMain.font.fontAscent((byte) font) - sideArrowImage.height >> 1);

        drawArrowHalf(startX - firstHalfShift, posY, 0, transform);
        drawArrowHalf(startX - secondHalfShift, posY, sideArrowImage.width >> 1, transform);

        // Right anchor: two image widths past the centred text's end, minus half an image width.
        startX = GameMain.screenWidth;
        startX += GameMain.font.measureLine(text.getBytes(), font);
        startX >>= 1;
        startX += 2 * sideArrowImage.width;
        startX -= sideArrowImage.width >> 1;
        transform = flip ? 0 : 1;

        drawArrowHalf(startX + secondHalfShift, posY, sideArrowImage.width >> 1, transform);
        drawArrowHalf(startX + firstHalfShift, posY, 0, transform);

        if (marqueeStep++ == 4) {
            marqueeStep = 0;
        }
    }

    public void drawLevelPicker(int rowIdx) {
        // Fills the screen black and draws the title bar with string 31 and the top banner. Each
        // unlocked level other than the selection comes from row i + 10, then the selection from
        // row selected. The marker from row 20 is centred on the selection with its bottom at the
        // selection's vertical middle. Every x subtracts (topBanner.width - screenWidth) / 2, so
        // banner-relative coordinates line up with the centred banner.
        GameMain.canvas.drawRect(0, 0, GameMain.screenWidth, GameMain.screenHeight, -16777216, true);
        GameMain.canvas.blitImage(GameMain.titleBar, GameMain.screenWidth - GameMain.titleBar.width >> 1, 0, 0, 0,
                GameMain.titleBar.width, GameMain.titleBar.height, 0, 1);
        GameMain.setTextStyle(GameMain.font, 0, 0xff000000);
        GameMain.font.renderText(GameMain.canvas, 0, GameMain.titleBar.height - GameMain.lineHeight >> 1,
                GameMain.strings[31].getBytes(), 0, 32);
        GameMain.canvas.blitImage(topBanner, GameMain.screenWidth - topBanner.width >> 1, GameMain.titleBar.height, 0, 0,
                topBanner.width, topBanner.height, 0, 0);
        for (int i = 0; i <= GameMain.unlockedLevel; i++) {
            if (i != rows[rowIdx].selected) {
                GameMain.canvas.blitImage(selectorImage, spriteRects[i + 10][4] - (topBanner.width - GameMain.screenWidth >> 1),
                        spriteRects[i + 10][5], spriteRects[i + 10][0], spriteRects[i + 10][1],
                        spriteRects[i + 10][2], spriteRects[i + 10][3], 0, 1);
            }
        }
        GameMain.canvas.blitImage(selectorImage, spriteRects[rows[rowIdx].selected][4] - (topBanner.width - GameMain.screenWidth >> 1),
                spriteRects[rows[rowIdx].selected][5], spriteRects[rows[rowIdx].selected][0], spriteRects[rows[rowIdx].selected][1],
                spriteRects[rows[rowIdx].selected][2], spriteRects[rows[rowIdx].selected][3], 0, 1);
        // With pulseDir starting at -1, pulseTick goes 0, 1, 0, 1 and pulseDir flips after each 1,
        // so the marker's y offset cycles 0, +1, 0, -1 pixels.
        GameMain.canvas.blitImage(selectorImage, spriteRects[rows[rowIdx].selected][4] + (spriteRects[rows[rowIdx].selected][2] - spriteRects[20][2] >> 1) - (topBanner.width - GameMain.screenWidth >> 1),
                spriteRects[rows[rowIdx].selected][5] + (spriteRects[rows[rowIdx].selected][3] >> 1) - spriteRects[20][3] - (pulseTick * pulseDir),
                spriteRects[20][0], spriteRects[20][1], spriteRects[20][2], spriteRects[20][3], 0, 1);
        // The bottom banner is drawn only on portrait screens taller than 176 pixels, placed above
        // the hint offset and the arrow line.
        if (GameMain.screenHeight > 176 && GameMain.screenHeight > GameMain.screenWidth) {
            GameMain.canvas.blitImage(bottomBanner, GameMain.screenWidth - bottomBanner.width >> 1,
                    GameMain.screenHeight - bottomBanner.height - GameMain.hintOffset - sideArrowImage.height - 2, 0, 0,
                    bottomBanner.width, bottomBanner.height, 0, 1);
        }
        String text = GameMain.strings[slots[rows[rowIdx].selected].textId];
        GameMain.setTextStyle(GameMain.font, 1, -1);
        if (GameMain.unlockedLevel > 0) {
            drawSideArrows(text, GameMain.screenHeight - GameMain.hintOffset - sideArrowImage.height, 1, false);
        }
        GameMain.font.renderText(GameMain.canvas, 0, GameMain.screenHeight - GameMain.hintOffset - sideArrowImage.height,
                text.getBytes(), 0, 32);
        // the selection marker bobs, changing direction every second frame
        if (pulseTick++ == 1) {
            pulseTick = 0;
            pulseDir *= -1;
        }
    }

    public void paint(Graphics g, int rowIdx, int displayMode) {
        byte[] utf8;
        // rowIdx 5 or displayMode 4 switches to the level picker. rowIdx -1 draws nothing, not
        // even soft keys. Any other row draws the centred background, the visible items, side
        // arrows around the selection, the title bar, then the description or the panel.
        if (rowIdx == 5 || displayMode == 4) {
            drawLevelPicker(rowIdx);
        } else if (rowIdx != -1) {
            if (backgroundImage != null) {
                GameMain.canvas.fill(0);
                GameMain.canvas.blitImage(backgroundImage, GameMain.screenWidth - backgroundImage.width >> 1, GameMain.screenHeight - backgroundImage.height >> 1,
                        0, 0, backgroundImage.width, backgroundImage.height, 0, 0);
            }
            GameMain.setTextSize(GameMain.font, itemFont);
            GameMain.setTextBounds(GameMain.font, GameMain.screenRect);
            utf8 = null;
            int lineHeight = GameMain.font.fontAscent(itemFont);
            int firstTextId = slots[0].textId;
            int displayCount = visibleItems;
            // Rows built with a null itemIds have PANEL_TEXT in slot 0 and show no item list.
            if (firstTextId == PANEL_TEXT) {
                displayCount = 0;
            }
            if (lineHeight % 2 != 0) {
                lineHeight++;
            }
            GameMain.menuSelection = rows[rowIdx].selected;
            int selectedIndex = 0;
            int i = 0;
            // stops at the first empty slot
            while (i < displayCount && visibleIndices[i] != -1 && slots[visibleIndices[i]].textId != NO_ID) {
                // i is the screen slot and index the item shown there; the item is drawn in
                // selColor when index is the selection.
                int index = visibleIndices[i];
                int align = 32;
                selectedIndex = rows[rowIdx].selected;
                if (rows[rowIdx].selected == index) {
                    GameMain.setTextStyle(GameMain.font, itemFont, selColor);
                } else {
                    GameMain.setTextStyle(GameMain.font, itemFont, normalColor);
                }
                if (slots[index].textId != NO_ID && slots[index].textId != PANEL_TEXT) {
                    utf8 = GameMain.strings[slots[index].textId].getBytes();

                    // While unlockedLevel is 0, row 1 also draws arrowImage on slot 1's line, two
                    // image widths left of where string 20 would start when centred.
                    if (GameMain.unlockedLevel == 0 && rowIdx == 1) {
                        GameMain.canvas.blitImage(arrowImage, (GameMain.screenWidth - GameMain.font.measureLine(GameMain.strings[20].getBytes(),
                                0) >> 1) - 2 * arrowImage.width, slotPositions[1].y + (GameMain.lineHeight - arrowImage.height >> 1),
                                0, 0, arrowImage.width, arrowImage.height, 0, 1);
                    }

                    GameMain.font.renderText(GameMain.canvas, slotPositions[i].x, slotPositions[i].y, utf8, 0, align);
                    utf8 = null;
                }
                i++;
            }
            if (displayCount > 0) {
                // The selection's screen slot is its index minus the window start: a window from 3
                // with selection 5 uses slotPositions[2].
                drawSideArrows(GameMain.strings[slots[selectedIndex].textId], slotPositions[selectedIndex - visibleIndices[0]].y, 1, true);
            }
            if (rows[rowIdx].titleId != NO_ID) {
                GameMain.setTextStyle(GameMain.font, headerFont, -16777216);
                if (rows[rowIdx].titleId != PANEL_TEXT) {
                    // Loaded on first use and kept in GameMain.titleBar for later frames and
                    // drawLevelPicker.
                    if (GameMain.titleBar == null) {
                        GameMain.titleBar = new JumpImageLoader();
                        GameMain.titleBar.loadImage(2051, null);
                        Resources.clearCache();
                    }
                    utf8 = GameMain.strings[rows[rowIdx].titleId].getBytes();

                    GameMain.canvas.blitImage(GameMain.titleBar, GameMain.screenWidth - GameMain.titleBar.width >> 1,
                            0, 0, 0, GameMain.titleBar.width, GameMain.titleBar.height,
                            0, 1);
                    GameMain.font.renderText(GameMain.canvas, 0, (GameMain.titleBar.height - 2) - GameMain.lineHeight >> 1,
                            utf8, 0, 32);
                    utf8 = null;
                }
            }
            if (rows[rowIdx].descId != NO_ID) {
                if (rows[rowIdx].descId == PANEL_TEXT) {
                    GameMain.panel.paint(GameMain.canvas);
                } else {
                    GameMain.setTextStyle(GameMain.font, descFont, normalColor);
                    utf8 = GameMain.strings[rows[rowIdx].descId].getBytes();
                    GameMain.font.renderText(GameMain.canvas, 0, 0, utf8, 0, 34);
                    utf8 = null;
                }
            }
        }
        if (rowIdx != -1)
            GameMain.drawSoftKeys(rows[rowIdx].leftSoftKey, rows[rowIdx].rightSoftKey, GameMain.canvas);
    }

    public void destroy() {
        // Drops every reference. The layout, select and paint methods then read null arrays and
        // bounds, so allocate must run before further use.
        if (outerBounds != null) {
            outerBounds = null;
        }
        if (bounds != null) {
            bounds = null;
        }
        if (visibleIndices != null) {
            visibleIndices = null;
        }
        if (slotPositions != null) {
            for (int i = visibleCount - 1; i >= 0; i--) {
                slotPositions[i] = null;
            }
            slotPositions = null;
        }
        if (slots != null) {
            for (int i = itemCount - 1; i >= 0; i--) {
                if (slots[i] != null) {
                    slots[i] = null;
                }
            }
            slots = null;
        }
        if (rows != null) {
            for (int i = rowCount - 1; i >= 0; i--) {
                if (rows[i] != null) {
                    rows[i] = null;
                }
            }
            rows = null;
        }
        if (titlePos != null) {
            titlePos = null;
        }
        if (anchorPos != null) {
            anchorPos = null;
        }
    }
}
