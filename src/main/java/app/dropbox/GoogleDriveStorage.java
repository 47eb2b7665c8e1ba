package app.dropbox;

import app.catalog.AppPaths;
import app.catalog.ListFilter;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import app.browse.list.ItemViewHelper;

import app.prefs.TextBuilder;

import app.remote.IntHolder;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.OverwritePolicy;
import app.settings3.SortOrder;

import app.viewer.FileOps;
import app.viewer.MimeResolver;

import androidx.appcompat.app.AppCompatActivity;

import app.drive.DriveClient;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.api.client.json.gson.GsonFactory;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Remote storage for Google Drive. Entries are BookEntry records whose description holds the Drive
 * file id and whose first segment holds the display path. Most operations report their outcome
 * through IntHolder (0 on success, negative codes otherwise) and through transferState (0 running,
 * 1 done, -99 failed).
 */
public class GoogleDriveStorage extends RemoteFileCache {
    /**
     * Request code passed to startActivityIfNeeded; onActivityResult compares against the literal
     * 33777, so both must stay equal.
     */
    private final int signInRequestCode = 33777;

    private final String driveScope = "https://www.googleapis.com/auth/drive";
    private GoogleSignInClient signInClient = null;
    private DriveClient driveClient = null;
    private GoogleAccountCredential credential = null;

    public GoogleDriveStorage(FileTaskManager manager) {
        super(manager, StorageType.GDRIVE, "GDrive");
    }

