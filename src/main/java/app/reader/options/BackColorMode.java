/*
 * Lists background colour modes and converts them to and from ordinal codes and strings,
 * defaulting to BLACK.
 */
package app.reader.options;

public enum BackColorMode
{
    AUTO,
    AUTO_2,
    AUTO_3,
    AUTO_4,
    BLACK,          // dark mode
    WHITE,          // light mode
    GRAY,
    SILVER,
    USER,
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Out-of-range codes, such as 9 or -1, give BLACK rather than AUTO.
     */
    public static BackColorMode fromCode(int code)
    {
        BackColorMode[] values = values();
        for (BackColorMode value : values)
        {
            if (code == value.getCode()) return value;
        }
        return BLACK;
    }

    /**
     * Names match case-insensitively. The digit table differs from the ordinals: "2" gives BLACK
     * (code 4) and "3" gives WHITE (code 5). Other digits, null and empty all give BLACK.
     */
    public static BackColorMode parse(String str)
    {
        if (str == null || str.isEmpty()) return BLACK;

        BackColorMode[] values = values();
        for (BackColorMode value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return AUTO;
            case "1": return AUTO_2;
            case "2": return BLACK;
            case "3": return WHITE;
        }

        return BLACK;
    }
}
