/*
 * Lists eight media control actions; no lookup or conversion methods are defined.
 */
package app.settings3;

public enum MediaAction
{
    NONE, PLAY, PAUSE, PREV, NEXT, VOLUME_UP, VOLUME_DOWN, PLAY_TOGGLE;
}
