package app.buffer;

/** A decoder's buffer for input read ahead of decoding; decoders that read all input at once have none. */
public class StreamBuffer {
}
