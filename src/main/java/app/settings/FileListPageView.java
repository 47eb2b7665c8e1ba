/*
 * Horizontal strip of page thumbnails inside a container, driven by a PageCallback host that
 * supplies the page count, reading direction, file paths and bitmaps. reload and setPageCount
 * rebuild the ThumbnailAdapter, while scrollToPage, showPage and display turn a reader page number
 * into an adapter position (mirrored when reversed) and scroll there. Binding a holder either
 * shows a recent cached thumbnail at once or queues loadThumbnailAsync on the holder's
 * BackgroundTask. That task may decode and save a thumbnail, then post a message to the
 * main-thread Handler so handleMessage refreshes the item if it is near the visible range.
 * loadThumbnail does the final display and drops results once the holder has been rebound to
 * another position.
 */
package app.settings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.request.target.Target;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;

import app.decode.BitmapLoader;
import app.decode.ImageCheck;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.decode.ThumbnailUtil;

import app.browse.list.ItemViewHelper;

import app.image.ImageLoader;

import app.viewer.PreviewCache;
import app.viewer.ThemeHelper;

import app.remote.ViewUtils;

import app.download.BackgroundTask;
import app.download.ThreadUtils;

import app.settings3.AppMessage;




import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewSimpleImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FileListPageView extends BaseSettingsView {

	private final PageCallback callback;
	/**
	 * The text-view pool and lock list get preloadCount+1 slots, but slots are picked as position
	 * % preloadCount, so only slots 0 and 1 are used.
	 */
	private final int preloadCount = 2;

	// ========== Fields
	private final List textViews = new ArrayList<>();
	/**
	 * One lock per text slot; placeholder rendering for positions that share a slot, e.g. 0 and 2
	 * on slot 0, runs on it one at a time.
	 */
	private final List loadLocks = new ArrayList<>();
	/**
	 * getPageCount keeps the last positive value here when the host reports zero or less; reload,
	 * however, copies the host value as is.
	 */
	private int pageCount;
	/**
	 * True when adapter positions run opposite to reader pages; setReversed changes it and reloads
	 * the strip.
	 */
	private boolean reversed;
	public FileType contentType = FileType.IMAGE;
	private RecyclerView recyclerView;
	private TEzViewText pageText;
	private Handler handler;
	/**
	 * Set by refreshVisibility and hideControls; isRunning also requires the strip not to be
	 * paused.
	 */
	private boolean visible = true;

	// ========== Callback for host-specific logic

public abstract static class PageCallback extends BaseSettingsView.Host {

	//content
	public abstract boolean isPanelEnabled();
	public abstract boolean isReversed();
	public abstract int getPageCount();
	/**
	 * Called with realPage false to get a path to parse, and with true from loadThumbnailAsync,
	 * where the return value is ignored and the cache is checked again afterwards.
	 */
	public abstract String getFilePath(int selectedPage, boolean realPage);
	public abstract Bitmap getFallbackBitmap();
	/**
	 * Returning false makes bindItem show the one-based page number in the label instead.
	 */
	public abstract boolean bindCustom(ThumbnailAdapter.ThumbnailHolder holder, int pageNo);
	
	//action
	public abstract void onPageSelected(int selectedPage);
	/**
	 * Does nothing by default; invoked when the container itself is tapped.
	 */
	public void onPanelClick() {}
	
	//optional
	public Bitmap getPlaceholderBitmap(TEzViewText pageText, int selectedPage) { return null; }

}
	// ========== Constructor

	public FileListPageView(AppCompatActivity ac, boolean useLeftHandLayout, ViewGroup container, PageCallback cb) {
		super(ac, useLeftHandLayout, container, cb);
		
		callback = cb;
		// Fills both lists with preloadCount+1 entries, so the index-based get and set in
		// getPageText and loadThumbnailAsync stay in range.
		for (int i=0; i<=preloadCount; i++) {
			textViews.add(null);
			loadLocks.add(new Object());
		}
		
		if (this.container != null) this.container.setOnClickListener(this::onContainerClick);
		// Handler on the main looper, so item refreshes posted from background loads run on the UI
		// thread.
		if (handler == null) handler = new Handler(Looper.getMainLooper(), this::handleMessage);
		// reload reads the page count and direction from the host, so the callback field must be
		// set before this call.
		reload(ac);
		extraInit(ac);

	}
	
	// ========== Host abstractions
	
	private void clearPending() {}
		
	private String resolvePath(String file)
	{
		return file;
	}
	private int getPageCount()
	{
		int count = callback.getPageCount();
		if (count > 0) pageCount = count;
		return pageCount;
	}
	
	//reversed
	private int getReversedSelectedPageIndex(int index) {
		// With 10 pages, index 0 maps to 9 and 9 to 0; the mapping is its own inverse, so one
		// formula serves both directions.
		return reversed? getPageCount() - index - 1 : index;
	}
	private int getReversedSelectedPageIndexOnAdapter(int index) {
		return reversed? getPageCount() - index - 1 : index;
	}
	
	
	
	private void onContainerClick(View v)
	{
		if (callback != null) callback.onPanelClick();
	}
	
	/**
	 * Works on a copy of the message, since the looper recycles the original after dispatch.
	 */
	private boolean handleMessage(Message msg) {
		Message message = new Message();
		message.copyFrom(msg);

		try {
			// Returns true only for the item-index code; any other code, or a failure while
			// decoding the code, returns false so the message counts as unhandled.
			switch (AppMessage.fromValue(message.what)) {
				case CODE_FILELIST_UPDATE_ITEM_INDEX:
					try {
						if (recyclerView == null || recyclerView.getAdapter() == null) break;
						// The adapter position arrives as a decimal string, e.g. "12"; a parse
						// failure is swallowed and the message still counts as handled.
						int itemIndex = Integer.parseInt(message.getData().getString("file"));
						if (itemIndex < 0 || itemIndex >= recyclerView.getAdapter().getItemCount()) break;
						// Only items within five positions of the visible range are redrawn: with
						// positions 10 to 14 visible, index 20 is skipped and will find its cached
						// thumbnail when it is next bound.
						int first = getFirstVisible()-5;
						int last = getLastVisible()+5;
						if(itemIndex >= first && itemIndex <= last)
							recyclerView.getAdapter().notifyItemChanged(itemIndex);
					} catch (Exception ignored) {}
					break;
				default:
					return false;
			}
		} catch (Exception ignored) { return false; }

		return true;
	}

	// ========== Thumbnail Adapter and Holder
	
	public class ThumbnailAdapter extends RecyclerView.Adapter {

		/**
		 * Uses the kept page count, so a host reporting zero still leaves the previous number of
		 * items.
		 */
		@Override
		public int getItemCount() {
			return getPageCount();
		}

public class ThumbnailHolder extends RecyclerView.ViewHolder {

	private final TEzViewSimpleImage thumbnail;
	private final TextView label;
	private final BackgroundTask loader;
	/**
	 * Adapter position last bound; loadThumbnail and the Glide targets compare it with the
	 * position a load was started for and drop stale results.
	 */
	public int position=0;

	public ThumbnailHolder(View itemView) {
		super(itemView);
		thumbnail = itemView.findViewById(R.id.iconView);
		label = itemView.findViewById(R.id.labelView);
		loader = new BackgroundTask();
		position = 0;
	}

	public TEzViewSimpleImage getThumbnail() {
		return thumbnail;
	}

	public TextView getLabel() {
		return label;
	}
	public BackgroundTask getLoader() {
		return loader;
	}
	
/**
 * Shows the one-based number: page 0 is labelled "1".
 */
public void showPageNumber(int pageNo) {
	try {
		ViewUtils.setText(
		getLabel(), String.valueOf(pageNo+1)
		);
	} catch (Exception ignored) {}
}
	
}

	@Override
	public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
							   .inflate(R.layout.item_thumbnail, parent, false);
		return new ThumbnailHolder(v);
	}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ThumbnailHolder) holder, position);
		}

