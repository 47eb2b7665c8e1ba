/*
 * Opens CAB archives through the shared 7-Zip-JBinding base; its Nougat check always returns false
 * rather than delegating.
 */
package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class CabArchive extends SevenZipArchive {

    public CabArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveFormat.CAB , ArchiveType.CAB , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return false;
    }
}
