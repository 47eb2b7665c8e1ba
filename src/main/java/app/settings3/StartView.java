/*
 * Decodes the start view from an ordinal or from text, with OPEN as the fallback for null, empty
 * or unmatched input.
 */
package app.settings3;

public enum StartView
{
    OPEN, LIST, FOLDER;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Ordinals 0 to 2 give OPEN, LIST and FOLDER; any other index gives OPEN.
     */
    public static StartView fromIndex( int index )
    {
        for( StartView item : StartView.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return OPEN;
    }

    public static StartView fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return OPEN;
        }

        // Case-sensitive comparison, so "list" is not matched here and ends as OPEN.
        for( StartView item : StartView.values() ) {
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

        // Digits follow declaration order, so fromString("2") matches fromIndex(2) and gives
        // FOLDER.
        switch( pref_index )
        {
            case 0:
                return OPEN;

            case 1:
                return LIST;

            case 2:
                return FOLDER;

            default:
                break;
        }

        return OPEN;
    }
}
