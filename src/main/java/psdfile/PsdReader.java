package psdfile;

import java.io.IOException;
import java.io.InputStream;

import psdheader.HeaderSection;
import psdheader.PsdHeader;
import psdlayers.LayersSection;

/**
 * Reads a PSD file section by section: header, colour mode data, image resources, layers and
 * masks, flattened image. The sections' handlers are told what is read.
 */
public class PsdReader {

    private final HeaderSection headerSection = new HeaderSection();
    private final LayersSection layersSection = new LayersSection();

    public HeaderSection getHeaderSection() {
        return headerSection;
    }

    public LayersSection getLayersSection() {
        return layersSection;
    }

    /** Reads the layers and then the flattened image. */
    public void read(InputStream inputStream) throws IOException {
        read(inputStream, false);
    }

    /** Skips the layers and reads only the flattened image. */
    public void readFlat(InputStream inputStream) throws IOException {
        read(inputStream, true);
    }

    private void read(InputStream inputStream, boolean flat) throws IOException {
        PsdInputStream stream = new PsdInputStream(inputStream);
        PsdHeader header = headerSection.read(stream);
        stream.skipFully(stream.readInt() & 0xFFFFFFFFL);
        stream.skipFully(stream.readInt() & 0xFFFFFFFFL);
        boolean transparency = layersSection.read(stream, header, flat);
        layersSection.readImageData(stream, header, transparency);
    }
}
