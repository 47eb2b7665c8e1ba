/*
 * Hands file paths to TempFileCleaner for eviction and holds two shared cleaner instances.
 * getTimeout and setTimeout read and change the max age of the second one, and clearAll trims
 * both.
 */
package app.catalog;

import android.content.Context;

import app.cache.CachePaths;
import app.remote.StorageType;

public abstract class CacheManager {
    private static final TempFileCleaner defaultCache = new TempFileCleaner();
    private static final TempFileCleaner timedCache = new TempFileCleaner(7200000L, 300);

    /**
     * Null or empty paths are ignored. Both branches pass the path to the static
     * TempFileCleaner.addFile, and any exception, including one from the directory lookup, is
     * swallowed.
     */
    public static void evictForPath(Context ctx, String viewPath) {
        if (viewPath == null) {
            return;
        }
        if (viewPath.isEmpty()) {
            return;
        }
        try {
            if (viewPath.startsWith(CachePaths.getTypeDirPath(ctx, StorageType.FILE, false))) {
                TempFileCleaner.addFile(viewPath);
            } else {
                TempFileCleaner.addFile(viewPath);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only names that typeOfName reports as IMAGE or TEXT are evicted. Because names with unlisted
     * extensions come out as TEXT, most names that are not archives or books qualify.
     */
    public static void evictIfImageOrText(Context ctx, String path, String fileName) {
        FileType t = FileType.typeOfName(fileName);
        if (t != FileType.IMAGE) {
            if (t != FileType.TEXT) {
                return;
            }
        }
        evictForPath(ctx, path);
    }

    public static void clearAll() {
        defaultCache.trimIfDue();
        timedCache.trimIfDue();
    }

    public static long getTimeout() {
        return timedCache.getMaxAge();
    }

    public static void setTimeout(long ms) {
        timedCache.setMaxAge(ms);
    }

    public static boolean isCached(String path) {
        return TempFileCleaner.touchFile(path);
    }
}
