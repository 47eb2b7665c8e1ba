/*
 * Detects and trims uniform borders from a bitmap. cropAndFilter builds a working copy, halved in
 * size while both sides exceed 1024, and adjusts its colors through a color matrix chosen by the
 * quality level. It then takes a reference color from each outermost row or column and scans
 * inward with findLeft, findTop, findRight and findBottom until a pixel's colorDistance from that
 * reference reaches the threshold. In the default path the bounds are scaled back to the source
 * size, widened, and copied into a bitmap from createTarget. applyLevel must run before the matrix
 * and the scans, since it sets the contrast, brightness and threshold fields they read.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import app.decode.QualityLevel;
import app.decode.SplitType;
import app.decode.ThumbnailUtil;
import app.remote.ArgbColor;
import app.remote.ColorUtils;

public class AutoCropper {

    /**
     * Reset to false at the start of each cropAndFilter call and set true only when that call
     * returns a newly cropped bitmap, so callers read it right after the call.
     */
    public boolean cropped = false;
    private final double defaultThreshold = 60f;
    /**
     * Overwritten by applyLevel on every cropAndFilter call; the scans treat a pixel as content
     * once its colorDistance reaches this value.
     */
    private double threshold = defaultThreshold;
    private final QualityLevel level;
    private final SplitType cropEdges;
    /**
     * These starting values are replaced by applyLevel before the color matrix is built.
     */
    private float contrast = 1.0f;
    private float brightness = 0.8f;

    public AutoCropper(QualityLevel level, SplitType sType) {
        this.level = level;
        this.cropEdges = sType;
    }

    public Bitmap autoCrop(Context context, BitmapPool bmPool, Bitmap bm) {
        return autoCropSafe(context, bmPool, bm, false);
    }

    /**
     * Returns the input bitmap when the level is NONE, when the crop yields null or when any
     * exception is thrown, so callers get the input back instead of an error.
     */
    public Bitmap autoCropSafe(Context context, BitmapPool bmPool, Bitmap bm, boolean withPadding) {
        try {
            if (level == QualityLevel.NONE) {
                return bm;
            }
            Bitmap result = autoCropBitmap(context, bmPool, bm);
            return result != null ? result : bm;
        } catch (Exception ignored) {

        }
        return bm;
    }

    public Bitmap autoCropBitmap(Context context, BitmapPool bmPool, Bitmap bm) {
        return cropAndFilter(context, bmPool, bm, false);
    }

    /**
     * Scans columns from left to right, checking every row of each column, and returns the first
     * column that holds a pixel whose colorDistance from the reference reaches the threshold.
     * Returns 0, meaning no trim on this side, when nothing qualifies or when cropEdges is neither
     * ALL nor LEFT_RIGHT.
     */
    private int findLeft(Bitmap bm, int[] pixels, int bmW, int bmH, int high, int mid, int low) {
        if (cropEdges == SplitType.ALL || cropEdges == SplitType.LEFT_RIGHT) {
            for (int x = 0; x < bmW; x++) {
                for (int y = 0; y < bmH; y++) {
                    int pixelValue = pixelAt(bm, pixels, bmW, x, y);
                    double bright = ArgbColor.colorDistance(pixelValue, high, mid, low);
                    if (bright >= threshold) {
                        return x;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same scan as findLeft but row by row from the top, enabled for ALL or TOP_BOTTOM; it reads
     * pixels through getPixel on the bitmap rather than from the pixel array.
     */
    private int findTop(Bitmap bm, int[] pixels, int bmW, int bmH, int high, int mid, int low) {
        if (cropEdges == SplitType.ALL || cropEdges == SplitType.TOP_BOTTOM) {
            for (int y = 0; y < bmH; y++) {
                for (int x = 0; x < bmW; x++) {
                    int pixelValue = bm.getPixel(x, y);
                    double bright = ArgbColor.colorDistance(pixelValue, high, mid, low);
                    if (bright >= threshold) {
                        return y;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Scans from the right edge inward and returns x + 1, an exclusive bound: a content column at
     * x = 97 in a 100-wide image gives 98. Defaults to bmW, the full width, when nothing qualifies
     * or the side is disabled.
     */
    private int findRight(Bitmap bm, int[] pixels, int bmW, int bmH, int high, int mid, int low) {
        if (cropEdges == SplitType.ALL || cropEdges == SplitType.LEFT_RIGHT) {
            for (int x = bmW - 1; x >= 0; x--) {
                for (int y = 0; y < bmH; y++) {
                    int pixelValue = pixelAt(bm, pixels, bmW, x, y);
                    double bright = ArgbColor.colorDistance(pixelValue, high, mid, low);
                    if (bright >= threshold) {
                        return x + 1;
                    }
                }
            }
        }
        return bmW;
    }

    /**
     * Mirror of findRight for rows: returns the exclusive bound y + 1 of the lowest qualifying
     * row, or bmH when none qualifies or when neither ALL nor TOP_BOTTOM is set.
     */
    private int findBottom(Bitmap bm, int[] pixels, int bmW, int bmH, int high, int mid, int low) {
        if (cropEdges == SplitType.ALL || cropEdges == SplitType.TOP_BOTTOM) {
            for (int y = bmH - 1; y >= 0; y--) {
                for (int x = 0; x < bmW; x++) {
                    int pixelValue = pixelAt(bm, pixels, bmW, x, y);
                    double bright = ArgbColor.colorDistance(pixelValue, high, mid, low);
                    if (bright >= threshold) {
                        return y + 1;
                    }
                }
            }
        }
        return bmH;
    }

    /**
     * Builds the reference color for a horizontal edge: it starts from the pixel at x = 0, then
     * folds in every fourth pixel from the left up to the middle and every fourth from the right
     * down to the middle, each through blendColors with ratio 0.5. For width 10 the samples after
     * the seed are x = 0 and 4, then 9 and 5.
     */
    private int averageRow(Bitmap bitmap, int[] pixels, int row) {
        int width = bitmap.getWidth();
        int result = pixelAt(bitmap, pixels, width, 0, row);
        for (int i = 0; i < width / 2; i += 4) {
            int pixel = pixelAt(bitmap, pixels, width, i, row);
            result = ColorUtils.blendColors(result, pixel, 0.5f);
        }
        for (int i2 = width - 1; i2 >= width / 2; i2 -= 4) {
            int pixel2 = pixelAt(bitmap, pixels, width, i2, row);
            result = ColorUtils.blendColors(result, pixel2, 0.5f);
        }
        return result;
    }

    /**
     * Column counterpart of averageRow, sampling every fourth row from the top to the middle and
     * from the bottom up; the width is still needed because pixelAt indexes a row-major array.
     */
    private int averageColumn(Bitmap bitmap, int[] pixels, int column) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int result = pixelAt(bitmap, pixels, width, column, 0);
        for (int i = 0; i < height / 2; i += 4) {
            int pixel = pixelAt(bitmap, pixels, width, column, i);
            result = ColorUtils.blendColors(result, pixel, 0.5f);
        }
        for (int i2 = height - 1; i2 >= height / 2; i2 -= 4) {
            int pixel2 = pixelAt(bitmap, pixels, width, column, i2);
            result = ColorUtils.blendColors(result, pixel2, 0.5f);
        }
        return result;
    }

    /**
     * Reads the array filled by getPixels with stride width, in row-major order: in a 100-wide
     * image, (3, 2) is index 3 + 2 * 100 = 203.
     */
    private int pixelAt(Bitmap bitmap, int[] pixels, int width, int x, int y) {
        return pixels[x + (y * width)];
    }

    /**
     * Maps the quality level to matrix and threshold settings. Higher levels lower the channel
     * scale from 1.0 to 0.6 and raise the threshold from 90 up to 180, so a larger colorDistance
     * is needed before a pixel counts as content. Unlisted levels use scale 1.0, offset 0.1 and
     * the base threshold of 60.
     */
    private void applyLevel() {
        if (level == QualityLevel.LEVEL_1) {
            contrast = 1.0f;
            brightness = 0.1f;
            threshold = defaultThreshold + 30.0f;
        } else if (level == QualityLevel.LEVEL_2) {
            contrast = 0.9f;
            brightness = 0.2f;
            threshold = defaultThreshold + 30.0f;
        } else if (level == QualityLevel.LEVEL_3) {
            contrast = 0.8f;
            brightness = 0.3f;
            threshold = defaultThreshold + 60.0f;
        } else if (level == QualityLevel.LEVEL_4) {
            contrast = 0.7f;
            brightness = 0.4f;
            threshold = defaultThreshold + 90.0f;
        } else if (level == QualityLevel.LEVEL_5) {
            contrast = 0.6f;
            brightness = 0.4f;
            threshold = defaultThreshold + 120.0f;
        } else  {
            contrast = 1.0f;
            brightness = 0.1f;
            threshold = defaultThreshold;
        }
    }

    public Bitmap cropAndFilter(Context context, BitmapPool bmPool, final Bitmap bm, boolean withPadding) {
        cropped = false;
        if (level == QualityLevel.NONE) {
            return bm;
        }
        // Power of two by which the working copy is shrunk; 1 means full size.
        int resampleFactor = 1;
        int bmW = bm.getWidth(), bmH = bm.getHeight();
        int tempW = bm.getWidth(), tempH = bm.getHeight();
        // halve the working size until one side fits
        final int maxUseableSize = 1024;
        // Doubles while both sides still exceed 1024 at the current factor: a 4000x3000 image goes
        // from 1 to 2 (2000x1500) to 4 (1000x750) and stops there.
        while(tempW / resampleFactor > maxUseableSize && tempH / resampleFactor > maxUseableSize) {
            resampleFactor *= 2;
        }
        if(resampleFactor > 1) {
            tempW /= resampleFactor;
            tempH /= resampleFactor;
        }

        final int maxSize = 3072;
        // Gives up without cropping when a side is still above 3072, which happens when only one
        // side is long (5000x800 keeps factor 1), or when a side is below 10 pixels.
        if(tempW > maxSize || tempH > maxSize || tempW < 10 || tempH < 10) {
            return bm;
        }

        try {
            Bitmap tempBmp = null;
            // A downscaled copy is requested only when resampling. If it returns null, or no
            // resampling is needed, a mutable full-size copy is made, because the filter below
            // draws onto the working bitmap through a Canvas and the input must stay untouched.
            if (resampleFactor > 1) {
                tempBmp = ThumbnailUtil.resizeBitmapInto(context, bmPool, bm, tempW, tempH, false);
            }
            if (tempBmp == null) {
                tempBmp = bm.copy(bm.getConfig(), true);
            }
            if(tempBmp == null) {
                return bm;
            }
            // Sizes are read again from the working copy because the pixel array and the scans
            // must match its actual dimensions.
            bmW = tempBmp.getWidth();
            bmH = tempBmp.getHeight();
            Canvas filterCanvas = new Canvas(tempBmp);
            // Must come before the matrix is built, because it sets contrast, brightness and
            // threshold for this level.
            applyLevel();
            // The first three rows scale red, green and blue by contrast and add brightness as an
            // offset; the last row passes alpha through unchanged.
            float[] matrix = new float[]{
                    contrast, 0, 0, 0, brightness,
                    0, contrast, 0, 0, brightness,
                    0, 0, contrast, 0, brightness,
                    0, 0, 0, 1, 0};
            ColorMatrix colorMatrix = new ColorMatrix(matrix);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            // Draws the working copy onto itself through the filter, so the edge scans below see
            // the adjusted colors.
            filterCanvas.drawBitmap(tempBmp, 0, 0, paint);
            int[] pixels = new int[bmW * bmH];
            // Snapshot of the filtered pixels, taken after drawing, that pixelAt indexes for both
            // the averages and the scans.
            tempBmp.getPixels(pixels, 0, bmW, 0, 0, bmW, bmH);
            // Each side's reference color comes from its own outermost column or row, and the
            // matching find method scans against it.
            ByteSplitter leftAvg = new ByteSplitter(averageColumn(tempBmp, pixels, 0));
            int crop_left = findLeft(tempBmp, pixels, bmW, bmH, leftAvg.highByte, leftAvg.midByte, leftAvg.lowByte);
            ByteSplitter topAvg = new ByteSplitter(averageRow(tempBmp, pixels, 0));
            int crop_top = findTop(tempBmp, pixels, bmW, bmH, topAvg.highByte, topAvg.midByte, topAvg.lowByte);
            ByteSplitter rightAvg = new ByteSplitter(averageColumn(tempBmp, pixels, bmW - 1));
            int crop_right = findRight(tempBmp, pixels, bmW, bmH, rightAvg.highByte, rightAvg.midByte, rightAvg.lowByte);
            ByteSplitter bottomAvg = new ByteSplitter(averageRow(tempBmp, pixels, bmH - 1));
            int crop_bottom = findBottom(tempBmp, pixels, bmW, bmH, bottomAvg.highByte, bottomAvg.midByte, bottomAvg.lowByte);
            // The padding path works on the filtered working copy at its own size and returns that
            // copy, or a crop of it, without scaling back to the source.
            if(withPadding) {
                int diffW = crop_right - crop_left;
                int diffH = crop_bottom - crop_top;
                // Crossed bounds, or bounds equal to the whole working image, mean there is
                // nothing to trim, so the filtered copy is returned and cropped stays false.
                if (diffW <= 0 || diffH <= 0 || (crop_left == 0 && crop_top == 0 && diffW == tempBmp.getWidth() && diffH == tempBmp.getHeight())) {
                    // dont do any crop
                    return tempBmp;
                } else {
                    // Widens the box by one pixel on each side, clamped so that left and top stop
                    // at 0 and right and bottom stop at the last index.
                    crop_left = crop_left - 1 < 0 ? 0 : crop_left - 1;
                    crop_top = crop_top - 1 < 0 ? 0 : crop_top - 1;
                    crop_right = crop_right + 1 >= tempBmp.getWidth() ? tempBmp.getWidth() - 1 : crop_right + 1;
                    crop_bottom = crop_bottom + 1 >= tempBmp.getHeight() ? tempBmp.getHeight() - 1 : crop_bottom + 1;

                    diffW = crop_right - crop_left;
                    diffH = crop_bottom - crop_top;
                    Bitmap outImg = createTarget(bmPool, diffW , diffH, bm.getConfig());
                    Canvas canvas = new Canvas(outImg);
                    // Drawing at the negative crop origin puts the box's top-left corner at (0, 0)
                    // of the output.
                    canvas.drawBitmap(tempBmp, -crop_left, -crop_top, null);
                    cropped = true;
                    return outImg;
                }
            } else {
                int diffW = crop_right - crop_left;
                int diffH = crop_bottom - crop_top;
                // Nothing to trim: control falls through to the final return of the untouched
                // input, with cropped still false.
                if (diffW <= 0 || diffH <= 0 || (crop_left == 0 && crop_top == 0 && diffW == tempBmp.getWidth() && diffH == tempBmp.getHeight())) {
                    // dont do any crop
                } else {
                    // Maps the bounds from working-copy pixels back to source pixels; with factor
                    // 4, a left bound of 10 becomes 40.
                    crop_left = crop_left * resampleFactor;
                    crop_top = crop_top * resampleFactor;
                    crop_right = crop_right * resampleFactor;
                    crop_bottom = crop_bottom * resampleFactor;
                    if(resampleFactor > 0) {
                        // Widens the box by one factor step on each side, clamped to the source: a
                        // left bound of 40 becomes 36, and a right bound of 800 becomes 804 unless
                        // that reaches the width, in which case it becomes width - 1.
                        crop_left = crop_left - resampleFactor < 0 ? 0 : crop_left - resampleFactor;
                        crop_top = crop_top - resampleFactor < 0 ? 0 : crop_top - resampleFactor;
                        crop_right = crop_right + resampleFactor >= bm.getWidth() ? bm.getWidth() - 1 : crop_right + resampleFactor;
                        crop_bottom = crop_bottom + resampleFactor >= bm.getHeight() ? bm.getHeight() - 1 : crop_bottom + resampleFactor;
                    }

                    diffW = crop_right - crop_left;
                    diffH = crop_bottom - crop_top;
                    Bitmap outImg = createTarget(bmPool, diffW, diffH, bm.getConfig());
                    Canvas canvas = new Canvas(outImg);
                    // Copies from the original bitmap, not the filtered copy, so the result keeps
                    // the source colors at full resolution.
                    canvas.drawBitmap(bm, -crop_left, -crop_top, null);
                    cropped = true;
                    return outImg;
                }
            }
        } catch(Exception e) {
            // Any failure while resizing, filtering or cropping returns the input with cropped
            // reported as false.
            cropped = false;
            return bm;
        }
        return bm;
    }

    /**
     * Takes a bitmap from the pool only when the level is NONE and a pool is given; getDirty may
     * return a reused bitmap whose old pixels are not cleared. In every other case a new bitmap is
     * allocated.
     */
    public Bitmap createTarget(BitmapPool bmPool, int width, int height, Bitmap.Config config) {
        if(level == QualityLevel.NONE && bmPool != null) {
            return bmPool.getDirty(width, height, config);
        }
        return Bitmap.createBitmap(width, height,  config);
    }

    public Bitmap crop(Context context, BitmapPool bmPool, Bitmap bm) {
        return cropAndFilter(context, bmPool, bm, false);
    }
}
