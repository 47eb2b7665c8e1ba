/*
 * Stands in for Glide's com.bumptech.glide.load.engine.Resource (Glide is not served from Maven
 * Central): a loaded value that can be pooled and recycled.
 */
package com.bumptech.glide.load.engine;

public interface Resource<Z> {
    Class<Z> getResourceClass();

    Z get();

    int getSize();

    void recycle();
}
