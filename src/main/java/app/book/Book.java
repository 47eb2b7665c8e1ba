package app.book;

import android.content.Context;

import app.catalog.BookEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The controller's page cache: the last known entry (page, totals, times) of each book, keyed by
 * its file path.
 */
public class Book {
    private final Map<String, BookEntry> entries = new LinkedHashMap<>();

    public Book(Context context) {
    }

    /**
     * Stores the entry under its file path; an entry already held for that path is kept when
     * replace is false.
     */
    public synchronized void put(Context context, BookEntry entry, boolean replace) {
        if (entry == null) {
            return;
        }
        String key = entry.getFirstSegment().toLowerCase();
        if (replace || !entries.containsKey(key)) {
            entries.put(key, new BookEntry(entry));
        }
    }
}
