/*
 * Lists background image layouts and converts ordinal codes and strings to them, with TILE as the
 * fallback.
 */
package app.reader.options;

public enum ImageStyle
{
    TILE,       // 0 바둑판식
    STRETCH,    // 1
    CENTER,     // 2
    TOP,        // 3
    BOTTOM,     // 4
    ;

    public int getCode()
    {
        return ordinal();
    }

    public static ImageStyle fromCode(int code)
    {
        ImageStyle[] values = values();
        for (ImageStyle value : values)
        {
            if (code == value.getCode()) return value;
        }
        return TILE;
    }

    /**
     * Names match case-insensitively, then the digits 0 to 4 match the ordinals, so "2" and
     * "center" both give CENTER. Null, empty or other input gives TILE.
     */
    public static ImageStyle parse(String str)
    {
        if (str == null || str.isEmpty()) return TILE;

        ImageStyle[] values = values();
        for (ImageStyle value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return TILE;
            case "1": return STRETCH;
            case "2": return CENTER;
            case "3": return TOP;
            case "4": return BOTTOM;
        }

        return TILE;
    }
}
