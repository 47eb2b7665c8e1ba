/*
 * Runs the find screen: a query typed in the search box starts a background file search through
 * findTask, whose callbacks post messages to uiHandler so that handleMessage adds results to the
 * main FileListManager list and refreshes a status summary on the main thread. Recent query words
 * live in recentSearches, are persisted through MyApp.root and are shown in a second list
 * (popupAdapter over favorList) whose taps run a search again. Results and the query are written
 * to cache files derived from getCachePath, so reloadResultsPublic can restore the last search
 * later. Row taps either open an entry or make it the file tab's current folder, while row menus
 * and row buttons edit history, favorites, bookmarks, read state and files and flag other tabs for
 * reload. bindPanel must run first, since nearly every view is looked up from the root view it
 * stores, and searchMode tracks whether the search button starts or stops a search.
 */
package app.settings;

import app.filelist.FileListPage;
import app.filelist.RefreshType;

import app.prefs.KeyValueStore;

import app.charset.TextEncoding;

import app.catalog.SafFileUtils;
import app.catalog.FileType;
import app.catalog.ListAdapter;
import app.catalog.BookEntry;
import app.catalog.SearchScope;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actMain;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.dialog.FileNameFormatDialog;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.MemoDialog;
import com.alvario.easyview.recyclerview.ScreenMode;
import com.alvario.easyview.recyclerview.SortOptions;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.alvario.easyview.recyclerview.FontListItemData;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.ezlib.component.TEzEditText;
import com.alvario.ezlib.text.EzPathTextView;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.download.BackgroundTask;

import app.remote.ViewUtils;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.StoragePaths;
import app.remote.ItemAdapter;
import app.remote.ErrorLogger;
import app.remote.IntHolder;

import app.viewer.PreviewCache;
import app.viewer.AppController;
import app.viewer.MessageDispatcher;
import app.viewer.FeatureAccessChecker;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;
import app.viewer.FileOps;

import app.settings3.ClearScope;
import app.settings3.FileKind;
import app.settings3.AppMessage;
import app.settings3.MenuCommand;
import app.settings3.TabMenu;
import app.settings3.FontSize;
import app.settings3.LogLevel;

import app.cache.CachePaths;

import app.browse.list.ItemViewHelper;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import app.theme.ThemeInfo;

import androidx.documentfile.provider.DocumentFile;
import app.dropbox.FileTaskManager;

/**
 * Holds the find screen's shared state: searchMode, lastQuery, currentPath and the views found
 * under rootView are read and written by the view listeners, the menu handlers and handleMessage.
 * The search callbacks in runSearch pass results on by posting messages rather than editing the
 * list themselves.
 */
public class FindController {
    public final boolean multiSelect = false;
    public final boolean showHidden = true;
    private final int maxRecentSearches = 1000;
    /**
     * Paths already added during the current search. addFindResults skips any path found here, so
     * a path reported twice appears once. runSearch clears it before each new search.
     */
    protected final KeyValueStore searchSet = new KeyValueStore();
    protected final LayoutMode layoutMode = LayoutMode.VERT;
    private final int layoutRes = 2131493183;
    private final List pendingPaths = new ArrayList();
    /**
     * Search session that runSearch configures and starts. Its result count is compared with the
     * list's total row count to decide when ListAdapter.refresh() runs after results arrive.
     */
    private final ListAdapter findTask = new ListAdapter();
    private final boolean autoFind = false;
    /**
     * Only used by cancelFindStore, which cancels it.
     */
    private final BackgroundTask findStore = new BackgroundTask();
    /**
     * Entries handed to the background delete by addBookmarks. processDeletedItems walks this list
     * when MSG_FILE_DELETE_OK arrives, to update the list, history, favorites and bookmarks.
     * setupMainList clears it.
     */
    private final List resultList = new ArrayList();
    /**
     * Fixed to the find tab, so sendTabReload ignores any reload aimed at getMenuTab().
     */
    private final TabMenu menuTab = TabMenu.MENU_TAB_FIND;
    /**
     * Main-looper handler that initViews creates. The search callbacks post to it, it is given to
     * the delete task, and handleMessage processes what arrives. It stays null until bindPanel has
     * run initViews.
     */
    protected Handler uiHandler = null;
    /**
     * True when the search button is ready to start a search and false while one runs. runSearch
     * flips it on start and on stop. MSG_FIND_DONE, error messages and a real change of the search
     * text set it back to true.
     */
    protected boolean searchMode = true;
    /**
     * When set, it runs at the start of every openItem call.
     */
    protected Runnable pendingAction = null;
    /**
     * Query of the last started search, or the query restored by loadSavedQuery. getCurrentTitle
     * returns it so bound rows receive it.
     */
    private String lastQuery = "";
    /**
     * Expand-all state of the result list. toggleHistoryPanel flips it, setClearVisible reflects
     * it on the header button, and setExpandAll hands it to the list after each search.
     */
    private boolean showClear = true;
    private FontSize appTheme;
    /**
     * Result list adapter that setupMainList creates. It is null until bindPanel has run.
     */
    private FileListManager listAdapter;
    private FastScrollRecyclerView fastList;
    private PreviewCache.Callback viewHolderCache = null;
    /**
     * Adapter of the recent-words list shown in favorList. setupFavorList builds it once, and it
     * is filled from recentSearches.
     */
    private ScreenMode popupAdapter;
    private FastScrollRecyclerView favorList;
    private ViewGroup rootView;
    private View headerView;
    private View footerView;
    /**
     * getPathText looks this up on first use and keeps it.
     */
    private EzPathTextView pathText;
    private ThemeInfo panelHolder;
    private View statusView;
    private EzSimpleTextView statusText;
    /**
     * Path that the last menu, tap or read-state change targeted. onMenuItemSelected reads it for
     * most commands, so showItemMenu must set it before its popup appears.
     */
    private String currentPath = "";
    /**
     * Folder that every search starts from. The constructor takes it once from
     * MyApp.root.currentFolder, or from the internal storage root when that is null or empty.
     * Nothing later in this class updates it.
     */
    private String defaultPath = "";
    /**
     * Recent query words, stored as keys. runSearch adds new words and trims the store to ten, the
     * recent-words list mirrors it, and every change is written back through
     * MyApp.root.openFindWord. reloadResultsPublic replaces it with the stored copy.
     */
    private KeyValueStore recentSearches = new KeyValueStore();
    /**
     * Supplies the activity, a handler and the onResult callback that runs after item taps.
     */
    private final FileListPage.HostCallbacks host;

    /**
     * host is stored before anything calls getActivity, since getActivity reads host. The internal
     * storage root lookup below depends on that order.
     */
    public FindController(FileListPage.HostCallbacks host) {
        this.appTheme = AppController.defaultFontSize;
        this.host = host;
        showClear = true;
        onTabSet(menuTab);
        String folder = MyApp.root.currentFolder;
        defaultPath = folder;
        // An empty or missing current folder falls back to the internal storage root, so searches
        // get a starting folder.
        if (folder == null || folder.isEmpty()) {
            defaultPath = StoragePaths.getInternalRootPath(getActivity());
        }
    }

    /**
     * Removes a path from history, shows a notice and flags the history tab for reload.
     * currentPath is set first so that later menu commands see the same path. If any step throws,
     * the remaining steps are skipped silently.
     */
    private void removeHistoryItem(String historyPath) {
        try {
            ViewUtils.hideKeyboard(getActivity());
            currentPath = historyPath;
            MyApp.root.removeHistory(getActivity(), historyPath, true);
            MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821620);
            sendTabReload(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
        } catch (Exception err) {
        }
    }

