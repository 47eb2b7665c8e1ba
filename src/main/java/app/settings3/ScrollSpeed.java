/*
 * Decodes the scroll speed from an ordinal or from text, with NORMAL, the first constant, as the
 * fallback.
 */
package app.settings3;

public enum ScrollSpeed
{
    NORMAL, FAST, FASTEST;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Valid indexes are 0 to 2; a negative or larger index returns NORMAL.
     */
    public static ScrollSpeed fromIndex( int index )
    {
        for( ScrollSpeed item : ScrollSpeed.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NORMAL;
    }

    public static ScrollSpeed fromString( String text )
    {
        // Null or empty text short-circuits to NORMAL before any comparison, so the loops below
        // never see null.
        if( text == null || text.isEmpty() ) {
            return NORMAL;
        }

        // Case-insensitive name match, so "fastest" yields FASTEST.
        for( ScrollSpeed item : ScrollSpeed.values() ) {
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

        // Digits map in declaration order: "0" gives NORMAL, "1" gives FAST and "2" gives FASTEST.
        // Anything else leaves -1 and ends at NORMAL.
        switch( pref_index )
        {
            case 0:
                return NORMAL;

            case 1:
                return FAST;

            case 2:
                return FASTEST;

            default:
                break;
        }

        return NORMAL;
    }
}
