package app.viewer;

import android.content.Context;
import com.alvario.easyview.ezview.ViewController;
import java.util.List;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.prefs.KeyValueStore;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.Preset;
import app.settings3.Source;
import app.settings3.TabMenu;
import app.text.DictEntry;
import app.text.KeyValueTable;

abstract class ViewerBase implements Viewer {
    public static boolean initialized;
    private final ReaderSettings favoriteStore;
    private final boolean enabled;
    private final SettingsStore prefs;
    private final List entries;
    private final List pendingList;
    private final ViewController viewController;
    private final KeyValueStore bookCache;
    public long lastActiveTime;
    public TabMenu current;
    protected int pageCount;
    protected int historySize;
    protected boolean autoBackup;
    protected Source backupMode;
    protected boolean backupSd;
    private boolean barHidden;

    /**
     * Applies a settings store to the live viewer in three phases: prefs, then dictionaries and
     * remote profiles, then favorites, history and bookmarks. resetMenu true means an imported
     * backup filtered by options, and options must then be non-null. resetMenu false means
     * settings is the live store, whose transfer sections are cleared afterwards. Each section
     * sits in its own try, so one bad section does not stop the others, while failures in core
     * steps return early.
     */
    private void restoreSession(Context context, SettingsStore settings, boolean resetMenu, RestoreOptions options) {
        boolean historyIncluded = false;
        // historyIncluded stays false unless this is a filtered import; it is later passed to
        // addPathSilently for every history path.
        if (resetMenu && options != null) {
            try {
                historyIncluded = options.includeHistory();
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
                boolean allApp = options.includeAppSettings();
                boolean allText = options.includeTextViewSettings();
                boolean allImage = options.includeImageViewSettings();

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
                    } else if (options.includeHistory() && key.equalsIgnoreCase("App.App.History")) {
                        continue;
                    } else if (options.includeFavorites() && key.equalsIgnoreCase("App.App.Favorites")) {
                        continue;
                    } else if (options.includeBookmarks() && key.equalsIgnoreCase("App.App.Bookmark")) {
                        continue;
                    } else if (options.includeDevices() && key.equalsIgnoreCase("App.App.Device")) {
                        continue;
                    } else if (options.includeDictionaries() && key.startsWith("App.App.Dic.")) {
                        continue;
                    }

                    settingsCopy.removeAt(i);
                }

                // For each excluded section, blank both the "@" section and its "App" string so
                // the copy overwrites any live value with empty instead of leaving it untouched.
                if (!options.includeHistory()) {
                    settingsCopy.putEntry("@History", "");
                    settingsCopy.putString("App", "App.History", "");
                }
                if (!options.includeFavorites()) {
                    settingsCopy.putEntry("@Favorites", "");
                    settingsCopy.putString("App", "App.Favorites", "");
                }
                if (!options.includeBookmarks()) {
                    settingsCopy.putEntry("@Bookmark", "");
                    settingsCopy.putString("App", "App.Bookmark", "");
                }
                if (!options.includeDictionaries()) {
                    settingsCopy.putString("App", "App.Dic.Galmuri", "");
                    settingsCopy.putString("App", "App.Dic.TTS", "");
                    settingsCopy.putString("App", "App.Dic.TextReplace", "");
                    settingsCopy.putString("App", "App.Dic.TitleList", "");

                    // Also blank every per-preset dictionary key, e.g. App.Dic.TTS combined with
                    // the lowercased preset name. A failure here is swallowed so the rest of the
                    // restore still runs.
                    try {
                        Preset[] presets = Preset.values();
                        int presetIndex = 0;
                        while (presetIndex < presets.length) {
                            key = presets[presetIndex].name().toLowerCase();
                            settingsCopy.putString("App", joinKey("App.Dic.Galmuri", key), "");
                            settingsCopy.putString("App", joinKey("App.Dic.TTS", key), "");
                            settingsCopy.putString("App", joinKey("App.Dic.TextReplace", key), "");
                            settingsCopy.putString("App", joinKey("App.Dic.TitleList", key), "");
                            presetIndex++;
                        }
                    } catch (Exception exception) {
                    }
                }

                if (!options.includeDevices()) {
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
            restoreDictionaries = resetMenu && options.includeDictionaries();
        } catch (Exception exception) {
            return;
        }

        // Per-preset dictionaries are written to their files first, then the pref key is blanked
        // so the large text is not kept in settings.
        if (restoreDictionaries) {
            try {
                String presetName;
                String dictKey;
                for (Preset preset : Preset.values()) {
                    presetName = preset.name().toLowerCase();

                    dictKey = joinKey("App.Dic.Galmuri", presetName);
                    writeDictionary(context, ".text_galmuri", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = joinKey("App.Dic.TTS", presetName);
                    writeDictionary(context, ".tts_dic_ver2", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = joinKey("App.Dic.TextReplace", presetName);
                    writeDictionary(context, ".text_replace", preset, prefs.getString("App", dictKey, ""));
                    prefs.putString("App", dictKey, "");

                    dictKey = joinKey("App.Dic.TitleList", presetName);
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

                        loadTtsDictionary(context, Preset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TTS", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.Galmuri", "")).trim();
                if (!dictValue.isEmpty()) {
                    Preset preset = Preset.DEFAULT;
                    KeyValueTable imported = getDictionary(context, preset, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = getDefaultDictionary(context, preset);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        applyGalmuriFont(context, Preset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.Galmuri", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.TitleList", "")).trim();
                if (!dictValue.isEmpty()) {
                    Preset preset = Preset.DEFAULT;
                    KeyValueTable imported = loadTtsDictFor(context, preset, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = loadTtsDictEmpty(context, preset);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        loadTextTitleList(context, Preset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TitleList", "");
            } catch (Exception exception) {
            }

            try {
                String dictValue = ViewUtils.decodeText(prefs.getString("App", "App.Dic.TextReplace", "")).trim();
                if (!dictValue.isEmpty()) {
                    Preset preset = Preset.DEFAULT;
                    KeyValueTable imported = loadTtsDictWithText(context, preset, dictValue);
                    if (imported != null && !imported.isEmpty()) {
                        KeyValueTable defaultTable = getDefaultTextReplace(context, preset);
                        if (defaultTable != null && !defaultTable.isEmpty()) {
                            for (DictEntry entry : (List<DictEntry>) defaultTable.getEntries()) {
                                imported.putEntry(entry);
                            }
                        }

                        applyTextReplaceRule(context, Preset.DEFAULT, imported);
                    }
                }
                prefs.putString("App", "App.Dic.TextReplace", "");
            } catch (Exception exception) {
            }
        }

        // Remote profiles come from two places, the remote list text and App.Device. Both are
        // skipped when an import excludes devices. Unparsable lines are dropped silently.
        try {
            String profileText = getRemoteListText(context);
            if (resetMenu && !options.includeDevices()) {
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
                            addRemoteProfile(context, profile, false);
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
            if (resetMenu && !options.includeDevices()) {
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
                            addRemoteProfile(context, profile, false);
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
                getFileStore().saveItems(favorsList);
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
                    getFileList().trimToSize(historyList, getHistorySize());
                    getFileList().saveItems(historyList);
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

                getFileOpener().saveItems(bookList);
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

                    getFileStore().saveItems(favorsList);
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

                        getFileList().trimToSize(historyList, getHistorySize());
                        getFileList().saveItems(historyList);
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
                    getFileOpener().saveItems(books);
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

                Preset[] presets = Preset.values();
                int i = 0;
                while (i < presets.length) {
                    String presetName = presets[i].name().toLowerCase();
                    settings.putString("App", joinKey("App.Dic.Galmuri", presetName), "");
                    settings.putString("App", joinKey("App.Dic.TTS", presetName), "");
                    settings.putString("App", joinKey("App.Dic.TextReplace", presetName), "");
                    settings.putString("App", joinKey("App.Dic.TitleList", presetName), "");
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
                AppPaths.setTextFileExtensions(getTextFileExtensions(context));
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
                getFileList().notifyChanged();
                isHistoryLoaded(context);
            }

            if (needsFavoriteRefresh) {
                refreshFavoriteCategories(context);
            }

            if (needsBookmarkRefresh) {
                checkStorage(context);
            }

            if (needsRemoteRefresh) {
                loadEntries(context);
            }

            onDataReady(context);
        } catch (Exception ignored) {
        }
    }

    private void setAppFlag(String name, boolean value) {
        prefs.putBoolean("App", name, value);
    }

}
