/*
 * Mouse buttons an input can report, with NONE for none.
 */
package app.remote;

public enum MouseButton {
  NONE, LEFT, RIGHT, MIDDLE, FORWARD, BACK
}
