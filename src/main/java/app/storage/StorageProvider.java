/*
 * Base class for the storage back ends held by StorageManager2. The constructor resets all state,
 * stamps the settings with the provider's type and deletes the provider's cache files, whose names
 * derive from the display name. Subclasses override the sign-in, activity-result, resume and
 * disconnect hooks, which here do little beyond clearing the writable flag. listFiles reads a
 * cached listing for a path through CacheManager and splits it into lines. applySettings copies a
 * saved RemoteProfile into this provider's settings and derives a hashed cache key from the
 * profile's connection fields.
 */
package app.storage;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.StorageType;
import app.prefs.KeyValueStore;
import app.viewer.CacheManager;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.util.List;

public abstract class StorageProvider
{
    public final StorageType type;
    public final String displayName;
    protected final String cacheName;
    protected final StorageManager2 manager;
    /**
     * Owned by this provider and never replaced; applySettings copies profile values into it
     * instead of swapping the reference.
     */
    private final RemoteProfile settings;
    protected String currentPath;
    /**
     * Starts at 0; the Dropbox callback sets it to 1 on both success and reset.
     */
    public int state;
    /**
     * Read by subclasses such as DropboxProvider.isConnected and cleared by resetConnected;
     * nothing here sets it true.
     */
    protected boolean connected;
    private boolean active;
    private boolean pending;
    public boolean authFailed;
    protected String sourceKey;
    protected String workingDir;
    /**
     * Backing field for setDirty.
     */
    protected boolean writable;
    protected int statusCode;
    protected boolean loggedIn;
    protected boolean ready;
    protected String remoteUrl;
    protected List entries;
    public final KeyValueStore taskQueue;
    public final KeyValueStore callbackQueue;
    protected boolean initialized;
    protected String rootPath;
    public String label;
    protected TaskListener listener;
    private int retryCount;
    private int flags;
    private String accountId;
    private long bytesDone;
    private long bytesTotal;

    public abstract static class TaskListener
    {
        public abstract void onProgress(int count);
        public abstract void onSuccess();
        public abstract void onError();
    }

    public StorageProvider(StorageManager2 storageManager, StorageType providerType, String displayName)
    {
        this.settings = new RemoteProfile();
        this.currentPath = "";
        this.connected = false;
        this.active = false;
        this.pending = false;
        this.authFailed = false;
        this.sourceKey = "";
        this.workingDir = "";
        this.writable = false;
        this.statusCode = 0;
        this.loggedIn = false;
        this.ready = false;
        this.remoteUrl = "";
        this.entries = null;
        this.taskQueue = new KeyValueStore();
        this.callbackQueue = new KeyValueStore();
        this.initialized = false;
        this.rootPath = "";
        this.label = "";
        this.retryCount = 0;
        this.flags = 0;
        this.accountId = "";
        this.bytesDone = 0L;
        this.bytesTotal = 0L;
        this.type = providerType;
        this.displayName = displayName;
        // Example: display name "FTP" gives the cache file "easyview.ftp.cache.FTP" in the files
        // directory, with "easyview.ftp.cache.FTP.id" beside it.
        this.cacheName = "easyview.ftp.cache." + displayName;
        this.manager = storageManager;
        this.state = 0;
        try
        {
            getSettings().init();
            getSettings().setProtocol(providerType);
            // Runs on construction, so each new instance starts without the cache files a previous
            // instance of the same display name left.
            clearCache();
        }
        catch (Exception e)
        {
        }
    }

    public void close()
    {
        reset();
    }

    public void clearCache()
    {
        try
        {
            // Passes a null Context to StoragePaths.getFilesDirPath; if anything throws, the
            // remaining files stay in place.
            String dataPath = getCachePath(null);
            String metaPath = getIdPath(null);
            File dataFile = new File(dataPath);
            if (dataFile.exists())
                dataFile.delete();
            File metaFile = new File(metaPath);
            if (metaFile.exists())
                metaFile.delete();
        }
        catch (Exception e)
        {
        }
    }

    public boolean disconnect(Context context)
    {
        setDirty(false);
        return false;
    }

