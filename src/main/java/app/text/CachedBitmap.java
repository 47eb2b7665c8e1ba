/*
 * Base class for a bitmap cache whose content a subclass draws in renderBitmap. obtainBitmap hands
 * out a reusable bitmap of the requested size. index and ready record which content the bitmap
 * holds. isReady reports false whenever the bitmap is gone or the index is negative, so reset and
 * clearIndex both invalidate it.
 */
package app.text;

import android.graphics.Bitmap;

import app.decode.BitmapConfigHelper;
import app.decode.PsdDecoder;
import app.decode.ThumbnailUtil;

@SuppressWarnings("ALL")
public abstract class CachedBitmap {
    public boolean enabled;
    protected Bitmap bitmap;
    private int index;
    private boolean ready;

    public CachedBitmap(boolean compute) {
        this.bitmap = null;
        this.enabled = compute;
        index = -1;
        ready = false;
        // renderBitmap is called from this constructor, which in Java runs before any subclass
        // field initializers.
        renderBitmap();
    }

    public CachedBitmap() {
        this(true);
    }

    private void recycleBitmap() {
        ThumbnailUtil.recycleBitmap(bitmap);
        bitmap = null;
    }

    /**
     * Reuses the held bitmap only on an exact width and height match; otherwise it recycles it and
     * allocates a new one with BitmapConfigHelper's pixel config. E.g. holding 100x50 and asking
     * for 100x60 gives a new bitmap.
     */
    protected Bitmap obtainBitmap(int width, int height) {
        if (bitmap != null) {
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                return bitmap;
            } else {
                recycleBitmap();
            }
        }

        bitmap = Bitmap.createBitmap(width, height, BitmapConfigHelper.pixelConfig());
        return bitmap;
    }

    public void reset() {
        index = -1;
        ready = false;
        recycleBitmap();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public PsdDecoder getSource() {
        return null;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Clears ready as a side effect, so a later setIndex alone does not restore it; setReady(true)
     * must follow.
     */
    public boolean isReady() {
        if (bitmap == null || index < 0) {
            ready = false;
        }

        return ready;
    }

    public void clearIndex() {
        index = -1;
    }

    public abstract Bitmap renderBitmap();

    public void onStop() {
    }

    public void setReady(boolean newReady) {
        ready = newReady;
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }
}
