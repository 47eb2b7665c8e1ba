/*
 * Base state for a page transition drawn over a ReaderView container. init builds the paints, the
 * touch points, a main-looper FrameHandler and a two-entry bitmap list holding the outgoing page
 * and the page shown behind it. When no bitmaps are given, init captures the window's decor view
 * cropped to the container and derives the second page as a blurred half-size copy. Subclasses
 * supply draw and advance, and FrameHandler calls advance for each delivered message; visible,
 * finished and released are flags toggled through show, hide, markFinished and finish.
 */
package transition;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;

import app.decode.BitmapBlur;
import app.decode.ThumbnailUtil;
import app.remote.ColorUtils;

import com.alvario.easyview.ezview.ReaderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BackgroundUtil {

    /**
     * Mutable 2D float point with vector helpers; every arithmetic method returns a new Point2 and
     * leaves both operands unchanged, so only direct field writes modify an instance.
     */
    protected static class Point2 {

        public float x, y;

        public Point2(final float x, final float y) {
            this.x = x;
            this.y = y;
        }

        public float distanceTo(final Point2 other) {
            return (float) Math.sqrt(squaredDistance(other));
        }

        public float squaredDistance(final Point2 other) {
            final float dx = other.x - x;
            final float dy = other.y - y;
            return dx * dx + dy * dy;
        }

        public float dot(final Point2 other) {
            return other.x * x + other.y * y;
        }

        public Point2 scale(final float factor) {
            return new Point2(x * factor, y * factor);
        }

        /**
         * Divides each component by the length sqrt(x*x + y*y): (3,4) gives (0.6,0.8), and a zero
         * vector yields NaN components.
         */
        public Point2 normalize() {
            final float length = (float) Math.sqrt(dot(this));
            return new Point2(x / length, y / length);
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof Point2 && ((Point2) obj).x == x && ((Point2) obj).y == y;
        }

        public Point2 subtract(final Point2 other) {
            return new Point2(x - other.x, y - other.y);
        }

        public Point2 add(final Point2 other) {
            return new Point2(x + other.x, y + other.y);
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + ")";
        }
    }

    /**
     * Every message uses what 0, and scheduleNext removes any pending one first, so repeated
     * scheduling keeps a single frame request queued.
     */
    class FrameHandler extends Handler {
        public FrameHandler(final Looper looper) {
            super(looper);
        }

        public void scheduleNext(final long delayMs) {
            removeMessages(0);
            if (delayMs > 0) {
                sendMessageDelayed(obtainMessage(0), delayMs);
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            BackgroundUtil.this.advance();
        }
    }

    /**
     * Shared by all instances and read when SlideTransition2 builds its fold paint, so
     * setShadowColor must run before a transition is created to affect it.
     */
    protected static String shadowColorHex = "#BB505050";
    protected static int shadowColor = Color.BLACK;
    protected final ReaderView config;
    protected final int animationDuration = 1000;
    protected final Paint defaultPaint = new Paint();
    protected Paint paint;
    protected TextPaint textPaint;
    /**
     * touchPoint is the latest event, downPoint the reference for the next drag delta, and
     * position the drag offset the subclass turns into curl geometry.
     */
    protected Point2 touchPoint, downPoint, position;
    protected Bitmap toBitmap;
    protected Bitmap fromBitmap;
    protected ArrayList bitmaps;
    protected int pageIndex = 0;
    protected FrameHandler handler;
    protected boolean released;
    protected boolean dragging = false;
    protected boolean visible = false;
    protected int bitmapWidth = 0;
    protected int bitmapHeight = 0;
    protected Point2 pageCorner, cornerBottomRight,
            cornerTopRight, foldBottom, foldTop, foldCorner, anchor, origin;
    private boolean finished = false;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    /**
     * Held weakly so a transition does not keep its Activity reachable; getActivity returns null
     * once it is collected.
     */
    private final WeakReference activityRef;

    public BackgroundUtil(final Activity activity, final ReaderView config) {
        this.config = config;
        activityRef = new WeakReference(activity);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unparseable string; the hex form is
     * the blendHex result with black at 0.8 when isLightHex accepts the colour, otherwise with
     * white.
     */
    public static void setShadowColor(final String color) {
        shadowColor = Color.parseColor(color);
        if (ColorUtils.isLightHex(color)) {
            shadowColorHex = ColorUtils.blendHex(color, "#000000", 0.8f);
        } else {
            shadowColorHex = ColorUtils.blendHex(color, "#FFFFFF", 0.8f);
        }
    }

    protected ReaderView getContainer() {
        return config;
    }

    public Activity getActivity() {
        return activityRef == null ? null : (Activity) activityRef.get();
    }

    /**
     * Returns null instead of throwing when the activity is gone, has no window, or any step
     * fails.
     */
    protected View getDecorView() {
        try {
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            final Window window = activity.getWindow();
            if (window == null) {
                return null;
            }
            return window.getDecorView();
        } catch (final Exception ignored) {
            return null;
        }
    }

    public int getHostHeight() {
        return getViewHeight(getContainer());
    }

    /**
     * Returns 0 for a null view or when getHeight throws, so callers get an empty size rather than
     * an exception.
     */
    public int getViewHeight(final View view) {
        if (view == null) {
            return 0;
        }
        int height = 0;
        try {
            height = view.getHeight();
        } catch (final Exception ignored) {
        }
        return height;
    }

    public int getHostWidth() {
        return getViewWidth(getContainer());
    }

    public int getViewWidth(final View view) {
        if (view == null) {
            return 0;
        }
        int width = 0;
        try {
            width = view.getWidth();
        } catch (final Exception ignored) {
        }
        return width;
    }

    /**
     * Must run before any drawing or touch handling, since it creates the paints, points, handler
     * and bitmap list that the subclass dereferences.
     */
    public void init(final Activity activity, final Bitmap bitmapFrom,
                     final Bitmap bitmapTo, final boolean backward) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(16);
        paint.setColor(Color.BLACK);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(16);
        textPaint.setColor(Color.TRANSPARENT);

        position = new Point2(0, 0);
        touchPoint = new Point2(0, 0);
        downPoint = new Point2(0, 0);

        handler = new FrameHandler(Looper.getMainLooper());
        bitmaps = new ArrayList();

        Bitmap from = bitmapFrom;
        Bitmap aside = bitmapTo;

        // With no source bitmap, the decor view is captured and cropped at the container's
        // position in the window.
        if (from == null) {
            final int[] location = new int[2];
            getContainer().getLocationInWindow(location);
            from = android.graphics.Bitmap.createBitmap(
                    ThumbnailUtil.captureView(getDecorView()),
                    location[0], location[1],
                    getContainer().getWidth(), getContainer().getHeight());
        }

        if (aside == null) {
            // Blurred half-size copy of the current page
            aside = BitmapBlur.blur(ThumbnailUtil.resizeBitmapFiltered(activity, from, from.getWidth() / 2, from.getHeight() / 2, false), 25);
        }

        bitmapWidth = from.getWidth();
        bitmapHeight = from.getHeight();

        bitmaps.add(from);
        bitmaps.add(aside);

        // Index 0 becomes the page drawn underneath and index 1 the page revealed by the curl;
        // SlideTransition2 later re-points both as it pages through the list.
        fromBitmap = (Bitmap) bitmaps.get(0);
        toBitmap = (Bitmap) bitmaps.get(1);
    }

    public abstract boolean draw(final Canvas canvas);

    public abstract void advance();

    public boolean isVisible() {
        return visible;
    }

    public boolean isFinished() {
        return finished;
    }

    public void hide() {
        visible = false;
    }

    public void stop() {
        visible = false;
    }

    public void clearFinished() {
        finished = false;
    }

    public void show() {
        visible = true;
    }

    public void start() {
        visible = true;
    }

    public void markFinished() {
        finished = true;
    }

    public void startTransition(final boolean backward, final boolean left, final Runnable onFinish) {

    }

    /**
     * Clearing released ends SlideTransition2's advance loop, which only runs while released is
     * true.
     */
    public void finish() {
        released = false;
        finished = true;
    }
}
