package com.alvario.easyview.ezview;

import app.book.BookController;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.decode.PageMode;
import app.download.BackgroundTask;
import app.image.CropTransform;
import app.prefs.TextBuilder;
import app.reader.options.CommandType;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.remote.ScrollAxis;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.dialog.ExportOptionsDialog;

import html.ControlCodes;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewImage extends ReaderView {

    private final ImageRequest pendingFileData = new ImageRequest();
    private final ImageRequest currentState = new ImageRequest();
    private final PageRequest pendingImage = new PageRequest();
    private final BackgroundTask[] threads;
    private volatile int pageCount;
    public String lastFile;
    public int pageIndex2;
    private List cachedPages;
    private PageViewMode splitMode;
    private boolean fitWidth;
    private boolean animating;
    private int direction;
    private float horzZoomBase;
    private boolean autoFlip;
    private Timer autoScrollTimer;
    private boolean loading2;
    private float scaledHeight2;
    private final int instanceId;
    private final int lastValue;
    private volatile int currentPage;
    private List fileList;
    private boolean zipReverse;

    public static class ImageRequest {
        public PointF anchor;
        public float scale = 1.0f;
        public int rotation = 0;
        public ScrollAxis mode = ScrollAxis.NONE;
        private String path = "";

        static String pathOf(ImageRequest request) {
            return request.path;
        }

        /**
         * A null or empty path both count as no image.
         */
        public boolean hasPath() {
            return path != null && !path.isEmpty();
        }

        public void clearPath() {
            this.path = "";
        }

        public ScrollAxis getMode() {
            return this.mode;
        }

        public String getPath() {
            return this.path;
        }

        public void setMode(ScrollAxis mode) {
            this.mode = mode;
        }

        /**
         * Setting a path also resets the scroll axis, so a new image never inherits the previous
         * image's axis.
         */
        public void setPath(String path) {
            this.path = path;
            setMode(ScrollAxis.NONE);
        }
    }

    /**
     * Opens a book or image source at the given page. Returns false if another load is still
     * running, if the path cannot be parsed, or if any step fails. A writing_direction of 0 or
     * more overrides the current direction.
     */
    public boolean openFile(String path, int position, int writing_direction) {
        int pageIndex;
        if (isLoading()) {
            return false;
        }
        // The error code stays at -5 for every early return; only the later paths set other status
        // values.
        errorCode = -5;
        defaultFileType = FileType.typeOfViewable(path);
        // The direction in force before this call is kept, so a writing_direction of -999 or less
        // can restore it at the end.
        int dir = this.direction;
        this.animating = false;
        this.fileList = null;
        this.lastFile = "";
        this.autoFlip = false;
        this.fitWidth = true;
        MyApp.appController.setUiHeightOverride(1);
        MessageDispatcher.hideProgress();
        BookEntry entry = BookEntry.parse(StoragePaths.resolveAbsolute(getContext(), path));
        if (entry == null || entry.getSegmentCount() <= 0) {
            return false;
        }
        // With saved positions disabled, a request for the saved position (-1) re-parses the bare
        // path without its position data and starts at page 0.
        if (position == -1 && MyApp.appController.isFilePosNoSave()) {
            entry = BookEntry.parse(entry.getPath());
            if (entry == null || entry.getSegmentCount() <= 0) {
                return false;
            }
            position = 0;
        }
        // An entry whose first segment has no volume name cannot be opened: the error status is
        // set, further checks are delayed five seconds, and the view is closed.
        if (ViewUtils.getVolumeName(entry.getFirstSegment()).isEmpty()) {
            actViewImage.lastCheckTime = System.currentTimeMillis() + 5000L;
            FileOps.getCacheManager().setStatus(-3);
            MyApp.appController.handleMessageWithStats(getRootActivity(), AppMessage.MSG_ERROR);
            sendRootMessage(AppMessage.WM_VIEW_CLOSE);
            return false;
        }
        this.pageIndex2 = position;
        if (writing_direction >= 0) {
            this.direction = writing_direction;
        }
        String oldFileName = getFileNameOld();
        if (!oldFileName.isEmpty()) {
            SyncManager.addSelected(getContext(), oldFileName);
            getAppFile().updateFileName(getRootActivity(), oldFileName, path, false);
        }
        BookEntry oldEntry = BookEntry.parse(getFileNameOld());
        // A different book resets direction, zoom and split mode, so settings from the previous
        // book do not carry over.
        if (oldEntry == null || !entry.getPath().equalsIgnoreCase(oldEntry.getPath())) {
            this.direction = 0;
            resetZoomState();
            resetSplitMode();
        }
        // A change in the included part of the entry clears the current and pending image paths as
        // well, so no image from the previous file is shown.
        if (oldEntry == null || !entry.getIncluded().toString().equalsIgnoreCase(oldEntry.getIncluded().toString())) {
            this.currentState.clearPath();
            this.pendingFileData.clearPath();
            MyApp.appController.setUiHeightOverride(1);
            resetZoomState();
            resetSplitMode();
        }
        String chapterName = entry.getFirstSegment();
        if (chapterName == null || chapterName.isEmpty()) {
            return false;
        }
        int nDirection = this.direction;
        // Any exception after this point makes the open fail with false.
        try {
            setWorking(true);
            showCurrentDrawable();
            FileOps.getCacheManager().setStatus(-5);
            this.pageCount = 0;
            this.currentPage = 0;
            clearState();
            setFileName("");
            this.pendingFileData.clearPath();
            if (this.onListener != null) {
                this.onListener.notifyOpen(path);
            }
            ensureAppFile();
            BookEntry entryResolved = entry;
            MyApp.appController.post(() -> shareFile(entryResolved));
            sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
            try {
                // An exception from openAtPage is ignored and opening continues; only an explicit
                // false stops it.
                if (!getAppFile().openAtPage(getRootActivity(), path, position, getOption().pageViewMode == PageViewMode.TWO_PAGE, isRightPage())) {
                    return false;
                }
            } catch (Exception e) {
            }
            if (!DocumentOpener.canOpen(getRootActivity(), path, getFileNameOld())) {
                if (getView() != null) {
                    getView().resetView();
                }
                MyApp.appController.containsEntry(getRootActivity(), getFileNameOld());
            }
            entry.reparse(getAppFile().getBaseName());
            setFileName(entry.toString());
            this.animating = ViewUtils.matchesAny(entry.joinWith(true, true, "/"), AppPaths.getInternalRoot());
            int page = entry.getPageFloor();
            this.pageIndex2 = page;
            String path2 = getAppFile().getFolderPath();
            if (this.cachedPages == null) {
                this.cachedPages = new ArrayList();
            }
            boolean bDir = getAppFile().listEntries(getRootActivity(), path2, cachedPages);
            // An empty listing is treated like no listing, so the page count later comes from the
            // progress dialog defaults.
            if (this.cachedPages.size() <= 0) {
                this.cachedPages = null;
                bDir = false;
            }
            if (this.cachedPages != null) {
                // The saved page is clamped into 0..size-1 so that an out-of-range position from
                // older state cannot index past the list.
                if (page >= this.cachedPages.size()) {
                    page = this.cachedPages.size() - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                if (page >= 0 && page < this.cachedPages.size()) {
                    String dir2 = FileOps.getProgressDialog().resolveRelative(getContext(), FileOps.getProgressDialog().getRootDirectory(), "/", false);
                    // Double slashes are collapsed twice because joining the root, a slash and the
                    // entry can leave runs of three or more.
                    String dir3 = (dir2 + "/" + this.cachedPages.get(page)).replace("//", "/").replace("//", "/");
                    path2 = CachePaths.getCachePathFor(getContext(), dir3);
                }
            }
            FileType oncheckTypeOfName = FileType.typeOfName(path2);
            // A non-directory source that is not an image type is checked with the validator
            // before it is shown as images.
            if (!bDir && !FileType.isImageType(oncheckTypeOfName)) {
                try {
                    sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                } catch (Exception e2) {
                }
                FileValidator validator = new FileValidator(getContext(), path2);
                if (!validator.isValid()) {
                    actViewImage.lastCheckTime = System.currentTimeMillis() + 5000L;
                    FileOps.getCacheManager().setStatus(-3);
                    MyApp.appController.handleMessageWithStats(getRootActivity(), AppMessage.MSG_ERROR);
                    sendRootMessage(AppMessage.WM_VIEW_CLOSE);
                    return false;
                }
                // A validator count above 11 sends the file to the text viewer instead when that
                // is allowed, or reports an error otherwise; this view is closed in both cases.
                if (validator.getCount() > 11) {
                    actViewImage.lastCheckTime = System.currentTimeMillis() + 5000L;
                    if (MyApp.appController.isAllowed()) {
                        MyApp.appController.releaseLock();
                        MyApp.appController.rebuildAll();
                        FileOps.getCacheManager().setStatus(0);
                        MyApp.appController.postToMainHandler(AppMessage.WM_FILE_OPEN_REQ_TEXT.getValue(), 0L, new String[]{entry.toString()});
                    } else {
                        FileOps.getCacheManager().setStatus(-13);
                        MyApp.appController.handleMessageWithStats(getRootActivity(), AppMessage.MSG_ERROR);
                    }
                    sendRootMessage(AppMessage.WM_VIEW_CLOSE);
                    return false;
                }
                if (ViewUtils.matchesAny(path2, ".txt;.ezimg")) {
                    TextBuilder buffer = new TextBuilder();
                    SafFileUtils.readTextIntoBuffer(getContext(), buffer, path2, TextEncoding.ttAuto, 134217728);
                    setImageOnly(true);
                    resetImageCount();
                    // The text is image-only when every non-empty line is an image entry
                    int i = 0;
                    // Carriage returns and line feeds are skipped one at a time, so blank lines
                    // and both line-ending styles count neither for nor against image-only.
                    while (i < buffer.length) {
                        char c = buffer.chars[i];
                        if (c == '\r' || c == '\n') {
                            i++;
                        } else {
                            // The first non-newline character of any line decides the result: one
                            // non-image entry marks the text as not image-only and stops the scan.
                            if (ControlCodes.codeAt(buffer, i) != ControlCodes.IMG) {
                                setImageOnly(false);
                                break;
                            } else {
                                // Advances past the whole image entry in one step, so the inner
                                // characters of an entry are never tested as the start of a line.
                                i += 40;
                                incrementImageCount();
                            }
                        }
                    }
                    // An empty text, or one with only line breaks, finishes the loop with no
                    // entries counted, so it must not stay flagged as image-only.
                    if (getImageCount() == 0) {
                        setImageOnly(false);
                    }
                }
            }
            if (page < 0) {
                page = 0;
            }
            if (this.cachedPages != null) {
                this.currentPage = page;
                this.pageCount = this.cachedPages.size();
                pageIndex = page;
            } else {
                pageIndex = FileOps.getProgressDialog().getDefaultPage();
                this.currentPage = pageIndex;
                this.pageCount = FileOps.getProgressDialog().getDefaultCount();
            }
            this.pageIndex2 = pageIndex;
            // A direction of -999 or less means keep the direction that was in force before the
            // call.
            if (writing_direction <= -999) {
                nDirection = dir;
            }
            this.direction = nDirection;
            this.currentState.setPath(path2);
            this.lastFile = path2;
            FileOps.getCacheManager().setStatus(0);
            setLoading(false);
            BookEntry newInfo = FileOps.getProgressDialog().loadEntry(getContext());
            // The saved entry is refreshed with the page, page count, direction, start time and
            // star flag, then used as the current file name for history.
            if (newInfo != null && !newInfo.isEmpty2()) {
                newInfo.setPageFloor(this.pageIndex2).setCompressedSize(this.pageCount).setRating(this.direction).setStartTime(System.currentTimeMillis()).setStarred(getAppFile().isStarred());
                MyApp.appController.resolveFileName(getRootActivity(), newInfo);
                List<BookEntry> pages = getPageInfo_Image();
                if (pages != null) {
                    newInfo.setPageFloor(getPage()).setCompressedSize(getPageMax());
                }
                setFileName(newInfo.toString());
                setFileNameOld(getFileName());
            }
            MyApp.appController.previousFile = getFileName();
            MyApp.appController.currentFile = getFileName();
            // The listener may handle the open itself; the recent-file list is updated only when
            // it does not.
            if (this.onListener == null || !this.onListener.handleOpen(getFileName(), getCurrentPageIndex())) {
                MyApp.appController.openRecentFile(getContext(), getFileName(), false, true, true, true);
            }
            TabRefreshState.requestHistoryAndFileReload();
            return true;
        } catch (Exception e3) {
            return false;
        }
    }

    @Override
    public void onAutoScrollStop() {
        // Runs only when updates are not suppressed. The loading2 flag is always cleared
        // afterwards, even when an exception is thrown.
        if (this.updateFlag == 0) {
            try {
                if (this.useBackgroundOpen) {
                    if (!this.loading2 && this.currentState != null && !this.currentState.getPath().isEmpty() && SafFileUtils.isRecentWithin(getContext(), this.currentState.getPath(), 0L)) {
                        notifyViewChange();
                    }
                } else {
                    boolean shown;
                    if (!this.loading2 && this.currentState != null && !this.currentState.getPath().isEmpty() && SafFileUtils.isRecentWithin(getContext(), this.currentState.getPath(), 0L)) {
                        shown = refreshCurrentImage();
                    } else {
                        shown = false;
                    }
                    // If the current image could not be refreshed in place, the file is opened
                    // again from its stored name.
                    if (!shown) {
                        openAt(getFileName());
                    }
                }
            } finally {
                this.loading2 = false;
            }
        }
    }

    public void openWithOptions(String filePath, boolean treatAsSingleImage, boolean useImageMode, boolean reuseConverted, boolean useFixedFilename) {
        try {
            if (FeatureAccessChecker.requireStandardOrPro(getRootActivity()) == false)
                return;
            if (treatAsSingleImage) {
                loadSinglePage(filePath, useImageMode, reuseConverted, useFixedFilename);
            } else {
                loadPagesAsync(filePath, useImageMode, reuseConverted, useFixedFilename);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so that two resets cannot re-show the current image at the same time. Refused
     * while a load is running. The image and coordinate arguments are not used.
     */
    public synchronized boolean resetPosition(String image, int x, int y) {
        if (isLoading())
            return false;
        try {
            if (useBackgroundOpen) {
                loadWithLayout(currentState, false);
            } else {
                postShowImage(currentState, false);
            }
            errorCode = 0;
            FileOps.getCacheManager().setStatus(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void loadPagesAsync(String inPath, boolean useImageMode, boolean reuseConverted, boolean useFixedFilename) {
        try {
            BookEntry entry = BookEntry.parse(inPath);
            if (entry == null)
                return;
            BookController bookController = new BookController();
            String prefix = ViewUtils.getStringRes(getContext(), 2131820638) + "_";
            // An image entry is always converted as a single page; other types follow
            // useImageMode.
            boolean singlePage = FileType.typeOfViewable(entry.getDescription()) == FileType.IMAGE ? true : useImageMode;
            int startPage, endPage;
            endPage = getPageMax();
            startPage = getPage();
            // Single-page conversion covers only the current page, [page, page + 1); otherwise
            // conversion runs from page 0 to the page maximum.
            if (singlePage) {
                endPage = startPage + 1;
            } else {
                startPage = 0;
            }
            MyApp.appController.loadingMessage = ViewUtils.getStringRes(getContext(), 2131821529);
            // Copies are captured by the background lambda, which needs effectively final values.
            int stPage, edPage;
            stPage = startPage;
            edPage = endPage;
            new BackgroundTask().execute(() -> convertPages(bookController, useFixedFilename, reuseConverted, prefix, inPath, stPage, edPage));
        } catch (Exception e) { }
    }

    public void openAt(String cacheKey) {
        BookEntry entry = BookEntry.parse(cacheKey);
        if (entry == null)
            return;
        openImageAt(entry.toString(), entry.getPageFloor(), entry.getRotation());
    }

    @Override
    protected boolean handleMessage(Message msg) {
        String filePath = "";
        try {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // A missing "file" key gives an empty path; the position values are read but not
                // used.
                filePath = bundle.getString("file", "");
                bundle.getInt("pos", -1);
                bundle.getInt("split_page", -1);
            }
        } catch (Exception e) {
        }
        try {
            switch (CommandType.fromValue(msg.what)) {
                case CMD_REDRAW:
                    setLoading(false);
                    try {
                        sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception e2) {
                    }
                    onAutoScrollStop();
                    return true;
                case CMD_SHOW_IMAGE_TOON: {
                    if (currentState == null)
                        return true;
                    currentState.setPath(filePath);
                    // An empty path clears the request and nothing is loaded.
                    if (currentState.hasPath() == false)
                        return true;
                    loadImageSource(currentState);
                    return true;
                }
                case CMD_SHOW_IMAGE: {
                    PageRequest request = pendingImage;
                    if (request != null) {
                        try {
                            getThread_Etc().execute(() -> notifyImageShown());
                        } catch (Exception e2) {
                        }
                    }
                    return true;
                }
                case CMD_SHOW_IMAGE_OK: {
                    PageRequest request = pendingImage;
                    if (request != null) {
                        try {
                            loadWithLayout(request.image, request.flag);
                        } catch (Exception e2) {
                        }
                    }
                    return true;
                }
                case CMD_AUTO_SCROLL_STOP:
                    try {
                        if (isAutoScrolling()) {
                            MessageDispatcher.showLevelResource(this.getRootActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821679);
                            stopAutoScroll();
                        }
                    } catch (Exception e3) {
                    }
                    sendRootMessage(AppMessage.WM_AUTO_SCROLL_STOP);
                    return true;
                default:
                    return false;
            }
        } catch (Exception e3) {
            return false;
        }
    }

    public void loadSinglePage(String inPath, boolean useImageMode, boolean reuseConverted, boolean useFixedFilename) {
        try {
            BookEntry entry = BookEntry.parse(inPath);
            if (entry == null)
                return;
            BookController bookController = new BookController();
            String prefix = ViewUtils.getStringRes(getContext(), 2131820638) + "_";
            FileType.typeOfViewable(entry.getDescription());
            MyApp.appController.loadingMessage = ViewUtils.getStringRes(getContext(), 2131821529);
            new BackgroundTask().execute(() -> loadPageAsync(bookController, reuseConverted, prefix, inPath));
        } catch (Exception e) {
        }
    }

    /**
     * Suppression is counted: only the call that brings the counter down to 0 stops auto scroll
     * and redraws. Extra calls pull a negative count back to 0 without redrawing.
     */
    public void endSuppress() {
        try {
            int i = this.updateFlag - 1;
            this.updateFlag = i;
            if (i > 0)
                return;
            if (this.updateFlag < 0) {
                this.updateFlag = 0;
                return;
            }
            stopAutoScrollInternal(false);
            onAutoScrollStop();
        } catch (Exception e) { }
    }

    public void openImageAt(String inPath, int iPage, int writing_direction) {
        try {
            // In background-open mode the file is handed to tryOpenFile and the page and direction
            // arguments are not used.
            if (useBackgroundOpen) {
                tryOpenFile(inPath);
                return;
            }
            BookEntry entry = BookEntry.parse(inPath);
            if (entry == null)
                return;
            FileValidator validator = new FileValidator(getContext(), entry.getFirstSegment());
            // A first segment that the validator rejects is sent to the root activity as an
            // image-open request, carrying the page and, when 0 or more, the direction.
            if (validator.isValid() == false) {
                entry.setPageFloor(iPage);
                if (writing_direction >= 0)
                    entry.setRating(writing_direction);
                String[] args = {entry.toString()};
                sendRootMessage(AppMessage.WM_FILE_OPEN_REQ_IMAGE, args);
                return;
            }
            openFileAt(inPath, iPage, writing_direction);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAfterClose() {
        idleTime = 0L;
        if (autoScrollTimer != null) {
            try {
                // The field is cleared before cancel so that no other caller can cancel the same
                // timer twice.
                Timer timer = autoScrollTimer;
                autoScrollTimer = null;
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }

    public void openFileOrDialog(final String filePath) {
        try {
            BookEntry entry = BookEntry.parse(filePath);
            if (entry == null)
                return;
            FileType fileType = FileType.typeOfName(entry.getDescription());
            // PDF, TIFF and ZIP sources go through the export options; other types open as
            // multi-page image mode with default flags.
            if (fileType == FileType.PDF || fileType == FileType.TIFF || fileType == FileType.ZIP) {
                new ExportOptionsDialog(getRootActivity(), fileType, new ExportOptionsDialog.ExportOptionsCallback() {
                    @Override
                    public void onConfirmed(ExportOptionsDialog dialog, boolean singleImage, boolean allowNavigation,
                                            boolean hideFolderName, boolean separateOutput) {
                        try {
                            openWithOptions(filePath, singleImage, allowNavigation, separateOutput, hideFolderName);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelled(ExportOptionsDialog dialog) {
                    }
                }).dismissDialog();
            } else {
                openWithOptions(filePath, false, true, false, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Blank and extra pages are added only in two-page mode, and never during auto flip.
     */
    public boolean addBlankPage() {
        if (getOption().pageViewMode == PageViewMode.TWO_PAGE) {
            if (autoFlip)
                return false;
            // Marker path standing for an empty page
            pendingFileData.setPath("_$#_blank_#$_");
            canLoadRequest(pendingFileData, true);
            return true;
        }
        return false;
    }

    public boolean addPage(String extra) {
        if (getOption().pageViewMode == PageViewMode.TWO_PAGE) {
            if (autoFlip)
                return false;
            BookEntry entry = BookEntry.parse(extra);
            if (entry == null)
                return false;
            pendingFileData.setPath(entry.getFirstSegment());
            canLoadRequest(pendingFileData, true);
            return true;
        }
        return false;
    }

    /**
     * Returns the image path to open, or an empty string when the input cannot be opened or its
     * result is not an image. The progress message is always closed before returning.
     */
    public String resolveFile(String inPath) {
        String orig;
        autoFlip = false;
        fitWidth = true;
        try {
            if (FileOps.getProgressDialog().isOpenable(getRootActivity(), inPath, -1) == false) {
                return "";
            }
            orig = FileOps.getProgressDialog().getLastPath(getContext());
            BookEntry entry = BookEntry.parse(orig);
            if (entry != null) {
                String path = StoragePaths.resolveAbsolute(getContext(), entry.getPath());
                // A last path that is not recent is replaced by the fallback path.
                if (SafFileUtils.isRecentWithin(getContext(), path, 0L) == false) {
                    orig = FileOps.getProgressDialog().getFallbackPath(getContext());
                }
            }
            entry = BookEntry.parse(orig);
            if (entry == null)
                return "";
            orig = entry.getPath();
            if (isImageChapter() == false && FileType.typeOfViewable(orig) != FileType.IMAGE)
                return "";
            errorCode = 0;
            FileOps.getCacheManager().setStatus(0);
            return orig;
        } finally {
            try {
                sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Scrolls one view's worth along whichever axis can scroll. Returns true only if the position
     * actually changed, and false when an edge was reached so the caller may turn the page.
     */
    public boolean scrollNext(boolean onlyIfCached) {
        try {
            // When page zoom is ignored and the zoom differs from the base, scrolling is refused
            // and the axis is reset so no page turn follows.
            if (MyApp.appController.isPageZoomIgnored()) {
                float fRate = this.getCurrentZoom();
                float zoomScale = this.getCurZoom();
                if (fRate != zoomScale) {
                    this.currentState.setMode(ScrollAxis.NONE);
                    return false;
                }
            }
            // While zoomed in, a successful shift by reading direction takes the place of normal
            // scrolling.
            if (getCurrentZoom() != getCurZoom() && shiftByDirection(onlyIfCached)) {
                return true;
            }
            PointF curPT = getScrollPosition();
            if (curPT == null)
                return false;
            if (canScrollVertically(-1) == true || canScrollVertically(1) == true) {
                this.currentState.setMode(ScrollAxis.VERT);
                // A zero or negative height is replaced by 1 so the division below cannot produce
                // infinity or NaN.
                float scaledHeight = scaledHeight2;
                if (scaledHeight <= 0.0f)
                    scaledHeight = 1;
                // Clamping the view height to at least 1 keeps the scroll step positive.
                if (viewMaxHeight <= 0)
                    viewMaxHeight = 1.0F;
                float tPos = curPT.y;
                // The step is one view height minus 30 pixels, divided by the scaled content
                // height, giving a fraction of the scrollable range. For example, an 1,030 pixel
                // view over 4,000 pixel content moves 1000 / 4000 = 0.25.
                float disp = getPageSpacedSize(viewMaxHeight - 30.f) / scaledHeight;
                if (onlyIfCached == false)
                    tPos -= disp;
                else
                    tPos += disp;
                // The position is a fraction of the range, so it is held within 0..1 before
                // scrolling.
                if (tPos < 0)
                    tPos = 0;
                if (tPos > 1) tPos = 1;
                scrollTo(0, tPos);
                PointF nextPT = getScrollPosition();
                if (nextPT == null)
                    return false;
                // Positions are compared at a resolution of 1/1000 of the scroll range, so a move
                // too small to register counts as reaching the edge and the method falls through
                // to set the page-turn anchor.
                if ((int) (nextPT.y * 1000) != (int) (curPT.y * 1000))
                    return true;
            } else if (canScrollHorizontally(-1) == true || canScrollHorizontally(1) == true) {
                this.currentState.setMode(ScrollAxis.HORZ);
                boolean bLeft = onlyIfCached;
                ViewDirection viewDirection = getOption().viewDirection;
                // In right-to-left reading the same logical direction moves the other way on
                // screen, so the side is flipped.
                if (viewDirection == ViewDirection.RIGHT_LEFT) {
                    bLeft = onlyIfCached == false;
                }
                // In split-scroll crop mode each page holds exactly two halves, so scrolling jumps
                // straight to the far edge instead of stepping by view width.
                if (CropTransform.getCropType() == PageMode.SPLIT_SCROLL) {
                    if (bLeft == true) {
                        if (canScrollHorizontally(1) == false) {
                            return false;
                        }
                        scrollTo(1, 0);
                        return true;
                    } else {
                        if (canScrollHorizontally(-1) == false)
                            return false;
                        scrollTo(0, 0);
                        return true;
                    }
                }
                float horzScale = horzZoomBase;
                // A zero or negative base is replaced by 1 so the horizontal step cannot divide by
                // zero.
                if (horzScale <= 0)
                    horzScale = 1;
                if (viewMaxWidth <= 0)
                    viewMaxWidth = 1.0F;
                float tPos = curPT.x;
                float disp = getPageSpacedSize(viewMaxWidth) / horzScale;
                if (bLeft == false)
                    tPos -= disp;
                else
                    tPos += disp;
                if (tPos < 0) tPos = 0;
                if (tPos > 1) tPos = 1;
                boolean ret = false;
                // The scroll is only attempted when the view reports room in the chosen direction;
                // otherwise the caller is told no scroll happened.
                if (bLeft == false) {
                    ret = canScrollHorizontally(-1);
                } else {
                    ret = canScrollHorizontally(1);
                }
                if (ret == false) {
                    return false;
                }
                scrollTo(tPos, 0);
                PointF nextPT = getScrollPosition();
                if (nextPT == null)
                    return false;
                // Same 1/1000 comparison as the vertical branch: a position that did not change
                // counts as no scroll, so the caller can turn the page.
                if ((int) (nextPT.x * 1000) != (int) (curPT.x * 1000))
                    return true;
            }
            // Reaching the end of a horizontal scroll records which edge the next page should
            // start at: 0 when moving back, 1 when moving forward. Vertical or no scrolling clears
            // the anchor.
            if (this.currentState.getMode() == ScrollAxis.HORZ) {
                if (this.currentState.anchor == null) this.currentState.anchor = new PointF();
                if (onlyIfCached == false)
                    this.currentState.anchor.x = 0;
                else
                    this.currentState.anchor.x = 1;
            } else {
                this.currentState.anchor = null;
            }
        } catch (Exception e) { }
        return false;
    }

    public void onScroll2(int dx, int dy, boolean isUser) {
    }

    static class PageRequest {
        ImageRequest image;
        boolean flag;
    }
}
