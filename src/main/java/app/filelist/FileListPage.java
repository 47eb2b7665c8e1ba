package app.filelist;

import picker.PickerType;
import picker.DialogAdapter;

import app.settings.SinglePagedMenuPanel;

import app.prefs.SynchronizedStore;
import app.catalog.BookEntry;
import app.catalog.FileType;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.FileDialog;
import com.alvario.easyview.recyclerview.FileListController;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.alvario.easyview.recyclerview.PositionedItem;
import com.alvario.easyview.recyclerview.ToolbarAdapter;
import com.alvario.easyview.ezview.DocumentOpener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.remote.IntentLauncher;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.viewer.PreviewCache;
import app.viewer.AppController;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;
import app.viewer.FileOps;
import app.viewer.PendingValueHolder;

import app.settings3.FileKind;
import app.settings3.FileFinishAction;
import app.settings3.RestoreMode;
import app.settings3.FontSize;
import app.settings3.StartView;
import app.settings3.FileInfo;
import app.settings3.AppMessage;
import app.settings3.TabMenu;
import app.settings3.LayoutItem;
import app.settings3.LogLevel;

import app.browse.list.ItemViewHelper;
import app.dropbox.FileTaskManager;
import app.filelist.FavoriteFilter;
import app.filelist.RefreshType;
import app.filelist.TabPagerAdapter;

import storage.TreeDocument;

/**
 * Base page for one tab of the file list; subclasses supply tab-specific behavior, and the host
 * supplies the activity, the message handler and the result and close hooks.
 */
public abstract class FileListPage {

    /**
     * Hooks into the hosting screen. Only getActivity and getHandler must be implemented; the rest
     * default to doing nothing or returning null.
     */
    public static abstract class HostCallbacks {
        public abstract AppCompatActivity getActivity();
        public abstract Handler getHandler();
        public void onResult(boolean resumeOnClose, String logPath) {}
        public void onClose() {}
        public IntentLauncher createOptions() { return null; }
    }

    /**
     * These three arrays are parallel and indexed together, so any change to one must keep the
     * same length and order in the other two.
     */
    public final int[] favTabIds = {2131297464, 2131297466, 2131297462, 2131297460};
    public final int[] altIconIds = {2131297463, 2131297465, 2131297461, 2131297459};
    public final int[] favIds = {2131297441, 2131297443, 2131297440, 2131297439};
    protected final BackgroundTask folderCache = new BackgroundTask();
    protected final BackgroundTask backgroundQueue = new BackgroundTask();
    protected final BackgroundTask saveTaskQueue = new BackgroundTask();
    private final List items = new ArrayList();
    public boolean clickBlocked = false;
    public boolean gridAllowed = true;
    public boolean refreshPending = false;
    public boolean dialogOpen = false;
    public String currentFilter = "";
    protected final SynchronizedStore pathHistory = new SynchronizedStore();
    public boolean enabled = true;
    public String currentPath = "";
    protected long lastUpdateTime = 0;
    protected String filterText = "";
    protected boolean paused = false;
    protected FavoriteFilter favFilter;
    protected LayoutMode layoutMode = LayoutMode.VERT;
    protected FileListPage owner;

    /**
     * Static, so the flag is shared by every page instance rather than kept per tab.
     */
    private static boolean busy = false;
    private int tabIndex = 0;
    private ViewPager2 pager = null;
    private TabPagerAdapter adapter2 = null;
    private FileListController listAdapter = null;
    private TextView emptyText = null;
    private FileListManager adapter = null;
    private FastScrollRecyclerView recyclerView = null;
    private View rootView = null;
    private View fabView = null;
    private View fileTabView = null;
    private View emptyView = null;
    private View progressView = null;
    private View bottomBar = null;
    private View bottomBarView = null;
    private ViewGroup contentLayout = null;
    private ViewGroup rightContainer = null;
    private FontSize gridMode;
    private PreviewCache.Callback bookmarkSource = null;
    private FileTaskManager.TaskListener dialogCallback = null;
    private String pendingPath;
    private String pendingPath2;
    private SinglePagedMenuPanel menuPanel;
    private final HostCallbacks host;

