/*
 * Callback for the show/hide list dialog that reloads the catalog list only when onDone reports a
 * change; onDone(false) skips the reload. It always returns true.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

class ReloadOnCheckAction extends ShowHideListDialog.ChangeListener
{
    final ItemListDialog dialog;
    final AppCompatActivity activity;

    ReloadOnCheckAction(ItemListDialog dialog, AppCompatActivity activity)
    {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public boolean onDone(boolean changed)
    {
        if (changed)
            ItemListDialog.refresh(dialog, activity);

        return true;
    }
}
