package svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.attributes.ViewBox;
import com.github.weisj.jsvg.geometry.size.FloatSize;
import com.github.weisj.jsvg.parser.SVGLoader;

/**
 * A parsed SVG file, read and rasterised with JSVG.
 */
public class SvgDocument {

    private final SVGDocument document;

    private SvgDocument(SVGDocument document) {
        this.document = document;
    }

    /** Null when the stream holds no SVG that JSVG can read. */
    public static SvgDocument parse(InputStream stream) {
        SVGDocument document = new SVGLoader().load(stream);
        return document == null ? null : new SvgDocument(document);
    }

    public float getWidth() {
        FloatSize size = document.size();
        return size.width;
    }

    public float getHeight() {
        FloatSize size = document.size();
        return size.height;
    }

    /** The drawing scaled to width x height, recorded as a picture. */
    public Picture renderPicture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            document.render((java.awt.Component) null, g, new ViewBox(0, 0, width, height));
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        canvas.drawBitmap(bitmap, 0, 0, null);
        picture.endRecording();
        return picture;
    }
}
