/*
 * Shows a themed dialog that lists the viewable files under the directory for a given storage
 * type, and lets the user switch the list layout, delete entries, or copy and move them to a
 * folder they pick. The constructor builds the views and the FileListManager first, then starts a
 * background scan. When the scan finishes, its results replace the items list and are handed to
 * the adapter on the UI thread. The items list and the adapter rows are kept in step by index:
 * each removal looks up a path in the adapter and removes that same position from both. Copy, move
 * and delete tasks report back through one main-thread Handler, created when first needed. For
 * list codes its callback rescans or refreshes the list, and it passes other messages to
 * MessageDispatcher and then to the progress and result handling.
 */
package com.alvario.easyview.dialog;

import picker.DialogAdapter;
import picker.PickerType;
import app.theme.ThemeStyle;

import app.browse.list.ItemViewHelper;

import app.cache.CachePaths;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileSearcher;
import app.catalog.FileValidator;

import app.download.ThreadUtils;

import app.dropbox.FileTaskManager;
import app.dropbox.RemoteFileCache;

import app.prefs.KeyValueStore;

import app.remote.ActivityTracker;
import app.remote.ErrorLogger;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.dropbox.ScanAction;
import app.settings3.LogLevel;
import app.settings3.TabMenu;

import viewer.ConnectCounter;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds three pieces of state for the dialog's whole lifetime: the scanned entries, the list
 * manager that shows them, and the handler that receives work messages. setupViews ends by
 * creating the alert dialog and calling rebuild, and this happens before the first scan result can
 * arrive.
 */
public class FileListDialog2 extends BaseDialog2 {
    /**
     * Passed to the base dialog constructor as the theme style, and is the same for every
     * instance.
     */
    private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;

    /**
     * Base class for the listener, with a no-op default, so a caller can pass an anonymous
     * subclass that overrides onClosed only when needed. onDialogDismissed invokes it with this
     * dialog.
     */
    public abstract static class CloseCallback { public void onClosed(FileListDialog2 dialog) {} }

    /**
     * Refers to this instance. It is handed to FileItemCallback in setupViews and to the close
     * listener in onDialogDismissed.
     */
    private final FileListDialog2 owner = this;
    /**
     * Entries shown in the list, in the same order as the adapter rows. Removal code takes a
     * position from listAdapter.getIndexOfPath and removes that index both here and in the
     * adapter, so the two must stay aligned. A finished scan clears this list and refills it in
     * full.
     */
    private final List<BookEntry> items = new ArrayList<>();
    /**
     * Fixed tab value. It selects the list manager's column settings and decides which delete path
     * confirmAndDelete and deleteItems follow.
     */
    private final TabMenu tab = TabMenu.MENU_TAB_FAVOR;
    /**
     * May be null, and is checked before use in onDialogDismissed.
     */
    private final CloseCallback listener;
    /**
     * Selects the root directory that loadFileList scans. setupViews picks the title from the
     * constructor argument instead.
     */
    private final StorageType cacheType;
    /**
     * Null until setupViews creates it. Later methods assume it is set, which holds because the
     * constructor calls setupViews before loadFileList.
     */
    private FileListManager listAdapter = null;
    /**
     * Starts as true, and setupViews calls expandAll, which matches the state onGridToggleClicked
     * sets when the mode is true.
     */
    private boolean gridMode = true;
    /**
     * Created on first use by getHandler. The same instance is then shared by the copy and move
     * tasks, by delayed self-messages and by the MyApp registration in handleMessage.
     */
    private Handler handler = null;

    public FileListDialog2(
            @NonNull AppCompatActivity activity2,
            @NonNull StorageType type,
            @Nullable CloseCallback listener
    ) {
        super(activity2, R.layout.dialog_filelist, R.id.FlDialogContainer, THEME, true);

        this.listener = listener;
        this.cacheType = type;

        // The order matters. setupViews creates listAdapter and the dialog, and the scan started
        // next ends in refreshDone, which writes into listAdapter.
        setupViews(activity2, type);

        loadFileList(activity2);
    }

