/*
 * Passes 7-Zip-JBinding's ArchiveFormat.ZIP and ArchiveType.ZIP to SevenZipArchive, handing both
 * flags, the stream and the path through unchanged.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class SevenZipArchive3 extends SevenZipArchive {
    public SevenZipArchive3(boolean bl, InputStream inputStream, String string, boolean bl2) throws Exception {
        super(bl, ArchiveFormat.ZIP, ArchiveType.ZIP, inputStream, string, bl2);
    }
}
