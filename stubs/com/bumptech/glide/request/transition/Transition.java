/*
 * Stands in for Glide's com.bumptech.glide.request.transition.Transition (Glide is not served from
 * Maven Central): the animation from the placeholder to the result. Results here arrive without
 * one (the target shows them at once).
 */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
