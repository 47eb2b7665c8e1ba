/*
 * Wraps one SQLite database file, or an in-memory mode, behind lazily fetched read and write
 * handles. Every query calls open() first, which builds a helper for filePath, runs the queued SQL
 * once and starts a background VACUUM that a 2-second timer interrupts. Queries take the shared
 * read lock, read through a cursor closed by try-with-resources, and return null or "" instead of
 * throwing. setFileName and setDirectory must both have been given non-empty values before
 * filePath exists, and close() releases the handles and helper.
 */
package app.cache2;

import app.prefs.KeyValueStore;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import app.remote.ViewUtils;
import app.remote.ReadWriteLockHolder;
import app.remote.StoragePaths;
import app.catalog.SafFileUtils;

public class CacheStore {

    /** wenn true: nur memory verwenden.
     * HINWEIS: memory datenbank wird nur bei call von open() verbunden
     */
    public boolean inMemory = false;

    /**
     * Raw SQL queued by addPendingSql and run in insertion order by executePendingSql; a statement
     * that fails is skipped silently and the rest still run.
     */
    private final ArrayList pendingSql = new ArrayList();

    /**
     * Every query and the first fetch of each database handle take the read lock from here; no
     * method in this class takes a write lock.
     */
    private final ReadWriteLockHolder lockManager = new ReadWriteLockHolder();


    protected String extension = ".db";
    protected String directory = "";
    protected String fileName = "";
    /**
     * Set by setDirectory only when both directory and fileName are non-empty; open() passes it to
     * the helper as the database name.
     */
    protected String filePath = "";

    /**
     * Both handles are fetched once and cached until close(), even when a later open() replaces
     * the helper.
     */
    private SQLiteDatabase readDb = null;
    private SQLiteDatabase writeDb = null;

    private CacheOpenHelper helper = null;

    private String lastError = "";
    private boolean hasError = false;
    /**
     * Zero until the pending SQL has run; executePendingSql then stores the current time, which
     * blocks every later run.
     */
    private long lastInitTime = 0;

    /**
     * Non-null while a vacuum run is in progress; scheduleVacuum uses it to avoid starting a
     * second run, and both the run and its timeout clear it.
     */
    private Thread vacuumThread = null;

    /**
     * Always true, so the readiness checks in open() never fail.
     */
    private boolean isReady() {
        return true;
    }

    /**
     * Close errors are swallowed and the field is nulled either way, so close() can be called
     * repeatedly.
     */
    private void closeHelper() {
        try {
            if (helper != null) {
                helper.close();
            }
        } catch (Exception e) {
        }
        helper = null;
    }

    private void closeReadDb() {
        try {
            if (readDb != null) {
                readDb.close();
            }
        } catch (Exception e) {
        }
        readDb = null;
    }

    private void closeWriteDb() {
        try {
            if (writeDb != null) {
                writeDb.close();
            }
        } catch (Exception e) {
        }
        writeDb = null;
    }

