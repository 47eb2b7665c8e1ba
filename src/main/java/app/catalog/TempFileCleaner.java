/*
 * Keeps one static, process-wide list of file paths, with the most recently added at the end.
 * addFile refreshes a file's timestamp and moves its path to the end. trim, called directly or
 * through trimIfDue at most every 30 seconds per instance, drops entries from the end backwards
 * until the list fits the limit.
 */
package app.catalog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TempFileCleaner {

    private static final List cachedFiles = new ArrayList<String>();

    public TempFileCleaner() {}

    public static void addFile(String path){
        try{
            // Removing any earlier entry first keeps paths unique; a missing file is dropped and
            // not added again.
            final int ndx = cachedFiles.indexOf(path);
            if(ndx >= 0) cachedFiles.remove(ndx);
            if(!touchFile(path)) return;
            cachedFiles.add(path);
        }catch(Exception e) {
        }
    }

    public static boolean touchFile(String path) {
        try {
            File file = new File(path);
            if(!file.exists()) return false;
            file.setReadable(true);
            file.setWritable(true);
            // Setting the timestamp to now restarts the maxAge clock for this file.
            file.setLastModified(System.currentTimeMillis());
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    private long lastTrimTime = 0;

    public void trimIfDue(){
        try{
            // lastTrimTime starts at 0, so the first call always trims.
            if (System.currentTimeMillis() - lastTrimTime < 30_000) return;
            lastTrimTime = System.currentTimeMillis();
            trim(maxFiles);
        }catch(Exception e) {
        }
    }

    // getters and setters

    private int maxFiles = 100;
    private long maxAge = 0; // 0 means infinite

    public long getMaxAge() { return maxAge;
    }

    public void trim(int maxKeepFiles){

        // A negative limit counts as 0, which deletes every listed file; setMaxFiles(-1) therefore
        // clears the list on the next trim.
        if(maxKeepFiles < 0) maxKeepFiles = 0;

        final long currentTime;
        int cnt;

        try{
            currentTime = System.currentTimeMillis();
            cnt = cachedFiles.size() - 1;
        }catch(Exception e) {
            return;
        }

        // Walking backwards keeps removal by index valid. Example: with 103 entries, a limit of
        // 100 and maxAge 0, only entries whose file is gone are removed, so if all exist the list
        // stays at 103.
        for (; cnt >= 0; cnt--)
        {
            try{
                if(cachedFiles.size() <= maxKeepFiles) break;
                String fileEntry = (String)cachedFiles.get(cnt);
                File file = new File(fileEntry);

                // maxKeepFiles = 0, or file not exist, or file too old than delete it

                if(maxKeepFiles == 0 || !file.exists() || (maxAge > 0 && (currentTime - file.lastModified() > maxAge))){
                    if(file.exists()) file.setWritable(true);
                    if(file.exists()) file.delete();
                    cachedFiles.remove(cnt);
                }
            }catch(Exception e) {
            }
        }

    }

    public void setMaxAge(long maxAgeMilliseconds) {
        // Negative ages are clamped to 0, which turns the age check off.
        this.maxAge = maxAgeMilliseconds < 0 ? 0 : maxAgeMilliseconds;
    }

    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    public TempFileCleaner (long maxAgeMilliseconds, int maxFiles) {
        setMaxAge(maxAgeMilliseconds);
        setMaxFiles(maxFiles);
    }

}
