package psdblocks;

import psdlayers.LayerType;

public interface SectionDividerHandler {
    void typeLoaded(LayerType type);
}
