/*
 * Serves as the base for dialogs on BaseDialog2 with a dark default theme. refresh and
 * refreshWithColor show the dialog and then rebuild it. Both constructors set the shared static
 * minHeight to 10.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeStyle;

public abstract class ThemedDialog extends BaseDialog2 {
	public static int minHeight = 0;
	
	private final static ThemeStyle THEME = ThemeStyle.DARK;

	public ThemedDialog(AppCompatActivity activity, int resId, boolean showCloseButton) {
		this(activity, THEME, resId, true);
	}

	public void refreshWithColor(AppCompatActivity activity, String color) {
		try {
			// show runs before rebuild; any failure in either is swallowed.
			show();
			rebuild();
		} catch (Exception ex) {
			return ;
		}
	}

	public void refresh(AppCompatActivity activity) {
		refreshWithColor(activity, "#F91A1A1A");
	}

	public ThemedDialog(AppCompatActivity activity, ThemeStyle theme, int resId, boolean showButtons) {
		super(activity, resId, 2131297337, theme, true, true);
		//
		minHeight = 10;
	}
	

}
