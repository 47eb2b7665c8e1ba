/*
 * Decodes the log-level setting from an ordinal or from the constant name, falling back to ALL.
 */
package app.settings3;

public enum LogLevel
{
    ALL, ERROR, NORMAL, SYSTEM;

    public int getIndex()
    {
        return this.ordinal();
    }

    public String getKey()
    {
        return name();
    }

    public static LogLevel fromIndex( int index )
    {
        for( LogLevel item : LogLevel.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return ALL;
    }

    /**
     * getKey is the constant name, so only an exact, case-sensitive name matches; "error" or a
     * digit such as "1" yields ALL.
     */
    public static LogLevel fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return ALL;
        }

        for( LogLevel item : LogLevel.values() ) {
            if( text.equals( item.getKey() ) ) {
                return item;
            }
        }

        return ALL;
    }
}
