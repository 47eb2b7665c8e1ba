package app.dropbox;

import app.browse.list.ItemViewHelper;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.prefs.TextBuilder;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.SortOrder;
import app.viewer.FileOps;
import app.viewer.MimeResolver;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.ConnectionSpec;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import app.auth2.BasicAuthenticator;
import app.catalog.ListFilter;
import auth.AbstractKeyedCache;
import auth.CachingAuthenticator;
import auth.SchemeAuthenticator;

public class WebDavStorage extends RemoteFileCache {

    private enum Backend {NONE,OKHTTP,HTTP}
    private static Backend backendType = Backend.NONE;

    private static String lastBaseUrl = "";

    private ClientSet clients = null;

    static String getLastBaseUrl(){ return lastBaseUrl; }

    static Backend getBackendType(){ return backendType; }

    static void setLastBaseUrl(String baseURL){ lastBaseUrl = baseURL; }

    static void setBackendType(Backend newType){ backendType = newType; }

    public WebDavStorage(FileTaskManager taskExecutor) { super(taskExecutor, StorageType.WEBDAV,"WebDAV"); setEnabled(true); }

    public static boolean isSupported() { return true; }

    public boolean releaseClients(Context context) {
        ClientSet clientSet = clients;
        if (clientSet != null) {
            try {
                clientSet.close();
            } catch (Exception ignored) { }
            clients = null;
        }
        return true;
    }

    @Override
    public boolean downloadMultiple(final androidx.appcompat.app.AppCompatActivity context, final Handler handler, FileTaskManager.TaskListener taskListener, String... filePaths) {
        try{
            return setTaskList(context, handler, taskListener, new ArrayList<>(Arrays.asList(filePaths)));
        } catch (Exception e){
            return false;
        }
    }

    @Override
    public boolean isEnabled(){ return true; }

    /**
     * Download a remote file to a local path synchronously with cancellation and progress updates.
     * @return true on success or false if download was cancelled/failed.
     */
    @Override
    public boolean downloadRemote(
        boolean isScanOK, final androidx.appcompat.app.AppCompatActivity activity, final Handler handler,
        FileTaskManager.TaskListener taskListener,
        final String currentPath, final String remotePath, long fileSize,
        final String localPath_in, boolean reSeach, boolean legacy
    ) {
        boolean retval = false;
        long receivedBytes = 0;
        OutputStream fileOutputStream = null;
        InputStream dataInputStream = null;
        int zeroCount = 0;

        IntHolder.setValue(-1010);

        setCancelled(false);

        ready = false;
        localPath = "";

        BookEntry remotePathEx = BookEntry.parse(localPath_in);
        if (remotePathEx == null) {
            return false;
        }

        // Drop a local copy whose size no longer matches the remote entry
        File tmpFile = new File(localPath_in);
        if(tmpFile.exists() && tmpFile.isFile()) {
            try {
                long tmpSize = tmpFile.length();
                long realSize = -1;
                String baseRemotePath = StoragePaths.stripRootAlias(activity,remotePathEx.getFirstSegment());
                String parentPath = ViewUtils.getFolderPath(baseRemotePath);
                AppPaths.initialize();
                String fileListName = "";
                List tmpList = null;
                if(baseRemotePath.contains("ezview_sync.db")) {
                    fileListName = RemoteFileCache.stubJoin("", baseRemotePath);
                } else {
                    tmpList = getCachedFileList(activity,parentPath);
                }
                String initialPath = ListFilter.fromMode(fileListName);
                if(tmpList == null) {
                    tmpList = listFolder(activity,handler,taskListener,parentPath,initialPath);
                    if(tmpList == null || tmpList.isEmpty()){
                        List tmpList2 = getCachedFileList(activity,parentPath);
                        if (tmpList2 != null && !tmpList2.isEmpty()) {
                            tmpList = tmpList2;
                        }
                    }
                }
                if(tmpList != null){
                    int i = findEntryIndex(activity,tmpList, baseRemotePath);
                    if(i >= 0){
                        BookEntry remotePathEx2 = BookEntry.parse((String) tmpList.get(i));
                        if(remotePathEx2 != null) {
                            realSize = remotePathEx2.getUncompressedSize();
                            if(tmpSize != realSize) {
                                tmpFile.delete();
                            }
                        }
                        if(fileSize <= 1 && remotePathEx2 != null) {
                            fileSize = remotePathEx2.getUncompressedSize();
                        }
                    }
                }
            } catch (Exception ignored) { }
        }

        tmpFile = new File(localPath_in);
        if(tmpFile.exists()){
            if(tmpFile.isFile() && tmpFile.length() > 0 && tmpFile.length() == fileSize) {
                tmpFile.setLastModified(System.currentTimeMillis());
                return true;
            }
        }

        clients = new ClientSet(activity);

        IntHolder.setValue(-1010);

        try {
            if (BookEntry.parse(remotePath) == null) return false;
            if (fileSize <= 0) fileSize = 1;
            dataInputStream = clients.openStream(activity, remotePath);
            try  {
                fileOutputStream = SafFileUtils.openOutputStream2(activity, localPath_in);
                if (dataInputStream == null) {
                    return retval;
                } else if (fileOutputStream == null) {
                    return retval;
                } else {
                    setCancelled(false);
                    if (isScanOK) {
                        setCurrentPath(remotePath);
                        setFileSize(fileSize);
                        setBytesRead(0);
                        ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
                    }
                    long lastReportedBytes = 0;
                    byte[] buffer = new byte[65536];
                    while (true) {
                        if (isCancelled()) {
                            IntHolder.setValue(-1011);
                            return false;
                        }
                        if (isAborted(activity,this)) {
                            IntHolder.setValue(-1011);
                            return false;
                        }
                        int bytesRead = dataInputStream.read(buffer);
                        if (bytesRead < 0) {
                            retval = true;
                            break;
                        } else if (bytesRead != 0) {
                            zeroCount = 0;
                            fileOutputStream.write(buffer, 0, bytesRead);
                            receivedBytes += bytesRead;
                            if (isScanOK) setBytesRead(receivedBytes);
                            long delta = receivedBytes - lastReportedBytes;
                            if (delta >= 32768) {
                                if (isScanOK) ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
                                lastReportedBytes = receivedBytes;
                            }
                        } else {
                            zeroCount++;
                            if (zeroCount > 100) {
                                break;
                            }
                        }
                    }
                    fileOutputStream.flush();
                    if (fileSize > 10 && receivedBytes < fileSize) {
                        retval = false;
                    } else {
                        retval = true;
                    }
                    if (retval) IntHolder.setValue(0);
                }
            } finally {
                try {
                    if(fileOutputStream != null) fileOutputStream.close();
                } finally {
                    if(dataInputStream != null) dataInputStream.close();
                }
            }
        } catch (Exception ex) {
            retval = false;
        } finally {
            setCancelled(false);
            if (!retval) {
                try {
                    tmpFile = new File(localPath_in);
                    if (tmpFile.exists()) tmpFile.delete();
                } catch (Exception ignore) {
                }
            }
            releaseClients(activity);
        }
        return retval;
    }

