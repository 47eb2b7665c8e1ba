/*
 * Stands in for Glide's com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool (Glide is not
 * served from Maven Central): lends out and takes back primitive arrays. Only the members that
 * the app calls are added here.
 */
package com.bumptech.glide.load.engine.bitmap_recycle;

public interface ArrayPool {
    /** An array of at least size elements, from the pool or new. */
    <T> T get(int size, Class<T> arrayClass);

    /** Gives an array back to the pool. */
    <T> void put(T array);
}
