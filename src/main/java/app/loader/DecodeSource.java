package app.loader;

import app.stream.StreamSource;

import java.io.IOException;

/** Opens the encoded image a frame decoder reads, a fresh source on each call. */
public interface DecodeSource {
    StreamSource obtain() throws IOException;
}
