/*
 * Keeps the reading history as a list of BookEntry items inherited from FileList2, plus a single
 * last-opened file stored in the "ezview.temp.last" preferences under key "file". The add methods
 * pass through addAndPersist into addEntryImpl, which validates and normalizes a path, merges it
 * with entries of the same first segment, and appends or replaces it. addAndPersist can then trim
 * the list to getHistorySize and write it to getHistoryPath. Methods on the shared item list take
 * lock() and release it in finally; addPathTo, syncList and syncCurrentFile use the list they are
 * given and take no lock. The dirty flag set by markDirty gates every save of the list.
 */
package app.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.MyApp;

import java.util.List;
import java.util.concurrent.locks.Lock;

import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.remote.ContextHolder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.TabMenu;

public class HistoryManager extends FileList2 {
    /**
     * Cleared at the start of each addEntryImpl call and refilled with the added entry's text, or
     * with the duplicate path, so an add rejected before that point leaves it cleared.
     */
    public final BookEntry tracker = new BookEntry();
    /**
     * The path last folded in by syncCurrentFile or switchCurrentFile; comparing a new path with
     * it decides whether the thumbnail cache is written. clearLastFile resets it to empty.
     */
    private String lastPath = "";
    /**
     * The last-file value last read by readLastFile or set by setLastFile or setCurrentPath.
     */
    private String currentPath = "";

    public HistoryManager() {
        super(TabMenu.MENU_TAB_HISTORY);
    }

    /**
     * Calls addEntryImpl with replaceExisting forced to true, so the new entry displaces entries
     * with the same first segment.
     */
    private boolean addEntryFrom(boolean forAdd, Context context, List list, String book, boolean missingCheck,
                                 boolean sameVolumeFilter, boolean updateFileSizeSaveEntries, boolean saveThumbCache) {
        return addEntryImpl(forAdd, context, list, book,
                missingCheck,
                true,
                sameVolumeFilter, updateFileSizeSaveEntries,
                saveThumbCache);
    }

