/*
 * Walks a directory tree on a background thread and streams matching file paths to a
 * SearchListener. startScan and startFilteredScan each interrupt any earlier thread and then run
 * scan or scanFiltered. Those walk depth-first, buffer matches for each directory, and hand copies
 * of the buffer to onFilesFound in throttled batches, while onDirectory reports progress. On entry
 * to each directory the walk checks a static stopped flag, shared by every instance, and the
 * thread's interrupt status. When a listener is given, onFinished follows each run.
 */
package app.catalog;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cache.CachePaths;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

/*
    Searches directories for files, optionally filtered by extension,
    and reports the results to a listener from a background thread
*/

public class FileSearcher {

    /**
     * The most recent worker thread; it is replaced on each start, so only the newest run can be
     * interrupted through it.
     */
    private Thread thread = null;
    private String path = "";

    /**
     * Returns false when the walk is halted, or when the path resolves empty, to a file, to an
     * excluded place or to something that cannot be listed; it returns true once a directory has
     * been read.
     */
    private boolean scan(Context context, String path, String ext, boolean recursive, SearchListener callback) { // zwraca true jesli jest to folder

        // Checked only on entry, so after an interrupt the current loop still finishes its own
        // files, but every deeper call returns at once.
        if(isStopped() || Thread.currentThread().isInterrupted()) return false;
        if(path.isEmpty()) return false;

        List<String> fileList = new ArrayList<>();

        try {

            String sysPath = StoragePaths.resolveSpecialPath(context, path);
            if(sysPath.isEmpty()) return false;

            String cacheDir = CachePaths.getTypeDirPath(context, StorageType.NONE, false);

            // Anything under the cache directory is skipped, so files cached by the app are not
            // reported; an empty cache path turns the check off.
            if (!cacheDir.isEmpty()){
                if (sysPath.startsWith(cacheDir)) return false;
            }

            // Example: "jpg;png" becomes ";jpg;png;", and "photo.PNG" gives ";png;", which
            // matches. Recursive calls wrap it again into ";;jpg;png;;", which still holds the
            // same tokens. Entries must be lowercase, because only the file's extension is
            // lowercased.
            if(!ext.isEmpty()) ext = ";" + ext + ";"; // zamiast szukac w tablicy szukamy w stringu, i dodajemy ";" na poczatku i koncu, aby uniknac fragmentow rozszerzen, np "kt" z "txt"

            final File directory =  new File(sysPath);

            if (directory.isFile()) return false;
            // Substring match without regard to case: "/storage/emulated/0/Android/media" is
            // skipped, and so is any folder whose path holds "/android" anywhere.
            if (sysPath.toLowerCase().contains("/android")) return false;
            if (sysPath.toLowerCase().startsWith("/data/")) return false;

            // listFiles gives null for a directory that cannot be read or no longer exists, which
            // ends this branch quietly.
            final File[] files = directory.listFiles();
            if(files == null) return false;

            // Listener exceptions are swallowed so that a failing listener does not end the walk.
            try{
                if(callback != null){
                    callback.onDirectory(this, sysPath);
                }
            }catch (Exception e){}

            // Timers are kept per call and start at 0, so the first match in each directory fires
            // both callbacks at once; later matches fire them only after 300 ms and 500 ms have
            // passed.
            long msUpdDir = 0, msUpdList = 0;

            for (File file : files) {
                if(file.getName().equals(".") || file.getName().equals("..")) continue;
                if(!file.isFile()){
                    // The subdirectory is walked before this directory's pending matches are
                    // flushed, so batches from different levels can interleave.
                    if(recursive) scan(context, file.getAbsolutePath(), ext, recursive, callback);
                }
                else{
                    if(!ext.isEmpty()){
                        final String fileExt = ViewUtils.getFileExtension(file.getName()).toLowerCase();
                        if(fileExt.isEmpty() || !ext.contains(";" + fileExt + ";")) continue;
                    }

                    final String fpath = file.getAbsolutePath();
                    // Written by both walks into a static field, so it holds the newest match from
                    // any instance.
                    lastFoundPath = fpath;

                    fileList.add(fpath);

                    if((System.currentTimeMillis() - msUpdDir) > 300) {
                        msUpdDir = System.currentTimeMillis();
                        try{
                            if(callback != null){
                                callback.onDirectory(this, fpath);
                            }
                        }catch (Exception e){}
                    }

                    if((System.currentTimeMillis() - msUpdList) > 500) {
                        msUpdList = System.currentTimeMillis();
                        try{
                            if(callback != null){
                                // A copy is passed because the buffer is cleared right after,
                                // which lets the listener keep the list.
                                callback.onFilesFound(this, new ArrayList<>(fileList));
                            }
                        }catch (Exception e){}
                        fileList.clear();
                    }
                }
            }

        }catch (Exception e){
            // cancel leaves the flag false, so a failure here ends only this directory, and the
            // parent's loop goes on with its siblings.
            cancel();
            return false;
        }
        finally {
            // Runs on every exit, including the early returns, so matches still in the buffer are
            // delivered; when the buffer is empty nothing is sent.
            if(!fileList.isEmpty()){
                if(callback != null){
                    try{ callback.onFilesFound(this, new ArrayList<>(fileList)); }catch (Exception e){}
                }
                fileList.clear();
            }
        }

        return true;
    }

