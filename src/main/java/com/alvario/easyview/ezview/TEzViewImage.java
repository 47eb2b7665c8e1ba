package com.alvario.easyview.ezview;

import app.book.BookController;
import app.book.BookItem;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.BitmapConfigHelper;
import app.decode.BitmapLoader;
import app.decode.CacheConfig;
import app.decode.ImageUtils;
import app.decode.PageMode;
import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.filter.ScaleFilter;
import app.image.GpuFilterTransformation;
import app.image.ImageLoader;
import app.image.ImageModes;
import app.image.SharpenTransformation;
import app.load.LoadOptions;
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
import app.transform.ListTransform;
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

public class TEzViewImage extends ReaderView {

	public static class ImageRequest {
		public PointF anchor;
		public ScrollAxis mode = ScrollAxis.NONE;
		public float scale = 1.0F;
		public int rotation = 0;
		private String path = "";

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

		public void setPath(String p) {
			this.path = p;
			this.setMode(ScrollAxis.NONE);
		}
	}

	static class PageRequest {
		ImageRequest image;
		boolean flag;
	}

	private static final ColorMode defaultType = ColorMode.IMAGE;
	public static int instanceCounter = 0;
	private final ImageRequest currentState = new ImageRequest();
	private final ImageRequest pendingFileData = new ImageRequest();
	private final PageRequest pendingImage = new PageRequest();
	private final ViewOption option = new ViewOption();
	private final int lastValue;
	private final BackgroundTask[] threads;
	private final BackgroundTask[] altThreadSlots;
	public int pageIndex;
	public int pageOffset;
	public int mode;
	public boolean cutChanged;
	public String currentPath;
	public String secondPath;
	public String lastFile;
	public int pageIndex2;
	private GestureHandler gestureListener;
	private GestureDetector gestureDetector;
	private float touchStartX;
	private float scaledHeight;
	private float horzZoomBase;
	private float scaledHeight2;
	private List cachedPages;
	private boolean loading2;
	private boolean zipReverse;
	private boolean autoFlip;
	private int direction;
	private boolean dragging;
	private boolean fitWidth;
	private boolean animate;
	private boolean animating;
	private volatile int pageCount;
	private volatile int currentPage;
	private volatile int currentPage2;
	private volatile int frameSequence;
	private Bitmap backBitmap;
	private int lastTouchCount;
	private List fileList;
	private PageViewMode splitMode;
	private Timer autoScrollTimer;
	private PageAction decoder;
	private final int instanceId;

	public TEzViewImage(Context c, AttributeSet attrs) {
		super(c, attrs);
		lastValue = 3;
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
		this.initGestures();
	}

	/**
	 * Renders pages [startIndex, endIndex) to files one at a time and reports the result to the
	 * root through progress and convert messages. The controller's current node is saved first and
	 * restored in finally, because rendering pages can move it.
	 */
	private void convertPages(BookController controller, boolean skipConversion, boolean validate, String sourcePath,
							  String sourceName, int startIndex, int endIndex) {
		boolean succeeded = false;
		BookItem savedBook = controller.getCurrentNode();
		CacheConfig config = BitmapConfigHelper.getCacheConfig();

		try {
			if (skipConversion) {
				config = CacheConfig.ULTRA;
			}

			// AUTO is not a level the render step takes, so it is pinned to MID before the cap
			// below is checked.
			if (config == CacheConfig.AUTO) {
				config = CacheConfig.MID;
			}

			// Only a conversion (skipConversion false) is capped at MID. With skipConversion set,
			// the level was forced to ULTRA above and is left there.
			if (!skipConversion && config.getLevel() > CacheConfig.MID.getLevel()) {
				config = CacheConfig.MID;
			}

			this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_NOW);
			// In validate mode the target zip path is deleted first and must then test as not
			// present. If it still exists, the run stops with a convert error before any page is
			// rendered.
			if (validate) {
				String zipPath = this.buildZipPath(sourcePath, sourceName, true);
				SafFileUtils.deleteFile(this.getContext(), zipPath);
				if (!ViewUtils.isValidFile(zipPath, false)) {
					this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
					return;
				}
			}

			// i counts rendered pages from zero while index walks the source range. If startIndex
			// >= endIndex the loop body never runs, and the method still reports success.
			for (int i = 0, index = startIndex; index < endIndex; ++i, ++index) {
				String outputFile = this.renderPageToFile(controller, sourcePath, sourceName, index, config);
				// An empty output name means the render failed. The whole run stops at the first
				// failed page, and later pages are not tried.
				if (outputFile.isEmpty()) {
					this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
					return;
				}

				// In validate mode each output exists only to be checked. It is deleted whether or
				// not it passes, so validation leaves no files behind.
				if (validate) {
					if (!ViewUtils.isValidImage(outputFile)) {
						SafFileUtils.deleteFile(this.getContext(), outputFile);
						this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
						return;
					}

					SafFileUtils.deleteFile(this.getContext(), outputFile);
				}

				String progressText = ViewUtils.getString(this.getContext(), 2131821529);
				// The total shown is endIndex, not the count of pages in the range. For example,
				// with startIndex 3 and endIndex 10 the first step shows "(1/10)".
				MyApp.instance.progressText = String.format(Locale.getDefault(), "%s (%d/%d)", progressText,
						i + 1, endIndex);
				this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_SHOW);
			}

