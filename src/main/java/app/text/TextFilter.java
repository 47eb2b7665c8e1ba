/*
 * Removes text that matches rule patterns. filterText loads a RuleSet, lets stripMatches cut
 * inline-rule matches out of the text, then drops every line in which any rule matches, compacting
 * the kept chars in place. Rules are parsed into PatternRule objects whose tokens are literals or
 * single-char markers for char classes. matchRuleAt walks those tokens in order through the run
 * matchers and matchLiteral. Control-code blocks are found through ControlCodes only while enabled
 * is true, and are stepped over as 40-char units.
 */
package app.text;

import android.content.Context;

import app.charset.TextDecoder;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;
import app.viewer.AppController;
import com.alvario.easyview.MyApp;
import html.ControlCodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ALL")
public class TextFilter {
    // Placeholder tokens that stand for [A], [N], [S], [K], [J], [Z] and [R] in a split pattern
    private static final String markerA = String.valueOf((char) 0x01);
    private static final String markerN = String.valueOf((char) 0x02);
    private static final String markerS = String.valueOf((char) 0x03);
    private static final String markerK = String.valueOf((char) 0x04);
    private static final String markerJ = String.valueOf((char) 0x05);
    private static final String markerZ = String.valueOf((char) 0x06);
    private static final String markerR = String.valueOf((char) 0x07);

    /**
     * Preset passed to RuleSet.load by filterText.
     */
    public final ArrangePreset config;
    /**
     * Switches control-code detection on or off in styleAt and isSkipRegion.
     */
    public boolean enabled;

    static String getMarkerA() {
        return markerA;
    }

    static String getMarkerK() {
        return markerK;
    }

    static String getMarkerZ() {
        return markerZ;
    }

    static String getMarkerJ() {
        return markerJ;
    }

    static String getMarkerN() {
        return markerN;
    }

    static String getMarkerR() {
        return markerR;
    }

    static String getMarkerS() {
        return markerS;
    }

    /**
     * Ordered list of PatternRule built from a key-value table. The two flags record whether any
     * rule has tokens or is inline, and they let callers skip whole passes.
     */
    public static class RuleSet {
        protected final List rules = new ArrayList();
        public boolean hasTokenRules = false;
        public boolean hasInlineRules = false;

        public void reset() {
            hasTokenRules = false;
            hasInlineRules = false;
            rules.clear();
        }

        public List getRules() {
            return rules;
        }

        /**
         * Always reads the table easyview.text_galmuri, whatever preset is passed.
         */
        public boolean load(Context context, ArrangePreset t) {
            AppController app = MyApp.controller;
            return loadEasyview(context, t, ".text_galmuri");
        }

        /**
         * Any exception while building or parsing the table leaves the set empty and returns
         * false.
         */
        public boolean loadFrom(Context context, ArrangePreset t, String s) {
            try {
                reset();
                KeyValueTable table = MyApp.controller.createItem(context, s);
                MyApp.controller.loadDictionaryEntries(context, s, t, table);
                return parseRules(table);
            } catch (Exception e) {
                reset();
                return false;
            }
        }

        public boolean loadEasyview(Context context, ArrangePreset t, String s) {
            AppController app = MyApp.controller;
            return loadFrom(context, t, "easyview" + s);
        }