public void bindItem(ThumbnailHolder holder, int position) {
	try {
		// Uses getAdapterPosition rather than the position argument; a holder without a valid
		// position (-1) or past the page count is left untouched.
		int selectedPage = holder.getAdapterPosition();
		if (selectedPage < 0 || selectedPage >= getPageCount()) return;
		holder.position = selectedPage;
		
		// Adapter position to reader page: reversed with 10 pages, position 0 binds page 9.
		int readerPageNo = getReversedSelectedPageIndexOnAdapter(selectedPage);
		
		//error protection
		if(callback == null) return;
		
			try {
				ViewUtils.show(holder.itemView);
				ViewUtils.show(holder.getThumbnail());
				ViewUtils.show(holder.getLabel());
			} catch (Exception ignored) {}

			View.OnClickListener handler = v -> onThumbnailClick(readerPageNo, v);
			// If the custom binding or the colouring throws, the catch still shows the page
			// number.
			try {
				holder.itemView.setOnClickListener(handler);
				holder.getThumbnail().setOnClickListener(handler);
				holder.getLabel().setOnClickListener(handler);

				if (ThemeHelper.isNightMode(getContext2()))
					ViewUtils.setTextColor(holder.getLabel(), 0xff000000);
				else
					ViewUtils.setTextColor(holder.getLabel(), 0xffffffff);
				
				//callback for custom binding
				if(!callback.bindCustom(holder, readerPageNo))
					holder.showPageNumber(readerPageNo);
				
			} catch (Exception ignored) { holder.showPageNumber(readerPageNo); }

			// Cleared first so a recycled holder does not keep the previous item's path when this
			// item is not an image or PDF.
			holder.getThumbnail().pagePath = "";
				
			// Text slot for this position: with preloadCount 2, even positions share slot 0 and
			// odd ones slot 1.
			int textPageNo = selectedPage % preloadCount;

			String path="";
			// For non-text content a recent cached thumbnail is shown straight away and no
			// background task is queued.
			if( contentType != FileType.TEXT) {
				path = callback.getFilePath(readerPageNo, false);
				if (path.isEmpty()) return;
				
				BookEntry entry = BookEntry.parse(path);
				if (entry == null) return;

				path = entry.getFirstSegment();
				FileType fileType = FileType.typeOfViewable(path);
				String pagePath = path;
				
					//direct thumbnail cache
					if(fileType == FileType.IMAGE || fileType == FileType.PDF) {
						holder.getThumbnail().pagePath = path;
						// PDF pages get a per-page cache name: page 3 of "a.pdf" becomes
						// "a.pdf._page_3.jpg"; images use their own path.
						if (fileType == FileType.PDF)
							pagePath += "._page_" + readerPageNo + ".jpg";
					}
					
					if( SafFileUtils.isRecent(getContext2(), pagePath) ) {
						holder.loader.touch();
						long generation = holder.loader.getLastTouched();
						loadThumbnail(holder.getThumbnail().getContext(), holder, selectedPage, holder.getThumbnail(), pagePath, null, false, generation);
						return;
					}

			}

			
			//task
			TEzViewText pageTextReader = getPageText(selectedPage);	
			// For text content the path is still empty here; the background task handles that
			// case.
			String finalPath = path;
			Runnable task = () -> loadThumbnailAsync(holder, finalPath, pageTextReader, textPageNo, readerPageNo, selectedPage);
			holder.loader.execute(task);

	} catch (Exception ignored) {}
}

		// --- Helper methods ---

