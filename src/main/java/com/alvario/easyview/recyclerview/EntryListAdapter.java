/*
 * Drives a RecyclerView through an EntryAdapterFactory. The constructor wires the list to the
 * adapter, turns animations off, runs the onInit hook and applies the layout orientation. Data
 * changes flow through setItems, updateItem and refresh, which defer to notifyChanged or to the
 * adapter itself. lock and unlock keep a counter: while it is above zero, notifyChanged only marks
 * a refresh as pending, and the last unlock delivers it, so a batch of updates costs one
 * notifyDataSetChanged. EntryCallbacks is how the owner supplies the activity and answers
 * preparation, check and click events.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.text.DictEntry;
import app.text.KeyValueTable;

public class EntryListAdapter {
    protected final EntryListAdapter self = this;

    protected final RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected final EntryAdapterFactory adapter;
    protected final EntryCallbacks listener;
    private int orientation = LinearLayoutManager.VERTICAL;
    /**
     * Number of lock calls not yet matched by unlock; notifyChanged and invalidateView hold off
     * while it is nonzero.
     */
    private int lockCount = 0;
    /**
     * Set when notifyChanged arrives during a lock, so the change is replayed later instead of
     * lost.
     */
    private boolean pendingRefresh = false;

    public EntryListAdapter(Context context, RecyclerView list, EntryAdapterFactory adapter,
                            EntryCallbacks listener) {
        layoutManager = new Wrapper_LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);

        this.listener = listener;
        this.adapter = adapter;

        // The factory is given the list too, so it can reach the RecyclerView itself.
        adapter.listView = list;
        this.recyclerView = list;

        // Fixed size means item changes do not make RecyclerView re-measure the list itself.
        list.setHasFixedSize(true);
        list.setClipToPadding(false);
        list.setAdapter(adapter);

        try {
            list.setAnimation(null);
            list.setItemAnimator(null);
        } catch (Exception e) {
        }

        // onInit runs before setOrientation installs the layout manager.
        onInit();
        setOrientation(this.orientation);
    }

    public void updateItem(DictEntry item, boolean performNotify) {
        if (adapter == null) {
            return;
        }

        if (item == null) {
            return;
        }

        try {
            adapter.updateItem(item, performNotify);
        } catch (Exception ignored) {
        }
    }

    public void lock() {
        lockCount++;
    }

    public void refresh() {
        if (adapter == null) {
            return;
        }

        // Scrolling is stopped before the data changes, so no fling keeps running over rows that
        // are being rebound.
        stopScroll();

        adapter.clearSelection();
        notifyChanged();
    }

    public void unlock() {
        // Example: lock, lock, notifyChanged, unlock, unlock. The first unlock leaves the count at
        // 1, so its notifyChanged only sets the pending flag again. The second brings the count to
        // 0, and notifyDataSetChanged runs once.
        lockCount--;

        // An unlock without a matching lock clamps the count at zero and still delivers any
        // pending refresh.
        if (lockCount < 0) {
            lockCount = 0;
            if (pendingRefresh) {
                pendingRefresh = false;
                notifyChanged();
            }
            return;
        }

        if (pendingRefresh) {
            pendingRefresh = false;
            notifyChanged();
        } else {
            // With nothing pending, only a redraw is requested, and invalidateView ignores it
            // unless the count is zero.
            invalidateView();
        }
    }

    public EntryAdapterFactory getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public void invalidateView() {
        if (lockCount != 0) {
            return;
        }

        if (getRecyclerView() == null) {
            return;
        }

        try {
            getRecyclerView().invalidate();
        } catch (Exception ignored) {
        }
    }

    public void notifyChanged() {
        if (this.adapter == null) {
            return;
        }

        try {
            if (lockCount > 0) {
                pendingRefresh = true;
            } else {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    // 하위 클래스에서 재정의
    public void onInit() {

    }

    public void setItems(KeyValueTable items) {
        setItems(items, true);
    }

    public void setItems(KeyValueTable items, boolean scrollToTop) {
        if (adapter == null) {
            return;
        }
        try {
            stopScroll();
            adapter.replaceItems(items, scrollToTop);
        } catch (Exception ignored) {
        }
    }

    public void setOrientation(int orientation) {
        if (recyclerView == null) {
            return;
        }

        int scrollTo = 0;
        if (recyclerView.getLayoutManager() != null) {
            // The first visible row is read from whatever layout manager is installed, so the list
            // can return to it after the switch.
            scrollTo = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Reuses the installed layout manager when there is one, replacing the field. A default
        // one is made only when the list has none.
        if ((layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager()) == null) {
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
        }

        this.orientation = orientation;
        layoutManager.setOrientation(orientation);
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


    /**
     * Implemented by the owner of the list. The click handlers return false by default, while the
     * activity, preparation and check-change handlers must be supplied.
     */
    public static abstract class EntryCallbacks {
        public abstract AppCompatActivity getActivity();

        public abstract boolean onPrepareItems(Context context, KeyValueTable itemList);
        public abstract boolean onCheckChanged(View view, int position, DictEntry item);
        public boolean onItemClick(View view, int position, DictEntry item)  { return false; }
        public boolean onItemLongClick(View view, int position, DictEntry item)  { return false; }
    }

    /** Lays the rows out again with the current layout manager, keeping the first visible row. */
    public void reload() {
        setOrientation(this.orientation);
    }

    /** Makes the list visible. */
    public void show() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the adapter on the list again, so every row is bound anew and gets fresh click
     * listeners for the entry it now shows.
     */
    public void attachListeners() {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

}
