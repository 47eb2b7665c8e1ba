package app.remote;

import android.view.MotionEvent;

// Tells whether a touch lies in one of the edge bands of a view: the outer third of its width or
// height, where taps turn pages.
public abstract class EdgeDetector {
  private static final float EDGE_RATIO = 1 / 3f;

  public static boolean isLeft(MotionEvent e, float width) {
    return e != null && e.getX() < width * EDGE_RATIO;
  }

  public static boolean isRight(MotionEvent e, float width) {
    return e != null && e.getX() > width * (1 - EDGE_RATIO);
  }

  public static boolean isTop(MotionEvent e, float height) {
    return e != null && e.getY() < height * EDGE_RATIO;
  }

  public static boolean isBottom(MotionEvent e, float height) {
    return e != null && e.getY() > height * (1 - EDGE_RATIO);
  }

  public static boolean isLeftEdge(MotionEvent e, int width) {
    return isLeft(e, width);
  }

  public static boolean isRightEdge(MotionEvent e, int width) {
    return isRight(e, width);
  }

  public static boolean isTopEdge(MotionEvent e, int height) {
    return isTop(e, height);
  }

  public static boolean isBottomEdge(MotionEvent e, int height) {
    return isBottom(e, height);
  }

  /** x moved from the event's view to the screen: the raw offset of the event is added. */
  public static int adjustX(MotionEvent e, int x) {
    return e == null ? x : x + Math.round(e.getRawX() - e.getX());
  }

  public static int adjustY(MotionEvent e, int y) {
    return e == null ? y : y + Math.round(e.getRawY() - e.getY());
  }
}
