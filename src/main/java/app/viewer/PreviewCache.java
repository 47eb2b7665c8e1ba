/*
 * Keeps a static queue of cache keys for book entries that still lack a thumbnail or info file,
 * and drives a Worker whose Timer runs a LoadTask every 8 ms once the queue is non-empty. The
 * queue is filled in bulk by startLoading on a background thread, which replaces its contents, or
 * one entry at a time by queueLoad, which moves that entry to the front. It also reads and writes
 * per-book info files in the icon cache directory, rejects them when the stored size no longer
 * matches the book file, and formats their fields for display. All state is static and shared;
 * pageList and recentKeys are guarded by their own monitors, and count is kept equal to the
 * pageList size.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Point;
import android.widget.TextView;

import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.decode.ThumbHelper;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.metadata.parser.FavorType;
import app.metadata.parser.MetadataReader;
import app.prefs.KeyValueStore;
import app.remote.ActivityTracker;
import app.remote.ReadWriteLockHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.FolderScope;
import app.settings3.HideMode;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TextPageView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PreviewCache {

    /**
     * Shared scratch Point filled with the display size in updateView; it is only written while
     * the pageList lock is held.
     */
    public static final Point sizeBuffer = new Point();

    /**
     * Pending cache keys in processing order; takeNextKey removes from index 0.
     */
    private static final List pageList = Collections.synchronizedList(new ArrayList());
    /**
     * Lower-cased paths, at most 10, oldest at index 0.
     */
    private static final List recentKeys = Collections.synchronizedList(new ArrayList());
    private static final Worker worker = new Worker();
    /**
     * Kept equal to pageList.size() after each queue change and set to zero on resets.
     */
    public static int count = 0;
    /**
     * Size of the queue when collect last rebuilt it.
     */
    public static int totalCount = 0;
    public static float scale = 5.0F;
    /**
     * Runs collect off the caller's thread; stopLoading cancels it.
     */
    private static final BackgroundTask loader = new BackgroundTask();
    private static TextView textView = null;
    private static Callback callback = null;
    /**
     * Cached result of getExtensions; empty means it has not been computed yet.
     */
    private static String lastFilter = "";
    /**
     * Time of the last full updateView run; zero forces the next call to run.
     */
    private static long lastRunTime = 0L;
    public static FolderScope mode = FolderScope.DEFAULT;
    private static final ReadWriteLockHolder store = new ReadWriteLockHolder();

    private static void stopLoading() {
        loader.cancelNow();
    }

    /**
     * Reads the info file's text and parses it, returning null when the file is absent, empty,
     * stale or unreadable.
     */
    private static FavorType loadCachedInfo(Context context, String bookPath, String fmt) {
        try {
            String info = resolveInfoPath(context, bookPath, fmt);
            if (info == null || info.isEmpty()) return null;
            return readCachedInfo(context, bookPath, info);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Creates or resizes the shared TextPageView to the display width and attaches the registered
     * TextView.
     */
    private static void updateView(Context context) {
        try {
            if (Worker.getView(worker) == null) {
                lastRunTime = 0L;
            } else if (Worker.getView(worker).getTextView() == null) {
                lastRunTime = 0L;
            }

            long currentTime = System.currentTimeMillis();
            // For example, a run at t = 0 skips every call up to t = 60 s; a missing view or text
            // view resets the timestamp above so it runs at once.
            if (lastRunTime > 0L && currentTime - lastRunTime <= 60000L) return;

            lastRunTime = currentTime;

            synchronized (pageList) {
                Point size = PreviewCache.sizeBuffer;
                ViewUtils.getDisplaySize(context, size);
                if (Worker.getView(worker) == null) {
                    Worker.setView(worker, new TextPageView(context, size.x));
                } else {
                    Worker.getView(worker).setSize(size.x);
                }

                Worker.getView(worker).setTextView(PreviewCache.getTextView2());
            }
        } catch (Exception ignored) { }
    }

    /**
     * A path counts as recent only while the queue is non-empty; with an empty queue this returns
     * false even when the key is in recentKeys.
     */
    public static boolean isRecent(String bookPath) {
        try {
            if (getCount() <= 0) return false;
            synchronized (recentKeys) {
                if (pageList.isEmpty()) return false;

                String cacheKey = bookPath.toLowerCase();
                return recentKeys.contains(cacheKey);
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Returns true when no info file is needed: info loading is off, the book is not an ebook or
     * comic, the file already holds more than 5 bytes, or an error occurs; false means the file is
     * still missing.
     */
    public static boolean ensureInfo(Context context, String bookPath, String fmt, boolean forceGenerate) {
        try {
            if(!MyApp.settings.loadEpubListInfo()) return true;
            String infoPath = infoPath(context, bookPath, fmt);
            if (infoPath == null) return true;

            FileValidator infoFile = new FileValidator(context, infoPath);
            if (infoFile.exists() && infoFile.size() > 5L) return true;

            // A file of 5 bytes or fewer is deleted before any attempt to regenerate it.
            infoFile.delete();

            if (!forceGenerate) return false;

            FavorType info = loadCachedInfo(context, bookPath, fmt);
            if (info == null) return false;

            String text = serializeInfo(info);
            if (text == null || text.isEmpty()) return false;

            return saveEntry(context, bookPath, fmt, text);
        } catch (Exception ignored) { }
        return true;
    }

    /**
     * An entry is excluded when its absolute path matches the image extension list and lies
     * outside the cache root; hidden entries are never excluded.
     */
    public static boolean isExcluded(Context context, BookEntry entry) {
        if (entry == null) return false;

        if (entry.isHidden()) return false;

        String absolutePath = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());
        if (ViewUtils.containsItem(absolutePath, getExtensions())) {
            String cacheRoot = CachePaths.getTypeDirPath(context, StorageType.NONE, false);
            return !absolutePath.startsWith(cacheRoot);
        }
        return false;
    }

    public static boolean isOffline() {
        return !ActivityTracker.isMainOnly();
    }

    private static void loadList(Context context, List items) {
        collect(context, items);
    }

    public static void init() {
    }

    private static String resolveFile(Context context, String filePath) {
        return SafFileUtils.readTextUtf8(context, filePath);
    }

    private static String resolveInfoPath(Context context, String bookPath, String fmt) {
        return resolveFile(context, infoPath(context, bookPath, fmt));
    }

    public static void release() {
    }

    private static void prepare() {
        PreviewCache.reset(false);
    }

    public static void reset(boolean isHardReset) {
        PreviewCache.hardReset(isHardReset);
    }

    public static void setTextView2(TextView textView) {
        PreviewCache.textView = textView;
    }

    public static void applyDefaultMode() {
        PreviewCache.applyMode(MyApp.settings.getFolderIconType2());
    }

    /**
     * Limits ThumbHelper's scan: SUBFOLDER allows 2 levels and 2 folders, ALL allows 10 and 10,
     * and any other scope allows 0 and 0.
     */
    public static void applyMode(FolderScope folderIconType2) {
        PreviewCache.mode = folderIconType2;
        switch (PreviewCache.mode) {
            case SUBFOLDER:
                ThumbHelper.maxDepth = 2;
                ThumbHelper.maxDirs = 2;
                return;
            case ALL:
                ThumbHelper.maxDepth = 10;
                ThumbHelper.maxDirs = 10;
                return;
            default:
                ThumbHelper.maxDepth = 0;
                ThumbHelper.maxDirs = 0;
        }
    }

    public static int getCount() {
        return count;
    }

    public static void clear() {
        PreviewCache.clearAll();
    }

    static List getPageList() {
        return pageList;
    }

    /**
     * Hands out the next key and removes it from the queue, or returns "" when the queue is empty.
     */
    static String takeNextKey() {
        return pollKey();
    }

    /**
     * Copies the nine stored keys into the FavorType; a null on either side leaves it unchanged.
     */
    private static void readInfo(FavorType venue, KeyValueStore info) {
        try {
            if (venue == null) return;
            if (info == null) return;

            venue.title = info.getString("title");
            venue.creator = info.getString("creator");
            venue.language = info.getString("language");
            venue.publisher = info.getString("publisher");
            venue.date = info.getString("date");
            venue.size = info.getString("size");
            venue.pageCount = info.getString("page_count");
            venue.category = info.getString("cate");
            venue.url = info.getString("url");
        } catch (Exception ignored) { }
    }

    /**
     * Writes the same nine keys readInfo reads; the size field is stored as a string and read back
     * by readCachedInfo with getLong.
     */
    private static void writeInfo(KeyValueStore info, FavorType venue) {
        try {
            if (venue == null) return;
            if (info == null) return;

            info.putString("title", venue.title)
                    .putString("creator", venue.creator)
                    .putString("language", venue.language)
                    .putString("publisher", venue.publisher)
                    .putString("date", venue.date)
                    .putString("size", venue.size)
                    .putString("page_count", venue.pageCount)
                    .putString("cate", venue.category)
                    .putString("url", venue.url);
        } catch (Exception ignored) { }
    }

    /**
     * Starts a background collect over a copy of items; nothing runs when file icons are set to
     * NONE or the list is empty.
     */
    public static void startLoading(Context context, List items, Callback callback) {
        try{
            PreviewCache.callback = null;
            HideMode mode = MyApp.settings.getFileIconType();
            if (mode == HideMode.NONE) return;

            updateView(context);
            PreviewCache.callback = callback;
            if (items == null || items.isEmpty()) return;

            // The copy keeps later changes to the caller's list away from the background thread.
            List snapshot = new ArrayList(items);
            loader.startThread(() -> loadList(context, snapshot));
        } catch (Exception ignored) {
            stopLoading();
        } finally {
            // This runs on every exit, so the given callback stays registered even after the early
            // returns above.
            PreviewCache.callback = callback;
        }
    }

    /**
     * Applies the same filters as keyFor before touching the queue, then runs addItem off the main
     * thread because keyFor checks the file on disk.
     */
    private static void enqueue(Context context, BookEntry entry, boolean append, boolean runImmediately) {
        try {
            if (entry == null) return;
            if (entry.isEmpty2()) return;

            HideMode mode = MyApp.settings.getFileIconType();
            if (mode == HideMode.NONE) return;

            if (isExcluded(context, entry)) return;

            String absolutePath = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());
            if (ViewUtils.containsItem(absolutePath, AppPaths.getDatabaseExtensions())) return;

            FileType type = FileType.typeOfName(absolutePath);
            if (type == FileType.IMAGE) return;

            updateView(context);

            Runnable task = () -> addItem(context, entry, append, runImmediately);

            if (ThreadUtils.isOnMainThread()) {
                new Thread(task).start();
            } else {
                task.run();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Inserts the entry's key once: any earlier copy is removed first, so a repeated entry is
     * moved rather than duplicated.
     */
    private static void addItem(Context context, BookEntry entry, boolean append, boolean runImmediately) {
        try {
            String cacheKey = keyFor(context, entry);

            if (cacheKey == null || cacheKey.isEmpty()) return;

            boolean needsRun = false;
            synchronized (pageList) {
                // The worker's busy flag is cleared only when the queue was empty before this
                // insert.
                boolean wasEmpty = pageList.isEmpty();
                if (wasEmpty) {
                    try {
                        Worker.setBusy(worker, false);
                    } catch (Exception ignored) { }
                }

                pageList.remove(cacheKey);
                if (append) {
                    pageList.add(cacheKey);
                } else {
                    // Placing the key at index 0 makes it the next one takeNextKey returns.
                    pageList.add(0, cacheKey);
                }

                PreviewCache.count = pageList.size();
                if (PreviewCache.count > 0) {
                    needsRun = true;
                }
            }

            if (runImmediately && needsRun) {
                PreviewCache.runBatch(context, callback);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing unless isHardReset is true; a hard reset also releases the worker's view.
     */
    private static void hardReset(boolean isHardReset) {
        try {
            if (!isHardReset) return;

            PreviewCache.clearAll();
            worker.release();
            worker.reset();
        } catch (Exception ignored) { }
    }

    /**
     * Builds the queue from a listing and replaces the current queue with it, then starts a batch
     * if any keys were found.
     */
    private static void collect(Context context, List candidates) {
        try {
            if (candidates == null || candidates.isEmpty()) return;

            String extensions = PreviewCache.getExtensions();
            boolean epubInfo = MyApp.settings.loadEpubListInfo();
            List results = new ArrayList();

            for (int i = 0; i < candidates.size(); i++) {
                BookEntry entry = (BookEntry) candidates.get(i);
                if (entry == null) continue;

                boolean isVisible = entry.isVisible();
                String path = entry.getFirstSegment();
                boolean skip = false;

                // Hidden entries are skipped once a thumbnail exists; visible image files are
                // always skipped; other visible files are skipped once they have a thumbnail and,
                // when info loading is on, an info file that ensureInfo could confirm or create.
                if (!isVisible) {
                    skip = ThumbHelper.hasThumbnail(context, path, true);
                } else if (ViewUtils.containsItem(path, extensions)) {
                    skip = true;
                } else {
                    String fmt = entry.getResolvedThumbKey();
                    boolean hasThumb = ThumbHelper.hasThumbnail(context, path, false);
                    if (hasThumb && (!epubInfo || PreviewCache.ensureInfo(context, path, fmt, true))) {
                        skip = true;
                    }
                }

                if (skip) continue;

                String absolutePath = StoragePaths.resolveAbsolute(context, path);
                // Entries whose path is in the recent list, while the queue is non-empty, are not
                // queued again.
                if (!isRecent(absolutePath)) {
                    String cacheKey = PreviewCache.keyFor(context, entry);
                    if (cacheKey != null && !cacheKey.isEmpty()) {
                        results.add(cacheKey);
                    }
                }
            }

            boolean hasItems = false;
            synchronized (pageList) {
                // Keys added earlier by addItem are dropped here, since the list is cleared and
                // rebuilt from results.
                pageList.clear();
                pageList.addAll(results);
                PreviewCache.count = pageList.size();
                PreviewCache.totalCount = PreviewCache.count;
                if (PreviewCache.count > 0) hasItems = true;
            }

            if (hasItems) {
                runBatch(context, callback);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Moves the path to the end of the list; once more than 10 are held the oldest are removed, so
     * adding an 11th drops the first.
     */
    public static void addRecent(String bookPath) {
        try {
            synchronized (recentKeys) {
                String key = bookPath.toLowerCase();
                int existing = recentKeys.indexOf(key);
                if (existing >= 0) {
                    recentKeys.remove(existing);
                }

                recentKeys.add(key);
                while (recentKeys.size() > 10) {
                    recentKeys.remove(0);
                }
            }
        } catch (Exception ignored) { }
    }

    public static void queueLoad(Context context, BookEntry entry) {
        PreviewCache.enqueue(context, entry, false, true);
    }

    /**
     * Empties the queue and the recent list and zeroes count, without touching the worker or the
     * loader.
     */
    public static void clearLists() {
        try {
            PreviewCache.count = 0;
            synchronized (pageList) {
                pageList.clear();
            }

            synchronized (recentKeys) {
                recentKeys.clear();
            }
        } catch (Exception ignored) { }
    }

    private static String serializeInfo(FavorType info) {
        KeyValueStore store = new KeyValueStore();
        writeInfo(store, info);
        return store.toString();
    }

    /**
     * The third argument holds the info file's text, not a path, as passed in from
     * resolveInfoPath.
     */
    private static FavorType readCachedInfo(Context context, String bookPath, String infoPath) {
        try {
            if (bookPath == null || bookPath.isEmpty()) return null;
            if (infoPath == null || infoPath.isEmpty()) return null;

            KeyValueStore store = new KeyValueStore();
            store.loadBytes(infoPath.getBytes());
            if (store.size() <= 0) return null;

            FileValidator bookFile = new FileValidator(context, bookPath);
            long savedSize = store.getLong("size");
            // The stored size must equal the book's current file size, so an info file is rejected
            // once the book changes size.
            if (savedSize != bookFile.size()) return null;

            FavorType info = new FavorType();
            info.path = bookPath;
            readInfo(info, store);
            // An info file without a title counts as unusable.
            if (info.title.isEmpty()) return null;

            return info;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Writes text to the book's info file and returns true only when every byte was written and
     * the stream closed; empty text deletes the file and returns false.
     */
    public static boolean saveEntry(Context context, String bookPath, String fmt, String text) {
        String infoPath = infoPath(context, bookPath, fmt);
        if(infoPath == null) {
            return false;
        } else {
            SafFileUtils.ensureExists(context, infoPath);
            FileValidator infoFile = new FileValidator(context, infoPath);
            if(text == null || text.isEmpty()) {
                infoFile.delete();
                return false;
            } else {
                try {
                    OutputStream output = SafFileUtils.openOutputStream2(context, infoPath);
                    if(output == null) {
                        if(output != null) {
                            output.close();
                        }
                        return false;
                    } else {

                        try {
                            // getBytes() uses the platform default charset.
                            output.write(text.getBytes());
                            output.flush();
                        } catch (Throwable writeError) {
                            // On a write failure the stream is closed, any close error is attached
                            // as suppressed, and the outer catch turns the rethrown error into
                            // false.
                            try {
                                output.close();
                            } catch (Throwable closeError) {
                                writeError.addSuppressed(closeError);
                            }

                            throw writeError;
                        }

                        output.close();
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * Returns null without parsing when ensureInfo reports the file is present or not needed;
     * otherwise it reads metadata, saves it and returns it.
     */
    public static FavorType fetchInfo(Context context, String bookPath, String thumbKey, boolean forceRefresh) {
        if (PreviewCache.ensureInfo(context, bookPath, thumbKey, forceRefresh)) return null;

        FavorType venue = new MetadataReader().parse(context, bookPath);
        // When parsing fails, a minimal record holding only the path and file size is saved, so a
        // later readCachedInfo rejects it for its empty title.
        if (venue == null) {
            venue = new FavorType();
            venue.path = bookPath;
            venue.size = String.valueOf(SafFileUtils.getFileSize(context, bookPath));
        }

        String text = serializeInfo(venue);
        saveEntry(context, bookPath, thumbKey, text);
        return venue;
    }

    /**
     * Applies the folder scope from settings, then starts or keeps the worker; an empty queue or
     * any error clears all state.
     */
    private static void runBatch(Context context, Callback callback) {
        try {
            PreviewCache.applyDefaultMode();
            if (PreviewCache.getCount() <= 0) {
                PreviewCache.clearAll();
                return;
            }

            PreviewCache.prepare();
            worker.start2(context, callback);
        } catch (Exception ignored) {
            PreviewCache.clearAll();
        }
    }

    /**
     * Takes the head of the queue under its lock and keeps count in step.
     */
    private static String pollKey() {
        try {
            if (PreviewCache.getCount() <= 0) return "";

            synchronized (pageList) {
                if (pageList.isEmpty()) return "";

                String cacheKey = (String) pageList.get(0);
                pageList.remove(0);
                PreviewCache.count = pageList.size();
                return cacheKey;
            }
        } catch (Exception ignored) { }
        return "";
    }

    // Key layout: hidden flag ("1"/"0"), then "9", then the absolute path.
    private static String keyFor(Context context, BookEntry entry) {
        try {
            if (entry == null) return null;

            if (entry.isEmpty2()) return null;

            if (isExcluded(context, entry)) return null;

            String absolutePath = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());
            if (ViewUtils.containsItem(absolutePath, AppPaths.getDatabaseExtensions())) return null;

            FileValidator book = new FileValidator(context, absolutePath);
            if (!book.exists()) return null;

            // For example, a hidden entry at /books/a.epub gives "19/books/a.epub" and a visible
            // one gives "09/books/a.epub".
            String prefix = entry.isHidden() ? "1" : "0";
            return prefix + "9" + absolutePath;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Returns null when the book does not parse or is neither an ebook nor a comic.
     */
    public static String infoPath(Context context, String bookPath, String thumbKey) {
        try {
            BookEntry entry = BookEntry.parse(bookPath);
            if (entry == null) return null;

            String absolutePath = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());

            // Lower-casing before hashing maps paths that differ only in case to the same info
            // file.
            absolutePath = absolutePath.toLowerCase();
            String filters = AppPaths.getEbookExtensions() + ";" + AppPaths.getComicExtensions();
            if (!ViewUtils.containsItem(absolutePath, filters)) return null;

            String titlePath = ViewUtils.combinePath(CachePaths.getTypeDirPath(context, StorageType.ICON, false), ViewUtils.toHashName(absolutePath) + ".epub_info");
            return CachePaths.getCachedPath(context, titlePath);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Builds a multi-line summary from the info file and returns "" whenever the book is missing,
     * the info file is missing, or the record has no title.
     */
    public static String describe(Context context, String bookPath, String thumbKey, boolean forceRefresh) {
        boolean exists = new FileValidator(context, bookPath).exists();
        if (!exists) return "";

        boolean ready = PreviewCache.ensureInfo(context, bookPath, thumbKey, false);
        if (!ready) return "";

        FavorType info = PreviewCache.loadCachedInfo(context, bookPath, thumbKey);
        if (info == null) {
            if (!forceRefresh) return "";
            // With forceRefresh the unreadable file is deleted first, so the ensureInfo call
            // inside fetchInfo reports it missing and metadata is parsed again.
            String staleInfoPath = PreviewCache.infoPath(context, bookPath, thumbKey);
            if (staleInfoPath == null) return "";
            new FileValidator(context, staleInfoPath).delete();
            info = PreviewCache.fetchInfo(context, bookPath, thumbKey, false);
        }

        if (info == null) return "";

        // Extra lines are only added after a title; for example, title T with creator C gives "T",
        // a newline, then the localized label, ": " and "C".
        String result = "";
        if (!info.title.isEmpty()) result = info.title;
        if (!result.isEmpty() && !info.category.isEmpty()) result += "\n" + MyApp.settings.getLocalizedString(context, R.string.tksm_64_outlist_type) + ": " + info.category;
        if (!result.isEmpty() && !info.creator.isEmpty()) result += "\n" + MyApp.settings.getLocalizedString(context, R.string.tksm_59_hist_add) + ": " + info.creator;
        if (!result.isEmpty() && !info.publisher.isEmpty()) result += "\n" + MyApp.settings.getLocalizedString(context, R.string.tksm_65_outlist_intitle) + ": " + info.publisher;

        return result;
    }

    /**
     * Computes the filtered image extension list once and reuses it until lastFilter is emptied.
     */
    private static String getExtensions() {
        if (!lastFilter.isEmpty()) return lastFilter;
        try {
            lastFilter = AppPaths.getImageModeExtensions();
            // Each replace only matches an extension with a semicolon on both sides, so one at the
            // very start or end of the list is kept.
            lastFilter = lastFilter.replace(";.avif;", ";");
            lastFilter = lastFilter.replace(";.svg;", ";");
            lastFilter = lastFilter.replace(";.jp2;", ";");
            lastFilter = lastFilter.replace(";.psd;", ";");
        } catch (Exception ignored) { }
        return lastFilter;
    }

    public static TextView getTextView2() {
        return textView;
    }

    public static FolderScope getMode() {
        return mode;
    }

    /**
     * Stops the timer and the loader thread, empties both lists and resets the worker; each step
     * runs even if an earlier one throws.
     */
    public static void clearAll() {
        try {
            worker.cancelTimer();
        } catch (Exception ignored) { }

        stopLoading();
        PreviewCache.clearLists();

        try {
            worker.reset();
        } catch (Exception ignored) { }
    }

    /**
     * Owns the Timer that repeatedly runs the LoadTask; startTime marks when the current run
     * began.
     */
    public static class Worker {
        private Timer timer = null;
        private boolean busy = false;
        /**
         * Created lazily by updateView and dropped by release.
         */
        private TextPageView view = null;
        private long startTime = 0L;

        static Timer getTimer(Worker instance) {
            return instance.timer;
        }

        static boolean isBusy(Worker instance) {
            return instance.busy;
        }

        static TextPageView getView(Worker instance) {
            return instance.view;
        }

        static void setStartTime(Worker instance, long startTime) {
            instance.startTime = startTime;
        }

        static void setBusy(Worker instance, boolean busy) {
            instance.busy = busy;
        }

        static void setView(Worker instance, TextPageView view) {
            instance.view = view;
        }

        /**
         * Returns null on failure, which start2 treats as a reason to clear everything.
         */
        private TimerTask createTask(Context context, Callback callback) {
            try{
                boolean loadEpubInfo = MyApp.settings.loadEpubListInfo();
                return new LoadTask(this, context, loadEpubInfo, callback);
            } catch (Exception ignored) {
            }
            return null;
        }

        public void reset() {
            PreviewCache.count = 0;
            this.busy = false;
        }

        /**
         * Stops the timer, frees the view's resources and drops it, so the next updateView builds
         * a new one.
         */
        public void release() {
            this.reset();
            this.cancelTimer();
            this.reset();
            try {
                TextPageView view = this.view;
                if(view != null) {
                    view.releaseResources();
                }
            } catch (Exception ignored) { }
            this.view = null;
        }

        /**
         * Starts a timer run when none is active or the active one is stale; while a recent run is
         * active it leaves it running with the enlarged queue.
         */
        public void start2(Context context, Callback callback) {
            try {
                // No timer means no run, so any leftover start time is discarded.
                if (this.timer == null) {
                    this.startTime = 0L;
                    this.busy = false;
                }

                if (PreviewCache.getCount() <= 0) {
                    PreviewCache.clearAll();
                    return;
                }

                // A run older than two minutes is treated as stale and restarted.
                if (this.startTime > 0L && System.currentTimeMillis() - this.startTime > 120000L) {
                    this.startTime = 0L;
                }

                if (this.startTime == 0L) {
                    this.busy = false;

                    // Keep the queued keys across the full reset.
                    List queuedKeys =  Collections.synchronizedList(new ArrayList());
                    try {
                        PreviewCache.count = 0;
                        synchronized (PreviewCache.getPageList()) {
                            queuedKeys.addAll(PreviewCache.getPageList());
                        }
                    } catch (Exception ignored) { }

                    // clearAll also cancels the timer and loader and empties recentKeys; only the
                    // queue is put back afterwards.
                    PreviewCache.clearAll();
                    try {
                        PreviewCache.count = 0;
                        synchronized (PreviewCache.getPageList()) {
                            PreviewCache.getPageList().addAll(queuedKeys);
                            PreviewCache.count = PreviewCache.getPageList().size();
                        }
                    } catch (Exception ignored) { }

                    if (PreviewCache.count <= 0) return;

                    this.timer = new Timer();
                    this.startTime = System.currentTimeMillis();
                    // StoragePaths is initialised here, before the task is created and scheduled.
                    if(!StoragePaths.isInitialized()){
                        StoragePaths.ensureInitialized(context);
                    }

                    TimerTask task = this.createTask(context, callback);
                    if (task == null) {
                        this.startTime = 0L;
                        PreviewCache.clearAll();
                        return;
                    }

                    this.busy = false;
                    // Runs immediately and then every 8 ms until the timer is cancelled.
                    this.timer.schedule(task, 0L, 8L);
                }
            } catch (Exception ignored) {
                this.startTime = 0L;
                PreviewCache.clearAll();
            }
        }

        /**
         * Whatever happens while cancelling, the timer reference is dropped and busy cleared in
         * the finally block.
         */
        public void cancelTimer() {
            try {
                if (this.timer != null) {
                    try {
                        this.timer.cancel();
                    } catch (Exception ignored) { }

                    try {
                        this.timer.notify();
                    } catch (Exception ignored) { }
                }
            }finally {
                this.timer = null;
                this.busy = false;
            }
        }
    }

    /**
     * Receives per-book and completion events for a batch; info is one store shared by all events
     * on this instance.
     */
    public abstract static class Callback {

        public abstract void onItem(Context context, String bookPath);

        public abstract void onDone(Context context);

        public final KeyValueStore info = new KeyValueStore();
    }

    /**
     * Same effect as clearLists.
     */
    public static void clearQueue() {
        clearLists();
    }
}
