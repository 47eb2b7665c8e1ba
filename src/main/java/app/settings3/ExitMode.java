/*
 * Decodes the exit-mode setting from an ordinal or from text, treating CLOSE as the fallback for
 * every unmatched value.
 */
package app.settings3;

public enum ExitMode
{
    CLOSE, CONFIRM, DOUBLE_TAB;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Matches 0 to 2 against ordinals; any other index returns CLOSE.
     */
    public static ExitMode fromIndex( int index )
    {
        for( ExitMode item : ExitMode.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return CLOSE;
    }

    public static ExitMode fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return CLOSE;
        }

        // Names match in any letter case, so "confirm" yields CONFIRM before the digit check runs.
        for( ExitMode item : ExitMode.values() ) {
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

        // The digit table mirrors the ordinals, so "2" gives DOUBLE_TAB, while a string like "3"
        // or "x" reaches the final CLOSE.
        switch( pref_index )
        {
            case 0:
                return CLOSE;

            case 1:
                return CONFIRM;

            case 2:
                return DOUBLE_TAB;

            default:
                break;
        }

        return CLOSE;
    }
}
