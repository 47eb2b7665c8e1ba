/*
 * Stores and reads per-file BookEntry records in the t_file_seed table of the CONFIG cache store,
 * keyed by a thumb-key "seed" with a type column. storeFileSeed derives the type from the file
 * path and calls storeSeed. storeSeed copies the entry, resolves its thumb key, swaps the first
 * segment for an enclosed "#SEED" marker and serializes it for upsertSeed. resolveSeed goes the
 * other way: it fills in a missing thumb key, loads the row through loadSeedFile, and puts the
 * caller's path back where the marker stands. The other public methods check isReady first.
 */
package app.viewer;

import app.cache2.CacheStore;
import app.catalog.BookEntry;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public class SeedStore extends BaseStore {

    /**
     * The type key is fileTypeOf applied to the absolute path and lowercased; an empty type gives
     * false.
     */
    public boolean storeFileSeed(Context context, CacheManager cacheManager, BookEntry item, long mdate, boolean replace) {
        if (item == null) {
            return false;
        }
        if (!isReady(cacheManager))
            return false;
        try {
            String key;
            String fullPath;
            String firstSeg = item.getFirstSegment();
            fullPath = StoragePaths.resolveAbsolute(context, firstSeg);
            key = ViewUtils.fileTypeOf(fullPath);
            key = key.toLowerCase();
            if (key == null || key.isEmpty())
                return false;
            return storeSeed(context, cacheManager, item, key, mdate, replace);
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean storeSeed(Context context, CacheManager cacheManager, BookEntry item, String key, long ts, boolean replace) {
        if (item == null) {
            return false;
        }
        if (!isReady(cacheManager))
            return false;
        try {
            // Works on a copy so that the segment swap below leaves the caller's item unchanged.
            BookEntry book = new BookEntry();
            book.copyFrom(item);
            String thumbKey = book.getResolvedThumbKey();
            String pp;
            pp = StoragePaths.resolveAbsolute(context, book.getFirstSegment());
            // An entry with no thumb key gets one built from its absolute path.
            if (thumbKey == null || thumbKey.isEmpty())
                thumbKey = ViewUtils.buildThumbKey(context, pp);

            if (key == null || key.isEmpty())
                return false;
            if (thumbKey == null || thumbKey.isEmpty())
                return false;
            // The stored data holds this marker instead of the path, and resolveSeed swaps the
            // caller's path back in.
            book.setSegment(0, StoragePaths.wrapEnclosed("#SEED"));
            String data = book.toString();
            if (data == null || data.isEmpty())
                return false;
            // hasMdate is always true from here, so a replace only overwrites rows whose mdate is
            // older than ts.
            return upsertSeed(cacheManager, key, thumbKey, data, ts, replace , true);
        } catch (Exception ignored) {
        }
        return false;

    }

    /**
     * With replace, an UPDATE is tried first. When hasMdate is set it only touches rows whose
     * mdate is below ts. If no row changed, an INSERT follows. For example, a stored mdate of 200
     * with ts 100 updates nothing, and the insert is attempted. Each success sets
     * CacheManager.enabled.
     */
    public boolean upsertSeed(CacheManager cacheManager, String key, String seed, String data, long ts, boolean replace, boolean hasMdate) {
        SQLiteStatement upsertStmt = null;
        if (!isReady(cacheManager))
            return false;
        if (key == null || key.isEmpty())
            return false;
        if (seed == null || seed.isEmpty())
            return false;
        // A non-positive timestamp is replaced by the current time before it is bound or compared.
        if (ts <= 0L)
            ts = System.currentTimeMillis();
        boolean applied = false;
        CacheStore st = cacheManager.getStore(CacheManager.CacheType.CONFIG);
        if (st == null) return false;
        try {
            // isWriteReady is called before any statement, and the outer finally calls isWritable
            // whatever the outcome.
            st.isWriteReady();
            if (replace)
                try {
                    String updateSql = (hasMdate) ? "UPDATE t_file_seed SET type=?, data=?, mdate=? WHERE seed=? AND mdate < ?; " : "UPDATE t_file_seed SET type=?, data=?, mdate=? WHERE seed=?; ";
                    upsertStmt = st.getWritableDb().compileStatement(updateSql);
                    upsertStmt.clearBindings();
                    upsertStmt.bindString(1, key);
                    upsertStmt.bindString(2, data);
                    upsertStmt.bindLong(3, ts);
                    upsertStmt.bindString(4, seed);
                    if (hasMdate)
                        upsertStmt.bindLong(5, ts);
                    applied = (upsertStmt.executeUpdateDelete() >= 1);
                    if (applied) {
                        CacheManager.enabled = true;
                        return true;
                    }
                } catch (Exception ignored) {
                } finally {
                    if (upsertStmt != null)
                        upsertStmt.close();
                    // Reset so the insert's finally closes only its own statement.
                    upsertStmt = null;
                }
            try {
                upsertStmt = st.getWritableDb().compileStatement("INSERT INTO t_file_seed (seed, type, data, mdate) VALUES (?, ?, ?, ?);");
                upsertStmt.clearBindings();
                upsertStmt.bindString(1, seed);
                upsertStmt.bindString(2, key);
                upsertStmt.bindString(3, data);
                upsertStmt.bindLong(4, ts);
                // executeInsert returns a row ID, or -1 on failure, so any value >= 0 counts as
                // inserted.
                applied = (upsertStmt.executeInsert() >= 0L);

                if (applied) {
                    CacheManager.enabled = true;
                    return true;
                }
            } catch (Exception ignored) {
            } finally {
                if (upsertStmt != null)
                    upsertStmt.close();
            }
        } finally {
            st.isWritable();
        }
        // Reached when neither statement applied; the result is then the replace flag itself.
        return replace;
    }


    public BookEntry loadSeedFile(Context context, CacheManager cacheManager, String key2) {
        String data2;
        if (!isReady(cacheManager))
            return null;
        try {
            // Only keys starting with "ezfs_" are queried; any other key returns null without
            // touching the database.
            if (key2 != null && key2.startsWith("ezfs_")) {
                CacheStore st = cacheManager.getStore(CacheManager.CacheType.CONFIG);
                // quotes are doubled so the seed cannot break out of the SQL literal
                data2 = st.queryString(context, "SELECT data FROM t_file_seed WHERE seed = '" + key2.replace("'", "''") + "' ");
                if (data2 != null && !data2.isEmpty())
                    return BookEntry.parse(data2);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The caller's item gains a thumb key as a side effect when it had none.
     */
    public BookEntry resolveSeed(Context context, CacheManager cacheManager, BookEntry item) {
        if (!isReady(cacheManager))
            return null;
        if (item == null)
            return null;
        try {
            if (item.getResolvedThumbKey().isEmpty()) {
                String fullPath = StoragePaths.resolveAbsolute(context, item.getFirstSegment());
                String key = ViewUtils.buildThumbKey(context, fullPath);
                item.setThumbKey(key);
            }

            // seedstoreから読込
            BookEntry ret = loadSeedFile(context, cacheManager, item.getResolvedThumbKey());
            if (ret == null)
                return null;

            String subPath = StoragePaths.wrapEnclosed("#SEED");
            // The path is only restored when the stored first segment starts with the marker.
            if (ret.getFirstSegment().startsWith(subPath))
                ret.setSegment(0, item.getFirstSegment());
            return ret;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * A null manager, or an exception from isConfigOpen, counts as not ready.
     */
    public boolean isReady(CacheManager cacheManager) {
        try {
            if (cacheManager == null)
                return false;
            return cacheManager.isConfigOpen();
        } catch (Exception ignored) {
        }
        return false;
    }
}
