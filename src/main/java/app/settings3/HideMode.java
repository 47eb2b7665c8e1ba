/*
 * Decodes the hide-mode setting from an ordinal or from text, with NONE as the fallback.
 */
package app.settings3;

public enum HideMode
{
    HIDE, NONE, FILE, ALL;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Ordinals 0 to 3 map to HIDE, NONE, FILE and ALL; other indexes give NONE.
     */
    public static HideMode fromIndex( int index )
    {
        for( HideMode item : HideMode.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    public static HideMode fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return NONE;
        }

        // Case-insensitive name match. This is the only path in fromString that returns HIDE.
        for( HideMode item : HideMode.values() ) {
            if( text.equalsIgnoreCase( item.name() ) ) {
                return item;
            }
        }

        int pref_index = 1;
        switch( text )
        {
            case "0":
                pref_index = 0;
                break;

            case "1":
                pref_index = 1;
                break;

            case "2":
                pref_index = 2;
                break;

            default:
                pref_index = -1;
                break;
        }

        // The digit table has three entries: "0" gives NONE, "1" gives FILE and "2" gives ALL, so
        // "3" ends as NONE.
        switch( pref_index )
        {
            case 0:
                return NONE;

            case 1:
                return FILE;

            case 2:
                return ALL;

            default:
                break;
        }

        return NONE;
    }
}
