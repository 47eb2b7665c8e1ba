package app.catalog;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.remote.StoragePaths;

/**
 * The find screen's search: walks a folder for file and folder names that contain the query,
 * ignoring case, and hands the found paths to a callback in batches from a background thread.
 * Entries inside zip archives are found as "archive\tentry" paths. The search ends at the
 * limit, when stopped through refresh(), or when the callback's activity is finishing.
 */
public class ListAdapter {

    public static abstract class SearchCallback {
        public AppCompatActivity getActivity() { return null; }
        public abstract void onResults(ListAdapter session, List items);
        public void onPathChanged(ListAdapter session, String path) {}
        public abstract void onDone(ListAdapter session);
    }

    /**
     * Static like FileSearcher's flag: refresh() stops every running search, flush() lets the
     * next one run.
     */
    private static volatile boolean stopped = false;

    private int limit = 0;
    private SearchScope scope = SearchScope.FILENAME;
    private boolean fileNameOnly = true;
    private boolean searchZip = false;
    private boolean showHidden = false;
    private boolean autoStart = true;
    private int found = 0;

    public static void refresh() {
        stopped = true;
    }

    public static void flush() {
        stopped = false;
    }

    public ListAdapter setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public ListAdapter setScope(SearchScope scope) {
        this.scope = scope == null ? SearchScope.FILENAME : scope;
        return this;
    }

    /** File names are matched; folder names only for the CONTENTS and ALL scopes. */
    public ListAdapter setFileNameOnly(boolean fileNameOnly) {
        this.fileNameOnly = fileNameOnly;
        return this;
    }

    public ListAdapter setSearchZip(boolean searchZip) {
        this.searchZip = searchZip;
        return this;
    }

    public ListAdapter setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    /** When set, search() runs in a background thread; otherwise on the caller's thread. */
    public ListAdapter setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    /** The result limit; 0 or less means no limit. */
    public int getCount() {
        return limit;
    }

    public void reset() {
        found = 0;
    }

    public void search(final Context context, final String path, final boolean recursive, final String query, final SearchCallback callback) {
        final String needle = query == null ? "" : query.trim().toLowerCase();
        Runnable run = () -> {
            List batch = new ArrayList();
            try {
                if (!needle.isEmpty() && path != null && !path.isEmpty()) {
                    String sysPath = StoragePaths.resolveSpecialPath(context, path);
                    if (!sysPath.isEmpty()) {
                        scan(new File(sysPath), needle, recursive, callback, batch, new long[]{0, 0});
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    if (!batch.isEmpty() && callback != null) callback.onResults(this, new ArrayList(batch));
                } catch (Exception ignored) {
                }
                try {
                    if (callback != null) callback.onDone(this);
                } catch (Exception ignored) {
                }
            }
        };
        if (autoStart) {
            new Thread(run).start();
        } else {
            run.run();
        }
    }

    private boolean isDone(SearchCallback callback) {
        if (stopped) return true;
        if (limit > 0 && found >= limit) return true;
        try {
            AppCompatActivity activity = callback == null ? null : callback.getActivity();
            return activity != null && activity.isFinishing();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * times[0] and times[1] hold when the path and the last batch were last reported, so both go
     * out at most every 300 ms.
     */
    private void scan(File dir, String needle, boolean recursive, SearchCallback callback, List batch, long[] times) {
        if (isDone(callback)) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        if (callback != null && now - times[0] > 300) {
            times[0] = now;
            callback.onPathChanged(this, dir.getAbsolutePath());
        }
        boolean folders = scope == SearchScope.CONTENTS || scope == SearchScope.ALL;
        for (File file : files) {
            if (isDone(callback)) return;
            String name = file.getName();
            if (!showHidden && name.startsWith(".")) continue;
            if (file.isDirectory()) {
                if (folders && name.toLowerCase().contains(needle)) add(file.getAbsolutePath(), batch);
                if (recursive) scan(file, needle, true, callback, batch, times);
            } else {
                if (fileNameOnly && name.toLowerCase().contains(needle)) add(file.getAbsolutePath(), batch);
                String lower = name.toLowerCase();
                if (searchZip && (lower.endsWith(".zip") || lower.endsWith(".cbz"))) scanZip(file, needle, callback, batch);
            }
            now = System.currentTimeMillis();
            if (callback != null && !batch.isEmpty() && now - times[1] > 300) {
                times[1] = now;
                callback.onResults(this, new ArrayList(batch));
                batch.clear();
            }
        }
    }

    private void scanZip(File archive, String needle, SearchCallback callback, List batch) {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements() && !isDone(callback)) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String entryName = entry.getName();
                String base = entryName.substring(entryName.lastIndexOf('/') + 1);
                if (base.toLowerCase().contains(needle)) add(archive.getAbsolutePath() + "\t" + entryName, batch);
            }
        } catch (Exception ignored) {
        }
    }

    private void add(String path, List batch) {
        batch.add(path);
        found++;
    }
}
