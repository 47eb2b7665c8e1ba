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
import app.settings3.ResumeMode;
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

import androidx.documentfile.provider.DocumentFile;
import app.prefs.KeyValueStore;
import app.catalog.FileValidator;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import androidx.core.view.GravityCompat;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.ConfirmDialog;
import com.alvario.easyview.dialog.SpinnerChoiceDialog;
import java.util.Locale;
import app.viewer.ButtonLayoutHelper;
import app.archive.ArchiveReader;
import app.settings3.MenuCommand;
import android.view.MenuItem;
import androidx.recyclerview.widget.RecyclerView;
import com.alvario.easyview.dialog.NameInputDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import java.util.Objects;
import app.listitem.ListItemHolder;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.dropbox.ScanAction;
import app.cache.CachePaths;
import app.catalog.SafFileUtils;
import app.catalog.SortField;
import app.viewer.FeatureAccessChecker;
import com.alvario.easyview.dialog.FolderPickDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageButton;
import com.alvario.easyview.dialog.RemoveRecordDialog;
import com.alvario.easyview.dialog.RenameDialog;
import com.alvario.easyview.dialog.SearchOptionsDialog;
import com.alvario.easyview.recyclerview.FavFilter;
import app.remote.ItemAdapter;
import app.settings3.SortOrder;
import app.catalog.SortMode;
import app.decode.ThumbnailBuilder;
import app.dropbox.TlsStreamProxy;
import app.remote.ErrorLogger;
import app.remote.IntHolder;
import android.os.Bundle;
import com.alvario.easyview.dialog.FolderNameDialog;
import com.alvario.easyview.dialog.FolderPickerDialog;
import java.util.Iterator;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.settings3.CustomValue;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.dialog.StyleChoiceDialog;
import com.alvario.easyview.recyclerview.FontListItemData;
import java.util.Collections;
import app.listitem.ListItemCallbacks;
import app.reader.options.FontSource;
import app.settings3.NetworkDownMode;
import android.os.Message;
import android.widget.ImageView;
import com.alvario.easyview.recyclerview.FileItemStore;

/**
 * Base page for one tab of the file list; subclasses supply tab-specific behavior, and the host
 * supplies the activity, the message handler and the result and close hooks.
 * <p>
 * 파일 목록 탭 페이지의 공통 기반 클래스.
 * Base for the tab pages that show a file list.
 * Base for one file-list page: builds the per-item popup menus, the "more" menu, and the confirm
 * dialogs for delete, copy/move, rename and new folder. Subclasses supply the adapter, the
 * activity, the current tab and the selection state.
 */
