/*
 * Derives background colors from the edges of page images, reads and caches image sizes, and
 * converts, resizes, saves and measures bitmaps. analyzeDrawable and analyzeBitmap take a bitmap
 * from a GIF or bitmap drawable and shrink it with downscaleForAnalysis. They then sample the top
 * and bottom rows, or the left and right columns, either into eight gray-level buckets or into
 * blended segments, and fill an EdgeColorInfo; AUTO_3 and AUTO_4 also attach a blurred background
 * drawable. Sizes flow from decodeSize into the shared cache list, which findCached and putCache
 * guard by locking on the list. The ratio and size tests read those sizes and the app's memory and
 * CPU tiers. Most methods catch their own exceptions and answer null, 0, false or an empty string.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvario.easyview.MyApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.reader.options.BackColorMode;
import app.remote.ArgbColor;
import app.remote.ColorUtils;
import app.remote.ViewUtils;
import app.settings3.CpuTier;
import app.settings3.MemoryTier;
import androidx.appcompat.content.res.AppCompatResources;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public abstract class ThumbnailUtil {
    /**
     * Shared size cache, oldest entry first and capped at 256 entries by putCache; readers and
     * writers lock on this list itself.
     */
    public static final List<CachedSize> cache = new ArrayList<>();

    /**
     * AUTO_* modes pick the dominant brightness bucket; the other modes average the edge samples.
     */
    public static EdgeColorInfo analyzeBitmap(Context context, Bitmap bitmap, BackColorMode mode, boolean isVertical) {
        // Only names with the underscore take the bucketed path, so plain AUTO, which
        // analyzeDrawableAuto passes when useAuto2 is false, goes to the averaged path. A null
        // mode throws here; analyzeDrawable catches that and returns null.
        if (!mode.name().startsWith("AUTO_")) {
            return analyzeAveraged(context, bitmap, isVertical);
        }
        return analyzeBucketed(context, bitmap, mode, isVertical);
    }

    /**
     * Takes the first frame of a GifDrawable, or else the bitmap of a BitmapDrawable. Any other
     * drawable type leaves the bitmap null, and both analysis paths then return null.
     */
    public static EdgeColorInfo analyzeDrawable(Context context, Drawable drawable, BackColorMode mode, boolean isVertical) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // Each extraction has its own try, so a failing GIF frame still lets the
            // BitmapDrawable check run.
            if (drawable instanceof GifDrawable) {
                bitmap = ((GifDrawable) drawable).getFirstFrame();
            }
        } catch (Exception ex) {
        }
        try {
            if (bitmap == null && (drawable instanceof BitmapDrawable)) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Exception ex) {
        }
        try {
            return analyzeBitmap(context, bitmap, mode, isVertical);
        } catch (Exception ex) {
            return null;
        }
    }

    public static EdgeColorInfo analyzeDrawableAuto(Context context, Drawable drawable, boolean useAuto2, boolean isVertical) {
        return analyzeDrawable(context, drawable, useAuto2 ? BackColorMode.AUTO_2 : BackColorMode.AUTO, isVertical);
    }

    /**
     * Works on the downscaled copy. Each edge sample is added to one of eight gray-level buckets,
     * and each edge's color is the average of its fullest bucket. The result is marked ready,
     * unlike the averaged path.
     */
    private static EdgeColorInfo analyzeBucketed(Context context, Bitmap bitmap, BackColorMode backMode, boolean isVertical) {
        if (bitmap != null) {
            try {
                Bitmap thumb = downscaleForAnalysis(bitmap);
                if (thumb != null) {
                    EdgeColorInfo result = new EdgeColorInfo();
                    result.ready = true;
                    result.horizontal = isVertical;
                    int width = thumb.getWidth();
                    int height = thumb.getHeight();
                    // Thumbnails of one pixel in either direction are rejected, because sampling
                    // starts at index 1.
                    if (width <= 0 || height <= 0 || width <= 1 || height <= 1) {
                        return null;
                    }
                    int count = 0;
                    EdgeColorInfo middleSum1 = new EdgeColorInfo();
                    EdgeColorInfo middleSum4 = new EdgeColorInfo();
                    ArgbColor argb = new ArgbColor();
                    int x;
                    boolean first;
                    int c1;
                    int c2;
                    // Horizontal case: every second pixel of the top row feeds middleSum1 and of
                    // the bottom row feeds middleSum4. A 128-wide thumbnail gives 64 pairs (x = 1,
                    // 3, ..., 127).
                    if (!isVertical) {
                        for (x = 1; x < width; x += 2) {
                            first = x == 1;
                            c1 = thumb.getPixel(x, 0);
                            argb.setColor(c1);
                            accumulateSample(middleSum1, c1, argb, first);
                            c2 = thumb.getPixel(x, height - 1);
                            argb.setColor(c2);
                            accumulateSample(middleSum4, c2, argb, first);
                            count++;
                            // The cap is reached only when downscaling fell back to the full-size
                            // bitmap; it allows at most 301 sample pairs.
                            if (count > 300) {
                                break;
                            }
                        }
                    } else {
                        // Vertical case: the same sampling, down the left and right columns.
                        int y = 1;
                        while (y < height) {
                            first = y == 1;
                            c1 = thumb.getPixel(0, y);
                            argb.setColor(c1);
                            accumulateSample(middleSum1, c1, argb, first);
                            c2 = thumb.getPixel(width - 1, y);
                            argb.setColor(c2);
                            accumulateSample(middleSum4, c2, argb, first);
                            count++;
                            if (count > 300) {
                                break;
                            }
                            y += 2;
                        }
                    }
                    if (count > 0) {
                        int best1 = -1;
                        int bestCount1 = 0;
                        for (int b = 0; b < 8; b++) {
                            int n1 = middleSum1.bucketCounts[b];
                            // The >= makes ties go to the later, brighter bucket; for example,
                            // counts of 20 in buckets 2 and 5 pick bucket 5.
                            if (n1 >= bestCount1 && n1 > 0) {
                                best1 = b;
                                bestCount1 = n1;
                            }
                        }
                        if (best1 >= 0 && bestCount1 > 0) {
                            ColorSum s = middleSum1.buckets[best1];
                            // Each channel of the chosen bucket is averaged over its own count and
                            // made fully opaque.
                            argb.set((int) s.sumRed / bestCount1, (int) s.sumGreen / bestCount1, (int) s.sumBlue / bestCount1, 255);
                            middleSum1.primaryColor = argb.toColor();
                        }
                        int best2 = -1;
                        int bestCount2 = 0;
                        for (int b2 = 0; b2 < 8; b2++) {
                            int n = middleSum4.bucketCounts[b2];
                            if (n >= bestCount2 && n > 0) {
                                bestCount2 = n;
                                best2 = b2;
                            }
                        }
                        if (best2 >= 0 && bestCount2 > 0) {
                            ColorSum s2 = middleSum4.buckets[best2];
                            argb.set((int) s2.sumRed / bestCount2, (int) s2.sumGreen / bestCount2, (int) s2.sumBlue / bestCount2, 255);
                            middleSum4.primaryColor = argb.toColor();
                        }
                        // These values become the final colors for AUTO and AUTO_2; the AUTO_3 and
                        // AUTO_4 builders below may overwrite them.
                        result.primaryColor = middleSum1.primaryColor;
                        result.secondaryColor = middleSum4.primaryColor;
                        // AUTO_3 keeps only blurred strips of the top and bottom edges, while
                        // AUTO_4 keeps the whole blurred thumbnail.
                        if (backMode == BackColorMode.AUTO_3) {
                            result.background = buildBlurredEdges(context, result, thumb);
                        }
                        else if (backMode == BackColorMode.AUTO_4) {
                            result.background = buildBlurredBackground(context, result, thumb);
                        }
                        return result;
                    }
                }
            } catch (Exception e3) {
            }
        }
        return null;
    }

    /**
     * Splits each edge into segments of blended samples, sorts the segments by luminance, and
     * blends them into one color per edge. The result keeps ready false.
     */
    private static EdgeColorInfo analyzeAveraged(Context context, Bitmap bitmap, boolean isVertical) {

        if (bitmap != null) {
            EdgeColorInfo edgeColorInfo = null;
            try {
                Bitmap thumb = downscaleForAnalysis(bitmap);
                if (thumb != null) {
                    EdgeColorInfo colorInfo = new EdgeColorInfo();
                    colorInfo.ready = false;
                    colorInfo.horizontal = isVertical;
                    int width = thumb.getWidth();
                    int height = thumb.getHeight();
                    if (width <= 0 || height <= 0 || width <= 1 || height <= 1) {
                        return null;
                    } else {
                        List<EdgeColorInfo> edgeSamplesA = new ArrayList<>();
                        List<EdgeColorInfo> edgeSamplesOther = new ArrayList<>();

                        EdgeColorInfo sampleA = new EdgeColorInfo();
                        EdgeColorInfo basea = new EdgeColorInfo();

                        int column = 0;
                        int count;
                        int h;
                        if (!isVertical) {
                            // Segment length in samples. For a 128-wide thumbnail count is 12: the
                            // first segment holds x = 1..23 (12 samples) and four more hold 13
                            // samples each, so 5 segments in all.
                            count = (width / 2) / 5;
                            if (count < 1) {
                                count = 1;
                            }

                            sampleA.primaryColor = thumb.getPixel(1, 0);
                            edgeSamplesA.add(sampleA);

                            basea.primaryColor = thumb.getPixel(1, height - 1);
                            edgeSamplesOther.add(basea);
                            h = 1;

                            // Blend every second pixel into the current segment; start a new segment every "count" steps.
                            for (int i = 3; i < width; i += 2) {
                                // h starts at 1 because the seed pixel already counts as the
                                // segment's first sample.
                                h++;
                                if (h > count) {
                                    h = 0;
                                    sampleA = new EdgeColorInfo();
                                    basea = new EdgeColorInfo();
                                    edgeSamplesA.add(sampleA);
                                    edgeSamplesOther.add(basea);
                                }

                                sampleA.primaryColor = ColorUtils.blendColors(sampleA.primaryColor, thumb.getPixel(i, 0), 0.5F);
                                basea.primaryColor = ColorUtils.blendColors(basea.primaryColor, thumb.getPixel(i, height - 1), 0.5F);

                                ++column;
                                if (column > 300) {
                                    break;
                                }
                            }
                        } else {
                            // Vertical segment length, for example 19 for a thumbnail 192 high.
                            h = height / 2 / 5;

                            sampleA.primaryColor = thumb.getPixel(1, 0);
                            edgeSamplesA.add(sampleA);

                            basea.primaryColor = thumb.getPixel(width - 1, 1);
                            edgeSamplesOther.add(basea);
                            int counta = 1;

                            for (int j = 3; j < height; j += 2) {
                                counta++;
                                if (counta > h) {
                                    counta = 0;
                                    sampleA = new EdgeColorInfo();
                                    basea = new EdgeColorInfo();
                                    edgeSamplesA.add(sampleA);
                                    edgeSamplesOther.add(basea);
                                }

                                sampleA.primaryColor = ColorUtils.blendColors(sampleA.primaryColor, thumb.getPixel(0, j), 0.5F);
                                basea.primaryColor = ColorUtils.blendColors(basea.primaryColor, thumb.getPixel(width - 1, j), 0.5F);

                                ++column;
                                if (column > 300) {
                                    break;
                                }
                            }

                            // Keeps count equal to the segment length, so the trimming test below
                            // works the same way for both directions.
                            count = h;
                        }

                        // After sorting, index 0 is the brightest segment and the last index is
                        // the darkest.
                        sortByLuminance(edgeSamplesA);
                        sortByLuminance(edgeSamplesOther);

                        // Drop the brightest and the darkest segment.
                        if (edgeSamplesA.size() >= count && edgeSamplesA.size() >= 3) {
                            edgeSamplesA.remove(edgeSamplesA.size() - 1);
                            edgeSamplesA.remove(0);
                        }

                        if (edgeSamplesOther.size() >= count && edgeSamplesOther.size() >= 3) {
                            edgeSamplesOther.remove(edgeSamplesOther.size() - 1);
                            edgeSamplesOther.remove(0);
                        }

                        if (!edgeSamplesA.isEmpty()) {
                            sampleA = new EdgeColorInfo();
                            // The darkest segment seeds the blend. Because each step blends the
                            // running color with the next segment at ratio 0.5, later segments
                            // weigh more than earlier ones.
                            sampleA.primaryColor = edgeSamplesA.get(edgeSamplesA.size() - 1).primaryColor;

                            basea = new EdgeColorInfo();
                            basea.primaryColor = edgeSamplesOther.get(edgeSamplesA.size() - 1).primaryColor;

                            for (int k = 1; k < edgeSamplesA.size(); k++) {
                                sampleA.primaryColor = ColorUtils.blendColors(sampleA.primaryColor, edgeSamplesA.get(k).primaryColor, 0.5F);
                                basea.primaryColor = ColorUtils.blendColors(basea.primaryColor, edgeSamplesOther.get(k).primaryColor, 0.5F);
                            }

                            // These blended colors are the values returned; the per-channel totals
                            // computed next do not change colorInfo.
                            colorInfo.primaryColor = sampleA.primaryColor;
                            colorInfo.secondaryColor = basea.primaryColor;

                            long totalA_R = 0;
                            long totalA_G = 0;
                            long totalA_B = 0;

                            long totalBasea_R = 0;
                            long totalBasea_G = 0;
                            long totalBasea_B = 0;

                            ArgbColor argbColor = new ArgbColor();
                            for (int k = 1; k < edgeSamplesA.size(); k++) {
                                argbColor.setColor(edgeSamplesA.get(k).primaryColor);
                                totalA_R += argbColor.red;
                                totalA_G += argbColor.green;
                                totalA_B += argbColor.blue;

                                argbColor.setColor(edgeSamplesOther.get(k).primaryColor);
                                totalBasea_R += argbColor.red;
                                totalBasea_G += argbColor.green;
                                totalBasea_B += argbColor.blue;
                            }

                            count = edgeSamplesA.size();
                            argbColor.set((int) totalA_R / count, (int) totalA_G / count, (int) totalA_B / count, 255);
                            argbColor.set((int) totalBasea_R / count, (int) totalBasea_G / count, (int) totalBasea_B / count, 255);

                            edgeColorInfo = colorInfo;
                        }
                    }
                }
                // Stays null when the thumbnail had no segments or an exception was thrown inside
                // the try.
                return edgeColorInfo;
            } catch (Exception ignored) {
            }
        }
        return null;

    }

    /**
     * Scales the bitmap to 128 pixels wide, keeping the height between 30 and 192.
     */
    public static Bitmap downscaleForAnalysis(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int targetHeight = 192;
            // Narrow sources are stretched to a fixed 128 x 192 whatever their aspect.
            if (width < 128) {
                return scaleBitmap(bitmap, 128, 192);
            }
            // For example, 1000 x 3000 gives 384 and is clamped to 192, and 1000 x 100 gives 12
            // and is raised to 30.
            int scaledHeight = (int) (height * ((float) 128 / width));
            if (scaledHeight < 30) {
                targetHeight = 30;
            } else if (scaledHeight <= 192) {
                targetHeight = scaledHeight;
            }
            scaled = scaleBitmap(bitmap, 128, targetHeight);
        } catch (Exception ex) {
            // On failure the caller gets the original bitmap, so later sampling may run at full
            // size.
            return bitmap;
        }
        if (scaled == null) {
            return bitmap;
        }
        return scaled;
    }

    /**
     * The returned Point is the cached instance itself. Failed or zero-sized reads are not cached,
     * so the file is read again on the next call.
     */
    public static Point getCachedImageSize(Context context, String imagePath) {
        try {
            CachedSize cached = findCached(imagePath);
            if (cached != null) {
                return cached.size;
            }
            Point size = decodeSize(context, imagePath);
            if (size != null && size.x >= 1 && size.y >= 1) {
                cacheSize(imagePath, size);
                return size;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Clears without taking the list's lock.
     */
    public static void clearCache() {
        cache.clear();
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null) {
            try {
                drawable = new BitmapDrawable(context.getResources(), bitmap);

            } catch (Exception e) {
                return null;
            }
        }
        return drawable;
    }

    /**
     * First renders the drawable at its intrinsic size over backColor. If that gives nothing,
     * falls back to the bitmap of a BitmapDrawable.
     */
    public static Bitmap getBitmapFromDrawable(Context context, Drawable source, int backColor) {
        if (source != null) {
            try {
                Bitmap bitmap = renderDrawable(context, source, backColor);
                if (bitmap != null) {
                    return bitmap;
                }
                return getDrawableBitmap(context, source);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Plain resize with no pool.
     */
    public static Bitmap resizeBitmap(Context context, Bitmap src, int width, int height) {
        return resizeBitmapInto(context, null, src, width, height, false);
    }

    public static Bitmap resizeBitmapFiltered(Context context, Bitmap src, int width, int height, boolean filter) {
        return resizeBitmapInto(context, null, src, width, height, filter);
    }

    /**
     * Scales the whole source into a new bitmap of the requested size, reusing a bitmap from the
     * pool when one is given. The source config is kept.
     */
    public static Bitmap resizeBitmapInto(Context context, BitmapPool pool, Bitmap src, int width, int height, boolean filter) {
        Bitmap dst = null;
        if (src != null) {
            try {
                int w0 = src.getWidth();
                int h0 = src.getHeight();
                // Matching sizes return src itself rather than a copy, so the caller must not
                // treat the result as separately owned.
                if (w0 == width && h0 == height) {
                    dst = src;
                } else {
                    // The source rectangle is at least 1 x 1, so a zero-sized source still gives a
                    // valid rectangle.
                    Rect rect0 = new Rect(0, 0, w0 < 1 ? 1 : w0, h0 < 1 ? 1 : h0);
                    Rect rect1 = new Rect(0, 0, width, height);
                    dst = null;
                    if (pool != null) {
                        // A pool bitmap is tried first; createBitmap is the fallback when the pool
                        // has none.
                        dst = pool.get(width, height, src.getConfig());
                    }
                    if (dst == null) {
                        dst = Bitmap.createBitmap(width, height, src.getConfig());
                    }
                    if (dst == null) {
                        return null;
                    }
                    new Canvas(dst).drawBitmap(src, rect0, rect1, null);
                }
            } catch (Exception ignored) {
                return null;
            }
        }
        return dst;
    }

    /**
     * Scales with a matrix and no filtering. A null src throws inside the try and yields null.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        try {
            int w0 = src.getWidth();
            int h0 = src.getHeight();
            // Already at the target size: the same instance is returned.
            if (w0 == width && h0 == height) {
                return src;
            }
            final float widthRatio = (float) width / w0;
            final float heightRatio = (float) height / h0;

            Matrix matrix = new Matrix();
            matrix.postScale(widthRatio, heightRatio);

            return Bitmap.createBitmap(src, 0, 0, w0, h0, matrix, false);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Same as resizeBitmap with no context.
     */
    public static Bitmap resizeBitmapSimple(Bitmap src, int width, int height, boolean z) {
        return resizeBitmapInto(null, null, src, width, height, z);

    }

    /**
     * Intentionally a no-op.
     */
    public static void recycleBitmap(Bitmap bitmap) {
    }

    /**
     * Returns false for a null bitmap, for an existing file when overWrite is false (after
     * touching it), and on OutOfMemoryError or FileNotFoundException; the outer catch turns other
     * exceptions into false.
     */
    public static boolean saveBitmap(Context context, String outputPath, Bitmap bitmap, boolean overWrite) {
        try {
            if (bitmap == null) {
                return false;
            }

            OutputStream os = null;

            try {
                if (!overWrite && new File(outputPath).exists()) {

                    SafFileUtils.touchFile(context, outputPath);

                    if (!overWrite) {
                        return false;
                    }
                }

                // The output entry is created before its stream is opened.
                SafFileUtils.ensureExists(context, outputPath);

                os = SafFileUtils.openOutputStream2(context, outputPath);

                try (BufferedOutputStream outputStream = new BufferedOutputStream(os)) {

                    // The format follows the extension: ".png" gives PNG and anything else JPEG,
                    // both at quality 100.
                    if (ViewUtils.endsWith(outputPath, ".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }

                    try {
                        outputStream.flush();
                    } catch (Exception ex) {
                    }
                }
                return true;

            } catch (OutOfMemoryError | FileNotFoundException ex2) {
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (OutOfMemoryError | FileNotFoundException ex2) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A BitmapDrawable yields its own bitmap, which is shared and not copied. Other drawables are
     * drawn into a new bitmap of their intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }
        } catch (Exception ex) {
        }
        try {
            Bitmap bitmap;
            // Drawables with no intrinsic size, such as a plain color, are drawn into a 1 x 1
            // bitmap.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BitmapConfigHelper.getConfig());
            } else {
                bitmap = Bitmap.createBitmap(1, 1, BitmapConfigHelper.getConfig());
            }
            Canvas canvas = new Canvas(bitmap);
            // The drawable's bounds are changed to the bitmap size and are not restored
            // afterwards.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawColor(0);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Extracts a bitmap the same way analyzeDrawable does and returns its color from
     * getDominantColorString, or "" when there is no bitmap or an error occurs.
     */
    public static String getDominantColorOf(Drawable drawable, boolean quantize) {
        if (drawable != null) {
            Bitmap bitmap = null;
            try {
                if (drawable instanceof GifDrawable) {
                    bitmap = ((GifDrawable) drawable).getFirstFrame();
                }
            } catch (Exception ex) {
            }
            try {
                if (bitmap == null && (drawable instanceof BitmapDrawable)) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            } catch (Exception e) {
            }
            try {
                return getDominantColorString(bitmap, quantize);
            } catch (Exception e2) {
                return "";
            }
        }
        return "";
    }

    public static String getDominantColorString(Bitmap src, boolean quantize) {
        if (src != null) {
            try {
                int width = src.getWidth();
                int height = src.getHeight();
                // An image with width or height of at least 20 is still sampled on row 5. A height
                // of 5 or less, or a width under 20, makes getPixel throw, and the catch answers
                // "".
                if (width < 20 && height < 20) {
                    return "";
                }
                // For a width of 100 this first blends pixels 10 and 90 on row 5.
                int color = ColorUtils.blendColors(src.getPixel(10, 5), src.getPixel(width - 10, 5), 0.5F);
                if (quantize) {
                    // Only the left half is sampled. For width 100 the pairs are x = 20 and 30,
                    // then 30 and 20, then 40 and 10.
                    for (int offset = 20; offset < width / 2; offset += 10) {
                        color = ColorUtils.blendColors(color, src.getPixel(offset, 5), 0.5F);
                        color = ColorUtils.blendColors(color, src.getPixel((width / 2) - offset, 5), 0.5F);
                    }
                } else {
                    // Without quantize, two more samples at a third and two thirds of the width
                    // are blended in, for example x = 33 and 66 for width 100.
                    color = ColorUtils.blendColors(color, src.getPixel(width / 3, 5), 0.5F);
                    color = ColorUtils.blendColors(color, src.getPixel((width * 2) / 3, 5), 0.5F);
                }
                return new ArgbColor().toHex(color);
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Filters the bitmap onto itself, so src is changed in place and the same instance is
     * returned. The Canvas constructor throws for an immutable bitmap; the catch then returns it
     * unchanged.
     */
    public static Bitmap desaturate(Bitmap src) {
        Bitmap dst = null;
        if (src != null) {
            dst = src;
            try {
                Canvas canvas = new Canvas(dst);
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.0f);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(src, 0.0f, 0.0f, paint);
            } catch (Exception e) {
            }
        }
        return dst;
    }

    /**
     * Produces a bitmap of the view's size from its background, trying a rendered copy first, then
     * a BitmapDrawable's bitmap, then a fill with defaultColor.
     */
    public static Bitmap getBackgroundBitmap(View view, int defaultColor) {
        if (view == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            Context context = view.getContext();
            Drawable background = view.getBackground();
            // A ColorDrawable has no intrinsic size, so rendering returns null here; the
            // BitmapDrawable cast then fails too, and the view-sized fill below is used.
            bitmap = renderDrawable(context, background, defaultColor);
            if (bitmap != null) {
                // The rendered bitmap has the drawable's intrinsic size and is stretched to the
                // view's size when they differ.
                if (!(bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight())) {
                    Bitmap bitmap3 = resizeBitmapSimple(bitmap, view.getWidth(), view.getHeight(), false);
                    recycleBitmap(bitmap);
                    bitmap = bitmap3;
                }
                return bitmap;
            }
            bitmap = getDrawableBitmap(context, background);
            if (bitmap != null) {
                if (bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight()) {
                    return bitmap;
                }
                Bitmap newBitmap = resizeBitmapSimple(bitmap, view.getWidth(), view.getHeight(), false);
                return newBitmap;
            }
        } catch (Exception e) {
        }
        // No usable background: fill a view-sized bitmap with the default color.
        if (bitmap == null) {
            try {
                // A view of zero width or height makes createBitmap throw, which answers null.
                Bitmap filled = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapConfigHelper.getConfig());
                new Canvas(filled).drawColor(defaultColor);
                return filled;
            } catch (Exception e2) {
                return null;
            }
        }
        return null;
    }

    /**
     * Height of the slices a very tall image is split into, or 0 when it needs no split.
     */
    public static int getSubsampleSize(Point size) {
        try {
            if (size == null) {
                return 0;
            }
            if (!isLargeEnough(size)) {
                return 0;
            }
            // Example: a 1200 x 30000 image (ratio 25 and 144,000,000 bytes) passes isLargeEnough.
            // With 1200 below 2048 it enters here because 30000 is at least 8192.
            if (size.x >= 2048 || size.y >= 8192) {
                int mSubsampleSize = size.x * 20;
                // For 1200 wide the slice starts at 24000 rows. 1200 * 24000 = 28,800,000 exceeds
                // the limit, so the height becomes 14680064 / 1200 = 12233.
                if (size.x * mSubsampleSize > 14680064) {
                    mSubsampleSize = 14680064 / size.x;
                }
                int mCutPoints = mSubsampleSize;
                // A negative value is replaced by 1 so that the division below cannot take a
                // negative divisor.
                if (mCutPoints < 0) {
                    mCutPoints = 1;
                }
                // A split is reported only when at least two whole slices fit. 30000 / 12233 = 2
                // returns 12233, while a height of 14000 gives 1 and returns 0.
                int mStartPoint = size.y / mCutPoints;
                if (mStartPoint > 1) {
                    return mCutPoints;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Tells whether the bottom width is much narrower than the top width, with the threshold set
     * by the memory tier. Widths below 1 are treated as 1.
     */
    public static boolean isExtremeRatio(float topWidth, float bottomWidth) {
        float aw = topWidth;
        if (aw < 1.0f) {
            aw = 1.0f;
        }
        float bw = bottomWidth;
        if (bw < 1.0f) {
            bw = 1.0f;
        }
        // The gap is (100 * bw / aw) - 100, for example -20 for top 1000 and bottom 800. When
        // ViewUtils.abs of it is at most 5 the widths count as equal.
        if (ViewUtils.abs((100.0f * bw) / aw - 100.0f) <= 5.0f) {
            return false;
        }
        MemoryTier tier = MyApp.settings.getMemoryTier();
        float f = 0.85f;
        if (tier == MemoryTier.LOW) {
            f = 0.65000004f;
        }

        // The threshold is 0.85, about 0.65 for LOW, and 1.05 for HIGH. For 1000 over 800 the
        // ratio 0.8 is true except on LOW. On HIGH any bottom more than 5 percent narrower is
        // true, while a wider bottom never is.
        return (bw / aw) < (tier == MemoryTier.HIGH ? f + 0.2f : f);
    }

    public static boolean isExtremeRatioReversed(float topWidth, float bottomWidth) {
        return isExtremeRatio(bottomWidth, topWidth);
    }

    /**
     * True when the top width exceeds the bottom width times 0.75, 0.55 for a LOW CPU tier or 0.95
     * for HIGH. For top 700 and bottom 1000: 700 > 750 is false by default, but 700 > 550 is true
     * on LOW.
     */
    public static boolean isRatioBeyondLimit(float topWidth, float bottomWidth) {
        CpuTier tier = MyApp.settings.getCpuTier();
        float f = 0.75f;
        if (tier == CpuTier.LOW) {
            f = 0.55f;
        }

        return isGreaterThanScaled(topWidth, bottomWidth, tier == CpuTier.HIGH ? f + 0.2f : f);
    }

    public static boolean isGreaterThanScaled(float a, float b, float scale) {
        return a > b * scale;
    }

    public static boolean isRatioBeyondLimitReversed(float topWidth, float bottomWidth) {
        return isRatioBeyondLimit(bottomWidth, topWidth);
    }

    /**
     * Reads the size through the shared cache; an unreadable size gives false through
     * isLargeEnough's null check.
     */
    public static boolean isLargeImage(Context context, String path) {
        try {
            return isLargeEnough(getImageSize(context, path));
        } catch (Exception e) {
            return false;

        }
    }

    /**
     * True for tall images (height at least 5x width) whose ARGB pixels take 56 MB or more.
     */
    public static boolean isLargeEnough(Point size) {
        boolean ret = false;
        if (size == null) {
            return false;
        }
        try {
            // Height must be at least five times the width; for example, 1000 x 4999 fails here
            // however large it is.
            if (pointRatio(size) < 5.0F) {
                return false;
            }
            // At 4 bytes per pixel the bound means at least 14,680,064 pixels, for example 1200 x
            // 14000 (67,200,000 bytes) passes.
            if (((long) (size.x * size.y)) * 4 >= 58720256) {
                ret = true;
            }
            return ret;
        } catch (Exception e) {
            return false;

        }
    }

    /**
     * For example, 1.1 itself is not wide, while 1.2 is.
     */
    public static boolean isWide(float aspectRatio) {
        return aspectRatio > 1.1F;
    }

    /**
     * True when L is below 0.6.
     */
    public static boolean isDim(float L) {
        return L < 0.6f;
    }

    /**
     * True when either side reaches size; a 500 x 1200 point is larger than 1000 because its
     * height is.
     */
    public static boolean isLargerThan(Point point, int size) {
        boolean ret = false;
        if (point == null) {
            return false;
        }
        try {
            // Null or failing input answers false; otherwise only both sides below size give
            // false.
            if (!(point.x < size && point.y < size)) {
                ret = true;
            }
            return ret;
        } catch (Exception e) {
            return false;

        }
    }

    /**
     * Reads through the cache; the default timeout argument is 2000.
     */
    public static Point getImageSize(Context context, String path) {
        return getImageSizeWithTimeout(context, path, 2000);
    }

    /**
     * All errors give null.
     */
    public static Point getImageSizeWithTimeout(Context context, String path, long timeout) {
        try {
            return getCachedImageSize(context, path);
        } catch (Exception ex) {
            return null;

        }

    }

    /**
     * Picks a decoder by extension. TIFF, JP2, SVG, AVIF and PSD use their own readers, whose
     * results are returned as is. Other formats read only the header through BitmapFactory.
     */
    public static Point decodeSize(Context context, String path) {
        try {
            FileType type = FileType.typeOfImageExt(path, true);
            if (type == FileType.TIFF) {
                return TiffDecoder.readSize(context, path);
            } else if (type == FileType.JP2) {
                return Jp2Decoder.readSize(context, path);
            } else if (type == FileType.SVG) {
                return SvgImageLoader.decodeSize(context, path);

            } else if (type == FileType.AVIF) {
                return AvifDecoder.getAvifSize(context, path);
            } else if (type == FileType.PSD) {
                return PsdDecoder.readSize(context, path);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // On failure BitmapFactory leaves the sizes non-positive, so this gives null.
                if (options.outWidth >= 1 && options.outHeight >= 1) {
                    return new Point(options.outWidth, options.outHeight);
                }
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Renders the view into a new bitmap of its current size over its background or opaque white
     * (-1). A view with zero size gives null.
     */
    public static Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapConfigHelper.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Drawable drawable = view.getBackground();
            // The background is drawn with whatever bounds it already has.
            if (drawable != null) {
                drawable.draw(canvas);
            } else {
                canvas.drawColor(-1);
            }
            view.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Per-channel sums kept as long so that many samples cannot overflow an int.
     */
    private static class ColorSum {
        public long sumRed;
        public long sumGreen;
        public long sumBlue;

        private ColorSum() {
            this.sumRed = 0;
            this.sumGreen = 0;
            this.sumBlue = 0;
        }
    }

    /**
     * Builds a 200 x 4 drawable from the blurred top and bottom edges of the thumbnail. The edge
     * colors are then taken from that drawable.
     */
    private static Drawable buildBlurredEdges(Context context, EdgeColorInfo info, Bitmap bitmap) {
        if (context == null) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        try {
            int BLUR_RADIUS = 20;
            int EDGE_SIZE = 200;
            // Forces a 200 x 200 square whatever the thumbnail's aspect.
            Bitmap thumb = scaleBitmap(bitmap, EDGE_SIZE, EDGE_SIZE);
            if (thumb == null) {
                return null;
            }
            thumb = BitmapBlur.blur(thumb, BLUR_RADIUS);
            // Two-row strips: rows 0-1 and rows 198-199, the last two rows of the 200-row square.
            Bitmap topPart = Bitmap.createBitmap(thumb, 0, 0, EDGE_SIZE, 2);
            Bitmap bottomPart = Bitmap.createBitmap(thumb, 0, 198, EDGE_SIZE, 2);
            Bitmap blurredTop = BitmapBlur.blur(topPart, BLUR_RADIUS);
            Bitmap blurredBottom = BitmapBlur.blur(bottomPart, BLUR_RADIUS);
            // The combined bitmap is 200 wide and twice a strip's height; the top strip fills its
            // upper half and the bottom strip its lower half.
            Bitmap combined = Bitmap.createBitmap(blurredTop.getWidth(), blurredTop.getHeight() * 2, thumb.getConfig());
            if (combined == null) {
                return null;
            }
            Canvas cv = new Canvas(combined);
            // The source rectangle is one pixel short in each direction, so each strip is drawn
            // from 199 x 1 pixels stretched to 200 x 2.
            Rect src = new Rect(0, 0, blurredTop.getWidth() - 1, blurredTop.getHeight() - 1);
            int w = combined.getWidth();
            int h = combined.getHeight();
            cv.drawBitmap(blurredTop, src, new Rect(0, 0, w, h / 2), null);
            cv.drawBitmap(blurredBottom, src, new Rect(0, h / 2, w, h), null);
            // Row 0 is the top strip and the last row the bottom strip. A 0 result means
            // averageRowColor failed, so the bucketed color is kept.
            int topColor = averageRowColor(combined, 0);
            if (topColor != 0) {
                info.primaryColor = topColor;
            }
            int bottomColor = averageRowColor(combined, combined.getHeight() - 1);
            if (bottomColor != 0) {
                info.secondaryColor = bottomColor;
            }
            return new BitmapDrawable(context.getResources(), combined);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same flow as buildBlurredEdges, but with a stronger blur and the whole 200 x 200 blurred
     * square returned as the background.
     */
    private static Drawable buildBlurredBackground(Context context, EdgeColorInfo info, Bitmap bitmap) {
        if (context == null) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        try {
            int BLUR_RADIUS = 40;
            int EDGE_SIZE = 200;
            Bitmap thumb = scaleBitmap(bitmap, EDGE_SIZE, EDGE_SIZE);
            if (thumb == null) {
                return null;
            }
            thumb = BitmapBlur.blur(thumb, BLUR_RADIUS);
            if (thumb == null) {
                return null;
            }
            int topColor = averageRowColor(thumb, 0);
            if (topColor != 0) {
                info.primaryColor = topColor;
            }
            int bottomColor = averageRowColor(thumb, thumb.getHeight() - 1);
            if (bottomColor != 0) {
                info.secondaryColor = bottomColor;
            }
            return new BitmapDrawable(context.getResources(), thumb);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Averages every second pixel of one row into an opaque color, for example 100 samples for a
     * 200-wide bitmap. Returns 0 on failure.
     */
    private static int averageRowColor(Bitmap bitmap, int row) {
        if (bitmap == null) {
            return 0;
        }
        try {
            ColorSum sum = new ColorSum();
            int width = bitmap.getWidth();
            int count = 0;
            ArgbColor argb = new ArgbColor();
            for (int x = 0; x < width; x += 2) {
                argb.setColor(bitmap.getPixel(x, row));
                sum.sumRed += argb.red;
                sum.sumGreen += argb.green;
                sum.sumBlue += argb.blue;
                count++;
            }
            if (count > 0) {
                argb.set((int) sum.sumRed / count, (int) sum.sumGreen / count, (int) sum.sumBlue / count, 255);
                return argb.toColor();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Result of getOrientation.
     */
    public enum Orientation {
        NONE, VERT, HORZ
    }

    /**
     * Result of edge analysis, also used as the per-segment and per-edge accumulator inside the
     * two analysis paths.
     */
    public static class EdgeColorInfo {
        public int primaryColor;
        public int secondaryColor;
        public boolean horizontal;
        public boolean ready;

        /**
         * Set by sortByLuminance and read by quickSort.
         */
        public float luminance;
        public Drawable background;

        /**
         * Eight buckets indexed by colorBucket: summed channels, a running blended color and a
         * sample count for each.
         */
        public ColorSum[] buckets;
        public int[] bucketColors;
        public int[] bucketCounts;
        private final int BUCKET_COUNT = 8;

        public EdgeColorInfo() {
            primaryColor = 0;
            secondaryColor = 0;
            horizontal = false;
            ready = false;

            luminance = 0;

            background = null;
            buckets = new ColorSum[BUCKET_COUNT];

            bucketColors = new int[BUCKET_COUNT];
            bucketCounts = new int[BUCKET_COUNT];

            Arrays.fill(bucketColors, 0);
            Arrays.fill(bucketCounts, 0);

            for (int i = 0; i < BUCKET_COUNT; i++) {
                buckets[i] = new ColorSum();
            }
        }
    }


    /**
     * One entry of the size cache; the path is compared case-insensitively.
     */
    public static class CachedSize {
        public Point size;
        public String path;

        public CachedSize(String path, Point value) {
            // Copies the coordinates, so later changes to the caller's Point do not reach the
            // cache.
            this.size = new Point();
            this.path = path;

            this.size.x = value.x;
            this.size.y = value.y;
        }
    }

    /**
     * Height over width, with both sides raised to at least 1; for example, 100 x 500 gives 5.0.
     */
    public static float scaleRatio(int width, int height) {
        if (height < 1) {
            height = 1;
        }
        if (width < 1) {
            width = 1;
        }
        return ((float) height) / ((float) width);
    }

    /**
     * A null size counts as square, ratio 1.0.
     */
    public static float pointRatio(Point size) {
        if (size == null) {
            return 1.0F;
        }
        return scaleRatio(size.x, size.y);
    }

    /**
     * HORZ when the width is at least twice the height, VERT when the height is at least twice the
     * width, else NONE. A 2000 x 1000 size is HORZ, and 0 x 0 is also HORZ because 0 >= 0.
     */
    public static Orientation getOrientation(Point size) {
        try {
            if (size == null) {
                return Orientation.NONE;
            }
            int x = size.x;
            int y = size.y;
            if (x >= y * 2) {
                return Orientation.HORZ;
            }
            if (y >= x * 2) {
                return Orientation.VERT;
            }
            return Orientation.NONE;
        } catch (Exception ex) {
            return Orientation.NONE;
        }
    }

    /**
     * A name, an index and a detail string; toString joins them on three lines.
     */
    public static class AnalysisResult {
        public String name;
        public int index;
        public String detail;

        public AnalysisResult(String name, int index, String detail) {
            this.name = name;
            this.index = index;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return name + "\n" + this.index + "\n" + this.detail;
        }
    }

    private static CachedSize findCached(String path) {
        try {
            // The lookup and the get happen under one lock, so the index stays valid between them.
            synchronized (cache) {
                int index = indexOfCached(path);
                if (index >= 0) {
                    return cache.get(index);
                }
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

    }

    private static void cacheSize(String path, Point size) {
        try {
            putCache(new CachedSize(path, size));
        } catch (Exception ex) {
        }

    }

    /**
     * Adds or replaces the entry for a path. A replaced entry moves to the end, so it is evicted
     * last.
     */
    private static void putCache(CachedSize entry) {
        try {
            synchronized (cache) {
                int pos = indexOfCached(entry.path);
                if (pos >= 0) {
                    cache.remove(pos);
                }
                cache.add(entry);
                // Removes the oldest entries from the front until 256 remain.
                if (cache.size() > 256) {
                    while (cache.size() > 256) {
                        cache.remove(0);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Linear case-insensitive search; callers hold the cache lock. Returns -1 when not found.
     */
    private static int indexOfCached(String path) {
        try {
            for (int i = 0; i < cache.size(); i++) {
                if (cache.get(i).path.equalsIgnoreCase(path)) {
                    return i;
                }
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Computes each entry's luminance from its primaryColor, then sorts brightest first.
     */
    private static void sortByLuminance(List<EdgeColorInfo> list) {
        for (EdgeColorInfo info : list) {
            info.luminance = ColorUtils.getSquaredLuminance(info.primaryColor);
        }
        sortByEdge(list);
    }

    /**
     * An empty list passes -1 as the right index and returns at once.
     */
    private static void sortByEdge(List<EdgeColorInfo> list) {
        quickSort(list, 0, list.size() - 1);
    }

    /**
     * Sorts by luminance, brightest first.
     */
    private static void quickSort(List<EdgeColorInfo> list, int leftIndex, int rightIndex) {
        // In-place quicksort in descending order with a middle pivot; entries of equal luminance
        // may end in any order.
        if (list == null || leftIndex >= rightIndex) {
            return;
        }
        int i = leftIndex;
        int j = rightIndex;
        float pivot = list.get(((rightIndex - leftIndex) / 2) + leftIndex).luminance;
        while (i <= j) {
            while (list.get(i).luminance > pivot) {
                i++;
            }
            while (list.get(j).luminance < pivot) {
                j--;
            }
            // Swaps and advances both indices, which ensures the partition loop ends even when
            // values equal the pivot.
            if (i <= j) {
                EdgeColorInfo temp = list.get(i);
                list.set(i, list.get(j));
                list.set(j, temp);
                i++;
                j--;
            }
        }
        if (leftIndex < j) {
            quickSort(list, leftIndex, j);
        }
        if (rightIndex > i) {
            quickSort(list, i, rightIndex);
        }
    }

    /**
     * The bucket is the gray level divided by 32, clamped to 0..7; for example, a level of 100
     * gives 3.
     */
    public static int colorBucket(int color) {
        int level = (int) (ColorUtils.getGrayLevel(color) / 32.0F);
        if (level >= 8) {
            level = 7;
        }
        if (level < 0) {
            return 0;
        }
        return level;
    }

    /**
     * argb must already hold color, because its channels are summed while color picks the bucket.
     */
    private static void accumulateSample(EdgeColorInfo info, int color, ArgbColor argb, boolean firstSample) {
        try {
            int bucket = colorBucket(color);
            ColorSum sum = info.buckets[bucket];
            sum.sumRed += argb.red;
            sum.sumGreen += argb.green;
            sum.sumBlue += argb.blue;
            info.bucketCounts[bucket] = info.bucketCounts[bucket] + 1;
            // The first sample seeds the bucket color and primaryColor; later samples are blended
            // in at ratio 0.5.
            if (firstSample) {
                info.bucketColors[bucket] = color;
                info.primaryColor = color;
                return;
            }
            int[] colors = info.bucketColors;
            colors[bucket] = ColorUtils.blendColors(colors[bucket], color, 0.5f);
            info.primaryColor = ColorUtils.blendColors(info.primaryColor, color, 0.5f);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the drawable at its intrinsic size over a solid background, then restores its bounds
     * so the caller's layout is left alone.
     */
    private static Bitmap drawWithBackground(Context context, Drawable drawable, int background) {
        if (drawable == null) {
            return null;
        }
        try {
            // A drawable without an intrinsic size (-1) makes createBitmap throw, and the result
            // is null.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BitmapConfigHelper.getConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(background);
            Rect old = drawable.copyBounds();
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            drawable.setBounds(old);
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A negative id or a null context returns null without a lookup.
     */
    public static Drawable loadDrawable(Context context, int drawableId) {
        if (context == null || drawableId < 0) {
            return null;
        }
        try {
            return AppCompatResources.getDrawable(context, drawableId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wrapper that turns any failure of drawWithBackground into null.
     */
    private static Bitmap renderDrawable(Context context, Drawable source, int backColor) {
        if (source == null) {
            return null;
        }
        try {
            Bitmap dst = drawWithBackground(context, source, backColor);
            if (dst != null) {
                return dst;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Only a BitmapDrawable yields a bitmap; other types fail the cast and give null.
     */
    private static Bitmap getDrawableBitmap(Context context, Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }
        try {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (Exception e2) {
        }
        return bitmap;
    }

    /**
     * True for a folder of webtoon strips: among the first three images (by name) of the folder,
     * one is at least three times as tall as it is wide. Folders that cannot be listed, and
     * archives, are not webtoon folders.
     */
    public static boolean isWebtoonPath(Context context, String folder) {
        try {
            File dir = new File(folder);
            File[] files = dir.listFiles();
            if (files == null) return false;
            List<String> names = new ArrayList<>();
            for (File f : files) {
                if (f.isFile() && FileType.isImageType(FileType.typeOfImageExt(f.getName(), true))) {
                    names.add(f.getAbsolutePath());
                }
            }
            // Names are full paths sorted case-insensitively, so "first three" follows that order.
            java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < names.size() && i < 3; i++) {
                Point size = decodeSize(context, names.get(i));
                // An 800 x 2400 image qualifies, since 2400 = 800 * 3. Unreadable files still use
                // up one of the three tries.
                if (size != null && size.x > 0 && size.y >= size.x * 3) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** The image's size, read from the file (or the size cache); null when it cannot be read. */
    public static Point readImageSize(Context context, String path) {
        return getImageSize(context, path);
    }

    /** Height of the strips a very tall image is cut into, or 0 when it needs no cut. */
    public static int getSplitHeight(Point size) {
        // For example, 12233 for a 1200 x 30000 image and 0 for one of 1200 x 14000.
        return getSubsampleSize(size);
    }
}