private void loadThumbnailAsync(ThumbnailHolder holder, String path, TEzViewText pageTextReader, int textPageNo, int readerPageNo, int selectedPage) {
	Bitmap bitmap = null;
	
	try {
		holder.loader.touch();
		long generation = holder.loader.getLastTouched();
		
		if( contentType == FileType.TEXT) {
			if (pageTextReader != null) {
				// The slot lock keeps two positions sharing one TEzViewText, e.g. 1 and 3, from
				// rendering into it at once.
				synchronized(loadLocks.get(textPageNo) ) {
					bitmap = callback.getPlaceholderBitmap(pageTextReader, readerPageNo);
				}
			}
			if (bitmap == null) {
				bitmap = callback.getFallbackBitmap();
			}

		} else {
			
			//read file name (first seg only)
			if(path.isEmpty()) synchronized(FileListPageView.class) {
				// A class-level lock makes path lookups from all holders' loaders run one at a
				// time.
				path = callback.getFilePath(readerPageNo, false);
			}
		
		} //not text
		
		// A bitmap obtained above (placeholder or fallback) is shown directly, skipping every
		// cache step.
		if(bitmap != null) {
			loadThumbnail(holder.getThumbnail().getContext(), holder, selectedPage, holder.getThumbnail(), "", bitmap, false, generation);
			return;
		}
		if(path.isEmpty()) return;
			
		BookEntry entry = BookEntry.parse(path);
		if (entry == null) return;
			
		path = entry.getFirstSegment();
		FileType fileType = FileType.typeOfViewable(path);
			
		//directly load cache
		String pagePath = path;
		if(fileType == FileType.IMAGE || fileType == FileType.PDF) {
			holder.getThumbnail().pagePath = path;
			// Excluded entries keep the plain path as cache key and stop below after this single
			// cache check.
			if(!PreviewCache.isExcluded(getContext2(), entry))
				pagePath += "._page_" + readerPageNo + ".jpg";
		}
		if(SafFileUtils.isRecent(getContext2(), pagePath)) {
			loadThumbnail(holder.getThumbnail().getContext(), holder, selectedPage, holder.getThumbnail(), pagePath, null, false, generation);
			return;
		}
		if (PreviewCache.isExcluded(getContext2(), entry)) return;
						
		// After this call the cache name is checked again; if it is now recent, only a refresh
		// message is posted and the UI thread rebinds the item, which then takes the direct cache
		// route.
		callback.getFilePath(readerPageNo, true);
						
		//send message for reload
		if( SafFileUtils.isRecent(getContext2(), pagePath) ) {
			sendItemIndexMessage(selectedPage);
			return;
		}
					
		//cache thumbnail if render succeed
		if(fileType == FileType.IMAGE || fileType == FileType.PDF) {
			// On success the bitmap is saved under pagePath and a refresh is posted rather than
			// showing it here; file types other than image and PDF get no decoded thumbnail.
			bitmap = BitmapLoader.decodeDefault(holder.getThumbnail().getContext(), path, true, 0);
			if( bitmap != null) {
				ThumbnailUtil.saveBitmap(getContext2(), pagePath, bitmap, true);
				sendItemIndexMessage(selectedPage);
			} else {
				// fall back to the generic file type icon
				int iconRes = ItemViewHelper.getFileIconResByPath(holder.getThumbnail().getContext(), path, true);
				// When decoding fails, the file-type icon is turned into a bitmap and shown; a
				// resource id of zero or less shows nothing.
				if(iconRes > 0) {
					Drawable icon = ThumbnailUtil.loadDrawable(holder.getThumbnail().getContext(), iconRes);
					if (icon != null) {
						Bitmap iconBitmap = ThumbnailUtil.drawableToBitmap(icon);
						loadThumbnail(holder.getThumbnail().getContext(), holder, selectedPage, holder.getThumbnail(), "", iconBitmap, false, generation);
					}
				}
			}
		}

	} catch (Exception ignored) {}
}

