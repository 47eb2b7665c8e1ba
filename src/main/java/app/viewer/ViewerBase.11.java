package app.viewer;

import app.catalog.AppPrefs;
import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.browse.list.ItemViewHelper;
import app.cache.CacheCleaner;
import app.cache.CachePaths;
import app.dropbox.RemoteFileCache;
import app.prefs.KeyValueStore;
import app.reader.options.AutoScrollType;
import app.reader.options.ImageFile;
import app.reader.options.PageDirection;
import app.reader.options.ScrollMode;
import app.reader.options.SplitMode;
import app.reader.options.ViewDirection;
import app.remote.ContextHolder;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.CaseMode;
import app.settings3.ColorMode;
import app.settings3.EpubImageSize;
import app.settings3.IconSize;
import app.settings3.LogLevel;
import app.settings3.MemoryTier;
import app.settings3.ReadState;
import app.settings3.ThreadPriority;

import app.theme.ThemeStyle;
import app.appearance.ThemeMode;
import app.textview.Direction;

import com.alvario.easyview.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

abstract class ViewerBase implements StyleConstants {

    private final SettingsStore prefs;
    protected final CacheManager bookManager;

    protected boolean backupSd;
    protected int historySize;
    protected int pageCount;
    private long lastCheckTime;
    protected long lastAccessTime;

    private final List entries;

    public final String name;

    private final ReaderSettings favoriteStore;
    private final ViewerSettings appConfig;
    private final BookmarkList favorites;
    private final FavoritesTab fileStore;
    private final CacheOptions backupConfig;

    private final List pendingList;
    private final List handlers;
    private boolean adsFallback;

    // ---------------- Public API ----------------

    public boolean isEpubFontColorEnabled() {
        return prefs.getBoolean("TextView", "View.Epub.Font.Color", true);
    }

    public int getSpaceSize() {
        // The stored value is clamped to 80..150 only in memory. For example, a stored 200 returns
        // 150 and a stored 50 returns 80, while the preference itself keeps the raw value.
        getTextConfig().maxPercent = prefs.getInt("TextView", "SpaceSize", getTextConfig().maxPercent);
        if (getTextConfig().maxPercent > 150) {
            getTextConfig().maxPercent = 150;
        }
        if (getTextConfig().maxPercent < 80) {
            getTextConfig().maxPercent = 80;
        }
        return getTextConfig().maxPercent;
    }

    public boolean isGrayEffect() {
        getViewSettings().grayEffect = prefs.getBoolean("TextView", "View.Effect.Gray", getViewSettings().grayEffect);
        return getViewSettings().grayEffect;
    }

    public boolean isTitlePage() {
        getAppConfig().showNavButtons = prefs.getBoolean("App", "View.Title.Page", getAppConfig().showNavButtons);
        return getAppConfig().showNavButtons;
    }

    public boolean openFile(Context context, String path, boolean cache) {
        return importBook(context, path, cache, false);
    }

    /**
     * The fallback flag only counts when the viewer is neither loaded nor active. Either of those
     * states forces false.
     */
    public boolean isInitialized() {
        if (isLoaded()) {
            return false;
        } else if (isActive()) {
            return false;
        } else {
            return adsFallback;
        }
    }

