/*
 * Stands in for Glide's com.bumptech.glide.util.Util (Glide is not served from Maven Central). Only
 * the members that the app calls are added here.
 */
package com.bumptech.glide.util;

public final class Util {
    private static final int SIZE_ORIGINAL = Integer.MIN_VALUE;

    private Util() {
    }

    /** Both sides are positive, or stand for the original size. */
    public static boolean isValidDimensions(int width, int height) {
        return isValidDimension(width) && isValidDimension(height);
    }

    private static boolean isValidDimension(int dimen) {
        return dimen > 0 || dimen == SIZE_ORIGINAL;
    }
}
