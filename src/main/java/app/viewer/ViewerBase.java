package app.viewer;

import app.reader.options.HanjaMode;
import app.settings3.ConfirmMode;
import app.settings3.DetailMode;
import app.settings3.ReadStatus;
import app.settings3.SaveMode;
import app.settings3.ViewMode;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.book.Book;
import app.browse.list.ItemViewHelper;
import app.build.SourceType;
import app.cache.CacheCleaner;
import app.cache.CachePaths;
import app.cache2.CacheStore;
import app.catalog.AppPaths;
import app.catalog.AppPrefs;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.catalog.SearchScope;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.charset.TextDecoder;
import app.charset.TextEncoding;
import app.decode.CacheConfig;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.download.ThreadUtils;
import app.dropbox.RemoteFileCache;
import app.epub.EpubContents;
import app.filelist.FavoriteFilter;
import app.filelist.RefreshType;
import app.layout.Direction;
import app.prefs.KeyValueStore;
import app.prefs.SynchronizedStore;
import app.prefs.TextBuilder;
import app.reader.options.AutoScrollType;
import app.reader.options.BackColorMode;
import app.reader.options.FontSource;
import app.reader.options.FontType;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;
import app.reader.options.KeyAction;
import app.reader.options.LineFeedMode;
import app.reader.options.ListIndexMapper;
import app.reader.options.PageAction;
import app.reader.options.PageDirection;
import app.reader.options.PageViewMode;
import app.reader.options.RubyMode;
import app.reader.options.ScrollMode;
import app.reader.options.SearchMode;
import app.reader.options.SelectionUnit;
import app.reader.options.SpacingMode;
import app.reader.options.SplitMode;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.reader.options.TouchMode;
import app.reader.options.VerticalAlign;
import app.reader.options.ViewDirection;
import app.remote.ActivityTracker;
import app.remote.ContextHolder;
import app.remote.DesktopModeUtils;
import app.remote.EdgeDetector;
import app.remote.ReadWriteLockHolder;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppEdition;
import app.settings3.AppMessage;
import app.settings3.ThreadPriority;
import app.settings3.ArrangePreset;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.BackKeyAction;
import app.settings3.CaseMode;
import app.settings3.CleanupPeriod;
import app.settings3.ClearScope;
import app.settings3.ColorIndex;
import app.settings3.ColorMode;
import app.settings3.ColorScheme;
import app.settings3.Corner;
import app.settings3.CpuTier;
import app.settings3.CustomValue;
import app.settings3.ExitMode;
import app.settings3.FileFinishAction;
import app.settings3.FileList2;
import app.settings3.FileNext;
import app.settings3.FolderIconType;
import app.settings3.FolderScope;
import app.settings3.FontSize;
import app.settings3.HideMode;
import app.settings3.IconSize;
import app.settings3.ImageFitMode;
import app.settings3.ListOrder;
import app.settings3.LogLevel;
import app.settings3.MemoryTier;
import app.settings3.MenuScope;
import app.settings3.NetworkDownLimit;
import app.settings3.NetworkDownMode;
import app.settings3.OverwritePolicy;
import app.settings3.PageFlipStyle;
import app.settings3.PageTurnEffect;
import app.settings3.PercentStep;
import app.settings3.QuickPathMode;
import app.settings3.ReaderAction;
import app.settings3.ResumeMode;
import app.settings3.ScrollSpeed;
import app.settings3.SleepTimer;
import app.settings3.Source;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.settings3.TriggerType;
import app.settings3.ViewSettings;
import app.spen.IndexConverter;
import app.text.DictEntry;
import app.text.KeyValueTable;
import app.theme.ThemeStyle;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.EpubPageCounter;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.ezview.ViewOption;
import com.alvario.easyview.recyclerview.FavFilter;
import com.alvario.easyview.recyclerview.LayoutMode;
import com.bumptech.glide.Glide;
import html.Alignment;
import html.HtmlRenderer;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import opds.DictionaryEntry;
import ui.theme.ThemeMode;

abstract class ViewerBase implements Viewer, StyleConstants {

    protected enum Visibility {
        SHOW,
        HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }

