/*
 * Shows IconItem rows in a RecyclerView, each inflated from item_chip with the item's name as
 * title, its package path as subtitle and an icon. Binding fills both texts, starts a short-lived
 * thread that passes the icon load to ThreadUtils.runOnUi with the activity from ContextHolder,
 * then tells the ArrangePreset listener, giving it the icon container. Each holder sends clicks
 * and long clicks on its item layout to the same listener, using the holder's current adapter
 * position. Callers change the public items list directly or through keepOnly/clear, and those two
 * notify a full data-set change.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.download.ThreadUtils;
import app.remote.ContextHolder;
import app.remote.ViewUtils;

public class ListAdapter extends RecyclerView.Adapter {
    /**
     * Must hold only IconItem objects, because getItem and bindItem cast each entry to IconItem.
     */
    public final List items = new ArrayList<>();
    public ArrangePreset listener;
    protected final boolean selectable;

    public ListAdapter(boolean selectable) {
        this.selectable = selectable;
        items.clear();
    }

    /**
     * Runs inside the runOnUi callback; the drawable is loaded with the context of the holder's
     * item view.
     */
    private static void setIconDrawable(IconItem item, ItemViewHolder holder, ImageView iconView) {
        Drawable drawable = item.loadIcon(holder.itemView.getContext());
        iconView.setImageDrawable(drawable);
    }

    /**
     * Any exception from getting the activity or scheduling the callback is swallowed, so the row
     * simply keeps the image it already had.
     */
    private static void loadIconAsync(IconItem item, ItemViewHolder holder, ImageView iconView) {
        try {
            ThreadUtils.runOnUi(ContextHolder.getActivity(), () -> setIconDrawable(item, holder, iconView));
        } catch (Exception ex) {

        }
    }

    public void clear() {
        keepOnly(-1);
    }

    /**
     * Walks from the end so that removing index i never shifts an index not yet visited; e.g. size
     * 4 with keepIndex 2 removes 3, 1 and 0, leaving the kept item at index 0. An out-of-range
     * index such as -1 empties the list.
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

    /**
     * Returns null for any out-of-range index, including the -1 that getAdapterPosition gives
     * while the holder has no position.
     */
    public IconItem getItem(int pos) {
        if (pos >= 0 && pos < items.size())
            return (IconItem) items.get(pos);
        return null;
    }

    /**
     * Returns without touching the holder if the inflated layout lacks any of the five views.
     */
    public void bindItem(ItemViewHolder holder, int position) {

        LinearLayout iconView = null;
        LinearLayout itemView = null;
        TextView mainText = null;
        TextView secondaryText = null;
        ImageView imageView = null;

        iconView = holder.getIconContainer();
        if (iconView == null)
            return;

        itemView = holder.getItemLayout();
        if (itemView == null)
            return;

        mainText = holder.getTitleView();
        if (mainText == null)
            return;
        secondaryText = holder.getSubtitleView();
        if (secondaryText == null)
            return;
        imageView = holder.getIconView();
        if (imageView == null)
            return;

        try {
            // The holder's adapter position only decides whether to bind; the item itself is read
            // at the position argument.
            int position2 = holder.getAdapterPosition();
            if (position2 >= 0 && position2 < items.size()) {

                IconItem item = (IconItem) items.get(position);
                String label = (item != null ? item.getName() : "");
                String infoText = (item != null ? item.getPackagePath() : "");

                if (item != null) {
                    // imageView is reassigned after its null start, so the lambda needs this
                    // single-assignment copy to capture it.
                    IconItem itemA = item;
                    ImageView imageViewA = imageView;
                    (new Thread(() -> loadIconAsync(itemA, holder, imageViewA))).start();
                }
                ViewUtils.setText(mainText, label);
                ViewUtils.setText(secondaryText, infoText);

                // listener
                if (listener != null) {
                    // The listener receives the icon container, not the whole row, and its return
                    // value is ignored.
                    if (item != null)
                        listener.onItemBound(iconView, position, item);
                }

            }
        } catch (Exception ex) {
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chip, parent, false);
        return new ItemViewHolder(view);
    }

    public void setListener(ArrangePreset listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        bindItem(itemViewHolder, position);
    }

    /**
     * Inner, not static, so its click handlers can reach the adapter's listener and getItem.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout iconContainer;
        private final LinearLayout itemLayout;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView iconView;

        public ItemViewHolder(@NonNull View item) {
            super(item);

            iconContainer = item.findViewById(R.id.iconContainer);
            itemLayout = item.findViewById(R.id.itemLayout);
            titleView = item.findViewById(R.id.title);
            subtitleView = item.findViewById(R.id.subtitle);
            iconView = item.findViewById(R.id.icon);

            // Clicks are taken on the item layout rather than on the holder's root view.
            itemLayout.setOnClickListener(this::onItemClick);
            itemLayout.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            if (listener != null) {
                // pos can be -1 while a layout is pending; getItem then returns null, so the
                // listener must accept a null item.
                int pos = getAdapterPosition();
                listener.onItemClick(view, pos, getItem(pos));
            }
        }

        private boolean onItemLongClick(View view) {
            if (listener != null) {
                int pos = getAdapterPosition();
                // Returning true consumes the long click; with no listener it is left unconsumed.
                return listener.onItemLongClick(view, pos, getItem(pos));
            }
            return false;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public LinearLayout getIconContainer() {
            return iconContainer;
        }

        public LinearLayout getItemLayout() {
            return itemLayout;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }
    }
}
