package app.viewer;

import app.book.Book;
import app.catalog.BookEntry;
import app.catalog.FileTypeFilter;
import app.catalog.SafFileUtils;
import app.catalog.SearchScope;
import app.charset.TextEncoding;
import app.decode.CacheConfig;
import app.prefs.KeyValueStore;
import app.reader.options.FontType;
import app.reader.options.PageDirection;
import app.reader.options.PageViewMode;
import app.reader.options.ScrollMode;
import app.reader.options.SplitMode;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.CustomValue;
import app.settings3.EpubImageSize;
import app.settings3.FileFinishAction;
import app.settings3.FolderIconType;
import app.settings3.FolderScope;
import app.settings3.MenuScope;
import app.settings3.NetworkDownLimit;
import app.settings3.NetworkDownMode;
import app.settings3.PercentStep;
import app.settings3.QuickPathMode;
import app.settings3.ReaderAction;
import app.settings3.SleepTimer;
import app.settings3.Source;
import app.settings3.TabMenu;
import app.settings3.TouchTarget;
import app.text.KeyValueTable;
import opds.DictionaryEntry;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.ViewController;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

// Shared base for the viewer: reads and writes its settings through the preference store and keeps
// the values cached in the config sections.
abstract class ViewerBase implements Viewer {
    private final SettingsStore prefs;
    private final List itemList;
    public long lastActiveTime;
    public TabMenu current;
    protected boolean autoBackup;
    protected long lastLoadTime;
    protected int pageCount;
    protected int historyMin;
    protected boolean autoRefresh;
    protected int headerHeight;
    protected boolean dirty;
    private final List handlers;
    private final List pendingList;
    private long bannerViewTime;
    private final KeyValueStore configStore;
    private long bannerExpiry;
    private Book currentBook;
    public long lastSyncTime;
    private final CacheOptions backupConfig;

    @Override
    public void setPageMoveScrollHorz(PageDirection direction) {
        getTextConfig().borderStyle = direction;
        prefs.putString("TextView", "Page.Move.Scroll.Horz", getTextConfig().borderStyle.name());
    }

    @Override
    public void setPageMovePreview2(boolean z) {
        prefs.putBoolean("ImageView", "Page.Move.Preview", z);
    }

    @Override
    public void setPageMoveScroll(ScrollMode scrollMode) {
        getTextConfig().scrollMode = scrollMode;
        prefs.putString("TextView", "Page.Move.Scroll", getTextConfig().scrollMode.name());
    }

    @Override
    public void setBtConnectionWait(boolean z) {
        getAppConfig().dimScreen = z;
        prefs.putBoolean("App", "BT.connection.wait", getAppConfig().dimScreen);
    }

    @Override
    public boolean isBtUsed() {
        getAppConfig().showWhenLocked = prefs.getBoolean("App", "BT.use", getAppConfig().showWhenLocked);
        return getAppConfig().showWhenLocked;
    }

    @Override
    public void setBtResumeDisabled(boolean z) {
        getAppConfig().printAllowed = z;
        prefs.putBoolean("App", "BT.button.resume.disable", getAppConfig().printAllowed);
    }

    @Override
    public boolean isBtResumeDisabled() {
        getAppConfig().printAllowed = prefs.getBoolean("App", "BT.button.resume.disable", getAppConfig().printAllowed);
        return getAppConfig().printAllowed;
    }

    @Override
    public void setBtPlayDisabled(boolean z) {
        getAppConfig().shareAllowed = z;
        prefs.putBoolean("App", "BT.button.play.disable", getAppConfig().shareAllowed);
    }

    @Override
    public boolean isBtPlayDisabled() {
        getAppConfig().shareAllowed = prefs.getBoolean("App", "BT.button.play.disable", getAppConfig().shareAllowed);
        return getAppConfig().shareAllowed;
    }

    @Override
    public void setBtPlayToggle(boolean z) {
        getAppConfig().keepAwake = z;
        prefs.putBoolean("App", "BT.button.play.toggle", getAppConfig().keepAwake);
    }