    /**
     * Downloads one Drive file to the local path str3. Candidate file ids come from str and from
     * listings of the parent of str2; at most two candidates are tried. Returns true only when a
     * file was written or an existing one was kept. On any failure the partial local file is
     * deleted, both per candidate and in the outer finally, which keys off z12.
     */
    private boolean downloadToFile(boolean z9, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, String str3, long j9, boolean z10, boolean z11) {
        boolean z12 = false;
        // Reset before waiting so a stale state from an earlier transfer is not read as this one's
        // outcome.
        this.transferState = 0;
        awaitTransferIdle();
        if (this.driveClient == null) {
            return false;
        }
        try {
            IntHolder.setValue(-1010);
            RemoteFileCache.setCancelled(false);
            if (handler != null && z9) {
                setCurrentPath(ViewUtils.getFileName(str3));
                setBytesRead(0L);
                // A size of 1 rather than 0 keeps progress ratios defined before the real size is
                // known.
                setFileSize(1L);
            }
            // An existing file is kept when the caller asks for it (z10) or when the overwrite
            // policy is SKIP. z12 is set so the finally block does not delete that file.
            if (new File(str3).exists() && (z10 || MyApp.app.loadFileOverwrite() == OverwritePolicy.SKIP)) {
                z12 = true;
                IntHolder.setValue(0);
                return true;
            }
            ArrayList arrayList = new ArrayList();
            if (str != null && !str.isEmpty()) {
                arrayList.add(str);
            }
            if (str2 != null && !str2.isEmpty()) {
                String strStripRootAlias = StoragePaths.stripRootAlias(activity, str2);
                // The alias is stripped twice, so a path carrying the alias prefix twice is
                // reduced as well.
                String strStripRootAlias2 = StoragePaths.stripRootAlias(activity, strStripRootAlias);
                String strM0 = ViewUtils.getParentPath(strStripRootAlias2);
                if (strM0 == null || strM0.isEmpty()) {
                    strM0 = getRootPath();
                }
                String strA = ListFilter.getDefault();
                // The sync database is matched by name. It is listed with its own filter and never
                // served from the cache, because a stale cached id would fetch an old copy.
                boolean zContains = strStripRootAlias.contains("ezview_sync.db");
                if (zContains) {
                    strA = RemoteFileCache.stubJoin(strA, strStripRootAlias);
                    z11 = false;
                }
                String strA2 = ListFilter.fromMode(strA);
                List cachedFileList;
                // When the cache is not allowed, the parent folder's cached listing is invalidated
                // so the fresh listing below replaces it.
                if (!z11) {
                    forgetEntry(activity, strM0);
                    cachedFileList = null;
                } else if (!str3.contains("ezview_sync.db")) {
                    cachedFileList = getCachedFileList(activity, strM0);
                } else {
                    try {
                        // The sync database lives in the root folder, so the root is listed with
                        // no filter.
                        String rootFolder = getRootPath() + "/";
                        getRootPath();
                        ViewUtils.getFileName(str3);
                        cachedFileList = listFolder(activity, null, taskListener, rootFolder, "");
                    } catch (Exception e9) {
                        cachedFileList = null;
                    }
                }
                // Fall back to a live listing. If that is empty, use any cached listing rather
                // than fail outright.
                if (cachedFileList == null) {
                    cachedFileList = listFolder(activity, handler, taskListener, strM0, strA2);
                    if (cachedFileList == null || cachedFileList.isEmpty()) {
                        List cachedFileList2 = getCachedFileList(activity, strM0);
                        if (cachedFileList2 != null && !cachedFileList2.isEmpty()) {
                            cachedFileList = cachedFileList2;
                        }
                    }
                }
                if (cachedFileList == null) {
                    IntHolder.setValue(-1005);
                    return false;
                }
                getRootPath();
                // First look for the file by name directly under the root, then by its full path
                // below.
                String strTarget = getRootPath() + "/" + ViewUtils.getFileName(str3);
                List listFilterEntries = filterEntries(activity, cachedFileList, strTarget);
                long endTime = -1;
                if (listFilterEntries != null) {
                    Iterator it = listFilterEntries.iterator();
                    while (it.hasNext()) {
                        BookEntry bookEntry = (BookEntry) it.next();
                        // Among several matches, only entries newer than the last accepted one are
                        // taken. endTime -1 means none has been accepted yet.
                        if (endTime >= 0 && endTime >= bookEntry.getEndTime()) {
                            continue;
                        }
                        if (!arrayList.contains(bookEntry.getDescription())) {
                            // For the sync database, only the single newest match is kept,
                            // replacing any id passed in by the caller.
                            if (zContains) {
                                arrayList.clear();
                            }
                            arrayList.add(bookEntry.getDescription());
                            endTime = bookEntry.getEndTime();
                            // A size below 10 counts as unknown. It is then taken from the listing
                            // so the completeness check can use it.
                            if (j9 < 10) {
                                j9 = bookEntry.getUncompressedSize();
                            }
                            if (zContains) {
                                break;
                            }
                        } else if (j9 < 10) {
                            j9 = bookEntry.getUncompressedSize();
                        }
                    }
                }
                // Repeat the search by full path when it differs from the root-level name.
                if (!strStripRootAlias.equals(strTarget)) {
                    List listFilterEntries2 = filterEntries(activity, cachedFileList, strStripRootAlias);
                    if (listFilterEntries2 != null) {
                        Iterator it2 = listFilterEntries2.iterator();
                        while (it2.hasNext()) {
                            BookEntry bookEntry2 = (BookEntry) it2.next();
                            if (endTime >= 0 && endTime >= bookEntry2.getEndTime()) {
                                continue;
                            }
                            if (!arrayList.contains(bookEntry2.getDescription())) {
                                if (zContains) {
                                    arrayList.clear();
                                }
                                arrayList.add(bookEntry2.getDescription());
                                endTime = bookEntry2.getEndTime();
                                if (j9 < 10) {
                                    j9 = bookEntry2.getUncompressedSize();
                                }
                                if (zContains) {
                                    break;
                                }
                            } else if (j9 < 10) {
                                j9 = bookEntry2.getUncompressedSize();
                            }
                        }
                    }
                }
            }
            if (arrayList.isEmpty()) {
                // No candidate id was found; the static retry counter is also marked with the
                // not-found code.
                FileTaskManager.retryCount = -1010;
                IntHolder.setValue(-1010);
                return false;
            }
            // At most the first two candidate file ids are tried
            for (int i9 = 0; i9 < arrayList.size() && i9 < 2; i9++) {
                String str4 = (String) arrayList.get(i9);
                if (z9) {
                    ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
                }
                // Both streams are closed by try-with-resources even on an early return. Opening
                // the output first means the local file exists before the download starts.
                try (OutputStream outputStreamH = SafFileUtils.openOutputStream2(activity, str3);
                     InputStream inputStreamExecuteMediaAsInputStream = this.driveClient.getDrive().files().get(str4).setSupportsAllDrives(true).setSupportsTeamDrives(true).executeMediaAsInputStream()) {
                    if (outputStreamH == null) {
                        IntHolder.setValue(-1010);
                        return false;
                    }
                    if (inputStreamExecuteMediaAsInputStream == null) {
                        IntHolder.setValue(-1010);
                        return false;
                    }
                    byte[] bArr = new byte[65536];
                    int i10 = 0;
                    long j10 = 0;
                    long j11 = 0;
                    while (true) {
                        if (RemoteFileCache.isCancelled()) {
                            IntHolder.setValue(-1011);
                            return false;
                        }
                        if (RemoteFileCache.isAborted(activity, this)) {
                            IntHolder.setValue(-1011);
                            return false;
                        }
                        // Cancellation and abort are checked before every 64 KiB read, so a stop
                        // takes effect within one buffer.
                        int i11 = inputStreamExecuteMediaAsInputStream.read(bArr, 0, 65536);
                        if (i11 < 0) {
                            outputStreamH.flush();
                            // A transfer counts as complete when the expected size is unknown (10
                            // or less) or when at least that many bytes arrived. For example, with
                            // j9 = 5000 and 4096 bytes read, the candidate is rejected.
                            z12 = j9 <= 10 || j10 >= j9;
                            if (z12) {
                                IntHolder.setValue(0);
                                return true;
                            }
                            // Incomplete download: try the next candidate
                            break;
                        }
                        if (i11 != 0) {
                            outputStreamH.write(bArr, 0, i11);
                        } else if (++i10 > 100000) {
                            z12 = false;
                            return false;
                        }
                        j10 += i11;
                        if (z9) {
                            setBytesRead(j10);
                        }
                        // Progress messages are throttled to one per 32 KiB received (32768
                        // bytes), whatever the read sizes are.
                        if (j10 - j11 >= 32768) {
                            if (z9) {
                                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
                            }
                            j11 = j10;
                        }
                    }
                } catch (Exception e15) {
                    z12 = false;
                }
                // A failed candidate's partial file is removed before the next candidate reopens
                // the same path.
                if (!z12) {
                    File file8 = new File(str3);
                    if (file8.exists()) {
                        file8.delete();
                    }
                }
            }
            IntHolder.setValue(-1010);
            return false;
        } catch (Exception e16) {
            IntHolder.setValue(-1008);
            return false;
        } finally {
            if (!z12) {
                File file9 = new File(str3);
                if (file9.exists()) {
                    file9.delete();
                }
            }
        }
    }

