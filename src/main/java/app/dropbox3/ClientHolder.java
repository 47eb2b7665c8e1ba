package app.dropbox3;

import android.content.Context;

import app.dropbox.client.DropboxApi;

/**
 * Lazy singleton holder for the Dropbox API client.
 */
public abstract class ClientHolder {

    private static DropboxApi client;

    /**
     * Throws instead of returning null, so initClient must run first.
     */
    public static DropboxApi getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }

    public static void initClient(Context context, String accessToken) {
        // Only the first call creates a client. Later calls keep the first token and service.
        if (client == null) {
            client = new DropboxApi(ApiServiceProvider.getService(context), accessToken);
        }
    }
}
