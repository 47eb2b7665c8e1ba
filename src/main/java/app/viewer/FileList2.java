/*
 * Keeps an in-memory list of BookEntry items for one tab, guarded by a read/write lock, along with
 * static helpers that load, save and search such lists. The mutators (clear2, removeAt, setAt,
 * replaceAll) take the write lock from lock() and release it in finally. snapshot and getItem take
 * the read lock, and snapshot hands back per-entry copies so callers can work on them without
 * holding it. The searches scan from the end backwards, so the highest-index match wins. Sort and
 * display keys join zero-padded numbers with "_$_" so that plain string ordering follows the
 * numeric fields.
 */
package app.viewer;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.prefs.KeyValueStore;
import app.remote.ReadWriteLockHolder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.TabMenu;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

@SuppressWarnings({"lossy-conversions", "ReadWriteStringCanBeUsed"})
public abstract class FileList2 {
    // Backing list, returned as is by getItems and getEntries; snapshot is the copying
    // alternative.
    protected final List<BookEntry> items;
    protected final TabMenu tab;
    // Cache from thumb key to display name, filled by buildKey when getKey runs on the bookmark
    // tab.
    protected final KeyValueStore nameMap;
    private final ReadWriteLockHolder locks;
    // Set by markDirty or setDirty and cleared by clearDirty; none of the list mutators here touch
    // it.
    protected boolean dirty = false;

    public FileList2(TabMenu aTab) {
        this.items = new ArrayList();
        this.locks = new ReadWriteLockHolder();
        this.nameMap = new KeyValueStore();
        this.tab = aTab;
    }

    // A missing or unreadable file and an empty file both give null, so callers need only a null
    // check.
    public static List readList(Context ctx, String listFile) {
        List list = SafFileUtils.readLines(ctx, listFile, TextEncoding.ttUTF8);
        if (list == null || list.isEmpty())
            return null;
        return list;
    }

