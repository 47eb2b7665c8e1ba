/*
 * Lists the two reading directions with ordinal codes and string parsing, both falling back to
 * LEFT_RIGHT.
 */
package app.reader.options;

public enum ViewDirection
{
    LEFT_RIGHT,
    RIGHT_LEFT,
    ;

    public int getCode()
    {
        return ordinal();
    }

    public static ViewDirection fromCode(int code)
    {
        ViewDirection[] values = values();
        for (ViewDirection value : values)
        {
            if (code == value.getCode()) return value;
        }
        return LEFT_RIGHT;
    }

    /**
     * Names match case-insensitively, then "0" and "1" follow the ordinals; null, empty or any
     * other input gives LEFT_RIGHT.
     */
    public static ViewDirection parse(String str)
    {
        if (str == null || str.isEmpty()) return LEFT_RIGHT;

        ViewDirection[] values = values();
        for (ViewDirection value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return LEFT_RIGHT;
            case "1": return RIGHT_LEFT;
        }

        return LEFT_RIGHT;
    }
}
