/*
 * Sync callback that refreshes the activity after a sync completes or fails, letting the base
 * class handle the event first in each case; onStart marks it active.
 */
package com.alvario.easyview;

import app.viewer.SyncManager;

class RefreshHandler extends SyncManager.SyncCallback {
    final actMain activity;

    RefreshHandler(actMain activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(String error) {
        super.onFailure(error);
        actMain.refresh(this.activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.active = true;
    }

    @Override
    public void onComplete(String data) {
        super.onComplete(data);
        actMain.refresh(this.activity);
    }
}
