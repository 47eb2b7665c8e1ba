package com.alvario.easyview.dialog;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * Asks for the favourites category the selected entries go to. An empty name is the category
 * without a name. onOpen is told when the dialog shows, with the name it starts from.
 */
public class FolderNameDialog {

    public abstract static class Listener {
        public void onOpen(FolderNameDialog dialog, String name) {
        }

        public void onCancel(FolderNameDialog dialog) {
        }

        public void onConfirm(FolderNameDialog dialog, String target) {
        }
    }

    private final AlertDialog dialog;
    private final EditText input;
    private final Listener listener;

    public FolderNameDialog(AppCompatActivity activity, boolean multiLine, Listener listener) {
        this.listener = listener;
        input = new EditText(activity);
        input.setSingleLine(!multiLine);
        input.setId(R.id.folder_name_text);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_favorite_category)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onConfirm(this, input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this));
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        listener.onOpen(this, input.getText().toString());
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
