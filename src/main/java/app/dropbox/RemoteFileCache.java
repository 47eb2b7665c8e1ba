/*
 * Abstract base for one storage backend: it keeps a local cache of remote listings and files, and
 * reports progress and status to the rest of the app. Status codes go into the process-wide
 * IntHolder. The cancel and abort flags are static, so a cancel raised through one storage stops
 * copies in every instance. Content URIs and single documents are copied into the app's cache
 * directory, posting start and progress messages to a Handler; with a callback the copy runs on a
 * lazily created BackgroundTask, otherwise on the caller's thread. Listings come from
 * CacheManager, are memoised for one path at a time, filtered and sorted. Subclasses supply the
 * network work through the abstract list, download, upload and stream methods.
 */
package app.dropbox;

import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.prefs.KeyValueStore;
import app.reader.options.FontSource;
import app.remote.IntHolder;
import app.remote.PermissionLauncher;
import app.remote.RemoteProfile;
import app.remote.ShuffleCache;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.settings3.OverwritePolicy;
import app.viewer.CacheManager;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PendingValueHolder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses pass their FileTaskManager, a fixed StorageType and a cache name. They implement the
 * remote operations; the shared caching, path and progress helpers here drive those operations.
 */
public abstract class RemoteFileCache {
	/**
	 * Set through setCancelled and cleared by resetFlags. The copy loops test it before every
	 * read, so one call stops a transfer on any instance.
	 */
	private static boolean cancelled = false;
	/**
	 * Set only by abort(). It is cleared by resetFlags or setCancelled(false); setCancelled(true)
	 * leaves it unchanged.
	 */
	private static boolean aborted = false;
	/**
	 * Static and private, so a successful connect on one storage marks every instance as
	 * connected.
	 */
	private static boolean connected;
	/**
	 * Reverse half of the name and path mapping. mapPathName writes both maps together, so the two
	 * stay in step.
	 */
	public final KeyValueStore pathByName = new KeyValueStore();
	public final KeyValueStore nameByPath = new KeyValueStore();
	/**
	 * Connection description (protocol, host, port, account, token). The constructor initialises
	 * it, applySource overwrites it, and computeKey hashes it to detect a change of account or
	 * server.
	 */
	private final RemoteProfile source = new RemoteProfile();

	/**
	 * The answer depends only on the static flag; the context and manager arguments do not affect
	 * it.
	 */
	public static boolean isAborted(Context context, RemoteFileCache fileMgr) { return aborted; }

	public static boolean isCancelled() { return cancelled; }

	/**
	 * Raw list filled by addEntry and emptied by clearEntries. fileCount is kept alongside it.
	 */
	private final List fileNames = new ArrayList<>();
	public InputStream stream = null;
	/**
	 * Cache-relative name of the last file copied or resolved. It is written after a successful
	 * stream copy and by resolveCachedPath, and is not the absolute disk path.
	 */
	public String localPath = "";
	public boolean ready = false;
	/**
	 * 0 means idle. cancelBusy and the await methods write -99 to ask a running listing to stop.
	 */
	public int listingState = 0;
	public int transferState = 0;
	/**
	 * Target of notifyStatus. When it is null, status changes are not posted anywhere.
	 */
	public Handler handler = null;
	public boolean refreshNeeded = false;
	/**
	 * Key under which CacheManager stores this storage's listings and ids. It is also the suffix
	 * of cachePrefix.
	 */
	public final String cacheName;
	protected String message = "";
	protected boolean initialized = false;
	protected boolean changed = false;
	protected boolean stopped = false;
	/**
	 * File name, under the app files directory, of this storage's cache file and its ".id"
	 * companion.
	 */
	protected final String cachePrefix;
	/**
	 * Hash of the current source, recomputed by applySource.
	 */
	protected String signature = "";
	protected String lastError = "";
	protected boolean enabled = false;
	protected boolean verified = false;
	protected String tag = "";
	/**
	 * One-entry memo for getCachedFileList. An empty key means nothing is memoised, and
	 * clearListCache resets the key together with cachedFiles.
	 */
	private String cachedKey = "";
	private List cachedFiles;
	/**
	 * Expected size used by the "already cached" checks. cacheUri and cacheDocument set it to 1
	 * when a handler is given; the stream copies set it from available().
	 */
	private long fileSize = 0L;
	/**
	 * Running byte count that drives the progress messages. The copy helpers add to it or
	 * overwrite it.
	 */
	private long bytesRead = 0L;
	private String currentPath = "";
	private int fileCount = 0;
	private int triedCount = 0;
	protected final FileTaskManager connection;
	/**
	 * Created on first asynchronous cacheUri or cacheDocument call and reused afterwards.
	 * cancelTasks cancels it and drops it, so the next call builds a fresh one.
	 */
	private BackgroundTask taskQueue = null;
	public boolean autoRetry = false;
	/**
	 * Written only through setStatus, which also mirrors the value into IntHolder.
	 */
	private int lastStatus = 0;

	/**
	 * Fixed at construction, separately from the source's protocol. hasInternet accepts either one
	 * being FILE.
	 */
	public final StorageType protocol;