    /**
     * Sets or clears the read flag of the entry at targetPath. The parsed entry gets the new state
     * before it is turned back into a string, so currentPath and the path handed to setFileFlag
     * both carry the flag. A negative result from setFileFlag means no notice and no list refresh.
     * An unparsable path does nothing.
     */
    private void setReadState(String targetPath, boolean force) {
        try {
            BookEntry item = BookEntry.parse(targetPath);
            if (item == null) {
                return;
            }
            item.setReadable(force);
            currentPath = item.toString();
            if (MyApp.root.setFileFlag(getActivity(), currentPath, force) >= 0) {
                if (force) {
                    MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821598);
                } else {
                    MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821599);
                }
                getListAdapter().refreshUi();
            }
        } catch (Exception err) {
        }
    }

    /**
     * Only shows the search panel. The activity argument is not read.
     */
    private void refreshPanels(AppCompatActivity activity) {
        showSearchPanel();
    }

    /**
     * Confirmation for emptying the recent-words list. The positive button runs clearFindCache and
     * the negative one does nothing. It is opened from the history button wired in initSecondList.
     */
    private void showDeleteConfirm(AppCompatActivity activity) {
        try {
            ThemeHelper.showBuilderDialog(activity,
                    ThemeHelper.createDialogBuilder(activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(2131820776)
                    .setNegativeButton(2131820695, (d, w) -> noOpDialog(d, w)).setPositiveButton(2131820700, (d, w) -> clearFindCache(d, w)));
        } catch (Exception err) {
        }
    }

    /**
     * Confirmation for clearing the result list. While a search runs (searchMode false), it only
     * shows a notice and returns, so this path never clears results under a running search.
     * Otherwise the positive button runs clearHistoryCache. It is opened from the button wired in
     * initList.
     */
    private void showClearConfirm(AppCompatActivity activity) {
        try {
            if (!searchMode) {
                MessageDispatcher.showLevelResourceFlagged(activity.getApplicationContext(), LogLevel.SYSTEM, 2131821604, false);
                return;
            }
            ThemeHelper.showBuilderDialog(activity,
                    ThemeHelper.createDialogBuilder(activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(2131821455)
                    .setNegativeButton(2131820695, (d, w) -> noOpDialogStatic(d, w)).setPositiveButton(2131820700, (d, w) -> clearHistoryCache(activity, d, w)));
        } catch (Exception err) {
        }
    }

    /**
     * Static accessors like this give outside callers the private fields. They read the live
     * field, so a later reassignment is seen; for example, reloadResultsPublic replaces
     * recentSearches.
     */
    static KeyValueStore getRecentSearches(FindController controller) {
        return controller.recentSearches;
    }

    /**
     * Handler creation sits in its own try, so a failure there still lets the footer and listeners
     * bind. The handler is made first because the search button's listener can start a search
     * whose callbacks post to uiHandler.
     */
    private void initViews() {
        try {
            initHandler();
        } catch (Exception ex) {
        }
        try {
            initFooter();
            bindListeners();
        } catch (Exception ex) {
        }
    }

    static ThemeInfo getPanelHolder(FindController controller) {
        return controller.panelHolder;
    }

    /**
     * Wires the search button and the search box. A click or the release of the Enter key runs
     * runSearch, and text edits switch between the two panels.
     */
    private void bindListeners() {
        try {
            View closeBtn = getCloseButton();
            View searchBox = getSearchEdit();
            setClearVisible(showClear);
            // One listener serves both the button click and the Enter key, so both paths start or
            // stop a search the same way.
            final View.OnClickListener searchListener = v -> onSearchClicked(v);
            final View.OnKeyListener imeKeyListener = (v, keyCode, event) -> onEnterKey(searchListener, v, keyCode, event);
            if (closeBtn != null) {
                // The button icon is brought in line with searchMode before the listener is
                // attached.
                updateSearchButton();
                closeBtn.setOnClickListener(searchListener);
            }
            if (searchBox != null) {
                getSearchEdit().setImeOptions(getSearchEdit().getImeOptions() | 3);
                searchBox.setOnKeyListener(imeKeyListener);
                // A box left empty shows the recent-words panel, and any text shows the result
                // panel, through refreshEmptyPanels. If a search was running, a text change also
                // resets searchMode and the button to ready and calls ListAdapter.refresh().
                getSearchBox().setWatcher(new TextWatcher() {
                    // Text as it was just before the edit, captured in beforeTextChanged.
                    String mText = "";

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only a real change of the text leaves the result view
                        if (!getSearchEdit().getText().toString().equals(mText)) {
                            if (!searchMode) {
                                searchMode = true;
                                updateSearchButton();
                                ListAdapter.refresh();
                            }
                            refreshEmptyPanels();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Captured here because afterTextChanged has to compare the new text with
                        // the old one.
                        mText = getSearchEdit().getText().toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        } catch (Exception err) {
        }
    }

    static ScreenMode getPopupAdapter(FindController controller) {
        return controller.popupAdapter;
    }

    /**
     * Wires controls found under the root view. One button toggles a menu panel. A two-choice
     * spinner starts at index 1 when MyApp.root.isSearchPath() is true and at 0 otherwise. A count
     * label opens FileNameFormatDialog, and a filter button swaps the two panels. Any exception
     * stops the rest of the wiring.
     */
    private void initFooter() {
        try {
            getRootView().findViewById(2131296474).setOnClickListener(v -> showItemMenuDialog(v));
            TextView txtView = (TextView) getRootView().findViewById(2131298118);
            // The two choices are read from string resources. Their order matters, because the
            // starting index chosen below refers to a position in this list.
            List options = new ArrayList<>();
            options.add(ViewUtils.getString(getActivity(), 2131820982));
            options.add(ViewUtils.getString(getActivity(), 2131820983));
            ViewUtils.setupSpinner(getActivity(), txtView, options, MyApp.root.isSearchPath() ? 1 : 0);
            View.OnClickListener sortClick = v -> showSortOptions(txtView, options, v);
            if (txtView != null) {
                txtView.setOnClickListener(sortClick);
            }
            View countView = getRootView().findViewById(2131298120);
            // Fills the count label before its click listener is set.
            updateCountLabel();
            View.OnClickListener countClick = v -> showFilterDialog(v);
            if (countView != null) {
                countView.setOnClickListener(countClick);
            }
            View filterView = getFilterButton();
            if (filterView != null) {
                ViewUtils.setDescriptionRes(filterView, 2131820995);
                filterView.setOnClickListener(v -> toggleExtraPanel(v));
            }
        } catch (Exception ex) {
        }
    }

    static FileListPage.HostCallbacks getHost(FindController controller) {
        return controller.host;
    }

    /**
     * Handler bound to the main looper with handleMessage as its callback. Messages posted from
     * the search callbacks, whatever thread those run on, are therefore handled on the main
     * thread.
     */
    private void initHandler() {
        try {
            uiHandler = new Handler(Looper.getMainLooper(), this::handleMessage);
        } catch (Exception err) {
        }
    }

    static void setCurrentPath(FindController controller, String path) {
        controller.currentPath = path;
    }

    private void onCreateHook() {
    }

    /**
     * Posts an AppMessage value to uiHandler with optional string arguments, for handleMessage to
     * pick up later.
     */
    private void sendMessage(AppMessage type, String... args) {
        ViewUtils.postMessage(uiHandler, type.getValue(), args);
    }

    /**
     * Forwards a row tap to openItem with the same arguments and returns its result.
     */
    static boolean onItemClickStatic(FindController controller, FileListManager adapter, View v, int position, String path, boolean enabled) {
        return controller.openItem(adapter, v, position, path, enabled);
    }

    static boolean onItemLongClickStatic(FindController controller, FileListManager adapter, View v, String path, int position, boolean enabled) {
        return controller.showItemMenu(adapter, v, path, position, enabled);
    }

    /**
     * Forwards to showSearchPanel.
     */
    static void refreshSelection(FindController controller) {
        controller.showSearchPanel();
    }

    /**
     * Forwards to runSearch, which starts or stops a search depending on searchMode.
     */
    static void refreshSearchView(FindController controller) {
        controller.runSearch();
    }

    static void updateButtons(FindController controller) {
        controller.updateSearchButton();
    }

    /**
     * Returns the list's isReloading state, or false when there is no list or the call throws.
     * showItemMenu refuses to open a menu while this is true.
     */
    private boolean hasSelectedItem() {
        boolean result = false;
        try {
            if (getListAdapter() != null) {
                result = getListAdapter().isReloading();
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Picks one of two icons and descriptions by searchMode, so the same button has one look while
     * idle and another while a search runs. It then tints the button for light backgrounds.
     */
    private void updateSearchButton() {
        try {
            ImageButton btn = getCloseButton();
            if (!searchMode) {
                ViewUtils.setImageResource(btn, 2131231369);
                ViewUtils.setDescriptionRes(btn, 2131822427);
            } else {
                ViewUtils.setImageResource(btn, 2131231368);
                ViewUtils.setDescriptionRes(btn, 2131820969);
            }
            ViewUtils.setTintEnabled(btn, MyApp.root.isLightBackground(getActivity()));
        } catch (Exception ex) {
        }
    }

    static void updateCountLabelStatic(FindController controller) {
        controller.updateCountLabel();
    }

    /**
     * Recolors the find screen from ThemeHelper.palette. Every view under the root gets the
     * palette background. On light backgrounds, image views are tinted, edit boxes get black text
     * with light gray hints, and other views get black text. After that, the listed buttons,
     * labels and panels get their fixed backgrounds and colors. A palette string that
     * Color.parseColor rejects throws and skips the whole recoloring.
     */
    private void applyThemeColors() {
        try {
            ItemAdapter palette = ThemeHelper.palette;
            int a = Color.parseColor(palette.textColor);
            int c = Color.parseColor(palette.backgroundColor);
            List parts = new ArrayList<>();
            ViewUtils.collectViews(parts, getRootView());
            // The collected views are copied into an array because setChildViewsColors takes them
            // as varargs.
            View[] viewArr = new View[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                viewArr[i] = (View) parts.get(i);
            }
            ThemeHelper.setChildViewsColors(getRootView(), true, c, viewArr);
            boolean isLightBg = MyApp.root.isLightBackground(getActivity());
            int iconColor;
            if (isLightBg) {
                // Each view gets one treatment: image views only a tint, edit boxes text and hint
                // colors, and everything else black text.
                for (View part : (List<View>) parts) {
                    if (part instanceof ImageView) {
                        ViewUtils.setTintEnabled((ImageView) part, true);
                        continue;
                    }
                    if (part instanceof EditText) {
                        TextView inputView = (EditText) part;
                        inputView.setTextColor(Color.BLACK);
                        inputView.setHintTextColor(Color.LTGRAY);
                        continue;
                    }
                    ViewUtils.setTextColor(part, Color.BLACK);
                }
                // Icon color resource used by applyColorToViewIds below, chosen by background
                // lightness.
                iconColor = 2131099763;
            } else {
                iconColor = 2131099803;
            }
            ViewUtils.setTintEnabled(getCloseButton(), isLightBg);
            ViewUtils.setTintEnabled((ImageView) getRootView().findViewById(2131296474), isLightBg);
            ThemeHelper.applyTintToChildIds(getRootView(), 2131230931, true, 2131296474, 2131296473, 2131296485, 2131296486, 2131298125, 2131296483);
            ViewUtils.setTextColor(getRootView().findViewById(2131298119), a);
            ViewUtils.setTextColor(getRootView().findViewById(2131298118), a);
            ViewUtils.setTextColor(getRootView().findViewById(2131298121), a);
            ViewUtils.setTextColor(getRootView().findViewById(2131298120), a);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131296473), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131296485), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131296474), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131298118), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131298120), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131296486), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131298125), 2131230931);
            ViewUtils.setBackgroundRes(getRootView().findViewById(2131296483), 2131230931);
            // One color resource applied to several views below. The views inside the two panels
            // are colored only when the panel exists.
            int bg = ViewUtils.getColor(getActivity(), 2131100607);
            ViewUtils.setBackgroundColor(getRootView().findViewById(2131297547), bg);
            ViewUtils.setBackgroundColor(getRootView().findViewById(2131297548), bg);
            ViewUtils.setBackgroundColor(getRootView().findViewById(2131297546), bg);
            if (getPanelRoot() != null) {
                ViewUtils.setBackgroundColor(getPanelRoot().findViewById(2131297545), bg);
            }
            if (getExtraPanel() != null) {
                ViewUtils.setBackgroundColor(getExtraPanel().findViewById(2131297544), bg);
            }
            ThemeHelper.applyColorToViewIds(getActivity(), iconColor, 2131297361, 2131298125, 2131296483);
            ThemeHelper.setChildIdsColors(getRootView(), true, c, 2131297361);
        } catch (Exception err) {
        }
    }

    static void refreshEmptyStatic(FindController controller) {
        controller.refreshEmptyPanels();
    }

    /**
     * Handles a tap on a result row. It returns false when the path can't be parsed or a storage
     * tree can't be opened. Entries where isVisible() is true are opened: the history tab is
     * flagged, favorites and bookmarks only when they hold the path, and the open request goes to
     * the main handler or straight to openFile. Other entries become the file tab's current
     * folder: storage permission is taken for external roots, this tab and the file tab are
     * flagged, and WM_TAB_FILE is posted.
     */
    private boolean openItem(FileListManager adapter, View row, int position, String path, boolean visible) {
        try {
            Runnable action = this.pendingAction;
            if (action != null) {
                action.run();
            }
            // currentPath is cleared before parsing, so a failed parse leaves no stale target for
            // menu commands.
            ListAdapter.refresh();
            currentPath = "";
            // Root aliases are stripped first, so the stores and currentFolder receive plain
            // paths.
            String cleanPath = StoragePaths.stripRootAlias(getActivity(), path);
            BookEntry item = BookEntry.parse(cleanPath);
            if (item == null) {
                return false;
            }
            boolean isFolder = item.isVisible();
            // The tapped row becomes the focused one in either branch. The folder-switch branch
            // may reset that below.
            adapter.setFocusIndex(position);
            if (isFolder) {
                RefreshType reload = RefreshType.RELOAD;
                sendTabReload(TabMenu.MENU_TAB_HISTORY, reload);
                // Only tabs that actually contain the path are flagged, so favorites and bookmarks
                // are not reloaded for nothing.
                if (MyApp.root.getFileStore().indexOfEntry(getActivity(), cleanPath) >= 0) {
                    sendTabReload(TabMenu.MENU_TAB_FAVOR, reload);
                }
                if (MyApp.root.getFileOpener().indexOfEntry(getActivity(), cleanPath) >= 0) {
                    sendTabReload(TabMenu.MENU_TAB_BOOKMARK, reload);
                }
                currentPath = cleanPath;
                MyApp.root.setPrevPath(cleanPath);
                // Open directly unless the main handler takes the open request
                if (MyApp.root.getMainHandler() != null ? !MyApp.root.postToMainHandlerNow(AppMessage.WM_FILE_OPEN_SYNC_REQ.getValue(), new String[]{cleanPath}) : true) {
                    MyApp.root.openFile(getActivity(), cleanPath, FileKind.AUTO);
                }
            } else {
                // Marks row views for rebinding and clears cached previews, since the file tab's
                // folder is about to change.
                ItemViewHelper.reloadNeeded = true;
                PreviewCache.clear();
                // For an external storage root, the root's content URI is turned into a tree
                // DocumentFile. Its URI then gets both a grant to this package and a persisted
                // grant, each with the flag value 3. A failure while granting is ignored and the
                // switch continues, but a missing DocumentFile ends the tap with false.
                if (StoragePaths.isExternalPath(item.getFirstSegment())) {
                    String absRoot = ViewUtils.stripTrailingSlash(item.getFirstSegment());
                    String rootPathUri = StoragePaths.toContentUri(getActivity(), absRoot, false);
                    // An empty URI string means no content URI is known for this root, and the
                    // permission step is skipped.
                    if (!rootPathUri.isEmpty()) {
                        Uri rootUri = Uri.parse(rootPathUri);
                        if (rootUri != null) {
                            DocumentFile mountDoc = DocumentFile.fromTreeUri(getActivity(), rootUri);
                            if (mountDoc == null) {
                                return false;
                            }
                            try {
                                Uri treeUri = mountDoc.getUri();
                                getActivity().grantUriPermission(getActivity().getPackageName(), treeUri, 3);
                                if (getActivity().getContentResolver() != null) {
                                    getActivity().getContentResolver().takePersistableUriPermission(treeUri, 3);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                // Both paths go through the same BookEntry and joinSegments call, so they compare
                // in the same form. For example, a current folder of /Books/A and a tapped path of
                // /books/a compare equal ignoring case, so the focus stays. Any other path resets
                // it to -1.
                BookEntry oldItem = new BookEntry();
                oldItem.setPath(ViewUtils.normalizePath(MyApp.root.currentFolder));
                String oldPath = oldItem.joinSegments("/", false, false);
                oldItem.setPath(cleanPath);
                String newPath = oldItem.joinSegments("/", false, false);
                MyApp.root.currentFolder = cleanPath;
                TabMenu tab = getMenuTab();
                RefreshType refreshFlag = RefreshType.INVALIDATE;
                // The find tab is flagged directly with setFlagChecked, because sendTabReload
                // ignores it.
                TabRefreshState.setFlagChecked(tab, refreshFlag, true);
                if (!oldPath.equalsIgnoreCase(newPath)) {
                    adapter.setFocusIndex(-1);
                }
                TabRefreshState.setFlagChecked(TabMenu.MENU_TAB_FILE, refreshFlag, true);
                // Asks the main screen to show the file tab now, after currentFolder has been
                // updated.
                MyApp.root.postToMainHandlerNow(AppMessage.WM_TAB_FILE.getValue(), new String[0]);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Positive button of the history-clear dialog. It resets through refreshAll2, shows a notice,
     * flags the history tab and closes the dialog.
     */
    private void confirmClearHistory(DialogInterface dlg, int which) {
        MyApp.root.refreshAll2(getActivity());
        MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821619);
        sendTabReload(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
        dlg.dismiss();
    }

    /**
     * Builds and shows the row popup menu, returning true once it is shown. It refuses while the
     * list reloads, or when the path or the popup can't be had. currentPath and
     * MyApp.root.popupPosition are reset first and set again only after those checks, so a refused
     * menu leaves no stale target.
     */
    private boolean showItemMenu(FileListManager adapter, View row, String path, int position, boolean visible) {
        try {
            currentPath = "";
            MyApp.root.popupPosition = -1;
            if (hasSelectedItem()) {
                return false;
            }
            BookEntry item = BookEntry.parse(StoragePaths.stripRootAlias(getActivity(), path));
            if (item == null) {
                return false;
            }
            item.setResolved(true);
            boolean isFolder = item.isVisible();
            boolean isRemoteVolume = StoragePaths.isNamedVolumePath(getActivity(), item.getFirstSegment());
            String entryPath = item.toString();
            currentPath = entryPath;
            // When an entry whose isVisible() is true prints as an empty string, its raw path is
            // used so that commands still get a target.
            if (isFolder && entryPath.isEmpty()) {
                currentPath = item.getPath();
            }
            // popupPosition is set only after the entry parsed, so it stays -1 on an early return.
            MyApp.root.popupPosition = position;
            PopupMenu popup = ViewUtils.getPopupMenu(row);
            if (popup == null) {
                return false;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 23) {
                popup.setGravity(8388613);
            }
            Menu menu = popup.getMenu();
            // Go-to-folder, add-favorite, rename and delete are always added. Set-default-path is
            // added only when isVisible() is false, and add-shortcut only from API 26 up when it
            // is true.
            menu.add(1, MenuCommand.MENU_ID_GOTO_FOLDER.getValue(), 0, 2131821070);
            menu.add(1, MenuCommand.MENU_ID_FAVOR_ADD.getValue(), 0, 2131820896);
            if (!isFolder) {
                menu.add(1, MenuCommand.MENU_ID_DEF_PATH_ADD.getValue(), 0, 2131820768);
            }
            MenuItem renameMenu = menu.add(1, MenuCommand.MENU_ID_FILE_RENAME.getValue(), 0, 2131820941);
            MenuItem deleteMenu = menu.add(1, MenuCommand.MENU_ID_FILE_DEL.getValue(), 0, 2131820922);
            if (sdk >= 26 && isFolder) {
                menu.add(1, MenuCommand.MENU_ID_SHORTCUT_ADD.getValue(), 0, 2131820945);
            }
            // For a named volume with a profile, rename and delete are enabled when the protocol
            // is one of the five handled here. All five get the same result. Any other protocol,
            // or a missing profile, leaves the items as added.
            if (StoragePaths.isNamedVolumePath(getActivity(), entryPath)) {
                RemoteProfile profile = MyApp.root.getDirEntry(getActivity(), entryPath);
                if (profile != null) {
                    if (profile.getProtocol() == StorageType.SMB) {
                        deleteMenu.setEnabled(true);
                        renameMenu.setEnabled(true);
                    } else if (profile.getProtocol() == StorageType.GDRIVE) {
                        deleteMenu.setEnabled(true);
                        renameMenu.setEnabled(true);
                    } else if (profile.getProtocol() == StorageType.DROPBOX) {
                        deleteMenu.setEnabled(true);
                        renameMenu.setEnabled(true);
                    } else if (profile.getProtocol() == StorageType.WEBDAV) {
                        deleteMenu.setEnabled(true);
                        renameMenu.setEnabled(true);
                    } else if (profile.getProtocol() == StorageType.ONEDRIVE) {
                        deleteMenu.setEnabled(true);
                        renameMenu.setEnabled(true);
                    }
                }
            }
            // This runs after the protocol checks, so a row passed with visible false ends up with
            // rename and delete disabled whatever its protocol.
            if (!visible) {
                deleteMenu.setEnabled(false);
                renameMenu.setEnabled(false);
            }
            // Cache clearing is offered only for named volume paths.
            if (isRemoteVolume) {
                menu.add(1, MenuCommand.MENU_ID_CACHE_CLEAR.getValue(), 0, 2131820914);
            }
            // The listener keeps the parsed entry, while most commands read currentPath. Both were
            // set from the same path above.
            popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(item, menuItem));
            popup.setOnDismissListener(p -> onPopupDismissed(p));
            popup.show();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Negative button of the history-clear dialog.
     */
    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Shows the search scope as a plural string whose quantity is the scope value minus one; for
     * example, a scope valued 1 gives quantity 0. A suffix string is appended when archives are
     * searched too.
     */
    private void updateCountLabel() {
        try {
            View countView = getRootView().findViewById(2131298120);
            String str = ViewUtils.getPluralString(getActivity(), 2130903070, MyApp.root.getSearchType().getValue() - 1);
            ViewUtils.setText(countView, MyApp.root.isSearchZip() ? str + ViewUtils.getString(getActivity(), 2131820993) : str);
        } catch (Exception e) {
        }
    }

    /**
     * The search panel and the extra panel are shown one at a time, and this shows the search
     * panel. hideSearchPanel does the reverse.
     */
    private void showSearchPanel() {
        try {
            ViewUtils.hideView(getExtraPanel());
            ViewUtils.showView(getPanelRoot());
        } catch (Exception ex) {
        }
    }

    /**
     * Callback of the history option dialog. It flags the history tab for reload.
     */
    private void reloadHistory() {
        sendTabReload(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
    }

    /**
     * Chooses the panel from the search text. Any text shows the search panel. An empty box
     * rebuilds the recent-words list's buttons and shows the extra panel. It does nothing when
     * there is no search box.
     */
    private void refreshEmptyPanels() {
        try {
            if (getSearchEdit() == null) {
                return;
            }
            if (!getSearchEdit().getText().toString().isEmpty()) {
                showSearchPanel();
                return;
            }
            // initSecondList keeps an existing list, because setupFavorList returns early, so this
            // mainly rebinds the panel's buttons.
            initSecondList(true);
            hideSearchPanel();
        } catch (Exception ex) {
        }
    }

    private void hideSearchPanel() {
        try {
            ViewUtils.showView(getExtraPanel());
            ViewUtils.hideView(getPanelRoot());
        } catch (Exception ex) {
        }
    }

    /**
     * Positive button of the bookmark-clear dialog. It clears all bookmarks, shows a notice and
     * flags the bookmark tab.
     */
    private void confirmClearBookmarks(DialogInterface dlg, int which) {
        MyApp.root.clearBookmarks(getActivity(), true);
        MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821547);
        sendTabReload(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
        dlg.dismiss();
    }

    private static void dismissDialogQuiet(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Positive button of the favorites-clear dialog. It clears all favorites, shows a notice and
     * flags the favorites tab.
     */
    private void confirmClearFavor(DialogInterface dlg, int which) {
        MyApp.root.clearFavorites(getActivity());
        MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821579);
        sendTabReload(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
        dlg.dismiss();
    }

    /**
     * Starts or stops a search from the search box. While a search runs, it only resets searchMode
     * and the button and calls ListAdapter.refresh(). Otherwise, a non-empty trimmed query resets
     * the cache files, records the word, clears all per-search state and starts findTask from
     * defaultPath; the session's callbacks post their results to uiHandler. An empty query does
     * nothing.
     */
    private void runSearch() {
        try {
            // The status line is cleared before any check, so even an ignored call blanks it.
            ViewUtils.setText(statusText, "");
            View root = getRootView();
            if (root == null) {
                return;
            }
            EditText inputView = getSearchEdit();
            if (inputView == null) {
                return;
            }
            String query = inputView.getText().toString().trim();
            // A click while a search runs acts as a stop, and nothing below runs.
            if (!searchMode) {
                searchMode = true;
                updateSearchButton();
                ListAdapter.refresh();
                return;
            }
            if (query.isEmpty()) {
                return;
            }
            // searchMode is true at this point, so the flip makes it false and marks the search as
            // running.
            searchMode = !searchMode;
            updateSearchButton();
            if (searchMode) {
                ListAdapter.refresh();
                return;
            }
            // Cache reset order: deleteQueryFile removes the results file, saveFindCache writes a
            // fresh scope header line into it, and saveQueryFile overwrites the companion
            // .find_word file with the query. addFindResults later appends result paths after the
            // header.
            deleteQueryFile();
            saveFindCache();
            saveQueryFile(query);
            // Only new words are stored and added to the recent-words list. A repeated query keeps
            // its existing place.
            if (!recentSearches.contains(query)) {
                recentSearches.putString(query, "1");
                MyApp.root.openFindWord(getActivity(), recentSearches);
                // Keep at most ten recent search words
                if (recentSearches.size() > 10) {
                    // removeAt(0) is tried at most 100 times, so a store that does not shrink
                    // can't loop forever. For example, a store of 11 words loses the one at index
                    // 0 and ends at 10.
                    int cleanupCount = 0;
                    while (recentSearches.size() > 10 && ++cleanupCount <= 100) {
                        try {
                            recentSearches.removeAt(0);
                        } catch (Exception e2) {
                        }
                    }
                }
                popupAdapter.insertItem(query, true);
                showSearchPanel();
            }
            // Everything left from the previous search is cleared before the new one starts: seen
            // paths, the session, queued paths, deleted entries and the list rows.
            ListAdapter.flush();
            ViewUtils.hideKeyboard(root.getContext());
            searchSet.clear();
            findTask.reset();
            pendingPaths.clear();
            resultList.clear();
            resetListState();
            SearchScope scope = MyApp.root.getSearchType();
            SearchScope fileNameScope = SearchScope.FILENAME;
            boolean includeSubfolders;
            // Any scope other than FILENAME turns on subfolders and tree mode in the list.
            // FILENAME turns both off.
            if (scope != fileNameScope) {
                includeSubfolders = true;
            } else {
                includeSubfolders = false;
            }
            getListAdapter().setIncludeSubfolders(includeSubfolders);
            getListAdapter().setTreeMode(includeSubfolders);
            setClearVisible(showClear);
            getListAdapter().setExpandAll(showClear);
            lastQuery = query;
            if (getListAdapter() != null) {
                // dataLoaded mirrors whether archives are searched.
                getListAdapter().dataLoaded = MyApp.root.isSearchZip();
            }
            pendingPaths.clear();
            // fileNameOnly is true for the ALL and FILENAME scopes. The session is limited to 1000
            // results and set to start on its own.
            boolean fileNameOnly = scope == SearchScope.ALL || scope == fileNameScope;
            findTask.setLimit(1000).setScope(scope).setFileNameOnly(fileNameOnly)
                    .setSearchZip(MyApp.root.isSearchZip()).setShowHidden(MyApp.root.isShowHidden())
                    .setAutoStart(true);
            // isSearchPath is passed along with the query. The callbacks below post everything to
            // uiHandler instead of touching views.
            findTask.search(root.getContext(), defaultPath, MyApp.root.isSearchPath(), query, new ListAdapter.SearchCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return getHostContext();
                }

                // Each batch is posted twice with the same list: CODE_FILELIST_UPDATE makes
                // addFindResults add the rows, then MSG_FIND_ADD scrolls to them. The handler runs
                // them in posting order, so the rows exist before the scroll. Null or empty
                // batches are dropped.
                @Override
                public void onResults(ListAdapter session, List items) {
                    try {
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        ViewUtils.postListMessage(uiHandler, AppMessage.CODE_FILELIST_UPDATE.getValue(), items);
                    } catch (Exception e2) {
                    }
                    try {
                        ViewUtils.postListMessage(uiHandler, AppMessage.MSG_FIND_ADD.getValue(), items);
                    } catch (Exception e3) {
                    }
                }

                // Posts MSG_FIND_BEGIN only when the folder being searched differs from the list
                // label that updateTitleForPath last set. The comparison ignores case and a
                // trailing slash, so repeated reports for one folder don't redraw the title.
                @Override
                public void onPathChanged(ListAdapter session, String path) {
                    try {
                        String currentLabel = getListAdapter().label;
                        String cleanPath = ViewUtils.stripTrailingSlash(StoragePaths.stripRootAlias(getActivity(), path));
                        if (cleanPath.equalsIgnoreCase(currentLabel)) {
                            return;
                        }
                        ViewUtils.postMessage(uiHandler, AppMessage.MSG_FIND_BEGIN.getValue(), cleanPath);
                    } catch (Exception e) {
                    }
                }

                // MSG_FIND_DONE resets the button and triggers a final summary.
                @Override
                public void onDone(ListAdapter session) {
                    try {
                        ViewUtils.postMessage(uiHandler, AppMessage.MSG_FIND_DONE.getValue());
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e4) {
        }
    }

    private static void dismissDialogAlt(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Runs the chosen popup command and returns true, or false when a command's path can't be
     * parsed or its checks fail. Most commands read currentPath, which showItemMenu set.
     * Read-done, go-to-folder and upload use the entry captured with the popup. Store changes are
     * followed by a notice and a reload flag for the tab that shows that store.
     */
    private boolean onMenuItemSelected(BookEntry item, MenuItem menuItem) {
        MenuCommand command = MenuCommand.fromValue(menuItem.getItemId());
        switch (command) {
            case MENU_ID_READ_DONE: {
                // The new read state is the inverse of the entry's starred state.
                boolean readState = !item.isStarred();
                setReadState(item.toString(), readState);
                break;
            }
            case MENU_ID_GOTO_FOLDER: {
                // The target folder is the entry's first segment, or that segment's parent when
                // isVisible() is true. For example, a visible entry whose first segment is
                // /books/a.zip leads to /books.
                String newPath = ViewUtils.stripTrailingSlash(item.getFirstSegment());
                if (item.isVisible()) {
                    newPath = ViewUtils.stripTrailingSlash(ViewUtils.getParentPath(item.getFirstSegment()));
                }
                // The file tab is invalidated only when the current folder differs from the
                // entry's full path, ignoring case. Both are compared in the same joinSegments
                // form.
                String newFile = item.toString();
                BookEntry oldPathItem = new BookEntry();
                oldPathItem.setPath(ViewUtils.normalizePath(MyApp.root.currentFolder));
                String oldPath = oldPathItem.joinSegments("/", false, false);
                oldPathItem.setPath(newFile);
                String newPath2 = oldPathItem.joinSegments("/", false, false);
                try {
                    MyApp.root.currentFolder = newPath;
                    MyApp.root.previousFile = newFile;
                    MyApp.root.currentFile = newFile;
                    if (!oldPath.equalsIgnoreCase(newPath2)) {
                        sendTabReload(TabMenu.MENU_TAB_FILE, RefreshType.PATH_INVALIDATE);
                    }
                    MyApp.root.postAction(AppMessage.WM_FILELIST, new String[0]);
                    // The activity closes after WM_FILELIST has been posted to the main screen.
                    getActivity().finish();
                } catch (Exception err) {
                }
                break;
            }
            case MENU_ID_HISTORY_DEL:
                removeHistoryItem(currentPath);
                break;
            case MENU_ID_HISTORY_CLEAR: {
                // Asks first. Only the positive button clears history, through
                // confirmClearHistory.
                ThemeHelper.showBuilderDialog(getActivity(),
                        ThemeHelper.createDialogBuilder(getActivity()).setMessage(2131820815).setPositiveButton(2131820700, (d, w) -> confirmClearHistory(d, w))
                        .setNegativeButton(2131820695, (d, w) -> dismissDialog(d, w)));
                break;
            }
            case MENU_ID_HISTORY_MAX_OPTION: {
                MyApp.root.showOptions(getActivity(), null, () -> reloadHistory());
                break;
            }
            // A notice shows only when openLink returns true. The bookmark tab is flagged either
            // way.
            case MENU_ID_BOOKMARK_DEL:
                if (MyApp.root.openLink(getActivity(), currentPath, true)) {
                    MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821548);
                }
                sendTabReload(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
                break;
            case MENU_ID_BOOKMARK_FILE_DEL:
                if (MyApp.root.removeBookmarkFile(getActivity(), currentPath, true)) {
                    MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821548);
                }
                sendTabReload(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
                break;
            case MENU_ID_BOOKMARK_CLEAR_SEL:
                if (MyApp.root.removeBookmarkSelection(getActivity(), currentPath, true)) {
                    MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.NORMAL, 2131821548);
                }
                sendTabReload(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
                break;
            case MENU_ID_BOOKMARK_CLEAR: {
                ThemeHelper.showBuilderDialog(getActivity(),
                        ThemeHelper.createDialogBuilder(getActivity()).setMessage(2131820797).setPositiveButton(2131820700, (d, w) -> confirmClearBookmarks(d, w))
                        .setNegativeButton(2131820695, (d, w) -> dismissDialogQuiet(d, w)));
                break;
            }
            case MENU_ID_BOOKMARK_MEMO:
                showBookmarkMemo(getActivity());
                break;
            // Sets currentPath as the default path, saves the settings at once, and also adds the
            // path to favorites.
            case MENU_ID_DEF_PATH_ADD: {
                BookEntry target = BookEntry.parse(currentPath);
                if (target == null) {
                    return false;
                }
                MyApp.root.setDefaultPath(getActivity(), currentPath);
                MyApp.root.saveSettings(getActivity());
                MyApp.root.addFavorite(getActivity(), currentPath, target.isVisible(), true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821561);
                break;
            }
            case MENU_ID_FAVOR_ADD: {
                BookEntry viewFolder = BookEntry.parse(currentPath);
                if (viewFolder == null) {
                    return false;
                }
                MyApp.root.addFavorite(getActivity(), currentPath, viewFolder.isVisible(), true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821577);
                sendTabReload(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
                break;
            }
            // Adds the containing folder: the first segment itself, or its parent when isVisible()
            // is true. The entry is cut down to that single segment and marked hidden before it is
            // stored.
            case MENU_ID_FAVOR_ADD_FOLDER: {
                BookEntry parentProbe = BookEntry.parse(currentPath);
                if (parentProbe == null) {
                    return false;
                }
                String firstSeg = parentProbe.getFirstSegment();
                String faveFolder = parentProbe.isVisible() ? ViewUtils.getParentPath(firstSeg) : firstSeg;
                parentProbe.getSegments().clear();
                parentProbe.setSegment(0, faveFolder);
                parentProbe.setHidden(true);
                MyApp.root.addFavorite(getActivity(), parentProbe.toString(), parentProbe.isVisible(), true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821577);
                sendTabReload(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
                break;
            }
            case MENU_ID_FAVOR_DEL: {
                BookEntry removeTarget = BookEntry.parse(currentPath);
                if (removeTarget == null) {
                    return false;
                }
                MyApp.root.removeFavorite(getActivity(), currentPath, removeTarget.isVisible(), true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821579);
                sendTabReload(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
                break;
            }
            case MENU_ID_FAVOR_CLEAR: {
                ThemeHelper.showBuilderDialog(getActivity(),
                        ThemeHelper.createDialogBuilder(getActivity()).setMessage(2131820803).setPositiveButton(2131820700, (d, w) -> confirmClearFavor(d, w))
                        .setNegativeButton(2131820695, (d, w) -> dismissDialogAlt(d, w)));
                break;
            }
            // A single-item list goes through the same confirmation as a multi-item delete. A path
            // that doesn't parse adds null, which deleteFiles skips. A list holding only null
            // shows nothing.
            case MENU_ID_FILE_DEL: {
                List selected = new ArrayList<>();
                selected.add(BookEntry.parse(currentPath));
                deleteFiles(selected);
                break;
            }
            case MENU_ID_FILE_RENAME:
                showRenameDialog(currentPath);
                break;
            // Clears cache only for paths under the cache directory of StorageType.NONE. The
            // cleared folder is the first segment, or its parent when isVisible() is true.
            case MENU_ID_CACHE_CLEAR: {
                BookEntry rootProbe = BookEntry.parse(currentPath);
                if (rootProbe == null) {
                    return false;
                }
                String firstSeg = rootProbe.getFirstSegment();
                if (!firstSeg.startsWith(CachePaths.getTypeDir(getActivity(), StorageType.NONE))) {
                    return false;
                }
                String clearPath = rootProbe.isVisible() ? ViewUtils.getParentPath(firstSeg) : firstSeg;
                MyApp.root.deleteCache(getActivity(), clearPath, "");
                break;
            }
            case MENU_ID_SHORTCUT_ADD: {
                MyApp.root.createShortcut(getActivity(), currentPath);
                break;
            }
            // Requires the feature check to pass. On the file tab, the entry is first resolved
            // through resolveBook2, and a null result falls back to the popup's entry.
            case MENU_ID_FILE_SYNC_UPLOAD: {
                if (!FeatureAccessChecker.requireEcAccess(getActivity())) {
                    return false;
                }
                BookEntry uploadItem;
                if (getMenuTab() == TabMenu.MENU_TAB_FILE) {
                    uploadItem = MyApp.root.resolveBook2(getActivity(), item);
                } else {
                    uploadItem = item;
                }
                BookEntry target = uploadItem != null ? uploadItem : item;
                SyncManager.confirmAndUpload(getActivity(), ListUtils.asList(target.toString()), true);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Opens the rename dialog for path. After a rename, the busy indicator is dismissed, the
     * current tab is refreshed, and the cache manager renames its copy using the host's handler;
     * when that finishes, replaceCachedPath rewrites the cached results. Closing the dialog
     * without a rename only dismisses the busy indicator.
     */
    private void showRenameDialog(String path) {
        try {
            new TextInputDialog(getActivity(), path, new TextInputDialog.TextInputDialogCallback() {
                @Override
                public void onClosed(TextInputDialog d) {
                    MyApp.root.dismissBusy();
                }

                @Override
                public void onRenamed(TextInputDialog d, String oldPath, String newPath) {
                    try {
                        MyApp.root.dismissBusy();
                        // The file tab has its own reload call. Other tabs go through
                        // sendTabReload, which ignores the find tab.
                        if (getMenuTab() == TabMenu.MENU_TAB_FILE) {
                            TabRefreshState.reloadFileTab();
                        } else {
                            sendTabReload(getMenuTab(), RefreshType.RELOAD);
                        }
                        FileOps.getCacheManager().renameFile(getActivity(), getUiHandler(), new FileTaskManager.TaskListener() {
                            @Override
                            public boolean useCallbacks() {
                                return true;
                            }

                            @Override
                            public void onRenameDone(AppCompatActivity activity) {
                                MyApp.root.dismissBusy();
                                try {
                                    replaceCachedPath(activity, oldPath, newPath);
                                } catch (Exception ex) {
                                }
                            }
                        }, path, oldPath, newPath);
                    } catch (Exception ex) {
                    }
                }
            }).show();
        } catch (Exception ex) {
        }
    }

    private static void onPopupDismissed(PopupMenu m) {
    }

    /**
     * Positive button of the confirmation in addFavorites. It hands the selection to addBookmarks,
     * which starts the background delete.
     */
    private void confirmFavorAdd(List selected, DialogInterface dlg, int which) {
        addBookmarks(selected);
    }

    /**
     * Opens a memo editor for currentPath. The path is copied before the dialog opens, so later
     * menus can't change its target. Confirming flags the bookmark tab. The ctx argument is not
     * read.
     */
    private void showBookmarkMemo(Context ctx) {
        try {
            String memoPath = currentPath;
            TabRefreshState.renameDocument(getActivity(), memoPath, new MemoDialog.Listener() {
                @Override
                public void onConfirm(MemoDialog dialog, String memoText) {
                    sendTabReload(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Positive button of the deleteFiles dialog. It passes the selection to addFavorites, which
     * may ask a second time.
     */
    private void confirmDeleteFiles(List selected, DialogInterface dlg, int which) {
        addFavorites(selected);
    }

    /**
     * Turns off the setting that shows the status area, saves it, and then updates the view, so
     * the area stays hidden.
     */
    private void toggleFindMode(ViewGroup viewGroup) {
        MyApp.root.setFindFavorVisible(false);
        MyApp.root.saveSettings(viewGroup.getContext());
        updateFavorVisibility();
    }

    public static void onPlayClickStatic(FindController controller, boolean isFavor, BookEntry entry, FileListManager adapter, int position, View v) {
        controller.onPlayClick(isFavor, entry, adapter, position, v);
    }

    /**
     * The hidden refresh button asks for confirmation before toggleFindMode runs.
     */
    private void confirmToggle(ViewGroup pivotView, View v) {
        ThemeHelper.showConfirmDialogRes(pivotView.getContext(), 0, 2131820823, () -> toggleFindMode(pivotView));
    }

    /**
     * Starts deleting the selection in the background. The entries are copied into resultList
     * first, because processDeletedItems reads them from there when the delete result reaches
     * handleMessage; uiHandler is given to the task for that reply. An empty selection does
     * nothing.
     */
    private void addBookmarks(List selected) {
        try {
            ViewUtils.hideKeyboard(getActivity());
            if (!selected.isEmpty()) {
                resultList.clear();
                resultList.addAll(selected);
                TabRefreshState.reloadFileTab();
                FileOps.getCacheManager().deleteFiles(getActivity(), uiHandler, new FileTaskManager.TaskListener() {
                }, ViewUtils.toPathList(selected));
            }
        } catch (Exception err) {
        }
    }

    /**
     * showClear ^= true flips the field and passes the new value, so the header icon and the
     * list's expand-all state change together.
     */
    private void toggleHistoryPanel(View view) {
        try {
            setClearVisible(showClear ^= true);
            getListAdapter().setExpandAll(showClear);
        } catch (Exception ex) {
        }
    }

    /**
     * On the file tab with delete confirmation turned on, it asks before calling addBookmarks.
     * Anywhere else, it calls addBookmarks at once.
     */
    private void addFavorites(List selected) {
        try {
            ViewUtils.hideKeyboard(getActivity());
            if (getMenuTab() == TabMenu.MENU_TAB_FILE && MyApp.root.isDeleteConfirm()) {
                AlertDialog.Builder b = ThemeHelper.createDialogBuilder(getActivity());
                b.setTitle(2131820922).setMessage(2131820807).setPositiveButton(ViewUtils.getString(getActivity(), 2131820700), (d, w) -> confirmFavorAdd(selected, d, w))
                        .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
                ThemeHelper.showBuilderDialog(getActivity(), b);
            } else {
                addBookmarks(selected);
            }
        } catch (Exception err) {
        }
    }

    private void onSearchClicked(View view) {
        runSearch();
    }

    /**
     * Finishes a delete after the background task reports success. Each entry in resultList is
     * deleted through SafFileUtils by its absolute first segment. Only when that succeeds is the
     * entry removed from the list and from history, favorites or bookmarks, with reload flags set.
     * Each changed store is saved once after the loop, then the list's busy count drops and a
     * notice shows.
     */
    private void processDeletedItems() {
        Iterator it;
        boolean historyChanged = false;
        boolean favorsChanged = false;
        boolean bookmarksChanged = false;
        try {
            resultList.size();
            it = resultList.iterator();
        } catch (Exception ex) {
            return;
        }
        try {
            while (it.hasNext()) {
                BookEntry removeEntry = (BookEntry) it.next();
                if (removeEntry == null) {
                    continue;
                }
                try {
                    // A failed delete skips the bookkeeping for that entry only, and the loop
                    // moves on to the next entry.
                    String rootRemoved = StoragePaths.toAbsolutePath(getActivity(), removeEntry.getFirstSegment());
                    if (!SafFileUtils.deleteEntry(getActivity(), rootRemoved, true)) {
                        continue;
                    }
                    if (getListAdapter() != null) {
                        getListAdapter().removeFile(removeEntry.getFirstSegment(), false);
                    }
                    String deletedPath = removeEntry.toString();
                    // The history and bookmark checks run on every tab. The per-tab removal below
                    // runs only for the tab returned by getMenuTab.
                    if (MyApp.root.hasWork(getActivity(), deletedPath)) {
                        historyChanged = true;
                        TabRefreshState.requestHistoryAndFileReload();
                    }
                    if (MyApp.root.checkFile(getActivity(), deletedPath)) {
                        bookmarksChanged = true;
                        TabRefreshState.requestBookmarkReload();
                    }
                    if (getMenuTab() == TabMenu.MENU_TAB_HISTORY) {
                        if (MyApp.root.removeHistory(getActivity(), deletedPath, false)) {
                            historyChanged = true;
                            TabRefreshState.requestHistoryAndFileReload();
                        }
                    } else if (getMenuTab() == TabMenu.MENU_TAB_FAVOR) {
                        if (MyApp.root.removeFavorite(getActivity(), deletedPath, removeEntry.isVisible(), false)) {
                            favorsChanged = true;
                            TabRefreshState.requestFavorReload();
                        }
                    } else if (getMenuTab() == TabMenu.MENU_TAB_BOOKMARK) {
                        if (MyApp.root.openLink(getActivity(), deletedPath, false)) {
                            bookmarksChanged = true;
                            TabRefreshState.requestBookmarkReload();
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // Saving after the loop writes each store at most once, however many entries changed
            // it.
            if (historyChanged) {
                MyApp.root.saveHistory(getActivity());
            }
            if (favorsChanged) {
                MyApp.root.saveFavorites(getActivity());
            }
            if (bookmarksChanged) {
                MyApp.root.saveBookmarks(getActivity());
            }
            if (getListAdapter() != null) {
                getListAdapter().decrementBusy();
            }
            MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821583);
        } catch (Exception ex) {
        }
    }

    /**
     * Only the release of the Enter key runs the listener and returns true. The key press and
     * other keys return false and are passed on. Exceptions from the listener are swallowed, but
     * the event still counts as handled.
     */
    private static boolean onEnterKey(View.OnClickListener listener, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                listener.onClick(view);
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a batch of result paths sent through CODE_FILELIST_UPDATE. The summary is refreshed
     * first. Then trimmed paths not yet seen in this search are parsed, appended to the cache
     * file, added to the list and scrolled to. ListAdapter.refresh() runs once the list holds at
     * least as many rows as the session counted. A null or empty batch only refreshes the summary,
     * which is how the empty post sent on MSG_FIND_DONE updates it.
     */
    private void addFindResults(List files) {
        try {
            updateSummaryAsync(getActivity());
            if (files != null && !files.isEmpty()) {
                getListAdapter().setLocked(true);
                List baseList = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    String path = ((String) files.get(i)).trim();
                    // A path is marked seen even when it fails to parse, so a bad path is not
                    // tried again during this search.
                    if (!searchSet.contains(path)) {
                        searchSet.putBoolean(path, true);
                        BookEntry item = BookEntry.parse(path);
                        if (item != null) {
                            baseList.add(item);
                        }
                    }
                }
                if (!baseList.isEmpty()) {
                    saveFindResults(baseList);
                    getListAdapter().getTotalCount();
                    try {
                        // The dialog count is raised to 100 while rows are added, and restored
                        // afterward.
                        int recentCacheLimit = BaseDialog2.getDialogCount();
                        BaseDialog2.setDialogCount(100);
                        getListAdapter().incrementBusy();
                        // All rows are added before a single notifyAdapterChanged call, then each
                        // is scrolled to in the same order.
                        for (BookEntry entry : (List<BookEntry>) baseList) {
                            try {
                                getListAdapter().refreshFile(entry);
                            } catch (Exception err) {
                            }
                        }
                        getListAdapter().notifyAdapterChanged();
                        for (BookEntry entry : (List<BookEntry>) baseList) {
                            try {
                                getListAdapter().scrollToPath(entry.toString());
                            } catch (Exception err) {
                            }
                        }
                        BaseDialog2.setDialogCount(recentCacheLimit);
                    } catch (Exception err) {
                    }
                    ListAdapter task = findTask;
                    // Example: a session count of 40 with 40 or more rows in the list calls
                    // refresh. A count of 0 never does, unless the session is null.
                    if (task == null || task.getCount() > 0 && getListAdapter().getTotalCount() >= findTask.getCount()) {
                        ListAdapter.refresh();
                    }
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Shows the menu panel when it is hidden and hides it when it is shown.
     */
    private void showItemMenuDialog(View row) {
        try {
            View menuPanel = getRootView().findViewById(2131297374);
            if (ViewUtils.isVisibleView(menuPanel)) {
                ViewUtils.hideView(menuPanel);
            } else {
                ViewUtils.showView(menuPanel);
            }
        } catch (Exception err) {
        }
    }

    /**
     * Asks before deleting. Up to three non-empty entry labels are listed, with "..." appended
     * once a third label is added, so both five files and exactly three files show three labels
     * and the marker. The title and body strings differ for the file tab, and the title is
     * prefixed with the tab's name in brackets. The positive button passes the whole list on; the
     * negative one just closes the dialog.
     */
    private void deleteFiles(List files) {
        if (files != null && !files.isEmpty()) {
            List labels = new ArrayList<>();
            for (BookEntry item : (List<BookEntry>) files) {
                if (item == null) {
                    continue;
                }
                String label = item.toLabel(true);
                if (label == null || label.isEmpty()) {
                    continue;
                }
                labels.add(label);
                if (labels.size() >= 3) {
                    labels.add("...");
                    break;
                }
            }
            if (labels.isEmpty()) {
                return;
            }
            ViewUtils.hideKeyboard(getActivity());
            TabMenu currentTab = getMenuTab();
            int msgId;
            int btnId;
            if (currentTab != TabMenu.MENU_TAB_FILE) {
                msgId = 2131820926;
                btnId = 2131820808;
            } else {
                msgId = 2131820922;
                btnId = 2131820805;
            }
            String tabTag;
            switch (currentTab) {
                case MENU_TAB_HISTORY:
                    tabTag = ViewUtils.getString(getActivity(), 2131820961);
                    break;
                case MENU_TAB_FAVOR:
                    tabTag = ViewUtils.getString(getActivity(), 2131820949);
                    break;
                case MENU_TAB_BOOKMARK:
                    tabTag = ViewUtils.getString(getActivity(), 2131820946);
                    break;
                case MENU_TAB_FIND:
                    tabTag = ViewUtils.getString(getActivity(), 2131820969);
                    break;
                default:
                    tabTag = ViewUtils.getString(getActivity(), 2131820950);
                    break;
            }
            String title = "[" + tabTag + "] \u21d2 " + ViewUtils.getString(getActivity(), msgId);
            // The label list prints in List form, for example [a.txt, b.txt, c.txt, ...], followed
            // by a blank line and a second string.
            String body = labels + "\n\n" + ViewUtils.getString(getActivity(), btnId);
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(getActivity());
            builder.setTitle(title).setMessage(body).setPositiveButton(ViewUtils.getString(getActivity(), 2131820700), (d, w) -> confirmDeleteFiles(files, d, w))
                    .setNegativeButton(ViewUtils.getString(getActivity(), 2131820695), null);
            ThemeHelper.showBuilderDialog(getActivity(), builder);
        }
    }

    /**
     * Opens the option popup on anchor, with an OptionSelectListener handling the choice.
     */
    private void showSortOptions(TextView anchor, List options, View btn) {
        try {
            ViewUtils.setupPopup(anchor, options, new OptionSelectListener(this, anchor, options));
        } catch (Exception err) {
        }
    }

    private void showFilterDialog(View v) {
        try {
            new FileNameFormatDialog(getActivity(), new ConfirmListener(this)).show();
        } catch (Exception err) {
        }
    }

    /**
     * Swaps the two panels: a visible extra panel is replaced by the search panel, and the other
     * way round.
     */
    private void toggleExtraPanel(View view) {
        if (ViewUtils.isVisibleView(getExtraPanel())) {
            showSearchPanel();
        } else {
            hideSearchPanel();
        }
    }

    /**
     * Button wiring: the button bound in initList opens the result-clear dialog, the history
     * button opens the recent-words dialog, and the favorite button shows the search panel.
     */
    private void onBookmarkButton(View v) {
        showClearConfirm(getActivity());
    }

    private void onFavorButton(View v) {
        refreshPanels(getActivity());
    }

    private void onHistoryButton(View v) {
        showDeleteConfirm(getActivity());
    }

    private static void noOpDialog(DialogInterface d, int w) {
    }

    /**
     * Positive button of showDeleteConfirm. It empties the recent-words list and the stored words,
     * then persists the empty set.
     */
    private void clearFindCache(DialogInterface dlg, int which) {
        popupAdapter.clear();
        recentSearches.clear();
        MyApp.root.openFindWord(getActivity(), recentSearches);
    }

    private static void noOpDialogStatic(DialogInterface d, int w) {
    }

    /**
     * Positive button of showClearConfirm. It clears the result rows and the status line, then
     * shows a notice.
     */
    private void clearHistoryCache(AppCompatActivity activity, DialogInterface dlg, int which) {
        listAdapter.clearAndRefresh();
        ViewUtils.setText(statusText, "");
        MessageDispatcher.showLevelResourceFlagged(activity.getApplicationContext(), LogLevel.NORMAL, 2131821628, false);
    }

    public static void onCheckClickStatic(FindController controller, BookEntry entry, boolean isFolder, boolean isFavor, FileListManager adapter, int position, View v) {
        controller.onCheckClick(entry, isFolder, isFavor, adapter, position, v);
    }

    /**
     * First row button. When isFavor is true the entry is removed from history, otherwise it is
     * added. The row is then redrawn.
     */
    private void onPlayClick(boolean isFavor, BookEntry entry, FileListManager adapter, int position, View view) {
        if (isFavor) {
            removeHistoryItem(entry.toString());
        } else {
            addHistoryItem(entry.toString());
        }
        adapter.refreshItemAt(position);
    }

    /**
     * Third row button. It asks for the opposite of the current favorite state, and
     * updateFavorState applies that only if the store differs.
     */
    private void onCheckClick(BookEntry entry, boolean isFolder, boolean isFavor, FileListManager adapter, int position, View view) {
        updateFavorState(entry.toString(), isFolder, !isFavor);
        adapter.refreshItemAt(position);
    }

    /**
     * Fourth row button. It flips the read state, except for entries where isHidden() is true.
     */
    private void onToggleClick(BookEntry entry, boolean isReadDone, FileListManager adapter, int position, View view) {
        try {
            if (entry.isHidden()) {
                return;
            }
            setReadState(entry.toString(), !isReadDone);
            adapter.refreshItemAt(position);
        } catch (Exception err) {
        }
    }

    private ViewGroup getPanelRoot() {
        try {
            return (ViewGroup) getRootView().findViewById(2131297489);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Builds the status line from the result entries. Each first segment is counted once. Entries
     * where isVisible() is false add to countFile; the rest add to countDir, to one type counter
     * and to the total size. The text is the countDir text, a breakdown in the order other, image,
     * EPUB, PDF, archive, then the countFile text after a slash, then the size. For example, two
     * visible archives and one visible PDF plus one other entry give the countDir text (PDF 1,
     * archive 2) / countFile text / size.
     */
    private void updateFileSummary(List items, Context ctx) {
        try {
            KeyValueStore seen = new KeyValueStore();
            Iterator it = items.iterator();
            int countDir = 0;
            int countFile = 0;
            int countZip = 0;
            int countOther = 0;
            int countImage = 0;
            int countEpub = 0;
            int countPdf = 0;
            long totalSize = 0L;
            while (it.hasNext()) {
                BookEntry item = (BookEntry) it.next();
                // The seen map keys on the first segment, so entries sharing a first segment are
                // counted once.
                if (seen.getInt(item.getFirstSegment()) > 0) {
                    continue;
                }
                seen.putInt(item.getFirstSegment(), 1);
                if (!item.isVisible()) {
                    countFile++;
                    continue;
                }
                FileType type = FileType.typeOfViewable(item.getFirstSegment());
                countDir++;
                if (type == FileType.ZIP) {
                    countZip++;
                } else if (type == FileType.IMAGE) {
                    countImage++;
                } else if (type == FileType.EPUB) {
                    countEpub++;
                } else if (type == FileType.PDF) {
                    countPdf++;
                } else {
                    countOther++;
                }
                // The size comes from the entry's uncompressed size, or from storage when that is
                // zero or less. A negative size from storage counts as zero.
                long fileSize = item.getUncompressedSize();
                if (fileSize <= 0L) {
                    fileSize = SafFileUtils.getFileSize(ctx, item.getFirstSegment());
                    if (fileSize < 0L) {
                        fileSize = 0L;
                    }
                }
                totalSize += fileSize;
            }
            String template = ViewUtils.getString(ctx, 2131821025);
            String result = String.format(Locale.getDefault(), template, Integer.valueOf(countDir));
            String template2 = ViewUtils.getString(ctx, 2131821026);
            String result2 = String.format(Locale.getDefault(), template2, Integer.valueOf(countFile));
            if (countDir > 0) {
                String breakdown;
                if (countOther > 0) {
                    String template3 = ViewUtils.getString(ctx, 2131821029);
                    breakdown = "" + String.format(Locale.getDefault(), template3, Integer.valueOf(countOther));
                } else {
                    breakdown = "";
                }
                if (countImage > 0) {
                    if (!breakdown.isEmpty()) {
                        breakdown = breakdown + ", ";
                    }
                    String template4 = ViewUtils.getString(ctx, 2131821027);
                    breakdown = breakdown + String.format(Locale.getDefault(), template4, Integer.valueOf(countImage));
                }
                if (countEpub > 0) {
                    if (!breakdown.isEmpty()) {
                        breakdown = breakdown + ", ";
                    }
                    String template5 = ViewUtils.getString(ctx, 2131821024);
                    breakdown = breakdown + String.format(Locale.getDefault(), template5, Integer.valueOf(countEpub));
                }
                if (countPdf > 0) {
                    if (!breakdown.isEmpty()) {
                        breakdown = breakdown + ", ";
                    }
                    String template6 = ViewUtils.getString(ctx, 2131821028);
                    breakdown = breakdown + String.format(Locale.getDefault(), template6, Integer.valueOf(countPdf));
                }
                if (countZip > 0) {
                    if (!breakdown.isEmpty()) {
                        breakdown = breakdown + ", ";
                    }
                    String template7 = ViewUtils.getString(ctx, 2131821031);
                    breakdown = breakdown + String.format(Locale.getDefault(), template7, Integer.valueOf(countZip));
                }
                // The breakdown is appended only when countDir is positive, so a list of only
                // countFile entries shows no parentheses and no size.
                result = result + " (" + breakdown + ")";
            }
            if (countFile > 0) {
                result = result + " / " + result2;
            }
            String sizeText;
            if (countDir > 0) {
                String template8 = ViewUtils.getString(ctx, 2131821030);
                sizeText = ViewUtils.formatSize(totalSize);
                result = result + " / " + String.format(Locale.getDefault(), template8, sizeText);
            } else {
                sizeText = "";
            }
            String color = ThemeHelper.palette.textColor;
            ViewUtils.setTextColor(statusText, Color.parseColor(color));
            // The size part is set as the accent string and drawn in the paint color that was set
            // just above.
            statusText.setAccelString(sizeText);
            EzSimpleTextView view = statusText;
            view.setAccelColor(view.getPaint().getColor());
            statusText.setMultiLine(false);
            ViewUtils.setText(statusText, result);
        } catch (Exception e) {
        }
    }

    private ViewGroup getExtraPanel() {
        try {
            return (ViewGroup) getRootView().findViewById(2131297490);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Refreshes the status line from the list's current files. A null file list leaves the line
     * unchanged.
     */
    private void refreshFindPanel(Context ctx) {
        try {
            List items = getListAdapter().getFiles();
            if (items == null) {
                return;
            }
            updateFileSummaryAsync(ctx, items);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds or removes a favorite only when isDuplicate differs from add. A second add, or the
     * removal of a missing entry, does nothing and shows no notice.
     */
    private void updateFavorState(String filePath, boolean isFolder, boolean add) {
        try {
            if (MyApp.root.isDuplicate(getActivity(), filePath) == add) {
                return;
            }
            if (add) {
                MyApp.root.addFavorite(getActivity(), filePath, isFolder, true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821577);
            } else {
                MyApp.root.removeFavorite(getActivity(), filePath, isFolder, true);
                MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821579);
            }
            sendTabReload(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
        } catch (Exception err) {
        }
    }

    private LayoutMode getLayoutType() {
        return getListAdapter().getLayoutType();
    }

    /**
     * Resolves the entry through resolveBook2 and adds it to history, then shows a notice and
     * flags the history tab. An unparsable path does nothing.
     */
    private void addHistoryItem(String historyPath) {
        try {
            BookEntry item = BookEntry.parse(historyPath);
            if (item == null) {
                return;
            }
            MyApp.root.resolveBook2(getActivity(), item);
            MyApp.root.getHistoryStore().addPath(getActivity(), item.toString(), true, true, true, true, true);
            MessageDispatcher.showLevelResource(getActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821618);
            sendTabReload(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
        } catch (Exception err) {
        }
    }

    /**
     * Null until setupMainList has run, and several callers check for that.
     */
    public FileListManager getListAdapter() {
        return listAdapter;
    }

    public TabMenu getMenuTab() {
        return menuTab;
    }

    /**
     * The path view is looked up once in the header area and set to a single line, and later calls
     * return the cached view. It returns null when the header is missing.
     */
    public EzPathTextView getPathText() {
        try {
            if (pathText == null) {
                (pathText = (EzPathTextView) getHeaderView().findViewById(2131297980)).setMultiLine(false);
            }
            return pathText;
        } catch (Exception e) {
            return null;
        }
    }

    public AppCompatActivity getActivity() {
        return host.getActivity();
    }

    /**
     * Entry point once the layout exists. It stores the root view and theme holder, then sets up
     * in order: the header status views, the hidden toggle button, status visibility, the main
     * list, the second list, the handler and listeners, and finally the theme inflation. Other
     * calls on this controller assume it has run, since most views are found from rootView.
     */
    public void bindPanel(ViewGroup rootView, ThemeInfo holder) {
        try {
            this.rootView = rootView;
            panelHolder = holder;
            try {
                statusView = getHeaderView().findViewById(2131297438);
                ViewUtils.setText(statusText = (EzSimpleTextView) getHeaderView().findViewById(2131298394), "");
            } catch (Exception ex) {
            }
            // The button stays hidden here but still gets a listener that asks for confirmation
            // before toggleFindMode runs.
            View refreshButton = (ImageButton) getRootView().findViewById(2131296619);
            if (refreshButton != null) {
                ViewUtils.hideView(refreshButton);
                refreshButton.setOnClickListener(v -> confirmToggle(rootView, v));
            }
            updateFavorVisibility();
            onCreateHook();
            // initList runs before initViews, so the result list exists by the time the listeners
            // and the handler start.
            initList();
            initFooterHook();
            onPanelsReady();
            initSecondList(true);
            initViews();
            BaseDialog2.inflateInto(getActivity(), getRootView(), panelHolder);
        } catch (Exception ex) {
        }
    }

    /**
     * The header's expand button shows the current showClear state and flips it on each click.
     */
    protected void initFooterHook() {
        try {
            View moreButton = getHeaderView().findViewById(2131296487);
            if (moreButton != null) {
                setClearVisible(showClear);
                moreButton.setOnClickListener(v -> toggleHistoryPanel(v));
            }
        } catch (Exception ex) {
        }
    }

    public List readRecentFiles(Context ctx) {
        List lines = SafFileUtils.readLinesWithEncoding(ctx, getCachePath(), TextEncoding.ttUTF8);
        if (lines != null) {
            try {
                if (!lines.isEmpty()) {
                    List result = new ArrayList<>();
                    // The first line stores the search scope of the cached results
                    boolean sortByName = !((String) lines.get(0)).equals("0");
                    // A header of 0, which saveFindCache writes for the FILENAME scope, turns
                    // subfolders and tree mode off. Any other value turns them on.
                    getListAdapter().setIncludeSubfolders(sortByName);
                    getListAdapter().setTreeMode(sortByName);
                    lines.remove(0);
                    for (String line : (List<String>) lines) {
                        BookEntry item = BookEntry.parse(line);
                        if (item == null) {
                            continue;
                        }
                        result.add(item);
                    }
                    if (!result.isEmpty()) {
                        loadSavedQuery();
                        return result;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Restores the query from the .find_word file into the search box and lastQuery, and shows the
     * search panel. A missing or empty file changes nothing.
     */
    public void loadSavedQuery() {
        try {
            String queryCachePath = getCachePath() + ".find_word";
            String query = SafFileUtils.readTextWithEncoding(getActivity(), queryCachePath, TextEncoding.ttUTF8);
            if (query != null && !query.isEmpty()) {
                ViewUtils.setText(getSearchEdit(), query);
                showSearchPanel();
                lastQuery = query;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites the cached results after a rename. Each cached entry whose isVisible() is true and
     * whose first segment equals oldPrefix, ignoring case, gets newPrefix as its first segment;
     * its file is renamed and its list row replaced. When anything matched, the cache is
     * rewritten. It returns whether anything matched, or false when the cache can't be read.
     */
    public boolean replaceCachedPath(Context ctx, String oldPrefix, String newPrefix) {
        List lines = SafFileUtils.readLinesWithEncoding(ctx, getCachePath(), TextEncoding.ttUTF8);
        try {
            List updated = new ArrayList<>();
            Iterator it = lines.iterator();
            boolean found = false;
            while (it.hasNext()) {
                BookEntry entry = BookEntry.parse((String) it.next());
                if (entry == null) {
                    continue;
                }
                if (entry.isVisible() && entry.getFirstSegment().equalsIgnoreCase(oldPrefix)) {
                    entry.setSegment(0, newPrefix);
                    SafFileUtils.renameFile(ctx, oldPrefix, newPrefix);
                    int index = getListAdapter().getIndexOfPath(oldPrefix);
                    if (index >= 0) {
                        getListAdapter().replaceItem(index, entry);
                    }
                    found = true;
                }
                updated.add(entry);
            }
            // The rewrite starts with a new header taken from the current search type, then
            // appends every parsed entry, changed or not.
            if (found) {
                deleteQueryFile();
                saveFindCache();
                saveFindResults(updated);
                getListAdapter().updateView();
            }
            return found;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Flags another tab for reload. Reloads aimed at the find tab itself are dropped, and errors
     * are ignored.
     */
    protected void sendTabReload(TabMenu tab, RefreshType flag) {
        try {
            if (tab != TabMenu.MENU_TAB_FIND) {
                TabRefreshState.setFlag(tab, flag);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Truncates the results cache and writes the scope header, 0 for FILENAME and 1 for any other
     * scope, followed by a newline. readRecentFiles reads this line back.
     */
    public void saveFindCache() {
        deleteQueryFile();
        try (FileOutputStream out = new FileOutputStream(getCachePath(), false)) {
            out.write((MyApp.root.getSearchType() == SearchScope.FILENAME ? "0" : "1").getBytes());
            out.write(10);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the result list, themes its container, clears the list background, and wires the
     * button that opens the result-clear dialog.
     */
    public void initList() {
        try {
            setupMainList();
            BaseDialog2.inflateInto(getActivity(), (ViewGroup) getRootView().findViewById(2131297489), panelHolder);
            ViewUtils.setBackgroundColor(fastList, 0);
            View bookmarkButton = getRootView().findViewById(2131296486);
            if (bookmarkButton != null) {
                bookmarkButton.setOnClickListener(v -> onBookmarkButton(v));
            }
            ViewUtils.setDescriptionRes(bookmarkButton, 2131820775);
        } catch (Exception e) {
        }
    }

    /**
     * The header button gets the check-icon state opposite to visible. A missing header or button
     * leaves it unchanged.
     */
    public void setClearVisible(boolean visible) {
        try {
            View p = getHeaderView();
            if (p == null) {
                return;
            }
            ImageButton btn = (ImageButton) p.findViewById(2131296487);
            if (btn == null) {
                return;
            }
            ItemViewHelper.setCheckIcon(btn, !visible);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the recent-words list if needed, themes its container, and wires the history and
     * favorite buttons. Repeat calls keep the existing list and only rebind the buttons.
     */
    public void initSecondList(boolean isFull) {
        try {
            setupFavorList(isFull);
            BaseDialog2.inflateInto(getActivity(), (ViewGroup) getRootView().findViewById(2131297490), panelHolder);
            ViewUtils.setBackgroundColor(favorList, 0);
            View historyButton = getRootView().findViewById(2131298125);
            if (historyButton != null) {
                historyButton.setOnClickListener(v -> onHistoryButton(v));
            }
            ViewUtils.setDescriptionRes(historyButton, 2131820775);
            View favorButton = getRootView().findViewById(2131296483);
            if (favorButton != null) {
                favorButton.setOnClickListener(v -> onFavorButton(v));
            }
            ViewUtils.setDescriptionRes(favorButton, 2131820742);
        } catch (Exception ex) {
        }
    }

    public void onPanelsReady() {
    }

    /**
     * Creates the result list on its RecyclerView with animations off, then a FileListManager that
     * uses the callbacks below and a single view-holder factory. The list is set to the vertical
     * layout, subfolders and tree mode on, the current theme as sort key and no selection. Its
     * size is then fitted to the current configuration.
     */
    public void setupMainList() {
        try {
            resultList.clear();
            FastScrollRecyclerView view = fastList = (FastScrollRecyclerView) getRootView().findViewById(2131297559);
            Configuration config = null;
            view.setAnimation(null);
            fastList.setItemAnimator(null);
            // getColumnRes also turns off fixed size on the lists already found, which includes
            // fastList, assigned just above.
            int rid = getColumnRes();
            ListItemCallbacks.SelectionListener callbacks = new ListItemCallbacks.SelectionListener() {
                // Unchecked rows are updated on a thumbnail tap. Checked rows ignore the tap.
                private void onThumbnailClick(ListItemHolder item, View v) {
                    if (!item.isChecked()) {
                        getListAdapter().updateItem(item);
                    }
                }

                // The row's menu areas open the popup only while the overlay view is visible.
                // item.isChecked() decides whether rename and delete stay enabled.
                private void onItemButtonClick(FileViewHolderFactory.ItemViewHolder holder, BookEntry entry, int position, ListItemHolder item, View v) {
                    try {
                        if (!ViewUtils.isVisibleView(holder.getOverlayView())) {
                            return;
                        }
                        showItemMenu(getListAdapter(), v, entry.toString(), position, item.isChecked());
                    } catch (Exception ex) {
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return getHostContext();
                }

                // Binds one result row. It themes the row, wires the thumbnail and the several
                // menu areas to one listener, and fills the row through ItemViewHelper.bindItem
                // with the last query. The action buttons are shown only when shouldShowActions
                // agrees.
                @Override
                public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder item) {
                    if (holder == null) {
                        return;
                    }
                    try {
                        FileViewHolderFactory.ItemViewHolder vh = (FileViewHolderFactory.ItemViewHolder) holder;
                        FontListItemData d = (FontListItemData) item.getData();
                        boolean useLightBg = MyApp.root.isLightBackground(getActivity());
                        try {
                            BaseDialog2.inflateInto(getActivity(), (ViewGroup) vh.getContainer(), panelHolder);
                        } catch (Exception ex) {
                        }
                        // A fresh BookEntry built from the row's file is captured by the
                        // listeners, so each row keeps its own entry.
                        BookEntry entry = new BookEntry(d.file);
                        try {
                            if (vh.getThumbnail() != null) {
                                ViewUtils.setTintEnabled(vh.getThumbnail(), useLightBg);
                                vh.getThumbnail().setOnClickListener(v -> onThumbnailClick(item, v));
                            }
                            View.OnClickListener onMenuClickListener = v -> onItemButtonClick(vh, entry, position, item, v);
                            if (vh.getOverlayView() != null) {
                                ViewUtils.setTintEnabled(vh.getOverlayView(), useLightBg);
                                vh.getOverlayView().setOnClickListener(onMenuClickListener);
                            }
                            if (vh.getMenuContainer() != null) {
                                vh.getMenuContainer().setOnClickListener(onMenuClickListener);
                            }
                            if (vh.getInfoArea() != null) {
                                vh.getInfoArea().setOnClickListener(onMenuClickListener);
                            }
                            View v = vh.getDetailArea();
                            if (v != null) {
                                v.setOnClickListener(onMenuClickListener);
                            }
                        } catch (Exception ex) {
                        }
                        boolean isEnabled = item.isChecked();
                        boolean isVisible = entry.isVisible();
                        String currentTitle = getCurrentTitle();
                        ItemViewHelper.bindItem(entry.toString(), getActivity(), true, vh, getListAdapter(), position, isEnabled, entry, currentTitle);
                        ViewUtils.setVisibleIf(vh.getBadgeView(), true);
                        boolean displayCmd = shouldShowActions(isEnabled, isVisible);
                        bindItemButtons(false, displayCmd, getActivity(), vh, position, entry, entry.isVisible());
                    } catch (Exception ex) {
                    }
                }

                public void onAttached() {
                    try {
                        MyApp.root.updateWakeLock(getActivity(), null, null, true);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public boolean onItemClick(View child, ListItemHolder item, RecyclerView.ViewHolder holder) {
                    BookEntry entry;
                    boolean handled;
                    FileListPage.HostCallbacks callbacks;
                    try {
                        entry = ((FontListItemData) item.getData()).file;
                        currentPath = entry.toString();
                        int position = holder.getAdapterPosition();
                        // A tap opens the item, and the host is then told about the entry
                        // even though opening may have failed.
                        handled = openItem(getListAdapter(), child, position, entry.toString(), !item.isChecked());
                        callbacks = host;
                    } catch (Exception ex) {
                        return false;
                    }
                    if (callbacks != null) {
                        try {
                            host.onResult(entry.isVisible(), entry.toString());
                        } catch (Exception ex) {
                        }
                    }
                    return handled;
                }

                @Override
                public boolean onItemLongClick(View child, ListItemHolder item, RecyclerView.ViewHolder holder) {
                    // Long presses are not handled here. The popup comes from the row's menu areas
                    // instead.
                    return false;
                }

                @Override
                public void setTouchIdle(boolean enabled) {
                }

                @Override
                public void onExpandChanged(boolean dragging, RecyclerView.ViewHolder holder) {
                }
            };
            listAdapter = new FileListManager(getMenuTab().getValue(), null, fastList, Collections.singletonList(new FileViewHolderFactory(rid)), callbacks);
            listAdapter.applyLayout(layoutMode, true);
            listAdapter.setIncludeSubfolders(true);
            listAdapter.setTreeMode(true);
            listAdapter.setSortKey(ThemeHelper.getCurrentTheme());
            listAdapter.setColumnSetting(getMenuTab().getValue());
            listAdapter.setLayoutType(LayoutMode.VERT);
            listAdapter.setAnimateEnabled(true);
            listAdapter.setSelectedPosition(-1);
            try {
                config = getActivity().getResources().getConfiguration();
            } catch (Exception ex) {
            }
            // The configuration stays null if the lookup fails, and applyConfiguration then does
            // nothing.
            applyConfiguration(config);
        } catch (Exception ex) {
        }
    }

    public void applyConfiguration(Configuration config) {
        if (getListAdapter() != null && config != null) {
            try {
                getListAdapter().applyLayoutSize(getActivity());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the recent-words list once. When both the view and the adapter exist it returns at
     * once, so clear only matters on the first build. A tap on a word runs it as a search, and a
     * long press offers to remove it.
     */
    public void setupFavorList(boolean clear) {
        try {
            if (favorList != null && popupAdapter != null) {
                return;
            }
            (favorList = (FastScrollRecyclerView) getRootView().findViewById(2131297561)).setAnimation(null);
            favorList.setItemAnimator(null);
            ScreenMode.Callback l = new ScreenMode.Callback() {
                // Removal keeps three copies in step: the list row, the key in recentSearches and
                // the stored words.
                private void onFavorConfirmed(int position, String listItem, DialogInterface d, int w) {
                    try {
                        popupAdapter.getItemManager().removeItem(position);
                        recentSearches.removeKey(listItem);
                        MyApp.root.openFindWord(getHostContext(), recentSearches);
                    } catch (Exception ex) {
                    }
                }

                private static void noOpFavor(DialogInterface d, int w) {
                }

                // Themes each word row and always returns true.
                @Override
                public boolean onBindItem(SortOptions.ItemHolder item, int position) {
                    try {
                        ViewUtils.setBackgroundRes(item.getTextView(), 2131230931);
                        item.getTextView().setTextColor(Color.parseColor(ThemeHelper.palette.textColor));
                        item.getTextView().setGravity(8388627);
                        ViewUtils.setDescriptionRes(item.getTextView(), 2131820774);
                    } catch (Exception ex) {
                    }
                    return true;
                }

                // Puts the word into the search box, shows the search panel and calls runSearch,
                // which starts or stops a search depending on searchMode. The base class handling
                // still runs afterward.
                @Override
                public boolean onItemClick(View v, int position, String listItem) {
                    try {
                        ListAdapter.refresh();
                        ViewUtils.setText(getSearchEdit(), listItem);
                        showSearchPanel();
                        runSearch();
                    } catch (Exception ex) {
                    }
                    return super.onItemClick(v, position, listItem);
                }

                // Asks before removing the word, and returns false whatever the answer.
                @Override
                public boolean onItemLongClick(View v, int position, String listItem) {
                    try {
                        AlertDialog.Builder b = ThemeHelper.createDialogBuilder(getHostContext()).setMessage(2131820779)
                                .setPositiveButton(2131820774, (d, w) -> onFavorConfirmed(position, listItem, d, w)).setNegativeButton(2131820695, (d, w) -> noOpFavor(d, w));
                        ThemeHelper.showBuilderDialog(getHostContext(), b);
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public boolean onItemExtraClick(View v, int position, String listItem) {
                    return super.onItemExtraClick(v, position, listItem);
                }

                public AppCompatActivity getHostContext() {
                    return host.getActivity();
                }
            };
            SortOptions sortOptions = new SortOptions(2131493183, l);
            popupAdapter = new ScreenMode(getActivity(), favorList, sortOptions, l);
            // The background color is read as a string and parsed. A value that parseColor rejects
            // throws and skips the initial clear.
            String popupBg = ViewUtils.getString(getActivity(), 2131099705);
            popupAdapter.getView().setBackgroundColor(Color.parseColor(popupBg));
            if (clear) {
                popupAdapter.clear();
            }
        } catch (Exception ex) {
        }
    }

    public void onTabSet(TabMenu type) {
    }

    /**
     * True on tablets, where updateTitleForPath leaves the path title alone.
     */
    public boolean isFileSearchEnabled() {
        return ViewUtils.isTablet(getActivity());
    }

    /**
     * Decides whether a row shows its action buttons. Both flags must be true. Then the file-list
     * toolbar setting decides: ALL or FILE give true and any other value gives false, and the grid
     * layout turns the result off anyway. Errors give false.
     */
    public boolean shouldShowActions(boolean selected, boolean isFolder) {
        if (!selected) {
            return false;
        }
        if (!isFolder) {
            return false;
        }
        try {
            ClearScope mode = MyApp.root.getFileListToolbar();
            boolean byGlobal = mode != ClearScope.NONE && (mode == ClearScope.ALL || (mode == ClearScope.FILE && isFolder));
            if (getLayoutType() == LayoutMode.GRID) {
                byGlobal = false;
            }
            return byGlobal;
        } catch (Exception ex) {
        }
        return false;
    }

    /** Drops the cached rows and thumbnails of the result list when the find screen closes. */
    public void clearBookmarkCache() {
        if (getListAdapter() != null) {
            getListAdapter().clearItemCache();
            getListAdapter().clearThumbnailCache();
        }
    }

    /**
     * Recolors the screen and rebuilds the recent-words list from storage. It then drops a results
     * cache older than the app launch and restores any remaining cached results into the list with
     * a fresh summary. Finally, an empty search box gets focus, and the keyboard is requested
     * through uiHandler so that it opens after the current work.
     */
    public void reloadResultsPublic() {
        try {
            applyThemeColors();
            initSecondList(true);
            // recentSearches is replaced by the stored copy. The list is refilled and the panel
            // chosen only when that copy holds words.
            if (!(recentSearches = MyApp.root.createFindWord(getActivity())).isEmpty()) {
                try {
                    popupAdapter.clear();
                    // The words are added between beginUpdate and endUpdate, in store order.
                    popupAdapter.beginUpdate();
                    for (int idx = 0; idx < recentSearches.size(); idx++) {
                        popupAdapter.add(recentSearches.keyAt(idx));
                    }
                    popupAdapter.notifyChanged();
                    popupAdapter.endUpdate();
                } catch (Exception err) {
                }
                refreshEmptyPanels();
            }
            ScreenMode adapter = popupAdapter;
            if (adapter != null) {
                adapter.notifyChanged();
            }
            if (getListAdapter() != null) {
                getListAdapter().updateView();
                // deleteCachedFile runs before the read, so a stale cache reads as missing and the
                // list is cleared instead.
                deleteCachedFile();
                List recents = readRecentFiles(getActivity());
                if (recents != null) {
                    getListAdapter().clearAndRefresh();
                    updateFileSummaryAsync(getActivity(), recents);
                    for (BookEntry recentEntry : (List<BookEntry>) recents) {
                        try {
                            getListAdapter().refreshFile(recentEntry);
                        } catch (Exception err) {
                        }
                    }
                    getListAdapter().decrementBusy();
                    updateSummaryAsync(getRootView().getContext());
                } else {
                    getListAdapter().clearAndRefresh();
                    getListAdapter().updateView();
                }
            }
            Editable text = getSearchEdit().getText();
            if (text == null || text.toString().isEmpty()) {
                getSearchEdit().requestFocus();
                ViewUtils.postMessage(uiHandler, AppMessage.WM_SHOW_KEYBOARD.getValue());
            }
        } catch (Exception err) {
        }
    }

    /**
     * Sets up the action area of a row. With visible false the area is hidden. Otherwise the
     * second button is hidden and three buttons are themed and wired: the first toggles history,
     * the third favorites and the fourth read state. Each button is drawn fully opaque when its
     * state is on, and at 0.35 alpha when it is off.
     */
    public void bindItemButtons(boolean settings, boolean visible, Context ctx, FileViewHolderFactory.ItemViewHolder holder, int position, BookEntry entry,
            boolean updateReload) {
        try {
            TabMenu tab = getMenuTab();
            FileListManager adapter = getListAdapter();
            View root = holder.getActionArea();
            if (visible) {
                ViewUtils.showView(root);
                ImageButton playBtn = holder.getFirstButton();
                ViewUtils.hideView(holder.getSecondButton());
                BookEntry favorMatch = MyApp.root.resolveFavorite(ctx, entry);
                // The history button counts as on only when updateReload is true and either the
                // history tab is shown or a favorite match was found.
                boolean isFavor = updateReload && (tab == TabMenu.MENU_TAB_HISTORY || favorMatch != null);
                if (playBtn != null) {
                    ViewUtils.showView(playBtn);
                    ViewUtils.setTintEnabled(playBtn, MyApp.root.isLightBackground(ctx));
                    ViewUtils.setDescriptionRes(playBtn, 2131821076);
                    ViewUtils.setEnabledState(playBtn, updateReload);
                    if (isFavor) {
                        ViewUtils.setAlpha(playBtn, 1.0f);
                    } else {
                        ViewUtils.setAlpha(playBtn, 0.35f);
                    }
                    View.OnClickListener onLeftListener = new PlayClickListener(this, isFavor, entry, adapter, position);
                    playBtn.setOnClickListener(onLeftListener);
                }
                // On the favorites tab, every row counts as a favorite without asking the store.
                boolean isDuplicate = tab == TabMenu.MENU_TAB_FAVOR || MyApp.root.isDuplicate(ctx, entry.toString());
                ImageButton favorButton = holder.getThirdButton();
                if (favorButton != null) {
                    ViewUtils.showView(favorButton);
                    ViewUtils.setTintEnabled(favorButton, MyApp.root.isLightBackground(ctx));
                    ViewUtils.setDescriptionRes(favorButton, 2131820896);
                    if (isDuplicate) {
                        ViewUtils.setAlpha(favorButton, 1.0f);
                    } else {
                        ViewUtils.setAlpha(favorButton, 0.35f);
                    }
                    favorButton.setOnClickListener(new ToggleClickListener(this, entry, updateReload, isDuplicate, adapter, position));
                }
                ImageButton checkBtn = holder.getFourthButton();
                if (checkBtn != null) {
                    boolean isStarred = entry.isStarred();
                    // Read state: a starred entry counts as read. Otherwise, when settings is
                    // true, resolveBook replaces the favorite match, and a non-null match supplies
                    // its own starred state. Example: an unstarred entry whose match is starred is
                    // shown as read.
                    if (!isStarred && settings) {
                        favorMatch = MyApp.root.resolveBook(ctx, entry);
                    }
                    boolean isReadDone = !isStarred && favorMatch != null ? favorMatch.isStarred() : isStarred;
                    // The read button is shown only for entries whose isVisible() is true.
                    ViewUtils.setVisibleIf(checkBtn, entry.isVisible());
                    ViewUtils.setTintEnabled(checkBtn, MyApp.root.isLightBackground(ctx));
                    ViewUtils.setDescriptionRes(checkBtn, 2131820939);
                    if (!settings) {
                        ViewUtils.setEnabledState(playBtn, updateReload);
                    }
                    if (isReadDone) {
                        ViewUtils.setAlpha(checkBtn, 1.0f);
                    } else {
                        ViewUtils.setAlpha(checkBtn, 0.35f);
                    }
                    checkBtn.setOnClickListener(view -> onToggleClick(entry, isReadDone, adapter, position, view));
                }
            } else {
                ViewUtils.hideView(root);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows path as the list title and stores it as the list label, which the search's
     * onPathChanged compares against. Nothing happens on tablets. A named volume path that still
     * starts with a slash after cleaning is skipped. An empty path clears the title; MSG_FIND_DONE
     * passes one for that.
     */
    public void updateTitleForPath(String path) {
        if (isFileSearchEnabled()) {
            return;
        }
        try {
            boolean isNamedVolume = StoragePaths.isNamedVolumePath(getActivity(), path);
            String cleanPath = ViewUtils.stripTrailingSlash(StoragePaths.stripRootAlias(getActivity(), path));
            if (isNamedVolume && cleanPath.startsWith("/")) {
                return;
            }
            getListAdapter().label = cleanPath;
            String displayPath = ViewUtils.stripTrailingSlash(StoragePaths.toDisplayName(getActivity(), cleanPath));
            ViewUtils.setText(getPathText(), displayPath);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends one entry per line to the results cache, after the header written by saveFindCache.
     * A write failure drops the rest silently.
     */
    public void saveFindResults(List items) {
        try (FileOutputStream out = new FileOutputStream(getCachePath(), true)) {
            for (BookEntry item : (List<BookEntry>) items) {
                out.write(item.toString().getBytes());
                out.write(10);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the status area only while the find-favorites setting is on.
     */
    public void updateFavorVisibility() {
        ViewUtils.setVisibleIf(statusView, MyApp.root.isFindFavorVisible());
    }

    /**
     * Overwrites the .find_word companion file with the query followed by a newline.
     */
    public void saveQueryFile(String content) {
        String savePath = getCachePath() + ".find_word";
        try (FileOutputStream out = new FileOutputStream(savePath, false)) {
            out.write(content.getBytes());
            out.write(10);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs refreshFindPanel right away on the calling thread. A missing status view skips it, and
     * an error blanks the status line.
     */
    public void updateSummaryAsync(Context ctx) {
        try {
            if (statusText == null) {
                return;
            }
            ((Runnable) () -> refreshFindPanel(ctx)).run();
        } catch (Exception err) {
            ViewUtils.setText(statusText, "");
        }
    }

    /**
     * Runs updateFileSummary for the given list right away on the calling thread. A null list or a
     * missing status view skips it.
     */
    public void updateFileSummaryAsync(Context ctx, List items) {
        try {
            if (statusText == null) {
                return;
            }
            if (items == null) {
                return;
            }
            ((Runnable) () -> updateFileSummary(items, ctx)).run();
        } catch (Exception err) {
            ViewUtils.setText(statusText, "");
        }
    }

    /**
     * Removes the results cache only when it exists and was last modified before
     * actMain.launchTime.
     */
    public void deleteCachedFile() {
        try {
            File f = new File(getCachePath());
            if (!f.exists()) {
                return;
            }
            // Results cached before the app was started are dropped
            if (f.lastModified() < actMain.launchTime) {
                f.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes all rows from the result list, passing true to clearItems.
     */
    protected void resetListState() {
        try {
            getListAdapter().clearItems(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Cancels findStore. The search session findTask is not touched.
     */
    public void cancelFindStore() {
        findStore.cancel();
    }

    /**
     * Handles every message posted to uiHandler. The message is copied into a new Message, and
     * only the copy is read. The file, data and list bundle entries are read when present. Ids
     * whose names contain error end the search; the rest are dispatched below, where unknown MSG_
     * ids go to MyApp.root and all others to MessageDispatcher. It returns false if the copy fails
     * or a step outside the inner catches throws.
     */
    public boolean handleMessage(Message msg) {
        Message _msg;
        AppMessage wmId;
        String filePath = "";
        String fileAlt = "";
        List listData = null;
        try {
            _msg = new Message();
            _msg.copyFrom(msg);
            wmId = AppMessage.fromValue(_msg.what);
            try {
                if (_msg.getData() != null) {
                    filePath = _msg.getData().getString("file");
                    fileAlt = _msg.getData().getString("data");
                    _msg.getData().getString("action");
                    listData = _msg.getData().getStringArrayList("list");
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            return false;
        }
        // Error messages end the running search and restore the search button
        if (wmId.name().toLowerCase().contains("error")) {
            try {
                // Among these ids, a connection error shows the error and resets the connection
                // before the common reset below.
                switch (wmId) {
                    case MSG_HIDE:
                        ErrorLogger.hide();
                        break;
                    case MSG_WAIT_WORK:
                        MessageDispatcher.showLevelResourceFlagged(getActivity(), LogLevel.SYSTEM, 2131821529, true);
                        break;
                    case MSG_WAIT_CONNECT:
                        MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, 2131821690);
                        break;
                    case MSG_CONNECT_ERROR: {
                        MyApp.root.showConnectError(getActivity(), wmId);
                        MyApp.root.resetConnection(getActivity());
                        break;
                    }
                    case MSG_CONNECT_OK:
                        ErrorLogger.hide();
                        break;
                    default:
                        break;
                }
                // Whatever the id, the button returns to ready, the title clears, and the list is
                // expanded again by showClear and redrawn.
                searchMode = true;
                updateSearchButton();
                updateTitleForPath("");
                getListAdapter().setExpandAll(showClear);
                getListAdapter().updateView();
            } catch (Exception ex) {
            }
            return true;
        }
        try {
            switch (wmId) {
                case MSG_FILE_LIST_OK:
                    return true;
                case MSG_FILE_DELETE_OK:
                    // The background delete reported success, so processDeletedItems now handles
                    // the entries queued in resultList.
                    processDeletedItems();
                    return true;
                case WM_SHOW_KEYBOARD:
                    try {
                        ViewUtils.showKeyboard(getActivity().getApplicationContext(), getSearchEdit());
                    } catch (Exception err) {
                    }
                    return true;
                case MSG_FIND_BEGIN:
                    // A new folder is being searched: the title follows it, and cached previews
                    // are cleared.
                    updateTitleForPath(filePath);
                    PreviewCache.clear();
                    return true;
                // Scrolls to each path of a batch that CODE_FILELIST_UPDATE has already added,
                // refreshes the summary, and calls ListAdapter.refresh() once the row count
                // reaches the session count.
                case MSG_FIND_ADD: {
                    if (listData == null) {
                        return true;
                    }
                    try {
                        getListAdapter().setLocked(true);
                        for (int i = 0; i < listData.size(); i++) {
                            String path = ((String) listData.get(i)).trim();
                            getListAdapter().scrollToPath(path);
                        }
                        updateSummaryAsync(getRootView().getContext());
                        ListAdapter task = getFindTask();
                        if (task == null || task.getCount() > 0 && getListAdapter().getTotalCount() >= task.getCount()) {
                            ListAdapter.refresh();
                        }
                    } catch (Exception err) {
                    }
                    return true;
                }
                // Each path is parsed and the result discarded. Then the same row-count check as
                // in MSG_FIND_ADD decides whether ListAdapter.refresh() runs.
                case MSG_FIND_UPDATE: {
                    if (listData == null) {
                        return true;
                    }
                    try {
                        for (String path : (List<String>) listData) {
                            BookEntry.parse(path);
                        }
                    } catch (Exception err) {
                    }
                    ListAdapter task = getFindTask();
                    if (task == null || task.getCount() > 0 && getListAdapter().getTotalCount() >= task.getCount()) {
                        ListAdapter.refresh();
                    }
                    return true;
                }
                // The search finished: the busy and progress indicators go away, the button
                // returns to ready and the title clears. CODE_FILELIST_UPDATE is posted with no
                // list, so addFindResults only refreshes the summary.
                case MSG_FIND_DONE:
                    try {
                        searchMode = true;
                        MyApp.root.dismissBusy();
                        MessageDispatcher.hideProgress();
                        updateSearchButton();
                        updateTitleForPath("");
                        getListAdapter().setExpandAll(showClear);
                        sendMessage(AppMessage.CODE_FILELIST_UPDATE);
                    } catch (Exception err) {
                    }
                    return true;
                // Refreshes the list data with false passed to refreshData, then redraws the list.
                case WM_FILELIST_UPDATE:
                    try {
                        if (getListAdapter() != null) {
                            getListAdapter().refreshData(false);
                            getListAdapter().updateView();
                            getListAdapter().refreshUi();
                            getListAdapter().updateView();
                        }
                    } catch (Exception err) {
                    }
                    return true;
                case CODE_FILELIST_UPDATE:
                    try {
                        addFindResults(listData);
                    } catch (Exception err) {
                    }
                    return true;
                // Scrolls to the single path taken from the file entry. An empty path is ignored.
                case CODE_FILELIST_UPDATE_ITEM:
                    try {
                        if (getListAdapter() != null && !filePath.isEmpty()) {
                            getListAdapter().scrollToPath(filePath);
                        }
                    } catch (Exception err) {
                    }
                    return true;
                case WM_FILELIST_INVALIDATE:
                    try {
                        if (getListAdapter() != null) {
                            getListAdapter().preloadVisible(true);
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                // Shows the file entry as the status text and the data entry as its accent part,
                // both in the palette text color.
                case WM_SHOW_PATH_INFO:
                    try {
                        String font = ThemeHelper.palette.textColor;
                        ViewUtils.setTextColor(statusText, Color.parseColor(font));
                        statusText.setAccelString(fileAlt);
                        EzSimpleTextView view = statusText;
                        view.setAccelColor(view.getPaint().getColor());
                        statusText.setMultiLine(false);
                        ViewUtils.setText(statusText, filePath);
                    } catch (Exception err) {
                    }
                    return true;
                default:
                    // Other ids starting with MSG_ go to MyApp.root along with the current
                    // IntHolder value. Anything else goes to MessageDispatcher, and its answer is
                    // returned.
                    if (wmId.name().startsWith("MSG_")) {
                        MyApp.root.handleMessageIfNeeded(getActivity(), wmId, IntHolder.getValue());
                        return true;
                    }
                    return MessageDispatcher.handleMessage(getRootView().getContext(), _msg, wmId);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes the results cache at getCachePath(). The .find_word file is left alone.
     */
    public void deleteQueryFile() {
        try {
            new File(getCachePath()).delete();
        } catch (Exception ex) {
        }
    }

    public AppCompatActivity getHostContext() {
        return getActivity();
    }

    /**
     * Finds the header area once and caches it. With no root view it returns null without caching,
     * so a later call can still find the area.
     */
    public View getHeaderLayout() {
        View view = null;
        try {
            if (headerView == null) {
                View root = getRootView();
                if (root == null) {
                    return null;
                }
                headerView = root.findViewById(2131297491);
            }
            view = headerView;
        } catch (Exception ex) {
        }
        return view;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * The search start/stop button: its click runs runSearch, and updateSearchButton sets its
     * icon.
     */
    public ImageButton getCloseButton() {
        try {
            return (ImageButton) getRootView().findViewById(2131296473);
        } catch (Exception err) {
            return null;
        }
    }

    public ImageButton getFilterButton() {
        try {
            return (ImageButton) getRootView().findViewById(2131296485);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Both cache files derive from this one path: the results are stored here, and the query in
     * the same path with .find_word appended.
     */
    public String getCachePath() {
        return MyApp.root.resolvePath("ezview.find.main.cache");
    }

    /**
     * Returns the edit text inside the search box, or null when the box is missing.
     */
    public EditText getSearchEdit() {
        try {
            return getSearchBox().getEditText();
        } catch (Exception err) {
            return null;
        }
    }

    public TEzEditText getSearchBox() {
        try {
            return (TEzEditText) getRootView().findViewById(2131296995);
        } catch (Exception err) {
            return null;
        }
    }

    public ListAdapter getFindTask() {
        return findTask;
    }

    public String getCurrentTitle() {
        return lastQuery;
    }

    /**
     * Returns the host's handler, not uiHandler. showRenameDialog passes it to the rename task.
     */
    public Handler getUiHandler() {
        return host.getHandler();
    }

    /**
     * Turns off fixed size on whichever of the two lists already exist, then returns the row
     * layout resource that setupMainList uses.
     */
    public int getColumnRes() {
        try {
            RecyclerView list = this.fastList;
            if (list != null) {
                list.setHasFixedSize(false);
            }
            RecyclerView favor = favorList;
            if (favor != null) {
                favor.setHasFixedSize(false);
            }
        } catch (Exception err) {
        }
        return 2131493175;
    }

    /**
     * Finds the status area inside the header layout once and caches it in footerView. It returns
     * null when the header is missing.
     */
    public View getHeaderView() {
        View view = null;
        try {
            if (footerView == null) {
                View header = getHeaderLayout();
                if (header == null) {
                    return null;
                }
                footerView = header.findViewById(2131297442);
            }
            view = footerView;
        } catch (Exception ex) {
        }
        return view;
    }
}
