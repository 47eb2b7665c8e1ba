/*
 * Moves the viewer's configuration file between a remote backup root and a local cache file
 * through a FileTaskManager service, reporting the outcome to a TransferCallback. startDownload
 * and startUpload store the callback and set the shared mode, then call start, which creates the
 * process-wide instance and a main-looper Handler. The service copy is given that handler, and
 * messages arriving on it pass through dispatch into handleMessage, which picks onDownloaded,
 * onUploaded or onError according to mode. A transfer is attempted only when isConfigured finds an
 * active platform and a backup root that resolves to a known book entry.
 */
package app.viewer;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.cache.CachePaths;
import app.dropbox.FileTaskManager;
import app.dropbox.RemoteFileCache;
import app.remote.ErrorLogger;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.AutoSaveAfter;
import app.settings3.AutoSaveMode;
import app.settings3.SaveMode;
import app.settings3.LogLevel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;

import androidx.appcompat.app.AppCompatActivity;

public final class TransferManager {

    public final TransferOptions options = new TransferOptions();
    public final long timeoutMillis = 5000L;
    /**
     * Read only in handleError: when true, an upload error finishes the activity.
     */
    public boolean retryEnabled = false;

    /**
     * Direction of the running transfer; handleMessage uses it to choose which callback method and
     * notice apply.
     */
    public enum TransferMode {
        NONE,
        DOWNLOAD,
        UPLOAD
    }

    /**
     * Receives the outcome of one transfer; startDownload fills path with the local temp file so
     * onDownloaded and onError can be told where the file is.
     */
    public abstract static class TransferCallback {

        public TransferMode mode = TransferMode.NONE;
        public String path = "";
        public String message = "";
        public String remote = "";

        public TransferCallback() {
            // In Java, init runs here before a subclass's field initializers, so an override must
            // not rely on its own initialized fields.
            init();
        }

        public void init() {
        }

        public void onDownloaded(String path) {
        }

        public void onUploaded(String path) {
        }

        /**
         * Called with "" when the connection check fails, because no path has been assigned yet.
         */
        public void onError(String path) {
        }
    }

    public static class TransferOptions {

        public boolean cancelled = false;
        public String localPath = "";
        public String remotePath = "";
        public long totalBytes = 0L;
        public boolean resumable = false;
        public long doneBytes = 0L;
        public long elapsed = 0L;
        public SaveMode policy = SaveMode.AUTO;
        public AutoSaveMode encryption = AutoSaveMode.NONE;
        public AutoSaveAfter compression = AutoSaveAfter.NONE;
        public boolean verify = true;
        public boolean overwrite = false;
    }

    /**
     * Created only by start, and only once isConfigured is true; static helpers return false or do
     * nothing while it is null.
     */
    private static TransferManager instance = null;
    private FileTaskManager deviceService = null;
    private Handler handler = null;
    /**
     * Handed to handleMessage by the handler's callback; each ensureHandler call overwrites it.
     */
    private AppCompatActivity handlerActivity = null;
    /**
     * Set just before a copy begins; with NONE, copy results call neither onDownloaded nor
     * onUploaded.
     */
    private TransferMode mode = TransferMode.NONE;
    private Thread worker = null;
    private TransferCallback callback = null;
    private final boolean active = false;
    private final AppCompatActivity activity = null;
    public TransferManager() {
    }

    /**
     * Resolves the storage for the backup root and closes it, ignoring every failure; does nothing
     * until an instance exists.
     */
    public static void applyConfig(Context context) {
        try {
            if (getInstance() == null) return;
            FileTaskManager service = getInstance().getService(context);
            if (service == null) return;
            String root = getRootPath();
            BookEntry entry = service.resolveStorage(context, root);
            service.closeStorageFor(context, entry);
        } catch (Exception e) {
        }
    }

    /**
     * A download error goes to onError with the callback's path, while an upload error only
     * finishes an activity when retryEnabled is set; with NONE only progress is closed.
     */
    private void handleError(AppCompatActivity activity) {
        closeProgress(activity.getApplicationContext());
        if (mode == TransferMode.DOWNLOAD) {
            if (callback != null) {
                callback.onError(callback.path);
            }
            return;
        }
        if (mode == TransferMode.UPLOAD) {
            if (retryEnabled) {
                MyApp.a.finishActivity(this.activity != null ? this.activity : activity);
            }
        }
    }

    public static TransferManager getInstance() {
        return instance;
    }

    public static String getRootPath() {
        return MyApp.a.getBackupHost();
    }