    /**
     * Finishes the interactive sign-in. It records the account's email as a GDRIVE profile and, if
     * the result carries an "authAccount" extra, builds the Drive client right away. Otherwise it
     * requests Drive authorization and builds the client in the callback.
     */
    private void handleSignInResult(AppCompatActivity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // The credential is created lazily, because signInWithAccount may have cleared it
            // before starting sign-in.
            if (this.credential == null) {
                this.credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(this.driveScope));
            }
            Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(intent);
            GoogleSignInAccount resultE;
            if (signedInAccountFromIntent.isSuccessful() && signedInAccountFromIntent.getResult() != null) {
                resultE = signedInAccountFromIntent.getResult();
            } else {
                resultE = null;
            }
            if (resultE != null) {
                String email = resultE.getEmail();
                // Only an email that contains "@" is stored as the profile identity.
                if (email != null && email.contains("@")) {
                    getSource().setProtocol(StorageType.GDRIVE);
                    getSource().setAccount(email);
                    RemoteProfile remoteProfile = new RemoteProfile();
                    remoteProfile.setProtocol(StorageType.GDRIVE);
                    remoteProfile.setAccount(email);
                    MyApp.app.addOrUpdateEntry(activity, remoteProfile, true);
                    ViewUtils.sendMessage(this.handler, ScanAction.DEVICE_UPDATE.code());
                }
                if (intent.getExtras() != null) {
                    String string = intent.getExtras().getString("authAccount");
                    if (string != null) {
                        this.credential.setSelectedAccountName(string);
                        try {
                            Drive drive = new Drive.Builder(transport(), new GsonFactory(), this.credential).setApplicationName(ViewUtils.getString(activity, R.string.app_name_released)).build();
                            this.listingState = 1;
                            this.driveClient = new DriveClient(drive);
                            RemoteFileCache.setStatus(this, 0);
                            setEnabled(true);
                            notifyStatus(ScanAction.CONNECT_OK);
                        } catch (Exception e9) {
                            this.listingState = -99;
                            setEnabled(false);
                            notifyStatus(ScanAction.CONNECT_ERROR);
                        }
                        // The client is already built (or failed), so the authorization request
                        // below is skipped.
                        return;
                    }
                }
                GoogleSignInAccount account = resultE;
                // Both full Drive and per-file scopes are requested. The outcome arrives
                // asynchronously through onAuthorizationSuccess or onAuthorizationFailure.
                Identity.getAuthorizationClient(activity).authorize(AuthorizationRequest.builder().setRequestedScopes(Arrays.asList(new Scope(this.driveScope), new Scope("https://www.googleapis.com/auth/drive.file"))).build())
                        .addOnSuccessListener(authorizationResult -> onAuthorizationSuccess(account, activity, authorizationResult))
                        .addOnFailureListener(exc -> onAuthorizationFailure(exc));
            } else {
                this.listingState = -99;
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
            }
        } catch (Exception e10) {
        }
    }

    /** The SDK's transport; the setting "drive.server" points it at a server on this machine. */
    private static NetHttpTransport transport() {
        return new NetHttpTransport.Builder().setConnectionFactory(url -> (HttpURLConnection) new URL(RemoteFileCache.serverUrl("drive", url.toString())).openConnection()).build();
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Prefers the account from the authorization result and falls back to the signed-in account
     * when that result has no email. It assumes handleSignInResult has already created the
     * credential.
     */
    private void onAuthorizationSuccess(GoogleSignInAccount googleSignInAccount, AppCompatActivity activity, AuthorizationResult authorizationResult) {
        try {
            GoogleSignInAccount googleSignInAccountToGoogleSignInAccount = authorizationResult.toGoogleSignInAccount();
            if (googleSignInAccountToGoogleSignInAccount == null || googleSignInAccountToGoogleSignInAccount.getEmail() == null || googleSignInAccountToGoogleSignInAccount.getEmail().isEmpty()) {
                googleSignInAccountToGoogleSignInAccount = googleSignInAccount;
            }
            this.credential.setSelectedAccount(googleSignInAccountToGoogleSignInAccount.getAccount());
            Drive drive = new Drive.Builder(transport(), new GsonFactory(), this.credential).setApplicationName(MyApp.app.getAppName(activity)).build();
            this.listingState = 1;
            this.driveClient = new DriveClient(drive);
            RemoteFileCache.setStatus(this, 0);
            setEnabled(true);
            notifyStatus(ScanAction.CONNECT_OK);
        } catch (Exception e9) {
            this.listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
        }
    }

    private void onAuthorizationFailure(Exception exc) {
        this.listingState = -99;
        setEnabled(false);
        notifyStatus(ScanAction.CONNECT_ERROR);
    }

    private void onSignOutComplete(Task task) {
        this.signInClient = null;
    }

    private void onSignOutCanceled() {
        this.signInClient = null;
    }

    private void onSignOutFailed(Exception exc) {
        this.signInClient = null;
    }

    /**
     * Connects using the account str. If the last signed-in account matches str and a client
     * already exists, the connection is reused and the method reports success at once. Otherwise
     * it signs out, rebuilds the options and launches the sign-in activity. Returns true when it
     * connected or launched sign-in, and false when there is no handler to launch with.
     */
    private boolean signInWithAccount(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str) {
        try {
            this.listingState = 0;
            GoogleSignInOptions.Builder builderRequestEmail = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(this.driveScope), new Scope("https://www.googleapis.com/auth/drive.file")).requestEmail();
            if (str != null && !str.isEmpty()) {
                builderRequestEmail.setAccountName(str);
            }
            GoogleSignInOptions googleSignInOptionsBuild = builderRequestEmail.build();
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if (lastSignedInAccount != null) {
                String str2 = "";
                String email = lastSignedInAccount.getEmail() != null ? lastSignedInAccount.getEmail() : "";
                boolean accountFound = false;
                // str2 stays empty unless a client, Drive client and credential all exist, which
                // forces a new sign-in for a first connection even when an account is cached.
                if (this.signInClient != null && this.driveClient != null && this.credential != null) {
                    Account[] accountArrB = this.credential.getAllAccounts();
                    if (accountArrB != null) {
                        for (Account account : accountArrB) {
                            // The account list is scanned after reload so the credential targets
                            // the requested account if the device knows it.
                            if (str != null && str.equals(account.name)) {
                                this.credential.setSelectedAccount(account);
                                accountFound = true;
                            }
                        }
                    }
                    str2 = email;
                }
                if (str2 == null || str2.isEmpty() || str == null || str.isEmpty() || !str2.equals(str)) {
                    prepareSignOut(activity);
                    this.signInClient = null;
                    // A credential already pointed at the requested account survives the sign-out.
                    // Any other is dropped and recreated in handleSignInResult.
                    if (!accountFound) {
                        this.credential = null;
                    }
                    // The options are rebuilt after sign-out so the account name set here is the
                    // one used by the new sign-in client.
                    builderRequestEmail.requestEmail();
                    if (str != null && !str.isEmpty()) {
                        builderRequestEmail.setAccountName(str);
                    }
                    googleSignInOptionsBuild = builderRequestEmail.build();
                } else {
                    RemoteFileCache.setStatus(this, 0);
                    setEnabled(true);
                    notifyStatus(ScanAction.CONNECT_OK);
                    return true;
                }
            } else {
                prepareSignOut(activity);
                this.signInClient = null;
                this.credential = null;
            }
            ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_CONNECT.getValue());
            this.signInClient = GoogleSignIn.getClient(activity, googleSignInOptionsBuild);
            if (handler != null) {
                startSignIn(activity);
                return true;
            }
        } catch (Exception e9) {
        }
        return false;
    }

    @Override
    public boolean isSupported(Context context) {
        // Starts disabled. It is enabled only after a successful connection.
        setEnabled(false);
        return true;
    }

    @Override
    public void requestAccountPermission(AppCompatActivity activity, StorageType storageType) {
        super.requestAccountPermission(activity, storageType);
    }

    @Override
    public boolean downloadMultiple(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String... strArr) {
        try {
            return deleteFileList(activity, handler, taskListener, new ArrayList(Arrays.asList(strArr)));
        } catch (Exception e9) {
            return false;
        }
    }

    @Override
    public boolean downloadInternal(boolean z9, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, long j9, String str3, boolean z10) {
        return downloadRemote(z9, activity, handler, taskListener, str, str2, j9, str3, z10, true);
    }

    /**
     * Downloads the entry str to the local path str3. Google content URIs are taken as ready and
     * cached directly. Any other entry needs a Drive file id, taken from the entry, then the id
     * cache, then the parent folder's listing matched by path ignoring case. z10 keeps an existing
     * local file. z11 allows cached listings inside downloadToFile.
     */
    @Override
    public boolean downloadRemote(boolean z9, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, long j9, String str3, boolean z10, boolean z11) {
        String strS4 = str2;
        awaitListIdle();
        awaitTransferIdle();
        IntHolder.setValue(-1010);
        RemoteFileCache.setCancelled(false);
        this.transferState = 0;
        this.ready = false;
        this.localPath = "";
        RemoteFileCache.setCancelled(false);
        File file = new File(str3);
        if (z10 && file.exists() && file.isFile()) {
            try {
                this.transferState = 1;
                IntHolder.setValue(0);
                return true;
            } catch (Exception e9) {
            }
        }
        try {
            IntHolder.setValue(-1010);
            RemoteFileCache.setCancelled(false);
            setCurrentPath(str2);
            setBytesRead(0L);
            setFileSize(1L);
            // Content URIs from Google providers skip the id lookup. The shortened form is only
            // used for matching.
            if (str2.startsWith("content://com.google")) {
                this.ready = true;
                strS4 = ViewUtils.shortenUri(str2, 10);
            }
            IntHolder.setValue(-1010);
            String name = getSource().getName();
            if (name == null || name.isEmpty()) {
                // Without a source name, neither the path cache nor the listing can be keyed, so
                // nothing is attempted.
                return false;
            }
            IntHolder.setValue(-1010);
            if (!this.ready) {
                BookEntry bookEntryParse = BookEntry.parse(str);
                if (bookEntryParse == null) {
                    return false;
                }
                String description = bookEntryParse.getDescription();
                if (description == null || description.isEmpty()) {
                    description = readCacheValue(activity, str);
                }
                if (description == null || description.isEmpty()) {
                    String strM0 = ViewUtils.getParentPath(bookEntryParse.getFirstSegment());
                    List cachedFileList = loadFileList(activity, strM0);
                    if (cachedFileList == null) {
                        cachedFileList = listRemoteFiles(activity, handler, taskListener, strM0);
                    }
                    if (cachedFileList == null) {
                        return false;
                    }
                    for (int i9 = 0; i9 < cachedFileList.size(); i9++) {
                        BookEntry bookEntryParse2 = BookEntry.parse((String) cachedFileList.get(i9));
                        if (bookEntryParse2 != null && bookEntryParse2.getFirstSegment().equalsIgnoreCase(strS4)) {
                            description = bookEntryParse2.getDescription();
                            break;
                        }
                    }
                }
                if (description != null && !description.isEmpty()) {
                    try {
                        if (downloadToFile(z9, activity, handler, taskListener, description, strS4, str3, j9, z10, z11)) {
                            IntHolder.setValue(0);
                            return true;
                        }
                    } catch (Exception e10) {
                        return false;
                    }
                    this.transferState = -99;
                    return false;
                }
                return false;
            }
            try {
                String strReadDisplayNameFromString = readDisplayNameFromString(activity, str2);
                if (strReadDisplayNameFromString == null || strReadDisplayNameFromString.isEmpty()) {
                    this.transferState = -99;
                    return false;
                }
                cacheUri(activity, handler, taskListener, str2, z10, null);
            } catch (Exception e11) {
                this.transferState = -99;
                return false;
            }
            return true;
        } finally {
            // The cancel flag is cleared on every exit so the next transfer does not start
            // cancelled.
            RemoteFileCache.setCancelled(false);
        }
    }

    @Override
    public boolean downloadRemoteSimple(boolean z9, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, long j9, boolean z10) {
        return downloadInternal(z9, activity, handler, taskListener, str, str2, j9, StoragePaths.resolveAbsolute(activity, str2), z10);
    }

    @Override
    public boolean prepareSignOut(AppCompatActivity activity) {
        setEnabled(false);
        try {
            GoogleSignInClient client = this.signInClient;
            if (client != null) {
                // Sign-out completes asynchronously; the client reference is cleared only in the
                // callbacks, whatever the result.
                client.signOut().addOnCompleteListener(activity, task -> onSignOutComplete(task))
                        .addOnCanceledListener(activity, () -> onSignOutCanceled())
                        .addOnFailureListener(activity, exc -> onSignOutFailed(exc));
            }
        } catch (Exception e9) {
        }
        return true;
    }

    @Override
    public boolean onActivityResult(AppCompatActivity activity, int i9, int i10, Intent intent) {
        try {
            clearStopped();
            // Only results for the sign-in request code are handled. Any other result code, or a
            // missing intent, counts as a failed connection.
            if (i9 != 33777) {
                return false;
            }
            if (i10 == -1 && intent != null) {
                handleSignInResult(activity, intent);
                return true;
            }
            this.listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return true;
        } catch (Exception e9) {
            return false;
        }
    }

    @Override
    public boolean createEntry(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, String str3) {
        try {
            awaitListIdle();
            awaitTransferIdle();
            IntHolder.setValue(-1000);
            if (this.driveClient == null) {
                return false;
            }
            if (!connectWithCallback(activity, null, taskListener)) {
                return false;
            }
            IntHolder.setValue(-1006);
            BookEntry bookEntryParse = BookEntry.parse(str);
            if (bookEntryParse == null) {
                return false;
            }
            String description = bookEntryParse.getDescription();
            if (description != null && !description.isEmpty()) {
                String strDecodePath = ViewUtils.getFileName(decodePath(activity, str3));
                this.transferState = 0;
                if (this.driveClient.rename(activity, description, strDecodePath)) {
                    this.transferState = 1;
                    IntHolder.setValue(0);
                    return true;
                }
            }
        } catch (Exception e9) {
        }
        return false;
    }

    @Override
    public void changeDirectory(AppCompatActivity activity, String str) {
        setBasePath(StoragePaths.stripRootAlias(activity, str));
    }

    @Override
    public void markInitialized(Context context) {
        super.markInitialized(context);
    }

    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2, long j9) {
        try {
            if (str != null) {
                str.isEmpty();
            }
            IntHolder.setValue(-1020);
            this.transferState = 0;
            if (this.driveClient == null) {
                return false;
            }
            String strK0 = ViewUtils.getFileName(str2);
            String str3 = "ezview.ezvcfg";
            if (strK0.endsWith(".ezvcfg")) {
                strK0 = "ezview.ezvcfg";
            }
            String strReadCacheValue = readCacheValue(activity, ViewUtils.joinPath(getSource().getName(), str, strK0));
            // For the config and sync files, the cached id is dropped and every visible copy with
            // the same name in the root folder is deleted. This leaves a single copy after the
            // upload.
            if (strK0.contains("ezview.ezvcfg") || strK0.contains("ezview_sync.db")) {
                boolean zContains2 = strK0.contains("ezview.ezvcfg");
                try {
                    if (!zContains2) {
                        str3 = "ezview_sync.db";
                    }
                    strReadCacheValue = "";
                    // Remove any existing copies in the root folder before uploading
                    List listFolder = listFolder(activity, null, new FileTaskManager.TaskListener(), getRootPath() + "/", "");
                    if (listFolder != null) {
                        for (int i9 = 0; i9 < listFolder.size(); i9++) {
                            String str4 = (String) listFolder.get(i9);
                            BookEntry bookEntryParse = BookEntry.parse(str4);
                            if (bookEntryParse != null && bookEntryParse.isVisible() && ViewUtils.getFileName(bookEntryParse.getFirstSegment()).equalsIgnoreCase(str3)) {
                                deleteFile(activity, null, new FileTaskManager.TaskListener(), str4);
                            }
                        }
                    }
                } catch (Exception e10) {
                }
            }
            String strI = this.driveClient.upload(activity, strReadCacheValue, strK0, str2, readCacheValue(activity, ViewUtils.joinPath(getSource().getName(), str)));
            if (strI != null && !strI.isEmpty()) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e9) {
            this.transferState = -99;
        }
        this.transferState = -99;
        return false;
    }

    /**
     * Deletes one Drive file by the id stored in the entry. Entries without an id are not deleted.
     * The collected entry list is cleared first, so callers that batch deletes must add to it
     * after each call.
     */
    public boolean deleteFile(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str) {
        try {
            IntHolder.setValue(-1030);
            clearEntries();
            if (this.driveClient == null) {
                return false;
            }
            BookEntry bookEntryParse = BookEntry.parse(str);
            if (bookEntryParse == null) {
                return false;
            }
            String description = bookEntryParse.getDescription();
            if (description != null && !description.isEmpty()) {
                this.transferState = 0;
                if (this.driveClient.delete(activity, description)) {
                    this.transferState = 1;
                    IntHolder.setValue(0);
                    return true;
                }
            }
        } catch (Exception e9) {
        }
        return false;
    }

    /**
     * Deletes each parsed entry and records the paths that succeeded. It reports success when at
     * least one deletion worked, so a partial batch still returns true.
     */
    public boolean deleteFileList(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, List<String> list) {
        try {
            RemoteFileCache.setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (list != null && !list.isEmpty()) {
                IntHolder.setValue(-1000);
                if (!connectWithCallback(activity, handler, taskListener)) {
                    return false;
                }
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
                IntHolder.setValue(-1030);
                for (String str : list) {
                    BookEntry bookEntryParse = BookEntry.parse(str);
                    if (bookEntryParse != null) {
                        String strStripRootAlias = StoragePaths.stripRootAlias(activity, bookEntryParse.getFirstSegment());
                        try {
                            setCurrentPath(strStripRootAlias);
                            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE.getValue());
                        } catch (Exception e9) {
                        }
                        try {
                            if (deleteFile(activity, handler, taskListener, str)) {
                                addEntry(strStripRootAlias);
                            }
                        } catch (Exception e10) {
                        }
                    }
                }
                if (getFileCount() > 0) {
                    IntHolder.setValue(0);
                    return true;
                }
            }
        } catch (Exception e11) {
        }
        return false;
    }

    @Override
    public List listRemoteFiles(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str) {
        return listFolder(activity, handler, taskListener, str, ListFilter.getDefault());
    }

    @Override
    public List listFolder(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2) {
        try {
            String strStubPath = ListFilter.fromMode(RemoteFileCache.stubPath(str2));
            IntHolder.setValue(-1005);
            awaitListIdle();
            awaitTransferIdle();
            this.transferState = 0;
            if (activity == null) {
                return null;
            }
            if (this.driveClient == null) {
                connectWithCallback(activity, handler, taskListener);
                return null;
            }
            String description = "";
            BookEntry bookEntryParse = BookEntry.parse(str);
            if (bookEntryParse != null) {
                description = bookEntryParse.getDescription();
            }
            String strM1 = ViewUtils.normalizeFolder(StoragePaths.stripRootAlias(activity, str));
            // The folder id comes from, in order: the root alias "root", the entry's own id, the
            // path-to-id cache, then the parent's cached listing. The root is the last resort.
            if (strM1.equals(getRootPath())) {
                description = "root";
            }
            if (description == null || description.isEmpty()) {
                description = getNameForPath(activity, strM1);
            }
            if (description == null || description.isEmpty()) {
                List cachedFileList = loadFileList(activity, ViewUtils.getUpperFolder(StoragePaths.stripRootAlias(activity, str)));
                if (cachedFileList != null) {
                    int iFindEntryIndex = findEntryIndex(activity, cachedFileList, str);
                    if (iFindEntryIndex >= 0) {
                        BookEntry bookEntryParse2 = BookEntry.parse((String) cachedFileList.get(iFindEntryIndex));
                        if (bookEntryParse2 != null) {
                            description = bookEntryParse2.getDescription();
                        }
                    }
                }
            }
            if (description == null || description.isEmpty()) {
                description = "root";
            }
            String strStripRootAlias = StoragePaths.stripRootAlias(activity, str);
            ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());
            try {
                FileList fileListE = null;
                // Two attempts; a failing folder falls back to the root folder
                for (int i9 = 0; i9 < 2; i9++) {
                    try {
                        fileListE = this.driveClient.listFiles(activity, description);
                        if (fileListE != null && !fileListE.isEmpty()) {
                            break;
                        }
                    } catch (SecurityException e9) {
                        BookEntry bookEntry = new BookEntry();
                        bookEntry.reset();
                        bookEntry.setSegment(0, getRootPath());
                        bookEntry.setDescription("root");
                        ViewUtils.putString(FileOps.getCacheManager().getPreferences(), "file_list_path", bookEntry.toString());
                        ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_ERROR.getValue());
                        prepareSignOut(activity);
                        connectWithCallback(activity, handler, taskListener);
                        FileOps.getCacheManager().reloadList(this, activity, handler, taskListener, description.equals("root") ? getRootPath() : strStripRootAlias, strStubPath, true);
                        return null;
                    } catch (Exception e10) {
                        if (e10.getMessage() != null && e10.getMessage().contains("name must not be empty")) {
                            BookEntry bookEntry2 = new BookEntry();
                            bookEntry2.reset();
                            bookEntry2.setSegment(0, getRootPath());
                            bookEntry2.setDescription("root");
                            ViewUtils.putString(FileOps.getCacheManager().getPreferences(), "file_list_path", bookEntry2.toString());
                            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_ERROR.getValue());
                            prepareSignOut(activity);
                            connectWithCallback(activity, handler, taskListener);
                            FileOps.getCacheManager().reloadList(this, activity, handler, taskListener, description.equals("root") ? getRootPath() : strStripRootAlias, strStubPath, true);
                            return null;
                        }
                        if (!description.equals("root")) {
                            description = "root";
                            continue;
                        }
                        break;
                    }
                }
                if (fileListE == null) {
                    this.transferState = -99;
                    ViewUtils.putString(FileOps.getCacheManager().getPreferences(), "file_list_path", getDisplayPath());
                    ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_ERROR.getValue());
                    return null;
                }
                changeDirectory(activity, description.equals("root") ? getRootPath() : strStripRootAlias);
                ArrayList arrayList = new ArrayList();
                List<com.google.api.services.drive.model.File> files = fileListE.getFiles();
                try {
                    try {
                        flushConfig();
                        if (files != null && !files.isEmpty()) {
                            MimeResolver mimeResolver = new MimeResolver();
                            for (com.google.api.services.drive.model.File file : files) {
                                String strR;
                                boolean zEquals;
                                BookEntry bookEntryP0;
                                try {
                                    String name = file.getName();
                                    // Files without an extension get one derived from their MIME
                                    // type, so the extension filter and viewers can recognise
                                    // them.
                                    if (ViewUtils.getExtension(name).isEmpty()) {
                                        name = name + mimeResolver.getExtensionFromMime(activity, file.getMimeType());
                                    }
                                    strR = ViewUtils.joinPath(getDisplayPath(), name);
                                    zEquals = file.getMimeType().equals("application/vnd.google-apps.folder");
                                    // Folder ids are remembered by path so later listings can find
                                    // the folder without its parent's listing.
                                    if (zEquals) {
                                        mapPathName(activity, strR, file.getId());
                                    }
                                    if (!zEquals && !strStubPath.isEmpty() && !ViewUtils.matchesFilter(strR, strStubPath)) {
                                        continue;
                                    }
                                    bookEntryP0 = new BookEntry();
                                    bookEntryP0.setSegment(0, strR).setFolder(zEquals).setDescription(file.getId()).setAppAuthorized(file.getIsAppAuthorized()).setModifiedTime(file.getModifiedTime().getValue()).setChangedTime(file.getModifiedTime().getValue());
                                } catch (Exception e11) {
                                    continue;
                                }
                                if (!zEquals) {
                                    try {
                                        bookEntryP0.setSize(file.getSize()).setUncompressedSize(file.getSize());
                                    } catch (Exception e11) {
                                        try {
                                            bookEntryP0.setSize(0L).setUncompressedSize(0L);
                                        } catch (Exception e12) {
                                            continue;
                                        }
                                    }
                                }
                                try {
                                    arrayList.add(bookEntryP0);
                                    saveEntry(activity, file.getId(), strR);
                                } catch (Exception e13) {
                                }
                            }
                        }
                        saveEntry(activity, description, getDisplayPath());
                    } catch (Exception e12) {
                    }
                } finally {
                    // The config is flushed even if saving an entry throws.
                    flushConfig();
                }
                try {
                    ItemViewHelper.sortFileList(arrayList, SortOrder.SORT == SortOrder.SORT_NAME);
                } catch (Exception e13) {
                }
                ArrayList arrayList2 = new ArrayList();
                TextBuilder textBuilder = new TextBuilder();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    arrayList2.add(((BookEntry) it.next()).toRecordText(textBuilder));
                }
                storeAndRefresh(activity, getDisplayPath(), arrayList2);
                this.transferState = 1;
                // The saved list path records both the folder path and its Drive id, so the next
                // launch can reopen this folder directly.
                FileOps.getCacheManager().setListPosition(0);
                BookEntry bookEntry3 = new BookEntry();
                bookEntry3.reset();
                bookEntry3.setSegment(0, FileOps.getCacheManager().getCurrentPath());
                bookEntry3.setDescription(description);
                ViewUtils.putString(FileOps.getCacheManager().getPreferences(), "file_list_path", bookEntry3.toString());
                IntHolder.setValue(0);
                return arrayList2;
            } catch (Exception e14) {
                this.transferState = -99;
                BookEntry bookEntry4 = new BookEntry();
                bookEntry4.reset();
                bookEntry4.setSegment(0, getRootPath());
                bookEntry4.setDescription("root");
                ViewUtils.putString(FileOps.getCacheManager().getPreferences(), "file_list_path", bookEntry4.toString());
                return null;
            }
        } catch (Exception e15) {
            this.transferState = -99;
            return null;
        }
    }

    @Override
    public InputStream openRemoteStream(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String str, String str2) {
        awaitListIdle();
        awaitTransferIdle();
        IntHolder.setValue(-1010);
        RemoteFileCache.setCancelled(false);
        this.transferState = 0;
        this.ready = false;
        this.localPath = "";
        RemoteFileCache.setCancelled(false);
        try {
            IntHolder.setValue(-1010);
            RemoteFileCache.setCancelled(false);
            setCurrentPath(str2);
            setBytesRead(0L);
            setFileSize(1L);
            if (str2.startsWith("content://com.google")) {
                this.ready = true;
                str2 = ViewUtils.shortenUri(str2, 10);
            }
            IntHolder.setValue(-1010);
            String name = getSource().getName();
            if (name == null || name.isEmpty()) {
                return null;
            }
            IntHolder.setValue(-1010);
            if (this.ready) {
                this.transferState = -99;
                return null;
            }
            BookEntry bookEntryParse = BookEntry.parse(str);
            if (bookEntryParse == null) {
                return null;
            }
            String str3 = bookEntryParse.getDescription();
            if (str3 == null || str3.isEmpty()) {
                str3 = readCacheValue(activity, str);
            }
            if (str3 == null || str3.isEmpty()) {
                String strM0 = ViewUtils.getParentPath(bookEntryParse.getFirstSegment());
                List cachedFileList = loadFileList(activity, strM0);
                if (cachedFileList == null) {
                    cachedFileList = listRemoteFiles(activity, handler, taskListener, strM0);
                }
                if (cachedFileList == null) {
                    return null;
                }
                for (int i9 = 0; i9 < cachedFileList.size(); i9++) {
                    BookEntry bookEntryParse2 = BookEntry.parse((String) cachedFileList.get(i9));
                    if (bookEntryParse2 != null && bookEntryParse2.getFirstSegment().equalsIgnoreCase(str2)) {
                        str3 = bookEntryParse2.getDescription();
                        break;
                    }
                }
            }
            if (str3 == null || str3.isEmpty()) {
                return null;
            }
            try {
                this.transferState = 0;
                awaitTransferIdle();
                if (this.driveClient == null) {
                    return null;
                }
                try {
                    IntHolder.setValue(-1010);
                    RemoteFileCache.setCancelled(false);
                    this.tag = str3;
                    InputStream inputStreamExecuteMediaAsInputStream = this.driveClient.getDrive().files().get(str3).setSupportsAllDrives(true).setSupportsTeamDrives(true).executeMediaAsInputStream();
                    if (inputStreamExecuteMediaAsInputStream != null) {
                        IntHolder.setValue(0);
                        return inputStreamExecuteMediaAsInputStream;
                    }
                } catch (Exception e9) {
                    IntHolder.setValue(-1008);
                }
                this.transferState = -99;
                return null;
            } catch (Exception e10) {
                return null;
            }
        } finally {
            RemoteFileCache.setCancelled(false);
        }
    }

    public void startSignIn(AppCompatActivity activity) {
        try {
            if (this.signInClient != null) {
                activity.startActivityIfNeeded(this.signInClient.getSignInIntent(), 33777);
            }
        } catch (Exception e9) {
        }
    }

    /**
     * GET_ACCOUNTS is a runtime permission only from API 23. Earlier versions grant it at install.
     */
    @Override
    public boolean isPermitted(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        try {
            return activity.checkSelfPermission("android.permission.GET_ACCOUNTS") == 0;
        } catch (Exception e9) {
            return true;
        }
    }

    /**
     * The message is set to the source name followed by the decoded path.
     */
    public void setBasePath(String str) {
        this.message = getSource().getName() + decodePath(null, str);
    }

    @Override
    public boolean connectWithCallback(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener) {
        try {
            IntHolder.setValue(-1000);
            awaitListIdle();
            this.listingState = 0;
            if (activity == null) {
                return false;
            }
            try {
                requestAccountPermission(activity, StorageType.GDRIVE);
            } catch (Exception e9) {
            }
            FileTaskManager.defaultStorageType = StorageType.GDRIVE;
            setStopped();
            if (signInWithAccount(activity, handler, taskListener, getSource().getAccount())) {
                return true;
            }
            if (this.listingState == 0 && handler != null) {
                ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_CONNECT.getValue());
            }
            return true;
        } catch (Exception e10) {
            this.listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }

    /** Signs out and connects again, so the account is asked for afresh. */
    public void refreshAccount(AppCompatActivity activity) {
        prepareSignOut(activity);
        connectWithCallback(activity, this.handler, null);
    }
}
