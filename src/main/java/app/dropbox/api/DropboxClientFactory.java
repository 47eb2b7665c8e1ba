package app.dropbox.api;

import app.dropbox.core.DropboxClient;

/**
 * Factory for creating configured {@link DropboxClient} instances.
 */
public interface DropboxClientFactory {

    /**
     * Returns a new {@link DropboxClient}.
     */
    DropboxClient create();
}
