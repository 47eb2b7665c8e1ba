package psdlayers;

/**
 * The fixed part of a layer record: how many channels it has and its blend mode key ("norm",
 * "mul ", "scrn", ...).
 */
public class LayerInfo {

    private final int channelCount;
    private final String blendModeKey;

    public LayerInfo(int channelCount, String blendModeKey) {
        this.channelCount = channelCount;
        this.blendModeKey = blendModeKey;
    }
}
