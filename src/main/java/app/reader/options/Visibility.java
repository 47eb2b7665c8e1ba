/*
 * Holds a show or hide state with ordinal codes and string parsing; both conversions fall back to
 * SHOW.
 */
package app.reader.options;

public enum Visibility
{
    SHOW,
    HIDE,
    ;

    public int getCode()
    {
        return ordinal();
    }

    public static Visibility fromCode(int code)
    {
        Visibility[] values = values();
        for (Visibility value : values)
        {
            if (code == value.getCode()) return value;
        }
        return SHOW;
    }

    /**
     * Accepts "hide" in any letter case, or "1", for HIDE; everything else, including null and
     * empty, gives SHOW.
     */
    public static Visibility parse(String str)
    {
        if (str == null || str.isEmpty()) return SHOW;

        Visibility[] values = values();
        for (Visibility value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return SHOW;
            case "1": return HIDE;
        }

        return SHOW;
    }
}
