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
public class AppController extends ViewerBase {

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
}
