/*
 * Carries out the choice made in a row's long-press menu, reaching the entry, context and owning
 * dialog through the stored ItemLongClickListener. Index 0 opens the edit dialog for the entry.
 * Index 1 fetches the entry again and passes the result to ChooseResultListener. Index 2 saves the
 * entry as not visible and reloads. Index 3 asks for confirmation before deleting the entry from
 * settings and cache. Changes that alter the list end with ItemListDialog.refresh, either directly
 * or through a callback.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.viewer.CacheManager;
import app.viewer.ThemeHelper;
import opds.CatalogLoader;
import opds.DictionaryEntry;

class ItemMenuListener extends ViewUtils.SelectionCallback
{
    final ItemLongClickListener longClick;

    ItemMenuListener(ItemLongClickListener longClick)
    {
        this.longClick = longClick;
    }

    /**
     * Removes the stored records by both id and key, then drops cached data by key. The reload
     * comes last so that the refreshed list no longer contains the entry.
     */
    private void removeItem(Context context, DictionaryEntry item, DialogInterface dialog, int which)
    {
        MyApp.settings.removeById(context, item.getId());
        MyApp.settings.removeByKey(context, item.getKey());

        CacheManager.removeByKey(context, item.getKey());
        ItemListDialog.refresh(this.longClick.adapter.dialog, this.longClick.adapter.dialog.getActivity());
    }

    private static void doNothing(DialogInterface dialog, int which)
    {
    }

    @Override
    public boolean onSelected(int index)
    {
        try
        {
            // Any index other than 0 to 3 does nothing, but the method still returns true.
            if (index == 0)
            {
                new CatalogEditDialog(
                        this.longClick.adapter.dialog.getActivity(),
                        longClick.item,
                        new RefreshAfterConfirmAction(this)
                ).show();
            }
            else if (index == 1)
            {
                CatalogLoader catalogLoader = new CatalogLoader();

                catalogLoader.fetchEntry(
                        longClick.context,
                        longClick.item.getKey(),
                        longClick.item.getId(),
                        new ChooseResultListener(this)
                );
            }
            else if (index == 2)
            {
                // Hiding means saving the entry with visible false; reload then filters it out
                // while it stays in settings.
                longClick.item.setVisible(false);
                MyApp.settings.addDictEntry(longClick.context, longClick.item);

                ItemListDialog.refresh(this.longClick.adapter.dialog, this.longClick.adapter.dialog.getActivity());
            }
            else if (index == 3)
            {
                AlertDialog.Builder alertBuilder = ThemeHelper.createDialogBuilder(longClick.context);

                // The entry title appears in brackets on its own line above the prompt. Removal
                // happens only through the positive button.
                alertBuilder.setMessage("[" + longClick.item.getTitle() + "]\n" + ViewUtils.getString(longClick.context, R.string.delete_catalog_prompt))
                        .setPositiveButton(R.string.action_ok, (dialog, median) -> removeItem(longClick.context, longClick.item, dialog, median))
                        .setNegativeButton(R.string.action_cancel, (dialog, median) -> doNothing(dialog, median));

                ThemeHelper.showBuilderDialog(longClick.context, alertBuilder);
            }
        }
        catch (Exception ex)
        {
        }

        return true;
    }
}
