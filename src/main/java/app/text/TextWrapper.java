/*
 * Rewraps text held in a TextBuilder by deciding, at each line break, whether to keep it, drop it
 * or turn it into a space. reflowWithMode copies the buffer aside and rebuilds it character by
 * character, tracking the current output line. It consults joinLineBreak only when that line is
 * longer than the cutoff, and averageLineLength can supply a cutoff estimated from the text
 * itself. With allowSpecial set, 40-character control-code blocks recognized by ControlCodes are
 * copied through whole. isLineBreakable and isPunctuation supply the character tests, and
 * needsSpaceAfter adds a space after punctuation that runs straight into text.
 */
package app.text;

import app.charset.TextDecoder;
import app.prefs.TextBuilder;
import app.reader.options.SpacingMode;
import app.remote.ViewUtils;
import html.ControlCodes;

public abstract class TextWrapper {
    /**
     * When allowSpecial is false, returns NONE without looking at the text, so callers can pass
     * the flag through rather than branching on it themselves.
     */
    public static ControlCodes specialAt(TextBuilder source, int offset, boolean allowSpecial) {
        return allowSpecial ? ControlCodes.codeAt(source, offset) : ControlCodes.NONE;
    }

    public static boolean isInlineSpecial(TextBuilder source, int offset, boolean allowSpecial) {
        return allowSpecial ? ControlCodes.hasStartMarker(source.chars, offset, source.size()) : false;
    }

