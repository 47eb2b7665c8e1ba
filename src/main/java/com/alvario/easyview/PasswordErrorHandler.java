/*
 * Sync callback that treats both completion and failure as a sync password error. It resets
 * SyncManager.nextSyncTime to 0, shows the password-error string, then posts WM_PASS_CHECK_ERROR
 * to the activity with a delay of 300.
 */
package com.alvario.easyview;

import app.settings3.AppMessage;

import app.viewer.SyncManager;

class PasswordErrorHandler extends SyncManager.SyncCallback {
    final actMain activity;

    PasswordErrorHandler(actMain activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(String error) {
        onComplete(error);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.active = true;
    }

    @Override
    public void onComplete(String data) {
        super.onComplete(data);
        try {
            SyncManager.nextSyncTime = 0;
            SyncManager.showMessage(this.activity.getApplicationContext(), R.string.sync_password_error, true);
            actMain.postMessageDelayed(this.activity, AppMessage.WM_PASS_CHECK_ERROR, 300, new String[0]);
        } catch (Exception ex) {
        }
    }
}
