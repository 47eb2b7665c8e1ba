package app.archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.SevenZip;

public class RarArchive extends SevenZipArchive {

    /**
     * The caller supplies the format because RAR comes in more than one ArchiveFormat, while the
     * type stays RAR.
     */
    public RarArchive(boolean isArchive , ArchiveFormat fmt , InputStream stream, String inputPath, boolean isLoadAll) throws Exception {
        super(isArchive , fmt , ArchiveType.RAR , stream, inputPath, isLoadAll);
    }

    /**
     * Without a format the library detects RAR or RAR5 from the file itself.
     */
    public RarArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception {
        this(isArchive , null , stream, inputPath, isLoadAll);
    }

    /**
     * True when 7-Zip-JBinding's native library loads on this machine.
     */
    public static boolean isSupported() {
        try {
            if (!SevenZip.isInitializedSuccessfully()) SevenZip.initSevenZipFromPlatformJAR();
            return SevenZip.isInitializedSuccessfully();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isAndroidNougatOrLater() {
        return SevenZipArchive.isAndroidNougatOrLater();
    }
}
