/*
 * Base class that runs a subclass's filterWithPool inside Glide's transform step, taking the
 * bitmap pool from the Glide instance for the context. transform resolves the target size, tries
 * the filter, retries once at half size if that fails, and wraps any new bitmap as a pool-backed
 * resource. Subclasses also supply a plain filter(context, bitmap) entry point.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;

public abstract class BitmapTransformation implements Transformation {

    @Override
    public final Resource transform(Context context, Resource resource, int outWidth, int outHeight) {

        // Glide's size check accepts positive sizes and Target.SIZE_ORIGINAL (Integer.MIN_VALUE);
        // any other size is rejected before work starts.
        if (!Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException("Cannot apply transformation on width: " + outWidth + " or height: " + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        } else {
            BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
            Bitmap toTransform = (Bitmap) resource.get();
            // SIZE_ORIGINAL is replaced by the bitmap's own width and height.
            int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
            int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
            Bitmap transformed = null;
            try {
                // Errors, including OutOfMemoryError, are swallowed so that a null result leads to
                // the retry below.
                transformed = filterWithPool(context, bitmapPool, toTransform, targetWidth, targetHeight);
            } catch(OutOfMemoryError | Exception ignored){
            }

            // retry at half the size when the first attempt failed
            if(transformed == null) {
                try {
                    // Second attempt at half the target size, so 800x600 becomes 400x300.
                    transformed = filterWithPool(context, bitmapPool, toTransform, targetWidth /2, targetHeight /2);
                } catch(OutOfMemoryError | Exception ignored){
                }
            }

            // When both attempts fail, the original resource is returned unchanged.
            if(transformed == null) {
                return resource;
            }

            final Resource result;
            // A filter that works in place returns the same bitmap, so the existing resource is
            // reused as is; a new bitmap is wrapped so that releasing it returns it to the pool.
            if (toTransform.equals(transformed)) {
                result = resource;
            } else {
                result = BitmapResource.obtain(transformed, bitmapPool);
            }

            return result;
        }
    }

    public abstract Bitmap filter(Context context, Bitmap bitmap);

    protected abstract Bitmap filterWithPool(Context context, BitmapPool bitmapPool, Bitmap bitmap, int width, int height);
}
