package app.settings;

import android.view.View;

import app.catalog.BookEntry;

import com.alvario.easyview.recyclerview.FileListManager;

/**
 * The history button of a find result row: adds the entry to the history, or removes it when it
 * is there already (isFavor).
 */
class PlayClickListener implements View.OnClickListener {
    final FindController controller;
    final boolean isFavor;
    final BookEntry entry;
    final FileListManager adapter;
    final int position;

    PlayClickListener(FindController controller, boolean isFavor, BookEntry entry, FileListManager adapter, int position) {
        this.controller = controller;
        this.isFavor = isFavor;
        this.entry = entry;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FindController.onPlayClickStatic(controller, isFavor, entry, adapter, position, v);
    }
}
