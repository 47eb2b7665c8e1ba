/*
 * Sets the archive type to EGG; the opening constructor throws when open fails.
 */
package app.archive;

import java.io.InputStream;

public class ZipArchive extends ArchiveBase {

    public ZipArchive(boolean isArchive){
        super(isArchive);
        setType(ArchiveType.EGG);
    }
    
    public ZipArchive(boolean isArchive , InputStream stream, String inputPath, boolean isLoadAll) throws Exception {
        this(isArchive);
        boolean opened = open(stream, inputPath, isLoadAll);
        if(!opened){
            // needsPassword, set during open, selects the password message over the generic one.
            if(needsPassword)
                throw new Exception("zip.open.password error");
            else
                throw new Exception("zip.open error");
        }
    }
}
