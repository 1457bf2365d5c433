package unnamed;

/**
 * One laid-out line of a LineLayout.
 */
class TextLine {
    int offset;
    int length;
    int fontId;
    int borderColor;
    int backColor;
    int flags;
    int height;
    int charSpacing;
    int spaceSpacing;

    final LineLayout owner;

    TextLine(LineLayout owner, Object unused) {
        this.owner = owner;
    }
}
