/*
 * Script filter that TextNormalizer picks from the app's language code; NONE filters nothing.
 */
package app.text;

public enum LanguageMode {
    NONE,
    ENG,
    HANGUL,
    JAPAN,
    CHINESE,
    RUSSIA
}
