package app.reader.options;

/**
 * NONE is last, not first, so its ordinal is 6.
 */
public enum ViewMode
{
    AUTO,       // 자동
    TEXT,       // 문자보기 모드
    IMAGE,      // 그림보기 모드
    MAIN,       // 메인 모드
    SYNC,       // 동기화 모드
    DIALOG,     // 대화상자 모드
    NONE,
}
