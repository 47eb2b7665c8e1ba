/*
 * Holds app-wide tab state for the file browser: the tab pager adapter and a per-tab list of
 * RefreshType flags telling each tab whether it needs reloading. The flag list is indexed by
 * TabMenu value and starts with every slot set to RELOAD; setFlag keeps the stored flag unless the
 * new one ranks at least as high, while the requestXReload helpers overwrite it. saveDocument and
 * renameDocument build a bookmark from a parsed path, optionally let the user edit its memo in a
 * MemoDialog, store it through MyApp and pass the memo to the caller's listener. getCurrentPath
 * walks a chain of fallbacks so it can still return a folder when no tab is available.
 */
package app.viewer;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.BookEntry;
import app.filelist.FileListPage;
import app.filelist.RefreshType;
import app.filelist.TabPagerAdapter;
import app.remote.ContextHolder;
import app.remote.StoragePaths;
import app.settings3.LogLevel;
import app.settings3.TabMenu;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.MemoDialog;

import hangul.HtmlTextUtils;

import java.util.ArrayList;

public abstract class TabRefreshState {
    /**
     * Raw list of RefreshType values indexed by TabMenu.getValue(); filled lazily by ensureFlags.
     */
    public static final ArrayList tabRefreshFlags = new ArrayList();
    public static TabPagerAdapter tabHost = null;

