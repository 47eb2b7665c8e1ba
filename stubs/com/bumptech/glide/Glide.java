/*
 * Stands in for Glide's com.bumptech.glide.Glide (Glide is not served from Maven Central). Only the
 * members that the app calls are added here.
 */
package com.bumptech.glide;

import android.content.Context;

import java.io.File;

public class Glide {

    /** Glide's disk cache folder under the app's cache directory, made if missing; null when it cannot be. */
    public static File getPhotoCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "image_manager_disk_cache");
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }
}
