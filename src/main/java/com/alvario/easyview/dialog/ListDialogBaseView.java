/*
 * Base class for list dialogs that show file entries in a RecyclerView driven by FileListManager.
 * The constructor creates a SelectionListener that binds each row, handles expand arrows and
 * routes clicks. A row click goes through onItemClicked to openItem, which accepts only files,
 * picks the path form from the list's column setting, and hands it to ItemCallback.onOpen,
 * dismissing the dialog when that returns true. The optional toolbar button flips the reversed
 * flag, which expands or collapses every group. Cancelling the dialog reports to
 * ItemCallback.onCancel.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.list.ItemViewHelper;
import app.remote.ViewUtils;
import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.settings3.TabMenu;
import app.theme.ThemeStyle;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.FontListItemData;

import java.util.Collections;

public abstract class ListDialogBaseView extends BaseDialog {
    protected ItemCallback callback;
    /**
     * When true the toolbar toggle button is shown; otherwise it stays hidden.
     */
    protected boolean showBack;
    /**
     * Current state of the toolbar toggle, passed to setExpandAll and used to pick the button's
     * icon.
     */
    protected boolean reversed;
    protected int itemType;
    /**
     * Used as the list's column setting and passed as the column to handleClick for every row.
     */
    protected int subtitleRes;
    protected ItemClickListener itemListener = null;
    protected FileListManager adapter = null;
    /**
     * Path of the last accepted file; reset to "" at the start of each openItem call, so it stays
     * empty for folders and failures.
     */
    protected String selectedPath = "";
    /**
     * When true, handleClick drops every click.
     */
    protected boolean clickLocked = false;

    public ListDialogBaseView(AppCompatActivity activity, int layoutId, int itemType, int subtitleRes,
                              int titleId, ThemeStyle theme, boolean flag1, boolean flag2, ItemCallback callback) {
        super(activity, layoutId, 2131297337, theme, true, true);

        this.callback = callback;
        this.showBack = flag1;
        this.reversed = flag2;
        this.itemType = itemType;
        this.subtitleRes = subtitleRes;

        // Sets the heading from the titleId resource.
        ViewUtils.setTextRes((TextView) contentView.findViewById(2131298045), titleId);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(2131297557);
        ListItemCallbacks.SelectionListener listCallback = new ListItemCallbacks.SelectionListener() {
            // Expands or collapses a group and turns its arrow
            private void toggleExpanded(ListItemHolder listItem, FileViewHolderFactory.ItemViewHolder viewHolder, View view) {
                // Leaf rows have no children, so only groups toggle; the rotation is read after
                // toggleExpand, so an expanded group gets 180 and a collapsed one 0.
                if (!listItem.isLeaf()) {
                    adapter.toggleExpand(listItem);
                    View arrow = viewHolder.getThumbnailView();
                    float rotation = listItem.isExpanded() ? 180 : 0;
                    arrow.setRotation(rotation);
                    arrow.animate().rotation(rotation).start();
                }
            }

            // Handles clicks on the overlay, size and age views; it returns early when clicks are
            // locked, when the overlay is not visible, or when the column equals the find tab
            // value.
            private void handleClick(FileViewHolderFactory.ItemViewHolder viewHolder, int column, BookEntry path, int position, View view) {
                try {
                    if (clickLocked) {
                        return;
                    }

                    if (!ViewUtils.isVisible(viewHolder.getOverlayView())) {
                        return;
                    }

                    if (column == TabMenu.MENU_TAB_FIND.getValue()) {
                        return;
                    }

                    ItemClickListener listener = ListDialogBaseView.this.itemListener;

                    if (listener != null) {
                        // The row position is passed as both position and id.
                        listener.onItemClick(adapter, view, path.toString(), position, position);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public AppCompatActivity getActivity() {
                return activity;
            }

            @Override
            public void onBind(RecyclerView.ViewHolder viewHolder1, int position, ListItemHolder listItem) {
                if (viewHolder1 == null) {
                    return;
                }

                try {
                    // The casts assume rows come from FileViewHolderFactory with FontListItemData;
                    // any other type throws and the rest of the binding is skipped.
                    FileViewHolderFactory.ItemViewHolder viewHolder = (FileViewHolderFactory.ItemViewHolder) viewHolder1;
                    FontListItemData item = (FontListItemData) listItem.getData();
                    BookEntry path = new BookEntry(item.file);

                    try {
                        if (viewHolder.getThumbnailView() != null) {
                            viewHolder.getThumbnailView().setOnClickListener((v) -> {
                                toggleExpanded(listItem, viewHolder, v);
                            });
                        }

                        // The overlay is hidden on every bind, so handleClick's visibility check
                        // fails for it unless other code shows it again.
                        ViewUtils.hide(viewHolder.getOverlayView());
                    } catch (Exception ignored) {

                    }

                    View.OnClickListener listener = (v) -> {
                        handleClick(viewHolder, subtitleRes, path, position, v);
                    };

                    if (viewHolder.getOverlayView() != null) {
                        viewHolder.getOverlayView().setOnClickListener(listener);
                    }

                    if (viewHolder.getSizeText() != null) {
                        viewHolder.getSizeText().setOnClickListener(listener);
                    }

                    if (viewHolder.getAgeText() != null) {
                        viewHolder.getAgeText().setOnClickListener(listener);
                    }

                    // The checked state comes from the list item, so a reused holder shows the
                    // state of the row it is bound to now.
                    boolean selected = listItem.isChecked();

                    ItemViewHelper.bindItem(path.toString(), activity, true, viewHolder,
                            adapter, position, selected, path, "");

                    try {
                        // Makes the row's views focusable when settings ask for it, so they can be
                        // reached by focus navigation.
                        if (MyApp.settings.needsFocus(activity)) {
                            ViewUtils.setFocusable(viewHolder.getThumbnail(), true);
                            ViewUtils.setFocusable(viewHolder.getBadgeView(), true);
                            ViewUtils.setFocusable(viewHolder.getThumbnailView(), true);
                            ViewUtils.setFocusable(viewHolder.getOverlayView(), true);
                        }
                    } catch (Exception ignored) {

                    }

                    // Hidden after bindItem, so whatever bindItem did to these views is replaced
                    // by hiding them.
                    ViewUtils.hide(viewHolder.getSizeText());
                    ViewUtils.hide(viewHolder.getCheckArea());
                } catch (Exception ex) {

                }

            }

            @Override
            public boolean onItemClick(View view, ListItemHolder listItem, RecyclerView.ViewHolder viewHolder) {
                boolean consumed = false;

                try {
                    BookEntry path = ((FontListItemData) listItem.getData()).file;

                    if (path == null) {
                        return consumed;
                    }

                    // The pending path is cleared before each open attempt.
                    MyApp.settings.pendingPath = "";
                    consumed = onItemClicked(ListDialogBaseView.this, adapter, path);

                } catch (Exception ex) {
                }

                return consumed;
            }

            @Override
            public boolean onItemLongClick(View view, ListItemHolder listItem, RecyclerView.ViewHolder viewHolder) {
                return false;
            }

            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder itemHolder) {
                // Sets the arrow at once, with no animation, using the same 180 or 0 rule as
                // toggleExpanded.
                FileViewHolderFactory.ItemViewHolder viewHolder = (FileViewHolderFactory.ItemViewHolder) itemHolder;

                viewHolder.getThumbnailView().setRotation(expanded ? 180 : 0);
            }

        };

        // subtitleRes is both the manager's first argument and its column setting, and itemType
        // picks the only view holder factory.
        this.adapter = new FileListManager(subtitleRes, null, recyclerView,
                Collections.singletonList(new FileViewHolderFactory(itemType)), listCallback);
        this.adapter.setColumnSetting(subtitleRes);

        // Both toolbar buttons start hidden; the blocks below show them only under their own
        // conditions.
        ViewUtils.hide(contentView.findViewById(2131296451));
        ViewUtils.hide(contentView.findViewById(2131296448));

        ImageButton btnList = (ImageButton) contentView.findViewById(2131296451);
        if (btnList != null) {
            try {
                // The toggle is shown only when showBack is set, but its icon and click handler
                // are set up either way.
                if (this.showBack) {
                    ViewUtils.show(btnList);
                }

                this.updateToggle(activity);

                btnList.setOnClickListener((v) -> {
                    onSortClick(activity, v);
                });
            } catch (Exception ignored) {
            }
        }

        ImageButton closeButton = (ImageButton) contentView.findViewById(2131296448);
        if (closeButton != null) {
            // The close button is visible only in full-screen mode, but its click handler is
            // attached either way.
            if (fullScreen) {
                ViewUtils.show(closeButton);
            } else {
                ViewUtils.hide(closeButton);
            }

            closeButton.setOnClickListener((v) -> {
                onCancelClick(v);
            });
        }

        // Dismissing by cancel (not by dismiss2) reports to callback.onCancel.
        dialog.setOnCancelListener((di) -> {
            onDialogCancel(di);
        });
    }

    public ListDialogBaseView(AppCompatActivity activity, int subtitleRes, int titleId,
                              ThemeStyle theme, boolean flag1, boolean flag2, ItemCallback callback) {
        // Convenience constructor that supplies a fixed layout and item type.
        this(activity, 2131492954,
                2131493175, subtitleRes, titleId, theme, flag1, flag2, callback);
    }

    /**
     * Static bridge so the anonymous listener can reach the private openItem of this dialog.
     */
    static boolean onItemClicked(ListDialogBaseView dialog, FileListManager listManager, BookEntry content) {
        return dialog.openItem(listManager, content);
    }

    // Hands a chosen file to the callback; folders are not accepted
    private boolean openItem(FileListManager model, BookEntry content) {
        boolean consumed = false;

        try {
            this.selectedPath = "";

            if (content == null) {
                return consumed;
            }

            // The first segment of the entry is checked as a directory; folders fall through with
            // consumed false, so the click is not taken.
            String uri = content.getFirstSegment();
            FileValidator fileDir = new FileValidator(getActivity(), uri);
            boolean folder = fileDir.isDirectory();
            String path = content.toString();

            if (!folder) {
                // Example: a file in the file or history tab with useFullPath on is passed as
                // content.getPath(); in any other tab, or with the setting off, it is passed as
                // content.toString().
                if (model != null && (model.getColumnSetting() == TabMenu.MENU_TAB_FILE.getValue() || model.getColumnSetting() == TabMenu.MENU_TAB_HISTORY.getValue()) && MyApp.settings.useFullPath()) {
                    path = content.getPath();
                }

                this.selectedPath = path;

                // The dialog closes only when the callback accepts the path; on false it stays
                // open, but selectedPath still holds the path.
                if (this.callback != null && this.callback.onOpen(path)) {
                    dismiss2();
                    consumed = true;
                }
            }
        } catch (Exception ignored) {
        }

        return consumed;
    }

    private void onSortClick(AppCompatActivity activity, View view) {
        try {
            // Each click flips the flag, so two clicks restore the first state.
            this.reversed = !this.reversed;
            this.adapter.setExpandAll(this.reversed);
            this.updateToggle(activity);
        } catch (Exception ignored) {
        }
    }

    private void onDialogCancel(DialogInterface di) {
        try {
            if (this.callback != null) {
                this.callback.onCancel();
            }
        } catch (Exception ignored) {
        }

    }

    private void onCancelClick(View view) {
        try {
            dismiss2();
        } catch (Exception ignored) {
        }

    }

    protected void updateToggle(AppCompatActivity activity) {
        try {
            // Picks the toggle button's icon from the current reversed value.
            ItemViewHelper.setIconById(activity, 2131296451, this.reversed);
        } catch (Exception ignored) {
        }

    }

    /**
     * onOpen returns whether the path was accepted, which decides if the dialog closes.
     */
    public static abstract class ItemCallback {
        public abstract boolean onOpen(String result);

        public abstract void onCancel();


    }

    public abstract static class ItemClickListener {

        public abstract boolean onItemClick(FileListManager model, View view, String path, int position, long id);

    }
}
