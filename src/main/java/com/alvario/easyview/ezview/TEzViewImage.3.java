package com.alvario.easyview.ezview;

import app.reader.options.BackColorMode;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.TouchMode;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.book.BookItem;
import decode.AutoCropMode;
import app.decode.BitmapLoader;
import decode.BitmapUtil;
import app.image.AutoCropper;
import remote.PathUtils;
import app.remote.ScrollAxis;
import app.remote.StoragePaths;
import app.download.BackgroundTask;
import viewer.FileNavigator;
import viewer.Notifier;
import app.settings3.AppMessage;
import app.settings3.FileNext;
import settings.MessageKind;

import com.alvario.easyview.imageview.BaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TEzViewImage extends ReaderView {
    public static class ImageRequest {
        public float scale = 1.0f;
        public int rotation = 0;
        public PointF anchor;
        private String path = "";
        public ScrollAxis mode = ScrollAxis.NONE;

        static String pathOf(ImageRequest request) {
            return request.path;
        }

        public String getPath() {
            return this.path;
        }

        public boolean hasPath() {
            return (this.path == null || this.path.isEmpty()) ? false : true;
        }

        public void setPath(String newPath) {
            this.path = newPath;
            setMode(ScrollAxis.NONE);
        }

        public ScrollAxis getMode() {
            return this.mode;
        }

        public void setMode(ScrollAxis newMode) {
            this.mode = newMode;
        }

        public void clearPath() {
            this.path = "";
        }
    }

    private final BackgroundTask[] altThreadSlots;
    public int pageIndex2;
    private GestureHandler gestureHandler;
    private GestureDetector gestureDetector;
    private float targetWidth;
    private float targetHeight;
    private List cachedPages;
    private volatile int currentPage;
    private int direction;
    private volatile int pageCount;
    private PageViewMode pageViewMode;
    private final BackgroundTask[] threads;
    private final int instanceId;

    // Scales the page into the left or right half of the target bitmap and draws it there.
    private boolean drawHalfPage(Bitmap target, Bitmap page, boolean rightHalf) {
        try {
            beforeDraw();
            int width = target.getWidth();
            int height = target.getHeight();
            Rect rect;
            if (rightHalf) {
                rect = new Rect(width / 2, 0, width, height);
            } else {
                rect = new Rect(0, 0, width / 2, height);
            }
            if (page == null) {
                return false;
            }
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();
            float halfWidth = width / 2.0F;
            // A zero or negative source size is treated as 1 so the scale division never divides
            // by zero.
            float srcWidth = pageWidth <= 0 ? 1 : pageWidth;
            float scale = halfWidth / srcWidth;
            float fullHeight = height;
            float srcHeight = pageHeight <= 0 ? 1 : pageHeight;
            float scaleY = fullHeight / srcHeight;
            // Takes the smaller of the two scales so the page fits the half without distortion;
            // for example a 1000x1500 page in a 540x1920 half gives 0.54 by width and 1.28 by
            // height, so 0.54 is used.
            if (scale > scaleY) {
                scale = scaleY;
            }
            int newWidth = (int) (srcWidth * scale);
            int newHeight = (int) (scale * srcHeight);
            // Stretch mode ignores aspect ratio and fills the whole half.
            if (isFitStretch()) {
                newWidth = width / 2;
                newHeight = height;
            }
            Bitmap scaled = BitmapUtil.resize(page, newWidth, newHeight);
            if (scaled == null) {
                return false;
            }
            if (getAutoCrop() != AutoCropMode.NONE) {
                Bitmap cropped = new AutoCropper(getAutoCrop(), MyApp.app.getAutoCropOption()).crop(getContext(), null, scaled);
                if (cropped != null) {
                    // A crop that leaves the size unchanged skips the rescale and is used as is.
                    if (scaled.getWidth() != cropped.getWidth() || scaled.getHeight() != cropped.getHeight()) {
                        int croppedWidth = cropped.getWidth();
                        int croppedHeight = cropped.getHeight();
                        float cropSrcWidth = croppedWidth <= 0 ? 1 : croppedWidth;
                        float cropScale = halfWidth / cropSrcWidth;
                        float cropSrcHeight = croppedHeight <= 0 ? 1 : croppedHeight;
                        float cropScaleY = fullHeight / cropSrcHeight;
                        if (cropScale > cropScaleY) {
                            cropScale = cropScaleY;
                        }
                        int cropWidth = (int) (cropSrcWidth * cropScale);
                        int cropHeight = (int) (cropScale * cropSrcHeight);
                        if (isFitStretch()) {
                            cropWidth = width / 2;
                        } else {
                            // Outside stretch mode the crop height is written back into height, so
                            // the resize below uses the fitted crop height; height is not read
                            // again for the target rectangle, which was built earlier.
                            height = cropHeight;
                        }
                        cropped = BitmapUtil.resize(cropped, cropWidth, height);
                    }
                    if (cropped != null) {
                        scaled = cropped;
                    }
                }
            }
            // Background color is sampled only from the left half, or also from the right half
            // when the cover page is shown single.
            if (isCoverPageSingle() && rightHalf || !rightHalf) {
                String color = detectBackColor(scaled, getBackColorMode() == BackColorMode.AUTO_2);
                if (color != null && !color.isEmpty() && !color.equals(backColor)) {
                    setBackColor(color, false);
                }
            }
            // Centers the scaled page inside its half; for example a 300 wide page in a 540 wide
            // half starts 120 pixels in.
            float centerLeft = rect.left + (rect.width() - scaled.getWidth()) / 2.0F;
            float top = rect.top + (rect.height() - scaled.getHeight()) / 2.0F;
            // Outside two-page mode the halves are pushed together toward the middle.
            float left = !getTwoPageMode() ? !rightHalf ? rect.left + rect.width() - scaled.getWidth() : rect.left : centerLeft;
            Canvas canvas = new Canvas(target);
            canvas.save();
            canvas.clipRect(rect);
            // Clearing only inside the clip wipes the old content of this half while leaving the
            // other half untouched.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(scaled, left, top, getPaint());
            canvas.restore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getPagePath(int page) {
        String source = getPageSource(page);
        BookEntry entry = BookEntry.parse(source);
        if (entry == null) {
            return source;
        }
        return entry.getFirstSegment();
    }

    private void stopAnimation(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        try {
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
        } catch (Exception e) {}
    }

    // Finds the next or previous image in the cached list, else the next or previous file in the navigator.
    private BookEntry findAdjacentEntry(Context context, boolean next) {
        try {
            String fileName = getFileName();
            if (fileName.isEmpty()) {
                return null;
            }
            BookEntry entry = BookEntry.parse(fileName);
            if (entry == null) {
                return null;
            }
            // startIndex keeps the index before any step, so the cover page rule can test where
            // the move began.
            int startIndex = pageIndex2;
            List list = cachedPages;
            if (list != null && list.size() > 1) {
                boolean isFolder = isFolderSource(entry.getFirstSegment());
                if (next) {
                    if (pageIndex2 < cachedPages.size() - 1) {
                        entry.setPage(++pageIndex2);
                        if (isFolder) {
                            int index = pageIndex2;
                            if (index >= 0) {
                                entry.setInnerName((String) cachedPages.get(index));
                            }
                        }
                        // In two-page mode a second step is taken so the move covers a full
                        // spread; the cover page rule leaves the first step alone when starting
                        // from page 0.
                        if (getOption().pageMode != PageViewMode.TWO_PAGE || isCoverPageSingle() && startIndex < 1) {
                            return entry;
                        }
                        if (++pageIndex2 < 0) {
                            pageIndex2 = 0;
                        }
                        // If the second step runs past the last image, pageIndex2 stays advanced
                        // and the search falls through to the next file.
                        if (pageIndex2 <= cachedPages.size() - 1) {
                            entry.setPage(pageIndex2);
                            if (isFolder) {
                                int index = pageIndex2;
                                if (index >= 0) {
                                    entry.setInnerName((String) cachedPages.get(index));
                                }
                            }
                            return entry;
                        }
                    }
                } else {
                    int index = pageIndex2;
                    if (index > 0) {
                        entry.setPage(pageIndex2 = index - 1);
                        if (isFolder) {
                            int prevIndex = pageIndex2;
                            if (prevIndex >= 0) {
                                entry.setInnerName((String) cachedPages.get(prevIndex));
                            }
                        }
                        if (getOption().pageMode != PageViewMode.TWO_PAGE || isCoverPageSingle() && startIndex < 1) {
                            return entry;
                        }
                        if (--pageIndex2 < 0) {
                            pageIndex2 = 0;
                        }
                        // Clamps the second backward step into the list bounds before using it as
                        // an index.
                        if (pageIndex2 >= cachedPages.size() - 1) {
                            pageIndex2 = cachedPages.size() - 1;
                        }
                        int prevIndex = pageIndex2;
                        if (prevIndex >= 0) {
                            if (isFolder) {
                                entry.setInnerName((String) cachedPages.get(prevIndex));
                            }
                            entry.setPage(pageIndex2);
                            return entry;
                        }
                    }
                }
            }
            BookItem current = FileNavigator.getInstance().getCurrentItem();
            BookItem target;
            if (current != null) {
                if (next) {
                    target = FileNavigator.getInstance().getNextItem(current);
                } else {
                    target = FileNavigator.getInstance().getPrevItem(current);
                }
            } else {
                target = null;
            }
            if (target == null) {
                return null;
            }
            if (FileNavigator.getInstance().getListener() != null) {
                FileNavigator.getInstance().getListener().setCurrent(target);
            }
            // In two-page mode outside ZIP files the peeked neighbour replaces the target when it
            // lies in another parent folder.
            if (getOption().pageMode == PageViewMode.TWO_PAGE && FileType.fromPath(target.getPath()) != FileType.ZIP) {
                BookItem pair;
                if (next) {
                    pair = FileNavigator.getInstance().peekNextItem();
                } else {
                    pair = FileNavigator.getInstance().peekPrevItem();
                }
                if (pair != null) {
                    if (!pair.getParentPath(getContext(), pair).equals(target.getParentPath(getContext(), target))) {
                        target = pair;
                    }
                    if (FileNavigator.getInstance().getListener() != null) {
                        FileNavigator.getInstance().getListener().setCurrent(target);
                    }
                }
            }
            BookEntry result = FileNavigator.getInstance().toEntry(getContext(), target);
            if (result != null && !result.isInvalid()) {
                // Page -2 and -3 mark an entry opened by moving forward or backward.
                result.setPage(next ? -2 : -3);
                return result;
            }
        } catch (Exception e) {}
        return null;
    }

    private void initGestures() {
        setMinZoom(0.1F);
        setMaxZoom(10.0F);
        setState(BaseView.State.NONE);
        // When touch is disabled no gesture, touch or double-tap listeners are installed.
        if (!touchDisabled) {
            gestureHandler = new GestureHandler();
            gestureDetector = new GestureDetector(getContext(), gestureHandler);
            setOnTouchListener(new TouchHandler());
            setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    TEzViewImage.this.onAfterClose();
                    float currentZoom = TEzViewImage.this.getCurrentZoom();
                    float curZoom = TEzViewImage.this.getCurZoom();
                    // Double taps are handled only at the current zoom level; when the zoom
                    // differs they are passed on.
                    if (currentZoom == curZoom) {
                        if (MyApp.app.getTouchMode() == TouchMode.USER_TOUCH) {
                            // In user touch mode the double tap is consumed unless the single-tap
                            // action is zoom.
                            return TEzViewImage.this.getTapAction(TapType.SINGLE_TAP, event) != PageAction.ZOOM;
                        }
                        if (TEzViewImage.this.handleMenuTap(event)) {
                            return true;
                        }
                        if (TEzViewImage.this.handleLeftTap(event)) {
                            return true;
                        }
                        if (TEzViewImage.this.handleRightTap(event)) {
                            return true;
                        }
                        return TEzViewImage.this.handleOtherTap(event);
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent event) {
                    // Double-tap events are consumed only while at the current zoom level.
                    return TEzViewImage.this.getCurrentZoom() == TEzViewImage.this.getCurZoom();
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Slots 0 and 1 load pages, 2 serves page work and 3 other work.
     */
    private BackgroundTask getThread_Etc() {
        return threads[3];
    }

    private BackgroundTask getThread_Page() {
        return threads[2];
    }

    private BackgroundTask getLoadThread(boolean second) {
        return this.threads[second ? 1 : 0];
    }

    private synchronized void moveToPage(int page, boolean random) {
        try {
            syncState();
            if (!random) {
                random = MyApp.app.isRandomOrder();
            }
            if (getOption().pageMode == PageViewMode.TWO_PAGE) {
                // Rounds down to an even page so a spread always begins on its left page; for
                // example page 5 becomes 4.
                page = page / 2 * 2;
            }
            // Clamping and the no-change return are skipped for a single-page image list or when
            // image page info exists.
            if ((!hasImageList() || pageCount != 1) && getPageInfo_Image() == null) {
                page = adjustPage(page);
                if (page >= pageCount) {
                    page = pageCount - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                // Returning early here avoids reloading a page that is already current.
                if (currentPage == page) {
                    return;
                }
            }
            currentPage = page;
            BookEntry entry = BookEntry.parse(getFileName());
            if (entry == null) {
                return;
            }
            // Uses the cached image list when the page index is inside it and it holds more than
            // one image; random order picks any index in the list.
            if (hasImageList() && currentPage >= 0 && currentPage < cachedPages.size() && cachedPages.size() > 1) {
                if (random) {
                    currentPage = new Random().nextInt(cachedPages.size());
                }
                entry.setPage(currentPage);
                entry.setStartPage(currentPage);
                entry.pageFloor = currentPage;
                setFileName(entry.toString());
            } else {
                String path = StoragePaths.stripRootAlias(getContext(), entry.getFirstSegment());
                String folder = PathUtils.getParent(path);
                if (StoragePaths.isLocalPath(getContext(), path)) {
                    try {
                        if (isFolderSource(path)) {
                            List list = MyApp.app.listFolderFiles(getRootActivity(), folder, false);
                            if (list != null && !list.isEmpty()) {
                                List sorted = new ArrayList<>(list);
                                FileNavigator.sort(sorted, FileNavigator.SortKey.FILE);
                                // Folder files are sorted by file name first so the page index
                                // maps to the same file each time.
                                if (currentPage >= 0 && currentPage < sorted.size()) {
                                    BookEntry pageEntry = new BookEntry((BookEntry) sorted.get(currentPage));
                                    if (ReaderView.isPagedFile(pageEntry.toString())) {
                                        pageEntry.setPage(currentPage);
                                    }
                                    setFileName(pageEntry.toString());
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                String pageFile = getPageFileName(currentPage);
                if (!pageFile.isEmpty()) {
                    BookEntry pageEntry = BookEntry.parse(pageFile);
                    if (pageEntry != null) {
                        if (ReaderView.isPagedFile(pageEntry.toString())) {
                            pageEntry.setPage(currentPage);
                            pageEntry.setDirection(direction);
                        }
                        setFileName(pageEntry.toString());
                        return;
                    }
                }
                // Falls back to the navigator when neither the folder listing nor the page file
                // name resolves the page.
                if (!FileNavigator.getInstance().moveToPage(getContext(), currentPage, random)) {
                    return;
                }
                BookEntry current = FileNavigator.getInstance().getCurrentEntry(getContext());
                if (current == null || current.isInvalid()) {
                    return;
                }
                if (ReaderView.isPagedFile(current.toString())) {
                    current.setPage(currentPage);
                }
                setFileName(current.toString());
            }
        } catch (Exception e) {}
    }

    private BackgroundTask getAltThread(boolean second) {
        return altThreadSlots[second ? 1 : 0];
    }

    private Bitmap loadRequestBitmap(ImageRequest request, boolean preview) {
        // Loads a square bitmap sized to the larger target side, so rotation still has enough
        // pixels.
        float width = targetWidth;
        float height = targetHeight;
        float size = width < height ? height : width;
        Context context = getContext();
        String path = ImageRequest.pathOf(request);
        int loadWidth;
        int loadHeight = loadWidth = (int) size;
        Bitmap bitmap = BitmapLoader.load(context, path, loadWidth, loadHeight, false, 0);
        // A failed load returns a blank 10x10 bitmap instead of null, so callers always receive a
        // bitmap.
        return bitmap == null ? Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888) : bitmap;
    }

    private void showEmptyImage() {
        try {
            MyApp.app.setViewState(1);
            setScaleType(ImageView.ScaleType.CENTER);
            setImageResource(2131231137);
            // Locks the zoom at 1 so the placeholder image cannot be zoomed or moved.
            setZoom(1.0F, 0.5F, 0.5F);
            setMinZoom(1.0F);
            zoomLocked = true;
            setMaxZoom(1.0F);
            refreshView();
        } catch (Exception e) {}
    }

    private void openAdjacentFile(boolean next) {
        try {
            FileNext fileNext = MyApp.app.getFileNext();
            // Returns only when moving is not allowed and no next-file rule is set.
            if (!canMoveFile(next) && fileNext == FileNext.NONE) {
                return;
            }
            boolean confirm = MyApp.app.isConfirmFileNext();
            String fileName = getFileName();
            BookEntry entry = findAdjacentEntry(getContext(), next);
            if (entry != null) {
                // direction records which way the file was entered: 1 backward, 0 forward.
                if (!next) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                List<BookEntry> pageInfo_Image = getPageInfo_Image();
                // -999 is passed as the position when image page info exists, else -1.
                int position = pageInfo_Image != null ? -999 : -1;
                openFileAt(entry.toString(), entry.getPage(), position);
                return;
            }
            MyApp.app.findAdjacentFile(getRootActivity(), next, fileName, MyApp.app.isRandomOrder(), new FileNavigator.FileCallback() {
                @Override
                public void onResult(String path) {
                    try {
                        // An empty path means no adjacent file, so a message for that direction is
                        // shown instead.
                        if (path.isEmpty()) {
                            if (!next) {
                                Notifier.show(TEzViewImage.this.getRootActivity().getApplicationContext(), MessageKind.SYSTEM,
                                        2131821595);
                            } else {
                                Notifier.show(TEzViewImage.this.getRootActivity().getApplicationContext(), MessageKind.SYSTEM,
                                        2131821596);
                            }
                            return;
                        }
                        BookEntry found = BookEntry.parse(path);
                        if (found == null) {
                            return;
                        }
                        int page;
                        if (next) {
                            page = -2;
                        } else {
                            page = -3;
                        }
                        found.setPage(page);
                        // With confirmation on, the choice is posted as a message instead of
                        // opening the file at once.
                        if (confirm) {
                            String[] args = {found.toString()};
                            TEzViewImage.this.postMessage(AppMessage.WM_FILE_OPEN_PREV_NEXT_SELECT, args);
                        } else {
                            TEzViewImage.this.openFileAt(found.toString(), page, -1);
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    private boolean startRequest(ImageRequest request, boolean flag) {
        return loadRequest(request, flag);
    }

    private boolean movePage(boolean next, boolean skipScroll, boolean withEffect) {
        try {
            // Scrolling within the current page takes priority over changing pages, unless
            // skipScroll is set.
            if (!skipScroll && scrollPage(next)) {
                return true;
            }
            if (shouldReopenFile(next)) {
                prepareMove(next);
                openFile(getFileName());
                // Reopening the file returns false because the page is not shown here.
                return false;
            }
            List list = cachedPages;
            // With a cached image list, each move opens the adjacent entry instead of stepping by
            // page number.
            if (list != null && !list.isEmpty()) {
                openAdjacentFile(next);
            } else {
                int step;
                if (getOption().pageMode == PageViewMode.TWO_PAGE) {
                    step = 2;
                } else {
                    step = 1;
                }
                // With a single cover page, the step between page 0 and page 1 is 1 even in
                // two-page mode.
                if (isCoverPageSingle() && (next && getPage() == 0 || !next && getPage() == 1)) {
                    step = 1;
                }
                int target = getPage() - step;
                if (next) {
                    target = getPage() + step;
                }
                // Moving before the first page opens the previous file, and moving past the last
                // page opens the next one.
                if (target < 0) {
                    openAdjacentFile(false);
                } else {
                    if (target < getPageMax()) {
                        prepareMove(next);
                        showPage(next, target, withEffect);
                        return true;
                    }
                    openAdjacentFile(true);
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private void showBitmap(Bitmap bitmap) {
        showImage(bitmap, null);
    }
}
