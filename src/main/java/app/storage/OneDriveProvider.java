/*
 * Holds OneDrive state for the Microsoft identity and Graph libraries: the requested scopes, a
 * public client application, the chosen account, an account list and a Graph client, all starting
 * empty. Its signIn reports false and its disconnect reports true, and neither touches that state.
 */
package app.storage;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.download.BackgroundTask;
import app.remote.StorageType;

public class OneDriveProvider extends StorageProvider {
    /**
     * Permission scopes listed for Microsoft identity requests.
     */
    public static final String[] SCOPES = {"Files.ReadWrite.All", "User.Read", "openid", "email", "profile"};

    private final AtomicReference resultRef = new AtomicReference();

    private GraphServiceClient graphClient = null;

    private IAccount account = null;
    public final boolean sharedAccess = false;

    private IMultipleAccountPublicClientApplication publicClientApp = null;

    private List accountList = null;
    private final BackgroundTask backgroundTask = new BackgroundTask();

    public OneDriveProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.ONEDRIVE, "OneDrive");
    }

    @Override
    public boolean signIn(AppCompatActivity activity2) {
        return false;
    }

    @Override
    public boolean disconnect(Context context) {
        return true;
    }
}
