package app.model;

/**
 * Marks the parts that make up a session record.
 */
public interface ListDialog {
}
