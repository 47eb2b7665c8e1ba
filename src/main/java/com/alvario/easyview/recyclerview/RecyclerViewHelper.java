/*
 * Sets up a RecyclerView with an ItemAdapter and a linear layout manager, with animations off, and
 * forwards item changes to the adapter. beginUpdate and endUpdate bracket batches: while the depth
 * is above zero, notifyAdapterChanged only records a pending refresh, and the closing endUpdate
 * sends one full notification, or otherwise just invalidates the view. EventListener is the
 * callback contract the adapter uses for clicks, menus, selection and binding.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.text.KeyValueTable;
import app.text.DictEntry;

public class RecyclerViewHelper {
	protected final RecyclerViewHelper self = this;
	protected EventListener listener = null;

	protected final ItemAdapter adapter;
	protected final RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int orientation = LinearLayoutManager.VERTICAL;
	/**
	 * Number of open beginUpdate calls; pendingRefresh records a notification deferred while it is
	 * above zero.
	 */
	private int suspendDepth = 0;
	private boolean pendingRefresh = false;
	public RecyclerViewHelper(Context context, RecyclerView recyclerView, ItemAdapter adapter, EventListener listener) {
		this.listener = listener;
		this.adapter = adapter;
		adapter.recyclerView = recyclerView;
		this.recyclerView = recyclerView;
		this.layoutManager = new Wrapper_LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

		recyclerView.setHasFixedSize(true);
		recyclerView.setClipToPadding(false);
		recyclerView.setAdapter(adapter);

		try {
			recyclerView.setAnimation(null);
			recyclerView.setItemAnimator(null);
		} catch (Exception e) {
			// ignore
		}
		// Runs during construction, before any subclass fields are initialised, and before the
		// orientation is applied.
		onSetup();
		setOrientation(this.orientation);
	}
	public void onSetup() {}
	
	public void updateItem(DictEntry item, boolean refresh) {
		if (adapter == null)
			return;
		if (item == null)
			return;
		try {
			
			adapter.updateItem(item, refresh);
		} catch (Exception e) {
			// ignore
		}
	}

	public void setItems(KeyValueTable items, boolean refresh) {
		if (adapter == null)
			return;
		try {
			stopScroll();
			adapter.setItems(items, refresh);
		} catch (Exception e) {
		}
	}
	public void beginUpdate() {
		suspendDepth++;
	}
	/**
	 * Nested batches flush once: depth 2 to 1 clears pendingRefresh, but notifyAdapterChanged sets
	 * it again because depth is still 1; the next call reaches 0 and notifies. An unmatched call
	 * is clamped back to 0 and only flushes a pending refresh.
	 */
	public void endUpdate() {
		suspendDepth--;
		if (suspendDepth < 0) {
			suspendDepth = 0;
			if (pendingRefresh) {
				pendingRefresh = false;
				notifyAdapterChanged();
			}
			return;
		}
		if (pendingRefresh) {
			pendingRefresh = false;
			notifyAdapterChanged();
		} else {
			redraw();
		}
	}
	public void reload() {
		if (adapter == null) return;
		stopScroll();
		// Clearing sends no notification of its own, so the following call is needed; inside a
		// batch it is deferred.
		adapter.clearItems();
		notifyAdapterChanged();
	}
	public ItemAdapter getAdapter() {
		return this.adapter;
	}
	public void notifyAdapterChanged() {
		if (adapter == null)
			return;
		try {
			if (suspendDepth > 0) {
				pendingRefresh = true;
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}
	public void redraw() {
		// Inside a batch nothing is drawn; endUpdate calls this again when the batch closes
		// without a pending refresh.
		if (suspendDepth != 0)
			return;
		if (getRecyclerView() == null)
			return;
		try {
			getRecyclerView().invalidate();
		} catch (Exception e) {
		}
	}
	public RecyclerView getRecyclerView() {
		return this.recyclerView;
	}
	public void setOrientation(int orientation) {
		if (recyclerView == null) return;
		// The first visible position is restored after the switch, so the same item stays at the
		// top.
		int scrollPosition = 0;
		if (recyclerView.getLayoutManager() != null)
			scrollPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

		this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
		if (this.layoutManager == null)
			this.layoutManager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext());
		this.orientation = orientation;
		this.layoutManager.setOrientation(this.orientation);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.recyclerView.scrollToPosition(scrollPosition);
	}
	/**
	 * Halts any running scroll of the list, including nested scrolling.
	 */
	public void stopScroll() {
		if (this.recyclerView == null) return;
		try {
			this.recyclerView.stopScroll();
			this.recyclerView.stopNestedScroll();
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Three methods must be implemented; the others default to false. The adapter ignores the
	 * results of onSelectionChanged, onBindItem and onItemClick, but onItemLongClick's result is
	 * returned to the view as whether the long click was consumed.
	 */
	public abstract static class EventListener {
		public abstract boolean onSelectionChanged(Context ctx, KeyValueTable items);
		public abstract boolean onItemMenuClick(View view, int position, DictEntry item);
		public abstract AppCompatActivity getHostActivity();
        public boolean onBindItem(ItemAdapter.ItemViewHolder holder, int position) {
			return false;
		}
        public boolean onItemClick(View view, int position, DictEntry item) {
			return false;
		}
        public boolean onItemLongClick(View view, int position, DictEntry item) {
			return false;
		}
	}
}
