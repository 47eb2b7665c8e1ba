package app.convert;

import java.io.File;

/**
 * Tells whether a converted copy of a document still stands for its source: the copy exists, is
 * not empty and was written after the source last changed.
 */
public final class FileMatcher {
    private FileMatcher() {
    }

    public static boolean matches(String sourcePath, String convertedPath) {
        if (sourcePath == null || convertedPath == null || sourcePath.isEmpty() || convertedPath.isEmpty()) {
            return false;
        }
        File source = new File(sourcePath);
        File converted = new File(convertedPath);
        return converted.isFile() && converted.length() > 0 && converted.lastModified() >= source.lastModified();
    }
}
