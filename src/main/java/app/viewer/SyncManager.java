/*
 * Keeps reading-position entries in step with a remote sync database through one SyncManager
 * instance, which holds two local FileSyncStore databases and a main-looper Handler. initialize
 * must run first: it creates the instance, opens and prunes downloadCache and builds the handler,
 * and most other entry points return early while instance is null or running is false. For an
 * upload, uploadFiles filters entries into uploadQueue and queueAll moves them into pendingFiles.
 * A worker thread then drains pendingFiles into downloadCache before startUploadFlow passes the
 * database paths to FileTaskManager.syncCopy. For a download, performSync and startDownloadFlow
 * start a copy with state DOWNLOAD, and the handler's copy-finished message runs reconcileSeeds
 * and applySyncedEntries to merge rows into the app core. The static flags, the queues and the
 * state and callback fields are shared by both directions, and state has to be set before each
 * copy because handleMessage routes results by it.
 */
package app.viewer;

import app.charset.TextEncoding;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;

import app.cache.CachePaths;

import app.download.ThreadUtils;

import app.dropbox.FileTaskManager;
import app.dropbox.RemoteFileCache;

import app.prefs.KeyValueStore;

import app.remote.ErrorLogger;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.SaveMode;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.LogLevel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Most public entry points are static and act on the single instance field, returning false, null
 * or nothing while it is null.
 */
public final class SyncManager {
	/**
	 * Direction of the copy under way; handleMessage reads it to pick the progress text and to
	 * decide whether a result goes to callback or to MyApp.core.onSyncDone.
	 */
	public enum SyncState {
		NONE,
		DOWNLOAD,
		UPLOAD
	}

	/**
	 * Created by initialize and cleared by stop; getInstance returns it as is, so callers must
	 * check for null.
	 */
	private static SyncManager instance = null;

	/**
	 * Set by initialize once the instance and its handler exist; cleared by stopSync and by
	 * startDownloadFlow when sync is no longer available. queueEntry, takeNextEntry and addPending
	 * do nothing while it is false.
	 */
	public static boolean running = false;
	/**
	 * Set before every upload and when a download result arrives; tryQueueNow only queues while it
	 * is set, and performSync reports onComplete instead of onFailure when it finds it set.
	 */
	private static boolean suspended = false;
	/**
	 * Written by startWorker; when true, outcomes are reported through MyApp.core.onSyncDone
	 * instead of the callback, and runWorkerLoop stops draining the queue.
	 */
	public static boolean showErrors = false;

	/**
	 * Entries waiting for the worker, newest at index 0 and at most one per seed; changed only
	 * inside blocks synchronized on the class, with pendingCount updated in the same block.
	 */
	private final List<BookEntry> pendingFiles = new ArrayList<BookEntry>();
	/**
	 * The entries of the sync under way; their seeds pick which stored rows reconcileSeeds and
	 * applySyncedEntries act on.
	 */
	private final List<BookEntry> activeList    = new ArrayList<BookEntry>();
	private FileTaskManager    syncService = null;
	private Handler         handler = null;
	/**
	 * True from worker.start() until runWorkerLoop finds the queue empty; startWorker starts a
	 * thread only while it is false.
	 */
	private boolean             started = false;
	/**
	 * Re-entry guard shared by reconcileSeeds and applySyncedEntries; each returns at once while
	 * it is set.
	 */
	private boolean              cacheBusy = false;
	private SyncState	state = SyncState.NONE;
	private Thread            worker = null;
	/**
	 * Opened with the false flag of FileSyncStore; queued entries are upserted here, and its rows
	 * are the ones merged into the app core.
	 */
	private FileSyncStore downloadCache = null;
	/**
	 * Opened with the true flag of FileSyncStore; reconcileSeeds opens it only long enough to read
	 * its rows and closes it again.
	 */
	private FileSyncStore uploadCache   = null;
	private SyncCallback callback = null;
	/**
	 * True only while runWorkerLoop runs; it keeps a second run out and is what stopWorker waits
	 * on.
	 */
	private boolean working = false;
	private AppCompatActivity activity = null;
	/**
	 * Entries that isAlreadyQueued treats as already handed over; a successful upload replaces its
	 * contents with uploadQueue.
	 */
	public final static List<String> downloadQueue = new ArrayList<String>();
	/**
	 * The current upload's entries after resolveEntry and the eligibility check; uploadFiles
	 * clears and refills it on every call.
	 */
	public final static List<String> uploadQueue = new ArrayList<String>();
	/**
	 * Holds at most one entry per path (compared ignoring case); adding a path again moves its
	 * entry to the end.
	 */
	private static final List<BookEntry> selectedItems = new ArrayList<BookEntry>();

	public static boolean active = false;
	public static String statusText = "";
	public static int pendingCount = 0;
	public static boolean enabled = true;
	public static boolean uploadEnabled = true;

	public static final SyncConfig config = new SyncConfig();

	public static class SyncConfig {
		public boolean configured = false;
		public String remoteRoot = "";
		public String localRoot = "";
		public long lastTime = 0;
		public boolean wifiOnly = false;
		public boolean autoStart = false;
		public long lastSync = 0;
		public long syncInterval = 0;
		public SaveMode syncMode = SaveMode.AUTO;
		public AutoSaveMode sortOrder = AutoSaveMode.NONE;
		public AutoSaveAfter fileFilter = AutoSaveAfter.NONE;
		public boolean autoRetry = true;
		public boolean debugLog = false;
	}

	public static boolean skipNext = false;
	public static long nextSyncTime = 0;
	public static boolean confirmed = false;

	/**
	 * True only when the core needs a reload, sync is enabled and a non-empty sync host is set.
	 */
	public static boolean hasRemoteAccount(boolean logError) {
		if (!MyApp.core.needsReload()) return false;
		if (!MyApp.core.isSyncEnabled()) return false;
		String rp = MyApp.core.getSyncHost();
		if (rp == null || rp.isEmpty()) return false;
		return true;
	}

	/**
	 * Both the interval and the last-sync mark must be positive and the interval must have passed.
	 * With lastSync 1000, syncInterval 500 and a clock at 1600, 600 >= 500 gives true, and
	 * resetLastSync sets lastSync to 0, so later calls return false until markSyncStart sets a new
	 * mark.
	 */
	public static boolean isSyncDue() {
		if (config.syncInterval <= 0) return false;
		if (config.lastSync <= 0) return false;
		if ((System.currentTimeMillis() - config.lastSync) < config.syncInterval) return false;
		resetLastSync();
		return true;

	}

	public static void resetLastSync() {
		config.lastSync = 0;
		MyApp.core.getSyncDate();
		MyApp.core.getSyncAutoSaveTime();
	}

	public static SyncManager getInstance() {
		return instance;
	}

	/**
	 * Refreshes syncService from FileOps.getCacheManager on every call, so the caller always gets
	 * the current manager; with no instance it returns null.
	 */
	public static FileTaskManager getTaskManager(Context context) {
		if (instance == null) return null;
		instance.syncService = FileOps.getCacheManager();
		return instance.syncService;
	}