    /**
     * Order matters here: fields are reset first, setTabIndex runs before the layout and grid
     * settings are applied, and the reload request comes last so it sees the final configuration.
     */
    public FileListPage(HostCallbacks host, int tabIndex, boolean gridAllowed, FontSize gridMode, LayoutMode layoutMode) {
        this.pendingPath = "";
        this.bookmarkSource = null;
        this.menuPanel = null;
        this.pendingPath2 = null;
        this.dialogCallback = null;
        this.favFilter = FavoriteFilter.favAll;
        // This default is overwritten a few lines below by the gridMode argument; it only covers
        // calls made before that assignment.
        this.gridMode = AppController.defaultImageConfig;
        this.owner = this;
        this.host = host;
        this.gridAllowed = gridAllowed;
        setTabIndex(tabIndex);
        this.gridMode = gridMode;
        // setLayoutMode runs only when the requested mode differs from the VERT default, so a page
        // built in VERT mode skips that work.
        if (this.layoutMode != layoutMode) {
            this.layoutMode = layoutMode;
            setLayoutMode(layoutMode, true);
        }
        applyTabParams(this.gridMode, false);
        requestRefresh(RefreshType.RELOAD);
    }

    private void showNewFolderDialog(final String parentPath) {
        try {
            // The dialog is seeded with the parent of parentPath, not with parentPath itself.
            final String entryName = ViewUtils.getParentPath(parentPath);
            FileDialog dialog = new FileDialog(getActivity(), PickerType.ffFolder, entryName, true, new DialogAdapter() {
                @Override // picker.DialogAdapter
                public void onCancel(DialogInterface dialogInterface) {
                    onRefreshClick(getButtonBar());
                }

                @Override // picker.DialogAdapter
                public boolean onConfirm(DialogInterface dialogInterface, String name) {
                    try {
                        MyApp.app.hideProgress();
                        BookEntry entry = BookEntry.parse(name);
                        if (entry == null) {
                            return false;
                        }
                        String newFolder = ViewUtils.normalizePath(entry.getFirstSegment());
                        if (newFolder.isEmpty() || StoragePaths.isNamedVolumePath(getActivity(), newFolder)) {
                            return false;
                        }
                        callOpenDialog(FileListPage.this, getActivity(), parentPath, newFolder);
                        return true;
                    } catch (Exception e) {
                        return false;
                    } finally {
                        onRefreshClick(getButtonBar());
                    }
                }
            });
            dialog.dismissDialog();
        } catch (Exception ignored) {
        }
    }

    private static void setupPopupMenu(PopupMenu popupMenu) {
    }

