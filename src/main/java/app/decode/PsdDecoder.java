/*
 * Decodes Photoshop files as single-page images through PsdImage, and is available only where
 * PsdImage reports API 26 or later. openIfValid checks the file type and stores path without
 * reading the file. decodePage builds a new PsdImage from that path on each call, renders it, then
 * applies the mode and scales the result to the requested bounds. No decoded state is kept between
 * calls.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import app.catalog.FileType;
import image.psd.PsdImage;

public class PsdDecoder extends BitmapDecoder
{
    public PsdDecoder() {
        super();
        pageCount = 1;
    }

    public static android.graphics.Point readSize(android.content.Context context, String path) {
        // Files that are not PSD by type yield null without being opened.
        if (FileType.typeOf(path) != FileType.PSD) return null;
        try {
            PsdImage psd = new PsdImage(context, path, true);
            return new android.graphics.Point(psd.getWidth(), psd.getHeight());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAvailable() {
        return PsdImage.isApi26OrLater();
    }

    @Override
    public boolean openIfValid(Context context, String filePath) {
        FileType fileType = FileType.typeOf(filePath);
        if (fileType != FileType.PSD) {
            reset();
            return false;
        }
        if (filePath == null || filePath.isEmpty()) {
            reset();
            return false;
        }
        // The base check is consulted only once a path has been stored.
        if (!path.isEmpty() && super.openIfValid(context, filePath)) return true;
        reset();
        try {
            path = filePath;
            pageCount = 1;
            return true;
        } catch (Exception e) {
            reset();
            return false;
        }
    }

    @Override
    public Bitmap decodePage(Context context, int pageNum, int maxWidth, int maxHeight, CacheConfig mode) {
        FileType fileType = FileType.typeOf(path);
        if (fileType != FileType.PSD) return null;

        getSettings().setMode(mode);
        mode = getSettings().getMode();
        // Thumbnail mode is replaced by VERY_LOW before the mode is applied to the rendered
        // bitmap.
        if (mode == CacheConfig.THUMB_MODE) mode = CacheConfig.VERY_LOW;

        try {
            PsdImage psd = new PsdImage(context, path);
            Bitmap bitmap = psd.render(256f);
            if (bitmap == null) return null;
            return scaleToFit(context, BitmapDecoder.applyMode(bitmap, mode), maxWidth, maxHeight, mode);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        pageCount = 1;
    }
}
