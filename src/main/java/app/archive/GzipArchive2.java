/*
 * Gzip reader that sets type GZ on the gzip base, and reports support only on Android API level 26
 * or later.
 */
package app.archive;

import android.os.Build;

import java.io.InputStream;

public class GzipArchive2 extends GzipArchive {

    public GzipArchive2(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception{
        super(isArchive , ArchiveType.GZ , stream, inputPath, isLoadAll);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
