/*
 * Builds a ZipArchive4 with false as its second flag, passing the other arguments through.
 */
package app.archive;

import java.io.InputStream;

public class ZipPlainReader extends ZipArchive4 {
    public ZipPlainReader(boolean bl, InputStream stream, String string, boolean bl2) throws Exception {
        super(bl, false, stream, string, bl2);
    }
}
