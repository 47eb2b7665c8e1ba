/*
 * Adapts a KeyValueTable of DictEntry rows to a RecyclerView. onCreateViewHolder inflates a
 * holder, onBindViewHolder hands off to bindView, and bindView fills the row and routes its clicks
 * back through EntryCallbacks. The private table is the one source for getItemCount and binding.
 * updateItem, removeAt, replaceItems, clearSelection and the checkbox handler all change it in
 * place, so an adapter notification has to follow each change or the list falls out of step with
 * the table. Most steps swallow exceptions, so a failing callback or lookup leaves the row as it
 * was instead of crashing.
 */
package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.remote.ViewUtils;
import app.text.DictEntry;
import app.text.KeyValueTable;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

/**
 * Adapter over an KeyValueTable of entries. Every row uses item_search_result, and the checkbox edits
 * the same list that the rows are drawn from.
 */
public class EntryAdapterFactory extends RecyclerView.Adapter {

    public int selectedPosition = -1;
    public int pageIndex = 0;
    public RecyclerView listView = null;
    /**
     * Passed to BaseDialog2.attachTo on every bind and fixed for the adapter's lifetime.
     */
    protected final boolean multiSelect;
    /**
     * Receives row clicks, long clicks, checkbox and icon taps, and supplies the activity used by
     * getActivity.
     */
    protected final EntryListAdapter.EntryCallbacks listener;
    /**
     * Backing rows, read by getItemCount and bindView and changed in place by every editing method
     * below.
     */
    private final KeyValueTable selection = new KeyValueTable();

    public EntryAdapterFactory(boolean multiSelect, EntryListAdapter.EntryCallbacks listener) {
        this.multiSelect = multiSelect;
        this.listener = listener;
    }

    /**
     * Reports the holder's current adapter position rather than the one it had at bind time, so
     * the index stays right after rows above it are removed.
     */
    private void onItemClick(SelectableViewHolder vh, DictEntry item, View v1) {
        this.listener.onItemClick(v1, vh.getAdapterPosition(), item);
    }

    /**
     * The listener's return value tells Android whether the long click was consumed.
     */
    private boolean onItemLongClick(SelectableViewHolder vh, DictEntry item, View v1) {
        return this.listener.onItemLongClick(v1, vh.getAdapterPosition(), item);
    }

    /**
     * Copies the box state into the entry, stores the entry back in the table and passes the whole
     * table to onPrepareItems. Any exception, including one thrown by the callback, is dropped.
     */
    private void onCheckChanged(DictEntry item, SelectableViewHolder vh, View v1) {
        try {
            item.enabled = vh.getCheckBox().isChecked();
            this.selection.putEntry(item);
            this.listener.onPrepareItems(getActivity(), this.selection);

        } catch (Exception ignored) {
        }
    }

    /**
     * The icon tap is reported through the listener's onCheckChanged with the live adapter
     * position, and failures are dropped.
     */
    private void onDetailClick(SelectableViewHolder vh, DictEntry item, View v1) {
        try {
            this.listener.onCheckChanged(v1, vh.getAdapterPosition(), item);

        } catch (Exception ignored) {
        }
    }

