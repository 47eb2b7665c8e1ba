/*
 * Wraps the inherited KeyValueStore operations so that, when threadSafe is true, mutators and size
 * run under the exclusive write lock of a private ReadWriteLockHolder. getReadLock always returns
 * null, so the read paths (getters, keyAt, serialization, saveToFile and copy) take no lock and
 * can run alongside a writer. When threadSafe is false both getters return null and unlock returns
 * at once, so the class behaves like a plain KeyValueStore. Each lock is released in finally, so
 * it is freed even when the inherited call throws.
 */
package app.prefs;

import android.content.Context;

import app.remote.ReadWriteLockHolder;

import java.util.concurrent.locks.Lock;

public class SynchronizedStore extends KeyValueStore {
    private final ReadWriteLockHolder locks = new ReadWriteLockHolder();
    /**
     * Fixed at construction; decides whether any locking happens.
     */
    public final boolean threadSafe;

    public SynchronizedStore() {
        // Defaults to no locking.
        this(false);
    }

    public SynchronizedStore(boolean threadSafe0) {
        threadSafe = threadSafe0;
    }

    @Override
    public void clear() {
        Lock wl = getWriteLock();
        try {
            super.clear();
        } finally {
            unlock(wl);
        }
    }

    /**
     * Builds a new plain KeyValueStore, not a SynchronizedStore, filled through putAll from this
     * store; the copy shares no lock with the source.
     */
    public KeyValueStore copy() {
        KeyValueStore z = new KeyValueStore();
        Lock rl = getReadLock();
        try {
            z.putAll(asBaseStore());
        } finally {
            unlock(rl);
        }
        return z;
    }

    @Override
    public boolean putAll(KeyValueStore other) {
        // A null source returns false before any lock is taken.
        if (other == null) {
            return false;
        }

        Lock wl = getWriteLock();
        try {
            return super.putAll(other);
        } finally {
            unlock(wl);
        }
    }

    @Override
    public boolean loadFromFile(Context context, String fileName) {
        Lock wl = getWriteLock();
        try {
            return super.loadFromFile(context, fileName);
        } finally {
            unlock(wl);
        }
    }

    @Override
    public boolean saveToFile(Context context, String fileName) {
        Lock rl = getReadLock();
        try {
            return super.saveToFile(context, fileName);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public byte[] toByteArray(byte eDelim, byte kvDelim) {
        Lock rl = getReadLock();
        try {
            return super.toByteArray(eDelim, kvDelim);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public String toSerialString(byte eDelim, byte kvDelim) {
        Lock rl = getReadLock();
        try {
            return super.toSerialString(eDelim, kvDelim);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public String[] toLines() {
        Lock rl = getReadLock();
        try {
            return super.toLines();
        } finally {
            unlock(rl);
        }
    }

    @Override
    public boolean getBoolean(String key) {
        Lock rl = getReadLock();
        try {
            return super.getBoolean(key);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public int getIntOrDefault(String key, int defaultValue) {
        Lock rl = getReadLock();
        try {
            return super.getIntOrDefault(key, defaultValue);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public long getLongOrDefault(String key, long defaultValue) {
        Lock rl = getReadLock();
        try {
            return super.getLongOrDefault(key, defaultValue);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public String keyAt(int index) {
        Lock rl = getReadLock();
        try {
            return super.keyAt(index);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public String getValueAt(int index) {
        Lock rl = getReadLock();
        try {
            return super.getValueAt(index);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        Lock rl = getReadLock();
        try {
            return super.getStringOrDefault(key, defaultValue);
        } finally {
            unlock(rl);
        }
    }

    @Override
    public SynchronizedStore store(String key, String value, boolean allowEmpty) {
        Lock wl = getWriteLock();
        try {
            super.store(key, value, allowEmpty);
        } finally {
            unlock(wl);
        }
        return this;
    }

    @Override
    public void removeAt(int index) {
        Lock wl = getWriteLock();
        try {
            super.removeAt(index);
        } finally {
            unlock(wl);
        }
    }

    @Override
    public int size() {
        // Uses the write lock because getReadLock returns null; this makes size wait for a running
        // writer to finish.
        Lock wl = getWriteLock();
        try {
            return super.size();
        } finally {
            unlock(wl);
        }
    }

    @Override
    public void removeKey(String key) {
        Lock wl = getWriteLock();
        try {
            super.removeKey(key);
        } finally {
            unlock(wl);
        }
    }

    /**
     * Returns this same object typed as its base class, not a copy.
     */
    public KeyValueStore asBaseStore() {
        return (this);
    }

    /**
     * Always null, even with threadSafe true, so the read paths run unlocked.
     */
    public Lock getReadLock() {
        return null;
    }

    public Lock getWriteLock() {
        if (!threadSafe) {
            return (null);
        }
        
        // Returns null if the holder throws, and unlock then does nothing.
        try {
            return locks.writeLock();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ignores null and skips the release when threadSafe is false, matching getWriteLock.
     */
    public void unlock(Lock l) {
        if (!threadSafe) {
            return;
        }
        
        if (l == null) {
            return;
        }
        
        try {
            locks.unlock(l);
        } catch (Exception e) {
        }
    }
}
