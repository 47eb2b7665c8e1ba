/*
 * Coordinates file work across local and remote storages (local files, FTP, SFTP, SMB, WebDAV,
 * Google Drive, Dropbox, OneDrive). It lists folders, opens, streams and downloads files, copies,
 * moves, deletes and renames them, creates folders, steps to neighbouring files and prefetches the
 * files after the one being read. Public entry points pick the storage a path lies on, check the
 * network, build a TaskRequest and queue it. A main-looper Handler then takes the head request on
 * each connect message and schedules it on a TimedExecutor, whose TimerTask calls the matching
 * execute method. Results return to the request's Handler as AppMessage codes in one shared
 * bundle, or to TaskListener methods on the UI thread when the listener takes callbacks.
 */
package app.dropbox;

import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.ListFilter;
import app.catalog.SafFileUtils;
import app.download.BackgroundTask;
import app.download.TaskKind;
import app.download.ThreadUtils;
import app.download.TimedExecutor;
import app.prefs.KeyValueStore;
import app.reader.options.FontSource;
import app.remote.ContextHolder;
import app.remote.ErrorLogger;
import app.remote.IntHolder;
import app.remote.RemoteProfile;
import app.remote.ShuffleCache;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.NetworkState;
import app.settings3.FileKind;
import app.settings3.NetworkDownMode;
import app.viewer.SyncManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

public class FileTaskManager {
	/**
	 * Path cache whose keys renameCacheKey moves along with a copied or moved file; moveFiles
	 * empties it before each move.
	 */
	final public KeyValueStore cache = new KeyValueStore();
	public static StorageType defaultStorageType = StorageType.GDRIVE;
	/**
	 * Static counter that copyFile sets back to 0 at the start of every call, including each
	 * recursive call for a directory entry.
	 */
	public static int retryCount = 0;
	/**
	 * One bundle reused by every operation for its result keys (file_name, error_code, file_dest,
	 * counts, list path). A key stays until something overwrites it, so a message can carry keys
	 * left by an earlier operation.
	 */
	private final Bundle resultBundle = new Bundle();
	/**
	 * Queue of requests waiting for a connect message; enqueueTask appends to it and prunes it,
	 * and handleMessage reads and removes its head.
	 */
	private final Vector pendingTasks = new Vector();
	/**
	 * One storage per protocol for the user-facing operations, filled lazily through getStorage;
	 * ensureHandler attaches the message handler to each of them.
	 */
	private final List storages = new ArrayList();
	/**
	 * A second set of storages, one per protocol, reached through getStorageOf. Prefetching and
	 * the helper connection in selectStorageForProfile use these instead of the main ones, and
	 * ensureHandler does not attach the handler to them.
	 */
	private final List otherStorages = new ArrayList();
	/**
	 * Runs the scheduled TimerTask of each request under its TaskKind; the execute methods and the
	 * TimerTask call release on it when they finish.
	 */
	private final TimedExecutor taskExecutor = new TimedExecutor();
	/**
	 * Runs folder opening (continueOpenDownload) and user-process lookups; its generation lets
	 * continueOpenDownload see that a newer request took its place.
	 */
	private final BackgroundTask mainExecutor = new BackgroundTask();
	/**
	 * Runs openDownloadedFile away from the caller's thread; shutdownTasks and destroy cancel it.
	 */
	private final BackgroundTask secondaryExecutor = new BackgroundTask();
	/**
	 * Prefetch worker thread. stopPrefetch sets cancelled, empties currentPath and forgets this
	 * thread; prefetchFiles starts no second worker for the folder held in currentPath.
	 */
	Thread workerThread = null;
	boolean cancelled = false;
	/**
	 * Parent folder the prefetch worker serves; this is not the folder the current storage lists,
	 * which getCurrentPath reads from the storage.
	 */
	String currentPath = "";
	/**
	 * Storage that the path-free calls (error code, downloads, listing, progress) use. The
	 * selectStorage methods change it, and getCurrentStorage falls back to the local storage while
	 * it is null.
	 */
	private RemoteFileCache currentStorage;
	/**
	 * Created once by ensureHandler on the main looper, so handleMessage runs on the main thread.
	 */
	private Handler messageHandler = null;
	/**
	 * Head request that handleMessage picked last; a DEVICE_UPDATE message is reported to its
	 * handler before the queue is read again.
	 */
	private FileTaskManager.TaskRequest currentTask = null;
	/**
	 * Storage the prefetch worker downloads with; stopPrefetch sets it to null, and the worker
	 * checks for null before each item.
	 */
	private RemoteFileCache pendingStorage = null;
	/**
	 * True for FTP and SFTP prefetching, where the helper storage is connected before its first
	 * download if it is not enabled.
	 */
	private boolean needsProxy = false;
	/**
	 * Runs connect and prepare calls for protocols other than FILE and Dropbox, so the main-looper
	 * handler returns without waiting for them.
	 */
	private final BackgroundTask callbackExecutor = new BackgroundTask();
	/**
	 * Stream session of the file opened last by executeOpenStream; the next stream open closes it
	 * first.
	 */
	private TlsStreamProxy activeSession = null;

	public FileTaskManager() {
		super();

		// The local storage is created and made current at construction, so getCurrentStorage has
		// a storage before any path was selected. getStorage already appends it to storages; the
		// explicit add covers only a null result.
		try {
			currentStorage = getStorage(StorageType.FILE);
			if (currentStorage == null) {
				currentStorage = new FileStorage(this);
				storages.add(currentStorage);
			}
		} catch (Exception ex) {
		}

		// Creates the main-looper handler and attaches it to the storages made so far.
		ensureHandler();
	}

	/**
	 * Returns the index of the first list line whose parsed first segment equals filePath after
	 * RemoteFileCache.resolvePath, ignoring case. Lines that do not parse are skipped; a null or
	 * empty list, or no match, gives -1, so callers test the index before calling get.
	 */
	public static int findItemIndex(Context ctx, List fileList, String filePath) {
		if (fileList == null || fileList.isEmpty())
			return -1;
		String normPath = RemoteFileCache.resolvePath(ctx, filePath);
		for (int i = 0; i < fileList.size(); i++) {
			BookEntry e = BookEntry.parse((String) fileList.get(i));
			if (e == null)
				continue;
			if (e.getFirstSegment().equalsIgnoreCase(normPath))
				return i;
		}
		return -1;
	}

	/**
	 * Queues an OPEN_STREAM request and starts it. The parameter order differs from the fields:
	 * zipUri goes to sourceUri, tmpPath to fileName and absPath to path. FILE storage needs no
	 * connect step, so CONNECT_OK is sent at once and handleMessage schedules the request; other
	 * storages get CONNECT, which makes handleMessage run their connect first.
	 */
	private void enqueueOpenStream(RemoteFileCache storage, AppCompatActivity ctx,
			Handler handler, TaskListener listener, String zipUri, long ts, String tmpPath, String absPath, boolean ready) {
		if (storage == null || ctx == null)
			return;
		ensureHandler();
		storage.setHandler(messageHandler);
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.OPEN_STREAM;
		task.storage = storage;
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		task.path = absPath;
		task.sourceUri = zipUri;
		task.fileName = tmpPath;
		task.fileSize = ts;
		task.openStream = ready;
		enqueueTask(task);

		if (storage.getProtocol() == StorageType.FILE)
			messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
		else
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
	}

	/**
	 * Resolves the folder to list and hands the listing to the main executor, cancelling earlier
	 * work still waiting there. A null activity or storage returns silently; every later failure
	 * ends in postFileListError with -1005, -900 or -901 and lists nothing.
	 */
	private void prepareOpen(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String filePath, String filter, boolean ready) {
		if (ctx == null || storage == null)
			return;

		String displayPath;

		try {
			ErrorLogger.reset();

			setErrorCode(-1005);
			getMainExecutor().cancel();

			// A path inside the app's cache folder is shown as the #SD alias instead; both sides
			// are lowercased, so the prefix test ignores case.
			String lowerCacheRoot = CachePaths.getTypeDirPath(ctx, StorageType.CACHE, false).toLowerCase();
			if (filePath != null && !filePath.isEmpty() && filePath.toLowerCase().startsWith(lowerCacheRoot)) {
				displayPath = StoragePaths.resolveAlias(ctx, "#SD");
			} else {
				displayPath = filePath;
			}
		} catch (Exception ex) {
			setErrorCode(-1005);
			postFileListError(ctx, handler, listener, filePath, -1005);
			return;
		}

		try {
			BookEntry bookEntry = BookEntry.parse(displayPath);
			if (bookEntry == null) {
				postFileListError(ctx, handler, listener, displayPath, -1005);
				return;
			}

			// The normalized first segment is compared, lowercased and with a trailing slash,
			// against the app's FILE, FTP and CACHE type folders below.
			String targetStoragePath = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
			String normalizedPath = ViewUtils.withTrailingSlash(targetStoragePath).toLowerCase();

			String fileRoot = ViewUtils.withTrailingSlash(CachePaths.getTypeDir(ctx, StorageType.FILE)).toLowerCase();
			String ftpRoot = ViewUtils.withTrailingSlash(CachePaths.getTypeDir(ctx, StorageType.FTP)).toLowerCase();
			String cacheDirRoot = ViewUtils.withTrailingSlash(CachePaths.getTypeDir(ctx, StorageType.CACHE)).toLowerCase();

			// the app's own storage roots are not browsable, fall back to the SD card
			if (normalizedPath.equals(fileRoot) || normalizedPath.equals(ftpRoot) || normalizedPath.equals(cacheDirRoot)) {
				targetStoragePath = StoragePaths.toLocalPath(ctx, StoragePaths.resolveAlias(ctx, "#SD"));
				// The fallback folder also becomes the current storage's directory through
				// changeDirectory.
				setCurrentPath(ctx, StoragePaths.normalize(ctx, targetStoragePath));
			}

			String listPath = targetStoragePath;

			// ERROR_INTERNET ends with -900, ERROR_WIFI and ERROR_DOWN end with -901, and any
			// other state goes on to the listing.
			NetworkState netState = checkNetwork(ctx, listPath);
			if (netState == NetworkState.ERROR_INTERNET) {
				postFileListError(ctx, handler, listener, listPath, -900);
				return;
			}
			if (netState != NetworkState.ERROR_WIFI && netState != NetworkState.ERROR_DOWN) {
				try {
					// With a forced refresh an SFTP storage runs isSupported before the listing;
					// its result and any exception are ignored.
					if (ready && storage.getSource().getType() == StorageType.SFTP) {
						storage.isSupported(ctx);
					}
				} catch (Exception exx) {
				}

				final String finalDisplayPath = displayPath;

				// The task runs later on the main executor, after this method has returned, with
				// the values captured here.
				Runnable task = () -> {
					continueOpenDownload(listPath, ready, ctx, handler, listener, finalDisplayPath, storage, filter);
				};
				getMainExecutor().execute(task);
				return;
			}

			setErrorCode(-901);
			postFileListError(ctx, handler, listener, listPath, -901);
			return;
		} catch (Exception ex) {
		}
		// Reached only when the second try block throws, since each other path returns before
		// this.
		setErrorCode(-1005);
		postFileListError(ctx, handler, listener, displayPath, -1005);
	}

	/**
	 * Prefix test for Google Drive content URIs; a remote path without a stored profile and with
	 * this prefix is routed to the Google Drive storage.
	 */
	private static boolean isGoogleContentUri(String path) {
		if (path == null || path.isEmpty())
			return false;
		return path.startsWith("content://com.google");
	}

	/**
	 * Queues a PREV_NEXT request for a neighbour lookup that needs a connection. openPrevNext
	 * passes its list filter as targetTitle, which lands in navPath, and goPrev arrives as
	 * navToLast.
	 */
	private void enqueuePrevNext(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String filePath, String targetTitle, boolean goPrev, boolean forceRefresh) {
		if (storage == null || ctx == null)
			return;
		ensureHandler();
		storage.setHandler(messageHandler);
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.PREV_NEXT;
		task.storage = storage;
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		task.path = filePath;
		task.navPath = targetTitle;
		task.navToLast = goPrev;
		task.forceRefresh = forceRefresh;
		enqueueTask(task);

		if (storage.getProtocol() == StorageType.FILE)
			messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
		else
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
	}

	/**
	 * Dropbox counterpart of isGoogleContentUri, also a prefix test.
	 */
	private static boolean isDropboxContentUri(String path) {
		if (path == null || path.isEmpty())
			return false;
		return path.startsWith("content://com.dropbox");
	}

	/**
	 * Queues a RENAME request. The storage's handler is set before anything is checked, so storage
	 * must be non-null; FILE storage skips the connect step and the others connect first.
	 */
	private void enqueueRename(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String sourcePath, String newName, String displayName) {
		ensureHandler();
		if (!isTaskAllowed(ctx))
			return;

		storage.setHandler(messageHandler);
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.RENAME;
		task.storage = storage;
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		task.path = sourcePath;
		task.newName = newName;
		task.newDisplayName = displayName;
		enqueueTask(task);

		if (storage.getProtocol() == StorageType.FILE)
			messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
		else
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
	}

