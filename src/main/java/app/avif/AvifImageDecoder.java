/*
 * Decodes animated AVIF images through the libavif Android AvifDecoder and adapts them to the
 * ImageDecoder base class. readBounds builds the native decoder from the whole stream buffer and
 * returns the image size. createFrame, getFrameCount and getLoopCount then read frame data from
 * that decoder. decodeFrame renders one frame into a pooled bitmap, copies its pixels into the
 * shared pixelBuffer and publishes it. releaseDecoder frees the native decoder and clears the
 * field, so later calls that check for null return early.
 */
package app.avif;

import app.stream.StreamSource;
import app.io.FrameType;

import app.buffer.DirectBufferStream;
import app.buffer.StreamBuffer;

import app.loader.DecodeSource;

import app.animation.ImageDecoder;
import app.animation.ImageFrame;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;

import org.aomedia.avif.android.AvifDecoder;

public class AvifImageDecoder extends ImageDecoder {
	private AvifDecoder decoder = null;

	public AvifImageDecoder(DecodeSource source, Listener listener) {
		super(source, listener);
	}

	@Override
	protected Rect readBounds(StreamSource source) throws IOException {
		// The cast relies on wrapStream below always producing a DirectBufferStream.
		return createDecoder((DirectBufferStream) source);
	}

	@Override
	protected void releaseDecoder() {
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
	}

	@Override
	protected void decodeFrame(ImageFrame frame) {
		// If readBounds has not run or releaseDecoder has cleared the decoder, no frame is
		// decoded.
		if (decoder == null)
			return;

		Bitmap bitmap = obtainBitmap(decoder.getWidth(), decoder.getHeight());

		// Seek directly when the requested frame is not the current one
		if (currentFrame != ((AvifFrame) frame).frameIndex)
			decoder.nthFrame(((AvifFrame) frame).frameIndex, bitmap);
		else if (currentFrame == 0)
			decoder.nthFrame(0, bitmap);
		else
			decoder.nextFrame(bitmap);

		// Rewinding makes the copy start at position zero, so each frame overwrites the previous
		// frame's pixels instead of appending after them.
		pixelBuffer.rewind();
		try {
			bitmap.copyPixelsToBuffer(pixelBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		publishBitmap(bitmap);
	}

	@Override
	protected DirectBufferStream wrapStream(StreamSource source) {
		return new DirectBufferStream(source);
	}

	protected StreamBuffer createInputBuffer() {
		return null;
	}

	protected Rect createDecoder(DirectBufferStream inputStream) throws IOException {
		decoder = AvifDecoder.create(inputStream.readBuffer());
		int w = decoder.getWidth();
		int h = decoder.getHeight();
		return new Rect(0, 0, w, h);
	}

	@Override
	public ImageFrame createFrame(int index) {
		AvifFrame frame = new AvifFrame(null);
		frame.frameIndex = index;
		// There is no null check here, so readBounds must have created the decoder first. The
		// duration is scaled by 1000 and truncated, so 0.0415 becomes 41.
		frame.duration = (int) (decoder.getFrameDurations()[index] * 1000.0);
		return frame;

	}

	@Override
	public int getFrameCount() {
		if (decoder == null)
			return 0;
		return decoder.getFrameCount();
	}

	@Override
	protected int getLoopCount() {
		if (decoder == null)
			return 0;

		// A single-frame image reports one loop whatever repetition count the file holds.
		return decoder.getFrameCount() == 1 ? 1 : decoder.getRepetitionCount();
	}

	@Override
	public int getSampleSize() {
		return 1;
	}

	@Override
	protected FrameType getFrameType() {
		FrameType type = null;
		createInputBuffer();
		return type;
	}
}
