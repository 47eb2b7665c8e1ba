package app.dropbox2;

import android.content.Context;

import app.cloud.DropboxApiClient;

/**
 * Keeps one authenticated DropboxApiClient; initClient must run before getClient is called.
 */
public abstract class DropboxClientManager {
	private static DropboxApiClient client = null;

	public static DropboxApiClient getClient() {
		DropboxApiClient dropboxApiClient = client;
		if (dropboxApiClient == null)
			throw new IllegalStateException("Client not initialized.");
		return dropboxApiClient;
	}

	public static void initClient(Context context, String accessToken) {
		// The first access token wins; a later token is ignored until clearClient resets the
		// field.
		if (client == null)
			client = new DropboxApiClient(DropboxClientProvider.getClient(context), accessToken);
	}

	public static void clearClient() {
		try {
			client = null;
		} catch (Exception e) {}
	}
}
