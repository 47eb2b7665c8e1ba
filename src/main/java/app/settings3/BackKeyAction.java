/*
 * Converts the stored back-key setting, held either as an index or as text, into a constant.
 * fromString accepts a constant name in any letter case or a digit string, and routes any other
 * input to PREV_PATH_CLOSE_CONFIRM. fromIndex compares ordinals, so reordering the constants
 * changes what saved indexes mean.
 */
package app.settings3;

public enum BackKeyAction
{
    CLOSE_CONFIRM, CLOSE, PREV_PATH, CLOSE_DOUBLE_TAB, PREV_PATH_CLOSE, PREV_PATH_CLOSE_CONFIRM;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Scans for the constant whose ordinal equals the index; for example, 6 or -1 has no match and
     * gives PREV_PATH_CLOSE_CONFIRM.
     */
    public static BackKeyAction fromIndex( int index )
    {
        for( BackKeyAction item : BackKeyAction.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return PREV_PATH_CLOSE_CONFIRM;
    }

    public static BackKeyAction fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return PREV_PATH_CLOSE_CONFIRM;
        }

        for( BackKeyAction item : BackKeyAction.values() ) {
            if( text.equalsIgnoreCase( item.name() ) ) {
                return item;
            }
        }

        // Digits are translated in two steps, first text to number and then number to constant.
        // The starting 1 is always overwritten, and anything other than "0" to "7" becomes -1.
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

            default:
                pref_index = -1;
                break;
        }

        // In this table "4" and "5" both give PREV_PATH_CLOSE, and "6" and "7" both give
        // PREV_PATH_CLOSE_CONFIRM; -1 matches no case and reaches the final return.
        switch( pref_index )
        {
            case 0:
                return CLOSE_CONFIRM;

            case 1:
                return CLOSE;

            case 2:
                return PREV_PATH;

            case 3:
                return CLOSE_DOUBLE_TAB;

            case 4:
                return PREV_PATH_CLOSE;

            case 5:
                return PREV_PATH_CLOSE;

            case 6:
                return PREV_PATH_CLOSE_CONFIRM;

            case 7:
                return PREV_PATH_CLOSE_CONFIRM;

            default:
                break;
        }

        return PREV_PATH_CLOSE_CONFIRM;
    }
}
