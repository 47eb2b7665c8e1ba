/*
 * Connects to an SMB host through the smbj client, lists its shares over RPC, and then browses,
 * downloads, uploads, renames and deletes entries inside a chosen share. Paths are split by
 * parsePath into a share name and a path inside that share. Most operations then call openShare,
 * which reconnects through connectWithCallback and reuses one cached DiskShare per share key.
 * connectWithCallback keeps one Connection and Session per host#account key and, after
 * authenticating, fills the share list through connectAndList. Most failures end in disconnect,
 * and results are reported through the IntHolder status value, handler messages and the base class
 * task counters.
 */
package app.dropbox;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.browse.list.ItemViewHelper;
import app.reader.options.FontSource;
import app.remote.IntHolder;
import app.remote.ShuffleCache;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.SortOrder;
import app.prefs.TextBuilder;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileRenameInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.ProgressListener;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo2;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo501;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo502;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo503;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import app.catalog.ListFilter;

import android.content.Context;
import android.os.Handler;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Connection, session and share state live in fields that every operation reads and replaces, so
 * calls on one instance depend on each other's order; for example openShare overwrites shareTree,
 * which later steps of the same operation then use.
 */
public class SmbFileProvider extends RemoteFileCache {

    // 当前连接标识（主机#用户名）
    private String connectionKey = "";

    // 当前共享树对应的路径
    private String shareKey = "";

    /** 已列出的共享条目。 */
    private final List listedPaths = new ArrayList<>();

    // SMB 客户端
    private SMBClient defaultClient = null;

    // 当前共享树连接
    private DiskShare shareTree;

    // 当前SMB连接
    private Connection connection2;

    // 当前已连接SMB会话
    private Session session;

    // 当前共享名
    private String currentDir = "";

    // 当前共享内路径
    private String currentRelative = "";

    /**
     * Builds the shared smbj client up front; if building fails the field stays null and
     * connectWithCallback tries again through ensureClient.
     */
    public SmbFileProvider(FileTaskManager taskManager) {
        super(taskManager, StorageType.SMB, "SMB");
        defaultClient = ensureClient();
    }

    /**
     * Turns a share name into a record under the root path and marks it hidden so it is handled
     * like a folder. Returns false when the path cannot be parsed; the only caller ignores that
     * result.
     */
    private boolean addListedFile(String name) {
        String fullPath = getRootPath() + "/" + name;
        BookEntry entry = BookEntry.parse(fullPath);
        if (entry == null) {
            return false;
        }
        entry.setHidden(true);
        return listedPaths.add(entry.toString());
    }

    /**
     * May return null, because createClient swallows any error from the builder; ensureClient
     * stores whatever comes back and retries on the next call.
     */
    public static SMBClient createDefaultClient() {
        return createClient(10000, 10000, 30000, 180000);
    }

