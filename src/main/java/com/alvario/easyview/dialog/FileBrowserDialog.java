/*
 * Shows a dialog that browses a catalog feed for one server session, lists its entries in a
 * RecyclerView, and opens or downloads the file an entry points to. Navigation (root, home, back,
 * reload, folder rows, search) changes a history stack held in entries. It then calls loadFolder,
 * which clears the adapter, and startLoad, which hands loadEntries to taskRunner, which asks the
 * CatalogLoader for the feed. The load callback adds each page to FileAdapter through runOnUi and
 * starts the next page itself while the feed offers a new next link. FileAdapter keeps every
 * accepted entry plus the subset matching the ViewState filter, and the status line reports both
 * counts.
 */
package com.alvario.easyview.dialog;

import app.catalog.SafFileUtils;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.dialog2.AppProgressDialog;
import app.download.BackgroundTask;
import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.ThreadUtils;
import app.image.ImageLoader;
import app.remote.ErrorLogger;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;
import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import opds.CatalogLoader;
import opds.DictionaryEntry;
import opds.EntryLink;
import opds.EntryType;
import opds.FeedEntry;
import opds.LinkType;
import opds.OpdsParser;
import opds.ViewState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Holds the history, load state and list for one session; the constructor seeds the history and
 * builds the views, and each onShow reloads the root.
 */
public class FileBrowserDialog extends BaseDialog2 {
    private static final ThemeStyle THEME
            = ThemeStyle.DARK_FULL;
    /**
     * Invoked from onDismiss once the dialog is dismissed; a null listener is skipped there.
     */
    private final CloseListener closeListener;
    /**
     * Fetches feeds and searches for the session; cancelAll is called before each new navigation
     * and on dismiss.
     */
    private final CatalogLoader searcher = new CatalogLoader();

    private final DictionaryEntry session;
    /**
     * Delay sent with the file-open request after a download completes.
     */
    private final int delay = 300;
    /**
     * History stack of HistoryItem: index 0 is the current location, and pushEntry keeps a ROOT
     * entry for the session's root URL at the tail. The back button is enabled while this list is
     * non-empty.
     */
    private final List entries;
    /**
     * Runs loadEntries for each startLoad call, including follow-up pages; cancelNow is called on
     * dismiss.
     */
    private final BackgroundTask taskRunner;
    /**
     * Label and field flags applied by FileAdapter.matchesFilter; the settings dialog opened from
     * the menu button edits it.
     */
    private final ViewState filter = new ViewState();
    private FileAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Last count handed to setSpanCount; the layout manager is changed only when a different count
     * arrives.
     */
    private int columnCount = 1;
    protected LinearLayoutManager layoutManager;
    /**
     * Row index drawn as selected in bindItem; -1 matches no row.
     */
    private int selectedPosition = -1;
    /**
     * Location of the last root, home or back navigation; searches pass it as their path.
     */
    private String currentPath = "";
    /**
     * Home target; starts as the root URL and follows the up link of each loaded feed header when
     * that link is non-empty.
     */
    private String homePath = "";
    private ViewGroup searchBar = null;
    /**
     * Created in showStatus and discarded in cancelTimer.
     */
    private Timer timer = null;

    // ============================================================
    // 初期化
    // ============================================================
    public FileBrowserDialog(AppCompatActivity activity, DictionaryEntry activeSession, CloseListener listener) {
        // Layout and view ids, theme and flags are passed to BaseDialog2 as they stand.
        super(activity, 2131493015, 2131297337, THEME, true, false, false);
        getBuilder().autoClose = false;
        this.entries = new ArrayList();
        this.taskRunner = new BackgroundTask();
        this.closeListener = listener;
        this.session = activeSession;
        // Both paths start at the session's root URL. homePath may later be replaced by a feed
        // header's up link.
        this.homePath = this.currentPath = activeSession.getRootUrl();
        this.selectedPosition = -1;
        // The loader is bound to the session before setupViews, whose onShow hook triggers the
        // first load.
        this.searcher.setServer(activeSession);
        OpdsParser.initImageCache(activity);
        // Seeds the history as a single ROOT entry for the root URL.
        pushHistory(EntryType.ROOT, currentPath, "");
        CacheManager.closeStores();
        setupViews(activity);
    }

