package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;
import app.addon.Addon;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.catalog.SearchScope;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.download.ThreadUtils;
import app.prefs.KeyValueStore;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.reader.options.KeyAction;
import app.reader.options.PageViewMode;
import app.reader.options.ScrollType;
import app.reader.options.SpacingMode;
import app.reader.options.SpecIgnore;
import app.reader.options.TouchMode;
import app.reader.options.FontType;
import app.reader.options.ViewDirection;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.text.KeyValueTable;
import app.settings.ArrangePreset;
import app.settings3.ColorMode;
import app.settings3.ColorScheme;
import app.settings3.CustomValue;
import app.settings3.ExitMode;
import app.settings3.FolderIconType;
import app.settings3.FolderScope;
import app.settings.HistoryDbMode;
import app.settings3.ImageFitMode;
import app.settings.ListToolbar;
import app.settings3.LogLevel;
import app.settings3.PageFlipStyle;
import app.settings3.ResumeMode;
import app.settings.ScreenMode;
import app.settings.SyncType;
import app.settings3.TabMenu;
import app.settings3.ThreadPriority;
import app.settings3.AppEdition;
import app.settings.PageSound;
import app.index.IndexConverter;
import app.theme.ThemeMode;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.ezview.ViewOption;
import java.util.ArrayList;
import java.util.List;
import opds.DictionaryEntry;
import html.Alignment;

/**
 * Base for the viewer settings object. Most getters re-read their key from the settings store on
 * every call, with the current field value as the default, so the cached field always follows the
 * stored value and a missing key leaves the field unchanged.
 */
abstract class ViewerBase implements StyleConstants {


    private static final String DEFAULT_TITLE_COLOR = "@TEXT_COLOR";

    protected boolean backupEnabled;
    protected boolean autoBackup;                // 자동으로 설정백업
    protected boolean backupSd;

    public final String name;
    private final SettingsStore prefs;
    private final List entries;
    private final BookmarkList favorites;
    private final List pendingList;
    private final ViewController bookmarkCache;

    public long lastAccessTime;
    protected long lastActiveTime;

    protected int historyMin;
    protected int historySize;

    private Addon addon;

    private String defaultPath;

    private final List handlers;


    private long startTime;
    private long endTime;

    private boolean bannerClosed;
    private boolean confirmed;
    private boolean cancelled;
    

    
    /**
     * Writes the parsed value back into the shared SyncManager config, so a call here also updates
     * what other readers of that config see.
     */
    public SyncType getSyncType() {
        SyncManager.SyncConfig config = SyncManager.config;
        config.syncMode = SyncType.fromString(this.prefs.getString("App", "Sync.Type", config.syncMode.name()));
        return config.syncMode;
    }

    /**
     * Re-reads the indent and clamps it to 0..8 before returning it, so a stored 12 comes back as
     * 8 and a stored -3 as 0. The clamped value stays in the cached field, but the store keeps the
     * raw value.
     */
    public int getIndentSize() {
        this.getTextConfig().indentSize = this.prefs.getInt("TextView", "Indent.size", this.getTextConfig().indentSize);
        if (this.getTextConfig().indentSize < 0) {
            this.getTextConfig().indentSize = 0;
        } 
        
        if (this.getTextConfig().indentSize > 8) {
            this.getTextConfig().indentSize = 8;
        } 
        
        return this.getTextConfig().indentSize;
    }

    public Alignment getTextAlign() {
        this.getTextConfig().effect = Alignment.fromString(this.prefs.getString("TextView", "Text.Align", this.getTextConfig().effect.name()));
        return this.getTextConfig().effect;
    }

    public boolean isEpubThumbIcon() {
        return this.isEnabled("File.Icon.Thumb.epub");
    }


    public KeyAction getMouseWheelScroll() {
        this.getAppConfig().volumeUpAction = KeyAction.fromString(this.prefs.getString("App", "Mouse.Wheel.Scroll", this.getAppConfig().volumeUpAction.name()));
        return this.getAppConfig().volumeUpAction;
    }

    /**
     * Returns true only when the store holds at most 5 entries, the file list is ready, and
     * checkFirstRun reports true. In every other path checkFirstRun still runs, but its result is
     * dropped and false is returned.
     */
    public boolean verifyFirstRun(Context context) {
        try {
            // A store with more than 5 entries counts as already set up, so this is never a first
            // run whatever checkFirstRun reports.
            if ( this.prefs.getCount() > 5) {
                this.checkFirstRun(context);
                return false;
            } 
            if ( this.getFileList().isReady() == false) {
                this.checkFirstRun(context);
                return false;
            } 
            return this.checkFirstRun(context);
        }
        catch(Exception e) {
            this.checkFirstRun(context);
            return false;
        } 
    }


