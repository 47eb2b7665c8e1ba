/*
 * Refresh levels for a list; getIndex is the ordinal, so constant order matters.
 */
package app.filelist;

public enum RefreshType {
    NONE,

    INVALIDATE,

    PATH_INVALIDATE,

    FORCE_INVALIDATE,

    RELOAD;

    public int getIndex(){
        return ordinal();
    }
}
