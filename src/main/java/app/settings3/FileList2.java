package app.settings3;

/**
 * How a favourites category opens: as the favourites list or as a file list. Ordinals are the
 * positions in the option list.
 */
public enum FileList2
{
    FAVOR_LIST, FILE_LIST;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes outside the list give FAVOR_LIST.
     */
    public static FileList2 fromIndex( int index )
    {
        for( FileList2 item : FileList2.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return FAVOR_LIST;
    }

    /**
     * Names match exactly, as stored by name(); anything else gives FAVOR_LIST.
     */
    public static FileList2 fromName( String name )
    {
        for( FileList2 item : FileList2.values() ) {
            if( item.name().equals( name ) ) {
                return item;
            }
        }

        return FAVOR_LIST;
    }
}