    // Works on a shallow copy of the caller's list and silently drops entries that fail
    // isValidFile, or whose alias-stripped string fails isValidPath. Writes are serialized on the
    // class monitor, and any exception gives false.
    public static boolean saveList(Context ctx, String listFile, List items) {
        if (listFile == null || listFile.isEmpty())
            return false;
        if (items == null)
            return false;
        try {
            List<BookEntry> itemsCopy = new ArrayList<>(items);
            List<String> lines = new ArrayList<String>();

            MyApp.core.sync();
            for (BookEntry p : itemsCopy) {

                if (!StoragePaths.isValidFile(ctx, p))
                    continue;
                String pp = p.toString();
                // The stored line uses the same stripRootAlias conversion that findIndexByPath
                // applies before comparing paths.
                pp = StoragePaths.stripRootAlias(ctx,pp);
                if (!StoragePaths.isValidPath(pp))
                    continue;
                lines.add(pp);
            }
            synchronized (FileList2.class) {
                return SafFileUtils.writeLines(listFile, lines);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    // The path is trimmed, alias-stripped, normalized and parsed, and only its lowercased first
    // segment is compared. A non-null map acts as a gate: a stored value <= 0 returns -1 without
    // scanning, and a hit writes 1 under the key.
    public static int findIndexByPath(Context ctx, List list, KeyValueStore map, String aPath) {
        String altName, pp, key;
        key = aPath.trim();
        if (key.isEmpty())
            return -1;
        int i, start;
        altName = StoragePaths.stripRootAlias(ctx,key);
        key =ViewUtils.normalizePath(altName);

        BookEntry p = BookEntry.parse(key);
        if (p == null)
            return -1;
        // Both this key and pp below are lowercased, so matching ignores case even before
        // pathEquals is asked to.
        key = ViewUtils.normalizePath(p.getFirstSegment().toLowerCase());

        if (map != null) {
            int v = map.getInt(key);
            if (v <= 0)
                return -1;
        }
        start = list.size() - 1;
        for (i = start; i >= 0; i--) {

            p = (BookEntry) list.get(i);
            if (p == null)
                continue;

            pp = StoragePaths.stripRootAlias(ctx,p.getFirstSegment()).toLowerCase();
            pp = ViewUtils.normalizePath(pp);

            if (ViewUtils.pathEquals(pp, key, true)) {
                if (map != null)
                    map.putInt(key, 1);
                return i;
            }
        }
        return -1;
    }

    public static int indexOfPath(Context ctx, List list, String aPath) {
        return findIndexByPath(ctx, list, null, aPath);
    }

    // ensureThumbKey runs first so that getResolvedThumbKey has a value. An item without a usable
    // key returns -1 instead of matching.
    public static int indexOfItem(Context ctx,List list, BookEntry item) {
        String key;
        if (item == null)
            return -1;
        ViewUtils.ensureThumbKey(ctx, item);
        key = item.getResolvedThumbKey();
        if (key == null || key.isEmpty())
            return -1;
        return indexOfSeed(ctx,list,key);
    }

    // Compares resolved thumb keys ignoring case, scanning backwards. key must not be null because
    // of the trim.
    public static int indexOfSeed(Context ctx,List list, String key) {
        BookEntry p;
        key = key.trim();
        if (key.isEmpty())
            return -1;
        int start, i;
        start = list.size() - 1;
        for (i = start; i >= 0; i--) {
            p = (BookEntry) list.get(i);
            if (p == null)
                continue;
            if (p.getResolvedThumbKey().equalsIgnoreCase(key))
                return i;
        }
        return -1;
    }

    // Result has the form name_?_key_?_path. For example, key "k1" with a map that lacks it stores
    // displayNameOf(first segment) under "k1", so later calls reuse the name. With an empty key
    // the middle part is empty, giving name_?__?_path.
    public static String buildKey(Context ctx, KeyValueStore nameMap, BookEntry item) {
        String ret = "", key;
        key= item.getThumbKey();
        if (key.isEmpty()) {
            ret = ViewUtils.displayNameOf(item.getFirstSegment());
        } else {
            if (nameMap == null) {
                ret = ViewUtils.displayNameOf(item.getFirstSegment());
            } else {
                ret = nameMap.getStringValue(key);
                if (ret.isEmpty()) {
                    ret = ViewUtils.displayNameOf(item.getFirstSegment());
                    nameMap.putString(key, ret);
                }
            }
        }
        ret = ret + "_?_" + key + "_?_" + item.joinSegmentsWith("/", false, true, true);
        return ret;
    }


    // The limit is clamped: 0 becomes 3000, anything <= 10 (negatives too) becomes 10, and
    // anything above 3000 becomes 3000. Removal is from the front, so the newest tail is kept. For
    // example, 3005 entries with limit 0 lose the first 5. An exception just stops the trimming.
    public void trimList(List m_files2, int limit) {
        int fmax = 3000;
        if (m_files2 == null)
            return;
        if (limit == 0)
            limit = fmax;
        if (limit <= 10)
            limit = 10;

        if (limit > fmax)
            limit = fmax;

        try {
            for (; m_files2.size() > limit; )
                m_files2.remove(0);
        } catch (Exception ignored) {
        }
    }

    // Reads the size without taking the read lock, as isEmpty3 does.
    public int count() {
        return this.items.size();
    }

    public void clear2() {
        Lock wlock = lock();
        try {
            this.items.clear();
        } finally {
            if (wlock != null)
                unlock(wlock);
        }

    }

    public List snapshot() {
        Lock rlock = null;
        rlock = readLock();
        try {
            List list = getItems();
            return copyItems(list);
        } finally {
            if (rlock != null)
                unlock(rlock);
        }
    }

    // Copies each entry through the BookEntry copy constructor. Any exception discards the partial
    // copy and gives an empty list.
    public List copyItems(List items) {
        if (items == null)
            return new ArrayList();
        try {
            List list = new ArrayList();
            for (BookEntry item : (List<BookEntry>) items) {
                list.add(new BookEntry(item));
            }
            return list;
        } catch (Exception ignored) {
        }
        return new ArrayList();
    }

    // Returns the live entry rather than a copy, and searches without the read lock.
    public BookEntry getItemBySeed(Context ctx,String ck) {
        int i = indexOfSeed(ctx,this.items, ck);
        if (i >= 0) {
            int mm = i;
            return (BookEntry) this.items.get(mm);
        }
        return null;
    }

    // An out-of-range index throws after finally has released the read lock.
    public BookEntry getItem(int index) {
        BookEntry item2 = null;
        Lock rlock;
        rlock = readLock();
        try {
            item2 = (BookEntry) this.items.get(index);
        } finally {
            if (rlock != null)
                unlock(rlock);
        }
        return item2;
    }

    public boolean isEmpty3() {
        return this.items.isEmpty();
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean aValue) {
        this.dirty = aValue;
    }

    public Lock readLock() {
        return this.locks.readLock();
    }

    public void unlock(Lock lock) {
        if (lock != null)
            this.locks.unlock(lock);
    }

    public Lock lock() {
        return this.locks.writeLock();

    }

    public void clearDirty() {
        this.dirty = false;
    }

    public List getItems() {
        return this.items;
    }

    public TabMenu getTab() {
        return this.tab;
    }

    // The end time comes first, padded to 14 digits, so string sorting orders by it numerically.
    // For example, 42 becomes "00000000000042" and sorts before 100. The item's string follows the
    // distinct "_$#$_" separator.
    protected String buildSortKey(Context ctx, BookEntry item) {
        String seedKey = getKey(ctx, item);
        return String.format(Locale.getDefault(), "%014d", item.getEndTime()) + "_$_" + seedKey + "_$_" +
                String.format(Locale.getDefault(), "%05d", item.getRating()) + "_$_" +
                item.getPageFloor() + "_$_" + item.getLastName() + "_$#$_" + item;
    }

    // PDF keys order by display name, seed key, page floor and open time. The others add rating
    // and last name, and end with end time.
    protected String buildDisplayKey(Context ctx,BookEntry item) {
        String seedKey = getKey(ctx, item);
        if (FileType.typeOfArchive(seedKey) == FileType.PDF) {
            return ViewUtils.displayNameOf(item.getFirstSegment()) + "_$_" + seedKey + "_$_" + String.format(Locale.getDefault(), "%014d", item.getPageFloor()) + "_$_" + item.getOpenTime() + "_$#$_" + item;
        } else {
            return ViewUtils.displayNameOf(item.getFirstSegment()) + "_$_" + seedKey + "_$_" + String.format(Locale.getDefault(), "%05d", item.getRating()) + "_$_" + item.getLastName() + "_$_" + String.format(Locale.getDefault(), "%014d", item.getPageFloor()) + "_$_" + item.getEndTime() + "_$#$_" + item;
        }
    }


    // Only the bookmark tab uses the name-prefixed buildKey form; the other tabs use the joined
    // path alone.
    public String getKey(Context ctx,BookEntry item) {
        boolean isBookMark;
        isBookMark = (getTab() == TabMenu.MENU_TAB_BOOKMARK);
        if (isBookMark)
            return buildKey(ctx, this.nameMap, item);
        else
            return item.joinSegmentsWith("/", false, true, true);
    }

    // Searches a snapshot so the lock is not held during the search. On a thumb-key match it
    // overwrites the caller's first segment in place with the matched entry's alias-stripped path
    // and returns that same object. No match, an empty list or an exception gives null.
    public BookEntry resolvePath(Context ctx,BookEntry item) {
        if (item == null)
            return null;
        try {
            int h = -1;
            List list = snapshot();
            if (list == null || list.isEmpty())
                return null;
            h = indexOfItem(ctx,list, item);
            if (h >= 0) {
                String p = ((BookEntry) list.get(h)).getFirstSegment();
                p = StoragePaths.stripRootAlias(ctx, p);
                item.setSegment(0,p);
                return item;

            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public BookEntry removeAt(int index) {
        BookEntry bookEntry = null;
        Lock wlock = lock();
        try {
            bookEntry = (BookEntry) items.remove(index);
        } finally {
            if (wlock != null)
                unlock(wlock);
        }
        return bookEntry;
    }

    public void markDirty() {
        this.dirty = true;
    }

    // Returns the entry that was replaced.
    public BookEntry setAt(int index, BookEntry item) {
        BookEntry item2 = null;
        Lock wlock = lock();
        try {
            item2 = (BookEntry) items.set(index, item);
        } finally {
            if (wlock != null)
                unlock(wlock);
        }
        return item2;
    }

    // A null argument leaves the list as it was. The clear, the add and BookmarkManager.clearCache
    // all run under one write lock, so readers never see the emptied list.
    public void replaceAll(List newItems) {
        if (newItems == null)
            return;
        Lock wlock = lock();
        try {
            this.items.clear();
            this.items.addAll(newItems);
            BookmarkManager.clearCache();
        } finally {
            if (wlock != null)
                unlock(wlock);
        }
    }



    /** Index of the entry with this path in the list, or -1 (FileList2.findIndexByPath). */
    public int indexOf(Context ctx, String path) {
        return findIndexByPath(ctx, items, null, path);
    }

    // This and findIndex delegate to indexOf unchanged.
    public int indexOfEntry(Context ctx, String path) {
        return indexOf(ctx, path);
    }

    public int findIndex(Context ctx, String path) {
        return indexOf(ctx, path);
    }

    public List<BookEntry> getEntries() {
        return items;
    }
}
