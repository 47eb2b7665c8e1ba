/*
 * One pattern piece from SegmentBuilder: literal text (NONE) or a typed tag, with a mutable
 * offset.
 */
package app.text;

public class Segment {
    int length = 0;
    int offset = 0;
    String text;
    CharType type = CharType.NONE;

    public Segment(CharType charType, String str) {
        this.type = charType;
        this.text = str;
        this.length = str.length();
    }
}
