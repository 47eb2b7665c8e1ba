/*
 * Opens WIM images through the shared 7-Zip-JBinding base with format WIM, and delegates the
 * Nougat check to that base.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

//Windows Imaging
public class WimArchive extends SevenZipArchive {

    public WimArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.WIM , ArchiveType.WIM , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
