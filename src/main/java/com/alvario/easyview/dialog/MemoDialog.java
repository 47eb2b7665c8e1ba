package com.alvario.easyview.dialog;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.ThemeHelper;

/**
 * Edits the memo of a bookmark: shows the entry's title and lets the memo text be changed.
 */
public class MemoDialog {

    public abstract static class Listener {
        public void onCancel(MemoDialog dialog) {
        }

        public void onConfirm(MemoDialog dialog, String text) {
        }
    }

    private final AlertDialog dialog;

    public MemoDialog(AppCompatActivity activity, int titleRes, String title, String memo, Listener listener) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title == null ? "" : title);
        EditText input = new EditText(activity);
        input.setId(R.id.memo_text);
        input.setText(memo == null ? "" : memo);
        box.addView(titleView);
        box.addView(input);
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(titleRes)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onConfirm(this, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel(this))
                .setOnCancelListener(d -> listener.onCancel(this));
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
