package app.model;

/**
 * The meta part of a session record.
 */
public class Meta implements ListDialog {
}
