package app.dropbox;

import app.catalog.BookEntry;
import app.catalog.ListFilter;
import app.catalog.SafFileUtils;
import app.browse.list.ItemViewHelper;
import app.prefs.TextBuilder;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.SortOrder;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remote storage for FTP servers (commons-net). Entries are "<profile name>/<folder>/<file>"; the
 * folder part lies below the profile's path on the server. Outcomes are reported through IntHolder
 * as in the other storages: 0 on success, negative codes otherwise.
 */
public class FtpStorage extends RemoteFileCache {
    private FTPClient client = null;
    private String connectionKey = "";

    public FtpStorage(FileTaskManager taskManager) {
        super(taskManager, StorageType.FTP, "FTP");
    }

    /**
     * The server path of an entry: its path inside the volume (the profile's folder is where the
     * volume is opened, as for the other storages, not a prefix).
     */
    private String serverPathOf(AppCompatActivity activity, String path) {
        BookEntry entry = BookEntry.parse(path);
        String inside = decodePath(activity, entry == null ? path : entry.getFirstSegment());
        return ViewUtils.normalizePath(ViewUtils.joinPath("/", inside));
    }

    /** The app path of an entry of the server folder that serverDir lists. */
    private String appPathOf(AppCompatActivity activity, String path, String name) {
        BookEntry entry = BookEntry.parse(path);
        String inside = decodePath(activity, entry == null ? path : entry.getFirstSegment());
        return ViewUtils.joinPath(getRootPath(), inside, name);
    }

