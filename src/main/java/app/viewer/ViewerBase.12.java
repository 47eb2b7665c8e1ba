package app.viewer;

import app.text.DictEntry;
import app.text.KeyValueTable;

import app.reader.options.ImageStyle;
import app.reader.options.ListIndexMapper;
import app.reader.options.RubyMode;

import app.catalog.AppClock;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SortField;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.EpubPageCounter;
import com.alvario.easyview.recyclerview.FavFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.browse.list.ItemViewHelper;

import app.epub.EpubContents;

import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.settings3.ArrangePreset;
import app.settings3.CaseMode;
import app.settings3.FileCountMode;
import app.settings3.FileNext;
import app.settings3.FontSize;
import app.settings3.IconSize;
import app.settings3.OverwritePolicy;
import app.settings3.ReaderAction;
import app.settings3.StartupMode;
import app.settings3.ViewSettings;

import html.HtmlRenderer;

// Viewer base: it keeps the settings, file list and caches, and reads and writes their options.
abstract class ViewerBase implements Viewer {
    private final SettingsStore prefs;
    private final ViewerSettings appConfig;
    private final DisplaySettings imageConfig;
    private final ReaderSettings favoriteStore;
    private final boolean enabled;
    private long bannerExpiry;
    private final List entries;
    protected boolean backupSd;
    protected int headerHeight;

    public void setNetworkListWifi(boolean z) {
        // The in-memory flag and the stored value are kept equal.
        getAppConfig().busy = z;
        this.prefs.putBoolean("App", "Network.List.Wifi", getAppConfig().busy);
    }

    public void setFilterEpubExt(boolean z) {
        this.prefs.putBoolean("App", "View.File.Filter.Ext.Epub", z);
    }

    public ViewerSettings getAppConfig() {
        return this.appConfig;
    }

    protected DisplaySettings getImageConfig() {
        return this.imageConfig;
    }

    protected ReaderSettings getTextConfig() {
        return this.favoriteStore;
    }

    public boolean isBannerShowing() {
        // Zero means the expiry was never set. The banner counts as showing only until the stored
        // expiry time passes.
        return this.bannerExpiry > 0 && System.currentTimeMillis() < this.bannerExpiry;
    }

    public boolean hasCachedBooks(Context context) {
        return getFileList().loadItems(context);
    }

    /**
     * An empty ezvcfg path falls back to the store's default path. Session restore and the
     * first-run check run even if loading failed; the returned flag reports only the load.
     */
    public boolean loadConfig(Context context) {
        String ezvcfgPath = getEzvcfgPath();
        String configPath = ezvcfgPath.isEmpty() ? this.prefs.getDefaultPath() : ezvcfgPath;
        boolean loaded = this.prefs.load(context, configPath);
        restoreSession(context, this.prefs, false, new RestoreOptions(true));
        checkFirstRun(context);
        AppClock.setRemaining(getRemainingTime());
        this.prefs.getInt("App", "Config.Access.File", 0);
        return loaded;
    }

    public void refreshFavoritesTab(Context context) {
        getFavoritesTab().refresh(context);
    }

