package app.viewer;

import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.converter.IndexConverter;
import app.prefs.KeyValueStore;
import app.reader.options.AutoScrollType;
import app.reader.options.EpubImageMode;
import app.reader.options.PageAction;
import app.reader.options.PageDirection;
import app.reader.options.PageViewMode;
import app.reader.options.SpacingMode;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.reader.options.TouchMode;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.settings3.ColorIndex;
import app.settings3.ColorMode;
import app.settings3.Corner;
import app.settings3.ExitMode;
import app.settings3.FontSize;
import app.settings3.HideMode;
import app.settings3.PageFlipStyle;
import app.settings3.ReaderAction;
import app.settings3.ScreenMode;
import app.settings3.ScrollSpeed;
import app.settings3.StartupMode;
import app.settings3.SyncType;
import app.settings3.TabMenu;
import app.settings3.TtsTextType;
import app.theme.ThemeMode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.alvario.easyview.recyclerview.LayoutMode;

import html.Alignment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Base for viewer settings: most getters re-read the stored preference on each call and write the
 * result back into the in-memory config field, so the field always holds the last value read or
 * set.
 */
abstract class ViewerBase implements StyleConstants {
    private final List handlers;
    private final List pendingList;
    private final SettingsStore prefs;
    private long bannerViewTime;
    private long lastCheckTime;
    protected long lastAccess;
    private boolean adFree;
    private long bannerExpiry;
    private final CacheOptions backupConfig;
    private boolean bannerClosed;
    private boolean busy;
    private boolean busy2;
    private boolean bannerHidden;
    private String defaultPath;
    public long lastActiveTime;
    public long lastSyncTime;

    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        public HandlerEntry(ColorMode target, Handler handler) {
            this.target = target;
            this.handler = handler;
        }
    }

    public void setGrayEffect(boolean value) {
        this.getViewSettings2().grayEffect = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Gray", this.getViewSettings2().grayEffect);
    }

    public void setSyncDate(long value) {
        // Sync settings are written only while needsReload() is true. Otherwise the call is a
        // no-op and neither memory nor storage changes.
        if (!this.needsReload()) return;
        SyncManager.config.lastTime = value;
        this.prefs.putLong("App", "Sync.Date", value);
    }

    public void setEpubImageMode(EpubImageMode value) {
        this.getTextConfig().visibility = value;
        this.prefs.putString("TextView", "View.Epub.Image.Show", this.getTextConfig().visibility.name());
    }

    public void setTtsTextType(TtsTextType value) {
        this.prefs.putString("TextView", "TTS.text.type", value.name());
    }

    public void setHistoryType(FontSize value) {
        this.saveIconSize(".History", value);
    }

    public void setPageMovePercent(boolean value) {
        this.getAppConfig().lockOrientation = value;
        this.prefs.putBoolean("App", "Page.Move.Percent", this.getAppConfig().lockOrientation);
    }

    public String getAppPath(Context context, String value) {
        String filesPath = StoragePaths.getFilesDirPath(context);
        return ViewUtils.joinPath(filesPath, "easyview" + value);
    }

    public boolean fixHistoryPaths(Context context) {
        try {
            // Walks from the end backward so removing a null entry does not shift the indexes
            // still to be visited.
            int i = getFileList().count() - 1;
            while (i >= 0) {
                BookEntry entry = getFileList().getItem(i);
                if (entry == null) {
                    getFileList().removeAt(i);
                } else {
                    String path = ViewUtils.normalizePath(entry.getFirstSegment());
                    String normalized = StoragePaths.stripRootAlias(context, path);
                    // An entry is rewritten only when the cache holds a non-empty replacement for
                    // its normalized first segment. Any other entry keeps its path.
                    String cached = FileOps.getCacheManager().getEntries().getValue(normalized);
                    if (cached != null && !cached.isEmpty()) {
                        if (entry.isHidden()) {
                            cached = ViewUtils.normalizePath(cached);
                        }
                        entry.setSegment(0, cached);
                        getFileList().setAt(i, entry);
                    }
                }
                --i;
            }
        } catch (Exception ignored) {
        }
        // Always returns true, even when an exception stops the walk partway through.
        return true;
    }

    public boolean isBackupBookmark() {
        this.backupConfig.pageCache = this.prefs.getBoolean("App", "Config.Backup.Bookmark", this.backupConfig.pageCache);
        return this.backupConfig.pageCache;
    }

    public ExitMode getBackKeyMode() {
        this.getAppConfig().closeAction = ExitMode.fromString(this.prefs.getString("App", "Key.Back.File", this.getAppConfig().closeAction.name()));
        return this.getAppConfig().closeAction;
    }

    public boolean isBrightSwipeGesture() {
        this.getAppConfig().showHidden = this.prefs.getBoolean("App", "Gesture.Bright.Swipe", this.getAppConfig().showHidden);
        return this.getAppConfig().showHidden;
    }

    public boolean isShuffleView() {
        return this.prefs.getBoolean("ImageView", "View.Shuffle", false);
    }

    public StartupMode getStartupMode() {
        this.getAppConfig().confirmMode = StartupMode.fromString(this.prefs.getString("App", "File.Startup", this.getAppConfig().confirmMode.name()));
        return this.getAppConfig().confirmMode;
    }

    /**
     * Before the version check passes, a missing stored value defaults to false rather than the
     * in-memory value. An explicitly stored value still wins.
     */
    public boolean isAutoScrollButton() {
        boolean defaultValue = this.getTextConfig().autoPlay;
        if (!this.isVersionCheckPassed()) {
            defaultValue = false;
        }
        this.getTextConfig().autoPlay = this.prefs.getBoolean("TextView", "AutoScroll.control.button", defaultValue);
        return this.getTextConfig().autoPlay;
    }

    public PageFlipStyle getPageAnimation() {
        this.getTextConfig().shadow = PageFlipStyle.fromString(this.prefs.getString("TextView", "Page.Ani", this.getTextConfig().shadow.name()));
        return this.getTextConfig().shadow;
    }

    public boolean isRegexReplace() {
        return this.prefs.getBoolean("App", "Change.Arrange.Replace.regex", false);
    }

    public ColorIndex getTtsMenuPos() {
        this.getAppConfig().barPosition = ColorIndex.fromString(this.prefs.getString("App", "TTS.menubar.pos", this.getAppConfig().barPosition.name()));
        return this.getAppConfig().barPosition;
    }

    public boolean isAdsBlocked() {
        return this.adFree || this.bannerClosed;
    }

    /**
     * Each loader is told whether an earlier step already reported a load. Once any step returns
     * true, the flag stays true for all later steps.
     */
    public void applyPendingFlags(Context context) {
        try {
            boolean reloadNeeded = false;
            if (this.ensureHistoryLoaded(context, false)) {
                reloadNeeded = true;
            }
            if (this.ensureDefaultsLoaded(context, reloadNeeded)) {
                reloadNeeded = true;
            }
            if (this.checkAndLoad(context, reloadNeeded)) {
                reloadNeeded = true;
            }
            if (this.loadIfEmpty(context, reloadNeeded)) {
                reloadNeeded = true;
            }
            this.ensurePendingListLoaded(context, reloadNeeded);
        } catch (Exception ignored) {
        }
    }

    public void setPopupMode(boolean value) {
        this.getAppConfig().showBattery = value;
        this.prefs.putBoolean("App", "Popup.Mode", this.getAppConfig().showBattery);
    }

    public void onItemSelected(LayoutMode value) {
    }

    /**
     * Clamped to 100..600000 ms, which is 0.1 s to 10 min. The value is stored only when it
     * changes, so an out-of-range input that clamps to the current value writes nothing.
     */
    public void setAutoScrollTime(int value) {
        if (value < 100) {
            value = 100;
        }
        if (value > 600000) {
            value = 600000;
        }
        // Compared after clamping. For example, 50 becomes 100 and is skipped if 100 is already
        // set.
        if (this.getImageConfig().timeoutMillis == value) {
            return;
        }
        this.getImageConfig().timeoutMillis = value;
        this.prefs.putInt("ImageView", "AutoScroll.Time", this.getImageConfig().timeoutMillis);
    }

    public void setInvertEffect(boolean value) {
        this.getViewSettings2().invertEffect = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Invert", this.getViewSettings2().invertEffect);
    }

    public void setSyncFolder(String value) {
        if (!this.needsReload()) return;
        SyncManager.config.localRoot = value;
        this.prefs.putString("App", "Sync.Folder", value);
    }

    public void setStretchView(boolean value) {
        this.prefs.putBoolean("TextView", "View.Stretch", value);
    }

    public void setTextAlign(Alignment value) {
        this.getTextConfig().effect = value;
        this.prefs.putString("TextView", "Text.Align", this.getTextConfig().effect.name());
    }

    public void setFileIconType(HideMode value) {
        this.getAppConfig().filterType = value;
        this.prefs.putString("App", "File.Icon.Type", this.getAppConfig().filterType.name());
    }

    public void setPageVibrate(boolean value) {
        this.prefs.putBoolean("App", "Page.Vibrate", value);
    }

    public String getSystemFile(String value) {
        String filesPath = StoragePaths.getFilesDirCached();
        return ViewUtils.joinPath(filesPath, "easyview" + value);
    }

    /**
     * Refreshes flags at most once per 60000 ms, which is one minute. A lastAccess of 0 means not
     * yet refreshed and forces a refresh.
     */
    public void refreshIfExpired(Context context) {
        if (this.lastAccess == 0L || System.currentTimeMillis() - this.lastAccess > 60000L) {
            this.lastAccess = System.currentTimeMillis();
            this.refreshAppFlags(context);
        }
    }

    public boolean isBackupDevice() {
        this.backupConfig.metaCache = this.prefs.getBoolean("App", "Config.Backup.Device", this.backupConfig.metaCache);
        return this.backupConfig.metaCache;
    }

    public boolean isDeleteConfirm() {
        return this.prefs.getBoolean("App", "File.Delete.Confirm", false);
    }

    public boolean isGestureList() {
        this.getAppConfig().enableGestures = this.prefs.getBoolean("App", "Gesture.List", this.getAppConfig().enableGestures);
        return this.getAppConfig().enableGestures;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Falls back to "system" if reading or parsing the stored theme throws.
     */
    public String getAppThemeName(Context context) {
        String themeName = "system";
        try {
            themeName = ThemeMode.fromString(this.prefs.getString("App", "App.Theme", "system")).getName().toLowerCase();
        } catch (Exception ignored) {
        }
        return themeName;
    }

    public ReaderAction getNextButtonType() {
        this.getTextConfig().pageNextAction = ReaderAction.fromString(this.prefs.getString("TextView", "BT.button.next", this.getTextConfig().pageNextAction.name()));
        return this.getTextConfig().pageNextAction;
    }

    public boolean isPageClipText() {
        return this.prefs.getBoolean("TextView", "Page.ClipText", false);
    }

    /**
     * Reads as false whenever the viewer is not active, regardless of the stored flag.
     */
    public boolean isReplaceArrange() {
        if (this.isActive()) {
            return this.prefs.getBoolean("App", "Change.Arrange.Replace", false);
        }
        return false;
    }

    public String resolvePath(String value) {
        return this.resolveDefaultPath(value);
    }

    /**
     * Default for a 3x3 tap grid cell (x = column, y = row, each 0..2): top row goes to the
     * previous page, bottom row to the next page, middle-left opens view options and middle-right
     * opens options. A stored value under "<touchName>.<x>_<y>" overrides the default.
     */
    public PageAction getTapAction(ColorMode target, TapType value, int x, int y) {
        String prefsSection;
        String touchName = this.touchName(value);
        PageAction defaultAction = PageAction.NONE;
        if (y == 0) {
            defaultAction = PageAction.PAGE_PREV;
        } else if (y == 2) {
            defaultAction = PageAction.PAGE_NEXT;
        } else if (y == 1) {
            if (x == 0) {
                defaultAction = PageAction.VIEW_OPTION;
            } else if (x == 2) {
                defaultAction = PageAction.OPTION;
            }
        }
        if (target == ColorMode.IMAGE) {
            prefsSection = "ImageView";
            // Only image views give the center cell (1,1) a default, which is zoom. In text views
            // the center stays NONE.
            if (x == 1) {
                if (y == 1) {
                    defaultAction = PageAction.ZOOM;
                }
            }
        } else {
            prefsSection = "TextView";
        }
        // Only a single tap gets the grid defaults. Every other tap type defaults to NONE unless a
        // value was stored for it.
        if (value != TapType.SINGLE_TAP) {
            defaultAction = PageAction.NONE;
        }
        // The key is built with the default locale. For example, touch name "Tap" at x=2, y=0
        // gives "Tap.2_0".
        String key = String.format(Locale.getDefault(), "%s.%d_%d", touchName, x, y);
        return PageAction.fromString(this.prefs.getString(prefsSection, key, defaultAction.name()));
    }

    public boolean isTextAdsHidden() {
        return this.adFree || this.bannerHidden;
    }

    public void openFtpSearch(Context context, String value) {
        try {
            KeyValueStore store = SafFileUtils.readPropertiesFile(context, "easyview.ftp_opds_search");
            store.removeKey(value);
            this.saveOpdsSearch(context, store);
        } catch (Exception ignored) {
        }
    }

    /**
     * A first run is detected by an empty stored first date. That date is written before
     * preparation starts, so a failure in preparation still leaves it set and later calls return
     * false.
     */
    public boolean checkFirstRun(Context context) {
        try {
            if (this.getFirstDate().isEmpty()) {
                String firstDate = this.currentDateText();
                this.prefs.putString("App", "App.First.Date", firstDate);
                this.startPreparation(context, false);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void addFavorite(LayoutMode value) {
        this.saveFileListType(".Favorites", value);
    }

    public void setAutoScrollType(AutoScrollType value) {
        if (this.getImageConfig().viewType == value) {
            return;
        }
        this.getImageConfig().viewType = value;
        this.prefs.putString("ImageView", "AutoScroll.Type", this.getImageConfig().viewType.name());
    }

    public void setSepiaEffect(boolean value) {
        this.getViewSettings2().sepiaEffect = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Sepia", this.getViewSettings2().sepiaEffect);
    }

    public void setSyncHost(String value) {
        if (!this.needsReload()) return;
        SyncManager.config.remoteRoot = value;
        this.prefs.putString("App", "Sync.Host", value);
    }

    /**
     * Indent is clamped to 0..8 before it is stored.
     */
    public void setIndentSize(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 8) {
            value = 8;
        }
        this.getTextConfig().columnCount = value;
        this.prefs.putInt("TextView", "Indent.size", this.getTextConfig().columnCount);
    }

    public void setForceArrangeType(SpacingMode value) {
        this.getTextConfig().decoration = value;
        this.prefs.putString("TextView", "Change.Arrange.Force.Type", this.getTextConfig().decoration.name());
    }

    public void setEpubThumb(boolean value) {
        this.setAppFlag("File.Icon.Thumb.epub", value);
    }

    public void setSpenAirHorz(IndexConverter value) {
        this.getAppConfig().secondaryAction = value;
        this.prefs.putString("App", "SPen.Air.Horz", this.getAppConfig().secondaryAction.name());
    }

    public String getDefaultPath() {
        String normalized = ViewUtils.normalizeDefault(this.prefs.getString("App", "Path.Def", this.defaultPath));
        this.defaultPath = normalized;
        return normalized;
    }

    /**
     * No banner when isLoaded() is true or there is no context. Otherwise the banner is due once
     * 300000 ms, which is 5 minutes, have passed since the stored date. A missing date counts as
     * 0, so the banner shows.
     */
    public boolean shouldShowBanner(Context context) {
        try {
            if (this.isLoaded()) {
                return false;
            }
            if (context == null) {
                return false;
            }
            SharedPreferences prefs = context.getSharedPreferences("ezview.banner.view.date", 0);
            if (prefs == null) {
                return false;
            }
            long lastDate = prefs.getLong("date", 0L);
            // Show again once five minutes have passed since the last view.
            if (lastDate + 300000L < System.currentTimeMillis()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean isBackupDevicePw() {
        this.backupConfig.forceRefresh = this.prefs.getBoolean("App", "Config.Backup.Device.SavePW", this.backupConfig.forceRefresh);
        return this.backupConfig.forceRefresh;
    }

    public boolean isDeleteHide() {
        return this.prefs.getBoolean("App", "File.Delete.Hide", false);
    }

    public boolean isTtsGesture() {
        return this.prefs.getBoolean("App", "Gesture.TTS", true);
    }

    public PageViewMode getSplitType() {
        this.getImageConfig().splitMode = PageViewMode.fromString(this.prefs.getString("ImageView", "Split.Type", this.getImageConfig().splitMode.name()));
        return this.getImageConfig().splitMode;
    }

    public String getCurrentThemeName(Context context) {
        String themeName = this.getTheme(context).getName();
        return themeName;
    }

    public int getPageLineButton() {
        this.getTextConfig().currentPage = this.prefs.getInt("TextView", "BT.button.page.line", this.getTextConfig().currentPage);
        return this.getTextConfig().currentPage;
    }

    public boolean isLastPageFill() {
        return this.prefs.getBoolean("TextView", "Page.Last.Fill", false);
    }

    public ArrangePreset getTitleListPreset() {
        return ArrangePreset.fromString(this.prefs.getString("App", "View.TitleList.preset", ArrangePreset.DEFAULT.name()));
    }

    /**
     * Returns 0 when isLoaded() is true, when there is no context, or when no point value is
     * stored.
     */
    public long getRewardPoint(Context context) {
        long result = 0L;
        try {
            if (this.isLoaded()) {
                return 0L;
            }
            if (context == null) {
                return 0L;
            }
            SharedPreferences prefs = context.getSharedPreferences("ezview.banner.user.reward", 0);
            if (prefs == null) {
                return 0L;
            }
            result = prefs.getLong("point", 0L);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * TouchCorner.NONE short-circuits to PageAction.NONE without reading storage.
     */
    public PageAction getCornerAction(ColorMode target, TouchCorner value) {
        if (value == TouchCorner.NONE) {
            return PageAction.NONE;
        }
        String prefsSection = target == ColorMode.IMAGE ? "ImageView" : "TextView";
        PageAction defaultAction = PageAction.NONE;
        String key = this.getTouchCornerKey(value);
        return PageAction.fromString(this.prefs.getString(prefsSection, key, defaultAction.name()));
    }

    /**
     * bannerExpiry is reset first, so it stays 0 unless a stored expiry exists and still lies in
     * the future.
     */
    public boolean updateBannerDate(Context context) {
        try {
            this.bannerExpiry = 0L;
            if (this.isLoaded()) {
                return false;
            }
            if (context == null) {
                return false;
            }
            SharedPreferences prefs = context.getSharedPreferences("ezview.banner.user.date", 0);
            if (prefs == null) {
                return false;
            }
            long expiry = prefs.getLong("banner.date", 0L);
            if (expiry > 0L && System.currentTimeMillis() < expiry) {
                this.bannerExpiry = expiry;
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Null and blank paths are ignored. Matching ignores case and removes only the first match,
     * and the list is saved even when nothing was removed.
     */
    public void removeHistory(Context context, String value) {
        if (value == null) {
            return;
        }
        try {
            String key = ViewUtils.normalizePath(value);
            if (key.isEmpty()) {
                return;
            }
            int index = this.indexOfIgnoreCase(this.pendingList, key);
            if (index >= 0) {
                this.pendingList.remove(index);
            }
            this.saveOpdsHistory(context, this.pendingList);
        } catch (Exception ignored) {
        }
    }

    /**
     * A non-empty path has its root alias stripped, is marked hidden when it parses as a
     * BookEntry, and is stripped again after re-serializing. An empty path clears the startup
     * path. A null value throws here.
     */
    public void setStartupPath(Context context, String value) {
        String stored = "";
        if (!value.isEmpty()) {
            String normalized = StoragePaths.stripRootAlias(context, value);
            BookEntry entry = BookEntry.parse(normalized);
            if (entry != null) {
                entry.setHidden(true);
                normalized = entry.toString();
            }
            stored = StoragePaths.stripRootAlias(context, normalized);
            this.getAppConfig().path = stored;
        } else {
            this.getAppConfig().path = stored;
        }
        this.prefs.putString("App", "App.Startup.Path", stored);
    }

    public void onItemLongClick(LayoutMode value) {
    }

    public void setAutoScrollButton(boolean value) {
        this.getImageConfig().showIndex = value;
        this.prefs.putBoolean("ImageView", "AutoScroll.control.button", this.getImageConfig().showIndex);
    }

    public void setSharpEffect(boolean value) {
        this.getViewSettings2().sharpEffect = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Sharp", this.getViewSettings2().sharpEffect);
    }

    public void setSyncMsgHide(boolean value) {
        SyncManager.config.autoStart = value;
        this.prefs.putBoolean("App", "Sync.Msg.Hide", value);
    }

    /**
     * Line space is clamped to -50..200 and stored only when it changes.
     */
    public void setLineSpace(int value) {
        if (value > 200) {
            value = 200;
        }
        if (value < -50) {
            value = -50;
        }
        if (this.getTextConfig().rowHeight == value) {
            return;
        }
        this.getTextConfig().rowHeight = value;
        this.prefs.putInt("TextView", "LineSpace", this.getTextConfig().rowHeight);
    }

    public void setGalmuriPreset(ArrangePreset value) {
        this.prefs.putString("App", "Change.Arrange.Galmuri.preset", value.name());
    }

    public void setImageThumb(boolean value) {
        this.setAppFlag("File.Icon.Thumb.image", value);
    }

    public void setSpenAirVert(IndexConverter value) {
        this.getAppConfig().primaryAction = value;
        this.prefs.putString("App", "SPen.Air.Vert", this.getAppConfig().primaryAction.name());
    }

    /**
     * Busy means active within the last 8000 ms with more than 5 list entries.
     */
    public boolean isBusy() {
        // Recently active with more than a handful of entries.
        if (System.currentTimeMillis() - this.lastActiveTime < 8000L && this.getFileList().count() > 5) {
            return true;
        }
        return false;
    }

    public boolean isBackupDic() {
        this.backupConfig.indexCache = this.prefs.getBoolean("App", "Config.Backup.Dic", this.backupConfig.indexCache);
        return this.backupConfig.indexCache;
    }

    public boolean isHighLight() {
        this.getAppConfig().showThumbnail = this.prefs.getBoolean("App", "File.HighLight", this.getAppConfig().showThumbnail);
        return this.getAppConfig().showThumbnail;
    }

    /**
     * releaseThreads() runs before the lookup. Returns null when no handler is registered for the
     * target.
     */
    public Handler getHandler(ColorMode target) {
        this.releaseThreads();
        int index = this.indexOfHandler(target);
        if (index < 0) {
            return null;
        }
        try {
            HandlerEntry entry = (HandlerEntry) this.handlers.get(index);
            return entry.handler;
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean isSplitScroll() {
        return this.prefs.getBoolean("ImageView", "Split.Scroll", false);
    }

    public Corner getOptionButtonPos() {
        this.getAppConfig().overlayCorner = Corner.fromString(this.prefs.getString("App", "Option.Button.Position", this.getAppConfig().overlayCorner.name()));
        return this.getAppConfig().overlayCorner;
    }

    public ReaderAction getPlayPauseButtonMode() {
        this.getTextConfig().defaultAction = ReaderAction.fromString(this.prefs.getString("TextView", "BT.button.play_pause", this.getTextConfig().defaultAction.name()));
        return this.getTextConfig().defaultAction;
    }

    public TouchMode getPageMove2() {
        this.getTextConfig().direction = TouchMode.fromString(this.prefs.getString("TextView", "Page.Move", this.getTextConfig().direction.name()));
        return this.getTextConfig().direction;
    }

    public boolean isTouchReverse() {
        return this.prefs.getBoolean("TextView", "Touch.Reverse", false);
    }

    /**
     * Returns only the first trimmed line of the file. A missing file, an empty file (readLine
     * returns null), or any read error gives null.
     */
    public String readUserDataFile(Context context, String name) {
        String result = null;
        if (context == null) {
            return null;
        }
        try {
            String filePath = this.resolvePath("ezview.temp.user.data_" + name + ".ucfg");
            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                line = reader.readLine().trim();
            }
            result = line;
        } catch (Exception ignored) {
        }
        return result;
    }

    public ScrollSpeed getLongPagingSpeed() {
        String lookupKey = "Touch.Long.Paging.Speed";
        ScrollSpeed defaultValue = ScrollSpeed.NORMAL;
        return ScrollSpeed.fromString(this.prefs.getString("App", lookupKey, defaultValue.name()));
    }

    /**
     * True only in the FULL_NOTCH modes when the notch check passes. Every other mode, including
     * FULL and FULL_HIDE, gives false.
     */
    public boolean isNotchExcluded(Activity activity, boolean value) {
        ScreenMode mode = this.getNotchMode(activity);
        boolean hasNotch = ViewUtils.isNotchSafe(activity, value);
        if (mode == ScreenMode.FULL || mode == ScreenMode.FULL_HIDE) {
            return false;
        }
        if (mode != ScreenMode.FULL_NOTCH && mode != ScreenMode.FULL_NOTCH_HIDE) {
            return false;
        }
        if (hasNotch) {
            return true;
        }
        return false;
    }

    /**
     * Matches by prefix against the lowercased, alias-stripped path, removes the first match, and
     * always re-saves the list.
     */
    public void removeBookmark(Context context, String value) {
        try {
            BookEntry entry = BookEntry.parse(value);
            if (entry == null) {
                return;
            }
            String key = StoragePaths.stripRootAlias(context, entry.getFirstSegment()).toLowerCase();
            List bookmark = this.loadImageSplitModes(context);
            int index = this.indexOfPrefix(bookmark, key);
            if (index >= 0) {
                bookmark.remove(index);
            }
            this.saveImageSplitMode(context, bookmark);
        } catch (Exception ignored) {
        }
    }

    public void setStartupType(TabMenu value) {
        this.getAppConfig().menuTab = value;
        this.prefs.putString("App", "App.Startup.Type", this.getAppConfig().menuTab.name());
    }

    public void setDefaultValue(int value) {
        this.saveGridSize("", value);
    }

    public void saveNextButtonType(ReaderAction value) {
        this.prefs.putString("ImageView", "BT.button.next", value.name());
    }

    /**
     * Turning TextArt on switches off the More and Low variants first, so at most one stays
     * enabled. Turning it off leaves them as they are.
     */
    public void setTextArtEffect(boolean value) {
        this.getViewSettings2().textArtEffect = value;
        if (this.getViewSettings2().textArtEffect) {
            this.setTextArtMore(false);
            this.setTextArtLow(false);
        }
        this.prefs.putBoolean("ImageView", "View.Effect.TextArt", this.getViewSettings2().textArtEffect);
    }

    /**
     * Written only on change, so no storage write happens when the sync type is unchanged.
     */
    public void setSyncType(SyncType value) {
        if (SyncManager.config.syncMode == value) return;
        SyncManager.config.syncMode = value;
        this.prefs.putString("App", "Sync.Type", value.name());
    }

    public void setLineSpaceUnit(boolean value) {
        this.getTextConfig().wrapText = value;
        this.prefs.putBoolean("TextView", "LineSpace.UnitType", this.getTextConfig().wrapText);
    }

    public void setGalmuri(boolean value) {
        this.prefs.putBoolean("App", "Change.Arrange.Galmuri", value);
    }

    public void setPdfThumb(boolean value) {
        this.setAppFlag("File.Icon.Thumb.pdf", value);
    }

    public void setSpenButton(IndexConverter value) {
        this.getAppConfig().nextAction = value;
        this.prefs.putString("App", "SPen.Button", this.getAppConfig().nextAction.name());
    }

    /**
     * Blank paths and paths containing "//" are never reported as duplicates. Other paths compare
     * case-insensitively after alias stripping and normalization.
     */
    public boolean isDuplicateFile(Context context, BookEntry value) {
        if (value == null) {
            return false;
        }
        try {
            String currentPath = value.getFirstSegment().trim();
            if (currentPath.isEmpty()) {
                return false;
            }
            if (currentPath.contains("//")) {
                return false;
            }
            String normalized = StoragePaths.stripRootAlias(context, currentPath);
            String key = ViewUtils.normalizePath(normalized);
            List fileList = this.getFileStore().getList();
            Iterator iterator = fileList.iterator();
            while (iterator.hasNext()) {
                BookEntry entry = (BookEntry) iterator.next();
                if (entry == null) continue;
                String other = StoragePaths.stripRootAlias(context, entry.getFirstSegment());
                String otherKey = ViewUtils.normalizePath(other);
                if (!otherKey.equalsIgnoreCase(key)) {
                    continue;
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean isBackupFavorites() {
        this.backupConfig.textCache = this.prefs.getBoolean("App", "Config.Backup.Favorites", this.backupConfig.textCache);
        return this.backupConfig.textCache;
    }

    public boolean isHighLightDone() {
        this.getAppConfig().showFileSize = this.prefs.getBoolean("App", "File.HighLight.Done", this.getAppConfig().showFileSize);
        return this.getAppConfig().showFileSize;
    }

    /**
     * Looks up by prefix first and loads from the path only when create is true and nothing was
     * found. A null value throws on trim.
     */
    public BookEntry findFile(Context context, String value, boolean create) {
        String key = value.trim();
        if (key.isEmpty()) {
            return null;
        }
        BookEntry entry = this.findBookByPrefix(context, key);
        if (create && entry == null) {
            entry = this.loadBookByPath(context, key);
        }
        return entry;
    }

    public PageDirection getPageScrollHorz() {
        this.getImageConfig().touchMode = PageDirection.fromString(this.prefs.getString("ImageView", "Page.Move.Scroll.Horz", this.getImageConfig().touchMode.name()));
        return this.getImageConfig().touchMode;
    }

    /**
     * A stored alpha outside 0..90 is clamped in memory. The clamped value is not written back to
     * storage.
     */
    public int getOptionAlpha() {
        this.getAppConfig().autoSpeed = this.prefs.getInt("App", "Option.Button.Alpha", this.getAppConfig().autoSpeed);
        if (this.getAppConfig().autoSpeed > 90) {
            this.getAppConfig().autoSpeed = 90;
        }
        if (this.getAppConfig().autoSpeed < 0) {
            this.getAppConfig().autoSpeed = 0;
        }
        return this.getAppConfig().autoSpeed;
    }

    public ReaderAction getPrevButtonMode() {
        this.getTextConfig().pagePrevAction = ReaderAction.fromString(this.prefs.getString("TextView", "BT.button.prev", this.getTextConfig().pagePrevAction.name()));
        return this.getTextConfig().pagePrevAction;
    }

    public boolean isPageLinePrev() {
        this.getTextConfig().underline = this.prefs.getBoolean("TextView", "Page.PrevLine", this.getTextConfig().underline);
        return this.getTextConfig().underline;
    }

    public boolean isTrimLeft() {
        return this.prefs.getBoolean("TextView", "Trim.Left", true);
    }

    /**
     * Null, empty or non-numeric content reads as 0, so 0 cannot be told apart from "unset".
     */
    public long readUserLong(Context context, String value) {
        String raw = this.readUserDataFile(context, value);
        if (raw == null) {
            return 0L;
        }
        if (raw.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * True if any of the four corners maps to an action other than NONE.
     */
    public boolean hasCornerAction(ColorMode target) {
        PageAction topLeft = this.getCornerAction(target, TouchCorner.TOP_LEFT);
        PageAction none = PageAction.NONE;
        if (topLeft != none) {
            return true;
        }
        if (this.getCornerAction(target, TouchCorner.TOP_RIGHT) != none) {
            return true;
        }
        if (this.getCornerAction(target, TouchCorner.BOTTOM_LEFT) != none) {
            return true;
        }
        if (this.getCornerAction(target, TouchCorner.BOTTOM_RIGHT) != none) {
            return true;
        }
        return false;
    }
}
