/*
 * Keeps an ordered list of strings in which add moves any existing equal item to the end, so the
 * latest addition is last. When copyOnRead is true, reads and writes both take the holder's write
 * lock and copyItems returns a fresh copy. When copyOnRead is false, no locking is done and
 * copyItems hands out the live list. Errors are swallowed and show up as -1, "", false, 0 or null.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.remote.ReadWriteLockHolder;

public class StringList {
    private final ReadWriteLockHolder locks = new ReadWriteLockHolder();
    private final List items = new ArrayList<>();

    /**
     * Also acts as the switch for all locking in this class.
     */
    public boolean copyOnRead = true;

    public StringList() {
    }

    /**
     * Unlocked first-match lookup; add reaches it through addUnique while holding the write lock.
     */
    public int indexOf(String item) {
        int result = -1;

        try {
            result = items.indexOf(item);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Example: [a, b, c] plus b gives [a, c, b]. Takes no lock of its own.
     */
    public void addUnique(String item) {
        try {
            int idx = indexOf(item);
            if (idx >= 0) {
                items.remove(idx);
            }

            items.add(item);
        } catch (Exception e) {
        }
    }

    public void add(String item) {
        Lock wl = getWriteLock();
        try {
            addUnique(item);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    /**
     * A null list is ignored; otherwise the items are replaced by the list's contents in order,
     * with duplicates kept.
     */
    public void setAll(List list) {
        if (list == null) {
            return;
        }

        Lock wl = getWriteLock();
        try {
            items.clear();
            items.addAll(list);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public void clear() {
        Lock wl = getWriteLock();
        try {
            items.clear();
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public boolean contains(String item) {
        boolean result = false;
        Lock rl = getReadLock();
        try {
            result = items.contains(item);
        } catch (Exception e) {
        } finally {
            unlock(rl);
        }

        return result;
    }

    /**
     * With copyOnRead false this returns the live list, which later writes will change; otherwise
     * it returns a copy taken under the lock, or null if copying throws.
     */
    public List<String> copyItems() {
        if (!copyOnRead) {
            return view();
        }
        
        List result = null;
        Lock lk = getReadLock();
        try {
            result = new ArrayList(items);
        } catch (Exception e) {
            result = null;
        } finally {
            unlock(lk);
        }
        return result;
    }

    /**
     * An out-of-range index returns "".
     */
    public String get(int itemIndex) {
        String result = "";

        Lock lk = getReadLock();
        try {
            if ((itemIndex >= 0) && (itemIndex < items.size())) {
                result = (String) items.get(itemIndex);
            }
        } catch (Exception e) {
            result = "";
        } finally {
            unlock(lk);
        }

        return result;
    }

    /**
     * Live list, not guarded by any lock.
     */
    public List view() {
        return items;
    }

    public int size() {
        int result = 0;

        Lock lk = getReadLock();
        try {
            result = items.size();
        } catch (Exception e) {
            result = 0;
        } finally {
            unlock(lk);
        }

        return result;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Readers therefore run one at a time; returns null when copyOnRead is false.
     */
    public Lock getReadLock() {
        if (!copyOnRead) {
            return (null);
        }

        try {
            return locks.writeLock();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The write lock is taken only when copyOnRead is true; the read lock uses the same exclusive lock.
     */
    public Lock getWriteLock() {
        if (!copyOnRead) {
            return (null);
        }

        try {
            return locks.writeLock();
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Ignores null and does nothing when copyOnRead is false, matching getters that returned null.
     */
    public void unlock(Lock l) {
        if (l == null) {
            return;
        }

        if (!copyOnRead) {
            return;
        }

        try {
            locks.unlock(l);
        } catch (Exception e) {
        }
    }

    public int getCount() {
        return size();
    }

    /**
     * Gives the same result as copyItems.
     */
    public List<String> getPaths() {
        return copyItems();
    }
}
