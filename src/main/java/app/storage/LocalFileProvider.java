/*
 * Provider for local files; it starts out marked writable through setDirty(true) and holds a
 * buffer size of 1024.
 */
package app.storage;

import app.remote.StorageType;

public class LocalFileProvider extends StorageProvider {
    private final int bufferSize;

    public LocalFileProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.FILE, "FILE");
        this.bufferSize = 1024;
        setDirty(true);
    }
}
