/*
 * Decodes the page-turn effect from an ordinal or from text, accepting a constant name in any
 * letter case or a digit "0" to "3", and uses NONE otherwise.
 */
package app.settings3;

public enum PageTurnEffect
{
    NONE, ROTATE, SLIDE_FADE, PAGE_CURL;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Returns the constant whose ordinal equals the index. With four constants, 3 gives PAGE_CURL
     * and 4 gives NONE.
     */
    public static PageTurnEffect fromIndex( int index )
    {
        for( PageTurnEffect item : PageTurnEffect.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    public static PageTurnEffect fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return NONE;
        }

        // Letter case is ignored, so "rotate" yields ROTATE.
        for( PageTurnEffect item : PageTurnEffect.values() ) {
            if( text.equalsIgnoreCase( item.name() ) ) {
                return item;
            }
        }

        // Digits go through an intermediate number. Strings outside "0" to "3" set -1, which no
        // case matches, so the method ends at NONE.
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

        switch( pref_index )
        {
            case 0:
                return NONE;

            case 1:
                return ROTATE;

            case 2:
                return SLIDE_FADE;

            case 3:
                return PAGE_CURL;

            default:
                break;
        }

        return NONE;
    }
}
