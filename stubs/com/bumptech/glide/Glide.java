/*
 * Stands in for Glide's com.bumptech.glide.Glide (Glide is not served from Maven Central). Only the
 * members that the app calls are added here.
 */
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

import java.io.File;

public class Glide {

    /** Glide's disk cache folder under the app's cache directory, made if missing; null when it cannot be. */
    public static File getPhotoCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "image_manager_disk_cache");
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    private static volatile Glide glide;
    private final BitmapPool bitmapPool;

    private Glide(Context context) {
        // A quarter of the heap that the app may use, as Glide's own default sizing does.
        bitmapPool = new LruBitmapPool(Runtime.getRuntime().maxMemory() / 4);
    }

    /** The one Glide of the process, made on first use. */
    public static Glide get(Context context) {
        if (glide == null) {
            synchronized (Glide.class) {
                if (glide == null) glide = new Glide(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
        }
        return glide;
    }

    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    /** Requests scoped to the context (loads here are not tied to a lifecycle). */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    /** The system runs low on memory: the pooled bitmaps are let go. */
    public void onLowMemory() {
        if (bitmapPool instanceof LruBitmapPool) {
            ((LruBitmapPool) bitmapPool).clearMemory();
        }
    }
}
