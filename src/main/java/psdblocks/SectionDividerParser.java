package psdblocks;

import java.io.IOException;

import psdfile.PsdInputStream;
import psdlayers.LayerType;

/**
 * "lsct": the section divider setting, whose first four bytes give the divider type.
 */
public class SectionDividerParser implements BlockParser {

    private final SectionDividerHandler handler;

    public SectionDividerParser(SectionDividerHandler handler) {
        this.handler = handler;
    }

    @Override
    public void parse(PsdInputStream stream, int length) throws IOException {
        if (length < 4) {
            return;
        }
        handler.typeLoaded(LayerType.fromDividerType(stream.readInt()));
    }
}