    @Override
    public boolean isBtPlayToggle() {
        getAppConfig().keepAwake = prefs.getBoolean("App", "BT.button.play.toggle", getAppConfig().keepAwake);
        return getAppConfig().keepAwake;
    }

    @Override
    public void setBtConnectionDetect(boolean z) {
        getAppConfig().wrapAround = z;
        prefs.putBoolean("App", "BT.connection.detect", getAppConfig().wrapAround);
    }

    @Override
    public void setBtConnectionKeep(boolean z) {
        getAppConfig().autoPlay = z;
        prefs.putBoolean("App", "BT.connection.keep", getAppConfig().autoPlay);
    }

    @Override
    public int getKeepScreen() {
        getAppConfig().idleCount = prefs.getInt("App", "KeepScreen", getAppConfig().idleCount);
        return getAppConfig().idleCount;
    }

    @Override
    public boolean isHexColorMode() {
        return prefs.getBoolean("App", "Color.HexMode", true);
    }

    @Override
    public boolean isSwipeMenuTab() {
        getAppConfig().useCache = prefs.getBoolean("App", "Swipe.MenuTab", getAppConfig().useCache);
        return getAppConfig().useCache;
    }

    @Override
    public boolean isFileIconDark() {
        getAppConfig().fullScreen = prefs.getBoolean("App", "File.Icon.Dark", getAppConfig().fullScreen);
        return getAppConfig().fullScreen;
    }

    @Override
    public boolean isFileIconBw() {
        return prefs.getBoolean("App", "File.Icon.BW", false);
    }

    @Override
    public boolean isFileIconFileExt() {
        return prefs.getBoolean("App", "File.Icon.FileExt", true);
    }

    @Override
    public SleepTimer getAutoCloseMode() {
        return SleepTimer.fromKey(prefs.getString("App", "App.Close.Auto", SleepTimer.NONE.name()));
    }

    @Override
    public boolean isCompatMode() {
        return prefs.getBoolean("App", "App.Compat.Mode", true);
    }

    public static class HandlerEntry {
        public Handler handler;
        public TouchTarget target;

        public HandlerEntry(TouchTarget sourceId, Handler handler) {
            this.target = sourceId;
            this.handler = handler;
        }
    }

    protected enum Visibility {
        SHOW,
        HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }

    // Falls back to a fixed default date when none is given.
    @Override
    public void setConfigDate(int date) {
        if (date <= 0) date = 20210101;
        prefs.putInt("App", "Config.Date", date);
    }

    @Override
    public void setReloadPending(boolean flag) {
        autoRefresh = flag;
    }

