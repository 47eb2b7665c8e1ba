/*
 * Connects the app's remote file cache to a Dropbox account. It lists folders into BookEntry
 * record text, downloads files to local paths or opens them as streams, uploads with overwrite,
 * and moves and deletes remote files. The transfer, listing, delete, move and connect methods call
 * initDropboxAuth first, so a fresh auth callback can update the stored profile and report the
 * connection status. State is shared through inherited fields such as transferState, listingState,
 * refreshNeeded, ready and localPath. The process-wide IntHolder value is set when an operation
 * starts and is set to 0 only when it succeeds.
 */
package app.dropbox;

import com.dropbox.core.DbxDownloader;

import com.dropbox.core.RetryException;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.FileMetadata;

import app.remote.IntHolder;
import app.remote.RemoteProfile;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.viewer.FileOps;

import app.settings3.AppMessage;
import app.settings3.SortOrder;

import com.dropbox.core.v2.users.FullAccount;
import app.dropbox2.AccountInfoTask;
import app.dropbox2.DropboxAuthStore;
import app.dropbox2.DropboxClientManager;
import app.cache.CachePaths;
import app.catalog.ListFilter;
import app.prefs.TextBuilder;
import app.browse.list.ItemViewHelper;

/**
 * Extends RemoteFileCache, whose inherited fields (transferState, listingState, refreshNeeded,
 * ready, localPath, message, tag, handler) and helpers the methods below read and set; the
 * constructor fixes the storage type to DROPBOX.
 */
public class DropboxStorage extends RemoteFileCache {
    /**
     * Auth store owned by this instance; each initDropboxAuth call installs a new listener on it,
     * and cancelTasks sets the listener to null.
     */
    public final DropboxAuthStore dropboxAuth = new DropboxAuthStore();
    /**
     * Byte count at the last upload progress message; uploadFile resets it to 0 before each
     * attempt so reportUploadProgress can compare against it.
     */
    private long lastProgress = 0;

    public DropboxStorage(FileTaskManager taskManager) {
        super(taskManager, StorageType.DROPBOX, "Dropbox");
    }

