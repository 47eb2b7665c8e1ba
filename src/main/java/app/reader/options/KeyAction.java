/*
 * Lists the actions a key can trigger, including wheel scroll steps, and converts codes and
 * strings to them, falling back to NONE.
 */
package app.reader.options;

public enum KeyAction
{
    NONE,           // 미사용
    PAGE_PREV,      // 이전페이지
    PAGE_NEXT,      // 다음페이지
    TTS_PLAY_PAUSE, // 일시정지or이어듣기
    AUTO_SCROLL,    // 자동페이지넘김 toggle
    VIEW_OPTION,    // 보기설정
    VIEW_CLOSE,     // 뷰닫기
    WHEEL_PAGE,     // 휠스크롤, page
    WHEEL_PAGE_HALF,// 휠스크롤, half page
    WHEEL_LINE_3,   // 휠스크롤, line 3
    WHEEL_LINE_5,   // 휠스크롤, line 5
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Codes are ordinals, so 7 through 10 reach the wheel actions; anything outside 0 to 10 gives
     * NONE.
     */
    public static KeyAction fromCode(int code)
    {
        KeyAction[] values = values();
        for (KeyAction value : values)
        {
            if (code == value.getCode()) return value;
        }
        return NONE;
    }

    /**
     * Names match case-insensitively. The digit table covers only 0 to 6, so "7" gives NONE even
     * though fromCode(7) gives WHEEL_PAGE.
     */
    public static KeyAction parse(String str)
    {
        if (str == null || str.isEmpty()) return NONE;

        KeyAction[] values = values();
        for (KeyAction value : values)
        {
            if (str.equalsIgnoreCase(value.name())) return value;
        }

        switch (str)
        {
            case "0": return NONE;
            case "1": return PAGE_PREV;
            case "2": return PAGE_NEXT;
            case "3": return TTS_PLAY_PAUSE;
            case "4": return AUTO_SCROLL;
            case "5": return VIEW_OPTION;
            case "6": return VIEW_CLOSE;
        }

        return NONE;
    }
}
