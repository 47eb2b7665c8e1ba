/*
 * Receives the result of a catalog load started by CatalogEditDialog.saveFields. On an entry it
 * shows the feed title, stores that title on the dialog's working entry and enables the progress
 * view. On an error it only disables that view. Both updates are passed to ThreadUtils.runOnUi
 * with the activity.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.download.ThreadUtils;
import app.remote.ViewUtils;

import opds.CatalogLoader;
import opds.FeedEntry;

class FetchCallback implements CatalogLoader.EntryCallback {
    final CatalogEditDialog dialog;
    final AppCompatActivity activity;
    /**
     * The status view passed by saveFields; it is enabled on success and disabled on error.
     */
    final View progressView;
    final View resultView;

    FetchCallback(CatalogEditDialog dialog, AppCompatActivity activity, View progressView, View resultView) {
        this.dialog = dialog;
        this.activity = activity;
        this.progressView = progressView;
        this.resultView = resultView;
    }

    private static void hideView(View view) {
        try {
            ViewUtils.setEnabled(view, false);
        } catch (Exception ignored) {
        }
    }

    private void showResult(View textView, FeedEntry entry, View cancelView) {
        try {
            ViewUtils.setText(textView, entry.title);
            // The title is stored on the dialog's entry too, so a later save keeps it; a null
            // entry throws here and the rest of the update is skipped.
            CatalogEditDialog.getCatalog(dialog).setTitle(entry.title);
            ViewUtils.setEnabled(cancelView, true);
            cancelView.invalidate();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onEntry(FeedEntry entry) {
        try {
            ThreadUtils.runOnUi(activity, () -> showResult(resultView, entry, progressView));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(String message) {
        try {
            // An error leaves the result view and the stored title unchanged.
            ThreadUtils.runOnUi(activity, () -> hideView(progressView));
        } catch (Exception ignored) {
        }
    }
}
