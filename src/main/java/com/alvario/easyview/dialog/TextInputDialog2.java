/*
 * Edits one text value in a dialog and reports the result to a TextInputListener. The stored
 * content is converted with pipesToNewlines for editing. On OK, the trimmed input is converted
 * back with newlinesToPipes and compared with the original in that same form: unchanged non-empty
 * text reports onCancel, and anything else reports onTextConfirmed. A switch saves the HTML
 * setting at once, and lifecycle callbacks added in the constructor manage focus and the keyboard.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.textfield.TextInputEditText;

import app.remote.ViewUtils;

import hangul.HtmlTextUtils;

import java.util.Locale;

/**
 * Text input dialog
 */
public class TextInputDialog2 extends BaseDialog2 {

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    /**
     * Content in converted-back form, kept for the comparison in onOkClicked.
     */
    public String initialText = "";
    /**
     * Holds the text in editing form until OK, then the trimmed, converted result that was
     * reported.
     */
    public String currentText = "";
    private final TextInputListener listener;
    private TextInputEditText inputField = null;

    // ==================== Constructor ====================
    public TextInputDialog2(AppCompatActivity activity, int resLead, String message, String content, final TextInputListener listener) {
        super(activity, R.layout.dialog_text_input, 0, THEME, true);

        this.listener = listener;

        // Set header resource
        if (resLead > 0) {
            // Only a positive resource id sets the header; 0 or less leaves the layout's text.
            ViewUtils.setTextRes(getContentView().findViewById(R.id.tvHeaderHint), resLead);
        }

        // Set label text
        if (message == null) {
            message = "";
        }
        String resStr = message;
        // Appends an ellipsis unless one is present, then lowercases with the root locale. For
        // example, "Rename" becomes "rename..." and "Open..." becomes "open...". A null message is
        // treated as "" and shows "...".
        if (!message.endsWith("...")) {
            resStr += "...";
        }
        ViewUtils.setText(getContentView().findViewById(R.id.tvLabel), resStr.toLowerCase(Locale.ROOT));

        // Setup toggle switch
        SwitchCompat switchView = getContentView().findViewById(R.id.stHtmlEnable);
        if (switchView != null) {
            switchView.setChecked(MyApp.settings.isHtmlEnabled());
            switchView.setOnClickListener(v -> onSwitchChanged(switchView, activity, v));
        }

        // Set initial values
        if (content == null) {
            content = "";
        }
        // initialText is currentText passed back through newlinesToPipes, the same conversion
        // onOkClicked applies, so the two can be compared directly.
        initialText = HtmlTextUtils.newlinesToPipes(currentText = HtmlTextUtils.pipesToNewlines(content));

        // Input field
        inputField = getContentView().findViewById(R.id.etInput);
        if (inputField != null) {
            inputField.setText(currentText);
            try {
                inputField.setSelectAllOnFocus(true);
                inputField.setShowSoftInputOnFocus(true);
                inputField.requestFocus();
            } catch (Exception ignored) {

            }
        }

        // Dialog buttons
        this.setPositiveButton(android.R.string.ok, this::onOkClicked)
                .setNegativeButton(android.R.string.cancel, this::onCancelClicked)
                .setOnCancelListener(this::onDismissed)
                .createAlertDialog();

        show();
        // Callbacks are added after show(). onDismiss clears focus and hides the keyboard, and
        // onShow refocuses the field.
        this.addLifecycle(new EasyDialog.DialogCallback() {

            @Override
            public void onDismiss() {
                try {
                    if (inputField != null) {
                        inputField.clearFocus();
                        ViewUtils.hideKeyboard(inputField);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onShow() {
                try {
                    if (inputField != null) {
                        inputField.setSelected(true);
                        inputField.requestFocus();
                        // The keyboard is shown only when this focus request succeeds.
                        if (inputField.requestFocus()) {
                            ViewUtils.showKeyboard(inputField.getContext(), inputField);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * Static, because it touches only the switch and the app settings. It saves the HTML flag
     * immediately, independent of OK or cancel.
     */
    private static void onSwitchChanged(SwitchCompat switchView, AppCompatActivity activity, View v) {
        try {
            MyApp.settings.setHtmlEnabled(switchView.isChecked());
            MyApp.settings.save(activity);
        } catch (Exception ignored) {

        }
    }

    // ==================== Event Handlers ====================

    private void onOkClicked(DialogInterface dialog, int which) {
        try {
            // Without the field or a listener, OK reports nothing.
            if (inputField == null || listener == null)
                return;

            currentText = "";
            if (inputField.getText() != null) {
                // Trims the input before converting; the comparison below uses this trimmed form
                // against initialText.
                currentText = HtmlTextUtils.newlinesToPipes(inputField.getText().toString().trim());
            }
            // Unchanged non-empty text counts as a cancel, while empty text goes to
            // onTextConfirmed. For example, clearing the field reports onTextConfirmed with "".
            if (!currentText.isEmpty() && currentText.equals(initialText)) {
                listener.onCancel(this);
            }
            else {
                listener.onTextConfirmed(this, currentText);
            }
        } catch (Exception ignored) {

        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Cancelling by back press or outside touch reports onCancel, like the negative button.
     */
    private void onDismissed(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
            // Ignore callback errors
        }
    }

    // ==================== Listener ====================
    public static abstract class TextInputListener {
        // Triggered when user confirms
        public abstract void onTextConfirmed(TextInputDialog2 dialog, String text);

        // Triggered when user cancels
        public void onCancel(TextInputDialog2 dialog) {
            // Default: do nothing
        }
    }
}
