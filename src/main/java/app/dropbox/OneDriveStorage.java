/*
 * Connects the app to a OneDrive drive through MSAL sign-in and a Microsoft Graph client, then
 * lists, renames, uploads, downloads, streams and deletes drive items for the remote-cache base
 * class. Connecting first creates a multiple-account MSAL application from a ranked list of config
 * resources. It then picks the cached account whose username matches the profile's stored account
 * and tries a silent token, falling back to interactive login. A successful token builds a Graph
 * client kept in clientHolder, which the listing and transfer methods read back through
 * getGraphClient and which is cleared whenever the account changes. Items are addressed by drive
 * item id, carried in each entry's description and saved in the base cache during listing, and
 * outcomes are reported through listingState, transferState, IntHolder values and notifyStatus.
 */
package app.dropbox;

import app.catalog.BookEntry;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequest;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import app.build.SourceType;

import app.catalog.SafFileUtils;
import app.catalog.AppPaths;
import app.catalog.ListFilter;

import app.remote.IntHolder;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.browse.list.ItemViewHelper;
import app.prefs.TextBuilder;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.settings3.SortOrder;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;

/**
 * Holds the MSAL application, the chosen account and the Graph client for one OneDrive source. The
 * base class supplies the source profile, the state fields, the status notifications and the path
 * cache used throughout.
 */
public class OneDriveStorage extends RemoteFileCache {
    /**
     * The Graph client that the file operations actually use. Only initGraphClient fills it, and
     * account changes, token refreshes and failed account lookups set it back to null. It is a raw
     * AtomicReference, so readers cast what they get.
     */
    private final AtomicReference clientHolder = new AtomicReference();
    public final boolean Connected = false;
    /**
     * Accounts last loaded from MSAL, either by the asynchronous refreshAccounts callback or by
     * the blocking getAccounts call in connectSilently. It stays null until the first load, and it
     * is searched by username to match the profile's stored account.
     */
    private List accountList;
    /**
     * The account whose tokens are requested. acquireSilentToken only proceeds when its username
     * equals the profile's stored account or a matching one can be found in accountList.
     */
    private IAccount account;
    /**
     * Stays null until createMultiAccountApp succeeds. Methods that need it either return early or
     * report CONNECT_ERROR while it is null.
     */
    private IMultipleAccountPublicClientApplication msalApp;
    /**
     * Working copy of the client. Each file operation reloads it from clientHolder before use, so
     * assigning this field alone does not make a client available to those operations.
     */
    private GraphServiceClient graphClient;
    /**
     * Scopes sent with every silent and interactive token request through getScopes.
     */
    public static final String[] SCOPES = {"Files.ReadWrite.All", "User.Read", "openid", "email", "profile"};


    /**
     * Registers the storage with the task manager as the ONEDRIVE type named "OneDrive". All
     * authentication state starts as null, so no file operation can succeed until a connect method
     * has run and a token has arrived.
     */
    public OneDriveStorage(FileTaskManager fileTaskManager) {
        super(fileTaskManager,StorageType.ONEDRIVE,"OneDrive");
        this.graphClient = null;
        this.account = null;
        this.msalApp = null;
        this.accountList = null;
    }

    /** @noinspection unchecked*/
    private synchronized GraphServiceClient getGraphClient() {
        // Shares the instance monitor with initGraphClient, so a call that arrives while a client
        // is being built waits and then sees the newly stored one.
        if (this.clientHolder.get() != null) {
            return (GraphServiceClient) this.clientHolder.get();
        }
        return null;
    }

    /**
     * Ignores the account and returns the shared static array itself, so every request, silent or
     * interactive, asks for the same scopes.
     */
    public static String[] getScopes(IAccount iAccount) {
        return SCOPES;
    }

    /**
     * True on Android 8.0 (API 26) and later.
     */
    public static boolean isApiLevelO() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Runs as the continuation handed to ensureAppCreated, so the silent connect begins only after
     * the MSAL application exists.
     */
    private void connectAfterInit(final AppCompatActivity activity, final IAccount iAccount) {
        connectSilently(activity, iAccount);
    }

