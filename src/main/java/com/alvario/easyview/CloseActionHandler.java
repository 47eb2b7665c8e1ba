/*
 * Sync callback that, after a sync completes or fails, acts on the auto-save-after setting.
 * CLOSE_APP posts an exit message to the activity, CLOSE_FILE sends a direct view-close message
 * over both the settings message channel and the frame channel, and NONE does nothing. onFailure
 * routes into onComplete, so both outcomes take the same path.
 */
package com.alvario.easyview;

import app.settings3.AppMessage;
import app.settings3.AutoSaveAfter;

import app.viewer.SyncManager;

class CloseActionHandler extends SyncManager.SyncCallback {
    final actMain activity;

    CloseActionHandler(actMain activity) {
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
            AutoSaveAfter type = MyApp.settings.getAutoSaveAfter();
            if (type == AutoSaveAfter.NONE) {
                return;
            }
            if (type == AutoSaveAfter.CLOSE_APP) {
                actMain.postMessage(this.activity, AppMessage.WM_APP_EXIT, new String[0]);
            } else if (type == AutoSaveAfter.CLOSE_FILE) {
                MyApp.settings.sendMessage(AppMessage.WM_VIEW_CLOSE_DIRECT.getValue(), new String[0]);
                MyApp.settings.sendFrameMessage(AppMessage.WM_VIEW_CLOSE_DIRECT.getValue(), new String[0]);
            }
            // Reached for every setting except NONE. The NONE return and any caught exception
            // leave active as onStart set it.
            this.active = false;
        } catch (Exception ex) {
        }
    }
}
