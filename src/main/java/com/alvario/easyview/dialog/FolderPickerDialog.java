/*
 * Shows folders as an expandable tree and reports the folder the user taps. setup fills the
 * header, builds row callbacks and creates a FileListManager over the RecyclerView. It then loads
 * the items fully expanded, selects and scrolls to the initial path, and registers a show hook and
 * a cancel action before building. A tap sends the row's path to SelectionCallback.onSelect, and
 * the dialog closes only if that returns true. A toggle button switches between expanding every
 * node and redrawing the list, and cancelling notifies onSelectionChanged.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.ThumbnailItemDelegate;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FontListItemData;

import java.util.Collections;
import java.util.List;

public class FolderPickerDialog extends BaseDialog2 {
    private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

    /**
     * onSelect returns true to accept the path and close the dialog. onSelectionChanged is
     * optional and is called when the dialog is cancelled.
     */
    public abstract static class SelectionCallback {
        public abstract boolean onSelect(FolderPickerDialog dialog, String selection);
        public void onSelectionChanged(FolderPickerDialog dialog) {}
    }

    private final SelectionCallback listener;
    private FileListManager tree = null;
    private final FolderPickerDialog self = this;
    /**
     * Starts true to match the expandAll call in setup, so the toggle icon matches the initial
     * tree.
     */
    private boolean expanded = true;

    /**
     * setup runs inside the constructor, so tree is already created when the constructor returns.
     */
    public FolderPickerDialog(AppCompatActivity activity, int title_id, List items, String initial, FolderPickerDialog.SelectionCallback listener) {
        super(activity, R.layout.popup_view_tree, 2131297337, theme, true);
        this.listener = listener;

        setup(activity, title_id, items, initial);
    }

    private void onCloseClick(View v) {
        try {
            handleClose();
        } catch (Exception e) {}
    }
    private void onToggleClick(AppCompatActivity a, View v) {
        try {
            this.expanded = !this.expanded;
            updateToggleIcon(a, this.expanded);

            // Switching on expands every node. Switching off only asks the adapter to redraw the
            // current rows.
            if (this.expanded) {
                this.tree.expandAll();
            } else {
                this.tree.notifyAdapter();
            }
        } catch (Exception ex) {}
    }
    private void onDismiss(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onSelectionChanged(self);
            }
        } catch (Exception e) {}
    }

    private void updateToggleIcon(AppCompatActivity a, boolean expanded) {
        try {
            ItemViewHelper.setIconById(a, R.id.toggle_list, this.expanded);
        } catch (Exception e) {}
    }

    /**
     * True only when the tree exists and holds at least one item. It returns false if the tree is
     * null or getItemCount throws.
     */
    public boolean hasSelection() {
        try {
            return (this.tree != null && this.tree.getItemCount() > 0);
        } catch (Exception e) {}
        return false;
    }

    public void setup(AppCompatActivity a, int title_id, List items, String initial) {
        // A title id of zero or less falls back to the default choose-folder title.
        title_id = (title_id > 0 ? title_id : R.string.view_title_choose_folder);

        // HEADER
        TextView tv_title = (TextView) getContentView().findViewById(R.id.header_title);
        if (tv_title != null) {
            ViewUtils.setTextResource(tv_title, title_id);
        }

        ImageButton ib_close_dlg = (ImageButton) getContentView().findViewById(R.id.header_close_dlg);
        if (ib_close_dlg != null) {
            ib_close_dlg.setOnClickListener(v -> onCloseClick(v));
        }

        // These callbacks link the tree rows to this dialog. They handle binding captions and
        // arrows, taps that select a folder, and arrow taps that expand or collapse a node.
        ListItemCallbacks.SelectionListener item_callbacks = new ListItemCallbacks.SelectionListener() {
            @Override
            public AppCompatActivity getActivity() {
                return a;
            }
            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
                try {
                    // The arrow angle encodes the state, 180 when expanded and 0 when collapsed. A
                    // holder of another type fails the cast, and the exception is swallowed.
                    ThumbnailItemDelegate.ThumbnailViewHolder item_holder = (ThumbnailItemDelegate.ThumbnailViewHolder) holder;
                    View view = item_holder.getArrowView();
                    view.setRotation(expanded ? 180 : 0);
                } catch (Exception e) {}
            }
            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
                if (holder == null) { return; }

                try {
                    ThumbnailItemDelegate.ThumbnailViewHolder item_holder = (ThumbnailItemDelegate.ThumbnailViewHolder) holder;
                    try {
                        getBuilder().applyBackgroundFor(getActivity(), item_holder.getContainer());
                    } catch (Exception e) {}

                    // A row with a non-empty key shows its formatted key. Otherwise its caption is
                    // built from its name relative to the parent row.
                    if (!item.key.isEmpty()) {
                        String path = ViewUtils.formatPath(item.key);
                        ViewUtils.setText(item_holder.getCaption(), path);
                    } else {
                        // Show the path relative to the parent, with '/' separators
                        ListItemHolder parent_data = item.getParent();
                        if (parent_data != null) {
                            // Example: a parent named "Books" gives the prefix "Books\t". For an
                            // item "Books\tSci\tOld", the part after those 6 characters,
                            // "Sci\tOld", is shown as "Sci/Old". If the item name lacks the
                            // prefix, the caption is left as it was.
                            String parent_path = ((FontListItemData) parent_data.getData()).name + '\t';
                            String item_path = ((FontListItemData) item.getData()).name;
                            if (item_path.startsWith(parent_path)) {
                                String short_path = ViewUtils.substringFrom(item_path, parent_path.length());
                                short_path = short_path.replace('\t', '/').trim();
                                ViewUtils.setText(item_holder.getCaption(), short_path);
                            }
                        }
                    }

                    if (item_holder.getArrowView() != null) {
                        // The listener is set again on every bind, so a recycled holder's arrow
                        // always acts on the item currently bound to it.
                        item_holder.getArrowView().setOnClickListener(v -> toggleExpand(item, item_holder, v));
                    }
                } catch (Exception e) {}
            }
            @Override
            public boolean onItemClick(View v, ListItemHolder owner, RecyclerView.ViewHolder holder) {
                try {
                    if (listener != null) {
                        FontListItemData data = (FontListItemData) owner.getData();
                        // If the name parses as a BookEntry, its page floor is set to -6 and its
                        // string form is reported. Otherwise the raw name is reported.
                        BookEntry src_entry = BookEntry.parse(data.name);
                        String path = data.name;
                        if (src_entry != null) {
                            src_entry.setPageFloor(-6);
                            path = src_entry.toString();
                        }

                        // Only a true result closes the dialog and marks the click as handled.
                        if (listener.onSelect(self, path)) {
                            handleClose();

                            return true;
                        }
                    }
                } catch (Exception e) {}

                // Reached when there is no listener, when onSelect declines, or when any step
                // above throws.
                return false;
            }
            @Override
            public boolean onItemLongClick(View v, ListItemHolder owner, RecyclerView.ViewHolder holder) {
                return false;
            }
            private void toggleExpand(ListItemHolder owner, ThumbnailItemDelegate.ThumbnailViewHolder holder, View v) {
                // Leaf rows have no children, so arrow taps on them do nothing.
                if (!owner.isLeaf()) {
                    tree.toggleExpand(owner);

                    View view = holder.getArrowView();
                    if (view != null) {
                        // The rotation is set directly and then animated to the same value, so the
                        // arrow ends at 180 after expanding and at 0 after collapsing.
                        float rot = owner.isExpanded() ? 180 : 0;
                        view.setRotation(rot);
                        view.animate().rotation(rot).start();
                    }
                }
            }
        };

        RecyclerView rv_list = (RecyclerView) getContentView().findViewById(R.id.list_pager);
        // The manager is created with a single delegate for catalog_list_item rows. It must exist
        // before the toggle handler and the configuration calls below use tree.
        tree = new FileListManager(
                null, rv_list,
                Collections.singletonList(new ThumbnailItemDelegate(R.layout.catalog_list_item)),
                item_callbacks);

        ImageButton ib_toggle = (ImageButton) getContentView().findViewById(R.id.toggle_list);
        if (ib_toggle != null) {
            try {
                updateToggleIcon(a, this.expanded);
                ib_toggle.setOnClickListener(v -> onToggleClick(a, v));
            } catch (Exception e) {}
        }

        // The modes are set before addFiles, and every node is expanded after loading so the
        // initial path's row is present when it is selected and scrolled to.
        tree.setTreeMode(true);
        tree.setAnimateEnabled(false);
        tree.setFilterActive(false);
        tree.addFiles(items, true);
        tree.expandAll();
        // Resetting to -1 first means a position of 0 or more afterwards can only come from
        // selectPath, which is what the onShow check relies on.
        tree.setSelectedPosition(-1);
        tree.selectPath(initial);
        tree.scrollTo(tree.getSelectedPosition());
        tree.requestRefresh();

        addLifecycle(new BaseDialog.DialogCallback() {
            @Override
            public void onDismiss() {}

            @Override
            public void onShow() {
                // The scroll to the selected row is repeated once the dialog is shown, and only
                // when something was selected.
                if (tree.getSelectedPosition() >= 0) {
                    try {
                        if (tree != null) {
                            tree.scrollTo(tree.getSelectedPosition());
                        }
                    } catch (Exception e) {}
                }
            }
        });

        // Cancelling notifies the callback through onDismiss. The dialog is built and then
        // rebuilt.
        setCancelAction(dlg -> onDismiss(dlg)).build();
        rebuild();
    }
}
