package psdlayers;

import java.util.List;

import psdfile.LayerEffects;

/**
 * Told the parts of one layer as its LayerReader reads them: the record first (bounds, info,
 * opacity, clipping, mask, blending ranges, name, then the flags once its blocks are read), the
 * channels later, when the file's channel data reaches the layer.
 */
public interface LayerHandler {
    void layerInfoLoaded(LayerInfo layerInfo);

    /** The layer's channels, a list of channelcodec.Channel. */
    void channelsLoaded(List channels);

    void groupedLoaded(boolean grouped);

    void flagsLoaded(boolean blendClippedElements, boolean visible, boolean KnockoutSetting,
                     boolean protectedTransparency, boolean blendInteriorElements);

    void boundsLoaded(int top, int left, int bottom, int right);

    void opacityLoaded(int opacity);

    void effectsLoaded(LayerEffects effects);

    void nameLoaded(String name);

    void maskLoaded(MaskData maskData);
}
