/*
 * Opens BZIP2 data through the shared 7-Zip-JBinding base; unlike most siblings, its Nougat check
 * always returns false.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class Bzip2Archive extends SevenZipArchive {

    public Bzip2Archive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.BZIP2 , ArchiveType.BZIP2 , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return false;
    }
}
