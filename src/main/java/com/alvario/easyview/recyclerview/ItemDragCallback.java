package com.alvario.easyview.recyclerview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.listitem.ListItemCallbacks;

import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a file list be dragged up and down to a new place: the dragged root item
 * changes places with the one it is dropped over. Rows are not swiped away.
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {
    private final ListItemCallbacks adapter;

    public ItemDragCallback(ListItemCallbacks adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        List items = adapter.getItems();
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return false;
        }
        Collections.swap(items, from, to);
        adapter.refreshItems();
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
