package com.alvario.easyview.ezview;

import app.catalog.FileType;
import app.decode.BitmapConfigHelper;
import app.decode.ThumbnailUtil;
import app.download.BackgroundTask;
import app.image.ImageLoader;
import loader.LoadOptions;
import app.reader.options.BackColorMode;
import app.reader.options.CommandType;
import app.reader.options.PageAction;
import app.reader.options.PageViewMode;
import app.reader.options.TapType;
import app.reader.options.TouchSwipeMode;
import app.reader.options.ViewDirection;
import app.remote.ScrollAxis;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.settings3.AppMessage;
import transform.ListTransform;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.BaseView;

import java.util.ArrayList;
import java.util.List;

public class TEzViewImage extends ReaderView
{

    private final BackgroundTask[] threads;

	private final ImageRequest currentState = new ImageRequest();

	private final PageRequest pendingImage = new PageRequest();
	private int direction;
	private int lastTouchCount;
	private boolean loading2;	
	private PageViewMode splitMode;
	public int mode;
	private boolean zipReverse;
	private boolean autoFlip;
	private boolean fitWidth;
	public boolean cutChanged;
	private boolean animating;
	
	private List cachedPages;
	public String currentPath;
	public String secondPath;
	

	/**
	 * Holds the path, scroll axis, anchor, scale and rotation for one image load. An empty path
	 * means there is no request.
	 */
	public static class ImageRequest
	{
	    private String path = "";
	    private ScrollAxis mode = ScrollAxis.NONE;
	    public PointF anchor;
	    public float scale = 1.0f;
	    public int rotation = 0;
	    
		public ScrollAxis getMode() {
			return mode;
		}

		public String getPath() {
			return path;
		}

		public void setMode(ScrollAxis mode) {
			this.mode = mode;
		}

		/**
		 * Setting a new path always resets the scroll axis to NONE.
		 */
		public void setPath(String path) {
			this.path = path;
			this.setMode(ScrollAxis.NONE);
		}

		/**
		 * Both null and empty count as having no path.
		 */
		public boolean hasPath() {
			return !(this.path == null || this.path.isEmpty());
		}

		public void clearPath() {
			this.path = "";
		}
	}
	
