// Replacement for sardine-android's DavResource (com.thegrizzlylabs:sardine-android, served only from
// JitPack, not Maven Central): one entry of a WebDAV folder listing.
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

public class DavResource {
    private final String name;
    private final boolean directory;
    private final Long contentLength;
    private final Date modified;

    public DavResource(String name, boolean directory, Long contentLength, Date modified) {
        this.name = name;
        this.directory = directory;
        this.contentLength = contentLength;
        this.modified = modified;
    }

    /** The last segment of the entry's path, decoded. */
    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** The size in bytes; -1 when the server gave none (folders). */
    public Long getContentLength() {
        return contentLength;
    }

    public Date getModified() {
        return modified;
    }
}
