package com.alvario.easyview.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.ThreadUtils;
import app.viewer.ThemeHelper;
import opds.CatalogLoader;
import opds.DictionaryEntry;
import opds.FeedEntry;

/**
 * Detail view of one catalog feed entry: its title, author and summary. An entry that can be
 * fetched gets an open button that hands it back to the caller, which opens or downloads it. The
 * cover is fetched with the caller's downloader into the catalog's icon cache and shown when it
 * arrives.
 */
public class TaskRunner {

    public static abstract class TaskCallback {
        /** The downloader that fetches the entry's files with the catalog's credentials. */
        public abstract FileDownloader getDownloader();

        /** The user chose to open the entry; true when it was handled. */
        public boolean onEntrySelected(FeedEntry entry) {
            return true;
        }
    }

    private final AppCompatActivity activity;
    private final DictionaryEntry session;
    private final FeedEntry item;
    private final TaskCallback callback;

    public TaskRunner(AppCompatActivity activity, DictionaryEntry session, FeedEntry item, TaskCallback callback) {
        this.activity = activity;
        this.session = session;
        this.item = item;
        this.callback = callback;
    }

    public void show() {
        AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
        builder.setTitle(item.title);

        StringBuilder text = new StringBuilder();
        if (!item.author.isEmpty()) {
            text.append(item.author).append("\n\n");
        }
        String summary = !item.summary.isEmpty() ? item.summary : item.content;
        text.append(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY).toString().trim());
        builder.setMessage(text.toString());

        ImageView cover = new ImageView(activity);
        cover.setAdjustViewBounds(true);
        builder.setView(cover);
        loadCover(cover);

        if (!item.getDisplayName().isEmpty()) {
            builder.setPositiveButton(R.string.tip_open, (dialog, which) -> callback.onEntrySelected(item));
        }
        builder.setNegativeButton(R.string.close, null);
        ThemeHelper.showBuilderDialog(activity, builder);
    }

    private void loadCover(final ImageView view) {
        final String url = !item.icon.isEmpty() ? item.icon : item.up;
        if (url.isEmpty() || callback.getDownloader() == null) {
            return;
        }
        final String file = CatalogLoader.getIconPath(activity, session.getKey(), url);
        callback.getDownloader().download(url, file, new DownloadListener() {
            @Override
            public void onComplete() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file);
                if (bitmap != null) {
                    ThreadUtils.runOnUi(activity, () -> view.setImageBitmap(bitmap));
                }
            }
        });
    }
}
