/*
 * Opens the dialog_options layout through ThemedDialog and attaches a ToggleSettingsPanel to its
 * content view. The dialog is refreshed once, and the panel is refreshed both at construction and
 * on every show.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.ToggleSettingsPanel;

import com.alvario.easyview.R;

public class OptionDialog2 extends ThemedDialog {

    public OptionDialog2(AppCompatActivity activity, boolean applyStatusBar, ToggleSettingsPanel.ToggleListener listener) {
        super(activity, R.layout.dialog_options, true);

        // The panel's second argument is the builder's cancelable flag.
        final ToggleSettingsPanel panel = new ToggleSettingsPanel(activity, getBuilder().cancelable, getContentView(), listener);

        this.refresh(activity);
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                try {
                    panel.refreshAll(activity);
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