// Part of the file list page: path navigation, sorted list building, the favorites, options and
// remove dialogs, and the toolbar and view accessors.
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

    private void showExtractFolderDialog(final String archivePath) {
        try {
            // The dialog is seeded with the folder that holds the archive.
            final String entryName = ViewUtils.getParentPath(archivePath);
            FileDialog dialog = new FileDialog(getActivity(), PickerType.ffFolder, entryName, true, new DialogAdapter() {
                @Override // picker.DialogAdapter
                public void onClose(DialogInterface dialogInterface) {
                    onRefreshClick(getButtonBar());
                }

                @Override // picker.DialogAdapter
                public boolean onSelect(DialogInterface dialogInterface, String name) {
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
                        callProcessFileAsync(FileListPage.this, getActivity(), archivePath, newFolder);
                        return true;
                    } catch (Exception e) {
                        return false;
                    } finally {
                        onRefreshClick(getButtonBar());
                    }
                }
            });
            dialog.showDialog();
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
                if (MyApp.app.getFavorites().findIndex(getActivity(), currentPath) >= 0) {
                    applyItemOption(TabMenu.MENU_TAB_FAVOR.getValue(), refreshType);
                }
                if (MyApp.app.getBookmarks().findIndex(getActivity(), currentPath) >= 0) {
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
                            ThreadUtils.runOnUi(getActivity(), () -> showResumeDialog());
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
                    boolean restore = MyApp.app.getResumeMode() != ResumeMode.NONE;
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
                        DocumentFile openDir = DocumentFile.fromTreeUri(getActivity(), open);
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
            DocumentOpener.getInstance().setOpenedPathFor(getActivity(), currentEntry.getFirstSegment());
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
                    public boolean useCallbacks() {
                        return true;
                    }

                    @Override // app.dropbox.FileTaskManager.TaskListener
                    public void onDeleteError(AppCompatActivity activity, int i) {
                        // On error the list is reloaded but the original items are not applied, so
                        // the view is rebuilt from what is actually left on disk.
                        super.onDeleteError(activity, i);
                        MyApp.app.hideProgress();
                        MessageDispatcher.showLevelResource(activity, LogLevel.ERROR, i);
                        reload();
                    }

                    @Override // app.dropbox.FileTaskManager.TaskListener
                    public void onDeleteDone(AppCompatActivity activity, String str, List list2, int i, int i2) {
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
            MyApp.app.getFavorites().updateFavor(getActivity(), opaqueEntry, note, true);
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
            Lock lock = MyApp.app.getBookmarks().lock();
            try {
                removed = 0;
                // The loop walks backwards over the input. A bad element is skipped and does not
                // stop the others from being removed.
                for (int i = list.size() - 1; i >= 0; i--) {
                    try {
                        BookEntry bookEntry = (BookEntry) list.get(i);
                        if (bookEntry != null) {
                            while (true) {
                                int idx = FileListManager.indexOfEntry(MyApp.app.getBookmarks().getItems(), bookEntry, mode);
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
                    MyApp.app.getBookmarks().save(getActivity(), MyApp.app.getBookmarks().getItems());
                }
            } finally {
                if (lock != null) {
                    MyApp.app.getBookmarks().unlock(lock);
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
                searchButton.setOnClickListener(v -> onResetState(v));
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
                                showSearchDialog(view);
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

    void refreshContentView() {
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
                builder.setTitle(2131820922)
                        .setMessage(2131820807)
                    .setPositiveButton(ViewUtils.getString(getActivity(), 2131820700), (dialogInterface, i) -> onDeleteConfirmed(list, dialogInterface, i))
                    .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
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



	private void showClearDialog(final String path) {
		try {
			new ConfirmDialog(getActivity(), new ConfirmDialog.CheckboxResultListener() {
				@Override
				public void onAlternate(ConfirmDialog dialog, boolean isAllTab) {
					try {
						List list = isAllTab ? MyApp.instance.getHistory().getItems() : null;
						callResetState(FileListPage.this);
						if (isAllTab && list != null) {
							for (Object objItem : list) {
								BookEntry entry = (BookEntry) objItem;
								if (entry == null) {
									continue;
								}
								String path = entry.getFirstSegment();
								if (!StoragePaths.isNamedVolumePath(getActivity(), path)) {
									path = StoragePaths.resolveAbsolute(getActivity(), path);
									new FileValidator(getActivity(), path).isValid();
								}
							}
						}
						dialog.handleClose();
					} catch (Exception e) {}
				}

				@Override
				public void onConfirmed(ConfirmDialog dialog, boolean isAllTab) {
					try {
						String path2 = path;
						if (path2 == null || path2.isEmpty()) {
							path2 = MyApp.instance.currentFile;
						}
						openItemAndRefresh(path2, isAllTab);
						dialog.handleClose();
					} catch (Exception e) {}
				}

				@Override
				public void onDone(ConfirmDialog dialog) {
					super.onDone(dialog);
					try {
						dialog.handleClose();
					} catch (Exception e) {}
				}
			}).show();
		} catch (Exception e) {}
	}

	private void clearSelectedItems(final List items) {
		try {
			getAdapter().setLocked(true);
			int total = items.size();
			boolean updateHistory;
			boolean removeAllHistory;
			if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
				removeAllHistory = items.size() == MyApp.instance.getHistory().count();
				updateHistory = true;
			} else {
				removeAllHistory = false;
				updateHistory = false;
			}
			boolean updateFavor;
			boolean removeAllFavor;
			if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
				removeAllFavor = items.size() == MyApp.instance.getFavorites().getItems().size();
				updateFavor = true;
			} else {
				removeAllFavor = false;
				updateFavor = false;
			}
			boolean removeBookmark = getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK;
			if (getCurrentTab() != TabMenu.MENU_TAB_FAVOR) {
				updateHistory = true;
				removeBookmark = true;
			}
			if (getCurrentTab() != TabMenu.MENU_TAB_HISTORY) {
				updateHistory = true;
				updateFavor = true;
			}
			BookEntry current = BookEntry.parse(MyApp.instance.getCurrentFilePath(getActivity()));
			FileListManager.NameMode nameMode = FileListManager.NameMode.ALL;
			int processed = 0;
			boolean historyChanged = false;
			boolean favorChanged = false;
			boolean bookmarkChanged = false;
			// The whole list is selected: clear the store at once instead of item by item
			if (removeAllHistory) {
				processed = items.size();
				total = items.size();
				items.clear();
				MyApp.instance.getHistory().clear2();
				MyApp.instance.getHistory().save(getActivity());
				getAdapter().clearItems(true);
				historyChanged = true;
			}
			if (removeAllFavor) {
				processed = items.size();
				total = items.size();
				items.clear();
				MyApp.instance.getFavorites().clear2();
				MyApp.instance.getFavorites().saveFavorites(getActivity());
				getAdapter().clearItems(true);
				favorChanged = true;
			}
			for (Object objItem : items) {
				BookEntry entry = (BookEntry) objItem;
				if (entry == null) {
					continue;
				}
				processed++;
				// A failure on one entry skips the rest of that entry only
				try {
					String textPath = entry.toString();
					if (removeBookmark) {
						Lock lock = MyApp.instance.getBookmarks().lock();
						try {
							int index = FileListManager.indexOfEntry(MyApp.instance.getBookmarks().getItems(), entry, nameMode);
							if (index >= 0) {
								MyApp.instance.getBookmarks().getItems().remove(index);
								bookmarkChanged = true;
								TabRefreshState.requestBookmarkReload();
							}
						} catch (Exception e) {
						} finally {
							if (lock != null) {
								MyApp.instance.getBookmarks().unlock(lock);
							}
						}
					}
					if (updateHistory) {
						MyApp.instance.closeIfCurrent(getActivity(), current, entry);
						if (MyApp.instance.removeFromHistory(getActivity(), textPath)) {
							historyChanged = true;
							TabRefreshState.requestHistoryAndFileReload();
						}
						if (MyApp.instance.removeFromRecent(getActivity(), textPath, false)) {
							historyChanged = true;
							TabRefreshState.requestHistoryAndFileReload();
						}
					}
					if (updateFavor && MyApp.instance.removeFromFavorites(getActivity(), textPath, entry.isVisible(), false)) {
						try {
							TabRefreshState.requestFavorReload();
						} catch (Exception e) {}
						favorChanged = true;
					}
				} catch (Exception e) {}
			}
			if (historyChanged) {
				MyApp.instance.getHistory().markDirty();
				MyApp.instance.saveHistory(getActivity());
			}
			if (favorChanged) {
				MyApp.instance.saveFavorites(getActivity());
			}
			if (bookmarkChanged) {
				MyApp.instance.saveBookmarks(getActivity());
			}
			int failMessage;
			int doneMessage;
			if (getCurrentTab() != TabMenu.MENU_TAB_FILE) {
				failMessage = 2131821585;
				doneMessage = 2131821585;
			} else {
				failMessage = 2131821584;
				doneMessage = 2131821583;
			}
			if (processed == total) {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, doneMessage);
			} else {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.ERROR, failMessage);
			}
		} catch (Exception e) {}
	}

	private void confirmClearHistory() {
		try {
			androidx.appcompat.app.AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(getActivity()).setMessage(2131820815).setPositiveButton(2131820700, (dlg, which) -> onClearHistoryConfirmed(dlg, which))
					.setNegativeButton(2131820695, (dlg, which) -> dismissDialog2(dlg, which));
			ThemeHelper.showBuilderDialog(getActivity(), dialogBuilder);
		} catch (Exception e) {}
	}

	private void processFileAsync(Context context, String archivePath, String targetFolder) {
		folderCache.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_START.getValue(), new String[0]);
					if (ArchiveReader.extractArchive(FileListPage.this.getActivity(), targetFolder, archivePath, new ArchiveReader.ExtractListener() {
						@Override
						public void onOpened(String path) {
							super.onOpened(path);
						}

						@Override
						public void onStart(int entryCount, String firstEntryName) {
							super.onStart(entryCount, firstEntryName);
						}

						@Override
						public void onOpenFailed(String message) {
							super.onOpenFailed(message);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}

						@Override
						public void onFailure(int index, int total) {
							super.onFailure(index, total);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}

						@Override
						public void onProgress(int total, int index, String entryName) {
							super.onProgress(total, index, entryName);
							FileListPage.setPendingPath(FileListPage.this, index + " / " + total + " " + ViewUtils.fileNameOf(entryName));
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS.getValue(), new String[0]);
						}

						@Override
						public void onComplete(int elapsedMs) {
							super.onComplete(elapsedMs);
							MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						}
					})) {
						MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						MessageDispatcher.showLevelResource(FileListPage.this.getActivity(), LogLevel.NORMAL, 2131821636);
						if (FileListPage.this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
							DocumentOpener.getInstance().markChanged();
							MyApp.instance.sendAppMessage(AppMessage.WM_FILELIST_RELOAD.getValue(), new String[0]);
						}
					} else {
						MyApp.instance.sendAppMessage(AppMessage.MSG_FILE_PROCESS_CLOSE.getValue(), new String[0]);
						MessageDispatcher.showLevelResource(FileListPage.this.getActivity(), LogLevel.ERROR, 2131821566);
					}
				} catch (Exception e) {}
			}
		});
	}

	private void showPathPopup(View v) {
		try {
			List<String> names = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			String startPath = getStartPath();
			boolean hasChoices = !startPath.isEmpty();
			for (BookEntry item : (List<BookEntry>) MyApp.instance.getFavorites().getItems()) {
				if (item.isVisible()) {
					continue;
				}
				paths.add(item.toString());
				names.add(ViewUtils.fileNameOf(ViewUtils.toSourcePath(item.getFirstSegment())));
				hasChoices = true;
			}
			if (!hasChoices) {
				return;
			}
			KeyValueStore map = new KeyValueStore();
			String sep = String.format(Locale.getDefault(), "%c", 1);
			// Key: lowercase name, position and display name, separated by \u0001
			for (int i = 0; i < names.size(); i++) {
				String key = names.get(i).toLowerCase() + sep + (i + 1) + sep + names.get(i);
				map.putString(key, paths.get(i));
			}
			names.clear();
			paths.clear();
			for (int i = 0; i < map.size(); i++) {
				String key = map.keyAt(i);
				String val = map.getValueAt(i);
				int pos = key.lastIndexOf(sep);
				if (pos > 0) {
					names.add(key.substring(pos + 1));
					paths.add(val);
				}
			}
			if (!startPath.isEmpty()) {
				paths.add(0, startPath);
				names.add(0, "[" + ViewUtils.getResString(getActivity(), 2131820767) + "]");
			}
			ButtonLayoutHelper.showChoiceDialog(v, names, -1, new ViewUtils.SelectionCallback() {
				@Override
				public boolean onSelected(int which) {
					try {
						String p = paths.get(which);
						navigateTo(p, false);
					} catch (Exception e) {}
					return true;
				}
			});
		} catch (Exception e) {}
	}

	private boolean handleItemClick(FileListManager controller, View v, String rawText, int pos) {
		try {
			BookEntry book = BookEntry.parse(StoragePaths.stripRootAlias(getActivity(), rawText));
			if (book != null) {
				boolean visible = book.isVisible();
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					visible = true;
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					visible = true;
				}
				book.setHidden(!visible);
				String text = book.toString();
				MyApp.instance.currentFile = text;
				if (visible && (text == null || text.isEmpty())) {
					MyApp.instance.currentFile = book.getPath();
				}
				MyApp.instance.selectedIndex = pos;
				if (getCurrentTab() == TabMenu.MENU_TAB_FILE || getCurrentTab() == TabMenu.MENU_TAB_FIND) {
					return showFileItemMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					return showHistoryItemMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
					return showFavorMenu(controller, v, text, book, visible);
				}
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					return showBookmarkMenu(controller, v, text, book, visible);
				}
			}
		} catch (Exception e) {}
		return false;
	}

	private void addToHistory(String rawText, boolean notify) {
		try {
			BookEntry book = BookEntry.parse(rawText);
			if (book == null) {
				return;
			}
			MyApp.instance.getHistory().addEntry(getActivity(), book);
			if (notify) {
				MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821663);
				applyItemOption(TabMenu.MENU_TAB_HISTORY.getValue(), RefreshType.RELOAD);
				if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
					canRefreshTab();
				}
			}
		} catch (Exception e) {}
	}

	private boolean showBookmarkMenu(FileListManager controller, View v, String rawText, BookEntry book, boolean visible) {
		try {
			PopupMenu popupMenu = ViewUtils.getPopupMenu(v);
			if (popupMenu == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= 23) {
				popupMenu.setGravity(GravityCompat.END);
			}
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_DEL.getValue(), Menu.NONE, 2131820678);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_FILE_DEL.getValue(), Menu.NONE, 2131820679);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_CLEAR_SEL.getValue(), Menu.NONE, 2131820677);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_CLEAR.getValue(), Menu.NONE, 2131820676);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_BOOKMARK_MEMO.getValue(), Menu.NONE, 2131820680);
			if (Build.VERSION.SDK_INT >= 26 && visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), Menu.NONE, 2131820945);
			}
			if (StoragePaths.isNamedVolumePath(getActivity(), book.getFirstSegment())) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), Menu.NONE, 2131820914);
			}
			popupMenu.setOnMenuItemClickListener(createMenuListener(controller, book));
			popupMenu.setOnDismissListener(menu2 -> onPopupMenuOpened(menu2));
			popupMenu.show();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void showCategoryDialog() {
		try {
			if (getSelectedItems().isEmpty()) {
				return;
			}
			new SpinnerChoiceDialog(getActivity(), "", getSelectedItems(), new SpinnerChoiceDialog.ChoiceListener() {
				@Override
				public void onSelect(SpinnerChoiceDialog dialog, String selectedLabel) {
					try {
						MyApp.instance.prepareUpdate();
						onRefreshClick(getButtonBar());
						MyApp.instance.getFavorites().setCategoryForItems(getActivity(), getSelectedItems(), selectedLabel, true);
						requestRefresh(RefreshType.RELOAD);
						ViewUtils.sendMessageDelayed(getHandler(), AppMessage.WM_FILELIST_RELOAD.getValue(), 150L);
					} catch (Exception e) {}
				}

				@Override
				public void onCancel(SpinnerChoiceDialog dialog) {
					onRefreshClick(getButtonBar());
				}
			}).show();
		} catch (Exception e) {}
	}

	private boolean isBookmarkOrFindTab() {
		return getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK || getCurrentTab() == TabMenu.MENU_TAB_FIND;
	}

	private boolean showFavorMenu(FileListManager controller, View v, String rawText, BookEntry book, boolean visible) {
		try {
			PopupMenu popupMenu = ViewUtils.getPopupMenu(v);
			if (popupMenu == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT >= 23) {
				popupMenu.setGravity(GravityCompat.END);
			}
			Menu menu = popupMenu.getMenu();
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_CATE_EDIT.getValue(), Menu.NONE, 2131820904);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_DEL.getValue(), Menu.NONE, 2131820910);
			menu.add(Menu.FIRST, MenuCommand.MENU_ID_FAVOR_CLEAR.getValue(), Menu.NONE, 2131820908);
			if (!visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_DEF_PATH_ADD.getValue(), Menu.NONE, 2131820768);
			}
			if (Build.VERSION.SDK_INT >= 26 && visible) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), Menu.NONE, 2131820945);
			}
			if (StoragePaths.isNamedVolumePath(getActivity(), book.getFirstSegment())) {
				menu.add(Menu.FIRST, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), Menu.NONE, 2131820914);
			}
			popupMenu.setOnMenuItemClickListener(createMenuListener(controller, book));
			popupMenu.setOnDismissListener(menu2 -> setupPopupMenu(menu2));
			popupMenu.show();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
    public boolean isTestExecuted = false;
    public boolean isRefreshing = false;

    // Lets the user pick a destination folder, then copies or moves the selected items there
    private void showTransferFolderPicker(ScanAction mode) {
        try {
            // Nothing to copy or move, so no picker is shown.
            if (getSelectedItems().isEmpty()) {
                return;
            }
            new FileDialog(getActivity(), PickerType.ffFolder, MyApp.instance.currentFolder, true, new DialogAdapter() {
                @Override
                public void onClose(DialogInterface dialog) {
                    FileListPage.this.onRefreshClick(FileListPage.this.getButtonBar());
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
                        if (mode == ScanAction.COPY) {
                            FileOps.getCacheManager().copyFiles(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                                @Override
                                public boolean useCallbacks() {
                                    return true;
                                }

                                @Override
                                public void onCopyDone(AppCompatActivity activity) {
                                    MyApp.instance.onDialogClosed();
                                    FileListPage.this.canRefreshTab();
                                }
                            }, target, ViewUtils.toPathList(FileListPage.this.getSelectedItems()));
                        } else {
                            FileOps.getCacheManager().moveFiles(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                                @Override
                                public boolean useCallbacks() {
                                    return true;
                                }

                                @Override
                                public void onMoveDone(AppCompatActivity activity) {
                                    MyApp.instance.onDialogClosed();
                                    FileListPage.this.canRefreshTab();
                                }
                            }, target, ViewUtils.toPathList(FileListPage.this.getSelectedItems()));
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    } finally {
                        FileListPage.this.onRefreshClick(FileListPage.this.getButtonBar());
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
    private void performItemAction(FileListManager adapter, int position, String path, BookEntry entry, boolean isFile, boolean longClick) {
        openPath(adapter, position, path, entry, isFile, longClick);
    }

    /**
     * Clears this tab's stored history for the current title, then rebuilds and reloads the list.
     */
    private void resetCurrentTabData() {
        try {
            MyApp.instance.getHistoryStore().removeByPath(getActivity(), getCurrentTitle());
            getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
            reload();
        } catch (Exception ignored) {
        }
    }

    private boolean showFileItemMenu(FileListManager adapter, View view, String path, BookEntry entry, boolean isFile) {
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
            menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD.getValue(), 0, 2131820896);
            if (!isFile) {
                menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD_FOLDER.getValue(), 0, R.string.menu_favor_add_folder);
                menu.add(1, MenuCommand.MENU_ID_DEF_PATH_ADD.getValue(), 0, 2131820768);
            }
            MenuItem copyItem = menu.add(1, MenuCommand.MENU_ID_FILE_COPY.getValue(), 0, 2131820919);
            MenuItem renameItem = menu.add(1, MenuCommand.MENU_ID_FILE_RENAME.getValue(), 0, 2131820941);
            MenuItem deleteItem = menu.add(1, MenuCommand.MENU_ID_FILE_DEL.getValue(), 0, 2131820922);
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
                menu.add(1, MenuCommand.MENU_ID_FILE_UNZIP_FOLDER.getValue(), 0, title);
            }
            // The shortcut entry is offered only for files and only on API 26 or higher.
            if (sdk >= 26 && isFile) {
                menu.add(1, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), 0, 2131820945);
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
                menu.add(1, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), 0, 2131820914);
            }
            // Sync upload is offered only for files shown in the file tab, and only when sync is
            // on.
            if (isFile && getCurrentTab() == TabMenu.MENU_TAB_FILE && MyApp.instance.isSyncEnabled()) {
                menu.add(1, MenuCommand.MENU_ID_FILE_SYNC_UPLOAD.getValue(), 0, 2131822450);
            }
            popup.setOnMenuItemClickListener(createMenuListener(adapter, entry));
            popup.setOnDismissListener(dismissed -> onPopupMenuDismissed(dismissed));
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
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
            builder.setTitle(title).setMessage(message).setPositiveButton(ViewUtils.getString(getActivity(), 2131820700), (dialog, which) -> onDeleteConfirmed(list, dialog, which))
                    .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        }
    }

    // Opens the last file again from its first page
    private void onOpenFromStart(DialogInterface dialog, int which) {
        try {
            // Rewrites currentFile so the entry keeps only its path as segment 0 with page floor 0,
            // then opens that. A currentFile that does not parse does nothing.
            BookEntry entry = BookEntry.parse(MyApp.instance.currentFile);
            if (entry != null) {
                String path = entry.getPath();
                // The path is read before trimming because trimSegments may drop it from the
                // entry.
                entry.trimSegments();
                entry.setSegment(0, path);
                entry.setPageFloor(0);
                String reset = entry.toString();
                MyApp.instance.currentFile = reset;
                FileOps.getCacheManager().openFile(getActivity(), getHandler(), createOpenListener(), MyApp.instance.currentFile, FileKind.AUTO, false);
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
            getAdapter().setItemCheckedRecursive(position, checked, true);
        } catch (Exception ignored) {
        }
    }

    private boolean showHistoryItemMenu(FileListManager adapter, View view, String path, BookEntry entry, boolean isFile) {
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
                menu.add(1, MenuCommand.MENU_ID_READ_DONE.getValue(), 0, 2131820940);
            } else {
                menu.add(1, MenuCommand.MENU_ID_READ_DONE.getValue(), 0, 2131820939);
            }
            menu.add(1, MenuCommand.MENU_ID_GOTO_FOLDER.getValue(), 0, 2131821070);
            menu.add(1, MenuCommand.MENU_ID_HISTORY_DEL.getValue(), 0, 2131821078);
            menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD.getValue(), 0, 2131820896);
            if (sdk >= 26 && isFile) {
                menu.add(1, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), 0, 2131820945);
            }
            if (StoragePaths.isRemotePath(getActivity(), entry.getPath())) {
                menu.add(1, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), 0, 2131820914);
            }
            if (isFile && MyApp.instance.isSyncEnabled()) {
                menu.add(1, MenuCommand.MENU_ID_FILE_SYNC_UPLOAD.getValue(), 0, 2131822450);
            }
            popup.setOnMenuItemClickListener(createMenuListener(adapter, entry));
            popup.setOnDismissListener(dismissed -> onPopupMenuClosed(dismissed));
            popup.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Opens the last file where it was left
    private void onOpenResume(DialogInterface dialog, int which) {
        FileOps.getCacheManager().openFile(getActivity(), getHandler(), createOpenListener(), MyApp.instance.currentFile, FileKind.AUTO, false);
    }

    private void toggleItemChecked(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
        try {
            if (!isSelectionMode()) {
                return;
            }
            // Uses the holder's current position from holder.j() rather than the bound position
            // argument, which can be stale after the list shifts.
            int adapterPosition = holder.getAdapterPosition();
            setItemChecked(holder, adapterPosition, item, !getAdapter().isItemChecked(adapterPosition));
        } catch (Exception ignored) {
        }
    }

    private void showNewFolderDialog2(String path) {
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
                            FileOps.getCacheManager().clearCache();
                        } else {
                            FileListPage.this.applyItemOption(FileListPage.this.getCurrentTabIndex(), RefreshType.RELOAD);
                        }
                        FileOps.getCacheManager().createFolder(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                            @Override
                            public boolean useCallbacks() {
                                return true;
                            }

                            @Override
                            public void onNewFolderDone(AppCompatActivity activity) {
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
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
            // The positive button reopens from the first page. The negative button resumes where
            // the file was left.
            builder.setMessage(ViewUtils.getString(getActivity(), 2131821563)).setPositiveButton(2131820700, (dialog, which) -> onOpenFromStart(dialog, which))
                    .setNegativeButton(2131820695, (dialog, which) -> onOpenResume(dialog, which));
            ThemeHelper.showBuilderDialog(getActivity(), builder);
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
        showTransferFolderPicker(ScanAction.COPY);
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
    private static void selectEntry(FileListManager adapter, BookEntry entry) {
        try {
            adapter.clearAllChecked();
            adapter.selectPath(entry.toString());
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
            canRefreshTab();
        }
    }

    private void showAddBookmarkDialog(String path) {
        try {
            new TextInputDialog(getActivity(), path, new TextInputDialog.TextInputDialogCallback() {
                @Override
                public void onClosed(TextInputDialog dialog) {
                    MyApp.instance.onDialogClosed();
                }

                @Override
                public void onRenamed(TextInputDialog dialog, String oldName, String newName) {
                    try {
                        MyApp.instance.onDialogClosed();
                        // Same cache handling as in folder creation. After the rename, the list is
                        // rebuilt scrolled to the old path, then reloaded.
                        if (FileListPage.this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                            FileOps.getCacheManager().clearCache();
                        } else {
                            FileListPage.this.applyItemOption(FileListPage.this.getCurrentTabIndex(), RefreshType.RELOAD);
                        }
                        FileOps.getCacheManager().renameFile(FileListPage.this.getActivity(), FileListPage.this.getHandler(), new FileTaskManager.TaskListener() {
                            @Override
                            public boolean useCallbacks() {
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
        MessageDispatcher.showNormalResource(getActivity(), 2131821547);
        TabMenu tab = TabMenu.MENU_TAB_BOOKMARK;
        applyItemOption(tab.getValue(), RefreshType.RELOAD);
        getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
        if (getCurrentTab() == tab) {
            canRefreshTab();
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
                                FileListPage.this.onRefreshClick(null);
                                break;
                            case MENU_ID_FILE_NEW_FOLDER:
                                FileListPage.callShowNewFolderDialog2(FileListPage.this, ViewUtils.normalizePath(MyApp.instance.currentFolder));
                                break;
                            case MENU_ID_MORE_ADD_FAVOR:
                                FileListPage.this.addFavoriteItems(null);
                                break;
                            case MENU_ID_MORE_RESET_FILE:
                                FileListPage.this.showConfirmDialog(null);
                                break;
                            case MENU_ID_MORE_SYNC_FILE_SELECT:
                                FileListPage.this.onMoveClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_ADD:
                                FileListPage.this.onCopyItemsClick(null);
                                break;
                            case MENU_ID_SPLIT_DATA_DEL:
                                FileListPage.this.onUnfavoriteClick(null);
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
        MessageDispatcher.showNormalResource(getActivity(), 2131821579);
        TabMenu tab = TabMenu.MENU_TAB_FAVOR;
        applyItemOption(tab.getValue(), RefreshType.RELOAD);
        getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
        if (getCurrentTab() == tab) {
            canRefreshTab();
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

	private boolean handleMenuItem(BookEntry book, FileListManager controller, MenuItem item) {
	
		MenuCommand id = MenuCommand.fromValue(item.getItemId());

		// case labels are MenuCommand ordinals
		switch (id.ordinal()) {
			case 25:
				showNewFolderDialog2(ViewUtils.normalizePath(MyApp.controller.currentFolder));
				break;

			case 1:
				loadPathAsync(book.toString(), !book.isStarred(), () -> {
					selectEntry(controller, book);
				});
				break;

			case 19:
				// For visible entries the parent is taken from the real path of the first segment
				// rather than the displayed one.
				String parentFolder = ViewUtils.getParentPath(book.getFirstSegment());
				if (book.isVisible()) {
					parentFolder = ViewUtils.getParentPath(ViewUtils.toRealPath(book.getFirstSegment()));
				}

				String path = book.toString();

				BookEntry bookctr = new BookEntry();
				bookctr.reparse(MyApp.controller.currentFolder);
				String startPath = bookctr.joinSegments("/", false, false);
				bookctr.reparse(path);
				String endPath = bookctr.joinSegments("/", false, false);
				// Focus is dropped only when the target differs from the current folder, compared
				// without case after both are normalised by BookEntry with "/" separators.
				if (!startPath.equalsIgnoreCase(endPath)) {
					controller.setFocusIndex(-1);
				}

				MyApp.controller.currentFolder = parentFolder;
				MyApp.controller.previousFile = path;
				MyApp.controller.currentFile = path;

				TabMenu tabValue = getCurrentTab();
				RefreshType invalidateFlag = RefreshType.INVALIDATE;
				TabRefreshState.setFlagChecked(tabValue, invalidateFlag, true);

				if (!startPath.equalsIgnoreCase(endPath)) {
					controller.setFocusIndex(-1);
				}

				// The file tab is always marked for invalidation; from another tab a message
				// switches to it, while on the file tab the parent folder is opened directly.
				if (getCurrentTab() != TabMenu.MENU_TAB_FILE) {
					TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, invalidateFlag, true);
					ViewUtils.sendMessage(getHandler(), AppMessage.WM_TAB_FILE.getValue());
				} else {
					TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, invalidateFlag, true);
					navigateTo(parentFolder, false);
				}
				break;

			case 11:
			case 12:
				showClearDialog(book.toString());
				break;

			case 18:
				showBookmarkDialog(getActivity());
				break;

			case 13:
				MyApp.controller.requestAccess(getActivity(), null, () -> {
					reloadHistoryTab();
				});
				break;

			case 14:
				if (MyApp.controller.markBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				// The bookmark tab is reloaded and a scroll scheduled whether or not marking
				// succeeded; the message only shows on success.
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 15:
				if (MyApp.controller.markFolderBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 24:
				showAddBookmarkDialog(MyApp.controller.currentFile);
				break;

			case 16:
				if (MyApp.controller.unmarkBookmark(getActivity(), MyApp.controller.currentFile, true)) {
					MessageDispatcher.showNormalResource(getActivity(), 2131821548);
				}
				applyItemOption(TabMenu.MENU_TAB_BOOKMARK.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					canRefreshTab();
				}
				break;

			case 17:
				AlertDialog.Builder bookdialog = ThemeHelper.createDialogBuilder(getActivity())
					.setMessage(2131820797)
					.setPositiveButton(2131820700, (dialog, which) -> {
						onClearBookmarksConfirmed(dialog, which);
					})
					.setNegativeButton(2131820695, (dialog, which) -> {
						dismissBookmarksDialog(dialog, which);
					});
				ThemeHelper.showBuilderDialog(getActivity(), bookdialog);
				break;

			case 9:
				BookEntry bookfavor = BookEntry.parse(MyApp.controller.currentFile);
				// Adding a favourite needs a parseable current file; otherwise the item is
				// reported as not handled.
				if (bookfavor == null) return false;
				MyApp.controller.addFavorite(getActivity(), MyApp.controller.currentFile, bookfavor.isVisible(), true);
				MessageDispatcher.showNormalResource(getActivity(), 2131821579);
				applyItemOption(TabMenu.MENU_TAB_FAVOR.getValue(), RefreshType.RELOAD);
				getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
				if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
					canRefreshTab();
				}
				break;

			case 10:
				// Show confirmation dialog for clearing favorites
				AlertDialog.Builder favordialog = ThemeHelper.createDialogBuilder(getActivity())
					.setMessage(2131820803)
					.setPositiveButton(2131820700, (dialog, which) -> {
						// Clear all favorites
						onClearFavoritesConfirmed(dialog, which);
					})
					.setNegativeButton(2131820695, (dialog, which) -> {
						dismissFavoritesDialog(dialog, which);
					});
				ThemeHelper.showBuilderDialog(getActivity(), favordialog);
				break;

			case 7:
			case 8:
				// Open folder picker dialog
				FolderPickDialog picker = new FolderPickDialog(getActivity(), id == MenuCommand.MENU_ID_FAVOR_ADD_FOLDER ? true : false, new FolderPickListener(this, book));
				picker.showDialog();
				break;

			case 6:
				// Open file name input dialog
				SpinnerChoiceDialog dialog = new SpinnerChoiceDialog(getActivity(), "", book, new FileNameInputListener(this, book));
				dialog.showDialog();
				break;

			case 20:
				// When deleting is hidden the command is not handled and no confirmation appears.
				if (MyApp.controller.isDeleteHide()) return false;

				List paths = new ArrayList<>();
				paths.add(BookEntry.parse(MyApp.controller.currentFile));
				confirmDeleteItems(paths);
				break;

			case 22:
				// Copy operation
				this.items.clear();
				this.items.add(BookEntry.parse(MyApp.controller.currentFile));
				showTransferFolderPicker(ScanAction.COPY);
				break;

			case 23:
				// Move operation
				this.items.clear();
				this.items.add(BookEntry.parse(MyApp.controller.currentFile));
				showTransferFolderPicker(ScanAction.MOVE);
				break;

			case 5:
				// The default path is set only for a current file that parses; the list is then
				// reloaded and the main toolbar told to update.
				if (BookEntry.parse(MyApp.controller.currentFile) == null) return false;
				MyApp.controller.setDefaultPath(getActivity(), MyApp.controller.currentFile);
				MyApp.controller.loadList(getActivity());
				MessageDispatcher.showNormalResource(getActivity(), 2131821561);
				MyApp.controller.postToMainHandlerNow(AppMessage.WM_MAIN_TOOLBAR_UPDATE.getValue(), new String[0]);
				break;

			case 26:
				// Upload needs the access check to pass; on the file tab the entry is resolved
				// first, falling back to the original entry when resolving gives null.
				if (!FeatureAccessChecker.requireEcAccess(getActivity())) return false;
				BookEntry rootDelete =  book;
				if (getCurrentTab() == TabMenu.MENU_TAB_FILE ) {
					rootDelete = MyApp.controller.resolveBook2(getActivity(), book);
				}
				if( rootDelete == null ) {
					rootDelete = book;
				}
				SyncManager.confirmAndUpload(getActivity(), ListUtils.asList(rootDelete.toString()), true);
				break;

			case 35:
				BookEntry bookddML = BookEntry.parse(MyApp.controller.currentFile);
				if (bookddML == null) return false;
				String ddmlEntry = bookddML.getFirstSegment();
				// Only entries under the cache type directory may have their cache deleted; others
				// return false.
				if (!ddmlEntry.startsWith(CachePaths.getTypeDir(getActivity(), StorageType.NONE))) {
					return false;
				}
				// Visible cache entries are deleted by their real path, hidden ones by the stored
				// segment.
				String cacheTarget = bookddML.isVisible() ? ViewUtils.toRealPath(ddmlEntry) : ddmlEntry;
				MyApp.controller.deleteCache(getActivity(), cacheTarget, "");
				break;

			case 33:
				MyApp.controller.showFileDetail(getActivity(), MyApp.controller.currentFile);
				break;

			case 28:
				showExtractFolderDialog(book.getFirstSegment());
				// Returns directly, but with the same true as the shared exit below.
				return true;

			default:
				break;
		}
		
		return true;
	}

	static void setPendingPath(FileListPage fileListPage, String path) {
		fileListPage.pendingPath = path;
	}

	static boolean callOpenEntry(FileListPage fileListPage, FileListManager fileListController, View listItemBinder, int viewType, String data, boolean isSelected) {
		return fileListPage.openEntry(fileListController, listItemBinder, viewType, data, isSelected);
	}

	static boolean callOnItemLongPress(FileListPage fileListPage, FileListManager fileListController, View view, String str, int i, long j) {
		return fileListPage.onItemLongPress(fileListController, view, str, i, j);
	}

	static void callApplyList(FileListPage fileListPage, List list) {
		fileListPage.clearSelectedItems(list);
	}

	static void callProcessFileAsync(FileListPage fileListPage, Context context, String archivePath, String targetFolder) {
		fileListPage.processFileAsync(context, archivePath, targetFolder);
	}

	static boolean callIsListShown(FileListPage fileListPage) {
		return fileListPage.isListShown();
	}

	static void callAddFavorite(FileListPage fileListPage, String path, String name, boolean flag) {
		fileListPage.addFavorite(path, name, flag);
	}

	static void callResetState(FileListPage fileListPage) {
		fileListPage.resetState();
	}

	static void callToggleItemChecked(FileListPage fileListPage, RecyclerView.ViewHolder viewHolder, int index, ListItemHolder holder) {
		fileListPage.toggleItemChecked(viewHolder, index, holder);
	}

	static void callSelectAll(FileListPage fileListPage) {
		fileListPage.selectAll();
	}

	static void callSelectNone(FileListPage fileListPage) {
		fileListPage.selectNone();
	}

	static void callInvertSelection(FileListPage fileListPage) {
		fileListPage.invertSelection();
	}

	static void callShowNewFolderDialog2(FileListPage fileListPage, String path) {
		fileListPage.showNewFolderDialog2(path);
	}

	static boolean callOpenTabItem(Context context, FileListPage fileListPage, String path, boolean flag) {
		return openTabItem(context, fileListPage, path, flag);
	}

	/**
	 * Whether the records of the path may be changed from the page: the path must parse, and a
	 * visible entry on storage the app does not read directly needs the granted storage root, as
	 * for opening it.
	 */
	static boolean checkAccessFor(Context context, FileListPage fileListPage, String path, boolean fromHistory) {
		BookEntry book = BookEntry.parse(path);
		if (book == null) {
			return false;
		}
		if (!fromHistory || !book.isVisible() || StoragePaths.isAccessible(context, book.getFirstSegment())) {
			return true;
		}
		return SafFileUtils.hasPermission(context, StoragePaths.getStorageRoot(context, book.getFirstSegment()));
	}

	private PopupMenu.OnMenuItemClickListener createMenuListener(FileListManager controller, BookEntry book) {
		return (item) -> handleMenuItem(book, controller, item);
	}

	private void togglePaused(View hostContent) {
		try {
			// paused is flipped in place before it is passed, so the header icon and the adapter
			// both receive the new state, not the old one.
			updateHeaderIcon(paused ^= true);
			getAdapter().setEnabled(!paused);
			getAdapter().setExpandAll(paused);
		} catch (Exception e) {
		}
	}

	private void setFavAllFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			// Each filter setter acts only on a change, so reselecting the active filter causes no
			// reload or tab reset.
			if (favFilter != FavoriteFilter.favAll) {
				favFilter = FavoriteFilter.favAll;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavReadNowFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favReadNow) {
				favFilter = FavoriteFilter.favReadNow;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavReadDoneFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favReadDone) {
				favFilter = FavoriteFilter.favReadDone;
				updateFavButtons(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavFileFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favFile) {
				favFilter = FavoriteFilter.favFile;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavFolderFilter(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favFolder) {
				favFilter = FavoriteFilter.favFolder;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setFavAllFilterFlat(View hostContent, View buttonFile, View buttonFolder, View buttonRead) {
		try {
			if (favFilter != FavoriteFilter.favAll) {
				favFilter = FavoriteFilter.favAll;
				showFavTabs(hostContent, buttonFile, buttonFolder);
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setSortByName(View hostContent, View buttonModifyDate, View buttonSize) {
		try {
			// Choosing the sort already in use does nothing; for the bookmark tab the new order is
			// also saved to the controller and the list reloaded before the refresh.
			if (getAdapter().sortType != SortField.NAME) {
				getAdapter().sortType = SortField.NAME;
				updateSortButtons(hostContent, buttonModifyDate);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					MyApp.controller.setBookmarkSort(getAdapter().sortType);
					MyApp.controller.loadList(getActivity());
				}
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void setSortByModifyDate(View hostContent, View buttonName, View buttonSize) {
		try {
			if (getAdapter().sortType != SortField.MODIFY_DATE) {
				getAdapter().sortType = SortField.MODIFY_DATE;
				updateSortButtons(hostContent, buttonName);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					MyApp.controller.setBookmarkSort(getAdapter().sortType);
					MyApp.controller.loadList(getActivity());
				}
				requestRefresh(RefreshType.RELOAD);
				resetTab(false);
			}
		} catch (Exception e) {
		}
	}

	private void selectAll() {
		try {
			// The busy counter is raised before the bulk change and lowered in finally, so it
			// stays balanced even when setting the checks throws.
			getAdapter().incrementBusy();
			getAdapter().setAllChecked(true);
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}

	private void selectNone() {
		try {
			getAdapter().incrementBusy();
			getAdapter().setAllChecked(false);
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}

	private void invertSelection() {
		try {
			getAdapter().incrementBusy();
			getAdapter().toggleAllChecked();
		} catch (Exception e) {
		} finally {
			getAdapter().decrementBusy();
		}
	}
	
	private void reloadAll(View hostContent) {
		reload();
	}

	private void onResetState(View hostContent) {
		resetState();
	}

	private void scrollToTop(View hostContent) {
		try {
			getAdapter().scrollTo(0);
			getAdapter().getRecyclerView().scrollToPosition(0);
		} catch (Exception e) {
		}
	}

	private void scrollToBottom(View hostContent) {
		getAdapter().scrollTo(getAdapter().getCount());
	}

	private void setOptionOff(View hostContent) {
		getAdapter().scrollUp(false);
	}

	private void setOptionOffAlt(View hostContent) {
		getAdapter().scrollDown(false);
	}

	private void toggleOption(View hostContent) {
		// The option is inverted, stored and the list reloaded before the tab visibility is
		// updated with the new value.
		boolean isChecked = !MyApp.controller.isMenuFileTop();
		MyApp.controller.setMenuFileTop(isChecked);
		MyApp.controller.loadList(getActivity());
		updateTabVisibility(isChecked);
	}

	private boolean openEntry(FileListManager controller, View view, int index, String path, boolean flag) {
		try {
			SyncManager.running = false;
			try {
				HostCallbacks callbacks = host;
				// onClose is called before the list check and its failures are swallowed, so a
				// failing host callback never stops the open.
				if (callbacks != null) {
					callbacks.onClose();
				}
			} catch (Exception e) {
			}
			try {
				// While the list is shown the click is consumed as handled without opening
				// anything.
				if (isListShown()) {
					return true;
				}
			} catch (Exception e) {
			}
			MyApp.controller.prepareOpen(getActivity());
			// currentFile is cleared before the path is resolved, so a failed parse or permission
			// check leaves no stale current file behind.
			MyApp.controller.currentFile = "";
			String resolvedPath = StoragePaths.resolvePath(getActivity(), path);
			BookEntry book = BookEntry.parse(resolvedPath);
			if (book == null) {
				return false;
			}
			TabMenu tab = getCurrentTab();
			boolean visible = book.isVisible();
			// history and bookmark entries are always opened as visible
			if (tab == TabMenu.MENU_TAB_HISTORY || tab == TabMenu.MENU_TAB_BOOKMARK) {
				visible = true;
			}
			book.setVisible(visible);
			// A visible entry on storage that is not directly accessible needs a granted
			// permission on its storage root; without it an error message is shown and nothing is
			// queued.
			if (visible && !StoragePaths.isAccessible(getActivity(), book.getFirstSegment())) {
				String storageRoot = StoragePaths.getStorageRoot(getActivity(), book.getFirstSegment());
				if (!SafFileUtils.hasPermission(getActivity(), storageRoot)) {
					MessageDispatcher.showErrorResource(getActivity(), 2131821593, false);
					return false;
				}
			}
			boolean openVisible = visible;
			Runnable runnable = () -> openPath(controller, index, resolvedPath, book, flag, openVisible);
			// Opening runs on saveTaskQueue, not here; returning true only means the open was
			// queued, and openItem gets the visibility decided above, captured as a final copy.
			saveTaskQueue.execute(runnable);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean onItemLongPress(FileListManager controller, View view, String path, int index, long itemId) {
		try {
			if (clickBlocked) {
				return false;
			}
			// The current file and selected index are reset on every long press that gets past
			// clickBlocked, even when the press is then ignored.
			MyApp.controller.currentFile = "";
			MyApp.controller.selectedIndex = -1;
			// Outside grid layout a long press while the list is shown is not handled; in grid
			// layout it falls through to handleItemClick.
			if (isListShown() && controller.getLayoutType() != LayoutMode.GRID) {
				return false;
			}
			return handleItemClick(controller, view, path, index);
		} catch (Exception e) {
			return false;
		}
	}

	private void reloadItems(View hostContent) {
		// The selection is rebuilt from the adapter's checked items; if reading them fails the
		// selection stays empty and the dialog still opens.
		getSelectedItems().clear();
		try {
			getSelectedItems().addAll(getAdapter().getCheckedItems());
		} catch (Exception e) {
		}
		// On the favourites tab the selection goes to the category dialog, elsewhere to a move.
		if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
			showCategoryDialog();
		} else {
			showTransferFolderPicker(ScanAction.MOVE);
		}
	}

	private void showSelectMenu(View anchor) {
		try {
			List menuItems = new ArrayList<>();
			List<MenuCommand> menuIds = new ArrayList<>();

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 0));
			menuIds.add(MenuCommand.MENU_ID_SELECT_ALL);

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 1));
			menuIds.add(MenuCommand.MENU_ID_SELECT_NONE);

			menuItems.add(ViewUtils.createMenuItem(getActivity(), 2130903109, 2));
			menuIds.add(MenuCommand.MENU_ID_SELECT_REVERSAL);

			ViewUtils.showSelectionMenu(anchor, menuItems, new ViewUtils.SelectionCallback() {
				@Override
				public boolean onSelected(int index) {
					try {
						// menuIds is filled in the same order as menuItems, so the chosen index
						// maps straight to its command.
						MenuCommand selectedId = menuIds.get(index);
						switch (selectedId) {
							case MENU_ID_SELECT_ALL:
								callSelectAll(FileListPage.this);
								break;
							case MENU_ID_SELECT_NONE:
								callSelectNone(FileListPage.this);
								break;
							case MENU_ID_SELECT_REVERSAL:
								callInvertSelection(FileListPage.this);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						// Exception ignored
					}
					return true;
				}
			});
		} catch (Exception e) {
		}
	}
    protected final BackgroundTask backgroundTask = new BackgroundTask();
    public boolean editMode = false;
    protected long lastActionTime = 0L;
    private View anchorView = null;

    /**
     * 항목의 플래그를 바꾸고 히스토리 탭과 파일 탭을 갱신한다.
     */
    private static boolean openTabItem(Context ctx, final FileListPage page, final String listItem, final boolean isNewTab) {
        try {
            BookEntry entry = BookEntry.parse(listItem);
            if (entry == null) {
                return false;
            }
            // The entry's starred state follows isNewTab, and its string form becomes the
            // controller's current file before the flag is written.
            entry.setStarred(isNewTab);
            MyApp.controller.currentFile = entry.toString();
            // A negative index means the flag could not be applied, and the method then reports
            // failure before touching any tab or showing a message.
            int index = MyApp.controller.setFileFlag(ctx, MyApp.controller.currentFile, isNewTab);
            if (index < 0) {
                return false;
            }
            TabMenu history = TabMenu.MENU_TAB_HISTORY;
            page.applyItemOption(history.getValue(), RefreshType.INVALIDATE);
            // The visible history tab is patched in place; otherwise it is marked for a full
            // reload on its next show.
            if (TabRefreshState.getCurrentTabType() == TabMenu.MENU_TAB_HISTORY) {
				try {
					// The row is located by the original listItem string, not the updated entry,
					// so the adapter must still hold the old path text at this point.
					int position = page.getAdapter().indexOfPath(listItem);
					if (position >= 0) {
						BookEntry updated = BookEntry.parse(MyApp.controller.getFileList().getPathAt(index));
						page.getAdapter().getItems().set(position, updated);
						boolean excludeAutoDelete = MyApp.controller.isAutoDeleteHistory();
						List favorites = MyApp.controller.listFavorites(ctx, page.favFilter,
								excludeAutoDelete, true);
						// The whole list is replaced from listFavorites after the single row was
						// set, so the row update above only matters if the positions still line up
						// afterwards.
						page.getAdapter().loadItems(favorites, true, true);
						page.getAdapter().refreshItemAt(position);
						page.getAdapter().refreshItemAt(position);
						page.getAdapter().refreshItemAt(position);
					}
				} catch (Exception ignore) {
				}
			}else {page.applyItemOption(history.getValue(), RefreshType.RELOAD);}
			// surface a short status message depending on the new flag state
			if (isNewTab) {
				MessageDispatcher.showNormalResource(ctx, 2131821598);
			} else {
				MessageDispatcher.showNormalResource(ctx, 2131821599);
			}
			// keep the file-list tab in sync (when visible) by removing this entry
			TabMenu currentTab = TabRefreshState.getCurrentTabType();

			// The current tab is read again after the history handling, and on the file tab the
			// entry is removed from the visible list.
			if (currentTab == TabMenu.MENU_TAB_FILE) {
				try {
					int position = page.getAdapter().indexOfPath(listItem);
					if (position >= 0) {
						page.getAdapter().removeItemAt(position);
					}
					page.getAdapter().refreshUi();
				} catch (Exception ignore) {
				}
			}
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}

    private void onSecondaryClick(View text, View button) {
        showPathPopup(text);
    }

    /**
     * 히스토리 전체 삭제를 실행하고 히스토리 탭을 다시 불러온다.
     */
    private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
        MyApp.controller.refreshAll2(getActivity());
        MessageDispatcher.showNormalResource(getActivity(), 2131821619);
        TabMenu history = TabMenu.MENU_TAB_HISTORY;
        applyItemOption(history.getValue(), RefreshType.RELOAD);
        if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
			canRefreshTab();
		}
        dialog.dismiss();
    }

    /**
     * 항목을 기록에서 지운다. isFromHistory이면 히스토리/즐겨찾기/책갈피 중 지울 곳을 묻는 대화창을 띄운다.
     * 삭제가 끝나면 onFinish를 실행한다.
     */
    public static void showRemoveDialog(final Context ctx, final FileListPage page, final String path, final boolean isFromHistory, final Runnable onFinish) {
        try {
            if (BookEntry.parse(path) == null) {
                return;
            }
            if (isFromHistory) {
                new RemoveRecordDialog(page.getActivity(), new RemoveRecordDialog.OnConfirmListener() {
					@Override
					public boolean onConfirm(boolean result, boolean result2, boolean result3) {
						try {
							// The access check runs on confirm, not before the dialog opens; if it
							// fails the dialog still closes, because true is returned.
							if (!FileListPage.checkAccessFor(ctx, page, path, isFromHistory)) {
								return true;
							}
							TabMenu history;
							// Each store is touched only when its checkbox was chosen and the path
							// is actually present there, so an absent entry causes no reload.
							if (result && MyApp.controller.getFileList().findIndex(ctx, path) >= 0) {
								MyApp.controller.isHistoryLoaded(ctx);
								history = TabMenu.MENU_TAB_HISTORY;
								TabRefreshState.setFlag(history, RefreshType.RELOAD);
								if (page.getCurrentTab() == history) {
									// resetTab navigates to an empty path, which clears the
									// current filter and may request a reload.
									page.resetTab(false);
								}
							}
							if (result2 && MyApp.controller.getFileStore().findIndex(ctx, path) >= 0) {
								MyApp.controller.refreshFavoriteCategories(ctx);
								TabMenu favorites = TabMenu.MENU_TAB_FAVOR;
								TabRefreshState.setFlag(favorites, RefreshType.RELOAD);
								if (page.getCurrentTab() == favorites) {
									page.resetTab(false);
								}
							}
							if (result3 && MyApp.controller.getFileOpener().findIndex(ctx, path) >= 0) {
								MyApp.controller.checkStorage(ctx);
								TabMenu bookmarks = TabMenu.MENU_TAB_BOOKMARK;
								TabRefreshState.setFlag(bookmarks, RefreshType.RELOAD);
								if (page.getCurrentTab() == bookmarks) {
									page.resetTab(false);
								}
							}
							// onFinish runs only when no exception was thrown, after all chosen
							// stores were processed.
							if (onFinish != null) {
								onFinish.run();
							}
						} catch (Exception ignore) {
						}
						return true;
					}
				}).show();
            } else {
                // Here isFromHistory is always false, so openTabItem clears the starred flag.
                boolean removed = openTabItem(ctx, page, path, isFromHistory);
                // onFinish is skipped when the flag change failed.
                if (removed && onFinish != null) {
                    onFinish.run();
                }
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissDialog2(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 선택한 항목들을 처리하고 목록을 새로 고친다.
     */
    private void onDeleteSelected(List list, DialogInterface dialog, int which) {
        BookEntry currentEntry = BookEntry.parse(MyApp.controller.getFileList().readLastFile(getActivity()));
        // An empty key means there is no current entry, and the match check below is then skipped
        // for every item.
        String rawKey = "";
        if (currentEntry != null) {
            rawKey = StoragePaths.stripRootAlias(getActivity(), currentEntry.getFirstSegment());
        }
        for (BookEntry item : (List<BookEntry>) list) {
            // Keys are compared without case and after the root alias is stripped, so the same
            // folder under another alias still matches.
            if (!rawKey.isEmpty() && rawKey.equalsIgnoreCase(StoragePaths.stripRootAlias(getActivity(), item.getFirstSegment()))) {
                // When a selected item shares the current entry's key, the file list is emptied;
                // with several matching items this runs once per match.
                MyApp.controller.getFileList().clearLastFile(getActivity());
            }
            addToHistory(item.toString(), false);
        }
        MyApp.controller.isHistoryLoaded(getActivity());
        MessageDispatcher.showSystemResource(getActivity(), 2131821663);
        onRefreshClick(null);
        // After the generic refresh, the history and favourites tabs are refilled from
        // listFavorites without excluding auto-deleted entries.
        if (getCurrentTab() == TabMenu.MENU_TAB_HISTORY ||
			    getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
			try {
				List favorites = MyApp.controller.listFavorites(getActivity(), favFilter, false, true);
				getAdapter().loadItems(favorites, true, true);
			} catch (Exception ignore) {
			}
		}
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissRemoveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 내용 뷰 조건이 맞고 어댑터가 있으면 목록을 다시 불러온다.
     */
    private void reloadListView() {
        try {
            // The list reloads only when setGone reports true for the content view.
            if (ViewUtils.setGone(getContentView())) {
                if (getAdapter() != null) {
                    getAdapter().toggleReloading();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 선택한 항목 중 표시 중인 것의 책갈피를 지운다.
     */
    private void onUnfavoriteSelected(List list, DialogInterface dialog, int which) {
        for (BookEntry item : (List<BookEntry>) list) {
            // Only entries marked visible lose their bookmark; hidden entries in the selection are
            // left as they are.
            if (item.isVisible()) {
                MyApp.controller.removeBookmark(getActivity(), item.getFirstSegment());
            }
        }
        MessageDispatcher.showSystemResource(getActivity(), 2131821640);
        onRefreshClick(null);
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissCopyDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 선택한 항목들의 경로를 모아 SyncManager에 넘긴다.
     */
    private void onCopySelected(List list, DialogInterface dialog, int which) {
        ArrayList<String> paths = new ArrayList<String>();
        for (BookEntry item : (List<BookEntry>) list) {
            paths.add(item.toString());
        }
        // The paths are passed as the entries' full string forms, in selection order.
        SyncManager.confirmAndUpload(getActivity(), paths, true);
        MessageDispatcher.showSystemResource(getActivity(), 2131821681);
        onRefreshClick(null);
        dialog.dismiss();
    }

    /**
     * 대화창을 닫기만 한다.
     */
    private static void dismissMoveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 탭 버튼 바의 클릭 리스너와 탭별 표시 상태를 설정한다.
     */
    private void bindTabButtons() {
        try {
            View view = getContentView();
            // The content view is hidden first, and refreshListView below reloads only if setGone
            // again reports true.
            ViewUtils.setGone(view);
            onRefreshClick(view);
            reloadListView();
            View selectButton = view.findViewById(2131296679);
            if (selectButton != null) {
                FileListPage page = this;
                selectButton.setOnClickListener(v -> page.showSelectMenu(v));
            }
            View copyButton = view.findViewById(2131296682);
            if (copyButton != null) {
                FileListPage page = this;
                copyButton.setOnClickListener(v -> page.onCopyClick(v));
            }
            View monitorButton = view.findViewById(2131296687);
            if (monitorButton != null) {
                FileListPage page = this;
                monitorButton.setOnClickListener(v -> page.reloadItems(v));
            }
            View deleteButton = view.findViewById(2131296683);
            if (deleteButton != null) {
                FileListPage page = this;
                deleteButton.setOnClickListener(v -> page.onDeleteClick(v));
                // On the file tab the delete button's checked state is the inverse of the
                // restricted mode.
                if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
                    ViewUtils.setChecked(deleteButton, !MyApp.controller.isRestricted());
                }
            }
            View floatButton = view.findViewById(2131296686);
            if (floatButton != null) {
                FileListPage page = this;
                floatButton.setOnClickListener(v -> page.onMoreClick(v));
            }
            View tapButton = view.findViewById(2131296681);
            if (tapButton != null) {
				tapButton.setOnClickListener(this::onRefreshClick);
			}
            // On the favourites tab the monitor button gets a different label and copy is
            // disabled; copyButton or monitorButton may be null here.
            if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR) {
                ViewUtils.setTextRes(monitorButton, 2131821146);
                ViewUtils.setEnabled(copyButton, false);
            }
            // The floating menu and the tap button are mutually exclusive: the file and history
            // tabs show the float button, and all other tabs show the tap button.
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE ||
				    getCurrentTab() == TabMenu.MENU_TAB_HISTORY) {
				ViewUtils.setVisible(floatButton);
				ViewUtils.setGone(tapButton);
			} else {
				ViewUtils.setGone(floatButton);
				ViewUtils.setVisible(tapButton);
			}
            ThemeHelper.applyDefaultTint(view, MyApp.controller.isDarkMode(getActivity()));
        } catch (Exception ignore) {
        }
    }

    private void renderList(List items, SortOrder sortOrder, boolean ascending) {
        applySort(items, sortOrder, ascending);
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuOpened(PopupMenu menu) {
    }

    /**
     * 현재 파일의 이름 변경 대화창을 띄우고, 완료되면 책갈피 탭을 갱신한다.
     */
    private void showBookmarkDialog(Context ctx) {
        try {
            String oldTitle = MyApp.controller.currentFile;
            TabRefreshState.renameDocument(getActivity(), oldTitle, new RenameDialog.OnRenamedListener() {
				@Override
				public void onRenamed(RenameDialog dialog, String name) {
					FileListPage page = FileListPage.this;
					// update bookmark tab/current content after renaming the entry
					TabMenu bookmarks = TabMenu.MENU_TAB_BOOKMARK;
					page.applyItemOption(bookmarks.getValue(), RefreshType.RELOAD);
					FileListPage.this.getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(FileListPage.this.getActivity(), FileListPage.this.getAdapter()));
					if (FileListPage.this.getCurrentTab() == bookmarks) {
						FileListPage.this.canRefreshTab();
					}
				}
			});
        } catch (Exception ignore) {
        }
    }

    /**
     * 현재 탭 순번에 해당하는 표시 뷰만 보이고 나머지는 숨긴다.
     */
    private void updateTabVisibility() {
        try {
            View focusedMode = getToolbar();
            View focusedIcon = getFileTabView();
            View menuPanel = getBottomBar();
            // The three id arrays are indexed together, so they must stay the same length and in
            // the same tab order as getCurrentTabIndex().
            for (int i = 0; i < favTabIds.length; i++) {
                View mode = focusedMode.findViewById(favTabIds[i]);
                View icon = focusedIcon.findViewById(altIconIds[i]);
                View menu = menuPanel.findViewById(favIds[i]);
                // Exactly one index is shown; if the current index is out of range, all views are
                // hidden.
                if (i == getCurrentTabIndex()) {
					ViewUtils.setVisible(mode);
					ViewUtils.setVisible(icon);
					ViewUtils.setVisible(menu);
				} else {
					ViewUtils.setGone(mode);
					ViewUtils.setGone(icon);
					ViewUtils.setGone(menu);
				}
            }
        } catch (Exception ignore) {
        }
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuClosed(PopupMenu menu) {
    }

    /** 비어 있는 팝업 메뉴 콜백. */
    private static void onPopupMenuDismissed(PopupMenu menu) {
    }

    /**
     * 정적 상태 값을 바꾼다.
     */
    public static void setDarkMode(Context con, boolean st) {
        // The Context argument is ignored; only the static flag changes, and it is shared by all
        // instances.
        if (busy != st){
            busy = st;
        }
    }

    /**
     * 액티비티의 현재 Configuration을 다시 적용한다.
     */
    public void refreshConfiguration() {
        // If reading the configuration fails, applyConfiguration is still called, with null.
        Configuration newConf = null;
        try {
            newConf = getActivity().getResources().getConfiguration();
        } catch (Exception ignore) {
        }
        try {
            applyConfiguration(newConf);
        } catch (Exception ignore) {
        }
    }

    /**
     * 경로에서 현재 필터 문자열을 만든다. 해석할 수 없으면 빈 문자열.
     */
    public void setCurrentPath(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                currentFilter = "";
                return;
            }
            // The segment is normalised both before and after the root alias is stripped, so the
            // filter matches keys built the same way.
            String raw = ViewUtils.normalizePath(entry.getFirstSegment());
            currentFilter = ViewUtils.normalizePath(StoragePaths.stripRootAlias(getActivity(), raw));
        } catch (Exception ignore) {
        }
    }

    /**
     * 버튼 바의 동작 버튼 클릭 리스너를 설정한다.
     */
    public void bindActionButtons() {
        try {
            ImageButton backButton = getButtonBar().findViewById(2131296692);
            if (backButton != null) {
                FileListPage page = this;
                backButton.setOnClickListener(v -> page.scrollToTop(v));
            }
            ImageButton deleteButton = getButtonBar().findViewById(2131296690);
            if (deleteButton != null) {
                FileListPage page = this;
                deleteButton.setOnClickListener(v -> page.scrollToBottom(v));
            }
            ImageButton cancelButton = getButtonBar().findViewById(2131296693);
            if (cancelButton != null) {
                FileListPage page = this;
                cancelButton.setOnClickListener(v -> page.setOptionOff(v));
            }
            ImageButton hideButton = getButtonBar().findViewById(2131296691);
            if (hideButton != null) {
                FileListPage page = this;
                hideButton.setOnClickListener(v -> page.setOptionOffAlt(v));
            }
            // normalize the appearance of the action widgets once they are bound
            boolean isDarkMode = MyApp.controller.isDarkMode(getActivity());
            ViewUtils.setButtonTint(backButton, isDarkMode);
            ViewUtils.setButtonTint(deleteButton, isDarkMode);
            ViewUtils.setButtonTint(cancelButton, isDarkMode);
            ViewUtils.setButtonTint(hideButton, isDarkMode);

            onTabRefresh();
        } catch (Exception ignore) {
        }
    }

    public void addToFavorites(String path, String description, boolean catchPageFailure) {
        try {
            // The method does nothing if the path is already a favourite, so the store entry is
            // never written twice.
            if (MyApp.controller.isFavorite(getActivity(), path)) {
                return;
            }
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return;
            }
            // catchPageFailure becomes the entry's visible flag and is passed to addFavorite too.
            entry.setVisible(catchPageFailure);
            entry.setNote(description);
            String item = entry.toString();
            // The favourite is written to the controller and then to the file store with the same
            // serialised item and description.
            MyApp.controller.addFavorite(getActivity(), item, catchPageFailure, false);
            MyApp.controller.getFileStore().updateFavor(getActivity(), item, description, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821577);
            TabMenu filesTab = TabMenu.MENU_TAB_FAVOR;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() ==  filesTab) {
				canRefreshTab();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 어댑터에 필터를 적용한다. isBookmarkOrFindTab()이면 NONE을 쓴다.
     */
    public void setSelectionMode(FavFilter filter) {
        try {
            if (getAdapter() != null) {
                // Bookmark and find tabs always use FavFilter.NONE, whatever filter is passed in.
                if (isBookmarkOrFindTab()) {
                    getAdapter().setViewMode(FavFilter.NONE);
                } else {
                    getAdapter().setViewMode(filter);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void refreshRows() {
        try {
            bindHeader(getFirstPanel(), true);
            bindHeader(getLeftPanel(), false);
        } catch (Exception ignore) {
        }
    }

    /**
     * 현재 테마의 색을 패널과 버튼에 적용한다. forceTheme가 아니면 테마가 바뀌었을 때만 적용한다.
     */
    public void applyTheme(boolean forceTheme) {
        try {
            // filterText caches the last applied theme name, compared without case, so a repeat
            // call with the same theme does nothing unless forced.
            if (forceTheme || !filterText.equalsIgnoreCase(ThemeHelper.getCurrentTheme())) {
                filterText = ThemeHelper.getCurrentTheme();
                View root = getButtonBar();
                Context ctx = root.getContext();
                ItemAdapter tabList = ThemeHelper.palette;
                ThemeHelper.setViewsColors(ctx, false, Color.parseColor(tabList.backgroundColor), root.findViewById(2131297375));
                boolean isDark = MyApp.controller.isDarkMode(getActivity());
                View header = getFirstPanel();
                View footer = getLeftPanel();
                View listPanel = getFooterView();
                EditText headerText = header.findViewById(2131296995);
                EditText footerText = footer.findViewById(2131296995);
                if (headerText != null && footerText != null) {
                    // The header and footer text is black in dark mode and white otherwise; both
                    // EditTexts must exist for either to be recoloured.
                    int textColor = isDark ? Color.BLACK : Color.WHITE;
                    headerText.setTextColor(ColorStateList.valueOf(textColor));
                    footerText.setTextColor(ColorStateList.valueOf(textColor));
                }
                // Fully transparent (#00000000) is used as the normal background for the paired
                // header and footer ids.
                int bgNormal = Color.parseColor("#00000000");
                ThemeHelper.setViewIdsColors(root.getContext(), true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToViewIds(root.getContext(), 2131230896, true, 2131296474, 2131296473);
                ThemeHelper.setChildViewsColors(root, true, Color.parseColor(tabList.backgroundColor), header.findViewById(2131296474),
                        header.findViewById(2131296473), footer.findViewById(2131296474), footer.findViewById(2131296473));
                ThemeHelper.applyTintToChildViews(root, 2131230903, true, header.findViewById(2131296474),
                        header.findViewById(2131296473), footer.findViewById(2131296474), footer.findViewById(2131296473));
                ThemeHelper.tintImageViews(getActivity(), header);
                ThemeHelper.tintImageViews(getActivity(), footer);
                // The bottom bar is coloured in its own try block, so a failure there does not
                // stop the list panel and status text being themed.
                try {
                    getBottomBar().setBackgroundColor(Color.parseColor(tabList.backgroundColor));
                } catch (Exception ex4) {
                }
                ItemAdapter PD = ThemeHelper.palette;
                listPanel.setBackgroundColor(Color.parseColor(PD.backgroundColor));
                ThemeHelper.applyTintToChildViews(listPanel, 2131230939, true, getStatusText());
                try {
                    getStatusText().setTextColor(Color.parseColor(PD.textColor));
                } catch (Exception ignore) {
                }
                ThemeHelper.setChildIdsColors(header, true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToChildIds(header, 2131230896, true, 2131296474, 2131296473);
                ThemeHelper.setChildIdsColors(footer, true, bgNormal, 2131296474, 2131296473);
                ThemeHelper.applyTintToChildIds(footer, 2131230896, true, 2131296474, 2131296473);
                // The extra tint for id 2131297980 applies only on the favourites tab; the common
                // list ids are tinted on every tab.
                if (getCurrentTab() == TabMenu.MENU_TAB_FAVOR)
                    ThemeHelper.applyTintToChildIds(listPanel, 2131230931, true, 2131297980);
                ThemeHelper.applyTintToChildIds(listPanel, 2131230931, true,
                        2131296501, 2131296503, 2131296502, 2131296461, 2131296463, 2131296462, 2131296643, 2131296641);
            }
        } catch (Exception ignore) {
        }
    }

    public void removeFromFavorites(String path, boolean includeNote) {
        try {
            // The method does nothing when the path is not a favourite, so no message or reload
            // happens.
            if (!MyApp.controller.isFavorite(getActivity(), path)) {
                return;
            }
            MyApp.controller.removeFavorite(getActivity(), path, includeNote, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821579);
            TabMenu filesTab = TabMenu.MENU_TAB_FAVOR;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() == filesTab) {
				canRefreshTab();
			}
        } catch (Exception ignore) {
        }
    }

    /**
     * 항목의 시각을 지금으로 바꿔 히스토리에 추가/갱신한다.
     */
    public void markAsRecent(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return;
            }
            // An existing history entry is reused so that its stored fields are kept; only its end
            // time is replaced with the current time.
            BookEntry existing = MyApp.controller.findHistoryEntry(getActivity(), entry);
            if (existing != null) {
                entry = existing;
            }
            entry.setEndTime(System.currentTimeMillis());
            MyApp.controller.getFileList().addPath(getActivity(), entry.toString(), true, true, true, true, true);
            MessageDispatcher.showLevelResource(getActivity(), LogLevel.NORMAL, 2131821618);
            TabMenu filesTab = TabMenu.MENU_TAB_HISTORY;
            applyItemOption(filesTab.getValue(), RefreshType.RELOAD);
            if (getCurrentTab() == filesTab) {
				canRefreshTab();
			}
        } catch (Exception ignore) {
        }
    }

    public boolean hasPermission() {
        return ViewUtils.hasAccess(getActivity());
    }

    /**
     * 경로로 이동하며 검색/선택 상태를 정리하고, 필요하면 목록 새로고침을 요청한다. 항상 false를 돌려준다.
     */
    public boolean navigateTo(String path, boolean silent) {
        // Search is closed and the folder changed before the access check, so these always happen
        // even when the method returns early.
        closeSearch();
        changeFolder(path);

        try {
            getAdapter().clearAllChecked();
        } catch (Exception ex5) {
        }

        // Any truthy access check returns immediately, so the rest of this method (host close,
        // filter reset, reload request) runs only when hasAccess reports no access; the return
        // value is false either way.
        if(hasPermission() != false){
            return false;
        }

        // Resetting this static flag affects every page that reads StoragePaths, not just this
        // one.
        StoragePaths.initialized = false;

        PendingValueHolder.initBase(getActivity());

        try {
            if (host != null){
                host.onClose();
            }
        } catch (Exception ex) {
        }

        closeSearchView();

        // On the file tab the filter is cleared only when a path is already set and the target is
        // a different path; on every other tab it is always cleared.
        boolean filesTab = (TabMenu.MENU_TAB_FILE == getCurrentTab());
        if(filesTab) {
            // getPath() must not return null here, since isEmpty() is called on it directly.
            if(!getPath().isEmpty()) {
                if (!isCurrentPath(path)) {
                    dialogOpen = false;
                    setCurrentPath("");
                }
            }
        }else{
            dialogOpen = false;
            setCurrentPath("");
        }

        BookEntry next = BookEntry.parse(path);
        if (next != null) {
            String nextKey = StoragePaths.stripRootAlias(getActivity(), next.getFirstSegment());
            // getCurrentKey() must not return null, since isEmpty() is called on it; any exception
            // here escapes, because this part is not inside a try block.
            String curKey = getAdapter().getCurrentPath();

            // A reload is requested when the adapter has no current key yet or the new path's
            // first segment, with the root alias stripped, differs from it; navigating within the
            // same key does not reload.
            if (curKey.isEmpty() || ! curKey.equals(nextKey)) {
                requestRefresh(RefreshType.RELOAD);
            }
        }

        return false;
    }

    /**
     * 현재 탭에 새로고침 표시가 있는지.
     */
    public boolean hasPendingUpdate() {
        // Any flag other than NONE, including INVALIDATE, counts as a pending update.
        return TabRefreshState.getFlag(getCurrentTab()) != RefreshType.NONE;
    }

    public void openItem(String path) {
        openItemAndRefresh(path, false);
    }

    public boolean resetTab(boolean silent) {
        navigateTo("", silent);
        return false;
    }

    /**
     * value가 set의 키 중 하나로 시작하는지.
     */
    protected boolean startsWithAnyPrefix(KeyValueStore set, String value) {
        // An empty set never matches; otherwise the first key that is a prefix of value returns
        // true.
        if (set.isEmpty()) {
            return false;
        }
        for (int i = 0; i < set.size(); ++i) {
            if (!value.startsWith(set.keyAt(i))) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 항목을 불러오고, 성공하면 히스토리 탭을 갱신한다.
     */
    public void openItemAndRefresh(String path, boolean force) {
        try {
            ViewUtils.prepareOpen(getActivity());
            MyApp.controller.currentFile = path;
            // The current file is set before the import, so it keeps the path even when the import
            // fails.
            if (MyApp.controller.importBook(getActivity(), path, true, force)) {
                MessageDispatcher.showNormalResource(getActivity(), 2131821620);
                TabMenu historyTab = TabMenu.MENU_TAB_HISTORY;
                applyItemOption(historyTab.getValue(), RefreshType.INVALIDATE);
                // keep the history tab in sync if it is visible
                if (getCurrentTabIndex() == historyTab.getValue()) {
                    // The history page is taken from the tab host rather than this page, so the
                    // matching row is reloaded in whichever page shows history.
                    FileListPage historyPage = TabRefreshState.getTabHost().getTab(TabRefreshState.getCurrentTabType().getValue());
                    int position = historyPage.getAdapter().indexOfPath(path);
                    if (position >= 0) {
                        historyPage.getAdapter().refreshItemAt(position);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }
    public  final int[] MENU_FAV_BUTTON_ALS = new int[] { R.id.menu_all_folder, R.id.menu_folder, R.id.menu_file, R.id.menu_media };
	public  final int[] MENU_FAV_BUTTON_IMG = new int[] { R.id.ic_fav_folder_file, R.id.ic_fav_folder, R.id.ic_fav_files, R.id.ic_fav_media };
	public  final int[] MENU_SEARCH_BOTTOM_IDS = new int[] {R.id.menu_fav_all, R.id.menu_search_folder, R.id.menu_search_file, R.id.menu_search_media};
	/**
	 * Returns without doing anything when hasPermission() is true. Otherwise it rebuilds the path
	 * bar for the current tab.
	 */
	public void navigateTo(String path) {
		if (hasPermission()!=false) return;
	    try {
	    	// This is cleared first, so a failure partway through leaves the page with an empty
	    	// current path, not the previous one.
	    	this.currentPath = "";
	        if (this.getCurrentTab() == TabMenu.MENU_TAB_FILE) {
	            String cleanPath = StoragePaths.stripRootAlias( this.getActivity(), path);
	            cleanPath = ViewUtils.cleanPath(cleanPath);
	            BookEntry entry = BookEntry.parse(cleanPath);
	            String downloadPath = StoragePaths.getFilesDirPath( this.getActivity()).toLowerCase();
	            String cachePath = CachePaths.getCacheDirPath( this.getActivity()).toLowerCase();
	            // Paths inside the app's files or cache directories are never shown in the bar.
	            // The bar jumps to the "#SD" location instead. The match is a case-insensitive
	            // prefix test on the path with the remote root taken off, so a server's or
	            // cloud's folder (kept under the cache's FTP root) shows as its entry.
	            if (cleanPath.toLowerCase().startsWith(downloadPath) || cleanPath.toLowerCase().startsWith(cachePath)) {
	                cleanPath = StoragePaths.resolveSpecialPath( this.getActivity(), "#SD");
	                cleanPath = StoragePaths.stripRootAlias( this.getActivity(), cleanPath);
	                cleanPath = ViewUtils.cleanPath(cleanPath);
	            }
	            this.currentPath = cleanPath;
	            String normalized = ViewUtils.normalizePath(cleanPath);
	            cleanPath = StoragePaths.toStoragePath( this.getActivity(), normalized);
	            cleanPath = ViewUtils.cleanPath(cleanPath);
	            // Splitting a leading "/" yields an empty first part. For "/a/b" the parts are "",
	            // "a" and "b".
	            String[] parts = cleanPath.split("/");
	            List tokens = new ArrayList();
	            BookEntry ve = new BookEntry();
	            // Each non-empty part becomes one cumulative token holding all parts up to and
	            // including it. For "/a/b" the tokens are "/a" and "/a/b", because the empty first
	            // part contributes nothing before the separator.
	            for (int i = 0; i < parts.length; i++) {
	                if (parts[i].isEmpty())
	                    continue;
	                StringBuilder sb = new StringBuilder();
	                for (int id2 = 0; id2 <= i; id2++) {
	                    if (id2 > 0) {
	                        sb.append('/');
	                    }
	                    sb.append(parts[id2]);
	                }
	                ve.setSegment(0, StoragePaths.stripRootAlias( this.getActivity(), sb.toString()));
	                // Every token is hidden except the last one, and the last one only when the
	                // parsed entry is visible.
	                ve.setHidden( true);
	                if (entry != null && i == parts.length - 1 && entry.isVisible()) {
	                    ve.setHidden( false);
	                }
	                // The single BookEntry is reused for every token. It is turned into a string
	                // at once, so each token keeps its own segment.
	                tokens.add(ve.toString());
	            }
	            // With no non-empty parts, for example at the root, the bar still gets one "/"
	            // token.
	            if (tokens.isEmpty()) {
	                tokens.add("/");
	            }
	            this.getAdapter().label = tokens.toString();
	            this.getListView().setItems(tokens);
	        } else {
	            // Tabs other than the file tab show the plain cleaned path. It is also handed to
	            // the app as the next path.
	            String cleanPath = ViewUtils.cleanPath(StoragePaths.stripRootAlias( this.getActivity(), path));
	            this.getAdapter().label = cleanPath;
	            MyApp.a.setNextPath(cleanPath);
	            if (this.getCurrentTab() == TabMenu.MENU_TAB_FIND)  {
	            	// Only the find tab shows the cache key form of the path in the status text.
	            	cleanPath = ViewUtils.cleanPath(StoragePaths.toCacheKey(this.getActivity(), cleanPath));
	                ViewUtils.setText(this.getStatusText(), cleanPath);
	            }
	        }
	    } catch (Exception ignored) {}
	}
	public View getToolbar() {
	    try {
	        if (fabView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	fabView = buttonBar.findViewById(R.id.icontoolbar_fab);
	        }
	        return fabView;
	    } catch(Exception e) {}
	    return null;
	}
	public View getFileTabView() {
	    try {
	        if (fileTabView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	fileTabView = buttonBar.findViewById(2131297455);
	        }
	        return fileTabView;
	    } catch(Exception e) {}
	    return null;
	}
	public void showSearchDialog(View arialabel) {
	    try {
	        boolean isFileTab = this.getCurrentTab() == TabMenu.MENU_TAB_FILE;
	        // This becomes true only on the file tab, and only when more than three selected
	        // entries have HTML names. Counting stops at the fourth match.
	        boolean hasEpubLimit = false;
	        if (isFileTab) {
	            try {
	            	Iterator iterator = getAdapter().getCheckedItems().iterator();
	                int count = 0;
	                while (iterator.hasNext()) {
	                	String fileName = ((BookEntry) iterator.next()).getFirstSegment();
	                    if (FileType.isHtmlName(fileName)) {
	                        count++;
	                        if (count > 3) {
	                        	hasEpubLimit = true;
	                        	break;
	                        }
	                    }
	                }
	            } catch(Exception e) {}
	        }
	        // Each getter reads the setting that the dialog hands back in the same slot of
	        // saveOptions, which applyTabSettings saves in its order (the OK button's slot hides
	        // hidden files, the Reverse check box's the sort direction).
	        SearchOptionsDialog dialog = new SearchOptionsDialog(
	        		getActivity(),
	        		new SearchOptionsDialog.SearchOptionsListener() {
	        		@Override public void onCreated(SearchOptionsDialog d) { }
	        		@Override public boolean onNameCleared(SearchOptionsDialog d) { return false; }
	        		// Commits the pending rename and clears the filter text. A refresh is flagged
	        		// only when a search or selection is active.
	        		@Override public void onSave(SearchOptionsDialog dialog) {
	        			try {
	        				FileOps.getCacheManager().cancelPending();
	        			    getAdapter().searchText = "";
	        			    if (getAdapter().hasNameFilter() ||  !getAdapter().getCheckedItems().isEmpty()) {
	        			    	getAdapter().refreshIfNeeded(true);
	        			    }
	        			    ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
	        			} catch(Exception e) {}
	        		}
	        		@Override
	        		public boolean isCancelable() { return MyApp.a.isHideHidden(); }
	                @Override
	                public boolean isHideNonRead() {
	                    return MyApp.a.isFileFilterExclude();
	                }
	               
	                @Override
	                public String getFileName() {
	                	return getAdapter().getCurrentName();
	                }
	               
	                @Override
	                public boolean isDescending() {
	                    return MyApp.a.isSortReverse();
	                }
	               
	                @Override
	                public String getTypeFilter() {
	                    return getAdapter().typeFilter;
	                }
	               
	                @Override
	                public SortMode getFileType() {
	                    return MyApp.a.getFileSortFolder();
	                }
	               
	                @Override
	                public boolean isAutoScroll() {
	                    return MyApp.a.isSortFirst();
	                }
	               
	                @Override
	                public boolean isIncludeSubfolders() {
	                    return MyApp.a.isFolderFilter();
	                }
	               
	                @Override
	                public SortField getSortMode() {
	                    return MyApp.a.getSortType();
	                }
	                // onApply and onApplyAll both apply the same settings through
	                // applyTabSettings. Each returns false if that call throws.
	                @Override
	                public boolean saveOptions(SearchOptionsDialog dialog,
	                                       boolean sortFirst, SortMode sortMode, SortField sortField,
	                                       boolean reverse, boolean hidden, boolean fileFilter,  boolean folderFilter, boolean resetFavorites,
	                                       String filter, String session) {
		       			boolean success = false;
		    			try {
		    				FileListPage.this.applyTabSettings( sortFirst, sortMode, sortField, reverse, hidden, fileFilter, folderFilter, resetFavorites, filter, session);
		       	            ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
		    				success = true;
		    			} catch(Exception e) {}
	                    return success;
	                }
	               
	                @Override
	                public boolean saveOptionsAndClose(SearchOptionsDialog dialog,
	                                          boolean sortFirst, SortMode sortMode, SortField sortField,
	                                          boolean reverse, boolean hidden, boolean fileFilter,  boolean folderFilter, boolean resetFavorites,
	                                          String filter, String session) {
	                	boolean success = false;
		    			try {
		    				FileListPage.this.applyTabSettings( sortFirst, sortMode, sortField, reverse, hidden, fileFilter, folderFilter, resetFavorites, filter, session);
		       	            ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
		    				success = true;
		    			} catch(Exception e) {}
	                    return success;
	                }
	            }
    		);
	        dialog.setOkVisible(isFileTab)
	                .setCancelVisible(isFileTab)
	                .setCancelable(hasEpubLimit)
	                .show2();
	        dialog.show();
	        
	    } catch(Exception e) {}
	}
	public void closeSearchView() {
	}
	public View getButtonBar() {
		return rootView;
	}

	/** True once the page has its view (bindTab ran for it). */
	public boolean isLoaded() {
		return rootView != null;
	}

	/** The pager that shows the page. */
	static ViewPager2 getViewPager(FileListPage page) {
		return page.pager;
	}

	/** Selection mode: the list has checked rows, so a tap toggles a row instead of opening it. */
	public boolean isSelectionMode() {
		return getAdapter() != null && getAdapter().isReloading();
	}

	static boolean isSelecting(FileListPage page) {
		return page.isSelectionMode();
	}
    /**
     * Returns the filtered list only when the path does not open as a folder. In every other case
     * it returns null, either after showing the picker dialog or after opening a file directly.
     */
    protected List filterItems(AppCompatActivity activity, String path, List items) {
        List filtered;
        String folder;
        try {
        	ErrorLogger.reset();
            onRefreshClick(getButtonBar());
            TabMenu tab = this.getCurrentTab();
            TabMenu fileTab = TabMenu.MENU_TAB_FILE;
			// Only the file tab is handled. Other tabs get null before any refresh flag or adapter
			// path is touched.
			if (tab != fileTab) {
				return null;
			}
			TabRefreshState.setFlag(fileTab, RefreshType.NONE);
            try {
                getAdapter().setCurrentPath(getActivity(), path);
            } catch(Exception ex2) {}
            if (items == null)
            	return null;
           	// Root entries are filtered out of a copy, so the caller's list is left unchanged.
           	filtered  = ViewUtils.copyList(items);
			FileOps.filterRootList(filtered, FileOps.EntryKind.BOTH);
            if (ItemViewHelper.resolveOpenModeByPath(activity, path) != StartView.FOLDER) {
                // The preview queue is cleared before the new entries are queued, so previews from
                // the previous folder are not processed.
                PreviewCache.clearQueue();
                PreviewCache.startLoading(activity, filtered, getFileListener());
                return filtered;
            }
            BookEntry first1 = new BookEntry();
            first1.reparse(path);
            String first = first1.getFirstSegment();
            // A visible entry's first segment is reduced to its directory. Otherwise the segment
            // is used as given.
            folder = first1.isVisible() ? ViewUtils.toDirectoryPath(first) : first;
            MyApp.a.currentFolder = folder;
            this.navigateTo(ViewUtils.toParentPath(folder));
            FolderPickerDialog dialog = new FolderPickerDialog(activity, R.style.RoundedCornersDialog, filtered, path, new FolderPickerDialog.SelectionCallback() {
                @Override
                public boolean onSelect(FolderPickerDialog dialog, String value) {
                    boolean picked = false;
                    try {
                        AppController app = MyApp.a;
                        app.currentFile = value;
                        app.setPrevPath(value);
                        SyncManager.skipNext = false;
                        FileOps.getCacheManager().openFileFromPath(FileListPage.this.getActivity(), FileListPage.this.getHandler(), FileListPage.this.createOpenListener(), value, FileKind.AUTO, false);
                        picked = true;
                    } catch(Exception e) {}
                    return picked;
                }
            });
            // When the picker has entries, the user chooses and onPick opens the file. The direct
            // open below runs only when the picker is empty.
            if (dialog.hasSelection()) {
                dialog.show();
                return null;
            }
        } catch(Exception ex) {
        	return null;
        }
        try {
            AppController app = MyApp.a;
            app.currentFile = folder;
            app.setPrevPath(folder);
            // Prefers the book the app resolves for this path. If none resolves, it falls back to
            // the first filtered entry. Nothing opens when both are missing.
            BookEntry be = MyApp.a.resolveBook2(activity, BookEntry.parse(path));
            if (be == null && !filtered.isEmpty()) {
                be = (BookEntry) filtered.get(0);
            }
            if (be != null) {
                SyncManager.skipNext = false;
                FileOps.getCacheManager().openFileFromPath(this.getActivity(), this.getHandler(), this.createOpenListener(), be.toString(), FileKind.AUTO, false);
            }
        } catch(Exception e) {}
        return null;
    }
    /**
     * Rebuilds items in the order of the store's keys. Each key carries a prefix that places files
     * and folders apart. Folders also carry a group name.
     */
    protected void buildSortedFileList(AppCompatActivity activity, List items) {
    	try {
            // Keys get a prefix so that folders and files sort apart.
            String fileKeyPrefix = "0";
            boolean sortFirst = MyApp.a.isSortFirst();
            String folderKeyPrefix = "9";
            // By default files get "0" and folders get "9", so files come first. With sortFirst,
            // folders get "2" and files get "9".
            if (sortFirst) {
                folderKeyPrefix = "2";
                fileKeyPrefix = "9";
            }
            KeyValueStore sorted = new KeyValueStore();
            KeyValueStore groupCounts = new KeyValueStore();
            int size = items.size();
            String progressLabel = ViewUtils.getStringRes(activity, 2131821674);
            Iterator iterator = items.iterator();
            int index = 0;
            int keyLength = 0;
            while (iterator.hasNext()) {
                BookEntry entry = (BookEntry) iterator.next();
                index++;
                String lowerPath = entry.getFirstSegment().toLowerCase();
                String key;
                if (entry.isVisible()) {
                    // Group names are cached per lower-cased path in pathHistory, so an entry is
                    // looked up only once until the history is cleared. An empty value means not
                    // cached yet, and "-" means no group.
                    String group = pathHistory.get(lowerPath);
                    if (group.isEmpty()) {
                        group = ThumbnailBuilder.hashImage(activity, entry.getFirstSegment());
                        pathHistory.put(lowerPath, group);
                    }
                    if (!group.isEmpty() && !group.equals("-")) {
                        String message = progressLabel + "\n" + index + " / " + size + " \u21d2 " + ViewUtils.getFileName(entry.getFirstSegment());
                        MyApp.a.showProgress(activity, message);
                        // Only folders with a real group are counted. With the default prefix,
                        // group "abc" gives the key "9abc_$_", which is 7 characters long.
                        String groupKey = folderKeyPrefix + group + "_$_";
                        groupCounts.putInt(groupKey, groupCounts.getInt(groupKey) + 1);
                        // Holds the length of the last counted group key only. It is not a maximum
                        // over all groups.
                        keyLength = groupKey.length();
                    }
                    key = folderKeyPrefix + group + "_$_" + lowerPath;
                } else {
                    key = fileKeyPrefix + lowerPath;
                }
                // Lower-cased paths in the key make the ordering case-insensitive. Two entries
                // with the same key keep only the later one.
                sorted.put(key, entry.toString());
            }
            items.clear();
            KeyValueStore result = new KeyValueStore();
            // Regrouping happens only when that last group key is longer than 10 characters.
            // Otherwise the keys are used unchanged.
            if (keyLength > 10) {
                // Only groups holding at least two folders are kept together.
                for (int i = groupCounts.size() - 1; i >= 0; i--) {
                    String countText = groupCounts.valueAt(i);
                    int count;
                    if (!countText.isEmpty()) {
                        try {
                            count = Integer.parseInt(countText);
                        } catch(Exception e) {
                            count = 0;
                        }
                    } else {
                        count = 0;
                    }
                    if (count < 2) {
                        groupCounts.removeAt(i);
                    }
                }
                for (int i = 0; i < sorted.size(); i++) {
                    String key = sorted.keyAt(i);
                    String value = sorted.valueAt(i);
                    if (!key.startsWith(fileKeyPrefix)) {
                        // Folders in a group with two or more members have their first character
                        // replaced with "1". This places them ahead of folders with prefix "2" or
                        // "9". With the default prefixes they still come after files, which use
                        // "0".
                        if (startsWithAnyPrefix(groupCounts, key)) {
                            key = "1" + key.substring(1);
                        } else {
                            BookEntry entry = BookEntry.parse(value);
                            if (entry != null) {
                                // Folders in single-member groups lose their group name and fall
                                // back to the shared "-" group.
                                key = folderKeyPrefix + "-_$_" + entry.getFirstSegment().toLowerCase();
                            }
                        }
                    }
                    result.put(key, value);
                }
            } else {
                result.putAll(sorted);
            }
            sorted.clear();
            // Entries are re-parsed from their stored strings. items therefore holds fresh
            // BookEntry objects, not the originals.
            for (int i = 0; i < result.size(); i++) {
                items.add(BookEntry.parse(result.valueAt(i)));
            }
    	} catch(Exception e) {}
    }
    public void onFilesLoaded(Context context, List<BookEntry> items) {
        this.closeSearchView();
    }
    public String getCurrentTitle() {
    	return pendingPath2;
    }
    /**
     * Returns true when the path is already the current one, telling the caller to skip the
     * rebuild. Otherwise the group cache is cleared so group names are recomputed.
     */
    protected boolean prepareSortedList(AppCompatActivity activity, String path, List items) {
        try {
            String sortKey = path;
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
            	if (this.isCurrentPath(sortKey) != false) {
            		return true;
            	}
                pathHistory.clear();
            	ItemViewHelper.sortFileList(items, SortOrder.SORT == SortOrder.SORT_NAME);
            }
        } catch (Exception ex) { }
        return false;
    }
	protected FileTaskManager.TaskListener createOpenListener() {
        return new FileTaskManager.TaskListener() {
            @Override public boolean useCallbacks() { return true; }
            // Both branches send the same bundle, reporting one file of one. They differ only in
            // the message: streaming for supported archives on named volumes, and plain download
            // otherwise.
            @Override public void onStreamOpened(AppCompatActivity activity, String msg, TlsStreamProxy session) {
                try {
                    BookEntry entry = BookEntry.parse(msg);
                    if (entry == null) return;
                    boolean useRemote = (StoragePaths.isNamedVolumePath(activity, entry.getFirstSegment()) && TlsStreamProxy.isSupportedArchive(activity, entry.getFirstSegment()) );
                    if (useRemote) {
                        Bundle bundle = new Bundle();
                        ViewUtils.putInt(bundle, "file_count_all", 1);
                        ViewUtils.putInt(bundle, "file_count", 1);
                        IntHolder.setValue( 0);
                        ViewUtils.putString(bundle, "file_name", msg);
                        ViewUtils.putString(bundle, "file_dest", msg);
                        ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_OPEN_STREAM_DOWN_OK.getValue(), bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        ViewUtils.putInt(bundle, "file_count_all", 1);
                        ViewUtils.putInt(bundle, "file_count", 1);
                        IntHolder.setValue( 0);
                        ViewUtils.putString(bundle, "file_name", msg);
                        ViewUtils.putString(bundle, "file_dest", msg);
                        ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), bundle);
                    }
                } catch(Exception e){}
            }
        };
    }
    public void onRefreshClick(View view) {
    	reloadListView();
	}
	public void addFavoriteItems(View view) {
        try {
            // The selection is captured when the dialog opens. Entries selected afterward are not
            // added.
            List selected = getAdapter().getCheckedItems();
            if (selected != null && !selected.isEmpty()) {
                FolderNameDialog dialog = new FolderNameDialog(getActivity(), false, new FolderNameDialog.Listener() {
					@Override
					public void onOpen(FolderNameDialog dialog, String name) {
						super.onOpen(dialog, name);
					}
					@Override
					public void onCancel(FolderNameDialog dialog) {
						super.onCancel(dialog);
						dialog.dismiss();
					}
					@Override
		            public void onConfirm(FolderNameDialog dialog, String target) {
						super.onConfirm(dialog, target);
						for (BookEntry entry : (List<BookEntry>) selected) {
		                    FileListPage.this.addToFavorites( entry.toString(), target, entry.isVisible());
		                }
		                MessageDispatcher.showSystemResource(FileListPage.this.getActivity(), R.string.dialog_button_add_fav);
		                FileListPage.this.onRefreshClick(null);
		                TabMenu favorTab = TabMenu.MENU_TAB_FAVOR;
		                FileListPage.this.applyItemOption(favorTab.getValue(), RefreshType.RELOAD);
		                FileListPage.this.getAdapter().scheduleScrollTo(true, ItemViewHelper.buildItemList(FileListPage.this.getActivity(), FileListPage.this.getAdapter()));
		                if (FileListPage.this.getCurrentTab() == favorTab) {
		                   ViewUtils.showMessage(FileListPage.this.getHandler(), AppMessage.MSG_FILE_RENAME_OK.getValue());
					    }
		                dialog.dismiss();
					}
				});
                dialog.show();
            }
        } catch (Exception ex) {
        }
    }
	public void toggleHiddenFiles() {
        try {
        	View list = rootView.findViewById(R.id.icontoolbar_list);
        	// busy is static, so every page shares the flipped state. It is set to the opposite of
        	// the list button's current selection and then passed to the app before the list
        	// reloads.
        	busy = !ViewUtils.isViewSelected(list) ;
        	ViewUtils.setVisibleState(list, busy);
        	MyApp.a.setFileListNavigation(busy);           
        	MyApp.a.loadList( this.getActivity()); 
        } catch (Exception ex) {
        }
    }
	protected void showFavTabs(View allTab, View folderTab, View fileTab) {
        ViewUtils.setSelectedState(allTab, favFilter == FavoriteFilter.favAll);
        ViewUtils.setSelectedState(folderTab, favFilter == FavoriteFilter.favFolder);
        ViewUtils.setSelectedState(fileTab, favFilter == FavoriteFilter.favFile);
    }
    public AppCompatActivity getHostActivity() {
        return this.getActivity();
    }
    public View getBottomBar() {
    	try {
	        if (bottomBarView == null) {
	        	View buttonBar = getButtonBar();
	        	if (buttonBar == null) return null;
	        	bottomBarView = buttonBar.findViewById(R.id.view_bottombar);
	        }
	        return bottomBarView;
    	} catch(Exception e) {}
        return null;
    }
	public void onTabRefresh() {
		try {
			// Reapplies the shared busy state to this page's list button.
			ViewUtils.setVisibleState(rootView.findViewById(R.id.icontoolbar_list), busy);
		} catch(Exception e) {}
	}
	public void loadPathAsync(String path, boolean selected, Runnable r) {
		Runnable refreshTask = r;
		try {
			showRemoveDialog(this.getActivity(), this,path, selected, refreshTask);
		} catch(Exception e) {};
	}
	/**
	 * Always false unless dialogOpen is set and getPath() is non-empty. The entry's first segment
	 * is compared with getPath() ignoring case.
	 */
	public boolean isCurrentPath(String sortKey) {
	try {
	    if (dialogOpen==false) return false;
		String mayBePath = sortKey;
	    String parent = getPath();
	    if (parent.isEmpty()) {  return false; } 
	    BookEntry be = BookEntry.parse(mayBePath);
	    if (be == null) {
	        return false;
	    }
	    String filesDir = ViewUtils.normalizePath(be.getFirstSegment());
	    StoragePaths.stripRootAlias(this.getActivity(), filesDir);
	    String fullPath = ViewUtils.normalizePath(be.getFirstSegment());
	    return  parent.equalsIgnoreCase(fullPath);
	} catch(Exception e) {}
	return false;
	}
	public void showConfirmDialog(View view) {
        try {
        	List selected = getAdapter().getCheckedItems();
            if (selected != null && ! selected.isEmpty()) {
            	FileListPage c = this;
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity())
                    .setMessage(R.string.dialog_message_remove_favorites)
                    .setPositiveButton(R.string.confirm_ok, (dialog, which) -> c.onDeleteSelected(selected, dialog, which))
                    .setNegativeButton(R.string.cancel_cancel, (dialog, which) -> FileListPage.dismissRemoveDialog(dialog, which));
		          ThemeHelper.showBuilderDialog(getActivity(), builder);
            }
        } catch (Exception ex) { }
    }
	/**
	 * Sizes above XLARGE use the xxlarge layout. The grid layout takes precedence over every size
	 * when grid is allowed and the view mode is GRID.
	 */
	public int getLayoutResId() {
        FontSize size = this.getIconSizeMode();
        int result;
        if (size == FontSize.SMALL) {
            result = R.layout.file_list_view_small;
        } else if (size == FontSize.NORMAL) {
            result = R.layout.file_list_view_normal;
        } else if (size == FontSize.LARGE) {
            result = R.layout.file_list_view_large;
        } else if (size == FontSize.XLARGE) {
            result = R.layout.file_list_view_xlarge;
        } else if (size.getIndex() > FontSize.XLARGE.getIndex()) {
            result = R.layout.file_list_view_xxlarge;
        } else {
            result = R.layout.file_list_view_normal;
        }

        // Grid cells are fixed-size, so the RecyclerView is told its size does not change. List
        // mode turns this back off.
        if (gridAllowed == true && this.getViewMode() == com.alvario.easyview.recyclerview.LayoutMode.GRID) {
            try {
                RecyclerView list = recyclerView;
                if (list != null)  list.setHasFixedSize(true);
            } catch(Exception e) {}
            result = R.layout.file_list_view_grid;
		} else {
            try {
                RecyclerView list = recyclerView;
                if (list != null) list.setHasFixedSize(false);
            } catch(Exception e) {}
		}
        return result;
    }
	public Handler getHandler() {
		return host.getHandler();
	}
	public void refreshListView() {
	    try {
	        if (this.getAdapter() != null) {
	            this.getAdapter().refreshData(true);
	        }
	    } catch (Exception ex) {}
	}
	public FontSize getIconSizeMode() {
    	return this.gridMode;
    }
	/**
	 * The adapter is cleared even if the folder handling below fails. A null or empty path falls
	 * back to the app's current folder.
	 */
	public void changeFolder(String path) {
        try {
			this.getAdapter().clearItems(false);
        } catch (Exception ignored) { }
        try {
        	PreviewCache.reset(true) ;
            String folder = path == null || path.isEmpty() ? MyApp.a.currentFolder : path;
            folder = ViewUtils.cleanPath(StoragePaths.stripRootAlias(getActivity(), folder));
            // The session is closed and the loader and cache are reset only when leaving for a
            // path that is not a named volume.
            if (StoragePaths.isNamedVolumePath(getActivity(), folder) == false)  {
                FileOps.getCacheManager().getSession().close();
				FileOps.getCacheManager().resetStop();
            	FileOps.getCacheManager().stopPrefetch();
		        FileOps.getCacheManager().clearCache();
			}
        } catch (Exception ignored) { }
	}

	public String getDefaultString() {
		return "";
	}

    public void onCopyItemsClick(View v) {
        try {
        	// 선택
            List<BookEntry> selectedItems = getAdapter().getCheckedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
            	return;
            }
            // The first checked item's text is used as the dialog title, so the list must be
            // non-empty, which the check above ensures.
            String title = selectedItems.get(0).toString();
            new StyleChoiceDialog(getActivity(), title, new StyleChoiceDialog.ResultCallback() {
            	@Override
            	public void onCancelled(final DialogInterface dialog) {
            		super.onCancelled(dialog);
            	}
            	@Override
            	public void onResult(final DialogInterface dialog, final PageViewMode style, final ViewDirection direction) {
            		try {
                    	CustomValue v2 = new CustomValue(style, direction);
            			for (BookEntry item : selectedItems) {
                            // Only visible items get the chosen style; the style is stored under
                            // each item's first segment, so items sharing a segment share one
                            // setting.
                            if (item.isVisible()) MyApp.app.saveViewStyle(getActivity(), item.getFirstSegment(), v2);
            			}
                        // 메세지
                        MessageDispatcher.showSystemResource(getActivity(), R.string.toast_group_set);
                        // The list is refreshed before the dialog closes so the new grouping shows
                        // at once.
                        onRefreshClick(null);
                		dialog.dismiss();
            		} catch (Exception ex) {}
            	}
            }).showDialog();
        } catch (Exception ex) {}
    }
    public ViewGroup getContentView() {
    	try {
    		if (contentLayout == null) {
    			contentLayout = (ViewGroup)getButtonBar().findViewById(R.id.auto_layout);
    		}
    		return contentLayout;
    	} catch (Exception ex) {
    		return null;
    	}
    }

	public void onUnfavoriteClick(View v) {
        try {
        	// 선택
            List<BookEntry> items = getAdapter().getCheckedItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            AlertDialog.Builder dlg = ThemeHelper.createDialogBuilder(getActivity())
					.setMessage(R.string.dlg_comfirm_delete)
					.setPositiveButton(R.string.btn_ok, (dialog, whichButton) -> onUnfavoriteSelected(items, dialog, whichButton))
					.setNegativeButton(R.string.btn_cancel, FileListPage::dismissCopyDialog);
            ThemeHelper.showBuilderDialog(getActivity(), dlg);
        } catch (Exception ex) {}
    }
    public ViewGroup getRightContainer() {
    	try {
    		if (rightContainer == null) {
    			rightContainer = (ViewGroup)getButtonBar().findViewById(R.id.btn_right_container);
    		}
    		return rightContainer;
    	} catch (Exception ex) {
    		return null;
    	}
    }
    public void onMoveClick(View v) {
        try {
        	// Moving needs both the feature access check and the app-level permission; either
        	// failing leaves the action silently.
        	if (!FeatureAccessChecker.requireEcAccess(getActivity())) {
        		return;
        	}
        	if (!MyApp.app.isMoveAllowed()) {
        		return;
        	}
        	// 선택
            List<BookEntry> items = getAdapter().getCheckedItems();
            if (items == null || items.isEmpty()) {
                return;
            }
            AlertDialog.Builder dlg = ThemeHelper.createDialogBuilder(getActivity())
					.setMessage(R.string.dlg_comfirm_move)
					.setPositiveButton(R.string.btn_ok, (dialog, whichButton) -> onCopySelected(items, dialog, whichButton))
					.setNegativeButton(R.string.btn_cancel, FileListPage::dismissMoveDialog);
            ThemeHelper.showBuilderDialog(getActivity(), dlg);
        } catch (Exception ex) {}
    }

	public View getFooterView() {
        try {
            if (bottomBar == null) {
                // 아래 바
                View bottomView = getBottomBar();
                if (bottomView == null) return null;
                // The footer, left panel and first panel are looked up once by the tab index at
                // first use and then cached; they stay tied to that tab. The index must be 0 to 3
                // to fit the id arrays, otherwise the lookup fails and null is returned.
                bottomBar = bottomView.findViewById(favIds[getCurrentTabIndex()]);
            }
            return bottomBar;
        } catch (Exception ex) {
        	return null;
        }
    }
    // 메뉴
    public void onMenuClick(View v) {
        try {
        	TabMenu menu = getCurrentTab();
            // On the file, history, favourite and bookmark tabs the menu button redraws the
            // current list or view; any other tab falls back to a full refresh.
            if (menu == TabMenu.MENU_TAB_FILE || menu == TabMenu.MENU_TAB_HISTORY || menu == TabMenu.MENU_TAB_FAVOR || menu == TabMenu.MENU_TAB_BOOKMARK) {
                if (isListShown()) {
                    refreshListView();
                } else {
                    refreshContentView();
                }
            } else {
            	onRefreshClick(v);
            }
        } catch (Exception ex) {}
    }
    public View getLeftPanel() {
        try {
            if (progressView == null) {
                progressView = getFileTabView().findViewById(altIconIds[getCurrentTabIndex()]);
            }
            return progressView;
        } catch (Exception ex) {
        	return null;
        }
    }
    public View getFirstPanel() {
        try {
            if (emptyView == null) {
                emptyView = getToolbar().findViewById(favTabIds[getCurrentTabIndex()]);
            }
            return emptyView;
        } catch (Exception ex) {
        	return null;
        }
    }
    public void onRefreshClick2(View v) {
        try {
            toggleHiddenFiles();
        } catch (Exception ex) {}
    }
    /**
     * Grid mode is downgraded to the vertical list when grids are not allowed, and the field
     * itself is overwritten, so later calls see VERT too.
     */
    public LayoutMode getViewMode() {
    	if (!gridAllowed && layoutMode == LayoutMode.GRID) {
    		layoutMode = LayoutMode.VERT;
    	}
        return layoutMode;
    }
    public FileListManager getAdapter() {
        if (adapter == null) {
            initAdapter();
        }
        return adapter;
    }
    protected FileTaskManager.TaskListener getOperationListener() {
        if (dialogCallback == null) {
            dialogCallback = new FileTaskManager.TaskListener() {
                @Override
                public boolean onListCached(AppCompatActivity activity, String path, List items) {
                    return prepareList(activity, path, items, false);
                }
                @Override
                public boolean onListLoaded(AppCompatActivity activity, String path, List items) {
                    return prepareList(activity, path, items, true);
                }
                // 목록을 준비한다.
                public boolean prepareList(final AppCompatActivity activity, final String path, final List<BookEntry> list, final boolean isList) {
                    try {
                    	// The adapter is unlocked first so the list can accept the new items even
                    	// if filtering fails below.
                    	getAdapter().setLocked(false);
                        // 방금 구한 목록 필터링
                        final List<BookEntry> newList = filterItems(activity, path, list);
                        // A null from filtering means the result is dropped and the prompt reports
                        // false to the task manager.
                        if (newList == null) return false;
                        // 현재 목록이면
                        final boolean isCur = getCurrentTab() == TabMenu.MENU_TAB_FILE && isCurrentPath(path);
                        // 목록 적용 (백그라운드)
                        if (isCur) {
                            // Clearing the path history must happen before the background load is
                            // queued, because the queued task rebuilds the current list.
                            pathHistory.clear();
                        }
                        // Sorting runs on the background queue; the UI update is posted back to
                        // the UI thread once sorting finishes.
                        backgroundQueue.execute(() -> loadInBackground(isCur, activity, newList, path, isList));
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }
                private void openAndRefresh(final AppCompatActivity activity, final String path, final List<BookEntry> list, final boolean isList) {
                    FileListPage.this.openPath(activity, path, list, isList);
                    // updateView is called only when the adapter has flagged itself, which avoids
                    // a redraw after every open.
                    if (getAdapter().needsRefresh) {
                        getAdapter().updateView();
                    }
                }
				private void loadInBackground(boolean isCur, final AppCompatActivity activity, final List<BookEntry> list, final String path, final boolean isList) {
					try {
						// The progress indicator opens before sorting and is closed in finally, so
						// it also closes after an exception; on success the close message is sent
						// twice, before the UI post and again in finally.
						ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_NOW.getValue());
						// 목록 구성
						if (isCur) {
						    buildSortedFileList(activity, list);
						} else {
							prepareSortedList(activity, path, list);
						}
                        ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
                        // The view must be touched only on the UI thread, so openPath and any
                        // pending adapter update run through runOnUi.
                        ThreadUtils.runOnUi(getActivity(), () -> openAndRefresh(activity, path, list, isList));
					} catch (Exception ex) {
					} finally {
						ViewUtils.sendMessage(getHandler(), AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
					}
				}
            };
        }
        return dialogCallback;
    }
    protected PreviewCache.Callback getFileListener() {
        if (bookmarkSource != null) return bookmarkSource;
        bookmarkSource = new PreviewCache.Callback() {
        	// 항목 갱신 통지
        	@Override
        	public void onItem(Context activity, String path) {
            	try {
    		        ViewUtils.sendMessage(MyApp.app.getMainHandler(), AppMessage.CODE_FILELIST_UPDATE_ITEM.getValue(), "file", path);
            	} catch (Exception ex) {}
        	}
        	// 끝남
        	@Override
        	public void onDone(Context context) {
            	try {
                    MyApp.app.postMessage(AppMessage.WM_FILELIST_INVALIDATE.getValue(), new String[0]);
            	} catch (Exception ex) {}
        	}
        };
        return bookmarkSource;
    }
    public void onFilterClick(View v) {
        // 옵션창 보여주기
        try {
            new OptionDialog(getActivity(), new OptionDialog.ResultListener() {
                @Override
                public boolean onResult(OptionDialog self) {
                    try {
                        if (getActivity().isFinishing()) {
                        	return true;
                        }
                    } catch (Exception ex) {}
                    closeSearchView();
                    // 옵션 확인 통지 (to the main screen, which applies the options to its tabs)
                    ViewUtils.sendMessage(getHandler(), AppMessage.WM_FILELIST_OPTION_OK.getValue());
                    return true;
                }
            }).showDialog();
        } catch (Exception ex) {}
    }
    public int getCurrentTabIndex() {
        return tabIndex;
    }
    public void onViewOptionClick(View v) {
    	// 옵션창 보여주기
    	try {
            // 새로고침
            onRefreshClick(v);
            // 통지
            MyApp.app.postMessage(AppMessage.WM_VIEW_OPTION.getValue(), new String[0]);
            // 창 열기
            MyApp.app.openViewOptions(v.getContext());
    	} catch (Exception ex) {}
    }
    public TabMenu getCurrentTab() {
    	return TabMenu.fromValue(getCurrentTabIndex());
    }
    /**
     * The order matters: refresh and close search first, then reset the folder, base values and
     * path. It always returns false.
     */
    public boolean resetState() {
        onRefreshClick(null);
        closeSearch();
        changeFolder("");
        PendingValueHolder.initBase(getActivity());
        dialogOpen = false;
        setCurrentPath("");
        return false;
    }
    public FileListController getListView() {
    	return listAdapter;
    }
    /**
     * 새로고침
     */
    public boolean canRefreshTab() {
        return reloadList(true);
    }

    public TextView getStatusText() {
        try {
            if (emptyText == null) {
                // The status text depends on the footer view; if the footer is null the lookup
                // throws and null is returned.
                emptyText = getFooterView().findViewById(R.id.btn_href_path_pos);
            }
            return emptyText;
        } catch (Exception ex) {
        	return null;
        }
    }

    public boolean reloadList(boolean same) {
        // When hasPermission returns true the reload is skipped before any state is touched, and
        // the caller gets false.
        if (hasPermission()) return false;
        MyApp.app.beginReload();
        PendingValueHolder.initBase(getActivity());
        try {
            onRefreshClick(null);
            closeSearch();
            // 위치 잡기용 아이템 목록을 준비한다.
            if (!getAdapter().hasPendingScroll()) {
                getAdapter().scheduleScrollTo(same, ItemViewHelper.buildItemListWith(getActivity(), getAdapter(), MyApp.app.currentPath));
            }
            PendingValueHolder.setPendingText("");
            // 재구성 필요
            ItemViewHelper.reloadNeeded = true;
            if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
            	final String path = StoragePaths.stripRootAlias(getActivity(), MyApp.app.currentPath);
            	// 새로 읽어야 하면 캐시 정리
            	final RefreshType option = getViewOption();
            	// An empty list is always reloaded even when the tab's refresh flag says
            	// otherwise, so a tab that never loaded is not stuck showing nothing; only a
            	// RELOAD result clears the folder cache for the path.
            	final RefreshType value = option != RefreshType.RELOAD && getAdapter().getItemCount() <= 0 ? RefreshType.RELOAD : option;
            	if (value == RefreshType.RELOAD) {
            		FileOps.getCacheManager().clearCache(getActivity(), path);
            	}
            	return navigateTo(path, false);
            } else {
            	return resetTab(false);
            }
        } finally {
            MyApp.app.loadState = RefreshType.NONE;
        }
    }
    public RefreshType getViewOption() {
        return TabRefreshState.getFlag(getCurrentTab());
    }
    protected void applyItemOption(int position, RefreshType value) {
        try {
            if (pagerAdapter == null) return;
            pagerAdapter.getTabOrNull(position).requestRefresh(value);
        } catch (Exception ex) {}
    }
    public AppCompatActivity getActivity() {
        return host.getActivity();
    }
    public void requestRefresh(RefreshType value) {
        TabRefreshState.setFlag(getCurrentTab(), value);
    }
    public List<BookEntry> getSelectedItems() {
        return items;
    }
    public void saveOptionEnabled(RefreshType flag, boolean value) {
    	TabRefreshState.setFlagChecked(getCurrentTab(), flag, value);
    }
    public boolean initAdapter() {
    	try {
    		// The layout id is read before the list exists, so the view holder factory gets the
    		// layout for the current mode.
    		final int layout = getLayoutResId();
    		recyclerView = (FastScrollRecyclerView) rootView.findViewById(2131297558);
	        // 목록 동작
	        final ListItemCallbacks.SelectionListener listener = new ListItemCallbacks.SelectionListener() {
	            private void updateItemCheck(ListItemHolder holder, View v) {
	                if (holder.isLeaf()) {
	                    return;
	                }
	                getAdapter().updateItem(holder);
	            }
	            private void handleItemClick(FileViewHolderFactory.ItemViewHolder h, RecyclerView.ViewHolder aVh, BookEntry entry, final View v) {
	                try {
	                    if (clickBlocked) {
	                        return;
	                    }
	                    // Clicks on an area that is not visible are ignored, which prevents
	                    // actions from hidden cells.
	                    if (ViewUtils.isVisible(h.getDetailArea()) == false) return;
	                    // 클릭 통지
	                    final int pos = aVh.getAdapterPosition();
	                    FileListPage.callOnItemLongPress(FileListPage.this, getAdapter(), v, entry.toString(), pos, pos);
	                } catch (Exception ex) {}
	            }
	            private void bindHolder(final RecyclerView.ViewHolder aVh, int position, final ListItemHolder info, final View v) {
	                FileListPage.callToggleItemChecked(FileListPage.this, aVh, position, info);
	            }

	            @Override
	            public AppCompatActivity getActivity() {
	                return getContextActivity();
	            }

	            public AppCompatActivity getContextActivity() {
	                return getHostActivity();
	            }

	            @Override
	            public void onBind(final RecyclerView.ViewHolder aVh, int position, final ListItemHolder info) {
	                if (aVh == null) {
	                    return;
	                }
	                try {
	                    // A negative position means the holder is no longer bound to an item, so
	                    // binding stops.
	                    if (aVh.getAdapterPosition() < 0) return;
	                    final FileViewHolderFactory.ItemViewHolder h = (FileViewHolderFactory.ItemViewHolder)aVh;
	                    final FontListItemData item = (FontListItemData) info.getData();
	                    if (item.file == null) {
	                        return;
	                    }
	                    // A copy of the entry is made so the click listeners below keep the item
	                    // as it was at bind time.
	                    final BookEntry entry = new BookEntry(item.file);
			            final boolean isGrid = getViewMode() == LayoutMode.GRID;
	                    // 정보 표시/선택
	                    try {
	                    	// The separate select area is wired only in list mode; in grid mode it
	                    	// keeps no handler from this bind.
	                    	if (!isGrid) {
	                    		if (h.getCheckArea() != null) {
	                    			ViewUtils.applyStyle(h.getCheckArea(), MyApp.app.getClickStyle(getContextActivity()));
	                    			h.getCheckArea().setOnClickListener(v -> updateItemCheck(info, v));
	                    		}
	                    	}
		                    // 클릭 통지
		                    final View.OnClickListener listener = v -> handleItemClick(h, aVh, entry, v);
		                    if (h.getDetailArea() != null) {
		                        // 클릭 이벤트를 따로 설정
		                        ViewUtils.applyStyle(h.getDetailArea(), MyApp.app.getClickStyle(getContextActivity()));
		                        h.getDetailArea().setOnClickListener(listener);
		                    }
		                    final View icon = h.getIconView();
		                    if (icon != null) {
		                        icon.setOnClickListener(listener);
		                    }
		                    final View cover = h.getOverlayView();
		                    if (cover != null) {
		                    	cover.setOnClickListener(listener);
		                    }
		                    // 체크 통지
		                    if (h.getCheckBox() != null) {
		                        // The checkbox state is set only while selection mode is on; in
		                        // normal mode the box keeps whatever state it had before.
		                        if ((isSelecting(FileListPage.this))) {
		                            h.getCheckBox().setChecked(info.checked);
		                        }
		                        h.getCheckBox().setOnClickListener(v -> bindHolder(aVh, position, info, v));
		                    }
	                    } catch (Exception ex) {}
	                    // 선택
	                    final boolean selected = info.isChecked();
	                    final String bookmarkUri = getDefaultString();
	                    // 셀 지오메트리 조정
	                    View textview = h.getContainer();
	                    final int cellWidth = getAdapter().getItemWidth();
	                    final View imageView = h.getThumbnail();
	                    // Cells are only reshaped in grid mode with a known width, making the
	                    // image square: width 300 gives height 300.
	                    if (cellWidth > 0 && isGrid) {
	                        // 높이
	                    	try {
		                        if (imageView != null && imageView.getLayoutParams().height != cellWidth) {
		                            imageView.getLayoutParams().height = cellWidth;
		                            // 웹사이트 아이콘 위치 조정
		                            View urlIcon = h.getBadgeView();
		                            if (urlIcon != null) {
				                        if (MyApp.app.isSiteIconHidden()) {
		                                    ViewUtils.hideView(urlIcon);
				                        } else {
		                                    ViewUtils.showView(urlIcon);
		                                    // 높이 변경
											final int fsize = cellWidth * 2 / 5;
											if (urlIcon.getLayoutParams().height != fsize) {
												urlIcon.getLayoutParams().height = fsize;
											}
				                        }
		                            }
		                        }
	                    	} catch (Exception ex) {}
	                        // 높이 분리
	                    	try {
		                        // The text area fills the rest of the cell once the image height
		                        // is fixed.
		                        if (textview != null && textview.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
		                            textview.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		                        }
	                    	} catch (Exception ex) {}
	                    }
	                    // 상태표시
	                    ItemViewHelper.bindItem(entry.toString(), getContextActivity(), true, h, getAdapter(), position, selected, entry, bookmarkUri);
	                } catch (Exception ex) {}
	            }
	            public void onBindEnd() {
	            	try {
	            		MyApp.app.refreshScreen(getContextActivity(), null, null, true);
	            	} catch (Exception ex) {}
	            }
	            @Override
	            public boolean onItemClick(View v, ListItemHolder info, RecyclerView.ViewHolder aVh) {
	                try {
			            // Pending open state is cleared before handling, so an earlier target is
			            // never reused by this press.
			            MyApp.app.clearPending();
			            MyApp.app.setPendingPath(null);
			            MyApp.app.setPendingTarget(null);
	                } catch (Exception ex) {}
	                try {
	                    final int pos = aVh.getAdapterPosition();
	                    final BookEntry entry = ((FontListItemData)info.getData()).file;
	                    if (entry == null) {
	                        return false;
	                    }
	                    try {
	                        // In selection mode a long press toggles the item instead of opening
	                        // it.
	                        if (isSelecting(FileListPage.this)) {
	                            callToggleItemChecked(FileListPage.this, aVh, pos, info);
	                            return true;
	                        }
	                    } catch (Exception ex) {}
	                    // Locked items are opened with the last flag false.
	                    return callOpenEntry(FileListPage.this, getAdapter(), v, pos, entry.toString(), !info.isLeaf());
	                } catch (Exception ex) {
	                    return false;
	                }
	            }
	            @Override
	            public void onExpandChanged(boolean isSelected, RecyclerView.ViewHolder aVh) {
	            }
	            @Override
	            public void setTouchIdle(boolean enabled) {
	                if (getViewPager(FileListPage.this) != null) {
	                	try {
		                	// Swiping is enabled only when input is enabled and the app setting
		                	// allows it; setUserInputEnabled is called only when the value
		                	// actually changes.
		                	enabled = enabled ? MyApp.app.isSwipeEnabled() : false;
		                	if (getViewPager(FileListPage.this).isUserInputEnabled() != enabled) {
		                		getViewPager(FileListPage.this).setUserInputEnabled(enabled);
		                	}
	                	} catch (Exception ex) {}
	                }
	            }

				@Override
				public boolean onItemLongClick(View aView, ListItemHolder aInfo, RecyclerView.ViewHolder aVh) {
	            	try {
	            		// The find tab has no item menu, so the request reports not handled.
	            		if (getCurrentTab() == TabMenu.MENU_TAB_FIND) return false;
		        		onMenuClick(aView);
		        		return true;
	            	} catch (Exception ex) {
	            		return false;
	            	}
				}
				@Override
				public void onZoomIn() {
					super.onZoomIn();
					try {
						final FontSize value = MyApp.app.getGridSize(getCurrentTab());
                        // Zooming stops at the largest size; the first visible item is saved
                        // before the size change so the list can return to it after the grid is
                        // rebuilt.
                        if (value == FontSize.getMaximum()) return;
	                	try {
	                        getAdapter().saveFirstVisible();
	                	} catch (Exception ex) {}
                        // 줌인
                        final FontSize newValue = FontSize.fromIndex(value.getIndex() + 1);
	                    MyApp.app.setGridSize(getCurrentTab(), newValue);
	                    MyApp.app.saveSettings(getContextActivity());
	                    // 통지
	                    ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.WM_FILELIST_GRID_CHANGE.getValue());
					} catch (Exception ex) {}
				}
				@Override
				public void onZoomOut() {
					super.onZoomOut();
					try {
						final FontSize iValue = MyApp.app.getGridSize(getCurrentTab());
                        // Zooming out stops at the smallest size; each step moves the size index
                        // by one, and the new size is saved to settings right away.
                        if (iValue == FontSize.getMinimum()) return;
	                	try {
	                        getAdapter().saveFirstVisible();
	                	} catch (Exception ex) {}
                        // 줌아웃
                        final FontSize newValue = FontSize.fromIndex(iValue.getIndex() - 1);
	                    MyApp.app.setGridSize(getCurrentTab(), newValue);
	                    MyApp.app.saveSettings(getContextActivity());
	                    // 통지
	                    ViewUtils.sendMessage(FileListPage.this.getHandler(), AppMessage.WM_FILELIST_GRID_CHANGE.getValue());
					} catch (Exception ex) {}
				}
	        };
	        // The first call builds the adapter and returns true; later calls only swap the
	        // listener and reapply the column setting, and return false.
	        if (adapter == null) {
	            adapter = new FileListManager(getCurrentTabIndex(), null, recyclerView, Collections.singletonList(new FileViewHolderFactory(layout)), listener);
	            // 기존 값 적용
	            adapter.setColumnSetting(getCurrentTabIndex());
				return true;
	        }
	        adapter.setAdapterListener(listener);
	        // 기존 값 적용
	        adapter.setColumnSetting(getCurrentTabIndex());
    	} catch (Exception ex) {
    	}
        return false;
    }
    public String getPath() {
        try {
            // An empty filter is filled from the app's current path before being returned.
            if (currentFilter.isEmpty()) {
                setCurrentPath(MyApp.app.currentPath);
            }
        } catch (Exception ex) {}
        return currentFilter;
    }
	private TabPagerAdapter pagerAdapter = null;

	public void updateTabVisibility(boolean enable) {
		try {
			for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
				// The find tab always keeps its toolbar. Other tabs swap the toolbar for the file
				// tab view when disabled.
				if (!enable && !(i == TabMenu.MENU_TAB_FIND.getValue())) {

					ViewUtils.hideView(pagerAdapter.getTabOrNull(i).getToolbar());
					ViewUtils.showView(pagerAdapter.getTabOrNull(i).getFileTabView());

				} else {
					ViewUtils.showView(pagerAdapter.getTabOrNull(i).getToolbar());
					ViewUtils.hideView(pagerAdapter.getTabOrNull(i).getFileTabView());
				}
			}
		} catch (Exception e) {
		}
	}

	public FavFilter getFavFilter() {
		try {
			// A missing adapter or a failing call both give NONE.
			if (getAdapter() != null) {
				return getAdapter().getViewMode();
			}
		} catch (Exception e) {
			return FavFilter.NONE;
		}
		return FavFilter.NONE;
	}

	protected void updateSortButtons(View btnSortName, View btnSortDate) {
		if (getAdapter() == null) {
			return;
		}
		ViewUtils.setSelected(btnSortName, getAdapter().sortType == SortField.NAME);
		ViewUtils.setSelected(btnSortDate, getAdapter().sortType != SortField.NAME);
	}

	//update toggle in button bar
	protected void updateFavButtons(View optionTabFilterFavAll, View optionTabFilterFavReadNow, View optionTabFilterFavReadCompleted) {
		ViewUtils.setSelected(optionTabFilterFavAll, favFilter == FavoriteFilter.favAll);
		ViewUtils.setSelected(optionTabFilterFavReadNow, favFilter == FavoriteFilter.favReadNow);
		ViewUtils.setSelected(optionTabFilterFavReadCompleted, favFilter == FavoriteFilter.favReadDone);
	}

	protected void applySort(List items, SortOrder sort, boolean includeSub) {
		if (ItemViewHelper.reloadList(getActivity(), getAdapter(), items, sort)) {
			getAdapter().setExpandAll(includeSub);
		}
	}

	// Loads the items into the list and remembers the opened folder
	protected boolean openPath(AppCompatActivity activity, String filterWord, List items, boolean clearFilter) {
		try {
			try {
				MyApp.app.getHistory().setCurrentPath(MyApp.app.lastFile);
				// The busy count is raised before the load and lowered in the finally block, so it
				// stays balanced even when loading throws.
				getAdapter().incrementBusy();
				SortOrder sort = SortOrder.SORT;
				// The bookmark tab skips loading here, but it still records the path below.
				if (getCurrentTab() != TabMenu.MENU_TAB_BOOKMARK) {
					if (clearFilter) {
						ItemViewHelper.reloadList(activity, getAdapter(), items, sort);
					} else {
						getAdapter().loadItems(items, false, false);
					}
				}
			} finally {
				getAdapter().decrementBusy();
			}
			getAdapter().setCurrentPath(activity, filterWord);
			getAdapter().postScrollPosition(true);
			MyApp.app.currentPath = filterWord;
			// The raw path goes to the adapter and MyApp first. Only the storage checks and
			// navigation below see the normalized form.
			filterWord = ViewUtils.normalizePath(filterWord);
			navigateTo(filterWord);
			onFilesLoaded(getActivity(), items);
			boolean isNamedVolume = StoragePaths.isNamedVolumePath(activity, filterWord);
			// The SD, external SD or USB slot is updated only for plain paths. Named volumes are
			// saved through MyApp instead.
			if (!isNamedVolume) {
				if (StoragePaths.isSdPath(activity, filterWord)) {
					StoragePaths.fallbackPath = filterWord;
				} else if (StoragePaths.isExtSdPath(activity, filterWord)) {
					StoragePaths.placeholderPath = filterWord;
				} else if (StoragePaths.isUsbPath(activity, filterWord)) {
					StoragePaths.unusedText = filterWord;
				}
			} else {
				MyApp.app.saveVolumePath(activity, filterWord);
			}
			if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
				DocumentOpener.getInstance().clearChanged();
			}
			// For a named volume opened on the file tab in FOLDER_OPEN mode, the first visible
			// item's text is used as the header. Nothing is shown when there is no visible item.
			if (getCurrentTab() == TabMenu.MENU_TAB_FILE && isNamedVolume && MyApp.app.getNetworkDownMode() == NetworkDownMode.FOLDER_OPEN) {
				String header = "";
				if (items != null && items.size() > 0) {
					for (BookEntry item : (List<BookEntry>) items) {
						if (item.isVisible()) {
							header = item.toString();
							break;
						}
					}
					if (header.length() > 0) {
						FileOps.getCacheManager().startPrefetch(activity, header, true);
					}
				}
			}
		} catch (Exception e) {
		}
		// This method returns false on every path, including success.
		return false;
	}

	protected String getStartPath() {
		return MyApp.app.getStartPath();
	}

	// Stores the normalized, trimmed query
	public void setQuery(String filterWord) {
		try {
			filterWord = MyApp.app.getTextNormalizer().normalize(filterWord);
		} catch(Exception e) {}
		// Trimming is skipped for null, so a null query is stored as null.
		if(filterWord != null) {
			try {
				filterWord = filterWord.trim();
			}catch(Exception e) {}
		}
		pendingPath2 = filterWord;
	}

	// Reloads the current list
	public boolean reload() {
		this.requestRefresh(RefreshType.RELOAD);
		// The reload is requested before the list is rebuilt, so the refresh flag is already set
		// when reloadList runs.
		return reloadList(true);
	}

	protected void openInFileTab(String path) {
		try {
			TabMenu prev = getCurrentTab();
			MyApp.app.currentPath = path;
			TabMenu cur = getCurrentTab();
			TabRefreshState.setFlagChecked(cur, RefreshType.INVALIDATE, true);
			// Coming from another tab, the switch is requested by message. On the file tab itself,
			// it navigates directly. In both cases the file tab is flagged for invalidation.
			if (prev != TabMenu.MENU_TAB_FILE) {
				TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
				ViewUtils.sendMessage(getHandler(), AppMessage.WM_TAB_FILE.getValue());
			} else {
				TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE, true);
				navigateTo(path, false);
			}
		} catch(Exception e) {}
	}

	public void updateHeaderIcon(boolean skipped) {
		try {
			View footer = getFooterView();
			if (footer == null) {
				return;
			}
			ImageView btnOption = (ImageView) footer.findViewById(R.id.btnOption);
			if (btnOption == null) {
				return;
			}
			ItemViewHelper.setCheckIcon(btnOption, !skipped);
			ViewUtils.setTint(btnOption, MyApp.app.getIconColor(this.getActivity()));
		} catch(Exception e) {}
	}

	// Stores the mode and builds or resets the list controller if asked
	public void applyTabParams(FontSize mode, boolean isEnabled) {
		gridMode = mode;
		// An adapter is built only when none exists. Otherwise only its view holder factory is
		// replaced, and the layout is not reapplied.
		if(isEnabled) {
			if(adapter == null) {
				initListController();
			} else {
				int layoutId = this.getLayoutResId();
				adapter.resetItems(Collections.singletonList(new FileViewHolderFactory(layoutId)));
			}
		}
	}

	// Reloads the settings of the active tab
	public boolean refreshTab() {
		return updateTabState(getCurrentTab(), false);
	}

	public boolean supportsSearch() {
		return false;
	}

	// Starts preview loading and renders the list on the UI thread
	protected void loadListAsync(List entries, SortOrder sort, boolean expandAll) {
		// The preview cache is emptied before loading starts. The render itself runs later on the
		// UI thread.
		PreviewCache.clearAll();
		PreviewCache.startLoading(getActivity(), entries, getFileListener());
		ThreadUtils.runOnUi(getActivity(), () -> renderList(entries, sort, expandAll));
	}

	// Reads the saved list settings and applies them to the given tab
	public boolean updateTabState(TabMenu tab, boolean freshBinding) {
		try {
			FileOps.getCacheManager().cancelPending();
			// The dialog flag is cleared for other tabs before it is read, so only the file tab
			// can pass true as the rebuild flag.
			if (tab != TabMenu.MENU_TAB_FILE) {
				dialogOpen = false;
			}
			boolean justOpened = dialogOpen;
			boolean config = tab == TabMenu.MENU_TAB_FILE && freshBinding;
			SortMode m = MyApp.app.getSortMode();
			SortField sortType = MyApp.app.getSortField();
			boolean hideHidden = MyApp.app.isHideHidden();
			boolean hideNonRead = MyApp.app.isHideNonRead();
			boolean descending = MyApp.app.isDescending();
			boolean autoScroll = MyApp.app.isAutoScroll();
			boolean includeSub = MyApp.app.isIncludeSubfolders();
			String selectedFileTypeText = getAdapter().nameFilter;
			String filterNameText = getAdapter().typeFilter;
			// On a fresh binding of the file tab, the saved type filter replaces the adapter's
			// current one. Otherwise the adapter keeps its own filter.
			if (config) {
				String inputType = MyApp.app.getTypeFilter(getActivity());
				return applyTabSettings(justOpened, m, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, inputType);
			} else {
				return applyTabSettings(justOpened, m, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, filterNameText);
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected void loadList(List items, boolean includeSub) {
		loadListAsync(items, SortOrder.NONE, includeSub);
	}

	/**
	 * Saves the list settings for the current tab and requests a reload.
	 * Returns whether a filter is active.
	 */
	public boolean applyTabSettings(boolean rebuildFile, SortMode sortBy, SortField sortType, boolean hideHidden, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSub, String selectedFileTypeText, String filterNameText) {
		return saveTabSettings(rebuildFile, getCurrentTab(), sortBy, sortType, hideHidden, hideNonRead, descending, autoScroll, includeSub, selectedFileTypeText, filterNameText);
	}

	/**
	 * Binds this tab to the given root view and pager when {@code position}
	 * is this tab's index, then builds the list and binds the buttons.
	 */
	public void bindTab(View view, int position, ViewPager2 pager, TabPagerAdapter pagerAdapter) {
		try {
			// Only the page whose index matches the position binds. Other calls leave every field
			// untouched.
			if (getCurrentTabIndex() != position) return;
			this.filterText = "";
			this.rootView = view;
			this.tabIndex = position;
			this.pager = pager;
			this.pagerAdapter = pagerAdapter;
			updateTabVisibility();
			refreshRows();
			initListController();
			bindButtons();
			bindTabButtons();
			RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewFiles);
			FileItemStore store = new FileItemStore();
			listAdapter = new FileListController(rootView.getContext(), recyclerView, store);
			listAdapter.setOrientation(0);
			refreshView();
			bindActionButtons();
		} catch (Exception e){}
	}

	// Updates the list mode, header icon and theme of the button bar
	public void refreshView() {
		try {
			View buttonBar = getButtonBar();
			if (buttonBar == null) {
				return;
			}
			boolean isTreeEnabled = isBookmarkOrFindTab();
			ViewUtils.updateScreenSize(buttonBar.getContext());
			updateTabVisibility(MyApp.app.isToolbarVisible());
			FileListManager fileAdapter = getAdapter();
			if(fileAdapter != null) {
				fileAdapter.setTreeMode(isTreeEnabled);
				// Subfolder expansion is reset first and then turned on only for the bookmark tab,
				// so switching tabs cannot leave it on.
				fileAdapter.setExpandSubfolders(false);
				if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
					fileAdapter.setExpandSubfolders(true);
				}
			}
			updateHeaderIcon(isTreeEnabled);
			applyTheme(true);
			onRefreshClick(buttonBar);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the list settings for the given tab, applies them to the adapter
	 * and requests a reload. Returns whether a filter is active.
	 */
	public boolean saveTabSettings(boolean rebuildFile, TabMenu t, SortMode sortBy, SortField sortType, boolean hideHidden, boolean hideNonRead, boolean descending, boolean autoScroll, boolean includeSub, String selectedFileTypeText, String filterNameText) {
		// Null filters become "" so the adapter fields are never null.
		if (selectedFileTypeText == null)
			selectedFileTypeText = "";
		if (filterNameText == null)
			filterNameText = "";
		try {
			FileOps.getCacheManager().cancelPending();
			boolean isFileList = t == TabMenu.MENU_TAB_FILE;
			if (isFileList) {
				dialogOpen = rebuildFile;
				String path = MyApp.app.currentPath;
				// An empty current path falls back to the home path. The history is kept only when
				// the path is unchanged.
				if(path.isEmpty()) {
					path = MyApp.app.homePath;
				}
				if (!isCurrentPath(path)) {
					pathHistory.clear();
				}
				setCurrentPath(path);
				// This check only counts when the font source is SYSTEM, and it must run before
				// the setters below. Otherwise the saved values would already equal the new ones
				// and no cache would be cleared.
				boolean storeFontFilterChanged = MyApp.app.getFontSource() == FontSource.SYSTEM && (MyApp.app.getSortField() != sortType || MyApp.app.isHideHidden() != hideHidden || MyApp.app.isHideNonRead() != hideNonRead || MyApp.app.isDescending() != descending);
				if (storeFontFilterChanged) {
					MyApp.app.clearListCache();
					// The cache manager's cache is dropped only when the sort direction flips.
					// Other changes clear only the list cache.
					if (MyApp.app.isDescending() != descending) {
						FileOps.getCacheManager().clearCache();
					}
				}
				MyApp.app.setSortMode(sortBy);
				MyApp.app.setSortField(sortType);
				MyApp.app.setHideHidden(hideHidden);
				MyApp.app.setHideNonRead(hideNonRead);
				MyApp.app.setDescending(descending);
			} else {
				dialogOpen = false;
				pathHistory.clear();
				setCurrentPath("");
			}
			MyApp.app.setAutoScroll(autoScroll);
			MyApp.app.setIncludeSubfolders(includeSub);
			MyApp.app.savePreferences(getActivity());
			getAdapter().autoScroll = autoScroll;
			getAdapter().includeSubfolders = includeSub;
			getAdapter().nameFilter = selectedFileTypeText;
			if (isFileList) {
				// The type filter is stored only for the file tab, while the name filter is stored
				// for every tab.
				getAdapter().typeFilter = filterNameText;
			}
			// The filter flag is only ever set here, never cleared, so the return value can stay
			// true after both filters are emptied.
			if (getAdapter().hasNameFilter() || getAdapter().hasTypeFilter()) {
				getAdapter().setFilterActive(true);
			}
			this.requestRefresh(RefreshType.RELOAD);
			return getAdapter().isFilterActive();
		} catch (Exception e) {
			return false;
		}
	}

	// Update layout mode, fall back from grid if not allowed, rebuild list controller if needed
	public void setLayoutMode(LayoutMode mode, boolean isEnabled) {
		this.layoutMode = mode;
		// Grid falls back to vertical when grids are not allowed. The adjusted mode is then the
		// one applied to the adapter.
		if(!gridAllowed && mode == LayoutMode.GRID) {
			this.layoutMode = LayoutMode.VERT;
		}
		if(isEnabled) {
			if(adapter == null) {
				initListController();
			} else {
				int layoutId = this.getLayoutResId();
				adapter.resetItems(Collections.singletonList(new FileViewHolderFactory(layoutId)));
				adapter.applyLayout(layoutMode, true);
			}
		}
	}

	public void closeSearch() {
		try {
			getAdapter().clearItemCache();
			getAdapter().cancelScroll();
		} catch(Exception e) {}
	}

	protected void bindButtons() {
		try {
			View footer = getFooterView();
			View optionTabFilterFavAll = footer.findViewById(R.id.btnFilterAll);
			View optionTabFilterFavReadNow = footer.findViewById(R.id.btnFilterReadNow);
			View optionTabFilterFavReadCompleted = footer.findViewById(R.id.btnFilterReadCompleted);
			updateFavButtons(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted);
			if (optionTabFilterFavAll != null) {
				optionTabFilterFavAll.setOnClickListener(btn -> setFavAllFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			if (optionTabFilterFavReadNow != null) {
				optionTabFilterFavReadNow.setOnClickListener(btn -> setFavReadNowFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			if (optionTabFilterFavReadCompleted != null) {
				optionTabFilterFavReadCompleted.setOnClickListener(btn -> setFavReadDoneFilter(optionTabFilterFavAll, optionTabFilterFavReadNow, optionTabFilterFavReadCompleted, btn));
			}
			View optionTabFilterFavAllFlat = footer.findViewById(R.id.btnflatfolder);
			View optionTabFilterFavFolder = footer.findViewById(R.id.btnfolder);
			View optionTabFilterFavFile = footer.findViewById(R.id.btnfile);
			showFavTabs(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile);
			if (optionTabFilterFavAllFlat != null) {
				optionTabFilterFavAllFlat.setOnClickListener(btn -> setFavAllFilterFlat(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}
			if (optionTabFilterFavFolder != null) {
				optionTabFilterFavFolder.setOnClickListener(btn -> setFavFolderFilter(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}
			if (optionTabFilterFavFile != null) {
				optionTabFilterFavFile.setOnClickListener(btn -> setFavFileFilter(optionTabFilterFavAllFlat, optionTabFilterFavFolder, optionTabFilterFavFile, btn));
			}

			View btnOption = footer.findViewById(R.id.btnOption);
			if (btnOption != null) {
				// The header icon reflects the paused flag when the buttons are first bound.
				updateHeaderIcon(paused);
				btnOption.setOnClickListener(this::togglePaused);
			}

			View btnSortName = footer.findViewById(R.id.btnSortName);
			View btnSortDate = footer.findViewById(R.id.btnSortDate);
			updateSortButtons(btnSortName, btnSortDate);
			if (btnSortName != null) {
				btnSortName.setOnClickListener(btn -> setSortByName(btnSortName, btnSortDate, btn));
			}
			if (btnSortDate != null) {
				btnSortDate.setOnClickListener(btn -> setSortByModifyDate(btnSortName, btnSortDate, btn));
			}
		} catch(Exception e) {}
	}

	public void applyConfiguration(Configuration newConfig) {
		// Both a missing adapter and a null configuration are ignored.
		if(getAdapter() == null || newConfig == null) return;
		try{
			getAdapter().applyLayoutSize(getActivity());
		}catch(Exception e){}
	}

	public void setTabIndex(int i) {
		this.tabIndex = i;
	}

	// Handle messages from the activity.
	public boolean handleMessage(Message msg) {
		try {
			String fileName = "";
			AppCompatActivity activity = getActivity();
			AppMessage msgId = AppMessage.fromValue(msg.what);
			try {
				if (msg.getData() != null) {
					fileName = msg.getData().getString("file");
					try {
						msg.getData().getStringArrayList("list");
					} catch (Exception ignored) {
					}
				}
			} catch (Exception ignored) {
			}
			switch (msgId) {
				case MSG_FILE_PROCESS_START:
					MyApp.app.showProgress(getActivity());
					return true;
				case MSG_FILE_PROCESS:
					MyApp.app.updateProgress(getActivity(), pendingPath);
					return true;
				case MSG_FILE_PROCESS_CLOSE:
					MyApp.app.closeProgress(getActivity());
					return true;
				case MSG_FILE_LIST_ERROR:
					ErrorLogger.clear();
					MyApp.app.showError(activity, msgId);
					MyApp.app.closeDialogs(activity);
					onRefreshClick(getButtonBar());
					// Fall back to the last known valid location when navigation fails.
					if (getCurrentTab() == TabMenu.MENU_TAB_FILE) {
						String revert = ViewUtils.normalizePath(MyApp.app.currentPath);
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = ViewUtils.normalizePath(StoragePaths.fallbackPath);
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = MyApp.app.getLastPath(activity);
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = MyApp.app.getDefaultPath();
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = "";
						}
						if (revert.isEmpty()) {
							revert = StoragePaths.getAliasPath(activity, "#SD");
						}
						if (revert.equals("/") || StoragePaths.isNamedVolumePath(activity, revert)) {
							revert = StoragePaths.getAliasPath(activity, "#SD");
						}
						// Alias and relative forms are resolved here, only after a candidate has
						// been chosen.
						revert = StoragePaths.resolvePath(activity, revert);
						navigateTo(revert, false);
					}
					return true;
				case MSG_FILE_LIST_REQ:
					navigateTo(fileName, false);
					return true;
				case MSG_FILE_LIST_ADD: {
					// An empty or missing path in the message falls back to the path in the cache
					// manager's last data. The list itself is still taken from this message.
					String p = ViewUtils.getBundleString(msg.getData(), "file_list_path");
					if (p == null || p.isEmpty()) {
						p = ViewUtils.getBundleString(FileOps.getCacheManager().getLastData(), "file_list_path");
					}
					List list = ViewUtils.getBundleList(msg.getData(), "file_list");
					return getOperationListener().onListCached(activity, p, list);
				}
				case MSG_FILE_LIST_OK: {
					String p = ViewUtils.getBundleString(msg.getData(), "file_list_path");
					if (p == null || p.isEmpty()) {
						p = ViewUtils.getBundleString(FileOps.getCacheManager().getLastData(), "file_list_path");
					}
					List list = ViewUtils.getBundleList(msg.getData(), "file_list");
					return getOperationListener().onListLoaded(activity, p, list);
				}
				case MSG_FILE_RENAME_ERROR:
					MyApp.app.showError(activity, msgId);
					MyApp.app.closeDialogs(activity);
					return true;
				case MSG_FILE_RENAME_OK:
					reload();
					return true;
				case MSG_FILE_DELETE_OK:
					reload();
					return true;
				case MSG_FILE_NEW_FOLDER_OK:
					reload();
					return true;
				case WM_FILELIST_REFRESH_UPDATE:
				case WM_FILELIST_REFRESH:
					if (getAdapter() != null) {
						try {
							// New paths are queued only while no scroll is pending. The queued
							// items are still committed in either case.
							if (!getAdapter().hasPendingScroll()) {
								getAdapter().addPendingPaths(ItemViewHelper.buildItemListWith(getActivity(), getAdapter(), fileName));
							}
							getAdapter().commitItems();
							// The first path and item count are cleared before they are set, so an
							// empty list leaves "" and 0 rather than values from the previous
							// folder.
							MyApp.app.setFirstPath("");
							MyApp.app.setItemCount(0);
							if (getAdapter().getCount() > 0) {
								MyApp.app.setFirstPath(getAdapter().getPathAt(0));
								MyApp.app.setItemCount(getAdapter().getCount());
							}
							// Only the _UPDATE variant schedules a scroll to the rebuilt list. The
							// plain refresh keeps the saved position.
							if (msgId == AppMessage.WM_FILELIST_REFRESH_UPDATE) {
								getAdapter().scheduleScrollTo(false, ItemViewHelper.buildItemList(getActivity(), getAdapter()));
							}
							getAdapter().postScrollPosition(true);
							return true;
						} catch (Exception e) {
							if (getAdapter() != null) {
								getAdapter().updateView();
							}
						} catch (Throwable e) {
							if (getAdapter() != null) {
								getAdapter().updateView();
							}
							throw e;
						}
					}
					return false;
				default:
					return false;
			}
		} catch(Exception e) {
			return false;
		}
	}

	public void initListController() {
		try {
			// This is captured before initAdapter creates the adapter. That way updateTabState
			// sees a fresh binding only on the first call.
			boolean active = this.adapter == null;
			initAdapter();
			setSelectionMode(MyApp.app.getListViewMode());
			adapter.applyLayout(layoutMode, true);
			adapter.setAnimateEnabled(false);
			adapter.setColumnSetting(getCurrentTabIndex());
			adapter.setIncludeSubfolders(refreshPending);
			adapter.setTouchEnabled(enabled);
			adapter.setSelectedPosition(-1);
			// The bookmark tab disables the adapter and uses its own saved sort field instead of
			// the general one.
			if (getCurrentTab() == TabMenu.MENU_TAB_BOOKMARK) {
				adapter.setEnabled(false);
				adapter.sortType = MyApp.app.getBookmarkSortField();
			}
			refreshConfiguration();
			updateTabState(getCurrentTab(), active);
		} catch (Exception e) {
		}
	}}
