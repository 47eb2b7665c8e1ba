package app.spen;

/**
 * Callback contract that the S Pen gesture controller invokes for horizontal or vertical swipes
 * and for short or long presses.
 */
public abstract class ReadingListener {
    public abstract void onHorizontalMove(boolean pressed, float deltaX);

    public abstract void onVerticalMove(boolean pressed, float deltaY);

    public abstract void onShortPress();

    public abstract void onLongPress();
}
