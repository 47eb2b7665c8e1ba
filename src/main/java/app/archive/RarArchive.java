package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

public class RarArchive extends SevenZipArchive {

    /**
     * The caller supplies the format because RAR comes in more than one ArchiveFormat, while the
     * type stays RAR.
     */
    public RarArchive(boolean isArchive , ArchiveFormat fmt , InputStream stream, String inputPath, boolean isLoadAll) throws Exception {
        super(isArchive , fmt , ArchiveType.RAR , stream, inputPath, isLoadAll);
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
