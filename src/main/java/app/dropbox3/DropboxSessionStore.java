/*
 * Keeps the Dropbox access token and user ID in a private SharedPreferences file and restores a
 * session from them. restoreSession chooses a token, either the stored one or one from the Auth
 * flow, and passes it to storeToken. storeToken initialises the shared ClientHolder client,
 * records the token under the account ID and starts fetchAccountInfo. restoreSession then reports
 * success or error through the StorageProvider listener. Most failures are swallowed and become a
 * false result or an error notification.
 */
package app.dropbox3;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.android.Auth;
import app.storage.StorageProvider;

// Manages Dropbox session persistence, token restoration,
// and account info fetching via SharedPreferences.
public class DropboxSessionStore {

    private final StorageProvider settings;
    private final String prefName = "ezview_dropbox";
    private final String tokenKey = "access-token";
    private final String credentialKey = "credential";
    private final String userIdKey = "user-id";
    AccountInfoTask.Callback callback;

    public DropboxSessionStore(StorageProvider settings) {
        this.settings = settings;
    }

    public static void initialize(Context context) {
    }

    /**
     * Removes the credential and user ID but keeps the access token, unlike clearAll.
     */
    public void clearCredentials(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // Putting a null string removes the key, and each edit is applied asynchronously.
            prefs.edit().putString(credentialKey, null).apply();
            prefs.edit().putString(userIdKey, null).apply();
        } catch (Exception ignore) {
        }
    }

    public void clearAll(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            prefs.edit().putString(credentialKey, null).apply();
            prefs.edit().putString(tokenKey, null).apply();
            prefs.edit().putString(userIdKey, null).apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * True when any token is stored in the preferences file; any exception yields false.
     */
    public boolean hasAccessToken(Context context, String userId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String token = prefs.getString(tokenKey, null);
            return token != null;
        } catch (Exception ew) {
        }
        return false;
    }

    // Attempts to restore a Dropbox session from stored credentials.
    // Returns true if session was successfully restored.
    public boolean restoreSession(Context context, String userId, boolean notify) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String token = null;
            // After a recorded auth failure the stored token is skipped, forcing a token from the
            // Auth flow. The flag is then cleared, so the skip happens only once.
            if (!settings.authFailed) {
                token = prefs.getString(tokenKey, null);
            }
            settings.authFailed = false;
            if (token == null) {
                // Falls back to the token from the Dropbox Auth flow; a non-null one is saved
                // before storeToken uses it.
                token = Auth.getOAuth2Token();
                if (token != null) {
                    prefs.edit().putString(tokenKey, token).apply();
                    storeToken(context, token, notify);
                }
            } else {
                storeToken(context, token, notify);
            }
            String sessionUserId = Auth.getUid();
            String storedUserId = prefs.getString(userIdKey, null);
            // Only overwrite the stored user ID with a non-null value that differs from it.
            if (sessionUserId != null && !sessionUserId.equals(storedUserId)) {
                prefs.edit().putString(userIdKey, sessionUserId).apply();
            }
            // state is read once and reset to 0, so a negative value fails only this restore.
            // Example: state -1 with a working client gives onError and false, and the next call
            // sees 0.
            int state = settings.state;
            settings.state = 0;
            // getClient throws rather than returning null when no client exists; the outer catch
            // then returns false without notifying.
            if (hasAccessToken(context, userId) && ClientHolder.getClient() != null) {
                if (state >= 0) {
                    if (notify) {
                        try {
                            settings.getListener().onSuccess();
                        } catch (Exception ignore) {
                        }
                    }
                    return true;
                } else {
                    if (notify) {
                        try {
                            settings.getListener().onError();
                        } catch (Exception ignore) {
                        }
                    }
                    return false;
                }
            }
            // Reached when no token is stored. An exception from this listener call falls to the
            // outer catch, and the result is still false.
            if (notify) {
                settings.getListener().onError();
            }
            return false;
        } catch (Exception ignore) {
        }
        return false;
    }

    public void storeToken(Context context, String token, boolean notify) {
        // initClient does nothing if a client already exists, so a different token takes effect
        // only after ClientHolder.clearClient.
        ClientHolder.initClient(context, token);
        try {
            // A synchronous network call on the calling thread, used to map the account ID to the
            // token in preferences.
            FullAccount accountInfo = ClientHolder.getClient().users().getCurrentAccount();
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (accountInfo != null) {
                // An empty token is written as null, which removes the account-ID key.
                if (token != null && token.isEmpty()) {
                    token = null;
                }
                prefs.edit().putString(accountInfo.getAccountId(), token).apply();
            }
        } catch (Exception ignore) {
        }
        // Runs whether or not the account lookup above succeeded.
        fetchAccountInfo(context, notify);
    }

    /**
     * Starts an AccountInfoTask when a callback is set, and that callback receives the task's
     * outcome. Without a callback, or if starting the task throws, the listener gets onError only
     * when notify is true.
     */
    public void fetchAccountInfo(Context context, boolean notify) {
        try {
            if (callback != null) {
                try {
                    new AccountInfoTask(ClientHolder.getClient(), callback).execute();
                } catch (Exception e) {
                    if (notify) {
                        settings.getListener().onError();
                    }
                }
                return;
            }
        } catch (Exception ignore) {
            // Unexpected failures here return silently, even when notify is set.
            return;
        }
        // No callback registered: report the failure
        if (notify) {
            try {
                settings.getListener().onError();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Must be set before restoreSession for fetchAccountInfo to run the task instead of reporting
     * an error.
     */
    public void setCallback(AccountInfoTask.Callback callback) {
        this.callback = callback;
    }
}
