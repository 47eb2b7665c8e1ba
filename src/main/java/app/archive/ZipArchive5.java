/*
 * Reads ZIP archives forward-only through java.util.zip.ZipInputStream, from a caller's stream or,
 * after a close, from the path resolved through SafFileUtils and the content resolver. Opening
 * ends in tryOpen, which marks the handler open and can build the whole listing at once.
 * scanEntries walks the entries a single time, filtering names and inserting them in sortKey
 * order. Because the reader cannot seek, extractToFile and readEntryInto look the entry up in the
 * listing, and openEntryStream then walks a fresh reader to it. On API 24 and up, MS949 is tried
 * first for entry names.
 */
package app.archive;

import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;

import app.remote.ContextHolder;
import app.remote.SortKeyUtils;
import app.remote.ViewUtils;

import android.content.Context;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipArchive5 extends ArchiveBase {

    /**
     * The current reader, positioned wherever the last walk left it; null while closed.
     */
    protected ZipInputStream zipStream;

    /**
     * ZIP 항목 정보를 표현하는 내부 클래스 - 사전 파싱된 sortKey와 ZipEntry를 포함.
     */
    static class ZipIndexedEntry extends ArchiveEntry {
        /**
         * The entry object from the listing walk. openEntryStream matches its name against a fresh
         * walk, and its size drives the copy and read loops.
         */
        ZipEntry zipEntry;
    }

    /**
     * Only sets up state; nothing is opened until openStream.
     */
    public ZipArchive5(boolean bl) {
        super(bl);
        this.zipStream = null;
        this.setFormat(ArchiveType.ZIP);
    }

    /**
     * Opens through openFromStream and, on success, records the path as currentPath and
     * currentName and marks the handler open. With fullScan the whole listing is built as well,
     * and a failed scan counts as a failed open. Any failure or exception runs resetState in
     * finally, so a failed open leaves no reader open.
     */
    private boolean tryOpen(InputStream inputStream, String string, boolean fullScan, int charsetMode) {
        boolean bl = false;
        try {
            if (this.openFromStream(inputStream, string) && this.zipStream != null) {
                this.currentPath = string;
                this.currentName = string;
                this.opened = true;
                bl = !fullScan || this.scanAll();
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (!bl) {
                this.resetState();
            }
        }
        return bl;
    }

    /**
     * Gives -1 when no listed entry matches; listed entries have positive sizes because
     * scanEntries skips the rest.
     */
    @Override
    public long getEntrySize(String string) {
        ZipEntry zipEntry = this.findZipEntry(string);
        if (zipEntry == null) {
            return -1L;
        }
        return zipEntry.getSize();
    }

    /**
     * Finds zipEntry again in a fresh reader: resetState closes the current one and reopenStream
     * opens another. The first pass stops at a name equal ignoring case and returns the reader
     * positioned at that entry's data. The second pass accepts a name ending in "/" plus the
     * wanted name, e.g. "book/p1.jpg" for "p1.jpg". resetState also clears opened, so the next
     * extract or read goes through openPath again.
     */
    private InputStream openEntryStream(ZipEntry zipEntry) {
        try {
            ZipEntry zipEntry2;
            this.resetState();
            this.reopenStream();
            while ((zipEntry2 = this.zipStream.getNextEntry()) != null) {
                if (!zipEntry2.getName().equalsIgnoreCase(zipEntry.getName())) continue;
                return this.zipStream;
            }
            // 정확히 일치하는 항목이 없으면 하위 경로로 끝나는 항목을 찾음
            this.resetState();
            this.reopenStream();
            String string = "/" + zipEntry.getName();
            while ((zipEntry2 = this.zipStream.getNextEntry()) != null) {
                if (!zipEntry2.getName().endsWith(string)) continue;
                return this.zipStream;
            }
        }
        catch (Exception exception) {
        }
        // With no match, the exhausted reader is returned and the caller reads no data; after an
        // exception it may also be null.
        return this.zipStream;
    }

    private ZipEntry findZipEntry(String string) {
        // The normalized-name fallback is allowed only when flatListing is set.
        return this.findEntry(string, this.isFlatListing());
    }

    /**
     * Tries an exact sort-key bisection, then a case-insensitive one, then, when bl is set, a
     * linear scan comparing ViewUtils.normalizeName of each path ignoring case. Returns null when
     * the listing is empty or nothing matches.
     */
    private ZipEntry findEntry(String string, boolean bl) {
        int n;
        if (this.entries.size() <= 0) {
            return null;
        }
        int n2 = this.binarySearch(this.entries, string, false);
        if (n2 >= 0) {
            return ((ZipIndexedEntry)this.entries.get(n2)).zipEntry;
        }
        n2 = this.binarySearch(this.entries, string, true);
        if (n2 >= 0) {
            return ((ZipIndexedEntry)this.entries.get(n2)).zipEntry;
        }
        if (bl) {
            string = ViewUtils.normalizeName(string);
            for (n = 0; n < this.entries.size(); ++n) {
                if (!string.equalsIgnoreCase(ViewUtils.normalizeName(((ArchiveEntry)this.entries.get(n)).path))) continue;
                return ((ZipIndexedEntry)this.entries.get(n)).zipEntry;
            }
        }
        return null;
    }

    /**
     * Passes this.stream, which resetState nulls whenever it closes a reader, so after a close
     * this opens the path.
     */
    public boolean reopenStream() {
        return this.openFromStream(this.stream, this.currentPath);
    }

    /**
     * Opens with charset mode 0, which lets the MS949 attempt run.
     */
    @Override
    public boolean openStream(InputStream inputStream, String string, boolean bl) {
        return this.tryOpen(inputStream, string, bl, 0);
    }

    /**
     * A non-null stream is opened directly; if that leaves no reader, the path is tried. Returns
     * true only when zipStream ends up set.
     */
    public boolean openFromStream(InputStream inputStream, String string) {
        boolean bl = false;
        try {
            if (inputStream != null) {
                this.openStream(inputStream, 0);
            }
            if (this.zipStream == null && !this.openFromUri(string, 0)) {
                return false;
            }
            if (this.zipStream != null) {
                bl = true;
            }
        }
        catch (Exception exception) {
        }
        return bl;
    }

    /**
     * An empty path falls back to currentPath. resetForPath runs first, so reopening the same path
     * keeps the listing, while a different path drops it.
     */
    protected boolean openFromUri(String string, int n) {
        try {
            this.resetForPath(string);
            this.resetState();
            if (string.isEmpty()) {
                string = this.currentPath;
            }
            if (string.isEmpty()) {
                return false;
            }
            DocumentFile documentFile = ZipArchive5.findDocument(ContextHolder.getContext(), string);
            if (documentFile == null) {
                return false;
            }
            // this.stream is not updated here, so a later reopenStream opens the path again.
            InputStream inputStream2 = ContextHolder.getContext().getContentResolver().openInputStream(documentFile.getUri());
            BufferedInputStream inputStream = new BufferedInputStream(inputStream2);
            this.zipStream = null;
            // The Charset constructor is only reached on API 24 and up with n equal to 0. If it or
            // the MS949 lookup throws, the one-argument constructor below is used, which decodes
            // names as UTF-8.
            if (n == 0 && Build.VERSION.SDK_INT >= 24) {
                try {
                    ZipCompat.prepare();
                    this.zipStream = ZipStreams.newZipInputStream(inputStream, Charset.forName("MS949"));
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            if (this.zipStream == null) {
                this.zipStream = new ZipInputStream(inputStream);
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Opening from a stream drops the listing and closes any reader first, so the next scan starts
     * from scratch; the charset choice is the same as in openFromUri.
     */
    protected boolean openStream(InputStream inputStream, int n) {
        try {
            this.clearEntries();
            this.resetState();
            if (inputStream == null) {
                return false;
            }
            this.zipStream = null;
            InputStream inputStream2 = new BufferedInputStream(inputStream);
            if (n == 0 && Build.VERSION.SDK_INT >= 24) {
                try {
                    ZipCompat.prepare();
                    this.zipStream = ZipStreams.newZipInputStream(inputStream2, Charset.forName("MS949"));
                }
                catch (Exception exception) {
                    // empty catch block
                }
            }
            if (this.zipStream == null) {
                this.zipStream = new ZipInputStream(inputStream2);
            }
            // Keeps the buffered wrapper until resetState closes it. The caller's stream is read
            // only once, so reopenStream then opens the path.
            this.stream = inputStream2;
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Writes one entry to the destination string through SafFileUtils.openOutputStream2, first
     * opening the archive by path when closed. A destination that already exists with the entry's
     * length counts as done without reading. The entry is copied in bufferSize chunks until its
     * size is reached: 300000 bytes go as 131072, 131072 and 37856 when each read fills the
     * buffer.
     */
    public boolean extractToFile(Context context, String string, String string2) {
        if (!this.opened && !this.openPath(this.currentPath, true)) {
            return false;
        }
        try {
            ZipEntry zipEntry = this.findEntry(string2, true);
            if (zipEntry == null) {
                return false;
            }
            File file = new File(string);
            if (file.exists() && file.length() == zipEntry.getSize()) {
                return true;
            }
            // The size is cast to int; a size of zero or below fails here.
            int n = (int)zipEntry.getSize();
            if (n <= 0) {
                return false;
            }
            InputStream inputStream = this.openEntryStream(zipEntry);
            if (inputStream == null) {
                return false;
            }
            try (OutputStream outputStream = SafFileUtils.openOutputStream2(context, string)) {
                if (outputStream == null) {
                    return false;
                }
                byte[] byArray = new byte[this.bufferSize];
                int failCount = 0;
                int total = 0;
                do {
                    int read;
                    try {
                        read = inputStream.read(byArray, 0, this.bufferSize);
                        if (read > 0) {
                            try {
                                outputStream.write(byArray, 0, read);
                            }
                            catch (Exception exception) {
                                // A write failure stops the copy, and the size check below then
                                // deletes the partial file.
                                break;
                            }
                        }
                    }
                    catch (Exception exception) {
                        read = 0;
                    }
                    // 읽기 실패가 100회를 넘으면 중단
                    if (read <= 0 && ++failCount > 100) {
                        break;
                    }
                    total += read;
                } while (total < n);
                outputStream.flush();
                // Success needs at least the entry size copied; otherwise the partial destination
                // is deleted.
                if (total >= n && total > 0) {
                    return true;
                }
                File partial = new File(string);
                if (partial.exists()) {
                    partial.delete();
                }
                return false;
            }
            catch (Exception exception) {
                // If the output side throws, the result is whether the destination file exists.
                return new File(string).exists();
            }
        }
        catch (Exception exception) {
            this.resetState();
            return false;
        }
    }

    /**
     * Uses this.stream, which is null after a close, so a call after a close reopens by path; bl
     * becomes tryOpen's full-scan flag.
     */
    protected boolean openPath(String string, boolean bl) {
        return this.openStream(this.stream, string, bl);
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Closing the ZipInputStream also closes the stream it wraps, so that stream is dropped
        // and a reopen goes through the path.
        if (this.zipStream != null) {
            try {
                this.zipStream.close();
            }
            catch (Exception exception) {
            }
            this.zipStream = null;
            this.stream = null;
        }
    }

    /**
     * An empty filter makes resolveTargetDir choose the default list, and -1 means no limit.
     */
    @Override
    public boolean scanAll() {
        return this.scanEntries("", -1);
    }

    /**
     * Builds the listing in one forward walk of zipStream, so later reads must reopen the reader.
     * An existing listing is kept and true returned, whatever filter is passed. Names pass through
     * filterEntryName with the resolved include list and the database extensions as the exclude
     * list. Kept entries go into entries and names at the same index from findInsertIndex, keeping
     * both sorted. With n above zero, the walk stops after n kept entries.
     */
    @Override
    public boolean scanEntries(String string, int n) {
        try {
            if (this.hasEntries()) {
                return true;
            }
            this.clearEntries();
            if (!this.opened) {
                return false;
            }
            if (this.zipStream == null) {
                return false;
            }
            String string2 = this.resolveTargetDir(string);
            TextBuilder textBuffer = new TextBuilder();
            String string3 = AppPaths.getDatabaseExtensions();
            int n2 = 0;
            while (true) {
                ZipEntry zipEntry;
                if ((zipEntry = this.zipStream.getNextEntry()) == null) {
                    // Reaching the end counts as success, even if no entry was kept.
                    return true;
                }
                // Skips directories. An entry whose size is not yet known (-1) is read through so
                // its size is set, and entries whose size is zero or still unknown are skipped.
                if (zipEntry.isDirectory()) continue;
                if (zipEntry.getSize() < 0L) {
                    this.zipStream.skip(Long.MAX_VALUE);
                }
                if (zipEntry.getSize() <= 0L) continue;
                String string4 = this.filterEntryName(textBuffer, zipEntry.getName(), string2, string3, zipEntry.getSize());
                if (string4.isEmpty()) continue;
                ZipIndexedEntry zipIndexedEntry = new ZipIndexedEntry();
                zipIndexedEntry.path = string4;
                zipIndexedEntry.sortKey = SortKeyUtils.makeSortKey(string4);
                zipIndexedEntry.zipEntry = zipEntry;
                int n3 = this.findInsertIndex(this.entries, zipIndexedEntry);
                // -1 means the key sorts after every existing one, so the entry is appended.
                if (n3 < 0) {
                    this.entries.add(zipIndexedEntry);
                    this.names.add(zipIndexedEntry.path);
                } else {
                    this.entries.add(n3, zipIndexedEntry);
                    this.names.add(n3, zipIndexedEntry.path);
                }
                if (n > 0 && ++n2 >= n) {
                    return true;
                }
            }
        }
        catch (Exception exception) {
            this.resetState();
            return false;
        }
    }

    /**
     * Tries extractToFile up to twice. The resetState between the tries closes the reader and
     * clears opened, so the second try reopens the archive by path.
     */
    @Override
    public boolean extractFile(Context context, String filePath2, String string2) {
        int n = 2;
        int n2 = 0;
        while (n2 < n) {
            if (this.extractToFile(context, filePath2, string2)) {
                return true;
            }
            this.resetState();
            ++n2;
        }
        return false;
    }

    /**
     * Reads one whole entry into byteBuffer.bytes after reserve(size), rejecting entries of size
     * zero or below or above maxEntrySize. The loop ends once size bytes are in, or on a read of
     * zero or less; an exception also ends it, since read stays 0. A short read still succeeds,
     * with length set to the bytes read: size 1000 with reads of 600 then -1 gives length 600, and
     * nothing read gives false.
     */
    @Override
    public boolean readEntryInto(ByteBuffer byteBuffer, String string) {
		InputStream inputStream;
        int size;
        byteBuffer.clear();
        if (!this.opened && !this.openPath(this.currentPath, true)) {
            return false;
        }
        try {
            ZipEntry zipEntry = this.findEntry(string, true);
            if (zipEntry == null) {
                return false;
            }
            size = (int)zipEntry.getSize();
            if (size <= 0) {
                return false;
            }
            if (size > this.maxEntrySize) {
                return false;
            }
            byteBuffer.reserve(size);
            inputStream = this.openEntryStream(zipEntry);
        }
        catch (Exception exception) {
            this.resetState();
            return false;
        }
        if (inputStream == null) {
            return false;
        }
        int offset = 0;
        int remaining = size;
        while (true) {
            int read = 0;
            try {
                read = inputStream.read(byteBuffer.bytes, offset, remaining);
            }
            catch (Exception exception) {}
            if (read > 0) {
                offset += read;
                remaining -= read;
                if (offset < size) {
                    continue;
                }
            }
            break;
        }
        try {
            byteBuffer.length = size;
            if (offset < size) {
                if (offset <= 0) return false;
                byteBuffer.length = offset;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Opens at once, with bl2 as the full-scan flag, and throws when the open fails, so a
     * constructed object is open.
     */
    public ZipArchive5(boolean bl, InputStream inputStream, String string, boolean bl2) throws Exception {
        this(bl);
        if (!this.openStream(inputStream, string, bl2)) {
            throw new Exception("TEzZip_Zip_Base.open error");
        }
    }
}