private void onThumbnailClick(int readerPageNo, View v) {
	try {
		// Reports the reader page, not the adapter position, to the host.
		callback.onPageSelected(readerPageNo);
	} catch (Exception ignored) {}
}
	}

	// ========== (private/protected methods...)

	private void setLinearLayout(ViewGroup recyclerView, int orientation) {
try {
	// Installs a new linear layout manager on the strip's recycler view; orientation 0 is
	// LinearLayoutManager.HORIZONTAL.
	LinearLayoutManager lm = new Wrapper_LinearLayoutManager(this.recyclerView.getContext());
	lm.setOrientation(orientation);
	this.recyclerView.setLayoutManager(lm);
} catch (Exception ignored) { }
	}

	/**
	 * Applies the frame colour resource for the theme, makes sure the adapter matches the page
	 * count, then shows or hides the container by isGridEnabled; the result tells showPage whether
	 * to go on scrolling.
	 */
	private boolean refreshVisibility()
	{
		//night mode?
		if(ThemeHelper.isNightMode(getContext2())) 
			ViewUtils.setTextRes(container, R.color.afr_flip_frame_dark);
		else 
			ViewUtils.setTextRes(container, R.color.afr_flip_frame);
		
		//init recycler
		refreshPageCount();
		
		//visibility
		if( isGridEnabled() ) {
			visible = true;
			ViewUtils.show(container);
		} else {
			visible = false;
			ViewUtils.hide(container);
		}

		// Halts any scroll in progress before showPage scrolls to the new position.
		requestLayoutSafe();

		return visible;
	}

		
	/**
	 * Displays either a ready bitmap or a file path in the holder's image. Paths are loaded by
	 * Glide as a bitmap, or as a drawable when good is set and the file passes the FB2-name and
	 * image checks.
	 */
	private void loadThumbnail(
		Context context,
		ThumbnailAdapter.ThumbnailHolder holder, 
		int selectedPageNum, 
		TEzViewSimpleImage image, 
		String filePath, 
		Bitmap bitmap,
		boolean good, 
		long generation
	) {
		if(image == null)return;
		try {
			if(holder.position != selectedPageNum)
				return; //ViewHolder 已回收到别的 item！

			try {
				ViewUtils.show(holder.itemView);
				ViewUtils.show(holder.getThumbnail());
				ViewUtils.show(holder.getLabel());
			} catch (Exception ignored) {}
	
			boolean hasBitmap = bitmap != null;
			
			boolean isBitmap = false;
			if(!hasBitmap) {
				filePath = resolvePath(filePath);
				// Only files passing both the FB2 name check and the image check count as bitmaps,
				// which matters only when good is true.
				if(FileType.isFb2Name(filePath) && ImageCheck.isValidImage(context, filePath))
					isBitmap = true;
			}
	
			boolean loadAsDrawable = false;
			if(good) loadAsDrawable = isBitmap;
	
			// override(300) asks Glide for a 300-pixel target on each side.
			RequestOptions loadOptions = ImageLoader.createRequestOptions(loadAsDrawable)
				.override(300);

			//split
			if(good) {
				QualityLevel splitQuality = QualityLevel.NONE;
				SplitType splitType = SplitType.ALL;
	
				// Splits are computed against the window's decor view size; an empty list leaves
				// the options untransformed.
				View rootView = getActivity().getWindow().getDecorView();
				List split = TEzViewText.splitText(context, filePath, rootView.getWidth(), rootView.getHeight(), splitQuality, splitType);
				if (!split.isEmpty()) {
					loadOptions = loadOptions.transform( new MultiTransformation<Bitmap>(split) );
				}
			}
			
			if( hasBitmap ) {
				try {
					// A ready bitmap is set directly on the UI thread; Glide is used only if
					// posting that runnable throws.
					ThreadUtils.runOnUi(getActivity(), () -> setImageBitmapSafe(image, bitmap));
				} catch (Exception e) {
					Glide.with(image)
						.asBitmap()
						.load(bitmap)
						.apply(loadOptions)
						.dontAnimate()
						.into(
							new CustomTarget<Bitmap>() {

								@Override
								public void onResourceReady(Bitmap img, Transition<? super Bitmap> transition) {
								try {
									if (holder.position != selectedPageNum)
										return; //ViewHolder 已回收到别的 item！
									if (good) image.setZoom(1.0f);
									setImageBitmapSafe(image, img);
								} catch (Exception ignored) {
								}
								}

								@Override
								public void onLoadFailed(Drawable placeholder) {
									super.onLoadFailed(placeholder);
								}

								@Override
								public void onLoadCleared(Drawable placeholder) {}

							});

				}

			} else {

					// Bitmap route: stale results are dropped by the position check, and a failed
					// load leaves the image as it was.
					if(!loadAsDrawable) {
						Glide.with(image)
							.asBitmap()
							.load(filePath)
							.apply(loadOptions)
							.dontAnimate()
							.into(
								new CustomTarget<Bitmap>() {
	
									@Override
									public void onResourceReady(Bitmap img, Transition<? super Bitmap> transition) {
									try {
										if (holder.position != selectedPageNum)
											return; //ViewHolder 已回收到别的 item！
										if (good) image.setZoom(1.0f);
										setImageBitmapSafe(image, img);
									} catch (Exception ignored) {
									}
									}
		
									@Override
									public void onLoadFailed(Drawable placeholder) {
										super.onLoadFailed(placeholder);
									}

									@Override
									public void onLoadCleared(Drawable placeholder) {}
		
								});
					} else {
						// The drawable route keeps animated formats. The listener returns true on
						// failure, so Glide does not hand the broken-image error drawable to the
						// target, and false on success so the target below receives the drawable.
						Glide.with(image).asDrawable().error(R.drawable.baseline_broken_image_24)
							.load(filePath)
							.apply(loadOptions)
							.listener(new RequestListener() {

								@Override
								public boolean onLoadFailed(GlideException glideException, Object o, Target target, boolean b) {
									return true;
								}

								@Override
								public boolean onResourceReady(Object bitmap, Object o, Target target, DataSource dataSource, boolean b) {
									return handleResource((Drawable) bitmap, o, target, dataSource, b);
								}

								public boolean handleResource(Drawable d, Object o, Target target, DataSource dataSource, boolean b)
								{
									return false;
								}
		
							})
							.into(
									new CustomTarget<Drawable>() {

										@Override
		public void onResourceReady(Drawable img, Transition<? super Drawable> _b_) {
		try {
			if(holder.position != selectedPageNum)
				return; //ViewHolder 已回收到别的 item！
			if(good) image.setZoom(1.0f);
			setDrawableOn(image, img);
		} catch(Exception ignored) {}
		}
		
										@Override
										public void onLoadFailed(Drawable placeholder) {
											super.onLoadFailed(placeholder);
										}

										@Override
										public void onLoadCleared(Drawable placeholder) {}

									});
		
					}
			}
			
		} catch (Exception ignored) {}
}

