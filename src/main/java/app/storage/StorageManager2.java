/*
 * Owns one StorageProvider per storage type and routes paths, activity results and resume events
 * to them. obtainProvider creates providers on demand and keeps them in a list, so repeated
 * lookups of a type return the same instance. detectType picks a path's type from the app's saved
 * directory entries, or failing that from content URI prefixes. A main-thread Handler reacts to
 * the device-reconnect message by cancelling the meta and folder caches, resetting the Dropbox
 * provider and starting a sync on its current path. onResume records the activity that this
 * reconnect handling uses.
 */
package app.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.download.BackgroundTask;
import app.prefs.KeyValueStore;
import app.remote.RemoteProfile;
import app.remote.ViewUtils;
import app.remote.StorageType;
import app.catalog.AppPaths;
import app.catalog.ListFilter;
import app.remote.StoragePaths;
import app.settings3.AppMessage;
import app.viewer.PendingValueHolder;

public class StorageManager2
{
    public static StorageType defaultType = StorageType.GDRIVE;
    /**
     * Live providers, at most one per StorageType as kept by obtainProvider; onActivityResult and
     * onResume walk this list in creation order.
     */
    private final List providers;
    private final List removedProviders;
    private final BackgroundTask folderCache;
    private final BackgroundTask fileCache;
    private final BackgroundTask metaCache;
    private final BackgroundTask thumbCache;
    private final BackgroundTask listCache;
    private final BackgroundTask tempCache;
    private StorageProvider localProvider;
    /**
     * Set only by onResume; until then getActivity returns null.
     */
    private AppCompatActivity activity;
    private StorageProvider activeProvider;
    private Thread syncThread;
    private boolean busy;
    private String lastPath;
    private int errorCode;
    private final KeyValueStore progressTracker;
    private Handler handler1;
    private Handler handler2;

    public StorageManager2()
    {
        this.providers = new ArrayList();
        this.removedProviders = new ArrayList();
        this.folderCache = new BackgroundTask();
        this.fileCache = new BackgroundTask();
        this.metaCache = new BackgroundTask();
        this.thumbCache = new BackgroundTask();
        this.listCache = new BackgroundTask();
        this.tempCache = new BackgroundTask();
        this.localProvider = null;
        this.activity = null;
        this.activeProvider = null;
        this.syncThread = null;
        this.busy = false;
        this.lastPath = "";
        this.errorCode = 0;
        this.progressTracker = new KeyValueStore();
        this.handler1 = null;
        this.handler2 = null;
        try
        {
            // Creating the FILE provider here puts it at the head of providers.
            this.localProvider = providerOf(StorageType.FILE);
        }
        catch (Exception e)
        {
        }
        ensureHandler();
    }

    public abstract static class SyncCallback
    {
    }

