package app.text;

/**
 * A block of the laid-out text (the paragraph under the reading position): its first and last
 * row and the character range it covers.
 */
public class BlockInfo {
    public int startRow;
    public int endRow;
    public int startPos;
    public int endPos;

    public BlockInfo(int startRow, int endRow, int startPos, int endPos) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startPos = startPos;
        this.endPos = endPos;
    }
}
