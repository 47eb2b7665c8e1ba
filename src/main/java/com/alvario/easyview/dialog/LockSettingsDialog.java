/*
 * Builds a non-cancelable lock settings dialog with add-lock and remove-lock buttons. Its switches
 * for password lock, root clear password and large password each save to MyApp.settings when
 * clicked. Turning the lock on with no stored password opens an alert that offers to set one; a
 * LockResultListener then syncs the switch with the outcome. If no password is stored when that
 * alert closes, the switch goes back off. OK and cancel both end in the ConfirmCallback.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.theme.ThemeStyle;

import app.viewer.PassLockHelper;
import app.viewer.ThemeHelper;

public class LockSettingsDialog extends BaseDialog2 {
    private final static ThemeStyle theme = ThemeStyle.DARK;

    /**
     * Empty default; onDismissed calls it.
     */
    public abstract static class ConfirmCallback {
        public void onResult() {
        }
    }

    private final ConfirmCallback listener;

    public LockSettingsDialog(final AppCompatActivity activity, final boolean isSD, ConfirmCallback listener) {
        super(activity, R.layout.dialog8, 0, theme, true);
        // Marks the builder non-cancelable before createAlertDialog runs.
        getBuilder().cancelable = false;
        this.listener = listener;  // callback
        // Add-lock button
        View tv_add = getContentView().findViewById(R.id.btn_add_lock);
        if (tv_add != null) {
            tv_add.setOnClickListener(v -> onSetClick(v));
        }

        // Remove-lock button
        View tv_remove = getContentView().findViewById(R.id.btn_remove_lock);
        if (tv_remove != null) {
            tv_remove.setOnClickListener(v -> onDeleteClick(v));
        }

        // Switch: Enable lock
        SwitchCompat sw_add = (SwitchCompat) getContentView().findViewById(R.id.swPassword);
        if (sw_add != null) {
            sw_add.setChecked(MyApp.settings.isPasswordLock());
            sw_add.setOnClickListener(v -> onLockToggled(sw_add, activity, v));
        }

        // Switch: SET ROOT CLEAR PASS
        SwitchCompat sw_clearpass = (SwitchCompat) getContentView().findViewById(R.id.sw_root_clearpassword);
        if (sw_clearpass != null) {
            sw_clearpass.setChecked(MyApp.settings.isRootClearPassword());
            sw_clearpass.setOnClickListener(v -> onClearPassToggled(sw_clearpass, activity, v));
        }

        // Switch: Large password
        SwitchCompat swLargePass = getContentView().findViewById(R.id.swLargePassword);
        if (swLargePass != null) {
            swLargePass.setChecked(MyApp.settings.isLargePassword());
            swLargePass.setOnClickListener(v -> onLargePasswordToggled(swLargePass, activity, v));
        }

        // OK dismisses and notifies directly; cancel reaches the same onDismissed through the
        // cancel listener.
        setPositiveButton(R.string.str_ok, (d, w) -> { dismissDialog(d, w); onDismissed(d); })
                .setOnCancelListener(d -> onDismissed(d))
                .createAlertDialog();

        rebuild();
        this.addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                super.onShow();
            }
        });
    }

    /**
     * Starts the password screen in DEL mode with no callback, so the lock switch is not updated
     * afterwards.
     */
    private void deleteLock() {
        try {
            PassLockHelper.startPassActivity(getActivity(), MyApp.settings.getBrowseResult(), PassLockHelper.PassMode.DEL);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the password screen in NEW mode; the callback may be null.
     */
    private void setLock(PassLockHelper.PassCallback listener) {
        try {
            PassLockHelper.startPassActivity(getActivity(), MyApp.settings.getBrowseResult(), PassLockHelper.PassMode.NEW, listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * OK on the no-lock alert starts setting a new password, with LockResultListener updating the
     * switch.
     */
    private void onSetConfirmed(SwitchCompat sw_add, AppCompatActivity activity, DialogInterface di, int id) {
        this.setLock(new LockResultListener(this, sw_add, activity));
    }

    /**
     * Runs whenever the alert closes, OK included. If no password is stored at that point, the
     * switch and the setting go back off; a LockResultListener success can turn them on again.
     */
    private static void onSwitchOff(final AppCompatActivity activity, SwitchCompat sw_add, DialogInterface di) {
        String pass = MyApp.settings.readStoredPassword(activity);
        if (pass.isEmpty()) {
            sw_add.setChecked(false);
            MyApp.settings.setPasswordLock(sw_add.isChecked());
            MyApp.settings.saveSettings(activity);
        }
    }

    /**
     * Unchecking, or checking when a password already exists, saves the switch state directly.
     * Checking with an empty stored password instead shows the alert and returns early, leaving
     * the saved setting unchanged at that point.
     */
    private void onLockToggled(final SwitchCompat sw_add, final AppCompatActivity activity, View v) {
        if (sw_add.isChecked()) {
            String pass = MyApp.settings.readStoredPassword(activity);
            if (pass.isEmpty()) {
                AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity)
                        .setTitle(R.string.dialog_title_alert)
                        .setMessage(R.string.msg_no_lock_set)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, (di, id) -> onSetConfirmed(sw_add, activity, di, id));
                builder.setOnDismissListener(di -> onSwitchOff(activity, sw_add, di));
                ThemeHelper.showBuilderDialog(activity, builder);
                return;
            }
        }
        MyApp.settings.setPasswordLock(sw_add.isChecked());
        MyApp.settings.saveSettings(activity);
    }

    private void onClearPassToggled(final SwitchCompat sw_clearpass, final AppCompatActivity activity, View v) {
        MyApp.settings.setRootClearPassword(sw_clearpass.isChecked());
        MyApp.settings.saveSettings(activity);
        // After saving, the dialog's activity is passed to applyPasswordSettings.
        MyApp.settings.applyPasswordSettings(getActivity());
    }

    /**
     * @param swLargePass Switch: large password
     */
    private static void onLargePasswordToggled(SwitchCompat swLargePass, final AppCompatActivity activity, View v) {
        MyApp.settings.setLargePassword(swLargePass.isChecked());
        MyApp.settings.saveSettings(activity);
    }

    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    private void onDismissed(DialogInterface d) {
        try {
            if (this.listener != null) {
                this.listener.onResult();
            }
        } catch (Exception ignored) {
        }
    }

    private void onDeleteClick(View v) {
        this.deleteLock();
    }

    /**
     * No callback here, so the lock switch does not change after this password screen.
     */
    private void onSetClick(View v) {
        this.setLock(null);
    }
}
