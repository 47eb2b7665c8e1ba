package app.viewer;

import app.book.Book;
import app.build.SourceType;
import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.catalog.SortField;
import app.charset.TextEncoding;
import app.filelist.FavoriteFilter;
import app.prefs.KeyValueStore;
import app.reader.options.BackColorMode;
import app.reader.options.ListIndexMapper;
import app.reader.options.SortOptions;
import app.reader.options.TouchMode;
import app.remote.ActivityTracker;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppEdition;
import app.settings3.ClearScope;
import app.settings3.CleanupPeriod;
import app.settings3.Corner;
import app.settings3.CpuTier;
import app.settings3.FileList2;
import app.settings3.PageFlipStyle;
import app.settings3.ReaderAction;
import app.settings3.ResolvedType;
import app.settings3.ThreadPriority;
import app.settings3.ToolbarMode;
import app.settings3.TriggerType;
import app.settings3.TtsDicPreset;
import app.text.KeyValueTable;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.ezview.ViewOption;
import java.util.ArrayList;
import java.util.List;

import opds.DictionaryEntry;

// Holds the settings getters and setters, the favorites, bookmark and history handling,
// and the TTS helpers.
abstract class ViewerBase implements StyleConstants {
    public final String name;
    private final SettingsStore prefs;
    private final ReaderSettings favoriteStore;
    private final CacheOptions backupConfig;
    private final KeyValueStore configStore;
    protected int headerHeight;
    private final ViewController bookmarkCache;
    private final KeyValueStore bookCache;
    private final ViewController rightPanel;
    private final List entries;
    private final List pendingList;
    private final boolean enabled;
    private final BookmarkList favorites;
    private Book currentBook;
    private long bannerExpiry;
    private long lastRefreshTime;

    /**
     * Getters of this form reread the preference on every call, using the cached field as the
     * default, and write the result back into the cached config. The in-memory value and the
     * stored value therefore agree after any read.
     */
    public boolean isTextArtLow() {
        getViewSettings2().textArtLow = prefs.getBoolean("ImageView", "View.Effect.TextArt.Low", getViewSettings2().textArtLow);
        return getViewSettings2().textArtLow;
    }

    public ToolbarMode getFileListToolbar() {
        getAppConfig().fileListToolbar = ToolbarMode.fromString(prefs.getString("App", "File.List.Toolbar", getAppConfig().fileListToolbar.name()));
        return getAppConfig().fileListToolbar;
    }

    public boolean isEpubAutoScroll() {
        return prefs.getBoolean("TextView", "View.Epub.AutoScroll.All", false);
    }

    public int getTtsDelayTime() {
        getTextConfig().ttsDelayTime = prefs.getInt("TextView", "TTS.Delay.Time", getTextConfig().ttsDelayTime);
        return getTextConfig().ttsDelayTime;
    }

    public ReaderAction getKeyVolumeUp() {
        getTextConfig().keyVolumeUp = ReaderAction.fromString(prefs.getString("TextView", "Key.Volume.Up", getTextConfig().keyVolumeUp.name()));
        return getTextConfig().keyVolumeUp;
    }

    public boolean isTitleTimeUsed() {
        getAppConfig().titleTimeUsed = prefs.getBoolean("App", "View.Title.TimeUsed", getAppConfig().titleTimeUsed);
        return getAppConfig().titleTimeUsed;
    }

