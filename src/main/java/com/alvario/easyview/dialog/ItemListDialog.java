/*
 * Shows the visible catalog entries from settings in a RecyclerView. Each time the dialog is
 * shown, reload reads every catalog, keeps the visible ones, and may pick a selected index from
 * the search text. It then hands the list to the adapter, between a delayed progress message and a
 * close message. Each bound row gets a tap listener that opens a detail browser and a long-press
 * listener that opens an action menu. Those helper classes call back through getAdapter and
 * refresh. The header buttons open an edit dialog with no entry and a show/hide list dialog, and
 * both reload the list on their callbacks.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.catalog.SafFileUtils;
import app.image.ImageLoader;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.theme.ThemeStyle;
import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import opds.CatalogLoader;
import opds.DictionaryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemListDialog extends BaseDialog2
{
    /**
     * The default onDismiss does nothing; subclasses override it to learn when the dialog is
     * cancelled.
     */
    public static abstract class DismissCallback
    {
        public void onDismiss() { }
    }

    /**
     * Keeps its own list of entries, so later changes to the list passed to setItems do not reach
     * the display.
     */
    public class ItemAdapter extends RecyclerView.Adapter
    {
        // Owning dialog, reached by the listener classes of the items
        final ItemListDialog dialog = ItemListDialog.this;

        private final int itemLayoutRes;
        /**
         * Raw list of DictionaryEntry objects; getItem casts each one on read.
         */
        private final List items = new ArrayList();

        /**
         * Looks up the four child views once per inflated row. bindItem skips a row whose icon,
         * title or subtitle view was not found.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private final ViewGroup container;
            private final ImageView icon;
            private final TextView titleView;
            private final TextView subtitleView;

            public ItemViewHolder(View view)
            {
                super(view);
                container = (ViewGroup) view.findViewById(R.id.item_list_dialog_item_container);
                icon = (ImageView) view.findViewById(R.id.icon);
                titleView = (TextView) view.findViewById(R.id.title);
                subtitleView = (TextView) view.findViewById(R.id.subtitle);
            }

            public ViewGroup getContainer()
            {
                return container;
            }

            public ImageView getIcon()
            {
                return icon;
            }

            public TextView getSubtitle()
            {
                return subtitleView;
            }

            public TextView getTitle()
            {
                return titleView;
            }
        }

        public ItemAdapter(int layoutRes)
        {
            itemLayoutRes = layoutRes;
        }

        /**
         * Builds and shows the browser dialog; any exception while doing so is swallowed, so a tap
         * that fails does nothing visible.
         */
        private void openItemDetail(DictionaryEntry item, View view)
        {
            try
            {
                new FileBrowserDialog(getActivity(),
                        item,
                        new ItemDetailAction(this)).show();
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Calls notifyDataSetChanged only when something was actually removed, so clearing an
         * empty list causes no redraw.
         */
        public void clearItems()
        {
            if (!items.isEmpty())
            {
                items.clear();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null for any index outside 0 to size-1, for example -1 or size itself, so every
         * caller must check for null.
         */
        public DictionaryEntry getItem(int index)
        {
            try
            {
                if ((index >= 0) && (index < items.size()))
                {
                    return (DictionaryEntry) items.get(index);
                }
            }
            catch (Exception ex)
            {
            }

            return null;
        }

        /**
         * Reads the holder's current adapter position rather than the position argument, and uses
         * it for the entry, the highlight and the long-press listener. An exception part way
         * through leaves the row partly bound.
         */
        public void bindItem(ItemViewHolder holder, int position)
        {
            int adapterPosition = 0;
            Context context = null;

            try
            {
                adapterPosition = holder.getAdapterPosition();
                ImageView icon = holder.getIcon();
                TextView title = holder.getTitle();
                TextView subtitle = holder.getSubtitle();

                if ((icon == null) || (title == null) || (subtitle == null))
                    return;

                DictionaryEntry item = getItem(adapterPosition);

                if (item == null)
                    return;

                ItemListDialog.this.showIn(getActivity(), holder.getContainer());
                // Highlights the row whose index equals selectedIndex; while selectedIndex is -1
                // no row is highlighted.
                holder.getContainer().setSelected(adapterPosition == selectedIndex);

                context = holder.getContainer().getContext();

                String iconPath = CatalogLoader.getIconPath(context, item.getKey(), item.getId());

                // The cached icon file is loaded only when SafFileUtils reports it as recent;
                // otherwise the row falls back to the default catalog drawable.
                if (SafFileUtils.isRecent(context, iconPath))
                    ImageLoader.loadStringSized(context, iconPath, R.drawable.ic_catalog).into(icon);
                else
                    ViewUtils.setIcon(icon, R.drawable.ic_catalog);

                ViewUtils.setText(title, item.getTitle());
                ViewUtils.setText(subtitle, item.getSubtitle());

                // Both listeners are set again on every bind, so a recycled container never keeps
                // the previous row's entry.
                holder.getContainer().setOnClickListener(view -> openItemDetail(item, view));
                // The listener captures the context, holder, entry and position as of this bind.
                // The menu classes reach the dialog through this adapter's dialog field.
                holder.getContainer().setOnLongClickListener(new ItemLongClickListener(this, context, holder, item, adapterPosition));
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflates the layout given to the constructor without attaching it; the parent only
            // supplies layout parameters.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Replaces the contents with a copy of the list. With notify false the RecyclerView is not
         * told, and it shows stale rows until a later notification.
         */
        public void setItems(List list, boolean notify)
        {
            items.clear();
            items.addAll(list);

            if (notify)
                notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((ItemViewHolder) holder, position);
        }
    }

    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    private final DismissCallback dismissCallback;

    private ItemAdapter adapter = null;
    private RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager;

    private int orientation = RecyclerView.VERTICAL;
    /**
     * Index into the filtered visible list that is highlighted and scrolled to; -1 means none.
     * Only reload changes it, and only when searchText is not empty.
     */
    private int selectedIndex = -1;
    private String searchText = "";

    public ItemListDialog(AppCompatActivity activity, DismissCallback dismissCallback)
    {
        this(activity, "", dismissCallback);
    }

    /**
     * setupViews runs last, so dismissCallback, searchText and selectedIndex are already set
     * before the listeners that read them are installed.
     */
    public ItemListDialog(AppCompatActivity activity, String searchText, DismissCallback dismissCallback)
    {
        super(activity, R.layout.item_list_dialog, R.id.item_list_dialog_root, theme, true, false, false);
        getBuilder().autoClose = false;
        this.dismissCallback = dismissCallback;
        this.searchText = searchText;
        this.selectedIndex = -1;
        CacheManager.closeStores();
        setupViews(activity);
    }

    /**
     * Package-level accessors used by the listener classes, which hold the dialog but cannot reach
     * its private fields.
     */
    static ItemAdapter getAdapter(ItemListDialog dialog)
    {
        return dialog.adapter;
    }

    static void refresh(ItemListDialog dialog, AppCompatActivity activity)
    {
        dialog.reload(activity);
    }

    private void onCancelClick(View view)
    {
        try
        {
            handleClose();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Opens the edit dialog with a null entry; when its callback's onRemove fires,
     * ReloadOnConfirmAction reloads this list.
     */
    private void onActionClick(AppCompatActivity activity, View view)
    {
        try
        {
            new CatalogEditDialog(
                    activity,
                    null,
                    new ReloadOnConfirmAction(this, activity)
            ).show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Opens the show/hide list; ReloadOnCheckAction reloads this list only when that dialog
     * reports a change.
     */
    private void onCreateClick(AppCompatActivity activity, View view)
    {
        try
        {
            new ShowHideListDialog(activity, new ReloadOnCheckAction(this, activity)).show();
        }
        catch (Exception ex)
        {
        }
    }

    private void onDismissRequested(DialogInterface dialog)
    {
        try
        {
            if (dismissCallback != null) dismissCallback.onDismiss();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns every catalog, hidden ones included; reload does the filtering.
     */
    private List loadItems(Context context)
    {
        return MyApp.settings.getCatalogs(context);
    }

    /**
     * Posts a progress message delayed by 500 ms. The matching close message is always posted in
     * finally, which covers the early return for a null list and any exception.
     */
    private void reload(AppCompatActivity activity)
    {
        try
        {
            MessageDispatcher.postMessageDelayed(activity.getApplicationContext(), getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 500);

            List allItems = loadItems(activity);

            // A null catalog list empties the adapter instead of keeping the previous rows.
            if (allItems == null)
            {
                adapter.clearItems();
                return;
            }

            List enabledItems = new ArrayList();

            // Keeps stored order while dropping hidden entries. For example, A visible, B hidden
            // and C visible becomes [A, C], so every adapter position refers to this filtered
            // list.
            for (Iterator it = allItems.iterator(); it.hasNext();)
            {
                DictionaryEntry entry = (DictionaryEntry) it.next();

                if (entry.isVisible())
                    enabledItems.add(entry);
            }

            // The search index is taken from the visible list.
            if (!searchText.isEmpty())
            {
                selectedIndex = MyApp.settings.findIndex(enabledItems, searchText);
            }

            adapter.setItems(enabledItems, true);
            // When searchText is empty, selectedIndex keeps its earlier value, which starts at -1.
            recyclerView.scrollToPosition(selectedIndex);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            MessageDispatcher.postMessage(activity.getApplicationContext(), getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    /**
     * Each header button is optional, and a missing id only leaves that button unwired. The list
     * view is used without a null check, so it must be present in the layout.
     */
    public void setupViews(final AppCompatActivity activity)
    {
        ImageButton closeButton = (ImageButton) getContentView().findViewById(R.id.item_list_dialog_button_close);

        if (closeButton != null)
            closeButton.setOnClickListener(this::onCancelClick);

        View actionButton = getContentView().findViewById(R.id.item_list_dialog_button_action);

        if (actionButton != null)
            actionButton.setOnClickListener(view -> onActionClick(activity, view));

        View createButton = getContentView().findViewById(R.id.item_list_dialog_button_create);

        if (createButton != null)
            createButton.setOnClickListener(view -> onCreateClick(activity, view));

        recyclerView = (RecyclerView) getContentView().findViewById(R.id.item_list_dialog_list);
        // Takes whatever layout manager the layout declared; if there is none, setOrientation
        // installs one.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        adapter = new ItemAdapter(R.layout.item_catalog);

        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(adapter);
        setOrientation(orientation);

        // Loading happens on every show rather than in the constructor, so reopening the dialog
        // re-reads settings.
        addLifecycle(new EasyDialog.DialogCallback()
        {
            @Override
            public void onDismiss()
            {
                getBuilder().applyStatusBarColor(activity);
            }

            @Override
            public void onShow()
            {
                getBuilder().applyStatusBarColor(activity);

                try
                {
                    // A failure while tinting the accent is swallowed so that reload still runs.
                    if (isAccentEnabled())
                    {
                        ViewUtils.setTint(getContentView().findViewById(R.id.item_list_dialog_accent), R.color.accent);
                    }
                }
                catch (Exception ex)
                {
                }

                reload(activity);
            }
        });

        // The cancel handler, which forwards to dismissCallback, is registered before the alert
        // dialog is created and rebuilt.
        setCancelAction(dialog -> onDismissRequested(dialog)).createAlertDialog();
        rebuild();
    }

    /**
     * Keeps the first visible row across the change. For example, with row 7 at the top, switching
     * from vertical to horizontal scrolls back to row 7. When no layout manager exists, a
     * Wrapper_LinearLayoutManager is created with the requested orientation.
     */
    public void setOrientation(int orientation)
    {
        if (recyclerView == null)
            return;

        int firstVisible = 0;

        if (recyclerView.getLayoutManager() != null)
            firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager == null)
            recyclerView.setLayoutManager(layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), orientation, false));

        // setupViews passes the current field value, so at setup time a layout manager declared in
        // the layout keeps its own orientation.
        if (this.orientation != orientation)
        {
            this.orientation = orientation;
            layoutManager.setOrientation(orientation);
        }

        recyclerView.scrollToPosition(firstVisible);
    }
}
