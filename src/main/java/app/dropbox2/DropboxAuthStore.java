/*
 * Stores Dropbox sign-in state in a private SharedPreferences file and connects the shared client.
 * setup starts the OAuth flow. A later connect picks up the stored token, or the token returned by
 * that flow, and saves it. It passes the token to storeToken, which initializes
 * DropboxClientManager and starts an AccountInfoTask that reports to the registered listener.
 * connect also resets the storage's refreshNeeded flag and listingState, and sends CONNECT_OK or
 * CONNECT_ERROR only when async is true.
 */
package app.dropbox2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import app.viewer.FileOps;

import app.dropbox.ScanAction;

import com.dropbox.core.v2.users.FullAccount;

import com.dropbox.core.android.Auth;

public class DropboxAuthStore {
	private final String prefsName = "ezview_dropbox";
	private final String tokenKey = "access-token";
	private final String credentialKey = "credential";
	private final String userIdKey = "user-id";
	AccountInfoTask.ResultCallback listener;

	public static void prepare(Context context) {

	}

	public static void setup(Context context, String appKey, List<String> scope) {
		Auth.startOAuth2Authentication(context, appKey);
	}

	public boolean isUserId(Context context, String user) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
			String storedUserId = prefs.getString(userIdKey, null);
			return storedUserId != null && user != null && storedUserId.equals(user);
		} catch (Exception e) {}
		return false;
	}

	public void clearUser(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
			// Each apply writes asynchronously. The access token is kept, so a later connect can
			// reuse it.
			prefs.edit().putString(credentialKey, null).apply();
			prefs.edit().putString(userIdKey, null).apply();
		} catch (Exception e) {}
	}

	public void clearAll(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
			prefs.edit().putString(credentialKey, null).apply();
			prefs.edit().putString(tokenKey, null).apply();
			prefs.edit().putString(userIdKey, null).apply();
		} catch (Exception e) {}
	}

	public boolean hasAccessToken(Context context, String user) {
		boolean result = false;
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
			String token = prefs.getString(tokenKey, null);
			// This only checks that some token is stored; the user argument is not consulted.
			result = token != null;
		} catch (Exception e) {}
		return result;
	}

	public boolean connect(Context context, String user, boolean async) {
		boolean result = false;

		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);

			String accessToken = null;

			// A pending refresh skips the stored token, which forces the token from the OAuth flow
			// to be used.
			if (!FileOps.getCacheManager().getDropboxStorage().refreshNeeded)
				accessToken = prefs.getString(tokenKey, null);

			FileOps.getCacheManager().getDropboxStorage().refreshNeeded = false;

			if (accessToken == null) {
				accessToken = Auth.getOAuth2Token();
				if (accessToken != null) {
					prefs.edit().putString(tokenKey, accessToken).apply();
					storeToken(context, accessToken, async);
				}
			} else
				storeToken(context, accessToken, async);

			String userId = Auth.getUid();
			String storedUserId = prefs.getString(userIdKey, null);
			// The user ID is rewritten only when the flow returned one that differs from the
			// stored one.
			if (userId != null && !userId.equals(storedUserId)) {
				prefs.edit().putString(userIdKey, userId).apply();
			}

			// Reading and resetting listingState here means a negative status fails only this
			// connect; the next call starts from zero.
			int status = FileOps.getCacheManager().getDropboxStorage().listingState;
			FileOps.getCacheManager().getDropboxStorage().listingState = 0;

			// getClient throws IllegalStateException if no client was initialized. The outer catch
			// turns that into a false result with no status sent.
			if (hasAccessToken(context, user) && DropboxClientManager.getClient() != null) {
				if (status >= 0) {
					if (async)
						FileOps.getCacheManager().getDropboxStorage().notifyStatus(ScanAction.CONNECT_OK);
					result = true;
				} else if (async)
					FileOps.getCacheManager().getDropboxStorage().notifyStatus(ScanAction.CONNECT_ERROR);
			} else {
				if (async)
					FileOps.getCacheManager().getDropboxStorage().notifyStatus(ScanAction.CONNECT_ERROR);
			}

		} catch (Exception e) {}
		return result;
	}

	public void storeToken(Context context, String accessToken, boolean async) {

		// initClient keeps any existing client, so a new token takes effect only after
		// DropboxClientManager.clearClient.
		DropboxClientManager.initClient(context, accessToken);

		try {
			// This account lookup runs on the calling thread. Its result stores the token under
			// the account ID key, and an empty token is stored as null.
			FullAccount account = DropboxClientManager.getClient().users().getCurrentAccount();
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
			if (account != null)
				prefs.edit().putString(account.getAccountId(), accessToken != null && accessToken.isEmpty() ? null : accessToken).apply();
		} catch (Exception e) {}

		runTask(context, async);

	}

	public void runTask(Context context, boolean async) {
		try {
			// Without a listener no account task starts, so an async connect reports CONNECT_ERROR
			// at once.
			if (listener == null) {
				if (async)
					FileOps.getCacheManager().getDropboxStorage().notifyStatus(ScanAction.CONNECT_ERROR);
				return;
			}
			try {
				AccountInfoTask task = new AccountInfoTask(
					DropboxClientManager.getClient(),
					listener);
				task.execute();
			} catch (Exception e) {
				if (async)
					FileOps.getCacheManager().getDropboxStorage().notifyStatus(ScanAction.CONNECT_ERROR);
			}
		} catch (Exception e) {}
	}

	public void setListener(AccountInfoTask.ResultCallback receiver) {
		listener = receiver;
	}
}
