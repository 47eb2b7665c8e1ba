/*
 * Lists the auto-scroll units and converts them to and from stored codes and strings; a code is
 * the constant's ordinal.
 */
package app.reader.options;

public enum AutoScrollType
{
    NONE,
    PIXEL,          // 픽셀 단위
    LINE,           // 줄 단위
    PAGE,           // 페이지 단위
    BLIND_LINE,
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Unknown codes, such as -1 or 5, fall back to NONE.
     */
    public static AutoScrollType fromCode(int code)
    {
        AutoScrollType[] values = values();
        for (AutoScrollType value : values)
        {
            if (code == value.getCode()) return value;
        }
        return NONE;
    }

    /**
     * Tries the constant name case-insensitively first, so "line" gives LINE. It then tries the
     * digits 0 to 4, which match the ordinals. Anything else, including null or empty, gives NONE.
     */
    public static AutoScrollType parse(String str)
    {
        if (str == null || str.isEmpty()) return NONE;

        AutoScrollType[] values = values();
        for (AutoScrollType value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return NONE;
            case "1": return PIXEL;
            case "2": return LINE;
            case "3": return PAGE;
            case "4": return BLIND_LINE;
        }

        return NONE;
    }
}
