/*
 * Shows a confirmation dialog in two forms. The checkbox form reports the answer to a
 * CheckboxResultListener, together with the state of a "do not ask again" box. That box is shown
 * only on the history tab, and it warns again once it is checked. The text form shows a message
 * and an optional, possibly editable text field, and reports to a Listener instead; it never wires
 * the checkbox callbacks.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.settings3.TabMenu;

import app.theme.ThemeStyle;

import app.viewer.TabRefreshState;
import app.viewer.ThemeHelper;

/**
 * ConfirmDialog — modal question dialog with a "do not ask again" checkbox.
 */
public class ConfirmDialog extends BaseDialog2 {
    private final static ThemeStyle theme = ThemeStyle.DARK;
    /**
     * Null in the text form, where the checkbox handlers are never attached.
     */
    private final CheckboxResultListener listener;

    /**
     * Constructor.
     *
     * @param activity host activity
     * @param listener callback for button list
     */
    public ConfirmDialog(final AppCompatActivity activity, CheckboxResultListener listener) {
        super(activity, R.layout.dialog5, 0, theme, true);

        this.listener = listener;

        final CheckBox cb = (CheckBox) getContentView().findViewById(R.id.cmiSkipAlert);
        if (cb != null) {
            cb.setOnClickListener(v -> confirmUncheck(cb, activity, v));
            // Hidden entirely when settings say so.
            if (MyApp.settings.isSkipAlertHidden()) {
                ViewUtils.hideView(cb);
            }
        }
        // Outside the history tab the box is hidden, whatever the setting.
        if (TabRefreshState.getCurrentTabType() != TabMenu.MENU_TAB_HISTORY) {
            ViewUtils.hideView(cb);
        }
        // Button roles differ from their labels. The negative button (cmiContinue) confirms
        // through onPositive, the neutral one (cancel) calls onAlternate, and the positive one
        // (str_close) ends through onDone.
        setNegativeButton(R.string.cmiContinue, (d, w) -> onPositive(cb, d, w))
                .setNeutralButton(R.string.cancel, (d, w) -> onNeutral(cb, d, w))
                .setPositiveButton(R.string.str_close, (d, w) -> onCancel(d, w))
                .setOnCancelListener(d -> onDismissed(d))
                .createAlertDialog();

        rebuild();
    }

    private static void dismissDialog(DialogInterface di, int i) {
        try {
            di.dismiss();
        } catch (Exception ignored) {
        }
    }

    private static void uncheckAndDismiss(CheckBox cb, DialogInterface di, int i) {
        try {
            cb.setChecked(false);
            di.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs after the click has toggled the box, so it acts only when the box has just been
     * checked, warning with flag_uncheck_rewarning. The str_close button unchecks the box again;
     * str_cancel leaves it checked.
     */
    private static void confirmUncheck(CheckBox cb, AppCompatActivity activity, View v) {
        try {
            if (cb.isChecked()) {
                ThemeHelper.showBuilderDialog(activity, ThemeHelper.createDialogBuilder(activity)
                        .setMessage(R.string.flag_uncheck_rewarning)
                        .setPositiveButton(R.string.str_cancel, (d, w) -> dismissDialog(d, w))
                        .setNegativeButton(R.string.str_close, (d, w) -> uncheckAndDismiss(cb, d, w))
                );
            }
        } catch (Exception ignored) {
        }
    }

    private void onPositive(CheckBox cb, DialogInterface d, int w) {
        try {
            // A missing checkbox counts as unchecked.
            boolean dontAsk = (cb != null) ? cb.isChecked() : false;
            listener.onConfirmed(this, dontAsk);
        } catch (Exception ignored) {
        }
        // Dismiss sits outside the try, so the dialog closes even if the callback throws.
        d.dismiss();
    }

    /**
     * Unlike onPositive, this does not dismiss the dialog itself.
     */
    private void onNeutral(CheckBox cb, DialogInterface d, int w) {
        try {
            boolean dontAsk = (cb != null) ? cb.isChecked() : false;
            listener.onAlternate(this, dontAsk);
        } catch (Exception ignored) {
        }
    }

    private void onCancel(DialogInterface d, int w) {
        try {
            if (listener != null) {
                listener.onDone(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancelling and the str_close button both end in onDone, so the listener sees the same call
     * for either way out.
     */
    private void onDismissed(DialogInterface d) {
        try {
            if (listener != null) {
                listener.onDone(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback from ConfirmDialog.
     */
    public abstract static class CheckboxResultListener {
        /**
         * Reports the continue button with the checkbox state.
         */
        abstract public void onConfirmed(ConfirmDialog self, boolean isCheck);

        /**
         * Reports the neutral button with the checkbox state.
         */
        abstract public void onAlternate(ConfirmDialog self, boolean isCheck);

        /**
         * Optional; called on str_close or cancel.
         */
        public void onDone(ConfirmDialog dialog) {
        }
    }
    /**
     * Callbacks of the text form: confirm hands on the text as the user left it; close follows
     * either answer.
     */
    public abstract static class Listener {
        public void onCancel(ConfirmDialog dialog) {
        }

        public void onConfirm(ConfirmDialog dialog, String input) {
        }

        public void onClose(ConfirmDialog dialog) {
        }
    }

    /**
     * The text form: asks message about text (the file to open next, the text to open ...); with
     * editable set the text can be changed before it is confirmed. An empty title keeps the bare
     * message.
     */
    public ConfirmDialog(final AppCompatActivity activity, String title, String message, String text, boolean editable, final Listener textListener) {
        super(activity, R.layout.dialog5, 0, theme, true);
        // The checkbox is hidden and results go only to textListener.
        this.listener = null;
        ViewUtils.hideView(getContentView().findViewById(R.id.cmiSkipAlert));
        android.widget.TextView messageView = new android.widget.TextView(activity);
        // Title and message are shown on two lines; a null or empty title shows the message alone.
        messageView.setText(title == null || title.isEmpty() ? message : title + "\n" + message);
        final android.widget.EditText input = new android.widget.EditText(activity);
        input.setText(text == null ? "" : text);
        input.setEnabled(editable);
        getContentView().addView(messageView);
        // The field always exists but is added only for non-empty text; without it, confirming
        // passes an empty string.
        if (text != null && !text.isEmpty()) {
            getContentView().addView(input);
        }
        // Confirm passes the field's current text, and onClose also runs on every dismiss.
        setPositiveButton(android.R.string.ok, (d, w) -> textListener.onConfirm(this, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> textListener.onCancel(this))
                .setOnDismissListener(d -> textListener.onClose(this))
                .createAlertDialog();
        rebuild();
    }
}
