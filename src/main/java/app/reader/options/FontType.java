/*
 * Lists font choices and parses stored strings into them, defaulting to SYSTEM.
 */
package app.reader.options;

public enum FontType
{
    SYSTEM,         // 시스템기본
    SERIF,
    SANS_SERIF,
    MONOSPACE,
    FONT_1,
    FONT_2,
    FONT_3,
    FONT_USER,
    ;

    public String getName()
    {
        return name();
    }

    /**
     * Names match case-insensitively. The digits use a short table: "1" gives FONT_1, "2" gives
     * FONT_2 and "3" gives FONT_USER; other input gives SYSTEM.
     */
    public static FontType parse(String str)
    {
        if (str == null || str.isEmpty()) return SYSTEM;

        FontType[] values = values();
        for (FontType value : values)
        {
            if (str.equalsIgnoreCase(value.getName())) return value;
        }

        switch (str)
        {
            case "0": return SYSTEM;
            case "1": return FONT_1;
            case "2": return FONT_2;
            case "3": return FONT_USER;
        }

        return SYSTEM;
    }
}
