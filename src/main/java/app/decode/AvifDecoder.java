/*
 * Serves AVIF-named paths as a one-page source: opening records the path without reading the file,
 * and decoding loads it through SvgLoader as an SvgDrawable, renders it to a bitmap, then passes
 * it through the base class's applyMode and scaleToFit. The constructor and reset both hold the
 * page count at one, so page-range checks in the base class see a single valid page even before a
 * successful open.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.drawable.SvgDrawable;
import app.loader.SvgLoader;

public class AvifDecoder extends BitmapDecoder {

    public AvifDecoder() {
        pageCount = 1;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static Point getAvifSize(Context context, String path) {
        if (!isAvailable()) {
            return null;
        }
        if (!FileType.isAvifName(path)) {
            return null;
        }
        try {
            // The size comes from the drawable's intrinsic dimensions; a zero or negative side, or
            // any exception while loading, gives null.
            SvgDrawable drawable = SvgLoader.loadDrawable(path);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                return new Point(width, height);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public boolean openIfValid(Context context, String path) {
        if (!isAvailable()) {
            return false;
        }
        if (!FileType.isAvifName(path)) {
            reset();
            return false;
        }
        if (path == null || path.isEmpty()) {
            reset();
            return false;
        }
        // When the same path is already held and SafFileUtils still reports it recent, the current
        // state is kept.
        if (super.openIfValid(context, path)) {
            return true;
        }
        // Otherwise the decoder is cleared and the path is accepted with one page, without reading
        // the file; an unreadable file only shows up later as a null page from decodePage.
        reset();
        try {
            this.path = path;
            pageCount = 1;
            return true;
        } catch (Exception ignored) {
        }
        reset();
        return false;
    }

    @Override
    public Bitmap decodePage(Context context, int pageIndex, int width, int height, CacheConfig decodeMode) {
        if (!isAvailable()) {
            return null;
        }
        if (!FileType.isAvifName(path)) {
            return null;
        }
        getSettings().setMode(decodeMode);
        CacheConfig effectiveMode = getSettings().getMode();
        try {
            if (!SafFileUtils.isRecent(context, path)) {
                return null;
            }

            SvgDrawable drawable = SvgLoader.loadDrawable(path);
            Bitmap bitmap = drawable.render();
            if (bitmap == null) {
                return null;
            }
            bitmap = applyMode(bitmap, effectiveMode);
            return scaleToFit(context, bitmap, width, height, effectiveMode);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        pageCount = 1;
    }
}
