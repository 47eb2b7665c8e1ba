/*
 * Builds a settings dialog from the dialog_settings layout and attaches a SettingsPanel to its
 * content view, refreshing the panel once at construction and again each time the dialog is shown.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPanel;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class CustomDialog extends TaskBaseDialog {

    public CustomDialog(AppCompatActivity activity, boolean applyStatusBar, SettingsPanel.SettingsListener listener) {
        super(activity, R.layout.dialog_settings, true);

        // Create settings panel
        final SettingsPanel panel = new SettingsPanel(activity, applyStatusBar, contentView, listener);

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
        });
        // Initial refresh. Here and in onShown any exception is swallowed, so a panel error does
        // not abort construction.
        try {
            panel.refreshAll(activity);
        } catch (Exception ignored) {
        }
    }

}
