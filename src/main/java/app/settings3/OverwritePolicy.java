package app.settings3;

/**
 * What a copy or download does when the target file already exists with the same size: write it
 * again, or skip it. Ordinals are the positions in the settings list.
 */
public enum OverwritePolicy
{
    OVERWRITE, SKIP;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes outside the list give OVERWRITE.
     */
    public static OverwritePolicy fromIndex( int index )
    {
        for( OverwritePolicy item : OverwritePolicy.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return OVERWRITE;
    }

    /**
     * Names match in any case; a digit string is taken as the index. Anything else gives OVERWRITE.
     */
    public static OverwritePolicy fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return OVERWRITE;
        }

        for( OverwritePolicy item : OverwritePolicy.values() ) {
            if( text.equalsIgnoreCase( item.name() ) || text.equals( String.valueOf( item.getIndex() ) ) ) {
                return item;
            }
        }

        return OVERWRITE;
    }
}
