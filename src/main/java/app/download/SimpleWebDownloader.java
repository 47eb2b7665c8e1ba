/*
 * Adds nothing to WebDownloader except a no-argument anonymous constructor, so startDownload
 * writes into the cache temp file.
 */
package app.download;

// ===============================================================================================================
// Class: SimpleWebDownloader
// ===============================================================================================================

public class SimpleWebDownloader extends WebDownloader {

    public SimpleWebDownloader() {
    }

}
