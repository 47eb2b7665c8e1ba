/*
 * Opens book and image entries for the viewer and keeps the bookkeeping around them in a single
 * shared instance from getInstance. openFile parses the entry string into a BookEntry and picks
 * the starting page from the caller's value, the cached record or the previous open. It then
 * checks through reloadSafely and reloadIfModified whether the file changed since it was recorded,
 * and hands the entry to the progress dialog's openDocument. On success it stores the resulting
 * entry, opened path and recent list and refreshes the history, file and bookmark tabs. openImage,
 * openText and openAtPage all go through openFile, while openNeighbor and handleLastPage mark a
 * book as finished when the reader leaves its last page.
 */
package com.alvario.easyview.ezview;

import app.archive.ArchiveCache;
import app.archive.ArchiveReader;

import app.cache.CachePaths;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;

import app.book.BookController;

import app.decode.ThumbHelper;

import app.charset.TextEncoding;

import app.download.ThreadUtils;

import app.prefs.TextBuilder;

import app.remote.ErrorLogger;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.FileFinishAction;
import app.settings3.TabMenu;

import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.PreviewCache;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;

import android.content.Context;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewImage;

import java.util.ArrayList;
import java.util.List;

public class DocumentOpener {

    /**
     * Shared object returned by getInstance, created on the first request.
     */
    private static DocumentOpener instance;
    /**
     * First path segments of entries passed to addRecent, with the root alias stripped; a
     * duplicate is skipped by exact string equality, and drainRecent empties the list.
     */
    protected final List recentFiles = new ArrayList<>();
    /**
     * Page of the last successful open; openFile falls back to it when given a negative position
     * other than -1, -2 or -3.
     */
    public int lastPosition = 0;
    /**
     * The position argument of the latest openFile call, reset to -1 when a -2 or -3 request finds
     * no matching cached record.
     */
    public int requestedPosition = 0;
    /**
     * Set by openFile to lastPosition / -1000 for arguments at or below -1000, else -1; e.g. -3000
     * gives 3, and -1500 gives 1 because integer division truncates.
     */
    public int forcedIndex = -1;
    /**
     * Paired with currentPath: once set, updatePath ignores new paths until clearChanged is
     * called.
     */
    private boolean changed = false;
    /**
     * Normalized folder path (alias stripped, slashes normalized, lowercased), written by
     * updatePath and setOpenedPathFor.
     */
    private String currentPath = "";
    /**
     * Full path of the last successful non-image open; setOpenedPath stores an empty string for
     * image types.
     */
    private String openedPath = "";
    /**
     * Raised by openFile when the new full path differs, ignoring case, from the one opened
     * before.
     */
    private boolean refreshPending = false;
    /**
     * lastPath, lastSize and lastTime remember the file last examined by reloadIfModified, so an
     * unchanged file is not compared twice in a row.
     */
    private String lastPath = "";
    private long lastSize = 0L;
    private long lastTime = 0L;
    /**
     * Entry string of the document now open, as rebuilt by openFile after openDocument succeeds.
     */
    private String currentEntry = "";
    /**
     * Path of the file the progress dialog actually opened, which may come from
     * getExtractedFilePath or a cache path rather than the book itself.
     */
    private String otherPath = "";
    /**
     * Holds the starred flag of the entry being opened, taken from the argument or the cached
     * record and written back onto the stored entries.
     */
    private boolean passwordRequired = false;
    /**
     * Entry of the previous successful open; openFile copies it to previousEntry at the start so
     * it can queue a sync for the book being left.
     */
    private String lastEntry = "";
    private String previousEntry = "";
    /**
     * Text type of the entry being opened, reset to ttAuto at the start of each openFile call.
     */
    private TextEncoding displayMode = TextEncoding.ttAuto;

    /**
     * Closes the open document, deletes thumbnails for the path and clears the file-storage cache
     * folder; reloadIfModified calls it when a file changed on disk. Returns clearCacheFolder's
     * result, or 0 when anything throws.
     */
    private static long loadSavedPosition(Context ctx, String path) {
        try {
            FileOps.getProgressDialog().closeDocument();
            ThumbHelper.deleteThumbnails(ctx, path);
            String dir = CachePaths.getTypeDir(ctx, StorageType.FILE);
            BookEntry obj = BookEntry.parse(path);
            if (obj != null) {
                BookEntry uri = obj;
                String first = StoragePaths.resolveAbsolute(ctx, uri.getFirstSegment());
                String name = ViewUtils.getFileName(first);
                // The folder gets a subfolder named by the first two characters of the file name,
                // e.g. "book.zip" uses dir/bo; names of two characters or fewer use the type
                // folder itself.
                if (!name.isEmpty() && name.length() > 2) {
                    try {
                        dir = ViewUtils.joinPath(dir, name.substring(0, 2));
                    } catch (Exception ignored) {
                    }
                }
            }
            return MyApp.controller.clearCacheFolder(ctx, dir, true);
        } catch (Exception ex) {
        }
        return 0L;
    }

