/*
 * Turns a bitmap grayscale as a Glide bitmap transformation by drawing it onto itself through a
 * color filter with zero saturation. filter and filterWithPool both call applyGrayscale and never
 * use the pool, so the pixels of the given bitmap are changed in place rather than copied.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class GrayTransform extends BitmapTransformation {
    /**
     * Always true, since the only constructor sets it; filterWithPool passes it on.
     */
    private final boolean enabled;

    public GrayTransform(){
        enabled = true;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // A fixed id gives every instance the same disk cache key, matching equals and hashCode.
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzGlideFilterGray.1".getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap bitmap) {
        return applyGrayscale(context, bitmap, true);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return applyGrayscale(context, bitmap, enabled);
    }

    /**
     * The bitmap must be mutable: a Canvas on an immutable bitmap throws, and the exception is
     * caught and the source returned unchanged.
     */
    public static Bitmap applyGrayscale(Context context, Bitmap source, boolean enabled){
        if(enabled == false){
            return source;
        }

        try {
            Bitmap bitmap = source;
            Canvas canvas = new Canvas(bitmap);

            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 reduces each pixel to its luminance while keeping alpha.
            colorMatrix.setSaturation(0);

            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);

            canvas.drawBitmap(bitmap, 0, 0, paint);
            return bitmap;
        }
        catch (Exception e){
            return source;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, which is consistent with the constant hash.
        if (o instanceof GrayTransform) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 1174387195;
    }

    @Override
    public String toString() {
        return "EzGlideFilterGray()";
    }
}
