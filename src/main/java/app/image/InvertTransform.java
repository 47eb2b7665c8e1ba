/*
 * Inverts the colors of a bitmap in place as a Glide bitmap transformation by drawing it onto
 * itself through a color matrix. Both filter entry points call applyInvert and leave the pool
 * unused. equals, hashCode and the disk cache key are the same for every instance.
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

public class InvertTransform extends BitmapTransformation {
    /**
     * Each color channel becomes 255 minus its value, so red 200 becomes 55, while the fourth row
     * passes alpha through unchanged.
     */
    private static final float[] invertMatrix = new float[] {
            -1.0f, 0F, 0F, 0F, 255.0f,
            0F, -1.0f, 0F, 0F, 255.0f,
            0F, 0F, -1.0f, 0F, 255.0f,
            0F, 0F, 0F, 1.0f, 0F,
    };

    /**
     * Never changed after construction, so filterWithPool always inverts.
     */
    private boolean enabled = true;

    public InvertTransform() {
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzGlideFilterInvert.1".getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap bitmap) {
        return applyInvert(context, bitmap, true);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return applyInvert(context, bitmap, enabled);
    }

    /**
     * The bitmap must be mutable; otherwise the Canvas constructor throws and the source comes
     * back unchanged.
     */
    public static Bitmap applyInvert(Context context, Bitmap source, boolean enabled){
        if(enabled == false){
            return source;
        }

        try {
            Bitmap bitmap = source;

            Canvas canvas = new Canvas(bitmap);
            float[] matrix = getInvertMatrix();
            ColorMatrix colorMatrix = new ColorMatrix(matrix);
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

    private static float[] getInvertMatrix() {
        return invertMatrix;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, which is consistent with the constant hash.
        if (o instanceof InvertTransform) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return -469865106;
    }

    @Override
    public String toString() {
        return "EzGlideFilterInvert()";
    }
}