	/**
	 * Runs on callbackExecutor for storages other than FILE and Dropbox. Any exception is
	 * swallowed, and nothing is sent to the handler from here.
	 */
	private static void runOnUiConnect(FileTaskManager.TaskRequest req) {
		try {
			RemoteFileCache storage = req.storage;
			if (storage != null) {
				storage.connectWithCallback(req.context, req.handler, req.callback);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Queues a SYNC_COPY request. It sends CONNECT even for local storage, so a connect runs
	 * before every sync copy.
	 */
	private void enqueueSyncCopy(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String targetDir, List sourcePaths) {
		if (storage != null && ctx != null) {
			ensureHandler();
			if (!isTaskAllowed(ctx))
				return;

			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.SYNC_COPY;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.syncTarget = targetDir;
			task.syncSources = sourcePaths;
			enqueueTask(task);
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
		}
	}

	/**
	 * Copies each source into syncTarget, as executeSyncCopy does, but reports with the
	 * CONFIG_COPY messages. Sources that do not parse are skipped. The first failed copy ends the
	 * loop: error code -1051 sends STOP and any other code ERROR. The false last argument to
	 * copyFile means existing files are not replaced.
	 */
	private void executeConfigCopy(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1050);
			if (req == null || req.storage == null || req.context == null) {
				return;
			} else if (req.handler == null) {
				return;
			} else {
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_CONFIG_COPY_START.getValue(), this.getResultBundle());
				Iterator var2 = req.syncSources.iterator();

				while (var2.hasNext()) {
					String sourcePath = (String) var2.next();
					BookEntry bookEntry = BookEntry.parse(sourcePath);
					if (bookEntry == null) {
						continue;
					}

					// The storage is chosen from both paths: a remote source wins, else a remote
					// target, else the source.
					selectStorageForCopy(req.context, sourcePath, req.syncTarget);
					String title = StoragePaths.normalize(req.context, bookEntry.getFirstSegment());
					setErrorCode(-1050);
					if (copyFile(req.storage, req.context, req.handler, req.callback, title, req.syncTarget, title, bookEntry.isHidden(), false)) {
						continue;
					}

					if (this.getCurrentErrorCode() == -1051) {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_CONFIG_COPY_STOP.getValue(), this.getResultBundle());
					} else {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_CONFIG_COPY_ERROR.getValue(), this.getResultBundle());
					}

					return;
				}

				setErrorCode(0);
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_CONFIG_COPY_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills in a missing activity or handler from ContextHolder and the app's main handler, then
	 * runs openDownloadedFile on the secondary executor. Without an activity, or when queueing
	 * throws, SyncManager.openPending is cleared.
	 */
	private void startOpenDownload(AppCompatActivity ctx, Handler handler, TaskListener listener, String fileTitle,
			long fileSize, String zipUri, String fileName, boolean restart) {
		AppCompatActivity activity = ctx == null ? ContextHolder.getActivity() : ctx;
		Handler target = handler == null ? MyApp.instance.getMainHandler() : handler;
		if (activity == null) {
			SyncManager.openPending = false;
			return;
		}
		try {
			Runnable runnable = () -> openDownloadedFile(fileName, zipUri, target, activity, fileTitle, listener, fileSize, restart);
			getSecondaryExecutor().execute(runnable);
		} catch (Exception ex) {
			SyncManager.openPending = false;
		}
	}

	/**
	 * Same as runOnUiConnect but calls connect2, the step that follows PREPARE_OK.
	 */
	private static void runOnUiPrepare(FileTaskManager.TaskRequest req) {
		try {
			RemoteFileCache storage = req.storage;
			if (storage != null) {
				storage.connect2(req.context, req.handler, req.callback);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Queues a USER_PROCESS request, which once scheduled only posts MSG_CONNECT_OK, so the caller
	 * learns that the storage for filePath is connected.
	 */
	private void enqueueUserProcess(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String filePath) {
		ensureHandler();
		if (!isTaskAllowed(ctx))
			return;

		storage.setHandler(messageHandler);
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.USER_PROCESS;
		task.storage = storage;
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		task.path = filePath;
		enqueueTask(task);

		if (storage.getProtocol() == StorageType.FILE)
			messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
		else
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
	}

	/**
	 * Copies each source into syncTarget with replacement and reports through postCopyOk or
	 * postCopyError. Unlike the sync and config copies, the storage is chosen from the source
	 * alone. Error code -1051 closes progress and dialogs without an error message; any other
	 * failure posts -1050 and stops the loop.
	 */
	private void executeFileCopy(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1050);
			if (req != null && req.storage != null && req.context != null) {
				if (req.handler == null) {
				} else {
					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_COPY_START.getValue(), this.getResultBundle());
					Iterator var2 = req.syncSources.iterator();

					while (var2.hasNext()) {
						String sourcePath = (String) var2.next();
						BookEntry bookEntry = BookEntry.parse(sourcePath);
						if (bookEntry == null) {
						} else {
							selectStorageFor(req.context, sourcePath);
							String title = StoragePaths.normalize(req.context, bookEntry.getFirstSegment());
							setErrorCode(-1050);
							if (this.copyFile(req.storage, req.context, req.handler, req.callback, title, req.syncTarget, title, bookEntry.isHidden(), true)) {
								continue;
							}

							if (this.getCurrentErrorCode() == -1051) {
								MyApp.instance.hideProgress();
								MyApp.instance.dismissDialogs(req.context);
								return;
							}

							postCopyError(req.context, req.handler, req.callback, -1050);
							return;
						}
					}

					setErrorCode(0);
					postCopyOk(req.storage, req.context, req.handler, req.callback);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the main executor. Without refresh, a cached listing is delivered at once. With
	 * refresh, or when there is no cache, a LIST request is queued through openFileWithStorage.
	 */
	private void continueOpenDownload(String cachePath, boolean refresh,
			AppCompatActivity ctx, Handler handler, TaskListener listener, String filePath,
			RemoteFileCache storage, String filter) {
		String resolvedCachePath2 = cachePath;
		try {
			// Generation at start, compared after the cache read below.
			long startTime = getMainExecutor().getGeneration();

			if (refresh) {
				// Drops the cached listing so the queued LIST reads the folder again.
				invalidateCache(ctx, cachePath);
			} else {
				List fileItems = getCachedItems(ctx, cachePath);
				// a newer request replaced this one while the cache was read
				if (!getMainExecutor().isCurrent(startTime)) {
					setErrorCode(-1005);
					postFileListError(ctx, handler, listener, filePath, -1005);
					return;
				}
				if (fileItems != null) {
					enqueueFileList(storage, ctx, handler, listener, cachePath, fileItems);
					return;
				}
			}

			// When a refresh is forced, Google Drive re-authenticates at the listing's connect,
			// which reuses the signed-in account (it signs out only on an auth failure). OneDrive
			// lists by the display path instead of the resolved cache path, and every other type
			// keeps cachePath.
			if (refresh && storage.getSource().getType() == StorageType.GDRIVE) {
			} else if (storage.getSource().getType() != StorageType.DROPBOX) {
				if (storage.getSource().getType() == StorageType.ONEDRIVE) {
					resolvedCachePath2 = filePath;
				} else {
					storage.getSource().getType();
				}
			}

			// The chosen path becomes the request's listPath and the filter its listTitle.
			openFileWithStorage(storage, ctx, handler, listener, resolvedCachePath2, filter, refresh);
		} catch (Exception ex) {
			setErrorCode(-1005);
			postFileListError(ctx, handler, listener, filePath, -1005);
		}
	}

	/**
	 * Deletes each path on its own, choosing the storage per path, and calls downloadMultiple with
	 * a one-element array as the delete step. A failure does not stop the loop; it is remembered
	 * and reported once at the end with -1. The exception is error code -1031, which sends
	 * DELETE_STOP at once.
	 */
	private void executeFileDelete(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1030);
			if (req == null || req.storage == null || req.context == null) {
				return;
			}

			if (req.handler == null) {
				return;
			}

			ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_DELETE_START.getValue(), this.getResultBundle());
			boolean failed = false;
			Iterator var3 = req.deletePaths.iterator();

			while (var3.hasNext()) {
				String[] pathArray = new String[1];
				String deletePath = pathArray[0] = (String) var3.next();
				selectStorageFor(req.context, deletePath);
				// Success needs both a true result and error code 0, so a call that returns true
				// but leaves another code counts as failed.
				if (this.getCurrentStorage().downloadMultiple(req.context, req.handler, req.callback, pathArray)
						&& this.getCurrentErrorCode() == 0) {
					continue;
				}
				if (this.getCurrentErrorCode() == -1031) {
					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_DELETE_STOP.getValue(), this.getResultBundle());
					return;
				}

				failed = true;
			}

			if (failed) {
				setErrorCode(-1);
				postDeleteError(req.context, req.handler, req.callback, "", -1);
			} else {
				setErrorCode(0);
				postDeleteOk(req.storage, req.context, req.handler, req.callback, "");
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Finds the file next to filePath and reports PREV_NEXT_OK with file_name, or ERROR_FIRST or
	 * ERROR_LAST on an empty result (toLast picks which). Local files, and remote files whose
	 * parent listing is cached, are resolved at once on the caller's thread. Other remote paths
	 * pass the network check and become a queued PREV_NEXT request.
	 */
	private void openPrevNext(AppCompatActivity ctx, Handler handler, TaskListener listener, String filePath,
			String filter, boolean toLast, boolean forceRefresh) {
		AppCompatActivity activity;
		if (ctx == null) {
			activity = ContextHolder.getActivity();
		} else {
			activity = ctx;
		}
		Handler target;
		if (handler == null) {
			target = MyApp.instance.getMainHandler();
		} else {
			target = handler;
		}
		if (activity == null) {
			return;
		}
		try {
			ErrorLogger.reset();
			if (BookEntry.parse(filePath) == null) {
				return;
			}
			selectStorageFor(activity, filePath);
			// The local lookup passes false as the seventh argument, while the cached remote
			// lookup below passes true.
			if (!StoragePaths.isRemote(activity, filePath)) {
				String result = getCurrentStorage().findAdjacentFile(activity, target, listener, filePath, filter, toLast, false, forceRefresh);
				ViewUtils.putString(getResultBundle(), "file_name", result);
				if (result.isEmpty()) {
					ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
					if (!toLast) {
						ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_ERROR_FIRST.getValue(), getResultBundle());
					} else {
						ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_ERROR_LAST.getValue(), getResultBundle());
					}
				} else {
					ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_OK.getValue(), getResultBundle());
				}
				return;
			}
			setErrorCode(-1);
			BookEntry bookEntry = BookEntry.parse(filePath);
			if (bookEntry != null) {
				// Parent of the normalized first segment; a cached listing of it is enough for the
				// lookup without connecting.
				String parentPath = ViewUtils.getParent(StoragePaths.normalize(activity, bookEntry.getFirstSegment()));
				setErrorCode(-1005);
				// the folder listing is already cached, no connection needed
				if (getCurrentStorage().getCachedFileList(activity, parentPath) != null) {
					String result = getCurrentStorage().findAdjacentFile(activity, target, listener, filePath, filter, toLast, true, forceRefresh);
					ViewUtils.putString(getResultBundle(), "file_name", result);
					if (result.isEmpty()) {
						ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
						if (!toLast) {
							ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_ERROR_FIRST.getValue(), getResultBundle());
						} else {
							ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_ERROR_LAST.getValue(), getResultBundle());
						}
					} else {
						ViewUtils.sendMessage(target, AppMessage.MSG_FILE_PREV_NEXT_OK.getValue(), getResultBundle());
					}
					return;
				}
			}
			// ERROR_INTERNET reports MSG_CONNECT_ERROR with -900; ERROR_WIFI or ERROR_DOWN report
			// MSG_ERROR with -901.
			NetworkState netState = checkNetwork(activity, filePath);
			if (netState == NetworkState.ERROR_INTERNET) {
				ViewUtils.putInt(getResultBundle(), "error_code", -900);
				ViewUtils.sendMessage(target, AppMessage.MSG_CONNECT_ERROR.getValue(), getResultBundle());
				return;
			}
			if (netState == NetworkState.ERROR_WIFI || netState == NetworkState.ERROR_DOWN) {
				setErrorCode(-901);
				ViewUtils.putInt(getResultBundle(), "error_code", -901);
				ViewUtils.sendMessage(target, AppMessage.MSG_ERROR.getValue(), getResultBundle());
				return;
			}
			enqueuePrevNext(getCurrentStorage(), activity, target, listener, filePath, filter, toLast, forceRefresh);
		} catch (Exception ex) {
			// An exception reports MSG_ERROR with the error code set last, which depends on how
			// far the method got.
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(target, AppMessage.MSG_ERROR.getValue(), getResultBundle());
		}
	}

	/**
	 * Runs on the secondary executor. As openFile calls it, fileName is the path to report, zipUri
	 * the local copy and fileTitle the normalized file path. A local copy that passes
	 * SafFileUtils.isRecentWithin and matches the listed size is reported as OPEN_DOWN_OK without
	 * a download. A non-remote file that fails that check is MSG_FILE_NOT_FOUND. Otherwise the
	 * network is checked and an OPEN or OPEN_STREAM request is queued.
	 */
	private void openDownloadedFile(String fileName, String zipUri, Handler handler, AppCompatActivity ctx, String fileTitle, TaskListener listener, long fileSize, boolean restart) {
		try {
			resetProgress();
			setErrorCode(-5);

			// Passes false to RemoteFileCache.setCancelled, the flag copyFile and the prefetch
			// code test through isCancelled.
			setBusy(false);

			try {
				ViewUtils.putString(this.getResultBundle(), "file_name", fileName);
			} catch (Exception ex) {
			}

			ErrorLogger.reset();

			BookEntry bookEntry = BookEntry.parse(zipUri);
			if (bookEntry == null) {
				SyncManager.openPending = false;
				try {
					ViewUtils.putInt(this.getResultBundle(), "error_code", this.getCurrentErrorCode());
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
				return;
			}

			selectStorageFor(ctx, fileTitle);
			// A local copy that passes the check is compared with the size in the parent folder's
			// cached listing. On a mismatch the copy is deleted, so the recheck below fails and
			// the file is fetched again.
			if (SafFileUtils.isRecentWithin(ctx, zipUri, 0L)) {
				// drop the local copy when its size no longer matches the remote file
				try {
					long actualSize = SafFileUtils.getFileSize(ctx, zipUri);
					String cacheTitle = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
					List items = getCachedItems(ctx, ViewUtils.getParent(cacheTitle));
					if (items != null) {
						int itemIdx = findItemIndex(ctx, items, cacheTitle);
						if (itemIdx >= 0) {
							bookEntry = BookEntry.parse((String) items.get(itemIdx));
							if (bookEntry != null && actualSize != bookEntry.getUncompressedSize()) {
								SafFileUtils.deleteFile(ctx, zipUri);
							}
						}
					}
				} catch (Exception ex) {
				}

				if (SafFileUtils.isRecentWithin(ctx, zipUri, 0L)) {
					setErrorCode(0);
					ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), this.getResultBundle());
					return;
				}
			} else if (!StoragePaths.isRemote(ctx, fileTitle) && !SafFileUtils.isRecentWithin(ctx, fileTitle, 0L)) {
				// A local file that fails the same check cannot be fetched, so it ends with -3 and
				// MSG_FILE_NOT_FOUND.
				SyncManager.openPending = false;
				setErrorCode(-3);
				try {
					ViewUtils.putInt(this.getResultBundle(), "error_code", -3);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_NOT_FOUND.getValue(), this.getResultBundle());
				return;
			}

			// Each network state has its own code here: ERROR_INTERNET -900 with OPEN_DOWN_ERROR,
			// ERROR_WIFI -901 and ERROR_DOWN -1012 with MSG_ERROR.
			NetworkState netState = checkDownloadNetwork(ctx, fileTitle);
			if (netState == NetworkState.ERROR_INTERNET) {
				SyncManager.openPending = false;
				try {
					ViewUtils.putInt(this.getResultBundle(), "error_code", -900);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
				return;
			}
			if (netState == NetworkState.ERROR_WIFI) {
				SyncManager.openPending = false;
				setErrorCode(-901);
				try {
					ViewUtils.putInt(this.getResultBundle(), "error_code", -901);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), this.getResultBundle());
				return;
			}
			if (netState == NetworkState.ERROR_DOWN) {
				SyncManager.openPending = false;
				setErrorCode(-1012);
				try {
					ViewUtils.putInt(this.getResultBundle(), "error_code", -1012);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), this.getResultBundle());
				return;
			}

			boolean isRemote = StoragePaths.isRemote(ctx, fileTitle);
			// With TlsStreamProxy enabled, a remote archive it supports is streamed. enqueueOpen
			// repeats the remote-archive test without looking at isEnabled, so such an archive is
			// queued as OPEN_STREAM from either branch.
			if (TlsStreamProxy.isEnabled()) {
				if (isRemote && bookEntry != null && TlsStreamProxy.isSupportedArchive(ctx, bookEntry.getFirstSegment())) {
					enqueueOpenStream(getCurrentStorage(), ctx, handler, listener, fileTitle, fileSize, zipUri, fileName, restart);
				} else {
					enqueueOpen(getCurrentStorage(), ctx, handler, listener, fileTitle, fileSize, zipUri, fileName, restart);
				}
			} else {
				enqueueOpen(getCurrentStorage(), ctx, handler, listener, fileTitle, fileSize, zipUri, fileName, restart);
			}
		} catch (Exception ex) {
			SyncManager.openPending = false;
			setErrorCode(-1);
			try {
				ViewUtils.putString(this.getResultBundle(), "file_name", zipUri);
				ViewUtils.putInt(this.getResultBundle(), "error_code", -1);
			} catch (Exception ex2) {
			}
			ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
		}
	}

	/**
	 * Runs DOWN requests on the task executor. It downloads req.sourceUri to req.fileName under
	 * the title req.path and reports DOWN_OK, DOWN_STOP (error -1011) or DOWN_ERROR. When the
	 * storage reports ready, its localPath goes into file_name and file_dest, with file_domain 1.
	 */
	private void executeFileDown(FileTaskManager.TaskRequest req) {
		try {
			setBusy(false);
			AppMessage okMsg = AppMessage.MSG_FILE_DOWN_OK;
			markStep(okMsg.getValue());
			setErrorCode(-1010);

			if (req == null || req.storage == null || req.context == null || req.handler == null) {
				return;
			}

			// msg holds the message the finally block sends when msgSent stays false; the failure
			// paths only set it and return.
			int msg = AppMessage.MSG_FILE_DOWN_ERROR.getValue();

			try {
				boolean msgSent = false;
				try {
					this.setBusy(false);
					markStep(okMsg.getValue());
					setErrorCode(-1010);
					long fileSize = req.fileSize;
					if (req.storage == null) {
						setErrorCode(-1);

						try {
							ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
						} catch (Exception ex) {
						}

						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_DOWN_ERROR.getValue(), this.getResultBundle());
						return;
					}

					// A failed eligibility check sets -1 and reports DOWN_ERROR with req.fileName.
					if (this.isFileEligible(req.context, req.path)) {
						try {
							if (!downloadFileAt(req.context, req.handler, req.callback, req.path, req.sourceUri, fileSize, req.fileName, true, true)) {
								if (this.getCurrentErrorCode() == -1011) {
									msg = AppMessage.MSG_FILE_DOWN_STOP.getValue();
								} else {
									msg = AppMessage.MSG_FILE_DOWN_ERROR.getValue();
								}
								return;
							}

							msgSent = true;
							msg = okMsg.getValue();
							setErrorCode(0);
							if (this.getCurrentStorage().ready) {
								try {
									ViewUtils.putString(this.getResultBundle(), "file_name", this.getCurrentStorage().localPath);
									ViewUtils.putString(this.getResultBundle(), "file_dest", this.getCurrentStorage().localPath);
									ViewUtils.putInt(this.getResultBundle(), "file_domain", 1);
								} catch (Exception ex) {
								}
							}

							ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
						} catch (Exception ex) {
						}
						return;
					}

					setErrorCode(-1);

					try {
						ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
					} catch (Exception ex) {
					}

					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_DOWN_ERROR.getValue(), this.getResultBundle());
				} finally {
					if (!msgSent) {
						try {
							ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
						} catch (Exception ex) {
						}
					}
					// release runs on each exit from the inner try, besides the release in
					// scheduleTask's TimerTask.
					this.getTaskExecutor().release();
				}
			} catch (Exception ex) {
				setErrorCode(-1);

				try {
					ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
				} catch (Exception ex2) {
				}

				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_DOWN_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Body of the prefetch worker. For FTP and SFTP, a helper storage that is not enabled connects
	 * first, and the worker ends if it is still not enabled. Each item whose local file is missing
	 * is fetched with downloadRemoteSimple, and a success posts CODE_FILELIST_UPDATE_ITEM with the
	 * normalized path to the main handler. cancelled and a null pendingStorage are tested before
	 * each item, so stopPrefetch ends the worker between downloads.
	 */
	private void updateFileListItems(AppCompatActivity ctx, List items) {
		try {
			if (cancelled)
				return;
			if (this.pendingStorage == null)
				return;

			// WebDAV leaves needsProxy false, so its helper storage is used without this connect.
			if (needsProxy && !this.pendingStorage.isEnabled()) {
				this.pendingStorage.connectWithCallback(ctx, null, new FileTaskManager.TaskListener());
				if (!this.pendingStorage.isEnabled()) {
					return;
				}
			}

			for (String item : (List<String>) items) {
				if (cancelled)
					return;
				if (this.pendingStorage == null)
					return;

				String displayPath = StoragePaths.toLocalPath(ctx, item);
				if (new File(displayPath).exists()
						|| !this.pendingStorage.downloadRemoteSimple(false, ctx, null, new FileTaskManager.TaskListener(), item, item, 0L, true)) {
					continue;
				}
				MyApp.instance.postToMainHandlerNow(AppMessage.CODE_FILELIST_UPDATE_ITEM.getValue(), new String[]{StoragePaths.normalize(ctx, item)});
			}
		} catch (Exception ex) {
		} finally {
			// Clearing the state also empties currentPath, so a later prefetch of the same folder
			// can start again.
			this.stopPrefetch();
		}
	}

	/**
	 * A null argument leaves the selection as it is. When a storage was already current,
	 * cancelBusy runs on every main storage, the new one included, and resetBusy then runs on the
	 * new one last.
	 */
	private void setCurrentStorage(RemoteFileCache storage) {
		if (storage == null) {
			return;
		}

		if (this.currentStorage != null) {
			try {
				Iterator var2 = storages.iterator();

				while (var2.hasNext()) {
					RemoteFileCache s = (RemoteFileCache) var2.next();

					try {
						s.cancelBusy();
					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
			}
		}

		this.currentStorage = storage;
		storage.resetBusy();
	}

	/**
	 * Runs LIST requests; listTitle holds the filter that openFileWithStorage stored.
	 */
	private void executeList(FileTaskManager.TaskRequest req) {
		if (req == null || req.storage == null || req.context == null || req.handler == null)
			return;
		loadFileList(req.storage, req.context, req.handler, req.callback, req.listPath, req.listTitle, req.refresh);
	}

	/**
	 * Shows the error and calls the listener; the post helpers run these notify methods on the UI
	 * thread.
	 */
	private static void notifyCopyError(AppCompatActivity ctx, int code, TaskListener listener) {
		MyApp.instance.showMessage(ctx, AppMessage.MSG_ERROR, code);
		listener.onCopyError(ctx, code);
	}

	private static void notifyCopyDone(TaskListener listener, AppCompatActivity ctx) {
		listener.onCopyDone(ctx);
	}

	/**
	 * Moves each source into targetDir through moveFile, which renames in place when it can and
	 * otherwise copies and then deletes. Error code -1041 ends after closing progress and dialogs
	 * without a message; any other failure posts -1040 and stops; success for every source posts
	 * postMoveOk.
	 */
	private void executeFileMove(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1040);
			if (req == null || req.storage == null || req.context == null) {
				return;
			} else if (req.handler == null) {
				return;
			} else {
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_MOVE_START.getValue(), this.getResultBundle());
				Iterator var2 = req.sourceList.iterator();
				while (var2.hasNext()) {
					String sourcePath = (String) var2.next();
					BookEntry bookEntry = BookEntry.parse(sourcePath);
					if (bookEntry == null) {
						continue;
					}

					selectStorageFor(req.context, sourcePath);
					String title = StoragePaths.normalize(req.context, bookEntry.getFirstSegment());
					if (!this.moveFile(req.storage, req.context, req.handler, req.callback, title, req.targetDir,
							title, bookEntry.isHidden(), true)) {
						if (this.getCurrentErrorCode() == -1041) {
							MyApp.instance.hideProgress();
							MyApp.instance.dismissDialogs(req.context);
							return;
						}
						postMoveError(req.context, req.handler, req.callback, -1040);
						return;
					}
				}
				setErrorCode(0);
				postMoveOk(req.storage, req.context, req.handler, req.callback);
				return;
			}
		} catch (Exception ex) {
		}
	}

	private static void notifyDeleteError(AppCompatActivity ctx, int code, TaskListener listener) {
		MyApp.instance.showMessage(ctx, AppMessage.MSG_ERROR, code);
		listener.onDeleteError(ctx, code);
	}

	/**
	 * unsupportedDownload is the storage call this request uses for the new folder named
	 * newDisplayName under req.path. True posts postNewFolderOk, false posts postNewFolderError
	 * with -1013.
	 */
	private void executeNewFolder(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1013);
			if (req == null || req.storage == null || req.context == null) {
				return;
			} else if (req.handler == null) {
				return;
			} else {
				if (this.getCurrentStorage().unsupportedDownload(req.context, req.handler, req.callback, req.path, req.newDisplayName)) {
					postNewFolderOk(req.storage, req.context, req.handler, req.callback);
				} else {
					postNewFolderError(req.context, req.handler, req.callback, -1013);
				}

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Passes the storage's file names and both counts as the delete left them.
	 */
	private static void notifyDeleteDone(TaskListener listener, AppCompatActivity ctx, String listPath, RemoteFileCache storage) {
		listener.onDeleteDone(ctx, listPath, storage.getFileNames(), storage.getFileCountAll(), storage.getFileCount());
	}

	/**
	 * Runs OPEN and OPEN_TWOPAGE requests on the task executor; the two_page key tells them apart.
	 * Google Drive content URIs are fetched by the storage's own downloadFile, and the local path
	 * it produced is reported. Eligible other files go through downloadFileAt on the current
	 * storage. The failure paths clear SyncManager.openPending.
	 */
	private void executeOpenDown(FileTaskManager.TaskRequest req) {
		AppMessage okMsg;
		int msg;
		try {
			setBusy(false);
			okMsg = AppMessage.MSG_FILE_OPEN_DOWN_OK;
			markStep(okMsg.getValue());
			setErrorCode(-1010);

			if (req == null || req.storage == null || req.context == null || req.handler == null) {
				SyncManager.openPending = false;
				return;
			}

			msg = AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue();
		} catch (Exception ex) {
			SyncManager.openPending = false;
			return;
		}

		try {
			boolean msgSent = false;

			try {
				this.setBusy(false);
				markStep(okMsg.getValue());
				setErrorCode(-1010);

				try {
					// Resets the result keys so values from an earlier open do not carry over;
					// file_name starts as req.path.
					ViewUtils.putBoolean(this.getResultBundle(), "two_page", req.type == ScanAction.OPEN_TWOPAGE);
					ViewUtils.putInt(this.getResultBundle(), "file_count_all", 0);
					ViewUtils.putInt(this.getResultBundle(), "file_count", 0);
					ViewUtils.putString(this.getResultBundle(), "file_dest", "");
					ViewUtils.putInt(this.getResultBundle(), "file_domain", 0);
					ViewUtils.putString(this.getResultBundle(), "file_name", req.path);
				} catch (Exception ex) {
				}

				long fileSize = req.fileSize;
				if (req.storage == null || !isFileEligible(req.context, req.path)) {
					setErrorCode(-1);
					SyncManager.openPending = false;

					try {
						ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
					} catch (Exception ex) {
					}

					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
					return;
				}

				// req.sourceUri is the normalized file path that enqueueOpen received first.
				if (req.storage.getProtocol() == StorageType.GDRIVE && req.sourceUri.startsWith("content://com.google")) {
					if (req.storage.downloadFile(req.context, req.handler, req.callback, req.path, req.sourceUri, fileSize, req.fileName, true)) {
						String resultPath = req.storage.localPath;
						if (resultPath != null && !resultPath.isEmpty()) {
							req.fileName = req.storage.localPath;

							try {
								ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
								ViewUtils.putString(this.getResultBundle(), "file_dest", req.fileName);
							} catch (Exception ex) {
							}
						}

						msgSent = true;
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), this.getResultBundle());
					} else {
						msgSent = true;
						SyncManager.openPending = false;
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
					}

					return;
				}

				try {
					// Title req.path, source req.sourceUri, target req.fileName (the local copy);
					// error code -1011 selects OPEN_DOWN_STOP.
					if (!downloadFileAt(req.context, req.handler, req.callback, req.path, req.sourceUri, fileSize, req.fileName, true, true)) {
						SyncManager.openPending = false;
						if (this.getCurrentErrorCode() == -1011) {
							msg = AppMessage.MSG_FILE_OPEN_DOWN_STOP.getValue();
						} else {
							msg = AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue();
						}
						return;
					}
				} catch (Exception ex) {
					return;
				}

				msgSent = true;
				try {
					msg = AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue();
					setErrorCode(0);
					if (this.getCurrentStorage().ready) {
						try {
							ViewUtils.putString(this.getResultBundle(), "file_name", this.getCurrentStorage().localPath);
							ViewUtils.putString(this.getResultBundle(), "file_dest", this.getCurrentStorage().localPath);
							ViewUtils.putInt(this.getResultBundle(), "file_domain", 1);
						} catch (Exception ex) {
						}
					}

					ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
				} catch (Exception ex) {
				}
			} finally {
				// finishOpen, the finally send and release run on every exit, the early returns
				// above included.
				this.finishOpen();
				if (!msgSent) {
					try {
						ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
					} catch (Exception ex) {
					}
				}
				this.getTaskExecutor().release();
			}
		} catch (Exception ex) {
			try {
				setErrorCode(-1);
				try {
					ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
				} catch (Exception ex2) {
				}
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
			} catch (Exception ex2) {
				SyncManager.openPending = false;
			}
		}
	}

	private static void notifyListDone(TaskListener listener, AppCompatActivity ctx, String listPath, List items) {
		listener.onListLoaded(ctx, listPath, items);
	}

	/**
	 * Runs OPEN_STREAM requests: instead of downloading, it opens a TlsStreamProxy session on the
	 * storage of req.path. It then reports MSG_FILE_OPEN_STREAM_DOWN_OK, or calls onStreamOpened
	 * when the listener takes callbacks. Google Drive content URIs are downloaded as in
	 * executeOpenDown.
	 */
	private void executeOpenStream(FileTaskManager.TaskRequest req) {
		try {
			// The old session is closed before anything else, so after this call activeSession
			// holds only the session opened below.
			TlsStreamProxy session = this.activeSession;
			if (session != null) {
				session.close();
				this.activeSession = null;
			}
		} catch (Exception ex) {
		}

		AppMessage okMsg;
		int msg;
		try {
			this.setBusy(false);
			okMsg = AppMessage.MSG_FILE_OPEN_DOWN_OK;
			markStep(okMsg.getValue());
			setErrorCode(-1010);

			if (req == null || req.storage == null || req.context == null) {
				return;
			}
			msg = AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue();
		} catch (Exception ex) {
			return;
		}

		try {
			boolean msgSent = false;

			try {
				this.setBusy(false);
				markStep(okMsg.getValue());
				setErrorCode(-1010);

				try {
					ViewUtils.putBoolean(this.getResultBundle(), "two_page", req.type == ScanAction.OPEN_TWOPAGE);
					ViewUtils.putInt(this.getResultBundle(), "file_count_all", 0);
					ViewUtils.putInt(this.getResultBundle(), "file_count", 0);
					ViewUtils.putString(this.getResultBundle(), "file_dest", "");
					ViewUtils.putInt(this.getResultBundle(), "file_domain", 0);
					ViewUtils.putString(this.getResultBundle(), "file_name", req.path);
				} catch (Exception ex) {
				}

				long fileSize = req.fileSize;
				RemoteFileCache storage = req.storage;
				if (storage == null) {
					setErrorCode(-1);
					try {
						ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
					} catch (Exception ex) {
					}
					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
					return;
				}

				if (storage.getProtocol() == StorageType.GDRIVE && req.sourceUri.startsWith("content://com.google")) {
					if (req.storage.downloadFile(req.context, req.handler, req.callback, req.path, req.sourceUri, fileSize, req.fileName, true)) {
						String resultPath = req.storage.localPath;
						if (resultPath != null && !resultPath.isEmpty()) {
							req.fileName = req.storage.localPath;
							try {
								ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
								ViewUtils.putString(this.getResultBundle(), "file_dest", req.fileName);
							} catch (Exception ex) {
							}
						}
						msgSent = true;
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_OK.getValue(), this.getResultBundle());
					} else {
						msgSent = true;
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
					}
					return;
				}

				try {
					// activeSession was cleared at the top, so this builds a new TlsStreamProxy; a
					// null session afterwards means the open failed, and -1011 selects STOP.
					resolveStreamSession(req.context, req.path);
					if (this.activeSession == null) {
						if (this.getCurrentErrorCode() == -1011) {
							msg = AppMessage.MSG_FILE_OPEN_DOWN_STOP.getValue();
						} else {
							msg = AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue();
						}
						return;
					}
				} catch (Exception ex) {
					return;
				}

				try {
					// file_name becomes the source path; the ready check below may replace it with
					// the storage's localPath.
					ViewUtils.putString(this.getResultBundle(), "file_name", req.sourceUri);
				} catch (Exception ex) {
				}

				msgSent = true;
				try {
					msg = AppMessage.MSG_FILE_OPEN_STREAM_DOWN_OK.getValue();
					setErrorCode(0);
					if (this.getCurrentStorage().ready) {
						try {
							ViewUtils.putString(this.getResultBundle(), "file_name", this.getCurrentStorage().localPath);
							ViewUtils.putString(this.getResultBundle(), "file_dest", this.getCurrentStorage().localPath);
							ViewUtils.putInt(this.getResultBundle(), "file_domain", 1);
						} catch (Exception ex) {
						}
					}

					// An empty localPath on either storage takes req.fileName, so the listener or
					// receiver gets a local path for the stream.
					if (this.getCurrentStorage().localPath.isEmpty()) {
						this.getCurrentStorage().localPath = req.fileName;
					}
					if (req.storage.localPath.isEmpty()) {
						req.storage.localPath = req.fileName;
					}

					TaskListener listener = req.callback;
					// The callback path sends no message; the session goes to the listener
					// directly.
					if (listener != null && listener.useCallbacks()) {
						req.callback.onStreamOpened(req.context, this.getCurrentStorage().localPath, this.activeSession);
					} else {
						ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
					}
				} catch (Exception ex) {
				}
			} finally {
				this.finishOpen();
				if (!msgSent) {
					try {
						ViewUtils.sendMessage(req.handler, msg, this.getResultBundle());
					} catch (Exception ex) {
					}
				}
				this.getTaskExecutor().release();
			}
		} catch (Exception ex) {
			try {
				setErrorCode(-1);
				try {
					ViewUtils.putString(this.getResultBundle(), "file_name", req.fileName);
				} catch (Exception ex2) {
				}
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_OPEN_DOWN_ERROR.getValue(), this.getResultBundle());
			} catch (Exception ex2) {
			}
		}
	}

	private static void notifyMoveError(AppCompatActivity ctx, int code, TaskListener listener) {
		MyApp.instance.showMessage(ctx, AppMessage.MSG_ERROR, code);
		listener.onMoveError(ctx, code);
	}

	/**
	 * Runs queued PREV_NEXT requests on the task executor, with false as the seventh lookup
	 * argument.
	 */
	private void executePrevNext(FileTaskManager.TaskRequest req) {
		try {
			if (req.context != null && req.handler != null) {
				String result = getCurrentStorage().findAdjacentFile(req.context, req.handler, req.callback, req.path, req.navPath, req.navToLast, false, req.forceRefresh);
				BookEntry bookEntry = BookEntry.parse(result);
				// A neighbour that does not parse or is hidden counts as none, which reports
				// ERROR_FIRST or ERROR_LAST.
				if (bookEntry == null || bookEntry.isHidden()) {
					result = "";
				}

				ViewUtils.putString(this.getResultBundle(), "file_name", result);
				if (result.isEmpty()) {
					if (!req.navToLast) {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_PREV_NEXT_ERROR_FIRST.getValue(),
								this.getResultBundle());
					} else {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_PREV_NEXT_ERROR_LAST.getValue(),
								this.getResultBundle());
					}
				} else {
					ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_PREV_NEXT_OK.getValue(), this.getResultBundle());
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void notifyMoveDone(TaskListener listener, AppCompatActivity ctx) {
		listener.onMoveDone(ctx);
	}

	/**
	 * createEntry on the current storage performs the rename from the old path to newName with
	 * newDisplayName. Success posts postRenameOk; failure posts postRenameError with -1006.
	 */
	private void executeRename(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1006);
			if (req == null || req.storage == null || req.context == null) {
				return;
			}

			if (req.handler == null) {
				return;
			}

			if (getCurrentStorage().createEntry(req.context, req.handler, req.callback, req.path, req.newName, req.newDisplayName)) {
				postRenameOk(req.storage, req.context, req.handler, req.callback);
				return;
			}

			postRenameError(req.context, req.handler, req.callback, -1006);
			return;
		} catch (Exception ex) {
		}

	}

	private static void notifyNewFolderError(AppCompatActivity ctx, int code, TaskListener listener) {
		MyApp.instance.showMessage(ctx, AppMessage.MSG_ERROR, code);
		listener.onNewFolderError(ctx, code);
	}

	/**
	 * Same loop as executeConfigCopy, reporting with the SYNC_COPY messages.
	 */
	private void executeSyncCopy(FileTaskManager.TaskRequest req) {
		try {
			setErrorCode(-1050);
			if (req == null || req.storage == null || req.context == null) {
				return;
			} else if (req.handler == null) {
				return;
			} else {
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_SYNC_COPY_START.getValue(), this.getResultBundle());
				Iterator var2 = req.syncSources.iterator();

				while (var2.hasNext()) {
					String sourcePath = (String) var2.next();
					BookEntry bookEntry = BookEntry.parse(sourcePath);
					if (bookEntry == null) {
						continue;
					}

					selectStorageForCopy(req.context, sourcePath, req.syncTarget);
					String title = StoragePaths.normalize(req.context, bookEntry.getFirstSegment());
					setErrorCode(-1050);
					if (copyFile(req.storage, req.context, req.handler, req.callback, title, req.syncTarget, title, bookEntry.isHidden(), false)) {
						continue;
					}

					if (this.getCurrentErrorCode() == -1051) {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_SYNC_COPY_STOP.getValue(), this.getResultBundle());
					} else {
						ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), this.getResultBundle());
					}

					return;
				}

				setErrorCode(0);
				ViewUtils.sendMessage(req.handler, AppMessage.MSG_FILE_SYNC_COPY_OK.getValue(), this.getResultBundle());
				return;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Parses each cached line into a BookEntry; lines that do not parse become null elements, so
	 * indexes match the raw list. No listing for the path gives null.
	 */
	public static List getFileItems(RemoteFileCache storage, Context ctx, String filePath) {
		List items = listStorageItems(storage, ctx, filePath);
		if (items == null)
			return null;

		List result = new ArrayList();
		for (String item : (List<String>) items) {
			result.add(BookEntry.parse(item));
		}
		return result;
	}

	private static void notifyNewFolderDone(TaskListener listener, AppCompatActivity ctx) {
		listener.onNewFolderDone(ctx);
	}

	/**
	 * Replaces the list in place with the first segments of its parsable entries, sorted like the
	 * file list. Lines that do not parse are dropped, so the list can shrink.
	 */
	private void sortPaths(List paths) {
		if (paths != null && !paths.isEmpty()) {
			try {
				List temp = new ArrayList();

				for (String filePath : (List<String>) paths) {
					BookEntry bookEntry = BookEntry.parse(filePath);
					if (bookEntry != null) {
						bookEntry.setMarked(true);
						temp.add(bookEntry);
					}
				}

				this.sortFileList(temp);
				paths.clear();
				Iterator var3 = temp.iterator();

				while (var3.hasNext()) {
					BookEntry bookEntry = (BookEntry) var3.next();
					if (bookEntry != null) {
						paths.add(bookEntry.getFirstSegment());
					}
				}
			} catch (Exception ex) {
			}

		}
	}

	private static void notifyRenameError(AppCompatActivity ctx, int code, TaskListener listener) {
		MyApp.instance.showMessage(ctx, AppMessage.MSG_ERROR, code);
		listener.onRenameError(ctx, code);
	}

	/**
	 * Sorts by name when the user's file sort is FontSource.NAME, otherwise in ItemViewHelper's
	 * other order.
	 */
	private void sortFileList(List fileList) {
		if (fileList != null && !fileList.isEmpty()) {
			ItemViewHelper.sortFileList(fileList, MyApp.instance.getFileSort() == FontSource.NAME);
		}
	}

	private static void notifyRenameDone(TaskListener listener, AppCompatActivity ctx) {
		listener.onRenameDone(ctx);
	}

	private void resetState() {
	}

	/**
	 * Copies one file or a whole directory to targetPath and returns success, leaving error code 0
	 * on success and -1050, -1051 or -1 on failure. The current storage changes during the copy
	 * and is set back to the source's storage before returning. The callers pass the entry's
	 * isHidden flag as isDirectory.
	 */
	private boolean copyFile(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String title, String targetPath, String sourcePath, boolean isDirectory, boolean replaceExisting) {
		String source = sourcePath;
		try {
			// RemoteFileCache.isCancelled gives -1051 and isAborted gives -1, both before any
			// work.
			retryCount = 0;
			if (RemoteFileCache.isCancelled()) {
				setErrorCode(-1051);
				return false;
			}

			if (RemoteFileCache.isAborted(ctx, storage)) {
				setErrorCode(-1);
				return false;
			}

			// A -1051 left by an earlier call also refuses the copy, but the code becomes -1050.
			if (this.getCurrentErrorCode() == -1051) {
				setErrorCode(-1050);
				return false;
			}

			setErrorCode(-1050);
		} catch (Exception ex) {
			selectStorageFor(ctx, source);
			setErrorCode(-1050);
			return false;
		}

		try {
			ViewUtils.putString(this.getResultBundle(), "file_name", sourcePath);
		} catch (Exception ex) {
		}

		String targetDir;
		String remoteSource;
		try {
			source = ViewUtils.withoutTrailingSlash(StoragePaths.normalize(ctx, sourcePath));
			targetDir = ViewUtils.withoutTrailingSlash(StoragePaths.normalize(ctx, targetPath));
			if (targetDir == null || targetDir.isEmpty()) {
				// An empty target means the current storage's root, not "/" as in moveFile.
				targetDir = getRootPath();
			}
			String sourceDir;
			if (!isDirectory) {
				sourceDir = ViewUtils.withoutTrailingSlash(ViewUtils.getParent(source));
			} else {
				sourceDir = source;
			}
			// Copying into the folder the source already lies in is refused: a file's parent, or a
			// directory itself, equal to the target (ignoring case) returns false with -1050.
			if (sourceDir.equalsIgnoreCase(targetDir)) {
				setErrorCode(-1050);
				return false;
			}
			remoteSource = StoragePaths.toRemotePath(ctx, source);
		} catch (Exception ex) {
			selectStorageFor(ctx, source);
			setErrorCode(-1050);
			return false;
		}

		if (!isDirectory) {
			try {
				boolean sourceRemote = StoragePaths.isRemote(ctx, source);
				boolean targetRemote = StoragePaths.isRemote(ctx, targetDir);
				if (sourceRemote && targetRemote) {
					// remote to remote: download to the local copy, then upload it
					String localPath = StoragePaths.toLocalPath(ctx, source);
					// The download uses the source's storage and the upload the target's, switched
					// with selectStorageFor between them, so the two sides may use different
					// protocols.
					if (StoragePaths.isRemote(ctx, source)) {
						setErrorCode(-1050);
						selectStorageFor(ctx, source);
						if (!downloadWith(getCurrentStorage(), ctx, handler, listener, title, source, -1L, localPath, false, replaceExisting)) {
							if (getCurrentErrorCode() == 0) {
								setErrorCode(-1050);
							}
							selectStorageFor(ctx, source);
							return false;
						}
					}
					setErrorCode(-1050);
					selectStorageFor(ctx, targetDir);
					if (!getCurrentStorage().uploadFile(ctx, handler, listener, StoragePaths.normalize(ctx, targetDir), localPath, -1L)) {
						if (getCurrentErrorCode() == 0) {
							setErrorCode(-1050);
						}
						selectStorageFor(ctx, source);
						return false;
					}
					// After the upload the target folder's listing is dropped and the cache key
					// moves from the local copy's path to targetDir plus the file name.
					String cacheTarget = ViewUtils.withTrailingSlash(StoragePaths.normalize(ctx, targetDir)) + ViewUtils.getName(localPath);
					String cacheSource = StoragePaths.normalize(ctx, localPath);
					invalidateCache(ctx, StoragePaths.normalize(ctx, targetDir));
					renameCacheKey(ctx, cacheSource, cacheTarget);
				} else if (sourceRemote && !targetRemote) {
					// Remote source, local target: a single download straight to the path in the
					// target folder, with no upload.
					setErrorCode(-1050);
					selectStorageFor(ctx, source);
					String localPath = StoragePaths.toLocalPath(ctx, source);
					String cacheTarget = ViewUtils.withTrailingSlash(StoragePaths.normalize(ctx, targetDir)) + ViewUtils.getName(localPath);
					String cacheSource = StoragePaths.normalize(ctx, localPath);
					try {
						if (!downloadWith(getCurrentStorage(), ctx, handler, listener, title, cacheSource, -1L, cacheTarget, false, replaceExisting)) {
							if (getCurrentErrorCode() == 0) {
								setErrorCode(-1050);
							}
							selectStorageFor(ctx, source);
							return false;
						}
					} catch (Exception ex) {
					}
					invalidateCache(ctx, StoragePaths.normalize(ctx, targetDir));
					renameCacheKey(ctx, cacheSource, cacheTarget);
				} else {
					// Local source, remote target: one upload of the normalized local path into
					// the target's remote path.
					setErrorCode(-1050);
					selectStorageFor(ctx, targetDir);
					String localPath = StoragePaths.toLocalPath(ctx, source);
					String cacheTarget = ViewUtils.withTrailingSlash(StoragePaths.normalize(ctx, targetDir)) + ViewUtils.getName(localPath);
					String cacheSource = StoragePaths.normalize(ctx, localPath);
					if (!getCurrentStorage().uploadFile(ctx, handler, listener, StoragePaths.toRemotePath(ctx, targetDir), cacheSource, -1L)) {
						if (getCurrentErrorCode() == 0) {
							setErrorCode(-1050);
						}
						selectStorageFor(ctx, source);
						return false;
					}
					invalidateCache(ctx, StoragePaths.normalize(ctx, targetDir));
					renameCacheKey(ctx, cacheSource, cacheTarget);
				}
				selectStorageFor(ctx, source);
				setErrorCode(0);
				return true;
			} catch (Exception ex) {
				selectStorageFor(ctx, source);
				setErrorCode(-1050);
				return false;
			}
		}

		// directories are copied entry by entry
		try {
			// Directory: its name is appended to targetDir and each listed entry is copied into
			// that path by recursion, with cancel and abort tested before each entry.
			String newTarget = ViewUtils.join(targetDir, ViewUtils.getName(ViewUtils.withoutTrailingSlash(source)));
			selectStorageForCopy(ctx, source, newTarget);
			// The source's remote path is listed with an empty filter; a null listing returns
			// false with the code still -1050.
			List items = listWith(storage, ctx, handler, listener, remoteSource, "");
			if (items == null) {
				return false;
			}
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				String item = (String) iterator.next();
				if (RemoteFileCache.isCancelled()) {
					setErrorCode(-1051);
					return false;
				}
				if (RemoteFileCache.isAborted(ctx, storage)) {
					setErrorCode(-1);
					return false;
				}
				BookEntry bookEntry = BookEntry.parse(item);
				if (bookEntry == null) {
					continue;
				}
				setErrorCode(-1050);
				if (!copyFile(storage, ctx, handler, listener, title, newTarget, bookEntry.getFirstSegment(), bookEntry.isHidden(), replaceExisting)) {
					if (getCurrentErrorCode() == 0) {
						setErrorCode(-1050);
					}
					selectStorageFor(ctx, source);
					return false;
				}
			}
			selectStorageFor(ctx, source);
			setErrorCode(0);
			return true;
		} catch (Exception ex) {
			selectStorageFor(ctx, source);
			setErrorCode(-1050);
			return false;
		}
	}

	/**
	 * Reads the storage's stored listing for the resolved path; a null storage or no listing gives
	 * null.
	 */
	public static List listStorageItems(RemoteFileCache storage, Context ctx, String filePath) {
		if (storage == null) {
			return null;
		}

		return storage.loadFileList(ctx, RemoteFileCache.resolvePath(ctx, filePath));
	}

	/**
	 * Handler callback on the main looper. CONNECT starts the storage's connect, PREPARE_OK its
	 * second connect step, and CONNECT_ERROR drops the head and reports MSG_CONNECT_ERROR.
	 * CONNECT_OK marks the storage connected, removes the head and schedules it. Returns true when
	 * the message was handled.
	 */
	private boolean handleMessage(Message msg) {
		try {
			Message m = new Message();
			m.copyFrom(msg);
			if (m.what == ScanAction.DEVICE_UPDATE.code()) {
				this.notifyDeviceUpdate(this.currentTask);
			}

			FileTaskManager.TaskRequest task;
			int i = 0;
			// At most 10 passes; each head of type NONE, which scheduleTask has already reset, is
			// removed before the next is read. Example: queue [NONE, NONE, LIST] takes three
			// passes, removes two entries and picks the LIST, which stays queued.
			while (true) {
				if (i >= 10 || pendingTasks.isEmpty()) {
					task = null;
					break;
				}
				if (!pendingTasks.isEmpty()) {
					task = (FileTaskManager.TaskRequest) pendingTasks.get(0);
					if (task.type != ScanAction.NONE) {
						this.currentTask = task;
						break;
					}

					pendingTasks.remove(0);
				}
				i++;
			}

			// An empty queue, or 10 passes without a live request, leaves the message unhandled.
			if (task == null)
				return false;

			if (m.what == ScanAction.DEVICE_UPDATE.code()) {
				this.notifyDeviceUpdate(task);
			}

			// A request without context or handler stays in the queue, and false is returned.
			if (task.context != null && task.handler != null && task.type != ScanAction.NONE) {
				ScanAction action = ScanAction.fromCode(m.what);
				if (action == ScanAction.CONNECT) {
					handleConnectDone(task);
					return true;
				}
				if (action == ScanAction.PREPARE_OK) {
					handlePrepareOk(task);
					return true;
				}
				// The failed request is removed before the error is reported, so the next message
				// looks at the request behind it.
				if (action == ScanAction.CONNECT_ERROR) {
					if (!this.pendingTasks.isEmpty()) {
						this.pendingTasks.remove(0);
					}

					handleConnectError(task);
					return false;
				}
				// connectState 1 lets later messages schedule requests without another CONNECT_OK.
				if (action == ScanAction.CONNECT_OK) {
					this.getCurrentStorage().connectState = 1;
					if (!this.pendingTasks.isEmpty()) {
						this.pendingTasks.remove(0);
					}

					this.scheduleTask(task);
					return true;
				}

				// Any other message schedules the head only when the storage counts as connected.
				// The head is not removed here; scheduleTask resets it to NONE, and the loop above
				// drops it on a later message.
				if (this.getCurrentStorage().connectState > 0) {
					this.scheduleTask(task);
				}

				return true;
			}

			return false;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Runs on the main executor from startUserProcess: selects the storage for the normalized path
	 * and queues USER_PROCESS.
	 */
	private void runUserProcess(AppCompatActivity ctx, String destPath, Handler handler, TaskListener listener) {
		String resolved = StoragePaths.normalize(ctx, destPath);
		selectStorageFor(ctx, resolved);
		enqueueUserProcess(getCurrentStorage(), ctx, handler, listener, resolved);
	}

	/**
	 * Sets -1010 before the storage call; a null storage or an exception returns false with -1010.
	 */
	private boolean downloadWith(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String title, String sourcePath, long fileSize, String targetPath, boolean forOpen, boolean replaceExisting) {
		try {
			setErrorCode(-1010);
			if (storage == null) {
				return false;
			}
			return storage.downloadWithOptions(ctx, handler, listener, title, sourcePath, fileSize, targetPath, forOpen, replaceExisting);
		} catch (Exception ex) {
			setErrorCode(-1010);
			return false;
		}
	}

	private boolean isReady() {
		return true;
	}

	/**
	 * Moves one file or directory into targetPath. A rename in place is tried first when the
	 * destination name is free and both paths share a remote host and port, lie under the #SD
	 * root, or lie under a non-empty #EXT_SD root. Otherwise, or when that rename fails, it copies
	 * with copyFile and then deletes the source.
	 */
	private boolean moveFile(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String title, String targetPath, String sourcePath, boolean isDirectory, boolean replaceExisting) {
		String source = sourcePath;
		String targetDir;
		try {
			String sdRoot = StoragePaths.resolveAlias(ctx, "#SD");
			String extSdRoot = StoragePaths.resolveAlias(ctx, "#EXT_SD");
			setErrorCode(-1040);
			try {
				ViewUtils.putString(this.getResultBundle(), "file_name", sourcePath);
			} catch (Exception ex) {
			}
			// MSG_FILE_MOVE with file_name tells the receiver which entry is being moved before
			// any check runs.
			ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_MOVE.getValue(), this.getResultBundle());
			source = ViewUtils.withoutTrailingSlash(StoragePaths.normalize(ctx, sourcePath));
			targetDir = ViewUtils.withoutTrailingSlash(StoragePaths.normalize(ctx, targetPath));
			if (targetDir == null || targetDir.isEmpty()) {
				// An empty target becomes "/", unlike copyFile, which uses the storage's root.
				targetDir = "/";
			}
			String sourceDir;
			if (!isDirectory) {
				sourceDir = ViewUtils.withoutTrailingSlash(ViewUtils.getParent(source));
			} else {
				sourceDir = source;
			}
			if (sourceDir.equalsIgnoreCase(targetDir)) {
				setErrorCode(-1040);
				return false;
			}

			// a plain rename works when both paths are on the same volume and the target is free
			boolean sameVolume;
			if (StoragePaths.isRemote(ctx, source) && StoragePaths.isRemote(ctx, targetDir)) {
				RemoteProfile sourceProfile = MyApp.instance.getDirEntry(ctx, source);
				RemoteProfile targetProfile = MyApp.instance.getDirEntry(ctx, targetDir);
				if (sourceProfile == null || targetProfile == null) {
					setErrorCode(-1040);
					return false;
				}
				if (sourceProfile.getHostWithPort().equals(targetProfile.getHostWithPort())) {
					String dest = ViewUtils.join(targetDir, ViewUtils.getName(source));
					if (!new File(dest).exists()) {
						sameVolume = true;
					} else {
						sameVolume = false;
					}
				} else {
					sameVolume = false;
				}
			} else if (source.startsWith(sdRoot) && targetDir.startsWith(sdRoot)) {
				String dest = ViewUtils.join(targetDir, ViewUtils.getName(source));
				sameVolume = !new File(dest).exists();
			} else if (extSdRoot.isEmpty() || !source.startsWith(extSdRoot) || !targetDir.startsWith(extSdRoot)) {
				sameVolume = false;
			} else {
				String dest = ViewUtils.join(targetDir, ViewUtils.getName(source));
				if (new File(dest).exists()) {
					sameVolume = false;
				} else {
					sameVolume = true;
				}
			}

			// A false sameVolume, or a false createEntry, falls through to the copy and delete
			// below.
			if (sameVolume) {
				selectStorageFor(ctx, source);
				String remoteDest = ViewUtils.withTrailingSlash(StoragePaths.toRemotePath(ctx, targetDir)) + ViewUtils.getName(source);
				// createEntry takes the title, the source's remote path and the remote
				// destination, the call executeRename also uses.
				if (storage.createEntry(ctx, handler, listener, title, StoragePaths.toRemotePath(ctx, source), remoteDest)) {
					String cacheTarget = ViewUtils.withTrailingSlash(StoragePaths.normalize(ctx, targetDir)) + ViewUtils.getName(source);
					// On success the cache key follows the entry, and both the target folder and
					// the source path as a folder are dropped from the listing cache.
					renameCacheKey(ctx, StoragePaths.normalize(ctx, source), cacheTarget);
					invalidateCache(ctx, targetDir);
					invalidateCache(ctx, ViewUtils.withTrailingSlash(source));
					setErrorCode(0);
					return true;
				}
			}
		} catch (Exception ex) {
			selectStorageFor(ctx, source);
			setErrorCode(-1040);
			return false;
		}

		// otherwise copy, then delete the source
		String entryPath;
		String[] paths;
		try {
			// Copy first; the source is deleted below through downloadMultiple, the call
			// executeFileDelete deletes with.
			if (!copyFile(storage, ctx, handler, listener, title, targetDir, source, isDirectory, replaceExisting)) {
				selectStorageFor(ctx, source);
				setErrorCode(-1040);
				return false;
			}
			selectStorageFor(ctx, source);
			BookEntry bookEntry = BookEntry.parse(source);
			if (bookEntry == null) {
				return false;
			}
			// The hidden flag is set from isDirectory before the entry is serialized for the
			// delete call.
			bookEntry.setHidden(isDirectory);
			paths = new String[1];
			entryPath = bookEntry.toString();
			paths[0] = entryPath;
		} catch (Exception ex) {
			selectStorageFor(ctx, source);
			setErrorCode(-1040);
			return false;
		}

		try {
			// Success needs a true result and error code 0; the storage's file names and counts
			// then go into the result bundle.
			if (storage.downloadMultiple(ctx, handler, listener, paths) && getCurrentErrorCode() == 0) {
				selectStorageFor(ctx, entryPath);
				try {
					ViewUtils.putList(this.getResultBundle(), "file_list", storage.getFileNames());
					ViewUtils.putInt(this.getResultBundle(), "file_count", storage.getFileCount());
					ViewUtils.putInt(this.getResultBundle(), "file_count_all", storage.getFileCountAll());
				} catch (Exception ex) {
				}
				invalidateCache(ctx, targetDir);
				invalidateCache(ctx, ViewUtils.withTrailingSlash(entryPath));
				setErrorCode(0);
				return true;
			}
			selectStorageFor(ctx, entryPath);
			return false;
		} catch (Exception ex) {
		}
		selectStorageFor(ctx, entryPath);
		setErrorCode(-1040);
		return false;
	}

	/**
	 * Starts background downloads of items, a list of local paths, beginning with targetPath, or
	 * the first item when targetPath is empty. Nothing starts when the path does not parse, the
	 * network check fails or the worker already serves that parent folder. A null or empty list
	 * stops any running prefetch.
	 */
	private void prefetchFiles(AppCompatActivity ctx, List items, String targetPath) {
		if (items != null && !items.isEmpty()) {
			if (targetPath == null || targetPath.isEmpty()) {
				targetPath = (String) items.get(0);
			}

			BookEntry bookEntry = BookEntry.parse(targetPath);
			if (bookEntry == null) {
				return;
			}

			if (!isFileEligible(ctx, targetPath)) {
				return;
			}

			try {
				String cacheTitle = StoragePaths.normalize(ctx, ViewUtils.getParent(bookEntry.getFirstSegment()));
				if (!currentPath.isEmpty() && currentPath.equalsIgnoreCase(cacheTitle)) {
					return;
				}

				stopPrefetch();
				currentPath = cacheTitle;
				cancelled = false;
				needsProxy = false;
				// The worker uses the current storage, or, for FTP, SFTP and WebDAV, a separate
				// instance from otherStorages.
				StorageType protocol = (this.pendingStorage = this.getCurrentStorage()).getProtocol();
				// FTP, SFTP and WebDAV get their own connection for prefetching
				if (protocol == StorageType.FTP) {
					needsProxy = true;
					pendingStorage = getStorageOf(StorageType.FTP);
				} else if (this.pendingStorage.getProtocol() == StorageType.SFTP) {
					needsProxy = true;
					pendingStorage = getStorageOf(StorageType.SFTP);
				} else if (this.pendingStorage.getProtocol() == StorageType.WEBDAV) {
					pendingStorage = getStorageOf(StorageType.WEBDAV);
				} else {
					this.pendingStorage.getProtocol();
				}

				// Position of targetPath in items by normalized first segment, ignoring case; -1
				// leaves the order as it is.
				String itemTitle = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
				int itemIndex = -1;
				if (!itemTitle.isEmpty()) {
					for (int i = 0; i < items.size(); ++i) {
						BookEntry itemEntry = BookEntry.parse((String) items.get(i));
						if (itemEntry != null && StoragePaths.normalize(ctx, itemEntry.getFirstSegment()).equalsIgnoreCase(itemTitle)) {
							itemIndex = i;
							break;
						}
					}
				}

				// the selected item and the ones after it go first
				if (itemIndex >= 0) {
					List tempList = new ArrayList();

					int i;
					// The tail from itemIndex is cut off into tempList and put back in front.
					// Example: [a, b, c, d] with itemIndex 2 becomes [c, d, a, b].
					for (i = items.size() - 1; i >= itemIndex && i >= 0; --i) {
						try {
							tempList.add(0, (String) items.get(i));
							items.remove(i);
						} catch (Exception ex) {
						}
					}

					for (i = tempList.size() - 1; i >= 0; --i) {
						try {
							items.add(0, (String) tempList.get(i));
						} catch (Exception ex) {
						}
					}
				}

				if (items.isEmpty()) {
					return;
				}

				// The worker reads items directly, so callers must not change the list after this
				// call.
				Thread thread = this.workerThread = new Thread(() -> {
					updateFileListItems(ctx, items);
				});
				cancelled = false;
				thread.start();
			} catch (Exception ex) {
			}
			return;
		}
		stopPrefetch();
	}

	public static boolean isTaskAllowed(AppCompatActivity ctx) {
		return true;
	}

	public static void resetProgress() {
	}

	/**
	 * Closes progress and dialogs, then reports either through the listener on the UI thread or
	 * with MSG_FILE_COPY_ERROR. The message carries the shared bundle, so errorCode reaches only
	 * the listener.
	 */
	private void postCopyError(AppCompatActivity ctx, Handler handler, TaskListener listener, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyCopyError(ctx, errorCode, listener);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else if (handler != null) {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_COPY_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Uses the same routing rules as selectStorageFor but returns the type without changing the
	 * current storage. A remote path without a stored profile is GDRIVE or DROPBOX by its content
	 * URI prefix, else NONE. Any profile type not matched below counts as FTP.
	 */
	public static StorageType detectStorageType(Context ctx, String path) {
		String resolved = StoragePaths.normalize(ctx, path);

		if (StoragePaths.isRemote(ctx, resolved)) {
			RemoteProfile profile = MyApp.instance.getDirEntry(ctx, resolved);
			if (profile == null) {
				if (isGoogleContentUri(resolved)) {
					return StorageType.GDRIVE;
				}
				if (isDropboxContentUri(resolved)) {
					return StorageType.DROPBOX;
				}
				return StorageType.NONE;
			}

			String profileName = profile.getHostWithPort();
			if (profile.getType() == StorageType.GDRIVE
					|| profileName.startsWith("google_drive#") && profileName.contains("@")
					|| profileName.startsWith("content://")) {
				return StorageType.GDRIVE;
			} else if (profile.getType() == StorageType.DROPBOX) {
				return StorageType.DROPBOX;
			} else if (profile.getType() == StorageType.SMB) {
				return StorageType.SMB;
			} else if (profile.getType() == StorageType.SFTP) {
				return StorageType.SFTP;
			} else if (profile.getType() == StorageType.WEBDAV) {
				return StorageType.WEBDAV;
			} else if (profile.getType() == StorageType.ONEDRIVE) {
				return StorageType.ONEDRIVE;
			} else {
				return StorageType.FTP;
			}
		}

		return StorageType.FILE;
	}

	private void postCopyOk(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyCopyDone(listener, ctx);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_COPY_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}

	}

	private void postDeleteError(AppCompatActivity ctx, Handler handler, TaskListener listener, String listPath, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyDeleteError(ctx, errorCode, listener);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else if (handler != null) {
				try {
					ViewUtils.putString(this.getResultBundle(), "file_list_path", listPath);
					ViewUtils.putInt(this.getResultBundle(), "error_code", errorCode);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The message branch sends the listed path with the storage's file names and counts; the
	 * callback branch gives the same to onDeleteDone.
	 */
	private void postDeleteOk(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener, String listPath) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyDeleteDone(listener, ctx, listPath, storage);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				ViewUtils.putString(this.getResultBundle(), "file_list_path", listPath);
				ViewUtils.putList(this.getResultBundle(), "file_list", storage.getFileNames());
				ViewUtils.putInt(this.getResultBundle(), "file_count", storage.getFileCount());
				ViewUtils.putInt(this.getResultBundle(), "file_count_all", storage.getFileCountAll());
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Builds its own bundle instead of the shared one, so only file_list_path (when non-empty) and
	 * error_code are sent. This method calls no listener method.
	 */
	private void postFileListError(AppCompatActivity ctx, Handler handler, TaskListener listener, String listPath, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (handler != null) {
				Bundle b = new Bundle();
				try {
					if (listPath != null && !listPath.isEmpty()) {
						ViewUtils.putString(b, "file_list_path", listPath);
					}
					ViewUtils.putInt(b, "error_code", errorCode);
				} catch (Exception ex) {
				}
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_ERROR.getValue(), b);
			}
		} catch (Exception ex) {
		}
	}

	private void finishOpen() {
	}

	/**
	 * The filter string is turned into a ListFilter through RemoteFileCache.parseFilter and
	 * ListFilter.fromMode before the storage lists path; a null storage gives null.
	 */
	private List listWith(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String filter) {
		if (storage == null) {
			return null;
		}
		return storage.listFolder(ctx, handler, listener, path, ListFilter.fromMode(RemoteFileCache.parseFilter(filter)));
	}

	/**
	 * Delivers a listing; nothing is queued here. The folder path comes from path or, when that is
	 * empty, from the entries.
	 */
	private void enqueueFileList(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener, String path, List items) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			String listPath = resolveFileListPath(path, items);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyListDone(listener, ctx, listPath, items);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				Bundle bundle = new Bundle();
				if (listPath != null && !listPath.isEmpty()) {
					bundle.putString("file_list_path", listPath);
				}
				// items must be an ArrayList here; another List type makes the cast throw, and the
				// catch drops the delivery.
				bundle.putStringArrayList("file_list", (ArrayList) items);
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_OK.getValue(), bundle);
			}
		} catch (Exception ex) {
		}
	}

	private void postMoveError(AppCompatActivity ctx, Handler handler, TaskListener listener, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyMoveError(ctx, errorCode, listener);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else if (handler != null) {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_MOVE_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	private void postMoveOk(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyMoveDone(listener, ctx);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_MOVE_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	public static void cleanup() {
	}

	private void postNewFolderError(AppCompatActivity ctx, Handler handler, TaskListener listener, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyNewFolderError(ctx, errorCode, listener);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else if (handler != null) {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_NEW_FOLDER_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * FILE and Dropbox storages connect here on the main looper; the others connect on
	 * callbackExecutor.
	 */
	private void handleConnectDone(FileTaskManager.TaskRequest req) {
		if (req == null)
			return;
		try {
			if (req.storage.getProtocol() == StorageType.FILE) {
				req.storage.connectWithCallback(req.context, req.handler, req.callback);
				return;
			}
			if (req.storage.getProtocol() == StorageType.DROPBOX) {
				req.storage.connectWithCallback(req.context, req.handler, req.callback);
				return;
			}

			callbackExecutor.execute(() -> runOnUiConnect(req));
		} catch (Exception ex) {
		}
	}

	private void postNewFolderOk(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyNewFolderDone(listener, ctx);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_NEW_FOLDER_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends MSG_CONNECT_ERROR with the shared bundle; handleMessage has already removed the
	 * request.
	 */
	private void handleConnectError(FileTaskManager.TaskRequest req) {
		if (req == null || req.handler == null)
			return;
		ViewUtils.sendMessage(req.handler, AppMessage.MSG_CONNECT_ERROR.getValue(), getResultBundle());
	}

	private void postRenameError(AppCompatActivity ctx, Handler handler, TaskListener listener, int errorCode) {
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyRenameError(ctx, errorCode, listener);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else if (handler != null) {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_RENAME_ERROR.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends MSG_DEVICE_UPDATE to the request's handler, or posts it to the app's main handler when
	 * there is no request or handler.
	 */
	private void notifyDeviceUpdate(FileTaskManager.TaskRequest req) {
		if (req != null && req.handler != null) {
			ViewUtils.sendMessage(req.handler, AppMessage.MSG_DEVICE_UPDATE.getValue(), getResultBundle());
			return;
		}

		MyApp.instance.postToMainHandlerNow(AppMessage.MSG_DEVICE_UPDATE.getValue(), new String[0]);
	}

	private void postRenameOk(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener) {
		try {
			setErrorCode(0);
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
			if (ctx != null && listener != null && listener.useCallbacks()) {
				Runnable r = () -> {
					notifyRenameDone(listener, ctx);
				};
				ThreadUtils.runOnUi(ctx, r);
			} else {
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_RENAME_OK.getValue(), this.getResultBundle());
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Hands a request to the task executor. The queued object is copied and the original reset to
	 * NONE, so the copy runs while the queue entry becomes a placeholder that handleMessage later
	 * removes. The TimerTask dispatches on the copy's type; USER_PROCESS only posts
	 * MSG_CONNECT_OK.
	 */
	private void scheduleTask(FileTaskManager.TaskRequest req) {
		if (req != null && req.handler != null) {
			try {
				FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest(req);
				req.reset();
				ensureHandler();
				TaskKind kind = getTaskKind(task.type);
				getTaskExecutor().schedule(kind, new TimerTask() {
					@Override
					public void run() {
						try {
							ScanAction type = task.type;
							if (type == ScanAction.LIST) {
								executeList(task);
							} else if (type == ScanAction.OPEN) {
								executeOpenDown(task);
							} else if (type == ScanAction.OPEN_STREAM) {
								executeOpenStream(task);
							} else if (type == ScanAction.OPEN_TWOPAGE) {
								executeOpenDown(task);
							} else if (type == ScanAction.DOWN) {
								executeFileDown(task);
							} else if (type == ScanAction.COPY) {
								executeFileCopy(task);
							} else if (type == ScanAction.CONFIG_COPY) {
								executeConfigCopy(task);
							} else if (type == ScanAction.SYNC_COPY) {
								executeSyncCopy(task);
							} else if (type == ScanAction.MOVE) {
								executeFileMove(task);
							} else if (type == ScanAction.DELETE) {
								executeFileDelete(task);
							} else if (type == ScanAction.RENAME) {
								executeRename(task);
							} else if (type == ScanAction.NEW_FOLDER) {
								executeNewFolder(task);
							} else if (type == ScanAction.PREV_NEXT) {
								executePrevNext(task);
							} else if (type == ScanAction.USER_PROCESS) {
								ViewUtils.postMessage(task.handler, AppMessage.MSG_CONNECT_OK.getValue());
							}
						} catch (Exception ex) {
						} finally {
							getTaskExecutor().release();
						}
					}
				});
				getTaskExecutor().release();
			} catch (Exception ex) {
			}
		}
	}

	private void markStep(int videoCode) {

	}

	/**
	 * Second connect step after PREPARE_OK, split like handleConnectDone: FILE and Dropbox run
	 * connect2 here and the others run it on callbackExecutor.
	 */
	private void handlePrepareOk(FileTaskManager.TaskRequest req) {

		if (req == null || req.handler == null)
			return;
		try {
			if (req.storage.getProtocol() == StorageType.FILE) {
				req.storage.connect2(req.context, req.handler, req.callback);
				return;
			}

			if (req.storage.getProtocol() == StorageType.DROPBOX) {
				req.storage.connect2(req.context, req.handler, req.callback);
				return;
			}

			if (req.storage.getProtocol() != StorageType.ONEDRIVE) {
				req.storage.getProtocol();
			}

			callbackExecutor.execute(() -> runOnUiPrepare(req));
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns filePath unchanged when it is non-empty or items is null. Otherwise the parent of
	 * the first parsable entry's first segment is used, one level higher for an entry whose
	 * isVisible is true, with a trailing slash. An empty parent moves on to the next entry, and no
	 * usable entry returns filePath as given.
	 */
	public static String resolveFileListPath(String filePath, List items) {
		try {
			if (!(filePath != null && !filePath.isEmpty()) && items != null) {
				for (String itemPath : (List<String>) items) {
					BookEntry entry = BookEntry.parse(itemPath);
					if (entry != null) {
						String tempPath = ViewUtils.withoutTrailingSlash(ViewUtils.getParent(ViewUtils.withoutTrailingSlash(entry.getFirstSegment())));
						if (entry.isVisible()) {
							tempPath = ViewUtils.withoutTrailingSlash(ViewUtils.getParent(ViewUtils.withoutTrailingSlash(tempPath)));
						}
						if (!tempPath.isEmpty()) {
							filePath = ViewUtils.withTrailingSlash(tempPath);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return filePath;
	}

	/**
	 * The handler is created once. Storages added to storages later get it when getStorage calls
	 * this again.
	 */
	private void ensureHandler() {
		if (this.messageHandler == null) {
			this.messageHandler = new Handler(Looper.getMainLooper(), msg -> {
				return this.handleMessage(msg);
			});
		}

		// Reattaching on each call covers storages created since the last call.
		Iterator var1 = storages.iterator();

		while (var1.hasNext()) {
			RemoteFileCache s = (RemoteFileCache) var1.next();
			try {
				s.setHandler(messageHandler);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Queues CONFIG_COPY; like the other copies it sends CONNECT first, even for local storage.
	 */
	private void enqueueConfigCopy(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String targetDir, List sourcePaths) {
		if (storage != null && ctx != null) {
			ensureHandler();
			if (!isTaskAllowed(ctx))
				return;

			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.CONFIG_COPY;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.syncTarget = targetDir;
			task.syncSources = sourcePaths;
			enqueueTask(task);
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
		}
	}

	private void enqueueFileCopy(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String targetDir, List sourcePaths) {
		if (storage != null && ctx != null) {
			ensureHandler();
			if (!isTaskAllowed(ctx))
				return;

			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.COPY;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.syncTarget = targetDir;
			task.syncSources = sourcePaths;
			enqueueTask(task);
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
		}
	}

	/**
	 * Queues DELETE; FILE storage is scheduled at once and remote storages connect first.
	 */
	private void enqueueFileDelete(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, List deletePaths) {
		if (storage != null && ctx != null) {
			ensureHandler();
			if (!isTaskAllowed(ctx)) {
				return;
			}
			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.DELETE;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.deletePaths = deletePaths;
			enqueueTask(task);
			if (storage.getProtocol() == StorageType.FILE) {
				messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
			} else {
				messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
			}
		}
	}

	/**
	 * Queues MOVE with targetDir and sourceList; it sends CONNECT first in every case.
	 */
	private void enqueueFileMove(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String targetDir, List sourcePaths) {
		if (storage != null && ctx != null) {
			ensureHandler();
			if (!isTaskAllowed(ctx))
				return;

			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.MOVE;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.targetDir = targetDir;
			task.sourceList = sourcePaths;
			enqueueTask(task);
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
		}
	}

	/**
	 * Maps request types to the kinds enqueueTask prunes by: CONFIG_COPY, SYNC_COPY, OPEN,
	 * OPEN_STREAM, OPEN_TWOPAGE and PREV_NEXT are OPEN, LIST is LIST, and the rest are OTHER.
	 */
	private TaskKind getTaskKind(ScanAction type) {
		if (type != ScanAction.CONFIG_COPY && type != ScanAction.SYNC_COPY && type != ScanAction.OPEN && type != ScanAction.OPEN_STREAM
				&& type != ScanAction.OPEN_TWOPAGE && type != ScanAction.PREV_NEXT) {
			if (type == ScanAction.LIST) {
				return TaskKind.LIST;
			}
			return TaskKind.OTHER;
		}
		return TaskKind.OPEN;
	}

	/**
	 * Queues NEW_FOLDER with folderName as both newName and newDisplayName.
	 */
	private void enqueueNewFolder(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String sourcePath, String folderName) {
		ensureHandler();
		if (!isTaskAllowed(ctx))
			return;

		storage.setHandler(messageHandler);
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.NEW_FOLDER;
		task.storage = storage;
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		task.path = sourcePath;
		task.newName = folderName;
		task.newDisplayName = folderName;
		enqueueTask(task);
		if (storage.getProtocol() == StorageType.FILE)
			messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
		else
			messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
	}

	/**
	 * Like findItemIndex, but over BookEntry objects already parsed; null elements are skipped.
	 */
	public static int findEntryIndex(Context ctx, List entries, String filePath) {
		if (entries != null && !entries.isEmpty()) {
			String normPath = RemoteFileCache.resolvePath(ctx, filePath);
			for (int i = 0; i < entries.size(); i++) {
				BookEntry e = (BookEntry) entries.get(i);
				if (e != null && e.getFirstSegment().equalsIgnoreCase(normPath)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Queues OPEN, or OPEN_STREAM when the normalized first segment of sourceUri is remote and an
	 * archive TlsStreamProxy supports. filePath goes to path, fileName to the local target, and
	 * sourceUri to the source.
	 */
	private void enqueueOpen(RemoteFileCache storage, AppCompatActivity ctx, Handler handler,
			TaskListener listener, String sourceUri, long fileSize, String fileName, String filePath, boolean openStream) {
		if (storage != null && ctx != null) {
			BookEntry bookEntry = BookEntry.parse(sourceUri);
			if (bookEntry != null) {
				String title = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
				// This test does not look at TlsStreamProxy.isEnabled.
				if (StoragePaths.isRemote(ctx, title) && TlsStreamProxy.isSupportedArchive(ctx, title)) {
					enqueueOpenStream(storage, ctx, handler, listener, sourceUri, fileSize, fileName, filePath, openStream);
					return;
				}
			}
			ensureHandler();
			storage.setHandler(messageHandler);
			FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
			task.type = ScanAction.OPEN;
			task.storage = storage;
			task.context = ctx;
			task.handler = handler;
			task.callback = listener;
			task.path = filePath;
			task.sourceUri = sourceUri;
			task.fileName = fileName;
			task.fileSize = fileSize;
			task.openStream = openStream;
			enqueueTask(task);
			if (storage.getProtocol() == StorageType.FILE) {
				messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
			} else {
				messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
			}
		}
	}

	/**
	 * Lists a folder with the default filter.
	 */
	public void openFolder(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, boolean refresh) {
		openFolderWithFilter(ctx, handler, listener, path, ListFilter.getDefault(), refresh);
	}

	/**
	 * Entry point for moving: resets state, empties the path cache, picks the storage of the first
	 * source, checks the network and queues MOVE. Network failures report -900, -901 or -1042
	 * through postMoveError; an empty source list returns without a message.
	 */
	public void moveFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, List sourcePaths) {
		if (ctx == null) {
			ctx = ContextHolder.getActivity();
		}
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (ctx == null) {
			return;
		}
		try {
			ErrorLogger.reset();
			setBusy(false);
			getCurrentStorage().clearEntries();
			clearCache();
			ViewUtils.putInt(getResultBundle(), "file_count_all", 0);
			ViewUtils.putInt(getResultBundle(), "file_count", 0);
			setErrorCode(-1040);
			if (sourcePaths == null || sourcePaths.isEmpty()) {
				return;
			}
			selectStorageFor(ctx, (String) sourcePaths.get(0));
			if (!isTaskAllowed(ctx)) {
				return;
			}
			NetworkState netState = checkDownloadNetwork(ctx, (String) sourcePaths.get(0));
			if (netState == NetworkState.ERROR_INTERNET) {
				postMoveError(ctx, handler, listener, -900);
				return;
			}
			if (netState == NetworkState.ERROR_WIFI) {
				setErrorCode(-901);
				postMoveError(ctx, handler, listener, -901);
				return;
			}
			if (netState == NetworkState.ERROR_DOWN) {
				setErrorCode(-1042);
				postMoveError(ctx, handler, listener, -1042);
				return;
			}
			enqueueFileMove(getCurrentStorage(), ctx, handler, listener, targetDir, sourcePaths);
		} catch (Exception ex) {
			setErrorCode(-1040);
			postMoveError(ctx, handler, listener, -1040);
		}
	}

	/**
	 * Selects the storage of path and queues NEW_FOLDER; an exception reports the current error
	 * code.
	 */
	public void createFolder(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String folderName) {
		if (ctx == null) {
			ctx = ContextHolder.getActivity();
		}
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (ctx == null) {
			return;
		}
		try {
			ErrorLogger.reset();
			selectStorageFor(ctx, path);
			enqueueNewFolder(getCurrentStorage(), ctx, handler, listener, path, folderName);
		} catch (Exception ex) {
			postNewFolderError(ctx, handler, listener, getCurrentErrorCode());
		}
	}

	/**
	 * Opens a file: records the open mode, parses the normalized path and starts the background
	 * open with the normalized title, the local copy path and the size. An unparsable path returns
	 * without a message.
	 */
	public void openFile(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, FileKind mode, boolean restart) {
		try {
			ViewUtils.putInt(getResultBundle(), "file_open_mode", mode.getCode());
		} catch (Exception ex) {
		}
		try {
			String resolved = StoragePaths.normalize(ctx, path);
			BookEntry bookEntry = BookEntry.parse(resolved);
			if (bookEntry == null) {
				return;
			}
			String title = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
			String localPath = StoragePaths.toLocalPath(ctx, bookEntry.getFirstSegment());
			long size = bookEntry.getUncompressedSize();
			// A size of 0 or less is passed as -1.
			startOpenDownload(ctx, handler, listener, title, size <= 0L ? -1L : size, localPath, resolved, restart);
		} catch (Exception ex) {
			setErrorCode(-5);
		}
	}

	/**
	 * Tells the current storage to change to the normalized path without choosing a storage;
	 * setCurrentFolder selects first and then calls this.
	 */
	public void setCurrentPath(AppCompatActivity ctx, String path) {
		getCurrentStorage().changeDirectory(ctx, StoragePaths.normalize(ctx, path));
	}

	/**
	 * Makes the storage for path current: local paths take the local storage, remote paths the
	 * storage of their stored profile.
	 */
	public void selectStorageFor(AppCompatActivity ctx, String path) {
		String resolved = StoragePaths.normalize(ctx, path);
		if (StoragePaths.isRemote(ctx, resolved)) {
			RemoteProfile profile = MyApp.instance.getDirEntry(ctx, resolved);
			// Without a profile, a content URI prefix selects Google Drive or Dropbox; any other
			// remote path keeps the current storage.
			if (profile == null) {
				if (isGoogleContentUri(resolved)) {
					setCurrentStorage(getGdriveStorage());
				} else if (isDropboxContentUri(resolved)) {
					setCurrentStorage(getDropboxStorage());
				}
				return;
			}
			selectStorageForProfile(ctx, profile);
		} else {
			selectLocalStorage(ctx);
		}
	}

	public void moveToSibling(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, boolean toLast, boolean forceRefresh) {
		openPrevNext(ctx, handler, listener, path, ListFilter.getDefault(), toLast, forceRefresh);
	}

	public void renameFile(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String newName, String displayName) {
		if (ctx == null) {
			ctx = ContextHolder.getActivity();
		}
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (ctx == null) {
			return;
		}
		try {
			ErrorLogger.reset();
			// The storage is chosen from newName, not from path; an exception reports IntHolder's
			// value as the error.
			selectStorageFor(ctx, newName);
			enqueueRename(getCurrentStorage(), ctx, handler, listener, path, newName, displayName);
		} catch (Exception ex) {
			postRenameError(ctx, handler, listener, IntHolder.getValue());
		}
	}

	/**
	 * A remote side decides the storage, the source first; if getCurrentStorage still gives null,
	 * the source decides again.
	 */
	public void selectStorageForCopy(AppCompatActivity ctx, String sourcePath, String targetPath) {
		String source = StoragePaths.normalize(ctx, sourcePath);
		String target = StoragePaths.normalize(ctx, targetPath);
		if (StoragePaths.isRemote(ctx, source)) {
			selectStorageFor(ctx, source);
		} else if (StoragePaths.isRemote(ctx, target)) {
			selectStorageFor(ctx, target);
		} else {
			selectStorageFor(ctx, source);
		}
		if (getCurrentStorage() == null) {
			selectStorageFor(ctx, source);
		}
	}

	/**
	 * Lists on the calling thread, the path queued LIST requests take. It delivers through
	 * enqueueFileList and returns true, or reports an error and returns false.
	 */
	public boolean loadFileList(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String path, String filter, boolean refresh) {
		try {
			AppMessage okMsg = AppMessage.MSG_FILE_LIST_OK;
			markStep(okMsg.getValue());
			setErrorCode(-1005);
			if (storage != null && ctx != null) {
				List items;
				try {
					isReady();
					items = listWith(storage, ctx, handler, listener, path, filter);
				} finally {
					resetState();
				}
				// An empty folder is a list, not null; only a null listing posts
				// MSG_FILE_LIST_ERROR, through postMessage with an empty array instead of the
				// bundle.
				if (items == null) {
					int msg = AppMessage.MSG_FILE_LIST_ERROR.getValue();
					setErrorCode(-1005);
					ViewUtils.postMessage(handler, msg, new String[0]);
					return false;
				}
				setErrorCode(0);
				enqueueFileList(storage, ctx, handler, listener, path, items);
				return true;
			}
		} catch (Exception ex) {
		}
		setErrorCode(-1005);
		postFileListError(ctx, handler, listener, path, -1005);
		return false;
	}

	/**
	 * Entry point for a sync copy: checks the network against the sync settings, resets counters,
	 * picks the storage from the first source and the target, and queues SYNC_COPY. Each failure
	 * sends MSG_ERROR or MSG_FILE_SYNC_COPY_ERROR with error_code.
	 */
	public void syncCopy(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, List sourcePaths) {
		AppCompatActivity activity = ctx == null ? ContextHolder.getActivity() : ctx;
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (activity == null) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", -1050);
			ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
			return;
		}
		try {
			boolean offline = !ViewUtils.isNetworkAvailable(activity);
			// The ternary binds last. Online with the sync Wi-Fi setting off, or with Wi-Fi
			// connected, yields offline (false) and continues. Offline yields true. Online with
			// the setting on but no Wi-Fi also yields true. True sends SYNC_COPY_ERROR with -1050.
			if (offline || !MyApp.instance.isSyncWifi() || ViewUtils.isWifiConnected(activity) ? offline : true) {
				setErrorCode(-1050);
				ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), getResultBundle());
				return;
			}
		} catch (Exception ex) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), getResultBundle());
		}
		try {
			ErrorLogger.reset();
			setBusy(false);
			getCurrentStorage().clearEntries();
			ViewUtils.putInt(getResultBundle(), "file_count_all", 0);
			ViewUtils.putInt(getResultBundle(), "file_count", 0);
			setErrorCode(-1050);
			if (sourcePaths == null || sourcePaths.isEmpty()) {
				ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
				return;
			}
			selectStorageForCopy(activity, (String) sourcePaths.get(0), targetDir);
			if (!isTaskAllowed(activity)) {
				ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
				return;
			}
			// A remote first source also needs internet on the selected storage; otherwise -900 is
			// sent.
			if (StoragePaths.isRemote(activity, (String) sourcePaths.get(0)) && !RemoteFileCache.hasInternet(activity, getCurrentStorage())) {
				ViewUtils.putInt(getResultBundle(), "error_code", -900);
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), getResultBundle());
				return;
			}
			enqueueSyncCopy(getCurrentStorage(), activity, handler, listener, targetDir, sourcePaths);
		} catch (Exception ex) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), getResultBundle());
		}
	}

	/**
	 * When leaving another protocol, the old storage runs isSupported through checkCurrentStorage
	 * before the local storage becomes current.
	 */
	public void selectLocalStorage(AppCompatActivity ctx) {
		if (getCurrentStorage().getProtocol() != getLocalFileStorage().getProtocol()) {
			checkCurrentStorage(ctx);
		}
		setCurrentStorage(getLocalFileStorage());
	}

	public void syncCopyFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, String... sourcePaths) {
		try {
			syncCopy(ctx, handler, listener, targetDir, new ArrayList<>(Arrays.asList(sourcePaths)));
		} catch (Exception ex) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_SYNC_COPY_ERROR.getValue(), getResultBundle());
		}
	}

	public void refreshStorage(Context ctx) {
		getCurrentStorage().markInitialized(ctx);
	}

	public String getStatusText() {
		return getCurrentStorage().getDisplayPath();
	}

	public void resetStop() {
		RemoteFileCache.resetFlags();
	}

	public long getProgress() {
		return getCurrentStorage().getBytesRead();
	}

	/**
	 * Passes the flag to RemoteFileCache.setCancelled; every caller in this class passes false
	 * before starting work.
	 */
	public void setBusy(boolean busy) {
		RemoteFileCache.setCancelled(busy);
	}

	public long getTotal() {
		return getCurrentStorage().getFileSize();
	}

	/**
	 * Picks the storage for a profile by the rules detectStorageType uses. SMB, SFTP, WebDAV and
	 * FTP also get a helper instance from otherStorages, which runs isSupported and takes the
	 * profile. When the protocol changes, the old storage runs isSupported first. Returns this so
	 * calls can chain.
	 */
	public FileTaskManager selectStorageForProfile(AppCompatActivity ctx, RemoteProfile profile) {
		if (profile == null) {
			return this;
		}
		String address = profile.getHostWithPort();
		RemoteFileCache helper = null;
		RemoteFileCache storage;
		if (profile.getType() != StorageType.GDRIVE && (!address.startsWith("google_drive#") || !address.contains("@"))
				&& !address.startsWith("content://")) {
			if (profile.getType() == StorageType.DROPBOX) {
				storage = getDropboxStorage();
			} else if (profile.getType() == StorageType.SMB) {
				storage = getSmbStorage();
				helper = getStorageOf(StorageType.SMB);
			} else if (profile.getType() == StorageType.SFTP) {
				storage = getSftpStorage();
				helper = getStorageOf(StorageType.SFTP);
			} else if (profile.getType() == StorageType.WEBDAV) {
				storage = getWebDavStorage();
				helper = getStorageOf(StorageType.WEBDAV);
			} else if (profile.getType() == StorageType.ONEDRIVE) {
				storage = getOneDriveStorage();
			} else {
				storage = getFtpStorage();
				helper = getStorageOf(StorageType.FTP);
			}
		} else {
			storage = getGdriveStorage();
		}
		if (storage != null) {
			RemoteFileCache current = this.currentStorage;
			if (current != null && current.getProtocol() != storage.getProtocol()) {
				checkCurrentStorage(ctx);
			}
			// The profile is applied before and after setCurrentStorage, which runs cancelBusy and
			// resetBusy in between.
			storage.applySource(profile);
			setCurrentStorage(storage);
			storage.applySource(profile);
			if (helper != null) {
				try {
					helper.isSupported(ctx);
					helper.applySource(profile);
				} catch (Exception ex) {
				}
			}
		}
		return this;
	}

	public Bundle getResultBundle() {
		return resultBundle;
	}

	/**
	 * Error codes go through RemoteFileCache.setStatus for the current storage; every operation in
	 * this class reads and writes this one code.
	 */
	public void setErrorCode(int code) {
		setStorageErrorCode(getCurrentStorage(), code);
	}

	public List getCurrentFileItems(Context ctx, String path) {
		return getFileItems(getCurrentStorage(), ctx, path);
	}

	public void setStorageErrorCode(RemoteFileCache storage, int code) {
		RemoteFileCache.setStatus(storage, code);
	}

	public boolean checkCurrentStorage(Context ctx) {
		return checkStorage(ctx, getCurrentStorage());
	}

	public List getRawCachedItems(RemoteFileCache storage, Context ctx, String path) {
		if (storage == null) {
			return null;
		}
		return storage.loadFileList(ctx, path);
	}

	/**
	 * Runs isSupported on storage; a null storage gives false.
	 */
	public boolean checkStorage(Context ctx, RemoteFileCache storage) {
		if (storage == null) {
			return false;
		}
		return storage.isSupported(ctx);
	}

	public List getCachedItems(Context ctx, String path) {
		return listStorageItems(getCurrentStorage(), ctx, path);
	}

	/**
	 * Cancels work waiting on the main executor and queues runUserProcess there; true only means
	 * it was queued.
	 */
	public boolean startUserProcess(AppCompatActivity ctx, Handler handler, TaskListener listener, String path) {
		try {
			ErrorLogger.reset();
			setErrorCode(-1005);
			getMainExecutor().cancel();
			Runnable runnable = () -> runUserProcess(ctx, path, handler, listener);
			getMainExecutor().execute(runnable);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean downloadFileAt(AppCompatActivity ctx, Handler handler, TaskListener listener, String title, String sourcePath,
			long fileSize, String targetPath, boolean forOpen, boolean replaceExisting) {
		return downloadWith(getCurrentStorage(), ctx, handler, listener, title, sourcePath, fileSize, targetPath, forOpen, replaceExisting);
	}

	public String getBasePath() {
		return getBasePathFor(false);
	}

	public String getBasePathFor(boolean flag) {
		return getCurrentStorage().getSource().getBasePath();
	}

	/**
	 * Falls back to, and stores, the local storage while nothing is selected.
	 */
	public RemoteFileCache getCurrentStorage() {
		if (this.currentStorage == null) {
			this.currentStorage = getLocalFileStorage();
		}

		return this.currentStorage;
	}

	public boolean onActivityResult(AppCompatActivity ctx, int requestCode, int resultCode, Intent data) {
		try {
			RemoteFileCache storage = getCurrentStorage();
			if (storage == null) {
				return false;
			}
			return storage.onActivityResult(ctx, requestCode, resultCode, data);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns the first storage of the given protocol in list, creating and appending one when
	 * none exists. Before creating, entries that are null or report NONE are removed, and the
	 * non-null ones are disconnected. An unknown type, or any exception, returns null without
	 * adding anything.
	 */
	public RemoteFileCache findOrCreateStorage(List list, StorageType type) {
		try {
			for (RemoteFileCache storage : (List<RemoteFileCache>) list) {
				if (storage.getProtocol() == type) {
					return storage;
				}
			}
			// drop entries that lost their protocol
			for (int i = list.size() - 1; i >= 0; i--) {
				try {
					RemoteFileCache storage = (RemoteFileCache) list.get(i);
					if (storage == null || storage.getProtocol() == StorageType.NONE) {
						list.remove(i);
						if (storage != null) {
							storage.disconnect(null);
						}
					}
				} catch (Exception ex) {
				}
			}
			RemoteFileCache storage;
			switch (type) {
				case FILE:
					storage = new FileStorage(this);
					break;
				case FTP:
					storage = new FtpStorage(this);
					break;
				case SFTP:
					storage = new SftpStorage(this);
					break;
				case SMB:
					storage = new SmbFileProvider(this);
					break;
				case GDRIVE:
					storage = new GoogleDriveStorage(this);
					break;
				case DROPBOX:
					storage = new DropboxStorage(this);
					break;
				case ONEDRIVE:
					storage = new OneDriveStorage(this);
					break;
				case WEBDAV:
					storage = new WebDavStorage(this);
					break;
				default:
					storage = null;
					break;
			}
			if (storage != null) {
				list.add(storage);
			}
			return storage;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Lookup in the main list; ensureHandler afterwards gives a newly created storage the message
	 * handler.
	 */
	public RemoteFileCache getStorage(StorageType type) {
		RemoteFileCache storage = findOrCreateStorage(storages, type);
		try {
			ensureHandler();
		} catch (Exception ex) {
		}
		return storage;
	}

	public boolean onResume(AppCompatActivity ctx) {
		try {
			RemoteFileCache storage = getCurrentStorage();
			if (storage == null) {
				return false;
			}
			return storage.requiresLogin(ctx);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Builds the local paths to prefetch around path, or null. Only remote paths with an eligible
	 * network qualify, and without force the NetworkDownMode must not be NONE. Hidden entries are
	 * dropped; with skipExisting, so are other entries already on disk, while the current file is
	 * kept even when present.
	 */
	public List collectPrefetchList(AppCompatActivity ctx, String path, boolean force, boolean skipExisting) {
		if (!isFileEligible(ctx, path)) {
			return null;
		}
		NetworkDownMode mode = MyApp.instance.getNetworkDownMode();
		if (!force && mode == NetworkDownMode.NONE) {
			return null;
		}
		try {
			if (!StoragePaths.isRemote(ctx, path)) {
				return null;
			}
			BookEntry bookEntry = BookEntry.parse(path);
			if (bookEntry == null) {
				return null;
			}
			String title = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
			String parentPath = StoragePaths.normalize(ctx, ViewUtils.getParent(bookEntry.getFirstSegment()));
			// The parent folder's listing comes from the cache, then a fresh listing without
			// handler, then the cache again.
			String remotePath = getCurrentStorage().resolveRemotePath(ctx, parentPath);
			List list = getRawCachedItems(getCurrentStorage(), ctx, remotePath);
			if (list == null) {
				list = listFiles(ctx, null, new TaskListener(), remotePath);
				if (list == null) {
					list = getRawCachedItems(getCurrentStorage(), ctx, remotePath);
				}
			}
			if (list != null && !list.isEmpty()) {
				List entries = new ArrayList<>();
				for (int i = 0; i < list.size(); i++) {
					BookEntry item = BookEntry.parse((String) list.get(i));
					if (item != null && !item.isHidden()) {
						if (StoragePaths.normalize(ctx, item.getFirstSegment()).equalsIgnoreCase(title)) {
							entries.add(item);
						} else {
							String localPath = StoragePaths.toLocalPath(ctx, item.getFirstSegment());
							// Other entries get their first segment normalized before being kept.
							if (!skipExisting || !new File(localPath).exists()) {
								item.setSegment(0, StoragePaths.normalize(ctx, item.getFirstSegment()));
								entries.add(item);
							}
						}
					}
				}
				if (!entries.isEmpty()) {
					List result = new ArrayList<>();
					sortFileList(entries);
					// NEXT_FILE keeps the current entry, the one after it and the images right
					// after that, at most 6 in all. Example: 10 entries with the current at index
					// 3 keep 3 and 4, then 5 to 8 while they are images; after 8 the list holds 6
					// and the loop stops. A current entry at the end stays alone.
					if (mode == NetworkDownMode.NEXT_FILE) {
						// keep the current file, the next one and the images that follow it
						int index = findEntryIndex(ctx, entries, title);
						if (index < 0) {
							return null;
						}
						List next = new ArrayList<>();
						next.add((BookEntry) entries.get(index));
						int size = entries.size();
						int i = index + 2;
						if (size >= i) {
							index++;
							next.add((BookEntry) entries.get(index));
							int count = entries.size();
							for (; i < count && FileType.typeOf(((BookEntry) entries.get(i)).getFirstSegment()) == FileType.IMAGE; i++) {
								next.add((BookEntry) entries.get(i));
								if (next.size() > 5) {
									break;
								}
							}
						}
						entries.clear();
						entries.addAll(next);
					}
					// The result holds one local path per kept entry, in sorted order.
					for (int i = 0; i < entries.size(); i++) {
						result.add(StoragePaths.toLocalPath(ctx, ((BookEntry) entries.get(i)).getFirstSegment()));
					}
					return result;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Read-only counterpart of selectStorageFor: returns the storage path lies on without changing
	 * the current one. A remote path without profile or known content prefix gives the local
	 * storage.
	 */
	public RemoteFileCache getStorageFor(Context ctx, String path) {
		RemoteFileCache storage = getLocalFileStorage();
		String resolved = StoragePaths.normalize(ctx, path);
		RemoteFileCache result;
		if (StoragePaths.isRemote(ctx, resolved)) {
			RemoteProfile profile = MyApp.instance.getDirEntry(ctx, resolved);
			if (profile == null) {
				if (isGoogleContentUri(resolved)) {
					storage = getGdriveStorage();
				} else if (isDropboxContentUri(resolved)) {
					storage = getDropboxStorage();
				}
				return storage;
			}
			String address = profile.getHostWithPort();
			result = profile.getType() != StorageType.GDRIVE && (!address.startsWith("google_drive#") || !address.contains("@"))
					&& !address.startsWith("content://")
					? profile.getType() == StorageType.DROPBOX ? getDropboxStorage()
					: profile.getType() == StorageType.SMB ? getSmbStorage()
					: profile.getType() == StorageType.SFTP ? getSftpStorage()
					: profile.getType() == StorageType.WEBDAV ? getWebDavStorage()
					: profile.getType() == StorageType.ONEDRIVE ? getOneDriveStorage() : getFtpStorage()
					: getGdriveStorage();
		} else {
			result = getLocalFileStorage();
		}
		return result;
	}

	public void prefetch(AppCompatActivity ctx, String path) {
		startPrefetch(ctx, path, false);
	}

	/**
	 * Appends task to the queue. A new OPEN-kind request first removes every queued OPEN and LIST
	 * request, a new LIST removes queued LISTs, and other kinds remove nothing. Example: queue
	 * [LIST, COPY, OPEN] plus a new OPEN leaves [COPY, new OPEN].
	 */
	public void enqueueTask(FileTaskManager.TaskRequest task) {
		try {
			if (!pendingTasks.isEmpty()) {
				// a new open or list request replaces the queued ones of the same kind
				TaskKind kind = getTaskKind(task.type);
				if (kind == TaskKind.OPEN || kind == TaskKind.LIST) {
					for (int i = pendingTasks.size() - 1; i >= 0; i--) {
						TaskKind queuedKind = getTaskKind(((FileTaskManager.TaskRequest) pendingTasks.get(i)).type);
						if (kind == TaskKind.OPEN) {
							if (queuedKind == TaskKind.OPEN || queuedKind == TaskKind.LIST) {
								pendingTasks.remove(i);
							}
						} else if (queuedKind == TaskKind.LIST) {
							pendingTasks.remove(i);
						}
					}
				}
			}
		} catch (Exception ex) {
			// If pruning throws, the whole queue is cleared before the new task is added.
			pendingTasks.clear();
		}
		pendingTasks.add(task);
	}

	public DropboxStorage getDropboxStorage() {
		return (DropboxStorage) getStorage(StorageType.DROPBOX);
	}

	/**
	 * Builds the prefetch list for path and starts the worker, or stops any running prefetch when
	 * there is nothing to fetch.
	 */
	public void startPrefetch(AppCompatActivity ctx, String path, boolean force) {
		if (BookEntry.parse(path) == null) {
			return;
		}
		List list = buildPrefetchList(ctx, path, force);
		if (list != null && !list.isEmpty()) {
			prefetchFiles(ctx, list, path);
			return;
		}
		stopPrefetch();
	}

	/**
	 * Moves the cache entry of oldPath to newPath; paths that do not parse change nothing.
	 */
	public void renameCacheKey(AppCompatActivity ctx, String oldPath, String newPath) {
		BookEntry oldEntry = BookEntry.parse(oldPath);
		if (oldEntry == null) {
			return;
		}
		BookEntry newEntry = BookEntry.parse(newPath);
		if (newEntry == null) {
			return;
		}
		String oldKey = ViewUtils.withoutTrailingSlash(oldEntry.getFirstSegment());
		String newKey = ViewUtils.withoutTrailingSlash(newEntry.getFirstSegment());
		// Keys are normalized and have no trailing slash.
		cache.renameKey(StoragePaths.normalize(ctx, oldKey), StoragePaths.normalize(ctx, newKey));
		// The same pair is recorded in FileOps' rename table as absolute paths.
		app.viewer.FileOps.getInstance().getRenameTable().put(StoragePaths.toAbsolutePath(ctx, oldKey), StoragePaths.toAbsolutePath(ctx, newKey));
	}

	/**
	 * Cast of the FILE entry; the explicit create covers a null from getStorage.
	 */
	public FileStorage getLocalFileStorage() {
		try {
			FileStorage storage = (FileStorage) getStorage(StorageType.FILE);
			if (storage == null) {
				storage = new FileStorage(this);
				storages.add(storage);
			}
			return storage;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Cancels work waiting on the main executor and every task on the task executor.
	 */
	public void cancelTasks() {
		getMainExecutor().cancel();
		getTaskExecutor().cancelAll();
	}

	public FtpStorage getFtpStorage() {
		return (FtpStorage) getStorage(StorageType.FTP);
	}

	/**
	 * The worker tests cancelled and pendingStorage before each item, so after this it stops at
	 * the next item at the latest.
	 */
	public void stopPrefetch() {
		cancelled = true;
		currentPath = "";

		try {
			Thread t = this.workerThread;
			if (t != null) {
				this.workerThread = null;
				t.interrupt();
			}
		} catch (Exception ex) {
		}

		pendingStorage = null;
	}

	/**
	 * Cancels the secondary executor and shuts the task executor down; the main executor is left
	 * to cancelTasks and destroy.
	 */
	public void shutdownTasks() {
		getSecondaryExecutor().cancel();
		getTaskExecutor().shutdown();
	}

	public GoogleDriveStorage getGdriveStorage() {
		return (GoogleDriveStorage) getStorage(StorageType.GDRIVE);
	}

	public void refreshGoogleAccount(AppCompatActivity ctx) {
		if (ctx == null) {
			return;
		}

		try {
			this.getGdriveStorage().refreshAccount(ctx);
		} catch (Exception ex) {
		}

	}

	public OneDriveStorage getOneDriveStorage() {
		return (OneDriveStorage) getStorage(StorageType.ONEDRIVE);
	}

	public void resetStorages() {
		RemoteFileCache.resetFlags();
	}

	/**
	 * Network check for downloads, copies and moves. While a sync window is open, and for the sync
	 * database file, internet is required and the sync Wi-Fi setting gives ERROR_WIFI with -1012.
	 * For other remote paths, the Wi-Fi-only listing setting gives ERROR_WIFI with -901 and the
	 * Wi-Fi-down setting ERROR_DOWN with -1012. Local or unparsable paths, and any exception, give
	 * OK.
	 */
	public NetworkState checkDownloadNetwork(AppCompatActivity ctx, String path) {
		try {
			if (MyApp.instance.isSyncEnabled()) {
				long until = SyncManager.syncUntil;
				// A syncUntil of 0, or a time already past, skips this block.
				if (until > 0L && until >= System.currentTimeMillis()) {
					if (!RemoteFileCache.hasInternet(ctx, getCurrentStorage())) {
						return NetworkState.ERROR_INTERNET;
					}
					if (MyApp.instance.isSyncWifi() && !ViewUtils.isWifiConnected(ctx)) {
						setErrorCode(-1012);
						return NetworkState.ERROR_WIFI;
					}
					return NetworkState.OK;
				}
			}
			BookEntry bookEntry = BookEntry.parse(path);
			if (bookEntry == null) {
				return NetworkState.OK;
			}
			if (ViewUtils.getName(bookEntry.getFirstSegment()).toLowerCase().equalsIgnoreCase("ezview_sync.db")) {
				if (!RemoteFileCache.hasInternet(ctx, getCurrentStorage())) {
					return NetworkState.ERROR_INTERNET;
				}
				if (MyApp.instance.isSyncWifi() && !ViewUtils.isWifiConnected(ctx)) {
					setErrorCode(-1012);
					return NetworkState.ERROR_WIFI;
				}
				return NetworkState.OK;
			}
			if (StoragePaths.isRemote(ctx, path)) {
				if (!RemoteFileCache.hasInternet(ctx, getCurrentStorage())) {
					return NetworkState.ERROR_INTERNET;
				}
				if (MyApp.instance.isWifyListEnabled() && !ViewUtils.isWifiConnected(ctx)) {
					setErrorCode(-901);
					return NetworkState.ERROR_WIFI;
				}
				if (MyApp.instance.isNetworkWifiDown() && !ViewUtils.isWifiConnected(ctx)) {
					setErrorCode(-1012);
					return NetworkState.ERROR_DOWN;
				}
			}
			return NetworkState.OK;
		} catch (Exception ex) {
			return NetworkState.OK;
		}
	}

	public SftpStorage getSftpStorage() {
		return (SftpStorage) getStorage(StorageType.SFTP);
	}

	/**
	 * Network check for listings. In a sync window only internet counts; for remote paths,
	 * internet and the Wi-Fi-only listing setting (-901) count. It returns only OK, ERROR_INTERNET
	 * or ERROR_WIFI.
	 */
	public NetworkState checkNetwork(AppCompatActivity ctx, String path) {
		try {
			if (MyApp.instance.isSyncEnabled()) {
				long until = SyncManager.syncUntil;
				if (until > 0L && until >= System.currentTimeMillis()) {
					if (!RemoteFileCache.hasInternet(ctx, getCurrentStorage())) {
						return NetworkState.ERROR_INTERNET;
					}
					return NetworkState.OK;
				}
			}
			if (BookEntry.parse(path) == null) {
				return NetworkState.OK;
			}
			if (StoragePaths.isRemote(ctx, path)) {
				if (!RemoteFileCache.hasInternet(ctx, getCurrentStorage())) {
					return NetworkState.ERROR_INTERNET;
				}
				if (MyApp.instance.isWifyListEnabled() && !ViewUtils.isWifiConnected(ctx)) {
					setErrorCode(-901);
					return NetworkState.ERROR_WIFI;
				}
			}
			return NetworkState.OK;
		} catch (Exception ex) {
			return NetworkState.OK;
		}
	}

	public SmbFileProvider getSmbStorage() {
		return (SmbFileProvider) getStorage(StorageType.SMB);
	}

	/**
	 * True only for OK. ERROR_WIFI sets -901 and ERROR_DOWN sets -1012, replacing the code
	 * checkDownloadNetwork set.
	 */
	public boolean isFileEligible(AppCompatActivity ctx, String path) {
		NetworkState netState = checkDownloadNetwork(ctx, path);
		if (netState == NetworkState.ERROR_INTERNET) {
			return false;
		}
		if (netState == NetworkState.ERROR_WIFI) {
			setErrorCode(-901);
			return false;
		}
		if (netState == NetworkState.ERROR_DOWN) {
			setErrorCode(-1012);
			return false;
		}
		return true;
	}

	public void clearTasks() {
		pendingTasks.clear();
	}

	public WebDavStorage getWebDavStorage() {
		return (WebDavStorage) getStorage(StorageType.WEBDAV);
	}

	/**
	 * Calls stop on each main storage and ignores failures; resumeAll calls clearStopped on the
	 * same list.
	 */
	public void pauseAll() {
		try {
			for (RemoteFileCache storage : (List<RemoteFileCache>) storages) {
				try {
					storage.stop();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Lookup in the helper list; ensureHandler does not attach the handler to these storages.
	 */
	public RemoteFileCache getStorageOf(StorageType type) {
		return findOrCreateStorage(otherStorages, type);
	}

	public void resumeAll() {
		try {
			for (RemoteFileCache storage : (List<RemoteFileCache>) storages) {
				try {
					storage.clearStopped();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Lists path on the current storage with the default filter; collectPrefetchList calls it
	 * without a handler.
	 */
	public List listFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, String path) {
		return listWith(getCurrentStorage(), ctx, handler, listener, path, ListFilter.getDefault());
	}

	public void clearCache() {
		cache.clear();
	}

	public KeyValueStore getCache() {
		return cache;
	}

	/**
	 * Cancels both executors and each main storage's tasks, then disconnects each main storage;
	 * storages in otherStorages are left as they are.
	 */
	public void destroy() {
		try {
			getMainExecutor().cancel();
			getSecondaryExecutor().cancel();
			for (RemoteFileCache storage : (List<RemoteFileCache>) storages) {
				try {
					storage.cancelTasks();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
		cleanup();
		try {
			for (RemoteFileCache storage : (List<RemoteFileCache>) storages) {
				try {
					storage.disconnect(null);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	public TlsStreamProxy getStream() {
		return null;
	}

	/**
	 * Reopens the existing session on the storage of path, or builds a new one; an exception
	 * returns null and leaves activeSession as it was.
	 */
	public TlsStreamProxy resolveStreamSession(Context ctx, String path) {
		try {
			TlsStreamProxy session = this.activeSession;
			if (session != null) {
				session.open(getStorageFor(ctx, path), path);
			} else {
				this.activeSession = new TlsStreamProxy(getStorageFor(ctx, path), path);
			}
			return this.activeSession;
		} catch (Exception ex) {
			return null;
		}
	}

	public int getCurrentErrorCode() {
		return getErrorCode(getCurrentStorage());
	}

	/**
	 * Returns IntHolder's value for any non-null storage, so the argument only decides between
	 * that value and 0.
	 */
	public int getErrorCode(RemoteFileCache storage) {
		if (storage == null) {
			return 0;
		}
		return IntHolder.getValue();
	}

	public TlsStreamProxy getStreamFor(AppCompatActivity ctx) {
		return null;
	}

	public String getCurrentBasePath() {
		return getCurrentStorage().getSource().getBasePath();
	}

	/**
	 * Entry point for copying configuration files. It runs the syncCopy steps without the opening
	 * network test, then queues CONFIG_COPY.
	 */
	public void copyConfig(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, List sourcePaths) {
		AppCompatActivity activity = ctx == null ? ContextHolder.getActivity() : ctx;
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (activity == null) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", -1050);
			ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
			return;
		}
		try {
			ErrorLogger.reset();
			setBusy(false);
			getCurrentStorage().clearEntries();
			ViewUtils.putInt(getResultBundle(), "file_count_all", 0);
			ViewUtils.putInt(getResultBundle(), "file_count", 0);
			setErrorCode(-1050);
			if (sourcePaths == null || sourcePaths.isEmpty()) {
				ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
				return;
			}
			selectStorageForCopy(activity, (String) sourcePaths.get(0), targetDir);
			if (!isTaskAllowed(activity)) {
				ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
				ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
				return;
			}
			if (StoragePaths.isRemote(activity, (String) sourcePaths.get(0)) && !RemoteFileCache.hasInternet(activity, getCurrentStorage())) {
				ViewUtils.putInt(getResultBundle(), "error_code", -900);
				ViewUtils.sendMessage(handler, AppMessage.MSG_CONFIG_COPY_ERROR.getValue(), getResultBundle());
				return;
			}
			enqueueConfigCopy(getCurrentStorage(), activity, handler, listener, targetDir, sourcePaths);
		} catch (Exception ex) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(handler, AppMessage.MSG_CONFIG_COPY_ERROR.getValue(), getResultBundle());
		}
	}

	/**
	 * Turns the prefetch candidates into the final list. With a download limit above 0 and a
	 * non-empty path, the current file is rotated to the front, the list is cut to the limit and
	 * files already on disk are removed. Otherwise collectPrefetchList has already left those
	 * files out. The result goes through sortPaths, or is null when empty.
	 */
	public List buildPrefetchList(AppCompatActivity ctx, String path, boolean force) {
		try {
			int limit = MyApp.instance.getDownLimit().getDownloadCount();
			boolean skipExisting;
			// A limit of 0 or less, or an empty path, sets skipExisting, which skips the cut
			// below.
			if (limit <= 0) {
				skipExisting = true;
			} else {
				skipExisting = false;
			}
			if (path == null || path.isEmpty()) {
				skipExisting = true;
			}
			List list = collectPrefetchList(ctx, path, force, skipExisting);
			if (list != null && !list.isEmpty()) {
				if (!skipExisting) {
					BookEntry bookEntry = BookEntry.parse(path);
					if (bookEntry != null) {
						String title = StoragePaths.normalize(ctx, bookEntry.getFirstSegment());
						int itemIndex = -1;
						if (!title.isEmpty()) {
							for (int i = 0; i < list.size(); i++) {
								BookEntry itemEntry = BookEntry.parse((String) list.get(i));
								if (itemEntry != null && StoragePaths.normalize(ctx, itemEntry.getFirstSegment()).equalsIgnoreCase(title)) {
									itemIndex = i;
									break;
								}
							}
						}
						if (itemIndex >= 0) {
							List tempList = new ArrayList<>();
							// Same rotation as in prefetchFiles: [a, b, c, d] with the current at
							// index 2 becomes [c, d, a, b].
							for (int i = list.size() - 1; i >= itemIndex && i >= 0; i--) {
								try {
									tempList.add(0, (String) list.get(i));
									list.remove(i);
								} catch (Exception ex) {
								}
							}
							for (int i = tempList.size() - 1; i >= 0; i--) {
								try {
									list.add(0, (String) tempList.get(i));
								} catch (Exception ex) {
								}
							}
						}
						// keep at most the configured number of entries
						if (!list.isEmpty()) {
							// Removes from the end while the index is above limit, so limit + 1
							// entries remain. Example: 10 entries with limit 3 remove indexes 9
							// down to 4, leaving 4.
							int i = list.size() - 1;
							while (true) {
								try {
									if (i < 0 || i <= limit || list.size() <= limit) {
										break;
									}
									list.remove(i);
								} catch (Exception ex) {
								}
								i--;
							}
						}
						// Files already on disk are removed after the cut, so fewer than limit + 1
						// may remain.
						if (!list.isEmpty()) {
							for (int i = list.size() - 1; i >= 0; i--) {
								try {
									if (new File((String) list.get(i)).exists()) {
										list.remove(i);
									}
								} catch (Exception ex) {
								}
							}
						}
					}
				}
				if (list.isEmpty()) {
					return null;
				}
				// sortPaths reorders the list by the file sort, so the rotation above does not
				// carry into the result.
				sortPaths(list);
				return list;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public void copyConfigFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, String... sourcePaths) {
		try {
			copyConfig(ctx, handler, listener, targetDir, new ArrayList<>(Arrays.asList(sourcePaths)));
		} catch (Exception ex) {
			setErrorCode(-1050);
			ViewUtils.putInt(getResultBundle(), "error_code", getCurrentErrorCode());
			ViewUtils.sendMessage(handler, AppMessage.MSG_CONFIG_COPY_ERROR.getValue(), getResultBundle());
		}
	}

	public String getRootPath() {
		return getCurrentStorage().getRootPath();
	}

	/**
	 * Drops the cached listing of path on the storage path lies on, which need not be the current
	 * one; failures are ignored.
	 */
	public void invalidateCache(Context ctx, String path) {
		try {
			RemoteFileCache storage = getStorageFor(ctx, path);
			if (storage == null) {
				return;
			}
			storage.forgetEntry(ctx, path);
		} catch (Exception ex) {
		}
	}

	public TimedExecutor getTaskExecutor() {
		return taskExecutor;
	}

	/**
	 * Entry point for copying: resets counters, picks the storage of the first source, checks the
	 * network (-900, -901, -1052) and queues COPY. A null activity sends MSG_ERROR with -1050, and
	 * an empty source list posts -1050.
	 */
	public void copyFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, List sourcePaths) {
		if (ctx == null) {
			ctx = ContextHolder.getActivity();
		}
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (ctx == null) {
			setErrorCode(-1050);
			try {
				ViewUtils.putInt(getResultBundle(), "error_code", -1050);
			} catch (Exception ex) {
			}
			ViewUtils.sendMessage(handler, AppMessage.MSG_ERROR.getValue(), getResultBundle());
			return;
		}
		try {
			ErrorLogger.reset();
			setBusy(false);
			getCurrentStorage().clearEntries();
			try {
				ViewUtils.putInt(getResultBundle(), "file_count_all", 0);
				ViewUtils.putInt(getResultBundle(), "file_count", 0);
			} catch (Exception ex) {
			}
			setErrorCode(-1050);
			if (sourcePaths == null || sourcePaths.isEmpty()) {
				postCopyError(ctx, handler, listener, -1050);
				return;
			}
			selectStorageFor(ctx, (String) sourcePaths.get(0));
			if (!isTaskAllowed(ctx)) {
				postCopyError(ctx, handler, listener, IntHolder.getValue());
				return;
			}
			NetworkState netState = checkDownloadNetwork(ctx, (String) sourcePaths.get(0));
			if (netState == NetworkState.ERROR_INTERNET) {
				postCopyError(ctx, handler, listener, -900);
				return;
			}
			if (netState == NetworkState.ERROR_WIFI) {
				setErrorCode(-901);
				postCopyError(ctx, handler, listener, -901);
				return;
			}
			if (netState == NetworkState.ERROR_DOWN) {
				setErrorCode(-1052);
				postCopyError(ctx, handler, listener, -1052);
				return;
			}
			enqueueFileCopy(getCurrentStorage(), ctx, handler, listener, targetDir, sourcePaths);
		} catch (Exception ex) {
			setErrorCode(-1050);
			postCopyError(ctx, handler, listener, -1050);
		}
	}

	public BackgroundTask getMainExecutor() {
		return mainExecutor;
	}

	/**
	 * Queues a LIST request for listPath with filter as listTitle. FILE storage is scheduled at
	 * once through CONNECT_OK; the others connect first.
	 */
	public void openFileWithStorage(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String listPath, String filter, boolean refresh) {
		if (storage != null && ctx != null) {
			try {
				// A refresh also removes listPath from ShuffleCache.
				if (refresh) {
					ShuffleCache.remove(listPath);
				}
				ensureHandler();
				storage.setHandler(messageHandler);
				FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
				task.type = ScanAction.LIST;
				task.storage = storage;
				task.context = ctx;
				task.handler = handler;
				task.callback = listener;
				task.listPath = listPath;
				task.listTitle = filter;
				task.refresh = refresh;
				enqueueTask(task);

				if (storage.getProtocol() == StorageType.FILE)
					messageHandler.sendEmptyMessage(ScanAction.CONNECT_OK.code());
				else
					messageHandler.sendEmptyMessage(ScanAction.CONNECT.code());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Entry point for deleting: resets counters, picks the storage of the first path, checks the
	 * listing network and queues DELETE.
	 */
	public void deleteFiles(AppCompatActivity ctx, Handler handler, TaskListener listener, List paths) {
		if (ctx == null) {
			ctx = ContextHolder.getActivity();
		}
		if (handler == null) {
			handler = MyApp.instance.getMainHandler();
		}
		if (ctx == null) {
			return;
		}
		try {
			ErrorLogger.reset();
			setBusy(false);
			getCurrentStorage().clearEntries();
			ViewUtils.putInt(getResultBundle(), "file_count_all", 0);
			ViewUtils.putInt(getResultBundle(), "file_count", 0);
			setErrorCode(-1030);
			if (paths != null && !paths.isEmpty()) {
				selectStorageFor(ctx, (String) paths.get(0));
				if (!isTaskAllowed(ctx)) {
					return;
				}
				String firstPath = (String) paths.get(0);
				// Network failures are reported as list errors (-900, -901) through
				// postFileListError, not as delete errors.
				NetworkState netState = checkNetwork(ctx, firstPath);
				if (netState == NetworkState.ERROR_INTERNET) {
					postFileListError(ctx, handler, listener, firstPath, -900);
					return;
				}
				if (netState != NetworkState.ERROR_WIFI && netState != NetworkState.ERROR_DOWN) {
					enqueueFileDelete(getCurrentStorage(), ctx, handler, listener, paths);
					return;
				}
				setErrorCode(-901);
				postFileListError(ctx, handler, listener, firstPath, -901);
			}
			return;
		} catch (Exception ex) {
			postDeleteError(ctx, handler, listener, "", getCurrentErrorCode());
		}
	}

	public BackgroundTask getSecondaryExecutor() {
		return secondaryExecutor;
	}

	public void deletePaths(AppCompatActivity ctx, Handler handler, TaskListener listener, String... paths) {
		try {
			deleteFiles(ctx, handler, listener, new ArrayList<>(Arrays.asList(paths)));
		} catch (Exception ex) {
			postDeleteError(ctx, handler, listener, "", getCurrentErrorCode());
		}
	}

	/**
	 * Selects the storage for the normalized path and starts prepareOpen; the listing arrives
	 * later through the handler or listener.
	 */
	public void openFolderWithFilter(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String filter, boolean refresh) {
		String resolved = StoragePaths.normalize(ctx, path);
		selectStorageFor(ctx, resolved);
		prepareOpen(getCurrentStorage(), ctx, handler, listener, resolved, filter, refresh);
	}

	// The list state the storages report into after a listing: the result bundle (its
	// "file_list_path"), the error code, and the path just listed.

	public Bundle getPreferences() {
		// Returns the shared result bundle, as getPrefs, getListKey, getResult and getLastData do.
		return getResultBundle();
	}

	public Bundle getPrefs() {
		return getResultBundle();
	}

	public Bundle getListKey() {
		return getResultBundle();
	}

	public void setState(int code) {
		// Sets the shared error code, as setStatus, setListPosition and setOpenState do.
		setErrorCode(code);
	}

	public void setStatus(int code) {
		setErrorCode(code);
	}

	public void setListPosition(int code) {
		setErrorCode(code);
	}

	/** The folder the current storage lists now. */
	public String getCurrentPath() {
		return getCurrentStorage().getDisplayPath();
	}

	public String getLastListPath() {
		// Same display path that getCurrentPath, getListPath, getLastResult and getStatusText
		// return.
		return getCurrentPath();
	}

	public String getListPath() {
		return getCurrentPath();
	}

	public String getLastResult() {
		return getCurrentPath();
	}

	public boolean reloadList(RemoteFileCache storage, AppCompatActivity ctx, Handler handler, TaskListener listener,
			String path, String filter, boolean refresh) {
		return loadFileList(storage, ctx, handler, listener, path, filter, refresh);
	}

	/** Lets go of the current storage before another one is selected. */
	public boolean releaseStorage(Context ctx) {
		// The result is the current storage's isSupported answer, through checkCurrentStorage.
		return checkCurrentStorage(ctx);
	}

	public FileTaskManager selectStorage(AppCompatActivity ctx, RemoteProfile profile) {
		return selectStorageForProfile(ctx, profile);
	}

	public void resetStorage(AppCompatActivity ctx, String path) {
		// Changes the current storage's directory without choosing a storage.
		setCurrentPath(ctx, path);
	}

	// Further names the screens use for the calls above.

	public Bundle getResult() {
		return getResultBundle();
	}

	public Bundle getLastData() {
		return getResultBundle();
	}

	public int getErrorCode() {
		return getCurrentErrorCode();
	}

	public void setOpenState(int code) {
		setErrorCode(code);
	}

	/** The open stream session, if a file is being read straight from its storage. */
	public TlsStreamProxy getSession() {
		// executeOpenStream replaces this on each stream open; getStreamProxy returns the same
		// field.
		return activeSession;
	}

	public TlsStreamProxy getStreamProxy() {
		return activeSession;
	}

	public FileTaskManager connect(AppCompatActivity ctx, RemoteProfile profile) {
		return selectStorageForProfile(ctx, profile);
	}

	public boolean init(Context ctx) {
		// Runs the same check as releaseStorage.
		return releaseStorage(ctx);
	}

	public boolean checkStorage(Context ctx) {
		return checkCurrentStorage(ctx);
	}

	public RemoteFileCache findStorage(Context ctx, String path) {
		return getStorageFor(ctx, path);
	}

	public void resetStorage(AppCompatActivity ctx) {
		resetStorages();
	}

	public void openFileFromPath(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, FileKind mode, boolean restart) {
		openFile(ctx, handler, listener, path, mode, restart);
	}

	public void openDocument(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, FileKind mode, boolean restart) {
		openFile(ctx, handler, listener, path, mode, restart);
	}

	public void tryLoadDirectory(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, boolean refresh) {
		openFolder(ctx, handler, listener, path, refresh);
	}

	public void loadFileList(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String filter, boolean refresh) {
		openFolderWithFilter(ctx, handler, listener, path, filter, refresh);
	}

	public void loadEntries(AppCompatActivity ctx, Handler handler, TaskListener listener, String path, String filter, boolean refresh) {
		openFolderWithFilter(ctx, handler, listener, path, filter, refresh);
	}

	/** The folder a list is about to show: the storage it lies on becomes current and takes it. */
	public void setCurrentFolder(AppCompatActivity ctx, String path) {
		// The selection comes first, so changeDirectory reaches the storage the path lies on.
		selectStorageFor(ctx, path);
		setCurrentPath(ctx, path);
	}

	public void setDirectory(AppCompatActivity ctx, String path) {
		setCurrentPath(ctx, path);
	}

	public void setLastPath(AppCompatActivity ctx, String path) {
		setCurrentFolder(ctx, path);
	}

	public void clearCache(Context ctx, String path) {
		invalidateCache(ctx, path);
	}

	public void refreshStorage(Context ctx, String path) {
		invalidateCache(ctx, path);
	}

	public void refreshGdrive(AppCompatActivity ctx) {
		refreshGoogleAccount(ctx);
	}

	public void cancelPending() {
		cancelTasks();
	}

	public void syncCopy(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, String... sourcePaths) {
		syncCopyFiles(ctx, handler, listener, targetDir, sourcePaths);
	}

	/** Writes what the storage keeps in the cache database (its path-to-id records). */
	public void storeState(Context ctx, RemoteFileCache storage) {
		if (storage != null) {
			// A null storage does nothing.
			storage.flushConfig();
		}
	}

	public void configCopyVarargs(AppCompatActivity ctx, Handler handler, TaskListener listener, String targetDir, String... sourcePaths) {
		copyConfigFiles(ctx, handler, listener, targetDir, sourcePaths);
	}

	/**
	 * A queued operation. Which fields count depends on type: path, sourceUri, fileName and
	 * fileSize for opens and downloads; listPath, listTitle and refresh for LIST; syncTarget and
	 * syncSources for the copies. targetDir and sourceList serve MOVE, deletePaths DELETE, and
	 * newName and newDisplayName rename and new folder. navPath, navToLast and forceRefresh serve
	 * PREV_NEXT.
	 */
	public static class TaskRequest {
		/**
		 * NONE marks a request that scheduleTask has already taken; handleMessage drops such
		 * entries.
		 */
		public ScanAction type = ScanAction.NONE;
		public RemoteFileCache storage = null;
		public AppCompatActivity context = null;
		public Handler handler = null;
		public FileTaskManager.TaskListener callback = null;
		public String path = "";
		public String listPath = "";
		public String listTitle = "";
		public boolean refresh = false;
		public String sourceUri = "";
		public String fileName = "";
		/**
		 * For opens, -1 stands for an unknown size; openFile passes -1 for sizes of 0 or less.
		 */
		public long fileSize = 0L;
		public int errorCode = -1;
		public boolean openStream = false;
		public String syncTarget = "";
		public List syncSources = null;
		public String targetDir = "";
		public List sourceList = null;
		public String newName = "";
		public String newDisplayName = "";
		public List deletePaths = null;
		public String navPath = "";
		public boolean navToLast = false;
		public boolean forceRefresh = false;

		public TaskRequest() {
		}

		/**
		 * Field-by-field copy; the lists are shared with the original, not duplicated.
		 */
		void copyFrom(FileTaskManager.TaskRequest other) {
			this.type = other.type;
			this.storage = other.storage;
			this.context = other.context;
			this.handler = other.handler;
			this.callback = other.callback;
			this.path = other.path;
			this.listPath = other.listPath;
			this.listTitle = other.listTitle;
			this.refresh = other.refresh;
			this.sourceUri = other.sourceUri;
			this.fileName = other.fileName;
			this.fileSize = other.fileSize;
			this.errorCode = other.errorCode;
			this.openStream = other.openStream;
			this.syncTarget = other.syncTarget;
			this.syncSources = other.syncSources;
			this.targetDir = other.targetDir;
			this.sourceList = other.sourceList;
			this.newName = other.newName;
			this.newDisplayName = other.newDisplayName;
			this.deletePaths = other.deletePaths;
			this.navPath = other.navPath;
			this.navToLast = other.navToLast;
			this.forceRefresh = other.forceRefresh;
		}

		public TaskRequest(FileTaskManager.TaskRequest other) {
			this.copyFrom(other);
		}

		/**
		 * Clears the request after scheduleTask copied it; callback and forceRefresh keep their
		 * values.
		 */
		public void reset() {
			this.type = ScanAction.NONE;
			this.storage = null;
			this.context = null;
			this.handler = null;
			this.path = "";
			this.listPath = "";
			this.listTitle = "";
			this.refresh = false;
			this.sourceUri = "";
			this.fileName = "";
			this.fileSize = 0L;
			this.errorCode = -1;
			this.openStream = false;
			this.syncTarget = "";
			this.syncSources = null;
			this.targetDir = "";
			this.sourceList = null;
			this.newName = "";
			this.newDisplayName = "";
			this.deletePaths = null;
			this.navPath = "";
			this.navToLast = false;
		}
	}

	/**
	 * Base listener whose methods do nothing. useCallbacks returns false, so the post helpers
	 * answer by Handler message; a subclass overrides useCallbacks to receive these calls instead.
	 */
	public static class TaskListener {
		public TaskListener() {
		}

		public boolean useCallbacks() {
			return false;
		}

		/** A listener that takes callbacks is one whose caller still waits for the result. */
		public boolean isActive() {
			return useCallbacks();
		}

		public void onCopyError(AppCompatActivity ctx, int errorCode) {
		}

		public void onCopyDone(AppCompatActivity ctx) {
		}

		public void onDeleteError(AppCompatActivity ctx, int errorCode) {
		}

		public void onDeleteDone(AppCompatActivity ctx, String listPath, List items, int countAll, int count) {
		}

		public boolean onListCached(AppCompatActivity ctx, String sourcePath, List items) {
			return false;
		}

		public boolean onListLoaded(AppCompatActivity ctx, String sourcePath, List items) {
			return false;
		}

		public void onStreamOpened(AppCompatActivity ctx, String path, TlsStreamProxy proxy) {
		}

		public void onMoveError(AppCompatActivity ctx, int errorCode) {
		}

		public void onMoveDone(AppCompatActivity ctx) {
		}

		public void onNewFolderError(AppCompatActivity ctx, int errorCode) {
		}

		public void onNewFolderDone(AppCompatActivity ctx) {
		}

		public void onRenameError(AppCompatActivity ctx, int errorCode) {
		}

		public void onRenameDone(AppCompatActivity ctx) {
		}

		public void onFailed(AppCompatActivity ctx, int errorCode) {
		}

		public void onCancelled(AppCompatActivity ctx) {
		}
	}

	/**
	 * Connects the sync account named accountId (the name of a stored profile): its storage becomes
	 * the current one and the connection is made in the background, reported to handler
	 * (MSG_CONNECT_OK). An empty or unknown name means the local storage, which needs no
	 * connection. With refresh the current storage is let go first.
	 */
	public boolean connectAccount(AppCompatActivity ctx, Handler handler, TaskListener listener, String accountId, boolean refresh) {
		// refresh runs releaseStorage, which calls isSupported on the current storage, before the
		// lookup.
		if (refresh) {
			releaseStorage(ctx);
		}
		RemoteProfile profile = null;
		if (accountId != null && !accountId.isEmpty()) {
			// Looks up the profile by name among the controller's entries; the first match wins.
			for (Object entry : MyApp.controller.getEntries()) {
				if (entry instanceof RemoteProfile && accountId.equals(((RemoteProfile) entry).getName())) {
					profile = (RemoteProfile) entry;
					break;
				}
			}
		}
		if (profile == null) {
			selectLocalStorage(ctx);
			return false;
		}
		selectStorageForProfile(ctx, profile);
		// Returns whether the user process was queued; the connect answer arrives later as a
		// message.
		return startUserProcess(ctx, handler, listener, ViewUtils.joinPath(profile.getName(), profile.getPath()));
	}

	/**
	 * Queues a wait for the current storage's connection (a sign-in under way), so its answer
	 * reaches handler: MSG_CONNECT_OK, or MSG_CONNECT_ERROR when it fails.
	 */
	public void awaitConnection(AppCompatActivity ctx, Handler handler, TaskListener listener) {
		// No message is sent here, so the request waits for the next connect message. USER_PROCESS
		// is of kind OTHER, so later opens and lists do not prune it.
		ensureHandler();
		FileTaskManager.TaskRequest task = new FileTaskManager.TaskRequest();
		task.type = ScanAction.USER_PROCESS;
		task.storage = getCurrentStorage();
		task.context = ctx;
		task.handler = handler;
		task.callback = listener;
		enqueueTask(task);
	}

	/** The path cache this manager keeps (its keys move with renamed files: renameCacheKey). */
	public KeyValueStore getEntries() {
		return cache;
	}

	/** A screen comes back (restart): the current storage checks its sign-in again. */
	public boolean attach(AppCompatActivity ctx) {
		return onResume(ctx);
	}

	/** The entry a path names, for the storage it lies on; null when the path does not parse. */
	public BookEntry resolveStorage(Context ctx, String path) {
		// Parses the normalized path; a null or empty path gives null before normalizing.
		if (path == null || path.isEmpty()) {
			return null;
		}
		return BookEntry.parse(StoragePaths.normalize(ctx, path));
	}

	/** Drops the connection of the storage entry lies on, so the next transfer connects afresh. */
	public boolean closeStorageFor(Context ctx, BookEntry entry) {
		// Finds the storage by the entry's first segment; a null entry, a null storage or any
		// exception gives false.
		if (entry == null) {
			return false;
		}
		try {
			RemoteFileCache storage = getStorageFor(ctx, entry.getFirstSegment());
			return storage != null && storage.disconnect(ctx);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Ends a configuration copy that succeeded: its progress and dialogs are closed, as after
	 * any other copy (postCopyOk).
	 */
	public void afterConfigCopy(AppCompatActivity ctx) {
		// Closes progress and dialogs only; it sends no message and leaves the error code as it
		// is.
		try {
			MyApp.instance.hideProgress();
			MyApp.instance.dismissDialogs(ctx);
		} catch (Exception ex) {
		}
	}
}
