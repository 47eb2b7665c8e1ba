package app.settings3;

/**
 * How file names are shown in the lists: as stored, or capitalised. Ordinals are stored indexes.
 */
public enum CaseMode
{
    NONE, CAPITAL;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes outside the list give NONE.
     */
    public static CaseMode fromIndex( int index )
    {
        for( CaseMode item : CaseMode.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    /**
     * Names match in any case; a digit string is taken as the index. Anything else gives NONE.
     */
    public static CaseMode fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return NONE;
        }

        for( CaseMode item : CaseMode.values() ) {
            if( text.equalsIgnoreCase( item.name() ) || text.equals( String.valueOf( item.getIndex() ) ) ) {
                return item;
            }
        }

        return NONE;
    }
}
