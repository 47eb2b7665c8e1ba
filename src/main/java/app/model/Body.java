package app.model;

/**
 * The body part of a session record.
 */
public class Body implements ListDialog {
}
