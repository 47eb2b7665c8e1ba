/*
 * Decodes a reader action from an ordinal or from text, where the text is either a constant name
 * in any letter case or a digit "0" to "6", with NONE as the fallback. fromIndex covers all nine
 * constants, while the digit table covers only the first seven.
 */
package app.settings3;

public enum ReaderAction
{
    NONE, TTS, AUTO_SCROLL, PAGE_PREV, PAGE_NEXT, FILE_PREV, FILE_NEXT, SPEED_FAST, SPEED_SLOW;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes 0 to 8 map in declaration order, so 7 gives SPEED_FAST and 9 gives NONE.
     */
    public static ReaderAction fromIndex( int index )
    {
        for( ReaderAction item : ReaderAction.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    public static ReaderAction fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return NONE;
        }

        // Ignoring case, "tts" yields TTS. This loop is the only way for text to reach SPEED_FAST
        // or SPEED_SLOW.
        for( ReaderAction item : ReaderAction.values() ) {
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

            default:
                pref_index = -1;
                break;
        }

        // Digits match declaration order, so "6" gives FILE_NEXT while "7" falls through to NONE.
        switch( pref_index )
        {
            case 0:
                return NONE;

            case 1:
                return TTS;

            case 2:
                return AUTO_SCROLL;

            case 3:
                return PAGE_PREV;

            case 4:
                return PAGE_NEXT;

            case 5:
                return FILE_PREV;

            case 6:
                return FILE_NEXT;

            default:
                break;
        }

        return NONE;
    }
}
