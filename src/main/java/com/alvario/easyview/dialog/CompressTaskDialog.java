/*
 * Builds a themed dialog on the compression layout and binds a SettingsPanel5, which carries the
 * caller's listener, to the dialog's content view.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsPanel5;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class CompressTaskDialog extends ThemedDialog {

    public CompressTaskDialog(final AppCompatActivity activity, boolean canceledOnTouchOutside, SettingsPanel5.Listener listener) {

        super(activity, R.layout.start_compression, true);
        SettingsPanel5 panel = new SettingsPanel5(activity, getBuilder().cancelable, getContentView(), listener);
        this.refresh(activity);
        // The panel is refreshed now and again on every show, so values changed since construction
        // appear. Any refresh failure is swallowed and leaves the panel as it was.
        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                try {
                    panel.refreshAll(activity);
                } catch (Exception e) {
                }
            }
        });
        try {
            panel.refreshAll(activity);
        } catch (Exception e) {
        }
    }
}
