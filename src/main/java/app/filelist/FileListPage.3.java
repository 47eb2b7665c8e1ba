package app.filelist;

import picker.DialogAdapter;
import picker.PickerType;

import app.settings.SinglePagedMenuPanel;

import app.prefs.SynchronizedStore;
import app.catalog.BookEntry;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FileDialog;
import com.alvario.easyview.dialog.NameInputDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.listitem.ListItemHolder;

import app.browse.list.ItemViewHelper;
import app.catalog.FileType;
import app.dropbox.FileTaskManager;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.MenuCommand;
import app.settings3.OpenMode;
import app.settings3.TabMenu;
import app.settings3.TransferMode;
import app.viewer.DialogHelper;
import app.viewer.DirectoryCache;
import app.viewer.FileOperations;
import app.viewer.ToastHelper;

/**
 * Base for one file-list page: builds the per-item popup menus, the "more" menu, and the confirm
 * dialogs for delete, copy/move, rename and new folder. Subclasses supply the adapter, the
 * activity, the current tab and the selection state.
 */
public abstract class FileListPage {
    public final int[] favTabIds = {R.id.btn_tab_favr_1, R.id.btn_tab_favr_2, R.id.btn_tab_favr_3, R.id.btn_tab_favr_4};
    public final int[] altIconIds = {2131297463, 2131297465, 2131297461, 2131297459};
    public final int[] favIds = {R.id.btn_sort_1, R.id.btn_sort_2, R.id.btn_sort_3, R.id.btn_sort_4};

    public boolean gridAllowed = true;
    public boolean isTestExecuted = false;
    public boolean isRefreshing = false;
    protected final SynchronizedStore pathHistory = new SynchronizedStore();
    public String currentPath = "";
    protected long lastUpdateTime = 0L;
    protected boolean paused = false;
    private ViewPager2 pager = null;
    private FastScrollRecyclerView recyclerView = null;
    private SinglePagedMenuPanel panel;

