/*
 * Sharpens a bitmap in place with a RenderScript 3x3 convolution as a Glide transformation.
 * applySharpen builds a fixed kernel and hands it to convolve. convolve reads the bitmap into one
 * allocation, writes the result to a second, copies it back into the same bitmap and destroys the
 * RenderScript context. On any exception the input bitmap is returned.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import java.security.MessageDigest;

import com.google.common.base.Charsets;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class SharpenTransformation extends BitmapTransformation {


  private float amount;



  public SharpenTransformation(float amount){
    super();
    this.amount=amount;
  }

  /**
   * Both allocations are made from the input bitmap, so the output has the same size and layout
   * and the kernel reads only the original pixels while writing to the other allocation.
   */
  private static Bitmap convolve(Context context, Bitmap bitmap, float[] matrix) {
    RenderScript rs = RenderScript.create(context);
    Allocation input = Allocation.createFromBitmap(rs, bitmap);
    Allocation output = Allocation.createFromBitmap(rs, bitmap);
    ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
    convolution.setInput(input);
    convolution.setCoefficients(matrix);
    convolution.forEach(output);
    output.copyTo(bitmap);
    rs.destroy();
    return bitmap;
  }

  public static Bitmap applySharpen(Context context, Bitmap bitmap, float amount) {
    try {
      return convolve(context, bitmap, buildSharpenKernel(amount));
    } catch (Exception e) {
      return bitmap;
    }
  }
  /**
   * The centre is index 4 of the row-major 3x3 kernel. The weights sum to 2.2 − 8 × 0.15 = 1.0, so
   * flat areas keep their brightness while edges are strengthened.
   */
  private static float[] buildSharpenKernel(float amount) {
    float center = 2.2F; // weight of the centre pixel
    float edge = -0.15F; // weight of each neighbouring pixel

    return new float[] { edge, edge, edge, edge, center, edge, edge, edge, edge };
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzGlideFilterSharp.1".getBytes(Charsets.UTF_8));
  }
  @Override
  public Bitmap filter(Context context, Bitmap b) {
    return applySharpen(context, b, this.amount);
  }

  @Override
  protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

    return applySharpen(context, toTransform, this.amount);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SharpenTransformation;
  }

  @Override
  public int hashCode() {
    return -475029704;
  }

  @Override
  public String toString() {
    return "EzGlideFilterSharp()";
  }
}