    /**
     * Returns the newest entry, which is the last one in the list. If the list is empty, a backup
     * sync is tried once before giving up. A null item falls back to parsing the backup text. Any
     * exception yields null.
     */
    public BookEntry getLastCachedBook(Context context) {
        try {
            getLabel(context);
            if (getFileList().isEmpty3()) {
                MyApp.instance.syncBackup(context, false);
            }
            if (getFileList().isEmpty3()) {
                return null;
            }
            BookEntry item = getFileList().getItem(getFileList().count() - 1);
            return item == null ? BookEntry.parse(MyApp.instance.getBackupText(context)) : item;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Returns a copy, so callers can edit it without touching the list. An out-of-range index
     * returns null. When positions are not saved, the copy's page is reset to 0.
     */
    public BookEntry getCachedBook(int i) {
        if (i < 0 || i >= getFileList().count()) {
            return null;
        }
        if (!isFilePosNoSave()) {
            return new BookEntry(getFileList().getItem(i));
        }
        BookEntry bookEntry = new BookEntry(getFileList().getItem(i));
        bookEntry.setPageFloor(0);
        return bookEntry;
    }

    /**
     * Null is returned only when an exception escapes. When there is no cached book, the result is
     * an empty string.
     */
    public String getLastCachedBookText(Context context) {
        String text;
        try {
            BookEntry bookEntry = getLastCachedBook(context);
            text = bookEntry != null ? bookEntry.toString() : "";
        } catch (Exception unused) {
            return null;
        }
        return text != null ? text : "";
    }

    /**
     * Looks up the stored position for a book. Returns null for a null entry, or when positions
     * are not saved. z2 allows a fallback to the disk cache text and then to
     * CacheManager.resolveItem.
     */
    public BookEntry findCachedBook(Context context, BookEntry bookEntry, boolean z, boolean z2) {
        BookEntry bookEntry2 = null;
        if (bookEntry == null) {
            return null;
        }
        if (isFilePosNoSave()) {
            return null;
        }
        // The first segment is rewritten on the caller's entry itself, so the caller sees the
        // stripped path after this returns.
        String stripRootAlias = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment());
        bookEntry.setSegment(0, stripRootAlias);
        String lastName = bookEntry.getLastName(false);
        if (z) {
            lastName = bookEntry.getPath(true);
        }
        // The read lock is held only while the in-memory list is searched. The disk cache
        // fallbacks below run after the finally block has released it.
        Lock readLock = getFileList().readLock();
        try {
            // Image names are matched only when z asks for the full path. With z false, an image
            // never yields a cached entry.
            if (lastName != null && !lastName.isEmpty() && FileType.typeOfViewable(lastName) == FileType.IMAGE) {
                if (z) {
                    int findIndexOfFile = getFileList().findIndexOfFile(context, bookEntry.getFirstSegment());
                    if (findIndexOfFile >= 0) {
                        BookEntry cachedBook = getCachedBook(findIndexOfFile);
                        if (cachedBook != null) {
                            cachedBook.setSegment(0, stripRootAlias);
                            return findSameFile(context, bookEntry, cachedBook, z);
                        }
                    }
                }
                return null;
            }
            // A book stored under the app root is not matched when its last name lies outside that
            // root.
            if (ViewUtils.isUnderPath(bookEntry.getPath(true), AppPaths.getRootPath()) && lastName != null && !lastName.isEmpty() && !ViewUtils.isUnderPath(lastName, AppPaths.getRootPath())) {
                return null;
            }
            bookEntry.getFirstSegment();
            int findIndexOfFile2 = getFileList().findIndexOfFile(context, bookEntry.getFirstSegment());
            if (findIndexOfFile2 >= 0) {
                BookEntry cachedBook = getCachedBook(findIndexOfFile2);
                // Only entries whose endTime is above -309999 are taken from the in-memory list.
                // Lower values fall through to the disk cache lookups when z2 is set.
                if (cachedBook != null && cachedBook.endTime > -309999L) {
                    bookEntry2 = cachedBook;
                }
            }
        } finally {
            if (readLock != null) {
                getFileList().unlock(readLock);
            }
        }
        if (z2 && bookEntry2 == null) {
            bookEntry2 = BookEntry.parse(CacheManager.readCacheEntry(context, bookEntry.getFirstSegment()));
        }
        if (z2 && bookEntry2 == null) {
            bookEntry2 = CacheManager.resolveItem(context, bookEntry);
        }
        // The result gets the same stripped first segment as the caller's entry, so the two
        // compare on equal paths.
        if (bookEntry2 != null) {
            bookEntry2.setSegment(0, stripRootAlias);
        }
        return bookEntry2;
    }

    protected void clearCache(Context context) {
        getFileList().resetItems(context);
    }

    public boolean replaceCachedBook(Context context, BookEntry bookEntry, BookEntry bookEntry2) {
        return getFileList().replaceItem(context, bookEntry, bookEntry2);
    }

    /**
     * Skipped when isLoaded() is true. Any failure is swallowed, so nothing is written.
     */
    public void saveBannerViewDate(Context context) {
        try {
            if (isLoaded() || context == null) {
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.view.date", 0);
            if (sharedPreferences == null) {
                return;
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit == null) {
                return;
            }
            edit.putLong("date", System.currentTimeMillis());
            edit.apply();
        } catch (Exception unused) {
        }
    }

    /**
     * Sets the expiry 57,600,000 ms (16 hours) ahead; a call at time T stores T + 57600000.
     * Returns 0 when loaded, when context is null, or when storage fails, and bannerExpiry then
     * keeps its old value.
     */
    public long updateBannerExpiry(Context context) {
        try {
            if (isLoaded() || context == null) {
                return 0L;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.user.date", 0);
            if (sharedPreferences == null) {
                return 0L;
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit == null) {
                return 0L;
            }
            // 16 hours from now
            long currentTimeMillis = System.currentTimeMillis() + 57600000;
            this.bannerExpiry = currentTimeMillis;
            edit.putLong("banner.date", currentTimeMillis);
            edit.apply();
            return currentTimeMillis;
        } catch (Exception unused) {
            return 0L;
        }
    }

    /**
     * Each non-empty line of the stored text is one remote profile, and lines that do not parse
     * are skipped. USB aliases are registered on both paths, including when the text is empty.
     */
    public void restoreStoredEntries(Context context) {
        try {
            String label = loadFtpText(context);
            if (label.isEmpty()) {
                StoragePaths.registerUsbAliases(context);
                return;
            }
            for (String str : label.split("\\n")) {
                String trim = str.trim();
                if (!trim.isEmpty()) {
                    RemoteProfile parse = RemoteProfile.parse(trim);
                    if (parse != null) {
                        addRemoteProfile(context, parse, false);
                    }
                }
            }
            StoragePaths.registerUsbAliases(context);
        } catch (Exception unused) {
        }
    }

    public FileCountMode loadFileCountMode() {
        return FileCountMode.fromString(this.prefs.getString("App", "File.List.Folder.FileCount", FileCountMode.DETAIL.name()));
    }

    public void setFileSortType(SortField sortField) {
        getAppConfig().sortBy = sortField;
        this.prefs.putString("App", "File.Sort.Type", getAppConfig().sortBy.name());
    }

    public void setFileSortReverse(boolean z) {
        this.prefs.putBoolean("App", "File.Sort.Reverse", z);
    }

    public FavFilter loadListSplitMode() {
        getAppConfig().gridOrientation = FavFilter.fromString(this.prefs.getString("App", "File.List.Split", getAppConfig().gridOrientation.name()));
        return getAppConfig().gridOrientation;
    }

    public void setFilterExclude(boolean z) {
        this.prefs.putBoolean("App", "View.File.Filter.Exclude", z);
    }

    public CaseMode loadFileNameType() {
        getAppConfig().decorationMode = CaseMode.fromString(this.prefs.getString("App", "File.Name.Type", getAppConfig().decorationMode.name()));
        // Sets a static flag from isCapital() after the mode is reloaded; every list item reads
        // this one shared value.
        ItemViewHelper.encodePaths = isCapital();
        return getAppConfig().decorationMode;
    }

    public void setFileNext(FileNext fileNext) {
        getAppConfig().fileAction = fileNext;
        this.prefs.putString("App", "File.Next", getAppConfig().fileAction.name());
    }

    public OverwritePolicy loadFileOverwrite() {
        getAppConfig().overwritePolicy = OverwritePolicy.fromString(this.prefs.getString("App", "File.Overwrite", getAppConfig().overwritePolicy.name()));
        return getAppConfig().overwritePolicy;
    }

    public void setFileStartup(StartupMode startupMode) {
        getAppConfig().confirmMode = startupMode;
        this.prefs.putString("App", "File.Startup", getAppConfig().confirmMode.name());
    }

    public ViewSettings loadScreenOrientation() {
        getAppConfig().sizeMode = ViewSettings.fromString(this.prefs.getString("App", "Screen.Orientation", getAppConfig().sizeMode.name()));
        return getAppConfig().sizeMode;
    }

    /**
     * Converts the window brightness from 0..1 to a percent, e.g. 0.42 gives 42. Returns 50 when
     * context is null or the cast fails. The window default of -1 gives -100.
     */
    public int getScreenBrightness2(Context context) {
        int i = 50;
        try {
            if (context != null) {
                if (((Activity) context).getWindow() != null) {
                    i = (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0f);
                }
            }
        } catch (Exception unused) {
        }
        return i;
    }

    public boolean loadTitleShow() {
        getAppConfig().showBookmarks = this.prefs.getBoolean("App", "View.Title.Show", getAppConfig().showBookmarks);
        return getAppConfig().showBookmarks;
    }

    public void setTitleMargin(boolean z) {
        getAppConfig().autoCrop = z;
        this.prefs.putBoolean("App", "View.Title.Margin", getAppConfig().autoCrop);
    }

    public void setTitlePerPage(boolean z) {
        getAppConfig().hideCursor = z;
        this.prefs.putBoolean("App", "View.Title.PagePer", getAppConfig().hideCursor);
    }

    public boolean loadTitleTime24() {
        return this.prefs.getBoolean("App", "View.Title.Time24", false);
    }

    public void setTitleTime(boolean z) {
        getAppConfig().showSearch = z;
        this.prefs.putBoolean("App", "View.Title.Time", getAppConfig().showSearch);
    }

    public boolean loadTitleOverlay() {
        getAppConfig().grayscale = this.prefs.getBoolean("App", "View.Title.Overlay", getAppConfig().grayscale);
        return getAppConfig().grayscale;
    }

    public boolean loadEpubListInfo() {
        boolean showDate = getAppConfig().showDate;
        // The SMALL theme forces the default to false, but a stored value still wins if present.
        boolean defaultValue = getAppConfig().theme == FontSize.SMALL ? false : showDate;
        getAppConfig().showDate = this.prefs.getBoolean("App", "File.List.Info.Epub", defaultValue);
        return getAppConfig().showDate;
    }

    public boolean loadBookIntoCache(Context context, BookEntry bookEntry, boolean z, boolean z2, boolean z3) {
        return getFileList().loadIntoCache(context, bookEntry, z, z2, z3);
    }

    public void setBookmarkAddDirect(boolean z) {
        this.prefs.putBoolean("App", "App.Bookmark.Add.Direct", z);
    }

    public void setBookmarkShow(boolean z) {
        this.prefs.putBoolean("App", "App.Bookmark.Show", z);
    }

    // Fills in the missing page totals of the stored EPUB entries that match the given file.
    public void applyEpubContents(Context context, String path, EpubContents contents) {
        // Does nothing for an empty path, empty contents, or an empty bookmark list.
        if (path != null && !path.isEmpty() && contents != null && !contents.isEmpty()) {
            if (getBookmarkList().isEmpty()) {
                return;
            }
            try {
                String strippedPath = StoragePaths.stripRootAlias(context, path);
                BookEntry bookEntry = BookEntry.parse(strippedPath);
                if (bookEntry == null) {
                    return;
                }
                String name = bookEntry.getName(false, true, false);
                // Only EPUB names are processed; any other type returns with nothing changed.
                if (FileType.typeOfName(name) != FileType.EPUB) {
                    return;
                }
                List list = getBookmarkList().getItems();
                Iterator iterator = list.iterator();
                int changed = 0;
                while (iterator.hasNext()) {
                    BookEntry item = (BookEntry) iterator.next();
                    // Entries are matched by name only. Only those with no total (zero or less)
                    // are filled, so totals that already exist are never recomputed.
                    if (item.getName(false, true, false).equals(name) && item.getPageTotal() <= 0) {
                        item.setPageTotal(EpubPageCounter.count(contents, strippedPath, item.getPageIndex()));
                        changed = 1;
                    }
                }
                // The list is saved and set back once, and only when at least one entry changed.
                if (changed != 0) {
                    getBookmarkList().save(context, list);
                    getBookmarkList().setItems(list);
                }
            } catch (Exception unused) {
            }
        }
    }

    public void setBackImageRes(int i) {
        this.prefs.putInt("TextView", "Color.Back.Image.Res", i);
        // A positive resource id clears the custom back image path, so only one back image source
        // stays set.
        if (i > 0) {
            setBackImage("");
        }
    }

    public void setBackImageMode(ImageStyle imageStyle) {
        getTextConfig().alignment = imageStyle;
        this.prefs.putString("TextView", "Color.Back.Image.Mode", getTextConfig().alignment.name());
    }

    public void setTitlePage(boolean z) {
    }

    public void setMarginWidthSame(boolean z) {
        this.prefs.putBoolean("ImageView", "Margin.Width.Same", z);
    }

    public void setMarginTop2(int i) {
        this.prefs.putInt("ImageView", "Margin.Top", i);
    }

    public void setMarginRight2(int i) {
        // Negative margins are stored as 0.
        if (i < 0) {
            i = 0;
        }
        this.prefs.putInt("ImageView", "Margin.Right", i);
    }

    public void setMarginWidth2(int i) {
        // Negative widths are stored as 0.
        if (i < 0) {
            i = 0;
        }
        this.prefs.putInt("ImageView", "Margin.Width", i);
    }

    public ReaderAction loadPrevButtonAction() {
        return ReaderAction.fromString(this.prefs.getString("ImageView", "BT.button.prev", ReaderAction.PAGE_PREV.name()));
    }

    public ReaderAction loadNextButtonAction() {
        return ReaderAction.fromString(this.prefs.getString("ImageView", "BT.button.next", ReaderAction.PAGE_NEXT.name()));
    }

    public ReaderAction loadPlayPauseButton() {
        return ReaderAction.fromString(this.prefs.getString("ImageView", "BT.button.play_pause", ReaderAction.TTS.name()));
    }

    public boolean loadAutoScrollButton() {
        boolean showIndex = getImageConfig().showIndex;
        // The default is true only when auto-scroll is enabled and the current showIndex is true.
        boolean defaultValue = !isAutoScrollEnabled() ? false : showIndex;
        getImageConfig().showIndex = this.prefs.getBoolean("ImageView", "AutoScroll.control.button", defaultValue);
        return getImageConfig().showIndex;
    }

    public void setRubyType(RubyMode rubyMode) {
        getTextConfig().autoMode = rubyMode;
        this.prefs.putString("TextView", "Ruby.Type", getTextConfig().autoMode.name());
    }

    public void setRubyColorText(String str) {
        // A null or empty value stores the "@TEXT_COLOR" marker instead.
        if (str == null || str.isEmpty()) {
            str = "@TEXT_COLOR";
        }
        this.prefs.putString("TextView", "Ruby.color.text", str);
    }

    public void setRubyGenerate(boolean z) {
        this.prefs.putBoolean("TextView", "Change.Ruby.Generate", z);
    }

    public void setChangeHanja(boolean z) {
        this.prefs.putBoolean("TextView", "Change.Hanja", z);
    }

    public void setBoldEffect(boolean z) {
        getTextEffects().bold = z;
        this.prefs.putBoolean("TextView", "View.Effect.Bold", getTextEffects().bold);
    }

    public void setBoldMoreEffect(boolean z) {
        getTextEffects().boldMore = z;
        this.prefs.putBoolean("TextView", "View.Effect.Bold.More", getTextEffects().boldMore);
    }

    public void setContrastEffect(boolean z) {
        getTextEffects().contrast = z;
        this.prefs.putBoolean("TextView", "View.Effect.Contrast", getTextEffects().contrast);
    }

    public void setDarkEffect2(boolean z) {
        getTextEffects().dark = z;
        this.prefs.putBoolean("TextView", "View.Effect.Dark", getTextEffects().dark);
    }

    public void setKeyBack(ListIndexMapper listIndexMapper) {
        getTextConfig().closeAction = listIndexMapper;
        this.prefs.putString("TextView", "Key.Back", getTextConfig().closeAction.name());
    }

    public ReaderAction loadVolumeDownKey() {
        getTextConfig().nextKeyAction = ReaderAction.fromString(this.prefs.getString("TextView", "Key.Volume.Down", getTextConfig().nextKeyAction.name()));
        return getTextConfig().nextKeyAction;
    }

    public boolean loadEpubTextAlign() {
        return this.prefs.getBoolean("TextView", "View.Epub.Text.Align", true);
    }

    /**
     * Also writes the static flag read by every HtmlRenderer, not just this viewer.
     */
    public boolean loadEpubTableImage() {
        return HtmlRenderer.tablesEnabledGlobally = this.prefs.getBoolean("TextView", "View.Epub.Table.Image", HtmlRenderer.tablesEnabledGlobally);
    }

    public boolean loadEpubContentsAll() {
        return this.prefs.getBoolean("TextView", "View.Epub.Contents.All", false);
    }

    public boolean toggleTtsControlButton() {
        // The loaded value is stored into showDivider and returned in one step.
        return getTextConfig().showDivider = this.prefs.getBoolean("TextView", "TTS.control.button", getTextConfig().showDivider);
    }

    public boolean loadTtsTimer() {
        return this.prefs.getBoolean("TextView", "TTS.control.button.timer", false);
    }

    public int loadTtsAutoStop() {
        getTextConfig().pitch = this.prefs.getInt("TextView", "TTS.AutoStop", getTextConfig().pitch);
        // The stored value is capped at 120. Lower values are kept as they are, negatives
        // included.
        if (getTextConfig().pitch >= 120) {
            getTextConfig().pitch = 120;
        }
        return getTextConfig().pitch;
    }

    public boolean loadSepiaEffect() {
        return getImageEffects().sepia = this.prefs.getBoolean("ImageView", "View.Effect.Sepia", getImageEffects().sepia);
    }

    public boolean loadSharpEffect() {
        // Returns false without reading when not active, and sharp is left unchanged.
        if (isActive()) {
            return getImageEffects().sharp = this.prefs.getBoolean("ImageView", "View.Effect.Sharp", getImageEffects().sharp);
        }
        return false;
    }

    public boolean loadTextArt() {
        return getImageEffects().textArt = this.prefs.getBoolean("ImageView", "View.Effect.TextArt", getImageEffects().textArt);
    }

    public boolean loadTextArtMore() {
        getTextEffects().textArtMore = this.prefs.getBoolean("TextView", "View.Effect.TextArt.More", getTextEffects().textArtMore);
        return getTextEffects().textArtMore;
    }

    public boolean loadTextArtLow() {
        getTextEffects().textArtLow = this.prefs.getBoolean("TextView", "View.Effect.TextArt.Low", getTextEffects().textArtLow);
        return getTextEffects().textArtLow;
    }

    public int getConfigDate() {
        return this.prefs.getInt("App", "Config.Date", 0);
    }

    /**
     * Returns true only when the clear was applied. A null context or any failure gives false.
     */
    public boolean clearTempTtsPrefs(Context context) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts", 0);
            if (sharedPreferences == null) {
                return false;
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit == null) {
                return false;
            }
            edit.remove("file");
            edit.remove("pos");
            edit.remove("date");
            edit.clear();
            edit.apply();
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public void clearOldTtsPosition(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts.old_pos", 0);
            if (sharedPreferences == null) {
                return;
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit == null) {
                return;
            }
            edit.remove("file");
            edit.remove("pos");
            edit.remove("date");
            edit.clear();
            edit.apply();
        } catch (Exception unused) {
        }
    }

    public void loadTtsDictionary(Context context, ArrangePreset arrangePreset, KeyValueTable keyValueTable) {
        writeEasyviewEntry(context, ".tts_dic_ver2", arrangePreset, keyValueTable);
    }

    public void loadTextTitleList(Context context, ArrangePreset arrangePreset, KeyValueTable keyValueTable) {
        writeEasyviewEntry(context, ".text_title_list", arrangePreset, keyValueTable);
    }

    /**
     * headerHeight is reset to 0 first, so it stays 0 when a panel is missing or an exception ends
     * the method.
     */
    public void adjustActivityLayout(AppCompatActivity activity) {
        try {
            this.headerHeight = 0;
            final ViewGroup viewGroup2 = (ViewGroup) activity.findViewById(R.id.sub_header1);
            ViewGroup viewGroup3 = (ViewGroup) activity.findViewById(R.id.bottom_panel);
            if (viewGroup2 != null && viewGroup3 != null) {
                ArrayList arrayList = new ArrayList();
                ViewUtils.collectViews(arrayList, viewGroup2);
                ViewUtils.collectViews(arrayList, viewGroup3);
                IconSize titleFontSize = getTitleFontSize();
                float dimenPx = ViewUtils.getDimenPx(activity, R.dimen.text_title_normal);
                // NORMAL maps to the small title dimension and LARGE to the large one; every other
                // size keeps the normal one.
                if (titleFontSize == IconSize.NORMAL) {
                    dimenPx = ViewUtils.getDimenPx(activity, R.dimen.text_title_small);
                } else if (titleFontSize == IconSize.LARGE) {
                    dimenPx = ViewUtils.getDimenPx(activity, R.dimen.text_title_large);
                }
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    // A failure on one view does not stop the remaining views from being resized.
                    try {
                        View view = (View) it.next();
                        if (view instanceof TextView) {
                            ((TextView) view).setTextSize(0, dimenPx);
                        }
                    } catch (Exception unused) {
                    }
                }
                int i = 0;
                try {
                    View findViewById2 = viewGroup2.findViewById(R.id.title_inner_layout);
                    View findViewById3 = viewGroup3.findViewById(R.id.title_inner_layout);
                    // Only horizontal padding is set, and both bars get the same amount.
                    if (isTitleMargin()) {
                        i = ViewUtils.getDimenPx(activity, R.dimen.icon_margin);
                    }
                    ViewUtils.setPadding(findViewById2, i, 0, i, 0);
                    ViewUtils.setPadding(findViewById3, i, 0, i, 0);
                } catch (Exception unused2) {
                }
                View findViewById4 = viewGroup2.findViewById(R.id.title_layout);
                View findViewById5 = viewGroup3.findViewById(R.id.title_layout);
                if (findViewById4 == null || findViewById5 == null) {
                    return;
                }
                TextView textView = (TextView) viewGroup2.findViewById(R.id.text_page_top_total);
                TextView textView2 = (TextView) viewGroup3.findViewById(R.id.text_page_bot_total);
                if (textView == null || textView2 == null) {
                    return;
                }
                // The top bar's height comes from the top inset, and the bottom spacer's height
                // from the navigation bar height.
                int topInset = getTopInset(activity);
                int navigationBarHeight = ViewUtils.getNavigationBarHeight(activity);
                // Large screens get no top inset.
                if (ViewUtils.isLargeScreen(activity)) {
                    topInset = 0;
                }
                // With no navigation bar, the bottom spacer is zeroed below API 30 unless rotation
                // is locked. In full screen mode it is always zeroed.
                if (!ViewUtils.hasNavigationBar(activity)) {
                    if (Build.VERSION.SDK_INT < 30 && !ViewUtils.isRotationLocked(activity)) {
                        navigationBarHeight = 0;
                    }
                    if (isFullScreenMode(activity)) {
                        navigationBarHeight = 0;
                    }
                }
                findViewById4.getLayoutParams().height = 0;
                if (topInset > 0) {
                    viewGroup2.getLayoutParams().height = topInset;
                } else {
                    // -2 is WRAP_CONTENT, used when there is no top inset.
                    viewGroup2.getLayoutParams().height = -2;
                }
                findViewById5.getLayoutParams().height = navigationBarHeight;
                boolean isTitlePosition = isTitlePosition();
                // When the title is hidden, the top bar is hidden. When the title is shown at the
                // bottom (isTitlePosition), the top bar is hidden too and updateGroup fills the
                // bottom bar.
                if (!loadTitleShow()) {
                    ViewUtils.hideView(viewGroup2);
                    populateGroup(viewGroup3, navigationBarHeight);
                } else {
                    if (!isTitlePosition) {
                        ViewUtils.showView(viewGroup2);
                        populateGroup(viewGroup3, navigationBarHeight);
                    } else {
                        ViewUtils.hideView(viewGroup2);
                        updateGroup(viewGroup3, navigationBarHeight);
                    }
                    TextView textView3 = (TextView) activity.findViewById(R.id.text_page_top_percent);
                    TextView textView4 = (TextView) activity.findViewById(R.id.text_page_top_time);
                    TextView textView5 = (TextView) activity.findViewById(R.id.text_page_top_edited);
                    TextView textView6 = (TextView) activity.findViewById(R.id.text_top_label);
                    TextView textView7 = (TextView) activity.findViewById(R.id.text_page_bot_percent);
                    TextView textView8 = (TextView) activity.findViewById(R.id.text_page_bot_time);
                    TextView textView9 = (TextView) activity.findViewById(R.id.text_page_bot_edited);
                    TextView textView10 = (TextView) activity.findViewById(R.id.text_bot_label);
                    if (isBatteryShown()) {
                        ViewUtils.showView(textView3);
                        ViewUtils.showView(textView7);
                    } else {
                        ViewUtils.hideView(textView3);
                        ViewUtils.hideView(textView7);
                    }
                    if (isTitleTime()) {
                        ViewUtils.showView(textView4);
                        ViewUtils.showView(textView8);
                    } else {
                        ViewUtils.hideView(textView4);
                        ViewUtils.hideView(textView8);
                    }
                    setLabelViews(textView6, textView10);
                    boolean isFileTitleShown = isFileTitleShown();
                    ViewUtils.setVisible(textView6, isFileTitleShown);
                    ViewUtils.setVisible(textView10, isFileTitleShown);
                    boolean isTitlePage = isTitlePage();
                    ViewUtils.setEnabledState(textView, isTitlePage);
                    ViewUtils.setEnabledState(textView2, isTitlePage);
                }
                // headerHeight is taken from whichever bar is visible. getHeight may still be 0 if
                // layout has not run yet.
                if (ViewUtils.isVisible(viewGroup2)) {
                    try {
                        final int dimensionPixelSize = activity.getResources().getDimensionPixelSize(R.dimen.top_bot_icon_size);
                        viewGroup2.setOnTouchListener((touchedView, motionEvent) -> handleEdgeTouch(dimensionPixelSize, activity, touchedView, motionEvent));
                    } catch (Exception unused3) {
                    }
                    this.headerHeight = viewGroup2.getHeight();
                    return;
                } else if (ViewUtils.isVisible(viewGroup3)) {
                    this.headerHeight = viewGroup3.getHeight();
                    return;
                } else {
                    this.headerHeight = 0;
                    return;
                }
            }
        } catch (Exception unused4) {
        }
    }

    /**
     * The name is prefixed with "easyview" before lookup, e.g. ".text_title_list" becomes
     * "easyview.text_title_list".
     */
    public KeyValueTable loadEasyviewEntries(Context context, String str, ArrangePreset arrangePreset, KeyValueTable keyValueTable) {
        return loadDictionaryEntries(context, "easyview" + str, arrangePreset, keyValueTable);
    }

    /**
     * Loads the preset-specific table, then overlays the caller's entries on it. If both are
     * empty, it falls back to the bare name and then to the default preset, and every fallback
     * entry is disabled so it starts off.
     */
    public KeyValueTable loadDictionaryEntries(Context context, String str, ArrangePreset arrangePreset, KeyValueTable keyValueTable) {
        KeyValueTable keyValueTable2 = new KeyValueTable();
        try {
            populateEntries(context, keyValueTable2, dicKey(str, arrangePreset));
            if (keyValueTable != null && !keyValueTable.isEmpty()) {
                for (DictEntry dictEntry : (List<DictEntry>) keyValueTable.getEntries()) {
                    try {
                        // An entry that fails to insert is skipped, and the rest are still added.
                        keyValueTable2.putEntry(dictEntry);
                    } catch (Exception unused) {
                    }
                }
            }
            if (keyValueTable2.isEmpty()) {
                populateEntries(context, keyValueTable2, str);
                if (keyValueTable2.isEmpty()) {
                    populateEntries(context, keyValueTable2, dicKey(str, ArrangePreset.DEFAULT));
                }
                Iterator it = keyValueTable2.getEntries().iterator();
                while (it.hasNext()) {
                    ((DictEntry) it.next()).enabled = false;
                }
            }
        } catch (Exception unused2) {
        }
        return keyValueTable2;
    }

    /**
     * The table is cleared first, so a failed load leaves it empty or only partly filled.
     */
    public KeyValueTable populateEntries(Context context, KeyValueTable keyValueTable, String str) {
        try {
            keyValueTable.clear();
            keyValueTable.loadFromAssetFile(context, str);
        } catch (Exception unused) {
        }
        return keyValueTable;
    }
}
