/*
 * Redraws a bitmap as text art through TextArtRenderer as a Glide transformation, using a cell
 * size of at least 16. applyTextArt gives the renderer a callback that supplies new and scaled
 * bitmaps. It takes them from Glide's bitmap pool when filterWithPool passes one, and allocates
 * fresh ones when filter passes null. The cell size feeds the disk cache key, equality and hash,
 * and any exception returns the input bitmap.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.decode.BitmapConfigHelper;
import textart.TextArtRenderer;
import com.google.common.base.Charsets;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class TextArtTransformation extends BitmapTransformation {

  private final int cellSize;

  public TextArtTransformation(int cellSize) {
    super();

    // Values below 16 are raised to 16, so 8 becomes 16 and 24 stays 24.
    this.cellSize = cellSize < 16 ? 16 : cellSize;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    messageDigest.update("com.alvario.ezlib.image.glide.transformations.EzGlideFilterTextArt.1".getBytes(Charsets.UTF_8));
    // ByteBuffer writes big-endian, so a cell size of 16 appends the bytes 00 00 00 10 after the
    // fixed id.
    messageDigest.update(ByteBuffer.allocate(4).putInt(cellSize).array());
  }

  @Override
  public Bitmap filter(Context context, Bitmap b) {

    return applyTextArt(context, null, b);
  }

  @Override
  protected Bitmap filterWithPool(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

    return applyTextArt(context, pool, toTransform);
  }
  public Bitmap applyTextArt(Context context, BitmapPool pool, Bitmap bitmap) {
    try {
      return TextArtRenderer.render(context, bitmap, cellSize, new TextArtRenderer.RenderCallback() {
        @Override
        public Bitmap createBitmap(int width, int height) {
          if (pool != null) {
            return pool.get(width, height, BitmapConfigHelper.getConfig());
          }
          return Bitmap.createBitmap(width, height, BitmapConfigHelper.getConfig());
        }

        @Override
        public Bitmap renderBitmap(Bitmap source, int width, int height) {
          Bitmap output;
          if (pool != null) {
            output = pool.get(width, height, BitmapConfigHelper.getConfig());
          } else {
            output = Bitmap.createBitmap(width, height, BitmapConfigHelper.getConfig());
          }
          Canvas canvas = new Canvas(output);
          canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
              new Rect(0, 0, width, height), null);
          return output;
        }
      });
    } catch (Exception e) {
      return bitmap;
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash include cellSize, so different cell sizes get distinct cache keys.
    return obj instanceof TextArtTransformation && ((TextArtTransformation) obj).cellSize == cellSize;
  }

  @Override
  public int hashCode() {
    // A cell size of 16 adds 496 to the fixed constant, so equal cell sizes give equal hashes.
    return -729270396 + cellSize * 31;
  }

  @Override
  public String toString() {
    return "EzGlideFilterTextArt()";
  }
}