    /**
     * Returns the file list reduced to one entry per path, limited to the given filter. When
     * checkMissing is set, entries whose book is no longer available are dropped and the list is
     * marked changed so the removal can be persisted. If anything throws partway through, the list
     * is returned as filtered up to that point.
     */
    public List listFavorites(Context context, FavoriteFilter filter, boolean checkMissing, boolean refresh) {
        PendingValueHolder.initBase(context);
        getLabel(context);
        List refreshed = filterFiles(context, getFileList().getItems(), refresh);
        try {
            KeyValueStore mapStore = new KeyValueStore();
            // Walks backwards, dropping empty slots, duplicate paths, missing files and entries outside the filter
            for (int i = refreshed.size() - 1; i >= 0; --i) {
                BookEntry entry = (BookEntry) refreshed.get(i);
                if (entry == null) {
                    refreshed.remove(i);
                } else {
                    // Paths are compared after the root alias is stripped and the text is
                    // lowercased, so the same file reached through a different root spelling or
                    // letter case counts as a duplicate.
                    String normalizedName = StoragePaths.stripRootAlias(context, entry.getFirstSegment()).toLowerCase();
                    if (mapStore.getBoolean(normalizedName)) {
                        refreshed.remove(i);
                    } else if (checkMissing && !isBookAvailable(context, entry)) {
                        refreshed.remove(i);
                        getFileList().markChanged();
                    } else {
                        // favReadNow keeps only unstarred entries and favReadDone keeps only
                        // starred ones. Any other filter keeps both.
                        if ((filter == FavoriteFilter.favReadNow && entry.isStarred())
                                || (filter == FavoriteFilter.favReadDone && !entry.isStarred())) {
                            refreshed.remove(i);
                            // A filtered-out entry is never recorded in mapStore, so an earlier
                            // duplicate of it is judged on its own star state rather than being
                            // dropped as a repeat.
                            continue;
                        }
                        mapStore.putBoolean(normalizedName, true);
                    }
                }
            }
        } catch (Exception _ex) {
        }
        return refreshed;
    }

    public KeyValueTable createItem(Context context, String string) {
        return populateEntries(context, new KeyValueTable(), string);
    }

    public boolean openFile2(Context context, String string, boolean bl) {
        return openFileWithFlags(context, string, bl, true, false);
    }

    public void setBookmarkSort(SortField sort) {
        prefs.putString("App", "App.Bookmark.Sort", sort.name());
    }

    public void setFilterImage(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Ext.Image", bl);
    }

    public void setPageAnimation2(PageFlipStyle style) {
        getImageConfig().pageAnimation = style;
        prefs.putString("ImageView", "Page.Ani", getImageConfig().pageAnimation.name());
    }

    /**
     * An empty or null theme is stored as "system". Any theme that does not resolve to "light"
     * also raises the thread priority to HIGH, and a failure there does not stop the theme from
     * being saved.
     */
    public void setTheme2(String string) {
        if (string == null || string.isEmpty()) {
            string = "system";
        }
        ThemeHelper.setCurrentTheme(string);
        try {
            if (!ThemeHelper.getCurrentTheme().equalsIgnoreCase("light")) {
                setThreadPriority(ThreadPriority.HIGH);
            }
        } catch (Exception _ex) {
        }
        setTheme(string);
    }

    public void setChangeJapan(boolean bl) {
        prefs.putBoolean("TextView", "Change.Japan", bl);
    }

    public void setChangeRuby(boolean bl) {
        prefs.putBoolean("TextView", "Change.Ruby", bl);
    }

    public void setDarkMore2(boolean bl) {
        getViewSettings().darkMore = bl;
        prefs.putBoolean("TextView", "View.Effect.Dark.More", getViewSettings().darkMore);
    }

    public void setTitleOverlay(boolean bl) {
        getAppConfig().titleOverlay = bl;
        prefs.putBoolean("App", "View.Title.Overlay", getAppConfig().titleOverlay);
    }

    /**
     * The pending list is replaced as a whole rather than merged. An exception leaves it as it
     * was, and an empty result clears it.
     */
    public void refreshOpdsList(Context context) {
        try {
            List opdsEntries = loadOpdsList(context);
            if (opdsEntries == null) {
                return;
            }
            pendingList.clear();
            pendingList.addAll(opdsEntries);
        } catch (Exception _ex) {
        }
    }

    /**
     * Reads the stored OPDS list one entry per line. Lines that fail to parse and keys already
     * seen are skipped. The key check ignores case, and the first occurrence is the one kept.
     */
    public List loadOpdsList(Context context) {
        ArrayList entries = new ArrayList();
        try {
            String fullPath = resolveFile(context, ".ftp_opds");
            List<String> lines = SafFileUtils.readLines(context, fullPath, TextEncoding.ttUTF8);
            // A missing, unreadable or empty file yields an empty list, never null.
            if (lines == null || lines.isEmpty()) {
                return entries;
            }
            for (String line : lines) {
                DictionaryEntry entry = DictionaryEntry.parse(line);
                if (entry == null) continue;
                if (indexOfIgnoreCase(entries, entry.getKey()) >= 0) continue;
                entries.add(entry);
            }
            // Caps the list at 200 by dropping from the front. With 250 unique entries, the first
            // 50 lines read are discarded and the last 200 remain.
            while (entries.size() > 200) {
                entries.remove(0);
            }
            return entries;
        } catch (Exception _ex) {
            return entries;
        }
    }

