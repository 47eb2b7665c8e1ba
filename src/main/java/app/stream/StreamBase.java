package app.stream;

import java.io.IOException;

/** A source that reads through another one; subclasses add their own way of reading it. */
public class StreamBase implements StreamSource {
    protected final StreamSource source;

    public StreamBase(StreamSource source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