    public KeyValueTable loadDefaultText(Context context, ArrangePreset preset) {
        return this.loadTextReplace(context, preset, null);
    }
    
    /**
     * Saves the priority name together with a formatted timestamp under App.Mode.Date. Any failure
     * is swallowed, so a partial write, such as the mode saved without the date, can go
     * unreported.
     */
    public void setPriority(ThreadPriority priority) {
        try {
            this.getAppConfig().priority = priority;
            this.prefs.putString("App", "App.Mode", this.getAppConfig().priority.name());
            this.prefs.putString("App", "App.Mode.Date", 
                                    ViewUtils.formatDate(0L, "yyyyMMddHHmmss"));
        } 
        catch(Exception e) {} 
    }

    public void setFinishMode(ResumeMode mode) { 
        this.prefs.putString("App", "File.Finish.ReadDone", mode.name()); 
    }

    public void setGestureTts(boolean enabled) { 
        this.prefs.putBoolean("App", "Gesture.TTS", enabled); 
    }

    public void setViewRight(ViewDirection direction) { 
        this.getImageConfig().direction = direction; 
        this.prefs.putString("ImageView", "View.Right", this.getImageConfig().direction.name()); 
    }

    public void setFileListToolbar(ListToolbar toolbar) { 
        this.getAppConfig().sortScope = toolbar; 
        this.prefs.putString("App", "File.List.Toolbar", this.getAppConfig().sortScope.name()); 
    }

    public void setFontItalic(boolean enabled) { 
        this.prefs.putBoolean("TextView", "Font.Italic", enabled); 
    }

    public void setTtsNotiBarShow(boolean enabled) { 
        this.prefs.putBoolean("TextView", "TTS.notibar.show", enabled); 
    }

    public void setFileIconBw(boolean enabled) { 
        this.prefs.putBoolean("App", "File.Icon.BW", enabled); 
    }



    /**
     * Scales both views by 0.9 on a small screen and leaves them at 1.0 otherwise. A failure, such
     * as a null view, leaves the remaining views unscaled without any error.
     */
    public void adjustTextSize(TextView first, TextView second) {
        try {
            float scale = this.isSmallScreen() ? 0.9f : 1.0f;
            ViewUtils.scaleTextSize(first, scale);
            ViewUtils.scaleTextSize(second, scale);
        } 
        catch(Exception e) {} 
    }

    public void sortEntries(Context context, List list, SortField field) {
        this.favorites.sortBookmarks(context, list, field);
    }


    /**
     * An empty stored path is returned as is. Only a non-empty one is turned into an absolute
     * path, and that result replaces the cached field.
     */
    public String getStartupPath(Context context) {
        this.getAppConfig().path = this.prefs.getString("App", "App.Startup.Path", this.getAppConfig().path);
        if (!this.getAppConfig().path.isEmpty()) {
            this.getAppConfig().path = StoragePaths.toAbsolutePath(context, this.getAppConfig().path);
        } 
        
        return this.getAppConfig().path;
    }


    public String getCurrentPath() { return this.defaultPath; }


    public SearchScope getSearchType() {
        this.getAppConfig().sortKey = SearchScope.fromValue(this.prefs.getString("App", "Search.Type", this.getAppConfig().sortKey.name()));
        return this.getAppConfig().sortKey;
    }


    public PageFlipStyle getPageAnimation() {
        this.getImageConfig().speedMode = PageFlipStyle.fromString(this.prefs.getString("ImageView", "Page.Ani", this.getImageConfig().speedMode.name()));
        return this.getImageConfig().speedMode;
    }

    public boolean isWifyListEnabled() {
        this.getAppConfig().busy = this.prefs.getBoolean("App", "Network.List.Wifi", this.getAppConfig().busy);
        return this.getAppConfig().busy;
    }

    /**
     * When no reload is needed, the shared sync flag is forced to false and the stored Sync.Use
     * value is not read at all.
     */
    public boolean isSyncEnabled() {
        if (!this.needsReload()) {
            SyncManager.config.configured = false;
            return SyncManager.config.configured;
        } 
        
        SyncManager.config.configured = this.prefs.getBoolean("App", "Sync.Use", SyncManager.config.configured);
        return SyncManager.config.configured;
    }


    /**
     * The line space is clamped to -50..200, so a stored 250 is returned as 200. Negative values
     * are allowed down to -50.
     */
    public int getLineSpace() {
        this.getTextConfig().rowHeight = this.prefs.getInt("TextView", "LineSpace", this.getTextConfig().rowHeight);
        if (this.getTextConfig().rowHeight > 200) {
            this.getTextConfig().rowHeight = 200;
        } 
        
        if (this.getTextConfig().rowHeight < -50) {
            this.getTextConfig().rowHeight = -50;
        } 
        
        return this.getTextConfig().rowHeight;
    }


