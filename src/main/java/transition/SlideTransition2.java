/*
 * Animates a page curl by feeding synthetic touch events into its own gesture handling.
 * startTransition resets the geometry and posts animateStep once per animation frame; the steps
 * send a DOWN, then leftward MOVEs, then UP, and UP sets released so advance keeps pushing
 * position by speed on 5 ms FrameHandler frames until the curled corner reaches an edge and the
 * pages swap. Each movement recomputes the fold points from position, and draw paints the current
 * page, the next page clipped to the curl polygon and the fold polygon. MirroredPath flips x
 * across the view width unless forward is set.
 */
package transition;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.alvario.easyview.ezview.ReaderView;

public class SlideTransition2 extends BackgroundUtil {

    public final int stateIdle;
    public final int stateFlip;
    private final int segmentCount;
    private final int minSpeed;
    private final int minSteps;
    private final Rect clipRect;
    private final MirroredPath foldPath;
    private final MirroredPath curlPath;
    /**
     * Largest distance position may have from origin (the top-right corner); prepareTurn sets it
     * to the host width.
     */
    private float curlRadius;
    /**
     * Pixels added to position.x per advance frame: one eighth of the host width, 100 on an
     * 800-pixel view.
     */
    private int speed;
    /**
     * Compared with stateFlip by isFlipping; init sets it to stateFlip, so updateCurl takes the
     * updateCurlLeft branches.
     */
    private int mode;
    private Paint foldPaint;
    private boolean forward;
    private boolean turning;
    private boolean pageTurned;

    private int viewWidth, viewHeight;

    /**
     * frameCount counts steps since the synthetic DOWN, startX is the first x, thresholdX the x
     * that triggers UP, stepX the x change per step.
     */
    private int frameCount;
    private int startX;
    private int thresholdX;
    private int stepX;

    private long startTime;
    private long lastTime;

    public SlideTransition2(final Activity activity, final ReaderView config,
                           final Bitmap bitmapFrom, final Bitmap bitmapTo, final boolean backward) {
        super(activity, config);
        stateIdle = 0;
        stateFlip = 1;
        segmentCount = 8;
        minSpeed = 5;
        minSteps = 1;
        clipRect = new Rect();
        curlPath = new MirroredPath();
        foldPath = new MirroredPath();
        speed = 100;
        mode = 0;
        forward = false;
        turning = false;
        pageTurned = false;
        viewWidth = 0;
        viewHeight = 0;

        frameCount = 0;
        startX = 0;
        thresholdX = 0;
        stepX = 0;
        startTime = 0;
        lastTime = 0;
        init(activity, bitmapFrom, bitmapTo, backward);
        resetPoints();
    }

    /**
     * Polygon from pageCorner through the bottom-right and top-right corners to foldBottom;
     * drawNextPage clips to it so the revealed page appears only inside.
     */
    private MirroredPath buildCurlPath() {
        curlPath.reset();
        curlPath.moveTo(pageCorner.x, pageCorner.y);
        curlPath.lineTo(cornerBottomRight.x, cornerBottomRight.y);
        curlPath.lineTo(cornerTopRight.x, cornerTopRight.y);
        curlPath.lineTo(foldBottom.x, foldBottom.y);
        curlPath.lineTo(pageCorner.x, pageCorner.y);
        return curlPath;
    }

    private MirroredPath buildFoldPath() {
        foldPath.reset();
        foldPath.moveTo(pageCorner.x, pageCorner.y);
        foldPath.lineTo(foldBottom.x, foldBottom.y);
        foldPath.lineTo(foldTop.x, foldTop.y);
        foldPath.lineTo(foldCorner.x, foldCorner.y);
        foldPath.lineTo(pageCorner.x, pageCorner.y);
        return foldPath;
    }

