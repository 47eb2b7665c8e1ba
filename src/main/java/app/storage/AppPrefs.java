package app.storage;

import app.remote.StorageType;

/**
 * The WebDAV provider of the storage manager (StorageManager2 makes it for StorageType.WEBDAV). It
 * keeps the base provider's state only; WebDAV transfers run through app.dropbox.WebDavStorage.
 */
public class AppPrefs extends StorageProvider {
    public AppPrefs(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.WEBDAV, "WebDAV");
    }
}
