/*
 * Stands in for Glide's com.bumptech.glide.util.Preconditions (Glide is not served from Maven
 * Central). Only the members that the app calls are added here.
 */
package com.bumptech.glide.util;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
