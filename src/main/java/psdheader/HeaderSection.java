package psdheader;

import java.io.IOException;

import psdfile.PsdInputStream;

/**
 * Reads the 26-byte file header: signature "8BPS", version 1, six reserved bytes, channel count,
 * height, width, bits per channel and colour mode.
 */
public class HeaderSection {

    private HeaderHandler handler;

    public void setHandler(HeaderHandler handler) {
        this.handler = handler;
    }

    public PsdHeader read(PsdInputStream stream) throws IOException {
        if (!"8BPS".equals(stream.readKey())) {
            throw new IOException("Not a PSD file");
        }
        int version = stream.readShort();
        if (version != 1) {
            throw new IOException("Unsupported PSD version " + version);
        }
        stream.skipFully(6);
        int channels = stream.readShort();
        int height = stream.readInt();
        int width = stream.readInt();
        int depth = stream.readShort();
        int colorMode = stream.readShort();
        PsdHeader header = new PsdHeader(width, height, channels, depth, colorMode);
        if (handler != null) {
            handler.headerLoaded(header);
        }
        return header;
    }
}
