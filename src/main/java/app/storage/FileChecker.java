package app.storage;

import app.remote.StorageType;

/**
 * The SMB provider of the storage manager (StorageManager2 makes it for StorageType.SMB). It keeps
 * the base provider's state only; SMB transfers run through app.dropbox.SmbFileProvider.
 */
public class FileChecker extends StorageProvider {
    public FileChecker(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.SMB, "SMB");
    }
}
