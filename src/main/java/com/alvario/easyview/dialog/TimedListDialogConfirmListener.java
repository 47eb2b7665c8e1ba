/*
 * Reacts to the edit dialog opened from TimedListDialog's confirm button. A reported change clears
 * the title cache and starts a new load through the dialog's static wrappers.
 */
package com.alvario.easyview.dialog;

import app.prefs.TextBuilder;

import androidx.appcompat.app.AppCompatActivity;

class TimedListDialogConfirmListener extends TextEditDialog.EditCallback {
    final TimedListDialog owner;
    final AppCompatActivity activity;
    final TextBuilder builder;

    TimedListDialogConfirmListener(TimedListDialog owner, AppCompatActivity activity, TextBuilder builder) {
        this.owner = owner;
        this.activity = activity;
        this.builder = builder;
    }

    /**
     * Returns true whether or not the edit changed anything; only a change triggers the reload.
     */
    @Override
    public boolean onChanged(TextEditDialog dialog, boolean modified) {
        if (modified) {
            TimedListDialog.clearCache(owner, activity);
            TimedListDialog.startLoad(owner, activity, builder);
        }
        return true;
    }
}
