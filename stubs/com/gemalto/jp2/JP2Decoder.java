/*
 * Stands in for the JP2ForAndroid library's com.gemalto.jp2.JP2Decoder (not served from Maven
 * Central). It hands the decoding on to the JPEG 2000 reader of jai-imageio (served), and reads the
 * quality layer count from the codestream's COD segment.
 */
package com.gemalto.jp2;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JP2Decoder {

    /** Image size and the number of quality layers of the codestream. */
    public static class Header {
        public int width;
        public int height;
        public int numQualityLayers;
    }

    private final byte[] data;

    public JP2Decoder(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            data = in.readAllBytes();
        }
    }

    public JP2Decoder(String path) throws IOException {
        this(new FileInputStream(path));
    }

    public Header readHeader() throws IOException {
        ImageReader reader = openReader();
        try {
            Header header = new Header();
            header.width = reader.getWidth(0);
            header.height = reader.getHeight(0);
            header.numQualityLayers = qualityLayers();
            return header;
        } finally {
            reader.dispose();
        }
    }

    /** The whole image at full resolution; null when it cannot be read. */
    public Bitmap decode() {
        try {
            ImageReader reader = openReader();
            try {
                BufferedImage image = reader.read(0);
                int w = image.getWidth(), h = image.getHeight();
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private ImageReader openReader() throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) throw new IOException("not a JPEG 2000 image");
        ImageReader reader = readers.next();
        reader.setInput(input);
        return reader;
    }

    /** SGcod of the first COD marker (0xFF52): Lcod(2) Scod(1) order(1) layers(2). */
    private int qualityLayers() {
        for (int i = 0; i + 7 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0x52) {
                return ((data[i + 6] & 0xFF) << 8) | (data[i + 7] & 0xFF);
            }
        }
        return 0;
    }
}
