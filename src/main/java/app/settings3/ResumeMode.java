/*
 * Decodes the resume mode from an ordinal or from text, returning NONE when nothing matches.
 */
package app.settings3;

public enum ResumeMode
{
    NONE, LAST_PAGE, ALWAYS;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes 0 to 2 give NONE, LAST_PAGE and ALWAYS; any other index gives NONE.
     */
    public static ResumeMode fromIndex( int index )
    {
        for( ResumeMode item : ResumeMode.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    public static ResumeMode fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return NONE;
        }

        // Names match ignoring case, so "last_page" gives LAST_PAGE.
        for( ResumeMode item : ResumeMode.values() ) {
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

        // Digit strings follow declaration order. For example, "2" sets 2 and returns ALWAYS,
        // while "9" sets -1 and reaches the NONE fallback.
        switch( pref_index )
        {
            case 0:
                return NONE;

            case 1:
                return LAST_PAGE;

            case 2:
                return ALWAYS;

            default:
                break;
        }

        return NONE;
    }
}
