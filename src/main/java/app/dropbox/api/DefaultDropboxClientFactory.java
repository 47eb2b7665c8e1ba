package app.dropbox.api;

import app.dropbox.core.DropboxClient;
import app.dropbox.core.HttpDropboxClient;

/**
 * {@link DropboxClientFactory} that produces clients backed by {@link HttpDropboxClient}.
 */
public class DefaultDropboxClientFactory implements DropboxClientFactory {
    private final String accessToken;

    public DefaultDropboxClientFactory(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public synchronized DropboxClient create() {
        // Each call builds a new HttpDropboxClient with the same token; nothing is cached.
        return new HttpDropboxClient(accessToken);
    }
}
