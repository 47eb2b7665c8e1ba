package app.download;

/**
 * Progress of one download, reported by the downloaders: start, progress, the last block, then
 * onComplete or onError. Every step is optional for a listener.
 */
public abstract class DownloadListener {

    public void onProgressStart(long current, long total) {
    }

    public void onProgress(long current, long total) {
    }

    public void onProgressEnd(long current, long total) {
    }

    public void onSpeed(long bytesPerSecond, long remainSeconds) {
    }

    public void onRetry(long retryCount, long maxRetry) {
    }

    public void onComplete() {
    }

    public void onError(String message) {
    }
}
