/*
 * Stands in for Glide's com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool (Glide is not
 * served from Maven Central): keeps recycled bitmaps up to a byte budget, dropping the oldest first,
 * and hands back one of the asked size and config when it holds one.
 */
package com.bumptech.glide.load.engine.bitmap_recycle;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

public class LruBitmapPool implements BitmapPool {
    private final long maxSize;
    private long currentSize;
    private final LinkedList<Bitmap> bitmaps = new LinkedList<>();

    public LruBitmapPool(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) return;
        long size = bitmap.getAllocationByteCount();
        if (size > maxSize) {
            bitmap.recycle();
            return;
        }
        bitmaps.addLast(bitmap);
        currentSize += size;
        while (currentSize > maxSize && !bitmaps.isEmpty()) {
            Bitmap oldest = bitmaps.removeFirst();
            currentSize -= oldest.getAllocationByteCount();
            oldest.recycle();
        }
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = take(width, height, config);
        if (bitmap == null) return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    @Override
    public Bitmap getDirty(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = take(width, height, config);
        return bitmap != null ? bitmap : Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
    }

    private synchronized Bitmap take(int width, int height, Bitmap.Config config) {
        for (Iterator<Bitmap> it = bitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                it.remove();
                currentSize -= bitmap.getAllocationByteCount();
                return bitmap;
            }
        }
        return null;
    }

    /** Recycles and drops every pooled bitmap. */
    public synchronized void clearMemory() {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
        currentSize = 0;
    }
}
