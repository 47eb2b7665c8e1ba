package resource.transform;

import bitmap.ResourceHelper;

import util.Preconditions2;

import android.content.res.Resources;

import load.Options;

import engine.Resource;

public class ResourcesTranscoder implements Transcoder {
    private final Resources resources;

    public ResourcesTranscoder(Resources resources) {
        // Resources is checked once here and reused for every transcode call.
        this.resources = (Resources) Preconditions2.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        // Wraps the input via ResourceHelper with the stored Resources.
        return ResourceHelper.obtain(this.resources, resource);
    }
}