    /**
     * Returns true only when an entry ended up in list. It rejects a null list, a blank path, one
     * containing "//", a cache-directory path, an unparsable or invalid file, and an empty path
     * part. An exception in the main block also gives false, but errors in the thumbnail-cache
     * step at the end are swallowed and cannot turn a success into false.
     */
    private boolean addEntryImpl(boolean forAdd, Context context, List list, String book, boolean missingCheck, boolean replaceExisting,
                                 boolean sameVolumeFilter, boolean updateFileSizeSaveEntries, boolean saveThumbCache) {
        tracker.clear();
        if (list == null) {
            return false;
        }
        book = book.trim();
        if (book.isEmpty()) {
            return false;
        }
        if (book.contains("//")) {
            return false;
        }
        book = StoragePaths.stripVolumePrefix(context, book);
        if (CachePaths.isCacheDir(context, book)) {
            return false;
        }
        if (forAdd && isDuplicate(list, book)) {
            tracker.reparse(book);
            return false;
        }

        final BookEntry entry = BookEntry.parse(book);
        if (entry == null) {
            return false;
        }

        if (!StoragePaths.isValidFile(context, entry)) {
            return false;
        }

        try {
            final String path = ViewUtils.getPathPart(entry.getFirstSegment());
            if (path.isEmpty()) {
                return false;
            }
            entry.setVisible(true);

            if (sameVolumeFilter) {
                // drop older entries that live under the same root as the new one
                String rootPath = AppPaths.getImageAndDocumentExtensions(false, false, true);
                // Applies only when the new entry shares a root with rootPath. Then every entry
                // whose getRootOf equals the new entry's root, ignoring case, is removed, and null
                // slots are pruned along the way.
                if (!rootPath.isEmpty() && ViewUtils.sameRoot(entry.getFirstSegment(), rootPath)) {
                    final String entryRoot = ViewUtils.getRootOf(entry.getFirstSegment());
                    // Walks from the end so that removing index i doesn't shift the indexes still
                    // to visit.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        final BookEntry existing = (BookEntry) list.get(i);
                        if (existing == null) {
                            list.remove(i);
                            markDirty();
                            continue;
                        }
                        String existingPath = existing.getFirstSegment();
                        if (!rootPath.isEmpty() && !ViewUtils.sameRoot(existingPath, rootPath)) {
                            continue;
                        }
                        final String existingRoot = ViewUtils.getRootOf(existingPath);
                        if (existingRoot == null || existingRoot.isEmpty()) {
                            continue;
                        }
                        if (!existingRoot.equalsIgnoreCase(entryRoot)) {
                            continue;
                        }

                        list.remove(i);
                        markDirty();
                    }
                }
            }

            // Entries whose first segment equals the new one, ignoring case, are merged into it
            // and removed. When forAdd is false, both sides are compared with volume prefixes
            // stripped.
            if (replaceExisting) {
                String book2;
                if (!forAdd) {
                    book2 = StoragePaths.stripVolumePrefix(context, entry.getFirstSegment());
                } else {
                    book2 = entry.getFirstSegment();
                }
                for (int i = list.size() - 1; i >= 0; i--) {
                    final BookEntry existing = (BookEntry) list.get(i);
                    if (existing == null) {
                        list.remove(i);
                        markDirty();
                        continue;
                    }

                    String exist = forAdd ? existing.getFirstSegment() : StoragePaths.stripVolumePrefix(context, existing.getFirstSegment());
                    if (exist.equalsIgnoreCase(book2)) {
                        // Keeps the later of each timestamp, and fills an empty thumb key or a
                        // non-positive size from the old entry; e.g. new startTime 0 and old 1700
                        // leaves 1700.
                        if (entry.startTime < existing.startTime) {
                            entry.startTime = existing.startTime;
                        }
                        if (entry.endTime < existing.endTime) {
                            entry.endTime = existing.endTime;
                        }
                        if (entry.getThumbKey().isEmpty()) {
                            entry.setThumbKey(existing.getThumbKey());
                        }
                        if (entry.getUncompressedSize() <= 0) {
                            entry.setUncompressedSize(existing.getUncompressedSize());
                        }

                        list.remove(i);
                        markDirty();
                    }
                }
            }

            // Times still zero or negative after merging are stamped with the current time, so a
            // fresh entry always gets both.
            if (entry.startTime <= 0) {
                entry.startTime = System.currentTimeMillis();
            }
            if (entry.endTime <= 0) {
                entry.endTime = System.currentTimeMillis();
            }

            // The size is looked up only when asked and still unknown; loadFileSize returning true
            // counts as a change.
            if (updateFileSizeSaveEntries && entry.getUncompressedSize() <= 0) {
                if (MyApp.instance.loadFileSize(context, entry)) {
                    markDirty();
                }
            }

            // Non-image entries with no resolved thumb key get their metadata refreshed.
            if (entry.getResolvedThumbKey().isEmpty() && FileType.typeOfName(entry.getDisplayName()) != FileType.IMAGE) {
                if (MyApp.instance.refreshMetadata(context, entry)) {
                    markDirty();
                }
            }

            // A match found by findIndexByPath is overwritten in place; otherwise the entry is
            // appended at the end.
            if (replaceExisting) {
                int index = FileList2.findIndexByPath(context, list, null, entry.toString());
                if (index < 0) {
                    list.add(entry);
                } else {
                    list.set(index, entry);
                }
            } else {
                list.add(entry);
            }

            tracker.reparse(entry.toString());
            markDirty();
        } catch (Exception e) {
            return false;
        }

        // The page-cache work runs after the list update and swallows its own errors, so reaching
        // this point already means success.
        if (!saveThumbCache) {
            return true;
        }

