/*
 * Stands in for Glide's com.bumptech.glide.util.pool.StateVerifier (Glide is not served from Maven
 * Central): the recycled flag of a pooled object. Only the members that the app calls are added
 * here.
 */
package com.bumptech.glide.util.pool;

public abstract class StateVerifier {
    public abstract void setRecycled(boolean isRecycled);
}
