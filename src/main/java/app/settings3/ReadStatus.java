/*
 * Names the read states of an item; no codes or parsing are defined here.
 */
package app.settings3;

public enum ReadStatus {

    NONE,
    READ_LAST,
    READ,
    READ_OLD,
    READ_DONE;
}
