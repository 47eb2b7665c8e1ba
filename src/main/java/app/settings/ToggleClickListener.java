package app.settings;

import android.view.View;

import app.catalog.BookEntry;

import com.alvario.easyview.recyclerview.FileListManager;

/**
 * The favorite button of a find result row: adds the entry to the favorites, or removes it when
 * it is one already (isFavor).
 */
class ToggleClickListener implements View.OnClickListener {
    final FindController controller;
    final BookEntry entry;
    final boolean isFolder;
    final boolean isFavor;
    final FileListManager adapter;
    final int position;

    ToggleClickListener(FindController controller, BookEntry entry, boolean isFolder, boolean isFavor, FileListManager adapter, int position) {
        this.controller = controller;
        this.entry = entry;
        this.isFolder = isFolder;
        this.isFavor = isFavor;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FindController.onCheckClickStatic(controller, entry, isFolder, isFavor, adapter, position, v);
    }
}
