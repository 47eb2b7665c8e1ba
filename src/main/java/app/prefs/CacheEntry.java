package app.prefs;

/**
 * A value kept in a {@link LockedSortedCache}; callers extend it with what they store.
 */
public class CacheEntry {
    public CacheEntry() {
    }
}