    /**
     * Upserts an entry keyed by its plain text with line breaks removed, and stores the encoded
     * form as the value. Entries whose key is null or empty are ignored. notifyItemChanged runs
     * only when notify is true and putValue returns a non-negative position, so callers batching
     * changes can pass false and notify once afterwards.
     */
    public void updateItem(DictEntry item, boolean notify) {
        if (item == null) {
            return;
        }
        try {
            String key = DictEntry.stripLineBreaks(item.getPlainText());
            String entry = DictEntry.encode(item);

            if (key == null || key.isEmpty()) {
                return;
            }
            int position = this.selection.putValue(key, entry);
            if (notify) {
                if (position >= 0) {
                    notifyItemChanged(position);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties the table without notifying the adapter, so the caller has to notify or the view
     * keeps showing rows the table no longer holds.
     */
    public void clearSelection() {
        this.selection.clear();
    }

    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this.listener.getActivity();
    }

    /**
     * Binds by the holder's own adapter position instead of the position argument, and returns
     * early when that value is out of range, for instance -1 while the holder is being removed.
     * Listeners are attached again on every bind because a recycled holder would otherwise keep
     * closures over the previous row's entry.
     */
    public void bindView(SelectableViewHolder vh, int position) {

        try {
            int position2 = vh.getAdapterPosition();
            if (position2 < 0 || position2 >= this.selection.size()) {
                return;
            }

            // Runs before the entry lookup, so the container is styled with the current list
            // option even when the rest of the binding fails.
            BaseDialog2.attachTo(getActivity(), vh.getContainer(), this.multiSelect, MyApp.settings.getListOption(getActivity()));
            final DictEntry item = this.selection.getEntryAt(position2);

            if (this.listener != null) {

                // Container, name and size views share these two listeners, so a tap anywhere on
                // the row gives the same result.
                final View.OnClickListener clickListener = v1 -> onItemClick(vh, item, v1);
                final View.OnLongClickListener longClickListener = v1 -> onItemLongClick(vh, item, v1);

                vh.getContainer().setOnClickListener(clickListener);
                vh.getContainer().setOnLongClickListener(longClickListener);
                vh.getNameText().setOnClickListener(clickListener);
                vh.getNameText().setOnLongClickListener(longClickListener);
                vh.getSizeText().setOnClickListener(clickListener);
                vh.getSizeText().setOnLongClickListener(longClickListener);

                if (vh.getCheckBox() != null) {
                    try {
                        // The state is set before the click listener is attached. A click listener
                        // fires only on user taps, so this programmatic update never reaches
                        // onCheckChanged.
                        vh.getCheckBox().setChecked(item.enabled);
                        vh.getCheckBox().setOnClickListener(v1 -> onCheckChanged(item, vh, v1));
                    } catch (Exception e) {
                    }
                }

                vh.getIconView().setOnClickListener(v1 -> onDetailClick(vh, item, v1));
            }

            // Text and check state are written even when the listener is null and no handlers were
            // attached.
            ViewUtils.setChecked(vh.getCheckBox(), item.enabled);
            ViewUtils.setText(vh.getNameText(), item.text);
            ViewUtils.setText(vh.getSizeText(), item.displayText);
        } catch (Exception e) {
        }
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.item_search_result, parent, false);
        SelectableViewHolder vh = new SelectableViewHolder(view);
        return vh;
    }

    /**
     * Positions outside 0 to size-1 are ignored. Otherwise the entry is removed and only that row
     * is animated out.
     */
    public void removeAt(int position) {
        if (position < 0) {
            return;
        }
        if (position >= this.selection.size()) {
            return;
        }
        try {
            this.selection.removeAt(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
        }
    }

    /**
     * Clears first and then copies, so the table ends up holding only the given entries. With
     * notify false the view stays stale until the caller notifies.
     */
    public void replaceItems(KeyValueTable selection, boolean notify) {
        try {
            this.selection.clear();
            this.selection.copyFrom(selection);
            if (notify) {
                notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return this.selection.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates SelectableViewHolder instances.
        bindView((SelectableViewHolder) viewHolder, i);
    }

    /**
     * Finds the row's five views once per inflated row, so binding does no lookups. A view the
     * layout lacks is null.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final CheckBox checkBox;
        private final TextView nameText;
        private final TextView sizeText;
        private final ImageView iconView;

        public SelectableViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.containerArea);
            this.checkBox = view.findViewById(R.id.checkBox);
            this.nameText = view.findViewById(R.id.bookName);
            this.sizeText = view.findViewById(R.id.displayDescription);
            this.iconView = view.findViewById(R.id.bookIcon);
        }

        public LinearLayout getContainer() {
            return this.container;
        }

        public CheckBox getCheckBox() {
            return this.checkBox;
        }

        public ImageView getIconView() {
            return this.iconView;
        }

        public TextView getSizeText() {
            return this.sizeText;
        }

        public TextView getNameText() {
            return this.nameText;
        }

    }
}
