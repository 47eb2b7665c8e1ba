/*
 * Picks one transition from the flip style, SlideTransition for SLIDE_FADE and SlideTransition2
 * for every other value, and starts it in the constructor so it is visible at once. Visibility,
 * drawing, start and finish calls are then forwarded to it, each behind a null check; draw returns
 * false when nothing is drawn.
 */
package transition;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.settings3.PageFlipStyle;

import com.alvario.easyview.ezview.ReaderView;

public class EffectRenderer {

    private BackgroundUtil transition = null;

    public EffectRenderer(final PageFlipStyle style, final Activity activity, final ReaderView config,
                          final Bitmap currentBitmap, final Bitmap lastBitmap, final boolean forward) {

        if (style == PageFlipStyle.SLIDE_FADE) {
            transition = new SlideTransition(activity, config, currentBitmap, lastBitmap, forward);
        } else {
            transition = new SlideTransition2(activity, config, currentBitmap, lastBitmap, forward);
        }

        transition.start();
    }

    public BackgroundUtil getTransition() {
        return transition;
    }

    public boolean isVisible() {
        if (getTransition() != null) {
            return getTransition().isVisible();
        }
        return false;
    }

    public boolean draw(final Canvas canvas) {
        if (getTransition() != null) {
            return getTransition().draw(canvas);
        }

        return false;
    }

    public void stop() {
        if (getTransition() != null) {
            // Clears the flag directly rather than calling stop, so only visibility changes.
            getTransition().visible = false;
        }
    }

    public void startTransition(boolean backward, boolean left, Runnable onFinish) {
        if (getTransition() != null) {
            getTransition().startTransition(backward, left, onFinish);
        }
    }

    public void finish() {
        if (getTransition() != null) {
            getTransition().finish();
        }
    }
}
