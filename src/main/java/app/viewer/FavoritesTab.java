/*
 * Keeps the favorites tab: a list of BookEntry items, each tagged with a category note, plus an
 * in-memory set of known category names. New favorites go through insertFavor, which normalizes
 * the path, drops older copies with the same canonical first segment, trims the list and swaps the
 * result into the inherited items under the lock. saveList then registers every note as a category
 * before writing the list. Each category's resolved entries are cached, encoded, in a separate
 * key-value file under the normalized category name, which loadEntries reads first and rebuilds
 * from the catalog on a miss. Category names are written one per line by persistCategories and
 * read back by loadCategories.
 */
package app.viewer;

import app.charset.TextEncoding;

import app.catalog.BookEntry;
import app.catalog.FileValidator;
import app.catalog.AppPaths;
import app.catalog.SafFileUtils;

import android.content.Context;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.remote.StoragePaths;

import app.prefs.KeyValueStore;

import app.filelist.RefreshType;

import app.settings3.TabMenu;

import app.remote.ViewUtils;

import app.remote.ContextHolder;

public class FavoritesTab extends FileList2
{
    /**
     * Maps each trimmed category name to true; a present key means the name is known, and key
     * order sets the order getCategories returns.
     */
    private final KeyValueStore categories = new KeyValueStore();

    public FavoritesTab() {
        super(TabMenu.MENU_TAB_FAVOR);
    }

    /**
     * Walks depth-first, adding an entry for each non-directory that fromItem accepts; an
     * exception abandons only that branch, so entries already collected remain in items.
     */
    private void collectFiles(Context context, FileValidator doc, List<BookEntry> items) {
        try {
            if (doc.isDirectory()) {
                for(FileValidator child : doc.listChildren()) {
                    collectFiles(context, child, items);
                }
            } else {
                BookEntry entry = BookEntry.fromItem(context, doc);
                if(entry != null) {
                    items.add(entry);
                }
            }
        } catch(Exception e) {
        }
    }
    /**
     * Returns null when the key is missing, its data is empty, the decoded list is empty or
     * anything throws; loadEntries treats null as a cache miss and rebuilds.
     */
    private List<BookEntry> loadCategoryList(Context context, String category) {
        try {
            String catePath = MyApp.viewer.getPathText(context, "easyview.cache.cate.file");
            KeyValueStore store = new KeyValueStore();
            store.loadFromFile(context, catePath);

            // The key passes through normalizeKey, as in saveCategory, removeFromCategoryFile and
            // renameInCategoryFile, so all four reach the same entry.
            String data = store.getString(MyApp.viewer.normalizeKey(category));
            if(data != null && !data.isEmpty()) {
                String decoded = ViewUtils.decodeValue(data);
                List<String> paths = ViewUtils.splitLines(decoded);
                if (paths != null && !paths.isEmpty()) {
                    return ViewUtils.toBookEntries(paths);
                }
            }
        } catch (Exception e){
        }
        return null;
    }

    /**
     * Registers every item's note as a category and rewrites the category lines file only if a new
     * name appeared, then writes the list itself; any exception yields false.
     */
    protected boolean saveList(Context context, List<BookEntry> items) {
        try {
            String favPath = MyApp.viewer.getFavPath();
            boolean changed = false;

            for(BookEntry entry : items) {
                // addCategory returns false for null, blank or already known notes, so changed
                // becomes true only for new names.
                if(addCategory(context, entry.getNote(), false)) {
                    changed = true;
                }
            }

            if(changed) {
                persistCategories(context);
            }

            return FileList2.saveList(context, favPath, items);
        } catch (Exception e) {
        }
        return false;
    }

    public void addFavor(Context context, String favor, boolean visible, boolean save)
    {
        // Works on snapshot() instead of the live list; insertFavor later copies the edited list
        // back into this.items.
        List<BookEntry> items = snapshot();
        insertFavor(context, items, favor, visible, save);
    }

