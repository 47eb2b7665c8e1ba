/*
 * Converts one Glide Resource into another, given decode Options.
 */
package resource.transform;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public interface Transcoder {
    Resource transcode(Resource resource, Options options);
}
