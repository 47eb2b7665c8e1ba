/*
 * Opens ARJ archives through the shared 7-Zip-JBinding base, and delegates the Nougat check to
 * that base.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class ArjArchive extends SevenZipArchive {

    public ArjArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.ARJ , ArchiveType.ARJ , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
