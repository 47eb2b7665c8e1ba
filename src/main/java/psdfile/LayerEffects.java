package psdfile;

/**
 * The blending ranges of a layer ("blend if"): for the grey composite and then for each channel,
 * a source range and a destination range, each packed as black low, black high, white low, white
 * high bytes.
 */
public class LayerEffects {

    private final int[] blendingRanges;

    public LayerEffects(int[] blendingRanges) {
        this.blendingRanges = blendingRanges;
    }
}
