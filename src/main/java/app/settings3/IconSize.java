/*
 * Decodes the icon-size setting from an ordinal or from text, returning SMALL when nothing
 * matches.
 */
package app.settings3;

public enum IconSize
{
    SMALL, NORMAL, LARGE;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Valid indexes are 0 to 2; for example, 3 returns SMALL.
     */
    public static IconSize fromIndex( int index )
    {
        for( IconSize item : IconSize.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return SMALL;
    }

    public static IconSize fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return SMALL;
        }

        // Exact, case-sensitive name comparison, so "large" is not accepted by this loop and ends
        // as SMALL.
        for( IconSize item : IconSize.values() ) {
            if( text.equals( item.name() ) ) {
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

        // Digits follow declaration order, so fromString("1") and fromIndex(1) both give NORMAL.
        switch( pref_index )
        {
            case 0:
                return SMALL;

            case 1:
                return NORMAL;

            case 2:
                return LARGE;

            default:
                break;
        }

        return SMALL;
    }
}