    // Lets the user pick a destination folder, then copies or moves the selected items there
    private void showTransferFolderPicker(TransferMode mode) {
        try {
            // Nothing to copy or move, so no picker is shown.
            if (getSelectedItems().isEmpty()) {
                return;
            }
            new FileDialog(getActivity(), PickerType.ffFolder, MyApp.instance.currentFolder, true, new DialogAdapter() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FileListPage.this.closeMoreMenu(FileListPage.this.getButtonBar());
                }

                @Override
                public boolean onSelect(DialogInterface dialog, String path) {
                    try {
                        MyApp.instance.onDialogClosed();
                        BookEntry entry = BookEntry.parse(path);
                        // Returning false leaves the picker open when the chosen path does not
                        // parse or gives no folder.
                        if (entry == null) {
                            return false;
                        }
                        String target = ViewUtils.toFolderPath(entry.getPath());
                        if (target.isEmpty()) {
                            return false;
                        }
                        // Any mode other than COPY is treated as a move.
                        if (mode == TransferMode.COPY) {
                            FileOperations.getInstance().copy(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                                @Override
                                public boolean isActive() {
                                    return true;
                                }

                                @Override
                                public void onCopyDone(AppCompatActivity activity) {
                                    MyApp.instance.onDialogClosed();
                                    FileListPage.this.refreshCurrentTab();
                                }
                            }, target, ViewUtils.toPathList(FileListPage.this.getSelectedItems()));
                        } else {
                            FileOperations.getInstance().move(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                                @Override
                                public boolean isActive() {
                                    return true;
                                }

                                @Override
                                public void onMoveDone(AppCompatActivity activity) {
                                    MyApp.instance.onDialogClosed();
                                    FileListPage.this.refreshCurrentTab();
                                }
                            }, target, ViewUtils.toPathList(FileListPage.this.getSelectedItems()));
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    } finally {
                        FileListPage.this.closeMoreMenu(FileListPage.this.getButtonBar());
                    }
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Thin forwarder so click handlers reach the subclass's handleItemAction with the same six
     * arguments in the same order.
     */
    private void performItemAction(FileListController adapter, int position, String path, BookEntry entry, boolean isFile, boolean longClick) {
        handleItemAction(adapter, position, path, entry, isFile, longClick);
    }

    /**
     * Clears this tab's stored history for the current title, then rebuilds and reloads the list.
     */
    private void resetCurrentTabData() {
        try {
            MyApp.instance.getHistoryStore().clearAll(getActivity(), getCurrentTitle());
            getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
            reload();
        } catch (Exception ignored) {
        }
    }

    private boolean showFileItemMenu(FileListController adapter, View view, String path, BookEntry entry, boolean isFile) {
        try {
            PopupMenu popup = ViewUtils.createPopupMenu(view);
            if (popup == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            // PopupMenu.setGravity exists only from API 23, so older devices keep the default
            // anchor alignment.
            if (sdk >= 23) {
                popup.setGravity(8388613);
            }
            Menu menu = popup.getMenu();
            menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD.getId(), 0, 2131820896);
            if (!isFile) {
                menu.add(1, MenuCommand.MENU_ID_DEF_PATH_ADD.getId(), 0, 2131820768);
            }
            MenuItem copyItem = menu.add(1, MenuCommand.MENU_ID_FILE_COPY.getId(), 0, 2131820919);
            MenuItem renameItem = menu.add(1, MenuCommand.MENU_ID_FILE_RENAME.getId(), 0, 2131820941);
            MenuItem deleteItem = menu.add(1, MenuCommand.MENU_ID_FILE_DEL.getId(), 0, 2131820922);
            if (MyApp.instance.isDeleteDisabled()) {
                deleteItem.setVisible(false);
            }
            // Throws at once if the application instance is null, before the remote check and
            // profile lookup below depend on it.
            Objects.requireNonNull(MyApp.instance);
            // Copy is always hidden here, even though the item is still added to the menu.
            copyItem.setVisible(false);
            boolean remote = StoragePaths.isRemotePath(getActivity(), entry.getPath());
            // The unzip entry appears only for a local ZIP file, never for a remote path or a
            // folder.
            if (isFile && !remote && FileType.fromPath(entry.getPath()) == FileType.ZIP) {
                String name = ViewUtils.extractFileName(entry.getPath());
                // Long names are cut to 16 characters with an ellipsis
                String shortName = "[" + (name.length() >= 16 ? name.substring(0, 16) + "\u2026" : name + "/") + "]";
                String format = ViewUtils.getString(getActivity(), 2131821200);
                String title = String.format(Locale.getDefault(), format, shortName);
                menu.add(1, MenuCommand.MENU_ID_FILE_UNZIP_FOLDER.getId(), 0, title);
            }
            // The shortcut entry is offered only for files and only on API 26 or higher.
            if (sdk >= 26 && isFile) {
                menu.add(1, MenuCommand.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820945);
            }
            // A null profile leaves delete and rename as they were created. Each listed storage
            // type enables both items.
            if (remote) {
                RemoteProfile profile = MyApp.instance.findRemoteProfile(getActivity(), path);
                if (profile != null) {
                    if (profile.getType() == StorageType.SMB) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getType() == StorageType.GDRIVE) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getType() == StorageType.DROPBOX) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getType() == StorageType.WEBDAV) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    } else if (profile.getType() == StorageType.ONEDRIVE) {
                        deleteItem.setEnabled(true);
                        renameItem.setEnabled(true);
                    }
                }
            }
            if (remote) {
                menu.add(1, MenuCommand.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820914);
            }
            // Sync upload is offered only for files shown in the file tab, and only when sync is
            // on.
            if (isFile && getCurrentTab() == TabMenu.MENU_TAB_FILE && MyApp.instance.isSyncEnabled()) {
                menu.add(1, MenuCommand.MENU_ID_FILE_SYNC_UPLOAD.getId(), 0, 2131822450);
            }
            popup.setOnMenuItemClickListener(createMenuClickListener(adapter, entry));
            popup.setOnDismissListener(dismissed -> onFileMenuDismissed(dismissed));
            popup.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a confirm dialog listing up to three names of the given entries. Deletion runs only
     * after the positive button is pressed. A null or empty list, or one with no usable names,
     * shows nothing.
     */
    private void confirmDeleteItems(List list) {
        if (list != null && !list.isEmpty()) {
            List names = new ArrayList<>();
            for (BookEntry entry : (List<BookEntry>) list) {
                if (entry == null) {
                    continue;
                }
                String name = entry.getDisplayName(true);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                names.add(name);
                // Only the first three names are listed
                if (names.size() >= 3) {
                    names.add("\u2026");
                    break;
                }
            }
            // Every entry was null or nameless, so there is nothing to confirm.
            if (names.isEmpty()) {
                return;
            }
            ViewUtils.hideKeyboard(getActivity());
            TabMenu tab = TabMenu.fromValue(getCurrentTabIndex());
            int actionResId;
            int messageResId;
            // The file tab uses one action/message pair. Other tabs use a different action, and
            // the bookmark tab gets its own message.
            if (tab != TabMenu.MENU_TAB_FILE) {
                TabMenu bookmarkTab = TabMenu.MENU_TAB_BOOKMARK;
                actionResId = 2131820926;
                messageResId = tab == bookmarkTab ? 2131820809 : 2131820808;
            } else {
                actionResId = 2131820922;
                messageResId = 2131820805;
            }
            String tabName;
            switch (tab) {
                case MENU_TAB_HISTORY:
                    tabName = ViewUtils.getString(getActivity(), 2131820961);
                    break;
                case MENU_TAB_FAVOR:
                    tabName = ViewUtils.getString(getActivity(), 2131820949);
                    break;
                case MENU_TAB_BOOKMARK:
                    tabName = ViewUtils.getString(getActivity(), 2131820946);
                    break;
                case MENU_TAB_FIND:
                    tabName = ViewUtils.getString(getActivity(), 2131820969);
                    break;
                default:
                    tabName = ViewUtils.getString(getActivity(), 2131820950);
                    break;
            }
            String title = "[" + tabName + "] \u21d2 " + ViewUtils.getString(getActivity(), actionResId);
            // The names list is printed through List.toString, so it appears in square brackets
            // separated by commas.
            String message = names + "\n\n" + ViewUtils.getString(getActivity(), messageResId);
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            builder.setTitle(title).setMessage(message).setPositiveButton(ViewUtils.getString(getActivity(), 2131820700), (dialog, which) -> onDeleteConfirmed(list, dialog, which))
                    .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
            DialogHelper.show(getActivity(), builder);
        }
    }

