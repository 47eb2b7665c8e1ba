/*
 * Stores string key/value pairs in two parallel lists in insertion order, with optional unique
 * keys, an optional size cap and optional locking through a ReadWriteLockHolder. The locked
 * mutators (put, insertPair, removeAt, clear, copyFrom and the set methods) take the write lock
 * and then call unlocked helpers such as addPair and trim(false, ...), so those helpers expect the
 * caller to hold the lock already. When locking is false both lock getters return null and unlock
 * returns at once, so no locking happens. Lookups return the first exact, case-sensitive match.
 * Failures are swallowed and show up as -1, "" or false.
 */
package app.prefs;

import android.content.Context;

import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.remote.ReadWriteLockHolder;
import app.remote.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class PairList {
    /**
     * Source of every lock handed out; used only when locking is true.
     */
    private final ReadWriteLockHolder locks = new ReadWriteLockHolder();
    protected final List keys = new ArrayList<String>();
    protected final List values = new ArrayList<String>();

    /**
     * Off by default, so an instance does no locking until this is set.
     */
    public boolean locking = false;
    /**
     * When true, addPair replaces the value of an existing key and insertPair moves it; when
     * false, duplicates are kept and findIndex returns -1.
     */
    public boolean uniqueKeys = true;
    public boolean modified = false;

    /**
     * trim keeps at most this many pairs; zero or less disables the cap. copyFrom takes the value
     * from the source list.
     */
    private int maxSize = -1;

    /**
     * Set by load to the file name it last read successfully.
     */
    protected String filePath = "";

    public PairList() {
    }

    public PairList(boolean uniqueKeys) {
        setKeyed(uniqueKeys);
    }

    /**
     * Sets the key mode before copying, so isKeyed is already decided when the copy is made.
     */
    public PairList(PairList src, boolean uniqueKeys) {
        setKeyed(uniqueKeys);
        copyFrom(src);
    }

    /**
     * Replaces this list's pairs and cap with the other's and then trims from index 0 if the cap
     * is exceeded. uniqueKeys is not copied, and the copied keys are not deduplicated.
     */
    public void copyFrom(PairList other) {
        if (other == null) {
            return;
        }

        Lock wl = getWriteLock();
        try {
            maxSize = other.maxSize;

            keys.clear();
            values.clear();

            keys.addAll(other.keys);
            values.addAll(other.values);
            trim(false, false);
        } catch (Exception e) {
        } finally {
            unlock(wl);
            // locking is copied only after unlock, so the release matches the mode in which the
            // lock was taken; changing it first could skip releasing a held lock or release one
            // never taken.
            locking = other.locking;
        }
    }

    public void removeAt(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        Lock wl = getWriteLock();
        try {
            // The range check sits inside the lock so the size cannot change between check and
            // removal; returning here still runs finally.
            if (itemIndex >= keys.size()) {
                return;
            }
            keys.remove(itemIndex);
            values.remove(itemIndex);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public void put(String key, String value) {
        Lock wl = getWriteLock();
        try {
            // addPair takes no lock itself; trim(false, false) then drops the oldest pairs from
            // index 0 while the same write lock is held.
            addPair(key, value);
            trim(false, false);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public void clear() {
        Lock wl = getWriteLock();
        try {
            keys.clear();
            values.clear();
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    /**
     * Expects the caller to hold the write lock when locking is on. Example: a keyed list [a=1]
     * with addPair("a", "2") becomes a=2; with uniqueKeys false a second a is appended.
     */
    public void addPair(String key, String value) {
        try {
            int idx = -1;
            if (isKeyed()) {
                idx = indexOfKey(key);
            }

            if (idx >= 0) {
                values.set(idx, value);
            } else {
                keys.add(key);
                values.add(value);
            }
        } catch (Exception e) {
        }
    }

    public void insertPair(int idx, String key, String value) {
        if (idx < 0) {
            return;
        }
        Lock wl = getWriteLock();
        try {
            if (isKeyed()) {
                int x = indexOfKey(key);
                if (x >= 0) {
                    keys.remove(x);
                    values.remove(x);
                    // After the old pair is removed, an idx past the new end is pulled back by
                    // one. Example: [a, b, c] with insertPair(3, "a", v) removes a, leaving size
                    // 2; idx 3 becomes 2, giving [b, c, a].
                    if (idx > keys.size()) {
                        idx--;
                    }
                }
            }
            // An idx beyond the end makes add throw; the exception is swallowed and nothing is
            // inserted.
            keys.add(idx, key);
            values.add(idx, value);
            // trim(false, true) removes from the end, so a pair just inserted near the front
            // survives the cap.
            trim(false, true);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    /**
     * Takes no lock; findIndex and getValueOf hold the read lock around this call.
     */
    public int indexOfKey(String key) {
        int result = -1;

        try {
            result = keys.indexOf(key);
        } catch (Exception e) {
        }

        return result;
    }

    public int findIndex(String key) {
        // Returns -1 whenever keys are not unique, even if the key is present.
        if (!isKeyed()) {
            return -1;
        }

        int idx = -1;
        Lock rl = getReadLock();

        try {
            idx = indexOfKey(key);
        } catch (Exception e) {
            idx = -1;
        } finally {
            unlock(rl);
        }

        return idx;
    }

    public boolean isKeyed() {
        return uniqueKeys;
    }

    public int size() {
        int result = 0;
        Lock rl = getReadLock();
        try {
            result = keys.size();
        } catch (Exception e) {
            result = 0;
        } finally {
            unlock(rl);
        }

        return result;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Any out-of-range index, -1 included, returns "".
     */
    public String getKey(int index) {
        String result = "";

        Lock rl = getReadLock();
        try {
            if ((index < 0) || (index >= keys.size())) {
                result = "";
            } else {
                result = (String) keys.get(index);
            }
        } catch (Exception e) {
        } finally {
            unlock(rl);
        }
        return result;
    }

    /**
     * On an empty list size() - 1 is -1, so this returns "".
     */
    public String getLastKey() {
        return getKey(size() - 1);
    }

    /**
     * Returns the live list, which bypasses the lock and the cap.
     */
    public List getKeys() {
        return keys;
    }

    public String getValue(int index) {
        String result = "";
        Lock rl = getReadLock();
        try {
            if ((index < 0) || (index >= values.size())) {
                result = "";
            } else {
                result = (String) values.get(index);
            }
        } catch (Exception e) {
        } finally {
            unlock(rl);
        }
        return result;
    }

    public List getValues() {
        return values;
    }

    public String getValueOf(String key) {
        String result = "";
        Lock rl = getReadLock();
        try {
            int idx = indexOfKey(key);
            if (idx >= 0) {
                result = (String) values.get(idx);
            }
        } catch (Exception e) {
        } finally {
            unlock(rl);
        }

        return result;
    }

    /**
     * Merges into the current pairs without clearing them first. Each line is split at its first
     * '=' and lines without one are skipped. Each pair goes through put, so with unique keys a
     * later line replaces an earlier value, and the cap is applied after every line. Returns false
     * if reading throws or yields null.
     */
    public boolean load(Context context, String fileName) {
        try {
            List lines = SafFileUtils.readLines(context, fileName, TextEncoding.ttUTF8);
            if (lines == null) {
                return false;
            }
            int count = lines.size();
            String s, k, v;
            int idx;
            for (int i = 0; i < count; i++) {
                s = (String) lines.get(i);
                idx = s.indexOf('=');
                if (idx >= 0) {
                    k = ViewUtils.substring(s, 0, idx);
                    v = ViewUtils.substringFrom(s, idx + 1);
                    put(k, v);
                }
            }

            // Recorded only after all lines have been processed.
            filePath = fileName;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void set(String key, String value) {
        put(key, value);
    }

    /**
     * fromStart true removes from the end of the list and false removes index 0. Example: cap 3,
     * five pairs and fromStart false: the loop removes index 0 twice. Pass lock true only when the
     * caller does not already hold the write lock.
     */
    public void trim(boolean lock, boolean fromStart) {
        if (maxSize <= 0) {
            return;
        }

        Lock wl = null;

        try {
            if (lock) {
                wl = getWriteLock();
            }

            int idx;
            while (keys.size() > maxSize) {
                idx = fromStart ? keys.size() - 1 : 0;
                keys.remove(idx);
                values.remove(idx);
            }
        } catch (Exception e) {
        } finally {
            if (lock) {
                unlock(wl);
            }
        }
    }

    public Lock getReadLock() {
        // Returns null when locking is off or the holder throws; unlock accepts that null.
        if (!locking) {
            return (null);
        }

        try {
            return locks.readLock();
        } catch (Exception e) {
        }

        return null;
    }

    public Lock getWriteLock() {
        if (!locking) {
            return (null);
        }

        try {
            return locks.writeLock();
        } catch (Exception e) {
        }

        return null;
    }

    public void unlock(Lock l) {
        if (l == null) {
            return;
        }

        if (!locking) {
            return;
        }

        try {
            locks.unlock(l);
        } catch (Exception e) {
        }
    }

    /**
     * Bounds are checked against keys; an out-of-range index is ignored.
     */
    public void setValue(int index, String value) {
        if (index < 0) {
            return;
        }
        Lock wl = getWriteLock();
        try {
            if (index >= keys.size()) {
                return;
            }
            values.set(index, value);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public void update(String key, String value) {
        put(key, value);
    }

    public void setKeyed(boolean unique) {
        uniqueKeys = unique;
    }

    /**
     * Replaces the key in place without checking for another equal key.
     */
    public void setKeyAt(int index, String value) {
        Lock wl = getWriteLock();
        try {
            if ((index < 0) || (index >= keys.size())) {
                return;
            }
            keys.set(index, value);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public void setValueAt(int index, String value) {
        Lock wl = getWriteLock();
        try {
            if ((index < 0) || (index >= values.size())) {
                return;
            }
            values.set(index, value);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    public int count() {
        return size();
    }
}