    @Override
    public boolean downloadRemoteSimple(
        final boolean isScanOK, final androidx.appcompat.app.AppCompatActivity activity, final Handler handler, FileTaskManager.TaskListener taskListener,
        final String currentPath, final String remotePath, long fileSize, boolean reSeach
    ) {
        return downloadInternal(isScanOK,activity,handler,taskListener,currentPath,remotePath,fileSize,
            StoragePaths.toLocalPath(activity,remotePath),reSeach);
    }

    @Override
    public boolean isReady(androidx.appcompat.app.AppCompatActivity activity) { return true; }

    /**
     * Move a remote entry to a new remote path.
     * @return true on success or false if the move failed.
     */
    @Override
    public boolean createEntry(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String currentPath, String parentPath, String newName) {
        IntHolder.setValue(-1006);
        setCancelled(false);
        setFileSize(1);
        setBytesRead(-1);

        if (newName == null || newName.isEmpty() || parentPath == null || parentPath.isEmpty())
            return false;

        if(BookEntry.parse(parentPath) == null) return false;

        newName = StoragePaths.stripRootAlias(activity,newName);
        parentPath = StoragePaths.stripRootAlias(activity,parentPath);

        clients = new ClientSet(activity);

        setCurrentPath(parentPath);
        setCancelled(false);
        setFileSize(1);
        setBytesRead(-1);

        boolean ret = true;
        String parentEntry = buildUrl(activity,parentPath,true);
        String url = buildUrl(activity,newName,true);

        try {
            clients.moveFile(parentEntry,url,false);
            IntHolder.setValue(0);
            setCancelled(false);
        } catch (Exception ex) {
            ret = false;
            setCancelled(false);
        }
        finally {
            releaseClients(activity);
        }

        return ret;
    }

    @Override
    public void setEnabled(boolean enabled) {}

    @Override
    public void changeDirectory(androidx.appcompat.app.AppCompatActivity activity, String path) {
        setCurrentPath2(path != null && !path.isEmpty() ? StoragePaths.stripRootAlias(activity, path) : path);
    }