	/**
	 * Copies a content URI into the local cache file at fullpath, then reports cachefile through
	 * the callback. The status is published through IntHolder: 0 on success, -1010 when a stream
	 * cannot be opened or the copy fails, -1011 on cancel, and -1 on abort. Any exception thrown
	 * while opening or closing the input stream sets -1010 and is reported through the callback's
	 * onError.
	 */
	private void downloadFromResolver(ContentResolver resolver, Uri uri, FileOps.LoadCallback callback, String fullpath, String cachefile, Context context, Handler handler) {
		// Try-with-resources closes the input on every return below. resetFlags runs first, so any
		// cancel or abort requested before the copy started is discarded.
		try (InputStream inputStream = resolver.openInputStream(uri)) {
			resetFlags();

			if (inputStream == null) {
				IntHolder.setValue(-1010);

				if (callback != null) {
					callback.onError();
				}

				return;
			}

			// available() is only an estimate. When it returns 0, the size check is skipped and
			// the file is always rewritten. Example: a 5000-byte cache file and available() of
			// 5000 lead straight to onLoaded with status 0 and no copy.
			long length = inputStream.available();
			long updateInterval = 0L;

			if (length > 0L) {
				try {
					setFileSize(length);

					File diskFile = new File(fullpath);

					// already cached with the same size
					if (diskFile.exists() && diskFile.length() == length) {
						IntHolder.setValue(0);

						if (callback != null) {
							callback.onLoaded(cachefile, false);
						}

						return;
					}
				}
				catch (Exception ignored) {
					;
				}
			}

			// Opened only after the skip check, so an up-to-date cache file is never truncated.
			try (OutputStream outputStream = SafFileUtils.openOutputStream2(context, fullpath)) {
				resetFlags();

				if (outputStream == null) {
					IntHolder.setValue(-1010);

					if (callback != null) {
						callback.onError();
					}

					return;
				}

				// The start message goes out before the first read, so the UI can show progress
				// even for a stream that ends immediately.
				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
				byte[] buffer = new byte[65536];
				// Each read asks for at most the whole 64 KiB buffer.
				int length2 = 65536;
				// Counts reads that return 0 bytes. After more than 10000 such reads the loop ends
				// and the copy is treated as finished, which guards against a stream that never
				// reports end of input.
				int zeroReads = 0;

				while (true) {
					// A cancel is reported to the callback with -1011. An abort only stops a
					// synchronous copy (no callback); with a callback an abort does not interrupt
					// the loop.
					if (isCancelled()) {
						IntHolder.setValue(-1011);

						if (callback != null) {
							callback.onError();
						}

						return;
					}

					if (isAborted(context, this) && callback == null) {
						IntHolder.setValue(-1);

						return;
					}

					int count = inputStream.read(buffer, 0, length2);

					if (count < 0) {
						break;
					}

					if (count == 0) {
						if (++zeroReads > 10000) {
							break;
						}
					} else {
						outputStream.write(buffer, 0, count);
					}

					// Accumulates on top of the current bytesRead, which this method does not
					// reset.
					setBytesRead(count + getBytesRead());

					// report progress every 32 KiB
					if (getBytesRead() - updateInterval >= 32768L) {
						updateInterval = getBytesRead();
						ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
					}
				}

				// Flushing before status 0 and onLoaded ensures the data is written before the
				// callback opens the file.
				outputStream.flush();
				IntHolder.setValue(0);
				this.localPath = cachefile;

				if (callback != null) {
					callback.onLoaded(cachefile, false);
				}
			}
			catch (Exception e) {
				// An exception while writing, or while closing the output, reports -1010 and then
				// deletes the partial file. Otherwise a later size check could accept a truncated
				// copy.
				IntHolder.setValue(-1010);

				if (callback != null) {
					callback.onError();
				}

				if (!fullpath.isEmpty()) {
					try {
						File file = new File(fullpath);
						file.delete();
					}
					catch (Exception ignored) {
						;
					}
				}
			}
		}
		catch (Exception ignored) {
			// Catches failures to open the input stream and exceptions thrown when it is closed;
			// both are reported as -1010.
			IntHolder.setValue(-1010);

			if (callback != null) {
				callback.onError();
			}
		}
	}

	private void downloadFromDocument(androidx.appcompat.app.AppCompatActivity activity, androidx.documentfile.provider.DocumentFile file, FileOps.LoadCallback callback, String fullpath, String cachefile, Handler handler) {
		// Same copy procedure as downloadFromResolver, but the input comes from a DocumentFile
		// through SafFileUtils.
		try (InputStream inputStream = SafFileUtils.openDocumentInputStream(activity, file)) {
			resetFlags();

			if (inputStream == null) {
				IntHolder.setValue(-1010);

				if (callback != null) {
					callback.onError();
				}

				return;
			}

			// As in the resolver variant, an estimate of 0 forces a full copy.
			long length = inputStream.available();
			long updateInterval = 0L;

			if (length > 0L) {
				try {
					setFileSize(length);

					File diskFile = new File(fullpath);

					// already cached with the same size
					if (diskFile.exists() && diskFile.length() == length) {
						IntHolder.setValue(0);

						if (callback != null) {
							callback.onLoaded(cachefile, false);
						}

						return;
					}
				}
				catch (Exception ignored) {
					;
				}
			}

			try (OutputStream outputStream = SafFileUtils.openOutputStream2(activity, fullpath)) {
				resetFlags();

				if (outputStream == null) {
					IntHolder.setValue(-1010);

					if (callback != null) {
						callback.onError();
					}

					return;
				}

				ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
				byte[] buffer = new byte[65536];
				int length2 = 65536;
				int zeroReads = 0;

				while (true) {
					// Cancel and abort are handled exactly as in downloadFromResolver: abort stops
					// only the synchronous case.
					if (isCancelled()) {
						IntHolder.setValue(-1011);

						if (callback != null) {
							callback.onError();
						}

						return;
					}

					if (isAborted(activity, this) && callback == null) {
						IntHolder.setValue(-1);

						return;
					}

					int count = inputStream.read(buffer, 0, length2);

					if (count < 0) {
						break;
					}

					if (count == 0) {
						if (++zeroReads > 10000) {
							break;
						}
					} else {
						outputStream.write(buffer, 0, count);
					}

					setBytesRead(count + getBytesRead());

					// report progress every 32 KiB
					if (getBytesRead() - updateInterval >= 32768L) {
						updateInterval = getBytesRead();
						ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
					}
				}

				outputStream.flush();
				// Unlike the resolver variant, this variant hides the progress indicator before
				// reporting success.
				MessageDispatcher.hideProgress();
				IntHolder.setValue(0);
				this.localPath = cachefile;

				if (callback != null) {
					callback.onLoaded(cachefile, false);
				}
			}
			catch (Exception e) {
				// A failed write or close removes the partial file so its size cannot match on the
				// next attempt.
				IntHolder.setValue(-1010);

				if (callback != null) {
					callback.onError();
				}

				if (!fullpath.isEmpty()) {
					try {
						File file2 = new File(fullpath);
						file2.delete();
					}
					catch (Exception ignored) {
						;
					}
				}
			}
		}
		catch (Exception ignored) {
			// Failures to open or close the document stream end here, with no status change and no
			// callback.
			;
		}
	}

	/**
	 * Builds cachePrefix from cacheName. It then removes any cache files left under that prefix,
	 * so every instance starts without a stored cache file. Errors from the source setup or the
	 * delete are ignored.
	 */
	public RemoteFileCache(FileTaskManager conn, StorageType prot, String cacheName) {
        this.protocol = prot;
        this.cacheName = cacheName;
        this.cachePrefix = "easyview.ftp.cache." + cacheName;
        this.connection = conn;

        try {
            getSource().init();
            getSource().setProtocol(prot);
            deleteCacheFiles();
        } catch (Exception e) {}
    }

	/**
	 * Default for storages with no platform requirement; subclasses can refuse.
	 */
	public boolean isSupported(Context context) {
        return true;
    }

	@Override
	protected void finalize() throws Throwable {
        super.finalize();
        isSupported(null);
    }

	public String getDisplayPath() { return this.getMessage(false); }

	/**
	 * Both states return to idle with no wait. awaitListIdle and awaitTransferIdle instead signal
	 * and then wait.
	 */
	public void resetBusy() {
        this.listingState = 0;
        this.transferState = 0;
    }

	/**
	 * -99 is the stop signal that a running listing or transfer is expected to notice.
	 */
	public void cancelBusy() {
        this.listingState = -99;
        this.transferState = -99;
    }

