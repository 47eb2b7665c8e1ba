/*
 * Builds a list of titles from text. findTitles walks the text line by line and asks matchesTitle
 * whether each line fits any rule of the title-list rule set. Each hit becomes a TitleItem holding
 * the line's start offset and a cleaned copy of at most maxTitleLength chars made by extractTitle.
 * Rule parsing, control-block skipping and encodeRuleSpan come from TextFilter. For non-empty
 * text, the list starts with an entry at offset 0 whose text is a string resource.
 */
package app.text;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.settings3.ArrangePreset;

@SuppressWarnings("ALL")
public class TitleExtractor extends TextFilter {
    /**
     * Scratch builder shared by every extractTitle call and reset at the start of each one.
     */
    private final TextBuilder buffer;
    /**
     * Cap on found titles; values under 10, the initial 0 included, become 1000 in findTitles.
     */
    private int maxItems;
    private int maxTitleLength;

    public TitleExtractor(ArrangePreset config, boolean enabled) {
        super(config, enabled);
        buffer = new TextBuilder();
        maxItems = 0;
        maxTitleLength = 50;
    }

    /**
     * Copies up to length chars from start, skipping control blocks by 40 and turning every space
     * char into ' ', then lets TextBuilder.normalize tidy the result.
     */
    private String extractTitle(TextBuilder text, int start, int length) {
        buffer.reset();
        int pos = start;

        while (pos < start + length && pos < text.size()) {
            if (isSkipRegion(text, pos)) {
                pos += 40;
            } else {
                if (ViewUtils.isSpaceChar(text.chars[pos])) {
                    buffer.appendChar(' ');
                } else {
                    buffer.appendChar(text.chars[pos]);
                }
                pos++;
            }
        }

        buffer.normalize();
        return buffer.asString();
    }

    /**
     * Without token rules, an inline rule must equal the formatted line, ignoring case, and any
     * other rule must occur somewhere inside it. With token rules, a token rule first has the line
     * encoded by encodeRuleSpan and compared with its pattern, at index 0 for inline rules or
     * anywhere for the others.
     */
    protected boolean matchesTitle(TextBuilder buf, RuleSet ruleSet, TextBuilder text, int start, int length) {
        if (length <= 0) return false;

        List rules = ruleSet.getRules();
        if (!ruleSet.hasTokenRules) {
            String title = TextBuilder.formatRange(true, text, start, length);
            if (title.isEmpty()) {
                return false;
            } else {
                for (int idx = 0; idx < rules.size(); ++idx) {
                    if (((PatternRule) rules.get(idx)).inline) {
                        if (title.equalsIgnoreCase(((PatternRule) rules.get(idx)).pattern)) {
                            return true;
                        }
                    } else if (text.indexOfText(start, length, ((PatternRule) rules.get(idx)).pattern, false) >= 0) {
                        return true;
                    }
                }
            }
        } else {
            if (buf == null) buf = new TextBuilder();
            for (int idx = 0; idx < rules.size(); ++idx) {
                buf.reset();
                if (((PatternRule) rules.get(idx)).hasTokens) {
                    // Lines shorter than a third of the pattern length skip this rule entirely,
                    // fallback included; e.g. a pattern of length 9 needs at least 3 chars.
                    if (length < ((PatternRule) rules.get(idx)).sourceLength / 3) continue;
                    if (encodeRuleSpan((PatternRule) rules.get(idx), buf, text, start, length)) {
                        if (((PatternRule) rules.get(idx)).inline) {
                            buf.normalize();
                            if (buf.indexOfString(0, ((PatternRule) rules.get(idx)).pattern, false) == 0) {
                                return true;
                            }
                        } else if (buf.indexOfString(0, ((PatternRule) rules.get(idx)).pattern, false) >= 0) {
                            return true;
                        }
                    }
                }

                if (((PatternRule) rules.get(idx)).inline) {
                    // If encoding left text in buf, that text is compared; otherwise the raw line
                    // with tags stripped is used.
                    if (buf.size() <= 0) {
                        buf.setCharsRange(text.chars, start, length);
                        buf.stripTags();
                        if (buf.size() <= 0) continue;
                    }

                    if (buf.indexOfString(0, ((PatternRule) rules.get(idx)).pattern, false) == 0) {
                        return true;
                    }
                } else if (length >= ((PatternRule) rules.get(idx)).sourceLength
                        && text.indexOfText(start, length, ((PatternRule) rules.get(idx)).pattern, false) >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public List findTitles(Context context, TextBuilder text) {
        List titles = new ArrayList();
        if (text != null && !text.isEmpty()) {
            // Clamps maxTitleLength into 20..200 before scanning; e.g. 10 becomes 20 and 500
            // becomes 200.
            if (maxTitleLength < 20) {
                maxTitleLength = 20;
            }

            if (maxTitleLength > 200) {
                maxTitleLength = 200;
            }

            if (maxItems < 10) {
                maxItems = 1000;
            }

            titles.add(new TitleItem(0, ViewUtils.getString(context, 2131821450)));
            // An exception during the scan returns the titles found so far.
            try {
                RuleSet ruleSet = new RuleSet();
                if (!ruleSet.loadEasyview(context, MyApp.controller.getTitleListPreset(), ".text_title_list")) {
                    return titles;
                }

                TextBuilder scratch = new TextBuilder();
                int size = text.size();
                int pos = 0;
                int count = 0;

                while (pos < size && pos < size - 1) {
                    if (isSkipRegion(text, pos)) {
                        pos += 40;
                    } else {
                        int lineEnd = text.indexOfChar(pos, '\n', false);
                        if (lineEnd < 0) {
                            lineEnd = size;
                        } else {
                            ++lineEnd;
                        }

                        int lineLen = lineEnd - pos;
                        if (lineLen <= 0) {
                            break;
                        }

                        // One-char lines, such as a lone newline, are never tested.
                        if (lineLen > 1) {
                            boolean isTitle = this.matchesTitle(scratch, ruleSet, text, pos, lineLen);
                            if (isTitle) {
                                String title = "";

                                try {
                                    int titleLen = lineLen;
                                    if (lineLen > maxTitleLength) {
                                        titleLen = maxTitleLength;
                                    }

                                    title = extractTitle(text, pos, titleLen);
                                } catch (Exception e) {
                                }

                                if (title != null && !title.isEmpty()) {
                                    titles.add(new TitleItem(pos, title));
                                    ++count;
                                    // Stops after maxItems titles, or when the title line reaches
                                    // the end of the text.
                                    if (count >= maxItems || lineEnd >= size - 1) {
                                        break;
                                    }
                                }
                            }
                        }

                        pos = lineEnd;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            return titles;
        }

        return titles;
    }


    public void setMaxTitleLength(int length) {
        maxTitleLength = length;
    }

    public void setMaxItems(int max) {
        maxItems = max;
    }
}
