/*
 * Edits one stored collection of DictionaryEntry items shown as two lists, shown and hidden, each
 * backed by an ItemListAdapter. On every show, both lists are reloaded from
 * MyApp.settings.loadEntries and split by each entry's isShown flag. Ticking a checkbox moves an
 * entry between the adapters, the shown list accepts moves, and the menu icon removes an entry
 * after a confirmation. Every such edit calls saveAll, which writes the shown entries followed by
 * the hidden ones and sets changed. On dismiss that flag goes to ChangeListener.onDone, and a
 * cancel calls onCancel first.
 */
package com.alvario.easyview.dialog;

import app.image.ImageLoader;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ItemMoveRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.alvario.easyview.recyclerview.ItemMoveListener;

import opds.DictionaryEntry;
import opds.CatalogLoader;

import app.remote.ViewUtils;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;
import app.settings3.AppMessage;
import app.catalog.SafFileUtils;
import app.theme.ThemeStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowHideListDialog extends BaseDialog2 {

    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;
    public enum Mode {SHOW, HIDE}

    public static abstract class ChangeListener {
        public void onCancel() {}
        public abstract boolean onDone(boolean changed);
    }

    private final ChangeListener listener;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
     */
    private final long timeoutMillis = 2 * 60 * 60 * 1000;

    private ItemListAdapter showAdapter = null, hideAdapter = null;
    protected LinearLayoutManager layoutManager;
    private int spanCount = 1;
    /**
     * Set by every saveAll and by the add dialog's onRemove callback, then passed to onDone when
     * the dialog is dismissed.
     */
    private boolean changed = false;
    /**
     * Set when loading the stored entries fails, so saveAll does not overwrite storage with
     * incomplete lists.
     */
    private boolean loadFailed = false;
    /**
     * -1 matches no adapter position, so at first no row is drawn as selected.
     */
    private int selectedPosition;

    public ShowHideListDialog(AppCompatActivity activity, ChangeListener listener) {
        super(activity, 2131493018, 2131297337, THEME, true, false, false);
        this.listener = listener;
        this.selectedPosition = -1;
        initViews(activity);
    }

    public void initViews(final AppCompatActivity activity) {
        ImageButton btnClose = getContentView().findViewById(R.id.btnClose);
        if (btnClose != null) btnClose.setOnClickListener(v -> onCloseClick(v));

        View btnAdd = getContentView().findViewById(R.id.btnAdd);
        if (btnAdd != null) btnAdd.setOnClickListener(v -> onAddClick(activity, v));

        ItemMoveRecyclerView rvShowList = getContentView().findViewById(R.id.rvShowList);
        ItemMoveRecyclerView rvHideList = getContentView().findViewById(R.id.rvHideList);
        // setupRecyclerView overwrites this field on each call, and the hidden list is set up
        // last, so the field ends up holding that list's manager.
        layoutManager = (LinearLayoutManager) rvShowList.getLayoutManager();
        // Both adapters inflate the same row layout and differ only in their mode.
        showAdapter = new ItemListAdapter(rvShowList, Mode.SHOW, 2131493191);
        hideAdapter = new ItemListAdapter(rvHideList, Mode.HIDE, 2131493191);

        rvShowList.setClipToPadding(false);
        rvShowList.setAdapter(showAdapter);
        // only the shown list can be reordered
        rvShowList.setItemMoveListener(showAdapter, true);
        setupRecyclerView(rvShowList, spanCount);

        rvHideList.setClipToPadding(false);
        rvHideList.setAdapter(hideAdapter);
        setupRecyclerView(rvHideList, spanCount);

        // Loading is deferred to onShow, so each time the dialog is shown both lists are rebuilt
        // from storage and unsaved adapter state is dropped.
        this.addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                getBuilder().applyStatusBarColor(activity);
                try {
                    if (isAccentEnabled()) {
                        View panelActionBar = getContentView().findViewById(R.id.panelActionBar);
                        ViewUtils.setBackgroundRes(panelActionBar, 2131099803);
                    }
                } catch (Exception e) {}
                try {
                    // Each call loads the full stored collection separately and keeps only the
                    // entries whose isShown flag matches that adapter's mode.
                    filterAndLoad(activity.getApplicationContext(), showAdapter);
                    filterAndLoad(activity.getApplicationContext(), hideAdapter);
                } catch (Exception e) {}
            }
            @Override
            public void onDismiss() {
                getBuilder().applyStatusBarColor(activity);
                // Reports whether anything was saved or removed while the dialog was open.
                listener.onDone(changed);
            }
        });
        setCancelAction((DialogInterface dlg) -> notifyCancel(dlg)).createAlertDialog();
        rebuild();
    }

    public void setupRecyclerView(RecyclerView recyclerView, int spanCount) {
        if (recyclerView == null) return;

        // keep the current scroll position across the layout manager change
        int position = 0;
        // The first visible position is read before the manager might be replaced, and it stays 0
        // when the view has no manager yet.
        if (recyclerView.getLayoutManager() != null) position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // A Wrapper_LinearLayoutManager is created only when the view has none, so a manager set
        // from the layout is reused.
        if (layoutManager == null)
            recyclerView.setLayoutManager(layoutManager = new Wrapper_LinearLayoutManager( recyclerView.getContext(), spanCount, false));

        this.spanCount = spanCount;
        // The span count is used as the orientation; with the default of 1 it equals
        // LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(spanCount);
        recyclerView.scrollToPosition(position);
    }

    private void onCloseClick(View view) {
        try {
            handleClose();
        } catch (Exception e) {}
    }

    private void onAddClick(AppCompatActivity activity, View view) {
        try {
            // The add dialog's onRemove reloads only the shown list from storage and marks the
            // dialog changed, without calling saveAll.
            CatalogEditDialog editDialog = new CatalogEditDialog(activity, null, new CatalogEditDialog.SaveCallback() {
                @Override
                public boolean onRemove() {
                    filterAndLoad(activity.getApplicationContext(), showAdapter);
                    changed = true;
                    return true;
                }
            });
            editDialog.show();
        } catch (Exception e) {}
    }

    private void notifyCancel(DialogInterface dialog) {
        try {
            if (listener != null) listener.onCancel();
        } catch (Exception e) {}
    }

    public class ItemListAdapter extends RecyclerView.Adapter implements ItemMoveListener {

        private final RecyclerView recyclerView;
        private final Mode mode;
        private final int layoutRes;
        /**
         * A raw list of DictionaryEntry objects; addItem keeps ids unique within one adapter.
         */
        private final List items = new ArrayList<>();

        public ItemListAdapter(RecyclerView recyclerView, Mode mode, int layoutRes) {
            this.recyclerView = recyclerView;
            this.mode = mode;
            this.layoutRes = layoutRes;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps shift every item in between by one place. For example, moving 0 to 3
            // swaps (0,1), (1,2) and (2,3), so the item lands at 3 and the items that were at 1 to
            // 3 move to 0 to 2. The new order is then saved.
            try {
                if (fromPosition < toPosition)
                    for (int i = fromPosition; i < toPosition; i++) Collections.swap(items, i, i + 1);
                else
                    for (int i = fromPosition; i > toPosition; i--) Collections.swap(items, i, i - 1);
                notifyItemMoved(fromPosition, toPosition);
                ShowHideListDialog.this.saveAll(getActivity());
            } catch (Exception e) {}
        }

        @Override
        public void onItemDismiss(int position) {
            try {
                // The entry is removed from this adapter only, then the remaining contents of both
                // lists are saved.
                items.remove(position);
                notifyItemRemoved(position);
                ShowHideListDialog.this.saveAll(getActivity());
            } catch (Exception e) {}
        }

        public Mode getMode() {
            return mode;
        }

        public void addItem(DictionaryEntry item, boolean notify) {
            if (item == null) return;
            // An entry whose trimmed id is already present is ignored, and a new entry is appended
            // and announced at the last index.
            if (indexOfId(item.getId()) >= 0) return;
            items.add(item);
            if (notify) notifyItemInserted(items.size() - 1);
        }

        public void removeItem(DictionaryEntry item, boolean notify) {
            if (item == null) return;
            try {
                // The entry is found by id, not by object identity, so an equal entry from a fresh
                // load is still removed.
                int index = indexOfId(item.getId());
                if (index < 0) return;
                items.remove(index);
                if (notify) notifyItemRemoved(index);
            } catch (Exception e) {}
        }

        public void clearItems() {
            // An empty list skips the full refresh.
            if (items.isEmpty()) return;
            items.clear();
            notifyDataSetChanged();
        }

        public DictionaryEntry getItem(int index) {
            try {
                // An index outside 0..size-1 returns null, which makes bindItem skip the row.
                if (index < 0 || index >= items.size()) return null;
                return (DictionaryEntry) items.get(index);
            } catch (Exception e) {}
            return null;
        }

        // marks every item with this list's mode before returning them
        public List getItems() {
            // Because of this, saveAll stores each entry's isShown flag according to the list it
            // is in, whatever the flag was before.
            boolean show = getMode() == Mode.SHOW;
            for (Object object : items) {
                DictionaryEntry item = (DictionaryEntry) object;
                item.setShown(show);
            }
            return items;
        }

        public void setItems(List items, boolean notify) {
            // The entries are copied into the adapter's own list, so later changes to the passed
            // list do not affect it.
            this.items.clear();
            this.items.addAll(items);
            if (notify) notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public int indexOfId(String id) {
            // Ids are compared after trimming, so surrounding whitespace does not create a second
            // copy.
            String newId = id.trim();
            return MyApp.settings.indexOfEntry(items, newId);
        }

        public void bindItem(final ItemViewHolder whichVh, int position) {
            try {
                ImageView ivThumbnail = whichVh.getThumbnail();
                AppCompatCheckedTextView ctvCheckBox = whichVh.getCheckBox();
                ImageView ivMore = whichVh.getMenuIcon();
                TextView tvTitle = whichVh.getTitleView();
                TextView tvSubtitle = whichVh.getSubtitleView();
                // A row without a thumbnail, title or subtitle view is left unbound.
                if (ivThumbnail == null || tvTitle == null || tvSubtitle == null) return;
                DictionaryEntry item = getItem(position);
                if (item == null) return;
                ShowHideListDialog.this.showIn(getActivity(), whichVh.getContainer());
                // The selected state is reset on every bind, because rows are recycled.
                whichVh.getContainer().setSelected(position == selectedPosition);

                final Context context = whichVh.getContainer().getContext();
                String imageFileName = CatalogLoader.getIconPath(context, item.getSource(), item.getId());
                // A stored icon is loaded only when SafFileUtils.isRecent accepts it; otherwise
                // the placeholder resource is shown, which is also the loader's fallback.
                if (SafFileUtils.isRecent(context, imageFileName))
                    ImageLoader.loadStringSized(context, imageFileName, 2131231377).into(ivThumbnail);
                else
                    ViewUtils.setImageRes(ivThumbnail, 2131231377);
                ViewUtils.setText(tvTitle, item.getTitle());
                ViewUtils.setText(tvSubtitle, item.getSubtitle());
                ctvCheckBox.setChecked(item.isShown());
                // Listeners are attached again on each bind so they capture the entry at this
                // position.
                ctvCheckBox.setOnClickListener(v -> onCheckClick(ctvCheckBox, item, context, v));
                ivMore.setOnClickListener(v -> showRemoveDialog(context, item, v));
            } catch (Exception e) {}
        }

        private void onCheckClick(AppCompatCheckedTextView ctvCheckBox, DictionaryEntry item, Context context, View v) {
            try {
                // The checked state is toggled by hand and read back. Checked adds the entry to
                // the shown list and removes it from the hidden one, and unchecked does the
                // reverse. addItem's id check keeps a repeated toggle from adding the entry twice.
                ctvCheckBox.setChecked(!ctvCheckBox.isChecked());
                boolean checked = ctvCheckBox.isChecked();
                item.setShown(checked);
                if (checked) {
                    showAdapter.addItem(item, true);
                    hideAdapter.removeItem(item, true);
                } else {
                    showAdapter.removeItem(item, true);
                    hideAdapter.addItem(item, true);
                }
                ShowHideListDialog.this.saveAll(context);
            } catch (Exception e) {}
        }

        private void showRemoveDialog(Context context, final DictionaryEntry item, View v) {
            try {
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(context);
                // The message is the entry title in brackets followed by a resource string.
                builder.setMessage("[" + item.getTitle() + "]\n" + ViewUtils.getString(context, 2131820779)).
                        setPositiveButton(2131820700, (df, percent) -> onRemoveConfirm(item, context, df, percent)).
                        setNegativeButton(2131820695, (df, percent) -> onNegativeClick(df, percent));
                ThemeHelper.showBuilderDialog(context, builder);
            } catch (Exception e) {}
        }

        /**
         * Does nothing; the AlertDialog closes itself when the button is pressed.
         */
        private static void onNegativeClick(DialogInterface df, int percent) {}

        private void onRemoveConfirm(DictionaryEntry item, Context context, DialogInterface df, int percent) {
            this.removeItem(item, true);
            ShowHideListDialog.this.saveAll(context);
            // After the removal is saved, this adapter is reloaded from storage, so it shows
            // whatever was actually stored.
            ShowHideListDialog.this.filterAndLoad(ShowHideListDialog.this.getActivity(), this);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final ViewGroup container;
            private final ImageView thumbnail;
            private final AppCompatCheckedTextView checkBox;
            private final ImageView menuIcon;
            private final TextView titleView;
            private final TextView subtitleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.itemContainer);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                checkBox = itemView.findViewById(R.id.checkBox);
                menuIcon = itemView.findViewById(R.id.menuIcon);
                titleView = itemView.findViewById(R.id.titleView);
                subtitleView = itemView.findViewById(R.id.subtitleView);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public ImageView getMenuIcon() {
                return menuIcon;
            }

            public AppCompatCheckedTextView getCheckBox() {
                return checkBox;
            }

            public ImageView getThumbnail() {
                return thumbnail;
            }

            public TextView getSubtitleView() {
                return subtitleView;
            }

            public TextView getTitleView() {
                return titleView;
            }
        }
    }

    private void filterAndLoad(Context context, ItemListAdapter adapter) {
        try {
            // With no adapter or recycler view nothing is loaded, but the finally block still
            // posts the close message.
            if (adapter == null || adapter.recyclerView == null) return;
            boolean show = adapter.getMode() == Mode.SHOW;
            // The progress message is queued with a 500 ms delay, and the finally block always
            // posts the close message, whether loading succeeds or throws.
            MessageDispatcher.postMessageDelayed(context, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 500);

            List items = getAllItems(context);
            // A null load empties the adapter instead of keeping stale entries.
            if (items == null) adapter.clearItems();
            else {
                List filtered = new ArrayList();
                for (Object object : items) {
                    DictionaryEntry item = (DictionaryEntry) object;
                    if (item.isShown() == show) filtered.add(item);
                }
                adapter.setItems(filtered, true);
            }
        } catch (Exception e) { loadFailed = true; } finally {
            MessageDispatcher.postMessage(context.getApplicationContext(), getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    private List getAllItems(Context context) {
        return MyApp.settings.loadEntries(context);
    }

    private void saveAll(Context context) {
        // Once loading has failed, every save is skipped, and changed is not set either.
        if (loadFailed) return;
        try {
            // changed is set before writing, so it stays true even if saveEntries throws.
            changed = true;
            List items = new ArrayList();
            // The stored order is every shown entry in display order, followed by every hidden
            // entry, with each flag set by getItems.
            items.addAll(showAdapter.getItems());
            items.addAll(hideAdapter.getItems());
            MyApp.settings.saveEntries(context, items);
        } catch (Exception e) {}
    }

}
