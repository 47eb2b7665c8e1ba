/*
 * Opens the task popup and fills it with a background settings panel that passes color choices to
 * the caller's listener. The panel is refreshed once during construction and again each time the
 * dialog is shown.
 */
package com.alvario.easyview.dialog;

import app.settings.BackgroundSettingsPanel;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class TaskDialog2 extends TaskBaseDialog
{
    public TaskDialog2(AppCompatActivity activity, boolean applyStatusBar, BackgroundSettingsPanel.ColorListener colorListener)
    {
        super(activity, R.layout.dialog_task2, true);

        final BackgroundSettingsPanel panel = new BackgroundSettingsPanel(activity, this.applyStatusBar, this.contentView, colorListener);

        setupWindow(activity);

        setDialogListener(new BaseDialog.DialogCallback()
        {
            @Override
            public void onShown()
            {
                try
                {
                    panel.refreshAll(activity);
                }
                catch (Exception ignored)
                {
                }
            }
        });

        // Refreshing here as well fills the panel before the first show. Failures are ignored, as
        // they are in onShown.
        try
        {
            panel.refreshAll(activity);
        }
        catch (Exception ignored)
        {
        }
    }
}
