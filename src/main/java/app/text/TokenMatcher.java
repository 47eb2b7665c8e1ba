/*
 * Rewrites text by scanning it left to right and, at each position, trying a list of rules built
 * from the enabled entries of a KeyValueTable. Each SegmentBuilder rule holds match segments,
 * which must all match back to back as either literal text or a run of one character class capped
 * at maxLength. It also holds output segments, which emit literal text or text captured by a match
 * segment. The first rule that matches writes its output and moves the cursor past what it
 * consumed, and where no rule matches one source character is copied unchanged. Segments keep the
 * text they last captured from one match to the next.
 */
package app.text;

import app.charset.TextDecoder;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a list of match/output rules to a TextBuilder buffer.
 * Supports matching by literal text or by character-class run length.
 */
public class TokenMatcher {
    /**
     * True only after loadRules has added at least one rule. While it is false, replaceAll and
     * replaceFrom return false without touching the text.
     */
    public boolean enabled;
    /**
     * Maximum length of any character-class run a match token can consume.
     */
    public final int maxLength;
    public final List rules;

    public TokenMatcher() {
        this.enabled = false;
        this.rules = new ArrayList();
        this.maxLength = 50;
    }

    private int countAlphaRun(TextBuilder text, int cursor) {
        return countAlphaRunUpTo(text, cursor, maxLength);
    }

