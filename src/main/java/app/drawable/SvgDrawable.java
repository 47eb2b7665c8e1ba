package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.aomedia.avif.android.AvifDecoder;

/**
 * A drawable over a decoded AVIF image; render() gives its pixels at full size.
 */
public class SvgDrawable extends Drawable {

    private final AvifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public SvgDrawable(AvifDecoder decoder) {
        this.decoder = decoder;
    }

    /** The image at its own size; null when it cannot be decoded. */
    public Bitmap render() {
        if (bitmap == null) {
            Bitmap target = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            if (decoder.nthFrame(0, target) == 0) bitmap = target;
        }
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap b = render();
        if (b != null) canvas.drawBitmap(b, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
