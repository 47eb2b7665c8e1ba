/*
 * Stands in for Glide's WebP integration com.bumptech.glide.integration.webp.WebpBitmapFactory (not
 * served from Maven Central). The platform's BitmapFactory decodes WebP itself, so the call is
 * handed on to it.
 */
package com.bumptech.glide.integration.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

public final class WebpBitmapFactory {

    private WebpBitmapFactory() {
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        return BitmapFactory.decodeStream(is, outPadding, opts);
    }
}
