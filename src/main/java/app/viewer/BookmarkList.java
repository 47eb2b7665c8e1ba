/*
 * Keeps the bookmark list as BookEntry items inherited from FileList2 and handles adding, finding,
 * removing, sorting, importing and saving them. Public methods take lock(), work on getItems() or
 * a snapshot() through the protected and private helpers, and unlock in finally. Each change to
 * the list sets dirty2, clears BookmarkManager's cache and flags the bookmark tab for RELOAD; save
 * writes the list to MyApp.app.getBmkPath(). getBookmarks prepares the app state, repairs stale
 * paths through refreshNames, and then either sorts the whole list or filters it to one folder.
 */
package app.viewer;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.catalog.SortField;
import app.filelist.RefreshType;
import app.prefs.KeyValueStore;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.TabMenu;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

// 책갈피 저장소와 조회/정렬/중복 제거를 담당한다.
public class BookmarkList extends FileList2 {
    /**
     * Static, so it is shared by every instance. Each mutating method here sets it to true, and
     * nothing in this class sets it back to false.
     */
    public static boolean dirty2 = false;

    public BookmarkList() {
        super(TabMenu.MENU_TAB_BOOKMARK);
    }

    /**
     * When false, refreshNames clears nameMap and returns at once, so no path checking or repair
     * takes place.
     */
    public boolean enabled = true;

    // 저장된 북마크 키와 최신 파일 경로로 이름 캐시를 새로 구성한다.
    private void refreshNames(Context context, List list) {
        // nameMap is emptied before the loop, so the else branch below only runs for a key that
        // already appeared earlier in the same list.
        nameMap.clear();
        if (enabled == false) return;
        if (list == null) return;
        // Scratch map from bookmark key to "a file exists at the path now stored for it". Later
        // steps read it to decide whether to fall back to a lookup.
        KeyValueStore map1 = new KeyValueStore();
        for(int i=0; i<list.size(); i++){
            BookEntry bookmark = (BookEntry) list.get(i);
            String bmPath = bookmark.getKey();
            if(bmPath.isEmpty()) continue;
            String name = nameMap.getString(bmPath);
            if(name.isEmpty()) {
                name = bookmark.getPath();
                nameMap.put(bmPath, name);
                boolean exist = SafFileUtils.exists(context,StoragePaths.toFile(context,bookmark.getPath()));
                map1.putBoolean(bmPath,exist);
            }else{
                if(!name.equals(bookmark.getPath())){  // update filename for cache
                    boolean exist = SafFileUtils.exists(context,StoragePaths.toFile(context,bookmark.getPath()));
                    if(exist){
                        name = bookmark.getPath();
                        nameMap.put(bmPath, name);
                        map1.putBoolean(bmPath,true);
                    }
                }
            }
            // No existing file was found at the stored path, so the app file list is asked for an
            // entry with the same seed key. If that entry's file exists, its path is used instead.
            // For example, key K stored at "/old/x.zip" whose file is now at "/new/x.zip" gets
            // page path 0 rewritten to "/new/x.zip".
            if(!map1.getBoolean(bmPath)){

                BookEntry bk = MyApp.app.getFileList().getItemBySeed(context,bmPath);
                if(bk != null){
                    boolean exist = SafFileUtils.exists(context,StoragePaths.toFile(context,bk.getPath()));
                    if(exist) {
                        name = bk.getPath();
                        nameMap.put(bmPath, name);
                        map1.putBoolean(bmPath,true);
                        bookmark.setPath(0,name);  // bookmark list update
                    }
                }
            }else{
                // The stored path was confirmed to exist, so it is written back unchanged as path
                // 0.
                bookmark.setPath(0,name);  // bookmark list update
            }
        }
    }