    /**
     * When not configured it only calls applyConfig and returns, so no instance or handler exists
     * afterwards.
     */
    public static void start(AppCompatActivity activity) {
        try {
            if (!isConfigured()) {
                applyConfig(activity);
                return;
            }
            if (instance == null) {
                instance = new TransferManager();
            }
            instance.ensureHandler(activity);
        } catch (Exception e) {
        }
    }

    /**
     * The handler is created once. The most recent activity passed in is used for every later
     * message.
     */
    private void ensureHandler(AppCompatActivity activity) {
        handlerActivity = activity;
        if (handler != null) {
            return;
        }
        // Bound to the main looper, so handleMessage runs on the UI thread whatever thread posts;
        // the lambda reads handlerActivity at delivery, not at creation.
        handler = new Handler(Looper.getMainLooper(), message -> TransferManager.this.dispatch(handlerActivity, message));
    }

    /**
     * Needs an active platform, a non-empty normalized backup root and a book found under that
     * name; any exception counts as not configured.
     */
    public static boolean isConfigured() {
        try {
            if (!isPlatformReady()) return false;
            String root = ViewUtils.normalizePath(getRootPath());
            if (root.isEmpty()) return false;
            return MyApp.a.findBookByName(root) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPlatformReady() {
        return MyApp.a.isActive();
    }

    /**
     * Works on a copy of the message. Returning true tells Handler the message was consumed; false
     * lets Handler.handleMessage run too.
     */
    private boolean dispatch(AppCompatActivity activity, Message message) {
        try {
            Message copy = new Message();
            copy.copyFrom(message);
            return handleMessage(activity, copy);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forwards the result to the service only when an instance, a service and a valid
     * configuration all exist; otherwise, and on any exception, reports false.
     */
    public static boolean onActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
        if (getInstance() == null) return false;
        FileTaskManager service = getInstance().getService(activity);
        if (service == null) return false;
        if (!isConfigured()) return false;
        try {
            return service.onActivityResult(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same gates as onActivityResult, with the answer taken from the service's checkStorage.
     */
    public static boolean handleBack(AppCompatActivity activity) {
        if (getInstance() == null) return false;
        FileTaskManager service = getInstance().getService(activity);
        if (service == null) return false;
        if (!isConfigured()) return false;
        try {
            return service.checkStorage(activity);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returning "" makes buildConfigPath put the file directly under the root.
     */
    public String getExtraSuffix(Context context) {
        return "";
    }

    public String createTempConfigPath(Context context) {
        try {
            // Prefixed with the current millis, so a time of 1234 gives "1234.ezview.ezvcfg" and
            // calls in different milliseconds get distinct names.
            String path = CachePaths.getCachePathFor(context, System.currentTimeMillis() + ".ezview.ezvcfg");
            return CachePaths.buildCachePath(context, path, true);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins the normalized backup root, any extra suffix and "ezview.ezvcfg"; an empty root or an
     * exception gives "".
     */
    public String buildConfigPath(Context context) {
        try {
            String root = getRootPath();
            if ((root = ViewUtils.normalizePath(root)).isEmpty()) return "";
            String extra = getExtraSuffix(context);
            String path = root;
            if (!extra.isEmpty()) {
                path = ViewUtils.joinPath(path, extra);
            }
            return ViewUtils.joinPath(path, "ezview.ezvcfg");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the cache manager on the shared instance, not on this, and returns null until start
     * has created that instance.
     */
    public FileTaskManager getService(Context context) {
        if (instance == null) return null;
        instance.deviceService = FileOps.getCacheManager();
        return instance.deviceService;
    }

    /**
     * Three gates in turn: any connection, then Wi-Fi when the Wi-Fi list is enabled, then Wi-Fi
     * again when the network-Wi-Fi-down flag is set; each failure calls onError("") and returns
     * false.
     */
    public boolean checkConnection(Context context, TransferCallback callback) {
        if (!ViewUtils.isConnected(context)) {
            if (callback != null) {
                callback.onError("");
            }
            return false;
        }
        if (MyApp.a.isWifyListEnabled()) {
            if (!ViewUtils.isWifiAvailable(context)) {
                if (callback != null) {
                    callback.onError("");
                }
                return false;
            }
        }
        if (MyApp.a.isNetworkWifiDown()) {
            if (!ViewUtils.isWifiAvailable(context)) {
                if (callback != null) {
                    callback.onError("");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Closing progress here only flushes ErrorLogger.
     */
    public void closeProgress(Context context) {
        ErrorLogger.flush();
    }

    /**
     * Returns true when a message is fully handled; any exception, including an unknown code,
     * returns false.
     */
    private boolean handleMessage(AppCompatActivity activity, Message message) {
        try {
            AppMessage msgType = AppMessage.fromValue(message.what);
            switch (msgType) {
                case MSG_ERROR: {
                    handleError(activity);
                    return true;
                }
                case MSG_HIDE: {
                    closeProgress(activity.getApplicationContext());
                    return false;
                }
                case MSG_CONNECT_OK: {
                    return true;
                }
                case MSG_CONNECT_ERROR: {
                    handleError(activity);
                    return true;
                }
                // Lets the service finish its post-copy work first, ignoring its failures, then
                // reports by mode; an upload also shows a non-progress notice.
                case MSG_CONFIG_COPY_OK: {
                    closeProgress(activity);
                    if (message.getData() != null) {
                        message.getData().getString("file");
                    }
                    try {
                        FileTaskManager service = getService(activity);
                        if (service != null) {
                            service.afterConfigCopy(activity);
                        }
                    } catch (Exception e) {
                    }
                    if (mode == TransferMode.DOWNLOAD) {
                        closeProgress(activity);
                        if (callback != null) {
                            callback.onDownloaded(callback.path);
                        }
                        return true;
                    }
                    if (mode == TransferMode.UPLOAD) {
                        closeProgress(activity);
                        showNotice(activity.getApplicationContext(), 2131821554, false);
                        if (callback != null) {
                            callback.onUploaded(callback.path);
                        }
                        return true;
                    }
                    return true;
                }
                // Shows a progress notice chosen by direction and leaves the message unconsumed.
                case MSG_CONFIG_COPY_START: {
                    if (mode == TransferMode.DOWNLOAD) {
                        showNotice(activity.getApplicationContext(), 2131821531, true);
                        return false;
                    }
                    if (mode == TransferMode.UPLOAD) {
                        showNotice(activity.getApplicationContext(), 2131821542, true);
                        return false;
                    }
                    return false;
                }
                case MSG_CONFIG_COPY: {
                    return false;
                }
                // Both directions report onError with the callback's path.
                case MSG_CONFIG_COPY_ERROR: {
                    closeProgress(activity.getApplicationContext());
                    if (mode == TransferMode.DOWNLOAD) {
                        if (callback != null) {
                            callback.onError(callback.path);
                        }
                        return true;
                    }
                    if (mode == TransferMode.UPLOAD) {
                        if (callback != null) {
                            callback.onError(callback.path);
                        }
                        return true;
                    }
                    return true;
                }
                case MSG_WAIT_CONNECT: {
                    showNotice(activity.getApplicationContext(), 2131821690, false);
                    return true;
                }
                // Sent by the start methods before copying; the notice depends on mode, with a
                // third one when mode is NONE.
                case MSG_WAIT_WORK: {
                    if (mode == TransferMode.DOWNLOAD) {
                        showNotice(activity.getApplicationContext(), 2131821531, true);
                        return false;
                    }
                    if (mode == TransferMode.UPLOAD) {
                        showNotice(activity.getApplicationContext(), 2131821542, true);
                        return false;
                    }
                    showNotice(activity.getApplicationContext(), 2131821529, true);
                    return false;
                }
                // Prefers the activity field over the activity the handler passed in.
                case MSG_DEVICE_LOGIN_REQ: {
                    FileTaskManager service = FileOps.getCacheManager();
                    service.refreshGdrive(this.activity != null ? this.activity : activity);
                    return true;
                }
                case MSG_FILE_COPY: {
                    return false;
                }
                // Per-file copy, download, upload and list messages are left unconsumed.
                case MSG_FILE_COPY_ERROR:
                case MSG_FILE_COPY_OK:
                case MSG_FILE_COPY_START:
                case MSG_FILE_DOWN:
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_DOWN_OK:
                case MSG_FILE_DOWN_START:
                case MSG_FILE_LIST_ERROR:
                case MSG_FILE_LIST_OK:
                case MSG_FILE_UPLOAD:
                case MSG_FILE_UPLOAD_ERROR:
                case MSG_FILE_UPLOAD_OK:
                case MSG_FILE_UPLOAD_START: {
                    return false;
                }
                case MSG_FILE_DOWN_PERM_ERROR: {
                    closeProgress(activity.getApplicationContext());
                    if (callback != null) {
                        callback.onError(callback.path);
                    }
                    return true;
                }
                // Any other code is passed on to the app, but only while a worker thread is set.
                default: {
                    if (worker != null) {
                        MyApp.a.postSimpleMessage(msgType.getValue());
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the absolute path parses and its first segment names a file FileValidator
     * reports as valid with a size above zero; any failure gives false.
     */
    public boolean hasContent(AppCompatActivity activity, String path) {
        if (path != null) {
            if (!path.isEmpty()) {
                try {
                    BookEntry entry = BookEntry.parse(StoragePaths.resolveAbsolute(activity, path));
                    if (entry == null) return false;
                    String fileName = entry.getFirstSegment();
                    FileValidator wrapper = new FileValidator(activity, fileName);
                    if (wrapper.getSize() <= 0L || !wrapper.isValid()) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    public void sendMessage(int what) {
        // Goes through the handler created by ensureHandler on this object.
        ViewUtils.sendToHandler(handler, what);
    }

    public void showNotice(Context context, int id, boolean progress) {
        MessageDispatcher.showLevelResourceFlagged(context, LogLevel.SYSTEM, id, progress);
    }

    /**
     * Order matters: callback, mode and paths are set before start creates the handler, and the
     * copy is requested only after the old local file is deleted.
     */
    public void startDownload(AppCompatActivity activity, Handler syncHandler, TransferCallback callback) {
        // Stored before the null checks, so a later null callback replaces the previous one.
        this.callback = callback;
        if (this.callback == null) return;
        if (activity == null) return;
        try {
            if (!TransferManager.isConfigured()) return;
            if (!checkConnection(activity, this.callback)) return;
        } catch (Exception e) {
        }
        String remotePath;
        String localPath;
        String localDir;
        FileTaskManager service;
        try {
            // path is cleared and then set to the local temp file before any step can fail, so
            // onError gets the target path.
            TransferManager.TransferMode fileMode = TransferManager.TransferMode.DOWNLOAD;
            this.callback.mode = fileMode;
            this.callback.path = "";
            this.callback.remote = "";
            remotePath = buildConfigPath(activity);
            localPath = createTempConfigPath(activity);
            localDir = ViewUtils.getParentDir(localPath);
            this.callback.path = localPath;
            this.callback.remote = localPath;
            applyConfig(activity);
            mode = fileMode;
            // Clears the cancel flag and aborts pending cache work before the new copy starts.
            RemoteFileCache.setCancelled(false);
            RemoteFileCache.abort();
            start(activity);
            service = getService(activity);
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError(this.callback.path);
            }
            return;
        }
        // Without a service the download fails at once through onError.
        if (service == null) {
            if (this.callback != null) {
                this.callback.onError(this.callback.path);
            }
            return;
        }
        try {
            // Drops the current storage's entry for the remote file's folder before copying;
            // failures are ignored.
            if (service.getCurrentStorage() != null) {
                service.getCurrentStorage().forgetEntry(activity, ViewUtils.getParentDir(remotePath));
            }
        } catch (Exception e) {
        }
        try {
            sendMessage(AppMessage.MSG_WAIT_WORK.getValue());
            // Removes the previous file at the temp path before the copy writes there.
            SafFileUtils.deleteFile(activity, localPath);
            FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener() {
            };
            // Copies the remote config file into the local folder; results arrive as messages on
            // the handler.
            service.configCopyVarargs(activity, handler, listener, localDir, remotePath);
        } catch (Exception e) {
        }
    }

    /**
     * Refuses to start unless the local file has content; it then copies that file into the remote
     * config folder, with results arriving on the handler like a download's.
     */
    public void startUpload(AppCompatActivity activity, Handler syncHandler, String localPath, TransferCallback callback) {
        this.callback = callback;
        if (this.callback == null) return;
        if (activity == null) return;
        try {
            if (!TransferManager.isConfigured()) return;
            if (!hasContent(activity, localPath)) return;
            if (!checkConnection(activity, this.callback)) return;
        } catch (Exception e) {
        }
        try {
            // The message is cleared; path and remote stay as the caller left them and are what
            // the upload callbacks receive.
            this.callback.message = "";
            String remotePath = buildConfigPath(activity);
            String remoteDir = ViewUtils.getParentDir(remotePath);
            applyConfig(activity);
            mode = TransferManager.TransferMode.UPLOAD;
            RemoteFileCache.setCancelled(false);
            RemoteFileCache.abort();
            start(activity);
            FileTaskManager service = getService(activity);
            if (service != null) {
                sendMessage(AppMessage.MSG_WAIT_WORK.getValue());
                FileTaskManager.TaskListener listener = new FileTaskManager.TaskListener() {
                };
                service.configCopyVarargs(activity, handler, listener, remoteDir, localPath);
            }
        } catch (Exception e) {
        }
    }
}
