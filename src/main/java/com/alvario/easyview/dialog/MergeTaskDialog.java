/*
 * Builds a task dialog on the merge layout, binds a SettingsPanel2 that carries the caller's
 * listener to its content view, and then sets up the window.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPanel2;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class MergeTaskDialog extends TaskBaseDialog {

    public MergeTaskDialog(AppCompatActivity activity, boolean canceledOnTouchOutside, SettingsPanel2.Listener listener) {

        super(activity, R.layout.start_merge, true);
        SettingsPanel2 panel = new SettingsPanel2(activity, applyStatusBar, contentView, listener);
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
