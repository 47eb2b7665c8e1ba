package app.dropbox3;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Lazy singleton holder for the Dropbox API client.
 */
public abstract class ClientHolder {

    private static DbxClientV2 client;

    /**
     * Throws instead of returning null, so initClient must run first.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }

    public static void initClient(Context context, String accessToken) {
        // Only the first call creates a client. Later calls keep the first token and service.
        if (client == null) {
            client = new DbxClientV2(ApiServiceProvider.getService(context), accessToken);
        }
    }

    /** Forgets the client, so the next initClient builds one for the new token. */
    public static void clearClient() {
        client = null;
    }
}
