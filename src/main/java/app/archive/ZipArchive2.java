/*
 * Reads ZIP archives with Apache Commons Compress, opening a ZipFile from a path with MS949
 * file-name encoding. It builds a sorted index of file entries, then copies single entries to a
 * destination file or into a memory buffer. openArchive opens the file and sets loaded, and scan
 * walks the entries and fills the inherited entries and names lists in step. Lookups try
 * indexOfEntry with both flag values before an optional file-name match. extract and readInto
 * reopen the archive when it is not loaded, and most failures call close, which clears loaded and
 * zipFile.
 */
package app.archive;

import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import app.remote.ViewUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.remote.SortKeyUtils;

public class ZipArchive2 extends ArchiveBase {
    private ZipFile zipFile = null;
    /**
     * Set only after the ZipFile opens; extractToFile and readInto check it to decide whether to
     * reopen with a full scan, and scan returns false without it.
     */
    private boolean loaded = false;
    /**
     * Pairs the index's relative name and sort key with the Commons Compress entry, so reads can
     * go straight to zipFile.getInputStream.
     */
    static class ZipIndexEntry extends ArchiveEntry {
        ZipArchiveEntry entry;
    }

    public ZipArchive2(boolean useFullZipPathKey){
        super(useFullZipPathKey);
        setType(ArchiveType.ZIP);
    }

    public ZipArchive2(boolean useFullZipPathKey, InputStream inputStream, String path, boolean bUseBuffer) throws Exception {
        super(useFullZipPathKey);
        setType(ArchiveType.ZIP);

        // On failure the constructor throws; the message differs when needsPassword is set.
        if(!openStream(inputStream, path, bUseBuffer)) {
            if(needsPassword)throw new Exception("zip.open.password error");
            throw new Exception("zip.open error");
        }
    }

    @Override
    public void clear(){
        super.clear();
        entries.clear();
    }

    @Override
    public void close(){
        super.close();
        loaded = false;

        // Close errors are ignored, and zipFile is nulled so the next openArchive creates a new
        // ZipFile.
        if(zipFile != null){
            try{zipFile.close();}catch(Exception ignore){}
            zipFile = null;
        }
    }

    @Override
    public long getEntrySize(String name){
        ZipArchiveEntry src = findEntry(name);
        // -1 for an unknown name; otherwise getSize, which Commons Compress also reports as -1
        // when the size is unknown.
        if(src == null) return -1;
        return src.getSize();
    }

    @Override
    public boolean openStream(InputStream inputStream, String path, boolean aiScanAll) {
        return openArchive(inputStream, path, aiScanAll, 0);
    }

    private ZipArchiveEntry findEntry(String name){
        return lookupEntry(name, isNameFallbackEnabled());
    }

    /**
     * Tries indexOfEntry with false, then with true, and only when allowByName is set falls back
     * to a case-insensitive match on the file name alone, returning the first index entry that
     * matches.
     */
    private ZipArchiveEntry lookupEntry(String name, boolean allowByName){
        if(entries.isEmpty()) return null;

        int idx = indexOfEntry(entries, name, false);
        if(idx >= 0){
            return ((ZipIndexEntry)entries.get(idx)).entry;
        }

        idx = indexOfEntry(entries, name, true);
        if(idx >= 0){
            return ((ZipIndexEntry)entries.get(idx)).entry;
        }

        if(!allowByName) return null;

        // Last resort: case-insensitive comparison of the file names alone.
        String needle = ViewUtils.getFileName(name);
        for(int i=0;i<entries.size();i++){
            String nameText = entries.get(i).name;
            if(needle.equalsIgnoreCase(ViewUtils.getFileName(nameText))) return ((ZipIndexEntry)entries.get(i)).entry;
        }
        return null;
    }

    private boolean openArchive(InputStream inputStream, String path, boolean aiScanAll, int timeout) {
        needsPassword = false;
        try{
            // close runs after prepareOpen and before the path check, so any earlier ZipFile and
            // loaded state are dropped before reopening.
            prepareOpen(path);
            close();

            // An empty argument reuses the stored path; if that is empty too, opening fails.
            if(path.isEmpty()) path = this.path;
            if(path.isEmpty()){
                close();
                return false;
            }

            if(zipFile == null){
                zipFile = new ZipFile(path, "MS949");
            }
            this.path = path;
            currentPath = path;
            loaded = true;
            // With aiScanAll the open only succeeds if the full scan also succeeds; otherwise the
            // archive is closed again.
            if(aiScanAll && !loadAll()){
                close();
                return false;
            }

            return true;
        }catch(Exception | NoSuchMethodError e){
            close();
            return false;
        }catch(Throwable e){
            close();
            throw e;
        }
    }

    protected boolean openSource(String path, boolean aiScanAll, int ms) {
        return openArchive(inputStream, path, aiScanAll, ms);
    }

    protected boolean openSourceDefault(String path, boolean aiScanAll) {
        return openSource(path, aiScanAll, 0);
    }

    @Override
    public boolean loadAll() {
        // An empty relative path and a hint of -1 scan every entry with no count limit.
        return scan("", -1);
    }