	/**
	 * Holds the latest request and menu flag for the deferred CMD_SHOW_IMAGE message.
	 */
	static class PageRequest {
	    ImageRequest image;
		boolean flag;
		
	}
	
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
    	 public boolean onDown(MotionEvent e)
		 {
	         currentGesture = GestureState.DOWN;
	         resetFingerCount();
			 cancelFling();
	     			 
			 tapHandled = false;
			 eventPrev.set(e.getX(), e.getY());
			 eventDown.set(e.getX(), e.getY());
			 eventLast.set(e.getX(), e.getY());
			 startTracker.updateFromPoints(eventLast, eventPrev);
			 // Returning false while a background open is in progress stops the detector from
			 // sending later gesture callbacks for this touch.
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
				 	int result = handleBrightnessSwipe(swipeMode, e2, distanceX, distanceY);
	                 // 0 means the zone did not handle it: fall through to normal scroll
	                 if (result != 0)
	                 {
	                     // -99999 means the zone consumed the event without a speed value. Any
	                     // other non-zero result adjusts the speed only in AUTO_SCROLL mode.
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
	         
	         // Gestures with two or more fingers are left to the zoom handling, not scrolled here.
	         if (e2.getPointerCount() >= 2)
	         {
	             return false;
	         }
	       
	         return super.onScroll(e1, e2, distanceX, distanceY);
	     }
		 
	     @Override
	     public boolean onDoubleTap(MotionEvent e)
	     {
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
			    PageAction action = getActionForEvent(TapType.DOUBLE_TAP, e);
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
	         
	         // A tap that ends a drag longer than the swipe threshold is consumed as a swipe, not
	         // treated as a tap.
	         if (getState() == BaseView.ImageState.DRAG && canNavigate()
	        		 && startTracker.getDistance() >= ScrollInputHelper.swipeVelocity)
	         {
	        	 brightAdjusted = false;
	        	 cancelTouch();
	        	 tapHandled = true;
	        	 return true;
	         }
	         
	         if (onListener != null
	        		 && onListener.onTapAction(e, getMouse().button, getMouse().action, TapType.SINGLE_TAP, true))
			 {
				 brightAdjusted = false;
				 cancelTouch();
				 tapHandled = true;
				 return true;
			 }
			 // Zoomed views skip the tap-zone handling so that taps do not turn pages while
			 // zoomed.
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
			 
			 if (onListener != null)
			 {
				if (onListener.onTapAction(e, getMouse().button, getMouse().action, TapType.SINGLE_TAP, false))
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
					if (onListener.onTapAction(e, getMouse().button, getMouse().action, TapType.LONG_PRESS, false))
					{
						brightAdjusted = false;
						cancelTouch();
						tapHandled = true;
						return;
					}
				}
		
		         // A long press only maps to an action at the base zoom level. Only PAGE_NEXT and
		         // PAGE_PREV record pressStartTime. If the listener rejects the press, the timer
		         // is cleared, and only a non-zero timer triggers runDeferredLayout.
		         if (getCurrentZoom() == getCurZoom() && onListener != null)
				{
					 PageAction action = getActionForEvent(TapType.LONG_PRESS, e);
					brightAdjusted = false;
					if (action != PageAction.PAGE_NEXT && action != PageAction.PAGE_PREV) {
						pressStartTime = 0;
						setDecoder(TEzViewImage.this, PageAction.NONE);
					} else {
						pressStartTime = System.currentTimeMillis();
						setDecoder(TEzViewImage.this, action);
					}
					if (onListener.onLongPressAction(e, action))
					{
						tapHandled = true;
					}
					else
					{
						pressStartTime = 0;
					}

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
	    	currentGesture = GestureState.SHOW_PRESS;
			setFingerCount(e);
			// Presses with more than one finger are ignored so they cannot turn into tap feedback.
			if (getFingerCount() != 1)
			{
				return; 
			}
	         super.onShowPress(e);
	     }
	}
	
	/**
	 * Each option setter wraps its change in incrementCounter and endSuppress so the change is
	 * applied as one update. Changing direction also resets the internal direction state to 0.
	 */
	public void setViewDirect(ViewDirection direct) {
		this.incrementCounter();
		this.getOption().viewDirect = direct;
		this.direction = 0;
		this.endSuppress();
	}
	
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
		// The angle is stored modulo 360 even when no file is open. Java keeps the sign, so -90
		// stays -90 and 450 becomes 90. A reload is only requested when a file name is present.
		this.getOption().rotateAngle = (value % 360);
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

	public boolean hasEntries() {
		return (!(this.cachedPages == null || this.cachedPages.isEmpty()));
	}

	public boolean loadWithLayout(ImageRequest req, boolean loadingFromMenu) {
	    // The second useBackgroundOpen check can never be reached, because the first one already
	    // returns false. As a result, loadImageSource is never called from here.
	    if (this.useBackgroundOpen) return false;
		if (this.useBackgroundOpen) {
	        return this.loadImageSource(req);
	    }
	    this.getOption().backColorMode = MyApp.settings.getBackColorMode();
	    this.refreshSplitMode();
	    // In two-page mode a right-hand first page (page 0) is shown alone. Every other page is
	    // shown as a spread.
	    if (this.getOption().pageViewMode == PageViewMode.TWO_PAGE) {
	        if (this.isRightPage() && this.getPage() == 0) {
	        	return showPageSource(req, loadingFromMenu);
	        }
	        return showTwoPageSpread(req, loadingFromMenu);
	    }
	   return showPageSource(req, loadingFromMenu);
	}

	/**
	 * With a page layout active, odd page indexes are right pages. Without one, the app setting
	 * decides whether the first page is on the right.
	 */
	public boolean isRightPage() {
	    if (this.hasPageLayout()) {
	        return this.getPage() % 2 > 0;
	    }
	    return MyApp.settings.isFirstPageRight();
	}
	
	/**
	 * When a handler exists, the request is parked in pendingImage and the load happens later on
	 * CMD_SHOW_IMAGE. A second call before that message is handled overwrites the first request.
	 * Without a handler, the load runs synchronously.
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
	
	public void setBitmapFit(Bitmap bitmap) {
	    if (bitmap == null) {
	        return;
	    }
	    try {
    	    // Modes 0 and 1, and any negative mode, pin the layout height to clientHeight. Higher
    	    // modes size the view for a paired page from the bitmap's dimensions. Both paths then
    	    // use FIT_CENTER, and a null bitmap leaves the current image unchanged.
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
	
	@Override
	public boolean handlePageTurn(boolean nextPage, boolean twoPageMode) {
	    // The page turn runs on the page worker thread, so true means it was queued, not that it
	    // has completed.
	    this.getThread_Page().execute(() -> applyLayout(nextPage, twoPageMode));
	    return true;
	}
	
	public boolean isAppOptionSet() {
		return MyApp.settings.isAppOptionSet();
	}

	public boolean loadImageSource(ImageRequest req) {
	    if (this.useBackgroundOpen) {
	    		return false;
	    }
	    
	    // Loading is refused until the view has a non-zero maximum size, because the size-based
	    // decoding below needs real bounds. cutChanged is reset on every early exit so a stale cut
	    // flag does not survive a failed load.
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
		    // A width of 200 or more stored in lastTouchCount is used as the decode size. Anything
		    // smaller, including 0, falls back to 1920, so a tiny or unset value never shrinks the
		    // decoded image.
		    List transformations = new ArrayList<>();
		    this.addEffects(transformations, false, imageSize, this.isSplitEnabled());
		    int targetSize = this.lastTouchCount;
		    if (targetSize < 200) {
		        targetSize = 1920;
		    }

		    LoadOptions options = (LoadOptions) ImageLoader.createRequestOptions(false).overrideSize(targetSize);

		    if (!transformations.isEmpty()) {
		        options = (LoadOptions) options.transform(new ListTransform(transformations));
		    }

		    // A blank page clears both current paths and shows a 20x20 bitmap filled with the
		    // background colour. setBitmapFit then scales it to fill the view, so nothing is
		    // loaded from storage.
		    if (blank) {
	            this.currentPath = "";
	            this.secondPath = "";
				Bitmap bitmap = Bitmap.createBitmap(20, 20, BitmapConfigHelper.getDefaultConfig());
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(MyApp.settings.getBackColorMode() == BackColorMode.WHITE ? Color.WHITE : Color.BLACK);
	            this.setBitmapFit(bitmap);
		    } else if (FileType.isAvifOrPsdName(filePath, true)) {
		        LoadOptions requestOptions = options;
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
	
	public void playDrawable(Drawable drawable) {
	    if (drawable == null) {
	        return;
	    }
	    try {
	        // Without split enabled, the drawable is just refreshed. With split enabled, two-page
	        // mode does nothing, and only an Animatable drawable is started.
	        if (!this.isSplitEnabled()) {
	            this.refreshDrawable(drawable);
	            return;
	        }
	        if (this.getOption().pageViewMode == PageViewMode.TWO_PAGE) {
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
	public boolean hasPageLayout() {
	    return this.splitMode != PageViewMode.NONE;
	}
	
	public void showCurrentDrawable() {
	    this.refreshDrawable(this.getDrawable());
	}
	
	public void setAniGif(boolean ani) {
	}
	
	public void setBackColorMode(int index) {
		BackColorMode mode = BackColorMode.fromIndex(index);
		setBackColorMode(mode);
	}
	
}
