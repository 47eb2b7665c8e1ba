/*
 * Shows the progress-settings task dialog with the DARK_FULL theme, through the base constructor
 * that takes a theme. A SettingsView over the inherited content view reports to the sink. It is
 * refreshed during construction and again each time the dialog is shown, so its values are
 * reloaded whenever it appears.
 */
package com.alvario.easyview.dialog;

import app.settings.SettingsView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.theme.ThemeStyle;

public class TaskProgressDialog extends TaskBaseDialog {
    private static final ThemeStyle defaultTheme = ThemeStyle.DARK_FULL;

    public TaskProgressDialog(AppCompatActivity activity, boolean applyStatusBar, SettingsView.Listener sink) {
        super(activity, defaultTheme, R.layout.dialog_task_progress_settings, true);

        SettingsView settingsView = new SettingsView(activity, this.applyStatusBar, this.contentView, sink);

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

            @Override
            public void onDismissed() {
                super.onDismissed();
            }

        });

        // Errors from this first refresh are swallowed so construction still completes.
        try {
            // 설정값을 같이 업데이트 한다
            settingsView.refreshAll(activity);
        } catch (Exception ignored) {
        }
    }

}
