/*
 * Stands in for Glide's com.bumptech.glide.GlideBuilder (Glide is not served from Maven Central).
 * Only the members that the app calls are added here.
 */
package com.bumptech.glide;

public final class GlideBuilder {
}
