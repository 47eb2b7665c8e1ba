/*
 * Maps a stored ordinal to an option-menu action, and indexes outside 0 to 9 return APP_SHARE.
 * Ordinals follow declaration order, so reordering the constants changes what saved values mean.
 */
package app.settings3;

public enum OptionMenuAction
{
    APP_SHARE, BOOK_INFO, ADD_SHORTCUT, FILE_CONVERT, FILE_EDIT, FILE_SAVE, FOLDER_PREV, FOLDER_NEXT, REVIEW, SYNC_NOW;

    public int getIndex()
    {
        return this.ordinal();
    }

    public static OptionMenuAction fromIndex( int index )
    {
        for( OptionMenuAction item : OptionMenuAction.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return APP_SHARE;
    }
}
