package app.settings3;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file a list row has open: open keeps the file positioned at the offset until the next open
 * or clear; exists tells whether a file is there with at least the given length.
 */
public class FileCache {
    private RandomAccessFile file = null;
    private String path = "";

    public synchronized boolean open(Context context, String path, long offset) {
        clear();
        try {
            File f = new File(path);
            if (!f.isFile() || offset < 0 || offset > f.length()) {
                return false;
            }
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            raf.seek(offset);
            this.file = raf;
            this.path = path;
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public boolean exists(Context context, String path, long minLength) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File f = new File(path);
        return f.exists() && f.length() >= minLength;
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized void clear() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
        file = null;
        path = "";
    }
}