    public static boolean canOpen(Context ctx, String sPath, String filePath) {
        return true;
    }

    /**
     * Creates the shared instance on first use, with its opened path cleared.
     */
    public static DocumentOpener getInstance() {
        if (instance == null) {
            instance = new DocumentOpener();
            instance.clearOpenedPath();
        }
        return instance;
    }

    /**
     * Shows statStr through ErrorLogger; openFile runs it on the UI thread for the password
     * message.
     */
    private static void showFileDialog(androidx.appcompat.app.AppCompatActivity act, String statStr) {
        ErrorLogger.showMessage(act, null, statStr, true);
    }

    public void clearChanged() {
        changed = false;
    }

    public void setRefreshPending(boolean v) {
        refreshPending = v;
    }

    public void setCurrentEntry(String value) {
        currentEntry = value;
    }

    public void markChanged() {
        changed = true;
    }

    /**
     * Records a new folder path only when no change is pending and the normalized key differs from
     * currentPath ignoring case, or currentPath is still empty; a matching key leaves both the
     * path and the changed flag untouched.
     */
    public void updatePath(Context ctx, String path) {
        String key = normalizePath(ctx, path);
        if (!isChanged() && (currentPath.isEmpty() || !currentPath.equalsIgnoreCase(key))) {
            currentPath = key;
            changed = true;
        }
    }

    public void setOpenedPath(String value) {
        // Image types are never remembered here, so openFile's refreshPending check compares only
        // against the last non-image document.
        if (value != null && !value.isEmpty() && FileType.typeOfViewable(value) != FileType.IMAGE) {
            openedPath = value;
        } else {
            clearOpenedPath();
        }
    }

    public void setOtherPath(String value) {
        otherPath = value;
    }