    @Override
    public void updateLastAccessTime() {
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public void setAutoBackup(boolean z) {
        autoBackup = z;
        prefs.putBoolean("App", "Config.Backup.Auto", z);
    }

    @Override
    public void setEffectSharp(boolean z) {
        getViewSettings().sharpEffect = z;
        prefs.putBoolean("TextView", "View.Effect.Sharp", getViewSettings().sharpEffect);
    }

    @Override
    public void setEffectToon(boolean z) {
        getViewSettings().toonEffect = z;
        prefs.putBoolean("TextView", "View.Effect.Toon", getViewSettings().toonEffect);
    }

    // The three text-art effects exclude each other.
    @Override
    public void setTextArtEffect2(boolean z) {
        getViewSettings().textArtEffect = z;
        if (getViewSettings().textArtEffect) {
            setTextArtMore2(false);
            setTextArtLow2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt", getViewSettings().textArtEffect);
    }

    @Override
    public void setTextArtMore2(boolean z) {
        getViewSettings().textArtMoreEffect = z;
        if (getViewSettings().textArtMoreEffect) {
            setTextArtEffect2(false);
            setTextArtLow2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt.More", getViewSettings().textArtMoreEffect);
    }

    @Override
    public void setTextArtLow2(boolean z) {
        getViewSettings().textArtLowEffect = z;
        if (getViewSettings().textArtLowEffect) {
            setTextArtEffect2(false);
            setTextArtMore2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt.Low", getViewSettings().textArtLowEffect);
    }

    @Override
    public void setFolderIconType(FolderIconType folderIconType) {
        getAppConfig().viewIconType = folderIconType;
        prefs.putString("App", "Folder.Icon.Type", getAppConfig().viewIconType.name());
    }

    @Override
    public void setSearchType(SearchScope searchScope) {
        // An unchanged value returns early and skips the preference write.
        if (getAppConfig().sortKey == searchScope) {
            return;
        }
        getAppConfig().sortKey = searchScope;
        prefs.putString("App", "Search.Type", getAppConfig().sortKey.name());
    }

    @Override
    public void setSearchPath(boolean z) {
        // An unchanged value returns early, so the preference is not rewritten.
        if (getAppConfig().hideNavBar == z) {
            return;
        }
        getAppConfig().hideNavBar = z;
        prefs.putBoolean("App", "Search.Path", getAppConfig().hideNavBar);
    }

    @Override
    public void setSearchZip(boolean z) {
        getAppConfig().hideStatusBar = z;
        prefs.putBoolean("App", "Search.Zip", getAppConfig().hideStatusBar);
    }

    @Override
    public int getCutLeft() {
        getImageConfig().paddingLeft = prefs.getInt("ImageView", "Cut.Left", getImageConfig().paddingLeft);
        return getImageConfig().paddingLeft;
    }

    @Override
    public int getCutTop() {
        getImageConfig().paddingRight = prefs.getInt("ImageView", "Cut.Top", getImageConfig().paddingRight);
        return getImageConfig().paddingRight;
    }

    @Override
    public int getCutRight() {
        getImageConfig().paddingTop = prefs.getInt("ImageView", "Cut.Right", getImageConfig().paddingTop);
        return getImageConfig().paddingTop;
    }

    @Override
    public ReaderAction getImageVolumeUpKey() {
        getImageConfig().leftAction = ReaderAction.fromString(prefs.getString("ImageView", "Key.Volume.Up", getImageConfig().leftAction.name()));
        return getImageConfig().leftAction;
    }

    @Override
    public ReaderAction getImageVolumeDownKey() {
        getImageConfig().rightAction = ReaderAction.fromString(prefs.getString("ImageView", "Key.Volume.Down", getImageConfig().rightAction.name()));
        return getImageConfig().rightAction;
    }

    public boolean isZoomKeep() {
        getImageConfig().zoomKeep = prefs.getBoolean("ImageView", "Zoom.Keep", getImageConfig().zoomKeep);
        return getImageConfig().zoomKeep;
    }

    @Override
    public boolean isMenuFileTop() {
        return prefs.getBoolean("App", "Menu.File.Top", true);
    }

    public MenuScope getMenuUiMode() {
        return MenuScope.fromString(prefs.getString("App", "App.Menu.UI", MenuScope.ALL.name()));
    }

    @Override
    public boolean isTtsLangSelect() {
        getTextConfig().showBorder = prefs.getBoolean("TextView", "TTS.lang.select", getTextConfig().showBorder);
        return getTextConfig().showBorder;
    }

    // Older configs stored the language as an index into this list; map it to the language code.
    @Override
    public String getTtsLanguage() {
        String str = "";
        String loadString = prefs.getString("TextView", "TTS.Lang", getTextConfig().footerText);
        try {
            if (!loadString.isEmpty() && ViewUtils.isNumeric(loadString)) {
                try {
                    String[] strArr = { "", "ko", "en", "ja", "zh", "fr", "it", "es", "ru", "ar", "hi", "vi"};
                    int parseInt = Integer.parseInt(loadString);
                    if (parseInt >= 0 && parseInt < 12) {
                        str = strArr[parseInt];
                    }
                } catch (Exception unused) {
                }
                loadString = str;
            }
        } catch (Exception unused) {
        }
        getTextConfig().footerText = loadString;
        return getTextConfig().footerText;
    }

    public int getTtsPitch() {
        getTextConfig().ttsPitch = prefs.getInt("TextView", "TTS.Pitch", getTextConfig().ttsPitch);
        return getTextConfig().ttsPitch;
    }

    @Override
    public void setImageSplitType(PageViewMode pageViewMode) {
        getImageConfig().splitMode = pageViewMode;
        prefs.putString("ImageView", "Split.Type", getImageConfig().splitMode.name());
    }

    @Override
    public void setTextSplitType(SplitMode splitMode) {
        getTextConfig().scaleMode = splitMode;
        prefs.putString("TextView", "Split.Type", getTextConfig().scaleMode.name());
    }

    @Override
    public FolderScope getFolderIconType2() {
        getAppConfig().folderMode = FolderScope.fromString(prefs.getString("App", "File.Icon.Folder", getAppConfig().folderMode.name()));
        FolderIconSettings.setFolderScope(getAppConfig().folderMode);
        return FolderIconSettings.getFolderScope();
    }

    @Override
    public PercentStep getControlAlpha() {
        PercentStep controlAlpha = getAppConfig().autoInterval;
        getAppConfig().autoInterval = PercentStep.fromString(prefs.getString("App", "View.Control.Alpha", controlAlpha.name()));
        return getAppConfig().autoInterval;
    }

    @Override
    public void setFileFinish(FileFinishAction action) {
        getAppConfig().keepPolicy = action;
        prefs.putString("App", "File.Finish", getAppConfig().keepPolicy.name());
    }

    @Override
    public boolean isPdfFilterExt() {
        return prefs.getBoolean("App", "View.File.Filter.Ext.Pdf", true);
    }

    @Override
    public boolean isEpubFilterExt() {
        return prefs.getBoolean("App", "View.File.Filter.Ext.Epub", true);
    }

    public boolean isImageFilterExt() {
        return prefs.getBoolean("App", "View.File.Filter.Ext.Image", true);
    }

    @Override
    public boolean isCutSpace() {
        return prefs.getBoolean("ImageView", "Cut.Space", false);
    }

    public int indexOfByKeyExact(List list, String str) {
        try {
            // A null or empty key returns -1 without scanning the list. An element that is not a
            // DictionaryEntry raises a cast exception, which is caught and also gives -1.
            if (str != null && !str.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    if (((DictionaryEntry) list.get(i)).getKey().equals(str)) {
                        return i;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public int indexOfIgnoreCase(List list, String str) {
        try {
            // The name is normalized before matching, and the comparison ignores case. Any
            // exception, including one raised on a null name, gives -1.
            String normalized = ViewUtils.normalizeName(str);
            for (int i = 0; i < list.size(); i++) {
                if (((DictionaryEntry) list.get(i)).getName().equalsIgnoreCase(normalized)) {
                    return i;
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public int indexOfByPath(List list, String str) {
        try {
            // The path must match exactly and is case-sensitive; a null or empty path returns -1.
            if (str != null && !str.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    if (((RemoteProfile) list.get(i)).getPath().equals(str)) {
                        return i;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public boolean postAction(AppMessage appMessage, String... strings) {
        return postActionDelayed(appMessage, 0L, strings);
    }

    // Posts to the first available handler: main, then text, then image view.
    public boolean postActionDelayed(AppMessage appMessage, long j, String... strings) {
        Handler mainHandler = getMainHandler();
        if (mainHandler == null) {
            mainHandler = getTextHandler();
        }
        if (mainHandler == null) {
            mainHandler = getImageHandler();
        }
        if (mainHandler == null) {
            return false;
        }
        return ViewUtils.sendMessage(mainHandler, appMessage.getValue(), j, strings);
    }

    public boolean postToMainHandlerNow(int i, String... strings) {
        return postToMainHandler(i, 0L, strings);
    }

    public boolean postToMainHandler(int i, long j, String... strings) {
        return ViewUtils.sendMessage(getMainHandler(), i, j, strings);
    }

    public boolean postToSecondaryHandler(int i, long j, String... strings) {
        return ViewUtils.sendMessage(getImageHandler(), i, j, strings);
    }

    public boolean isZoomDoubleTap() {
        return prefs.getBoolean("ImageView", "Zoom.DoubleTap", true);
    }

    public boolean isFontItalic() {
        return prefs.getBoolean("TextView", "Font.Italic", false);
    }

    public void setImageQuality(CacheConfig cacheConfig) {
        getImageConfig().alignMode = cacheConfig;
        prefs.putString("ImageView", "Image.Quality", getImageConfig().alignMode.name());
    }

    public void setImageQualityMoire(boolean z) {
        prefs.putBoolean("ImageView", "Image.Quality.Moire", z);
    }

    public void setViewShuffle(boolean z) {
        prefs.putBoolean("ImageView", "View.Shuffle", z);
    }

    public void setShowHiddenFiles(boolean z) {
        prefs.putBoolean("App", "View.File.Show.Hidden", z);
    }

    // Sets the flag on the history entry for the path (or on a resolved entry when it is not in the
    // history) and returns the history index, or -1.
    public int setFileFlag(Context context, String path, boolean flag) {
        // The history lock is held while looking up and rewriting the entry; it is released in the
        // finally block before StarredFiles.update runs, so that call happens outside the lock.
        try {
            Lock lock = getHistory().acquireLock();
            int index;
            BookEntry entry;
            try {
                index = getHistory().indexOfPath(context, path);
                if (index >= 0) {
                    entry = getHistory().get(index);
                    entry.setStarred(flag);
                    getHistory().set(index, entry);
                    // Only the newest history entry (the last index) is also pushed back as the
                    // current file, so a starred change to the open book shows up immediately.
                    if (index >= getHistory().size() - 1) {
                        setCurrentFile(context, entry.toString(), true);
                    }
                    saveHistory(context);
                    saveState(context);
                } else {
                    entry = null;
                }
                // A path missing from the history still gets starred: it is parsed into a fresh
                // entry and, when one of the stores knows it, replaced by that stored entry. The
                // returned index stays -1 in this case even though the flag is applied.
                if (entry == null) {
                    entry = BookEntry.parse(path);
                    if (entry == null) {
                        // An unparseable path returns -1 from inside the try; the finally block
                        // still releases the lock.
                        return -1;
                    }
                    BookEntry resolved = resolveFromStores(context, entry);
                    if (resolved != null) {
                        entry = resolved;
                    }
                }
                entry.setStarred(flag);
            } finally {
                if (lock != null) {
                    getHistory().releaseLock(lock);
                }
            }
            StarredFiles.update(context, entry);
            return index;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public BookEntry getLastHistoryEntry() {
        BookEntry entry = null;
        try {
            // An empty history returns null, and so does any exception while reading it.
            if (getHistory().isEmpty()) {
                return null;
            }
            entry = getHistory().get(getHistory().size() - 1);
        } catch (Exception ignored) {
        }
        return entry;
    }

    @Override
    public void setFileListVolumeKey(boolean z) {
        getAppConfig().firstRun = z;
        prefs.putBoolean("App", "File.List.Key.Volume", getAppConfig().firstRun);
    }

    @Override
    public void setNetworkDownAll(NetworkDownMode networkDownMode) {
        getAppConfig().selectionMode = networkDownMode;
        prefs.putString("App", "Network.Down.All", getAppConfig().selectionMode.name());
    }

    @Override
    public void setNetworkDownLimit(NetworkDownLimit networkDownLimit) {
        prefs.putString("App", "Network.Down.Limit", networkDownLimit.name());
    }

    @Override
    public void setNetworkDownProgressBar(boolean z) {
        prefs.putBoolean("App", "Network.Down.ProgressBar", z);
    }

    public void setQuickPathOption(QuickPathMode quickPathMode) {
        getAppConfig().navigationMode = quickPathMode;
        prefs.putString("App", "Option.QuickPath", getAppConfig().navigationMode.name());
    }

    public void setEpubImagePageCut(boolean z) {
        prefs.putBoolean("TextView", "View.Epub.Image.Page.Cut", z);
    }

    public void setEpubImageSize(EpubImageSize epubImageSize) {
        prefs.putString("TextView", "View.Epub.Image.Size", epubImageSize.name());
    }

    public void setEpubTextAlign(boolean z) {
        prefs.putBoolean("TextView", "View.Epub.Text.Align", z);
    }

    public void setEpubTableImage(boolean z) {
        prefs.putBoolean("TextView", "View.Epub.Table.Image", z);
    }

    public void setEpubContentsAll(boolean z) {
        prefs.putBoolean("TextView", "View.Epub.Contents.All", z);
    }

    public void setEpubAutoScrollAll(boolean z) {
        prefs.putBoolean("TextView", "View.Epub.AutoScroll.All", z);
    }

    public void setTtsAutoStop(int i) {
        // An unchanged value skips the write to the preferences.
        if (getTextConfig().pitch == i) {
            return;
        }
        getTextConfig().pitch = i;
        prefs.putInt("TextView", "TTS.AutoStop", getTextConfig().pitch);
    }

    @Override
    public void setScreenOrientation2(int orientation) {
        getImageConfig().startIndex = orientation;
        prefs.putInt("ImageView", "Screen.Orientation", getImageConfig().startIndex);
    }

    @Override
    public AutoSaveMode getSyncAutoSaveMode() {
        SyncManager.SyncConfig h = SyncManager.config;
        h.sortOrder = AutoSaveMode.fromString(prefs.getString("App", "Sync.AutoSave", h.sortOrder.name()));
        return h.sortOrder;
    }

    @Override
    public AutoSaveAfter getSyncAutoSaveAfter() {
        SyncManager.SyncConfig h = SyncManager.config;
        h.fileFilter = AutoSaveAfter.fromString(prefs.getString("App", "Sync.AutoSave.After", h.fileFilter.name()));
        return h.fileFilter;
    }

    /**
     * The interval comes from the current auto-save mode, so getSyncAutoSaveMode is read again
     * first and reloads that mode from the preferences.
     */
    @Override
    public long getSyncAutoSaveTime() {
        SyncManager.SyncConfig h = SyncManager.config;
        h.syncInterval = getSyncAutoSaveMode().getMillis();
        return h.syncInterval;
    }

    @Override
    public void setTextVolumeDownKey(ReaderAction readerAction) {
        getTextConfig().nextKeyAction = readerAction;
        prefs.putString("TextView", "Key.Volume.Down", getTextConfig().nextKeyAction.name());
    }

    @Override
    public void setTtsControlButton2(boolean z) {
        getTextConfig().showDivider = z;
        prefs.putBoolean("TextView", "TTS.control.button", getTextConfig().showDivider);
    }

    @Override
    public void setTtsControlTimerButton(boolean z) {
        prefs.putBoolean("TextView", "TTS.control.button.timer", z);
    }

    @Override
    public String getTtsReadLang() {
        getTextConfig().ttsReadLang = prefs.getString("TextView", "TTS.lang.read", getTextConfig().ttsReadLang);
        return getTextConfig().ttsReadLang;
    }

    @Override
    public boolean isTtsNotibarShown() {
        // When inactive this always reports false, whatever is stored.
        if (!isActive()) {
            return false;
        }
        return prefs.getBoolean("TextView", "TTS.notibar.show", true);
    }

    @Override
    public boolean isTtsPageScroll() {
        return prefs.getBoolean("TextView", "TTS.page.scroll", false);
    }

    @Override
    public Book getPageCache() {
        return currentBook;
    }

    /**
     * Each ensure method runs initBase at most once per chain: the caller passes true once it has
     * already been run. The method returns whether it has run, or false after any exception.
     */
    public boolean ensurePendingListLoaded(Context context, boolean z) {
        try {
            if (pendingList.isEmpty()) {
                if (!z) {
                    PendingValueHolder.initBase(context);
                    z = true;
                }
                refreshOpdsList(context);
            }
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    public boolean ensureDefaultsLoaded(Context context, boolean z) {
        try {
            if (getFileStore().isEmpty()) {
                if (!z) {
                    PendingValueHolder.initBase(context);
                    z = true;
                }
                saveConfig(context);
            }
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    public boolean ensureHistoryLoaded(Context context, boolean z) {
        try {
            // A history holding one entry or fewer counts as not loaded and triggers a reload of
            // the file list.
            if (getHistory().size() <= 1) {
                if (!z) {
                    PendingValueHolder.initBase(context);
                    z = true;
                }
                loadFileList(context);
            }
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    public boolean saveItems(Context context) {
        try {
            return saveItemList(context, itemList);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveFileStore(Context context) {
        return getFileStore().save(context);
    }

    public boolean saveHistory(Context context) {
        return getHistory().save(context);
    }

    public void loadConfig(Context context) {
        loadConfigFile(context, getEzvcfgPath(), false);
    }

    @Override
    public String getFavoriteCategoryConfigPath() {
        return getSystemFile(".fav_cate.config");
    }

    public KeyValueTable getRubyDicExclude(Context context) {
        return getListFile(context, ".ruby_dic_exclude");
    }

    public KeyValueTable getRubyDicName(Context context) {
        return getListFile(context, ".ruby_dic_name");
    }

    public KeyValueTable getSourceTable(Context context, Source source, String str) {
        return resolveTable(context, source, readListFile(context, str));
    }

    public KeyValueTable getSourceTable(Context context, Source source) {
        return resolveTable(context, source, null);
    }

    public void saveTextReplace(Context context, Source source, KeyValueTable table) {
        saveListFile(context, ".text_replace", source, table);
    }

    public void setFlags(Context context) {
    }

    @Override
    public List getTextFileExtensions(Context context) {
        // A missing or empty extension file falls back to the single extension "txt"; a read error
        // returns an empty list instead, which means no text extensions.
        try {
            List readLinesFiltered = SafFileUtils.readLinesFiltered(context, getConfigPath(context, ".file_ext_text"), TextEncoding.ttUTF8, true);
            if (readLinesFiltered == null) {
                readLinesFiltered = new ArrayList();
            }
            if (readLinesFiltered.isEmpty()) {
                readLinesFiltered.add("txt");
            }
            return readLinesFiltered;
        } catch (Exception ignored) {
            return new ArrayList();
        }
    }

    // Builds the ";"-separated file filter from the enabled types; all or none enabled means no filter.
    public String getExtensionFilter(Context context) {
        int textCount = isTextFilterExt() ? 1 : 0;
        boolean image = isImageFilterExt();
        boolean archive = isZipFilterEnabled();
        boolean epub = isEpubFilterExt();
        boolean pdf = isPdfFilterExt();
        int count;
        if (image) {
            count = textCount + 1;
        } else {
            count = textCount;
        }
        if (archive) {
            count++;
        }
        if (epub) {
            count++;
        }
        if (pdf) {
            count++;
        }
        String s = "";
        if (count != 0 && count != 5) {
            if (textCount != 0) {
                // Text types are reloaded from the extension file before the filter string is
                // built, so edits to that file take effect on the next call.
                loadTextFileTypes(context);
                FileTypeFilter.setTextExtensions(getTextFileExtensions(context));
                s = ";" + FileTypeFilter.getTextFilter();
            }
            if (image) {
                s = s + ";" + FileTypeFilter.getImageFilter(false, false, true);
            }
            if (archive) {
                s = s + ";" + FileTypeFilter.getArchiveFilter();
            }
            if (epub) {
                s = s + ";" + FileTypeFilter.getEpubFilter();
            }
            if (pdf) {
                s = s + ";" + FileTypeFilter.getPdfFilter();
            }
        }
        return s;
    }

    @Override
    public boolean isFileFilterExclude() {
        return prefs.getBoolean("App", "View.File.Filter.Exclude", false);
    }

    // Rewrites the favorite category file with the old path key replaced by the new one.
    @Override
    public void updateFavoritePath(Context context, String str, String str2) {
        KeyValueStore keyValueStore = new KeyValueStore();
        KeyValueStore keyValueStore2 = new KeyValueStore();
        String favoriteCategoryConfigPath = MyApp.instance.getFavoriteCategoryConfigPath();
        keyValueStore2.loadFromFile(context, favoriteCategoryConfigPath);
        for (int i = 0; i < keyValueStore2.size(); i++) {
            String keyAt = keyValueStore2.keyAt(i);
            String valueAt = keyValueStore2.getValueAt(i);
            if (ViewUtils.equalsText(keyAt, str, true)) {
                keyValueStore.putString(str2, valueAt);
            } else {
                keyValueStore.putString(keyAt, valueAt);
            }
        }
        keyValueStore.saveToFile(context, favoriteCategoryConfigPath);
        // The category file kept by the file store is renamed as well, so both stores keep the
        // same path.
        MyApp.instance.getFileStore().renameInCategoryFile(context, str, str2);
    }

    public String getHistoryPath() {
        return getSystemFile(".his");
    }

    @Override
    public String getBackupHost() {
        return prefs.getString("App", "Config.Backup.Host", "");
    }

    @Override
    public boolean isFileConvertPageCur() {
        return prefs.getBoolean("ImageView", "FileConvert.Page.Cur", false);
    }

    @Override
    public int getFontScale() {
        getTextConfig().opacity = prefs.getInt("TextView", "Font.Scale", getTextConfig().opacity);
        return getTextConfig().opacity;
    }

    @Override
    public String getTextColor() {
        // When the version check fails, the cached default becomes opaque white before loading, so
        // a stored color still overrides it and white applies only when none is stored.
        if (!isVersionCheckPassed()) {
            getTextConfig().textColor = "#FFFFFFFF";
        }
        getTextConfig().textColor = prefs.getString("TextView", "Color.Text", getTextConfig().textColor);
        return getTextConfig().textColor;
    }

    @Override
    public FontType getFontType() {
        getTextConfig().fontSource = FontType.fromString(prefs.getString("TextView", "Font.Name", getTextConfig().fontSource.name()));
        // Only FONT_USER is downgraded to SYSTEM when inactive. The cached value is changed but
        // the stored preference is not.
        if (!isActive() && getTextConfig().fontSource == FontType.FONT_USER) {
            getTextConfig().fontSource = FontType.SYSTEM;
        }
        return getTextConfig().fontSource;
    }

    @Override
    public boolean isFontShadow() {
        return prefs.getBoolean("TextView", "Font.Shadow", false);
    }

    @Override
    public String getLightThemeTextColor() {
        // The stored color is trimmed; an empty string means none is set.
        return prefs.getString("App", "App.Theme.TextView.Light.Color.Text", "").trim();
    }

    @Override
    public String getLightThemeBackColor() {
        return prefs.getString("App", "App.Theme.TextView.Light.Color.Back", "").trim();
    }

    @Override
    public String getFontListPath() {
        return getSystemFile(".font_list");
    }

    @Override
    public String getFontFolderPath() {
        return getSystemFile(".font_folder");
    }

    public KeyValueStore getFtpOpdsSearchList(Context context) {
        KeyValueStore properties;
        try {
            properties = SafFileUtils.readPropertiesFile(context, "easyview.ftp_opds_search");
        } catch (Exception ignored) {
            properties = new KeyValueStore();
        }
        return properties;
    }

    public boolean startPreparation(Context context, boolean z) {
        lastLoadTime = 0;
        // With an unpopulated store nothing is saved and the dirty flag is not set. lastLoadTime
        // is reset to zero in either case.
        if (!prefs.isPopulated()) {
            return false;
        }
        if (z) {
            markDirty();
        }
        return prefs.saveToFile(context, getEzvcfgPath());
    }

    @Override
    public CustomValue getCustomConfig(Context context, String str) {
        try {
            String trim;
            if (str == null || str.isEmpty()) {
                return new CustomValue();
            }
            BookEntry parse = BookEntry.parse(str);
            if (parse == null) {
                return new CustomValue();
            }
            // The lowercased segment is used for the prefix search and again for the "=" boundary,
            // so the two must stay the same string.
            str = StoragePaths.stripRootAlias(context, parse.getFirstSegment()).toLowerCase();
            List loadImageSplitModes = loadImageSplitModes(context);
            int indexOfPrefix = indexOfPrefix(loadImageSplitModes, str);
            if (indexOfPrefix >= 0) {
                String str2 = str + "=";
                String str3 = (String) loadImageSplitModes.get(indexOfPrefix);
                String str4 = "";
                // A line no longer than "key=" yields an empty value rather than an out-of-range
                // substring.
                if (str3.length() > str2.length()) {
                    trim = ViewUtils.substringFrom(str3, str2.length()).trim();
                } else {
                    trim = str4;
                }
                return CustomValue.fromString(trim);
            }
        } catch (Exception ignored) {
        }
        // Null, empty or unparseable input, no matching prefix, and any exception all give a
        // default CustomValue.
        return new CustomValue();
    }
}
