package app.viewer;

import app.text.KeyValueTable;

import app.reader.options.EpubImageShow;
import app.reader.options.KeyAction;
import app.reader.options.PageDirection;
import app.reader.options.SortOptions;

import app.catalog.BookEntry;
import app.catalog.DownloadCache;

import app.prefs.KeyValueStore;
import app.cache2.CacheStore;

import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.settings3.ArrangePreset;
import app.settings3.CleanupPeriod;
import app.settings3.ColorMode;
import app.settings3.ColorScheme;
import app.settings3.FontSize;
import app.settings3.HideMode;
import app.settings3.MenuScope;
import app.settings3.PageTurnEffect;
import app.settings3.PercentStep;
import app.settings3.ResumeMode;
import app.settings3.ScreenMode;
import app.settings3.SleepTimer;
import app.settings3.Source;
import app.settings3.TabMenu;
import app.settings3.TextType;
import app.settings3.ViewSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.WindowManager;
import com.alvario.easyview.ezview.TEzViewText;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Base for viewer settings. Most getters write the stored value back into the in-memory config
 * field before returning it, so a read also refreshes the cache; the current in-memory value is
 * the default when nothing is stored.
 */
abstract class ViewerBase implements StyleConstants {

    protected final CacheManager bookManager;
    private final FileList2 fileList;
    private final FavoritesTab fileStore;
    private final BookmarkList favorites;
    private final SettingsStore prefs;
    private final KeyValueStore configStore;
    protected boolean dirty;
    protected boolean autoBackup;
    protected Source backupMode;
    protected boolean paused;
    protected boolean fullScreen;
    protected boolean backupSd;

    private final List handlers;

    private String defaultPath;

    private long bannerExpiry;

    private boolean hasPermission;

    /**
     * The enum is stored by name(), so renaming a constant orphans values already saved under this
     * key.
     */
    public void setPageMoveMode(PageDirection direction) {
        this.getImageConfig().touchMode = direction;
        this.prefs.putString("ImageView", "Page.Move.Scroll.Horz", this.getImageConfig().touchMode.name());
    }

