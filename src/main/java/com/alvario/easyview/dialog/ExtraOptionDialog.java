package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.SettingsPanel3;

/**
 * One-panel dialog with the text viewer's extra settings (encoding, reading aloud, direction,
 * lines to cut); the panel is refreshed each time the dialog shows.
 */
public class ExtraOptionDialog extends TaskBaseDialog
{
	public ExtraOptionDialog(final AppCompatActivity activity, final boolean darkMode,
					   final SettingsPanel3.Listener listener)
	{
		super(activity, R.layout.dialog_panel, true);

		final SettingsPanel3 panel = new SettingsPanel3(activity, this.applyStatusBar, this.contentView, listener);

		setupWindow(activity);

		this.setDialogListener(new BaseDialog.DialogCallback()
		{
			@Override
			public void onShown()
			{
				try
				{
					panel.refreshAll(activity);
				}
				catch (Exception ignored) {}
			}
		});
	}

	public void showDialog()
	{
		show();
	}
}
