package com.alvario.easyview.ezview;

import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.PageDirection;
import app.reader.options.TouchMode;
import app.reader.options.BackColorMode;
import app.reader.options.ViewDirection;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.cache.CachePaths;
import app.book.BookController;
import app.book.BookItem;
import app.decode.BitmapConfigHelper;
import app.decode.BitmapDecoder;
import app.decode.BitmapLoader;
import app.decode.CacheConfig;
import app.decode.ImageCheck;
import app.decode.PageMode;
import app.decode.ThumbnailUtil;
import app.image.CropTransform;
import app.image.ImageLoader;
import app.download.BackgroundTask;
import app.remote.ScrollAxis;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.ScrollSpeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.ZoomImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import t0.p_2;

public class TEzViewImage extends ReaderView {

    private final int instanceId;
    private final int lastValue;
    public String currentPath;
    public String secondPath;
    private boolean animate;
    private int direction;
    private Bitmap backBitmap;
    private Timer autoScrollTimer;
    private final BackgroundTask[] threads;
    private PageViewMode splitMode;
    private boolean autoFlip;
    public boolean cutChanged;

    public static class ImageRequest {
        private String path = "";
        public ScrollAxis mode = ScrollAxis.NONE;
        public float scale = 1.0f;
        public int rotation = 0;
        public PointF anchor;

        static String pathOf(ImageRequest request) {
            return request.path;
        }

        public ScrollAxis getMode() { return mode; }

        public String getPath() { return path; }

        public void setMode(ScrollAxis mode) { this.mode = mode; }

        public void setPath(String path) {
            this.path = path;
            setMode(ScrollAxis.NONE);
        }

        public boolean hasPath() { return path != null && !path.isEmpty(); }

        public void clearPath() { this.path = ""; }
    }

    static class PageRequest {
        ImageRequest image;
        boolean flag;
    }

