/*
 * Collects one piece of text in a dark dialog, prefilled with the trimmed initial value, and
 * reports the outcome through TextInputListener. onChange is used when the confirmed text is
 * non-empty and differs from the original. onConfirm is used otherwise, including on Cancel and on
 * cancelling the dialog. A lifecycle callback focuses the field and raises the keyboard on show,
 * and clears focus and hides the keyboard on dismiss. The constructor calls createAlertDialog and
 * rebuild but not show().
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.google.android.material.textfield.TextInputEditText;

import app.remote.ViewUtils;
import app.theme.ThemeStyle;
import hangul.HtmlTextUtils;

public class InputDialog extends BaseDialog2 {
    private static final ThemeStyle THEME = ThemeStyle.DARK;

    public abstract static class TextInputListener  {
        /**
         * Both callbacks default to doing nothing.
         */
        public void onConfirm(InputDialog dialog) {
        }
        public void onChange(InputDialog dialog, String oldText, String newText) {
        }
    }

    /**
     * originalText is filled in the constructor and never changed afterwards. inputText is filled
     * only when OK is pressed with both the field and the listener present.
     */
    public String originalText = "";
    public String inputText = "";

    private TextInputEditText editText = null;
    private final TextInputListener listener;

    public InputDialog(final AppCompatActivity activity, final String text, final TextInputListener listener) {
        super(activity, R.layout._input, 0, THEME, true);

        this.listener = listener;
        // A null text becomes empty and is then trimmed. The result picks the Input or Edit title
        // and is the baseline for onOkClicked's comparison.
        originalText = text == null ? "" : text;
        originalText = originalText.trim();
        final InputDialog dialog = this;
        View v = null;

        v = getContentView().findViewById(R.id._input_inputview_tv_title);
        if (originalText.isEmpty()) {
            ViewUtils.setTextRes(v, R.string._title_input);
        } else {
            ViewUtils.setTextRes(v, R.string._title_edit);
        }
        editText = getContentView().findViewById(R.id._input_inputview_et_input);
        if(editText != null) {
            editText.setText(originalText);
            // A failure in focus setup is ignored and the dialog is still built.
            try {
                editText.setSelectAllOnFocus(true);
                editText.setShowSoftInputOnFocus(true);
                editText.requestFocus();
            } catch (Exception ex) {
            }
        }
        setPositiveButton(android.R.string.ok, (d, w)-> dialog.onOkClicked(d, w))
                .setNegativeButton(android.R.string.cancel, (d , w)->dialog.onCancelClicked(d,w))
                .setOnCancelListener(d-> dialog.onDismissed(d)).createAlertDialog();
        rebuild();

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow( ) {
                try {
                    if(editText != null) {
                        editText.setSelected(true);
                        editText.requestFocus();
                        // The keyboard is shown only if requestFocus reports that focus was taken.
                        if(editText.requestFocus()) {
                            ViewUtils.showKeyboard(editText.getContext(), editText);
                        }
                    }
                } catch(Exception ignore) {

                }
            }
            @Override
            public void onDismiss( ) {
                try {
                    if(editText != null) {
                        editText.clearFocus();
                        ViewUtils.hideKeyboard(editText);
                    }
                } catch(Exception ignore) {

                }
            }
        });
    }

    /**
     * Cancel listener; reports onConfirm, the same as the Cancel button.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if( this.listener != null) {
                listener.onConfirm(this);
            }
        } catch(Exception ignore) {
        }
    }
    /**
     * Nothing is reported if the field or the listener is missing. The text is trimmed and passed
     * through HtmlTextUtils.newlinesToPipes before the comparison. For original Draft, input Draft
     * 2 calls onChange(this, Draft, Draft 2). Input Draft or an emptied field calls onConfirm, so
     * an empty entry never reaches onChange.
     */
    private void onOkClicked(DialogInterface dialog, int button) {
        try {
            if( editText != null && listener != null) {
                inputText = "";
                if(editText.getText() != null) {
                    inputText = editText.getText().toString().trim();
                    inputText = HtmlTextUtils.newlinesToPipes(inputText);
                }

                if(inputText.isEmpty() || inputText.equals(originalText)) {
                    listener.onConfirm(this);
                } else {
                    listener.onChange(this, originalText, inputText);
                }
            }
        } catch(Exception ignore) {
        }
    }

    private void onCancelClicked(DialogInterface dialog, int button) {
        try {
            if( listener != null) {
                listener.onConfirm(this);
            }
        } catch(Exception ignore) {
        }
    }
}
