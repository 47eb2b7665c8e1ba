package com.alvario.easyview.dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * A settings group of the actions page, opened from its row; the callback hears when it closes.
 */
public class DetailSettingsDialog {

    public abstract static class DetailCallback {
        public void onClosed(DetailSettingsDialog dialog) {
        }
    }

    private final AlertDialog dialog;

    public DetailSettingsDialog(AppCompatActivity activity, DetailCallback callback) {
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_detail_settings)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> callback.onClosed(this));
        dialog = builder.create();
    }

    public void showDialog() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
