/*
 * Shows the bookmark list in a tree-mode list dialog, limited to the bookmarks under the first
 * segment of the given path when that path parses, with name and date sort buttons whose choice is
 * stored in settings. A long click on a non-folder entry records it as the selection and opens a
 * popup menu; delete and clear-all go through a yes/no confirmation, and the memo command opens a
 * memo edit. Each successful change sets dirty and calls refreshList, which reloads the list from
 * settings. On dismiss, dirty plus the bookmark tab being current posts a file-list reload
 * message.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SortField;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.settings3.MenuCommand;
import app.settings3.SortOrder;
import app.settings3.TabMenu;

import app.theme.ThemeStyle;

//북마크 목록을 보여주는 팝업 클래스
public class BookmarkDialog extends ListDialogBaseView {

    private static final ThemeStyle THEME = ThemeStyle.DARK;
    /**
     * Resolved once when the class loads and passed to the base constructor as this dialog's tab
     * id.
     */
    private static final int bookmarkTabId = TabMenu.MENU_TAB_BOOKMARK.getValue();

    //생성자
    public BookmarkDialog(final AppCompatActivity activity, String selectedPath, final ItemCallback itemCallback) {
        super(activity, bookmarkTabId, R.string.menu_tab_bookmark, THEME, true, true, itemCallback);

        //변수 초기화
        bookmarkKey = "";
        // The stored sort field is copied into the adapter at once, so the first load and the
        // button states agree.
        sortMode = MyApp.settings.getBookmarkSortField();
        adapter.sortType = sortMode;
        // If the path does not parse, bookmarkKey stays empty, which clearAllBookmarks treats as
        // clearing every bookmark.
        BookEntry ref = BookEntry.parse(selectedPath);
        if(ref != null) {
            bookmarkKey = StoragePaths.stripRootAlias(activity, ref.getFirstSegment());
        }

        // Either sort button may be missing from the layout, so each listener is attached only
        // when its view was found.
        try {
            final View sortToName = contentView.findViewById(R.id.sort_to_name);
            final View sortToDate = contentView.findViewById(R.id.sort_to_date);
            updateSortButtons(sortToName, sortToDate);
            if(sortToName != null) {
                sortToName.setOnClickListener(view -> sortByName(sortToName, sortToDate, activity, view));
            }
            if(sortToDate != null) {
                sortToDate.setOnClickListener(view -> sortByModifyDate(sortToName, sortToDate, activity, view));
            }
        } catch (Exception e) {
        }

        itemListener = new BookmarkLongClickListener(this, activity);
        // Dismissing posts a reload only when something changed and the bookmark tab is showing,
        // so the main list drops removed entries; otherwise nothing is sent.
        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onDismissed() {
                super.onDismissed();
                if(dirty && TabRefreshState.getCurrentTabType() == TabMenu.MENU_TAB_BOOKMARK) {
                    MyApp.settings.postMessage(AppMessage.WM_FILELIST_RELOAD.getValue());
                }
            }

            @Override
            public void onShown() {
                super.onShown();
                // The list loads on every show rather than in the constructor, so it reflects
                // bookmarks changed while the dialog was hidden.
                refreshList(activity);
            }
        });
    }

    /* 내부 전용 메소드(Private Methods) */

    private void showClearConfirm(final AppCompatActivity activity) {
        try {
            final String confirmMsg = ViewUtils.getString(activity, R.string.bookmark_delete_all_confirm);
            final AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
            builder.setMessage(confirmMsg).setPositiveButton(ViewUtils.getString(activity,R.string.yes), (dialog, which) -> clearAllBookmarks(activity, dialog, which)).setNegativeButton(ViewUtils.getString(activity,R.string.no), null);
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception e) {
        }
    }

    private void showDeleteConfirm(final AppCompatActivity activity) {
        try {
            final String confirmMsg = ViewUtils.getString(activity, R.string.bookmark_delete_confirm);
            final AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
            builder.setMessage(confirmMsg).setPositiveButton(ViewUtils.getString(activity,R.string.yes), (dialog, which) -> deleteBookmark(activity, dialog, which)).setNegativeButton(ViewUtils.getString(activity,R.string.no), null);
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception e) {
        }
    }

    /**
     * With an empty key every bookmark is cleared and updated is forced true; otherwise
     * clearBookmarksIn reports whether anything under the key was removed. The list is refreshed
     * in both cases, but the reload request and message only on change.
     */
    private void clearAllBookmarks(AppCompatActivity activity, DialogInterface dialog, int which) {
        try {
            boolean updated = false;
            if(bookmarkKey.isEmpty()) {
                MyApp.settings.clearBookmarks(activity, true);
                updated = true;
            } else {
                updated = MyApp.settings.clearBookmarksIn(activity, bookmarkKey, true);
            }
            if(updated) {
                dirty = true;
                TabRefreshState.requestBookmarkReload();
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.bookmark_basic_delete_all_done);
            }
            refreshList(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Runs after the user confirms. When a long click stored a parsed entry, it is removed
     * straight from the store's item list; otherwise removal goes through removeBookmark with
     * selectedPath. Either way, only a real removal sets dirty, requests a reload, shows the
     * message and refreshes.
     */
    private void deleteBookmark(AppCompatActivity activity, DialogInterface dialog, int which) {
        try {
            if(selectedBookmark != null) {
                //북마크 목록을 잠근 상태에서 선택 항목 제거
                final Lock lock = MyApp.settings.getBookmarkStore().lock();
                int index = -1;
                try {
                    // Matches with NameMode.ALL; a miss gives -1, so nothing is removed or saved.
                    index = FileListManager.indexOfFile(MyApp.settings.getBookmarkStore().getItems(), selectedBookmark, FileListManager.NameMode.ALL);
                    if(index >= 0) {
                        MyApp.settings.getBookmarkStore().getItems().remove(index);
                        MyApp.settings.saveBookmarks(activity);
                        dirty = true;
                    }
                } catch (Exception e) {
                } finally {
                    if(lock != null) {
                        MyApp.settings.getBookmarkStore().unlock(lock);
                    }
                }
                // Index is reused after the lock is released, so notification and refresh run
                // outside the locked section and only when an entry was removed.
                if(index >= 0) {
                    TabRefreshState.requestBookmarkReload();
                    MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.bookmark_delete_done);
                    refreshList(activity);
                }
            } else {
                boolean deleted = MyApp.settings.removeBookmark(activity, selectedPath, true);
                if(deleted) {
                    dirty = true;
                    TabRefreshState.requestBookmarkReload();
                    MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.SYSTEM, R.string.bookmark_delete_done);
                    refreshList(activity);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when name sort is already active. Otherwise it updates sortMode and the adapter
     * together, repaints the buttons, saves the choice to settings and reloads the list.
     */
    private void sortByName(View sortToName, View sortToDate, AppCompatActivity activity, View view) {
        try {
            if(sortMode != SortField.NAME) {
                sortMode = SortField.NAME;
                adapter.sortType = sortMode;
                updateSortButtons(sortToName, sortToDate);
                MyApp.settings.setBookmarkSortField(adapter.sortType);
                MyApp.settings.saveSettings(activity);
                refreshList(activity);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of sortByName for modify-date order, with the same no-op when already selected.
     */
    private void sortByModifyDate(View sortToName, View sortToDate, AppCompatActivity activity, View view) {
        try {
            if(sortMode != SortField.MODIFY_DATE) {
                sortMode = SortField.MODIFY_DATE;
                adapter.sortType = sortMode;
                updateSortButtons(sortToName, sortToDate);
                MyApp.settings.setBookmarkSortField(adapter.sortType);
                MyApp.settings.saveSettings(activity);
                refreshList(activity);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands selectedPath to TabRefreshState.renameDocument. On confirm it marks the dialog dirty,
     * raises the shared ItemViewHelper.reloadNeeded flag so other lists know to reload, and
     * refreshes this one.
     */
    private void showMemoDialog(AppCompatActivity activity) {
        try {
            TabRefreshState.renameDocument(activity, selectedPath, new MemoDialog.Listener() {
                @Override
                public void onConfirm(MemoDialog dialog, String editedInfo) {
                    dirty = true;
                    ItemViewHelper.reloadNeeded = true;
                    refreshList(activity);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Puts the adapter in tree mode with subfolders expanded and animation off before loading.
     * Bookmarks for bookmarkKey are fetched by adapter.sortType and sorted again by sortMode; the
     * sort handlers keep both equal.
     */
    private void refreshList(AppCompatActivity activity) {
        try {
            updateToggle(activity);
            adapter.setTreeMode(true);
            adapter.setExpandSubfolders(true);
            adapter.setAnimateEnabled(false);
            adapter.setEnabled(false);
            final List<BookEntry> items = MyApp.settings.loadBookmarks(activity, bookmarkKey, adapter.sortType);
            MyApp.settings.sortBookmarks(activity, items, sortMode);
            // SortOrder.NONE keeps the order just produced; when reloadList returns true, every
            // node is expanded using the reversed flag.
            boolean shouldExpandAll = ItemViewHelper.reloadList(activity, adapter, items, SortOrder.NONE);
            if(shouldExpandAll) {
                adapter.setExpandAll(reversed);
            }
        } catch (Exception e) {
        }
    }

    /* 보호 메소드(Protected Methods) */

    protected void updateSortButtons(View sortToName, View sortToDate) {
        // Exactly one button is selected: any mode other than NAME lights the date button.
        ViewUtils.setSelectedState(sortToName, sortMode == SortField.NAME);
        ViewUtils.setSelectedState(sortToDate, sortMode != SortField.NAME);
    }

    /* 내부 멤버 변수 */

    private String bookmarkKey = "";
    /**
     * Mirrored in adapter.sortType by the constructor and both sort handlers.
     */
    private SortField sortMode = SortField.NAME;
    /**
     * Set only by a long click on a non-folder entry and cleared at the start of every long click,
     * so a stale selection cannot reach deleteBookmark.
     */
    private BookEntry selectedBookmark = null;
    private boolean dirty = false; //북마크 변경 여부

    //////////////////////////////////////////////////////////////////////////////////////////
    // 내부 전용 클래스

    class BookmarkLongClickListener extends ItemClickListener {
        /**
         * Keeps an explicit reference to the dialog and activity, which the nested menu listener
         * reaches through owner.owner and owner.activity.
         */
        BookmarkLongClickListener(BookmarkDialog owner, AppCompatActivity activity) {
            super();
            this.owner = owner;
            this.activity = activity;
        }

        @Override
        public boolean onItemClick(FileListManager manager, View view, String fileName, int position, long id) {
            try {
                owner.selectedPath = "";
                owner.selectedBookmark = null;
                if(manager == null) {
                    return false;
                }
                BookEntry ref = BookEntry.parse(fileName);
                if(ref == null) {
                    return false;
                }
                // The folder check asks the file system through FileValidator on the parsed path.
                final boolean isFolder = new FileValidator(activity, ref.getPath()).isDirectory();
                final String fullPath = ref.getPath();
                if(!isFolder) {
                    owner.selectedBookmark = ref;
                    // The raw click name becomes selectedPath, falling back to the parsed path
                    // when that name is null or empty.
                    owner.selectedPath = fileName;
                    if(fileName == null || fileName.isEmpty()) {
                        owner.selectedPath = fullPath;
                    }

                    // codes and labels are parallel lists: popup row i runs codes.get(i), so both
                    // must be added in the same order.
                    final List<MenuCommand> codes = new ArrayList<>();
                    final List<String> labels = new ArrayList<>();
                    codes.add(MenuCommand.MENU_ID_BOOKMARK_DEL);
                    labels.add(ViewUtils.getString(owner.getActivity(), R.string.bookmark_delete));
                    codes.add(MenuCommand.MENU_ID_BOOKMARK_CLEAR);
                    labels.add(ViewUtils.getString(owner.getActivity(), R.string.bookmark_basic_delete_all));
                    codes.add(MenuCommand.MENU_ID_BOOKMARK_MEMO);
                    labels.add(ViewUtils.getString(owner.getActivity(), R.string.bookmark_memo));

                    ViewUtils.showPopupMenu(view, labels, new BookmarkMenuListener(this, codes));
                }
            } catch (Exception e) {
            }
            return true;
        }

        final BookmarkDialog owner;
        final AppCompatActivity activity;

        private class BookmarkMenuListener extends ViewUtils.SelectionCallback {
            BookmarkMenuListener(BookmarkLongClickListener owner, List<MenuCommand> codes) {
                super();
                this.owner = owner;
                this.codes = codes;
            }
            @Override
            public boolean onSelected(int index) {
                try {
                    // An index outside codes throws, is caught, and still returns true.
                    final MenuCommand cmd = codes.get(index);
                    switch(cmd) {
                        case MENU_ID_BOOKMARK_DEL: {
                            owner.owner.showDeleteConfirm(owner.activity);
                            break;
                        }
                        case MENU_ID_BOOKMARK_CLEAR: {
                            owner.owner.showClearConfirm(owner.activity);
                            break;
                        }
                        case MENU_ID_BOOKMARK_MEMO: {
                            owner.owner.showMemoDialog(owner.activity);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            }
            private final BookmarkLongClickListener owner;
            private final List<MenuCommand> codes;
        }
    }
}
