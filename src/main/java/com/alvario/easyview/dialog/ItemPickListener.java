/*
 * Writes the host path picked from the choice list into the dialog's host field; the picked index
 * selects the matching entry of paths, and a bad index is ignored.
 */
package com.alvario.easyview.dialog;

import android.widget.EditText;

import java.util.List;

import app.remote.ViewUtils;

class ItemPickListener extends ViewUtils.SelectionCallback {
    final FolderListCallback owner;
    final EditText text;
    final List<String> paths;


    ItemPickListener(FolderListCallback owner, EditText text, List<String> paths) {
        this.owner = owner;
        this.text = text;
        this.paths = paths;
    }

    @Override
    public boolean onSelected(int index) {
        try {
            ViewUtils.setText(text, paths.get(index));
        } catch (Exception ignored) {
        }
        return true;
    }
}
