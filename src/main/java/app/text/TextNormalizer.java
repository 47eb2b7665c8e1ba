/*
 * Rewrites a TextBuilder in place into cleaned text. It copies the input and filters characters by
 * the script of the app's language setting. Each kept char goes into a run of CharSegments whose
 * CharKind records number context, such as digits and the separators after them. Optionally it
 * rewrites slashes between numbers, then joins the runs back into the caller's builder and tidies
 * commas and stray symbols. charKind carries the previous char's kind across the scan and decides
 * how ',', '.', '-', '/', ':' and spaces are treated; all exceptions inside normalize are
 * swallowed.
 */
package app.text;

import app.reader.options.CharKind;
import app.reader.options.CharSegment;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.charset.TextDecoder;

import app.prefs.TextBuilder;

import html.ControlCodes;

public class TextNormalizer {
    /**
     * Returns a new instance on each call; the class holds no fields, so any instance behaves the
     * same.
     */
    public static TextNormalizer create() {
        return new TextNormalizer();
    }

    /**
     * removePunctuation blanks chars that ViewUtils.isPunctuation accepts. removeIdeograph drops
     * chars that TextDecoder.isCjkIdeograph accepts, and numberSmartMode turns on the slash
     * rewrites. isUnicode goes to TextDecoder.charLengthAt. strictMode turns on control-code
     * skipping and is passed to replaceAllText.
     */
    public void normalize(TextBuilder textBuilder, boolean removePunctuation, boolean removeIdeograph, boolean numberSmartMode, boolean isUnicode, boolean strictMode) {
        try {
            List segments = new ArrayList<>();
            TextBuilder source = new TextBuilder();
            new TextBuilder();
            // Works on a copy that is trimmed by trimEnd and then given a newline, so the copy
            // always ends with a newline after any trailing number.
            source.assignFrom(textBuilder);
            source.trimEnd();
            source.appendChar('\n');
            // The caller's builder is emptied before the scan and refilled only at the end.
            // Because exceptions are swallowed, a failure partway leaves it empty or partly
            // rebuilt.
            textBuilder.reset();
            String language = MyApp.settings.getLanguageCode();
            LanguageMode languageMode = LanguageMode.NONE;
            CharKind charKind = CharKind.CHAR;
            int numberStart = -1;
            if (!language.isEmpty()) {
                int languageIndex;
                // Each case value is the String.hashCode of the code that case then checks with
                // equals. A hash match with a different string falls through the later equals
                // checks to -1, so only en, ko, ja, ru and zh select a mode.
                switch (language.hashCode()) {
                    case 3241:
                        if (language.equals("en")) {
                            languageIndex = 0;
                            break;
                        }
                    case 3383:
                        if (language.equals("ja")) {
                            languageIndex = 2;
                            break;
                        }
                    case 3428:
                        if (language.equals("ko")) {
                            languageIndex = 1;
                            break;
                        }
                    case 3651:
                        if (language.equals("ru")) {
                            languageIndex = 3;
                            break;
                        }
                    case 3886:
                        if (language.equals("zh")) {
                            languageIndex = 4;
                            break;
                        }
                    default:
                        languageIndex = -1;
                        break;
                }
                if (languageIndex == 0) {
                    languageMode = LanguageMode.ENG;
                } else if (languageIndex == 1) {
                    languageMode = LanguageMode.HANGUL;
                } else if (languageIndex == 2) {
                    languageMode = LanguageMode.JAPAN;
                } else if (languageIndex == 3) {
                    languageMode = LanguageMode.RUSSIA;
                } else if (languageIndex == 4) {
                    languageMode = LanguageMode.CHINESE;
                }
            }
            int index = 0;
            // Each step consumes one unit of charLength chars, but only the unit's first char is
            // tested and appended.
            while (index < source.size()) {
                if (strictMode && ControlCodes.codeAt(source, index) != ControlCodes.NONE) {
                    // skip over an embedded control code
                    index += 40;
                    continue;
                }
                try {
                    int charLength = TextDecoder.charLengthAt(source, index, isUnicode);
                    // A non-positive length is forced to 1 so the loop always advances.
                    if (charLength <= 0) {
                        charLength = 1;
                    }
                    // drop characters of scripts that do not belong to the selected language
                    boolean accepted = true;
                    // ENG rejects chars matching isHangul, isKana, isCyrillic or isCjkIdeograph;
                    // each other mode rejects the predicates of the other scripts. Only HANGUL and
                    // JAPAN also reject isLatin chars, while RUSSIA and CHINESE keep them
                    // alongside their own script.
                    if (languageMode == LanguageMode.ENG) {
                        accepted = !TextDecoder.isHangul(source.chars[index]) && !TextDecoder.isKana(source.chars[index])
                                && !TextDecoder.isCyrillic(source.chars[index]) && !TextDecoder.isCjkIdeograph(source.chars[index]);
                    } else if (languageMode == LanguageMode.HANGUL) {
                        accepted = !TextDecoder.isKana(source.chars[index]) && !TextDecoder.isCyrillic(source.chars[index])
                                && !TextDecoder.isCjkIdeograph(source.chars[index]) && !TextDecoder.isLatin(source.chars[index]);
                    } else if (languageMode == LanguageMode.JAPAN) {
                        accepted = !TextDecoder.isHangul(source.chars[index]) && !TextDecoder.isCyrillic(source.chars[index])
                                && !TextDecoder.isLatin(source.chars[index]);
                    } else if (languageMode == LanguageMode.RUSSIA) {
                        accepted = !TextDecoder.isHangul(source.chars[index]) && !TextDecoder.isKana(source.chars[index])
                                && !TextDecoder.isCjkIdeograph(source.chars[index]);
                    } else if (languageMode == LanguageMode.CHINESE) {
                        accepted = !TextDecoder.isHangul(source.chars[index]) && !TextDecoder.isKana(source.chars[index])
                                && !TextDecoder.isCyrillic(source.chars[index]);
                    }
                    // Applies after the language filter and in every mode, including JAPAN and
                    // CHINESE, which would otherwise keep these chars.
                    if (accepted && removeIdeograph && TextDecoder.isCjkIdeograph(source.chars[index])) {
                        accepted = false;
                    }
                    if (accepted) {
                        // Chars that ViewUtils.isLetter accepts with its second argument true are
                        // appended as plain CHAR, which ends any number context.
                        if (ViewUtils.isLetter(source.chars[index], true)) {
                            charKind = CharKind.CHAR;
                            CharSegment.appendChar(segments, charKind, source.chars[index]);
                        } else if (charLength == 1 && (ViewUtils.isLetter(source.chars[index], true) || source.chars[index] == '\n')) {
                            charKind = CharKind.CHAR;
                            CharSegment.appendChar(segments, charKind, source.chars[index]);
                        } else {
                            // Rewritten chars are also stored back into source. The '-' branch
                            // reads the previous char from source, so it sees these rewritten
                            // values.
                            char[] chars = source.chars;
                            char current = chars[index];
                            if (current == '\u00b7' || current == '\u2025' || current == '\u2026') {
                                // dots and ellipses become a pause
                                chars[index] = ',';
                                charKind = CharKind.CHAR;
                                CharSegment.appendChar(segments, charKind, ',');
                            } else if (current == '\t') {
                                chars[index] = ' ';
                                charKind = CharKind.CHAR;
                                CharSegment.appendChar(segments, charKind, ' ');
                            } else if (ViewUtils.isWhitespace(current)) {
                                source.chars[index] = ' ';
                                charKind = CharKind.CHAR;
                                CharSegment.appendChar(segments, charKind, ' ');
                            } else if (current == ' ') {
                                // After a number or a number-slash, a space handled here becomes
                                // NUM_SPACE. Further such spaces while already NUM_SPACE are
                                // dropped, so after "12" one space is kept and a following '/'
                                // still counts as NUM_SPLIT.
                                if (charKind == CharKind.NUM || charKind == CharKind.NUM_SPLIT) {
                                    charKind = CharKind.NUM_SPACE;
                                    CharSegment.appendChar(segments, charKind, current);
                                } else if (charKind != CharKind.NUM_SPACE) {
                                    charKind = CharKind.CHAR;
                                    CharSegment.appendChar(segments, charKind, current);
                                }
                            } else if (current == '-') {
                                // A '-' between a letter and a digit, as in "A-1", is kept as
                                // text. After a number or a number-slash it becomes NUM_MINUS, and
                                // anywhere else it becomes a space. A '-' at index 0 or at the end
                                // skips the first test.
                                int previous = index - 1;
                                int next;
                                if (previous >= 0 && (next = index + 1) < source.size() && ViewUtils.isLetter(source.chars[previous], false)
                                        && ViewUtils.isNumber(source.chars[next], false)) {
                                    charKind = CharKind.CHAR;
                                    CharSegment.appendChar(segments, charKind, source.chars[index]);
                                } else if (charKind != CharKind.NUM && charKind != CharKind.NUM_SPLIT) {
                                    source.chars[index] = ' ';
                                    charKind = CharKind.CHAR;
                                    CharSegment.appendChar(segments, charKind, ' ');
                                } else {
                                    charKind = CharKind.NUM_MINUS;
                                    CharSegment.appendChar(segments, charKind, source.chars[index]);
                                }
                            } else if (current == ',') {
                                // ',' and '.' directly after a digit become NUM_COMMA and NUM_DOT,
                                // so "1,000" and "3.5" stay marked as number parts; anywhere else
                                // they are plain CHAR.
                                if (charKind == CharKind.NUM) {
                                    charKind = CharKind.NUM_COMMA;
                                } else {
                                    charKind = CharKind.CHAR;
                                }
                                CharSegment.appendChar(segments, charKind, current);
                            } else if (current == '.') {
                                if (charKind == CharKind.NUM) {
                                    charKind = CharKind.NUM_DOT;
                                } else {
                                    charKind = CharKind.CHAR;
                                }
                                CharSegment.appendChar(segments, charKind, current);
                            } else if (current == '/') {
                                // '/' and ':' count as number separators (NUM_SPLIT, NUM_VS) after
                                // a digit or a number-space. Otherwise they become a space, so
                                // "a/b" turns into "a b".
                                if (charKind != CharKind.NUM && charKind != CharKind.NUM_SPACE) {
                                    chars[index] = ' ';
                                    charKind = CharKind.CHAR;
                                    CharSegment.appendChar(segments, charKind, ' ');
                                } else {
                                    charKind = CharKind.NUM_SPLIT;
                                    CharSegment.appendChar(segments, charKind, current);
                                }
                            } else if (current == ':') {
                                if (charKind != CharKind.NUM && charKind != CharKind.NUM_SPACE) {
                                    chars[index] = ' ';
                                    charKind = CharKind.CHAR;
                                    CharSegment.appendChar(segments, charKind, ' ');
                                } else {
                                    charKind = CharKind.NUM_VS;
                                    CharSegment.appendChar(segments, charKind, current);
                                }
                            } else if (ViewUtils.isNumber(current, true)) {
                                charKind = CharKind.NUM;
                                CharSegment.appendChar(segments, charKind, source.chars[index]);
                            } else if (ViewUtils.isPunctuation(source.chars[index])) {
                                // With removePunctuation the char is blanked in source first, so
                                // the space is appended rather than the mark.
                                if (removePunctuation) {
                                    source.chars[index] = ' ';
                                }
                                charKind = CharKind.CHAR;
                                CharSegment.appendChar(segments, charKind, source.chars[index]);
                            } else {
                                charKind = CharKind.CHAR;
                                CharSegment.appendChar(segments, charKind, source.chars[index]);
                            }
                        }
                    }
                    index += charLength;
                } catch (Throwable th) {
                    throw th;
                }
            }
            if (numberSmartMode) {
                // numbers joined by more than one slash (e.g. dates) keep plain slashes
                boolean inNumber = false;
                int splitCount = 0;
                for (int i = 0; i < segments.size(); i++) {
                    CharKind kind = ((CharSegment) segments.get(i)).charType;
                    if (kind == CharKind.NUM) {
                        if (inNumber) {
                            continue;
                        }
                        numberStart = i;
                        inNumber = true;
                    } else {
                        if (kind == CharKind.NUM_SPLIT) {
                            splitCount++;
                            continue;
                        }
                        // numberStart >= 0 means a stretch has begun. The conversion covers every
                        // segment from numberStart up to the one that ended the stretch.
                        if (inNumber && splitCount > 1 && numberStart >= 0) {
                            for (int j = numberStart; j < i; j++) {
                                CharSegment charSegment = (CharSegment) segments.get(j);
                                if (charSegment.charType == CharKind.NUM_SPLIT) {
                                    charSegment.charType = CharKind.CHAR;
                                    charSegment.builder.setText("/");
                                }
                            }
                        }
                        inNumber = false;
                    }
                    splitCount = 0;
                }
                // a single number/number is read as a fraction, denominator first
                for (int i = 0; i < segments.size(); i++) {
                    CharSegment middle = (CharSegment) segments.get(i);
                    // Only a NUM_SPLIT with a NUM segment on each side, and not at either end of
                    // the list, qualifies. The two number texts are swapped and the slash becomes
                    // a fixed string, so "3/4" comes out as "4", that string, then "3". Splits
                    // that the first pass turned into CHAR no longer match.
                    if (middle.charType != CharKind.SPEC && middle.charType == CharKind.NUM_SPLIT && i > 0 && i < segments.size() - 1) {
                        CharSegment before = (CharSegment) segments.get(i - 1);
                        CharSegment after = (CharSegment) segments.get(i + 1);
                        if (before.charType == CharKind.NUM && after.charType == CharKind.NUM) {
                            String beforeText = before.builder.asString();
                            String afterText = after.builder.asString();
                            before.builder.setText(afterText);
                            middle.builder.setText("\ubd84\uc758 ");
                            after.builder.setText(beforeText);
                        }
                    }
                }
            }
            // Joins the runs back into the caller's builder in order, using each builder's chars
            // up to its size.
            for (CharSegment charSegment : (List<CharSegment>) segments) {
                TextBuilder builder = charSegment.builder;
                textBuilder.appendChars(builder.chars, builder.size());
            }
            textBuilder.normalize();
            // After TextBuilder.normalize, a result that is a single symbol or mark is dropped
            // entirely.
            if (textBuilder.size() == 1 && (ViewUtils.isSymbol(textBuilder.chars[0]) || ViewUtils.isMark(textBuilder.chars[0], false))) {
                textBuilder.reset();
            }
            textBuilder.replaceAllText(0, "  ", "  ", false, strictMode);
            // Collapses doubled commas, which the ',' rewrites of dots and ellipses can make next
            // to real commas.
            textBuilder.replaceAllText(0, ",,", ",", false, strictMode);
            textBuilder.replaceAllText(0, "\uc9112\ubcd1", "\uc911\uc774\ubcd1", false, strictMode);
            // A leading comma, such as one made from an opening ellipsis, is removed.
            if (textBuilder.size() > 0 && textBuilder.chars[0] == ',') {
                textBuilder.deleteRange(0, 1);
            }
        } catch (Exception unused) {
        }
    }
}
