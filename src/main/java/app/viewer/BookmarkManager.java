/*
 * Keeps an ascending list of bookmark positions for the open document and uses it to find, show
 * and delete the bookmark marker view. loadMarks rebuilds the list from the bookmark store,
 * reusing a static list cached per first path segment, and inserts each matching bookmark through
 * addMark, whose searchIndex keeps positions sorted. hasMark and findMarkNear scan that sorted
 * list and, on a hit inside the requested range, record the mark's text in selectedText.
 * showDeleteDialog needs that text, and the deletion it triggers reloads the list for currentPath
 * and hides the marker. The methods that touch views, dialogs or the store catch and drop every
 * exception.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SortField;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {
    /**
     * Static, so shared by every instance: the bookmark list last fetched from the store, reused
     * by loadMarks while cachedKey still matches the document's first path segment; clearCache
     * drops both.
     */
    private static List<BookEntry> cachedList = null;
    private static String cachedKey = "";
    
    /**
     * One bookmark: its page floor position in the document and its bookmark string, which
     * deleteMark passes to the store to remove it.
     */
    private static class Entry {
        public final int position;
        public final String text;
        
        private Entry(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }
    
    /**
     * Sorted by ascending position; only addMark inserts, at the index searchIndex returns.
     */
    private final List<Entry> marks = new ArrayList<>();
    
    /**
     * Path last loaded by loadMarks; empty when the load stopped early, and reused by deleteMark
     * to reload after a removal.
     */
    private String currentPath = "";

    private View anchorView = null;

    /**
     * Text of the mark last hit by findMarkNear; while it is empty showDeleteDialog does nothing.
     */
    private String selectedText = "";
    
    // Binary search for the index at which a mark with the given position is inserted; -1 when it is not placed.
    private int searchIndex(List<Entry> list, int targetPosition) {
        if (list.isEmpty()) {
            return 0;
        }

        int start = 0;
        int end = list.size() - 1;
        int last = end;

        // Once the range is two elements or fewer, the neighbour of middle decides the slot.
        // Example with positions 10, 20, 30 and target 25: middle 1 (20) is too low, so start
        // becomes 2; middle 2 (30) is higher and its left neighbour 20 is lower, so 2 is returned
        // and 25 lands between 20 and 30.
        while (start <= end) {
            int middle = (start + end) / 2;
            int diff = list.get(middle).position - targetPosition;
            // An equal position returns its own index, so a duplicate is inserted before the
            // existing mark.
            if (diff == 0) {
                return middle;
            } else if (end - start <= 1) {
                if (diff < 0) {
                    // A position past the last mark is appended after it.
                    if (middle == last) {
                        return middle + 1;
                    }

                    if (targetPosition - list.get(middle + 1).position < 0) {
                        return middle + 1;
                    }
                } else {
                    // A target below the first mark goes to the front.
                    if (middle == 0) {
                        return middle;
                    }
                    if (list.get(middle - 1).position - targetPosition < 0) {
                        return middle;
                    }
                }
            }

            if (diff < 0) {
                start = middle + 1;
                continue;
            }

            end = middle - 1;
        }
        return -1;
    }
    
    public static void clearCache() {
        cachedList = null;
        cachedKey = "";
    }
    
    /**
     * With no window given, findMarkNear uses the range itself as the window with tolerance 100,
     * so only marks inside startPosition..endPosition can match.
     */
    private Entry findMark(int startPosition, int endPosition) {
        return findMarkNear(startPosition, endPosition, -1, -1);
    }
    
    private Entry findMarkNear(int startPosition, int endPosition, int fromDocPos, int toDocPos) {
        if (!MyApp.instance.isBookmarkShown()) {
            return null;
        }
        // An empty or inverted range becomes 1024 positions from startPosition, e.g. 500..0 is
        // searched as 500..1524.
        if (endPosition <= startPosition) {
            endPosition = startPosition + 1024;
        }
        
        int tolerance;
        // With an explicit window, a mark before startPosition but within 1000 of fromDocPos can
        // also be returned.
        if (fromDocPos >= 0 && toDocPos >= 0) {
            tolerance = 1000;
        } else {
            if (fromDocPos < 0) {
                fromDocPos = startPosition;
            }
            if (toDocPos < 0) {
                toDocPos = endPosition;
            }
            tolerance = 100;
        }
        if (toDocPos <= fromDocPos) {
            toDocPos = fromDocPos + 1024;
        }
        
        int bestDist = -1;
        Entry best = null;
        
        // Because marks are sorted, the scan stops at the first position past endPosition; the
        // first mark at or after startPosition wins at once and records its text, while earlier
        // marks only compete on distance from fromDocPos.
        for (int i = 0; i < marks.size(); i++) {
            Entry entry = marks.get(i);
            if (entry.position > endPosition) {
                break;
            }
            
            if (entry.position >= startPosition) {
                selectedText = entry.text;
                return entry;
            }
            
            if (entry.position >= fromDocPos && entry.position <= toDocPos) {
                int dist = ViewUtils.abs(entry.position - fromDocPos);
                // The first candidate must lie within tolerance; later ones replace it only when
                // strictly closer.
                if ((bestDist < 0) ? dist <= tolerance : bestDist > dist) {
                    best = entry;
                    bestDist = dist;
                }
            }
        }
        
        return best;
    }
    
    private int findIndex(int position) {
        return searchIndex(marks, position);
    }
    
    private void deleteMark(Activity activity, DialogInterface dialog, int button) {
        try {
            // Removes the bookmark by its stored string, then reloads marks for the same path and
            // hides the marker.
            MyApp.instance.getFileOpener().removeByPathLocked(activity, selectedText, true);
            selectedText = "";
            loadMarks(activity, currentPath);
            refreshMarker(activity);
        } catch (Exception e) {
            // Ignore
        }
    }
    
    public void addMark(int position, String text) {
        int index = findIndex(position);
        // A mark searchIndex cannot place is skipped.
        if (index < 0) {
            return;
        }
        marks.add(index, new Entry(position, text));
    }
    
    public void clear() {
        marks.clear();
    }
    
    public View getAnchorView(Activity activity) {
        try {
            // Looked up once and cached; a null result is looked up again on the next call.
            if (anchorView == null) {
                anchorView = activity.findViewById(2131297096);
            }
        } catch (Exception e) {
            // Ignore
        }
        return anchorView;
    }
    
    public void refreshMarker(Activity activity) {
        try {
            updateMarkerView(activity, false);
        } catch (Exception e) {
            // Ignore
        }
    }
    
    public void loadMarks(Context context, String path) {
        try {
            // State is reset first, so any early return leaves no marks and an empty currentPath.
            currentPath = "";
            selectedText = "";
            clear();
            
            if (!MyApp.instance.isBookmarkShown()) {
                clearCache();
                return;
            }
            
            BookEntry bookFile = BookEntry.parse(path);
            if (bookFile == null) {
                return;
            }
            
            currentPath = path;
            
            String filePath = bookFile.getPath(true);
            // For EPUB files, unless the full-path option is set, the shorter form from
            // getPath(false) is compared on both sides.
            boolean isEpub = FileType.typeOfName(filePath) == FileType.EPUB && !MyApp.instance.useEpubFullPath();
            
            if (isEpub) {
                filePath = bookFile.getPath(false);
            }
            
            // Root aliases are stripped from both paths, which are then compared ignoring case.
            String filePathLower = StoragePaths.stripRootAlias(context, filePath);
            
            List<BookEntry> itemList = cachedList;
            // The store is queried only when there is no cached list, no key, or the key differs
            // from this document's first segment.
            if (itemList == null || cachedKey.isEmpty() || !ViewUtils.isSameText(cachedKey, bookFile.getFirstSegment(), true)) {
                itemList = MyApp.instance.getFileOpener().getBookmarks(context, path, SortField.NAME);
                cachedKey = bookFile.getFirstSegment();
                cachedList = itemList;
            }
            
            // The loop order does not affect the result, since addMark inserts each position at
            // its sorted place.
            for (int i = itemList.size() - 1; i >= 0; i--) {
                BookEntry item = itemList.get(i);
                if (StoragePaths.stripRootAlias(context, item.getPath(!isEpub)).equalsIgnoreCase(filePathLower)) {
                    addMark(item.getPageFloor(), item.toString());
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    public boolean hasMark(int startPosition, int endPosition) {
        return findMark(startPosition, endPosition) != null;
    }
    
    public void showDeleteDialog(Activity activity) {
        try {
            if (selectedText.isEmpty()) {
                return;
            }
            
            View anchor = getAnchorView(activity);
            // The dialog is offered only while the marker view is visible; the negative button
            // just dismisses it.
            if (ViewUtils.isVisible(anchor)) {
                String message = ViewUtils.getString(activity, 2131820799);
                
                BookmarkManager manager = this;
                
                ThemeHelper.showBuilderDialog(activity, ThemeHelper.createDialogBuilder(activity)
                    .setMessage(message)
                    .setPositiveButton(ViewUtils.getString(activity, 2131820700), (dlg, btn) -> manager.deleteMark(activity, dlg, btn))
                    .setNegativeButton(ViewUtils.getString(activity, 2131820695), null));
            }
        } catch (Exception e) {
            // Ignore
        }
    }
    
    public void updateMarkerView(Activity activity, boolean visible) {
        try {
            boolean showMarker;
            // The marker is shown only when the bookmark display setting is on and visible is
            // true.
            if (!MyApp.instance.isBookmarkShown()) {
                showMarker = false;
            } else {
                showMarker = visible;
            }
            
            ViewUtils.setVisible(getAnchorView(activity), showMarker);
        } catch (Exception e) {
            // Ignore
        }
    }
}
