/*
 * Decodes the menu-scope setting from an ordinal or from text, with ALL as the fallback.
 */
package app.settings3;

public enum MenuScope
{
    TAB, MENU, ALL;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes 0 to 2 map to TAB, MENU and ALL; anything else also gives ALL.
     */
    public static MenuScope fromIndex( int index )
    {
        for( MenuScope item : MenuScope.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return ALL;
    }

    public static MenuScope fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return ALL;
        }

        // Names are compared ignoring case, so "tab" yields TAB.
        for( MenuScope item : MenuScope.values() ) {
            if( text.equalsIgnoreCase( item.name() ) ) {
                return item;
            }
        }

        // The starting 1 is never used: each digit branch sets its own value, and every other
        // string sets -1, which reaches the ALL fallback.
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

        switch( pref_index )
        {
            case 0:
                return TAB;

            case 1:
                return MENU;

            case 2:
                return ALL;

            default:
                break;
        }

        return ALL;
    }
}
