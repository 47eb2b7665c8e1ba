package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.GeneralSettingsPanel;

/**
 * The quick options a long press on the options button opens: the general settings panel, for
 * the activity that opened it.
 */
public class QuickOptionsDialog extends TaskBaseDialog
{
	public QuickOptionsDialog(final AppCompatActivity activity)
	{
		super(activity, R.layout.dialog_panel, true);

		final GeneralSettingsPanel panel = new GeneralSettingsPanel(activity, this.applyStatusBar, this.contentView,
				new GeneralSettingsPanel.SettingsListener()
				{
					@Override
					public AppCompatActivity getActivity()
					{
						return activity;
					}
				});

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

	public void open()
	{
		show();
	}
}
