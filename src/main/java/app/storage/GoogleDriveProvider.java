/*
 * Handles Google sign-in for Drive access. onActivityResult accepts only results with request code
 * 33777 and a successful result code, and passes the returned intent to handleSignInResult. That
 * method saves the account email in the settings and the app's directory entries, then builds a
 * DriveClient from an OAuth2 credential. The credential's account comes from the intent's
 * "authAccount" extra, or, when that extra is absent, from a second asynchronous lookup finished
 * by finishSignIn. The dirty flag is set when the Drive client gets built and cleared when
 * building fails. signIn signs the Google client out and drops it.
 */
package app.storage;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

import app.remote.RemoteProfile;
import app.remote.ViewUtils;
import app.remote.StorageType;

import app.drive.DriveClient;

public class GoogleDriveProvider extends StorageProvider {
    /**
     * Created lazily in handleSignInResult with the drive scope, then reused on later sign-ins.
     */
    private GoogleAccountCredential credential = null;
    /**
     * Assigned only after a sign-in; the two construction paths differ only in where the app name
     * comes from.
     */
    private DriveClient driveService = null;
    private final String driveScope = "https://www.googleapis.com/auth/drive";
    /**
     * onActivityResult compares against this value; results with any other code are left for other
     * providers.
     */
    private final int requestCode = 33777;
    private GoogleSignInClient signInClient = null;

    public GoogleDriveProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.GDRIVE, "GDrive");
    }

    @Override
    public boolean signIn(AppCompatActivity activity2) {
        try {
            setDirty(false);
            GoogleSignInClient googleSignInClient = this.signInClient;
            if (googleSignInClient != null) {
                // Sign-out runs asynchronously, and signIn returns true at once. The client
                // reference is nulled on completion, cancellation or failure, so it is null
                // afterwards whatever the outcome.
                googleSignInClient.signOut().addOnCompleteListener(activity2, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        GoogleDriveProvider.this.signInClient = null;
                    }
                }).addOnCanceledListener(activity2, new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        GoogleDriveProvider.this.signInClient = null;
                    }
                }).addOnFailureListener(activity2, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exc) {
                        GoogleDriveProvider.this.signInClient = null;
                    }
                });
            }
        } catch (Exception unused) {
        }
        return true;
    }

    private void handleSignInResult(final AppCompatActivity activity2, Intent intent) {
        // A null intent is ignored without touching the dirty flag.
        if (intent == null) {
            return;
        }
        try {
            if (this.credential == null) {
                this.credential = GoogleAccountCredential.usingOAuth2(activity2, Collections.singleton("https://www.googleapis.com/auth/drive"));
            }
            Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(intent);
            // A failed task, or one without a result, yields null, which leads to setDirty(false)
            // at the end.
            GoogleSignInAccount result = (!signedInAccountFromIntent.isSuccessful() || signedInAccountFromIntent.getResult() == null) ? null : signedInAccountFromIntent.getResult();
            if (result != null) {
                String email = result.getEmail();
                // The email is recorded only when it contains "@"; without it, the code still goes
                // on to build the Drive client.
                if (email != null && email.contains("@")) {
                    getSettings().setProtocol(StorageType.GDRIVE);
                    getSettings().setAccount(email);
                    RemoteProfile cfg = new RemoteProfile();
                    cfg.setProtocol(StorageType.GDRIVE);
                    cfg.setAccount(email);
                    MyApp.instance.addOrUpdateEntry(activity2, cfg, true);
                    getListener();
                }
                if (intent.getExtras() != null) {
                    // When the "authAccount" extra is present, the credential is selected by that
                    // name and the client is built synchronously. The method then returns,
                    // skipping the asynchronous lookup below.
                    String string = intent.getExtras().getString("authAccount");
                    if (string != null) {
                        this.credential.setSelectedAccountName(string);
                        try {
                            // The application name for the Drive builder is read from an app
                            // resource through ViewUtils.getAppString.
                            this.driveService = new DriveClient(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), this.credential).setApplicationName(ViewUtils.getAppString(activity2, 2131820604)).build());
                            setDirty(true);
                            getListener();
                        } catch (Exception unused) {
                            setDirty(false);
                            getListener();
                        }
                        return;
                    }
                }
                // Copied into a final local so the listener can hand it to finishSignIn as the
                // fallback account.
                final GoogleSignInAccount googleSignInAccount = result;
                GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount signedInAccount) {
                        GoogleDriveProvider.this.finishSignIn(googleSignInAccount, activity2, signedInAccount);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exc) {
                        GoogleDriveProvider.this.onSignInFailure(exc);
                    }
                });
                return;
            }
            setDirty(false);
            getListener();
        } catch (Exception unused2) {
        }
    }

    private void finishSignIn(GoogleSignInAccount googleSignInAccount, AppCompatActivity activity2, GoogleSignInAccount googleSignInAccount2) {
        try {
            // The account delivered by the listener is used unless it is null or has an empty
            // email. In that case the account parsed earlier in handleSignInResult is used
            // instead.
            if (googleSignInAccount2 == null || googleSignInAccount2.getEmail() == null || googleSignInAccount2.getEmail().isEmpty()) {
                googleSignInAccount2 = googleSignInAccount;
            }
            // credential is non-null here, because handleSignInResult creates it before scheduling
            // this call.
            this.credential.setSelectedAccount(googleSignInAccount2.getAccount());
            this.driveService = new DriveClient(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), this.credential).setApplicationName(MyApp.instance.getAppName(activity2)).build());
            setDirty(true);
            getListener();
        } catch (Exception unused) {
            setDirty(false);
            getListener();
        }
    }

    /**
     * The exception is not inspected; any failure just clears the dirty flag.
     */
    private void onSignInFailure(Exception exc) {
        setDirty(false);
        getListener();
    }

    @Override
    public boolean onActivityResult(AppCompatActivity activity2, int i, int i2, Intent intent) {
        try {
            // The connected flag is cleared for every result, including results meant for other
            // providers.
            resetConnected();
            if (i != 33777) {
                return false;
            }
            // -1 is Activity.RESULT_OK. A cancelled result with the matching code still returns
            // true, so the caller stops offering it to other providers.
            if (i2 == -1 && intent != null) {
                handleSignInResult(activity2, intent);
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
