/*
 * Reads SVG files for the decoder framework. A static helper reports a document's declared size,
 * and an instance opened on a path renders the document to a bitmap sized by the shared decode
 * settings and the caller's bounds. openIfValid has to succeed first, because decodePage reads the
 * stored path and reopens and reparses the file on every call instead of keeping the parsed
 * document. Every SVG is treated as a single page, and failures while opening, parsing or
 * rendering come back as null rather than as exceptions.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.PictureDrawable;

import app.catalog.FileType;
import app.catalog.SafFileUtils;

import svg.SvgDocument;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class SvgImageLoader extends BitmapDecoder {
    /**
     * Reports the loader as usable unconditionally; no runtime check is made.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Returns the SVG's declared size truncated to whole pixels. It returns null when the path is
     * not typed as SVG, the document cannot be parsed, either side truncates to zero or less, or
     * opening or parsing throws. For example, 12.7 by 0.6 becomes 12 by 0, which yields null.
     */
    public static Point decodeSize(Context context, String str) {
        if (FileType.typeOf(str) != FileType.SVG) {
            return null;
        }
        try {
            InputStream stream = SafFileUtils.openInputStream2(context, str);
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
                Point point = null;
                try {
                    SvgDocument document = SvgDocument.parse(bufferedInputStream);
                    if (document != null) {
                        int width = (int) document.getWidth();
                        int height = (int) document.getHeight();
                        if (width > 0 && height > 0) {
                            point = new Point(width, height);
                        }
                    }
                    // On success both the buffered wrapper and the underlying stream are closed
                    // here; on failure the catch blocks below close them and attach any close
                    // error to the original as suppressed.
                    bufferedInputStream.close();
                    if (stream != null) {
                        stream.close();
                    }
                    return point;
                } catch (Throwable th) {
                    try {
                        bufferedInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fixes the format to SVG and the page count to one before any file is opened.
     */
    public SvgImageLoader() {
        this.format = FileType.SVG;
        this.pageCount = 1;
    }

    @Override // app.decode.BitmapDecoder
    public boolean openIfValid(Context context, String str) {
        // A path not typed as SVG, or one that is null or empty, is rejected after the loader's
        // state is reset.
        if (FileType.typeOf(str) != FileType.SVG || str == null || str.isEmpty()) {
            reset();
            return false;
        } else if (super.openIfValid(context, str)) {
            return true;
        } else {
            reset();
            try {
                this.path = str;
                this.pageCount = 1;
                return true;
            } catch (Exception e) {
                reset();
                return false;
            }
        }
    }

    @Override // app.decode.BitmapDecoder
    public Bitmap decodePage(Context context, int page, int maxWidth, int maxHeight, CacheConfig decodeMode) {
        if (FileType.typeOf(this.path) != FileType.SVG) {
            return null;
        }
        // The requested mode is stored in the shared settings and then read back, so quality is
        // whatever the settings hold after setMode.
        getSettings().setMode(decodeMode);
        CacheConfig quality = getSettings().getMode();
        // A fixed dark grey is passed to the drawable-to-bitmap conversion below.
        int parseColor = Color.parseColor("#202020");
        try {
            InputStream stream = SafFileUtils.openInputStream2(context, this.path);
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
                try {
                    SvgDocument document = SvgDocument.parse(bufferedInputStream);
                    if (document == null) {
                        bufferedInputStream.close();
                        if (stream != null) {
                            stream.close();
                        }
                        return null;
                    }
                    float width = document.getWidth();
                    float height = document.getHeight();
                    // A document without a positive declared size falls back to the settings'
                    // maximum width for both sides.
                    if (width <= 0.0f || height <= 0.0f) {
                        width = getSettings().getMaxWidth();
                        height = getSettings().getMaxWidth();
                    }
                    BitmapConfigHelper.SampleSpec computeSampleSpec = getSettings().computeSampleSpec((int) width, (int) height, quality);
                    // The sample spec replaces the size only when the document exceeds it on both
                    // axes; a document that is larger on just one axis keeps its own size.
                    if (computeSampleSpec != null && width > computeSampleSpec.width && height > computeSampleSpec.height) {
                        width = computeSampleSpec.width;
                        height = computeSampleSpec.height;
                    }
                    // Halving runs only when both caller bounds exceed 100, and it keeps the
                    // aspect ratio. For example, 1600 by 1200 with bounds of 500 by 500 becomes
                    // 800 by 600, then 400 by 300. Smaller bounds are ignored, so the size taken
                    // from the settings stands.
                    if (maxWidth > 100 && maxHeight > 100) {
                        while (width > maxWidth || height > maxHeight) {
                            width /= 2.0f;
                            height /= 2.0f;
                        }
                    }
                    // The picture is rendered at the final size truncated to ints and turned into
                    // a bitmap before the streams are closed.
                    Bitmap bitmapFromDrawable = ThumbnailUtil.getBitmapFromDrawable(context, new PictureDrawable(document.renderPicture((int) width, (int) height)), parseColor);
                    bufferedInputStream.close();
                    if (stream != null) {
                        stream.close();
                    }
                    return bitmapFromDrawable;
                } catch (Throwable th) {
                    try {
                        bufferedInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override // app.decode.BitmapDecoder
    public void reset() {
        // Restores the page count to one after the base reset, keeping the single-page rule.
        super.reset();
        this.pageCount = 1;
    }
}
