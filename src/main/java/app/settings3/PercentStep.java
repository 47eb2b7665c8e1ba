/*
 * Decodes a percent-step setting from an ordinal or an exact constant name, using PER_50 as the
 * fallback.
 */
package app.settings3;

public enum PercentStep
{
    DEFAULT, PER_10, PER_20, PER_30, PER_40, PER_50, PER_60, PER_70, PER_80, PER_90, PER_100;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Eleven constants give valid indexes 0 to 10, with DEFAULT first; 11 returns PER_50.
     */
    public static PercentStep fromIndex( int index )
    {
        for( PercentStep item : PercentStep.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return PER_50;
    }

    public static PercentStep fromString( String text )
    {
        if( text == null || text.isEmpty() ) {
            return PER_50;
        }

        // The match is case-sensitive and uses names only, so digit text like "5" is not parsed
        // and yields PER_50.
        for( PercentStep item : PercentStep.values() ) {
            if( text.equals( item.name() ) ) {
                return item;
            }
        }

        return PER_50;
    }
}
