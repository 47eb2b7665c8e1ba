package app.model;

/**
 * The footer part of a session record.
 */
public class Footer implements ListDialog {
}
