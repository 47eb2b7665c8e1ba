package app.dropbox2;

import android.content.Context;

import app.R;
import app.error.ApiClient;
import app.http.RequestConfig;
import app.remote.ViewUtils;

/**
 * Holds one shared ApiClient for the process; it is built lazily on first request and reused
 * afterwards.
 */
public abstract class DropboxClientProvider {
	private static ApiClient client = null;

	public static ApiClient getClient(Context context) {
		try {
			if (client == null) {
				RequestConfig requestConfig = new RequestConfig(RequestConfig.defaults());

				String clientIdentifier = ViewUtils.getString(context, R.string.dropbox_name);

				client = ApiClient.newBuilder(clientIdentifier)
					.withRequestConfig(requestConfig)
					.build();

			}
		} catch (Exception e) {}
		// Returns null when building fails, and the next call tries to build it again.
		return client;
	}
}