    /**
     * Returns the pooled provider of the given type if there is one. Otherwise it prunes null and
     * NONE-typed entries, closing the latter, then creates, appends and returns a new provider. A
     * type with no case below, such as NONE, gives null, and so does any exception.
     */
    private StorageProvider obtainProvider(List pool, StorageType type)
    {
        try
        {
            for (StorageProvider provider : (List<StorageProvider>) pool)
                if (provider.getType() == type)
                    return provider;
            // Walks backwards so that removing index i does not shift entries not yet visited.
            for (int i = pool.size() - 1; i >= 0; i--)
            {
                try
                {
                    StorageProvider provider = (StorageProvider) pool.get(i);
                    if (provider == null || provider.getType() == StorageType.NONE)
                    {
                        pool.remove(i);
                        if (provider != null)
                            provider.close();
                    }
                }
                catch (Exception ignored)
                {
                }
            }
            StorageProvider newProvider = null;
            switch (type)
            {
                case FTP:
                    newProvider = new FtpProvider(this);
                    break;
                case FILE:
                    newProvider = new LocalFileProvider(this);
                    break;
                case SFTP:
                    newProvider = new SftpProvider(this);
                    break;
                case SMB:
                    // SMB maps to FileChecker and WEBDAV to AppPrefs, both constructed with this
                    // manager and assignable to StorageProvider.
                    newProvider = new FileChecker(this);
                    break;
                case GDRIVE:
                    newProvider = new GoogleDriveProvider(this);
                    break;
                case DROPBOX:
                    newProvider = new DropboxProvider(this);
                    break;
                case ONEDRIVE:
                    newProvider = new OneDriveProvider(this);
                    break;
                case WEBDAV:
                    newProvider = new AppPrefs(this);
                    break;
            }
            if (newProvider != null)
                pool.add(newProvider);
            return newProvider;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static String readText(Context context, String cachePath)
    {
        return readDecodedText(context, cachePath, false);
    }

    /**
     * initBase runs on every call. needsDecode adds a decodeEscaped pass on the path; both
     * branches then resolve the path through StoragePaths.resolveWithRetry and unescape the
     * result.
     */
    public static String readDecodedText(Context context, String cachePath, boolean needsDecode)
    {
        PendingValueHolder.initBase(context);
        if (needsDecode)
        {
            cachePath = ViewUtils.decodeEscaped(cachePath);
            return ViewUtils.unescapeText(StoragePaths.resolveWithRetry(context, cachePath));
        }
        else
        {
            return ViewUtils.unescapeText(StoragePaths.resolveWithRetry(context, cachePath));
        }
    }

    private static boolean isGoogleUri(String cachePath)
    {
        return (cachePath == null || cachePath.isEmpty())
                ? false
                : cachePath.startsWith("content://com.google");
    }

    private static boolean isDropboxUri(String cachePath)
    {
        return (cachePath == null || cachePath.isEmpty())
                ? false
                : cachePath.startsWith("content://com.dropbox");
    }

    /**
     * Returns true only for CODE_DEVICE_RECONNECT, which tells the Handler the message was
     * consumed. Any other code, or a failure while reading the message, returns false. The
     * reconnect work then runs with its errors swallowed, so true is returned even if that work
     * fails.
     */
    private boolean handleMessage(Message message)
    {
        try
        {
            Message copy = new Message();
            copy.copyFrom(message);
            try
            {
                if (copy.getData() != null)
                    copy.getData().getString("file");
            }
            catch (Exception e)
            {
            }
            AppMessage msg = AppMessage.fromValue(copy.what);
            // If fromValue yields null, requireNonNull throws and the catch returns false.
            Objects.requireNonNull(msg);
            if (msg != AppMessage.CODE_DEVICE_RECONNECT)
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        try
        {
            StorageProvider provider = dropboxProvider();
            // Both caches are cancelled before the provider is reset with signIn and then
            // disconnect. The path is read after disconnect, so it is whatever that call leaves
            // behind.
            getMetaCache().cancelNow();
            getFolderCache().cancelNow();
            provider.signIn(getActivity());
            provider.disconnect(getActivity());
            AppCompatActivity act = getActivity();
            String path = provider.getCurrentPath();
            provider.getSyncCallback();
            startSync(act, path, null);
        }
        catch (Exception e)
        {
        }
        return true;
    }

    public boolean startSync(AppCompatActivity activity, String remotePath, SyncCallback callback)
    {
        // Passes ListFilter.getDefault() as the storage key argument.
        return startSyncWithKey(activity, remotePath, ListFilter.getDefault(), callback);
    }

    public boolean startSyncWithKey(AppCompatActivity activity, String remotePath, String storagePath, SyncCallback callback)
    {
        return false;
    }

    /**
     * Uses the provider of the detected type. When none is created, a new LocalFileProvider is
     * made and not added to the pool. A non-FILE provider with no saved directory entry is swapped
     * for the pooled FILE provider; otherwise it takes that entry's settings. Any exception gives
     * null.
     */
    public StorageProvider providerFor(Context context, String path)
    {
        try
        {
            StorageProvider provider = providerOf(detectType(context, path));
            if (provider == null)
                provider = new LocalFileProvider(this);
            if (provider.getType() != StorageType.FILE)
            {
                RemoteProfile profile = MyApp.instance.getDirEntry(context, path);
                if (profile == null)
                {
                    provider = providerOf(StorageType.FILE);
                }
                else
                {
                    provider.applySettings(profile);
                }
            }
            return provider;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public StorageProvider providerOf(StorageType storageType)
    {
        return obtainProvider(providers, storageType);
    }

    public StorageProvider dropboxProvider()
    {
        return providerOf(StorageType.DROPBOX);
    }

    public StorageType detectType(Context context, String path)
    {
        String rooted = StoragePaths.stripRootAlias(context, path);
        if (!StoragePaths.isNamedVolumePath(context, rooted))
            return StorageType.FILE;
        RemoteProfile profile = MyApp.instance.getDirEntry(context, rooted);
        if (profile == null)
        {
            if (isGoogleUri(rooted))
                return StorageType.GDRIVE;
            if (isDropboxUri(rooted))
                return StorageType.DROPBOX;
            return StorageType.FILE;
        }
        String name = profile.getName();
        if (profile.getProtocol() == StorageType.GDRIVE
                || (name.startsWith("google_drive#") && name.contains("@"))
                || name.startsWith("content://"))
            return StorageType.GDRIVE;
        if (profile.getProtocol() == StorageType.DROPBOX)
            return StorageType.DROPBOX;
        if (profile.getProtocol() == StorageType.SMB)
            return StorageType.SMB;
        if (profile.getProtocol() == StorageType.SFTP)
            return StorageType.SFTP;
        if (profile.getProtocol() == StorageType.WEBDAV)
            return StorageType.WEBDAV;
        if (profile.getProtocol() == StorageType.ONEDRIVE)
            return StorageType.ONEDRIVE;
        return StorageType.FTP;
    }

    /**
     * Creates the handler once on the main looper, routing messages to handleMessage. Later calls
     * return the same instance, or null if creation failed.
     */
    public Handler ensureHandler()
    {
        try
        {
            if (handler1 == null)
            {
                final StorageManager2 mgr = this;
                handler1 = new Handler(Looper.getMainLooper(),
                        msg -> mgr.handleMessage(msg));
            }
        }
        catch (Exception e)
        {
        }
        return handler1;
    }

    public AppCompatActivity getActivity()
    {
        AppCompatActivity result = activity;
        if (result == null)
            result = null;
        return result;
    }

    public BackgroundTask getMetaCache()
    {
        return metaCache;
    }

    public BackgroundTask getFolderCache()
    {
        return folderCache;
    }

    /**
     * Offers the result to each provider in list order and stops at the first that claims it; an
     * exception ends the search with false.
     */
    public boolean onActivityResult(AppCompatActivity activity, final int requestCode, int resultCode, final Intent intent)
    {
        try
        {
            for (StorageProvider provider : (List<StorageProvider>) providers)
            {
                if (provider.onActivityResult(activity, requestCode, resultCode, intent))
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public boolean onResume(AppCompatActivity activity)
    {
        // Stored before the providers are asked, so handleMessage uses the latest activity; the
        // first provider returning true stops the loop.
        this.activity = activity;
        try
        {
            for (StorageProvider provider : (List<StorageProvider>) providers)
            {
                if (provider.onResume(activity))
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /** The provider of the storage path lies on (see providerFor). */
    public StorageProvider findProvider(Context context, String path)
    {
        return providerFor(context, path);
    }
}
