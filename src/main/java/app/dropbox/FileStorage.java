/*
 * Implements the storage operations on the device's own file system: it copies, deletes, renames
 * and checks files, lists folders (and the contents of a ZIP archive that is opened as a folder),
 * and opens input streams. Every operation writes a value into IntHolder before it starts and
 * writes 0 when it succeeds. The operations also share a cancel flag, which the loops check
 * between steps. The inherited message field holds the current display path; changeDirectory sets
 * it and getMessage and getDisplayPath read it. listFolder has to connect first, then call
 * changeDirectory, then list the entries, and it ends by passing the records to storeAndRefresh.
 */
package app.dropbox;

import app.catalog.AppPaths;
import app.catalog.ListFilter;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.archive.ArchiveReader;
import app.prefs.TextBuilder;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.OverwritePolicy;
import app.settings3.SortOrder;
import app.settings3.StartView;
import app.viewer.FileOps;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileStorage extends RemoteFileCache {
    /**
     * Base unit of 1024 that sets three limits: the copy buffer is 1024 << 6 = 65536 bytes, a
     * progress message is sent every 1024 << 5 = 32768 bytes, and storeAndRefresh only stores
     * lists that have at least 1024 records.
     */
    private final int bufferSize;

    public FileStorage(FileTaskManager fileTaskManager) {
        // Registers this storage under StorageType.FILE with the label "FILE", and enables it
        // straight away.
        super( fileTaskManager,  StorageType.FILE,  "FILE");
        bufferSize = 1024;
        setEnabled(true);
    }

    /**
     * Copies a single file from source to target. A partly written target is
     * deleted when the copy is cancelled, stalls or fails.
     *
     * @param activity        the calling activity
     * @param activityHandler handler for progress messages
     * @param taskHost        the running task
     * @param source          the source file
     * @param target          the destination file
     * @return true if the copy succeeded or an equal-sized target was skipped
     */
    private boolean copyFile(AppCompatActivity activity, Handler activityHandler,
                             FileTaskManager.TaskListener taskHost, FileValidator source, FileValidator target) {
        // Sets -1050 first, so any exit that does not set its own value leaves -1050 behind.
        IntHolder.setValue(-1050);
        if (!source.exists()) {
            IntHolder.setValue(-3);
            return false;
        }
        // The loop works out how much is left as getFileSize() minus getBytesRead(). If a previous
        // file's count were still here, this copy would end early.
        setBytesRead(0);
        setCurrentPath(source.getPath());

        // The copy is skipped only when the overwrite policy is SKIP and the sizes match. For
        // example, an existing 500-byte target with a 500-byte source returns true without opening
        // any streams. A target of a different size is overwritten.
        if (target.exists() && ((MyApp.a.loadFileOverwrite() == OverwritePolicy.SKIP)) && (target.length() == source.length())) {
            setFileSize(source.length());
            IntHolder.setValue(0);
            return true;
        }

        // 1024 << 6 gives a buffer of 65536 bytes.
        final byte[] buffer = new byte[bufferSize << 6];
        boolean deleteTarget = false;

        // try-with-resources closes both streams before the finally block runs, so the target is
        // deleted only after its stream has been closed.
        try (final InputStream input = SafFileUtils.openInputStream2(activity, source.getPath());
             final OutputStream output = SafFileUtils.openOutputStream2(activity, target.getPath())
        ) {
            // deleteTarget is still false at this point, so the target is left as it is when a
            // stream cannot be opened.
            if (input == null || output == null) {
                IntHolder.setValue(-1050);
                return false;
            }

            // from here on an unfinished copy removes the target again
            deleteTarget = true;

            long bytesCopied = 0;
            int stallCount = 0;
            // The source length is read once, here. It sets the upper bound of the loop and the
            // total used for progress.
            setFileSize(source.length());

            ViewUtils.sendMessage(activityHandler, AppMessage.MSG_FILE_COPY_START.getValue());

            long lastProgressBytes = 0;
            while (true) {
                if (isCancelled()) {
                    IntHolder.setValue(-1051);
                    return false;
                }
                if (isAborted(activity, this)) {
                    IntHolder.setValue(-1051);
                    return false;
                }
                // Example for a 100000-byte file: the first read takes 65536 bytes and the second
                // 34464, after which the remaining count is 0 and the loop ends.
                final long bytesRemaining = getFileSize() - getBytesRead();
                if (bytesRemaining <= 0) {
                    break;
                }
                // Each read is capped at the bytes still expected, so the copy never reads past
                // the length recorded at the start. The cast is exact because the value is at most
                // 65536.
                final long maxReadSize = bytesRemaining > buffer.length ? buffer.length : bytesRemaining;
                final long readByteCount = input.read(buffer, 0, (int) maxReadSize);
                if (readByteCount < 0) {
                    break;
                }

                // A read that returns zero bytes counts as a stall. When the count passes 10000,
                // the copy fails with -1050 and the finally block deletes the target.
                if (readByteCount == 0) {
                    stallCount++;
                    if (stallCount > 10000) {
                        IntHolder.setValue(-1050);
                        return false;
                    }
                }

                output.write(buffer, 0, (int) readByteCount);

                setBytesRead(getBytesRead() + readByteCount);
                bytesCopied += readByteCount;

                // A progress message goes out once at least 32768 bytes have been copied since the
                // last one. For 100000 bytes that means one message after 65536 bytes and one
                // after 100000.
                if (getBytesRead() - lastProgressBytes >= bufferSize << 5) {
                    lastProgressBytes = getBytesRead();
                    ViewUtils.sendMessage(activityHandler, AppMessage.MSG_FILE_COPY.getValue());
                }

                // Also ends the loop once the byte count of this call reaches the recorded size,
                // even if the stream still has data.
                if (bytesCopied >= getFileSize()) {
                    break;
                }
            }
            // The flush happens before deleteTarget is cleared. If the flush fails, control goes
            // to the catch block and the partial target is still removed.
            output.flush();
            deleteTarget = false;
            IntHolder.setValue(0);
            return true;
        } catch (Exception e) {
            IntHolder.setValue(-1050);
            return false;
        } finally {
            // Errors while deleting are ignored, so the result already chosen is returned
            // unchanged.
            if (deleteTarget) {
                try {
                    target.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Recursively copies a file or directory tree. Each child of a directory is
     * copied with the same target; a file is handed to copyFile.
     *
     * @param activity        the calling activity
     * @param activityHandler the UI thread handler for sending progress messages
     * @param taskHost        the running task
     * @param sourcePath      full path of the item to copy (file or directory)
     * @param targetPath      full path of the target
     * @return true if the copy succeeded
     */
    private boolean copyPath(AppCompatActivity activity, Handler activityHandler,
                             FileTaskManager.TaskListener taskHost, String sourcePath, String targetPath) {
        try {
            IntHolder.setValue(-1050);
            // Both paths are resolved to absolute form before any FileValidator is built, so
            // relative or special paths are compared and opened the same way.
            sourcePath = StoragePaths.resolveAbsolute(activity, sourcePath);
            targetPath = StoragePaths.resolveAbsolute(activity, targetPath);
            IntHolder.setValue(-1050);

            final FileValidator source = new FileValidator(activity, sourcePath);
            // The target is built from targetPath together with the source's name, not from
            // targetPath alone.
            final FileValidator target = new FileValidator(activity, targetPath, source.getName());

            if (!source.exists()) {
                IntHolder.setValue(-3);
                return false;
            }

            // For a directory, each child is copied recursively with this level's target as its
            // target path, so the tree is rebuilt under that target. The first child that fails or
            // is cancelled stops the whole copy. If list() returns null, the directory counts as
            // copied.
            if (source.isDirectory()) {
                final String[] fileList = source.list();
                if (fileList != null) {
                    for (String fileName : fileList) {
                        IntHolder.setValue(-1050);
                        if (isCancelled()) {
                            IntHolder.setValue(-1051);
                            return false;
                        }
                        if (isAborted(activity, this)) {
                            IntHolder.setValue(-1051);
                            return false;
                        }
                        if (!copyPath(activity, activityHandler, taskHost, new FileValidator(activity, source, fileName).getAbsolutePath2(), target.getAbsolutePath2())) {
                            return false;
                        }
                    }
                }
            } else {
                IntHolder.setValue(-1050);
                if (!copyFile(activity, activityHandler, taskHost, source, target)) {
                    return false;
                }
            }

            IntHolder.setValue(0);
            return true;
        } catch (Exception e) {
        }
        IntHolder.setValue(-1050);

        return false;
    }

    /**
     * Deletes a single entry and records its path.
     *
     * @param file     the entry to delete
     * @param activity the calling activity
     * @return true if the entry was deleted or no longer exists
     */
    private boolean deleteEntry(FileValidator file, AppCompatActivity activity) {
        try {
            // The attempt is counted before the deletion is tried, so failed attempts are counted
            // too.
            incrementTriedCount();
            IntHolder.setValue(-1030);

            // A successful delete records the path with addEntry. deleteEntries clears these
            // records when it starts.
            if (SafFileUtils.deleteWithCache(activity, file)) {
                IntHolder.setValue(0);
                addEntry(file.getPath());
                return true;
            }
            // An entry that could not be deleted but no longer exists still counts as deleted and
            // is recorded.
            if (!file.exists()) {
                IntHolder.setValue(0);
                addEntry(file.getPath());
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Deletes a file, or a directory together with its contents. The internal
     * and external storage roots are never deleted.
     *
     * @param activity        the calling activity
     * @param activityHandler handler used to post progress messages
     * @param taskHost        the running task
     * @param file            the entry to delete
     * @return true if the entry is gone afterwards
     */
    private boolean deletePath(AppCompatActivity activity, Handler activityHandler,
                               FileTaskManager.TaskListener taskHost, FileValidator file) {
        // The directory flag is read before anything is deleted, because it is still needed for
        // removal from favorites after the entry is gone.
        final boolean fileIsDir = file.isDirectory();
        try {

            if (isCancelled()) {
                IntHolder.setValue(-1031);
                return false;
            }
            if (isAborted(activity, this)) {
                IntHolder.setValue(-1031);
                return false;
            }

            IntHolder.setValue(-1030);

            // ---- Symlink entry ----
            if (file.isSymlink()) {
                try {
                    setCurrentPath(file.getPath());
                    ViewUtils.sendMessage(activityHandler, AppMessage.MSG_FILE_DELETE.getValue());

                    if (deleteEntry(file, activity)) {
                        IntHolder.setValue(0);
                        MyApp.a.removeFromRecent(activity, file.getPath(), false);
                        return true;
                    }
                } catch (Exception e) {
                }

                if (!file.exists()) {
                    IntHolder.setValue(0);
                    MyApp.a.removeFromFavorites(activity, file.getPath(), file.isDirectory(), false);
                    return true;
                }
                return false;
            }

            // ---- Protect storage roots ----
            String internalPath = StoragePaths.internalRoot;
            if (!internalPath.isEmpty())
                internalPath = ViewUtils.normalize(internalPath);
            String sdPath = StoragePaths.extSdRoot;
            if (!sdPath.isEmpty())
                sdPath = ViewUtils.normalize(sdPath);

            String targetPath = file.getPath();
            if (!targetPath.isEmpty())
                targetPath = ViewUtils.normalize(targetPath);

            if (!internalPath.isEmpty() && targetPath.equalsIgnoreCase(internalPath)) {
                IntHolder.setValue(-1);
                return false;
            }
            if (!sdPath.isEmpty() && targetPath.equalsIgnoreCase(sdPath)) {
                IntHolder.setValue(-1);
                return false;
            }

            // ---- Recurse children ----
            final FileValidator[] childFiles = file.listFiles();
            if (childFiles != null) {
                for (final FileValidator child : childFiles) {
                    if (isCancelled()) {
                        IntHolder.setValue(-1031);
                        return false;
                    }
                    if (isAborted(activity, this)) {
                        IntHolder.setValue(-1031);
                        return false;
                    }

                    final boolean childIsDir = child.isDirectory();
                    final String childPath = child.getPath();

                    // A subdirectory is removed by the recursive call, so the deleteEntry call
                    // below finds it gone and returns true, which lets the favorites cleanup run.
                    // The boolean result of the recursion is not checked.
                    if (childIsDir)
                        deletePath(activity, activityHandler, taskHost, child);
                    else {
                        // Files report their path and a delete message before they are removed.
                        // Directories report through their own recursive call.
                        setCurrentPath(childPath);
                        ViewUtils.sendMessage(activityHandler, AppMessage.MSG_FILE_DELETE.getValue());
                    }

                    if (deleteEntry(child, activity)) {

                        if (!childIsDir)
                            MyApp.a.removeFromRecent(activity, childPath, false);
                        else
                            MyApp.a.removeFromFavorites(activity, childPath, childIsDir, false);

                    }
                }
            }
            // The entry is deleted last, after its children, because a directory usually cannot be
            // removed while it still has entries.
            if (deleteEntry(file, activity)) {

                IntHolder.setValue(0);
                MyApp.a.removeFromFavorites(activity, file.getPath(), fileIsDir, false);
                return true;
            }
        } catch (
                Exception e) {
        }

        // Reached after an exception or a failed delete. An entry that no longer exists still
        // counts as success.
        if (!file.exists()) {
            IntHolder.setValue(0);
            MyApp.a.removeFromFavorites(activity, file.getPath(), fileIsDir, false);
            return true;
        }
        return false;
    }


    /**
     * 刪除檔案
     */
    @Override
    public boolean downloadMultiple(AppCompatActivity activity2, Handler activityHandler,
                                    FileTaskManager.TaskListener taskHost, String... items) {
        try {
            // Copies the varargs into a list that can be changed and deletes each path through
            // deleteEntries. The copy and delete flow applies here despite the method's name.
            List<String> list = new ArrayList<>(Arrays.asList(items));
            return deleteEntries(activity2, activityHandler, taskHost, list);


        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean downloadRemote(boolean manual, AppCompatActivity activity, Handler activityHandler,
                                  FileTaskManager.TaskListener fileTaskManager,
                                  String remotePath, String fileName, long fileSize, String targetPath,
                                  boolean showError, boolean skipCheck) {
        // Clears the cancel flag and returns SafFileUtils.isRecentWithin for the target path with
        // 0L. No data is copied here.
        setCancelled(false);
        return SafFileUtils.isRecentWithin(activity, targetPath, 0L);
    }

    @Override
    public boolean downloadRemoteSimple(boolean openAfter, AppCompatActivity activity, Handler activityHandler,
                                        FileTaskManager.TaskListener fileTaskManager,
                                        String remotePath, String fileName, long fileSize, boolean showError) {
        // The local path is resolved from fileName, not from remotePath. The work is then passed
        // on to downloadInternal.
        String localPath = StoragePaths.resolveAbsolute(activity, fileName);
        return downloadInternal(openAfter, activity, activityHandler, fileTaskManager, remotePath, fileName, fileSize, localPath, showError);
    }


    @Override
    public boolean unsupportedDownload(AppCompatActivity activity, Handler activityHandler,
                                       FileTaskManager.TaskListener taskHost, String directoryPath, String entryName) {
        try {
            // Succeeds with 0 only when the joined path already exists. Otherwise -1013 is left
            // set.
            IntHolder.setValue(-1013);
            if (!FileTaskManager.isTaskAllowed(activity)) return false;

            // directoryPath is a BookEntry (we need first segment + name)
            BookEntry sourcePath = BookEntry.parse(directoryPath);
            if (sourcePath == null) return false;

            // Build full path: sourcePath.firstSegment + entryName
            String fullPath = ViewUtils.trimTrailingSlash(
                    ViewUtils.join(sourcePath.getFirstSegment(), entryName));

            if (SafFileUtils.exists2(activity, fullPath)) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    @Override
    public boolean createEntry(AppCompatActivity activity, Handler activityHandler,
                               FileTaskManager.TaskListener taskHost, String oldDirPath, String oldEntryName, String newEntryName) {
        try {
            // Only the two entry names are passed to renameFile. oldDirPath plays no part in the
            // rename.
            IntHolder.setValue(-1006);
            if (!FileTaskManager.isTaskAllowed(activity)) return false;

            IntHolder.setValue(-1006);
            if (SafFileUtils.renameFile(activity, oldEntryName, newEntryName)) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public List<String> loadFileList(Context context, String directoryPath) {
        try {
            // An exception from the parent class turns into null, not an empty list.
            return super.loadFileList(context, directoryPath);
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Changes the display path to the given directory. Resolves {@code directoryPath}
     * against storage paths, then walks up parent directories until it finds an
     * external-storage path or an existing directory. Otherwise the source's root
     * path is used. The result is returned by {@link #getMessage(boolean)}.
     *
     * @param activity2      current activity (for file resolution)
     * @param directoryPath  target directory path
     */
    @Override
    public void changeDirectory(AppCompatActivity activity2, String directoryPath) {
        // Walks upward from the resolved path. For "/a/b/missing" it checks that path, then
        // "/a/b", and stops at the first external path or existing directory. External paths are
        // accepted without checking that they exist.
        for (String resolved = StoragePaths.resolveAbsolute(activity2, directoryPath);
             resolved != null && !resolved.equals("/") && resolved.contains("/");
             resolved = ViewUtils.parentPath(ViewUtils.trimTrailingSlash(resolved))) {
            if (StoragePaths.isExternalPath(resolved)) {
                message = resolved;
                return;
            }

            FileValidator cache = new FileValidator(activity2, resolved);
            if (cache.exists() && cache.isDirectory()) {
                message = resolved;
                return;
            }
        }

        // Fallback used when the walk reaches "/" or a path without "/": the root path followed by
        // "/".
        message = ViewUtils.join(getRootPath(), "/");
    }

    /**
     * Returns the current display path shown by this storage.
     *
     * @return current display path string
     */
    @Override
    public String getDisplayPath() {
        // Ignores its flag and returns the message field last set by changeDirectory or
        // listFolder.
        return getMessage(false);
    }
    @Override
    public String getMessage(boolean normalizedPath) {
        return message;
    }

    /**
     * 刪除檔案
     */
    public boolean deleteEntries(AppCompatActivity activity, Handler activityHandler,
                                 FileTaskManager.TaskListener taskHost, List<String> paths) {
        try {
            // The cancel flag and the recorded entries are reset first, so the entries recorded by
            // deleteEntry describe only this call.
            setCancelled(false);
            clearEntries();
            IntHolder.setValue(-1030);
            if (paths == null) return false;

            if (!FileTaskManager.isTaskAllowed(activity)) return false;

            // Phase 1 — delete each entry
            for (final String path : paths) {
                BookEntry sourcePath = BookEntry.parse(path);
                if (sourcePath == null)
                    continue;

                String deletePath = StoragePaths.resolveAbsolute(activity, sourcePath.getFirstSegment());
                if (deletePath == null || deletePath.isEmpty())
                    continue;

                FileValidator deletePath2 = new FileValidator(activity, deletePath);
                if (!deletePath2.exists())
                    continue;

                if (!deletePath(activity, activityHandler, taskHost, deletePath2))
                    return false;
            }

            // Phase 2 — verify all entries are gone
            int missingCount = 0;
            // Counts the paths whose resolved first segment no longer exists. A path that was
            // skipped because it could not be parsed is not counted.
            for (final String path : paths) {
                BookEntry sourcePath = BookEntry.parse(path);
                if (sourcePath == null)
                    continue;

                final String parentPath = StoragePaths.resolveAbsolute(activity, sourcePath.getFirstSegment());
                if (parentPath == null || parentPath.isEmpty())
                    continue;

                FileValidator parent = new FileValidator(activity, parentPath);
                if (!parent.exists())
                    missingCount++;
            }

            // Success needs every path to be counted. With 3 paths and one that cannot be parsed,
            // the count is at most 2, so the result is false. An empty list gives 0 >= 0, which is
            // true.
            if (missingCount >= paths.size()) {
                IntHolder.setValue(0);
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler activityHandler,
                                    FileTaskManager.TaskListener fileTaskManager, String targetFolder, String localFile, long fileSize) {
        // The local file is copied into the target folder.
        return copyPath(activity, activityHandler, fileTaskManager, localFile, targetFolder);
    }

    @Override
    public List<String> listRemoteFiles(AppCompatActivity activity2, Handler activityHandler,
                                        FileTaskManager.TaskListener taskHost, String path) {
        // Lists with the default filter as the mark.
        return listFolder(activity2, activityHandler, taskHost, path, ListFilter.getDefault());
    }

    /**
     * 列出目錄內容
     */
    @Override
    public List<String> listFolder(AppCompatActivity activity, Handler activityHandler,
                                   FileTaskManager.TaskListener taskHost, String path, String mark) {
        List<String> records = null;

        try {
            // The progress message sent here is closed in the finally block, so every exit closes
            // it, including the early null returns.
            ViewUtils.sendMessage(activityHandler, AppMessage.WM_MSG_PROGRESS_DELAY.getValue());
            stubPath(mark);
            // If the connection fails, the listing ends with null before the display path is
            // changed.
            boolean created = connectWithCallback(activity, activityHandler, taskHost);

            if (!created)
                return null;
            IntHolder.setValue(-1005);
            // changeDirectory moves the display path to the nearest existing directory. That path
            // is then resolved again to build the listing path.
            changeDirectory(activity, path);
            String messagePath = StoragePaths.resolveAbsolute(activity, getDisplayPath());


            // The archive is listed only when the ZIP open type is not OPEN, a handler is present,
            // the entry is visible and is not on a named volume path, its type is ZIP, and its
            // first segment equals its whole path.
            if (MyApp.a.getZipOpenType() != StartView.OPEN && activityHandler != null) {
                BookEntry entry = BookEntry.parse(path);
                if (entry == null)
                    return null;

                boolean visible = entry.isVisible();
                entry.setHidden(!visible);

                String marker = entry.toString();
                String strippedPath = StoragePaths.stripRootAlias(activity, messagePath);
                if (visible && !StoragePaths.isNamedVolumePath(activity, strippedPath)) {
                    entry.reparse(marker);
                    FileType type = FileType.typeOfViewable(entry.getFirstSegment());
                    String archiveId = entry.getFirstSegment();
                    String first = entry.getPath(false);

                    if (type == FileType.ZIP && archiveId.equalsIgnoreCase(first)) {

                        ArchiveReader archiveReader = new ArchiveReader(false);
                        if (archiveReader.openWithPassword(activity, StoragePaths.resolveAbsolute(activity, entry.getFirstSegment()), AppPaths.getViewableExtensions(false), -1)) {
                            List<String> list = archiveReader.getItems();
                            List<BookEntry> list2 = new ArrayList<>();
                            long cSize;

                            // When the archive gives no item list, the result is an empty list of
                            // records rather than null.
                            if (list == null)
                                list = new ArrayList<>();

                            // For each item that parses, the first segment is replaced with the
                            // archive path, the raw item name is added as a segment, and the
                            // compressed size is set. Items that do not parse are dropped.
                            for (int i = 0; i < list.size(); ++i) {
                                BookEntry entry2 = BookEntry.parse(list.get(i));
                                if (entry2 != null) {
                                    entry2.setSegment(0, entry.getFirstSegment());
                                    entry2.getSegments().add(list.get(i));
                                    cSize = archiveReader.getFileSize(list.get(i));
                                    entry2.setCompressedSize(cSize);
                                    list2.add(entry2);
                                }
                            }
                            // The display path becomes the archive path, so what is shown points
                            // at the archive rather than at its folder.
                            message = entry.getFirstSegment();

                            try {
                                // If sorting fails, the list is used in the order the archive
                                // gave.
                                ItemViewHelper.sortFileList(list2, SortOrder.SORT == SortOrder.SORT_NAME);
                            } catch (Exception e) {
                            }

                            records = new ArrayList<>();
                            TextBuilder tb = new TextBuilder();
                            for (BookEntry child : list2) {
                                records.add(child.toRecordText(tb));
                            }
                            // Archive records are returned without passing through
                            // storeAndRefresh, unlike folder listings.
                            IntHolder.setValue(0);
                            return records;
                        }
                    }
                }
            }

            // Paths are normalized and lowercased before comparing. If the listing path is one of
            // the FILE, FTP or CACHE type directories, it is redirected to the path resolved from
            // "#SD".
            String messagePath2 = ViewUtils.normalize(messagePath).toLowerCase();
            String fileDir = ViewUtils.normalize(CachePaths.getTypeDir(activity, StorageType.FILE)).toLowerCase();
            String ftpDir = ViewUtils.normalize(CachePaths.getTypeDir(activity, StorageType.FTP)).toLowerCase();
            String cacheDir = ViewUtils.normalize(CachePaths.getTypeDir(activity, StorageType.CACHE)).toLowerCase();


            if (messagePath2.equals(fileDir) ||
                    messagePath2.equals(ftpDir) ||
                    messagePath2.equals(cacheDir)
            ) {
                messagePath = StoragePaths.resolveSpecialPath(activity, "#SD");
                messagePath = StoragePaths.resolveAbsolute(activity, messagePath);
                messagePath = StoragePaths.stripRootAlias(activity, messagePath);
                changeDirectory(activity, messagePath);
            }

            // Files and directories are both listed, and hidden ones are included according to the
            // user setting. If listEntries returns null, the method returns null.
            List<BookEntry> entries = FileOps.listEntries(activity, messagePath, FileOps.EntryKind.BOTH, MyApp.a.isShowHidden());
            if (entries == null)
                return null;

            try {
                ItemViewHelper.sortFileList(entries, SortOrder.SORT == SortOrder.SORT_NAME);
            } catch (Exception e) {
            }

            records = new ArrayList<>();
            TextBuilder tb = new TextBuilder();
            for (BookEntry child : entries) {
                records.add(child.toRecordText(tb));
            }

            // The display path is updated to the listed path with its root alias stripped, and the
            // records are then handed to storeAndRefresh.
            messagePath = StoragePaths.stripRootAlias(activity, messagePath);
            changeDirectory(activity, messagePath);
            storeAndRefresh(activity, messagePath, records);
            IntHolder.setValue(0);

            return records;
        } catch (final Exception e) {
        } finally {
            ViewUtils.sendMessage(activityHandler, AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE.getValue());
        }
        return null;
    }

    @Override
    public void storeAndRefresh(Context context, String directoryPath, List fileList) {
        try {
            // Lists with fewer than 1024 records, and null or empty lists, are forgotten rather
            // than stored. For example, 200 records are forgotten and 1500 are stored.
            if (fileList == null || fileList.isEmpty() || fileList.size() < bufferSize)
                super.forgetEntry(context, directoryPath);
            else
                super.storeAndRefresh(context, directoryPath, fileList);
        } catch (Exception ignored) {
        }
    }

    @Override
    public InputStream openRemoteStream(AppCompatActivity activity, Handler activityHandler,
                                        FileTaskManager.TaskListener fileTaskManager, String sdCardPath, String filePathNoArg) {

        InputStream inputStream = null;
        try {
            IntHolder.setValue(-1010);
            setCancelled(false);
            // The stream is opened from filePathNoArg only. On success the caller gets an open
            // stream and must close it. Any exception calls isSupported and returns null.
            inputStream = SafFileUtils.openInputStream2(activity, StoragePaths.resolveAbsolute(activity, filePathNoArg));
            if (inputStream == null) {
                IntHolder.setValue(-1010);
                return null;
            }
            IntHolder.setValue(0);
            return inputStream;
        } catch (Exception e) {
            isSupported(activity);
        } finally {
            // The cancel flag is cleared both before and after the stream is opened.
            setCancelled(false);
        }

        return null;
    }

    @Override
    public InputStream openStream(AppCompatActivity activity, String remotePath, String fileName) {
        InputStream inputStream = null;
        try {
            IntHolder.setValue(-1010);
            setCancelled(false);
            // Same as openRemoteStream, but the stream is opened from fileName only.
            inputStream = SafFileUtils.openInputStream2(activity, StoragePaths.resolveAbsolute(activity, fileName));
            if (inputStream == null) {
                IntHolder.setValue(-1010);
                return null;
            }
            IntHolder.setValue(0);
            return inputStream;
        } catch (Exception e) {
            isSupported(activity);
        } finally {
            setCancelled(false);
        }

        return null;
    }

    @Override
    public void forgetEntry(Context context, String targetPath) {

        try {
            // Exceptions from the parent class are ignored, so forgetting an entry never fails the
            // caller.
            super.forgetEntry(context, targetPath);
        } catch (Exception ignored) {
        }

    }
}
