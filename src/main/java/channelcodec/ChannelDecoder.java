package channelcodec;

import android.graphics.Bitmap;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes the channels of one layer into an ARGB bitmap of the layer's size. Channels 0, 1 and 2
 * give red, green and blue (channel 0 alone gives grey), a channel 3 makes them CMYK, channel -1
 * is the transparency. Samples of 1, 8, 16 and 32 bits are brought to 8 bits. User masks and
 * channels that cannot be decoded are left out.
 */
public class ChannelDecoder {

    private final List channels;
    private final int height;
    private final int width;

    public ChannelDecoder(List channels, int height, int width) {
        this.channels = channels;
        this.height = height;
        this.width = width;
    }

    /**
     * Null for an empty layer or a layer without colour.
     */
    public Bitmap decode() {
        if (width <= 0 || height <= 0 || channels == null) {
            return null;
        }
        byte[][] planes = new byte[5][];
        for (Object item : channels) {
            Channel channel = (Channel) item;
            int id = channel.getId();
            if (id >= -1 && id <= 3) {
                planes[id + 1] = unpack(channel);
            }
        }
        byte[] alpha = planes[0], red = planes[1], green = planes[2], blue = planes[3], black = planes[4];
        if (red == null) {
            return null;
        }
        boolean gray = green == null || blue == null;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = red[i] & 0xFF;
            int g = gray ? r : green[i] & 0xFF;
            int b = gray ? r : blue[i] & 0xFF;
            if (black != null && !gray) {
                // CMYK samples are stored inverted (255 is no ink), so each colour is its sample
                // times the black sample.
                int k = black[i] & 0xFF;
                r = r * k / 255;
                g = g * k / 255;
                b = b * k / 255;
            }
            int a = alpha == null ? 0xFF : alpha[i] & 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The channel as width * height 8-bit samples, or null when it cannot be decoded.
     */
    private byte[] unpack(Channel channel) {
        int depth = channel.getDepth();
        int rowBytes = (width * depth + 7) / 8;
        byte[] data = channel.getData();
        byte[] raw = new byte[rowBytes * height];
        try {
            switch (channel.getCompression()) {
                case 0:
                    System.arraycopy(data, 0, raw, 0, Math.min(data.length, raw.length));
                    break;
                case 1:
                    unpackBits(data, raw, rowBytes);
                    break;
                case 2:
                    inflate(data, raw);
                    break;
                case 3:
                    inflate(data, raw);
                    unpredict(raw, rowBytes, depth);
                    break;
                default:
                    return null;
            }
        } catch (DataFormatException | RuntimeException e) {
            return null;
        }
        return toEightBits(raw, rowBytes, depth);
    }

    /**
     * RLE: a two-byte count per row, then the rows in PackBits: a header n of 0..127 copies n + 1
     * bytes, -127..-1 repeats the next byte 1 - n times, -128 does nothing.
     */
    private void unpackBits(byte[] data, byte[] raw, int rowBytes) {
        int in = height * 2;
        for (int row = 0; row < height; row++) {
            int count = ((data[row * 2] & 0xFF) << 8) | (data[row * 2 + 1] & 0xFF);
            int end = Math.min(in + count, data.length);
            int out = row * rowBytes;
            int rowEnd = out + rowBytes;
            while (in < end && out < rowEnd) {
                int n = data[in++];
                if (n >= 0) {
                    int len = Math.min(n + 1, Math.min(end - in, rowEnd - out));
                    System.arraycopy(data, in, raw, out, len);
                    in += n + 1;
                    out += len;
                } else if (n != -128 && in < end) {
                    byte value = data[in++];
                    for (int i = 0; i < 1 - n && out < rowEnd; i++) {
                        raw[out++] = value;
                    }
                }
            }
            in = end;
        }
    }

    private static void inflate(byte[] data, byte[] raw) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            int done = 0;
            while (done < raw.length && !inflater.finished()) {
                int n = inflater.inflate(raw, done, raw.length - done);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                done += n;
            }
        } finally {
            inflater.end();
        }
    }

    /**
     * Undoes the row-wise difference coding of ZIP with prediction: of bytes for 8 bits, of 16-bit
     * values for 16 bits; for 32 bits the row's bytes are differences too, stored as all first
     * bytes of the row's samples, then all second bytes, and so on.
     */
    private void unpredict(byte[] raw, int rowBytes, int depth) {
        for (int row = 0; row < height; row++) {
            int start = row * rowBytes;
            if (depth == 16) {
                for (int i = start + 2; i + 1 < start + rowBytes; i += 2) {
                    int value = (((raw[i] & 0xFF) << 8) | (raw[i + 1] & 0xFF))
                            + (((raw[i - 2] & 0xFF) << 8) | (raw[i - 1] & 0xFF));
                    raw[i] = (byte) (value >> 8);
                    raw[i + 1] = (byte) value;
                }
            } else {
                for (int i = start + 1; i < start + rowBytes; i++) {
                    raw[i] += raw[i - 1];
                }
                if (depth == 32) {
                    byte[] planar = new byte[rowBytes];
                    System.arraycopy(raw, start, planar, 0, rowBytes);
                    for (int x = 0; x < width; x++) {
                        for (int k = 0; k < 4; k++) {
                            raw[start + x * 4 + k] = planar[k * width + x];
                        }
                    }
                }
            }
        }
    }

    /**
     * 8 bits as they are, 16 bits by their high byte, 32-bit floats of 0..1 scaled to 0..255,
     * 1 bit as black for set bits and white otherwise.
     */
    private byte[] toEightBits(byte[] raw, int rowBytes, int depth) {
        if (depth == 8) {
            return raw;
        }
        byte[] plane = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * rowBytes;
            for (int x = 0; x < width; x++) {
                int value;
                if (depth == 16) {
                    value = raw[row + x * 2] & 0xFF;
                } else if (depth == 32) {
                    int p = row + x * 4;
                    int bits = ((raw[p] & 0xFF) << 24) | ((raw[p + 1] & 0xFF) << 16)
                            | ((raw[p + 2] & 0xFF) << 8) | (raw[p + 3] & 0xFF);
                    float f = Float.intBitsToFloat(bits);
                    value = Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
                } else {
                    value = (raw[row + x / 8] & (0x80 >> (x % 8))) != 0 ? 0 : 255;
                }
                plane[y * width + x] = (byte) value;
            }
        }
        return plane;
    }
}
