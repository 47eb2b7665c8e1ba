package app.settings3;

import app.catalog.BookEntry;

/**
 * A file's saved record as the controller finds it for opening: the entry that carries the stored
 * reading position.
 */
public class FileInfo {
    public final BookEntry entry;

    public FileInfo(BookEntry entry) {
        this.entry = entry;
    }
}
