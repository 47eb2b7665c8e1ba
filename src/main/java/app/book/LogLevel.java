package app.book;

/**
 * How much the book loaders log; at DEBUG (in a debug build) or ALL they also bypass their caches.
 */
public enum LogLevel {
    NONE,
    DEBUG,
    ALL
}
