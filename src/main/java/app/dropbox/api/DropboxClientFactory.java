package app.dropbox.api;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Factory for creating configured {@link DbxClientV2} instances.
 */
public interface DropboxClientFactory {

    /**
     * Returns a new {@link DbxClientV2}.
     */
    DbxClientV2 create();
}
