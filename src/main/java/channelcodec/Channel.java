package channelcodec;

/**
 * One channel of a layer or of the flattened image as the file stores it: its id (0, 1, 2, 3 the
 * colour channels, -1 transparency, -2 and -3 the user masks), its compression (0 raw, 1 RLE,
 * 2 ZIP, 3 ZIP with prediction), the data after the compression field, and its bits per sample.
 */
public class Channel {

    private final int id;
    private final int compression;
    private final byte[] data;
    private final int depth;

    public Channel(int id, int compression, byte[] data, int depth) {
        this.id = id;
        this.compression = compression;
        this.data = data;
        this.depth = depth;
    }

    public int getId() {
        return id;
    }

    public int getCompression() {
        return compression;
    }

    public byte[] getData() {
        return data;
    }

    public int getDepth() {
        return depth;
    }
}
