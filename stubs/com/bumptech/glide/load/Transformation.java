/*
 * Stands in for Glide's com.bumptech.glide.load.Transformation (Glide is not served from Maven
 * Central): turns a resource into a transformed one of the given size. Only the members that the
 * app calls are added here.
 */
package com.bumptech.glide.load;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> extends Key {
    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