        /**
         * Only entries whose enabled flag is set become rules, and that flag also overwrites the
         * hasTokens value that parseRule computed. Returns true when at least one rule was kept.
         */
        public boolean parseRules(KeyValueTable table) {
            try {
                reset();

                for (int i = 0; i < table.size(); i++) {
                    boolean enabled = table.getEntryAt(i).enabled;
                    PatternRule rule = new PatternRule(table.getValueAt(i));
                    rule.hasTokens = enabled;
                    if (enabled) {
                        // Char 127 in a stored pattern is turned into a space before splitting.
                        rule.pattern = rule.pattern.replace((char) 127, ' ');
                        rule.inline = table.getEntryAt(i).flag;
                        rule.tokens.clear();

                        if (rule.hasTokens) {
                            // Each bracket code is surrounded by newlines so that split yields it
                            // as a token of its own. E.g. "Ch[N]." becomes the tokens "Ch", marker
                            // N and "."; empty pieces left between adjacent codes are dropped.
                            String expanded = rule.pattern.replace("[A]", "\n" + TextFilter.getMarkerA() + "\n");
                            expanded = expanded.replace("[N]", "\n" + TextFilter.getMarkerN() + "\n");
                            expanded = expanded.replace("[S]", "\n" + TextFilter.getMarkerS() + "\n");
                            expanded = expanded.replace("[K]", "\n" + TextFilter.getMarkerK() + "\n");
                            expanded = expanded.replace("[J]", "\n" + TextFilter.getMarkerJ() + "\n");
                            expanded = expanded.replace("[Z]", "\n" + TextFilter.getMarkerZ() + "\n");
                            expanded = expanded.replace("[R]", "\n" + TextFilter.getMarkerR() + "\n");
                            String[] tokens = expanded.split("\\n");

                            for (String token : tokens) {
                                if (!token.isEmpty()) {
                                    rule.tokens.add(token);
                                }
                            }
                        }

                        rules.add(rule);
                        if (rule.hasTokens) {
                            hasTokenRules = true;
                        }
                        if (rule.inline) {
                            hasInlineRules = true;
                        }
                    }
                }

                return !rules.isEmpty();
            } catch (Exception e) {
                reset();
                return false;
            }
        }

        /**
         * Writes each rule's pattern and two flags, with TextBuilder.appendInt calls between the
         * fields; an empty set gives an empty string.
         */
        @Override
        public String toString() {
            if (rules.isEmpty()) {
                return "";
            }

            TextBuilder text = new TextBuilder();
            for (PatternRule rule : (List<PatternRule>) rules) {
                text.appendString(rule.pattern)
                        .appendInt(4)
                        .appendBoolean(rule.hasTokens)
                        .appendInt(4)
                        .appendBoolean(rule.inline)
                        .appendInt(3);
            }

            return text.toString();
        }
    }

    /**
     * One rule pattern. parseRule sets the class flags from its bracket codes and records its
     * length, which encodeRuleSpan and matchesTitle compare against.
     */
    public static class PatternRule {
        public String pattern;
        public final List tokens = new ArrayList();
        public boolean hasTokens = false;
        public boolean matchNumbers = false;
        public boolean matchSymbols = false;
        public boolean matchAlnum = false;
        public boolean flagK = false;
        public boolean flagJ = false;
        public boolean flagZ = false;
        public boolean flagR = false;
        public boolean inline = false;
        public String prefix = "";
        public int sourceLength = 0;

        public PatternRule(String pattern) {
            this.pattern = pattern;
            parseRule(pattern);
        }

        /**
         * Scans for three-char groups of the form [X]. A known letter sets its flag and hasTokens;
         * a group with an unknown letter is still skipped as a whole. For "[N]-[S]", matchNumbers
         * and matchSymbols are set and sourceLength is 7.
         */
        public void parseRule(String s) {
            TextBuilder text = new TextBuilder(s);
            sourceLength = text.size();

            int i = 0;
            while (i < text.size()) {
                if (text.chars[i] == '[' && i + 2 < text.size() && text.chars[i + 2] == ']') {
                    char c = text.chars[i + 1];
                    if (c == 'N') {
                        matchNumbers = true;
                        hasTokens = true;
                    } else if (c == 'S') {
                        matchSymbols = true;
                        hasTokens = true;
                    } else if (c == 'A') {
                        matchAlnum = true;
                        hasTokens = true;
                    } else if (c == 'K') {
                        flagK = true;
                        hasTokens = true;
                    } else if (c == 'J') {
                        flagJ = true;
                        hasTokens = true;
                    } else if (c == 'Z') {
                        flagZ = true;
                        hasTokens = true;
                    } else if (c == 'R') {
                        flagR = true;
                        hasTokens = true;
                    }
                    i += 3;
                } else {
                    i++;
                }
            }
        }
    }

