/*
 * Keeps a SQLite table of per-file sync records (seed, type, data, mdate) in a database placed in
 * the cache directory or the files directory, chosen by the external flag. ensureTable must run
 * first: it queues the table and index creation and opens the database. Each other operation first
 * checks isReady, which needs sync enabled and a non-empty sync host. mergeRows empties the table
 * and refills it with incoming records, combining each one with the current BookEntry through
 * mergeRecord and writing it through upsertRecord. purgeOlderThan trims the table by age and by
 * count.
 */
package app.viewer;

import app.cache.CachePaths;

import app.catalog.BookEntry;

import app.cache2.CacheStore;

import app.prefs.KeyValueStore;

import app.remote.StoragePaths;

import app.remote.ViewUtils;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.alvario.easyview.MyApp;

import java.util.List;

public class FileSyncStore extends CacheStore {
	private boolean useExternal;
	
	/**
	 * Reset to zero by each mergeRows call and then widened by the mdate of each row upsertRecord
	 * accepts there.
	 */
	public long minMdate, maxMdate;
	
	public FileSyncStore (Context context, boolean external) {
		super();
		minMdate = 0; maxMdate = 0;
		
		try {
			useExternal = external;
		} catch (Exception e) {}
	}
	
	/**
	 * Appends the database file name to the result of encodedSyncDbPath, or returns an empty
	 * string when that result is empty or anything throws.
	 */
	public static String syncDbFile (Context context, boolean external) {
		try {
			String path = FileSyncStore.encodedSyncDbPath (context, external);
			if (path != null && !path.isEmpty ()) return ViewUtils.joinPath (path, "ezview_sync.db");
		} catch (Exception e) {}
		return "";
	}
	
	public static String encodedSyncDbPath (Context context, boolean external) {
		try {
			String path;
			// The external flag picks the default cache directory, otherwise the app files
			// directory; a missing directory or an exception yields an empty string.
			if (external) {
				path = CachePaths.getDefaultCacheDir (context);
			} else {
				path = StoragePaths.getFilesDirPath (context);
			}
			if (path == null || path.isEmpty ()) return "";
			
			return ViewUtils.encodePath (ViewUtils.joinPath (path, "ezview_sync.db"));
		} catch (Exception e) {}
		return "";
	}

	public void ensureTable (Context context) {
		// When sync is off, any open handle is closed. The open check comes after, so an already
		// open database is not set up twice.
		if (!this.isReady (false)) {
			close ();
			return;
		}
		if (this.isOpen ()) return;
		
		String encodedPath = encodedSyncDbPath (context, this.useExternal);
		if (encodedPath == null || encodedPath.isEmpty ()) return;
		
		try {
			this.setFileName ("ezview_sync.db");
			this.setDirectory (encodedPath);
			// Both statements are queued before open is called. seed is the primary key, so
			// inserting an existing seed fails, and upsertRecord relies on that to fall back to
			// its update branch.
			this.addPendingSql ("CREATE TABLE IF NOT EXISTS t_file_sync (\n"
		         + "  seed VARCHAR(100), \n"
		         + "  type VARCHAR(100), \n"
		         + "  data VARCHAR(2048), \n"
		         + "  mdate INT64(144) NOT NULL DEFAULT 0, \n"
		         + "  CONSTRAINT sqlite_autoindex_t_file_sync_1 PRIMARY KEY (seed)"
		         + ");\n");
			// The descending mdate index serves the mdate filters in listRecordsSince and the
			// ordered subquery in purgeOlderThan.
			this.addPendingSql ("CREATE INDEX IF NOT EXISTS i_file_sync_mdate ON t_file_sync (mdate DESC);");
			this.open (context);
		} catch (Exception e) {}
	}
	
