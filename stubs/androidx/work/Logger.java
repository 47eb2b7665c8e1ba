/*
 * Stands in for WorkManager's androidx.work.Logger (AndroidX is not served from Maven Central):
 * WorkManager's log, written to logcat. Only the members that the app calls are added here.
 */
package androidx.work;

import android.util.Log;

public abstract class Logger {
    private static final int MAX_TAG_LENGTH = 23;
    private static final String TAG_PREFIX = "WM-";
    private static Logger sLogger;

    /** The tag with WorkManager's prefix, cut to the length that logcat takes. */
    public static String tagWithPrefix(String tag) {
        StringBuilder withPrefix = new StringBuilder(MAX_TAG_LENGTH).append(TAG_PREFIX);
        int maxLength = MAX_TAG_LENGTH - TAG_PREFIX.length();
        withPrefix.append(tag.length() >= maxLength ? tag.substring(0, maxLength) : tag);
        return withPrefix.toString();
    }

    public static synchronized Logger get() {
        if (sLogger == null) {
            sLogger = new LogcatLogger(Log.DEBUG);
        }
        return sLogger;
    }

    public abstract void debug(String tag, String message);

    public static class LogcatLogger extends Logger {
        private final int mLoggingLevel;

        public LogcatLogger(int loggingLevel) {
            mLoggingLevel = loggingLevel;
        }

        @Override
        public void debug(String tag, String message) {
            if (mLoggingLevel <= Log.DEBUG) {
                Log.d(tag, message);
            }
        }
    }
}
