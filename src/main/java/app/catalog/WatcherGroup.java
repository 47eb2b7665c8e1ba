/*
 * Groups one FileWatcher per distinct normalized path, with each watcher reporting back to the
 * group. The group filters the event types and passes the rest to one outer listener. Adding a
 * path stops every watcher and restarts them only if the group was watching, so watchers stay idle
 * until startAll is called.
 */
package app.catalog;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.remote.ViewUtils;

public class WatcherGroup implements FileWatcher.WatchListener{

    /**
     * Watchers are only added, never removed, and each stored path is already normalized.
     */
    private final List watchers = new ArrayList<FileWatcher>();
    private boolean watching = false;

    /**
     * The listener is set before addWatch; the first watcher stays stopped until startAll.
     */
    public WatcherGroup(String path, FileWatcher.WatchListener listener){
        this.listener = listener;
        addWatch(path);
    }

    public void addWatch(String path){

        path = ViewUtils.normalizePath(path);
        if(path.isEmpty()) return;

        boolean tmpWatching = isWatching();

        // A duplicate path also stops the existing watchers and then restarts them if they were
        // running.
        stopAll();

        if(!containsPath(path)){

            FileWatcher watcher = new FileWatcher(path);
            watcher.setListener(this);

            watchers.add(watcher);
        }

        if(tmpWatching) startAll();
    }

    public boolean containsPath(String path){

        // Normalized the same way as in addWatch, so the equality test compares like forms.
        path = ViewUtils.normalizePath(path);

        for(Iterator it = watchers.iterator(); it.hasNext(); ){
            FileWatcher watcher = (FileWatcher)it.next();
            if(watcher != null)
                if(watcher.getPath().equals(path)) return true;
        }

        return false;
    }

    public boolean isWatching()
    {
        return watching;
    }

    public void startAll(){
        try{
            watching = true;
            for(Iterator it = watchers.iterator(); it.hasNext(); ){
                FileWatcher watcher = (FileWatcher)it.next();
                watcher.startWatching();
            }
        }catch (Exception e){}
    }

    public void stopAll(){
        try{
            watching = false;
            for(Iterator it = watchers.iterator(); it.hasNext(); ){
                FileWatcher watcher = (FileWatcher)it.next();
                watcher.stopWatching();
            }
        }catch (Exception e){}
    }

    private FileWatcher.WatchListener listener = null;

    @Override
    public void onEvent2(FileWatcher fw, int event, String path) {
        try{

            boolean accept = true;

            // Only exact matches of these constants pass; any other value is dropped.
            switch (event) {
                case FileObserver.MODIFY: /* file was modified.             */
                case FileObserver.MOVED_FROM:
                case FileObserver.CREATE:
                case FileObserver.DELETE: /* file/directory was deleted.    */
                case FileObserver.DELETE_SELF: /* a watched file deleted itself. */
                    // Paths for these events go to ViewUtils.resolveWatchPath together with the
                    // watcher's own path.
                    path = ViewUtils.resolveWatchPath(fw.getPath(), path);
                    break;
                case FileObserver.MOVED_TO:
                // These are forwarded with the path exactly as received.
                case FileObserver.MOVE_SELF: /* a watched file moved itself.   */
                    break;
                default:
                    accept = false;
                    break;
            }

            if(accept) if(listener != null) listener.onEvent2(fw, event, path);

        }catch (Exception e){}
    }
}
