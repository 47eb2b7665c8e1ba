package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The vertical strip of pages of the webtoon mode: a list that reports taps, presses and scrolls
 * to its gesture listener before scrolling, and that can be pinch-zoomed when zoom is enabled.
 */
public class WebtoonRecyclerView extends RecyclerView {

    /** Told of the gestures on the strip; true consumes the gesture. */
    public static class GestureListener {
        public boolean onDown(MotionEvent e) { return false; }
        public boolean onSingleTapUp(MotionEvent e) { return false; }
        public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
        public boolean onLongPress(MotionEvent e) { return false; }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
        public boolean onTouchEvent(MotionEvent e) { return false; }
    }

    private GestureListener listener;
    private final GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;
    private boolean zoomEnabled;
    private float zoom = 1F;

    public WebtoonRecyclerView(Context context) {
        this(context, null);
    }

    public WebtoonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener != null && listener.onDown(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener != null && listener.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener != null && listener.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return listener != null && listener.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoom = Math.max(1F, Math.min(3F, zoom * d.getScaleFactor()));
                scaled = true;
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    public void setOnListener(GestureListener listener) {
        this.listener = listener;
    }

    /** Pinch zoom of the strip; turning it off returns to the normal size. */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        if (!enabled) {
            zoom = 1F;
            setScaleX(1F);
            setScaleY(1F);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (zoomEnabled) scaleDetector.onTouchEvent(e);
        boolean consumed = detector.onTouchEvent(e);
        if (listener != null && listener.onTouchEvent(e)) return true;
        // With user touch off the strip does not scroll under the finger; taps still reach the
        // listener.
        return (!userTouchDisabled && super.onTouchEvent(e)) || consumed;
    }

    private boolean userTouchDisabled = false;

    /** Turns scrolling by touch off (the strip is moved by the app only) or back on. */
    public void setDisableUserTouch(boolean disabled) {
        userTouchDisabled = disabled;
    }

    /** Set while a pinch changed the zoom during the current touch. */
    private boolean scaled = false;

    /**
     * True once after a pinch zoom: the tap that ends the pinch is then taken by the strip and not
     * passed on as a page tap.
     */
    public boolean consumeTouch() {
        boolean was = scaled;
        scaled = false;
        return was;
    }

    /** Back to the normal size, with no pinch pending. */
    public void reset() {
        scaled = false;
        zoom = 1F;
        setScaleX(1F);
        setScaleY(1F);
    }
}
