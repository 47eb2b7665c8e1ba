/*
 * Rotates a bitmap by a fixed angle as a Glide bitmap transformation. Both filter entry points
 * call rotate. It copies the source into a pooled or new bitmap of the same size, then builds the
 * rotated result from that copy with a rotation matrix. Equality and hashing depend only on the
 * angle.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import app.decode.BitmapConfigHelper;

public class RotateTransform extends BitmapTransformation {
    private final float angle;

    public RotateTransform(float angle){
        this.angle = angle;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        String id = "com.alvario.ezlib.image.glide.transformations.EzGlideFilterRotate.1"
                + "#"
                + this.angle
                + System.currentTimeMillis()
                ;
        messageDigest.update(id.getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap bitmap) {
        return rotate(context, null, bitmap);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return rotate(context, pool, bitmap);
    }

    public Bitmap rotate(Context context, BitmapPool pool, Bitmap source){
        // A zero angle returns the source untouched.
        if(angle == 0){
            return source;
        }
        try {
            Matrix matrix = new Matrix();
            // createBitmap fits the rotated image into its new bounds, so a 90 degree turn makes
            // 800 x 600 into 600 x 800.
            matrix.postRotate(angle);

            Bitmap.Config config = source.getConfig() != null ? source.getConfig()
                    : BitmapConfigHelper.getDefaultConfig();

            Bitmap bitmap = pool != null
                    ? pool.get(source.getWidth(), source.getHeight(), config)
                    : Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);

            new Canvas(bitmap).drawBitmap(source, 0, 0, null);

            return Bitmap.createBitmap(bitmap, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        catch (Exception e){
            // Any Exception gives back the unrotated source.
            return source;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RotateTransform) {
            RotateTransform other = (RotateTransform) o;
            return other.angle == angle;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The angle is truncated to an int, so 90 and 90.5 share a hash; equal angles still always
        // give equal hashes.
        return -1137844813
                + (int)angle * 10;
    }

    @Override
    public String toString() {
        return "EzGlideFilterRotate(RotationAngle=" + angle + ")";
    }
}
