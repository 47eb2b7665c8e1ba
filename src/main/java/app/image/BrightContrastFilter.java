/*
 * Glide transformation that adjusts a bitmap's colors in place with one color matrix built from a
 * brightness value and a contrast value. Both filter and filterWithPool route to applyFilter,
 * which draws the source onto itself through the matrix and returns that same bitmap, so the base
 * class keeps the original resource. equals and hashCode compare the two settings, and
 * updateDiskCacheKey feeds them into the cache digest.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

public abstract class BrightContrastFilter extends BitmapTransformation {
    private float brightness;
    private float contrast;

    public BrightContrastFilter(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    /**
     * Modifies source itself. If it cannot be drawn onto, for example because it is immutable, the
     * exception is swallowed and source comes back unfiltered.
     */
    public static Bitmap applyFilter(Context context, Bitmap source, float brightness, float contrast) {
        try {
            Canvas filterCanvas = new Canvas(source);
            float[] matrix = buildMatrix(brightness, contrast);
            ColorMatrix colorMatrix = new ColorMatrix(matrix);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            filterCanvas.drawBitmap(source, 0, 0, paint);
        } catch(Exception ignored){
        }
        return source;
    }

    /**
     * Red, green and blue are each multiplied by brightness + 1 and offset by contrast * 255 on
     * the 0 to 255 channel scale, while alpha is untouched. With brightness 0.2 and contrast 0.1,
     * a channel of 100 becomes 100 * 1.2 + 25.5 = 145.5.
     */
    private static float[] buildMatrix(float brightness, float contrast) {
        return new float[]{
                brightness + 1, 0, 0, 0, contrast * 255,
                0, brightness + 1, 0, 0, contrast * 255,
                0, 0, brightness + 1, 0, contrast * 255,
                0, 0, 0, 1, 0};
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The settings are folded in as truncated integers, brightness * 10000 and contrast * 100,
        // followed by the current time in milliseconds, so keys made at different moments differ
        // even for the same settings.
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzGlideFilterBrightContrast.1" + ((int)(brightness * 10000)) + ((int)(contrast * 100)) + System.currentTimeMillis()).getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap source) {
        return applyFilter(context, source, brightness, contrast);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap source, int targetWidth, int targetHeight) {
        return applyFilter(context, source,  brightness, contrast);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BrightContrastFilter) {
            BrightContrastFilter other = (BrightContrastFilter)obj;
            // Floats are compared exactly; hashCode uses the truncated values, so equal filters
            // always hash alike.
            return other.brightness == this.brightness && other.contrast == this.contrast;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return -2001814732 + ((int)(brightness * 10000)) + ((int)(contrast * 100));
    }

    @Override
    public String toString() {
        return "EzGlideFilterBrightContrast()";
    }
}