			succeeded = true;
			this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			this.postRootMessage(AppMessage.WM_MSG_CONVERT_OK, 0L);
		} catch (Exception e) {
			this.sendRootMessage(AppMessage.WM_MSG_CONVERT_ERROR);
		} finally {
			if (savedBook != null) {
				controller.setGroupNode(savedBook);
			}

			// The close is posted only on failure paths, including the early returns, because the
			// success path has already posted it just before CONVERT_OK.
			if (!succeeded) {
				this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			}

		}

	}

	/**
	 * Adds the global effect pair when effects are enabled, appending to the caller's list. A null
	 * list is ignored, and a failure while building a transform is swallowed, which may leave only
	 * the first one added.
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
	 * A single-output version of convertPages for the cover. It follows the same delete-then-check
	 * step, the same node restore, and the same close-once rule for the progress message.
	 */
	private void loadPageAsync(BookController controller, boolean isImgCode, String sourcePath, String sourceName) {
		BookItem savedBook = controller.getCurrentNode();
		// The config is read but the result is not used.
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

			if (!success) {
				this.postRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, 0L);
			}

		}

	}

	/**
	 * Tries to move the file list to pageNum, then opens the resulting entry. The open call chosen
	 * depends on the thread: off the main thread it goes through openFileChecked, on it through
	 * openFileInternal.
	 */
	private void openPage(int pageNum, boolean flag) {
		try {
			if (!FileOps.getInstance().tryJumpToPage(this.getContext(), pageNum, flag)) {
				return;
			}

			BookEntry page = FileOps.getInstance().getCurrent(this.getContext());
			if (page != null && !page.isEmpty2()) {
				page.setPageFloor(pageNum);
				this.setFileName(page.toString());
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
	 * The progress close is sent in finally, so it goes out even when decoding throws. In that
	 * case loadImageFromFile still runs, with a null bitmap.
	 */
	private void loadBitmap(String path, LoadOptions request, boolean isSecond) {
		Bitmap decodedBitmap = null;
		boolean decoded = false;

		try {
			int level = 0;
			decodedBitmap = BitmapLoader.loadByFlag(this.getContext(), path, decoded, level);
		} catch (Exception e) {
		} finally {
			this.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
		}

		this.loadImageFromFile(request, path, decodedBitmap, isSecond);
	}

	private void applyLayout(boolean reset, boolean force) {
		this.prepareView(reset, force);
	}

	/**
	 * The delay and the interval both reset to autoScrollTime. The delay is then zeroed unless
	 * keepDelay is set, and the next tick is rescheduled only while auto scroll is running.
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
	 * Records the shown page's path in the first or second slot. Splitting applies only to image
	 * paths, and the full-file reload with effects runs only when the view is neither split nor
	 * two-page.
	 */
	private void applyPageBitmap(boolean isSecond, Bitmap bitmap) {
		this.lastDrawable = null;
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
		if (!FileType.isImage(path)) {
			split = false;
		}

		this.displayBitmap(bitmap, ImageModes.getPageMode(), isSecond);
		// The bitmap has already been shown, so a failed reload here is swallowed and the page
		// stays on screen.
		if (!split && this.getOption().viewMode != PageViewMode.TWO_PAGE) {
			try {
				List list = new ArrayList<>();
				this.addEffects(list, isSecond, ImageUtils.getImageSize(this.getContext(), path), split);
				LoadOptions options = ImageLoader.buildOptions(false);
				this.loadImageFromFile(!list.isEmpty() ? (LoadOptions) options.transform(new ListTransform(list)) : options,
						path, null, isSecond);
			} catch (Exception e) {
			}
		}

		if (split) {
			this.showPage(this.currentPage, false);
		}
	}

	private void openEntry(BookEntry entry) {
		if (entry != null) {
			try {
				MyApp.instance.openFile((Activity) this.getContext(),
						this.buildOpenPath(entry.toString(), MyApp.instance.getOpenOption()));
			} catch (Exception e) {
			}
		}
	}

	private void notifyImageShown() {
		this.getPageInfo_Image();
		this.sendSelfMessage(CommandType.CMD_SHOW_IMAGE_OK);
	}

	private void loadPageBitmap(String path, LoadOptions request) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapLoader.loadByFlag(this.getContext(), path, false, 0);
		} catch (Exception e) {
		}

		this.loadImageFromRootActivity(request, path, bitmap);
	}

	/**
	 * showCurrentDrawable always runs, even when the bitmap is null. Back-color picking and
	 * recycleBitmap are skipped in two-page mode.
	 */
	private void displayBitmap(Bitmap bitmap, PageMode pageMode, boolean isSecond) {
		this.showCurrentDrawable();
		if (bitmap == null) {
			return;
		}

		try {
			this.setLoading(false);
			if (this.getOption().viewMode != PageViewMode.TWO_PAGE) {
				// This covers every back-color mode whose name starts with "AUTO", not only
				// BackColorMode.AUTO.
				if (this.getBackColorMode().name().startsWith("AUTO")) {
					try {
						if (this.getOnListener() != null) {
							boolean dark = ViewUtils.isDarkTheme(this.getContext());
							ImageUtils.BackColors colors = ImageUtils.pickBackColors(this.getContext(), bitmap,
									this.getBackColorMode(), dark);
							if (colors != null) {
								// The white-background setting overrides the picked colors and
								// turns the picked-color flag off.
								if (MyApp.instance.isWhiteBackground(this.getContext())) {
									colors.backColor = colors.color = Color.parseColor("#FFFFFFFF");
									colors.enabled = false;
								}

								this.backColorText = ArgbColor.toColorString(this.backColorValue = colors.backColor, 1.0F);
								this.applyBackColor();
								this.getOnListener().onBackColorChanged(colors.color, colors.backColor, colors.enabled,
										colors.detail, colors.info);
							} else {
								String value = this.pickBackColorFromBitmap(bitmap, this.getBackColorMode() != BackColorMode.AUTO);
								// setBackColor is called only when the fallback color is non-empty
								// and differs from the current text, which avoids redundant
								// updates.
								if (value != null && !value.isEmpty() && !value.equals(this.backColorText)) {
									this.setBackColor(value);
								}
							}
						}
					} catch (Exception e) {
					}
				}

				this.recycleBitmap();
			}

			MyApp.instance.applyDisplayMode(ImageModes.getDisplayMode());
			this.clearPageBitmap(bitmap);
		} catch (OutOfMemoryError | Exception e) {
		}
	}

	/**
	 * Moves the split index within the current file. It returns true only if the index moved. At
	 * either end it returns false, so the caller turns the page, and direction is set for the next
	 * file: 1 after stepping back, 0 after stepping forward.
	 */
	private boolean stepSplitPage(boolean forward) {
		try {
			BookEntry entry = BookEntry.fromString(this.getFileName());
			if (entry == null) {
				return false;
			}

			int count = MyApp.instance.getSplitCount();
			// Auto flip, or no real split mode, makes the count 1, so the method always returns
			// false.
			if (this.getSplitMode_Real() == PageViewMode.NONE || this.autoFlip) {
				count = 1;
			}

			if (count > 1) {
				if (!forward) {
					int part = this.direction;
					if (part > 0) {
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
	 * Returns true for every action except NONE, including the TTS actions, which are consumed
	 * here without doing anything.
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
	 * Handles a single-finger tap in this order: edge action, zoom gate, corner, then tap zones. A
	 * false result means the tap was not used.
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

			// When the current zoom differs from the base zoom, taps are ignored unless tapping
			// while zoomed is enabled.
			if (this.getCurrentZoom() != this.getCurZoom() && !MyApp.instance.isTapInZoomEnabled()) {
				return false;
			}

			TouchCorner corner = this.getTouchCorner(event);
			if (corner != TouchCorner.NONE && this.actionListener != null && event.getPointerCount() == 1
					&& this.actionListener.onCornerTouch(event, corner)) {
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

			if (touchMode == TouchMode.TOP_BOTTOM) {
				// At PAGE_TURN_MAX zoom or above, tap zones do not turn pages.
				if (this.zoomState.getZoom() >= ZoomLimits.PAGE_TURN_MAX) {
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
				if (this.zoomState.getZoom() >= ZoomLimits.PAGE_TURN_MAX) {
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
				if (this.zoomState.getZoom() >= ZoomLimits.PAGE_TURN_MAX) {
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
				if (this.zoomState.getZoom() >= ZoomLimits.PAGE_TURN_MAX) {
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
				// The USER_TOUCH actions are mirrored here, because the zone swap above does not
				// reach them.
				if (this.isRightToLeftDirect()) {
					if (action == PageAction.PAGE_PREV) {
						action = PageAction.PAGE_NEXT;
					} else if (action == PageAction.PAGE_NEXT) {
						action = PageAction.PAGE_PREV;
					}
				}

				ActionListener listener = this.actionListener;
				if (listener != null) {
					return listener.onTouchAction(event, action);
				}

				return false;
			}
		} catch (Exception e) {
		}

		// Modes not matched above, and swallowed exceptions, still count as handled.
		return true;
	}

	private void onViewIdle() {
	}
}
