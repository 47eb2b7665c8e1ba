/*
 * Shows a title, a body in the given typeface, and OK/cancel buttons, and reports the outcome once
 * the dialog is dismissed. OK sets confirmed before dismissing, and the dismiss callback reads
 * that flag to call onConfirmed; any dismissal while the flag is false, including cancel, reaches
 * onChosen.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.theme.ThemeStyle;

public class MessageDialog extends BaseDialog2 {
    private static final ThemeStyle defaultTheme = ThemeStyle.DARK;

    private final ChoiceListener listener;
    /**
     * False until OK is clicked.
     */
    private boolean confirmed = false;

    // 제목/본문을 설정하는 생성자. 닫히는 시점에만 콜백이 호출된다.
    public MessageDialog(AppCompatActivity activity, String title, String body, Typeface font, final ChoiceListener listener) {
        super(activity, R.layout.dialog_choice, R.id.contents_dialog_button, defaultTheme, true);
        this.listener = listener;

        TextView tvTitle = getContentView().findViewById(R.id.tv_title);
        // A null or empty title hides the title view; a null body is shown as an empty string.
        if (title == null || title.isEmpty()) {
            ViewUtils.hide(tvTitle);
        } else {
            ViewUtils.setTextSafe(tvTitle, title);
            ViewUtils.show(tvTitle);
        }

        if (body == null)
            body = "";
        TextView tvBody = getContentView().findViewById(R.id.tv_contents);
        tvBody.setTypeface(font);
        ViewUtils.setTextSafe(tvBody, body);

        // Chains off setPositiveButton, which sets the positive slot.
        setPositiveButton(R.string.dialog_ok, this::onYesClicked)
                .setNegativeButton(R.string.dialog_cancel, MessageDialog::onNoClicked)
                .createAlertDialog();
        rebuild();

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onDismiss() {
                try {
                    if (confirmed)
                        listener.onConfirmed(MessageDialog.this);
                    else
                        listener.onChosen(MessageDialog.this);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        try {
            // Must be set before dismiss(), since the dismiss callback chooses between onConfirmed
            // and onChosen from it.
            confirmed = true;
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Static because it touches no dialog state; the dismissal then reports onChosen.
     */
    private static void onNoClicked(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * onConfirmed must be implemented; onChosen is optional and does nothing by default.
     */
    public static abstract class ChoiceListener {
        // 확인 클릭
        public abstract void onConfirmed(MessageDialog dialog);

        // 확인 없이 닫혔을 때
        public void onChosen(MessageDialog dialog) {
        }
    }

}
