/*
 * Names the color modes; no codes or parsing are defined here.
 */
package app.settings3;

public enum ColorMode {

    MAIN,
    TEXT,
    IMAGE,
    OPTION,
    NONE,
    NONE_INIT;
}
