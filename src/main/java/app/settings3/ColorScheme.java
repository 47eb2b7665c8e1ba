/*
 * Decodes the colour-scheme setting from an ordinal or from text, with AUTO as the fallback for
 * every unmatched case.
 */
package app.settings3;

public enum ColorScheme
{
    AUTO, BLACK, WHITE;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Valid indexes are 0 to 2; anything else, such as 3, gives AUTO.
     */
    public static ColorScheme fromIndex( int index )
    {
        for( ColorScheme item : ColorScheme.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return AUTO;
    }

    public static ColorScheme fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return AUTO;
        }

        // Case-sensitive name comparison, so lowercase "black" is not matched here and ends as
        // AUTO.
        for( ColorScheme item : ColorScheme.values() ) {
            if( text.equals( item.name() ) ) {
                return item;
            }
        }

        // Digits "0" to "2" map in declaration order, so "1" gives BLACK just as fromIndex(1)
        // does.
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

        switch( pref_index )
        {
            case 0:
                return AUTO;

            case 1:
                return BLACK;

            case 2:
                return WHITE;

            default:
                break;
        }

        return AUTO;
    }
}
