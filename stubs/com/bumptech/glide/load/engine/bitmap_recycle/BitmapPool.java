/*
 * Stands in for Glide's com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool (Glide is not
 * served from Maven Central): takes bitmaps back for reuse. Only the members that the app calls
 * are added here.
 */
package com.bumptech.glide.load.engine.bitmap_recycle;

import android.graphics.Bitmap;

public interface BitmapPool {
    void put(Bitmap bitmap);

    /** A bitmap of this size and config whose pixels are cleared. */
    Bitmap get(int width, int height, Bitmap.Config config);

    /** A bitmap of this size and config whose pixels may hold old content. */
    Bitmap getDirty(int width, int height, Bitmap.Config config);
}
