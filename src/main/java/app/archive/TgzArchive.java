/*
 * Reads tar.gz by passing type TGZ to the gzip base, and reports support only on API level 26 or
 * later.
 */
package app.archive;

import android.os.Build;

import java.io.InputStream;

public class TgzArchive extends GzipArchive {

    public TgzArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveType.TGZ , stream, inputPath, isLoadAll);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
