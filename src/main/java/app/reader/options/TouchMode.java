/*
 * Lists touch-area layouts, each carrying an explicit code starting at -1 for NONE, and converts
 * codes and strings to them.
 */
package app.reader.options;

public enum TouchMode
{
    NONE(-1),
    TOP_BOTTOM(0),          // 상하
    TOP_BOTTOM_REVERSE(1),  // 상하반전
    LEFT_RIGHT(2),          // 좌우
    LEFT_RIGHT_REVERSE(3),  // 좌우반전
    NEXT_PAGE(4),           // 다음으로
    USER_TOUCH(5),          // 사용자 지정
    DRAG_VERT(6),           // 상하 드래그
    DRAG_HORZ(7),           // 좌우 드래그
    ;

    /**
     * The code is explicit rather than the ordinal, so NONE stores -1 and TOP_BOTTOM stores 0.
     */
    private int code;

    TouchMode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static TouchMode fromCode(int code)
    {
        // 5 이상은 모두 USER_TOUCH로 본다
        if (code >= 5) return USER_TOUCH;

        TouchMode[] values = values();
        for (TouchMode value : values)
        {
            if (value.code == code) return value;
        }
        // Codes below -1 fall through to TOP_BOTTOM.
        return TOP_BOTTOM;
    }

    /**
     * Names match case-insensitively, then the digits -1 to 7 map to their own codes. Null, empty
     * or other input gives TOP_BOTTOM, not NONE.
     */
    public static TouchMode parse(String str)
    {
        if (str == null || str.isEmpty()) return TOP_BOTTOM;

        TouchMode[] values = values();
        for (TouchMode value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "-1": return NONE;
            case "0": return TOP_BOTTOM;
            case "1": return TOP_BOTTOM_REVERSE;
            case "2": return LEFT_RIGHT;
            case "3": return LEFT_RIGHT_REVERSE;
            case "4": return NEXT_PAGE;
            case "5": return USER_TOUCH;
            case "6": return DRAG_VERT;
            case "7": return DRAG_HORZ;
        }

        return TOP_BOTTOM;
    }
}