	/**
	 * requireOpen false lets ensureTable check the settings before the database exists. Any
	 * exception while reading the settings counts as not ready.
	 */
	public boolean isReady (boolean requireOpen) {
		try {
			if (!MyApp.settings.isSyncEnabled ()) return false;
			if (MyApp.settings.getSyncHost ().isEmpty ()) return false;
			if (requireOpen) return this.isOpen ();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public void clearRows () {
		if (!this.isReady (true)) return;
		try {
			// Skips the delete while the writable database is inside a transaction.
			if (this.getWritableDb ().inTransaction ()) return;
		} catch (Exception e) {}
		
		try {
			this.execSql ("DELETE FROM t_file_sync;");
		} catch (Exception e) {}
	}
	
	public List loadRows (Context context) {
		try {
			// 10080 minutes * 60 * 1000 gives 604,800,000 ms, seven days back from now; the
			// trailing L keeps the product in long.
			long minTime = System.currentTimeMillis () - 10080*60*1000L;
			return this.listRecordsSince (context, minTime);
		} catch (Exception e) {}
		return null;
	}

	public List listRecordsSince (Context context, long modifiedAt) {
		if (!this.isReady (true)) return null;
		try {
			String conditionText = " WHERE mdate > " + modifiedAt;
			// A non-positive modifiedAt drops the filter, so 0 returns every row. A null result
			// means not ready or a failed query, unlike an empty list.
			if (modifiedAt <= 0) conditionText = "";
			
			String query = "SELECT seed, type, data, mdate FROM t_file_sync"; 
			List results = this.queryRows (context, query + conditionText);
			this.afterQuery ();
			return results;
		} catch (Exception e) {}
		return null;
	}
	
	// Inserts the row; if the seed already exists and updates are allowed, updates it instead.
	public boolean upsertRecord (Context context, String seed, String type, String data, long mdate, boolean enabledUpdate, boolean okIfOld, boolean skipOpen) {
		if (!this.isReady (true)) return false;
		// With skipOpen, isWriteReady must succeed first, and each later exit calls isWritable to
		// pair with it.
		if (skipOpen) {
			try {
				this.isWriteReady ();
			} catch (Exception e) {
				if (skipOpen) this.isWritable ();
				return false;
			}
		}
		
		try {
			// A non-positive mdate is replaced by the current time, so stored rows never keep 0.
			if (mdate <= 0) mdate = System.currentTimeMillis ();
			
			SQLiteStatement stmt = this.getWritableDb ().compileStatement (
				"INSERT INTO t_file_sync (seed, type, data, mdate) VALUES (?, ?, ?, ?);"
			);
			try {
			    stmt.clearBindings ();
			    stmt.bindString (1, seed);
			    stmt.bindString (2, type);
			    stmt.bindString (3, data);  
			    stmt.bindLong (4, mdate);
			    // A duplicate seed throws or gives a negative row id; either leaves this block
			    // through the catch and continues to the update branch below.
			    long rowId = stmt.executeInsert ();
			    
			    if (rowId >= 0) {
			    	CacheManager.enabled = true;
			    } else {
			    	throw new Exception ("no change");
			    }
			    
			    if (skipOpen) this.isWritable ();
			    return true;
			} catch (Exception e) {
			} finally {
			    stmt.close ();
			}
		} catch (Exception e) {}
		
		// Without enabledUpdate, a failed insert ends here with false.
		if (!enabledUpdate) {
			if (skipOpen) this.isWritable ();
			return false;
		}
		
		try {
			// With okIfOld, the row is replaced only if its stored mdate is below the new mdate
			// plus 20,000 ms. Example: new 100,000 and stored 115,000 updates, because 115,000 <
			// 120,000; stored 125,000 is kept.
			String sql = (okIfOld) 
					? "UPDATE t_file_sync SET type=?, data=?, mdate=? WHERE seed=? AND mdate < ?; "
					: "UPDATE t_file_sync SET type=?, data=?, mdate=? WHERE seed=?; ";
			SQLiteStatement stmt = this.getWritableDb ().compileStatement (sql);
			try {
			    stmt.clearBindings ();
			    stmt.bindString (1, type);
			    stmt.bindString (2, data);
			    stmt.bindLong (3, mdate);
			    stmt.bindString (4, seed);
			    if (okIfOld) stmt.bindLong (5, mdate + 20*1000);
			    int count = stmt.executeUpdateDelete ();
			    
			    // Zero changed rows, meaning an unknown seed or a newer stored row, is reported as
			    // false.
			    if (count >= 1) {
			    	CacheManager.enabled = true;
			    	if (skipOpen) this.isWritable ();
			    	return true;
			    } else {
			    	throw new Exception ("no change");
			    }
			} catch (Exception e) {
			    if (skipOpen) this.isWritable ();
			    return false;
			} finally {
			    stmt.close ();
			}
		} catch (Exception e) {}
		
		if (skipOpen) this.isWritable ();
		return false;
	}
	
	// Drops rows older than a week, then keeps only the newest rows of that week.
	public void purgeOlderThan (Context context, long saveTime) {
		if (!this.isReady (true)) return;
		
		try {
			this.isWriteReady ();
			
			try {
				// The cutoff is always now minus seven days, whatever saveTime was passed in.
				saveTime = System.currentTimeMillis () - 10080*60*1000L;
				
				SQLiteStatement stmt = this.getWritableDb ().compileStatement (
					"DELETE FROM t_file_sync WHERE mdate < ?;"
				);
				try {
					stmt.clearBindings ();
					stmt.bindLong (1, saveTime);
					stmt.executeUpdateDelete ();
				} finally {
					stmt.close ();
				}
			} catch (Exception e) {}
			
			try {
				// Rows outside the 20 newest with mdate after the cutoff are deleted. Example:
				// with 30 rows inside the week, the 10 oldest go.
				int maxCount = 20;
				
				SQLiteStatement stmt = this.getWritableDb ().compileStatement (
						"DELETE FROM t_file_sync \nWHERE seed NOT IN ( \n"
						+ "  SELECT seed \n  FROM t_file_sync \n"
						+ "  WHERE mdate > ? \n"
						+ "  ORDER BY mdate DESC \n"
						+ "  LIMIT ? \n"
						+ ");"
				);
				try {
					stmt.clearBindings ();
					stmt.bindLong (1, saveTime);
					stmt.bindLong (2, maxCount);
					stmt.executeUpdateDelete ();
				} finally {
					stmt.close ();
				}
			} catch (Exception e) {}
		} finally {
			// isWritable runs on every path once isWriteReady has been called.
			this.isWritable ();
		}
	}
	
	public boolean mergeRows (Context context, List prevRecords, BookEntry prevBean) {
		if (prevRecords == null) return false;
		if (!this.isReady (true)) return false;
		
		try {
			// Reset before the batch, so the range reflects only this merge.
			this.minMdate = 0; this.maxMdate = 0;
			
			this.isWriteReady ();
			CacheManager.flushCache ();
			// The table is emptied first, so it ends up holding only the merged incoming rows.
			this.clearRows ();
			
			for (Object data : prevRecords) {
				KeyValueStore record = (KeyValueStore) data;
				String seed = record.getString ("seed");
				String type = record.getString ("type");
				String content = record.getString ("data");
				long mdate = record.getLong ("mdate");
				
				BookEntry bean2 = this.mergeRecord (context, seed, content, prevBean);
				// Records whose data fails to parse are skipped and not written anywhere.
				if (bean2 == null) continue;
				
				String encodedContent = bean2.toString ();
				// skipOpen is false because this method already called isWriteReady. okIfOld keeps
				// a stored row that is 20 seconds newer or more.
				if (this.upsertRecord (context, seed, type, encodedContent, mdate, true, true, false)) {
					SyncManager.uploadEnabled = true;
					if( minMdate > mdate ) minMdate = mdate;
					if( maxMdate < mdate ) maxMdate = mdate;
				}
				
				// The external store keeps only the table; the internal one also saves a fresh
				// entry, parsed from the encoded text with its seed set, to CacheManager.
				if (this.useExternal) continue;
				bean2 = BookEntry.parse (encodedContent);
				if (bean2 == null) continue;
				bean2.setSeed (seed);
				CacheManager.saveRecordWithKey (context, bean2, type, mdate);
			}
		} catch (Exception e) {
			return false;
		} finally {
			CacheManager.closeCache ();
			this.isWritable ();
		}
		return true;
	}

	// Hook run after a query; nothing to do here.
	public void afterQuery () {
	}
	
	/**
	 * Returns the parsed incoming entry, or null if it does not parse. When its seed matches
	 * currentBean and currentBean has the later end time, the reading position is carried over.
	 * Example: incoming end time 500 and current 800 copies the end time, page, rotation and
	 * pageFloor from current.
	 */
	public BookEntry mergeRecord (Context context, String seed, String data, BookEntry currentBean) {
		BookEntry newBean = BookEntry.parse (data);
		if (newBean == null) return null;
		if (currentBean == null) return newBean;
		
		try {
			String encodedPath = currentBean.getSeed ();
			// A missing seed on currentBean is computed from its absolute path and stored back on
			// it, so later records reuse it.
			if (encodedPath == null || encodedPath.isEmpty ()) {
				String currentPath = StoragePaths.resolveAbsolute (context, currentBean.getPath ());
				encodedPath = ViewUtils.makeSeed (context, currentPath);
				currentBean.setSeed (encodedPath);
				if (encodedPath == null || encodedPath.isEmpty ()) return newBean;
			}
			
			if (seed == null || seed.isEmpty ()) return newBean;
			if (!seed.equals (encodedPath)) return newBean;
			
			long endTime0 = newBean.getEndTime ();
			long endTime = currentBean.getEndTime ();
			if (endTime0 < endTime) {
				newBean.setEndTime (endTime);
				newBean.page = currentBean.page;
				newBean.setRotation(currentBean.getRotation());
				newBean.pageFloor = currentBean.pageFloor;
				
				newBean.getEndTime ();
			}
		} catch (Exception e) {}
		return newBean;
	}
	

	/** Opens a write transaction, so a batch of rows is written in one go. */
	public void beginTransaction () {
		try {
			// A transaction starts only when sync is ready and the database is open; a failure is
			// ignored.
			if (this.isReady (true)) this.getWritableDb ().beginTransaction ();
		} catch (Exception e) {}
	}

	/** Commits the open transaction: the rows written so far are kept. */
	public void endTransaction () {
		try {
			android.database.sqlite.SQLiteDatabase db = this.getWritableDb ();
			// Success is marked before ending, so every write made inside the transaction is
			// committed.
			if (db != null && db.inTransaction ()) {
				db.setTransactionSuccessful ();
				db.endTransaction ();
			}
		} catch (Exception e) {}
	}
}
