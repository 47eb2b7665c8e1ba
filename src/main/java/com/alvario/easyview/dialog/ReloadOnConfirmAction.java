/*
 * Callback given to the edit dialog opened from the header action button. onRemove always reloads
 * the list with the stored activity and returns true, unlike RefreshAfterConfirmAction, which
 * returns the base result.
 */
package com.alvario.easyview.dialog;

import androidx.appcompat.app.AppCompatActivity;

class ReloadOnConfirmAction extends CatalogEditDialog.SaveCallback
{
    final ItemListDialog dialog;
    final AppCompatActivity activity;

    ReloadOnConfirmAction(ItemListDialog dialog, AppCompatActivity activity)
    {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public boolean onRemove()
    {
        ItemListDialog.refresh(dialog, activity);
        return true;
    }
}
