/*
 * Keeps random orderings of book lists per folder key, so repeated requests for one key get the
 * same order. Keys are reduced to a normalized first path segment and matched case-insensitively.
 * Each entry holds either shuffled files or shuffled items, and the shared static list is trimmed
 * to its last five entries before each lookup.
 */
package app.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.book.BookItem;
import app.catalog.BookEntry;

public abstract class ShuffleCache {

  public static class CacheEntry {
    public final List<BookEntry> files = new ArrayList<>();
    public final List<BookItem> items = new ArrayList<>();
    public String key = "";
  }

  private static final List<CacheEntry> entries = new ArrayList<>();

  public static void clear() { entries.clear(); }

  public static String normalizeKey(String key) {
    BookEntry bookEntry = BookEntry.parse(key);
    if (bookEntry == null) return key;
    return ViewUtils.normalizePath(bookEntry.getFirstSegment());
  }

  public static List<BookEntry> getShuffledFiles(String key, List<BookEntry> files) {
    if (files == null) return null;

    key = normalizeKey(key);

    // Oldest entries go first; because trimming precedes the add, six entries can remain after a
    // call.
    if (entries.size() > 5) while (entries.size() > 5)
        entries.remove(0);

    for (CacheEntry cell : entries) {
      // An entry matches only with a non-empty file list, so an entry made for items, or for an
      // empty input, is passed over and a new one is added.
      if (cell.key.equalsIgnoreCase(key) && !cell.files.isEmpty()) return cell.files;
    }

    List<BookEntry> input = new ArrayList<>(files);
    Random random = new Random();
    CacheEntry entry = new CacheEntry();
    entry.key = key;
    int length = input.size();
    // Each round draws one remaining element at random, giving a uniformly random order; the
    // cached list itself is returned, so a caller's changes alter later results.
    while (length > 0) {
      try {
        int index = random.nextInt(length);
        if (index >= 0) {
          entry.files.add(input.get(index));
          input.remove(index);
        }
      } catch (Exception ex) {
        break;
      }
      length = input.size();
    }
    entries.add(entry);
    return entry.files;
  }

  public static List getShuffledCopy(String key, List files) {
    return files == null
        ? null : ViewUtils.fromBookEntries(getShuffledFiles(key, ViewUtils.toBookEntries(files)));
  }

  public static List<BookItem> getShuffledItems(String key, List<BookItem> items) {
    if (items == null) return null;
    key = normalizeKey(key);
    if (entries.size() > 5) while (entries.size() > 5)
        entries.remove(0);
    for (CacheEntry cell : entries) {
      if (cell.key.equalsIgnoreCase(key) && !cell.items.isEmpty()) return cell.items;
    }
    List<BookItem> input = new ArrayList<>(items);
    Random random = new Random();
    CacheEntry entry = new CacheEntry();
    entry.key = key;
    int length = input.size();
    while (length > 0) {
      int index = random.nextInt(length);
      if (index >= 0) {
        entry.items.add(input.get(index));
        input.remove(index);
      }
      length = input.size();
    }
    entries.add(entry);
    return entry.items;
  }

  public static void remove(String key) {
    key = normalizeKey(key);
    for (int i = 0; i < entries.size(); ++i) {
      if (entries.get(i).key.equalsIgnoreCase(key)) {
        entries.remove(i);
        return;
      }
    }
  }

}
