package app.viewer;

import android.app.Activity;
import android.os.Handler;

import app.book.BookController;
import app.catalog.BookEntry;
import app.dropbox.FileTaskManager;
import app.reader.options.ViewMode;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import java.io.File;
import java.util.List;

/**
 * Shared file operations of the viewers: the opened book, the viewer mode in front, the file a
 * viewer was launched with, and the filters for entry lists.
 */
public class FileOps {

    /** Which entries of a list are kept: files only, folders only, or both. */
    public enum EntryKind {
        FILE,
        FOLDER,
        BOTH,
    }

    /**
     * Result of a file lookup: onLoaded gets the resolved path, onError a failure, and onResult
     * the plain result string of the path lookup chain.
     */
    public abstract static class LoadCallback {
        public void onLoaded(String path, boolean isFolder) {
        }

        public void onError() {
        }

        public void onResult(String result) {
        }
    }

    public interface ResultListener {
        void onResult(String result);
    }

    public interface Listener {
        void onSelected(String path);
    }

    private static BookController openedBook = null;
    private static ViewMode viewMode = ViewMode.NONE;

    /** The book opened by the viewers; made on first use. */
    public static synchronized BookController getInstance() {
        if (openedBook == null) {
            openedBook = new BookController();
        }
        return openedBook;
    }

    public static BookController getProgressDialog() {
        return getInstance();
    }

    private static FileTaskManager cacheManager = null;

    /** The app's one file task manager (copies, moves, remote storage work); made on first use. */
    public static synchronized FileTaskManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new FileTaskManager();
        }
        return cacheManager;
    }

    private static app.storage.StorageManager2 dataStore = null;

    /** The app's one storage manager (the providers that list local and remote folders); made on first use. */
    public static synchronized app.storage.StorageManager2 getDataStore() {
        if (dataStore == null) {
            dataStore = new app.storage.StorageManager2();
        }
        return dataStore;
    }

    /** Records the viewer that is in front. */
    public static synchronized void setViewMode(ViewMode mode, Activity activity) {
        viewMode = mode == null ? ViewMode.NONE : mode;
    }

    /** Clears the viewer mode, only when the given mode is still the one in front. */
    public static synchronized void clearViewMode(ViewMode mode) {
        if (viewMode == mode) {
            viewMode = ViewMode.NONE;
        }
    }

    /**
     * Takes the file the activity was launched with: the "file" extra first, then the intent's
     * data or clip URI. The callback runs on the handler when one is given.
     */
    public static void openIntentResolved(Activity activity, Handler handler, final LoadCallback callback) {
        if (activity == null || callback == null) {
            return;
        }
        String path = "";
        try {
            path = StoragePaths.getIntentPath(activity);
            if (path == null || path.isEmpty()) {
                path = StoragePaths.firstFromIntent(activity, "");
            }
        } catch (Exception e) {
        }
        final boolean isFolder = path != null && !path.isEmpty() && new File(path).isDirectory();
        // A folder opens at its first picture by name; the view pages on through the folder.
        String[] pictures = isFolder ? new File(path).list((dir, name) -> app.catalog.FileType.isImage(name)) : null;
        if (pictures != null && pictures.length > 0) {
            java.util.Arrays.sort(pictures, String.CASE_INSENSITIVE_ORDER);
            path = new File(path, pictures[0]).getPath();
        }
        final String resolved = path == null ? "" : path;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (resolved.isEmpty()) {
                    callback.onError();
                } else {
                    callback.onLoaded(resolved, isFolder);
                }
            }
        };
        if (handler != null) {
            handler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Drops, in place, the entries of the other kind. Items are BookEntry objects or their text;
     * items that do not parse are left for the caller.
     */
    public static void filterRootList(List list, EntryKind kind) {
        if (list == null || kind == null || kind == EntryKind.BOTH) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            BookEntry entry = toEntry(list.get(i));
            if (entry != null && entry.isFolder() != (kind == EntryKind.FOLDER)) {
                list.remove(i);
            }
        }
    }

    /** Like filterRootList; files are also kept only when their name has one of the extensions. */
    public static void filterEntries(List list, EntryKind kind, String extensions) {
        filterRootList(list, kind);
        if (list == null || extensions == null || extensions.isEmpty()) {
            return;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            BookEntry entry = toEntry(list.get(i));
            if (entry != null && !entry.isFolder() && !ViewUtils.matchesExtensions(entry.getFirstSegment(), extensions)) {
                list.remove(i);
            }
        }
    }

    private static BookEntry toEntry(Object item) {
        if (item instanceof BookEntry) {
            return (BookEntry) item;
        }
        return item == null ? null : BookEntry.parse(item.toString());
    }

    /**
     * The entries of a local folder, files and folders as kind asks; names starting with "." only
     * when showHidden is set. Null when the folder cannot be read.
     */
    public static List<BookEntry> listEntries(android.content.Context context, String dirPath, EntryKind kind, boolean showHidden) {
        app.catalog.FileValidator dir = new app.catalog.FileValidator(context, dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        app.catalog.FileValidator[] items = dir.listFiles();
        if (items == null) {
            return null;
        }
        List<BookEntry> list = new java.util.ArrayList<>();
        for (app.catalog.FileValidator item : items) {
            if (!showHidden && item.getName().startsWith(".")) {
                continue;
            }
            BookEntry entry = BookEntry.fromItem(context, item);
            if (entry != null) {
                list.add(entry);
            }
        }
        filterRootList(list, kind);
        return list;
    }

    public static FileTaskManager getTaskManager() {
        return getCacheManager();
    }

    public static FileTaskManager obtainTaskRunner(Activity activity) {
        return getCacheManager();
    }

    /** Reads the settings file again (after another screen changed it). */
    public static void reloadConfig(android.content.Context context) {
        com.alvario.easyview.MyApp.settings.loadConfig(context);
    }

    /** Where a picture saved from a book goes: the device's Pictures folder, under the app's name. */
    private static File photoFolder() {
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "EasyView");
        dir.mkdirs();
        return dir;
    }

    /** A new picture file named after the time (made unique with a counter when asked). */
    public static String buildPhotoPath(android.content.Context context, boolean unique) {
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new java.util.Date());
        File file = new File(photoFolder(), stamp + ".jpg");
        for (int i = 1; unique && file.exists(); i++) {
            file = new File(photoFolder(), stamp + "_" + i + ".jpg");
        }
        return file.getAbsolutePath();
    }

    /** The picture file number seq of a series saved under the prefix. */
    public static String buildPhotoFileName(android.content.Context context, String prefix, int seq) {
        return new File(photoFolder(), String.format(java.util.Locale.US, "%s_%03d.jpg", prefix, seq)).getAbsolutePath();
    }
}
