package app.viewer;

import android.content.Context;

import app.decode.ThumbHelper;

import com.alvario.easyview.ezview.TextPageView;

import java.util.TimerTask;

/**
 * One tick of PreviewCache's worker timer: takes the next queued key, makes the thumbnail (and,
 * when enabled, the book info) for it and reports the book to the callback. An empty queue ends
 * the run. A tick that finds the previous one still busy does nothing.
 */
class LoadTask extends TimerTask {
    private final PreviewCache.Worker worker;
    private final Context context;
    private final boolean loadEpubInfo;
    private final PreviewCache.Callback callback;

    LoadTask(PreviewCache.Worker worker, Context context, boolean loadEpubInfo, PreviewCache.Callback callback) {
        this.worker = worker;
        this.context = context;
        this.loadEpubInfo = loadEpubInfo;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (PreviewCache.Worker.isBusy(worker)) {
            return;
        }
        PreviewCache.Worker.setBusy(worker, true);
        try {
            String key = PreviewCache.takeNextKey();
            if (key == null || key.length() < 3) {
                finish();
                return;
            }
            // Key layout (PreviewCache.keyFor): hidden flag, "9", absolute path.
            boolean folder = key.charAt(0) == '1';
            String bookPath = key.substring(2);
            if (folder) {
                String first = ThumbHelper.findFirstEntry(context, bookPath);
                if (!first.isEmpty()) {
                    ThumbHelper.saveThumbnailFromSource(context, bookPath, first);
                }
            } else {
                TextPageView view = PreviewCache.Worker.getView(worker);
                if (view != null) {
                    view.resolveCachedFile(context, bookPath, "");
                }
                if (loadEpubInfo) {
                    PreviewCache.fetchInfo(context, bookPath, "", true);
                }
            }
            if (callback != null) {
                callback.onItem(context, bookPath);
            }
        } catch (Exception ignored) {
        } finally {
            PreviewCache.Worker.setBusy(worker, false);
        }
    }

    private void finish() {
        cancel();
        PreviewCache.Worker.setStartTime(worker, 0L);
        try {
            if (PreviewCache.Worker.getTimer(worker) != null) {
                PreviewCache.Worker.getTimer(worker).cancel();
            }
        } catch (Exception ignored) {
        }
        if (callback != null) {
            callback.onDone(context);
        }
    }
}
