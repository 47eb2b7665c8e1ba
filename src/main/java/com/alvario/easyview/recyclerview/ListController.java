/*
 * Connects a RecyclerView to a ListAdapter and keeps a linear layout manager on it. The
 * constructor attaches the adapter, turns off view and item animations, then installs the manager.
 * Afterwards setItems refills the adapter's rows in place, reset empties them, and setLayoutType
 * changes the orientation while scrolling back to the row that was first visible. Scrolling is
 * stopped before each change to the data.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ListController
{
	public ListController(Context context, RecyclerView recyclerView, ListAdapter adapter)
	{
		this.layoutManager = new Wrapper_LinearLayoutManager(context, RecyclerView.VERTICAL, false);
		this.adapter = adapter;
		this.recyclerView = recyclerView;
		recyclerView.setAdapter(adapter);
		try {
			recyclerView.setAnimation(null);
			recyclerView.setItemAnimator(null);
		}
		catch(Exception ignored) {}
		// The field initializer has already set layoutType to VERTICAL, so this installs the
		// manager built above and scrolls to the row that was first visible under any earlier
		// manager.
		this.setLayoutType(layoutType);
	}

	public void reset()
	{
		if (adapter == null) return;
		stopScroll();
		adapter.clear();
	}

	public void setItems(List items)
	{
		if (adapter == null) return;

		try {
			stopScroll();
			// The adapter's own list is refilled in place. If items is null, addAll throws after
			// the clear, and the swallowed exception leaves the list empty with no notify.
			adapter.items.clear();
			adapter.items.addAll(items);
			adapter.notifyDataSetChanged();
		}
		catch(Exception ignored) {}
	}

	public void stopScroll()
	{
		if (recyclerView == null) return;

		try {
			recyclerView.stopScroll();
			recyclerView.stopNestedScroll();
		}
		catch(Exception ignored) {}
	}

	public void setCallback(ArrangePreset callback)
	{
		this.callback = callback;
		if (adapter != null) adapter.setListener(callback);
	}

	public void setLayoutType(int layoutType)
	{
		if (recyclerView == null) return;

		// Stays 0 when the view has no manager yet, so the list then starts at the top.
		int scrollPos = 0;
		if (recyclerView.getLayoutManager() != null) scrollPos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		if (layoutManager == null) this.layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
		this.layoutType = layoutType;
		((LinearLayoutManager) this.layoutManager).setOrientation(layoutType);

		recyclerView.setLayoutManager(this.layoutManager);
		recyclerView.scrollToPosition(scrollPos);
	}

	public ArrangePreset callback;

	protected final ListAdapter adapter;
	protected final RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	private int layoutType = RecyclerView.VERTICAL;
}
