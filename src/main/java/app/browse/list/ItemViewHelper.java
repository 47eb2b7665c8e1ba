package app.browse.list;

import app.catalog.BookEntry;
import app.remote.SortKeyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shared state and helpers of the file and history lists: the reload and fit flags, the
 * capitalised name mode, and the list orders.
 */
public abstract class ItemViewHelper {
    /** Set when the file list must be rebuilt on its next show. */
    public static boolean reloadNeeded = false;
    /** Thumbnails are fitted to the centre while a picker dialog shows them. */
    public static boolean fitCenter = false;
    /** File names are shown capitalised (CaseMode.CAPITAL). */
    public static boolean capitalMode = false;

    /**
     * Orders a folder listing in place: folders first, then by name, or by modification time
     * (newest first) when byName is false. Items are BookEntry objects or their text.
     */
    public static void sortFileList(List list, boolean byName) {
        sort(list, byName, true);
    }

    /**
     * Orders a history or page-name list in place: by name, or by last read time (newest first)
     * when byName is false.
     */
    public static void sortHistoryList(List list, boolean byName) {
        sort(list, byName, false);
    }

    public static String formatTitle(String name) {
        return capitalise(name);
    }

    public static String toDisplayPath(String path) {
        return capitalise(path);
    }

    private static String capitalise(String text) {
        if (!capitalMode || text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    private static void sort(List list, final boolean byName, final boolean folderListing) {
        if (list == null || list.size() < 2) {
            return;
        }
        List<Object[]> keyed = new ArrayList<>();
        for (Object item : list) {
            BookEntry entry = item instanceof BookEntry ? (BookEntry) item
                    : (item == null ? null : BookEntry.parse(item.toString()));
            String key = entry == null ? "" : SortKeyUtils.makeLowerSortKeyExt(entry.getLastName(), entry.isFile());
            keyed.add(new Object[]{item, entry, key});
        }
        Collections.sort(keyed, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                BookEntry ea = (BookEntry) a[1];
                BookEntry eb = (BookEntry) b[1];
                if (ea == null || eb == null) {
                    return ea == eb ? 0 : (ea == null ? 1 : -1);
                }
                if (folderListing && ea.isFolder() != eb.isFolder()) {
                    return ea.isFolder() ? -1 : 1;
                }
                if (!byName) {
                    long ta = folderListing ? ea.getAddedTime() : ea.getEndTime();
                    long tb = folderListing ? eb.getAddedTime() : eb.getEndTime();
                    if (ta != tb) {
                        return ta > tb ? -1 : 1;
                    }
                }
                return ((String) a[2]).compareTo((String) b[2]);
            }
        });
        list.clear();
        for (Object[] item : keyed) {
            list.add(item[0]);
        }
    }
}