    // ============================================================
    // 履歴
    // ============================================================
    private HistoryItem peekHistory() {
        if (entries.isEmpty())
            return null;
        try {
            return (HistoryItem) entries.get(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the bottom entry, which pushEntry keeps as the root.
     */
    private HistoryItem peekLastHistory() {
        if (entries.isEmpty())
            return null;
        try {
            return (HistoryItem) entries.get(entries.size() - 1);
        } catch (Exception ignored) {
        }
        return null;
    }

    private void pushHistory(EntryType kind, String path, String title) {
        pushEntry(new HistoryItem(kind, path, title));
    }

    /**
     * Pushes item unless it has the same kind and path as the current top, so opening the current
     * location again adds no duplicate. Example: from [A, R], pushing folder B gives [B, A, R];
     * pushing B again leaves it unchanged.
     */
    private void pushEntry(HistoryItem item) {
        updateBackButton();
        if (entries.isEmpty() || ((HistoryItem) entries.get(0)).kind != item.kind || !((HistoryItem) entries.get(0)).path.equals(item.path)) {
            entries.add(0, item);
            // 履歴の末尾には常にルートを置く
            HistoryItem lastHistory = peekLastHistory();
            // A ROOT entry for the session's root URL is appended after each push. It is skipped
            // when the tail is already a ROOT entry for the root URL.
            if (lastHistory == null || lastHistory.kind != EntryType.ROOT || !lastHistory.path.equals(session.getRootUrl())) {
                entries.add(new HistoryItem(EntryType.ROOT, session.getRootUrl(), ""));
            }
            updateBackButton();
        }
    }

    /**
     * Removes the top entry and returns the new top, the location to show next; returns null when
     * nothing is left. Example: [B, A, R] returns A; [R] returns null and leaves the history
     * empty, which disables back.
     */
    private HistoryItem popHistory() {
        if (entries.isEmpty()) {
            updateBackButton();
            return null;
        }
        try {
            entries.remove(0);
            updateBackButton();
            if (!entries.isEmpty()) return (HistoryItem) entries.get(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Back stays enabled while any entry remains, even if only the root one. Failures to find the
     * view, as before the content view exists, are ignored.
     */
    private void updateBackButton() {
        try {
            View view = getContentView().findViewById(R.id.backButton);
            setButtonEnabled((ImageButton) view, !entries.isEmpty());
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    // ロード
    // ============================================================
    private CatalogLoader.FeedCallback createLoadCallback(final AppCompatActivity activity, final EntryType kind, final String path, final String title) {
        return new CatalogLoader.FeedCallback() {
            // Posted through runOnUi for each page. The first item of a page is the feed header,
            // and it is adjusted or removed before the page is added.
            private void applyItems(List items, final EntryType kind, AppCompatActivity activity) {
                try {
                    if (!items.isEmpty()) {
                        FeedEntry root = (FeedEntry) items.get(0);

                        // Search results drop a ROOT header so only the results are listed.
                        if (kind == EntryType.SEARCH) {
                            if (root.kind == EntryType.ROOT) {
                                items.remove(0);
                            }
                        } else if (root.kind == EntryType.ROOT && adapter.getItemCount() == 0) {
                            // 最初のルート項目は検索リンクがあれば検索項目に変える
                            FeedEntry result = null;
                            // The header becomes a search row by taking the first MENU_SEARCH
                            // link's title and URL. On later pages the adapter is non-empty, so
                            // the header reaches addItems, which drops ROOT entries once the list
                            // holds data.
                            if (root.links != null) {
                                Iterator iterator = root.links.iterator();

                                while (iterator.hasNext()) {
                                    EntryLink link = (EntryLink) iterator.next();
                                    if (link.type == LinkType.MENU_SEARCH) {
                                        root.kind = EntryType.SEARCH;
                                        root.title = link.title;
                                        root.href = link.url;
                                        result = root;
                                        break;
                                    }
                                }
                            }

                            if (result == null) {
                                items.remove(0);
                            }
                        }
                    }

                    // Searches show the "result:" status with a later refresh; other loads stop
                    // any running timer, which also refreshes the "count:" line.
                    adapter.addItems(items, true);
                    if (kind == EntryType.SEARCH) {
                        postResultStatus(activity, items.size());
                    } else {
                        cancelTimer(activity);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onLoaded(List items) {
                try {
                    // Posted before the rows are applied, and also posted from onError.
                    MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);

                    try {
                        // applyItems and addItems remove entries from the list they receive, so
                        // the UI work gets a copy and the header checks below still read the
                        // original first item.
                        final List copy = new ArrayList(items);
                        final AppCompatActivity target = activity;
                        ThreadUtils.runOnUi(activity, new Runnable() {
                            public void run() {
                                applyItems(copy, kind, target);
                            }
                        });
                    } catch (Exception ignored) {
                    }

                    if (!items.isEmpty()) {
                        FeedEntry root = (FeedEntry) items.get(0);
                        if (!root.up.isEmpty()) {
                            // A non-empty up link on the feed header becomes the target of
                            // the Home button.
                            homePath = root.up;
                        }

                        boolean canLoadMore = false;
                        String nextLink = root.next;
                        if (nextLink != null && !nextLink.isEmpty()) {
                            canLoadMore = true;
                        }

                        // Paging stops when the feed's last-page link or its next link equals
                        // the path just loaded. Without this check a feed that links back to
                        // itself would be fetched again forever.
                        if (canLoadMore && (nextLink.equals(path) || root.last != null && !root.last.isEmpty() && root.last.equals(path))) {
                            canLoadMore = false;
                        }

                        // Example: loading p1 whose header has next p2 and last p3 queues p2 with
                        // countTotal false; its callback repeats the check, and the page whose
                        // next or last equals its own path ends the chain. Pages append because
                        // startLoad, unlike loadFolder, doesn't clear the adapter.
                        if (canLoadMore) {
                            startLoad(activity, kind, nextLink, title, false);
                        }
                    }
                } catch (Exception ignored) {
                }

            }

            @Override
            public void onError(String message) {
                // Ends the same way as a successful load.
                super.onError(message);
                MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            }
        };
    }

    /**
     * Reached through taskRunner. Non-search kinds load path as a feed. A search uses the loader's
     * searchTemplate when set, otherwise path, as the query, and sends the typed text as title.
     * The callback gets that same query, so its paging check compares page links with it.
     */
    private void loadEntries(AppCompatActivity activity, EntryType kind, String path, String title, boolean countTotal) {
        try {
            // Any pending status timer is stopped and the "count:" line refreshed before the
            // request.
            cancelTimer(activity);
            if (kind != EntryType.SEARCH) {
                searcher.loadFeed(activity.getApplicationContext(), session.getKey(), path, countTotal, createLoadCallback(activity, kind, path, title));
            } else {
                String query = !searcher.searchTemplate.isEmpty() ? searcher.searchTemplate : path;
                searcher.search(activity, session.getKey(), query, title, countTotal, createLoadCallback(activity, kind, query, title));
                ViewUtils.show(searchBar);
            }
        } catch (Exception e) {
            // A failure to start the request posts the same message the callbacks send when they
            // finish.
            MessageDispatcher.postMessage(activity, getBuilder().handler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
        }

    }

    // ============================================================
    // イベント
    // ============================================================
    public void setupViews(final AppCompatActivity activity) {
        // Finds the toolbar buttons, connects each to its navigation method, creates the adapter
        // and registers show and dismiss hooks. Every lookup except the RecyclerView is
        // null-checked.
        searchBar = getContentView().findViewById(R.id.search_bar);
        ViewUtils.hide(searchBar);
        showPath(activity.getApplicationContext(), "");
        TextView titleView = getContentView().findViewById(R.id.titleView);
        if (titleView != null) {
            // The title comes from the server settings finds for the root URL; it is left
            // unchanged when none is found.
            DictionaryEntry server = MyApp.settings.findServer(activity.getApplicationContext(), currentPath);
            if (server != null) {
                ViewUtils.setText(titleView, server.getTitle());
            }
        }

        ImageButton closeButton = getContentView().findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> onCloseClick(v));
        }

        final ImageButton rootButton = getContentView().findViewById(R.id.rootButton);
        ImageButton homeButton = getContentView().findViewById(R.id.homeButton);

        if (rootButton != null) {
            rootButton.setOnClickListener(v -> onRootClick(activity, v));
        }

        if (homeButton != null) {
            homeButton.setOnClickListener(v -> onHomeClick(activity, v));
        }

        ImageButton reloadButton = getContentView().findViewById(R.id.reloadButton);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(v -> onReloadClick(activity, v));
        }

        ImageButton backButton = getContentView().findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackClick(activity, v));
        }

        ImageButton btnSearch = getContentView().findViewById(R.id.btnSearch);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(v -> onSearchToggle(v));
        }

        ImageButton settingsButton = getContentView().findViewById(R.id.settingsButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> onMenuClick(activity, v));
        }

        final EditText searchInput = getContentView().findViewById(R.id.searchInput);
        final ImageButton searchButton = getContentView().findViewById(R.id.searchButton);

        if (searchInput != null) {
            // Only the two key codes accepted by onSearchKey start a search; other keys pass
            // through.
            searchInput.setOnKeyListener((v, keyCode, event) -> onSearchKey(activity, searchInput, v, keyCode, event));
            if (isAccentEnabled()) {
                ViewUtils.setTextColor(searchInput, -16777216);
            }
        }

        if (searchButton != null) {
            searchButton.setOnClickListener(v -> onSearchAction(activity, searchInput, v));
        }

        // The layout must provide recyclerView, since unlike the buttons it isn't null-checked.
        recyclerView = getContentView().findViewById(R.id.recyclerView);
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        adapter = new FileAdapter(R.layout.opds_recycle_item_v22);
        adapter.clearItems();
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(adapter);
        // Applies the initial count of 1 and installs a layout manager if the layout supplied
        // none.
        setSpanCount(columnCount);
        addLifecycle(new BaseDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                try {
                    getBuilder().applyStatusBarColor(activity);
                    // Cancels the loader's requests and the task runner when the dialog goes away.
                    searcher.cancelAll();
                    taskRunner.cancelNow();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShow() {
                getBuilder().applyStatusBarColor(activity);

                try {
                    if (isAccentEnabled()) {
                        ViewUtils.setBackgroundRes(getContentView().findViewById(R.id.bottomBar), 2131099803);
                        ViewUtils.setBackgroundRes(getContentView().findViewById(R.id.searchBar), 2131099803);
                        ThemeHelper.tintImageViews(activity, getContentView().findViewById(R.id.searchBar));
                    }
                } catch (Exception ignored) {
                }

                // Every show resets the history and loads the root, so reopening starts from the
                // root page rather than the last folder.
                goRoot(activity.getApplicationContext());
            }
        });
        // The back key goes through onKeyBack; dismissal notifies closeListener.
        setKeyAction((dialog, keyCode, event) -> onKeyBack(activity, dialog, keyCode, event)).setOnDismissListener(dialog -> onDismiss(dialog)).createAlertDialog();
        rebuild();
    }

    private void onCloseClick(View view) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    private void onRootClick(AppCompatActivity activity, View view) {
        goRoot(activity.getApplicationContext());
    }

    private void onHomeClick(AppCompatActivity activity, View view) {
        goHome(activity.getApplicationContext());
    }

    private void onReloadClick(AppCompatActivity activity, View view) {
        reload(activity.getApplicationContext());
    }

    private void onBackClick(AppCompatActivity activity, View view) {
        goBack(activity.getApplicationContext());
    }

    private void onSearchToggle(View view) { // Toggle検索ボタン
        ViewUtils.setVisible(searchBar, !ViewUtils.isVisible(searchBar));
    }

    private void onMenuClick(AppCompatActivity activity, View view) {
        try {
            // Opens the settings dialog on the shared filter; ResultListener receives the outcome.
            new EditSettingsDialog(activity, filter, new ResultListener(this, activity)).show();
        } catch (Exception ignored) {
        }
    }

    private boolean onSearchKey(AppCompatActivity activity, EditText searchInput, View view, int keyCode, KeyEvent event) {
        // Returns true only for the two checked key codes, which start a search and consume the
        // key; any other key returns false and is handled normally.
        if (keyCode != 84 && keyCode != 66) {
            return false;
        } else {
            runSearch(activity.getApplicationContext(), searchInput);
            return true;
        }
    }

    private void onSearchAction(AppCompatActivity activity, EditText searchInput, View view) {
        runSearch(activity.getApplicationContext(), searchInput);
    }

    private boolean onKeyBack(AppCompatActivity activity, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            // For this key goBack decides; its false result, when history has nothing left, leaves
            // the key unhandled.
            return goBack(activity);
        } else {
            return false;
        }
    }

    private void onDismiss(DialogInterface dialog) {
        try {
            if (closeListener != null) {
                closeListener.onClose();
            }
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    // 検索
    // ============================================================
    private void runSearch(Context context, EditText searchInput) {
        try {
            // In-flight requests are cancelled before the new query.
            searcher.cancelAll();
            ViewUtils.hideKeyboard(searchInput);
            String query = "";

            try {
                query = searchInput.getText().toString().trim();
            } catch (Exception ignored) {
            }

            // The trimmed text needs at least 2 characters. Example: " a " trims to "a" and shows
            // the error; "ab" loads a SEARCH of currentPath with "ab" as title.
            if (query.length() < 2) {
                MessageDispatcher.showLevelResourceFlagged(context, LogLevel.SYSTEM, R.string.err_empty_message, false);
            } else {
                // No history entry is pushed for a search.
                loadFolder(getActivity(), EntryType.SEARCH, currentPath, query, true);
            }
        } catch (Exception ignored) {
        }
    }

    private void stopSearch() {
        try {
            searcher.cancelAll();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows "result: N", with " / total" appended when the filter has a label, then schedules
     * RefreshTask 1500 ms later. N counts visible rows and total every held entry; for example 12
     * matches out of 40 entries show "result: 12 / 40".
     */
    private void showStatus(AppCompatActivity activity) { // カウント表示
        try {
            cancelTimer(activity);
            TextView statusView = getContentView().findViewById(R.id.statusMessage);
            String text = "";

            try {
                if (adapter != null) {
                    text = "result: " + adapter.getItemCount();
                    if (filter.hasLabel()) {
                        text = text + " / " + adapter.getTotalCount();
                    }
                }
            } catch (Exception ignored) {
            }

            ViewUtils.setText(statusView, text);
            if (timer == null) {
                timer = new Timer();
            }

            // The timer is created here when cancelTimer has discarded the previous one.
            timer.schedule(new RefreshTask(this, activity), 1500L);
        } catch (Exception ignored) {
        }
    }

    private void postResultStatus(AppCompatActivity activity, int count) {
        try {
            // showStatus is posted through runOnUi because search results arrive in the load
            // callback.
            ThreadUtils.runOnUi(activity, new Runnable() {
                public void run() {
                    showStatus(activity);
                }
            });
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    // UI
    // ============================================================
    private void setButtonEnabled(View button, boolean enabled) {
        // Null views are ignored. When disabled, an image button is tinted light gray in accent
        // mode and dark gray otherwise; when enabled it gets the theme tint.
        if (button == null) {
            return;
        }
        try {
            ViewUtils.setEnabled(button, enabled);
            if (button instanceof ImageView) {
                ImageView icon = (ImageView) button;
                if (!enabled) {
                    if (isAccentEnabled()) {
                        ViewUtils.setTint(icon, Color.LTGRAY);
                    } else {
                        ViewUtils.setTint(icon, Color.DKGRAY);
                    }
                } else {
                    ViewUtils.applyTint(icon, isAccentEnabled());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when SafFileUtils reports the local file at path as recent, showing the open
     * icon; otherwise shows the tinted download icon and returns false. An exception also gives
     * false, so callers treat the file as needing a download.
     */
    private boolean applyFileIcon(Context context, ImageView icon, String path) {
        try {
            if (SafFileUtils.isRecent(context, path)) {
                ViewUtils.setImage(icon, R.drawable.baseline_file_open_24);
                return true;
            } else {
                ViewUtils.setImage(icon, R.drawable.baseline_cloud_download_24);
                ViewUtils.applyTint(icon, isAccentEnabled());
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // ============================================================
    // ナビゲーション
    // ============================================================
    private boolean goBack(Context context) {
        // Pops the history and loads the new top with its kind, path and title, showing the search
        // bar only for SEARCH entries. Returns true when something was loaded and false when
        // history had nothing left.
        try {
            stopSearch();
            HistoryItem item = popHistory();
            if (item != null) {
                ViewUtils.setVisible(searchBar, item.kind == EntryType.SEARCH);
                showPath(context, item.title);
                currentPath = item.path;
                loadFolder(getActivity(), item.kind, currentPath, "", true);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void goRoot(Context context) {
        try {
            stopSearch();
            // History is reset. The session's root URL is reloaded as a ROOT entry.
            entries.clear();
            updateBackButton();
            HistoryItem item = new HistoryItem(EntryType.ROOT, session.getRootUrl(), "");
            // After the clear, pushEntry leaves exactly the root entry in the history.
            pushEntry(item);
            ViewUtils.setVisible(searchBar, item.kind == EntryType.SEARCH);
            showPath(context, item.title);
            currentPath = item.path;
            loadFolder(getActivity(), item.kind, currentPath, "", true);
        } catch (Exception ignored) {
        }
    }

    private void goHome(Context context) {
        try {
            stopSearch();
            // Without a home link this acts as back.
            if (homePath.isEmpty()) {
                goBack(context);
            } else {
                // Rebuilds the history as [home, current, root] so back from home returns to the
                // previous location. Example: current A, home H, root R gives [H, A, R]; if A is R
                // the first push leaves just [R], and if H equals A only the current entry is
                // pushed.
                entries.clear();
                EntryType kind = EntryType.ROOT;
                pushEntry(new HistoryItem(kind, currentPath, ""));
                if (!homePath.equals(currentPath)) {
                    pushHistory(kind, homePath, "");
                }
                showPath(context, "");
                currentPath = homePath;
                ViewUtils.hide(searchBar);
                loadFolder(getActivity(), kind, currentPath, "", true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops the settings cache and CacheManager entries for the session key, then reloads the
     * history top, or currentPath as ROOT when the history is empty, without pushing anything, so
     * the history is unchanged.
     */
    private void reload(Context context) {
        try {
            stopSearch();
            MyApp.settings.clearServerCache(context, session.getKey());
            CacheManager.removeByKey(context, session.getKey());
            HistoryItem item = peekHistory();
            if (item == null) {
                item = new HistoryItem(EntryType.ROOT, currentPath, "");
            }

            showPath(context, item.title);
            loadFolder(getActivity(), item.kind, item.path, "", true);
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    // リスト操作
    // ============================================================
    private void loadFolder(AppCompatActivity activity, EntryType kind, String path, String title, boolean countTotal) {
        // Starts a fresh listing: cancels the loader's requests and empties the adapter before
        // queuing the first page; follow-up pages call startLoad directly so they append.
        try {
            searcher.cancelAll();
            adapter.clearItems();
            startLoad(activity, kind, path, title, countTotal);
        } catch (Exception ignored) {
        }
    }

    public void setSpanCount(int spanCount) {
        if (recyclerView == null) {
            return;

        } else {
            // The first visible index is read before any change and scrolled back to at the end,
            // so the same rows stay in view.
            int lastFpos = recyclerView.getLayoutManager() != null ? ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() : 0;
            this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                // A Wrapper_LinearLayoutManager is installed only when the view has none.
                layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), spanCount, false);
                recyclerView.setLayoutManager(layoutManager);
            }

            if (columnCount != spanCount) {
                columnCount = spanCount;
                layoutManager.setOrientation(spanCount);
            }

            recyclerView.scrollToPosition(lastFpos); // 移動
        }
    }

    // ============================================================
    // ステータス
    // ============================================================
    private void cancelTimer(AppCompatActivity activity) { // タイマー停止
        // Cancels and drops any timer, then posts updateCountStatus so the line shows the "count:"
        // totals again. Called before each load and after each non-search page.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception ignored) {
            }
            try {
                timer.purge();
            } catch (Exception ignored) {
            }
            // 停止したタイマーは再利用できないので次回作り直す
            timer = null;
        }
        try {
            ThreadUtils.runOnUi(activity, new Runnable() {
                public void run() {
                    updateCountStatus();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void updateCountStatus() { // カウント表示
        try {
            // Same counts as showStatus with the "count:" prefix; the text is empty while no
            // adapter exists.
            TextView countView = getContentView().findViewById(R.id.statusMessage);
            String text = "";
            try {
                if (adapter != null) {
                    text = "count: " + adapter.getItemCount();
                    if (filter.hasLabel()) {
                        text = text + " / " + adapter.getTotalCount();
                    }
                }
            } catch (Exception ignored) {
            }
            ViewUtils.setText(countView, text);
        } catch (Exception ignored) {
        }
    }

    // ============================================================
    // ユーティリティ
    // ============================================================
    public static void loadThumbnail(Context context, ImageView icon, String path) {
        // Null or empty paths leave the view as it is. The view is tagged with path before
        // loading, and the bitmap is set only if the tag still equals path when it arrives,
        // because a recycled row may show another entry by then.
        if (path != null && !path.isEmpty()) {
            try {
                ViewUtils.setTag(icon, path);
                final ImageView finalIcon = icon;
                final String finalPath = path;
                ImageLoader.loadString(context, path).into(new CustomTarget() {
                    @Override
                    public void onLoadCleared(Drawable error) {
                    }

                    @Override
                    public void onResourceReady(Object bitmap, Transition source) {
                        applyBitmap((Bitmap) bitmap, source);
                    }

                    @Override
                    public void onLoadFailed(Drawable image) {
                        super.onLoadFailed(image);

                        try {
                            icon.setImageResource(R.drawable.broken_image_24px);
                        } catch (Exception ignored) {
                        }

                    }

                    public void applyBitmap(Bitmap bitmap, Transition source) {
                        try {
                            if (ViewUtils.getTag(finalIcon).equals(finalPath)) { // tag check
                                finalIcon.setImageBitmap(bitmap);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    private void showPath(Context context, String path) {
        // Shows the trimmed text in the path bar and hides the bar when it is empty, as after root
        // and home navigation.
        try {
            TextView titleView = getContentView().findViewById(R.id.pathText);
            String displayText = path.trim();
            ViewUtils.setText(titleView, displayText);
            ViewUtils.setVisible(titleView, !displayText.isEmpty());
        } catch (Exception ignored) {
        }
    }

    private void startLoad(AppCompatActivity activity, EntryType kind, String path, String title, boolean countTotal) {
        try {
            // Queues loadEntries on taskRunner for the first page and, without clearing, for each
            // next page.
            taskRunner.execute(new Runnable() {
                public void run() {
                    loadEntries(activity, kind, path, title, countTotal);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void openEntry(Context context, FeedEntry item, ImageView actionIcon) { // ファイルを開くかダウンロードする
        try {
            // Entries without a display name have no file, so their action icon is hidden.
            // Otherwise the local path from buildEntryPath decides: a recent local file is opened
            // at once, any other is first downloaded with the session's user name, password and
            // auth type.
            ErrorLogger.clear();
            String displayName = item.getDisplayName();
            if (displayName.isEmpty()) {
                ViewUtils.applyTint(actionIcon, isAccentEnabled());
                ViewUtils.hide(actionIcon);
                return;
            }

            String path = CatalogLoader.buildEntryPath(context, session.getKey(), item);
            if (applyFileIcon(context, actionIcon, path)) {
                MyApp.settings.sendMessage(AppMessage.WM_FILE_OPEN_REQ, new String[]{path});
            } else {
                String title = ViewUtils.getString(context, R.string.label_mess_down_start);
                MyApp.settings.showDownloadProgress(context, title, 0L);
                FileDownloader downloader = new FileDownloader(session.getUserName(), session.getPassword(), session.getAuthType());
                final Context appContext = context;
                final FileDownloader finalDownloader = downloader;
                final String finalPath = path;
                final FeedEntry finalItem = item;
                downloader.download(displayName, path, new DownloadListener() {
                    // Looks the entry up in the adapter's held list and redraws that row when
                    // found, so its icon can change after the download.
                    private void refreshItem(FeedEntry item) {
                        try {
                            int position = adapter.getAllItems().indexOf(item);
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onProgressStart(long current, long total) {
                        onProgress(current, total);
                    }

                    @Override
                    public void onProgressEnd(long current, long total) {
                        // User cancellation is checked after the progress dialog closes; a cancel
                        // stops the downloader and shows a message, otherwise the progress is
                        // updated.
                        AppProgressDialog.dismissCurrent();
                        if (AppProgressDialog.wasCancelledByUser()) {
                            try {
                                MessageDispatcher.showLevelResourceFlagged(appContext, LogLevel.ERROR, R.string.err_mess_down_cancel, false);
                                finalDownloader.cancel();
                            } catch (Exception ignored) {
                            }

                        } else {
                            MyApp.settings.updateDownloadProgress(appContext, finalPath, current, total);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        try {
                            MyApp.settings.hideDownloadProgress();
                            MessageDispatcher.showLevelResourceFlagged(appContext.getApplicationContext(), LogLevel.ERROR, R.string.err_down_write, false);
                        } catch (Exception ignored) {
                        }

                    }

                    @Override
                    public void onComplete() {
                        try {
                            AppProgressDialog.dismissCurrent();
                            if (AppProgressDialog.wasCancelledByUser()) {
                                MessageDispatcher.showLevelResourceFlagged(appContext, LogLevel.ERROR, R.string.err_mess_down_cancel, false);
                                return;
                            }

                            // A finished file smaller than 1024 << 2 = 4096 bytes is deleted and
                            // reported instead of opened.
                            final long size = SafFileUtils.getFileSize(appContext, finalPath);
                            if (size < 1024L << 2) { // 小さいファイルを拒否する
                                SafFileUtils.deleteFile(appContext, finalPath);
                                searcher.cancelPending();
                                MessageDispatcher.showLevelResourceFlagged(appContext, LogLevel.ERROR, R.string.err_mess_tiny_file, false);
                                return;
                            }

                            ErrorLogger.clear();

                            // The row is redrawn through runOnUi, and the open request follows
                            // after delay.
                            ThreadUtils.runOnUi(getActivity(), new Runnable() {
                                public void run() {
                                    refreshItem(finalItem);
                                }
                            });
                            MyApp.settings.sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ, delay, new String[]{finalPath});
                        } catch (Exception ignored) {
                        }

                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // Each progress step checks for a user cancel before updating the shown
                        // progress.
                        if (AppProgressDialog.wasCancelledByUser()) {
                            try {
                                MessageDispatcher.showLevelResourceFlagged(appContext, LogLevel.ERROR, R.string.err_mess_down_cancel, false);
                                finalDownloader.cancel();
                            } catch (Exception ignored) {
                            }

                        } else {
                            MyApp.settings.updateDownloadProgress(appContext, finalPath, current, total);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Base for close callbacks with a no-op onClose, so subclasses override only what they need.
     */
    public abstract static class CloseListener {
        public void onClose() {
        }
    }

    /**
     * One history stop: kind chooses how loadEntries fetches path, and title is shown in the path
     * bar when the user goes back to it.
     */
    protected static class HistoryItem {
        final EntryType kind;
        final String path;
        final String title;

        public HistoryItem(EntryType kind, String path, String title) {
            this.kind = kind;
            this.path = path;
            this.title = title;
        }
    }

    /**
     * Shows visibleItems, the entries passing matchesFilter, while allItems keeps every accepted
     * entry so a filter change can rebuild the rows without reloading.
     */
    public class FileAdapter extends RecyclerView.Adapter {
        private final int layoutId;
        private final List allItems = new ArrayList();
        private final List visibleItems = new ArrayList();

        private void onItemOpen(Context context, FeedEntry item, ImageView actionIcon, View view) {
            openEntry(context, item, actionIcon);
        }

        public void bindItem(FileViewHolder holder, final int index) {
            // Fills a row from the visible entry at index; rows lacking thumbnail, title or detail
            // views are left untouched, and an index with no entry returns early.
            try {
                ImageView thumbnail = holder.getThumbnail();
                ImageView actionIcon = holder.getActionIcon();
                TextView text1 = holder.getTitleView();
                TextView text2 = holder.getSubtitleView();
                TextView text3 = holder.getDetailView();

                if (thumbnail != null && text1 != null && text3 != null) {
                    final FeedEntry item = this.getVisibleItem(index);
                    if (item == null) {
                        return;
                    }

                    showIn(getActivity(), holder.getContainer());
                    holder.getContainer().setSelected(index == selectedPosition);
                    final Context context = holder.getContainer().getContext();
                    // The placeholder is set first so a recycled row doesn't keep the previous
                    // entry's image while the new one loads.
                    ViewUtils.setImage(thumbnail, R.drawable.broken_image_24px);
                    String url = item.imageThumb;
                    String lastPath;
                    // The icon source is imageThumb when it is present, otherwise image. A
                    // cached copy is used directly; otherwise it is downloaded first and shown on
                    // completion.
                    if (!url.isEmpty()) {
                        lastPath = url;
                    } else {
                        lastPath = item.image;
                    }

                    if (!lastPath.isEmpty()) {
                        final String filePath = CatalogLoader.getIconPath(context, session.getKey(), lastPath);
                        if (SafFileUtils.isRecent(context, filePath)) {
                            loadThumbnail(context, thumbnail, filePath);
                        } else {
                            // The download's onComplete goes through loadThumbnail, whose tag
                            // check drops the image if the row was rebound meanwhile.
                            searcher.createAuthenticatedClient().download(lastPath, filePath, new DownloadListener() {
                                @Override
                                public void onComplete() {
                                    loadThumbnail(context, thumbnail, filePath);
                                }
                            });
                        }
                    }

                    ViewUtils.setText(text1, item.title);
                    if (!item.rights.isEmpty()) {
                        ViewUtils.setText(text2, item.rights);
                        ViewUtils.show(text2);
                    } else {
                        ViewUtils.hide(text2);
                    }

                    ViewUtils.setText(text3, item.summary);
                    ViewUtils.setVisible(text3, !item.summary.isEmpty());
                    final ImageView finalActionIcon = actionIcon;
                    View.OnClickListener onclick = v -> onItemOpen(context, item, finalActionIcon, v);
                    String fileName = item.getDisplayName();
                    // The action icon appears only for entries with a display name, and its icon
                    // shows whether the file is already local.
                    ViewUtils.setVisible(actionIcon, !fileName.isEmpty());
                    if (!fileName.isEmpty()) {
                        ViewUtils.show(actionIcon);
                        final String filePath = CatalogLoader.buildEntryPath(context, session.getKey(), item);
                        applyFileIcon(context, actionIcon, filePath);
                    }

                    if (actionIcon != null) {
                        actionIcon.setOnClickListener(onclick);
                    }

                    // Every row first gets ItemClickListener; entries with a non-empty href and a
                    // relation other than DOWN replace it with openFolder, so they navigate
                    // instead.
                    holder.getContainer().setOnClickListener(new ItemClickListener(this, item, context));
                    final String targetUrl = item.href;
                    if (item.relation != LinkType.DOWN && !targetUrl.isEmpty()) {
                        holder.getContainer().setOnClickListener(v -> openFolder(item, targetUrl, context, v));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        public boolean matchesFilter(final FeedEntry item) {
            // With no label every entry passes.
            if (!filter.hasLabel()) {
                return true;
            }
            // Matching is a case-insensitive substring test on the fields whose flags are set:
            // visible for title, busy for rights, dirty for summary, locked for author.
            String keyword = filter.label.toLowerCase();
            // Example: label "Sea" with visible and locked set, title "Sea Tales", author "Anon":
            // the title matches but the author doesn't, so the include mode rejects it, and the
            // exclude mode below rejects it too because the title matches.
            if (!filter.hidden) {
                // 選択した項目すべてにキーワードを含むものだけを残す
                if (filter.visible && !item.title.toLowerCase().contains(keyword)) {
                    return false;
                }
                if (filter.busy && !item.rights.toLowerCase().contains(keyword)) {
                    return false;
                }
                if (filter.dirty && !item.summary.toLowerCase().contains(keyword)) {
                    return false;
                }
                return !filter.locked || item.author.toLowerCase().contains(keyword);
            }

            // 除外モード: 選択した項目のどれかにキーワードを含むものを外す
            if (filter.visible && item.title.toLowerCase().contains(keyword)) {
                return false;
            }
            if (filter.busy && item.rights.toLowerCase().contains(keyword)) {
                return false;
            }
            if (filter.dirty && item.summary.toLowerCase().contains(keyword)) {
                return false;
            }
            return !filter.locked || !item.author.toLowerCase().contains(keyword);
        }

        public void addItems(List items, boolean notify) {
            // Null input is ignored. The passed list is edited in place: untitled entries are
            // removed, and ROOT entries too once the adapter holds data, so only the first page
            // can contribute a header row.
            if (items == null) {
                return;
            } else {
                boolean hasData = !allItems.isEmpty();
                int i;
                FeedEntry item;
                // Walks backwards so removing index i doesn't shift entries not yet visited.
                for (i = items.size() - 1; i >= 0; --i) {
                    item = (FeedEntry) items.get(i);
                    if (item.title.isEmpty()) {
                        items.remove(i);
                    } else if (hasData && (item).kind == EntryType.ROOT) {
                        items.remove(i);
                    }
                }

                allItems.addAll(items);
                // i now holds the old visible size, the index of the first inserted row. Example:
                // 10 visible rows and 5 new entries of which 3 pass the filter give
                // notifyItemRangeInserted(10, 3).
                i = visibleItems.size();
                if (!filter.hasLabel()) {
                    visibleItems.addAll(items);
                } else {
                    Iterator iterator = items.iterator();

                    while (iterator.hasNext()) {
                        item = (FeedEntry) iterator.next();
                        if (matchesFilter(item)) {
                            visibleItems.add(item);
                        }
                    }
                }

                int afterSize = visibleItems.size();
                if (notify) {
                    notifyItemRangeInserted(i, afterSize - i);
                }

            }
        }

        public void clearItems() {
            // Nothing is done when empty; visibleItems only ever receives entries also added to
            // allItems, so it is empty too.
            if (!allItems.isEmpty()) {
                allItems.clear();
                visibleItems.clear();
                notifyDataSetChanged();
            }

        }

        public int getVisibleCount() {
            return visibleItems.size();
        }

        public int getTotalCount() {
            return allItems.size();
        }

        public FeedEntry getVisibleItem(int position) {
            FeedEntry result;
            try {
                // Returns null for an index outside the visible list.
                if (position >= 0 && position < visibleItems.size()) {
                    result = (FeedEntry) visibleItems.get(position);
                    return result;
                }
            } catch (Exception ignored) {
            }

            result = null;
            return result;
        }

        public List getAllItems() {
            // Returns a copy, so callers can't change the adapter's list; refilter relies on this.
            return new ArrayList(allItems);
        }

        public void replaceItems(List items, boolean notifyRefresh) {
            // Rebuilds both lists from items; items must not be allItems itself, because allItems
            // is cleared before the add.
            allItems.clear();
            allItems.addAll(items);
            visibleItems.clear();
            if (!filter.hasLabel()) {
                visibleItems.addAll(items);
            } else {
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    FeedEntry item = (FeedEntry) iterator.next();
                    if (matchesFilter(item)) {
                        visibleItems.add(item);
                    }
                }
            }

            if (notifyRefresh) {
                notifyDataSetChanged();
            }

        }

        public void refilter() {
            // Reapplies the current filter to every held entry; the copy from getAllItems survives
            // the clear in replaceItems.
            replaceItems(getAllItems(), true);
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(layoutId, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileViewHolder) holder, position);
        }

        private void openFolder(FeedEntry item, String href, Context context, View view) {
            // Pushes the folder onto the history, shows its title and loads href with the entry's
            // kind; any exception closes the dialog.
            try {
                pushHistory(item.kind, href, item.title);
                showPath(context, item.title);
                loadFolder(getActivity(), item.kind, href, "", true);
            } catch (Exception ignored) {
                handleClose();
            }

        }

        // ============================================================
        // FileViewHolder
        // ============================================================
        public class FileViewHolder extends RecyclerView.ViewHolder {
            private final ViewGroup container;
            private final ImageView thumbnail;

            private final ImageView actionIcon;
            private final TextView titleView;
            private final TextView subtitleView;
            private final TextView detailView;

            public FileViewHolder(View view) {
                // Each view is found once; a missing id gives null, which bindItem checks for the
                // thumbnail, title and detail views.
                super(view);
                container = view.findViewById(R.id.x4c);
                thumbnail = view.findViewById(R.id.thumbnail);
                actionIcon = view.findViewById(R.id.actionIcon);
                titleView = view.findViewById(R.id.textLabel);
                subtitleView = view.findViewById(R.id.subText);
                detailView = view.findViewById(R.id.detailText);
            }

            public ViewGroup getContainer() {
                return container;
            }

            public ImageView getThumbnail() {
                return thumbnail;
            }

            public ImageView getActionIcon() {
                return actionIcon;
            }

            public TextView getTitleView() {
                return titleView;
            }

            public TextView getSubtitleView() {
                return subtitleView;
            }

            public TextView getDetailView() {
                return detailView;
            }
        }

        public FileAdapter(int resourceId) {
            this.layoutId = resourceId;
        }

        /** The browser this adapter lists for (the row click listeners reach it through here). */
        final FileBrowserDialog dialog = FileBrowserDialog.this;
    }

    // Accessors for the listener classes kept in their own files.

    static DictionaryEntry getSession(FileBrowserDialog dialog) {
        // These static accessors give the listener classes access to a given dialog's private
        // state and methods.
        return dialog.session;
    }

    static CatalogLoader getSearcher(FileBrowserDialog dialog) {
        return dialog.searcher;
    }

    static ViewState getFilter(FileBrowserDialog dialog) {
        return dialog.filter;
    }

    /** The list whose rows the filter selects; ResultListener refilters it after a change. */
    static FileAdapter getSearchTask(FileBrowserDialog dialog) {
        return dialog.adapter;
    }

    static void openEntryOn(FileBrowserDialog dialog, Context context, FeedEntry item, ImageView actionIcon) {
        dialog.openEntry(context, item, actionIcon);
    }

    static void postStatusOn(FileBrowserDialog dialog, AppCompatActivity activity, int count) {
        dialog.postResultStatus(activity, count);
    }

    static void cancelTimerOn(FileBrowserDialog dialog, AppCompatActivity activity) {
        dialog.cancelTimer(activity);
    }
}