        try {
            CacheManager.enqueuePending(context, entry);
            if (MyApp.instance.getPageCache() != null) {
                MyApp.instance.getPageCache().put(context, entry,false);
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Returns the first index whose resolved thumb key equals path exactly, or -1. book must
     * parse, or -1 is returned; the match itself compares only path. Null items and items with no
     * key are skipped, and any exception gives -1.
     */
    public static int indexOfEntry(Context context, List list, String path, String book) {
        try {
            if (path == null || path.isEmpty()) {
                return -1;
            }
            if (book == null || book.isEmpty()) {
                return -1;
            }
            BookEntry entry = BookEntry.parse(book);
            if (entry == null) {
                return -1;
            }
            for (int idx = 0; idx < list.size(); idx++) {
                BookEntry next = (BookEntry) list.get(idx);
                if (next == null) {
                    continue;
                }
                String key = next.getResolvedThumbKey();
                if (key == null || key.isEmpty()) {
                    continue;
                }
                if (key.equals(path)) {
                    return idx;
                }
            }
        } catch (Exception e) {

        }
        return -1;
    }

    private boolean isDuplicate(List list, String currentFile) {
        return false;
    }

    /**
     * Returns false without writing while the list is not dirty. Otherwise it folds the stored
     * last file into list and clears the dirty flag. Then it writes list to getHistoryPath and
     * returns the write's result.
     */
    public boolean saveEntries(Context context, List list) {
        if (!isDirty()) {
            return false;
        }

        try {
            syncList(context, list);
            clearDirty();
            return FileList2.saveList(context, MyApp.instance.getHistoryPath(), list);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds to the shared item list under the lock; addAndPersist describes the flags.
     */
    public boolean addPath(Context context, String book, boolean missingCheck, boolean sameVolumeFilter, boolean updateFileSize, boolean saveEntries, boolean saveThumbCache) {
        return addPathLocked(true, context, book, missingCheck, sameVolumeFilter, updateFileSize, saveEntries, saveThumbCache);
    }

    /**
     * lock() may return null, in which case the add runs unlocked; any exception becomes false.
     */
    private boolean addPathLocked(boolean forAdd, Context context, String book, boolean missingCheck, boolean sameVolumeFilter, boolean updateFileSize, boolean saveEntries, boolean saveThumbCache) {
        Lock lock = lock();
        try {
            return addAndPersist(forAdd, context, getItems(),
                    book,
                    missingCheck,
                    sameVolumeFilter,
                    updateFileSize,
                    saveEntries,
                    saveThumbCache
            );
        } catch (Exception e) {
            return false;
        } finally {
            if (lock != null) {
                unlock(lock);
            }
        }
    }

    /**
     * Adds the entry. When saveEntries is set, it trims list to the history size, copies it into
     * the shared items if their hashes differ, and saves. Returns false only when the add is
     * rejected or an exception occurs; the save's own result is not returned.
     */
    private boolean addAndPersist(boolean forAdd, Context context, List list, String book, boolean missingCheck, boolean sameVolumeFilter, boolean updateFileSize, boolean saveEntries, boolean saveThumbCache) {
        try {
            if (!addEntryFrom(forAdd, context, list, book, missingCheck, sameVolumeFilter, updateFileSize, saveThumbCache)) {
                return false;
            }
            if (saveEntries) {
                trimList(list, MyApp.instance.getHistorySize());
                // Lists with the same elements in the same order hash alike, so replaceAll is
                // skipped when list already matches items, including when list is items itself.
                if (items.hashCode() != list.hashCode()) {
                    replaceAll(list);
                }
                saveEntries(context, list);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same as addPath but on a caller-supplied list and without taking the lock.
     */
    public boolean addPathTo(Context context, List list, String book, boolean missingCheck, boolean sameVolumeFilter, boolean updateFileSize, boolean saveEntries, boolean saveThumbCache) {
        return addAndPersist(true, context, list, book,
                missingCheck,
                sameVolumeFilter, updateFileSize, saveEntries, saveThumbCache);
    }

    /**
     * Adds without the same-root filter, size lookup or save, and with forAdd false, so existing
     * paths are compared with volume prefixes stripped.
     */
    public boolean addPathSilently(Context context, List list, String book, boolean saveThumbCache) {
        return addAndPersist(false, context, list, book,
                true,
                false, false,
                false, saveThumbCache);
    }

    /**
     * Removes the stored last file and resets lastPath; currentPath is left unchanged.
     */
    public void clearLastFile(Context context) {
        if (context == null) {
            return;
        }
        try {
            final SharedPreferences prefs = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.remove("file");
            editor.apply();
            lastPath = "";
        } catch (Exception e) {
        }
    }

    /**
     * Clears the stored last file only when both first segments match, ignoring case, after volume
     * prefixes are stripped. Returns whether it cleared.
     */
    public boolean clearIfSame(Context context, BookEntry entry, BookEntry currentFile) {
        if (context == null) {
            return false;
        }
        if (entry == null) {
            return false;
        }
        if (currentFile == null) {
            return false;
        }
        try {
            final String lastValue = StoragePaths.stripVolumePrefix(context, entry.getFirstSegment());
            final String compareValue = StoragePaths.stripVolumePrefix(context, currentFile.getFirstSegment());
            if (compareValue.equalsIgnoreCase(lastValue)) {
                clearLastFile(context);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Deletes the saved history file; the in-memory list is not changed here.
     */
    public void updateMenuTab(Context context) {
        try {
            SafFileUtils.deleteFile(context, MyApp.instance.getHistoryPath());
        } catch (Exception e) {}
    }

    /**
     * Searches the shared items without taking the lock; removeByPath and replaceEntry call it
     * while holding the lock.
     */
    public int indexOfPath(Context context, String book) {
        return FileList2.findIndexByPath(context, items, null, book);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean reload(Context context) {
        return reloadWithFlag(context, true);
    }

    /**
     * Reloads the list, then folds in the stored last file. setDirty afterwards overrides any
     * markDirty from that sync, so the flag ends as the reload's result. If the reload throws, the
     * flag is restored to its earlier value before the error is rethrown.
     */
    public boolean reloadWithFlag(Context context, boolean history) {
        boolean prevDirty = isDirty();
        boolean result;
        try {
            result = reloadFromSettings(context, history);
        } catch (Throwable e) {
            try {
                syncWithSettings(context);
                setDirty(prevDirty);
            } catch (Exception ignored) {
            }
            throw e;
        }
        try {
            syncWithSettings(context);
            setDirty(result);
        } catch (Exception e) {
        }
        return isDirty();
    }

    /**
     * Rebuilds the list from the saved lines. It skips blank lines and relative paths that neither
     * getDirEntry nor findEntry knows. With flag true, entries are merged into a snapshot of the
     * current items through addPathTo. With flag false, the items are cleared first and entries
     * are appended without replacement. An empty or missing file returns false and leaves the list
     * alone.
     */
    private boolean reloadFromSettings(Context context, boolean flag) {
        try {
            final List<String> names = FileList2.readList(context, MyApp.instance.getHistoryPath());
            if (names == null || names.isEmpty()) {
                return false;
            }
            if (!flag) {
                clear2();
            }
            // set when an entry in the older format is found, so the list is saved again
            boolean oldFile = false;
            final List addList = snapshot();
            for (String entry : names) {
                entry = entry.trim();
                if (entry.isEmpty()) {
                    continue;
                }
                if (!oldFile && entry.startsWith("_$(")) {
                    oldFile = true;
                }
                entry = StoragePaths.stripVolumePrefix(context, entry);
                // Lines starting with "_$(#" skip the lookup. A "/)$_" marker in them is rewritten
                // to ")$_", and the list is flagged to be written again.
                boolean isFormat = entry.startsWith("_$(#");
                if (!isFormat && !entry.startsWith("/")) {
                    if (MyApp.instance.getDirEntry(context, entry) == null && MyApp.instance.findEntry(context, entry) == null) {
                        continue;
                    }
                }
                if (isFormat) {
                    if (entry.contains("/)$_")) {
                        entry = entry.replace("/)$_", ")$_");
                        oldFile = true;
                    }
                }

                if (flag) {
                    addPathTo(context, addList, entry,
                            true, false, false, false, false);
                } else {
                    addEntryImpl(false, context, addList, entry,
                            true, false,
                            false, false, false);
                }

            }

            // Trimmed to the configured size before it replaces the shared items.
            trimList(addList, MyApp.instance.getHistorySize());

            replaceAll(addList);

            if (oldFile) {
                saveEntries(context, addList);
            }
        } catch (Exception e) {
        }
        // Returns the dirty state rather than a load result; reloadWithFlag stores it back as the
        // flag.
        return isDirty();
    }

    /**
     * Returns the stored last file with its volume prefix stripped, or "" if it is missing,
     * unparsable or no longer a valid file. A successful read also sets currentPath. If the first
     * parse fails, initBase is called again and the parse is retried once.
     */
    public String readLastFile(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PendingValueHolder.initBase(context);
            final SharedPreferences prefs = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (prefs == null) {
                return "";
            }
            final String stored = prefs.getString("file", "");
            if (stored.isEmpty()) {
                return "";
            }
            String path = StoragePaths.stripVolumePrefix(context, stored);
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                PendingValueHolder.initBase(context);
                path = StoragePaths.stripVolumePrefix(context, path);
                entry = BookEntry.parse(path);
                if (entry == null) {
                    return "";
                }
            }
            if (!StoragePaths.isValidFile(context, entry)) {
                return "";
            }
            currentPath = path;
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Locked sync of the shared items with no forced thumbnail-cache write.
     */
    public String syncWithSettings(Context context) {
        return syncCurrentFileLocked(context, false);
    }

    public String syncList(Context context, List list) {
        return syncCurrentFile(context, list, false);
    }

    /**
     * Folds the path from getBackupText into list with the same-root filter and replacement, but
     * without saving; the file size is always looked up. The updateFileSize argument, or a path
     * differing from lastPath ignoring case, decides whether the thumbnail cache is written.
     * Returns that path, or "" on error.
     */
    public String syncCurrentFile(Context context, List list, boolean updateFileSize) {
        try {
            String path = MyApp.instance.getBackupText(context);
            if (!path.isEmpty()) {
                boolean changed = addPathTo(context, list, path,
                        true,
                        true,
                        true,
                        false, updateFileSize || !path.equalsIgnoreCase(lastPath));
                if (changed) {
                    markDirty();
                }
                lastPath = path;
            }
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs syncCurrentFile on the shared items under the lock.
     */
    public String syncCurrentFileLocked(Context context, boolean updateFileSize) {
        Lock lock = lock();
        try {
            final List<BookEntry> list = getItems();
            final String book = syncCurrentFile(context, list, updateFileSize);
            return book;
        } finally {
            if (lock != null) {
                unlock(lock);
            }
        }
    }

    /**
     * Empties the list and marks it dirty, so the next save writes the empty state.
     */
    @Override
    public void clear2() {
        super.clear2();
        markDirty();
    }

    /**
     * Normalizes and parses book, then looks up its first segment as a lower-cased toSafeKey under
     * the lock and removes that item. Returns the removed index, or -1 if book is unparsable or
     * has no match.
     */
    public int removeByPath(Context context, String book) {
        int index;
        book = StoragePaths.stripVolumePrefix(context, book);
        final BookEntry entry = BookEntry.parse(book);
        if (entry == null) {
            return -1;
        }
        final String path = ViewUtils.toSafeKey(entry.getFirstSegment().trim()).toLowerCase();
        final Lock lock = lock();
        try {
            index = indexOfPath(context, path);
            if (index >= 0) {
                getItems().remove(index);
                markDirty();
            }
        } finally {
            if (lock != null) {
                unlock(lock);
            }
        }
        return index;
    }

    /**
     * Replaces the item matching entry's first segment, after calling resetBook on entry; nothing
     * happens when no item matches.
     */
    public void replaceEntry(Context context, BookEntry entry) {
        if (entry == null) {
            return;
        }
        final Lock lock = lock();
        try {
            final int index = indexOfPath(context, StoragePaths.stripVolumePrefix(context, entry.getFirstSegment()));
            if (index >= 0) {
                MyApp.instance.resetBook(context, entry);
                items.set(index, entry);
                markDirty();
            }
        } finally {
            if (lock != null) {
                unlock(lock);
            }
        }
    }

    /**
     * Returns false when clean. Otherwise it syncs the last file into the shared items and saves a
     * snapshot of them.
     */
    public boolean persistAll(Context context) {
        if (!isDirty()) {
            return false;
        }
        try {
            final String book = syncWithSettings(context);
            return saveEntries(context, snapshot());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores entry as the last file. The first segment is rewritten in place without its volume
     * prefix, so the caller's entry changes, and cache-directory paths are refused. With isSaf,
     * the path must be a named volume or a valid file, or false is returned; an empty thumb key
     * and the size are then filled in. On success, currentPath is set and the list is marked
     * dirty.
     */
    public boolean setLastFile(Context context, BookEntry entry, boolean useEndTime, boolean isSaf, boolean isThumbBook) {
        if (context == null) {
            return false;
        }
        if (entry == null) {
            return false;
        }
        try {
            PendingValueHolder.initBase(context);
            String path = StoragePaths.stripVolumePrefix(context, entry.getFirstSegment());
            if (CachePaths.isCacheDir(context, path)) {
                return false;
            }
            entry.setSegment(0, path);
            if (isSaf) {
                String resolved = StoragePaths.resolveAbsolute(context, path);
                if (StoragePaths.isNamedVolume(context, resolved) || StoragePaths.isValidFile(context, entry)) {
                    if (entry.getThumbKey().isEmpty()) {
                        try {
                            entry.setThumbKey(ViewUtils.buildThumbKey(context, resolved));
                        } catch (Exception e) {
                        }
                    }
                    MyApp.instance.loadFileSize(context, entry);
                } else {
                    return false;
                }
            }
            if (useEndTime) {
                entry.setEndTime(System.currentTimeMillis());
            }
            String value = StoragePaths.stripVolumePrefix(context, entry.toString());
            SharedPreferences prefs = context.getSharedPreferences("ezview.temp.last", Context.MODE_PRIVATE);
            if (prefs == null) {
                return false;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return false;
            }
            editor.putString("file", value);
            editor.apply();
            currentPath = value;
            markDirty();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Under the lock, folds the stored last file into the items. Then, unless that file equals
     * path ignoring case, it adds path with the thumbnail cache written. Finally it records path
     * as lastPath. An empty stored value fails the blank-path check and adds nothing.
     */
    public boolean switchCurrentFile(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        final Lock lock = lock();
        try {
            final List<BookEntry> list = getItems();
            PendingValueHolder.initBase(context);
            boolean prevDirty = isDirty();
            String lastValue = readLastFile(context);
            setDirty(prevDirty);

            // The last file's thumbnail cache is written only when it differs from lastPath.
            final boolean diffLast = !lastValue.equalsIgnoreCase(lastPath);
            final boolean currentHit = lastValue.equalsIgnoreCase(path);
            addPathTo(context, list, lastValue,
                    true,
                    true,
                    true,
                    false,
                    diffLast);
            path.equalsIgnoreCase(lastValue);
            if (!currentHit) {
                addPathTo(context, list, path,
                        true,
                        true,
                        true,
                        true, true
                );
            }
            lastPath = path;
        } catch (Exception e) {
            return false;
        } finally {
            if (lock != null) {
                unlock(lock);
            }
        }
        return true;
    }

    public void setCurrentPath(String path) {
        currentPath = path;
    }

    /** The path text of the entry at index, or "" past the end. */
    public String getPathAt(int index) {
        BookEntry entry = getItem(index);
        return entry == null ? "" : entry.toString();
    }

    /** Adds the book to the history (checked, size loaded, saved), as the list screens do. */
    public boolean addEntry(Context context, BookEntry entry) {
        if (entry == null) {
            return false;
        }
        return addPath(context, entry.toString(), true, true, true, true, true);
    }

    /** Writes the history when it changed. */
    public boolean save(Context context) {
        return persistAll(context);
    }

    /**
     * Same as save(Context), using the context from ContextHolder.
     */
    public boolean save() {
        return persistAll(ContextHolder.getContext());
    }

    /** A viewer closing: what it changed in the history is written before it goes. */
    public void detach(Context context) {
        persistAll(context);
    }
}
