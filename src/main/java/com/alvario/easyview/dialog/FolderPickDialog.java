package com.alvario.easyview.dialog;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * Asks for a favourites category: the entry is added to it (onAdd), or in folder mode its folder
 * is (onRename).
 */
public class FolderPickDialog {

    public abstract static class Listener {
        public void onAdd(FolderPickDialog dialog, String path) {
        }

        public void onRename(FolderPickDialog dialog, String path) {
        }

        public void onCancel(FolderPickDialog dialog) {
        }
    }

    private final AlertDialog dialog;
    private final EditText input;

    public FolderPickDialog(AppCompatActivity activity, boolean folderMode, Listener listener) {
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setId(R.id.folder_name_text);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_favorite_category)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (folderMode) {
                        listener.onRename(this, name);
                    } else {
                        listener.onAdd(this, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this));
        dialog = builder.create();
    }

    public void showDialog() {
        dialog.show();
    }

    public void close() {
        dialog.dismiss();
    }
}