    /**
     * Stores a bookmark for originalPath with the scroll position as page floor and the zoom level
     * in the compressed-size field. In silent mode it is added at once and commitListener receives
     * a null dialog and the existing memo; otherwise a MemoDialog lets the user edit the memo
     * first, and cancelling saves nothing and does not call commitListener.
     */
    public static void saveDocument(final AppCompatActivity activity, final String originalPath, final int scrollPosition, final int zoomLevel, final String existingTitle, final MemoDialog.Listener commitListener, boolean silent) {
        try {
            BookEntry bookFile = BookEntry.parse(originalPath);
            if (bookFile == null) {
                return;
            }

            String title = existingTitle;
            // An empty title falls back to the one stored in the path.
            if (title.isEmpty()) {
                title = bookFile.getTitle();
            }
            String comment = bookFile.getAuthor();

            // The bookmark path string is built before the dialog; a memo entered later is set on
            // bookFile and the path is rebuilt from it when saving.
            String path = bookFile
                    .setPageFloor(scrollPosition)
                    .setCompressedSize(zoomLevel)
                    .setTitle(title)
                    .setAuthor(comment)
                    .toString();

            if (silent) {
                MyApp.instance.getFileOpener().addWithLock(activity, path, title, true);
                MessageDispatcher.showLevelResourceFlagged(activity.getApplicationContext(), LogLevel.NORMAL, 2131821546, true);
                commitListener.onConfirm(null, comment);
            } else {
                final String finalTitle = title;
                MemoDialog.Listener listener = new MemoDialog.Listener() {
                    @Override
                    public void onCancel(MemoDialog dialog) {
                    }

                    @Override
                    public void onConfirm(MemoDialog dialog, String inputText) {
                        try {
                            // Newlines are stored as pipes in the bookmark string and turned back
                            // into newlines for the listener.
                            inputText = HtmlTextUtils.newlinesToPipes(inputText);
                            bookFile.setAuthor(inputText);
                            MyApp.instance.getFileOpener().addWithLock(activity, bookFile.toString(), finalTitle, true);
                            MessageDispatcher.showLevelResourceFlagged(activity.getApplicationContext(), LogLevel.NORMAL, 2131821546, true);
                            commitListener.onConfirm(dialog, HtmlTextUtils.pipesToNewlines(inputText));
                        } catch (Exception e) {
                        }
                    }
                };
                new MemoDialog(activity, 2131822529, title, comment, listener).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets the user edit the memo of an existing bookmark and writes it back with updateBookmark
     * rather than adding a new entry.
     */
    public static void renameDocument(final AppCompatActivity activity, final String originalPath, final MemoDialog.Listener commitListener) {
        try {
            final BookEntry bookFile = BookEntry.parse(originalPath);
            if (bookFile == null) {
                return;
            }

            // Pipes in the stored text are shown as newlines in the dialog.
            String title = HtmlTextUtils.pipesToNewlines(bookFile.getTitle());
            String comment = HtmlTextUtils.pipesToNewlines(bookFile.getAuthor());

            BookEntry existing = MyApp.instance.getFileOpener().getBookmarkCopy(originalPath, true);
            // When the store holds a copy, its fields replace the parsed ones, except the first
            // segment taken from originalPath and any non-empty title or memo parsed from it.
            if (existing != null) {
                String firstSegment = bookFile.getFirstSegment();
                bookFile.copyFrom(existing);
                bookFile.setSegment(0, firstSegment);
                if (!title.isEmpty()) {
                    bookFile.setTitle(title);
                }
                if (!comment.isEmpty()) {
                    bookFile.setAuthor(comment);
                }
            }

            new MemoDialog(activity, 2131822530, title, comment, new MemoDialog.Listener() {
                @Override
                public void onCancel(MemoDialog dialog) {
                }

                @Override
                public void onConfirm(MemoDialog dialog, String text) {
                    try {
                        text = HtmlTextUtils.newlinesToPipes(text);
                        bookFile.setAuthor(text);
                        MyApp.instance.updateBookmark(activity, bookFile.toString(), true);
                        MessageDispatcher.showLevelResourceFlagged(activity.getApplicationContext(), LogLevel.NORMAL, 2131821546, true);
                        commitListener.onConfirm(dialog, HtmlTextUtils.pipesToNewlines(text));
                    } catch (Exception e) {
                    }
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    public static TabPagerAdapter getTabHost() {
        return tabHost;
    }

    /**
     * Falls back in order: the app's current folder, the file tab's currentPath, that tab
     * adapter's path, the default path, then the internal storage root.
     */
    public static String getCurrentPath() {
        String path = MyApp.instance.currentFolder;
        if (path == null || path.isEmpty()) {
            try {
                FileListPage tab = getTabView(TabMenu.MENU_TAB_FILE);
                // The assignment inside the test takes the tab's currentPath; the adapter is asked
                // only when that is empty.
                if (tab != null && ((path = tab.currentPath) == null || path.isEmpty())) {
                    path = tab.getAdapter().getCurrentPath();
                }
            } catch (Exception e) {
            }
        }
        if (path == null || path.isEmpty()) {
            path = MyApp.instance.getDefaultPath(ContextHolder.getContext());
        }
        if (path == null || path.isEmpty()) {
            path = StoragePaths.getInternalRootPath(ContextHolder.getContext());
        }
        return path;
    }

    /**
     * Null when there is no tab host or the lookup throws.
     */
    public static FileListPage getCurrentTabView() {
        try {
            return getTabHost().getTabOrNull(getCurrentTabIndex());
        } catch (Exception e) {
            return null;
        }
    }

    public static FileListPage getTabView(TabMenu menu) {
        try {
            return getTabHost().getTabOrNull(menu.getValue());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 when there is no tab host or it throws.
     */
    public static int getCurrentTabIndex() {
        if (tabHost == null) {
            return 0;
        }
        try {
            return tabHost.getSelectedPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public static TabMenu getCurrentTabType() {
        int index = getCurrentTabIndex();
        return TabMenu.fromValue(index);
    }

    /**
     * Ten slots, each RELOAD, so every tab reloads on its first check; filled only while the list
     * is empty.
     */
    public static void ensureFlags() {
        if (tabRefreshFlags.isEmpty()) {
            for (int i = 0; i < 10; i++) {
                tabRefreshFlags.add(RefreshType.RELOAD);
            }
        }
    }

    public static boolean needsReload(TabMenu menu) {
        RefreshType flag = getFlag(menu);
        // True only for the three reload kinds.
        return flag == RefreshType.RELOAD || flag == RefreshType.FORCE_INVALIDATE || flag == RefreshType.PATH_INVALIDATE;
    }

    public static RefreshType getFlag() {
        return getFlag(getCurrentTabType());
    }

    /**
     * NONE when the menu value has no slot or the lookup throws.
     */
    public static RefreshType getFlag(TabMenu menu) {
        try {
            ensureFlags();
            return (RefreshType) tabRefreshFlags.get(menu.getValue());
        } catch (Exception e) {
            return RefreshType.NONE;
        }
    }

    public static void setFlag(TabMenu menu, RefreshType flag) {
        // NONE always overwrites; any other flag goes through the rank check.
        setFlagChecked(menu, flag, flag != RefreshType.NONE);
    }

    public static void setFlagChecked(TabMenu menu, RefreshType flag, boolean checkOrdinal) {
        try {
            ensureFlags();
            // A flag whose index is lower than the stored one is dropped, so a weaker request
            // cannot replace a stronger pending one.
            if (checkOrdinal && flag.getIndex() < getFlag(menu).getIndex()) {
                return;
            }
            tabRefreshFlags.set(menu.getValue(), flag);
        } catch (Exception ignored) {
        }
    }

    public static void requestBookmarkReload() {
        // Forced: RELOAD is stored whatever flag is pending, as in the other requestXReload
        // helpers.
        setFlagChecked(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD, false);
    }

    public static void requestFavorReload() {
        setFlagChecked(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD, false);
    }

    public static void requestFileReload() {
        setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.RELOAD, false);
    }

    public static void requestHistoryAndFileReload() {
        setFlagChecked(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD, false);
        setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.RELOAD, false);
    }

    public static void requestReloadForPath(Context context, String path) {
        // History is always marked; favourites and bookmarks only when their stores contain the
        // path.
        setFlagChecked(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD, false);
        if (path != null && !path.isEmpty()) {
            if (MyApp.instance.getFileStore().indexOf(context, path) >= 0) {
                setFlagChecked(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD, false);
            }
            if (MyApp.instance.getFileOpener().indexOf(context, path) >= 0) {
                setFlagChecked(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD, false);
            }
        }
    }

    public static void setTabHost(TabPagerAdapter adapter) {
        tabHost = adapter;
    }

    public static void refreshTab(TabMenu menu) {
        try {
            FileListPage tabView = getTabView(menu);
            // Only a tab that exists is refreshed; otherwise nothing happens.
            if (tabView != null) {
                tabView.getAdapter().refreshData(true);
            }
        } catch (Exception e) {
        }
    }

    public static void updateTabPath(TabMenu menu, String path) {
        if (path != null && !path.isEmpty()) {
            try {
                FileListPage tabView = getTabView(menu);
                if (tabView != null) {
                    tabView.getAdapter().focusPath(path, false);
                    // The bookmark tab also has its view updated after the path is focused.
                    if (menu == TabMenu.MENU_TAB_BOOKMARK) {
                        tabView.getAdapter().updateView();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void requestReload(TabMenu menu) {
        // Unlike the requestXReload helpers, this goes through setFlag and its rank check.
        setFlag(menu, RefreshType.RELOAD);
    }

    public static void reloadFileTab() {
        // Same effect as requestFileReload: a forced RELOAD on the file tab.
        requestFileReload();
    }
}