    // ===== 삭제 처리 =====
    private void confirmAndDelete(final @Nullable List<BookEntry> items) {
        // First dismisses any loading indicator, then either asks for confirmation or deletes at
        // once. Asking needs both the file tab and the app's delete-confirm setting; otherwise
        // deleteItems runs directly with the same list. Exceptions are swallowed, so a failure
        // here leaves the list as it was and shows no message.
        try {
            ViewUtils.dismissLoading(getActivity());
            if (tab == TabMenu.MENU_TAB_FILE && MyApp.instance.isDeleteConfirmEnabled()) {
                // 삭제 확인
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
                // The OK button leads to onDeleteDirectConfirmed, which deletes without asking
                // again. Cancel only closes the prompt.
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.confirm_file_delete)
                        .setPositiveButton(ViewUtils.getString(getActivity(), R.string.button_ok), (d, i2) -> onDeleteDirectConfirmed(items, d, i2))
                        .setNegativeButton(ViewUtils.getString(getActivity(), R.string.button_cancel), null);

                ThemeHelper.showBuilderDialog(getActivity(), builder);
            } else {
                deleteItems(items);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Target of the positive button in showSelectionConfirm. It goes through confirmAndDelete, so
     * on the file tab the app setting can add a second prompt before anything is deleted. The
     * dialog and button arguments are not read.
     */
    private void onDeleteConfirmed(List<BookEntry> items, DialogInterface dialog, int id) {
        confirmAndDelete(items);
    }

    /**
     * Target of the positive button in confirmAndDelete. It calls deleteItems straight away, and
     * the dialog and button index are not used.
     */
    private void onDeleteDirectConfirmed(List<BookEntry> items, DialogInterface dialog, int id) {
        deleteItems(items);
    }

    private void deleteItems(final @Nullable List<BookEntry> items) {
        // A null list throws at isEmpty and ends in the outer catch, so null input and empty input
        // both do nothing.
        try {
            ViewUtils.dismissLoading(getActivity());

            if (!items.isEmpty()) {
                // On the file tab, deletion goes to the cache manager's batch task, which reports
                // back through onDeleteDone. Any other tab uses the branch further down, which
                // deletes each entry synchronously through FileValidator.
                if (tab == TabMenu.MENU_TAB_FILE) {
                    TabRefreshState.requestFileReload();

                    // null is passed where the copy and move calls pass getHandler(), so results
                    // for this delete come only through this listener's callbacks.
                    FileOps.getCacheManager().deleteFiles(getActivity(), null, new FileTaskManager.TaskListener() {
                        @Override
                        public boolean useCallbacks() { return true; }

                        @Override
                        public void onDeleteError(AppCompatActivity d_, int id) {
                            super.onDeleteError(d_, id);
                        }

                        @Override
                        public void onDeleteDone(AppCompatActivity d,
                                               String parentPath,
                                               List list,
                                               int deleted,
                                               int failed) {
                            try {
                                // count is the number of entries requested, and deletedCount grows
                                // once for each non-null entry in the loop. Comparing the two
                                // chooses the message, so a list that holds one null entry reports
                                // a partial failure.
                                int count = items.size();
                                int deletedCount = 0;
                                int favorCount = 0;
                                int bookmarkCount = 0;
                                // These int flags act as booleans. Each store is refreshed once
                                // after the loop instead of once per entry.
                                int historyDeletedCount = 0;

                                for (final BookEntry item : items) {
                                    if (item == null) continue;

                                    try {
                                        deletedCount++;
                                        // The entry's toString form is the key used to remove it
                                        // from the recent, bookmark, history and favorite stores.
                                        String path = item.toString();

                                        if (MyApp.instance.removeRecentFile(getActivity(), path)) {
                                            TabRefreshState.requestHistoryAndFileReload();
                                            historyDeletedCount = 1;
                                        }
                                        // 북마크 삭제
                                        if (MyApp.instance.removeBookmarksFor(getActivity(), path)) {
                                            TabRefreshState.requestBookmarkReload();
                                            bookmarkCount = 1;
                                        }
                                        // 히스토리/즐겨찾기 갱신
                                        if (tab == TabMenu.MENU_TAB_HISTORY && MyApp.instance.removeHistory(getActivity(), path, false)) {
                                            TabRefreshState.requestHistoryAndFileReload();
                                            historyDeletedCount = 1;
                                        } else if (tab == TabMenu.MENU_TAB_FAVOR && MyApp.instance.removeFavorite(getActivity(), path, item.isVisible(), false)) {
                                            TabRefreshState.requestFavorReload();
                                            favorCount = 1;
                                        } else if (tab == TabMenu.MENU_TAB_BOOKMARK && MyApp.instance.removeBookmark(getActivity(), path, false)) {
                                            TabRefreshState.requestBookmarkReload();
                                            bookmarkCount = 1;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Example: three paths, none recent and one bookmarked. Only
                                // bookmarkCount becomes 1, so refreshBookmarks runs once and the
                                // history and favorite refreshes are skipped.
                                if (historyDeletedCount != 0)
                                    MyApp.instance.refreshHistory(getActivity());
                                if (favorCount != 0)
                                    MyApp.instance.refreshFavorites(getActivity());
                                if (bookmarkCount != 0)
                                    MyApp.instance.refreshBookmarks(getActivity());

                                // 메시지 표시
                                if (deletedCount == count) {
                                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.message_all_items_deleted);
                                } else {
                                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.ERROR, R.string.message_some_items_failed);
                                }

                                // list holds the paths the task reports. Each one found in the
                                // adapter is removed at the same index from items and from the
                                // adapter, so later lookups still line up.
                                int removed = 0;
                                for (String name : (List<String>) list) {
                                    try {
                                        int pos = listAdapter.getIndexOfPath(name);
                                        if (pos >= 0) {
                                            // 삭제될 경우에는 mItems도 삭제해야 함
                                            FileListDialog2.this.items.remove(pos);
                                            // 삭제될 경우에는 listAdapter에도 삭제해야 함
                                            listAdapter.removeItem(pos);
                                            listAdapter.removeFile(name, true);
                                            try {
                                                // The notify call has its own try, so a failure
                                                // there still lets removed be set for this row.
                                                listAdapter.getAdapter().notifyItemRemoved(pos);
                                            } catch (Exception ignored) {
                                            }
                                            removed = 1;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                // If no reported path matched a row, the whole view is refreshed
                                // instead of sending per-row removal notices.
                                if (removed == 0) {
                                    listAdapter.updateView();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }, ViewUtils.toPathList(items));
                } else {
                    // Synchronous path: the first path segment of each entry is deleted through
                    // FileValidator, and deleted counts successes only. Example: three entries
                    // where the second delete fails leave deleted at 2 of 3, so the
                    // partial-failure message is shown.
                    int deleted = 0;
                    int removed = 0;
                    int count = items.size();
                    for (final BookEntry item : items) {
                        try {
                            FileValidator validator = new FileValidator(getActivity(), item.getFirstSegment());
                            if (validator.delete()) {
                                deleted++;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // 메시지 표시
                    if (deleted == count) {
                        MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.message_all_items_deleted);
                    } else {
                        MessageDispatcher.showLevelResource(getActivity(), LogLevel.ERROR, R.string.message_some_items_failed);
                    }
                    // Each entry is then looked up by the same first segment used for deletion. A
                    // match is removed at that index from items and from the adapter together, and
                    // removed records that at least one row changed.
                    for (BookEntry item : items) {
                        try {
                            String path = item.getFirstSegment();
                            int pos = listAdapter.getIndexOfPath(path);
                            if (pos >= 0) {
                                // 삭제될 경우에는 mItems도 삭제해야 함
                                this.items.remove(pos);
                                // 삭제될 경우에는 listAdapter에도 삭제해야 함
                                listAdapter.removeItem(pos);
                                listAdapter.removeFile(path, true);
                                try {
                                    listAdapter.getAdapter().notifyItemRemoved(pos);
                                } catch (Exception ignored) {
                                }
                                removed = 1;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // When no entry matched a row, the whole view is refreshed instead.
                    if (removed == 0) {
                        listAdapter.updateView();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ===== 이동/복사 처리 =====
    private void transferToFolder(final AppCompatActivity activity,
                                  final ScanAction type,
                                  final List<BookEntry> items) {
        // An empty selection returns before the picker opens. A null list throws here and the
        // exception is swallowed.
        try {
            if (items.isEmpty()) return;

            // Opens a folder picker that starts at the app's last folder path. No copy or move
            // begins until onSelect accepts a path.
            FileDialog dialog = new FileDialog(
                    activity, PickerType.ffFolder,
                    MyApp.instance.lastFolderPath, true,
                    new DialogAdapter() {
                        @Override
                        public boolean onSelect(@NonNull DialogInterface dlg, @NonNull String path) {
                            try {
                                MyApp.instance.resetWorkState();
                                // The picked path must parse as a BookEntry. If it does not, false
                                // is returned and nothing is transferred.
                                BookEntry entry = BookEntry.parse(path);
                                if (null == entry) return false;

                                // The destination is the parent path of the entry's first segment.
                                // An empty parent skips both tasks and falls through to return
                                // false.
                                path = ViewUtils.getParentPath(entry.getFirstSegment());
                                if (!path.isEmpty()) {
                                    // Both tasks get this dialog's handler, so their start,
                                    // progress, done and error messages reach handleMessage and
                                    // handleFileMessage. ScanAction.COPY copies and any other
                                    // value moves. The copy listener also rescans when the copy is
                                    // cancelled, and the move listener rescans when the move is
                                    // done.
                                    if (type == ScanAction.COPY) {
                                        FileOps.getCacheManager().copyFiles(activity, getHandler(), new FileTaskManager.TaskListener() {
                                            @Override
                                            public boolean useCallbacks() { return true; }

                                            @Override
                                            public void onCancelled(AppCompatActivity d_) {
                                                MyApp.instance.resetWorkState();
                                                reloadFileList(d_);
                                            }
                                        }, path, ViewUtils.toPathList(items));
                                    } else {
                                        FileOps.getCacheManager().moveFiles(activity, getHandler(), new FileTaskManager.TaskListener() {
                                            @Override
                                            public boolean useCallbacks() { return true; }

                                            @Override
                                            public void onMoveDone(AppCompatActivity d_) {
                                                MyApp.instance.resetWorkState();
                                                reloadFileList(d_);
                                            }
                                        }, path, ViewUtils.toPathList(items));
                                    }
                                    // true is returned only after a task has been started with a
                                    // non-empty destination.
                                    return true;
                                }
                            } catch (Exception ignored) {
                            }
                            return false;
                        }

                        @Override
                        public void onClose(@NonNull DialogInterface dialog) {
                            try {
                                // Closing the picker calls this dialog's handleClose as well.
                                handleClose();
                            } catch (Exception ignored) {
                            }
                        }
                    });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    // ===== 선택 항목 확인 =====
    private void confirmDeleteFiles(final @Nullable List<BookEntry> items) {
        // Uses the delete title and the item-delete message. OK leads to onDeleteConfirmed.
        showSelectionConfirm(items, R.string.delete_title, R.string.confirm_items_delete);
    }

    /**
     * The same prompt with the generic confirm title and the favorite-delete message. Its OK path
     * is identical to the file-delete one.
     */
    private void confirmDeleteFavorites(final @Nullable List<BookEntry> items) {
        showSelectionConfirm(items, R.string.confirm, R.string.confirm_favorite_delete);
    }

    private void showSelectionConfirm(final @Nullable List<BookEntry> items, int confirmTitle, int confirmMessage) {
        // Null or empty input shows no dialog.
        if (items == null || items.isEmpty()) return;

        // Collects non-empty labels. Once the third is added, a "..." marker is appended and the
        // loop stops. Example: five entries labelled A to E give [A, B, C, ...], which
        // List.toString prints at the top of the message, before a blank line and the confirmation
        // text.
        List<String> listItems = new ArrayList<>();
        for (final BookEntry item : items) {
            String label = item == null ? null : item.getListLabel(true);
            if (label != null && !label.isEmpty()) {
                listItems.add(label);
                if (listItems.size() >= 3) {
                    listItems.add("...");
                    break;
                }
            }
        }

        // If every entry is null or has an empty label, nothing is dismissed and no prompt
        // appears.
        if (listItems.isEmpty()) return;

        ViewUtils.dismissLoading(getActivity());
        String title = ViewUtils.getString(getActivity(), confirmTitle);
        String message = listItems + "\n\n" + ViewUtils.getString(getActivity(), confirmMessage);

        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(ViewUtils.getString(getActivity(), R.string.button_ok), (d, i2) -> onDeleteConfirmed(items, d, i2))
                .setNegativeButton(ViewUtils.getString(getActivity(), R.string.button_cancel), null);

        ThemeHelper.showBuilderDialog(getActivity(), builder);
    }

    // ===== 메시지 처리 =====
    private boolean handleFileMessage(@NonNull Message msg) {
        try {
            AppMessage what = AppMessage.fromValue(msg.what);

            // Only codes whose text starts with MSG_ are handled here. Any other code returns
            // false, as does any exception inside this method.
            if (!what.getText().startsWith("MSG_")) return false;

            String file = "";
            try {
                if (null != msg.getData()) {
                    file = msg.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            switch (what) {
                case MSG_HIDE:
                    ErrorLogger.flush();
                    break;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResourceFlagged(getActivity(), LogLevel.SYSTEM, R.string.message_waiting_work, true);
                    break;
                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.connect_to_device);
                    break;
                case MSG_CONNECT_OK:
                    break;

                case MSG_CONNECT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR:
                    MyApp.instance.showErrorMessage(getActivity(), what);
                    MyApp.instance.closeDownloadProgress(getActivity());
                    break;

                // When a device connects, the storage paths are reinitialized and the external
                // volume count is compared with the stored USB count. ConnectCounter.attempts is
                // static and is not reset here, so rechecks stop once it passes 10 across all
                // calls. Example: with a stored count of 1, a current count of 2 and attempts at
                // 1, storages are recounted and the same message is posted to this handler again
                // 3000 ms later.
                case MSG_DEVICE_CONNECT:
                    StoragePaths.initialized = false;
                    StoragePaths.initialize(getActivity(), true);

                    ConnectCounter.attempts++;
                    int current = 0;
                    try {
                        current = StoragePaths.getExtVolumePaths().getCount();
                    } catch (Exception ignored) {
                    }
                    // 연결된 저장소 수가 바뀌었으면 최대 10회까지 다시 확인
                    if ((current != StoragePaths.usbCount) && (ConnectCounter.attempts <= 10)) {
                        StoragePaths.initialized = false;
                        StoragePaths.usbChecked = false;
                        StoragePaths.countUsbStorages(getActivity());
                        StoragePaths.initialized = false;
                        sendDelayedMessage(AppMessage.MSG_DEVICE_CONNECT, 3000);
                    }
                    break;
                case MSG_DEVICE_UPDATE:
                    break;

                case MSG_FILE_DOWN_START:
                    MyApp.instance.showDownloadProgress(getActivity());
                    break;
                case MSG_FILE_DOWN:
                    MyApp.instance.updateDownloadProgress(getActivity());
                    break;
                case MSG_FILE_DOWN_OK:
                    MyApp.instance.closeDownloadProgress(getActivity());
                    break;
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_DOWN_PERM_ERROR:
                case MSG_FILE_DOWN_STOP:
                    try {
                        MyApp.instance.showErrorMessage(getActivity(), what);
                        MyApp.instance.closeDownloadProgress(getActivity());
                    } catch (Exception ignored) {
                    }
                    break;

                case MSG_FILE_COPY_START:
                case MSG_FILE_UPLOAD_START:
                    MyApp.instance.showCopyProgress(getActivity());
                    break;
                case MSG_FILE_COPY:
                case MSG_FILE_UPLOAD:
                    MyApp.instance.updateCopyProgress(getActivity());
                    break;

                case MSG_FILE_COPY_OK:
                case MSG_FILE_UPLOAD_OK:
                    MyApp.instance.closeCopyProgress(getActivity());
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.copy_ok);
                    break;

                case MSG_FILE_COPY_ERROR:
                case MSG_FILE_COPY_STOP:
                case MSG_FILE_UPLOAD_ERROR:
                case MSG_FILE_UPLOAD_STOP:
                    try {
                        MyApp.instance.showErrorMessage(getActivity(), what);
                        MyApp.instance.closeCopyProgress(getActivity());
                        getListAdapter().requestRefresh();
                    } catch (Exception ignored) {
                    }
                    break;

                // For the delete and move start codes the work progress is shown, but the method
                // returns false instead of true.
                case MSG_FILE_DELETE_START:
                    MyApp.instance.showWorkProgress(getActivity());
                    return false;
                case MSG_FILE_DELETE:
                    MyApp.instance.updateWorkProgress(getActivity());
                    break;

                case MSG_FILE_DELETE_OK:
                    MyApp.instance.closeWorkProgress(getActivity());
                    try {
                        // The finished task's result bundle lists the deleted paths under
                        // file_list. Each path that parses is removed from history, favorites and
                        // bookmarks, and each store is refreshed at most once afterwards.
                        List<String> list = ViewUtils.readStringList(FileOps.getCacheManager().getResultBundle(), "file_list");
                        String title = "";
                        boolean historyDeletedCount = false;
                        boolean favorCount = false;
                        boolean bookmarkCount = false;

                        KeyValueStore visited = new KeyValueStore();
                        for (String name : list) {
                            try {
                                BookEntry item = BookEntry.parse(name);
                                if (null == item) continue;

                                // Each entry's local location is resolved and refreshed only once,
                                // because visited remembers the keys already refreshed. An empty
                                // result is replaced by a fixed fallback key, so all entries
                                // without a location share a single refresh.
                                title = RemoteFileCache.resolveLocalPath(getActivity(), item.getFirstSegment(), item.isVisible());
                                if (title.isEmpty()) title = "/_$($_temp_$)$_";
                                if (!visited.getBoolean(title)) {
                                    visited.putBoolean(title, true);
                                    FileOps.getCacheManager().refreshStorage(getActivity(), title);
                                }
                                // 히스토리 삭제
                                if (MyApp.instance.removeHistory(getActivity(), name, false))
                                    historyDeletedCount = true;
                                // 즐겨찾기 삭제
                                if (MyApp.instance.removeFavorite(getActivity(), name, item.isVisible(), false))
                                    favorCount = true;
                                // 북마크 삭제
                                if (MyApp.instance.deleteBookmark(getActivity(), name, false))
                                    bookmarkCount = true;
                            } catch (Exception ignored) {
                            }
                        }
                        // 히스토리/즐겨찾기/북마크 갱신
                        if (historyDeletedCount) MyApp.instance.refreshHistory(getActivity());
                        if (favorCount) MyApp.instance.refreshFavorites(getActivity());
                        if (bookmarkCount) MyApp.instance.refreshBookmarks(getActivity());
                    } catch (Exception ignored) {
                    }
                    // The rescan and the success message run even when the block above threw,
                    // because that block swallows its own exceptions.
                    reloadFileList(getActivity());
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.message_all_items_deleted);
                    break;

                case MSG_FILE_DELETE_ERROR:
                case MSG_FILE_DELETE_STOP:
                    MyApp.instance.showErrorMessage(getActivity(), what);
                    MyApp.instance.closeWorkProgress(getActivity());
                    break;

                case MSG_FILE_MOVE_START:
                    MyApp.instance.showWorkProgress(getActivity());
                    return false;
                case MSG_FILE_MOVE:
                    MyApp.instance.updateWorkProgress(getActivity());
                    break;

                // A finished move rebuilds the app's file, history and favorite data before this
                // list is rescanned.
                case MSG_FILE_MOVE_OK:
                    MyApp.instance.closeWorkProgress(getActivity());
                    MyApp.instance.rebuildFiles(getActivity());
                    MyApp.instance.rebuildHistory(getActivity());
                    MyApp.instance.rebuildFavorites(getActivity());
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.message_items_moved);
                    reloadFileList(getActivity());
                    break;

                case MSG_FILE_MOVE_ERROR:
                case MSG_FILE_MOVE_STOP:
                    MyApp.instance.showErrorMessage(getActivity(), what);
                    MyApp.instance.closeWorkProgress(getActivity());
                    break;

                case MSG_FILE_NOT_FOUND: {
                    try {
                        MyApp.instance.showFileNotFound(getActivity(), what);
                        MyApp.instance.closeDownloadProgress(getActivity());
                    } catch (Exception ignored) {
                    }
                    break;
                }

                // Any other MSG_ code is shown as an error, and the download progress is closed.
                default:
                    MyApp.instance.showErrorMessage(getActivity(), what);
                    MyApp.instance.closeDownloadProgress(getActivity());
            } // switch
            // Every case that breaks out of the switch is reported as handled.
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private Handler getHandler() {
        // Created on the main looper with handleMessage as its callback, so messages posted by
        // worker tasks are processed on the UI thread.
        if (null == handler)
            handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        return handler;
    }

    private boolean handleMessage(@NonNull Message msg) {
        try {
            // Works on a copy of the incoming message. On every message it also sets this dialog's
            // handler as MyApp's message handler.
            Message element = new Message();
            element.copyFrom(msg);
            MyApp.instance.setMessageHandler(getHandler());

            String file = "";
            try {
                if (null != element.getData()) {
                    file = element.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            // List codes are handled first. Cases that return true end handling there. Cases that
            // break continue to MessageDispatcher and then to handleFileMessage, as do codes not
            // listed here.
            AppMessage what = AppMessage.fromValue(element.what);
            switch (what) {
                case WM_FILELIST:
                    reloadFileList(getActivity());
                    break;

                // Every reload code rescans the directory from scratch through loadFileList.
                case WM_FILELIST_RELOAD_POS:
                case WM_FILELIST_RELOAD:
                    reloadFileList(getActivity());
                    break;

                // Builds the pending rows from the current adapter and commits them. This is
                // skipped while the adapter does not exist.
                case WM_FILELIST_LISTVIEW_UPDATE: {
                    try {
                        if (listAdapter != null) {
                            listAdapter.addPendingPaths(ItemViewHelper.buildItemList(getActivity(), listAdapter));
                            listAdapter.commitItems();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }

                // Wraps the view update in incrementBusy and decrementBusy. The forced variant
                // below reloads the data instead of only updating the view.
                case WM_FILELIST_UPDATE: {
                    try {
                        if (listAdapter != null) {
                            listAdapter.incrementBusy();
                            listAdapter.updateView();
                            listAdapter.decrementBusy();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }

                case WM_FILELIST_UPDATE_FORCE: {
                    try {
                        if (listAdapter != null) {
                            listAdapter.incrementBusy();
                            listAdapter.refreshData(true);
                            listAdapter.decrementBusy();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }

                case WM_FILELIST_UPDATE_INVALIDATE: {
                    reloadFileList(getActivity());
                    break;
                }

                case WM_MSG_FILE_LAST: {
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.last_file_page);
                    break;
                }

                case WM_MSG_FILE_FIRST: {
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.first_file_page);
                    break;
                }

                case ACTIVITY_RESULT_OK:
                    return true;

                case WM_FILELIST_UPDATE_CHECK:
                    reloadFileList(getActivity());
                    return true;

                case WM_TAB_FILE:
                case WM_TAB_HISTORY:
                case WM_TAB_FAVOR:
                case WM_TAB_BOOKMARK:
                case WM_TAB_FIND:
                    reloadFileList(getActivity());
                    return true;

                case WM_FILELIST_INVALIDATE:
                    try {
                        if (listAdapter != null) {
                            listAdapter.preloadVisible(true);
                        }
                    } catch (Exception ignored) {
                    }
                    return true;

                // Scrolls to the path given in the message's file extra, but only when
                // ActivityTracker.isMainOnly() is true, the adapter exists and the path is
                // non-empty.
                case CODE_FILELIST_UPDATE_ITEM:
                    try {
                        if ((ActivityTracker.isMainOnly())
                                && (listAdapter != null)
                                && !file.isEmpty()) {
                            listAdapter.scrollToPath(file);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }

            // If MessageDispatcher returns true, handling ends before the MSG_ handling in
            // handleFileMessage.
            if (MessageDispatcher.handleMessage(getActivity(), element, what))
                return true;

            return handleFileMessage(element);
        } catch (Exception ignored) {
        }
        return false;
    }

    // ===== UI 이벤트 =====
    private void onCloseClicked5(View view) {
        // Closes through the base dialog's handleClose. Errors are ignored.
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    private void onGridToggleClicked(AppCompatActivity activity2, View view) {
        try {
            // Flips the mode before updateToggleIcon, which reads the gridMode field. When the
            // mode is true all rows are expanded; when it is false the adapter is only notified.
            gridMode = !gridMode;
            updateToggleIcon(activity2, gridMode);

            if (gridMode) {
                listAdapter.expandAll();
            } else {
                listAdapter.notifyAdapter();
            }
        } catch (Exception ignored) {
        }
    }

    private void onDeleteSelectedClicked(View view) {
        try {
            // Passes a copy because the delete loops remove entries from items while they iterate
            // the list they were given. Iterating the live field while removing from it would
            // throw ConcurrentModificationException at the next step.
            confirmDeleteFiles(new ArrayList<>(items));
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered as the cancel action in setupViews. It notifies the optional listener with this
     * dialog.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        try {
            if (this.listener != null) {
                this.listener.onClosed(this.owner);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A reload always runs the full directory scan again.
     */
    private void reloadFileList(final AppCompatActivity activity2) {
        loadFileList(activity2);
    }

    /**
     * Posts the code to this dialog's handler after timeoutMs milliseconds, with optional string
     * values. The device recheck uses it to repeat every 3000 ms.
     */
    private void sendDelayedMessage(final AppMessage whatId, final int timeoutMs, final String... values) {
        ViewUtils.sendMessage(getHandler(), whatId.getValue(), timeoutMs, values);
    }

    private FileListManager getListAdapter() { return this.listAdapter; }

    private void updateToggleIcon(AppCompatActivity activity2, boolean gridMode) {
        try {
            ItemViewHelper.setIconById(activity2, R.id.iBtnToggle, this.gridMode);
        } catch (Exception ignored) {
        }
    }

    private void scanFiles(@NonNull final AppCompatActivity activity2,
                           final String rootPath) {
        // Posts a delayed progress message to the base builder's handler, due after 500 ms. The
        // scan's finish and the catch block below each post the matching close message.
        try {
            MessageDispatcher.postMessageDelayed(activity2, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 500);
            // Results collect in this local buffer during the scan, so the shown list is not
            // touched until the scan finishes.
            final List<BookEntry> items = new ArrayList<>();
            FileSearcher searcher = new FileSearcher();
            searcher.cancel();
            // Scans rootPath for the viewable extensions, recursing through subfolders. Each found
            // path that parses as a BookEntry is marked visible and added to the buffer; paths
            // that fail to parse are skipped.
            searcher.startFilteredScan(activity2, rootPath, AppPaths.getViewableExtensions(false),
                    true, new FileSearcher.SearchListener() {
                        @Override
                        public void onFilesFound(@NonNull FileSearcher fileSearcher, @NonNull List files) {
                            try {
                                for (String file : (List<String>) files) {
                                    try {
                                        BookEntry item = BookEntry.parse(file);
                                        if (null != item) {
                                            item.setVisible(true);
                                            items.add(item);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        // Runs on the UI thread. It hands the field list to the adapter
                        // asynchronously and always posts the progress close in finally.
                        private void refreshDone(@NonNull AppCompatActivity activity2) {
                            try {
                                MessageDispatcher.postMessageDelayed(activity2, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY, 500);
                                listAdapter.setItemsAsync(FileListDialog2.this.items, true);
                            } catch (Exception ignored) {
                            } finally {
                                MessageDispatcher.postMessage(activity2, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                            }
                        }

                        @Override
                        public void onFinished(@NonNull FileSearcher fileSearcher) {
                            try {
                                MessageDispatcher.postMessage(activity2, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);

                                // Swaps the buffer into the field list and clears the buffer, then
                                // moves to the UI thread for refreshDone.
                                FileListDialog2.this.items.clear();
                                FileListDialog2.this.items.addAll(items);
                                items.clear();

                                ThreadUtils.runOnUi(activity2, () -> refreshDone(activity2));
                            } catch (Exception ignored) {
                            }
                        }
                    });
        } catch (Exception ignored) {
            // Pairs with the delayed progress message above when the scan cannot be started.
            MessageDispatcher.postMessage(activity2, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }
    }

    private void loadFileList(@NonNull AppCompatActivity activity2) {
        // The root directory comes from cacheType, and the whole list is built by scanning it.
        String rootPath = CachePaths.getTypeDirPath(activity2, cacheType, true);
        scanFiles(activity2, rootPath);
    }

    public void setupViews(@NonNull AppCompatActivity activity2, @NonNull StorageType type) {
        // The title depends on the type: CACHE shows the cache title and any other type shows the
        // book title. The title, close, toggle and delete views are null-checked; the RecyclerView
        // is not.
        TextView title = getContentView().findViewById(R.id.TvTitle);
        if (title != null) {
            ViewUtils.setTextResource(title, (type == StorageType.CACHE) ? R.string.cache_title : R.string.book_title);
        }

        ImageButton closeBtn = getContentView().findViewById(R.id.IBtnClose);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(this::onCloseClicked5);
        }

        // Row events go to FileItemCallback, which is given this dialog and the activity.
        FileItemCallback callback = new FileItemCallback(owner, activity2);

        RecyclerView listView = getContentView().findViewById(R.id.RvContent);
        // A single view-holder factory with the book item layout, and the list manager is keyed by
        // the tab value.
        listAdapter = new FileListManager(
                tab.getValue(), null, listView,
                Collections.singletonList(new FileViewHolderFactory(R.layout.recycle_book_item2)),
                callback);

        ImageButton expandBtn = getContentView().findViewById(R.id.iBtnToggle);
        if (expandBtn != null) {
            try {
                updateToggleIcon(activity2, gridMode);
                expandBtn.setOnClickListener(v -> onGridToggleClicked(activity2, v));
            } catch (Exception ignored) {
            }
        }

        // Sets tree mode with animation and filtering off, expands all rows to match the initial
        // gridMode of true, then requests a refresh before any scan data has arrived.
        listAdapter.setColumnSetting(this.tab.getValue());
        listAdapter.setTreeMode(true);
        listAdapter.setAnimateEnabled(false);
        listAdapter.setFilterActive(false);
        listAdapter.expandAll();
        listAdapter.requestRefresh();

        try {
            ImageButton deleteBtn = getContentView().findViewById(R.id.iBtnDelete);
            if (deleteBtn != null) {
                deleteBtn.setOnClickListener(this::onDeleteSelectedClicked);
            }
        } catch (Exception ignored) {
        }

        // On show, scrolls to the adapter's selected position whenever it is zero or greater.
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                if (listAdapter.getSelectedPosition() >= 0) {
                    try {
                        if (listAdapter != null) {
                            listAdapter.scrollTo(listAdapter.getSelectedPosition());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onDismiss() {
            }
        });

        // A cancel calls onDialogDismissed. The alert dialog is created only after all views and
        // listeners are wired.
        setCancelAction(this::onDialogDismissed).createAlertDialog();
        rebuild();
    }

    // Bridges for the row callbacks (FileItemCallback, FileMenuItemListener) of this package.

    static List<BookEntry> getItems(FileListDialog2 dialog) {
        // Returns the live list, not a copy, so changes made by callers alter what the delete code
        // indexes into.
        return dialog.items;
    }

    /**
     * Returns the live list manager, which is null only before setupViews has run.
     */
    static FileListManager getAdapter(FileListDialog2 dialog) {
        return dialog.listAdapter;
    }

    /**
     * Starts the folder picker and then the copy or move for the given entries. An empty list
     * returns before the picker opens.
     */
    static void pickFolderAndTransfer(FileListDialog2 dialog, AppCompatActivity activity, ScanAction type, List<BookEntry> items) {
        dialog.transferToFolder(activity, type, items);
    }

    /** One file: asks first on the file tab when the app setting says so, then deletes. */
    static void confirmRemoveSelected(FileListDialog2 dialog, List<BookEntry> items) {
        dialog.confirmAndDelete(items);
    }

    /** The listed files plus one: confirmed as a selection before they are deleted. */
    static void confirmRemoveItems(FileListDialog2 dialog, List<BookEntry> items) {
        // The selection prompt's OK button then leads into confirmAndDelete, so the file-tab
        // setting can add a second prompt.
        dialog.confirmDeleteFiles(items);
    }
}
