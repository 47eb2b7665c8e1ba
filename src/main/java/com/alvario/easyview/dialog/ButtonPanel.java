/*
 * Builds a bottom button panel on a MenuCallbacks base. Each constructor fixes isTextFile,
 * switches viewType to IMAGE for a PDF filename, sets defaultSize and then calls initDialog. The
 * initDialogWithColor override looks up the layout's views and shows or hides the bottom layout
 * according to isTextFile. It also wires each option view to a private handler that forwards the
 * click to one method of the MenuCallbackAdapter listener; the copy and edit handlers then close
 * the panel through handleClose, and the others leave it open. When the light-dialog setting is
 * on, a second pass turns the top bar's children black and swaps backgrounds.
 */
package com.alvario.easyview.dialog;

import app.catalog.FileType;
import app.reader.options.ViewMode;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

public class ButtonPanel extends MenuCallbacks {
	/**
	 * Static, so it is shared by every panel; each constructor writes 10 into it.
	 */
	public static int defaultSize;
	
	public ViewGroup topBar = null;
	public ViewGroup bottomBar = null;
	public ViewGroup bodyGroup = null;
	public View rotateButton = null;
	public ImageView zoomInView = null;
	public ImageView zoomOutView = null;
	public View shareButton = null;
	public View saveButton = null;
	public ImageView thumbnailView = null;
	public View printButton = null;
	//
	private ViewMode viewType = ViewMode.TEXT;
	/**
	 * Decides whether the bottom layout is visible and which title string resource is shown.
	 */
	private final boolean isTextFile;

	/**
	 * Treats the content as readable text unconditionally, so this panel always shows the bottom
	 * layout.
	 */
	public ButtonPanel(AppCompatActivity activity, MenuCallbacks.MenuCallbackAdapter listener) {
		super(activity, R.layout.imageview_bottom_buttons, listener);
		isTextFile = true;
	        defaultSize = 10;
		initDialog(activity);
	}
	
	/**
	 * isTextFile comes from FileType.isReadableFile; viewType stays TEXT unless
	 * FileType.typeOfViewable reports PDF.
	 */
	public ButtonPanel(AppCompatActivity activity, String filename, MenuCallbacks.MenuCallbackAdapter listener) {
		super(activity, R.layout.imageview_bottom_buttons, listener);
		//
		isTextFile = FileType.isReadableFile(filename);
		if (FileType.typeOfViewable(filename) == FileType.PDF) this.viewType = ViewMode.IMAGE;
	        defaultSize = 10;
		initDialog(activity);
	}
	
