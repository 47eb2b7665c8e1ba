package psdlayers;

/**
 * A layer's mask: its rectangle, the colour outside it and its flags.
 */
public class MaskData {

    private final int top, left, bottom, right;
    private final int defaultColor;
    private final int flags;

    public MaskData(int top, int left, int bottom, int right, int defaultColor, int flags) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.defaultColor = defaultColor;
        this.flags = flags;
    }
}
