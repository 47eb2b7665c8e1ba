package app.animation;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.io.FrameType;
import app.loader.DecodeSource;
import app.stream.StreamSource;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the animated-image decoders: a subclass reads the bounds and frames of its format;
 * decoded frames go to the listener as bitmaps and as pixels in pixelBuffer.
 */
public abstract class ImageDecoder {

    /** Told of each decoded frame. */
    public interface Listener {
        void onRender(Bitmap frame, ByteBuffer pixels);
    }

    protected final DecodeSource source;
    protected final Listener listener;
    /** The index of the frame decoded last; -1 before the first. */
    protected int currentFrame = -1;
    /** The pixels of the frame decoded last, sized for the bounds. */
    protected ByteBuffer pixelBuffer;

    protected ImageDecoder(DecodeSource source, Listener listener) {
        this.source = source;
        this.listener = listener;
    }

    /** Reads the image's bounds from its data and makes ready to decode frames. */
    protected abstract Rect readBounds(StreamSource source) throws IOException;

    protected abstract void releaseDecoder();

    protected abstract void decodeFrame(ImageFrame frame);

    protected abstract StreamSource wrapStream(StreamSource source);

    public abstract ImageFrame createFrame(int index);

    public abstract int getFrameCount();

    protected abstract int getLoopCount();

    public abstract int getSampleSize();

    protected abstract FrameType getFrameType();

    /** A bitmap of the given size for a frame; pixelBuffer is made to fit it. */
    protected Bitmap obtainBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        if (pixelBuffer == null || pixelBuffer.capacity() < bitmap.getByteCount()) {
            pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
        return bitmap;
    }

    /** Hands a decoded frame to the listener. */
    protected void publishBitmap(Bitmap bitmap) {
        if (pixelBuffer != null) pixelBuffer.rewind();
        if (listener != null) listener.onRender(bitmap, pixelBuffer);
    }
}