	@Override
	public void initDialogWithColor(AppCompatActivity activity, String color) {
		try {
			// The base setup runs first so that getContentView holds the inflated layout before
			// any lookup below.
			super.initDialogWithColor(activity, color);
			// ========================================
			ViewGroup  layout = (ViewGroup) getContentView().findViewById(R.id.imageviewBottomLayout);
			TextView   title  =       (TextView) getContentView().findViewById(R.id.bottomTitle2);
				if (isTextFile) {
					ViewUtils.showView(layout);
					ViewUtils.setTextResource(title, 2131821784);
				} else {
					ViewUtils.hideView(layout);
					ViewUtils.setTextResource(title, 2131821790);
				}
        	//
	        View.OnClickListener dismissOnClick = v -> dismissOnTap(v);
    		View.OnClickListener backClicked = this::onBackClicked;
    		View.OnClickListener copyClicked = this::onCopyClicked;
    		View.OnClickListener shareClicked = this::onShareClicked;
    		View.OnClickListener saveClicked = this::onSaveClicked;
    		View.OnClickListener editClicked = this::onEditClicked;
    		View.OnClickListener deleteClicked = this::onDeleteClicked;
    		View.OnClickListener printClicked = this::onPrintClicked;
    		View.OnClickListener renameClicked = this::onRenameClicked;
    		// Set top button listeners
            topBar      = (ViewGroup) getContentView().findViewById(R.id.bottomLayout);        	  if (topBar     != null) topBar     .setOnClickListener(backClicked);
    		// Colour int 0 is fully transparent, so the bar draws no background of its own.
    		ViewUtils.setBackgroundColor(topBar, 0);
            bottomBar   = (ViewGroup) getContentView().findViewById(R.id.bottomDummyView); 	      ViewUtils.setBackgroundColor(bottomBar, 0);
        	//
    		bodyGroup = (ViewGroup) getContentView().findViewById(R.id.backgroundButtonGroup);if (bodyGroup != null) bodyGroup.setOnClickListener(dismissOnClick);
    		// rotateButton holds the optionItemCopy view and runs onCopyClicked, so it notifies
    		// listener.onClick and then closes the panel.
    		rotateButton =          getContentView().findViewById(R.id.optionItemCopy);       if (rotateButton  != null) {rotateButton.setOnClickListener(copyClicked); ViewUtils.setTooltip(rotateButton, R.string.copyClipboard);}
        	zoomInView =   (ImageView) getContentView().findViewById(R.id.optionItemShare);      if (zoomInView    != null) { zoomInView.setOnClickListener(shareClicked); ViewUtils.setTooltip(zoomInView, R.string.zoomIn);}
            zoomOutView =  (ImageView) getContentView().findViewById(R.id.optionItemSave);       if (zoomOutView   != null) {zoomOutView.setOnClickListener(saveClicked); ViewUtils.setTooltip(zoomOutView, R.string.zoomOut);}
            saveButton =            getContentView().findViewById(R.id.optionItemPrint);      if (saveButton != null) {saveButton.setOnClickListener(printClicked); ViewUtils.setTooltip(saveButton, R.string.saveToMemory);}
            shareButton =           getContentView().findViewById(R.id.optionItemDelete);     if (shareButton   != null) {shareButton.setOnClickListener(deleteClicked); ViewUtils.setTooltip(shareButton, R.string.delete);}
            thumbnailView = (ImageView) getContentView().findViewById(R.id.optionItemEdit);       if (thumbnailView != null) {thumbnailView.setOnClickListener(editClicked); ViewUtils.setTooltip(thumbnailView, R.string.edit);}
            printButton =           getContentView().findViewById(R.id.optionItemRename);     if (printButton   != null) {printButton.setOnClickListener(renameClicked); ViewUtils.setTooltip(printButton, R.string.quick_more);}
		} catch (Exception ex) {
		}
		// ========================================
		try {
			// Runs after the wiring so that topBar, bottomBar, bodyGroup and rotateButton are
			// already resolved.
			if (MyApp.settings.isLightDialog(activity)) {
				List<View> left =  new ArrayList<>();
				// Every view collected from topBar gets black text, and the ImageViews among them
				// are also passed to dimImage.
				ViewUtils.collectChildViews(left, topBar);
				for (View view : left) {
					if (view instanceof ImageView) dimImage((ImageView) view, true);
					ViewUtils.setTextColor(view, Color.BLACK);
				}
				ViewUtils.setAlpha(topBar, 1);
				ViewUtils.setBackgroundColor(getContentView(), 0);
				ViewUtils.setBackgroundColor(topBar, 0);
				ViewUtils.setBackgroundColor(bottomBar, 0);
				ViewUtils.setBackgroundResource(bodyGroup, 2131230937);
				ViewUtils.setBackgroundResource(rotateButton, 2131230937);
			}
		} catch (Exception ex) {}
	}
	// ========================================
	private static void dismissOnTap(View v) {
	}

	/**
	 * Closes the panel; any failure in handleClose is swallowed.
	 */
	private void onBackClicked(View v) {
    	try {
    		handleClose();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Notifying and closing sit in separate try blocks, so a listener exception does not stop the
	 * close.
	 */
	private void onCopyClicked(View v) {
    	try {
    		if (listener != null) listener.onClick(v);
		} catch (Exception ex) {
		}
    	try {
    		handleClose();
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * The optionItemShare view (zoomInView) forwards to listener.onPressed and keeps the panel
	 * open.
	 */
	private void onShareClicked(View v) {
    	try {
    		if (listener != null) listener.onPressed(v);
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * The optionItemSave view (zoomOutView) forwards to listener.onScroll and keeps the panel
	 * open.
	 */
	private void onSaveClicked(View v) {
    	try {
    		if (listener != null) listener.onScroll(v);
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * The optionItemPrint view (saveButton) forwards to listener.onTouch and keeps the panel open.
	 */
	private void onPrintClicked(View v) {
    	try {
    		if (listener != null) listener.onTouch(v);
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * The optionItemDelete view (shareButton) forwards to listener.onLayout and keeps the panel
	 * open.
	 */
	private void onDeleteClicked(View v) {
    	try {
    		if (listener != null) listener.onLayout(v);
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * Same pattern as onCopyClicked: listener.onPreShow runs first, then the panel closes even if
	 * that call throws.
	 */
	private void onEditClicked(View v) {
    	try {
    		if (listener != null) listener.onPreShow(v);
		} catch (Exception ex) {}
    	try {
    		handleClose();
		} catch (Exception ex) {
			return ;
		}  
	}

	/**
	 * The optionItemRename view (printButton) forwards to listener.onDetach and keeps the panel
	 * open.
	 */
	private void onRenameClicked(View v) {
	    try {
	        if (listener != null) listener.onDetach(v);
		} catch (Exception ex) {
			return ;
		}
	}


	/**
	 * These getters return null until initDialogWithColor has found the matching views.
	 */
	public ImageView getZoomOutView() {
		return zoomOutView;
	}

	public ImageView getZoomInView() {
		return zoomInView;
	}

	public ImageView getThumbnailView() {
		return thumbnailView;
	}

 
}
