/*
 * A concrete ZipArchive5 whose constructor opens the stream or path at once and throws on failure.
 */
package app.archive;

import java.io.InputStream;

public class ZipStreamArchive extends ZipArchive5 {

	public ZipStreamArchive(boolean bl, InputStream inputStream, String string,
			boolean bl2) throws Exception {
		super(bl, inputStream, string, bl2);
	}

}
