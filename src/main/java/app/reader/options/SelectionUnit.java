/*
 * Lists text selection units, with ordinal codes and string parsing.
 */
package app.reader.options;

public enum SelectionUnit
{
    CHAR,
    ENG_WORD,
    ALL_WORD,
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Unknown codes give ENG_WORD, whereas parse gives CHAR for unknown text, so the two
     * conversions differ on bad input.
     */
    public static SelectionUnit fromCode(int code)
    {
        SelectionUnit[] values = values();
        for (SelectionUnit value : values)
        {
            if (code == value.getCode()) return value;
        }
        return ENG_WORD;
    }

    /**
     * Names match case-insensitively, and the digits 0 to 2 follow the ordinals.
     */
    public static SelectionUnit parse(String str)
    {
        if (str == null || str.isEmpty()) return CHAR;

        SelectionUnit[] values = values();
        for (SelectionUnit value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return CHAR;
            case "1": return ENG_WORD;
            case "2": return ALL_WORD;
        }

        return CHAR;
    }
}
