/*
 * Stands in for Glide's com.bumptech.glide.load.resource.gif.GifDrawableTransformation (Glide is
 * not served from Maven Central): a bitmap transformation applied to a GIF's frames. A GifDrawable
 * here shows its first frame, so that frame is what gets transformed.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class GifDrawableTransformation implements Transformation<GifDrawable> {
    private final Transformation<Bitmap> wrapped;

    public GifDrawableTransformation(Transformation<Bitmap> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth, int outHeight) {
        Bitmap frame = resource.get().getFirstFrame();
        if (frame == null) return resource;
        Resource<Bitmap> out = wrapped.transform(context, BitmapResource.obtain(frame, Glide.get(context).getBitmapPool()), outWidth, outHeight);
        if (out.get() == frame) return resource;
        final GifDrawable drawable = new GifDrawable(context, null, wrapped, out.get().getWidth(), out.get().getHeight(), out.get());
        return new Resource<GifDrawable>() {
            @Override
            public Class<GifDrawable> getResourceClass() {
                return GifDrawable.class;
            }

            @Override
            public GifDrawable get() {
                return drawable;
            }

            @Override
            public int getSize() {
                return drawable.getFirstFrame().getByteCount();
            }

            @Override
            public void recycle() {
            }
        };
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        wrapped.updateDiskCacheKey(messageDigest);
    }
}
