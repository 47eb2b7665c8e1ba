/*
 * Handles a long press on one catalog row. It builds a menu of four localized labels, anchors it
 * at the row's container, and lets ItemMenuListener act on the chosen index. The adapter, context,
 * holder, entry and position are stored from bind time. The menu and its callbacks use them to act
 * on that entry and reach the owning dialog without looking anything up again.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.view.View;

import com.alvario.easyview.R;

import app.remote.ViewUtils;
import opds.DictionaryEntry;

import java.util.ArrayList;
import java.util.List;

class ItemLongClickListener implements View.OnLongClickListener
{
    final ItemListDialog.ItemAdapter adapter;
    final Context context;
    final ItemListDialog.ItemAdapter.ItemViewHolder holder;
    final DictionaryEntry item;
    final int position;

    ItemLongClickListener(
            ItemListDialog.ItemAdapter adapter,
            Context context,
            ItemListDialog.ItemAdapter.ItemViewHolder holder,
            DictionaryEntry item, int position
    )
    {
        this.adapter = adapter;
        this.context = context;
        this.holder = holder;
        this.item = item;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view)
    {
        try
        {
            // The order of these labels fixes the indexes 0 to 3 that ItemMenuListener.onSelected
            // switches on, so reordering here means changing the branches there.
            List menuItems = new ArrayList();
            menuItems.add(ViewUtils.getString(this.context, R.string.action_edit));
            menuItems.add(ViewUtils.getString(this.context, R.string.title_change_name));
            menuItems.add(ViewUtils.getString(this.context, R.string.action_reload));
            menuItems.add(ViewUtils.getString(this.context, R.string.action_remove));

            ViewUtils.showListDialog(this.holder.getContainer(), menuItems, new ItemMenuListener(this));
        }
        catch (Exception ex)
        {
        }

        // Returns true even when building the menu failed, so the long press is always consumed.
        return true;
    }
}
