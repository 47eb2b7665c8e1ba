/*
 * Animates a page change by wiping between two bitmaps: draw paints both over the whole view,
 * clipping the incoming one to one side of slidePos and the outgoing one to the other.
 * startTransition picks the direction and step size, then step reposts itself through
 * postOnAnimation, moving slidePos each frame and replaying the frame through onTouchAction as a
 * down, move or up event. A drag path shares position and the fold points: moves clamp position to
 * a circle around origin and recompute the fold, and release calls advance until the page corner
 * reaches an edge.
 */
package transition;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.alvario.easyview.ezview.ReaderView;

import app.remote.ViewUtils;

public class SlideTransition extends BackgroundUtil {
	/**
	 * Number of steps per transition: slideStep and moveStep are the view size divided by this.
	 */
	final private int slideDivisor = 20;
	final private int minStep = 1;

	public enum SlideDirection {TO_LEFT, TO_RIGHT, TO_TOP, TO_BOTTOM}

	/**
	 * Radius of the circle around origin that drags are held within; set to the host width on
	 * first draw.
	 */
	private float maxRadius;

	final private int stepSize = 1;
	/**
	 * Whether draw has already run initOnDraw.
	 */
	private boolean drawn;
	/**
	 * Direction of the page turn, set by startTransition, by which half a press lands in, and by
	 * each move's direction.
	 */
	private boolean forward;

	final private Rect clipRect = new Rect();

	public SlideDirection direction = SlideDirection.TO_RIGHT;

	private int moveStep = 120;
	private int mode = 1; // forward

	private boolean moved = false;
	/**
	 * Set when advance reaches an edge; draw clears it together with moved after painting.
	 */
	private boolean finished = false;
	private int slidePos = 0;
	/**
	 * Vertical counterpart of slidePos, changed only by the TO_TOP and TO_BOTTOM cases and passed
	 * as the y of each replayed touch.
	 */
	private int slideOffset = 0;
	private int frameCount = 0;
	private int startPos = 0;
	private int endPos = 0;
	/**
	 * slidePos below 0 or at or above this value ends the animation.
	 */
	private int slideLimit = 0;
	private int slideStep = 0;
	private long startTime = 0;
	private long lastTime = 0;

	/**
	 * resetPoints runs here and again on the first draw, because with no host size yet it returns
	 * before building the points.
	 */
	public SlideTransition(Activity context, ReaderView view, Bitmap from, Bitmap to, boolean forward) {
		super(context, view);
		init(context, from, to, forward);
		resetPoints();
	}

	private void resetCorners() {}

	/* Recomputes the helper points from the current drag position. */
	private void updateCurvePoints() {
		float width = getHostWidth();
		float height = getHostHeight();
		// foldCorner mirrors position through the bottom-right corner, offset by 0.1, e.g.
		// position (1,1) on 1080x1920 gives (1079.1, 1919.1).
		foldCorner.x = width - position.x + 0.1F;
		foldCorner.y = height - position.y + 0.1F;
		// pageCorner.x here still holds the previous call's value: once the page corner was pinned
		// to 0, foldCorner may not move right of or above the saved anchor.
		if (pageCorner.x == 0) {
			foldCorner.x = Math.min(foldCorner.x, anchor.x);
			foldCorner.y = Math.max(foldCorner.y, anchor.y);
		}
		float vertexWX = width - foldCorner.x;
		float vertexWY = height - foldCorner.y;
		/* Half the distance between the bottom-right corner and point V. */
		float pageFold = (float) (Math.sqrt(vertexWX * vertexWX + vertexWY * vertexWY) / 2);
		// pageFold/cos and pageFold/sin reduce to (vx²+vy²)/(2vx) and (vx²+vy²)/(2vy), the points
		// on the bottom and right edges equally far from the corner and foldCorner; with vx = vy =
		// 0.9 both offsets are 0.9.
		double k2 = vertexWY / vertexWX;
		double an2 = Math.atan(k2);
		double cs2 = Math.cos(an2);
		double sn2 = Math.sin(an2);
		pageCorner.x = (float) (width - pageFold / cs2);
		pageCorner.y = height;

		foldBottom.y = (float) (height - pageFold / sn2);
		foldBottom.x = width;

		// The page corner cannot pass the left edge; when it reaches 0 the current foldCorner
		// becomes the anchor that limits later calls.
		pageCorner.x = Math.max(0, pageCorner.x);
		if (pageCorner.x == 0) {
			anchor.x = foldCorner.x;
			anchor.y = foldCorner.y;
		}

		foldTop.x = foldBottom.x;
		foldTop.y = foldBottom.y;
		// If the right-edge intersection lies above the view, foldTop moves to y = 0 and both x
		// values are recomputed from the slope k2 and the doubled angle.
		if (foldBottom.y < 0) {
			foldBottom.x = (float) (k2 * foldBottom.y) + width;
			foldTop.y = 0;
			foldTop.x = width + (float) (Math.tan(an2 * 2) * foldBottom.y);
		}
	}

