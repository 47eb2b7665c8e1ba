package com.alvario.ezlib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image button that can be dragged inside its parent; a short tap still counts as a click.
 */
public class TEzCursorButton extends AppCompatImageView implements View.OnTouchListener {
    private float downX;
    private float downY;
    public float offsetX = -1f;
    public float offsetY = -1f;

    public TEzCursorButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setupTouch();
    }

    private void setupTouch() {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            this.downX = event.getRawX();
            this.downY = event.getRawY();
            // Offset from the touch point to the view origin, so the button moves without jumping
            // under the finger.
            this.offsetX = view.getX() - downX;
            this.offsetY = view.getY() - downY;

            return true;

        } else if (action == MotionEvent.ACTION_MOVE) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            View viewParent = (View) view.getParent();
            int parentWidth = viewParent.getWidth();
            int parentHeight = viewParent.getHeight();

            float newX = event.getRawX() + offsetX;
            // Keeps the button within the parent's bounds less the margins; if the parent is
            // narrower than the view, the max limit wins over the min.
            newX = Math.max(layoutParams.leftMargin, newX); // Don't allow the button past the left hand side of the parent
            newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX); // Don't allow the button past the right hand side of the parent

            float newY = event.getRawY() + offsetY;
            newY = Math.max(layoutParams.topMargin, newY); // Don't allow the button past the top of the parent
            newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the button past the bottom of the parent

            view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();

            return true;

        } else if (action == MotionEvent.ACTION_UP) {

            float upX = event.getRawX();
            float upY = event.getRawY();

            float upRawX = upX - downX;
            float upRawY = upY - downY;

            // A release close to the press point counts as a click
            if (Math.abs(upRawX) < 10 && Math.abs(upRawY) < 10) {
                return performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
