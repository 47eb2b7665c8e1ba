/*
 * Stands in for Glide's com.bumptech.glide.Registry (Glide is not served from Maven Central). Only
 * the members that the app calls are added here.
 */
package com.bumptech.glide;

public class Registry {
}
