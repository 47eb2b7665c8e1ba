/*
 * Shows a dialog with two reorderable lists of profiles, split by each profile's remember-login
 * flag: flagged profiles go in the show list and the rest in the hide list. The selectedApps list
 * is the shared source, and updateAdapter filters it into each AppListAdapter. That happens right
 * away when a list came through the constructor, or after a worker thread loads it from
 * MyApp.settings on the first show. Toggling a row's check box moves it between the adapters, and
 * moves, dismissals, removals and toggles each save both lists through writeSelection. On dismiss
 * both lists are merged back into selectedApps and handed to the callback's onSaved.
 */
package com.alvario.easyview.dialog;

import app.decode.ThumbHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.alvario.easyview.recyclerview.ItemMoveListener;
import com.alvario.easyview.recyclerview.ItemMoveRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.catalog.SafFileUtils;
import app.decode.ThumbnailUtil;
import app.download.ThreadUtils;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.theme.ThemeStyle;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the two adapters and the shared selectedApps list; the constructor wires all views and
 * lifecycle callbacks through setupViews.
 */
public class ShowHideAppDialog extends BaseDialog2 {
    private static final ThemeStyle DEFAULT_THEME = ThemeStyle.DARK_FULL;

    private final SelectionCallback callback;
    /**
     * Source list for both adapters, holding every profile whatever its flag. It is filled by the
     * constructor, the background load or onDismiss, and it is read only by updateAdapter.
     */
    private final List selectedApps = new ArrayList<>();
    private AppListAdapter showAdapter = null;
    private AppListAdapter hideAdapter = null;
    /**
     * Last column value passed to setupRecycler; it starts at 1 and is used for both lists.
     */
    private int columns = 1;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of the row drawn as selected; -1 matches no row.
     */
    private int selectedIndex = -1;
    /**
     * Set to true before any load starts, so onShow reads settings at most once per instance.
     */
    private boolean loaded = false;

    public enum VisibilityMode {
        SHOW,
        HIDE
    }

    public ShowHideAppDialog(AppCompatActivity activity, SelectionCallback callback) {
        this(activity, null, callback);
    }

    /**
     * Passing a list marks the data as loaded and copies its elements into selectedApps, so the
     * first show splits them instead of reading settings; passing null defers loading to onShow.
     */
    public ShowHideAppDialog(AppCompatActivity activity, List selectedApps, SelectionCallback callback) {
        super(activity, R.layout.dialog_show_hide_app, R.id.dialogShowHideApp, DEFAULT_THEME, true, false, false);
        this.callback = callback;
        if (selectedApps != null) {
            loaded = true;
            this.selectedApps.addAll(selectedApps);
        } else {
            loaded = false;
        }
        selectedIndex = -1;
        setupViews(activity);
    }

