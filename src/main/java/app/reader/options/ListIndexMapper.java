/*
 * Lists three choices, CLOSE, PAGE_LAST and PAGE_LAST_FIRST, with ordinal codes and string parsing
 * that fall back to CLOSE.
 */
package app.reader.options;

public enum ListIndexMapper
{
    CLOSE,
    PAGE_LAST,
    PAGE_LAST_FIRST,
    ;

    public int getCode()
    {
        return ordinal();
    }

    public static ListIndexMapper fromCode(int code)
    {
        ListIndexMapper[] values = values();
        for (ListIndexMapper value : values)
        {
            if (code == value.getCode()) return value;
        }
        return CLOSE;
    }

    /**
     * Accepts a name in any letter case, or a digit 0 to 2 matching the ordinals; null, empty or
     * other text gives CLOSE.
     */
    public static ListIndexMapper parse(String str)
    {
        if (str == null || str.isEmpty()) return CLOSE;

        ListIndexMapper[] values = values();
        for (ListIndexMapper value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return CLOSE;
            case "1": return PAGE_LAST;
            case "2": return PAGE_LAST_FIRST;
        }

        return CLOSE;
    }
}