private void setImageBitmapSafe(TEzViewSimpleImage image, Bitmap bitmap) {
try {
	image.setImageBitmap(bitmap);
} catch (Exception ignored) {}
}

/**
 * Single-frame GIF or WebP drawables and plain bitmap drawables are shown as their bitmap; a
 * multi-frame animation, e.g. a GIF with 12 frames, keeps the drawable so it can animate.
 * sampleSize holds the frame count and stays 0 when no animated type matched.
 */
private void setDrawableOn(TEzViewSimpleImage image, Drawable d) {
Bitmap bm = null;
int sampleSize = 0;
try {
	if(d instanceof GifDrawable) {
		bm = ((GifDrawable) d).getFirstFrame();
		sampleSize = ((GifDrawable) d).getFrameCount();
	}
} catch (Exception ignored) {}
try {
	if(bm == null && d instanceof WebpDrawable) {
		bm = ((WebpDrawable) d).getFirstFrame();
		sampleSize = ((WebpDrawable) d).getFrameCount();
	}
} catch (Exception ignored) {}
try {
	if(bm == null && d instanceof BitmapDrawable) {
		bm = ((BitmapDrawable) d).getBitmap();
	}
} catch (Exception ignored) {}
try {
	if(bm != null && sampleSize <= 1) {
		setImageBitmapSafe(image, bm);
	} else {
		image.setImageDrawable(d);
	}
} catch (Exception ignored) {}
}


