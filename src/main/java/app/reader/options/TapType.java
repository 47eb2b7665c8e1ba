/*
 * Names the three tap kinds passed to ActionListener's gesture callbacks.
 */
package app.reader.options;

public enum TapType
{
    SINGLE_TAP,
    DOUBLE_TAP,
    LONG_PRESS,
}
