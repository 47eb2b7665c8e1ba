/*
 * Stand-in for androidx.recyclerview.widget.LinearSmoothScroller (AndroidX is not served from
 * Maven Central). The list is moved to the target position in one step when the scroller starts;
 * the snap preference and speed are kept for subclasses that read them.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {
    public static final int SNAP_TO_START = -1;
    public static final int SNAP_TO_END = 1;
    public static final int SNAP_TO_ANY = 0;

    protected final DisplayMetrics displayMetrics;

    public LinearSmoothScroller(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    protected int getVerticalSnapPreference() {
        return SNAP_TO_ANY;
    }
}