/**
 * Only stops any scroll in progress; does nothing while the recycler view is unset.
 */
private void requestLayoutSafe() {
try {
	if (recyclerView != null) recyclerView.stopScroll();
} catch (Exception ignored) {}
}

private void sendItemIndexMessage(int selectedPageNum) {
try {
		// Posts the adapter position as a string to the main-thread handler, where handleMessage
		// parses it back and refreshes that item.
		ViewUtils.sendMessage(handler, AppMessage.CODE_FILELIST_UPDATE_ITEM_INDEX.getValue(), selectedPageNum + "");
} catch (Exception ignored) {}
}

private void extraInit(AppCompatActivity ac) {}
	
	// ========== Request from event
	
	public int getFirstVisible()
	{
		// Returns 0 without a recycler view or on failure; the layout manager itself reports
		// NO_POSITION (-1) when nothing is laid out.
		if( recyclerView == null ) return 0;
	try {
		int first = 0;
		LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (lm != null) first = lm.findFirstVisibleItemPosition();
		return first;
	} catch (Exception ignored) {
		return 0;
	}
	}
	public int getLastVisible()
	{
		if( recyclerView == null ) return 0;
	try {
		int last = 0;
		LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (lm != null) last = lm.findLastVisibleItemPosition();
		return last;
	} catch (Exception ignored) {
		return 0;
	}
	}

	public RecyclerView getRecyclerView()
	{
		return recyclerView;
	}
