/*
 * Decodes the font-size setting from an ordinal or from text, defaulting to NORMAL, and reports
 * the smallest and largest sizes by scanning ordinals. getMaximum and getMinimum first compute an
 * index and then feed it back through fromIndex, so they return the constants at the two ends of
 * the declaration order.
 */
package app.settings3;

public enum FontSize
{
    SMALL,
    NORMAL,
    LARGE,
    XLARGE,
    XXLARGE;

    public int getIndex()
    {
        return this.ordinal();
    }

    /**
     * Out-of-range indexes such as 5 or -1 return NORMAL instead of the nearest valid size.
     */
    public static FontSize fromIndex(int index)
    {
        for( FontSize item : FontSize.values() ) {
            if( index == item.getIndex() ) {
                return item;
            }
        }

        return NORMAL;
    }

    public static FontSize fromString(String text)
    {
        if( text == null || text.isEmpty() ) {
            return NORMAL;
        }

        // Case-insensitive name match, so "xlarge" yields XLARGE.
        for( FontSize item : FontSize.values() ) {
            if( text.equalsIgnoreCase( item.name() ) ) {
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

            case "4":
                pref_index = 4;
                break;

            default:
                pref_index = -1;
                break;
        }

        // Digits "0" to "4" match declaration order; "5" is not listed and falls to NORMAL.
        switch( pref_index )
        {
            case 0:
                return SMALL;

            case 1:
                return NORMAL;

            case 2:
                return LARGE;

            case 3:
                return XLARGE;

            case 4:
                return XXLARGE;

            default:
                break;
        }

        return NORMAL;
    }

    public static FontSize getMaximum()
    {
        int index = FontSize.getMaximumIndex();
        return FontSize.fromIndex( index );
    }

    /**
     * Starts from the first constant's ordinal and keeps the larger value at each step. With five
     * constants this ends at 4, so getMaximum returns XXLARGE.
     */
    public static int getMaximumIndex()
    {
        int max_value = FontSize.values()[0].getIndex();

        for( FontSize item : FontSize.values() )
        {
            if( max_value < item.getIndex() ) {
                max_value = item.getIndex();
            }
        }

        return max_value;
    }

    public static FontSize getMinimum()
    {
        int index = FontSize.getMinimumIndex();
        return FontSize.fromIndex( index );
    }

    public static int getMinimumIndex()
    {
        // Seeded from the first constant, which already holds ordinal 0, so the loop never lowers
        // it. The result is 0, which gives SMALL.
        int min_value = FontSize.values()[0].getIndex();

        for( FontSize item : FontSize.values() )
        {
            if( min_value > item.getIndex() ) {
                min_value = item.getIndex();
            }
        }

        return min_value;
    }
}
