/*
 * Draws text with the medium plain system font. It resolves baseline, bottom, centre and right
 * anchors itself and then draws from the top-left. drawString copies each string into one shared
 * static char buffer, which grows as needed and is never shrunk.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    private static char[] textBuffer;
    private Font font;
    private int lineSpacing;

    public TextRenderer() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.lineSpacing = 1;
    }

    public int getBaselinePosition() {
        int ret = 0;
        if (this.font != null) {
            ret = this.font.getBaselinePosition();
        }
        return ret;
    }

    /**
     * getReserved returns 0, so this is false and drawChars measures through measureAligned.
     */
    public boolean isWide() {
        return this.getReserved() != 0;
    }

    private int getReserved() {
        return 0;
    }

    public int getHeight() {
        int ret = 0;
        if (this.font != null) {
            ret = this.font.getHeight();
        }
        return ret;
    }

    /**
     * A zero length or a missing font gives a width of 0 without asking the font.
     */
    public int measureWidth(char[] chars, int offset, int len) {
        int width = 0;
        if (len != 0 && this.font != null) {
            width = this.font.charsWidth(chars, offset, len);
        }
        return width;
    }

    private int measureOffset(char[] chars, int offset) {
        return 0;
    }

    private int measureAligned(char[] chars, int start, int len, int offset) {
        return this.measureWidth(chars, start, len);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int len = text.length();
        this.copyToBuffer(text, 0, len);
        this.drawChars(g, TextRenderer.textBuffer, 0, len, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        // Baseline/bottom and center/right anchors are resolved here; drawing is always top-left.
        if ((anchor & Graphics.BASELINE) != 0x0) {
            y -= this.getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= this.getHeight();
        }
        if (0x0 != (anchor & (Graphics.HCENTER | Graphics.RIGHT))) {
            final int measureOffset = this.measureOffset(chars, offset);
            // Shifting by anchor & HCENTER halves the width only when HCENTER is set. For RIGHT
            // alone the shift is 0, so the full width is subtracted; e.g. a width of 60 centred at
            // x 120 draws from 90.
            x -= (this.isWide() ? this.measureWidth(chars, offset, length) : this.measureAligned(chars, offset, length, measureOffset)) >> (anchor & Graphics.HCENTER);
        }
        if (length != 0 && this.font != null) {
            // Sets the font only when it differs from the one the Graphics already holds.
            if (g.getFont() != this.font) {
                g.setFont(this.font);
            }
            g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reallocates only when the buffer is missing or too small, so characters past the current
     * length are left in place.
     */
    private void ensureBuffer(int size) {
        if (TextRenderer.textBuffer == null || TextRenderer.textBuffer.length < size) {
            TextRenderer.textBuffer = new char[size];
        }
    }

    private void copyToBuffer(String s, int offset, int length) {
        this.ensureBuffer(length);
        s.getChars(offset, offset + length, TextRenderer.textBuffer, 0);
    }
}