    // Opens a file in the viewer, or moves the file tab into the selected folder.
    private void openPath(FileListManager adapter, int position, String fullPath, BookEntry entry, boolean opened, boolean closeOnFinish) {
        String currentPath;
        try {
            TabMenu fromTab = getCurrentTab();

            boolean usedZip = false;
            // Entries reached from tabs other than the file and find tabs are resolved through the
            // app first. If that resolution returns null, the original entry and fullPath are
            // kept.
            if (fromTab != TabMenu.MENU_TAB_FILE && fromTab != TabMenu.MENU_TAB_FIND
                    && !StoragePaths.isNamedVolumePath(getActivity(), entry.getFirstSegment())) {
                BookEntry parsed = entry;
                entry = MyApp.app.resolveFileEntry(getActivity(), parsed);
                if (entry != null) {
                    currentPath = entry.toString();
                } else {
                    currentPath = fullPath;
                    entry = parsed;
                }
            } else {
                currentPath = fullPath;
            }
            String opaquePath = entry.toString();
            // Recorded before branching, so the history always reflects the path as resolved here
            // and not any page-adjusted form chosen later.
            MyApp.app.previousFile = currentPath;

            if (fromTab == TabMenu.MENU_TAB_FILE) {
                try {
                    ItemViewHelper.rememberPosition(adapter, MyApp.app.currentFolder);
                } catch (Exception ignored) {
                }
            }

            if (fromTab == TabMenu.MENU_TAB_FILE) {
                PendingValueHolder.setPendingText(MyApp.app.previousFile);
            }

            adapter.setFocusIndex(position);

            if (!closeOnFinish && fromTab == TabMenu.MENU_TAB_FILE) {
                adapter.setCurrentPath(getActivity(), opaquePath);
            }

            // ZIP handling applies only in the file tab and only when the zip open type is not
            // OPEN. When the first segment matches the actual directory, the archive is browsed as
            // a folder: closeOnFinish is cleared, so control falls through to navigation instead
            // of opening the viewer.
            if (MyApp.app.getZipOpenType() != StartView.OPEN && fromTab == TabMenu.MENU_TAB_FILE
                    && !StoragePaths.isNamedVolumePath(getActivity(), opaquePath)) {
                entry.reparse(opaquePath);
                entry.setVisible(closeOnFinish);
                FileType firstType = FileType.typeOfViewable(entry.getFirstSegment());
                String firstSegment = entry.getFirstSegment();
                String actualDir = entry.getActualDirectory(false);
                if (firstType == FileType.ZIP) {
                    if (firstSegment.equalsIgnoreCase(actualDir)) {
                        currentPath = opaquePath;
                        closeOnFinish = false;
                    }
                    usedZip = true;
                }
            }

            // The viewer branch. Plain text files go to the system opener and skip all tab
            // refreshes. Every other type reloads the history tab, plus the current, favorite and
            // bookmark tabs where they apply, before the viewer opens.
            if (closeOnFinish) {
                if (FileType.isPlainText(entry.getFirstSegment())) {
                    ViewUtils.openFile(getActivity(), entry.getFirstSegment());
                    return;
                }
                TabMenu historyTab = TabMenu.MENU_TAB_HISTORY;
                RefreshType refreshType = RefreshType.RELOAD;
                applyItemOption(historyTab.getValue(), refreshType);
                if (fromTab != TabMenu.MENU_TAB_FILE) {
                    applyItemOption(getCurrentTabIndex(), refreshType);
                }
                if (MyApp.app.getFavorites().findFavorite(getActivity(), currentPath) >= 0) {
                    applyItemOption(TabMenu.MENU_TAB_FAVOR.getValue(), refreshType);
                }
                if (MyApp.app.getBookmarks().findBookmark(getActivity(), currentPath) >= 0) {
                    applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), refreshType);
                }
                // The tabs are still marked for reload even when clicks are blocked; only the
                // actual open is skipped.
                if (clickBlocked) {
                    return;
                }
                boolean resolvePosition = false;
                if (fromTab != TabMenu.MENU_TAB_FILE
                        && fromTab != TabMenu.MENU_TAB_HISTORY
                        && fromTab != TabMenu.MENU_TAB_FAVOR) {
                    if (fromTab == TabMenu.MENU_TAB_BOOKMARK) {
                        if (opened) {
                            // A page floor of -1 opens the bookmarked file at its first segment
                            // without a page. When the bookmark was not already opened and the
                            // entry is a PDF, the saved page floor is appended as an extra segment
                            // so the viewer jumps to that page.
                            entry.setPageFloor(-1);
                            entry.setVisible(closeOnFinish);
                            currentPath = entry.getFirstSegment();
                        } else {
                            if (FileType.typeOfName(entry.getLastName()) == FileType.PDF) {
                                List segments = entry.getSegments();
                                if (!segments.isEmpty() && FileType.typeOfName((String) segments.get(segments.size() - 1)) == FileType.PDF) {
                                    segments.add(String.valueOf(entry.getPageFloor()));
                                }
                            }
                            entry.setVisible(closeOnFinish);
                            currentPath = entry.toString();
                        }
                        // This branch sets skipNext to true, while the reset-confirm path further
                        // down sets it back to false.
                        SyncManager.skipNext = true;
                    }
                } else {
                    if (fromTab == TabMenu.MENU_TAB_FILE) {
                        if (usedZip) {
                            // A page floor of -6 marks an entry that was opened from inside a ZIP
                            // in the file tab. Both ZIP branches set the same value.
                            entry.setPageFloor(-6);
                            entry.setVisible(closeOnFinish);
                            currentPath = entry.toString();
                        }
                    } else if (fromTab == TabMenu.MENU_TAB_HISTORY) {
                        currentPath = entry.getFirstSegment();
                    }
                    AppController app = MyApp.app;
                    app.currentFile = currentPath;
                    app.setPrevPath(currentPath);
                    if (MyApp.app.isFilePosNoSave()) {
                        entry.reparse(currentPath);
                        entry.setVisible(closeOnFinish);
                        if (FileType.typeOfViewable(entry.getEntryName(false)) != FileType.IMAGE && !usedZip) {
                            currentPath = entry.getFirstSegment();
                        }
                    } else {
                        boolean openImmediately;
                        // For starred entries with the RESET finish action, a confirmation dialog
                        // replaces the open. Images never take this path.
                        if (entry.isStarred() && MyApp.app.getFinishAction() == FileFinishAction.RESET) {
                            openImmediately = true;
                        } else {
                            openImmediately = false;
                        }
                        if (openImmediately && FileType.typeOfViewable(entry.getFirstSegment()) == FileType.IMAGE) {
                            openImmediately = false;
                        }
                        if (openImmediately) {
                            AppController appx = MyApp.app;
                            appx.currentFile = currentPath;
                            appx.setPrevPath(currentPath);
                            SyncManager.skipNext = false;
                            ThreadUtils.runOnUi(getActivity(), () -> showResetConfirm());
                            return;
                        }
                        if (usedZip && fromTab == TabMenu.MENU_TAB_FILE) {
                            entry.setPageFloor(-6);
                            entry.setVisible(closeOnFinish);
                            currentPath = entry.toString();
                        } else {
                            currentPath = entry.getFirstSegment();
                            if (fromTab == TabMenu.MENU_TAB_FILE || fromTab == TabMenu.MENU_TAB_FAVOR) {
                                resolvePosition = true;
                            }
                        }
                    }
                }
                // Only the file and favorite tabs get here. The resolved entry takes the saved
                // reading position, but its first segment is forced back to the original so the
                // file path itself does not change.
                if (resolvePosition) {
                    // Take the saved position of the file into the path that is opened.
                    boolean restore = MyApp.app.getRestoreMode() != RestoreMode.NONE;
                    FileInfo info = MyApp.app.resolveFileInfo(getActivity(), entry, true, false, restore, true);
                    if (info != null) {
                        BookEntry resolved = info.entry;
                        if (resolved != null) {
                            resolved.setSegment(0, entry.getFirstSegment());
                            currentPath = info.entry.toString();
                        }
                    }
                }
                AppController appx = MyApp.app;
                appx.currentFile = currentPath;
                appx.setPrevPath(currentPath);
                TabRefreshState.requestReload(historyTab);
                TabRefreshState.updateTabPath(TabMenu.MENU_TAB_FILE, currentPath);
                // The history reload and the file tab path are updated before openDocument, so
                // both are already current when the viewer's listener fires.
                FileOps.getCacheManager().openDocument(getActivity(), getHandler(), createOpenListener(), currentPath, FileKind.AUTO, false);
                return;
            }
            // Navigation branch: the selected entry is treated as a folder to move the file tab
            // into, and the preview cache is dropped first.
            ItemViewHelper.reloadNeeded = true;
            PreviewCache.clear();
            // External storage folders need read and write grants on their tree URI.
            // takePersistableUriPermission keeps access across restarts. A failure to grant is
            // ignored, and navigation continues anyway.
            if (StoragePaths.isExternalPath(entry.getFirstSegment())) {
                String firstSegment = ViewUtils.normalizePath(entry.getFirstSegment());
                String contentUri = StoragePaths.toContentUri(getActivity(), firstSegment, false);
                if (!contentUri.isEmpty()) {
                    Uri open = Uri.parse(contentUri);
                    if (open != null) {
                        TreeDocument openDir = TreeDocument.fromTreeUri(getActivity(), open);
                        // A tree that cannot be opened aborts the navigation with no refresh.
                        if (openDir == null) {
                            return;
                        }
                        try {
                            Uri dirUri = openDir.getUri();
                            getActivity().grantUriPermission(getActivity().getPackageName(), dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (getActivity().getContentResolver() != null) {
                                getActivity().getContentResolver().takePersistableUriPermission(dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // The old and new folders are compared by their joined segments, ignoring case. The
            // focus index is reset only when the folder really changes, so reopening the same
            // folder keeps the selection.
            BookEntry currentEntry = new BookEntry();
            currentEntry.reparse(MyApp.app.currentFolder);
            String oldFolder = currentEntry.joinSegments("/", false, false);
            currentEntry.reparse(currentPath);
            String newFolder = currentEntry.joinSegments("/", false, false);
            MyApp.app.currentFolder = currentPath;
            TabRefreshState.updateTabPath(TabMenu.MENU_TAB_FILE, currentPath);
            TabRefreshState.setFlagChecked(getCurrentTab(), RefreshType.INVALIDATE, true);
            if (!oldFolder.equalsIgnoreCase(newFolder)) {
                adapter.setFocusIndex(-1);
            }
            adapter.addPendingPaths(ItemViewHelper.buildItemListWith(getActivity(), adapter, MyApp.app.getListOptions(getActivity())));
            // From any other tab, the file tab is only invalidated and a message is posted for it
            // to take over; this page does not navigate itself.
            if (fromTab != TabMenu.MENU_TAB_FILE) {
                TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
                ViewUtils.sendMessage(getHandler(), AppMessage.WM_TAB_FILE.getValue());
                return;
            }
            DocumentOpener.getInstance().setCurrentPath(getActivity(), currentEntry.getFirstSegment());
            DocumentOpener.getInstance().clearChanged();
            TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
            navigateTo(currentPath, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only after confirmation. The file tab deletes on disk in the background and updates the
     * list in onComplete. The bookmark tab removes bookmarks, and every other tab just clears its
     * selection.
     */
    private void deleteItems(final List list) {
        try {
            ViewUtils.hideKeyboard(getActivity());
            getAdapter().scheduleScrollToCurrent(true);
            // An empty list still hides the keyboard and schedules the scroll before returning.
            if (list.isEmpty()) {
                return;
            }
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                TabRefreshState.requestFileReload();
                FileOps.getCacheManager().deleteFiles(getActivity(), getHandler(), new FileTaskManager.TaskListener() {
                    @Override // app.dropbox.FileTaskManager.TaskListener
                    public boolean isEnabled() {
                        return true;
                    }

                    @Override // app.dropbox.FileTaskManager.TaskListener
                    public void onError(AppCompatActivity activity, int i) {
                        // On error the list is reloaded but the original items are not applied, so
                        // the view is rebuilt from what is actually left on disk.
                        super.onError(activity, i);
                        MyApp.app.hideProgress();
                        MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, i);
                        reload();
                    }

                    @Override // app.dropbox.FileTaskManager.TaskListener
                    public void onComplete(AppCompatActivity activity, String str, List list2, int i, int i2) {
                        MyApp.app.hideProgress();
                        callApplyList(FileListPage.this, list);
                        reload();
                    }
                }, ViewUtils.toPathList(list));
                return;
            }
            MyApp.app.hideProgress();
            if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
                removeBookmarks(list);
            } else {
                clearSelectedItems(list);
            }
            canRefreshTab();
        } catch (Exception ignored) {
        }
    }

    private void addFavorite(String input, String note, boolean showToolbarAndPreview) {
        try {
            BookEntry entry = BookEntry.parse(input);
            if (entry == null) {
                return;
            }
            // When the flag is set, the parent folder of the first segment is stored as the
            // favorite instead of the entry itself.
            if (showToolbarAndPreview) {
                entry = BookEntry.parse(ViewUtils.normalizePath(ViewUtils.getParentPath(entry.getFirstSegment())));
                if (entry == null) {
                    return;
                }
            }
            // The entry is loaded and stored in its hidden form with the note attached; a change
            // to this string form changes how favorites are looked up later.
            entry.setHidden(true);
            entry.setNote(note);
            String opaqueEntry = entry.toString();
            MyApp.app.loadList(getActivity(), opaqueEntry, false, false);
            MyApp.app.getFavorites().putFavorite(getActivity(), opaqueEntry, note, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821577);
            TabMenu tab = TabMenu.MENU_TAB_FAVOR;
            applyItemOption(tab.getValue(), RefreshType.RELOAD);
            // The favorite tab is always marked for reload, but it is refreshed immediately only
            // when it is the visible tab.
            if (getCurrentTab() == tab) {
                canRefreshTab();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every matching bookmark is removed, so a duplicate entry in the list or in the bookmarks is
     * fully cleared. Items are found again after each removal because removing shifts the indices.
     * The list is locked for the whole loop and save, and the finally block unlocks it even if
     * that fails.
     */
    private void removeBookmarks(List list) {
        int removed;
        try {
            getAdapter().scheduleScrollToCurrent(true);
            FileListManager.NameMode mode = FileListManager.NameMode.ALL;
            Lock lock = MyApp.app.getBookmarks().lockList();
            try {
                removed = 0;
                // The loop walks backwards over the input. A bad element is skipped and does not
                // stop the others from being removed.
                for (int i = list.size() - 1; i >= 0; i--) {
                    try {
                        BookEntry bookEntry = (BookEntry) list.get(i);
                        if (bookEntry != null) {
                            while (true) {
                                int idx = FileListManager.findFileIndex(MyApp.app.getBookmarks().getItems(), bookEntry, mode);
                                if (idx < 0) {
                                    break;
                                }
                                removed++;
                                MyApp.app.getBookmarks().getItems().remove(idx);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Saving and the reload request happen only when something was removed, but the
                // status message is shown either way.
                if (removed > 0) {
                    MyApp.app.getBookmarks().saveItems(getActivity(), MyApp.app.getBookmarks().getItems());
                }
            } finally {
                if (lock != null) {
                    MyApp.app.getBookmarks().unlockList(lock);
                }
            }
            if (removed > 0) {
                TabRefreshState.requestBookmarkReload();
                getAdapter().commitItems();
            }
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821583);
        } catch (Exception ignored) {
        }
    }

    /**
     * The toggle rotation shows the state: 0 degrees on a folder page and 180 degrees otherwise.
     * Each button is bound only if the header layout actually contains it.
     */
    private void bindHeader(View header, boolean folderPage) {
        if (header == null) {
            return;
        }
        try {
            final View toggleBar = header.findViewById(2131296535);
            if (toggleBar != null) {
                try {
                    if (folderPage) {
                        toggleBar.setRotation(0.0f);
                    } else {
                        toggleBar.setRotation(180.0f);
                    }
                } catch (Exception ignored) {
                }
                ViewUtils.setTooltip(toggleBar, 2131820699);
                toggleBar.setOnClickListener(v -> toggleOption(v));
            }
            View menuButton = header.findViewById(2131296696);
            if (menuButton != null) {
                ViewUtils.setTooltip(menuButton, 2131820966);
                menuButton.setOnClickListener(v -> reloadAll(v));
            }
            View searchButton = header.findViewById(2131296684);
            if (searchButton != null) {
                ViewUtils.setTooltip(searchButton, 2131820965);
                searchButton.setOnClickListener(v -> refreshAll(v));
            }
            View primaryAction = header.findViewById(2131296685);
            if (primaryAction != null) {
                ViewUtils.setTooltip(primaryAction, 2131820949);
                ViewUtils.showView(primaryAction);
                primaryAction.setOnClickListener(v -> onSecondaryClick(primaryAction, v));
            }
            menuPanel = new SinglePagedMenuPanel(new ToolbarAdapter.Listener() {
                @Override
                public boolean onItemClick(View view, ToolbarAdapter.Holder.Item item, int itemIndex, PositionedItem entry) {
                    try {
                        LayoutItem itemType = entry.getItem();
                        switch (itemType) {
                            case MAIN_CHECKBOX:
                                onMenuClick(view);
                                break;
                            case MAIN_FILTER:
                                showRenameDialog(view);
                                break;
                            case MAIN_LIST_OPTION:
                                onFilterClick(view);
                                break;
                            case MAIN_PAGE_MOVE:
                                onRefreshClick2(view);
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    // The base handler runs after the item action, even when that action throws.
                    return super.onItemClick(view, item, itemIndex, entry);
                }

                @Override
                public boolean onBindItem(ToolbarAdapter.Holder.Item item, int itemIndex, PositionedItem entry) {
                    try {
                        // While clicks are blocked, the checkbox and filter items are hidden and
                        // all other items are shown. When clicks are not blocked, visibility is
                        // left as the base binder sets it.
                        if (clickBlocked) {
                            if (entry.getItem() != LayoutItem.MAIN_CHECKBOX && entry.getItem() != LayoutItem.MAIN_FILTER) {
                                ViewUtils.showView(item.getView());
                            } else {
                                ViewUtils.hideView(item.getView());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return super.onBindItem(item, itemIndex, entry);
                }
            });
            menuPanel.show(getActivity(), (ViewGroup) header);
            View viewToggle = header.findViewById(2131296608);
            if (viewToggle != null) {
                ViewUtils.setTooltip(viewToggle, 2131821766);
                viewToggle.setOnClickListener(this::onViewOptionClick);
            }
            // A missing toggle view is passed as null here; any exception is caught by the outer
            // handler.
            if (clickBlocked) {
                ViewUtils.hideView(viewToggle);
            }
        } catch (Exception ignored) {
        }
    }

    private void refreshView() {
        try {
            bindTabButtons();
            ViewUtils.showView(getContentView());
            if (getAdapter() != null) {
                getAdapter().reloadOnce();
            }
        } catch (Exception ignored) {
        }
    }

    private void confirmItems(final List list) {
        try {
            ViewUtils.hideKeyboard(getActivity());
            // A confirmation dialog appears only for the file tab with the delete-confirm setting
            // on. All other cases delete straight away, and cancelling the dialog does nothing.
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE && MyApp.app.isDeleteConfirm()) {
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
                builder.w(2131820922)
                        .i(2131820807)
                    .s(ViewUtils.getString(getActivity(), 2131820700), (dialogInterface, i) -> onDeleteConfirmed(list, dialogInterface, i))
                    .l(ViewUtils.getString(getActivity(), 2131820695), null);
                ThemeHelper.showBuilderDialog(getActivity(), builder);
                return;
            }
            deleteItems(list);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false when the content view is hidden, when there is no adapter, or on any error.
     * Otherwise it reports the adapter's reloading state.
     */
    private boolean isListShown() {
        boolean shown = false;
        try {
            if (!ViewUtils.isViewVisible(getContentView())) {
                return false;
            }
            if (getAdapter() != null) {
                shown = getAdapter().isReloading();
            }
        } catch (Exception ignored) {
        }
        return shown;
    }

}
