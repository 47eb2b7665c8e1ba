package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.ToggleSettingsPanel;

/**
 * One-panel dialog with the viewer's toggle settings (share, quality and the other switches the
 * panel holds); the panel is refreshed each time the dialog shows.
 */
public class ShareDialog extends TaskBaseDialog
{
	public ShareDialog(final AppCompatActivity activity, final boolean darkMode,
					   final ToggleSettingsPanel.ToggleListener listener)
	{
		super(activity, R.layout.dialog_panel, true);

		final ToggleSettingsPanel panel = new ToggleSettingsPanel(activity, this.applyStatusBar, this.contentView, listener);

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
