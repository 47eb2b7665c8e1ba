package app.viewer;

import app.charset.TextEncoding;
import app.catalog.SortField;
import app.settings3.ImageFitMode;
import app.settings3.FileFinishAction;
import app.settings3.ArrangePreset;
import app.remote.SettingsStore;
import app.remote.StorageType;
import app.text.KeyValueTable;
import app.settings3.AppMessage;
import app.catalog.SafFileUtils;
import app.catalog.FileValidator;
import android.os.Bundle;
import java.util.Map;
import java.util.HashMap;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import com.alvario.easyview.dialog.FileDialog;
import picker.PickerType;
import picker.DialogAdapter;
import app.settings3.NetworkDownMode;
import app.download.BackgroundTask;
import app.settings3.SelectionCallback;
import app.settings3.FileKind;
import app.prefs.PairList;
import app.catalog.FileType;
import android.net.Uri;
import app.settings3.ViewMode;
import app.settings3.TriggerType;
import app.settings3.ExitMode;
import app.settings3.CustomValue;
import app.settings3.AutoSaveMode;
import app.reader.options.KeyAction;
import app.reader.options.HanjaMode;
import app.reader.options.BackColorMode;
import android.content.pm.ShortcutManager;
import android.content.pm.ShortcutInfo;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.ezview.TEzViewText;
import app.settings3.ReaderAction;
import app.layout.Direction;
import android.widget.TextView;
import android.view.animation.AnimationUtils;
import android.view.ViewGroup;
import android.view.View;
import android.os.PowerManager;
import android.os.BatteryManager;
import android.graphics.Typeface;
import html.Alignment;
import com.alvario.easyview.ezview.ViewOption;
import com.alvario.easyview.dialog.NumberInputDialog;
import com.alvario.easyview.dialog.GestureDialog;
import app.browse.list.ItemViewHelper;
import app.prefs.KeyValueStore;
import app.decode.CacheConfig;
import app.settings3.ViewSettings;
import app.settings3.MenuScope;
import app.settings3.FileInfo;
import app.settings3.ColorMode;
import app.reader.options.TapType;
import app.reader.options.SelectionUnit;
import app.reader.options.ListIndexMapper;
import app.filelist.RefreshType;
import android.util.TypedValue;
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

    /** The edition named by the app's edition resource, as refreshAppFlags reads it. */
    public boolean isProEdition() {
        return app.settings3.AppEdition.fromName(ViewUtils.getResString(ContextHolder.getContext(), 2131820610)) == app.settings3.AppEdition.APP_PRO;
    }

    public boolean isFullVersion() {
        return isProEdition();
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
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
    }

    /** Closes the progress; a wait message still waiting for its delay is dropped. */
    public void closeProgress() {
        waitToken++;
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
    }

    /** The progress dialog is shown, changed and closed on the main thread, in the order asked. */
    private static void onMainThread(Runnable step) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            step.run();
        } else {
            new Handler(Looper.getMainLooper()).post(step);
        }
    }

    /**
     * After a message has been handled, the screen goes back to its idle state: no progress. True
     * when a message was on screen and was taken away (a back press that did this is used up).
     */
    public boolean enterPlayMode(Context context) {
        return app.remote.ErrorLogger.hide();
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
                // A later wait message, or the progress closed in the meantime, replaces this one.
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

    /**
     * Shows the progress dialog with a message, or changes the message of the one shown; a number
     * is a delay before the dialog shows the standard wait message.
     */
    public void showProgress(AppCompatActivity activity, String message) {
        if (activity != null) {
            onMainThread(() -> app.dialog2.AppMessageDialog.showOrUpdate(activity, null, message, 0));
        }
    }

    public void showProgress(AppCompatActivity activity, long delayMs) {
        if (activity != null) {
            onMainThread(() -> app.dialog2.AppMessageDialog.showOrUpdate(activity, null, ViewUtils.getResString(activity, R.string.msg_please_wait), delayMs));
        }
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
        boolean night = !isLightBackground(context);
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

    /**
     * The favourites stored under one category (the entry's note), all of them for a null
     * category (the "all" view); hidden ones only when asked.
     */
    public List<BookEntry> listEntries(Context context, String category, boolean includeHidden) {
        List<BookEntry> result = new ArrayList<>();
        String wanted = getFileStore().normalizeCategory(category);
        for (Object item : getFileStore().getItems()) {
            BookEntry entry = (BookEntry) item;
            if (entry == null || (!includeHidden && !entry.isVisible())) {
                continue;
            }
            if (wanted == null || getFileStore().normalizeCategory(entry.getNote()).equalsIgnoreCase(wanted)) {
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
                result.add(entry.setFolder(f.isDirectory()));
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
        currentFile = path == null ? "" : path;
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

    /** Asks the launcher to pin a shortcut that opens the path (or a list record's file) in the app. */
    public boolean createShortcut(Context context, String path) {
        BookEntry entry = BookEntry.parse(path);
        if (!(context instanceof Activity) || entry == null || entry.getFirstSegment().isEmpty()) {
            return false;
        }
        try {
            android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
            return manager != null && manager.isRequestPinShortcutSupported()
                    && manager.requestPinShortcut(app.remote.ShortcutBuilder.create((Activity) context, entry.getFirstSegment()), null);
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

    /** To the screen in front (a viewer, or else the main screen), as getHandler picks it. */
    public boolean sendMessage(app.settings3.AppMessage message, String... args) {
        return ViewUtils.sendSimpleMessage(getHandler(), message.getValue(), args);
    }

    public boolean sendAppMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean sendFrameMessage(int what, String... args) {
        return postSimpleMessage(what, args);
    }

    public boolean postMessage(int what) {
        return sendToMainView(what, 0L);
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
        showProgress(activity, 0L);
    }

    public void showProgress(AppCompatActivity activity, int style) {
        showProgress(activity, 0L);
    }

    public void closeProgress(Context context) {
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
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
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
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

    /** The image viewer's auto-crop level; NONE while auto-crop is off. */
    public app.decode.QualityLevel getAutoCrop() {
        return getAutoCropType();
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
        return getPageMoveMarginType();
    }

    public void setScaleUnit(com.alvario.easyview.ezview.ViewOption.ScaleUnit unit) {
        setMarginType(unit);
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
    private AppCompatActivity browseOwner = null;
    private long lastActiveTime = 0L;

    public void setCurrentActivity(Activity activity) {
        textActivity = activity;
    }

    public Activity getViewTextActivity() {
        return textActivity;
    }

    /** The launcher the options screens start their sub-screens (and get results) with. */
    public app.remote.IntentLauncher getBrowseResult() {
        return browseOwner != null && !browseOwner.isDestroyed() ? browseResult : null;
    }

    public void ensureBrowseResult(AppCompatActivity activity) {
        if (activity != null) {
            browseResult = new app.remote.IntentLauncher(activity);
            browseOwner = activity;
        }
    }

    /** Notes user activity, for the idle checks (screen dimming, auto close). */
    public void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    public void markActive(Context context) {
        markActive();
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
        String code = getLanguage();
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
        return context.getColor(isLightBackground(context) ? R.color.app_icon_tint : R.color.dark_text_icon);
    }

    public int getThemeModeValue(Context context) {
        return ThemeMode.fromName(getAppThemeName(context)).getId();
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
        return isLightBackground(context);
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

    public String getChannelName(Context context) {
        return getNotificationChannelId(context);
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
        // Each history save merges the stored last file back in: when that is this book, it takes the state too.
        BookEntry entry = BookEntry.parse(path);
        BookEntry last = BookEntry.parse(getFileList().readLastFile(context));
        if (entry != null && last != null && last.getFirstSegment().equalsIgnoreCase(entry.getFirstSegment())) {
            getFileList().setLastFile(context, entry, false, false, false);
        }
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
        return sendToMainView(what, delayMs);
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

    /** Colours the title text (titleColor) and the bar behind it (backColor); an empty colour keeps the theme's. */
    public void applyTitleBarColors(Activity activity, String titleColor, String backColor) {
        if (activity == null) {
            return;
        }
        try {
            CharSequence title = activity.getTitle();
            if (titleColor != null && !titleColor.isEmpty() && title != null) {
                android.text.SpannableString text = new android.text.SpannableString(title.toString());
                text.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(titleColor)), 0, text.length(), 0);
                activity.setTitle(text);
            }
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
        // Settings kept on the device since an earlier start join the ones in memory first.
        SettingsStore store = getFileStore2();
        java.util.Set<String> held = new java.util.HashSet<>();
        for (int i = 0; i < store.getCount(); i++) held.add(store.getKeyAt(i));
        for (Map.Entry<String, ?> e : devicePrefs(context).getAll().entrySet()) {
            if (!held.contains(e.getKey()) && e.getValue() != null) store.putInMemory(e.getKey(), e.getValue().toString());
        }
        return tryOpenFile(context, backupLocalPath);
    }

    /** The device's copy of the settings store (the store writes every value through to it). */
    private android.content.SharedPreferences devicePrefs(Context context) {
        return context.getSharedPreferences(ViewUtils.getFileName(getFileStore2().getFileName()).toLowerCase(), Context.MODE_PRIVATE);
    }

    /** A settings file read in (a restored backup) becomes the kept settings, as after a restart. */
    @Override
    public boolean loadBook(Context context, String path, boolean useConfig) {
        boolean loaded = super.loadBook(context, path, useConfig);
        SettingsStore store = getFileStore2();
        for (int i = 0; i < store.getCount(); i++) store.saveToPrefs(store.getKeyAt(i), store.getValueAt(i));
        return loaded;
    }

    /** The backup files kept in the app's files folder, newest first. */
    public List<File> listBackupFiles(Context context) {
        List<File> result = new ArrayList<>();
        File[] files = new File(StoragePaths.getFilesDirPath(context)).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".ezvcfg") && !f.getName().equalsIgnoreCase(ViewUtils.getFileName(getEzvcfgPath()))) {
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

    // Progress of copies, downloads and other work: one progress dialog at a time. A copy or a
    // download shows the progress bar, whose Cancel stops it.
    public void showCopyProgress(AppCompatActivity activity) {
        app.dialog2.AppProgressDialog.createAndShow(activity, true, ViewUtils.getResString(activity, R.string.msg_please_wait), new app.dialog2.AppProgressDialog.CancelCallback() {
            @Override
            public void onCancel() {
                app.dropbox.RemoteFileCache.setCancelled(true);
            }
        });
    }

    public void updateCopyProgress(AppCompatActivity activity) {
        app.dialog2.AppProgressDialog.setTotalBytes(FileOps.getCacheManager().getTotal());
        app.dialog2.AppProgressDialog.setProgressBytes(FileOps.getCacheManager().getProgress());
    }

    public void closeCopyProgress(Context context) {
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
    }

    public void showDownloadProgress(AppCompatActivity activity) {
        showCopyProgress(activity);
    }

    public void showDownloadProgress(Context context, String name, long total) {
        showWaitMessage(context, R.string.txt_wait_download, true, 0);
    }

    public void updateDownloadProgress(AppCompatActivity activity) {
        updateCopyProgress(activity);
    }

    public void updateDownloadProgress(Context context, String name, long done, long total) {
        if (context != null && total > 0) {
            app.remote.ErrorLogger.show(context, getMainHandler(), name + " " + formatPercent((int) Math.min(done, Integer.MAX_VALUE),
                    (int) Math.min(total, Integer.MAX_VALUE), "%"), true);
        }
    }

    public void closeDownloadProgress(Context context) {
        closeCopyProgress(context);
    }

    public void hideDownloadProgress() {
        MessageDispatcher.hideProgress();
    }

    public void showWorkProgress(AppCompatActivity activity) {
        showProgress(activity);
    }

    public void updateWorkProgress(AppCompatActivity activity) {
        showProgress(activity);
    }

    public void closeWorkProgress(Context context) {
        closeProgress(context);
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
        return ViewUtils.sendMessageDelayed(getHandler(), message.getValue(), delayMs, args);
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

    public void setColorCode(String color) {
        setTtsTextColor(color);
    }

    public String getColorCode() {
        return getTtsColor();
    }

    public void setLocaleCode(String language) {
        setTtsReadLang(language);
    }

    public int getTtsVolume() {
        return getFileStore2().getInt("TextView", "TTS.Volume", 100);
    }

    public void setOptionValue(int volume) {
        getFileStore2().putInt("TextView", "TTS.Volume", volume);
    }

    public int getOptionValue() {
        return getTtsVolume();
    }

    public int getSpeakVolume() {
        return getTtsVolume();
    }

    public app.settings3.ColorIndex getTtsVoice() {
        return readEnum("TextView", "TTS.Voice", app.settings3.ColorIndex.values()[0]);
    }

    public void setColorIndex(app.settings3.ColorIndex voice) {
        writeEnum("TextView", "TTS.Voice", voice);
    }

    public app.settings3.ColorIndex getColorIndex() {
        return getTtsVoice();
    }

    public app.settings3.QualityLevel getTtsSpeechStyle() {
        return readEnum("TextView", "TTS.Speech.Style", app.settings3.QualityLevel.values()[0]);
    }

    public void setQualityLevel(app.settings3.QualityLevel style) {
        writeEnum("TextView", "TTS.Speech.Style", style);
    }

    public app.settings3.QualityLevel getQualityLevel() {
        return getTtsSpeechStyle();
    }

    public app.reader.options.HanjaMode getTtsPitchOption() {
        return getTtsIgnore();
    }

    public void setHanjaMode(app.reader.options.HanjaMode mode) {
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
        return isLightBackground(context);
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

    /** Each viewer takes its own orientation: the image viewer's, or the text viewer's. */
    public void applyOrientation(Activity activity) {
        applyOrientation(activity, activity instanceof com.alvario.easyview.actViewImage ? app.settings3.ColorMode.IMAGE : app.settings3.ColorMode.TEXT);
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

    // ---------------------------------------------------------------------------------------
    // The file list screens
    // ---------------------------------------------------------------------------------------

    /** Where the file tab's last reload left off (the list page puts it back to NONE). */
    public RefreshType loadState = RefreshType.NONE;

    /**
     * The entry as the history knows it (its saved reading position taken in), when restore is
     * asked; null when not asked or nothing is kept for the file.
     */
    public FileInfo resolveFileInfo(Context context, BookEntry entry, boolean allowProbe, boolean unused, boolean restore, boolean copy) {
        if (entry == null || !restore) {
            return null;
        }
        BookEntry target = copy ? new BookEntry(entry) : entry;
        BookEntry found = resolveBookState(context, target, allowProbe);
        return found == null ? null : new FileInfo(found);
    }

    /** The path last opened from the list, which a folder list scrolls back to. */
    public String getListOptions(Context context) {
        return getFileStore2().getString("App", "Prev.Path", "");
    }

    /**
     * The file list's MENU_ID_SHORTCUT_ADD (offered from API 26, as pinned shortcuts are, under
     * the find screen's label for the same item): pins a shortcut to the entry, as the find
     * screen's item does.
     */
    public void showFileDetail(AppCompatActivity activity, String path) {
        createShortcut(activity, path);
    }

    /** The background a list row's clickable area takes: the theme's selectable item ripple. */
    public int getClickStyle(Context context) {
        if (context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true) ? value.resourceId : 0;
    }

    /** Brings a typed search word to the form file names are stored in (composed Unicode). */
    public static class QueryNormalizer {
        public String normalize(String text) {
            return text == null ? null : java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
        }
    }

    private final QueryNormalizer queryNormalizer = new QueryNormalizer();

    public QueryNormalizer getTextNormalizer() {
        return queryNormalizer;
    }

    /** The list's divider mode ("File.List.Split"). */
    public com.alvario.easyview.recyclerview.FavFilter getListViewMode() {
        return loadListSplitMode();
    }

    /**
     * The last folder opened on each storage volume, so a picker opens a volume where the user
     * left it.
     */
    public class FolderStore {
        private static final String SECTION = "Folders";
        private static final String VOLUMES = "Folders.Volumes";

        /** Remembers path as the last folder of its volume. */
        public void saveLastPath(Context context, String path) {
            if (path == null || path.isEmpty()) {
                return;
            }
            String volume = StoragePaths.getVolumePrefix(context, path);
            getFileStore2().putString(SECTION, volume, path);
            String volumes = getFileStore2().getString(SECTION, VOLUMES, "");
            if (!("\n" + volumes + "\n").contains("\n" + volume + "\n")) {
                getFileStore2().putString(SECTION, VOLUMES, volumes.isEmpty() ? volume : volumes + "\n" + volume);
            }
        }

        /**
         * The folder saved for path's volume when path is that volume's root, else path itself.
         */
        public String resolveStoragePath(Context context, String path) {
            if (path == null || path.isEmpty()) {
                return path == null ? "" : path;
            }
            String volume = StoragePaths.getVolumePrefix(context, path);
            String saved = getFileStore2().getString(SECTION, volume, "");
            boolean isRoot = ViewUtils.addTrailingSlash(path).equalsIgnoreCase(volume);
            return isRoot && !saved.isEmpty() ? saved : path;
        }

        /** The saved folders, volume root to folder. */
        public KeyValueStore load(Context context, boolean unused) {
            KeyValueStore store = new KeyValueStore();
            for (String volume : getFileStore2().getString(SECTION, VOLUMES, "").split("\n")) {
                String saved = volume.isEmpty() ? "" : getFileStore2().getString(SECTION, volume, "");
                if (!saved.isEmpty()) {
                    store.putString(volume, saved);
                }
            }
            return store;
        }
    }

    private final FolderStore folderStore = new FolderStore();

    public FolderStore getSettingsStore() {
        return folderStore;
    }

    /** Asks for the number of books the history keeps; then runs done (the list reloads). */
    public void showOptions(AppCompatActivity activity, android.view.View anchor, final Runnable done) {
        if (activity == null) {
            return;
        }
        new NumberInputDialog(activity, ViewOption.ScaleUnit.PIXEL, getHistorySize(), new NumberInputDialog.NumberInputListener() {
            @Override
            public boolean onValueSet(NumberInputDialog dialog, ViewOption.ScaleUnit unitType, int value) {
                setHistorySize(value);
                save(dialog.getActivity());
                if (done != null) {
                    done.run();
                }
                return true;
            }
        }).show();
    }

    /** Drops the remote storage connections, so the next access connects anew. */
    public void resetConnection(AppCompatActivity activity) {
        FileOps.getCacheManager().resetStorages();
    }

    /** The tap action grid of a viewer (text or image) for one gesture. */
    public void openTouchActionSettings(final AppCompatActivity activity, boolean landscape, ColorMode mode, TapType gesture) {
        if (activity == null) {
            return;
        }
        new GestureDialog(activity, landscape, mode, gesture, new GestureDialog.ActionListener() {
            @Override
            public void onResult(GestureDialog dialog) {
                save(activity);
            }
        }).show();
    }

    public void showTapSettings(AppCompatActivity activity, boolean landscape, ColorMode mode, TapType gesture) {
        openTouchActionSettings(activity, landscape, mode, gesture);
    }

    public void showColorPickerForTap(AppCompatActivity activity, boolean landscape, ColorMode mode, TapType gesture) {
        openTouchActionSettings(activity, landscape, mode, gesture);
    }

    public void showColorPicker(AppCompatActivity activity, boolean landscape, ColorMode mode) {
        openTouchActionSettings(activity, landscape, mode, TapType.SINGLE_TAP);
    }

    /** The text viewer's word wrap ("WordWrap.Type"). */
    public SelectionUnit getSortOption() {
        return getWordWrapType();
    }

    public void setSortOption(SelectionUnit value) {
        setWordWrapType(value);
    }

    /** The image viewer's decoding quality ("Image.Quality"). */
    public CacheConfig getCacheConfig() {
        return getImageQuality();
    }

    public void setCacheConfig(CacheConfig value) {
        setImageQuality(value);
    }

    /** The layout of the file list and of the favourites list. */
    public com.alvario.easyview.recyclerview.LayoutMode getListOption() {
        return getDefaultList();
    }

    public com.alvario.easyview.recyclerview.LayoutMode getListOption2() {
        return getFavoritesList();
    }

    /** A list dialog uses the light (white) list theme when the app's background is light. */
    public boolean getListOption(AppCompatActivity activity) {
        return isLightBackground(activity);
    }

    public boolean getListTheme(AppCompatActivity activity) {
        return isLightBackground(activity);
    }

    /** Whether EPUB images are shown in the text ("View.Epub.Image.Show"). */
    public app.reader.options.Visibility getTempFileHelper() {
        return getEpubImageShow();
    }

    public void setTempFileHelper(app.reader.options.Visibility value) {
        setEpubImageMode(value);
    }

    // The four levels shown as percentages (100 is the unchanged level).
    public int getPercentA() {
        return getLevelA();
    }

    public int getPercentB() {
        return getLevelB();
    }

    public int getPercentC() {
        return getLevelC();
    }

    public int getPercentD() {
        return getLevelD();
    }

    /** How far level C stands off the unchanged level (100). */
    public int getPercentBias() {
        return getLevelC() - 100;
    }

    /** The alignment of the text viewer's text ("Text.Align"). */
    public void setDescriptionAlign(Alignment value) {
        setTextAlign(value);
    }

    /** The back key of the text viewer ("TextView"/"Key.Back"). */
    public ListIndexMapper getColorsLsMode() {
        return getTextKeyBack();
    }

    public void setColorsLsMode(ListIndexMapper value) {
        setKeyBack(value);
    }

    /** The back key of the image viewer ("ImageView"/"Key.Back"). */
    public ListIndexMapper getGeneralMode() {
        return getKeyBack2();
    }

    public void setGeneralMode(ListIndexMapper value) {
        setBackKey(value);
    }

    /** The names of the app themes, for the viewers' theme choice. */
    /** The theme modes' names as the screens show them. */
    public String[] getListItems(Context context) {
        return context.getResources().getStringArray(R.array.theme_mode_labels);
    }

    public app.settings3.ColorScheme getColorsProfile() {
        return getColorScheme();
    }

    /** The file order is about to change: lists made in the old order are dropped. */
    public void beforeFontSourceChange() {
        FileOps.getCacheManager().clearCache();
        ItemViewHelper.reloadNeeded = true;
    }

    /** Where the menus' theme applies (the theme option of the list options). */
    public MenuScope getThemeSetting() {
        return getMenuScope();
    }

    /** The bar colour a screen takes from the theme in use. */
    public int getThemeSetting(Context context) {
        return getThemeColor(context);
    }

    public int getActivityTheme(Context context) {
        return getThemeColor(context);
    }

    /** The screen orientation setting. */
    public ViewSettings getViewSettings() {
        return loadScreenOrientation();
    }

    public void setViewSettings(ViewSettings value) {
        setScreenOrientation(value);
    }

    /** Applies the orientation setting to the screen at once. */
    public void applyColorMode(Activity activity, ColorMode mode) {
        if (activity != null) {
            applyOrientation(activity, mode);
        }
    }

    /** Makes the given screen again, unless it is finishing. */
    public void applyAfType(Activity activity, Object unused1, Object unused2) {
        if (activity != null && !activity.isFinishing()) {
            activity.recreate();
        }
    }

    /** The app page's scope row: the menu scope ("App.Menu.UI"), the row and list the theme dialog shows too. */
    public MenuScope getHistoryMode() {
        return getMenuScope();
    }

    public void setHistoryMode(MenuScope mode) {
        setMenuScope(mode);
    }

    /** A screen that shows dialogs becomes the current one, so dialogs find their activity. */
    public void getDialogHelper(Activity activity) {
        prepareActivity(activity);
    }

    // ---------------------------------------------------------------------------------------
    // The viewers: status bar, file moves, reading position
    // ---------------------------------------------------------------------------------------

    /** The battery level (0..100) last seen, or -1 before any. */
    private int batteryLevel = -1;

    /**
     * Shows the battery level in the viewer's title bars; the intent is a battery broadcast, or
     * null to read the current level.
     */
    public void updateBattery(Activity activity, Intent intent) {
        if (activity == null) {
            return;
        }
        try {
            if (intent == null) {
                intent = activity.getApplicationContext().registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level >= 0 && scale > 0) {
                    batteryLevel = level * 100 / scale;
                }
            }
        } catch (Exception ignored) {
        }
        if (batteryLevel >= 0) {
            String text = batteryLevel + "%";
            ViewUtils.setText(activity.findViewById(R.id.text_page_top_percent), text);
            ViewUtils.setText(activity.findViewById(R.id.text_page_bot_percent), text);
        }
    }

    public void updateBatteryView(Activity activity, Intent intent) {
        updateBattery(activity, intent);
    }

    /** Shows the time of day in the viewer's title bars. */
    public void updateClockView(Activity activity) {
        if (activity == null) {
            return;
        }
        String time = android.text.format.DateFormat.getTimeFormat(activity).format(new java.util.Date());
        ViewUtils.setText(activity.findViewById(R.id.text_page_top_time), time);
        ViewUtils.setText(activity.findViewById(R.id.text_page_bot_time), time);
    }

    /**
     * Refreshes the viewer's title bars (clock, battery) and keeps the screen on while auto
     * scroll runs.
     */
    public void updateStatusBar(Activity activity, View root, PowerManager.WakeLock wakeLock, boolean autoScrolling) {
        updateClockView(activity);
        updateBattery(activity, null);
        if (activity != null) {
            updateWakeLock(activity, root, wakeLock, autoScrolling);
        }
    }

    /** The viewer's top bar. */
    public View getStatusBarView(Activity activity) {
        return activity == null ? null : activity.findViewById(R.id.sub_header1);
    }

    /** The info text (page count, reading time) takes the title colour. */
    public void applyInfoTextStyle(TextView view, Object unused) {
        if (view == null) {
            return;
        }
        try {
            String color = getViewTitleColor();
            if (color != null && !color.isEmpty()) {
                view.setTextColor(android.graphics.Color.parseColor(color));
            }
        } catch (Exception ignored) {
        }
    }

    /** Plays the animation resource on the view (page change effects). */
    public void playAnimation(View view, int animRes) {
        if (view != null && animRes != 0) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animRes));
        }
    }

    /** The user font that the reader's font settings start from ("Font.User"). */
    public String getFontConfigName() {
        return getUserFont();
    }

    /** The text viewer's effects ("TextView"/"View.Effect.*"). */
    public ViewController getColorEffect() {
        return getBookmarkCache();
    }

    /** The image viewer's effects ("ImageView"/"View.Effect.*"). */
    public ViewController getViewEffects() {
        return getViewSettings2();
    }

    public void setCurrentFile(String path) {
        currentFile = path == null ? "" : path;
    }

    /** The text viewer's orientation: 0 follows the app setting, n is the app setting n-1. */
    public int getOrientation() {
        return getTextScreenOrientation();
    }

    /** Keeps the text viewer's orientation and, when asked, applies it to the screen now. */
    public void saveOrientation(Activity activity, int orientation, boolean apply) {
        setScreenOrientation(orientation);
        if (apply && activity != null) {
            applyOrientation(activity, ColorMode.TEXT);
        }
    }

    /**
     * Moves to the file before (or after) path in its folder; the result comes to the handler as
     * MSG_FILE_PREV_NEXT_OK or an error message.
     */
    private void openSibling(AppCompatActivity activity, Handler handler, String path, boolean next) {
        if (path == null || path.isEmpty()) {
            path = currentFile;
        }
        FileOps.getCacheManager().moveToSibling(activity, handler, null, path, next, false);
    }

    public void openPrevFile(AppCompatActivity activity, String path) {
        openSibling(activity, getHandler(ColorMode.TEXT), path, false);
    }

    public void openNextFile(AppCompatActivity activity, String path) {
        openSibling(activity, getHandler(ColorMode.TEXT), path, true);
    }

    public void openPreviousFile(AppCompatActivity activity, Handler handler) {
        openSibling(activity, handler, getFileList().getCurrentPath(), false);
    }

    public void openNextFile(AppCompatActivity activity, Handler handler) {
        openSibling(activity, handler, getFileList().getCurrentPath(), true);
    }

    /** Takes the text view's position into its book entry; true when the entry took it. */
    public boolean isReadPositionChanged(TEzViewText text, int position) {
        return bindTextFile(text, position);
    }

    public boolean setReadPosition(TEzViewText text, int position) {
        return bindTextFile(text, position);
    }

    public boolean updateReadPosition(TEzViewText text, BookEntry entry, int position) {
        return applyTextFile(text, entry, position);
    }

    /** The page list's label in percent of the book. */
    public String formatPageLabel(int page, int pageCount, String suffix) {
        return formatPercent(page, pageCount, suffix);
    }

    /** The Typeface style of the text ("Font.Bold", "Font.Italic"). */
    public int getTextStyle() {
        return (isFontBold() ? Typeface.BOLD : 0) | (isFontItalic() ? Typeface.ITALIC : 0);
    }

    /** The font option the text view draws with ("Font.Scale"). */
    public int getDisplayOption() {
        return getFontScale();
    }

    /** The text direction of the reader ("View.Vertical"). */
    public Direction getVerticalMode() {
        return getVerticalView();
    }

    /** The text viewer's side margin ("TextView"/"Margin.Width"). */
    public int getMarginLeft() {
        return getMarginWidth2();
    }

    /** Whether EPUB images are shown ("View.Epub.Image.Show"). */
    public app.reader.options.Visibility getImageShowType() {
        return getEpubImageShow();
    }

    /** Speech pauses for a phone call ("TTS.stop.tel"). */
    public boolean getTtsStopOnCall() {
        return isTtsStopOnCall();
    }

    // The motion sensor actions of the viewers.
    public ReaderAction getTiltForwardAction() {
        return readEnum("TextView", "Motion.Tilt.Forward", ReaderAction.NONE);
    }

    public ReaderAction getTiltBackAction() {
        return readEnum("TextView", "Motion.Tilt.Back", ReaderAction.NONE);
    }

    public ReaderAction getFlipAction() {
        return readEnum("TextView", "Motion.Flip", ReaderAction.NONE);
    }

    public ReaderAction getShakeAction() {
        return readEnum("App", "Motion.Shake", ReaderAction.NONE);
    }

    public ReaderAction getDoubleShakeAction() {
        return readEnum("App", "Motion.Shake.Double", ReaderAction.NONE);
    }

    public ReaderAction getTiltXAction() {
        return readEnum("ImageView", "Motion.Tilt.X", ReaderAction.NONE);
    }

    public ReaderAction getTiltYAction() {
        return readEnum("ImageView", "Motion.Tilt.Y", ReaderAction.NONE);
    }

    // ---------------------------------------------------------------------------------------
    // The image viewer
    // ---------------------------------------------------------------------------------------

    /** The viewer's size as last measured (title bar taken off the height when shown). */
    private int displayWidth = 0;
    private int displayHeight = 0;

    public void setScreenWidth(int width) {
        displayWidth = width;
    }

    public void setScreenHeight(int height) {
        displayHeight = height;
    }

    public int getScreenHeight(Context context) {
        return displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth > 0 ? displayWidth : screenSize.x;
    }

    public int getDisplayHeight() {
        return displayHeight > 0 ? displayHeight : screenSize.y;
    }

    /** The viewer's top title bar. */
    public View getTitleBar(Activity activity) {
        return getStatusBarView(activity);
    }

    public void keepScreenAwake(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock) {
        if (activity != null) {
            updateWakeLock(activity, root, wakeLock, false);
        }
    }

    /** Lays out the viewer's title and bottom bars as the title settings say. */
    public void applyLayoutSettings(AppCompatActivity activity) {
        if (activity != null) {
            adjustActivityLayout(activity);
        }
    }

    public void applyViewOptions(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock, ColorMode mode, boolean keep, boolean secure) {
        applyWindowSettings(activity, root, wakeLock, mode, keep, secure);
    }

    public void restoreScreen(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock, ColorMode mode, boolean keep, boolean secure) {
        applyWindowSettings(activity, root, wakeLock, mode, keep, secure);
    }

    /** The colour the viewer's bars start from: the bar colour of the theme in use. */
    public int getBarColor(Activity activity) {
        return getThemeColor(activity);
    }

    /** The page colour a fixed background takes: white on a light theme. */
    public boolean useLightBackColor(Context context) {
        return isLightBackground(context);
    }

    /** The status bar takes the bottom bar's colour when the navigation bar colour is fixed. */
    public boolean useBottomBarColor() {
        return readNaviBarColor() != app.settings3.ColorScheme.values()[0];
    }

    public boolean isSystemDark(Context context) {
        return ThemeHelper.isNightMode(context);
    }

    /** The image viewer's settings are read again from the settings store. */
    public void loadViewOptions() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            loadConfig(context);
        }
    }

    public void saveOptions() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            saveState(context);
        }
    }

    public void saveAppSettings(Context context) {
        save(context);
    }

    public void saveAppPrefs(Context context) {
        save(context);
    }

    // The image viewer's settings that the viewer base keeps.
    public CacheConfig getDecodeMode() {
        return getImageQuality();
    }

    public boolean getScaleMode() {
        return isImageQualityMoire();
    }

    public boolean getStretch() {
        return isStretchImage();
    }

    public boolean getCutAuto() {
        return isCutSpace();
    }

    public int getAutoScrollSpeed() {
        return getAutoScrollTime2();
    }

    public int getRotateAngle() {
        return getRotate();
    }

    public boolean getMirrorHorizontal() {
        return isMirrorHorz();
    }

    public boolean getMirrorVertical() {
        return isMirrorVert();
    }

    public String getUserBackColor() {
        return getBackColor2();
    }

    public BackColorMode getBackColorSetting() {
        return getBackColorMode();
    }

    public boolean getShuffle() {
        return isShuffleView();
    }

    public boolean isRandomOrder() {
        return isShuffleView();
    }

    public boolean getAutoCropEnabled() {
        return isAutoCropEnabled();
    }

    public boolean isKeepZoom() {
        return isZoomKeep();
    }

    public boolean isReverseScroll() {
        return isTouchReverse2();
    }

    public boolean isBookModeEnabled() {
        return isTwoPageMode();
    }

    public ViewDirection getBookDirection() {
        return getRightPosition();
    }

    /** Two pages side by side in two-page mode, else one. */
    public int getPageColumns() {
        return isTwoPageMode() ? 2 : 1;
    }

    public boolean isFirstPageRight() {
        return isTwoPageSkip();
    }

    public boolean isPagePreviewEnabled() {
        return isPageMovePreview();
    }

    public boolean isSeekPreviewEnabled() {
        return isPageMovePreview();
    }

    public boolean isThumbnailSeek() {
        return isPageMovePreview();
    }

    public boolean isPercentPageText() {
        return isPagePerTitle();
    }

    public boolean isShowPercent() {
        return isPagePerTitle();
    }

    public ReaderAction getPlayPauseKeyAction() {
        return loadPlayPauseButton();
    }

    public KeyAction getWheelAction() {
        return getMouseWheelScroll();
    }

    public boolean isTtsQuickMenuEnabled() {
        return isTtsControlButton();
    }

    public boolean isAutoScrollQuickMenuEnabled() {
        return loadAutoScrollButton();
    }

    public boolean isFingerprintLockEnabled() {
        return isFingerPrintLock();
    }

    public boolean isBrightControlEnabled() {
        return isBrightSwipeGesture();
    }

    public AutoSaveMode getSyncUploadMode() {
        return getSyncAutoSaveMode();
    }

    // The image effects ("ImageView"/"View.Effect.*").
    public boolean getEffectBlur() {
        return isBlur2();
    }

    public boolean getEffectBlurMore() {
        return isImageBlurMore();
    }

    public boolean getEffectContrast() {
        return isContrastEffectImage();
    }

    public boolean getEffectTextArt() {
        return loadTextArt();
    }

    public boolean getEffectTextArtLow() {
        return isTextArtLow();
    }

    public boolean getEffectTextArtMore() {
        return isTextArtMore();
    }

    public boolean isEffectBlur() {
        return isBlur2();
    }

    public boolean isEffectBlurMore() {
        return isImageBlurMore();
    }

    public boolean isEffectBold() {
        return isBoldEffectImage();
    }

    public boolean isEffectBoldMore() {
        return isBoldMoreEffectImage();
    }

    public boolean isEffectContrast() {
        return isContrastEffectImage();
    }

    public boolean isEffectDark() {
        return isDarkEffectImage();
    }

    public boolean isEffectDarkMore() {
        return isDarkEffect();
    }

    public boolean isEffectGamma() {
        return isGammaEffect();
    }

    public boolean isEffectGray() {
        return isGrayImageEffect();
    }

    public boolean isEffectInvert() {
        return isInvertImage();
    }

    public boolean isEffectSepia() {
        return loadSepiaEffect();
    }

    public boolean isEffectSharp() {
        return loadSharpEffect();
    }

    public boolean isEffectTextArt() {
        return loadTextArt();
    }

    public boolean isEffectTextArtLow() {
        return isTextArtLow();
    }

    public boolean isEffectTextArtMore() {
        return isTextArtMore();
    }

    /** True when any image effect is on. */
    public boolean isEffectOptionOn() {
        return isBlur2() || isImageBlurMore() || isBoldEffectImage() || isBoldMoreEffectImage() || isContrastEffectImage()
                || isDarkEffectImage() || isDarkEffect() || isGammaEffect() || isGrayImageEffect() || isInvertImage()
                || loadSepiaEffect() || loadSharpEffect() || loadTextArt() || isTextArtLow() || isTextArtMore() || isEffectToon();
    }

    public boolean isExtraEffectEnabled() {
        return isEffectOptionOn();
    }

    // The image viewer's own settings, kept under their own keys.
    public boolean getAniGif() {
        return getFileStore2().getBoolean("ImageView", "View.AniGif", true);
    }

    public boolean isAniGif() {
        return getAniGif();
    }

    public boolean isAniGifEnabled() {
        return getAniGif();
    }

    public boolean getSmoothScale() {
        return getFileStore2().getBoolean("ImageView", "View.Smooth", true);
    }

    public ViewOption.ScaleUnit getPageGapType() {
        return readEnum("ImageView", "Page.Gap.Type", ViewOption.ScaleUnit.PIXEL);
    }

    public int getPageGap() {
        return getFileStore2().getInt("ImageView", "Page.Gap", 0);
    }

    public boolean isAutoWebtoonEnabled() {
        return getFileStore2().getBoolean("ImageView", "Webtoon.Auto", true);
    }

    public boolean isWebtoonZoom() {
        return getFileStore2().getBoolean("ImageView", "Webtoon.Zoom", true);
    }

    public boolean isShowPageButtons() {
        return getFileStore2().getBoolean("ImageView", "Page.Buttons", false);
    }

    public boolean isTouchOptionDisabled() {
        return getFileStore2().getBoolean("ImageView", "Touch.Option.Off", false);
    }

    public boolean isKeepLinkMenu() {
        return getFileStore2().getBoolean("ImageView", "Link.Menu.Keep", false);
    }

    public boolean isZoomLocked() {
        return getFileStore2().getBoolean("ImageView", "Zoom.Lock", false);
    }

    public boolean isVerticalSwipe() {
        return getFileStore2().getBoolean("ImageView", "Swipe.Vertical", true);
    }

    public boolean isProgressDelay() {
        return getFileStore2().getBoolean("ImageView", "Progress.Delay", true);
    }

    public boolean isConfirmFileNext() {
        return getFileStore2().getBoolean("ImageView", "File.Next.Confirm", false);
    }

    public boolean isPrevNextSelect() {
        return getFileStore2().getBoolean("ImageView", "File.PrevNext.Open", true);
    }

    public boolean isTwoPageReload() {
        return getFileStore2().getBoolean("ImageView", "Split.TwoPage.Reload", false);
    }

    public boolean isTtsAutoRead() {
        return getFileStore2().getBoolean("ImageView", "TTS.AutoRead", false);
    }

    public boolean isTtsAutoPlay() {
        return isTtsAutoRead();
    }

    public boolean isTtsOnly() {
        return getFileStore2().getBoolean("ImageView", "TTS.Only", false);
    }

    /** Hidden bars are kept in the screen mode ("FullScreen"): FULL_HIDE and FULL_NOTCH_HIDE. */
    public boolean isHideSystemBars() {
        return getFullScreen().isHidden();
    }

    public int getExternalViewMode() {
        return getFileStore2().getInt("ImageView", "External.ViewMode", 0);
    }

    public void setExternalViewMode(int value) {
        getFileStore2().putInt("ImageView", "External.ViewMode", value);
    }

    public boolean isQuickOption() {
        return getFileStore2().getBoolean("ImageView", "Option.Quick", false);
    }

    public void setQuickOption(boolean value) {
        getFileStore2().putBoolean("ImageView", "Option.Quick", value);
    }

    /** The quick options panel shows the short set while the quick option is on. */
    public boolean getQuickOptionMode() {
        return isQuickOption();
    }

    public boolean isImageOption() {
        return getFileStore2().getBoolean("ImageView", "Option.Image", false);
    }

    public void setImageOption(boolean value) {
        getFileStore2().putBoolean("ImageView", "Option.Image", value);
    }

    public TriggerType getViewOptionTrigger() {
        return getRunType();
    }

    /** Lines the auto scroll moves at each step. */
    public int getAutoScrollStep() {
        return Math.max(1, getAutoScrollRepeat2());
    }

    /** Asks before leaving the viewer when the back key is set to confirm. */
    public boolean shouldConfirmExit() {
        return getBackKeyMode() == ExitMode.CONFIRM;
    }

    /** The split modes of a file, kept per file. */
    public CustomValue getViewerOptions(Context context, String path) {
        return getCustomConfig(context, path);
    }

    public CustomValue getFileViewOption(Context context, String path) {
        return getCustomConfig(context, path);
    }

    // Speech in the image viewer (the text viewer's speech settings).
    public int getTtsSpeakDelay() {
        return getTtsDelayTime();
    }

    public String getTtsLocale() {
        return getTtsLanguage();
    }

    public void setTtsLocale(String locale) {
        setTtsLang(locale);
    }

    public String getDefaultTtsLocale() {
        return Locale.getDefault().toString();
    }

    public HanjaMode getTtsReadMode() {
        return getTtsIgnore();
    }

    public boolean isTtsAvailable(Context context) {
        return isTtsEnabled();
    }

    /** The media stream, which the media session's silent track holds too, so that media keys reach the read-aloud. */
    public int getTtsAudioStream() {
        return android.media.AudioManager.STREAM_MUSIC;
    }

    // The viewer's state while it runs.
    /** Set once a viewer has started in this run. */
    public boolean startedFlag = false;
    /** Cleared when the viewer comes back from idle, so the fingerprint is asked again. */
    public boolean fingerprintVerified = false;
    /** The text shown while a page loads. */
    public String loadingMessage = "";
    private boolean viewerVisible = false;
    private boolean restarted = false;

    public void setViewerVisible(boolean visible) {
        viewerVisible = visible;
    }

    public void setRestarted(boolean value) {
        restarted = value;
    }

    /** A viewer screen becomes the current activity. */
    public void initActivity(Activity activity) {
        prepareActivity(activity);
        ensureBrowseResult(activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null);
    }

    public void closeProgressDialog() {
        onMainThread(app.dialog2.AppProgressDialog::dismissCurrent);
    }

    public void resetOpenState() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            clearOpenState(context);
        }
    }

    public void prepareFileOpen(Activity activity) {
        if (activity != null) {
            clearOpenState(activity);
        }
    }

    /** Sends a message to the file list screen. */
    public void notifyMainHandler(int what, String[] args) {
        ViewUtils.sendMessage(getMainHandler(), what, 0, args);
    }

    public void sendGlobalMessage(int what, int delayMs, String[] args) {
        ViewUtils.sendMessage(getMainHandler(), what, delayMs, args);
    }

    /** Runs the work on the main thread; the main screen's handler is not there when a viewer was opened alone. */
    public void post(Runnable runnable) {
        if (runnable != null) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Shows the name of the view mode just chosen. */
    public void showViewModeLabel(Context context, String label) {
        if (context != null && label != null && !label.isEmpty()) {
            MessageDispatcher.showLevelText(context.getApplicationContext(), app.settings3.LogLevel.NORMAL, label);
        }
    }

    /** Goes to the device's home screen; the viewer stays as it is. */
    public void goToHomeScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** Offers the app's store page to other apps (send). */
    public void shareApp(Activity activity, Object unused) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Asks the launcher to pin the shortcut. */
    public void requestPinShortcut(Activity activity, ShortcutInfo info) {
        if (activity == null || info == null || android.os.Build.VERSION.SDK_INT < 26) {
            return;
        }
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager != null && manager.isRequestPinShortcutSupported()) {
            manager.requestPinShortcut(info, null);
        }
    }

    /** Closes the open dialogs; true when one was open. */
    public boolean dismissPopups(Activity activity) {
        boolean open = com.alvario.easyview.dialog.EasyDialog.hasOpenDialogs();
        com.alvario.easyview.dialog.EasyDialog.dismissAll();
        return open;
    }

    // ---------------------------------------------------------------------------------------
    // The text viewer, continued
    // ---------------------------------------------------------------------------------------

    /** The first-line indent of paragraphs ("Auto.Indent" on, "Indent.size" long). */
    public int getAutoIndentValue() {
        return isAutoIndent() ? getIndentSize() : 0;
    }

    public void setAutoIndent(boolean value) {
        getFileStore2().putBoolean("TextView", "Auto.Indent", value);
    }

    /** Queues the book at its read position for the sync, when sync is on. */
    public boolean syncText(Context context, String entryText) {
        if (context == null || entryText == null || entryText.isEmpty() || !isSyncEnabled()) {
            return false;
        }
        return SyncManager.getInstance().queueEntryString(context, entryText, System.currentTimeMillis(), true);
    }

    /** Keeps a book's spine (chapter list) in the cache folder, one "key=value" per line. */
    public boolean saveSpineList(Context context, String baseName, PairList spine) {
        if (context == null || baseName == null || baseName.isEmpty() || spine == null) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < spine.size(); i++) {
            lines.add(spine.getKey(i) + "=" + spine.getValue(i));
        }
        String path = ViewUtils.joinPath(context.getCacheDir().getAbsolutePath(), ViewUtils.hashKey(baseName) + ".spine");
        return app.catalog.SafFileUtils.writeLines(path, lines);
    }

    /** The font file the EPUB text falls back to (the user font). */
    public String getEpubFontPath() {
        return getUserFont();
    }

    /** The stored speech position of the file (or -1). */
    public int getLastTtsIndex(Context context, String fileName, long time) {
        return getSavedTtsPosition(context, fileName, time);
    }

    /** The names of the screen orientations a viewer offers (0 follows the app setting). */
    public List<String> getRotateOptions(Context context) {
        return ViewUtils.getStringList(context, R.array.screen_orientation_options);
    }

    /** The image viewer's orientation: 0 follows the app setting, n is the app setting n-1. */
    public int getScreenOrientation(Activity activity) {
        return getImageScreenOrientation();
    }

    /** Lets the user pick a file (or a folder in select mode) from startPath. */
    public void showFileChooser(AppCompatActivity activity, boolean selectFolder, String startPath, boolean cancelable, final FileOps.Listener listener) {
        if (activity == null) {
            return;
        }
        new FileDialog(activity, selectFolder ? PickerType.ffFolder : PickerType.ffAll, startPath, cancelable, new DialogAdapter() {
            @Override
            public boolean onSelect(android.content.DialogInterface dialog, String path) {
                if (listener != null) {
                    listener.onSelected(path == null ? "" : path);
                }
                return true;
            }

            @Override
            public boolean onFileClicked(android.content.DialogInterface dialog, String path) {
                return onSelect(dialog, path);
            }
        }).show();
    }

    /**
     * Works out, off the main thread, whether path opens as text or as images (when mode is
     * AUTO) and hands the kind to the callback on the main thread; AUTO means "ask the user".
     */
    public void openFileByType(Activity activity, final String path, final FileKind mode, BackgroundTask task, final SelectionCallback callback) {
        if (callback == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable work = () -> {
            FileKind kind = mode == null ? FileKind.AUTO : mode;
            String error = "";
            try {
                if (kind == FileKind.AUTO) {
                    FileType type = FileType.typeOfViewable(path);
                    if (type == FileType.IMAGE || FileType.isArchive(type)) {
                        kind = FileKind.IMAGE;
                    } else if (FileType.isTextLike(type)) {
                        kind = FileKind.TEXT;
                    }
                }
            } catch (Exception e) {
                error = e.getMessage() == null ? "" : e.getMessage();
            }
            final FileKind found = kind;
            final String message = error;
            handler.post(() -> {
                if (!message.isEmpty()) {
                    callback.onSelected(message);
                } else {
                    callback.onItemChanged(found);
                }
            });
        };
        if (task != null) {
            task.startThread(work);
        } else {
            new Thread(work).start();
        }
    }

    /** The file is no longer the one being read: it leaves the history's current path. */
    public void closeFile(String path) {
        if (path != null && path.equalsIgnoreCase(getFileList().getCurrentPath())) {
            getFileList().setCurrentPath("");
        }
    }

    /** The screen's title is the file's name. */
    public void updateTitle(Activity activity, String path) {
        if (activity == null || path == null) {
            return;
        }
        BookEntry entry = BookEntry.parse(path);
        activity.setTitle(entry == null ? ViewUtils.getFileName(path) : entry.getLastName());
    }

    /** The viewer's menu bar shows (or hides) and takes the theme's bar colour. */
    public void showMenuBar(Activity activity, View bar, boolean show) {
        if (bar == null) {
            return;
        }
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && activity != null) {
            bar.setBackgroundColor(getThemeColor(activity));
        }
    }

    /** The search button of the viewer's find bar starts enabled only when asked. */
    /** The find bar's search button: shown pressed while a search runs. */
    public void bindSearchButton(Activity activity, View button, boolean searching) {
        if (button != null) {
            button.setSelected(searching);
        }
    }

    /** The find bar's edit field starts empty and takes the focus. */
    public void bindSearchEdit(Activity activity, View edit) {
        if (edit instanceof TextView) {
            ((TextView) edit).setText("");
        }
        if (edit != null) {
            edit.requestFocus();
        }
    }

    public void refreshWakeLock(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock) {
        if (activity != null) {
            updateWakeLock(activity, root, wakeLock, false);
        }
    }

    public void setNetworkDownMode(NetworkDownMode mode) {
        setNetworkDownAll(mode);
    }

    /** The history's last file, the one a reader reopens. */
    public String getLastFileName(Context context) {
        return getLastPath(context);
    }

    /** A book entry changed in the reader (position, size): the history takes it. */
    /** Brings the entry of the file on screen up to date (its thumbnail key); its position stays. */
    public void updateEntry(Context context, BookEntry entry) {
        refreshMetadata(context, entry);
    }

    public CustomValue getBookOption(Context context, String path) {
        return getCustomConfig(context, path);
    }

    /**
     * Thumbnails are made per kind of file: all kinds while file icons show thumbnails, none when
     * they are off ("File.Icon.Type").
     */
    public static class ThumbnailSettings {
        public boolean zipEnabled;
        public boolean epubEnabled;
        public boolean pdfEnabled;
        public boolean imageEnabled;
        public boolean otherEnabled;
    }

    public ThumbnailSettings thumbnailSettings() {
        ThumbnailSettings settings = new ThumbnailSettings();
        boolean on = getFileIconType() != app.settings3.HideMode.NONE;
        settings.zipEnabled = on;
        settings.epubEnabled = on;
        settings.pdfEnabled = on;
        settings.imageEnabled = on;
        settings.otherEnabled = on;
        return settings;
    }

    /**
     * The tree URI the user granted that covers uriString (a tree URI made from a path), when
     * that one was not granted itself; "" when none is needed or found.
     */
    public String getMappedTreeUri(Context context, String uriString) {
        if (context == null || uriString == null || uriString.isEmpty()) {
            return "";
        }
        try {
            String best = "";
            for (android.content.UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                String granted = permission.getUri().toString();
                if (granted.equals(uriString)) {
                    return "";
                }
                String grantedDoc = Uri.decode(granted);
                String wantedDoc = Uri.decode(uriString);
                if (wantedDoc.startsWith(grantedDoc) && grantedDoc.length() > best.length()) {
                    best = granted;
                }
            }
            return best;
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // The image viewer, continued: files, session, lifecycle
    // ---------------------------------------------------------------------------------------

    /** The files (and folders) of a local folder, by name. */
    public List listFiles(Context context, String folder, boolean showHidden) {
        List<BookEntry> list = FileOps.listEntries(context, folder, FileOps.EntryKind.BOTH, showHidden);
        if (list == null) {
            return new ArrayList<>();
        }
        ItemViewHelper.sortFileList(list, true);
        return list;
    }

    /** The files of a local folder (no folders). */
    public List listFolderFiles(Context context, String folder, boolean showHidden) {
        List<BookEntry> list = FileOps.listEntries(context, folder, FileOps.EntryKind.FILE, showHidden);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The viewable file after (next) or before path in its folder, by name; with shuffle any
     * other viewable file of the folder. "" when there is none.
     */
    private String findSibling(Context context, String path, boolean next, boolean shuffle) {
        BookEntry current = BookEntry.parse(path);
        if (context == null || current == null) {
            return "";
        }
        String file = current.getFirstSegment();
        String folder = ViewUtils.getParentPath(file);
        List<BookEntry> files = FileOps.listEntries(context, folder, FileOps.EntryKind.FILE, false);
        if (files == null) {
            return "";
        }
        String extensions = app.catalog.AppPaths.getViewableExtensions(true) + app.catalog.AppPaths.getArchiveExtensions();
        List<BookEntry> viewable = new ArrayList<>();
        for (BookEntry entry : files) {
            if (ViewUtils.containsExtension(entry.getFirstSegment(), extensions)) {
                viewable.add(entry);
            }
        }
        ItemViewHelper.sortFileList(viewable, true);
        int index = -1;
        for (int i = 0; i < viewable.size(); i++) {
            if (ViewUtils.pathEquals(viewable.get(i).getFirstSegment(), file, true)) {
                index = i;
                break;
            }
        }
        if (shuffle) {
            if (viewable.size() < 2) {
                return "";
            }
            int pick = new java.util.Random().nextInt(viewable.size() - (index >= 0 ? 1 : 0));
            if (index >= 0 && pick >= index) {
                pick++;
            }
            return viewable.get(pick).toString();
        }
        int target = next ? index + 1 : (index < 0 ? viewable.size() - 1 : index - 1);
        return target >= 0 && target < viewable.size() ? viewable.get(target).toString() : "";
    }

    private void findSiblingAsync(final Context context, final String path, final boolean next, final boolean shuffle, final FileOps.ResultListener listener) {
        if (listener == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final String found = findSibling(context, path, next, shuffle);
            handler.post(() -> listener.onResult(found));
        }).start();
    }

    public void findAdjacentFile(Context context, boolean next, String path, boolean shuffle, FileOps.ResultListener listener) {
        findSiblingAsync(context, path, next, shuffle, listener);
    }

    /** The file before (previous true) or after path. */
    public void openTarget(Context context, boolean previous, String path, boolean shuffle, FileOps.ResultListener listener) {
        findSiblingAsync(context, path, !previous, shuffle, listener);
    }

    public void openRelatedTarget(Context context, boolean forward, String path, boolean shuffle, FileOps.ResultListener listener) {
        findSiblingAsync(context, path, forward, shuffle, listener);
    }

    /** The page label "page / pages". */
    public String formatPageText(int page, int pageCount, int splitIndex, int splitCount, boolean withTotal, boolean unused) {
        String text = String.valueOf(page);
        if (splitCount > 1) {
            text = text + "-" + (splitIndex + 1);
        }
        return withTotal ? text + " / " + pageCount : text;
    }

    public String formatPercentText(int value, int total, String suffix) {
        return formatPercent(value, total, suffix);
    }

    /** The reading session of the image viewer: whether it runs and whether it changed. */
    public static class ViewSession {
        private boolean active = false;
        private boolean changed = false;

        /** The session starts over: the next open reloads the book. */
        public void reset(Activity activity) {
            changed = true;
        }

        public void setActive(boolean active) {
            this.active = active;
            if (active) {
                changed = false;
            }
        }

        public boolean isActive() {
            return active;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    private final ViewSession session = new ViewSession();

    public ViewSession getSession() {
        return session;
    }

    /** The progress of the open download, shown while the download bar is off. */
    public void updateProgressInfo(Context context) {
        if (context == null) {
            return;
        }
        FileTaskManagerView.show(this, context);
    }

    public void updatePlaybackInfo(Context context) {
        updateProgressInfo(context);
    }

    /** Shows the task manager's status and its progress in percent. */
    private static class FileTaskManagerView {
        static void show(AppController controller, Context context) {
            app.dropbox.FileTaskManager tasks = FileOps.getCacheManager();
            String text = tasks.getStatusText();
            long total = tasks.getTotal();
            if (total > 0) {
                int done = (int) Math.min(100, tasks.getProgress() * 100 / total);
                text = (text == null ? "" : text + " ") + done + "%";
            }
            if (text != null && !text.isEmpty()) {
                app.remote.ErrorLogger.show(context, controller.getMainHandler(), text, false);
            }
        }
    }

    /** After a download the viewer goes back to its idle state. */
    public void startPlayback(Context context, boolean unused) {
        enterPlayMode(context);
    }

    public void hideTtsNotification(Context context) {
        cancelTtsNotification(context);
    }

    public void confirmEngineChange(AppCompatActivity activity, Runnable change) {
        confirmEngineRestart(activity, change);
    }

    /** A viewer that is not shown skips rebuilding for a configuration change. */
    public boolean shouldIgnoreConfigChange(Activity activity) {
        return !viewerVisible;
    }

    /** The screen's texts follow the device language. */
    public void applyLocale(Activity activity) {
        if (activity == null) {
            return;
        }
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /** The settings are read again (the options screen may have changed them). */
    public void refreshSettings() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            reloadState(context);
        }
    }

    public void clearTempState() {
        clearViewState();
    }

    /** The controller has finished starting up. */
    public boolean isReady() {
        return !isStarting;
    }

    public void refreshFromContext(Context context) {
        refreshAppFlags(context);
    }

    /** Records the book as the last one read; true when the record changed. */
    public boolean shouldMarkClosed(Context context, BookEntry entry) {
        return saveLastFile(context, entry);
    }

    public void resetState() {
        resetViewer();
    }

    public void clearColorMode(ColorMode mode) {
        clearViewer(mode);
    }

    /** The files a viewer unpacked for the session (the temporary cache folder) are deleted. */
    public void clearTempFiles(Context context) {
        if (context == null) {
            return;
        }
        String dir = app.cache.CachePaths.getTypeDirPath(context, app.remote.StorageType.FILE_TEMP, false);
        File[] files = dir == null || dir.isEmpty() ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public void onBannerClicked(Activity activity) {
        onBannerClick(activity);
    }

    /** The preview setting just changed: it is kept. */
    public void refreshPreviewState(Context context) {
        save(context);
    }

    public void updateActivityState(Activity activity) {
        setCurrentActivity(activity);
    }

    public boolean isSyncPending() {
        return SyncManager.getInstance().getPendingCount() > 0;
    }

    public void saveSyncState(Context context) {
        SyncManager.commitState(context);
    }

    /** The font list is read again (fonts may have been added). */
    public void reloadFonts(Context context) {
        FontLoader.loadFontInfos(context);
    }

    /** The edition flags are refreshed; no ad ever loads in this build. */
    public void refreshBanners(Activity activity) {
        refreshState();
    }

    private final Map<Activity, BroadcastReceiver> statusReceivers = new HashMap<>();

    /** The viewer's clock and battery follow the system while it is in front. */
    public void registerReceivers(final Activity activity) {
        if (activity == null || statusReceivers.containsKey(activity)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    updateBattery(activity, intent);
                } else {
                    updateClockView(activity);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        activity.registerReceiver(receiver, filter);
        statusReceivers.put(activity, receiver);
    }

    /** The viewer left the front: its receivers go and the settings are kept. */
    public void onActivityStop(Activity activity) {
        BroadcastReceiver receiver = statusReceivers.remove(activity);
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
        if (activity != null) {
            saveState(activity);
        }
    }

    /** Shows or hides the status and navigation bars (Android 11 and later). */
    public void setSystemBars(Activity activity, ViewGroup root, boolean show) {
        if (activity == null || android.os.Build.VERSION.SDK_INT < 30) {
            return;
        }
        android.view.WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) {
            return;
        }
        if (show) {
            controller.show(android.view.WindowInsets.Type.systemBars());
        } else {
            controller.hide(android.view.WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** Media buttons (headset, Bluetooth) control the viewers ("BT.use"). */
    public boolean getMediaKeyMode() {
        return isBtUsed();
    }

    public boolean getMediaButtonMode() {
        return isBtUsed();
    }

    public boolean isMotionSensorEnabled() {
        return isMotionEnabled();
    }

    /** The toolbar's icons take the theme's tint. */
    public void updateToolbarView(Activity activity, View toolbar, boolean enabled) {
        if (toolbar != null) {
            ThemeHelper.applyDefaultTint(toolbar, enabled);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Viewer file menu and the remaining viewer state
    // ---------------------------------------------------------------------------------------

    /**
     * Asks, then deletes the file and opens the next file of its folder (the viewer gets the
     * same message as for "next file").
     */
    public void confirmDeleteFile(final AppCompatActivity activity, final Handler handler, final String path) {
        confirmThen(activity, R.string.core3_confirm_delete_file, () -> {
            String next = findSibling(activity, path, true, false);
            BookEntry entry = BookEntry.parse(path);
            if (entry != null) {
                SafFileUtils.deleteWithCache(activity, new FileValidator(activity, entry.getFirstSegment()));
                removeFromRecent(activity, path, true);
            }
            postSibling(handler, next);
        });
    }

    /**
     * Asks, then records the book as read to its end and, when the finish setting says so, opens
     * the next file of the folder.
     */
    public void confirmRemoveFile(final AppCompatActivity activity, final Handler handler, final String path) {
        confirmThen(activity, R.string.core3_confirm_read_done, () -> {
            BookEntry entry = BookEntry.parse(path);
            if (entry != null) {
                entry.setPageFloor((int) entry.getCompressedSize());
                saveHistory(activity, entry);
            }
            if (getFinishReadDone() != app.settings3.ResumeMode.NONE) {
                postSibling(handler, findSibling(activity, path, true, false));
            }
        });
    }

    private void confirmThen(AppCompatActivity activity, int messageRes, final Runnable action) {
        if (activity == null) {
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setMessage(messageRes)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> action.run())
                .setNegativeButton(R.string.app_cancel, null);
        ThemeHelper.showBuilderDialog(activity, builder);
    }

    private void postSibling(Handler handler, String next) {
        Bundle data = new Bundle();
        ViewUtils.putString(data, "file_name", next);
        AppMessage message = next.isEmpty() ? AppMessage.MSG_FILE_PREV_NEXT_ERROR_LAST : AppMessage.MSG_FILE_PREV_NEXT_OK;
        ViewUtils.sendMessage(handler != null ? handler : getMainHandler(), message.getValue(), data);
    }

    /** Opens the banner's link (the app's store page); no ad ever shows in this build. */
    public void openBannerLink(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /** Starts the speech service ahead of reading. */
    public void prepareTts(Context context) {
        if (context != null) {
            context.startService(new Intent(context, com.alvario.easyview.service.ttsService.class));
        }
    }

    /** The pause between sentences, in milliseconds. */
    public int getTtsSentencePause() {
        return getFileStore2().getInt("TextView", "TTS.Sentence.Pause", 0);
    }

    /** The auto crop applies to the sides the image settings name ("Cut.AutoCrop.Type"). */
    public app.decode.SplitType getAutoCropOption() {
        return getAutoCropMode();
    }

    /** Page flips go without their effect while the device saves power. */
    public boolean isFlipEffectOff(Context context) {
        PowerManager power = context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode();
    }

    /** Pages are split into halves when a split mode is chosen. */
    public boolean isSplitEnabled() {
        return getImageSplitType() != PageViewMode.NONE;
    }

    public int getSplitPageCount() {
        return isSplitEnabled() ? 2 : 1;
    }

    /** The stored screen brightness is applied to the viewer. */
    public void modifyBright(Activity activity, boolean apply) {
        if (activity != null && apply) {
            setScreenBrightness(activity, getScreenBrightness(activity));
        }
    }

    public boolean isAppOptionSet() {
        return getFileStore2().getBoolean("ImageView", "Option.App", false);
    }

    /** The entry gets the thumbnail key of its file when it has none. */
    public void resolveFileName(Context context, BookEntry entry) {
        refreshMetadata(context, entry);
    }

    // The image view's passing state.
    private boolean cropSetting = false;
    private int viewState = 0;
    private int uiHeightOverride = 0;

    public void setCropSetting(boolean value) {
        cropSetting = value;
    }

    public boolean getCropSetting() {
        return cropSetting;
    }

    public void setViewState(int state) {
        viewState = state;
    }

    public void setUiHeightOverride(int value) {
        uiHeightOverride = value;
    }

    /** The image viewer gives up its hold before the file goes to the text viewer. */
    public void releaseLock() {
        MessageDispatcher.hideProgress();
    }

    /** The lists are rebuilt on their next show (a file moves to the other viewer). */
    public void rebuildAll() {
        TabRefreshState.requestHistoryAndFileReload();
    }

    // ---------------------------------------------------------------------------------------
    // The dialogs
    // ---------------------------------------------------------------------------------------

    // The editable tables of the text viewer, one per preset (easyview.text_* files).
    public KeyValueTable loadWordList(Context context, ArrangePreset preset) {
        return getSourceTable(context, preset);
    }

    public void saveWordList(Context context, ArrangePreset preset, KeyValueTable table) {
        saveTextReplace(context, preset, table);
    }

    public KeyValueTable loadTextTable(Context context, ArrangePreset preset) {
        return loadEasyviewEntries(context, ".text_galmuri", preset, null);
    }

    public void saveTextTable(Context context, ArrangePreset preset, KeyValueTable table) {
        applyGalmuriFont(context, preset, table);
    }

    public KeyValueTable loadTable(Context context, ArrangePreset preset) {
        return loadTtsDictEmpty(context, preset);
    }

    public void saveTable(Context context, ArrangePreset preset, KeyValueTable table) {
        loadTextTitleList(context, preset, table);
    }

    /** The speech dictionary (word and how it is read) of the chosen preset. */
    public KeyValueTable loadEntryTable(Context context) {
        return loadTtsDict(context, getTtsDicPreset());
    }

    public void saveEntryTable(Context context, KeyValueTable table) {
        loadTtsDictionary(context, getTtsDicPreset(), table);
    }

    /** The start page history (easyview.start_history). */
    public KeyValueTable loadHistory(Context context) {
        return createEasyviewEntry(context, ".start_history");
    }

    public void saveHistory(Context context, KeyValueTable table) {
        if (table != null) {
            saveSource(context, table, "easyview.start_history");
        }
    }

    // The extensions opened as text (the list file of the viewer base).
    public List loadExtensions(Context context) {
        return getTextFileExtensions(context);
    }

    public void saveExtensions(Context context, List list) {
        saveTextExtensions(context, list);
    }

    // The OPDS catalogs.
    public List loadCatalogs(Context context) {
        refreshOpdsList(context);
        return getPendingList();
    }

    public List getCatalogs(Context context) {
        if (getPendingList().isEmpty()) {
            refreshOpdsList(context);
        }
        return getPendingList();
    }

    public DictionaryEntry findCatalog(Context context, String url) {
        for (Object item : getCatalogs(context)) {
            if (((DictionaryEntry) item).getUrl().equals(url)) {
                return (DictionaryEntry) item;
            }
        }
        return null;
    }

    public boolean putCatalog(Context context, DictionaryEntry entry) {
        return entry != null && addDictEntry(context, entry);
    }

    public boolean removeById(Context context, String id) {
        return removeCatalog(context, id, true);
    }

    public boolean removeByKey(Context context, String key) {
        return removeCatalog(context, key, false);
    }

    private boolean removeCatalog(Context context, String value, boolean byId) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        boolean removed = false;
        List list = getPendingList();
        for (int i = list.size() - 1; i >= 0; i--) {
            DictionaryEntry entry = (DictionaryEntry) list.get(i);
            if (value.equals(byId ? entry.getId() : entry.getKey())) {
                list.remove(i);
                removed = true;
            }
        }
        if (removed) {
            saveOpdsServers(context, list);
        }
        return removed;
    }

    /** The catalogs with their shown/hidden flags. */
    public List loadEntries(Context context) {
        return loadOpdsList(context);
    }

    public void saveEntries(Context context, List entries) {
        saveOpdsServers(context, entries);
        refreshOpdsList(context);
    }

    /** The folder listing of a server is fetched afresh next time. */
    public void clearServerCache(Context context, String key) {
        FileOps.getCacheManager().clearCache(context, key);
    }

    /** The apps shown in the "open with" choices (package names). */
    public List<String> loadShowHideApps() {
        List<String> apps = new ArrayList<>();
        for (String name : getFileStore2().getString("App", "Apps.ShowHide", "").split("\n")) {
            if (!name.trim().isEmpty()) {
                apps.add(name.trim());
            }
        }
        return apps;
    }

    public void saveShowHideApps(Context context, List list) {
        StringBuilder text = new StringBuilder();
        if (list != null) {
            for (Object item : list) {
                if (item != null) {
                    text.append(item).append('\n');
                }
            }
        }
        getFileStore2().putString("App", "Apps.ShowHide", text.toString().trim());
        save(context);
    }

    /** The icon of a storage kind. */
    public int getStorageIcon(StorageType type) {
        if (type == null) {
            return R.drawable.ic_source_none;
        }
        switch (type) {
            case FTP:
            case SFTP:
            case SMB:
                return R.drawable.ic_source_ftp;
            case GDRIVE:
                return R.drawable.ic_source_gdrive;
            case DROPBOX:
                return R.drawable.ic_source_dropbox;
            case ONEDRIVE:
                return R.drawable.ic_source_onedrive;
            case WEBDAV:
            case HTTP:
            case HTTPS:
                return R.drawable.ic_source_webdav;
            case FILE:
                return R.drawable.ic_storage;
            default:
                return R.drawable.ic_source_none;
        }
    }

    public int getProtocolIcon(StorageType type) {
        return getStorageIcon(type);
    }

    /** The bookmarks list. */
    public BookmarkList getBookmarkStore() {
        return getFileOpener();
    }

    /** The favourites (the folder entries among them are the hidden ones). */
    public FavoritesTab getStore() {
        return getFileStore();
    }

    /** Resolves a path given by volume name to the volume's absolute path. */
    public static class VolumeManager {
        public String resolveVolumePath(Context context, String path) {
            return StoragePaths.resolveAbsolute(context, path);
        }
    }

    private final VolumeManager volumeManager = new VolumeManager();

    public VolumeManager getVolumeManager() {
        return volumeManager;
    }

    /** Runs then at once when the app may reach path, else asks for the folder first. */
    public void requestAccessThen(AppCompatActivity activity, String path, app.dropbox.FileTaskManager tasks, Runnable then) {
        if (then == null) {
            return;
        }
        if (hasStorageAccess(activity, path, "")) {
            then.run();
        } else {
            requestStorageAccess(activity, path);
        }
    }

    /** The screen's brightness setting is applied again (after the level dialog). */
    public void applyLevel(Activity activity) {
        modifyBright(activity, true);
    }

    public String getFontFile() {
        return getUserFont();
    }

    public String getCurrentFontPath() {
        return getUserFont();
    }

    /** The full-screen mode. */
    public ViewMode getViewMode() {
        return getFullScreen();
    }

    /** The file list's display options, as the options dialog last left them. */
    public static class DisplayState {
        public com.alvario.easyview.recyclerview.LayoutMode mode;
        public com.alvario.easyview.recyclerview.FavFilter style;
        public FontSize size;
        public SortField order;
        public ImageFitMode scale;
    }

    private final DisplayState displayState = new DisplayState();

    public DisplayState getDisplayState() {
        return displayState;
    }

    public com.alvario.easyview.recyclerview.LayoutMode getDisplayMode() {
        return getDefaultList();
    }

    public com.alvario.easyview.recyclerview.FavFilter getDisplayStyle() {
        return loadListSplitMode();
    }

    public FontSize getDisplaySize() {
        return getIconSize();
    }

    public SortField getDisplayOrder() {
        return getSortType();
    }

    public ImageFitMode getDisplayScale() {
        return getIconScale();
    }

    /** The image effects that a picture dialog starts from (a copy of the image viewer's). */
    public ViewController getViewOptions() {
        return getViewSettings2();
    }

    /** A list row takes the focus for keyboard use on devices without touch. */
    public boolean needsFocus(Context context) {
        return context != null && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /** Lists show the full path of each file ("File.List.FilePath"). */
    public boolean useFullPath() {
        return isFilePath();
    }

    public boolean useRoundButtons(Context context) {
        return useRoundedCorners(context);
    }

    /** A dialog follows the theme picked in the app rather than the system's. */
    public boolean useCustomTheme(Context context) {
        return isGlobalTheme();
    }

    /** The row that the list picker (the AF type list) starts on: the stored AF type. */
    public int getSelectedOption() {
        return getAfType();
    }

    /** No ad loads in this build: the ad's place is hidden. */
    public void attachAd(Activity activity, View adView) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /** The remote storage the backups go to. */
    public String getRemoteSourceId() {
        return getFileStore2().getString("App", "Backup.Remote.Id", "");
    }

    /**
     * Resets what the preferences dialog chose (a backup made first when asked): the settings go
     * back to their defaults, the history and favourites and the bookmarks are emptied; the open
     * dialogs close and the screen then starts anew.
     */
    public void resetAndRestore(Activity activity, boolean savePrefs, boolean all, boolean app, boolean lists, boolean books) {
        if (activity == null) {
            return;
        }
        if (savePrefs) {
            backupSettings(activity, false, false);
        }
        if (all || app) {
            SettingsStore store = getFileStore2();
            while (store.getCount() > 0) store.removeAt(0);
            devicePrefs(activity).edit().clear().commit();
            saveState(activity);
        }
        if (all || lists) {
            clearHistory(activity);
            clearFavorites(activity);
        }
        if (all || books) {
            clearBookmarks(activity, true);
        }
        dismissPopups(activity);
        activity.startActivity(activity.getIntent());
        activity.finish();
    }

    /** A dialog's list fills the screen edge to edge (immersive) or stays inside the bars. */
    public void applyImmersive(Activity activity, View view, boolean immersive) {
        if (view != null) {
            view.setFitsSystemWindows(!immersive);
        }
    }

    /** A dialog's menu bar takes the theme's bar colour. */
    public void setupMenuBar(Activity activity, View bar, boolean visible) {
        showMenuBar(activity, bar, true);
    }

    /** A link text is underlined, so it reads as a link. */
    public void decorateLinkView(Activity activity, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setPaintFlags(text.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /** Opens the link a text view shows (its text, or its tag when set). */
    public void openLinkView(Context context, View view, Object unused) {
        if (context == null || !(view instanceof TextView)) {
            return;
        }
        Object tag = view.getTag();
        String url = tag instanceof String ? (String) tag : ((TextView) view).getText().toString();
        if (!url.isEmpty()) {
            ViewUtils.openUrl(context, url);
        }
    }

    /** Shows the app's short manual. */
    public void openManual(Activity activity, Object unused) {
        if (activity != null) {
            ViewUtils.showHelpDialog(activity, R.string.core3_manual);
        }
    }

    public void setFileFinishAction(FileFinishAction action) {
        setFileFinish(action);
    }

    // ---------------------------------------------------------------------------------------
    // Other forms the viewers call, and settings the viewer base keeps
    // ---------------------------------------------------------------------------------------

    /** The image viewer's direction ("View.Right"). */
    public ViewDirection getViewDirect() {
        return getRightPosition();
    }

    public void setViewDirect(ViewDirection direction) {
        setViewRight(direction);
    }

    /** Random order in the image viewer ("View.Shuffle"). */
    public boolean isShuffle() {
        return isShuffleView();
    }

    public void setShuffle(boolean value) {
        setViewShuffle(value);
    }

    /** A book in two-page mode starts on its own page ("Split.TwoPage.Skip"). */
    public void setFirstPageRight(boolean value) {
        setTwoPageSkip(value);
    }

    public void setGridEnabled(boolean value) {
        getFileStore2().putBoolean("ImageView", "Grid.Enabled", value);
    }

    /** The full-screen mode, applied to the screen at once. */
    public void setScreenMode(Activity activity, ViewMode mode) {
        if (mode == null) {
            return;
        }
        setFullScreenMode(activity, mode);
        applyScreenMode(activity, mode, true);
    }

    /** The split mode and direction chosen for one file. */
    public void saveFileSplitMode(Context context, String path, PageViewMode mode, ViewDirection direction) {
        savePositionWith(context, path, mode, direction);
    }

    public boolean hasFileSettings(Context context, String path) {
        return hasStoredKey(context, path);
    }

    /** The half page (of a split page) a file was left on. */
    public void saveSplitPage(Context context, String path, int splitPage) {
        if (context == null || path == null) {
            return;
        }
        KeyValueStore store = new KeyValueStore();
        String file = getLastPosPath();
        store.loadFromFile(context, file);
        store.putInt(getStoreKey(path) + ".split", splitPage);
        store.saveToFile(context, file);
    }

    public void holdScreen(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock, boolean stay) {
        if (activity != null) {
            updateWakeLock(activity, root, wakeLock, stay);
        }
    }

    public int getTtsPosition(Context context, String fileName, long time) {
        return getSavedTtsPosition(context, fileName, time);
    }

    /** The text file's encoding chosen in the viewer ("Text.Encoding"). */
    public TextEncoding getTextEncoding() {
        return readEnum("TextView", "Text.Encoding", TextEncoding.ttAuto);
    }

    /** The reading position of the open book goes into its history entry. */
    public boolean saveReadPosition(Context context, int position, boolean save) {
        BookEntry entry = BookEntry.parse(currentFile);
        if (context == null || entry == null || position < 0) {
            return false;
        }
        entry.setPageFloor(position);
        return !save || saveHistory(context, entry);
    }

    public void applyScreenOptions(Activity activity) {
        applyScreenOptions(activity, null, false);
    }

    public void applyDisplaySettings(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock, ColorMode mode, boolean keep, boolean secure) {
        applyDisplaySettings(activity);
        applyWindowSettings(activity, root, wakeLock, mode, keep, secure);
    }

    public void applyWindowSettings(Activity activity) {
        applyScreenMode(activity, getFullScreen(), false);
    }

    /** The screen mode and the viewer's stored orientation, as the viewer starts or its configuration changes. */
    public void applyScreenSettings(Activity activity) {
        applyScreenMode(activity, getFullScreen(), false);
        applyOrientation(activity);
    }

    public void applyScreenSettings(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock) {
        applyScreenSettings(activity);
        applyWakeLock(activity, root, wakeLock);
    }

    public void applyScreenOrientation(Activity activity, ColorMode mode) {
        if (activity != null) {
            applyOrientation(activity, mode);
        }
    }

    public void keepScreenOn(Activity activity, ViewGroup root, PowerManager.WakeLock wakeLock) {
        applyWakeLock(activity, root, wakeLock);
    }

    public boolean saveSettings() {
        Context context = ContextHolder.getContext();
        return context != null && saveState(context);
    }

    public int getIconColor() {
        return getIconColor(ContextHolder.getContext());
    }

    public void flushState() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            flushState(context);
        }
    }

    /** The image viewer's own handler. */
    public void registerHandler(Handler handler) {
        registerHandler(ColorMode.IMAGE, handler);
    }

    public boolean isPopupMode(Context context) {
        return isPopupMode();
    }

    /** The last file is the one the viewer closes now. */
    public void saveLastFile(String path) {
        Context context = ContextHolder.getContext();
        BookEntry entry = BookEntry.parse(path);
        if (context != null && entry != null) {
            saveLastFile(context, entry);
        }
    }

    /** Opens the book (its settings file) for the viewer. */
    public boolean openBook(Context context, String path, boolean a, boolean b, boolean c, boolean d) {
        return openBook(context, path);
    }

    /** Opens a file in the viewer that suits it, with the confirm, rotate and error flags. */
    public boolean openFile(Context context, String path, boolean confirm, boolean autoRotate, boolean showError, boolean unused) {
        return openFileWithFlags(context, path, confirm, autoRotate, showError);
    }

    /** The files of a folder (as the image viewer's page list). */
    public List getFileList(Context context, String folder, boolean showHidden) {
        return listFiles(context, folder, showHidden);
    }

    /** The app's display language (stored code, else the device's among the offered codes). */
    public language.LanguageSetting getLanguageSetting(Context context) {
        return context == null ? null : new language.LanguageSetting(context, R.array.language_codes);
    }

    /** The display language code chosen in the settings ("" for the device's). */
    public String getLanguage() {
        return getFileStore2().getString("App", "Language", "");
    }

    /** When read-aloud starts by itself (none, on opening a book, on coming back to it). */
    public app.reader.options.ChmHelper getTtsLaunchMode() {
        return readEnum("TextView", "TTS.Launch.Mode", app.reader.options.ChmHelper.NONE);
    }

    public void setBookFile(app.reader.options.ChmHelper mode) {
        writeEnum("TextView", "TTS.Launch.Mode", mode);
    }

    /** The image viewer's toon effect, beside its other View.Effect.* flags. */
    public void setToonEffect(boolean value) {
        getViewSettings2().toon = value;
        getFileStore2().putBoolean("ImageView", "View.Effect.Toon", value);
    }

    /** Starts the viewer that suits the file (by its type for AUTO), as the main screen does. */
    public boolean openFile(Activity activity, String path, FileKind kind) {
        return com.alvario.easyview.actMain.startViewer(activity, path, kind);
    }

    /** Applies the stored theme to the screen (after a setting that changes its look). */
    public void applyTheme(Activity activity) {
        if (activity != null) {
            ThemeHelper.applySavedTheme(activity);
        }
    }
    /**
     * Opens a text file: through the text viewer's own handler when it is the one asking (it
     * reopens in place with the file), else in a new text viewer.
     */
    public void openTextWithAction(Activity activity, android.os.Handler handler, String path, Object unused) {
        if (handler != null) {
            ViewUtils.sendMessage(handler, app.settings3.AppMessage.WM_FILE_OPEN_REQ_AUTO_THREAD.getValue(), path);
        } else {
            openViewer(activity, com.alvario.easyview.actViewText.class, path);
        }
    }
}
