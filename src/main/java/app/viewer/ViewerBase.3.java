package app.viewer;

import app.text.KeyValueTable;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.catalog.SortMode;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import book.Book;
import app.charset.TextEncoding;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.LayoutMode;
import app.prefs.KeyValueStore;
import opds.OpdsEntry;
import options.SpecIgnoreMode;
import app.reader.options.TapType;
import app.reader.options.VerticalAlign;
import app.remote.ActivityTracker;
import app.remote.ReadWriteLockHolder;
import app.remote.RemoteProfile;
import app.remote.SettingsStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import settings.AppMode;
import settings.ArrangePreset;
import app.settings3.ColorMode;
import app.settings3.FontSize;
import settings.IconScale;
import app.settings3.LogLevel;
import app.settings3.PageTurnEffect;
import app.settings3.ReaderAction;
import settings.ScreenMode;
import app.settings3.Source;
import app.settings3.TabMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

abstract class ViewerBase implements Viewer {
    protected final ReadWriteLockHolder clipboard;
    private final SettingsStore prefs;
    private final List<RemoteProfile> entries;
    private final List pendingList;
    private final KeyValueStore configStore;
    private final KeyValueStore bookCache;
    public long lastActiveTime;
    public TabMenu current;
    protected int historyMin;
    protected int historySize;
    protected int headerHeight;
    protected boolean dirty;
    protected Source backupMode;
    private final List<HandlerEntry> handlers;
    protected int pageCount;
    protected long lastLoadTime;
    protected boolean autoRefresh;
    private Book currentBook;
    private long lastSeenAccess;
    private long bannerExpiry;
    protected long lastAccess;
    private boolean busy;
    private boolean busy2;
    private boolean adFree;
    private boolean bannerHidden;
    private boolean barHidden;
    private boolean bannerClosed;
    private boolean hasPermission;

    protected enum Visibility {
        SHOW,
        HIDE;

        public boolean isHidden() {
            return this == HIDE;
        }
    }

    public static class HandlerEntry {
        public ColorMode target;
        public Handler handler;

