/*
 * Parses bracket patterns into lists of Segments. Runs of literal text become NONE segments, and
 * tags such as [N] or [K2] become typed segments. The constructor parses a main pattern into
 * segments and an extra pattern into extraSegments. It then gives every typed segment of the main
 * list the text "0" and length 0. buffer holds the pattern being scanned and scratchBuffer gathers
 * the current literal run; each parse call resets and reuses both.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.prefs.TextBuilder;

public class SegmentBuilder {
    public final TextBuilder buffer;
    public final List extraSegments;
    public final TextBuilder scratchBuffer;
    public final List segments;

    public SegmentBuilder(String pattern, String extraPattern) {
        this.segments = new ArrayList();
        this.extraSegments = new ArrayList();
        this.buffer = new TextBuilder();
        this.scratchBuffer = new TextBuilder();
        init(pattern, extraPattern);
    }

    /**
     * Maps a tag letter to its type. N, A, S, K, J, Z and R are recognized; any other char gives
     * NONE, which leaves the bracket as literal text.
     */
    private CharType typeOf(char c) {
        CharType charType = CharType.NONE;
        if (c == 'N') {
            return CharType.NUM;
        }
        if (c == 'A') {
            return CharType.ALPHA;
        }
        if (c == 'S') {
            return CharType.SPEC;
        }
        if (c == 'K') {
            return CharType.HANGUL;
        }
        if (c == 'J') {
            return CharType.JAPAN;
        }
        if (c == 'Z') {
            return CharType.HANJA;
        }
        return c == 'R' ? CharType.RUSSIA : charType;
    }

    // splits the text into plain runs and tags of the form [X] or [Xn]
    public void parse(List list, String str) {
        // Example: "Hi [N]x[K3]" yields NONE "Hi ", NUM "", NONE "x", HANGUL "2". The list is
        // cleared first. If anything throws, the exception is swallowed and the list keeps the
        // segments added so far.
        try {
            list.clear();
            this.buffer.reset();
            this.scratchBuffer.reset();
            this.buffer.setText(str);
            CharType charType = CharType.NONE;
            int i = 0;
            while (i < this.buffer.size()) {
                char[] chars;
                CharType tagType;
                // Three-char form [X], which needs two chars after i. If this test fails, the
                // four-char form is tried instead. If it matches but X is unknown, the '[' falls
                // through to literal text.
                if (i < this.buffer.size() - 2 && (chars = this.buffer.chars)[i] == '[' && chars[i + 2] == ']') {
                    tagType = typeOf(chars[i + 1]);
                    if (tagType != CharType.NONE) {
                        // charType is NONE exactly when the previous char was literal, so this
                        // flushes the pending literal run before the tag. Two adjacent tags add no
                        // empty literal between them.
                        if (charType == CharType.NONE && this.scratchBuffer.size() > 0) {
                            list.add(new Segment(charType, this.scratchBuffer.asString()));
                        }
                        this.scratchBuffer.reset();
                        i += 3;
                        list.add(new Segment(tagType, ""));
                        charType = tagType;
                        continue;
                    }
                } else if (i < this.buffer.size() - 3) {
                    char[] tagChars = this.buffer.chars;
                    if (tagChars[i] == '[' && tagChars[i + 3] == ']') {
                        tagType = typeOf(tagChars[i + 1]);
                        if (tagType != CharType.NONE) {
                            if (charType == CharType.NONE && this.scratchBuffer.size() > 0) {
                                list.add(new Segment(charType, this.scratchBuffer.asString()));
                            }
                            int digit;
                            // A non-digit in the third position gives 0. Digits are shifted down
                            // by one and clamped to 0..9, so [N0] gives 0 and [N5] gives 4.
                            if (ViewUtils.isDigit(this.buffer.chars[i + 2])) {
                                // '1' maps to 0
                                digit = this.buffer.chars[i + 2] - 49;
                            } else {
                                digit = 0;
                            }
                            if (digit < 0) {
                                digit = 0;
                            }
                            if (digit > 9) {
                                digit = 9;
                            }
                            this.scratchBuffer.reset();
                            i += 4;
                            list.add(new Segment(tagType, String.valueOf(digit)));
                            charType = tagType;
                            continue;
                        }
                    }
                }
                // A char not consumed by a tag is literal and ends the tag state, so the next tag
                // will flush the run.
                charType = CharType.NONE;
                this.scratchBuffer.appendChar(this.buffer.chars[i]);
                i++;
            }
            // Flushes a literal run left over at the end of the pattern.
            if (charType == CharType.NONE && this.scratchBuffer.size() > 0) {
                list.add(new Segment(charType, this.scratchBuffer.asString()));
            }
        } catch (Exception unused) {
        }
    }

    public void reset() {
        clearList(this.segments);
    }

    /**
     * Resets each segment's offset to 0 and empties the text of typed segments, leaving literal
     * text and all lengths as they are; a null list is ignored. reset applies this only to
     * segments, not to extraSegments.
     */
    public void clearList(List list) {
        if (list != null) {
            for (Segment segment : (List<Segment>) list) {
                segment.offset = 0;
                if (segment.type != CharType.NONE) {
                    segment.text = "";
                }
            }
        }
    }

    public void init(String pattern, String extraPattern) {
        parse(this.segments, pattern);
        parse(this.extraSegments, extraPattern);
        // Runs after both parses. It marks every typed segment of the main pattern with "0" and
        // length 0, which discards any digit parsed from a [Xd] tag; extraSegments keep their
        // parsed values.
        for (int i = 0; i < this.segments.size(); i++) {
            Segment segment = (Segment) this.segments.get(i);
            if (segment.type != CharType.NONE) {
                segment.text = "0";
                segment.length = 0;
            }
        }
    }
}