/**
 * Looks up the strip inside the container and gives it a fresh adapter when the grid is enabled,
 * or removes the adapter otherwise, in horizontal layout.
 */
private void bindRecyclerView(AppCompatActivity ac)
{
try {
	// RecyclerView
	recyclerView = container.findViewById(R.id.pageView);
	if (recyclerView == null) return;

	// Adapter
	ThumbnailAdapter adapter = isGridEnabled() ? new ThumbnailAdapter() : null;

	recyclerView.setAdapter(adapter);
	// Item changes do not resize the strip itself, so RecyclerView can skip relayout of the whole
	// list.
	recyclerView.setHasFixedSize(true);
	// horizontal orientation
	setLinearLayout(recyclerView, 0);

} catch (Exception ignored) {}
}
/**
 * Passes the host count, or the kept count when the host reports zero or less; setPageCount
 * rebuilds the adapter only if the count changed or no adapter is set.
 */
private void refreshPageCount()
{
	int count = callback.getPageCount();
	setPageCount(count > 0 ? count : pageCount);
}
/**
 * Null for non-text content. Otherwise returns the pooled text view for the slot, creating it on
 * first use: positions 0, 2, 4 share one view and 1, 3, 5 another.
 */
public TEzViewText getPageText(int selectedPage)
{
	if( contentType != FileType.TEXT) return null;
	
	int textPageNo = selectedPage % preloadCount;
	TEzViewText oldText = (TEzViewText) textViews.get(textPageNo);
	TEzViewText newText = oldText;
	if(oldText == null) {
		newText = new TEzViewText(getActivity());
		textViews.set(textPageNo, newText);
	}
	return newText;
}

	// Hide whole panel
public boolean hideControls()
{
	requestLayoutSafe();
	visible = false;
	// Returns whatever ViewUtils.hide reports for the container.
	return ViewUtils.hide(container);
}

	// Reload for preference changes: refresh recycler adapter and page info.
public void reload(AppCompatActivity ac)
{
try {
	requestLayoutSafe();
	boolean visible = isVisible();
	// The reader page at the first visible position is read before reversed is updated, since the
	// mapping must use the old direction; after rebinding, the strip scrolls back to it only if it
	// was visible.
	int readerPageNo = getReversedSelectedPageIndexOnAdapter(getFirstVisible());

	if( callback != null)  {
		this.pageCount = callback.getPageCount();
		this.reversed = callback.isReversed();
	}

	bindRecyclerView(ac);
	
	if( visible )
		scrollToPage(readerPageNo);

} catch (Exception ignored) {}
}

	// Check visibility
public boolean isGridEnabled() {
	// A locked settings state disables the strip whatever the host says; without a host it counts
	// as enabled.
	if (MyApp.settings.isLocked(getActivity()))
		return false;
	if (callback == null) return true;
	return callback.isPanelEnabled();
}
public boolean isVisible() {
	return visible;
}
public void notifyDataChanged() {
try {
	if (getRecyclerView().getAdapter() != null)
		getRecyclerView().getAdapter().notifyDataSetChanged();
} catch (Exception ignored) {}
}
public void notifyDataChangedSafe() {
try {
	// Also checks the recycler view, so it does nothing before binding.
	if (getRecyclerView() != null && getRecyclerView().getAdapter() != null)
		getRecyclerView().getAdapter().notifyDataSetChanged();
} catch (Exception ignored) {}
}
public void resetAdapter()
{
try {
	//create
	ThumbnailAdapter adapter = new ThumbnailAdapter();

	recyclerView.setAdapter( adapter );

} catch (Exception ignored) {}
}
	
	// ========== Page index helpers