    /**
     * Reflects position through the bottom-right corner to get foldCorner and puts the fold on the
     * perpendicular bisector between them, cutting the bottom edge at pageCorner and the right
     * edge at foldBottom. Example, 800x1200 view, position (200.1, 200.1): foldCorner (600, 1000),
     * dx = dy = 200, d = 141.42, a = 45 degrees, so pageCorner.x = 600 and foldBottom.y = 1000.
     */
    private void updateCurlLeft() {
        foldCorner.x = viewWidth - position.x + 0.1f;
        foldCorner.y = viewHeight - position.y + 0.1f;
        // Once pageCorner has reached the left edge, anchor holds the foldCorner of that moment
        // and foldCorner may not move right of or above it.
        if (pageCorner.x == 0.0f) {
            foldCorner.x = Math.min(foldCorner.x, anchor.x);
            foldCorner.y = Math.max(foldCorner.y, anchor.y);
        }

        final float dx = viewWidth - foldCorner.x;
        final float dy = viewHeight - foldCorner.y;
        final float d = (float) (Math.sqrt((dx * dx) + (dy * dy)) / 2.0);
        final double a = Math.atan(dy / dx);
        final double cos = Math.cos(a);
        final double sin = Math.sin(a);

        pageCorner.x = (float) (viewWidth - (d / cos));
        pageCorner.y = viewHeight;
        foldBottom.y = (float) (viewHeight - (d / sin));
        foldBottom.x = viewWidth;
        pageCorner.x = Math.max(0, pageCorner.x);

        if (pageCorner.x == 0.0f) {
            anchor.x = foldCorner.x;
            anchor.y = foldCorner.y;
        }

        foldTop.x = foldBottom.x;
        foldTop.y = foldBottom.y;
        // A negative foldBottom.y means the fold line leaves through the top edge, so foldBottom.x
        // and foldTop.x are recomputed from that negative intercept and foldTop is placed on y =
        // 0.
        if (foldBottom.y < 0) {
            foldBottom.x = (float) viewWidth + (float) (foldBottom.y * (double) (dy / dx));
            foldTop.y = 0;
            foldTop.x = (float) viewWidth + (float) (Math.tan(2.0f * a) * foldBottom.y);
        }
    }

    private void updateCurlRight() {
        pageCorner.x = viewWidth - position.x;
        pageCorner.y = viewHeight;
        foldBottom.x = 0;
        foldBottom.y = 0;
        if (pageCorner.x > viewWidth / 2.0f) {
            foldBottom.x = viewWidth;
            foldBottom.y = viewHeight - (viewHeight * (viewWidth - pageCorner.x) / pageCorner.x);
        } else {
            foldBottom.x = 2.0f * pageCorner.x;
            foldBottom.y = 0;
        }
        final double a = 2.0 * Math.atan((viewHeight - foldBottom.y) /
                (foldBottom.x + position.x - viewWidth));
        final double cos = Math.cos(a);
        final double sin = Math.sin(a);
        foldCorner.x = (float) (viewWidth - position.x + (position.x * cos));
        foldCorner.y = (float) (viewHeight - (position.x * sin));
        if (pageCorner.x > viewWidth / 2.0f) {
            foldTop.x = foldBottom.x;
            foldTop.y = foldBottom.y;
        } else {
            foldTop.x = (float) (foldBottom.x + (cos * (viewWidth - foldBottom.x)));
            foldTop.y = (float) (-(sin * (viewWidth - foldBottom.x)));
        }
    }

    private void drawNextPage(final Canvas canvas, final Rect bounds,
                              final Paint paint) {
        final Path path = buildCurlPath();
        canvas.save();
        canvas.clipPath(path);
        canvas.drawBitmap(toBitmap, null, bounds, paint);
        canvas.restore();
    }

    private void drawFold(final Canvas canvas) {
        canvas.drawPath(buildFoldPath(), foldPaint);
    }

    private void drawCurrentPage(final Canvas canvas, final Rect bounds,
                                 final Paint paint) {
        canvas.drawBitmap(fromBitmap, null, bounds, paint);
    }

    // Simulates one frame of a drag gesture; stops after the threshold or 400 ms
    private void animateStep(final int step, final Runnable onFinish) {
        try {
            // Once finished, this branch repeats on every call because finish sets the flag again,
            // so no further step is posted.
            if (isFinished()) {
                clearFinished();
                finish();
                return;
            }

            show();

            if (frameCount == 0) {
                startTime = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
            }

            // With step -1 on an 800x1200 view: startX 799, stepX 50, thresholdX 200, so x runs
            // 799, 749, ... and y = 900 + x/2 (1299 first); x reaches 199 at frame 12, which
            // becomes UP.
            int x = startX + (stepX * step * frameCount);
            int y = step < 0 ?
                    (int) (getHostHeight() / 4f * 3 + x * 0.5f) :
                    getHostHeight() - (int) (getHostHeight() / 4f * 3 - x * 0.5f);
            int action = 2;
            if (frameCount == 0) {
                action = 0;
            } else if (step < 0 ? x <= thresholdX :
                    x >= thresholdX) {
                action = 1;
            }

            if (System.currentTimeMillis() - startTime >= 400) {
                action = 1;
            }

            onTouch(action, x, y);

            // onFinish runs right after the synthetic release; the rest of the turn continues
            // through advance on FrameHandler frames.
            if (action != 1) {
                ++frameCount;
                postStep(step, onFinish);
            } else if (onFinish != null) {
                onFinish.run();
            }
        } catch (final Exception ignored) {
            frameCount += 1000;
        }
    }

