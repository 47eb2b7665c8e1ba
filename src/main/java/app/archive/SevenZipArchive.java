/*
 * Reads archives through the 7-Zip-JBinding library for the shared ArchiveBase type. openStream
 * opens the archive from a supplied stream, from a storage-backed stream for external paths, or
 * from a plain RandomAccessFile, and may then load entries and fill the extraction cache.
 * loadEntries lists the archive items into a sorted list that pairs display names with 7-Zip item
 * indices. The extraction methods find an entry by name and either copy a cached file or extract
 * with a password from ArchiveCache. When the archive is not open, they reopen it through
 * ensureArchiveOpen. Failures go to ArchiveReader.checkPasswordError and usually close the
 * archive.
 */
package app.archive;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.prefs.ByteBuffer;
import app.prefs.StreamWrapper;
import app.prefs.TextBuilder;
import app.remote.ContextHolder;
import app.remote.SortKeyUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.stream.ArchiveStream;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.ISeekableStream;

public abstract class SevenZipArchive extends ArchiveBase {
    /**
     * The open native archive, and the file or stream it reads from when opened by path.
     * closeArchive releases both and sets them back to null.
     */
    private IInArchive archive = null;
    private RandomAccessFile archiveFile = null;
    /**
     * Overwritten by the constructor; passed to every openInArchive call.
     */
    protected ArchiveFormat format = ArchiveFormat.ZIP;

    /**
     * Mode strings for RandomAccessFile; openStream uses only READ ("r").
     */
    public enum OpenMode {
        READ("r"),
        READ_WRITE("rw"),
        READ_WRITE_SYNCHRONISE("rws");

        private final String value;

        OpenMode(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * index is the item's position inside the 7-Zip archive and is what extraction uses. path is
     * the name produced by resolveName, not necessarily the raw archive path.
     */
    static class FileEntry {
        int index = 0;
        String path = "";
        long size = 0L;
        long modifiedTime = 0L;
        boolean folder = false;

        String getPath() {
            return this.path;
        }

        long getSize() {
            return this.size;
        }

        boolean isFolder() {
            return this.folder;
        }
    }

    /**
     * Links a sorted, named list entry to its FileEntry, so a lookup by name yields the 7-Zip
     * index.
     */
    static class ListedEntry extends ArchiveEntry {
        FileEntry entry;
    }

    public SevenZipArchive(final boolean nameFallback, final ArchiveFormat format, final ArchiveType type) {
        super(nameFallback);
        this.format = format;
        setType(type);
        // Called again at the start of each openStream; any exception it meets is ignored.
        initSevenZip();
    }

    /**
     * Handles only paths that StoragePaths reports as external; for any other path it returns null
     * and openStream falls back to a plain file. A cached primary password is passed to the
     * library when one exists.
     */
    private IInArchive openArchiveFile(final String archivePath) {
        // Reset so a password flag from an earlier attempt does not survive into this one.
        needsPassword = false;
        try {
            if (StoragePaths.isExternalPath(archivePath)) {
                final Context ctx = ContextHolder.getContext();
                final FileInputStream is = app.catalog.SafFileUtils.openInputStream2(ctx, archivePath);
                if (is == null) return null;
                final BufferedInputStream bis = StreamWrapper.buffered(is);
                final ArchiveStream as = new ArchiveStream(archivePath, bis);
                final String primary = ArchiveCache.getPrimary(archivePath);
                if (primary != null && !primary.isEmpty()) {
                    archive = SevenZip.openInArchive(this.format, new RandomAccessFileInStream(as), primary);
                } else {
                    archive = SevenZip.openInArchive(this.format, new RandomAccessFileInStream(as));
                }
                // Kept so closeArchive can close the wrapper stream along with the archive.
                archiveFile = as;
                return archive;
            }
        } catch (final SevenZipException e) {
            ArchiveReader.checkPasswordError(this, archivePath, e);
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, archivePath, e);
        }
        return null;
    }

