/*
 * Flips a bitmap horizontally, vertically or both as a Glide bitmap transformation. filter and
 * filterWithPool both call mirror. It copies the source into a pooled or newly created bitmap of
 * the same size, then builds the flipped result from that copy with a scale matrix of -1 on each
 * chosen axis. equals and hashCode depend only on the two flags.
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

public class MirrorTransform extends BitmapTransformation {
    private final boolean horizontal, vertical;

    public MirrorTransform(boolean horizontal, boolean vertical){
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        String id = "com.alvario.ezlib.image.glide.transformations.EzGlideFilterMirror.1"
                + "#h@" + horizontal
                + "#v@" + vertical
                + System.currentTimeMillis()
                ;
        messageDigest.update(id.getBytes(Key.CHARSET));
    }

    @Override
    public Bitmap filter(Context context, Bitmap bitmap) {
        return mirror(context, null, bitmap);
    }

    @Override
    protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return mirror(context, pool, bitmap);
    }

    public Bitmap mirror(Context context, BitmapPool pool, Bitmap source){
        // With neither flag set, the source is returned as is, without a copy.
        if(horizontal == false && vertical == false){
            return source;
        }

        // A scale of -1 mirrors that axis: hscale -1 with vscale 1 gives a left-right flip.
        int hscale = horizontal ? -1 : 1, vscale = vertical ? -1 : 1;

        try {
            Matrix matrix = new Matrix();
            matrix.setScale(hscale, vscale);

            Bitmap.Config config = source.getConfig() != null ? source.getConfig()
                    : BitmapConfigHelper.getDefaultConfig();

            // The copy comes from the Glide pool when one is passed; otherwise a new bitmap is
            // created.
            Bitmap bitmap = pool != null
                    ? pool.get(source.getWidth(), source.getHeight(), config)
                    : Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);

            new Canvas(bitmap).drawBitmap(source, 0, 0, null);

            // createBitmap applies the scale matrix and returns a new bitmap with the same width
            // and height.
            return Bitmap.createBitmap(bitmap, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        catch (Exception e){
            // Any Exception gives back the untouched source.
            return source;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof MirrorTransform) {
            MirrorTransform other = (MirrorTransform) o;
            return other.horizontal == horizontal
                    && other.vertical == vertical
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each flag adds a different value for each state: horizontal only gives the base + 10 +
        // 100, and vertical only gives the base + 1 + 1000.
        return 1961255703
                + ( horizontal ? 10 : 1)
                + (vertical ? 1000 : 100)
                ;
    }

    @Override
    public String toString() {
        return "EzGlideFilterMirror(horz=" + horizontal + ", vert=" + vertical + ")";
    }
}
