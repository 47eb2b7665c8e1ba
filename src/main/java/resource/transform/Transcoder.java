package resource.transform;

import load.Options;

import engine.Resource;

/**
 * Converts one resource into another. An implementation may return null.
 */
public interface Transcoder {
    Resource transcode(Resource resource, Options options);
}
