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
	final private int slideDivisor = 20;
	final private int minStep = 1;

	public enum SlideDirection {TO_LEFT, TO_RIGHT, TO_TOP, TO_BOTTOM}

	private float maxRadius;

	final private int stepSize = 1;
	private boolean drawn;
	private boolean forward;

	final private Rect clipRect = new Rect();

	public SlideDirection direction = SlideDirection.TO_RIGHT;

	private int moveStep = 120;
	private int mode = 1; // forward

	private boolean moved = false;
	private boolean finished = false;
	private int slidePos = 0;
	private int slideOffset = 0;
	private int frameCount = 0;
	private int startPos = 0;
	private int endPos = 0;
	private int slideLimit = 0;
	private int slideStep = 0;
	private long startTime = 0;
	private long lastTime = 0;

	public SlideTransition(Activity context, ReaderView view, Bitmap from, Bitmap to, boolean forward) {
		super(context, view);
		setup(context, from, to, forward);
		resetPoints();
	}

	private void resetCorners() {}

	/* Recomputes the helper points from the current drag offset. */
	private void updateCurvePoints() {
		float width = width();
		float height = height();
		pointV.x = width - offset.x + 0.1F;
		pointV.y = height - offset.y + 0.1F;
		// Once A has reached the left edge, V is held to the last W, so the fold cannot move past
		// that edge.
		if (cornerA.x == 0) {
			pointV.x = Math.min(pointV.x, pointW.x);
			pointV.y = Math.max(pointV.y, pointW.y);
		}
		float vertexWX = width - pointV.x;
		float vertexWY = height - pointV.y;
		/* Half the distance between the bottom-right corner and point V. */
		float pageFold = (float) (Math.sqrt(vertexWX * vertexWX + vertexWY * vertexWY) / 2);
		double k2 = vertexWY / vertexWX;
		double an2 = Math.atan(k2);
		double cs2 = Math.cos(an2);
		double sn2 = Math.sin(an2);
		cornerA.x = (float) (width - pageFold / cs2);
		cornerA.y = height;

		pivotB.y = (float) (height - pageFold / sn2);
		pivotB.x = width;

		// A never goes left of x = 0; when it lands there, W keeps V as the limit used on later
		// calls.
		cornerA.x = Math.max(0, cornerA.x);
		if (cornerA.x == 0) {
			pointW.x = pointV.x;
			pointW.y = pointV.y;
		}

		pivotA.x = pivotB.x;
		pivotA.y = pivotB.y;
		// When B rises above the top edge, both pivots move onto the line y = 0 so the fold stays
		// inside the page.
		if (pivotB.y < 0) {
			pivotB.x = (float) (k2 * pivotB.y) + width;
			pivotA.y = 0;
			pivotA.x = width + (float) (Math.tan(an2 * 2) * pivotB.y);
		}
	}

	private void onFlip() {
	}

	/**
	 * Keeps a point within maxRadius of anchor. When normalize is true it moves the point onto the
	 * circle along its direction; otherwise x is clamped and y is rebuilt from the circle, so y
	 * always comes out nonnegative.
	 */
	private PointF clampPoint(PointF value, boolean normalize) {
		float multipleOf = value.distanceTo(anchor);
		if (multipleOf > maxRadius) {
			if (normalize) {
				value = anchor.add(value.subtract(anchor).normalize().scale(maxRadius));
			} else {
				if (value.x > anchor.x + maxRadius)
					value.x = anchor.x + maxRadius;
				else if (value.x < anchor.x - maxRadius)
					value.x = anchor.x - maxRadius;
				value.y = (float) (Math.sin(Math.acos(Math.abs(value.x - anchor.x) / maxRadius)) * maxRadius);
			}
		}
		return value;
	}

	private void updateCurve() {
		updateCurvePoints();
	}

	public void invalidateView() {
		try {
			if (isDone()) {
				halt();
				finishAnimation();
				return;
			}
			advance();
			getView().invalidate();
		} catch (Exception ignored) {
		}
	}

	protected void initOnDraw(Canvas canvas) {
		maxRadius = width();
		resetPoints();
		updateCurve();
	}

	protected void scheduleStep(Runnable doneTask) {
		try {
			getView().postOnAnimation(() -> step(doneTask));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void continueAnimation() {
		// Each call adds one moveStep to offset.x (width / 20, e.g. 54 px on a 1080 px view) until
		// A reaches either edge.
		if (!animating) return;
		int width = width();
		moved = true;
		float dx = forward ? (float) moveStep : (float) moveStep * -1;
		offset.x += dx;
		offset = clampPoint(offset, false);
		updateCurve();
		// Stops here if the string form of cornerA.x normalizes to empty.
		if (ViewUtils.normalize(String.valueOf(cornerA.x)).isEmpty())
			return;
		if ((cornerA.x < 1) || (cornerA.x > (width - 1))) {
			animating = false;
			if (forward)
				onFlip();
			resetPoints();
			updateCurve();
			finished = true;
		} else {
			ticker.tick(stepSize);
		}
		invalidateView();
	}

	/**
	 * Drives one frame of the slide. It re-posts itself until slidePos leaves [0, slideLimit),
	 * then runs doneTask once.
	 */
	private void step(Runnable doneTask) {
		try {
			if (isDone()) {
				halt();
				finishAnimation();
				}
			else {
				advance();
				// The first frame sets both positions to startPos and records the start time.
				if (frameCount == 0) {
					slideOffset = slidePos = startPos;
					startTime = System.currentTimeMillis();
					lastTime = System.currentTimeMillis();
				}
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
				// State 0 is sent as ACTION_DOWN, 1 as ACTION_UP and 2 as ACTION_MOVE, which
				// reuses the touch path for drawing.
				if (frameCount == 0)
					animationState = 0;
				else if ((slidePos < 0) || (slidePos >= slideLimit))
					animationState = 1;
				onTouchAction(animationState, slidePos, slideOffset);
				// generate our own animation ticks
				if (animationState == 1) {
					if (doneTask != null) doneTask.run();
				} else {
					frameCount++;
					scheduleStep(doneTask);
				}
			}
		} catch (Exception ignored) {
			// Pushes frameCount well past any real frame count before cleanup, so a failure still
			// finishes the callback.
			frameCount += 1000;
			cleanup();
			if (doneTask != null)
				doneTask.run();
		}
	}

	public boolean onTouchAction(int action, float x, float y) {
		touch.x = x;
		touch.y = y;
		int width = width();
		switch (action) {
			case (MotionEvent.ACTION_DOWN):
				lastTouch.x = touch.x;
				lastTouch.y = touch.y;
				// A press on the right half starts a forward turn from the corner; a press on the
				// left starts a backward turn from x = 2 * width in forward mode, or from width
				// otherwise.
				if (lastTouch.x > (width >> 1)) {
					offset.x = 1;
					offset.y = 1;
					forward = true;
				} else {
					forward = false;
					resetCorners();
					offset.x = isForwardMode() ? width << 1 : width;
					offset.y = 1;
				}
				break;
			case (MotionEvent.ACTION_MOVE):
				touching = true;
				offset.x -= touch.x - lastTouch.x;
				offset.y -= touch.y - lastTouch.y;
				offset = clampPoint(offset, true);
				// offset.y is kept at least 1 so the fold's y term never reaches zero.
				if (offset.y <= 1) offset.y = 1;
				forward = touch.x < lastTouch.x;
				lastTouch.x = touch.x;
				lastTouch.y = touch.y;
				updateCurve();
				invalidateView();
				break;
			case (MotionEvent.ACTION_UP):
				touching = false;
				animating = true;
				continueAnimation();
				break;
		}
		return true;
	}

	@Override
	public void setup(Activity context, Bitmap from, Bitmap to, boolean forward) {
		super.setup(context, from, to, forward);
		mode = 1;
	}

	@Override
	public boolean drawFrame(Canvas canvas) {
		if (!isReady()) return false;
		try {
			// Geometry needs the view size, so it is set up on the first drawn frame, not in the
			// constructor.
			if (!drawn) {
				drawn = true;
				initOnDraw(canvas);
			}
			clipRect.left = 0;
			clipRect.top = 0;
			clipRect.bottom = height();
			clipRect.right = width();
			// Clears to transparent before both bitmaps are drawn; the incoming page goes first so
			// the outgoing one covers it where they meet.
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
				// Outgoing keeps only the part past slidePos, and incoming gets the remaining
				// part, so the two split the view at slidePos.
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
		canvas.drawBitmap(toBitmap, null, dst, blitPaint);
		canvas.restore();
	}

	@Override
	public void startTransition(boolean lastPageArrowKey, boolean forward, Runnable onAnimationDone) {
		try {
			super.startTransition(lastPageArrowKey, forward, onAnimationDone);
			touching = false;
			animating = false;
			this.forward = forward;
			touch.x = 1;
			touch.y = 1;
			lastTouch.x = 1;
			lastTouch.y = 1;
			offset.x = 1;
			offset.y = 1;
			slidePos = 0;
			slideOffset = 0;
			resetPoints();
			// The direction comes only from lastPageArrowKey; the forward argument is not used
			// here.
			direction = SlideDirection.TO_LEFT;
			if (!lastPageArrowKey)
				direction = SlideDirection.TO_RIGHT;
			frameCount = 0;
			switch (direction) {
				case TO_RIGHT:
					startPos = 0;
					endPos = width() - 1;
					// A step is one twentieth of the dimension, e.g. 1080 / 20 = 54 px, so about
					// 20 frames. If the dimension is under 20, the step is 0.
					slideStep = width() / slideDivisor;
					slideLimit = width();
					break;
				case TO_LEFT:
					startPos = width() - 1;
					endPos = 0;
					slideStep = width() / slideDivisor;
					slideLimit = width();
					break;
				case TO_TOP:
					startPos = height() - 1;
					endPos = 0;
					slideStep = height() / slideDivisor;
					slideLimit = height();
					break;
				case TO_BOTTOM:
					startPos = 0;
					endPos = height() - 1;
					slideStep = height() / slideDivisor;
					slideLimit = height();
					break;
			}
			scheduleStep(onAnimationDone);
		} catch (Exception ignored) {}
	}

	@Override
	public void finishAnimation() {
		super.finishAnimation();
		animating = false;
		reset();
		if (isReady()) {
			onDone();
			cleanup();
		}
	}

	public boolean isForwardMode() {
		return mode == 1;
	}

	public void resetPoints() {
		offset.x = 1;
		offset.y = 1;
		lastTouch.x = 0;
		lastTouch.y = 0;

		moveStep = width() / slideDivisor;

		int width = width();
		int height = height();

		// A zero-size view skips point creation, leaving earlier points (or none) in place.
		if (width == 0 || height == 0) return;

		cornerA = new PointF(1, 0);
		cornerB = new PointF(width, height);
		cornerC = new PointF(width, 0);
		pivotB = new PointF(0, 0);
		pivotA = new PointF(0, 0);
		pointV = new PointF(0, 0);
		pointW = new PointF(0, 0);
		anchor = new PointF(width, 0);
	}
}
