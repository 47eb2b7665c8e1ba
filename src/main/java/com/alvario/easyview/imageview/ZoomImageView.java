package com.alvario.easyview.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * An ImageView that zooms and pans its drawable: pinch and double tap zoom, drag and fling pan.
 * The zoom is relative to the fit given by the requested scale type (1 = fitted); the scroll
 * position is the view centre as a fraction (0..1) of the drawable's width and height.
 */
public class ZoomImageView extends ImageView {

    public enum ImageState { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM }

    /** Told when a zoom starts and whenever the zoom or the position changes. */
    public static class TouchListener {
        public void onZoomStarted(float zoom) {}
        public void onZoomChanged(float zoom) {}
        public void onMove() {}
    }

    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleType fitType = ScaleType.FIT_CENTER;
    private float zoom = 1F;
    private float minZoom = 1F;
    private float maxZoom = 3F;
    private ImageState state = ImageState.NONE;
    private ImageState lastState = ImageState.NONE;
    private int viewWidth;
    private int viewHeight;
    private final PointF lastTouch = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private View.OnTouchListener userTouchListener;
    private TouchListener touchListener;
    private OverScroller scroller;
    private boolean ready;
    private boolean zoomDoubleTap = true;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setState(ImageState.ZOOM);
                if (touchListener != null) touchListener.onZoomStarted(zoom);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                setState(ImageState.NONE);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (doubleTapListener != null) return doubleTapListener.onSingleTapConfirmed(e);
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) return true;
                if (state != ImageState.NONE || !zoomDoubleTap) return false;
                float target = zoom == minZoom ? Math.min(maxZoom, Math.max(minZoom * 2F, 1F)) : minZoom;
                scaleBy(target / zoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                startFling((int) vx, (int) vy);
                return true;
            }
        });
        super.setScaleType(ScaleType.MATRIX);
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onZoomTouch(v, event);
            }
        });
    }

    private boolean onZoomTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        PointF cur = new PointF(event.getX(), event.getY());
        if (state == ImageState.NONE || state == ImageState.DRAG || state == ImageState.FLING) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(cur);
                    stopScroll();
                    setState(ImageState.DRAG);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state == ImageState.DRAG) {
                        translateBy(cur.x - lastTouch.x, cur.y - lastTouch.y);
                        lastTouch.set(cur);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (state == ImageState.DRAG) setState(ImageState.NONE);
                    break;
                default:
                    break;
            }
        }
        if (userTouchListener != null) userTouchListener.onTouch(v, event);
        if (touchListener != null) touchListener.onMove();
        return true;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        userTouchListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /** Whether a double tap zooms in and back out. */
    public void setZoomDoubleTap(boolean enabled) {
        zoomDoubleTap = enabled;
    }

    public void setOnTouchImageViewListener(TouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void setScaleType(ScaleType type) {
        if (type == ScaleType.MATRIX) {
            super.setScaleType(type);
            return;
        }
        fitType = type;
        if (ready) setZoom(1F, 0.5F, 0.5F);
    }

    @Override
    public ScaleType getScaleType() {
        return fitType;
    }

    public ImageState getState() {
        return state;
    }

    /** The state before the latest change (a gesture that just ended reads NONE here). */
    public ImageState getLastState() {
        return lastState;
    }

    public void setState(ImageState newState) {
        lastState = state;
        state = newState;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        return zoom != 1F;
    }

    public void setMinZoom(float min) {
        minZoom = min;
        if (zoom < minZoom) setZoom(minZoom);
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
        if (zoom > maxZoom) setZoom(maxZoom);
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void resetZoom() {
        setZoom(1F, 0.5F, 0.5F);
    }

    public void setZoom(float scale) {
        setZoom(scale, 0.5F, 0.5F);
    }

    /** Zooms to scale (relative to the fit) with the drawable point (focusX, focusY) centred. */
    public void setZoom(float scale, float focusX, float focusY) {
        if (!ready) {
            zoom = scale;
            return;
        }
        applyFit();
        zoom = 1F;
        scaleBy(scale, viewWidth / 2F, viewHeight / 2F);
        centreOn(focusX, focusY);
    }

    /** Same as setZoom: the zoom runs at once. */
    public void zoomTo(float scale, float focusX, float focusY) {
        setZoom(scale, focusX, focusY);
    }

    public void setScrollPosition(float focusX, float focusY) {
        setZoom(zoom, focusX, focusY);
    }

    /** The view centre as a fraction of the drawable's size, or null without a drawable. */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        PointF p = toDrawable(viewWidth / 2F, viewHeight / 2F);
        p.x /= d.getIntrinsicWidth();
        p.y /= d.getIntrinsicHeight();
        return p;
    }

    /** Centres the view on the drawable point (fx, fy), given as fractions of its size. */
    public void scrollTo(float fx, float fy) {
        setScrollPosition(fx, fy);
    }

    /** Moves the view over the drawable by the given fractions of the view size. */
    public void moveTo(float dx, float dy) {
        translateBy(-dx * viewWidth, -dy * viewHeight);
    }

    public void stopScroll() {
        scroller.forceFinished(true);
        if (state == ImageState.FLING) setState(ImageState.NONE);
    }

    public boolean isMoving() {
        return state != ImageState.NONE || !scroller.isFinished();
    }

    /** Ends any gesture in progress. */
    public void clearTouch() {
        stopScroll();
        setState(ImageState.NONE);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        drawMatrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float w = imageWidth();
        if (direction < 0) return x < -1F;
        return x + w > viewWidth + 1F;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        drawMatrix.getValues(values);
        float y = values[Matrix.MTRANS_Y];
        float h = imageHeight();
        if (direction < 0) return y < -1F;
        return y + h > viewHeight + 1F;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (ready) setZoom(zoom, 0.5F, 0.5F);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        ready = w > 0 && h > 0;
        if (ready) setZoom(zoom, 0.5F, 0.5F);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (state == ImageState.FLING && scroller.computeScrollOffset()) {
            drawMatrix.getValues(values);
            translateBy(scroller.getCurrX() - values[Matrix.MTRANS_X], scroller.getCurrY() - values[Matrix.MTRANS_Y]);
            postInvalidateOnAnimation();
        } else if (state == ImageState.FLING) {
            setState(ImageState.NONE);
        }
    }

    private void startFling(int vx, int vy) {
        drawMatrix.getValues(values);
        int x = (int) values[Matrix.MTRANS_X];
        int y = (int) values[Matrix.MTRANS_Y];
        int minX = Math.min(0, viewWidth - (int) imageWidth());
        int minY = Math.min(0, viewHeight - (int) imageHeight());
        scroller.fling(x, y, vx, vy, minX, Math.max(0, minX), minY, Math.max(0, minY));
        setState(ImageState.FLING);
        postInvalidateOnAnimation();
    }

    /** Sets the matrix to the fit of the scale type (zoom 1). */
    private void applyFit() {
        Drawable d = getDrawable();
        drawMatrix.reset();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setImageMatrix(drawMatrix);
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float sx = viewWidth / dw;
        float sy = viewHeight / dh;
        switch (fitType) {
            case CENTER:
                sx = sy = 1F;
                break;
            case CENTER_CROP:
                sx = sy = Math.max(sx, sy);
                break;
            case CENTER_INSIDE:
                sx = sy = Math.min(1F, Math.min(sx, sy));
                break;
            case FIT_XY:
                break;
            default:
                sx = sy = Math.min(sx, sy);
                break;
        }
        drawMatrix.setScale(sx, sy);
        float left = viewWidth - dw * sx;
        float top = viewHeight - dh * sy;
        if (fitType == ScaleType.FIT_START) {
            left = 0;
            top = 0;
        } else if (fitType == ScaleType.FIT_END) {
            // right/bottom aligned
        } else {
            left /= 2F;
            top /= 2F;
        }
        drawMatrix.postTranslate(left, top);
        setImageMatrix(drawMatrix);
    }

    private void scaleBy(float factor, float px, float py) {
        float target = zoom * factor;
        if (target < minZoom) factor = minZoom / zoom;
        else if (target > maxZoom) factor = maxZoom / zoom;
        zoom *= factor;
        drawMatrix.postScale(factor, factor, px, py);
        translateBy(0F, 0F);
        if (touchListener != null) touchListener.onZoomChanged(zoom);
    }

    /** Moves the image, keeping it over the view (an image smaller than the view is centred). */
    private void translateBy(float dx, float dy) {
        drawMatrix.getValues(values);
        float x = values[Matrix.MTRANS_X] + dx;
        float y = values[Matrix.MTRANS_Y] + dy;
        float w = imageWidth();
        float h = imageHeight();
        x = w <= viewWidth ? (fitType == ScaleType.FIT_START ? 0 : (viewWidth - w) / 2F) : Math.min(0, Math.max(viewWidth - w, x));
        y = h <= viewHeight ? (fitType == ScaleType.FIT_START ? 0 : (viewHeight - h) / 2F) : Math.min(0, Math.max(viewHeight - h, y));
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        drawMatrix.setValues(values);
        setImageMatrix(drawMatrix);
    }

    private void centreOn(float fx, float fy) {
        Drawable d = getDrawable();
        if (d == null) return;
        drawMatrix.getValues(values);
        float x = viewWidth / 2F - fx * imageWidth();
        float y = viewHeight / 2F - fy * imageHeight();
        translateBy(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
    }

    private PointF toDrawable(float x, float y) {
        drawMatrix.getValues(values);
        return new PointF((x - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X], (y - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y]);
    }

    private float imageWidth() {
        Drawable d = getDrawable();
        drawMatrix.getValues(values);
        return d == null ? 0 : d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
    }

    private float imageHeight() {
        Drawable d = getDrawable();
        drawMatrix.getValues(values);
        return d == null ? 0 : d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
    }
}
