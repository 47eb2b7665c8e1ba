package cleanup;

import app.decode.ThumbnailUtil;
import app.viewer.PreviewCache;

/**
 * Frees what a viewing session kept in memory once the viewer really closes: the page previews,
 * the timed file caches and the image size cache.
 */
public final class SessionCleaner {

    private SessionCleaner() {
    }

    public static void cleanUp() {
        try {
            PreviewCache.clearAll();
        } catch (Exception ignored) {
        }
        app.catalog.CacheManager.clearAll();
        ThumbnailUtil.clearCache();
    }
}
