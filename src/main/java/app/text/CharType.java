/*
 * Segment kinds; NONE marks plain text, and the rest come from tag letters.
 */
package app.text;

public enum CharType {
    NONE,
    NUM,
    SPEC,
    ALPHA,
    HANGUL,
    JAPAN,
    HANJA,
    RUSSIA
}