    /**
     * Removal is keyed by the profile id. A null profile or an error reports false.
     */
    public boolean removeEntry(Context context, RemoteProfile remoteProfile) {
        String string;
        if (remoteProfile == null) {
            return false;
        }
        try {
            string = remoteProfile.getId();
            return removeFolder(context, string);
        } catch (Exception _ex) {
            return false;
        }
    }

    public String getEzvcfgPath() {
        return getSystemFile(".ezvcfg");
    }

    public boolean isOpenFolder() {
        return prefs.getBoolean("App", "File.Open.Folder", true);
    }

    /**
     * An empty stored color falls back to opaque black, the same value as the default.
     */
    public String getBackColor2() {
        String string = prefs.getString("ImageView", "Color.Back", "#FF000000");
        if (string == null || string.isEmpty()) {
            string = "#FF000000";
        }
        return string;
    }

    public boolean isTextArtMore() {
        getViewSettings2().textArtMore = prefs.getBoolean("ImageView", "View.Effect.TextArt.More", getViewSettings2().textArtMore);
        return getViewSettings2().textArtMore;
    }

    public boolean isDateFile() {
        getAppConfig().fileListDateFile = prefs.getBoolean("App", "File.List.Date.File", getAppConfig().fileListDateFile);
        return getAppConfig().fileListDateFile;
    }

    public boolean isEpubTtsAll() {
        return prefs.getBoolean("TextView", "View.Epub.TTS.All", true);
    }

    public TtsDicPreset getTtsDicPreset() {
        return TtsDicPreset.fromString(prefs.getString("App", "TTS.dic.preset", TtsDicPreset.DEFAULT.name()));
    }

    public boolean isWordWrapNatural() {
        return prefs.getBoolean("TextView", "WordWrap.Natural", true);
    }

    public CpuTier getSplitLevel() {
        return CpuTier.fromString(prefs.getString("App", "Split.Level", CpuTier.NORMAL.name()));
    }

    public List listAllFavorites(Context context, boolean bl) {
        return listFavorites(context, FavoriteFilter.favAll, false, bl);
    }

    public KeyValueTable createEasyviewItem(Context context, KeyValueTable table, String string) {
        return populateEntries(context, table, "easyview" + string);
    }

    /**
     * Refuses a null context or an empty name before parsing the name into a book entry. Any
     * exception during loading is reported as false.
     */
    public boolean openFileWithFlags(Context context, String string, boolean showConfirmation, boolean autoRotate, boolean showError) {
        if (context == null) {
            return false;
        }
        try {
            if (string == null || string.isEmpty()) {
                return false;
            }
            BookEntry bookEntry = BookEntry.fromString(string);
            return loadBookIntoCache(context, bookEntry, showConfirmation, autoRotate, showError);
        } catch (Exception _ex) {
            return false;
        }
    }

    public void setBookmarkSortViewer(SortField sort) {
        prefs.putString("App", "App.Bookmark.Sort.Viewer", sort.name());
    }

    public void setFilterPdf(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Ext.Pdf", bl);
    }

    public void setPageMoveMargin(int n) {
        getImageConfig().pageMoveMargin = n;
        prefs.putInt("ImageView", "Page.Move.Margin", getImageConfig().pageMoveMargin);
    }

    public void setOptionButtonPosition(Corner corner) {
        getAppConfig().optionButtonPosition = corner;
        prefs.putString("App", "Option.Button.Position", getAppConfig().optionButtonPosition.name());
    }

    /**
     * Clamps the value to the range -10 to 10. For example, 15 is stored as 10. An unchanged value
     * skips the preference write.
     */
    public void setCharSpace(int n) {
        if (n > 10) {
            n = 10;
        }
        if (n < -10) {
            n = -10;
        }
        if (getTextConfig().charSpace == n) {
            return;
        }
        getTextConfig().charSpace = n;
        prefs.putInt("TextView", "CharSpace", getTextConfig().charSpace);
    }

