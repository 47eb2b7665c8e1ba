/*
 * Tints a bitmap sepia in place as a Glide transformation. applySepia builds a color filter that
 * first removes saturation and then applies a 4x5 sepia color matrix. It then draws the bitmap
 * onto a canvas over itself with that filter. Both filter entry points call it with the instance's
 * intensity. Any exception is swallowed and the same bitmap is returned.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.security.MessageDigest;

import com.google.common.base.Charsets;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class SepiaTransformation extends BitmapTransformation {

  private float intensity = 1.0F;

  public static Bitmap applySepia(Context context, Bitmap bitmap, float intensity) {
    try {
      Canvas canvas = new Canvas(bitmap);
      float[] matrix = buildSepiaMatrix(intensity);
      ColorMatrix desaturate = new ColorMatrix();
      desaturate.setSaturation(0.0F);
      ColorMatrix sepia = new ColorMatrix(desaturate);
      // postConcat makes the sepia matrix act on the already desaturated colors, so the tint is
      // built from grey levels.
      sepia.postConcat(new ColorMatrix(matrix));
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(sepia);
      Paint paint = new Paint();
      paint.setColorFilter(filter);
      canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
    } catch (Exception exception) {
    }

    return bitmap;
  }
  private static float[] buildSepiaMatrix(float intensity) {
    float[] matrix = new float[] {
        0.3588F,
        0.7044F,
        0.1368F,
        0.0F,
        0.0F,
        0.299F,
        0.587F,
        0.114F,
        0.0F,
        0.0F,
        0.2392F,
        0.4696F,
        0.0912F,
        0.0F,
        0.0F,
        0.0F,
        0.0F,
        0.0F,
        1.0F,
        0.0F };
    // For any intensity other than 1, every entry is scaled by 1 + 0.1 × intensity, so intensity 2
    // multiplies each entry by 1.2.
    if (intensity != 1.0F)
      for (int i = 0; i < 20; i++)
        matrix[i] += matrix[i] * intensity *0.1F ;
    return matrix;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzGlideFilterSepia.1".getBytes(Charsets.UTF_8));
  }
  @Override
  public Bitmap filter(Context context, Bitmap b) {
    return applySepia(context, b, this.intensity);
  }

  @Override
  protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
    return applySepia(context, toTransform, this.intensity);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SepiaTransformation;
  }

  @Override
  public int hashCode() {
    return -547346876;
  }

  @Override
  public String toString() {
    return "EzGlideFilterSepia()";
  }

}
