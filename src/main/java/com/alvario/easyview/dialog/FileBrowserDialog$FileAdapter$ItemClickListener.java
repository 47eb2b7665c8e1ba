/*
 * Handles a tap on one feed entry in the file browser by opening a TaskRunner for that entry. The
 * runner is built from the adapter's dialog activity and session. Its callback takes a downloader
 * from the dialog's searcher. When the runner reports a selected entry, the callback opens that
 * entry through the dialog and then returns the default result. Any failure while building or
 * showing the runner is swallowed, so a failed tap does nothing visible.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.view.View;

import app.download.FileDownloader;

import opds.FeedEntry;

class ItemClickListener implements View.OnClickListener {
        final FeedEntry item;
        final Context context;
        final FileBrowserDialog.FileAdapter   adapter;

        ItemClickListener(FileBrowserDialog.FileAdapter adapter, FeedEntry item, Context context) {
            this.adapter = adapter;
            this.item = item;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            try {
                TaskRunner runner = new TaskRunner(adapter.dialog.getActivity(), FileBrowserDialog.getSession(adapter.dialog), item, new TaskRunner.TaskCallback() {
                    @Override
                    public FileDownloader getDownloader() {
                        return FileBrowserDialog.getSearcher(adapter.dialog).createAuthenticatedClient();
                    }

                    @Override
                    public boolean onEntrySelected(FeedEntry entry) {
                        // If opening the entry fails, the error is ignored so the base handler
                        // still runs and its result is returned.
                        try {
                            FileBrowserDialog.openEntryOn(adapter.dialog, context, entry, null);
                        } catch (Exception e) {}

                        return super.onEntrySelected(entry);
                    }
                });

                runner.show();
            } catch (Exception e) {}
        }
    }
