/*
 * Decodes the trigger type from an ordinal or from text, with BUTTON, the first constant, as the
 * fallback.
 */
package app.settings3;

public enum TriggerType
{
    BUTTON, TOUCH, LONG_PRESS;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Indexes 0 to 2 give BUTTON, TOUCH and LONG_PRESS; 3 gives BUTTON.
     */
    public static TriggerType fromIndex( int index )
    {
        for( TriggerType item : TriggerType.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return BUTTON;
    }

    public static TriggerType fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return BUTTON;
        }

        // Name comparison is case-sensitive, so "touch" drops through to the digit table and ends
        // as BUTTON.
        for( TriggerType item : TriggerType.values() ) {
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

        // Digit strings follow declaration order, so "2" gives LONG_PRESS, while unknown text sets
        // -1 and falls to BUTTON.
        switch( pref_index )
        {
            case 0:
                return BUTTON;

            case 1:
                return TOUCH;

            case 2:
                return LONG_PRESS;

            default:
                break;
        }

        return BUTTON;
    }
}
