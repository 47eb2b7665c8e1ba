/*
 * Nine character class constants, SPLIT through DBCS, declared in this order.
 */
package app.text;

public enum CharClass {
    SPLIT,
    ALPHA,
    NUMBER,
    SPEC,
    ASCII,
    HANGUL,
    JAPAN,
    HANJA,
    DBCS
}