    /**
     * Extracts one page of a book to a cache file and returns the file's path, or "" on any
     * failure, including any exception, so callers only need to check for an empty string.
     */
    private String renderPageToFile(final BookController bookController, final String cacheDir, final String bookPath, final int page, CacheConfig config) {
        if (bookController == null || bookPath == null) return "";
        try {
            BookEntry parsed = BookEntry.parse(bookPath);
            if (parsed == null) return "";
            String innerPath = parsed.getPath();
            FileType fileType = FileType.typeOfName(innerPath);
            FileType archiveType = FileType.typeOfArchive(innerPath);
            // The page is written both as the page floor and as the last path segment before
            // reopening, so the controller opens the requested page and not the one named in
            // bookPath.
            parsed.setPageFloor(page);
            parsed.replaceLastSegment(String.valueOf(page));
            // The first segment is made absolute before openPath so that a relative storage root
            // still resolves.
            parsed.setSegment(0, StoragePaths.resolveAbsolute(getContext(), parsed.getSegment(0)));
            if (!bookController.openPath(getContext(), parsed.toString(), page)) {
                return "";
            }
            String currentName = bookController.getCurrentName(getContext());
            if (!SafFileUtils.isRecentWithin(getContext(), currentName, 0L)) {
                currentName = bookController.getTitleOrName(getContext());
            }
            // Plain image, SVG, JP2 and text entries may not exist as a recent file, so they are
            // copied into the cache first and the copy becomes the source.
            if (fileType == FileType.IMAGE || fileType == FileType.SVG || fileType == FileType.JP2 || fileType == FileType.TEXT) {
                if (!SafFileUtils.isRecentWithin(getContext(), currentName, 0L)) {
                    String cachedPath = CachePaths.getCachePathFor(getContext(), cacheDir + innerPath);
                    SafFileUtils.copyFile(getContext(), cachedPath, innerPath);
                    currentName = cachedPath;
                }
            }
            if (!SafFileUtils.isRecentWithin(getContext(), currentName, 0L)) {
                return "";
            }
            String output = buildSavePath(cacheDir, getFileName(), page);
            // Image types from the archive pass through BitmapLoader so that they are re-encoded
            // with the given cache config; any other type is copied byte for byte.
            if (archiveType == FileType.SVG || archiveType == FileType.JP2 || archiveType == FileType.IMAGE) {
                BitmapLoader loader = new BitmapLoader();
                loader.openSource(getContext(), currentName);
                if (!loader.saveToCache(getContext(), output, 0, config)) {
                    SafFileUtils.deleteFile(getContext(), currentName);
                    SafFileUtils.deleteFile(getContext(), output);
                    return "";
                }
            } else if (!SafFileUtils.copyFile(getContext(), output, currentName)) {
                SafFileUtils.deleteFile(getContext(), currentName);
                SafFileUtils.deleteFile(getContext(), output);
                return "";
            }
            // The intermediate file is removed on success and on failure alike; only the output
            // survives.
            SafFileUtils.deleteFile(getContext(), currentName);
            return output;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any previous timer is stopped first through onAfterClose, so only one auto-turn timer runs
     * at a time.
     */
    private void startAutoPageTurn() {
        onAfterClose();
        try {
            // Repeat interval in ms: 300 by default, 200 for FAST and 100 for FASTEST, after a
            // fixed first delay of 800 ms.
            int delay = 300;
            if (MyApp.settings.getScrollSpeed() == ScrollSpeed.FAST) {
                delay = 200;
            } else if (MyApp.settings.getScrollSpeed() == ScrollSpeed.FASTEST) {
                delay = 100;
            }
            autoScrollTimer = new Timer();
            autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task exits when the timer field has been cleared, which covers a tick
                    // that was already queued when the timer was stopped.
                    if (TEzViewImage.autoTimerOf(TEzViewImage.this) == null) return;
                    if (TEzViewImage.pageActionOf(TEzViewImage.this) == PageAction.PAGE_NEXT) {
                        TEzViewImage.this.sendRootMessage(AppMessage.WM_VIEW_PAGE_NEXT_LONG);
                    } else if (TEzViewImage.pageActionOf(TEzViewImage.this) == PageAction.PAGE_PREV) {
                        TEzViewImage.this.sendRootMessage(AppMessage.WM_VIEW_PAGE_PREV_LONG);
                    } else {
                        try { TEzViewImage.this.onAfterClose(); } catch (Exception ignored) { }
                    }
                }
            }, 800L, delay);
        } catch (Exception ignored) { }
    }

    /**
     * Extracts the text of the book's TIFF node into a text cache file, always opening page 0;
     * returns "" when there is no node, the text is empty, or the write fails.
     */
    private String renderCoverToFile(final BookController bookController, final String cacheDir, final String bookPath) {
        if (bookController == null || bookPath == null) return "";
        try {
            BookEntry parsed = BookEntry.parse(bookPath);
            if (parsed == null) return "";
            String innerPath = parsed.getPath();
            FileType.typeOfName(innerPath);
            FileType.typeOfArchive(innerPath);
            parsed.setPageFloor(0);
            parsed.replaceLastSegment(String.valueOf(0));
            parsed.setSegment(0, StoragePaths.resolveAbsolute(getContext(), parsed.getSegment(0)));
            if (!bookController.openPath(getContext(), parsed.toString(), 0)) {
                return "";
            }
            BookItem tiffNode = bookController.getTiffNode(getContext());
            if (tiffNode == null) {
                return "";
            }
            String displayPath = BookItem.getDisplayPath(getContext(), tiffNode);
            if (!SafFileUtils.isRecentWithin(getContext(), displayPath, 0L)) {
                return "";
            }
            String output = buildTextPath(cacheDir, getFileName());
            String content = BitmapDecoder.readText(getContext(), displayPath);
            if (content == null || content.isEmpty()) {
                return "";
            }
            if (SafFileUtils.writeStringToFile(getContext(), output, content)) {
                return output;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private Bitmap obtainScaledBitmap(Bitmap source, Bitmap fallback) {
        float baseWidth = source.getWidth();
        float baseHeight = source.getHeight();
        if (baseWidth < fallback.getWidth()) baseWidth = fallback.getWidth();
        if (baseHeight < fallback.getHeight()) baseHeight = fallback.getHeight();
        // Clamping to at least 1 keeps a zero-sized bitmap from collapsing every candidate size to
        // zero and from reaching createBitmap with a zero dimension.
        if (baseWidth < 1.0f) baseWidth = 1.0f;
        if (baseHeight < 1.0f) baseHeight = 1.0f;
        // Width is doubled before sizing so the back buffer can hold two pages side by side, with
        // the larger of the two bitmaps setting each dimension.
        baseWidth *= 2.0f;
        CacheConfig configLevel = new BitmapConfigHelper().getCacheConfig();
        // Byte budget per cache level; a level not listed keeps the 64 MiB default, and the chosen
        // value is then multiplied by 5.5 to give the real target.
        long maxByteCount = 67108864;
        if (configLevel == CacheConfig.HIGH) {
            maxByteCount = 62914560;
        } else if (configLevel == CacheConfig.MID || configLevel == CacheConfig.AUTO) {
            maxByteCount = 58720256;
        } else if (configLevel == CacheConfig.LOW) {
            maxByteCount = 50331648;
        } else if (configLevel == CacheConfig.VERY_LOW) {
            maxByteCount = 41943040;
        }
        float multiplier = 5.5f;
        long targetBytes = (long) (maxByteCount * multiplier);
        // Largest scale whose ARGB_8888 size (4 bytes per pixel) fits the budget
        for (float scale = 4.0f; scale >= 0.5f; scale -= 0.5f) {
            float nextWidth = baseWidth * scale;
            float nextHeight = baseHeight * scale;
            if (nextWidth * nextHeight * 4.0f <= targetBytes) {
                baseWidth = nextWidth;
                baseHeight = nextHeight;
                break;
            }
        }
        // This second pass runs only when the first pass already found a fitting size, so a
        // fitting buffer is shrunk again by 0.5 down to 0.1; when nothing fit, the size stays at
        // the doubled base.
        if (baseWidth * baseHeight * 4.0f <= targetBytes) {
            for (float scale = 0.5f; scale >= 0.1f; scale -= 0.1f) {
                float nextWidth = baseWidth * scale;
                float nextHeight = baseHeight * scale;
                if (nextWidth * nextHeight * 4.0f <= targetBytes) {
                    baseWidth = nextWidth;
                    baseHeight = nextHeight;
                    break;
                }
            }
        }
        int width = (int) baseWidth;
        int height = (int) baseHeight;
        // The existing back bitmap is reused only when its size matches exactly; otherwise a new
        // ARGB_8888 bitmap is allocated, and the old one is neither recycled nor stored here.
        if (backBitmap == null || backBitmap.getWidth() != width || backBitmap.getHeight() != height) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return backBitmap;
    }

    /**
     * Treats a short one-finger move (no more than 400 ms from down to up) as a page turn. It
     * returns true when the gesture was used, either as a page turn or as a scroll the view can
     * still make.
     */
    private boolean handleSingleFingerSwipe(MotionEvent event) {
        try {
            if (getFingerCount() != 1) return false;
            if (event.getEventTime() - event.getDownTime() > 400L) return false;
            if (isBusy() || isMoving()) return false;
            // Swipes are ignored while zoomed away from the current zoom, unless zoom is locked.
            if (getCurrentZoom() != getCurZoom() && !MyApp.settings.isZoomLocked()) return false;
            pointMapper.map(eventLast, eventPrev);
            double angle = ViewUtils.getAngle(eventPrev.x - event.getX(), eventPrev.y - event.getY());
            float deltaY = eventPrev.y - event.getY();
            boolean allowHorizontal = MyApp.settings.getPageDirection() != PageDirection.NONE;
            boolean allowVertical = MyApp.settings.isVerticalSwipe();
            if (allowHorizontal || allowVertical) {
                boolean allowDiagonal = allowHorizontal && allowVertical;
                // Angles up to 45 degrees count as horizontal, and anything steeper as vertical.
                TouchMode mode = angle <= 45.0 ? TouchMode.DRAG_HORZ : TouchMode.DRAG_VERT;
                if (!allowDiagonal) {
                    if (!allowHorizontal && mode == TouchMode.DRAG_HORZ) mode = TouchMode.NONE;
                    if (!allowVertical && mode == TouchMode.DRAG_VERT) mode = TouchMode.NONE;
                }
                if (!allowHorizontal && mode == TouchMode.DRAG_HORZ) mode = TouchMode.NONE;
                if (!allowVertical && mode == TouchMode.DRAG_VERT) mode = TouchMode.NONE;
                if (mode == TouchMode.NONE) return false;
                float deltaX = eventPrev.x - event.getX();
                // The larger of the two deltas decides the direction and the slop test, so a
                // mostly horizontal swipe is measured by its x distance.
                if (Math.abs(deltaY) < Math.abs(deltaX)) deltaY = deltaX;
                if (Math.abs(deltaY) >= ScrollInputHelper.verticalSlop) {
                    boolean rtl = false;
                    if (mode == TouchMode.DRAG_HORZ) {
                        PageDirection direction = MyApp.settings.getPageDirection();
                        if (direction == PageDirection.NONE) return false;
                        rtl = direction == PageDirection.VIEW_DIRECTION
                                ? MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT
                                : direction == PageDirection.RIGHT_LEFT;
                    }
                    int direction = deltaY < 0 ? -1 : 1;
                    // A positive delta (finger moving left or up) flips the turn direction, so the
                    // same finger motion reads in reverse under right-to-left reading.
                    if (deltaY >= 0) rtl = !rtl;
                    clearTouch();
                    onAfterClose();
                    // When the view can still scroll that way, the swipe is used as a scroll and
                    // no page is turned.
                    if (mode == TouchMode.DRAG_HORZ) {
                        if (canScrollHorizontally(direction)) return true;
                    } else {
                        if (canScrollVertically(direction)) return true;
                    }
                    navigatePage(rtl);
                    return true;
                }
                return false;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Two-finger swipe turns a page when the view is in the NONE state. Past the initial checks it
     * always returns true, so the event is consumed even below the slop or on an exception.
     */
    private boolean handleTwoFingerSwipe(MotionEvent event) {
        try {
            if (getFingerCount() != 2) return false;
            if (getLastState() != ZoomImageView.ImageState.NONE) return false;
        } catch (Exception ignored) {
            return false;
        }
        try {
            double angle = ViewUtils.getAngle(eventPrev.x - event.getX(0), eventPrev.y - event.getY(0));
            float deltaY = eventPrev.y - event.getY(0);
            TouchMode mode = TouchMode.NONE;
            // Angles from 30 up to about 30.1 degrees leave the mode as NONE, so the y delta is
            // used.
            if (angle <= 30.0) mode = TouchMode.DRAG_HORZ;
            if (angle > 30.100000381469727) mode = TouchMode.DRAG_VERT;
            if (mode == TouchMode.DRAG_HORZ) deltaY = eventPrev.x - event.getX(0);
            if (Math.abs(deltaY) >= ScrollInputHelper.verticalSlop) {
                boolean rtl = deltaY > 0;
                if (mode == TouchMode.DRAG_HORZ && MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT) rtl = !rtl;
                clearTouch();
                navigatePage(rtl);
                clearTouch();
                return true;
            }
            return true;
        } catch (Exception ignored) { }
        return true;
    }

    private void loadImageFromFile(L0.f_2 request, String path, Bitmap placeholder, boolean track) {
        try {
            ImageLoader.loadBitmapOrString(getContext(), path, placeholder, 2131231136).a(request).v0(new M0.c_2() {
                @Override
                public void c(Object drawable, N0.b_2 transition) {
                    onBitmapReady((Bitmap) drawable, transition);
                }

                @Override
                public void d(Drawable placeholder) {
                    super.d(placeholder);
                    TEzViewImage.updateLayout(TEzViewImage.this);
                }

                @Override
                public void e(Drawable errorDrawable) {
                    super.e(errorDrawable);
                }

                @Override
                public void g(Drawable placeholder) {
                }

                public void onBitmapReady(Bitmap resource, N0.b_2 transition) {
                    try {
                        TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception ignored) { }
                    try {
                        // The track flag decides which slot takes the path: false fills
                        // currentPath and true fills secondPath.
                        if (!track) {
                            currentPath = path;
                        } else {
                            secondPath = path;
                        }
                        TEzViewImage.dispatchBitmap(TEzViewImage.this, resource, CropTransform.getCropType(), track);
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception ignored) { }
    }

    private void loadImageFromRootActivity(L0.f_2 request, String path, Bitmap placeholder) {
        try {
            ImageLoader.loadBitmapOrString(getRootActivity(), path, placeholder, 2131231136).a(request).v0(new M0.c_2() {
                @Override
                public void c(Object drawable, N0.b_2 transition) {
                    onBitmapReady((Bitmap) drawable, transition);
                }

                @Override
                public void d(Drawable placeholder) {
                    super.d(placeholder);
                    try {
                        cutChanged = false;
                        // On load failure the placeholder drawable is shown, and the cut state is
                        // reset.
                        self.setImageDrawable(placeholder);
                        if (MyApp.settings.isProgressDelay()) {
                            TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                        }
                    } catch (Exception ignored) { }
                }

                @Override
                public void g(Drawable placeholder) {
                }

                public void onBitmapReady(Bitmap resource, N0.b_2 transition) {
                    try {
                        if (MyApp.settings.isProgressDelay()) {
                            TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                        }
                    } catch (Exception ignored) { }
                    try {
                        currentPath = path;
                        SafFileUtils.touchFile(TEzViewImage.this.getContext(), path);
                        TEzViewImage.this.setImageSize(resource.getWidth(), resource.getHeight(), false);
                        TEzViewImage.this.setBitmapFit(resource);
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * In system dark mode the result is always white, whatever the back color mode.
     */
    private String pickBackColorFromBitmap(Bitmap bitmap, boolean dark) {
        String fallback = backColor;
        if (!MyApp.settings.isSystemDark(getContext())) {
            switch (getBackColorMode()) {
                case AUTO:
                case AUTO_2:
                    boolean invert = getBackColorMode() == BackColorMode.AUTO_2;
                    return ThumbnailUtil.getDominantColorString(bitmap, invert);
                case BLACK:
                    return "#FF000000";
                case WHITE:
                    return "#FFFFFFFF";
                default:
                    return fallback;
            }
        }
        return "#FFFFFFFF";
    }

    private String pickBackColorFromDrawable(Drawable drawable, boolean dark) {
        String fallback = backColor;
        if (!MyApp.settings.isSystemDark(getContext())) {
            switch (getBackColorMode()) {
                case AUTO:
                case AUTO_2:
                    boolean invert = getBackColorMode() == BackColorMode.AUTO_2;
                    return ThumbnailUtil.getDominantColorOf(drawable, invert);
                case BLACK:
                    return "#FF000000";
                case WHITE:
                    return "#FFFFFFFF";
                default:
                    return fallback;
            }
        }
        return "#FFFFFFFF";
    }

    /**
     * Shows one page, returning true once a load has been started (not finished). It returns false
     * when the view has no size yet, the request has no path, or a forward call arrives while
     * autoFlip is set.
     */
    private boolean showPageSource(ImageRequest request, boolean forward) {
        if (useBackgroundOpen) {
            return loadImageSource(request);
        }
        if (viewMaxWidth == 0.0f || viewMaxHeight == 0.0f) return false;
        if (!forward) {
            autoFlip = false;
        }
        if (request == null || !request.hasPath()) return false;
        // While autoFlip is set from an earlier crop, a forward request is refused; a backward
        // call clears the flag first.
        if (autoFlip && forward) return false;
        try {
            showCurrentDrawable();
            if (!forward) {
                autoFlip = false;
            }
            // "_$#_blank_#$_" marks an empty page slot
            boolean placeholderRequest = request.getPath().equals("_$#_blank_#$_");
            String path = request.getPath();
            path = StoragePaths.resolveAbsolute(this.getContext(), path);
            if (isImageChapter()) {
                // For image chapters the path comes from the page index and not from the request,
                // using the next page when moving forward.
                int page = forward ? getPage() + 1 : getPage();
                path = getExistingImagePath(page);
            }
            List transformations = new ArrayList<>();
            Point size = ThumbnailUtil.getImageSize(getContext(), path);
            boolean splitEnabled = isSplitEnabled();
            boolean crop = addEffects(transformations, forward, size, FileType.isFb2Name(path) && splitEnabled);
            boolean isFb2Split;
            // Cropping and fb2 splitting apply only to real fb2 paths with split enabled; in every
            // other case both are forced off.
            if (!placeholderRequest && isSplitEnabled() && FileType.isFb2Name(path)) {
                isFb2Split = crop;
            } else {
                crop = false;
                isFb2Split = false;
            }
            if (ViewUtils.endsWith(path, ".gif")) isFb2Split = false;
            if (ViewUtils.endsWith(path, ".webp")) crop = false;
            autoFlip = crop;
            if (crop) {
                FileValidator validator = new FileValidator(getContext(), path);
                if (!validator.isValid()) crop = false;
                if (animate) animate = false;
                // When a valid crop is made, the page view mode is reset to NONE so the crop
                // output is not split a second time.
                if (crop) getOption().pageViewMode = PageViewMode.NONE;
            }
            if (crop && !ImageCheck.isValidImage(getRootActivity(), path)) {
                autoFlip = false;
                crop = false;
            }
            L0.f_2 requestOptions = ImageLoader.createRequestOptions(crop || isFb2Split);
            if (!transformations.isEmpty()) {
                requestOptions = (L0.f_2) requestOptions.j0(new u0.g_2(transformations));
            }
            if (isFb2Split && !transformations.isEmpty()) {
                // The same transformations are also registered for the t0.m_2 resource type so
                // that split fb2 output gets them too.
                requestOptions = (L0.f_2) requestOptions.U(t0.m_2.class, new p_2(new u0.g_2(transformations)));
            }
            if (crop || isFb2Split) {
                String resolvedPath = path;
                L0.f_2 finalRequest = requestOptions;
                ((com.bumptech.glide.k_2) ImageLoader.loadDrawable(getRootActivity(), path, 2131231136)
                        .j(2131231137))
                        .a(finalRequest)
                        .A0(new L0.e_2(){
                            @Override
                            public boolean a(w0.q_2 e, Object model, M0.h_2 target, boolean isFirstResource) {
                                TEzViewImage.updateLayout(TEzViewImage.this);
                                // Returning true marks the failure as handled, so only the layout
                                // update runs.
                                return true;
                            }

                            @Override
                            public boolean b(Object resource, Object model, M0.h_2 target, u0.a_2 dataSource, boolean isFirstResource) {
                                return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean handleDrawable(Drawable resource, Object model, M0.h_2 target, u0.a_2 dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .v0(new M0.c_2(){
                            @Override
                            public void c(Object drawable, N0.b_2 transition) {
                                onDrawableReady((Drawable) drawable, transition);
                            }

                            @Override
                            public void d(Drawable placeholder) {
                                super.d(placeholder);
                                currentPath = "";
                                secondPath = "";
                                try {
                                    if (MyApp.settings.isProgressDelay()) {
                                        TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                                    }
                                } catch (Exception ignored) { }
                                TEzViewImage.updateLayout(TEzViewImage.this);
                            }

                            @Override
                            public void g(Drawable placeholder) {
                            }

                            public void onDrawableReady(Drawable resource, N0.b_2 transition) {
                                try {
                                    if (MyApp.settings.isProgressDelay()) {
                                        TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                                    }
                                } catch (Exception ignored) { }
                                try {
                                    currentPath = resolvedPath;
                                    secondPath = "";
                                    TEzViewImage.this.showDrawable(resource, CropTransform.getCropType(), forward);
                                } catch (Exception ignored) { }
                            }
                        });
                return true;
            }
            if (placeholderRequest) {
                currentPath = "";
                secondPath = "";
                // The blank page is a 20x20 bitmap filled with white when the back color setting
                // is WHITE and with black otherwise.
                Bitmap blank = Bitmap.createBitmap(20, 20, BitmapConfigHelper.getConfig());
                Canvas canvas = new Canvas(blank);
                int color = MyApp.settings.getBackColorSetting() == BackColorMode.WHITE ? -1 : -16777216;
                canvas.drawColor(color);
                applyBitmap(blank, PageMode.NONE, forward);
            } else if (FileType.isAvifOrPsdName(path, true)) {
                sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                String resolvedPath = path;
                L0.f_2 finalRequest = requestOptions;
                Runnable loader = () -> loadBitmap(resolvedPath, finalRequest, forward);
                selectAltThread(forward).execute(loader);
            } else {
                loadImageFromFile(requestOptions, path, null, forward);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows two pages side by side. Indices start at the even page at or below the current one,
     * shifted by one for a right page; a missing partner becomes the blank marker.
     */
    private boolean showTwoPageSpread(ImageRequest request, boolean forward) {
        if (useBackgroundOpen || viewMaxWidth == 0.0f || viewMaxHeight == 0.0f) return false;
        if (!forward) {
            autoFlip = false;
        }
        if (request == null || !request.hasPath()) return false;
        if (autoFlip && forward) return false;
        try {
            boolean rtl = isRightPage();
            int firstIndex = getPage() / 2 * 2;
            if (rtl) firstIndex++;
            int secondIndex = firstIndex + 1;
            // A second index past the last page is dropped, so the odd last page is paired with a
            // blank.
            if (secondIndex < 0 || secondIndex >= getPageMax()) {
                secondIndex = -1;
            }
            String firstName = "";
            String secondName = "";
            if (firstIndex >= 0) {
                firstName = resolvePageName(firstIndex);
            }
            if (secondIndex >= 0) {
                secondName = resolvePageName(secondIndex);
            }
            String leftPath = firstName.isEmpty() ? "_$#_blank_#$_" : firstName;
            String rightPath = secondName.isEmpty() ? "_$#_blank_#$_" : secondName;
            ImageRequest leftRequest = new ImageRequest();
            leftRequest.setMode(ScrollAxis.NONE);
            leftRequest.setPath(leftPath);
            ImageRequest rightRequest = new ImageRequest();
            rightRequest.setMode(ScrollAxis.NONE);
            rightRequest.setPath(rightPath);
            // Under right-to-left view direction the forward flag is inverted before the pair is
            // loaded.
            boolean flag = getViewDirect() == ViewDirection.RIGHT_LEFT ? !forward : forward;
            selectThread(false).execute(new PagePairLoader(this, leftRequest, flag, rightRequest));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
