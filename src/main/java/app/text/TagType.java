/*
 * Six tag kinds, NONE through TEMP_SELECT, in declaration order.
 */
package app.text;

public enum TagType {
    NONE,
    TTS,
    COLOR,
    LINK,
    SELECT,
    TEMP_SELECT
}
