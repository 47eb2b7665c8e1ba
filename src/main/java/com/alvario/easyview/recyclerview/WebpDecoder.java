/*
 * Wires a RecyclerView to a FileListActions adapter in the same way as PsdDecoder: it sets the
 * adapter, turns off item animations and installs a horizontal linear layout manager. Query,
 * reload, header and footer calls are forwarded to the adapter. Header and footer are also kept in
 * public fields. resetView runs PendingValueHolder.initBase with the recycler's context and then
 * redraws every row.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.viewer.PendingValueHolder;

public class WebpDecoder {
    protected final RecyclerView recyclerView;
    protected final FileListActions adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private int orientation = RecyclerView.HORIZONTAL;
    public TouchCorner header;
    public TouchCorner footer;

    public WebpDecoder(Context context, RecyclerView recyclerView, FileListActions mixedAdapter) {
        layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
        this.adapter = mixedAdapter;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(adapter);
        try {
            recyclerView.setAnimation(null);
            recyclerView.setItemAnimator(null);
        } catch(Exception ex) {

        }
        setOrientation(orientation);
    }

    /**
     * Unlike reload, this does not stop scrolling before passing the query on.
     */
    public void applyQuery(String query, boolean clearToOneItem) {
        if (adapter == null)
            return;
        adapter.applyQuery(query, clearToOneItem);
    }

    public void reload() {
        if (adapter == null)
            return;
        stopScrolling();
        adapter.reload();
    }

    /**
     * A failure in initBase is ignored, and the redraw still happens.
     */
    public void resetView() {
        if (adapter == null)
            return;
        try {
            PendingValueHolder.initBase(recyclerView.getContext());
        } catch(Exception ex) {

        }
        adapter.notifyDataSetChanged();
    }

    public void setHeader(TouchCorner header2) {
        // Stored even when there is no adapter to receive it.
        header = header2;
        if(adapter != null) {
            adapter.setHeader(header2);
        }
    }

    public void setFooter(TouchCorner footer2) {
        footer = footer2;
        if(adapter != null) {
            adapter.setFooter(footer2);
        }
    }

    public void setOrientation(int orientation2) {
        if(recyclerView == null)
            return;
        int scrollIndex = 0;
        if (recyclerView.getLayoutManager() != null)
            scrollIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // This fallback uses the context-only constructor; the orientation is set explicitly right
        // after.
        if (layoutManager == null)
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
        this.orientation = orientation2;
        ((LinearLayoutManager) layoutManager).setOrientation(orientation2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollIndex);
    }

    public void stopScrolling() {
        if(this.recyclerView == null)
            return;
        try {
            this.recyclerView.stopScroll();  // Stop any ongoing scroll
            this.recyclerView.stopNestedScroll();
        } catch(Exception ex) {

        }
    }
}