    /**
     * Moves pageIndex forward with wrap-around and puts the following entry behind it; with init's
     * two bitmaps, index 0 becomes 1 and the pair becomes (1, 0).
     */
    private void nextPage() {
        int index = pageIndex + 1;
        if (index >= bitmaps.size()) {
            index = 0;
        }
        int index2 = index + 1;
        if (index2 >= bitmaps.size()) {
            index2 = 0;
        }
        pageIndex = index;
        setPages(pageIndex, index2);
    }

    /**
     * Steps back with wrap-around and keeps the old current page behind; from index 0 with two
     * bitmaps it also gives (1, 0).
     */
    private void previousPage() {
        final int current = pageIndex;
        int index = current - 1;
        if (index < 0) {
            index = bitmaps.size() - 1;
        }
        pageIndex = index;
        setPages(pageIndex, current);
    }

    private void setPages(final int index, final int second) {
        fromBitmap = (Bitmap) bitmaps.get(index);
        toBitmap = (Bitmap) bitmaps.get(second);
    }

    // Keeps the point within curlRadius of origin, either radially or on the circle arc
    private Point2 clampToRadius(Point2 p, final boolean limitY) {
        // The radial case returns a new point at curlRadius along the same direction; the other
        // case edits p in place, clamps x to origin.x plus or minus curlRadius and sets y =
        // curlRadius * sqrt(1 - (dx/curlRadius)^2), the circle's height at that x.
        if (p.distanceTo(origin) > curlRadius) {
            if (limitY) {
                p = origin.add((p.subtract(origin)).normalize().scale(curlRadius));
            } else {
                if (p.x > origin.x + curlRadius) {
                    p.x = origin.x + curlRadius;
                } else if (p.x < origin.x - curlRadius) {
                    p.x = origin.x - curlRadius;
                }

                p.y = (float) (Math.sin(Math.acos(Math.abs(p.x - origin.x) / curlRadius)) * curlRadius);
            }
        }
        return p;
    }

    private void updateCurl() {
        if (released) {
            if (isFlipping()) {
                updateCurlLeft();
            } else {
                updateCurlRight();
            }
        } else if (isFlipping()) {
            updateCurlLeft();
        } else {
            updateCurlRight();
        }
    }

    public boolean isFlipping() {
        return mode == 1;
    }

    /**
     * Restarts the drag at (1, 1) and rebuilds the corner points for the current size; with a zero
     * width or height it returns before creating them, so they keep their earlier values.
     */
    public void resetPoints() {
        position.x = 1f;
        position.y = 1f;

        downPoint.x = 0f;
        downPoint.y = 0f;


        speed = getHostWidth() / 8;

        viewWidth = getHostWidth();
        viewHeight = getHostHeight();

        if ((viewWidth == 0) || (viewHeight == 0)) {
            return;
        }

        pageCorner = new Point2(1f, 0f);
        cornerBottomRight = new Point2(viewWidth, viewHeight);
        cornerTopRight = new Point2(viewWidth, 0f);
        foldBottom = new Point2(0f, 0f);
        foldTop = new Point2(0f, 0f);
        foldCorner = new Point2(0f, 0f);
        anchor = new Point2(0f, 0f);
        origin = new Point2(viewWidth, 0f);
    }

    public void invalidateView() {
        try {
            if (isFinished()) {
                clearFinished();
                finish();
                return;
            }

            show();
            getContainer().invalidate();
        } catch (final Exception ignored) {

        }
    }

    protected void prepareTurn() {
        curlRadius = getHostWidth();
        resetPoints();
        updateCurl();
    }

    protected void postStep(final int step, final Runnable onFinish) {
        try {
            // postOnAnimation runs the next step on the following display frame, so the synthetic
            // gesture advances one step per frame.
            getContainer().postOnAnimation(() -> SlideTransition2.this.animateStep(step, onFinish));
        } catch (final Exception ignored) {

        }
    }

