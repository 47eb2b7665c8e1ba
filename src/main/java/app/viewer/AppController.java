package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.catalog.BookEntry;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.remote.ContextHolder;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.ColorIndex;
import app.settings3.ColorScheme;
import app.settings3.FontSize;
import com.alvario.easyview.R;

import opds.DictionaryEntry;
import ui.theme.ThemeMode;

/**
 * The application's one controller: the settings and state of ViewerBase, plus the few members
 * that the screens call on it and the viewer base does not hold.
 */
public class AppController extends ControllerSettings {

    /** Set while the application object is being attached, until its onCreate has finished. */
    public static boolean isStarting = false;

    /** Set once the passcode has been accepted in this run, so the lock screen is not shown again. */
    public boolean skipPassCheck = false;

    /**
     * Names the settings file after the app's config path and opens its preferences, so every
     * setting written through the controller is kept and a controller built later reads it back.
     */
    public AppController(Context base) {
        super();
        // The app's files folder is cached first: the config path is made from it.
        StoragePaths.getFilesDirPath(base);
        clearSettings(base);
        getFileStore2().openPrefs(base);
    }

    /**
     * Makes the activity the current one, so the controller's context-free checks (edition
     * flags, screen size) can reach the application context.
     */
    public static void prepareActivity(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ContextHolder.setCurrent((AppCompatActivity) activity);
        }
    }

    /**
     * Flags for starting a screen from a viewer, whose caller may hold only a base context.
     */
    public static int getActivityFlags() {
        return Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    /** The ad-free answer of the edition flags (refreshed at most every two seconds). */
    public boolean isAdFree() {
        return isLoaded();
    }

    public boolean isAdFree(Context context) {
        refreshIfExpired(context);
        return isLoaded();
    }

    /** The Pro and test editions are marked ad-free by refreshAppFlags. */
    public boolean isProEdition() {
        return isLoaded();
    }

    /** No edition of this app (see AppEdition) is the enterprise one. */
    public boolean isExtraEdition() {
        return false;
    }

    /**
     * Licence checks: no licence is ever verified in this build, so each check refuses.
     */
    public boolean isBasicLicensed(Context context) {
        return false;
    }

    public boolean isProLicensed(Context context) {
        return false;
    }

    public boolean isExtraLicensed(Context context) {
        return false;
    }

    /** The device's language, as a two-letter code ("en", "ko"). */
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public void finishActivity(AppCompatActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** The passcode that locks the app; empty when none is set. */
    public String getPassCode(Context context) {
        return getFileStore2().getString("App", "App.Pass.Code", "");
    }

    public void setPassCode(String code) {
        getFileStore2().putString("App", "App.Pass.Code", code == null ? "" : code);
    }

    public void clearPassCode() {
        setPassCode("");
        skipPassCheck = false;
    }

    /** The list text size that screens start from (the settings' default). */
    public static final FontSize defaultFontSize = Max;

    /** The folder the file list shows; screens read and move it as the user browses. */
    public String currentFolder = "";

    // ---------------------------------------------------------------------------------------
    // Settings writes, progress and messages
    // ---------------------------------------------------------------------------------------

    /** Writes the settings to their file (the screens call this after changing a setting). */
    public boolean save(Context context) {
        return saveState(context);
    }

    public boolean saveSettings(Context context) {
        return saveState(context);
    }

    public void hideProgress() {
        MessageDispatcher.hideProgress();
    }

    public void closeProgress() {
        MessageDispatcher.hideProgress();
    }

    /** After a message has been handled, the screen goes back to its idle state: no progress. */
    public void enterPlayMode(Context context) {
        MessageDispatcher.hideProgress();
    }

    /** Shows the wait message at once, for long work. */
    public void showLongToast(Context context) {
        showWaitMessage(context, R.string.msg_please_wait, true, 0);
    }

    /** Shows the wait message briefly (thumbnail work). */
    public void showShortToast(Context context) {
        showWaitMessage(context, R.string.msg_please_wait, false, 0);
    }

    /** Shows the wait message once delayMs has passed, unless the progress is closed before. */
    public void showToastWithDelay(Context context, int delayMs) {
        showWaitMessage(context, R.string.msg_please_wait, true, delayMs);
    }

    public void showToastWithResId(Context context, int resId, int delayMs) {
        showWaitMessage(context, resId, true, delayMs);
    }

    private int waitToken = 0;

    private void showWaitMessage(final Context context, final int resId, final boolean longTime, int delayMs) {
        if (context == null) {
            return;
        }
        final int token = ++waitToken;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A later wait message or a closed progress (hideProgress bumps nothing, so the
                // check is on the newest request only) replaces this one.
                if (token == waitToken) {
                    app.remote.ErrorLogger.show(context, getMainHandler(), ViewUtils.getResString(context, resId), longTime);
                }
            }
        };
        if (delayMs <= 0) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(show, delayMs);
        }
    }

    /** Shows a progress message; a number is a delay before the standard wait message shows. */
    public void showProgress(AppCompatActivity activity, String message) {
        if (activity != null) {
            app.remote.ErrorLogger.show(activity, getMainHandler(), message, true);
        }
    }

    public void showProgress(AppCompatActivity activity, long delayMs) {
        showToastWithDelay(activity, (int) delayMs);
    }

    /** Stops speech when a progress is shown over a reader. */
    public void stopSpeech() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            TtsController.pauseSpeaking(context);
        }
    }

    /** Shows a resource message to the user; extra text, when given, is appended on a new line. */
    public void notifyMessage(AppCompatActivity activity, int resId, String extra) {
        if (activity == null) {
            return;
        }
        String text = ViewUtils.getResString(activity, resId);
        if (extra != null && !extra.isEmpty()) {
            text = text + "\n" + extra;
        }
        MessageDispatcher.showLevelText(activity.getApplicationContext(), app.settings3.LogLevel.SYSTEM, text);
    }

    /**
     * Fills the placeholders a message text may hold: the app's name and a literal "\n" for a
     * line break.
     */
    public String expandTemplate(Context context, String text) {
        if (text == null) {
            return "";
        }
        String result = text.replace("\\n", "\n");
        if (context != null && result.contains("%APP%")) {
            result = result.replace("%APP%", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }
        return result;
    }

    public String getResString(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    // ---------------------------------------------------------------------------------------
    // Ads and rewards (the edition flags of ViewerBase decide; no ad ever loads here)
    // ---------------------------------------------------------------------------------------

    public boolean isAdsDisabled() {
        return hasNoAds();
    }

    public boolean isAdsAllowed() {
        return !isLoaded();
    }

    public boolean isBannerAdsRemoved() {
        return isAdsBlocked() || isBannerShowing();
    }

    public boolean isPopupAdsRemoved() {
        return isTextAdsHidden() || isBannerShowing();
    }

    public boolean isVideoAdsRemoved() {
        return isActive();
    }

    public boolean isRewardAdsRemoved() {
        return isLoaded();
    }

    /** True while a reward bought with energy still keeps the ads away. */
    public boolean isRewardLocked(AppCompatActivity activity) {
        return updateBannerDate(activity);
    }

    /** Spent energy turns the ads off for the reward period. */
    public void applyReward(AppCompatActivity activity) {
        updateBannerExpiry(activity);
    }

    /** A rewarded ad may be offered again once five minutes have passed since the last one. */
    public boolean canShowReward(AppCompatActivity activity) {
        return shouldShowBanner(activity);
    }

    public void onRewardAdShown(Context context) {
        saveBannerViewDate(context);
    }

    public ColorIndex getAdPosition() {
        return ColorIndex.parse(getFileStore2().getString("App", "Ad.Position", ColorIndex.TOP.name()));
    }

    // ---------------------------------------------------------------------------------------
    // Screen state
    // ---------------------------------------------------------------------------------------

    /** Refreshes the edition flags (at most every two seconds) as screens come and go. */
    public void refreshState() {
        isLoaded();
    }

    /** Keeps the settings on disk when a screen goes away. */
    public void releaseState() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            saveState(context);
        }
    }

    public void onPassDialogOpened(AppCompatActivity activity) {
        skipPassCheck = false;
    }

    public ThemeMode getDayTheme() {
        return getLightTheme();
    }

    public ThemeMode getNightTheme() {
        return getDarkTheme();
    }

    /** The bar colour the theme in use gives. */
    public int getThemeColor(Context context) {
        boolean night = ThemeHelper.isNightMode(context);
        return context.getColor(night ? R.color.dark_bg : R.color.app_window_background);
    }

    public boolean isWhiteBarForced(Context context) {
        return readNaviBarColor() == ColorScheme.WHITE;
    }

    /** A fixed bar colour: black when the navigation bar colour is set to black, else none (0). */
    public int getCustomBarColor() {
        return readNaviBarColor() == ColorScheme.BLACK ? 0xFF000000 : 0;
    }

    // The image viewer's page mode and reading direction, under the names OptionsPanel uses.
    public PageViewMode getPageViewMode() {
        return getImageSplitType();
    }

    public PageViewMode getPageMode() {
        return getImageSplitType();
    }

    public void setPageMode(PageViewMode mode) {
        setImageSplitType(mode);
    }

    public ViewDirection getViewDirection() {
        return getRightPosition();
    }

    public void setViewDirection(ViewDirection direction) {
        setViewRight(direction);
    }

    // ---------------------------------------------------------------------------------------
    // Storage roots, servers, files
    // ---------------------------------------------------------------------------------------

    public List getStorageRoots() {
        return getEntries();
    }

    public void loadStorageRoots(Context context) {
        restoreStoredEntries(context);
    }

    public List getServers() {
        return getPendingList();
    }

    public void loadServers(Context context) {
        refreshOpdsList(context);
    }

    public RemoteProfile findStorageRoot(Context context, String path) {
        return getDirEntry(context, path);
    }

    public DictionaryEntry findServer(Context context, String path) {
        return findEntry(context, path);
    }

    /** The favourites stored under one category (the entry's note); hidden ones only when asked. */
    public List<BookEntry> listEntries(Context context, String category, boolean includeHidden) {
        List<BookEntry> result = new ArrayList<>();
        String wanted = getFileStore().normalizeCategory(category);
        for (Object item : getFileStore().getItems()) {
            BookEntry entry = (BookEntry) item;
            if (entry == null || (!includeHidden && !entry.isVisible())) {
                continue;
            }
            if (getFileStore().normalizeCategory(entry.getNote()).equalsIgnoreCase(wanted)) {
                BookEntry copy = new BookEntry();
                copy.copyFrom(entry);
                result.add(copy);
            }
        }
        return result;
    }

    /** Image files are left out of a favourites category while the image filter is off. */
    public boolean isFileBlocked(Context context, String category) {
        return !isImageFilterExt();
    }

    /** The queue of books whose reading positions still have to be uploaded. */
    public String getUploadListFile() {
        return getSystemFile(".sync_upload");
    }

    public boolean isCacheDisabled() {
        return getFileStore2().getBoolean("App", "Cache.Disable", false);
    }

    public boolean isSyncTimeoutEnabled() {
        return getFileStore2().getBoolean("App", "Sync.Timeout", true);
    }

    public void saveSyncStart() {
        getFileStore2().putLong("App", "Sync.Start", System.currentTimeMillis());
    }

    /** TTS is usable when the device has a speech engine. */
    public boolean isTtsEnabled() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return true;
        }
        try {
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            return !context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_ALL).isEmpty();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Looks in the folder for the entry named label that matches the extensions (ignoring case
     * when ignoreCase is set, one level of subfolders too when deep is set) and hands its path, or
     * "" when there is none, to the callback on the main thread.
     */
    public void resolveAndOpen(AppCompatActivity activity, final String folder, final String extensions, final String label,
                               final boolean ignoreCase, final boolean deep, final FileOps.LoadCallback callback) {
        if (callback == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String found = findNamed(new File(folder == null ? "" : folder), extensions, label, ignoreCase, deep);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(found);
                    }
                });
            }
        }).start();
    }

    private static String findNamed(File dir, String extensions, String label, boolean ignoreCase, boolean deep) {
        File[] files = dir.listFiles();
        if (files == null || label == null || label.isEmpty()) {
            return "";
        }
        for (File f : files) {
            String name = f.getName();
            boolean same = ignoreCase ? name.equalsIgnoreCase(label) : name.equals(label);
            if (same && f.isFile() && (extensions == null || extensions.isEmpty() || ViewUtils.hasExtension(name, extensions))) {
                return f.getAbsolutePath();
            }
        }
        if (deep) {
            for (File f : files) {
                if (f.isDirectory()) {
                    String found = findNamed(f, extensions, label, ignoreCase, false);
                    if (!found.isEmpty()) {
                        return found;
                    }
                }
            }
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------
    // Strings
    // ---------------------------------------------------------------------------------------

    public String getStringRes(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    public String getResourceString(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    public String getLocalizedString(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    // ---------------------------------------------------------------------------------------
    // Sync, bookmarks, history
    // ---------------------------------------------------------------------------------------

    /** A sync pass has ended (or stopped early): its progress goes away. */
    public void onSyncDone(AppCompatActivity activity) {
        SyncManager.dismissProgress(activity);
    }

    /**
     * Takes a reading position downloaded from the sync store when it is newer than the one kept
     * here for the same book (seed). Returns true when the local record changed.
     */
    public boolean mergeSyncEntry(Context context, String seed, String data) {
        if (seed == null || seed.isEmpty() || data == null || data.isEmpty()) {
            return false;
        }
        BookEntry remote = BookEntry.parse(data);
        if (remote == null) {
            return false;
        }
        CacheManager manager = getBookManager();
        BookEntry local = CacheManager.getFileHelper().loadSeedFile(context, manager, seed);
        if (local != null && local.endTime >= remote.endTime) {
            return false;
        }
        long time = remote.endTime > 0 ? remote.endTime : System.currentTimeMillis();
        return CacheManager.getFileHelper().upsertSeed(manager, "sync", seed, data, time, true, true);
    }

    public void reloadSyncData(Context context) {
        reloadAllLists(context);
    }

    public void notifyBookmarkChanged(Context context) {
        TabRefreshState.requestBookmarkReload();
    }

    /** Writes the bookmark list after its last entry changed. */
    public void updateLastBookmark(Context context) {
        getFileOpener().saveAll(context);
    }

    /** Gives a history entry without a thumbnail key the key made from its file. */
    public boolean refreshMetadata(Context context, BookEntry entry) {
        if (context == null || entry == null) {
            return false;
        }
        String path = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());
        String key = ViewUtils.buildThumbKey(context, path);
        if (key == null || key.isEmpty() || key.equals(entry.getThumbKey())) {
            return false;
        }
        entry.setThumbKey(key);
        return true;
    }

    /** EPUB bookmarks are matched on the book's full path (inner file included) when set. */
    public boolean useEpubFullPath() {
        return getFileStore2().getBoolean("App", "Bookmark.Epub.FullPath", false);
    }

    /** Files named without a folder live in the app's files folder; other paths are made absolute. */
    public String resolveDataPath(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.indexOf('/') < 0) {
            return ViewUtils.joinPath(StoragePaths.getFilesDirPath(context), path);
        }
        return StoragePaths.toAbsolutePath(context, path);
    }

    /** Makes sure the storage volumes are known before paths are written with their aliases. */
    public void sync() {
        Context context = ContextHolder.getContext();
        if (context != null && !StoragePaths.isInitialized()) {
            StoragePaths.ensureInitialized(context);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Rating prompt
    // ---------------------------------------------------------------------------------------

    public boolean isPromptDisabled() {
        return getFileStore2().getBoolean("App", "App.Rate.Disable", false);
    }

    public void setPromptDisabled(boolean value) {
        getFileStore2().putBoolean("App", "App.Rate.Disable", value);
    }

    /** No rating prompt over a book being read. */
    public boolean isPromptBlocked() {
        return app.remote.ActivityTracker.isTextViewing() || app.remote.ActivityTracker.isImageViewing();
    }

    /**
     * Asks the user to rate the app: rating opens the store page and is remembered, "later" waits
     * for the next interval. The follow-up runs when the dialog closes.
     */
    public void showRateDialog(final AppCompatActivity activity, final Runnable after) {
        androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    RatePromptScheduler.markReviewed(activity);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(R.string.rate_later, (dialog, which) -> RatePromptScheduler.markCancelled(activity))
                .setOnDismissListener(dialog -> {
                    if (after != null) {
                        after.run();
                    }
                });
        ThemeHelper.showBuilderDialog(activity, builder);
    }

    // ---------------------------------------------------------------------------------------
    // Main screens: state the file lists share
    // ---------------------------------------------------------------------------------------

    /** The file last opened from a list, the one before it, and the list's remembered spots. */
    public String currentFile = "";
    public String previousFile = "";
    public String lastFile = "";
    public String lastPath = "";
    public String lastBookPath = "";
    public String lastNavPath = "";
    public String lastSelectedPath = "";
    public int lastSelectedPosition = -1;
    public int selectedIndex = -1;
    public int popupPosition = -1;
    public boolean pendingRefresh = false;
    /** The home folder of the file tab. */
    public String homePath = "";
    /** How progress is shown while a list loads (0: the standard wait message). */
    public int progressStyle = 0;
    /** The grid layout a new file page starts with. */
    public static final app.settings3.FontSize defaultImageConfig = app.settings3.FontSize.NORMAL;


    public BookmarkList getBookmarks() {
        return getFileOpener();
    }

    public FavoritesTab getFavorites() {
        return getFileStore();
    }

    public FavoritesTab getFavorManager() {
        return getFileStore();
    }

    public FavoritesTab getFavoriteManager() {
        return getFileStore();
    }

    public HistoryManager getHistory() {
        return getFileList();
    }

    public HistoryManager getHistoryStore() {
        return getFileList();
    }

    public boolean isHistoryLoaded(Context context) {
        return !getFileList().isEmpty3() || getFileList().reload(context);
    }

    public void refreshFavoriteCategories(Context context) {
        getFileStore().loadCategories(context, true);
    }

    public boolean isFavorite(Context context, String path) {
        return getFileStore().indexOf(context, path) >= 0;
    }

    /** A favourite is hidden when its entry is stored as not visible. */
    public boolean isHiddenFavor(Context context, String path) {
        int index = getFileStore().indexOf(context, path);
        BookEntry entry = index >= 0 ? getFileStore().getItem(index) : null;
        return entry != null && !entry.isVisible();
    }

    public List<BookEntry> queryEntries(Context context, String category, boolean includeHidden) {
        return listEntries(context, category, includeHidden);
    }

    public BookEntry resolveFavorite(Context context, BookEntry entry) {
        if (entry == null) {
            return null;
        }
        int index = getFileStore().indexOf(context, entry.toString());
        return index >= 0 ? getFileStore().getItem(index) : null;
    }

    public BookEntry findHistoryEntry(Context context, BookEntry entry) {
        if (entry == null) {
            return null;
        }
        int index = getFileList().indexOfPath(context, entry.getFirstSegment());
        return index >= 0 ? getFileList().getItem(index) : null;
    }

    public boolean removeFromHistory(Context context, String path) {
        return getFileList().removeByPath(context, path) >= 0;
    }

    public boolean removeFromRecent(Context context, String path, boolean save) {
        boolean removed = removeFromHistory(context, path);
        if (removed && save) {
            getFileList().persistAll(context);
        }
        return removed;
    }

    public boolean removeFromFavorites(Context context, String path, boolean visible, boolean save) {
        boolean removed = getFileStore().removeFavor(context, path) > 0;
        if (removed && save) {
            getFileStore().saveFavorites(context);
        }
        return removed;
    }

    /** Removes a favourite; with includeNote its category goes too when no other entry uses it. */
    public boolean removeFavorite(Context context, String path, boolean includeNote, boolean save) {
        int index = getFileStore().indexOf(context, path);
        BookEntry entry = index >= 0 ? getFileStore().getItem(index) : null;
        boolean removed = getFileStore().removeFavor(context, path) > 0;
        if (removed && includeNote && entry != null && !entry.getNote().isEmpty()
                && listEntries(context, entry.getNote(), true).isEmpty()) {
            getFileStore().removeCategory(context, entry.getNote(), false);
        }
        if (removed && save) {
            getFileStore().saveFavorites(context);
        }
        return removed;
    }

    public boolean removeBookmarkFile(Context context, String path, boolean save) {
        boolean removed = getFileOpener().removeByPathLocked(context, path, true);
        if (removed && save) {
            getFileOpener().saveAll(context);
        }
        return removed;
    }

    public boolean removeBookmarkSelection(Context context, String path, boolean save) {
        return removeBookmarkFile(context, path, save);
    }

    public void clearBookmarks(Context context, boolean save) {
        getFileOpener().clearAll(context, save);
    }

    public void clearFavorites(Context context) {
        getFileStore().clear2();
        getFileStore().saveFavorites(context);
    }

    public boolean saveBookmarks(Context context) {
        return getFileOpener().saveAll(context);
    }

    public boolean saveFavorites(Context context) {
        return getFileStore().saveFavorites(context);
    }

    public boolean savePreferences(Context context) {
        return saveState(context);
    }

    public List loadBookmarkList(Context context, app.catalog.SortField sort) {
        return getFileOpener().getBookmarks(context, "", sort);
    }

    public void prepareBookmarks(Context context) {
        if (getFileOpener().isEmpty3()) {
            getFileOpener().importPaths(context);
        }
    }

    /** The folders next to the given one (the entries of its parent), of the kind asked for. */
    public List<BookEntry> loadSiblingList(Context context, String parentPath, FileOps.EntryKind kind) {
        List<BookEntry> result = new ArrayList<>();
        File[] files = new File(StoragePaths.resolveAbsolute(context, parentPath)).listFiles();
        if (files == null) {
            return result;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            BookEntry entry = BookEntry.parse(f.getAbsolutePath());
            if (entry != null) {
                result.add(entry);
            }
        }
        FileOps.filterRootList(result, kind);
        return result;
    }

    public String getCurrentFilePath(Context context) {
        return getFileList().getCurrentPath();
    }

    public String getLastPath(Context context) {
        String path = getFileList().readLastFile(context);
        return path == null ? "" : path;
    }

    public String getStartPath() {
        return homePath == null || homePath.isEmpty() ? getDefaultPath() : homePath;
    }

    public String getStartPath(Context context) {
        return getStartPath();
    }

    public void saveVolumePath(Context context, String path) {
        getFileStore2().putString("App", "Volume.Last.Path", path == null ? "" : path);
    }

    public void setPendingPath(String path) {
        lastSelectedPath = path == null ? "" : path;
    }

    public void setPendingTarget(String path) {
        previousFile = path == null ? "" : path;
    }

    /** A history entry that is the file being read is closed first (the reader is told to close). */
    public void closeIfCurrent(Context context, BookEntry current, BookEntry entry) {
        if (current != null && entry != null && current.getFirstSegment().equalsIgnoreCase(entry.getFirstSegment())) {
            getFileList().clearIfSame(context, entry, current);
        }
    }

    public BookEntry resolveFileEntry(Context context, BookEntry entry) {
        if (entry == null) {
            return null;
        }
        BookEntry cached = CacheManager.loadRecord(context, entry);
        return cached != null ? cached : entry;
    }

    public RemoteProfile findRemoteProfile(Context context, String path) {
        return getDirEntry(context, path);
    }

    /** Opens the options screen over the file list. */
    public void openViewOptions(Context context) {
        try {
            Intent intent = new Intent(context, com.alvario.easyview.actOption.class);
            intent.addFlags(getActivityFlags());
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /** Opens a path: a folder in the file list, a file in its viewer. */
    public boolean openPath(Context context, String path) {
        return openFile(context, path, true);
    }

    /** Opens a web link in the browser. */
    public boolean openLink(Context context, String url, boolean newTask) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks the launcher to pin a shortcut that opens the path in the app. */
    public boolean createShortcut(Context context, String path) {
        if (!(context instanceof Activity) || path == null || path.isEmpty()) {
            return false;
        }
        try {
            android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
            return manager != null && manager.isRequestPinShortcutSupported()
                    && manager.requestPinShortcut(app.remote.ShortcutBuilder.create((Activity) context, path), null);
        } catch (Exception e) {
            return false;
        }
    }

    public long sizeOf(Context context, String path, boolean recursive) {
        return sizeOfFile(new File(StoragePaths.resolveAbsolute(context, path)), recursive);
    }

    private static long sizeOfFile(File file, boolean recursive) {
        if (!file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    total += child.length();
                } else if (recursive) {
                    total += sizeOfFile(child, true);
                }
            }
        }
        return total;
    }

    // ---------------------------------------------------------------------------------------
    // Main screens: messages and progress
    // ---------------------------------------------------------------------------------------

    public boolean sendMessage(int what) {
        return postSimpleMessage(what);
    }

    public boolean sendMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean sendMessage(app.settings3.AppMessage message, String... args) {
        return postSimpleMessage(message.getValue(), args);
    }

    public boolean sendAppMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean sendFrameMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean postMessage(int what) {
        return postSimpleMessage(what);
    }

    public boolean postMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    /** To the viewer screens: their handlers take the message when they are open. */
    public boolean sendToTextView(int what) {
        return sendTo(getTextHandler(), what, 0L);
    }

    public boolean sendToImageView(int what) {
        return sendTo(getImageHandler(), what, 0L);
    }

    public boolean sendToMainView(int what, long delayMs) {
        return sendTo(getMainHandler(), what, delayMs);
    }

    private static boolean sendTo(Handler handler, int what, long delayMs) {
        if (handler == null) {
            return false;
        }
        return handler.sendEmptyMessageDelayed(what, Math.max(0L, delayMs));
    }

    public void cancelHandler(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void showProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void showProgress(AppCompatActivity activity, int style) {
        showLongToast(activity);
    }

    public void closeProgress(Context context) {
        MessageDispatcher.hideProgress();
    }

    public void updateProgress(AppCompatActivity activity, String text) {
        if (activity != null && text != null && !text.isEmpty()) {
            showProgress(activity, text);
        }
    }

    public void dismissBusy() {
        MessageDispatcher.hideProgress();
    }

    public void onDialogClosed() {
        MessageDispatcher.hideProgress();
    }

    /** Closes the dialogs and progress of a screen that goes away. */
    public void closeDialogs(AppCompatActivity activity) {
        MessageDispatcher.hideProgress();
    }

    public void showMessage(Context context, app.settings3.AppMessage message) {
        showMessage(context, message, 0);
    }

    /** Shows the text that goes with an app message (an error code, when given, is appended). */
    public void showMessage(Context context, app.settings3.AppMessage message, int code) {
        if (context == null || message == null) {
            return;
        }
        int resId = messageText(message);
        String text = resId != 0 ? ViewUtils.getResString(context, resId) : message.name();
        if (code != 0) {
            text = text + " (" + code + ")";
        }
        MessageDispatcher.showLevelText(context.getApplicationContext(), app.settings3.LogLevel.ERROR, text);
    }

    public boolean showMessage(app.settings3.AppMessage message, String... args) {
        return postSimpleMessage(message.getValue(), args);
    }

    public boolean showMessage(int what, long delayMs, String... args) {
        return postMessage(what, null, delayMs, args);
    }

    public void showError(AppCompatActivity activity) {
        showMessage(activity, app.settings3.AppMessage.MSG_ERROR, 0);
    }

    public void showError(AppCompatActivity activity, app.settings3.AppMessage message) {
        showMessage(activity, message, 0);
    }

    public void showErrorMessage(Context context, app.settings3.AppMessage message) {
        showMessage(context, message, 0);
    }

    public void showErrorMessage(Context context, app.settings3.AppMessage message, int code) {
        showMessage(context, message, code);
    }

    public void showConnectError(AppCompatActivity activity, app.settings3.AppMessage message) {
        showMessage(activity, message, 0);
    }

    /** The string that tells the user about a message; 0 when the message has none. */
    private static int messageText(app.settings3.AppMessage message) {
        switch (message) {
            case MSG_WAIT_CONNECT:
                return R.string.err_wait_connect;
            case MSG_ERROR_NETWORK_SCAN:
                return R.string.err_network_not_found;
            case MSG_WAIT_DOWNLOAD:
                return R.string.txt_wait_download;
            default:
                return R.string.msg_operation_failed;
        }
    }

    /** A message the main screen did not take itself: the controller's own handling applies. */
    public boolean handleMessageIfNeeded(Context context, app.settings3.AppMessage message, int value) {
        return MessageDispatcher.handleMessage(context, android.os.Message.obtain(null, message.getValue(), value, 0), message);
    }

    // ---------------------------------------------------------------------------------------
    // Settings kept in the viewer base under other names
    // ---------------------------------------------------------------------------------------

    public app.settings3.CleanupPeriod fileCleanupSetting() {
        return getCacheTime();
    }

    public void setFileCleanupPeriod(app.settings3.CleanupPeriod period) {
        setCacheTime(period);
    }

    public app.settings3.CleanupPeriod ftpCleanupSetting() {
        return getCacheDownTime();
    }

    public void setFtpCleanupPeriod(app.settings3.CleanupPeriod period) {
        setCacheDownTime(period);
    }

    public app.settings3.NetworkDownLimit networkDownLimitSetting() {
        return getDownLimit();
    }

    public app.settings3.NetworkDownMode networkDownModeSetting() {
        return getNetworkDownMode();
    }

    public app.settings3.OverwritePolicy overwritePolicySetting() {
        return loadFileOverwrite();
    }

    public app.settings3.ConfirmMode getFileStartup() {
        return getStartupMode();
    }

    public app.settings3.LayoutMode getHistoryDbUse() {
        return getHistoryDb();
    }

    // The image effects of the thumbnails follow the image viewer's effect settings.
    public boolean getCutSpace() {
        return isCutSpace();
    }

    public boolean getAutoCrop() {
        return isAutoCropUsed();
    }

    public boolean getEffectInvert() {
        return isInvertImage();
    }

    public boolean getEffectGray() {
        return isGrayImageEffect();
    }

    public boolean getEffectSepia() {
        return loadSepiaEffect();
    }

    public boolean getEffectSharp() {
        return loadSharpEffect();
    }

    public boolean getEffectBold() {
        return isBoldEffectImage();
    }

    public boolean getEffectBoldMore() {
        return isBoldMoreEffectImage();
    }

    public boolean getEffectDark() {
        return isDarkEffectImage();
    }

    public boolean getEffectDarkMore() {
        return isDarkEffect();
    }

    public boolean getEffectGamma() {
        return isGammaEffect();
    }

    public int getViewRotateAngle() {
        return getRotate();
    }

    public com.alvario.easyview.ezview.ViewOption.ScaleUnit getScrollOverlapUnit() {
        return getPageMoveMarginType();
    }

    public com.alvario.easyview.ezview.ViewOption.ScaleUnit getScaleUnit() {
        return readEnum("App", "Scale.Unit", com.alvario.easyview.ezview.ViewOption.ScaleUnit.values()[0]);
    }

    public void setScaleUnit(com.alvario.easyview.ezview.ViewOption.ScaleUnit unit) {
        writeEnum("App", "Scale.Unit", unit);
    }

    /** The list settings per tab use the keys the viewer base keeps: no suffix for the files. */
    private static String tabSuffix(app.settings3.TabMenu tab) {
        if (tab == null) {
            return "";
        }
        switch (tab) {
            case MENU_TAB_HISTORY:
                return ".History";
            case MENU_TAB_FAVOR:
                return ".Favorites";
            case MENU_TAB_BOOKMARK:
                return ".Bookmark";
            default:
                return "";
        }
    }

    public FontSize getGridSize(app.settings3.TabMenu tab) {
        return FontSize.fromString(getFileStore2().getString("App", "File.Icon.Size" + tabSuffix(tab), Max.name()));
    }

    public void setGridSize(app.settings3.TabMenu tab, FontSize size) {
        getFileStore2().putString("App", "File.Icon.Size" + tabSuffix(tab), size.name());
    }

    /** Grid cell widths of 10 or less mean "automatic" and are kept as 0. */
    public int getGridItemWidth(app.settings3.TabMenu tab) {
        int value = getFileStore2().getInt("App", "File.Grid.Size" + tabSuffix(tab), 0);
        return value <= 10 ? 0 : value;
    }

    public void setGridItemWidth(app.settings3.TabMenu tab, int width) {
        getFileStore2().putInt("App", "File.Grid.Size" + tabSuffix(tab), width <= 10 ? 0 : width);
    }

    public String getFavorKey(String category) {
        return category == null ? "" : normalizeKey(category);
    }

    // ---------------------------------------------------------------------------------------
    // Per-book view overrides (page mode and direction), kept under the book's key
    // ---------------------------------------------------------------------------------------

    private static final String OVERRIDES = "ViewStyle";

    public void saveViewStyle(Context context, String path, app.settings3.CustomValue value) {
        if (path == null || path.isEmpty() || value == null) {
            return;
        }
        getFileStore2().putString(OVERRIDES, normalizeKey(path), value.toString());
    }

    public void neighborFile(Context context, String key, PageViewMode mode, ViewDirection direction) {
        if (key == null || key.isEmpty()) {
            return;
        }
        getFileStore2().putString(OVERRIDES, normalizeKey(key), new app.settings3.CustomValue(mode, direction).toString());
    }

    public boolean hasOverride(Context context, String key) {
        return key != null && !getFileStore2().getString(OVERRIDES, normalizeKey(key), "").isEmpty();
    }

    public void clearOverride(Context context, String key) {
        if (key != null) {
            getFileStore2().putString(OVERRIDES, normalizeKey(key), "");
        }
    }

    /** The stored override for the key, or the current settings when there is none. */
    public app.settings3.CustomValue loadCustomValue(Context context, String key) {
        String stored = key == null ? "" : getFileStore2().getString(OVERRIDES, normalizeKey(key), "");
        return app.settings3.CustomValue.parse(stored);
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarks set from the file list
    // ---------------------------------------------------------------------------------------

    public boolean markBookmark(Context context, String path, boolean save) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        getFileOpener().addWithLock(context, path, ViewUtils.getFileName(path), true);
        if (save) {
            getFileOpener().saveAll(context);
        }
        return true;
    }

    /** Bookmarks the folder that holds the file. */
    public boolean markFolderBookmark(Context context, String path, boolean save) {
        return markBookmark(context, ViewUtils.getParentPath(path), save);
    }

    public boolean unmarkBookmark(Context context, String path, boolean save) {
        return removeBookmarkFile(context, path, save);
    }

    // ---------------------------------------------------------------------------------------
    // Screens: window, theme, language and lifecycle
    // ---------------------------------------------------------------------------------------

    private Activity textActivity = null;
    private app.remote.IntentLauncher browseResult = null;
    private long lastActiveTime = 0L;

    public void setCurrentActivity(Activity activity) {
        textActivity = activity;
    }

    public Activity getViewTextActivity() {
        return textActivity;
    }

    /** The launcher the options screens start their sub-screens (and get results) with. */
    public app.remote.IntentLauncher getBrowseResult() {
        return browseResult;
    }

    public void ensureBrowseResult(AppCompatActivity activity) {
        if (activity != null) {
            browseResult = new app.remote.IntentLauncher(activity);
        }
    }

    /** Notes user activity, for the idle checks (screen dimming, auto close). */
    public void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    public void markActive(Context context) {
        markActive();
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void applyKeepScreenOn(Activity activity) {
        if (activity == null) {
            return;
        }
        if (getKeepScreen() > 0) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Screens are kept out of screenshots and the recent-apps preview while a passcode is set. */
    public void applyPrivacySettings(Activity activity, boolean force) {
        if (activity == null) {
            return;
        }
        boolean secure = force || !getPassCode(activity).isEmpty();
        if (secure) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void applyActivityFlags(Activity activity, boolean secure) {
        applyKeepScreenOn(activity);
        applyPrivacySettings(activity, secure);
    }

    /** Sets the saved theme on a screen before its views are made. */
    public void applyWindowStyle(Activity activity, android.view.ViewGroup root, Object unused, app.settings3.ColorMode mode) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
        }
    }

    public void applyScreenOptions(Activity activity, android.view.ViewGroup root, boolean keep) {
        if (activity != null) {
            applyFullscreen(activity, getFullScreen(), keep);
            applyKeepScreenOn(activity);
        }
    }

    public void applyScreenMode(Activity activity, app.settings3.ViewMode mode, boolean keep) {
        if (activity != null) {
            applyFullscreen(activity, mode, keep);
        }
    }

    public void applyScreenMode(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock,
                                app.settings3.ColorMode mode, boolean keep, boolean secure) {
        applyScreenMode(activity, getFullScreen(), keep);
        applyActivityFlags(activity, secure);
    }

    public void applyDisplaySettings(Activity activity) {
        if (activity != null) {
            readScreenBrightness(activity);
            applyKeepScreenOn(activity);
        }
    }

    /** Applies the language chosen in the settings ("" for the device's) to the screen. */
    public void applyLanguage(Activity activity) {
        if (activity == null) {
            return;
        }
        String code = getFileStore2().getString("App", "App.Language", "");
        Locale locale = code.isEmpty() ? Locale.getDefault() : new Locale(code);
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public String getLanguageName(Context context, String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        Locale locale = Locale.forLanguageTag(code);
        return locale.getDisplayName(locale);
    }

    public void updateConfiguration(Activity activity) {
        applyLanguage(activity);
    }

    public String getLocalString(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    /** The tint of toolbar icons in the theme in use. */
    public int getIconColor(Context context) {
        return context.getColor(ThemeHelper.isNightMode(context) ? R.color.dark_text_icon : R.color.app_icon_tint);
    }

    public int getThemeModeValue(Context context) {
        return getTheme(context).getId();
    }

    /** True when the theme changed since the screen last applied it. */
    public boolean needsStyleUpdate(Context context) {
        return !getAppThemeName(context).equalsIgnoreCase(ThemeHelper.getCurrentTheme());
    }

    public boolean useAltBackground(Context context) {
        return ThemeHelper.isNightMode(context);
    }

    public boolean useHighContrast(Context context) {
        return getTheme(context) == ThemeMode.BLACK;
    }

    public boolean useAlternateIcons(Context context) {
        return ThemeHelper.isNightMode(context);
    }

    public boolean useCustomStyle(Context context) {
        return !ThemeHelper.isNightMode(context);
    }

    /** Round corners on the lists, except in the full-screen modes. */
    public boolean useRoundedCorners(Context context) {
        return getFullScreen() == app.settings3.ViewMode.NORMAL;
    }

    public void loadSettings(Context context) {
        loadConfig(context);
    }

    public void handleRestart(Activity activity) {
        refreshIfExpired(activity);
    }

    public void handleStop(Context context) {
        saveState(context);
    }

    public void onActivityStarted(Activity activity) {
        prepareActivity(activity);
    }

    public void onActivityRestart(Activity activity) {
        refreshIfExpired(activity);
    }

    public void onActivityStopped(Context context) {
        saveState(context);
    }

    public void onResumeHook(Activity activity) {
        prepareActivity(activity);
        markActive();
    }

    public void detachActivity(Activity activity) {
        if (activity == textActivity) {
            textActivity = null;
        }
    }

    public void releaseResources() {
        PreviewCache.clear();
    }

    public void notifySettingsChanged() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            saveState(context);
        }
    }

    /** No purchase can be made in this build: the edition flags are read again, unpaid. */
    public void updatePurchaseState(Activity activity) {
        refreshAppFlags(activity);
    }

    public void onBannerClick(Activity activity) {
        saveBannerViewDate(activity);
    }

    /** The notification channel of the read-aloud service, made when missing. */
    public String getNotificationChannelId(Context context) {
        String id = "tts_playback";
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        if (manager != null && manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(new android.app.NotificationChannel(id,
                    ViewUtils.getResString(context, R.string.tts_channel_name), android.app.NotificationManager.IMPORTANCE_LOW));
        }
        return id;
    }

    // ---------------------------------------------------------------------------------------
    // File list refreshes
    // ---------------------------------------------------------------------------------------

    public void beginReload() {
        TabRefreshState.requestFileReload();
    }

    public void clearListCache() {
        PreviewCache.clear();
    }

    public void prepareUpdate() {
        BookmarkManager.clearCache();
    }

    public void prepareOpen(Context context) {
        PreviewCache.clear();
    }

    public void refreshAll2(Context context) {
        reloadAllLists(context);
    }

    public void refreshScreen(Activity activity, Object unused, Object unused2, boolean reload) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
        }
        if (reload) {
            TabRefreshState.requestHistoryAndFileReload();
        }
    }

    /** Runs the follow-up once reading the storage is allowed, asking for the permission first. */
    public void requestAccess(Activity activity, Object unused, Runnable granted) {
        if (activity == null) {
            return;
        }
        String permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) {
                granted.run();
            }
        } else {
            activity.requestPermissions(new String[]{permission}, 0);
        }
    }

    /** Asks the user to pick the folder (SD card) the app may write to. */
    public void requestStorageAccess(Activity activity, String path) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0);
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Readers (text and image viewers)
    // ---------------------------------------------------------------------------------------

    /** Viewer bookkeeping the readers set and read. */
    public boolean restored = false;
    public boolean startupDone = false;
    public boolean viewerClosed = false;
    public long lastInteraction = 0L;
    public BookEntry lastEntry = null;
    public BookEntry lastViewedEntry = null;
    public String progressText = "";
    public final android.graphics.Point screenSize = new android.graphics.Point();

    /** Adds the file to the reading history and saves the history. */
    public boolean addRecentFile(Context context, String path) {
        return getFileList().addPath(context, path, false, false, false, true, false);
    }

    public boolean addRecentFile(Context context, String path, boolean missingCheck, boolean sameVolume, boolean updateSize) {
        return getFileList().addPath(context, path, missingCheck, sameVolume, updateSize, true, false);
    }

    public boolean rememberFile(Context context, String path) {
        return addRecentFile(context, path);
    }

    public boolean saveFileState(Context context, String path, boolean missingCheck, boolean sameVolume, boolean updateSize) {
        return addRecentFile(context, path, missingCheck, sameVolume, updateSize);
    }

    public boolean saveReadState(Context context, String path, boolean missingCheck, boolean sameVolume, boolean updateSize, boolean thumb) {
        return getFileList().addPath(context, path, missingCheck, sameVolume, updateSize, true, thumb);
    }

    public boolean removeRecentFile(Context context, String path) {
        return removeFromRecent(context, path, true);
    }

    public boolean removeRecentFile(Context context, String path, boolean save) {
        return removeFromRecent(context, path, save);
    }

    /** Drops the bookmarks of a file (and, with favourites, its favourite entry). */
    public void removeFileMarks(Context context, String path, boolean visible, boolean favourites) {
        getFileOpener().removeByPathLocked(context, path, true);
        if (favourites) {
            removeFromFavorites(context, path, visible, true);
        }
    }

    public void clearLastBook(Context context) {
        getFileList().clearLastFile(context);
    }

    public void clearOpenState(Context context) {
        getFileList().setCurrentPath("");
    }

    public String resolveFilePath(Context context, String path) {
        return StoragePaths.resolveAbsolute(context, path);
    }

    public List<BookEntry> listFolder(Context context, String folder, boolean foldersToo) {
        return loadSiblingList(context, folder, foldersToo ? FileOps.EntryKind.BOTH : FileOps.EntryKind.FILE);
    }

    /** Deletes the files of the folder (and its subfolders when asked); returns the bytes freed. */
    public long clearCacheFolder(Context context, String folder, boolean recursive) {
        return deleteChildren(new File(folder == null ? "" : folder), recursive);
    }

    private static long deleteChildren(File dir, boolean recursive) {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0L;
        }
        long freed = 0L;
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    freed += deleteChildren(child, true);
                    child.delete();
                }
            } else {
                long size = child.length();
                if (child.delete()) {
                    freed += size;
                }
            }
        }
        return freed;
    }

    public void registerViewer(Activity activity) {
        setCurrentActivity(activity);
    }

    public void stopViewers(Context context) {
        if (textActivity != null && !textActivity.isFinishing()) {
            textActivity.finish();
        }
        textActivity = null;
    }

    public void resetViewer() {
        viewerClosed = false;
        restored = false;
    }

    public void clearViewer(app.settings3.ColorMode mode) {
        viewerClosed = true;
    }

    public void clearViewState() {
        lastEntry = null;
        lastViewedEntry = null;
    }

    public void resetViewState() {
        clearViewState();
        restored = false;
    }

    public void saveViewState(Context context) {
        saveState(context);
    }

    public void flushState(Context context) {
        saveState(context);
    }

    public void saveFontSettings(Context context) {
        saveState(context);
    }

    public void reloadState(Context context) {
        loadConfig(context);
    }

    public void reloadSettings(Context context) {
        loadConfig(context);
    }

    public void reloadTheme() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            ThemeHelper.setCurrentTheme(getAppThemeName(context));
        }
    }

    public void resetFlags() {
        startupDone = false;
        restored = false;
    }

    public void resetPending() {
        progressText = "";
    }

    public void prepareRestore(Activity activity) {
        restored = false;
    }

    public void restoreUi(Activity activity) {
        restored = true;
        if (activity != null) {
            applyScreenOptions(activity, null, true);
        }
    }

    public void resetIdleTimer() {
        markActive();
    }

    public void setHandler(Handler handler) {
        loadText(handler);
    }

    public void runAsync(Runnable task) {
        if (task != null) {
            new Thread(task).start();
        }
    }

    public boolean postWorkMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean sendToMain(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean postMessageDelayed(int what, long delayMs) {
        return postMessage(what, null, delayMs);
    }

    public boolean handleMessageWithStats(Context context, app.settings3.AppMessage message) {
        return MessageDispatcher.handleMessage(context, android.os.Message.obtain(null, message.getValue()), message);
    }

    public void applyActivityTheme(Activity activity) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
        }
    }

    public void applyBrightness(Activity activity) {
        applyDisplaySettings(activity);
    }

    public void applyInfoText(Activity activity, String title) {
        if (activity != null && title != null) {
            activity.setTitle(title);
        }
    }

    public void applyScreenOrientation(Activity activity, int orientation, boolean force) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public void applyScreenSettings(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock,
                                    app.settings3.ColorMode mode, boolean keep, boolean secure) {
        applyScreenMode(activity, root, wakeLock, mode, keep, secure);
    }

    public void applyWindowSettings(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock,
                                    app.settings3.ColorMode mode, boolean keep, boolean secure) {
        applyScreenMode(activity, root, wakeLock, mode, keep, secure);
    }

    /** Keeps the screen on while the reading started less than the keep-screen time ago. */
    public void applyScreenTimeout(Activity activity, long lastTimestamp) {
        if (activity == null) {
            return;
        }
        long keepMs = getKeepScreen() * 60000L;
        boolean keep = keepMs > 0 && System.currentTimeMillis() - lastTimestamp < keepMs;
        if (keep) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void scheduleScreenDim(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock) {
        updateKeepScreen(activity, root, wakeLock);
    }

    public void updateScreenTimeout(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock) {
        updateKeepScreen(activity, root, wakeLock);
    }

    public void applyWakeLock(Activity activity, android.view.ViewGroup root, android.os.PowerManager.WakeLock wakeLock) {
        updateKeepScreen(activity, root, wakeLock);
    }

    public void keepScreenOn(Activity activity) {
        applyKeepScreenOn(activity);
    }

    public void applyStatusBar(Activity activity) {
        if (activity != null) {
            applyFullscreen(activity, getFullScreen(), true);
        }
    }

    public void applyWindowInsets(Activity activity) {
        applyStatusBar(activity);
    }

    public void onFullscreenChanged(Activity activity, boolean keep) {
        if (activity != null) {
            applyFullscreen(activity, getFullScreen(), keep);
        }
    }

    public void applyViewFlags(Activity activity) {
        applyActivityFlags(activity, false);
    }

    /** Shows the title over a bar in the given colour ("#RRGGBB"; an empty colour keeps the theme's). */
    public void applyTitleBarColors(Activity activity, String title, String backColor) {
        if (activity == null) {
            return;
        }
        applyInfoText(activity, title);
        try {
            if (backColor != null && !backColor.isEmpty()) {
                activity.getWindow().setStatusBarColor(android.graphics.Color.parseColor(backColor));
            }
        } catch (Exception ignored) {
        }
    }

    public int getHeaderHeight(Context context) {
        return AppUtils.getStatusBarHeight(context);
    }

    public int getStatusBarHeight() {
        Context context = ContextHolder.getContext();
        return context == null ? 0 : AppUtils.getStatusBarHeight(context);
    }

    public void updateLocale(Context context) {
        if (context instanceof Activity) {
            applyLanguage((Activity) context);
        }
    }

    public void goHomeScreen(Activity activity) {
        if (activity != null) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(home);
        }
    }

    public void exitApp(Activity activity) {
        if (activity != null) {
            saveState(activity);
            activity.finishAffinity();
        }
    }

    /** Opens a file in the text viewer. */
    public void showText(Activity activity, String path, Object unused) {
        openViewer(activity, com.alvario.easyview.actViewText.class, path);
    }

    /** Opens an image (or an image book) in the image viewer. */
    public void openImageFile(Activity activity, String path, Object unused) {
        openViewer(activity, com.alvario.easyview.actViewImage.class, path);
    }

    private static void openViewer(Activity activity, Class<?> viewer, String path) {
        if (activity == null || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, viewer);
        intent.putExtra("file", path);
        activity.startActivity(intent);
    }

    public void cancelDownload(Activity activity) {
        MessageDispatcher.hideProgress();
    }

    /** Ends the read-aloud service (its notification goes with it). */
    public void stopTtsService(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, com.alvario.easyview.service.ttsService.class));
        }
    }

    public void cancelTtsNotification(Context context) {
        stopTtsService(context);
    }

    public void releaseTts(Context context) {
        TtsController.stopSpeaking(context);
    }

    /** Asks before the speech engine is restarted; the restart runs on OK. */
    public void confirmEngineRestart(AppCompatActivity activity, final Runnable restart) {
        androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setMessage(R.string.tts_restart_confirm)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    if (restart != null) {
                        restart.run();
                    }
                })
                .setNegativeButton(R.string.app_cancel, null);
        ThemeHelper.showBuilderDialog(activity, builder);
    }

    /** Closes the reader when its sleep timer has run out since the last user action. */
    public void checkSleepTimer(Activity activity) {
        long minutes = sleepMinutes(getAutoCloseMode());
        if (activity == null || minutes <= 0 || lastActiveTime <= 0) {
            return;
        }
        if (System.currentTimeMillis() - lastActiveTime >= minutes * 60000L) {
            activity.finish();
        }
    }

    public void showSleepTimerEnd(Activity activity, long startTime) {
        long minutes = sleepMinutes(getAutoCloseMode());
        if (activity == null || minutes <= 0) {
            return;
        }
        String end = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new java.util.Date(startTime + minutes * 60000L));
        MessageDispatcher.showLevelText(activity.getApplicationContext(), app.settings3.LogLevel.SYSTEM,
                ViewUtils.getResString(activity, R.string.sleep_timer_end) + " " + end);
    }

    private static long sleepMinutes(app.settings3.SleepTimer timer) {
        if (timer == null) {
            return 0;
        }
        switch (timer) {
            case MIN_5:
                return 5;
            case MIN_10:
                return 10;
            case MIN_20:
                return 20;
            case MIN_30:
                return 30;
            case MIN_60:
                return 60;
            case MIN_120:
                return 120;
            default:
                return 0;
        }
    }

    /** "12%" for 12 of 100; the suffix follows the number. */
    public String formatPercent(int value, int total, String suffix) {
        int percent = total <= 0 ? 0 : (int) (100L * value / total);
        return percent + (suffix == null ? "" : suffix);
    }

    public void showPageInfo(Activity activity, int page, int pageCount, int position, int length) {
        updatePageInfo(activity, page, pageCount, position, length);
    }

    /** Shows "page / pages" as the screen's subtitle (its title for accessibility). */
    public void updatePageInfo(Activity activity, int page, int pageCount, int position, int length) {
        if (activity != null && pageCount > 0) {
            activity.setTitle(String.format(Locale.getDefault(), "%d / %d", page, pageCount));
        }
    }

    // Mouse buttons and keys of the readers
    public app.reader.options.KeyAction getBackAction() {
        return loadBackMouseButton();
    }

    public app.reader.options.KeyAction getForwardAction() {
        return loadForwardMouseButton();
    }

    public app.reader.options.KeyAction getLeftClickAction() {
        return loadLeftMouseButton();
    }

    public app.reader.options.KeyAction getMiddleClickAction() {
        return loadMiddleMouseButton();
    }

    public app.reader.options.KeyAction getRightClickAction() {
        return loadRightMouseButton();
    }

    public app.reader.options.KeyAction getForwardKeyAction() {
        return loadForwardMouseButton();
    }

    public app.reader.options.KeyAction getLeftKeyAction() {
        return loadLeftMouseButton();
    }

    public app.reader.options.KeyAction getMiddleKeyAction() {
        return loadMiddleMouseButton();
    }

    public app.reader.options.KeyAction getRightKeyAction() {
        return loadRightMouseButton();
    }

    public app.reader.options.PageAction getTouchAction(app.settings3.ColorMode mode, app.reader.options.TapType tap, int x, int y, android.view.MotionEvent event) {
        return handleTouch(mode, tap, x, y, event);
    }

    public boolean useThemeBackImage() {
        return isAppThemeImageView();
    }

    public boolean useThemeBackText() {
        return isTextViewThemeEnabled();
    }

    public int getSpeakDelay() {
        return getTtsDelayTime();
    }

    public String getDefaultLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------

    public String backupPath = "";
    public String backupLocalPath = "";
    public String lastFolderPath = "";
    public String lastOpenedPath = "";
    public String pendingPath = "";

    public void setMessageHandler(Handler handler) {
        setMainHandler(handler);
    }

    /** Writes a full copy of the settings to the backup file in the app's files folder. */
    public boolean backupSettings(Context context, boolean allFiles, boolean quiet) {
        backupLocalPath = ViewUtils.joinPath(StoragePaths.getFilesDirPath(context), "easyview_backup.ezvcfg");
        backupPath = backupLocalPath;
        return tryOpenFile(context, backupLocalPath);
    }

    /** The backup files kept in the app's files folder, newest first. */
    public List<File> listBackupFiles(Context context) {
        List<File> result = new ArrayList<>();
        File[] files = new File(StoragePaths.getFilesDirPath(context)).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".ezvcfg")) {
                    result.add(f);
                }
            }
        }
        java.util.Collections.sort(result, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        return result;
    }

    public void clearHistory(Context context) {
        getFileList().clear2();
        getFileList().persistAll(context);
    }

    public boolean deleteHistoryItem(Context context, String path) {
        return removeFromRecent(context, path, true);
    }

    public boolean deleteBookmark(Context context, String path, boolean save) {
        return removeBookmarkFile(context, path, save);
    }

    public boolean removeBookmarksFor(Context context, String path) {
        return removeBookmarkFile(context, path, true);
    }

    /** Removes the bookmarks of every book under the folder (or with the key). */
    public boolean clearBookmarksIn(Context context, String key, boolean save) {
        boolean removed = false;
        for (Object item : new ArrayList<>(getFileOpener().getItems())) {
            BookEntry entry = (BookEntry) item;
            if (entry != null && ViewUtils.isUnderPath(entry.getFirstSegment(), key)) {
                removed |= getFileOpener().removeByPathLocked(context, entry.toString(), true);
            }
        }
        if (removed && save) {
            getFileOpener().saveAll(context);
        }
        return removed;
    }

    public List loadBookmarks(Context context, String key, app.catalog.SortField sort) {
        return getFileOpener().getBookmarks(context, key, sort);
    }

    public void sortBookmarks(Context context, List<BookEntry> items, app.catalog.SortField sort) {
        getFileOpener().sortBookmarks(context, items, sort);
    }

    public void refreshHistory(Context context) {
        TabRefreshState.requestHistoryAndFileReload();
    }

    public void refreshFavorites(Context context) {
        TabRefreshState.requestFavorReload();
    }

    public void refreshBookmarks(Context context) {
        TabRefreshState.requestBookmarkReload();
    }

    public void rebuildHistory(Context context) {
        getFileList().reload(context);
        refreshHistory(context);
    }

    public void rebuildFavorites(Context context) {
        getFileStore().importCategories(context);
        refreshFavorites(context);
    }

    public void rebuildFiles(Context context) {
        TabRefreshState.requestFileReload();
    }

    /** The distinct folders of the books in the history, most recent first. */
    public List<String> getHistoryList(Context context, boolean foldersOnly) {
        List<String> result = new ArrayList<>();
        for (Object item : getFileList().getItems()) {
            BookEntry entry = (BookEntry) item;
            if (entry == null) {
                continue;
            }
            String path = foldersOnly ? ViewUtils.getParentPath(entry.getFirstSegment()) : entry.getFirstSegment();
            if (!path.isEmpty() && !result.contains(path)) {
                result.add(path);
            }
        }
        return result;
    }

    /** A pinned file is one kept in the favourites. */
    public boolean isPinned(Context context, String path) {
        return isFavorite(context, path);
    }

    public void setPinned(Context context, String path, boolean pinned) {
        if (pinned) {
            if (!isFavorite(context, path)) {
                getFileStore().addFavor(context, path, true, true);
            }
        } else {
            removeFromFavorites(context, path, true, true);
        }
    }

    // Progress of copies, downloads and other work: one wait message at a time.
    public void showCopyProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void updateCopyProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void closeCopyProgress(Context context) {
        MessageDispatcher.hideProgress();
    }

    public void showDownloadProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void showDownloadProgress(Context context, String name, long total) {
        showWaitMessage(context, R.string.txt_wait_download, true, 0);
    }

    public void updateDownloadProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void updateDownloadProgress(Context context, String name, long done, long total) {
        if (context != null && total > 0) {
            app.remote.ErrorLogger.show(context, getMainHandler(), name + " " + formatPercent((int) Math.min(done, Integer.MAX_VALUE),
                    (int) Math.min(total, Integer.MAX_VALUE), "%"), true);
        }
    }

    public void closeDownloadProgress(Context context) {
        MessageDispatcher.hideProgress();
    }

    public void hideDownloadProgress() {
        MessageDispatcher.hideProgress();
    }

    public void showWorkProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void updateWorkProgress(AppCompatActivity activity) {
        showLongToast(activity);
    }

    public void closeWorkProgress(Context context) {
        MessageDispatcher.hideProgress();
    }

    public void dismissDialogs(Context context) {
        MessageDispatcher.hideProgress();
    }

    public void resetWorkState() {
        MessageDispatcher.hideProgress();
    }

    public void showFileNotFound(Context context, app.settings3.AppMessage message) {
        showMessage(context, message, 0);
    }

    public boolean sendMessageDelayed(app.settings3.AppMessage message, int delayMs, String... args) {
        return postMessage(message.getValue(), null, delayMs, args);
    }

    // Lists and profiles
    /** Index of the text in the list (items compared by their text, ignoring case), or -1. */
    public int findIndex(List items, String text) {
        if (items == null || text == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item != null && item.toString().equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfEntry(List items, String text) {
        return findIndex(items, text);
    }

    public int indexOfApp(List items, String packageName) {
        return findIndex(items, packageName);
    }

    public RemoteProfile findProfile(String name) {
        return findBookByName(name);
    }

    public RemoteProfile getProfile(String name) {
        return findBookByName(name);
    }

    public RemoteProfile getProfile(Context context, String path) {
        return getDirEntry(context, path);
    }

    public RemoteProfile loadProfile(Context context, String name) {
        return findBookByName(name);
    }

    public List<RemoteProfile> getProfiles() {
        return getEntries();
    }

    public void flushSettings() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            saveState(context);
        }
    }

    public String formatAppTitle(Context context, String text) {
        return expandTemplate(context, text);
    }

    public String formatLabel(Context context, String text) {
        return expandTemplate(context, text);
    }

    public String formatText(Context context, String text) {
        return expandTemplate(context, text);
    }

    public String localizeText(Context context, String text) {
        return expandTemplate(context, text);
    }

    public String getString(Context context, int resId) {
        return ViewUtils.getResString(context, resId);
    }

    public String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** A file of the app's cache folder. */
    public String getCachePath(Context context, String name) {
        return ViewUtils.joinPath(app.cache.CachePaths.getCacheDirPath(context), name);
    }

    /** One of the app's own data files (".text_galmuri…"), in the files folder. */
    public String getFilePath(Context context, String name) {
        return getSystemFile(name);
    }

    public String getDisplayName(String path) {
        return path == null ? "" : ViewUtils.getFileName(path);
    }

    public String getPrefString(Context context, String key) {
        return getFileStore2().getPrefString(key, "");
    }

    public void putPrefString(Context context, String key, String value) {
        getFileStore2().saveToPrefs(key, value == null ? "" : value);
    }

    /** The preset of the title-list rules the dialogs edit and the extractor reads. */
    public app.settings3.ArrangePreset getSettings() {
        return getTitleListPreset();
    }

    public String getHomeDir() {
        Context context = ContextHolder.getContext();
        return context == null ? "" : StoragePaths.getInternalRootPath(context);
    }

    public String getInternalRoot() {
        return getHomeDir();
    }

    public String getSdCardRoot(Context context) {
        return StoragePaths.resolveSpecialPath(context, "#EXT_SD");
    }

    public String getVolumeId(Context context, String path) {
        return StoragePaths.getVolumeIdForPath(context, path);
    }

    public boolean hasAccessFor(Context context, String path, String unused) {
        return path != null && new File(StoragePaths.resolveAbsolute(context, path)).canRead();
    }

    public boolean hasStorageAccess(Context context, String path, String unused) {
        return hasAccessFor(context, path, unused);
    }

    // Touch actions
    /** Stores the action of one cell of the tap grid, under the key getTapAction reads. */
    public void setTapAction(app.settings3.ColorMode target, app.reader.options.TapType tap, int x, int y, app.reader.options.PageAction action) {
        String name = tap == app.reader.options.TapType.DOUBLE_TAP ? "Touch.Double"
                : tap == app.reader.options.TapType.LONG_PRESS ? "Touch.Long" : "Touch";
        String section = target == app.settings3.ColorMode.IMAGE ? "ImageView" : "TextView";
        getFileStore2().putString(section, String.format(Locale.getDefault(), "%s.%d_%d", name, x, y), action.name());
    }

    public app.reader.options.PageAction resolveAction(app.settings3.ColorMode mode, app.reader.options.TouchCorner corner) {
        return getCornerAction(mode, corner);
    }

    public void saveAction(app.settings3.ColorMode mode, app.reader.options.TouchCorner corner, app.reader.options.PageAction action) {
        setButtonActionFor(mode, corner, action);
    }

    // Screens opened from dialogs
    public void openAppInfo(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void openRating(Context context) {
        openLink(context, "market://details?id=" + context.getPackageName(), true);
    }

    public void openSettings(Context context) {
        openViewOptions(context);
    }

    public void restartReader(Activity activity) {
        if (activity != null) {
            activity.recreate();
        }
    }

    public void refreshWindow(Activity activity) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
            applyScreenOptions(activity, null, true);
        }
    }

    public void refreshTheme(Activity activity) {
        reloadTheme();
        refreshWindow(activity);
    }

    public void applyPasswordSettings(Activity activity) {
        applyPrivacySettings(activity, false);
    }

    public String readStoredPassword(Context context) {
        return getPassCode(context);
    }

    /** Resets the ad state with energy: 1500 points buy the reward period. */
    public long spendRewardPoints(AppCompatActivity activity, int amount) {
        long left = useRewardPoints(activity, amount);
        if (left >= 0) {
            applyReward(activity);
        }
        return left;
    }

    public void resetAds(AppCompatActivity activity) {
        applyReward(activity);
    }

    /** The cache database of the storages (list caches, remote file ids). */
    public CacheManager getCacheDb() {
        return getBookManager();
    }

    /** The runtime-permission launcher the main screen registers when it starts; null before. */
    public app.remote.PermissionLauncher permissionLauncher = null;

    public app.remote.PermissionLauncher getPermissionLauncher() {
        return permissionLauncher;
    }

    // ---------------------------------------------------------------------------------------
    // Settings dialogs, under the names they call
    // ---------------------------------------------------------------------------------------

    public app.settings3.HideMode getHideMode() {
        return getFileIconType();
    }

    public void setHideMode(app.settings3.HideMode mode) {
        setFileIconType(mode);
    }

    public app.settings3.FolderScope getFolderScope() {
        return getFolderIconType2();
    }

    public void setFolderScope(app.settings3.FolderScope scope) {
        getFileStore2().putString("App", "File.Icon.Folder", scope.name());
        FolderIconSettings.setFolderScope(scope);
    }

    public app.settings3.ImageFitMode getImageFitMode() {
        return getIconScale();
    }

    public void setImageFitMode(app.settings3.ImageFitMode mode) {
        setFileIconScale(mode);
    }

    public app.settings3.Source getCloudSource() {
        return getBackupUploadMode();
    }

    public void setCloudSource(app.settings3.Source source) {
        setBackupUploadMode(source);
    }

    public String getCloudFolder() {
        return getSyncFolder();
    }

    public app.settings3.AutoSaveMode getAutoSaveMode() {
        return getSyncAutoSaveMode();
    }

    public app.settings3.FileFinishAction getFileFinishAction() {
        return getFinishAction();
    }

    public void setTtsColor(String color) {
        setTtsTextColor(color);
    }

    public void setTtsVoiceLanguage(String language) {
        setTtsReadLang(language);
    }

    public int getTtsVolume() {
        return getFileStore2().getInt("TextView", "TTS.Volume", 100);
    }

    public void setTtsVolume(int volume) {
        getFileStore2().putInt("TextView", "TTS.Volume", volume);
    }

    public int getSpeakVolume() {
        return getTtsVolume();
    }

    public app.settings3.ColorIndex getTtsVoice() {
        return readEnum("TextView", "TTS.Voice", app.settings3.ColorIndex.values()[0]);
    }

    public void setTtsVoice(app.settings3.ColorIndex voice) {
        writeEnum("TextView", "TTS.Voice", voice);
    }

    public app.settings3.QualityLevel getTtsSpeechStyle() {
        return readEnum("TextView", "TTS.Speech.Style", app.settings3.QualityLevel.values()[0]);
    }

    public void setTtsSpeechStyle(app.settings3.QualityLevel style) {
        writeEnum("TextView", "TTS.Speech.Style", style);
    }

    public app.reader.options.HanjaMode getTtsPitchOption() {
        return getTtsIgnore();
    }

    public void setTtsPitchOption(app.reader.options.HanjaMode mode) {
        setTtsSpecIgnore(mode);
    }

    public String getLastImagePath() {
        return getFileStore2().getString("ImageView", "Last.Image.Path", "");
    }

    // Switches of the options dialogs, each its own stored setting.
    public boolean isOptionsFlagOne() {
        return getFileStore2().getBoolean("App", "Options.Flag.One", false);
    }

    public void setOptionsFlagOne(boolean value) {
        getFileStore2().putBoolean("App", "Options.Flag.One", value);
    }

    public boolean isOptionsFlagTwo() {
        return getFileStore2().getBoolean("App", "Options.Flag.Two", false);
    }

    public void setOptionsFlagTwo(boolean value) {
        getFileStore2().putBoolean("App", "Options.Flag.Two", value);
    }

    public boolean isOptionsFlagThree() {
        return getFileStore2().getBoolean("App", "Options.Flag.Three", false);
    }

    public void setOptionsFlagThree(boolean value) {
        getFileStore2().putBoolean("App", "Options.Flag.Three", value);
    }

    public boolean isPreferenceOptionOne() {
        return getFileStore2().getBoolean("App", "Preference.Option.One", false);
    }

    public void setPreferenceOptionOne(boolean value) {
        getFileStore2().putBoolean("App", "Preference.Option.One", value);
    }

    public boolean isPreferenceOptionTwo() {
        return getFileStore2().getBoolean("App", "Preference.Option.Two", false);
    }

    public void setPreferenceOptionTwo(boolean value) {
        getFileStore2().putBoolean("App", "Preference.Option.Two", value);
    }

    public boolean isPreferenceOptionThree() {
        return getFileStore2().getBoolean("App", "Preference.Option.Three", false);
    }

    public void setPreferenceOptionThree(boolean value) {
        getFileStore2().putBoolean("App", "Preference.Option.Three", value);
    }

    public boolean isPreferenceOptionFour() {
        return getFileStore2().getBoolean("App", "Preference.Option.Four", false);
    }

    public void setPreferenceOptionFour(boolean value) {
        getFileStore2().putBoolean("App", "Preference.Option.Four", value);
    }

    public boolean isPreferenceOptionFive() {
        return getFileStore2().getBoolean("App", "Preference.Option.Five", false);
    }

    public void setPreferenceOptionFive(boolean value) {
        getFileStore2().putBoolean("App", "Preference.Option.Five", value);
    }

    public void setSelectedProfileName(String name) {
        getFileStore2().putString("App", "Remote.Profile.Selected", name == null ? "" : name);
    }

    /** The layout (list or grid) of each file tab, under the key the viewer base keeps. */
    public com.alvario.easyview.recyclerview.LayoutMode getLayoutMode(app.settings3.TabMenu tab) {
        return com.alvario.easyview.recyclerview.LayoutMode.fromString(getFileStore2().getString("App", "File.List.Type" + tabSuffix(tab),
                com.alvario.easyview.recyclerview.LayoutMode.values()[0].name()));
    }

    public void setLayoutMode(app.settings3.TabMenu tab, com.alvario.easyview.recyclerview.LayoutMode mode) {
        getFileStore2().putString("App", "File.List.Type" + tabSuffix(tab), mode.name());
    }

    public boolean saveAutoScrollButton(boolean shown) {
        getFileStore2().putBoolean("TextView", "AutoScroll.control.button", shown);
        return shown;
    }

    public List<String> getVolumePaths(Context context, String path) {
        List<String> result = new ArrayList<>();
        result.add(StoragePaths.getInternalRootPath(context));
        String sd = StoragePaths.resolveSpecialPath(context, "#EXT_SD");
        if (sd != null && !sd.isEmpty() && !result.contains(sd)) {
            result.add(sd);
        }
        return result;
    }

    public List<String> listVolumePaths(Context context, String path) {
        return getVolumePaths(context, path);
    }

    // ---------------------------------------------------------------------------------------
    // Other forms of viewer-base members that the screens call
    // ---------------------------------------------------------------------------------------

    public boolean isLightTheme(Context context) {
        return !ThemeHelper.isNightMode(context);
    }

    public boolean isLightTheme(app.theme.ThemeStyle style) {
        return isLightTheme(ContextHolder.getContext(), style);
    }

    public boolean isFullScreen(Context context) {
        return isFullScreen();
    }

    public boolean removeHistory(Context context, String path, boolean save) {
        return removeFromRecent(context, path, save);
    }

    /** The settings changed on a panel take effect and are written. */
    public void applySettings() {
        notifySettingsChanged();
    }

    public void saveLastFile(Activity activity, String path) {
        saveLastFile(activity, path, 0);
    }

    public boolean saveLastFile(Context context, BookEntry entry) {
        return getFileList().setLastFile(context, entry, true, false, false);
    }

    public boolean saveHistory(Context context, BookEntry entry) {
        if (entry == null) {
            return false;
        }
        getFileList().replaceEntry(context, entry);
        return getFileList().persistAll(context);
    }

    public void applyOrientation(Activity activity) {
        applyOrientation(activity, app.settings3.ColorMode.TEXT);
    }

    /** The reader's text colour as a colour value (the theme's when none is set). */
    public int getTextColor(Context context) {
        try {
            return android.graphics.Color.parseColor(getTextColor());
        } catch (Exception e) {
            return getIconColor(context);
        }
    }

    public void showMessage(Context context, String text) {
        if (context != null) {
            MessageDispatcher.showLevelText(context.getApplicationContext(), app.settings3.LogLevel.SYSTEM, text);
        }
    }

    public void applyTheme(Activity activity, android.view.ViewGroup root, boolean recreate) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
        }
    }

    public boolean isAdsDisabled(Context context) {
        return isAdsDisabled();
    }

    /** Tells the user a task is done (the resource text). */
    public void postMessage(Context context, int resId, Object unused) {
        if (context != null) {
            MessageDispatcher.showLevelResource(context.getApplicationContext(), app.settings3.LogLevel.SYSTEM, resId);
        }
    }
}
