/*
 * Returns every resource unchanged; getInstance hands out one shared instance, which works because
 * the class holds no state.
 */
package resource.transform;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public class IdentityTransformer implements Transcoder {
    private static final IdentityTransformer INSTANCE = new IdentityTransformer();

    public static Transcoder getInstance() {
        return INSTANCE;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        return resource;
    }
}