	private void onFlip() {
	}

	/**
	 * Keeps a point within maxRadius of origin. When normalize is true it moves the point onto the
	 * circle along its direction; otherwise x is clamped and y is rebuilt from the circle, so y
	 * always comes out nonnegative.
	 */
	private Point2 clampPoint(Point2 value, boolean normalize) {
		float multipleOf = value.distanceTo(origin);
		if (multipleOf > maxRadius) {
			if (normalize) {
				value = origin.add(value.subtract(origin).normalize().scale(maxRadius));
			} else {
				// Example with origin (1080, 0) and maxRadius 1080: (-200, 50) is about 1281 away,
				// so x becomes 0 and y comes out 0.
				if (value.x > origin.x + maxRadius)
					value.x = origin.x + maxRadius;
				else if (value.x < origin.x - maxRadius)
					value.x = origin.x - maxRadius;
				value.y = (float) (Math.sin(Math.acos(Math.abs(value.x - origin.x) / maxRadius)) * maxRadius);
			}
		}
		return value;
	}

	private void updateCurve() {
		updateCurvePoints();
	}

	public void invalidateView() {
		try {
			// A finished flag turns the next redraw into finish instead of another frame;
			// exceptions from the view are swallowed.
			if (isFinished()) {
				clearFinished();
				finish();
				return;
			}
			show();
			getContainer().invalidate();
		} catch (Exception ignored) {
		}
	}

	protected void initOnDraw(Canvas canvas) {
		// maxRadius equals the host width, so the drag circle around the top-right origin reaches
		// the left edge.
		maxRadius = getHostWidth();
		resetPoints();
		updateCurve();
	}

