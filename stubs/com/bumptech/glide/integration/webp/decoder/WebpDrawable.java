/*
 * Stands in for the Glide WebP integration's com.bumptech.glide.integration.webp.decoder.WebpDrawable
 * (not served from Maven Central): a drawable over a decoded animated WebP, showing its first frame.
 * Only the members that the app calls are added here.
 */
package com.bumptech.glide.integration.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WebpDrawable extends Drawable {
    private final Bitmap firstFrame;
    private final int frameCount;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public WebpDrawable(Bitmap firstFrame, int frameCount) {
        this.firstFrame = firstFrame;
        this.frameCount = frameCount;
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    /** The first frame of the WebP, as decoded. */
    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    /** The number of frames; a still WebP has one. */
    public int getFrameCount() {
        return frameCount;
    }
}