    /**
     * Counts consecutive Latin characters from cursor, stopping at a newline, a non-Latin
     * character, the limit or the end of the text. The limit is first clipped to the characters
     * remaining. Example: in "abc1" from 0 the limit becomes 4, 'b' and 'c' raise the count to 3,
     * and '1' ends the loop, giving 3. A cursor out of range or a non-Latin first character gives
     * 0. The other count…RunUpTo methods follow the same scheme for their own character classes.
     */
    private int countAlphaRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isLatin(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                // count is raised only when an iteration completes, so a break leaves it equal to
                // the number of matching characters seen.
                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] == '\n' || !TextDecoder.isLatin(text.chars[i])) {
                        break;
                    }
                    ++i;
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countHangulRun(TextBuilder text, int cursor) {
        return countHangulRunUpTo(text, cursor, this.maxLength);
    }

    private int countHangulRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isHangul(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && TextDecoder.isHangul(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countHanjaRun(TextBuilder text, int cursor) {
        return countHanjaRunUpTo(text, cursor, this.maxLength);
    }

    private int countHanjaRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isCjkIdeograph(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && TextDecoder.isCjkIdeograph(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countJapaneseRun(TextBuilder text, int cursor) {
        return countJapaneseRunUpTo(text, cursor, this.maxLength);
    }

    private int countJapaneseRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isKana(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && TextDecoder.isKana(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countDigitRun(TextBuilder text, int cursor) {
        return countDigitRunUpTo(text, cursor, this.maxLength);
    }

    private int countDigitRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!ViewUtils.isDigit(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && ViewUtils.isDigit(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countSymbolRun(TextBuilder text, int cursor) {
        return countSymbolRunUpTo(text, cursor, this.maxLength);
    }

    private int countSymbolRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isPunctuation(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && TextDecoder.isPunctuation(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    private int countRussianRun(TextBuilder text, int cursor) {
        return countRussianRunUpTo(text, cursor, this.maxLength);
    }

    private int countRussianRunUpTo(TextBuilder text, int cursor, int limit) {
        if (cursor + limit >= text.size()) {
            limit = text.size() - cursor;
        }
        if (cursor >= 0 && cursor < text.size()) {
            if (!TextDecoder.isCyrillic(text.chars[cursor])) {
                return 0;
            } else {
                int count = 1;

                for (int i = cursor + 1; i < cursor + limit && i < text.size(); ++count) {
                    if (text.chars[i] != '\n' && TextDecoder.isCyrillic(text.chars[i])) {
                        ++i;
                    } else {
                        break;
                    }
                }

                return count;
            }
        } else {
            return 0;
        }
    }

    /**
     * Sets rule.offset to the matched length or 0. Literal tokens must match rule.text
     * exactly at cursor; class tokens capture the matched run into rule.text so output tokens can
     * reuse it.
     */
    public int matchToken(TextBuilder text, int cursor, Segment rule) {
        try {
            // The offset is reset first, so a failed or unmatched token always reports 0 and never
            // keeps a stale length.
            rule.offset = 0;
            if (rule.type == CharType.NONE) {
                if (rule.text.isEmpty()) {
                    return 0;
                } else {
                    // A literal consumes exactly rule.length characters, never a variable amount.
                    if (text.indexOfStringCount(cursor, rule.text, rule.length, true) == 0) {
                        rule.offset = rule.length;
                    }

                    return rule.offset;
                }
            } else {
                // A type not handled by any branch leaves offset at 0, so it never matches.
                if (rule.type == CharType.NUM) {
                    rule.offset = countDigitRun(text, cursor);
                } else if (rule.type == CharType.SPEC) {
                    rule.offset = countSymbolRun(text, cursor);
                } else if (rule.type == CharType.ALPHA) {
                    rule.offset = countAlphaRun(text, cursor);
                } else if (rule.type == CharType.HANGUL) {
                    rule.offset = countHangulRun(text, cursor);
                } else if (rule.type == CharType.HANJA) {
                    rule.offset = countHanjaRun(text, cursor);
                }

                if (rule.type == CharType.JAPAN) {
                    rule.offset = countJapaneseRun(text, cursor);
                }

                if (rule.type == CharType.RUSSIA) {
                    rule.offset = countRussianRun(text, cursor);
                }

                if (rule.offset > 0) {
                    // The captured run replaces rule.text, and applyRule later reads it back when
                    // it resolves output tokens of this type.
                    rule.text = text.substring(cursor, rule.offset);
                }

                return rule.offset;
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Rules are tried in list order and the first with a positive length wins, so earlier table
     * entries take precedence over later ones.
     */
    public int matchAnyRule(TextBuilder output, TextBuilder source, int cursor) {
        try {
            int i = 0;

            while (i < this.size()) {
                SegmentBuilder rule = this.getRule(i);
                int matchLen = this.applyRule(output, source, cursor, rule);
                if (matchLen <= 0) {
                    ++i;
                } else {
                    return matchLen;
                }
            }

            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * An out-of-range index yields null rather than an exception.
     */
    public SegmentBuilder getRule(int index) {
        try {
            return (SegmentBuilder) this.rules.get(index);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * ordinal counts from 0 among segments of the given type only. With segments [NUM, NONE, NUM],
     * ordinal 1 returns the third segment. If there are too few, the result is null and nothing is
     * emitted.
     */
    public Segment findNthTokenOfType(SegmentBuilder rule, CharType type, int ordinal) {
        int typeCount = 0;

        for (int i = 0; i < rule.segments.size(); ++i) {
            Segment matchToken = (Segment) rule.segments.get(i);
            if (matchToken.type == type) {
                if (typeCount == ordinal) {
                    return matchToken;
                }

                ++typeCount;
            }
        }

        return null;
    }

    /** Returns the next token of the given type, tracking the read position per type in counters. */
    public Segment findTokenByType(KeyValueStore counters, SegmentBuilder rule, CharType type) {
        // counters holds, per type name, the segment index where the next search begins. Storing i
        // + 1 lets successive unindexed output tokens take successive captures. With segments
        // [ALPHA, NUM, ALPHA], two ALPHA outputs resolve to segments 0 and then 2.
        int key = counters.getInt(type.name());

        for (int i = key; i < rule.segments.size(); ++i) {
            Segment matchToken = (Segment) rule.segments.get(i);
            if (matchToken.type == type) {
                counters.putInt(type.name(), i + 1);
                return matchToken;
            }
        }

        return null;
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Copies text into a scratch builder and rebuilds text from it, so text ends up holding only
     * the rewritten result.
     */
    public boolean replaceAll(TextBuilder text) {
        if (!this.enabled) {
            return false;
        } else {
            try {
                TextBuilder source = new TextBuilder();
                source.assignFrom(text);
                text.reset();
                return this.replaceFrom(text, source, 0);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Returns true if at least one rule matched anywhere, and false if none did, if the cursor is
     * outside source, or on an exception. Matched output and unmatched characters are both
     * appended to output, so output must not alias source.
     */
    public boolean replaceFrom(TextBuilder output, TextBuilder source, int cursor) {
        if (!this.enabled) {
            return false;
        } else if (cursor >= 0 && cursor < source.size()) {
            boolean count = false;

            try {
                while (cursor < source.size()) {
                    int matchLength = this.matchAnyRule(output, source, cursor);
                    if (matchLength > 0) {
                        cursor += matchLength;
                        count = true;
                    } else {
                        output.appendChar(source.chars[cursor]);
                        ++cursor;
                    }
                }

                return count;
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears any previous rules and disables matching before loading. A null table leaves the
     * matcher empty and disabled. Only enabled entries become rules, using the entry text as the
     * match pattern and the display text as the output pattern.
     */
    public void loadRules(KeyValueTable table) {
        this.enabled = false;
        this.rules.clear();
        if (table == null) {
            return;
        }

        try {
            for (int i = 0; i < table.size(); ++i) {
                DictEntry entry = table.getEntryAt(i);
                if (entry.enabled) {
                    this.rules.add(new SegmentBuilder(entry.text, entry.displayText));
                }
            }

            this.enabled = !this.rules.isEmpty();
        } catch (Exception ignored) {
        }

    }

    public int size() {
        return this.rules.size();
    }

    /**
     * Same defaults as the no-argument constructor, with rules loaded from table right away.
     */
    public TokenMatcher(KeyValueTable table) {
        this.enabled = false;
        this.rules = new ArrayList();
        this.maxLength = 50;
        this.loadRules(table);
    }

    /**
     * Returns the number of source characters consumed, or 0 if any match segment fails. Output is
     * written only after every match segment has succeeded, so a failed rule appends nothing.
     * counters is created fresh on each call, so unindexed output tokens restart from the first
     * capture of their type.
     */
    public int applyRule(TextBuilder output, TextBuilder source, int cursor, SegmentBuilder rule) {
        try {
            if (rule.segments.isEmpty()) {
                return 0;
            } else {
                rule.reset();
                KeyValueStore counters = new KeyValueStore();
                int totalConsumed = 0;

                for (int i = 0; i < rule.segments.size(); ++i) {
                    Segment matchToken = (Segment) rule.segments.get(i);
                    // Each segment is matched at the cursor left by the previous one, so the
                    // segments must match back to back with nothing between them.
                    int matchLength = this.matchToken(source, cursor, matchToken);
                    if (matchLength <= 0) {
                        return 0;
                    }

                    cursor += matchLength;
                    totalConsumed += matchLength;
                }

                if (totalConsumed > 0) {
                    for (int i = 0; i < rule.extraSegments.size(); ++i) {
                        Segment outToken = (Segment) rule.extraSegments.get(i);
                        if (outToken.type == CharType.NONE) {
                            output.appendString(outToken.text);
                        } else {
                            Segment resolved;
                            // A typed output token with empty text takes the next capture of its
                            // type. Otherwise its text is read as a 0-based ordinal, and a
                            // non-numeric text falls back to 0.
                            if (outToken.text.isEmpty()) {
                                resolved = this.findTokenByType(counters, rule, outToken.type);
                            } else {
                                int ordinal;
                                try {
                                    ordinal = Integer.parseInt(outToken.text);
                                } catch (Exception ignored) {
                                    ordinal = 0;
                                }

                                resolved = this.findNthTokenOfType(rule, outToken.type, ordinal);
                            }

                            // An output token whose capture cannot be found is skipped silently.
                            if (resolved != null) {
                                output.appendString(resolved.text);
                            }
                        }
                    }
                }

                return totalConsumed;
            }
        } catch (Exception ignored) {
            return 0;
        }
    }
}
