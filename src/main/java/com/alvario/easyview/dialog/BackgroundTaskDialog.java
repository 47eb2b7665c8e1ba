/*
 * Shows the reader-settings task dialog. Its SettingsView is built over the inherited content view
 * and reports changes to the given sink; the view's values are refreshed once during construction
 * and again each time the dialog is shown.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

public class BackgroundTaskDialog extends TaskBaseDialog {
    public BackgroundTaskDialog(AppCompatActivity activity, final boolean applyStatusBar, final SettingsView.Listener sink) {
        super(activity, R.layout.dialog_task_reader_settings, true);

        // Static, so this 20 stays in effect for TaskBaseDialog instances created afterwards; it
        // is assigned only after super() has run for this instance.
        TaskBaseDialog.defaultPadding = 20;

        final SettingsView settingsView = new SettingsView(activity, this.applyStatusBar, this.contentView, sink);

        // 액티비티와 설정을 연결한다
        this.setupWindow(activity);

        // 대화창이 표시 될때 적용
        setDialogListener(new BaseDialog.DialogCallback() {
            @Override
            public void onShown() {
                try {
                    settingsView.refreshAll(activity);
                } catch (Exception ignored) {
                }
            }
        });

        try {
            // 설정값을 같이 업데이트 한다
            settingsView.refreshAll(activity);
        } catch (Exception ignored) {
        }

    }
}
