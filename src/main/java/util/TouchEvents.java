package util;

import android.os.SystemClock;

/**
 * Remembers when the last touch on a list began.
 */
public final class TouchEvents {
    private static long lastTouchDown = 0L;

    private TouchEvents() {
    }

    public static void onTouchDown() {
        lastTouchDown = SystemClock.uptimeMillis();
    }

    public static long getLastTouchDown() {
        return lastTouchDown;
    }
}
