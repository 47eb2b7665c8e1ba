package app.viewer;

/**
 * Common base of the cache database helpers (CacheQueries, SeedStore) that CacheManager holds.
 */
public abstract class BaseStore {
}
