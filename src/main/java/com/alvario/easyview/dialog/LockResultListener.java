/*
 * Receives the outcome of setting a new password and keeps the lock switch in step. Success turns
 * the switch and the password-lock setting on, failure turns both off, and either way settings are
 * saved at once.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;

import app.viewer.PassLockHelper;

class LockResultListener extends PassLockHelper.PassCallback {
    final LockSettingsDialog owner;
    final SwitchCompat sw_add;
    final AppCompatActivity activity;

    LockResultListener(LockSettingsDialog lockSettingsDialog, SwitchCompat sw_add1, AppCompatActivity activity1) {
        owner = lockSettingsDialog;
        sw_add = sw_add1;
        activity = activity1;
    }

    @Override
    public void onSuccess() {
        sw_add.setChecked(true);
        // The setting is read back from the switch, so the two match.
        MyApp.settings.setPasswordLock(sw_add.isChecked());  // Enable password lock
        MyApp.settings.saveSettings(activity);
    }

    @Override
    public void onFailure() {
        sw_add.setChecked(false);
        MyApp.settings.setPasswordLock(sw_add.isChecked());
        MyApp.settings.saveSettings(activity);
    }
}