    public SpacingMode getArrangeForceType() {
        this.getTextConfig().decoration = SpacingMode.fromString(this.prefs.getString("TextView", "Change.Arrange.Force.Type", this.getTextConfig().decoration.name()));
        return this.getTextConfig().decoration;
    }


    public boolean isImageThumbIcon() { return this.isEnabled("File.Icon.Thumb.image"); }


    public boolean isMouseEnabled() { 
        this.getAppConfig().vibrateOnTap = this.prefs.getBoolean("App", "Mouse.Use", this.getAppConfig().vibrateOnTap);
        return this.getAppConfig().vibrateOnTap;
    }


    public boolean isVersionCheckPassed() {
        return this.isVersionOk("20240501");
    }

    /**
     * Runs the task at once when called on the main thread and posts it to the image handler
     * otherwise. It does nothing when there is no handler or no task, and exceptions thrown by the
     * task are swallowed.
     */
    public void postToImageHandler(Runnable runnable) {
        if (this.getImageHandler() == null) {
            return;
        } 
        
        if (runnable == null) {
            return;
        } 
        
        try {
            if (ThreadUtils.isMainThread(false)) {
                runnable.run();
            }
            else {
                this.getImageHandler().post(runnable);
            } 
        } 
        catch(Exception e) {} 
    }


    public void setMsgLevel(LogLevel level) { 
        this.prefs.putString("App", "App.Msg.Level", level.name()); 
    }

    public void setOpenCheckChanged(boolean enabled) { 
        this.getAppConfig().enabled = enabled; 
        this.prefs.putBoolean("App", "File.Open.Check.Changed", this.getAppConfig().enabled); 
    }


    /**
     * Keeps at most one handler per colour mode. A null handler stops the existing one for that
     * mode instead of being stored. Stale entries are pruned first, so the index that follows
     * points into the pruned list.
     */
    public void registerHandler(ColorMode mode, Handler handler) {
        try {
            this.pruneHandlers();
            if (handler == null) {
                this.stopHandler(mode);
            }
            else {
                int index = this.indexOfHandler(mode);
                if (index < 0) {
                    HandlerEntry entry = new HandlerEntry(mode, handler);
                    this.handlers.add(entry);
                }
                else {
                    HandlerEntry entry = (HandlerEntry)this.handlers.get(index);
                    entry.target = mode;
                    entry.handler = handler;
                    this.handlers.set(index, entry);
                } 
            } 
        } 
        catch(Exception e) {} 
    }

    public void setEffectBlur(boolean enabled) { 
        getImageEffect().blur = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Blur", getImageEffect().blur); 
    }

    public void setFileListDateFile(boolean enabled) { 
        this.getAppConfig().animateTransition = enabled; 
        this.prefs.putBoolean("App", "File.List.Date.File", this.getAppConfig().animateTransition); 
    }


    public void setFontName(FontType font) { 
        this.getTextConfig().fontSource = font; 
        this.prefs.putString("TextView", "Font.Name", this.getTextConfig().fontSource.name()); 
    }

    /**
     * Turning page scroll on also turns on the second TTS control button. Turning it off leaves
     * that button as it is.
     */
    public void setTtsPageScroll(boolean enabled) {
        if (enabled) {
            this.setTtsControlButton2(true);
        } 
        
        this.prefs.putBoolean("TextView", "TTS.page.scroll", enabled);
    }

    public void setFileIconDark(boolean enabled) { 
        this.getAppConfig().fullScreen = enabled; 
        this.prefs.putBoolean("App", "File.Icon.Dark", this.getAppConfig().fullScreen); 
    }

    public void setMouseBackButton(KeyAction action) { 
        this.getAppConfig().backKeyAction = action; 
        this.prefs.putString("App", "Mouse.Button.Back", this.getAppConfig().backKeyAction.name()); 
    }

