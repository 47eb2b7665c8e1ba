package app.viewer;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SortField;
import app.charset.TextDecoder;
import app.decode.QualityLevel;
import app.dropbox.RemoteFileCache;
import layout.Direction;
import app.reader.options.BackColorMode;
import options.FileSortType;
import app.reader.options.ImageFile;
import app.reader.options.LineFeedMode;
import app.reader.options.ListIndexMapper;
import app.reader.options.PageAction;
import app.reader.options.SearchMode;
import app.reader.options.TapType;
import options.TouchCorner;
import app.reader.options.ViewDirection;
import pen.IndexConverter;
import app.prefs.TextBuilder;
import app.remote.ActivityTracker;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.ColorIndex;
import app.settings3.ColorMode;
import settings.HistoryDbMode;
import app.settings3.NetworkDownLimit;
import app.settings3.ReaderAction;
import settings.ScreenMode;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.settings3.TriggerType;
import app.text.KeyValueTable;
import theme.ThemeMode;

import com.alvario.easyview.recyclerview.LayoutMode;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

abstract class ViewerBase implements Viewer {

    //////////////////////////////////////////////////////////
    // Thread
    //////////////////////////////////////////////////////////

    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        public HandlerEntry(ColorMode target, Handler handler) {
            this.target = target;
            this.handler = handler;
        }
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public boolean isStatusBarShown(Activity act, boolean check) {
        ScreenMode help = getNotchMode(act);
        boolean clipMode = false;
        if ( help == ScreenMode.FULL_HIDE ) {
            clipMode = true;
        } else if ( help == ScreenMode.FULL_NOTCH ) {
            clipMode = false;
        } else if ( help == ScreenMode.FULL_NOTCH_HIDE ) {
            clipMode = true;
        }
        if ( ViewUtils.hasStatusBar(act) ) {
            return !clipMode;
        } else {
            return false;
        }
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public void clearDirty() {
        dirty = false;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isDisplayed() {
        return true;
    }

    private final List handlers;
    private final ReaderSettings favoriteStore;
    private final SettingsStore prefs;
    private final BookmarkList favorites;
    private final List entries;
    private final List pendingList;
    private final boolean enabled;

    private long startTime;
    protected boolean dirty;
    private boolean busy;
    private boolean busy2;
    private boolean bannerHidden;
    private boolean barHidden;

    protected int historySize;
    protected int historyMin;
    protected long lastAccess;

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setTabValue(TabMenu id, int value) {
        if ( id == TabMenu.MENU_TAB_FAVOR ) {
            setFavoritesTab(value);
        } else if ( id == TabMenu.MENU_TAB_HISTORY ) {
            setTabHistory(value);
        } else if ( id == TabMenu.MENU_TAB_BOOKMARK ) {
            setTabBookmark(value);
        } else {
            setDefaultValue(value);
        }
    }

    private final BackupStore backupData;

    public void setPlayPauseButton(ReaderAction value) {
        prefs.putString("ImageView", "BT.button.play_pause", value.name());
    }

    public void setTextArtLow(boolean value) {
        getViewSettings2().textArtLow = value;
        if ( getViewSettings2().textArtLow ) {
            setTextArtEffect(false);
            setTextArtMore(false);
        }
        prefs.putBoolean("ImageView", "View.Effect.TextArt.Low", getViewSettings2().textArtLow);
    }

    public void setSyncUse(boolean value) {
        if ( !needsReload() ) {
            SyncManager.config.useSync = false;
            return;
        }
        SyncManager.config.useSync = value;
        prefs.putBoolean("App", "Sync.Use", value);
    }

    public void setEpubLink(boolean value) {
        prefs.putBoolean("TextView", "View.Epub.Link", value);
    }

    public void setHtmlTagArrange(boolean value) {
        prefs.putBoolean("App", "Change.Arrange.HtmlTag", value);
    }

    public void setThumbTextIcon(boolean value) {
        setAppFlag("File.Icon.Thumb.text", value);
    }

    public void setDoubleButtonAction(IndexConverter value) {
        getAppConfig().prevAction = value;
        prefs.putString("App", "SPen.Button.double", getAppConfig().prevAction.name());
    }

    //////////////////////////////////////////////////////////
    // Book
    //////////////////////////////////////////////////////////

    public BookEntry loadBookByPath(Context ctx, String file) {
        file = file.trim();
        if ( file.isEmpty() ) {
            return null;
        }

        try {
            BookEntry item = BookEntry.parse(file);
            if ( item == null ) {
                return null;
            }

            file = ViewUtils.toLocalPath(item.getFirstSegment());
            file = RemoteFileCache.resolveLocalPath(ctx, file, false);
            file = ViewUtils.normalizePath(file);

            System.currentTimeMillis();
            String src = CacheManager.getInstance().getCacheStore().readCacheEntry(ctx, file);
            if ( src == null || src.isEmpty() ) {
                return null;
            }

            src = StoragePaths.stripRootAlias(ctx, src);
            item.clear();
            item.reparse(src);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isDuplicate(Context ctx, String name) {
        try {
            name = name.trim();
            if ( name.isEmpty() ) {
                return true;
            }
            if ( name.contains("//") ) {
                return true;
            }

            BookEntry item = BookEntry.parse(StoragePaths.stripRootAlias(ctx, name));
            if ( item == null ) {
                return true;
            }
            String name2 = ViewUtils.normalizeName(item.getFirstSegment());
            name2 = name2.toLowerCase();

            for ( BookEntry item2 : (List<BookEntry>) getFileStore().getFiles() ) {
                if ( item2 == null ) {
                    continue;
                }

                String name3 = item2.getFirstSegment();
                name3 = StoragePaths.stripRootAlias(ctx, name3);
                name3 = ViewUtils.normalizeName(name3);

                if ( name3.equalsIgnoreCase(name2) ) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isBackupHistory() {
        backupData.imageCache = prefs.getBoolean("App", "Config.Backup.History", backupData.imageCache);

        return backupData.imageCache;
    }

    public boolean isHighlightOld() {
        getAppConfig().showFileName = prefs.getBoolean("App", "File.HighLight.Old", getAppConfig().showFileName);

        return getAppConfig().showFileName;
    }

    public boolean isAutoDeleteHistory() {
        getAppConfig().keepScreenOn = prefs.getBoolean("App", "History.Del.Auto", getAppConfig().keepScreenOn);

        return getAppConfig().keepScreenOn;
    }

    public boolean isScrollMove() {
        getImageConfig().showGuides = prefs.getBoolean("ImageView", "Page.Move.Scroll", getImageConfig().showGuides);

        return getImageConfig().showGuides;
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public TriggerType getRunType() {
        TriggerType old = getAppConfig().inputMode;
        getAppConfig().inputMode = TriggerType.fromString(prefs.getString("App", "Option.View.RunType", old.name()));

        if ( getAppConfig().inputMode != old ) {
            setRunType(getAppConfig().inputMode);
        }

        return getAppConfig().inputMode;
    }

    public String getBackColor() {
        if ( !isVersionCheckPassed() ) {
            getTextConfig().backgroundColor = "#FF000000";
        }

        getTextConfig().backgroundColor = prefs.getString("TextView", "Color.Back", getTextConfig().backgroundColor);

        return getTextConfig().backgroundColor;
    }

    public boolean isPreviewMove() {
        return prefs.getBoolean("TextView", "Page.Move.Preview", false);
    }

    public boolean isTrimRight() {
        return prefs.getBoolean("TextView", "Trim.Right", true);
    }

    public boolean isConfirmOpen() {
        return prefs.getBoolean("App", "File.Open.Confirm", true);
    }

    public StartView getZipOpenType() {
        StartView old = getAppConfig().openMode;
        if ( hasLastModified() ) {
            old = StartView.OPEN;
        }

        getAppConfig().openMode = StartView.fromString(prefs.getString("App", "File.Open.Zip", old.name()));

        return getAppConfig().openMode;
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public boolean isSelectable() {
        return isActive();
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public void resetTime() {
        this.startTime = 0;
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public void applyAppearance(ThemeMode value) {
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void applyTheme(ThemeMode value) {
    }

    public void setTabBookmark(int value) {
    }

    public void setPrevButton(ReaderAction value) {
        prefs.putString("ImageView", "BT.button.prev", value.name());
    }

    public void setTextArtMore(boolean value) {
        getViewSettings2().textArtMore = value;
        if ( getViewSettings2().textArtMore ) {
            setTextArtEffect(false);
            setTextArtLow(false);
        }
        prefs.putBoolean("ImageView", "View.Effect.TextArt.More", getViewSettings2().textArtMore);
    }

    public void setSyncWifi(boolean value) {
        SyncManager.config.wifiOnly = value;
        prefs.putBoolean("App", "Sync.Wifi", value);
    }

    public void setBottomMargin(int value) {
        if ( value < 0 ) {
            value = 0;
        }
        if ( value > 500 ) {
            value = 500;
        }
        if ( getTextConfig().indent == value ) {
            return;
        }

        getTextConfig().indent = value;
        prefs.putInt("TextView", "Margin.Bottom", getTextConfig().indent);
    }

    public void setDeleteLang(String value) {
        prefs.putString("TextView", "Change.Delete.Lang", value);
    }

    public void setZipThumbIcon(boolean value) {
        setAppFlag("File.Icon.Thumb.zip", value);
    }

    public void setSpenUse(boolean value) {
        prefs.putBoolean("App", "SPen.Use", value);
    }

    //////////////////////////////////////////////////////////
    // Book
    //////////////////////////////////////////////////////////

    public BookEntry findBookByPrefix(Context ctx, String file) {
        file = file.trim();
        if ( file.isEmpty() ) {
            return null;
        }

        try {
            String name2 = ViewUtils.normalizePath(file);
            name2 = name2.toLowerCase();

            BookEntry item = getLastItem();
            if ( item != null ) {
                String name = ViewUtils.toLocalPath(item.getFirstSegment());
                name = StoragePaths.stripRootAlias(ctx, name);
                name = name.toLowerCase();
                name = ViewUtils.normalizePath(name);
                name = name.toLowerCase();

                if ( !name.isEmpty() ) {
                    if ( name2.equalsIgnoreCase(name) ) {
                        return item;
                    }
                }
            }

            System.currentTimeMillis();
            for ( int i = getFileList().getItems().size() - 2; i >= 0; i-- ) {
                item = (BookEntry) getFileList().getItems().get(i);
                if ( item == null ) {
                    continue;
                }

                String name3 = item.getFirstSegment();
                name3 = StoragePaths.stripRootAlias(ctx, name3);
                name3 = name3.toLowerCase();

                if ( name3.startsWith(name2) ) {
                    return item;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isBookMissing(Context ctx, BookEntry item) {
        try {
            if ( item == null ) {
                return true;
            }

            if ( StoragePaths.isNamedVolumePath(ctx, item.getFirstSegment()) ) {
                return true;
            }

            String name = item.getFirstSegment();
            name = StoragePaths.resolveAbsolute(ctx, name);
            if ( !new FileValidator(ctx, name).exists() ) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public boolean isBackupImageView() {
        backupData.networkCache = prefs.getBoolean("App", "Config.Backup.ImageView", backupData.networkCache);

        return backupData.networkCache;
    }

    public LayoutMode getDefaultList() {
        return fileListType("");
    }

    public int getHistorySize() {
        if ( historyMin <= 0 ) {
            historyMin = 200;
        }
        return historySize;
    }

    public boolean isTtsControlButton() {
        getImageConfig().showTitle = prefs.getBoolean("ImageView", "TTS.control.button", getImageConfig().showTitle);
        return getTextConfig().showDivider;
    }

    public boolean isLinkMove() {
        return prefs.getBoolean("App", "Page.Move.Link", true);
    }

    public ImageFile getBackImageAlpha() {
        getTextConfig().alpha = ImageFile.fromString(prefs.getString("TextView",
                "Color.Back.Image.Alpha", getTextConfig().alpha.name()));
        return getTextConfig().alpha;
    }

    public boolean isSkipBlankLine() {
        return prefs.getBoolean("TextView", "Page.Skip.BlankLine", false);
    }

    public Direction getVerticalView() {
        getTextConfig().colorMode = Direction.fromString(prefs.getString("TextView", "View.Vertical", getTextConfig().colorMode.name()));

        return getTextConfig().colorMode;
    }

    public FileSortType getFileSort() {
        getAppConfig().fileSort = FileSortType.fromString(prefs.getString("App", "View.File.Sort", getAppConfig().fileSort.name()));

        return getAppConfig().fileSort;
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public void populateGroup(ViewGroup root, int resId) {
        updateLayout(root, resId, false);
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public boolean canAccessFiles(Context ctx) {
        return isActive() || updateBannerDate(ctx);
    }

    //////////////////////////////////////////////////////////
    // Book
    //////////////////////////////////////////////////////////

    public void resetBook(Context ctx, BookEntry item) {
        if ( item == null ) {
            return;
        }

        try {
            String name = item.getFirstSegment();
            name = StoragePaths.stripRootAlias(ctx, name);

            item.clearSegments();
            item.setSegment(0, name);
            item.setPageFloor(0);
            item.setStarred(false);
        } catch (Exception e) {
        }
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setAppThemeImage(boolean value) {
        prefs.putBoolean("App", "App.Theme.ImageView", value);
    }

    public void setFavoritesTab(int value) {
        saveGridSize(".Favorites", value);
    }

    public void setBackColor(String value) {
        if (value == null || value.isEmpty()){
            value = "#FF000000";
        }

        prefs.putString("ImageView", "Color.Back", value);
    }

    public void setMirrorHorz(boolean value) {
        prefs.putBoolean("ImageView", "View.Mirror.Horz", value);
    }

    public void setAutoCropType2(QualityLevel value) {
        getTextConfig().level = value;
        prefs.putString("TextView", "Cut.AutoCrop.Type", getTextConfig().level.name());
    }

    public void setMarginWidth(int value) {
        if ( value < 0 ) {
            value = 0;
        }
        if ( value > 500 ) {
            value = 500;
        }

        getTextConfig().paddingTop = value;
        prefs.putInt("TextView", "Margin.Width", getTextConfig().paddingTop);
    }

    public void setArrangeType(LineFeedMode value) {
        getTextConfig().arrangeMode = value;
        prefs.putString("TextView", "Change.Arrange.Type", getTextConfig().arrangeMode.name());
    }

    public void setTitleColor(String value) {
        if (value == null || value.isEmpty()) {
            value = "@TEXT_COLOR";
        }

        prefs.putString("ImageView", "View.Title.Color", value);
    }

    public void setTtsMenuPos(ColorIndex value) {
        getAppConfig().barPosition = value;
        prefs.putString("App", "TTS.menubar.pos", value.name());
    }

    public int getHistoryLimit() {
        historySize = prefs.getInt("App", "History.Size", 200);
        if ( historySize < 0 ) {
            historySize = 0;
        }
        if ( historyMin <= 0 ) {
            historyMin = 200;
        }
        if ( historySize > historyMin ) {
            historySize = historyMin;
        }

        return historySize;
    }

    //////////////////////////////////////////////////////////
    // Thread
    //////////////////////////////////////////////////////////

    public void releaseThreads() {
        try {
            for ( int i = handlers.size() - 1; i >= 0; i-- ) {
                HandlerEntry help = (HandlerEntry) handlers.get(i);
                try {
                    if ( help.target == ColorMode.TEXT ) {
                        if ( !ActivityTracker.isTextViewing() ) {
                            try {
                                help.handler.getLooper().quit();
                            } catch (Exception e) {
                            }
                            help.handler = null;
                            handlers.remove(i);
                        }
                    } else if ( help.target == ColorMode.IMAGE ) {
                        if ( !ActivityTracker.isImageViewing() ) {
                            try {
                                help.handler.getLooper().quit();
                            } catch (Exception e) {
                            }
                            help.handler = null;
                            handlers.remove(i);
                        }
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isBackupTextView() {
        backupData.diskCache = prefs.getBoolean("App", "Config.Backup.TextView", backupData.diskCache);

        return backupData.diskCache;
    }

    public LayoutMode getTabList(TabMenu id) {
        if ( id == TabMenu.MENU_TAB_FAVOR ) {
            return getFavoritesList();
        }
        if ( id == TabMenu.MENU_TAB_HISTORY ) {
            return getDefaultLayout();
        }
        if ( id == TabMenu.MENU_TAB_BOOKMARK ) {
            return getBookmarkList();
        }
        return getDefaultList();
    }

    public HistoryDbMode getHistoryDb() {
        getAppConfig().rotationMode = HistoryDbMode.fromString(prefs.getString("App", "History.DB.Use", getAppConfig().rotationMode.name()));
        return getAppConfig().rotationMode;
    }

    public boolean isTouchReverse2() {
        return prefs.getBoolean("ImageView", "Touch.Reverse", false);
    }

    public NetworkDownLimit getDownLimit() {
        return NetworkDownLimit.fromString(prefs.getString("App", "Network.Down.Limit", getAppConfig().selectionMode.name()));
    }

    public boolean isBackImageBw() {
        return prefs.getBoolean("TextView", "Color.Back.Image.BW", false);
    }

    public boolean isMoire() {
        return prefs.getBoolean("TextView", "Image.Quality.Moire", false);
    }

    public ViewDirection getRightView() {
        getTextConfig().pageLayout =  ViewDirection.fromString(prefs.getString("TextView",
                "View.Right", getTextConfig().pageLayout.name()));
        return getTextConfig().pageLayout;
    }

    public Handler getImageHandler() {
        releaseThreads();
        if ( !ActivityTracker.isImageViewing() ) {
            stopHandler(ColorMode.IMAGE);
            loadImage(null);
        }
        return getHandler(ColorMode.IMAGE);
    }

    public List loadList(Context ctx, SortField sort) {
        return loadItems(ctx, null, sort);
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setThemeTextView(boolean value) {
        prefs.putBoolean("App", "App.Theme.TextView", value);
    }

    public void setTabHistory(int value) {
    }

    public void setBackMode(BackColorMode value) {
        getImageConfig().dividerColor = value;
        prefs.putString("ImageView", "Color.Back.Mode", getImageConfig().dividerColor.name());
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public void setMirrorVert(boolean value) {
        prefs.putBoolean("ImageView", "View.Mirror.Vert", value);
    }

    public void setAutoCropUse2(boolean value) {
        prefs.putBoolean("TextView", "Cut.AutoCrop.Use", value);
    }

    public void setMarginRight(int value) {
        if ( value < 0 ) {
            value = 0;
        }
        if ( value > 500 ) {
            value = 500;
        }

        getTextConfig().paddingBottom = value;
        prefs.putInt("TextView", "Margin.Right", getTextConfig().paddingBottom);
    }

    public void setArrangeSpace(boolean value) {
        prefs.putBoolean("App", "Change.Arrange.Space", value);
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setTitleColorText(String value) {
        if (value == null || value.isEmpty()) {
            value = "@TEXT_COLOR";
        }

        prefs.putString("TextView", "View.Title.Color", value);
    }

    public void setButtonAction(ColorMode h, TapType posY, int posX, int posY2, PageAction action) {
        String help = touchName(posY);

        String sec = "ImageView";
        if ( h != ColorMode.IMAGE ) {
            sec = "TextView";
        }

        String key = String.format(Locale.getDefault(), "%s.%d_%d", help, posX, posY2);
        prefs.putString(sec, key, action.name());
    }

    public ThemeMode getTheme(Context ctx) {
        String name = getAppThemeName(ctx);
        if (name == null || name.isEmpty()){
            name = ThemeMode.DARK.getName();
        }
        ThemeHelper.setCurrentTheme(name);

        ThemeMode help = ThemeMode.resolve(ctx, ThemeMode.fromName(name));
        if ( isReaderMode(ctx) ) {
            return ThemeMode.LIGHT;
        }

        return help;
    }

    //////////////////////////////////////////////////////////
    // Book
    //////////////////////////////////////////////////////////

    public BookEntry loadBookIndex(Context ctx, BookEntry item) {
        if ( item == null ) {
            return null;
        }
        Lock lock = getFileList().readLock();

        try {
            int index = getFileList().indexOfPath(ctx, item.getFirstSegment());
            if ( index >= 0 ) {
                return new BookEntry(getFileList().getItem(index));
            }
        } catch (Exception e) {
        } finally {
            if ( lock != null ) {
                getFileList().unlock(lock);
            }
        }

        return null;
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    // The title and the body are separated by the control character 3
    public String parseTitleTag(String text) {
        try {
            if ( text == null || text.isEmpty() ) {
                return "";
            }
            String title = "";
            String body = text;
            int help = 0;

            TextBuilder src = new TextBuilder(text);
            help = src.indexOfChar(0, '\u0003', false);
            if ( help >= 0 ) {
                if ( help > 0 ) {
                    title = src.substring(0, help).trim();
                }
                body = src.substring(help + 1, src.size() - help - 1).trim();
            }

            if ( !title.isEmpty() ) {
                return "<" + title + ">\n" + body;
            }
        } catch (Exception e) {
        }

        return text;
    }

    //////////////////////////////////////////////////////////
    // Book
    //////////////////////////////////////////////////////////

    public LayoutMode getBookmarkList() {
        return LayoutMode.VERT;
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public List getEntries() {
        return entries;
    }

    public boolean isEnable() {
        return true;
    }

    public boolean isTwoPageMode() {
        getImageConfig().invertTouch = prefs.getBoolean("ImageView", "Split.TwoPage.Mode", getImageConfig().invertTouch);
        return getImageConfig().invertTouch;
    }

    public boolean isDownProgressBar() {
        return prefs.getBoolean("App", "Network.Down.ProgressBar", false);
    }

    public String getBackImage() {
        if ( !isActive() ) {
            return "";
        }
        return prefs.getString("TextView", "Color.Back.Image", "");
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public boolean isBlur() {
        if ( !isActive() ) {
            return false;
        }
        getViewSettings().blur = prefs.getBoolean("TextView", "View.Effect.Blur", getViewSettings().blur);
        return getViewSettings().blur;
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public Handler getTextHandler() {
        releaseThreads();
        if ( !ActivityTracker.isTextViewing() ) {
            stopHandler(ColorMode.TEXT);
            loadText(null);
        }
        return getHandler(ColorMode.TEXT);
    }

    public List loadItems(Context ctx, String name, SortField sort) {
        try {
            AppConfig.initBase(ctx);

            if ( favorites.needsLoad() ) {
                closeViewer(ctx);
            }

            if ( entries.isEmpty() ) {
                restoreStoredEntries(ctx);
            }

            if ( pendingList.isEmpty() ) {
                refreshOpdsList(ctx);
            }

            if ( favorites.needsLoad() ) {
                return new ArrayList();
            }
            return favorites.getBookmarks(ctx, name, sort);
        } catch (Exception e) {
        }
        return new ArrayList();
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void saveSource(Context ctx, KeyValueTable list, String name) {
        if (list == null) {
            return;
        }

        try {
            list.saveToFile(ctx, name);
        } catch (Exception e) {
        }
    }

    //////////////////////////////////////////////////////////
    // Function
    //////////////////////////////////////////////////////////

    public void trimList(List list, int size) {
        if (list == null) {
            return;
        }
        if (size == 0) {
            size = 3000;
        }
        if (size <= 10) {
            size = 10;
        }
        if (size > 3000) {
            size = 3000;
        }

        try {
            while (list.size() > size) {
                list.remove(0);
            }
        } catch (Exception e) {
        }
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setFileListNavigation(boolean value) {
        prefs.putBoolean("App", "File.List.Page.Navigation", value);
    }

    public void setBackKey(ListIndexMapper value) {
        getImageConfig().closeMode = value;
        prefs.putString("ImageView", "Key.Back", getImageConfig().closeMode.name());
    }

    public void setRotate(int value) {
        getImageConfig().splitOffset = value % 360;
        prefs.putInt("ImageView", "View.Rotate", getImageConfig().splitOffset);
    }

    public void setAutoScrollRepeat(int value) {
        if ( value < 0 ) {
            value = 1;
        }
        if ( value > 99 ) {
            value = 99;
        }
        if ( getTextConfig().repeatCount == value ) {
            return;
        }

        getTextConfig().repeatCount = value;
        prefs.putInt("TextView", "AutoScroll.Repeat", getTextConfig().repeatCount);
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public void setSameMargin(boolean value) {
        getTextConfig().fitWidth = value;
        prefs.putBoolean("TextView", "Margin.Width.Same", getTextConfig().fitWidth);
    }

    public void setTextProcessing(SearchMode value) {
        getTextConfig().matchMode = value;
        TextDecoder.asciiOnly = (getTextConfig().matchMode == SearchMode.FAST);

        prefs.putString("TextView", "Text.Processing.Type", getTextConfig().matchMode.name());
    }

    //////////////////////////////////////////////////////////
    // File
    //////////////////////////////////////////////////////////

    public void saveUserData(Context ctx, String key, String text) {
        if (ctx == null) {
            return;
        }

        try {
            String local = resolvePath("ezview.temp.user.data_" + key + ".ucfg");
            if (text == null || text.isEmpty()) {
                FileValidator help = new FileValidator(ctx, local);
                if (help.exists()) {
                    help.delete();
                }
            } else {
                try (BufferedWriter out = new BufferedWriter(new FileWriter(local))) {
                    out.write(text);
                }
            }
        } catch (Exception e) {
        }
    }

    //////////////////////////////////////////////////////////
    // Setting
    //////////////////////////////////////////////////////////

    public void setButtonActionFor(ColorMode h, TouchCorner posY, PageAction action) {
        String sec = "ImageView";
        if ( h != ColorMode.IMAGE ) {
            sec = "TextView";
        }

        String key = getTouchCornerKey(posY);
        prefs.putString(sec, key, action.name());
    }

}
