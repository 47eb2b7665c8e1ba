/*
 * Stand-in for com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView (not served
 * from Maven Central): a RecyclerView whose fast-scroll thumb is the plain scroll bar, so it lays
 * out, binds and scrolls its items as the RecyclerView does.
 */
package com.simplecityapps.recyclerview_fastscroll.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {
    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(true);
    }
}