    // 지정한 위치의 북마크와 경로가 같은 항목을 모두 제거한다.
    private boolean removeDuplicateAt(Context context, int at, boolean isReal) {
        // isEmpty3 checks this object's own list. The list that is edited below is the one
        // getItems() returns.
        if (isEmpty3()) return false;
        try {
            List list = getItems();
            if (at < 0 || at >= list.size()) return false;
            BookEntry bookmark = (BookEntry) list.get(at);
            if(bookmark == null) return false;
            String path = StoragePaths.normalize(context, bookmark.getPath());

            // The loop runs backwards, so a removal never shifts entries that are still to be
            // visited. The entry at 'at' matches itself, so it is always removed along with every
            // other entry whose normalized path is equal ignoring case. Null entries are dropped
            // as well.
            for (int i = list.size() - 1; i >= 0; i--) {
                BookEntry file = (BookEntry) list.get(i);
                if (file == null) {
                    list.remove(i);
                    continue;
                }
                String filePath = StoragePaths.normalize(context, file.getPath());
                if (path.equalsIgnoreCase(filePath)) {
                    list.remove(i);
                    dirty2 =true;
                    TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
                }
            }
            BookmarkManager.clearCache();
            if(isReal) {
                // Only an isReal call writes the file. Otherwise the removal lives only in memory
                // until a later save.
                save(context, list);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 북마크를 추가하거나 이미 있던 책의 제목/썸네일 정보를 갱신한다.
    public void addBookmark(Context context, List list, String path, String title, boolean isAuto) {
        try {
            // Returns without any change when the path does not parse to a BookEntry.
            BookEntry bookmark = BookEntry.parse(path);
            if(bookmark == null) return;
            if(title == null) title ="";
            bookmark.setHidden(false);

            // A non-empty title argument replaces whatever title the parsed path carries. An empty
            // or null title leaves the parsed title in place.
            if (!title.isEmpty()) {
                bookmark.setTitle(title);
            }
            String newTitle = bookmark.getTitle();
            String thumbKey = bookmark.getResolvedThumbKey();
            // When no thumbnail key is set, one is looked up from the file. Finding one forces
            // isAuto to true, so the new thumbnail is saved below even for a non-auto call.
            if (thumbKey == null || thumbKey.isEmpty()) {
                thumbKey = ViewUtils.findThumbKey(context, StoragePaths.toFile(context, bookmark.getPath()));
                if (thumbKey != null && !thumbKey.isEmpty()) {
                    bookmark.setThumbKey(thumbKey);
                    isAuto = true;
                }
            }
            BookmarkManager.clearCache();
            // Only an entry without a title takes over an existing match. The matching entry (same
            // book and page floor) gives its title to the new one and is removed without saving.
            // When a title is present, no match is looked for, so the same book can end up listed
            // twice.
            if(newTitle.isEmpty()){
                try {

                    int at = indexOfPath(list, path, true);
                    if (at >= 0) {
                        BookEntry bookmark2 = (BookEntry) list.get(at);
                        bookmark.setTitle(bookmark2.getTitle());
                        removeAt(context, list, at, false);
                    }
                }catch (Exception ignored){}
            }

            // New or updated entries always go at the end, which makes the last element the most
            // recent bookmark.
            list.add(bookmark);
            dirty2 =true;
            TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            // The file is written only when isAuto is true. importPaths relies on this by passing
            // false and saving once at the end.
            if(isAuto) {
                save(context, list);
            }
        } catch (Exception ignored) {
        }
    }

    // 주어진 북마크와 일치하는 항목의 위치를 찾는다.
    public int indexOfBookmark(List list, BookEntry bookmark, boolean checkFloor) {
        try {
            if (list.isEmpty()) return -1;
            if(bookmark == null) return -1;
            // Both types come from the same extension. For any name typed IMAGE, the page-floor
            // check is turned off, so a bookmark on any page of the image matches.
            String ext1 = bookmark.getLastName();
            FileType fileType = FileType.typeOfName(ext1);
            FileType imageType = FileType.typeOfName(ext1);
            if(imageType == FileType.IMAGE){
                if(fileType != FileType.TIFF) checkFloor = false;
            }
            // Returns the first match from the front. It returns -1 for an empty list, a null
            // bookmark, no match or any exception.
            for (int i = 0; i < list.size(); i++) {
                BookEntry bf = (BookEntry) list.get(i);
                if (bf == null) continue;
                if (BookEntry.sameBook(bf, bookmark)) {
                    if (checkFloor && bf.getPageFloor() != bookmark.getPageFloor()) continue;
                    return i;
                }
            }
            return -1;
        } catch (Exception ignored) {
        }
        return -1;
    }

    // 복사본 없이 리스트에서 원본 경로를 찾아 인덱스만 반환한다.
    public int indexOfPath(List items, String path, boolean checkFloor) {
        try {
            // A path that fails to parse gives a null bookmark, which indexOfBookmark turns into
            // -1.
            BookEntry bookmark = BookEntry.parse(path);
            return indexOfBookmark(items,bookmark,checkFloor);
        } catch (Exception ignored) {
        }
        return -1;
    }

    // 지정 인덱스의 북마크를 안전하게 제거하고 저장 여부를 선택한다.
    protected boolean removeAt(Context context, List items, int index, boolean isReal) {
        try {
            if (items.isEmpty()) return false;
            // An index of -1 from a failed lookup stops here and returns false, with nothing
            // changed.
            if (index < 0 || index >= items.size()) return false;
            items.remove(index);
            BookmarkManager.clearCache();
            dirty2 = true;
            if (isReal) {
                save(context, items);
            }
            // The tab flag is set after the save, so the reload sees the file that has just been
            // written.
            TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // 경로가 일치하는 첫 북마크를 삭제한다.
    public boolean removeByPath(Context context, List items, String path, boolean isReal) {
        if (isEmpty3()) {

            return false;
        }
        try {

            // A path that is not found gives index -1, which removeAt rejects, so this returns
            // false.
            return removeAt(context, items, indexOfPath(items, path, true), isReal);
        } catch (Exception ignored) {
        }
        return false;
    }

    // 경로(또는 전체 문자열)가 같거나 비어 있는 항목을 모두 제거한다.
    protected boolean removeMatching(Context c, List items, String path, boolean skipExists) {
        try {

            if (c == null || items == null) return false;
            // The path is normalized before parsing, so target is already in normalized form. Each
            // item is normalized in the loop before it is compared.
            String wanted = StoragePaths.normalize(c, path);
            wanted = wanted.trim();
            if (wanted.isEmpty()) return false;

            BookEntry bf = BookEntry.parse(wanted);
            boolean refreshBookmarks = false;
            boolean removed = false;
            if (bf != null) {
                // skipExists chooses the comparison. When true, only the file path is compared;
                // when false, the whole serialized entry is compared, including page and title
                // data. Items whose key is empty, such as null items, are always removed.
                String target = skipExists ? bf.getPath() : bf.toString();
                int size = items.size();
                for (int i = size - 1; i >= 0; i--) {
                    BookEntry item = (BookEntry) items.get(i);
                    String cur = "";
                    if (item != null) {
                        if (skipExists) {
                            cur = StoragePaths.normalize(c, item.getPath());
                        } else {
                            cur =StoragePaths.normalize(c, item.toString());
                        }
                        cur = cur.trim();
                    }
                    String key = cur;
                    if (key.isEmpty() || key.equalsIgnoreCase(target)) {
                        // refreshBookmarks stays set once the final entry in the list has been
                        // removed, so updateLastBookmark runs whenever the newest entry goes.
                        if (i == size - 1 || refreshBookmarks) {
                            refreshBookmarks = true;
                        } else {
                            refreshBookmarks = false;
                        }
                        items.remove(i);
                        dirty2 = true;
                        removed = true;
                    }
                }
            }
            // This method does not call save; the removals stay in memory only.
            BookmarkManager.clearCache();
            if (refreshBookmarks) {
                MyApp.app.updateLastBookmark(c);
            }
            if (removed) {
                TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            }
            return removed;
        } catch (Exception ignored) {
        }
        return false;
    }

    // 현재 책갈피 목록을 설정된 책갈피 파일로 직렬화해 저장한다.
    public boolean save(Context context, List list) {
        if (list != null) {
            try {

                // The hooks get a copy of the list, and any exception they throw is ignored.
                // saveList below still writes the original list.
                List items = copyItems(list);

                onBeforeSave(context, items);
                onItemsSaved(context, items);
            } catch (Exception ignored) {
            }
        }
        try {
            return  FileList2.saveList(context, MyApp.app.getBmkPath(), list);
        } catch (Exception ignored) {
        }
        return false;
    }

    // 북마크를 이름순 또는 최근순으로 정렬해 목록을 다시 채운다.
    public void sortBookmarks(Context context, List list, SortField sortField) {
        String name;
        try {
            // Each entry is stored under its display key (NAME) or its sort key, mapped to its
            // serialized form. The list is then rebuilt by parsing those strings, so it holds new
            // BookEntry objects, and any string that fails to parse is dropped.
            KeyValueStore bm = new KeyValueStore();
            for (int i = 0; i < list.size(); i++) {
                BookEntry bf = (BookEntry) list.get(i);

                if (sortField == SortField.NAME) {
                    name = buildDisplayKey(context, bf);
                } else {
                    name = buildSortKey(context, bf);
                }
                bm.put(name, bf.toString());
            }
            list.clear();
            if (sortField == SortField.NAME) {
                for (int i = 0; i < bm.size(); i++) {
                    BookEntry bk = BookEntry.parse(bm.valueAt(i));
                    if (bk != null) list.add(bk);
                }
            } else {
                // For the non-name sort, the store is read from its last position to its first, so
                // the list comes out in the reverse of the key order.
                for (int i = bm.size() - 1; i >= 0; i--) {
                    BookEntry bk = BookEntry.parse(bm.valueAt(i));
                    if (bk != null) list.add(bk);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void addWithLock(Context context, String path, String tag, boolean isAdd) {
        // An unparseable path is rejected before the lock is taken.
        if (BookEntry.parse(path) == null)
            return;
        Lock readLock = lock();
        try {

            // isAdd becomes addBookmark's isAuto, so it decides whether the list is written to
            // file.
            addBookmark(context, getItems(), path, tag, isAdd);
            TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
        } catch (Exception ignored) {

        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
    }

    public void saveToStorage(Context context) {
        try {
            BookmarkManager.clearCache();
            // Only syncs the bookmark file and clears the cache; the in-memory list is not written
            // here.
            SafFileUtils.sync(context, MyApp.app.getBmkPath());
        } catch (Exception ignored) {
        }
    }

    public int findIndex(Context context, String path) {
        return FileList2.findIndexByPath(context, items, null, path);
    }

    public int indexOfPathInList(String path, boolean checkFloor) {
        return indexOfPath(items, path, checkFloor);
    }

    public BookEntry getBookmarkCopy(String path, boolean checkFloor) {
        try {

            int index = indexOfPath(items, path, checkFloor);
            if (index < 0) return null;
            // Returns a new BookEntry built from the stored one. It returns null when nothing
            // matches or on any exception.
            return new BookEntry((BookEntry) items.get(index));
        } catch (Exception ignored) {
        }
        return null;
    }

    public boolean importPaths(Context context) {
        // Each line of the bookmark file is read as one serialized bookmark path.
        List importLines = readList(context, MyApp.app.getBmkPath());
        if (importLines == null || importLines.isEmpty()) return false;
        try {

            List items = snapshot();
            boolean changed = false;
            Iterator it = importLines.iterator();
            while (it.hasNext()) {
                String path = ((String) it.next()).trim();
                if (path.isEmpty()) continue;
                // Lines with this prefix set changed, so the list is written back once, after all
                // lines have been normalized and merged.
                if (path.startsWith("_$(")) changed = true;
                path = StoragePaths.normalize(context, path);
                // A line is kept only if it is an absolute path or the app can match it to a known
                // storage root or server. All other lines are skipped silently.
                if (path.startsWith("/") || MyApp.app.findStorageRoot(context, path) != null || MyApp.app.findServer(context, path) != null) {
                    BookEntry bf = BookEntry.parse(path);
                    if (bf != null) {
                        String purePath = bf.toString();
                        addBookmark(context, items, purePath, bf.getTitle(), false);
                    }
                }
            }
            // The imported entries reach the live list in one replaceAll. The method returns true
            // even when no line was accepted.
            replaceAll(items);
            if (changed) save(context, items);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean removeByPathLocked(Context context, String path, boolean isReal) {
        if (isEmpty3()) return false;
        Lock readLock = lock();
        try {

            return removeByPath(context, getItems(), path, isReal);
        } catch (Exception ignored) {
        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
        return false;
    }

    /**
     * Subclass hook that save calls with a copy of the list; it does nothing here.
     */
    protected void onBeforeSave(Context c, List items) {

    }

    /**
     * Subclass hook called after onBeforeSave with the same copy; it does nothing here.
     */
    protected void onItemsSaved(Context c, List items) {

    }

    public void clearAll(Context context, boolean isReal) {
        // When the list is already empty, this returns before setting any state, so dirty2 and the
        // tab flag stay as they were.
        if (isEmpty3()) {
            return;
        }
        Lock readLock = lock();
        try {
            List items= getItems();
            items.clear();
            BookmarkManager.clearCache();
            dirty2 = true;

            if (isReal) {
                save(context, items);
            }
        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
        TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
    }

    protected boolean keepOnly(Context c, int at, boolean isNoti) {
        // Keeps only the entry at 'at' and does not save. isNoti only controls the change
        // notification.
        if (at < 0 || at >= count()) return false;
        try {

            BookEntry keep = (BookEntry) getItems().get(at);
            if (keep == null) return false;
            getItems().clear();
            getItems().add(keep);
            BookmarkManager.clearCache();
            dirty2 = true;
            if (isNoti) {
                MyApp.app.notifyBookmarkChanged(c);
            }
            TabRefreshState.setFlag(TabMenu.MENU_TAB_BOOKMARK, RefreshType.RELOAD);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // 해당 경로의 책갈피만 남기고 나머지 책갈피를 모두 제거한다.
    public boolean keepOnlyPath(Context context, String path, boolean isReal) {
        if (isEmpty3()) {
            return false;
        }
        Lock readLock = lock();
        try {
            // isReal is passed as keepOnly's isNoti, so it sends a notification rather than a file
            // save. A path that is not found gives -1, and the method returns false.
            return keepOnly(context, indexOfPathInList(path, true), isReal);
        } catch (Exception e) {
        }  finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
        return false;
    }

    public boolean removeMatchingLocked(Context c, String path, boolean isReal) {
        Lock readLock = lock();
        try {
            // isReal is passed through as removeMatching's skipExists. True compares by file path
            // only, and false compares whole serialized entries.
            return removeMatching(c, getItems(), path, isReal);
        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
    }

    // 정규화된 경로가 같은 책갈피를 모두 제거한다.
    public boolean removeByName(Context context, String path, boolean skipMissing) {
        if (isEmpty3()) return false;
        BookEntry bf = BookEntry.parse(path);
        if (bf == null) return false;
        Lock readLock = lock();
        try {
            String purePath = StoragePaths.normalize(context, bf.getPath());

            List items = getItems();
            int current = -1;
            // Finds the first entry whose normalized path matches ignoring case. removeDuplicateAt
            // then removes it together with every other entry on the same path, and saves when
            // skipMissing is true.
            for (int i = 0; i < items.size(); i++) {
                BookEntry item = (BookEntry) items.get(i);
                if (item == null) continue;
                if (StoragePaths.normalize(context, item.getPath()).equalsIgnoreCase(purePath)) {
                    current = i;

                    break;
                }
            }
            return removeDuplicateAt(context, current, skipMissing);
        } catch (Exception ignored) {
        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
        return false;
    }

    public boolean saveAll(Context context) {
        try {
            return save(context, snapshot());
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void clear2() {
        Lock readLock = lock();
        try {
            // Empties the list and cache only. It sets neither dirty2 nor the tab flag, and
            // nothing is saved.
            items.clear();
            BookmarkManager.clearCache();
        } finally {
            if (readLock != null) {
                unlock(readLock);
            }
        }
    }

    // UI에 표시할 북마크 목록을 파일 상태와 정렬 기준에 맞춰 돌려준다.
    public List getBookmarks(Context context, String path, SortField sortField) {
        String name;
        List bookmarks2;
        try {

            // Config, storage roots and servers are loaded before the empty check, so they are
            // prepared even when there are no bookmarks to return.
            PendingValueHolder.initBase(context);
            BookEntry folderBf = null;
            if (MyApp.app.getConfig().isDirty()) {
                MyApp.app.loadConfig(context);
            }
            if (MyApp.app.getStorageRoots().isEmpty()) {
                MyApp.app.loadStorageRoots(context);
            }
            if (MyApp.app.getServers().isEmpty()) {
                MyApp.app.loadServers(context);
            }

            if (isEmpty3()) return new ArrayList<>();

            if (path != null && !path.isEmpty()) {
                folderBf = BookEntry.parse(path);
            }
            List bookmarks = snapshot();
            // Paths are checked and repaired on the snapshot before filtering or sorting, so any
            // folder match uses the corrected paths.
            refreshNames(context, bookmarks);
            // Only the unfiltered list is sorted. A folder filter returns the matching entries in
            // their stored order, whatever sortField is.
            if (folderBf == null) {
                bookmarks2 = bookmarks;
                sortBookmarks(context, bookmarks, sortField);
            } else {
                name = StoragePaths.normalize(context, folderBf.getPath());
                bookmarks2  = new ArrayList<>();
                for (int i = 0; i < bookmarks.size(); i++) {
                    BookEntry bk = (BookEntry) bookmarks.get(i);
                    // A folder or book "/a/b" matches itself, its inner entries "/a/b\t..." and
                    // paths under "/a/b/". Unlike the other comparisons in this class, this one is
                    // case-sensitive.
                    String bkPath = StoragePaths.normalize(context, bk.getPath());
                    // For name "/a/b", the entries "/a/b", "/a/b\t2" and "/a/b/c.zip" match, but
                    // "/a/bc" does not, because the prefix test needs a separator after the name.
                    if (bkPath.equals(name) || bkPath.startsWith(name + "\t") || bkPath.startsWith(name.endsWith("/") ? name : name + "/")) {
                        bookmarks2.add(bk);
                    }
                }
            }
            return bookmarks2;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }
}