    /**
     * Adapts a plain InputStream to the library's seekable IInStream. Every seek and every length
     * query calls reset(), so the stream must be able to return to its start; if reset throws,
     * seek reports position 0.
     */
    private IInArchive openArchiveStream(final InputStream stream) {
        needsPassword = false;
        if (stream == null) return null;
        try {
            // Looked up by the current path field, since a bare stream carries no path of its own.
            final String primary = ArchiveCache.getPrimary(path);
            archive = SevenZip.openInArchive(this.format, new IInStream() {
                @Override
                public void close() {
                    try { stream.close(); } catch (final Exception e) {}
                }

                // Bytes consumed since the last seek; the base for SEEK_CUR.
                private long position = 0L;

                @Override
                public int read(final byte[] data) {
                    try {
                        final int n = stream.read(data);
                        // End of stream and read errors both report 0 bytes, which the library
                        // takes as the end of data.
                        if (n <= 0) return 0;
                        position += n;
                        return n;
                    } catch (final Exception e) { return 0; }
                }

                // Finds the length by reading the whole stream from its start, leaving it at the
                // end. The seek that calls this resets the stream again afterwards.
                private long streamLength() throws Exception {
                    stream.reset();
                    final byte[] buf = new byte[64 * 1024];
                    long total = 0L;
                    int n;
                    while ((n = stream.read(buf)) > 0) total += n;
                    return total;
                }

                // Seeking is emulated by rewinding the stream and skipping forward
                @Override
                public long seek(final long offset, final int origin) {
                    try {
                        // The target is counted from the marked start, the current position or
                        // the end, as origin asks.
                        long target = offset;
                        // Example: with position 100, SEEK_CUR and offset -20 give target 80; the
                        // stream is reset and 80 bytes are skipped.
                        if (origin == ISeekableStream.SEEK_CUR) target = position + offset;
                        else if (origin == ISeekableStream.SEEK_END) target = streamLength() + offset;
                        stream.reset();
                        long skipped = 0L;
                        while (skipped < target) {
                            final long n = stream.skip(target - skipped);
                            // A skip of 0 ends the loop early, so position records the bytes
                            // actually skipped. For example, a target of 500 in a 300-byte stream
                            // ends at or before 300.
                            if (n <= 0) break;
                            skipped += n;
                        }
                        position = skipped;
                        return position;
                    } catch (final Exception e) {
                        return 0;
                    }
                }
            }, primary);
            // Remembered so ensureArchiveOpen can reopen the archive from the same stream.
            sourceStream = stream;
            return archive;
        } catch (final SevenZipException e) {
            ArchiveReader.checkPasswordError(this, this.getName(), e);
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, this.getName(), e);
        }
        return null;
    }

    private FileEntry findEntry(final String path) {
        return findEntryByName(path, isNameFallback());
    }

    /**
     * Tries findIndex twice, first with its flag off and then with it on. Only if
     * allowNameFallback is set does it then scan linearly for a case-insensitive match of
     * normalizeName results. Returns null when the list is empty or nothing matches.
     */
    private FileEntry findEntryByName(final String path, final boolean allowNameFallback) {
        if (entries.size() <= 0) return null;
        int idx = findIndex(entries, path, false);
        if (idx >= 0) return ((ListedEntry) entries.get(idx)).entry;
        idx = findIndex(entries, path, true);
        if (idx >= 0) return ((ListedEntry) entries.get(idx)).entry;
        if (!allowNameFallback) return null;
        final String key = ViewUtils.normalizeName(path);
        for (int i = 0; i < entries.size(); i++) {
            final String name = ViewUtils.normalizeName(((ArchiveEntry) entries.get(i)).name);
            if (key.equalsIgnoreCase(name)) return ((ListedEntry) entries.get(i)).entry;
        }
        return null;
    }

    /**
     * Linear scan over listed entries only, so items skipped during listing, such as folders or
     * zero-size items, are not found and give null.
     */
    private FileEntry findEntryByIndex(final int index) {
        if (entries.isEmpty()) return null;
        for (int i = 0; i < entries.size(); i++) {
            final FileEntry fileEntry = ((ListedEntry) entries.get(i)).entry;
            if (fileEntry.index == index) return fileEntry;
        }
        return null;
    }

    /**
     * Nougat is API level 24; openStream refuses to run below it.
     */
    public static boolean isAndroidNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * A failed write returns 0, so the library stops and the extraction does not end OK; the
     * failure is reported through checkPasswordError.
     */
    private int writeChunk(final OutputStream out, final byte[] data) {
        try {
            out.write(data);
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            return 0;
        }
        return data.length;
    }

