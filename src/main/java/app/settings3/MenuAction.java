/*
 * Maps a stored ordinal to a menu action. An index outside 0 to 9, such as 10, returns APP_SHARE.
 */
package app.settings3;

public enum MenuAction
{
    APP_SHARE, BOOK_INFO, SET_WALLPAPER, ADD_SHORTCUT, FILE_CONVERT, FILE_EXPORT, FOLDER_PREV, FOLDER_NEXT, REVIEW, SYNC_NOW;

    public int getIndex()
    {
        return this.ordinal();
    }

    public static MenuAction fromIndex( int index )
    {
        for( MenuAction item : MenuAction.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return APP_SHARE;
    }
}
