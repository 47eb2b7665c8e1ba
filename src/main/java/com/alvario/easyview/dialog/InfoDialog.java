/*
 * Shows the dialog_info layout with the DARK_FULL theme and drives a GeneralSettingsPanel inside
 * it, refreshed at construction and on each show. The listener is notified when the dialog is
 * dismissed.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.GeneralSettingsPanel;
import app.theme.ThemeStyle;

import com.alvario.easyview.R;

public class InfoDialog extends TaskBaseDialog {

	private static final ThemeStyle theme5 = ThemeStyle.DARK_FULL;
	public InfoDialog(AppCompatActivity activity, boolean applyStatusBar, final GeneralSettingsPanel.SettingsListener listener) {
		super(activity, theme5,R.layout.dialog_info, true);

		// Create settings panel
		final GeneralSettingsPanel panel = new GeneralSettingsPanel(activity, applyStatusBar, contentView, listener);

		// Set up window
		this.setupWindow(activity);
		setDialogListener(new BaseDialog.DialogCallback() {
			@Override
			public void onShown() {
				try {
					panel.refreshAll(activity);
				} catch (Exception ignored) {
				}
			}

			@Override
			public void onDismissed() {
				try {
					// The listener may be null. onChanged fires on every dismissal, whether or not
					// anything in the panel changed.
					if (listener != null) {
						listener.onChanged();
					}
				} catch (Exception ignored) {
				}
			}
		});
		try {
			panel.refreshAll(activity);
		} catch (Exception ignored) {
		}
	}

}
