package psdlayers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import psdfile.PsdInputStream;
import psdheader.PsdHeader;

/**
 * Reads the layer and mask section and the flattened image after it, handing each layer's reader
 * to the handler before the layer is read.
 */
public class LayersSection {

    private LayersSectionHandler handler;

    public void setHandler(LayersSectionHandler handler) {
        this.handler = handler;
    }

    /**
     * Reads the section's layers, or with flat only its layer count, and skips the rest. Returns
     * whether the flattened image carries transparency (a negative layer count). 16- and 32-bit
     * files keep their layers in an "Lr16" or "Lr32" block after the global mask.
     */
    public boolean read(PsdInputStream stream, PsdHeader header, boolean flat) throws IOException {
        long length = stream.readInt() & 0xFFFFFFFFL;
        long end = stream.getPosition() + length;
        boolean transparency = false;
        if (length >= 4) {
            long infoLength = stream.readInt() & 0xFFFFFFFFL;
            long infoEnd = stream.getPosition() + infoLength;
            if (infoLength >= 2) {
                transparency = readLayers(stream, header, flat);
            }
            stream.skipTo(infoEnd);
            if (infoLength == 0 && !flat && stream.getPosition() + 4 <= end) {
                stream.skipFully(stream.readInt() & 0xFFFFFFFFL);
                while (stream.getPosition() + 12 <= end) {
                    String signature = stream.readKey();
                    if (!"8BIM".equals(signature) && !"8B64".equals(signature)) {
                        break;
                    }
                    String key = stream.readKey();
                    long blockLength = stream.readInt() & 0xFFFFFFFFL;
                    if ("Lr16".equals(key) || "Lr32".equals(key)) {
                        transparency = readLayers(stream, header, false);
                        break;
                    }
                    stream.skipFully((blockLength + 3) & ~3L);
                }
            }
        }
        stream.skipTo(end);
        return transparency;
    }

    /** Layer records come first, bottom layer first, then the channel data of all of them. */
    private boolean readLayers(PsdInputStream stream, PsdHeader header, boolean flat) throws IOException {
        int count = (short) stream.readShort();
        if (flat || handler == null) {
            return count < 0;
        }
        List<LayerReader> readers = new ArrayList<>();
        for (int i = 0; i < Math.abs(count); i++) {
            LayerReader reader = new LayerReader(header.getDepth());
            handler.layerLoaded(reader);
            reader.readRecord(stream);
            readers.add(reader);
        }
        for (LayerReader reader : readers) {
            reader.readChannels(stream);
        }
        return count < 0;
    }

    /** The flattened image, handed on as the base layer. */
    public void readImageData(PsdInputStream stream, PsdHeader header, boolean transparency) throws IOException {
        if (handler == null) {
            return;
        }
        LayerReader reader = new LayerReader(header.getDepth());
        handler.baseLayerLoaded(reader);
        reader.readImageData(stream, header, transparency);
    }
}
