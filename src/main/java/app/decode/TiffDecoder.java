package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.catalog.FileType;
import app.catalog.SafFileUtils;

/**
 * Decodes TIFF files with the Java image reader; each image of the file is one page.
 */
public class TiffDecoder extends BitmapDecoder {

    public TiffDecoder() {
        super();
        format = FileType.TIFF;
    }

    public static Point readSize(Context context, String filePath) {
        try (InputStream stream = SafFileUtils.openInputStream2(context, filePath)) {
            ImageReader reader = openReader(stream);
            try {
                return new Point(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private static ImageReader openReader(InputStream stream) throws java.io.IOException {
        ImageInputStream input = ImageIO.createImageInputStream(stream);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        if (input == null || !readers.hasNext()) throw new java.io.IOException("no TIFF reader");
        ImageReader reader = readers.next();
        reader.setInput(input);
        return reader;
    }

    @Override
    protected boolean openIfValid(Context context, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            reset();
            return false;
        }
        if (super.openIfValid(context, filePath)) return true;
        reset();
        try (InputStream stream = SafFileUtils.openInputStream2(context, filePath)) {
            ImageReader reader = openReader(stream);
            try {
                pageCount = reader.getNumImages(true);
            } finally {
                reader.dispose();
            }
            path = filePath;
            return pageCount > 0;
        } catch (Exception ex) {
            reset();
            return false;
        }
    }

    @Override
    public Bitmap decodePage(Context context, int pageIndex, int width, int height, CacheConfig decodeMode) {
        getSettings().setMode(decodeMode);
        if (pageIndex < 0 || pageIndex >= getPageCount2()) return null;
        try (InputStream stream = SafFileUtils.openInputStream2(context, path)) {
            ImageReader reader = openReader(stream);
            BufferedImage image;
            try {
                image = reader.read(pageIndex);
            } finally {
                reader.dispose();
            }
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            bitmap = applyMode(bitmap, getSettings().getMode());
            return scaleToFit(context, bitmap, width, height, getSettings().getMode());
        } catch (Exception ex) {
            return null;
        }
    }

    /** True when the Java image reader for TIFF is present, so .tif files can be shown. */
    public static boolean isAvailable() {
        try {
            return ImageIO.getImageReadersByFormatName("tiff").hasNext();
        } catch (Throwable e) {
            return false;
        }
    }
}
