/*
 * Holds one line's text span, font, colours, flags, height and spacing, tied for life to its
 * LineLayout.
 */
package unnamed;

/**
 * One laid-out line of a LineLayout.
 */
class TextLine {
    int offset;
    int length;
    int fontId;
    int textColor;
    int backColor;
    int flags;
    int height;
    int spaceExtra;
    int firstSpaceExtra;

    final LineLayout owner;

    TextLine(LineLayout owner, Object unused) {
        this.owner = owner;
    }
}
