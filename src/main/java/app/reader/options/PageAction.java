/*
 * Lists the actions a touch, tap or key binding can trigger in the reader. Each constant's code is
 * its ordinal, matching the numbers in the trailing comments. fromCode reads these codes back.
 * parse reads constant names and also an older numeric table whose numbers do not follow the
 * ordinals. Both methods fall back to NONE, so unreadable input gives the no-action value.
 */
package app.reader.options;

public enum PageAction
{
    NONE,               // 동작없음 0
    PAGE_PREV,          // 이전페이지 1
    PAGE_NEXT,          // 다음페이지 2
    TTS_PLAY_PAUSE,     // 일시정지or이어듣기 3
    TTS_PLAY_STOP,      // 음성중지 4
    TTS_GOTO_POS,       // 음성위치 5
    TTS_PLAY_CUR,       // 여기부터 재생 6
    AUTO_SCROLL,        // 자동넘김 7
    VIEW_OPTION,        // 보기설정 8
    OPTION,             // 설정 9
    ZOOM,               // 확대축소 10
    ROTATE_LEFT,        // 좌향 11
    ROTATE_RIGHT,       // 우향 12
    FILE_PREV,          // 이전파일 13
    FILE_NEXT,          // 다음파일 14
    FOLDER_PREV,        // 이전폴더 15
    FOLDER_NEXT,        // 다음폴더 16
    FIND,               // 찾기 17
    SHUFFLE_ON_OFF,     // 셔플 켜기/끄기 18
    SHUFFLE,            // 완전셔플 19
    TOC_LIST,           // 목차 20
    FOLDER_LIST,        // 폴더목록 21
    TITLE_LIST,         // 문서목록 22
    BOOKMARK,           // 책갈피 23
    HISTORY,            // 탐색기록 24
    BOOKMARK_ADD,       // 책갈피추가 25
    BOOKMARK_ADD_DIRECT,// 즉시추가 26
    SYNC_DOWNLOAD,      // 데이터 다운로드 27
    SYNC_UPLOAD,        // 데이터 업로드 28
    VIEW_CLOSE,         // 보기닫기 29
    FILE_DELETE,        // 파일삭제 30
    APP_EXIT,           // 종료     31
    GOTO_HOMESCREEN,    // 홈스크린  32
    TOUCH_REVERSE,      // 좌우상하반전 33
    COPY_PAGE,          // 본문복사 34
    COPY_PAGE_WORDWRAP, // 본문복사(줄바꿈) 35
    TWO_PAGE_NOW,       // 두페이지 보기 36
    CHANGE_VIEW_DIRECT, // 보기방향바꾸기 37
    CHANGE_PAGE_ORDER,  // 페이지번호 방향 38
    AUTO_CROP_ON_OFF,   // 여백 크롭 39
    CHANGE_THEME_LIGHT, // 테마변경(밝은테마) 40
    CHANGE_THEME_DARK,  // 테마변경(어두운테마) 41
    CHANGE_THEME_ON_OFF,// 테마변경(반전) 42
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Adding a constant anywhere but the end renumbers every later constant and changes what
     * stored codes map to.
     */
    public static PageAction fromCode(int code)
    {
        PageAction[] values = values();
        for (PageAction value : values)
        {
            if (code == value.getCode()) return value;
        }
        return NONE;
    }

    /**
     * Name matching is case-sensitive, so "PAGE_NEXT" matches but "page_next" falls through to the
     * numeric table.
     */
    public static PageAction parse(String str)
    {
        if (str == null || str.isEmpty()) return NONE;

        PageAction[] values = values();
        for (PageAction value : values)
        {
            if (str.equals(value.name())) return value;
        }

        // 예전 숫자 형식의 값
        switch (str)
        {
            // These numbers follow the older scheme, not getCode: "3" gives VIEW_OPTION (code 8)
            // and "8" gives TTS_PLAY_PAUSE (code 3). Only 1 to 22 appear, so "0" and "23" or
            // higher give NONE.
            case "1": return PAGE_PREV;
            case "2": return PAGE_NEXT;
            case "3": return VIEW_OPTION;
            case "4": return OPTION;
            case "5": return ZOOM;
            case "6": return ROTATE_LEFT;
            case "7": return ROTATE_RIGHT;
            case "8": return TTS_PLAY_PAUSE;
            case "9": return FILE_DELETE;
            case "10": return APP_EXIT;
            case "11": return FILE_PREV;
            case "12": return FILE_NEXT;
            case "13": return AUTO_SCROLL;
            case "14": return SHUFFLE_ON_OFF;
            case "15": return TOC_LIST;
            case "16": return FOLDER_LIST;
            case "17": return BOOKMARK;
            case "18": return HISTORY;
            case "19": return VIEW_CLOSE;
            case "20": return SHUFFLE;
            case "21": return BOOKMARK_ADD;
            case "22": return TOUCH_REVERSE;
        }
        return NONE;
    }
}