    @Override
    public boolean isEnabled() {
        try {
            return super.isEnabled() && client != null && client.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean disconnect(Context context) {
        setEnabled(false);
        FTPClient old = client;
        client = null;
        if (old != null) {
            try {
                old.logout();
            } catch (Exception ignored) {
            }
            try {
                old.disconnect();
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /** Logs in with the profile's account, reusing the open connection for the same server and login. */
    @Override
    public boolean connectWithCallback(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener) {
        String key = getSource().getHostWithPort() + "#" + getSource().getAccount() + "#" + getSource().getToken();
        try {
            IntHolder.setValue(-1000);
            if (isEnabled() && key.equals(connectionKey) && client.sendNoOp()) {
                IntHolder.setValue(0);
                notifyStatus(ScanAction.CONNECT_OK);
                return true;
            }
            disconnect(activity);
            FTPClient ftp = new FTPClient();
            ftp.setControlEncoding(getSource().getEncodingName());
            ftp.setConnectTimeout(10000);
            ftp.setDefaultTimeout(30000);
            ftp.connect(getSource().getHost(), getSource().getPort());
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(getSource().getAccount(), getSource().getToken())) {
                IntHolder.setValue(-1002);
                try {
                    ftp.disconnect();
                } catch (Exception ignored) {
                }
                setEnabled(false);
                notifyStatus(ScanAction.CONNECT_ERROR);
                return false;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            client = ftp;
            connectionKey = key;
            setEnabled(true);
            IntHolder.setValue(0);
            notifyStatus(ScanAction.CONNECT_OK);
            return true;
        } catch (Exception e) {
            disconnect(activity);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }

    private boolean ensureConnected(AppCompatActivity activity) {
        return isEnabled() || connectWithCallback(activity, null, null);
    }

    @Override
    public void changeDirectory(AppCompatActivity activity, String path) {
        this.message = getSource().getName() + decodePath(activity, path);
    }

    @Override
    public List listRemoteFiles(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path) {
        return listFolder(activity, handler, listener, path, ListFilter.getDefault());
    }

    /** One record per entry of the folder; folders are always listed, files only when they match. */
    @Override
    public List listFolder(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String path, String filter) {
        try {
            IntHolder.setValue(-1005);
            String pattern = ListFilter.fromMode(RemoteFileCache.parseFilter(filter));
            ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());
            if (!ensureConnected(activity)) {
                return null;
            }
            FTPFile[] files = client.listFiles(serverPathOf(activity, path));
            if (files == null) {
                return null;
            }
            List<BookEntry> entries = new ArrayList<>();
            for (FTPFile file : files) {
                if (file == null || file.getName().equals(".") || file.getName().equals("..")) {
                    continue;
                }
                if (!getSource().isShowHidden() && file.getName().startsWith(".")) {
                    continue;
                }
                String full = appPathOf(activity, path, file.getName());
                if (!file.isDirectory() && !pattern.isEmpty() && !ViewUtils.matchesFilter(full, pattern)) {
                    continue;
                }
                BookEntry entry = BookEntry.parse(full);
                if (entry == null) {
                    continue;
                }
                long time = file.getTimestamp() == null ? 0L : file.getTimestamp().getTimeInMillis();
                entry.setHidden(file.isDirectory());
                entry.setCompressedSize(file.getSize());
                entry.setUncompressedSize(file.getSize());
                entry.setAddedTime(time);
                entry.setStartTime(time);
                entries.add(entry);
            }
            try {
                ItemViewHelper.sortFileList(entries, SortOrder.SORT == SortOrder.SORT_NAME);
            } catch (Exception ignored) {
            }
            List records = new ArrayList();
            TextBuilder text = new TextBuilder();
            for (BookEntry entry : entries) {
                records.add(entry.toRecordText(text));
            }
            changeDirectory(activity, path);
            storeAndRefresh(activity, getDisplayPath(), records);
            IntHolder.setValue(0);
            return records;
        } catch (Exception e) {
            disconnect(activity);
            return null;
        }
    }

    @Override
    public boolean downloadRemoteSimple(boolean notify, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String remotePath, long size, boolean overwrite) {
        return downloadInternal(notify, activity, handler, listener, entry, remotePath, size, StoragePaths.toLocalPath(activity, remotePath), overwrite);
    }

    /**
     * Copies the remote file to outputPath. A local copy whose length equals the remote size is
     * kept; a cancel or a short read removes the partial file.
     */
    @Override
    public boolean downloadRemote(boolean notify, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String remotePath, long size, String outputPath, boolean overwrite, boolean allowDirs) {
        IntHolder.setValue(-1010);
        setCancelled(false);
        ready = false;
        localPath = "";
        if (BookEntry.parse(outputPath) == null) {
            return false;
        }
        File local = new File(outputPath);
        boolean success = false;
        try {
            if (!ensureConnected(activity)) {
                return false;
            }
            String server = serverPathOf(activity, remotePath);
            FTPFile[] found = client.listFiles(server);
            long total = found != null && found.length == 1 && found[0].isFile() ? found[0].getSize() : size;
            if (local.isFile() && total > 0 && local.length() == total) {
                local.setLastModified(System.currentTimeMillis());
                IntHolder.setValue(0);
                return true;
            }
            if (notify) {
                setCurrentPath(remotePath);
                setFileSize(total <= 1 ? 1 : total);
                setBytesRead(0L);
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
            }
            long received = 0;
            try (InputStream in = client.retrieveFileStream(server);
                 OutputStream out = SafFileUtils.openOutputStream2(activity, outputPath)) {
                if (in == null || out == null) {
                    return false;
                }
                received = copy(activity, in, out, notify ? handler : null, AppMessage.MSG_FILE_DOWN, -1011);
            } finally {
                client.completePendingCommand();
            }
            success = received >= 0 && (total <= 10 || received >= total);
            if (success) {
                IntHolder.setValue(0);
            }
            return success;
        } catch (Exception e) {
            disconnect(activity);
            return false;
        } finally {
            setCancelled(false);
            if (!success && local.exists()) {
                local.delete();
            }
        }
    }


    /** Uploads localFile into the remote folder, keeping its name. */
    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String remoteFolder, String localFile, long size) {
        IntHolder.setValue(-1020);
        setCancelled(false);
        File local = new File(localFile);
        if (!local.exists()) {
            IntHolder.setValue(-3);
            return false;
        }
        try {
            if (!ensureConnected(activity)) {
                return false;
            }
            String folder = serverPathOf(activity, remoteFolder == null || remoteFolder.isEmpty() ? "/" : remoteFolder);
            client.makeDirectory(folder);
            String target = ViewUtils.joinPath(folder, local.getName());
            setCurrentPath(localFile);
            setFileSize(local.length());
            setBytesRead(0L);
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_UPLOAD_START.getValue());
            long sent;
            try (InputStream in = SafFileUtils.openInputStream2(activity, localFile);
                 OutputStream out = client.storeFileStream(target)) {
                if (in == null || out == null) {
                    return false;
                }
                sent = copy(activity, in, out, handler, AppMessage.MSG_FILE_UPLOAD, -1021);
            }
            if (!client.completePendingCommand() || sent < 0) {
                return false;
            }
            IntHolder.setValue(0);
            return true;
        } catch (Exception e) {
            disconnect(activity);
            return false;
        } finally {
            setCancelled(false);
        }
    }

    /** Renames (or moves) an entry on the same server. */
    @Override
    public boolean createEntry(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String sourcePath, String targetPath) {
        try {
            IntHolder.setValue(-1006);
            if (!ensureConnected(activity)) {
                return false;
            }
            if (client.rename(serverPathOf(activity, sourcePath), serverPathOf(activity, targetPath))) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
            disconnect(activity);
        }
        return false;
    }

    /** Makes the folder name inside the folder of entry. */
    @Override
    public boolean unsupportedDownload(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String name) {
        try {
            IntHolder.setValue(-1013);
            if (!ensureConnected(activity)) {
                return false;
            }
            if (client.makeDirectory(ViewUtils.joinPath(serverPathOf(activity, entry), name))) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
            disconnect(activity);
        }
        return false;
    }

    /** Deletes the entries; the hidden flag marks a folder, which goes with its contents. */
    @Override
    public boolean downloadMultiple(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String... paths) {
        try {
            setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (paths == null || paths.length == 0 || !ensureConnected(activity)) {
                return false;
            }
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
            for (String path : Arrays.asList(paths)) {
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) {
                    continue;
                }
                incrementTriedCount();
                setCurrentPath(entry.getFirstSegment());
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE.getValue());
                String server = serverPathOf(activity, path);
                if (entry.isHidden() ? deleteTree(server) : client.deleteFile(server)) {
                    addEntry(entry.getFirstSegment());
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

    private boolean deleteTree(String folder) throws IOException {
        FTPFile[] files = client.listFiles(folder);
        if (files != null) {
            for (FTPFile file : files) {
                if (file == null || file.getName().equals(".") || file.getName().equals("..")) {
                    continue;
                }
                String child = ViewUtils.joinPath(folder, file.getName());
                if (file.isDirectory()) {
                    deleteTree(child);
                } else {
                    client.deleteFile(child);
                }
            }
        }
        return client.removeDirectory(folder);
    }

    /** The content of a remote file; closing the stream ends the transfer on the server. */
    @Override
    public InputStream openRemoteStream(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String remotePath) {
        IntHolder.setValue(-1010);
        setCancelled(false);
        ready = false;
        localPath = "";
        try {
            if (!ensureConnected(activity)) {
                return null;
            }
            tag = remotePath;
            final FTPClient ftp = client;
            InputStream in = ftp.retrieveFileStream(serverPathOf(activity, remotePath));
            if (in == null) {
                return null;
            }
            IntHolder.setValue(0);
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    super.close();
                    ftp.completePendingCommand();
                }
            };
        } catch (Exception e) {
            disconnect(activity);
        }
        return null;
    }
}
