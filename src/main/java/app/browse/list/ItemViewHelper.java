package app.browse.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FileViewHolderFactory;
import com.alvario.easyview.recyclerview.LayoutMode;

import app.catalog.BookEntry;
import app.catalog.SortField;
import app.catalog.AppPaths;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.image.ImageLoader;
import app.listitem.ListItemHolder;
import app.viewer.ThemeHelper;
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
     * Orders a folder listing in place: folders first, then by name, or, when byName is false, by
     * the field and direction that the list's sort options stored. Items are BookEntry objects or
     * their text.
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
        final SortField field = folderListing && !byName ? MyApp.app.getSortType() : null;
        final boolean reverse = field != null && MyApp.app.isSortReverse();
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
                if (field != null) {
                    int r = ViewUtils.compareEntries(ea, eb, field, true, false);
                    return reverse ? -r : r;
                }
                if (!byName) {
                    long ta = ea.getEndTime();
                    long tb = eb.getEndTime();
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

    /**
     * The drawable of a file's type: the font icon for fonts, the picture icon for images and
     * the file icon for other readable files (and for anything else when useDefault is set);
     * 0 when there is none.
     */
    public static int getFileIconResByPath(Context context, String path, boolean useDefault) {
        BookEntry entry = BookEntry.parse(path);
        String name = entry != null ? entry.getFirstSegment() : (path == null ? "" : path);
        if (ViewUtils.hasExtension(name, AppPaths.getFontExtensions())) {
            return R.drawable.ic_font;
        }
        FileType type = FileType.typeOfViewable(name);
        if (FileType.isImageType(type)) {
            return R.drawable.ic_image_list;
        }
        return (type != FileType.NONE || useDefault) ? R.drawable.ic_file_list : 0;
    }

    /**
     * Shows the icon of the file's type, tinted for the background: dark on a light status bar,
     * light otherwise. Without an icon the view is cleared.
     */
    public static void setFileIcon(Activity activity, ImageView view, String path, boolean useDefault, boolean light) {
        if (view == null) {
            return;
        }
        int res = getFileIconResByPath(activity, path, useDefault);
        if (res == 0) {
            view.setImageDrawable(null);
            return;
        }
        view.setImageResource(res);
        ViewUtils.tintImage(view, light);
    }

    /**
     * Fills one file row: the name (the book's title when it has one), its folder, date and size,
     * and the picture (the image itself for images when withThumbnail is set, else the type icon).
     * Grid cells show the name only. checked marks the row as picked, and the row of currentPath
     * (the file open now) is marked active. Hidden entries are drawn faded.
     */
    public static void bindItem(String path, Activity activity, boolean withThumbnail, FileViewHolderFactory.ItemViewHolder holder,
                                FileListManager list, int position, boolean checked, BookEntry entry, String currentPath) {
        if (holder == null || entry == null) {
            return;
        }
        String filePath = entry.getFirstSegment();
        holder.displayPath = path;
        String title = entry.getTitle();
        // An open group row of a tree (a book over its bookmarks) shows the file's name, its rows
        // their own titles; a closed one stands for its first row.
        ListItemHolder node = list == null || list.getAdapter() == null ? null : list.getAdapter().getShownItem(position);
        if (title == null || title.isEmpty() || node != null && node.isExpanded()) {
            title = ViewUtils.getFileName(filePath);
        }
        ViewUtils.setText(holder.getTitleText(), formatTitle(title));
        boolean grid = list != null && list.getLayoutType() == LayoutMode.GRID;
        ViewUtils.setVisible(holder.getPathText(), !grid);
        ViewUtils.setVisible(holder.getDateText(), !grid);
        ViewUtils.setVisible(holder.getSizeText(), !grid);
        if (!grid) {
            ViewUtils.setText(holder.getPathText(), toDisplayPath(ViewUtils.getFolderPath(filePath)));
            FileValidator file = new FileValidator(activity, filePath);
            boolean exists = file.exists();
            ViewUtils.setText(holder.getDateText(), exists ? ViewUtils.formatDate(file.lastModified(), "yyyy-MM-dd HH:mm") : "");
            ViewUtils.setText(holder.getSizeText(), exists && !file.isDirectory() ? ViewUtils.formatSize(file.length()) : "");
        }
        ImageView picture = holder.getThumbnail();
        if (picture != null) {
            // A list shows pictures when its options ask for thumbnails; a grid always does.
            if (withThumbnail && (grid || MyApp.settings.isListShowThumbnail()) && FileType.isImageType(FileType.typeOfViewable(filePath))) {
                picture.setScaleType(fitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                ImageLoader.loadStringSized(activity, filePath, R.drawable.ic_image_list).into(picture);
            } else {
                setFileIcon(activity, picture, path, true, !ThemeHelper.isNightMode(activity));
            }
        }
        // The selection mode shows each row's check box.
        ViewUtils.setVisible(holder.getCheckArea(), list != null && list.isReloading());
        if (holder.getCheckBox() != null) {
            holder.getCheckBox().setChecked(checked);
        }
        holder.itemView.setSelected(checked);
        holder.itemView.setActivated(currentPath != null && !currentPath.isEmpty()
                && (currentPath.equals(path) || currentPath.equalsIgnoreCase(filePath)));
        holder.itemView.setAlpha(entry.isHidden() ? 0.5f : 1f);
    }
}
