/*
 * Maps a stored ordinal to a key-change action, returning CHANGE_TWO_PAGE_CUR for any index
 * outside 0 to 2.
 */
package app.settings3;

public enum KeyChangeAction
{
    CHANGE_TWO_PAGE_CUR, CHANGE_VIEW_DIRECT, CHANGE_PAGE_ORDER;

    public int getIndex()
    {
        return this.ordinal();
    }

    public static KeyChangeAction fromIndex( int index )
    {
        for( KeyChangeAction item : KeyChangeAction.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return CHANGE_TWO_PAGE_CUR;
    }
}
