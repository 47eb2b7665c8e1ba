package viewer;

import android.content.Context;

import java.io.File;

import app.archive.ArchiveReader;

/**
 * The folder the viewers unpack archive pages into. The path is looked up once and kept until
 * reset; delete empties a folder and removes it.
 */
public final class CacheDirs {
    private static String dir = null;

    private CacheDirs() {
    }

    public static String get(Context context) {
        if (dir == null) {
            dir = ArchiveReader.getAllZipDir(context);
        }
        return dir;
    }

    public static void reset() {
        dir = null;
    }

    /** Deletes the folder and everything in it; false when something could not be deleted. */
    public static boolean delete(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return deleteTree(new File(path));
    }

    private static boolean deleteTree(File file) {
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteTree(child);
            }
        }
        return (file.delete() || !file.exists()) && ok;
    }
}