    /**
     * Rejects null arguments, folders, entries of size 0 or less, and entries over 200 MiB
     * (209,715,200 bytes). If the archive is not open and cannot be reopened, it also returns
     * false. The result is true only when the library reports OK.
     */
    public boolean extractEntry(final FileEntry entry, final OutputStream out) {
        if (entry == null) return false;
        if (out == null) return false;
        if (!opened && !ensureArchiveOpen(path, true)) {
            return false;
        }
        try {
            if (entry.isFolder()) return false;
            final int size = (int) entry.getSize();
            if (size <= 0) return false;
            if (size > 200 * 1024 * 1024) return false;
            final String cachedPath = ArchiveReader.resolveEntry(ContextHolder.getContext(), path, entry.path);
            final File cachedFile = new File(cachedPath);
            // A complete cached copy is served directly; otherwise fall back to the archive
            if (cachedFile.exists() && cachedFile.length() == entry.getSize()) {
                // Returns true once exactly size bytes have been copied. A read error or early end
                // leaves the loop and continues to extraction from the archive below.
                try (final FileInputStream fis = app.catalog.SafFileUtils.openInputStream2(ContextHolder.getContext(), cachedPath)) {
                    if (fis == null) return false;
                    final byte[] data = new byte[128 * 1024];
                    int total = 0;
                    int remaining = size;
                    while (true) {
                        int read = 0;
                        try {
                            read = fis.read(data, 0, Math.min(data.length, remaining));
                        } catch (final Exception e) {
                            read = 0;
                        }
                        if (read <= 0) {
                            break;
                        }
                        out.write(data, 0, read);
                        total += read;
                        remaining -= read;
                        if (total >= size) return true;
                    }
                } catch (final Exception e) {
                }
            }
            // The primary password is preferred and the secondary is used only when no primary
            // exists; both may be null.
            final String resolvedPrimary = ArchiveCache.getPrimary(path);
            final String password = resolvedPrimary != null ? resolvedPrimary : ArchiveCache.getSecondary(path);
            final ISequentialOutStream ss = data -> writeChunk(out, data);
            final ExtractOperationResult result = archive.extractSlow(entry.index, ss, password);
            // The archive is closed on a wrong password, so the next call reopens it through
            // ensureArchiveOpen.
            if (result == ExtractOperationResult.WRONG_PASSWORD) {
                ArchiveReader.savePassword(this, path);
                closeArchive();
            }
            return result == ExtractOperationResult.OK;
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            closeArchive();
            return false;
        }
    }

    /**
     * Name fallback is always allowed here, whatever isNameFallback returns.
     */
    public boolean extractToStream(final String nameInZip, final OutputStream out) {
        if (!opened && !ensureArchiveOpen(path, true)) return false;
        if (out == null) return false;
        try {
            final FileEntry entry = findEntryByName(nameInZip, true);
            if (entry == null) return false;
            return extractEntry(entry, out);
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            closeArchive();
            return false;
        }
    }

    /**
     * Works in two passes. The first collects the indices of entries whose cache file is missing
     * or of a different size, and refreshes the modification time of those already complete. The
     * second makes a single archive.extract call over the collected indices, and the callback
     * writes each item to its cache file. All exceptions are swallowed.
     */
    public void extractAllToCache(final Context context) {
        try {
            if (entries.isEmpty()) return;
            final String baseDir = ArchiveReader.getCacheDir(context, path);
            final List<Integer> toExtract = new ArrayList<Integer>();
            for (int i = 0; i < entries.size(); i++) {
                final ListedEntry entry = (ListedEntry) entries.get(i);
                final String cachePath = ArchiveReader.resolveEntryPath(context, baseDir, entry.entry.path);
                final File cacheFile = new File(cachePath);
                // A cache file whose length equals the entry size counts as complete.
                if (cacheFile.exists() && cacheFile.length() == entry.entry.getSize()) {
                    cacheFile.setLastModified(System.currentTimeMillis());
                    continue;
                }
                toExtract.add(entry.entry.index);
            }
            if (toExtract.isEmpty()) return;
            final int[] indices = new int[toExtract.size()];
            for (int i = 0; i < toExtract.size(); i++) {
                indices[i] = toExtract.get(i);
            }
            // The false argument is the library's test-mode flag, so items are really written.
            archive.extract(indices, false, new IArchiveExtractCallback() {
                // The cache file being written for the current item. It is closed when the next
                // item's stream is requested or when a result is reported.
                private OutputStream current = null;

                private void closeCurrent() {
                    if (current == null) return;
                    try { current.flush(); } catch (final Exception e) {}
                    try { current.close(); } catch (final Exception e) {}
                    current = null;
                }

                @Override
                public ISequentialOutStream getStream(final int index, final ExtractAskMode extractAskMode) {
                    // Closes the previous item's file first, in case no result was reported for
                    // it.
                    closeCurrent();
                    try {
                        final FileEntry fileEntry = entryAt(SevenZipArchive.this, index);
                        if (fileEntry == null) return null;
                        final long size = fileEntry.getSize();
                        if (size < 0) return null;
                        final boolean isDir = fileEntry.isFolder();
                        // Returning null gives the library no stream, so unknown indices, negative
                        // sizes and folders are not written.
                        if (isDir) return null;
                        final String outPath = ArchiveReader.resolveEntryPath(context, baseDir, fileEntry.path);
                        final OutputStream out = app.catalog.SafFileUtils.openOutputStream2(context, outPath);
                        if (out == null) return null;
                        current = out;
                        return data -> writeBytes(out, data);
                    } catch (final Exception e) {
                        return null;
                    }
                }

                // Write errors are ignored and the full length is still reported, so one failing
                // file does not stop the other items. This differs from writeChunk.
                private int writeBytes(final OutputStream out, final byte[] data) {
                    try {
                        out.write(data);
                    } catch (final Exception e) {
                    }
                    return data.length;
                }

                @Override
                public void setTotal(final long total) {
                }

                @Override
                public void setCompleted(final long completeValue) {
                }

                @Override
                public void prepareOperation(final ExtractAskMode extractAskMode) {
                    final ExtractAskMode mode = ExtractAskMode.EXTRACT;
                }

                @Override
                public void setOperationResult(final ExtractOperationResult extractOperationResult) {
                    // Closes the file whatever the result was.
                    closeCurrent();
                }
            });
        } catch (final Exception e) {
        }
    }

