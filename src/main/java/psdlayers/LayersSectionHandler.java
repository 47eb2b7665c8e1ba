package psdlayers;

/**
 * Told of each layer before it is read, so that it can set the reader's handler and parsers:
 * layerLoaded for each layer record, bottom layer first, and baseLayerLoaded for the flattened
 * image at the end of the file.
 */
public interface LayersSectionHandler {
    void baseLayerLoaded(LayerReader reader);

    void layerLoaded(LayerReader reader);
}
