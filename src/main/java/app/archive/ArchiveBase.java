/*
 * Holds the shared state and default behaviour of the archive handlers: the current path, name and
 * format, the open flags, and a listing that handlers keep as two parallel lists, entries
 * ascending by sortKey and names at the same indexes. A handler opens through openStream and fills
 * the listing in scanEntries. Each raw name passes through filterEntryName and goes in at the
 * index from findInsertIndex; later lookups use binarySearch. getPages derives a deduplicated page
 * list from names once per clearEntries. The alias methods forward down chains to a few
 * overridable defaults, and resetState and clearEntries tear state down separately.
 */
package app.archive;

import app.prefs.ByteBuffer;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import app.book.BookController;

import app.catalog.AppPaths;
import app.catalog.FileType;
import app.catalog.SafFileUtils;

import app.remote.SortKeyUtils;
import app.remote.ViewUtils;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ArchiveBase {

    public boolean ready = false;

    /**
     * entries holds ArchiveEntry objects in ascending sortKey order, names holds each entry's path
     * at the same index, and pageList caches the result of getPages.
     */
    protected final List<ArchiveEntry> entries = new ArrayList<>();
    protected final List names = new ArrayList();
    protected final List pageList = new ArrayList();
    /**
     * Largest entry, in bytes, that a handler reads into memory: 209715200 is 200 × 1024 × 1024.
     */
    public final int maxEntrySize = 209715200;
    /**
     * Chunk size in bytes for copying entry data, 128 × 1024.
     */
    protected final int bufferSize = 131072;
    protected final boolean seekable;

    protected String currentPath;
    protected String currentName;
    protected String baseName;
    protected ArchiveType format;
    protected boolean opened;
    protected boolean listingReady;
    /**
     * Starts true. It is read by isFlatListing and by the name-fallback and case accessors, and
     * ZipArchive5 uses it to allow the slower normalized-name match in lookups.
     */
    protected boolean flatListing;
    /**
     * True once getPages has built pageList; only clearEntries sets it back to false.
     */
    protected boolean pagesScanned;
    /**
     * ZipArchive5 keeps its buffered source here and drops it when resetState closes the reader.
     */
    protected InputStream stream;

    /**
     * Handlers subclass this to attach their own entry object. path is the filtered name that also
     * goes into names, and sortKey is SortKeyUtils.makeSortKey(path), the order key for
     * findInsertIndex and binarySearch.
     */
    public abstract static class ArchiveEntry {
        public String path;
        public String sortKey;
        public String name;
    }

    /**
     * Formats a handler can report; AUTO is the constructor's default and detectFormat never
     * returns NONE or AUTO.
     */
    public enum ArchiveType {
        NONE,
        AUTO,
        ZIP,
        SEVEN_ZIP,
        RAR,
        ARJ,
        BZIP2,
        TAR,
        GZ,
        TGZ,
        LZH,
        ISO,
        XZ,
        XAR,
        CAB,
        CHM,
        WIM,
        EGG
    }

    /**
     * Starts closed, with an empty path and name, format AUTO and flatListing true; seekable is
     * fixed for the life of the object.
     */
    public ArchiveBase(boolean seekable) {
        pagesScanned = false;
        currentPath = "";
        currentName = "";
        baseName = "";
        opened = false;
        listingReady = false;
        flatListing = true;
        format = ArchiveType.AUTO;
        stream = null;
        ready = false;
        this.seekable = seekable;
    }

    /**
     * Chooses the format from the lowercased extension that ViewUtils.getExtension returns, with
     * its dot as the cases show. Several extensions share a format, e.g. ".cbr" gives RAR and
     * ".isz" gives ISO. Any extension not listed, or none at all, falls back to ZIP.
     */
    public static ArchiveType detectFormat(String string) {
        String string2 = ViewUtils.getExtension(string).toLowerCase();
        switch (string2) {
            case ".7z": {
                return ArchiveType.SEVEN_ZIP;
            }
            case ".rar":
            case ".cbr": {
                return ArchiveType.RAR;
            }
            case ".egg":
            case ".alz": {
                return ArchiveType.EGG;
            }
            case ".gz": {
                return ArchiveType.GZ;
            }
            case ".tgz": {
                return ArchiveType.TGZ;
            }
            case ".xz": {
                return ArchiveType.XZ;
            }
            case ".bz2": {
                return ArchiveType.BZIP2;
            }
            case ".iso":
            case ".isz": {
                return ArchiveType.ISO;
            }
            case ".cab": {
                return ArchiveType.CAB;
            }
            case ".chm": {
                return ArchiveType.CHM;
            }
            case ".wim": {
                return ArchiveType.WIM;
            }
            case ".lzh": {
                return ArchiveType.LZH;
            }
            case ".tar": {
                return ArchiveType.TAR;
            }
            case ".xar": {
                return ArchiveType.XAR;
            }
            case ".arj": {
                return ArchiveType.ARJ;
            }
            case ".cbz":
            case ".epub": {
                return ArchiveType.ZIP;
            }
        }
        return ArchiveType.ZIP;
    }

	/**
	 * Resolves a path to a DocumentFile through SafFileUtils; any exception becomes null, so
	 * callers need only a null check.
	 */
	protected static DocumentFile findDocument(Context context, String string) {
		try {
			return SafFileUtils.resolveDocumentFile(context, string, true);
		} catch (Exception ignored) {
			return null;
		}
	}

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Returns the include list that filterEntryName uses. The result is empty when the opened file
     * is an EPUB or when ViewUtils.containsAnyOf matches its path against the joined ebook, CHM
     * and comic lists; while not opened, only the path match applies. An empty result lifts the
     * include check. Otherwise the caller's list is used, then the viewable extensions. If that is
     * also null or empty, the image and document list is returned, except in double-spread mode,
     * where the empty value itself comes back.
     */
    public String resolveTargetDir(String string) {
        FileType usesData = FileType.NONE;
        FileType fileType = this.opened ? FileType.typeOfViewable(this.currentPath) : usesData;
        String string2 = AppPaths.getEbookExtensions();
        string2 = string2 + ";" + AppPaths.getChmExtensions();
        string2 = string2 + ";" + AppPaths.getComicExtensions();
        if (fileType == FileType.EPUB || ViewUtils.containsAnyOf(this.currentPath, string2)) {
            return "";
        }
        if (string == null || string.isEmpty()) {
            string = AppPaths.getViewableExtensions(false);
        }
        if (string == null || string.isEmpty()) {
            return BookController.isDoubleSpread() ? string : AppPaths.getImageAndDocumentExtensions(true, true, true);
        }
        return string;
    }

	/**
	 * Turns a raw entry name into the name the listing stores, or returns "" to drop it; string2
	 * is the include list, string3 the exclude list and size the entry's byte count. Backslashes
	 * become slashes first. Both list checks are substring tests on the lowercased extension. With
	 * an include list ".jpg;.png", "a\B.JPG" has the extension ".jpg" and comes back as "a/B.JPG",
	 * while "notes.txt" and a name with no extension are dropped.
	 */
	public String filterEntryName(TextBuilder buffer, String string, String string2, String string3, long size) {
		// A zero-size entry is dropped; a negative size skips the dot-name check below but not the
		// other checks.
		if (size == 0L) {
			return "";
		}
		try {
			buffer.setText(string);
			buffer.replaceAllText(0, "\\", "/", false, false);
			// When indexOfCharsFull reports the "__macos" marker at position 0 and
			// indexOfCharRange then finds a '/' from position 7, the entry is dropped.
			if (buffer.indexOfCharsFull(0, "__macos".toCharArray(), -1, true) == 0) {
				if (buffer.indexOfCharRange(7, 4, '/', false) > 0) {
					return "";
				}
			} else if (size > 0L) {
				// For a known size, the entry is dropped when lastIndexOfChar finds a '/' past
				// index 0, the next character is '.', and the entry is under 255 bytes.
				int n = buffer.lastIndexOfChar(1, '/', false);
				if (n > 0 && buffer.chars[n + 1] == '.' && size < 255L) {
					return "";
				}
			}
			string = buffer.asString();
			// An include list containing the marker "@_$$_" accepts the normalized name without
			// any extension test.
			if (string2.contains("@_$$_")) {
				return string;
			}
			String string4 = ViewUtils.getExtension(string).toLowerCase();
			if (string4 != null && !string4.isEmpty()) {
				// The exclude list is checked before the include list; an empty include list
				// accepts any extension that is not excluded.
				if (!string3.isEmpty() && string3.contains(string4)) {
					return "";
				}
				if (!string2.isEmpty() && !string2.contains(string4)) {
					return "";
				}
				return string;
			}
			return "";
		} catch (Exception e) {
			return string;
		}
	}

    /**
     * True only when the handler is open and names is non-empty; the isLoaded aliases and
     * ZipArchive5.scanEntries use it to skip a rescan.
     */
    protected boolean hasEntries() {
        return this.opened && !this.names.isEmpty();
    }

    /**
     * Binary search for where entry belongs in a list ascending by sortKey. It returns the index
     * to insert at, the index of an equal key (so the new entry goes before it), or -1, which
     * means append. An empty list gives -1. In [a, c], inserting b compares a at mid 0, then, with
     * two items left, checks c and returns 1. In [b], inserting c reaches the last item and
     * returns -1.
     */
    protected int findInsertIndex(List list, ArchiveEntry entry) {
        int last = list.size() - 1;
        int low = 0;
        int high = last;
        while (high >= low) {
            int mid = (low + high) / 2;
            int cmp = ((ArchiveEntry) list.get(mid)).sortKey.compareTo(entry.sortKey);
            if (cmp == 0) {
                return mid;
            }
            // Once the window is two items or fewer, the neighbour across the boundary is checked
            // so that the gap position can be returned directly.
            if (high - low <= 1) {
                if (cmp < 0) {
                    if (mid == last) {
                        return -1;
                    }
                    int next = mid + 1;
                    if (entry.sortKey.compareTo(((ArchiveEntry) list.get(next)).sortKey) < 0) {
                        return next;
                    }
                } else {
                    if (mid == 0) {
                        return mid;
                    }
                    if (((ArchiveEntry) list.get(mid - 1)).sortKey.compareTo(entry.sortKey) < 0) {
                        return mid;
                    }
                }
            }
            if (cmp < 0) {
                low = mid + 1;
                continue;
            }
            high = mid - 1;
        }
        return -1;
    }

    /**
     * Looks up a name by turning it into a key with SortKeyUtils.makeSortKey and bisecting the
     * list, which must be ascending by sortKey. It returns the index, or -1, including for a null
     * list or a null or empty name. With isDesc true the keys are compared with
     * compareToIgnoreCase instead of compareTo.
     */
    protected int binarySearch(List list, String string, boolean isDesc) {
        if (list == null) {
            return -1;
        }
        if (string == null || string.isEmpty()) {
            return -1;
        }
        String key = SortKeyUtils.makeSortKey(string);
        int left = 0;
        int right = list.size() - 1;
        while (left <= right) {
            int mid = (left + right) / 2;
            ArchiveEntry entry = (ArchiveEntry) list.get(mid);
            int cmp = isDesc ? key.compareToIgnoreCase(entry.sortKey) : key.compareTo(entry.sortKey);
            if (cmp == 0) {
                return mid;
            }
            if (cmp < 0) {
                right = mid - 1;
                continue;
            }
            left = mid + 1;
        }
        return -1;
    }

    /**
     * Marks the handler closed, clears currentName and then calls onReset. currentPath, format and
     * the listing are left alone, so reopening the same path can reuse the entries; subclasses
     * override this to close their readers.
     */
    public void resetState() {
        opened = false;
        currentName = "";
        listingReady = false;
        onReset();
    }

    /**
     * Empty hook, run at the end of resetState.
     */
    public void onReset() {
    }

    /**
     * Empties the three lists together and clears pagesScanned, so the next getPages rebuilds.
     */
    public void clearEntries() {
        entries.clear();
        names.clear();
        pageList.clear();
        pagesScanned = false;
    }

    /**
     * The default open fails; handlers override this and the other defaults below that return
     * false.
     */
    public boolean openStream(InputStream stream, String path, boolean scanFully) {
        return false;
    }

    public boolean scanEntries(String filter, int maxCount) {
        return false;
    }

    public boolean scanAll() {
        return false;
    }

    public boolean isOpened() {
        return opened;
    }

	/**
	 * Drops the state and the listing unless path matches currentPath ignoring case and both are
	 * non-empty; a null or empty path is first replaced by currentPath. With currentPath
	 * "/x/A.zip", both "/x/a.zip" and "" keep the listing, and any call clears it while
	 * currentPath is empty.
	 */
	protected void resetForPath(String path) {
        if (path == null || path.isEmpty()) {
			path = currentPath;
        }
        if (path == null || path.isEmpty() || currentPath.isEmpty() || !path.equalsIgnoreCase(currentPath)) {
            resetState();
            clearEntries();
        }
    }

    public ArchiveType getFormat() {
        return format;
    }

    public boolean isFlatListing() {
        return flatListing;
    }

    public void setFlatListing(boolean value) {
    }

    public void setFormat(ArchiveType value) {
        format = value;
    }

    /**
     * Forwards to getSize, which gives -1 unless a handler overrides it.
     */
    public long getEntrySize(String entryName) {
        return getSize(entryName);
    }

    /**
     * Returns the live list rather than a copy, so callers see later scans and clears.
     */
    public List getNames() {
        return names;
    }

    /**
     * Builds pageList from names once, until clearEntries resets pagesScanned. Image names are
     * deduplicated by ViewUtils.normalizeKey of the name without its extension, other names by the
     * exact name, and the first of each is kept. A KeyValueStore is the seen set: each key is
     * stored as "1" and tested with getInt above zero. A result of fewer than two pages is
     * emptied.
     */
    public List getPages() {
        if (!pagesScanned) {
            pagesScanned = true;
            pageList.clear();
            KeyValueStore hashtable = new KeyValueStore();
            for (int index = 0; index < names.size(); ++index) {
                String value;
                if (FileType.typeOfName((String) names.get(index)) == FileType.IMAGE) {
                    value = ViewUtils.normalizeKey(ViewUtils.stripExtension((String) names.get(index)));
                    // An image whose normalized key is null or empty is left out.
                    if (value == null || value.isEmpty() || hashtable.getInt(value) > 0) {
                        continue;
                    }
                    hashtable.putString(value, "1");
                    pageList.add(names.get(index));
                    continue;
                }
                if (hashtable.getInt((String) names.get(index)) > 0) {
                    continue;
                }
                hashtable.putString((String) names.get(index), "1");
                pageList.add(names.get(index));
            }
            if (pageList.size() < 2) {
                pageList.clear();
            }
        }
        return pageList;
    }

    public String getCurrentName() {
        return currentName;
    }

    /**
     * Enters the extract chain; ZipArchive5 overrides this with a version that retries.
     */
    public boolean extractFile(Context context, String destPath, String entryName) {
        return extract(context, destPath, entryName);
    }

    /**
     * Empties the buffer before the read chain, so a failed read leaves it cleared.
     */
    public boolean readEntryInto(ByteBuffer buffer, String entryName) {
        buffer.clear();
        return readInto(buffer, entryName);
    }

    /*
     * The handlers name the same steps differently. Each name below hands on to the next one of
     * its step, so a call reaches whichever name a handler overrides, and the last name of a step
     * is the plain default.
     */

    /** Set when the archive asked for a password the cache did not hold. */
    public boolean needsPassword = false;
    /** The archive path as the handlers keep it. */
    protected String path = "";
    protected String name = "";
    /** The caller's stream, kept so that a handler can reopen from it. */
    protected InputStream sourceStream = null;
    protected InputStream inputStream = null;
    protected boolean cacheEnabled = false;
    /**
     * The same List object as names, so a change through either field shows in both.
     */
    protected final List entryNames = names;

    public static ArchiveType detectType(String path) {
        return detectFormat(path);
    }

    /** Stream-based handlers need API 26; below it every archive is opened by path. */
    public static boolean isAvailable() {
        return isOreoOrLater();
    }

    public void setType(ArchiveType type) {
        setFormat(type);
    }

    public ArchiveType getType() {
        return getFormat();
    }

    public String getName() {
        return name;
    }

    protected String currentPath() {
        return currentPath;
    }

    /**
     * setNameFallback writes flatListing, the one flag that isFlatListing, isNameFallback,
     * isNameFallbackEnabled, isIgnoreCase and isCaseSensitive all return.
     */
    public void setNameFallback(boolean value) {
        flatListing = value;
    }

    public boolean isNameFallback() {
        return flatListing;
    }

    public boolean isNameFallbackEnabled() {
        return flatListing;
    }

    public boolean isIgnoreCase() {
        return flatListing;
    }

    public boolean isCaseSensitive() {
        return flatListing;
    }

    /**
     * isLoaded, isLoadedCache and isScanned all mean the handler is open and has at least one name
     * listed.
     */
    public boolean isLoaded() {
        return hasEntries();
    }

    public boolean isLoadedCache() {
        return hasEntries();
    }

    public boolean isScanned() {
        return hasEntries();
    }

    public boolean isEncrypted() {
        return needsPassword;
    }

    public String getArchiveComment() {
        return "";
    }

    public List getItems() {
        return getNames();
    }

    public List getEntries() {
        return getPages();
    }

    /**
     * prepareOpen, rememberPath and prepare all run resetForPath, so the listing is kept only for
     * the same path.
     */
    protected void prepareOpen(String path) {
        resetForPath(path);
    }

    protected void rememberPath(String path) {
        resetForPath(path);
    }

    protected void prepare(String path) {
        resetForPath(path);
    }

    /**
     * These aliases call resolveTargetDir or filterEntryName with their arguments unchanged.
     */
    protected String normalizePath(String filter) {
        return resolveTargetDir(filter);
    }

    protected String resolveScanRoot(String filter) {
        return resolveTargetDir(filter);
    }

    protected String normalizePrefix(String filter) {
        return resolveTargetDir(filter);
    }

    protected String resolveName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    protected String makeRelativeName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    protected String makeEntryName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    protected String resolveEntryName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    protected String buildEntryName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    protected String normalizeEntryName(String filter) {
        return resolveTargetDir(filter);
    }

    protected String findEntryName(TextBuilder buffer, String name, String filter, String exclude, long size) {
        return filterEntryName(buffer, name, filter, exclude, size);
    }

    /**
     * Aliases for findInsertIndex and binarySearch; the boolean passed as ignoreCase arrives as
     * binarySearch's isDesc, which selects compareToIgnoreCase.
     */
    protected int findInsertPosition(List list, ArchiveEntry entry) {
        return findInsertIndex(list, entry);
    }

    protected int findIndex(List list, String name, boolean ignoreCase) {
        return binarySearch(list, name, ignoreCase);
    }

    protected int indexOfEntry(List list, String name, boolean ignoreCase) {
        return binarySearch(list, name, ignoreCase);
    }

    // open: open, openWithStream, openStream
    public boolean open(InputStream stream, String path, boolean scanFully) {
        return openWithStream(stream, path, scanFully);
    }

    public boolean openWithStream(InputStream stream, String path, boolean scanFully) {
        return openStream(stream, path, scanFully);
    }

    // close: close, closeReader, closeArchive, closeZip, closeStream, resetState
    public void close() {
        closeReader();
    }

    public void closeReader() {
        closeArchive();
    }

    public void closeArchive() {
        closeZip();
    }

    public void closeZip() {
        closeStream();
    }

    public void closeStream() {
        resetState();
    }

    // clear: clear, clearCache, clearEntries
    public void clear() {
        clearCache();
    }

    public void clearCache() {
        clearEntries();
    }

    // size: getEntrySize, getSize
    public long getSize(String entryName) {
        // The default reports -1 for every name.
        return -1;
    }

    // list all: load, loadAll, loadAllEntries, listAllEntries, addCandidate, scanAll
    public boolean load() {
        return loadAll();
    }

    public boolean loadAll() {
        return loadAllEntries();
    }

    public boolean loadAllEntries() {
        return listAllEntries();
    }

    public boolean listAllEntries() {
        return addCandidate();
    }

    public boolean addCandidate() {
        return scanAll();
    }

    // list: loadEntries, scan, listEntries, addEntry, scanEntries
    public boolean loadEntries(String filter, int maxCount) {
        return scan(filter, maxCount);
    }

    public boolean scan(String filter, int maxCount) {
        return listEntries(filter, maxCount);
    }

    public boolean listEntries(String filter, int maxCount) {
        return addEntry(filter, maxCount);
    }

    public boolean addEntry(String filter, int maxCount) {
        return scanEntries(filter, maxCount);
    }

    // extract: extractFile, extract, extractToPath, extractEntry, extractTo, extractToFile
    public boolean extract(Context context, String destPath, String entryName) {
        return extractToPath(context, destPath, entryName);
    }

    public boolean extractToPath(Context context, String destPath, String entryName) {
        return extractEntry(context, destPath, entryName);
    }

    public boolean extractEntry(Context context, String destPath, String entryName) {
        return extractTo(context, destPath, entryName);
    }

    public boolean extractTo(Context context, String destPath, String entryName) {
        return extractToFile(context, destPath, entryName);
    }

    public boolean extractToFile(Context context, String destPath, String entryName) {
        return false;
    }

    // read: readEntryInto, readInto, readEntry, streamTo
    public boolean readInto(ByteBuffer buffer, String entryName) {
        return readEntry(buffer, entryName);
    }

    public boolean readEntry(ByteBuffer buffer, String entryName) {
        return streamTo(buffer, entryName);
    }

    public boolean streamTo(ByteBuffer buffer, String entryName) {
        return false;
    }
}
