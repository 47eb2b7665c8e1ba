package app.viewer;

import book.Book;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.catalog.SortField;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.recyclerview.LayoutMode;
import app.filelist.RefreshType;
import app.reader.options.AutoScrollType;
import app.reader.options.FontSource;
import app.reader.options.ImageStyle;
import app.reader.options.ListIndexMapper;
import app.reader.options.RubyMode;
import app.reader.options.ViewDirection;
import app.prefs.KeyValueStore;
import app.prefs.SynchronizedStore;
import app.remote.ContextHolder;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import settings.ArrangePreset;
import app.settings3.BackKeyAction;
import app.settings3.CleanupPeriod;
import app.settings3.ColorMode;
import app.settings3.FileFinishAction;
import app.settings3.IconSize;
import app.settings3.NetworkDownMode;
import app.settings3.PageFlipStyle;
import app.settings3.QuickPathMode;
import app.settings3.ReaderAction;
import app.settings3.ScrollSpeed;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.text.KeyValueTable;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import java.util.concurrent.locks.Lock;

/*
 * Base of the viewer: settings getters and setters, wake-lock and screen handling,
 * and the bookmark, favorite and history helpers.
 */
abstract class ViewerBase implements StyleConstants {
    private Book currentBook;
    private String defaultPath;

    protected int pageCount;
    protected int historyMin;
    protected int headerHeight;

    public TabMenu current;
    /**
     * Snapshot of the viewer settings and the helpers that read, clamp and persist them. Each
     * typed getter reloads its value from prefs into the shared config object, using the config's
     * current value as the default, and returns that field. Getters that call isActive() first
     * return false while it is false.
     */
    public static boolean initialized;
    private boolean adFree;
    protected long lastAccess;
    protected long lastAccessTime;

    private boolean busy2;

    private boolean adsFallback;
    private boolean confirmed;

    private long startTime;
    private long endTime;
    private long lastUpdateTime;
    private boolean cancelled;

    private final SettingsStore prefs;
    private final BookmarkList favorites;
    private final ReaderSettings favoriteStore;
    private final List entries;
    private final List pendingList;
    private final CacheOptions backupConfig;

    private final ViewController rightPanel;

    public final String name;
    public final String displayName;
    public final String lastFileKey;

    private final boolean enabled;