    /**
     * Does nothing when the activity or its window is null, and swallows every exception, so a
     * failure leaves the window brightness unchanged.
     */
    public void applyScreenBrightness(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            // The stored brightness is read before the window check, so the config is refreshed
            // even when no window exists yet.
            this.readScreenBrightness(activity);
            if (activity.getWindow() == null) {
                return;
            }

            int brightness = this.getScreenBrightness(activity);
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // Manual mode maps the 0..100 percentage onto the window's 0.0..1.0 range, for example
            // 40 becomes 0.4F.
            if (!this.isAutoBrightness()) {
                attributes.screenBrightness = brightness / 100.0F;
                activity.getWindow().setAttributes(attributes);
            } else if (this.getAppConfig().showIcons) {
                attributes.screenBrightness = this.getAppConfig().lastFileIndex;
                activity.getWindow().setAttributes(attributes);
                attributes.screenBrightness = -1.0F;
                activity.getWindow().setAttributes(attributes);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void setEpubTtsAutoPlay(boolean enabled) {
        this.prefs.putBoolean("TextView", "View.Epub.TTS.AutoPlay", enabled);
    }

    public void setTtsDictPreset(ArrangePreset preset) {
        this.prefs.putString("App", "TTS.dic.preset", preset.name());
    }

    public void setWordWrapNatural(boolean enabled) {
        this.prefs.putBoolean("TextView", "WordWrap.Natural", enabled);
    }

    public void setHexColorMode(boolean enabled) {
        this.prefs.putBoolean("App", "Color.HexMode", enabled);
    }

    /**
     * Only touches the book manager's config store, and returns quietly when there is no manager.
     * Exceptions are ignored.
     */
    public void stopEngine() {
        try {
            if (this.getBookManager() == null) {
                return;
            }

            this.getBookManager().getConfigStore().isWriteReady();
        } catch (Exception e) {
        }
    }

    public ColorScheme readNaviBarColor() {
        this.getAppConfig().layoutMode = ColorScheme.fromString(this.prefs.getString("App", "App.NaviBar.Color", this.getAppConfig().layoutMode.name()));
        return this.getAppConfig().layoutMode;
    }

    public String currentDateText() {
        return ViewUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd");
    }

    public boolean isZipFilterEnabled() {
        return this.prefs.getBoolean("App", "View.File.Filter.Ext.Zip", true);
    }

    public boolean isStretchImage() {
        return this.prefs.getBoolean("ImageView", "View.Stretch", false);
    }

    public boolean enableAutoSave() {
        this.getAppConfig().autoSave = true;
        return this.getAppConfig().autoSave;
    }

    /**
     * Returns an empty string when the sync check fails, and then leaves the shared SyncManager
     * config untouched.
     */
    public String getSyncHost() {
        if (!this.isSyncAvailableCheck()) {
            return "";
        }

        String host = this.prefs.getString("App", "Sync.Host", SyncManager.config.remoteRoot);
        SyncManager.config.remoteRoot = host;
        return SyncManager.config.remoteRoot;
    }

    /**
     * Returns an empty string while inactive. Otherwise the stored font name is normalized and
     * trimmed before it is cached and returned.
     */
    public String getUserFont() {
        if (!this.isActive()) {
            return "";
        }

        String font = this.prefs.getString("TextView", "Font.User", this.getTextConfig().fontFamily);
        this.getTextConfig().fontFamily = ViewUtils.normalizeText(font).trim();
        return this.getTextConfig().fontFamily;
    }

    public int getTtsSpeed() {
        this.getTextConfig().widthPercent = this.prefs.getInt("TextView", "TTS.Speed", this.getTextConfig().widthPercent);
        return this.getTextConfig().widthPercent;
    }

    /**
     * History, favorites and bookmark tabs each have their own size key; any other tab falls back
     * to the general icon size.
     */
    public FontSize getTabPanel(TabMenu tab) {
        if (tab == TabMenu.MENU_TAB_HISTORY) {
            return this.getHistoryEntry();
        } else if (tab == TabMenu.MENU_TAB_FAVOR) {
            return this.getFavoritesEntry();
        } else {
            return tab == TabMenu.MENU_TAB_BOOKMARK ? this.getBookmarkEntry() : this.getIconSize();
        }
    }

    public KeyAction loadBackMouseButton() {
        this.getAppConfig().backKeyAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Button.Back", this.getAppConfig().backKeyAction.name()));
        return this.getAppConfig().backKeyAction;
    }

    public KeyValueTable loadDefaultTtsDic(Context context) {
        return this.loadTtsDict(context, this.getTtsDicPreset());
    }

    /**
     * Returns false without a handler. Out-of-memory errors as well as exceptions are turned into
     * false, so callers only see whether the post succeeded.
     */
    public boolean postMessageWithArgs(int what, long delay, String... args) {
        if (this.getTextHandler() == null) {
            return false;
        }

        try {
            return ViewUtils.sendMessageWithArgs(this.getTextHandler(), what, delay, args);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    public void setBackupToSd(boolean enabled) {
        this.backupSd = enabled;
        this.prefs.putBoolean("App", "Config.Backup.SD", enabled);
    }

    public void setFullScreenMode(Context context, ScreenMode mode) {
        this.getAppConfig().screenMode = mode;
        this.prefs.putString("App", "FullScreen", this.getAppConfig().screenMode.name());
    }

    public void setScrollPageMove(boolean enabled) {
        this.getImageConfig().scrollPageMove = enabled;
        this.prefs.putBoolean("ImageView", "Page.Move.Scroll", this.getImageConfig().scrollPageMove);
    }

    /**
     * A negative argument means "use the current brightness". The value is then clamped to 0..100,
     * so 150 is stored as 100, and a still-negative result is stored as 0. It is persisted before
     * being applied.
     */
    public void setScreenBrightness(Activity activity, int brightness) {
        if (brightness < 0) {
            brightness = this.getScreenBrightness(activity);
        }

        if (brightness > 100) {
            brightness = 100;
        }

        if (brightness < 0) {
            brightness = 0;
        }

        this.getAppConfig().lastPageIndex = brightness;
        this.prefs.putInt("App", "Screen.Bright", this.getAppConfig().lastPageIndex);
        this.applyScreenBrightness(activity);
    }

    public void setFileConvertAsOption(boolean enabled) {
        this.prefs.putBoolean("TextView", "FileConvert.AsOption", enabled);
    }

    public void setTtsDictRegex(boolean enabled) {
        this.prefs.putBoolean("App", "TTS.dic.regex", enabled);
    }

    public void setWordWrapType(SortOptions type) {
        this.prefs.putString("TextView", "WordWrap.Type", type.name());
    }

    public void setControlAlpha(PercentStep alpha) {
        this.getAppConfig().autoInterval = alpha;
        this.prefs.putString("App", "View.Control.Alpha", this.getAppConfig().autoInterval.name());
    }

    /**
     * Counterpart of stopEngine: returns quietly without a manager, and ignores exceptions.
     */
    public void startEngine() {
        try {
            if (this.getBookManager() == null) {
                return;
            }

            this.getBookManager().getConfigStore().isWritable();
        } catch (Exception e) {
        }
    }

    public boolean isPasswordProtected() {
        return this.prefs.getBoolean("App", "App.Pass.Protect", false);
    }

    // Date of eight hours ago
    public String recentDateText() {
        return ViewUtils.formatTime(System.currentTimeMillis() - 28800000L, "yyyyMMdd");
    }

    public boolean isFolderFilter() {
        return this.prefs.getBoolean("App", "View.File.Filter.Folder", false);
    }

    public int getBottomMargin() {
        return this.prefs.getInt("ImageView", "Margin.Bottom", 0);
    }

    /**
     * Path order: the last cached book's first segment, decoded when the entry is visible; then
     * the current path; then the normalized SD root. Returns an empty string on any exception.
     */
    public String getDefaultPath(Context context) {
        try {
            BookEntry entry = this.getLastCachedBook(context);
            String path;
            if (entry != null) {
                // A copy is read so the cached entry itself is not changed.
                BookEntry copy = new BookEntry(entry);
                path = copy.getFirstSegment();
                if (copy.isVisible()) {
                    path = ViewUtils.decodeSegment(path);
                }
            } else {
                path = "";
            }

            if (path.isEmpty()) {
                path = this.getCurrentPath();
            }

            if (path.isEmpty()) {
                path = StoragePaths.resolveSpecialPath(context, "#SD");
                path = ViewUtils.normalizeRoot(path);
            }

            return path;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isSyncMsgHidden() {
        SyncManager.config.autoStart = this.prefs.getBoolean("App", "Sync.Msg.Hide", SyncManager.config.autoStart);
        return SyncManager.config.autoStart;
    }

    public boolean isHorzZoom() {
        this.getTextConfig().showTitle = this.prefs.getBoolean("TextView", "Zoom.Horz", this.getTextConfig().showTitle);
        return this.getTextConfig().showTitle;
    }

    public boolean isTtsStopOnCall() {
        this.getTextConfig().clickable = this.prefs.getBoolean("TextView", "TTS.stop.tel", this.getTextConfig().clickable);
        return this.getTextConfig().clickable;
    }

    public FontSize getBookmarkEntry() {
        return this.iconSize(".Bookmark");
    }

    public KeyAction loadForwardMouseButton() {
        this.getAppConfig().volumeDownAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Button.Forward", this.getAppConfig().volumeDownAction.name()));
        return this.getAppConfig().volumeDownAction;
    }

    /**
     * Attaches the context before the file name is set on the store.
     */
    protected void clearSettings(Context context) {
        this.prefs.attachContext(context);
        this.prefs.setFileName(this.getEzvcfgPath());
    }

    public KeyValueTable loadTtsDict(Context context, ArrangePreset preset) {
        return this.loadEasyviewEntries(context, ".tts_dic_ver2", preset, null);
    }

    public boolean postSimpleMessage(int what, String... args) {
        return ViewUtils.sendSimpleMessage(this.getTextHandler(), what, args);
    }

    /**
     * A null path is treated as empty, and an empty path clears the default. A path that BookEntry
     * cannot parse returns early and leaves both the field and the stored value as they were.
     */
    public void setDefaultPath(Context context, String path) {
        String stored = "";
        if (path == null) {
            path = "";
        }

        if (!path.isEmpty()) {
            // The root alias is stripped both before parsing and again after the segment is
            // rewritten, so the stored form never starts with the device root.
            stored = StoragePaths.stripRootAlias(context, path);
            BookEntry entry = BookEntry.parse(stored);
            if (entry == null) {
                return;
            }

            String segment = entry.getFirstSegment();
            if (entry.isVisible()) {
                segment = ViewUtils.decodeSegment(segment);
            }

            // The first segment is put back in decoded form for visible entries.
            entry.setSegment(0, segment);
            stored = StoragePaths.stripRootAlias(context, entry.toString());
            this.defaultPath = stored;
        } else {
            this.defaultPath = "";
        }

        // This runs for both the empty and the non-empty branch, so clearing also writes an empty
        // stored path.
        this.prefs.putString("App", "Path.Def", ViewUtils.toStoredPath(stored));
    }

    public void setFullScreenNormal(boolean enabled) {
        this.getAppConfig().fullScreenNormal = enabled;
        this.prefs.putBoolean("App", "FullScreen.main.normal", this.getAppConfig().fullScreenNormal);
    }

    public void setTtsControlButton(boolean enabled) {
        this.getImageConfig().ttsControlButton = enabled;
        this.prefs.putBoolean("ImageView", "TTS.control.button", this.getImageConfig().ttsControlButton);
    }

    public void setAutoScreenBright(Activity activity, boolean enabled) {
        this.getAppConfig().showPreview = enabled;
        this.prefs.putBoolean("App", "Screen.Bright.Control.Auto", this.getAppConfig().showPreview);
        this.applyScreenBrightness(activity);
    }

    public void setSaveZipOnConvert(boolean enabled) {
        this.prefs.putBoolean("TextView", "FileConvert.SaveZip", enabled);
    }

    public void setTtsDicRunPre(boolean enabled) {
        this.prefs.putBoolean("App", "TTS.dic.run.pre", enabled);
    }

    public void setDarkBackColor(String color) {
        this.prefs.putString("App", "App.Theme.TextView.Dark.Color.Back", color.trim());
    }

    public void setFileAnimation(PageTurnEffect effect) {
        this.getAppConfig().effectMode = effect;
        this.prefs.putString("App", "File.Ani", this.getAppConfig().effectMode.name());
    }

    public boolean checkFile(Context context, String path) {
        return this.canOpenFile(context, path, false);
    }

    public void setTheme(String theme) {
        this.prefs.putString("App", "App.Theme", theme);
    }

    public boolean isFingerPrintLock() {
        return this.prefs.getBoolean("App", "App.Pass.FingerPrint", false);
    }

    public CacheStore getBookEngine() {
        try {
            return this.bookManager.getConfigStore();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isShowHidden() {
        return this.prefs.getBoolean("App", "View.File.Show.Hidden", true);
    }

    public int getMarginWidth() {
        return this.prefs.getInt("ImageView", "Margin.Width", 0);
    }

    // Newest entry whose path is not a named volume; falls back to the current path, then the SD root
    public String findLastValidPath(Context context) {
        Lock lock = this.getFileList().readLock();

        String path;
        try {
            path = "";

            // Scans from the end, so the newest entry wins; null entries are skipped.
            for (int index = this.getFileList().getItems().size() - 1; index >= 0; --index) {
                BookEntry entry = (BookEntry) this.getFileList().getItems().get(index);
                if (entry == null) {
                    continue;
                }

                BookEntry copy = new BookEntry(entry);
                String candidate = copy.getFirstSegment();
                if (copy.isVisible()) {
                    candidate = ViewUtils.decodeSegment(candidate);
                }

                if (!StoragePaths.isNamedVolumePath(context, candidate)) {
                    path = candidate;
                    break;
                }
            }

            if (path.isEmpty()) {
                path = this.getCurrentPath();
            }

            if (path.isEmpty()) {
                path = StoragePaths.resolveSpecialPath(context, "#SD");
                path = ViewUtils.normalizeRoot(path);
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (lock != null) {
                this.getFileList().unlock(lock);
            }
        }

        return path;
    }

    public boolean isSyncOptionDate() {
        SyncManager.config.autoRetry = this.prefs.getBoolean("App", "Sync.Option.Date", SyncManager.config.autoRetry);
        return SyncManager.config.autoRetry;
    }

    public boolean isVertZoom() {
        this.getTextConfig().showPageNumber = this.prefs.getBoolean("TextView", "Zoom.Vert", this.getTextConfig().showPageNumber);
        return this.getTextConfig().showPageNumber;
    }

    public String getTtsTextColor() {
        return this.prefs.getString("TextView", "TTS.color.text", "#F9A825");
    }

    public FontSize getFavoritesEntry() {
        return this.iconSize(".Favorites");
    }

    public KeyAction loadLeftMouseButton() {
        this.getAppConfig().leftKeyAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Button.Left", this.getAppConfig().leftKeyAction.name()));
        return this.getAppConfig().leftKeyAction;
    }

    /**
     * When force is true, the busy and idle checks are skipped. Otherwise nothing runs while busy.
     * The recent list is refreshed unless the list has more than one entry and idle time has
     * expired. The list is reloaded only when not idle-expired and the config date is not
     * positive. Exceptions end the call without rethrowing.
     */
    public void refreshLayout(Context context, boolean force) {
        try {
            if (force) {
                this.updateLastAccessTime();
                this.refreshRecent(context);
                this.getLabel(context);
                this.applyPendingFlags(context);
                return;
            }

            if (this.isBusy()) {
                return;
            }

            boolean hasMultiple = this.getFileList().count() > 1;
            boolean idleExpired = this.isIdleExpired();
            if (!hasMultiple || !idleExpired) {
                this.updateLastAccessTime();
                this.refreshRecent(context);
                if (!idleExpired && this.getConfigDate() <= 0) {
                    this.setConfigDate(0);
                    this.loadList(context);
                }
            }

            this.applyPendingFlags(context);
            this.getLabel(context);
        } catch (Exception e) {
            return;
        }
    }

    public KeyValueTable loadTtsDictFor(Context context, ArrangePreset preset, String text) {
        KeyValueTable table = this.createFromString(context, text);
        return this.loadTitleList(context, preset, table);
    }

    public void setAutoClose(SleepTimer timer) {
        this.prefs.putString("App", "App.Close.Auto", timer.name());
    }

    public void setDeviceShow(boolean enabled) {
        this.getAppConfig().confirmDelete = enabled;
        this.prefs.putBoolean("App", "Device.Show", this.getAppConfig().confirmDelete);
    }

    public void setAutoScrollGesture(boolean enabled) {
        this.prefs.putBoolean("App", "Gesture.AutoScroll", enabled);
    }

    public void setTouchReverse(boolean enabled) {
        this.prefs.putBoolean("ImageView", "Touch.Reverse", enabled);
    }

    /**
     * Text and image modes use their own stored orientation when it is positive; such values are
     * 1-based, so 3 selects index 2. Otherwise the global orientation is used. The index is
     * clamped to the enum's range.
     */
    public void applyOrientation(Activity activity, ColorMode mode) {
        try {
            int index = this.loadScreenOrientation().getIndex();
            if (mode == ColorMode.TEXT) {
                if (this.getScreenOrientation2() > 0) {
                    index = this.getScreenOrientation2() - 1;
                }
            } else if (mode == ColorMode.IMAGE && this.getScreenOrientation() > 0) {
                index = this.getScreenOrientation() - 1;
            }

            if (index < ViewSettings.getMinimumIndex()) {
                index = ViewSettings.getMinimumIndex();
            }

            if (index > ViewSettings.getMaximumIndex()) {
                index = ViewSettings.getMaximumIndex();
            }

            ViewSettings orientation = ViewSettings.fromIndex(index);
            switch(orientation) {
                case AUTO:
                    // These are the Android ActivityInfo constants: -1 unspecified, 1 portrait, 0
                    // landscape, 9 reverse portrait, 8 reverse landscape, 4 sensor.
                    activity.setRequestedOrientation(-1);
                    break;
                case VERT:
                    activity.setRequestedOrientation(1);
                    break;
                case HORZ:
                    activity.setRequestedOrientation(0);
                    break;
                case VERT_REVERSE:
                    activity.setRequestedOrientation(9);
                    break;
                case HORZ_REVERSE:
                    activity.setRequestedOrientation(8);
                    break;
                case AUTO_APP:
                    activity.setRequestedOrientation(4);
            }
        } catch (Exception e) {
        }

    }

    public void setFlickerFree(boolean enabled) {
        this.getTextConfig().flickerFree = enabled;
        this.prefs.putBoolean("TextView", "Text.Flicker.Free", this.getTextConfig().flickerFree);
    }

    public void setTtsDicUse(boolean enabled) {
        this.prefs.putBoolean("App", "TTS.dic.use", enabled);
    }

    public void setDarkTextColor(String color) {
        this.prefs.putString("App", "App.Theme.TextView.Dark.Color.Text", color.trim());
    }

    public void setFileInfoType(int type) {
        this.getAppConfig().fileInfoType = type;
        this.prefs.putInt("App", "View.File.Info.Type", this.getAppConfig().fileInfoType);
    }

    public boolean canOpenFile(Context context, String path, boolean flag) {
        return this.getFileOpener().canOpen(context, path, flag);
    }

    public boolean isPassCheckAlways() {
        return this.prefs.getBoolean("App", "App.Pass.Check.Always", false);
    }

    public BookmarkList getFileOpener() {
        return this.favorites;
    }

    public boolean isVolumeKeyList() {
        this.getAppConfig().volumeKeyList = this.prefs.getBoolean("App", "File.List.Key.Volume", this.getAppConfig().volumeKeyList);
        return this.getAppConfig().volumeKeyList;
    }

    public int getMarginRight() {
        return this.prefs.getInt("ImageView", "Margin.Right", 0);
    }

    public boolean isSyncReadPos() {
        SyncManager.config.debugLog = this.prefs.getBoolean("App", "Sync.Option.ReadPos", SyncManager.config.debugLog);
        return SyncManager.config.debugLog;
    }

    public EpubImageShow getEpubImageShow() {
        this.getTextConfig().visibility = EpubImageShow.fromString(this.prefs.getString("TextView", "View.Epub.Image.Show", this.getTextConfig().visibility.name()));
        return this.getTextConfig().visibility;
    }

    public int getTtsTextSize() {
        this.getTextConfig().minSize = this.prefs.getInt("TextView", "TTS.Text.Size", this.getTextConfig().minSize);
        return this.getTextConfig().minSize;
    }

    public FontSize getHistoryEntry() {
        return this.iconSize(".History");
    }

    public KeyAction loadMiddleMouseButton() {
        this.getAppConfig().centerKeyAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Button.Middle", this.getAppConfig().centerKeyAction.name()));
        return this.getAppConfig().centerKeyAction;
    }

    public PowerManager.WakeLock getWakeLock(Activity activity) {
        return ViewUtils.acquireWakeLock(activity);
    }

    public KeyValueTable loadTtsDictEmpty(Context context, ArrangePreset preset) {
        return this.loadTitleList(context, preset, null);
    }

    public void setMenuFileTop(boolean enabled) {
        this.prefs.putBoolean("App", "Menu.File.Top", enabled);
    }

    /**
     * The period is saved first, so the download cache timeout is computed from the new setting.
     */
    public void setCacheDownTime(CleanupPeriod period) {
        this.getAppConfig().dayTheme = period;
        this.prefs.putString("App", "App.Cache.Down.Time", this.getAppConfig().dayTheme.name());
        DownloadCache.setTimeout(this.getRemainingTime());
    }

    public void setBrightSwipe(boolean enabled) {
        this.getAppConfig().showHidden = enabled;
        this.prefs.putBoolean("App", "Gesture.Bright.Swipe", this.getAppConfig().showHidden);
    }

    public void setTwoPageMode(boolean enabled) {
        this.getImageConfig().twoPageMode = enabled;
        this.prefs.putBoolean("ImageView", "Split.TwoPage.Mode", this.getImageConfig().twoPageMode);
    }

    public void setScreenOrientation(ViewSettings orientation) {
        try {
            this.getAppConfig().sizeMode = orientation;
            this.prefs.putString("App", "Screen.Orientation", this.getAppConfig().sizeMode.name());
        } catch (Exception e) {
        }

    }

    public void setBoldFont(boolean enabled) {
        this.prefs.putBoolean("TextView", "Font.Bold", enabled);
    }

    /**
     * Returns early when the language is unchanged, which avoids a store write. A null language
     * throws only if the cached value is null.
     */
    public void setTtsLang(String lang) {
        if (this.getTextConfig().footerText.equals(lang)) {
            return;
        }

        this.getTextConfig().footerText = lang;
        this.prefs.putString("TextView", "TTS.Lang", this.getTextConfig().footerText);
    }

    public void setLightBackColor(String color) {
        this.prefs.putString("App", "App.Theme.TextView.Light.Color.Back", color.trim());
    }

    /**
     * Parses the text's file name into an entry; returns false on null text, an unparsable name,
     * or any exception.
     */
    public boolean bindTextFile(TEzViewText text, int pos) {
        if (text == null) {
            return false;
        }

        try {
            BookEntry entry = BookEntry.parse(text.getFileName());
            if (entry == null) {
                return false;
            }

            return this.applyTextFile(text, entry, pos);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPopupMode() {
        this.getAppConfig().showBattery = this.prefs.getBoolean("App", "Popup.Mode", this.getAppConfig().showBattery);
        return this.getAppConfig().showBattery;
    }

    public FavoritesTab getFileStore() {
        return this.fileStore;
    }

    /**
     * Always returns a store, which is empty if loading from the files directory fails.
     */
    public KeyValueStore createFindWord(Context context) {
        KeyValueStore store = new KeyValueStore();

        try {
            String path = ViewUtils.joinFilePath(StoragePaths.getFilesDirPath(context), "easyview.find_word");
            store.loadFromFile(context, path);
        } catch (Exception e) {
        }

        return store;
    }

    public boolean isMarginWidthSame() {
        return this.prefs.getBoolean("ImageView", "Margin.Width.Same", true);
    }

    public boolean isTouchSoundMute() {
        this.getAppConfig().loopPlayback = this.prefs.getBoolean("App", "Touch.Sound.Mute", this.getAppConfig().loopPlayback);
        return this.getAppConfig().loopPlayback;
    }

    public String getSyncPath() {
        return this.getSystemFile(".sync");
    }

    public boolean isViewStretch() {
        return this.prefs.getBoolean("TextView", "View.Stretch", false);
    }

    public TextType getTtsTextType() {
        return TextType.fromString(this.prefs.getString("TextView", "TTS.text.type", TextType.AUTO.name()));
    }

    public HideMode getFileIconType() {
        this.getAppConfig().filterType = HideMode.fromString(this.prefs.getString("App", "File.Icon.Type", this.getAppConfig().filterType.name()));
        return this.getAppConfig().filterType;
    }

    public KeyAction loadRightMouseButton() {
        this.getAppConfig().rightKeyAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Button.Right", this.getAppConfig().rightKeyAction.name()));
        return this.getAppConfig().rightKeyAction;
    }

    /**
     * Returns true when there is no first date. Otherwise it is true while the date from eight
     * hours ago is on or before the first date. yyyyMMdd strings compare in date order, so
     * comparing them as strings works. An exception gives false.
     */
    public boolean isTrialPeriod() {
        boolean trial = false;

        try {
            String recent = this.recentDateText();
            String first = this.getFirstDate();
            if (first.isEmpty()) {
                return true;
            }

            if (recent.compareTo(first) <= 0) {
                trial = true;
            }
        } catch (Exception e) {
        }

        return trial;
    }

    public KeyValueTable loadTtsDictWithText(Context context, ArrangePreset preset, String text) {
        KeyValueTable table = this.createFromString(context, text);
        return this.loadTextReplace(context, preset, table);
    }

    public void setMenuUi(MenuScope scope) {
        this.prefs.putString("App", "App.Menu.UI", scope.name());
    }

    public void setFinishOpenNext(ResumeMode mode) {
        this.prefs.putString("App", "File.Finish.OpenNext", mode.name());
    }

    public void setGestureList(boolean enabled) {
        this.getAppConfig().enableGestures = enabled;
        this.prefs.putBoolean("App", "Gesture.List", this.getAppConfig().enableGestures);
    }

    public void setTwoPageSkip(boolean enabled) {
        this.getImageConfig().twoPageSkip = enabled;
        this.prefs.putBoolean("ImageView", "Split.TwoPage.Skip", this.getImageConfig().twoPageSkip);
    }

    public void setInfoEpub(boolean enabled) {
        this.getAppConfig().showDate = enabled;
        this.prefs.putBoolean("App", "File.List.Info.Epub", this.getAppConfig().showDate);
    }

    /**
     * An empty color is ignored and does not overwrite the stored color.
     */
    public void setTextColor(String color) {
        if (color.isEmpty()) {
            return;
        }

        this.getTextConfig().textColor = color;
        this.prefs.putString("TextView", "Color.Text", this.getTextConfig().textColor);
    }

    public void setTtsReadLang(String lang) {
        this.getTextConfig().ttsReadLang = lang;
        this.prefs.putString("TextView", "TTS.lang.read", this.getTextConfig().ttsReadLang);
    }

    public void setLightTextColor(String color) {
        this.prefs.putString("App", "App.Theme.TextView.Light.Color.Text", color.trim());
    }

    /**
     * Synchronized, so concurrent saves of the same progress do not interleave. A negative pos
     * means the position of the current row. The progress dialog fields and the text's file name
     * are updated from the entry, which then carries the new position.
     */
    public synchronized boolean applyTextFile(TEzViewText text, BookEntry entry, int pos) {
        if (text == null) {
            return false;
        }

        try {
            if (pos < 0) {
                pos = text.getRowPosition(text.getRow());
            }

            entry.setCompressedSize(text.getFileBufLen()).setPageFloor(pos).setPage(text.getLastPos()).setEndTime(System.currentTimeMillis()).setTextType(text.getEncodeType());
            FileOps.getProgressDialog().pageFloor = entry.getPageFloor();
            FileOps.getProgressDialog().compressedSize = entry.getCompressedSize();
            text.setFileName(entry.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadFileList(Context context) {
        return this.getFileList().reloadList(context, false);
    }

    /**
     * The key gets both prefixes, for example "x" becomes "user.User.x". Enabling stores a
     * yyyyMMddHHmmss timestamp. Disabling removes the key and its ".date" companion. The result is
     * applied asynchronously.
     */
    public void setUserConfig(Context context, String name, boolean enabled) {
        if (context == null) {
            return;
        }

        try {
            name = "User." + name;
            SharedPreferences preferences = context.getSharedPreferences("ezview.data.user.config", 0);
            if (preferences == null) {
                return;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }

            name = "user." + name;
            if (!enabled) {
                editor.remove(name);
                editor.remove(name + ".date");
            } else {
                editor.putString(name, ViewUtils.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
            }

            editor.apply();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns an empty string when nothing is stored or the read fails. isTrialPeriod treats that
     * as still in trial.
     */
    public String getFirstDate() {
        String date = "";

        try {
            date = this.prefs.getString("App", "App.First.Date", "");
        } catch (Exception e) {
        }

        return date;
    }

    public FileList2 getFileList() {
        return this.fileList;
    }

    public boolean isSearchPath() {
        this.getAppConfig().hideNavBar = this.prefs.getBoolean("App", "Search.Path", this.getAppConfig().hideNavBar);
        return this.getAppConfig().hideNavBar;
    }

    public int getMarginTop() {
        return this.prefs.getInt("ImageView", "Margin.Top", 0);
    }

    public boolean isNetworkWifiDown() {
        this.getAppConfig().ready = this.prefs.getBoolean("App", "Network.Down.Wifi", this.getAppConfig().ready);
        return this.getAppConfig().ready;
    }
}