    public void resetConnected()
    {
        connected = false;
    }

    /**
     * A size is looked up only for paths on internal storage or under the external SD root, using
     * a FileValidator on the parsed entry's first segment; a size of zero or less becomes -1. The
     * listing comes from the cache keyed by display name and the resolved text of path. Null is
     * returned when there is no listing, when it is empty, or when anything throws.
     */
    public List listFiles(Context context, String path)
    {
        try
        {
            String cleanPath = StoragePaths.stripRootAlias(context, path);
            long fileSize = -1;
            if (StoragePaths.isInternalPath(context, cleanPath) || StoragePaths.isUnderExtSdRoot(context, cleanPath))
            {
                BookEntry entry = BookEntry.parse(StoragePaths.resolveAbsolute(context, path));
                if (entry != null)
                {
                    FileValidator validator = new FileValidator(context, entry.getFirstSegment());
                    fileSize = validator.getSize();
                    if (fileSize <= 0L)
                        fileSize = -1;
                }
            }
            String urlKey = StorageManager2.readText(context, path);
            String body = CacheManager.readCachedValue(context, displayName, urlKey, fileSize);
            if (body != null && !body.isEmpty())
                return ViewUtils.splitLines(body);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public String getCachePath(Context context)
    {
        String dir = StoragePaths.getFilesDirPath(context);
        return ViewUtils.combinePath(dir, cacheName);
    }

    public String getIdPath(Context context)
    {
        return getCachePath(context) + ".id";
    }

    /**
     * Joins protocol code, host, port, account and token with "#", lowercases the result and
     * hashes it. For example, host "Srv", port 21 and account "Bob" appear as "srv#21#bob" inside
     * the hashed text. A null profile uses the FILE code, empty strings and port 0.
     */
    protected String buildCacheKey(RemoteProfile cfg)
    {
        int proto = StorageType.FILE.getCode();
        String host = "";
        int port = 0;
        String account = "";
        String token = "";
        if (cfg != null)
        {
            proto = cfg.getProtocolCode();
            host = cfg.getHost();
            port = cfg.getPort();
            account = cfg.getAccount();
            token = cfg.getToken();
        }
        String raw = proto + "#" + host + "#" + port + "#" + account + "#" + token;
        return ViewUtils.hashString(raw.toLowerCase());
    }

    public String getCurrentPath()
    {
        // Goes through resolvePath, so subclasses that override resolvePath change this result
        // too.
        return resolvePath(false);
    }

    public String resolvePath(boolean decoded)
    {
        return currentPath;
    }

    public StorageType getType()
    {
        return type;
    }

    public RemoteProfile getSettings()
    {
        return settings;
    }

    public TaskListener getListener()
    {
        return listener;
    }

    public StorageManager2.SyncCallback getSyncCallback()
    {
        return null;
    }

    /**
     * If getRootSegment throws, the input is returned unchanged; if only unescapeText throws, the
     * raw root segment is returned.
     */
    public String decodeName(Context context, String encoded)
    {
        String decoded = encoded;
        try
        {
            decoded = StoragePaths.getRootSegment(context, encoded);
            decoded = ViewUtils.unescapeText(decoded);
            return decoded;
        }
        catch (Exception e)
        {
        }
        return decoded;
    }

    public String getSettingsValue()
    {
        return getSettings().getName();
    }

    public boolean signIn(AppCompatActivity activity)
    {
        setDirty(false);
        return true;
    }

    public boolean onActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public boolean onResume(AppCompatActivity activity)
    {
        return false;
    }

    public void reset()
    {
        pending = false;
        active = false;
    }

    public void setDirty(boolean isDirty)
    {
        writable = isDirty;
    }

    /**
     * A null profile leaves everything unchanged. Otherwise the cache key is computed from the
     * profile before its values are copied in, with true passed to copyFrom.
     */
    public StorageProvider applySettings(RemoteProfile profile)
    {
        if (profile == null)
            return this;
        sourceKey = buildCacheKey(profile);
        settings.copyFrom(profile, true);
        return this;
    }
}