    /**
     * All timeouts are in milliseconds; the default client uses 10 s read, 30 s write and 180 s
     * session timeouts. smbj takes no connect timeout (its socket timeout would end an idle
     * connection), so connectTimeout is not handed on. Returns null if building the client throws.
     */
    public static SMBClient createClient(int connectTimeout, int readTimeout, int writeTimeout, int sessionTimeout) {
        // The sessionTimeout argument becomes smbj's transact timeout; no other session limit is
        // configured here.
        try {
            SmbConfig.Builder builder = SmbConfig.builder();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            SmbConfig config = builder.withReadTimeout(readTimeout, unit)
                    .withWriteTimeout(writeTimeout, unit)
                    .withTransactTimeout(sessionTimeout, unit)
                    .build();
            return new SMBClient(config);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fallback for share discovery: asks the server service for a single share at the given path,
     * trying info levels 0, 1, 2, 501, 502 and 503 in that order and keeping the first that
     * returns a non-null value without throwing. Returns a one-element list or null; null also
     * comes back when there is no connection or session.
     */
    private List listFromPath(androidx.appcompat.app.AppCompatActivity activity, ServerService lister, String path) {
        List result = null;
        try {
            // Clearing here empties the share list before any lookup; connectAndList adds the
            // returned names afterwards, so nothing already gathered is lost.
            listedPaths.clear();
            if (connection2 == null) return result;
            if (session == null) return result;
        } catch (Exception e) {
            listedPaths.clear();
            disconnect(activity);
            return null;
        }
        try {
            // Each later level runs only while result is still null, and swallowed exceptions let
            // an unsupported level fall through to the next one.
            NetShareInfo0 info = lister.getShare0(path);
            if (info != null) {
                result = List.of(info);
            }
        } catch (Exception ignored) {
            // 继续尝试其他方法
        }
        if (result == null) {
            try {
                NetShareInfo1 info = lister.getShare1(path);
                if (info != null) {
                    result = List.of(info);
                }
            } catch (Exception ignored) {
                // 继续尝试其他方法
            }
        }

        if (result == null) {
            try {
                NetShareInfo2 info = lister.getShare2(path);
                if (info != null) {
                    result = List.of(info);
                }
            } catch (Exception ignored) {
                // 继续尝试其他方法
            }
        }
        if (result == null) {
            try {
                NetShareInfo501 info = lister.getShare501(path);
                if (info != null) {
                    result = List.of(info);
                }
            } catch (Exception ignored) {
                // 继续尝试其他方法
            }
        }
        if (result == null) {
            try {
                NetShareInfo502 info = lister.getShare502(path);
                if (info != null) {
                    result = List.of(info);
                }
            } catch (Exception ignored) {
                // 继续尝试其他方法
            }
        }
        if (result == null) {
            try {
                NetShareInfo503 info = lister.getShare503(path);
                if (info != null) {
                    result = List.of(info);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Linear search of listedPaths comparing each record's first segment with the name, exactly or
     * ignoring case. Returns the first matching index, or -1, which is also the result for an
     * empty list. Every stored string must parse back into a BookEntry; addListedFile only stores
     * records that did.
     */
    private int indexOfEntry(String targetName, boolean ignoreCase) {
        for (int i = 0; i < listedPaths.size(); i++) {
            BookEntry entry = BookEntry.parse((String) listedPaths.get(i));
            String currentName = entry.getFirstSegment();
            if (ignoreCase) {
                if (targetName.equalsIgnoreCase(currentName)) {
                    return i;
                }
            } else if (targetName.equals(currentName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the cached client, building the default one on first use or after an earlier build
     * gave null. It can still return null, which connectWithCallback treats as a failed connect.
     */
    private SMBClient ensureClient() {
        try {
            if (defaultClient == null) {
                defaultClient = createDefaultClient();
            }
            return defaultClient;
        } catch (Exception ignored) {
        }
        return defaultClient;
    }

    /**
     * Needs an authenticated session. Opens an RPC transport over that session, trying the
     * named-pipe factories in a fixed order and keeping the first that does not throw, then
     * enumerates shares through ServerService. Returns true whenever a transport opened, even if
     * no share was found; returns false without a connection, session or transport, and
     * disconnects on an unexpected exception.
     */
    private boolean connectAndList(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener) {
        try {
            // Emptied first so a failed enumeration leaves no shares from an earlier host in the
            // list.
            listedPaths.clear();
            if (connection2 == null) return false;
            if (session == null) return false;
            RPCTransport service = null;
            try {
                // Order tried: BROWSER_SRVSVC, SRVSVC, SAMSVC, LSASVC, SVCCTL, then WINREG; each
                // step runs only while no transport has been obtained.
                service = SMBTransportFactories.BROWSER_SRVSVC.getTransport(session);
            } catch (Exception e) {
            }
            if (service == null) {
                try {
                    service = SMBTransportFactories.SRVSVC.getTransport(session);
                } catch (Exception ignored) {
                }
            }

            if (service == null) {
                try {
                    service = SMBTransportFactories.SAMSVC.getTransport(session);
                } catch (Exception ignored) {
                }
            }
            if (service == null) {
                try {
                    service = SMBTransportFactories.LSASVC.getTransport(session);
                } catch (Exception ignored) {
                }
            }
            if (service == null) {
                try {
                    service = SMBTransportFactories.SVCCTL.getTransport(session);
                } catch (Exception ignored) {
                }
            }
            if (service == null) {
                try {
                    service = SMBTransportFactories.WINREG.getTransport(session);
                } catch (Exception ignored) {
                }
            }
            // With no transport at all the connect attempt fails, and connectWithCallback then
            // reports a connection error.
            if (service == null) return false;
            ServerService lister = new ServerService(service);
            List shares = null;
            try {
                // Share enumeration tries levels 0, 1, 2, 501, 502 and 503 in order; the first
                // level that returns a non-null list wins even if that list is empty, and its
                // result is copied into a new ArrayList.
                List shares2 = lister.getShares0();
                if (shares2 != null) {
                    shares = new ArrayList(shares2);
                }
            } catch (Exception ignored) {
                // 继续尝试下一种方法
            }

            if (shares == null) {
                try {
                    List shares2 = lister.getShares1();
                    if (shares2 != null) {
                        shares = new ArrayList(shares2);
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一种方法
                }
            }

            if (shares == null) {
                try {
                    List shares2 = lister.getShares2();
                    if (shares2 != null) {
                        shares = new ArrayList(shares2);
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一种方法
                }
            }

            if (shares == null) {
                try {
                    List shares2 = lister.getShares501();
                    if (shares2 != null) {
                        shares = new ArrayList(shares2);
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一种方法
                }
            }

            if (shares == null) {
                try {
                    List shares2 = lister.getShares502();
                    if (shares2 != null) {
                        shares = new ArrayList(shares2);
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一种方法
                }
            }

            if (shares == null) {
                try {
                    List shares2 = lister.getShares503();
                    if (shares2 != null) {
                        shares = new ArrayList(shares2);
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一种方法
                }
            }

            if (shares == null) {
                // Single-share lookups run only after every list level failed, trying the paths
                // \\\\, \\, / and an empty path in that order.
                List paths = listFromPath(activity, lister, "\\\\");
                if (paths != null) shares = new ArrayList(paths);
            }
            if (shares == null) {
                List paths = listFromPath(activity, lister, "\\");
                if (paths != null) shares = new ArrayList(paths);
            }
            if (shares == null) {
                List paths = listFromPath(activity, lister, "/");
                if (paths != null) shares = new ArrayList(paths);
            }
            if (shares == null) {
                List paths = listFromPath(activity, lister, "");
                if (paths != null) shares = new ArrayList(paths);
            }
            if (shares != null) {
                // Every result is read as NetShareInfo0 and only its net name is used; each name
                // becomes a hidden record under the root path.
                Iterator<NetShareInfo0> iterator = shares.iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next().getNetName();
                    addListedFile(name);
                }
                // Hands the root path and the share records to storeAndRefresh; this is skipped
                // when no enumeration succeeded at all.
                storeAndRefresh(activity, getRootPath(), listedPaths);
            }
            // With nothing listed, indexOfPath can only return -1, so any remembered share name is
            // simply dropped.
            if (listedPaths.size() == 0) {
                if (!currentDir.isEmpty() && indexOfPath(currentDir) < 0) {
                    currentDir = "";
                }
            }
            return true;
        } catch (Exception e) {
            listedPaths.clear();
            disconnect(activity);
        }
        return false;
    }

    /**
     * Tries an exact match before a case-insensitive one, so an exact hit wins. Example: with
     * records Books at 0 and books at 1, looking up books returns 1, while BOOKS finds no exact
     * match and returns 0.
     */
    private int indexOfPath(String path) {
        int index = indexOfEntry(path, false);
        if (index >= 0) return index;
        return indexOfEntry(path, true);
    }

    public static boolean isSupported() {
        return true;
    }

    // 断开连接并关闭共享树、会话与连接
    @Override
    public boolean disconnect(Context context) {
        // Disables the provider before closing anything, then closes share, session and connection
        // in that order, ignoring close errors and nulling each reference so the next
        // connectWithCallback builds fresh objects. The client, connectionKey and shareKey are
        // left as they are, and the method returns true.
        setEnabled(false);
        listedPaths.clear();
        // 关闭共享树
        if (shareTree != null) {
            try {
                shareTree.close();
            } catch (Exception ignored) {
            }
            shareTree = null;
        }
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
            session = null;
        }
        if (connection2 != null) {
            try {
                connection2.close();
            } catch (Exception ignored) {
            }
            connection2 = null;
        }
        return true;
    }

    /**
     * 批量删除文件/文件夹。
     */
    @Override
    public boolean downloadMultiple(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String... params) {
        // Copies the varargs into a mutable list and returns the result of deleteFileList on it;
        // any exception yields false.
        try {
            List paths = new ArrayList<>(Arrays.asList(params));
            return deleteFileList(activity, handler, listener, paths);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 检查当前连接是否可用。
     */
    @Override
    public boolean isEnabled() {
        // Returns true only when the base flag is set, connection and session both exist and the
        // connection reports connected. When the flag is set but the connection is missing or
        // dropped, the flag is cleared so later checks fail at once; exceptions give false.
        try {
            if (!super.isEnabled()) return false;
            if (connection2 == null || session == null) {
                setEnabled(false);
                return false;
            }
            if (connection2.isConnected()) return true;

            setEnabled(false);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 判断属性是否包含目录标志。
     */
    public boolean isDirectoryAttr(long attrs) {
        // Tests the directory bit in the raw attribute mask that a directory listing reports.
        return EnumWithValue.EnumUtils.isSet(attrs, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
    }

    /**
     * 将远端文件下载到本地文件。
     * <p>
     * 若本地已存在大小相同的文件，则直接返回成功。
     */
    @Override
    public boolean downloadRemote(boolean enqueueTask, androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, String activityName, String fileName, long fileSize, String destPath, boolean fromShare, boolean allowMultiThread) {
        // Transfer status and fields are reset first so anything polling them does not see the
        // previous transfer's outcome.
        IntHolder.setValue(-1010);
        setCancelled(false);
        transferState = 0;
        ready = false;
        localPath = "";
        BookEntry destEntry = BookEntry.parse(destPath);
        if (destEntry == null) return false;
        // The destination record's first segment is used as the local path for the
        // already-downloaded check.
        File localFile = new File(destEntry.getFirstSegment());
        // If a local file exists, the remote parent folder listing from loadFileList is searched
        // for the file. An equal size counts as already downloaded: the local time is touched and
        // success returned without opening the share.
        if (localFile.exists() && localFile.isFile()) {
            try {
                long len = localFile.length();
                BookEntry nameEntry = BookEntry.parse(fileName);
                if (nameEntry != null) {
                    PathParts parts = parsePath(activity, nameEntry.getFirstSegment());
                    String fullPath = ViewUtils.joinPath(getRootPath(), parts.share);
                    fullPath = ViewUtils.joinPath(fullPath, parts.path);
                    String parent = ViewUtils.parentDir(fullPath);
                    List listing = loadFileList(activity, parent);
                    if (listing != null) {
                        int resultIndex = findEntryIndex(activity, listing, fullPath);
                        if (resultIndex >= 0) {
                            BookEntry entry = BookEntry.parse((String) listing.get(resultIndex));
                            if (entry != null && len == entry.getUncompressedSize()) {
                                localFile.setLastModified(System.currentTimeMillis());
                                IntHolder.setValue(0);
                                return true;
                            }
                            // When the caller gave no real size (0 or 1), the listed size is used
                            // so the completeness check below can work; the differing local file
                            // is then deleted.
                            if (fileSize <= 1L && entry != null) {
                                fileSize = entry.getUncompressedSize();
                            }
                            try {
                                localFile.delete();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            boolean success = false;
            PathParts parts = parsePath(activity, fileName);
            String fullPath = ViewUtils.joinPath(getRootPath(), parts.share);
            fullPath = ViewUtils.joinPath(fullPath, parts.path);
            // An empty share name means the path names no share, so there is no file to open.
            if (parts.share.isEmpty()) return false;
            shareTree = openShare(activity, parts.share);
            if (shareTree == null) return false;

            try {
                IntHolder.setValue(-1010);
                setCancelled(false);

                String remotePath = parts.path;
                // A size of 0 or 1 is reported to the task counters as 1.
                long actualSize = fileSize <= 1 ? 1 : fileSize;

                IntHolder.setValue(-1010);
                setCancelled(false);
                long total = 0;
                if (enqueueTask) {
                    setCurrentPath(fileName);
                    setBytesRead(0L);
                    setFileSize(actualSize);
                }

                // Opens for reading with all share access and FILE_OPEN, so a missing file throws
                // instead of being created; the resources close in reverse order when the block
                // exits.
                try (com.hierynomus.smbj.share.File remoteFile = shareTree.openFile(
                        remotePath,
                        EnumSet.of(AccessMask.GENERIC_READ),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN,
                        null);
                     InputStream in = remoteFile.getInputStream();
                     OutputStream output = SafFileUtils.openOutputStream2(activity, destPath)) {
                    if (in == null) {
                        return false;
                    }
                    if (output == null) {
                        return false;
                    }
                    // The stream's available() value becomes the reported size only when the
                    // caller gave none.
                    if (fileSize <= 1L && enqueueTask) {
                        setFileSize(in.available());
                    }
                    if (enqueueTask) {
                        ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
                    }
                    byte[] buffer = new byte[65536];
                    int n;
                    long lastNotifyPos = 0L;
                    boolean completed = false;

                    // Cancel and abort are checked before each 64 KiB read; either one leaves
                    // completed false, so the finally block deletes the partial destination.
                    while (true) {
                        if (isCancelled()) {
                            IntHolder.setValue(-1011);
                            break;
                        }
                        if (isAborted(activity, this)) {
                            IntHolder.setValue(-1011);
                            break;
                        }
                        n = in.read(buffer);
                        if (n < 0) { // EOF
                            output.flush();
                            // 已知大小时，读到的字节数不足视为未完成
                            completed = fileSize <= 10L || total >= fileSize;
                            break;
                        }
                        // A zero-byte read loops again instead of being treated as end of stream.
                        if (n == 0) {
                            continue;
                        }
                        output.write(buffer, 0, n);
                        total += n;
                        if (enqueueTask) {
                            setBytesRead(total);
                        }
                        // Progress is posted at most once per 16 KiB of new data; with full 64 KiB
                        // reads that is once per read.
                        if (total - lastNotifyPos >= 16384L) {
                            if (enqueueTask) {
                                ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
                            }
                            lastNotifyPos = total;
                        }
                    }
                    if (completed) {
                        IntHolder.setValue(0);
                        success = true;
                    }
                }
            } finally {
                // Also runs after the early returns for a null stream, so any destination file
                // created there is deleted as well.
                setCancelled(false);
                if (!success) {
                    File partial = new File(destPath);
                    if (partial.exists()) partial.delete();
                }
            }
            return success;
        } catch (Exception e) {
            // Any exception, including a failed open of the remote file, closes the whole
            // connection.
            disconnect(activity);
            return false;
        }
    }

    /**
     * 下载到由远端路径推导出的本地路径。
     */
    @Override
    public boolean downloadRemoteSimple(boolean save, androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String activityName, String remoteSrc, long size, boolean newData) {
        // The local destination is derived from the remote source by StoragePaths.resolveAbsolute
        // and everything else goes to downloadInternal.
        return downloadInternal(save, activity, handler, listener, activityName, remoteSrc, size, StoragePaths.resolveAbsolute(activity, remoteSrc), newData);
    }

    /**
     * 查找当前文件相邻的文件（用于顺序阅读）。
     */
    @Override
    public String findAdjacentFile(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, String serverUri, String relativePath, boolean forward, boolean renew, boolean defaultIgnore) {
        // Gets the parent folder listing from loadFileList and, unless renew is set, from
        // listRemoteFiles when that gave null. With defaultIgnore the list from ShuffleCache for
        // that folder is used; otherwise that entry is removed and the list is sorted by the
        // configured order. From the current file's index it steps one place back or forward,
        // skipping hidden records, and returns the first visible one. Status ends at 0 on success,
        // or at -10 going backward and -11 going forward when the walk runs off the list.
        try {
            IntHolder.setValue(-1);
            BookEntry bookEntry = BookEntry.parse(serverUri);
            if (bookEntry == null) return "";
            PathParts parts = parsePath(activity, bookEntry.getFirstSegment());
            String fullPath = ViewUtils.joinPath(getRootPath(), parts.share);
            fullPath = ViewUtils.joinPath(fullPath, parts.path);
            String parent = ViewUtils.parentDir(fullPath);
            IntHolder.setValue(-1005);
            List files = loadFileList(activity, parent);
            if (files == null && !renew) {
                files = listRemoteFiles(activity, handler, listener, parent);
            }
            if (files == null) return "";
            if (files.size() == 0) return "";
            if (defaultIgnore) {
                files = ShuffleCache.getShuffledCopy(parent, files);
            } else {
                ShuffleCache.remove(parent);
                boolean sortByName = MyApp.settings.getFileSort() == FontSource.NAME;
                ItemViewHelper.sortHistoryList(files, sortByName);
            }
            int index = findEntryIndex(activity, files, fullPath);
            if (index < 0) return "";

            String selected = "";
            int place = -1;
            if (forward) {
                place = 1;
            }
            int i = index;
            int step = place;
            // Example: index 3 of 6 moving forward checks 4 then 5; if both are hidden, i reaches
            // 6, the loop ends and selected stays empty.
            while (true) {
                i = i + step;
                if (i < 0 || i >= files.size()) break;
                BookEntry cand = BookEntry.parse((String) files.get(i));
                if (cand != null && !cand.isHidden()) {
                    selected = (String) files.get(i);
                    break;
                }
            }
            if (selected.isEmpty()) {
                if (!forward) {
                    IntHolder.setValue(-10);
                } else {
                    IntHolder.setValue(-11);
                }

                return "";
            }
            IntHolder.setValue(0);
            return selected;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 重命名远端文件或文件夹。
     */
    @Override
    public boolean createEntry(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String activityName, String fileName, String sourcePath) {
        // Renames the entry named by the activityName record: the new name is the base name of the
        // resolved sourcePath placed in the same parent folder. Leading slashes are stripped from
        // both paths before use. Up to three attempts follow, and the first that succeeds returns
        // true with status 0.
        try {
            IntHolder.setValue(-1000);
            BookEntry sourEntry = BookEntry.parse(activityName);
            if (sourEntry == null) return false;
            if (!connectWithCallback(activity, handler, listener)) return false;
            PathParts parts = parsePath(activity, sourEntry.getFirstSegment());
            shareTree = openShare(activity, parts.share);
            if (shareTree == null) return false;
            IntHolder.setValue(-1006);

            String currentPath = parts.path;
            String normalizedPath = ViewUtils.joinPath(ViewUtils.parentDir(currentPath), ViewUtils.baseName(resolveDirectoryStrict(activity, sourcePath)));
            if (currentPath.startsWith("/")) currentPath = ViewUtils.substringFrom(currentPath, 1);
            if (normalizedPath.startsWith("/")) normalizedPath = ViewUtils.substringFrom(normalizedPath, 1);

            // A missing source makes this query throw outside the inner tries, which reaches the
            // outer catch and disconnects.
            boolean isDirectory = shareTree.getFileInformation(currentPath).getStandardInformation().isDirectory();
            // Files get a first attempt with the rename flag set to true; directories go straight
            // to the attempt with the flag false.
            if (!isDirectory) {
                // 非目录时先尝试重命名
                try {
                    FileRenameInformation renameInfo = new FileRenameInformation(true, 0L, normalizedPath);
                    shareTree.setFileInformation(currentPath, renameInfo);
                    // Success is judged after the call: either an information query or fileExists
                    // on the new path counts.
                    if (shareTree.getFileInformation(normalizedPath) != null) {
                        IntHolder.setValue(0);
                        return true;
                    }
                    if (shareTree.fileExists(normalizedPath)) {
                        IntHolder.setValue(0);
                        return true;
                    }
                } catch (Exception e) {
                }
            }
            // 尝试重命名
            try {
                FileRenameInformation renameInfo2 = new FileRenameInformation(false, 0L, normalizedPath);
                shareTree.setFileInformation(currentPath, renameInfo2);
                if (shareTree.getFileInformation(normalizedPath) != null) {
                    IntHolder.setValue(0);
                    return true;
                }
                if (shareTree.fileExists(normalizedPath)) {
                    IntHolder.setValue(0);
                    return true;
                }
            } catch (Exception e) {
            }
            // 打开条目后重命名
            try {
                EnumSet getSet = EnumSet.of(
                        AccessMask.SYNCHRONIZE,
                        AccessMask.GENERIC_ALL,
                        AccessMask.GENERIC_WRITE,
                        AccessMask.DELETE,
                        AccessMask.FILE_DELETE_CHILD
                );
                EnumSet attribSet = EnumSet.of(
                        FileAttributes.FILE_ATTRIBUTE_DIRECTORY,
                        FileAttributes.FILE_ATTRIBUTE_NORMAL,
                        FileAttributes.FILE_ATTRIBUTE_ARCHIVE
                );
                EnumSet createSet;
                if (isDirectory) {
                    createSet = EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE);
                } else {
                    createSet = EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
                }
                DiskEntry entry = shareTree.open(
                        currentPath,
                        getSet,
                        attribSet,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN_IF,
                        createSet);

                if (entry != null) {
                    try {
                        entry.rename(normalizedPath);
                        IntHolder.setValue(0);
                        return true;
                    } catch (Exception e) {
                        // A failing rename is tried once more; a second failure goes to the catch
                        // below and returns false without disconnecting.
                        entry.rename(normalizedPath);
                    }
                }
                IntHolder.setValue(0);
                return true;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            disconnect(activity);
        }
        return false;
    }

    /**
     * 根据目录更新当前显示路径。
     */
    @Override
    public void changeDirectory(androidx.appcompat.app.AppCompatActivity activity, String directory) {
        // Only the display message changes, through setRootPath after the root alias is stripped;
        // nothing on the server is touched.
        setRootPath(StoragePaths.stripRootAlias(activity, directory));
    }

    @Override
    public String getDisplayPath() {
        // When message is empty, builds it from the root path plus the source's configured path,
        // split and rejoined as share and inner path. parsePath gets a null activity here and may
        // clear currentDir and currentRelative.
        String path = message;
        if (path == null || path.isEmpty()) {
            PathParts parts = parsePath(null, ViewUtils.joinPath(getRootPath(), getSource().getPath()));
            message = ViewUtils.joinPath(getRootPath(), parts.share);
            message = ViewUtils.joinPath(message, parts.path);
        }
        return message;
    }

    @Override
    public String getMessage(boolean windowsStyle) {
        // Returns the same field as getDisplayPath without building it, so it can still be null or
        // empty; windowsStyle is not used.
        return message;
    }

    /**
     * 将本地文件上传到远端目录。
     */
    @Override
    public boolean uploadFile(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, String activityName, String localFilePath, long currentLen) {
        // Uploads a local file into the folder named by activityName, or the root when that is
        // empty. It creates each parent folder, removes any remote file of the same name, opens it
        // with overwrite-if and copies 64 KiB chunks while posting progress. Returns true only
        // after reading the local file to its end; a missing local file sets status -3.
        String serverUri = activityName;
        if (activityName == null || activityName.isEmpty()) {
            serverUri = "/";
        }
        IntHolder.setValue(-1020);
        setCancelled(false);
        transferState = 0;
        ready = false;
        localPath = "";
        File localFile = new File(localFilePath);
        if (!localFile.exists()) {
            IntHolder.setValue(-3);
            return false;
        }
        long fileSize = localFile.length();
        BookEntry activityEntry = BookEntry.parse(serverUri);
        if (activityEntry == null) return false;
        IntHolder.setValue(-1000);
        IntHolder.setValue(-1020);
        PathParts parts = parsePath(activity, activityEntry.getFirstSegment());
        shareTree = openShare(activity, parts.share);
        if (shareTree == null) {
            return false;
        }

        // The target is the folder path inside the share plus the local file's base name.
        String targetPath = ViewUtils.joinPath(parts.path, ViewUtils.baseName(localFilePath));
        setCurrentPath(localFilePath);

        OutputStream output = null;
        com.hierynomus.smbj.share.File file = null;
        try {
            try {
                String cumulate = "";
                // mkdir is issued for each prefix of the parent path in turn, so a/b/c gives a,
                // then a/b, then a/b/c; errors such as an existing folder are ignored.
                String[] dirParts = ViewUtils.parentDir(targetPath).split("/");
                String fileName = ViewUtils.baseName(targetPath);

                // 创建目录层次结构
                try {
                    for (String part : dirParts) {
                        if (cumulate.isEmpty()) {
                            cumulate = part;
                        } else {
                            cumulate = cumulate + "/" + part;
                        }
                        try {
                            shareTree.mkdir(cumulate);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                }

                IntHolder.setValue(-1020);
                setCancelled(false);
                long total = 0;
                setCurrentPath(localFilePath);
                setBytesRead(0L);
                setFileSize(fileSize);
                ViewUtils.postMessage(handler, AppMessage.MSG_FILE_UPLOAD_START.getValue());

                // 标准化路径：删除开头的 "/"
                String remotePath = targetPath;
                if (remotePath.startsWith("/")) {
                    remotePath = ViewUtils.substringFrom(remotePath, 1);
                }
                // 先删除已存在的同名文件
                try {
                    shareTree.rm(remotePath);
                } catch (Exception ignored) {
                }
                // FILE_OVERWRITE_IF with the non-directory option creates the file or truncates an
                // existing one.
                file = shareTree.openFile(
                        remotePath,
                        EnumSet.of(AccessMask.MAXIMUM_ALLOWED, AccessMask.GENERIC_ALL, AccessMask.GENERIC_WRITE),
                        null,
                        SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));

                try (InputStream inputStream = SafFileUtils.openInputStream2(activity, localFilePath)) {
                    if (inputStream == null) return false;
                    output = file.getOutputStream();
                    if (output == null) return false;

                    byte[] buffer = new byte[65536];
                    int n;
                    long lastNotifyPos = 0L;
                    while (true) {
                        // Cancel and abort return false at once; the finally block then only
                        // closes the output stream and the remote handle.
                        if (isCancelled()) {
                            // 用户取消
                            IntHolder.setValue(-1021);
                            return false;
                        }
                        if (isAborted(activity, this)) {
                            IntHolder.setValue(-1021);
                            return false;
                        }
                        n = inputStream.read(buffer);
                        if (n < 0) break; // EOF
                        if (n == 0) continue;

                        output.write(buffer, 0, n);
                        total += n;
                        setBytesRead(total);

                        // Same 16 KiB progress step as in downloadRemote.
                        if (total - lastNotifyPos >= 16384L) {
                            ViewUtils.postMessage(handler, AppMessage.MSG_FILE_UPLOAD.getValue());
                            lastNotifyPos = total;
                        }
                    }
                    IntHolder.setValue(0);
                    return true;
                }
            } finally {
                // The output stream closes before the file handle, and errors from either close
                // are ignored; the input stream is closed by its own try block.
                try {
                    if (output != null) output.close();
                } catch (Exception ignored) {
                }
                try {
                    if (file != null) file.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            disconnect(activity);
            return false;
        }
    }

    /**
     * 批量删除文件/文件夹。
     */
    public boolean deleteFileList(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, List paths) {
        // Deletes each record, using recursive rmdir when its hidden flag marks a folder and rm
        // otherwise. clearEntries at the start and addEntry after each success feed the
        // getFileCount check that decides the result, so one successful deletion is enough for
        // true. Unparsable records and share roots with an empty inner path are skipped, and a
        // share that fails to open ends the whole batch with false.
        try {
            setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (paths == null || paths.size() == 0)
                return false;
            IntHolder.setValue(-1000);
            ViewUtils.postMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
            IntHolder.setValue(-1030);
            for (String path : (List<String>) paths) {
                BookEntry pathEntry = BookEntry.parse(path);
                if (pathEntry == null) continue;
                boolean isDirectory = pathEntry.isHidden();
                PathParts parts = parsePath(activity, pathEntry.getFirstSegment());
                String filePath = parts.path;
                // Called for every path, but openShare reuses the cached tree while the share
                // stays the same.
                shareTree = openShare(activity, parts.share);
                if (shareTree == null) return false;
                if (filePath.isEmpty()) continue;
                try {
                    // Errors on a single path are ignored so the rest of the batch still runs;
                    // that path is simply not counted.
                    if (isDirectory) shareTree.rmdir(filePath, true);
                    else shareTree.rm(filePath);
                    addEntry(filePath);
                } catch (Exception e) {
                }
            }
            if (getFileCount() > 0) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
            disconnect(activity);
        }
        return false;
    }

    /**
     * 解析路径，拆分为共享名与共享内路径。
     */
    public PathParts parsePath(androidx.appcompat.app.AppCompatActivity activity, String subPath) {
        // Resolves the path with resolveDirectoryStrict, then splits at the first slash into share
        // and inner path. Example: Books/novels/a.epub gives share Books and path novels/a.epub,
        // Books alone gives share Books and an empty path, and a slash at index 0 leaves the whole
        // string as the share. An empty result returns empty parts and also clears currentDir and
        // currentRelative.
        PathParts parts = new PathParts();
        String decodedPath = resolveDirectoryStrict(activity, subPath);
        if (decodedPath == null || decodedPath.isEmpty()) {
            currentDir = "";
            currentRelative = "";
            return parts;
        }
        parts.share = decodedPath;
        parts.path = "";
        int separatorIndex = decodedPath.indexOf('/');
        if (separatorIndex > 0) {
            parts.share = ViewUtils.substringRange(decodedPath, 0, separatorIndex);
            parts.path = ViewUtils.substringFrom(decodedPath, separatorIndex + 1);
        }
        return parts;
    }

    @Override
    public List listRemoteFiles(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, String path) {
        // Lists with the default filter from ListFilter.
        return listFolder(activity, handler, listener, path, ListFilter.getDefault());
    }


    /**
     * 获取指定共享的连接。
     */
    public DiskShare openShare(androidx.appcompat.app.AppCompatActivity activity, String shareName) {
        // Ensures a connection through connectWithCallback, closes a tree that is no longer
        // connected, and reuses a live tree only while shareKey equals the root path joined with
        // the share name. A failed connect returns null directly; an exception clears shareKey,
        // disconnects and returns null.
        if (shareName == null || shareName.isEmpty()) return null;
        try {
            if (!connectWithCallback(activity, null, null)) return null;
            if (connection2 == null || session == null) return null;
            if (shareTree != null && !shareTree.isConnected()) {
                shareTree.close();
                shareTree = null;
            }
            String message = ViewUtils.joinPath(getRootPath(), shareName);
            String share = shareName;
            // The key includes the root path, so the same share name under a different root opens
            // a new tree.
            if (shareTree != null && !shareKey.isEmpty() && shareKey.equals(message)) {
                shareKey = message;
                return shareTree;
            }
            // The result is cast to DiskShare; a share of another kind makes the cast throw and is
            // handled by the catch below.
            shareTree = (DiskShare) session.connectShare(share);
            shareKey = message;
            return shareTree;
        } catch (Exception ignored) {
        }
        shareKey = "";
        disconnect(activity);
        return null;
    }

    /**
     * 根据路径列出所有的共享文件夹或共享文件夹下的文件与文件夹。
     *
     * @param activity
     * @param handler
     * @param listener
     * @param subPath  子路径
     * @param filter
     * @return
     */
    @Override
    public List listFolder(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener, String subPath, String filter) {
        // With no share in the path it returns a copy of the share records. Otherwise it lists the
        // folder, and when listing fails it climbs one parent at a time until a listing works or
        // no parent is left, so a stale deep path shows its nearest listable ancestor. Entries are
        // filtered, turned into records with size and write time, sorted, serialized, stored
        // through storeAndRefresh and returned. If even the climb finds nothing, null is returned
        // without disconnecting.
        try {
            String filterName = parseFilter(filter);
            String extFilter = ListFilter.fromMode(filterName);
            IntHolder.setValue(-1005);
            ViewUtils.postMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());
            PathParts parsed = parsePath(activity, subPath);
            // Resets message from the current root path before the share is opened.
            changeDirectory(activity, getRootPath());
            if (parsed.share.isEmpty()) {
                return new ArrayList<>(listedPaths);
            }
            IntHolder.setValue(-1000);
            shareTree = openShare(activity, parsed.share);
            if (shareTree == null) {
                return new ArrayList<>(listedPaths);
            }
            IntHolder.setValue(-1005);

            changeDirectory(activity, getRootPath());
            getDisplayPath();
            String smbPath = parsed.path;
            List smbPathList = null;
            while (true) {
                try {
                    smbPathList = shareTree.list(smbPath);
                } catch (Exception ignored) {
                }
                if (smbPathList != null) {
                    break;
                }
                // Example: if a/b/c cannot be listed, a/b is tried, then a; the loop also stops
                // when the parent is empty or equals the current path.
                String parent = ViewUtils.normalize(ViewUtils.parentOf(smbPath));
                if (parent.isEmpty() || parent.equalsIgnoreCase(smbPath)) {
                    break;
                }
                smbPath = parent;
            }
            // The displayed location becomes the folder that was actually listed, not the one
            // requested.
            String uri = ViewUtils.joinPath(getRootPath(), parsed.share);
            uri = ViewUtils.joinPath(uri, smbPath);
            changeDirectory(activity, uri);
            if (smbPathList != null) {
                ArrayList<BookEntry> bookFileList = new ArrayList<>();
                Iterator<FileIdBothDirectoryInformation> iterator = smbPathList.iterator();
                while (iterator.hasNext()) {
                    FileIdBothDirectoryInformation fd = iterator.next();
                    String name = fd.getFileName();
                    if (name.equals(".")) continue;
                    if (name.equals("..")) continue;
                    boolean isDir = isDirectoryAttr(fd.getFileAttributes());
                    // The extension filter applies only to files; directories always pass it.
                    if (!isDir && !extFilter.isEmpty() && !ViewUtils.matchesFilter(name, extFilter)) {
                        continue;
                    }
                    String fullPath = ViewUtils.joinPath(uri, name);
                    long size = fd.getEndOfFile();
                    BookEntry bookEntry = BookEntry.parse(fullPath);
                    if (bookEntry == null) {
                        continue;
                    }
                    // Both sizes take the end-of-file value and both times take the last write
                    // time in epoch milliseconds.
                    bookEntry.setCompressedSize(size);
                    bookEntry.setUncompressedSize(size);
                    bookEntry.setAddedTime(fd.getLastWriteTime().toEpochMillis());
                    bookEntry.setStartTime(fd.getLastWriteTime().toEpochMillis());
                    // The hidden flag carries the directory bit, which deleteFileList reads back
                    // to choose rmdir and findAdjacentFile uses to skip folders.
                    bookEntry.setHidden(EnumWithValue.EnumUtils.isSet(fd.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY));
                    bookFileList.add(bookEntry);
                }
                try {
                    // The sort flag is the result of comparing SortOrder.SORT with
                    // SortOrder.SORT_NAME; a sort error is ignored and leaves the records in the
                    // order received.
                    ItemViewHelper.sortFileList(bookFileList, SortOrder.SORT == SortOrder.SORT_NAME);
                } catch (Exception e) {
                }
                List bookFileListAny = new ArrayList();
                // One TextBuilder is reused to serialize every record.
                TextBuilder textBuilder = new TextBuilder();
                Iterator<BookEntry> iterator2 = bookFileList.iterator();
                while (iterator2.hasNext()) {
                    BookEntry curFile = iterator2.next();
                    String path = curFile.toRecordText(textBuilder);
                    bookFileListAny.add(path);
                }
                storeAndRefresh(activity, getDisplayPath(), bookFileListAny);
                IntHolder.setValue(0);
                return bookFileListAny;
            }
        } catch (Exception e) {
            disconnect(activity);
        }
        return null;
    }

    /**
     * 根据子路径记录当前共享名与共享内路径。
     */
    public void updateCurrentPath(androidx.appcompat.app.AppCompatActivity activity, String subPath) {
        // The subpath is joined to the root path before splitting, and the share and inner path
        // are remembered.
        PathParts parts = parsePath(activity, ViewUtils.joinPath(getRootPath(), subPath));
        currentDir = parts.share;
        currentRelative = parts.path;
    }

    /**
     * 获取远端文件输入流。
     */
    @Override
    public InputStream openRemoteStream(androidx.appcompat.app.AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String remoteStr, String localStr) {
        // Opens the file for reading and returns its smbj input stream; no other reference to the
        // opened file is kept, so the caller owns the stream and has to close it. The path comes
        // from localStr and remoteStr is not used. An exception disconnects and returns null.
        IntHolder.setValue(-1010);
        setCancelled(false);
        transferState = 0;
        ready = false;
        localPath = "";

        try {
            String remotePath = localStr;
            PathParts parts = parsePath(activity, remotePath);
            String uri = ViewUtils.joinPath(getRootPath(), parts.share);
            uri = ViewUtils.joinPath(uri, parts.path);
            if (parts.share.isEmpty()) {
                return null;
            }
            shareTree = openShare(activity, parts.share);
            if (shareTree == null) {
                return null;
            }
            IntHolder.setValue(-1010);
            setCancelled(false);

            String fileName = parts.path;
            IntHolder.setValue(-1010);
            setCancelled(false);
            // tag keeps the inner path of the file being streamed.
            tag = fileName;
            InputStream in = shareTree.openFile(
                    fileName,
                    EnumSet.of(AccessMask.GENERIC_READ),
                    null,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN,
                    null
            ).getInputStream(new ProgressListener() {
                @Override
                public void onProgressChanged(long totalBytesRead, long totalBytesRemaining) {
                }
            });
            if (in == null) {
                IntHolder.setValue(-1010);
                return null;
            }
            IntHolder.setValue(0);
            return in;
        } catch (Exception e) {
            disconnect(activity);
        }
        return null;
    }

    /**
     * 根据远端路径更新当前显示路径。
     */
    public void setRootPath(final String serverUri) {
        // message becomes the source name joined with the decoded path, the text that
        // getDisplayPath and getMessage return.
        message = ViewUtils.joinPath(getSource().getName(), decodePath(null, serverUri));
    }

    /**
     * 将完整路径转换为相对于根目录的路径，并去掉名称中 "#" 之后的部分。
     */
    @Override
    public String Source_resolveDirectoryForUse(androidx.appcompat.app.AppCompatActivity activity, String fullPath, boolean dir) {
        // Strips the resolved source name prefix, drops a parent equal to the source name and a
        // leading slash, then cuts the base name at the first # found after its first character.
        // Example: books/a.epub#3 becomes books/a.epub, while a name that starts with # is left
        // whole. On exception it returns fullPath as far as it had been rewritten.
        try {
            String decodePath = StoragePaths.resolveAbsolute(activity, getSource().getName());
            fullPath = StoragePaths.resolveAbsolute(activity, fullPath);
            if (fullPath.startsWith(decodePath)) {
                fullPath = ViewUtils.substringFrom(fullPath, decodePath.length());
            }
            fullPath = ViewUtils.normalize(fullPath);
            String fullPathParent = ViewUtils.parentDir(fullPath);
            String fullPathName = ViewUtils.baseName(fullPath);
            String relative = ViewUtils.joinPath(fullPathParent.equals(getSource().getName()) ? "" : fullPathParent, fullPathName);
            if (relative.startsWith("/")) {
                relative = ViewUtils.substringFrom(relative, 1);
            }
            String normalized = ViewUtils.normalize(relative);
            String parent = ViewUtils.parentDir(normalized);
            String name = ViewUtils.baseName(normalized);

            int idx = name.indexOf("#");

            return ViewUtils.normalize(idx > 0 ? ViewUtils.joinPath(parent, ViewUtils.substringRange(name, 0, idx)) : relative);
        } catch (Exception e) {
            return fullPath;
        }
    }

    /**
     * 确保已连接到当前 SMB 主机。
     */
    @Override
    public boolean connectWithCallback(androidx.appcompat.app.AppCompatActivity activity, Handler handler, final FileTaskManager.TaskListener listener) {
        // Keys the connection by host#account. A different key drops all state; a matching,
        // still-connected connection returns true at once. Otherwise it connects, using the
        // configured port only when positive, authenticates, and lists shares through
        // connectAndList. Each failure disables the provider and sends CONNECT_ERROR.
        try {
            String serverKey = getSource().getHost() + "#" + getSource().getAccount();
            defaultClient = ensureClient();
            if (defaultClient == null)
                return false;
            if (connectionKey.isEmpty() || !connectionKey.equals(serverKey)) {
                // A new host or account invalidates the signature, the cached share key and the
                // listed shares before disconnecting.
                signature = "";
                shareKey = "";
                listedPaths.clear();
                disconnect(activity);
            }

            if (connection2 == null || session == null) {
                disconnect(activity);
            } else if (connection2.isConnected()) {
                setEnabled(true);
                notifyStatus(ScanAction.CONNECT_OK);
                return true;
            } else {
                disconnect(activity);
            }
            // Records the configured path's share and inner path before the new connection is
            // made.
            updateCurrentPath(activity, getSource().getPath());
            int port = getSource().getPort();
            if (port > 0) {
                connection2 = defaultClient.connect(getSource().getHost(), port);
            } else {
                connection2 = defaultClient.connect(getSource().getHost());
            }
            if (connection2 == null) {
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return false;
            }
            // The token's characters are passed as the password and an empty string as the domain.
            AuthenticationContext authContext = new AuthenticationContext(getSource().getAccount(), getSource().getToken().toCharArray(), "");
            session = connection2.authenticate(authContext);
            if (session == null) {
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return false;
            }
            if (!connectAndList(activity, handler, listener)) {
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return false;
            }
            // The key is stored only here, so a connection whose share listing failed is torn down
            // and rebuilt on the next call.
            connectionKey = serverKey;
            setEnabled(true);
            notifyStatus(ScanAction.CONNECT_OK);
            return true;
        } catch (Exception e) {
            disconnect(activity);
        }
        setEnabled(false);
        notifyStatus(ScanAction.CONNECT_ERROR);
        return false;
    }

    /**
     * Result of parsePath; both fields start empty, so an unresolvable path yields an empty share
     * and an empty inner path.
     */
    public static class PathParts {
        public String share = "";
        public String path = "";
    }
}