    public void insertFavor(Context context, List<BookEntry> items, String favor, boolean visible, boolean save) 
    {
        try {
            boolean notExisting = true;
            // favor must be non-null; blank input and any string containing "//" return without
            // changing anything.
            String raw = favor.trim();
            if(raw.isEmpty()) {
                return;
            }

            if(raw.contains("//")) {
                return;
            }

            raw = StoragePaths.stripRootAlias(context, raw);
            BookEntry toRemove = BookEntry.parse(raw);
            if(toRemove == null) {
                return;
            }

            // keep only the first segment
            List<String> segments = toRemove.getSegments();
            if(segments != null) {
                while(segments.size() > 1) {
                    segments.remove(1);
                }
            }

            // The stored favorite gets page floor -1 and the caller's visibility, whatever the
            // parsed string carried.
            toRemove.setPageFloor(-1);
            toRemove.setVisible(visible);

            String category = toRemove.getNote();
            // The identity key is the lowercased canonical first segment; items are compared with
            // equalsIgnoreCase after their root alias is stripped, so "/A/b.txt" and "/a/B.txt"
            // count as one favorite.
            String catePath = ViewUtils.canonicalize(toRemove.getFirstSegment()).toLowerCase();
            // Runs backwards so removing index i does not shift indices still to be visited; null
            // items are dropped along the way.
            for(int i = items.size() - 1; i >= 0; i--) {
                BookEntry item = items.get(i);
                if(item == null){
                    items.remove(i);
                    continue;
                }

                // An uncategorized new entry takes the note of the highest-index item with a
                // non-empty note, which is not necessarily the duplicate being replaced; once
                // category is set this branch stops running.
                if(category.isEmpty()) {
                    String cate = item.getNote();
                    if(!cate.isEmpty()) {
                        addCategory(context, cate, false);
                        category = cate;
                    }
                }

                String p = ViewUtils.canonicalize(StoragePaths.stripRootAlias(context, item.getFirstSegment()));
                if(p.equalsIgnoreCase(catePath)) {
                    items.remove(i);
                    // Every older copy is removed; notExisting false marks a re-add, which later
                    // keeps the category cache from being cleared.
                    notExisting = false;
                    continue;
                }
            }

            
            // An unset limit (<= 0) defaults to 100, and refreshAppFlags runs at most once per
            // 5000 ms as tracked by lastAccess.
            if(MyApp.viewer.pageCount <= 0) {
                MyApp.viewer.pageCount = 100;

                if(MyApp.viewer.lastAccess == 0 || System.currentTimeMillis() - MyApp.viewer.lastAccess > 5000) {
                    MyApp.viewer.lastAccess = System.currentTimeMillis();
                    MyApp.viewer.refreshAppFlags(context);
                }
            }

            // Trimming happens before the new entry is appended below.
            trimList(items, MyApp.viewer.pageCount);

            toRemove.setNote(category);
            addCategory(context, category, false);
            // Only a genuinely new favorite that is being saved invalidates its category's cached
            // list, forcing loadEntries to rebuild it.
            if(save && notExisting) {
                removeFromCategoryFile(context, category);
            }

            items.add(toRemove);

            TabRefreshState.setFlag(TabMenu.MENU_TAB_FAVOR, RefreshType.RELOAD);

            // lock() may return null; the null check below covers that.
            Lock lock = lock();

            try {
                // The contents are replaced rather than the field reassigned, so holders of
                // this.items see the new list.
                this.items.clear();
                this.items.addAll(items);
            } finally {
                if(lock != null) {
                    unlock(lock); 
                }
            }

            if(save) {
                // Saving runs after the lock is released and writes the local list.
                saveList(context, items);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Loads the whole cache file, stores the docs' joined and encoded paths under the normalized
     * category and rewrites the file, keeping other categories; a null or empty category or docs
     * writes nothing.
     */
    public void saveCategory(Context context, String category, List<BookEntry> docs) {
        try {
            category = MyApp.viewer.normalizeKey(category);
            if(category == null || category.isEmpty() || docs == null || docs.isEmpty()) {
                return;
            }
            String catePath = MyApp.viewer.getPathText(context, "easyview.cache.cate.file");
            KeyValueStore store = new KeyValueStore();
            store.loadFromFile(context, catePath);

            List<String> paths = ViewUtils.toPathList(docs);
            if (paths != null && !paths.isEmpty()) {
                String data = ViewUtils.joinPaths(paths);
                data = ViewUtils.encodeValue(data);
                store.putString(category, data);
                store.saveToFile(context, catePath);
            }
        } catch (Exception e){
        }
    }

    /**
     * Returns true only when a new trimmed, non-empty name is recorded; for example " Novels "
     * after "Novels" returns false. Persisting is left to the caller unless saveIfChanged is set.
     */
    public boolean addCategory(Context context, String category, boolean saveIfChanged) {
        if(category == null) {
            return false;
        }
        category = category.trim();
        if(category.isEmpty()) {
            return false;
        }
        if(this.categories.getBoolean(category)) {
            return false;
        }
        this.categories.putBoolean(category, true);
        
        if(saveIfChanged) {
            persistCategories(context);
        }

        return true;
    }

    /**
     * Forgets the name, removes its cached list through the file store and rewrites the category
     * lines. With updateStore, items whose note matches are cleared to ""; true only when at least
     * one item changed and the list was saved.
     */
    public boolean removeCategory(Context context, String category, boolean updateStore) {
        if(category == null) {
            return false;
        }
        category = category.trim();
        this.categories.removeKey(category);
        MyApp.viewer.getFileStore().removeFromCategoryFile(context, category);
        persistCategories(context);
            
        if(updateStore) {
            Lock lock = lock();
            try {
                Iterator<BookEntry> iterator = items.iterator();
                boolean changed = false;

                while (iterator.hasNext()) {
                    BookEntry item = iterator.next();
                    if(ViewUtils.textEquals(item.getNote(), category, true)) {
                        item.setNote("");
                        changed = true;
                    }
                }

                if(changed) {
                    saveList(context, items);
                    return true;
                }
            } catch(Exception e) {
            } finally {
                unlock(lock); 
            }
        }

        return false;
    }

    /**
     * The empty category is stored under the key " " with the localized uncategorized label; every
     * other name is its own key and label.
     */
    public KeyValueStore buildTabMenu(Context context, boolean refresh) {
        List<String> categories = getCategories(context, refresh);
        KeyValueStore tabMenu = new KeyValueStore();

        for(String category : categories) {
            if(category.isEmpty()) {
                tabMenu.storeEntry(" ", ViewUtils.getStringRes(context, R.string.uncategorized), true);
            } else {
                tabMenu.storeEntry(category, category, true);
            }
        }

        return tabMenu;
    }

    public List<String> listCategories(Context context) {
        return getCategories(context, false);
    }

    /**
     * With diskFirst, "" leads so the uncategorized entry comes first; known names follow in store
     * order without duplicates. Example: known {Novels, Poems} gives ["", "Novels", "Poems"].
     */
    public List<String> getCategories(Context context, boolean diskFirst) {
        List<String> out = new ArrayList<>();
        if(diskFirst) {
            out.add("");//no category
        }

        for(int i = 0; i < categories.size(); i++) {
            if(!out.contains(categories.keyAt(i))) {
                out.add(categories.keyAt(i));
            }
        }
        
        return out;
    }


    /**
     * Returns false and does nothing when textEquals finds the trimmed names equal. Otherwise it
     * updates the stored favorite path, swaps the names in the set and persists; with save, items
     * carrying the old name are retagged, returning true only if any were.
     */
    public boolean renameCategory(Context context, String oldname, String newname, boolean save) {
        String oldtrimmed = oldname.trim();
        String newtrimmed = newname.trim();

        if(ViewUtils.textEquals(newtrimmed, oldtrimmed, true)) {
            return false;
        } else {
            MyApp.viewer.updateFavoritePath(context, oldtrimmed, newtrimmed);
            // false keeps removeCategory from touching items, because retagging to the new name
            // happens below.
            removeCategory(context, oldtrimmed, false);
            addCategory(context, newtrimmed, false);
            persistCategories(context);
            if(save) {
                Lock lock = lock();
                try {
                    Iterator<BookEntry> iterator = items.iterator();
                    boolean changed = false;

                    while (iterator.hasNext()) {
                        BookEntry item = iterator.next();
                        if(ViewUtils.textEquals(item.getNote(), oldtrimmed, true)) {
                            item.setNote(newtrimmed);
                            changed = true;
                        }
                    }

                    if(changed) {
                        saveList(context, items);
                        return true;
                    }
                } catch(Exception e) {
                } finally {
                    unlock(lock); 
                }

            }
        }

        return false;
    }
    
    /**
     * Returns the reserialized entry carrying the new note, or the input unchanged when it cannot
     * be parsed.
     */
    public String updateFavor(Context context, String fav, String category, boolean save) {
        BookEntry entry = BookEntry.parse(fav);

        if(entry != null) {
            updateItem(context, entry, category, save);
            return entry.toString();
        }
        
        return fav;
    }

    /**
     * Tags the given entry with the trimmed category. With save, the matching entry in this.items
     * (found via indexOfPath on its string) is tagged too, or the entry is inserted as a new
     * favorite; the list is then rebuilt and saved. The inner call passes save=false, so recursion
     * stops after one level.
     */
    public boolean updateItem(Context context, BookEntry item, String category, boolean save) {
        if(category == null) {
            return false;
        }
        if(item == null) {
            return false;
        } else {
            category = category.trim();
            item.setNote(category);
            if(save) {
                int index = indexOfPath(context, items, item.toString());
                if(index >= 0) {
                    updateItem(context, this.items.get(index), category, false);
                } else {
                    insertFavor(context, snapshot(), item.toString(), item.isVisible(), false);
                }

                // A copy is passed so replaceAll never reads from the list it is refilling.
                this.replaceAll(new ArrayList<>(this.items));
                saveList(context, this.items);
            }
            return true;
        }


    }
    
    /**
     * Tags each given entry and, with save, mirrors it into this.items as updateItem does, but
     * replaces and saves the list once at the end rather than per entry. Returns false for an
     * empty list, because updated stays false.
     */
    public boolean setCategoryForItems(Context context, List<BookEntry> items, String category, boolean save) {
        if(category == null) {
            return false;
        }
        if(items == null) {
            return false;
        } else {
            category = category.trim();
        }


        try {
            Iterator<BookEntry> iterator = items.iterator();
            boolean updated = false;
            while (iterator.hasNext()) {
                BookEntry entry = iterator.next();
                // With save=false this only sets the note and returns false solely for a null
                // entry.
                if(updateItem(context, entry, category, false)) {
                    if(save) {
                        int index = indexOfPath(context, this.items, entry.toString());
                        if(index >= 0) {
                            updateItem(context, this.items.get(index), category, false);
                        } else {
                            insertFavor(context, snapshot(), entry.toString(), entry.isVisible(), false);
                        }
                    }

                    updated = true;
                }
            }

            if(updated && save) {
                this.replaceAll(new ArrayList<>(this.items));
                saveList(context, this.items);
            }

            return updated;
        } catch (Exception e) {
        } 

        return false;
    }
    
    /**
     * Deletes the favorites list file and then the category cache file; the category names file is
     * left in place.
     */
    public void clearCategoryFile(Context context) {
        try {
            SafFileUtils.deleteFile(context, MyApp.viewer.getFavPath());
            this.saveCategoryFile(context);
        } catch (Exception e){
        }
    }
    
    /**
     * Searches items by the path target passed in, with no category filter (null).
     */
    public int indexOfCategory(Context context, String target) {
        return findIndexByPath(context, items, null, target);
    }
    
    /**
     * initBase runs even when paths is empty; a failing path is skipped so the remaining paths are
     * still collected into result.
     */
    public void collectFromPaths(Context context, List<String> paths, List<BookEntry> result) {
        try {
            PendingValueHolder.initBase(context);
            if(paths ==  null || paths.isEmpty()) {
                return;
            }
            for(String path : paths) {

                try {
                    FileValidator doc = new FileValidator(context, path);
                    collectFiles(context, doc, result);
                } catch (Exception e){
                }
            }

        } catch (Exception e){
        }
    }


    /**
     * Maps the normalized forms of null and "" back to null and ""; any other value, including
     * null and "", is returned unchanged.
     */
    public String normalizeCategory(String category) {
        if(category != null && !category.isEmpty()) {
            String nullCate = MyApp.viewer.normalizeKey(null);
            String emptyCate = MyApp.viewer.normalizeKey("");
        
            if(ViewUtils.textEquals(category, nullCate, true)) {
                category = null;
            } else if(ViewUtils.textEquals(category, emptyCate, true)) {
                category = "";
            }
        }

        return category;
    }

    /**
     * A cache hit replaces result's contents; a miss appends to result: visible catalog entries go
     * in directly, hidden ones are expanded as folders through collectFromPaths, and the combined
     * result is cached with saveCategory.
     */
    public void loadEntries(Context context, String category, List<BookEntry> result) {
        try {
            List<BookEntry> items = loadCategoryList(context, category);
            if(items != null) {
                result.clear();
                result.addAll(items);
                items.clear();
            } else {
                items = MyApp.viewer.listEntries(context, category, false);
                List<String> paths = new ArrayList<>();
                if(!items.isEmpty()) {
                    for(BookEntry item : items) {
                        if(item.isVisible()) {
                            result.add(item);
                        } else {
                            paths.add(item.getFirstSegment());
                        }
                    }
                }

                if(!paths.isEmpty()) {
                    collectFromPaths(context, paths, result);
                }
                saveCategory(context, category, result);
            }

                // For a blocked category, entries under the directory from AppPaths are removed
                // from either source; an empty directory string disables the filter.
                if(MyApp.viewer.isFileBlocked(context, category)) {
                    String rootDir = AppPaths.getImageAndDocumentExtensions(false, false, true);

                    for(int i = result.size() - 1; i >= 0; i--) {
                        BookEntry item = result.get(i);
                        if(!rootDir.isEmpty() && ViewUtils.isUnder(item.getFirstSegment(), rootDir)) {
                            result.remove(i);
                        }
                    }
                }

        } catch (Exception e){
        }
    }
    
    public List<String> loadCategories(Context context) {
        return loadCategories(context, true);
    }

    /**
     * Replaces the in-memory set with the file's lines; addCategory trims and drops duplicates
     * there, but the returned list holds the lines as read. A missing file yields an empty list
     * and empty set.
     */
    public List<String> loadCategories(Context context, boolean addPresence) {
        String catePath = MyApp.viewer.getFavCatePath();
        List<String> categories = SafFileUtils.readLinesFiltered(context, catePath, TextEncoding.ttUTF8, true);

        if(categories == null) {
            categories = new ArrayList<>();
        }
        this.categories.clear();
        for(String category : categories) {
            addCategory(context, category, false);
        }

        return categories;

    }
    
    /**
     * Merges each line of the favorites file into a snapshot via insertFavor without saving, then
     * installs the merged list. Returns false when the file is missing or empty or anything
     * throws.
     */
    public boolean importCategories(Context apiContext) {
        List<String> favors = FileList2.readList(apiContext, MyApp.viewer.getFavPath());
        if(favors == null || favors.isEmpty()) {
            return false;
        }

        try {
            List<BookEntry> mergedItems = snapshot();
            loadCategories(apiContext);
            int categoryCount = categories.size();

            Iterator<String> iterator = favors.iterator();
            boolean fix = false;

            while (iterator.hasNext()) {
                String path = iterator.next().trim();
                if(path.isEmpty()) {
                    continue;
                }

                // Any line starting with "_$(" sets fix, and only then is the merged list written
                // back.
                if(!fix && path.startsWith("_$(")) {
                    fix = true;
                } 

                path = StoragePaths.stripRootAlias(apiContext, path);
                // Absolute paths are kept; relative ones only if the viewer resolves them as a
                // directory entry or an entry.
                if (!path.startsWith("/") && MyApp.viewer.getDirEntry(apiContext, path) == null && MyApp.viewer.findEntry(apiContext, path) == null) {
                    continue;
                }

                BookEntry item = BookEntry.parse(path);
                if(item != null) {
                    // Each call also copies mergedItems into this.items and adds the entry's note
                    // to the category set.
                    insertFavor(apiContext, mergedItems, path, item.isVisible(), false);
                }
            }
            
            replaceAll(mergedItems);
            if(fix) {
                saveList(apiContext, mergedItems);
            }
            // The category file is rewritten only when the number of known categories changed
            // during the merge.
            if(categories.size() != categoryCount) {
                persistCategories(apiContext);
            }

            return true;
        } catch (Exception e){
        }
        return false;
    }

    @Override
    public void clear2() {
        Lock lock = lock();
        try {
            items.clear();
            saveCategoryFile(ContextHolder.getContext());
        } finally {
            if(lock != null) {
                unlock(lock); 
            }
        }
    }

    /**
     * Returns the removed index, or -1 when the string cannot be parsed or no favorite matches.
     * The item's category cache is cleared before the item is removed, all under the lock.
     */
    public int removeFavor(Context context, String entryInfo) {
        BookEntry entry = BookEntry.parse(StoragePaths.stripRootAlias(context, entryInfo));

        if(entry == null) {
            return -1;
        }

        String target = ViewUtils.canonicalize(entry.getFirstSegment().trim()).toLowerCase();
        Lock lock = lock();

        try {
            int index = indexOfCategory(context, target);
            if(index >= 0) {

                try {
                    BookEntry item = getItem(index);
                    if(item != null) {
                        removeFromCategoryFile(context, item.getNote());
                    }
                } catch(Exception e) {
                }

                List<BookEntry> items = getItems();
                items.remove(index);
            }

            return index;
        } finally {
            if(lock != null) {
                unlock(lock); 
            }
        }
    }

    /**
     * Deletes one category's cached list and rewrites the file, keeping the others; a name that
     * normalizes to null or empty leaves the file alone.
     */
    public void removeFromCategoryFile(Context context, String category) {
        try {
            category = MyApp.viewer.normalizeKey(category);
            if(category == null || category.isEmpty()) {
                return;
            }
            String catePath = MyApp.viewer.getPathText(context, "easyview.cache.cate.file");
            KeyValueStore store = new KeyValueStore();
            store.loadFromFile(context, catePath);
            store.removeKey(category);
            store.saveToFile(context, catePath);
        } catch (Exception e){
        }
    }

    
    /**
     * Deletes the whole category cache file, so each category is rebuilt on its next loadEntries.
     */
    public void saveCategoryFile(Context context) {
        try {
            SafFileUtils.deleteFile(context, MyApp.viewer.getPathText(context, "easyview.cache.cate.file"));
        } catch (Exception e){
        }
    }
    
    /**
     * Moves cached data to the new key, overwriting anything already there; nothing changes when
     * either name normalizes to null or empty or the old key has no data.
     */
    public void renameInCategoryFile(Context context, String oldname, String newname) {
        try {
            oldname = MyApp.viewer.normalizeKey(oldname);
            if(oldname == null || oldname.isEmpty()) {
                return;
            }
            newname = MyApp.viewer.normalizeKey(newname);
            if(newname == null || newname.isEmpty()) {
                return;
            }

            String catePath = MyApp.viewer.getPathText(context, "easyview.cache.cate.file");
            KeyValueStore store = new KeyValueStore();
            store.loadFromFile(context, catePath);
            String data = store.getString(oldname);

            if(data == null || data.isEmpty()) {
                return;
            }

            store.removeKey(oldname);
            store.putString(newname, data);
            store.saveToFile(context, catePath);
        } catch (Exception e){
        }
    }

    /**
     * Writes the known names in store order, without the leading "" that getCategories adds only
     * when diskFirst is set.
     */
    public boolean persistCategories(Context context) {
        return SafFileUtils.writeLines(MyApp.viewer.getFavCatePath(), listCategories(context));
    }

    /**
     * Saves a snapshot, so category registration and the write run on a copy rather than the live
     * list.
     */
    public boolean saveFavorites(Context context) {
        return saveList(context, this.snapshot());
    }
}
