package panels;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Moves the image viewer's zoomed page by a step, a tenth of the screen, in one of four ways (Alt
 * with an arrow key); the listener moves the view.
 */
public final class MovePanel {
    /** The share of the screen that one step moves. */
    private static final float STEP = 0.1F;

    public abstract static class Listener {
        /** Moves the view by these shares of the screen's width and height. */
        public abstract void onMove(float dx, float dy);
    }

    private MovePanel() {
    }

    public static void moveUp(AppCompatActivity activity, Listener listener) {
        move(activity, 0F, -STEP, listener);
    }

    public static void moveDown(AppCompatActivity activity, Listener listener) {
        move(activity, 0F, STEP, listener);
    }

    public static void moveLeft(AppCompatActivity activity, Listener listener) {
        move(activity, -STEP, 0F, listener);
    }

    public static void moveRight(AppCompatActivity activity, Listener listener) {
        move(activity, STEP, 0F, listener);
    }

    private static void move(AppCompatActivity activity, float dx, float dy, Listener listener) {
        if (listener != null) {
            listener.onMove(dx, dy);
        }
    }
}
