/*
 * Adapts the Dropbox session store to the StorageProvider contract. signIn calls the store's
 * clearAll and initialize and drops the shared client. When the provider is flagged connected,
 * onResume clears that flag, installs an account callback and asks the store to restore the
 * session for the saved account. The callback then does one of two things: it records the reported
 * email in the settings and in the app's directory entries, or it resets the session when the
 * email is unusable or differs from the saved account. close detaches the callback.
 */
package app.storage;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.remote.RemoteProfile;
import app.remote.StorageType;

import app.dropbox3.DropboxSessionStore;
import app.dropbox3.AccountInfoTask;
import app.dropbox3.ClientHolder;

public class DropboxProvider extends StorageProvider {

    /**
     * Session store built in the constructor with this provider passed in; close, signIn and the
     * account callback all work through it.
     */
    public final DropboxSessionStore auth;

    public DropboxProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.DROPBOX, "Dropbox");
        this.auth = new DropboxSessionStore(this);
    }

    @Override
    public void close() {
        try {
            // Drops the store's reference to the anonymous callback installed by startAuth, whose
            // handlers change this provider's fields.
            this.auth.setCallback((AccountInfoTask.Callback) null);
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean signIn(final AppCompatActivity activity2) {
        try {
            setDirty(false);
            DropboxSessionStore dropboxAuth = this.auth;
            if (dropboxAuth != null) {
                dropboxAuth.clearAll(activity2);
                DropboxSessionStore.initialize(activity2);
            }
            ClientHolder.clearClient();
        } catch (Exception unused) {
        }
        // Reports true whatever happened above, since every exception is swallowed.
        return true;
    }

    @Override
    public boolean onResume(final AppCompatActivity activity2) {
        // Only a provider flagged connected goes through the restore. The result is false on every
        // path, so StorageManager2.onResume goes on asking the remaining providers.
        if (!isConnected()) {
            return false;
        }
        try {
            // The connected flag is cleared before the callback is installed, and the callback
            // never sets it back; it only sets state and the saved account.
            resetConnected();
            startAuth(activity2);
            // The outcome of the restore arrives through the callback set by startAuth, not
            // through this call's return.
            this.auth.restoreSession(activity2, getSettings().getAccount(), true);
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    private void startAuth(final AppCompatActivity activity) {
        try {
            this.auth.setCallback(new AccountInfoTask.Callback() {
                @Override
                public void onSuccess(com.dropbox.core.v2.users.FullAccount authResult) {
                    String accountEmail = authResult.getEmail();
                    // A null email, or one without "@", counts as no usable account: state becomes
                    // 1, the connected flag is cleared and the dirty flag is set.
                    if (accountEmail == null || !accountEmail.contains("@")) {
                        DropboxProvider dropboxProvider = DropboxProvider.this;
                        dropboxProvider.state = 1;
                        dropboxProvider.resetConnected();
                        DropboxProvider.this.setDirty(true);
                        DropboxProvider.this.getListener();
                        return;
                    }
                    String account = DropboxProvider.this.getSettings().getAccount();
                    // With a saved account such as "a@x" and a reported "b@y", the session is torn
                    // down instead of switching accounts. An empty saved account skips this branch
                    // and adopts the new email.
                    if (!DropboxProvider.this.getSettings().getAccount().equals(accountEmail) && !account.isEmpty()) {
                        DropboxProvider.this.signIn(activity);
                        DropboxProvider.this.auth.clearAll(activity);
                        DropboxProvider dropboxProvider2 = DropboxProvider.this;
                        dropboxProvider2.state = 1;
                        dropboxProvider2.resetConnected();
                        DropboxProvider.this.setDirty(true);
                        DropboxProvider.this.getListener();
                        return;
                    }
                    // Success path: the email becomes the saved account both in this provider's
                    // settings and in a fresh RemoteProfile registered with the app, and state is
                    // set to 1.
                    DropboxProvider.this.getSettings().setProtocol(StorageType.DROPBOX);
                    DropboxProvider.this.getSettings().setAccount(accountEmail);
                    RemoteProfile cfg = new RemoteProfile();
                    cfg.setProtocol(StorageType.DROPBOX);
                    cfg.setAccount(accountEmail);
                    MyApp.instance.addOrUpdateEntry(activity, cfg, true);
                    DropboxProvider.this.state = 1;
                    DropboxProvider.this.getListener();
                }

                @Override
                public void onError(Exception exc) {
                    try {
                        // -99 marks a failed account lookup. Only errors whose message mentions
                        // "access_token" also clear the session and set authFailed.
                        DropboxProvider.this.statusCode = -99;
                        String message = exc.getMessage();
                        if (message != null && message.contains("access_token")) {
                            DropboxProvider.this.signIn(activity);
                            DropboxProvider.this.auth.clearAll(activity);
                            DropboxProvider.this.authFailed = true;
                        }
                    } catch (Exception unused) {
                    }
                }
            });
        } catch (Exception unused) {
        }
    }

    /**
     * Reads the inherited connected flag, which resetConnected clears.
     */
    public boolean isConnected() {
        return this.connected;
    }
}
