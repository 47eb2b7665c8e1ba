package app.model;

/**
 * Marks the single-value holders of this package (flags, counts, time stamps).
 */
public interface Value {
}
