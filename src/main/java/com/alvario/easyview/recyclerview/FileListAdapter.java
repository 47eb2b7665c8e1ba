/*
 * Feeds a RecyclerView of page images, one row per ThumbnailUtil.AnalysisResult: name holds the
 * source entry, and detail holds the local file path once it is known. Binding a row goes through
 * loadItemImage. A local file is shown at once through the Glide targets. A missing file is either
 * moved to the front of the download queue or looked up on the holder's background queue from the
 * current zip or PDF book, and the row is then rebound. Files on a named volume wait in
 * pendingPaths and are fetched one at a time by tryOpenNextFile on taskQueue, with replies
 * arriving on the main-looper handler, which posts row refreshes as AppMessage codes and starts
 * further queue steps.
 */
package com.alvario.easyview.recyclerview;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.book.BookItem;
import app.book.EpubLoader;
import app.cache.CachePaths;
import app.decode.BitmapLoader;
import app.decode.CacheConfig;
import app.decode.PdfDecoder;
import app.decode.ThumbnailUtil;
import app.decode.BitmapDecoder;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.dropbox.FileTaskManager;
import app.image.ImageLoader;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.reader.options.PageViewMode;
import app.reader.options.ActionListener;
import app.reader.options.ViewDirection;
import app.remote.ErrorLogger;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.FileCache;
import app.settings3.FileKind;
import app.settings3.LogLevel;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewImage;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Runs the single refresh runnable that works through pendingPaths one step at a time;
     * cancelPending stops it and clears the loading flag.
     */
    protected final BackgroundTask taskQueue;
    /**
     * Rows in display order, each a ThumbnailUtil.AnalysisResult whose index field setItems
     * renumbers from 0.
     */
    private final List items;
    /**
     * Paths still waiting to be downloaded, front first. The list is synchronized, and compound
     * steps such as check-then-remove or remove-then-insert also lock on it.
     */
    private final List pendingPaths;
    /**
     * Answers every existence check made by fileExists and isFileReady.
     */
    private final app.settings3.FileCache fileCache;
    protected final WebtoonViewController.ViewerCallback activityProvider;
    public int focusIndex;
    public int loadCount;
    public RecyclerView recyclerView;
    /**
     * Primary view of the most recently bound row; the delayed progress-close message clears its
     * loading state, and clearItems drops it.
     */
    private TEzViewImage currentImage;
    /**
     * Main-looper handler created by initHandler; every AppMessage this adapter posts comes back
     * through handleMessage.
     */
    private Handler handler;
    /**
     * Built once by getRefreshTask, so each start of the queue hands taskQueue the same runnable.
     */
    private Runnable refreshTask;
    public String currentFolder;
    private final ImageView.ScaleType scaleType;
    /**
     * Set by startPendingLoad and cleared by cancelPending or clearPending; prioritizeItem
     * restarts the queue when it is false.
     */
    private boolean loading;
    protected final int layoutType;
    private final FileTaskManager downloader;

    /**
     * Row holder with thirteen image views: the primary, a secondary and eleven more that take
     * strips of tall images. Each holder owns its own pair of background queues, so loads for
     * different rows do not cancel each other.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final View loadingView;
        private final TEzViewImage primaryImage;
        private final TEzViewImage secondaryImage;
        private final List imageViews;
        /**
         * Local path of the file shown in this row; it stays empty until loadItemImage or
         * loadFromDisk finds one.
         */
        public String currentPath;
        /**
         * Adapter position at the last bind; onBindViewHolder compares it with the new position to
         * decide whether retryCount restarts.
         */
        public int boundIndex;
        /**
         * Number of reloads that onItemLoaded has counted for the bound position; it asks for
         * another only while this is at most two.
         */
        public int retryCount;
        private final BackgroundTask loadQueue;
        private final BackgroundTask renderQueue;

        public ItemViewHolder(View view) {
            super(view);
            this.loadQueue = new BackgroundTask();
            this.renderQueue = new BackgroundTask();
            this.imageViews = new ArrayList();
            this.currentPath = "";
            this.boundIndex = 0;
            this.retryCount = 0;
            this.container = (ViewGroup) view.findViewById(R.id.container);
            this.loadingView = view.findViewById(R.id.pbLoading);
            this.primaryImage = (TEzViewImage) view.findViewById(R.id.imgPhoto1);
            this.secondaryImage = (TEzViewImage) view.findViewById(R.id.imgPhoto2);
            // Only the two main views are flagged here; every view in imageViews gets the same
            // flag later from setupImageListener.
            if (this.primaryImage != null)
                this.primaryImage.keepCached = true;
            if (this.secondaryImage != null)
                this.secondaryImage.keepCached = true;
            this.imageViews.clear();
            // Order matters: index 0 must be the primary and index 1 the secondary, because
            // resetImages(false) skips index 0 and the strip loop fills views by index.
            this.imageViews.add(this.primaryImage);
            this.imageViews.add(this.secondaryImage);
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t1));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t2));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t3));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t4));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t5));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t6));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_t7));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_tt1));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_tt2));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_tt3));
            this.imageViews.add((TEzViewImage) view.findViewById(R.id.imgPhoto_tt4));
        }

        public ViewGroup getContainer() {
            return this.container;
        }

        public List getImageViews() {
            return this.imageViews;
        }

        /**
         * Milliseconds since the load queue last recorded activity, as reported by its
         * getLastTouched.
         */
        public long getElapsedTime() {
            return System.currentTimeMillis() - this.loadQueue.getLastTouched();
        }

        public View getLoadingView() {
            return this.loadingView;
        }

        public TEzViewImage getPrimaryImage() {
            return this.primaryImage;
        }

        /**
         * Out-of-range indexes fall back to the primary view, so a fourteenth strip of a tall
         * image would be drawn into the primary view.
         */
        public TEzViewImage getImageView(int i) {
            if (i >= 0 && i < this.imageViews.size())
                return (TEzViewImage) this.imageViews.get(i);
            return this.primaryImage;
        }

        public TEzViewImage getSecondaryImage() {
            return this.secondaryImage;
        }

        /**
         * With includePrimary false the loop starts at index 1 and leaves the primary view as it
         * is. Each other view loses its file names, is hidden and gets the loading drawable. An
         * exception from any view ends the loop silently, leaving later views untouched.
         */
        public void resetImages(boolean includePrimary) {
            int iStart = includePrimary ? 0 : 1;
            try {
                for (int iLoop = iStart; iLoop < this.imageViews.size(); iLoop++) {
                    this.getImageView(iLoop).setFileName("");
                    this.getImageView(iLoop).setFileNameOld("");
                    ViewUtils.setViewVisible(this.getImageView(iLoop), false);
                    ViewUtils.setImageRes(this.getImageView(iLoop), R.drawable.image_loading);
                }
            } catch (Exception ex) {
            }
        }

        public void hideLoading() {
            ViewUtils.setViewVisible(this.getLoadingView(), false);
        }

        public void showLoading() {
            ViewUtils.showView(this.getLoadingView());
        }

        /**
         * Null tasks are ignored. The load queue is cancelled before the new task is queued, so
         * work for a recycled row's earlier position is dropped rather than run after the new
         * load.
         */
        public void postTask(Runnable task) {
            if (task == null) {
                return;
            }
            try {
                this.cancelTasks();
                this.loadQueue.execute(task);
            } catch (Exception e) {
            }
        }

        public void cancelTasks() {
            try {
                this.loadQueue.cancelNow();
            } catch (Exception e) {
            }
        }

        /**
         * Each queue is cancelled in its own try, so a failure on the load queue still lets the
         * render queue be cancelled.
         */
        public void cancelAllTasks() {
            try {
                this.loadQueue.cancelNow();
            } catch (Exception e) {
            }
            try {
                this.renderQueue.cancelNow();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The handler is created here on the main looper, so messages posted from taskQueue or the
     * holders' queues are handled on the UI thread.
     */
    public FileListAdapter(WebtoonViewController.ViewerCallback activityProvider) {
        this.layoutType = 2;
        this.taskQueue = new BackgroundTask();
        this.items = new ArrayList();
        // Synchronized because the queue step on taskQueue and binding code on the main thread
        // both change it.
        this.pendingPaths = Collections.synchronizedList(new ArrayList());
        this.fileCache = new app.settings3.FileCache();
        this.focusIndex = -1;
        this.loadCount = 0;
        this.recyclerView = null;
        this.currentImage = null;
        this.handler = null;
        this.refreshTask = null;
        this.currentFolder = "";
        this.scaleType = ImageView.ScaleType.FIT_CENTER;
        this.loading = false;
        this.activityProvider = activityProvider;
        this.downloader = FileOps.getCacheManager();
        this.initHandler();
    }

    /**
     * Returns null for any index outside the list instead of throwing, and onBindViewHolder and
     * loadItemImage treat null as nothing to show.
     */
    public ThumbnailUtil.AnalysisResult getItemAt(int i) {
        if (i >= 0 && i < this.getCount())
            return (ThumbnailUtil.AnalysisResult) this.items.get(i);
        return null;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.grid_item_file_image_zoom_list, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.onBindViewHolder((ItemViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Resets the row to a loading state and starts the image load for the holder's current adapter
     * position. Any exception is swallowed, so a bad row never stops the RecyclerView from binding
     * others.
     */
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        TEzViewImage imageView = holder.getPrimaryImage();
        try {
            this.currentImage = imageView;
            if (imageView == null) {
                return;
            }
            // Binding a different position restarts the reload budget used by onItemLoaded.
            if (holder.boundIndex != holder.getAdapterPosition()) holder.retryCount = 0;
            // A holder with no adapter position, such as one being removed, is left unloaded.
            if (holder.getAdapterPosition() < 0) {
                return;
            }
            int iPos = holder.getAdapterPosition();
            imageView.pageIndex = iPos;
            // Both of the holder's queues are cancelled before the row is reset, so work for its
            // previous position does not run on into the new one.
            holder.cancelAllTasks();
            if (iPos >= 0 && iPos < this.items.size()) {
                if (holder.getLoadingView() != null) {
                    // Tapping the spinner schedules a rebind of this position, which retries the
                    // load.
                    holder.getLoadingView().setOnClickListener(v -> this.onItemClick(holder, v));
                }
                holder.showLoading();
                // The primary view is kept and reset separately below, while the extra strip views
                // are hidden.
                holder.resetImages(false);
                holder.currentPath = "";
                imageView.setFileName("");
                imageView.setFileNameOld("");
                ViewUtils.setImageRes(imageView, R.drawable.image_loading);
                imageView.setFilePath("", false);
                holder.getSecondaryImage().setFilePath("", false);
                // The primary view is set up here and again in the loop, since imageViews also
                // holds it at index 0.
                this.setupImageListener(imageView);
                try {
                    for (TEzViewImage targetView : (List<TEzViewImage>) holder.getImageViews()) {
                        this.setupImageListener(targetView);
                    }
                } catch (Exception ignored) {
                }
                if (holder.boundIndex != iPos) {
                    ViewUtils.setImageRes(imageView, R.drawable.image_loading);
                }
                holder.boundIndex = iPos;
                ThumbnailUtil.AnalysisResult result = this.getItemAt(iPos);
                if (result == null) {
                    return;
                }
                // isValidItem only checks for nulls, which imageView already passed above.
                if (!this.isValidItem(holder, iPos, imageView)) {
                    holder.cancelAllTasks();
                    return;
                }
                imageView.pageOffset = iPos;
                this.loadItemImage(holder, iPos, imageView, result);
            } else {
                this.hideItemImages(holder);
            }
        } catch (Exception ignored) {
        }
    }

    private void onItemClick(ItemViewHolder holder, View view) {
        this.scheduleItemLoad(holder.getAdapterPosition());
    }

    /**
     * Chooses how a row gets its image. A result whose named-volume file is still missing goes to
     * prioritizeItem, and the row waits for the download. A detail path that exists locally is
     * shown right away, except AVIF or PSD files that BitmapLoader has not cached, which are
     * decoded on the holder's load queue first. In every other case loadFromDisk searches for the
     * file on that queue.
     */
    public void loadItemImage(ItemViewHolder holder, final int pos, final TEzViewImage imageView, final ThumbnailUtil.AnalysisResult result) {
        try {
            if (result == null) {
                this.hideItemImages(holder);
                return;
            } else {
                holder.showLoading();
                if (this.prioritizeItem(result)) {
                    return;
                } else {
                    // A negative position means the holder is detached, so the row is hidden.
                    // Otherwise the value is captured for the queued lambdas below.
                    int posNow = holder.getAdapterPosition();
                    if (posNow < 0) {
                        this.hideItemImages(holder);
                        return;
                    } else {
                        final Context ctx = holder.itemView.getContext();
                        final String rawPath = result.detail;
                        // An empty detail stays empty, so it fails the existence check and goes to
                        // loadFromDisk.
                        final String path = rawPath.isEmpty() ? rawPath : StoragePaths.resolveAbsolute(ctx, rawPath);
                        if (!path.isEmpty() && this.fileExists(ctx, path)) {
                            holder.currentPath = path;
                            if (FileType.isAvifOrPsdName(path, true) && !BitmapLoader.isCached(ctx, path, CacheConfig.thumbFromDefault(false), 0)) {
                                holder.postTask(() -> this.loadAndShow(ctx, path, holder, posNow, result, imageView));
                            } else {
                                this.displayImage(ctx, holder, posNow, 0L, result.name, imageView, path, null, true);
                            }
                        } else {
                            holder.postTask(() -> this.loadFromDisk(holder, posNow, imageView, result, ctx));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the holder's load queue. It decodes the file with BitmapLoader and passes the bitmap
     * to displayImage, which then skips its own AVIF and PSD decode.
     */
    private void loadAndShow(Context ctx, String path, ItemViewHolder holder, int posNow, ThumbnailUtil.AnalysisResult result, TEzViewImage imageView) {
        Bitmap bmp = BitmapLoader.loadByFlag(ctx, path, false, 0);
        this.displayImage(ctx, holder, posNow, 0L, result.name, imageView, path, bmp, true);
    }

    /**
     * Runs on the holder's load queue. When resolveImagePath finds a file, its resolved path is
     * written into result.detail and the row is scheduled for a rebind; the next bind sees the
     * existing file in loadItemImage and displays it directly. Every other outcome hides the row.
     */
    private void loadFromDisk(ItemViewHolder holder, int posNow, TEzViewImage imageView, ThumbnailUtil.AnalysisResult result, Context ctx) {
        try {
            long elapsed = holder.getElapsedTime();
            if (!this.isValidItem(holder, posNow, imageView)) {
                return;
            }
            String found = this.resolveImagePath(holder, posNow, elapsed, imageView, result.name);
            if (found.isEmpty()) {
                this.hideItemImages(holder);
            } else if (holder.getAdapterPosition() < 0) {
                this.hideItemImages(holder);
            } else {
                String resolved = StoragePaths.resolveAbsolute(this.getActivity(), found);
                boolean namedExists = StoragePaths.isNamedVolumePath(this.getActivity(), found);
                // A named-volume path is trusted below only after this explicit check, so a
                // missing download hides the row.
                if (namedExists && !this.fileExists(this.getActivity(), resolved)) {
                    this.hideItemImages(holder);
                    return;
                }
                // the item is hidden unless its refresh has been scheduled
                boolean hide = true;
                try {
                    if (!resolved.isEmpty() && (namedExists || this.fileExists(ctx, resolved)) && holder.getAdapterPosition() >= 0) {
                        holder.currentPath = resolved;
                        // result is the list element itself, so this detail is what the next bind
                        // of this position reads.
                        result.detail = resolved;
                        hide = false;
                        // Goes through the handler as CODE_FILELIST_UPDATE_ITEM_INDEX, which ends
                        // in notifyItemChanged on the main thread.
                        this.scheduleItemLoad(posNow);
                    }
                } finally {
                    if (hide) {
                        this.hideItemImages(holder);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only checks that holder and imageView are non-null; pos is not consulted.
     */
    public boolean isValidItem(ItemViewHolder holder, int pos, TEzViewImage imageView) {
        return holder != null && imageView != null;
    }

    /**
     * Looks for a local file for the row in three steps and returns its path, or an empty string
     * when none is found or anything throws. First, for a zip book with a renderer, it uses the
     * cached page or renders one on demand. Next, for a PDF book, it reads the page at pos from
     * the cache or decodes it into the cache. Last, it uses the progress dialog's default or
     * fallback path if that names an image type.
     */
    public String resolveImagePath(ItemViewHolder holder, int pos, long elapsedMs, TEzViewImage imageView, String filePath) {
        try {
            Context ctx = imageView.getContext();
            BookItem bookItem = FileOps.getProgressDialog().getCurrentBook(ctx);
            if (bookItem != null && bookItem.getRender() != null && FileType.isZipName(bookItem.getName())) {
                String cachePath = EpubLoader.cachePathForBook(ctx, bookItem, filePath, BookItem.getPathWithSeparator(ctx, bookItem, "/", false), true);
                if (this.fileExists(ctx, cachePath)) {
                    return cachePath;
                }
                try {
                    // Without a name match, the row position is used as the child index.
                    int imageIndex = pos;
                    BookEntry parsed = BookEntry.parse(filePath);
                    if (parsed != null) {
                        // The entry is joined with tab separators, so the text after the last tab
                        // (character 9) is its final segment, which is looked up by name among the
                        // book's children.
                        String pathInner = parsed.joinSegments("\t", true, false);
                        int lastSep = pathInner.lastIndexOf(9);
                        if (lastSep >= 0) {
                            String target = pathInner.substring(lastSep + 1);
                            int found = BookItem.indexOfName(bookItem.getChildren(), target);
                            if (found >= 0) {
                                imageIndex = found;
                            }
                        }
                    }
                    // Clamps to the last child: with ten children an index of 12 becomes 9. An
                    // empty child list gives -1, so the get below throws into the catch and the
                    // search moves on to the PDF check.
                    if (imageIndex >= bookItem.getChildren().size()) {
                        imageIndex = bookItem.getChildren().size() - 1;
                    }
                    BookItem child = (BookItem) bookItem.getChildren().get(imageIndex);
                    String folderPath = FileOps.getProgressDialog().getBookPathFor(ctx, child);
                    BookEntry folderEntry = BookEntry.parse(folderPath);
                    if (folderEntry != null) {
                        folderPath = StoragePaths.resolveAbsolute(ctx, folderEntry.getPath());
                        if (this.fileExists(ctx, folderPath)) {
                            return folderPath;
                        }
                    }
                    // The page is rendered into folderPath, and that path is returned without
                    // checking that the write succeeded; loadFromDisk checks existence again
                    // before using it.
                    holder.showLoading();
                    // The document is opened only once and stays open for later pages.
                    if (!bookItem.getRender().isOpened()) {
                        bookItem.getRender().openDocument(ctx);
                    }
                    bookItem.getRender().renderPage(ctx, folderPath, child.getName());
                    return folderPath;
                } catch (Exception ignored) {
                }
            }
            // Runs only when the book file exists locally; a pos outside the child list skips to
            // the fallback below.
            if (bookItem != null && FileType.typeOfName(bookItem.getName()) == FileType.PDF) {
                try {
                    String bookPath = BookItem.getDisplayPath(ctx, bookItem);
                    if (this.fileExists(ctx, bookPath)) {
                        List children = bookItem.getChildren();
                        if (pos >= 0 && pos < children.size()) {
                            BookItem child = (BookItem) children.get(pos);
                            String folderPath = BookItem.getDisplayPath(ctx, child);
                            if (this.fileExists(ctx, folderPath)) {
                                return folderPath;
                            }
                            // Only the page at the row position is decoded and saved; a later bind
                            // finds the saved file through the existence check above. The decoder
                            // opened the document for this page alone and closes it again.
                            BitmapDecoder decoder = new PdfDecoder(false);
                            decoder.open(ctx, bookPath);
                            CacheConfig cacheCfg = CacheConfig.thumbFromDefault(false);
                            try {
                                if (decoder.saveToCache(ctx, folderPath, pos, cacheCfg)) {
                                    return folderPath;
                                }
                            } finally {
                                decoder.reset();
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Fallback for loose files: the name must be openable, then the progress dialog's
            // default path is tried, and its fallback path when the default path's file is
            // missing.
            holder.showLoading();
            if (!FileOps.getProgressDialog().isOpenable(ctx, filePath, -1)) {
                return "";
            }
            filePath = FileOps.getProgressDialog().getDefaultPath(ctx);
            BookEntry verified = BookEntry.parse(filePath);
            if (verified != null && !this.fileExists(ctx, StoragePaths.resolveAbsolute(ctx, verified.getPath()))) {
                filePath = FileOps.getProgressDialog().getFallbackPath(ctx);
                verified = BookEntry.parse(filePath);
            }
            if (verified == null) {
                return "";
            } else {
                filePath = verified.getPath();
                // Only image types are accepted; anything else yields an empty string, which makes
                // loadFromDisk hide the row.
                FileType ft = FileType.typeOfViewable(filePath);
                if (!FileType.isImageType(ft)) {
                    return "";
                } else {
                    return this.isValidItem(holder, pos, imageView) ? filePath : "";
                }
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Prepares the two half-page file names and starts the load for a whole, unsplit image. The
     * half pages sit next to the cache copy of the image: a file outside the cache directory is
     * first mapped to its cached path, and the left and right suffixes are appended to that. With
     * RIGHT_LEFT reading the pair is swapped, so page1 is the right half.
     */
    private void loadWebtoonImage(Context ctx, ItemViewHolder holder, int posNow, long elapsedMs, TEzViewImage imageView, RequestOptions request, String imagePath, Bitmap bitmapData, boolean useGlide) {
        String cachedPath;
        try {
            if (holder.getAdapterPosition() < 0) {
                this.hideItemImages(holder);
                return;
            }
            if (imageView == null) {
                return;
            }
            cachedPath = imagePath;
            if (!CachePaths.isInCacheDir(ctx, imagePath)) {
                String cachePath = CachePaths.getCachedPath(ctx, CachePaths.getCachePathFor(ctx, imagePath));
                cachedPath = cachePath;
            }
            String winA = cachedPath + "_webtoon_left_.jpg";
            String winB = cachedPath + "_webtoon_right_.jpg";
            String firstPage = winA;
            String secondPage = winB;
            if (MyApp.instance.getViewDirect() == ViewDirection.RIGHT_LEFT) {
                firstPage = winB;
                secondPage = winA;
            }
            // The page mode is read now and passed along; the load then runs immediately on the
            // calling thread rather than being posted.
            PageViewMode pageMode = MyApp.instance.getPageViewMode();
            final String page1 = firstPage;
            final String page2 = secondPage;
            ((Runnable) () -> this.loadWebtoonImages(holder, ctx, imagePath, bitmapData, request, posNow, imageView, pageMode, useGlide, winA, winB, page1, page2)).run();
        } catch (Exception ignored) {
            ViewUtils.setViewVisible(imageView, false);
        }
    }

    /**
     * This load bypasses Glide's disk and memory caches and skips animation. SplitImageTarget
     * receives the bitmap together with both half-page names and the page mode.
     */
    private void loadWebtoonImages(ItemViewHolder holder, Context ctx, String path, Bitmap bitmap, RequestOptions request, int posNow, TEzViewImage imageView, PageViewMode pageMode, boolean useGlide, String winA, String winB, String page1, String page2) {
        holder.showLoading();
        ImageLoader.loadBitmapOrString(ctx, path, bitmap, 0)
                .apply(request)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new SplitImageTarget(this, holder, posNow, imageView, path, pageMode, ctx, useGlide, winA, winB, page1, page2));
    }

    /**
     * Loads one strip of a tall image into its own view. A detached holder hides the whole row,
     * and a failure hides only this view.
     */
    private void loadImage(Context ctx, ItemViewHolder holder, int posNow, long elapsedMs, TEzViewImage imageView, RequestOptions request, String imagePath, Bitmap bitmapData, boolean useGlide) {
        try {
            if (holder.getAdapterPosition() < 0) {
                this.hideItemImages(holder);
                return;
            }
            if (imageView == null) {
                return;
            }
            ((Runnable) () -> this.loadGlideImage(ctx, imagePath, bitmapData, request, holder, posNow, imageView, useGlide)).run();
        } catch (Exception ignored) {
            ViewUtils.setViewVisible(imageView, false);
        }
    }

    /**
     * Unlike the half-page load, this request keeps the default caching; SingleImageTarget
     * receives the result for this one view.
     */
    private void loadGlideImage(Context ctx, String path, Bitmap bitmap, RequestOptions request, ItemViewHolder holder, int posNow, TEzViewImage imageView, boolean useGlide) {
        ImageLoader.loadBitmapOrString(ctx, path, bitmap, 0)
                .apply(request)
                .dontAnimate()
                .into(new SingleImageTarget(this, holder, posNow, imageView, path, useGlide));
    }

    /**
     * Shows an image file in a row, either whole or cut into horizontal strips. The size comes
     * from the given or decoded bitmap, or else from the file header through readImageSize; only
     * the header case can split, when getSplitHeight returns a positive strip height. Without a
     * split, view transforms are added to the request and loadWebtoonImage takes over. With a
     * split, BitmapRegionDecoder cuts the strips, and loadImage sends each one to its own view.
     */
    public void displayImage(Context ctx, ItemViewHolder holder, int position, long elapsedMs, String sourcePath, TEzViewImage imageView, String imagePath, Bitmap bitmapData, boolean useGlide) {
        String basePath = imagePath;
        if (imageView == null) {
            return;
        }
        Point imageSize = null;
        int splitHeight = 0;
        int splitCount = 0;
        RequestOptions request;
        try {
            ViewUtils.setScaleType(imageView, this.scaleType);
            if (!this.isValidItem(holder, position, imageView)) {
                return;
            }
            if (holder.getAdapterPosition() < 0) {
                return;
            }
            // Only Glide loads record the file name on the view.
            if (useGlide) {
                imageView.setFileName(imagePath);
            }
            List transforms = new ArrayList<>();
            // Every request here is limited to 1920 through override, before any transforms are
            // added.
            request = ImageLoader.createRequestOptions(false).override(1920);
            Bitmap bitmap;
            // AVIF and PSD files arriving without a bitmap, such as ones already cached by
            // BitmapLoader, are decoded here; a failure keeps bitmapData, which is null in this
            // branch.
            if (bitmapData == null && FileType.isAvifOrPsdName(imagePath, true)) {
                try {
                    bitmap = BitmapLoader.loadByFlag(ctx, imagePath, false, 0);
                } catch (Exception ignored) {
                    bitmap = bitmapData;
                }
            } else {
                bitmap = bitmapData;
            }
            if (bitmap != null) {
                try {
                    Point bitmapSize = new Point(bitmap.getWidth(), bitmap.getHeight());
                    // transforms is still empty at the first check that runs, so the view's
                    // transforms are built once from whichever size is known, or with no size at
                    // the final check.
                    if (useGlide && transforms.isEmpty()) {
                        imageView.buildTransforms(transforms, false, bitmapSize, false);
                        if (!transforms.isEmpty()) {
                            request = request.transform(new MultiTransformation<Bitmap>(transforms));
                        }
                    }
                } catch (Exception ignored) {
                }
            } else {
                imageSize = ThumbnailUtil.readImageSize(ctx, imagePath);
                if (imageSize != null) {
                    if (useGlide && transforms.isEmpty()) {
                        imageView.buildTransforms(transforms, false, imageSize, false);
                        if (!transforms.isEmpty()) {
                            request = request.transform(new MultiTransformation<Bitmap>(transforms));
                        }
                    }
                    splitHeight = ThumbnailUtil.getSplitHeight(imageSize);
                    // Example: a height of 5000 with a strip height of 2000 gives 2 strips plus a
                    // third for the 1000-pixel rest, while a height of 4100 gives 2 strips, the
                    // last one absorbing the 100-pixel rest.
                    if (splitHeight > 0) {
                        int height = imageSize.y;
                        splitCount = height / splitHeight;
                        // a remainder of 256 pixels or more gets a part of its own
                        if (height % splitHeight >= 256) {
                            splitCount++;
                        }
                        // The extra views are cleared before the strips fill them, and the spinner
                        // stays up meanwhile.
                        holder.resetImages(false);
                        holder.showLoading();
                        CachePaths.getCachePathFor(ctx, imagePath);
                    }
                }
            }
            // No split, either because the bitmap was already known or because the image is short
            // enough, so one load handles the whole image.
            if (splitHeight <= 0) {
                if (useGlide && transforms.isEmpty()) {
                    imageView.buildTransforms(transforms, false, null, false);
                    if (!transforms.isEmpty()) {
                        request = request.transform(new MultiTransformation<Bitmap>(transforms));
                    }
                }
                this.loadWebtoonImage(ctx, holder, position, elapsedMs, imageView, request, imagePath, bitmap, useGlide);
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        // tall images are decoded in horizontal strips, one strip per image view
        try (InputStream stream = SafFileUtils.openInputStream(ctx, imagePath);
             BufferedInputStream buffered = new BufferedInputStream(stream)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(buffered, true);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each strip's bottom is its top plus the strip height minus one, and the last strip
            // runs to the image's final row; for 5000 rows in strips of 2000 the tops are 0, 2000
            // and 4000.
            Rect rect = new Rect(0, 0, imageSize.x - 1, imageSize.y - 1);
            for (int index = 0; index < splitCount; index++) {
                // Strip views get the item count as their mode, the same value applyViewerSettings
                // gives.
                holder.getImageView(index).mode = this.getItemCount();
                holder.getImageView(index).keepCached = true;
                int top = rect.top;
                rect.bottom = top + splitHeight - 1;
                if (index == splitCount - 1) {
                    rect.bottom = imageSize.y - 1;
                }
                // Stops once the next strip would start below the image.
                if (top >= imageSize.y) {
                    break;
                }
                // Each strip has its own cache file, named after the base path and the strip
                // index.
                String splitPath = CachePaths.getCacheFile(ctx, basePath + ".split_" + index + ".jpg", true);
                Bitmap part;
                // When the strip file already exists by the check with 50000L, nothing is decoded
                // and the view loads that file. Otherwise the region is decoded and written to the
                // strip file, and the decoded bitmap itself is passed to the view.
                if (SafFileUtils.exists(ctx, splitPath, 50000L)) {
                    part = null;
                } else {
                    part = decoder.decodeRegion(rect, options);
                    ThumbnailUtil.saveBitmap(ctx, splitPath, part, true);
                    splitPath = basePath;
                }
                this.loadImage(ctx, holder, position, elapsedMs, holder.getImageView(index), request, splitPath, part, useGlide);
                // The rectangle moves down one strip height per pass.
                rect.top += splitHeight;
                basePath = splitPath;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called through finishItem by the Glide targets. It shows the row again, clears the extra
     * views and asks for up to two rebinds of the same position, 200 ms apart. Over three loads
     * retryCount goes 1, 2, 3, and only the first two ask again; onBindViewHolder resets the count
     * only when the position changes, so the limit holds across these rebinds.
     */
    private void onItemLoaded(ItemViewHolder holder, int posNow) {
        try {
            this.showItemImages(holder);
            holder.resetImages(false);
            holder.showLoading();
            ++holder.retryCount;
            if (holder.retryCount <= 2) {
                this.requestItemUpdate(posNow, 200);
            }
        } catch (Exception ignored) {
        }
    }

    public void onSelectedPath(String name) {
    }

    /**
     * One step of the download queue, run on taskQueue. It takes the next named-volume path and
     * acts on it: an unparsable path sends MSG_FILE_OPEN_DOWN_ERROR, and a file already present
     * sends MSG_FILE_OPEN_DOWN_OK. A missing file gets a Downloading toast and is handed to the
     * downloader, with the handler for its replies. Several codes in handleCommonMessage call
     * startPendingLoad, which runs the next step.
     */
    private void tryOpenNextFile() {
        try {
            // An empty queue also stops taskQueue and clears the loading flag.
            if (this.pendingCount() <= 0) {
                this.cancelPending();
                return;
            }
            try {
                // Storage that is not ready ends this step before polling, so the path stays
                // queued.
                if (!this.getDownloader().getCurrentStorage().isReady(this.getActivity())) {
                    return;
                }
            } catch (Exception ignored) {
            }
            String path = this.pollPendingPath();
            BookEntry parsed = BookEntry.parse(path);
            app.settings3.AppMessage pending;
            if (parsed == null) {
                pending = app.settings3.AppMessage.MSG_FILE_OPEN_DOWN_ERROR;
                ViewUtils.sendMessageWithText(this.handler, pending.getValue(), path);
            } else {
                String filePath = parsed.getFirstSegment();
                filePath = this.resolveFilePath(filePath);
                if (this.isFileReady(this.getActivity(), filePath, 0L)) {
                    pending = app.settings3.AppMessage.MSG_FILE_OPEN_DOWN_OK;
                    ViewUtils.sendMessageWithText(this.handler, pending.getValue(), parsed.getFirstSegment());
                } else {
                    try {
                        BookEntry statusEntry = BookEntry.parse(parsed.getFirstSegment());
                        // The toast names only the file part of the first segment, or just says
                        // Downloading when that segment cannot be parsed again.
                        String statusText = statusEntry != null ? "Downloading " + ViewUtils.getFileName(statusEntry.getFirstSegment()) : "Downloading";
                        ViewUtils.sendMessageWithText(this.handler, app.settings3.AppMessage.WM_MSG_TOAST.getValue(), statusText);
                    } catch (Exception ignored) {
                    }
                    this.getDownloader().openFile(
                            this.getActivity(),
                            this.handler,
                            new EmptyTarget(this),
                            parsed.getFirstSegment(),
                            FileKind.IMAGE,
                            true
                    );
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void onPaused() {
    }

    /**
     * Posts CODE_FILELIST_UPDATE_ITEM with the entry's first segment stripped of its root alias;
     * handleMessage passes it to onFileUpdate, which refreshes the matching row.
     */
    public void queueFileUpdate(String found) {
        try {
            BookEntry entry = BookEntry.parse(found);
            if (entry == null) {
                return;
            }
            String path = StoragePaths.stripRootAlias(this.getActivity(), entry.getFirstSegment());
            if (path != null && !path.isEmpty()) {
                this.postAppMessageText(app.settings3.AppMessage.CODE_FILELIST_UPDATE_ITEM, path);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Out-of-range indexes are dropped here, and again after parsing in handleMessage, since the
     * list may change during the delay. Example: requestItemUpdate(3, 200) posts the text 3, which
     * arrives 200 ms later and becomes notifyItemChanged(3).
     */
    public void requestItemUpdate(int idx, int delayMs) {
        try {
            if (idx >= 0 && idx < this.getItemCount()) {
                this.postAppMessage(app.settings3.AppMessage.CODE_FILELIST_UPDATE_ITEM_INDEX, delayMs, String.valueOf(idx));
            }
        } catch (Exception ignored) {
        }
    }

    public void scheduleItemLoad(int idx) {
        this.requestItemUpdate(idx, 0);
    }

    /**
     * Uses getHandler rather than the field, so the handler is created first if it does not exist
     * yet.
     */
    public void postAppMessage(app.settings3.AppMessage msgType, int delayMs, String... extras) {
        ViewUtils.sendMessage(this.getHandler(), msgType.getValue(), delayMs, extras);
    }

    public void postAppMessageText(app.settings3.AppMessage msgType, String... extras) {
        this.postAppMessage(msgType, 0, extras);
    }

    /**
     * Fallback for codes that handleMessage does not handle itself, matched by the enum's ordinal.
     * The file-name argument comes from the message's file extra, or from the downloader's result
     * bundle when that is empty. Most download-result codes log and call startPendingLoad to run
     * the next queue step; some also show their message, and 253 first refreshes the named row.
     * The method returns false only when it throws.
     */
    private boolean handleCommonMessage(Message msg) {
        try {
            app.settings3.AppMessage msgCode = app.settings3.AppMessage.fromValue(msg.what);
            String nameArg = "";
            try {
                if (msg.getData() != null)
                    nameArg = msg.getData().getString("file");
                if (nameArg.isEmpty()) {
                    nameArg = ViewUtils.getBundleString(this.getDownloader().getResultBundle(), "file_name");
                }
            } catch (Exception ignored) {
            }
            // dispatched on the message's enum ordinal
            switch (msgCode.ordinal()) {
                case 210:
                    break;
                case 211:
                    MyApp.instance.showMessage(this.getActivity(), msgCode);
                    break;
                case 205:
                    ErrorLogger.log();
                    return true;
                case 207:
                    break;
                case 206:
                    MessageDispatcher.showLevelResource(this.getActivity().getApplicationContext(), LogLevel.SYSTEM, R.string.full_screen_error);
                    break;
                // 233 logs and restarts the queue, then falls through to the plain return true of
                // the cases below.
                case 233:
                    ErrorLogger.log();
                    this.startPendingLoad();
                case 258:
                case 236:
                case 259:
                case 237:
                    return true;
                case 224:
                case 257:
                case 235:
                case 271:
                case 272:
                case 273:
                    ErrorLogger.log();
                    this.startPendingLoad();
                    MyApp.instance.showMessage(this.getActivity(), msgCode);
                    return true;
                case 232:
                    ErrorLogger.log();
                    this.startPendingLoad();
                    return true;
                case 255:
                    ErrorLogger.log();
                    this.startPendingLoad();
                    return true;
                case 253:
                    ErrorLogger.log();
                    this.queueFileUpdate(nameArg);
                    this.startPendingLoad();
                    return true;
                // Unlisted codes show their message and then fall through to the return true of
                // 270 and 222.
                default:
                    MyApp.instance.showMessage(this.getActivity(), msgCode);
                case 270:
                case 222:
                    return true;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Creates the handler only once; getHandler and the constructor both call this.
     */
    public void initHandler() {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        }
    }

    /**
     * Width available to an image: the screen width when known, else the view's width, less the
     * left and right padding. Below 10 pixels, the decor view's laid-out size is used, then its
     * measured size. Both values are clamped to at least 1, and a failure returns the Point as it
     * was created, 0 by 0.
     */
    public Point getImageSize(TEzViewImage imageView) {
        Point size = new Point();
        try {
            int lpad = MyApp.instance.getPaddingLeft();
            int rpad = MyApp.instance.getPaddingRight();
            if (MyApp.instance.isPaddingSwapped()) {
                rpad = lpad;
            }
            int w = imageView.getWidth();
            int h = imageView.getWidth();
            Point screen = ViewUtils.getScreenSize(this.getActivity());
            if (screen != null && screen.x > 0) {
                w = screen.x;
                h = screen.y;
            }
            w = w - lpad - rpad;
            if (w < 10) {
                View decorView = this.getActivity().getWindow().getDecorView();
                w = decorView.getWidth() - lpad - rpad;
                h = decorView.getHeight();
                if (w < 10) {
                    w = decorView.getMeasuredWidth() - lpad - rpad;
                    h = decorView.getMeasuredHeight();
                }
            }
            size.set(w <= 1 ? 1 : w, h <= 1 ? 1 : h);
        } catch (Exception ignored) {
        }
        return size;
    }

    /**
     * Wires a view to the host activity: background colour changes paint view_content, and path
     * events open the path through MyApp, with onPathSelected also recording it as lastPath.
     * Viewer settings are applied next. The finally block resets the view's cache and ends
     * suppression even if setup throws.
     */
    public void setupImageListener(TEzViewImage imageView) {
        if (imageView == null) {
            return;
        }
        try {
            imageView.keepCached = true;
            imageView.setRootActivity(this.getHostActivity());
            imageView.setOnListener(new ActionListener() {
                @Override
                public void onBackColorChanged(int listId, int color, boolean zoomed, boolean swiped) {
                    try {
                        View target = FileListAdapter.this.getHostActivity().findViewById(R.id.view_content);
                        if (target != null) {
                            target.setBackgroundColor(color);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onPathSelected(String value) {
                    MyApp.instance.openPath(FileListAdapter.this.getHostActivity(), value);
                    MyApp.instance.lastPath = value;
                }

                @Override
                public void onPathOpened(String value) {
                    MyApp.instance.openPath(FileListAdapter.this.getHostActivity(), value);
                }
            });
            this.applyViewerSettings(imageView);
        } catch (Exception ignored) {
        } finally {
            imageView.resetCache();
            imageView.endSuppress();
        }
    }

    /**
     * Runs on the main thread for each message posted to this adapter's handler and reads from a
     * copy made with copyFrom. List, connection and progress codes are handled here. Any other
     * code goes to MessageDispatcher first and then, if unhandled, to handleCommonMessage; an
     * exception also ends in handleCommonMessage.
     */
    private boolean handleMessage(Message msg) {
        Message copy = new Message();
        copy.copyFrom(msg);
        try {
            MyApp.instance.cancelHandler(this.handler);
            app.settings3.AppMessage msgCode = app.settings3.AppMessage.fromValue(copy.what);
            String arg = "";
            try {
                if (copy.getData() != null)
                    arg = copy.getData().getString("file");
            } catch (Exception ignored) {
            }
            switch (msgCode) {
                case MSG_DEVICE_LOGIN_REQ:
                    this.getDownloader().refreshGdrive(this.getActivity());
                    break;
                case MSG_CONNECT_OK:
                    // A finished connection starts the queue that loadPendingFiles could not
                    // start, and a failed one stops it.
                    this.startPendingLoad();
                    break;
                case MSG_CONNECT_ERROR:
                    this.cancelPending();
                    break;
                case CODE_FILELIST_UPDATE_ITEM:
                    this.onFileUpdate(arg);
                    break;
                case CODE_FILELIST_UPDATE:
                    this.notifyDataSetChanged();
                    break;
                case CODE_FILELIST_UPDATE_ITEM_INDEX:
                    try {
                        // The index travels as text; anything that is not a number is ignored.
                        int pos = Integer.parseInt(arg);
                        if (pos >= 0 && pos < this.getItemCount()) {
                            this.selectItem(pos);
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case MSG_SHOW: {
                    int errorCode = this.getDownloader().getErrorCode();
                    if (errorCode != 0) {
                        MyApp.instance.showErrorMessage(this.getActivity(), app.settings3.AppMessage.MSG_ERROR, errorCode);
                    }
                    break;
                }
                case WM_MSG_PROGRESS_DELAY_CLOSE:
                    if (this.getCurrentImage() != null) {
                        this.getCurrentImage().setLoading(false);
                    }
                    MyApp.instance.hideProgress();
                    break;
                case WM_MSG_PROGRESS_SHOW:
                    MyApp.instance.showProgress(this.getActivity(), MyApp.instance.progressStyle);
                    break;
                case WM_TITLE_BAR_UPDATE:
                    break;
                case WM_MSG_TOAST:
                    MessageDispatcher.showLevelTextFlagged(this.getActivity(), LogLevel.SYSTEM, arg, true);
                    break;
                // WM_MSG_FILE_FIRST shows its hint and falls through to the file-open codes, which
                // need nothing here.
                case WM_MSG_FILE_FIRST:
                    MessageDispatcher.showLevelResource(this.getActivity().getApplicationContext(), LogLevel.SYSTEM, R.string.hint001);
                case WM_FILE_OPEN_PREV_NEXT_SELECT:
                case WM_FILE_OPEN_REQ_TWOPAGE:
                case WM_FILE_OPEN_REQ_TWOPAGE_BLANK:
                case WM_FILE_OPEN_REQ:
                case WM_FILE_OPEN_REQ_TOON_MODE_START:
                case WM_FILE_OPEN_REQ_TOON_MODE:
                case WM_FILE_OPEN_REQ_THREAD:
                case WM_FILE_OPEN_REQ_AUTO:
                case WM_FILE_OPEN_REQ_AUTO_THREAD:
                case WM_FILE_OPEN_REQ_THREAD_MAIN:
                case WM_FILE_OPEN_NEXT:
                    break;
                case WM_MSG_FILE_LAST:
                    MessageDispatcher.showLevelResource(this.getActivity().getApplicationContext(), LogLevel.SYSTEM, R.string.hint002);
                    break;
                default:
                    if (MessageDispatcher.handleMessage(this.getActivity(), copy, msgCode)) {
                        return true;
                    }
                    return this.handleCommonMessage(copy);
            }
            return true;
        } catch (Exception ignored) {
            return this.handleCommonMessage(copy);
        }
    }

    public void resizeImageView(TEzViewImage imageView, int targetW, int targetH) {
        this.resizeImage(imageView, targetW, targetH);
    }

    /**
     * resizeImageView and this method both end in resizeImageFlagged with measuring set to true.
     */
    public void resizeImage(TEzViewImage imageView, int bitmapW, int bitmapH) {
        this.resizeImageFlagged(imageView, bitmapW, bitmapH, true);
    }

    /**
     * Sets the view's height so the bitmap keeps its aspect ratio at the available width, with the
     * width set to match parent (-1). Example: an available width of 1080 and a bitmap of 800 by
     * 2400 give 1080 / 800 * 2400 = 3240. Sizes of 1 or less count as 1, and layout is requested
     * only when the height or width actually changes.
     */
    public void resizeImageFlagged(TEzViewImage imageView, int bitmapW, int bitmapH, boolean measuring) {
        try {
            imageView.measuring = true;
            imageView.sizeLocked = false;
            float wScale = bitmapW <= 1 ? 1.0F : (float) bitmapW;
            float hScale = bitmapH <= 1 ? 1.0F : (float) bitmapH;
            Point size = this.getImageSize(imageView);
            int calculatedH = (int) ((float) size.x / wScale * hScale);
            android.view.ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams.height != calculatedH || layoutParams.width != -1) {
                layoutParams.width = -1;
                layoutParams.height = calculatedH;
                imageView.setLayoutParams(layoutParams);
                imageView.requestLayout();
                if (imageView.getRootView() != null) {
                    imageView.getRootView().requestLayout();
                }
            }
            imageView.setScaleType(this.scaleType);
            imageView.measuring = true;
            imageView.sizeLocked = false;
        } catch (Exception ignored) {
        }
    }

    public void onListChanged() {
    }

    public void onFolderChanged(String name) {
    }

    /**
     * Compares the paths case-insensitively after stripping the root alias from the first segment
     * of name; indexOfFile strips the entry the same way. Null, empty or unparsable names never
     * match.
     */
    private boolean isSameEntry(BookEntry entry, String name) {
        BookEntry parsed;
        if (entry == null) {
            return false;
        } else if (name != null && !name.isEmpty()) {
            parsed = BookEntry.parse(name);
            if (parsed == null) {
                return false;
            } else {
                parsed.setSegment(0, StoragePaths.stripRootAlias(this.getActivity(), parsed.getFirstSegment()));
                return entry.getPath(false, false).equalsIgnoreCase(parsed.getPath(false, false));
            }
        } else {
            return false;
        }
    }

    /**
     * A null bitmap hides the view but is still passed to setBitmapFit; the view is resized only
     * for a real bitmap.
     */
    public void setImageBitmap(TEzViewImage imageView, Bitmap bitmap) {
        try {
            if (bitmap == null) {
                ViewUtils.setViewVisible(imageView, false);
            } else {
                ViewUtils.showView(imageView);
            }
            imageView.setBitmapFit(bitmap);
            this.resizeToBitmap(imageView, bitmap);
        } catch (Exception ignored) {
        }
    }

    public void resizeToBitmap(TEzViewImage imageView, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                this.resizeImageView(imageView, bitmap.getWidth(), bitmap.getHeight());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Any failure from notifyItemRangeChanged, such as one during a layout pass, is swallowed.
     */
    public void updateImageSize(int startIdx, int count) {
        try {
            this.notifyItemRangeChanged(startIdx, count);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first row whose name parses to the same path as the argument, ignoring case, or
     * whose detail equals the raw argument. Rows with unparsable names are skipped even when their
     * detail would match. Returns -1 when nothing matches or on failure.
     */
    public int indexOfPath(String path) {
        try {
            BookEntry target = BookEntry.parse(path);
            if (target == null) {
                return -1;
            }
            String targetStr = target.getPath(false);
            for (int iLoop = 0; iLoop < this.items.size(); iLoop++) {
                target = BookEntry.parse(((ThumbnailUtil.AnalysisResult) this.items.get(iLoop)).name);
                if (target != null) {
                    if (target.getPath(false).equalsIgnoreCase(targetStr)) {
                        return iLoop;
                    }
                    if (((ThumbnailUtil.AnalysisResult) this.items.get(iLoop)).detail.equalsIgnoreCase(path)) {
                        return iLoop;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * All details are searched before any name, so a detail match in a later row wins over a name
     * match in an earlier one. Returns -1 for an unparsable name or no match.
     */
    public int indexOfFile(List items, String name) {
        BookEntry entry = BookEntry.parse(name);
        if (entry == null) {
            return -1;
        } else {
            String cleaned = StoragePaths.stripRootAlias(this.getActivity(), entry.getFirstSegment());
            entry.setSegment(0, cleaned);
            for (int iLoop = 0; iLoop < items.size(); ++iLoop) {
                if (this.isSameEntry(entry, ((ThumbnailUtil.AnalysisResult) items.get(iLoop)).detail)) {
                    return iLoop;
                }
            }
            for (int iLoop = 0; iLoop < items.size(); iLoop++) {
                if (this.isSameEntry(entry, ((ThumbnailUtil.AnalysisResult) items.get(iLoop)).name)) {
                    return iLoop;
                }
            }
            return -1;
        }
    }

    private void hideItemImages(ItemViewHolder holder) {
        ViewUtils.setViewVisible(holder.getContainer(), false);
    }

    private void showItemImages(ItemViewHolder holder) {
        ViewUtils.setViewVisible(holder.getContainer(), true);
    }

    /**
     * Replaces the rows and restarts downloading. The queue is emptied and stopped, and the list
     * is copied and renumbered from 0. The named-volume paths among the new rows then form the new
     * queue, and loading begins. Only the list is copied, not the results, so the index written
     * here also changes the caller's objects. The refresh is notified directly on the main thread
     * and otherwise posted as CODE_FILELIST_UPDATE.
     */
    public void setItems(List items, boolean refresh) {
        try {
            this.clearPending();
            this.cancelPending();
            try {
                this.clearItems();
                this.items.clear();
                this.items.addAll(new ArrayList(items));
                int index = 0;
                for (ThumbnailUtil.AnalysisResult result : (List<ThumbnailUtil.AnalysisResult>) this.items) {
                    result.index = index++;
                }
                this.updatePendingList(items);
                this.cancelPending();
                this.loadPendingFiles();
            } catch (Exception ignored) {
            }
            if (refresh) {
                if (ThreadUtils.isMainThread(false)) {
                    this.notifyDataSetChanged();
                } else {
                    this.postAppMessageText(app.settings3.AppMessage.CODE_FILELIST_UPDATE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Queue entries are the resolved absolute forms of each name's first segment. Only
     * named-volume paths are kept, each at most once, in list order; unparsable names are skipped.
     */
    private void updatePendingList(List results) {
        try {
            this.pendingPaths.clear();
            for (ThumbnailUtil.AnalysisResult result : (List<ThumbnailUtil.AnalysisResult>) results) {
                BookEntry entry = BookEntry.parse(result.name);
                if (entry == null) {
                    continue;
                }
                String resolved = StoragePaths.resolveAbsolute(this.getActivity(), entry.getFirstSegment());
                if (!StoragePaths.isNamedVolumePath(this.getActivity(), resolved) || this.pendingPaths.contains(resolved)) {
                    continue;
                }
                this.pendingPaths.add(resolved);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean fileExists(Context ctx, String path) {
        return this.isFileReady(ctx, path, 0L);
    }

    /**
     * Only the first segment of the parsed path is checked, through fileCache with the given
     * minimum length; an unparsable path counts as missing.
     */
    public boolean isFileReady(Context ctx, String path, long minLength) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return false;
            }
            String resolved = StoragePaths.resolveAbsolute(ctx, entry.getFirstSegment());
            return this.fileCache.exists(ctx, resolved, minLength);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Starts the queue, connecting first when needed; with nothing queued it just cancels. If
     * storage is not ready, the connect call runs on a new thread with this adapter's handler, and
     * the method returns; handleMessage starts the queue on MSG_CONNECT_OK or cancels it on
     * MSG_CONNECT_ERROR. A readiness check that throws is treated as ready.
     */
    public void loadPendingFiles() {
        try {
            if (this.pendingCount() <= 0) {
                this.cancelPending();
                return;
            }
            try {
                if (!this.getDownloader().getCurrentStorage().isReady(this.getActivity())) {
                    Thread bootstrapThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileListAdapter.this.getDownloader().getCurrentStorage().connectWithCallback(FileListAdapter.this.getActivity(), FileListAdapter.this.getHandler(), new FileTaskManager.TaskListener() {
                                    @Override
                                    public boolean useCallbacks() {
                                        return true;
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    bootstrapThread.start();
                    return;
                }
            } catch (Exception ignored) {
            }
            this.startPendingLoad();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs one queue step on taskQueue when paths are queued and storage is ready. Unlike
     * loadPendingFiles it never connects, so while storage is not ready it leaves the queue for a
     * later call.
     */
    public void startPendingLoad() {
        if (this.pendingCount() <= 0) {
            this.cancelPending();
            return;
        }
        try {
            if (!this.getDownloader().getCurrentStorage().isReady(this.getActivity())) {
                return;
            }
        } catch (Exception ignored) {
        }
        this.loading = true;
        this.taskQueue.execute(this.getRefreshTask());
    }

    /**
     * Returns true when the row must wait for a download: its name is on a named volume and its
     * local path, taken from detail or resolved from the name, is missing. That path is moved to
     * the front of the queue without duplication, and the finally block restarts the queue if it
     * was empty or idle. Example: with the queue a, b, c and c requested, it becomes c, a, b.
     */
    public boolean prioritizeItem(ThumbnailUtil.AnalysisResult result) {
        boolean resumeLoad = false;
        try {
            String pathValue = result.name;
            if (!StoragePaths.isNamedVolumePath(this.getActivity(), pathValue)) {
                return false;
            }
            String detailValue = result.detail;
            if (detailValue.isEmpty()) {
                detailValue = this.resolveFilePath(pathValue);
            }
            if (detailValue.isEmpty() || this.fileExists(this.getActivity(), detailValue)) {
                return false;
            }
            try {
                BookEntry entry = BookEntry.parse(pathValue);
                if (entry != null) {
                    pathValue = StoragePaths.stripRootAlias(this.getActivity(), entry.getFirstSegment());
                }
            } catch (Exception ignored) {
            }
            synchronized (this.pendingPaths) {
                resumeLoad = this.pendingPaths.isEmpty() || !this.loading;
                this.pendingPaths.remove(pathValue);
                this.pendingPaths.add(0, pathValue);
            }
            return true;
        } finally {
            if (resumeLoad) {
                this.startPendingLoad();
            }
        }
    }

    /**
     * Stops the running step but keeps the queued paths, unlike clearPending, which empties them
     * without stopping taskQueue.
     */
    public void cancelPending() {
        try {
            this.taskQueue.cancelNow();
        } catch (Exception ignored) {
        }
        this.loading = false;
    }

    /**
     * Despite its name this only reports whether the caller is on the main thread, which
     * selectItem requires.
     */
    private boolean isConnected() {
        return ThreadUtils.isOnMainThread();
    }

    public int getCount() {
        return this.items.size();
    }

    public String getPathAt(int position) {
        if (position >= 0 && position < this.getCount()) {
            return ((ThumbnailUtil.AnalysisResult) this.items.get(position)).name;
        }
        return "";
    }

    /**
     * Refreshes one row, but only when called on the main thread; other threads go through
     * requestItemUpdate and the handler.
     */
    public void selectItem(int position) {
        if (!this.isConnected()) {
            return;
        }
        try {
            if (position >= 0 && position < this.getItemCount()) {
                this.notifyItemChanged(position);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Also empties the download queue, but does not stop a step already running on taskQueue.
     */
    public void clearItems() {
        this.currentImage = null;
        this.items.clear();
        this.clearPending();
    }

    /**
     * Removes entries from the front until one is on a named volume and returns it, dropping the
     * skipped ones; an empty or exhausted queue gives an empty string.
     */
    private String pollPendingPath() {
        synchronized (this.pendingPaths) {
            if (!this.pendingPaths.isEmpty()) {
                while (!this.pendingPaths.isEmpty()) {
                    String next = (String) this.pendingPaths.get(0);
                    this.pendingPaths.remove(0);
                    if (StoragePaths.isNamedVolumePath(this.getActivity(), next)) {
                        return next;
                    }
                }
                return "";
            }
        }
        return "";
    }

    public void clearPending() {
        synchronized (this.pendingPaths) {
            this.pendingPaths.clear();
        }
        this.loading = false;
    }

    private int pendingCount() {
        synchronized (this.pendingPaths) {
            return this.pendingPaths.size();
        }
    }

    /**
     * Returns the first visible row, unless the last visible row is at or past the final one.
     * Example: ten rows with 7 to 9 visible gives 9, and 3 to 5 visible gives 3.
     */
    public int getCurrentIndex() {
        int first = this.getFirstVisiblePosition();
        int last = this.getLastVisiblePosition();
        return last >= this.getCount() - 1 ? last : first;
    }

    public String getCurrentPath() {
        return this.getPathAt(this.getCurrentIndex());
    }

    public String getFirstPath() {
        return this.getPathAt(0);
    }

    public String getLastPath() {
        try {
            if (this.getCount() > 0) {
                return this.getPathAt(this.getCount() - 1);
            }
            return this.getCurrentPath();
        } catch (Exception ignored) {
            return this.getCurrentPath();
        }
    }

    /**
     * Created lazily and then reused, so startPendingLoad always queues the same runnable.
     */
    public Runnable getRefreshTask() {
        Runnable task = this.refreshTask;
        if (task != null) {
            return task;
        }
        Runnable task2 = () -> this.tryOpenNextFile();
        this.refreshTask = task2;
        return task2;
    }

    /**
     * An empty or unparsable path does nothing; an unmatched path gives -1, which selectItem
     * ignores.
     */
    public void onFileUpdate(String firstPath) {
        if (firstPath == null || firstPath.isEmpty()) {
            return;
        }
        try {
            BookEntry entry = BookEntry.parse(firstPath);
            if (entry == null) {
                return;
            }
            String path = StoragePaths.stripRootAlias(this.getActivity(), entry.getFirstSegment());
            int matchIndex = this.indexOfFile(this.items, path);
            this.selectItem(matchIndex);
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks every row changed, so each one rebinds and resizes.
     */
    public void resetSizes() {
        this.updateImageSize(0, this.getCount());
    }

    /**
     * Resets a view and copies the global viewer settings from MyApp onto it, with split mode off
     * and the height reset to browser_normal_height until a bitmap resizes it. The finally block
     * runs even when a setter throws.
     */
    public void applyViewerSettings(TEzViewImage imageView) {
        if (imageView == null) {
            return;
        }
        try {
            ViewUtils.setScaleType(imageView, this.scaleType);
            imageView.reset();
            imageView.incrementCounter();
            ViewUtils.setPadding(imageView, 0, 0, 0, 0);
            imageView.setBackColor("");
            imageView.setBackColorMode(MyApp.instance.getBackColorMode());
            imageView.setAniGif(false);
            imageView.showCurrentDrawable();
            imageView.setViewRotateAngle(MyApp.instance.getViewRotateAngle());
            imageView.setCutCenter(MyApp.instance.getCutCenter());
            imageView.setCutLeft(MyApp.instance.getCutLeft());
            imageView.setCutRight(MyApp.instance.getCutRight());
            imageView.setCutTop(MyApp.instance.getCutTop());
            imageView.setCutBottom(MyApp.instance.getCutBottom());
            imageView.setCutSpace(MyApp.instance.getCutSpace());
            imageView.setViewDirect(MyApp.instance.getViewDirect());
            imageView.setViewEffect_Invert(MyApp.instance.getEffectInvert());
            imageView.setViewEffect_Gray(MyApp.instance.getEffectGray());
            imageView.setViewEffect_Sepia(MyApp.instance.getEffectSepia());
            imageView.setViewEffect_Sharp(MyApp.instance.getEffectSharp());
            imageView.setViewEffect_Bold(MyApp.instance.getEffectBold());
            imageView.setViewEffect_BoldMore(MyApp.instance.getEffectBoldMore());
            imageView.setViewEffect_Dark(MyApp.instance.getEffectDark());
            imageView.setViewEffect_DarkMore(MyApp.instance.getEffectDarkMore());
            imageView.setViewEffect_Gamma(MyApp.instance.getEffectGamma());
            imageView.setAutoCrop(MyApp.instance.getAutoCrop());
            imageView.setSplitMode(PageViewMode.NONE);
            imageView.mode = this.getItemCount();
            imageView.getLayoutParams().height = ViewUtils.getDimensionPixels(imageView.getContext(), R.dimen.browser_normal_height);
        } catch (Exception ignored) {
        } finally {
            imageView.resetCache();
            imageView.endSuppress();
        }
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Returns 0 when no recycler or layout manager is attached, or when the manager is not a
     * LinearLayoutManager.
     */
    public int getFirstVisiblePosition() {
        try {
            LinearLayoutManager layoutManager = this.getLayoutManager2();
            if (layoutManager == null) {
                return 0;
            }
            return layoutManager.findFirstVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getLastVisiblePosition() {
        try {
            LinearLayoutManager layoutManager = this.getLayoutManager2();
            if (layoutManager == null) {
                return 0;
            }
            return layoutManager.findLastVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A layout manager that is not linear makes the cast throw, which is caught and turned into
     * null.
     */
    public LinearLayoutManager getLayoutManager2() {
        try {
            if (this.getRecyclerView() == null) {
                return null;
            }
            return (LinearLayoutManager) this.getRecyclerView().getLayoutManager();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the handler if needed, so posting never sees null.
     */
    public Handler getHandler() {
        this.initHandler();
        return this.handler;
    }

    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return this.activityProvider.getActivity();
    }

    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
        return this.getActivity();
    }

    public FileTaskManager getDownloader() {
        return this.downloader;
    }

    /**
     * Returns null, not an empty string, for empty or unparsable input; otherwise returns the
     * absolute form of the first segment.
     */
    public String resolveFilePath(String maybeRealPath) {
        if (maybeRealPath != null && !maybeRealPath.isEmpty()) {
            BookEntry entry = BookEntry.parse(maybeRealPath);
            if (entry == null) {
                return null;
            }
            return StoragePaths.resolveAbsolute(this.getActivity(), entry.getFirstSegment());
        }
        return null;
    }

    public TEzViewImage getCurrentImage() {
        return this.currentImage;
    }

    // Helpers the Glide targets (SingleImageTarget, SplitImageTarget) call on their adapter.
    public static void finishItem(FileListAdapter adapter, ItemViewHolder holder, int position) {
        // The Glide targets call this when a load completes, which triggers the limited rebind
        // logic in onItemLoaded.
        adapter.onItemLoaded(holder, position);
    }

    public static void hideImage(FileListAdapter adapter, ItemViewHolder holder) {
        adapter.hideItemImages(holder);
    }

    /**
     * Makes the row's container visible through showItemImages; no view is cleared here.
     */
    public static void resetItemImages(FileListAdapter adapter, ItemViewHolder holder) {
        adapter.showItemImages(holder);
    }

    public static ImageView.ScaleType getScaleType(FileListAdapter adapter) {
        return adapter.scaleType;
    }
}