    /**
     * Reports whether the file behind an entry changed since the entry was recorded, and if so
     * clears its cached data through loadSavedPosition. Returns false when the check is off in the
     * controller, the extension is not watched, the file is missing or a directory, or the same
     * path, time and size were examined by the previous call.
     */
    public boolean reloadIfModified(Context ctx, BookEntry obj) {
        boolean flag = false;
        if (obj == null) {
            return flag;
        }
        try {
            if (!MyApp.controller.isFileOpenCheckChanged()) {
                return flag;
            }
            BookEntry uri = obj;
            String oldPath = StoragePaths.resolveAbsolute(ctx, uri.getFirstSegment());
            if (!ViewUtils.matchesExtension(oldPath, AppPaths.getWatchedExtensions())) {
                return flag;
            }
            FileValidator v = new FileValidator(ctx, oldPath);
            if (!v.exists()) {
                return flag;
            }
            if (v.isDirectory()) {
                return flag;
            }
            long newTime = v.lastModified();
            long newSize = v.length();
            // Same path, time and size as the last call: no change is reported, even if that
            // earlier call found one.
            if (oldPath.equals(lastPath) && lastTime == newTime && lastSize == newSize) {
                return flag;
            }
            lastPath = oldPath;
            lastTime = newTime;
            lastSize = newSize;
            // A stored size of 0 is not compared, so only a positive size that differs counts;
            // e.g. stored 1204 bytes against 1300 now reports a change without reading any
            // signature.
            long oldSize = obj.getUncompressedSize();
            if (oldSize > 0L && oldSize != newSize) {
                flag = true;
                loadSavedPosition(ctx, oldPath);
                return flag;
            }
            String oldThumb = obj.getThumbKey();
            // Without a stored key the current signature becomes the baseline, so the comparison
            // below runs against the file as it is now.
            if (oldThumb == null || oldThumb.isEmpty()) {
                oldThumb = ViewUtils.getFileSignature(ctx, oldPath);
            }
            if (oldThumb == null || oldThumb.isEmpty()) {
                return flag;
            }
            String newThumb = ViewUtils.getFileSignature(ctx, oldPath);
            // An unreadable new signature is treated as no change.
            if (newThumb == null || newThumb.isEmpty() || oldThumb.equals(newThumb)) {
                return flag;
            }
            flag = true;
            loadSavedPosition(ctx, oldPath);
            return flag;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Key used for path comparisons: root alias stripped, slashes normalized and lowercased, so
     * two spellings differing only in case give one key.
     */
    public String normalizePath(Context ctx, String path) {
        return ViewUtils.normalizeSlashes(StoragePaths.stripRootAlias(ctx, path)).toLowerCase();
    }

    /**
     * Opens rPath and returns true only when the document opened and a usable page file was found.
     * lastPosition selects the page: -1, -2 and -3 consult the cached record, other negatives
     * reuse the previous page, and isLeft/isRight snap the result to a spread half. On failure
     * BookController.statusText may carry a message.
     */
    public boolean openFile(androidx.appcompat.app.AppCompatActivity act, FileType mode, String rPath, int lastPosition, boolean isLeft, boolean isRight) {
        String savePath = "";
        boolean isTwoPage;
        // Keeps the page of the previous successful open before the parameter, which shadows the
        // field, is rewritten.
        int position = this.lastPosition;
        passwordRequired = false;
        displayMode = TextEncoding.ttAuto;
        try {
            forcedIndex = -1;
            BookController.statusText = "";
            MessageDispatcher.hideProgress();
            // Needs both reload and sync enabled in the controller; the value is passed to
            // findCachedBook and is cleared for -6 and forced-index positions.
            boolean hasChange = MyApp.controller.needsReload() && MyApp.controller.isSyncEnabled();
            if (lastPosition == -6) {
                hasChange = false;
            }
            // values of -1000 and below carry a forced index
            if (lastPosition <= -1000) {
                forcedIndex = lastPosition / -1000;
                hasChange = false;
            }
            ErrorLogger.clear();
            requestedPosition = lastPosition;
            setRefreshPending(false);
            PreviewCache.clear();
            CacheManager.setTimeout(MyApp.controller.getRemainingTime());
            FileOps.getCacheManager().setOpenState(-5);
            // The resets above run even when the call is rejected here, so a rejected call still
            // clears previews, errors and the pending refresh.
            if (act == null) {
                return false;
            }
            if (rPath == null || rPath.isEmpty()) {
                return false;
            }
            FileOps.getCacheManager().setOpenState(-4);
            String stripped = StoragePaths.stripRootAlias(act.getBaseContext(), rPath);
            BookEntry obj = BookEntry.parse(stripped);
            if (obj == null) {
                return false;
            }
            BookEntry uri = obj;
            String syncName = ViewUtils.getFileName(uri.getFirstSegment());
            // A file named ezview_sync.db is refused.
            if (syncName.equalsIgnoreCase("ezview_sync.db")) {
                FileOps.getCacheManager().setOpenState(-5);
                return false;
            }
            passwordRequired = uri.isStarred();
            displayMode = uri.getTextType();
            String first = uri.getFirstSegment();
            if (first == null || first.isEmpty()) {
                return false;
            }
            // The controller's backup text and the stripped entry go into the recent list before
            // the file is opened, so they are recorded even if opening fails.
            DocumentOpener.getInstance().addRecent(act, MyApp.controller.getBackupText(act));
            DocumentOpener.getInstance().addRecent(act, stripped);
            // The file signature is stored as the thumbnail key; reloadIfModified later compares
            // against it.
            if (uri.getResolvedThumbKey().isEmpty()) {
                String thumbPath = StoragePaths.resolveAbsolute(act.getBaseContext(), uri.getFirstSegment());
                uri.setThumbKey(ViewUtils.getFileSignature(act.getBaseContext(), thumbPath));
            }
            FileOps.getCacheManager().setOpenState(-5);
            // previousEntry keeps the last successful entry for the sync step at the end, and
            // currentEntry is emptied so a failed open leaves no stale entry.
            previousEntry = lastEntry;
            setCurrentEntry("");
            // Positions other than -1, -2 and -3: non-negative values are used as given and any
            // other negative reuses the previous page, e.g. -5 after an open at page 12 starts at
            // 12.
            if (lastPosition != -1 && lastPosition != -2 && lastPosition != -3) {
                if (lastPosition < 0) {
                    lastPosition = position;
                }
            } else {
                String thumb = uri.getResolvedThumbKey();
                if (thumb == null || thumb.isEmpty()) {
                    String thumbPathx = ViewUtils.getFileSignature(act.getBaseContext(), StoragePaths.resolveAbsolute(act.getBaseContext(), uri.getFirstSegment()));
                    uri.setThumbKey(thumbPathx == null || thumbPathx.isEmpty() ? "" : thumbPathx);
                }
                // A found record lends its text type even when isSameFile then rejects it.
                BookEntry mx = MyApp.controller.findCachedBook(act.getBaseContext(), uri, false, hasChange);
                if (mx != null) {
                    mx.setSegment(0, uri.getFirstSegment());
                    displayMode = mx.getTextType();
                }
                if (mx == null || !isSameFile(uri, mx)) {
                    // No matching record: -2 starts at page 0, -3 at 1999999999, and -1 stays
                    // negative and later becomes 0 or the image view's request code.
                    if (lastPosition == -2) {
                        lastPosition = 0;
                        requestedPosition = -1;
                    } else if (lastPosition == -3) {
                        lastPosition = 1999999999;
                        requestedPosition = -1;
                    }
                } else {
                    // Matching record: its page and starred flag win and all its fields are
                    // copied, then the requested first segment is put back and the start, end and
                    // open times are taken from the record explicitly.
                    BookEntry obj2 = mx;
                    String savePath2 = uri.getFirstSegment();
                    lastPosition = obj2.getPageFloor();
                    passwordRequired = obj2.isStarred();
                    uri.clear();
                    uri.copyFrom(obj2);
                    uri.setSegment(0, savePath2);
                    uri.startTime = obj2.startTime;
                    uri.endTime = obj2.endTime;
                    uri.openTime = obj2.openTime;
                    // With isFilePosNoSave on, the entry is rebuilt from its bare path and the
                    // starred flag is put back; the page was already read into lastPosition above.
                    if (MyApp.controller.isFilePosNoSave()) {
                        uri.reparse(uri.getPath());
                        uri.setStarred(passwordRequired);
                    }
                }
            }
            // A -6 request comes out of the logic above as -6 and ends up as 0 below, or as the
            // image view's request code for images.
            if (requestedPosition == -6) {
                lastPosition = -6;
            }
            // A file changed on disk restarts at page 0 with a fresh signature.
            if (reloadSafely(act.getBaseContext(), uri)) {
                if (uri.getResolvedThumbKey().isEmpty()) {
                    String thumbPathx = StoragePaths.resolveAbsolute(act.getBaseContext(), uri.getFirstSegment());
                    uri.setThumbKey(ViewUtils.getFileSignature(act.getBaseContext(), thumbPathx));
                }
                lastPosition = 0;
            } else {
                // actViewImage.lastRequestCode is consumed once: it is reset to -1 on every image
                // open, whether used or not.
                if (mode == FileType.IMAGE) {
                    if (lastPosition < 0) {
                        lastPosition = actViewImage.lastRequestCode;
                    }
                    actViewImage.lastRequestCode = -1;
                }
                if (lastPosition < 0) {
                    lastPosition = 0;
                }
            }
            // snap the page to the left or right half of a spread
            if (isLeft) {
                // With isRight false, odd pages drop to the even one (7 becomes 6); with isRight
                // true, positive pages move to the odd one (6 becomes 7), while page 0 stays 0.
                if (!isRight) {
                    lastPosition = lastPosition / 2 * 2;
                } else if (lastPosition > 0) {
                    lastPosition = (lastPosition / 2 * 2) + 1;
                }
            }
            uri.setPageFloor(lastPosition);
            // The first segment is made absolute before openDocument, while the recent list keeps
            // the stripped form.
            uri.setSegment(0, StoragePaths.resolveAbsolute(act.getBaseContext(), uri.getSegment(0)));
            // The start, end and open times are saved here because reparse further down replaces
            // the entry's contents.
            long b1 = uri.startTime;
            long t1 = uri.endTime;
            long b2 = uri.openTime;
            // Failure: a needed password or an empty status gives a string resource; a status
            // containing "pass" posts MSG_ERROR and leaves an empty message; any other status is
            // kept, and "invalid file" also sets its own open state.
            if (!FileOps.getProgressDialog().openDocument(act.getBaseContext(), uri.toString(), lastPosition)) {
                if (FileOps.getProgressDialog().passwordNeeded) {
                    savePath = ViewUtils.getString(act.getBaseContext(), 2131821646);
                } else if (!BookController.statusText.isEmpty()) {
                    String status = BookController.statusText;
                    FileOps.getCacheManager().setOpenState(-5);
                    if (BookController.statusText.contains("pass")) {
                        FileOps.getCacheManager().setOpenState(-20);
                        MyApp.controller.postToMainHandler(AppMessage.MSG_ERROR.getValue(), 200L, new String[0]);
                    } else {
                        if (BookController.statusText.contains("invalid file")) {
                            FileOps.getCacheManager().setOpenState(-15);
                        }
                        savePath = status;
                    }
                } else {
                    savePath = ViewUtils.getString(act.getBaseContext(), 2131821594);
                }
                BookController.statusText = savePath;
                return false;
            } else {
                // openDocument can succeed on an archive that needs a password; the reader is
                // asked, and its comment is kept in BookController.lastPath.
                if (!FileOps.getProgressDialog().passwordNeeded) {
                    try {
                        ArchiveReader cf = FileOps.getProgressDialog().getArchiveReader();
                        if (cf != null && cf.isPasswordRequired()) {
                            BookController.lastPath = cf.getArchiveComment();
                            FileOps.getProgressDialog().passwordNeeded = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The document path is read before closeDocument so the delayed
                // WM_FILE_OPEN_ZIP_PASS_REQ still names the file; with the prompt disabled only
                // the status text is set.
                if (FileOps.getProgressDialog().passwordNeeded) {
                    String message = BookController.statusText = ViewUtils.getString(act.getBaseContext(), 2131821646);
                    if (!FileOps.getProgressDialog().passwordPromptDisabled) {
                        MyApp.controller.postMessageWithArgs(AppMessage.WM_VIEW_CLOSE.getValue(), 0L, new String[0]);
                        MyApp.controller.postMessage(AppMessage.WM_VIEW_CLOSE.getValue(), null, 0L, new String[0]);
                        String selectionPath = FileOps.getProgressDialog().getDocumentPath(act.getBaseContext());
                        FileOps.getProgressDialog().closeDocument();
                        MyApp.controller.postActionDelayed(AppMessage.WM_FILE_OPEN_ZIP_PASS_REQ, 300L, new String[]{selectionPath});
                        ThreadUtils.runOnUi(act, () -> showFileDialog(act, message));
                    }
                    return false;
                }
                // Rebuilds the entry from the path the dialog opened and restores the saved times;
                // the dialog's page count goes into the compressed size, which handleLastPage
                // reads as the number of pages.
                uri.reparse(FileOps.getProgressDialog().getDocumentPath(act.getBaseContext()));
                uri.startTime = b1;
                uri.endTime = t1;
                uri.openTime = b2;
                uri.page = 0;
                uri.setPageFloor(FileOps.getProgressDialog().currentPage);
                uri.setCompressedSize(FileOps.getProgressDialog().pageCount);
                uri.setPageFloor(lastPosition).setStartTime(System.currentTimeMillis()).setTextType(displayMode).setStarred(passwordRequired);
                setCurrentEntry(uri.toString());
                String rName = FileOps.getProgressDialog().getOpenedFilePath(act.getBaseContext());
                String key = uri.getFullPath(true);
                // A text file inside a zip is read from its cached .txt copy; any other zip result
                // is replaced by the extracted file path.
                if (FileType.isZipName(uri.getFirstSegment()) && ViewUtils.matchesExtension(key, AppPaths.getTextExtensions())) {
                    String cacheRoot = CachePaths.getCachePathFor(act.getBaseContext(), rName + ".txt");
                    rName = CachePaths.getCachedPath(act.getBaseContext(), cacheRoot);
                } else if (FileType.isZipName(rName)) {
                    rName = FileOps.getProgressDialog().getExtractedFilePath(act);
                }
                FileOps.getCacheManager().setOpenState(-5);
                BookEntry mm = BookEntry.parse(rName);
                // If SafFileUtils.isRecentWithin rejects the resolved path with a zero window, the
                // extracted file path is taken instead.
                if (mm != null) {
                    String ab = StoragePaths.resolveAbsolute(act.getBaseContext(), mm.getPath());
                    if (!SafFileUtils.isRecentWithin(act.getBaseContext(), ab, 0L)) {
                        rName = FileOps.getProgressDialog().getExtractedFilePath(act.getBaseContext());
                    }
                }
                BookEntry un = BookEntry.parse(rName);
                if (un == null) {
                    return false;
                }
                String rName2 = un.getPath();
                // A result that is still a zip or epub is not opened further: its archive cache
                // and password paths are cleared and MSG_FILE_OPEN_DOWN_ERROR is posted after 300
                // ms.
                boolean isAppFileZip = FileType.isZipOrEpubName(rName2);
                if (isAppFileZip) {
                    BookController.lastPath = "";
                    ArchiveReader.lastPasswordPath = "";
                    ArchiveCache.remove(rName2);
                    IntHolder.setValue(-5);
                    FileOps.getCacheManager().setOpenState(-5);
                    MyApp.controller.postActionDelayed(AppMessage.MSG_FILE_OPEN_DOWN_ERROR, 300L, new String[0]);
                    return false;
                }
                // The same zero-window check gates the final path; failing it ends the open.
                if (!SafFileUtils.isRecentWithin(act.getBaseContext(), rName2, 0L)) {
                    FileOps.getProgressDialog().getOpenedFilePath(act.getBaseContext());
                    return false;
                }
                // From here on the call succeeds, and this flag is what it returns.
                isTwoPage = true;
                // Only a successful open updates the field that later negative positions fall back
                // to.
                this.lastPosition = lastPosition;
                String opened = uri.getFullPath(true);
                // When openedPath is empty (first open, or last open was an image) no refresh is
                // requested.
                if (!getOpenedPath().isEmpty() && !opened.equalsIgnoreCase(getOpenedPath())) {
                    setRefreshPending(true);
                }
                setOpenedPath(opened);
                // When the dialog reports an opened entry, it replaces currentEntry, takes its
                // added time from the file's modification time, and sets otherPath and the folder
                // path.
                BookEntry obj2 = FileOps.getProgressDialog().getOpenedEntry(act.getBaseContext());
                if (obj2 != null && !obj2.isEmpty2()) {
                    FileValidator fav2 = new FileValidator(act, obj2.getFirstSegment());
                    if (fav2.exists()) {
                        obj2.setAddedTime(fav2.lastModified());
                    }
                    obj2.startTime = b1;
                    obj2.endTime = t1;
                    obj2.openTime = b2;
                    obj2.setPageFloor(lastPosition).setCompressedSize(FileOps.getProgressDialog().pageCount).setStartTime(System.currentTimeMillis()).setTextType(displayMode).setStarred(passwordRequired);
                    setCurrentEntry(obj2.toString());
                    setOtherPath(rName2);
                    updatePath(act.getBaseContext(), ViewUtils.getParentPath(obj2.getFirstSegment()));
                }
                // previousFile and currentFile both end up as the new entry.
                MyApp.controller.previousFile = getCurrentEntry();
                MyApp.controller.currentFile = getCurrentEntry();
                addRecent(act, getCurrentEntry());
                BookEntry mob = null;
                // When the reader moved to a different book with reload and sync enabled, the book
                // being left is queued for sync.
                if (!previousEntry.isEmpty() && MyApp.controller.needsReload() && MyApp.controller.isSyncEnabled()) {
                    try {
                        mob = BookEntry.parse(previousEntry);
                        BookEntry mob2 = BookEntry.parse(getCurrentEntry());
                        if (mob != null && mob2 != null && !mob.getFirstSegment().equalsIgnoreCase(mob2.getFirstSegment())) {
                            SyncManager.tryQueueNow(act, mob, -1L, true);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // lastEntry is set only here, so a failed open keeps the older entry for the next
                // sync comparison.
                lastEntry = getCurrentEntry();
                MyApp.controller.markDirty();
                // Open state 0 is written only on this success path.
                FileOps.getCacheManager().setOpenState(0);
                TabRefreshState.refreshTab(TabMenu.MENU_TAB_HISTORY);
                TabRefreshState.updateTabPath(TabMenu.MENU_TAB_FILE, getCurrentEntry());
                TabRefreshState.updateTabPath(TabMenu.MENU_TAB_BOOKMARK, getCurrentEntry());
                return isTwoPage;
            }
        } catch (Exception e1) {
            return false;
        } catch (OutOfMemoryError e2) {
            // Out of memory sets open state -2 before failing; other exceptions leave the last
            // state written.
            FileOps.getCacheManager().setOpenState(-2);
            return false;
        }
    }

    /**
     * Sets currentPath directly, without comparing or touching the changed flag that updatePath
     * uses.
     */
    public void setOpenedPathFor(Context ctx, String path) {
        currentPath = normalizePath(ctx, path);
    }

    /**
     * Adds only the entry's first segment with the root alias stripped, so entries sharing a first
     * segment give one recent item; empty or unparsable input is ignored.
     */
    public void addRecent(Context ctx, String file2) {
        if (file2 == null || file2.isEmpty()) {
            return;
        }
        try {
            BookEntry obj = BookEntry.parse(file2);
            if (obj == null) {
                return;
            }
            BookEntry uri = obj;
            String name = StoragePaths.stripRootAlias(ctx, uri.getFirstSegment());
            if (!recentFiles.contains(name)) {
                recentFiles.add(name);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps reloadIfModified so any exception reads as unchanged, letting openFile carry on.
     */
    public boolean reloadSafely(Context ctx, BookEntry obj) {
        if (obj == null) {
            return false;
        }
        try {
            return reloadIfModified(ctx, obj);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True only when TextBuilder.indexOfStringCount on obj1's path, searching for obj2's path with
     * the flag true, returns 0; nulls, other values and exceptions give false.
     */
    public boolean isSameFile(BookEntry obj1, BookEntry obj2) {
        boolean flag = false;
        if (obj1 == null) {
            return flag;
        }
        if (obj2 == null) {
            return flag;
        }
        try {
            String path1 = obj1.getPath();
            String path2 = obj2.getPath();
            TextBuilder sb1 = new TextBuilder(path1);
            int pos = sb1.indexOfStringCount(0, path2, sb1.size(), true);
            if (pos != 0) {
                return flag;
            }
            flag = true;
        } catch (Exception ignored) {
        }
        return flag;
    }

    /**
     * Marks a book finished when the reader moves to another one. With a previous file whose name
     * differs from the current one, that previous book is checked by handleLastPage and its read
     * state saved; without one, the current book is checked only when isFirst is set. Equal names,
     * ignoring case, do nothing.
     */
    public void openNeighbor(Context ctx, String lastFile, String currentFile, boolean isFirst) {
        try {
            if (currentFile == null || currentFile.isEmpty()) {
                return;
            }
            BookEntry obj = null;
            if (lastFile != null && !lastFile.isEmpty()) {
                obj = BookEntry.parse(StoragePaths.stripRootAlias(ctx, lastFile));
            }
            BookEntry obj2 = null;
            if (!currentFile.isEmpty()) {
                obj2 = BookEntry.parse(StoragePaths.stripRootAlias(ctx, currentFile));
            }
            if (obj2 == null) {
                return;
            }
            BookEntry uri = obj;
            BookEntry uri2 = obj2;
            String last = "";
            if (uri != null) {
                last = uri.getLastName(false);
            }
            String cur = uri2.getLastName(false);
            if (cur.isEmpty()) {
                return;
            }
            if (!last.isEmpty() && cur.equalsIgnoreCase(last)) {
                return;
            }
            if (uri != null && !last.isEmpty()) {
                // handleLastPage may alter the entry (suffixes stripped, starred set), so the
                // altered string is what saveReadState stores.
                if (handleLastPage(ctx, uri)) {
                    String rName = uri.getFirstSegment();
                    // The flag given to saveReadState is whether the first segment has an image or
                    // document extension.
                    boolean isFirstFile = ViewUtils.matchesExtension(rName, AppPaths.getImageAndDocumentExtensions(false, false, false));
                    MyApp.controller.saveReadState(ctx, uri.toString(), false, isFirstFile, true, false);
                }
            } else {
                if (!isFirst) {
                    return;
                }
                if (handleLastPage(ctx, uri2)) {
                    String rName2 = uri2.getFirstSegment();
                    boolean isLastFile = ViewUtils.matchesExtension(rName2, AppPaths.getImageAndDocumentExtensions(false, false, false));
                    MyApp.controller.saveReadState(ctx, uri2.toString(), false, isLastFile, true, false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void clearOpenedPath() {
        openedPath = "";
    }

    public TextEncoding getDisplayMode() {
        return displayMode;
    }

    public String getCurrentEntry() {
        return currentEntry;
    }

    public String getOpenedPath() {
        return openedPath;
    }

    public String getOtherPath() {
        return otherPath;
    }

    /**
     * Hands out the recent list and empties it, so each path is reported once per drain; the
     * result is a new list.
     */
    public List drainRecent() {
        List copy = new ArrayList<>(recentFiles);
        recentFiles.clear();
        return copy;
    }

    public boolean canSave(Context ctx, String imgPath, List list) {
        return false;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public boolean openImage(androidx.appcompat.app.AppCompatActivity act, String rPath, int lastPosition, boolean isLeft, boolean isRight) {
        return openFile(act, FileType.IMAGE, rPath, lastPosition, isLeft, isRight);
    }

    public boolean openText(androidx.appcompat.app.AppCompatActivity act, String rPath, int lastPosition, boolean isLeft, boolean isRight) {
        return openFile(act, FileType.TEXT, rPath, lastPosition, isLeft, isRight);
    }

    /**
     * Returns true when the entry stands on its last page and marks that by setting its starred
     * flag. With finish action RESET, the controller's openIfEnded decides instead. Otherwise a
     * last page needs a page count above 1 and a page at or past count - 1; e.g. with 10 pages,
     * page 9 qualifies, and one-page entries never do.
     */
    public boolean handleLastPage(Context ctx, BookEntry obj) {
        boolean flag = false;
        try {
            if (MyApp.controller.getFinishAction() == FileFinishAction.RESET) {
                return MyApp.controller.openIfEnded(ctx, obj);
            }
            if (obj == null) {
                return flag;
            }
            if (obj.isEmpty2()) {
                return flag;
            }
            if (obj.getCompressedSize() > 1L && obj.getPageFloor() >= obj.getCompressedSize() - 1L) {
                flag = true;
                BookEntry uri = obj;
                uri.stripDocumentSuffixes();
                // TIFF, PDF and ZIP entries are rebuilt from their path's segments before being
                // starred; image, SVG and JP2 files return false unstarred; every other type is
                // starred as is.
                FileType type = FileType.typeOfName(uri.getPath());
                if (type != FileType.TIFF && type != FileType.PDF) {
                    if (type != FileType.ZIP) {
                        if (type != FileType.IMAGE && type != FileType.SVG && type != FileType.JP2) {
                            uri.setStarred(true);
                            return flag;
                        }
                        return false;
                    }
                    BookEntry obj2 = BookEntry.parse(uri.getPath());
                    if (obj2 != null) {
                        uri.setSegments(obj2.getSegments());
                    }
                    uri.setStarred(true);
                    return flag;
                }
                BookEntry obj3 = BookEntry.parse(uri.getPath());
                if (obj3 != null) {
                    uri.setSegments(obj3.getSegments());
                }
                uri.setStarred(true);
                return flag;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** The name of the opened file (the last part of its entry). */
    public String getName() {
        BookEntry entry = BookEntry.parse(getCurrentEntry());
        return entry == null ? "" : entry.getLastName();
    }

    // Names the image view calls these members by.
    public boolean openAtPage(androidx.appcompat.app.AppCompatActivity act, String path, int page, boolean twoPage, boolean rightPage) {
        // twoPage and rightPage feed openFile's isLeft and isRight, so a two-page view snaps to
        // even or odd pages.
        return openImage(act, path, page, twoPage, rightPage);
    }

    /** The entry actually opened (its page included). */
    public String getBaseName() {
        return getCurrentEntry();
    }

    /** The image file of the opened page. */
    public String getFolderPath() {
        // otherPath is set only when the dialog reports an opened entry, so it can still hold a
        // value from an earlier open.
        return getOtherPath();
    }

    public boolean listEntries(Context ctx, String path, List list) {
        // Returns whatever canSave reports for the same arguments.
        return canSave(ctx, path, list);
    }

    /** Records the new path of a file that was renamed or moved while open. */
    public void updateFileName(Context ctx, String oldPath, String newPath, boolean force) {
        // Goes through updatePath, so the new path is taken only when no change is pending and it
        // differs from currentPath.
        updatePath(ctx, newPath);
    }

    /** The opened book is one of the starred (favourite) ones. */
    public boolean isStarred() {
        // Reads the flag from the stored entry string, not from passwordRequired, so it reflects
        // what openFile wrote into currentEntry.
        BookEntry entry = BookEntry.parse(getCurrentEntry());
        return entry != null && entry.isStarred();
    }
}
