/*
 * Hosts a ColorModePanel built on this dialog's content view and refreshes it twice: once during
 * construction and again each time the dialog is shown, so it reflects settings changed while
 * hidden. Refresh errors are swallowed.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.settings.ColorModePanel;

public class PanelDialog extends TaskBaseDialog
{
	public PanelDialog(final AppCompatActivity activity,
					   final boolean darkMode,
					   final ColorModePanel.ColorModeListener colorModeListener)
	{
		super(activity, R.layout.dialog_panel, true);
		
		final ColorModePanel colorModePanel = new ColorModePanel(activity, this.applyStatusBar, this.contentView, colorModeListener);
		
		setupWindow(activity);
		
		this.setDialogListener(new BaseDialog.DialogCallback()
		{
			@Override
			public void onShown()
			{
				try
				{
					colorModePanel.refreshAll(activity);
				}
				catch (Exception ignored) {}
			}
		});
		
		try
		{
			colorModePanel.refreshAll(activity);
		}
		catch (Exception ignored) {}
	}
}
