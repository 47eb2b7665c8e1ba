package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import app.settings3.LayoutItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of menu buttons in a horizontal list: one button per PositionedItem (its icon and label
 * resources). A tap on a button goes to the listener with the button's item and entry.
 */
public class ToolbarAdapter {

    /** The row's item layout and the listener of its buttons. */
    public static class Config {
        public final int itemLayoutRes;
        public final Listener listener;

        public Config(int itemLayoutRes, Listener listener) {
            this.itemLayoutRes = itemLayoutRes;
            this.listener = listener;
        }
    }

    public abstract static class Listener {
        public boolean onItemClick(View view, Holder.Item item, int itemIndex, PositionedItem entry) {
            return false;
        }

        public boolean onBindItem(Holder.Item item, int itemIndex, PositionedItem entry) {
            return false;
        }
    }

    public static class Holder {
        /** One button of the row: its icon and its label. */
        public static class Item extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView label;

            public Item(View view) {
                super(view);
                icon = view.findViewById(R.id.menu_row_icon);
                label = view.findViewById(R.id.menu_row_label);
            }

            public View getView() {
                return itemView;
            }

            public ImageView getIcon() {
                return icon;
            }
        }
    }

    /** The row's adapter: the entries in order. */
    public static class ItemAdapter extends RecyclerView.Adapter<Holder.Item> {
        public final List items = new ArrayList();
        private final Config config;

        ItemAdapter(Config config) {
            this.config = config;
        }

        public int indexOf(LayoutItem item) {
            for (int i = 0; i < items.size(); i++) {
                if (((PositionedItem) items.get(i)).getItem() == item) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Holder.Item onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(config.itemLayoutRes, parent, false);
            return new Holder.Item(view);
        }

        @Override
        public void onBindViewHolder(Holder.Item holder, int position) {
            PositionedItem entry = (PositionedItem) items.get(position);
            // The entry carries the icon and label resources.
            if (holder.icon != null && entry.getPosition() != 0) {
                holder.icon.setImageResource(entry.getPosition());
                if (entry.getScale() > 0) {
                    holder.icon.setScaleX(entry.getScale());
                    holder.icon.setScaleY(entry.getScale());
                }
            }
            if (holder.label != null && entry.getSpanCount() != 0) {
                holder.label.setText(entry.getSpanCount());
            }
            // Spacers (SPACE, SPACE_BIG) only part the buttons: a narrow unlabelled gap, not a button.
            boolean spacer = entry.getItem() == LayoutItem.SPACE || entry.getItem() == LayoutItem.SPACE_BIG;
            if (holder.icon != null && holder.icon.getLayoutParams() != null && holder.icon.getLayoutParams().height > 0) {
                int height = holder.icon.getLayoutParams().height;
                holder.icon.getLayoutParams().width = !spacer ? height : height / (entry.getItem() == LayoutItem.SPACE ? 24 : 4);
            }
            if (holder.label != null) {
                holder.label.setVisibility(spacer ? View.GONE : View.VISIBLE);
            }
            holder.itemView.setOnClickListener(v -> {
                int index = holder.getAdapterPosition();
                if (index >= 0 && index < items.size() && config.listener != null) {
                    config.listener.onItemClick(v, holder, index, (PositionedItem) items.get(index));
                }
            });
            holder.itemView.setClickable(!spacer);
            if (config.listener != null) {
                config.listener.onBindItem(holder, position, entry);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final RecyclerView recyclerView;
    private final ItemAdapter itemAdapter;

    public ToolbarAdapter(AppCompatActivity activity, RecyclerView recyclerView, Config config) {
        this.recyclerView = recyclerView;
        this.itemAdapter = new ItemAdapter(config);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(itemAdapter);
    }

    /** True while the row can still be scrolled on (forward). */
    public static boolean scrollStateOf(RecyclerView recyclerView) {
        return recyclerView != null && (recyclerView.canScrollHorizontally(1) || recyclerView.canScrollVertically(1));
    }

    public void reset() {
        itemAdapter.items.clear();
        itemAdapter.notifyDataSetChanged();
    }

    public void setItems(List items) {
        itemAdapter.items.clear();
        if (items != null) {
            itemAdapter.items.addAll(items);
        }
        itemAdapter.notifyDataSetChanged();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ItemAdapter getItemAdapter() {
        return itemAdapter;
    }

    /** The first button shown. */
    public int getScrollPosition() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition() : 0;
    }
}