	/**
	 * Sends the stop signal, waits four times 50 ms (about 200 ms), then sets the state back to 0
	 * whether or not the worker has finished. An idle state returns at once.
	 */
	public void awaitListIdle() {
        try {
            if (this.listingState == 0) {
                return;
            }

            this.listingState = -99;

            for(int i = 0; i < 4; ++i) {
                try {
                    ThreadUtils.sleepMillis(50L);
                } catch (Exception e) {}
            }

            this.listingState = 0;
        } catch (Exception e) {}
    }

	/**
	 * Same signal-and-wait sequence as awaitListIdle, applied to transferState.
	 */
	public void awaitTransferIdle() {
        try {
            if (this.transferState == 0) {
                return;
            }

            this.transferState = -99;

            for(int i = 0; i < 4; ++i) {
                try {
                    ThreadUtils.sleepMillis(50L);
                } catch (Exception e) {}
            }

            this.transferState = 0;
        } catch (Exception e) {}
    }

	public String getMessage(boolean warn) { return this.message; }

	/**
	 * Local storage counts as online whether it is identified by the source protocol or by the
	 * fixed protocol. Otherwise the network check decides, and a failed check records -900 through
	 * setStatus, which happens only when fileMgr is not null. An exception from these checks is
	 * treated as online.
	 */
	public static boolean hasInternet(androidx.appcompat.app.AppCompatActivity context, RemoteFileCache fileMgr) {
        try {
            if (fileMgr != null && fileMgr.getSource().getProtocol() == StorageType.FILE) {
                return true;
            } else if (fileMgr != null && fileMgr.protocol == StorageType.FILE) {
                return true;
            } else if (ViewUtils.isNetworkAvailable(context)) {
                return true;
            } else {
                setStatus(fileMgr, -900);
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

	public boolean requiresLogin(androidx.appcompat.app.AppCompatActivity activity) { return false; }

	public void clearStopped() { this.stopped = false; }

	/**
	 * Returns early when the storage already reports permission. On API 23 and up, when
	 * GET_ACCOUNTS is not granted (checkSelfPermission returns 0 for granted), it saves the target
	 * cloud in the static defaultStorageType so the result handler knows which storage to open. If
	 * no launcher exists, nothing is requested.
	 */
	public void requestAccountPermission(androidx.appcompat.app.AppCompatActivity context, StorageType cloud) {
        if (context != null) {
            try {
                if (isPermitted(context)) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
                    FileTaskManager.defaultStorageType = cloud;
                    PermissionLauncher launcher = MyApp.instance.getPermissionLauncher();
                    PermissionLauncher.GrantCallback cb = (result) -> onAccountPermissionResult(context, result);

                    if (launcher != null) {
                        launcher.launch("android.permission.GET_ACCOUNTS", cb);
                    }
                }
            } catch (Exception e) {}
        }
    }
	/**
	 * A denial does nothing. For GDRIVE it reloads config, releases and re-checks the current
	 * storage, selects the new profile, repeats the release and select once more, then sets the
	 * current folder and posts a file-list refresh. For ONEDRIVE it first requires isApiLevelO and
	 * otherwise shows an error message.
	 */
	private static void onAccountPermissionResult(androidx.appcompat.app.AppCompatActivity context, boolean result) {
        if (!result) {
            return;
        }

        try {
            if (FileTaskManager.defaultStorageType == StorageType.GDRIVE) {
                MyApp.instance.reloadConfig(context);
                FileOps.getCacheManager().releaseStorage(context);
                FileOps.getCacheManager().getCurrentStorage().isReady(context);
                RemoteProfile profile = new RemoteProfile();
                profile.setProtocol(StorageType.GDRIVE);
                FileOps.getCacheManager().selectStorage(context, profile);

                try {
                    FileOps.getCacheManager().releaseStorage(context);
                    FileOps.getCacheManager().getCurrentStorage().isReady(context);
                } catch (Exception e) {}

                FileOps.getCacheManager().selectStorage(context, profile);
                MyApp.instance.currentFolder = ViewUtils.joinPath(profile.getName(), profile.getPath());
                MyApp.instance.postToMainHandlerNow(AppMessage.WM_FILELIST.getValue(), new String[0]);
                return;
            }

            if (FileTaskManager.defaultStorageType == StorageType.ONEDRIVE) {
                if (!OneDriveStorage.isApiLevelO()) {
                    MessageDispatcher.showLevelResource(context.getApplicationContext(), LogLevel.ERROR, 2131821634);
                    return;
                }

                MyApp.instance.reloadConfig(context);
                RemoteProfile profile = new RemoteProfile();
                profile.setProtocol(StorageType.ONEDRIVE);
                // After selecting, the storage is marked refreshNeeded and its cache is cleared,
                // so the posted file list is fetched again rather than read from the old cache.
                FileOps.getCacheManager().selectStorage(context, profile);
                FileOps.getCacheManager().getCurrentStorage().isReady(context);
                FileOps.getCacheManager().getCurrentStorage().refreshNeeded = true;
                FileOps.getCacheManager().getOneDriveStorage().clearCurrentCache();
                MyApp.instance.currentFolder = ViewUtils.joinPath(profile.getName(), profile.getPath());
                MyApp.instance.postToMainHandlerNow(AppMessage.WM_FILELIST.getValue(), new String[0]);
            }
        } catch (Exception e) {}
    }

	/**
	 * The memo is keyed by the resolved path. A repeat call with the same path returns the same
	 * list instance, so changes made by callers persist until clearListCache. A path that resolves
	 * to an empty string is never served from the memo.
	 */
	public List getCachedFileList(Context context, String path) {
        path = resolvePath(context, path);

        if (!this.cachedKey.isEmpty() && path.equals(this.cachedKey)) {
            return this.cachedFiles;
        } else {
            this.clearListCache();
            // Can return null; the memo then stores null under this path, and that null is
            // returned to the caller.
            List list = this.loadFileList(context, path);
            this.cachedFiles = list;
            this.cachedKey = path;

            if (list != null && !list.isEmpty()) {
                int cnt = this.cachedFiles.size();

                // drop unparsable and hidden entries
                for(int i = cnt - 1; i >= 0; --i) {
                    BookEntry entry = BookEntry.parse((String)this.cachedFiles.get(i));

                    if (entry == null || entry.isHidden()) {
                        this.cachedFiles.remove(i);
                    }
                }

                // Sorted by name only when the app's file sort is NAME; any other setting passes
                // false.
                boolean byname = MyApp.instance.getFileSort() == FontSource.NAME;
                ItemViewHelper.sortHistoryList(this.cachedFiles, byname);
                return this.cachedFiles;
            } else {
                return this.cachedFiles;
            }
        }
    }

	public void markInitialized(Context context) { this.initialized = true; }

	/**
	 * Returns an empty string when the cache database is missing or not ready, or when the lookup
	 * fails. Callers cannot tell an empty value from these failures.
	 */
	public String readCacheValue(Context context, String key) {
        try {
            if (MyApp.instance.getCacheDb() == null) {
                return "";
            }

            if (!MyApp.instance.getCacheDb().isConfigReady()) {
                return "";
            }

            return CacheManager.getDbHelper().readCacheId(context, MyApp.instance.getCacheDb(), this.cacheName, key);
        } catch (Exception e) {
            return "";
        }
    }

	/**
	 * Runs the SQL queued on the CONFIG store. The method does nothing until the database exists
	 * and its config is ready.
	 */
	public void flushConfig() {
        try {
            if (MyApp.instance.getCacheDb() == null) {
                return;
            }

            if (!MyApp.instance.getCacheDb().isConfigReady()) {
                return;
            }

            MyApp.instance.getCacheDb().getStore(CacheManager.CacheType.CONFIG).executePendingSql();
        } catch (Exception e) {}
    }

	/**
	 * Only calls isWriteReady on the CONFIG store and discards its result. It uses the same
	 * readiness checks as flushConfig.
	 */
	public void reloadConfig() {
        try {
            if (MyApp.instance.getCacheDb() == null) {
                return;
            }

            if (!MyApp.instance.getCacheDb().isConfigReady()) {
                return;
            }

            MyApp.instance.getCacheDb().getStore(CacheManager.CacheType.CONFIG).isWriteReady();
        } catch (Exception e) {}
    }

	/**
	 * initialized becomes true only when the new source hashes differently from the current one,
	 * so re-applying the same source sets it to false. changed is only ever raised here, so once
	 * set it stays true. The signature is computed from src before copying into the held source.
	 */
	public RemoteFileCache applySource(RemoteProfile src) {
        if (src == null) {
            return this;
        }

        boolean changed = this.hasSourceChanged(src);
        this.initialized = changed;

        if (changed) {
            this.changed = changed;
        }

        this.signature = this.computeKey(src);
        this.getSource().copyFrom(src, true);
        return this;
    }

	/**
	 * Any failure returns the path as far as it had been converted.
	 */
	public String decodePath(androidx.appcompat.app.AppCompatActivity context, String path) {
        try {
            path = StoragePaths.getRootSegment(context, path);
            path = ViewUtils.normalizePath(path);
        } catch (Exception e) {}

        return path;
    }

	public boolean stop() {
        this.stopped = true;
        return true;
    }

	public void setStopped() { this.stopped = true; }

	protected String getSignature() { return this.signature; }

	/**
	 * Prefixes the root name when it is missing, then strips the root alias and normalises.
	 * Example: root "R" and path "a/b" join to "R/a/b" before stripping. If anything throws, the
	 * partly converted path is returned.
	 */
	public String resolveRemotePath(androidx.appcompat.app.AppCompatActivity context, String path) {
        try {
            if (!path.startsWith(getRootPath())) {
                path = ViewUtils.joinPath(getRootPath(), path);
            }

            path = StoragePaths.stripRootAlias(context, path);
            path = ViewUtils.normalizePath(path);
        } catch (Exception e) {}

        return path;
    }

	public boolean isEnabled() { return this.enabled; }

	/**
	 * Drops the memo after storing, so the next getCachedFileList for any path reloads from
	 * CacheManager.
	 */
	public void storeAndRefresh(Context context, String cacheKey, List files) {
        try {
            this.storeList(context, this.cacheName, cacheKey, files);
            this.clearListCache();
        } catch (Exception e) {}
    }

	public String getCurrentPath() { return this.currentPath; }

	public void saveEntry(Context context, String path, String value) {
        try {
            if (MyApp.instance.getCacheDb() == null) {
                return;
            }

            if (!MyApp.instance.getCacheDb().isConfigReady()) {
                return;
            }

            CacheManager.getDbHelper().saveCacheId(context, MyApp.instance.getCacheDb(), this.cacheName, path, value);
        } catch (Exception e) {}
    }

	/**
	 * Goes through downloadInternal to downloadRemote with includeFolders and allowDirs both true.
	 */
	public boolean downloadFile(androidx.appcompat.app.AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String filename, String cacheKey, long size, String outputPath, boolean overwrite) {
        return this.downloadInternal(true, context, handler, listener, filename, cacheKey, size, outputPath, overwrite);
    }

	public boolean downloadInternal(boolean includeFolders, androidx.appcompat.app.AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String filename, String cacheKey, long size, String outputPath, boolean overwrite) {
        // Always forwards includeFolders as true and allowDirs as true.
        return this.downloadRemote(true, context, handler, listener, filename, cacheKey, size, outputPath, overwrite, true);
    }

	/**
	 * The only entry point here that lets the caller choose allowDirs.
	 */
	public boolean downloadWithOptions(androidx.appcompat.app.AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String filename, String cacheKey, long size, String outputPath, boolean overwrite, boolean allowDirs) {
        return this.downloadRemote(true, context, handler, listener, filename, cacheKey, size, outputPath, overwrite, allowDirs);
    }

	public abstract boolean downloadRemoteSimple(boolean includeFolders, androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String filename, String cacheKey, long size, boolean overwrite);

	/**
	 * Default for storages that cannot fetch by cache file: sets -1013 and fails.
	 */
	public boolean unsupportedDownload(androidx.appcompat.app.AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String filename, String cachefile) {
        IntHolder.setValue(-1013);
        return false;
    }

	public abstract boolean downloadMultiple(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String... paths);

	public RemoteProfile getSource() { return this.source; }

	public abstract boolean downloadRemote(boolean includeFolders, androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String filename, String cacheKey, long size, String outputPath, boolean overwrite, boolean allowDirs);

	public abstract boolean uploadFile(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String remoteFolder, String localFile, long size);

	public abstract boolean createEntry(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path, String name, String value);

	public abstract List listRemoteFiles(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path);

	public void onReset() {}

	public abstract List listFolder(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path, String filter);

	public boolean isReady(androidx.appcompat.app.AppCompatActivity context) {
        return true;
    }

	/**
	 * Default connect for storages without a session. It marks the shared static flag and posts
	 * CONNECT_OK, which also clears stopped.
	 */
	public boolean connectWithCallback(androidx.appcompat.app.AppCompatActivity caller, Handler handler, FileTaskManager.TaskListener listener) {
        if (!connected) {
            connected = true;
        }

        notifyStatus(ScanAction.CONNECT_OK);
        return true;
    }

	public boolean onActivityResult(androidx.appcompat.app.AppCompatActivity caller, int requestCode, int resultCode, Intent data) { return false; }

	/**
	 * Same behaviour as connectWithCallback.
	 */
	public boolean connect2(androidx.appcompat.app.AppCompatActivity caller, Handler handler, FileTaskManager.TaskListener listener) {
        if (!connected) {
            connected = true;
        }

        notifyStatus(ScanAction.CONNECT_OK);
        return true;
    }

	public boolean isPermitted(androidx.appcompat.app.AppCompatActivity activity) {
        return true;
    }

	/**
	 * Dropping the reference forces cacheUri and cacheDocument to create a new BackgroundTask next
	 * time. Errors from cancel are ignored.
	 */
	public void cancelTasks() {
        try {
            if (this.taskQueue != null) {
                this.taskQueue.cancel();
            }

            this.taskQueue = null;
        } catch (Exception e) {}
    }

	public static void removeEntry(Context context, String cacheType, String key) { CacheManager.removeEntry(context, cacheType, key); }

	/**
	 * Removes the stored listing for the resolved path. The memo is cleared only when it holds
	 * that same path, so memos for other paths are kept.
	 */
	public void forgetEntry(Context context, String path) {
        String key = resolvePath(context, path);
        removeEntry(context, this.cacheName, key);

        if (key.equals(this.cachedKey)) {
            this.clearListCache();
        }
    }

	public static void abort() { aborted = true; }

	public static String stubPath(String encodedPath) {
        return "";
    }

	public static String stubJoin(String decodedPath, String subPath) {
        return "";
    }

	/**
	 * Count and list grow together. getFileCount and getFileNames report them until clearEntries.
	 */
	public void addEntry(String entry) {
        try {
            ++this.fileCount;
            this.fileNames.add(entry);
        } catch (Exception e) {}
    }

	/**
	 * Clearing the cancel also clears an abort; setting the cancel leaves the abort flag as it is.
	 */
	public static void setCancelled(boolean isCancelled) {
        cancelled = isCancelled;

        if (!isCancelled) {
            aborted = false;
        }
    }

	/**
	 * Called at the start of every copy and download set-up, so a new transfer is not stopped by
	 * an earlier cancel.
	 */
	public static void resetFlags() {
        cancelled = false;
        aborted = false;
    }

	/**
	 * Opens the remote stream with no handler and a listener that always reports active, so
	 * progress is not posted and the listener never stops the read.
	 */
	public InputStream openStream(androidx.appcompat.app.AppCompatActivity context, String path, String limit) { return this.openRemoteStream(context, (Handler)null, new FileTaskManager.TaskListener() {
        @Override
        public boolean isActive() {
            return true;
        }
    }, path, limit);
    }

	public abstract InputStream openRemoteStream(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path, String limit);

	/**
	 * With a null manager nothing is recorded, and IntHolder keeps its previous value.
	 */
	public static void setStatus(RemoteFileCache fileMgr, int status) {
        if (fileMgr != null) {
            fileMgr.lastStatus = status;
            IntHolder.setValue(status);
        }
    }

	public void setFileSize(long fileSize) { this.fileSize = fileSize; }

	public long getFileSize() { return this.fileSize; }

	public void setBytesRead(long bytesRead) { this.bytesRead = bytesRead; }

	public long getBytesRead() { return this.bytesRead; }

	/**
	 * Copies in 64 KiB blocks, posting progress every 32 KiB. Returns the bytes copied, or -1 when
	 * a cancel or abort stops the copy (the status is then cancelCode).
	 */
	protected long copy(Context activity, InputStream in, OutputStream out, Handler handler, AppMessage progress, int cancelCode) throws IOException {
		byte[] buffer = new byte[65536];
		long total = 0;
		long reported = 0;
		int n;
		// The cancel check comes after a read and before the write, so the block just read is
		// discarded when the copy stops. Empty input returns 0, and with a null handler no
		// progress is posted.
		while ((n = in.read(buffer)) >= 0) {
			if (isCancelled() || isAborted(activity, this)) {
				IntHolder.setValue(cancelCode);
				return -1;
			}
			out.write(buffer, 0, n);
			total += n;
			// Overwrites bytesRead with this copy's total instead of adding to the old value.
			setBytesRead(total);
			if (handler != null && total - reported >= 32768) {
				ViewUtils.sendMessage(handler, progress.getValue());
				reported = total;
			}
		}
		out.flush();
		return total;
	}

	public void incrementTriedCount() { ++this.triedCount; }

	/**
	 * Resolves the full path including the file name.
	 */
	public static String resolvePath(Context context, String path) { return resolveLocalPath(context, path, false); }

	/**
	 * Initialises the base paths before resolving. With excludeFilename the parent folder is
	 * resolved instead; for example "dir/book.txt" resolves "dir".
	 */
	public static String resolveLocalPath(Context context, String path, boolean excludeFilename) {
        PendingValueHolder.initBase(context);
        if (excludeFilename) {
            return ViewUtils.normalizePath(StoragePaths.resolveWithRetry(context, ViewUtils.getParentPath(path)));
        } else {
            return ViewUtils.normalizePath(StoragePaths.resolveWithRetry(context, path));
        }
    }

	/**
	 * Removes both the cache file and its ".id" companion under the files directory. A missing
	 * file is skipped, and errors are ignored.
	 */
	public void deleteCacheFiles() {
        try {
            String filepath = this.getCacheFilePath(null);
            String filepathid = this.getCacheIdPath(null);
            File file = new File(filepath);

            if (file.exists()) {
                file.delete();
            }

            file = new File(filepathid);

            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {}
    }

	public List getFileNames() { return this.fileNames; }

	public int getFileCount() { return this.fileCount; }

	public int getTriedCount() { return this.triedCount; }

	/**
	 * Deletes every cache id stored under key. It needs a ready database, as the other database
	 * helpers do.
	 */
	public static void removeCachedFile(String key) {
        try {
            if (MyApp.instance.getCacheDb() == null) {
                return;
            }

            if (!MyApp.instance.getCacheDb().isConfigReady()) {
                return;
            }

            CacheManager.getDbHelper().deleteCacheIds(MyApp.instance.getCacheDb(), key);
        } catch (Exception e) {}
    }

	/**
	 * Resets the counters and the name list together so they stay consistent.
	 */
	public void clearEntries() {
        try {
            this.fileCount = 0;
            this.triedCount = 0;
            this.fileNames.clear();
        } catch (Exception e) {}
    }

	/**
	 * Removes this storage's stored ids and drops the memo.
	 */
	public void clearCurrentCache() {
        removeCachedFile(this.cacheName);
        this.clearListCache();
    }

	/**
	 * Reads the folder listing from the cache first, and from the remote only when that misses and
	 * cacheOnly is false. It then filters the listing to files, orders it by shuffle or by sort,
	 * finds the current entry and steps to the nearest visible neighbour. IntHolder records
	 * progress: -1 at the start, -1005 before listing, -3 once a list exists, -10 or -11 at the
	 * start or end, and 0 when a neighbour is found.
	 */
	public String findAdjacentFile(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path, String cacheKey, boolean next, boolean cacheOnly, boolean shuffle) {
        // Defaults to moving backwards; next switches it to +1.
        int step = -1;
        try {
            IntHolder.setValue(-1);
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return "";
            }

            String current = StoragePaths.stripRootAlias(activity, entry.getFirstSegment());
            String folder = ViewUtils.normalizePath(ViewUtils.getParentPath(entry.getFirstSegment()));
            IntHolder.setValue(-1005);
            String folderPath = StoragePaths.stripRootAlias(activity, folder);
            List list = this.loadFileList(activity, folderPath);
            if (list == null && !cacheOnly) {
                list = this.listRemoteFiles(activity, handler, listener, folderPath);
            }

            if (list == null) {
                return "";
            }

            IntHolder.setValue(-3);
            if (list.isEmpty()) {
                return "";
            }

            List entries = new ArrayList<>();
            // Unparsable items stay in the list as nulls; the walk below skips them.
            for (String item : (List<String>) list) {
                entries.add(BookEntry.parse(item));
            }

            FileOps.filterRootList(entries, FileOps.EntryKind.FILE);
            // Shuffle uses a per-folder order kept in ShuffleCache. Sorting removes that order so
            // a later shuffle starts anew.
            if (shuffle) {
                entries = ShuffleCache.getShuffledFiles(folder, entries);
            } else {
                ShuffleCache.remove(folder);
                ItemViewHelper.sortFileList(entries, MyApp.instance.getFileSort() == FontSource.NAME);
            }

            int index = this.indexOfEntry(activity, entries, current);
            if (index < 0) {
                return "";
            }

            if (next) {
                step = 1;
            }

            // walk in the chosen direction to the next visible entry
            String found;
            // Example: entries [a, b hidden, c] with current a and next: the index moves to 1
            // (hidden, skipped) and then 2, returning c. From c, index 3 is out of range, so the
            // result is "" with -11.
            while (true) {
                index += step;
                if (index < 0 || index >= entries.size()) {
                    found = "";
                    break;
                }

                BookEntry candidate = (BookEntry) entries.get(index);
                if (candidate != null && !candidate.isHidden()) {
                    found = ((BookEntry) entries.get(index)).getFirstSegment();
                    break;
                }
            }

            if (found.isEmpty()) {
                if (!next) {
                    IntHolder.setValue(-10);
                } else {
                    IntHolder.setValue(-11);
                }
                return "";
            }

            IntHolder.setValue(0);
            return found;
        } catch (Exception e) {
            return "";
        }
    }

	public String getRootPath() { return this.getSource().getName(); }

	/**
	 * Returns parsed BookEntry objects, not the raw strings, whose first segment equals the
	 * resolved path ignoring case. A null or empty cache gives an empty list.
	 */
	public List filterEntries(Context context, List cache, String path) {
        List list = new ArrayList();
        if (cache == null || cache.isEmpty()) return list;

        String needle = resolvePath(context, path);
        for(int i = 0; i < cache.size(); ++i) {
            BookEntry rf = BookEntry.parse((String)cache.get(i));
            if (rf != null && rf.getFirstSegment().equalsIgnoreCase(needle)) {
                list.add(rf);
            }
        }

        return list;
    }

	/**
	 * Takes the file name from the provider's display name. baseName drops any directory part and
	 * refuses "." and "..", so the copy lands directly in the cache directory. fullpath is the
	 * shown remote path, cachefile the cache-relative name, and abspath the disk file that is
	 * written.
	 */
	public void cacheUri(Context context, Handler handler, FileTaskManager.TaskListener listener, String remotePath, boolean cached, FileOps.LoadCallback callback) {
        try {
            String fname = baseName(this.readDisplayNameFromString(context, remotePath));
            String fullpath;
            if (fname == null || fname.isEmpty()) {
                IntHolder.setValue(-1);
                if (callback != null) {
                    callback.onError();
                }

                return;
            }

            fullpath = ViewUtils.joinPath(this.getRootPath(), fname);
            String cachefile = ViewUtils.joinPath(CachePaths.getTypeDir(context, StorageType.CACHE), fname);

            String abspath = StoragePaths.resolveAbsolute(context, cachefile);
            if (handler != null) {
                // With a handler, the expected size becomes 1; the skip test below then compares
                // the existing file against that value.
                this.setCurrentPath(fullpath);
                this.setFileSize(1L);
            }

            try {
                File file = new File(abspath);
                // Reuses the existing copy only when its length matches and either the caller
                // marks it cached or the overwrite policy is SKIP.
                if (file.exists() && file.length() == this.getFileSize() && (cached || MyApp.instance.getOverwritePolicy() == OverwritePolicy.SKIP)) {
                    IntHolder.setValue(0);

                    if (callback != null) {
                        callback.onLoaded(cachefile, false);
                    }

                    return;
                }
            } catch (Exception e) {
            }

            Uri uri = Uri.parse(remotePath);
            if (uri == null) {
                if (callback != null) {
                    callback.onError();
                }

                return;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                if (callback != null) {
                    callback.onError();
                }

                return;
            }

            this.setCurrentPath(fullpath);
            resetFlags();
            // The lambda captures abspath for writing and cachefile for reporting;
            // downloadFromResolver sets status and callbacks itself.
            Runnable run = () -> this.downloadFromResolver(resolver, uri, callback, abspath, cachefile, context, handler);

            // without a callback the download runs synchronously
            if (callback == null) {
                run.run();
            } else {
                if (this.taskQueue == null) {
                    this.taskQueue = new BackgroundTask();
                }

                this.taskQueue.startThread(run);
            }

        } catch (Exception e) {
            IntHolder.setValue(-1);

            if (callback != null) {
                callback.onError();
            }

        }
    }

	/**
	 * Looks up the normalised, alias-free path. An empty path gives an empty string.
	 */
	public String getNameForPath(androidx.appcompat.app.AppCompatActivity context, String path) {
        path = ViewUtils.normalizePath(StoragePaths.stripRootAlias(context, path));

        if (path != null && !path.isEmpty()) {
            return this.nameByPath.getString(path);
        } else {
            return "";
        }
    }

	/**
	 * An empty name is stored as "root". Both maps are written, so a repeated path or name
	 * overwrites its earlier mapping.
	 */
	public void mapPathName(androidx.appcompat.app.AppCompatActivity context, String path, String name) {
        path = ViewUtils.normalizePath(StoragePaths.stripRootAlias(context, path));

        if (path != null && !path.isEmpty()) {
            if (name == null || name.isEmpty()) {
                name = "root";
            }

            this.nameByPath.putString(path, name);
            this.pathByName.putString(name, path);
        }
    }

	/**
	 * Same steps as cacheUri, but the name comes from the Uri directly and the copy reads through
	 * a DocumentFile.
	 */
	public void cacheDocument(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, Uri uri, boolean cached, FileOps.LoadCallback callback) {
        try {
            String fname = baseName(this.readDisplayName(activity, uri));
            String fullpath;
            if (fname == null || fname.isEmpty()) {
                IntHolder.setValue(-1);
                if (callback != null) {
                    callback.onError();
                }
                return;
            }

            fullpath = ViewUtils.joinPath(this.getRootPath(), fname);
            String cachefile = ViewUtils.joinPath(CachePaths.getTypeDir(activity, StorageType.CACHE), fname);

            String abspath = StoragePaths.resolveAbsolute(activity, cachefile);
            if (handler != null) {
                this.setCurrentPath(fullpath);
                this.setFileSize(1L);
            }

            try {
                File file = new File(abspath);
                if (file.exists() && file.length() == this.getFileSize() && (cached || MyApp.instance.getOverwritePolicy() == OverwritePolicy.SKIP)) {
                    IntHolder.setValue(0);

                    if (callback != null) {
                        callback.onLoaded(cachefile, false);
                    }
                    return;
                }
            } catch (Exception ignore) {}

            // fromSingleUri wraps a single document; the copy reads through it with SafFileUtils.
            androidx.documentfile.provider.DocumentFile docfile = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, uri);
            if (docfile == null) {
                if (callback != null) {
                    callback.onError();
                }
                return;
            }

            this.setCurrentPath(fullpath);
            resetFlags();
            Runnable run = () -> this.downloadFromDocument(activity, docfile, callback, abspath, cachefile, handler);

            // without a callback the download runs synchronously
            if (callback == null) {
                run.run();
            } else {
                if (this.taskQueue == null) {
                    this.taskQueue = new BackgroundTask();
                }
                this.taskQueue.startThread(run);
            }

        } catch (Exception e) {
            IntHolder.setValue(-1);
            if (callback != null) {
                callback.onError();
            }
        }
    }

	public StorageType getProtocol() { return this.protocol; }

	public abstract void changeDirectory(androidx.appcompat.app.AppCompatActivity activity, String path);

	public String resolveDirectory(androidx.appcompat.app.AppCompatActivity activity, String path) {
        return this.Source_resolveDirectoryForUse(activity, path, true);
    }

	/**
	 * Null, empty or "/" input gives the root name when absolute and "/" otherwise. When absolute,
	 * the root alias is stripped and "/" maps to the root name. When not absolute, the root
	 * segment is taken and null or empty maps to "/". On any exception the same defaults are
	 * returned.
	 */
	public String Source_resolveDirectoryForUse(androidx.appcompat.app.AppCompatActivity activity, String path, boolean absolute) {
        String result = "/";
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            try {
                StorageType prot = this.getProtocol();
                // SMB and WebDAV names may carry a "#" suffix that is cut off
                if (prot == StorageType.SMB || prot == StorageType.WEBDAV) {
                    // Example: "/share/dir#2" gives leaf "dir#2", where "#" is at offset 3, so the
                    // path becomes "/share/dir". A leaf starting with "#" has offset 0 and is kept
                    // whole.
                    String normalized = ViewUtils.normalizePath(path);
                    String parentPath = ViewUtils.getParentPath(normalized);
                    String leaf = ViewUtils.getFileName(normalized);
                    int offset = leaf.indexOf("#");
                    if (offset > 0) {
                        path = ViewUtils.joinPath(parentPath, ViewUtils.substring(leaf, 0, offset));
                    }
                }

                String pinnedPath = ViewUtils.normalizePath(path);

                if (pinnedPath != null && !pinnedPath.isEmpty()) {
                    if (absolute) {
                        pinnedPath = StoragePaths.stripRootAlias(activity, pinnedPath);
                    } else {
                        pinnedPath = StoragePaths.getRootSegment(activity, pinnedPath);
                    }
                }

                if (absolute) {
                    if (pinnedPath == null || pinnedPath.equals("/")) {
                        return this.getRootPath();
                    }
                } else {
                    if (pinnedPath == null) {
                        return result;
                    }

                    if (pinnedPath.isEmpty()) {
                        return result;
                    }
                }

                result = pinnedPath;
                return result;
            } catch (Exception e) {
                if (absolute) {
                    return this.getRootPath();
                }
                return "/";
            }
        }

        if (absolute) {
            return this.getRootPath();
        }
        return "/";
    }

