package com.alvario.easyview.dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.viewer.ThemeHelper;

/**
 * A settings value picked from a list: the array's entries with the current one checked. A tap
 * stores the choice (onChosen) and closes the list.
 */
abstract class SettingChoiceDialog {
    protected final AppCompatActivity activity;
    private AlertDialog dialog = null;

    protected SettingChoiceDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    protected abstract int getTitleRes();

    protected abstract int getLabelsRes();

    protected abstract int getCurrentIndex();

    protected abstract void onChosen(int index);

    protected void onClosed() {
    }

    public void show() {
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(getTitleRes())
                .setSingleChoiceItems(getLabelsRes(), getCurrentIndex(), (d, which) -> {
                    d.dismiss();
                    onChosen(which);
                })
                .setOnDismissListener(d -> onClosed());
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
