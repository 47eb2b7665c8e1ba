package app.viewer;

import app.cache2.CacheStore;
import app.catalog.BookEntry;
import app.dropbox.RemoteFileCache;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvario.easyview.MyApp;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CacheQueries extends BaseStore {

    // Time of the last cleanup of the config store, used to throttle cleanups
    private static long lastCleanupTime;

    private boolean saveCacheEntry(Context context, CacheManager manager, String first, String second, String data) {
        if (manager == null) return false;
        if (!manager.isConfigOpen()) return false;
        CacheStore store = null;
        try {
            store = manager.getStoreByTypeAndPath(context, first, second);
            // The store is switched into write mode before its writable handle is fetched; the
            // finally block switches it back even when the insert throws.
            store.isWriteReady();
            SQLiteDatabase db = store.getWritableDb();
            if (db == null) return false;
            // The path is resolved again here, so callers that already resolved it pass through
            // resolution twice.
            second = RemoteFileCache.resolvePath(context, second);
            String sql = "INSERT OR REPLACE INTO t_cache (type, path, data, mdate) VALUES (?, ?, ?, ?);";
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                statement.clearBindings();
                statement.bindString(1, first);
                statement.bindString(2, second);
                statement.bindString(3, data);
                statement.bindLong(4, System.currentTimeMillis());
                long insertId = statement.executeInsert();
                // Any row id of 1 or more counts as success; a failed insert reports -1 and turns
                // into false.
                return insertId >= 1;
            }
        } catch (Exception exception) {
            return false;
        } finally {
            if (store != null) {
                store.isWritable();
            }
        }
    }

    // No-op hook; always reports false
    private boolean touchCacheEntry(Context context, CacheStore store, String first, String second) {
        return false;
    }

    private String queryCacheData(Context context, CacheManager manager, String first, String second, long second2) {
        if (manager == null) return null;
        if (!manager.isConfigOpen()) return null;
        try {
            CacheStore store = manager.getStoreByTypeAndPath(context, first, second);
            // Single quotes are doubled so the values can sit inside SQL string literals; both
            // type and path are inlined rather than bound.
            String quotedFirst = first.replace("'", "''");
            String quotedSecond = second.replace("'", "''");
            String sql = "SELECT data FROM t_cache WHERE type = '" + quotedFirst + "' AND path = '" + quotedSecond + "' LIMIT 1";
            // A positive minimum date restricts the lookup to entries written at or after that
            // timestamp; zero or less ignores age.
            if (second2 > 0) {
                sql = "SELECT data FROM t_cache WHERE type = '" + quotedFirst + "' AND path = '" + quotedSecond + "' AND mdate >= " + second2 + " LIMIT 1";
            }

            String data = store.queryStringOrEmpty(context, sql);
            // An empty stored value is treated the same as no entry and yields null.
            if (data == null || data.isEmpty()) {
                return null;
            }

            // Receives the quoted path, not the raw one; the hook currently does nothing either
            // way.
            touchCacheEntry(context, store, first, quotedSecond);
            return data;
        }
        catch (Exception exception) {}
        return null;
    }

    private static boolean wasCleanedRecently() {
        try {
            long time = lastCleanupTime;
            // within the last two hours
            return time > 0 && time >= System.currentTimeMillis() - 7200000L;
        }
        catch (Exception exception) {}
        return false;
    }

    private void deleteExpiredCache(Context context, CacheStore store, long second) {
        if (store == null) return;
        if (!store.isOpen()) return;
        // A zero or negative retention span leaves the table untouched rather than deleting every
        // row.
        if (second <= 0) return;
        try {
            store.isWriteReady();
            // Rows whose mdate is older than now minus the retention span are removed; for
            // example, a span of 86400000 ms drops rows last written more than one day ago.
            long dateLimit = System.currentTimeMillis() - second;
            SQLiteDatabase db = store.getWritableDb();
            String sql = "DELETE FROM t_cache WHERE mdate < ?";
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                statement.bindLong(1, dateLimit);
                statement.executeUpdateDelete();
            }
        }
        catch (Exception exception) {}
        finally {
            store.isWritable();
        }
    }

    private void deleteExpiredCacheIds(Context context, CacheStore store, long second) {
        if (store == null) return;
        if (!store.isOpen()) return;
        // A zero or negative retention span leaves the table untouched rather than deleting every
        // row.
        if (second <= 0) return;
        try {
            store.isWriteReady();
            long dateLimit = System.currentTimeMillis() - second;
            SQLiteDatabase db = store.getWritableDb();
            String sql = "DELETE FROM t_cache_id WHERE mdate < ?";
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                statement.bindLong(1, dateLimit);
                statement.executeUpdateDelete();
            }
        }
        catch (Exception exception) {}
        finally {
            store.isWritable();
        }
    }

    private void deleteExpiredFileReads(Context context, CacheStore store) {
        if (store == null) return;
        if (!store.isOpen()) return;
        SQLiteStatement statement = null;
        try {
            store.isWriteReady();
            // File-read rows use a fixed 180-day window regardless of the retention setting: 180
            // days is 15552000000 ms.
            long dateLimit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(180);
            SQLiteDatabase db = store.getWritableDb();
            String sql = "DELETE FROM t_file_read WHERE mdate < ?";
            statement = db.compileStatement(sql);
            if (statement == null) {
                return;
            }
            statement.bindLong(1, dateLimit);
            statement.executeUpdateDelete();
            return;
        }
        catch (Exception exception) {
            return;
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception exception) {}
            }
            store.isWritable();
        }
    }

    private static void deleteStaleCache(Context context, String second, CacheManager manager, String first, long dateLimit) {
        CacheStore store = null;
        SQLiteStatement statement = null;
        try {
            second = RemoteFileCache.resolvePath(context, second);
            store = manager.getStoreByTypeAndPath(context, first, second);
            if (store == null) return;
            store.isWriteReady();
            String sql = "DELETE FROM t_cache WHERE type=? AND path=? AND mdate < ?;";
            statement = store.getWritableDb().compileStatement(sql);
            statement.clearBindings();
            statement.bindString(1, first);
            statement.bindString(2, second);
            statement.bindLong(3, dateLimit);
            statement.executeUpdateDelete();
        }
        catch (Exception exception) {}
        finally {
            if (store != null) {
                store.isWritable();
            }
            if (statement != null) {
                // The statement is closed after write mode is released; a failing close here
                // escapes this method on the spawned thread.
                statement.close();
            }
        }
    }

    private static void markCleanupTime() {
        try {
            lastCleanupTime = System.currentTimeMillis();
        }
        catch (Exception exception) {}
    }

    public boolean insertFileRead(Context context, CacheManager manager, String path, String data, boolean insertOrReplace) {
        if (manager == null) return false;
        if (!manager.isConfigOpen()) return false;
        SQLiteStatement statement = null;
        try {
            CacheStore store = manager.getStoreByPath(context, path);
            String sql;
            SQLiteDatabase db = store.getWritableDb();
            if (!insertOrReplace) {
                // A plain INSERT throws on a duplicate key, which the catch turns into false; pass
                // insertOrReplace to overwrite instead.
                sql = "INSERT INTO t_file_read (path, data, mdate) VALUES (?, ?, ?);";
                statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindString(1, path);
                statement.bindString(2, data);
                statement.bindLong(3, System.currentTimeMillis());
            } else {
                sql = "INSERT OR REPLACE INTO t_file_read (path, data, mdate) VALUES (?, ?, ?);";
                statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindString(1, path);
                statement.bindString(2, data);
                statement.bindLong(3, System.currentTimeMillis());
            }
            long insertId = statement.executeInsert();
            // Unlike the other inserts, a row id of 0 also counts as success here.
            return insertId >= 0;
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception exception) {
                    // A return inside finally overrides the try's result, so a failing close
                    // reports false even after a good insert.
                    return false;
                }
            }
        }
    }

    public boolean insertOpds(Context context, CacheManager manager, String first, String second, String data, boolean insertOrReplace) {
        if (manager == null) return false;
        if (!manager.isConfigOpen()) return false;
        SQLiteStatement statement = null;
        try {
            second = RemoteFileCache.resolvePath(context, second);
            // OPDS rows always go to the CACHE store, whatever the path.
            CacheStore store = manager.getStore(CacheManager.CacheType.CACHE);
            if (!insertOrReplace) {
                statement = store.getWritableDb().compileStatement("INSERT INTO t_cache_opds (seq, path, data, mdate) VALUES (?, ?, ?, ?);");
                statement.clearBindings();
                statement.bindString(1, first);
                statement.bindString(2, second);
                statement.bindString(3, data);
                statement.bindLong(4, System.currentTimeMillis());
            } else {
                statement = store.getWritableDb().compileStatement("INSERT OR REPLACE INTO t_cache_opds (seq, path, data, mdate) VALUES (?, ?, ?, ?);");
                statement.clearBindings();
                statement.bindString(1, first);
                statement.bindString(2, second);
                statement.bindString(3, data);
                statement.bindLong(4, System.currentTimeMillis());
            }
            long insertId = statement.executeInsert();
            return insertId >= 1;
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception exception) {
                    // A return inside finally overrides the try's result, so a failing close
                    // reports false even after a good insert.
                    return false;
                }
            }
        }
    }

    public boolean cacheResults(Context context, CacheManager manager, String type, String path, List<String> results) {
        if (manager == null) return false;
        if (!manager.isConfigOpen()) return false;
        try {
            CacheManager.CacheType cacheType = CacheManager.chooseType(context, type, path);
            // Expiry cleanup of the CONFIG store runs at most once per two hours per process,
            // piggybacked on a write.
            if (cacheType == CacheManager.CacheType.CONFIG && !wasCleanedRecently()) {
                deleteExpiredCache(context, manager.getStore(cacheType), MyApp.settings.getCacheDurationMillis(MyApp.settings.getCacheTime()));
                deleteExpiredFileReads(context, manager.getStore(cacheType));
                markCleanupTime();
            }

            path = RemoteFileCache.resolvePath(context, path);
            String data = ViewUtils.joinList(results);
            return saveCacheEntry(context, manager, type, path, data);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public void saveCacheId(Context context, CacheManager manager, String type, String id, String path) {
        if (manager == null) return;
        try {
            if (!manager.isConfigOpen()) return;
            // Null or empty id or path stores nothing.
            if (id == null || path == null || id.isEmpty() || path.isEmpty()) return;

            long timestamp = System.currentTimeMillis();
            path = RemoteFileCache.resolvePath(context, path);
            // Paths are resolved then normalized so readCacheId, which applies the same steps,
            // finds the same key.
            path = ViewUtils.normalizePath(path);

            SQLiteStatement statement = null;
            try {
                CacheStore store = manager.getStore(CacheManager.CacheType.CONFIG);
                // Expired id rows are purged before each insert so the table stays bounded by the
                // retention window.
                deleteExpiredCacheIds(context, store, MyApp.settings.getCacheDurationMillis(MyApp.settings.getCacheTime()));
                statement = store.getWritableDb().compileStatement("INSERT OR REPLACE INTO t_cache_id (type, id, path, mdate) VALUES (?, ?, ?, ?);");
                statement.clearBindings();
                statement.bindString(1, type);
                statement.bindString(2, id);
                statement.bindString(3, path);
                statement.bindLong(4, timestamp);
                statement.executeInsert();
            }
            catch (Exception exception) {}
            finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
        catch (Exception exception) {}
    }

    public void storeFileRead(Context context, CacheManager manager, String path, String data, boolean insertOrReplace) {
        // Null or empty path or data is rejected before any parsing or storing.
        if (path == null || path.isEmpty() || data == null || data.isEmpty()) return;
        try {
            // The record is parsed and saved to the catalog first; a failure there is swallowed so
            // the file-read row is still written.
            BookEntry entry = BookEntry.parse(data);
            if (CacheManager.saveRecord(context, entry, -1L)) {
                SyncManager.tryQueueNow(context, entry, -1L, true);
            }
        } catch (Exception ignored) {}

        path = RemoteFileCache.resolvePath(context, path);
        // Data is passed through path resolution too, as it carries path text.
        data = RemoteFileCache.resolvePath(context, data);
        if (manager == null) return;
        if (!manager.isConfigOpen()) return;
        try {
            insertFileRead(context, manager, path, data, insertOrReplace);
        } catch (Exception exception) {}
    }

    public void deleteCacheAsync(Context context, CacheManager manager, String first, String second) {
        if (manager == null) return;
        if (!manager.isConfigOpen()) return;
        try {
            // The cutoff is taken now, on the calling thread, so rows written after this call but
            // before the thread runs are kept.
            long dateLimit = System.currentTimeMillis();
            // The delete runs on a new thread and this method returns at once; callers get no
            // result and no ordering against later writes.
            new Thread(() -> deleteStaleCache(context, second, manager, first, dateLimit)).start();
        }
        catch (Exception exception) {}
    }

    public String readFileRead(Context context, CacheManager manager, String path) {
        if (path == null || path.isEmpty()) return "";
        if (manager == null) return "";
        if (!manager.isConfigOpen()) return "";
        try {
            CacheStore store = manager.getStoreByPath(context, path);
            String resolvedPath = RemoteFileCache.resolvePath(context, path);
            String quotedPath = resolvedPath.replace("'", "''");
            List<String> rows = store.queryStringList(context, "SELECT data FROM t_file_read WHERE path = '" + quotedPath + "' LIMIT 1");
            if (rows != null && !rows.isEmpty()) {
                // The stored value has its root alias stripped before it is returned; an absent
                // row yields an empty string, not null.
                return StoragePaths.stripRootAlias(context, rows.get(0));
            }
            return "";
        }
        catch (Exception exception) {
            return "";
        }
    }

    public String readCache(Context context, CacheManager manager, String first, String second, long second2) {
        if (manager == null) return null;
        if (!manager.isConfigOpen()) return null;
        try {
            // Base state is initialized before any lookup so the read does not depend on earlier
            // calls having done it.
            PendingValueHolder.initBase(context);
            String resolvedPath = RemoteFileCache.resolvePath(context, second);
            String data = queryCacheData(context, manager, first, resolvedPath, second2);
            if (data != null && !data.isEmpty()) {
                return data;
            }
            return null;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public void putFileRead(Context context, CacheManager manager, String path, String data, boolean insertOrReplace) {
        storeFileRead(context, manager, path, data, insertOrReplace);
    }

    public boolean saveOpds(Context context, CacheManager manager, String first, String second, String data) {
        // Null or empty path or data stores nothing and reports false.
        if (second == null || second.isEmpty() || data == null || data.isEmpty()) {
            return false;
        }
        if (manager == null) return false;
        if (!manager.isConfigOpen()) return false;
        try {
            // OPDS saves always overwrite an existing row for the same key.
            return insertOpds(context, manager, first, second, data, true);
        }
        catch (Exception exception) {
            return false;
        }
    }

    public void cleanupExpired(Context context, CacheManager manager) {
        if (manager == null) return;
        if (!manager.isConfigOpen()) return;
        try {
            long retention = MyApp.settings.getCacheDurationMillis(MyApp.settings.getCacheTime());
            CacheStore configStore = manager.getStore(CacheManager.CacheType.CONFIG);
            deleteExpiredCache(context, configStore, retention);
            deleteExpiredCacheIds(context, configStore, retention);
            deleteExpiredFileReads(context, configStore);
            CacheStore cacheStore = manager.getStore(CacheManager.CacheType.CACHE);
            // The CACHE store keeps a fixed two-day window: 2 * 24 * 60 * 60 * 1000 is 172800000
            // ms, independent of the configured retention.
            deleteExpiredCache(context, cacheStore, 2 * 24 * 60 * 60 * 1000L);
        }
        catch (Exception exception) {}
    }

    public void deleteCacheIds(CacheManager manager, String type) {
        if (manager == null) return;
        try {
            if (!manager.isConfigOpen()) return;
            SQLiteStatement statement = null;
            CacheStore store = null;
            try {
                store = manager.getStore(CacheManager.CacheType.CONFIG);
                store.isWriteReady();
                SQLiteDatabase db = store.getWritableDb();
                String sql = "DELETE FROM t_cache_id WHERE type=?; ";
                statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindString(1, type);
                statement.executeUpdateDelete();
            }
            catch (Exception exception) {}
            finally {
                if (store != null) {
                    store.isWritable();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
        catch (Exception exception) {}
    }

    public void deleteOpds(Context context, CacheManager manager, String seq) {
        if (manager == null) return;
        CacheStore store = manager.getStore(CacheManager.CacheType.CACHE);
        // Unlike other methods, only the CACHE store's open state is checked, not the config
        // state.
        if (!store.isOpen()) return;
        long now = System.currentTimeMillis();
        try {
            // Only rows written more than 20 ms before this call are deleted, so an entry stored
            // in the same instant survives.
            long threshold = now - 20L;
            store.isWriteReady();
            String sql = "DELETE FROM t_cache_opds WHERE seq = ? AND mdate < ?";
            SQLiteDatabase db = store.getWritableDb();
            try (SQLiteStatement statement = db.compileStatement(sql)) {
                statement.bindString(1, seq);
                statement.bindLong(2, threshold);
                statement.executeUpdateDelete();
            }
        }
        catch (Exception exception) {}
        finally {
            store.isWritable();
        }
    }

    public String readCacheId(Context context, CacheManager manager, String type, String path) {
        if (manager == null) return "";
        try {
            if (!manager.isConfigOpen()) return "";
            if (path == null) return "";
            if (path.isEmpty()) return "";

            // The id is looked up by the first segment of the parsed entry, not by the whole path
            // given.
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) return "";

            CacheStore store = manager.getStore(CacheManager.CacheType.CONFIG);
            String first = entry.getFirstSegment();
            first = RemoteFileCache.resolvePath(context, first);
            first = ViewUtils.normalizePath(first);
            String second = first.replace("'", "''");
            String sql = "SELECT id FROM t_cache_id WHERE type='" + type.replace("'", "''") + "' AND path='" + second + "'";
            // Returns whatever the store query yields, which may be null when no row matches; only
            // the early exits and errors give an empty string.
            String id = store.queryString(context, sql);
            return id;
        }
        catch (Exception exception) {
            return "";
        }
    }

    public String readFileReadOrEmpty(Context context, CacheManager manager, String path) {
        // When caching is disabled in settings, reads return empty without touching the store.
        if (MyApp.settings.isCacheDisabled()) return "";
        if (path == null || path.isEmpty()) return "";
        if (manager == null) return "";
        if (!manager.isConfigOpen()) return "";
        return readFileRead(context, manager, path);
    }

    public String readOpds(Context context, CacheManager manager, String seq, String second) {
        if (second == null || second.isEmpty()) return null;
        if (manager == null) return null;
        if (!manager.isConfigOpen()) return null;
        try {
            CacheStore store = manager.getStore(CacheManager.CacheType.CACHE);
            String resolvedPath = RemoteFileCache.resolvePath(context, second);
            String quotedPath = resolvedPath.replace("'", "''");
            String result = store.queryString(context, "SELECT data FROM t_cache_opds WHERE seq = '" + seq.replace("'", "''") + "' AND path = '" + quotedPath + "' LIMIT 1");
            if (result == null || result.isEmpty()) return null;
            // Empty results become null; found values have the root alias stripped.
            return StoragePaths.stripRootAlias(context, result);
        }
        catch (Exception exception) {
            return null;
        }
    }
}
