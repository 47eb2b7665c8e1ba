package com.alvario.easyview.dialog;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * Asks for the name of a new folder inside the given folder. OK with a non-empty name reports it;
 * cancelling or an empty name reports onCancel.
 */
public class NameInputDialog {

    public abstract static class Listener {
        public void onCancel(NameInputDialog dialog) {
        }

        public void onConfirm(NameInputDialog dialog, String name) {
        }
    }

    private final AlertDialog dialog;
    private final EditText input;
    private final String parentPath;

    public NameInputDialog(AppCompatActivity activity, String parentPath, Listener listener) {
        this.parentPath = parentPath == null ? "" : parentPath;
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setId(R.id.name_input_text);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_new_folder)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty() || name.contains("/")) {
                        listener.onCancel(this);
                    } else {
                        listener.onConfirm(this, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this));
        dialog = builder.create();
    }

    public String getParentPath() {
        return parentPath;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
