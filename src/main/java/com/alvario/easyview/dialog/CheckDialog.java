/*
 * Shows a dark dialog with a title and one checkbox, mirrors the box's state into the title text,
 * and reports that state to a CheckDialogListener when OK is pressed. The checked field changes
 * only inside updateTitle. updateTitle runs at construction and on every checkbox click, so
 * onOkClicked sends the value it last recorded.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;

public class CheckDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public abstract static class CheckDialogListener  {
        /**
         * The default returns false; this dialog does not read the return value.
         */
        public boolean onResult(CheckDialog dialog, boolean check) {
            return false;
        }
    }

    private final CheckDialogListener listener;
    private final View titleView;
    private final CheckBox checkBox;
    /**
     * Starts false and is pushed into the checkbox before the first updateTitle call.
     */
    private boolean checked = false;

    public CheckDialog(final AppCompatActivity activity, final String title, CheckDialogListener listener) {
        super(activity, R.layout._checkbox_dialog, 0, THEME, true , true);

        this.listener = listener;
        final String t = ViewUtils.cleanText(title);

        titleView = getContentView().findViewById(R.id._check_dialog_tv_check_title);

        // The close icon dismisses the underlying dialog directly, so the listener is not called.
        View ib = (ImageButton) getContentView().findViewById(R.id._check_dialog_ib_close);
        if (ib != null) {
            ib.setOnClickListener(view -> onCloseClicked(view));
        }

        checkBox = getContentView().findViewById(R.id._check_dialog_cb_checkbox);

        if (checkBox != null) {
            ViewUtils.setChecked(checkBox, checked);
            updateTitle(activity, t);

            checkBox.setOnClickListener(view -> onCheckBoxClicked(activity, t, view));
        }

        final CheckDialog dialog = this;
        setPositiveButton(R.string._ok, (d,w)-> dialog.onOkClicked(d, w))
                .setNegativeButton(R.string._cancel, (d,w)-> dialog.onCancelClicked(d, w));
        this.show();
        rebuild();
    }

    private void onCheckBoxClicked(AppCompatActivity activity, String t, View view) {
        updateTitle(activity, t);
    }

    /**
     * Reports the stored flag rather than rereading the checkbox; listener errors are ignored.
     */
    private void onOkClicked(DialogInterface dialog, int button) {
        try {
            if(listener != null) {
                listener.onResult(this, checked);
            }
        } catch (Exception ex2) {
        }
    }

    /**
     * Cancel closes through handleClose without notifying the listener.
     */
    private void onCancelClicked(DialogInterface dialog, int button) {
        try {
            this.handleClose();
        } catch (Exception ex2) {
        }
    }
    
    /**
     * Copies the checkbox state into checked (false when there is no checkbox), then builds the
     * title. When unchecked, the title is the localized _selected string, an underscore, and the
     * title. When checked, the title appears alone. For title Notes and a _selected value of X,
     * unchecked shows X_Notes and checked shows Notes.
     */
    private void updateTitle(Context context, String title) {
        try {
            if(checkBox != null) {
                checked = checkBox.isChecked();
            } else {
                checked = false;
            }
            final String delimitor = ViewUtils.getString(context, R.string._selected) + "_";
            String txt = delimitor + title;
            if(checked) {
                txt = title;
            }
            ViewUtils.setText(titleView,txt);
        } catch(Exception ignore) {
        }
    }

    private void  onCloseClicked( View view) {
        this.getBuilder().getDialog().dismiss();
    }
}
