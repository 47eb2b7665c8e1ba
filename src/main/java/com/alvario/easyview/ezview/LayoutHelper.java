package com.alvario.easyview.ezview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts the image viewer's bottom toolbar into the activity's content when it is not part of the
 * window yet, and tells whether it is shown there.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /** Adds the layout to the activity's content view when it has no parent. */
    public static void attach(Activity activity, View layout) {
        if (activity == null || layout == null || layout.getParent() != null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.addView(layout);
        }
    }

    /** True while the layout is in the activity's window and visible. */
    public static boolean isAttached(Activity activity, View layout) {
        if (activity == null || layout == null || layout.getParent() == null) {
            return false;
        }
        return layout.getVisibility() == View.VISIBLE && layout.getRootView() == activity.getWindow().getDecorView().getRootView();
    }
}
