/*
 * Shows pages of pictures, picture folders and multi-page books as a zoomable view, and turns
 * taps, swipes, the mouse wheel and long presses into page turns. Opening a file (openFileAt,
 * openFileChecked, openFile) resolves the page list into cachedPages or the navigator's counts and
 * puts the page path into currentState. resetPosition then posts CMD_SHOW_IMAGE; its handler runs
 * notifyImageShown on a worker slot, which posts CMD_SHOW_IMAGE_OK, and only then does
 * loadWithLayout choose showPageSource or showTwoPageSpread. Those build a transformation list
 * with addEffects and load through Glide or a background decode, ending in displayBitmap or
 * showPage(Drawable), which set the back color and call displayImage to fix scale type and zoom.
 * Settings setters wrap each change in incrementCounter and endSuppress, and the outermost
 * endSuppress redisplays through onAutoScrollStop, so nested changes redraw once.
 */
package com.alvario.easyview.ezview;

import app.book.BookController;
import app.book.BookItem;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.BitmapConfigHelper;
import app.decode.BitmapLoader;
import app.decode.CacheConfig;
import app.decode.PageMode;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.filter.ScaleFilter;
import app.image.GpuFilterTransformation;
import app.image.ImageLoader;
import app.browse.list.ItemViewHelper;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import app.image.SharpenTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import app.reader.options.ActionListener;
import app.reader.options.BackColorMode;
import app.reader.options.CommandType;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.TouchCorner;
import app.reader.options.TouchMode;
import app.remote.ArgbColor;
import app.remote.ScrollAxis;
import app.remote.ViewUtils;
import app.remote.ZoomLimits;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import com.bumptech.glide.load.MultiTransformation;
import app.viewer.FileOps;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import com.alvario.easyview.MyApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import app.reader.options.PageDirection;
import app.reader.options.ViewDirection;
import app.catalog.FileValidator;
import app.cache.CachePaths;
import app.decode.BitmapDecoder;
import app.decode.ImageCheck;
import app.decode.ThumbnailUtil;
import app.image.CropTransform;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.settings3.ScrollSpeed;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import com.alvario.easyview.imageview.ZoomImageView;
import java.util.TimerTask;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import app.layout.Direction;
import app.image.AutoCropper;
import app.settings3.FileNext;
import com.alvario.easyview.imageview.BaseView;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.widget.ImageView;
import java.util.Random;
import android.graphics.drawable.BitmapDrawable;
import app.catalog.AppPaths;
import options.ViewAction;
import options.ViewChangeHandler;
import app.charset.TextEncoding;
import app.prefs.TextBuilder;
import app.settings3.LogLevel;
import app.viewer.FeatureAccessChecker;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshState;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.dialog.ExportOptionsDialog;
import html.ControlCodes;
import android.os.Bundle;
import android.os.Message;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.image.BitmapTransformation;
import app.image.BrightnessFilter;
import app.image.ContrastFilter;
import app.image.GrayTransform;
import app.image.InvertTransform;
import app.image.MirrorTransform;
import app.image.RotateTransform;
import app.image.SepiaTransformation;
import app.image.TextArtTransformation;
import app.remote.ShuffleCache;
import transition.BackgroundUtil;
import transition.EffectRenderer;
import app.settings3.PageFlipStyle;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import app.reader.options.TouchSwipeMode;
import com.bumptech.glide.request.target.CustomTarget;

public class TEzViewImage extends ReaderView {

	/**
	 * Describes one page to show: its path, the axis scrollNext last moved on, and the zoom and
	 * scroll anchor that saveViewState stores and restoreViewState puts back. The view keeps two
	 * of these, currentState for the single or first page and pendingFileData for the second page
	 * of a spread.
	 */
	public static class ImageRequest {
		public PointF anchor;
		/**
		 * Written by scrollNext (VERT or HORZ); scrollNext reads it after the scroll to decide
		 * whether to keep a horizontal anchor for the next page.
		 */
		public ScrollAxis mode = ScrollAxis.NONE;
		/**
		 * Zoom from saveViewState; restoreViewState applies it only when it differs from the
		 * current zoom, and resetZoomState puts it back to 1.
		 */
		public float scale = 1.0F;
		public int rotation = 0;
		/**
		 * Starts empty, so hasPath is false until setPath is called; clearPath returns it to this
		 * state.
		 */
		private String path = "";

		/**
		 * False for both null and empty, so callers need not tell "never set" from "cleared".
		 */
		public boolean hasPath() {
			return this.path != null && !this.path.isEmpty();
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

		public void setMode(ScrollAxis m) {
			this.mode = m;
		}

		/**
		 * Changing the page path forgets the scroll axis, so a new page does not inherit the axis
		 * of the page before it.
		 */
		public void setPath(String p) {
			this.path = p;
			this.setMode(ScrollAxis.NONE);
		}

        /**
         * Static so loadRequestBitmap can read the private path directly.
         */
        static String pathOf(ImageRequest request) {
            return request.path;
        }
        public PointF point;
        public int index = 0;
    }

	/**
	 * Carries one show request across the CMD_SHOW_IMAGE and CMD_SHOW_IMAGE_OK round trip. The
	 * view holds a single instance, so a later postShowImage replaces the request and flag before
	 * an earlier one is handled.
	 */
	static class PageRequest {
		ImageRequest image;
		boolean flag;
    }

	private static final ColorMode defaultType = ColorMode.IMAGE;
	public static int instanceCounter = 0;
	/**
	 * currentState is the single page or left/first page; addEffects, scrollNext and displayImage
	 * read and write its scale and anchor.
	 */
	private final ImageRequest currentState = new ImageRequest();
	/**
	 * Second page of a two-page spread; addPage, addBlankPage, loadSide and setFilePath(path,
	 * true) write its path.
	 */
	private final ImageRequest pendingFileData = new ImageRequest();
	/**
	 * Filled by postShowImage and read when CMD_SHOW_IMAGE_OK arrives.
	 */
	private final PageRequest pendingImage = new PageRequest();
	private final ViewOption option = new ViewOption();
	private final int lastValue;
	/**
	 * Four worker slots: 0 and 1 load the first and second page (getLoadThread), 2 runs page turns
	 * and conversion (getThread_Page), 3 runs notifyImageShown (getThread_Etc). clearHistory
	 * cancels all four.
	 */
	private final BackgroundTask[] threads;
	/**
	 * Two slots for AVIF and PSD decodes, picked by selectAltThread with the same first/second
	 * flag as the load slots.
	 */
	private final BackgroundTask[] altThreadSlots;
	public int pageIndex;
	public int pageOffset;
	public int mode;
	public boolean cutChanged;
	/**
	 * Path now shown on the first side; loadImageFromFile and the Glide callbacks set it, and
	 * blank pages or failed loads set it to empty.
	 */
	public String currentPath;
	/**
	 * Path shown on the second side, kept apart so a spread can tell which half came from which
	 * file.
	 */
	public String secondPath;
	/**
	 * Set by openFile to the page path it resolved; cleared at the start of every openFile call.
	 */
	public String lastFile;
	/**
	 * Index into cachedPages that findAdjacentEntry moves along; openFile sets it from the
	 * requested position and then from the resolved page.
	 */
	public int pageIndex2;
	private GestureHandler gestureListener;
	private GestureDetector gestureDetector;
	private float touchStartX;
	/**
	 * scaledHeight, together with touchStartX, holds the largest multiple of the view size that
	 * fits the memory budget in onSizeChanged.
	 */
	private float scaledHeight;
	/**
	 * Scaled page width from displayImage's fit modes; scrollNext divides the view width by it to
	 * get a horizontal step as a fraction of the page.
	 */
	private float horzZoomBase;
	/**
	 * Scaled page height from displayImage's fit modes, used the same way for vertical steps.
	 */
	private float scaledHeight2;
	/**
	 * Names of the pages in the opened folder or archive, filled by listEntries in openFile; set
	 * to null when the list comes back empty, so hasEntries and countPages can test for null.
	 */
	private List cachedPages;
	/**
	 * Set by setSplitMode and setViewRotateAngle so the next onAutoScrollStop skips refreshing the
	 * current image and opens the file again; onAutoScrollStop clears it in its finally block.
	 */
	private boolean loading2;
	/**
	 * When true, mapReversedPage swaps each even page with the odd page after it.
	 */
	private boolean zipReverse;
	/**
	 * Set from the crop/split result in showPageSource and addEffects; while true, forward
	 * requests in showPageSource, showTwoPageSpread, addPage, addBlankPage and loadPages are
	 * refused. Backward requests, openFile, resolveFile, loadImageSource and onSizeChanged clear
	 * it.
	 */
	private boolean autoFlip;
	/**
	 * Index of the shown half of a split page (0 first), also stored as the entry's rotation when
	 * a file is opened and read back by getSplitPage.
	 */
	private int direction;
	/**
	 * The two-page flag read by getTwoPageMode; drawHalfPage centres each half when it is set and
	 * pushes the halves together when it is not.
	 */
	private boolean dragging;
	private boolean fitWidth;
	private boolean animate;
	private boolean animating;
	/**
	 * pageCount and currentPage describe the open book; they are volatile because worker slots,
	 * message handlers and the UI thread all read and write them.
	 */
	private volatile int pageCount;
	private volatile int currentPage;
	/**
	 * currentPage2 and frameSequence hold the page index and count when pages come from the
	 * sibling-file list of getPageInfo_Image.
	 */
	private volatile int currentPage2;
	private volatile int frameSequence;
	/**
	 * Reusable bitmap for a two-page spread; obtainScaledBitmap returns it when its size already
	 * matches, and recycleBitmap frees it.
	 */
	private Bitmap backBitmap;
	/**
	 * Glide override size for loadImageSource: the view height capped to 1920 in onSizeChanged,
	 * with heights under 200 also treated as 1920.
	 */
	private int lastTouchCount;
	/**
	 * Sibling files of the open picture, built once by getPageInfo_Image and reset to null by
	 * openFile; an empty list records that the folder cannot be listed so later calls skip
	 * listing.
	 */
	private List fileList;
	/**
	 * User override for the page layout; NONE means getSplitMode falls back to the file's own view
	 * option.
	 */
	private PageViewMode splitMode;
	/**
	 * Repeating timer for the long-press page turn; onAfterClose cancels it and sets the field to
	 * null.
	 */
	private Timer autoScrollTimer;
	/**
	 * Page action held by a long press; the timer tick turns pages while it is PAGE_NEXT or
	 * PAGE_PREV and stops itself for any other value.
	 */
	private PageAction decoder;
	private final int instanceId;

	/**
	 * Field initializers run before this body, so touchDisabled is still false and initGestures
	 * installs the touch, gesture and double-tap listeners.
	 */
	public TEzViewImage(Context c, AttributeSet attrs) {
		super(c, attrs);
		lastValue = 3;
		// The four load slots and two AVIF/PSD slots are created once per view and reused for
		// every page.
		threads = new BackgroundTask[]{new BackgroundTask(), new BackgroundTask(), new BackgroundTask(), new BackgroundTask()};
		altThreadSlots = new BackgroundTask[]{new BackgroundTask(), new BackgroundTask()};
		this.pageIndex = 0;
		this.pageOffset = 0;
		this.mode = 0;
		this.cutChanged = false;
		this.currentPath = "";
		this.secondPath = "";
		this.lastFile = "";
		this.pageIndex2 = 0;
		this.gestureListener = null;
		this.gestureDetector = null;
		this.touchStartX = 0.0F;
		this.scaledHeight = 0.0F;
		this.horzZoomBase = 0.0F;
		this.scaledHeight2 = 0.0F;
		this.cachedPages = null;
		this.loading2 = false;
		this.zipReverse = false;
		this.autoFlip = false;
		this.direction = 0;
		this.dragging = false;
		this.fitWidth = true;
		this.animate = true;
		this.animating = false;
		this.pageCount = 0;
		this.currentPage = 0;
		this.currentPage2 = 0;
		this.frameSequence = 0;
		this.backBitmap = null;
		this.lastTouchCount = 0;
		this.fileList = null;
		this.splitMode = PageViewMode.NONE;
		this.autoScrollTimer = null;
		this.decoder = PageAction.NONE;
		instanceId = -1;
		this.viewType = defaultType;
		// Must come last, after the zoom-related fields have their defaults, because it sets the
		// zoom range and listeners.
		this.initGestures();
	}

	/**
	 * Renders pages from startIndex up to but not including endIndex to files through
	 * renderPageToFile and reports progress to the root activity. With startIndex 3 and endIndex 6
	 * it renders three pages and shows "(1/6)", "(2/6)" and "(3/6)", since the counter starts at 1
	 * and the total shown is endIndex. Any empty result or exception sends WM_MSG_CONVERT_ERROR
	 * and stops.
	 */
	private void convertPages(BookController controller, boolean skipConversion, boolean validate, String sourcePath,
							  String sourceName, int startIndex, int endIndex) {
		boolean succeeded = false;
		// The controller's node is saved so the finally block can put it back after openPath has
		// moved it from page to page.
		BookItem savedBook = controller.getCurrentNode();
		CacheConfig config = BitmapConfigHelper.getCacheConfig();

		try {
			// skipConversion forces ULTRA; otherwise AUTO becomes MID and anything above MID is
			// capped at MID. A HIGH setting without skipConversion therefore renders at MID.
			if (skipConversion) {
				config = CacheConfig.ULTRA;
			}

			if (config == CacheConfig.AUTO) {
				config = CacheConfig.MID;
			}

			if (!skipConversion && config.getLevelIndex() > CacheConfig.MID.getLevelIndex()) {
				config = CacheConfig.MID;
			}

			this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_NOW);
			// In validate mode the zip path with the level suffix is deleted first, and the run
			// stops with an error when ViewUtils.isValidFile then reports false for it.
			if (validate) {
				String zipPath = this.buildZipPath(sourcePath, sourceName, true);
				SafFileUtils.deleteFile(this.getContext(), zipPath);
				if (!ViewUtils.isValidFile(zipPath, false)) {
					this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
					return;
				}
			}

			for (int i = 0, index = startIndex; index < endIndex; ++i, ++index) {
				String outputFile = this.renderPageToFile(controller, sourcePath, sourceName, index, config);
				if (outputFile.isEmpty()) {
					this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
					return;
				}

				// In validate mode each output is checked as an image and then deleted, so the run
				// only tests the pages and leaves no files behind.
				if (validate) {
					if (!ViewUtils.isValidImage(outputFile)) {
						SafFileUtils.deleteFile(this.getContext(), outputFile);
						this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
						return;
					}

					SafFileUtils.deleteFile(this.getContext(), outputFile);
				}

				String progressText = ViewUtils.getString(this.getContext(), 2131821529);
				MyApp.instance.progressText = String.format(Locale.getDefault(), "%s (%d/%d)", progressText,
						i + 1, endIndex);
				this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_SHOW);
			}