    /**
     * Static bridge used by the anonymous extract callback to reach the private index lookup.
     */
    static FileEntry entryAt(final SevenZipArchive archive, final int index) {
        return archive.findEntryByIndex(index);
    }

    @Override
    public boolean loadAllEntries() {
        return loadEntries("", -1);
    }

    /**
     * Returns null when the archive is not open or listing throws, and an empty list when there
     * are no items. The limit counts examined items, not returned ones. For example, maxEntries 10
     * with 50 items examines indices 0 to 9 and may return fewer than 10. maxEntries of 0 or less
     * examines all items.
     */
    public List<FileEntry> listArchiveItems(final String dir, final int maxEntries) {
        try {
            if (!opened) return null;
            if (archive == null) return null;
            final List<FileEntry> referenceEntries = new ArrayList<FileEntry>();
            final int count = archive.getNumberOfItems();
            if (count <= 0) return referenceEntries;
            final int limit = (maxEntries <= 0 || maxEntries >= count) ? count : maxEntries;
            final TextBuilder nameBuf = new TextBuilder();
            final String root = AppPaths.getDatabaseExtensions();
            for (int i = 0; i < limit; i++) {
                final String name = archive.getStringProperty(i, PropID.PATH);
                long size = -1L;
                try {
                    final Object sizeObj = archive.getProperty(i, PropID.SIZE);
                    // If the size property is missing or not a Long, the exception leaves size at
                    // -1 and the item is skipped below.
                    size = (Long) sizeObj;
                } catch (final Exception e) {
                }
                if (size <= 0L) continue;
                String display = name;
                // An empty result from resolveName excludes the item.
                display = resolveName(nameBuf, display, dir, root, size);
                if (display.isEmpty()) continue;
                final FileEntry fe = new FileEntry();
                fe.index = i;
                fe.path = display;
                try {
                    final Object isDirObj = archive.getProperty(i, PropID.IS_FOLDER);
                    // An item whose folder flag cannot be read is skipped entirely.
                    fe.folder = (Boolean) isDirObj;
                } catch (final Exception e) {
                    continue;
                }
                if (fe.folder) continue;
                // For CHM archives, names beginning with "#" or "$" are left out.
                if (getType() == ArchiveType.CHM && (fe.path.startsWith("#") || fe.path.startsWith("$"))) {
                    continue;
                }
                try {
                    fe.size = size;
                } catch (final Exception e) {
                }
                try {
                    final Date modDate = (Date) archive.getProperty(i, PropID.LAST_MODIFICATION_TIME);
                    // Modification time is optional; when it is missing, modifiedTime stays 0.
                    fe.modifiedTime = modDate.getTime();
                } catch (final Exception e) {
                }
                referenceEntries.add(fe);
            }
            return referenceEntries;
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            return null;
        }
    }