    public void setupViews(AppCompatActivity activity) {
        ImageButton cancel = getContentView().findViewById(R.id.cancel);
        if (cancel != null)
            cancel.setOnClickListener(this::onCancelClicked);
        View sortBtn = getContentView().findViewById(R.id.sortBtn);
        if (sortBtn != null)
            sortBtn.setOnClickListener(this::onSortClicked);

        ItemMoveRecyclerView recyclerViewShow = getContentView().findViewById(R.id.ListViewShow);
        ItemMoveRecyclerView recyclerViewHide = getContentView().findViewById(R.id.ListViewHide);
        layoutManager = (LinearLayoutManager) recyclerViewShow.getLayoutManager();
        showAdapter = new AppListAdapter(recyclerViewShow, VisibilityMode.SHOW, R.layout.show_hide_app_item);
        hideAdapter = new AppListAdapter(recyclerViewHide, VisibilityMode.HIDE, R.layout.show_hide_app_item);

        // Lets rows scroll into the list's padding instead of being clipped at it.
        recyclerViewShow.setClipToPadding(false);
        recyclerViewShow.setAdapter(showAdapter);
        recyclerViewShow.swapAdapter(showAdapter, true);
        // setupRecycler keeps any layout manager the recycler already has and restores its first
        // visible position; after both calls the layoutManager field holds the hide list's
        // manager.
        setupRecycler(recyclerViewShow, columns);

        recyclerViewHide.setClipToPadding(false);
        recyclerViewHide.setAdapter(hideAdapter);
        setupRecycler(recyclerViewHide, columns);

        addLifecycle(new BaseDialog.DialogCallback() {
            // Rebuilds both lists from selectedApps; it is called on the UI thread because it
            // notifies the adapters.
            private void refreshAdapters(AppCompatActivity host) {
                try {
                    updateAdapter(host, showAdapter);
                    updateAdapter(host, hideAdapter);
                } catch (Exception ignored) {
                }
            }

            // Runs on a worker thread; the adapters are refreshed on the UI thread afterwards
            private void loadAppsAsync(AppCompatActivity host) {
                try {
                    // Replaces any list given earlier with the saved one, then posts the refresh
                    // to the UI thread.
                    selectedApps.clear();
                    selectedApps.addAll(MyApp.settings.loadShowHideApps());
                    ThreadUtils.runOnUi(host, () -> refreshAdapters(host));
                } catch (Exception ignored) {
                } finally {
                    // The finally step posts the close message even when loading throws, so a
                    // failed load sends the same message as a successful one.
                    MessageDispatcher.postMessage(host, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            }

            @Override
            public void onDismiss() {
                getBuilder().applyStatusBarColor(activity);
                try {
                    MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    // The show list comes first, then the hide list; getApps sets each profile's
                    // flag to its list's mode, so the merged list records where every row ended
                    // up.
                    List list = new ArrayList<>();
                    list.addAll(showAdapter.getApps());
                    list.addAll(hideAdapter.getApps());
                    // Keeps the source list in step with the adapters for the next onShow.
                    selectedApps.clear();
                    selectedApps.addAll(list);
                    // The boolean returned by onSaved is not used here.
                    callback.onSaved(list);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShow() {
                getBuilder().applyStatusBarColor(activity);
                try {
                    if (isAccentEnabled()) {
                        View bgView = getContentView().findViewById(R.id.group1);
                        ViewUtils.setBackgroundColorRes(bgView, R.color.separator_color);
                    }
                } catch (Exception ignored) {
                }
                try {
                    // The flag is set before the thread starts, so a second onShow during loading
                    // refreshes from selectedApps instead of starting another load.
                    if (!loaded) {
                        loaded = true;
                        // The progress message is posted 300 ms later, and loadAppsAsync posts the
                        // close message when it ends.
                        MessageDispatcher.postMessageDelayed(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 300);
                        Runnable runnable = () -> loadAppsAsync(activity);
                        Thread thread = new Thread(runnable);
                        thread.start();
                    } else {
                        // The data is already in selectedApps, so both lists are rebuilt from it
                        // directly on this thread.
                        updateAdapter(activity, showAdapter);
                        updateAdapter(activity, hideAdapter);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        setCancelAction(this::onDismissed).build();
        rebuild();
    }

    public void setupRecycler(RecyclerView recyclerView, int column) {
        if (recyclerView == null)
            return;
        // The first visible position is read before any layout manager is created; with none it
        // falls back to 0, and that position is scrolled to at the end.
        int pos = recyclerView.getLayoutManager() != null ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            // Only a recycler without a layout manager gets a new one.
            layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), column, false);
            recyclerView.setLayoutManager(layoutManager);
        }
        columns = column;
        layoutManager.setOrientation(columns);
        recyclerView.scrollToPosition(pos);
    }

    /**
     * Both methods default to no-ops, so a subclass overrides only what it needs; onDismissed is
     * reached through setCancelAction, and onSaved runs on every dismiss with the merged list.
     */
    public abstract static class SelectionCallback {
        public void onDismissed() {
        }

        public boolean onSaved(List apps) {
            return false;
        }
    }

    /**
     * One adapter per list, and its mode fixes which flag value its rows carry; toggles reach the
     * other list through the dialog's showAdapter and hideAdapter fields.
     */
    public class AppListAdapter extends RecyclerView.Adapter implements ItemMoveListener {
        private final List items = new ArrayList<>();
        private final RecyclerView recyclerView;
        private final VisibilityMode mode;
        private final int itemLayout;


        public class AppViewHolder extends RecyclerView.ViewHolder {
            private final ViewGroup container;
            private final ImageView iconView;
            private final AppCompatCheckedTextView checkBox;
            private final ImageView removeButton;
            private final TextView titleView;
            private final TextView detailView;

            /**
             * findViewById gives null for an id the item layout lacks; bindItem returns early when
             * the icon, title or detail view is missing.
             */
            public AppViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                iconView = itemView.findViewById(R.id.icon);
                checkBox = itemView.findViewById(R.id.checkBtn);
                removeButton = itemView.findViewById(R.id.removeBtn);
                titleView = itemView.findViewById(R.id.title);
                detailView = itemView.findViewById(R.id.detail);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public ImageView getRemoveButton() {
                return removeButton;
            }

            public AppCompatCheckedTextView getCheckBox() {
                return checkBox;
            }

            public ImageView getIconView() {
                return iconView;
            }

            public TextView getDetailView() {
                return detailView;
            }

            public TextView getTitleView() {
                return titleView;
            }
        }

        public AppListAdapter(RecyclerView recyclerView, VisibilityMode mode, int itemLayout) {
            this.recyclerView = recyclerView;
            this.mode = mode;
            this.itemLayout = itemLayout;
        }

        public VisibilityMode getMode() {
            return mode;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = android.view.LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new AppViewHolder(view);
        }

        /**
         * Binds the row's text, icon and check state, then rebinds both click listeners so they
         * capture this row's profile rather than one from a recycled view. Any exception leaves
         * the row partly bound.
         */
        public void bindItem(AppViewHolder holder, int position) {
            try {
                ImageView iconView = holder.getIconView();
                AppCompatCheckedTextView checkBox = holder.getCheckBox();
                View removeBtn = holder.getRemoveButton();
                TextView titleView = holder.getTitleView();
                TextView detailView = holder.getDetailView();
                if (iconView == null || titleView == null || detailView == null)
                    return;
                RemoteProfile info = getAppAt(position);
                // getAppAt returns null for a position outside items.
                if (info == null)
                    return;
                showIn(getActivity(), holder.getContainer());
                holder.getContainer().setSelected(position == selectedIndex);
                Context context = holder.getContainer().getContext();
                ViewUtils.setText(titleView, info.getDisplayName());
                ViewUtils.setText(detailView, info.getLabel());
                StorageType protocol = info.getProtocol();
                if (protocol == StorageType.APP) {
                    // The cached icon file is named from the profile's host plus a fixed suffix,
                    // so each host has one cache file.
                    String profileIconPath = ThumbHelper.thumbnailPath(context, info.getHost() + "_app_icon.bmp", false);
                    boolean hasThumb = false;
                    try {
                        // a cached icon younger than one day is reused
                        if (SafFileUtils.isRecentWithin(context, profileIconPath, 24 * 60 * 60 * 1000)) {
                            iconView.setImageURI(Uri.fromFile(new File(profileIconPath)));
                            hasThumb = true;
                        }
                    } catch (Exception ignored) {
                    }
                    // Without a recent cache file the icon is fetched again, written back as the
                    // cache file when it converts to a bitmap, and shown from the drawable.
                    if (!hasThumb)
                        try {
                            Drawable drawable = ViewUtils.getAppIcon(context, info.getHost());
                            Bitmap bitmap = ThumbnailUtil.drawableToBitmap(drawable);
                            if (bitmap != null) {
                                ThumbHelper.writeThumbnail(context, profileIconPath, bitmap, true);
                            }
                            iconView.setImageDrawable(drawable);
                        } catch (Exception ignored) {
                        }
                } else {
                    // Profiles of other storage types get a per-type icon, tinted to match night
                    // mode.
                    iconView.setImageResource(MyApp.settings.getStorageIcon(protocol));
                    ViewUtils.applyNightTint(iconView, ThemeHelper.isNightMode(context));
                }
                // The check mark mirrors the flag: checked rows belong in the show list.
                checkBox.setChecked(info.isRememberLogin());
                checkBox.setOnClickListener((View v) -> onCheckToggled(checkBox, info, context, v));
                removeBtn.setOnClickListener((View v) -> onRemoveClicked(context, info, v));
            } catch (Exception ignored) {
            }
        }

        /**
         * The check state is flipped here and read back. Checked adds the profile to the show list
         * and removes it from the hide list, and unchecked does the reverse. addApp skips a name
         * already present, so repeated toggles can't duplicate a row.
         */
        private void onCheckToggled(AppCompatCheckedTextView checkBox, RemoteProfile info, Context context, View v) {
            try {
                checkBox.setChecked(!checkBox.isChecked());
                boolean isRemember = checkBox.isChecked();
                info.setRememberLogin(isRemember);
                if (isRemember) {
                    showAdapter.addApp(info, true);
                    hideAdapter.removeApp(info, true);
                } else {
                    showAdapter.removeApp(info, true);
                    hideAdapter.addApp(info, true);
                }
                // Both lists are saved after every toggle.
                writeSelection(context);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AppViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onItemDismiss(int position) {
            try {
                // Removes by position rather than by name, then saves both lists.
                items.remove(position);
                notifyItemRemoved(position);
                writeSelection(getActivity());
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps carry the item step by step so the rows in between shift by one.
            // Moving from 1 to 3 swaps 1 with 2, then 2 with 3, leaving the old rows 2 and 3 at 1
            // and 2; a single notifyItemMoved matches that shift.
            try {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(items, i, i - 1);
                    }
                }
                notifyItemMoved(fromPosition, toPosition);
                writeSelection(getActivity());
            } catch (Exception ignored) {
            }
        }

        /**
         * Matches by trimmed name through indexOfPackage. A profile already present is ignored,
         * and a new one is appended at the end, with the insert notified only when isUpdate is
         * set.
         */
        public void addApp(RemoteProfile info, boolean isUpdate) {
            if (info == null)
                return;
            int index = indexOfPackage(info.getName());
            if (index >= 0)
                return;
            items.add(info);
            if (isUpdate)
                notifyItemInserted(items.size() - 1);
        }

        /**
         * A profile not found by name is ignored, and exceptions from the lookup are swallowed.
         */
        public void removeApp(RemoteProfile info, boolean isUpdate) {
            if (info == null)
                return;
            try {
                int index = indexOfPackage(info.getName());
                if (index < 0)
                    return;
                items.remove(index);
                if (isUpdate)
                    notifyItemRemoved(index);
            } catch (Exception ignored) {
            }
        }

        public int indexOfPackage(String packageName) {
            // trim throws NullPointerException on a null name; addApp lets that reach its caller,
            // while removeApp catches it.
            packageName = packageName.trim();
            return MyApp.settings.indexOfApp(items, packageName);
        }

        /**
         * Skips the notify when the list is already empty.
         */
        public void clearApps() {
            if (items.isEmpty())
                return;
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Clears before copying, so newApps must not be this adapter's own items list, or the
         * result is empty; callers pass a copy.
         */
        public void setApps(List newApps, boolean isUpdate) {
            items.clear();
            items.addAll(newApps);
            if (isUpdate)
                notifyDataSetChanged();
        }

        /**
         * Before returning, every profile's flag is set to this adapter's mode, so a list read
         * here matches its column. It returns the live items list, not a copy.
         */
        public List getApps() {
            boolean isShow = getMode() == VisibilityMode.SHOW;
            for (RemoteProfile profile : (List<RemoteProfile>) items) {
                profile.setRememberLogin(isShow);
            }
            return items;
        }

        public RemoteProfile getAppAt(int position) {
            try {
                if (position >= 0 && position < items.size())
                    return (RemoteProfile) items.get(position);
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Asks for confirmation first, naming the profile's directory in brackets above the
         * message; only OK removes the row and saves.
         */
        private void onRemoveClicked(Context context, RemoteProfile info, View v) {
            try {
                AlertDialog.Builder alertBuilder = ThemeHelper.createDialogBuilder(context);
                alertBuilder.setMessage("[" + info.getDirectory() + "]" + "\n" + ViewUtils.getString(context, R.string.msgRemoveConfirm)).setPositiveButton(R.string.textOk, (dialogInterface, i) -> onRemoveConfirmed(info, context, dialogInterface, i)).setNegativeButton(R.string.textCancel, (DialogInterface dialogInterface, int i) -> onDialogNoOp(dialogInterface, i));
                ThemeHelper.showBuilderDialog(context, alertBuilder);
            } catch (Exception ignored) {
            }
        }

        private void onRemoveConfirmed(RemoteProfile info, Context context, DialogInterface dialog, int which) {
            removeApp(info, true);
            writeSelection(context);
        }

        private static void onDialogNoOp(DialogInterface dialog, int which) {
        }
    }

    /**
     * Closing goes through the base dialog's handleClose; any failure is swallowed.
     */
    private void onCancelClicked(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    private void onSortClicked(View view) {
        try {
            // Each list is copied before sorting because setApps clears the adapter's list before
            // adding. Sorting saves nothing; the new order is stored by the next writeSelection or
            // sent out on dismiss.
            List<RemoteProfile> list1 = new ArrayList<>(showAdapter.getApps());
            ViewUtils.sortApps(list1);
            showAdapter.setApps(list1, true);
            List<RemoteProfile> list2 = new ArrayList<>(hideAdapter.getApps());
            ViewUtils.sortApps(list2);
            hideAdapter.setApps(list2, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reached through setCancelAction; a null callback is skipped.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (callback != null)
                callback.onDismissed();
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the show rows, then the hide rows, as one list; getApps resets each flag first, so the
     * saved flags agree with the lists on screen.
     */
    private void writeSelection(Context context) {
        try {
            List list = new ArrayList<>();
            list.addAll(showAdapter.getApps());
            list.addAll(hideAdapter.getApps());
            MyApp.settings.saveShowHideApps(context, list);
        } catch (Exception ignored) {
        }
    }

    private void updateAdapter(AppCompatActivity activity, AppListAdapter adapter) {
        try {
            MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            if (adapter == null)
                return;
            if (adapter.recyclerView == null)
                return;
            boolean isShow = adapter.getMode() == VisibilityMode.SHOW;
            if (selectedApps == null) {
                adapter.clearApps();
            } else {
                // Keeps only profiles whose flag matches the adapter's mode, in source order. With
                // flags A true, B false and C true, the show list gets A and C and the hide list
                // gets B.
                List list = new ArrayList<>();
                for (Object object : selectedApps) {
                    RemoteProfile info = (RemoteProfile) object;
                    boolean appShow = info.isRememberLogin();
                    if (appShow == isShow)
                        list.add(info);
                }
                adapter.setApps(list, true);
            }
        } catch (Exception ignored) {
        }
    }
}
