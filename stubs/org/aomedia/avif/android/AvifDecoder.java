/*
 * Stands in for libavif's Android binding org.aomedia.avif.android.AvifDecoder (not served from
 * Maven Central, and AV1 decoding needs a native library). The ISOBMFF container is read here for
 * the image size; the pixels are handed on to the platform's BitmapFactory, which decodes AVIF
 * where the platform supports it. A still image counts as one frame that never repeats.
 */
package org.aomedia.avif.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.nio.ByteBuffer;

public class AvifDecoder {

    private final byte[] data;
    private final int width;
    private final int height;
    private Bitmap image;

    private AvifDecoder(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** Null when the buffer is no AVIF file (no 'ftyp' brand avif/avis, or no 'ispe' size). */
    public static AvifDecoder create(ByteBuffer encoded) {
        ByteBuffer buffer = encoded.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (data.length < 12 || !"ftyp".equals(new String(data, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1))) return null;
        String brand = new String(data, 8, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!brand.equals("avif") && !brand.equals("avis")) return null;
        // 'ispe' box: size(4) 'ispe'(4) version/flags(4) width(4) height(4)
        for (int i = 4; i + 16 <= data.length; i++) {
            if (data[i] == 'i' && data[i + 1] == 's' && data[i + 2] == 'p' && data[i + 3] == 'e') {
                int w = readInt(data, i + 8), h = readInt(data, i + 12);
                if (w > 0 && h > 0) return new AvifDecoder(data, w, h);
            }
        }
        return null;
    }

    private static int readInt(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return 1;
    }

    public int getRepetitionCount() {
        return 0;
    }

    public double[] getFrameDurations() {
        return new double[] {0.0};
    }

    /** Draws frame n into the bitmap; 0 on success, non-zero when the platform cannot decode it. */
    public int nthFrame(int n, Bitmap bitmap) {
        if (image == null) image = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (image == null) return 1;
        new Canvas(bitmap).drawBitmap(image, null, new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        return 0;
    }

    public int nextFrame(Bitmap bitmap) {
        return nthFrame(0, bitmap);
    }

    public void release() {
        image = null;
    }
}
