/*
 * Callback given to the edit dialog for an existing entry. When onRemove fires, it reloads the
 * owning list through the menu's stored long-press data, then returns the base SaveCallback's
 * result.
 */
package com.alvario.easyview.dialog;

class RefreshAfterConfirmAction extends CatalogEditDialog.SaveCallback
{
    final ItemMenuListener menu;

    RefreshAfterConfirmAction(ItemMenuListener menu)
    {
        this.menu = menu;
    }

    @Override
    public boolean onRemove()
    {
        ItemListDialog.refresh(menu.longClick.adapter.dialog, menu.longClick.adapter.dialog.getActivity());
        return super.onRemove();
    }
}
