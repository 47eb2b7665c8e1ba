/*
 * Shows two switches and reports their states to a SwitchDialogListener on OK. Each switch click
 * is written to MyApp.settings and saved at once, so the stored values change even if the dialog
 * is later cancelled. onConfirm receives the states held in this dialog's fields, and both cancel
 * and the negative button call onCancel. The first switch cannot be turned off, because its
 * handler forces it back on.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.theme.ThemeStyle;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

/**
 * Settings dialog
 */
public class SwitchSettingsDialog extends BaseDialog2 {

    private static final ThemeStyle THEME = ThemeStyle.DARK;

    // ==================== State ====================

    private final SwitchDialogListener listener;
    /**
     * The second switch's state is loaded from settings in the constructor; the first always
     * starts on and is not read from settings.
     */
    private boolean secondSwitchOn = false;
    private boolean firstSwitchOn = true;

    // ==================== Constructor ====================

    public SwitchSettingsDialog(AppCompatActivity activity, SwitchDialogListener listener) {
        super(activity, R.layout.dialog_switch, 0, THEME, true);
        this.secondSwitchOn = MyApp.settings.isSecondSwitchOn();
        this.listener = listener;

        // Get views
        SwitchCompat firstSwitch = getContentView().findViewById(R.id.firstSwitch);
        SwitchCompat secondSwitch = getContentView().findViewById(R.id.secondSwitch);
        TextView titlebar_1 = getContentView().findViewById(R.id.tvTitle);
        // The title from the layout is passed through localizeText and written back.
        String title = MyApp.settings.localizeText(activity, titlebar_1.getText().toString());
        titlebar_1.setText(title);

        // Initialize state
        firstSwitch.setChecked(firstSwitchOn);
        secondSwitch.setChecked(secondSwitchOn);

        // Setup click listeners
        firstSwitch.setOnClickListener(v -> onFirstSwitchClick(firstSwitch, activity, v));
        secondSwitch.setOnClickListener(v -> onSecondSwitchClick(secondSwitch, activity, v));

        // Setup dialog buttons
        this.setTitleRes(R.string.action_ok)
                .setPositiveButton(R.string.action_ok_help, this::onPositiveClick)
                .setNegativeButton(android.R.string.cancel, this::onNegativeClick)
                .setOnCancelListener(this::onCancelClick)
                .createAlertDialog();

        // Shown from the constructor once the alert dialog is created.
        show();
    }

    // ==================== Click Handlers ====================

    private void onFirstSwitchClick(SwitchCompat switchView, AppCompatActivity activity, View v) {
        // The first switch always stays on
        switchView.setChecked(true);
        // Always true after the line above, so true is what gets saved. For example, a tap that
        // turned the switch off is reverted and stored as on.
        this.firstSwitchOn = switchView.isChecked();

        // Save to settings
        MyApp.settings.setFirstSwitchOn(firstSwitchOn);
        MyApp.settings.save(activity);
    }

    private void onSecondSwitchClick(SwitchCompat switchView, AppCompatActivity activity, View v) {
        // Reads the state the click already toggled and saves it immediately. For example, turning
        // it off writes false before OK or cancel is pressed.
        this.secondSwitchOn = switchView.isChecked();

        // Save to settings
        MyApp.settings.setSecondSwitchOn(secondSwitchOn);
        MyApp.settings.save(activity);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                // Passes the field values, which already match what was saved on each click.
                listener.onConfirm(this, firstSwitchOn, secondSwitchOn);
            }
        } catch (Exception ignored) {
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A back press or outside tap ends the same way as the negative button.
     */
    private void onCancelClick(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    // ==================== Listener ====================

    public static abstract class SwitchDialogListener {

        /**
         * Called when user confirms the dialog
         * @param dialog The dialog instance
         * @param firstSwitchOn State of first switch
         * @param secondSwitchOn State of second switch
         */
        public abstract void onConfirm(SwitchSettingsDialog dialog, boolean firstSwitchOn, boolean secondSwitchOn);

        /**
         * Called when user cancels the dialog
         * @param dialog The dialog instance
         */
        public void onCancel(SwitchSettingsDialog dialog) {
        }
    }
}