			// The success flag is set before the OK messages, so the finally block posts
			// WM_MSG_PROGRESS_DELAY_CLOSE only on the failure and early-return paths and the
			// dialog is closed once either way.
			succeeded = true;
			this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			this.postRootMessage(AppMessage.WM_MSG_CONVERT_OK, 0L);
		} catch (Exception e) {
			this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
		} finally {
			// Restores the controller's current node whether the loop finished, returned early or
			// threw.
			if (savedBook != null) {
				controller.setGroupNode(savedBook);
			}

			if (!succeeded) {
				this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			}

		}

	}

	/**
	 * Appends a quarter-scale GPU filter and a 0.3 sharpen when the app has effects enabled; a
	 * null list is ignored. If the second constructor throws, the first transform stays in the
	 * list.
	 */
	public static void addDefaultEffects(List transforms) {
		if (transforms != null) {
			if (MyApp.instance.isEffectsEnabled()) {
				try {
					transforms.add(new GpuFilterTransformation(new ScaleFilter(0.25F)));
					transforms.add(new SharpenTransformation(0.3F));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Single-file counterpart of convertPages: renders page 0 as text through renderCoverToFile.
	 * With isImgCode the result is checked as an image and then deleted, as in validate mode.
	 */
	private void loadPageAsync(BookController controller, boolean isImgCode, String sourcePath, String sourceName) {
		BookItem savedBook = controller.getCurrentNode();
		BitmapConfigHelper.getCacheConfig();
		boolean success = false;

		try {
			this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_NOW);
			if (isImgCode) {
				String zipPath = this.buildZipPath(sourcePath, sourceName, false);
				SafFileUtils.deleteFile(this.getContext(), zipPath);
				if (!ViewUtils.isValidFile(zipPath, false)) {
					this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
					return;
				}
			}

			// An empty path from renderCoverToFile means no page was opened or no text was read,
			// and is reported as a conversion error.
			String outputFile = this.renderCoverToFile(controller, sourcePath, sourceName);
			if (outputFile.isEmpty()) {
				this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
				return;
			}

			if (isImgCode && !ViewUtils.isValidImage(outputFile)) {
				SafFileUtils.deleteFile(this.getContext(), outputFile);
				this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
				return;
			}

			if (isImgCode) {
				SafFileUtils.deleteFile(this.getContext(), outputFile);
			}

			success = true;
			this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			this.postRootMessage(AppMessage.WM_MSG_CONVERT_OK, 0L);
		} catch (Exception e) {
			this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
		} finally {
			if (savedBook != null) {
				controller.setGroupNode(savedBook);
			}

			// As in convertPages, the progress dialog is closed here only when success was never
			// reached.
			if (!success) {
				this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			}

		}

	}

	/**
	 * Asks FileOps to jump to pageNum and, if the jump succeeded, opens the resulting entry with
	 * its page floor set. Off the main thread it goes through openFileChecked, which refuses while
	 * loading; on the main thread it calls openFileInternal directly.
	 */
	private void openPage(int pageNum, boolean flag) {
		try {
			if (!FileOps.getInstance().jumpToPage(this.getContext(), pageNum, flag)) {
				return;
			}

			BookEntry page = FileOps.getInstance().getEntry(this.getContext());
			if (page != null && !page.isEmpty2()) {
				page.setPageFloor(pageNum);
				this.setFileName(page.toString());
				// isMainThread(false) decides the route; both routes receive -1 as the direction,
				// which leaves the current split half unchanged.
				if (!ThreadUtils.isMainThread(false)) {
					this.openFileChecked(page.toString(), pageNum, -1);
				} else {
					this.openFileInternal(page.toString(), pageNum, -1);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Decodes the AVIF or PSD file on an alt slot and passes the bitmap, possibly null, to Glide
	 * as the placeholder for the real load. The progress dialog is closed in finally even when
	 * decoding throws.
	 */
	private void loadBitmap(String path, RequestOptions request, boolean isSecond) {
		Bitmap decodedBitmap = null;
		boolean decoded = false;

		try {
			int level = 0;
			decodedBitmap = BitmapLoader.loadByFlag(this.getContext(), path, decoded, level);
		} catch (Exception e) {
		} finally {
			this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
		}

		// Runs after the finally block, so the Glide load starts whether or not the decode
		// succeeded.
		this.loadImageFromFile(request, path, decodedBitmap, isSecond);
	}

	/**
	 * Entry point for handlePageTurn on the page slot; prepareView calls movePage(reset, false,
	 * force), so the first flag is the direction of the turn.
	 */
	private void applyLayout(boolean reset, boolean force) {
		this.prepareView(reset, force);
	}

	/**
	 * Sets delay and interval to autoScrollTime, then clears the delay unless keepDelay is true.
	 * While auto scroll runs, the next tick is moved to now plus the interval, so with
	 * autoScrollTime 3000 the next scroll comes 3000 ms after this call.
	 */
	private void resetAutoScrollDelay(boolean keepDelay) {
		this.autoScrollDelay = this.autoScrollTime;
		this.autoScrollInterval = this.autoScrollTime;
		if (!keepDelay) {
			this.autoScrollDelay = 0;
		}

		if (this.isAutoScrolling()) {
			this.nextScrollTime = System.currentTimeMillis() + this.autoScrollInterval;
		}
	}

	/**
	 * Records the page path on the first or second side, shows the bitmap, and when neither split
	 * nor two-page layout is in force starts a Glide reload with the current effects. When split
	 * applies, showPage(currentPage, false) reloads the page instead.
	 */
	private void applyPageBitmap(boolean isSecond, Bitmap bitmap) {
		this.lastDrawable = null;
		// The page name may be a packed entry; the plain inner path is used when it parses.
		String path = this.getPageName(this.currentPage);
		BookEntry entry = BookEntry.fromString(path);
		if (entry != null) {
			path = entry.getPath();
		}

		if (!isSecond) {
			this.currentPath = path;
		} else {
			this.secondPath = path;
		}

		boolean split = this.isSplitEnabled();
		// Splitting is only applied to image files, whatever the split setting.
		if (!FileType.isImage(path)) {
			split = false;
		}

		this.displayBitmap(bitmap, CropTransform.getCropType(), isSecond);
		// In a two-page spread the halves are composed elsewhere, so no effect reload is started
		// here.
		if (!split && this.getOption().pageMode != PageViewMode.TWO_PAGE) {
			try {
				List list = new ArrayList<>();
				this.addEffects(list, isSecond, ThumbnailUtil.getImageSize(this.getContext(), path), split);
				RequestOptions options = ImageLoader.createRequestOptions(false);
				this.loadImageFromFile(!list.isEmpty() ? (RequestOptions) options.transform(new MultiTransformation(list)) : options,
						path, null, isSecond);
			} catch (Exception e) {
			}
		}

		if (split) {
			this.showPage(this.currentPage, false);
		}
	}

	/**
	 * Opens the entry through the app with FileKind.AUTO; exceptions, including a context that is
	 * not an Activity, are swallowed.
	 */
	private void openEntry(BookEntry entry) {
		if (entry != null) {
			try {
				MyApp.instance.openFile((Activity) this.getContext(),
						entry.toString(), app.settings3.FileKind.AUTO);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the misc slot; getPageInfo_Image is called for its side effect of refreshing
	 * currentPage2 and frameSequence before the show continues on the handler with
	 * CMD_SHOW_IMAGE_OK.
	 */
	private void notifyImageShown() {
		this.getPageInfo_Image();
		this.sendSelfMessage(CommandType.CMD_SHOW_IMAGE_OK);
	}

	/**
	 * Background counterpart of loadImageSource's AVIF/PSD case; unlike loadBitmap it closes no
	 * progress dialog, and a failed decode still starts the Glide load with no placeholder.
	 */
	private void loadPageBitmap(String path, RequestOptions request) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapLoader.loadByFlag(this.getContext(), path, false, 0);
		} catch (Exception e) {
		}

		this.loadImageFromRootActivity(request, path, bitmap);
	}

	/**
	 * Shows a finished page bitmap. Outside two-page layout and in an AUTO back color mode it
	 * derives the back color from the page's edges and passes the gradient to the listener; it
	 * then frees the spread bitmap, stores the crop setting and hands the bitmap to displayImage
	 * through clearPageBitmap.
	 */
	private void displayBitmap(Bitmap bitmap, PageMode pageMode, boolean isSecond) {
		// Stops any running animation of the previous drawable before anything else, even when the
		// new bitmap is null.
		this.showCurrentDrawable();
		if (bitmap == null) {
			return;
		}

		try {
			this.setLoading(false);
			if (this.getOption().pageMode != PageViewMode.TWO_PAGE) {
				// Matches every back color mode whose name begins with AUTO, such as AUTO and
				// AUTO_2.
				if (this.getBackColorMode().name().startsWith("AUTO")) {
					try {
						if (this.getOnListener() != null) {
							boolean dark = ViewUtils.isDarkTheme(this.getContext());
							ThumbnailUtil.EdgeColorInfo colors = ThumbnailUtil.analyzeBitmap(this.getContext(), bitmap,
									this.getBackColorMode(), dark);
							if (colors != null) {
								// The white-background setting overrides the analysis: both colors
								// become opaque white and the gradient is not horizontal.
								if (MyApp.instance.isWhiteBackground(this.getContext())) {
									colors.secondaryColor = colors.primaryColor = Color.parseColor("#FFFFFFFF");
									colors.horizontal = false;
								}

								// backColorInt and backColor are both taken from the secondary
								// color, so the view's own fill matches the listener's second
								// color.
								this.backColor = ArgbColor.toColorString(this.backColorInt = colors.secondaryColor, 1.0F);
								this.applyBackColor();
								this.getOnListener().onBackgroundDraw(colors.primaryColor, colors.secondaryColor, colors.horizontal,
										colors.ready, colors.background);
							} else {
								// When no edge analysis is available a single color is picked, and
								// setBackColor runs only when it is non-empty and differs,
								// avoiding an extra redraw.
								String value = this.pickBackColorFromBitmap(bitmap, this.getBackColorMode() != BackColorMode.AUTO);
								if (value != null && !value.isEmpty() && !value.equals(this.backColor)) {
									this.setBackColor(value);
								}
							}
						}
					} catch (Exception e) {
					}
				}

				// A single page does not use the spread bitmap, so it is freed here.
				this.recycleBitmap();
			}

			MyApp.instance.setCropSetting(CropTransform.getCropSetting());
			this.clearPageBitmap(bitmap);
		} catch (OutOfMemoryError | Exception e) {
		}
	}

	/**
	 * Steps between the halves of a split page before a real page turn. count is the app's split
	 * count, forced to 1 when no split layout is set or autoFlip is on. With count 2: forward from
	 * half 0 goes to half 1 and returns true; forward from half 1 resets to 0 and returns false so
	 * the page turns. Backward from half 1 goes to 0; backward from 0 sets 1, so the previous page
	 * opens on its second half.
	 */
	private boolean stepSplitPage(boolean forward) {
		try {
			BookEntry entry = BookEntry.fromString(this.getFileName());
			if (entry == null) {
				return false;
			}

			int count = MyApp.instance.getSplitCount();
			if (this.getSplitMode_Real() == PageViewMode.NONE || this.autoFlip) {
				count = 1;
			}

			if (count > 1) {
				if (!forward) {
					int part = this.direction;
					if (part > 0) {
						// The new half is written into the entry and the file name, so reopening
						// the same file shows that half.
						entry.setSplitIndex(this.direction = part - 1);
						this.setFileName(entry.toString());
						return true;
					}

					this.direction = 1;
				} else {
					int part = this.direction;
					if (part < count - 1) {
						entry.setSplitIndex(this.direction = part + 1);
						this.setFileName(entry.toString());
						return true;
					}

					this.direction = 0;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Maps a page action to a turn or a root message. NONE returns false; TTS actions and any
	 * other action return true, so the touch is consumed even when nothing happens.
	 */
	private boolean runPageAction(PageAction action) {
		try {
			if (action == PageAction.NONE) {
				return false;
			}

			if (action == PageAction.PAGE_PREV) {
				this.turnPage(false);
			} else if (action == PageAction.PAGE_NEXT) {
				this.turnPage(true);
			} else if (action != PageAction.TTS_PLAY_PAUSE && action != PageAction.TTS_PLAY_STOP) {
				if (action == PageAction.VIEW_OPTION) {
					this.sendRootMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
				} else if (action == PageAction.AUTO_SCROLL) {
					this.sendRootMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
				} else if (action == PageAction.VIEW_CLOSE) {
					this.sendRootMessage(AppMessage.WM_VIEW_CLOSE);
				}
			}

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Handles a confirmed tap in this order: touch disabled or more than one pointer, a mouse edge
	 * action, the zoom check, a corner action from the listener, then the zones of the touch mode.
	 * The method returns true when it falls through the zone cases or an exception is swallowed,
	 * so the tap counts as used.
	 */
	private boolean handleTap(MotionEvent event) {
		try {
			if (this.touchDisabled) {
				return false;
			}

			if (event.getPointerCount() != 1) {
				return false;
			}

			if (this.runPageAction(this.getEdgeAction(event))) {
				return true;
			}

			// When the page is zoomed away from the fit zoom, taps turn pages only if tap-in-zoom
			// is enabled.
			if (this.getCurrentZoom() != this.getCurZoom() && !MyApp.instance.isTapInZoomEnabled()) {
				return false;
			}

			TouchCorner corner = this.getTouchCorner(event);
			if (corner != TouchCorner.NONE && this.onListener != null && event.getPointerCount() == 1
					&& this.onListener.onCornerTouch(event, corner)) {
				return true;
			}

			TouchMode touchMode = MyApp.instance.getTouchMode();
			// Right-to-left reading swaps the tap zones.
			if (this.isRightToLeftDirect()) {
				if (touchMode == TouchMode.TOP_BOTTOM) {
					touchMode = TouchMode.TOP_BOTTOM_REVERSE;
				} else if (touchMode == TouchMode.TOP_BOTTOM_REVERSE) {
					touchMode = TouchMode.TOP_BOTTOM;
				} else if (touchMode == TouchMode.LEFT_RIGHT) {
					touchMode = TouchMode.LEFT_RIGHT_REVERSE;
				} else if (touchMode == TouchMode.LEFT_RIGHT_REVERSE) {
					touchMode = TouchMode.LEFT_RIGHT;
				}
			}

			// TOP_BOTTOM: the top area goes back, the bottom area goes forward, and the middle is
			// not handled. At or past ZoomLimits.PAGE_TURN_MAX no zone turns the page.
			if (touchMode == TouchMode.TOP_BOTTOM) {
				if (this.getCurrentZoom() >= ZoomLimits.PAGE_TURN_MAX) {
					return false;
				}

				if (this.isTopArea(event)) {
					this.turnPage(false);
				} else {
					if (!this.isBottomArea(event)) {
						return false;
					}

					this.turnPage(true);
				}
			} else if (touchMode == TouchMode.TOP_BOTTOM_REVERSE) {
				if (this.getCurrentZoom() >= ZoomLimits.PAGE_TURN_MAX) {
					return false;
				}

				if (this.isTopArea(event)) {
					this.turnPage(true);
				} else {
					if (!this.isBottomArea(event)) {
						return false;
					}

					this.turnPage(false);
				}
			} else if (touchMode == TouchMode.LEFT_RIGHT) {
				if (this.getCurrentZoom() >= ZoomLimits.PAGE_TURN_MAX) {
					return false;
				}

				if (this.isLeftArea(event)) {
					this.turnPage(false);
				} else {
					if (!this.isRightArea(event)) {
						return false;
					}

					this.turnPage(true);
				}
			} else if (touchMode == TouchMode.LEFT_RIGHT_REVERSE) {
				if (this.getCurrentZoom() >= ZoomLimits.PAGE_TURN_MAX) {
					return false;
				}

				if (this.isLeftArea(event)) {
					this.turnPage(true);
				} else {
					if (!this.isRightArea(event)) {
						return false;
					}

					this.turnPage(false);
				}
			} else if (touchMode == TouchMode.NEXT_PAGE) {
				this.turnPage(true);
			} else if (touchMode == TouchMode.USER_TOUCH) {
				PageAction action = this.getTouchAction(TapType.SINGLE_TAP, event);
				if (this.isRightToLeftDirect()) {
					if (action == PageAction.PAGE_PREV) {
						action = PageAction.PAGE_NEXT;
					} else if (action == PageAction.PAGE_NEXT) {
						action = PageAction.PAGE_PREV;
					}
				}

				ActionListener listener = this.onListener;
				if (listener != null) {
					return listener.onTouchAction(event, action);
				}

				return false;
			}
		} catch (Exception e) {
		}

		return true;
	}

	private void onViewIdle() {
	}

    /**
     * Copies or re-encodes one page of a book to the download folder and returns the output path,
     * or an empty string on any failure. The book is opened at the page through the controller,
     * the page's file is found (falling back to the title when isRecentWithin fails), image pages
     * are copied to a cache path first, and picture archives are re-encoded by BitmapLoader at the
     * given cache level while other types are copied.
     */
    private String renderPageToFile(final BookController bookController, final String cacheDir, final String bookPath, final int page, CacheConfig config) {
        if (bookController == null || bookPath == null) return "";
        try {
            BookEntry parsed = BookEntry.parse(bookPath);
            if (parsed == null) return "";
            String innerPath = parsed.getPath();
            FileType fileType = FileType.typeOfName(innerPath);
            FileType archiveType = FileType.typeOfArchive(innerPath);
            parsed.setPageFloor(page);
            parsed.replaceLastSegment(String.valueOf(page));
            // The first segment is made absolute before opening so the controller gets a full
            // storage path.
            parsed.setSegment(0, StoragePaths.resolveAbsolute(getContext(), parsed.getSegment(0)));
            if (!bookController.openPath(getContext(), parsed.toString(), page)) {
                return "";
            }
            String currentName = bookController.getCurrentName(getContext());
            if (!SafFileUtils.isRecentWithin(getContext(), currentName, 0L)) {
                currentName = bookController.getTitleOrName(getContext());
            }
            // For image, SVG, JP2 and text types whose page file does not pass isRecentWithin, the
            // inner file is copied to its cache path and that copy becomes the source.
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
            // The output name is built from the view's current file name, not from bookPath, and
            // from the page index.
            String output = buildSavePath(cacheDir, getFileName(), page);
            if (archiveType == FileType.SVG || archiveType == FileType.JP2 || archiveType == FileType.IMAGE) {
                BitmapLoader loader = new BitmapLoader();
                loader.openSource(getContext(), currentName);
                if (!loader.saveToCache(getContext(), output, 0, config)) {
                    // On a failed save both the temporary source and the partial output are
                    // deleted.
                    SafFileUtils.deleteFile(getContext(), currentName);
                    SafFileUtils.deleteFile(getContext(), output);
                    return "";
                }
            } else if (!SafFileUtils.copyFile(getContext(), output, currentName)) {
                SafFileUtils.deleteFile(getContext(), currentName);
                SafFileUtils.deleteFile(getContext(), output);
                return "";
            }
            // The temporary source is deleted after a successful save as well.
            SafFileUtils.deleteFile(getContext(), currentName);
            return output;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the repeating page turn for a long press. Any running timer is cancelled first. The
     * first tick comes after 800 ms and later ones every 300, 200 or 100 ms for normal, FAST and
     * FASTEST speed; at FASTEST that is ten turns a second after the first.
     */
    private void startAutoPageTurn() {
        onAfterClose();
        try {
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
                    // A tick that finds the timer field cleared by onAfterClose does nothing,
                    // which covers a tick already running when the timer is cancelled.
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
     * Opens the book at page 0, reads text from the TIFF node's display path and writes it to a
     * .txt file in the download folder. Returns the output path, or an empty string when opening,
     * reading or writing fails or the text is empty.
     */
    private String renderCoverToFile(final BookController bookController, final String cacheDir, final String bookPath) {
        if (bookController == null || bookPath == null) return "";
        try {
            BookEntry parsed = BookEntry.parse(bookPath);
            if (parsed == null) return "";
            String innerPath = parsed.getPath();
            // The type lookups' results are not used; only the page and path setup below matter.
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

    /**
     * Chooses the size of the spread bitmap for two pages. The base is the larger width and height
     * of the two pages, each at least 1, with the width doubled. The budget depends on the cache
     * level times 5.5: MID gives 58720256 × 5.5 = 322961408 bytes.
     */
    private Bitmap obtainScaledBitmap(Bitmap source, Bitmap fallback) {
        float baseWidth = source.getWidth();
        float baseHeight = source.getHeight();
        if (baseWidth < fallback.getWidth()) baseWidth = fallback.getWidth();
        if (baseHeight < fallback.getHeight()) baseHeight = fallback.getHeight();
        if (baseWidth < 1.0f) baseWidth = 1.0f;
        if (baseHeight < 1.0f) baseHeight = 1.0f;
        baseWidth *= 2.0f;
        CacheConfig configLevel = new BitmapConfigHelper().getCacheConfig();
        // Level budgets: HIGH 62914560, MID and AUTO 58720256, LOW 50331648, VERY_LOW 41943040,
        // and 67108864 for any other level.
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
        // Trace for two 1000x1500 pages at MID: base 2000x1500; the first pass accepts scale 4
        // since 8000 × 6000 × 4 = 192000000 fits, and this pass then multiplies by 0.5, the first
        // factor that fits, giving 4000x3000.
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
        // The spread bitmap is reused only when its size matches exactly; otherwise a new
        // ARGB_8888 bitmap is created and the caller stores it.
        if (backBitmap == null || backBitmap.getWidth() != width || backBitmap.getHeight() != height) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return backBitmap;
    }

    /**
     * Turns a quick single-finger swipe, ended within 400 ms, into a page turn. The angle picks
     * the axis (45 degrees or less is horizontal), disabled axes drop the swipe, and the larger of
     * the two deltas must reach ScrollInputHelper.verticalSlop. If the view can still scroll that
     * way the swipe is consumed without turning.
     */
    private boolean handleSingleFingerSwipe(MotionEvent event) {
        try {
            if (getFingerCount() != 1) return false;
            if (event.getEventTime() - event.getDownTime() > 400L) return false;
            // No swipe turns a page while a page is loading, a file is being opened or the image
            // is moving.
            if (isBusy() || isMoving()) return false;
            // A zoomed page only turns by swipe when the zoom-locked setting is on.
            if (getCurrentZoom() != getCurZoom() && !MyApp.settings.isZoomLocked()) return false;
            startTracker.updateFromPoints(eventLast, eventPrev);
            double angle = ViewUtils.getAngle(eventPrev.x - event.getX(), eventPrev.y - event.getY());
            float deltaY = eventPrev.y - event.getY();
            boolean allowHorizontal = MyApp.settings.getPageDirection() != PageDirection.NONE;
            boolean allowVertical = MyApp.settings.isVerticalSwipe();
            if (allowHorizontal || allowVertical) {
                boolean allowDiagonal = allowHorizontal && allowVertical;
                TouchMode mode = angle <= 45.0 ? TouchMode.DRAG_HORZ : TouchMode.DRAG_VERT;
                if (!allowDiagonal) {
                    if (!allowHorizontal && mode == TouchMode.DRAG_HORZ) mode = TouchMode.NONE;
                    if (!allowVertical && mode == TouchMode.DRAG_VERT) mode = TouchMode.NONE;
                }
                if (!allowHorizontal && mode == TouchMode.DRAG_HORZ) mode = TouchMode.NONE;
                if (!allowVertical && mode == TouchMode.DRAG_VERT) mode = TouchMode.NONE;
                if (mode == TouchMode.NONE) return false;
                float deltaX = eventPrev.x - event.getX();
                // deltaY becomes the horizontal delta when that is larger, so one value carries
                // the direction for both axes.
                if (Math.abs(deltaY) < Math.abs(deltaX)) deltaY = deltaX;
                if (Math.abs(deltaY) >= ScrollInputHelper.verticalSlop) {
                    boolean rtl = false;
                    if (mode == TouchMode.DRAG_HORZ) {
                        PageDirection direction = MyApp.settings.getPageDirection();
                        if (direction == PageDirection.NONE) return false;
                        // VIEW_DIRECTION follows the reading direction; otherwise the setting
                        // itself says whether horizontal swipes run right to left.
                        rtl = direction == PageDirection.VIEW_DIRECTION
                                ? MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT
                                : direction == PageDirection.RIGHT_LEFT;
                    }
                    // A finger moving from x 500 to 300 gives delta 200: direction 1, and rtl is
                    // flipped because delta is not negative; if canScrollHorizontally(1) is still
                    // true the swipe is consumed, otherwise navigatePage receives the flipped
                    // value.
                    int direction = deltaY < 0 ? -1 : 1;
                    if (deltaY >= 0) rtl = !rtl;
                    // The touch state and any auto-turn timer are cleared before scrolling or
                    // navigating so the gesture does not act twice.
                    clearTouch();
                    onAfterClose();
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
     * Handles the end of a two-finger swipe on ACTION_POINTER_UP, only when no zoom gesture is in
     * progress. At 30 degrees or less the swipe is horizontal and uses the x delta; above 30.1 it
     * is vertical. It returns true even when the movement is below the slop, so a two-finger touch
     * is always consumed once past the first checks.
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
            if (angle <= 30.0) mode = TouchMode.DRAG_HORZ;
            if (angle > 30.100000381469727) mode = TouchMode.DRAG_VERT;
            if (mode == TouchMode.DRAG_HORZ) deltaY = eventPrev.x - event.getX(0);
            if (Math.abs(deltaY) >= ScrollInputHelper.verticalSlop) {
                boolean rtl = deltaY > 0;
                // Horizontal swipes are mirrored for right-to-left reading; vertical swipes are
                // not.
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

    /**
     * Loads a page through Glide into a custom target, with an optional placeholder bitmap. On
     * success it closes the progress dialog, records the path on the side named by track, and
     * shows the bitmap through displayBitmap; on failure it shows the empty-page image.
     */
    private void loadImageFromFile(RequestOptions request, String path, Bitmap placeholder, boolean track) {
        try {
            ImageLoader.loadBitmapOrString(getContext(), path, placeholder, 2131231136).apply(request).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object drawable, Transition transition) {
                    onBitmapReady((Bitmap) drawable, transition);
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    super.onLoadFailed(placeholder);
                    TEzViewImage.updateLayout(TEzViewImage.this);
                }

                @Override
                public void onLoadStarted(Drawable errorDrawable) {
                    super.onLoadStarted(errorDrawable);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                public void onBitmapReady(Bitmap resource, Transition transition) {
                    try {
                        TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception ignored) { }
                    try {
                        // track false is the first side, true the second, matching the isSecond
                        // flag used elsewhere.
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

    /**
     * Glide load used by loadImageSource, scoped to the root activity. On success it records
     * currentPath, touches the file, stores the bitmap size for loadRequestBitmap and fits the
     * bitmap; on failure it clears cutChanged and shows the error drawable.
     */
    private void loadImageFromRootActivity(RequestOptions request, String path, Bitmap placeholder) {
        try {
            ImageLoader.loadBitmapOrString(getRootActivity(), path, placeholder, 2131231136).apply(request).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object drawable, Transition transition) {
                    onBitmapReady((Bitmap) drawable, transition);
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    super.onLoadFailed(placeholder);
                    try {
                        cutChanged = false;
                        self.setImageDrawable(placeholder);
                        // The dialog is closed only when progress-delay is enabled.
                        if (MyApp.settings.isProgressDelay()) {
                            TEzViewImage.this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                        }
                    } catch (Exception ignored) { }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                public void onBitmapReady(Bitmap resource, Transition transition) {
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
     * Picks a back color string from a page bitmap. In system dark mode the result is opaque
     * white. Otherwise AUTO and AUTO_2 take the dominant color (inverted for AUTO_2), BLACK and
     * WHITE give fixed colors, and other modes keep the current color.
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

    /**
     * Same choice as pickBackColorFromBitmap, taking the dominant color from a drawable.
     */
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
     * Main loader for a single page. It needs a measured view and a request with a path, and
     * refuses forward loads while autoFlip is set. It builds the effect list, decides whether a
     * crop or split load is needed, and then takes one of four routes: a Glide drawable load for
     * crop or split, a blank bitmap for the marker path, a background decode for AVIF or PSD, or
     * the plain Glide bitmap load.
     */
    private boolean showPageSource(ImageRequest request, boolean forward) {
        if (useBackgroundOpen) {
            return loadImageSource(request);
        }
        if (viewMaxWidth == 0.0f || viewMaxHeight == 0.0f) return false;
        // A backward request always clears autoFlip, so going back is never blocked.
        if (!forward) {
            autoFlip = false;
        }
        if (request == null || !request.hasPath()) return false;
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
            // For image chapters the file comes from the page index, one ahead for forward
            // requests.
            if (isImageChapter()) {
                int page = forward ? getPage() + 1 : getPage();
                path = getExistingImagePath(page);
            }
            List transformations = new ArrayList<>();
            Point size = ThumbnailUtil.getImageSize(getContext(), path);
            boolean splitEnabled = isSplitEnabled();
            // addEffects returns its split result; the split flag is passed only for FB2 names in
            // split mode.
            boolean crop = addEffects(transformations, forward, size, FileType.isFb2Name(path) && splitEnabled);
            boolean isFb2Split;
            // The crop result is kept only for a real FB2 page in split mode; every other case
            // clears both crop and the split flag.
            if (!placeholderRequest && isSplitEnabled() && FileType.isFb2Name(path)) {
                isFb2Split = crop;
            } else {
                crop = false;
                isFb2Split = false;
            }
            // GIFs are never treated as split and WebP files never cropped.
            if (ViewUtils.endsWith(path, ".gif")) isFb2Split = false;
            if (ViewUtils.endsWith(path, ".webp")) crop = false;
            // autoFlip follows the crop decision, so while a cropped page is shown further forward
            // loads are refused.
            autoFlip = crop;
            if (crop) {
                FileValidator validator = new FileValidator(getContext(), path);
                if (!validator.isValid()) crop = false;
                if (animate) animate = false;
                // A valid crop resets the page mode to NONE and turns page animation off.
                if (crop) getOption().pageMode = PageViewMode.NONE;
            }
            if (crop && !ImageCheck.isValidImage(getRootActivity(), path)) {
                autoFlip = false;
                crop = false;
            }
            // Request options are made for crop or split when either flag is set.
            RequestOptions requestOptions = ImageLoader.createRequestOptions(crop || isFb2Split);
            if (!transformations.isEmpty()) {
                requestOptions = (RequestOptions) requestOptions.transform(new MultiTransformation(transformations));
            }
            // The same transformations are also registered for GifDrawable, so animated frames get
            // the effects too.
            if (isFb2Split && !transformations.isEmpty()) {
                requestOptions = (RequestOptions) requestOptions.transform(GifDrawable.class, new GifDrawableTransformation(new MultiTransformation(transformations)));
            }
            if (crop || isFb2Split) {
                String resolvedPath = path;
                RequestOptions finalRequest = requestOptions;
                ((RequestBuilder) ImageLoader.loadDrawable(getRootActivity(), path, 2131231136)
                        .error(2131231137))
                        .apply(finalRequest)
                        .addListener(new RequestListener(){
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                // Returning true from Glide's listener failure callback keeps the
                                // target's own onLoadFailed from running, so this empty-page call
                                // is the only failure handling on this route.
                                TEzViewImage.updateLayout(TEzViewImage.this);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean handleDrawable(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide deliver the drawable to the target
                                // below.
                                return false;
                            }
                        })
                        .into(new CustomTarget(){
                            @Override
                            public void onResourceReady(Object drawable, Transition transition) {
                                onDrawableReady((Drawable) drawable, transition);
                            }

                            @Override
                            public void onLoadFailed(Drawable placeholder) {
                                super.onLoadFailed(placeholder);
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
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            // The drawable goes through showPage(Drawable), so it gets the same
                            // back color handling as a bitmap, and secondPath is cleared because a
                            // cropped page fills the view alone.
                            public void onDrawableReady(Drawable resource, Transition transition) {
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
                // A 20x20 bitmap filled with opaque white (-1) when the back color setting is
                // WHITE, otherwise opaque black (-16777216), stands for the empty page.
                Bitmap blank = Bitmap.createBitmap(20, 20, BitmapConfigHelper.getConfig());
                Canvas canvas = new Canvas(blank);
                int color = MyApp.settings.getBackColorSetting() == BackColorMode.WHITE ? -1 : -16777216;
                canvas.drawColor(color);
                applyBitmap(blank, PageMode.NONE, forward);
            } else if (FileType.isAvifOrPsdName(path, true)) {
                sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY);
                String resolvedPath = path;
                RequestOptions finalRequest = requestOptions;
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
     * Shows two pages side by side. The first index is the page rounded down to even, plus one for
     * a right-hand start; the second is the next index or none past the end. Page 4 without a
     * right start gives 4 and 5; page 5 with a right start gives 5 and 6 when the book has more
     * than 6 pages.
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
            // A missing page name becomes the blank marker, so the spread always has two requests.
            String leftPath = firstName.isEmpty() ? "_$#_blank_#$_" : firstName;
            String rightPath = secondName.isEmpty() ? "_$#_blank_#$_" : secondName;
            ImageRequest leftRequest = new ImageRequest();
            leftRequest.setMode(ScrollAxis.NONE);
            leftRequest.setPath(leftPath);
            ImageRequest rightRequest = new ImageRequest();
            rightRequest.setMode(ScrollAxis.NONE);
            rightRequest.setPath(rightPath);
            // The direction flag is inverted for right-to-left reading before both requests go to
            // a PagePairLoader on load slot 0.
            boolean flag = getViewDirect() == ViewDirection.RIGHT_LEFT ? !forward : forward;
            selectThread(false).execute(new PagePairLoader(this, leftRequest, flag, rightRequest));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private GestureHandler gestureHandler;
    /**
     * Size of the last bitmap from loadImageFromRootActivity; loadRequestBitmap decodes at the
     * larger of the two.
     */
    private float targetWidth;
    private float targetHeight;
    private PageViewMode pageViewMode;

    // Scales the page into the left or right half of the target bitmap and draws it there.
    private boolean drawHalfPage(Bitmap target, Bitmap page, boolean rightHalf) {
        // Fits one page into the left or right half of the spread. With a 2000x1500 target and a
        // 1000x2000 page, the width scale 1.0 and height scale 0.75 give 0.75, so the page is
        // 750x1500. In two-page mode it is centred (left at 125); otherwise the left half is drawn
        // at 250 and the right half at 1000, pushing the pages together.
        try {
            // Stops any running animation of the current drawable before drawing.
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
            // Zero or negative sizes count as 1 so the scale division cannot fail.
            float srcWidth = pageWidth <= 0 ? 1 : pageWidth;
            float scale = halfWidth / srcWidth;
            float fullHeight = height;
            float srcHeight = pageHeight <= 0 ? 1 : pageHeight;
            float scaleY = fullHeight / srcHeight;
            if (scale > scaleY) {
                scale = scaleY;
            }
            int newWidth = (int) (srcWidth * scale);
            int newHeight = (int) (scale * srcHeight);
            // Stretch mode ignores the aspect ratio and fills the whole half.
            if (isFitStretch()) {
                newWidth = width / 2;
                newHeight = height;
            }
            Bitmap scaled = ThumbnailUtil.resizeBitmap(getContext(), page, newWidth, newHeight);
            if (scaled == null) {
                return false;
            }
            // When auto-crop changes the size, the cropped page is fitted again with the same
            // min-scale rule.
            if (getAutoCrop() != QualityLevel.NONE) {
                Bitmap cropped = new AutoCropper(getAutoCrop(), MyApp.app.getAutoCropOption()).crop(getContext(), null, scaled);
                if (cropped != null) {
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
                            height = cropHeight;
                        }
                        cropped = ThumbnailUtil.resizeBitmap(getContext(), cropped, cropWidth, height);
                    }
                    if (cropped != null) {
                        scaled = cropped;
                    }
                }
            }
            // The back color is taken from the left half, and from the right half only when the
            // first page stands alone.
            if (isCoverPageSingle() && rightHalf || !rightHalf) {
                String color = detectBackColor(scaled, getBackColorMode() == BackColorMode.AUTO_2);
                if (color != null && !color.isEmpty() && !color.equals(backColor)) {
                    setBackColor(color, false);
                }
            }
            float centerLeft = rect.left + (rect.width() - scaled.getWidth()) / 2.0F;
            float top = rect.top + (rect.height() - scaled.getHeight()) / 2.0F;
            // Outside two-page mode the halves are pushed together toward the middle.
            float left = !getTwoPageMode() ? !rightHalf ? rect.left + rect.width() - scaled.getWidth() : rect.left : centerLeft;
            Canvas canvas = new Canvas(target);
            // The clip keeps the clear and the draw inside this half, so the other half of the
            // spread is untouched.
            canvas.save();
            canvas.clipRect(rect);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(scaled, left, top, getPaint());
            canvas.restore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first segment of the page's entry, or the raw page file name when it does not
     * parse.
     */
    private String getPagePath(int page) {
        String source = getPageSource(page);
        BookEntry entry = BookEntry.parse(source);
        if (entry == null) {
            return source;
        }
        return entry.getFirstSegment();
    }

    /**
     * Stops only Animatable drawables; null and plain drawables are ignored.
     */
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
        // Looks for the page or file next to the current one. Within cachedPages it steps
        // pageIndex2, and in two-page layout steps a second time so a spread moves by two. Past
        // either end of the list, or without a list, it asks the navigator for the next or
        // previous item.
        try {
            String fileName = getFileName();
            if (fileName.isEmpty()) {
                return null;
            }
            BookEntry entry = BookEntry.parse(fileName);
            if (entry == null) {
                return null;
            }
            int startIndex = pageIndex2;
            List list = cachedPages;
            // The list route needs at least two pages; a one-entry list goes straight to the
            // navigator.
            if (list != null && list.size() > 1) {
                boolean isFolder = isFolderSource(entry.getFirstSegment());
                if (next) {
                    if (pageIndex2 < cachedPages.size() - 1) {
                        // With 10 pages at index 3 going forward: index 4 is set; in two-page
                        // layout (unless the first page stands alone and the start was 0) it moves
                        // on to 5 and returns page 5.
                        entry.setPage(++pageIndex2);
                        // For picture folders the inner name is replaced too, because each page is
                        // a separate file.
                        if (isFolder) {
                            int index = pageIndex2;
                            if (index >= 0) {
                                entry.setInnerName((String) cachedPages.get(index));
                            }
                        }
                        if (getOption().pageMode != PageViewMode.TWO_PAGE || isCoverPageSingle() && startIndex < 1) {
                            return entry;
                        }
                        if (++pageIndex2 < 0) {
                            pageIndex2 = 0;
                        }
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
                        // Going back in two-page layout, the index is clamped to the list before
                        // use, so index 1 moves to 0 and stays there.
                        if (--pageIndex2 < 0) {
                            pageIndex2 = 0;
                        }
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
            // Navigator route: the next or previous item becomes the navigator's current item.
            BookItem current = FileOps.getInstance().getCurrentItem();
            BookItem target;
            if (current != null) {
                if (next) {
                    target = FileOps.getInstance().getNextItem(current);
                } else {
                    target = FileOps.getInstance().getPrevious(current);
                }
            } else {
                target = null;
            }
            if (target == null) {
                return null;
            }
            if (FileOps.getInstance().getListener() != null) {
                FileOps.getInstance().getListener().setCurrent(target);
            }
            // In two-page layout for a non-zip target, the peeked item replaces the target when it
            // lies in a different parent folder, and becomes current as well.
            if (getOption().pageMode == PageViewMode.TWO_PAGE && FileType.fromPath(target.getPath()) != FileType.ZIP) {
                BookItem pair;
                if (next) {
                    pair = FileOps.getInstance().peekNextItem();
                } else {
                    pair = FileOps.getInstance().peekPrevItem();
                }
                if (pair != null) {
                    if (!BookItem.getPathWithSeparator(getContext(), pair.getParent(), "/", false).equals(BookItem.getPathWithSeparator(getContext(), target.getParent(), "/", false))) {
                        target = pair;
                    }
                    if (FileOps.getInstance().getListener() != null) {
                        FileOps.getInstance().getListener().setCurrent(target);
                    }
                }
            }
            BookEntry result = FileOps.getInstance().getEntryOf(getContext(), target);
            if (result != null && !result.isInvalid()) {
                // The page is set to -2 for next and -3 for previous; callers pass it on to
                // openFileAt as the page.
                result.setPage(next ? -2 : -3);
                return result;
            }
        } catch (Exception e) {}
        return null;
    }

    private void initGestures() {
        // The zoom range 0.1 to 10 holds until displayImage sets its own limits for the first
        // page.
        setMinZoom(0.1F);
        setMaxZoom(10.0F);
        setState(BaseView.ImageState.NONE);
        if (!touchDisabled) {
            gestureHandler = new GestureHandler();
            gestureDetector = new GestureDetector(getContext(), gestureHandler);
            setOnTouchListener(new TouchHandler());
            setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // A double tap first stops any running long-press page turn.
                    TEzViewImage.this.onAfterClose();
                    float currentZoom = TEzViewImage.this.getCurrentZoom();
                    float curZoom = TEzViewImage.this.getCurZoom();
                    // Double taps only act at the fit zoom; when zoomed they are left to the zoom
                    // handling.
                    if (currentZoom == curZoom) {
                        if (MyApp.app.getTouchMode() == TouchMode.USER_TOUCH) {
                            // In USER_TOUCH mode the tap is consumed unless the single-tap action
                            // is ZOOM.
                            return TEzViewImage.this.getTapAction(TapType.SINGLE_TAP, event) != PageAction.ZOOM;
                        }
                        // Otherwise the middle opens the view options, then left and right areas
                        // turn pages, and anything left goes to handleTap.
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
                    // Double-tap events are consumed only at fit zoom, so zoomed pages keep the
                    // base class's double-tap zoom.
                    return TEzViewImage.this.getCurrentZoom() == TEzViewImage.this.getCurZoom();
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    return false;
                }
            });
        }
    }

    private BackgroundTask getThread_Etc() {
        return threads[3];
    }

    private BackgroundTask getThread_Page() {
        return threads[2];
    }

    private BackgroundTask getLoadThread(boolean second) {
        return this.threads[second ? 1 : 0];
    }

    /**
     * Points the view at a page without showing it: renderPages calls this through loadPage before
     * rendering the new page. It clamps the page, skips a repeat of the current page, and then
     * writes the new entry to the file name from the cached list, from a folder listing, from the
     * sibling-file list, or through the navigator. Synchronized so concurrent calls do not
     * interleave currentPage and the file name.
     */
    private synchronized void moveToPage(int page, boolean random) {
        try {
            syncState();
            if (!random) {
                random = MyApp.app.isRandomOrder();
            }
            if (getOption().pageMode == PageViewMode.TWO_PAGE) {
                // Two-page layout rounds to the left page of the spread: 7 becomes 6.
                page = page / 2 * 2;
            }
            // The clamp and same-page return are skipped with a one-entry cached list or when a
            // sibling-file list is in use; otherwise page 9 in a 5-page book becomes 4.
            if ((!hasImageList() || pageCount != 1) && getPageInfo_Image() == null) {
                page = adjustPage(page);
                if (page >= pageCount) {
                    page = pageCount - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                if (currentPage == page) {
                    return;
                }
            }
            currentPage = page;
            BookEntry entry = BookEntry.parse(getFileName());
            if (entry == null) {
                return;
            }
            if (hasImageList() && currentPage >= 0 && currentPage < cachedPages.size() && cachedPages.size() > 1) {
                if (random) {
                    // Random order picks any index of the cached list, ignoring the requested
                    // page.
                    currentPage = new Random().nextInt(cachedPages.size());
                }
                entry.setPage(currentPage);
                entry.setStartPage(currentPage);
                entry.pageFloor = currentPage;
                setFileName(entry.toString());
            } else {
                String path = StoragePaths.stripRootAlias(getContext(), entry.getFirstSegment());
                String folder = ViewUtils.getParent(path);
                if (!StoragePaths.isRemote(getContext(), path)) {
                    try {
                        if (isFolderSource(path)) {
                            // Folders on local storage are listed and sorted so the page index
                            // selects a sibling file.
                            List list = MyApp.app.listFolderFiles(getRootActivity(), folder, false);
                            if (list != null && !list.isEmpty()) {
                                List sorted = new ArrayList<>(list);
                                ItemViewHelper.sortFileList(sorted, true);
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
                            // Paged files keep the current split half when opened from the sibling
                            // list.
                            pageEntry.setDirection(direction);
                        }
                        setFileName(pageEntry.toString());
                        return;
                    }
                }
                // Last route: the navigator selects the page; a failed selection or an invalid
                // entry leaves the file name unchanged.
                if (!FileOps.getInstance().selectPage(getContext(), currentPage, random)) {
                    return;
                }
                BookEntry current = FileOps.getInstance().getEntry(getContext());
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

    /**
     * Decodes the request's file into a square of the larger target dimension: a target of
     * 800x1200 decodes at 1200x1200. A failed decode yields a 10x10 bitmap, so callers always get
     * a bitmap.
     */
    private Bitmap loadRequestBitmap(ImageRequest request, boolean preview) {
        float width = targetWidth;
        float height = targetHeight;
        float size = width < height ? height : width;
        Context context = getContext();
        String path = ImageRequest.pathOf(request);
        int loadWidth;
        int loadHeight = loadWidth = (int) size;
        Bitmap bitmap = BitmapLoader.load(context, path, loadWidth, loadHeight, false, 0);
        return bitmap == null ? Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888) : bitmap;
    }

    /**
     * Shows the error image centred with the zoom locked at 1, for failed or empty loads.
     */
    private void showEmptyImage() {
        try {
            MyApp.app.setViewState(1);
            setScaleType(ImageView.ScaleType.CENTER);
            setImageResource(2131231137);
            setZoom(1.0F, 0.5F, 0.5F);
            setMinZoom(1.0F);
            zoomLocked = true;
            setMaxZoom(1.0F);
            refreshView();
        } catch (Exception e) {}
    }

    /**
     * Opens the next or previous file once the current one has no more pages. Nothing happens when
     * no adjacent file exists and the file-next setting is NONE.
     */
    private void moveToAdjacentFile(boolean next) {
        try {
            FileNext fileNext = MyApp.app.getFileNext();
            if (!canMoveFile(next) && fileNext == FileNext.NONE) {
                return;
            }
            boolean confirm = MyApp.app.isConfirmFileNext();
            String fileName = getFileName();
            BookEntry entry = findAdjacentEntry(getContext(), next);
            if (entry != null) {
                // Going back starts on the second half of a split page, going forward on the
                // first.
                if (!next) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                List<BookEntry> pageInfo_Image = getPageInfo_Image();
                // -999 is passed as the direction when a sibling-file list exists; openFile then
                // keeps the half held before the call instead of setting a new one.
                int position = pageInfo_Image != null ? -999 : -1;
                openFileAt(entry.toString(), entry.getPage(), position);
                return;
            }
            // Without an adjacent entry the app searches asynchronously; an empty result shows a
            // message for the end reached.
            MyApp.app.findAdjacentFile(getRootActivity(), next, fileName, MyApp.app.isRandomOrder(), new FileOps.ResultListener() {
                @Override
                public void onResult(String path) {
                    try {
                        if (path.isEmpty()) {
                            if (!next) {
                                MessageDispatcher.showLevelResource(TEzViewImage.this.getRootActivity().getApplicationContext(), LogLevel.SYSTEM,
                                        2131821595);
                            } else {
                                MessageDispatcher.showLevelResource(TEzViewImage.this.getRootActivity().getApplicationContext(), LogLevel.SYSTEM,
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
                        // With confirmation on, the found file is offered to the root activity
                        // instead of being opened at once.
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

    /**
     * Turns the page: first tries to scroll within the page (unless skipScroll), then to show the
     * other half of a split page by reopening the file, then to move to another file when a cached
     * list exists, and otherwise steps by one page, or by two in two-page layout. Returns true
     * only when the page scrolled or a new page was rendered.
     */
    private boolean movePage(boolean next, boolean skipScroll, boolean withEffect) {
        try {
            if (!skipScroll && scrollPage(next)) {
                return true;
            }
            if (shouldReopenFile(next)) {
                prepareMove(next);
                openFile(getFileName());
                return false;
            }
            List list = cachedPages;
            if (list != null && !list.isEmpty()) {
                moveToAdjacentFile(next);
            } else {
                int step;
                if (getOption().pageMode == PageViewMode.TWO_PAGE) {
                    step = 2;
                } else {
                    step = 1;
                }
                // When the first page stands alone, the steps between page 0 and page 1 are
                // single: next from 0 goes to 1.
                if (isCoverPageSingle() && (next && getPage() == 0 || !next && getPage() == 1)) {
                    step = 1;
                }
                int target = getPage() - step;
                if (next) {
                    target = getPage() + step;
                }
                // Page 4 of 10 in two-page layout goes to 6; a target below 0 opens the previous
                // file and one at or past the end opens the next file.
                if (target < 0) {
                    moveToAdjacentFile(false);
                } else {
                    if (target < getPageMax()) {
                        prepareMove(next);
                        renderPages(next, target, withEffect);
                        return true;
                    }
                    moveToAdjacentFile(true);
                }
            }
        } catch (Exception e) {}
        return false;
    }

    private void showBitmap(Bitmap bitmap) {
        showImage(bitmap, null);
    }
    public int viewIndex;
    private ViewAction viewAction;

    /** Shows the page image and fits scale type and zoom to the current page mode. */
    private void displayImage(Bitmap bitmap, Drawable drawable) {
        // Picks the bitmap to measure (the drawable's first GIF frame or its bitmap, or the given
        // bitmap), starts the drawable's animation, and then sets scale type and zoom in one of
        // three ways: a non-fit page mode, a fit mode with a known display width, or a fit mode
        // without one. Any exception shows the empty image.
        try {
            try {
                showCurrentDrawable();
                // With neither a bitmap nor a drawable, the empty image is shown; the finally
                // block still saves the view state.
                if (bitmap == null && drawable == null) {
                    showDefaultImage();
                    return;
                }
                Bitmap pageBitmap;
                if (drawable != null) {
                    pageBitmap = null;
                    int frameCount = 0;
                    try {
                        if (drawable instanceof GifDrawable) {
                            pageBitmap = ((GifDrawable) drawable).getFirstFrame();
                            frameCount = ((GifDrawable) drawable).getFrameCount();
                        }
                    } catch (Exception ignore) {}
                    try {
                        if (pageBitmap == null && drawable instanceof GifDrawable) {
                            pageBitmap = ((GifDrawable) drawable).getFirstFrame();
                            frameCount = ((GifDrawable) drawable).getFrameCount();
                        }
                    } catch (Exception ignore) {}
                    try {
                        if (pageBitmap == null && drawable instanceof BitmapDrawable) {
                            pageBitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                    } catch (Exception ignore) {}
                    if (pageBitmap == null) {
                        showDefaultImage();
                        return;
                    }
                    // Single-frame GIFs and plain drawables (frame count 0) clear autoFlip.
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
                if (useBackgroundOpen) {
                    try {
                        loadPairPage(pageBitmap.getWidth(), pageBitmap.getHeight(), false);
                    } catch (Exception ignore) {}
                }
                int width = pageBitmap.getWidth();
                int height = pageBitmap.getHeight();
                float currentZoom = getCurrentZoom();
                float targetZoom = 1.0F;
                // Non-fit modes: FIT_CENTER, or FIT_XY when the app option is set outside
                // background-open mode, with zoom 1 to 10. A previous zoom above 1.05 is kept when
                // keep-zoom is on; otherwise the saved zoom and anchor come back.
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
                    if (currentZoom > 1.05F && MyApp.app.isKeepZoom()) {
                        zoomTo(currentZoom, 0.5F, 0.5F);
                        recenterZoom();
                    } else {
                        restoreViewState(true);
                    }
                } else {
                    int displayWidth = MyApp.app.getDisplayWidth();
                    int displayHeight = MyApp.app.getDisplayHeight();
                    // The root activity's display size wins when known; otherwise the app's stored
                    // display size is used.
                    Point point = ViewUtils.getDisplaySize(getRootActivity());
                    int viewHeight;
                    if (point != null && point.x > 0 && point.y > 0) {
                        displayWidth = point.x;
                        viewHeight = point.y;
                    } else {
                        viewHeight = displayHeight;
                    }
                    if (displayWidth > 0) {
                        // Fit width uses 98% of the display width: with width 1080 and a 1000x3000
                        // image, scale is 1080 × 980 / 1000 / 1000 = 1.0584, so the page is 1058.4
                        // wide and 3175.2 high. Other fit modes use 99.9% of the display height.
                        float scale = displayWidth * 980.0F / width / 1000.0F;
                        float heightScale = viewHeight * 999.0F / height / 1000.0F;
                        if (pageMode != PageMode.FIT_WIDTH) {
                            scale = heightScale;
                        }
                        float normalZoom = 2.0F;
                        // Split scroll uses a fixed scale of 2 and a normal zoom of 2.
                        if (pageMode == PageMode.SPLIT_SCROLL) {
                            scale = 2.0F;
                        }
                        float scaledWidth = horzZoomBase = width * scale;
                        float scaledHeight = scaledHeight2 = scale * height;
                        if (!useBackgroundOpen) {
                            if (pageMode == PageMode.FIT_WIDTH) {
                                // The test is true when the scaled height plus 5 reaches the view
                                // height: 3175.2 in a 2000-high view aligns the page to the top
                                // with FIT_START.
                                if ((int) ((scaledHeight + 5.0F) / getViewMaxHeight()) * getViewMaxHeight()
                                        >= getViewMaxHeight()) {
                                    scaleType = ImageView.ScaleType.FIT_START;
                                }
                                normalZoom = 1.0F;
                            } else {
                                if ((int) ((scaledWidth + 5.0F) / getViewMaxWidth()) * getViewMaxWidth() >= getViewMaxWidth()) {
                                    scaleType = ImageView.ScaleType.FIT_START;
                                }
                                // Split scroll stays centred and drops the previous zoom to 1, so
                                // the saved view state is restored instead.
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
                        // Right-to-left reading in fit height or split scroll starts at the right
                        // edge.
                        if ((pageMode == PageMode.FIT_HEIGHT || pageMode == PageMode.SPLIT_SCROLL)
                                && getOption().viewDirect == ViewDirection.RIGHT_LEFT) {
                            moveTo(1.0F, 0.0F);
                        }
                        if (pageMode == PageMode.SPLIT_SCROLL || MyApp.app.isKeepZoom()) {
                            targetZoom = currentZoom;
                        }
                        recenterZoom();
                        // With keep-zoom, a previous zoom more than 0.05 above normal is applied
                        // again at the saved anchor, or at the centre when none is saved.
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
                        // A display width of 0 falls back to the non-fit behaviour with normal
                        // zoom 1.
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
                // Runs on every path, including the early returns, so the zoom and anchor just set
                // are saved and listeners learn of the change.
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

    /**
     * Stops the animation of both the old and the new drawable; playDrawable restarts the new one
     * when allowed.
     */
    public void refreshDrawable(Drawable drawable) {
        stopAnimation(getDrawable());
        stopAnimation(drawable);
    }

    public void applyLayoutFlag(boolean flag) {
    }

    /**
     * Keeps the zoom but anchors it at the top-right corner for right-to-left reading, at the
     * top-left otherwise.
     */
    public void recenterZoom() {
        float zoom = getCurrentZoom();
        if (getOption().viewDirect == ViewDirection.RIGHT_LEFT) {
            zoomTo(zoom, 1.0f, 0.0f);
        } else {
            zoomTo(zoom, 0.0f, 0.0f);
        }
    }

    /**
     * Opens an update bracket; each call must be matched by endSuppress, and only the last one
     * redraws.
     */
    public void incrementCounter() {
        this.updateFlag++;
    }

    /**
     * Shortens a scroll step by the page gap. A 1000 step with a 10 percent gap gives 900; with a
     * 10 pixel gap, 990. A negative gap counts as 0 and the result never goes below 0.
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
     * With a one-page cached list the navigator's page index stands in for the page number.
     */
    public int getCurrentPageIndex() {
        int index = getPage();
        if (hasEntries() && getPageMax() == 1) {
            index = FileOps.getInstance().getPageIndex();
        }
        return index;
    }

    /**
     * Copies the split mode into the page mode and resolves AUTO_TWO_PAGE by screen shape:
     * TWO_PAGE when isRatioBeyondLimitReversed is false, AUTO when it is true. A zero width or
     * height leaves AUTO_TWO_PAGE unresolved.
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
        super.moveFileNameToOld();
        // Both requests forget their paths so the old file's pages are not shown again.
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
            // In two-page layout the spread keeps its back color and spread bitmap.
            if (getOption().pageMode != PageViewMode.TWO_PAGE) {
                if (getBackColorMode().name().startsWith("AUTO")) {
                    try {
                        if (getOnListener() != null) {
                            boolean darkTheme = ViewUtils.isDarkTheme(getContext());
                            Context context = getContext();
                            BackColorMode backColorMode = getBackColorMode();
                            // The flag asks for the AUTO_2 style analysis for every AUTO-prefixed
                            // mode other than AUTO.
                            ThumbnailUtil.EdgeColorInfo colorInfo = ThumbnailUtil.analyzeDrawableAuto(context, drawable,
                                    backColorMode != BackColorMode.AUTO, darkTheme);
                            if (colorInfo != null) {
                                if (MyApp.app.isWhiteBackground(getContext())) {
                                    colorInfo.secondaryColor = colorInfo.primaryColor = Color.parseColor("#FFFFFFFF");
                                    colorInfo.horizontal = false;
                                }
                                backColor = ArgbColor.toColorString(backColorInt = colorInfo.secondaryColor, 1.0F);
                                applyBackColor();
                                getOnListener().onBackgroundDraw(colorInfo.primaryColor, colorInfo.secondaryColor,
                                        colorInfo.horizontal, colorInfo.ready, colorInfo.background);
                            } else {
                                String color = pickBackColorFromDrawable(drawable, getBackColorMode() != BackColorMode.AUTO);
                                if (color != null && !color.isEmpty() && !color.equals(backColor)) {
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

    /**
     * Resets the saved zoom and the sibling-list counters when a new book or folder opens.
     */
    public void resetZoomState() {
        ImageRequest state = this.currentState;
        if (state != null) {
            state.scale = 1.0F;
        }
        this.frameSequence = 0;
        this.currentPage2 = 0;
    }

    /**
     * Uses the installed handler when there is one, otherwise tells the root activity.
     */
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

    /** ファイル読込：パス指定から開始位置直接指定 */
    public boolean openPath(String path) {
        // The entry's page floor becomes the position and its rotation the split half.
        BookEntry file = BookEntry.parse(path);
        if (file == null) {
            return false;
        }
        return openFileAt(file.toString(), file.getPageFloor(), file.getRotation());
    }

    /**
     * On the main thread with threaded open enabled, the file opens through openFileInternal;
     * everywhere else it goes through openFileChecked. arg2 is the page position and arg3 the
     * split half, with -1 for "keep".
     */
    public boolean openFileAt(String path, int arg2, int arg3) {  // ファイル表示開始
        try {
            if (ReaderView.useThreadedOpen && ThreadUtils.isMainThread(false)) {
                return openFileInternal(path, arg2, arg3);
            }
            return openFileChecked(path, arg2, arg3);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Refuses while a file is being opened or a page is loading. Non-image files go to the app as
     * an open request, background-open mode uses openFile(path), and otherwise openFile resolves
     * the file and resetPosition posts the first page. onFileOpened runs even when openFile
     * throws.
     */
    public boolean openFileChecked(String path, int arg2, int arg3) {  // ファイル表示開始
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
            // The loading state is checked again here because openFile may be reached after
            // another load has begun.
            if (!isLoading()) {
                boolean flag;
                try {
                    flag = openFile(path, arg2, arg3);
                    if (flag) {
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
            // An exception is reported to the root activity with MSG_SHOW.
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
        // Background-open path: a resolvable file is named, stored in currentState and loaded
        // directly; otherwise currentState is cleared. It returns false in both cases.
        String resolvedPath = resolveFile(path);
        if (!resolvedPath.isEmpty()) {
            setFileName(path);
            isSupportedFile(resolvedPath);
            currentState.setPath(resolvedPath);
            loadImageSource(currentState);
        } else {
            currentState.clearPath();
        }
        return false;
    }

    /**
     * Resolves a file into a page list and the first page path. It parses and checks the path,
     * resets state that belongs to the previous file, opens the file at the position, fills
     * cachedPages, checks non-image files, counts pages, and stores the result as the file name
     * and history entry. Showing the page is left to resetPosition.
     */
    public boolean openFile(String path, int position, int writing_direction) {
        int pageIndex;
        if (isLoading()) {
            return false;
        }
        // errorCode stays -5 until resetPosition sets it to 0 after a successful open.
        errorCode = -5;
        defaultFileType = FileType.typeOfViewable(path);
        // The half before this call is kept for the -999 case further down.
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
        // Position -1 with file positions not saved opens the plain path at page 0.
        if (position == -1 && MyApp.appController.isFilePosNoSave()) {
            entry = BookEntry.parse(entry.getPath());
            if (entry == null || entry.getSegmentCount() <= 0) {
                return false;
            }
            position = 0;
        }
        // A path without a storage volume name fails: the app reports an error and the view
        // closes.
        if (ViewUtils.getVolumeName(entry.getFirstSegment()).isEmpty()) {
            actViewImage.lastCheckTime = System.currentTimeMillis() + 5000L;
            FileOps.getCacheManager().setStatus(-3);
            MyApp.appController.handleMessageWithStats(getRootActivity(), AppMessage.MSG_ERROR);
            sendRootMessage(AppMessage.WM_VIEW_CLOSE);
            return false;
        }
        this.pageIndex2 = position;
        // A direction of 0 or more selects that half of a split page; -1 and -999 leave it.
        if (writing_direction >= 0) {
            this.direction = writing_direction;
        }
        String oldFileName = getFileNameOld();
        if (!oldFileName.isEmpty()) {
            SyncManager.addSelected(getContext(), oldFileName);
            getAppFile().updateFileName(getRootActivity(), oldFileName, path, false);
        }
        BookEntry oldEntry = BookEntry.parse(getFileNameOld());
        // Another path starts on the first half with reset zoom and split mode.
        if (oldEntry == null || !entry.getPath().equalsIgnoreCase(oldEntry.getPath())) {
            this.direction = 0;
            resetZoomState();
            resetSplitMode();
        }
        // When the included part differs, both page requests are cleared as well.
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
        try {
            setWorking(true);
            showCurrentDrawable();
            FileOps.getCacheManager().setStatus(-5);
            this.pageCount = 0;
            this.currentPage = 0;
            // clearState resets zoom and the spread bitmap before any page of the new file is
            // shown.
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
                // A false result from openAtPage aborts; an exception there is ignored and opening
                // continues.
                if (!getAppFile().openAtPage(getRootActivity(), path, position, getOption().pageMode == PageViewMode.TWO_PAGE, isRightPage())) {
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
            // animating is true when the path lies under the internal root; getPage_Real and
            // openPage(int, boolean, boolean) switch on it.
            this.animating = ViewUtils.matchesAny(entry.joinWith(true, true, "/"), AppPaths.getInternalRoot());
            int page = entry.getPageFloor();
            this.pageIndex2 = page;
            String path2 = getAppFile().getFolderPath();
            if (this.cachedPages == null) {
                this.cachedPages = new ArrayList();
            }
            // listEntries fills cachedPages for folders and archives; an empty list becomes null
            // and is not a directory listing.
            boolean bDir = getAppFile().listEntries(getRootActivity(), path2, cachedPages);
            if (this.cachedPages.size() <= 0) {
                this.cachedPages = null;
                bDir = false;
            }
            if (this.cachedPages != null) {
                // The page is clamped into the list and its cached path built under the root
                // directory. The two replace calls collapse doubled slashes: "a///b" becomes
                // "a//b" and then "a/b".
                if (page >= this.cachedPages.size()) {
                    page = this.cachedPages.size() - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                if (page >= 0 && page < this.cachedPages.size()) {
                    String dir2 = FileOps.getProgressDialog().resolveRelative(getContext(), FileOps.getProgressDialog().getRootDirectory(), "/", false);
                    String dir3 = (dir2 + "/" + this.cachedPages.get(page)).replace("//", "/").replace("//", "/");
                    path2 = CachePaths.getCachePathFor(getContext(), dir3);
                }
            }
            FileType oncheckTypeOfName = FileType.typeOfName(path2);
            // A file that is neither a listing nor an image is checked: an invalid file closes the
            // view with an error, and a count above 11 reopens it as text when allowed or fails
            // with status -13.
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
                // For .txt and .ezimg files the text is read with a limit of 134217728 and the
                // image-only mode decided from it.
                if (ViewUtils.matchesAny(path2, ".txt;.ezimg")) {
                    TextBuilder buffer = new TextBuilder();
                    SafFileUtils.readTextIntoBuffer(getContext(), buffer, path2, TextEncoding.ttAuto, 134217728);
                    setImageOnly(true);
                    resetImageCount();
                    // The text is image-only when every non-empty line is an image entry
                    int i = 0;
                    // Line breaks are skipped; every other position must start an IMG code, and
                    // each one advances 40 characters and counts one image. Two IMG entries on
                    // separate lines give a count of 2 and image-only mode; any other code turns
                    // it off.
                    while (i < buffer.length) {
                        char c = buffer.chars[i];
                        if (c == '\r' || c == '\n') {
                            i++;
                        } else {
                            if (ControlCodes.codeAt(buffer, i) != ControlCodes.IMG) {
                                setImageOnly(false);
                                break;
                            } else {
                                i += 40;
                                incrementImageCount();
                            }
                        }
                    }
                    if (getImageCount() == 0) {
                        setImageOnly(false);
                    }
                }
            }
            if (page < 0) {
                page = 0;
            }
            // A cached list gives the page and count directly; otherwise the navigator's default
            // page and count are used.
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
            // -999 restores the half held before this call, used when stepping between files of a
            // sibling list.
            if (writing_direction <= -999) {
                nDirection = dir;
            }
            this.direction = nDirection;
            this.currentState.setPath(path2);
            this.lastFile = path2;
            FileOps.getCacheManager().setStatus(0);
            setLoading(false);
            // The navigator's entry is stamped with page, count, half, start time and star, and
            // becomes both the current and the old file name.
            BookEntry newInfo = FileOps.getProgressDialog().loadEntry(getContext());
            if (newInfo != null && !newInfo.isEmpty2()) {
                newInfo.setPageFloor(this.pageIndex2).setCompressedSize(this.pageCount).setRotation(this.direction).setStartTime(System.currentTimeMillis()).setStarred(getAppFile().isStarred());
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
            // The listener may take over the open; otherwise the file is recorded as a recent
            // file.
            if (this.onListener == null || !this.onListener.handleOpen(getFileName(), getCurrentPageIndex())) {
                MyApp.appController.openRecentFile(getContext(), getFileName(), false, true, true, true);
            }
            TabRefreshState.requestHistoryAndFileReload();
            return true;
        } catch (Exception e3) {
            return false;
        }
    }

    /**
     * Runs when the outermost update bracket ends. Background-open mode only notifies when the
     * current path still passes isRecentWithin. Otherwise the current image is shown again, or the
     * file is opened again when it cannot be or loading2 asks for a full reopen.
     */
    @Override
    public void onAutoScrollStop() {
        // Inside an update bracket nothing is redrawn.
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
                    if (!shown) {
                        openAt(getFileName());
                    }
                }
            } finally {
                this.loading2 = false;
            }
        }
    }

    /**
     * Needs a standard or pro licence; then converts either the current page or the whole book.
     */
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
     * The image, x and y arguments are not read; the page from currentState is shown directly in
     * background-open mode, otherwise posted to the handler.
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

    /**
     * Converts pages on a new BackgroundTask. An image description or useImageMode converts only
     * the current page, so page 3 gives the range 3 to 4; otherwise the range is 0 to the page
     * count.
     */
    public void loadPagesAsync(String inPath, boolean useImageMode, boolean reuseConverted, boolean useFixedFilename) {
        try {
            BookEntry entry = BookEntry.parse(inPath);
            if (entry == null)
                return;
            BookController bookController = new BookController();
            String prefix = ViewUtils.getStringRes(getContext(), 2131820638) + "_";
            boolean singlePage = FileType.typeOfViewable(entry.getDescription()) == FileType.IMAGE ? true : useImageMode;
            int startPage, endPage;
            endPage = getPageMax();
            startPage = getPage();
            if (singlePage) {
                endPage = startPage + 1;
            } else {
                startPage = 0;
            }
            MyApp.appController.loadingMessage = ViewUtils.getStringRes(getContext(), 2131821529);
            int stPage, edPage;
            stPage = startPage;
            edPage = endPage;
            // The flags move position: useFixedFilename becomes skipConversion, reuseConverted
            // becomes validate, and the localized prefix is the output folder argument.
            new BackgroundTask().execute(() -> convertPages(bookController, useFixedFilename, reuseConverted, prefix, inPath, stPage, edPage));
        } catch (Exception e) { }
    }

    public void openAt(String cacheKey) {
        BookEntry entry = BookEntry.parse(cacheKey);
        if (entry == null)
            return;
        openImageAt(entry.toString(), entry.getPageFloor(), entry.getRotation());
    }

    /**
     * The "file" value is read from the bundle; the handler then routes the command.
     * CMD_SHOW_IMAGE and CMD_SHOW_IMAGE_OK are the two halves of the postShowImage round trip.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        String filePath = "";
        try {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                filePath = bundle.getString("file", "");
                bundle.getInt("pos", -1);
                bundle.getInt("split_page", -1);
            }
        } catch (Exception e) {
        }
        try {
            switch (CommandType.fromCode(msg.what)) {
                case CMD_REDRAW:
                    // A redraw ends loading, closes the progress dialog and shows the page again
                    // through onAutoScrollStop.
                    setLoading(false);
                    try {
                        sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                    } catch (Exception e2) {
                    }
                    onAutoScrollStop();
                    return true;
                // Toon pages carry their path in the message and load directly.
                case CMD_SHOW_IMAGE_TOON: {
                    if (currentState == null)
                        return true;
                    currentState.setPath(filePath);
                    if (currentState.hasPath() == false)
                        return true;
                    loadImageSource(currentState);
                    return true;
                }
                case CMD_SHOW_IMAGE: {
                    PageRequest request = pendingImage;
                    if (request != null) {
                        try {
                            // notifyImageShown runs on the misc slot and then posts
                            // CMD_SHOW_IMAGE_OK.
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
                            // The request stored by the latest postShowImage is the one shown.
                            loadWithLayout(request.image, request.flag);
                        } catch (Exception e2) {
                        }
                    }
                    return true;
                }
                case CMD_AUTO_SCROLL_STOP:
                    try {
                        // A running auto scroll is stopped with a message; the root activity is
                        // told either way.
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

    /**
     * Converts the current page to text on a new BackgroundTask; reuseConverted becomes isImgCode.
     */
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
     * Closes an update bracket. While the count stays above 0 nothing happens; an unmatched call
     * is clamped to 0 without a redraw. When the count reaches 0 the auto scroll stops and
     * onAutoScrollStop shows the page with the new settings, so two begins and two ends redraw
     * once.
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

    /**
     * Background-open mode loads the image directly. A file that fails validation is handed to the
     * root activity as an image open request carrying the page and half; otherwise it opens here.
     */
    public void openImageAt(String inPath, int iPage, int writing_direction) {
        try {
            if (useBackgroundOpen) {
                tryOpenFile(inPath);
                return;
            }
            BookEntry entry = BookEntry.parse(inPath);
            if (entry == null)
                return;
            FileValidator validator = new FileValidator(getContext(), entry.getFirstSegment());
            if (validator.isValid() == false) {
                entry.setPageFloor(iPage);
                if (writing_direction >= 0)
                    entry.setRotation(writing_direction);
                String[] args = {entry.toString()};
                sendRootMessage(AppMessage.WM_FILE_OPEN_REQ_IMAGE, args);
                return;
            }
            openFileAt(inPath, iPage, writing_direction);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the idle time and cancels the long-press timer. The field is set to null before
     * cancel, so a tick already running sees null and stops.
     */
    @Override
    protected void onAfterClose() {
        idleTime = 0L;
        if (autoScrollTimer != null) {
            try {
                Timer timer = autoScrollTimer;
                autoScrollTimer = null;
                timer.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * PDF, TIFF and ZIP files ask for export options first. The dialog's choices map to
     * openWithOptions as single image, image mode, reuse and fixed name; other files convert all
     * pages in image mode.
     */
    public void openFileOrDialog(final String filePath) {
        try {
            BookEntry entry = BookEntry.parse(filePath);
            if (entry == null)
                return;
            FileType fileType = FileType.typeOfName(entry.getDescription());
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
                }).showDialog();
            } else {
                openWithOptions(filePath, false, true, false, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only in two-page layout and while no crop blocks forward loads: the blank marker goes into
     * the second request and is posted for display.
     */
    public boolean addBlankPage() {
        if (getOption().pageMode == PageViewMode.TWO_PAGE) {
            if (autoFlip)
                return false;
            // Marker path standing for an empty page
            pendingFileData.setPath("_$#_blank_#$_");
            canLoadRequest(pendingFileData, true);
            return true;
        }
        return false;
    }

    /**
     * Two-page layout only: the first segment of the given entry becomes the second page.
     */
    public boolean addPage(String extra) {
        if (getOption().pageMode == PageViewMode.TWO_PAGE) {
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
     * Resolves the file to show in background-open mode. It starts from the navigator's last path,
     * falls back when that path fails isRecentWithin, and accepts only image chapters or image
     * types. The progress dialog is closed in finally on every path.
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
     * Scrolls within the page by about one screen and returns true when the position changed; the
     * flag is the direction, true for forward. When the page cannot move, the edge for the next
     * page is remembered.
     */
    public boolean scrollNext(boolean onlyIfCached) {
        try {
            // With page zoom ignored, a zoomed page does not scroll here and the axis is reset.
            if (MyApp.appController.isPageZoomIgnored()) {
                float fRate = this.getCurrentZoom();
                float zoomScale = this.getCurZoom();
                if (fRate != zoomScale) {
                    this.currentState.setMode(ScrollAxis.NONE);
                    return false;
                }
            }
            if (getCurrentZoom() != getCurZoom() && shiftByDirection(onlyIfCached)) {
                return true;
            }
            PointF curPT = getScrollPosition();
            if (curPT == null)
                return false;
            if (canScrollVertically(-1) == true || canScrollVertically(1) == true) {
                this.currentState.setMode(ScrollAxis.VERT);
                float scaledHeight = scaledHeight2;
                if (scaledHeight <= 0.0f)
                    scaledHeight = 1;
                if (viewMaxHeight <= 0)
                    viewMaxHeight = 1.0F;
                float tPos = curPT.y;
                // The step is the view height minus 30, less the page gap, as a fraction of the
                // scaled height: with height 2000, no gap and scaled height 4000 it is 1970 / 4000
                // = 0.4925, so forward from 0.2 goes to 0.6925.
                float disp = getPageSpacedSize(viewMaxHeight - 30.f) / scaledHeight;
                if (onlyIfCached == false)
                    tPos -= disp;
                else
                    tPos += disp;
                if (tPos < 0)
                    tPos = 0;
                if (tPos > 1) tPos = 1;
                scrollTo(0, tPos);
                PointF nextPT = getScrollPosition();
                if (nextPT == null)
                    return false;
                // Movement is compared in thousandths, so a change smaller than 0.001 counts as no
                // scroll.
                if ((int) (nextPT.y * 1000) != (int) (curPT.y * 1000))
                    return true;
            } else if (canScrollHorizontally(-1) == true || canScrollHorizontally(1) == true) {
                this.currentState.setMode(ScrollAxis.HORZ);
                boolean bLeft = onlyIfCached;
                ViewDirection viewDirection = getOption().viewDirect;
                // Right-to-left reading flips the horizontal direction.
                if (viewDirection == ViewDirection.RIGHT_LEFT) {
                    bLeft = onlyIfCached == false;
                }
                // Split scroll jumps straight to the far edge if the view can still move that way.
                if (CropTransform.getCropType() == PageMode.SPLIT_SCROLL) {
                    if (bLeft == true) {
                        if (canScrollHorizontally(1) == false) {
                            return false;
                        }
                        scrollTo(1F, 0F);
                        return true;
                    } else {
                        if (canScrollHorizontally(-1) == false)
                            return false;
                        scrollTo(0F, 0F);
                        return true;
                    }
                }
                float horzScale = horzZoomBase;
                if (horzScale <= 0)
                    horzScale = 1;
                if (viewMaxWidth <= 0)
                    viewMaxWidth = 1.0F;
                float tPos = curPT.x;
                // The horizontal step is the view width less the gap over the scaled width: 1080
                // over 2160 is 0.5.
                float disp = getPageSpacedSize(viewMaxWidth) / horzScale;
                if (bLeft == false)
                    tPos -= disp;
                else
                    tPos += disp;
                if (tPos < 0) tPos = 0;
                if (tPos > 1) tPos = 1;
                boolean ret = false;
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
                if ((int) (nextPT.x * 1000) != (int) (curPT.x * 1000))
                    return true;
            }
            // After a horizontal scroll that did not move, the next page keeps x at the right edge
            // going forward or the left edge going back; any other axis drops the anchor.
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

    /**
     * The option object getOption returns; page mode, split mode, cuts, colors and effects all
     * live here.
     */
    private final ViewOption mOption = new ViewOption();

    /**
     * Renders a page bitmap for the flip animation: the listener supplies the bitmap, the effect
     * transforms are applied in list order, and the result is fitted into the client size on the
     * back color. With client 1080x1920 and a 2000x1500 page, the scale is min(0.54, 1.28) = 0.54,
     * giving 1080x810 drawn at y 555.
     */
    public Bitmap renderPage(int index, boolean reversed) {
        if (useBackgroundOpen) return null;
        if (viewMaxWidth == 0 || viewMaxHeight == 0) return null;
        // Right-to-left reading flips which half or side the effects treat as first.
        if (getOption().viewDirect == ViewDirection.RIGHT_LEFT) {
            reversed ^= true;
        }
        if (onListener == null) return null;
        Bitmap b = onListener.loadBitmap(this, index);
        if (b == null) {
            return null;
        }
        try {
            showCurrentDrawable();
            List l = new ArrayList();
            addEffects(l, reversed, null, false);
            for (BitmapTransformation t : (List<BitmapTransformation>) l) {
                Bitmap tb = t.filter(getContext(), b);
                // A transform that returns null is skipped and the previous bitmap kept.
                if (tb != null) {
                    b = tb;
                }
            }
            if (b == null || b.getWidth() < 1 || b.getHeight() < 1) {
                return null;
            }
            int x1 = (int) clientWidth;
            int y1 = (int) clientHeight;
            float sx = clientWidth / b.getWidth();
            float sy = clientHeight / b.getHeight();
            float sizeRate = 0;
            if (sx <= sy) {
                sizeRate = sx;
            } else {
                sizeRate = sy;
            }
            Bitmap b2 = ThumbnailUtil.resizeBitmap(getContext(), b, (int) (b.getWidth() * sizeRate), (int) (b.getHeight() * sizeRate));
            int x2 = (x1 - b2.getWidth()) / 2;
            int y2 = (y1 - b2.getHeight()) / 2;
            Bitmap bpage = Bitmap.createBitmap((int) clientWidth, (int) clientHeight, BitmapConfigHelper.getConfig());
            Canvas canvas = new Canvas(bpage);
            canvas.drawColor(getBackColorInt(), PorterDuff.Mode.SRC);
            canvas.drawBitmap(b2, x2, y2, getPaint());
            return bpage;
        } catch (Exception e) {
        }
        return null;
    }

    public void recycleBitmap() {
        try {
            ThumbnailUtil.recycleBitmap(backBitmap);
            backBitmap = null;
        } catch (Exception e) {
        }

    }

    public String getPageName(int index) {
        return getPageNameInfo(index, true);
    }


    /**
     * Also clears the update counter, so a bracket left open by an exception no longer blocks
     * redraws.
     */
    public void resetCache() {
        updateFlag = 0;
        try {
            if (backBitmap != null) {
                recycleBitmap();
                invalidateSafely();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Names page index in order of preference: the file itself for a one-page list, the
     * sibling-file list (index clamped), the cached list, the page file name, and finally the
     * navigator's children. An empty string means no source knew the page.
     */
    public String getPageNameInfo(int index, boolean title) {
        try {
            if (hasEntries() && pageCount == 1) {
                return getFileName();
            }
            List list = getPageInfo_Image();
            if (list != null) {
                if (index >= list.size()) index = list.size() - 1;
                if (index < 0) index = 0;
                return ((BookEntry) list.get(index)).toString();
            }
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return "";
            if (hasEntries() && index >= 0 && cachedPages != null && index < cachedPages.size()) {
                if (cachedPages.size() > 1) {
                    pe.setPageFloor(index);
                    pe.setPage(index);
                    pe.page = index;
                    return pe.toString();
                }
            }
            {
                String zipPath = pe.getFirstSegment();
                zipPath = StoragePaths.stripRootAlias(getContext(), zipPath);
                StoragePaths.isNamedVolumePath(getContext(), zipPath);
                String fn = getPageFileName(index);
                if (!fn.isEmpty()) {
                    BookEntry pe2 = BookEntry.parse(fn);
                    if (pe2 != null) {
                        pe2.setPageFloor(index);
                        pe2.setRotation(direction);
                        return pe2.toString();
                    }
                }
            }
            BookItem item = FileOps.getProgressDialog().getParentNode(getContext());
            if (item != null) {
                List list2 = item.getChildren();
                if (index >= 0 && index < list2.size()) {
                    BookItem child = (BookItem) list2.get(index);
                    String ret = BookItem.getDisplayPath(getContext(), child);
                    // With title set, the child node is validated before its display path is
                    // returned.
                    if (title) {
                        child.validate(getContext());
                    }
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void resetSplitMode() {
        splitMode = PageViewMode.NONE;
    }


    /**
     * Applies the saved zoom only when asked and when it differs, and the saved anchor only when
     * the position differs.
     */
    public void restoreViewState(boolean zoom) {
        if (currentState == null) return;
        if (zoom && currentState.scale != getCurrentZoom()) {
            setZoom(currentState.scale);
        }
        if (currentState.anchor != null) {
            PointF pt = getScrollPosition();
            if (pt != null && (pt.x != currentState.anchor.x || pt.y != currentState.anchor.y)) {
                setScrollPosition(currentState.anchor.x, currentState.anchor.y);
            }
        }
    }

    public void saveViewState() {
        if (currentState == null) return;
        currentState.scale = getCurrentZoom();
        currentState.anchor = getScrollPosition();
    }

    /**
     * Builds the transformation list in its order of application: the crop transform first, then
     * rotation, then filters, color effects, text art and mirroring. The return value is the split
     * flag after the two-page and background-mode rules; it also sets autoFlip for the first side.
     */
    public boolean addEffects(List list, boolean reversed, Point maxSize, boolean old) {
        try {
            float deg = 0;
            // Rotation is reduced modulo 360, so 450 becomes 90.
            getOption().rotation %= 360;
            deg = getOption().rotation;

            boolean invert = getViewEffect_Invert();
            boolean gray = getViewEffect_Gray();
            boolean sepia = getViewEffect_Sepia();
            boolean sharp = getViewEffect_Sharp();
            boolean bold = getViewEffect_Bold();
            boolean bold_more = getViewEffect_BoldMore();
            boolean dark = getViewEffect_Dark();
            boolean dark_more = getViewEffect_DarkMore();
            boolean gamma = getViewEffect_Gamma();
            boolean contrast = getViewEffect_Contrast();
            boolean blur = getViewEffect_Blur();
            boolean blur_more = getViewEffect_BlurMore();
            boolean textart = getViewEffect_TextArt();
            boolean textart_more = getViewEffect_TextArtMore();
            boolean textart_low = getViewEffect_TextArtLow();
            boolean effect = MyApp.prefs.isExtraEffectEnabled();
            // Sepia wins over gray.
            if (sepia) gray = false;
            // In background-open mode the extra effects are skipped above 2048 × 2048 = 4194304
            // pixels.
            if (useBackgroundOpen && effect && maxSize != null) {
                try {
                    int size = maxSize.x * maxSize.y;
                    if (size > 2048 * 2048) effect = false;
                } catch (Exception e) {
                }
            }
            PageMode pm = PageMode.NONE;
            PageViewMode mode = getSplitMode();
            boolean rightLeft = (MyApp.prefs.getViewDirection() == ViewDirection.RIGHT_LEFT);
            // The split mode maps to the crop transform's page mode; TWO_PAGE turns splitting off.
            if (mode == PageViewMode.AUTO) {
                pm = PageMode.AUTO;
            } else if (mode == PageViewMode.SPLIT) {
                pm = PageMode.SPLIT;
            } else if (mode == PageViewMode.FIT_WIDTH) {
                pm = PageMode.FIT_WIDTH;
            } else if (mode == PageViewMode.FIT_HEIGHT) {
                pm = PageMode.FIT_HEIGHT;
            } else if (mode == PageViewMode.TWO_PAGE) {
                old = false;
            } else if (mode == PageViewMode.AUTO_ROTATE_LEFT) {
                pm = PageMode.AUTO_ROTATE_LEFT;
            } else if (mode == PageViewMode.AUTO_ROTATE_RIGHT) {
                pm = PageMode.AUTO_ROTATE_RIGHT;
            } else if (mode == PageViewMode.AUTO_TWO_PAGE) {
                pm = PageMode.AUTO;
            }
            refreshSplitMode();
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                pm = PageMode.NONE;
                old = false;
            }
            // Only the first side sets autoFlip; disabled splitting or a two-page split mode
            // clears it.
            if (!reversed) autoFlip = old;
            if (!isSplitEnabled()) autoFlip = false;
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                autoFlip = false;
                old = false;
            }

            int cc = getCutCenter();
            Rect r = getOption().cut.getRect();
            QualityLevel cutLevel = getAutoCrop();
            SplitType splitType = MyApp.prefs.getSplitType();
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                cutLevel = QualityLevel.NONE;
            }
            // Background-open mode uses no cut, no rotation, no text art and a centre of 50.
            if (useBackgroundOpen) {
                r.setEmpty();
                deg = 0;
                old = false;
                textart = false;
                textart_more = false;
                textart_low = false;
                cc = 50;
            }
            // The old layout keeps only the auto-rotate modes and uses no right-to-left, half 0,
            // no auto-crop and SplitType.ALL.
            if (!old) {
                list.add(new CropTransform((int) getViewMaxWidth(), (int) getViewMaxHeight(), pm, rightLeft, direction, getFileCount(), cc, r, getCutSpaceSize(), cutLevel, splitType));
            } else {
                // only the auto-rotate modes are kept for the old layout
                if (pm != PageMode.AUTO_ROTATE_LEFT && pm != PageMode.AUTO_ROTATE_RIGHT) {
                    pm = PageMode.NONE;
                }

                list.add(new CropTransform((int) getViewMaxWidth(), (int) getViewMaxHeight(), pm, false, 0, getFileCount(), cc, r, getCutSpaceSize(), QualityLevel.NONE, SplitType.ALL));
            }
            // Rotation runs before the crop, except in the auto-rotate modes where it follows it.
            if (deg != 0) {
                if (pm == PageMode.AUTO_ROTATE_LEFT || pm == PageMode.AUTO_ROTATE_RIGHT) {
                    list.add(new RotateTransform(deg));
                } else {
                    list.add(0, new RotateTransform(deg));
                }
            }
            // Pages larger than 8192 skip sharpen, bold, blur and the extra effects.
            boolean isze = ThumbnailUtil.isLargerThan(maxSize, 8192);
            if (isze) {
                sharp = false;
                bold = false;
                bold_more = false;
                blur = false;
                blur_more = false;
                effect = false;
            }
            if (blur) list.add(new GpuFilterTransformation(
                    new GPUImageBoxBlurFilter(0.2f)));
            if (blur_more) list.add(new GpuFilterTransformation(
                    new GPUImageBoxBlurFilter(0.4f)));
            if (bold) list.add(new GpuFilterTransformation(
                    new GPUImageContrastFilter(1.5f)));
            if (bold_more) list.add(new GpuFilterTransformation(
                    new GPUImageContrastFilter(1.8f)));
            if (sharp) list.add(new SharpenTransformation(0.4f));
            if (gray) list.add(new GrayTransform());
            if (sepia) list.add(new SepiaTransformation());
            if (gamma) list.add(new ContrastFilter(0.2f));
            if (contrast) list.add(new BrightnessFilter(0.5f));
            if (invert) list.add(new InvertTransform());
            if (dark) list.add(new ContrastFilter(-0.2f));
            if (dark_more) list.add(new ContrastFilter(-0.5f));
            if (effect) addExtraEffects(list);
            // Only one text-art strength applies, with the plain one first, then more, then low.
            if (textart) list.add(new TextArtTransformation(72));
            else if (textart_more) list.add(new TextArtTransformation(128));
            else if (textart_low) list.add(new TextArtTransformation(48));
            boolean h = MyApp.prefs.getMirrorHorizontal();
            boolean v = MyApp.prefs.getMirrorVertical();
            if (h || v) list.add(new MirrorTransform(h, v));
            return old;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the change can be shown now, which is false in background-open mode.
     */
    public boolean setAutoCrop(QualityLevel mode) {
        getOption().autoCrop = mode;
        cutChanged = false;
        return !useBackgroundOpen;
    }


    /**
     * With reversing on, pairs swap: 0 and 1 trade places, as do 4 and 5; any negative index
     * becomes -1.
     */
    public int mapReversedPage(int index) {
        if (!getZipReverse()) return index;
        if (index < 0) {
            return -1;
        } else if (index % 2 == 0) {
            return (index + 1);
        } else {
            return (index - 1);
        }
    }


    /**
     * Sets the back color. An empty string becomes white or black by the white-background setting;
     * BLACK and WHITE modes force their color, USER takes the saved color (or the default when
     * none is saved), and other modes keep the given color. The listener gets the same color twice
     * with no gradient.
     */
    public void setBackColor3(String rgb, boolean recreate) {
        try {
            if (rgb.isEmpty()) {
                rgb = MyApp.prefs.isWhiteBackground(getContext()) ? "#FFFFFFFF" : "#FF000000";
            }
            backColor = rgb;
            if (getBackColorMode() == BackColorMode.BLACK) {
                backColor = "#FF000000";
            } else if (getBackColorMode() == BackColorMode.WHITE) {
                backColor = "#FFFFFFFF";
            } else if (getBackColorMode() == BackColorMode.USER) {
                String color = MyApp.prefs.getUserBackColor();
                if (color.isEmpty()) {
                    backColor = "#FF000000";
                    if (MyApp.prefs.isWhiteBackground(getContext())) backColor = "#FFFFFFFF";
                } else {
                    backColor = color;
                }
            }
            backColorInt = Color.parseColor(backColor);
            if (recreate) {
                invalidateSafely();
            }
            if (onListener != null) onListener.onLayoutChanged(backColorInt, backColorInt, false, false);

        } catch (Exception e) {
        }
    }

    /**
     * Accepts values from 100 to 600000 (1000 × 60 × 10) that differ from the current one; 50 is
     * refused, and 3000 when the current value is 2000 is taken and the timers restart with no
     * delay.
     */
    @Override
    public boolean isAutoScrollAllowed(int seconds) {
        if (seconds < 100) return false;
        if (seconds > 1000 * 60 * 10) return false;
        if (autoScrollTime == seconds) return false;
        autoScrollTime = seconds;
        resetTimers(false);
        return true;
    }

    /**
     * With a sibling-file list the count comes from frameSequence.
     */
    public int getPageCount(boolean init) {
        if (getPageInfo_Image() != null) return frameSequence;
        return countPages(init);
    }

    public boolean setCutSpace(boolean off) {
        getOption().cutSpace = off;
        cutChanged = false;
        return !useBackgroundOpen;
    }


    /**
     * With background true the snapshot is cut from the background bitmap and is null for a zero
     * height; otherwise a blank bitmap of at least 1x1.
     */
    @Override
    public Bitmap createSnapshot(boolean background) {
        int w = getWidth();
        int h = getHeight();
        if (background) {
            Bitmap org = ThumbnailUtil.getBackgroundBitmap(this, Color.parseColor(getBackColor()));
            if (h < 1) return null;
            return Bitmap.createBitmap(org, 0, 0, w, h);
        } else {
            if (w < 1) w = 1;
            if (h < 1) h = 1;
            return Bitmap.createBitmap(w, h, BitmapConfigHelper.getConfig());
        }
    }


    public int countPages(boolean reload) {
        if (cachedPages != null) return cachedPages.size();
        if (reload) {
            return FileOps.getProgressDialog().getChildCount();
        } else {
            return FileOps.getProgressDialog().getChildCount();
        }
    }


    /**
     * Returns the sibling file at index and records the list size and index. In shuffle mode the
     * list is reordered and a random index replaces the requested one.
     */
    public String getPageFileName(int index) {
        try {
            List list = getPageInfo_Image();
            if (list == null) return "";
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return "";
            if (index >= 0 && index < list.size()) {
                if (MyApp.prefs.getShuffle()) {
                    String zipPath = pe.getFirstSegment();
                    String folder = ViewUtils.getParentPath(zipPath);
                    list = ShuffleCache.getShuffledFiles(folder, list);
                }
                if (MyApp.prefs.getShuffle()) {
                    index = new Random().nextInt(list.size());
                }
                frameSequence = list.size();
                currentPage2 = index;

                return ((BookEntry) list.get(index)).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * reset true stores the path as the second page, false as the first.
     */
    public void setFilePath(String filePath, boolean reset) {
        if (reset) {
            pendingFileData.setPath(filePath);
        } else {
            currentState.setPath(filePath);
        }
    }

    public boolean adjustForDirection(boolean leftDirection) {
        if (MyApp.prefs.getViewDirection() == ViewDirection.RIGHT_LEFT) {
            leftDirection ^= true;
        }
        return leftDirection;
    }


    public void showPage(int newPage, boolean fromNext) {
        showPageAt(newPage, fromNext, true);
    }

    @Override
    protected void finalize() {
        onReset();
        stopAutoScroll();
    }


    /**
     * Builds a .jpg name from outputDir, the entry joined with underscores without its last
     * extension, the 1-based index padded to four digits and a timestamp in yyyyMMdd_HHmmss form,
     * placed in the download folder. Index 4 gives "_0005_" in the name.
     */
    public String buildSavePath(String outputDir, String sourcePath, int index) {
        try {
            BookEntry pe = BookEntry.parse(sourcePath);
            if (pe == null) return "";
            sourcePath = pe.join("_");
            int ext = sourcePath.lastIndexOf(".");
            if (ext > 0) sourcePath = ViewUtils.substring(sourcePath, 0, ext);
            String newName = outputDir + String.format(Locale.getDefault(),
                    "%s_%04d_%s%s", sourcePath, index + 1,
                    ViewUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss"),
                    ".jpg");
            String newPath = StoragePaths.defaultDownloadPath(getContext());
            SafFileUtils.exists2(getContext(), newPath);
            return newPath + newName;
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * resetTemp is not used; the page is set with relock and the fixed flags true, false, false.
     */
    public void showPageAt(int newPage, boolean relock, boolean resetTemp) {
        setPageInternal(newPage, relock, true, false, false);
    }

    public QualityLevel getAutoCrop() {
        if (!MyApp.prefs.getAutoCropEnabled())
            return QualityLevel.NONE;
        return getOption().autoCrop;
    }


    public BackColorMode getBackColorMode() {
        return getOption().backColorMode;
    }

    public int getCutBottom() {
        return getOption().cut.bottom;
    }

    public int getCutCenter() {
        return getOption().cut.center;
    }

    public int getCutLeft() {
        return getOption().cut.left;
    }

    public int getCutRight() {
        return getOption().cut.right;
    }

    public boolean getCutSpace() {
        if (useBackgroundOpen) return false;
        return getOption().cutSpace;
    }

    /**
     * Cut-space margin: 3 when on, 0 when off or in background-open mode.
     */
    public int getCutSpaceSize() {
        if (getCutSpace()) return 3;
        return 0;
    }


    public int getCutTop() {
        return getOption().cut.top;
    }


    /**
     * Page count for the crop transform, at least 2 for cached lists and multi-page types (PDF,
     * TIFF, ZIP, EPUB), 1 otherwise; a one-entry list still gives 2.
     */
    public int getFileCount() {
        try {
            if (cachedPages != null && !cachedPages.isEmpty()) {
                int cutPage = cachedPages.size();
                if (cutPage < 2) return 2;
                return cutPage;
            }
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return 1;
            FileType f = AppPaths.getFileType(pe.getPath());
            if (f == FileType.PDF || f == FileType.TIFF || f == FileType.ZIP || f == FileType.EPUB) {
                int cutPage = getPageMax();
                if (cutPage < 2) return 2;
                return cutPage;
            }
        } catch (Exception e) {
        }
        return 1;
    }


    public ImageRequest getFileData() {
        return currentState;
    }


    public ViewOption getOption() {
        return mOption;
    }


    @Override
    public int getPage() {
        if (getPageInfo_Image() != null) return currentPage2;
        return getPage_Func();
    }


    public int getPageGap() {
        return getOption().pageGap;
    }


    public ViewOption.ScaleUnit getPageGapType() {
        return getOption().pageGapType;
    }

    /**
     * Returns the sibling files of the open picture when it is one of them, setting currentPage2
     * and frameSequence from its position. The list is built once and an empty list marks folders
     * that cannot be used. On any other outcome the finally block copies the book's page and count
     * into the same fields.
     */
    @Override
    protected List<BookEntry> getPageInfo_Image() {
        boolean failed = true;
        try {
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return null;
            String imagePath = StoragePaths.stripRootAlias(getRootActivity(), pe.getFirstSegment());
            if (fileList == null) {
                String dir = ViewUtils.getParentPath(imagePath);
                if (!isFileSupported(imagePath)) {
                    fileList = new ArrayList();
                    return null;
                }
                List tmpList = MyApp.prefs.getFileList(getRootActivity(), dir, false);
                if (tmpList == null || tmpList.isEmpty()) {
                    fileList = new ArrayList();
                    return null;
                }
                ArrayList files = new ArrayList(tmpList);
                FileOps.filterRootList(files, FileOps.EntryKind.FILE);
                fileList = files;
            }
            if (fileList == null || fileList.isEmpty()) return null;
            int cutPage = ViewUtils.indexOfPath(fileList, imagePath, true, true);
            if (cutPage < 0) return null;
            failed = false;
            currentPage2 = cutPage;
            frameSequence = fileList.size();
            return fileList;
        } catch (Exception e) {
        } finally {
            // without a folder list, page and page count come from the open file itself
            if (failed) {
                try {
                    currentPage2 = getPage_Func();
                    frameSequence = getPageMax_Func();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * These page-count and page-index variants differ only in whether the sibling-file list or the
     * real navigator position is consulted.
     */
    public int getPageMax()            { return getPageCount(false); }

    public int getPageMax_Func()       { return countPages(false); }

    public int getPageMax_Inner()      { return getPageCount(false); }

    public int getPageMax_Real()       { return getPageCount(true); }

    public int getPage_Func()          { return currentPage; }

    public int getPage_Inner() {
        if (getPageInfo_Image() != null) {
            return currentPage2;
        }
        return getPage_Func();
    }

    /**
     * With animating set, the position comes from the current item's index among its folder's
     * children.
     */
    public int getPage_Real() {
        if (getPageInfo_Image() != null)
            return currentPage2;
        if (!isAnimating())
            return getPage_Func();
        try {
            BookItem folder = FileOps.getProgressDialog().getParentNode(getContext());
            BookItem item = FileOps.getProgressDialog().getCurrentItem();
            if (folder != null && item != null) {
                int num = FileOps.getProgressDialog().indexOfName(folder.getChildren(), item.getName());
                return num < 0 ? 0 : num;
            }
        } catch (Exception ex) {}
        return getPage_Func();
    }


    /**
     * Without a user override, the file's saved list mode decides.
     */
    public PageViewMode getSplitMode() {
        return hasPageLayout() ? splitMode : MyApp.instance.getFileViewOption(getContext(), getFileName()).getListMode();
    }

    public PageViewMode getSplitMode_Real() {
        return hasPageLayout() ? getUserSplitMode() : getOption().splitModeReal;
    }

    public PageViewMode getUserSplitMode() { return splitMode; }

    public int getSplitPage()          { return direction; }

    public boolean getTwoPageMode()    { return dragging; }

    public ViewDirection getViewDirect() {
        return MyApp.instance.getFileViewOption(getContext(), getFileName()).getQuality();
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
     * Builds a .txt path in the download folder from the prefix and the entry joined with
     * underscores, without its last extension.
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
     * Cancels all four load slots before the base class clears its history, so no pending load
     * shows a page afterwards.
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
     * With b set, the cache level is appended: MID gives "_lv_mid.zip".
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
                fileName3 = (fileName + text + "_lv_" + BitmapConfigHelper.getCacheConfig().name().toLowerCase() + ".zip");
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

    /**
     * Moves to a page and opens it. In two-page layout a left start rounds to even and a right
     * start to odd, so 4 becomes 5 with a right start while 0 stays 0. The index is then reversed
     * and clamped, a repeat of the current page returns, and the page is opened from the cached
     * list, a named-volume folder, the sibling list, or through openPage.
     */
    @Override
    public void setPage(int newPage, boolean fromZero, boolean transition, boolean animate) {
        try {
            clearHistory();
            if (!fromZero) {
                fromZero = MyApp.instance.isShuffle();
            }

            if (newPage < 0)
            {
                newPage = 0;
            }

            if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {
                if (!isRightPage()) {
                    newPage = newPage / 2 * 2;
                }
                else if (newPage > 0) {
                    newPage = newPage / 2 * 2 + 1;
                }
            }
            // The clamp is skipped with a one-entry list or a sibling-file list.
            if (!(hasEntries() && pageCount == 1) && getPageInfo_Image() == null) {

                newPage = mapReversedPage(newPage);

                if (newPage >= pageCount) {
                    newPage = pageCount - 1;
                }

                if (newPage < 0) {
                    newPage = 0;
                }

                if (currentPage == newPage) return;
            }

            BookEntry entry = BookEntry.parse(getFileName());
            if (entry == null)
                return;
            if (hasEntries() && newPage >= 0 && cachedPages != null
                    && newPage < cachedPages.size() && cachedPages.size() > 1) {
                int num = newPage;
                if (fromZero)
                    num = new Random().nextInt(cachedPages.size());
                entry.setPageFloor(num);
                entry.setPage(num);
                entry.page = num;
                // Cached list pages open as the same file at another page with the half unchanged.
                openFileChecked(entry.toString(), num, -1);
                return;
            }
            String text = StoragePaths.stripRootAlias(getContext(), entry.getFirstSegment());
            String parent = ViewUtils.getParentPath(text);
            // On a named volume, the sibling files are listed and the one at the index is sent to
            // the app for opening.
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
            String fileName = getPageFileName(newPage);
            if (!fileName.isEmpty()) {
                BookEntry fileEntry = BookEntry.parse(fileName);
                if (fileEntry != null) {
                    if (ReaderView.isImageOrArchive(fileEntry.toString())) {
                        fileEntry.setPageFloor(newPage);
                        fileEntry.setRotation(direction);
                        setFileName(fileEntry.toString());
                        // -999 keeps the half held before the open.
                        openFileChecked(fileEntry.toString(), newPage, -999);
                    }
                    else {
                        String[] requestArgs = { fileName };
                        MyApp.instance.postMessage(AppMessage.WM_FILE_OPEN_REQ.getValue(), requestArgs);
                    }
                    return;
                }
            }

            // The lambda runs at once on the calling thread.
            final int page = newPage;
            final boolean random = fromZero;
            ((Runnable) () -> changePage(page, random)).run();

            return;
        } catch (Exception ex2)
        {
            return;
        }

    }

    /**
     * Asks the app for the adjacent file; an empty result shows the start or end message,
     * otherwise the file is offered for selection or opened at its saved page and half.
     */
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

        // Page change through the navigator's real counts: same rounding, reversing and clamping
        // as setPage, but the count comes from getPageMax_Real and the repeat check from
        // getPage_Real. currentPage is set before the page is resolved.
        try {

            isAnimating();

            clearHistory();

            if (!animate) {

                animate = MyApp.instance.isShuffle();

            }

            if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {

                if (!isRightPage()) {

                    newPage = newPage / 2 * 2;

                }

                else if (newPage > 0) {

                    newPage = newPage / 2 * 2 + 1;

                }
            }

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

                    if (getPage_Real() == newPage) return;

                }
            }

            currentPage = newPage;

            BookEntry entry = BookEntry.parse(getFileName());

            if (entry == null) return;

            if (hasEntries() && newPage >= 0 && cachedPages != null
                    && currentPage < cachedPages.size() && cachedPages.size() > 1) {

                // Shuffle picks a random index of the whole list.
                if (animate)
                {
                    currentPage = new Random().nextInt(cachedPages.size());
                }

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

                        int page = currentPage;

                        if (ReaderView.isImageOrArchive(fileEntry.toString())) {

                            fileEntry.setPageFloor(currentPage);
                            fileEntry.setRotation(direction);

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


                if (!FileOps.getProgressDialog().selectPage(getContext(), currentPage, animate)) return;


                BookEntry currentEntry = FileOps.getProgressDialog().getEntry(getContext());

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

    /**
     * Shows the current page again; in two-page layout both sides are posted and true is returned
     * only when both posts succeed. Background-open mode and a crop in progress refuse.
     */
    public boolean loadPages() {

        if (useBackgroundOpen) return false;

        boolean singlePage = autoFlip;

        if (singlePage) return false;

        boolean result = false;

        if (getOption().splitModeReal == PageViewMode.TWO_PAGE) {

            boolean secondCheck = false;

            try {

                secondCheck = canLoadRequest(pendingFileData, true);

            } catch (Exception exception) {

            }

            boolean firstCheck = false;

            try {

                firstCheck = canLoadRequest(currentState, false);

            } catch (Exception ex2) {}

            if (!(firstCheck && secondCheck)) return false;

            return true;

        }

        result = canLoadRequest(currentState, false);

        return result;

    }

    /**
     * The first flag is the direction and the second is passed on as withEffect.
     */
    public boolean prepareView(boolean animate, boolean center) {

        return movePage(animate, false, center);

    }

    /**
     * While a page-flip transition draws, it replaces the image drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (!useBackgroundOpen) {
                EffectRenderer renderer = transition;
                if (renderer != null && renderer.draw(canvas))
                    return;
            }
            super.onDraw(canvas);
        } catch(Exception ex) {}
    }

    /**
     * A mouse wheel step turns the page: a negative vertical value calls navigatePage(true).
     * Values between -1 and 1 truncate to 0 and turn nothing but are still consumed.
     */
    @Override

    public boolean onGenericMotionEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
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

        // A locked size ignores the change entirely, including the base class.
        if (sizeLocked) return;

        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        if (newWidth <= 0 || newHeight <= 0) return;

        // Same size again does nothing.
        if (clientWidth == (float) newWidth && clientHeight == (float) newHeight) return;

        recycleBitmap();
        clientWidth = (float) newWidth;
        clientHeight = (float) newHeight;
        this.viewMaxWidth = clientWidth;
        this.viewMaxHeight = clientHeight;

        // Memory budget for one scaled page bitmap, depending on the cache level
        CacheConfig level = BitmapConfigHelper.getCacheConfig();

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

        // The level budget is raised by half: MID gives 58720256 × 1.5 = 88080384 bytes.
        maxNoSwapByteSize = (long) ((float) maxNoSwapByteSize * 1.5F);
        this.touchStartX = this.viewMaxWidth;
        this.scaledHeight = this.viewMaxHeight;
        float m = 4.0F;

        // Picks the largest multiple from 4 down to 1 in halves whose ARGB size fits: a 1080x1920
        // view at MID rejects 4 (132710400) and 3.5 (101606400) and takes 3, that is 3240x5760 at
        // 74649600 bytes. If none fits, the view size is kept.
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

        // Heights above 1920 give 1920, and heights below 200 also give 1920; 1080 stays 1080.
        this.lastTouchCount = newHeight;

        if (newHeight > 1920) {

            this.lastTouchCount = 1920;

        }

        if (this.lastTouchCount < 200) {

            this.lastTouchCount = 1920;

        }

        if (useBackgroundOpen) {

            return;

        }

        // When no load runs, the spread bitmap is freed and autoFlip cleared before the pages are
        // loaded again at the new size.
        if (!isLoading()) {

            recycleBitmap();

            autoFlip = false;

        }

        loadPages();
    }

    /**
     * first true loads the second page in two-page layout; first false loads the current page.
     */
    public boolean loadSide(boolean first) {

        if (!autoFlip && first && getOption().splitModeReal == PageViewMode.TWO_PAGE) {

            return canLoadRequest(pendingFileData, true);

        }

        if (!first) {

            return canLoadRequest(currentState, false);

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

    /**
     * Turns to targetPage, with a flip animation when an effect is set, the turn is not instant
     * and the layout is not two pages. It renders the old page, moves to the target with loadPage,
     * renders the new page and starts the transition; if either render fails the page is shown
     * without animation.
     */
    protected void renderPages(boolean forward, int targetPage, boolean instant) {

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

            // No flip effect while something is pending or when the flip effect is off.
            if (!pending && !MyApp.instance.isFlipEffectOff(getContext())) {
                effectType = MyApp.instance.getPageFlipStyle();
            }


            if (!instant) {
                // Shuffle mode always turns without animation.
                instant = MyApp.instance.isShuffle();
            }


        }

        catch (Exception ex) {

            showPage(targetPage, instant);
            return;
        }

        try {

            if ((effectType == noEffect) || (instant)
                    || (needTransition)) {

                stopScroll();

                showPage(targetPage, instant);

            }

            else {

                getTurboScroll();

                BackgroundUtil.setShadowColor(this.getBackColor());

                try {

                    if (transition != null) {

                        transition.stop();
                        transition.finish();

                    }

                } catch (Exception ex23) {}

                Direction dir = Direction.HORZ;
                boolean inverted = getViewDirect() == ViewDirection.RIGHT_LEFT;
                boolean directionInversion = isReversedDirection(forward, needTransition, false, dir, inverted);

                int splitCount = MyApp.instance.getSplitPageCount();

                if (getSplitMode_Real() == PageViewMode.NONE) {

                    splitCount = 1;

                }

                // With a split page, a forward turn renders the old page's second half first.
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

                // The old page and half are restored before falling back, so showPage starts from
                // the right state.
                if (firstPage == null) {

                    currentPage = origPage;
                    direction = origSplitPage;

                    this.showPage(targetPage, instant);

                }

                else {

                    direction = origSplitPage;
                    currentPage = origPage;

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
                        // Once the flip ends, finishTransition shows the new page's bitmap.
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


    /**
     * Accepts a non-negative bottom cut only while bottom plus top stays at most 90: with top 30,
     * 70 is refused and 60 accepted. The update bracket redraws with the new cut.
     */
    public void setCutBottom(int n) {

        if (getOption().cut.bottom == n) return;


        if (n >= 0) {

            if ((n + getOption().cut.top) <= 90) {

                incrementCounter();
                cutChanged = false;

                getOption().cut.bottom = n;
                endSuppress();

            }
        }

    }

    /**
     * The centre line is accepted only from 10 to 90.
     */
    public void setCutCenter(int n) {

        if (getOption().cut.center == n) return;


        if (n >= 10) {
            if (n <= 90) {

                incrementCounter();
                cutChanged = false;

                getOption().cut.center = n;

                endSuppress();

            }
        }

    }

    /**
     * Left and right cuts follow the same rule as top and bottom: each non-negative, the pair at
     * most 90.
     */
    public void setCutLeft(int n) {

        if (getOption().cut.left == n) return;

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

    public void setPageGapType(ViewOption.ScaleUnit gapUnit) {
        getOption().pageGapType = gapUnit;
    }

    /**
     * The shuffle flag is saved to the app settings as well as the view options.
     */
    public void setShuffle(boolean shuffle) {
        MyApp.instance.setShuffle(shuffle);
        MyApp.instance.saveSettings(this.getContext());
        getOption().shuffle = shuffle;
    }

    /**
     * Sets both split fields and resolves the page mode. With a file open, the webtoon flag is
     * updated and loading2 makes the redraw reopen the file.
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

    public void setUserSplitMode(boolean b) {
        splitMode = b ? PageViewMode.TWO_PAGE : PageViewMode.NONE;
        // The layout follows the option's split mode: two pages, or back to the file's own mode.
        setSplitMode(getSplitMode());
    }
	
	/**
	 * Tracks the gesture state for the base view and routes taps, double taps and long presses to
	 * the listener and the page-turn logic.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
    	 public boolean onDown(MotionEvent e)
		 {
	         // Every gesture starts from a clean state: finger count reset, fling stopped, tap not
	         // handled, and all three points at the down position.
	         currentGesture = GestureState.DOWN;
	         resetFingerCount();
			 cancelFling();
	     			 
			 tapHandled = false;
			 eventPrev.set(e.getX(), e.getY());
			 eventDown.set(e.getX(), e.getY());
			 eventLast.set(e.getX(), e.getY());
			 startTracker.updateFromPoints(eventLast, eventPrev);
			 // In background-open mode the detector ignores the rest of the gesture.
			 if (useBackgroundOpen) return false;
			 return super.onDown(e);
		 }

	     @Override
	     public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	                             float distanceY)
	     {
	    	 if (useBackgroundOpen) return false;
	    	 currentGesture = GestureState.SCROLL;
	         
	         setFingerCount(e2);
	         
	         TouchSwipeMode swipeMode = getTouchSwipeMode();
	         if (swipeMode != TouchSwipeMode.NONE)
	         {
	             int adjustZoneWidth = getBrightControlSize();
	             // Single-finger swipe that starts inside the left edge zone
	             if (adjustZoneWidth > 0
	                 && e2.getPointerCount() == 1
	                 && e1.getX() <= adjustZoneWidth)
	             {
	                 cancelTouch();
	                 lastGesture = currentGesture = GestureState.NONE;
				 	// A nonzero result other than -99999 changes the auto-scroll speed when the
				 	// swipe mode is AUTO_SCROLL.
				 	int result = handleBrightnessSwipe(swipeMode, e2, distanceX, distanceY);
	                 // 0 means the zone did not handle it: fall through to normal scroll
	                 if (result != 0)
	                 {
	                     if (result != -99999)
	                     {
	                         if (swipeMode != TouchSwipeMode.TTS && swipeMode == TouchSwipeMode.AUTO_SCROLL)
	                         {
	                             adjustAutoScrollSpeed(result);
	                         }
	                     }
	                     return true;
	                 }
	             }
	         }
	         
	         // Scrolls with two or more fingers are not handled here.
	         if (e2.getPointerCount() >= 2)
	         {
	             return false;
	         }
	       
	         return super.onScroll(e1, e2, distanceX, distanceY);
	     }
		 
	     @Override
	     public boolean onDoubleTap(MotionEvent e)
	     {
	    	 // Any double tap stops the long-press page turn.
	    	 onAfterClose();
	    	 if (useBackgroundOpen) return false;
	    	 currentGesture = GestureState.DOUBLE_TAP;
	    	 brightAdjusted = false;
	         return true;
	     }
	     
	     @Override
	     public boolean onDoubleTapEvent(MotionEvent e)
	     {
	    	 onAfterClose();
	    	 if (useBackgroundOpen) return false;
	    	 currentGesture = GestureState.DOUBLE_TAP_EVENT;
	    	 brightAdjusted = false;
				  
			 // While loading, double-tap events are consumed without action.
			 if (isLoading() || isWorking())
			 {
				 return true;
			 }

		     setFingerCount(e);
		     if (getFingerCount() != 1)
			 {
				 return false;
			 }
		     if (onListener != null)
		    {
			    // The listener receives the configured double-tap action.
			    PageAction action = getTapAction(TapType.DOUBLE_TAP, e);
				return onListener.onDoubleTapAction(e, action);
		    }
	         return true;
	     }
	     
	     @Override
	     public boolean onSingleTapUp(MotionEvent e)
	     {
	    	 onAfterClose();
	         currentGesture = GestureState.SINGLE_TAP_UP;
			 if (isLoading() || isWorking())
			 {
				return false;
			 }
		     if (useBackgroundOpen) return false;
			 setFingerCount(e);
			 if (getFingerCount() != 1)
			 {
				 return false;
			 }
			 try
			 {
				 // The brightness corner is tested only when the control zone has a width and
				 // brightness control is enabled.
				 int BPx = getBrightControlSize();
				 if (BPx > 0 && MyApp.settings.isBrightControlEnabled())
				 {
					int length = getResources()
			   				.getDimensionPixelSize(2131165285);
				   // Tap in the top-left corner toggles the brightness control
				   if (e.getX() <= length
				     && e.getY() <= length)
				   {
					   brightAdjusted = false;
					   cancelTouch();
					   tapHandled = true;
					   MyApp.settings.modifyBright(getRootActivity(), true);
					   MyApp.settings.saveAppSettings(getRootActivity());
					   MyApp.settings.saveAppPrefs(getContext());
					   sendRootMessage(AppMessage.WM_VIEW_CHANGE_BRIGHT);
					   return true;
			       }
		         }
		     }
		     catch (Exception e2)
		     {
		     }

	         startTracker.updateFromPoints(eventLast, eventPrev);
	         
	         // A drag that ends like a swipe is consumed here, so it is not also read as a tap.
	         if (getState() == BaseView.ImageState.DRAG && canNavigate()
	        		 && startTracker.getDistance() >= ScrollInputHelper.swipeVelocity)
	         {
	        	 brightAdjusted = false;
	        	 cancelTouch();
	        	 tapHandled = true;
	        	 return true;
	         }
	         
	         if (onListener != null
	        		 && onListener.onGestureTap(e, getMouse().toolType, getMouse().button, TapType.SINGLE_TAP, true))
			 {
				 brightAdjusted = false;
				 cancelTouch();
				 tapHandled = true;
				 return true;
			 }
			 // At fit zoom the tap goes to handleTap for page turns.
			 if (!isZoomed() && handleTouchEvent(TEzViewImage.this, e))
			 {
				 brightAdjusted = false;
				 cancelTouch();
				 tapHandled = true;
				 return true;
			 }
	         return super.onSingleTapUp(e);
	     }
	     
	     @Override
	     public boolean onSingleTapConfirmed(MotionEvent e)
	     {
	    	 onAfterClose();
	    	 currentGesture = GestureState.SINGLE_TAP_CONFIRMED;
			 if (isLoading() || isWorking())
			 {
				 return false;
			 }
		     if (useBackgroundOpen) return false;
			 setFingerCount(e);
			 if (getFingerCount() != 1)
			 {
				return false; 
			 }
			 
			 // The listener gets the confirmed single tap; otherwise the base class handles it.
			 if (onListener != null)
			 {
				if (onListener.onGestureTap(e, getMouse().toolType, getMouse().button, TapType.SINGLE_TAP, false))
				{
					 brightAdjusted = false;
				 cancelTouch();
				 tapHandled = true;
				 return true;
				 }
			 }
		
	         return super.onSingleTapConfirmed(e);
	     }
	     
	     @Override
	     public void onLongPress(MotionEvent e)
	     {
	    	try {
		    	 onAfterClose();
		    	 currentGesture = GestureState.LONG_PRESS;
				 if (isLoading() || isWorking())
				 {
					 return;
				 }
			     if (useBackgroundOpen) return;
				 setFingerCount(e);
				 if (getFingerCount() != 1)
				 {
					return;
				 }
				 if (onListener != null)
				{
					if (onListener.onGestureTap(e, getMouse().toolType, getMouse().button, TapType.LONG_PRESS, false))
					{
						brightAdjusted = false;
						cancelTouch();
						tapHandled = true;
						return;
					}
				}
		
		         // At fit zoom a page-turn long press stores its action and start time and starts
		         // the repeating turn when the listener accepts it; other actions clear both.
		         if (getCurrentZoom() == getCurZoom() && onListener != null)
				{
					 PageAction action = getTapAction(TapType.LONG_PRESS, e);
					brightAdjusted = false;
					if (action != PageAction.PAGE_NEXT && action != PageAction.PAGE_PREV) {
						pressStartTime = 0;
						setDecoder(TEzViewImage.this, PageAction.NONE);
					} else {
						pressStartTime = System.currentTimeMillis();
						setDecoder(TEzViewImage.this, action);
					}
					if (onListener.onLongTouchAction(e, action))
					{
						tapHandled = true;
					}
					else
					{
						pressStartTime = 0;
					}

					// The repeating turn starts only when the listener accepted the long press.
					if (pressStartTime > 0) TEzViewImage.runDeferredLayout(TEzViewImage.this);
					return;
				 }
		         super.onLongPress(e);
	    	}
	        catch (Exception e2)
	        {
	        }

	     }

	     @Override
	     public void onShowPress(MotionEvent e)
	     {
	    	// A show-press with more than one finger is ignored.
	    	currentGesture = GestureState.SHOW_PRESS;
			setFingerCount(e);
			if (getFingerCount() != 1)
			{
				return; 
			}
	         super.onShowPress(e);
	     }
	}
	
	public void setViewDirect(ViewDirection direct) {
		this.incrementCounter();
		this.getOption().viewDirect = direct;
		// A new reading direction starts on the first half of a split page.
		this.direction = 0;
		this.endSuppress();
	}
	
	/**
	 * Like the other effect setters below, stores the flag inside an update bracket so the page is
	 * redrawn once with the new effect.
	 */
	public void setViewEffect_Blur(boolean value) {
		this.incrementCounter();
		this.getOption().effects.blur = value;
		this.endSuppress();
	}

	public void setViewEffect_BlurMore(boolean value) {
		this.incrementCounter();
		this.getOption().effects.blurMore = value;
		this.endSuppress();
	}

	public void setViewEffect_Bold(boolean value) {
		this.incrementCounter();
		this.getOption().effects.bold = value;
		this.endSuppress();
	}

	public void setViewEffect_BoldMore(boolean value) {
		this.incrementCounter();
		this.getOption().effects.boldMore = value;
		this.endSuppress();
	}

	public void setViewEffect_Contrast(boolean value) {
		this.incrementCounter();
		this.getOption().effects.contrast = value;
		this.endSuppress();
	}

	public void setViewEffect_Dark(boolean value) {
		this.incrementCounter();
		this.getOption().effects.dark = value;
		this.endSuppress();
	}

	public void setViewEffect_DarkMore(boolean value) {
		this.incrementCounter();
		this.getOption().effects.darkMore = value;
		this.endSuppress();
	}

	public void setViewEffect_Gamma(boolean gammaBold) {
		this.incrementCounter();
		this.getOption().effects.gamma = gammaBold;
		this.endSuppress();
	}

	public void setViewEffect_Gray(boolean value) {
		this.incrementCounter();
		this.getOption().effects.gray = value;
		this.endSuppress();
	}
	
	public void setViewEffect_Invert(boolean value) {
		this.incrementCounter();
		this.getOption().effects.invert = value;
		this.endSuppress();
	}

	public void setViewEffect_Sepia(boolean value) {
		this.incrementCounter();
		this.getOption().effects.sepia = value;
		this.endSuppress();
	}

	public void setViewEffect_Sharp(boolean value) {
		this.incrementCounter();
		this.getOption().effects.sharp = value;
		this.endSuppress();
	}

	public void setViewEffect_TextArt(boolean value) {
		this.incrementCounter();
		this.getOption().effects.textArt = value;
		this.endSuppress();
	}

	public void setViewEffect_TextArtLow(boolean value) {
		this.incrementCounter();
		this.getOption().effects.textArtLow = value;
		this.endSuppress();
	}

	public void setViewEffect_TextArtMore(boolean value) {
		this.incrementCounter();
		this.getOption().effects.textArtMore = value;
		this.endSuppress();
	}

	public void setViewEffect_Toon(boolean value) {
		this.incrementCounter();
		this.getOption().effects.toon = value;
		this.endSuppress();
	}

	public void setViewRotateAngle(int value) {
		// 450 is stored as 90 and -90 stays -90; without an open file only the angle is stored.
		this.getOption().rotation = (value % 360);
		if (this.getFileName() == null) return;
		if (this.getFileName().isEmpty())	return;
		this.incrementCounter();
		this.cutChanged = false;
		this.loading2 = true;
		this.endSuppress();
	}

	public void setZipReverse(boolean value) {
	    this.incrementCounter();
	    this.zipReverse = value;
	    this.endSuppress();
	}

	/**
	 * True when the opened folder or archive produced a page list.
	 */
	public boolean hasEntries() {
		return (!(this.cachedPages == null || this.cachedPages.isEmpty()));
	}

	/**
	 * Chooses between one page and a spread. It refreshes the back color mode and split mode
	 * first; in two-page layout page 0 with a right-hand start shows alone.
	 */
	public boolean loadWithLayout(ImageRequest req, boolean loadingFromMenu) {
	    if (this.useBackgroundOpen) return false;
		if (this.useBackgroundOpen) {
	        return this.loadImageSource(req);
	    }
	    this.getOption().backColorMode = MyApp.settings.getBackColorMode();
	    this.refreshSplitMode();
	    if (this.getOption().pageMode == PageViewMode.TWO_PAGE) {
	        if (this.isRightPage() && this.getPage() == 0) {
	        	return showPageSource(req, loadingFromMenu);
	        }
	        return showTwoPageSpread(req, loadingFromMenu);
	    }
	   return showPageSource(req, loadingFromMenu);
	}

	/**
	 * With a user layout the page parity decides (page 3 is a right page); otherwise the
	 * first-page-right setting does.
	 */
	public boolean isRightPage() {
	    if (this.hasPageLayout()) {
	        return this.getPage() % 2 > 0;
	    }
	    return MyApp.settings.isFirstPageRight();
	}
	
	/**
	 * With a handler the request is stored and shown later through CMD_SHOW_IMAGE; without one it
	 * is shown at once.
	 */
	public boolean postShowImage(ImageRequest req, boolean loadingFromMenu) {
		if (this.getSelfHandler() != null) {
			this.pendingImage.image = req;
			this.pendingImage.flag = loadingFromMenu;
			this.sendSelfMessage(CommandType.CMD_SHOW_IMAGE);
			return true;
		}
		return loadWithLayout(req, loadingFromMenu);
	}
	
	/**
	 * Modes 0 and 1 pin the layout height to the client height; other modes pass the bitmap size
	 * to loadPairPage. Both end with FIT_CENTER.
	 */
	public void setBitmapFit(Bitmap bitmap) {
	    if (bitmap == null) {
	        return;
	    }
	    try {
    	    if (this.mode <= 1)  {
    	    	    try {
    	        	    if (this.getLayoutParams().height != (int) this.clientHeight) {
    	            	    this.getLayoutParams().height = (int) this.clientHeight;
    	        	    }
    	    	    } catch (Exception e) {
    	    	    		
    	    	    }
    	        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	    } else {
    	    		try {
                	    this.loadPairPage(bitmap.getWidth(), bitmap.getHeight(), true);
            	    } catch (Exception e) {
    	    	    		
            	    }
    	        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	    }
    	    	this.setImageBitmap(bitmap);
    	} catch (Exception e) {
    		
    	}
	}
	
	/**
	 * Queues the turn on the page slot and reports it as handled before it runs.
	 */
	@Override
	public boolean handlePageTurn(boolean nextPage, boolean twoPageMode) {
	    this.getThread_Page().execute(() -> applyLayout(nextPage, twoPageMode));
	    return true;
	}
	
	public boolean isAppOptionSet() {
		return MyApp.settings.isAppOptionSet();
	}

	/**
	 * Loads a page with Glide at the size from onSizeChanged. Returns false for background-open
	 * mode, an unmeasured view or a request without a path, and true once a load has started.
	 */
	public boolean loadImageSource(ImageRequest req) {
	    if (this.useBackgroundOpen) {
	    		return false;
	    }
	    
	    if (this.viewMaxWidth == 0 || this.viewMaxHeight == 0) {
	    	this.cutChanged = false;
	        return false;
	    }
	    this.autoFlip = false;
	    if (req == null || !req.hasPath()) {
	        this.cutChanged = false;
	        return false;
	    }
	    
	    try
	    {
			// Marker path for an empty placeholder page
			boolean blank = req.getPath().equals("_$#_blank_#$_") ? true : false;
		    String filePath = StoragePaths.resolveAbsolute(this.getContext(), req.getPath());
		    this.isSupportedFile(filePath);
	    
		    Point imageSize = ThumbnailUtil.getImageSize(this.getContext(), filePath);
		    List transformations = new ArrayList<>();
		    this.addEffects(transformations, false, imageSize, this.isSplitEnabled());
		    // Sizes under 200 are loaded at 1920.
		    int targetSize = this.lastTouchCount;
		    if (targetSize < 200) {
		        targetSize = 1920;
		    }

		    RequestOptions options = (RequestOptions) ImageLoader.createRequestOptions(false).override(targetSize);

		    if (!transformations.isEmpty()) {
		        options = (RequestOptions) options.transform(new MultiTransformation(transformations));
		    }

		    if (blank) {
	            this.currentPath = "";
	            this.secondPath = "";
				// The blank marker becomes a 20x20 bitmap in white or black by the back color
				// setting.
				Bitmap bitmap = Bitmap.createBitmap(20, 20, BitmapConfigHelper.getDefaultConfig());
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(MyApp.settings.getBackColorMode() == BackColorMode.WHITE ? Color.WHITE : Color.BLACK);
	            this.setBitmapFit(bitmap);
		    } else if (FileType.isAvifOrPsdName(filePath, true)) {
		        RequestOptions requestOptions = options;
		        // AVIF and PSD files are decoded on alt slot 0 and then loaded with that bitmap as
		        // placeholder.
		        this.selectAltThread(false)
		            .execute(() -> this.loadPageBitmap(filePath, requestOptions));
		    } else {
		        this.loadImageFromRootActivity(options, filePath, null);
		    }
	    }
	    catch(Exception e) {
	    	return false;
	    }
	    return true;
	}

	public boolean isAnimating() {
	    return this.animating;
	}
	
	public void playCurrentDrawable() {
	    this.playDrawable(this.getDrawable());
	}
	
	/**
	 * With splitting disabled, animations are stopped rather than started; in two-page layout
	 * nothing changes; otherwise an Animatable drawable starts.
	 */
	public void playDrawable(Drawable drawable) {
	    if (drawable == null) {
	        return;
	    }
	    try {
	        if (!this.isSplitEnabled()) {
	            this.refreshDrawable(drawable);
	            return;
	        }
	        if (this.getOption().pageMode == PageViewMode.TWO_PAGE) {
	            return;
	        }
	        if (drawable instanceof Animatable) {
	            Animatable animatable = (Animatable)drawable;
	            animatable.start();
	            return;
	        }
	    }
	    catch (Exception exception) {
	    }
	}
	/**
	 * True when the user override sets any layout other than NONE.
	 */
	public boolean hasPageLayout() {
	    return this.splitMode != PageViewMode.NONE;
	}
	
	public void showCurrentDrawable() {
	    this.refreshDrawable(this.getDrawable());
	}
	
	public void setAniGif(boolean ani) {
	}
	
	public void setBackColorMode(int index) {
		BackColorMode mode = BackColorMode.fromCode(index);
		setBackColorMode(mode);
	}

    // Members the pieces above call and that no piece wrote.
    public final TEzViewImage imageView = this;
    /** Set by the list adapters that reuse this view for webtoon pages. */
    public boolean keepCached;
    /**
     * measuring and sizeLocked are set by callers; a locked size makes onSizeChanged ignore
     * resizes.
     */
    public boolean measuring;
    public boolean sizeLocked;
    /**
     * Set once displayImage has placed a bitmap or drawable in the view.
     */
    private boolean imageReady;
    private boolean touchDisabled;
    /**
     * Set by showEmptyImage together with a fixed zoom of 1.
     */
    private boolean zoomLocked;
    private long idleTime;
    private boolean tapHandled;
    private long pressStartTime;
    private int autoScrollDelay;
    private int autoScrollInterval;
    private long nextScrollTime;
    private Drawable lastDrawable;
    private ViewChangeHandler viewChangeHandler;

    /**
     * True while a page loads or a file opens.
     */
    public boolean isBusy() { return isLoading() || isWorking(); }

    /** A failed load leaves the empty-page image. */
    static void updateLayout(TEzViewImage view) { view.showEmptyImage(); }

    static void dispatchBitmap(TEzViewImage view, Bitmap bitmap, PageMode pageMode, boolean isSecond) { view.displayBitmap(bitmap, pageMode, isSecond); }

    static void applyBitmap(TEzViewImage view, Bitmap bitmap, PageMode pageMode, boolean isSecond) { view.displayBitmap(bitmap, pageMode, isSecond); }

    void applyBitmap(Bitmap bitmap, PageMode pageMode, boolean isSecond) { displayBitmap(bitmap, pageMode, isSecond); }

    /**
     * The first and second load slots; first is slot 0.
     */
    private BackgroundTask selectThread(boolean second) { return getLoadThread(second); }

    private BackgroundTask selectAltThread(boolean second) { return getAltThread(second); }

    /** The picture file of a page of the open book: an archive's entry is unpacked to the cache first. */
    private String resolvePageName(int index) {
        BookItem folder = FileOps.getProgressDialog().getParentNode(getContext());
        // Out of range or without a parent node, the page falls back to getPageName.
        if (folder == null || index < 0 || index >= folder.getChildren().size()) return getPageName(index);
        BookItem page = (BookItem) folder.getChildren().get(index);
        page.setParent(folder);
        page.validate(getContext());
        return BookItem.getDisplayPath(getContext(), page);
    }

    private String getPageSource(int page) { return getPageFileName(page); }

    /** Drawing a page starts from the current drawable shown, as renderPage does. */
    private void beforeDraw() { showCurrentDrawable(); }

    private boolean isFitStretch() { return getOption().stretch; }

    /** In two-page mode the first page stands alone when the book starts on a right page. */
    public boolean isCoverPageSingle() { return MyApp.settings.isFirstPageRight(); }

    private String detectBackColor(Bitmap bitmap, boolean dark) { return pickBackColorFromBitmap(bitmap, dark); }

    public void setBackColor(String color, boolean recreate) { setBackColor3(color, recreate); }

    /** A folder of pictures (the folder itself or a picture in it), rather than an archive or document. */
    private boolean isFolderSource(String path) {
        return path != null && (new java.io.File(path).isDirectory() || FileType.isImage(path));
    }

    private void syncState() { saveViewState(); }

    private boolean hasImageList() { return hasEntries(); }

    private int adjustPage(int page) { return mapReversedPage(page); }

    private void refreshView() { invalidateSafely(); }

    private boolean canMoveFile(boolean next) { return hasAdjacentFile(next); }

    /**
     * loadRequest and canLoadRequest both post the request for display and return postShowImage's
     * result.
     */
    private boolean loadRequest(ImageRequest request, boolean flag) { return postShowImage(request, flag); }

    private boolean canLoadRequest(ImageRequest request, boolean flag) { return postShowImage(request, flag); }

    private boolean scrollPage(boolean next) { return scrollNext(next); }

    /** A split page shows its other half (the same file opened again) before the page turns. */
    private boolean shouldReopenFile(boolean next) { return stepSplitPage(next); }

    /** Opened again, the file keeps the half of a split page in force (another book starts at 0). */
    @Override
    public boolean openFile(String path) { return openFileInternal(path, -1, direction); }

    /** Stops the auto turn and the gesture in progress before the page changes. */
    private void prepareMove(boolean next) {
        onAfterClose();
        clearTouch();
    }

    private void showImage(Bitmap bitmap, Drawable drawable) { displayImage(bitmap, drawable); }

    private void showDefaultImage() { showEmptyImage(); }

    private void clearState() {
        resetZoomState();
        resetCache();
    }

    /** Tells the listener which file was opened. */
    private void shareFile(BookEntry entry) {
        if (entry == null) return;
        // The full entry, its first segment and its inner path are stored for export, share and
        // wallpaper use.
        lastPath = entry.toString();
        originalPath = entry.getFirstSegment();
        imagePath = wallpaperPath = entry.getPath();
        exportPath = originalPath;
        if (onListener != null) onListener.onFolderOpen(originalPath);
    }

    /** Shows the current page again; false when there is none. */
    private boolean refreshCurrentImage() {
        // False without a path; otherwise the result of posting the page.
        return currentState.hasPath() && postShowImage(currentState, false);
    }

    private void resetTimers(boolean keepDelay) { resetAutoScrollDelay(keepDelay); }

    private void changePage(int page, boolean random) { openPage(page, random); }

    private void loadPage(int page, boolean random) { moveToPage(page, random); }

    /** Shows the incoming page once the transition is over. */
    private void finishTransition(boolean isSecond, Bitmap bitmap) {
        // The transition is cleared first so onDraw stops delegating to it, then the new page is
        // shown and redrawn.
        transition = null;
        if (bitmap != null) displayBitmap(bitmap, CropTransform.getCropType(), isSecond);
        invalidateSafely();
    }

    private void resetFingerCount() { resetFingerState(); }

    private void cancelFling() { stopScroll(); }

    private void cancelTouch() { clearTouch(); }

    /**
     * The long-press action read by the timer task through pageActionOf.
     */
    static void setDecoder(TEzViewImage view, PageAction action) { view.decoder = action; }

    static PageAction pageActionOf(TEzViewImage view) { return view.decoder; }

    static Timer autoTimerOf(TEzViewImage view) { return view.autoScrollTimer; }

    /** A long press on a page-turn zone keeps turning pages. */
    static void runDeferredLayout(TEzViewImage view) { view.startAutoPageTurn(); }

    public boolean buildTransforms(List list, boolean reversed, Point maxSize, boolean old) { return addEffects(list, reversed, maxSize, old); }

    private void addExtraEffects(List list) { addDefaultEffects(list); }

    static BackgroundTask getRenderer(TEzViewImage view, boolean second) { return view.getLoadThread(second); }

    static Bitmap renderPage(TEzViewImage view, ImageRequest request, boolean reversed) { return view.loadRequestBitmap(request, reversed); }

    /** A client-sized bitmap for a two-page spread; null before the view has a size. */
    static Bitmap mergeBitmaps(TEzViewImage view, Bitmap first, Bitmap second) { return view.obtainScaledBitmap(first, second); }

    static Bitmap getCachedBitmap(TEzViewImage view) { return view.backBitmap; }

    static void setMergedBitmap(TEzViewImage view, Bitmap bitmap) { view.backBitmap = bitmap; }

    static boolean compareBitmaps(TEzViewImage view, Bitmap target, Bitmap page, boolean rightHalf) { return view.drawHalfPage(target, page, rightHalf); }

    private boolean handleTouch(MotionEvent event) { return handleTap(event); }

    /** Mouse side buttons turn pages. */
    private PageAction getEdgeAction(MotionEvent event) { return getMouseAction(event); }

    private PageAction getTouchAction(TapType tap, MotionEvent event) { return getTapAction(tap, event); }

    private boolean isRightToLeftDirect() { return getViewDirect() == ViewDirection.RIGHT_LEFT; }

    /** A double tap in the middle of the page opens the view options, unless double taps zoom. */
    private boolean handleMenuTap(MotionEvent event) {
        // Only when double taps do not zoom and the tap lies outside all four zones.
        if (MyApp.app.getZoomDoubleTap() || isLeftArea(event) || isRightArea(event) || isTopArea(event) || isBottomArea(event)) return false;
        return runPageAction(PageAction.VIEW_OPTION);
    }

    private boolean handleLeftTap(MotionEvent event) {
        if (!isLeftArea(event)) return false;
        // Left taps go back, or forward for right-to-left reading; right taps do the opposite.
        turnPage(isRightToLeftDirect());
        return true;
    }

    private boolean handleRightTap(MotionEvent event) {
        if (!isRightArea(event)) return false;
        turnPage(!isRightToLeftDirect());
        return true;
    }

    private boolean handleOtherTap(MotionEvent event) { return handleTap(event); }

    /**
     * Stores the size used by loadRequestBitmap; redraw only when asked.
     */
    private void setImageSize(int width, int height, boolean redraw) {
        targetWidth = width;
        targetHeight = height;
        if (redraw) invalidateSafely();
    }

    private void showDrawable(Drawable drawable, PageMode pageMode, boolean flag) { showPage(drawable, pageMode, flag); }

    private void postMessage(AppMessage message, String[] args) { postRootMessage(message, 0L, args); }

    private void clearPageBitmap(Bitmap bitmap) { showBitmap(bitmap); }

    public void applyBackColor() { invalidateSafely(); }

    /** Clears the margin cuts and shows the page again. */
    public void resetCut() {
        incrementCounter();
        cutChanged = false;
        // Clears the static cut-applied flag of the crop transform along with the view's cut
        // values.
        CropTransform.cutApplied = false;
        getOption().cut.reset();
        endSuppress();
    }

    /** Shows the page again with the margin cuts set now. */
    public void applyCut() {
        incrementCounter();
        cutChanged = true;
        endSuppress();
    }

    /** A media key ends the automatic page turn. */
    public void onMediaKey() { onAfterClose(); }

    /** Effects are bitmap transforms: an animated GIF is shown without them. */
    public boolean isEffectSupported() { return !(getDrawable() instanceof GifDrawable); }

    public void setAutoScrollSpeed(int value) { isAutoScrollAllowed(value); }

    public void redraw() { invalidateSafely(); }

    /** Feeds touches to the gesture detector and turns a finished swipe into a page turn. */
    private class TouchHandler implements android.view.View.OnTouchListener {
        @Override
        public boolean onTouch(android.view.View view, MotionEvent event) {
            if (touchDisabled) return false;
            try {
                setFingerCount(event);
                // Down marks the touch, move tracks the last point, a lifted second finger tries a
                // two-finger swipe and the last finger up tries a single-finger swipe, unless a
                // tap already handled the gesture.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        markTouchDown();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        eventLast.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (!tapHandled) handleTwoFingerSwipe(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        eventLast.set(event.getX(), event.getY());
                        if (!tapHandled) handleSingleFingerSwipe(event);
                        break;
                    default:
                        break;
                }
                // Every event also reaches the gesture detector, and the listener consumes all
                // events while touch is enabled.
                if (gestureDetector != null) gestureDetector.onTouchEvent(event);
            } catch (Exception ignored) { }
            return true;
        }
    }

    // Members actViewImage calls on the view.
    /** Paths for exporting (the book file) and sharing the open file, set when a file opens. */
    public String exportPath = "";
    public String fallbackPath = "";
    public String lastPath = "";
    public String imagePath = "";
    public String originalPath = "";
    public String wallpaperPath = "";
    /** A media key is held down (its repeats are not page turns). */
    public boolean keyHeld;
    private boolean closing;
    private boolean smoothScale = true;
    private String progressText = "";

    /** Settings changes between beginUpdate and endUpdate are applied once, at the end. */
    public void beginUpdate() { incrementCounter(); }
    public void endUpdate() { endSuppress(); }
    public void init() { initSettings(); }
    public void clearContent() { resetView(); }
    public void finishLoading() { setLoading(false); }
    public boolean isClosing() { return closing; }
    public void stop() {
        // The closing flag is set before the view releases its resources, so isClosing reports it
        // during the release.
        closing = true;
        stopAndRelease();
    }
    public void reset() { onReset(); }
    /** Menus wait while a page loads. */
    public boolean isMenuBlocked() { return isLoading() || isWorking(); }
    public boolean isModeActive() { return hasPageLayout(); }
    /** A picture has no text to select. */
    public boolean isTextSelecting() { return false; }
    public void stopReading() { stopAutoScroll(); }
    public boolean isTwoPageShown() { return getOption().pageMode == PageViewMode.TWO_PAGE; }
    public boolean isUserSplitMode() { return getUserSplitMode() == PageViewMode.TWO_PAGE; }
    public boolean loadFile(String path, int page, int direction) { return openFileAt(path, page, direction); }
    public boolean loadFileAsync(String path, int page, int direction) { return openFileChecked(path, page, direction); }
    public void onScreenSizeChanged(int width, int height) { updateSplitMode(width, height); }
    public boolean openTwoPageBlank() { return addBlankPage(); }
    public boolean openTwoPageFile(String path) { return addPage(path); }
    public void pauseAutoScroll() { stopAutoScrollInternal(false); }
    public void pauseView() {
        stopAutoScrollInternal(false);
        stopAnimation(getDrawable());
    }
    public void resumeView() { playCurrentDrawable(); }
    public void refreshPages() { loadPages(); }
    /**
     * Frees the spread bitmap and clears the update counter first when asked.
     */
    public void reloadImages(boolean clearCache) {
        if (clearCache) resetCache();
        loadPages();
    }
    public void savePosition() { saveViewState(); }
    public void showPageInfo() { sendRootMessage(AppMessage.WM_VIEW_CHANGE_PAGE_INFO); }
    public void stopPlayback() { stopAnimation(getDrawable()); }
    /** Automatic margin cutting on or off (the middle level when on). */
    public void setCutAuto(boolean on) { setAutoCrop(on ? QualityLevel.LEVEL_3 : QualityLevel.NONE); }
    /** Smooth (filtered) scaling of the page. */
    public void setSmoothScale(boolean on) {
        smoothScale = on;
        invalidateSafely();
    }
    /** The split mode's name for the file, from the view mode list. */
    public String getViewModeLabel(String file, int index) {
        // The label is the list entry at the split mode's value, or empty outside the list.
        java.util.List<String> names = ViewUtils.getStringList(getContext(), 2130903080);
        int i = getSplitMode().getValue();
        return i >= 0 && i < names.size() ? names.get(i) : "";
    }
    /** The conversion progress line; false when nothing is being converted. */
    public boolean prepareProgress(String text, int index, int total) {
        if (total <= 0) return false;
        updateProgress(text, index, total);
        return true;
    }
    public void updateProgress(String text, int index, int total) {
        // Text "Converting" with index 0 and total 5 becomes "Converting (1/5)".
        progressText = String.format(Locale.getDefault(), "%s (%d/%d)", text, index + 1, total);
        MyApp.instance.progressText = progressText;
    }
    /** Converts the open book's pages to images in the download folder. */
    public void convertFile(String file) {
        final String source = file;
        final String prefix = ViewUtils.getStringRes(getContext(), 2131820638) + "_";
        // Runs on the page slot with the navigator's progress object as controller, no forced
        // level, no validation, and every page from 0 to the count read when the task runs.
        getThread_Page().execute(() -> convertPages(FileOps.getProgressDialog(), false, false, prefix, source, 0, getPageMax()));
    }

    /** Turns the page forward or back, to the next page (a random one only in shuffle mode), as a key's turn does. */
    public boolean movePage(boolean next, boolean skipScroll) {
        return movePage(next, skipScroll, false);
    }
}
