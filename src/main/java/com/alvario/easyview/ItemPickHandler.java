/*
 * Selection callback for a choice dialog: the picked position indexes the list the callback was
 * built with, and that entry is opened on the outer handler's activity with the captured storage
 * type.
 */
package com.alvario.easyview;

import java.util.List;

import app.remote.StorageType;
import app.remote.ViewUtils;

class ItemPickHandler extends ViewUtils.SelectionCallback {
    final ListPickHandler outer;
    final StorageType storageType;
    final List<String> list;

    ItemPickHandler(ListPickHandler outer, StorageType storageType, List<String> list) {
        this.outer = outer;
        this.storageType = storageType;
        this.list = list;
    }

    @Override
    public boolean onSelected(int position) {
        try {
            actMain.openItem(this.outer.activity, this.storageType, (String) list.get(position));
        } catch (Exception e) {
        }
        // Returns true whether opening succeeded or threw; an out-of-range position is swallowed
        // by the catch.
        return true;
    }
}