	public String resolveDirectoryStrict(androidx.appcompat.app.AppCompatActivity activity, String path) {
        return this.Source_resolveDirectoryForUse(activity, path, false);
    }

	/**
	 * Only computes the cache name and stores it in localPath; nothing is downloaded. It returns
	 * "" with -1 when no name can be read.
	 */
	public String resolveCachedPath(androidx.appcompat.app.AppCompatActivity activity, String remotePath) {
        String fname;

        try {
            fname = baseName(this.readDisplayNameFromString(activity, remotePath));

            if (fname != null && !fname.isEmpty()) {
                IntHolder.setValue(0);
                return this.localPath = ViewUtils.joinPath(CachePaths.getTypeDir(activity, StorageType.CACHE), fname);
            }

            IntHolder.setValue(-1);
            return "";
        } catch (Exception e) {
            IntHolder.setValue(-1);
            return "";
        }
    }

	/**
	 * Queries all columns and reads "_display_name", the platform's display-name column. The
	 * status starts at -1010 and ends at 0 on success or -1 on failure. It also clears cancel and
	 * abort through setCancelled(false).
	 */
	public String readDisplayNameFromString(Context context, String remotePath) {
        try {
            IntHolder.setValue(-1010);
            setCancelled(false);
            Uri uri = Uri.parse(remotePath);
            if (uri == null) {
                return "";
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return "";
            }

            Cursor cursor = resolver.query(uri, (String[])null, (String)null, (String[])null, (String)null);

            String name;
            try {
                // A missing or empty cursor becomes an IOException, so it ends in the outer catch
                // with -1 and "".
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("Empty cursor returned for file.");
                }

                int columnIndex = cursor.getColumnIndex("_display_name");
                name = cursor.getString(columnIndex);
            } catch (Throwable primary) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                }

