/*
 * Turns a stored cleanup-period setting into a constant, accepting an index, an exact constant
 * name, or a single digit "0" to "9". The fallbacks differ: fromIndex yields AUTO for an
 * out-of-range index, while fromString yields KEEP for null, empty or unrecognised text, so a bad
 * value can decode differently depending on the path used.
 */
package app.settings3;

public enum CleanupPeriod
{
    KEEP, AUTO, DAY, DAY_3, WEEK, WEEK_2, MONTH, MONTH_2, MONTH_3, MONTH_6;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Linear ordinal search. With ten constants the valid range is 0 to 9, so 10 returns AUTO.
     */
    public static CleanupPeriod fromIndex( int index )
    {
        for( CleanupPeriod item : CleanupPeriod.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return AUTO;
    }

    public static CleanupPeriod fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return KEEP;
        }

        // Name matching here is case-sensitive, so "week" is not WEEK; it drops through to the
        // digit table, which then returns KEEP.
        for( CleanupPeriod item : CleanupPeriod.values() ) {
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

            case "3":
                pref_index = 3;
                break;

            case "4":
                pref_index = 4;
                break;

            case "5":
                pref_index = 5;
                break;

            case "6":
                pref_index = 6;
                break;

            case "7":
                pref_index = 7;
                break;

            case "8":
                pref_index = 8;
                break;

            case "9":
                pref_index = 9;
                break;

            default:
                pref_index = -1;
                break;
        }

        // The digit table follows declaration order, so fromString("3") and fromIndex(3) both give
        // DAY_3.
        switch( pref_index )
        {
            case 0:
                return KEEP;

            case 1:
                return AUTO;

            case 2:
                return DAY;

            case 3:
                return DAY_3;

            case 4:
                return WEEK;

            case 5:
                return WEEK_2;

            case 6:
                return MONTH;

            case 7:
                return MONTH_2;

            case 8:
                return MONTH_3;

            case 9:
                return MONTH_6;

            default:
                break;
        }

        return KEEP;
    }
}
