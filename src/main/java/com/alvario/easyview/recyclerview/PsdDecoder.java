/*
 * Connects a RecyclerView to a MixedAdapter with a horizontal linear layout manager and no item
 * animator, and offers helpers to replace or clear items, stop scrolling, change orientation while
 * keeping the first visible item, and read visible positions. MixedAdapter shows PositionedItem
 * entries inflated from a layout the caller chooses. Binding sizes each image through ViewUtils by
 * span count, position, scale and night mode, then derives its width from its height by LayoutItem
 * kind. Binds, clicks and long clicks go to a MixedItemListener whose defaults do nothing and
 * return false. Scrolling is stopped before the list is replaced or cleared.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;
import app.settings3.LayoutItem;
import app.viewer.ThemeHelper;

public class PsdDecoder {
    protected final RecyclerView recyclerView;
    protected final MixedAdapter adapter;
    /**
     * Kept so setOrientation reuses one instance; it is always cast to LinearLayoutManager.
     */
    protected RecyclerView.LayoutManager layoutManager;
    private int orientation = RecyclerView.HORIZONTAL;

    public PsdDecoder(Context context, RecyclerView recyclerView, MixedAdapter mixedAdapter) {
        // Created first so the setOrientation call at the end of the constructor reuses it rather
        // than building another.
        layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
        this.adapter = mixedAdapter;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(adapter);
        try {
            recyclerView.setAnimation(null);
            // With no item animator, notifyDataSetChanged redraws rows without change animations;
            // failures here are ignored.
            recyclerView.setItemAnimator(null);
        } catch(Exception ex) {

        }
        setOrientation(orientation);
    }

    /**
     * True only when the last visible position is before the final adapter index: with 10 items
     * and last visible 7, 7 < 9 gives true; with last visible 9 it gives false. An empty list
     * gives -1 < -1, which is false, and any exception, such as a layout manager that is not
     * linear, also yields false.
     */
    public static boolean canScrollForward(RecyclerView recyclerView) {
        boolean result = false;
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(layoutManager != null && adapter != null) {
                if(layoutManager.findLastVisibleItemPosition() < adapter.getItemCount() - 1) {
                    result = true;
                }
            }
        } catch (Exception ex) {

        }
        return result;
    }

    public void clear() {
        if (adapter == null)
            return;
        // Halts any running fling first, then empties the list through the adapter, which notifies
        // a full change.
        stopScrolling();
        adapter.clear();
    }

    public MixedAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Prefers the first fully visible row and falls back to the first partly visible one, which is
     * -1 when nothing is laid out; it returns 0 when there is no recycler or no layout manager.
     */
    public int getFirstVisiblePosition() {
        if (recyclerView == null)
            return 0;
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        if (layoutManager == null)
            return 0;
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos < 0)
            pos = layoutManager.findFirstVisibleItemPosition();
        return pos;
    }

    /**
     * nextItems must be non-null; its elements are copied into the adapter's own list, so later
     * changes to nextItems are not seen.
     */
    public void setItems(List nextItems) {
        if (adapter == null)
            return;
        stopScrolling();
        adapter.items.clear();
        adapter.items.addAll(nextItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the first visible position from the current manager before switching, then scrolls
     * back to it, so the same row stays in view after rotating the axis.
     */
    public void setOrientation(int orientation2) {
        if(recyclerView == null)
            return;
        int scrollIndex = 0;
        if (recyclerView.getLayoutManager() != null)
            scrollIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // The fallback is built with the old orientation, which the next lines then replace.
        if (layoutManager == null)
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), orientation, false);
        this.orientation = orientation2;
        ((LinearLayoutManager) layoutManager).setOrientation(orientation2);
        // Set again even when it is the same instance, so the recycler lays itself out with the
        // new orientation.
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

    public static class MixedAdapter extends RecyclerView.Adapter {

        /**
         * The layout must contain views with ids container and imageView, or bindItem returns
         * without binding.
         */
        private final int layoutRes;
        /**
         * Called without a null check in dispatchClick, dispatchLongClick and bindItem, so it must
         * be non-null.
         */
        private final MixedItemListener listener;
        public final List items = new ArrayList<>();

        public MixedAdapter(int layoutRes2, MixedItemListener listener2) {
            layoutRes = layoutRes2;
            listener = listener2;
            items.clear();
        }

        /**
         * Uses the position captured when the row was bound, not the holder's current adapter
         * position.
         */
        private void dispatchClick(MixedViewHolder holder, int position, View view) {
            listener.onItemClick(view, holder, position, getItem(position));
        }

        private boolean dispatchLongClick(MixedViewHolder holder, int position, View view) {
            return listener.onItemLongClick(view, holder, position, getItem(position));
        }

        public void clear() {
            keepOnly(-1);
        }

        /**
         * E.g. items [a, b, c] with keepIndex 0 removes c then b, leaving [a]; -1 or any index at
         * or past the size clears everything.
         */
        public void keepOnly(int keepIndex) {
            if (keepIndex >= 0 && keepIndex < items.size()) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (i != keepIndex) {
                        items.remove(i);
                    }
                }
            } else {
                items.clear();
            }
            notifyDataSetChanged();
        }

        public PositionedItem getItem(int pos) {
            if (pos >= 0 && pos < items.size())
                return (PositionedItem) items.get(pos);
            return null;
        }

        /**
         * Compares by reference, returning the first index whose wrapped LayoutItem is the same
         * object, or -1 if none.
         */
        public int indexOfType(LayoutItem item) {
            for (int i = 0; i < items.size(); i++) {
                if (((PositionedItem) items.get(i)).getItem() == item)
                    return i;
            }
            return -1;
        }

        public void bindItem(MixedViewHolder holder, int position) {
            ViewGroup container = holder.getContainer();
            if (container == null)
                return;

            ImageView imageView = holder.getImageView();
            if (imageView == null)
                return;

            try {
                // An out-of-range position throws here and is caught by the outer catch, leaving
                // the recycled view as it was last bound.
                PositionedItem positionedItem = (PositionedItem) items.get(position);

                ViewUtils.applySpanCount(imageView, positionedItem.getSpanCount());
                ViewUtils.applyPosition(imageView, positionedItem.getPosition());
                // A scale of 0 or less is skipped, so the image keeps whatever scale it already
                // had.
                if (positionedItem.getScale() > 0.0f) {
                    ViewUtils.applyScale(imageView, positionedItem.getScale());
                }
                ViewUtils.applyNightMode(imageView, ThemeHelper.isNightMode(container));
                try {
                    // Width comes from height by integer division: with height 48, SPACE gives 2,
                    // SPACE_BIG gives 12 and other items a square 48. A height of 0 or less, such
                    // as WRAP_CONTENT, leaves the width unchanged, and spacer containers are made
                    // non-clickable.
                    if (positionedItem.getItem() == LayoutItem.SPACE) {
                        try {
                            if (imageView.getLayoutParams().height > 0)
                                imageView.getLayoutParams().width = ((imageView.getLayoutParams().height) / 24);
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception ex) {

                        }
                        ViewUtils.setClickable(container, false);
                    } else if (positionedItem.getItem() == LayoutItem.SPACE_BIG) {
                        try {
                            if (imageView.getLayoutParams().height > 0)
                                imageView.getLayoutParams().width = ((imageView.getLayoutParams().height) / 4);
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception ex) {

                        }
                        ViewUtils.setClickable(container, false);
                    } else {
                        try {
                            if (imageView.getLayoutParams().height > 0)
                                imageView.getLayoutParams().width = (imageView.getLayoutParams().height);
                            container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (Exception ex) {

                        }
                        ViewUtils.setClickable(container, true);
                    }
                } catch(Exception ex) {

                }

                // Listeners are replaced on every bind so they capture this bind's position.
                imageView.setOnClickListener(view -> dispatchClick(holder, position, view));
                imageView.setOnLongClickListener(view -> dispatchLongClick(holder, position, view));
                // Called after sizing and listeners are set, so the listener sees the finished
                // view; its return value is ignored.
                listener.onItemBound(holder, position, getItem(position));
            } catch(Exception ex) {

            }
        }

        @Override
        public MixedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new MixedViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MixedViewHolder) holder, position);
        }

        /**
         * Static, so it holds only the two views it looks up by id.
         */
        public static class MixedViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final ViewGroup container;

            public MixedViewHolder(View view) {
                super(view);
                container = (ViewGroup) view.findViewById(R.id.container);
                imageView = (ImageView) view.findViewById(R.id.imageView);
            }

            public ImageView getImageView() {
                return imageView;
            }

            public ViewGroup getContainer() {
                return container;
            }
        }
    }

    /**
     * Subclasses override only the callbacks they need; only onItemLongClick's result is used,
     * where true consumes the long click.
     */
    public static abstract class MixedItemListener {
        public boolean onItemClick(View view, MixedAdapter.MixedViewHolder holder, int position, PositionedItem item) {
            return false;
        }
        public boolean onItemBound(MixedAdapter.MixedViewHolder holder, int position, PositionedItem item) {
            return false;
        }
        public boolean onItemLongClick(View view, MixedAdapter.MixedViewHolder holder, int position, PositionedItem item) {
            return false;
        }
    }
}
