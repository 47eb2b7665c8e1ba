package app.browse.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;

import app.catalog.BookEntry;
import app.catalog.AppPaths;
import app.catalog.FileType;
import app.remote.SortKeyUtils;
import app.remote.ViewUtils;
import app.settings3.SortOrder;
import app.settings3.StartView;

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

    /**
     * The paths of the rows now on screen, first to last: a reloaded list scrolls back to the
     * first of them that it still holds.
     */
    public static List buildItemList(Context context, FileListManager list) {
        List<String> paths = new ArrayList<>();
        if (list == null) {
            return paths;
        }
        int first = list.getFirstVisible();
        int last = list.lastVisiblePos();
        for (int i = Math.max(0, first); i <= last; i++) {
            String path = list.getPathAt(i);
            if (path != null && !path.isEmpty()) {
                paths.add(path);
            }
        }
        return paths;
    }

    /** The given path first (the row to show), then the rows now on screen. */
    public static List buildItemListWith(Context context, FileListManager list, String path) {
        List<String> paths = new ArrayList<>();
        if (path != null && !path.isEmpty()) {
            paths.add(path);
        }
        paths.addAll(buildItemList(context, list));
        return paths;
    }

    public static List buildItemListAt(Context context, FileListManager list, String path) {
        return buildItemListWith(context, list, path);
    }

    /**
     * Keeps the first row on screen as the place to come back to, while the list still shows the
     * folder being left.
     */
    public static void rememberPosition(FileListManager list, String folder) {
        if (list == null || folder == null || !folder.equalsIgnoreCase(list.currentPath)) {
            return;
        }
        list.scheduleScrollTo(true, null);
    }

    /**
     * How an entry opens from the list: an archive as the archive setting says (open it, list its
     * pages, or browse it as a folder); anything else opens.
     */
    public static StartView resolveOpenModeByPath(Context context, String path) {
        BookEntry entry = BookEntry.parse(path);
        String name = entry == null ? path : entry.getFirstSegment();
        if (name != null && (FileType.isZipName(name) || ViewUtils.containsExtension(name, AppPaths.getArchiveExtensions()))) {
            return MyApp.app.getZipOpenType();
        }
        return StartView.OPEN;
    }

    /**
     * Fills the list with the items (entries or their path text), in their order for NONE, else
     * sorted as a folder listing (by name for SORT_NAME). False when there is nothing to load.
     */
    public static boolean reloadList(Context context, FileListManager list, List items, SortOrder sort) {
        if (list == null || items == null) {
            return false;
        }
        List<BookEntry> entries = new ArrayList<>();
        for (Object item : items) {
            BookEntry entry = item instanceof BookEntry ? (BookEntry) item
                    : (item == null ? null : BookEntry.parse(item.toString()));
            if (entry != null) {
                entries.add(entry);
            }
        }
        if (sort != null && sort != SortOrder.NONE) {
            sortFileList(entries, sort == SortOrder.SORT_NAME);
        }
        list.loadItems(entries, true, true);
        return true;
    }

    /** Shows the checked or unchecked box on an image button. */
    public static void setCheckIcon(ImageView view, boolean checked) {
        if (view == null) {
            return;
        }
        view.setImageResource(checked ? R.drawable.update_check_icon_icon2 : R.drawable.update_check_icon_icon);
        view.setSelected(checked);
    }

    /** The on/off state of a toggle button of the screen, shown by its icon. */
    public static void setIconById(Activity activity, int viewId, boolean on) {
        View view = activity == null ? null : activity.findViewById(viewId);
        if (view instanceof ImageView) {
            setCheckIcon((ImageView) view, on);
        }
    }

    /** Shows the bitmap whole in the view (fit) or filling it (cropped). */
    public static void setScaledThumbnail(Context context, ImageView view, Bitmap bitmap, boolean fit) {
        if (view == null || bitmap == null) {
            return;
        }
        view.setScaleType(fit ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }
}
