/*
 * Three visibility levels with no parsing or code conversion of their own.
 */
package app.reader.options;

public enum VisibilityMode {
    NONE, TEXT, ALWAYS;
}