	protected void scheduleStep(Runnable doneTask) {
		try {
			// postOnAnimation runs step once on the next animation frame; step calls back here to
			// continue the loop.
			getContainer().postOnAnimation(() -> step(doneTask));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void advance() {
		// Each call adds one moveStep to position.x (width / 20, e.g. 54 px on a 1080 px view) until
		// A reaches either edge.
		if (!released) return;
		int width = getHostWidth();
		moved = true;
		// A backward turn moves position left instead.
		float dx = forward ? (float) moveStep : (float) moveStep * -1;
		position.x += dx;
		position = clampPoint(position, false);
		updateCurve();
		// Stops here if the string form of pageCorner.x normalizes to empty.
		if (ViewUtils.normalize(String.valueOf(pageCorner.x)).isEmpty())
			return;
		// Coming within 1 px of either edge ends the turn: released is cleared so later calls
		// stop, points reset, and finished is set for draw to clear; otherwise the handler is
		// asked for the next step.
		if ((pageCorner.x < 1) || (pageCorner.x > (width - 1))) {
			released = false;
			if (forward)
				onFlip();
			resetPoints();
			updateCurve();
			finished = true;
		} else {
			handler.scheduleNext(stepSize);
		}
		invalidateView();
	}

	private void step(Runnable doneTask) {
		try {
			if (isFinished()) {
				clearFinished();
				finish();
				}
			else {
				show();
				// The first frame resets slidePos and slideOffset to startPos and records the
				// start times.
				if (frameCount == 0) {
					slideOffset = slidePos = startPos;
					startTime = System.currentTimeMillis();
					lastTime = System.currentTimeMillis();
				}
				// Values 0, 1 and 2 equal MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE, so
				// each frame reaches onTouchAction as a touch: down on the first frame, up once
				// slidePos leaves [0, slideLimit), move otherwise.
				int animationState = 2;
				switch (direction) {
					case TO_RIGHT:
						slidePos += slideStep;
						break;
					case TO_LEFT:
						slidePos -= slideStep;
						break;
					case TO_TOP:
						slideOffset -= slideStep;
						break;
					case TO_BOTTOM:
						slideOffset += slideStep;
						break;
				}
				// Example, width 1080 and TO_RIGHT: slideStep is 54 and frame n sets slidePos to
				// 54(n+1), so frame 19 reaches 1080 and is the up frame; TO_LEFT from 1079 reaches
				// -1 on the same frame.
				if (frameCount == 0)
					animationState = 0;
				else if ((slidePos < 0) || (slidePos >= slideLimit))
					animationState = 1;
				onTouchAction(animationState, slidePos, slideOffset);
				// generate our own animation ticks
				if (animationState == 1) {
					// The up frame ends the loop and runs the callback; no further step is posted.
					if (doneTask != null) doneTask.run();
				} else {
					frameCount++;
					scheduleStep(doneTask);
				}
			}
		} catch (Exception ignored) {
			// Any failure pushes frameCount far from zero, stops the transition and still runs the
			// callback.
			frameCount += 1000;
			stop();
			if (doneTask != null)
				doneTask.run();
		}
	}

	public boolean onTouchAction(int action, float x, float y) {
		touchPoint.x = x;
		touchPoint.y = y;
		int width = getHostWidth();
		switch (action) {
			case (MotionEvent.ACTION_DOWN):
				downPoint.x = touchPoint.x;
				downPoint.y = touchPoint.y;
				// A press right of the middle (x > 540 on a 1080 px view) starts a forward turn
				// from (1,1); the left half starts backward from twice the width in forward mode,
				// else from the width.
				if (downPoint.x > (width >> 1)) {
					position.x = 1;
					position.y = 1;
					forward = true;
				} else {
					forward = false;
					resetCorners();
					position.x = isForwardMode() ? width << 1 : width;
					position.y = 1;
				}
				break;
			case (MotionEvent.ACTION_MOVE):
				dragging = true;
				// position moves against the finger by the change since the last event; downPoint
				// is then updated so the next delta is incremental.
				position.x -= touchPoint.x - downPoint.x;
				position.y -= touchPoint.y - downPoint.y;
				position = clampPoint(position, true);
				// position.y is kept at least 1 so the fold's y term never reaches zero.
				if (position.y <= 1) position.y = 1;
				// The turn direction follows this move: leftward motion means forward.
				forward = touchPoint.x < downPoint.x;
				downPoint.x = touchPoint.x;
				downPoint.y = touchPoint.y;
				updateCurve();
				invalidateView();
				break;
			case (MotionEvent.ACTION_UP):
				dragging = false;
				// Release hands over to advance, which keeps moving position by moveStep.
				released = true;
				advance();
				break;
		}
		return true;
	}

	@Override
	public void init(Activity context, Bitmap from, Bitmap to, boolean forward) {
		super.init(context, from, to, forward);
		// mode is 1 both here and at its declaration, which isForwardMode reports as forward.
		mode = 1;
	}

	@Override
	public boolean draw(Canvas canvas) {
		// An invisible transition draws nothing and returns false; otherwise the method returns
		// true even if painting throws.
		if (!isVisible()) return false;
		try {
			if (!drawn) {
				drawn = true;
				initOnDraw(canvas);
			}
			clipRect.left = 0;
			clipRect.top = 0;
			clipRect.bottom = getHostHeight();
			clipRect.right = getHostWidth();
			// Clears to transparent, then paints incoming under outgoing; each bitmap is stretched
			// over the full rect and only clipped, so the images stay put while the boundary
			// moves.
			canvas.drawColor(0);
			drawIncoming(canvas, clipRect, paint);
			drawOutgoing(canvas, clipRect, paint);
			if (finished) {
				moved = false;
				finished = false;
			}
		} catch (Exception ignored) {
		}
		return true;
	}

	private void drawOutgoing(Canvas canvas, Rect blitRect, Paint blitPaint) {
		canvas.save();
		Rect src = new Rect(blitRect);
		switch (direction) {
			case TO_RIGHT:
				// TO_RIGHT keeps the outgoing page right of slidePos, while drawIncoming keeps the
				// left part, so the incoming page is revealed from the left edge.
				src.left = slidePos;
				break;
			case TO_LEFT:
				src.right = slidePos;
				break;
			case TO_TOP:
				src.bottom = slidePos;
				break;
			case TO_BOTTOM:
				src.top = slidePos;
				break;
		}
		canvas.clipRect(src);
		canvas.drawBitmap(fromBitmap, null, blitRect, blitPaint);
		canvas.restore();
	}

	private void drawIncoming(Canvas canvas, Rect blitRect, Paint blitPaint) {
		canvas.save();
		// The clip is the complement of drawOutgoing's, so the two bitmaps meet at slidePos.
		Rect dst = new Rect(blitRect);
		switch (direction) {
			case TO_RIGHT:
				dst.right = slidePos;
				break;
			case TO_LEFT:
				dst.left = slidePos;
				break;
			case TO_TOP:
				dst.top = slidePos;
				break;
			case TO_BOTTOM:
				dst.bottom = slidePos;
				break;
		}
		canvas.clipRect(dst);
		canvas.drawBitmap(toBitmap, null, blitRect, blitPaint);
		canvas.restore();
	}

	@Override
	public void startTransition(boolean lastPageArrowKey, boolean forward, Runnable onAnimationDone) {
		try {
			super.startTransition(lastPageArrowKey, forward, onAnimationDone);
			dragging = false;
			released = false;
			this.forward = forward;
			touchPoint.x = 1;
			touchPoint.y = 1;
			downPoint.x = 1;
			downPoint.y = 1;
			position.x = 1;
			position.y = 1;
			slidePos = 0;
			slideOffset = 0;
			resetPoints();
			// lastPageArrowKey true selects TO_LEFT, false selects TO_RIGHT.
			direction = SlideDirection.TO_LEFT;
			if (!lastPageArrowKey)
				direction = SlideDirection.TO_RIGHT;
			frameCount = 0;
			switch (direction) {
				case TO_RIGHT:
					startPos = 0;
					endPos = getHostWidth() - 1;
					slideStep = getHostWidth() / slideDivisor;
					slideLimit = getHostWidth();
					break;
				case TO_LEFT:
					// TO_LEFT starts at 1079 on a 1080 px view, the last column, and subtracts
					// slideStep each frame.
					startPos = getHostWidth() - 1;
					endPos = 0;
					slideStep = getHostWidth() / slideDivisor;
					slideLimit = getHostWidth();
					break;
				case TO_TOP:
					startPos = getHostHeight() - 1;
					endPos = 0;
					slideStep = getHostHeight() / slideDivisor;
					slideLimit = getHostHeight();
					break;
				case TO_BOTTOM:
					startPos = 0;
					endPos = getHostHeight() - 1;
					slideStep = getHostHeight() / slideDivisor;
					slideLimit = getHostHeight();
					break;
			}
			// The first frame is posted here; onAnimationDone runs from step when the loop ends or
			// fails.
			scheduleStep(onAnimationDone);
		} catch (Exception ignored) {}
	}

	@Override
	public void finish() {
		// markFinished sets the flag that invalidateView and step check; the transition is hidden
		// and stopped only while visible.
		super.finish();
		released = false;
		markFinished();
		if (isVisible()) {
			hide();
			stop();
		}
	}

	public boolean isForwardMode() {
		return mode == 1;
	}

	public void resetPoints() {
		position.x = 1;
		position.y = 1;
		downPoint.x = 0;
		downPoint.y = 0;

		// moveStep is set before the size check, so an unsized view gives 0.
		moveStep = getHostWidth() / slideDivisor;

		int width = getHostWidth();
		int height = getHostHeight();

		// With no size yet the fold points keep their old values; draw calls this again through
		// initOnDraw.
		if (width == 0 || height == 0) return;

		pageCorner = new Point2(1, 0);
		cornerBottomRight = new Point2(width, height);
		cornerTopRight = new Point2(width, 0);
		foldBottom = new Point2(0, 0);
		foldTop = new Point2(0, 0);
		foldCorner = new Point2(0, 0);
		anchor = new Point2(0, 0);
		// origin is the top-right corner, the centre clampPoint measures from.
		origin = new Point2(width, 0);
	}
}
