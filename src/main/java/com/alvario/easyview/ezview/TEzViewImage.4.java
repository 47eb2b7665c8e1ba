package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import java.util.List;
import java.util.Timer;

import animation.BitmapHoldingDrawable;
import bitmaps.BitmapHolder;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.decode.PageMode;
import app.decode.ThumbnailUtil;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.image.CropTransform;
import app.reader.options.BackColorMode;
import app.reader.options.PageViewMode;
import options.ViewAction;
import options.ViewChangeHandler;
import app.reader.options.ViewDirection;
import app.remote.ArgbColor;
import app.remote.ScrollAxis;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.viewer.FileOps;

public class TEzViewImage extends ReaderView {

    private final ImageRequest currentState = new ImageRequest();
    private final ImageRequest pendingFileData = new ImageRequest();
    private final BackgroundTask[] threads;
    public int viewIndex;
    private GestureDetector gestureDetector;
    private float touchStartX;
    private float horzZoomBase;
    private float scaledHeight2;
    private boolean autoFlip;
    private int mode;
    private boolean fitWidth;
    private volatile int frameSequence;
    private volatile int currentPage2;
    private Bitmap backBitmap;
    private List fileList;
    private PageViewMode splitMode;
    private Timer autoScrollTimer;
    private ViewAction viewAction;
    private final int instanceId;

    public static class ImageRequest {
        public ScrollAxis mode = ScrollAxis.NONE;
        public float scale = 1.0F;
        public PointF anchor;
        public int rotation = 0;
        private String path = "";

        static String pathOf(ImageRequest request) {
            return request.path;
        }

        public boolean hasPath() {
            String value = this.path;
            return value != null && !value.isEmpty();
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

        public void setMode(ScrollAxis modeValue) {
            this.mode = modeValue;
        }

        public void setPath(String pathValue) {
            this.path = pathValue;
            this.setMode(ScrollAxis.NONE);
        }
    }