    /**
     * Skips the VACUUM while a transaction is open or this thread holds the database lock, since
     * SQLite refuses VACUUM inside a transaction. The finally block clears vacuumThread and
     * cancels the timeout timer whether or not the VACUUM ran.
     */
    private void runVacuum(Timer timer) {
        try {
            if (!isOpen()) {
                return;
            }

            if (getWritableDb() == null) {
                return;
            }

            if (getWritableDb().inTransaction()) {
                return;
            }
            if (getWritableDb().isDbLockedByCurrentThread()) {
                return;
            }

            getWritableDb().execSQL("VACUUM;");

        } catch (Exception e) {
        } finally {
            vacuumThread = null;
            try {
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns one KeyValueStore per row, keyed by column name, or null when the store can't open,
     * there are no rows or the query fails. Rows whose first column is null or empty are dropped,
     * so the list can be empty: rows ("a",1), (null,2), ("",3) give a single entry with the values
     * "a" and "1".
     */
    public List queryRows(Context context, String sql) {

        hasError = false;

        // open() creates the helper, so a store never opened is opened by its first query.
        if (!open(context)) {
            return null;
        }

        if (getReadableDb() == null) {
            return null;
        }

        // The lock is released in finally even when the cursor throws.
        Lock lock = lockManager.readLock();
        try {
            try (Cursor cursor = getReadableDb().rawQuery(sql, null)) {
                if (cursor == null) {
                    return null;
                }

                if (!cursor.moveToFirst()) {
                    return null;
                }

                if (cursor.getCount() <= 0)
                    return null;

                // hier wird die ergebnis liste aufgebaut
                List rs = new ArrayList();
                if (cursor.getCount() < 1) {
                    return rs;
                }

                String[] columnNames = cursor.getColumnNames();

                int len = columnNames.length;

                do {
                    // continue inside do-while jumps to the moveToNext() condition, so a skipped
                    // row still advances the cursor.
                    String value = cursor.getString(0);
                    if (value == null) {
                        continue;
                    }
                    if (value.isEmpty()) {
                        continue;
                    }

                    KeyValueStore row = new KeyValueStore();
                    for (int x = 0; x < len; x++) {
                        try {
                            // A column that fails to read is left out of that row instead of
                            // aborting the query.
                            row.putString(columnNames[x], cursor.getString(x));
                        } catch (Exception e) {
                        }
                    }

                    rs.add(row);

                } while (cursor.moveToNext());

                return rs;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (lock != null) {
                lockManager.unlock(lock);
            }
        }
    }

    /**
     * Returns the first column of the first row, "" when that value is SQL NULL, and null when
     * there is no row or an error. The params are bound as selection args for the query's
     * placeholders.
     */
    public String queryString(Context context, String sql, String... params) {
        hasError = false;

        if (!open(context)) {
            return null;
        }

        if (getReadableDb() == null) {
            return null;
        }

        Lock lock = lockManager.readLock();
        try {
            try (Cursor cursor = getReadableDb().rawQuery(sql, params)) {
                if (cursor == null) {
                    return null;
                }

                if (!cursor.moveToFirst()) {
                    return null;
                }

                if (cursor.getCount() <= 0)
                    return null;

                String value = cursor.getString(0);
                if (value == null) {
                    value = "";
                }

                return value;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (lock != null) {
                lockManager.unlock(lock);
            }
        }
    }

    /**
     * Returns the data of the newest t_file_cache row whose path starts with pathPrefix, or ""
     * when nothing matches, the store can't open or the query fails. Prefix "/a/b" binds "/a/b%",
     * which matches "/a/b/c" and also "/a/bc"; a % or _ inside the prefix acts as a LIKE wildcard.
     */
    public String queryFileCacheData(Context context, String pathPrefix) {
        hasError = false;

        if (!open(context)) {
            return "";
        }

        if (getReadableDb() == null) {
            return "";
        }

        // neuester eintrag, dessen pfad mit dem präfix beginnt
        String sql = "SELECT data FROM t_file_cache WHERE path LIKE ? ORDER BY mdate DESC LIMIT 1";
        Lock lock = lockManager.readLock();
        try {
            try (Cursor cursor = getReadableDb().rawQuery(sql, new String[]{pathPrefix + "%"})) {
                if (cursor == null) {
                    return "";
                }

                if (!cursor.moveToFirst()) {
                    return "";
                }

                if (cursor.getCount() <= 0)
                    return "";

                String value = cursor.getString(0);
                if (value == null) {
                    value = "";
                }

                return value;
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (lock != null) {
                lockManager.unlock(lock);
            }
        }
    }

    /**
     * Collects the first column of each row, skipping null and empty values. With no rows the
     * result is null, so an empty list means every row was null or empty.
     */
    public List queryStringList(Context context, String sql) {
        hasError = false;

        if (!open(context)) {
            return null;
        }

        if (getReadableDb() == null) {
            return null;
        }

        Lock lock = lockManager.readLock();
        try {
            try (Cursor cursor = getReadableDb().rawQuery(sql, null)) {
                if (cursor == null) {
                    return null;
                }

                if (!cursor.moveToFirst()) {
                    return null;
                }

                if (cursor.getCount() <= 0)
                    return null;

                List rs = new ArrayList();

                do {
                    if (cursor.getCount() > 0) {
                        String value = cursor.getString(0);
                        if (value == null) {
                            continue;
                        }
                        if (value.isEmpty()) {
                            continue;
                        }
                        rs.add(value);
                    }
                } while (cursor.moveToNext());

                return rs;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (lock != null) {
                lockManager.unlock(lock);
            }
        }
    }

    /**
     * Trims and sanitizes the name, turning a blank name into "data", then recomputes filePath
     * through setDirectory; a null name throws on trim().
     */
    public void setFileName(String name) {
        name = name.trim();
        if (name.isEmpty()) {
            name = "data";
        }

        name = ViewUtils.sanitizeName(name);

        // A non-empty extension found in the name replaces the stored one; otherwise the previous
        // extension, ".db" unless changed, stays.
        String ext = ViewUtils.extractExtension(name);
        if (ext != null) {
            if (!ext.isEmpty()) {
                extension = ext;
            }
        }
        fileName = name;

        // Uses the current directory; while it is still empty, setDirectory returns at once and
        // filePath stays unchanged until a non-empty directory is given.
        setDirectory(directory);
    }

    /**
     * Null or empty paths change nothing. A path that normalizes to empty or "/" is replaced by
     * the cached files directory from StoragePaths, and the directory is created when missing,
     * ignoring any error.
     */
    public void setDirectory(String path) {
        if (path == null) {
            return;
        }
        if (path.isEmpty()) {
            return;
        }

        directory = ViewUtils.normalizePath(path);

        if (directory.isEmpty() || directory.equals("/")) {
            directory = StoragePaths.getFilesDirCached();
        }

        try {
            File file = new File(directory);
            file.mkdirs();
        } catch (Exception e) {
        }

        // Without a file name only the directory is remembered, so this can be called before
        // setFileName.
        if (fileName.isEmpty()) {
            return;
        }
        filePath = ViewUtils.joinPath(directory, fileName + extension);
    }

    /**
     * queryString already turns its own exceptions into null, so this still returns null for no
     * row or a failed query; "" comes from queryString for a SQL NULL value or from here for an
     * exception that escapes it.
     */
    public String queryStringOrEmpty(Context context, String sql, String... params) {
        hasError = false;
        try {
            return queryString(context, sql, params);
        } catch (Exception e) {
            return "";
        }
    }

    public void onClose() {
    }


    /**
     * Only checks that a helper exists; no database handle need have been obtained.
     */
    public boolean isOpen() {
        if (helper == null) {
            return false;
        }
        return true;
    }

    /**
     * Creates an empty database file at filePath when none exists, so open() always finds a file
     * to give the helper. In-memory mode returns true without touching the disk; on failure the
     * message is kept in lastError.
     */
    public boolean ensureFileExists(Context context) {
        SQLiteDatabase db = null;
        SafFileUtils.exists2(context, directory);
        try {
            if (inMemory) {
                return true;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                db = SQLiteDatabase.openOrCreateDatabase(file, null);
                if (db == null) {
                    return false;
                }
                db.close();
            }
            return true;
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ex) {
                }
            }
            return false;
        }
    }

    /**
     * Releases the handles and helper when the object is finalized.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Runs at most once per store, because lastInitTime is set after the first pass, so SQL queued
     * later is never run by later opens. Without a writable handle it returns before marking
     * anything, and the next open tries again.
     */
    public void executePendingSql() {
        if (getWritableDb() == null) {
            return;
        }

        if (lastInitTime > 0) {
            return;
        }

        try {
            for (Object item : pendingSql) {
                String sql = (String) item;
                sql = sql.trim();
                if (sql.isEmpty()) {
                    continue;
                }
                try {
                    getWritableDb().execSQL(sql);
                } catch (Exception e) {
                }
            }

            lastInitTime = System.currentTimeMillis();

        } catch (Exception e) {
        }
    }

    public boolean execSql(String sql) {

        return execSqlCatching(sql);
    }

    /**
     * Called by every query. Outside in-memory mode it builds a fresh helper on each call while
     * the cached read and write handles stay; in in-memory mode an existing helper is reused. Any
     * exception closes everything, keeps the message in lastError and returns false.
     */
    public boolean open(Context context) {

        hasError = false;

        try {
            if (inMemory) {
                // These values replace any file path, and the same string is then passed to the
                // helper as the database name.
                filePath = ":memory";
                fileName = ":memory";
                directory = ":memory";
                if (helper != null) {
                    return true;
                }
            }

            if (!isReady()) {
                return false;
            }

            if (!ensureFileExists(context)) {
                return false;
            }

            // Checks the file again after ensureFileExists and gives up if it is still missing.
            if (!inMemory) {
                File file = new File(filePath);
                if (!file.exists()) {
                    isReady();
                    return false;
                }
            }

            helper = new CacheOpenHelper(context, filePath);

            // Pending SQL runs before the vacuum starts, both through the writable handle.
            executePendingSql();

            scheduleVacuum();

        } catch (SQLiteException e) {
            lastError = e.getLocalizedMessage();
            close();
            return false;
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            close();
            return false;
        }
        if (helper == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no writable handle or the statement throws SQLException, keeping
     * the message in lastError; other runtime exceptions reach the caller.
     */
    public boolean execSqlCatching(String sql) {
        if (getWritableDb() == null) {
            return false;
        }

        try {
            getWritableDb().execSQL(sql);
            return true;
        } catch (SQLException e) {
            lastError = e.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Runs VACUUM on the calling thread with the same guards as runVacuum, with no timer.
     */
    public void vacuum() {
        if (!isOpen()) {
            return;
        }

        if (getWritableDb() == null) {
            return;
        }

        try {
            if (getWritableDb().inTransaction()) {
                return;
            }
            if (getWritableDb().isDbLockedByCurrentThread()) {
                return;
            }

            getWritableDb().execSQL("VACUUM;");

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts runVacuum on a new thread and schedules a Timer that, 2000 ms later, interrupts the
     * thread if it is still marked running and clears vacuumThread so a later open can schedule
     * again. When the vacuum finishes first, runVacuum cancels the timer.
     */
    public void scheduleVacuum() {

        if (!isOpen()) {
            vacuumThread = null;
            return;
        }

        if (getWritableDb() == null) {
            vacuumThread = null;
            return;
        }

        if (vacuumThread != null) {
            return;
        }
        try {
            Timer timer = new Timer();

            // The timer is created first because the thread's lambda needs it to cancel the
            // timeout.
            vacuumThread = new Thread(() -> runVacuum(timer));

            vacuumThread.start();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (vacuumThread != null) {
                            final Thread thread = vacuumThread;
                            vacuumThread = null;
                            thread.interrupt();
                            timer.cancel();
                        }
                    } catch (Exception e) {
                    } finally {
                        vacuumThread = null;
                    }
                }
            }, 2000);
        } catch (Exception e) {
        }
    }

    /**
     * Queued SQL runs only if added before the first open that obtains a writable handle.
     */
    public void addPendingSql(String sql) {
        if (pendingSql == null) {
            return;
        }
        pendingSql.add(sql);
    }

    /**
     * Fetches and caches the writable handle as a side effect.
     */
    public boolean isWriteReady() {
        return getWritableDb() != null;
    }

    public void clearPendingSql() {
        if (pendingSql == null) {
            return;
        }
        pendingSql.clear();
    }

    /**
     * Calls the onClose() hook, then closes the read handle, write handle and helper in that
     * order. Each step swallows its own errors, so one failure doesn't skip the rest, and the
     * result is always true.
     */
    public boolean close() {
        try {
            onClose();

            closeReadDb();
            closeWriteDb();
            closeHelper();

        } catch (Exception e) {
            return true; // return immer true
        }
        return true;
    }

    /**
     * Same check as isWriteReady, including fetching the writable handle.
     */
    public boolean isWritable() {
        return getWritableDb() != null;
    }

    /**
     * Fetches the handle once from the current helper under the read lock and caches it; if the
     * helper throws, null is returned and the next call tries again.
     */
    public SQLiteDatabase getReadableDb() {
        if (helper == null) {
            return null;
        }
        if (readDb == null) {
            Lock lock = lockManager.readLock();
            try {
                readDb = helper.getReadableDatabase();
            } catch (Exception e) {
            } finally {
                lockManager.unlock(lock);
            }
        }
        return readDb;
    }

    /**
     * Same caching as getReadableDb but through getWritableDatabase(), also under the read lock.
     */
    public SQLiteDatabase getWritableDb() {
        if (helper == null) {
            return null;
        }
        if (writeDb == null) {
            Lock lock = lockManager.readLock();
            try {
                writeDb = helper.getWritableDatabase();
            } catch (Exception e) {
            } finally {
                lockManager.unlock(lock);
            }
        }
        return writeDb;
    }

    public String getFilePath() {
        return filePath;
    }

    public CacheOpenHelper getHelper() {
        return helper;
    }
}