    public boolean deleteEntry(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String path) {
        String url = buildUrl(activity, path, true);
        try {
            clients = new ClientSet(activity);
            boolean deleted = false;
            try {
                incrementTriedCount();
                setCurrentPath(path);
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE.getValue());
                try {
                    clients.deleteFile(url);
                    deleted = true;
                } catch (Exception ignored) { }
                if (!deleted) {
                    // The delete call reports an error; check whether the entry is gone
                    try {
                        deleted = !clients.exists(url);
                    } catch (Exception ignored) { }
                }
            } finally {
                // Remove whatever is left of the entry
                try {
                    ClientSet clientSet = clients;
                    if (clientSet != null && clientSet.exists(url)) {
                        clients.deleteFile(url);
                    }
                } catch (Exception ignored) { }
                try {
                    ClientSet clientSet = clients;
                    if (clientSet != null && clientSet.exists(url)) {
                        clients.deleteFile(url);
                    }
                } catch (Exception ignored) { }
                releaseClients(activity);
            }
            return deleted;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setTaskList(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, List list) {
        try {
            setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (list == null || list.isEmpty()) {
                return false;
            }
            IntHolder.setValue(-1000);
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
            IntHolder.setValue(-1030);
            clients = new ClientSet(activity);
            for (String path : (List<String>) list) {
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) {
                    continue;
                }
                String remotePath = StoragePaths.toRemotePath(activity, entry.getFirstSegment());
                try {
                    if (deleteEntry(activity, handler, taskListener, remotePath)) {
                        addEntry(remotePath);
                    }
                } catch (Exception ignored) { }
            }
            if (getFileCount() <= 0) {
                return false;
            }
            IntHolder.setValue(0);
        } catch (Exception e) {
            return false;
        } finally {
            releaseClients(activity);
        }
        return true;
    }

    /**
     * Upload a local file into a remote folder.
     * @return true on success or false if the upload failed.
     */
    @Override
    public boolean uploadFile(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String remoteFolder, String localFile, long fileSize) {
        String folder = remoteFolder == null || remoteFolder.isEmpty() ? "/" : remoteFolder;
        IntHolder.setValue(-1020);
        setCancelled(false);
        setFileSize(1);
        setBytesRead(-1);

        BookEntry folderEntry = BookEntry.parse(folder);
        if (folderEntry == null) return false;

        String remotePath = ViewUtils.toUnixPath(StoragePaths.toRemotePath(activity, folderEntry.getFirstSegment())) + ViewUtils.getFileName(localFile);
        File file = new File(localFile);
        if (!file.exists()) {
            FileTaskManager.retryCount = -3;
            IntHolder.setValue(-3);
            return false;
        }

        clients = new ClientSet(activity);

        setCurrentPath(localFile);
        setCancelled(false);
        setFileSize(1);
        setBytesRead(-1);

        boolean ret = true;
        String url = buildUrl(activity, remotePath, true);

        try {
            try {
                IntHolder.setValue(-1020);
                setCancelled(false);
                setFileSize(1);
                setBytesRead(-1);
                String parentUrl = ViewUtils.getFolderPath(url);
                try {
                    clients.createFolder(parentUrl);
                } catch (Exception ignored) { }
                String contentType = MimeResolver.mimeFromPath(remotePath);
                clients.uploadStream(url, file, contentType);
            } catch (Exception ex) {
                ret = false;
                setCancelled(false);
                // Remove a partially uploaded file
                deleteEntry(activity, handler, taskListener, url);
                return ret;
            }
            IntHolder.setValue(0);
            setCancelled(false);
        } finally {
            releaseClients(activity);
        }

        return ret;
    }

    public String buildUrl(androidx.appcompat.app.AppCompatActivity activity, String folder, boolean isFolder){

        boolean dropTrailingSlash = folder.endsWith("/");

        if(folder.equals(getRootPath())) folder = "";

        if(!folder.isEmpty())
            folder = StoragePaths.toRemotePath(activity,folder);

        if(folder.startsWith("//"))
            folder = ViewUtils.substringFrom(folder,2);

        if(!folder.contains("//")) {
            String basePath = getSource().getBasePath();
            if (basePath == null) return "";

            basePath = basePath.trim();
            if (basePath.isEmpty()) return "";

            int schemeEnd = basePath.indexOf("//");
            String scheme = "";
            String host = basePath;

            if (schemeEnd >= 0) {
                scheme = ViewUtils.substringRange(basePath, 0, schemeEnd+2).trim();
                host = ViewUtils.substringFrom(basePath, schemeEnd+2);
                host = ViewUtils.stripTrailingSlash(host);
            }

            if (scheme.equalsIgnoreCase("https://"))
                scheme = "https://";
            else
                scheme = "http://";

            if(getSource().isSecure())
                scheme = "https://";

            if(getSource().getHost().contains(":"))
                host += ":" + getSource().getPort();

            if(folder.startsWith(host))
                folder = ViewUtils.substringFrom(folder,host.length());

            String base1 = scheme + host;

            folder = ViewUtils.joinPath(base1, folder);
        }

        try {
            int idx2 = -1;
            int foffset = folder.indexOf("//");
            if(foffset >= 0) idx2 = folder.indexOf("/",foffset+2);
            String f1 = folder;
            String f2 = "";
            if(idx2 > 0) {
                f1 = ViewUtils.substringRange(folder, 0, idx2+1);
                f2 = ViewUtils.substringFrom(folder, idx2+1);
                if (!f2.isEmpty()) {
                    String urlEx = URLEncoder.encode(f2, "UTF-8");
                    TextBuilder sb1 = new TextBuilder(urlEx);
                    sb1.replaceAllText(0, "+", "%20", false,false);
                    sb1.replaceAllText(0, "%2F", "/", true, false);
                    sb1.replaceAllText(0, "%7E", "~", true, false);
                    sb1.replaceAllText(0, "%3D", "=", true, false);
                    sb1.replaceAllText(0, "%3F", "?", true, false);
                    sb1.replaceAllText(0, "%26", "&", true, false);
                    f2 = sb1.asString();
                }
            }
            folder = ViewUtils.joinPath(f1, f2);
        }
        catch(Exception ignore){}

        if(dropTrailingSlash){
            folder = ViewUtils.joinPath(folder, "/");
        }

        return folder;
    }

