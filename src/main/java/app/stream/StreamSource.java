package app.stream;

import java.io.IOException;

/** A readable source of encoded image bytes, read from its current position. */
public interface StreamSource {
    /** The bytes left to read. */
    int available() throws IOException;

    /** Reads up to len bytes into b at off; -1 at the end. */
    int read(byte[] b, int off, int len) throws IOException;

    void close() throws IOException;
}