    public TextFilter(ArrangePreset config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }

    /**
     * The seven run matchers share one shape. The char at start must be in the class. The run then
     * extends until a char is outside the class, a newline, the length cap or the end of text. The
     * result is the end index, or -1 if start is outside the class or a control block lies inside
     * the run. matchRuleAt's dispatch is what ties each marker to a class.
     */
    private int matchLatinRun(TextBuilder text, int start, int maxLength) {
        // Clamp so that start + maxLength never passes the end of the text.
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        // Serves marker A; a start outside the text gives -1.
        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isLatin(text.chars[start])) {
                return -1;
            }
            // count moves in step with pos, so the value returned at the end of the loop is an end
            // index, not a length. For "ab1" from 0, a and b are Latin and '1' is not, so 2 is
            // returned.
            int pos = start + 1;
            int count = pos;

            // A newline ends the run without becoming part of it.
            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isLatin(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker K.
     */
    private int matchHangulRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isHangul(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isHangul(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker Z.
     */
    private int matchCjkRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isCjkIdeograph(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isCjkIdeograph(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker J.
     */
    private int matchKanaRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isKana(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isKana(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker N; unlike the other run matchers, its class test comes from
     * ViewUtils.isNumberChar.
     */
    private int matchNumberRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!ViewUtils.isNumberChar(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!ViewUtils.isNumberChar(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker R.
     */
    private int matchCyrillicRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isCyrillic(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isCyrillic(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Serves marker S.
     */
    private int matchPunctuationRun(TextBuilder text, int start, int maxLength) {
        if (start + maxLength >= text.size()) {
            maxLength = text.size() - start;
        }

        if (start >= 0 && start < text.size()) {
            if (!TextDecoder.isPunctuation(text.chars[start])) {
                return -1;
            }
            int pos = start + 1;
            int count = pos;

            while (pos < start + maxLength && pos < text.size() && text.chars[pos] != '\n') {
                if (isSkipRegion(text, pos)) {
                    return -1;
                }
                if (!TextDecoder.isPunctuation(text.chars[pos])) {
                    return pos;
                }
                pos++;
                count++;
            }

            return count;
        }
        return -1;
    }

    /**
     * Compares s char by char at start after passing both sides through ViewUtils.foldCase, and
     * returns the index just past it. An empty s is a zero-width match at start, and a literal
     * longer than maxLength fails at once.
     */
    private int matchLiteral(TextBuilder text, int start, int maxLength, String s) {
        if (start < 0) {
            return -1;
        }
        if (s.isEmpty()) {
            return start;
        }
        if (isSkipRegion(text, start)) {
            return -1;
        }

        char[] chars = s.toCharArray();
        int length = chars.length;
        if (length > maxLength) {
            return -1;
        }

        for (int i = 0; i < length; i++) {
            int index = i + start;
            if (index >= text.size()) {
                break;
            }
            if (isSkipRegion(text, start)) {
                return -1;
            }
            if (ViewUtils.foldCase(text.chars[index], true) != ViewUtils.foldCase(chars[i], true)) {
                return -1;
            }
        }

        return start + chars.length;
    }

    /**
     * With enabled false, no position is ever seen as a control code, so blocks are scanned as
     * ordinary chars.
     */
    protected ControlCodes styleAt(TextBuilder text, int pos) {
        return enabled ? ControlCodes.codeAt(text, pos) : ControlCodes.NONE;
    }

    protected boolean isSkipRegion(TextBuilder text, int pos) {
        return enabled ? ControlCodes.hasStartMarker(text.chars, pos, text.size()) : false;
    }

    /**
     * Matches every token in order, each one starting where the previous one ended. matches only
     * counts successes, and the end index is returned only when that count equals the number of
     * tokens. Rule "Ch[N]." on "Ch12.": Ch ends at 2, the number run 12 ends at 4 and "." ends at
     * 5, so three of three match and 5 is returned. A rule without tokens is a single literal
     * match of its whole pattern. Exceptions give -1.
     */
    public int matchRuleAt(Context context, TextBuilder text, int start, int maxLength, PatternRule rule, List matches) {
        try {
            matches.clear();

            if (rule.hasTokens) {
                Iterator iterator = rule.tokens.iterator();
                int bestEnd = -1;

                while (iterator.hasNext()) {
                    String token = (String) iterator.next();
                    int end;
                    if (token.equals(markerA)) {
                        end = matchLatinRun(text, start, maxLength);
                    } else if (token.equals(markerN)) {
                        end = matchNumberRun(text, start, maxLength);
                    } else if (token.equals(markerS)) {
                        end = matchPunctuationRun(text, start, maxLength);
                    } else if (token.equals(markerK)) {
                        end = matchHangulRun(text, start, maxLength);
                    } else if (token.equals(markerJ)) {
                        end = matchKanaRun(text, start, maxLength);
                    } else if (token.equals(markerZ)) {
                        end = matchCjkRun(text, start, maxLength);
                    } else if (token.equals(markerR)) {
                        end = matchCyrillicRun(text, start, maxLength);
                    } else {
                        end = matchLiteral(text, start, maxLength, token);
                    }

                    // A failed token leaves start where it was, so later tokens are tried at the
                    // same spot, but the count check below still rejects the rule.
                    if (end >= 0) {
                        matches.add(0);
                        start = end;
                        if (bestEnd < end) {
                            bestEnd = start;
                        }
                    }
                }

                if (matches.size() == rule.tokens.size()) {
                    return bestEnd;
                }
            } else {
                int r = matchLiteral(text, start, maxLength, rule.pattern);
                if (r >= 0) {
                    return r;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Rewrites up to maxLength chars of in into out, replacing each run of chars from the rule's
     * enabled classes with a bracket code, so the result can be compared with pattern text. Only
     * the first char of a run chooses the letter. With numbers enabled, "ab12x" becomes "ab[N]x".
     * Control blocks are skipped 40 chars at a time and produce no output.
     */
    protected boolean encodeRuleSpan(PatternRule rule, TextBuilder out, TextBuilder in, int start, int maxLength) {
        boolean result = false;
        if (rule != null && rule.hasTokens) {
            out.reset();
            int pos = start;
            int inside = 0;
            while (pos < start + maxLength && pos < in.size()) {
                if (isSkipRegion(in, pos)) {
                    pos += 40;
                } else {
                    if (rule.matchNumbers && ViewUtils.isNumberChar(in.chars[pos])) {
                        if (inside == 0) out.appendChar('[').appendChar('N');
                    } else if (rule.matchSymbols && TextDecoder.isPunctuation(in.chars[pos])) {
                        if (inside == 0) out.appendChar('[').appendChar('S');
                    } else if (rule.matchAlnum && ViewUtils.isAlphaChar(in.chars[pos])) {
                        if (inside == 0) out.appendChar('[').appendChar('A');
                    } else {
                        if (inside != 0) {
                            out.appendChar(']');
                            inside = 0;
                        }
                        out.appendChar(in.chars[pos]);
                        pos++;
                        continue;
                    }
                    pos++;
                    inside = 1;
                }
            }
            if (inside != 0) out.appendChar(']');
            // Success means out is at least as long as sourceLength, the raw pattern length.
            if (out.size() >= rule.sourceLength) result = true;
        }
        return result;
    }

    /**
     * Returns false for null or empty text, when no rules load, or on an exception. On success the
     * text keeps only the lines in which no rule matched.
     */
    public boolean filterText(Context context, TextBuilder text) {
        if (text != null && !text.isEmpty()) {
            try {
                RuleSet ruleSet = new RuleSet();
                if (!ruleSet.load(context, config)) return false;
                stripMatches(context, text, ruleSet);
                int size = text.size();
                List arrayList = new ArrayList();
                int pos = 0;
                int outLen = 0;
                // Each pass handles one line, a final single char included.
                while (pos < size) {
                    // lineEnd is one past the newline, so the newline belongs to its line and is
                    // kept or dropped with it.
                    int lineEnd = text.indexOfChar(pos, '\n', false);
                    if (lineEnd < 0) {
                        lineEnd = size;
                    } else {
                        lineEnd += 1;
                    }
                    int lineLen = lineEnd - pos;
                    if (lineLen <= 0) break;
                    int p = pos;
                    boolean matched = false;
                    try {
                        while (p <= lineEnd && p < size) {
                            if (styleAt(text, p) != ControlCodes.NONE) {
                                p += 40;
                            } else {
                                int remaining = lineEnd - p;
                                if (remaining > 0) {
                                    for (PatternRule rule : (List<PatternRule>) ruleSet.getRules()) {
                                        int saved = p;
                                        // On failure p is restored from saved, since matchRuleAt
                                        // returns -1 rather than the start.
                                        p = matchRuleAt(context, text, p, remaining, rule, arrayList);
                                        if (p >= 0) {
                                            matched = true;
                                            break;
                                        }
                                        p = saved;
                                    }
                                    if (matched) break;
                                }
                                p++;
                            }
                        }
                        // Lines that match no rule are kept, matching lines are dropped
                        if (!matched) {
                            char[] chars = text.chars;
                            // The in-place copy works because outLen never exceeds pos: kept lines
                            // only ever move left.
                            System.arraycopy(chars, pos, chars, outLen, lineLen);
                            outLen += lineLen;
                        }
                        pos = lineEnd;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                // Only the length shrinks; chars past outLen remain in the array but fall outside
                // the text.
                text.length = outLen;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Removes every inline-rule match anywhere in the text, scanning left to right and copying
     * kept chars leftward in place. It does nothing when there are no inline rules, and each match
     * is tried over a span of at most 100 chars. E.g. inline literal "xx" on "axxb": a is copied,
     * xx matches from 1 to 3 and is skipped, and b is copied, giving "ab".
     */
    public void stripMatches(Context context, TextBuilder text, RuleSet ruleSet) {
        try {
            if (!ruleSet.hasInlineRules) return;
            int size = text.size();
            List arrayList = new ArrayList();
            int pos = 0;
            int outPos = 0;
            while (pos < size) {
                if (isSkipRegion(text, pos)) {
                    // Control code blocks are copied as a whole, 40 chars each
                    char[] chars = text.chars;
                    System.arraycopy(chars, pos, chars, outPos, 40);
                } else {
                    boolean matched = false;
                    for (PatternRule rule : (List<PatternRule>) ruleSet.getRules()) {
                        if (rule.inline) {
                            // The first inline rule that matches wins, and pos jumps to its end
                            // without copying the matched chars.
                            int end = matchRuleAt(context, text, pos, 100, rule, arrayList);
                            if (end >= 0) {
                                pos = end;
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (matched) continue;
                    if (pos >= size) break;
                    if (isSkipRegion(text, pos)) {
                        char[] chars = text.chars;
                        System.arraycopy(chars, pos, chars, outPos, 40);
                    } else {
                        char[] chars = text.chars;
                        chars[outPos] = chars[pos];
                        pos++;
                        outPos++;
                        continue;
                    }
                }
                // Shared step for both block copies: advance input and output by one 40-char
                // block.
                pos += 40;
                outPos += 40;
            }
            text.length = outPos;
        } catch (Exception e) {
        }
    }
}
