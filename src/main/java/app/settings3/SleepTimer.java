/*
 * Maps sleep-timer settings between ordinals, constant names and minute counts, returning NONE for
 * any unmatched index or key.
 */
package app.settings3;

public enum SleepTimer
{
    NONE, MIN_5, MIN_10, MIN_20, MIN_30, MIN_60, MIN_120;

    public int getIndex()
    {
        return this.ordinal();
    }

    public String getKey()
    {
        return name();
    }

    /**
     * Switches on the ordinal rather than the constant. For example, MIN_30 has ordinal 4 and
     * returns 30, and NONE hits the default and returns 0. Reordering the constants would change
     * the minutes.
     */
    public int getMinutes()
    {
        switch( this.getIndex() )
        {
            case 1:
                return 5;

            case 2:
                return 10;

            case 3:
                return 20;

            case 4:
                return 30;

            case 5:
                return 60;

            case 6:
                return 120;

            default:
                break;
        }

        return 0;
    }

    public static SleepTimer fromIndex( int index )
    {
        for( SleepTimer item : SleepTimer.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NONE;
    }

    /**
     * Exact, case-sensitive name match, so "min_5" returns NONE.
     */
    public static SleepTimer fromKey( String key )
    {
        if( key == null || key.isEmpty() ) {
            return NONE;
        }

        for( SleepTimer item : SleepTimer.values() ) {
            if( key.equals( item.getKey() ) ) {
                return item;
            }
        }

        return NONE;
    }
}
