/*
 * Holds the data of one image layer, filled in by the LayerReader events that the constructor
 * registers. Its handler copies bounds, opacity, visibility, name, mask, info and effects. Channel
 * data is decoded into a Bitmap sized from the bounds. Three keyed parsers set the blend mode,
 * collect effect entries and replace the name. PsdImage reads the blend mode to build groups and
 * calls addChild to nest layers.
 */
package image.psd;

import psdlayers.LayerHandler;
import psdlayers.LayerInfo;
import psdlayers.LayerReader;
import psdlayers.LayerType;
import psdlayers.MaskData;

import psdblocks.EffectsBlockHandler;
import psdblocks.EffectsBlockParser;
import psdblocks.SectionDividerHandler;
import psdblocks.SectionDividerParser;
import psdblocks.UnicodeNameHandler;
import psdblocks.UnicodeNameParser;

import psdfile.LayerEffects;

import channelcodec.ChannelDecoder;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PsdLayer {

    private String name;
    private int top = 0, left = 0, bottom = 0, right = 0, opacity = 255;
    private boolean visible = true, grouped;
    /**
     * Stays NORMAL unless the "lsct" parser reports a type.
     */
    private LayerType blendMode = LayerType.NORMAL;
    private Bitmap bitmap;
    private ArrayList<PsdLayer> children = new ArrayList<>();
    private LayerEffects effects;
    private MaskData maskData;
    private LayerInfo layerInfo;
    private ArrayList<String> tags = new ArrayList<>();

    public PsdLayer(LayerReader reader) {
        reader.setHandler(new LayerHandler() {
            @Override
            public void layerInfoLoaded(LayerInfo layerInfo) {
                PsdLayer.this.setLayerInfo(layerInfo);
            }

            @Override
            public void channelsLoaded(List channels) {
                // Size comes from the current bounds, so bounds must arrive first. With the
                // default zero bounds the decoder gets 0 by 0.
                ChannelDecoder cd = new ChannelDecoder(channels, PsdLayer.this.getHeight(), PsdLayer.this.getWidth());
                bitmap = cd.decode();
            }

            @Override
            public void groupedLoaded(boolean grouped) {
                PsdLayer.this.setGrouped(grouped);
            }

            @Override
            public void flagsLoaded(boolean blendClippedElements, boolean visible, boolean KnockoutSetting, boolean protectedTransparency, boolean blendInteriorElements) {
                // Of all the flags, only visibility is kept; render uses it to skip layers.
                PsdLayer.this.visible = visible;
            }

            @Override
            public void boundsLoaded(int top, int left, int bottom, int right) {
                PsdLayer.this.top = top;
                PsdLayer.this.left = left;
                PsdLayer.this.bottom = bottom;
                PsdLayer.this.right = right;
            }

            @Override
            public void opacityLoaded(int opacity) {
                PsdLayer.this.opacity = opacity;
            }

            @Override
            public void effectsLoaded(LayerEffects effects) {
                PsdLayer.this.setEffects(effects);
            }

            @Override
            public void nameLoaded(String name) {
                PsdLayer.this.name = name;
            }

            @Override
            public void maskLoaded(MaskData maskData) {
                PsdLayer.this.setMaskData(maskData);

            }

        });
        reader.registerParser("lsct", new SectionDividerParser(new SectionDividerHandler() {
            @Override
            public void typeLoaded(LayerType type) {
                PsdLayer.this.blendMode = type;
            }
        }));

        reader.registerParser("lrFX", new EffectsBlockParser(new EffectsBlockHandler() {
            @Override
            public void entriesLoaded(List list) {
                PsdLayer.this.tags.addAll(list);
            }
        }));

        // The name from this parser overwrites the one from nameLoaded, or is overwritten by it,
        // depending on which event fires last.
        reader.registerParser("luni", new UnicodeNameParser(new UnicodeNameHandler() {
            @Override
            public void unicodeNameLoaded(String name) {
                PsdLayer.this.name = name;
            }
        }));
    }

    public void addChild(PsdLayer layer) {
        children.add(layer);
    }

    // Getters
    public int getWidth() {
        // Example: left 10 and right 110 give 100. The result is 0 until bounds load.
        return right - left;
    }
    public int getHeight() {
        return bottom - top;
    }
    public int getTop() {
        return top;
    }
    public int getLeft() {
        return left;
    }
    public boolean isVisible() {
        return visible;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    public LayerType getBlendMode() {
        return blendMode;
    }

    // Setters
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }
    public void setEffects(LayerEffects effects) {
        this.effects = effects;
    }
    public void setMaskData(MaskData maskData) {
        this.maskData = maskData;
    }
    public void setLayerInfo(LayerInfo layerInfo) {
        this.layerInfo = layerInfo;
    }

    @Override
    public String toString() {
        // Returns null when no name event fired.
        return name;
    }
}
