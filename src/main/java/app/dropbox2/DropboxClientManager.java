/*
 * Process-wide holder for the DbxClientV2 that is built from DropboxClientProvider's shared
 * request config.
 */
package app.dropbox2;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Keeps one authenticated DbxClientV2; initClient must run before getClient is called.
 */
public abstract class DropboxClientManager {
	private static DbxClientV2 client = null;

	public static DbxClientV2 getClient() {
		DbxClientV2 dropboxApiClient = client;
		// The static field is read once into a local, so the null check and the return see the
		// same value.
		if (dropboxApiClient == null)
			throw new IllegalStateException("Client not initialized.");
		return dropboxApiClient;
	}

	public static void initClient(Context context, String accessToken) {
		if (client == null)
			client = new DbxClientV2(DropboxClientProvider.getClient(context), accessToken);
	}

	public static void clearClient() {
		try {
			client = null;
		} catch (Exception e) {}
	}
}
