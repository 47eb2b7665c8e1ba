/*
 * Shows a list of image paths in a full-screen dialog, as a swipeable horizontal pager with a
 * horizontal thumbnail strip and a bottom panel. The list constructor builds the path list,
 * reversed if asked, and picks the start index. initialize then wires the buttons, builds both
 * adapters, shows the dialog and jumps the pager to that index when it appears. Both adapters bind
 * pages through loadPage, which resolves each entry through the callback, loads it with Glide and
 * ignores results for a view since asked for another path. Page selection updates mstrPath and
 * mstrOrgPath, which the open, save and share actions read, and effect settings are written back
 * to config on dismiss.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.target.CustomTarget;

import app.catalog.FileType;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import app.image.ImageLoader;

import app.decode.ImageCheck;
import app.decode.QualityLevel;
import app.decode.ThumbnailUtil;
import app.reader.options.ActionListener;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.ToggleSettingsPanel;
import app.settings3.LogLevel;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TEzViewSimpleImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewController;
import com.alvario.easyview.imageview.BaseView;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.theme.ThemeStyle;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;

import com.bumptech.glide.load.MultiTransformation;

public class ImageViewerDialog extends BaseDialog2 {
	private static final ThemeStyle DIALOG_THEME = ThemeStyle.BLACK_FULL;

	/**
	 * Built from the configured view options; persistSettings copies its effect fields back into
	 * config when the dialog is dismissed.
	 */
	private final ViewController mViewController = new ViewController (MyApp.config.getViewOptions());

	/**
	 * Hooks supplied by the owner. resolvePath turns a list entry into the path that is loaded,
	 * opened and saved, shouldCloseOnDoubleTap decides per entry whether a double tap closes the
	 * dialog, onClose runs from the dismiss lifecycle callback and onDismissed runs from the show
	 * lifecycle callback.
	 */
	public abstract static class Callback {
		public abstract String resolvePath(String path);
		public abstract void onClose();
		public abstract boolean shouldCloseOnDoubleTap(String path);
		public abstract void onDismissed();
	} // End Callback

	/**
	 * May be null; every use in this class checks for null first, and resolveKey then returns the
	 * entry unchanged.
	 */
	private final Callback mCallback;
	/**
	 * Key given at construction and never reassigned; when it is null or empty, onShow opens the
	 * bottom panel right away.
	 */
	public final String mStrKey;
	/**
	 * Raw entries in display order, reversed when requested. Both adapters report its size as
	 * their item count, so a pager index and a strip index always name the same entry.
	 */
	private final List mListUrls = new ArrayList ();
	/**
	 * Filter chosen in the color menu; loadPage passes it to the pager-page transformations unless
	 * the drawable route is taken.
	 */
	private QualityLevel clrFilter = QualityLevel.NONE;
	private ToggleSettingsPanel mToggle = null;
	private ToggleSettingsPanel.ToggleListener mToggleListener = null ;
	/**
	 * Index the pager opens at. loadPage does nothing while it is negative, and only the list
	 * constructor sets it.
	 */
	private int mnStartPageNo = -1;
	private final int mnOffscreenLimit = 0;
	/**
	 * Last known pager position, overwritten by navigateRelative and onShow.
	 */
	private int mnLastPosition = 0;

	private WebtoonRecyclerView listView = null;
	private WebtoonAdapter adapter = null;
	private ViewPager2 viewPager2 = null;
	private PagerAdapter pagerAdapter = null;

	/**
	 * mstrPath is the entry on screen and mstrOrgPath its resolved form; onPageSelected keeps both
	 * in step.
	 */
	public String mstrPath = "";
	public String mstrOrgPath = "";
	/**
	 * When true the list is stored reversed and updatePageLabel counts pages from the end.
	 */
	public boolean mbReversed = false;
	public boolean mbVisible = true;

	public final ViewGroup topBar;
	private final ViewGroup bottomPanel;
	private final ViewGroup overlay;
	private final TextView xv_text_page;

	/**
	 * Example: urlList [a, b, c] with bReverse true is stored as [c, b, a]; initUrl "b" is found
	 * at index 1, which becomes the start page. An initUrl "x" that is not in the list is inserted
	 * at index 0 and opens first. An empty initUrl opens index 0 and takes that entry as the
	 * current path.
	 */
	public ImageViewerDialog(AppCompatActivity activity, boolean bReverse, List urlList, String initUrl, Callback oCallback) {
		this(activity, initUrl, oCallback);

		mbReversed = bReverse;

		// The delegated constructor already added the key as the only entry; clearing here keeps
		// it from appearing twice.
		mListUrls.clear();
		if (bReverse) {
			// Inserting each item at the front reverses the order.
			for (Object url : urlList)
				mListUrls.add(0, url);
		} else {
			mListUrls.addAll(urlList);
		} // end if

		mstrPath = mStrKey;
		mnLastPosition = 0;
		if ((mstrPath != null) &&(!mstrPath.isEmpty())) {
			if (!mListUrls.contains(mstrPath))
				mListUrls.add(0, mstrPath);
			mnLastPosition = mListUrls.indexOf(mstrPath);
		} // end if
		if ((mstrPath == null) || (mstrPath.isEmpty())) {
			if (!mListUrls.isEmpty()) {
				mnLastPosition = 0;
				mstrPath = (String) mListUrls.get(mnLastPosition);
			} // end if
		} // end if
		// The pager and onShow both move to this index, so it must be set before initialize runs.
		mnStartPageNo = mnLastPosition;

		// Resolved again because mstrPath may have been replaced by the first list entry above.
		mstrOrgPath = resolveKey(mstrPath);
		
		// The three-argument constructor does not call this, so the dialog is shown only when this
		// constructor is used.
		initialize(activity);
	}

	public ImageViewerDialog(AppCompatActivity activity, String strKey, Callback oCallback) {
		// Content view is available only after the superclass constructor, so the view lookups
		// below must come after it.
		super(activity, R.layout.view_photo, 2131297337, DIALOG_THEME, false);

		mCallback = oCallback;
		mStrKey = strKey;
		
		mstrPath = mStrKey;
		mstrOrgPath = resolveKey(mstrPath);

		// A single-key list gets one entry, or none when the key is null or empty.
		if ((mstrPath != null)&&(!mstrPath.isEmpty()))
			mListUrls.add(mstrPath);
		mnLastPosition = 0;

    	topBar = getContentView().findViewById(R.id.images);
		overlay = getContentView().findViewById(R.id.photo_overlay);
		bottomPanel = getContentView().findViewById(R.id.divLbl);
		xv_text_page = getContentView().findViewById(R.id.xv_text_page);
	}

	private void setColorFilter (QualityLevel filter) {
		clrFilter = filter;
	} // end setColorFilter

	private QualityLevel getColorFilter () {
		return clrFilter;
	} // end getColorFilter

	// 파일 열기
	public void openFile(AppCompatActivity activity, String strFile) {
		// Null or empty input is ignored. A path that parses as a BookEntry is reduced to its
		// first segment, converted to an absolute local path (falling back to the given string)
		// and handed to an external viewer, with any failure swallowed.
		if (strFile == null) return;
		if (strFile.isEmpty())  return;
		try {
			BookEntry pageKey = BookEntry.parse(strFile);
			if (pageKey != null) strFile = pageKey.getFirstSegment();
			String strLocalFile = StoragePaths.resolveAbsolute(activity, strFile);
			if ((strLocalFile == null) || (strLocalFile.isEmpty())) strLocalFile = strFile;
			ViewUtils.openExternal(activity, strLocalFile);
		} catch (Exception e) {
		} // end try
	} // end openFile (activity, strFile)

	/**
	 * Empty hook that receives the decoded width and height of each loaded page through
	 * loadImageScaled.
	 */
	public void onImageSizeKnown(TEzViewSimpleImage xv_image, int intrinsicWidth, int intrinsicHeight, boolean bPreload) {
	} // end onImageSizeKnown

	public void loadImageScaled(TEzViewSimpleImage xv_image, int intrinsicWidth, int intrinsicHeight, boolean bPreload) {
        onImageSizeKnown(xv_image, intrinsicWidth, intrinsicHeight, bPreload);
	} // end loadImageScaled

	/**
	 * A null bitmap throws inside the try and the size hook is skipped.
	 */
	public void loadBitmap(TEzViewSimpleImage xv_image, Bitmap bitmap, boolean bPreload) {
		try {
			loadImageScaled(xv_image, bitmap.getWidth(), bitmap.getHeight(), bPreload);
		} catch (Exception e) {
		} // end try
	} // end loadBitmap(xv_image, bitmap)

	public void loadDrawable(TEzViewSimpleImage xv_image, Drawable d, boolean bPreload) {
		try {
			loadImageScaled(xv_image, d.getIntrinsicWidth(), d.getIntrinsicHeight(), bPreload);
		} catch (Exception e) {
		} // end try
	} // end loadDrawable (xv_image, d, bPreload)

	/**
	 * bPreload is true for pager pages and false for strip thumbnails. Strip thumbnails get full
	 * width with wrap-content height and zoom 1 and no transformations. Pager pages get
	 * transformations sized to the dialog's decor view and may take the drawable route. Either way
	 * the image is reported to the size hook and then displayed.
	 */
	public void loadPage(AppCompatActivity activity, TEzViewSimpleImage img, String strFilePath, boolean bPreload) {
		if (mnStartPageNo < 0) return;
		if (img == null) return;
		try {
			String strLocalPath = resolveKey(strFilePath);
			
			if (bPreload) {
				strFilePath.equalsIgnoreCase(getPathAt(viewPager2.getCurrentItem()));
			}
			// The view keeps the page it was last asked for, so a load that finishes after a later
			// one for the same (recycled) view is dropped instead of showing the wrong page.
			img.pagePath = strFilePath;
			
			View webtoon = getDialogInstance().getWindow().getDecorView();

			if (!bPreload) {
				// 일단 폭을 꽉 채우고 비율대로 높이를 지정한다.
				try {
					// A height of -2 is LayoutParams.WRAP_CONTENT, so the height follows the
					// image's aspect ratio within the full width.
					img.getLayoutParams().height = -2;
					img.setZoom(1.0f);
				} catch (Exception ignore) {
				}
			} // end if

			int nWidth = webtoon.getWidth();
			int nHeight = webtoon.getHeight();

			boolean bUseWebKit = false;
			// The drawable route is chosen only for a pager page whose resolved path passes both
			// the name test and the image check.
			if (FileType.isFb2Name(strLocalPath)) {
				if (ImageCheck.isValidImage(activity, strLocalPath)) {
					bUseWebKit = true;
				} // end if
			} // end if
			if (!bPreload) bUseWebKit = false;
			
			RequestOptions requestBuilder =
					ImageLoader.createRequestOptions(bUseWebKit)
							.override(300)
							.override(1920);
			
			QualityLevel clrType = getColorFilter();
			// For pager pages splitText builds the transformation list from the view size, the
			// filter (forced to NONE on the drawable route) and the auto-crop mode.
			List oTransforms = bPreload ?
					TEzViewText.splitText(activity, strLocalPath, nWidth, nHeight,
							bUseWebKit ? QualityLevel.NONE : clrType, MyApp.config.getAutoCropMode())
					: new ArrayList();
			// Glide's MultiTransformation rejects an empty collection, so transformations are
			// applied only when there are some.
			if (!oTransforms.isEmpty()) {
				requestBuilder = requestBuilder
						.transform(new MultiTransformation(oTransforms));
			} // end if
			
			// The drawable route keeps GIF and WebP animation, which showDrawable starts. The
			// other route decodes a plain bitmap with animation turned off.
			if (bUseWebKit) {
				ImageLoader.loadDrawableIntoView(
						activity,
						img,
								strLocalPath, 2131231137 /*default*/
						)
						.apply(requestBuilder)
						.into(new CustomTarget() {

							public void onResourceReady(final Object obj, final Transition transition) {
								try {
									final Drawable drawable = (Drawable) obj;
									// The view may have been rebound to another entry while this
									// load ran; the result is then dropped.
									if (!strFilePath.equals(img.pagePath)) return;

									loadDrawable(img, drawable, bPreload);
									showDrawable(img, drawable);
								} catch (Exception e) {
								}
							}

							public void onLoadFailed(Drawable placeholder) {
								super.onLoadFailed(placeholder);
							}

							// Left empty, so the view keeps its current image when Glide clears
							// this target.
							public void onLoadCleared(Drawable errorDrawable) {
							}
						});
			} else {
				ImageLoader.loadStringIntoViewSized(
						activity,
						img,
								strLocalPath, 2131231137 /*default*/
							)
							.apply(requestBuilder)
							.dontAnimate()
							.into(new CustomTarget() {
								public void onResourceReady(final Object obj, final Transition transition) {
									try {
										final Bitmap bitmap = (Bitmap)obj;
										if (!strFilePath.equals(img.pagePath)) return;
										loadBitmap(img, bitmap, bPreload);
										showBitmap(img, bitmap);
									} catch (Exception e) {
									} // end try
								} // end onResourceReady (obj, transition)

								public void onLoadFailed(Drawable placeholder) {
									super.onLoadFailed(placeholder);
								} // end onLoadFailed (placeholder)
								public void onLoadCleared(Drawable errorDrawable) {
								} // end onLoadCleared (errorDrawable)
							});
			}

		} catch (Exception e) {
		} // end try
	} // end loadPage (img, strFilePath)
	
	public void showBitmap(TEzViewSimpleImage img, Bitmap bitmap) {
		try {
			img.setImageBitmap(bitmap);
		} catch (Exception e) {
		} // end try
	} // end showBitmap (img, bitmap)

	/**
	 * Finds a still bitmap by trying, in order, the first frame of a GIF, the first frame of a
	 * WebP, a bitmap conversion and the bitmap of a BitmapDrawable. Example: a 1-frame GIF has
	 * frame count 1 and is shown as a bitmap, while a 12-frame GIF is started and set as a
	 * drawable. A drawable for which every step gives null is also set as a drawable.
	 */
	public void showDrawable(TEzViewSimpleImage img, Drawable d) {
		Bitmap bitmap = null;
		int intCnt = 0;

		try {
			if (d instanceof GifDrawable) {
				bitmap = ((GifDrawable) d).getFirstFrame();
				intCnt = ((GifDrawable)d).getFrameCount();
			}
		} catch (Exception ignore) {
		}

		try {
			if (bitmap == null) {
				if (d instanceof WebpDrawable) {
					bitmap = ((WebpDrawable) d).getFirstFrame();
					intCnt = ((WebpDrawable)d).getFrameCount();
				}
			}
		} catch (Exception ignore) {
		}

		try {
			if (bitmap == null) {
				// After a successful conversion the bitmap is rebuilt on a black background; if
				// that gives null, the BitmapDrawable step below still runs.
				bitmap = ThumbnailUtil.drawableToBitmap(d);
				if (bitmap != null)
					bitmap = ThumbnailUtil.getBitmapFromDrawable(getActivity(), d, Color.BLACK);
			}
		} catch (Exception ignore) {
		}

		try {
			if (bitmap == null) {
				if (d instanceof BitmapDrawable)
					bitmap = ((BitmapDrawable)d).getBitmap();
			}
		} catch (Exception ignore) {
		}

		if ((bitmap != null)&&(intCnt <= 1)) {
			try {
				showBitmap(img, bitmap);
			} catch (Exception ex) {
			} // end try
		} else {
			try {
				if (d instanceof Animatable)
					((Animatable)d).start();
			} catch (Exception ignore) {
			}

			try {
				img.setImageDrawable(d);
			} catch (Exception ex) {
			} // end try
		} // end if
	} // end showDrawable

	// 파일 저장
	public void saveImages (Context context, String strFolder, boolean bAll, boolean bMove, boolean bToGallery) {
		try {
			if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) return;
			BookEntry oPageKey = BookEntry.parse(strFolder);
			if (oPageKey == null) return;
			if (!bAll) {
				// Without bAll only the current original path is copied into the photo folder.
				if (SafFileUtils.copyFileOptional(context, FileOps.buildPhotoPath(context, true), mstrOrgPath, true)) {
					MessageDispatcher.showLevelText(context.getApplicationContext(), LogLevel.SYSTEM,
							MyApp.config.getString(context, 2131821669));
				} // end if
			} else {
				int nSaveCount = 0;

				for (int i = 0, nCount = mListUrls.size(); i<nCount; i++) {
					// 원본 파일에서 복사
					String strLocalPath = getPathAt(i);
					strLocalPath = resolveKey(strLocalPath);
					// Prefix is recomputed on each iteration, so entries copied across a second
					// boundary get different prefixes.
					String strPrefix = ViewUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + "_";
					int intSeq = i + 1;
					if (!SafFileUtils.copyFileOptional(context, FileOps.buildPhotoFileName(context, strPrefix, intSeq), strLocalPath, true)) continue;
					nSaveCount += 1;
				} // end for

				if (nSaveCount > 0) {
					MessageDispatcher.showLevelText(context.getApplicationContext(), LogLevel.SYSTEM,
							MyApp.config.getString(context, 2131821669));
				} // end if
			} // end if
		} catch (Exception e) {
			;
		} // end try
	} // end saveImages (context, strFolder, bAll, bMove, bToGallery)

	/**
	 * Out-of-range indexes give "" instead of throwing, and resolveKey also maps "" to "".
	 */
	public String getPathAt(int nIndex) {
		if (nIndex < 0) return "";
		if (nIndex >= mListUrls.size()) return "";
		return (String) mListUrls.get(nIndex);
	} // end getPathAt (nIndex)

	// 초기화
	public void initialize(AppCompatActivity activity) {
		try {
			getBuilder().autoClose = false;

			if (topBar != null) {
				// 빈곳 클릭하면 하단 패널 숨김
				topBar.setOnClickListener(v -> onRootClick2 (activity, v));
			} // end if

			// 켄트롤 영역 처리
			setupButtons(activity);

			// 중간 이미지 셋팅
			setupWebtoonView(activity);

			show();
			rebuild();

			// 라이프사이클에 등록
			addLifecycle(new EasyDialog.DialogCallback() {
				@Override
				public void onDismiss() {
					super.onDismiss();
					// Effect settings are saved before the owner is told the dialog closed.
					persistSettings (activity); // 마지막 설정값 저장
					if (mCallback != null) {
					    mCallback.onClose();
					} // end if
				}

				@Override
				public void onShow() {
					try {
					    // Records whether the dialog is outside full-screen mode.
					    mbVisible = !ViewUtils.isFullScreen (activity) ;
						Window window = getDialogInstance().getWindow();
						if (window != null) {
							Rect rect = new Rect();
							window.getDecorView().getWindowVisibleDisplayFrame(rect);
							// Example: a visible frame 2000 px tall gives a minimum height of 1000
							// and a layout height of 2000.
							int minHeight = (int)( (float) rect.height() * 0.5f );
							getContentView().setMinimumHeight(minHeight);
							getContentView().getLayoutParams().height = rect.height();
						} // end if
					} catch (Exception e) {
					} // end try

					if (mCallback != null) mCallback.onDismissed();
					// Bottom panel opens by itself only when no start key was given.
					if (mStrKey == null) showBottomPanel ();
					else if (mStrKey.isEmpty()) showBottomPanel ();

					// 마지막위치로 이동
					mnLastPosition = mnStartPageNo;
					// Jumps to the start page again, without animation, now that the dialog is on
					// screen.
					viewPager2.setCurrentItem(mnLastPosition, false); // 페이지 이동
				} // end onShow ()
			}) ; // end addLifecycle
		} catch (Exception e) {
		} // end try
	} // end initialize

	// 하단에 미리보기와 설명이 포함된 패널 표시
	private void showBottomPanel() {
		try {
			if (mListUrls.isEmpty()) {
				hideBottomPanel();
				return;
			} // end if
			// 하단 패널 표시
			ViewUtils.showView(bottomPanel);
		} catch (Exception e) {
			hideBottomPanel();
		} // end try
	} // end showBottomPanel 

	private void hideBottomPanel() {
		ViewUtils.hideView(bottomPanel);
	} // end hideBottomPanel

	/**
	 * On confirm the flags are passed as b to bAll, l to bMove and w to bToGallery, and the
	 * current resolved path is passed as the folder that saveImages must parse.
	 */
	private void showOptionsDialog (AppCompatActivity activity) {
		try {
			OptionsDialog2 dlg = new OptionsDialog2(getActivity(), new OptionsDialog2.Callback() {

				@Override
				public void onCancelled(OptionsDialog2 dialog) {
				}

				@Override
				public void onConfirmed(OptionsDialog2 dialog, boolean b, boolean w, boolean l) {
					try {
						saveImages (activity, mstrOrgPath, b, l, w);
					} catch (Exception e) {
					}
				}
			});
			dlg.showDialog();
		}
		catch (Exception e) {;} //end try
	} // end showOptionsDialog

	/**
	 * The feature check runs when the menu opens and again on each selection. A selection sets the
	 * filter from the chosen index, updates the header label and icon tint, then rebinds every
	 * pager page so loadPage rebuilds the transformations with the new filter. A failure in the
	 * label or icon step does not stop the rebind.
	 */
	private void showColorFilterMenu(AppCompatActivity activity) {
		try {
			if (!FeatureAccessChecker.requireStandardOrPro(activity)) return;
			final View headerView = getContentView().findViewById(R.id.xPopUpHeader);
			final ImageButton btnColor = (ImageButton) getContentView().findViewById(R.id.btn_color);
			if (btnColor == null) return;
			ButtonLayoutHelper.showSelectDialog(
					btnColor,
				R.array.k_img_fltr,
				getColorFilter().getValue(),
				new ViewUtils.SelectionCallback() { @Override public boolean onSelected(int idx) {
					try {
						if (!FeatureAccessChecker.requireStandardOrPro(activity)) return false;
						QualityLevel clr = QualityLevel.fromIndex(idx);
						try {
							setColorFilter(clr);
							String strColor = ViewUtils.getStringList(activity, R.array.k_img_fltr).get(getColorFilter().getValue());
							ViewUtils.updateSelectionLabel(activity, headerView, R.array.k_img_fltr, strColor);
							updateFilterIcon(btnColor);
						} catch (Exception ignore) {
							
						}
						pagerAdapter.refreshPages();
						return true;
					} catch (Exception e) {
						return false;
					}
				}});
		} catch (Exception e) {
		} // end try
	} // end showColorFilterMenu(activity)

	/**
	 * Created once on first use and then reused; it is bound to the shared menu listener and the
	 * builder's cancelable flag.
	 */
	private ToggleSettingsPanel getActionMenu(AppCompatActivity activity) {
		if (mToggle == null) mToggle = new ToggleSettingsPanel(
				activity,
			getBuilder().cancelable,
			(ViewGroup) getContentView().findViewById(R.id.localAction), 
			getMenuListener(activity));
		return (ToggleSettingsPanel) mToggle;
	} // end getActionMenu()
	/**
	 * Null and empty paths return "" without calling the callback; otherwise the callback's
	 * mapping is used if there is a callback.
	 */
	private String resolveKey(String strPath) {
		if (strPath == null) return "";
		if (strPath.isEmpty()) return "";
		return mCallback != null ? mCallback.resolvePath(strPath) : strPath;
	} // end resolveKey (strPath)

	private void showShareDialog(AppCompatActivity activity){
		try {
		    // Makes sure the action panel exists before the share dialog, which uses the same
		    // listener, is shown.
		    getActionMenu(activity);
            ShareDialog dlg = new ShareDialog(activity, false, getMenuListener(activity));
            dlg.showDialog();
		}
		catch (Exception e) {;} //end try
	} // end showShareDialog

	/**
	 * Built once and cached, so it keeps the activity from the first call. Every handled change
	 * only rebinds all pager pages so they reload with the current settings.
	 */
	private ToggleSettingsPanel.ToggleListener getMenuListener (AppCompatActivity activity) {
		if (mToggleListener == null) mToggleListener = new ToggleSettingsPanel.ToggleListener() 
		{
		    @Override public AppCompatActivity getActivity() { return activity; }

		    @Override public void onQualityChanged(QualityLevel quality) {
				pagerAdapter.refreshPages();
		    } // end onQualityChanged

		    @Override public void onOption1Changed(boolean checked) {
				pagerAdapter.refreshPages();
		    } // end onOption1Changed (checked)

			@Override public void onOption2Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption2Changed (checked)

			@Override public void onOption3Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption3Changed (checked)

			@Override public void onOption4Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption4Changed (checked)

			@Override public void onOption5Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption5Changed (checked)

			@Override public void onOption6Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption6Changed (checked)

			@Override public void onOption7Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption7Changed (checked)

			@Override public void onOption8Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption8Changed (checked)

			@Override public void onOption9Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption9Changed (checked)

			@Override public void onOption10Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption10Changed (checked)

			@Override public void onOption11Changed(boolean checked) {
				pagerAdapter.refreshPages();
			} // end onOption11Changed (checked)

			@Override public void onOption13Changed(boolean checked) { pagerAdapter.refreshPages(); }
			@Override public void onOption14Changed(boolean checked) { pagerAdapter.refreshPages(); }
			@Override public void onOption15Changed(boolean checked) { pagerAdapter.refreshPages(); }
		}; // end new ToggleSettingsPanel.ToggleListener ()
		return mToggleListener;
	} // end getMenuListener (activity)

    /**
     * Copies each effect flag from the view controller into config and then saves, with any
     * failure swallowed.
     */
    private void persistSettings (AppCompatActivity activity) {
        try {
			MyApp.config.setEffectBlur(mViewController.blur);
			MyApp.config.setEffectBlurMore(mViewController.blurMore);
			MyApp.config.setEffectBold(mViewController.bold);
			MyApp.config.setEffectBoldMore(mViewController.boldMore);
			MyApp.config.setContrast(mViewController.contrast);
			MyApp.config.setDarkEffect(mViewController.dark);
			MyApp.config.setDarkMore(mViewController.darkMore);
			MyApp.config.setGammaEffect(mViewController.gamma);
			MyApp.config.setGrayEffect(mViewController.gray);
			MyApp.config.setInvertEffect(mViewController.invert);
			MyApp.config.setSepiaEffect(mViewController.sepia);
			MyApp.config.setSharpEffect(mViewController.sharp);
			MyApp.config.setTextArtEffect(mViewController.textArt);
			MyApp.config.setTextArtLow(mViewController.textArtLow);
			MyApp.config.setTextArtMore(mViewController.textArtMore);
			MyApp.config.setToonEffect(mViewController.toon);
	        MyApp.config.save (activity);
        }
        catch (Exception e) {;} //end try
    } // end persistSettings ()

    /**
     * Example with 5 entries: position 0 reads "1/5" normally and "5/5" when reversed, and
     * position 4 reversed reads "1/5", so reversed lists are numbered in their original order.
     */
    private void updatePageLabel(int position) {
        try {
            int total = mListUrls.size();
            int current = mbReversed ? total - position : position + 1;
            String strPageLabel = current + "/" + total;
			ViewUtils.setText(xv_text_page, strPageLabel);
        } catch (Exception e) {
        } // end try
    } // end updatePageLabel

    private void updateFilterIcon(ImageView btnColor) {
        if (btnColor == null) return;
        try {
        	// Tinted only when a filter other than NONE is selected.
        	updateIconTint (btnColor, getColorFilter() != QualityLevel.NONE);
        }
        catch (Exception e) {
        }
    } // end updateFilterIcon

	private void updateIconTint(ImageView iconView, boolean bTinted) {
        if (iconView == null) return;
		try {
			int nNormalTint = Color.parseColor("#25000000");
			int nTintColor = bTinted ? Color.CYAN : nNormalTint;
			ViewUtils.setTint(iconView, nTintColor);
			// Alpha is 0.6 whether or not the icon is tinted.
			ViewUtils.setAlpha(iconView, 0.6f);
		} catch (Exception e) {
		} // end try
	} // end updateIconTint

    /**
     * Each button is optional and wired only if found. Clicks on the overlay hide the bottom
     * panel, and in a light theme the overlay's buttons are tinted.
     */
    private void setupButtons (AppCompatActivity activity) {
        try {
            if (overlay != null) overlay.setOnClickListener(v -> onOverlayClick (activity, v));

			final ImageButton btnClose = (ImageButton) getContentView().findViewById(R.id.btn_close);
			if (btnClose != null) {
				ViewUtils.setTooltip(btnClose, 2131820742);
				btnClose.setOnClickListener(v -> onBackClick(v));
			} // end if

			final ImageButton btnSync = (ImageButton) getContentView().findViewById(R.id.btn_sync);
            if (btnSync != null) {
				ViewUtils.setTooltip(btnSync, 2131821453);
                btnSync.setOnClickListener(v -> onRefreshClick (activity, v));
            } // end if

            final ImageButton btnColor = (ImageButton) getContentView().findViewById(R.id.btn_color);
            if (btnColor != null) {
                btnColor.setOnClickListener(v -> onColorClick(activity, v));
            } // end if
			ViewUtils.setTooltip (btnColor, 2131821936);
			updateFilterIcon (btnColor);

			final ImageButton btnShare = (ImageButton) getContentView().findViewById(R.id.btn_share);
			if (btnShare != null) {
				ViewUtils.setTooltip(btnShare, 2131821938);
				btnShare.setOnClickListener(v -> onShareClick(activity, v));
			} // end if

			final ImageButton btnOpen = (ImageButton) getContentView().findViewById(R.id.btn_open);
			if (btnOpen != null) {
				ViewUtils.setTooltip(btnOpen, 2131822374);
				btnOpen.setOnClickListener(v -> onOpenClick(activity, v));
			} // end if

			final ImageButton btnInfo = (ImageButton) getContentView().findViewById(R.id.btn_info);
			if (btnInfo != null) {
				ViewUtils.setTooltip(btnInfo, 2131822356);
				btnInfo.setOnClickListener(v -> onInfoClick(activity, v));
			} // end if

			if (MyApp.config.isLightTheme(activity)) ThemeHelper.tintImageButtons(activity, overlay);
        } catch (Exception e) {
        } // end try
    } // end setupButtons 

    /**
     * The strip is horizontal, ignores user touch and cannot zoom, so it moves only when
     * onPageSelected scrolls it. Without the full version the pager cannot be swiped and the
     * bottom panel is disabled. An early return when a view is missing leaves the pager and its
     * adapter null.
     */
    private void setupWebtoonView (AppCompatActivity activity) {
        try {
			if (bottomPanel != null) {
				if (MyApp.config.isLightTheme(activity))
					bottomPanel.setBackgroundColor(Color.parseColor("#EFEFEF"));

				if (!MyApp.config.isFullVersion()) {
					bottomPanel.setEnabled(false);
				} // end if
			} // end if

            listView = (WebtoonRecyclerView) getContentView().findViewById(R.id.inline_list);
            if (listView == null) return;
            adapter = new WebtoonAdapter();
            listView.setAdapter(adapter);
            setupLayoutManager(listView, LinearLayoutManager.HORIZONTAL);
            listView.setDisableUserTouch (true);
            listView.setZoomEnabled(false);

            viewPager2 = (ViewPager2) getContentView().findViewById(R.id.viewPager);
            if (viewPager2 == null) return;
			pagerAdapter = new PagerAdapter();

			// 오프스크린 페이지 개수 제한
			viewPager2 .setOffscreenPageLimit(1);

			if (!MyApp.config.isFullVersion()) {
				if (bottomPanel != null) bottomPanel.setEnabled(false);
				viewPager2.setUserInputEnabled(false);
			} // end if

            // 어댑터 연결 & 방향 (Vertical = 세로 스크롤, Horizontal = 가로 넘김)
            viewPager2.setAdapter(pagerAdapter);
            viewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

            ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // 페이지 번호 갱신
                    updatePageLabel( position );
                    mstrPath = getPathAt( position );
                    mstrOrgPath = resolveKey( mstrPath );

					// A strip tap sets mbZoomLocked before moving the pager, so the strip is not
					// scrolled for that change. The flag is then cleared so the next swipe scrolls
					// the strip again.
					if (!mbZoomLocked) {
						try {
							LinearLayoutManager oLayout = (LinearLayoutManager) listView.getLayoutManager();
							if (oLayout != null) {
								oLayout.scrollToPosition(position); // change focus
							} // end if
						} catch (Exception e) {}
					} // end if
					mbZoomLocked = false;
                } // end onPageSelected (position)
            };

            viewPager2.registerOnPageChangeCallback(pageChangeCallback);

			viewPager2.setCurrentItem(mnStartPageNo, false);
        } catch (Exception e) {
        } // end try
    } // end setupWebtoonView

    /**
     * Works on the listView field. An existing LinearLayoutManager is reused with its orientation
     * updated; otherwise a new wrapper manager is created.
     */
    private void setupLayoutManager (ViewGroup oView, int nOrientation) {
        try {
            LinearLayoutManager oLayout = null;

                RecyclerView oRecyclerView = (RecyclerView) listView; 
                oLayout = (LinearLayoutManager) oRecyclerView.getLayoutManager();
                if (oLayout == null) oLayout = new Wrapper_LinearLayoutManager(oRecyclerView.getContext(), nOrientation, false);
                oLayout . setOrientation ( nOrientation );
                oRecyclerView.setLayoutManager(oLayout);
        }
        catch (Exception e) {
        } //end try
    } // end setupLayoutManager (oView, nOrientation)

	// ----------------------------------------------------------------
    // views
    // ----------------------------------------------------------------

    private void setupZoomableImage(AppCompatActivity activity, TEzViewSimpleImage image) {
        if (image == null) return;
        try {
            // 조금더 확대할 수 있게함
            image.setMinZoom(1f);
            image.setMaxZoom(5f);

			image.setOnListener(new ActionListener() {

				public void  onTouchEnd() {
				}

				@Override
				public boolean onPageNext(boolean bSkip) {
					return navigateRelative(true);
				}

				@Override
				public boolean onPagePrev(boolean bSkip) {
					return navigateRelative (false);
				}

				public boolean onTap() {
					refreshPanel(activity);
					return true;
				} // end onTap ()
			}); // end setOnListener

			BaseView.TouchListener  listener = new BaseView.TouchListener() {
				@Override
				public void onZoomStarted(float zoom) {
					super.onZoomStarted(zoom);
				}

				@Override
				public void onZoomChanged(float zoom) {
					super.onZoomChanged(zoom);

					boolean bAllow = zoom <= 1.0f;
					viewPager2.setUserInputEnabled(bAllow);
				} // end onZoomChanged (zoom)
			}; // end new TouchListener
			image.setOnTouchImageViewListener(listener);
        } catch (Exception e) {
        } // end try
    } // end setupZoomableImage

    /**
     * Toggles the bottom panel, keeping it hidden when the list is empty or on any failure.
     */
    private void refreshPanel(AppCompatActivity activity) {
        try {
            if (ViewUtils.isViewVisible(bottomPanel)) {
				hideBottomPanel(); // 하단 패널 숨기기
            } else if (mListUrls.isEmpty()) {
				hideBottomPanel();
            } else {
				showBottomPanel(); // 하단 패널 보이기
            } // end if
        } catch (Exception e) {
			hideBottomPanel(); // (안전을 위해 에러 시 숨김)
        } // end try
    } // end refreshPanel (activity)

    /**
     * Moves one page without animation and returns whether it moved. Without the full version it
     * turns off input and returns false. Example with 4 pages: at index 3 a forward move fails (3
     * < 3 is false), and at index 0 a backward move fails.
     */
    private boolean navigateRelative(boolean positive) {
        try {
			if (!MyApp.config.isFullVersion()) {
				bottomPanel.setEnabled(false);
				viewPager2.setUserInputEnabled(false);
				return false;
			} // end if

            int pos = viewPager2.getCurrentItem();
			mnLastPosition = pos;

            if (!positive) {
				if (pos > 0) {
					viewPager2.setCurrentItem(pos - 1, false);
					return true;
				} // end if
            } else {
				if (pos < pagerAdapter.getItemCount() - 1) {
					viewPager2.setCurrentItem(mnLastPosition + 1, false);
					return true;
				} // end if
            } // if
        }
        catch (Exception e) {}
        return false;
    } // end navigateRelative
	

	// ----------------------------------------------------------------
    // actions
    // ----------------------------------------------------------------

	 private void onOverlayClick(AppCompatActivity activity, View v) {
		 onHideClick(activity);
    }

    private void onBackClick(View v) {
        try { handleClose();
		} catch (Exception e) {
		} // end try
    } // end onBackClick (v)

    private void onRefreshClick(AppCompatActivity activity, View v) {
        refreshPanel(activity);
    } // end onRefreshClick (activity, v)

    private void onColorClick(AppCompatActivity activity, View v) {
        showColorFilterMenu(activity);
    } // end onColorClick

    private void onShareClick (AppCompatActivity activity, View v) {
		showShareDialog(activity);
    } // end onShareClick

    private void onOpenClick(AppCompatActivity activity, View v) {
        openFile (activity, mstrOrgPath);
    } // end onOpenClick (v)

    private void onInfoClick(AppCompatActivity activity, View v) {
        showOptionsDialog(activity);
    } // end onInfoClick (v)

	private void onRootClick2(AppCompatActivity activity, View v) {
		onHideClick(activity);
	} // end onRootClick2 (activity, v)

	private void onHideClick(AppCompatActivity activity) {
		hideBottomPanel();
	} // end onHideClick (activity)

	/**
	 * Thumbnail strip. Each item loads its entry without transformations, and a tap on an item
	 * moves the pager to that index.
	 */
	public class WebtoonAdapter extends RecyclerView.Adapter<WebtoonAdapter.ImageHolder> {

		@NonNull
		@Override
		public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.view_photo_item, parent, false);
			return new ImageHolder(view);
		} // end onCreateViewHolder (parent, viewType)

		@Override
		public void onBindViewHolder(@NonNull WebtoonAdapter.ImageHolder holder, int position) {
            bindPage(holder, position);
        } // end onBindViewHolder

        public void bindPage (@NonNull WebtoonAdapter.ImageHolder holder, int position) {
            try {
                // Uses the holder's current binding position instead of the position argument and
                // skips positions outside the list.
                int pos = holder.getBindingAdapterPosition();
                if (pos < 0) return;
                if (pos >= mListUrls.size()) return;
				String strTarget = getPathAt(pos);
				GestureDetector.OnDoubleTapListener listener = new GestureDetector.OnDoubleTapListener() {

					public boolean onSingleTapConfirmed(MotionEvent event) {
						try {
							// If the feature check fails, pager swiping is also turned off and the
							// tap is not consumed.
							if (!FeatureAccessChecker.requireStandardOrPro(getActivity())) {
								viewPager2.setUserInputEnabled(false);
								return false;
							}

							mbZoomLocked = true;
							viewPager2.setUserInputEnabled(true);
							viewPager2.setCurrentItem(pos, false);
							return true;
						} catch (Exception e) {
							return false;
						}
					} // end onSingleTapConfirmed (event)

					public boolean onDoubleTap(MotionEvent event) {
						return false;
					}

					// GestureDetector reports each event of the second tap here. When the callback
					// agrees, the dialog closes; otherwise the double tap acts like a single tap.
					public boolean onDoubleTapEvent(MotionEvent event) {
						try {
							if (mCallback != null) {
								if (mCallback.shouldCloseOnDoubleTap(strTarget)) {
									handleClose();
									return true;
								} // end if
							} // end if
							return onSingleTapConfirmed(event);
						} catch (Exception e) {
							return false;
						} // end try
					} // end onDoubleTapEvent (event)
				}; // end new GestureDetector.OnDoubleTapListener

				holder.getImageView()
					.setOnDoubleTapListener(listener);

                ImageViewerDialog.this.loadPage( getActivity(), holder.getImageView(), strTarget, false );

            }
            catch (Exception e) {
            } //end try
        } // end bindPage

		@Override
		public int getItemCount() {
			return mListUrls.size();
		}

		public class ImageHolder extends RecyclerView.ViewHolder
		{
			private final TEzViewSimpleImage imageView;

			@SuppressLint("ClickableViewAccessibility")
			public ImageHolder(@NonNull View view) {
				super(view);
				imageView = view.findViewById(R.id.item_photo);
			} // end ImageHolder (view)

			public TEzViewSimpleImage getImageView() { return imageView; }
		} // end Holder
        
    } // end WebtoonAdapter

	/**
	 * Pager pages. Each binds its holder's entry with transformations through bindImage.
	 */
	public class PagerAdapter extends RecyclerView.Adapter<PagerHolder> {

		PagerAdapter() {
		}

		@NonNull
		@Override
		public PagerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.view_photo_pager_item, parent, false);
			return new PagerHolder(view);
		} // end onCreateViewHolder (parent, viewType)

		@Override
		public void onBindViewHolder(@NonNull PagerHolder holder, int position) {
            bindPage(holder, position);
        } // end onBindViewHolder

        public void bindPage (@NonNull PagerHolder oHolder, int pos) {
            try {
                if (oHolder instanceof PagerHolder) {
                    oHolder.bindImage ( oHolder.getBindingAdapterPosition() );

                } // end if
            }
            catch (Exception e) {
            } //end try
        } // end bindPage

        /**
         * Notifies each index separately so every page is rebound and reloaded with the current
         * filter and options.
         */
        public void refreshPages () {
            try {
                for (int i = 0, nCount = getItemCount(); i<nCount; i++) {
                    notifyItemChanged (i);
                } //end i
            }
            catch (Exception e) {
            } //end try
        } // end refreshPages

		@Override
		public int getItemCount() {
			return mListUrls.size();
		}
	} // end PagerAdapter

	/**
	 * Zoom and navigation listeners are installed once when the holder is created, not on each
	 * bind.
	 */
	public class PagerHolder extends RecyclerView.ViewHolder {
		private final TEzViewSimpleImage imageView;

		PagerHolder(@NonNull View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.item_photo);
			setupZoomableImage(getActivity(), imageView);
		} // end PagerHolder (itemView)

		public TEzViewSimpleImage getImageView() { return imageView; }

		public void bindImage(int pos) {
		    // Path comes from the holder's current binding position.
		    String strTarget = getPathAt ( getBindingAdapterPosition() );
			TEzViewSimpleImage img = getImageView();
			if (img != null) {
				loadPage(getActivity(), img, strTarget, true);
				// Resets zoom so a recycled holder does not keep the previous page's zoom level.
				if (img.isZoomed()) img.setZoom(1f);
			} // end if
		} // end bindImage
	} // end PagerHolder

	/**
	 * Set by a strip tap just before it moves the pager, and cleared by the next onPageSelected.
	 */
	private boolean mbZoomLocked = false;
} // end ImageViewerDialog
