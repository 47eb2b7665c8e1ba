/*
 * Builds a ZipArchive4 with true as its second flag, passing the rest through.
 */
package app.archive;

import java.io.InputStream;

public class ZipSeekReader extends ZipArchive4 {

	public ZipSeekReader(boolean bl, InputStream stream, String string, boolean bl2)
			throws Exception {
		super(bl, true, stream, string, bl2);
	}
}
