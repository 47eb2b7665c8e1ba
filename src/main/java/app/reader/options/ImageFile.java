/*
 * Lists image opacity levels as percentages, with ordinal codes and parsing; unknown input gives
 * full opacity, ALPHA_100.
 */
package app.reader.options;

public enum ImageFile
{
    ALPHA_100,
    ALPHA_70,
    ALPHA_50,
    ALPHA_30,
    ALPHA_20,
    ALPHA_10,
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Maps each constant to its percent. The final return satisfies the compiler, since every
     * current constant has its own case.
     */
    public int getPercent()
    {
        switch (this)
        {
            case ALPHA_100: return 100;
            case ALPHA_70: return 70;
            case ALPHA_50: return 50;
            case ALPHA_30: return 30;
            case ALPHA_20: return 20;
            case ALPHA_10: return 10;
        }

        return 100;
    }

    public static ImageFile fromCode(int code)
    {
        ImageFile[] values = values();
        for (ImageFile value : values)
        {
            if (code == value.getCode()) return value;
        }
        return ALPHA_100;
    }

    /**
     * Numeric strings are percentages, not codes. "30" gives ALPHA_30, whose code is 3, while "3"
     * matches nothing and gives ALPHA_100.
     */
    public static ImageFile parse(String str)
    {
        if (str == null || str.isEmpty()) return ALPHA_100;

        ImageFile[] values = values();
        for (ImageFile value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "10": return ALPHA_10;
            case "20": return ALPHA_20;
            case "30": return ALPHA_30;
            case "50": return ALPHA_50;
            case "70": return ALPHA_70;
            case "100": return ALPHA_100;
        }

        return ALPHA_100;
    }
}
