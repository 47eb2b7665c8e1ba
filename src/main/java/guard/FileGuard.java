package guard;

import android.content.Context;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.remote.StoragePaths;

/**
 * Tells the image viewer not to open a page whose book is gone: a local book (folder or archive)
 * that no longer exists is blocked. Remote paths are left to their own openers.
 */
public final class FileGuard {

    private FileGuard() {
    }

    public static boolean isBlocked(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return true;
        }
        if (StoragePaths.isRemotePath(context, path)) {
            return false;
        }
        BookEntry entry = BookEntry.parse(path);
        String book = entry != null ? entry.getFirstSegment() : path;
        if (book == null || book.isEmpty()) {
            return false;
        }
        return !new FileValidator(context, book).exists();
    }
}
