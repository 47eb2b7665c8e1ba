/*
 * Opens XAR archives through the shared 7-Zip-JBinding base, and delegates the Nougat check to
 * that base.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class XarArchive extends SevenZipArchive {

    public XarArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.XAR , ArchiveType.XAR , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
