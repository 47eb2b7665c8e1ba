package psdlayers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import channelcodec.Channel;
import psdblocks.BlockParser;
import psdfile.LayerEffects;
import psdfile.PsdInputStream;
import psdheader.PsdHeader;

/**
 * Reads one layer, telling its handler each part as it comes: its record, and later its channels.
 * Additional-information blocks go to the parser registered for their key; other blocks are
 * skipped, except the three that give flags.
 */
public class LayerReader {

    private final int depth;
    private final Map<String, BlockParser> parsers = new HashMap<>();
    private LayerHandler handler;
    private int[] channelIds = new int[0];
    private long[] channelLengths = new long[0];

    public LayerReader(int depth) {
        this.depth = depth;
    }

    public void setHandler(LayerHandler handler) {
        this.handler = handler;
    }

    public void registerParser(String key, BlockParser parser) {
        parsers.put(key, parser);
    }

    /**
     * The layer record: bounds, channel list, blend mode, opacity, clipping, flags, then the extra
     * data (mask, blending ranges, name, additional-information blocks).
     */
    public void readRecord(PsdInputStream stream) throws IOException {
        int top = stream.readInt();
        int left = stream.readInt();
        int bottom = stream.readInt();
        int right = stream.readInt();
        handler.boundsLoaded(top, left, bottom, right);

        int count = stream.readShort();
        channelIds = new int[count];
        channelLengths = new long[count];
        for (int i = 0; i < count; i++) {
            channelIds[i] = (short) stream.readShort();
            channelLengths[i] = stream.readInt() & 0xFFFFFFFFL;
        }
        if (!"8BIM".equals(stream.readKey())) {
            throw new IOException("Bad layer record");
        }
        handler.layerInfoLoaded(new LayerInfo(count, stream.readKey()));
        handler.opacityLoaded(stream.readByte());
        handler.groupedLoaded(stream.readByte() != 0);
        int flags = stream.readByte();
        stream.readByte();

        long extraLength = stream.readInt() & 0xFFFFFFFFL;
        long end = stream.getPosition() + extraLength;

        long maskLength = stream.readInt() & 0xFFFFFFFFL;
        long maskEnd = stream.getPosition() + maskLength;
        if (maskLength >= 18) {
            int maskTop = stream.readInt();
            int maskLeft = stream.readInt();
            int maskBottom = stream.readInt();
            int maskRight = stream.readInt();
            int defaultColor = stream.readByte();
            handler.maskLoaded(new MaskData(maskTop, maskLeft, maskBottom, maskRight, defaultColor, stream.readByte()));
        }
        stream.skipTo(maskEnd);

        long rangesLength = stream.readInt() & 0xFFFFFFFFL;
        long rangesEnd = stream.getPosition() + rangesLength;
        int[] ranges = new int[(int) (rangesLength / 4)];
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = stream.readInt();
        }
        stream.skipTo(rangesEnd);
        handler.effectsLoaded(new LayerEffects(ranges));

        handler.nameLoaded(stream.readPascalString(4));

        boolean blendClippedElements = true;
        boolean blendInteriorElements = false;
        boolean knockout = false;
        while (stream.getPosition() + 12 <= end) {
            String signature = stream.readKey();
            if (!"8BIM".equals(signature) && !"8B64".equals(signature)) {
                break;
            }
            String key = stream.readKey();
            long length = stream.readInt() & 0xFFFFFFFFL;
            long blockEnd = stream.getPosition() + length;
            BlockParser parser = parsers.get(key);
            if (parser != null) {
                parser.parse(stream, (int) length);
            } else if ("clbl".equals(key)) {
                blendClippedElements = stream.readByte() != 0;
            } else if ("infx".equals(key)) {
                blendInteriorElements = stream.readByte() != 0;
            } else if ("knko".equals(key)) {
                knockout = stream.readByte() != 0;
            }
            stream.skipTo(blockEnd);
        }
        stream.skipTo(end);
        // Flag bit 0 protects transparency; bit 1 set means the layer is hidden.
        handler.flagsLoaded(blendClippedElements, (flags & 2) == 0, knockout, (flags & 1) != 0, blendInteriorElements);
    }

    /**
     * The layer's channel data, in the order of its record: per channel a compression field and
     * the data. User masks are skipped.
     */
    public void readChannels(PsdInputStream stream) throws IOException {
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < channelIds.length; i++) {
            long length = channelLengths[i];
            if (length < 2 || channelIds[i] < -1) {
                stream.skipFully(length);
                continue;
            }
            int compression = stream.readShort();
            channels.add(new Channel(channelIds[i], compression, stream.readBytes((int) (length - 2)), depth));
        }
        handler.channelsLoaded(channels);
    }

    /**
     * The flattened image at the end of the file, as a layer of the canvas size: one compression
     * field for all channels, then for RLE the row counts of every channel before the rows. Only
     * the colour channels are kept, and the next one as transparency when the file says it is.
     */
    public void readImageData(PsdInputStream stream, PsdHeader header, boolean transparency) throws IOException {
        int width = header.getWidth();
        int height = header.getHeight();
        int count = header.getChannels();
        handler.boundsLoaded(0, 0, height, width);

        int mode = header.getColorMode();
        int colors = mode == PsdHeader.MODE_CMYK ? 4 : (mode == PsdHeader.MODE_RGB || mode == PsdHeader.MODE_LAB) ? 3 : 1;
        colors = Math.min(colors, count);
        int used = Math.min(count, transparency ? colors + 1 : colors);

        int compression = stream.readShort();
        List<Channel> channels = new ArrayList<>();
        if (compression == 1) {
            byte[] counts = stream.readBytes(count * height * 2);
            for (int c = 0; c < count; c++) {
                int total = 0;
                for (int row = 0; row < height; row++) {
                    int at = (c * height + row) * 2;
                    total += ((counts[at] & 0xFF) << 8) | (counts[at + 1] & 0xFF);
                }
                if (c >= used) {
                    stream.skipFully(total);
                    continue;
                }
                byte[] data = new byte[height * 2 + total];
                System.arraycopy(counts, c * height * 2, data, 0, height * 2);
                stream.readFully(data, height * 2, total);
                channels.add(new Channel(c < colors ? c : -1, compression, data, depth));
            }
        } else if (compression == 0) {
            int size = (width * depth + 7) / 8 * height;
            for (int c = 0; c < used; c++) {
                channels.add(new Channel(c < colors ? c : -1, compression, stream.readBytes(size), depth));
            }
        } else {
            // Photoshop writes the flattened image raw or RLE only.
            throw new IOException("Unsupported image data compression " + compression);
        }
        handler.channelsLoaded(channels);
    }
}
