/*
 * Names the character kinds that CharSegment groups runs of text by, including several number
 * variants.
 */
package app.reader.options;

public enum CharKind
{
    CHAR,       // 문자
    SPEC,       // 특수문자
    NUM,        // 일반숫자
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_SPACE,
    NUM_COMMA,
    NUM_DOT,    // EX)1. 12. 234.
    NUM_MINUS,  // EX)1-1, 22-4444
    NUM_VS,
    NUM_SPLIT,
}
