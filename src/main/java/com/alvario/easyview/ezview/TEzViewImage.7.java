package com.alvario.easyview.ezview;

import app.book.BookItem;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.decode.BitmapConfigHelper;
import app.decode.CacheConfig;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import effect.BackgroundUtil;
import effect.EffectRenderer;
import layout.Orientation;
import app.reader.options.BackColorMode;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.remote.ScrollAxis;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.LogLevel;
import app.settings3.PageFlipStyle;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TEzViewImage extends ReaderView {

    private final BackgroundTask[] pageThreads;
    private volatile int currentPage;
    private volatile int currentPage2;
    private volatile int pageCount;
    private int direction;
    private boolean dragging;
    private boolean zipReverse;
    private boolean loading2;
    private boolean autoFlip;
    private int lastTouchCount;
    private float touchStartX;
    private float scaledHeight;
    private List cachedPages;
    private PageViewMode splitMode;
    private List fileList;
    public boolean cutChanged;
    private final int instanceId;
    private final ImageRequest mainRequest = new ImageRequest();
    private final ImageRequest secondRequest = new ImageRequest();



    /**
     * One page load request: its path, scroll axis, target point, scale and index.
     */
    public static class ImageRequest {

        public ScrollAxis mode = ScrollAxis.NONE;
        public PointF point;
        public float scale = 1.0F;
        public int index = 0;
        private String path = "";


        static String pathOf(ImageRequest req) {
            return req.path;
        }
        public void setMode(ScrollAxis scrollDirection) {
            this.mode = scrollDirection;
        }

        public String getPath() {
            return path;
        }

        /**
         * A new path always resets the scroll mode, so a stale axis is not applied to another
         * image.
         */
        public void setPath(String path) {
            this.path = path;
            setMode(ScrollAxis.NONE);
        }
        public boolean hasPath() { return path != null && !path.isEmpty(); }
        public void clearPath() { path = ""; }



        public ScrollAxis getMode() {
            return mode;
        }
    }

    public int getPageMax()            { return getPageCount(false); }

    public int getPageMax_Func()       { return countPages(false); }

    public int getPageMax_Inner()      { return getPageCount(false); }

    public int getPageMax_Real()       { return getPageCount(true); }

    public int getPage_Func()          { return currentPage; }

    /**
     * An active image page info has its own index, which takes precedence over currentPage.
     */
    public int getPage_Inner() {
        if (getPageInfo_Image() != null) {
            return currentPage2;
        }
        return getPage_Func();
    }

    /**
     * While an animation runs, currentPage may not yet match the displayed file, so the index is
     * looked up from the progress dialog. A missing item gives 0 and any error falls back to
     * currentPage.
     */
    public int getPage_Real() {
        if (getPageInfo_Image() != null)
            return currentPage2;
        if (!isAnimating())
            return getPage_Func();
        try {
            BookItem folder = FileOps.getProgressDialog().getCurrentFolder(getContext());
            BookItem item = FileOps.getProgressDialog().getCurrentItem(getContext());
            if (folder != null && item != null) {
                int num = FileOps.getProgressDialog().indexOf(folder.getChildren(), item.getName());
                return num < 0 ? 0 : num;
            }
        } catch (Exception ex) {}
        return getPage_Func();
    }


    public PageViewMode getSplitMode() {
        // With a page layout the view's own split mode is used. Otherwise the per-file saved
        // option is read.
        return hasPageLayout() ? splitMode : MyApp.instance.getFileViewOption(getContext(), getFileName()).getSplitMode();
    }

    public PageViewMode getSplitMode_Real() {
        return hasPageLayout() ? getUserSplitMode() : getOption().splitModeReal;
    }

    public PageViewMode getUserSplitMode() { return splitMode; }

    public int getSplitPage()          { return direction; }

    public boolean getTwoPageMode()    { return dragging; }

    public ViewDirection getViewDirect() {
        return MyApp.instance.getFileViewOption(getContext(), getFileName()).getViewDirect();
    }




    public boolean getViewEffect_Blur(){ return MyApp.instance.isEffectBlur(); }

    public boolean getViewEffect_BlurMore(){ return MyApp.instance.isEffectBlurMore(); }

    public boolean getViewEffect_Bold(){ return MyApp.instance.isEffectBold(); }

    public boolean getViewEffect_BoldMore(){ return MyApp.instance.isEffectBoldMore(); }

    public boolean getViewEffect_Contrast(){ return MyApp.instance.isEffectContrast(); }

    public boolean getViewEffect_Dark(){ return MyApp.instance.isEffectDark(); }

    public boolean getViewEffect_DarkMore() { return MyApp.instance.isEffectDarkMore(); }

    public boolean getViewEffect_Gamma() { return MyApp.instance.isEffectGamma(); }

    public boolean getViewEffect_Gray() { return MyApp.instance.isEffectGray(); }

    public boolean getViewEffect_Invert() { return MyApp.instance.isEffectInvert(); }

    public boolean getViewEffect_Sepia(){ return MyApp.instance.isEffectSepia(); }

    public boolean getViewEffect_Sharp(){ return MyApp.instance.isEffectSharp(); }

    public boolean getViewEffect_TextArt() { return MyApp.instance.isEffectTextArt(); }

    public boolean getViewEffect_TextArtLow(){ return MyApp.instance.isEffectTextArtLow(); }

    public boolean getViewEffect_TextArtMore(){ return MyApp.instance.isEffectTextArtMore(); }

    public boolean getViewEffect_Toon() { return MyApp.instance.isEffectToon(); }

    public boolean getZipReverse() { return zipReverse; }

    /**
     * Builds fileName + joined entry without extension + ".txt" under the default download folder.
     * A parse failure or any error returns "".
     */
    public String buildTextPath( String fileName, String suffix) {
        try {
            BookEntry entry = BookEntry.parse(suffix);
            if (entry == null) return "";
            String text = entry.join("_");
            int num = text.lastIndexOf(".");
            String str = num > 0 ? (ViewUtils.substring(text, 0, num)) : text;
            String fileName2 = (fileName + String.format(Locale.getDefault(), "%s.txt", new Object[] { str }));
            String paths = StoragePaths.defaultDownloadPath(getContext());
            SafFileUtils.exists2(getContext(), paths);
            return (paths + fileName2);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The path depends on the animation state: during an animation the page is loaded directly,
     * otherwise it is shown. Exceptions are swallowed.
     */
    public void openPage(int newPage, boolean fromZero, boolean immediate) {
        try {
            if (isAnimating())
                loadPageDirect(newPage, fromZero, immediate);
            else
                showPageAt(newPage, fromZero, immediate);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * All four page tasks are cancelled before the base history is cleared. Any exception makes
     * the result false.
     */
    @Override
    public boolean clearHistory() {
        boolean result = false;
        try {
            selectThread(false).cancel();
            selectThread(true).cancel();
            getThread_Page().cancel();
            getThread_Etc().cancel();
            result = super.clearHistory();
        } catch (Exception ex) {}
        return result;
    }

    /**
     * The archive name is the entry joined with "_" minus its last extension, then ".zip". For
     * example, "a_b.cbz" gives fileName + "a_b.zip", or with the flag set at HIGH, fileName +
     * "a_b_lv_high.zip". A name whose only dot is at index 0 keeps its full text.
     */
    public String buildZipPath( String fileName, String suffix, boolean b) {
        try {
            BookEntry entry = BookEntry.parse(suffix);
            if (entry == null) return "";
            String text = entry.join("_");
            int num = text.lastIndexOf(".");
            if (num > 0)
                text = (ViewUtils.substring(text, 0, num));
            String fileName2 = (fileName + text + ".zip");
            String fileName3;
            if (b)
                fileName3 = (fileName + text + "_lv_" + BitmapConfigHelper.getCacheLevel().name().toLowerCase() + ".zip");
            else
                fileName3 = fileName2;
            String paths = StoragePaths.defaultDownloadPath(getContext());
            SafFileUtils.exists2(getContext(), paths);
            return (paths + fileName3);
        } catch (Exception ex) {
            return "";
        }
    }

    public void loadPageDirect(int newPage, boolean fromZero, boolean immediate) { setTiffPage(newPage, fromZero); }

    public void loadPairPage(int num, int num2, boolean fromZero) {
        onScroll2(num, num2, fromZero);
    }

    public boolean isSupportedFile(String s) { return false; }

    @Override
    public void setPage(int newPage, boolean fromZero, boolean transition, boolean animate) {
        try {
            // Pending page and helper tasks are cancelled first so a late result from the old page
            // cannot land on top of the new one.
            clearHistory();
            // Shuffle forces the random choice even when the caller did not ask for it.
            if (!fromZero) {
                fromZero = MyApp.instance.isShuffle();
            }

            if (newPage < 0)
            {
                newPage = 0;
            }

            // In two-page mode pages are aligned to a pair. On the left side 5 becomes 4; on the
            // right side 4 and 5 both become 5, while 0 stays 0 so the first page can stand alone.
            if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {
                if (!isRightPage()) {
                    newPage = newPage / 2 * 2;
                }
                else if (newPage > 0) {
                    newPage = newPage / 2 * 2 + 1;
                }
            }
            // Clamping applies unless this is a single-entry container or an image page info is
            // active. An empty book gives pageCount - 1 = -1, which the next check turns back into
            // 0.
            if (!(hasEntries() && pageCount == 1) && getPageInfo_Image() == null) {

                newPage = mapReversedPage(newPage);

                if (newPage >= pageCount) {
                    newPage = pageCount - 1;
                }

                if (newPage < 0) {
                    newPage = 0;
                }

                // Requesting the page already shown does nothing, so no reopen or history clear
                // follows beyond the one above.
                if (currentPage == newPage) return;
            }

            BookEntry entry = BookEntry.parse(getFileName());
            if (entry == null)
                return;
            // Multi-entry containers are reopened at the chosen entry index, or at a random one
            // when shuffle is on. All three page fields are set so that every reader of the entry
            // sees the same index.
            if (hasEntries() && newPage >= 0 && cachedPages != null
                    && newPage < cachedPages.size() && cachedPages.size() > 1) {
                int num = newPage;
                if (fromZero)
                    num = new Random().nextInt(cachedPages.size());
                entry.setPageFloor(num);
                entry.setPage(num);
                entry.page = num;
                openFileChecked(entry.toString(), num, -1);
                return;
            }
            String text = StoragePaths.stripRootAlias(getContext(), entry.getFirstSegment());
            String parent = ViewUtils.getParentPath(text);
            // On a named storage volume the page index selects a sibling file in the parent
            // folder, counted after filtering to files only. Images and archives open in this
            // view, and anything else goes to the general file-open handler.
            if (StoragePaths.isNamedVolumePath(getContext(), text)) {
                try {
                    if (isFileSupported(text)) {
                        List files = MyApp.instance.listFiles(getRootActivity(), parent, false);
                        if (files != null && !files.isEmpty()) {
                            List sortedFiles = new ArrayList<>(files);
                            FileOps.filterRootList(sortedFiles, FileOps.EntryKind.FILE);
                            if (newPage >= 0 && newPage < sortedFiles.size()) {
                                BookEntry pageEntry = new BookEntry((BookEntry)sortedFiles.get(newPage));
                                if (ReaderView.isImageOrArchive(pageEntry.toString())) {
                                    pageEntry.setPageFloor(newPage);
                                    String[] openArgs = { pageEntry.toString() };
                                    sendRootMessage(AppMessage.CODE_FILE_OPEN_REQ_AUTO, openArgs);
                                }
                                else {
                                    String[] requestArgs = { pageEntry.toString() };
                                    MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);
                                }
                                return;
                            }
                        }
                    }
                }
                catch (Exception ex) {}
            }
            // An empty name means no per-page file, so the code falls through to changePage.
            String fileName = getPageFileName(newPage);
            if (!fileName.isEmpty()) {
                BookEntry fileEntry = BookEntry.parse(fileName);
                if (fileEntry != null) {
                    if (ReaderView.isImageOrArchive(fileEntry.toString())) {
                        fileEntry.setPageFloor(newPage);
                        // The split side is stored in the entry's rating field so the reopened
                        // file starts on the same half.
                        fileEntry.setRating(direction);
                        setFileName(fileEntry.toString());
                        openFileChecked(fileEntry.toString(), newPage, -999);
                    }
                    else {
                        String[] requestArgs = { fileName };
                        MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);
                    }
                    return;
                }
            }

            final int page = newPage;
            final boolean random = fromZero;
            ((Runnable) () -> changePage(page, random)).run();

            return;
        } catch (Exception ex2)
        {
            return;
        }

    }

    public void openAdjacentFile(boolean openNext) {

        boolean autoOpen = MyApp.instance.isPrevNextSelect();

        try {

            String fileName = getFileName();

            MyApp.instance.findAdjacentFile(getRootActivity(), openNext, fileName, MyApp.instance.isShuffle(),
                    new FileOps.ResultListener() {
                        @Override

                        public void onResult(String result) {
                            try {

                                if (result.isEmpty()) {
                                    if (!openNext)
                                    {
                                        MessageDispatcher.showLevelResource(getRootActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821595);
                                    }

                                    else
                                    {
                                        MessageDispatcher.showLevelResource(getRootActivity().getApplicationContext(), LogLevel.SYSTEM, 2131821596);
                                    }
                                    return;
                                }

                                BookEntry entry = BookEntry.parse(result);

                                if (entry == null) return;

                                if (autoOpen)
                                {
                                    String[] strs = { entry.toString() };
                                    sendRootMessage(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, strs);
                                }

                                else
                                {
                                    openImageAt(entry.toString(), -1, -1);
                                }

                            } catch (Exception ex) {

                            }

                        }

                    });
        } catch (Exception ex) {

        }

    }

    @Override

    protected void onSetTiffPage(int newPage, boolean animate) {

        try {

            isAnimating();

            clearHistory();

            if (!animate) {

                animate = MyApp.instance.isShuffle();

            }

            // Same pair alignment as setPage: left side gives the even page, right side gives the
            // odd page except for page 0.
            if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {

                if (!isRightPage()) {

                    newPage = newPage / 2 * 2;

                }

                else if (newPage > 0) {

                    newPage = newPage / 2 * 2 + 1;

                }
            }

            // Pages are clamped against the real count here, not the inner count used by setPage.
            int pageMax_Real = getPageMax_Real();

            if (!(hasEntries() && pageMax_Real == 1)) {

                if (getPageInfo_Image() == null) {

                    newPage = mapReversedPage(newPage);

                    if (newPage >= pageMax_Real) {

                        newPage = pageMax_Real - 1;

                    }
                    if (newPage < 0) {

                        newPage = 0;

                    }

                    // Compared with getPage_Real, which during an animation reads the index from
                    // the progress dialog rather than currentPage.
                    if (getPage_Real() == newPage) return;

                }
            }

            currentPage = newPage;

            BookEntry entry = BookEntry.parse(getFileName());

            if (entry == null) return;

            if (hasEntries() && newPage >= 0 && cachedPages != null
                    && currentPage < cachedPages.size() && cachedPages.size() > 1) {

                if (animate)
                {
                    currentPage = new Random().nextInt(cachedPages.size());
                }

                currentPage = 0;

                entry.setPageFloor(currentPage);
                entry.setPage(currentPage);
                entry.page = currentPage;

                openFileChecked(entry.toString(), currentPage, -1);

            }

            else {

                String text = StoragePaths.stripRootAlias(getContext(), entry.getFirstSegment());
                String parent = ViewUtils.getParentPath(text);

                if (StoragePaths.isNamedVolumePath(getContext(), text)) {
                    try {

                        if (isFileSupported(text)) {

                            List files = MyApp.instance.listFiles(getRootActivity(), parent, false);

                            if (files != null && !files.isEmpty()) {
                                List sortedFiles = new ArrayList<>(files);

                                FileOps.filterRootList(sortedFiles, FileOps.EntryKind.FILE);

                                if (currentPage >= 0 && currentPage < sortedFiles.size()) {

                                    BookEntry pageEntry = new BookEntry((BookEntry)sortedFiles.get(currentPage));

                                    if (ReaderView.isImageOrArchive(pageEntry.toString())) {

                                        pageEntry.setPageFloor(currentPage);

                                        String[] openArgs = { pageEntry.toString() };

                                        this.sendRootMessage(AppMessage.CODE_FILE_OPEN_REQ_AUTO, openArgs);

                                    }

                                    else {

                                        String[] requestArgs = { pageEntry.toString() };

                                        MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);

                                    }
                                    return;

                                }

                            }

                        }

                    } catch (Exception ex) {}
                }

                String fileName = this.getPageFileName(currentPage);

                if (!fileName.isEmpty()) {

                    BookEntry fileEntry = BookEntry.parse(fileName);

                    if (fileEntry != null) {

                        currentPage = 0;
                        int page = currentPage;

                        if (ReaderView.isImageOrArchive(fileEntry.toString())) {

                            fileEntry.setPageFloor(currentPage);
                            fileEntry.setRating(direction);

                            setFileName(fileEntry.toString());

                            this.openFileChecked(fileEntry.toString(), page, -999);

                        }

                        else {

                            String[] requestArgs = { fileEntry.toString() };

                            MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);
                        }


                        return;
                    }
                }


                // The last fallback steps the progress dialog's folder listing and opens whatever
                // entry it now points to. A false return or an empty entry stops here.
                if (!FileOps.getProgressDialog().selectPage(getContext(), currentPage, animate)) return;


                BookEntry currentEntry = FileOps.getProgressDialog().getCurrentEntry(getContext());

                if (currentEntry == null || currentEntry.isEmpty2()) return;

                int page = currentPage;

                if (ReaderView.isImageOrArchive(currentEntry.toString())) {

                    currentEntry.setPageFloor(currentPage);

                    setFileName(currentEntry.toString());

                    this.openFileChecked(currentEntry.toString(), page, -1);
                }

                else {

                    String[] requestArgs = { currentEntry.toString() };

                    MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);
                }

                return;
            }
            return;
        } catch (Exception ex) {}
    }

    public boolean loadPages() {

        // No loading in background-open mode or while suspended.
        if (useBackgroundOpen) return false;

        boolean singlePage = autoFlip;

        if (singlePage) return false;

        boolean result = false;

        // In two-page mode both halves must be loadable. The second request is checked first, and
        // an exception in either counts as false.
        if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {

            boolean secondCheck = false;

            try {

                secondCheck = canLoadRequest(secondRequest, true);

            } catch (Exception exception) {

            }

            boolean firstCheck = false;

            try {

                firstCheck = canLoadRequest(mainRequest, false);

            } catch (Exception ex2) {}

            if (!(firstCheck && secondCheck)) return false;

            return true;

        }

        result = canLoadRequest(mainRequest, false);

        return result;

    }

    public boolean prepareView(boolean animate, boolean center) {

        return movePage(animate, false, center);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // An active transition draws the whole frame. The normal drawing runs only when it has
            // nothing to draw.
            if (!useBackgroundOpen) {
                EffectRenderer renderer = transition;
                if (renderer != null && renderer.draw(canvas))
                    return;
            }
            super.onDraw(canvas);
        } catch(Exception ex) {}
    }

    @Override

    public boolean onGenericMotionEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                // The wheel delta is truncated to an int, so fractional deltas between -1 and 1
                // are consumed without turning a page. A negative value moves in the true
                // direction.
                int scroll = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (scroll != 0)
                    this.navigatePage(scroll < 0.0F);
                return true;
            }
        } catch (Exception exception) {}
        return super.onGenericMotionEvent(event);
    }





    @Override

    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {

        if (LayoutGuard.isLocked()) return;

        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Zero or negative sizes occur during layout passes and must not overwrite the client
        // size.
        if (newWidth <= 0 || newHeight <= 0) return;

        // Same size as before means nothing to rebuild. Returning early here keeps the current
        // bitmaps and avoids a reload.
        if (clientWidth == (float) newWidth && clientHeight == (float) newHeight) return;

        // Old bitmaps were scaled for the previous size and are dropped before the new limits are
        // set.
        recycleBitmap();
        clientWidth = (float) newWidth;
        clientHeight = (float) newHeight;
        this.viewMaxWidth = clientWidth;
        this.viewMaxHeight = clientHeight;

        // Memory budget for one scaled page bitmap, depending on the cache level
        CacheConfig level = BitmapConfigHelper.getCacheLevel();

        long maxNoSwapByteSize = 67108864L;

        if (level == CacheConfig.HIGH) {

            maxNoSwapByteSize = 62914560L;

        } else if (level == CacheConfig.MID || level == CacheConfig.AUTO) {

            maxNoSwapByteSize = 58720256L;

        } else if (level == CacheConfig.LOW) {

            maxNoSwapByteSize = 50331648L;

        } else if (level == CacheConfig.VERY_LOW) {

            maxNoSwapByteSize = 41943040L;

        }

        maxNoSwapByteSize = (long) ((float) maxNoSwapByteSize * 1.5F);
        // These start at the plain view size, so they stay 1x when even the 1x multiple is over
        // budget.
        this.touchStartX = this.viewMaxWidth;
        this.scaledHeight = this.viewMaxHeight;
        float m = 4.0F;

        while (m >= 1.0F) {

            float width = this.viewMaxWidth * m;
            float height = this.viewMaxHeight * m;

            if (width * height * 4.0F <= (float) maxNoSwapByteSize) {

                this.touchStartX = width;
                this.scaledHeight = height;

                break;
            }

            m -= 0.5F;

        }

        // Clamped height: over 1920 is capped at 1920, and under 200 falls back to 1920, so a tiny
        // transient layout never yields a tiny value.
        this.lastTouchCount = newHeight;

        if (newHeight > 1920) {

            this.lastTouchCount = 1920;

        }

        if (this.lastTouchCount < 200) {

            this.lastTouchCount = 1920;

        }

        // In background-open mode the size limits are updated but no pages are loaded from here.
        if (useBackgroundOpen) {

            return;

        }

        // A load already in flight keeps its bitmaps. Otherwise the view is reset and the
        // suspended flag cleared so that loadPages below is not blocked.
        if (!isLoading()) {

            recycleBitmap();

            autoFlip = false;

        }

        loadPages();
    }

    public boolean loadSide(boolean first) {

        // The first side has its own request only in two-page mode and when not suspended.
        // Otherwise only the main side can load.
        if (!autoFlip && first && getOption().splitModeReal == PageViewMode.TWO_PAGE) {

            return canLoadRequest(secondRequest, true);

        }

        if (!first) {

            return canLoadRequest(mainRequest, false);

        }

        return false;

    }

    @Override

    public boolean performClick() {

        try {

            return super.performClick();

        } catch (Exception ex) {}

        return false;

    }

    protected void renderPages(boolean forward, int targetPage, boolean instant) {

        // Both the page index and the split side are saved because renderPage works on the shared
        // fields. Every branch restores them before showPage or loadPage so a failed render leaves
        // the view unchanged.
        int origPage = currentPage;
        int origSplitPage = direction;

        boolean endAction = false;

        boolean needTransition = false;
        PageFlipStyle effectType = PageFlipStyle.NONE;
        PageFlipStyle noEffect = PageFlipStyle.NONE;

        try {

            if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {
                needTransition = true;
            }

            if (!pending && !MyApp.instance.isFlipEffectOff(getContext())) {
                effectType = MyApp.instance.getPageFlipStyle();
            }


            if (!instant) {
                instant = MyApp.instance.isShuffle();
            }


        }

        catch (Exception ex) {

            showPage(targetPage, instant);
            return;
        }

        try {

            // Two-page mode, shuffle, an instant request and a disabled effect all skip the
            // animated flip and jump directly.
            if ((effectType == noEffect) || (instant)
                    || (needTransition)) {

                stopScroll();

                showPage(targetPage, instant);

            }

            else {

                getTurboScroll();

                BackgroundUtil.applyBackColor(this.getBackColor());

                try {

                    // A previous transition is stopped and released before a new one takes over
                    // its field.
                    if (transition != null) {

                        transition.stop();
                        transition.release();

                    }

                } catch (Exception ex23) {}

                Orientation dir = Orientation.HORZ;
                boolean inverted = getViewDirect() == ViewDirection.RIGHT_LEFT;
                boolean directionInversion = isReversedDirection(forward, needTransition, false, dir, inverted);

                int splitCount = MyApp.instance.getSplitPageCount();

                // Without a split mode each page has a single half, whatever the count setting
                // says.
                if (getSplitMode_Real() == PageViewMode.NONE) {

                    splitCount = 1;

                }

                // With split pages, going forward leaves on the second half (side 1) and arrives
                // on the first half (side 0). Going back is the mirror of this.
                if (splitCount > 1) {

                    if (forward) {

                        direction = 1;

                        endAction = true;

                    }

                    else {

                        direction = 0;

                        endAction = false;

                    }

                }

                stopScroll();

                Bitmap firstPage = renderPage(origPage, endAction);

                if (firstPage == null) {

                    currentPage = origPage;
                    direction = origSplitPage;

                    this.showPage(targetPage, instant);

                }

                else {

                    direction = origSplitPage;
                    currentPage = origPage;

                    // The target page is loaded before its second bitmap is rendered, so
                    // renderPage sees the new page.
                    this.loadPage(targetPage, false);

                    if ((splitCount <= 1) || (!endAction)) {

                        endAction = false;

                    }

                    else if (!forward) {

                        endAction = true;
                        direction = 1;

                    }

                    else {

                        endAction = false;
                        direction = 0;

                    }


                    Bitmap secondPage = renderPage(targetPage, endAction);

                    if (secondPage == null) {

                        direction = origSplitPage;
                        currentPage = origPage;

                        this.showPage(targetPage, instant);
                        return;
                    }

                    else {

                        final Bitmap nextPageFinal = secondPage;
                        // The transition receives both bitmaps and calls finishTransition with the
                        // incoming one when it ends.
                        startTransition(effectType, directionInversion, forward, firstPage, nextPageFinal, () -> finishTransition(false, nextPageFinal));
                        postRootMessage(AppMessage.WM_VIEW_CHANGE, 0L);

                    }
                }
                return;
            }
        } catch (Exception ex1) {
            showPage(targetPage, instant);
        }

    }

    public boolean isSplitEnabled() { return MyApp.instance.isSplitEnabled(); }

    public boolean isSuspended() {
        return this.autoFlip;
    }

    public void setBackColor(String s) { setBackColor3(s, true); }

    public void setBackColorMode(BackColorMode mode) {
        getOption().backColorMode = mode;
        this.setBackColor(backColor);
    }


    public void setCutBottom(int n) {

        if (getOption().cut.bottom == n) return;


        // Top and bottom cuts together may not exceed 90. Negative or too-large values are
        // silently ignored. The change is bracketed by incrementCounter and endSuppress so the
        // redraw happens once.
        if (n >= 0) {

            if ((n + getOption().cut.top) <= 90) {

                incrementCounter();
                cutChanged = false;

                getOption().cut.bottom = n;
                endSuppress();

            }
        }

    }

    public void setCutCenter(int n) {

        if (getOption().cut.center == n) return;


        // The center cut is accepted only within 10 to 90 inclusive.
        if (n >= 10) {
            if (n <= 90) {

                incrementCounter();
                cutChanged = false;

                getOption().cut.center = n;

                endSuppress();

            }
        }

    }

    public void setCutLeft(int n) {

        if (getOption().cut.left == n) return;

        // Left and right cuts together may not exceed 90.
        if (n >= 0) {
            if ((n + getOption().cut.right) <= 90) {
                incrementCounter();
                cutChanged = false;

                getOption().cut.left = n;
                endSuppress();

            }
        }

    }

    public void setCutRight(int n) {

        if (getOption().cut.right == n) return;

        if (n >= 0) {
            if ((n + getOption().cut.left) <= 90) {

                incrementCounter();
                cutChanged = false;

                getOption().cut.right = n;
                endSuppress();


            }
        }

    }

    public void setCutTop(int n) {

        if (getOption().cut.top == n) return;

        if (n >= 0) {
            if ((n + getOption().cut.bottom) <= 90) {
                incrementCounter();
                cutChanged = false;

                getOption().cut.top = n;
                endSuppress();

            }
        }

    }

    public void setPageGap(int n) {
        getOption().pageGap = n;
    }

    public void setPageGapType(ImageOption.ScaleUnit gapUnit) {
        getOption().pageGapType = gapUnit;
    }

    /**
     * Both the global setting, which is saved immediately, and the per-view option are updated.
     */
    public void setShuffle(boolean shuffle) {
        MyApp.instance.setShuffle(shuffle);
        MyApp.instance.saveSettings(this.getContext());
        getOption().shuffle = shuffle;
    }

    /**
     * The real split mode follows the chosen mode. When a file is open, the toggle for vertical
     * scrolling tracks whether the new mode is webtoon-style, and a reload is scheduled.
     */
    public void setSplitMode(PageViewMode newMode) {
        getOption().splitMode = newMode;
        getOption().splitModeReal = getOption().splitMode;
        refreshSplitMode();
        ThreadUtils.enable();
        if (getFileName() != null && !getFileName().isEmpty()) {
            ThreadUtils.enabled = getOption().splitModeReal.isWebToon();
            incrementCounter();
            loading2 = true;
            endSuppress();
        }

    }


    public void setStretch(boolean b) {
        incrementCounter();
        getOption().stretch = b;
        endSuppress();

    }

    public void setTwoPageMode(boolean b) {
        incrementCounter();
        dragging = b;
        endSuppress();
    }

    public void setUserSplitMode(boolean b) { splitMode = b ? PageViewMode.TWO_PAGE : PageViewMode.NONE; }

}