    // Opens the last file again from its first page
    private void onOpenFromStart(DialogInterface dialog, int which) {
        try {
            // Rewrites lastPath so the entry keeps only its path as segment 0 with page floor 0,
            // then opens that. A lastPath that does not parse does nothing.
            BookEntry entry = BookEntry.parse(MyApp.instance.lastPath);
            if (entry != null) {
                String path = entry.getPath();
                // The path is read before trimming because trimSegments may drop it from the
                // entry.
                entry.trimSegments();
                entry.setSegment(0, path);
                entry.setPageFloor(0);
                String reset = entry.toString();
                MyApp.instance.lastPath = reset;
                FileOperations.getInstance().open(getActivity(), getHandler(), createOpenListener(), MyApp.instance.lastPath, OpenMode.AUTO, false);
            }
        } catch (Exception ignored) {
        }
    }

    private void setItemChecked(RecyclerView.ViewHolder holder, int position, ListItemHolder item, boolean checked) {
        try {
            // Selection changes are ignored outside selection mode and for holders without a
            // checkbox.
            if (!isSelectionMode()) {
                return;
            }
            FileViewHolderFactory.ItemViewHolder itemHolder = (FileViewHolderFactory.ItemViewHolder) holder;
            if (itemHolder.getCheckBox() == null) {
                return;
            }
            // Adapter state, item model and checkbox are all updated so a rebound view shows the
            // same state. The change is then reported to the adapter.
            getAdapter().setItemChecked(position, checked);
            item.checked = checked;
            itemHolder.getCheckBox().setChecked(checked);
            getAdapter().onItemCheckChanged(position, checked, true);
        } catch (Exception ignored) {
        }
    }

