package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.FileListPageView;

/**
 * One-panel dialog with the options of the file list beside the open text (its pages and
 * thumbnails); the panel is refreshed each time the dialog shows.
 */
public class ListOptionDialog extends TaskBaseDialog
{
	public ListOptionDialog(final AppCompatActivity activity, final boolean darkMode,
					   final FileListPageView.PageCallback listener)
	{
		super(activity, R.layout.dialog_panel, true);

		final FileListPageView panel = new FileListPageView(activity, this.applyStatusBar, this.contentView, listener);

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
