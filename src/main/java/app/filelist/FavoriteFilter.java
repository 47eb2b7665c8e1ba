/*
 * Five filter choices for which favorite entries are shown.
 */
package app.filelist;

public enum FavoriteFilter {
    favAll,
    favFolder,
    favFile,
    favReadNow,
    favReadDone
}
