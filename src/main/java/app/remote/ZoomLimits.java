package app.remote;

// Zoom bounds of the image view.
public abstract class ZoomLimits {
  /** From this zoom on, a swipe pans the image instead of turning the page. */
  public static final float PAGE_TURN_MAX = 1.05f;
}
