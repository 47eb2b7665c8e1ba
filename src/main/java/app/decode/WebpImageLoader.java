/*
 * Decodes WebP files through Glide's WebP bitmap factory, reading from paths opened by the storage
 * helper. decodePage makes two passes over the file. The first is a bounds-only decode that fills
 * outWidth and outHeight, and the second is a real decode with a sample size chosen from the
 * shared settings and the caller's bounds. openIfValid must store the path first, and each file is
 * treated as one page.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.bumptech.glide.integration.webp.WebpBitmapFactory;

import app.catalog.FileType;

import app.compat.BitmapOptionsHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;

import app.catalog.SafFileUtils;

public class WebpImageLoader extends BitmapDecoder {
    /**
     * The context is unused. Decoding is delegated with no padding rectangle, and the options both
     * steer the decode and receive the measured size.
     */
    public static Bitmap decodeWebp(Context context, InputStream inputStream, BitmapFactory.Options options) {
        return WebpBitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Opens the path, decodes through a 160 KiB buffer, and closes both streams on success or
     * failure; any Exception yields null. When the options request bounds only, this call acts as
     * a size probe that fills the options.
     */
    public static Bitmap decodeFromPath(Context context, String str, BitmapFactory.Options options) {
        try {
            InputStream stream = SafFileUtils.openInputStream2(context, str);
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(stream, 163840);
                try {
                    Bitmap decodeWebp = decodeWebp(context, bufferedInputStream, options);
                    bufferedInputStream.close();
                    if (stream != null) {
                        stream.close();
                    }
                    return decodeWebp;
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

    public WebpImageLoader() {
        this.pageCount = 1;
    }

    @Override // app.decode.BitmapDecoder
    public boolean openIfValid(Context context, String str) {
        if (FileType.typeOf(str) != FileType.WEBP || str == null || str.isEmpty()) {
            reset();
            return false;
        } else if (super.openIfValid(context, str)) {
            return true;
        } else {
            // If the base class declines the path, it is still accepted as a one-page file so that
            // decodePage can read it directly.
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
        if (FileType.typeOf(this.path) != FileType.WEBP) {
            return null;
        }
        getSettings().setMode(decodeMode);
        CacheConfig quality = getSettings().getMode();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            // On API 26 and above, the pixel format from BitmapConfigHelper is applied before
            // either pass.
            if (Build.VERSION.SDK_INT >= 26) {
                BitmapOptionsHelper.applyConfig(options, BitmapConfigHelper.pixelConfig());
            }
            // First pass: only the bounds are wanted, so the returned bitmap is ignored.
            decodeFromPath(context, this.path, options);
            int outWidth = options.outWidth;
            // If the probe gives no width or height of at least 1, the method ends with null.
            if (outWidth >= 1) {
                int outHeight = options.outHeight;
                if (outHeight >= 1) {
                    options.inJustDecodeBounds = false;
                    // When the settings yield a spec, its sample size and target size replace the
                    // measured ones.
                    BitmapConfigHelper.SampleSpec computeSampleSpec = getSettings().computeSampleSpec(outWidth, outHeight, quality);
                    if (computeSampleSpec != null) {
                        options.inSampleSize = computeSampleSpec.sampleSize;
                        options.outWidth = computeSampleSpec.width;
                        options.outHeight = computeSampleSpec.height;
                    }
                    // When both bounds exceed 100, the sample size doubles and the tracked size
                    // halves until it fits. For example, 4000 by 3000 with bounds of 1000 by 1000
                    // goes to sample 2 at 2000 by 1500, then to sample 4 at 1000 by 750.
                    if (maxWidth > 100 && maxHeight > 100) {
                        while (true) {
                            int currentWidth = options.outWidth;
                            if (currentWidth <= maxWidth && options.outHeight <= maxHeight) {
                                break;
                            }
                            options.inSampleSize *= 2;
                            options.outWidth = currentWidth / 2;
                            options.outHeight /= 2;
                        }
                    }
                    // The sample size is clamped to at least one, because the spec may supply a
                    // smaller value.
                    int sampleSize = options.inSampleSize;
                    if (sampleSize < 1) {
                        options.inSampleSize = 1;
                    }
                    // Second pass: decodes the pixels from a freshly opened stream.
                    return decodeFromPath(context, this.path, options);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override // app.decode.BitmapDecoder
    public void reset() {
        // Restores the single-page count after the base reset.
        super.reset();
        this.pageCount = 1;
    }
}