    public boolean onTouch(final int action, final float x, final float y) {
        touchPoint.x = x;
        touchPoint.y = y;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = x;
                downPoint.y = y;

                // A press in the right half starts from the right edge; a press in the left half
                // first steps back a page and, while flipping, starts with position.x at twice the
                // width.
                if (x > (viewWidth >> 1)) {
                    position.x = 1f;
                    position.y = 1f;
                } else {
                    previousPage();
                    position.x = isFlipping() ? viewWidth << 1 : (float) viewWidth;
                    position.y = 1f;
                }

                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                released = true;

                advance();

                break;

            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // Moving left raises position.x and moving up raises position.y: a MOVE 50 pixels
                // left of downPoint adds 50. downPoint is then updated so each event applies only
                // its own delta.
                position.x -= (x - downPoint.x);
                position.y -= (y - downPoint.y);
                position = clampToRadius(position, true);

                if (position.y <= 1) {
                    position.y = 1;
                }

                downPoint.x = touchPoint.x;
                downPoint.y = touchPoint.y;

                updateCurl();
                invalidateView();

                break;
        }

        return true;
    }

    @Override
    public void advance() {
        // Runs only after a release; finish and a completed turn clear released, which ends the
        // frame chain.
        if (!released) {
            return;
        }

        turning = true;
        position.x += speed;
        position = clampToRadius(position, false);
        updateCurl();

        // Either edge means the curl is complete: pages rotate, geometry resets and pageTurned
        // lets the next draw clear turning; otherwise another frame follows in 5 ms.
        if ((pageCorner.x < 1) ||
                (pageCorner.x > viewWidth - 1)) {
            released = false;
            nextPage();
            resetPoints();
            updateCurl();
            pageTurned = true;
        } else {
            handler.scheduleNext(5);
        }

        invalidateView();
    }

    @Override
    public void init(final Activity activity, final Bitmap bitmapFrom, final Bitmap bitmapTo, final boolean backward) {
        super.init(activity, bitmapFrom, bitmapTo, backward);
        foldPaint = new Paint();
        foldPaint.setColor(Color.parseColor(BackgroundUtil.shadowColorHex));
        foldPaint.setAntiAlias(false);
        foldPaint.setStyle(Paint.Style.FILL);
        // Makes isFlipping true, so updateCurl uses updateCurlLeft and a left-half press starts at
        // twice the width.
        mode = stateFlip;
    }

    @Override
    public boolean draw(final Canvas canvas) {
        if (!isVisible()) {
            return false;
        }

        try {
            clipRect.left = 0;
            clipRect.top = 0;
            clipRect.bottom = getHostHeight();
            clipRect.right = getHostWidth();

            canvas.save();
            canvas.drawColor(Color.BLUE);
            drawCurrentPage(canvas, clipRect, defaultPaint);
            drawNextPage(canvas, clipRect, defaultPaint);
            drawFold(canvas);

            if (pageTurned) {
                turning = false;
                pageTurned = false;
            }

            canvas.restore();

        } catch (final Exception ignored) {
        }

        return true;
    }

    @Override
    public void startTransition(final boolean backward, final boolean left, final Runnable onFinish) {
        try {
            super.startTransition(backward, left, onFinish);

            dragging = false;
            released = false;

            viewWidth = getHostWidth();
            viewHeight = getHostHeight();

            touchPoint.x = 1f;
            touchPoint.y = 1f;
            downPoint.x = 1f;
            downPoint.y = 1f;
            position.x = 1f;
            position.y = 1f;

            resetPoints();

            forward = backward;
            frameCount = 0;
            // The synthetic gesture starts one pixel inside the right edge, releases past a
            // quarter of the width and moves half of speed per step.
            startX = getHostWidth() - 1;
            thresholdX = getHostWidth() / 4;

            speed = getHostWidth() / 8;
            stepX = (int) (speed * 0.5f);
            prepareTurn();
            postStep(-1, onFinish);

        } catch (final Exception ignored) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        released = false;
        markFinished();

        if (isVisible()) {
            hide();
            stop();
        }
    }

    // Path that mirrors x coordinates across the view width unless turning forward
    private class MirroredPath extends Path {
        @Override
        public void lineTo(float x, float y) {
            super.lineTo(forward ? x : viewWidth - x, y);
        }

        @Override
        public void moveTo(float x, float y) {
            super.moveTo(forward ? x : viewWidth - x, y);
        }
    }
}
