/*
 * Names pointer buttons, with NONE meaning no button.
 */
package app.reader.options;

public enum TouchButton
{
    NONE,
    LEFT,
    MIDDLE,
    RIGHT,
}
