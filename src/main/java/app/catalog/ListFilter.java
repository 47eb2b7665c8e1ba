package app.catalog;

import com.alvario.easyview.MyApp;

import app.remote.ContextHolder;

/**
 * The name filter a folder listing applies to its files: a ";"-separated list of extensions (as
 * ViewUtils.matchesFilter reads it), or "" for every file. Folders are always listed.
 */
public final class ListFilter {

    private ListFilter() {
    }

    /** The filter of the file-type switches in the settings. */
    public static String getDefault() {
        try {
            return fromMode(MyApp.instance.getExtensionFilter(ContextHolder.getContext()));
        } catch (Exception e) {
            return "";
        }
    }

    /** The filter a listing applies for the given filter text; blank text filters nothing. */
    public static String fromMode(String filter) {
        return filter == null ? "" : filter.trim();
    }
}