    /**
     * Copies a content URI into this source's Dropbox cache folder, named after the URI's
     * DISPLAY_NAME cut down to its last path component, and returns the absolute path of the copy.
     * For example, a display name "a/b.pdf" becomes "b.pdf". It returns "" when the query gives no
     * cursor or no rows, the input stream is null, the name is unusable, or no output stream can
     * be opened.
     */
    private String copyUriToFile(Uri uri, AppCompatActivity activity) throws FileNotFoundException {
        initDropboxAuth(activity);
        InputStream in = null;
        Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, null, null, null, null);
			// A content provider may return a null cursor, and a null cursor leaves no display
			// name to name the copy after.
			if(cursor == null) return "";
			int c2 = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if(!cursor.moveToFirst()) return "";
			if(cursor.getCount() <= 0) return "";
			String dnam = cursor.getString(c2);
			in = activity.getContentResolver().openInputStream(uri);
			if (in == null) return "";
			String dir = CachePaths.getTypeDir(activity, StorageType.DROPBOX) +
				getSource().getName();
			SafFileUtils.exists2(activity, dir);
			String filename = new File(dnam).getName();
			// Rejecting "", "." and ".." keeps the output file a child of dir and not dir itself
			// or its parent.
			if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) return "";
			File outFile = new File(dir, filename);
			// The copy is written through the SAF helper using outpath, while the method returns
			// the absolute path of outFile, which is built from the same dir and filename.
			String outpath = ViewUtils.joinPath(dir, filename);
			byte [] buf = new byte[64*1024];
			int rc = 0;
			try {
				OutputStream out;
				out = SafFileUtils.openOutputStream2(activity, outpath);
				if (out == null) return "";
				try {
					// Any read result of 0 or less ends the copy; -1 marks the end of the stream.
					while((rc = in.read(buf,0,buf.length)) > 0) {
						out.write(buf, 0, rc);
					}
					out.flush();
				} finally {
					// The output is closed in finally, so it is closed even when a write throws.
					out.close();
				}
			} catch (IOException e) {
			}
			return outFile.getAbsolutePath();
		} finally {
			if(cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
			if(in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
			}
		}
	}

    /**
     * Installs the callback that runs when an account lookup finishes. On success it either
     * rejects a different account or records the email on the source and in a saved RemoteProfile.
     * On error it may clear the auth so that the next connect has to log in again. Exceptions from
     * setListener are ignored.
     */
    private void initDropboxAuth(AppCompatActivity activity) {
        try {
            dropboxAuth.setListener(new AccountInfoTask.ResultCallback() {
                @Override
                public void onSuccess(FullAccount info) {
                    String email = info.getEmail();
                    String oldEmail;
                    RemoteProfile prof;
                    // Only an email containing "@" is compared and stored. Any other value skips
                    // to the CONNECT_OK report below and leaves the stored account unchanged.
                    if(email != null && email.contains("@")) {
                        oldEmail = getSource().getAccount();
                        // A sign-in with a different account while one is already stored does not
                        // replace the profile. The session is cleared and restored, and the
                        // connection is reported as an error.
                        if(!getSource().getAccount().equals(email) && !oldEmail.isEmpty()) {
                            // 新しい認証情報が必要
                            isReady(activity);
                            // isReady has already cleared the store, prepared it again and dropped
                            // the client; clearAll then runs once more on the prepared store. The
                            // source is disabled and CONNECT_ERROR is reported without saving the
                            // new email.
                            dropboxAuth.clearAll(activity);
                            transferState = 1;
                            setEnabled(false);
                            notifyStatus(ScanAction.CONNECT_ERROR);
                            return;
                        }
                        getSource().setProtocol(StorageType.DROPBOX);
                        getSource().setAccount(email);
                        // A new profile carrying only the protocol and the email is passed to
                        // MyApp.addOrUpdateEntry. DEVICE_UPDATE is sent through the inherited
                        // handler after that call returns.
                        prof = new RemoteProfile();
                        prof.setProtocol(StorageType.DROPBOX);
                        prof.setAccount(email);
                        MyApp.instance.addOrUpdateEntry(activity, prof, true);
                        ViewUtils.sendMessage(handler, ScanAction.DEVICE_UPDATE.code());
                    }
                    // Also reached when the email is null or has no "@", so the connection is
                    // reported as OK with the stored account unchanged.
                    transferState = 1;
                    setEnabled(true);
                    notifyStatus(ScanAction.CONNECT_OK);
                }

                @Override
				public void onError(Exception e) {
					try {
						listingState = -99;
						String acc = e.getMessage();
						if((acc != null) && acc.contains("access_token")) {
							isReady(activity);
							dropboxAuth.clearAll(activity);
							refreshNeeded = true;
						}
					} catch (Exception ei) {
					}
				}
            });
        } catch (Exception ignored) {}
    }
    /**
     * Receives the cumulative byte count from the upload progress listener and always stores it. A
     * message is sent only after 32768 bytes or more since the last one. Example: with
     * lastProgress 0, a progress of 40000 sends a message and lastProgress becomes 40000; a later
     * 60000 differs by 20000 and sends nothing.
     */
    private void reportUploadProgress(Handler handler, long progress) {
        setBytesRead(progress);
        if(progress - lastProgress >= 32768) {
            lastProgress = getBytesRead();
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_UPLOAD.getValue());
        }
    }
    // Dropbox は常に対応
    public static boolean isEnabled2() { return true; }

    @Override
    public boolean isSupported(Context c) {
        setEnabled(false);
        return true;
    }

    @Override
    public boolean downloadMultiple(AppCompatActivity parent, Handler handler, FileTaskManager.TaskListener listener, String... filenames) {
        try {
            return deleteFileList(parent, handler, listener, new ArrayList<>(Arrays.asList(filenames)));
        } catch (Exception e) {
            return false;
        }
    }

    @Override public boolean isEnabled() { return false; }

    @Override
    public boolean downloadRemote(boolean notifyProgress, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String remotePath, long size, String outputPath, boolean verbose, boolean skipCheck) {
        initDropboxAuth(activity);
        IntHolder.setValue(-1010);
        setCancelled(false);
        ready = false;
        localPath = "";
        // 既存のファイルサイズチェック
        BookEntry be = BookEntry.parse(outputPath);
        if(be == null) return false;
        be = BookEntry.parse(entry);
        if(be == null) return false;

        // ローカルにすでに同じサイズでコピーされているか確認
        File inFile = new File(outputPath);
        boolean exists = (inFile.exists() && inFile.isFile()) ;
        long len = size;
        if(exists || (size <= 1)) {
            // ダウンロード前に確実にコンテンツサイズを知る必要がある
            try {
                final String path = StoragePaths.resolveAbsolute(activity, be.getFirstSegment());
                String dir = ViewUtils.parentPath(path);
                List<String> listcache = null;
                String photosRoot = ListFilter.getDefault();
                // For the sync database the filter root is joined with the path through stubJoin
                // and the cached list is never consulted. For other files, skipCheck lets a cached
                // list stand in for a fresh listing.
                if (path.contains("ezview_sync.db"))
                    photosRoot = RemoteFileCache.stubJoin(photosRoot, path);
                else if(skipCheck) {
                    listcache = getCachedFileList(activity, dir);
                }
                photosRoot = ListFilter.fromMode(photosRoot);
                // If the fresh listing is null or empty, a non-empty cached list is used instead;
                // if both are empty, listcache stays as returned.
                if(listcache == null) {
                    listcache = listFolder(activity, handler, listener, dir, photosRoot);
                    if ((listcache == null || listcache.isEmpty())) {
                        List<String> tl = getCachedFileList(activity, dir);
                        if (tl != null && !tl.isEmpty()) listcache = tl;
                    }
                }
                if (listcache != null) {
                    int idx = findEntryIndex(activity, listcache, path);
                    if (idx >= 0) {
                        BookEntry item = BookEntry.parse(listcache.get(idx));
                        if(exists) {
                            long size2 = inFile.length();
                            // Example: the local file has 1000 bytes and the listing says 1200, so
                            // the file is deleted and the reuse test below fails, which forces a
                            // new download.
                            if ((item != null) && size2 != item.getUncompressedSize()) {
                                // remove file if corrupt file exists
                                inFile.delete();
                            }
                        }
                        // The listed size replaces the caller's size only when the caller passed 1
                        // or less; a larger caller size is trusted as given.
                        if ((size <= 1) && item != null) {
                            len = item.getUncompressedSize();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        inFile = new File(outputPath);
        // Reuse needs a non-empty file whose length equals len. If len stayed 0 (size 0 and no
        // listing entry), no file can match and the download always runs. A reused file gets its
        // modification time set to now.
        if (inFile.exists() && inFile.isFile() && (inFile.length() > 0) &&
                (inFile.length() == len)) {
            // ローカルにあるものを使い続ける
            inFile.setLastModified(System.currentTimeMillis());
            return true;
        }
        IntHolder.setValue(-1010);
        // Dropbox の URL はそのまま取得できる
        if(remotePath.startsWith("content://com.dropbox")) {
            ready = true;
            try {
				localPath = copyUriToFile(Uri.parse(remotePath), activity);
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        // 通常のクラウド環境
        boolean ret = false;
        try {
            DbxClientV2 root = null;

            root = DropboxClientManager.getClient();
            BookEntry be2 = BookEntry.parse(entry);
            if(be2 == null) return false;
            // The remote path is decoded and given a leading "/" so that it is an absolute Dropbox
            // path for the download call.
            String path = ViewUtils.joinPath("/", decodePath(activity, remotePath));
            // len is kept at least 1, so the file size given for progress reporting is never 0.
            if(len <= 0) len = 1;
            if(notifyProgress) {
                setCurrentPath(remotePath);
                setFileSize(len);
                setBytesRead(0);
                ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN_START.getValue());
            }
            DbxClientV2 dbx = root;
            if(dbx == null) return false;
            DbxDownloader<FileMetadata> fo = dbx.files().download(path);
            if(fo == null) return false;

            try {
                InputStream in = fo.getInputStream();
                try {
                    try (OutputStream out = SafFileUtils.openOutputStream2(activity, outputPath)) {
                        if (in!=null && out!=null) {
                            byte [] buf = new byte[64 * 1024];
                            int rc = 0;
                            long saved = 0;
                            long prog = 0;
                            int cnt = 0;
                            // Cancellation and abort are checked before every read. Both break
                            // with ret still false, so the finally block deletes the partial file.
                            for(;;) {
                                if(isCancelled()) {
                                    IntHolder.setValue(-1011);
                                    break;
                                }
                                if(isAborted(activity, this) ) {
                                    IntHolder.setValue(-1011);
                                    break;
                                }
                                rc = in.read(buf, 0, buf.length);
                                if(rc < 0) {
                                    out.flush();
                                    // Truncation is only judged when more than 10 bytes were
                                    // expected. Example: len 5000 with 4000 saved gives false; len
                                    // 5 with nothing saved gives true.
                                    if((len > 10) && (saved < len)) {
                                        // 途中でデータが途切れた
                                        ret = false;
                                    }
                                    else ret = true;
                                    if(ret) IntHolder.setValue(0);
                                    break;
                                }
                                // A read of 0 bytes is retried; 10001 such reads in a row end the
                                // download as failed, and any read with data resets the count.
                                if(rc == 0) {
                                    cnt++;
                                    if(cnt > 10000) {
                                        // 長時間停止
                                        ret = false;
                                        break;
                                    }
                                    continue;
                                }
                                cnt = 0;
                                out.write(buf, 0, rc);
                                saved += rc;
                                if(notifyProgress) setBytesRead(saved);
                                // setBytesRead follows every chunk, but a download progress
                                // message is sent only every 32768 bytes or more.
                                if((saved - prog) >= 32768) {
                                    if(notifyProgress) ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DOWN.getValue());
                                    prog = saved;
                                }
                            }
                        }
                    }
                } finally {
                    if(in != null) in.close();
                }
            } catch(Exception e) {
                // Any exception, including one from opening or closing the streams, counts as a
                // failed download.
                ret = false;
            } finally {
                setCancelled(false);
                // A failed or cancelled download deletes outputPath, so the next call's size check
                // never finds a partial file. This includes the case where the input or output
                // stream was null and the loop never ran.
                if(!ret) {
                    try {
                        File f = new File(outputPath);
                        if(f.exists()) f.delete();
                    } catch(Exception e) {}
                }
            }
            return ret;
        } catch(Exception e) {
            return false;
        }
    }


    @Override
    public boolean downloadRemoteSimple(boolean notifyProgress, AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String id, String remoteUrl, long knownSize, boolean skipCheck) {
        // Delegates to downloadInternal, with the local output path derived from the remote URL by
        // StoragePaths.toLocalPath.
        return downloadInternal(notifyProgress, activity, handler, listener, id, remoteUrl, knownSize, StoragePaths.toLocalPath(activity, remoteUrl), skipCheck);
    }

    @Override
    public boolean isReady(AppCompatActivity activity) {
        try {
            if(dropboxAuth != null) {
                dropboxAuth.clearAll(activity);
                DropboxAuthStore.prepare(activity);
            }
            DropboxClientManager.clearClient();
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean createEntry(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String id, String sourceName, String destinationRemotePath) {
        boolean ret = false;
        try {
            initDropboxAuth(activity);
            IntHolder.setValue(-1006);
            String from = StoragePaths.getRootSegment(activity, sourceName);
            String to = StoragePaths.getRootSegment(activity, destinationRemotePath);
            Metadata fm = DropboxClientManager.getClient().files().moveV2(from,to).getMetadata();
            if(fm != null) IntHolder.setValue(0);
            ret = true;
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean requiresLogin(AppCompatActivity activity) {
        if(!stop()) return false;
        try {
            clearStopped();
            initDropboxAuth(activity);
            dropboxAuth.connect(activity, getSource().getAccount(), true);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void changeDirectory(AppCompatActivity activity, String photosRoot) {
        // The photos root is resolved to an absolute path, and updateStoragePath turns it into the
        // displayed message.
        updateStoragePath(StoragePaths.resolveAbsolute(activity, photosRoot));
    }

    /**
     * Deletes one remote path and records it with addEntry on success. A non-empty rev selects the
     * deleteV2 overload that also takes a revision. Any exception returns false, and the attempt
     * was already counted and announced before the request.
     */
    public boolean deleteSingleFile(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, final String path, final String rev) {
        try {
            initDropboxAuth(activity);
            incrementTriedCount();
            setCurrentPath(path);
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE.getValue());
            DbxClientV2 root = DropboxClientManager.getClient();
            Metadata fm;
            if(rev == null || rev.isEmpty()) fm = root.files().deleteV2(path).getMetadata();
            else fm = root.files().deleteV2(path, rev).getMetadata();
            if(fm != null) {
                addEntry(path);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Deletes every parsable record in the list, one request at a time; a failure on one item does
     * not stop the rest. Each record's first segment gives the path and its series gives the rev,
     * which listFolder fills from FileMetadata.getRev. Entries are cleared before the loop, and
     * the result is true when getFileCount is positive after it.
     */
    public boolean deleteFileList(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, final List<String> list) {
        try {
            initDropboxAuth(activity);
            setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if(list == null || list.isEmpty()) return false;
            IntHolder.setValue(-1000);
            ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_DELETE_START.getValue());
            IntHolder.setValue(-1030);
            for(String e : list) {
                BookEntry be = BookEntry.parse(e);
                if(be == null) continue;
                String path = StoragePaths.getRootSegment(activity, be.getFirstSegment());
                String rev = be.getSeries();
                try {
                    deleteSingleFile(activity, handler, listener, path, rev);
                } catch (Exception d) {
                }
            }
            if(getFileCount() > 0) {
                IntHolder.setValue(0);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String remoteFolder, String localPath, long displaySize) {
        initDropboxAuth(activity);
        // A null or empty folder means the Dropbox root "/".
        String utf8path = (remoteFolder == null || remoteFolder.isEmpty()) ? "/" : remoteFolder;
        IntHolder.setValue(-1020);
        setCancelled(false);
        BookEntry dstinfo = BookEntry.parse(utf8path);
        if(dstinfo == null) return false;
        String remote = StoragePaths.getRootSegment(activity, dstinfo.getFirstSegment());
        remote = ViewUtils.normalizeFolder(remote) + ViewUtils.leafName(localPath);
        boolean ret = false;
        File inf = new File(localPath);
        if(!inf.exists()) {
            // The missing-file case also stores -1020 in FileTaskManager.retryCount, besides
            // IntHolder.
            FileTaskManager.retryCount = -1020;
            IntHolder.setValue(-1020);
            return false;
        }
        setCurrentPath(localPath);
        DbxClientV2 root;
        try {
            IntHolder.setValue(-1020);
            setCancelled(false);
            root = DropboxClientManager.getClient();
        } catch (Exception e) {
            setCancelled(false);
            isSupported(activity);
            return false;
        }
        try {
            // At most two attempts. Each pass either returns or, after a RetryException,
            // continues, so a second pass happens only after a RetryException. After two of them,
            // ret is still false.
            for (int c = 0; c < 2; c++) {
                boolean uploaded;
                try (InputStream in = SafFileUtils.openInputStream2(activity, localPath)) {
                    if (in == null) {
                        return false;
                    }
                    setFileSize(inf.length());
                    setBytesRead(0);
                    setCurrentPath(localPath);
                    ViewUtils.sendMessage(handler, AppMessage.MSG_FILE_UPLOAD_START.getValue());
                    setCancelled(false);
                    // The parent folder is created first, except for the root. Any error is
                    // ignored, including the error for a folder that already exists.
                    try {
                        // ensure parent dir exists
                        final String cpath = remote;
                        String parent = ViewUtils.parentPath(cpath);
                        if (!parent.isEmpty() && !parent.equals("/"))
                            root.files().createFolderV2(parent);
                    } catch(Exception e) {}
                    lastProgress = 0;
                    // For the sync database the remote copy is deleted before uploading; a failed
                    // delete, such as for a file that does not exist, is ignored.
                    if (localPath.contains("ezview_sync.db")) {
                        try {
                            // try removing it before upload
                            root.files().deleteV2(remote);
                        } catch(Exception e) {}
                    }
                    // upload with overwrite
                    FileMetadata fm = root.files().uploadBuilder(remote).withMode(WriteMode.OVERWRITE).uploadAndFinish(in, p -> reportUploadProgress(handler, p));
                    uploaded = (fm != null);
                    if (uploaded) {
                        IntHolder.setValue(0);
                        ret = true;
                    }
                } catch(RetryException e) {
                    // retry
                    continue;
                } catch(Exception e) {
                    return false;
                }
                return uploaded;
            }
            return ret;
        } finally {
            // The cancel flag is cleared on every exit from the upload loop, including the returns
            // inside it.
            setCancelled(false);
        }
    }

    /**
     * Starts the OAuth flow with the app key from resources and two scopes, one to read account
     * info and one to write file content. Errors are ignored. connectWithCallback calls it when a
     * silent connect is not possible.
     */
    public void startOAuthLogin(AppCompatActivity activity) {
        try {
            DropboxAuthStore.setup(activity, ViewUtils.getString(activity, R.string.dropbox_api_key), Arrays.asList("account_info.read", "files.content.write"));
        } catch (Exception e) {}
    }

    @Override
    public List listRemoteFiles(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String photosRoot) {
        // Same as listFolder with the default filter from ListFilter.
        return listFolder(activity, handler, listener, photosRoot, ListFilter.getDefault());
    }

    public void updateStoragePath(String path) {
        // The displayed location is the source name followed by the decoded path; null is passed
        // as the context.
        message = getSource().getName() + decodePath(null, path);
    }

    @Override
    public List listFolder(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String photosRoot, String prefix) {
        initDropboxAuth(activity);
        try {
            prefix = ListFilter.fromMode(RemoteFileCache.stubPath(prefix));
            IntHolder.setValue(-1005);
            awaitListIdle();
            awaitTransferIdle();
            transferState = 0;
            if(activity == null) return null;
            ViewUtils.sendMessage(handler, AppMessage.MSG_WAIT_WORK.getValue());
            String dir = StoragePaths.getRootSegment(activity, photosRoot);
            // The Dropbox API names the root folder with the empty string, so both null and "/"
            // become "".
            if(dir == null || dir.equals("/")) dir = "";
            String display = StoragePaths.resolveAbsolute(activity, ViewUtils.joinPath(getRootPath(), dir));
            // The cache for the displayed path is reset before the request, so it is reset even
            // when the listing then fails.
            FileOps.getCacheManager().resetStorage(activity, display);
            DbxClientV2 dbx;
            ListFolderResult ldr = null;
            boolean retry = false;
            try {
                dbx = DropboxClientManager.getClient();
                ldr = dbx.files().listFolder(dir);
            } catch (Exception e) {
                // Only a message containing "expire" leads to the reconnect below; every other
                // error clears the auth here and ends on the failure path with a null result.
                if ((e.getMessage() != null) && e.getMessage().contains("expire")) {
                    retry = true;
                } else {
                    try {
                        if(dropboxAuth != null) {
                            dropboxAuth.clearAll(activity);
                            DropboxAuthStore.prepare(activity);
                        }
                        isReady(activity);
                    } catch (Exception ignored) {}
                }
            }
            // The expired-session path prepares the auth again, marks the source stopped and
            // starts connectWithCallback. It returns null without listing anything.
            if(ldr == null && retry) {
                try {
                    if(dropboxAuth != null) {
                        dropboxAuth.clearAll(activity);
                        DropboxAuthStore.prepare(activity);
                    }
                    isReady(activity);
                    setStopped();
                    connectWithCallback(activity, handler, listener);
                    return null;
                } catch (Exception ignored) {}
            } else if(ldr != null) {
                // Each entry's full path is the root path joined with dir and the entry name.
                final String protocolPrefix = getRootPath();
                List<BookEntry> records = new ArrayList<>();
                for (Metadata e : ldr.getEntries()) {
                    String rel = ViewUtils.joinPath(dir, e.getName());
                    String full = ViewUtils.joinPath(protocolPrefix, rel);
                    if (e instanceof FileMetadata) {
                        FileMetadata fm = (FileMetadata) e;
                        try {
                            // The prefix filter applies only to files; an empty prefix keeps every
                            // file, and a comparison error drops the file.
                            if (!prefix.isEmpty() && !ViewUtils.samePrefix(full, prefix)) continue;
                        } catch (Exception f) {
                            continue;
                        }
                        long lastModified = 0;
                        try {
                            if(fm.getServerModified() != null)
                                lastModified = fm.getServerModified().getTime();
                        } catch (Exception f) {}
                        try {
                            BookEntry record = new BookEntry();
                            record.setSegment(0, full);
                            record.setHidden(false);
                            // The file id goes into description and the revision into series;
                            // deleteFileList later reads series as the revision to delete.
                            record.setDescription(fm.getId());
                            record.setSeries(fm.getRev());
                            record.setCompressedSize(fm.getSize());
                            // Both size fields hold the Dropbox size; downloadRemote compares
                            // local file lengths with the uncompressed one.
                            record.setUncompressedSize(fm.getSize());
                            record.setAddedTime(lastModified);
                            record.setStartTime(lastModified);
                            records.add(record);
                        } catch (Exception f) {}
                    } else if (e instanceof FolderMetadata) {
                        try {
                            BookEntry record = new BookEntry();
                            record.setSegment(0, full);
                            // Folders and entries of any other type are stored as hidden records
                            // with only the path set.
                            record.setHidden(true);
                            records.add(record);
                        } catch (Exception f) {}
                    } else {
                        try {
                            BookEntry record = new BookEntry();
                            record.setSegment(0, full);
                            record.setHidden(true);
                            records.add(record);
                        } catch (Exception f) {}
                    }
                }
                try {
                    // The boolean argument is true only when SortOrder.SORT equals SORT_NAME.
                    ItemViewHelper.sortFileList(records, SortOrder.SORT == SortOrder.SORT_NAME);
                } catch (Exception e) {}
                try {
                	// Records are turned into text lines with one shared TextBuilder. After that
                	// the list is stored, the cache state set to 0 and the last list path saved,
                	// before IntHolder is set to 0.
                	TextBuilder text = new TextBuilder();
                    List<String> list2 = new ArrayList<>();
                    for (BookEntry rec : records) {
                        String rec1 = rec.toRecordText(text);
                        list2.add(rec1);
                    }
                    transferState = 1;
                    updateStoragePath(display);
                    storeAndRefresh(activity, display, list2);
                    FileOps.getCacheManager().setState(0);
					ViewUtils.savePref(FileOps.getCacheManager().getPrefs(),
						"file_list_path", FileOps.getCacheManager().getLastListPath());
                    IntHolder.setValue(0);
                    return list2;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Every failure ends here with transferState -99; the last list path is still saved to
        // preferences.
        transferState = -99;
        ViewUtils.savePref(FileOps.getCacheManager().getPrefs(),
            "file_list_path", FileOps.getCacheManager().getLastListPath());
        return null;
    }

    @Override
    public InputStream openRemoteStream(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener, String entry, String remotePath) {
        initDropboxAuth(activity);
        IntHolder.setValue(-1010);
        setCancelled(false);
        ready = false;
        localPath = "";
        IntHolder.setValue(-1010);
        // Dropbox の URL はそのまま取得できる
        if(remotePath.startsWith("content://com.dropbox")) {
            ready = true;
            try {
                localPath = copyUriToFile(Uri.parse(remotePath), activity);
            } catch (IOException e) {
            }
            return null;
        }
        // 通常のクラウド環境
        try {
            DbxClientV2 root = DropboxClientManager.getClient();
            BookEntry be2 = BookEntry.parse(entry);
            if (be2 == null) return null;
            // The absolute remote path is also stored in the inherited tag field before the
            // download starts.
            String path = this.tag = ViewUtils.joinPath("/", decodePath(activity, remotePath));
            DbxClientV2 dbx = root;
            if(dbx == null) return null;
            DbxDownloader<FileMetadata> fo = dbx.files().download(path);
            if(fo == null) return null;
            InputStream in = fo.getInputStream();
            if(in != null) return in;
            return null;
        }catch(Exception e) {
        }
        return null;
    }

    @Override
    public void cancelTasks() {
        try {
            dropboxAuth.setListener(null);
        } catch (Exception ignored) {}
    }

    @Override
    public boolean connectWithCallback(AppCompatActivity activity, Handler handler, FileTaskManager.TaskListener listener) {
        try {
            initDropboxAuth(activity);
            IntHolder.setValue(-1005);
            awaitListIdle();
            listingState = 0;
            transferState = 0;
            if(activity == null) return false;
            setStopped();
            try {
                DropboxClientManager.clearClient();
                DropboxAuthStore.prepare(activity);
            } catch (Exception ignored) {}
            dropboxAuth.isUserId(activity, getSource().getAccount());
            if((refreshNeeded == false) && dropboxAuth.connect(activity, getSource().getAccount(), false)) {
                setEnabled(true);
                notifyStatus(ScanAction.CONNECT_OK);
                return true;
            } else {
                startOAuthLogin(activity);
                return true;
            }
        } catch (Exception ignored) {
            listingState = -99;
            setEnabled(false);
            notifyStatus(ScanAction.CONNECT_ERROR);
            return false;
        }
    }

}
