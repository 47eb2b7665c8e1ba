/*
 * Shows a bottom-sheet dialog with one switch bound to the stored toggle setting and a Close
 * button.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class ToggleDialog2 extends BaseDialog2 {
	private static final ThemeStyle theme = ThemeStyle.DARK;
	public ToggleDialog2(final AppCompatActivity activity) {
		super(activity, R.layout.dialog_toggle, 0, theme, true);
		SwitchCompat toggle = getContentView().findViewById(R.id.toggle_option);
		if (toggle != null) {
			toggle.setChecked(MyApp.settings.isToggleEnabled());
			toggle.setOnClickListener((view) -> {
				onToggleChanged(toggle, view);
			});
		}
		setPositiveButton(R.string.close, this::onDismissClicked).
			createAlertDialog();
		rebuild(); // Finish constructing the dialog at this point.
	}

	/**
	 * Each click writes the switch state and saves the settings immediately, so closing needs no
	 * extra save.
	 */
	private void onToggleChanged(SwitchCompat toggle, View view) {
		try {
			MyApp.settings.setToggleEnabled(toggle.isChecked());
			MyApp.settings.save(getActivity());
		} catch(Exception e) {
			//
		}
	}

	private void onDismissClicked(DialogInterface parent, int which) {
		try {
			// The dialog is dismissed first, then the base class's handleClose runs.
			parent.dismiss();
			handleClose();
		} catch(Exception e) {
			//
		}
	}
}