    /**
     * Refresh file list.
     * @return List of files in folder or null.
     */
    @Override
    public List listRemoteFiles(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String remotePath) {
        String initialPath = ListFilter.getDefault();
        List ret = listFolder(activity,handler,taskListener,remotePath,initialPath);
        return ret;
    }

    public void setCurrentPath2(String thisPath){ message = getSource().getName() + resolvePath(null,thisPath); }

    /**
     * Refresh file list.
     * @return List of files in folder or null.
     */
    @Override
    public List listFolder(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String remotePath, String listKey2) {
        try {
            String listKey = stubPath(listKey2);
            IntHolder.setValue(-1005);
            awaitListIdle();
            awaitTransferIdle();
            transferState = 0;

            if(activity == null) return null;
            clients = new ClientSet(activity);
            ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());

            String newPath;
            List retvalue0 = new ArrayList();
            remotePath = resolveDirectory(activity, remotePath);
            newPath = clients.listEntries(retvalue0, activity, remotePath, listKey);

            if (newPath == null || newPath.isEmpty()) {
                transferState = -99;
                retvalue0.clear();
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_LIST_ERROR.getValue());
                return null;
            }
            else transferState = 1;

            try {
                ItemViewHelper.sortFileList(retvalue0, SortOrder.SORT == SortOrder.SORT_NAME);
            } catch (Exception ignored) {
            }

            ArrayList retvalue = new ArrayList();
            TextBuilder sb = new TextBuilder();
            for (BookEntry entry : (List<BookEntry>) retvalue0) {
                retvalue.add(entry.toRecordText(sb));
            }

            setCurrentPath2(newPath);
            storeAndRefresh(activity, newPath, retvalue);
            FileOps.getCacheManager().setStatus(0);
            ViewUtils.saveSetting(FileOps.getCacheManager().getListKey(),"file_list_path",FileOps.getCacheManager().getListPath());
            IntHolder.setValue(0);

