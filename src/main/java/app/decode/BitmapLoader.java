/*
 * Picks a decoder by file extension and adds a JPEG disk cache on top. loadCached first looks for
 * a recent cache file named after the source, mode and page. If it finds and decodes one, that
 * result is used; otherwise it decodes the source and writes the result back, except in THUMB_MODE
 * or ULTRA. Each static decode makes a new loader, whose openSource and open only check that the
 * path is non-empty and recent. decodePage then creates the matching BitmapDecoder subclass, opens
 * it on the same path and hands the page decode to it. A failure at any step gives null rather
 * than an exception.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import app.book.BookController;
import app.cache.CachePaths;
import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.remote.ViewUtils;

public class BitmapLoader {
    protected String path = "";
    protected int pageCount = 0;
    /**
     * Holds the decoder made by the last decodePage call; each call replaces it.
     */
    private BitmapDecoder decoder = null;

    public static Bitmap loadCached(Context context, String path, CacheConfig decodeMode, int pageIndex) {
        String cachePath = cachePath(context, path, decodeMode, pageIndex);
        if (SafFileUtils.isRecent(context, cachePath)) {
            // The cache file goes through the same decodeBitmap path, so its own name decides
            // which decoder reads it.
            Bitmap cached = decodeBitmap(context, cachePath, 0, 0, decodeMode, pageIndex);
            if (cached != null) {
                return cached;
            }
        }

        Bitmap bitmap = decodeBitmap(context, path, 0, 0, decodeMode, pageIndex);
        // Thumbnail and ULTRA results are returned without being written to the cache.
        if (bitmap != null &&
                decodeMode != CacheConfig.THUMB_MODE && 
                decodeMode != CacheConfig.ULTRA) {
            ThumbnailUtil.saveBitmap(context, cachePath, bitmap, false);
        }
        return bitmap;
    }

    public static Bitmap loadByFlag(Context context, String path, boolean thumbnail, int page) {
        return loadCached(context, path, CacheConfig.thumbFromDefault(thumbnail), page);
    }

    public static boolean isCached(Context context, String path, CacheConfig decodeMode, int pageIndex) {
        if (SafFileUtils.isRecent(context, cachePath(context, path, decodeMode, pageIndex))) {
            return true;
        }
        // A recent ULTRA-mode file for the same page also counts as cached for any requested mode.
        return SafFileUtils.isRecent(context, cachePath(context, path, CacheConfig.ULTRA, pageIndex));
    }

    public static Bitmap decodeBitmap(Context context, String path, int width, int height, CacheConfig decodeMode, int pageIndex) {
        try {
            // A fresh loader is made for each call, so no open state is shared between calls.
            BitmapLoader loader = new BitmapLoader();
            if (!loader.openSource(context, path)) {
                return null;
            }
            return loader.decodePage(context, pageIndex, width, height, decodeMode);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Bitmap decodeBitmapFlag(Context context, String path, int width, int height, boolean thumbnail, int pageIndex) {
        return decodeBitmap(context, path, width, height, CacheConfig.thumbFromDefault(thumbnail), pageIndex);
    }

    public static Bitmap decodeSquare(Context context, String path, int size, boolean thumbnail, int pageIndex) {
        return decodeBitmapFlag(context, path, size, size, thumbnail, pageIndex);
    }

    public static Bitmap decodeDefault(Context context, String path, boolean thumbnail, int pageIndex) {
        return decodeBitmapFlag(context, path, 0, 0, thumbnail, pageIndex);
    }

    public static String cachePath(Context context, String path, CacheConfig decodeMode, int pageIndex) {
        String dir = CachePaths.getDefaultCacheDir(context);
        String fileName = ViewUtils.combine(dir, ViewUtils.toFileName(path));
        // For THUMB_MODE and page 3 the suffix is "._thumb_mode_#3_.jpg". It is appended to the
        // file name built from the source path inside the default cache dir, and the result is
        // then mapped through CachePaths.getCachedPath.
        String modeName = "._" + decodeMode.name().toLowerCase() + "_#" + pageIndex + "_.jpg";
        return CachePaths.getCachedPath(context, fileName + modeName);
    }

    protected boolean open(Context context, String path) {
        if (path == null || path.isEmpty()) {
            reset();
            return false;
        }
        // Because the path is assigned first, isSameSource holds for any non-empty path, so
        // success rests on SafFileUtils.isRecentWithin with a zero window; the page count is then
        // 1 whatever the format.
        this.path = path;
        if (isSameSource(path) && SafFileUtils.isRecentWithin(context, path, 0)) {
            pageCount = 1;
            return true;
        }
        reset();
        return false;
    }

    public Bitmap decodePage(Context context, int pageIndex, int width, int height, CacheConfig decodeMode) {
        try {
            // The type comes from the path's extension; NONE means no decoder and a null result.
            FileType type = FileType.typeOfImageExt(path, true);
            if (type == FileType.NONE) {
                return null;
            }

            // The status text is cleared before decoding, so any message left afterwards comes
            // from this decode.
            BookController.statusText = "";

            if (type == FileType.JP2) {
                decoder = new Jp2Decoder();
            } else if (type == FileType.SVG) {
                decoder = new SvgImageLoader();
            } else if (type == FileType.PDF) {
                decoder = new PdfDecoder();
            } else if (type == FileType.TIFF) {
                decoder = new TiffDecoder();
            } else if (type == FileType.WEBP) {
                decoder = new WebpImageLoader();
            } else if (type == FileType.AVIF) {
                decoder = new AvifDecoder();
            } else if (type == FileType.PSD) {
                decoder = new PsdDecoder();
            } else {
                decoder = new BitmapDecoder2();
            }

            // The result of open is not checked; decodePage runs either way, and its result is
            // returned as is.
            decoder.open(context, path);
            return decoder.decodePage(context, pageIndex, width, height, decodeMode);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap decodePageFlag(Context context, int pageIndex, int width, int height, boolean thumbnail) {
        return decodePage(context, pageIndex, width, height, CacheConfig.thumbFromDefault(thumbnail));
    }

    public Bitmap decodePageMode(Context context, int pageIndex, CacheConfig decodeMode) {
        return decodePage(context, pageIndex, 0, 0, decodeMode);
    }

    public Bitmap decodePageSimple(Context context, int pageIndex, boolean thumbnail) {
        return decodePageFlag(context, pageIndex, 0, 0, thumbnail);
    }

    public boolean isSameSource(String value) {
        if (value == null || value.isEmpty() || path == null || path.isEmpty()) {
            return false;
        }
        return value.equalsIgnoreCase(path);
    }

    public void reset() {
        pageCount = 0;
        path = "";
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean openSource(Context context, String path) {
        try {
            if (path == null || path.isEmpty()) {
                reset();
                return false;
            }
            if (this.path != null && !this.path.isEmpty() &&
                    this.path.equalsIgnoreCase(path) &&
                    SafFileUtils.isRecentWithin(context, path, 0)) {
                return true;
            }
            return open(context, path);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("ncorrect")) {
                BookController.statusText = message;
            }
            reset();
            return false;
        }
    }

    /**
     * Follows the same flow as BitmapDecoder.saveToCache, except that the JPEG quality comes from
     * decodeMode.getPercent() and no cache eviction follows the write.
     */
    public boolean saveToCache(Context context, String outputPath, int pageIndex, CacheConfig decodeMode) {
        try {
            // A still-fresh cached file is only touched, not re-encoded
            if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout())) {
                SafFileUtils.setModified(context, outputPath, System.currentTimeMillis());
                return true;
            }

            // The page count is 1 after a successful open and 0 otherwise, so only page 0 of an
            // opened source can be saved.
            if (getPageCount() <= 0) {
                return false;
            }
            if (pageIndex < 0 || pageIndex >= getPageCount()) {
                return false;
            }

            // This goes back through decodePage, which makes a new decoder for the held path.
            Bitmap bitmap = decodePageMode(context, pageIndex, decodeMode);
            if (bitmap == null) {
                return false;
            }

            try (OutputStream os = SafFileUtils.openOutputStream2(context, outputPath);
                 BufferedOutputStream bos = new BufferedOutputStream(os)) {
                int format = decodeMode.getPercent();
                bitmap.compress(Bitmap.CompressFormat.JPEG, format, bos);
                try { bos.flush(); } catch (Exception ignored) {}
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

    /** Decodes the page at about width x height, in the set quality (or the thumbnail one). */
    public static Bitmap load(Context context, String path, int width, int height, boolean thumbnail, int page) {
        return decodeBitmap(context, path, width, height, CacheConfig.thumbFromDefault(thumbnail), page);
    }
}