    private boolean showHistoryItemMenu(FileListController adapter, View view, String path, BookEntry entry, boolean isFile) {
        try {
            PopupMenu popup = ViewUtils.createPopupMenu(view);
            if (popup == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                popup.setGravity(8388613);
            }
            Menu menu = popup.getMenu();
            // The read-done item's label depends on whether the entry is already marked read. Both
            // labels share one command id.
            if (entry.isReadDone()) {
                menu.add(1, MenuCommand.MENU_ID_READ_DONE.getId(), 0, 2131820940);
            } else {
                menu.add(1, MenuCommand.MENU_ID_READ_DONE.getId(), 0, 2131820939);
            }
            menu.add(1, MenuCommand.MENU_ID_GOTO_FOLDER.getId(), 0, 2131821070);
            menu.add(1, MenuCommand.MENU_ID_HISTORY_DEL.getId(), 0, 2131821078);
            menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD.getId(), 0, 2131820896);
            if (sdk >= 26 && isFile) {
                menu.add(1, MenuCommand.MENU_ID_SHORTCUT_ADD.getId(), 0, 2131820945);
            }
            if (StoragePaths.isRemotePath(getActivity(), entry.getPath())) {
                menu.add(1, MenuCommand.MENU_ID_CACHE_CLEAR.getId(), 0, 2131820914);
            }
            if (isFile && MyApp.instance.isSyncEnabled()) {
                menu.add(1, MenuCommand.MENU_ID_FILE_SYNC_UPLOAD.getId(), 0, 2131822450);
            }
            popup.setOnMenuItemClickListener(createMenuClickListener(adapter, entry));
            popup.setOnDismissListener(dismissed -> onHistoryMenuDismissed(dismissed));
            popup.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Opens the last file where it was left
    private void onOpenResume(DialogInterface dialog, int which) {
        FileOperations.getInstance().open(getActivity(), getHandler(), createOpenListener(), MyApp.instance.lastPath, OpenMode.AUTO, false);
    }

    private void toggleItemChecked(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
        try {
            if (!isSelectionMode()) {
                return;
            }
            // Uses the holder's current position from holder.j() rather than the bound position
            // argument, which can be stale after the list shifts.
            int adapterPosition = holder.j();
            setItemChecked(holder, adapterPosition, item, !getAdapter().isItemChecked(adapterPosition));
        } catch (Exception ignored) {
        }
    }

    private void showNewFolderDialog(String path) {
        try {
            new NameInputDialog(getActivity(), path, new NameInputDialog.Listener() {
                @Override
                public void onCancel(NameInputDialog dialog) {
                    MyApp.instance.onDialogClosed();
                }

                @Override
                public void onConfirm(NameInputDialog dialog, String name) {
                    try {
                        MyApp.instance.onDialogClosed();
                        // The file tab drops the directory cache, while other tabs reload their
                        // items. Either way this happens before the folder is created, and the
                        // list is reloaded again on completion.
                        if (FileListPage.this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                            DirectoryCache.clear();
                        } else {
                            FileListPage.this.applyItemOption(FileListPage.this.getCurrentTabIndex(), RefreshType.RELOAD);
                        }
                        FileOperations.getInstance().createFolder(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                            @Override
                            public boolean isActive() {
                                return true;
                            }

                            @Override
                            public void onCreateFolderDone(AppCompatActivity activity) {
                                MyApp.instance.onDialogClosed();
                                FileListPage.this.reload();
                            }
                        }, path, name);
                    } catch (Exception ignored) {
                    }
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    private void showResumeDialog() {
        try {
            AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
            // The positive button reopens from the first page. The negative button resumes where
            // the file was left.
            builder.setMessage(ViewUtils.getString(getActivity(), 2131821563)).setPositiveButton(2131820700, (dialog, which) -> onOpenFromStart(dialog, which))
                    .setNegativeButton(2131820695, (dialog, which) -> onOpenResume(dialog, which));
            DialogHelper.show(getActivity(), builder);
        } catch (Exception ignored) {
        }
    }

    private void onCopyClick(View view) {
        // The selection is replaced, not merged, by the adapter's checked items. If reading them
        // fails, the selection stays empty and the picker returns without showing.
        getSelectedItems().clear();
        try {
            getSelectedItems().addAll(getAdapter().getCheckedItems());
        } catch (Exception ignored) {
        }
        showTransferFolderPicker(TransferMode.COPY);
    }

    private void onRemoveConfirmed(List items, DialogInterface dialog, int which) {
        confirmItems(items);
    }

    private void onDeleteClick(View view) {
        confirmDeleteItems(getAdapter().getCheckedItems());
    }

    private void onDeleteConfirmed(List items, DialogInterface dialog, int which) {
        deleteItems(items);
    }

    /**
     * Clears all checks before marking the entry as the selected path, so only one item stays
     * highlighted.
     */
    private static void selectEntry(FileListController adapter, BookEntry entry) {
        try {
            adapter.clearCheckedItems();
            adapter.setSelectedPath(entry.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the history data even when another tab is visible. The visible list is refreshed
     * only if the history tab is current.
     */
    private void reloadHistoryTab() {
        TabMenu tab = TabMenu.MENU_TAB_HISTORY;
        applyItemOption(tab.getValue(), RefreshType.RELOAD);
        getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
        if (getCurrentTab() == tab) {
            refreshCurrentTab();
        }
    }

    private void showRenameDialog(String path) {
        try {
            new TextInputDialog(getActivity(), path, new TextInputDialog.Listener() {
                @Override
                public void onCancel(TextInputDialog dialog) {
                    MyApp.instance.onDialogClosed();
                }

                @Override
                public void onConfirm(TextInputDialog dialog, String oldName, String newName) {
                    try {
                        MyApp.instance.onDialogClosed();
                        // Same cache handling as in folder creation. After the rename, the list is
                        // rebuilt scrolled to the old path, then reloaded.
                        if (FileListPage.this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                            DirectoryCache.clear();
                        } else {
                            FileListPage.this.applyItemOption(FileListPage.this.getCurrentTabIndex(), RefreshType.RELOAD);
                        }
                        FileOperations.getInstance().rename(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                            @Override
                            public boolean isActive() {
                                return true;
                            }

                            @Override
                            public void onRenameDone(AppCompatActivity activity) {
                                MyApp.instance.onDialogClosed();
                                try {
                                    FileListPage.this.getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemListAt(FileListPage.this.getActivity(), FileListPage.this.getAdapter(), path));
                                    FileListPage.this.reload();
                                } catch (Exception ignored) {
                                }
                            }
                        }, path, oldName, newName);
                    } catch (Exception ignored) {
                    }
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * After clearing bookmarks, the bookmark tab's data is reloaded, and the list is refreshed
     * only when that tab is shown.
     */
    private void onClearBookmarksConfirmed(DialogInterface dialog, int which) {
        MyApp.instance.clearBookmarks(getActivity(), true);
        ToastHelper.show(getActivity(), 2131821547);
        TabMenu tab = TabMenu.MENU_TAB_BOOKMARK;
        applyItemOption(tab.getValue(), RefreshType.RELOAD);
        getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
        if (getCurrentTab() == tab) {
            refreshCurrentTab();
        }
        dialog.dismiss();
    }

    private static void dismissBookmarksDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Labels and commands are filled in step so a popup position maps straight to its command.
     * Keep both adds together when changing an entry, or positions will point at the wrong
     * command.
     */
    private void onMoreClick(View view) {
        try {
            List labels = new ArrayList<>();
            List commands = new ArrayList<>();
            commands.add(MenuCommand.MENU_ID_MORE_CLOSE);
            labels.add(ViewUtils.getString(getActivity(), 2131820742));
            commands.add(MenuCommand.MENU_ID_FILE_NEW_FOLDER);
            labels.add(ViewUtils.getString(getActivity(), 2131820938));
            commands.add(MenuCommand.MENU_ID_MORE_ADD_FAVOR);
            labels.add(ViewUtils.getString(getActivity(), 2131820896));
            commands.add(MenuCommand.MENU_ID_MORE_RESET_FILE);
            labels.add(ViewUtils.getString(getActivity(), 2131822335));
            // The sync-select entry exists only while sync is on. Later entries shift down by one
            // when it is absent.
            if (MyApp.instance.isSyncEnabled()) {
                commands.add(MenuCommand.MENU_ID_MORE_SYNC_FILE_SELECT);
                labels.add(ViewUtils.getString(getActivity(), 2131822451));
            }
            commands.add(MenuCommand.MENU_ID_SPLIT_DATA_ADD);
            labels.add(ViewUtils.getString(getActivity(), 2131821359));
            commands.add(MenuCommand.MENU_ID_SPLIT_DATA_DEL);
            labels.add(ViewUtils.getString(getActivity(), 2131821360));
            ViewUtils.showListPopup(view, labels, new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int position) {
                    try {
                        // The position indexes the commands list, which has the same size and
                        // order as the labels shown.
                        MenuCommand command = (MenuCommand) commands.get(position);
                        switch (command) {
                            case MENU_ID_MORE_CLOSE:
                                FileListPage.this.closeMoreMenu(null);
                                break;
                            case MENU_ID_FILE_NEW_FOLDER:
                                FileListPage.openNewFolderDialog(FileListPage.this, ViewUtils.normalizePath(MyApp.instance.currentFolder));
                                break;
                            case MENU_ID_MORE_ADD_FAVOR:
                                FileListPage.this.addFavoriteItems(null);
                                break;
                            case MENU_ID_MORE_RESET_FILE:
                                FileListPage.this.onResetFilesClick(null);
                                break;
                            case MENU_ID_MORE_SYNC_FILE_SELECT:
                                FileListPage.this.onSyncSelectClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_ADD:
                                FileListPage.this.onSplitDataAddClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_DEL:
                                FileListPage.this.onSplitDataDelClick(null);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same order as for bookmarks, applied to the favorites tab.
     */
    private void onClearFavoritesConfirmed(DialogInterface dialog, int which) {
        MyApp.instance.clearFavorites(getActivity());
        ToastHelper.show(getActivity(), 2131821579);
        TabMenu tab = TabMenu.MENU_TAB_FAVOR;
        applyItemOption(tab.getValue(), RefreshType.RELOAD);
        getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
        if (getCurrentTab() == tab) {
            refreshCurrentTab();
        }
        dialog.dismiss();
    }

    private static void dismissFavoritesDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Static accessor for the private pager field, for use by code outside this class.
     */
    static ViewPager2 getPager(FileListPage page) {
        return page.pager;
    }
}
