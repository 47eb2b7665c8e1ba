/*
 * Binds a RecyclerView to a FileItemStore and starts it as a horizontal list: the constructor sets
 * the adapter, turns animations off and applies orientation 0. setItems replaces the store's
 * strings wholesale and redraws. The listener setters pass click and long-click handlers straight
 * into the store. setSelectedIndex only scrolls and marks no selection.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FileListController {
    protected final RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected final FileItemStore adapter;
    public SectionItem listener;
    /**
     * 0 is LinearLayoutManager.HORIZONTAL, matching the manager made in the constructor.
     */
    private int orientation = 0;


    public FileListController(Context context, RecyclerView list, FileItemStore adapter) {
        // Kept and reused by setOrientation, which creates a default manager only when this field
        // is null.
        layoutManager = new Wrapper_LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        this.adapter = adapter;
        this.recyclerView = list;

        list.setAdapter(adapter);
        try {
            list.setAnimation(null);
            list.setItemAnimator(null);
        } catch (Exception e) {
        }

        setOrientation(this.orientation);
    }

    public void notifyChanged() {
        if (this.adapter == null) {
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    public void setItems(List list) {
        if (adapter == null) {
            return;
        }
        // Stops any fling first, then swaps the whole list in place. The store keeps its own list
        // object, so the caller's list is copied into it, not kept.
        stopScroll();
        adapter.items.clear();
        adapter.items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public void setListener(SectionItem listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setClickListener(listener);
        }
    }

    /** Long presses on a row go to the listener (the row's view, position and path). */
    public void setOnItemLongClick(SectionItem listener) {
        if (adapter != null) {
            adapter.longClickListener = listener;
        }
    }

    public void setOrientation(int orientation) {
        if (recyclerView == null) {
            return;
        }
        int scrollTo = 0;
        if (recyclerView.getLayoutManager() != null) {
            // The first visible row under the old manager is restored after the new one is
            // installed.
            scrollTo = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
        }
        this.orientation = orientation;
        ((LinearLayoutManager) layoutManager).setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollTo);
    }

    public void stopScroll() {
        if (recyclerView == null) {
            return;
        }
        try {
            recyclerView.stopScroll();
            recyclerView.stopNestedScroll();
        } catch (Exception ignored) {
        }
    }

    /** Brings the row at index into view (the crumb list starts at its first row). */
    public void setSelectedIndex(int index) {
        // Negative indexes are ignored.
        if (recyclerView == null || index < 0) {
            return;
        }
        recyclerView.scrollToPosition(index);
    }

}
