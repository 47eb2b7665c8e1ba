/*
 * Serves as the base for task dialogs on BaseDialog with a dark default theme and a fixed second
 * resource id. Once setupWindow or applyShowListener has installed the show listener, each show
 * adjusts the decor view, sets the dim amount to zero while keeping FLAG_DIM_BEHIND, notifies
 * listener.onShown and then updates the decor view.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;

public abstract class TaskBaseDialog extends BaseDialog {
	/**
	 * Static and shared; each constructor sets it to 10.
	 */
	public static int defaultPadding = 0;
	
	private final static ThemeStyle THEME = ThemeStyle.DARK;

	public TaskBaseDialog(AppCompatActivity activity, int resId, boolean useClose) {
		// Delegates with the DARK theme and passes true for useClose whatever the caller supplied.
		this(activity, THEME, resId, true);
	}
	
    private void onWindowShown(DialogInterface dialog1) {
		try {
			Window dialogWindow = dialog.getWindow();

	        adjustDecorView();
	        //
	        try {
		        WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
	            // A dim amount of zero with FLAG_DIM_BEHIND set leaves the content behind the
	            // dialog undarkened.
	            attrs.dimAmount = 0f;
	            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        } catch (Exception ex) {
			}
	        // The listener is notified between the two decor-view steps, after the dim settings
	        // are applied.
	        if (listener != null) listener.onShown();
	        //
	        updateDecorView();
		} catch (Exception ex) {
			return ;
		}
    }

	public void applyShowListener(AppCompatActivity activity, String color) {
		try {
			dialog.setOnShowListener(dialog1 -> onWindowShown(dialog1));
		} catch (Exception ex) {}
	}
	
	public void setupWindow(AppCompatActivity activity) {
		applyShowListener(activity, "#F91A1A1A");
	}

	public TaskBaseDialog(AppCompatActivity activity, ThemeStyle theme, int resId, boolean useClose) {
		super(activity, resId, 2131297337, theme, true, true);
		//
		defaultPadding = 10;
	}
	

	//
	public static abstract class Action {
		public abstract void run();
	}

}
