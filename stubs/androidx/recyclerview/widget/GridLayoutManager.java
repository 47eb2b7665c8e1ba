/*
 * Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX is not served from Maven
 * Central). Lays the items out in lines of spanCount equal cells; each line is as tall (or wide)
 * as its largest item.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends LinearLayoutManager {
    public static final int DEFAULT_SPAN_COUNT = -1;

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, 1);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (this.spanCount != spanCount) {
            this.spanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }

    @Override
    int lineSpan() {
        return spanCount;
    }

    /** Items whose span size fills a line stand alone; others share lines of spanCount cells. */
    @Override
    int lineStart(int position) {
        return position - position % spanCount;
    }
}
