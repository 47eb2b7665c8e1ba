/*
 * Decodes the stored corner setting from an ordinal, an exact constant name or a digit, using
 * TOP_RIGHT for anything unmatched.
 */
package app.settings3;

public enum Corner
{
    TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Ordinals run 0 to 3 in declaration order, with the left corners first. An index of 4, or one
     * below zero, returns TOP_RIGHT rather than failing.
     */
    public static Corner fromIndex( int index )
    {
        for( Corner item : Corner.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return TOP_RIGHT;
    }

    public static Corner fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return TOP_RIGHT;
        }

        // Name comparison is case-sensitive, so "top_left" falls through to the digit switch and
        // ends as TOP_RIGHT.
        for( Corner item : Corner.values() ) {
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

            default:
                pref_index = -1;
                break;
        }

        // Digits follow declaration order, so "1" gives BOTTOM_LEFT and "2" gives TOP_RIGHT.
        switch( pref_index )
        {
            case 0:
                return TOP_LEFT;

            case 1:
                return BOTTOM_LEFT;

            case 2:
                return TOP_RIGHT;

            case 3:
                return BOTTOM_RIGHT;

            default:
                break;
        }

        return TOP_RIGHT;
    }
}