    /**
     * Asynchronous: it returns at once, and the callback later replaces accountList and re-selects
     * the account. Nothing happens when the MSAL application has not been created yet.
     */
    private void refreshAccounts(final AppCompatActivity activity) {
        IMultipleAccountPublicClientApplication application = this.msalApp;
        if (application == null) {
            return;
        }
        application.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
            @Override
            public void onTaskCompleted(List<IAccount> accounts) {
                setAccountList(OneDriveStorage.this, accounts);
                OneDriveStorage.this.onAccountsLoaded(activity, getAccountList(OneDriveStorage.this));
                // The account is replaced only on an exact username match. The loop does not stop
                // at the first match, so if two cached accounts share a username the last one
                // wins. When no account matches, the previous account is kept.
                String personAccount = getSource().getAccount();
                if (!getAccountList(OneDriveStorage.this).isEmpty()) {
                    for (IAccount account : (List<IAccount>) getAccountList(OneDriveStorage.this)) {
                        if (personAccount != null && !personAccount.isEmpty() && personAccount.equals(account.getUsername())) {
                            setAccount(OneDriveStorage.this, account);
                        }
                    }
                }
            }

            @Override
            public void onError(MsalException exception) {
                // logError forwards to ignoreError, whose body is empty, so a failed account load
                // leaves accountList as it was and has no other effect.
                logError(OneDriveStorage.this, exception);
            }
        });
    }

    /**
     * Shows the exception's localized message. A null exception or a null message shows nothing.
     */
    private void reportError(Context context, Exception exception) {
        if (exception != null) {
            showError(context, exception.getLocalizedMessage());
        }
    }

    private void showError(Context context, String text) {
        if (text == null) {
            return;
        }
        try {
            // Shown at SYSTEM level with the flag set. Any exception from the dispatcher is
            // swallowed, so reporting an error cannot interrupt the connect path.
            MessageDispatcher.showLevelTextFlagged(context, LogLevel.SYSTEM, text, true);
        } catch (Exception ignored) {}
    }

    /**
     * When the MSAL application is missing, it is created first and connectAfterInit continues
     * from the creation callback. Otherwise the silent connect starts right away. Only exceptions
     * thrown synchronously here lead to the CONNECT_ERROR branch; later failures are reported by
     * the callbacks.
     */
    private void connectOrInit(final AppCompatActivity activity, final IAccount iAccount) {
        try {
            if (this.msalApp == null) {
                ensureAppCreated(activity,new Runnable() {
                    @Override
                    public void run() {
                        OneDriveStorage.this.connectAfterInit(activity, iAccount);
                    }
                });
            } else {
                connectSilently(activity, iAccount);
            }
        }catch(Exception e) {
            listingState = -99;
            this.setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
        }
    }

    /**
     * Empty hook, called after each asynchronous account reload.
     */
    private void onAccountsLoaded(AppCompatActivity activity, List list) {
    }
    /**
     * This and the static helpers below let the anonymous MSAL callbacks read and replace the
     * instance's fields; each takes the instance as an explicit argument.
     */
    static List getAccountList(OneDriveStorage viewHelper){
        return viewHelper.accountList;
    }
    static AtomicReference getClientHolder(OneDriveStorage viewHelper){
        return viewHelper.clientHolder;
    }
    static void setAccountList(OneDriveStorage viewHelper,List list){
        viewHelper.accountList=list;
    }
    static void setAccount(OneDriveStorage viewHelper,IAccount newAccount){
        viewHelper.account=newAccount;
    }
    static void setMsalApp(OneDriveStorage viewHelper, IMultipleAccountPublicClientApplication application) {
        viewHelper.msalApp = application;
    }

    static void setGraphClient(OneDriveStorage viewHelper,GraphServiceClient client) {
        viewHelper.graphClient = client;
    }

    /**
     * Used by the creation error callback to move on to the next config resource in the list.
     */
    static void retryCreateApp(OneDriveStorage viewHelper,AppCompatActivity activity,List list,int index,Runnable runnable) {
        viewHelper.createMultiAccountApp(activity,list,index,runnable);
    }

    // Tries the MSAL configurations in order until one of them creates an application.
    private void createMultiAccountApp(final AppCompatActivity activity, final List configIds, final int configIndex, final Runnable runnable) {
        // An application that already exists counts as success. The continuation runs, or without
        // one listingState becomes 1 and PREPARE_OK is sent.
        if (this.msalApp != null) {
            if (runnable != null) {
                runnable.run();
            } else {
                listingState = 1;
                notifyStatus(ScanAction.PREPARE_OK);
            }
            return;
        }
        try {
            // An empty list or an index past its end reports CONNECT_ERROR without calling MSAL.
            // This is how the retry chain ends.
            if (configIds == null || configIndex < 0 || configIndex >= configIds.size()) {
                listingState = -99;
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return;
            }
            // Entries are raw resource ids boxed as Integer. Exceptions thrown here or by the
            // creation call are caught below and produce no status.
            int configId = (Integer) configIds.get(configIndex);
            PublicClientApplication.createMultipleAccountPublicClientApplication(activity.getApplicationContext(), configId, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                @Override
                public void onCreated(IMultipleAccountPublicClientApplication application) {
                    // The application is stored before anything else, because refreshAccounts and
                    // the continuation both need msalApp set.
                    setMsalApp(OneDriveStorage.this,application);
                    refreshAccountsCache(OneDriveStorage.this,activity);
                    String personAccount = getSource().getAccount();
                    if (personAccount != null && !personAccount.isEmpty()) {
                        // Passing null makes findCachedAccount clear the Graph client and return
                        // null. So when a stored account name exists, the account is reset to null
                        // here, and only the asynchronous refresh started above can select it
                        // again.
                        IAccount found=findAccountByName(OneDriveStorage.this,activity,null);
                        setAccount(OneDriveStorage.this,found);
                    }
                    if (runnable != null) {
                        runnable.run();
                    } else {
                        listingState = 1;
                        notifyStatus(ScanAction.PREPARE_OK);
                    }
                }

                @Override
                public void onError(MsalException exception) {
                    // Each failure moves to the next config. With three configs, a failure at
                    // index 0 retries 1, then 2; a failure at 2 gives index 3, which is out of
                    // range and ends in CONNECT_ERROR after logging.
                    int nextIndex = configIndex + 1;
                    if (nextIndex >= 0 && nextIndex < configIds.size()) {
                        retryCreateApp(OneDriveStorage.this,activity, configIds, nextIndex, runnable);
                        return;
                    }
                    logError(OneDriveStorage.this, exception);
                    listingState = -99;
                    setEnabled(false);
                    notifyStatus(ScanAction.CONNECT_ERROR);
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Resolves the account to use. A passed account is kept; a null one is looked up by the stored
     * username; with no stored username the account is forced to null. It then either requests a
     * silent token or clears the client and starts interactive login.
     */
    private void connectSilently(AppCompatActivity activity, IAccount iAccount) {
        try {
            if (this.msalApp == null) {
                listingState = -99;
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return;
            }
            try {
                // The account is cleared first, so a failure further down leaves no account from
                // an earlier session.
                this.account = null;
                String personAccount = getSource().getAccount();
                if (personAccount != null && !personAccount.isEmpty()) {
                    if (this.accountList == null || this.accountList.isEmpty()) {
                        // Blocking form of the account load. It runs only when the asynchronous
                        // refresh has not yet filled the list.
                        this.accountList = this.msalApp.getAccounts();
                    }
                    if (iAccount == null) {
                        if (this.accountList == null || this.accountList.isEmpty()) {
                            this.accountList = this.msalApp.getAccounts();
                        }
                        if (!(this.accountList == null || this.accountList.isEmpty())) {
                            Iterator<IAccount> it = this.accountList.iterator();
                            while (it.hasNext()) {
                                IAccount candidate = it.next();
                                // The first cached account with the stored username is taken.
                                if (candidate.getUsername().equals(personAccount)) {
                                    iAccount = candidate;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    iAccount = null;
                }
                this.account = iAccount;
                if (iAccount != null) {
                    acquireSilentToken(activity);
                } else {
                    // isReady is called only for its side effect of disabling the source. The
                    // account and both client references are then cleared, so nothing from a
                    // previous account stays usable while the interactive prompt is open.
                    isReady(activity);
                    this.account = null;
                    this.graphClient = null;
                    this.clientHolder.set(null);
                    startInteractiveLogin(activity);
                }
            } catch (Exception exception) {
                // Only messages containing "administrator" are shown to the user. Every other
                // failure only sets the error state and sends CONNECT_ERROR.
                if (exception.getMessage() != null && exception.getMessage().contains("administrator")) {
                    reportError(activity, exception);
                }
                listingState = -99;
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
            }
        } catch (Exception ignore) {
            // Catches failures outside the inner block with the same error state but without
            // showing anything.
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
        }
    }

    private void ignoreError(Exception e){
    }
    /**
     * Writes the signed-in username, or the literal "onebiz" when no account is set, into both the
     * current source and a new RemoteProfile. DEVICE_UPDATE is posted only when addOrUpdateEntry
     * returns true, and any failure is silently dropped.
     */
    private void saveAccountPrefs(Context context) {
        try {
            String name = "onebiz";
            if (this.account != null) {
                name =this.account.getUsername();
            }
            getSource().setProtocol(StorageType.ONEDRIVE);
            getSource().setAccount(name);
            RemoteProfile remote = new RemoteProfile();
            remote.setProtocol(StorageType.ONEDRIVE);
            remote.setAccount(name);
            if (MyApp.utils.addOrUpdateEntry(context, remote, true)) {
                ViewUtils.postMessage(handler, ScanAction.DEVICE_UPDATE.code());
            }
        }catch(Exception e) {
        }
    }


    /**
     * The old client is dropped and the result's account is adopted and saved before the new
     * client is built. Saving first copies the result's username into the source, so the username
     * comparison in initGraphClient then matches.
     */
    private void handleLoginResult(AppCompatActivity activity, IAuthenticationResult authResult) {
        try {
            this.clientHolder.set(null);
            this.graphClient = null;
            this.account = authResult.getAccount();
            saveAccountPrefs(activity);
            initGraphClient(activity, authResult);
        } catch(Exception e){
        }
    }

    /**
     * Synchronized with getGraphClient. The null checks, the username comparison and the /me
     * lookup decide whether a client is rebuilt. Every caller in this class nulls graphClient
     * beforehand, so the first test short-circuits and no /me request is sent on these paths.
     */
    private synchronized void initGraphClient(AppCompatActivity activity, IAuthenticationResult authResult) {
        try {
            authResult.getAuthorizationHeader();
            IAccount otherAccount = authResult.getAccount();
            String personAccount = getSource().getAccount();
            if(this.graphClient == null || personAccount.isEmpty() || !otherAccount.getUsername().equals(personAccount) || this.graphClient.me().buildRequest().get() == null || this.graphClient.me().buildRequest().get().displayName.isEmpty()
            ) {
                // The provider gives every Graph request the access token captured from this one
                // result. A newer token only reaches Graph through another call to this method.
                this.graphClient = GraphServiceClient.builder().authenticationProvider(new IAuthenticationProvider() {
                    @Override
                    public CompletableFuture getAuthorizationTokenAsync(URL requestUrl) {
                        // CompletableFuture exists from API 24 (0x18); on older devices the
                        // provider returns null instead of a token.
                        if (Build.VERSION.SDK_INT >= 0x18) {
                            return CompletableFuture.completedFuture(authResult.getAccessToken());
                        }
                        return null;
                    }
                }).buildClient();
                // The service root is passed through the base class's serverUrl with the "graph"
                // key before any request is built.
                this.graphClient.setServiceRoot(RemoteFileCache.serverUrl("graph", this.graphClient.getServiceRoot()));
                // clientHolder is what getGraphClient reads; setting only graphClient would leave
                // listing and transfer calls finding no client.
                this.clientHolder.set(this.graphClient);
                return;
            }
        } catch (Exception ignore) {
            // Any failure while building the client ends in CONNECT_ERROR, and clientHolder keeps
            // the value it had before the call.
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
        }
    }

    /**
     * Behaves like the start of createMultiAccountApp: an existing application counts as success
     * immediately. Otherwise the config resources are tried from the first one.
     */
    private void ensureAppCreated(final AppCompatActivity activity, final Runnable runnable) {
        if (this.msalApp != null) {
            if (runnable != null) {
                runnable.run();
            } else {
                listingState = 1;
                notifyStatus(ScanAction.PREPARE_OK);
            }
        } else {
            try {
                createMultiAccountApp(activity, getAuthConfigIds(activity),0,runnable);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Orders the MSAL config resources by build type. DEBUG tries the dev config first, APK tries
     * the single-account config first, and any other type starts with the main config. For
     * example, an APK build tries single-account, then main, then dev.
     */
    private List getAuthConfigIds(AppCompatActivity activity) {
        List configIds = new ArrayList();
        SourceType sourceType = MyApp.utils.getBuildType(activity);
        int authConfig = R.raw.auth_config;
        int singleAccountConfig = R.raw.auth_config_single_account;
        if (sourceType == SourceType.DEBUG) {
            configIds.add(R.raw.auth_config_dev);
            configIds.add(Integer.valueOf(singleAccountConfig));
            configIds.add(Integer.valueOf(authConfig));
        } else if (sourceType == SourceType.APK) {
            configIds.add(Integer.valueOf(singleAccountConfig));
            configIds.add(Integer.valueOf(authConfig));
            configIds.add(R.raw.auth_config_dev);
        } else {
            configIds.add(Integer.valueOf(authConfig));
            configIds.add(Integer.valueOf(singleAccountConfig));
            configIds.add(R.raw.auth_config_dev);
        }
        return configIds;
    }

    /**
     * Always returns true but disables the source as a side effect. uploadFile calls it only for
     * that effect after a failure.
     */
    @Override
    public boolean isSupported(Context context) {
        setEnabled(false);
        return true;
    }
    /**
     * Resets both states to 0 and stops current work, then resolves the account. A known account
     * goes straight to a silent token; otherwise connectOrInit runs. Returns false only when the
     * activity is null or the reset or setup itself throws.
     */
    @Override
    public boolean connect2(final AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener) {
        try {
            IntHolder.setValue(-1005);
            // Called before the listing and transfer states are reset to 0.
            awaitListIdle();
            listingState = 0;
            transferState = 0;
            if (activity == null) {
                return false;
            }
            setStopped();
        } catch (Exception exception) {
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
        try {
            // A failed permission request is ignored, and the connection goes ahead either way.
            requestAccountPermission(activity, StorageType.ONEDRIVE);
        } catch (Exception ignore) {
        }
        try {
            // Records OneDrive as FileTaskManager's default storage type before any account work
            // starts.
            FileTaskManager.defaultStorageType = StorageType.ONEDRIVE;
            try {
                String personAccount = getSource().getAccount();
                if (personAccount != null && !personAccount.isEmpty()) {
                    // Trace with a current account "a" and stored name "b": the account is cleared
                    // and accountList is searched for "b". With no current account,
                    // findCachedAccount gets null, clears the client and returns null, so
                    // connectOrInit runs next.
                    if (this.account != null && !this.account.getUsername().equals(personAccount)) {
                        this.account = null;
                        if (this.accountList != null) {
                            Iterator<IAccount> it = this.accountList.iterator();
                            while (it.hasNext()) {
                                IAccount candidate = it.next();
                                if (candidate.getUsername().equals(personAccount)) {
                                    this.account = candidate;
                                    break;
                                }
                            }
                        }
                    } else {
                        this.account = findCachedAccount(activity, this.account);
                    }
                    if (this.account != null) {
                        // acquireSilentToken does nothing and returns null when the MSAL
                        // application has not been created.
                        acquireSilentToken(activity);
                    } else {
                        connectOrInit(activity, this.account);
                    }
                    return true;
                }
                // With no stored name, connectOrInit receives null, and connectSilently then goes
                // to interactive login.
                connectOrInit(activity, null);
                return true;
            } catch(UnsupportedOperationException ignore){
                // An UnsupportedOperationException still proceeds to connectOrInit. Any other
                // exception is swallowed, and true is returned without starting a connection.
                connectOrInit(activity, null);
                return true;
            } catch (Exception ignore) {
            }
            return true;
        } catch (Exception exception) {
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }

    @Override
    public boolean isReady(AppCompatActivity activity) {
        setEnabled(false);
        return false;
    }
    @Override
    public void changeDirectory(AppCompatActivity activity, String str){
        setBasePath(StoragePaths.stripRootAlias(activity, str));
    }

    @Override
    public void requestAccountPermission(AppCompatActivity activity, StorageType storageType) {
        super.requestAccountPermission(activity,storageType);
    }

    @Override
    public boolean isPermitted(AppCompatActivity activity) {
        // Before API 23 (0x17) there are no runtime permissions, so true is returned. A
        // checkSelfPermission result other than 0 (PERMISSION_GRANTED) for GET_ACCOUNTS gives
        // false. Exceptions leave the result true.
        boolean permitted = true;
        try {
            if (Build.VERSION.SDK_INT >= 0x17 && activity.checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
                permitted = false;
            }
        } catch (Exception ignore) {
        }
        return permitted;
    }

    /**
     * Opens MSAL's interactive sign-in on the given activity, and the outcome arrives in
     * createInteractiveCallback. Nothing happens when the MSAL application is missing, and
     * exceptions are swallowed.
     */
    public void startInteractiveLogin(AppCompatActivity activity) {
        try {
            IPublicClientApplication application = this.msalApp;
            if (application == null) {
                return;
            }
            application.acquireToken(activity, getScopes(this.account), createInteractiveCallback(activity));
        } catch (Exception ignore) {
        }
    }

    /**
     * Always returns null; the token arrives later in createSilentCallback. A missing account goes
     * to interactive login, and a missing stored name goes to connectOrInit. An account or
     * authority that cannot be resolved clears the account before connectOrInit.
     */
    public IAuthenticationResult acquireSilentToken(AppCompatActivity activity) {
        try {
            if (this.msalApp == null) {
                return null;
            }
            IAccount target = this.account;
            if (target == null) {
                startInteractiveLogin(activity);
                return null;
            }
            String personAccount = getSource().getAccount();
            if (personAccount == null || personAccount.isEmpty()) {
                connectOrInit(activity,null);
                return null;
            }
            // Example: the current account is "a@x" and the stored name is "b@x". accountList is
            // searched for "b@x", and if it is not there the target becomes null and the connect
            // restarts through connectOrInit.
            if (!target.getUsername().equals(personAccount)) {
                IAccount found = null;
                if (this.accountList != null && !this.accountList.isEmpty()) {
                    Iterator<IAccount> it = this.accountList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        IAccount candidate = it.next();
                        if (candidate.getUsername().equals(personAccount)) {
                            found = candidate;
                            break;
                        }
                    }
                }
                target = found;
            }
            if (target == null) {
                this.account = null;
                connectOrInit(activity,null);
                return null;
            }
            String authority = "";
            try {
                // An account whose authority cannot be read is treated like a missing authority.
                authority = target.getAuthority();
            } catch (Exception e) {
                target = null;
            }
            if (target == null || authority == null || authority.isEmpty()) {
                this.account = null;
                connectOrInit(activity,null);
                return null;
            }
            // The silent request names the account's own authority explicitly.
            this.msalApp.acquireTokenSilentAsync(getScopes(target), target, authority, createSilentCallback(activity));
            return null;
        } catch (Exception ignore) {
            // Any unexpected exception falls back to interactive login.
            startInteractiveLogin(activity);
            return null;
        }
    }

    /**
     * Returns the passed account when its username equals the stored one; otherwise returns the
     * first cached account with that username. Every path except the direct match clears both
     * client references. A null account or a null or empty stored name returns null, and if
     * accountList is null during the search the exception is caught and null is returned.
     */
    private IAccount findCachedAccount(AppCompatActivity activity, final IAccount oneAccount) {
        try {
            String personAccount = getSource().getAccount();
            if (oneAccount != null){
                if (personAccount != null){
                    if (!personAccount.isEmpty()) {
                        if (oneAccount.getUsername().equals(personAccount)) {
                            return oneAccount;
                        }
                        this.graphClient = null;
                        this.clientHolder.set(null);
                        IAccount oneAccount2 = null;
                        if (!this.accountList.isEmpty()) {
                            Iterator<IAccount> it = this.accountList.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                IAccount candidate = it.next();
                                if (!personAccount.isEmpty() && personAccount.equals(candidate.getUsername())) {
                                    oneAccount2 = candidate;
                                    break;
                                }
                            }
                        }
                        if (oneAccount2 == null) {
                            this.graphClient = null;
                            this.clientHolder.set(null);
                        }
                        return oneAccount2;
                    }
                }
            }
            this.graphClient = null;
            this.clientHolder.set(null);
        } catch (Exception ignore) {
        }
        return null;
    }
    /**
     * On success the callback adopts and saves the account, starts an account refresh, builds the
     * Graph client, and then marks the storage connected. onCancel changes no state and sends no
     * status.
     */
    private AuthenticationCallback createInteractiveCallback(final AppCompatActivity activity) {
        return new AuthenticationCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                OneDriveStorage.setAccount(OneDriveStorage.this,authenticationResult.getAccount());
                saveAccountConfig(OneDriveStorage.this,activity);
                refreshAccountsCache(OneDriveStorage.this,activity);
                // The client is built synchronously here, before listingState becomes 1 and
                // CONNECT_OK is sent.
                handleAuthResult(OneDriveStorage.this,activity,authenticationResult);
                listingState = 1;
                setEnabled(true);
                notifyStatus(ScanAction.CONNECT_OK);
            }

            @Override
            public void onError(MsalException exception) {
                // Client and service exceptions get no separate handling; every error sets
                // listingState to -99, disables the source and sends CONNECT_ERROR.
                logError(OneDriveStorage.this,exception);
                if (exception instanceof MsalClientException) {
                }
                if (exception instanceof MsalServiceException) {
                }
                listingState = -99;
                OneDriveStorage.this.setEnabled(false);
                OneDriveStorage.this.notifyStatus(ScanAction.CONNECT_ERROR);
            }
        };
    }

    /**
     * ignoreError has an empty body, so errors passed here are dropped.
     */
    static void logError(OneDriveStorage viewHelper,Exception e) {
        viewHelper.ignoreError(e);
    }

    static void saveAccountConfig(OneDriveStorage viewHelper,Context context) {
        viewHelper.saveAccountPrefs(context);
    }

    static void handleAuthResult(OneDriveStorage viewHelper,AppCompatActivity activity,IAuthenticationResult result) {
        viewHelper.handleLoginResult(activity,result);
    }

    /**
     * Delegates to findCachedAccount, which compares the given account with the profile's stored
     * name rather than with a separate name argument.
     */
    static IAccount findAccountByName(OneDriveStorage viewHelper,AppCompatActivity activity, IAccount cachedAccount) {
        return viewHelper.findCachedAccount(activity,cachedAccount);
    }

    /**
     * On success the old client is dropped before handleAuthResult builds a new one and CONNECT_OK
     * is sent. On error, the client and account are cleared only when the exception is a
     * UI-required one that is neither a client nor a service exception. Every error ends in the
     * -99 state with CONNECT_ERROR.
     */
    private SilentAuthenticationCallback createSilentCallback(final AppCompatActivity activity) {
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                setGraphClient(OneDriveStorage.this, null);
                getClientHolder(OneDriveStorage.this).set(null);
                handleAuthResult(OneDriveStorage.this,activity, authenticationResult);
                listingState = 1;
                setEnabled(true);
                notifyStatus(ScanAction.CONNECT_OK);
            }

            @Override
            public void onError(MsalException exception) {
                logError(OneDriveStorage.this,exception);
                if (!(exception instanceof MsalClientException) && !(exception instanceof MsalServiceException)
                        && exception instanceof MsalUiRequiredException) {
                    setGraphClient(OneDriveStorage.this, null);
                    getClientHolder(OneDriveStorage.this).set(null);
                    setAccount(OneDriveStorage.this,null);
                }
                listingState = -99;
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
            }
        };
    }
    static void refreshAccountsCache(OneDriveStorage viewHelper,AppCompatActivity activity) {
        viewHelper.refreshAccounts(activity);
    }

    /**
     * The displayed message becomes the source name followed by the decoded path.
     */
    public void setBasePath(String path) {
        message = getSource().getName() + decodePath(null, path);
    }

    @Override
    public List listRemoteFiles(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String selectedEntry) {
        return listFolder(context, handler, listener, selectedEntry, ListFilter.getDefault());
    }

    /**
     * Resolves the folder's drive item id, fetches every page of its children, and turns each item
     * into a BookEntry. Each item's id is saved against its path, and the sorted text records are
     * returned and stored. Returns null with transferState -99 on failure or when no client
     * exists.
     */
    @Override
    public List listFolder(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String dirPath, String filters){
        if(activity==null){return null;}
        this.graphClient = getGraphClient();
        if(this.graphClient == null){return null;}
        String pattern;
        String activeRoot;
        String path;
        List entries;
        ArrayList<DriveItem> driveItems;
        DriveItemCollectionPage iDriveItemCollectionPage = null;
        boolean listed = false;
        try {
            // The filter string becomes a name pattern. A null or empty pattern keeps every file,
            // and folders are never filtered.
            pattern = ListFilter.fromMode(RemoteFileCache.parseFilter(filters));
            IntHolder.setValue(-1005);
            awaitListIdle();
            awaitTransferIdle();
            transferState = 0;
            // dirPath may be an entry record whose description holds the folder id; otherwise
            // parse returns null and the text is used as a plain path.
            BookEntry dirEntry = BookEntry.parse(dirPath);
            String entryPath;
            if (dirEntry != null){
                activeRoot = dirEntry.getDescription();
                entryPath = dirEntry.getFirstSegment();
            } else {
                activeRoot = "";
                entryPath = dirPath;
            }
            String normDir = ViewUtils.normalizePath(StoragePaths.stripRootAlias(activity, entryPath));
            // The configured root path always maps to Graph's "root" alias.
            if (normDir.equals(getRootPath())) {
                activeRoot = "root";
            }
            // Fallback order for an unknown id: name lookup, then the cached value for the path,
            // then the matching entry in the parent's cached listing, and finally "root". So a
            // folder that cannot be resolved lists the drive root's children instead.
            if (activeRoot == null || activeRoot.isEmpty()) {
                activeRoot = getNameForPath(activity, normDir);
            }
            if (activeRoot == null || activeRoot.isEmpty()) {
                activeRoot = readCacheValue(activity, normDir);
            }
            if (activeRoot == null || activeRoot.isEmpty()) {
                List cachedEntries = loadFileList(activity, ViewUtils.getParentPath(StoragePaths.stripRootAlias(activity, entryPath)));
                if (cachedEntries != null) {
                    int findEntryIndex = findEntryIndex(activity, cachedEntries, entryPath);
                    if (findEntryIndex >= 0) {
                        BookEntry byPath = BookEntry.parse((String) cachedEntries.get(findEntryIndex));
                        if (byPath != null) {
                            activeRoot = byPath.getDescription();
                        }
                    }
                }
            }
            if (activeRoot == null || activeRoot.isEmpty()) {
                activeRoot = "root";
            }
            // The wait message is posted before the network request starts.
            ViewUtils.postMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());
            String resolvedPath = StoragePaths.stripRootAlias(activity, entryPath);
            // When listing the root alias, child paths are built from the root path instead of the
            // requested path.
            path = ViewUtils.normalizePath(activeRoot.equals("root") ? getRootPath() : resolvedPath);
            if (path.contains("/")) {
                ViewUtils.trimPath(path);
                ViewUtils.encodeSegment(path).startsWith("@");
            }
            entries = new ArrayList();
            driveItems = new ArrayList<>();
        } catch (Exception e) {
            // A failure before the request resets the saved "file_list_path" preference to the
            // cache manager's last result.
            transferState = -99;
            ViewUtils.saveStringPref(FileOps.getCacheManager().getPrefs(), "file_list_path", FileOps.getCacheManager().getLastResult());
            return null;
        }
        try {
            // A failed first request leaves the page null, which leads to the failure exit at the
            // end.
            iDriveItemCollectionPage = (DriveItemCollectionPage) this.graphClient.me().drive().items(activeRoot).children().buildRequest().get();
        } catch (Exception ignore) {}
        if (iDriveItemCollectionPage != null) {
            // Pages are appended in order. The loop stops on a null current page, a missing
            // next-page builder, or a failed next request. Items already collected are still
            // listed when a later page fails.
            while (true) {
                DriveItemCollectionRequestBuilder nextPage;
                try {
                    List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
                    if (currentPage == null) {
                        break;
                    }
                    driveItems.addAll(currentPage);
                    nextPage = (DriveItemCollectionRequestBuilder) iDriveItemCollectionPage.getNextPage();
                    if (nextPage == null){
                        break;
                    }
                    iDriveItemCollectionPage = null;
                } catch (Exception e) {
                    break;
                }
                try {
                    iDriveItemCollectionPage = (DriveItemCollectionPage) ((DriveItemCollectionRequest) nextPage.buildRequest()).get();
                }catch(Exception ignore) {}
                if(iDriveItemCollectionPage == null){
                    break;
                }
            }
            try {
                try {
                    reloadConfig();
                    Iterator<DriveItem> it = driveItems.iterator();
                    while (it.hasNext()){
                        DriveItem iDriveItem = it.next();
                        String itemName;
                        boolean isFolder;
                        long itemSize;
                        try {
                            itemName = iDriveItem.name;
                            isFolder = iDriveItem.folder != null;
                            // Only files are tested against the pattern.
                            if (!isFolder && pattern != null && !pattern.isEmpty() && !ViewUtils.matchesPattern(itemName, pattern)){continue;}
                            // size is a boxed Long, so an item without a size throws on unboxing
                            // and is skipped by the catch.
                            itemSize = iDriveItem.size;
                        } catch (Exception e) {
                            continue;
                        }
                        // Items that are neither folders nor files are listed as folders.
                        if (!isFolder) {
                            try {
                                if (iDriveItem.file == null) {
                                    isFolder = true;
                                }
                            } catch (Exception ignore) {}
                        }
                        long modifiedTime = 0L;
                        // Items with a negative size are left out of the listing.
                        if (itemSize < 0L) {
                            continue;
                        }
                        BookEntry itemEntry;
                        try {
                            // The folder flag is stored through setHidden, the item id as the
                            // description, and the parent folder's id through setFolder.
                            String joinChild = ViewUtils.joinChild(path, itemName);
                            itemEntry = new BookEntry();
                            itemEntry.setSegment(0, joinChild);
                            itemEntry.setCompressedSize(itemSize);
                            itemEntry.setUncompressedSize(itemSize);
                            itemEntry.setHidden(isFolder);
                            itemEntry.setDescription(iDriveItem.id);
                            itemEntry.setFolder(activeRoot);
                            // The item id and child path are saved together in the base cache,
                            // inside the reloadConfig/flushConfig pair.
                            saveEntry(activity, iDriveItem.id, joinChild);
                        } catch (Exception e) {
                            continue;
                        }
                        try {
                            // java.time exists from API 26 (0x1a). Seconds become milliseconds,
                            // and sub-second precision is dropped: epoch second 1,700,000,000
                            // becomes 1,700,000,000,000. Older devices store 0.
                            if (Build.VERSION.SDK_INT >= 0x1a) {
                                OffsetDateTime offsetDateTime = iDriveItem.lastModifiedDateTime;
                                if (offsetDateTime != null) {
                                    modifiedTime = offsetDateTime.toEpochSecond() * 1000L;
                                }
                            }
                            itemEntry.setAddedTime(modifiedTime);
                            itemEntry.setStartTime(modifiedTime);
                        } catch (Exception ignore) {}
                        try {
                            entries.add(itemEntry);
                        } catch (Exception ignore) {}
                    }
                    // The folder's own id is saved against its path as well.
                    saveEntry(activity, activeRoot, path);
                } catch (Exception ignore) {
                } finally {
                    // In the finally block, so entries saved before an error are flushed even when
                    // the loop stops early.
                    flushConfig();
                }
            } catch (Exception e) {
                transferState = -99;
                ViewUtils.saveStringPref(FileOps.getCacheManager().getPrefs(), "file_list_path", FileOps.getCacheManager().getLastResult());
                return null;
            }
            listed = true;
        }
        if (listed) {
            try {
                // A sorting failure leaves the items in the order Graph returned them.
                ItemViewHelper.sortFileList(entries, SortOrder.SORT == SortOrder.SORT_NAME);
            } catch (Exception ignore) {}
            try {
                // Every entry is rendered with one shared TextBuilder. These text records are what
                // is stored and returned.
                List records = new ArrayList();
                TextBuilder textBuilder = new TextBuilder();
                Iterator it2 = entries.iterator();
                while (it2.hasNext()){
                    BookEntry entry = ((BookEntry) it2.next());
                    records.add(entry.toRecordText(textBuilder));
                }
                transferState = 1;
                // On success the base path, the stored list and the list position are updated
                // together. "file_list_path" is saved as an entry whose description is the folder
                // id, so BookEntry.parse can later read that id straight from it.
                setBasePath(path);
                storeAndRefresh(activity, path, records);
                FileOps.getCacheManager().setListPosition(0);
                BookEntry pathEntry = new BookEntry();
                pathEntry.setSegment(0, FileOps.getCacheManager().getLastResult());
                pathEntry.setDescription(activeRoot);
                ViewUtils.saveStringPref(FileOps.getCacheManager().getPrefs(), "file_list_path", pathEntry.toString());
                IntHolder.setValue(0);
                return records;
            } catch (Exception ignore) {
            }
        }
        // Shared failure exit: transferState -99 and "file_list_path" reset to the plain last
        // result.
        transferState = -99;
        ViewUtils.saveStringPref(FileOps.getCacheManager().getPrefs(), "file_list_path", FileOps.getCacheManager().getLastResult());
        return null;
    }
    @Override
    public boolean createEntry(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String dirPath, String newName, String newNamePath){
        try {
            awaitListIdle();
            awaitTransferIdle();
            IntHolder.setValue(-1000);
            this.graphClient = getGraphClient();
            if(this.graphClient == null){ return false;}
            IntHolder.setValue(-1006);
            BookEntry byPath = BookEntry.parse(dirPath);
            if (byPath == null){
                return false;
            }
            String itemId = byPath.getDescription();
            if (itemId != null && !itemId.isEmpty()){
                ViewUtils.encodeSegment(decodePath(context,newName));
                String encodedPath = ViewUtils.encodeSegment(decodePath(context,newNamePath));
                transferState = 0;
                DriveItem iDriveItem = new DriveItem();
                iDriveItem.id = itemId;
                iDriveItem.name = encodedPath;
                BaseItem patched = this.graphClient.me().drive().items(iDriveItem.id).buildRequest().patch(iDriveItem);
                if (patched == null) {
                    return false;
                }
                if (!patched.name.equalsIgnoreCase(iDriveItem.name)) {
                    return false;
                }
                transferState = 1;
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    // Uploads the local file into the target folder (the drive root when its id is not known)
    // under its encoded name.
    @Override
    public boolean uploadFile(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String dirPath, String localPath, long j){
        boolean uploaded = false;
        // An empty or null target folder is treated as "/".
        String fName = dirPath;
        if (fName == null || fName.isEmpty()) {
            fName = "/";
        }
        IntHolder.setValue(-1020);
        RemoteFileCache.setCancelled(false);
        setFileSize(1L);
        setBytesRead(-1L);
        // localPath must parse as an entry and must also exist as a file; a missing file sets
        // IntHolder to -3 before any client lookup.
        if (BookEntry.parse(localPath) == null) {
            return false;
        }
        BookEntry remoteEntry = BookEntry.parse(fName);
        if (remoteEntry == null) {
            return false;
        }
        String remoteRoot = StoragePaths.getRootSegment(context, remoteEntry.getFirstSegment());
        // The remote name is built from the target root's parent form plus the encoded local path,
        // and is encoded once more before upload.
        String remotePath = ViewUtils.toRemoteParent(remoteRoot) + ViewUtils.encodeSegment(localPath);
        if (!new File(localPath).exists()) {
            IntHolder.setValue(-3);
            return false;
        }
        this.graphClient = getGraphClient();
        if(this.graphClient == null){return false;}
        setCurrentPath(localPath);
        RemoteFileCache.setCancelled(false);
        setFileSize(1L);
        setBytesRead(-1L);
        try {
            IntHolder.setValue(-1020);
            RemoteFileCache.setCancelled(false);
            setFileSize(1L);
            setBytesRead(-1L);
            String encodedName = ViewUtils.encodeSegment(remotePath);
            byte[] allBytes;
            try {
                // The stream comes from SafFileUtils. If reading fails the stream is closed and
                // any close error is attached as suppressed; a null stream gives false.
                FileInputStream fileInputStream = SafFileUtils.openInputStream2(context, localPath);
                if (fileInputStream == null) {
                    RemoteFileCache.setCancelled(false);
                    return false;
                }
                try {
                    allBytes = SafFileUtils.readAllBytes(context, fileInputStream);
                } catch (Throwable th) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                fileInputStream.close();
            } catch (Exception e) {
                RemoteFileCache.setCancelled(false);
                return false;
            }
            // The whole file is held in memory and sent as a single put to the folder, by the id
            // its listing cached (else the drive root), addressed by the encoded name.
            String folderId = readCacheValue(context, ViewUtils.joinPath(getSource().getName(), fName));
            // A non-null response counts as uploaded, and only then is IntHolder reset to 0.
            if (this.graphClient.me().drive().items(folderId == null || folderId.isEmpty() ? "root" : folderId).children().byId(encodedName).content().buildRequest().put(allBytes) != null) {
                uploaded = true;
                IntHolder.setValue(0);
            } else {
                uploaded = false;
            }
        } catch (Exception e) {
            RemoteFileCache.setCancelled(false);
            // After an exception isSupported is called only to disable the source, and false is
            // returned.
            isSupported(context);
            return uploaded;
        }
        RemoteFileCache.setCancelled(false);
        return uploaded;
    }

    @Override
    public boolean downloadRemoteSimple(boolean z, AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String dirPath, String localPath, long size, boolean canResume){
        // Delegates to the base class's downloadInternal, with the destination resolved to an
        // absolute local path.
        return downloadInternal(z, context, handler, listener, dirPath, localPath, size, StoragePaths.resolveAbsolute(context, localPath), canResume);
    }
    @Override
    public boolean downloadRemote(boolean z, AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String str, String str2, long size, String destFile, boolean canResume, boolean useProgressive) {
        IntHolder.setValue(-1010);
        RemoteFileCache.setCancelled(false);
        ready = false;
        message = "";
        BookEntry destEntry = BookEntry.parse(destFile);
        if (destEntry == null) {
            return false;
        }
        // A cached local copy whose size differs from the listed one is discarded.
        File existing = new File(destFile);
        if (existing.exists() && existing.isFile()) {
            try {
                long length = existing.length();
                String destPath = StoragePaths.stripRootAlias(context, destEntry.getFirstSegment());
                List cachedEntries = loadFileList(context, ViewUtils.trimPath(destPath));
                if (cachedEntries != null) {
                    int index = findEntryIndex(context, cachedEntries, destPath);
                    if (index >= 0) {
                        BookEntry cachedEntry = BookEntry.parse((String) cachedEntries.get(index));
                        // For example, a 500-byte local file whose cached listing entry says 800
                        // bytes is deleted before download.
                        if (cachedEntry != null && length != cachedEntry.getSize()) {
                            existing.delete();
                        }
                    }
                }
            } catch (Exception ignore) {}
        }
        File localFile = new File(destFile);
        long total = 0L;
        // A non-empty local file whose length equals size is only touched and reported as
        // downloaded; with size 800 and an 800-byte file, true is returned at once.
        if (localFile.exists() && localFile.isFile() && localFile.length() > 0L && localFile.length() == size) {
            localFile.setLastModified(System.currentTimeMillis());
            return true;
        }
        this.graphClient = getGraphClient();
        if (this.graphClient == null) {
            return false;
        }
        IntHolder.setValue(-1010);
        String parentPath = StoragePaths.stripRootAlias(context, ViewUtils.trimPath(str2));
        // A remote path with this prefix returns true once it parses as a Uri, and nothing is
        // downloaded.
        if (str2.startsWith("a$a$a")) {
            ready = true;
            try {
                Uri.parse(str2);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        boolean complete = false;
        try {
            BookEntry remoteEntry = BookEntry.parse(str);
            if (remoteEntry == null) {
                return false;
            }
            // Id lookup order: the entry's description, then the cached value for str, then the
            // parent's cached listing or a fresh listing, matched against str2 without regard to
            // case.
            String remoteId = remoteEntry.getDescription();
            if (remoteId == null || remoteId.isEmpty()) {
                remoteId = readCacheValue(context, str);
            }
            if (remoteId == null || remoteId.isEmpty()) {
                List entries = loadFileList(context, parentPath);
                if (entries == null) {
                    entries = listRemoteFiles(context, handler, listener, str);
                }
                if (entries == null) {
                    return false;
                }
                for (String entryText : (List<String>) entries) {
                    BookEntry entry = BookEntry.parse(entryText);
                    if (entry == null || !entry.getFirstSegment().equalsIgnoreCase(str2)) {
                        continue;
                    }
                    remoteId = entry.getDescription();
                    break;
                }
            }
            if (remoteId == null || remoteId.isEmpty()) {
                return false;
            }
            // A separate metadata request supplies the size used for progress and for the
            // completeness check; a missing size throws on unboxing and gives false.
            long fileSize = this.graphClient.me().drive().items(remoteId).buildRequest().get().size;
            // z turns on progress reporting: the current path, the size, the bytes read, and the
            // start message.
            if (z) {
                setCurrentPath(str2);
                setFileSize(fileSize);
                setBytesRead(0L);
                ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
            }
            // Both streams are closed by try-with-resources, and a null stream gives false, which
            // leads the finally block to delete destFile.
            try (InputStream input = this.graphClient.me().drive().items(remoteId).content().buildRequest().get();
                 OutputStream output = SafFileUtils.openOutputStream2(context, destFile)) {
                if (input == null || output == null) {
                    return false;
                }
                // Progress is posted once at least 32768 bytes have arrived since the last post.
                // With 20000-byte reads, posts happen at 40000 and 80000 bytes; with full
                // 65536-byte reads, every read posts.
                byte[] buffer = new byte[65536];
                long lastNotified = 0L;
                int emptyReads = 0;
                while (true) {
                    // Cancel and abort are checked before every read. Either one sets IntHolder to
                    // -1011, and the partial file is then deleted in finally.
                    if (RemoteFileCache.isCancelled()) {
                        IntHolder.setValue(-1011);
                        return false;
                    }
                    if (RemoteFileCache.isAborted(context, this)) {
                        IntHolder.setValue(-1011);
                        return false;
                    }
                    int read = input.read(buffer);
                    // A negative read is end of stream and falls through to the flush. Zero-length
                    // reads are counted and retried until the limit is passed.
                    if (read >= 0) {
                        if (read != 0) {
                            output.write(buffer, 0, read);
                            total += (long) read;
                            if (z) {
                                setBytesRead(total);
                            }
                            if (total - lastNotified >= 32768L) {
                                if (z) {
                                    ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
                                }
                                lastNotified = total;
                            }
                            continue;
                        }
                        // Gives up after too many empty reads.
                        if (++emptyReads <= 10000) {
                            continue;
                        }
                    }
                    output.flush();
                    // A download counts as complete only when the remote size arrived; a short one
                    // is deleted in the finally block and reported as failed.
                    complete = total >= fileSize;
                    break;
                }
            }
            return complete;
        } catch (Exception e) {
            return false;
        } finally {
            // The cancel flag is always reset, whatever the outcome.
            RemoteFileCache.setCancelled(false);
            if (!complete) {
                try {
                    File partial = new File(destFile);
                    if (partial.exists()) {
                        partial.delete();
                    }
                } catch (Exception ignore) {}
            }
        }
    }
    @Override
    public boolean downloadMultiple(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String... dirPaths){
        try {
            return deleteFileList(context, handler, listener, new ArrayList(Arrays.asList(dirPaths)));
        } catch (Exception ignore) {
            return false;
        }
    }

    @Override
    public InputStream openRemoteStream(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String fName, String rootPath) {
        IntHolder.setValue(-1010);
        RemoteFileCache.setCancelled(false);
        ready = false;
        message = "";
        this.graphClient = getGraphClient();
        if(this.graphClient == null){return null;}
        IntHolder.setValue(-1010);
        String resolvePath = StoragePaths.stripRootAlias(context, ViewUtils.trimPath(rootPath));
        try {
            BookEntry fileEntry = BookEntry.parse(fName);
            if(fileEntry == null) {return null;}
            String itemId = fileEntry.getDescription();
            if (itemId == null || itemId.isEmpty()){
                itemId = readCacheValue(context, fName);
            }
            if (itemId == null || itemId.isEmpty()){
                List entries = loadFileList(context, resolvePath);
                if (entries == null) {
                    entries = listRemoteFiles(context, handler, listener, fName);
                }
                if (entries == null) {
                    return null;
                }
                Iterator<String> it = entries.iterator();
                while(it.hasNext()){
                    BookEntry entry = BookEntry.parse(it.next());
                    if (!(entry == null || !entry.getFirstSegment().equalsIgnoreCase(rootPath))) {
                        itemId = entry.getDescription();
                        break;
                    }
                }
            }
            if (itemId != null && !itemId.isEmpty()) {
                tag = itemId;
                InputStream content = this.graphClient.me().drive().items(itemId).content().buildRequest().get();
                if (content == null) {
                    return null;
                }
                return content;
            }
        } catch (Exception ignore) {
        }
        return null;
    }




    /**
     * Clears the base class's entry list, deletes each parseable path through deleteItem, and
     * records each success with addEntry. Returns true only when getFileCount is above zero
     * afterwards. Reads the graphClient field directly, so it depends on an earlier operation
     * having loaded it.
     */
    public boolean deleteFileList(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, List fileList) {
        try {
            RemoteFileCache.setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (this.graphClient == null) {
                return false;
            }
            if (fileList != null && !fileList.isEmpty()) {
                IntHolder.setValue(-1000);
                ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
                IntHolder.setValue(-1030);
                Iterator<String> it = fileList.iterator();
                while (it.hasNext()) {
                    String dirPath = (String) it.next();
                    if (BookEntry.parse(dirPath) != null) {
                        try {
                            if (deleteItem(context, handler, listener, dirPath)) {
                                addEntry(dirPath);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                if (getFileCount() > 0) {
                    IntHolder.setValue(0);
                    return true;
                }
            }
        } catch (Exception ignore){
        }
        return false;
    }

    /**
     * Deletes by the item id held in the entry's description with one delete request; the path
     * text itself is not used. An entry without an id, a missing client or an exception gives
     * false.
     */
    public boolean deleteItem(AppCompatActivity context, Handler handler, FileTaskManager.TaskListener listener, String pdfPath){
        try {
            awaitListIdle();
            awaitTransferIdle();
            IntHolder.setValue(-1000);
            this.graphClient = getGraphClient();
            if (this.graphClient == null) {
                return false;
            }
            IntHolder.setValue(-1030);
            BookEntry byPath = BookEntry.parse(pdfPath);
            if (byPath == null) {
                return false;
            }
            String description = byPath.getDescription();
            if (description != null && !description.isEmpty()) {
                transferState = 0;
                this.graphClient.me().drive().items(description).buildRequest().delete();
                transferState = 1;
                IntHolder.setValue(0);
                return true;
            }
        }catch(Exception ignore){
        }
        return false;
    }

    @Override
    public boolean connectWithCallback(final AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener) {
        try {
            IntHolder.setValue(-1005);
            awaitListIdle();
            listingState = 0;
            transferState = 0;
            if (activity == null) {
                return false;
            }
            setStopped();
            try {
                requestAccountPermission(activity, StorageType.ONEDRIVE);
            } catch (Exception ignore) { }
            FileTaskManager.defaultStorageType = StorageType.ONEDRIVE;
            ensureAppCreated(activity, null);
            return true;
        } catch (Exception exception) {
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }
}