    /**
     * Pairs a colour mode with the handler registered for it; registerHandler keeps at most one
     * entry per mode.
     */
    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        public HandlerEntry(ColorMode target, Handler handler) {
            this.target = target;
            this.handler = handler;
        }
    }

    private static final String DEFAULT_TITLE_COLOR = "@TEXT_COLOR";

    // Set while the application root is being created
    public static boolean initialized;
    private final SettingsStore prefs;
    private final ViewerSettings appConfig;
    private final DisplaySettings imageConfig;
    private final ReaderSettings favoriteStore;
    private final CacheOptions backupConfig;
    private final ViewController bookmarkCache;
    private final ViewController rightPanel;
    protected final CacheManager bookManager;
    protected final ReadWriteLockHolder clipboard;
    private final HistoryManager fileList;
    private final FavoritesTab fileStore;
    private final BookmarkList favorites;
    private final KeyValueStore configStore;
    private final KeyValueStore bookCache;
    private final List<RemoteProfile> entries;
    private final List pendingList;
    private final List<HandlerEntry> handlers;
    private final List itemList;
    public long lastActiveTime;
    protected boolean dirty;
    protected boolean autoBackup;
    protected boolean backupEnabled;
    protected Source backupMode;
    protected boolean backupSd;
    protected boolean autoRefresh;
    protected boolean autoRotate;
    public int pageCount;
    protected int historyMin;
    protected int historySize;
    protected int headerHeight;
    protected long lastLoadTime;
    public long lastAccess;
    protected long lastAccessTime;
    public long lastSyncTime;
    public long lastKeepScreenTime;
    private long lastWakeTime;
    private long lastCheckTime;
    private long bannerExpiry;
    private long bannerViewTime;
    public long startTime;
    private long endTime;
    private long lastSeenAccess;
    private long lastUpdateTime;
    private long lastRefreshTime;
    public String currentPath;
    private String defaultPath;
    private Book currentBook;
    private boolean busy;
    private boolean busy2;
    private boolean adFree;
    private boolean adsFallback;
    private boolean bannerHidden;
    private boolean bannerClosed;
    private boolean barHidden;
    private boolean hasPermission;
    private boolean confirmed;
    private boolean cancelled;

    ViewerBase() {
        prefs = new SettingsStore();
        appConfig = new ViewerSettings();
        imageConfig = new DisplaySettings();
        favoriteStore = new ReaderSettings();
        backupConfig = new CacheOptions();
        bookmarkCache = new ViewController();
        rightPanel = new ViewController();
        bookManager = new CacheManager();
        clipboard = new ReadWriteLockHolder();
        fileList = new HistoryManager();
        fileStore = new FavoritesTab();
        favorites = new BookmarkList();
        configStore = new KeyValueStore();
        bookCache = new KeyValueStore();
        entries = new ArrayList<>();
        pendingList = new ArrayList();
        handlers = new ArrayList<>();
        itemList = new ArrayList();
        autoRotate = true;
        backupSd = false;
        backupMode = Source.NONE;
        lastActiveTime = 0L;
        currentBook = null;
        currentPath = "";
        defaultPath = "";
        startTime = 0L;
    }


    /**
     * An empty s2 returns s1 unchanged, so "a" with "" gives "a" and "a" with "b" gives "a.b"; a
     * null s2 throws.
     */
    public static String appendSuffix(String s1, String s2) {
        return s2.isEmpty() ? s1 : s1 + "." + s2;
    }

    private void saveFileListType(String s, LayoutMode viewMode) {
        // The suffix s is appended directly with no separator, so each distinct s keeps its own
        // stored layout under the "App" group.
        String key = "File.List.Type" + s;
        prefs.putString("App", key, viewMode.name());
    }

    private void saveGridSize(String s, int position) {
        String key = "File.Grid.Size" + s;
        // Values of 10 or less are stored as 0
        int v = position <= 10 ? 0 : position;
        prefs.putInt("App", key, v);
    }

    private void saveIconSize(String s, FontSize textSize) {
        String key = "File.Icon.Size" + s;
        // The enum name is stored, so renaming a FontSize constant breaks reading values saved
        // earlier.
        prefs.putString("App", key, textSize.name());
    }

    /**
     * Returns 0 when the host is null, the id is not found, or lookup throws, so callers cannot
     * tell a missing view from one with zero height.
     */
    private int getViewHeight(View hostActivity, int resId) {
        if (hostActivity == null) {
            return 0;
        } else {
            try {
                View view = hostActivity.findViewById(resId);
                // getHeight is 0 until the view has been laid out, so calling this before layout
                // also yields 0.
                int v = view == null ? 0 : view.getHeight();
                return v;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public static void initApp(Context c) {
        // Only the first call with no root creates one; later calls do nothing, and any exception
        // is swallowed, leaving appRoot null so a later call can try again.
        try {
            // The flag is raised only around construction of the root, so code run from the
            // AppRoot constructor can tell it is inside first-time setup; if that constructor
            // throws, the flag stays true because the reset line is skipped.
            if (MyApp.appRoot == null) {
                initialized = true;
                // The application context is passed rather than c itself, so the long-lived root
                // does not hold on to an activity or other short-lived context.
                MyApp.appRoot = new AppController(c.getApplicationContext());
                initialized = false;
            }
        } catch (Exception e) {
        }
    }



    /**
     * Applies a settings store to the live viewer in three phases: prefs, then dictionaries and
     * remote profiles, then favorites, history and bookmarks. resetMenu true means an imported
     * backup filtered by options, and options must then be non-null. resetMenu false means
     * settings is the live store, whose transfer sections are cleared afterwards. Each section
     * sits in its own try, so one bad section does not stop the others, while failures in core
     * steps return early.
     */
    private void restoreSession(Context context, SettingsStore settings, boolean resetMenu, CacheOptions options) {
        boolean historyIncluded = false;
        // historyIncluded stays false unless this is a filtered import; it is later passed to
        // addPathSilently for every history path.
        if (resetMenu && options != null) {
            try {
                historyIncluded = options.getImageCache();
            } catch (Exception exception) {
                return;
            }
        }

        boolean needsHistoryRefresh = false;
        boolean needsFavoriteRefresh = false;
        boolean needsBookmarkRefresh = false;
        boolean needsRemoteRefresh = false;

        if (resetMenu) {
            String key;
            try {
                // Work on a copy of the imported settings, dropping the sections the options exclude
                SettingsStore settingsCopy = new SettingsStore();
                settingsCopy.copyFrom(settings);
                int count = settingsCopy.getCount();
                boolean allApp = options.getMemoryCache();
                boolean allText = options.getDiskCache();
                boolean allImage = options.getNetworkCache();

                // Walks backwards because removeAt(i) shifts later entries down; a forward walk
                // would skip the entry after each removal.
                for (int i = count - 1; i >= 0; --i) {
                    key = settingsCopy.getKeyAt(i);
                    // Rule for each key: keep it if its App/TextView/ImageView prefix is included.
                    // For an excluded App group, keep only the whitelisted App.App data keys whose
                    // option is on. Everything else falls through to removeAt.
                    if (allApp || !key.startsWith("App")) {
                        if (allText || !key.startsWith("TextView")) {
                            if (allImage || !key.startsWith("ImageView")) {
                                continue;
                            }
                        }
                    } else if (options.getImageCache() && key.equalsIgnoreCase("App.App.History")) {
                        continue;
                    } else if (options.getTextCache() && key.equalsIgnoreCase("App.App.Favorites")) {
                        continue;
                    } else if (options.getPageCache() && key.equalsIgnoreCase("App.App.Bookmark")) {
                        continue;
                    } else if (options.getMetaCache() && key.equalsIgnoreCase("App.App.Device")) {
                        continue;
                    } else if (options.getIndexCache() && key.startsWith("App.App.Dic.")) {
                        continue;
                    }

                    settingsCopy.removeAt(i);
                }

                // For each excluded section, blank both the "@" section and its "App" string so
                // the copy overwrites any live value with empty instead of leaving it untouched.
                if (!options.getImageCache()) {
                    settingsCopy.putEntry("@History", "");
                    settingsCopy.putString("App", "App.History", "");
                }
                if (!options.getTextCache()) {
                    settingsCopy.putEntry("@Favorites", "");
                    settingsCopy.putString("App", "App.Favorites", "");
                }
                if (!options.getPageCache()) {
                    settingsCopy.putEntry("@Bookmark", "");
                    settingsCopy.putString("App", "App.Bookmark", "");
                }
                if (!options.getIndexCache()) {
                    settingsCopy.putString("App", "App.Dic.Galmuri", "");
                    settingsCopy.putString("App", "App.Dic.TTS", "");
                    settingsCopy.putString("App", "App.Dic.TextReplace", "");
                    settingsCopy.putString("App", "App.Dic.TitleList", "");

                    // Also blank every per-preset dictionary key, e.g. App.Dic.TTS combined with
                    // the lowercased preset name. A failure here is swallowed so the rest of the
                    // restore still runs.
                    try {
                        ArrangePreset[] presets = ArrangePreset.values();
                        int presetIndex = 0;
                        while (presetIndex < presets.length) {
                            key = presets[presetIndex].name().toLowerCase();
                            settingsCopy.putString("App", appendSuffix("App.Dic.Galmuri", key), "");
                            settingsCopy.putString("App", appendSuffix("App.Dic.TTS", key), "");
                            settingsCopy.putString("App", appendSuffix("App.Dic.TextReplace", key), "");
                            settingsCopy.putString("App", appendSuffix("App.Dic.TitleList", key), "");
                            presetIndex++;
                        }
                    } catch (Exception exception) {
                    }
                }

                if (!options.getMetaCache()) {
                    settingsCopy.putString("App", "App.Device", "");
                }

                // Re-read the count because the removals and puts above changed it. Entries with
                // an empty key are not pushed into prefs.
                count = settingsCopy.getCount();
                int index = 0;
                while (index < count) {
                    key = settingsCopy.getKeyAt(index);
                    String value = settingsCopy.getValueAt(index);
                    if (!key.isEmpty()) {
                        prefs.putInMemory(key, value);
                    }
                    index++;
                }
            } catch (Exception exception) {
                return;
            }
        }

        boolean restoreDictionaries;
        try {
            setScreenOrientation(loadScreenOrientation());
            setFullScreenMode(context, getFullScreen());
            setKeepScreen(context, getKeepScreen());
            setShowHiddenFiles(prefs.getBoolean("App", "File.Sys", isShowHidden()));
            loadFileNameType();
            historySize = getHistoryLimit();
            // options is read only when resetMenu is true, so a null options is fine on the
            // non-reset path.
            restoreDictionaries = resetMenu && options.getIndexCache();
        } catch (Exception exception) {
            return;
        }

        // Per-preset dictionaries are written to their files first, then the pref key is blanked
        // so the large text is not kept in settings.
        if (restoreDictionaries) {
            try {
                String presetName;
                String dictKey;
                for (ArrangePreset preset : ArrangePreset.values()) {
                    presetName = preset.name().toLowerCase();

                    dictKey = appendSuffix("App.Dic.Galmuri", presetName);
                    writeDictionary(context, ".text_galmuri", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = appendSuffix("App.Dic.TTS", presetName);
                    writeDictionary(context, ".tts_dic_ver2", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = appendSuffix("App.Dic.TextReplace", presetName);
                    writeDictionary(context, ".text_replace", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = appendSuffix("App.Dic.TitleList", presetName);
                    writeDictionary(context, ".text_title_list", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");
                }
            } catch (Exception exception) {
            }

            // Older backups keep one dictionary per type; merge the current defaults into it
            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.TTS", "")).trim();
                if (!dictValue.isEmpty()) {
                    KeyValueTable imported = createFromString(context, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = loadDefaultTtsDic(context);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        loadTtsDictionary(context, ArrangePreset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TTS", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.Galmuri", "")).trim();
                if (!dictValue.isEmpty()) {
                    ArrangePreset preset = ArrangePreset.DEFAULT;
                    KeyValueTable imported = loadGalmuri(context, preset, createFromString(context, dictValue));
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = loadGalmuri(context, preset, null);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        applyGalmuriFont(context, ArrangePreset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.Galmuri", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.TitleList", "")).trim();
                if (!dictValue.isEmpty()) {
                    ArrangePreset preset = ArrangePreset.DEFAULT;
                    KeyValueTable imported = loadTtsDictFor(context, preset, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = loadTtsDictEmpty(context, preset);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        loadTextTitleList(context, ArrangePreset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TitleList", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.TextReplace", "")).trim();
                if (!dictValue.isEmpty()) {
                    ArrangePreset preset = ArrangePreset.DEFAULT;
                    KeyValueTable imported = loadTtsDictWithText(context, preset, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = loadDefaultText(context, preset);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        saveTextReplace(context, ArrangePreset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TextReplace", "");
            } catch (Exception exception) {
            }
        }

        // Remote profiles come from two places, the remote list text and App.Device. Both are
        // skipped when an import excludes devices. Unparsable lines are dropped silently.
        try {
            String profileText = loadFtpText(context);
            if (resetMenu && !options.getMetaCache()) {
                profileText = "";
            }

            if (!profileText.isEmpty()) {
                String[] lines = profileText.split("\\n");
                int count = lines.length;
                int index = 0;
                while (index < count) {
                    String line = lines[index].trim();
                    if (!line.isEmpty()) {
                        RemoteProfile profile = RemoteProfile.parse(line);
                        if (profile != null) {
                            addOrUpdateEntry(context, profile, false);
                            needsRemoteRefresh = true;
                        }
                    }
                    index++;
                }
            }
        } catch (Exception exception) {
        }

        try {
            String deviceText = ViewUtils.decodeText(prefs.getString("App", "App.Device", "")).trim();
            if (resetMenu && !options.getMetaCache()) {
                deviceText = "";
            }

            if (!deviceText.isEmpty()) {
                String[] lines = deviceText.split("\\n");
                int count = lines.length;
                int index = 0;
                while (index < count) {
                    String line = lines[index].trim();
                    if (!line.isEmpty()) {
                        RemoteProfile profile = RemoteProfile.parse(line);
                        if (profile != null) {
                            addOrUpdateEntry(context, profile, false);
                            needsRemoteRefresh = true;
                        }
                    }
                    index++;
                }
            }
            // App.Device is blanked after use so the same devices are not added again on the next
            // restore.
            prefs.putString("App", "App.Device", "");
        } catch (Exception exception) {
        }

        try {
            String[] favorsSection = prefs.getSectionLines("@Favorites");
            if (favorsSection != null && favorsSection.length > 0) {
                List favorsList = getFileStore().getItems();
                int length = favorsSection.length;
                String favor;
                String favorNormalized;
                BookEntry newBook;
                for (int index = 0; index < length; index++) {
                    favor = favorsSection[index].trim();
                    if (!favor.isEmpty()) {
                        favorNormalized = StoragePaths.stripRootAlias(context, favor);
                        // A path is kept if it is absolute, or if it resolves to a known directory
                        // or entry after the root alias is stripped; relative paths that resolve
                        // to nothing are dropped.
                        if (favorNormalized.startsWith("/") || (getDirEntry(context, favorNormalized) != null || findEntry(context, favorNormalized) != null)) {
                            newBook = BookEntry.parse(favorNormalized);
                            if (newBook != null) {
                                getFileStore().insertFavor(context, favorsList, favorNormalized, newBook.isVisible(), false);
                                needsFavoriteRefresh = true;
                            }
                        }
                    }
                }
                // Save once after the loop instead of once per insert; each insertFavor is called
                // with false.
                getFileStore().replaceAll(favorsList);
            }
        } catch (Exception exception) {
        }

        try {
            String[] historySection = prefs.getSectionLines("@History");
            if (historySection != null && historySection.length > 0) {
                try {
                    // The engine is stopped while history is rebuilt, and the finally block
                    // restarts it even when a path throws.
                    stopEngine();
                    List historyList = getFileList().getItems();
                    int length = historySection.length;
                    int index = 0;
                    while (index < length) {
                        String historyPath = historySection[index].trim();
                        if (!historyPath.isEmpty()) {
                            historyPath = StoragePaths.stripRootAlias(context, historyPath);
                            if (historyPath.startsWith("/") || (getDirEntry(context, historyPath) != null || findEntry(context, historyPath) != null)) {
                                getFileList().addPathSilently(context, historyList, historyPath, historyIncluded);
                                needsHistoryRefresh = true;
                            }
                        }
                        index++;
                    }
                    // Trim to the history limit before saving, so a large import cannot grow the
                    // list past getHistorySize().
                    getFileList().trimList(historyList, getHistorySize());
                    getFileList().replaceAll(historyList);
                } finally {
                    startEngine();
                }
            }
        } catch (Exception exception) {
        }

        try {
            String[] bookmarkLines = prefs.getSectionLines("@Bookmark");
            if (bookmarkLines != null && bookmarkLines.length > 0) {
                List bookList = getFileOpener().getItems();
                int length = bookmarkLines.length;
                int index = 0;
                while (index < length) {
                    String bookmarkPath = bookmarkLines[index].trim();
                    if (!bookmarkPath.isEmpty()) {
                        bookmarkPath = StoragePaths.stripRootAlias(context, bookmarkPath);
                        if (bookmarkPath.startsWith("/") || (getDirEntry(context, bookmarkPath) != null || findEntry(context, bookmarkPath) != null)) {
                            BookEntry bookmark = BookEntry.parse(bookmarkPath);
                            if (bookmark != null) {
                                try {
                                    // One bookmark that fails to add is skipped without dropping
                                    // the rest, but it is still counted for the refresh.
                                    getFileOpener().addBookmark(context, bookList, bookmark.toString(), bookmark.getTitle(), false);
                                } catch (Exception exception) {
                                }

                                needsBookmarkRefresh = true;
                            }
                        }
                    }
                    index++;
                }

                getFileOpener().replaceAll(bookList);
            }
        } catch (Exception exception) {
        }

        // The legacy App.Favorites/App.History/App.Bookmark values hold text encoded by ViewUtils,
        // one path per line, and are merged after the "@" sections.
        try {
            String favoritePath = prefs.getString("App", "App.Favorites", "").trim();
            if (!favoritePath.isEmpty()) {
                String[] legacyFavors = ViewUtils.decodeText(favoritePath).split("\\n");
                if (legacyFavors.length > 0) {
                    List favorsList = getFileStore().getItems();

                    String favor;
                    String favorNormalized;
                    for (String line : legacyFavors) {
                        favor = line.trim();
                        if (!favor.isEmpty()) {
                            favorNormalized = StoragePaths.stripRootAlias(context, favor);
                            if (favorNormalized.startsWith("/") || (getDirEntry(context, favorNormalized) != null || findEntry(context, favorNormalized) != null)) {
                                BookEntry newBook = BookEntry.parse(favorNormalized);
                                if (newBook != null) {
                                    getFileStore().insertFavor(context, favorsList, favorNormalized, newBook.isVisible(), false);
                                    needsFavoriteRefresh = true;
                                }
                            }
                        }
                    }

                    getFileStore().replaceAll(favorsList);
                }
            }
        } catch (Exception exception) {
        }

        try {
            String historyPath = prefs.getString("App", "App.History", "").trim();
            if (!historyPath.isEmpty()) {
                String[] legacyHistory = ViewUtils.decodeText(historyPath).split("\\n");
                if (legacyHistory.length > 0) {
                    try {
                        List historyList = getFileList().getItems();
                        // Here getItems runs before stopEngine, while the "@History" block reads
                        // items only after the engine is stopped.
                        stopEngine();
                        for (String line : legacyHistory) {
                            String item = line.trim();
                            if (!item.isEmpty()) {
                                String itemNormalized = StoragePaths.stripRootAlias(context, item);
                                if (itemNormalized.startsWith("/") || (getDirEntry(context, itemNormalized) != null || findEntry(context, itemNormalized) != null)) {
                                    getFileList().addPathSilently(context, historyList, itemNormalized, historyIncluded);
                                    needsHistoryRefresh = true;
                                }
                            }
                        }

                        // Only imported legacy history is re-sorted by modification date before
                        // trimming, so the kept entries are chosen by that order.
                        if (resetMenu) {
                            ViewUtils.sortEntries(historyList, SortMode.FILE, false, false, SortField.MODIFY_DATE, true, false);
                        }

                        getFileList().trimList(historyList, getHistorySize());
                        getFileList().replaceAll(historyList);
                    } finally {
                        startEngine();
                    }
                }
            }
        } catch (Exception exception) {
        }

        try {
            String bookmarkPath = prefs.getString("App", "App.Bookmark", "").trim();
            if (!bookmarkPath.isEmpty()) {
                String[] legacyBookmarks = ViewUtils.decodeText(bookmarkPath).split("\\n");
                if (legacyBookmarks.length > 0) {
                    List books = getFileOpener().getItems();

                    String badgeBookmark;
                    for (String line : legacyBookmarks) {
                        badgeBookmark = line.trim();
                        if (!badgeBookmark.isEmpty()) {
                            String bookPath = StoragePaths.stripRootAlias(context, badgeBookmark);
                            // Same path filter as the other sections, written inverted so that it
                            // skips the line.
                            if (!bookPath.startsWith("/") && (getDirEntry(context, bookPath) == null && findEntry(context, bookPath) == null)) {
                                continue;
                            }

                            BookEntry book = BookEntry.parse(bookPath);
                            if (book != null) {
                                try {
                                    getFileOpener().addBookmark(context, books, book.toString(), book.getTitle(), false);
                                    needsBookmarkRefresh = true;
                                } catch (Exception exception) {
                                }
                            }
                        }
                    }
                    getFileOpener().replaceAll(books);
                }
            }
        } catch (Exception exception) {
        }

        // On the live store, blank the transfer sections and the dictionary keys so the next
        // restore does not import them again.
        if (!resetMenu) {
            try {
                settings.putEntry("@History", "");
                settings.putString("App", "App.History", "");
                settings.putEntry("@Favorites", "");
                settings.putString("App", "App.Favorites", "");
                settings.putEntry("@Bookmark", "");
                settings.putString("App", "App.Bookmark", "");
            } catch (Exception exception) {
                return;
            }

            try {
                settings.putString("App", "App.Dic.Galmuri", "");
                settings.putString("App", "App.Dic.TTS", "");
                settings.putString("App", "App.Dic.TextReplace", "");
                settings.putString("App", "App.Dic.TitleList", "");

                ArrangePreset[] presets = ArrangePreset.values();
                int i = 0;
                while (i < presets.length) {
                    String presetName = presets[i].name().toLowerCase();
                    settings.putString("App", appendSuffix("App.Dic.Galmuri", presetName), "");
                    settings.putString("App", appendSuffix("App.Dic.TTS", presetName), "");
                    settings.putString("App", appendSuffix("App.Dic.TextReplace", presetName), "");
                    settings.putString("App", appendSuffix("App.Dic.TitleList", presetName), "");
                    ++i;
                }
            } catch (Exception exception) {
            }

            try {
                restoreStoredEntries(context);
                // The first-run work (OPDS list, save, close) happens only while the static
                // initialized flag is false.
                if (!initialized) {
                    refreshOpdsList(context);
                    if (hasCachedBooks(context)) {
                        needsHistoryRefresh = true;
                    }
                    saveConfig(context);
                    closeViewer(context);
                }

                reload(context);
                SyncManager.loadSettings();
                // These AppConfig fields are copied from thumbnail-icon getters whose names differ
                // from the fields. Keep this pairing as is when editing.
                getAppConfig().showHeader = isTextThumbIcon();
                getAppConfig().showFooter = isImageThumbIcon();
                getAppConfig().showPageNumber = isZipThumbIcon();
                getAppConfig().showProgress = isEpubThumbIcon();
                getAppConfig().showToolbar = isPdfThumbIcon();
                getAppConfig().fullScreen = isFileIconDark();
            } catch (Exception exception) {
                return;
            }

            try {
                AppPaths.addCustomExtensions(getTextFileExtensions(context));
            } catch (Exception ignored) {
            }

            try {
                isShowUnsupport();
            } catch (Exception exception) {
                return;
            }
        }

        // Refresh only what changed; onDataReady runs in every case except an early return.
        try {
            if (needsHistoryRefresh) {
                getFileList().markDirty();
                saveHistory(context);
            }

            if (needsFavoriteRefresh) {
                saveFileStore(context);
            }

            if (needsBookmarkRefresh) {
                checkStorage(context);
            }

            if (needsRemoteRefresh) {
                persistEntries(context, entries);
            }

            reloadAllLists(context);
        } catch (Exception ignored) {
        }
    }

    private void setAppFlag(String name, boolean value) {
        prefs.putBoolean("App", name, value);
    }



    private boolean savePreferencesFile(Context context, String key, boolean full) {
        try {
            String fileName = prefs.getFileName();
            // An empty key falls back to the store's own file name; if that is empty as well,
            // nothing is written.
            if (key.isEmpty()) key = fileName;
            if (key.isEmpty()) return false;
            if (full) {
                // Full backups are written from a copy so the live settings stay untouched
                SettingsStore store = new SettingsStore();
                store.copyFrom(prefs);
                writeSettings(context, store, full);
                return store.saveToFile(context, key);
            }
            // Resetting lastLoadTime before the locked write marks the in-memory state as changed
            // since the last load.
            lastLoadTime = 0L;
            // The read lock is held across the writes and the file save, and the finally releases
            // it even when a step throws.
            Lock r = clipboard.readLock();
            try {
                writeSettings(context, prefs, full);
                checkStorage(context);
                saveFileStore(context);
                saveHistory(context);
                return prefs.saveToFile(context, key);
            } finally {
                clipboard.unlock(r);
            }
        } catch (OutOfMemoryError | Exception ignored) {
            return false;
        }
    }

    private String backupPath() {
        return getSystemFile(".ftp");
    }

    private void writeSettings(Context context, SettingsStore store, boolean backup) {
        try {
            if (backup) {
                StringBuilder sb = new StringBuilder();
                List<BookEntry> items = getFileStore().getItems();
                for (int i = 0; i < items.size(); i++) {
                    sb.append(StoragePaths.stripRootAlias(context, items.get(i).toString()));
                    sb.append('\n');
                }
                store.putEntry("@Favorites", "");
                store.putString("App", "App.Favorites", ViewUtils.normalizeStoragePath(sb.toString()));
                sb = new StringBuilder();
                items = getFileList().getItems();
                for (int i = 0; i < items.size(); i++) {
                    sb.append(StoragePaths.stripRootAlias(context, items.get(i).toString()));
                    sb.append('\n');
                }
                store.putEntry("@History", "");
                store.putString("App", "App.History", ViewUtils.normalizeStoragePath(sb.toString()));
                sb = new StringBuilder();
                items = getFileOpener().getItems();
                for (int i = 0; i < items.size(); i++) {
                    sb.append(StoragePaths.stripRootAlias(context, items.get(i).toString()));
                    sb.append('\n');
                }
                store.putEntry("@Bookmark", "");
                store.putString("App", "App.Bookmark", ViewUtils.normalizeStoragePath(sb.toString()));
                sb = new StringBuilder();
                for (int i = 0; i < entries.size(); i++) {
                    RemoteProfile server = new RemoteProfile();
                    server.copyFrom(entries.get(i), true);
                    // The token is cleared only on this copy, so the live profiles in entries keep
                    // their credentials.
                    if (backup && !isBackupDevicePw()) {
                        server.setToken("");
                    }
                    sb.append(server.toString());
                    sb.append('\n');
                }
                store.putString("App", "App.Device", ViewUtils.normalizeStoragePath(sb.toString()));
                int count = store.getCount();
                boolean bk2 = isBackupEnabled2();
                boolean bk3 = isBackupTextView();
                boolean bk4 = isBackupImageView();
                // Walks from the last index down so that removeAt(i) never shifts an entry that
                // has not been checked yet; a forward loop would skip the key after each removal.
                for (int i = count - 1; i >= 0; i--) {
                    if (!bk2 && store.getKeyAt(i).startsWith("App")) {
                        // With App settings excluded from the backup, only the list and dictionary
                        // keys the user chose to back up survive; every other "App" key is removed
                        // from the copy.
                        if (isBackupHistory() && store.getKeyAt(i).equalsIgnoreCase("App.App.History")) {
                            continue;
                        }
                        if ((!isBackupFavorites() || !store.getKeyAt(i).equalsIgnoreCase("App.App.Favorites"))
                                && (!isBackupBookmark() || !store.getKeyAt(i).equalsIgnoreCase("App.App.Bookmark"))
                                && (!isBackupDevice() || !store.getKeyAt(i).equalsIgnoreCase("App.App.Device"))
                                && (!isBackupDic() || !store.getKeyAt(i).startsWith("App.App.Dic."))) {
                            store.removeAt(i);
                        }
                    } else if (!bk3 && store.getKeyAt(i).startsWith("TextView")) {
                        store.removeAt(i);
                    } else if (!bk4 && store.getKeyAt(i).startsWith("ImageView")) {
                        store.removeAt(i);
                    }
                }
                // Lists the user left out are still written as empty values, so a restore
                // overwrites the old list with nothing instead of leaving it unchanged.
                if (!isBackupHistory()) {
                    store.putEntry("@History", "");
                    store.putString("App", "App.History", "");
                }
                if (!isBackupFavorites()) {
                    store.putEntry("@Favorites", "");
                    store.putString("App", "App.Favorites", "");
                }
                if (!isBackupBookmark()) {
                    store.putEntry("@Bookmark", "");
                    store.putString("App", "App.Bookmark", "");
                }
                // Writes the shared dictionary text plus one copy per ArrangePreset; without
                // dictionaries every one of those keys is blanked, so the key set stays the same
                // either way.
                if (isBackupDic()) {
                    store.putString("App", "App.Dic.Galmuri", ViewUtils.normalizeStoragePath(getEasyviewText(context, ".text_galmuri")));
                    store.putString("App", "App.Dic.TTS", ViewUtils.normalizeStoragePath(getEasyviewText(context, ".tts_dic_ver2")));
                    store.putString("App", "App.Dic.TextReplace", ViewUtils.normalizeStoragePath(getEasyviewText(context, ".text_replace")));
                    store.putString("App", "App.Dic.TitleList", ViewUtils.normalizeStoragePath(getEasyviewText(context, ".text_title_list")));
                    for (ArrangePreset e : ArrangePreset.values()) {
                        store.putString("App", appendSuffix("App.Dic.Galmuri", e.name().toLowerCase()), readDictText(context, ".text_galmuri", e));
                        store.putString("App", appendSuffix("App.Dic.TTS", e.name().toLowerCase()), readDictText(context, ".tts_dic_ver2", e));
                        store.putString("App", appendSuffix("App.Dic.TextReplace", e.name().toLowerCase()),
                                readDictText(context, ".text_replace", e));
                        store.putString("App", appendSuffix("App.Dic.TitleList", e.name().toLowerCase()),
                                readDictText(context, ".text_title_list", e));
                    }
                } else {
                    store.putString("App", "App.Dic.Galmuri", "");
                    store.putString("App", "App.Dic.TTS", "");
                    store.putString("App", "App.Dic.TextReplace", "");
                    store.putString("App", "App.Dic.TitleList", "");
                    for (ArrangePreset e : ArrangePreset.values()) {
                        store.putString("App", appendSuffix("App.Dic.Galmuri", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TTS", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TextReplace", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TitleList", e.name().toLowerCase()), "");
                    }
                }
                if (!isBackupDevice()) {
                    store.putString("App", "App.Device", "");
                }
            } else {
                store.putEntry("@History", "");
                store.putString("App", "App.History", "");
                store.putEntry("@Favorites", "");
                store.putString("App", "App.Favorites", "");
                store.putEntry("@Bookmark", "");
                store.putString("App", "App.Bookmark", "");
                try {
                    store.putString("App", "App.Dic.Galmuri", "");
                    store.putString("App", "App.Dic.TTS", "");
                    store.putString("App", "App.Dic.TextReplace", "");
                    store.putString("App", "App.Dic.TitleList", "");
                    for (ArrangePreset e : ArrangePreset.values()) {
                        store.putString("App", appendSuffix("App.Dic.Galmuri", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TTS", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TextReplace", e.name().toLowerCase()), "");
                        store.putString("App", appendSuffix("App.Dic.TitleList", e.name().toLowerCase()), "");
                    }
                } catch (Exception ex) {
                }
                checkStorage(context);
                saveFileStore(context);
                saveHistory(context);
                persistEntries(context, entries);
                saveSync(context);
            }
        } catch (Exception e) {
        }
    }

    private String loadFtpText(Context context) {
        try {
            String text = SafFileUtils.readTextWithEncoding(context, backupPath(), TextEncoding.ttUTF8);
            if (text == null || text.isEmpty()) return "";
            // Without internet auth the stored text is turned back from its normalized form;
            // saveText applies the matching normalization.
            return !ViewUtils.hasInternetAuth(context) ? ViewUtils.restoreStoragePath(text) : text;
        } catch (Exception e) {
        }
        return "";
    }

    private boolean loadBookmarks(Context context) {
        // Both loading and committing do nothing unless needsReload() is true.
        if (!needsReload()) return false;
        try {
            configStore.loadFromFile(context, getSyncPath());
            // Copies every key from the sync file into the book cache, replacing existing values.
            for (int i = 0; i < configStore.size(); i++) {
                bookCache.putString(configStore.keyAt(i), configStore.getValueAt(i));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showBars() {
        busy = false;
        busy2 = false;
        adFree = true;
        applyMode(Visibility.SHOW);
    }

    private void hideBars() {
        busy = false;
        busy2 = false;
        adFree = false;
        applyMode(Visibility.HIDE);
    }

    /**
     * Resets the history limits to 500 and 2000, marks both busy flags and hides the bars.
     */
    private void resetBarState() {
        historyMin = 500;
        historySize = 2000;
        busy = true;
        busy2 = true;
        adFree = true;
        applyMode(Visibility.HIDE);
    }

    private String touchName(TapType type) {
        if (type == TapType.DOUBLE_TAP) return "Touch.Double";
        if (type == TapType.LONG_PRESS) return "Touch.Long";
        return "Touch";
    }

    private LayoutMode fileListType(String suffix) {
        String key = "File.List.Type" + suffix;
        return LayoutMode.fromString(prefs.getString("App", key, getAppConfig().listOrientation.name()));
    }

    private int fileGridSize(String suffix) {
        String key = "File.Grid.Size" + suffix;
        int res = prefs.getInt("App", key, getAppConfig().gridSize);
        // Values of 10 or below come back as 0 rather than as a small grid size.
        return (res <= 10) ? 0 : res;
    }

    private boolean saveText(Context context, String text) {
        String data = !ViewUtils.hasInternetAuth(context) ? ViewUtils.normalizeStoragePath(text) : text;
        return SafFileUtils.writeTextWriter(context, backupPath(), data);
    }

    private FontSize iconSize(String suffix) {
        String key = "File.Icon.Size" + suffix;
        return FontSize.fromString(prefs.getString("App", key, Max.name()));
    }

    private boolean isEnabled(String key) {
        if (isActive()) return prefs.getBoolean("App", key, true);
        return true;
    }

    private String joinKey(String prefix, ArrangePreset preset) {
        // Joins prefix, lower-cased preset name and "_v2", and collapses a doubled dot. With
        // prefix "easyview.text_galmuri" and preset X the result is "easyview.text_galmuri.x_v2".
        return (prefix + "." + preset.name().toLowerCase() + "_v2").replace("..", ".");
    }

    // The child view is shown only when forced or when there is something to count
    private void updateGroupVisibility(ViewGroup group, int count, boolean show) {
        try {
            if (show) {
                ViewUtils.showView(group.findViewById(2131297475));
                ViewUtils.showView(group);
            } else if (count > 0) {
                ViewUtils.hideView(group.findViewById(2131297475));
                ViewUtils.showView(group);
            } else {
                ViewUtils.hideView(group);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean isFirstDateNotBefore(String date) {
        try {
            String first = getFirstDate();
            if (first.isEmpty()) {
                return true;
            }
            // The dates are compared as strings, so this is true only when both use the same
            // fixed-width, ordered format. An empty first date also counts as true.
            if (first.compareTo(date) >= 0) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void writeDictionary(Context context, String name, ArrangePreset preset, String text) {
        String path = joinKey("easyview" + name, preset);
        SafFileUtils.writeTextFile(context, MyApp.instance.resolvePath(context, path), text);
    }

    private boolean handleEdgeTouch(int edge, AppCompatActivity activity, View view, MotionEvent event) {
        try {
            // Only a touch inside the top-left square of side edge counts, and only while the
            // brightness swipe gesture is on. The change is then sent to whichever viewer is
            // active.
            if (event.getX() <= edge && event.getY() <= edge && isBrightSwipeGesture()) {
                setAutoScreenBright(activity, true);
                applyScreenBrightness(activity);
                if (ActivityTracker.isTextViewing()) {
                    postSimpleMessage(AppMessage.WM_VIEW_CHANGE_BRIGHT.getValue());
                } else if (ActivityTracker.isImageViewing()) {
                    postToHandler(AppMessage.WM_VIEW_CHANGE_BRIGHT.getValue());
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean commitSync(Context context) {
        if (!needsReload()) return false;
        try {
            configStore.saveToFile(context, getSyncPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private KeyValueTable fillFromDevice(Context context, KeyValueTable table, String path) {
        try {
            table.clear();
            table.loadFromFile(context, path);
        } catch (Exception ignored) {
        }
        return table;
    }

    private KeyValueTable createFromString(Context context, String path) {
        return fillFromDevice(context, new KeyValueTable(), path);
    }

    private KeyValueTable loadGalmuri(Context context, ArrangePreset preset, KeyValueTable base) {
        return loadEasyviewEntries(context, ".text_galmuri", preset, base);
    }

    private KeyValueTable loadTitleList(Context context, ArrangePreset preset, KeyValueTable base) {
        return loadEasyviewEntries(context, ".text_title_list", preset, base);
    }

    private String configFileName() {
        return "easyview.ezvcfg";
    }

    private KeyValueTable loadTextReplace(Context context, ArrangePreset preset, KeyValueTable base) {
        return loadEasyviewEntries(context, ".text_replace", preset, base);
    }

    private String readDictText(Context context, String name, ArrangePreset preset) {
        String path = joinKey("easyview" + name, preset);
        return SafFileUtils.readTextFile(context, MyApp.instance.resolvePath(context, path));
    }

    private int indexOfHandler(ColorMode id) {
        pruneHandlers();
        // Searches from the end, so the most recently registered handler wins when two share one
        // target.
        for (int i = handlers.size() - 1; i >= 0; i--) {
            HandlerEntry entry = handlers.get(i);
            try {
                if (entry.target == id) {
                    return i;
                }
            } catch (Exception ignored) {
            }
            try {
                if (entry.target == id) {
                    return i;
                }
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    private void writeDictionaryEntry(Context context, String key, ArrangePreset preset, KeyValueTable table) {
        if (table == null) return;
        try {
            saveSource(context, table, joinKey(key, preset));
            saveSource(context, table, key);
        } catch (Exception ignored) {
        }
    }

    private void writeEasyviewEntry(Context context, String key, ArrangePreset preset, KeyValueTable table) {
        writeDictionaryEntry(context, "easyview" + key, preset, table);
    }

    public void saveSync(Context context) {
        commitSync(context);
    }

    public void saveOpdsServers(Context context, List list) {
        try {
            String path = getAppPath(context, ".ftp_opds");
            if (list != null && !list.isEmpty()) {
                // Keeps at most 200 entries by dropping the oldest from the front. This changes
                // the caller's list in place.
                while (list.size() > 200) {
                    list.remove(0);
                }
                List<String> lines = new ArrayList<>();
                for (DictionaryEntry entry : (List<DictionaryEntry>) list) {
                    lines.add(entry.toString());
                }
                SafFileUtils.writeLines(path, lines);
            } else {
                SafFileUtils.deleteFile(context, path);
            }
        } catch (Exception ignored) {
        }
    }

    public ThreadPriority getAppMode() {
        getAppConfig().priority = ThreadPriority.fromString(prefs.getString("App", "App.Mode", getAppConfig().priority.name()));
        return getAppConfig().priority;
    }

    /**
     * Reads with the current backupMode as the default and stores the result back in it, so a
     * missing preference keeps the last value.
     */
    public Source getBackupUploadMode() {
        return backupMode = Source.parse(prefs.getString("App", "Config.Backup.Upload.Auto", backupMode.name()));
    }

    public boolean isTextExtFilter() {
        return prefs.getBoolean("App", "View.File.Filter.Ext.Text", true);
    }

    public boolean isSaveHdEnabled() {
        return prefs.getBoolean("ImageView", "FileConvert.SaveHD", false);
    }

    public long getSyncIntervalMs() {
        long result;
        switch (getKeepScreen()) {
            case 0: result = 1; break;
            case 1: result = 480; break;
            case 2: result = 5; break;
            case 3: result = 10; break;
            case 4: result = 20; break;
            case 5: result = 30; break;
            case 6: result = 60; break;
            default: result = 15; break;
        }
        // Turns minutes into milliseconds; case 2 gives 5 * 60000 = 300000 ms, and on API 30 and
        // above another 300000 is added, for 600000 ms in all.
        result *= 60 * 1000L;
        if (Build.VERSION.SDK_INT >= 30) result += 5 * 60 * 1000L;
        return result;
    }

    public long getSyncDate() {
        if (!needsReload()) return 0L;
        SyncManager.SyncConfig config = SyncManager.config;
        config.lastTime = prefs.getLong("App", "Sync.Date", config.lastTime);
        // With no saved date, the sync window starts seven days back: now minus 604800000 ms.
        if (config.lastTime == 0) config.lastTime = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        return config.lastTime;
    }

    public float getFontSize() {
        getTextConfig().fontSize = prefs.getFloat("TextView", "Font.Size", getTextConfig().fontSize);
        // The font size is clamped at -2.0 from below; there is no upper limit.
        if (getTextConfig().fontSize < -2.0f) {
            getTextConfig().fontSize = -2.0f;
        }
        return getTextConfig().fontSize;
    }

    public VerticalAlign getTtsScrollType() {
        getTextConfig().speedMode = VerticalAlign.fromString(prefs.getString("TextView", "TTS.Scroll.Type", getTextConfig().speedMode.name()));
        return getTextConfig().speedMode;
    }

    public ImageFitMode getIconScale() {
        ImageFitMode scale = getAppConfig().imageFit;
        getAppConfig().imageFit = ImageFitMode.fromString(prefs.getString("App", "File.Icon.Scale", scale.name()));
        return getAppConfig().imageFit;
    }

    public PageTurnEffect getFileAnimation() {
        getAppConfig().effectMode = PageTurnEffect.fromString(prefs.getString("App", "File.Ani", getAppConfig().effectMode.name()));
        return getAppConfig().effectMode;
    }

    public int indexOfPrefix(List list, String key) {
        // Matches lines of the form "key=..." and returns the first index; a null or empty list
        // gives -1.
        if (list == null || list.isEmpty()) return -1;
        String prefix = key + "=";
        for (int i = 0; i < list.size(); i++) {
            if (((String) list.get(i)).startsWith(prefix)) return i;
        }
        return -1;
    }

    public List getPendingCopy(Context context) {
        // The caller gets a copy, so changes to it never reach pendingList.
        return new ArrayList<>(pendingList);
    }

    public boolean postMessage(int what, Bundle data, long delay, String... args) {
        if (getImageHandler() == null) {
            return false;
        }
        try {
            return ViewUtils.sendMessageDelayed(getImageHandler(), what, delay, args);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    public void setBackupHost(String host) {
        prefs.putString("App", "Config.Backup.Host", host);
    }

    public void setFolderSort(SortMode mode) {
        prefs.putString("App", "File.Sort.Folder", mode.name());
    }

    public void setSplitScroll(boolean use) {
        prefs.putBoolean("ImageView", "Split.Scroll", use);
    }

    public void setMainHandler(Handler handler) {
        registerHandler(ColorMode.MAIN, handler);
    }

    public void setEpubTtsAll(boolean use) {
        prefs.putBoolean("TextView", "View.Epub.TTS.All", use);
    }

    public void setTtsDelay(int value) {
        // The delay is clamped to 0..2000, and the preference is written only when the value
        // changes.
        if (value < 0) value = 0;
        if (value > 2000) value = 2000;
        if (getTextConfig().ttsDelayTime == value) return;
        getTextConfig().ttsDelayTime = value;
        prefs.putInt("TextView", "TTS.Delay.Time", getTextConfig().ttsDelayTime);
    }

    public void setVolumeUpKey(ReaderAction action) {
        getTextConfig().volumeUpKey = action;
        prefs.putString("TextView", "Key.Volume.Up", getTextConfig().volumeUpKey.name());
    }

    public void setBtUse(boolean use) {
        getAppConfig().showWhenLocked = use;
        prefs.putBoolean("App", "BT.use", getAppConfig().showWhenLocked);
    }

    public boolean isIdleExpired() {
        // Idle expiry needs both a recorded activity time and loaded prefs. A modified file list
        // clears the timestamp and reports not expired.
        if (lastActiveTime > 0 && prefs.isLoaded()) {
            if (getFileList().isDirty()) {
                lastActiveTime = 0L;
                return false;
            }
            return lastActiveTime > 0;
        }
        lastActiveTime = 0L;
        return false;
    }

    protected void applyMode(Visibility mode) {
        // One flag drives every hidden state, so the banner, the bar and the permission flag
        // always change together.
        bannerHidden = barHidden = bannerClosed = mode.isHidden();
        hasPermission = mode.isHidden();
    }

    public LogLevel getMessageLevel() {
        return LogLevel.fromString(prefs.getString("App", "App.Msg.Level", LogLevel.ALL.name()));
    }

    public String getTextExtensionFilter(Context context) {
        try {
            // The extension filter is built once and cached in AppPaths. Each extension is trimmed
            // and blanks are skipped, so the result looks like ";txt;epub;" with a leading
            // separator.
            if (AppPaths.customExtensions.isEmpty()) {
                List<String> exts = getTextFileExtensions(context);
                if (exts != null && !exts.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(';');
                    for (String item : exts) {
                        item = item.trim();
                        if (!item.isEmpty()) sb.append(item).append(';');
                    }
                    AppPaths.customExtensions = sb.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return AppPaths.customExtensions;
    }

    public boolean isSaveZipEnabled() {
        return prefs.getBoolean("ImageView", "FileConvert.SaveZip", false);
    }

    public boolean isKeepScreenLocked() {
        getAppConfig().keepScreenShowLocked = prefs.getBoolean("App", "KeepScreen.ShowLocked", getAppConfig().keepScreenShowLocked);
        return getAppConfig().keepScreenShowLocked;
    }

    public String getSyncFolder() {
        if (!needsReload()) return "";
        SyncManager.SyncConfig config = SyncManager.config;
        return config.localRoot = prefs.getString("App", "Sync.Folder", config.localRoot);
    }

    public boolean isFontSizeUnit() {
        getTextConfig().fontSizeUnitType = prefs.getBoolean("TextView", "Font.Size.UnitType", getTextConfig().fontSizeUnitType);
        return getTextConfig().fontSizeUnitType;
    }

    public HanjaMode getTtsIgnore() {
        getTextConfig().sizeSpec = HanjaMode.parse(prefs.getString("TextView", "TTS.spec.ignore", getTextConfig().sizeSpec.name()));
        return getTextConfig().sizeSpec;
    }

    public FontSize getIconSize() {
        return iconSize("");
    }

    public int getInfoType() {
        getAppConfig().infoType = prefs.getInt("App", "View.File.Info.Type", getAppConfig().infoType);
        return getAppConfig().infoType;
    }

    public void ensureHelper(Context context) {
        if (currentBook == null) currentBook = new Book(context);
    }

    public List loadImageSplitModes(Context context) {
        try {
            List list = SafFileUtils.readLinesEncoded(context, getAppPath(context, ".image_split_mode"), TextEncoding.ttUTF8);
            if (list == null) return new ArrayList<>();
            while (list.size() > 100) list.remove(0);
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public boolean postToHandler(int what, String... args) {
        return ViewUtils.sendMessage(getImageHandler(), what, args);
    }

    public void setBackupUploadMode(Source mode) {
        backupMode = mode;
        prefs.putString("App", "Config.Backup.Upload.Auto", mode.name());
    }

    public void applyFullscreen(Activity activity, ViewMode mode, boolean keep) {
        // The notch adjustment runs first, so the branches below see the adjusted mode. Only the
        // notch modes keep the caller's keep value, and only the default mode turns use_hide off.
        mode = adjustNotchMode(activity, mode);
        boolean fullscreen;
        boolean use_hide = true;
        if (mode == ViewMode.FULL) {
            fullscreen = false;
            keep = false;
        } else if (mode == ViewMode.FULL_HIDE) {
            fullscreen = true;
            keep = false;
        } else if (mode == ViewMode.FULL_NOTCH) {
            fullscreen = false;
        } else if (mode == ViewMode.FULL_NOTCH_HIDE) {
            fullscreen = true;
        } else {
            fullscreen = false;
            keep = false;
            use_hide = false;
        }
        ViewUtils.setFullScreen(activity, use_hide, fullscreen, keep);
    }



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
        if (!this.needsReload()) {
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
    public FontSize getTabIconSize(TabMenu tab) {
        if (tab == TabMenu.MENU_TAB_HISTORY) {
            return this.getHistoryIconSize();
        } else if (tab == TabMenu.MENU_TAB_FAVOR) {
            return this.getFavoritesIconSize();
        } else {
            return tab == TabMenu.MENU_TAB_BOOKMARK ? this.getBookmarkIconSize() : this.getIconSize();
        }
    }

    public KeyAction loadBackMouseButton() {
        this.getAppConfig().backKeyAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Button.Back", this.getAppConfig().backKeyAction.name()));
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

    public void setFullScreenMode(Context context, ViewMode mode) {
        this.getAppConfig().screenMode = mode;
        this.prefs.putString("App", "FullScreen", this.getAppConfig().screenMode.name());
    }

    public void setScrollPageMove(boolean enabled) {
        this.getImageConfig().showGuides = enabled;
        this.prefs.putBoolean("ImageView", "Page.Move.Scroll", this.getImageConfig().showGuides);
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

    public void setWordWrapType(SelectionUnit type) {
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

    public FontSize getBookmarkIconSize() {
        return this.iconSize(".Bookmark");
    }

    public KeyAction loadForwardMouseButton() {
        this.getAppConfig().volumeDownAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Button.Forward", this.getAppConfig().volumeDownAction.name()));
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
        this.getAppConfig().fullScreenMainNormal = enabled;
        this.prefs.putBoolean("App", "FullScreen.main.normal", this.getAppConfig().fullScreenMainNormal);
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

    public FontSize getFavoritesIconSize() {
        return this.iconSize(".Favorites");
    }

    public KeyAction loadLeftMouseButton() {
        this.getAppConfig().leftKeyAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Button.Left", this.getAppConfig().leftKeyAction.name()));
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
            int index = this.loadScreenOrientation().getCode();
            if (mode == ColorMode.TEXT) {
                if (this.getTextScreenOrientation() > 0) {
                    index = this.getTextScreenOrientation() - 1;
                }
            } else if (mode == ColorMode.IMAGE && this.getImageScreenOrientation() > 0) {
                index = this.getImageScreenOrientation() - 1;
            }

            if (index < ViewSettings.minCode()) {
                index = ViewSettings.minCode();
            }

            if (index > ViewSettings.maxCode()) {
                index = ViewSettings.maxCode();
            }

            ViewSettings orientation = ViewSettings.fromCode(index);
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
        this.getAppConfig().infoType = type;
        this.prefs.putInt("App", "View.File.Info.Type", this.getAppConfig().infoType);
    }

    public boolean canOpenFile(Context context, String path, boolean flag) {
        return this.getFileOpener().removeByName(context, path, flag);
    }

    public boolean isPassCheckAlways() {
        return this.prefs.getBoolean("App", "App.Pass.Check.Always", false);
    }

    public BookmarkList getFileOpener() {
        return this.favorites;
    }

    public boolean isVolumeKeyList() {
        this.getAppConfig().firstRun = this.prefs.getBoolean("App", "File.List.Key.Volume", this.getAppConfig().firstRun);
        return this.getAppConfig().firstRun;
    }

    public int getMarginRight() {
        return this.prefs.getInt("ImageView", "Margin.Right", 0);
    }

    public boolean isSyncReadPos() {
        SyncManager.config.debugLog = this.prefs.getBoolean("App", "Sync.Option.ReadPos", SyncManager.config.debugLog);
        return SyncManager.config.debugLog;
    }

    public app.reader.options.Visibility getEpubImageShow() {
        this.getTextConfig().visibility = app.reader.options.Visibility.parse(this.prefs.getString("TextView", "View.Epub.Image.Show", this.getTextConfig().visibility.name()));
        return this.getTextConfig().visibility;
    }

    public int getTtsTextSize() {
        this.getTextConfig().minSize = this.prefs.getInt("TextView", "TTS.Text.Size", this.getTextConfig().minSize);
        return this.getTextConfig().minSize;
    }

    public FontSize getHistoryIconSize() {
        return this.iconSize(".History");
    }

    public KeyAction loadMiddleMouseButton() {
        this.getAppConfig().centerKeyAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Button.Middle", this.getAppConfig().centerKeyAction.name()));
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
        app.catalog.CacheManager.setTimeout(this.getRemainingTime());
    }

    public void setBrightSwipe(boolean enabled) {
        this.getAppConfig().showHidden = enabled;
        this.prefs.putBoolean("App", "Gesture.Bright.Swipe", this.getAppConfig().showHidden);
    }

    public void setTwoPageMode(boolean enabled) {
        this.getImageConfig().invertTouch = enabled;
        this.prefs.putBoolean("ImageView", "Split.TwoPage.Mode", this.getImageConfig().invertTouch);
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
        this.getAppConfig().popupMode = this.prefs.getBoolean("App", "Popup.Mode", this.getAppConfig().popupMode);
        return this.getAppConfig().popupMode;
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

    public app.settings3.QualityLevel getTtsTextType() {
        return app.settings3.QualityLevel.parse(this.prefs.getString("TextView", "TTS.text.type", app.settings3.QualityLevel.AUTO.name()));
    }

    public HideMode getFileIconType() {
        this.getAppConfig().filterType = HideMode.fromString(this.prefs.getString("App", "File.Icon.Type", this.getAppConfig().filterType.name()));
        return this.getAppConfig().filterType;
    }

    public KeyAction loadRightMouseButton() {
        this.getAppConfig().rightKeyAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Button.Right", this.getAppConfig().rightKeyAction.name()));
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
        this.getImageConfig().lockRotation = enabled;
        this.prefs.putBoolean("ImageView", "Split.TwoPage.Skip", this.getImageConfig().lockRotation);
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
            FileOps.getProgressDialog().totalPages = entry.getPageFloor();
            FileOps.getProgressDialog().lastModified = entry.getCompressedSize();
            text.setFileName(entry.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadFileList(Context context) {
        return this.getFileList().reloadWithFlag(context, false);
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

    public HistoryManager getFileList() {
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



    /**
     * Writes the parsed value back into the shared SyncManager config, so a call here also updates
     * what other readers of that config see.
     */
    public SaveMode getSyncType() {
        SyncManager.SyncConfig config = SyncManager.config;
        config.syncMode = SaveMode.parse(this.prefs.getString("App", "Sync.Type", config.syncMode.name()));
        return config.syncMode;
    }

    /**
     * Re-reads the indent and clamps it to 0..8 before returning it, so a stored 12 comes back as
     * 8 and a stored -3 as 0. The clamped value stays in the cached field, but the store keeps the
     * raw value.
     */
    public int getIndentSize() {
        this.getTextConfig().columnCount = this.prefs.getInt("TextView", "Indent.size", this.getTextConfig().columnCount);
        if (this.getTextConfig().columnCount < 0) {
            this.getTextConfig().columnCount = 0;
        } 
        
        if (this.getTextConfig().columnCount > 8) {
            this.getTextConfig().columnCount = 8;
        } 
        
        return this.getTextConfig().columnCount;
    }

    public Alignment getTextAlign() {
        this.getTextConfig().effect = Alignment.parse(this.prefs.getString("TextView", "Text.Align", this.getTextConfig().effect.name()));
        return this.getTextConfig().effect;
    }

    public boolean isEpubThumbIcon() {
        return this.isEnabled("File.Icon.Thumb.epub");
    }

    public KeyAction getMouseWheelScroll() {
        this.getAppConfig().volumeUpAction = KeyAction.parse(this.prefs.getString("App", "Mouse.Wheel.Scroll", this.getAppConfig().volumeUpAction.name()));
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
            if ( this.getFileList().isEmpty3() == false) {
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
        this.getImageConfig().splitDirection = direction; 
        this.prefs.putString("ImageView", "View.Right", this.getImageConfig().splitDirection.name()); 
    }

    public void setFileListToolbar(ClearScope toolbar) { 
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
        this.getAppConfig().sortKey = SearchScope.fromName(this.prefs.getString("App", "Search.Type", this.getAppConfig().sortKey.name()));
        return this.getAppConfig().sortKey;
    }

    public PageFlipStyle getImagePageAnimation() {
        this.getImageConfig().pageAnimation = PageFlipStyle.fromString(this.prefs.getString("ImageView", "Page.Ani", this.getImageConfig().pageAnimation.name()));
        return this.getImageConfig().pageAnimation;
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
        return this.isFirstDateNotBefore("20240501");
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
        this.getAppConfig().openCheckChanged = enabled; 
        this.prefs.putBoolean("App", "File.Open.Check.Changed", this.getAppConfig().openCheckChanged); 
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
        getViewSettings2().blur = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Blur", getViewSettings2().blur); 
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
                StoragePaths.getVolumeKeys().putString(profile.getName(), profile.toString());
                builder.append(line);
                builder.append('\n');
            }

            StoragePaths.saveDeviceList(context);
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
            if (save && entries.isEmpty()) {
                restoreStoredEntries(context);
            }
            for(int i = 0; i < StoragePaths.getVolumeKeys().count(); ++i) {
                RemoteProfile stored = RemoteProfile.parse(StoragePaths.getVolumeKeys().valueAt(i));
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
                else if (entry.getName().equals(profile.getName())) {
                    this.entries.set(index, profile);
                    StoragePaths.getVolumeKeys().putString(profile.getName(), profile.toString());
                    replaced = true;
                    break;
                }
            } 
            if (!replaced) {
                this.entries.add(profile);
                StoragePaths.getVolumeKeys().putString(profile.getName(), profile.toString());
            }
            if (save) {
                this.persistEntries(context, entries);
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

    public ListOrder getPageSound() { 
        return ListOrder.parse(this.prefs.getString("App", "Page.Sound", ListOrder.NONE.name())); 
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
        this.getViewSettings2().blurMore = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Blur.More", this.getViewSettings2().blurMore); 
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
            KeyValueStore store = SafFileUtils.readProperties(context, "easyview.ftp_opds_search");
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
            this.getAppConfig().confirmDelete = this.prefs.getBoolean("App", "Device.Show", this.getAppConfig().confirmDelete);
        } 
        catch(Exception ignore) {}
        
        return this.getAppConfig().confirmDelete;
    }

    public FolderIconType getFolderIconType() { 
        this.getAppConfig().viewIconType = FolderIconType.parse(this.prefs.getString("App", "Folder.Icon.Type", this.getAppConfig().viewIconType.name())); 
        return this.getAppConfig().viewIconType;
    }

    public ViewOption.ScaleUnit getPageMoveMarginType() {
        this.getImageConfig().zoomUnit = ViewOption.ScaleUnit.fromCode(this.prefs.getInt("ImageView", "Page.Move.Margin.Type", this.getImageConfig().zoomUnit.getCode()));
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
        this.getViewSettings2().bold = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Bold", this.getViewSettings2().bold); 
    }

    public void setFileListProgress(boolean enabled) { 
        this.getAppConfig().doubleTapZoom = enabled; 
        this.prefs.putBoolean("App", "File.List.Progress", this.getAppConfig().doubleTapZoom); 
    }

    public void setFontShadow(boolean enabled) { 
        this.prefs.putBoolean("TextView", "Font.Shadow", enabled); 
    }

    public void setTtsScrollType(VerticalAlign type) { 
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
                            ViewUtils.joinPath(StoragePaths.getFilesDirPath(context), ViewUtils.getResString(context, 2131820585))))) {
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
                existing.copyAll(entry);
                this.pendingList.set(index, existing);
                
            }
            else {
                DictionaryEntry copy = new DictionaryEntry(entry);
                this.pendingList.add(copy);
            } 
            
            this.saveOpdsServers(context, this.pendingList);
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
        return SortMode.parse(this.prefs.getString("App", "File.Sort.Folder", SortMode.FILE.name()));
    }

    public TouchMode getPageMove() {
        this.getImageConfig().pageMove = TouchMode.parse(this.prefs.getString("ImageView", "Page.Move", this.getImageConfig().pageMove.name()));
        return this.getImageConfig().pageMove;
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
        this.getTextConfig().level = QualityLevel.fromName(this.prefs.getString("TextView", "Cut.AutoCrop.Type", 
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

    public void setHistoryDbUse(app.settings3.LayoutMode mode) { 
        this.getAppConfig().rotationMode = mode; 
        this.prefs.putString("App", "History.DB.Use", this.getAppConfig().rotationMode.name()); 
    }

    public void setEffectBoldMore(boolean enabled) { 
        this.getViewSettings2().boldMore = enabled; 
        this.prefs.putBoolean("ImageView", "View.Effect.Bold.More", this.getViewSettings2().boldMore); 
    }

    public void setFileListDateRead(boolean enabled) { 
        this.getAppConfig().fileListDateRead = enabled; 
        this.prefs.putBoolean("App", "File.List.Date.Read", this.getAppConfig().fileListDateRead); 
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
        
        if (this.getTextConfig().fontSize == size) return;
        this.getTextConfig().fontSize = size;
        this.prefs.putFloat("TextView", "Font.Size", this.getTextConfig().fontSize);
    }

    public void setTtsSpecIgnore(HanjaMode ignore) { 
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

    public ViewMode getFullScreen() {
        this.getAppConfig().screenMode = ViewMode.parse(this.prefs.getString("App", "FullScreen", this.getAppConfig().screenMode.name()));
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
        this.getAppConfig().secondaryAction = IndexConverter.parse(this.prefs.getString("App", "SPen.Air.Horz", this.getAppConfig().secondaryAction.name()));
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



    public void setAnimationEnabled(boolean enabled) {
        prefs.putBoolean("ImageView", "View.Ani", enabled);
    }

    public void setContrast(boolean enabled) {
        getViewSettings2().contrast = enabled;
        prefs.putBoolean("ImageView", "View.Effect.Contrast", getViewSettings2().contrast);
    }

    public void setFileListTileMode(ClearScope value) {
        getAppConfig().fileListTileMode = value;
        prefs.putString("App", "File.List.TileMode.ThumbOnly", getAppConfig().fileListTileMode.name());
    }

    public void setFontSizeUnitType(boolean value) {
        getTextConfig().fontSizeUnitType = value;
        prefs.putBoolean("TextView", "Font.Size.UnitType", getTextConfig().fontSizeUnitType);
    }

    public void setTtsSpeed(int value) {
        // Speed is clamped to 50..500 before comparing, so 20 is stored as 50 and 900 as 500.
        if (value < 50) value = 50;
        if (value > 500) value = 500;
        // Skips the write when the clamped value is unchanged.
        if (getTextConfig().widthPercent==value) return;
        getTextConfig().widthPercent = value;
        prefs.putInt("TextView", "TTS.Speed", getTextConfig().widthPercent);
    }

    /**
     * HISTORY, FAVOR and BOOKMARK go to their own handlers; any other tab, including null, sets
     * the main icon size.
     */
    public void setTabIconSize(TabMenu index, FontSize value) {
        if (index==TabMenu.MENU_TAB_HISTORY) setHistoryIconSize(value);
        else if (index == TabMenu.MENU_TAB_FAVOR) setFavoritesIconSize(value);
        else if (index == TabMenu.MENU_TAB_BOOKMARK) setBookmarkIconSize(value);
        else setIconSize(value);
    }

    public void setRightMouseButton(KeyAction value) {
        getAppConfig().rightKeyAction = value;
        prefs.putString("App", "Mouse.Button.Right", getAppConfig().rightKeyAction.name());
    }

    /**
     * Keeps entries whose title contains showAll, preserving list order, or reversing it when
     * isReverse is true. Every element must be a BookEntry or the cast throws.
     */
    public List filterFiles(Context context, List list, String showAll, boolean isReverse) {
        PendingValueHolder.initBase(context);
        List filtered = new ArrayList();
        if (!isReverse) {
            for (int i = 0; i < list.size(); i++) {
                BookEntry cf = (BookEntry) list.get(i);
                if (ViewUtils.containsText(cf.getTitle(), showAll, false)) {
                    filtered.add(cf);
                }
            }
        } else {
            // Walks backwards so the result comes out in reverse order without a second pass.
            for (int i = list.size() - 1; i >= 0; i--) {
                BookEntry cf = (BookEntry) list.get(i);
                if (ViewUtils.containsText(cf.getTitle(), showAll, false)) {
                    filtered.add(cf);
                }
            }
        }
        return filtered;
    }

    /**
     * Stores one "path=arrange" line per book in the image split mode list, keyed by the
     * lower-cased real path. Null arrange or an unresolvable key leaves the list as it was; any
     * exception is swallowed.
     */
    public void savePosition(Context context, String key, CustomValue arrange){
        if (arrange==null) return;
        try {
            BookEntry cf = BookEntry.fromPath(key);
            if (cf == null) return;
            String display = StoragePaths.toAbsolutePath(context, cf.getPath());
            // Lower-cased so the same file reached with different letter case replaces one line
            // instead of adding a second.
            display = display.toLowerCase();
            List<String> list = loadImageSplitModes(context);
            {
                // Drops the existing line for this path first, so each path appears at most once
                // after the add below.
                int index = indexOfPrefix(list, display);
                if (index >= 0) list.remove(index);
            }
            list.add(display + "=" + arrange.toString());
            saveImageSplitMode(context, list);
        } catch(Exception e) {}
    }

    public boolean isTextViewThemeEnabled() {
        return prefs.getBoolean("App", "App.Theme.TextView", false);
    }

    public CleanupPeriod getCacheDownTime() {
        // Getters of this shape reload the stored value into the config and use the current config
        // value as the default when nothing is stored.
        getAppConfig().dayTheme = CleanupPeriod.fromString(
                prefs.getString("App", "App.Cache.Down.Time", getAppConfig().dayTheme.name()));
        return getAppConfig().dayTheme;
    }

    public boolean isFullScreen() {
        getAppConfig().fullScreenMainNormal = prefs.getBoolean("App", "FullScreen.main.normal", getAppConfig().fullScreenMainNormal);
        return getAppConfig().fullScreenMainNormal;
    }

    public boolean isPageMovePreview() {
        return prefs.getBoolean("ImageView", "Page.Move.Preview", false);
    }

    public DictionaryEntry findEntry(Context context, String fileName) {
        return findEntryByPath(context, pendingList, fileName);
    }

    public boolean isAutoCropUsed() {
        if (!isSelectable()) return false;
        return prefs.getBoolean("TextView", "Cut.AutoCrop.Use", false);
    }

    public int getMarginRight2() {
        getTextConfig().paddingBottom = prefs.getInt("TextView", "Margin.Right", getTextConfig().paddingBottom);
        return getTextConfig().paddingBottom;
    }

    public LineFeedMode getChangeArrangeType() {
        getTextConfig().arrangeMode = LineFeedMode.fromString(prefs.getString("TextView", "Change.Arrange.Type", getTextConfig().arrangeMode.name()));
        return getTextConfig().arrangeMode;
    }

    public String getTitleColor() {
        return prefs.getString("TextView", "View.Title.Color", "@TEXT_COLOR");
    }

    public IndexConverter getSPenAirVert() {
        getAppConfig().primaryAction = IndexConverter.parse(prefs.getString("App", "SPen.Air.Vert", getAppConfig().primaryAction.name()));
        return  getAppConfig().primaryAction;
    }

    /**
     * Also publishes the result to ItemViewHelper.capitalMode, so list items pick up the case mode
     * as a side effect of this call.
     */
    public boolean isCapital() {
        boolean capital = getAppConfig().decorationMode==CaseMode.CAPITAL;
        ItemViewHelper.capitalMode = capital;
        return capital;
    }

    public String getLabel(Context context) {
        return getTitle(context, false);
    }

    // Re-reads the edition and ad flags, at most once every two seconds.
    public void refreshAppFlags(Context context) {
        // Calls within 2000 ms of the previous pass return at once; for example a call 1500 ms
        // after the last pass does nothing.
        if (context==null) return;
        if (lastAccess>0) {
            long diff = System.currentTimeMillis() - lastAccess;
            if (diff<2000) return;
        }
        try {
            // Stamped before the reads, so a pass that throws still starts the two-second wait.
            lastAccess = System.currentTimeMillis();
            adFree = context.getResources().getBoolean(2131034113);
            if (!adFree) {
                String packageName = context.getPackageName();
                // A package name ending in ".pro" counts as ad-free even when the resource flag is
                // false.
                if (packageName.endsWith(".pro")) adFree = true;
            }
            busy = context.getResources().getBoolean(2131034115);
            busy2 = context.getResources().getBoolean(2131034116);
            boolean bar = context.getResources().getBoolean(2131034114);
            // Ad-free forces both busy flags on and the bar off, whatever the resources said.
            if (adFree) {
                busy = true;
                busy2 = true;
                bar = false;
            }
            // The first try sets visibility from resources; the edition switch below may then
            // override it, and the shouldShowAds check last of all can only hide.
            applyMode(bar ? Visibility.SHOW: Visibility.HIDE);
        } catch(Exception e) {}
        // Runs even when the resource block above threw, since each block has its own catch.
        try {
            AppEdition edition = AppEdition.fromName(ViewUtils.getResString(context, 2131820610));
            switch (edition) {
                case APP_PRO:
                    resetBarState();
                    break;
                // Both test editions also mark the app ad-free on top of resetting the bar state.
                case APP_TEST_GKO:
                    resetBarState();
                    adFree = true;
                    break;
                case APP_TEST_GKO_N:
                    resetBarState();
                    adFree = true;
                    break;
                case APP_NO_ADS:
                    hideBars();
                    break;
                default:
                    showBars();
                    // For APK builds the default edition hides the bars right after showing them.
                    if (getBuildType(context) == SourceType.APK) {
                        hideBars();
                    }
                    break;
            }
            // Fallback is set only when not active, and never for APK builds.
            adsFallback = false;
            if (!isActive()) {
                adsFallback = true;
                if (getBuildType(context) == SourceType.APK) {
                    adsFallback = false;
                }
            }
            if (!AdManager.shouldShowAds()) {
                applyMode(Visibility.HIDE);
            }
            // Last step of the pass; an exception earlier in this block skips it.
            updateBannerDate(context);
        } catch(Exception e) {}
    }

    public void setHighLightDone(boolean value) {
        getAppConfig().showFileSize = value;
        prefs.putBoolean("App", "File.HighLight.Done", getAppConfig().showFileSize);
    }

    public void setAutoCropType(QualityLevel value) {
        getImageConfig().autoCropType = value;
        prefs.putString("ImageView", "Cut.AutoCrop.Type", getImageConfig().autoCropType.name());
    }

    public void setDarkEffect(boolean value) {
        getViewSettings2().dark = value;
        prefs.putBoolean("ImageView", "View.Effect.Dark", getViewSettings2().dark);
    }

    public void setSwipeMenuTab(boolean value) {
        getAppConfig().useCache = value;
        prefs.putBoolean("App", "Swipe.MenuTab", getAppConfig().useCache);
    }

    public void setUserFont(String value) {
        getTextConfig().fontFamily = value;
        prefs.putString("TextView","Font.User", ViewUtils.emptyIfNull(getTextConfig().fontFamily));
    }

    public void setTtsStopTel(boolean value) {
        getTextConfig().clickable = value;
        prefs.putBoolean("TextView", "TTS.stop.tel", getTextConfig().clickable);
    }

    public void setIconSize(FontSize size) {
        saveIconSize("", size);
    }

    public void setMouseWheelScroll(KeyAction value) {
        getAppConfig().volumeUpAction = value;
        prefs.putString("App", "Mouse.Wheel.Scroll", getAppConfig().volumeUpAction.name());
    }

    /**
     * Maps a cleanup period to milliseconds; for example DAY_3 is 3 * 24 * 3600 * 1000 =
     * 259,200,000. KEEP returns -1, and an unlisted mode falls back to two days.
     */
    public long getCacheDurationMillis(CleanupPeriod mode) {
        // The trailing L makes each product long, so even 180 days (15,552,000,000) does not
        // overflow int arithmetic.
        if (mode == CleanupPeriod.AUTO) return 8 * 3600 * 1000L;
        if (mode == CleanupPeriod.DAY) return 1 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.DAY_3) return 3 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.WEEK) return 7 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.WEEK_2) return 14 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH) return 30 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_2) return 60 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_3) return 90 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.MONTH_6) return 180 * 24 * 3600 * 1000L;
        if (mode == CleanupPeriod.KEEP) return -1;
        return 2 * 24 * 3600 * 1000L;
    }

    /**
     * Adds 1000 points to the stored total and returns the new total. Returns 0 when already
     * loaded, and 1000 without storing anything when the context, preferences or editor is null,
     * or when anything throws.
     */
    public long addRewardPoint(Context context, long showAd) {
        try {
            if (isLoaded()) return 0;
            if (context==null) return 0x3e8;
            SharedPreferences prefs = context.getSharedPreferences("ezview.banner.user.reward", Context.MODE_PRIVATE);
            if (prefs==null) return 0x3e8;
            long ip = prefs.getLong("point", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor==null) return 0x3e8;
            // With 2500 stored, the call saves and returns 3500.
            ip = ip + 0x3e8;
            editor.putLong("point", ip);
            // apply writes in the background, so a reader right after this may still see the old
            // total.
            editor.apply();
            return ip;

        } catch(Exception e) {
            return 0x3e8;
        }
    }

    public BackKeyAction getKeyBack() {
        getAppConfig().promptMode = BackKeyAction.fromString(
                prefs.getString("App", "Key.Back", getAppConfig().promptMode.name()));
        return getAppConfig().promptMode;
    }

    public ResumeMode getFinishOpenNext() {
        return ResumeMode.fromString(
                prefs.getString("App", "File.Finish.OpenNext", ResumeMode.NONE.name()));
    }

    public ViewMode getNotchMode(Activity activity) {
        return adjustNotchMode(activity, getFullScreen());
    }

    public CacheConfig getImageQuality() {
        getImageConfig().alignMode = CacheConfig.fromString(
                prefs.getString("ImageView", "Image.Quality", getImageConfig().alignMode.name()));
        return getImageConfig().alignMode;
    }

    /**
     * Only paths without a leading "/" are looked up, by their text before the first "/". Null
     * list, null or empty path, an absolute path or an exception all give null.
     */
    public DictionaryEntry findEntryByPath(Context context, List viewList, String path) {
        if (viewList==null) {
            return null;
        }
        try {
            if (path==null || path.isEmpty()) return null;
            path = StoragePaths.toAbsolutePath(context, path);
            if (!path.startsWith("/")) {
                int posPrev = path.indexOf("/");
                // No "/" or a leading one: the whole string is the lookup key.
                if (posPrev <= 0) return findEntryByKey(viewList, path);
                // "abc/def" is looked up as "abc".
                path = ViewUtils.substring(path,0,posPrev);
                return findEntryByKey(viewList, path);
            }
        } catch(Exception e) {}
        return null;
    }

    public int getAutoScrollRepeat() {
        getTextConfig().repeatCount = prefs.getInt("TextView", "AutoScroll.Repeat", getTextConfig().repeatCount);
        return getTextConfig().repeatCount;
    }

    public boolean isMarginWidthSame2() {
        getTextConfig().fitWidth = prefs.getBoolean("TextView", "Margin.Width.Same", getTextConfig().fitWidth);
        return getTextConfig().fitWidth;
    }

    public boolean isArrangeSpace() {
        if (!isActive()) return false;
        return prefs.getBoolean("App", "Change.Arrange.Space", false);
    }

    /**
     * Coordinates are adjusted for screen edges before the tap action is resolved.
     */
    public PageAction handleTouch(ColorMode key, TapType type, int x, int y, MotionEvent event) {
        x = EdgeDetector.adjustX(event, x);
        y = EdgeDetector.adjustY(event, y);
        return getTapAction(key, type, x, y);
    }

    public IndexConverter getSPenButton() {
        getAppConfig().nextAction = IndexConverter.parse(prefs.getString("App", "SPen.Button", getAppConfig().nextAction.name()));
        return  getAppConfig().nextAction;
    }

    /**
     * True only for FULL_HIDE and FULL_NOTCH_HIDE after desktop and multi-window adjustment.
     */
    public boolean isFullScreenMode(Activity activity) {
        ViewMode scrMode = getNotchMode(activity);
        if (scrMode == ViewMode.FULL_HIDE
                || scrMode == ViewMode.FULL_NOTCH_HIDE) return true;
        return false;
    }

    public String getTitle(Context context, boolean isFull) {
        String title = getFileList().readLastFile(context);
        return title;
    }

    public void setHighLightOld(boolean value) {
        getAppConfig().showFileName = value;
        prefs.putBoolean("App", "File.HighLight.Old", getAppConfig().showFileName);
    }

    public void setAutoCropUse(boolean value) {
        prefs.putBoolean("ImageView", "Cut.AutoCrop.Use", value);
    }

    public void setDarkMore(boolean value) {
        getViewSettings2().darkMore = value;
        prefs.putBoolean("ImageView", "View.Effect.Dark.More", getViewSettings2().darkMore);
    }

    public void setAutoSaveMode(AutoSaveMode mode) {
        // Skips the write when the mode is unchanged.
        if (SyncManager.config.sortOrder==mode) return;
        SyncManager.config.sortOrder = mode;
        prefs.putString("App", "Sync.AutoSave", mode.name());
    }

    public void setZoomHorz(boolean value) {
        getTextConfig().showTitle = value;
        prefs.putBoolean("TextView", "Zoom.Horz", getTextConfig().showTitle);
    }

    public void setTtsTextColor(String color) {
        // A null or empty color is stored as the default "#F9A825".
        if (color==null || color.isEmpty()) color="#F9A825";
        prefs.putString("TextView", "TTS.color.text", color);
    }

    public void setBookmarkIconSize(FontSize index) {
        saveIconSize(".Bookmark", index);
    }

    public void setMouseUse(boolean value) {
        getAppConfig().vibrateOnTap = value;
        prefs.putBoolean("App", "Mouse.Use", getAppConfig().vibrateOnTap);
    }

    public String resolvePath(Context context, String path) {
        return ViewUtils.joinPath(StoragePaths.getFilesDirPath(context), ViewUtils.getFileName(path));
    }

    /**
     * Replaces favorite paths that appear in the rename table, keyed by real path. Walks backwards
     * so removing null entries does not skip the next one. Always returns true, even after an
     * exception stops the loop partway.
     */
    public boolean refreshFileNames(Context context) {
        try {
            for (int i = favorites.count() - 1; i >= 0; i--) {
                BookEntry cf = favorites.getItem(i);
                if (cf == null) {
                    favorites.removeAt(i);
                    continue;
                }
                String path = ViewUtils.normalizePath(cf.getPath());
                String rp = StoragePaths.toAbsolutePath(context, path);
                String decoded = FileOps.getInstance().getRenameTable().get(rp);
                if (decoded == null || decoded.isEmpty()) continue;
                cf.replacePath(0, decoded);
                favorites.setAt(i, cf);
            }
        } catch(Exception e) {}
        return true;
    }

    public CacheOptions getConfig() {
        return backupConfig;
    }

    public ResumeMode getFinishReadDone() {
        return ResumeMode.fromString(
                prefs.getString("App", "File.Finish.ReadDone", ResumeMode.NONE.name()));
    }

    /**
     * Desktop mode turns FULL_NOTCH into FULL_HIDE and keeps other modes; multi-window, checked
     * only off desktop, forces NORMAL.
     */
    public ViewMode adjustNotchMode(Activity activity, ViewMode fsMode) {
        if (DesktopModeUtils.isDesktopMode(activity)) {
            if (fsMode == ViewMode.FULL_NOTCH) fsMode = ViewMode.FULL_HIDE;
        } else if (ViewUtils.isMultiWindow(activity)) {
            fsMode = ViewMode.NORMAL;
        }
        return fsMode;
    }

    public boolean isImageQualityMoire() {
        return prefs.getBoolean("ImageView", "Image.Quality.Moire", false);
    }

    /**
     * The list is only checked for null; the name is looked up in the global entry table, and a
     * missing name or parse failure gives null.
     */
    public DictionaryEntry findEntryByKey(List viewList, String name) {
        if (viewList == null) return null;
        try {
            if (name==null || name.isEmpty()) return null;
            return DictionaryEntry.parseServer(StoragePaths.getVolumeKeys().getStringValue(name));
        } catch(Exception e) {}
        return null;
    }

    public int getAutoScrollTime() {
        getTextConfig().timeoutMs = prefs.getInt("TextView", "AutoScroll.Time", getTextConfig().timeoutMs);
        return getTextConfig().timeoutMs;
    }

    public int getMarginSplit() {
        getTextConfig().margin = prefs.getInt("TextView", "Margin.Split", getTextConfig().margin);
        return getTextConfig().margin;
    }

    public SearchMode getTextProcessingType() {
        getTextConfig().matchMode = SearchMode.fromString(
                prefs.getString("TextView", "Text.Processing.Type", getTextConfig().matchMode.name()));
        // Also sets TextDecoder.asciiOnly globally, on only for FAST.
        TextDecoder.asciiOnly = (getTextConfig().matchMode == SearchMode.FAST);
        return getTextConfig().matchMode;
    }

    public String getTouchCornerKey(TouchCorner corner) {
        // Unknown or null corners map to "Touch.Corner.default".
        return corner == TouchCorner.TOP_LEFT ? "Touch.Corner" + ".top_left" :
                corner == TouchCorner.TOP_RIGHT ? "Touch.Corner" + ".top_right" :
                        corner == TouchCorner.BOTTOM_LEFT ? "Touch.Corner" + ".bottom_left" :
                                corner == TouchCorner.BOTTOM_RIGHT ? "Touch.Corner" + ".bottom_right" :
                                        "Touch.Corner" + ".default";
    }

    public IndexConverter getSPenButtonDouble() {
        getAppConfig().prevAction = IndexConverter.parse(prefs.getString("App", "SPen.Button.double", getAppConfig().prevAction.name()));
        return  getAppConfig().prevAction;
    }

    /**
     * True when the app is ad-free or the permission flag is set.
     */
    public boolean hasNoAds() {
        return adFree || hasPermission;
    }

    /**
     * Returns the saved TTS position only when the stored file has the same name as fileName,
     * ignoring case, and, when time is positive, the save is no older than time ms. Every other
     * outcome clears the temporary store and returns -1, except a null context or null
     * preferences, which return -1 without clearing.
     */
    public int getSavedTtsPosition(Context context, String fileName, long time) {
        if (context == null) return -1;
        try {
            BookEntry cf = BookEntry.fromPath(fileName);
            if (cf == null) {
                clearTempTtsPrefs(context);
                return -1;
            }
            String key = cf.getName();
            key = key.toLowerCase();
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.tts", Context.MODE_PRIVATE);
            if (prefs == null) return -1;
            // The same BookEntry is reused to parse the stored file, so the name check below
            // compares the stored name with the requested one.
            cf.setFile(prefs.getString("file", ""));
            String prevKey = cf.getName();
            prevKey = prevKey.toLowerCase();
            if (prevKey != null && !prevKey.isEmpty() && prevKey.equalsIgnoreCase(key)) {
                BookEntry prevFile = BookEntry.fromPath(prevKey);
                if (prevFile != null) {
                    if (time > 0) {
                        long savedTime = prefs.getLong("date", 0);
                        long curTime = System.currentTimeMillis();
                        // With time 3600000 and a save made 2 hours ago, the position is
                        // discarded.
                        if (curTime - savedTime > time) {
                            clearTempTtsPrefs(context);
                            return -1;
                        }
                    }
                    return prefs.getInt("pos", -1);
                }
            }
            clearTempTtsPrefs(context);
        } catch(Exception e) {}
        return -1;
    }

    public void addToRecentList(LayoutMode index) {
        saveFileListType("", index);
    }

    public void setImageRotateLevel(MemoryTier value) {
        prefs.putString("ImageView", "Image.Rotate.Level", value.name());
    }

    public void setGammaEffect(boolean value) {
        getViewSettings2().gamma = value;
        prefs.putBoolean("ImageView", "View.Effect.Gamma", getViewSettings2().gamma);
    }

    public void setAutoSaveAfter(AutoSaveAfter after) {
        SyncManager.config.fileFilter = after;
        prefs.putString("App", "Sync.AutoSave.After", after.name());
    }

    public void setZoomVert(boolean value) {
        getTextConfig().showPageNumber = value;
        prefs.putBoolean("TextView", "Zoom.Vert", getTextConfig().showPageNumber);
    }

    public void setTtsTextSize(int value) {
        if (getTextConfig().minSize==value) return;
        getTextConfig().minSize = value;
        prefs.putInt("TextView", "TTS.Text.Size", getTextConfig().minSize);
    }

    public void setFavoritesIconSize(FontSize index) {
        saveIconSize(".Favorites", index);
    }

    public void setPageSound(ListOrder tone) {
        prefs.putString("App", "Page.Sound", tone.name());
    }

    public String resolveDefaultPath(String path) {
        return ViewUtils.joinPath(StoragePaths.internalRoot, ViewUtils.getFileName(path));
    }

    public boolean refreshTtsFileNames(Context context) {
        try {
            for (int i = getFileStore().count() - 1; i >= 0; i--) {
                BookEntry cf = getFileStore().getItem(i);
                if (cf == null) {
                    getFileStore().removeAt(i);
                    continue;
                }
                String path = ViewUtils.normalizePath(cf.getPath());
                String rp = StoragePaths.toAbsolutePath(context, path);
                String decoded = FileOps.getInstance().getRenameTable().get(rp);
                if (decoded == null || decoded.isEmpty()) continue;
                if (cf.isDirectory()) decoded = ViewUtils.normalizePath(decoded);
                cf.replacePath(0, decoded);
                getFileStore().setAt(i, cf);
            }
        } catch(Exception e) {}
        return true;
    }

    public boolean isBackupEnabled2() {
        backupConfig.memoryCache = prefs.getBoolean("App", "Config.Backup.App", backupConfig.memoryCache);
        return backupConfig.memoryCache;
    }

    public boolean isFileOpenCheckChanged() {
        getAppConfig().openCheckChanged = prefs.getBoolean("App", "File.Open.Check.Changed", getAppConfig().openCheckChanged);
        return getAppConfig().openCheckChanged;
    }

    public boolean isGestureAutoScroll() {
        return prefs.getBoolean("App", "Gesture.AutoScroll", true);
    }

    public int getImageScreenOrientation() {
        getImageConfig().startIndex = prefs.getInt("ImageView", "Screen.Orientation", getImageConfig().startIndex);
        return getImageConfig().startIndex;
    }

    public FileNext getFileNext() {
        getAppConfig().fileAction = FileNext.parse(
                prefs.getString("App", "File.Next", getAppConfig().fileAction.name()));
        return getAppConfig().fileAction;
    }

    public AutoScrollType getAutoScrollType() {
        getTextConfig().unit = AutoScrollType.parse(
                prefs.getString("TextView", "AutoScroll.Type", getTextConfig().unit.name()));
        return getTextConfig().unit;
    }

    public int getMarginTop2() {
        getTextConfig().spacing = prefs.getInt("TextView", "Margin.Top", getTextConfig().spacing);
        return getTextConfig().spacing;
    }

    public ArrangePreset getArrangeReplacePreset() {
        return ArrangePreset.fromString(
                prefs.getString("App", "Change.Arrange.Replace.preset", ArrangePreset.DEFAULT.name()));
    }

    /**
     * Only zero counts as the left or top edge; any other value, negative ones included, selects
     * the right or bottom corner.
     */
    public TouchCorner getTouchCorner(int x, int y) {
        if (x==0) {
            if (y==0) return TouchCorner.TOP_LEFT;
            else return TouchCorner.BOTTOM_LEFT;
        } else {
            if (y==0) return TouchCorner.TOP_RIGHT;
            else return TouchCorner.BOTTOM_RIGHT;
        }
    }

    public boolean isSPenUse() {
        return prefs.getBoolean("App", "SPen.Use", false);
    }

    public boolean isTrialUser() {
        return adFree || barHidden;
    }

    /**
     * Same rules as getSavedTtsPosition, using its own store; a null or empty fileName also clears
     * the store.
     */
    public int getSavedTtsOldPosition(Context context, String fileName, long time) {
        if (context == null) return -1;
        try {
            if (fileName==null || fileName.isEmpty()) {
                clearOldTtsPosition(context);
                return -1;
            }
            BookEntry cf = BookEntry.fromPath(fileName);
            if (cf == null) {
                clearOldTtsPosition(context);
                return -1;
            }
            String key = cf.getName();
            key = key.toLowerCase();
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.tts.old_pos", Context.MODE_PRIVATE);
            if (prefs == null) return -1;
            cf.setFile(prefs.getString("file", ""));
            String prevKey = cf.getName();
            prevKey = prevKey.toLowerCase();
            if (prevKey != null && !prevKey.isEmpty() && prevKey.equalsIgnoreCase(key)) {
                BookEntry prevFile = BookEntry.fromPath(prevKey);
                if (prevFile != null) {
                    if (time > 0) {
                        long savedTime = prefs.getLong("date", 0);
                        long curTime = System.currentTimeMillis();
                        if (curTime - savedTime > time) {
                            clearOldTtsPosition(context);
                            return -1;
                        }
                    }
                    return prefs.getInt("pos", -1);
                }
            }
            clearOldTtsPosition(context);
        } catch(Exception e) {}
        return -1;
    }

    /**
     * FAVOR, HISTORY and BOOKMARK go to their own handlers; any other tab goes to the recent list.
     */
    public void addToTab(TabMenu id, LayoutMode index) {
        if (id == TabMenu.MENU_TAB_FAVOR) addFavorite(index);
        else if (id == TabMenu.MENU_TAB_HISTORY) onItemLongClick(index);
        else if (id == TabMenu.MENU_TAB_BOOKMARK) onItemSelected(index);
        else addToRecentList(index);
    }

    public void setImageRepeat(int value) {
        // Negative values become 1 and values above 99 become 99, while 0 passes through
        // unchanged.
        if (value < 0) value = 1;
        if (value > 99) value = 99;
        // Skips the write when the clamped value is unchanged.
        if (getImageConfig().repeatCount == value) return;
        getImageConfig().repeatCount = value;
        prefs.putInt("ImageView", "AutoScroll.Repeat", getImageConfig().repeatCount);
    }



    public void setGrayEffect(boolean value) {
        this.getViewSettings2().gray = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Gray", this.getViewSettings2().gray);
    }

    public void setSyncDate(long value) {
        // Sync settings are written only while needsReload() is true. Otherwise the call is a
        // no-op and neither memory nor storage changes.
        if (!this.needsReload()) return;
        SyncManager.config.lastTime = value;
        this.prefs.putLong("App", "Sync.Date", value);
    }

    public void setEpubImageMode(app.reader.options.Visibility value) {
        this.getTextConfig().visibility = value;
        this.prefs.putString("TextView", "View.Epub.Image.Show", this.getTextConfig().visibility.name());
    }

    public void setTtsTextType(app.settings3.QualityLevel value) {
        this.prefs.putString("TextView", "TTS.text.type", value.name());
    }

    public void setHistoryIconSize(FontSize value) {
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

    public ConfirmMode getStartupMode() {
        this.getAppConfig().confirmMode = ConfirmMode.parse(this.prefs.getString("App", "File.Startup", this.getAppConfig().confirmMode.name()));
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

    public PageFlipStyle getTextPageAnimation() {
        this.getTextConfig().shadow = PageFlipStyle.fromString(this.prefs.getString("TextView", "Page.Ani", this.getTextConfig().shadow.name()));
        return this.getTextConfig().shadow;
    }

    public boolean isRegexReplace() {
        return this.prefs.getBoolean("App", "Change.Arrange.Replace.regex", false);
    }

    public ColorIndex getTtsMenuPos() {
        this.getAppConfig().barPosition = ColorIndex.parse(this.prefs.getString("App", "TTS.menubar.pos", this.getAppConfig().barPosition.name()));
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
        this.getAppConfig().popupMode = value;
        this.prefs.putBoolean("App", "Popup.Mode", this.getAppConfig().popupMode);
    }

    public void onItemSelected(LayoutMode value) {
    }

    /**
     * Clamped to 100..600000 ms, which is 0.1 s to 10 min. The value is stored only when it
     * changes, so an out-of-range input that clamps to the current value writes nothing.
     */
    public void setAutoScrollTime2(int value) {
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
        this.getViewSettings2().invert = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Invert", this.getViewSettings2().invert);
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
            themeName = ThemeMode.fromName(this.prefs.getString("App", "App.Theme", "system")).getName().toLowerCase();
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
        return PageAction.parse(this.prefs.getString(prefsSection, key, defaultAction.name()));
    }

    public boolean isTextAdsHidden() {
        return this.adFree || this.bannerHidden;
    }

    public void openFtpSearch(Context context, String value) {
        try {
            KeyValueStore store = SafFileUtils.readProperties(context, "easyview.ftp_opds_search");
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
        this.getViewSettings2().sepia = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Sepia", this.getViewSettings2().sepia);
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

    public PageViewMode getImageSplitType() {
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
        return PageAction.parse(this.prefs.getString(prefsSection, key, defaultAction.name()));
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
            this.saveOpdsServers(context, this.pendingList);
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
        this.getViewSettings2().sharp = value;
        this.prefs.putBoolean("ImageView", "View.Effect.Sharp", this.getViewSettings2().sharp);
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
        this.getTextConfig().direction = TouchMode.parse(this.prefs.getString("TextView", "Page.Move", this.getTextConfig().direction.name()));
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
        ViewMode mode = this.getNotchMode(activity);
        boolean hasNotch = ViewUtils.isNotchSafe(activity, value);
        if (mode == ViewMode.FULL || mode == ViewMode.FULL_HIDE) {
            return false;
        }
        if (mode != ViewMode.FULL_NOTCH && mode != ViewMode.FULL_NOTCH_HIDE) {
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
        this.getViewSettings2().textArt = value;
        if (this.getViewSettings2().textArt) {
            this.setTextArtMore(false);
            this.setTextArtLow(false);
        }
        this.prefs.putBoolean("ImageView", "View.Effect.TextArt", this.getViewSettings2().textArt);
    }

    /**
     * Written only on change, so no storage write happens when the sync type is unchanged.
     */
    public void setSyncType(SaveMode value) {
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
            List fileList = this.getFileStore().getItems();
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



    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public boolean isStatusBarShown(Activity act, boolean check) {
        ViewMode help = getNotchMode(act);
        boolean clipMode = false;
        if ( help == ViewMode.FULL_HIDE ) {
            clipMode = true;
        } else if ( help == ViewMode.FULL_NOTCH ) {
            clipMode = false;
        } else if ( help == ViewMode.FULL_NOTCH_HIDE ) {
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

    public void setImagePlayPauseButton(ReaderAction value) {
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
            SyncManager.config.configured = false;
            return;
        }
        SyncManager.config.configured = value;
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
            String src = CacheManager.readCacheEntry(ctx, file);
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

            for ( BookEntry item2 : (List<BookEntry>) getFileStore().getItems() ) {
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
        backupConfig.imageCache = prefs.getBoolean("App", "Config.Backup.History", backupConfig.imageCache);

        return backupConfig.imageCache;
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

            BookEntry item = getLastHistoryEntry();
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
        backupConfig.networkCache = prefs.getBoolean("App", "Config.Backup.ImageView", backupConfig.networkCache);

        return backupConfig.networkCache;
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
        getImageConfig().ttsControlButton = prefs.getBoolean("ImageView", "TTS.control.button", getImageConfig().ttsControlButton);
        return getImageConfig().ttsControlButton;
    }

    public boolean isLinkMove() {
        return prefs.getBoolean("App", "Page.Move.Link", true);
    }

    public ImageFile getBackImageAlpha() {
        getTextConfig().alpha = ImageFile.parse(prefs.getString("TextView",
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

    public FontSource getFileSort() {
        getAppConfig().sortField = FontSource.fromString(prefs.getString("App", "View.File.Sort", getAppConfig().sortField.name()));

        return getAppConfig().sortField;
    }

    //////////////////////////////////////////////////////////
    // View
    //////////////////////////////////////////////////////////

    public void populateGroup(ViewGroup root, int resId) {
        updateGroupVisibility(root, resId, false);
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
                                if (help.handler.getLooper() != Looper.getMainLooper())
                                help.handler.getLooper().quit();
                            } catch (Exception e) {
                            }
                            help.handler = null;
                            handlers.remove(i);
                        }
                    } else if ( help.target == ColorMode.IMAGE ) {
                        if ( !ActivityTracker.isImageViewing() ) {
                            try {
                                if (help.handler.getLooper() != Looper.getMainLooper())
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
        backupConfig.diskCache = prefs.getBoolean("App", "Config.Backup.TextView", backupConfig.diskCache);

        return backupConfig.diskCache;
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

    public app.settings3.LayoutMode getHistoryDb() {
        getAppConfig().rotationMode = app.settings3.LayoutMode.parse(prefs.getString("App", "History.DB.Use", getAppConfig().rotationMode.name()));
        return getAppConfig().rotationMode;
    }

    public boolean isTouchReverse2() {
        return prefs.getBoolean("ImageView", "Touch.Reverse", false);
    }

    public NetworkDownLimit getDownLimit() {
        return NetworkDownLimit.parse(prefs.getString("App", "Network.Down.Limit", getAppConfig().selectionMode.name()));
    }

    public boolean isBackImageBw() {
        return prefs.getBoolean("TextView", "Color.Back.Image.BW", false);
    }

    public boolean isMoire() {
        return prefs.getBoolean("TextView", "Image.Quality.Moire", false);
    }

    public ViewDirection getRightView() {
        getTextConfig().pageLayout =  ViewDirection.parse(prefs.getString("TextView",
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
        getBookmarkCache().blur = prefs.getBoolean("TextView", "View.Effect.Blur", getBookmarkCache().blur);
        return getBookmarkCache().blur;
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
            PendingValueHolder.initBase(ctx);

            if ( favorites.isEmpty3() ) {
                closeViewer(ctx);
            }

            if ( entries.isEmpty() ) {
                restoreStoredEntries(ctx);
            }

            if ( pendingList.isEmpty() ) {
                refreshOpdsList(ctx);
            }

            if ( favorites.isEmpty3() ) {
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

            return CacheManager.loadRecord(context, defaultBook);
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
        getAppConfig().selectionMode = NetworkDownMode.parse(prefs.getString("App", "Network.Down.All", getAppConfig().selectionMode.name()));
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

        getBookmarkCache().blurMore = prefs.getBoolean("TextView", "View.Effect.Blur.More", getBookmarkCache().blurMore);
        return getBookmarkCache().blurMore;
    }

    public boolean isTitlePosition() {
        getAppConfig().titlePosAbove = prefs.getBoolean("App", "View.Title.Pos", getAppConfig().titlePosAbove);
        return getAppConfig().titlePosAbove;
    }

    /**
     * Sets up the base state, then saves the config and reloads the stored entries or the OPDS
     * list only when needed, before adding the favorite. Exceptions are swallowed, so a failure
     * simply leaves the favorites as they were.
     */
    public void loadList(Context context, String version, boolean loadFile, boolean loadEntries) {
        try {
            PendingValueHolder.initBase(context);

            if (getFileStore().isEmpty3()) {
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
        if (newval < 0 || getImageConfig().cutTop + newval > 90) {
            return;
        }

        getImageConfig().cutBottom = newval;
        prefs.putInt("ImageView", "Cut.Bottom", getImageConfig().cutBottom);
    }

    public void setVolumeDownKey(ReaderAction value) {
        getImageConfig().rightAction = value;
        prefs.putString("ImageView", "Key.Volume.Down", getImageConfig().rightAction.name());
    }

    /**
     * Clamped to the range 2000..3600000 ms (2 s to 1 h). If the clamped value equals the current
     * one, nothing is written.
     */
    public void setAutoScrollTime(int newint) {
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

            if (favorites.isEmpty3()) {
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
                updateKeepScreen(activity, decorView, wakeLock);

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
        getImageConfig().splitDirection = ViewDirection.parse(prefs.getString("ImageView", "View.Right", getImageConfig().splitDirection.name()));
        return getImageConfig().splitDirection;
    }

    public ImageStyle getBackImageMode() {
        getTextConfig().alignment = ImageStyle.parse(prefs.getString("TextView", "Color.Back.Image.Mode", getTextConfig().alignment.name()));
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

        getBookmarkCache().bold = prefs.getBoolean("TextView", "View.Effect.Bold", getBookmarkCache().bold);
        return getBookmarkCache().bold;
    }

    public boolean isTitleFontNarrow() {
        return prefs.getBoolean("App", "View.Title.FontNarrow", true);
    }

    public void readyAll(Context context) {
        try {
            getFileStore().clear2();

            saveFileStore(context);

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
            String fileName = getAppPath(context, ".file_ext_text");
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
        setBackupDeviceSavePassword(backupConfig.forceRefresh);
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
            long size = file.length();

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
                RemoteProfile entry = RemoteProfile.parse(volumeKeys.getValueAt(i));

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
        getAppConfig().navigationMode = QuickPathMode.parse(prefs.getString("App", "Option.QuickPath", getAppConfig().navigationMode.name()));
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

        getBookmarkCache().boldMore = prefs.getBoolean("TextView", "View.Effect.Bold.More", getBookmarkCache().boldMore);
        return getBookmarkCache().boldMore;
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
                    saveFileStore(context);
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
        updateGroupVisibility(rv, foregroundColor, true);

    }

    public boolean openCompressedFile(Context context, String link, boolean direct) {
        try {

            if (favorites.isEmpty3()) {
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
        getAppConfig().keepPolicy = FileFinishAction.parse(prefs.getString("App", "File.Finish", getAppConfig().keepPolicy.name()));
        return getAppConfig().keepPolicy;

    }

    public ListIndexMapper getTextKeyBack() {
        getTextConfig().closeAction = ListIndexMapper.parse(prefs.getString("TextView", "Key.Back", getTextConfig().closeAction.name()));
        return getTextConfig().closeAction;
    }

    public RubyMode getRubyType() {
        getTextConfig().autoMode = RubyMode.fromString(prefs.getString("TextView", "Ruby.Type", getTextConfig().autoMode.name()));
        return getTextConfig().autoMode;
    }

    public boolean isContrast() {
        getBookmarkCache().contrast = prefs.getBoolean("TextView", "View.Effect.Contrast", getBookmarkCache().contrast);
        return getBookmarkCache().contrast;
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

        if (getFileStore().isEmpty3()) {
            saveConfig(context);
        }

        if (entries.isEmpty()) {
            restoreStoredEntries(context);
        }

        if (pendingList.isEmpty()) {
            refreshOpdsList(context);
        }

        if (psName == null) {
            return filterFiles(context, getFileStore().getItems(), "", rescan);
        }

        return filterFiles(context, getFileStore().getItems(), psName, rescan);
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
        AppPrefs.showUnsupported = option;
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
        registerHandler(ColorMode.IMAGE, handler);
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
        if (getFileOpener().isEmpty3()) {
            return false;
        }

        try {
            return getFileOpener().removeMatchingLocked(context, url, isFile);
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



    //========================================================================================
    //
    // #begin region# ## 일반 ##
    //
    //========================================================================================

    /**
     * 정보 바 높이 얻기
     */
    public int getBarHeight(Activity activity) {
        // Any failure, a hidden info frame, or a title overlay gives a height of 0.
        try {
            if (loadTitleOverlay()) {
                return 0;
            }
            View view = activity.findViewById(R.id.view_fileinfo_frame);
            if (view == null) {
                return 0;
            }
            if (!ViewUtils.isVisible(view)) {
                return 0;
            }
            return view.getHeight();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 최신 파일 열기
     */
    public void openRecentFile(Context context, String path, boolean isReset, boolean isPassword, boolean isLastFile, boolean isFolderPriority) {
        if (path == null || path.isEmpty()) {
            return;
        }
        BookEntry bo = BookEntry.parse(path);
        if (bo == null) {
            return;
        }
        // Flag handling runs before the file list opens the path. A path that BookEntry cannot
        // parse is never opened.
        openFileWithFlags(context, path, isReset, isLastFile, false);

        if (isFolderPriority) {
            getFileList().markDirty();
        }
        // When the open succeeds, the list is invalidated a second time and a reload for the path
        // is requested, so tabs pick up the new current file.
        if (getFileList().addPath(context, path, true, isPassword, isLastFile, isFolderPriority, isFolderPriority)) {
            getFileList().markDirty();
            TabRefreshState.requestReloadForPath(context, path);
        }
    }

    /**
     * 리로드 요청
     */
    public boolean needsReload() {
        if (isLoaded()) {
            return true;
        }
        if (isBannerShowing()) {
            return true;
        }
        return busy;
    }

    /**
     * 루비사전 적용
     */
    public void applyRubyDic(Context context, KeyValueTable info) {
        sendFile(context, info, ".ruby_dic_name");
    }

    /**
     * 장치 백업파일 사용여부
     */
    public void setBackupDevice(boolean isUse) {
        backupConfig.metaCache = isUse;
        prefs.putBoolean("App", "Config.Backup.Device", isUse);
    }

    /**
     * 장치 백업 시 비밀번호 저장 여부
     */
    public void setBackupDeviceSavePassword(boolean isUse) {
        backupConfig.forceRefresh = isUse;
        prefs.putBoolean("App", "Config.Backup.Device.SavePW", isUse);
    }

    /**
     * 파일 리스트 구분선
     */
    public void setFileListSplit(FavFilter select) {
        getAppConfig().gridOrientation = select;
        prefs.putString("App", "File.List.Split", getAppConfig().gridOrientation.name());
    }

    /**
     * 폴더의 파일 개수 표시 방식
     */
    public void setFolderFileCount(DetailMode count) {
        prefs.putString("App", "File.List.Folder.FileCount", count.name());
    }

    /**
     * 여백 자르기
     */
    public void setCutSpace(boolean isCutSpace) {
        prefs.putBoolean("ImageView", "Cut.Space", isCutSpace);
    }

    /**
     * 위쪽 자르기 (아래쪽과 합쳐 90 이하)
     */
    public void setCutTop(int cutTop) {
        // A value is accepted only if it is non-negative and cutTop plus the current cutBottom is
        // at most 90. Out-of-range values are dropped silently and not clamped.
        if (cutTop >= 0 && getImageConfig().cutBottom + cutTop <= 90) {
            getImageConfig().cutTop = cutTop;
            prefs.putInt("ImageView", "Cut.Top", getImageConfig().cutTop);
        }
    }

    /**
     * 화면 항상켜기 설정
     */
    public void setKeepScreen(Context context, int keepScreenIndex) {
        // Index to minutes: 1→0, 2→5, 3→10, 4→20, 5→30, 6→60. Index 0 and unknown indexes leave 0.
        // Only the index is persisted; the minutes are not saved.
        getAppConfig().idleCount = keepScreenIndex;
        getAppConfig().lastOpenedTime = 0L;
        if (getAppConfig().idleCount == 0) // 사용 안함
        {
        } else {
            switch (getAppConfig().idleCount) {
                case 1:
                    getAppConfig().lastOpenedTime = 0L;
                    break;
                case 2:
                    getAppConfig().lastOpenedTime = 5L;
                    break;
                case 3:
                    getAppConfig().lastOpenedTime = 10L;
                    break;
                case 4:
                    getAppConfig().lastOpenedTime = 20L;
                    break;
                case 5:
                    getAppConfig().lastOpenedTime = 30L;
                    break;
                case 6:
                    getAppConfig().lastOpenedTime = 60L;
                    break;
            }
        }
        prefs.putInt("App", "KeepScreen", getAppConfig().idleCount);
    }

    /**
     * 화면에 표시할 최대 글줄 수
     */
    public void setButtonPageLine(int buttonPageLine) {
        // The value is clamped to 0..20, and storage is skipped when it is unchanged.
        if (buttonPageLine < 0) {
            buttonPageLine = 0;
        }
        if (buttonPageLine > 20) {
            buttonPageLine = 20;
        }
        if (getTextConfig().currentPage == buttonPageLine) {
            return;
        }
        getTextConfig().currentPage = buttonPageLine;
        prefs.putInt("TextView", "BT.button.page.line", getTextConfig().currentPage);
    }

    /**
     * 마지막 페이지 채우기
     */
    public void setPageLastFill(boolean isPageLastFill) {
        prefs.putBoolean("TextView", "Page.Last.Fill", isPageLastFill);
    }

    /**
     * 좌우 터치 방향 반대 설정
     */
    public void setTouchReverse2(boolean isReverse) {
        prefs.putBoolean("TextView", "Touch.Reverse", isReverse);
    }

    /**
     * 텍스트 터치 핸들러 설정
     */
    public void loadText(Handler handler) {
        registerHandler(ColorMode.TEXT, handler);
    }

    /**
     * 화면 켜짐 유지 상태 갱신
     */
    public void updateKeepScreen(Activity activity, View view, PowerManager.WakeLock lock) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing()) {
                return;
            }
            // 1초 이내 반복 호출은 무시
            if (lastKeepScreenTime > 0L && System.currentTimeMillis() - lastKeepScreenTime < 1000L) {
                return;
            }
            if (!ViewUtils.isActivityValid(activity)) {
                return;
            }
            if (activity.getWindow() == null) {
                return;
            }
            if (activity.getWindow().getDecorView() == null) {
                return;
            }
            // Access time is reset on every update that passes the throttle, before keep-screen is
            // checked.
            lastAccessTime = 0L;
            if (!isKeepScreenEnabled()) {
                getAppConfig().keepScreenCheckTime = 0L;
                return;
            }
            try {
                ActivityTracker.syncCounters();
                if (activity.isFinishing()) {
                    getAppConfig().keepScreenCheckTime = 0L;
                    return;
                }
            } catch (Exception ignored) {
            }
            lastKeepScreenTime = System.currentTimeMillis();
            int keepMode = getKeepScreen();
            long keepTime = getSyncIntervalMs();
            // In modes above 1 with a nonzero time, the next check is due 10 s later. The lock is
            // held for 3,600,000 ms (1 hour) when the time is 60,000 ms or less, and for the
            // configured time otherwise.
            if (keepMode > 1 && keepTime != 0L) {
                getAppConfig().keepScreenCheckTime = System.currentTimeMillis() + 10000L;
                acquireWakeLock(lock, keepTime <= 60000L ? 3600000L : keepTime);
                updateScreen(activity, view, true);
            } else {
                setScreenAwake(false);
                getAppConfig().keepScreenCheckTime = 0L;
                if (keepMode == 1) {
                    // In mode 1 a time of zero or less falls back to 900,000 ms (15 minutes).
                    acquireWakeLock(lock, keepTime <= 0L ? 900000L : keepTime);
                    updateScreen(activity, view, true);
                } else if (keepMode == 0) {
                    releaseWakeLock(lock);
                    updateScreen(activity, view, false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 화면 깨우기
     */
    public void wakeScreen(Activity activity, View view, PowerManager.WakeLock lock) {
        try {
            applyScreenLock(activity, true);
            setScreenAwake(true);
            // The platform screen-on call is limited to once every 5 seconds, but the keep-screen
            // update still runs on every wake.
            if (lastWakeTime == 0L || System.currentTimeMillis() - lastWakeTime > 5000L) {
                lastWakeTime = System.currentTimeMillis();
                ViewUtils.turnScreenOn(activity, true);
            }
            updateKeepScreen(activity, view, lock);
        } catch (Exception ignored) {
        }
    }

    /**
     * 북마크 갱신
     */
    public void updateBookmark(Context context, String path, boolean isUpdate) {
        // A read-only bookmark list is never modified. Only an existing entry is replaced, and the
        // new entry is parsed from the path.
        if (!getFileOpener().enabled) {
            return;
        }
        BookEntry bo = BookEntry.parse(path);
        if (bo == null) {
            return;
        }
        try {
            List<BookEntry> list = getFileOpener().getItems();
            int index = getFileOpener().indexOfPath(list, path, true);
            if (index >= 0 && index < list.size()) {
                list.set(index, bo);
                getFileOpener().replaceAll(list);
                getFileOpener().saveAll(context);
                TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 북마크 삭제
     */
    public boolean removeBookmark(Context context, String path, boolean isUpdate) {
        try {
            if (!getFileOpener().enabled) {
                return false;
            }
            return getFileOpener().removeByPathLocked(context, path, isUpdate);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 서재 제거
     */
    public boolean removeBookmarks(Context context, List<BookEntry> books, String path) {
        if (context == null || books == null) {
            return false;
        }
        boolean removed = false;
        boolean remainNoItems = false;
        try {
            // 파일경로 필터링
            path = StoragePaths.stripRootAlias(context, path).trim();
            if (path.isEmpty()) {
                return false;
            }
            BookEntry bo = BookEntry.parse(path);
            if (bo != null) {
                final String pathBookmark = bo.getPath();
                // This index of the last element is taken before any removal. remainNoItems is
                // therefore true only if the last removal in the backward loop hit that original
                // last index.
                final int sizeModified = books.size() - 1;

                // The loop runs backward so that books.remove(i) does not shift the indices still
                // to be visited.
                for (int i = books.size() - 1; i >= 0; i--) {
                    BookEntry f = books.get(i);
                    String boboFile = "";
                    if (f != null) {
                        boboFile = StoragePaths.stripRootAlias(context, f.getPath()).trim();
                    }

                    // 파일명이 없을 때
                    if (boboFile == null || boboFile.isEmpty()) {
                        remainNoItems = i == sizeModified;
                        books.remove(i);
                        removed = true;
                        continue;
                    }
                    if (boboFile.equalsIgnoreCase(pathBookmark)) {
                        remainNoItems = i == sizeModified; // 삭제할 게 마지막에 있다
                        books.remove(i);
                        removed = true;
                    }
                }
            }
            if (removed) {
                getFileList().markDirty();
            }

            // When the removed item was the last one, the cache is cleared and the backup-entry
            // replacement is skipped.
            if (remainNoItems) {
                clearCache(context);
                return removed;
            }

            BookEntry remainBook = null;
            try {
                // The replacement is attempted even when bo is null or nothing was removed. A
                // failure here does not change the result.
                remainBook = BookEntry.parse(getBackupText(context));
                replaceCachedBook(context, remainBook, bo);
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
            return false;
        }
        return removed;
    }

    /**
     * 디렉토리 캐시 정리 및 크기 구하기
     */
    public long trimCacheDir(Context context, String path, boolean isAutoDelete) {
        return CacheCleaner.trimDir(context, path, getCacheDurationMillis(getCacheTime()), getRemainingTime(), isAutoDelete, -1L);
    }

    /**
     * 캐시 디렉토리 정리 및 크기 구하기 (남길 시간 지정 없음)
     */
    public long calculateCacheSizeDefault(Context context, boolean isAutoDelete) {
        return calculateCacheSize(context, isAutoDelete, -1L);
    }

    /**
     * 캐시 디렉토리 정리 및 크기 구하기 (Glide 캐시 포함)
     *
     * @param isAutoDelete True - 만료된 파일 삭제
     * @param remainingNewestTime 남길 시간 (-1이면 무시)
     */
    public long calculateCacheSize(Context context, boolean isAutoDelete, long remainingNewestTime) {
        long cacheSize = CacheCleaner.trimAllCaches(context, getCacheDurationMillis(getCacheTime()), getRemainingTime(), isAutoDelete, remainingNewestTime);
        File fileCache;
        String strGlideDir;
        String strFilesUrl;
        String strDownUrl;
        try {
            fileCache = Glide.getPhotoCacheDir(context);
            if (fileCache != null) {
                strGlideDir = ViewUtils.normalizePath(fileCache.getAbsolutePath());
                strFilesUrl = ViewUtils.normalizePath(CachePaths.getTypeDir(context, StorageType.CACHE));
                strDownUrl = ViewUtils.normalizePath(CachePaths.getTypeDir(context, StorageType.FTP));
                // The Glide directory is trimmed separately only when it is neither the CACHE nor
                // the FTP type directory already trimmed above. Its size is not added to the
                // returned total.
                if (strGlideDir.equalsIgnoreCase(strFilesUrl) || strGlideDir.equalsIgnoreCase(strDownUrl)) {
                    // 이미 정리된 디렉토리는 제외한다.
                } else {
                    trimCacheDir(context, strGlideDir, true);
                }
            }
        } catch (Exception ignored) {
        }
        return cacheSize;
    }

    /**
     * 캐시 일자 얻기
     */
    public CleanupPeriod getCacheTime() {
        getAppConfig().cacheTime = CleanupPeriod.fromString(prefs.getString("App", "App.Cache.Time", getAppConfig().cacheTime.name()));
        return getAppConfig().cacheTime;
    }

    /**
     * 즐겨찾기 위치
     */
    public int getFavoritesIndex() {
        return fileGridSize(".Favorites");
    }

    /**
     * 기본 탭 위치
     */
    public int getDefaultTabIndex() {
        return 0;
    }

    /**
     * 즐겨찾기 카테고리 열기 방식
     */
    public FileList2 getFavoritesOpenType() {
        return FileList2.fromName(prefs.getString("App", "App.Favorites.Cate.Open.Type", FileList2.FAVOR_LIST.name()));
    }

    /**
     * 파일 목록 페이지 이동 표시
     */
    public boolean isPageNavigation() {
        return prefs.getBoolean("App", "File.List.Page.Navigation", false);
    }

    /**
     * 자동 자르기 사용여부
     */
    public boolean isAutoCropEnabled() {
        if (!isSelectable()) {
            return false;
        }
        return prefs.getBoolean("ImageView", "Cut.AutoCrop.Use", false);
    }

    /**
     * 자동 자르기 품질
     */
    public QualityLevel getAutoCropType() {
        // The stored quality is read first and then overridden. It becomes NONE when auto-crop is
        // off, and NONE becomes LEVEL_1 when auto-crop is on.
        getImageConfig().autoCropType = QualityLevel.fromName(prefs.getString("ImageView", "Cut.AutoCrop.Type", getImageConfig().autoCropType.name()));
        if (!isAutoCropEnabled()) {
            getImageConfig().autoCropType = QualityLevel.NONE;
        } else {
            if (getImageConfig().autoCropType == QualityLevel.NONE) {
                getImageConfig().autoCropType = QualityLevel.LEVEL_1;
            }
        }
        return getImageConfig().autoCropType;
    }

    /**
     * 자동 자르기 형태
     */
    public SplitType getAutoCropMode() {
        // This reads the same key as getAutoCropType but parses it as a SplitType, defaulting to
        // ALL.
        final String nameCut = prefs.getString("ImageView", "Cut.AutoCrop.Type", SplitType.ALL.name());
        return SplitType.fromName(nameCut);
    }

    /**
     * 밝게 효과
     */
    public boolean isBoldEffectImage() {
        // When inactive, this returns false without reading or updating the stored flag.
        if (!isActive()) {
            return false;
        }
        getViewSettings2().bold = prefs.getBoolean("ImageView", "View.Effect.Bold", getViewSettings2().bold);
        return getViewSettings2().bold;
    }

    /**
     * 많이 밝게 효과
     */
    public boolean isBoldMoreEffectImage() {
        if (!isActive()) {
            return false;
        }
        getViewSettings2().boldMore = prefs.getBoolean("ImageView", "View.Effect.Bold.More", getViewSettings2().boldMore);
        return getViewSettings2().boldMore;
    }

    /**
     * 어둡게 효과
     */
    public boolean isDarkEffectImage() {
        getViewSettings2().dark = prefs.getBoolean("ImageView", "View.Effect.Dark", getViewSettings2().dark);
        return getViewSettings2().dark;
    }

    /**
     * 대비 효과
     */
    public boolean isContrastEffectImage() {
        getViewSettings2().contrast = prefs.getBoolean("ImageView", "View.Effect.Contrast", getViewSettings2().contrast);
        return getViewSettings2().contrast;
    }

    /**
     * 페이지 애니메이션
     */
    public boolean isViewAnimation() {
        return prefs.getBoolean("ImageView", "View.Ani", false);
    }

    /**
     * 읽기 상태 얻기
     */
    public ReadStatus resolveReadState(Context context, BookEntry bookOriginal, BookEntry bookCached, boolean isCheckSomething) {
        if (bookOriginal == null) {
            return ReadStatus.NONE;
        }
        try {
            // With the check flag set, only the cached entry is judged. If it is null the result
            // is NONE, even when the original exists.
            if (isCheckSomething) {
                if (bookCached != null) {
                    return getReadStatus(context, bookCached);
                }
                return ReadStatus.NONE;
            }
            return this.resolveReadState2(context, bookOriginal, bookCached, false);
        } catch (Exception ignored) {
        }
        return ReadStatus.NONE;
    }

    /**
     * 파일의 읽기 상태 (마지막 파일, 다 읽음, 최근 1주일 내 읽음, 오래전 읽음)
     */
    public ReadStatus getReadStatus(Context context, BookEntry book) {
        if (book == null) {
            return ReadStatus.NONE;
        }
        // A path that matches the current file wins over read-done. After that, reads within
        // 604,800,000 ms (7 days) count as READ, and older ones count as READ_OLD.
        String pathLast = !getFileList().getCurrentPath().isEmpty() ? StoragePaths.stripRootAlias(context, getFileList().getCurrentPath()).toLowerCase() : "";
        if (StoragePaths.stripRootAlias(context, book.getPath()).toLowerCase().equalsIgnoreCase(pathLast)) {
            return ReadStatus.READ_LAST;
        }
        if (book.isReadDone()) {
            return ReadStatus.READ_DONE;
        }
        if (System.currentTimeMillis() - book.getLastReadTime() < 604800000L) {
            return ReadStatus.READ;
        }
        return ReadStatus.READ_OLD;
    }

    /**
     * 마지막으로 읽은 파일과 같은 위치인지 확인
     */
    public ReadStatus getLastReadState(Context context, BookEntry book) {
        if (book == null) {
            return ReadStatus.NONE;
        }
        if (!getFileList().getCurrentPath().isEmpty()) {
            // Both sides are compared as lower-case normalized folder paths. For an archive entry
            // the parent path is used, otherwise the entry's own path.
            String pathLast = ViewUtils.normalizePath(StoragePaths.stripRootAlias(context, ViewUtils.getParentPath(getFileList().getCurrentPath())).toLowerCase()).toLowerCase();
            String path = book.getPath();
            String pathStripped = StoragePaths.stripRootAlias(context, path);
            if (ViewUtils.normalizePath(book.isInArchive() ? StoragePaths.stripRootAlias(context, ViewUtils.getParentPath(path)).toLowerCase() : pathStripped).toLowerCase()
                    .equalsIgnoreCase(pathLast)) {
                return ReadStatus.READ_LAST;
            }
        }
        return ReadStatus.NONE;
    }

    /**
     * 한자 변환
     */
    public boolean isChangeHanja() {
        return prefs.getBoolean("TextView", "Change.Hanja", false);
    }

    /**
     * 일본식 한자 변환
     */
    public boolean isChangeJapan() {
        return prefs.getBoolean("TextView", "Change.Japan", false);
    }

    /**
     * 루비 제거
     */
    public boolean isChangeRuby() {
        return prefs.getBoolean("TextView", "Change.Ruby", true);
    }

    /**
     * 화면 방향
     */
    public int getTextScreenOrientation() {
        getTextConfig().screenOrientation = prefs.getInt("TextView", "Screen.Orientation", getTextConfig().screenOrientation);
        return getTextConfig().screenOrientation;
    }

    /**
     * 글자 간격 (-10 ~ 10)
     */
    public int getCharSpace() {
        getTextConfig().charSpace = prefs.getInt("TextView", "CharSpace", getTextConfig().charSpace);
        // Stored values outside -10..10 are clamped, and the clamped value is kept in memory but
        // not written back.
        if (getTextConfig().charSpace > 10) {
            getTextConfig().charSpace = 10;
        }
        if (getTextConfig().charSpace < -10) {
            getTextConfig().charSpace = -10;
        }
        return getTextConfig().charSpace;
    }

    /**
     * 길게 터치하여 글자 선택
     */
    public boolean isLongTouchSelectText() {
        getTextConfig().touchLongSelectText = prefs.getBoolean("TextView", "Touch.Long.SelectText", getTextConfig().touchLongSelectText);
        return getTextConfig().touchLongSelectText;
    }

    /**
     * 어둡게 효과
     */
    public boolean isDarkEffectText() {
        getBookmarkCache().dark = prefs.getBoolean("TextView", "View.Effect.Dark", getBookmarkCache().dark);
        return getBookmarkCache().dark;
    }

    /**
     * 많이 어둡게 효과
     */
    public boolean isDarkMoreEffectText() {
        getBookmarkCache().darkMore = prefs.getBoolean("TextView", "View.Effect.Dark.More", getBookmarkCache().darkMore);
        return getBookmarkCache().darkMore;
    }

    /**
     * Gamma 효과
     */
    public boolean isGammaEffectText() {
        getBookmarkCache().gamma = prefs.getBoolean("TextView", "View.Effect.Gamma", getBookmarkCache().gamma);
        return getBookmarkCache().gamma;
    }

    /**
     * 파일명 표시
     */
    public boolean isFileTitleShown() {
        getAppConfig().showMenu = prefs.getBoolean("App", "View.Title.File", getAppConfig().showMenu);
        return getAppConfig().showMenu;
    }

    /**
     * 배터리 표시
     */
    public boolean isBatteryShown() {
        getAppConfig().showBattery = prefs.getBoolean("App", "View.Title.Battery", getAppConfig().showBattery);
        return getAppConfig().showBattery;
    }

    /**
     * 모든 목록 다시 읽기
     */
    public void reloadAllLists(Context context) {
        // The list is invalidated and cleared, and the cache is dropped, before the lists are
        // rebuilt. Only then are the four tabs asked to refresh.
        try {
            getFileList().markDirty();
            getFileList().clear2();
            clearCache(context);
            loadFileList(context);
            TabRefreshState.setFlag(TabMenu.MENU_TAB_FILE, RefreshType.INVALIDATE);
            TabRefreshState.setFlag(TabMenu.MENU_TAB_HISTORY, RefreshType.RELOAD);
            TabRefreshState.setFlag(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);
            TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
        } catch (Exception ignored) {
        }
    }

    /**
     * 리더 모드 여부
     */
    public boolean isReaderMode(Context context) {
        return getAppMode() == ThreadPriority.READER;
    }

    /**
     * 설정된 앱 모드가 리더인지 여부
     */
    public boolean isReaderApp() {
        return getAppConfig().priority == ThreadPriority.READER;
    }

    /**
     * 문서 즉시 열기
     */
    public boolean openDocument(Context context, String path) {
        return importBook(context, path, true, false);
    }

    /**
     * 파일 열기 기록
     */
    public void openFileFromActivity(Activity activity, String name) {
        if (activity == null) {
            return;
        }
        if (name == null) {
            return;
        }
        try {
            saveLastFile(activity, name, -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * 설정 백업 - 기본사전
     */
    public void setBackupDic(boolean isUse) {
        backupConfig.indexCache = isUse;
        prefs.putBoolean("App", "Config.Backup.Dic", isUse);
    }

    /**
     * 파일 덮어쓰기
     */
    public void setFileOverwrite(OverwritePolicy overwrite) {
        getAppConfig().overwritePolicy = overwrite;
        prefs.putString("App", "File.Overwrite", getAppConfig().overwritePolicy.name());
    }

    /**
     * 이미지 변환 - 현재 페이지만 변환
     */
    public void setConvertCurPage(boolean isConvertPage) {
        prefs.putBoolean("ImageView", "FileConvert.Page.Cur", isConvertPage);
    }

    /**
     * 저장된 키 존재 여부
     */
    public boolean hasStoredKey(Context context, String path) {
        KeyValueStore store = new KeyValueStore();
        store.loadFromFile(context, getLastPosPath());
        return (store.indexOfKey(getStoreKey(path)) >= 0);
    }

    /**
     * 보상 포인트 사용 (부족하면 -1)
     */
    public long useRewardPoints(Context context, long amount) {
        try {
            // This returns -1 when isLoaded() is true, before any points are read.
            if (isLoaded()) {
                return -1L;
            }
            if (context == null) {
                return -1L;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("ezview.banner.user.reward", 0);
            if (sharedPreferences == null) {
                return -1L;
            }
            long point = sharedPreferences.getLong("point", 0L);
            // A use costs a fixed 1500 points. With fewer points an error toast is shown and -1 is
            // returned. On success the remaining balance is returned, so 2000 points leaves 500.
            if (point < 1500L) {
                MessageDispatcher.showLevelResource(context, LogLevel.ERROR, 2131822342);
                return -1L;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A null editor returns 0 rather than -1, and no points are deducted.
            if (editor == null) {
                return 0L;
            }
            long remain = point - 1500L;
            editor.putLong("point", remain);
            editor.apply();
            return remain;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    //========================================================================================
    //
    // #begin region# ## 설정 ##
    //
    //========================================================================================

    /**
     * 화면 켜짐 상태 적용
     */
    public void updateScreen(Activity activity, View titleView, boolean allowForNonTextViewer) {
        ViewUtils.applyKeepScreen(activity, titleView, allowForNonTextViewer, getSyncIntervalMs());
        applyScreenLock(activity, allowForNonTextViewer);
    }

    /**
     * 폰트 적용 - Galmuri
     */
    public void applyGalmuriFont(Context context, ArrangePreset preset, KeyValueTable info) {
        writeEasyviewEntry(context, ".text_galmuri", preset, info);
    }

    /**
     * 재생/일시정지 버튼 설정
     */
    public void setTextPlayPauseButton(ReaderAction button) {
        getTextConfig().defaultAction = button;
        prefs.putString("TextView", "BT.button.play_pause", getTextConfig().defaultAction.name());
    }

    /**
     * 이전 버튼 설정
     */
    public void setPrevButton2(ReaderAction button) {
        getTextConfig().pagePrevAction = button;
        prefs.putString("TextView", "BT.button.prev", getTextConfig().pagePrevAction.name());
    }

    /**
     * 페이지 이동 방식
     */
    public void setPageMove(TouchMode pageMove) {
        getTextConfig().direction = pageMove;
        prefs.putString("TextView", "Page.Move", getTextConfig().direction.name());
    }

    /**
     * 페이지 이동시, 줄단위로 이동
     */
    public void setPrevLine(boolean isPrevLine) {
        getTextConfig().underline = isPrevLine;
        prefs.putBoolean("TextView", "Page.PrevLine", getTextConfig().underline);
    }

    /**
     * 좌측 여백 자르기
     */
    public void setTrimLeft(boolean isTrimLeft) {
        prefs.putBoolean("TextView", "Trim.Left", isTrimLeft);
    }

    /**
     * 우측 여백 자르기
     */
    public void setTrimRight(boolean isTrimRight) {
        prefs.putBoolean("TextView", "Trim.Right", isTrimRight);
    }

    /**
     * 타이틀의 위치
     */
    public void setTitlePosition(boolean isAbove) {
        getAppConfig().titlePosAbove = isAbove;
        prefs.putBoolean("App", "View.Title.Pos", getAppConfig().titlePosAbove);
    }

    /**
     * 타이틀 폰트 폭 좁게
     */
    public void setTitleFontNarrow(boolean isNarrow) {
        prefs.putBoolean("App", "View.Title.FontNarrow", isNarrow);
    }

    /**
     * 화면 최근 파일 재열기
     */
    public void refreshRecent(Context context) {
        try {
            // The active time is updated only when the book opens. State is restored in either
            // case.
            if (openBook(context, getEzvcfgPath())) {
                lastActiveTime = System.currentTimeMillis();
            }
            getFileList().reload(context);
            isReaderMode(context);
        } catch (Exception ignored) {
        }
    }

    //========================================================================================
    //
    // #begin region# ## 파일 저장 ##
    //
    //========================================================================================

    /**
     * 목록에서 일치하는 파일 찾기
     */
    public BookEntry findBookmark(Context context, BookEntry boSelect, boolean isComparePath, boolean isThumb) {
        if (boSelect == null) {
            return null;
        }
        if (isFilePosNoSave()) {
            return null;
        }
        String filename = boSelect.getEntryName(false);
        if (isComparePath) {
            filename = boSelect.getFullName(true);
        }
        // The file-list lock is held for the whole search and released in the finally block on
        // every return path. The lock can be null, so unlock runs only when one was returned.
        Lock lockFileList = getFileList().lock();
        try {
            if (filename != null
                    && !filename.isEmpty()
                    && FileType.typeOfViewable(filename) == FileType.IMAGE) {
                // A viewable image name is only ever matched by exact path when isComparePath is
                // set. Otherwise it returns null at once and never reaches the bookmark or
                // thumbnail checks.
                if (isComparePath) {
                    // 완전히 같은 경우를 검색한다.
                    final int jmpOffsetFind = getFileList().indexOfPath(context, boSelect.getPath());
                    if (jmpOffsetFind >= 0) {
                        BookEntry boCached = getCachedBook(jmpOffsetFind);
                        if (boCached != null) {
                            return this.findSameFile(context, boSelect, boCached, isComparePath);
                        }
                    }
                }
                return null;
            }

            // 북마크 전용 패스 체크
            if (ViewUtils.startsWithPath(boSelect.getFullName(true), StoragePaths.getFilesDirPath(context))) {
                if (filename != null && !filename.isEmpty() && !ViewUtils.startsWithPath(filename, StoragePaths.getFilesDirPath(context))) {
                    return null;
                }
            }

            // 경로 정리
            boSelect.setPathPart(0, StoragePaths.stripRootAlias(context, boSelect.getPath()));

            String boID = boSelect.getPath();
            int pos = getFileList().indexOfPath(context, boSelect.getPath());
            if (pos >= 0) {
                BookEntry bo = getCachedBook(pos);
                if (bo != null) {
                    // Only entries whose position is above -309999 count as a saved match; entries
                    // at or below that value are treated as if no match were found and fall
                    // through to the thumbnail search.
                    if (bo.pageFloor > -309999L) {
                        return bo;
                    }
                }
            }
            // 리스트에 값이 없다.
            if (!isThumb) {
                return null;
            }
            String fileThumb = boSelect.getThumbnail();
            // A missing thumbnail is derived from the absolute path and stored back on the entry.
            // A null result becomes "", which ends the search.
            if (fileThumb.isEmpty() == true) {
                fileThumb = ViewUtils.getThumbnailPath(context, StoragePaths.resolveAbsolute(context, boID));
                if (fileThumb == null) {
                    fileThumb = "";
                }
                boSelect.setThumbnail(fileThumb);
            }
            if (fileThumb.isEmpty()) {
                // 그래도 없으면 찾을 수 없다.
                return null;
            }
            return getFileList().getItemBySeed(context, fileThumb);
        } finally {
            if (lockFileList != null) {
                getFileList().unlock(lockFileList);
            }
        }
    }

    /**
     * 압축/문서 내부 이미지를 제외한 경로가 같은 파일인지 확인
     */
    public BookEntry findSameFile(Context context, BookEntry boSelect, BookEntry boCached, boolean isComparePath) {
        if (boSelect == null) {
            return null;
        }
        if (boCached == null) {
            return null;
        }
        // The cached entry is copied, so removing the last part from its path list leaves the
        // entry that is returned unchanged.
        BookEntry boCopy = new BookEntry(boCached);
        List<String> parts = boSelect.getPathParts();
        List<String> partsCached = boCopy.getPathParts();
        // 압축/문서 안의 이미지 항목은 비교에서 뺀다.
        if (parts.size() >= 2) {
            FileType typeParent = FileType.typeOfName(parts.get(parts.size() - 2));
            FileType typeLast = FileType.typeOfName(parts.get(parts.size() - 1));
            // Both sides drop their last path part when the parent is ZIP, EPUB, PDF or TIFF and
            // the last part is an image. For a PDF or TIFF parent the last part is dropped
            // whatever its type. This lets a page inside the same archive or document match the
            // entry.
            if ((typeParent == FileType.ZIP || typeParent == FileType.EPUB || typeParent == FileType.PDF || typeParent == FileType.TIFF)
                    && (typeLast == FileType.IMAGE || typeParent == FileType.PDF || typeParent == FileType.TIFF)) {
                parts.remove(parts.size() - 1);
            }
        }
        if (partsCached.size() >= 2) {
            FileType typeParent = FileType.typeOfName(partsCached.get(partsCached.size() - 2));
            FileType typeLast = FileType.typeOfName(partsCached.get(partsCached.size() - 1));
            if ((typeParent == FileType.ZIP || typeParent == FileType.EPUB || typeParent == FileType.PDF || typeParent == FileType.TIFF)
                    && (typeLast == FileType.IMAGE || typeParent == FileType.PDF || typeParent == FileType.TIFF)) {
                partsCached.remove(partsCached.size() - 1);
            }
        }
        // The selected path must have no more parts than the cached one. The comparison then works
        // on the list's toString text, cut to the tab-joined length of the shorter side. For
        // example, parts [a, b] join to "a\tb\t", which is 4 characters, so the first 4 characters
        // of "[a, b]" and of the cached text are compared without regard to case.
        if (parts.size() <= partsCached.size()) {
            StringBuilder builder = new StringBuilder();
            StringBuilder builderCached = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                builder.append(parts.get(i));
                builder.append('\t');
            }
            for (int i = 0; i < partsCached.size(); i++) {
                builderCached.append(partsCached.get(i));
                builderCached.append('\t');
            }
            if (builder.length() <= builderCached.length()) {
                int length = builder.length();
                try {
                    String text = parts.toString();
                    String textCached = partsCached.toString();
                    if (length > text.length()) {
                        length = text.length();
                    }
                    // The length is clamped to both texts so that neither substring runs past its
                    // end.
                    if (length > textCached.length()) {
                        length = textCached.length();
                    }
                    String prefix = ViewUtils.safeSubstring(text, 0, length);
                    String prefixCached = ViewUtils.safeSubstring(textCached, 0, length);
                    if (prefix.equalsIgnoreCase(prefixCached)) {
                        return boCached;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }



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
        getBookmarkCache().gray = prefs.getBoolean("TextView", "View.Effect.Gray", getBookmarkCache().gray);
        return getBookmarkCache().gray;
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
        ItemViewHelper.capitalMode = isCapital();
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
            fullEntry = CacheManager.loadRecord(context, entry);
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
            // The folder is trimmed with its flag set to true before the message is built, so the
            // reported byte count is what this call removed.
            long totalBytes = trimCacheDir(activity, resolved, true);
            String text = ViewUtils.formatSize(totalBytes) + " of cache files deleted.";
            MessageDispatcher.showLevelText(ContextHolder.contextOf(activity), LogLevel.SYSTEM, text);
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
        return MemoryTier.parse(raw);
    }

    public boolean isDarkEffect() {
        getViewSettings2().darkMore = prefs.getBoolean("ImageView", "View.Effect.Dark.More", getViewSettings2().darkMore);
        return getViewSettings2().darkMore;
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
        getBookmarkCache().invert = prefs.getBoolean("TextView", "View.Effect.Invert", getBookmarkCache().invert);
        return getBookmarkCache().invert;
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
            getFileList().persistAll(context);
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
                saveHistory(context);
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
                    new FileValidator(context, absPath).exists();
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
        getAppConfig().keepScreenShowLocked = locked;
        prefs.putBoolean("App", "KeepScreen.ShowLocked", getAppConfig().keepScreenShowLocked);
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
        getAppConfig().showBattery = enabled;
        prefs.putBoolean("App", "View.Title.Battery", getAppConfig().showBattery);
    }

    public void acquireWakeLock(PowerManager.WakeLock lock, long timeout) {
        // When timed wake locks are disabled, an acquire request releases the lock instead.
        if (isKeepScreenEnabled()) {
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

    public ReadStatus getReadState(Context context, String path) {
        // A null path throws here, before the try block.
        path = path.trim();
        if (path.isEmpty()) {
            return ReadStatus.NONE;
        }
        try {
            BookEntry item = BookEntry.parse(path);
            if (item == null) {
                return ReadStatus.NONE;
            }
            String key = item.getFirstSegment();
            String lookupKey = ViewUtils.toHashKey(key);
            String localPath = RemoteFileCache.resolveLocalPath(context, lookupKey, false);
            String cacheKey = ViewUtils.normalizePath(localPath);
            long now = System.currentTimeMillis();
            String fullPath = CacheManager.readCacheEntry(context, cacheKey);
            // A null or empty cache value means the book was never recorded, which is distinct
            // from being read long ago.
            if (fullPath == null || fullPath.isEmpty()) {
                return ReadStatus.NONE;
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
                return ReadStatus.READ;
            }
            return ReadStatus.READ_OLD;
        } catch (Exception ignored) {
        }
        return ReadStatus.NONE;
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
        getViewSettings2().gamma = prefs.getBoolean("ImageView", "View.Effect.Gamma", getViewSettings2().gamma);
        return getViewSettings2().gamma;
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
        getBookmarkCache().sepia = prefs.getBoolean("TextView", "View.Effect.Sepia", getBookmarkCache().sepia);
        return getBookmarkCache().sepia;
    }

    public boolean isTitleTime() {
        getAppConfig().showSearch = prefs.getBoolean("App", "View.Title.Time", getAppConfig().showSearch);
        return getAppConfig().showSearch;
    }

    public BookEntry resolveBook2(Context context, BookEntry item) {
        return resolveBookState(context, item, false);
    }

    public ReadStatus resolveReadState2(Context context, BookEntry item, BookEntry cached, boolean allowProbe) {
        if (item == null) {
            return ReadStatus.NONE;
        }

        try {
            // A cached record takes precedence. Probing by path is used only without one.
            if (cached != null) {
                return getLastReadState(context, cached);
            }

            String path = item.getFirstSegment();
            return resolveType(context, path, allowProbe);
        } catch (Exception ignored) {
        }
        return ReadStatus.NONE;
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

        saveOpdsServers(context, pendingList);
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
        trimList(getFileList().getItems(), historySize);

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
        getBookmarkCache().blur = blur;
        prefs.putBoolean("TextView", "View.Effect.Blur", getBookmarkCache().blur);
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
            store.setFileName(ViewUtils.joinPath(baseDir, ViewUtils.getFileName(getEzvcfgPath())));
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

    public ReadStatus getReadStateByName(Context context, String path, boolean current) {
        // Same as above: a null path throws before the try block.
        path = path.trim();
        if (path.isEmpty()) {
            return ReadStatus.NONE;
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
                    return ReadStatus.READ_LAST;
                }
            }
            long now = System.currentTimeMillis();
            // The newest history entry is skipped
            for (int i = getFileList().getItems().size() - 2; i >= 0; i--) {
                BookEntry item = (BookEntry) getFileList().getItems().get(i);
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
                        return ReadStatus.READ;
                    }
                    return ReadStatus.READ_OLD;
                }
            }
        } catch (Exception ignored) {
        }
        return ReadStatus.NONE;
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
                // entry is still cleared and removed. Android refuses to quit the main looper (it
                // throws); only another looper is quit.
                if (record.handler.getLooper() != Looper.getMainLooper())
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
        getViewSettings2().gray = prefs.getBoolean("ImageView", "View.Effect.Gray", getViewSettings2().gray);
        return getViewSettings2().gray;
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
        getBookmarkCache().sharp = prefs.getBoolean("TextView", "View.Effect.Sharp", getBookmarkCache().sharp);
        return getBookmarkCache().sharp;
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
        ThemeMode theme = ThemeMode.fromName(getCurrentThemeName(context));
        ThemeMode light = ThemeMode.LIGHT;
        // A non-light theme still counts as a light background in READER mode.
        if (theme == light) {
            return true;
        }
        ThreadPriority mode = getAppMode();
        return mode == ThreadPriority.READER;
    }

    public void saveImageSplitMode(Context context, List list) {
        try {
            String fileName = getAppPath(context, ".image_split_mode");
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
        getBookmarkCache().blurMore = enabled;
        prefs.putBoolean("TextView", "View.Effect.Blur.More", getBookmarkCache().blurMore);
    }

    public void setTitlePage(boolean show) {
        getAppConfig().showNavButtons = show;
        prefs.putBoolean("App", "View.Title.Page", getAppConfig().showNavButtons);
    }

    public void closeViewer(Context context) {
        // Only an empty list takes the bookmark file, as the other callers check: every settings
        // reload runs this, and the file merged into a loaded list would double each entry.
        if (!getFileOpener().isEmpty3()) return;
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
        getImageConfig().viewType = AutoScrollType.parse(raw);
        return getImageConfig().viewType;
    }

    public boolean isInvertImage() {
        // An inactive viewer reports false here too, and the preference is not read.
        if (!isActive()) {
            return false;
        }
        getViewSettings2().invert = prefs.getBoolean("ImageView", "View.Effect.Invert", getViewSettings2().invert);
        return getViewSettings2().invert;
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

    public IconSize getEpubImageSize() {
        String raw = prefs.getString("TextView", "View.Epub.Image.Size", IconSize.LARGE.name());
        return IconSize.fromString(raw);
    }

    public ScrollMode getPageMoveScroll() {
        String raw = prefs.getString("TextView", "Page.Move.Scroll", getTextConfig().scrollMode.name());

        getTextConfig().scrollMode = ScrollMode.fromString(raw);
        return getTextConfig().scrollMode;
    }

    public boolean isTextArt() {
        getBookmarkCache().textArt = prefs.getBoolean("TextView", "View.Effect.TextArt", getBookmarkCache().textArt);
        return getBookmarkCache().textArt;
    }

    public boolean isTitleMargin() {
        getAppConfig().autoCrop = prefs.getBoolean("App", "View.Title.Margin", getAppConfig().autoCrop);
        return getAppConfig().autoCrop;
    }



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
        return getFileList().reload(context);
    }

    /**
     * An empty ezvcfg path falls back to the store's default path. Session restore and the
     * first-run check run even if loading failed; the returned flag reports only the load.
     */
    public boolean loadConfig(Context context) {
        String ezvcfgPath = getEzvcfgPath();
        String configPath = ezvcfgPath.isEmpty() ? this.prefs.getFileName() : ezvcfgPath;
        boolean loaded = this.prefs.loadFromFile(context, configPath);
        restoreSession(context, this.prefs, false, new CacheOptions(true));
        checkFirstRun(context);
        app.catalog.CacheManager.setTimeout(getRemainingTime());
        this.prefs.getInt("App", "Config.Access.File", 0);
        return loaded;
    }

    public void refreshFavoritesTab(Context context) {
        getFileStore().importCategories(context);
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
                getFileList().reload(context);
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
                    int findIndexOfFile = getFileList().indexOfPath(context, bookEntry.getFirstSegment());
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
            if (ViewUtils.isUnderPath(bookEntry.getPath(true), StoragePaths.getFilesDirPath(context)) && lastName != null && !lastName.isEmpty() && !ViewUtils.isUnderPath(lastName, StoragePaths.getFilesDirPath(context))) {
                return null;
            }
            bookEntry.getFirstSegment();
            int findIndexOfFile2 = getFileList().indexOfPath(context, bookEntry.getFirstSegment());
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
            bookEntry2 = CacheManager.loadRecord(context, bookEntry);
        }
        // The result gets the same stripped first segment as the caller's entry, so the two
        // compare on equal paths.
        if (bookEntry2 != null) {
            bookEntry2.setSegment(0, stripRootAlias);
        }
        return bookEntry2;
    }

    protected void clearCache(Context context) {
        getFileList().clearLastFile(context);
    }

    public boolean replaceCachedBook(Context context, BookEntry bookEntry, BookEntry bookEntry2) {
        return getFileList().clearIfSame(context, bookEntry, bookEntry2);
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
                        addOrUpdateEntry(context, parse, false);
                    }
                }
            }
            StoragePaths.registerUsbAliases(context);
        } catch (Exception unused) {
        }
    }

    public DetailMode loadFileCountMode() {
        return DetailMode.parse(this.prefs.getString("App", "File.List.Folder.FileCount", DetailMode.DETAIL.name()));
    }

    public void setFileSortType(SortField sortField) {
        getAppConfig().sortBy = sortField;
        this.prefs.putString("App", "File.Sort.Type", getAppConfig().sortBy.name());
    }

    public void setFileSortReverse(boolean z) {
        this.prefs.putBoolean("App", "File.Sort.Reverse", z);
    }

    public FavFilter loadListSplitMode() {
        getAppConfig().gridOrientation = FavFilter.parse(this.prefs.getString("App", "File.List.Split", getAppConfig().gridOrientation.name()));
        return getAppConfig().gridOrientation;
    }

    public void setFilterExclude(boolean z) {
        this.prefs.putBoolean("App", "View.File.Filter.Exclude", z);
    }

    public CaseMode loadFileNameType() {
        getAppConfig().decorationMode = CaseMode.fromString(this.prefs.getString("App", "File.Name.Type", getAppConfig().decorationMode.name()));
        // Sets a static flag from isCapital() after the mode is reloaded; every list item reads
        // this one shared value.
        ItemViewHelper.capitalMode = isCapital();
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

    public void setFileStartup(ConfirmMode startupMode) {
        getAppConfig().confirmMode = startupMode;
        this.prefs.putString("App", "File.Startup", getAppConfig().confirmMode.name());
    }

    public ViewSettings loadScreenOrientation() {
        getAppConfig().sizeMode = ViewSettings.parse(this.prefs.getString("App", "Screen.Orientation", getAppConfig().sizeMode.name()));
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
        getAppConfig().titleOverlay = this.prefs.getBoolean("App", "View.Title.Overlay", getAppConfig().titleOverlay);
        return getAppConfig().titleOverlay;
    }

    public boolean loadEpubListInfo() {
        boolean showDate = getAppConfig().showDate;
        // The SMALL theme forces the default to false, but a stored value still wins if present.
        boolean defaultValue = getAppConfig().theme == FontSize.SMALL ? false : showDate;
        getAppConfig().showDate = this.prefs.getBoolean("App", "File.List.Info.Epub", defaultValue);
        return getAppConfig().showDate;
    }

    public boolean loadBookIntoCache(Context context, BookEntry bookEntry, boolean z, boolean z2, boolean z3) {
        return getFileList().setLastFile(context, bookEntry, z, z2, z3);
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
            if (getFileOpener().isEmpty3()) {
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
                List list = getFileOpener().getItems();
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
                    getFileOpener().save(context, list);
                    getFileOpener().replaceAll(list);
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
        boolean defaultValue = !isVersionCheckPassed() ? false : showIndex;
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
        getBookmarkCache().bold = z;
        this.prefs.putBoolean("TextView", "View.Effect.Bold", getBookmarkCache().bold);
    }

    public void setBoldMoreEffect(boolean z) {
        getBookmarkCache().boldMore = z;
        this.prefs.putBoolean("TextView", "View.Effect.Bold.More", getBookmarkCache().boldMore);
    }

    public void setContrastEffect(boolean z) {
        getBookmarkCache().contrast = z;
        this.prefs.putBoolean("TextView", "View.Effect.Contrast", getBookmarkCache().contrast);
    }

    public void setDarkEffect2(boolean z) {
        getBookmarkCache().dark = z;
        this.prefs.putBoolean("TextView", "View.Effect.Dark", getBookmarkCache().dark);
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
        return getViewSettings2().sepia = this.prefs.getBoolean("ImageView", "View.Effect.Sepia", getViewSettings2().sepia);
    }

    public boolean loadSharpEffect() {
        // Returns false without reading when not active, and sharp is left unchanged.
        if (isActive()) {
            return getViewSettings2().sharp = this.prefs.getBoolean("ImageView", "View.Effect.Sharp", getViewSettings2().sharp);
        }
        return false;
    }

    public boolean loadTextArt() {
        return getViewSettings2().textArt = this.prefs.getBoolean("ImageView", "View.Effect.TextArt", getViewSettings2().textArt);
    }

    public boolean loadTextArtMore() {
        getBookmarkCache().textArtMore = this.prefs.getBoolean("TextView", "View.Effect.TextArt.More", getBookmarkCache().textArtMore);
        return getBookmarkCache().textArtMore;
    }

    public boolean loadTextArtLow() {
        getBookmarkCache().textArtLow = this.prefs.getBoolean("TextView", "View.Effect.TextArt.Low", getBookmarkCache().textArtLow);
        return getBookmarkCache().textArtLow;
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
                        i = (int) ViewUtils.getDimenPx(activity, R.dimen.icon_margin);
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
                    adjustTextSize(textView6, textView10);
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
            populateEntries(context, keyValueTable2, joinKey(str, arrangePreset));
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
                    populateEntries(context, keyValueTable2, joinKey(str, ArrangePreset.DEFAULT));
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



    /**
     * Getters of this form reread the preference on every call, using the cached field as the
     * default, and write the result back into the cached config. The in-memory value and the
     * stored value therefore agree after any read.
     */
    public boolean isTextArtLow() {
        getViewSettings2().textArtLow = prefs.getBoolean("ImageView", "View.Effect.TextArt.Low", getViewSettings2().textArtLow);
        return getViewSettings2().textArtLow;
    }

    public ClearScope getFileListToolbar() {
        getAppConfig().sortScope = ClearScope.fromString(prefs.getString("App", "File.List.Toolbar", getAppConfig().sortScope.name()));
        return getAppConfig().sortScope;
    }

    public boolean isEpubAutoScroll() {
        return prefs.getBoolean("TextView", "View.Epub.AutoScroll.All", false);
    }

    public int getTtsDelayTime() {
        getTextConfig().ttsDelayTime = prefs.getInt("TextView", "TTS.Delay.Time", getTextConfig().ttsDelayTime);
        return getTextConfig().ttsDelayTime;
    }

    public ReaderAction getKeyVolumeUp() {
        getTextConfig().volumeUpKey = ReaderAction.fromString(prefs.getString("TextView", "Key.Volume.Up", getTextConfig().volumeUpKey.name()));
        return getTextConfig().volumeUpKey;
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
        List refreshed = filterFiles(context, getFileList().getItems(), "", refresh);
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
                    } else if (checkMissing && !SafFileUtils.exists2(context, entry.getFirstSegment())) {
                        refreshed.remove(i);
                        getFileList().markDirty();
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
                setPriority(ThreadPriority.HIGH);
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
        getBookmarkCache().darkMore = bl;
        prefs.putBoolean("TextView", "View.Effect.Dark.More", getBookmarkCache().darkMore);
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
            String fullPath = getAppPath(context, ".ftp_opds");
            List<String> lines = SafFileUtils.readLinesEncoded(context, fullPath, TextEncoding.ttUTF8);
            // A missing, unreadable or empty file yields an empty list, never null.
            if (lines == null || lines.isEmpty()) {
                return entries;
            }
            for (String line : lines) {
                DictionaryEntry entry = DictionaryEntry.parseServer(line);
                if (entry == null) continue;
                if (indexOfIgnoreCase(entries, entry.getIdentifier()) >= 0) continue;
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
     * Removal is keyed by the profile name. A null profile or an error reports false.
     */
    public boolean removeEntry(Context context, RemoteProfile remoteProfile) {
        String string;
        if (remoteProfile == null) {
            return false;
        }
        try {
            string = remoteProfile.getName();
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
        getAppConfig().animateTransition = prefs.getBoolean("App", "File.List.Date.File", getAppConfig().animateTransition);
        return getAppConfig().animateTransition;
    }

    public boolean isEpubTtsAll() {
        return prefs.getBoolean("TextView", "View.Epub.TTS.All", true);
    }

    public ArrangePreset getTtsDicPreset() {
        return ArrangePreset.fromString(prefs.getString("App", "TTS.dic.preset", ArrangePreset.DEFAULT.name()));
    }

    public boolean isWordWrapNatural() {
        return prefs.getBoolean("TextView", "WordWrap.Natural", true);
    }

    public CpuTier getSplitLevel() {
        return CpuTier.parse(prefs.getString("App", "Split.Level", CpuTier.NORMAL.name()));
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
        getImageConfig().zoomStep = n;
        prefs.putInt("ImageView", "Page.Move.Margin", getImageConfig().zoomStep);
    }

    public void setOptionButtonPosition(Corner corner) {
        getAppConfig().overlayCorner = corner;
        prefs.putString("App", "Option.Button.Position", getAppConfig().overlayCorner.name());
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
        getBookmarkCache().gamma = bl;
        prefs.putBoolean("TextView", "View.Effect.Gamma", getBookmarkCache().gamma);
    }

    public void setTitleShow(boolean bl) {
        getAppConfig().showBookmarks = bl;
        prefs.putBoolean("App", "View.Title.Show", getAppConfig().showBookmarks);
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
                if (remoteProfile.getName().equals(string)) {
                    entries.remove(n);
                    break;
                }
            }
            StoragePaths.getVolumeKeys().removeKey(string);
            // The trailing slash makes this a folder-prefix match. With "abc", a path under
            // "abcd/..." does not start with "abc/" and is kept.
            String string2 = string + "/";
            for (n = getFileStore().count() - 1; n >= 0; --n) {
                BookEntry bookEntry = getFileStore().getItem(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                getFileStore().removeAt(n);
                bl = true;
            }
            for (n = getFileList().count() - 1; n >= 0; --n) {
                BookEntry bookEntry = getFileList().getItem(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                getFileList().removeAt(n);
                bl = true;
            }
            for (n = this.favorites.count() - 1; n >= 0; --n) {
                BookEntry bookEntry = this.favorites.getItem(n);
                if (bookEntry == null) continue;
                bl2 = StoragePaths.stripRootAlias(context, bookEntry.getFirstSegment()).startsWith(string2);
                if (!bl2) continue;
                this.favorites.removeAt(n);
                bl = true;
            }
            // Rebuilds the folder's local cache path the same way, with a trailing slash, before
            // trimming the cache (the true flag) and deleting the directory if it exists.
            String string3 = StoragePaths.ftpRoot + string + "/";
            trimCacheDir(context, string3, true);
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
        getImageConfig().dividerColor = BackColorMode.parse(prefs.getString("ImageView", "Color.Back.Mode", getImageConfig().dividerColor.name()));
        return getImageConfig().dividerColor;
    }

    public boolean isEffectToon() {
        getViewSettings2().toon = prefs.getBoolean("ImageView", "View.Effect.Toon", getViewSettings2().toon);
        return getViewSettings2().toon;
    }

    public boolean isFilePath() {
        return prefs.getBoolean("App", "File.List.FilePath", getAppConfig().fileListFilePath);
    }

    public boolean isEpubTtsAutoPlay() {
        return prefs.getBoolean("TextView", "View.Epub.TTS.AutoPlay", false);
    }

    public boolean isTtsDicRegex() {
        return prefs.getBoolean("App", "TTS.dic.regex", false);
    }

    public SelectionUnit getWordWrapType() {
        return SelectionUnit.parse(prefs.getString("TextView", "WordWrap.Type", SelectionUnit.CHAR.name()));
    }

    public boolean isBtDetect() {
        getAppConfig().wrapAround = prefs.getBoolean("App", "BT.connection.detect", getAppConfig().wrapAround);
        return getAppConfig().wrapAround;
    }

    /**
     * The name is trimmed first, and a blank name returns NONE without a lookup. A null name
     * throws. When autoSave is set and nothing is found by name, a second lookup through
     * getReadState is tried.
     */
    public ReadStatus resolveType(Context context, String requestedName, boolean autoSave) {
        String normalizedName = requestedName.trim();
        if (normalizedName.isEmpty()) {
            return ReadStatus.NONE;
        } else {
            ReadStatus resolved = getReadStateByName(context, normalizedName, false);
            if (autoSave && resolved == ReadStatus.NONE) {
                resolved = getReadState(context, normalizedName);
            }

            return resolved;
        }
    }

    public KeyValueTable createEasyviewEntry(Context context, String string) {
        return populateEntries(context, new KeyValueTable(), "easyview" + string);
    }

    public boolean containsEntry(Context context, String string) {
        return (getFileList().indexOfPath(context, string) >= 0);
    }

    public void setCacheTime(CleanupPeriod period) {
        getAppConfig().cacheTime = period;
        prefs.putString("App", "App.Cache.Time", getAppConfig().cacheTime.name());
    }

    public void setFilterText(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Ext.Text", bl);
    }

    public void setMarginType(ViewOption.ScaleUnit value) {
        getImageConfig().zoomUnit = value;
        prefs.putInt("ImageView", "Page.Move.Margin.Type", getImageConfig().zoomUnit.getCode());
    }

    public void setOptionButtonAlpha(int n) {
        getAppConfig().autoSpeed = n;
        prefs.putInt("App", "Option.Button.Alpha", getAppConfig().autoSpeed);
    }

    public void setEpubFontColor(boolean bl) {
        prefs.putBoolean("TextView", "View.Epub.Font.Color", bl);
    }

    public void setTouchLongSelect(boolean bl) {
        getTextConfig().touchLongSelectText = bl;
        prefs.putBoolean("TextView", "Touch.Long.SelectText", getTextConfig().touchLongSelectText);
    }

    public void setEffectGray(boolean bl) {
        getBookmarkCache().gray = bl;
        prefs.putBoolean("TextView", "View.Effect.Gray", getBookmarkCache().gray);
    }

    public void setTitleTime24(boolean bl) {
        prefs.putBoolean("App", "View.Title.Time24", bl);
    }

    public boolean tryOpenFile(Context context, String string) {
        return savePreferencesFile(context, string, true);
    }

    public String getBmkPath() {
        return getSystemFile(".bmk");
    }

    public boolean isSortFirst() {
        return prefs.getBoolean("App", "File.Sort.First", false);
    }

    public ListIndexMapper getKeyBack2() {
        getImageConfig().closeMode = ListIndexMapper.parse(prefs.getString("ImageView", "Key.Back", getImageConfig().closeMode.name()));
        return getImageConfig().closeMode;
    }

    public boolean isMirrorHorz() {
        return prefs.getBoolean("ImageView", "View.Mirror.Horz", false);
    }

    public boolean isListProgress() {
        getAppConfig().doubleTapZoom = prefs.getBoolean("App", "File.List.Progress", getAppConfig().doubleTapZoom);
        return getAppConfig().doubleTapZoom;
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
        getAppConfig().dimScreen = prefs.getBoolean("App", "BT.connection.wait", getAppConfig().dimScreen);
        return getAppConfig().dimScreen;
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
        getAppConfig().inputMode = triggerType;
        prefs.putString("App", "Option.View.RunType", getAppConfig().inputMode.name());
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
        if (getTextConfig().maxPercent == n) {
            return;
        }
        getTextConfig().maxPercent = n;
        prefs.putInt("TextView", "SpaceSize", getTextConfig().maxPercent);
    }

    public void setEffectInvert(boolean bl) {
        getBookmarkCache().invert = bl;
        prefs.putBoolean("TextView", "View.Effect.Invert", getBookmarkCache().invert);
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
            if (getFileOpener().isEmpty3()) {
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
        getAppConfig().autoPlay = prefs.getBoolean("App", "BT.connection.keep", getAppConfig().autoPlay);
        return getAppConfig().autoPlay;
    }

    /**
     * Returns the display name of the last entry in the file list. The result is an empty string
     * for an empty list, a null entry, or an error.
     */
    public String getLastFilePath() {
        String requestedName = "";
        try {
            if (getFileList().isEmpty3()) {
                return "";
            }
            BookEntry lastBook = getFileList().getItem(getFileList().count() - 1);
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
        String string2 = getLastPosPath();
        keyValueStore.loadFromFile(context, string2);
        keyValueStore.putBoolean(getStoreKey(string), bl);
        keyValueStore.saveToFile(context, string2);
    }

    public void setFilterFolder(boolean bl) {
        prefs.putBoolean("App", "View.File.Filter.Folder", bl);
    }

    public void setPageMoveZoomIgnore(boolean bl) {
        getImageConfig().mirrorVertical = bl;
        prefs.putBoolean("ImageView", "Page.Move.Zoom.Ignore", getImageConfig().mirrorVertical);
    }

    public void setPageMoveLink(boolean bl) {
        prefs.putBoolean("App", "Page.Move.Link", bl);
    }

    public void setEpubFont(boolean bl) {
        prefs.putBoolean("TextView", "View.Epub.Font", bl);
    }

    public void setSplitLine(boolean bl) {
        getTextConfig().enabled = bl;
        prefs.putBoolean("TextView", "Split.Line", getTextConfig().enabled);
    }

    public void setEffectSepia(boolean bl) {
        getBookmarkCache().sepia = bl;
        prefs.putBoolean("TextView", "View.Effect.Sepia", getBookmarkCache().sepia);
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
        getAppConfig().sortBy = SortField.parse(prefs.getString("App", "File.Sort.Type", getAppConfig().sortBy.name()));
        return getAppConfig().sortBy;
    }

    public int getCutCenter() {
        getImageConfig().splitRatio = prefs.getInt("ImageView", "Cut.Center", getImageConfig().splitRatio);
        return getImageConfig().splitRatio;
    }

    /**
     * The stored angle is folded into a single turn, so 450 reads as 90. The remainder keeps the
     * sign in Java, so -90 stays -90 rather than becoming 270.
     */
    public int getRotate() {
        getImageConfig().splitOffset = prefs.getInt("ImageView", "View.Rotate", getImageConfig().splitOffset) % 360;
        return getImageConfig().splitOffset;
    }

    public ClearScope getListTileMode() {
        getAppConfig().fileListTileMode = ClearScope.fromString(prefs.getString("App", "File.List.TileMode.ThumbOnly", getAppConfig().fileListTileMode.name()));
        return getAppConfig().fileListTileMode;
    }

    public boolean isFontBold() {
        return prefs.getBoolean("TextView", "Font.Bold", false);
    }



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
        getBookmarkCache().sharp = z;
        prefs.putBoolean("TextView", "View.Effect.Sharp", getBookmarkCache().sharp);
    }

    @Override
    public void setEffectToon(boolean z) {
        getBookmarkCache().toon = z;
        prefs.putBoolean("TextView", "View.Effect.Toon", getBookmarkCache().toon);
    }

    // The three text-art effects exclude each other.
    @Override
    public void setTextArtEffect2(boolean z) {
        getBookmarkCache().textArt = z;
        if (getBookmarkCache().textArt) {
            setTextArtMore2(false);
            setTextArtLow2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt", getBookmarkCache().textArt);
    }

    @Override
    public void setTextArtMore2(boolean z) {
        getBookmarkCache().textArtMore = z;
        if (getBookmarkCache().textArtMore) {
            setTextArtEffect2(false);
            setTextArtLow2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt.More", getBookmarkCache().textArtMore);
    }

    @Override
    public void setTextArtLow2(boolean z) {
        getBookmarkCache().textArtLow = z;
        if (getBookmarkCache().textArtLow) {
            setTextArtEffect2(false);
            setTextArtMore2(false);
        }
        prefs.putBoolean("TextView", "View.Effect.TextArt.Low", getBookmarkCache().textArtLow);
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
        getImageConfig().cutTop = prefs.getInt("ImageView", "Cut.Top", getImageConfig().cutTop);
        return getImageConfig().cutTop;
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
        getImageConfig().mirrorHorizontal = prefs.getBoolean("ImageView", "Zoom.Keep", getImageConfig().mirrorHorizontal);
        return getImageConfig().mirrorHorizontal;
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
        getTextConfig().heightPercent = prefs.getInt("TextView", "TTS.Pitch", getTextConfig().heightPercent);
        return getTextConfig().heightPercent;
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
                    if (((DictionaryEntry) list.get(i)).getIdentifier().equals(str)) {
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
            Lock lock = getFileList().lock();
            int index;
            BookEntry entry;
            try {
                index = getFileList().indexOfPath(context, path);
                if (index >= 0) {
                    entry = getFileList().getItem(index);
                    entry.setStarred(flag);
                    getFileList().setAt(index, entry);
                    // Only the newest history entry (the last index) is also pushed back as the
                    // current file, so a starred change to the open book shows up immediately.
                    if (index >= getFileList().count() - 1) {
                        getFileList().switchCurrentFile(context, entry.toString());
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
                    BookEntry resolved = resolveBook(context, entry);
                    if (resolved != null) {
                        entry = resolved;
                    }
                }
                entry.setStarred(flag);
            } finally {
                if (lock != null) {
                    getFileList().unlock(lock);
                }
            }
            getFileList().replaceEntry(context, entry);
            return index;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public BookEntry getLastHistoryEntry() {
        BookEntry entry = null;
        try {
            // An empty history returns null, and so does any exception while reading it.
            if (getFileList().isEmpty3()) {
                return null;
            }
            entry = getFileList().getItem(getFileList().count() - 1);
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

    public void setEpubImageSize(IconSize epubImageSize) {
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
        h.sortOrder = AutoSaveMode.parse(prefs.getString("App", "Sync.AutoSave", h.sortOrder.name()));
        return h.sortOrder;
    }

    @Override
    public AutoSaveAfter getSyncAutoSaveAfter() {
        SyncManager.SyncConfig h = SyncManager.config;
        h.fileFilter = AutoSaveAfter.parse(prefs.getString("App", "Sync.AutoSave.After", h.fileFilter.name()));
        return h.fileFilter;
    }

    /**
     * The interval comes from the current auto-save mode, so getSyncAutoSaveMode is read again
     * first and reloads that mode from the preferences.
     */
    @Override
    public long getSyncAutoSaveTime() {
        SyncManager.SyncConfig h = SyncManager.config;
        h.syncInterval = getSyncAutoSaveMode().getMinutes();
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
            if (getFileStore().isEmpty3()) {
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
            if (getFileList().count() <= 1) {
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
        return getFileStore().saveFavorites(context);
    }

    public boolean saveHistory(Context context) {
        return getFileList().persistAll(context);
    }

    public void reloadConfig(Context context) {
        loadBook(context, getEzvcfgPath(), false);
    }

    @Override
    public String getFavoriteCategoryConfigPath() {
        return getSystemFile(".fav_cate.config");
    }

    public KeyValueTable getRubyDicExclude(Context context) {
        return createEasyviewEntry(context, ".ruby_dic_exclude");
    }

    public KeyValueTable getRubyDicName(Context context) {
        return createEasyviewEntry(context, ".ruby_dic_name");
    }

    public KeyValueTable getSourceTable(Context context, ArrangePreset source, String str) {
        return loadTextReplace(context, source, createFromString(context, str));
    }

    public KeyValueTable getSourceTable(Context context, ArrangePreset source) {
        return loadTextReplace(context, source, null);
    }

    public void saveTextReplace(Context context, ArrangePreset source, KeyValueTable table) {
        writeEasyviewEntry(context, ".text_replace", source, table);
    }

    public void setFlags(Context context) {
    }

    @Override
    public List getTextFileExtensions(Context context) {
        // A missing or empty extension file falls back to the single extension "txt"; a read error
        // returns an empty list instead, which means no text extensions.
        try {
            List readLinesFiltered = SafFileUtils.readLinesFiltered(context, getAppPath(context, ".file_ext_text"), TextEncoding.ttUTF8, true);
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
        int textCount = isTextExtFilter() ? 1 : 0;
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
                AppPaths.addCustomExtensions(getTextFileExtensions(context));
                AppPaths.addCustomExtensions(getTextFileExtensions(context));
                s = ";" + AppPaths.getTextExtensions();
            }
            if (image) {
                s = s + ";" + AppPaths.getImageAndDocumentExtensions(false, false, true);
            }
            if (archive) {
                s = s + ";" + AppPaths.getArchiveExtensions();
            }
            if (epub) {
                s = s + ";" + AppPaths.getEbookExtensions();
            }
            if (pdf) {
                s = s + ";" + AppPaths.getPdfExtensions();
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
        getTextConfig().fontSource = FontType.parse(prefs.getString("TextView", "Font.Name", getTextConfig().fontSource.name()));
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
            properties = SafFileUtils.readProperties(context, "easyview.ftp_opds_search");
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
                return CustomValue.parse(trim);
            }
        } catch (Exception ignored) {
        }
        // Null, empty or unparseable input, no matching prefix, and any exception all give a
        // default CustomValue.
        return new CustomValue();
    }

    // ---- members that the pieces call and none of them held ----

    /**
     * Drops the entries whose handler has been stopped, so a mode can be registered again.
     */
    private void pruneHandlers() {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            HandlerEntry entry = handlers.get(i);
            if (entry == null || entry.handler == null) {
                handlers.remove(i);
            }
        }
    }

    /**
     * Loads the favorites list from its file into the favorites store.
     */
    public boolean saveConfig(Context context) {
        return getFileStore().importCategories(context);
    }

    /**
     * Writes the settings store to its file.
     */
    public boolean saveState(Context context) {
        return savePreferencesFile(context, "", false);
    }

    public boolean saveItemList(Context context, List list) {
        return persistEntries(context, list);
    }

    public int getFavoriteTabIndex() {
        return fileGridSize(".History");
    }

    /**
     * The key under which a path's stored values are kept.
     */
    public String getStoreKey(String path) {
        return ViewUtils.toHashKey(ViewUtils.normalizePath(path));
    }

    public boolean isKeepScreenEnabled() {
        return getKeepScreen() != 0;
    }

    /**
     * Starts the keep-screen countdown when the screen is woken, and clears it when the screen may
     * turn off.
     */
    public void setScreenAwake(boolean awake) {
        getAppConfig().lastSavedTime = awake ? System.currentTimeMillis() : 0L;
    }

    private boolean isReleaseBuild() {
        Context context = ContextHolder.getContext();
        return context == null || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Screens narrower than a common phone's 360dp on the short side.
     */
    private boolean isSmallScreen() {
        Context context = ContextHolder.getContext();
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    /**
     * The store that keeps, per file, whether its reading position is remembered.
     */
    public String getLastPosPath() {
        return getSystemFile(".last_pos");
    }
}
