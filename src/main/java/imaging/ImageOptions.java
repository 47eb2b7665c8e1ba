package imaging;

import app.decode.CacheConfig;

/**
 * The image viewer's decoding options, set from its settings as the viewer starts: the decode
 * quality ("Image.Quality") and the moire-free scaling ("Image.Quality.Moire").
 */
public final class ImageOptions {
    private static volatile CacheConfig decodeMode = CacheConfig.AUTO;
    private static volatile boolean scaleMode = false;

    private ImageOptions() {
    }

    public static void setDecodeMode(CacheConfig mode) {
        decodeMode = mode == null ? CacheConfig.AUTO : mode;
    }

    public static void setScaleMode(boolean moireFree) {
        scaleMode = moireFree;
    }
}
