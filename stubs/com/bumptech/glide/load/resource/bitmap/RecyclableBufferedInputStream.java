/*
 * Stands in for Glide's com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream (Glide
 * is not served from Maven Central): a buffered stream whose buffer is borrowed from an ArrayPool
 * and handed back by release.
 */
package com.bumptech.glide.load.resource.bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecyclableBufferedInputStream extends BufferedInputStream {
    private static final int BUFFER_SIZE = 64 * 1024;
    private final ArrayPool byteArrayPool;

    public RecyclableBufferedInputStream(InputStream in, ArrayPool byteArrayPool) {
        super(in, 1);
        this.byteArrayPool = byteArrayPool;
        buf = byteArrayPool.get(BUFFER_SIZE, byte[].class);
    }

    /** Hands the buffer back to the pool; the stream is unusable afterwards. */
    public synchronized void release() {
        if (buf != null) {
            byteArrayPool.put(buf);
            buf = null;
        }
    }

    @Override
    public void close() throws IOException {
        release();
        super.close();
    }
}
