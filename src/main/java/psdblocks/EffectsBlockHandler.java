package psdblocks;

import java.util.List;

public interface EffectsBlockHandler {
    /** The keys of the layer's effects, such as "dsdw" (drop shadow) or "oglw" (outer glow). */
    void entriesLoaded(List list);
}
