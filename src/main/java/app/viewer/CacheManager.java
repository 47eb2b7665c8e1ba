/*
 * Fronts two database stores, a config store and a cache store, each a CacheStore in a two-slot
 * array indexed by CacheType, plus the static CacheQueries and SeedStore helpers that run the
 * actual reads and writes. Most static entry points fetch the shared instance from MyApp, require
 * the config store to have a non-empty path and be open, then delegate, turning any exception into
 * false, null, an empty string or a silent no-op. Those gates pass only after initAll or initStore
 * has opened the config store. A background queue lets enqueuePending push entries that a Timer
 * task pops one at a time and writes through storeText; when the queue drains, resetQueue cancels
 * the timer so the next enqueue starts a new one.
 */
package app.viewer;

import android.content.Context;

import app.cache2.CacheStore;
import app.catalog.BookEntry;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 缓存门面层 —— 组合底层存储，对外提供统一接口：
 *   - CacheQueries (dbHelper)：缓存表的读写
 *   - SeedStore (fileHelper)：文件种子记录的读写
 *   - 内部 CacheStore[]    ：config / cache 两个存储实例
 *
 * 还负责后台异步存储队列（50ms 周期的 TimerTask）。
 */
public class CacheManager {

	/** 简单的内存队列：只保存需要持久化的文件项。 */
	private static final List pending = Collections.synchronizedList(new ArrayList());
	/**
	 * Non-null only while a flush timer exists; resetQueue nulls and cancels it, and scheduleFlush
	 * creates a fresh one on the next enqueue.
	 */
	private static Timer timer = null;
	/**
	 * True once a flush task is scheduled on the current timer, so repeated enqueues do not
	 * schedule a second task on it.
	 */
	private static boolean scheduled = false;
	/**
	 * Set while the timer task is writing an item; a tick that finds it set returns immediately.
	 */
	private static boolean busy = false;
	private static Thread worker = null;
	/**
	 * Mirror of pending.size(), updated inside synchronized(pending) blocks, so callers can test
	 * for work without taking the lock.
	 */
	public static int pendingCount = 0;
	public static boolean enabled = false;

	/** 默认缓存数据库助手。 */
	public static final SeedStore fileHelper = new SeedStore();
	public static final CacheQueries dbHelper = new CacheQueries();

	/**
	 * Slot 0 is CONFIG and slot 1 is CACHE, matching CacheType ordinals; a new enum constant needs
	 * a larger array, or getStore throws and returns null for it.
	 */
	private final CacheStore[] stores = new CacheStore[2];

	/**
	 * 两种存储类型的枚举：
	 * <ul>
	 *   <li>CONFIG</li>
	 *   <li>CACHE</li>
	 * </ul>
	 * getIndex() 返回在存储数组中的下标。
	 */
	public enum CacheType {
		CONFIG,   // index 0
		CACHE;    // index 1
		/**
		 * The ordinal doubles as the array slot, so reordering the constants swaps which store
		 * each type reaches.
		 */
		public int getIndex() { return ordinal(); }
	}

	// 构造器创建两个存储实例
	public CacheManager() {
		// Both stores start unconfigured; initStore later gives each a file name and directory and
		// opens it.
		stores[CacheType.CONFIG.getIndex()] = new CacheStore();
		stores[CacheType.CACHE.getIndex()] = new CacheStore();
	}

	/** 根据存储类型获取对应的 CacheStore 实例。 */
	public CacheStore getStore(CacheType type) {
		try {
			// Reads the array of the shared instance from MyApp, not of this object; a null
			// instance or any exception yields null, which callers such as isStoreOpen treat as
			// not open.
			return MyApp.instance.getBookManager().stores[type.getIndex()];
		} catch (Exception e) {
			return null;
		}
	}