    public void setScreenOrientation(int n) {
        getTextConfig().screenOrientation = n;
        prefs.putInt("TextView", "Screen.Orientation", getTextConfig().screenOrientation);
    }

    public void setEffectGamma(boolean bl) {
        getViewSettings().gamma = bl;
        prefs.putBoolean("TextView", "View.Effect.Gamma", getViewSettings().gamma);
    }

    public void setTitleShow(boolean bl) {
        getAppConfig().titleShow = bl;
        prefs.putBoolean("App", "View.Title.Show", getAppConfig().titleShow);
    }

    public void reload(Context context) {
        loadBookmarks(context);
    }

    // Removes a remote folder together with every favorite, history and bookmark entry below it,
    // then drops its local cache.
    public boolean removeFolder(Context context, String string) {
        // Removes every entry stored under the folder and returns true only if at least one
        // favorite, history or bookmark entry was removed. Deleting the profile itself does not
        // affect the result. An empty id returns false before anything is touched, and a null id
        // throws here, outside the try block.
        boolean bl = false;
        int n;
        if (string.isEmpty()) {
            return false;
        }
        try {
            boolean bl2;
            // Null slots met on the way down are cleaned out as well. The loop stops at the first
            // profile whose id matches, so only one profile with that id is removed, and nulls at
            // lower indexes are left in place.
            for (n = entries.size() - 1; n >= 0; --n) {
                RemoteProfile remoteProfile = (RemoteProfile) entries.get(n);
                if (remoteProfile == null) {
                    entries.remove(n);
                    continue;
                }
                if (remoteProfile.getId().equals(string)) {
                    entries.remove(n);
                    break;
                }
            }
            StoragePaths.getVolumeKeys().remove(string);
            // The trailing slash makes this a folder-prefix match. With "abc", a path under
            // "abcd/..." does not start with "abc/" and is kept.
            String string2 = string + "/";
            for (n = getFileStore().size() - 1; n >= 0; --n) {
                BookEntry bookEntry = getFileStore().get(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                getFileStore().remove(n);
                bl = true;
            }
            for (n = getFileList().size() - 1; n >= 0; --n) {
                BookEntry bookEntry = getFileList().get(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                getFileList().remove(n);
                bl = true;
            }
            for (n = this.favorites.size() - 1; n >= 0; --n) {
                BookEntry bookEntry = this.favorites.get(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                this.favorites.remove(n);
                bl = true;
            }
            // Rebuilds the folder's local cache path the same way, with a trailing slash, before
            // measuring the cache (the true flag) and deleting the directory if it exists.
            String string3 = StoragePaths.ftpRoot + string + "/";
            getFileCacheSize(context, string3, true);
            FileValidator validator = new FileValidator(context, string3);
            if (validator.exists()) {
                validator.delete();
            }
        } catch (Exception _ex) {
        }
        return bl;
    }

    public boolean isFilePosNoSave() {
        return prefs.getBoolean("App", "File.Pos.NoSave", false);
    }

    public BackColorMode getBackColorMode() {
        getImageConfig().backColorMode = BackColorMode.fromString(prefs.getString("ImageView", "Color.Back.Mode", getImageConfig().backColorMode.name()));
        return getImageConfig().backColorMode;
    }

    public boolean isEffectToon() {
        getViewSettings2().toon = prefs.getBoolean("ImageView", "View.Effect.Toon", getViewSettings2().toon);
        return getViewSettings2().toon;
    }

    public boolean isFilePath() {
        return prefs.getBoolean("App", "File.List.FilePath", getAppConfig().fileListDateFile);
    }

    public boolean isEpubTtsAutoPlay() {
        return prefs.getBoolean("TextView", "View.Epub.TTS.AutoPlay", false);
    }

    public boolean isTtsDicRegex() {
        return prefs.getBoolean("App", "TTS.dic.regex", false);
    }

    public SortOptions getWordWrapType() {
        return SortOptions.fromString(prefs.getString("TextView", "WordWrap.Type", SortOptions.CHAR.name()));
    }

    public boolean isBtDetect() {
        getAppConfig().btConnectionDetect = prefs.getBoolean("App", "BT.connection.detect", getAppConfig().btConnectionDetect);
        return getAppConfig().btConnectionDetect;
    }

    /**
     * The name is trimmed first, and a blank name returns NONE without a lookup. A null name
     * throws. When autoSave is set and nothing is found by name, a second lookup through
     * getReadState is tried.
     */
    public ResolvedType resolveType(Context context, String requestedName, boolean autoSave) {
        String normalizedName = requestedName.trim();
        if (normalizedName.isEmpty()) {
            return ResolvedType.NONE;
        } else {
            ResolvedType resolved = getReadStateByName(context, normalizedName, false);
            if (autoSave && resolved == ResolvedType.NONE) {
                resolved = getReadState(context, normalizedName);
            }

            return resolved;
        }
    }

    public KeyValueTable createEasyviewEntry(Context context, String string) {
        return populateEntries(context, new KeyValueTable(), "easyview" + string);
    }

    public boolean containsEntry(Context context, String string) {
        return getFileList().contains(context, string);
    }

    public void setCacheTime(CleanupPeriod period) {
        getAppConfig().cacheTime = period;
        prefs.putString("App", "App.Cache.Time", getAppConfig().cacheTime.name());
    }

    public void setFilterText(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Ext.Text", bl);
    }

    public void setMarginType(ViewOption.ScaleUnit value) {
        getImageConfig().pageMoveMarginType = value;
        prefs.putInt("ImageView", "Page.Move.Margin.Type", getImageConfig().pageMoveMarginType.getValue());
    }

    public void setOptionButtonAlpha(int n) {
        getAppConfig().optionButtonAlpha = n;
        prefs.putInt("App", "Option.Button.Alpha", getAppConfig().optionButtonAlpha);
    }

    public void setEpubFontColor(boolean bl) {
        prefs.putBoolean("TextView", "View.Epub.Font.Color", bl);
    }

    public void setTouchLongSelect(boolean bl) {
        getTextConfig().touchLongSelectText = bl;
        prefs.putBoolean("TextView", "Touch.Long.SelectText", getTextConfig().touchLongSelectText);
    }

    public void setEffectGray(boolean bl) {
        getViewSettings().gray = bl;
        prefs.putBoolean("TextView", "View.Effect.Gray", getViewSettings().gray);
    }

    public void setTitleTime24(boolean bl) {
        prefs.putBoolean("App", "View.Title.Time24", bl);
    }

    public boolean tryOpenFile(Context context, String string) {
        return exportSettings(context, string, true);
    }

    public String getBmkPath() {
        return getSystemFile(".bmk");
    }

    public boolean isSortFirst() {
        return prefs.getBoolean("App", "File.Sort.First", false);
    }

    public ListIndexMapper getKeyBack2() {
        getImageConfig().keyBack = ListIndexMapper.fromString(prefs.getString("ImageView", "Key.Back", getImageConfig().keyBack.name()));
        return getImageConfig().keyBack;
    }

    public boolean isMirrorHorz() {
        return prefs.getBoolean("ImageView", "View.Mirror.Horz", false);
    }

    public boolean isListProgress() {
        getAppConfig().fileListProgress = prefs.getBoolean("App", "File.List.Progress", getAppConfig().fileListProgress);
        return getAppConfig().fileListProgress;
    }

    public boolean isFileConvertSaveZip() {
        return prefs.getBoolean("TextView", "FileConvert.SaveZip", false);
    }

    public boolean isTtsDicRunPre() {
        return prefs.getBoolean("App", "TTS.dic.run.pre", false);
    }

    public String getThemeDarkColorBack() {
        return prefs.getString("App", "App.Theme.TextView.Dark.Color.Back", "").trim();
    }

    public boolean isBtWait() {
        getAppConfig().btConnectionWait = prefs.getBoolean("App", "BT.connection.wait", getAppConfig().btConnectionWait);
        return getAppConfig().btConnectionWait;
    }

    public void reset() {
    }

    /**
     * A read failure returns an empty string, so callers cannot tell it apart from an empty file.
     */
    public String readFileText(Context context, String name) {
        try {
            String fullPath = getPathText(context, name);
            return SafFileUtils.readText(context, fullPath);
        } catch (Exception _ex) {
            return "";
        }
    }

    /**
     * Stores the current TTS line for the open text file in the "ezview.temp.tts" preferences.
     * Every invalid case wipes those preferences first, so a stale position cannot outlive a
     * failed save.
     */
    public boolean saveTtsPosition(Context context, TEzViewText viewText, int lineIndex) {
        if (context == null) {
            return false;
        }
        try {
            if (lineIndex < 0 || viewText == null) {
                clearTempTtsPrefs(context);
                return false;
            }
            String fileName = viewText.getFileName();
            // A view with no file name falls back to the backup text path, so positions from
            // unnamed text still have a key.
            if (fileName == null || fileName.isEmpty()) {
                String backupPath = getBackupText(context);
                if (backupPath != null && !backupPath.isEmpty()) {
                    viewText.setFileName(backupPath);
                }
            }
            if (!bindTextFile(viewText, lineIndex)) {
                clearTempTtsPrefs(context);
                return false;
            }
            BookEntry bookEntry = BookEntry.fromString(viewText.getFileName());
            if (bookEntry == null) {
                clearTempTtsPrefs(context);
                return false;
            }
            // The file path is lowercased so that later lookups match regardless of case.
            String normalizedKey = bookEntry.getFilePath().toLowerCase();
            try {
                if (lineIndex >= 0) {
                    // Once the line has moved past the last line the view currently covers, the
                    // file is reopened and its names are refreshed. A failure at this step is
                    // ignored and the position is still saved.
                    if (lineIndex > viewText.getLastLine(-1) && bindTextFile(viewText, lineIndex)) {
                        openFile2(context, bookEntry.toString(), true);
                        viewText.setFileName(bookEntry.toString());
                        viewText.setFileNameOld(viewText.getFileName());
                    }
                }
            } catch (Exception _ex) {
            }
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.tts", Context.MODE_PRIVATE);
            if (prefs == null) {
                return false;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return false;
            }
            editor.putString("file", normalizedKey);
            editor.putInt("pos", lineIndex);
            editor.putLong("date", System.currentTimeMillis());
            // apply() writes asynchronously, so the stored value may not be on disk yet when this
            // method returns true.
            editor.apply();
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    public void setFavoritesOpenType(FileList2 type) {
        prefs.putString("App", "App.Favorites.Cate.Open.Type", type.name());
    }

    public void setFilterZip(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Ext.Zip", bl);
    }

    public void setPageMove2(TouchMode value) {
        getImageConfig().pageMove = value;
        prefs.putString("ImageView", "Page.Move", getImageConfig().pageMove.name());
    }

    public void setRunType(TriggerType triggerType) {
        getAppConfig().optionViewRunType = triggerType;
        prefs.putString("App", "Option.View.RunType", getAppConfig().optionViewRunType.name());
    }

    public void setEpubFontStyle(boolean bl) {
        prefs.putBoolean("TextView", "View.Epub.Font.Style", bl);
    }

    /**
     * Clamps the value to the range 80 to 150. For example, 60 is stored as 80. An unchanged value
     * skips the write.
     */
    public void setSpaceSize(int n) {
        if (n > 150) {
            n = 150;
        }
        if (n < 80) {
            n = 80;
        }
        if (getTextConfig().spaceSize == n) {
            return;
        }
        getTextConfig().spaceSize = n;
        prefs.putInt("TextView", "SpaceSize", getTextConfig().spaceSize);
    }

    public void setEffectInvert(boolean bl) {
        getViewSettings().invert = bl;
        prefs.putBoolean("TextView", "View.Effect.Invert", getViewSettings().invert);
    }

    public void setTitleTimeUsed(boolean bl) {
        getAppConfig().titleTimeUsed = bl;
        prefs.putBoolean("App", "View.Title.TimeUsed", getAppConfig().titleTimeUsed);
    }

    public boolean checkStorage(Context context) {
        return getFileOpener().saveAll(context);
    }

    /**
     * The flag reports whether base initialization has already happened, so it runs at most once
     * across chained calls. The viewer is closed only when the opener is empty. An exception
     * returns false.
     */
    public boolean checkAndLoad(Context context, boolean bl) {
        try {
            if (getFileOpener().isEmpty()) {
                if (!bl) {
                    PendingValueHolder.initBase(context);
                    bl = true;
                }
                closeViewer(context);
            }
            return bl;
        } catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Threads are released before a handler is chosen. The text handler is preferred while text is
     * being viewed, then the image handler, and the main handler is used when neither applies or
     * the chosen one is null.
     */
    public Handler getHandler() {
        Handler handler;
        releaseThreads();
        handler = this.getMainHandler();
        if (ActivityTracker.isTextViewing()) {
            handler = getTextHandler();
        } else if (ActivityTracker.isImageViewing()) {
            handler = getImageHandler();
        }
        if (handler == null) {
            handler = getMainHandler();
        }
        return handler;
    }

    public String getFavPath() {
        return getSystemFile(".fav");
    }

    public boolean isSortReverse() {
        return prefs.getBoolean("App", "File.Sort.Reverse", false);
    }

    public int getCutBottom() {
        getImageConfig().cutBottom = prefs.getInt("ImageView", "Cut.Bottom", getImageConfig().cutBottom);
        return getImageConfig().cutBottom;
    }

    public boolean isMirrorVert() {
        return prefs.getBoolean("ImageView", "View.Mirror.Vert", false);
    }

    public boolean isDateRead() {
        getAppConfig().fileListDateRead = prefs.getBoolean("App", "File.List.Date.Read", getAppConfig().fileListDateRead);
        return getAppConfig().fileListDateRead;
    }

    public boolean isFlickerFree() {
        getTextConfig().flickerFree = prefs.getBoolean("TextView", "Text.Flicker.Free", getTextConfig().flickerFree);
        return getTextConfig().flickerFree;
    }

    /**
     * Reports false whenever isActive() is false, whatever value is stored.
     */
    public boolean isTtsDicUse() {
        if (!isActive()) {
            return false;
        }
        return prefs.getBoolean("App", "TTS.dic.use", false);
    }

    public String getThemeDarkColorText() {
        return prefs.getString("App", "App.Theme.TextView.Dark.Color.Text", "").trim();
    }

    /**
     * Reports false when inactive, and in that case the cached value is not refreshed from
     * preferences.
     */
    public boolean isBtKeep() {
        if (!isActive()) {
            return false;
        }
        getAppConfig().btConnectionKeep = prefs.getBoolean("App", "BT.connection.keep", getAppConfig().btConnectionKeep);
        return getAppConfig().btConnectionKeep;
    }

    /**
     * Returns the display name of the last entry in the file list. The result is an empty string
     * for an empty list, a null entry, or an error.
     */
    public String getLastFilePath() {
        String requestedName = "";
        try {
            if (getFileList().isEmpty()) {
                return "";
            }
            BookEntry lastBook = getFileList().get(getFileList().size() - 1);
            if (lastBook == null) {
                return "";
            }
            requestedName = ViewUtils.extractName(lastBook.getFirstSegment());
            return requestedName;
        } catch (Exception _ex) {
            return requestedName;
        }
    }

    public String getEasyviewText(Context context, String string) {
        return readFileText(context, "easyview" + string);
    }

    /**
     * Same storage scheme as saveTtsPosition, but kept in its own preferences file so it does not
     * overwrite the current position. A negative position or an empty name clears the stored old
     * position.
     */
    public boolean saveTtsOldPos(Context context, String string, int n) {
        if (context == null) {
            return false;
        }
        try {
            if (n < 0 || string == null || string.isEmpty()) {
                clearOldTtsPosition(context);
                return false;
            }
            BookEntry bookEntry = BookEntry.fromString(string);
            if (bookEntry == null) {
                clearOldTtsPosition(context);
                return false;
            }
            String string2 = bookEntry.getFilePath().toLowerCase();
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.temp.tts.old_pos", Context.MODE_PRIVATE);
            if (sharedPreferences == null) {
                return false;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor == null) {
                return false;
            }
            editor.putString("file", string2);
            editor.putInt("pos", n);
            editor.putLong("date", System.currentTimeMillis());
            editor.apply();
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    /**
     * The whole last-position file is loaded, one key is changed and the file is saved again. Two
     * concurrent calls can therefore overwrite each other's change.
     */
    public void saveLastPos(Context context, String string, boolean bl) {
        KeyValueStore keyValueStore = new KeyValueStore();
        String string2 = MyApp.settings.getLastPosPath();
        keyValueStore.loadFromFile(context, string2);
        keyValueStore.putBoolean(getPathFromKey(string), bl);
        keyValueStore.saveToFile(context, string2);
    }

    public void setFilterFolder(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Folder", bl);
    }

    public void setPageMoveZoomIgnore(boolean bl) {
        getImageConfig().pageMoveZoomIgnore = bl;
        prefs.putBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageConfig().pageMoveZoomIgnore);
    }

    public void setPageMoveLink(boolean bl) {
        prefs.putBoolean("App", "Page.Move.Link", bl);
    }

    public void setEpubFont(boolean bl) {
        prefs.putBoolean("TextView", "View.Epub.Font", bl);
    }

    public void setSplitLine(boolean bl) {
        getTextConfig().splitLine = bl;
        prefs.putBoolean("TextView", "Split.Line", getTextConfig().splitLine);
    }

    public void setEffectSepia(boolean bl) {
        getViewSettings().sepia = bl;
        prefs.putBoolean("TextView", "View.Effect.Sepia", getViewSettings().sepia);
    }

    public void setSplitLevel(CpuTier value) {
        prefs.putString("App", "Split.Level", value.name());
    }

    public boolean loadList(Context context) {
        return startPreparation(context, true);
    }

    /**
     * Uses the same flag convention as checkAndLoad. Stored entries are restored only when the
     * in-memory list is empty.
     */
    public boolean loadIfEmpty(Context context, boolean bl) {
        try {
            if (entries.isEmpty()) {
                if (!bl) {
                    PendingValueHolder.initBase(context);
                    bl = true;
                }
                restoreStoredEntries(context);
            }
            return bl;
        } catch (Exception _ex) {
            return false;
        }
    }

    /**
     * Defaults to AAB. A debug build wins outright. Otherwise the build-mode resource being false,
     * or one of the two test editions identified by the app name, makes it APK. Any error keeps
     * whatever was decided so far.
     */
    public SourceType getBuildType(Context context) {
        SourceType sourceType = SourceType.AAB;
        try {
            if (ViewUtils.isDebugBuild(context)) {
                sourceType = SourceType.DEBUG;
            } else {
                String isBuildMode = ViewUtils.getResourceText(context, R.bool.is_build_mode);
                boolean isBuildModeFlag = Boolean.parseBoolean(isBuildMode);
                if (!isBuildModeFlag) {
                    sourceType = SourceType.APK;
                }
                String appNameStr = ViewUtils.getResourceText(context, R.string.app_name);
                AppEdition appEdition = AppEdition.fromName(appNameStr);
                if (appEdition == AppEdition.APP_TEST_GKO || appEdition == AppEdition.APP_TEST_GKO_N) {
                    sourceType = SourceType.APK;
                }
            }
        } catch (Exception _ex) {
        }
        return sourceType;
    }

    public String getFavCatePath() {
        return getSystemFile(".fav_cate");
    }

    public SortField getSortType() {
        getAppConfig().fileSortType = SortField.parse(prefs.getString("App", "File.Sort.Type", getAppConfig().fileSortType.name()));
        return getAppConfig().fileSortType;
    }

    public int getCutCenter() {
        getImageConfig().cutCenter = prefs.getInt("ImageView", "Cut.Center", getImageConfig().cutCenter);
        return getImageConfig().cutCenter;
    }

    /**
     * The stored angle is folded into a single turn, so 450 reads as 90. The remainder keeps the
     * sign in Java, so -90 stays -90 rather than becoming 270.
     */
    public int getRotate() {
        getImageConfig().rotate = prefs.getInt("ImageView", "View.Rotate", getImageConfig().rotate) % 360;
        return getImageConfig().rotate;
    }

    public ClearScope getListTileMode() {
        getAppConfig().fileListTileMode = ClearScope.fromString(prefs.getString("App", "File.List.TileMode.ThumbOnly", getAppConfig().fileListTileMode.name()));
        return getAppConfig().fileListTileMode;
    }

    public boolean isFontBold() {
        return prefs.getBoolean("TextView", "Font.Bold", false);
    }

}