public void setReversed(boolean rev) {
	// Setting the same direction does nothing; a change rebinds through reload.
	if (reversed == rev) return;
	reversed = rev;

	reload(getActivity());
}

	// ========== Main entry points for paging images/text

public boolean scrollToPage(int readerPageNo)
{
	if (!isGridEnabled()) return false;
	// Direction is read from the host on each call; with no host it is treated as forward.
	boolean rev = false;
	if(callback != null) 
		rev = callback.isReversed();
	return showPage(readerPageNo, rev);
}

public boolean showPage(int readerPageNo, boolean reversed)
{
	//init
	if( !refreshVisibility() ) {
		// A hidden strip does not scroll and reports false.
		return false;
	}

	display(readerPageNo, reversed);
	return true;
}

public void display(int readerPageNo, boolean reversed)
{
try {
	//display
	clearPending();
	// setReversed may call reload, which can scroll back to the previous first page; the scroll
	// below then moves to the requested one.
	setReversed(reversed);
	if(recyclerView != null) {
		ensureRecyclerView();
		// Reader page to adapter position: reversed with 10 pages, reader page 2 scrolls to
		// position 7.
		recyclerView.scrollToPosition(getReversedSelectedPageIndex(readerPageNo));
	}

} catch(Exception ignored) {}
}

	// ========== Scroll helper (private/protected)

	public void ensureRecyclerView() {
		// Finds the recycler view on demand and syncs the adapter with the page count; does
		// nothing while the grid is disabled.
		if( !isGridEnabled() ) return;

	if (recyclerView == null) {
		this.recyclerView = this.container.findViewById(R.id.pageView);
	}
	if(recyclerView == null) return;
	
	//init content
	refreshPageCount();
	}

public void setPageCount(int pageCount) {
	//reset on initialization or page count change only
	
try {
	// Skips work when the count is unchanged and an adapter exists; otherwise a positive count is
	// kept and the adapter rebuilt, e.g. going from 10 to 12 pages. A count of zero still
	// rebuilds, using the old count.
	if ((pageCount == this.pageCount)
		&& (recyclerView != null) 
		&& (recyclerView.getAdapter() != null)
	) return;
	if (pageCount > 0) this.pageCount = pageCount;
	
	resetAdapter();
	
} catch(Exception ignored) {}
}

	// ========== Life cycle of the strip, as the viewers drive it

	/** The strip keeps its pages but stops following the reader (no scrolling, no rebinding). */
	private boolean paused = false;

	/** Binds the strip to the activity again and shows it following the reader. */
	public void attach(AppCompatActivity ac) {
		// Unpaused before reload, so the strip follows the reader straight away.
		paused = false;
		reload(ac);
	}

	/** Drops the cached text pages and the refreshes still queued. */
	public void release() {
		// Removes every pending item-refresh message, so none arrives after release.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		// getPageText creates text views again on demand.
		for (int i = 0; i < textViews.size(); i++) textViews.set(i, null);
	}

	/** Scrolls the strip to the reader's page, unless it is paused. */
	public void seek(int readerPageNo) {
		if (!paused) scrollToPage(readerPageNo);
	}

	public boolean isRunning() {
		// Needs the strip shown at the last visibility check and not paused.
		return visible && !paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause() {
		// Only seek honours this flag; direct scrollToPage calls still scroll.
		paused = true;
	}

	/** Stops the strip: nothing queued is kept and it is hidden. */
	public void stop() {
		// Paused first, so seek calls are ignored from here on.
		paused = true;
		release();
		hideControls();
	}

	/** Draws every page's thumbnail again (after the display options changed). */
	public void refreshThumbnails() {
		// Rebinds every item, which loads each thumbnail again from cache or through the loader.
		notifyDataChangedSafe();
	}

	/** Takes the colours of the theme now in use (rebinds the strip). */
	public void updateColors() {
		// The new adapter rebinds each label with the colour for the current theme; the frame
		// colour is reapplied only when reload scrolls back, which it does if the strip was
		// visible.
		reload(getActivity());
	}
}
