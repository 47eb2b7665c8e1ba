/*
 * Stands in for Glide's com.bumptech.glide.load.Options (Glide is not served from Maven Central):
 * the set of options a load passes to its decoders and transcoders. Only the members that the app
 * calls are added here.
 */
package com.bumptech.glide.load;

public final class Options {
}
