/*
 * Applies one GPUImage filter to a bitmap as a Glide transformation. The filter given at
 * construction drives the rendering, the disk cache key and equality, so two instances holding
 * equal filters count as the same transformation. Both filter entry points end in the same
 * GPUImage render, and the pool and target size are not used.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.security.MessageDigest;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.google.common.base.Charsets;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class GpuFilterTransformation extends BitmapTransformation {

  /**
   * The id bytes are built once and fed to every digest, followed by a description of the filter.
   */
  private static final byte[] ID_BYTES = "jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation.1".getBytes(Charsets.UTF_8);

  private final GPUImageFilter gpuFilter;

  public GpuFilterTransformation(final GPUImageFilter gpuFilter) {
      super();
      this.gpuFilter = gpuFilter;
  }

  @Override
  public void updateDiskCacheKey(final MessageDigest messageDigest) {
      messageDigest.update(ID_BYTES);
      messageDigest.update(gpuFilter.toString().getBytes(Charsets.UTF_8));
  }

  @Override
  public Bitmap filter(final Context context, final Bitmap b) {
      final GPUImage renderer = new GPUImage(context);
      renderer.setImage(b);
      renderer.setFilter(gpuFilter);
      return renderer.getBitmapWithFilterApplied();
  }

  @Override
  protected Bitmap filterWithPool(final Context context, final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
      return filter(context, toTransform);
  }

  @Override
  public boolean equals(final Object o) {
      // Two instances compare equal only when their gpuFilter compares equal.
      return o instanceof GpuFilterTransformation
              && gpuFilter.equals(((GpuFilterTransformation) o).gpuFilter);
  }

  @Override
  public int hashCode() {
      return 31 * 1751294359 + gpuFilter.hashCode();
  }

  @Override
  public String toString() {
      return this.getClass().getSimpleName();
  }
}