    /**
     * A cached JSON copy of the book takes priority over resolving the item. Null input or any
     * exception gives null.
     */
    public BookEntry resolveBook(Context context, BookEntry defaultBook) {
        try {
            if (defaultBook == null) {
                return null;
            }

            BookEntry fromJson = BookEntry.parse(CacheManager.readCacheEntry(context, defaultBook.getPath()));
            if (fromJson != null) {
                return fromJson;
            }

            return CacheManager.resolveItem(context, defaultBook);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isBookmarkAddDirect() {
        return prefs.getBoolean("App", "App.Bookmark.Add.Direct", false);
    }

    public LayoutMode getFavoritesList() {
        return fileListType(".Favorites");
    }

    /**
     * Takes the first path segment, after the root alias is stripped, as the volume name. Example:
     * "nas/books/a.zip" looks up "nas". A path that still starts with "/" is local and gives null.
     */
    public RemoteProfile getDirEntry(Context context, String path) {
        String volume = "";
        try {
            volume = StoragePaths.stripRootAlias(context, path);
            if (volume.startsWith("/")) {
                return null;
            }

            int volStart = volume.indexOf("/");
            // With no "/" or only a leading one, the whole remaining string is used as the volume
            // name.
            if (volStart <= 0) {
                return findBookByName(volume);
            }

            volume = ViewUtils.substring(volume, 0, volStart);
            return findBookByName(volume);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isTwoPageSkip() {
        getImageConfig().lockRotation = prefs.getBoolean("ImageView", "Split.TwoPage.Skip", getImageConfig().lockRotation);
        return getImageConfig().lockRotation;
    }

    public NetworkDownMode getNetworkDownMode() {
        getAppConfig().selectionMode = NetworkDownMode.fromString(prefs.getString("App", "Network.Down.All", getAppConfig().selectionMode.name()));
        return getAppConfig().selectionMode;
    }

    public String getBackImageBackup() {
        String res;
        if (!isActive()) {
            return "";
        }

        res = prefs.getString("TextView", "Color.Back.Image.bkup", "");
        if (res.isEmpty()) {
            res = getBackImage();
        }

        return res;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isBlurMore() {
        if (!isActive()) {
            return false;
        }

        getViewSettings().blurMore = prefs.getBoolean("TextView", "View.Effect.Blur.More", getViewSettings().blurMore);
        return getViewSettings().blurMore;
    }

    public boolean isTitlePosition() {
        getAppConfig().grayscale = prefs.getBoolean("App", "View.Title.Pos", getAppConfig().grayscale);
        return getAppConfig().grayscale;
    }

    /**
     * Sets up the base state, then saves the config and reloads the stored entries or the OPDS
     * list only when needed, before adding the favorite. Exceptions are swallowed, so a failure
     * simply leaves the favorites as they were.
     */
    public void loadList(Context context, String version, boolean loadFile, boolean loadEntries) {
        try {
            PendingValueHolder.initBase(context);

            if (getFileStore().isEnabled()) {
                saveConfig(context);
            }

            if (entries.isEmpty()) {
                restoreStoredEntries(context);
            }

            if (pendingList.isEmpty()) {
                refreshOpdsList(context);
            }

            getFileStore().addFavor(context, version, loadFile, loadEntries);
        } catch (Exception e) {
        }
    }

    public boolean isBusy(Context context) {
        return isActive() || updateBannerDate(context);
    }

    public void sendFile(Context context, KeyValueTable config, String psPath) {
        saveSource(context, config, "easyview" + psPath);
    }

    public void setKeyBack(BackKeyAction value) {
        getAppConfig().promptMode = value;
        prefs.putString("App", "Key.Back", getAppConfig().promptMode.name());
    }

    public void setFolderInfoVisible(boolean show) {
        prefs.putBoolean("App", "File.List.Folder.Info", show);
    }

    /**
     * The bottom cut is only accepted if it and paddingLeft together stay at or below 90. Negative
     * values are ignored rather than clamped, and nothing is stored in that case.
     */
    public void setCutBottom(int newval) {
        if (newval < 0 || getImageConfig().paddingLeft + newval > 90) {
            return;
        }

        getImageConfig().paddingBottom = newval;
        prefs.putInt("ImageView", "Cut.Bottom", getImageConfig().paddingBottom);
    }

    public void setVolumeDownKey(ReaderAction value) {
        getImageConfig().rightAction = value;
        prefs.putString("ImageView", "Key.Volume.Down", getImageConfig().rightAction.name());
    }

    /**
     * Clamped to the range 2000..3600000 ms (2 s to 1 h). If the clamped value equals the current
     * one, nothing is written.
     */
    public void setAutoScrollTime2(int newint) {
        if (newint < 2000) {
            newint = 2000;
        }

        if (newint > 3600000) {
            newint = 3600000;
        }

        if (getTextConfig().timeoutMs == newint) {
            return;
        }

        getTextConfig().timeoutMs = newint;
        prefs.putInt("TextView", "AutoScroll.Time", getTextConfig().timeoutMs);
    }

    /**
     * Clamped to 0..300. Writing to prefs is skipped when the value does not change.
     */
    public void setMarginSplit(int newint) {
        if (newint < 0) {
            newint = 0;
        }

        if (newint > 300) {
            newint = 300;
        }

        if (getTextConfig().margin == newint) {
            return;
        }

        getTextConfig().margin = newint;
        prefs.putInt("TextView", "Margin.Split", getTextConfig().margin);
    }

    public void setArrangePreset(ArrangePreset value) {
        prefs.putString("App", "Change.Arrange.Replace.preset", value.name());
    }

    public void setLongValue(Context context, String name, long value) {
        try {
            saveUserData(context, name, String.valueOf(value));
        } catch (Exception e) {
        }
    }

    public void setPagingSpeed(ScrollSpeed value) {
        prefs.putString("App", "Touch.Long.Paging.Speed", value.name());
    }

    /**
     * Returns at once if the url does not parse as a BookEntry, which means no state is
     * initialised for input that cannot be used.
     */
    public void openUrlAsFile(Context context, String url, String scriptName, boolean newTab) {
        try {
            BookEntry check = BookEntry.parse(url);
            if (check == null) {
                return;
            }

            PendingValueHolder.initBase(context);

            if (favorites.isEnabled()) {
                closeViewer(context);
            }

            if (entries.isEmpty()) {
                restoreStoredEntries(context);
            }

            if (pendingList.isEmpty()) {
                refreshOpdsList(context);
            }

            getFileOpener().addWithLock(context, url, scriptName, newTab);

        } catch (Exception e) {
        }
    }

    // Turns the screen off and releases the wake lock once the keep-screen time has passed.
    public void updateWakeLock(Activity activity, View decorView, PowerManager.WakeLock wakeLock, boolean forceStay) {
        if (activity == null) {
            return;
        }

        try {
            if (activity.isFinishing()) {
                return;
            }

            if (activity.getWindow() == null) {
                return;
            }

            if (activity.getWindow().getDecorView() == null) {
                return;
            }

            if (!ViewUtils.isValidActivity(activity)) {
                return;
            }

            int mode = getKeepScreen();
            getSyncIntervalMs();

            // Mode 0 turns keeping the screen on off entirely. The wake lock is released and
            // lastSavedTime is set to 0, so later non-forced calls stop at the lastSavedTime <= 0
            // check.
            if (mode == 0) {
                releaseWakeLock(wakeLock);
                updateScreen(activity, decorView, false);
                getAppConfig().lastSavedTime = 0;
                return;
            }

            // A forced call skips both throttles and only clears the countdown when there is no
            // timed mode (mode <= 1, or a zero timeout) before scheduling the dim.
            if (forceStay) {
                if (mode <= 1 || getAppConfig().lastOpenedTime == 0) {
                    getAppConfig().lastSavedTime = 0;
                }
                scheduleScreenDim(activity, decorView, wakeLock);

                return;
            }

            // Throttle: a non-forced call within 5000 ms of the last one returns without touching
            // the screen or the wake lock, and endTime is reset only when the throttle lets the
            // call through.
            if (endTime > 0 && ((System.currentTimeMillis() - endTime) < 5000)) {
                return;
            }

            endTime = System.currentTimeMillis();

            if (mode <= 1 || getAppConfig().lastOpenedTime == 0) {
                return;
            }

            if (getAppConfig().lastSavedTime <= 0) {
                return;
            }

            // The idle check runs at most once every 2000 ms. When the timeout fires,
            // lastAccessTime is pushed 20000 ms ahead, so the next check is at least 22 s away and
            // the screen is not switched off again right away.
            long now = System.currentTimeMillis();
            if (now - lastAccessTime > 2000) {
                lastAccessTime = now;

                // lastOpenedTime is in minutes. Example: lastOpenedTime 3 gives a limit of 180000
                // ms, so the screen turns off once 180 s have passed since lastSavedTime.
                long idle = now - getAppConfig().lastSavedTime;
                if (idle >= (getAppConfig().lastOpenedTime * 60000L)) {
                    lastAccessTime = now + 20000;
                    updateScreen(activity, decorView, false);
                    releaseWakeLock(wakeLock);
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isBookmarkShown() {
        return prefs.getBoolean("App", "App.Bookmark.Show", true);
    }

    public LayoutMode getDefaultLayout() {
        return LayoutMode.VERT;
    }

    public RemoteProfile findBookByName(String name) {
        try {
            if (name == null || name.isEmpty()) {
                return null;
            }

            SynchronizedStore keys = StoragePaths.getVolumeKeys();
            return RemoteProfile.parse(keys.getString(name));

        } catch (Exception e) {
        }

        return null;
    }

    public ViewDirection getRightPosition() {
        getImageConfig().splitDirection = ViewDirection.fromString(prefs.getString("ImageView", "View.Right", getImageConfig().splitDirection.name()));
        return getImageConfig().splitDirection;
    }

    public ImageStyle getBackImageMode() {
        getTextConfig().alignment = ImageStyle.fromString(prefs.getString("TextView", "Color.Back.Image.Mode", getTextConfig().alignment.name()));
        return getTextConfig().alignment;
    }

    public boolean isRubyGenerate() {
        if (isActive()) {
            return prefs.getBoolean("TextView", "Change.Ruby.Generate", false);
        }

        return false;
    }

    public boolean isBold() {
        if (!isActive()) {
            return false;
        }

        getViewSettings().bold = prefs.getBoolean("TextView", "View.Effect.Bold", getViewSettings().bold);
        return getViewSettings().bold;
    }

    public boolean isTitleFontNarrow() {
        return prefs.getBoolean("App", "View.Title.FontNarrow", true);
    }

    public void readyAll(Context context) {
        try {
            getFileStore().clear2();

            refreshFavoriteCategories(context);

            TabRefreshState.setFlag(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);

        } catch (Exception e) {
        }
    }

    public boolean isAllowed() {
        return true;
    }

    public void saveTextExtensions(Context context, List list) {
        if (list == null) {
            return;
        }

        try {
            String fileName = resolveKey(context, ".file_ext_text");
            SafFileUtils.writeLines(fileName, list);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the options first, then writes each flag through its setter, so prefs and
     * backupConfig end up matching.
     */
    public void applySettings(CacheOptions value) {
        this.backupConfig.copyFrom(value);

        setBackupApp(backupConfig.memoryCache);
        setBackupTextView(backupConfig.diskCache);
        setBackupImageView(backupConfig.networkCache);
        setBackupHistory(backupConfig.imageCache);
        setBackupFavorites(backupConfig.textCache);
        setBackupBookmark(backupConfig.pageCache);
        setBackupDic(backupConfig.indexCache);
        setBackupDevice(backupConfig.metaCache);
        setBackupPassword(backupConfig.forceRefresh);
    }

    public void setNetworkButton(boolean show) {
        prefs.putBoolean("App", "File.List.Button.Network", show);
    }

    /**
     * The center cut is checked on its own against the range 0..90, and out-of-range values are
     * ignored.
     */
    public void setCutCenter(int newval) {
        if (newval < 0 || newval > 90) {
            return;
        }

        getImageConfig().splitRatio = newval;
        prefs.putInt("ImageView", "Cut.Center", getImageConfig().splitRatio);
    }

    public void setVolumeUpKey2(ReaderAction value) {
        getImageConfig().leftAction = value;
        prefs.putString("ImageView", "Key.Volume.Up", getImageConfig().leftAction.name());
    }

    public void setAutoScrollType2(AutoScrollType value) {
        if (getTextConfig().unit == value) {
            return;
        }

        getTextConfig().unit = value;
        prefs.putString("TextView", "AutoScroll.Type", getTextConfig().unit.name());
    }

    /**
     * Clamped to 0..500. Example: 750 is stored as 500, and -5 is stored as 0.
     */
    public void setMarginTop(int newint) {
        if (newint < 0) {
            newint = 0;
        }

        if (newint > 500) {
            newint = 500;
        }

        if (getTextConfig().spacing == newint) {
            return;
        }

        getTextConfig().spacing = newint;
        prefs.putInt("TextView", "Margin.Top", getTextConfig().spacing);
    }

    public void setRegexReplace(boolean newbool) {
        prefs.putBoolean("App", "Change.Arrange.Replace.regex", newbool);
    }

    public void setOpenConfirm(boolean newbool) {
        prefs.putBoolean("App", "File.Open.Confirm", newbool);
    }

    public void setZipOpen(StartView value) {
        getAppConfig().openMode = value;
        prefs.putString("App", "File.Open.Zip", getAppConfig().openMode.name());
    }

    public void reflow(Context context, boolean isImage) {
        getFileOpener().clearAll(context, isImage);
    }

    public int getPageCount() {
        return getAppConfig().columnCount;
    }

    /**
     * Looks up the size only while it is still unknown (0 or less). Returns true only when a new
     * size was stored. Directories and negative sizes are never stored.
     */
    public boolean loadFileSize(Context context, BookEntry item) {
        if (item == null) {
            return false;
        }

        try {

            if (item.getUncompressedSize() > 0) {
                return false;
            }

            String path = StoragePaths.resolveAbsolute(context, item.getPath());

            FileValidator file = new FileValidator(context, path);
            long size = file.getSize();

            if (size < 0 || file.isDirectory()) {
                return false;
            }

            item.setUncompressedSize(size);

            return true;

        } catch (Exception e) {
        }

        return false;
    }

    public SortField getBookmarkSort() {
        return SortField.parse(prefs.getString("App", "App.Bookmark.Sort", SortField.NAME.name()));
    }

    public int getCountDefault() {
        return fileGridSize("");
    }

    /**
     * Returns the first stored profile with the same protocol and a matching host. A port of 0 or
     * less means any port will do. Entries that cannot be parsed are skipped.
     */
    public RemoteProfile findSource(Context context, StorageType protocol, String endpoint, int port) {
        String endpoint2;

        if (endpoint == null || endpoint.isEmpty()) {
            return null;
        }

        try {
            SynchronizedStore volumeKeys = StoragePaths.getVolumeKeys();

            for (int i = 0; i < volumeKeys.size(); i++) {
                RemoteProfile entry = RemoteProfile.parse(volumeKeys.getEntryAt(i));

                if (entry == null) {
                    continue;
                }

                if (entry.getProtocol() != protocol) {
                    continue;
                }
                endpoint2 = entry.getHost();

                if (!ViewUtils.matchesHost(endpoint2, endpoint, true)) {
                    continue;
                }

                if (port <= 0) {
                    return entry;
                }

                if (entry.getPort() == port) {
                    return entry;
                }
            }

        } catch (Exception e) {
        }

        return null;
    }

    public boolean isBlur2() {
        if (!isActive()) {
            return false;
        }

        getViewSettings2().blur = prefs.getBoolean("ImageView", "View.Effect.Blur", getViewSettings2().blur);

        return getViewSettings2().blur;
    }

    public QuickPathMode getQuickPath() {
        getAppConfig().navigationMode = QuickPathMode.fromString(prefs.getString("App", "Option.QuickPath", getAppConfig().navigationMode.name()));
        return getAppConfig().navigationMode;
    }

    public int getBackImageRes() {
        return prefs.getInt("TextView", "Color.Back.Image.Res", 0);
    }

    public String getRubyTextColor() {
        return prefs.getString("TextView", "Ruby.color.text", "@TEXT_COLOR");
    }

    public boolean isBoldMore() {
        if (!isActive()) {
            return false;
        }

        getViewSettings().boldMore = prefs.getBoolean("TextView", "View.Effect.Bold.More", getViewSettings().boldMore);
        return getViewSettings().boldMore;
    }

    public IconSize getTitleFontSize() {
        getAppConfig().thumbnailSize = IconSize.fromString(prefs.getString("App", "View.Title.FontSize", getAppConfig().thumbnailSize.name()));
        return getAppConfig().thumbnailSize;
    }

    /**
     * Returns true only when a favorite was actually removed, which then marks the favorites tab
     * for reload.
     */
    public boolean addFavorite(Context context, String url, boolean ask, boolean invert) {
        try {
            int index = getFileStore().removeFavor(context, url);

            if (index >= 0) {
                TabRefreshState.setFlag(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);

                if (invert) {
                    refreshFavoriteCategories(context);
                }

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public boolean isActive() {
        return (((adFree || busy2) || isBannerShowing()));
    }

    public void openFindWord(Context context, KeyValueStore values) {
        try {
            String destDir = StoragePaths.getFilesDirPath(context);
            String filePath = ViewUtils.joinPath(destDir, "easyview.find_word");

            values.saveToFile(context, filePath);

        } catch (Exception e) {

        }
    }

    public void setBackupApp(boolean newbool) {
        backupConfig.memoryCache = newbool;
        prefs.putBoolean("App", "Config.Backup.App", newbool);
    }

    public void setOpdsButton(boolean show) {
        prefs.putBoolean("App", "File.List.Button.OPDS", show);
    }

    /**
     * The left cut is checked against paddingTop, which setCutRight also writes to. Out-of-range
     * input leaves both the config and prefs unchanged.
     */
    public void setCutLeft(int newval) {
        if (newval < 0 || getImageConfig().paddingTop + newval > 90) {
            return;
        }

        getImageConfig().paddingLeft = newval;
        prefs.putInt("ImageView", "Cut.Left", getImageConfig().paddingLeft);
    }

    public void setZoomDoubleTap(boolean newbool) {
        prefs.putBoolean("ImageView", "Zoom.DoubleTap", newbool);
    }

    public void setAutoScrollButton2(boolean newbool) {
        getTextConfig().autoPlay = newbool;
        prefs.putBoolean("TextView", "AutoScroll.control.button", getTextConfig().autoPlay);
    }

    public void setPageAnimation(PageFlipStyle value) {
        getTextConfig().shadow = value;

        prefs.putString("TextView", "Page.Ani", getTextConfig().shadow.name());
    }

    public void setArrangeReplace(boolean newbool) {
        prefs.putBoolean("App", "Change.Arrange.Replace", newbool);
    }

    public void setFileSort(FontSource value) {
        if (getAppConfig().sortField == value) {
            return;
        }

        getAppConfig().sortField = value;
        prefs.putString("App", "View.File.Sort", getAppConfig().sortField.name());
    }

    public void updateGroup(ViewGroup rv, int foregroundColor) {
        updateLayout(rv, foregroundColor, true);

    }

    public boolean openCompressedFile(Context context, String link, boolean direct) {
        try {

            if (favorites.isEnabled()) {
                return false;
            }

            return getFileOpener().keepOnlyPath(context, link, direct);

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Holds the file list's read lock while it swaps the matching entry for newPath. The lock is
     * released in finally even when an exception occurs. Empty or null paths return false before
     * the lock is taken.
     */
    public boolean replaceWork(Context context, String oldPath, String newPath) {
        if (oldPath == null || oldPath.isEmpty() || newPath == null || newPath.isEmpty()) {
            return false;
        }

        Lock lock = getFileList().readLock();

        try {

            List list = getFileList().getItems();

            int index = HistoryManager.indexOfEntry(context, list, oldPath, newPath);

            if (index < 0) {
                return false;
            }

            BookEntry selected = BookEntry.parse(newPath);
            if (selected == null) {
                return false;
            }

            BookEntry oldItem = (BookEntry) list.get(index);
            if (oldItem == null) {
                return false;
            }

            // Keeps the old entry's path in segment 0 of the new entry, so the earlier location
            // stays linked.
            selected.setSegment(0, oldItem.getPath());

            try {
                list.set(index, selected);
            } catch (Exception e) {
            }

            String defaultPath = StoragePaths.stripRootAlias(context, selected.getPath());

            String json = getBackupText(context);
            if (json != null && !json.isEmpty()) {
                BookEntry savedItem = BookEntry.parse(json);

                if (savedItem != null) {
                    String savedPath = StoragePaths.stripRootAlias(context, savedItem.getPath());
                    // If the replaced book is the one saved as the current backup, it is reopened
                    // from its new path without changing tabs.
                    if (defaultPath.equals(savedPath)) {
                        openFile2(context, selected.toString(), false);
                    }
                }
            }

            CacheManager.enqueuePending(context, selected);
        } catch (Exception e) {
            return false;
        } finally {
            if (lock != null) {
                getFileList().unlock(lock);
            }
        }

        return true;
    }

    /**
     * Returns whichever of the passed and the stored entry has the later end time, and the passed
     * one wins a tie. Paths are compared without regard to case, and a mismatch gives null. If
     * both are null, the dereference throws and the result is null.
     */
    public BookEntry pickNewer(Context context, String currentStr) {
        try {

            BookEntry current = BookEntry.parse(currentStr);
            BookEntry stored = BookEntry.parse(getBackupText(context));

            if (current == null) {
                current = stored;
            }

            if (stored == null) {
                return current;
            }

            if (!current.getPath().equalsIgnoreCase(stored.getPath())) {
                return null;
            }

            long currentTime = current.getEndTime();
            long storedTime = stored.getEndTime();

            if (currentTime < storedTime) {
                return stored;
            }

            return current;
        } catch (Exception e) {
        }

        return null;
    }

    public SortField getViewerSort() {
        return SortField.parse(prefs.getString("App", "App.Bookmark.Sort.Viewer", SortField.NAME.name()));
    }

    /**
     * Tabs that are not favorites, history or bookmarks fall back to the default grid count.
     */
    public int getTabCount(TabMenu tab) {
        if (tab == TabMenu.MENU_TAB_FAVOR) {
            return getFavoritesIndex();
        }

        if (tab == TabMenu.MENU_TAB_HISTORY) {
            return getFavoriteTabIndex();
        }

        if (tab == TabMenu.MENU_TAB_BOOKMARK) {
            return getBookmarkCount();
        }

        return getCountDefault();
    }

    public ViewController getViewSettings2() {
        return rightPanel;
    }

    public boolean isImageBlurMore() {
        if (isActive() == false) {
            return false;
        }

        getViewSettings2().blurMore = prefs.getBoolean("ImageView", "View.Effect.Blur.More", getViewSettings2().blurMore);
        return getViewSettings2().blurMore;
    }

    public FileFinishAction getFinishAction() {
        getAppConfig().fileAction = FileFinishAction.fromString(prefs.getString("App", "File.Finish", getAppConfig().fileAction.name()));
        return getAppConfig().fileAction;

    }

    public ListIndexMapper getTextKeyBack() {
        getTextConfig().closeAction = ListIndexMapper.fromString(prefs.getString("TextView", "Key.Back", getTextConfig().closeAction.name()));
        return getTextConfig().closeAction;
    }

    public RubyMode getRubyType() {
        getTextConfig().autoMode = RubyMode.fromString(prefs.getString("TextView", "Ruby.Type", getTextConfig().autoMode.name()));
        return getTextConfig().autoMode;
    }

    public boolean isContrast() {
        getViewSettings().contrast = prefs.getBoolean("TextView", "View.Effect.Contrast", getViewSettings().contrast);
        return getViewSettings().contrast;
    }

    public int getSelectedIndex() {
        return headerHeight;
    }

    /**
     * Runs the same lazy preparation as loadList. A null name returns every filtered favorite, and
     * otherwise they are filtered by name.
     */
    public List getFavorites(Context context, String psName, boolean rescan) {
        PendingValueHolder.initBase(context);

        if (getFileStore().isEnabled()) {
            saveConfig(context);
        }

        if (entries.isEmpty()) {
            restoreStoredEntries(context);
        }

        if (pendingList.isEmpty()) {
            refreshOpdsList(context);
        }

        if (psName == null) {
            return filterAll(context, getFileStore().getAll(), rescan);
        }

        return filterFiles(context, getFileStore().getAll(), psName, rescan);
    }

    /**
     * Flags are refreshed at most every 2000 ms while the flag or either count is still unset. The
     * cached flag is returned right away, so a refresh only shows up on a later call.
     */
    public boolean isLoaded() {
        if (!adFree || historyMin == 0 || pageCount == 0) {
            if (lastAccess == 0 || System.currentTimeMillis() - lastAccess > 2000) {
                if (ContextHolder.getContext() != null) {
                    lastAccess = System.currentTimeMillis();
                    refreshAppFlags(ContextHolder.getContext());
                }
            }
        }
        return adFree;
    }

    public void exportRubyExclude(Context context, KeyValueTable filePath) {
        sendFile(context, filePath, ".ruby_dic_exclude");
    }

    public void setBackupBookmark(boolean newbool) {
        backupConfig.pageCache = newbool;
        prefs.putBoolean("App", "Config.Backup.Bookmark", newbool);
    }

    public void setShowUnsupported(boolean option) {
        AppPaths.showUnsupported = option;
        prefs.putBoolean("App", "File.List.Show.Unsupport", option);
    }

    /**
     * The value is checked against paddingLeft but stored in paddingTop under "Cut.Right".
     * Example: with paddingLeft 40, any value above 50 is dropped.
     */
    public void setCutRight(int newval) {
        if (newval < 0 || getImageConfig().paddingLeft + newval > 90) {
            return;
        }

        getImageConfig().paddingTop = newval;
        prefs.putInt("ImageView", "Cut.Right", getImageConfig().paddingTop);
    }

    public void setZoomKeep(boolean newbool) {
        getImageConfig().mirrorHorizontal = newbool;
        prefs.putBoolean("ImageView", "Zoom.Keep", getImageConfig().mirrorHorizontal);
    }

    public void setBtNext(ReaderAction value) {
        getTextConfig().pageNextAction = value;
        prefs.putString("TextView", "BT.button.next", getTextConfig().pageNextAction.name());
    }

    public void setClipText(boolean newbool) {
        prefs.putBoolean("TextView", "Page.ClipText", newbool);
    }

    public void setTitleListPreset(ArrangePreset value) {
        prefs.putString("App", "View.TitleList.preset", value.name());
    }

    public void loadImage(Handler handler) {
        loadWithHandler(ColorMode.IMAGE, handler);
    }

    // Restarts the keep-screen countdown after user activity.
    public void scheduleWake() {
        try {

            // Setting lastAccessTime to 0 lets the next updateWakeLock run its idle check without
            // waiting for the 2000 ms gap.
            lastAccessTime = 0;

            boolean enabled = hasLastModified();
            if (!enabled) {
                getAppConfig().lastSavedTime = 0;
                return;
            }

            try {
                SyncManager.markSyncStart();
            } catch (Exception e) {
            }

            // Calls less than 1000 ms apart are dropped, so a burst of touches sets the countdown
            // only once.
            if (startTime > 0 && System.currentTimeMillis() - startTime < 1000) {
                return;
            }

            startTime = System.currentTimeMillis();

            int mode = getKeepScreen();
            long interval = getSyncIntervalMs();

            if (mode > 1 && interval != 0) {
                // The countdown starts 10000 ms in the future, so the idle time measured in
                // updateWakeLock begins 10 s after this activity.
                getAppConfig().lastSavedTime = System.currentTimeMillis() + 10000;
                return;
            }

            // With no timed keep-screen mode, or a zero sync interval, the countdown is cleared so
            // updateWakeLock never turns the screen off on its own.
            setReloadPending(false);
            getAppConfig().lastSavedTime = 0;

        } catch (Exception e) {
        }
    }

    /**
     * Returns false without opening anything while the opener is enabled.
     */
    public boolean openUrl(Context context, String url, boolean isFile) {
        if (getFileOpener().isEnabled()) {
            return false;
        }

        try {
            return getFileOpener().openUrl(context, url, isFile);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Uses the full lock, not the read lock, because removeBookmarks changes the list.
     */
    public boolean hasWork(Context context, String path) {
        Lock lock = getFileList().lock();

        try {

            List items = getFileList().getItems();
            return removeBookmarks(context, items, path);

        } finally {
            if (lock != null) {
                getFileList().unlock(lock);
            }
        }
    }

    /**
     * Only applies when the finish action is RESET. A starred item, or a PDF, image or zip whose
     * page has reached the last index (size - 1), is reset. Example: 20 pages, with page 19
     * reached, resets.
     */
    public boolean openIfEnded(Context context, BookEntry currentFileItem) {
        if (currentFileItem == null) {
            return false;
        }

        FileFinishAction action = getFinishAction();
        if (action != FileFinishAction.RESET) {
            return false;
        }

        try {
            boolean reset = currentFileItem.isStarred();

            FileType type = FileType.typeOfViewable(currentFileItem.joinTabbed(false, true, true));

            if (!reset && type == FileType.PDF && currentFileItem.getPageFloor() >= (currentFileItem.getCompressedSize() - 1)) {
                reset = true;
            }

            if (!reset && type == FileType.IMAGE && currentFileItem.getPageFloor() >= (currentFileItem.getCompressedSize() - 1)) {
                reset = true;
            }

            if (!reset && type == FileType.ZIP && currentFileItem.getPageFloor() >= (currentFileItem.getCompressedSize() - 1)) {
                reset = true;
            }

            if (reset) {
                resetBook(context, currentFileItem);
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * AUTO maps to a fixed 7200000 ms (2 h). Any other period uses its own duration.
     */
    public long getAutoWait() {
        if (getCacheTime() == CleanupPeriod.AUTO) {
            return 7200000L;
        }

        return getCacheDurationMillis(getCacheTime());
    }

    public int getBookmarkCount() {
        return 0;
    }
}