    public void saveLastFile(Activity activity, String path, int page) {
        if (activity == null) {
            return;
        }
        if (path == null) {
            return;
        }
        try {
            String normalized = StoragePaths.stripRootAlias(activity, path);

            boolean isCache = CachePaths.isInCacheDir(activity, normalized);

            // Files inside the app cache directory are never recorded as the last file.
            if (isCache) {
                return;
            }

            Intent intent = activity.getIntent();
            BaseBundle extras = intent.getExtras();
            // The intent must already carry extras. Otherwise nothing is stored, because no bundle
            // is created here.
            if (extras != null) {
                extras.putString("LAST_FILE", normalized);
                // A negative page stores the path alone and keeps any previous split page.
                if (page >= 0) {
                    extras.putInt("LAST_SPLIT_PAGE", page);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void setBackupFavorites(boolean enabled) {
        backupConfig.textCache = enabled;
        prefs.putBoolean("App", "Config.Backup.Favorites", enabled);
    }

    public void setFileNameType(CaseMode type) {
        getAppConfig().decorationMode = type;
        // The path encoding flag is derived from the new mode before it is persisted, so list
        // views pick it up immediately.
        ItemViewHelper.encodePaths = isCapital();
        prefs.putString("App", "File.Name.Type", getAppConfig().decorationMode.name());
    }

    public void setSaveHdImage(boolean enabled) {
        prefs.putBoolean("ImageView", "FileConvert.SaveHD", enabled);
    }

    public void applyScreenLock(Activity activity, boolean acquire) {
        if (activity == null) {
            return;
        }
        try {
            ViewUtils.applyWindowLock(activity, null, acquire, isKeepScreenLocked());
        } catch (Exception ignored) {
        }
    }

    public void setBackColor2(String color) {
        // An empty color is ignored, so the stored background color is never blanked. A null color
        // throws.
        if (color.isEmpty()) {
            return;
        }
        getTextConfig().backgroundColor = color;
        prefs.putString("TextView", "Color.Back", getTextConfig().backgroundColor);
    }

    public void setPageMovePreview(boolean enabled) {
        prefs.putBoolean("TextView", "Page.Move.Preview", enabled);
    }

    public void setVerticalView(Direction orientation) {
        getTextConfig().colorMode = orientation;
        prefs.putString("TextView", "View.Vertical", getTextConfig().colorMode.name());
    }

    public void setTitleFontSize(IconSize size) {
        getAppConfig().thumbnailSize = size;
        prefs.putString("App", "View.Title.FontSize", getAppConfig().thumbnailSize.name());
    }

    public void releaseWakeLock(PowerManager.WakeLock lock) {
        ViewUtils.releaseLock(lock);
    }

    public boolean openBook(Context context, String path) {
        return loadBook(context, path, false);
    }

    public BookEntry prepareBook(Context context, BookEntry entry, boolean findBest) {
        if (entry == null) {
            return null;
        }
        // When file positions are not saved, no entry is prepared at all, and callers get null
        // just as for a null entry.
        if (isFilePosNoSave()) {
            return null;
        }
        String path = entry.getFirstSegment();
        // The first segment is rewritten in place without the root alias before it is used as the
        // cache key, so the caller's entry changes too.
        entry.setSegment(0, StoragePaths.stripRootAlias(context, path));

        BookEntry fullEntry = BookEntry.parse(CacheManager.readCacheEntry(context, entry.getFirstSegment()));
        if (fullEntry == null) {
            // A thumbnail key is built from the absolute path only when missing and only for
            // uncached entries, before the item is resolved.
            if (entry.getResolvedThumbKey().isEmpty()) {
                entry.setThumbKey(ViewUtils.buildThumbKey(context, StoragePaths.resolveAbsolute(context, entry.getFirstSegment())));
            }
            fullEntry = CacheManager.resolveItem(context, entry);
        }
        return fullEntry;
    }

    public void deleteCache(final androidx.appcompat.app.AppCompatActivity activity, String path, final String filter) {
        try {
            if (!StoragePaths.isNamedVolumePath(activity, path)) {
                return;
            }
            // The exclusion filter is static state read by the cache cleaner while the size is
            // computed. The finally block resets it to "" on every exit, including the early
            // returns.
            CacheCleaner.excludePath = filter;
            BookEntry record = BookEntry.parse(path);
            if (record == null) {
                return;
            }
            String resolved = StoragePaths.resolveAbsolute(activity, path);
            // The size is computed with its flag set to true before the message is built, so the
            // reported byte count is what this call removed.
            long totalBytes = getFileCacheSize(activity, resolved, true);
            String text = ViewUtils.formatSize(totalBytes) + " of cache files deleted.";
            MessageDispatcher.putBody(ContextHolder.contextOf(activity), LogLevel.SYSTEM, text);
        } finally {
            CacheCleaner.excludePath = "";
        }
    }

    // A missing key maps to the "all" sentinel, a blank one to the "default" sentinel
    public String normalizeKey(String key) {
        // A null key becomes the "all" sentinel before trimming. A key of spaces trims to the
        // "default" sentinel.
        if (key == null) {
            key = "_$_@all@_$_";
        }
        key = key.trim();
        if (key.isEmpty()) {
            key = "_$_@def@_$_";
        }
        return key;
    }

    public boolean isFolderInfo() {
        return prefs.getBoolean("App", "File.List.Folder.Info", true);
    }

    public MemoryTier getRotateLevel() {
        String raw = prefs.getString("ImageView", "Image.Rotate.Level", MemoryTier.NORMAL.name());
        return MemoryTier.fromString(raw);
    }

    public boolean isDarkEffect() {
        getViewSettings2().darkMoreEffect = prefs.getBoolean("ImageView", "View.Effect.Dark.More", getViewSettings2().darkMoreEffect);
        return getViewSettings2().darkMoreEffect;
    }

    public Handler getMainHandler() {
        return getHandler(ColorMode.MAIN);
    }

    public boolean isEpubFontStyle() {
        return prefs.getBoolean("TextView", "View.Epub.Font.Style", true);
    }

    public boolean isSplitLine() {
        getTextConfig().enabled = prefs.getBoolean("TextView", "Split.Line", getTextConfig().enabled);
        return getTextConfig().enabled;
    }

    public boolean isInvertEffect() {
        // While inactive this returns false without reading the preference, so the cached field
        // keeps its previous value.
        if (!isActive()) {
            return false;
        }
        getViewSettings().invertEffect = prefs.getBoolean("TextView", "View.Effect.Invert", getViewSettings().invertEffect);
        return getViewSettings().invertEffect;
    }

    public boolean isPagePerTitle() {
        getAppConfig().hideCursor = prefs.getBoolean("App", "View.Title.PagePer", getAppConfig().hideCursor);
        return getAppConfig().hideCursor;
    }

    public boolean importBook(Context context, String path, boolean addOnly, boolean reload) {
        try {
            String normalized = StoragePaths.stripRootAlias(context, path).trim();
            if (normalized.isEmpty()) {
                return false;
            }
            // A negative count signals failure. Zero removals still continue to save and refresh.
            int count = getFileList().removeByPath(context, normalized);
            if (count < 0) {
                return false;
            }
            getFileList().save();
            TabRefreshState.requestReloadForPath(context, normalized);
            try {
                // Replacing the cached book is best-effort. A parse or replace failure does not
                // stop the import.
                BookEntry oldItem = BookEntry.parse(getBackupText(context));
                BookEntry newItem = BookEntry.parse(normalized);
                replaceCachedBook(context, oldItem, newItem);
            } catch (Exception ignored) {
            }
            if (addOnly) {
                isHistoryLoaded(context);
            }
            if (reload) {
                // Named-volume paths return success without file validation.
                if (StoragePaths.isNamedVolumePath(context, normalized)) {
                    return true;
                }
                try {
                    BookEntry item = BookEntry.parse(normalized);
                    String absPath = StoragePaths.resolveAbsolute(context, item.getFirstSegment());
                    // Validation failures are ignored, so the result is true once the list was
                    // saved.
                    new FileValidator(context, absPath).validate();
                } catch (Exception ignored) {
                }
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean hasOption(Context context, String line) {
        try {
            BookEntry item = BookEntry.parse(line);
            if (item == null) {
                return false;
            }
            String key = item.getFirstSegment();
            // The key is lowercased before lookup, so matching against stored entries is
            // case-insensitive only if those entries were saved in lowercase.
            String normalized = StoragePaths.stripRootAlias(context, key).toLowerCase();
            List options = loadImageSplitModes(context);
            int idx = indexOfPrefix(options, normalized);
            // Entries have the form "path=value". The option counts as present only if a non-blank
            // value follows the "=". An entry ending in "=" or made of spaces returns false.
            if (idx >= 0) {
                String head = normalized + "=";
                String entry = (String) options.get(idx);
                int offset = head.length();
                String value = "";
                if (entry.length() > offset) {
                    value = ViewUtils.substringFrom(entry, offset).trim();
                }
                boolean hasValue = !value.isEmpty();
                return hasValue;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void saveOpdsSearch(Context context, KeyValueStore store) {
        if (store == null) {
            return;
        }
        try {
            SafFileUtils.writeProperties(context, "easyview.ftp_opds_search", store);
        } catch (Exception ignored) {
        }
    }

    public void setBackupHistory(boolean enabled) {
        backupConfig.imageCache = enabled;
        prefs.putBoolean("App", "Config.Backup.History", enabled);
    }

    public void setOpenFolder(boolean enabled) {
        prefs.putBoolean("App", "File.Open.Folder", enabled);
    }

    public void setSaveZip(boolean enabled) {
        prefs.putBoolean("ImageView", "FileConvert.SaveZip", enabled);
    }

    public void setKeepScreenLocked(boolean locked) {
        getAppConfig().syncEnabled = locked;
        prefs.putBoolean("App", "KeepScreen.ShowLocked", getAppConfig().syncEnabled);
    }

    public void setBackImageAlpha(ImageFile alpha) {
        getTextConfig().alpha = alpha;
        prefs.putString("TextView", "Color.Back.Image.Alpha", getTextConfig().alpha.name());
    }

    public void setPageSkipBlankLine(boolean enabled) {
        prefs.putBoolean("TextView", "Page.Skip.BlankLine", enabled);
    }

    public void setRightView(ViewDirection pageLayout) {
        getTextConfig().pageLayout = pageLayout;
        prefs.putString("TextView", "View.Right", getTextConfig().pageLayout.name());
    }

    public void setTitleBattery(boolean enabled) {
        getAppConfig().showHistory = enabled;
        prefs.putBoolean("App", "View.Title.Battery", getAppConfig().showHistory);
    }

    public void acquireWakeLock(PowerManager.WakeLock lock, long timeout) {
        // When timed wake locks are disabled, an acquire request releases the lock instead.
        if (isWakeLockTimed()) {
            ViewUtils.acquireLock(lock, timeout);
        } else {
            releaseWakeLock(lock);
        }
    }

    public boolean loadBook(Context context, String path, boolean useConfig) {
        try {
            return loadBookInternal(context, path, useConfig, new CacheOptions(true));
        } catch (Exception ignored) {
        }
        return false;
    }

    public ReadState getReadState(Context context, String path) {
        // A null path throws here, before the try block.
        path = path.trim();
        if (path.isEmpty()) {
            return ReadState.NONE;
        }
        try {
            BookEntry item = BookEntry.parse(path);
            if (item == null) {
                return ReadState.NONE;
            }
            String key = item.getFirstSegment();
            String lookupKey = ViewUtils.toHashKey(key);
            String localPath = RemoteFileCache.resolveLocalPath(context, lookupKey, false);
            String cacheKey = ViewUtils.normalizePath(localPath);
            long now = System.currentTimeMillis();
            String fullPath = CacheManager.getInstance().getCacheStore().getValue(context, cacheKey);
            // A null or empty cache value means the book was never recorded, which is distinct
            // from being read long ago.
            if (fullPath == null || fullPath.isEmpty()) {
                return ReadState.NONE;
            }
            fullPath = StoragePaths.stripRootAlias(context, fullPath);
            // The parsed item is cleared and refilled from the cached full record, so its end time
            // comes from the cache rather than from the input line.
            item.clear();
            item.reparse(fullPath);
            long lastRead = item.getEndTime();
            long diff = now - lastRead;
            // 604800000 ms is 7 × 24 × 3600 × 1000, which is one week. A book read 6 days ago is
            // READ, and one read 8 days ago is READ_OLD.
            long week = 604800000L;
            if (diff < week) {
                return ReadState.READ;
            }
            return ReadState.READ_OLD;
        } catch (Exception ignored) {
        }
        return ReadState.NONE;
    }

    public void clearPending() {
        entries.clear();
        // The shared volume key collection is also emptied, not only this viewer's entries.
        StoragePaths.getVolumeKeys().clear();
    }

    public String getNoImageKey(String key) {
        // Built on the normalized key, so null and blank keys get distinct sentinel-based option
        // names.
        return normalizeKey(key) + ".@option#noimage";
    }

    public boolean isNetworkButton() {
        return prefs.getBoolean("App", "File.List.Button.Network", true);
    }

    public int getAutoScrollRepeat2() {
        getImageConfig().repeatCount = prefs.getInt("ImageView", "AutoScroll.Repeat", getImageConfig().repeatCount);
        return getImageConfig().repeatCount;
    }

    public boolean isGammaEffect() {
        getViewSettings2().gammaEffect = prefs.getBoolean("ImageView", "View.Effect.Gamma", getViewSettings2().gammaEffect);
        return getViewSettings2().gammaEffect;
    }

    public int getScreenBrightness(Context context) {
        getAppConfig().lastPageIndex = prefs.getInt("App", "Screen.Bright", getAppConfig().lastPageIndex);
        // A negative stored brightness means no user value, so the current screen brightness is
        // read instead when a context is available.
        if (getAppConfig().lastPageIndex < 0) {
            if (context != null) {
                try {
                    getAppConfig().lastPageIndex = getScreenBrightness2(context);
                } catch (Exception ignored) {
                }
            }
        }
        return getAppConfig().lastPageIndex;
    }

    public boolean isEpubFont() {
        return prefs.getBoolean("TextView", "View.Epub.Font", true);
    }

    public SplitMode getSplitType2() {
        String raw = prefs.getString("TextView", "Split.Type", getTextConfig().scaleMode.name());

        getTextConfig().scaleMode = SplitMode.fromString(raw);
        return getTextConfig().scaleMode;
    }

    public boolean isSepiaEffect() {
        getViewSettings().sepiaEffect = prefs.getBoolean("TextView", "View.Effect.Sepia", getViewSettings().sepiaEffect);
        return getViewSettings().sepiaEffect;
    }

    public boolean isTitleTime() {
        getAppConfig().showSearch = prefs.getBoolean("App", "View.Title.Time", getAppConfig().showSearch);
        return getAppConfig().showSearch;
    }

    public BookEntry resolveBook2(Context context, BookEntry item) {
        return resolveBookState(context, item, false);
    }

    public ReadState resolveReadState2(Context context, BookEntry item, BookEntry cached, boolean allowProbe) {
        if (item == null) {
            return ReadState.NONE;
        }

        try {
            // A cached record takes precedence. Probing by path is used only without one.
            if (cached != null) {
                return getLastReadStatus(context, cached);
            }

            String path = item.getFirstSegment();
            return resolveType(context, path, allowProbe);
        } catch (Exception ignored) {
        }
        return ReadState.NONE;
    }

    public boolean isLightTheme(Context context, ThemeStyle theme) {
        // "system" is resolved to a concrete theme name first. Any name starting with "light" or
        // "pink" counts as light.
        String name = theme.name().toLowerCase();
        if (name.equalsIgnoreCase("system")) {
            name = ThemeHelper.resolveThemeName(context, name);
        }
        if (name.startsWith("light")) {
            return true;
        }
        return name.startsWith("pink");
    }

    public void setBookList(Context context, List list) {
        pendingList.clear();
        // The incoming list is copied before saving, so later changes by the caller do not reach
        // pendingList.
        pendingList.addAll(new ArrayList(list));

        saveOpdsHistory(context, pendingList);
    }

    public void setBackupImageView(boolean enabled) {
        backupConfig.networkCache = enabled;
        prefs.putBoolean("App", "Config.Backup.ImageView", enabled);
    }

    public void setNoSaveFilePos(boolean enabled) {
        prefs.putBoolean("App", "File.Pos.NoSave", enabled);
    }

    public void setStretchView2(boolean enabled) {
        prefs.putBoolean("ImageView", "View.Stretch", enabled);
    }

    public void reloadBooks() {
        // The list is trimmed to historySize even when no lock was obtained. Unlock happens only
        // for a non-null lock.
        Lock lock = getFileList().lock();
        trimList(getFileList().getList(), historySize);

        if (lock != null) {
            getFileList().unlock(lock);
        }
    }

    public void setBackImageBw(boolean enabled) {
        prefs.putBoolean("TextView", "Color.Back.Image.BW", enabled);
    }

    public void setMoireQuality(boolean moire) {
        prefs.putBoolean("TextView", "Image.Quality.Moire", moire);
    }

    public void setBlurEffect(boolean blur) {
        getViewSettings().blurEffect = blur;
        prefs.putBoolean("TextView", "View.Effect.Blur", getViewSettings().blurEffect);
    }

    public void setTitleFile(boolean show) {
        getAppConfig().showMenu = show;
        prefs.putBoolean("App", "View.Title.File", getAppConfig().showMenu);
    }

    public boolean loadBookInternal(Context context, String file, boolean isImageView, CacheOptions backup) {
        try {
            SettingsStore store = prefs;
            // Image-view loads go into a fresh store so a failed or partial load does not disturb
            // prefs. The result is copied into prefs only after the session is restored.
            if (isImageView) {
                store = new SettingsStore();
            }
            String baseDir = ViewUtils.getSettingsPath(context);
            store.setSettingsDir(baseDir);
            // An empty file name falls back to the store's own file name, which is known only
            // after setSettingsDir.
            if (file.isEmpty()) {
                file = store.getFileName();
            }
            boolean success = store.loadFromFile(context, file);
            // On a failed load, a second attempt uses the hashed, normalized name plus the config
            // suffix. If the name is still empty, the method gives up with false.
            if (!success) {
                if (file.isEmpty()) {
                    file = store.getFileName();
                }
                if (file.isEmpty()) {
                    return false;
                }
                String hashName = ViewUtils.toHashKey(file);
                String normalized = ViewUtils.normalizePath(hashName);
                String fileName = normalized + configFileName();
                success = store.loadFromFile(context, fileName);
            }
            // A null backup is treated as all-enabled, the same default that loadBook passes in.
            if (backup == null) {
                backup = new CacheOptions(true);
            }
            restoreSession(context, store, isImageView, backup);
            if (isImageView) {
                prefs.copyFrom(store);
            } else {
                // The non-image path persists state and refreshes the extension filter, then
                // clears the remembered last path.
                saveState(context);
                getExtensionFilter(context);
                AppPrefs.setLastPath(null);
            }
            // success reflects only the file load. restoreSession still runs when both load
            // attempts fail.
            return success;
        } catch (Exception ignored) {
        }
        return false;
    }

    public ReadState getReadStateByName(Context context, String path, boolean current) {
        // Same as above: a null path throws before the try block.
        path = path.trim();
        if (path.isEmpty()) {
            return ReadState.NONE;
        }
        try {
            String hashed = ViewUtils.toHashKey(path);
            String prefix = StoragePaths.stripRootAlias(context, hashed).toLowerCase();

            // When current is set, the already hashed and stripped prefix is hashed and stripped a
            // second time. The history scan still uses the single-pass prefix.
            String key = prefix;
            if (current) {
                hashed = ViewUtils.toHashKey(prefix);
                key = StoragePaths.stripRootAlias(context, hashed).toLowerCase();
            }

            key = ViewUtils.normalizePath(key);
            key = key.toLowerCase();
            String lastPath = getLastFilePath();
            lastPath = ViewUtils.normalizePath(StoragePaths.stripRootAlias(context, lastPath).toLowerCase()).toLowerCase();
            // An empty last path never matches, so READ_LAST needs a recorded last file. The
            // comparison is case-insensitive on both normalized sides.
            if (!lastPath.isEmpty()) {
                if (lastPath.equalsIgnoreCase(key)) {
                    return ReadState.READ_LAST;
                }
            }
            long now = System.currentTimeMillis();
            // The newest history entry is skipped
            for (int i = getFileList().getList().size() - 2; i >= 0; i--) {
                BookEntry item = (BookEntry) getFileList().getList().get(i);
                if (item == null) {
                    continue;
                }
                String location = StoragePaths.stripRootAlias(context, item.getFirstSegment()).toLowerCase();
                // Prefix matching lets a folder or archive key match any history entry stored
                // beneath it. The first hit ends the scan, whether it is READ or READ_OLD.
                if (location.startsWith(prefix)) {
                    long lastRead = item.getEndTime();
                    long diff = now - lastRead;
                    // one week
                    long limit = 604800000L;
                    if (diff < limit) {
                        return ReadState.READ;
                    }
                    return ReadState.READ_OLD;
                }
            }
        } catch (Exception ignored) {
        }
        return ReadState.NONE;
    }

    public void stopHandler(ColorMode mode) {
        // Threads are released before the handler lookup, so this happens even when no handler
        // exists for the mode.
        releaseThreads();

        int idx = indexOfHandler(mode);
        if (idx < 0) {
            return;
        }
        try {
            HandlerEntry record = (HandlerEntry) handlers.get(idx);
            try {
                // Quitting the looper stops its thread. Failures there are ignored so that the
                // entry is still cleared and removed.
                record.handler.getLooper().quit();
            } catch (Exception ignored) {
            }
            record.handler = null;
        } catch (Exception ignored) {
        }
        try {
            // The entry is removed by index. The index was found before the quit, so nothing else
            // in this method shifts the list in between.
            handlers.remove(idx);
        } catch (Exception ignored) {
        }
    }

    public SettingsStore getFileStore2() {
        return prefs;
    }

    public boolean isOpdsButton() {
        return prefs.getBoolean("App", "File.List.Button.OPDS", true);
    }

    public int getAutoScrollTime2() {
        getImageConfig().timeoutMillis = prefs.getInt("ImageView", "AutoScroll.Time", getImageConfig().timeoutMillis);
        return getImageConfig().timeoutMillis;
    }

    public boolean isGrayImageEffect() {
        getViewSettings2().grayEffect = prefs.getBoolean("ImageView", "View.Effect.Gray", getViewSettings2().grayEffect);
        return getViewSettings2().grayEffect;
    }

    public boolean isAutoBrightness() {
        getAppConfig().showPreview = prefs.getBoolean("App", "Screen.Bright.Control.Auto", getAppConfig().showPreview);
        // Turning on auto brightness also forces showIcons on in memory. It is not reset when auto
        // brightness is off.
        if (getAppConfig().showPreview) {
            getAppConfig().showIcons = true;
        }
        return getAppConfig().showPreview;
    }

    public boolean isEpubImageCut() {
        return prefs.getBoolean("TextView", "View.Epub.Image.Page.Cut", false);
    }

    public PageDirection getPageMoveScrollHorz() {
        String raw = prefs.getString("TextView", "Page.Move.Scroll.Horz", getTextConfig().borderStyle.name());

        getTextConfig().borderStyle = PageDirection.fromString(raw);
        return getTextConfig().borderStyle;
    }

    public boolean isSharpEffect() {
        // Same rule as the invert effect: an inactive viewer reports false and leaves the cached
        // flag untouched.
        if (!isActive()) {
            return false;
        }
        getViewSettings().sharpEffect = prefs.getBoolean("TextView", "View.Effect.Sharp", getViewSettings().sharpEffect);
        return getViewSettings().sharpEffect;
    }

    public LinearLayout findLayout(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            LinearLayout titleBar = (LinearLayout) activity.findViewById(R.id.title_layout2a);
            LinearLayout bottomBar = (LinearLayout) activity.findViewById(R.id.bottom_layout2a);
            // Both bars and their inner label views must exist, otherwise there is no layout to
            // return.
            if (titleBar == null) {
                return null;
            }
            if (bottomBar == null) {
                return null;
            }
            View titleInner = titleBar.findViewById(R.id.labelcheck_image);
            View bottomInner = bottomBar.findViewById(R.id.labelcheck_image);
            if (titleInner == null) {
                return null;
            }
            if (bottomInner == null) {
                return null;
            }

            // The window is prepared and updated before visibility is checked, so the checks see
            // the current full-screen state.
            ViewUtils.prepareLayout(activity);
            isFullScreenMode(activity);

            ViewUtils.updateWindow(activity);
            getViewHeight(bottomBar, R.id.compat);
            // The title bar wins when both bars are visible. null means neither is visible.
            boolean visible = ViewUtils.isVisibleLayout(titleBar);
            if (visible) {
                return titleBar;
            }
            visible = ViewUtils.isVisibleLayout(bottomBar);
            if (visible) {
                return bottomBar;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public BookEntry resolveBookState(Context context, BookEntry item, boolean allowProbe) {
        return findCachedBook(context, item, allowProbe, true);
    }

    public boolean isLightBackground(Context context) {
        ThemeMode theme = ThemeMode.fromString(getCurrentThemeName(context));
        ThemeMode light = ThemeMode.LIGHT;
        // A non-light theme still counts as a light background in READER mode.
        if (theme == light) {
            return true;
        }
        ThreadPriority mode = getMode();
        return mode == ThreadPriority.READER;
    }

    public void saveImageSplitMode(Context context, List list) {
        try {
            String fileName = resolveName(context, ".image_split_mode");
            if (list != null) {
                if (!list.isEmpty()) {
                    // The list is capped at 100 entries by dropping from the front, so the oldest
                    // lines go first. This mutates the caller's list.
                    while (list.size() > 100) {
                        list.remove(0);
                    }
                    SafFileUtils.writeLines(fileName, list);
                    return;
                }
            }
            // A null or empty list deletes the file instead of writing an empty one.
            SafFileUtils.deleteFile(context, fileName);
        } catch (Exception ignored) {
        }
    }

    public void setBackupTextView(boolean enabled) {
        backupConfig.diskCache = enabled;
        prefs.putBoolean("App", "Config.Backup.TextView", backupConfig.diskCache);
    }

    public void setSortFirst(boolean pinned) {
        prefs.putBoolean("App", "File.Sort.First", pinned);
    }

    public void setMarginBottom(int value) {
        prefs.putInt("ImageView", "Margin.Bottom", value);
    }

    public void setWifiDown(boolean enabled) {
        getAppConfig().ready = enabled;
        prefs.putBoolean("App", "Network.Down.Wifi", getAppConfig().ready);
    }

    public void setBackImage(String path) {
        // A non-empty path is also kept as a backup copy. Setting an image clears the background
        // resource id, while clearing the image (empty path) leaves the resource and the backup as
        // they are.
        if (!path.isEmpty()) {
            prefs.putString("TextView", "Color.Back.Image.bkup", path);
        }
        prefs.putString("TextView", "Color.Back.Image", path);

        if (!path.isEmpty()) {
            setBackImageRes(0);
        }
    }

    public void clearFlag(boolean enabled) {
    }

    public void setBlurMore(boolean enabled) {
        getViewSettings().blurMoreEffect = enabled;
        prefs.putBoolean("TextView", "View.Effect.Blur.More", getViewSettings().blurMoreEffect);
    }

    public void setTitlePage(boolean show) {
        getAppConfig().showNavButtons = show;
        prefs.putBoolean("App", "View.Title.Page", getAppConfig().showNavButtons);
    }

    public void closeViewer(Context context) {
        getFileOpener().importPaths(context);
    }

    public CacheManager getBookManager() {
        return bookManager;
    }

    public boolean isShowUnsupport() {
        AppPrefs.showUnsupported = prefs.getBoolean("App", "File.List.Show.Unsupport", AppPrefs.showUnsupported);
        return AppPrefs.showUnsupported;
    }

    public AutoScrollType getAutoScrollType2() {
        String raw = prefs.getString("ImageView", "AutoScroll.Type", getImageConfig().viewType.name());
        getImageConfig().viewType = AutoScrollType.fromString(raw);
        return getImageConfig().viewType;
    }

    public boolean isInvertImage() {
        // An inactive viewer reports false here too, and the preference is not read.
        if (!isActive()) {
            return false;
        }
        getViewSettings2().invertEffect = prefs.getBoolean("ImageView", "View.Effect.Invert", getViewSettings2().invertEffect);
        return getViewSettings2().invertEffect;
    }

    public void readScreenBrightness(Context context) {
        if (context == null) {
            return;
        }
        // A positive value already read is kept. Only zero or negative values trigger a new read
        // from the window.
        if (getAppConfig().lastFileIndex > 0) {
            return;
        }
        try {
            // The context must be an Activity. Any other type throws inside the try and is
            // silently ignored.
            if (((Activity) context).getWindow() == null) {
                return;
            }
            WindowManager.LayoutParams attrs = ((Activity) context).getWindow().getAttributes();
            // screenBrightness is a 0..1 float that is scaled to a percentage, so 0.5 gives 50. A
            // negative "no override" value gives a negative result, which the guard above does not
            // block on the next call.
            getAppConfig().lastFileIndex = (int) (attrs.screenBrightness * 100f);
        } catch (Exception ignored) {
        }
    }

    public EpubImageSize getEpubImageSize() {
        String raw = prefs.getString("TextView", "View.Epub.Image.Size", EpubImageSize.LARGE.name());
        return EpubImageSize.fromString(raw);
    }

    public ScrollMode getPageMoveScroll() {
        String raw = prefs.getString("TextView", "Page.Move.Scroll", getTextConfig().scrollMode.name());

        getTextConfig().scrollMode = ScrollMode.fromString(raw);
        return getTextConfig().scrollMode;
    }

    public boolean isTextArt() {
        getViewSettings().textArtEffect = prefs.getBoolean("TextView", "View.Effect.TextArt", getViewSettings().textArtEffect);
        return getViewSettings().textArtEffect;
    }

    public boolean isTitleMargin() {
        getAppConfig().autoCrop = prefs.getBoolean("App", "View.Title.Margin", getAppConfig().autoCrop);
        return getAppConfig().autoCrop;
    }

    // ---------------- Supporting types ----------------

    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        /**
         * Pairs a mode with the handler serving it. stopHandler quits the handler's looper and
         * nulls the handler when the entry is removed.
         */
        public HandlerEntry(ColorMode t, Handler h) {
            target = t;
            handler = h;
        }
    }
}
