/*
 * Adapts ItemTouchHelper gestures to an ItemMoveListener. A swipe reports the row's position for
 * dismissal, and a drag reports the source and target positions. Swiping is on and long-press
 * dragging is off, and no setter changes either flag.
 */
package com.alvario.easyview.recyclerview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeMoveCallback extends ItemTouchHelper.Callback {

    final private ItemMoveListener listener;
    private boolean swipeEnabled = true;
    /**
     * While this is false, ItemTouchHelper never starts a drag on long press, so onMove runs only
     * for drags started another way, such as startDrag.
     */
    private boolean dragEnabled = false;

    public SwipeMoveCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // Passed on unchecked, so the value may be -1 (RecyclerView.NO_POSITION) if the holder was
        // already unbound.
        int position = holder.getAdapterPosition();
        listener.onItemDismiss(position);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // up and down for dragging
        int dragFlags = 3;
        // start and end for swiping
        int swipeFlags = 48;
        // 3 is ItemTouchHelper UP (1) | DOWN (2), and 48 is START (16) | END (32).
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        listener.onItemMove(from, to);
        // Always true, so ItemTouchHelper treats every step of a drag as accepted. Reordering the
        // data and notifying the adapter is left to the listener.
        return true;
    }
}