            return retvalue;

        } catch(Exception e){

            transferState = -99;
            ViewUtils.saveSetting(FileOps.getCacheManager().getListKey(),"file_list_path",FileOps.getCacheManager().getListPath());
            return null;
        }
    }

    /**
     * Open a remote file as a stream.
     * @return the stream or null.
     */
    @Override
    public InputStream openRemoteStream(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener taskListener, String remoteEntry, String aliasPath) {

        InputStream retval = null;
        IntHolder.setValue(-1010);

        setCancelled(false);

        ready = false;
        localPath = "";

        clients = new ClientSet(activity);

        IntHolder.setValue(-1010);

        try {
            if(BookEntry.parse(remoteEntry) == null) return null;
            tag = aliasPath;
            retval = clients.openStream(activity, aliasPath);
            if(retval != null) IntHolder.setValue(0); else IntHolder.setValue(-1010);
        } catch (Exception ex) {
            retval = null;
            releaseClients(activity);
        }

        return retval;
    }

    /**
     * Report the connection status; no request is made.
     * @return true if the status was reported as connected.
     */
    @Override
    public boolean connectWithCallback(androidx.appcompat.app.AppCompatActivity context, Handler handler, FileTaskManager.TaskListener taskListener) {

        try{

            IntHolder.setValue(-1005);
            IntHolder.setValue(0);
            notifyStatus(ScanAction.CONNECT_OK);
            return true;

        } catch (Exception e){
            IntHolder.setValue(-1000);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Custom OkHttp client for WebDAV
    // -------------------------------------------------------------------------
    public class OkHttpBackend {

        public OkHttpSardine client = null;
        public OkHttpClient okClient = null;
        private final boolean verifySsl;

        public OkHttpBackend(androidx.appcompat.app.AppCompatActivity context) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
            this(context, true);
        }

        public OkHttpBackend(androidx.appcompat.app.AppCompatActivity context, boolean verifySsl) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
            super();
            this.verifySsl = verifySsl;
            connect(context, verifySsl);
        }

        public void clear() {
            client = null;
        }

        public boolean connect(androidx.appcompat.app.AppCompatActivity context, boolean verifySsl) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

            clear();
            okClient = null;

            if(verifySsl){

                // Restrict the allowed connection specs
                OkHttpClient.Builder binder = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.RESTRICTED_TLS));

                // Shared cache for the authenticators
                ConcurrentHashMap tempCache = new ConcurrentHashMap<>();

                // Basic and Digest authenticators for the source's credentials
                Credentials curCredentials = new Credentials(getSource().getAccount(), getSource().getToken());
                BasicAuthenticator disAuthenticator = new BasicAuthenticator(curCredentials);
                DigestAuthenticator disDigestAuthenticator = new DigestAuthenticator(curCredentials);
                SchemeAuthenticator authenticator = new SchemeAuthenticator.SchemeAuthenticatorBuilder()
                    .withScheme("Basic", disAuthenticator)
                    .withScheme("Digest", disDigestAuthenticator)
                    .build();

                // Wire up the authenticator and the authorizing interceptor
                binder.hostnameVerifier((hostname, session) -> acceptAnyHost(hostname, session))
                    .authenticator(new CachingAuthenticator(authenticator, tempCache))
                    .addInterceptor(new AbstractKeyedCache(tempCache) {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            return authorize(chain);
                        }
                    })
                    .retryOnConnectionFailure(true)
                    .readTimeout(25, TimeUnit.SECONDS);

                if (getSource().isSecure() && !getSource().getRemark().isEmpty()) {
                    String caPath = StoragePaths.toLocalPath(context,getSource().getRemark());
                    TlsConfig tlsConf = TlsConfig.instance();
                    tlsConf.setCaPath(context,caPath);
                    binder = tlsConf.applyTls(binder, ViewUtils.stripTrailingSlash(getSource().getBasePath()));
                }

                this.okClient = binder.build();
                client = new OkHttpSardine(okClient);
            }
            else {
                client = new OkHttpSardine();
                client.setCredentials(getSource().getAccount(), getSource().getToken());
            }

            return true;
        }

        private static boolean acceptAnyHost(String hostname, SSLSession session) {
            return true;
        }

        private int lastStatus = -1;

        public Response authorize(Interceptor.Chain chain) throws IOException {

            lastStatus = -1;

            String authz = okhttp3.Credentials.basic(getSource().getAccount(), getSource().getToken());
            Request request = chain.request();
            String method = request.method();
            Request.Builder builder1 = request.newBuilder();
            if(!request.method().equals("PROPFIND"))
                builder1 = builder1.header("Authorization", authz); // preemptive basic credentials

            // Initial auth
            Request preemptivePush = builder1
                .header("Authorization", authz)
                .build();
            Response authChallenge = chain.proceed(preemptivePush);

            if (authChallenge.code() == 401 && method.equalsIgnoreCase("PROPFIND")) {

                String authHeader = authChallenge.header("WWW-Authenticate");
                authChallenge.close();
                if (authHeader != null) {
                    builder1
                        .header("WWW-Authenticate", authHeader)
                        .header("Nonce", authHeader)
                        .header("cnonce", authHeader);
                }

                Request nextRequest = builder1
                    .header("Authorization", authz)
                    .build();
                authChallenge = chain.proceed(nextRequest);
            }

            return authChallenge;
        }

        public InputStream openStream(androidx.appcompat.app.AppCompatActivity context, String path) {

            if (client == null) { return null; }

            try {
                String remoteRef = buildUrl(context,path,false);
                return client.get(remoteRef);
            } catch (Exception e) { return null; }
        }

        public String listEntries(List entryList, androidx.appcompat.app.AppCompatActivity activity, String remotePath, String searchPattern) {

            if(client == null || entryList == null) return "";

            try {

                entryList.clear();

                searchPattern = ListFilter.fromMode(searchPattern);
                String fullUrl = buildUrl(activity, remotePath, false);

                fullUrl = ViewUtils.stripTrailingSlash(fullUrl);

                String sourceFolder = ViewUtils.toUnixPath(fullUrl);
                List<DavResource> entries = null;
                boolean retry = true;
                boolean failed = false;
                String currentDir = remotePath;
                do {
                    retry = false;
                    try {
                        entries = client.list(ViewUtils.toUnixPath(sourceFolder));
                    } catch (IOException e) {
                    } catch (Exception e) {
                        String errmsg = e.getLocalizedMessage();
                        if (errmsg == null) errmsg = "";
                        if (errmsg.contains("auth")) {
                            IntHolder.setValue(-1002);
                        } else if (errmsg.contains("Forbidden") || errmsg.contains("403 ")) {
                            if(fullUrl.contains("%23")) {
                                entries = new ArrayList<>();
                            }
                            else {
                                IntHolder.setValue(-1000);
                                failed = true;
                            }
                        } else if (errmsg.contains("Handshake")) {
                            IntHolder.setValue(-1000);
                            failed = true;
                        } else if (errmsg.contains("Found")) {
                            IntHolder.setValue(-1004);
                            failed = true;
                        }
                        else if (errmsg.contains("rupt")) {
                            IntHolder.setValue(-1000);
                        }
                        else if (!currentDir.isEmpty()) { // Unrecognized errors retry with parent folder
                            currentDir = StoragePaths.stripRootAlias(activity, ViewUtils.getParentPath(currentDir));
                            if (currentDir != null && !currentDir.isEmpty() && !currentDir.equals(getRootPath())) {
                                fullUrl = buildUrl(activity, currentDir, false);
                                sourceFolder = ViewUtils.toUnixPath(fullUrl);
                                remotePath = currentDir;
                                retry = true;
                            }
                        }
                    }
                } while(retry);

                if(entries == null) return failed ? null : "";

                boolean skip = false;

                for (DavResource entry : entries) {
                    String text = ViewUtils.joinPath(remotePath,entry.getName());
                    if(!skip) {
                        skip = true;
                        continue;
                    }
                    try {
                        if(!entry.isDirectory() && !searchPattern.isEmpty() && !ViewUtils.matchesFilter(text,searchPattern)) continue;
                        BookEntry newEntry = new BookEntry();
                        newEntry.setSegment(0,text);
                        newEntry.setHidden(entry.isDirectory());
                        long zipSize = entry.getContentLength();
                        newEntry.setCompressedSize(zipSize);
                        newEntry.setUncompressedSize(zipSize);
                        long lastM = entry.getModified().getTime(); // millis
                        newEntry.setAddedTime(lastM);
                        newEntry.setStartTime(lastM);
                        entryList.add(newEntry);
                    }
                    catch (Exception ignore){}
                }

                return !remotePath.equals(getRootPath()) && !remotePath.startsWith(getRootPath() + "/")
                        ? ViewUtils.joinPath(getRootPath(), remotePath) : remotePath;
            }
            catch (Exception ext){ return ""; }
        }

        public boolean exists(String path)
        {
            if(client == null) return false;
            try {
                return client.exists(path);
            } catch (Exception e) { return false; }
        }
    }

    public class HttpBackend
    {
        public Object client  = null;

        public HttpBackend(androidx.appcompat.app.AppCompatActivity context){}

        public void close(){ client = null; }

        public boolean exists(String path) { return false; }

        public InputStream openStream(androidx.appcompat.app.AppCompatActivity context, String path) {
            return null;
        }

        public boolean tryListPage(List toEntryList, androidx.appcompat.app.AppCompatActivity activity, String sourceURL, String searchPattern){

            if(client == null || activity == null || sourceURL == null || sourceURL.isEmpty()) return false;

            try {
                toEntryList.clear();

                searchPattern = ListFilter.fromMode(searchPattern);
                String libPath = ViewUtils.toUnixPath(sourceURL);

                // Read the remote folder page
                TextBuilder folderText = new TextBuilder();

                boolean result = readAll(folderText,activity,libPath);
                if(!result){
                    return false;
                }

                folderText.replaceAllBetween(0,"<br",">","\n",true);
                TextBuilder workText = new TextBuilder();
                folderText.extractBetweenText(workText,0,"<pre>","</pre>",true);
                workText.replaceAllText(0,"<pre>","",true,false);
                workText.replaceAllText(0,"</pre>","",true,false);

                String[] linesList = workText.asString().split("\\n");

                for (String line : linesList) {
                    if(line == null || line.isEmpty()) continue;
                    BookEntry newEntry = new BookEntry();
                    if (!parseLine(newEntry, line)) continue;
                    if(searchPattern != null && !searchPattern.isEmpty() && newEntry.isVisible() && !ViewUtils.matchesFilter(newEntry.getFirstSegment(),searchPattern)) continue;
                    toEntryList.add(newEntry);
                }
                return true;

            } catch(Exception ex){ return false; }
        }

        /**
         * Reads the whole remote page into a TextBuilder.
         *
         * @param text       The TextBuilder that receives the content.
         * @param activity   the host activity.
         * @param textString The path to read.
         * @return true if the content was not empty, false otherwise.
         */
        public boolean readAll(TextBuilder text, androidx.appcompat.app.AppCompatActivity activity, String textString) {
            text.reset();
            textString = ViewUtils.toUnixPath(textString);
            boolean cReady = false;

            try (InputStream stream = openStream(activity, textString)) {
                if (stream == null) {
                    return false;
                }

                byte[] buffer = new byte[65536];
                int zeroCount = 0;
                int bytesRead;

                // Read to the end of the stream; give up after too many empty reads
                while ((bytesRead = stream.read(buffer, 0, buffer.length)) >= 0) {
                    if (bytesRead > 0) {
                        zeroCount = 0;
                        text.appendBytes(buffer, bytesRead);
                    }
                    else if(++zeroCount > 1000) {
                        text.reset();
                        return false;
                    }
                }

                cReady = text.size() > 0;
                return cReady;

            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Lists a remote folder, falling back to its parent on unrecognized errors.
         *
         * @return the listed folder path, or an empty string on failure.
         */
        public String listAll(List pathList, androidx.appcompat.app.AppCompatActivity activity, String folder, String searchPattern) {

            if(client == null || pathList == null) return "";

            try {

                pathList.clear();

                String sourceFolder = buildUrl(activity,folder,true);
                String baseUrl = buildUrl(activity,"",true);
                String currentTestedFolder = "";
                boolean retry = true;
                boolean listed = false;
                String currentDir = folder;

                String newListDir = ViewUtils.stripTrailingSlash(sourceFolder);
                baseUrl = ViewUtils.stripTrailingSlash(baseUrl);
                while (retry && (currentTestedFolder.isEmpty() || !currentTestedFolder.equals(newListDir))) {
                    Exception error;
                    try {
                        if (tryListPage(pathList,activity,newListDir,searchPattern)) {
                            listed = true;
                            break;
                        }
                        boolean isBase;
                        try {
                            currentTestedFolder = ViewUtils.stripTrailingSlash(newListDir);
                            isBase = baseUrl.equals(currentTestedFolder);
                        } catch (Exception ex) {
                            currentTestedFolder = newListDir;
                            throw ex;
                        }
                        if (isBase) {
                            break;
                        }
                        currentTestedFolder = newListDir;
                        continue;
                    } catch (Exception ex) {
                        error = ex;
                    }

                    retry = false;
                    String errmsg = error.getMessage();
                    if (errmsg == null) errmsg = "";
                    if (errmsg.contains("auth")) {
                        IntHolder.setValue(-1002); // Authentication Failed!
                    } else if (errmsg.contains("Forbidden")) {
                        IntHolder.setValue(-1000); // Connection Failed!
                    } else if (errmsg.contains("403")) {
                        IntHolder.setValue(-1000); // Connection Failed!
                    } else if (errmsg.contains("Handshake")) {
                        IntHolder.setValue(-1000); // Connection Failed!
                    }
                    else if (errmsg.contains("Found")) {
                        IntHolder.setValue(-1004); // Path not found!
                    } else if (errmsg.contains("rupt")) {
                        IntHolder.setValue(-1000); // Connection Failed!
                    }
                    else if (!currentDir.isEmpty()) {
                        currentDir = StoragePaths.stripRootAlias(activity, ViewUtils.getParentPath(currentDir));
                        if (currentDir != null && !currentDir.isEmpty() && !currentDir.equals(getRootPath())) {
                            retry = true;
                            newListDir = buildUrl(activity, currentDir, true);
                        }
                    }
                }

                if(!listed) return "";

                if (!currentDir.equals(getRootPath()) && !currentDir.startsWith(getRootPath() + "/")) {
                    currentDir = ViewUtils.joinPath(getRootPath(), currentDir);
                }

                for(int i=0; i<pathList.size(); i++){
                    String text = ViewUtils.joinPath(currentDir,((BookEntry)pathList.get(i)).getFirstSegment());
                    ((BookEntry)pathList.get(i)).setSegment(0, text);
                }

                return currentDir;
            }
            catch (Exception ext){ return ""; }
        }

        /**
         * Parses a single line of an HTML directory listing.
         *
         * @param entry       The BookEntry object to be populated with the parsed data.
         * @param lineParam   The string representation of a line from the directory listing.
         * @return true if the line was successfully parsed, false otherwise.
         */
        public boolean parseLine(BookEntry entry, String lineParam) {
            if (entry == null || lineParam == null || lineParam.isEmpty()) {
                return false;
            }

            String lineEx = lineParam.trim();
            TextBuilder line = new TextBuilder(lineEx);
            entry.clear();

            // Find date/time pattern (3 spaces between date and size)
            int separatorIndex = line.indexOfString(0, "   ", false);
            if (separatorIndex < 0) {
                return false;
            }

            String uTime = "";
            try {
                String datePart = line.substring(0,separatorIndex).trim();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd a HH:mm", Locale.getDefault());
                Date parsed = format.parse(datePart);
                uTime = String.valueOf(parsed.getTime()); // store raw timestamp
            } catch (Exception e) {

            }

            // Parse size (first field after the separator)
            String rest = line.substring(separatorIndex,line.size() - separatorIndex).trim();
            int spaceIndex = rest.indexOf(' ');
            if (spaceIndex < 0) {
                return false;
            }
            String sizeStr = ViewUtils.substringRange(rest,0,spaceIndex);

            if(sizeStr.isEmpty() || sizeStr.length() <= 0) return false;
            else {

                line.setText(sizeStr);
                if(line.size() <= 0){
                    return false;
                }

                if (uTime != null && !uTime.isEmpty()) {
                    entry.setAddedTime(uTime);
                }
                char c = line.chars[0];
                if(!ViewUtils.isNumericChar(c)) {
                    entry.setHidden(true);
                    entry.setCompressedSize(0L);
                }
                else{
                    sizeStr = sizeStr.replace(",","");
                    entry.setHidden(false);
                    entry.setCompressedSize(sizeStr);
                    entry.setUncompressedSize(sizeStr);
                }
            }

            line.setText(ViewUtils.substringFrom(rest,spaceIndex+1).trim());
            line.replaceAllBetween(0, "<", ">", "",false);
            String pathText = line.asString();
            entry.setSegment(0, pathText);

            return true;
        }
    }

    public class ClientSet {

        OkHttpBackend okHttpBackend = null;
        HttpBackend httpBackend = null;

        public ClientSet(androidx.appcompat.app.AppCompatActivity context){

            close();
            String baseURL = buildUrl(null, "",false);
            if(getLastBaseUrl() == null || getLastBaseUrl().isEmpty() || !getLastBaseUrl().equals(baseURL)){
                setLastBaseUrl("");
                setBackendType(Backend.NONE);
            }

            if(getBackendType() == Backend.NONE || getBackendType() == Backend.HTTP) {
                try{ // try creating standard http client
                    httpBackend = new HttpBackend(context);
                    if(httpBackend.client != null){
                        setBackendType(Backend.HTTP);
                        setLastBaseUrl(baseURL);
                    }
                    else httpBackend = null;
                }
                catch (Exception ignore) { httpBackend = null; setBackendType(Backend.NONE); }
            }

            if(getBackendType() == Backend.NONE || getBackendType() == Backend.OKHTTP) {
                try { // try creating ok http client
                    okHttpBackend = new OkHttpBackend(context);
                    if(okHttpBackend.client != null){
                        setBackendType(Backend.OKHTTP);
                        setLastBaseUrl(baseURL);
                    }
                    else okHttpBackend = null;
                }
                catch (Exception ex){ okHttpBackend = null; setBackendType(Backend.NONE); }
            }

            if(getBackendType() == Backend.NONE) {
                try { // try creating ok http client without tls
                    okHttpBackend = new OkHttpBackend(context, false);
                    if (okHttpBackend.client != null) {
                        setBackendType(Backend.OKHTTP);
                        setLastBaseUrl(baseURL);
                    }
                    else okHttpBackend = null;
                }
                catch (Exception ex){ okHttpBackend = null; setBackendType(Backend.NONE); }
            }
        }

        public void close(){
            try {
                if(okHttpBackend != null) okHttpBackend.clear();
                okHttpBackend = null;
                if(httpBackend != null) httpBackend.close();
                httpBackend = null;
            } catch (Exception ignore) { }
        }

        public boolean exists(String path) {
            if (getBackendType() == Backend.NONE) return false;
            if(okHttpBackend != null && getBackendType() == Backend.OKHTTP) return okHttpBackend.exists(path);
            if(httpBackend != null && getBackendType() == Backend.HTTP) return httpBackend.exists(path);
            return false;
        }

        public InputStream openStream(androidx.appcompat.app.AppCompatActivity context, String path) {

            if (getBackendType() == Backend.NONE) return null;

            if(okHttpBackend != null && getBackendType() == Backend.OKHTTP) return okHttpBackend.openStream(context, path);
            if(httpBackend != null && getBackendType() == Backend.HTTP) return httpBackend.openStream(context, path);

            return null;
        }

        public String listEntries(List pathList, androidx.appcompat.app.AppCompatActivity activity, String sourceFolder, String searchPattern) {
            try{
                pathList.clear();
                if(okHttpBackend != null && getBackendType() == Backend.OKHTTP) return okHttpBackend.listEntries(pathList, activity, sourceFolder, searchPattern);
                if(httpBackend != null && getBackendType() == Backend.HTTP) return httpBackend.listAll(pathList, activity, sourceFolder, searchPattern);
            }
            catch (Exception ignore){}
            return "";
        }

        // Always ends with an exception, also after the request was sent
        public void createFolder(String path) throws Exception {
            try{
                if(okHttpBackend != null && okHttpBackend.client != null) okHttpBackend.client.createDirectory(path);
                throw new Exception("Cannot create folder");
            }
            catch (Exception e){ throw e; }
        }

        // Always ends with an exception, also after the request was sent
        public void deleteFile(String path) throws Exception {
            try{
                if(okHttpBackend != null && okHttpBackend.client != null) okHttpBackend.client.delete(path);
                throw new Exception("Cannot delete file/folder");
            }
            catch (Exception e){ throw e; }
        }

        public void moveFile(String sourcePath, String newPath, boolean isFolder) throws IOException {
            try{
                if(okHttpBackend != null && okHttpBackend.client != null) okHttpBackend.client.move(sourcePath,newPath,isFolder);
            }
            catch (Exception e){ throw e; }
        }

        public void uploadStream(String url, File file, final String contentType) throws IOException {
            try{
                if(okHttpBackend != null && okHttpBackend.client != null) okHttpBackend.client.put(url, file, contentType);
            }
            catch (Exception e){ throw e; }
        }
    }

}
