/*
 * Passes local paths on to the static TempFileCleaner.addFile for eviction.
 */
package app.catalog;

public abstract class RecentCache {
    private static final TempFileCleaner cache = new TempFileCleaner();

    public static void evict(String localPath) {
        TempFileCleaner.addFile(localPath);
    }
}
