/*
 * Loads the page list for an opened book, folder or archive and tracks the position within it.
 * loadPageList resolves the path and opens it quietly through openImage. It takes the page index
 * and count from set entry names or from the opened source, and fills the caller's list with one
 * AnalysisResult per image. It then writes the result into history and the current entry.
 * cacheEntries lists the folder that holds a plain image and caches its position for
 * getResolvedIndex and getResolvedTotal. State is shared with DocumentOpener through
 * getCurrentEntry, setCurrentEntry and lastPosition.
 */
package com.alvario.easyview.ezview;

import androidx.appcompat.app.AppCompatActivity;

import app.book.BookItem;
import app.book.EpubLoader;
import app.browse.list.ItemViewHelper;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.ThumbnailUtil;
import app.reader.options.PageViewMode;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.viewer.FileOps;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

public class ViewerCore extends DocumentOpener{
    /**
     * Path of the last loaded entry; each new load compares against it to decide whether to reset
     * the offset and clear the slots.
     */
    private String currentPath2 = "";
    /**
     * The primary slot takes the resolved page path at the end of a load. Both slots are cleared
     * when the entry's segments change.
     */
    private final TEzViewImage.ImageRequest primarySlot   = new TEzViewImage.ImageRequest();
    private final TEzViewImage.ImageRequest secondarySlot = new TEzViewImage.ImageRequest();

    /**
     * Folder listing used only by cacheEntries and returned by getPageSource; the parameter of the
     * same name in loadPageList shadows it.
     */
    private final List fileList = new ArrayList();
    /**
     * First segment the folder listing was built for. Empty means there is no cache, so the next
     * call builds a fresh listing.
     */
    private String cachedPath = "";
    /**
     * When set, these names give the page count and the path of the chosen page. A load with
     * appendPath true discards them.
     */
    private List entryNames = null;
    /**
     * Kept across loads of the same path, replaced by a non-negative zoomLevel, and reset to 0
     * when the path changes.
     */
    private int pageOffset = 0;
    /**
     * Volatile so other threads read the count and index last written during a load.
     */
    private volatile int pageTotal = 0;

    private volatile int pageIndex = 0;

