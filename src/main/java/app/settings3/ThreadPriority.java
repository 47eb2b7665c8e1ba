/*
 * Decodes a thread-priority setting from an ordinal or the exact constant name, defaulting to
 * HIGH.
 */
package app.settings3;

public enum ThreadPriority
{
    HIGH, LOW, READER;

    public int getIndex()
    {
        return this.ordinal();
    }

    public String getKey()
    {
        return name();
    }

    public static ThreadPriority fromIndex( int index )
    {
        for( ThreadPriority item : ThreadPriority.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return HIGH;
    }

    /**
     * Only an exact match on getKey, the constant name, succeeds. Since this method has no digit
     * table, "low" or "1" returns HIGH.
     */
    public static ThreadPriority fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return HIGH;
        }

        for( ThreadPriority item : ThreadPriority.values() ) {
            if( text.equals( item.getKey() ) ) {
                return item;
            }
        }

        return HIGH;
    }
}
