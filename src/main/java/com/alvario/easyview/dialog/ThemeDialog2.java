/*
 * Shows a theme dialog with its own close button and a button that opens the manual, or shows a
 * warning message instead when AppUtils reports one. Colours are applied on every show through a
 * lifecycle callback. In fullscreen mode the views get white backgrounds and drawables chosen by
 * their id suffix; otherwise all text turns white except ids ending in _data.
 */
package com.alvario.easyview.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.viewer.ThemeHelper;
import app.viewer.AppUtils;
import app.theme.ThemeStyle;
import app.remote.ViewUtils;

public class ThemeDialog2 extends BaseDialog2 {
	private static final ThemeStyle theme = ThemeStyle.DARK_FULL;

	public ThemeDialog2(final AppCompatActivity activity) {
		super(activity, R.layout.dialog_theme, 0, theme, false);
		// autoClose is turned off, and the close button calls handleClose itself.
		getBuilder().autoClose = false;
		ImageButton closeButton = getContentView().findViewById(R.id.button_close);
		if (closeButton != null) {
			closeButton.setOnClickListener(this::onCloseClicked);
		}
		TextView openButton = getContentView().findViewById(R.id.manual_open);
		if (openButton != null) {
			openButton.setOnClickListener((view) -> {
				onOpenClicked(activity, view);
			});
		}
		this.addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				super.onShow();
				applyTheme(activity);
			}
		});
		// The dialog is shown from within its own constructor, after the onShow callback has been
		// registered.
		show();
		rebuild(); // Finish constructing the dialog at this point.
	}

	private void openDocument(AppCompatActivity activity) {
		try {
			int resId = AppUtils.getWarningRes(activity);
			// A positive resource id means its message is shown in place of the manual.
			if (resId > 0) {
				ViewUtils.showMessage(activity, resId);
			} else {
				MyApp.settings.openManual(activity, null);
			}
		} catch(Exception e) {
			//
		}
	}

	private void onOpenClicked(AppCompatActivity activity, View view) {
		openDocument(activity);
	}

	private void applyTheme(AppCompatActivity activity) {
		try {
			ViewGroup contentView = getContentView().findViewById(R.id.draw_body);
			// The builder's fullscreen flag decides which of the two colouring passes runs.
			boolean isSystemMode = getBuilder().themeInfo.fullscreen;
			if (isSystemMode) {
				ViewUtils.setBackgroundColor(getContentView(), Color.WHITE);
				ViewUtils.setBackgroundColor(contentView, Color.WHITE);
				List<View> buttonList = new ArrayList<>();
				// collectViews gathers the views under the content view; each one is then matched
				// by the suffix of its id name.
				ViewUtils.collectViews(buttonList, getContentView());
				ThemeHelper.applyTintToViewList(buttonList, true);
				for(View scanView: buttonList) {
					String resourceName = ViewUtils.getIdName(scanView);
					if (scanView instanceof TextView) {
						ViewUtils.setShadow((TextView)scanView, 0, 0, 0, Color.WHITE);
					}
					// The checks run in order and only the first matching suffix applies; for
					// example, an id ending in _box_item gets selected_box_button.
					if (resourceName.endsWith("_box_title")) {
						ViewUtils.setBackgroundRes(scanView, R.drawable.selected_box_title);
					} else if (resourceName.endsWith("_box_item")) {
						ViewUtils.setBackgroundRes(scanView, R.drawable.selected_box_button);
					} else if (resourceName.endsWith("_box_button")) {
						ViewUtils.setBackgroundRes(scanView, R.drawable.selected_box_footer);
					} else if (resourceName.endsWith("_box_black")) {
						ViewUtils.setBackgroundRes(scanView, R.drawable.selected_box_view);
						ViewUtils.setAlignment(scanView, 2);
					}
				}
			} else {
				List<View> buttonList = new ArrayList<>();
				ViewUtils.collectViews(buttonList, getContentView());
				for(View scanView: buttonList) {
					String resourceName = ViewUtils.getIdName(scanView);
					// Ids ending in _name and all other ids both get white, so only _data views
					// differ, in light grey.
					if (resourceName.endsWith("_name")) {
						ViewUtils.setTextColor(scanView, Color.WHITE);
					} else if (resourceName.endsWith("_data")) {
						ViewUtils.setTextColor(scanView, Color.LTGRAY);
					} else {
						ViewUtils.setTextColor(scanView, Color.WHITE);
					}
				}
			}
		} catch(Exception e) {
			//
		}
	}

	private void onCloseClicked(View view) {
		try {
			handleClose();
		} catch(Exception e) {
			//
		}
	}
}
