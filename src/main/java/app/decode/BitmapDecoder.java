/*
 * Base for page decoders: it tracks the open path and page count, lets subclasses decode one page
 * in a CacheConfig mode, and supplies shared post-processing and caching. Callers open a path
 * first; open reuses a still-current path or else calls openIfValid. Subclasses such as
 * AvifDecoder then pass a decoded page through applyMode and scaleToFit. saveToCache decodes a
 * page with no size bound and writes it as JPEG. The static text readers open a PdfTextDecoder and
 * normalise its output.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import app.book.BookController;
import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.remote.ContextHolder;

public abstract class BitmapDecoder {

    public static abstract class Callback {
    }

    protected final BitmapConfigHelper settings = new BitmapConfigHelper();
    public FileType format = FileType.NONE;
    protected String path = "";
    protected int pageCount = 0;
    protected long maxBytes = 256L * 1024L * 1024L;

    /**
     * The base version only records the mode and returns null, so a decoder that does not override
     * it yields no page.
     */
    public Bitmap decodePage(Context context, int pageIndex, int width, int height, CacheConfig decodeMode) {
        getSettings().setMode(decodeMode);
        return null;
    }

    /**
     * Width and height of 0 keep the doubling loop in scaleToFit from running, so only the sample
     * size from the settings can shrink the page.
     */
    public Bitmap decodePageMode(Context context, int pageIndex, CacheConfig decodeMode) {
        return decodePage(context, pageIndex, 0, 0, decodeMode);
    }

    /**
     * Matching ignores case; a null or empty value on either side never matches, so a reset
     * decoder matches nothing.
     */
    public boolean isSameSource(String sourcePath) {
        if (sourcePath == null || sourcePath.isEmpty() || path == null || path.isEmpty()) {
            return false;
        }
        return sourcePath.equalsIgnoreCase(path);
    }

    public void reset() {
        pageCount = 0;
        path = "";
    }

    public BitmapConfigHelper getSettings() {
        return settings;
    }

    public int getPageCount2() {
        return pageCount;
    }

    public String getText(Context context) {
        return getMetadata(context, null);
    }

    public String getMetadata(Context context, Callback callback) {
        return null;
    }

    public boolean open(Context context, String path) {
        try {
            if (path == null || path.isEmpty()) {
                reset();
                return false;
            }
            // Re-opening the path already held skips openIfValid when SafFileUtils still reports
            // it recent with a zero window.
            if (this.path != null && !this.path.isEmpty() && this.path.equalsIgnoreCase(path) &&
                    SafFileUtils.isRecentWithin(context, path, 0)) {
                return true;
            }
            return openIfValid(context, path);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message != null && message.contains("ncorrect")) {
                BookController.statusText = message;
            }
            reset();
            return false;
        }
    }

    /**
     * The base rule accepts only a path that is already held and still recent, so a fresh base
     * decoder opens nothing.
     */
    protected boolean openIfValid(Context context, String path) {
        if (path == null || path.isEmpty()) {
            reset();
            return false;
        }
        return isSameSource(path) && SafFileUtils.isRecentWithin(context, path, 0);
    }

    /**
     * The sample factor starts as the settings target's sample size, and the source is divided by
     * it. For sources over 8000 px on a side, and only when both bounds are over 100, it then
     * doubles until the result fits. For example, a 16000-wide source with maxWidth 2000 gives
     * factor 8 and width 2000.
     */
    public Bitmap scaleToFit(Context context, Bitmap bitmap, int maxWidth, int maxHeight, CacheConfig decodeMode) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int factor = 1;
        int targetW = width;
        int targetH = height;
        BitmapConfigHelper.SampleSpec target = getSettings().computeSampleSpec(width, height, decodeMode);
        if (target != null) {
            factor = target.sampleSize;
        }
        if (maxWidth > 100 && maxHeight > 100 &&
                (bitmap.getWidth() > 8000 || bitmap.getHeight() > 8000)) {
            // Doubles from the starting factor until both sides fit, e.g. a 9000x3000 bitmap into
            // 2000x2000 from factor 1 goes 2, 4, then 8, since 9000 > 8000 but not > 16000, giving
            // 1125x375.
            while (targetW > maxWidth * factor || targetH > maxHeight * factor) {
                factor *= 2;
            }
        }

        // Integer division truncates the new size, and a failed resize returns the unscaled bitmap
        // rather than null.
        if (factor != 1) {
            int scaledW = targetW / factor;
            int scaledH = targetH / factor;
            Bitmap scaled = ThumbnailUtil.resizeBitmapFiltered(context, bitmap, scaledW, scaledH, false);
            return scaled != null ? scaled : bitmap;
        }
        return bitmap;
    }

    public boolean saveToCache(Context context, String outputPath, int pageIndex, CacheConfig decodeMode) {
        try {
            getSettings().setMode(decodeMode);
            // A still-fresh cached file is only touched, not re-encoded
            if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout())) {
                SafFileUtils.setModified(context, outputPath, System.currentTimeMillis());
                return true;
            }
            // The page count is whatever open or setPageCount last set; an empty source or an
            // out-of-range index fails before any decoding.
            if (getPageCount2() <= 0) {
                return false;
            }
            if (pageIndex < 0 || pageIndex >= getPageCount2()) {
                return false;
            }
            // decodePageMode passes no size bound, so the cached copy is the whole decoded page
            // after sampling.
            Bitmap bitmap = decodePageMode(context, pageIndex, decodeMode);
            if (bitmap == null) {
                return false;
            }
            try (OutputStream os = SafFileUtils.openOutputStream2(context, outputPath);
                 BufferedOutputStream bos = new BufferedOutputStream(os)) {
                // The JPEG quality comes from the settings helper, not the mode, and
                // CacheManager.evictForPath is called for outputPath once the bitmap is written.
                int format = getSettings().getQualityPercent();
                bitmap.compress(Bitmap.CompressFormat.JPEG, format, bos);
                try { bos.flush(); } catch (Exception ignored) {}
                CacheManager.evictForPath(context, outputPath);
            }
        } catch (OutOfMemoryError ignored) {
            return false;
        } catch (FileNotFoundException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        } 
        return true;
    }

    public boolean saveDefault(Context context, String outputPath, CacheConfig decodeMode) {
        return saveToCache(context, outputPath, 0, decodeMode);
    }

    public void setPageCount(int value) {
        pageCount = value;
    }

    /**
     * Only THUMB_MODE crops the aspect; every mode goes through the huge-image downscale.
     */
    public static Bitmap applyMode(Bitmap source, CacheConfig decodeMode) {
        return limitAspect(source, decodeMode == CacheConfig.THUMB_MODE);
    }

    public static Bitmap limitAspect(Bitmap source, boolean cropAspect) {
        if (source == null) {
            return null;
        }
        // This static method has no context argument, so the downscale uses the one from
        // ContextHolder.
        Bitmap result = downscaleIfHuge(ContextHolder.getContext(), source);
        if (!cropAspect) {
            return result;
        }
        
        // Crops keep the top-left part: 1000x3000 becomes 1000x2000 and 3000x1000 becomes
        // 2000x1000. The two conditions cannot both hold, and a failed crop leaves the downscaled
        // bitmap.
        try {
            if (result.getHeight() > result.getWidth() * 2) {
                Bitmap cropped = Bitmap.createBitmap(result, 0, 0,
                                                    result.getWidth(), result.getWidth() * 2);
                if (cropped != null) {
                    return cropped;
                }
            }
            if (result.getWidth() > result.getHeight() * 2) {
                Bitmap cropped = Bitmap.createBitmap(result, 0, 0,
                                                    result.getHeight() * 2, result.getHeight());
                if (cropped != null) {
                    return cropped;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Bitmap downscaleIfHuge(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        
        try {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            
            // Halve images that exceed 4096 pixels in both dimensions
            if (srcWidth > 4096 && srcHeight > 4096) {
                // Halves only once: 9000x5000 becomes 4500x2500, 20000x20000 becomes 10000x10000,
                // and 9000x3000 is left as is.
                int halfWidth = srcWidth / 2;
                int halfHeight = srcHeight / 2;
                Bitmap downscaled = ThumbnailUtil.resizeBitmapFiltered(context, bitmap, halfWidth, halfHeight, false);
                return downscaled != null ? downscaled : bitmap;
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    public static String readText(Context context, String path) {
        return readTextOrNull(context, path, null);
    }

    public static String readTextOrNull(Context context, String path, Callback callbackFlag) {
        try {
            BitmapDecoder decoder = new PdfTextDecoder();
            // The result of open is not checked; text is read whether or not the open succeeded.
            decoder.open(context, path);
            String result = decoder.getText(context);
            // Null text stays null, while text that is blank after trimming becomes a single
            // space, so an empty document is told apart from a failure.
            if (result == null) {
                return null;
            }
            String trimmed = result.trim();
            if (trimmed.isEmpty()) {
                return " ";
            }
            return trimmed;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String readTextPage(Context context, String path, int pageIndex, int pageCount) {
        try {
            PdfTextDecoder decoder = new PdfTextDecoder();
            // A positive count is set on the decoder before open; 0 or less leaves its default.
            if (pageCount > 0) {
                decoder.setPageCount(pageCount);
            }
            decoder.open(context, path);
            String result = decoder.extractPageText(context, pageIndex);
            // Unlike readTextOrNull, both missing text and an exception give an empty string,
            // while blank text still gives a single space.
            if (result == null) {
                result = "";
            }
            String trimmed = result.trim();
            if (trimmed.isEmpty()) {
                return " ";
            }
            return trimmed;
        } catch (Exception ex) {
            return "";
        }
    }
}
