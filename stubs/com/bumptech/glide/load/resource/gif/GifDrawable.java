/*
 * Stands in for Glide's com.bumptech.glide.load.resource.gif.GifDrawable (Glide is not served from
 * Maven Central): a drawable over a decoded GIF, showing its first frame. Only the members that
 * the app calls are added here.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Transformation;

import java.nio.ByteBuffer;

public class GifDrawable extends Drawable {
    private final GifDecoder gifDecoder;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(Context context, GifDecoder gifDecoder, Transformation<Bitmap> frameTransformation,
                       int targetFrameWidth, int targetFrameHeight, Bitmap firstFrame) {
        this.gifDecoder = gifDecoder;
        this.firstFrame = firstFrame;
    }

    /** The encoded GIF behind this drawable. */
    public ByteBuffer getBuffer() {
        return gifDecoder.getData();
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

    /** The first frame of the GIF, as decoded. */
    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    /** The number of frames; a drawable made from a single frame has one. */
    public int getFrameCount() {
        return gifDecoder != null ? gifDecoder.getFrameCount() : 1;
    }
}
