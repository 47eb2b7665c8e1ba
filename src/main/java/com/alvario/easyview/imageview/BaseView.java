package com.alvario.easyview.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.options.ViewDirection;
import app.remote.PointerState;
import app.settings3.ColorMode;

/**
 * Base of the image readers (ReaderView): a zoomable image view that knows its activity, the
 * input tool of the latest touch, the base ("normal") zoom of the current page and the tap areas
 * that turn pages.
 */
public abstract class BaseView extends ZoomImageView {

    protected AppCompatActivity rootActivity;
    protected ColorMode viewType = ColorMode.IMAGE;
    private final PointerState mouse = new PointerState();
    private float normalZoom = 1F;

    public BaseView(Context context) {
        super(context);
        mouse.reset();
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mouse.reset();
    }

    /** Turns one page forward or back. */
    public abstract void navigatePage(boolean forward);

    public void turnPage(boolean next) {
        navigatePage(next);
    }

    public AppCompatActivity getRootActivity() {
        return rootActivity;
    }

    public void setRootActivity(AppCompatActivity activity) {
        rootActivity = activity;
    }

    /** A drag turns pages only while the page is not zoomed past its base zoom. */
    public boolean canNavigate() {
        return getCurrentZoom() <= normalZoom;
    }

    /** The input tool and button of the latest touch-down. */
    public PointerState getMouse() {
        return mouse;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mouse.update(event);
        return super.dispatchTouchEvent(event);
    }

    /** The zoom at which the current page shows fitted. */
    public float getCurZoom() {
        return normalZoom;
    }

    public void setNormalZoom(float zoom) {
        normalZoom = zoom;
    }

    /** Drops the gesture in progress and the pointer state. */
    public void resetTouchState() {
        clearTouch();
        mouse.reset();
    }

    /** Releases the shown image and the zoom. */
    public void onReset() {
        resetTouchState();
        setImageDrawable(null);
        setZoom(1F);
    }

    public boolean isTopArea(MotionEvent e) {
        return e.getY() < getHeight() / 3F;
    }

    public boolean isBottomArea(MotionEvent e) {
        return e.getY() > getHeight() * 2F / 3F;
    }

    public boolean isLeftArea(MotionEvent e) {
        return e.getX() < getWidth() / 3F;
    }

    public boolean isRightArea(MotionEvent e) {
        return e.getX() > getWidth() * 2F / 3F;
    }

    /**
     * Moves a zoomed page one screen in reading order: across in the reading direction, then down
     * (or up) a screen starting again at the line's first edge. False when the page edge is
     * already reached.
     */
    public boolean shiftImage(boolean forward, ViewDirection direction) {
        boolean rtl = direction == ViewDirection.RIGHT_LEFT;
        int across = forward != rtl ? 1 : -1;
        if (canScrollHorizontally(across)) {
            moveTo(across, 0F);
            return true;
        }
        int down = forward ? 1 : -1;
        if (!canScrollVertically(down)) return false;
        moveTo(0F, down);
        android.graphics.PointF p = getScrollPosition();
        if (p != null) setScrollPosition(across > 0 ? 0F : 1F, p.y);
        return true;
    }
}
