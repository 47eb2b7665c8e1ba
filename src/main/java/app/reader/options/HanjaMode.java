/*
 * Lists Hanja display modes with ordinal codes and string parsing; each lookup falls back to NONE.
 */
package app.reader.options;

public enum HanjaMode
{
    NONE,
    SPEC,
    HANJA,
    SPEC_HANJA,
    ;

    public int getCode()
    {
        return ordinal();
    }

    public static HanjaMode fromCode(int code)
    {
        HanjaMode[] values = values();
        for (HanjaMode value : values)
        {
            if (code == value.getCode()) return value;
        }
        return NONE;
    }

    public String getName()
    {
        return name();
    }

    /**
     * The name check here is case-sensitive, so "HANJA" matches but "hanja" falls through to the
     * digits and then to NONE. The digits 0 to 3 follow the ordinals.
     */
    public static HanjaMode parse(String str)
    {
        if (str == null || str.isEmpty()) return NONE;

        HanjaMode[] values = values();
        for (HanjaMode value : values)
        {
            if (str.equals(value.getName())) return value;
        }

        switch (str)
        {
            case "0": return NONE;
            case "1": return SPEC;
            case "2": return HANJA;
            case "3": return SPEC_HANJA;
        }

        return NONE;
    }
}
