package app.dropbox.api;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * {@link DropboxClientFactory} that produces clients backed by {@link DbxClientV2}.
 */
public class DefaultDropboxClientFactory implements DropboxClientFactory {
    private static final String CLIENT_IDENTIFIER = "Reader";
    private final String accessToken;

    public DefaultDropboxClientFactory(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public synchronized DbxClientV2 create() {
        // Each call builds a new DbxClientV2 with the same token; nothing is cached.
        return new DbxClientV2(new DbxRequestConfig(CLIENT_IDENTIFIER), accessToken);
    }
}
