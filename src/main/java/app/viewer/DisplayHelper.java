package app.viewer;

import android.content.Context;

/**
 * The image viewer's step on resume (apply) and after a configuration change (update): the one
 * the text viewer takes at the same two places through PendingValueHolder.initBase, which reads
 * the storage roots in when they are not known yet.
 */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    public static void apply(Context context) {
        PendingValueHolder.initBase(context);
    }

    public static void update(Context context) {
        PendingValueHolder.initBase(context);
    }
}
