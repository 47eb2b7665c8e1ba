/*
 * Classifies touch movement as horizontal or vertical swipes. updateDelta stores the offset,
 * distance and angle between two points, and isSwipeWithThreshold tests them against slop
 * thresholds in static fields that each constructor reloads from ViewConfiguration, so all
 * instances share them.
 */
package app.remote;

import android.content.Context;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

public class ScrollInputHelper {

  public static int verticalSlop = 40;
  public static int verticalMinFling = 200;
  public static int horizontalSlop = 40;
  public static int horizontalMinFling = 200;
  public static int touchAngle = 15;

  public static int swipeVelocity = 200;

  public enum SwipeDirection {
    NONE, VERT, HORZ;
  }
  public static SwipeDirection directionOf(float deltaX, float deltaY) {
    try {
      // The ratio |dy/dx| decides: 0.75 or more is vertical, 0.45 or less is horizontal, and
      // anything between is NONE. For example, dx 100 with dy 40 gives 0.4, HORZ, while dy 50
      // gives 0.5, NONE. A zero dx becomes 0.001, so a pure vertical move gives a large ratio.
      float ratio = Math.abs((float)(deltaY/(deltaX == 0 ? 0.001f : deltaX)));

      if (ratio >= 0.75) {
        return SwipeDirection.VERT;
      } else if (ratio <= 0.45f) {
        return SwipeDirection.HORZ;
      }
    } catch (Exception ex) { }
    return SwipeDirection.NONE;
  }

  public static SwipeDirection directionOfGesture(ScaleGestureDetector scaleGesture) {
    if (scaleGesture == null) return SwipeDirection.NONE;
    return directionOf(scaleGesture.getCurrentSpanX(), scaleGesture.getCurrentSpanY());
  }

  public boolean isSwipeDirection(ScrollAxis axis) {
    return isSwipeWithThreshold(axis, 0.0f);
  }

  public boolean isSwipeWithThreshold(ScrollAxis axis, float threshold) {
    boolean result = false;
    if (axis == ScrollAxis.HORZ) {
      // Horizontal needs an angle of at most 30 and vertical one of at least 30.1; a zero
      // threshold falls back to the slop, and NONE or ALL give false.
      if (this.angle > 30.0f) return false;
      float limit = threshold == 0.0f ? horizontalSlop : threshold;
      result = Math.abs(this.deltaX) >= Math.abs(limit);
      return result;
    } else if (axis == ScrollAxis.VERT) {
      if (this.angle < 30.1f) return false;
      float limit = threshold == 0.0f ? verticalSlop : threshold;
      result = Math.abs(this.deltaY) >= Math.abs(limit);
    }
    return result;
  }

  public float getDistance() { return this.distance; }

  public ScrollInputHelper(Context context) {
    try {
      loadThresholds(context);
    } catch (Exception ex) { }
  }

  public void loadThresholds(Context context) {
    try {
      ViewConfiguration v = ViewConfiguration.get(context);
      // Thresholds become three times the platform touch slop, written into the shared statics.
      horizontalSlop = verticalSlop = v.getScaledTouchSlop() * 3;
      horizontalMinFling = verticalMinFling = v.getScaledMinimumFlingVelocity();
    } catch (Exception ex) { }
  }

  private float distance;
  private float angle;
  public float deltaX = 0.0f;
  public float deltaY = 0.0f;

  public void updateDelta(float startX, float startY, float endX, float endY) {
    // Deltas run start minus end, the reverse of the vector given to angleOf, and comparisons use
    // absolute values; start (0,0) to end (30,40) gives −30, −40 and distance 50.
    deltaX = (float)(startX - endX);
    deltaY = (float)(startY - endY);

    distance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    angle = (float) ViewUtils.angleOf(endX - startX, endY - startY);

  }

  public void updateFromPoints(PointF start, PointF end) {
    if (start != null && end != null) {
      updateDelta(start.x, start.y, end.x, end.y);
    }
  }
}
