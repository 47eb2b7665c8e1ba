/*
 * Lists file kinds, each with its ordinal as the numeric code; no parsing is defined.
 */
package app.settings3;

public enum FileKind {

    AUTO,
    TEXT,
    IMAGE;

    public int getCode() {
        return this.ordinal();
    }
}
