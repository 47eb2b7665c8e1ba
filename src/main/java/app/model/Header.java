package app.model;

/**
 * The header part of a session record.
 */
public class Header implements ListDialog {
}
