/*
 * Wraps the platform FileObserver for one path and forwards each raw event, along with itself, to
 * one optional WatchListener.
 */
package app.catalog;

import android.os.FileObserver;

public class FileWatcher extends FileObserver {

    /**
     * Kept so that a WatcherGroup can match watchers by path and resolve event paths against it.
     */
    private final String path;
    public FileWatcher(String path) {
        super(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    private boolean watching = false;
    public static interface WatchListener{ void onEvent2(FileWatcher fw, int event, String path);}

    private WatchListener listener = null;
    public void setListener(WatchListener listener){
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        try{
            // FileObserver delivers events on its own thread, so listener exceptions are swallowed
            // there.
            if(listener != null) listener.onEvent2(this, event, path);
        }catch(Exception e) {
        }
    }

    @Override
    public void startWatching() {
        try{
            // Set before the super call, so it reflects the request even if starting throws.
            watching = true;
            super.startWatching();
        }catch(Exception e) {
        }
    }

    @Override
    public void stopWatching() {
        try{
            watching = false;
            super.stopWatching();
        }catch(Exception e) {
        }
    }

}
