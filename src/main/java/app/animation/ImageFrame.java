package app.animation;

import app.stream.StreamSource;

/** One frame of an animated image: where its data is read from and how long it shows (ms). */
public class ImageFrame {
    protected final StreamSource source;
    public int duration;

    public ImageFrame(StreamSource source) {
        this.source = source;
    }
}