    /**
     * Static, so it is shared by every instance.
     */
    private static String lastFoundPath = "";
    /**
     * Walks like scan, but without the exclusions for the cache directory and "/data/", and it
     * accepts a null ext.
     */
    private boolean scanFiltered(Context context, String path, String ext, boolean recursive, SearchListener callback) {
        if(isStopped() || Thread.currentThread().isInterrupted()) return false;
        if(path.isEmpty()) return false;

        if(ext == null) ext = "";
        // an extension list containing this marker disables filtering
        if(ext.contains("@_$$_")) ext = "";

        List<String> fileList = new ArrayList<>();

        try {
            String sysPath = StoragePaths.resolveSpecialPath(context, path);
            if(sysPath.isEmpty()) return false;

            if(!ext.isEmpty()) ext = ";" + ext + ";"; // zamiast szukac w tablicy szukamy w stringu, i dodajemy ";" na poczatku i koncu, aby uniknac fragmentow rozszerzen, np "kt" z "txt"

            final File directory =  new File(sysPath);

            if (directory.isFile()) return false;
            if (sysPath.toLowerCase().contains("/android")) return false;

            final File[] files = directory.listFiles();
            if(files == null) return false;

            try{
                if(callback != null){
                    callback.onDirectory(this, sysPath);
                }
            }catch (Exception e){}

            long msUpdDir = 0, msUpdList = 0;

            for (File file : files) {
                if(file.getName().equals(".") || file.getName().equals("..")) continue;
                if(!file.isFile()){
                    if(recursive) scanFiltered(context, file.getAbsolutePath(), ext, recursive, callback);
                }
                else{
                    if(!ext.isEmpty()){
                        final String fileExt = ViewUtils.getFileExtension(file.getName()).toLowerCase();
                        if(fileExt.isEmpty() || !ext.contains(";" + fileExt + ";")) continue;
                    }

                    final String fpath = file.getAbsolutePath();
                    lastFoundPath = fpath;

                    fileList.add(fpath);

                    if((System.currentTimeMillis() - msUpdDir) > 300) {
                        msUpdDir = System.currentTimeMillis();
                        try{
                            if(callback != null){
                                callback.onDirectory(this, fpath);
                            }
                        }catch (Exception e){}
                    }

                    if((System.currentTimeMillis() - msUpdList) > 500) {
                        msUpdList = System.currentTimeMillis();
                        try{
                            if(callback != null){
                                callback.onFilesFound(this, new ArrayList<>(fileList));
                            }
                        }catch (Exception e){}
                        fileList.clear();
                    }
                }
            }

        }catch (Exception e){
            cancel();
            return false;
        }
        finally {
            if(!fileList.isEmpty()){
                if(callback != null){
                    try{ callback.onFilesFound(this, new ArrayList<>(fileList));}catch (Exception e){}
                }
                fileList.clear();
            }
        }

        return true;
    }

    /**
     * Called on the worker thread. onDirectory may be left as the default; it receives each
     * directory as it is opened and, at most every 300 ms per directory, the latest match.
     */
    public static abstract class SearchListener{
        public void onDirectory(FileSearcher searcher, String path){};
        /**
         * The list holds absolute path strings and is the listener's own copy.
         */
        public abstract void onFilesFound(FileSearcher searcher, List files);
        public abstract void onFinished(FileSearcher searcher);
    }

    /**
     * Only one scan runs at a time. A previous thread is interrupted, and scan stops descending
     * once its thread is interrupted. Because stop is followed at once by resume, the stopped flag
     * ends up false, so the interruption is what ends an older walk.
     */
    public void startScan(final Context context, final String path, final String ext, final boolean recursive, final SearchListener callback){
        try{
            stop();
            cancel();
            resume();

            try{
                if(thread != null)
                if(thread.isAlive()){
                    thread.interrupt();
                }
            }catch (Exception e){};

            Runnable run = () -> {
                try{
                    if(thread != null)
                    if(path != null && !path.isEmpty()){
                        scan(context, path, ext, recursive, callback);
                    }
                }catch (Exception e){}
                finally {
                    // Runs even after an interrupt or an empty path, so an older interrupted walk
                    // also reports onFinished, possibly after a newer run has begun; stop followed
                    // by resume leaves the flag false.
                    try{
                        if(callback != null){
                            callback.onFinished(this);
                        }
                        stop();
                        resume();
                    }catch (Exception e){}
                }
            };

            thread = new Thread(run);
            thread.start();

        }catch (Exception e){}
    }

    /**
     * Follows the same sequence as startScan but runs scanFiltered.
     */
    public void startFilteredScan(final Context context, final String path, final String ext, final boolean recursive, final SearchListener callback){
        try{
            stop();
            cancel();
            resume();

            try{
                if(thread != null)
                if(thread.isAlive()){
                    thread.interrupt();
                }
            }catch (Exception e){};

            Runnable run = () -> {
                try{
                    if(path != null && !path.isEmpty()){
                        scanFiltered(context, path, ext, recursive, callback);
                    }
                }catch (Exception e){}
                finally {
                    try{
                        if(callback != null){
                            callback.onFinished(this);
                        }
                        stop();
                        resume();
                    }catch (Exception e){}
                }
            };

            thread = new Thread(run);
            thread.start();

        }catch (Exception e){}
    }

    /**
     * Within this class every stop is followed by resume, so only an outside stop() with no
     * resume() makes new directories return at entry.
     */
    private static boolean stopped = false;

    public static void resume(){
        stopped = false;
    }

    public static boolean isStopped(){
        return stopped;
    }

    public static void stop(){
        stopped = true;
    }

    /**
     * Ends with stopped false and interrupts no thread.
     */
    public void cancel(){
        try{
            stop();
            resume();
        }catch (Exception e){}
    }

    @Override
    protected void finalize() {
        // Run by the garbage collector before collection; like cancel, it leaves the shared flag
        // false.
        cancel();
    }
}
