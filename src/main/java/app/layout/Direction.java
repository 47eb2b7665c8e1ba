package app.layout;

/**
 * Reading direction of a book or page: horizontal, or vertical lines running right to left or
 * left to right. AUTO leaves it to the book. The ordinal is the stored value and the position in
 * the direction picker.
 */
public enum Direction
{
    AUTO, HORZ, VERT_RTL, VERT_LTR;

    public int getValue()
    {
        return this.ordinal();
    }

    /**
     * Values outside the list give AUTO.
     */
    public static Direction fromValue( int value )
    {
        for( Direction item : Direction.values() ) {
            if( value == item.getValue() ) {
                return item;
            }
        }

        return AUTO;
    }

    /**
     * Names match in any case; a digit string is taken as the value. Anything else gives AUTO.
     */
    public static Direction fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return AUTO;
        }

        for( Direction item : Direction.values() ) {
            if( text.equalsIgnoreCase( item.name() ) || text.equals( String.valueOf( item.getValue() ) ) ) {
                return item;
            }
        }

        return AUTO;
    }
}
