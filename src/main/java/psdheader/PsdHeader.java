package psdheader;

/**
 * The file header of a PSD: canvas size, channel count, bits per channel and colour mode.
 */
public class PsdHeader {

    /** Colour modes of the header with more than one colour channel. */
    public static final int MODE_RGB = 3;
    public static final int MODE_CMYK = 4;
    public static final int MODE_LAB = 9;

    private final int width;
    private final int height;
    private final int channels;
    private final int depth;
    private final int colorMode;

    /** A canvas of the given size only, as a cached preview gives it. */
    public PsdHeader(int width, int height) {
        this(width, height, 0, 8, MODE_RGB);
    }

    public PsdHeader(int width, int height, int channels, int depth, int colorMode) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.depth = depth;
        this.colorMode = colorMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    public int getDepth() {
        return depth;
    }

    public int getColorMode() {
        return colorMode;
    }
}