    /**
     * Decides how the line break at nlPos is handled: -1 keeps it, 0 drops it,
     * 1 replaces it with a space.
     */
    public static int joinLineBreak(TextBuilder currentLine, TextBuilder source, int nlPos, SpacingMode joinStyle, boolean allowSpecial) {
        // Requires at least one character before the newline and one after it. Otherwise the break
        // is kept.
        if (nlPos >= 1 && nlPos + 1 <= source.size() - 1) {
            try {
                if (source.chars[nlPos] != '\n') {
                    return -1;
                }
                int lastChar = currentLine.size() - 1;
                if (lastChar < 0) {
                    return -1;
                }
                // If the current line holds nothing but spaces, no end character is found and the
                // break is kept.
                int i = currentLine.lastNonSpace(0, lastChar, true, false);
                if (i < 0) {
                    return -1;
                }
                char endChar = currentLine.chars[i];
                if (endChar == '\n') {
                    return -1;
                }
                // A line that ends in a character isLineBreakable accepts, such as a period or
                // closing punctuation, keeps its break.
                if (isLineBreakable(endChar, true)) {
                    return -1;
                }
                // This check runs before the next line is examined, so in ADD_SPACE mode a line
                // ending in one of the six listed characters returns 1 even when a blank line
                // follows.
                if (joinStyle == SpacingMode.ADD_SPACE) {
                    char charAtPos = currentLine.chars[i];
                    if (charAtPos == '\uc740' || charAtPos == '\ub294' || charAtPos == '\uc774' || charAtPos == '\uac00' || charAtPos == '\uc744' || charAtPos == '\ub97c') {
                        return 1;
                    }
                }
                // The first non-space character after the newline must exist and must not be the
                // buffer's last character, or the break is kept.
                int nextChar = source.firstNonSpace(nlPos + 1, source.size() - 1, true, false);
                if (nextChar < 0 || nextChar >= source.size() - 1) {
                    return -1;
                }
                // A newline here means a blank line follows, which marks a paragraph boundary, so
                // the break is kept.
                if (source.chars[nextChar] == '\n') {
                    return -1;
                }
                // A following image or line control code keeps the break, so these blocks stay at
                // the start of their own line.
                if (allowSpecial && (ControlCodes.codeAt(source, nextChar) == ControlCodes.IMG || ControlCodes.codeAt(source, nextChar) == ControlCodes.LINE)) {
                    return -1;
                }
                if (isLineBreakable(source.chars[nextChar], true)) {
                    return -1;
                }
                // Returning 0 joins the lines with no added space.
                return 0;
            } catch (Exception ignored) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Estimates a line cutoff from the average length of up to 31 non-trivial lines;
     * never returns less than baseWidth.
     */
    public static int averageLineLength(TextBuilder source, int baseWidth, boolean allowSpecial) {
        // Lines of 2 characters or fewer are ignored, and scanning stops once 31 lines have been
        // counted. At least 6 counted lines are needed. Example: 10 lines totalling 600 characters
        // give 600/10 = 60, and 60 × 0.7 = 42, so with baseWidth 30 the result is 42. A final line
        // with no trailing newline is never counted.
        try {
            int size = source.size();
            int currentLen = 0;
            int totalLen = 0;
            int lineCount = 0;
            int startPos = 0;

            while (startPos < size) {
                if (allowSpecial && isInlineSpecial(source, startPos, allowSpecial)) {
                    // Control-code blocks are skipped whole and add nothing to the current line
                    // length.
                    startPos += 40;
                } else {
                    char char_ = source.chars[startPos];
                    // With "\r\n" the '\r' ends the line, and the '\n' then meets a zero length
                    // and counts nothing extra.
                    if (char_ == '\n' || char_ == '\r') {
                        ++startPos;
                        if (currentLen > 2) {
                            totalLen += currentLen;
                            ++lineCount;
                        }

                        currentLen = 0;
                        if (lineCount > 30) {
                            break;
                        }
                    } else {
                        ++currentLen;
                        ++startPos;
                    }
                }
            }

            if (lineCount > 5) {
                // The division is integer division before the 0.7 factor, and the product is
                // truncated.
                currentLen = (int) ((float) (totalLen / lineCount) * 0.7F);
                return currentLen > baseWidth ? currentLen : baseWidth;
            } else {
                return baseWidth;
            }
        } catch (Exception ignored) {
            return baseWidth;
        }
    }

    public static boolean reflow(TextBuilder buffer, int lineCutoff) {
        return reflowWithMode(buffer, SpacingMode.NORMAL, false, lineCutoff);
    }

    /**
     * Returns false for a null or empty buffer or on any exception. Because buffer is reset right
     * after the copy, an exception mid-loop leaves it only partly rebuilt.
     */
    public static boolean reflowWithMode(TextBuilder buffer, SpacingMode isKorean, boolean allowSpecial, int lineCutoff) {
        if (buffer != null && !buffer.isEmpty()) {
            try {
                // Cutoffs below 10 are raised to 10, so short lines are never joined.
                if (lineCutoff < 10) {
                    lineCutoff = 10;
                }

                TextBuilder currentLine = new TextBuilder();
                TextBuilder source = new TextBuilder();
                source.assignFrom(buffer);
                buffer.reset();
                int size = source.size();
                int i = 0;
                char lastAppended = 0;

                int streamCode;
                while (i < size) {
                    char currentChar = source.chars[i];
                    if (source.chars[i] == '\n') {
                        // The measured length excludes trailing spaces and leading indentation.
                        // Example: "  abcdefghijkl" trimmed from index 2 measures 12, which
                        // exceeds a cutoff of 10, so joinLineBreak is asked.
                        streamCode = currentLine.size();
                        if (streamCode > 0) {
                            currentLine.trimEndAll();
                            int firstNonSpace = currentLine.firstNonSpace(0, currentLine.size() - 1, false, false);
                            if (firstNonSpace >= 0 && currentLine.size() > 0) {
                                streamCode = currentLine.size() - firstNonSpace;
                            }
                        }

                        // Lines no longer than the cutoff, including empty ones, keep their
                        // newline unchanged.
                        if (streamCode <= lineCutoff) {
                            currentLine.reset();
                            buffer.appendChar('\n');
                            lastAppended = '\n';
                            ++i;
                        } else {
                            streamCode = joinLineBreak(currentLine, source, i, isKorean, allowSpecial);
                            if (streamCode < 0) {
                                buffer.appendChar('\n');
                                lastAppended = '\n';
                            } else if (streamCode == 1) {
                                buffer.appendChar(' ');
                                lastAppended = ' ';
                            }

                            currentLine.reset();
                            ++i;
                        }
                    } else {
                        ControlCodes specialCode = ControlCodes.NONE;
                        if (allowSpecial) {
                            specialCode = specialAt(source, i, allowSpecial);
                        }

                        if (specialCode != ControlCodes.NONE) {
                            if (specialCode == ControlCodes.IMG) {
                                // An image block always starts on a fresh output line, and the
                                // current line restarts with it.
                                if (buffer.size() > 0 && buffer.chars[buffer.size() - 1] != '\n') {
                                    buffer.appendChar('\n');
                                    lastAppended = '\n';
                                }
                                currentLine.reset();
                            }

                            // control codes occupy a fixed 40-char block
                            buffer.appendRange(source.chars, i, 40);
                            i += 40;
                            if (specialCode == ControlCodes.IMG) {
                                // Control blocks count as one '.' in the current line, so they add
                                // to its measured length and can end it as a breakable character.
                                currentLine.appendChar('.');
                            } else if (specialCode == ControlCodes.LINE) {
                                currentLine.appendChar('.');
                                if (i < size - 1 && source.chars[i] == '\u00b7') {
                                    currentChar = source.chars[i];
                                    buffer.appendChar(currentChar);
                                    currentLine.appendChar('.');
                                    ++i;
                                    lastAppended = currentChar;
                                }
                            }
                        } else {
                            // A space directly after an appended space is dropped, collapsing runs
                            // of spaces into one.
                            if (lastAppended != ' ' || source.chars[i] != ' ') {
                                currentChar = source.chars[i];
                                lastAppended = currentChar;
                                buffer.appendChar(currentChar);
                                currentLine.appendChar(currentChar);
                                if (needsSpaceAfter(source, i)) {
                                    buffer.appendChar(' ');
                                    currentLine.appendChar(' ');
                                    lastAppended = ' ';
                                }
                            }

                            ++i;
                        }
                    }
                }

                return true;
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only for a character from isPunctuation's set that is followed directly by text.
     * Example: in "a.b" the '.' is followed by 'b', which is neither punctuation nor space, so
     * true and reflow writes "a. b". A quote is exempt before a character of code 128 or above, a
     * word character or a space character. A punctuation mark at the last position gives true.
     */
    public static boolean needsSpaceAfter(TextBuilder source, int pos) {
        if (pos >= 0 && pos < source.size()) {
            try {
                char char_ = source.chars[pos];
                if (!isPunctuation(char_, false)) {
                    return false;
                } else if (pos >= source.size() - 1) {
                    return true;
                } else {
                    char nextChar = source.chars[pos + 1];
                    if (nextChar == '\n') {
                        return false;
                    } else if (isPunctuation(nextChar, true)) {
                        return false;
                    } else if ("'\"".indexOf(char_) >= 0) {
                        if (nextChar >= 128) {
                            return false;
                        } else if (ViewUtils.isWordChar(nextChar, false)) {
                            return false;
                        } else {
                            return !ViewUtils.isSpaceChar(nextChar, false);
                        }
                    } else {
                        return true;
                    }
                }
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * With includeSpace set, ' ' also counts, which lets needsSpaceAfter treat a following space
     * as already separated.
     */
    public static boolean isPunctuation(char char_, boolean includeSpace) {
        return ".,!?~'\"".indexOf(char_) >= 0 ? true : (!includeSpace ? false : char_ == ' ');
    }

    /**
     * Characters in the fixed range 8211–9837 are always breakable. With noControl set, ASCII word
     * characters and Hangul, kana, CJK ideograph and Indic letters are never breakable. Any other
     * character is breakable only if it is one of those in the final list.
     */
    public static boolean isLineBreakable(char char_, boolean noControl) {
        if (char_ >= 8211 && char_ <= 9837) {
            return true;
        } else {
            if (noControl) {
                if (char_ < 128 && ViewUtils.isAsciiWord(char_)) {
                    return false;
                }

                if (TextDecoder.isHangul(char_)) {
                    return false;
                }

                if (TextDecoder.isKana(char_)) {
                    return false;
                }

                if (TextDecoder.isCjkIdeograph(char_)) {
                    return false;
                }

                if (TextDecoder.isIndicChar(char_)) {
                    return false;
                }
            }

            return !(char_ != '\n' && char_ != '.' && char_ != 12290 && char_ != '?' && char_ != '!' && char_ != '/' && char_ != '>' && char_ != '<' && char_ != '~' && char_ != '(' && char_ != ')' && char_ != 65311 && char_ != 65281 && char_ != 8220 && char_ != 8221 && char_ != 8243 && char_ != 8216 && char_ != 8217 && char_ != 8229 && char_ != 8230 && char_ != 12672 && char_ != '\'' && char_ != '"' && char_ != 12304 && char_ != 12305 && char_ != 12300 && char_ != 12301 && char_ != 12302 && char_ != 12303 && char_ != 12308 && char_ != 12309 && char_ != 12296 && char_ != 12297 && char_ != 12298 && char_ != 12299);
        }
    }
}