    /**
     * Returns true at once if entries are already loaded. Otherwise it rebuilds the list and keeps
     * entries and entryNames parallel by inserting into both at the same index.
     */
    @Override
    public boolean loadEntries(final String dir, final int maxEntries) {
        try {
            if (isLoaded()) return true;
            clearEntries();
            if (!opened) return false;
            if (archive == null) return false;
            final String normDir = normalizePath(dir);
            final List<FileEntry> all = listArchiveItems(normDir, maxEntries);
            // A failed listing still counts as success, leaving an empty entry list.
            if (all == null) return true;
            int added = 0;
            final TextBuilder nameBuf = new TextBuilder();
            final String root = AppPaths.getDatabaseExtensions();
            for (final FileEntry fe : all) {
                if (fe.isFolder()) continue;
                if (fe.getSize() <= 0L) continue;
                // The path already resolved by listArchiveItems goes through resolveName again,
                // this time against the normalized directory.
                final String display = resolveName(nameBuf, fe.getPath(), normDir, root, fe.getSize());
                if (display.isEmpty()) continue;
                final ListedEntry le = new ListedEntry();
                le.name = display;
                le.sortKey = SortKeyUtils.makeSortKey(display);
                le.entry = fe;
                final int idx = findInsertIndex(entries, le);
                // A negative insert index appends at the end; any other value places the entry at
                // that sorted position.
                if (idx < 0) {
                    entries.add(le);
                    entryNames.add(le.name);
                } else {
                    entries.add(idx, le);
                    entryNames.add(idx, le.name);
                }
                added++;
                if (maxEntries > 0 && added >= maxEntries) break;
            }
            return true;
        } catch (final OutOfMemoryError oom) {
            closeArchive();
            return false;
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            closeArchive();
            return false;
        }
    }

    @Override
    public void closeArchive() {
        // Each handle is set to null after closing, so repeated calls do nothing extra.
        super.closeArchive();
        if (archive != null) {
            try { archive.close(); } catch (final Exception e) {}
            archive = null;
        }
        if (archiveFile != null) {
            try { archiveFile.close(); } catch (final Exception e) {}
            archiveFile = null;
        }
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
        entries.clear();
    }

    @Override
    public long getEntrySize(final String name) {
        // Uses the name-fallback setting of isNameFallback and returns -1 when no entry matches.
        final FileEntry e = findEntry(name);
        if (e == null) return -1L;
        return e.getSize();
    }

