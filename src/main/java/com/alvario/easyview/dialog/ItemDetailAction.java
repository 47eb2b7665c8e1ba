/*
 * Close listener for the browser dialog opened on a tapped row; it keeps the adapter it was
 * created for.
 */
package com.alvario.easyview.dialog;

class ItemDetailAction extends FileBrowserDialog.CloseListener
{
    final ItemListDialog.ItemAdapter adapter;

    ItemDetailAction(ItemListDialog.ItemAdapter adapter)
    {
        this.adapter = adapter;
    }
}
