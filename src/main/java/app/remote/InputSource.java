package app.remote;

// The tool behind an input event: none, a finger, a mouse, a stylus or the keyboard.
public enum InputSource {
  NONE,
  FINGER,
  MOUSE,
  STYLUS,
  KEYBOARD
}
