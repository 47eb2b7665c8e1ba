/*
 * Declares nine page display modes as plain constants without behaviour.
 */
package app.decode;

public enum PageMode {
	NONE,
	AUTO,
	SPLIT,
	FIT_WIDTH,
	FIT_HEIGHT,
	HALF_VERT,
	AUTO_ROTATE_LEFT,
	AUTO_ROTATE_RIGHT,
	SPLIT_SCROLL
}