    /** Shows the page image and fits scale type and zoom to the current page mode. */
    private void displayImage(Bitmap bitmap, Drawable drawable) {
        try {
            try {
                showCurrentDrawable();
                if (bitmap == null && drawable == null) {
                    showDefaultImage();
                    return;
                }
                Bitmap pageBitmap;
                if (drawable != null) {
                    pageBitmap = null;
                    int frameCount = 0;
                    // Each holder type is tried in turn, and a failed cast or accessor is ignored.
                    // The first non-null bitmap wins, and its frame count goes with it.
                    try {
                        if (drawable instanceof BitmapHoldingDrawable) {
                            pageBitmap = ((BitmapHoldingDrawable) drawable).getBitmap();
                            frameCount = ((BitmapHoldingDrawable) drawable).getFrameCount();
                        }
                    } catch (Exception ignore) {}
                    try {
                        if (pageBitmap == null && drawable instanceof BitmapHolder) {
                            pageBitmap = ((BitmapHolder) drawable).getBitmap();
                            frameCount = ((BitmapHolder) drawable).getFrameCount();
                        }
                    } catch (Exception ignore) {}
                    try {
                        if (pageBitmap == null && drawable instanceof BitmapDrawable) {
                            pageBitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                    } catch (Exception ignore) {}
                    // A drawable that yields no bitmap cannot be measured, so the default image is
                    // shown instead.
                    if (pageBitmap == null) {
                        showDefaultImage();
                        return;
                    }
                    // Single-frame drawables turn off auto flip before playback, so a still image
                    // does not keep animating.
                    if (frameCount <= 1) {
                        autoFlip = false;
                        showCurrentDrawable();
                    }
                    playDrawable(drawable);
                } else {
                    pageBitmap = bitmap;
                }
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                PageMode pageMode = CropTransform.getCropType();
                // In background-open mode the paired page is loaded using this page's size. A
                // failure there must not stop this page from showing.
                if (useBackgroundOpen) {
                    try {
                        loadPairPage(pageBitmap.getWidth(), pageBitmap.getHeight(), false);
                    } catch (Exception ignore) {}
                }
                int width = pageBitmap.getWidth();
                int height = pageBitmap.getHeight();
                float currentZoom = getCurrentZoom();
                float targetZoom = 1.0F;
                if (pageMode != PageMode.FIT_WIDTH && pageMode != PageMode.FIT_HEIGHT
                        && pageMode != PageMode.SPLIT_SCROLL) {
                    setScaleType(!useBackgroundOpen && isAppOptionSet() ? ImageView.ScaleType.FIT_XY : scaleType);
                    try {
                        if (drawable != null) {
                            setImageDrawable(drawable);
                        } else {
                            setImageBitmap(pageBitmap);
                        }
                    } catch (Exception ignore) {}
                    imageReady = true;
                    zoomTo(1.0F, 0.5F, 0.5F);
                    setMinZoom(1.0F);
                    if (fitWidth) {
                        setMaxZoom(10.0F);
                    } else {
                        setMaxZoom(10.0F);
                    }
                    // A zoom of 1.05 or less counts as unzoomed, so small gesture noise is not
                    // kept across pages.
                    if (currentZoom > 1.05F && MyApp.app.isKeepZoom()) {
                        zoomTo(currentZoom, 0.5F, 0.5F);
                        recenterZoom();
                    } else {
                        restoreViewState(true);
                    }
                } else {
                    int displayWidth = MyApp.app.getDisplayWidth();
                    int displayHeight = MyApp.app.getDisplayHeight();
                    Point point = ViewUtils.getDisplaySize(getRootActivity());
                    int viewHeight;
                    // The root activity's real display size wins over the app's cached values when
                    // both coordinates are positive. Otherwise the cached height is used, and the
                    // cached width stays in effect.
                    if (point != null && point.x > 0 && point.y > 0) {
                        displayWidth = point.x;
                        viewHeight = point.y;
                    } else {
                        viewHeight = displayHeight;
                    }
                    // Without a usable width the scale math would divide into nothing, so this
                    // falls back to the plain fit-center path below.
                    if (displayWidth > 0) {
                        // Fit-width scale leaves a 2% margin: 1080 px display over a 540 px page
                        // gives 1080*980/540/1000 = 1.96. The height scale uses 999/1000, so 1920
                        // over 960 gives 1.998.
                        float scale = displayWidth * 980.0F / width / 1000.0F;
                        float heightScale = viewHeight * 999.0F / height / 1000.0F;
                        // Only FIT_WIDTH keeps the width-based scale. FIT_HEIGHT takes the height
                        // scale, and SPLIT_SCROLL then overrides both with a fixed 2.0.
                        if (pageMode != PageMode.FIT_WIDTH) {
                            scale = heightScale;
                        }
                        float normalZoom = 2.0F;
                        if (pageMode == PageMode.SPLIT_SCROLL) {
                            scale = 2.0F;
                        }
                        // The scaled size is kept in fields so that later scrolling and paging can
                        // use the page size at the chosen scale.
                        float scaledWidth = horzZoomBase = width * scale;
                        float scaledHeight = scaledHeight2 = scale * height;
                        if (!useBackgroundOpen) {
                            if (pageMode == PageMode.FIT_WIDTH) {
                                // The integer cast makes this true only when the scaled height
                                // plus 5 px reaches at least one full view height. The page then
                                // anchors at the top instead of centering.
                                if ((int) ((scaledHeight + 5.0F) / getViewMaxHeight()) * getViewMaxHeight()
                                        >= getViewMaxHeight()) {
                                    scaleType = ImageView.ScaleType.FIT_START;
                                }
                                normalZoom = 1.0F;
                            } else {
                                // Same test on the width axis. A page at least one view wide (with
                                // 5 px slack) is drawn from its start edge.
                                if ((int) ((scaledWidth + 5.0F) / getViewMaxWidth()) * getViewMaxWidth() >= getViewMaxWidth()) {
                                    scaleType = ImageView.ScaleType.FIT_START;
                                }
                                // Split scroll always centers and discards the previous zoom, so
                                // the fixed 2.0 normal zoom from above stays as the baseline.
                                if (pageMode == PageMode.SPLIT_SCROLL) {
                                    scaleType = ImageView.ScaleType.FIT_CENTER;
                                    currentZoom = 1.0F;
                                } else {
                                    normalZoom = 1.0F;
                                }
                            }
                            if (isAppOptionSet()) {
                                scaleType = ImageView.ScaleType.FIT_XY;
                            }
                        } else {
                            normalZoom = 1.0F;
                        }
                        setNormalZoom(normalZoom);
                        setScaleType(scaleType);
                        try {
                            if (drawable != null) {
                                setImageDrawable(drawable);
                            } else {
                                setImageBitmap(pageBitmap);
                            }
                        } catch (Exception ignore) {}
                        imageReady = true;
                        // Zoom is first reset to 1 (or to the split normal zoom) so that min and
                        // max limits are applied from a known baseline before any kept zoom is
                        // restored.
                        if (!useBackgroundOpen && pageMode == PageMode.FIT_WIDTH) {
                            zoomTo(1.0F, 0.5F, 0.5F);
                        } else if (pageMode == PageMode.SPLIT_SCROLL) {
                            zoomTo(normalZoom, 0.5F, 0.5F);
                        } else {
                            zoomTo(1.0F, 0.5F, 0.5F);
                        }
                        setMinZoom(normalZoom);
                        if (fitWidth) {
                            setMaxZoom(10.0F * normalZoom);
                        } else {
                            setMaxZoom(10.0F * normalZoom);
                        }
                        // Right-to-left reading starts at the right edge of the page, so a tall or
                        // split page opens on its first column.
                        if ((pageMode == PageMode.FIT_HEIGHT || pageMode == PageMode.SPLIT_SCROLL)
                                && getOption().viewDirect == ViewDirection.RIGHT_LEFT) {
                            moveTo(1.0F, 0.0F);
                        }
                        if (pageMode == PageMode.SPLIT_SCROLL || MyApp.app.isKeepZoom()) {
                            targetZoom = currentZoom;
                        }
                        recenterZoom();
                        // The previous zoom is kept only if it exceeds the normal zoom by more
                        // than 0.05 and keep-zoom is on. Otherwise the saved view state is
                        // restored.
                        if (targetZoom > normalZoom + 0.05F && MyApp.app.isKeepZoom()) {
                            PointF anchor = currentState.anchor;
                            if (anchor != null) {
                                zoomTo(targetZoom, anchor.x, anchor.y);
                            } else {
                                zoomTo(targetZoom, 0.5F, 0.5F);
                            }
                            recenterZoom();
                        } else {
                            restoreViewState(false);
                        }
                    } else {
                        ImageView.ScaleType fallbackType = !useBackgroundOpen && isAppOptionSet() ? ImageView.ScaleType.FIT_XY : scaleType;
                        setNormalZoom(1.0F);
                        setScaleType(fallbackType);
                        try {
                            if (drawable != null) {
                                setImageDrawable(drawable);
                            } else {
                                setImageBitmap(pageBitmap);
                            }
                        } catch (Exception ignore) {}
                        imageReady = true;
                        zoomTo(1.0F, 0.5F, 0.5F);
                        setMinZoom(1.0F);
                        if (fitWidth) {
                            setMaxZoom(10.0F);
                        } else {
                            setMaxZoom(10.0F);
                        }
                        if (currentZoom > 1.05F && MyApp.app.isKeepZoom()) {
                            zoomTo(currentZoom, 0.5F, 0.5F);
                            recenterZoom();
                        } else {
                            restoreViewState(true);
                        }
                    }
                }
            } finally {
                saveViewState();
                notifyViewChange();
            }
        } catch (Exception e) {
            showDefaultImage();
        }
    }

    static GestureDetector gestureDetectorOf(TEzViewImage view) {
        return view.gestureDetector;
    }

    private void displayDrawable(Drawable drawable) {
        displayImage(null, drawable);
    }

    static ViewAction viewActionOf(TEzViewImage view) {
        return view.viewAction;
    }

    static Bitmap backBitmapOf(TEzViewImage view) {
        return view.backBitmap;
    }

    static Timer autoScrollTimerOf(TEzViewImage view) {
        return view.autoScrollTimer;
    }

    private boolean isFileSupported(String filePath) {
        return ViewUtils.isSupportedPath(filePath, AppPaths.getBasePath());
    }

    static void setViewActionOf(TEzViewImage view, ViewAction action) {
        view.viewAction = action;
    }

    static void setBackBitmapOf(TEzViewImage view, Bitmap bitmap) {
        view.backBitmap = bitmap;
    }

    static void applyBitmapOf(TEzViewImage view, Bitmap bitmap, PageMode pageMode, boolean flag) {
        view.applyBitmap(bitmap, pageMode, flag);
    }

    private boolean isReverseRightToLeft() {
        return MyApp.app.isReverseScroll() && getViewDirect() == ViewDirection.RIGHT_LEFT;
    }

    static boolean handleTouchEvent(TEzViewImage viewImage, MotionEvent ev) {
        return viewImage.handleTouch(ev);
    }

    public void refreshDrawable(Drawable drawable) {
        stopAnimation(getDrawable());
        stopAnimation(drawable);
    }

    public void applyLayoutFlag(boolean flag) {
        onFileTypeChanged(MyApp.app.getFileTypeSetting(), flag);
    }

    /**
     * The zoom is kept, but the view is snapped to the top-right corner for right-to-left reading
     * and to the top-left otherwise.
     */
    public void recenterZoom() {
        float zoom = getCurrentZoom();
        if (getOption().viewDirect == ViewDirection.RIGHT_LEFT) {
            zoomTo(zoom, 1.0f, 0.0f);
        } else {
            zoomTo(zoom, 0.0f, 0.0f);
        }
    }

    public void incrementCounter() {
        this.updateFlag++;
    }

    /**
     * Subtracts the page gap from a size, either as a percent or as absolute units. With a gap of
     * 10 percent, a size of 500 becomes 450. Negative gaps count as 0, and the result never drops
     * below 0.
     */
    public float getPageSpacedSize(float size) {
        float refCould = getPageGap();
        if (refCould < 0.0f) {
            refCould = 0.0f;
        }

        if (getPageGapType() == ViewOption.ScaleUnit.PERCENT) {
            size = size * (100.0f - refCould) / 100.0f;
        } else {
            size -= refCould;
        }

        if (size < 0.0f) {
            size = 0.0f;
        }
        return size;
    }

    public void refreshSplitMode() {
        try {
            updateSplitMode(getScreenWidth(), getScreenHeight());
        } catch (Exception ignore) {}
    }

    /**
     * When only one page is shown and entries exist, the file list's page index is used instead of
     * the view's page.
     */
    public int getCurrentPageIndex() {
        int index = getPage();
        if (hasEntries() && getPageMax() == 1) {
            index = FileOps.getInstance().getPageIndex();
        }
        return index;
    }

    /**
     * AUTO_TWO_PAGE is resolved from the screen ratio: two pages when the ratio is within the
     * limit, one page otherwise. A zero or negative size leaves the raw mode as it is.
     */
    public void updateSplitMode(int width, int height) {
        try {
            PageViewMode splitMode = getSplitMode();
            getOption().pageMode = splitMode;

            if (splitMode == PageViewMode.AUTO_TWO_PAGE && width > 0 && height > 0) {
                if (!ThumbnailUtil.isRatioBeyondLimitReversed(width, height)) {
                    getOption().pageMode = PageViewMode.TWO_PAGE;
                } else {
                    getOption().pageMode = PageViewMode.AUTO;
                }
            }
        } catch (Exception ignore) {
        }
    }

    public boolean shiftByDirection(boolean isScrollXAxis) {
        return super.shiftImage(isScrollXAxis, getViewDirect());
    }

    @Override
    public void moveFileNameToOld() {
        // Both requests drop their paths so that a stale path is not reused after the file name
        // moves to old.
        super.moveFileNameToOld();
        currentState.clearPath();
        pendingFileData.clearPath();
    }

    /** Shows a loaded page; in automatic background mode the back color is taken from the page. */
    public void showPage(Drawable drawable, PageMode pageMode, boolean flag) {
        showCurrentDrawable();
        if (drawable == null) {
            return;
        }
        try {
            setLoading(false);
            // In two-page mode the back color is not detected from the page, and the bitmap is not
            // recycled here.
            if (getOption().pageMode != PageViewMode.TWO_PAGE) {
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            boolean darkTheme = ViewUtils.isDarkTheme(getContext());
                            Context context = getContext();
                            BackColorMode backColorMode = getBackColorMode();
                            ThumbnailUtil.ColorInfo colorInfo = ThumbnailUtil.detectBackColor(context, drawable,
                                    backColorMode != BackColorMode.AUTO, darkTheme);
                            if (colorInfo != null) {
                                // A forced white background overrides the detected colors and also
                                // clears dark mode.
                                if (MyApp.app.isWhiteBackground(getContext())) {
                                    colorInfo.backColor = colorInfo.mainColor = Color.parseColor("#FFFFFFFF");
                                    colorInfo.darkMode = false;
                                }
                                backColorText = ArgbColor.toColorString(backColorValue = colorInfo.backColor, 1.0F);
                                applyBackColor();
                                getOnListener().onBackColorDetected(colorInfo.mainColor, colorInfo.backColor,
                                        colorInfo.darkMode, colorInfo.details);
                            } else {
                                // Without color info, the color is read from the drawable itself.
                                // It is applied only when it is non-empty and differs from the
                                // current one, which avoids redundant repaints.
                                String color = pickBackColorFromDrawable(drawable, getBackColorMode() != BackColorMode.AUTO);
                                if (color != null && !color.isEmpty() && !color.equals(backColorText)) {
                                    setBackColor(color);
                                }
                            }
                        }
                    } catch (Exception ignore) {}
                }
                recycleBitmap();
            }
            MyApp.app.setCropSetting(CropTransform.getCropSetting());
            displayDrawable(drawable);
        } catch (OutOfMemoryError | Exception ignore) {}
    }

    public void resetZoomState() {
        ImageRequest state = this.currentState;
        if (state != null) {
            state.scale = 1.0F;
        }
        this.frameSequence = 0;
        this.currentPage2 = 0;
    }

    public void notifyViewChange() {
        try {
            ViewChangeHandler handler = viewChangeHandler;
            if (handler != null) {
                handler.onViewChanged();
            } else {
                sendRootMessage(AppMessage.WM_VIEW_CHANGE);
            }
        } catch (Exception ignore) {}
    }

    public void onViewIdle() {}

    /** ファイル読込：パス指定から開始位置直接指定 */
    public boolean openPath(String path) {
        BookEntry file = BookEntry.parse(path);
        if (file == null) {
            return false;
        }
        return openFileAt(file.toString(), file.getPageFloor(), file.getRotation());
    }

    public boolean openFileAt(String path, int arg2, int arg3) {  // ファイル表示開始
        try {
            // Threaded open on the main thread goes through the internal path. Every other caller
            // takes the checked path.
            if (ReaderView.useThreadedOpen && ThreadUtils.isMainThread(false)) {
                return openFileInternal(path, arg2, arg3);
            }
            return openFileChecked(path, arg2, arg3);
        } catch (Exception exception) {
            return false;
        }
    }

    public boolean openFileChecked(String path, int arg2, int arg3) {  // ファイル表示開始
        // A second open is refused while a load or other work is running.
        if (isWorking()) {
            return false;
        }
        if (isLoading()) {
            return false;
        }

        // 処理対象外ファイル形式なら外部ファイル読込指定
        if (!ReaderView.isImageOrArchive(path)) {
            MyApp.app.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), new String[]{path});
            return true;
        }

        if (useBackgroundOpen) {
            return openFile(path);
        }
        try {
            if (!isLoading()) {
                boolean flag;
                try {
                    flag = openFile(path, arg2, arg3);
                    if (flag) {
                        // The position is reset only after a successful open. The opened callback
                        // runs either way.
                        resetPosition(path, arg2, arg3);
                    }
                } finally {
                    onFileOpened();
                }

                return flag;
            } else {
                return false;
            }
        } catch (Exception exception1) {
            sendRootMessage(AppMessage.MSG_SHOW);
            return false;
        }
    }

    @Override
    protected void onOpenError() {
        ImageRequest state = this.currentState;
        if (state != null) {
            state.clearPath();
        }
    }

    /** 単一ファイル読込 */
    @Override
    public boolean tryOpenFile(String path) {
        String resolvedPath = resolveFile(path);
        if (!resolvedPath.isEmpty()) {
            setFileName(path);
            // The result is not used here. The resolved path is stored through setPath, which also
            // resets the scroll axis to NONE before loading starts.
            isSupportedFile(resolvedPath);
            currentState.setPath(resolvedPath);
            loadImageSource(currentState);
        } else {
            currentState.clearPath();
        }
        // Always false: the load proceeds asynchronously through loadImageSource.
        return false;
    }
}
