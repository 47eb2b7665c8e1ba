package app.catalog;

/**
 * List settings that the controller publishes for the file lists to read.
 */
public class AppPrefs {
    /** Whether the file lists also show files that no viewer opens. */
    public static boolean showUnsupported = false;

    private static String lastPath;

    public static void setLastPath(String path) {
        lastPath = path;
    }
}
