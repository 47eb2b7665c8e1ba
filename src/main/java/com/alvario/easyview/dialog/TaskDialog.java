/*
 * Builds a task dialog on the scale layout, binds a ScaleSettingsPanel that carries the caller's
 * listener to its content view, and then sets up the window.
 */
package com.alvario.easyview.dialog;

import app.settings.ScaleSettingsPanel;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class TaskDialog extends TaskBaseDialog {

    public TaskDialog(AppCompatActivity activity, boolean canceledOnTouchOutside, ScaleSettingsPanel.ScaleListener listener) {

        super(activity, R.layout.start_scale, true);
        ScaleSettingsPanel panel = new ScaleSettingsPanel(activity, applyStatusBar, contentView, listener);
        setupWindow(activity);
        // The panel refreshes now and again on each onShown, with errors swallowed, so a reopened
        // dialog shows current values.
        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onShown() {
                try {
                    panel.refresh(activity);
                } catch (Exception e) {
                }
            }
        });
        try {
            panel.refresh(activity);
        } catch (Exception e) {
        }
    }
}
