/*
 * Shows the rotation-settings task dialog. A RotationPanel built over the inherited content view
 * reports to the given sink, and ThemeHelper tints the image views. The panel is refreshed once
 * during construction and again on every show.
 */
package com.alvario.easyview.dialog;

import app.settings.RotationPanel;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

public class SimpleTaskDialog extends TaskBaseDialog {

    public SimpleTaskDialog(final AppCompatActivity activity, boolean applyStatusBar, RotationPanel.RotationListener sink) {
        super(activity, R.layout.dialog_task_rotation_settings, true);

        RotationPanel settingsView = new RotationPanel(activity, this.applyStatusBar, this.contentView, sink);
        // Tinting runs after the panel is built on contentView and before setupWindow.
        ThemeHelper.tintImageViews(activity, this.contentView);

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
