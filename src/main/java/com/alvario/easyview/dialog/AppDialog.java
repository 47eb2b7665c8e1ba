package com.alvario.easyview.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.download.ThreadUtils;
import app.viewer.ButtonLayoutHelper;
import app.remote.ViewUtils;

/**
 * Bottom sheet that inflates layoutId in onCreate only when a subclass has not already set
 * contentView.
 */
public class AppDialog extends BottomSheetDialog {
	/**
	 * Shared by every dialog. While false, each window gets a dim amount of 0 even though
	 * FLAG_DIM_BEHIND is added.
	 */
	public static boolean dimBackground = false;
	/** Set while a dialog opened from the settings screen is showing; cleared when it is dismissed. */
	public static boolean showing = false;
	/** Set by the settings screens before they open a dialog. */
	public static boolean fromSettings = false;
	/** Set by the text viewer before it opens a dialog. */
	public static boolean openedFromViewer = false;
	/** Set while the options screen has a dialog open. */
	public static boolean optionActive = false;
	/** The content view. */
	protected ViewGroup contentView = null;
	/** The layout id. */
	private int layoutId = 0;
	public boolean expanded = true;
	public AppDialog(Activity activity, int layoutId, int theme) {
		super(activity, theme);
		this.activity = activity;
		attachActivity(activity);
		this.layoutId = layoutId;
	}
	protected final Activity activity;
	public Activity getActivity() {
		return activity;
	}

	public void attachActivity(Activity activity) {
		// do nothing..
	}

	/**
	 * Sets the size of the dialog.
	 */
	private void applyWindowSize() {
		// A failed window lookup is ignored so that the height sizing below still runs.
		try {
			Window probableDialogWindow = getWindow();
			WindowManager.LayoutParams probableDialogWindowLayoutParams = probableDialogWindow.getAttributes();
			if (!dimBackground) {
				// Prevent background dim when dialog appears.
				probableDialogWindowLayoutParams.dimAmount = 0f;
				probableDialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		} catch(Exception e) {
			//
		}
		DisplayMetrics screen = ViewUtils.getDisplayMetrics(getActivity());
		if (screen != null) {
			// Half the screen height in landscape and 60% in portrait; a 2000 px tall portrait
			// screen gives 1200.
			int peekHeight = screen.heightPixels / 2;
			boolean isPotrait = ViewUtils.isPortrait(getActivity());
			if (isPotrait) {
				peekHeight = (int)(screen.heightPixels * 0.6F);
			}
			getBehavior().setPeekHeight(peekHeight);
			// contentView is always set before onCreate schedules this method.
			contentView.getLayoutParams().height = screen.heightPixels;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A subclass may have supplied contentView already; only a null one is inflated.
			if (contentView == null) {
				contentView = (ViewGroup)getLayoutInflater().inflate(layoutId, null, false);
			};
			setContentView(contentView);
			int peekHeightMax = getContext().getResources().getDimensionPixelSize(R.dimen.sliding_panel_maximum_height);
			if (peekHeightMax > 0) {
				getBehavior().setMaxHeight(peekHeightMax);
			}
			// Runs after setContentView, which gives contentView the layout params this method
			// resizes.
			ThreadUtils.runOnUi(getActivity(), this::applyWindowSize);
		} catch(Exception e) {
			//
		}
	}
	

	@Override
	public void show() {
		super.show();
		// Theming runs after super.show(), and its errors never escape show().
		try {
			Window probableDialogWindow = getWindow();
			int isDark = MyApp.settings.getThemeColor(getContext());
			ButtonLayoutHelper.applyWindowThemeSame(getContext(), probableDialogWindow, isDark,true);
		} catch(Exception e) {
			//
		}
	}

}
