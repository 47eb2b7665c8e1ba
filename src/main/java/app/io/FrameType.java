package app.io;

/** How a frame decoder writes decoded frames; decoders that write straight to a bitmap have none. */
public class FrameType {
}
