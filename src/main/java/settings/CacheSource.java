package settings;

/**
 * What a cached list request was made for (FileListManager.cacheRequest keeps it with the file).
 */
public interface CacheSource {
}
