/*
 * Keeps a history of key/value pairs in which keys may repeat, but a new pair whose key equals the
 * last key (ignoring case) replaces that last pair instead of sitting beside it. Key lookups
 * return the newest matching pair. Inserts trim any overflow from the end of the list.
 */
package app.prefs;

import java.util.concurrent.locks.Lock;

public class HistoryPairList extends PairList {

    /**
     * Turns off unique keys, so insertPair takes the last-entry branch unless setKeyed(true) is
     * called later.
     */
    public HistoryPairList() {
        uniqueKeys = false;
    }

    @Override
    public void addPair(String key, String value) {
        // No lock is taken here; PairList.put wraps this call in the write lock. Example: keys [a,
        // B] plus key "b" removes B and appends b, giving [a, b]; adding "a" then gives [a, b, a].
        try {
            int idx = size() - 1;
            if (idx >= 0) {
                if (!getLastKey().equalsIgnoreCase(key)) {
                    idx = -1;
                }
            }

            if (idx >= 0) {
                keys.remove(idx);
                values.remove(idx);
            }

            keys.add(key);
            values.add(value);
        } catch (Exception ex) {
        }
    }

    @Override
    public void insertPair(int idx, String key, String value) {
        if (idx < 0) {
            return;
        }
        Lock wl = getWriteLock();
        try {
            if (isKeyed()) {
                int x = keys.indexOf(key);
                if (x >= 0) {
                    keys.remove(x);
                    values.remove(x);
                }
            } else {
                // Example: keys [x, y, z] and insertPair(3, "Z", v): z at index 2 is removed, and
                // since 2 < 3 idx becomes 2, so the new pair still lands at the end.
                int i = size() - 1;
                if (i >= 0) {
                    if (!getLastKey().equalsIgnoreCase(key)) {
                        i = -1;
                    }
                }

                if (i >= 0) {
                    keys.remove(i);
                    values.remove(i);
                    if (i < idx) {
                        idx--;
                    }
                }
            }

            keys.add(idx, key);
            values.add(idx, value);
            trim(false, true);
        } catch (Exception e) {
        } finally {
            unlock(wl);
        }
    }

    @Override
    public String getValueOf(String key) {
        String s = "";
        Lock rl = getReadLock();
        try {
            // Searches from the end, so with repeated keys the newest value wins; this match is
            // exact and case-sensitive, unlike the check in addPair.
            int idx = keys.lastIndexOf(key);
            if (idx >= 0) {
                s = (String) values.get(idx);
            }
        } catch (Exception e) {
        } finally {
            unlock(rl);
        }

        return s;
    }
    
    @Override
    public int findIndex(String key) {
        int idx = -1;
        Lock rl = getReadLock();

        try {
            // Unlike PairList.findIndex, this answers even when keys are not unique and returns
            // the last exact match.
            idx = keys.lastIndexOf(key);
        } catch (Exception e) {
            idx = -1;
        } finally {
            unlock(rl);
        }

        return idx;
    }
}