	/** 获取配置类型的缓存存储（快捷方式）。 */
	public CacheStore getConfigStore() {
		try {
			return getStoreOf(this, CacheType.CONFIG);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 根据协议和路径选择合适的存储类型。
	 * "EPUB" 或具名卷路径使用 CONFIG，其它使用 CACHE。
	 */
	public static CacheType chooseType(Context context, String seed, String path) {
		// Defaults to CONFIG so a null seed or a throwing path check still picks CONFIG. Example:
		// seed "EPUB" gives CONFIG for any path; seed "" with a path not on a named volume gives
		// CACHE.
		CacheType result = CacheType.CONFIG;
		try {
			if (seed.equals("EPUB") || StoragePaths.isNamedVolumePath(context, path)) {
				result = CacheType.CONFIG;
			} else {
				result = CacheType.CACHE;
			}
		} catch (Exception e) {
			// 默认返回 CONFIG
		}
		return result;
	}

	/** 根据路径获取对应的存储实例。 */
	public CacheStore getStoreByPath(Context context, String path) {
		// The empty seed never equals "EPUB", so only the path decides here.
		CacheType type = chooseType(context, "", path);
		return getStore(type);
	}

	/** 根据协议 TYPE 和路径获取对应的存储实例。 */
	public CacheStore getStoreByTypeAndPath(Context context, String seed, String path) {
		CacheType type = chooseType(context, seed, path);
		return getStore(type);
	}

	/** 获取缓存类型的存储实例（快捷方式）。 */
	public CacheStore getCacheStore() {
		try {
			return getStoreOf(this, CacheType.CACHE);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取指定类型的 CacheManager 持有的存储实例。
	 *
	 * @param cacheManager CacheManager 实例
	 * @param type         存储类型：CONFIG 或 CACHE
	 * @return 对应的 CacheStore，失败返回 null。
	 */
	public static CacheStore getStoreOf(CacheManager cacheManager, CacheType type) {
		if (cacheManager == null) return null;
		try {
			return cacheManager.getStore(type);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取指定类型的存储文件路径。
	 * 封装了 getStore(type).getFilePath()。
	 *
	 * @param type 存储类型：CONFIG 或 CACHE
	 * @return 对应的文件路径，失败返回空字符串。
	 */
	public String getStorePath(CacheType type) {
		try {
			CacheStore store = getStore(type);
			// A null store throws here and is caught, giving "", which isStoreReady reads as not
			// ready.
			return store.getFilePath();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 初始化两个存储实例（config + cache）。
	 * 已打开的存储会被跳过。
	 */
	public void initAll(Context context) {
		initStore(context, CacheType.CONFIG);
		initStore(context, CacheType.CACHE);
	}

	/**
	 * 初始化单个存储实例。
	 * 已打开的存储会被跳过；目录为空时也跳过。
	 */
	public void initStore(Context context, CacheType type) {
		// Running init on an already open store does nothing, so initAll can be called repeatedly.
		if (isStoreOpen(type)) return;
		String path = cacheDbPath(context);
		// cacheDbPath returns "" when the data directory is unknown; the store then stays unopened
		// and every wrapper gated on isConfigReady does nothing.
		if (path == null || path.isEmpty()) return;
		try {
			// This local shadows the static CacheQueries field of the same name.
			CacheStore dbHelper = getStore(type);
			// 确定数据库文件名
			if (type == CacheType.CACHE) {
				// The two stores use different files in the same directory but receive the same
				// table definitions below.
				dbHelper.setFileName("cache_file.db");
			} else {
				dbHelper.setFileName("cache.db");
			}
			dbHelper.setDirectory(path);
			// 先登记建表和建索引的 SQL，再 open
			dbHelper.addPendingSql("CREATE TABLE IF NOT EXISTS t_cache (\n" + "  type VARCHAR(50), \n" + "  path VARCHAR(2048), \n" + "  data MEMO,\n" + "  mdate INT64(144) NOT NULL DEFAULT 0,\n"
					+ "CONSTRAINT sqlite_autoindex_t_cache_1 PRIMARY KEY (type, path));\n");
			// t_cache_id is keyed by (type, id), and the unique index registered next also allows
			// only one row per (type, path), so one path cannot map to two ids.
			dbHelper.addPendingSql("CREATE TABLE IF NOT EXISTS t_cache_id (\n" + "  type VARCHAR(50), \n" + "  id VARCHAR(200), \n" + "  path VARCHAR(2048),\n"
					+ "  mdate INT64(144) NOT NULL DEFAULT 0,\n" + "CONSTRAINT sqlite_autoindex_t_cache_id_1 PRIMARY KEY (type, id));\n");
			dbHelper.addPendingSql("CREATE UNIQUE INDEX IF NOT EXISTS i_cache_id_path ON t_cache_id (type, path);");
			dbHelper.addPendingSql("CREATE TABLE IF NOT EXISTS t_file_read (\n" + "  path VARCHAR(2048), \n" + "  data VARCHAR(2048), \n"
					+ "  mdate INT64(144) NOT NULL DEFAULT 0,\n" + "CONSTRAINT sqlite_autoindex_t_file_read_1 PRIMARY KEY (path));\n");
			dbHelper.addPendingSql("CREATE TABLE IF NOT EXISTS t_file_seed (\n" + "  seed VARCHAR(100) NOT NULL, \n" + "  type VARCHAR(100) NOT NULL, \n"
					+ "  data VARCHAR(2048), \n" + "  mdate INT64(144) NOT NULL DEFAULT 0,\n"
					+ "CONSTRAINT sqlite_autoindex_t_file_seed_1 PRIMARY KEY (seed));\n");
			dbHelper.addPendingSql("CREATE INDEX IF NOT EXISTS i_file_seed_mdate ON t_file_seed (mdate DESC);");

			// OPDS 缓存表
			dbHelper.addPendingSql("CREATE TABLE IF NOT EXISTS t_cache_opds (\n" + "  seq VARCHAR(50), \n" + "  path VARCHAR(2048), \n" + "  data MEMO,\n"
					+ "  mdate INT64(144) NOT NULL DEFAULT 0,\n" + "CONSTRAINT sqlite_autoindex_t_cache_opds_1 PRIMARY KEY (seq, path));\n");

			// Any exception from naming, registering or opening is swallowed, so a failed init
			// shows only as isStoreOpen returning false.
			dbHelper.open(context);
		} catch (Exception e) {
			// 初始化失败时静默处理
		}
	}

	/** 检查 config 存储是否准备就绪。 */
	public boolean isConfigReady() {
		return isStoreReady(CacheType.CONFIG);
	}

	/** 检查指定存储是否路径非空且已打开。 */
	public boolean isStoreReady(CacheType type) {
		try {
			String path = getStorePath(type);
			if (path == null || path.isEmpty()) return false;
			return isStoreOpen(type);
		} catch (Exception e) {
			return false;
		}
	}

	/** 检查 config 存储是否已打开。 */
	public boolean isConfigOpen() {
		return isStoreOpen(CacheType.CONFIG);
	}

	/** 检查指定存储是否已成功打开。 */
	public boolean isStoreOpen(CacheType type) {
		try {
			CacheStore dbHelper = getStore(type);
			return dbHelper.isOpen();
		} catch (Exception e) {
			return false;
		}
	}

	/** 按 config → cache 顺序对各存储调用 prepareStore。 */
	public void prepareStores() {
		try {
			// Both calls share one try, so an exception from the CONFIG step skips the CACHE step.
			prepareStore(CacheType.CONFIG);
			prepareStore(CacheType.CACHE);
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 单个存储的准备钩子，当前为空操作。 */
	public void prepareStore(CacheType type) {
	}

	/** 返回缓存数据库所在目录，无法确定时返回空字符串。 */
	public static String cacheDbPath(Context context) {
		try {
			String dir = StoragePaths.getDataDirectory(context);
			if (dir != null && !dir.isEmpty()) {
				// Joins the directory with cache.db and takes the parent, and that value is the
				// directory initStore hands to both stores; "" comes back when the directory is
				// missing or a call throws.
				return ViewUtils.getParentPath(ViewUtils.combinePath(dir, "cache.db"));
			}
		} catch (Exception e) {
			// 忽略错误
		}
		return "";
	}

	/** 读取文件项对应的种子记录，失败返回 null。 */
	public static BookEntry loadRecord(Context context, BookEntry file) {
		try {
			// Passes the shared manager from MyApp; unlike the save methods, no readiness check is
			// made first.
			return getFileHelper().resolveSeed(context, MyApp.instance.getBookManager(), file);
		} catch (Exception e) {
			return null;
		}
	}

	public static CacheQueries getDbHelper() {
		return dbHelper;
	}

	public static SeedStore getFileHelper() {
		return fileHelper;
	}

	/** 从 MyApp 获取共享的 CacheManager 实例。 */
	public static CacheManager getInstance() {
		// Throws if MyApp.instance is null; callers such as clearAllStores call it inside try
		// blocks.
		return MyApp.instance.getBookManager();
	}

	/** 创建定时 TimerTask，每次从 pending 队列取一项写入缓存。 */
	private static TimerTask createTimerTask(final Context context) {
		try {
			return new TimerTask() {
				@Override
				public void run() {
					// A set busy flag makes this tick return without touching the queue or the
					// timer.
					if (CacheManager.isBusy()) return;
					// With no timer or nothing queued the task stops itself: resetQueue cancels
					// the timer, which ends further ticks.
					if (CacheManager.getTimer() == null || CacheManager.getPendingCount() == 0) {
						CacheManager.setScheduled(false);
						CacheManager.resetQueue();
						return;
					}
					try {
						CacheManager.setBusy(true);
						// Checked again after busy is set, since the queue may have been reset
						// between the first check and here.
						if (CacheManager.getTimer() == null || CacheManager.getPendingCount() == 0) {
							CacheManager.resetQueue();
							return;
						}
						BookEntry item = CacheManager.takeNextPending();
						// A return here still runs the finally block, which clears busy and stops
						// the timer if the queue is empty.
						if (item == null) return;
						// The alias-stripped first segment is the same key enqueuePending uses for
						// de-duplication; the entry's toString is the stored text.
						String diskPath = StoragePaths.stripRootAlias(context, item.getFirstSegment());
						// An entry popped while the config store is not ready is skipped by
						// storeText and is not put back on the queue.
						CacheManager.storeText(context, diskPath, item.toString(), true);
					} catch (Exception e) {
						// 消费队列时忽略错误
					} finally {
						CacheManager.setBusy(false);
						// After the last item is written the timer is cancelled; the next
						// enqueuePending then creates a new one through scheduleFlush.
						if (CacheManager.getPendingCount() == 0) {
							CacheManager.setScheduled(false);
							CacheManager.resetQueue();
						}
					}
				}
			};
		} catch (Exception e) {
			return null;
		}
	}

	/** 空操作的加锁钩子。 */
	public static void acquireLock() {}

	/** 返回待处理队列的条目数。 */
	public static int getPendingCount() { return pendingCount; }

	/** 空操作的解锁钩子。 */
	public static void releaseLock() {}

	static Timer getTimer() { return timer; }
	static boolean isBusy() { return busy; }
	static void setScheduled(boolean v) { scheduled = v; }
	static void setBusy(boolean v) { busy = v; }
	static BookEntry takeNextPending() { return dequeuePending(); }

	/**
	 * 存储单个文件项的种子记录。
	 *
	 * @param context      上下文 Context
	 * @param file         要存储的 BookEntry
	 * @param lastModified 文件最后修改时间
	 * @return 存储结果；条件不满足或失败时为 false
	 */
	public static boolean saveRecord(Context context, BookEntry file, long lastModified) {
		// A null file, missing manager, unready config store or empty resolved thumbnail key each
		// return false before anything is written.
		if (file == null) return false;
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return false;
			if (!cacheManager.isConfigReady()) return false;
			String hash = file.getResolvedThumbKey();
			if (hash == null || hash.isEmpty()) return false;
			return getFileHelper().storeFileSeed(context, cacheManager, file, lastModified, true);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 以指定缓存 key 存储文件项的种子记录。
	 *
	 * @param context      上下文 Context
	 * @param file         要存储的 BookEntry
	 * @param cacheKey     使用的缓存 key
	 * @param lastModified 文件最后修改时间
	 * @return 存储结果；条件不满足或失败时为 false
	 */
	public static boolean saveRecordWithKey(Context context, BookEntry file, String cacheKey, long lastModified) {
		if (file == null) return false;
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return false;
			if (!cacheManager.isConfigReady()) return false;
			String hash = file.getResolvedThumbKey();
			// The thumbnail key is still required even though cacheKey is the key passed on for
			// storage.
			if (hash == null || hash.isEmpty()) return false;
			return getFileHelper().storeSeed(context, cacheManager, file, cacheKey, lastModified, true);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 将文件项添加到队列头部（最新优先）。
	 * 若已存在相同路径（忽略大小写）的条目，先移除后前插，保证不重复。
	 */
	public static void enqueuePending(Context context, BookEntry item) {
		if (item == null) return;
		boolean shouldSchedule = false;
		try {
			acquireLock();
			// Locking the list itself makes search, removal and insert one step; the synchronized
			// wrapper alone locks only single calls.
			synchronized (pending) {
				String searchKey = StoragePaths.stripRootAlias(context, item.getFirstSegment());
				// Scans from the tail and removes only the first match found, comparing
				// alias-stripped first segments ignoring case. Example: queue [B, A], enqueue a: A
				// matches and is removed, and the queue becomes [a, B].
				for (int i = pending.size() - 1; i >= 0; i--) {
					List bucket = pending;
					if (StoragePaths.stripRootAlias(context, ((BookEntry) bucket.get(i)).getFirstSegment()).equalsIgnoreCase(searchKey)) {
						bucket.remove(i);
						break;
					}
				}
				List bucket = pending;
				// Inserting at the head means dequeuePending returns the newest entry first.
				bucket.add(0, item);
				pendingCount = bucket.size();
				if (pendingCount > 0) shouldSchedule = true;
			}
		} catch (Exception e) {
			// 入队失败时不调度
		} finally {
			releaseLock();
			// Scheduling runs after the lock is released, and only when the insert succeeded.
			if (shouldSchedule) scheduleFlush(context);
		}
	}

	/** 从队列头部取出一个文件项，无条目时返回 null。 */
	private static BookEntry dequeuePending() {
		try {
			// Unlocked check on the mirrored count; the list itself is checked again under the
			// lock.
			if (getPendingCount() <= 0) return null;
			try {
				acquireLock();
				synchronized (pending) {
					if (pending.isEmpty()) return null;
					BookEntry item = (BookEntry) pending.get(0);
					pending.remove(0);
					pendingCount = pending.size();
					return item;
				}
			} finally {
				releaseLock();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 以 (seq, path) 为键保存 OPDS 缓存数据。
	 *
	 * @param context Android Context
	 * @param seq     键的第一部分
	 * @param path    键的第二部分
	 * @param data    要缓存的数据
	 * @return 保存结果；条件不满足或失败时为 false
	 */
	public static boolean hasEntry(Context context, String seq, String path, String data) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return false;
			if (!cacheManager.isConfigReady()) return false;
			// Returns saveOpds's result; false when the config store is not ready or anything
			// throws.
			return getDbHelper().saveOpds(context, cacheManager, seq, path, data);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 读取以 path 为键的文件读取记录。
	 *
	 * @param context Android Context
	 * @param key     作为缓存键的路径
	 * @return 缓存的文本数据；条件不满足或失败时返回空字符串
	 */
	public static String readCacheEntry(Context context, String key) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return "";
			if (!cacheManager.isConfigReady()) return "";
			// Returns "" rather than null on every failure, unlike the OPDS readers below.
			return getDbHelper().readFileReadOrEmpty(context, cacheManager, key);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 读取以 (seq, path) 为键的 OPDS 缓存数据。
	 *
	 * @param context Android Context
	 * @param seq     键的第一部分
	 * @param path    键的第二部分
	 * @return 缓存的文本数据；条件不满足或失败时返回 null
	 */
	public static String readCacheEntryByKey(Context context, String seq, String path) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return null;
			if (!cacheManager.isConfigReady()) return null;
			return getDbHelper().readOpds(context, cacheManager, seq, path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取缓存条目，附带过期时间参数。
	 *
	 * @param context Android Context
	 * @param seq     缓存键的第一部分
	 * @param path    缓存键的第二部分
	 * @param ttlMs   缓存过期时间（毫秒）
	 * @return 缓存的文本数据；条件不满足或失败时返回 null
	 */
	public static String readCachedValue(Context context, String seq, String path, long ttlMs) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return null;
			if (!cacheManager.isConfigReady()) return null;
			// ttlMs is handed to readCache unchanged; the age comparison is made there.
			return getDbHelper().readCache(context, cacheManager, seq, path, ttlMs);
		} catch (Exception e) {
			return null;
		}
	}

	/** 写入文件读取记录。 */
	public static void storeText(Context context, String displayPath, String text, boolean keepExistingPath) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			if (!cacheManager.isConfigReady()) return;
			getDbHelper().putFileRead(context, cacheManager, displayPath, text, keepExistingPath);
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 删除指定类型与路径的缓存记录。 */
	public static void removeEntry(Context context, String type, String path) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			if (!cacheManager.isConfigReady()) return;
			getDbHelper().deleteCacheAsync(context, cacheManager, type, path);
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 按键删除 OPDS 缓存。 */
	public static void removeByKey(Context context, String key) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			if (!cacheManager.isConfigReady()) return;
			getDbHelper().deleteOpds(context, cacheManager, key);
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/**
	 * 调度刷盘任务——10ms 后启动，每 50ms 执行一次，busy 时跳过。
	 */
	private static void scheduleFlush(Context context) {
		try {
			// Without a timer any old flags are stale, so they are cleared before deciding.
			if (timer == null) {
				scheduled = false;
				busy = false;
			}
			if (getPendingCount() <= 0) {
				resetQueue();
				return;
			}
			if (timer == null) {
				timer = new Timer();
				scheduled = false;
				busy = false;
			}
			// One task per timer; enqueues while it is scheduled find the flag set and add no
			// task.
			if (!scheduled && timer != null) {
				scheduled = true;
				busy = false;
				// 第一次刷盘前确保路径已初始化
				if (!StoragePaths.isInitialized()) {
					StoragePaths.ensureInitialized(context);
				}
				TimerTask task = createTimerTask(context);
				if (task == null) {
					scheduled = false;
					busy = false;
					return;
				}
				// Fixed-delay schedule: first run after 10 ms, then 50 ms after each previous run,
				// each writing at most one entry, so three queued entries drain in about 10 + 50×2
				// = 110 ms.
				timer.schedule(task, 10, 50);
			}
		} catch (Exception e) {
			resetQueue();
		}
	}

	/** 重置队列状态——中断 Worker、取消 Timer、清空队列。 */
	public static void resetQueue() {
		scheduled = false;
		busy = false;
		if (worker != null) {
			try {
				Thread thread = worker;
				worker = null;
				// The field is cleared before the interrupt, so it never refers to the interrupted
				// thread.
				thread.interrupt();
			} catch (Exception e) {
				// 忽略中断异常
			}
		}
		// Without a timer the method returns here, leaving the queue contents and pendingCount as
		// they are.
		if (timer == null) return;
		try {
			Timer currentTimer = timer;
			// Nulled before cancel, so a later scheduleFlush sees no timer and builds a new one.
			timer = null;
			currentTimer.cancel();
		} catch (Exception e) {
			// 忽略定时器异常
		}
		try {
			pendingCount = 0;
			synchronized (pending) {
				pending.clear();
			}
		} finally {
			scheduled = false;
			busy = false;
		}
	}

	/** 对 config 与 cache 两个存储调用 vacuum()。 */
	public static void clearAllStores() {
		try {
			if (getInstance() == null) return;
			// Both vacuums share one try, so a failure on CONFIG leaves CACHE unvacuumed.
			getInstance().getStore(CacheType.CONFIG).vacuum();
			getInstance().getStore(CacheType.CACHE).vacuum();
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 批量缓存条目列表——委托给 CacheQueries.cacheResults()。 */
	public static void saveList(Context context, String seq, String path, List entries) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			if (!cacheManager.isConfigReady()) return;
			getDbHelper().cacheResults(context, cacheManager, seq, path, entries);
		} catch (Exception e) {
			// 忽略
		}
	}

	/** 清理过期缓存——委托给 CacheQueries.cleanupExpired()。 */
	public static void refreshCache(Context context) {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			if (!cacheManager.isConfigReady()) return;
			getDbHelper().cleanupExpired(context, cacheManager);
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 关闭缓存——引擎存在时调用其 close()。 */
	public static void closeCache() {
		try {
			if (MyApp.instance.getBookEngine() != null) {
				MyApp.instance.getBookEngine().close();
			}
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 刷盘缓存——引擎存在时调用其 flush()。 */
	public static void flushCache() {
		try {
			if (MyApp.instance.getBookEngine() != null) {
				MyApp.instance.getBookEngine().executePendingSql();
			}
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** 准备并关闭所有存储。 */
	public static void resetAll() {
		try {
			CacheManager cacheManager = MyApp.instance.getBookManager();
			if (cacheManager == null) return;
			// prepareStore is empty, so this in effect closes the two stores; a failed CONFIG
			// close skips the CACHE close.
			cacheManager.prepareStores();
			cacheManager.getStore(CacheType.CONFIG).close();
			cacheManager.getStore(CacheType.CACHE).close();
		} catch (Exception e) {
			// 忽略
		}
	}

	/** 对 config 与 cache 两个存储调用 scheduleVacuum()。 */
	public static void closeStores() {
		try {
			if (getInstance() == null) return;
			// As in clearAllStores, a failure on CONFIG skips CACHE.
			getInstance().getStore(CacheType.CONFIG).scheduleVacuum();
			getInstance().getStore(CacheType.CACHE).scheduleVacuum();
		} catch (Exception e) {
			// 忽略错误
		}
	}

	/** Opens one write transaction on the config store, for a batch of seed updates. */
	public static void beginUpdate() {
		try {
			CacheStore store = getInstance().getStore(CacheType.CONFIG);
			if (store != null && store.isOpen()) {
				// Pair with endUpdate; exceptions are swallowed, so callers cannot tell whether a
				// transaction began.
				store.getWritableDb().beginTransaction();
			}
		} catch (Exception e) {
		}
	}

	/** Commits the batch opened by beginUpdate. */
	public static void endUpdate() {
		try {
			CacheStore store = getInstance().getStore(CacheType.CONFIG);
			// Commits only when a transaction is open, so a call without a matching beginUpdate
			// does nothing; every transaction ended here is marked successful, with no rollback
			// path.
			if (store != null && store.isOpen() && store.getWritableDb().inTransaction()) {
				store.getWritableDb().setTransactionSuccessful();
				store.getWritableDb().endTransaction();
			}
		} catch (Exception e) {
		}
	}
}
