/*
 * Wraps a resource in a LazyBitmapDrawableResource bound to the Resources given at construction.
 */
package resource.transform;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.util.Preconditions;

import android.content.res.Resources;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

public class ResourcesTranscoder implements Transcoder {
    private final Resources resources;

    public ResourcesTranscoder(Resources resources) {
        // Preconditions.checkNotNull rejects null here, so every later transcode has Resources to
        // use.
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        // Wraps the input via LazyBitmapDrawableResource with the stored Resources.
        return LazyBitmapDrawableResource.obtain(this.resources, resource);
    }
}
