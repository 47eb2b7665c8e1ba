/*
 * Converts a drawable resource by handing it to one of two injected transcoders. A
 * BitmapDrawable's bitmap is first wrapped as a BitmapResource tied to bitmapPool. A drawable that
 * is neither kind gives null.
 */
package resource.transform;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Dispatches a drawable resource by its concrete class: bitmap drawables go to one transcoder and
 * GifDrawable goes to the other.
 */
public final class DrawableTransformer implements Transcoder {
    private final BitmapPool bitmapPool;
    private final Transcoder bitmapTranscoder;
    private final Transcoder gifTranscoder;

    public DrawableTransformer(BitmapPool bitmapPool, Transcoder bitmapTranscoder, Transcoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    /**
     * Returns its argument, so the GIF branch hands over the very same resource.
     */
    private static Resource passThrough(Resource resource) {
        return resource;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            // The wrapper is made from the drawable's own bitmap by BitmapResource.obtain with the
            // pool; the original drawable resource is not recycled here.
            return this.bitmapTranscoder.transcode(BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        } else if (!(drawable instanceof GifDrawable)) {
            return null;
        } else {
            // GifDrawable resources are passed on unchanged.
            return this.gifTranscoder.transcode(passThrough(resource), options);
        }
    }
}
