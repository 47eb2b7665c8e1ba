/*
 * Frame record for animated AVIF images that carries the decoder's frame index.
 */
package app.avif;

import app.buffer.DirectBufferStream;

import app.animation.ImageFrame;

public class AvifFrame extends ImageFrame {
	public int frameIndex = 0;

	public AvifFrame(DirectBufferStream inputStream) {
		super(inputStream);
	}
}
