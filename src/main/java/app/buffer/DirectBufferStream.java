/*
 * Exposes the remaining bytes of a stream source as a direct ByteBuffer, which readBuffer copies
 * on its first call and hands out again on later calls.
 */
package app.buffer;

import app.stream.StreamBase;
import app.stream.StreamSource;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DirectBufferStream extends StreamBase {

    /**
     * Null until the first readBuffer call, then holds the copy, which is never refreshed even if
     * the stream gains data.
     */
    private ByteBuffer buffer = null;

    public DirectBufferStream(StreamSource source) {
        super(source);
    }

    // Reads the remaining stream once into a cached direct buffer
    public ByteBuffer readBuffer() throws IOException {
        if (buffer == null) {
            int len = available();
            byte[] bytes = new byte[len];
            read(bytes, 0, len);

            buffer = ByteBuffer.allocateDirect(len);
            buffer.put(bytes);
            ((Buffer) buffer).flip();
        }
        ((Buffer) buffer).rewind();
        // The rewind before this return sets the position back to zero, so each caller reads from
        // the first byte; the limit stays at the copied length from the flip.
        return buffer;
    }

}
