package com.alvario.easyview.dialog;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * Asks where a file's record is removed from: history, favourites, bookmarks (history is ticked at
 * the start). OK reports the three choices; the dialog closes when the listener returns true.
 */
public class RemoveRecordDialog {

    public interface OnConfirmListener {
        boolean onConfirm(boolean history, boolean favorites, boolean bookmarks);
    }

    private final AlertDialog dialog;

    public RemoveRecordDialog(AppCompatActivity activity, OnConfirmListener listener) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        CheckBox history = new CheckBox(activity);
        history.setId(R.id.remove_record_history);
        history.setText(R.string.label_remove_history);
        history.setChecked(true);
        CheckBox favorites = new CheckBox(activity);
        favorites.setId(R.id.remove_record_favorites);
        favorites.setText(R.string.label_remove_favorites);
        CheckBox bookmarks = new CheckBox(activity);
        bookmarks.setId(R.id.remove_record_bookmarks);
        bookmarks.setText(R.string.label_remove_bookmarks);
        box.addView(history);
        box.addView(favorites);
        box.addView(bookmarks);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(R.string.title_remove_record)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (listener.onConfirm(history.isChecked(), favorites.isChecked(), bookmarks.isChecked())) {
                        d.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