	/**
	 * Any exception from the core or from ViewUtils.syncRoot counts as unavailable.
	 */
	public static boolean isSyncAvailable() {
		if (!enabled) return false;
		try {
			if (!MyApp.core.needsReload()) return false;
			if (!MyApp.core.isSyncEnabled()) return false;
			return !ViewUtils.syncRoot(MyApp.core.getSyncHost()).isEmpty();
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Needs an instance, a task manager and an available sync before the storage check; a throwing
	 * check gives false.
	 */
	public static boolean checkSyncReady(AppCompatActivity activity) {
		if (getInstance() == null) return false;
		final FileTaskManager service = getTaskManager(activity);
		if (service == null) return false;
		if (!isSyncAvailable()) return false;

		try {
			return service.checkStorage(activity);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Safe to call repeatedly, since it returns at once while running is set. When instance is
	 * null, running is first cleared so a flag left over from a stopped instance cannot block
	 * creating a new one. If sync has become unavailable, any old instance is stopped and none is
	 * created. An exception leaves running false even if the instance was already created.
	 */
	public static void initialize(AppCompatActivity activity) {
		try {
			if (!MyApp.core.needsReload()) {
				return;
			}
			if (!enabled) {
				return;
			}
			if (instance == null) {
				running = false;
			}
			if (running) {
				return;
			}
			if (!isSyncAvailable()) {
				stop(activity);
				return;
			}
			resume();
			if (instance == null) {
				instance = new SyncManager();
			}
			instance.prepareDownloadCache(activity);
			instance.createHandler(activity);
			running = true;
		} catch (final Exception exception) {
			running = false;

		}

	}

	public static void loadSettings() {
		MyApp.core.getSyncHost();
		MyApp.core.getSyncFolder();
		MyApp.core.getSyncFolder();
		MyApp.core.isSyncEnabled();
		MyApp.core.isSyncMsgHidden();
		MyApp.core.isSyncOptionDate();
		MyApp.core.isSyncReadPos();
		MyApp.core.getSyncType();
		MyApp.core.getSyncDate();
		MyApp.core.getSyncAutoSaveTime();
	}

	/**
	 * instance is cleared even when stopSync throws, so the next initialize builds a new manager.
	 */
	public static void stop(AppCompatActivity activity) {
		if (instance == null) return;
		try {
			instance.stopSync(activity);
			instance = null;
		} catch (final Exception exception) {
			instance = null;

		}

	}

	/**
	 * Passes the activity result to the task manager only under the same conditions as
	 * checkSyncReady; otherwise returns false so the caller handles it.
	 */
	public static boolean onActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
		if (getInstance() == null) return false;
		final FileTaskManager service = getTaskManager(activity);
		if (service == null) return false;
		if (!isSyncAvailable()) return false;

		try {
			return service.onActivityResult(activity, requestCode, resultCode, data);
		} catch (final Exception exception) {
			return false;

		}

	}

	public static boolean isLocalStorage(Context context) {
		final RemoteProfile profile = MyApp.core.getDirEntry(context, MyApp.core.getSyncHost());
		return isNonCloudAccount(profile);

	}

	/**
	 * Returns false for DROPBOX, ONEDRIVE and GDRIVE and true for every other value, null
	 * included.
	 */
	public static boolean isNonCloudProvider(final StorageType storageType) {
		boolean canHandle = true;
		if (storageType == StorageType.DROPBOX)  { if (canHandle) canHandle = false; }
		if (storageType == StorageType.ONEDRIVE) { if (canHandle) canHandle = false; }
		if (storageType == StorageType.GDRIVE)   { if (canHandle) canHandle = false; }
		return canHandle;
	}

	/**
	 * A null profile or an exception while reading its type gives false.
	 */
	public static boolean isNonCloudAccount(RemoteProfile remoteProfile) {
		final boolean canHandle = true;
		if (remoteProfile == null) return false;
		try {
			final StorageType storageType = remoteProfile.getType();
			if (!isNonCloudProvider(storageType)) return false;
			return canHandle;
		} catch (final Exception exception) {

		}

		return false;

	}

	/**
	 * Checks the global switches first, so a ready store still counts as unusable while sync is
	 * off or has no root.
	 */
	public static boolean isCacheUsable(FileSyncStore cache) {
		if (!enabled) return false;
		try {
			if (!MyApp.core.isSyncEnabled()) return false;
			final String root = ViewUtils.syncRoot(MyApp.core.getSyncHost());
			if (root.isEmpty()) return false;
			if (cache == null) return false;
			return cache.isReady(true);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Empty when no sync root is configured or on any error; otherwise the store file chosen by
	 * the false flag.
	 */
	public String getDownloadPath(Context context) {
		try {
			if (ViewUtils.syncRoot(MyApp.core.getSyncHost()).isEmpty()) return "";
			return FileSyncStore.syncDbFile(context, false);
		} catch (final Exception exception) {
			return "";

		}

	}

	/**
	 * Same as getDownloadPath but for the store file chosen by the true flag.
	 */
	public String getUploadPath(Context context) {
		try {
			if (ViewUtils.syncRoot(MyApp.core.getSyncHost()).isEmpty()) return "";
			return FileSyncStore.syncDbFile(context, true);
		} catch (final Exception exception) {
			return "";

		}

	}

	/**
	 * Deletes the upload list file that saveQueue writes; errors are ignored.
	 */
	public static void dismissProgress(AppCompatActivity activity) {
		if (activity == null) return;
		try {
			SafFileUtils.deleteFile(activity, MyApp.core.getUploadListFile());
		} catch (final Exception exception) {

		}

	}

	/**
	 * The sync folder is used only for non-cloud accounts; cloud accounts get "", which
	 * getSyncDbPath reads as the sync root itself.
	 */
	public static String getCurrentRoot(Context context) {
		if (isLocalStorage(context)) return MyApp.core.getSyncFolder();
		return "";
	}

	/**
	 * With sync root R and an empty current root the result is R joined with ezview_sync.db; with
	 * sync folder F it is R joined with F and then with that file name.
	 */
	public String getSyncDbPath(Context context) {
		try {
			final String syncRoot = ViewUtils.syncRoot(MyApp.core.getSyncHost());
			if (syncRoot.isEmpty()) return "";
			final String currentRoot = getCurrentRoot(context);
			final String cacheRoot = currentRoot.isEmpty() ? syncRoot : ViewUtils.joinPath(syncRoot, currentRoot);
			return ViewUtils.joinPath(cacheRoot, "ezview_sync.db");
		} catch (final Exception exception) {
			return "";

		}

	}

	/**
	 * Changes bookEntry: the seed is stored on it and path part 0 becomes the wrapped #SEED tag,
	 * so the returned string keys the entry by seed instead of by local path. Returns "" when no
	 * seed can be found.
	 */
	public static String buildSeedEntry(Context context, BookEntry bookEntry) {
		if (bookEntry == null) return "";
		try {
			final String absolutePath = StoragePaths.resolveAbsolute(context, bookEntry.getPath());
			String seedPath = bookEntry.getSeed();
			if (seedPath == null || seedPath.isEmpty()) {
				seedPath = ViewUtils.seedFor(context, absolutePath);
			}
			if (seedPath == null || seedPath.isEmpty()) return "";
			bookEntry.setSeed(seedPath);
			bookEntry.setPathPart(0, StoragePaths.wrapEnclosed("#SEED"));
			return bookEntry.toString();
		} catch (final Exception exception) {
			return "";

		}

	}

	/**
	 * Plain-text files are never eligible; an entry that does not parse, or any error, gives
	 * false.
	 */
	public static boolean isFileEligible(AppCompatActivity activity, String fileEntry) {
		if (fileEntry == null) return false;
		if (fileEntry.isEmpty()) return false;
		try {
			final BookEntry bookEntry = BookEntry.parse(StoragePaths.resolveAbsolute(activity, fileEntry));
			if (bookEntry == null) return false;

			final String cacheDir = CachePaths.getTypeDirPath(activity, StorageType.FILE, false);
			final String fullPath = bookEntry.getPath();
			final String fileExt  = ViewUtils.getFileExt(fullPath);

			if (FileType.isPlainText(fileExt)) return false;

			// images are only synced when they lie in the file cache
			if (FileType.typeOfViewable(fullPath) == FileType.IMAGE) {
				if (!fullPath.startsWith(cacheDir)) return false;
			}

			return true;

		} catch (final Exception exception) {

		}

		return false;
	}

	/**
	 * A string that does not parse comes back unchanged, while one that parses but has no seed
	 * comes back as "".
	 */
	public static String resolveEntry(Context context, String bookPath) {
		try {
			final BookEntry bookEntry = BookEntry.parse(bookPath);
			if (bookEntry == null) return bookPath;
			return buildSeedEntry(context, bookEntry);
		} catch (final Exception exception) {
			return bookPath;

		}

	}

	/**
	 * The store object is kept between calls but opened on every call.
	 */
	private void openDownloadCache(Context context) {
		try {
			if (downloadCache == null) {
				downloadCache = new FileSyncStore(context, false);
			}
			downloadCache.open(context);
		} catch (final Exception exception) {

		}

	}

	/**
	 * When sync is unavailable the store is closed and released instead of opened.
	 */
	private void openUploadCache(Context context) {
		try {
			if (!isSyncAvailable()) {
				closeUploadCache();
				return;
			}
			if (uploadCache == null) {
				uploadCache = new FileSyncStore(context, true);
			}
			uploadCache.open(context);
		} catch (final Exception exception) {

		}

	}

	/**
	 * Merges rows of uploadCache into downloadCache and then applies them through
	 * applySyncedEntries. When callback holds a seed, only one row is kept: the last row whose
	 * seed belongs to activeList and whose path starts with the #SEED tag, with that tag replaced
	 * by the local path of the matching active entry. That rewritten entry also becomes
	 * callback.path.
	 */
	private void reconcileSeeds(Context context) {
		if (!MyApp.core.needsReload()) return;
		try {
			if (cacheBusy) return;
			if (!isSyncAvailable()) return;
			try {
				// The callback's seed is taken from the entry in callback.path and, failing that,
				// derived from the entry's absolute path.
				if (callback != null && callback.seed.isEmpty()) {
					final BookEntry triggerEntry = BookEntry.parse(callback.path);
					if (triggerEntry == null) return;
					callback.seed = triggerEntry.getSeed();
					if (callback.seed.isEmpty()) {
						callback.seed = ViewUtils.seedFor(context,
						StoragePaths.resolveAbsolute(context, triggerEntry.getPath()));
					}
				}
				// Both stores are opened and pruned under the guard, so a nested call does not
				// open them a second time.
				cacheBusy = true;
				prepareDownloadCache(context);
				prepareUploadCache(context);
				if (isDownloadCacheReady() && isUploadCacheReady()) {
					final List foundRows = uploadCache.loadRows(context);
					if (foundRows != null) {
						final String callbackSeed = callback.seed;
						if (callbackSeed != null && !callbackSeed.isEmpty()) {
							final List<String>    pathList     = new ArrayList<String>();
							final List<BookEntry> pathEntries = new ArrayList<BookEntry>();
							try {
								// Missing seeds of active entries are filled in here; pathList and
								// pathEntries stay index-aligned and hold the first entry for each
								// distinct seed.
								for (final BookEntry bookEntry : activeList) {
									if (bookEntry != null) {
										String seedPath = bookEntry.getSeed();
										if (seedPath == null || seedPath.isEmpty()) {
											bookEntry.setSeed(context != null ? ViewUtils.seedFor(context, StoragePaths.resolveAbsolute(context,
											bookEntry.getPath())) : "");
										}
									}
									if (bookEntry != null) {
										if (!bookEntry.getSeed().isEmpty()) {
											if (!pathList.contains(bookEntry.getSeed())) {
												pathList.add(bookEntry.getSeed());
												pathEntries.add(bookEntry);
											}
										}
									}
								}
							} catch (final Exception exception) {

							}
							// keep only the newest row of an open book, moved to its local path
							final List retained = new ArrayList();
							final String tagPrefix = StoragePaths.wrapEnclosed("#SEED");
							// Walks from the last row back, so the row stored last wins; the break
							// after the first match keeps at most one row.
							for (int rowIndex = foundRows.size() - 1; rowIndex >= 0; rowIndex--) {
								try {
									final KeyValueStore row = (KeyValueStore) foundRows.get(rowIndex);
									final BookEntry cached = BookEntry.parse(row.getString("data"));
									if (cached == null) continue;
									final String cachedSeedPath = cached.getPath();
									final int pathIndex = pathList.indexOf(cached.getSeed());
									if (pathIndex < 0) continue;
									if (!cachedSeedPath.startsWith(tagPrefix)) continue;
									final BookEntry activeEntry = pathEntries.get(pathIndex);
									if (activeEntry != null) {
										cached.setPathPart(0, activeEntry.getPath());
										callback.path = cached.toString();
										retained.add(row);
										break;
									}
								} catch (final Exception exception) {

								}
							}
							// foundRows is emptied and refilled in place, so mergeRows below sees
							// only the retained row, or nothing.
							foundRows.clear();
							foundRows.addAll(retained);
						}
						// When the merge reports a change, rows older than five minutes (300000
						// ms) before the store's minMdate are purged and the file is compacted.
						if (downloadCache.mergeRows(context, foundRows, callback.entry)) {
							downloadCache.purgeOlderThan(context, downloadCache.minMdate - 300000L);
							downloadCache.vacuum();
						}
					}
				}
				// The upload store is closed and released after reading, and cacheBusy is cleared
				// before applySyncedEntries because that method returns at once while the guard is
				// set.
				uploadCache.close();
				uploadCache = null;
				cacheBusy = false;
				applySyncedEntries(context);
			} catch (final Exception exception) {

			} finally {
				cacheBusy = false;
			}
		} catch (final Exception exception) {

		}

	}

	/**
	 * Loads every row of downloadCache and passes each seed and data pair to
	 * MyApp.core.mergeSyncEntry between CacheManager.beginUpdate and endUpdate. reloadSyncData
	 * runs only when at least one merge reports a change.
	 */
	private void applySyncedEntries(Context context) {
		if (!MyApp.core.needsReload()) return;
		try {
			if (cacheBusy) return;
			if (!isSyncAvailable()) return;
			try {
				cacheBusy = true;
				prepareDownloadCache(context);
				if (isDownloadCacheReady()) {
					final List foundRows = downloadCache.loadRows(context);
					if (foundRows != null) {
						boolean changed = false;
						try {
							CacheManager.beginUpdate();
							final List<String> seedList = new ArrayList<String>();
							try {
								// Builds the distinct seeds of activeList, filling in missing
								// seeds the same way reconcileSeeds does.
								for (final BookEntry bookEntry : activeList) {
									if (bookEntry != null) {
										String seedPath = bookEntry.getSeed();
										if (seedPath == null || seedPath.isEmpty()) {
											bookEntry.setSeed(context != null ? ViewUtils.seedFor(context, StoragePaths.resolveAbsolute(context,
											bookEntry.getPath())) : "");
										}
									}
									if (bookEntry != null && !bookEntry.getSeed().isEmpty() && !seedList.contains(bookEntry.getSeed())) {
										seedList.add(bookEntry.getSeed());
									}
								}
							} catch (final Exception exception) {

							}
							for (final Object item : foundRows) {
								final KeyValueStore row = (KeyValueStore) item;
								// with a pending callback only the rows of the active books are applied
								if (callback != null && seedList.indexOf(row.getString("seed")) < 0) continue;
								// changed records whether any single merge returned true, so one
								// changed row is enough to trigger the reload.
								if (MyApp.core.mergeSyncEntry(context, row.getString("seed"), row.getString("data"))) {
									changed = true;
								}
							}
						} finally {
							CacheManager.endUpdate();
						}
						if (changed) {
							MyApp.core.reloadSyncData(context);
						}
					}
					// The sync date is written even when no row changed, set ten seconds (10000
					// ms) back from now, and saved at once.
					MyApp.core.setSyncDate(System.currentTimeMillis() - 10000L);
					MyApp.core.saveSync(context);
				}
			} finally {
				cacheBusy = false;
			}
		} catch (final Exception exception) {

		}

	}

	/**
	 * Until the early checks pass, the finally block reports the result itself: onComplete while
	 * suspended, onFailure otherwise. After that the download path or the handler reports it.
	 */
	private void performSync(AppCompatActivity activity) {
		boolean notifyCallback = true;
		try {
			if (!MyApp.core.needsReload()) return;
			if (!enabled) return;
			initialize(activity);
			if (!running) return;
			resume();
			if (isSuspended()) return;
			notifyCallback = false;
			setActivity(activity);
			// The worker is stopped first so it is not draining the queue while a download starts;
			// activeList is narrowed to the callback's single entry, which reconcileSeeds then
			// matches rows against.
			stopWorker(activity);
			PreviewCache.clear();
			if (callback != null) {
				try {
					activeList.clear();
					activeList.add(BookEntry.parse(callback.path));
				} catch (final Exception exception) {}
			}
			startDownloadFlow(activity);
		} catch (final Exception exception) {} finally {
			if (notifyCallback && callback != null) {
				if (isSuspended()) {
					callback.onComplete(callback.path);
				} else {
					callback.onFailure(callback.path);
				}
			}
		}
	}

	/**
	 * If sync is gone, the same teardown as stopSync runs except commitState. state becomes
	 * DOWNLOAD before the copy is requested so the handler routes its messages as a download.
	 * Returning before recycled is cleared (no task manager, not running) reports onFailure to the
	 * callback.
	 */
	private void startDownloadFlow(AppCompatActivity activity) {
		boolean recycled = true;
		try {
			if (!MyApp.core.needsReload()) return;
			if (!running) return;
			if (!isSyncAvailable()) {
				quitHandler();
				running = false;
				started = false;
				worker = null;
				closeCaches(activity);
				return;
			}
			// The copy receives remoteDirPath and downloadPath, in that order; the file at the
			// upload path is deleted first.
			final String downloadPath  = getSyncDbPath(activity);
			final String remoteDbPath  = getUploadPath(activity);
			final String remoteDirPath = ViewUtils.toDirKey(remoteDbPath);
			state = SyncState.DOWNLOAD;
			RemoteFileCache.setCancelled(false);
			RemoteFileCache.abort();

			final FileTaskManager remoteService = getTaskManager(activity);
			if (remoteService == null) return;
			try {
				// The current storage is asked to drop its entry for the download directory before
				// the copy.
				if (remoteService.getCurrentStorage() != null) {
					remoteService.getCurrentStorage().forgetEntry(activity, ViewUtils.toDirKey(downloadPath));
				}
			} catch (final Exception exception) {}
			recycled = false;
			sendMessage(AppMessage.MSG_WAIT_WORK.getValue());

			SafFileUtils.deleteFile(activity, remoteDbPath);

			remoteService.syncCopy(activity, handler, new FileTaskManager.TaskListener() {
			}, remoteDirPath, downloadPath);
		} catch (final Exception exception) {
			
		} finally {
			if (recycled && callback != null) {
				callback.onFailure(callback.path);
			}
		}
	}

	/**
	 * Creates the worker thread when none exists and starts it once per cycle, after copying
	 * pendingFiles into activeList so the snapshot matches what the thread will drain. If the core
	 * needs no reload or an error occurs, onSyncDone is called only when errorMode was set.
	 */
	private void startWorker(AppCompatActivity activity, boolean errorMode) {
		setActivity(activity);
		showErrors = errorMode;
		if (!MyApp.core.needsReload()) {
			if (showErrors) {
				MyApp.core.onSyncDone(activity);
			}
			return;
		}
		try {
			// The store is opened and pruned before a new cycle so runWorkerLoop finds
			// downloadCache ready.
			if (!started || worker == null) {
				prepareDownloadCache(activity);
			}
			if (worker == null) {
				final SyncManager manager = this;
				final Runnable task = () -> {
					manager.runWorkerLoop(activity);
				};
				started = false;
				working = false;
				worker = new Thread(task);
			}
			if (worker != null && !started) {
				activeList.clear();
				activeList.addAll(pendingFiles);
				started = true;
				working = false;
				worker.start();
			}
		} catch (final Exception exception) {
			if (showErrors) {
				MyApp.core.onSyncDone(activity);
			}
		}
	}

	public boolean isDownloadCacheReady() {
		if (!MyApp.core.needsReload()) return false;
		try {
			return isCacheUsable(downloadCache);
		} catch (final Exception exception) {
			return false;

		}

	}

	public boolean isUploadCacheReady() {
		if (!MyApp.core.needsReload()) return false;
		try {
			return isCacheUsable(uploadCache);
		} catch (final Exception exception) {
			return false;

		}

	}

	private void closeDownloadCache() {
		if (downloadCache != null) {
			try {
				downloadCache.close();
				downloadCache = null;
			} catch (final Exception exception) {
				downloadCache = null;

			}
		}
	}

	private void closeUploadCache() {
		if (uploadCache != null) {
			try {
				uploadCache.close();
				uploadCache = null;
			} catch (final Exception exception) {
				uploadCache = null;

			}
		}
	}

	public void closeCaches(Context context) {
		closeDownloadCache();
		closeUploadCache();
	}

	/**
	 * Clearing worker makes runWorkerLoop leave its loop; this then polls working for up to 2000
	 * short pauses without interrupting the thread.
	 */
	private void stopWorker(AppCompatActivity activity) {
		try {
			final Thread existingWorker = worker;
			if (existingWorker == null) return;
			worker = null;
			for (int attempt = 0; attempt < 2000; ++attempt) {
				if (!working) break;
				ThreadUtils.pauseBriefly();
			}
		} catch (final Exception exception) {}
		worker = null;
	}

	/**
	 * The handler from createHandler uses the main looper, which is never quit here; for it only
	 * the reference is dropped.
	 */
	private void quitHandler() {
		try {
			if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
				handler.getLooper().quit();
			}
		} catch (final Exception exception) {
		} finally {
			handler = null;
		}
	}

	/**
	 * Stores the task manager's state for the storage of the configured sync host.
	 */
	public static void commitState(Context context) {
		try {
			final FileTaskManager service = getTaskManager(context);
			if (service == null) return;
			service.storeState(context, service.findStorage(context, MyApp.core.getSyncHost()));
		} catch (final Exception exception) {

		}

	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static void suspend() {
		suspended = true;
	}

	public static void resume() {
		suspended = false;
	}

	/**
	 * Uploads without a callback and with showError off.
	 */
	public static boolean confirmAndUpload(final AppCompatActivity activity, final List filePaths, final boolean overwrite) {
		return app.viewer.SyncManager.uploadWithCallback(activity, filePaths, overwrite, null);
	}

	public static boolean uploadWithCallback(final AppCompatActivity activity, final List filePaths,
			final boolean overwrite, final SyncCallback syncCallback) {
		// overwrite becomes mergeFiles, and showError is always false on this path.
		return uploadFiltered(activity, filePaths, overwrite, false, syncCallback);
	}

	/**
	 * Drops empty paths and paths isAlreadyQueued matches, writes the rest to the upload list
	 * file, sets suspended and passes them to uploadFiles. Returns true once they are handed over,
	 * even if uploadFiles later stops early; a non-String element throws inside the try and gives
	 * false.
	 */
	public static boolean uploadFiltered(final AppCompatActivity activity, final List filePaths,
			final boolean mergeFiles, final boolean showError, final SyncCallback syncCallback) {
		if (activity == null) return false;
		if (filePaths == null || filePaths.isEmpty()) return false;
		try {
			if (activity.isFinishing()) return false;

			final List filteredPaths = new ArrayList();
			for (int fileIndex = 0; fileIndex < filePaths.size(); ++fileIndex) {
				final String filePath = (String) filePaths.get(fileIndex);
				if (filePath.isEmpty()) continue;
				if (isAlreadyQueued(activity, filePath)) continue;
				filteredPaths.add(filePath);
			}
			if (filteredPaths.isEmpty()) return false;
			saveQueue(activity, filteredPaths);
			suspend();
			uploadFiles(activity, filteredPaths, showError, false, mergeFiles, syncCallback);

		} catch (final Exception exception) {
			return false;

		}

		return true;
	}

	/**
	 * Seed, rotation, compressed size, read time and added time are overwritten with fixed values
	 * on both sides before comparing, so two entries that differ only in those fields match. Two
	 * entries with the same path but read times 5 and 9 both serialize with 3333 and compare
	 * equal.
	 */
	public static boolean isAlreadyQueued(Context context, String bookPath) {
		if (bookPath == null || bookPath.isEmpty()) return false;
		if (downloadQueue.isEmpty()) return false;
		try {
			// entries are compared with their seed and times masked out
			final List<String> queuedEntries = new ArrayList<String>();
			for (int queueIndex = 0; queueIndex < downloadQueue.size(); ++queueIndex) {
				final String entryPath = downloadQueue.get(queueIndex);
				final BookEntry bookEntry = BookEntry.parse(entryPath);
				if (bookEntry == null) continue;
				bookEntry.setSeed("ezview");
				bookEntry.setRotation(1111);
				bookEntry.setCompressedSize(2222L);
				bookEntry.setReadTime(3333L);
				bookEntry.setAddedTime(4444L);
				queuedEntries.add(bookEntry.toString());
			}
			if (queuedEntries.isEmpty()) return false;
			final BookEntry bookEntry = BookEntry.parse(bookPath);
			if (bookEntry == null) return false;
			bookEntry.setSeed("ezview");
			bookEntry.setRotation(1111);
			bookEntry.setCompressedSize(2222L);
			bookEntry.setReadTime(3333L);
			bookEntry.setAddedTime(4444L);
			return queuedEntries.contains(bookEntry.toString());
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Sets the mark that isSyncDue measures the interval from.
	 */
	public static void markSyncStart() {
		config.lastSync = System.currentTimeMillis();
		MyApp.core.saveSyncStart();
	}

	public static void endBatch(boolean beginUpdate) {
	}

	public static void beginBatch(boolean outerBatch) {
	}

	/**
	 * The handler goes first so no further copy messages reach this instance, then the flags, the
	 * stores and the stored task-manager state.
	 */
	public void stopSync(Context context) {
		try {
			quitHandler();
			running = false;
			started = false;
			worker = null;
			closeCaches(context);
			commitState(context);

		} catch (final Exception exception) {

		}

	}

	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Changes bookEntry: path part 0 is replaced by the #SEED tag before it is serialized. The
	 * lowercased file key is stored as the title, and an entry time of zero or less is replaced by
	 * the current time before the upsert.
	 */
	public boolean queueEntry(Context context, BookEntry bookEntry, long bookMtime, boolean updateStats,
			boolean resetTime) {
		if (!MyApp.core.needsReload()) return false;
		if (bookEntry == null) return false;
		if (!running) return false;
		if (!isDownloadCacheReady()) return false;
		try {
			final String bookDirPath = StoragePaths.resolveAbsolute(context, bookEntry.getPath());
			String seedPath = bookEntry.getSeed();
			if (seedPath == null || seedPath.isEmpty()) {
				seedPath = ViewUtils.seedFor(context, bookDirPath);
			}
			if (seedPath == null || seedPath.isEmpty()) return false;
			final String bookTitle = ViewUtils.getFileKey(bookDirPath).toLowerCase();
			bookEntry.setPathPart(0, StoragePaths.wrapEnclosed("#SEED"));
			final String bookJson = bookEntry.toString();
			if (bookJson == null || bookJson.isEmpty()) return false;
			long bookTime = bookEntry.getTime();
			if (bookTime <= 0) {
				bookTime = System.currentTimeMillis();
			}
			final boolean queued = addToCache(context, seedPath, bookTitle, bookJson, bookTime, updateStats, resetTime);
			return queued;

		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * A string that does not parse makes queueEntryIfValid get null and return false.
	 */
	public boolean queueEntryString(Context context, String bookEntryStr, long bookMtime, boolean updateStats) {
		try {
			return queueEntryIfValid(context, BookEntry.parse(bookEntryStr), bookMtime, updateStats);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Unlike queueEntry this also needs sync enabled, and it stores a derived seed back on the
	 * entry before queueing.
	 */
	private boolean queueEntryIfValid(Context context, BookEntry bookEntry, long bookMtime, boolean updateStats) {
		if (!MyApp.core.needsReload()) return false;
		if (!enabled) return false;
		if (bookEntry == null) return false;
		if (!running) return false;
		try {
			if (!isDownloadCacheReady()) return false;
			String seedPath = bookEntry.getSeed();
			if (seedPath == null || seedPath.isEmpty()) {
				if (context != null) {
					seedPath = ViewUtils.seedFor(context, StoragePaths.resolveAbsolute(context, bookEntry.getPath()));
				} else {
					seedPath = "";
				}
				bookEntry.setSeed(seedPath);
			}
			if (seedPath != null && !seedPath.isEmpty()) {
				// The caller's updateStats goes to queueEntry's resetTime, while queueEntry's own
				// updateStats is always true from here.
				return queueEntry(context, bookEntry, -1L, true, updateStats);
			}
		} catch (final Exception exception) {

		}

		return false;

	}

	/**
	 * Removes the head of pendingFiles under the class lock and updates pendingCount in the same
	 * block; null when the list is empty, when not running or on error.
	 */
	public BookEntry takeNextEntry() {
		if (!MyApp.core.needsReload()) return null;
		if (!running) return null;
		BookEntry nextEntry;
		try {
			endBatch(true);
			synchronized (app.viewer.SyncManager.class) {
				if (pendingFiles.isEmpty()) {
					return null;
				}
				nextEntry = pendingFiles.get(0);
				pendingFiles.remove(0);
				pendingCount = pendingFiles.size();
			}
		} catch (final Exception exception) {
			return null;

		} finally {
			beginBatch(true);
		}

		return nextEntry;
	}

	/**
	 * Needs running, a ready download store and a seed. An older pending entry with the same seed
	 * (ignoring case) is removed and the new entry goes to index 0: pending [A(s1), B(s2)] plus
	 * C(s2) becomes [C, A]. With resetTime the worker is poked at once.
	 */
	public void addPending(AppCompatActivity activity, BookEntry bookEntry, boolean resetTime) {
		if (!MyApp.core.needsReload()) return;
		if (bookEntry == null) return;
		if (!running) return;
		try {
			if (!isDownloadCacheReady()) return;
			String seedPath = bookEntry.getSeed();
			if (seedPath == null || seedPath.isEmpty()) {
				if (activity != null) {
					seedPath = ViewUtils.seedFor(activity, StoragePaths.resolveAbsolute(activity,
					bookEntry.getPath()));
				} else {
					seedPath = "";
				}
				bookEntry.setSeed(seedPath);
			}
			if (seedPath == null || seedPath.isEmpty()) return;
			try {
				endBatch(resetTime);
				synchronized (app.viewer.SyncManager.class) {
					for (int pendingIndex = 0; pendingIndex < pendingFiles.size(); ++pendingIndex) {
						if (pendingFiles.get(pendingIndex).getSeed().equalsIgnoreCase(seedPath)) {
							pendingFiles.remove(pendingIndex);
							break;
						}
					}
					pendingFiles.add(0, bookEntry);
					pendingCount = pendingFiles.size();
				}
			} finally {
				beginBatch(resetTime);
			}
			if (resetTime) {
				notifyWorker(activity);
			}
		} catch (final Exception exception) {

		}

	}

	public void addPendingPath(AppCompatActivity activity, String bookEntryStr, boolean resetTime) {
		if (!MyApp.core.needsReload()) return;
		try {
			addPending(activity, BookEntry.parse(bookEntryStr), resetTime);
		} catch (final Exception exception) {

		}

	}

	/**
	 * Each entry is added with resetTime false so the worker is not poked once per entry. As each
	 * addition goes to the head, [p1, p2, p3] ends up pending as [p3, p2, p1]; activeList is then
	 * set to that whole list.
	 */
	public void queueAll(AppCompatActivity activity, List bookEntries) {
		try {
			if (!isDownloadCacheReady()) return;
			try {
				endBatch(true);
				for (int entryIndex = 0; entryIndex < bookEntries.size(); ++entryIndex) {
					final String entryPath = (String) bookEntries.get(entryIndex);
					addPendingPath(activity, entryPath, false);
				}
				try {
					activeList.clear();
					activeList.addAll(pendingFiles);
				} catch (final Exception exception) {

				}
			} finally {
				beginBatch(true);
			}
		} catch (final Exception exception) {

		}

	}

	private boolean addToCache(Context context, String seedPath, String bookTitle, String bookJson, long bookTime,
			boolean updateStats, boolean resetTime) {
		if (!isDownloadCacheReady()) return false;
		try {
			return downloadCache.upsertRecord(context, seedPath, bookTitle, bookJson, bookTime, updateStats, true, resetTime);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Does nothing until startWorker has created a thread; then starts it only while entries are
	 * pending.
	 */
	public void notifyWorker(AppCompatActivity activity) {
		if (!MyApp.core.needsReload()) return;
		if (worker == null) return;
		try {
			if (getPendingCount() > 0) {
				startSync(activity);
			}
		} catch (final Exception exception) {

		}

	}

	private void startSync(AppCompatActivity activity) {
		startWorker(activity, false);
	}

	/**
	 * Drains pendingFiles into downloadCache inside one transaction and starts the upload only
	 * when the queue ran empty. The loop also stops when worker is cleared, showErrors is set or
	 * started is cleared; queueDone then stays false and no upload starts.
	 */
	private void runWorkerLoop(AppCompatActivity activity) {
		if (working) return;
		boolean showError = showErrors;
		try {
			working = true;
			if (!started) return;
			// Passed as the mtime of every entry in this run.
			final long batchTime = System.currentTimeMillis();
			boolean queueDone = false;
			try {
				downloadCache.beginTransaction();
				while (true) {
					if (getPendingCount() <= 0) {
						queueDone = true;
						break;
					}
					try {
						if (worker == null || showErrors || !started) break;
						final BookEntry bookEntry = takeNextEntry();
						if (bookEntry == null) {
							queueDone = true;
							break;
						}
						queueEntryIfValid(activity, bookEntry, batchTime, false);
					} catch (final Exception exception) {

					}
				}
			} finally {
				downloadCache.endTransaction();
			}
			// the upload starts only once the queue has been drained
			if (queueDone) {
				startUploadFlow(activity);
			}
		} catch (final Exception exception) {
		} finally {
			// When the queue is empty or errors are shown, the cycle ends: started is cleared, the
			// thread reference dropped and interrupted, and both stores closed, so the next
			// startWorker builds a new thread.
			working = false;
			if (getPendingCount() == 0 || showError) {
				started = false;
				Thread localWorker = worker;
				if (localWorker != null) {
					try {
						worker = null;
						localWorker.interrupt();
					} catch (final Exception exception) {

					}
				}
				closeCaches(activity);
				if (showError) {
					showErrors = showError;
				}
			}
		}
	}

	/**
	 * Each early exit reports onSyncDone only when showErrors was set. state becomes UPLOAD before
	 * the copy so the handler routes its messages as an upload. Success arrives through the
	 * handler's copy-finished message, while the listener maps failure to onFailure and
	 * cancellation to onComplete, both with the local path.
	 */
	private void startUploadFlow(final AppCompatActivity activity) {
		if (!MyApp.core.needsReload()) return;
		final boolean showError = showErrors;
		if (!running) {
			if (showError) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
			return;
		}
		if (activity == null) {
			if (showError) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
			return;
		}
		if (!CacheManager.enabled) {
			if (showError) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
			return;
		}
		if (!isSyncAvailable()) {
			if (showError) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
			return;
		}
		try {
			final String localPath      = getDownloadPath(activity);
			final String remotePath     = ViewUtils.toDirKey(getSyncDbPath(activity));
			// Both stores are closed before the copy starts, so the database file is copied with
			// no connection open on it.
			closeCaches(activity);
			state = SyncState.UPLOAD;
			RemoteFileCache.setCancelled(false);
			RemoteFileCache.abort();

			// An empty or missing local database means nothing to send; the upload list file is
			// deleted and the run ends.
			if (SafFileUtils.getFileSize(activity, localPath) <= 0L) {
				dismissProgress(activity);
				if (showErrors) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
				return;
			}
			sendMessage(AppMessage.MSG_WAIT_WORK.getValue());

			final FileTaskManager remoteService = getTaskManager(activity);
			if (remoteService != null) remoteService.syncCopy(activity, handler, new FileTaskManager.TaskListener() {
				@Override
				public void onFailed(AppCompatActivity activity, int type) {
					super.onFailed(activity, type);
					if (callback != null) {
						callback.onFailure(localPath);
					}
				}
				@Override
				public void onCancelled(AppCompatActivity activity) {
					super.onCancelled(activity);
					if (callback != null) {
						callback.onComplete(localPath);
					}
				}
			}, remotePath, localPath);

		} catch (final Exception exception) {
			if (showErrors) MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
		}
	}

	public int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Resets the callback's path, seed and merge flag first. A set skipNext flag is used up here;
	 * when it is set or the file is not eligible, the callback completes at once without any sync.
	 * An entry with status -6 also completes at once. Otherwise the instance is created if needed
	 * and queueWithCallback takes over.
	 */
	public static void startSyncWithCheck(AppCompatActivity activity, boolean mergeFiles, String localPath, SyncCallback syncCallback) {
		if (syncCallback == null) return;
		try {
			syncCallback.path = localPath;
			syncCallback.seed = "";
			syncCallback.mergeFiles = mergeFiles;
			if (skipNext || !isFileEligible(activity, localPath)) {
				skipNext = false;
				dismissProgress(activity);
				if (getInstance() != null) {
					getInstance().callback = syncCallback;
				}
				syncCallback.onComplete(localPath);
			} else {
				skipNext = false;
				if (getInstance() == null) {
					initialize(activity);
				}
				if (getInstance() == null) {
					syncCallback.onFailure(localPath);
				} else {
					BookEntry bookEntry = BookEntry.parse(localPath);
					if (bookEntry != null) {
						if (bookEntry.getStatus() != -6) {
							syncCallback.seed = bookEntry.getSeed();
						}
						else {
							dismissProgress(activity);
							syncCallback.onComplete(localPath);
							return;
						}
					}
					if (getInstance() == null) {
						initialize(activity);
					}
					if (getInstance() == null) {
						syncCallback.onFailure(localPath);
					}
					else {
						getInstance().queueWithCallback(activity, mergeFiles, localPath, syncCallback);
					}
				}
			}
		} catch (final Exception exception) {
			skipNext = false;
			syncCallback.onFailure(localPath);
		}
	}

	/**
	 * Without merging, the MANUAL_ALL sync type completes at once. When the path of localPath
	 * matches the title the core reports (ignoring case), that entry becomes syncCallback.entry,
	 * which reconcileSeeds passes to mergeRows. The confirmation dialog then gets a wrapper
	 * callback.
	 */
	private void queueWithCallback(AppCompatActivity activity, boolean mergeFiles, String localPath, SyncCallback syncCallback) {
		if (syncCallback != null) {
			syncCallback.path = localPath;
			syncCallback.entry = null;
			syncCallback.mergeFiles = mergeFiles;
			syncCallback.active = true;
			if (!mergeFiles && MyApp.core.getSyncType() == SaveMode.MANUAL_ALL) {
				dismissProgress(activity);
				callback = syncCallback;
				syncCallback.onComplete(localPath);
				return;
			}
			final BookEntry bookEntry = BookEntry.parse(StoragePaths.stripRootAlias(activity, MyApp.core.getTitle(activity, true)));
			if (bookEntry != null) {
				localPath = StoragePaths.stripRootAlias(activity, localPath);
				final BookEntry entryPath = BookEntry.parse(localPath);
				if (entryPath != null) {
					if (entryPath.getPath().equalsIgnoreCase(bookEntry.getPath())) {
						syncCallback.entry = bookEntry;
						if (syncCallback.seed.isEmpty()) {
							syncCallback.seed = bookEntry.getSeed();
						}
					}
				}
			}
		}
		// Every failure path of showConfirmDialog (no network, nothing listed, cancel without
		// confirm) calls the wrapper's onFailure, which installs syncCallback and starts a
		// download through performSync. Confirming uploads with the wrapper as finishCallback.
		showConfirmDialog(activity, mergeFiles, localPath,
			new SyncCallback() {
				@Override
				public void onFailure(String filePath) {
					try {
						callback = syncCallback;
						initialize(activity);
						performSync(activity);
						
					} catch (final Exception exception) {
						
					}
				}
				
				@Override
				public void onStart() {
					if (syncCallback != null) {
						// The SyncCallback constructor calls onStart, so this copies
						// syncCallback.active into the wrapper before uploadFiles reads
						// finishCallback.active.
						this.active = syncCallback.active;
					}
				}
				
				@Override
				public void onComplete(String filePath) {
					try {
						super.onComplete(filePath);
						if (syncCallback != null) {
							syncCallback.onComplete(filePath);
						}
					} catch (final Exception exception) {
						
					}
				}
			});
	}

	/**
	 * Fails when there is no network, or when the wifi-only setting is on and wifi is not allowed;
	 * the callback then gets onFailure with an empty path.
	 */
	public static boolean checkNetwork(Context context, SyncCallback syncCallback) {
		if (!ViewUtils.hasNetwork(context)) {
			if (syncCallback != null) {
				syncCallback.onFailure("");
			}
			return false;
		}
		if (MyApp.core.isSyncWifi() && !ViewUtils.isWifiAllowed(context)) {
			if (syncCallback != null) {
				syncCallback.onFailure("");
			}
			return false;
		}
		return true;
	}

	/**
	 * confirmed is cleared first so the cancel listener reports failure unless the positive button
	 * ran. The dialog is offered only when fetchRemoteList returns entries and at least one is not
	 * already queued. The negative button only deletes the upload list file and does not call the
	 * callback.
	 */
	public static boolean showConfirmDialog(final AppCompatActivity activity, final boolean mergeFiles, final String entryPath, final SyncCallback finishCallback) {
		confirmed = false;
		if (activity == null) return false;
		try {
			if (activity.isFinishing()) return false;
			if (!entryPath.isEmpty()) {
				finishCallback.path = entryPath;
			}
			if (!checkNetwork(activity, finishCallback)) return false;

			final List filteredEntries = fetchRemoteList(activity);
			if (filteredEntries == null || filteredEntries.isEmpty()) {
				if (finishCallback != null) finishCallback.onFailure("");
				return false;
			}

			final List<String> fileList = new ArrayList<String>();
			for (int entryIndex = 0; entryIndex < filteredEntries.size(); ++entryIndex) {
				final String filePath = (String) filteredEntries.get(entryIndex);
				if (filePath.isEmpty()) continue;
				if (isAlreadyQueued(activity, filePath)) continue;
				fileList.add(filePath);
			}

			if (fileList.isEmpty()) {
				dismissProgress(activity);
				if (finishCallback != null) {
					finishCallback.onFailure("");
				}
				return false;
			}

			final String dialogMessage = ViewUtils.getResString(activity, 2131822134);
			final AlertDialog.Builder dialogBuilder = ThemeHelper.createDialogBuilder(activity);
			dialogBuilder
			.setTitle(ViewUtils.getResString(activity, 2131822239))
			.setMessage(dialogMessage)
			.setPositiveButton(ViewUtils.getResString(activity, 2131820700), (dlgInterface, selectionIndex) -> {
				onConfirmUpload(fileList, activity, mergeFiles, finishCallback, dlgInterface, selectionIndex);
			}).setNegativeButton(ViewUtils.getResString(activity, 2131820695), (dlgInterface, selectionIndex) -> {
				onCancelDialog(activity, dlgInterface, selectionIndex);
			});
			dialogBuilder.setOnCancelListener(dlgInterface -> {
				onDialogCancel(finishCallback, dlgInterface);
			});
			ThemeHelper.showBuilderDialog(activity, dialogBuilder);
			return true;

		} catch (final Exception exception) {

		}

		return false;
	}

	private static void onCancelDialog(AppCompatActivity activity, DialogInterface dialog, int which) {
		dismissProgress(activity);
	}

	/**
	 * Entries without a seed get one derived from their absolute path, written back into fileList.
	 * confirmed is set before the dialog's cancel listener can run, so that listener reports no
	 * failure.
	 */
	private static void onConfirmUpload(List<String> fileList, AppCompatActivity activity, boolean mergeFiles, SyncCallback finishCallback, DialogInterface dialog, int which) {
		confirmed = true;
		for (int fileIndex = 0; fileIndex < fileList.size(); ++fileIndex) {
			final BookEntry currentEntry = BookEntry.parse(fileList.get(fileIndex));
			if (currentEntry == null) continue;
			String seedPath = currentEntry.getSeed();
			if (seedPath == null || seedPath.isEmpty()) {
				seedPath = ViewUtils.seedFor(activity, StoragePaths.resolveAbsolute(activity,
				 currentEntry.getPath()));
				currentEntry.setSeed(seedPath);
				fileList.set(fileIndex, currentEntry.toString());
			}
		}
		suspend();
		uploadFiles(activity, fileList, false, false, mergeFiles, finishCallback);
	}

	private static void onDialogCancel(SyncCallback syncCallback, DialogInterface dialog) {
		if (!confirmed) {
			if (syncCallback != null) {
				syncCallback.onFailure("");
			}
		}
	}

	/**
	 * Reads the upload list file written by saveQueue. Its lines are added to downloadQueue only
	 * while they are checked and the old queue is put back afterwards. As every line was just
	 * added, a line that parses finds at least its own masked copy there. When nothing is left,
	 * the list file is deleted and null is returned.
	 */
	public static List fetchRemoteList(final AppCompatActivity activity) {
		if (activity == null) return null;
		try {
			if (activity.isFinishing()) return null;
			if (!MyApp.core.isSyncEnabled()) {
				dismissProgress(activity);
				return null;

			}

			final String queueFilePath = MyApp.core.getUploadListFile();
			SafFileUtils.isCacheValid(activity, queueFilePath, 1800000L);
			List<String> fileList = SafFileUtils.readLinesEncoded(activity, queueFilePath, TextEncoding.ttUTF8);
			if (fileList != null) {
				// the read entries count as queued while they are checked
				List<String> backupQueue = new ArrayList<String>(downloadQueue);
				downloadQueue.addAll(fileList);
				for (int entryIndex = fileList.size() - 1; entryIndex >= 0; --entryIndex) {
					String queueEntry = fileList.get(entryIndex);
					if (BookEntry.parse(queueEntry) == null) {
						fileList.remove(entryIndex);
					} else if (!queueEntry.isEmpty() && !app.viewer.SyncManager.isAlreadyQueued(activity, queueEntry)) {
						fileList.remove(entryIndex);
					}
				}
				downloadQueue.clear();
				downloadQueue.addAll(backupQueue);
				backupQueue.clear();
			}
			if (fileList != null && !fileList.isEmpty()) {
				return fileList;
			}
			dismissProgress(activity);

		} catch (final Exception exception) {
			return null;

		}

		return null;

	}

	/**
	 * First tries to queue the entry at once (only while running and suspended), then returns the
	 * entry keyed by seed.
	 */
	public static String resolveSeedPath(Context context, final String bookEntryStr) {
		if (bookEntryStr == null || bookEntryStr.isEmpty()) return "";
		try {
			BookEntry bookEntry = BookEntry.parse(bookEntryStr);
			if (bookEntry != null) {
				tryQueueNow(context, bookEntry, -1L, true);
				return buildSeedEntry(context, bookEntry);
			}
		} catch (final Exception exception) {

		}
		return "";
	}

	/**
	 * showProgress is passed on as queueEntryIfValid's updateStats.
	 */
	public static boolean tryQueueNow(Context context, BookEntry bookEntry, long updateMode, boolean showProgress) {
		if (bookEntry == null) return false;
		try {
			if (!MyApp.core.needsReload()) return false;
			if (!running) return false;
			if (!isSuspended()) return false;
			if (getInstance() == null) return false;
			return getInstance().queueEntryIfValid(context, bookEntry, -1L, showProgress);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * bookEntry must not be null while the list is non-empty.
	 */
	public static int indexOfSelected(BookEntry bookEntry) {
		if (selectedItems.isEmpty()) return -1;
		for (int entryIndex = 0; entryIndex < selectedItems.size(); ++entryIndex) {
			final BookEntry currentEntry = selectedItems.get(entryIndex);
			if (bookEntry.getPath().equalsIgnoreCase(currentEntry.getPath())) return entryIndex;
		}
		return -1;
	}

	/**
	 * With sync off the whole selection is dropped instead of adding; the path is made absolute
	 * before parsing, so matches compare absolute paths.
	 */
	public static void addSelected(Context context, String bookPath) {
		try {
			if (!MyApp.core.isSyncEnabled()) {
				clearSelected();
				return;
			}
			if (bookPath == null || bookPath.isEmpty()) return;
			final BookEntry bookEntry = BookEntry.parse(StoragePaths.resolveAbsolute(context, bookPath));
			if (bookEntry == null) return;
			final int existingIndex = indexOfSelected(bookEntry);
			if (existingIndex >= 0) {
				selectedItems.remove(existingIndex);
				selectedItems.add(bookEntry);
			} else {
				selectedItems.add(bookEntry);
			}
		} catch (final Exception exception) {

		}

	}

	public static void clearSelected() {
		selectedItems.clear();
	}

	/**
	 * Adds entryPath to the selection, returns every selected entry as a string and empties the
	 * selection, so each selection is handed out once.
	 */
	public static List takeSelectedItems(Context context, String entryPath) {
		List selectedList = new ArrayList();
		if (!MyApp.core.isSyncEnabled()) {
			clearSelected();
			return selectedList;
		}
		try {
			addSelected(context, entryPath);
			for (final BookEntry bookEntry : selectedItems) {
				selectedList.add(bookEntry.toString());
			}
			selectedItems.clear();
		} catch (final Exception exception) {

		}
		return selectedList;
	}

	/**
	 * Rebuilds uploadQueue from the resolved entries, checks the sync conditions, installs the
	 * callback and drops ineligible entries. It then queues the rest, queues the core's last file
	 * path as well and starts the worker. Each early stop calls onSyncDone only when showError is
	 * set.
	 */
	public static void uploadFiles(final AppCompatActivity activity, List bookEntries, boolean showError, boolean requireSuspended,
			boolean mergeFiles, SyncCallback finishCallback) {
		try {
			boolean empty = false;
			try {
				uploadQueue.clear();
				for (int entryIndex = 0; entryIndex < bookEntries.size(); ++entryIndex) {
					String entryPath = (String) bookEntries.get(entryIndex);
					entryPath = resolveEntry(activity, entryPath);
					if (entryPath == null || entryPath.isEmpty()) continue;
					uploadQueue.add(entryPath);
				}
				// From here bookEntries and uploadQueue are the same list, so the removal loop
				// below shrinks both.
				bookEntries = uploadQueue;
				if (bookEntries.isEmpty()) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				if (!uploadEnabled) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				if (!MyApp.core.needsReload()) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				if (!isSyncAvailable()) {
					stop(activity);
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				if (requireSuspended && !isSuspended()) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				if (instance == null) {
					initialize(activity);
				}
				if (instance == null) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				instance.state = SyncState.UPLOAD;
				if (!checkNetwork(activity, null)) {
					if (showError) MyApp.core.onSyncDone(activity);
					return;
				}
				// The previous callback's path is kept so an active new callback with an empty
				// path inherits it. Without a callback a plain SyncCallback is installed, whose
				// constructor also resets nextSyncTime.
				if (finishCallback != null) {
					String seedPath = "";
					final SyncManager syncMgr = instance;
					if (syncMgr.callback != null) {
						seedPath = syncMgr.callback.path;
					}
					syncMgr.callback = finishCallback;
					if (finishCallback.active) {
						if (finishCallback.path.isEmpty()) {
							instance.callback.path = seedPath;
						}
					}
				} else {
					instance.callback = new SyncCallback();
				}
				instance.callback.mergeFiles = mergeFiles;
				// Walks backwards so removing an entry does not shift the indexes still to be
				// checked.
				for (int entryIndex = bookEntries.size() - 1; entryIndex >= 0; --entryIndex) {
					if (!isFileEligible(activity, uploadQueue.get(entryIndex))) {
						uploadQueue.remove(entryIndex);
					}
				}
				empty = uploadQueue.isEmpty();
			} catch (final Exception exception) {
				// the queued entries are still handed to the worker below
				if (showError) MyApp.core.onSyncDone(activity);
			}
			if (empty) {
				if (showError) MyApp.core.onSyncDone(activity);
				return;
			}
			instance.queueAll(activity, uploadQueue);
			if (instance.downloadCache == null || !instance.isDownloadCacheReady()) {
				instance.openDownloadCache(activity);
			}
			final String primaryTrigger = MyApp.core.getLastFilePath();
			// The core's last file path is both upserted into downloadCache directly and added to
			// the pending list.
			instance.queueEntryString(activity, primaryTrigger, -1L, true);
			instance.addPendingPath(activity, primaryTrigger, false);
			// The sync deadline is set one minute (60000 ms) ahead before the worker starts.
			nextSyncTime = System.currentTimeMillis() + 60000L;
			instance.state = SyncState.UPLOAD;
			instance.startWorker(activity, showError);

		} catch (final Exception exception) {

		}

	}

	/**
	 * An empty or null list deletes the upload list file instead of writing it; the result is
	 * whether the write succeeded.
	 */
	public static boolean saveQueue(AppCompatActivity activity, List queueEntries) {
		if (activity == null) return false;
		if (queueEntries == null || queueEntries.isEmpty()) {
			dismissProgress(activity);
			return false;
		}
		try {
			if (activity.isFinishing()) return false;
			return SafFileUtils.writeLines(MyApp.core.getUploadListFile(),
					queueEntries);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Records older than seven days (604800000 ms) are purged each time the store is prepared.
	 */
	private void prepareDownloadCache(Context context) {
		try {
			openDownloadCache(context);
			downloadCache.purgeOlderThan(context,
					System.currentTimeMillis() - 604800000L);
		} catch (final Exception exception) {

		}

	}

	private void prepareUploadCache(Context context) {
		try {
			if (!isSyncAvailable()) {
				closeUploadCache();
				return;
			}
			openUploadCache(context);
			uploadCache.purgeOlderThan(context,
					System.currentTimeMillis() - 604800000L);
		} catch (final Exception exception) {

		}

	}

	public void clearNotifications(Context context) {
		ErrorLogger.flush();
	}

	/**
	 * One handler per instance, on the main looper, so every copy message is handled on the UI
	 * thread with the activity passed to initialize.
	 */
	private void createHandler(AppCompatActivity activity) {
		if (handler != null) return;
		final SyncManager manager = this;
		handler = new Handler(Looper.getMainLooper(), message -> {
			return manager.dispatchMessage(activity, message);
		});
	}

	/**
	 * The framework recycles a Message after dispatch, so handleMessage works on a copy.
	 */
	private boolean dispatchMessage(AppCompatActivity activity, Message message) {
		try {
			final Message copiedMessage = new Message();
			copiedMessage.copyFrom(message);
			return handleMessage(activity, copiedMessage);
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Returns true for messages it fully handles. Download results go to callback, while upload
	 * results go to onSyncDone when showErrors is set. Any message without a case is passed to
	 * MyApp.core.postSimpleMessage while a worker exists.
	 */
	private boolean handleMessage(AppCompatActivity activity, Message message) {
		try {
			final AppMessage appMessage = AppMessage.fromValue(message.what);
			switch (appMessage) {
				case MSG_ERROR: {
					clearNotifications(activity.getApplicationContext());
					if (state == SyncState.DOWNLOAD) {
						if (callback != null) {
							callback.onFailure(callback.path);
						}
						return true;
					}
					if (state == SyncState.UPLOAD && showErrors) {
						MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
					}
					return true;
				}
				case MSG_WAIT_CONNECT: {
					showMessage(activity.getApplicationContext(), 2131821690, false);
					return false;
				}
				case MSG_CONNECT_OK: {
					return true;
				}
				case MSG_CONNECT_ERROR: {
					clearNotifications(activity.getApplicationContext());
					if (state == SyncState.DOWNLOAD) {
						if (callback != null) {
							callback.onFailure(callback.path);
						}
					} else if (state == SyncState.UPLOAD) {
						if (showErrors) {
							MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
						}
					}
					return true;
				}
				case MSG_WAIT_WORK: {
					if (state == SyncState.DOWNLOAD) {
						showMessage(activity.getApplicationContext(), 2131821535, true);
					} else if (state == SyncState.UPLOAD) {
						showMessage(activity.getApplicationContext(), 2131821541, true);
					} else {
						showMessage(activity.getApplicationContext(), 2131821534, true);
					}
					return false;
				}
				case MSG_HIDE: {
					clearNotifications(activity.getApplicationContext());
					return false;
				}
				case MSG_FILE_LIST_OK: {
					return false;
				}
				case MSG_FILE_LIST_ERROR: {
					return false;
				}
				case MSG_FILE_DOWN_START: {
					return false;
				}
				case MSG_FILE_DOWN: {
					return false;
				}
				case MSG_FILE_DOWN_OK: {
					return false;
				}
				case MSG_FILE_DOWN_ERROR: {
					return false;
				}
				case MSG_FILE_DOWN_PERM_ERROR: {
					clearNotifications(activity.getApplicationContext());
					if (callback != null) {
						callback.onFailure(callback.path);
					}
					return true;
				}
				case MSG_FILE_UPLOAD_START: {
					return false;
				}
				case MSG_FILE_UPLOAD: {
					return false;
				}
				case MSG_FILE_UPLOAD_OK: {
					return false;
				}
				case MSG_FILE_UPLOAD_ERROR: {
					return false;
				}
				case MSG_FILE_COPY_START: {
					return false;
				}
				case MSG_FILE_COPY: {
					return false;
				}
				case MSG_FILE_COPY_ERROR: {
					return false;
				}
				case MSG_FILE_COPY_OK: {
					return false;
				}
				case MSG_FILE_SYNC_COPY_START: {
					if (state == SyncState.DOWNLOAD) {
						showMessage(activity.getApplicationContext(), 2131821535, true);
					} else if (state == SyncState.UPLOAD) {
						showMessage(activity.getApplicationContext(), 2131821541, true);
					}
					return false;
				}
				case MSG_FILE_SYNC_COPY: {
					return false;
				}
				case MSG_FILE_SYNC_COPY_OK: {
					dismissProgress(activity);
					if (message.getData() != null) {
						message.getData().getString("file");
					}
					try {
						final FileTaskManager service = getTaskManager(activity);
						if (service != null) {
							service.resetStorage(activity);
						}
					} catch (final Exception exception) {

					}
					// A finished download sets suspended before reconcileSeeds merges the fetched
					// rows, so tryQueueNow can queue entries afterwards.
					if (state == SyncState.DOWNLOAD) {
						suspend();
						reconcileSeeds(activity);
						showMessage(activity.getApplicationContext(), 2131821539, false);
						if (callback != null) {
							callback.onComplete(callback.path);
						}
					} else if (state == SyncState.UPLOAD) {
						// After an upload the sent entries become downloadQueue, so
						// isAlreadyQueued skips them next time. The callback completes only when
						// errors are not shown and it is active.
						downloadQueue.clear();
						downloadQueue.addAll(uploadQueue);
						showMessage(activity.getApplicationContext(), 2131821540, false);
						if (showErrors) {
							MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
						}
						else if (callback != null && callback.active) {
							callback.onComplete(callback.path);
						}
						showMessage(activity.getApplicationContext(), 2131821540, false);
					}
					return true;
				}
				case MSG_FILE_SYNC_COPY_ERROR: {
					clearNotifications(activity.getApplicationContext());
					// A failed download still runs reconcileSeeds, so rows already stored locally
					// are applied before onFailure is reported.
					if (state == SyncState.DOWNLOAD) {
						suspend();
						if (FileTaskManager.retryCount == -3) {
							suspend();
						}
						reconcileSeeds(activity);
						if (callback != null) {
							callback.onFailure(callback.path);
						}
					} else if (state == SyncState.UPLOAD) {
						if (showErrors) {
							MyApp.core.onSyncDone(getActivity() != null ? getActivity() : activity);
						}
					}
					if (worker != null) showMessage(activity.getApplicationContext(), 2131821537, false);
					return true;
				}
				case MSG_DEVICE_LOGIN_REQ: {
					FileOps.getCacheManager().refreshGdrive(getActivity() != null ? getActivity() : activity);
					return true;
				}
				default: {
					if (worker != null) {
						MyApp.core.postSimpleMessage(appMessage.getValue());
					}
					return false;
				}
			}
		} catch (final Exception exception) {
			return false;

		}

	}

	/**
	 * Does nothing when the core needs no reload; otherwise posts to the handler, which may be
	 * null after quitHandler.
	 */
	public void sendMessage(int messageType) {
		if (!MyApp.core.needsReload()) return;
		ViewUtils.sendHandlerMessage(handler, messageType);
	}

	/**
	 * Suppressed when sync messages are hidden in the core settings.
	 */
	public static void showMessage(Context context, int messageId, boolean isVisible) {
		if (MyApp.core.isSyncMsgHidden()) return;
		MessageDispatcher.showLevelResourceFlagged(context, LogLevel.SYSTEM, messageId, isVisible);
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	/**
	 * Carries the path, seed and entry of one sync between the static helpers and the instance.
	 * The constructor arms nextSyncTime one minute ahead, or sets it to 0 when the sync timeout is
	 * off, then calls onStart. A subclass's onStart therefore runs before the subclass's own field
	 * initializers. onComplete and onFailure reset the deadline only when an override calls super.
	 */
	public static class SyncCallback {
		public String path = "";
		public String seed = "";
		public BookEntry entry = null;
		public boolean mergeFiles = false;
		public boolean active = false;
		public SyncCallback() {
			if (MyApp.core.isSyncTimeoutEnabled()) {
				nextSyncTime = System.currentTimeMillis() + 60000L;
			} else {
				nextSyncTime = 0;
			}
			onStart();
		}
		public void onStart() {}
		public void onComplete(String newFilePath) {
			nextSyncTime = 0;
		}
		public void onFailure(String failedPath) {
			nextSyncTime = 0;
		}
	}

	/** Set while a file open requested by a sync is still running; cleared when it fails. */
	public static boolean openPending = false;

	/**
	 * End of the current sync window (ms since the epoch); while it lasts, downloads follow only
	 * the sync's own network rules. 0 when no sync is running.
	 */
	public static long syncUntil = 0;
	/** The entry whose position is to be sent once the upload under way has ended. */
	public static String pendingFile = "";

	/** An upload of reading positions is under way. */
	public static boolean isUploading() {
		// working is set only inside runWorkerLoop, so this is true while that loop, including its
		// call into startUploadFlow, runs with state UPLOAD.
		final SyncManager syncMgr = instance;
		return syncMgr != null && syncMgr.working && syncMgr.state == SyncState.UPLOAD;
	}

	/** A viewer that follows the positions a sync brings in for the file it shows. */
	public static abstract class Listener {
		public abstract String getCurrentPath();

		public abstract void onPathChanged(String path);
	}

	private Listener listener = null;

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	// ---- the image viewer's names for the calls above

	/** On resume: the sync storage is checked, as the text viewer does through checkSyncReady. */
	public static boolean syncNow(AppCompatActivity activity) {
		return checkSyncReady(activity);
	}

	/** The sync entry of the file a viewer shows (see resolveEntry). */
	public static String getSyncInfo(Context context, String bookPath) {
		return resolveEntry(context, bookPath);
	}

	/** A reading-position upload is due (the due mark is cleared by the answer). */
	public static boolean hasUpload() {
		return isSyncDue();
	}

	public static void resetUpload() {
		resetLastSync();
	}
}