                throw primary;
            }

            cursor.close();

            IntHolder.setValue(0);
            return name;
        } catch (Exception e) {
            IntHolder.setValue(-1);
            return "";
        }
    }

	/**
	 * Same lookup as readDisplayNameFromString, starting from a Uri instead of its string form.
	 */
	public String readDisplayName(Context context, Uri uri) {
        try {
            IntHolder.setValue(-1010);
            setCancelled(false);
            if (uri == null) {
                return "";
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return "";
            }

            Cursor cursor = resolver.query(uri, (String[])null, (String)null, (String[])null, (String)null);

            String name;
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("Empty cursor returned for file.");
                }

                int columnIndex = cursor.getColumnIndex("_display_name");
                name = cursor.getString(columnIndex);
            } catch (Throwable primary) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                }

                throw primary;
            }

            cursor.close();

            IntHolder.setValue(0);
            return name;
        } catch (Exception e) {
            IntHolder.setValue(-1);
            return "";
        }
    }

	/**
	 * Joins the app files directory with cachePrefix; getCacheIdPath adds ".id" to this path.
	 */
	public String getCacheFilePath(Context context) { return ViewUtils.joinPath(StoragePaths.getFilesDirPath(context), this.cachePrefix); }

	public String getCacheIdPath(Context context) { return this.getCacheFilePath(context) + ".id"; }

	/**
	 * Example: "a/b/c.pdf" gives "c.pdf"; with no slash, lastIndexOf returns -1 and the whole name
	 * is kept; "x/" gives "". Null passes through as null.
	 */
	private static String baseName(String name) {
        if (name == null) {
            return null;
        }

        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }

        return base;
    }

	/**
	 * Compares hashes of the current and given sources; a null source counts as unchanged.
	 */
	public boolean hasSourceChanged(RemoteProfile source) {
        if (source == null) return false;

        String oldsig = this.computeKey(this.getSource());
        String newsig = this.computeKey(source);

        if (oldsig.equals(newsig)) return false;

        return true;
    }

	/**
	 * Joins protocol code, host, port, account and token with "#", lowercases the text and hashes
	 * it. Example: code 5, host "Srv", port 445, account "Me" and an empty token give
	 * "5#srv#445#me#" before hashing. A null source hashes the FILE code with empty fields.
	 */
	protected String computeKey(RemoteProfile source) {
        int protocol = StorageType.FILE.getCode();
        String host = "";
        int port = 0;
        String account = "";
        String token = "";

        if (source != null) {
            protocol = source.getProtocolCode();
            host = source.getHost();
            port = source.getPort();
            account = source.getAccount();
            token = source.getToken();
        }

        // Lowercasing makes sources that differ only in letter case hash alike.
        String sig = protocol + "#" + host + "#" + port + "#" + account + "#" + token;
        return ViewUtils.hashString(sig.toLowerCase());
    }

	public void storeList(Context activity, String cacheType, String value, List list) {
        // The readiness checks sit outside the try, but only a failure in saveList is swallowed.
        if (MyApp.instance.getCacheDb() == null) {
            return;
        }

        if (!MyApp.instance.getCacheDb().isConfigReady()) {
            return;
        }

        try {
            CacheManager.saveList(activity, cacheType, value, list);
        } catch (Exception e) {}
    }

	public void clearListCache() {
        this.cachedKey = "";
        this.cachedFiles = null;
    }

	/**
	 * Works on a list of BookEntry objects; findEntryIndex does the same on raw strings. Both
	 * return -1 for null, empty or unmatched input.
	 */
	public int indexOfEntry(Context context, List entries, String path) {
        if (entries != null && !entries.isEmpty()) {
            path = resolvePath(context, path);

            for(int i = 0; i < entries.size(); ++i) {
                BookEntry rf = (BookEntry) entries.get(i);

                if (rf != null && rf.getFirstSegment().equalsIgnoreCase(path)) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

	/**
	 * Parses each raw string on every comparison; unparsable items never match.
	 */
	public int findEntryIndex(Context context, List entries, String path) {
        if (entries != null && !entries.isEmpty()) {
            path = resolvePath(context, path);

            for(int i = 0; i < entries.size(); ++i) {
                BookEntry rf = BookEntry.parse((String)entries.get(i));

                if (rf != null && rf.getFirstSegment().equalsIgnoreCase(path)) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

	/**
	 * Returns the cached listing parsed into a list. It returns null when nothing is stored, the
	 * value is empty, or an error occurs.
	 */
	public List loadFileList(Context context, String path) {
        try {
            String saf = StoragePaths.stripRootAlias(context, path);
            BookEntry item;
            long flen;

            // local files pass their size so stale cache entries are ignored
            if (!StoragePaths.isInternalPath(context, saf) && !StoragePaths.isUnderExtSdRoot(context, saf)
                    || (item = BookEntry.parse(StoragePaths.resolveAbsolute(context, path))) == null
                    || (flen = new FileValidator(context, item.getFirstSegment()).length()) <= 0L) {
                flen = -1L;
            }

            String rawpath = resolvePath(context, path);
            // CacheManager receives the local file length, or -1, alongside the key to judge the
            // stored entry.
            String cached = CacheManager.readCachedValue(context, this.cacheName, rawpath, flen);

            if (cached != null && !cached.isEmpty()) {
                return ViewUtils.parseList(cached);
            }
        } catch (Exception e) {}

        return null;
    }

	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public void setHandler(Handler handler) { this.handler = handler; }

	public void setCurrentPath(String path) { this.currentPath = path; }

	/**
	 * A connect result, good or bad, clears stopped so a later stop request is not mistaken for
	 * the old one. With no handler, nothing is posted.
	 */
	public void notifyStatus(ScanAction action) {
        try {
            if (action == ScanAction.CONNECT_OK || action == ScanAction.CONNECT_ERROR) {
                this.clearStopped();
            }

            if (this.handler != null) this.handler.sendEmptyMessage(action.code());
        } catch (Exception e) {}
    }

	/**
	 * Set to 1 by the task manager when a connect succeeds. Queued tasks other than the connect
	 * steps run only while it is above 0.
	 */
	public int connectState = 0;

	/**
	 * The address a cloud SDK sends url to. The setting "<sdk>.server" (a system property, e.g.
	 * http://127.0.0.1:8080) points that SDK at a server on this machine: the scheme, host and port
	 * of url are replaced by it. Unset, the SDK's own host stays.
	 */
	public static String serverUrl(String sdk, String url) {
		String server = System.getProperty(sdk + ".server", "");
		// The search for the path starts three characters past "://". For example, when "://"
		// begins at index 5, the search starts at 8, so the first slash after the host marks the
		// kept path. Without such a slash only the server string is returned.
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server.isEmpty() ? url : server + (path < 0 ? "" : url.substring(path));
	}

	/** The filter text a listing is asked for, trimmed; null counts as no filter. */
	public static String parseFilter(String filter) {
		return filter == null ? "" : filter.trim();
	}

	/** Entries the last batch tried (each attempt counts, before its outcome is known). */
	public int getFileCountAll() { return this.getTriedCount(); }

	/** Storages without an account have nothing to sign out of. */
	public boolean prepareSignOut(androidx.appcompat.app.AppCompatActivity activity) { return true; }

	/** Closes the connection of a network storage; local storage holds none. */
	public boolean disconnect(Context context) { return true; }
}
