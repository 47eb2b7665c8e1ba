/*
 * Builds the shared Dropbox request config on first use. Its HTTP requestor rewrites every request
 * URL through RemoteFileCache.serverUrl with the "dropbox" key before the connection opens. Every
 * DbxClientV2 built on this config, such as the one in DropboxClientManager, therefore sends its
 * API calls to the rewritten addresses.
 */
package app.dropbox2;

import android.content.Context;

import app.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor.Header;
import com.dropbox.core.http.StandardHttpRequestor;
import app.remote.ViewUtils;
import app.dropbox.RemoteFileCache;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Holds one shared DbxRequestConfig for the process; it is built lazily on first request and reused
 * afterwards.
 */
public abstract class DropboxClientProvider {
	private static DbxRequestConfig client = null;

	public static DbxRequestConfig getClient(Context context) {
		try {
			if (client == null) {
				StandardHttpRequestor requestConfig = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
					@Override
					protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
						// The rewrite happens before the base class opens the connection, so it
						// covers both streaming and non-streaming requests.
						return super.prepRequest(RemoteFileCache.serverUrl("dropbox", url), headers, streaming);
					}
				};

				// The client identifier sent to Dropbox comes from the app's string resources.
				String clientIdentifier = ViewUtils.getString(context, R.string.dropbox_name);

				client = DbxRequestConfig.newBuilder(clientIdentifier)
					.withHttpRequestor(requestConfig)
					.build();

			}
		} catch (Exception e) {}
		// If building fails, client stays null and null is returned. The next call tries the build
		// again.
		return client;
	}
}