    @Override
    public boolean scan(String relativePath, int hint) {
        try{
            if(isLoadedCache()) return true;
            // The index is emptied before the loaded check, so a failed scan leaves no stale
            // entries.
            clear();
            if(!loaded) return false;
            if(zipFile == null) return false;

            String scanRoot = resolveScanRoot(relativePath);
            Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries();
            if(zipEntries == null) return false;

            TextBuilder tmpSb = new TextBuilder();
            String dataRoot = AppPaths.getDatabaseExtensions();
            int added = 0;
            int failCount = 0;

            while(zipEntries.hasMoreElements()){
                ZipArchiveEntry rawEntry;
                try{
                    rawEntry = zipEntries.nextElement();
                    if(rawEntry == null) break;
                }catch(Exception e){
                    // Enumeration errors are skipped; after the 101st the loop stops, and the scan
                    // still returns true with what it has.
                    if(++failCount > 100) break;
                    continue;
                }

                if(rawEntry.isDirectory()) continue;
                // Skips empty entries and those whose size is unknown (-1).
                if(rawEntry.getSize() <= 0) continue;

                String relative = makeRelativeName(tmpSb, rawEntry.getName(), scanRoot, dataRoot, rawEntry.getSize());
                // makeRelativeName returns an empty string for entries that should not be indexed.
                if(relative.isEmpty()) continue;

                ZipIndexEntry m = new ZipIndexEntry();
                m.name = relative;
                m.sortKey = SortKeyUtils.makeSortKey(relative);
                m.entry = rawEntry;

                // A negative index means append; entries and names are always changed at the same
                // position, keeping them parallel.
                int idx = findInsertIndex(entries, m);
                if(idx < 0){
                    entries.add(m);
                    names.add(m.name);
                }else{
                    entries.add(idx, m);
                    names.add(idx, m.name);
                }

                // A positive hint caps the number of indexed entries, so a hint of 5 stops after
                // the fifth one is added.
                if(hint > 0){
                    added++;
                    if(added >= hint) break;
                }
            }
            return true;
        }catch(Exception e){
            close();
            return false;
        }
    }

    @Override
    public boolean extract(Context context, String dstFile, String srcName) {
        // Two attempts; closing between them makes the second call reopen and rescan the archive.
        for(int i=0;i<2;i++){
            if(extractToFile(context, dstFile, srcName)) return true;
            close();
        }
        return false;
    }

    public boolean extractToFile(Context context, String dstFile, String srcName) {
        // Reopening scans everything because lookupEntry needs the index.
        if(!loaded && !openSourceDefault(path, true)) return false;

        ZipArchiveEntry entry;
        int expectedSize;
        try{
            ZipArchiveEntry src = lookupEntry(srcName, true);
            if(src == null) return false;

            // The entry is fetched again from zipFile by its stored name before its size is
            // compared with an existing file.
            entry = zipFile.getEntry(src.getName());
            File file = new File(dstFile);
            // Already extracted with the same size.
            if(file.exists() && file.length() == entry.getSize()) return true;

            expectedSize = (int)entry.getSize();
            // Unknown or zero sizes are not extracted.
            if(expectedSize<=0) return false;
        }catch(Exception e){
            close();
            return false;
        }

        try(InputStream inputStream = zipFile.getInputStream(entry);
            OutputStream outputStream = SafFileUtils.openOutputStream2(context, dstFile)){
            if(outputStream == null || inputStream == null) return false;

            // 128 KiB chunks: for an expectedSize of 300000 the reads give 131072, 131072 and
            // 37856 bytes, and the loop stops at exactly 300000 written.
            byte[] buffer = new byte[131072];
            int written = 0;
            while(true){
                int read = 0;
                try{
                    read = inputStream.read(buffer, 0, 131072);
                    if(read > 0) outputStream.write(buffer, 0, read);
                }catch(Exception ignore){ read = 0; }

                // A read or write error, or end of stream, leaves read at 0 and ends the loop; the copy
                // also stops once expectedSize bytes are written, even if the stream has more.
                if(read > 0){
                    written += read;
                    if(written < expectedSize) continue;
                }
                break;
            }

            outputStream.flush();
            if(written < expectedSize){
                // Incomplete copy: drop the partial file.
                File file = new File(dstFile);
                if(file.exists()) file.delete();
                return false;
            }
            return true;
        }catch(Exception e){
            // Fall through and report whether the target file exists.
        }

        try{
            return new File(dstFile).exists();
        }catch(Exception e){
            // An error while checking the file also closes the archive.
            close();
            return false;
        }
    }

    @Override
    public boolean readInto(ByteBuffer out, String name) {
        out.clear();
        // Like extractToFile, a closed archive is reopened with a full scan first.
        if(!loaded && !openSourceDefault(path, true)) return false;

        try{
            ZipArchiveEntry src = lookupEntry(name, true);
            if(src == null) return false;

            int expectedSize = 0;
            int readSize = 0;

            expectedSize = (int)src.getSize();
            if(expectedSize<=0) return false;

            // Entries larger than 200 MB are not read into memory.
            if(expectedSize>200*1024*1024) return false;

            // Reads go directly into out.bytes, so the buffer must hold expectedSize bytes before
            // the loop.
            out.reserve(expectedSize);

            try(InputStream inputStream = zipFile.getInputStream(src);
                BufferedInputStream bis = new BufferedInputStream(inputStream)){
                if(inputStream == null) return false;

                int read;
                while(true){
                    // Each read asks for at most the remaining bytes, so out.bytes is never
                    // written past expectedSize.
                    int remain = expectedSize-readSize;
                    if(remain<=0) break;

                    read = 0;
                    try{read = bis.read(out.bytes, readSize, remain);}catch(Exception e){read=0;}
                    if(read<=0) break;

                    readSize += read;
                    if(readSize>=expectedSize) break;
                }

                // A short read trims the length to what arrived, so 600 of 1000 bytes gives length
                // 600 and true, while zero bytes returns false.
                out.length = expectedSize;
                if(readSize<expectedSize){
                    if(readSize>0){
                        out.length = readSize;
                    }else{
                        return false;
                    }
                }

                return true;
            }
        }catch(Exception e){
            // Any failure here closes the archive, so the next call reopens it.
            close();
            return false;
        }
    }
}
