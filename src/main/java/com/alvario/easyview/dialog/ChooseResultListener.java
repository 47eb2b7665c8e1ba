/*
 * Updates one long-pressed catalog row with a freshly fetched entry. The fetched title is written
 * onto the stored item, and the item is saved back to settings. Its cached data is dropped by key,
 * only that row is redrawn, and a completion message is shown. The listener reaches the item, the
 * context and the owning dialog through the ItemMenuListener, and through that menu's long-press
 * listener.
 */
package com.alvario.easyview.dialog;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.settings3.LogLevel;
import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import opds.CatalogLoader;
import opds.FeedEntry;

class ChooseResultListener implements CatalogLoader.EntryCallback
{
    final ItemMenuListener menu;

    ChooseResultListener(ItemMenuListener menu)
    {
        this.menu = menu;
    }

    @Override
    public void onEntry(FeedEntry entry)
    {
        menu.longClick.item.setTitle(entry.title);
        MyApp.settings.addDictEntry(menu.longClick.context, menu.longClick.item);
        CacheManager.removeByKey(menu.longClick.context, menu.longClick.item.getKey());
        // The row index is the position captured when the long-press listener was built during
        // binding, not a fresh lookup of the item in the adapter.
        ItemListDialog.getAdapter(menu.longClick.adapter.dialog).notifyItemChanged(menu.longClick.position);

        MessageDispatcher.showLevelResourceFlagged(
                menu.longClick.context,
                LogLevel.SYSTEM,
                R.string.title_complete,
                false
        );
    }

    @Override
    public void onError(String message)
    {
    }
}
