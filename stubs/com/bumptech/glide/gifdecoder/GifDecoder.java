/*
 * Stands in for Glide's com.bumptech.glide.gifdecoder.GifDecoder (Glide is not served from Maven
 * Central): the decoder behind a GifDrawable. Only the members that the app calls are added here.
 */
package com.bumptech.glide.gifdecoder;

import java.nio.ByteBuffer;

public interface GifDecoder {
    /** The encoded GIF that this decoder reads. */
    ByteBuffer getData();

    /** How many frames the GIF holds. */
    int getFrameCount();
}
