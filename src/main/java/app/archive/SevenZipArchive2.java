/*
 * Opens 7z archives through the shared 7-Zip-JBinding base with format SEVEN_ZIP, and delegates
 * the Nougat check to that base.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class SevenZipArchive2 extends SevenZipArchive {

    public SevenZipArchive2(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.SEVEN_ZIP, ArchiveType.SEVEN_ZIP , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