    /**
     * Returns false below API 24. Any previously open archive is closed before reopening. The
     * error flag makes the finally block close the archive on every failure path, including a
     * failed entry load. After success, cacheEnabled triggers a full extraction into the cache.
     */
    @Override
    public boolean openStream(final InputStream is, final String archivePath, final boolean loadEntries) {
        needsPassword = false;
        if (!isAndroidNougatOrLater()) return false;
        boolean error = true;
        String p = archivePath;
        try {
            initSevenZip();
            prepareOpen(archivePath);
            closeArchive();
            if (loadEntries) clearEntries();
            // An empty archivePath falls back to the current path. If that is empty too, the call
            // fails.
            if (p.isEmpty()) p = path;
            if (p.isEmpty()) return false;
            // Used only by the plain-file attempt; the other two openers look up the password
            // themselves.
            final String pwd = ArchiveCache.getPrimary(p);
            // Try the given stream first, then a storage-backed stream, then a plain file
            if (archive == null) archive = openArchiveStream(is);
            if (archive == null) archive = openArchiveFile(p);
            // Last resort: opens the path as a local file in read-only mode.
            if (archive == null) {
                final File file = new File(p);
                final String mode = OpenMode.READ.getValue();
                final RandomAccessFile raf = new RandomAccessFile(file, mode);
                archiveFile = raf;
                archive = SevenZip.openInArchive(this.format, new RandomAccessFileInStream(raf), pwd);
            }
            if (archive == null) return false;
            // path, currentPath and name all take the resolved path.
            path = currentPath = p;
            name = path;
            opened = true;
            if (loadEntries) {
                if (!loadAllEntries()) {
                    return false;
                }
            }
            error = false;
            if (cacheEnabled) {
                extractAllToCache(ContextHolder.getContext());
            }
            return true;
        } catch (final SevenZipException e) {
            ArchiveReader.checkPasswordError(this, p, e);
            return false;
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, p, e);
            return false;
        } finally {
            if (error) closeArchive();
        }
    }

    /**
     * Opens immediately and throws on failure. The message depends on whether a password problem
     * was flagged during opening.
     */
    public SevenZipArchive(final boolean nameFallback, final ArchiveFormat fmt, final ArchiveType type, final InputStream is, final String archivePath, final boolean loadEntries)
            throws Exception {
        this(nameFallback, fmt, type);
        if (openStream(is, archivePath, loadEntries)) return;
        if (needsPassword) throw new Exception("zip.open.password error");
        throw new Exception("zip.open error");
    }

    @Override
    public boolean extractToPath(final Context ctx, final String destFsPath, final String nameInZip) {
        if (!opened && !ensureArchiveOpen(path, true)) return false;
        try {
            final FileEntry entry = findEntryByName(nameInZip, true);
            if (entry == null) return false;
            return extractEntryToFile(ctx, entry, destFsPath);
        } catch (final Exception e) {
            closeArchive();
            return false;
        }
    }

    /**
     * Performs a full reopen from the remembered source stream, so the current archive is closed
     * and the entries may be reloaded.
     */
    protected boolean ensureArchiveOpen(final String archivePath, final boolean loadEntries) {
        return openStream(sourceStream, archivePath, loadEntries);
    }

    /**
     * An existing destination whose size equals the entry counts as done and only has its time
     * refreshed; otherwise it is deleted. A complete cached copy is used next when caching is on,
     * and only after that is the entry extracted from the archive.
     */
    public boolean extractEntryToFile(final Context ctx, final FileEntry entry, final String destFsPath) {
        if (entry == null || destFsPath == null || destFsPath.isEmpty()) return false;
        if (!opened && !ensureArchiveOpen(path, true)) return false;
        boolean ok = false;
        try {
            final File tmp = new File(destFsPath);
            if (tmp.exists()) {
                if (tmp.length() == entry.getSize()) {
                    tmp.setLastModified(System.currentTimeMillis());
                    return true;
                }
                tmp.delete();
            }
            if (cacheEnabled) {
                final String cached = ArchiveReader.resolveEntry(ctx, path, entry.path);
                if (!cached.isEmpty()) {
                    final File cfile = new File(cached);
                    if (cfile.exists()) {
                        if (cfile.length() == entry.getSize()) {
                            if (app.catalog.SafFileUtils.copyFileOptional(ctx, destFsPath, cached, true)) {
                                return true;
                            }
                        } else {
                            tmp.delete();
                        }
                    }
                }
            }
            // A partially written destination is removed unless extraction completed
            try (final OutputStream out = app.catalog.SafFileUtils.openOutputStream2(ctx, destFsPath)) {
                if (out == null) return false;
                if (!extractEntry(entry, out)) return false;
                try {
                    out.flush();
                } catch (final Exception e) {
                }
                // Only checks that the output file's size can be read (not negative); the size is
                // not compared with the entry size.
                final long outSize = app.catalog.SafFileUtils.getFileSize(ctx, destFsPath);
                if (outSize < 0) return false;
                ok = true;
                return true;
            } finally {
                if (!ok) {
                    try {
                        new File(destFsPath).delete();
                    } catch (final Exception e) {
                    }
                }
            }
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            closeArchive();
            return false;
        }
    }

    /**
     * Extracts the whole entry into memory; returns null on any failure.
     */
    public byte[] readEntryBytes(final String nameInZip) {
        if (!opened && !ensureArchiveOpen(path, true)) return null;
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            if (extractToStream(nameInZip, bos)) {
                return bos.toByteArray();
            }
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            closeArchive();
            return null;
        }
        return null;
    }

    @Override
    public boolean readEntryInto(final ByteBuffer buffer, final String nameInZip) {
        // Cleared first, so a failure leaves the buffer empty.
        buffer.clear();
        try {
            final byte[] data = readEntryBytes(nameInZip);
            if (data == null) {
                return false;
            }
            // The buffer takes the extracted array itself. capacity is raised to the length when
            // smaller and never lowered.
            buffer.bytes = data;
            buffer.length = data.length;
            if (buffer.capacity < buffer.length) {
                buffer.capacity = buffer.length;
            }
            return true;
        } catch (final Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
            return false;
        }
    }

    /**
     * Runs the library's version query and its two initialisation calls; any Exception they throw
     * is ignored.
     */
    public void initSevenZip() {
        try {
            SevenZip.getSevenZipVersion();
            SevenZip.initLoadedLibraries();
            SevenZip.initSevenZipFromPlatformJAR();
        } catch (final Exception e) {
        }
    }
}
