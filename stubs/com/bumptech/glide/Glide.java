/*
 * Stands in for Glide's com.bumptech.glide.Glide (Glide is not served from Maven Central). Only the
 * members that the app calls are added here.
 */
package com.bumptech.glide;

public class Glide {
}
