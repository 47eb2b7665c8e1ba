/*
 * Reads RAR archives with junrar. open tries the given stream first and falls back to a document
 * found by path, then loadEntries builds a sorted list of non-empty files, each holding its
 * header. Lookups, size queries, extraction to a file and reads into memory all use that list.
 * readBytes and extractToFile reopen with the stored stream and lastPath when the archive is not
 * open. On most failures the archive is closed and false or null is returned, and decipher errors
 * go through ArchiveReader.checkPasswordError.
 */
package app.archive;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;
import app.remote.ContextHolder;
import app.remote.SortKeyUtils;
import app.remote.ViewUtils;
import androidx.documentfile.provider.DocumentFile;

import android.content.Context;

import com.github.junrar.Archive;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class JunrarArchive extends ArchiveBase {

    /**
     * Pairs the shared entry name and sort key with the junrar header that extraction needs for
     * that entry.
     */
    static class RarEntry extends ArchiveEntry {
        com.github.junrar.rarfile.FileHeader header;
    }

    private Archive archive = null;
    /**
     * Holds the last non-empty path that open accepted; a later empty path falls back to it, and
     * readBytes and extractToFile reopen with it.
     */
    private String lastPath = "";

    public JunrarArchive(boolean isArchive){
        super(isArchive);
        setType(ArchiveType.RAR);
    }

    /**
     * Throws when open fails, so a constructed instance is always open, and its entries are loaded
     * when isLoadAll is true.
     */
    public JunrarArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        this(isArchive);
        boolean opened = open(stream, inputPath, isLoadAll);
        if(!opened){
            throw new Exception("TEzZip_Rar_Saf.open error");
        }
    }

    /**
     * Fallback opener that resolves the path to a DocumentFile and opens it through the app
     * context's content resolver; on any exception the password check runs and false is returned.
     */
    private boolean openFromPath(String path) {
        needsPassword = false;
        try {
            rememberPath(path);
            if (path.isEmpty())
                path = lastPath;
            if (path.isEmpty()) return false;
            DocumentFile df = findDocument(ContextHolder.getContext() , path);
            if (df == null) return false;
            InputStream fs = ContextHolder.getContext().getContentResolver().openInputStream(df.getUri());
            if (fs == null) return false;
            BufferedInputStream buff = new BufferedInputStream(fs);
            // A non-empty cached string is passed to junrar as the archive password; otherwise the
            // archive opens without one.
            String s = ArchiveCache.getPrimary(path);
            if(s == null || s.isEmpty()){
                this.archive = new Archive(buff);
            }else{
                this.archive = new Archive(buff, s);
            }
            return true;
        } catch (InitDeciphererFailedException e) {
            ArchiveReader.checkPasswordError(this, path, e);
        } catch (Exception e) {
            ArchiveReader.checkPasswordError(this, path, e);
        }
        return false;
    }

    /**
     * The stream is kept in inputStream only on success, so a later reopen reuses it; non-decipher
     * errors return false quietly so open can still try the path.
     */
    private boolean openFromStream(InputStream stream) {
        needsPassword = false;
        if (stream == null) return false;
        try {
            this.archive = new Archive(stream);
            this.inputStream = stream;
        } catch (InitDeciphererFailedException e) {
            ArchiveReader.checkPasswordError(this, currentPath(), e);
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private FileHeader findHeader(String name) {
        return lookupHeader(name, isIgnoreCase());
    }

    /**
     * Tries findIndex with false and then with true, and only when ignoreCase is set scans every
     * entry comparing normalized names case-insensitively; with no entries loaded it returns null.
     */
    private FileHeader lookupHeader(String name, boolean ignoreCase) {
        if (entries.size() <= 0) return null;
        int i = findIndex(entries, name, false);
        if (i >= 0)
            return ((RarEntry) entries.get(i)).header;
        i = findIndex(entries, name, true);
        if (i >= 0)
            return ((RarEntry) entries.get(i)).header;
        if (ignoreCase) {
            String name2 = ViewUtils.normalize(name);
            for (i = 0; i < entries.size(); i++) {
                if (name2.equalsIgnoreCase(ViewUtils.normalize(entries.get(i).name))) {
                    return ((RarEntry) entries.get(i)).header;
                }
            }
        }
        return null;
    }

    public byte[] readBytes(String path){
        if(!opened){
            if(!open(this.inputStream, lastPath, true))return null;
        }

        byte[] bs = null;
        FileHeader f;
        try {
            f = lookupHeader(path,true);
            if(f == null) return null;
            // Entries of zero size, or larger than 200 MiB (209,715,200 bytes), return null
            // instead of being buffered in memory.
            int len = (int) f.getUnpSize();
            if(len <= 0)return null;
            if(len > 200*1024*1024)return null;

            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                this.archive.extractFile(f, byteStream);
                bs = byteStream.toByteArray();
            }
        } catch (Exception e) {
            // Any failure closes the archive, so the next call reopens it through the opened
            // check.
            close();
            return null;
        }
        return bs;
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
        entries.clear();
    }

    @Override
    public void close(){
        super.close();
        if(archive != null) {
            // Errors while closing are ignored, and archive is set to null so a later open builds
            // a new one.
            try { archive.close(); } catch (Exception ignored) { }
            archive = null;
        }
    }

    @Override
    public long getEntrySize(String path) {
        // Uses findHeader, which follows isIgnoreCase(), and returns -1 when no entry matches.
        FileHeader f = findHeader(path);
        if(f == null) return -1;
        return f.getUnpSize();
    }

    @Override
    public boolean extractToFile(Context c, String path, String name){
        if(!opened) {
            if(!open(this.inputStream, lastPath, true))return false;
        }
        FileHeader f;
        try {
            f = lookupHeader(name,true);
            if(f == null) return false;

            File file = new File(path);

            // An existing file at path whose length equals the entry size counts as already
            // extracted.
            if (file.exists() && file.length() == f.getUnpSize()) {
                return true;
            }

            InputStream inputStream = this.archive.getInputStream(f);
            try (InputStream input = new BufferedInputStream(inputStream)) {
                try (OutputStream output = SafFileUtils.openOutputStream2(c, path)) {
                    if (output == null) return false;

                    // Copies in 128 KiB chunks; the loop ends when read returns 0 or -1.
                    byte[] buffer = new byte[131072];
                    int length = 0;
                    while ((length = input.read(buffer, 0, buffer.length)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                }
            }
            // A negative size from SafFileUtils means the written file cannot be confirmed, so it
            // is deleted and the call fails.
            long nFileSize = SafFileUtils.getFileSize(c, path);
            if (nFileSize < 0) {
                new File(path).delete();
                return false;
            }

            return true;
        } catch (Exception e) {
            // Any partial output is deleted, and the archive is then closed before false is
            // returned.
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }
        close();
        return false;
    }

    @Override
    public boolean open(InputStream stream, String inputPath, boolean isLoadAll){
        needsPassword = false;
        try {
            rememberPath(inputPath);
            // Releases any previous junrar Archive before reopening; the path is remembered before
            // the empty-path fallback.
            close();
            if(inputPath.isEmpty())inputPath = lastPath;
            if(inputPath.isEmpty()) {
                close();
                return false;
            }

            // The stream takes priority; the path-based open only runs when the stream is null or
            // fails.
            boolean ret = openFromStream(stream);
            if(!ret) ret = openFromPath(inputPath);
            if(!ret){
                try{
                    if(archive.isEncrypted()){
                        ArchiveReader.savePassword(this, currentPath());
                    }
                }catch (Exception ignored){
                }
                close();
                return false;
            }
            // The path is recorded and opened is set before loadAll, because loadEntries returns
            // false while opened is false.
            lastPath = inputPath;
            currentPath = inputPath;
            opened = true;
            if (isLoadAll) {
                if(!loadAll()) {
                    close();
                    return false;
                }
            }
            return true;
        } catch (NoClassDefFoundError | Exception e) {
            close();
            return false;
        } catch (Throwable e) {
            close();
            throw e;
        }
    }
    @Override
    public boolean loadAll() {
        // Loads from the root with no limit on the number of entries.
        return loadEntries("",-1);
    }
    @Override
    public boolean loadEntries(String parentPath, int maxLength){
        try {
            // Already-loaded entries are kept; otherwise the old entries are cleared before
            // rebuilding.
            if(isLoaded()) return true;
            clearEntries();

            if (!opened) return false;
            if (archive == null) return false;

            String parent = normalizePath(parentPath);

            List<FileHeader> headers = archive.getFileHeaders();
            // A null header list counts as success with no entries.
            if(headers == null) return true;

            TextBuilder tb = new TextBuilder();
            final String enc = AppPaths.getDatabaseExtensions();
            int loop = 0;
            for (FileHeader header : headers) {
                // Directories, zero-size files and headers for which makeEntryName returns an
                // empty name are skipped.
                if (header.isDirectory()) {
                    continue;
                }
                if (header.getUnpSize() <= 0) {
                    continue;
                }
                String name = makeEntryName(tb, header.getFileName(), parent, enc, header.getUnpSize());
                if(name.isEmpty())
                    continue;

                RarEntry e = new RarEntry();
                e.name = name;
                e.sortKey = SortKeyUtils.makeSortKey(name);
                e.header = header;
                // Keeps entries sorted; a negative position appends. names is updated at the same
                // index so it stays parallel to entries.
                int idx = findInsertPosition(entries, e);
                if (idx < 0) {
                    entries.add(e);
                    names.add(e.name);
                } else {
                    entries.add(idx, e);
                    names.add(idx, e.name);
                }

                // A positive maxLength caps the number of entries added, so with 10 the loop stops
                // after the tenth added entry; skipped headers do not count.
                if(maxLength > 0) {
                    loop++;
                    if(loop >= maxLength) break;
                }
            }
        }catch (OutOfMemoryError | Exception e) {
            close();
            return false;
        }
        return true;
    }
    @Override
    public boolean readInto(ByteBuffer out , String name){
        out.clear();
        try{
            byte[] data = readBytes(name);
            if (data == null)
                return false;
            out.bytes = data;
            out.length = data.length;
            if (out.capacity < out.length) out.capacity = out.length;
        } catch (Exception ignored) {
            close();
            return false;
        }
        return true;
    }
}