    /**
     * Each profile is written into the profile store under its key, and also into a newline-joined
     * text with one profile per line, ending in a trailing newline. The profiles are saved before
     * the text. Returns false on any failure, even when some profiles were already stored.
     */
    public boolean persistEntries(Context context, List list) {
        try {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < list.size(); ++i) {
                RemoteProfile profile = (RemoteProfile)list.get(i);
                String line = profile.toString();
                StoragePaths.getProfileStore().putString(profile.getKey(), profile.toString());
                builder.append(line);
                builder.append('\n');
            }

            StoragePaths.saveProfiles(context);
            return this.saveText(context, builder.toString());
        } 
        catch(Exception e) { 
            return false; 
        } 
    }


    /**
     * Returns false without changing anything when any stored profile matches the new one.
     * Otherwise it replaces the entry with the same key, or appends the profile, and returns true.
     * When save is set, the entries are then reloaded.
     */
    public boolean addOrUpdateEntry(Context context, RemoteProfile profile, boolean save) {
        if (profile == null) {
            return false;
        } 
        
        try {
            for(int i = 0; i < StoragePaths.getProfileStore().count(); ++i) {
                RemoteProfile stored = RemoteProfile.parse(StoragePaths.getProfileStore().valueAt(i));
                if (stored != null && stored.matches(profile)) {
                    return false;
                } 
            } 
            
            // Replace the entry with the same key, or append the profile when none matches
            boolean replaced = false;
            // The list is walked backwards so null entries can be removed without skipping the
            // next one. Only null entries met before a key match are removed, because the loop
            // stops at the first match.
            for(int index = this.entries.size() - 1; index >= 0; --index) {
                RemoteProfile entry = (RemoteProfile)this.entries.get(index);
                if (entry == null) {
                    this.entries.remove(index);
                }
                else if (entry.getKey().equals(profile.getKey())) {
                    this.entries.set(index, profile);
                    StoragePaths.getProfileStore().putString(profile.getKey(), profile.toString());
                    replaced = true;
                    break;
                }
            } 
            if (!replaced) {
                this.entries.add(profile);
                StoragePaths.getProfileStore().putString(profile.getKey(), profile.toString());
            }
            if (save) {
                this.loadEntries(context);
            } 
            
            return true;
        }
        catch(Exception e) { return false; }
    }


    public TabMenu getStartupType() {
        this.getAppConfig().menuTab = TabMenu.fromString(this.prefs.getString("App", "App.Startup.Type", this.getAppConfig().menuTab.name()));
        return this.getAppConfig().menuTab;
    }


    public boolean isSearchZip() {
        this.getAppConfig().hideStatusBar = this.prefs.getBoolean("App", "Search.Zip", this.getAppConfig().hideStatusBar);
        return this.getAppConfig().hideStatusBar;
    }

    /**
     * The margin is never negative, and it is capped at 50 only when the unit is PERCENT. A pixel
     * margin has no upper bound.
     */
    public int getPageMoveMargin() {
        this.getImageConfig().zoomStep = this.prefs.getInt("ImageView", "Page.Move.Margin", this.getImageConfig().zoomStep);
        if ( this.getImageConfig().zoomStep < 0) {
            this.getImageConfig().zoomStep = 0;
        } 
        
        if (this.getPageMoveMarginType() == ViewOption.ScaleUnit.PERCENT && this.getImageConfig().zoomStep > 50) {
            this.getImageConfig().zoomStep = 50;
        } 
        
        return this.getImageConfig().zoomStep;
    }



    /**
     * Uses the top cutout inset, falls back to the bottom inset when the top one is zero, and
     * returns 0 when the notch is not excluded or on any failure.
     */
    public int getTopInset( Activity activity) {
        try {
            if (this.isNotchExcluded(activity, true)) {
                int inset = ViewUtils.getCutoutInsets().top > 0 ? ViewUtils.getCutoutInsets().top : 
                                (ViewUtils.getCutoutInsets().bottom > 0 ? ViewUtils.getCutoutInsets().bottom : 0);
                return inset < 0 ? 0 : inset;
            } 
            
            return 0;
        } 
        catch(Exception e) {
            return 0;
        } 
    }

    public boolean isSyncWifi() {  
        SyncManager.SyncConfig config = SyncManager.config;  
        config.wifiOnly = this.prefs.getBoolean("App", "Sync.Wifi", config.wifiOnly);
        return config.wifiOnly; 
    }

    public boolean isLineSpaceUnitType() { 
        this.getTextConfig().wrapText = this.prefs.getBoolean("TextView", "LineSpace.UnitType", this.getTextConfig().wrapText); 
        return this.getTextConfig().wrapText;
    }

    public ArrangePreset getGalmuriPreset() { 
        return ArrangePreset.fromString(this.prefs.getString("App", "Change.Arrange.Galmuri.preset", ArrangePreset.DEFAULT.name())); 
    }

    public boolean isPdfThumbIcon() { 
        return this.isEnabled("File.Icon.Thumb.pdf"); 
    }

    public PageSound getPageSound() { 
        return PageSound.fromString(this.prefs.getString("App", "Page.Sound", PageSound.NONE.name())); 
    }

    public boolean hasLastModified() { 
        return this.lastAccessTime > 0L; 
    }

    public void postToTextHandler(Runnable runnable) {
        if (this.getTextHandler() == null) {
            return;
        } 
        
        if (runnable == null) {
            return;
        } 
        
        try {
            if (ThreadUtils.isMainThread(false)) {
                runnable.run();
            }
            else {
                this.getTextHandler().post(runnable);
            } 
        } 
        catch(Exception e) {} 
    }


    public void setNaviBarColor(ColorScheme scheme) { 
        this.getAppConfig().layoutMode = scheme; 
        this.prefs.putString("App", "App.NaviBar.Color", this.getAppConfig().layoutMode.name()); 
    }

    public void setKeyBackFile(ExitMode mode) {
        this.getAppConfig().closeAction = mode;
        this.prefs.putString("App", "Key.Back.File", this.getAppConfig().closeAction.name());
    }

    public void setHistoryDelAuto(boolean enabled) { 
        this.getAppConfig().keepScreenOn = enabled; 
        this.prefs.putBoolean("App", "History.Del.Auto", this.getAppConfig().keepScreenOn); 
    }

    public void setEffectBlurMore(boolean enabled) { 
        this.getImageEffect().blurMore = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Blur.More", this.getImageEffect().blurMore); 
    }

    public void setFileListFilePath(boolean enabled) { 
        this.prefs.putBoolean("App", "File.List.FilePath", enabled); 
    }


    /**
     * The scale is clamped to 50..200, and the store is written only when the clamped value
     * differs from the cached one. For example, 300 is stored as 200, and a second call with 300
     * writes nothing.
     */
    public void setFontScale(int scale) {
        if (scale < 50) {
            scale = 50;
        } 
        
        if (scale > 200) {
            scale = 200;
        } 
        
        if ( this.getTextConfig().opacity == scale) return;
        this.getTextConfig().opacity = scale;
        this.prefs.putInt("TextView", "Font.Scale", this.getTextConfig().opacity);
    }

    /**
     * Same clamp to 50..200 as the font scale. An unchanged pitch is not written again.
     */
    public void setTtsPitch(int pitch) {
        if (pitch < 50) {
            pitch = 50;
        } 
        
        if (pitch > 200) {
            pitch = 200;
        } 
        
        if (this.getTextConfig().heightPercent == pitch) return;
        this.getTextConfig().heightPercent = pitch;
        this.prefs.putInt("TextView", "TTS.Pitch", this.getTextConfig().heightPercent);
    }

    public void setFileIconFileExt(boolean enabled) { 
        this.prefs.putBoolean("App", "File.Icon.FileExt", enabled); 
    }

    public void setMouseButtonForward(KeyAction action) {
        this.getAppConfig().volumeDownAction = action;
        this.prefs.putString("App", "Mouse.Button.Forward", this.getAppConfig().volumeDownAction.name());
    }


    /**
     * Reads the search properties file, sets a single key, and saves the whole store back. On
     * failure nothing is saved and no error is reported.
     */
    public void saveOpdsSearchKey(Context context, String key, String value) {
        try {
            KeyValueStore store = SafFileUtils.readPropertiesFile(context, "easyview.ftp_opds_search");
            store.putString(key, value);
            this.saveOpdsSearch(context, store);
        } 
        catch(Exception e) {}
    }


    public ThemeMode getDarkTheme() { 
        return ThemeMode.DARK; 
    }


    public boolean isDeviceShown() {
        try {
            this.getAppConfig().showBookmarks = this.prefs.getBoolean("App", "Device.Show", this.getAppConfig().showBookmarks);
        } 
        catch(Exception ignore) {}
        
        return this.getAppConfig().showBookmarks;
    }


    public FolderIconType getFolderIconType() { 
        this.getAppConfig().viewIconType = FolderIconType.fromString(this.prefs.getString("App", "Folder.Icon.Type", this.getAppConfig().viewIconType.name())); 
        return this.getAppConfig().viewIconType;
    }


    public ViewOption.ScaleUnit getPageMoveMarginType() {
        this.getImageConfig().zoomUnit = ViewOption.ScaleUnit.fromValue(this.prefs.getInt("ImageView", "Page.Move.Margin.Type", this.getImageConfig().zoomUnit.getValue()));
        return this.getImageConfig().zoomUnit;
    }


    public List getPendingList() { 
        return this.pendingList; 
    }


    public ViewController getBookmarkCache() { 
        return this.bookmarkCache; 
    }


    public boolean isEpubLinkEnabled() { 
        return this.prefs.getBoolean("TextView", "View.Epub.Link", true); 
    }


    /**
     * Always returns false while this object is not active, whatever value is stored.
     */
    public boolean isGalmuriArrange() { 
        if (this.isActive()) {
            return this.prefs.getBoolean("App", "Change.Arrange.Galmuri", false);
        }
        else { 
            return false; 
        }
    }


    public boolean isTextThumbIcon() { 
        return this.isEnabled("File.Icon.Thumb.text"); 
    }


    public boolean isPageMovePercent() {
        this.getAppConfig().lockOrientation = this.prefs.getBoolean("App", "Page.Move.Percent", this.getAppConfig().lockOrientation);
        return this.getAppConfig().lockOrientation;
    }


    public boolean isBackupEnabled() { 
        return this.backupEnabled; 
    }


    public void setPassProtect(boolean enabled) { 
        this.prefs.putBoolean("App", "App.Pass.Protect", enabled); 
    }


    public void setDeleteConfirm(boolean enabled) { 
        this.prefs.putBoolean("App", "File.Delete.Confirm", enabled); 
    }


    /**
     * Any negative size is first turned into -1, so all negative inputs compare equal to each
     * other before the early return. The size is then clamped to 0..historyMin, and historyMin
     * falls back to 200 when it is not positive. For example, 500 with an unset minimum is stored
     * as 200.
     */
    public void setHistorySize(int size) {
        if (size < 0) {
           size = -1;
        } 
       
        // The comparison uses the unclamped value. A request above the cap is therefore compared
        // against the already clamped size and is stored again each time.
        if (this.historySize == size) return;
 
        this.historySize = size;
        if ( this.historySize < 0) {
            this.historySize = 0;
        } 
        
        if (this.historyMin <= 0) {
           this.historyMin = 200;
        } 
        
        if (this.historySize > this.historyMin) {
            this.historySize = this.historyMin;
        } 
        
        this.prefs.putInt("App", "History.Size", this.historySize);
    }

    public void setEffectBold(boolean enabled) { 
        this.getImageEffect().bold = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Bold", this.getImageEffect().bold); 
    }

    public void setFileListProgress(boolean enabled) { 
        this.getAppConfig().doubleTapZoom = enabled; 
        this.prefs.putBoolean("App", "File.List.Progress", this.getAppConfig().doubleTapZoom); 
    }

    public void setFontShadow(boolean enabled) { 
        this.prefs.putBoolean("TextView", "Font.Shadow", enabled); 
    }

    public void setTtsScrollType(ScrollType type) { 
        if ( this.getTextConfig().speedMode == type) return;
        this.getTextConfig().speedMode = type; 
        this.prefs.putString("TextView", "TTS.Scroll.Type", this.getTextConfig().speedMode.name()); 
    }

    public void setFileIconFolder(FolderScope scope) { 
        this.getAppConfig().folderMode = scope; 
        this.prefs.putString("App", "File.Icon.Folder", scope.name()); 
    }

    public void setMouseButtonLeft(KeyAction action) { 
        this.getAppConfig().leftKeyAction = action; 
        this.prefs.putString("App", "Mouse.Button.Left", this.getAppConfig().leftKeyAction.name()); 
    }

    /**
     * Runs only in builds that are not release builds and whose edition resource names one of the
     * two test editions. The file check happens only on the first call. Later calls just repeat
     * the bar reset when that first check matched.
     */
    public void checkTestEdition(Context context) {
        if (this.isReleaseBuild()) return;

        try {
            String editionName = ViewUtils.getResString(context, 2131820610);
            AppEdition edition = AppEdition.fromName(editionName);
            if ( edition == AppEdition.APP_TEST_GKO || edition == AppEdition.APP_TEST_GKO_N) {
                // The check runs once; later calls only repeat the reset when it matched
                if (this.confirmed) {
                    if (this.cancelled) {
                        this.resetBarState();
                    } 

                    return;
                } 

                this.confirmed = true;
                this.cancelled = false;
        
                // A recent file at the resource-named path under the base directory marks the
                // check as matched and resets the bar state.
                if (SafFileUtils.isRecent(context, StoragePaths.toStoragePath(context, 
                            ViewUtils.joinPath(StoragePaths.getBaseDir(context), ViewUtils.getResString(context, 2131820585))))) {
                    this.cancelled = true;
                    this.resetBarState();
                } 
            } 
        }
        catch(Exception e) {} 
    }


    
    /**
     * Matches entries by name, ignoring case. A match is updated in place from the given entry;
     * otherwise a copy is appended, so the caller's object is never stored. The list is saved
     * either way. Returns true only when an existing entry was updated.
     */
    public boolean addDictEntry(Context context, DictionaryEntry entry) {
        try {
            boolean updated = false;
            int index = this.indexOfIgnoreCase(this.pendingList, entry.getName());
            if (index >= 0) {
                DictionaryEntry existing = (DictionaryEntry)this.pendingList.get(index);
                existing.copyFrom(entry);
                this.pendingList.set(index, existing);
                
            }
            else {
                DictionaryEntry copy = new DictionaryEntry(entry);
                this.pendingList.add(copy);
            } 
            
            this.saveOpdsHistory(context, this.pendingList);
            if ( index >= 0) {
                updated = true;
            }
        
            return updated;
        }
        catch(Exception e) {return false;}
    }


    public ThemeMode getLightTheme() { 
        return ThemeMode.LIGHT; 
    }


    public String getPathText(Context context, String path) {
        return this.resolvePath(context, path);
    }


    public SortMode getFileSortFolder() { 
        return SortMode.fromString(this.prefs.getString("App", "File.Sort.Folder", SortMode.FILE.name()));
    }


    public TouchMode getPageMove() {
        this.getImageConfig().scrollMode = TouchMode.fromString(this.prefs.getString("ImageView", "Page.Move", this.getImageConfig().scrollMode.name()));
        return this.getImageConfig().scrollMode;
    }


    /**
     * The query is normalized first. A null query, or one that is empty after normalizing, finds
     * nothing.
     */
    public DictionaryEntry findDictEntry(Context context, String query) {
        if (query == null) {
            return null;
        } 
        
        try {
            String name = ViewUtils.normalizeName(query);
            if (name.isEmpty()) {
                return null;
            } 
            
            int index = this.indexOfIgnoreCase(this.pendingList, name);
            if (index >= 0) {
                return (DictionaryEntry)this.pendingList.get(index);
            } 
            
            return null;
        }
        catch(Exception e) {
            return null;
        } 
    }


    /**
     * When auto crop is off the level is forced to NONE. When auto crop is on, a stored NONE is
     * raised to LEVEL_1, so an enabled crop never reports NONE.
     */
    public QualityLevel getCutAutoCropType() {
        this.getTextConfig().level = QualityLevel.fromString(this.prefs.getString("TextView", "Cut.AutoCrop.Type", 
                                                        this.getTextConfig().level.name()));
        if (!this.isAutoCropUsed()) {
            this.getTextConfig().level = QualityLevel.NONE;
        }
        else if (getTextConfig().level == QualityLevel.NONE) {
            getTextConfig().level = QualityLevel.LEVEL_1;
        } 
        
        return this.getTextConfig().level;
    }


    public int getBottomMargin2() {
        getTextConfig().indent = this.prefs.getInt("TextView", "Margin.Bottom", this.getTextConfig().indent);
        return this.getTextConfig().indent;
    }


    public boolean isHtmlTagArrange() { 
        if (this.isActive()) {
            return this.prefs.getBoolean("App", "Change.Arrange.HtmlTag", false);
        }
        else { 
            return false; 
        }
    }


    public boolean isZipThumbIcon() { 
        return this.isEnabled("File.Icon.Thumb.zip"); 
    }


    public boolean isPageVibrate() { 
        return this.prefs.getBoolean("App", "Page.Vibrate", false); 
    }


    public boolean isBackupAuto() { 
        autoBackup = this.prefs.getBoolean("App", "Config.Backup.Auto", autoBackup);
        return autoBackup; 
    }


    public void setPassFingerPrint(boolean enabled) { 
        this.prefs.putBoolean("App", "App.Pass.FingerPrint", enabled); 
    }


    public void setDeleteHide(boolean enabled) { 
        this.prefs.putBoolean("App", "File.Delete.Hide", enabled); 
    }

    public void setHistoryDbUse(HistoryDbMode mode) { 
        this.getAppConfig().rotationMode = mode; 
        this.prefs.putString("App", "History.DB.Use", this.getAppConfig().rotationMode.name()); 
    }

    public void setEffectBoldMore(boolean enabled) { 
        this.getImageEffect().boldMore = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Bold.More", this.getImageEffect().boldMore); 
    }

    public void setFileListDateRead(boolean enabled) { 
        this.getAppConfig().showDate = enabled; 
        this.prefs.putBoolean("App", "File.List.Date.Read", this.getAppConfig().showDate); 
    }


    /**
     * The size is clamped to -2..48. Float equality skips the write when nothing changed.
     */
    public void setFontSize(float size) {
        if (size < -2.0f) {
            size = -2.0f;
        } 
        
        if (size > 48.0f) {
            size = 48.0f;
        } 
        
        if (this.getTextConfig().offset == size) return;
        this.getTextConfig().offset = size;
        this.prefs.putFloat("TextView", "Font.Size", this.getTextConfig().offset);
    }

    public void setTtsSpecIgnore(SpecIgnore ignore) { 
        this.getTextConfig().sizeSpec = ignore; 
        this.prefs.putString("TextView", "TTS.spec.ignore", this.getTextConfig().sizeSpec.name()); 
    }

    public void setFileIconScale(ImageFitMode mode) {     
        this.getAppConfig().imageFit = mode; 
        this.prefs.putString("App", "File.Icon.Scale", this.getAppConfig().imageFit.name()); 
    }

    public void setMouseButtonMiddle(KeyAction action) {
        this.getAppConfig().centerKeyAction = action;
        this.prefs.putString("App", "Mouse.Button.Middle", this.getAppConfig().centerKeyAction.name());
    }

    /**
     * Always returns a new list, so callers can modify it without touching the input. The reversed
     * path casts each element to BookEntry, so a list holding another type fails there.
     */
    public List reverseOrCopy(Context context, List list, boolean reverse) {
        PendingValueHolder.initBase(context);
        if (!reverse) {
            return new ArrayList(list);
        } 
        
        List reversed = new ArrayList();
        for(int i = list.size() - 1; i >= 0; --i) {
            reversed.add((BookEntry)list.get(i));
        } 
        
        return reversed;
    }


    public void savePositionWith(Context context, String path, PageViewMode mode, ViewDirection direction) {
        try {
            this.savePosition(context, path, new CustomValue(mode, direction));
        } 
        catch(Exception e) {} 
    }


    public boolean isAppThemeImageView() { 
        return this.prefs.getBoolean("App", "App.Theme.ImageView", false); 
    }


    /**
     * Converts the cache down time into a duration in milliseconds.
     */
    public long getRemainingTime() {
        return this.getCacheDurationMillis(this.getCacheDownTime());
    }


    public ScreenMode getFullScreen() {
        this.getAppConfig().screenMode = ScreenMode.fromString(this.prefs.getString("App", "FullScreen", this.getAppConfig().screenMode.name()));
        return this.getAppConfig().screenMode;
    }


    public boolean isPageZoomIgnored() {
        this.getImageConfig().mirrorVertical = this.prefs.getBoolean("ImageView", "Page.Move.Zoom.Ignore", this.getImageConfig().mirrorVertical);
        return this.getImageConfig().mirrorVertical;
    }


    public DictionaryEntry findEntryByKey(Context context, String key) {
        try {
            if (key == null || key.isEmpty()) {
                return null;
            }
            
            int index = this.indexOfByKeyExact(this.pendingList, key);
            if (index >= 0) {
                return (DictionaryEntry)this.pendingList.get(index);
            } 
            
            return null;
        }
        catch(Exception e) {
            return null;
        } 
    }


    /**
     * Reads the same Cut.AutoCrop.Type key as getCutAutoCropType, but parses it as a SplitType
     * with ALL as the default.
     */
    public SplitType getSplitType() { 
        return SplitType.fromName(this.prefs.getString("TextView", "Cut.AutoCrop.Type", SplitType.ALL.name())); 
    }


    public int getMarginWidth2() {
        this.getTextConfig().paddingTop = this.prefs.getInt("TextView", "Margin.Width", this.getTextConfig().paddingTop);
        return this.getTextConfig().paddingTop;
    }

    public String getChangeDeleteLang() {     
        return this.prefs.getString("TextView", "Change.Delete.Lang", ""); 
    }

    public String getViewTitleColor() { 
        return this.prefs.getString("ImageView", "View.Title.Color", DEFAULT_TITLE_COLOR); 
    }

    public IndexConverter getSPenAirHorz() {
        this.getAppConfig().secondaryAction = IndexConverter.fromString(this.prefs.getString("App", "SPen.Air.Horz", this.getAppConfig().secondaryAction.name()));
        return this.getAppConfig().secondaryAction;
    }

    public boolean isBackupSd() { 
        backupSd = this.prefs.getBoolean("App", "Config.Backup.SD", backupSd);
        return backupSd; 
    }

    public String getBackupText(Context context) {
        return this.getFileList().readLastFile(context);
    }


    public void setPassCheckAlways(boolean enabled) { 
        this.prefs.putBoolean("App", "App.Pass.Check.Always", enabled); 
    }

    public void setHighLight(boolean enabled) { 
        this.getAppConfig().showThumbnail = enabled; 
        this.prefs.putBoolean("App", "File.HighLight", this.getAppConfig().showThumbnail); 
    }

    /**
     * Pairs a colour mode with the handler registered for it; registerHandler keeps at most one
     * entry per mode.
     */
    public static class HandlerEntry {
        public Handler handler;
        public ColorMode target;

        public HandlerEntry(ColorMode target, Handler handler) {
            super();
            this.target = target;
            this.handler = handler;
        }
    }
}