    /**
     * Results of the last successful cacheEntries call, or the plain page index and count after a
     * failed one.
     */
    private volatile int cachedIndex = 0;
    private volatile int cachedTotal = 0;
    private boolean loading = false;
    /**
     * Finds an image to show for a path. It tries the cache path of the active book first, then
     * the last entry after opening the path, then the first entry when the last one fails
     * SafFileUtils.isRecentWithin. The path is returned only when it is a viewable image type. An
     * empty string covers a failed open, an unparseable entry, a non-image result and any
     * exception.
     */
    public static String resolvePagePath(final AppCompatActivity activity2, String path) {
        try {
            String resolvedPath = "";
            BookItem bookItem = FileOps.getProgressDialog().getActiveBook(activity2);
            if (bookItem != null && bookItem.getRenderer() != null) {
                resolvedPath = EpubLoader.cachePathForBook(activity2, bookItem, path, BookItem.getPathWithSeparator(activity2, bookItem, "/", false), true);
            }
            if (SafFileUtils.isRecentWithin(activity2, resolvedPath, 0L)) return resolvedPath;
            if (!FileOps.getProgressDialog().openPath(activity2, path,  -1)) return "";
            String recentPath = FileOps.getProgressDialog().getLastEntry(activity2);
            BookEntry entry = BookEntry.parse(recentPath);
            if (entry != null) {
                if (!SafFileUtils.isRecentWithin(activity2, StoragePaths.resolveAbsolute(activity2, entry.getPath()), 0L)) {
                    recentPath = FileOps.getProgressDialog().getFirstEntry(activity2);
                }
            }
            entry = BookEntry.parse(recentPath);
            if (entry == null) return "";
            recentPath = entry.getPath();
            FileType fileType = FileType.typeOfViewable(recentPath);
            return FileType.isImageTypeOpt(fileType, true) ? recentPath : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Always passes appendPath true, so entryNames is dropped and the page list comes from the
     * opened source.
     */
    public boolean reloadPage(final AppCompatActivity activity2, List fileList, BookEntry targetEntry, String fullPath, int page, int zoomLevel) {
        return loadPageList(true, activity2, fileList, targetEntry, fullPath, page,zoomLevel);
    }

    /**
     * Returns false on a null list or target, an unparseable or empty path, a failed open or any
     * exception. fileList and targetEntry are cleared first, so they are empty after an early
     * failure. With page -1 and the open-from-start setting on, the entry is reparsed from its
     * plain path and page becomes 0. A zoomLevel of 0 or more replaces the stored offset.
     */
    public boolean loadPageList(boolean appendPath, final AppCompatActivity activity2, List fileList, BookEntry targetEntry, String fullPath, int page,int zoomLevel) {
        loading = false;
        MyApp.settings.setLoadState(1);
        if (null == fileList) return false;
        if (null == targetEntry) return false;
        fileList.clear();
        targetEntry.clear();
        // This local shadows the field. It keeps the offset from before the call and goes into the
        // history entry's rotation unless it is replaced by offset further down.
        int pageOffset = this.pageOffset;
        BookEntry bookEntry = BookEntry.parse(StoragePaths.resolveAbsolute(activity2, fullPath));
        if (null == bookEntry) return false;
        if (bookEntry.getSegmentCount() <= 0) return false;
        String lastName = bookEntry.getLastName(false);
        FileType fileType = FileType.typeOfViewable(lastName);
        // Only an image name is kept for the name search later; an empty name skips that search.
        if (!FileType.isImageTypeOpt(fileType, true)) {
            lastName = "";
        }
        String scanLastName = lastName;
        if (page == -1) {
            if (MyApp.settings.isOpenFromStart()) {
                bookEntry = BookEntry.parse(bookEntry.getPath());
                if (null == bookEntry) return false;
                if (bookEntry.getSegmentCount() <= 0) return false;
                page = 0;
            }
        }
        String str = bookEntry.getFirstSegment();
        if (ViewUtils.nullToEmpty(str).isEmpty()) {
            FileOps.getCacheManager().setStatus(-3);
            MyApp.settings.showMessage(activity2, AppMessage.MSG_ERROR);
            return false;
        }
        this.lastPosition = page;
        if (zoomLevel >= 0) this.pageOffset = zoomLevel;
        BookEntry entry = BookEntry.parse(getCurrentPath());
        // A different book path resets the offset, even one just set from zoomLevel. A different
        // segment list also clears both image slots. Both comparisons ignore case.
        if (null == entry || !bookEntry.getPath().equalsIgnoreCase(entry.getPath())) {
            this.pageOffset = 0;
            onPageChanged();
        }
        if (null == entry || !bookEntry.getSegments().toString().equalsIgnoreCase(entry.getSegments().toString())) {
            primarySlot.clearPath();
            secondarySlot.clearPath();
            MyApp.settings.setLoadState(1);
            onPageChanged();
        }
        str = bookEntry.getFirstSegment();
        if (null == str) return false;
        if (str.isEmpty()) return false;

        // Snapshot of the offset after those resets, put back once the open finishes.
        int offset = this.pageOffset;
        try {
            FileOps.getCacheManager().setStatus(-5);
            pageTotal = 0;
            pageIndex = 0;
            setCurrentEntry("");
            secondarySlot.clearPath();
            final BookEntry entryCopy = bookEntry;
            // The recent-file update is handed to settings.runAsync; the final copy is what the
            // lambda may capture.
            MyApp.settings.runAsync(() -> applyRecentEntry(entryCopy, activity2));
            if (entry != null) {
                if (entry.getPath(true).equalsIgnoreCase(bookEntry.getPath(true))) {
                    fileType = FileType.typeOfViewable(bookEntry.getPath(true));
                    // For ZIP and PDF on the same path, the page stored in the entry takes the
                    // place of the argument.
                    if (fileType == FileType.ZIP || fileType == FileType.PDF) page = bookEntry.getPageFloor();
                }
            }
            // The dialog flags are forced quiet for openImage and put back on success, on failure
            // and on exception, so a failed load does not leave the dialog silent.
            boolean t = FileOps.getProgressDialog().silentOpen;
            boolean u = FileOps.getProgressDialog().showDialog;
            try {
                String cachePath = fullPath;
                FileOps.getProgressDialog().silentOpen = true;
                FileOps.getProgressDialog().showDialog = false;
                if (!openImage(activity2, cachePath, page, false, false)) {
                    FileOps.getProgressDialog().silentOpen = t;
                    FileOps.getProgressDialog().showDialog = u;
                    return false;
                }
                FileOps.getProgressDialog().silentOpen = t;
                FileOps.getProgressDialog().showDialog = u;
            } catch (Throwable th) {
                FileOps.getProgressDialog().silentOpen = t;
                FileOps.getProgressDialog().showDialog = u;
                throw th;
            }
            // The entry is rebuilt from what openImage made current, and its page floor is the
            // page from here on.
            bookEntry.reparse(getCurrentEntry());
            setCurrentEntry(bookEntry.toString());
            page = bookEntry.getPageFloor();
            this.lastPosition = page;
            String str2 = getOtherPath();
            String cachePath2 = FileOps.getProgressDialog().getArchivePath(activity2);
            if (!cachePath2.isEmpty()) {
                BookItem bookItem = FileOps.getProgressDialog().getActiveBook(activity2);
                if (bookItem != null && bookItem.getRenderer() != null) {
                    BookItem.getPathWithSeparator(activity2, bookItem, "/", false);
                }
            }
            if (appendPath) this.entryNames = null;
            if (null != this.entryNames) {
                // Clamps to the name list: with 5 names, page 9 becomes 4 and -2 becomes 0. An
                // empty list gives -1 and then 0, and the range check below skips the path build.
                if (page >= this.entryNames.size()) page = this.entryNames.size() - 1;
                if (page < 0) page = 0;
                if (page >= 0 && page < this.entryNames.size()) {
                    cachePath2 = FileOps.getProgressDialog().getBookPath(activity2, FileOps.getProgressDialog().getOpenedBook(), "/", false) + "/" + (String) this.entryNames.get(page);
                    // Two passes collapse runs of up to four slashes: a////b becomes a//b, then
                    // a/b.
                    cachePath2 = cachePath2.replace("//", "/").replace("//", "/");
                    str2 = CachePaths.getCachePathFor(activity2, cachePath2);
                }
            }
            if (null != this.entryNames) {
                this.pageIndex = page;
                this.pageTotal = this.entryNames.size();
            } else {
                // Without entry names, a negative page is taken from the source's own index, and
                // its child count is the total.
                if(page < 0)page = FileOps.getProgressDialog().getPageIndex();
                this.pageIndex = page;
                this.pageTotal = FileOps.getProgressDialog().getChildCount();
            }
            this.lastPosition = page;
            this.pageOffset = offset;
            if(zoomLevel > -999)pageOffset = offset;
            primarySlot.setPath(str2);
            fileList.clear();
            FileType fileType2 = FileOps.getProgressDialog().resolveFileType(true);
            // EPUB and TEXT skip the listing, so fileList stays empty and pageTotal keeps the
            // count set above.
            if (fileType2 != FileType.EPUB && fileType2 != FileType.TEXT) {
                String fileType3 = AppPaths.getImageAndDocumentExtensions(false, false, true);
                PageViewMode viewerOpt = MyApp.settings.getViewerOptions(activity2, bookEntry.toString()).getListMode();
                List allImages = FileOps.getProgressDialog().listFiles(activity2, fileType3, true);
                this.loading = false;
                // In webtoon list mode both name sources are sorted the same way, except for PDF.
                if (fileType2 != FileType.PDF && viewerOpt.isWebToon()) {
                    if (null != this.entryNames) ItemViewHelper.sortHistoryList(this.entryNames, true);
                    ItemViewHelper.sortHistoryList(allImages, true);
                }
                // An empty or missing listing falls back to entryNames, which may itself be null
                // and leave the list empty.
                if (null == allImages || allImages.isEmpty()) {
                    allImages = this.entryNames;
                }
                final BookItem startItem = FileOps.getProgressDialog().getOpenedBook();
                if (null != allImages) {
                    for (Object item : allImages) {
                        String entry2 = (String) item;
                        // Each name is wrapped with 0 and an empty string, and pageTotal becomes
                        // the number of wrapped names.
                        ThumbnailUtil.AnalysisResult result = new ThumbnailUtil.AnalysisResult(entry2, 0, "");
                        fileList.add(result);
                    }
                }
                this.pageTotal = fileList.size();
                // Sets the opened book back to the one read before the listing loop.
                FileOps.getProgressDialog().setOpenedBook(startItem);
                try {
                    FileType fileType4 = FileType.typeOfViewable(FileOps.getProgressDialog().getOpenedEntry().getPath());
                    // Finds the page in the new list. An image entry matches on its first segment,
                    // ignoring case; otherwise the first name that contains the saved image name
                    // is used. No match leaves page unchanged, and errors here are ignored so the
                    // load still succeeds.
                    if (FileType.isImageTypeOpt(fileType4, true)) {
                        BookEntry tempEntry = new BookEntry();
                        String imgIndex3 = bookEntry.getFirstSegment();
                        for (int i = 0; i < fileList.size(); i++) {
                            tempEntry.reparse(((ThumbnailUtil.AnalysisResult) fileList.get(i)).name);
                            if (imgIndex3.equalsIgnoreCase(tempEntry.getFirstSegment())) {
                                page = i;
                                this.lastPosition = page;
                                this.pageIndex = page;
                                break;
                            }
                        }
                    } else if (!scanLastName.isEmpty()) {
                        int imgIndex1 = -1;
                        for (int imgIndex4 = 0; imgIndex4 < fileList.size(); imgIndex4++) {
                            if (((ThumbnailUtil.AnalysisResult) fileList.get(imgIndex4)).name.contains(scanLastName)) {
                                imgIndex1 = imgIndex4;
                                break;
                            }
                        }
                        if (imgIndex1 >= 0) {
                            page = imgIndex1;
                            this.lastPosition = page;
                        }
                    }
                } catch (Exception e3) {
                }
            }
            FileOps.getCacheManager().setStatus(0);
            BookEntry current = FileOps.getProgressDialog().getEntry(activity2);
            if (current != null) {
                if (!current.isEmpty2()) {
                    targetEntry.copyFrom(current);
                    // History is saved with the list page and count and the local offset as
                    // rotation. When cacheEntries succeeds, the current entry then takes the
                    // folder position and count instead.
                    targetEntry.setPageFloor(page).setCompressedSize(this.pageTotal).setRotation(pageOffset).setStartTime(System.currentTimeMillis());
                    MyApp.settings.saveHistory(activity2, targetEntry);
                    if (cacheEntries(activity2)) targetEntry.setPageFloor(getResolvedIndex(activity2)).setCompressedSize(getResolvedTotal(activity2));
                    setCurrentEntry(targetEntry.toString());
                    setCurrentPath(getCurrentEntry());
                }
            }
            MyApp.settings.lastEntry = BookEntry.parse(getCurrentEntry());
            MyApp.settings.lastViewedEntry = BookEntry.parse(getCurrentEntry());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public String getCurrentPath() {
        return this.currentPath2;
    }

    public String getPrimaryPath() {
        return primarySlot.getPath();
    }

    /**
     * Each call reruns cacheEntries, which lists the folder again only when the current image
     * changed; on failure pageIndex is returned.
     */
    public int getResolvedIndex(final AppCompatActivity activity2) {
        return cacheEntries(activity2) ? cachedIndex : getPageIndex();
    }

    /**
     * Works on the field fileList, not on a caller's list. It returns true only when the current
     * entry's first segment is an image other than PDF or TIFF and is found in its folder listing.
     * Example: an entry at /a/b/3.jpg whose filtered folder listing has 10 files, with it at index
     * 2, caches index 2, total 10 and path /a/b/3.jpg. A repeat call for the same image skips the
     * listing and only refreshes the total.
     */
    protected boolean cacheEntries(final AppCompatActivity activity2) {
        try{
            try {
                BookEntry bookEntry = BookEntry.parse(getCurrentEntry());
                if (null == bookEntry) {
                    cachedIndex = getPageIndex();
                    cachedTotal = getTotalCount();
                    cachedPath = "";
                    fileList.clear();
                    return false;
                }
                String firstSegment = StoragePaths.stripRootAlias(activity2, bookEntry.getFirstSegment());
                String parent = ViewUtils.getParentPath(firstSegment);
                // A non-image entry returns false without touching the cache, so the previous
                // values stay.
                if (!ViewUtils.hasExtension(firstSegment, AppPaths.getImageExtensionsNoPdfTiff())) return false;
                if (cachedPath.isEmpty() || !cachedPath.equals(firstSegment)) {
                    fileList.clear();
                    List programArguments = MyApp.settings.listFolder(activity2, parent, false);
                    if (null == programArguments) {
                        cachedIndex = getPageIndex();
                        cachedTotal = getTotalCount();
                        cachedPath = "";
                        fileList.clear();
                        return false;
                    } else if (programArguments.isEmpty()) {
                        cachedIndex = getPageIndex();
                        cachedTotal = getTotalCount();
                        cachedPath = "";
                        fileList.clear();
                        return false;
                    }
                    fileList.addAll(programArguments);
                    FileOps.filterRootList(fileList, FileOps.EntryKind.FILE);
                    // Tries the alias-stripped path first, then the absolute form of the raw
                    // segment.
                    int imgIndex4 = ViewUtils.indexOfPath(fileList, firstSegment, true, true);
                    if (imgIndex4 < 0) {
                        String resolvedFirst = StoragePaths.resolveAbsolute(activity2, bookEntry.getFirstSegment());
                        imgIndex4 = ViewUtils.indexOfPath(fileList, resolvedFirst, true, true);
                    }
                    // When the image is not found, the listing stays filled but cachedPath is not
                    // set, so the next call lists the folder again.
                    if (imgIndex4 < 0) return false;
                    cachedIndex = imgIndex4;
                    cachedPath = firstSegment;
                    cachedTotal = fileList.size();
                    return true;
                }
                cachedTotal = fileList.size();
                return true;
            } catch (Throwable th) {
                boolean z2 = false;
                cachedIndex = getPageIndex();
                cachedTotal = getTotalCount();
                cachedPath = "";
                fileList.clear();
                // Errors are rethrown after the cache reset; any other throwable gives false.
                if (th instanceof Error) throw (Error) th;
                return z2;
            }
        } catch (Exception exc) {
            return false;
        }
    }

    public int getResolvedTotal(final AppCompatActivity activity2) {
        return cacheEntries(activity2) ? cachedTotal : getTotalCount();
    }

    /**
     * Entry names, when set, take precedence over the opened source's child count.
     */
    public int getTotalCount() {
        return null != this.entryNames ? this.entryNames.size() : FileOps.getProgressDialog().getChildCount();
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public void setCurrentPath(String str) {
        this.currentPath2 = str;
    }

    public void setEntryNames(List list) {
        this.entryNames = list;
    }

    /**
     * Empty hooks here. loadPageList calls onPageChanged when the path or the segments change, and
     * finalize calls onDispose.
     */
    public void onPageChanged()
    {

    }
    public void onDispose()
    {

    }
    
    @Override
    protected void finalize() {
        onDispose();
    }

    /**
     * Adds the entry's hash path to the recent files; failures are ignored and do not affect the
     * load result.
     */
    private static void applyRecentEntry(BookEntry entry, AppCompatActivity activity2) {
        if (entry == null) return;
        try {
            MyApp.settings.addRecentFile(activity2, entry.getHashPath());
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Names the image viewer calls these members by.

    /** The page chosen in the list; -1 while none is. */
    public int selectedIndex = -1;

    public boolean loadPages(final AppCompatActivity activity2, List fileList, BookEntry targetEntry, String fullPath, int page, int zoomLevel) {
        return reloadPage(activity2, fileList, targetEntry, fullPath, page, zoomLevel);
    }

    public boolean loadPagesFrom(boolean appendPath, final AppCompatActivity activity2, List fileList, BookEntry targetEntry, String fullPath, int page, int zoomLevel) {
        return loadPageList(appendPath, activity2, fileList, targetEntry, fullPath, page, zoomLevel);
    }

    /** The entry names the next load uses instead of listing the opened source. */
    public void setFileList(List list) {
        setEntryNames(list);
    }

    /** The listing of the folder that holds the current image entry. */
    public List getPageSource() {
        return fileList;
    }

    /**
     * The folder whose images are listed for a path: the folder itself, or the folder that holds
     * an image file; for an archive, the archive.
     */
    public static String getFolderPath(final AppCompatActivity activity2, String path) {
        // The path is made absolute before parsing. An unparseable path or a missing first segment
        // gives an empty string.
        BookEntry entry = BookEntry.parse(StoragePaths.resolveAbsolute(activity2, path));
        if (entry == null) return "";
        String first = entry.getFirstSegment();
        if (first == null) return "";
        return ViewUtils.hasExtension(first, AppPaths.getImageExtensionsNoPdfTiff()) ? ViewUtils.getParentPath(first) : first;
    }

    /** The page the webtoon list scrolls to once it is filled; -1 for none. */
    public int toonPage = -1;
}
