package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches that fall outside the dialog's content area on to the Dialog.
 */
public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int windowOffsetLeft;
    private final int windowOffsetTop;
    private final int touchSlop;

    /**
     * Only the window offset's left and top are kept; they shift the content view's
     * window-relative bounds into the coordinate space of incoming events.
     */
    public OutsideTouchListener(Dialog dialog, Rect windowOffset) {
        this.dialog = dialog;
        windowOffsetLeft = windowOffset.left;
        windowOffsetTop = windowOffset.top;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(dialog.getContext());
        // The scaled window touch slop sets how far outside the window a pre-P event is placed.
        touchSlop = viewConfiguration.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View decorView = view.findViewById(android.R.id.content);

        // Bounds come from the content view's position plus the window offset, e.g. left 10 with
        // offset 40 gives 50.
        int decorViewLeft = decorView.getLeft() + windowOffsetLeft;
        int decorViewRight = decorViewLeft + decorView.getWidth();
        int decorViewTop = decorView.getTop() + windowOffsetTop;
        int decorViewBottom = decorViewTop + decorView.getHeight();

        RectF rect = new RectF(decorViewLeft, decorViewTop, decorViewRight, decorViewBottom);
        // Touches inside the content rectangle return false, so the view's normal handling still
        // runs.
        if (rect.contains(event.getX(), event.getY())) {
            //Event inside Dialog area, ignore it.
            return false;
        }
        // The copy is changed and passed to the Dialog, so the caller's event keeps its own action
        // and coordinates.
        MotionEvent eventCopy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //Report the release to the Dialog as an ACTION_OUTSIDE event.
            eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            //Before Android P, report the touch as an ACTION_DOWN
            //placed just outside the window.
            eventCopy.setAction(MotionEvent.ACTION_DOWN);
            // Moving the event to minus slop minus one puts it strictly beyond the slop margin, so
            // the Dialog sees it as outside the window.
            eventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();

        // The Dialog's return value becomes this listener's result, so a consumed outside touch
        // stops further handling.
        return dialog.onTouchEvent(eventCopy);
    }
}