        public HandlerEntry(ColorMode source, Handler handler) {
            this.target = source;
            this.handler = handler;
        }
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
                refreshFavoriteCategories(context);
                isHistoryLoaded(context);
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
                boolean bk2 = isBackupApp();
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
                        store.putString("App", concatKey("App.Dic.Galmuri", e.name().toLowerCase()), readDictText(context, ".text_galmuri", e));
                        store.putString("App", concatKey("App.Dic.TTS", e.name().toLowerCase()), readDictText(context, ".tts_dic_ver2", e));
                        store.putString("App", concatKey("App.Dic.TextReplace", e.name().toLowerCase()),
                                readDictText(context, ".text_replace", e));
                        store.putString("App", concatKey("App.Dic.TitleList", e.name().toLowerCase()),
                                readDictText(context, ".text_title_list", e));
                    }
                } else {
                    store.putString("App", "App.Dic.Galmuri", "");
                    store.putString("App", "App.Dic.TTS", "");
                    store.putString("App", "App.Dic.TextReplace", "");
                    store.putString("App", "App.Dic.TitleList", "");
                    for (ArrangePreset e : ArrangePreset.values()) {
                        store.putString("App", concatKey("App.Dic.Galmuri", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TTS", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TextReplace", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TitleList", e.name().toLowerCase()), "");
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
                        store.putString("App", concatKey("App.Dic.Galmuri", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TTS", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TextReplace", e.name().toLowerCase()), "");
                        store.putString("App", concatKey("App.Dic.TitleList", e.name().toLowerCase()), "");
                    }
                } catch (Exception ex) {
                }
                checkStorage(context);
                refreshFavoriteCategories(context);
                isHistoryLoaded(context);
                loadEntries(context);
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
                bookCache.put(configStore.keyAt(i), configStore.getValueAt(i));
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
        return LayoutMode.fromString(prefs.getString("App", key, getAppConfig().fileListType.name()));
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
        return FontSize.fromString(prefs.getString("App", key, Viewer.DEFAULT_ICON_SIZE.name()));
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
                if (ActivityTracker.isTextViewActive()) {
                    postSimpleMessage(AppMessage.WM_VIEW_CHANGE_BRIGHT.getValue());
                } else if (ActivityTracker.isImageViewActive()) {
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
            String path = getDataPath(context, ".ftp_opds");
            if (list != null && !list.isEmpty()) {
                // Keeps at most 200 entries by dropping the oldest from the front. This changes
                // the caller's list in place.
                while (list.size() > 200) {
                    list.remove(0);
                }
                List<String> lines = new ArrayList<>();
                for (OpdsEntry entry : (List<OpdsEntry>) list) {
                    lines.add(entry.toString());
                }
                SafFileUtils.writeLines(path, lines);
            } else {
                SafFileUtils.deleteFile(context, path);
            }
        } catch (Exception ignored) {
        }
    }

    public AppMode getAppMode() {
        getAppConfig().appMode = AppMode.fromString(prefs.getString("App", "App.Mode", getAppConfig().appMode.name()));
        return getAppConfig().appMode;
    }

    /**
     * Reads with the current backupMode as the default and stores the result back in it, so a
     * missing preference keeps the last value.
     */
    public Source getBackupUploadMode() {
        return backupMode = Source.fromString(prefs.getString("App", "Config.Backup.Upload.Auto", backupMode.name()));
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
        SyncManager.GitConfig config = SyncManager.settings;
        config.syncDate = prefs.getLong("App", "Sync.Date", config.syncDate);
        // With no saved date, the sync window starts seven days back: now minus 604800000 ms.
        if (config.syncDate == 0) config.syncDate = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        return config.syncDate;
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
        getTextConfig().ttsScrollType = VerticalAlign.fromString(prefs.getString("TextView", "TTS.Scroll.Type", getTextConfig().ttsScrollType.name()));
        return getTextConfig().ttsScrollType;
    }

    public IconScale getIconScale() {
        IconScale scale = getAppConfig().iconScale;
        getAppConfig().iconScale = IconScale.fromString(prefs.getString("App", "File.Icon.Scale", scale.name()));
        return getAppConfig().iconScale;
    }

    public PageTurnEffect getFileAnimation() {
        getAppConfig().fileAnimation = PageTurnEffect.fromString(prefs.getString("App", "File.Ani", getAppConfig().fileAnimation.name()));
        return getAppConfig().fileAnimation;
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
        getAppConfig().btUse = use;
        prefs.putBoolean("App", "BT.use", getAppConfig().btUse);
    }

    public boolean isIdleExpired() {
        // Idle expiry needs both a recorded activity time and loaded prefs. A modified file list
        // clears the timestamp and reports not expired.
        if (lastActiveTime > 0 && prefs.isLoaded()) {
            if (getFileList().isModified()) {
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

    public String getExtensionFilter(Context context) {
        try {
            // The extension filter is built once and cached in AppPaths. Each extension is trimmed
            // and blanks are skipped, so the result looks like ";txt;epub;" with a leading
            // separator.
            if (AppPaths.textExtensions.isEmpty()) {
                List<String> exts = getTextFileExtensions(context);
                if (exts != null && !exts.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(';');
                    for (String item : exts) {
                        item = item.trim();
                        if (!item.isEmpty()) sb.append(item).append(';');
                    }
                    AppPaths.textExtensions = sb.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return AppPaths.textExtensions;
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
        SyncManager.GitConfig config = SyncManager.settings;
        return config.syncFolder = prefs.getString("App", "Sync.Folder", config.syncFolder);
    }

    public boolean isFontSizeUnit() {
        getTextConfig().fontSizeUnitType = prefs.getBoolean("TextView", "Font.Size.UnitType", getTextConfig().fontSizeUnitType);
        return getTextConfig().fontSizeUnitType;
    }

    public SpecIgnoreMode getTtsIgnore() {
        getTextConfig().ttsSpecIgnore = SpecIgnoreMode.fromString(prefs.getString("TextView", "TTS.spec.ignore", getTextConfig().ttsSpecIgnore.name()));
        return getTextConfig().ttsSpecIgnore;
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
            List list = SafFileUtils.readLines(context, getDataPath(context, ".image_split_mode"), TextEncoding.ttUTF8);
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

    public void applyFullscreen(Activity activity, ScreenMode mode, boolean keep) {
        // The notch adjustment runs first, so the branches below see the adjusted mode. Only the
        // notch modes keep the caller's keep value, and only the default mode turns use_hide off.
        mode = adjustNotchMode(activity, mode);
        boolean fullscreen;
        boolean use_hide = true;
        if (mode == ScreenMode.FULL) {
            fullscreen = false;
            keep = false;
        } else if (mode == ScreenMode.FULL_HIDE) {
            fullscreen = true;
            keep = false;
        } else if (mode == ScreenMode.FULL_NOTCH) {
            fullscreen = false;
        } else if (mode == ScreenMode.FULL_NOTCH_HIDE) {
            fullscreen = true;
        } else {
            fullscreen = false;
            keep = false;
            use_hide = false;
        }
        ViewUtils.setFullScreen(activity, use_hide, fullscreen, keep);
    }
}
