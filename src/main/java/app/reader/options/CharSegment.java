/*
 * Splits text into runs of same-kind characters; each run holds its kind and a TextBuilder with
 * its characters.
 */
package app.reader.options;

import java.util.List;

import app.prefs.TextBuilder;

public class CharSegment
{
    public CharKind charType;
    public final TextBuilder builder = new TextBuilder();


    public CharSegment(CharKind charType, char c)
    {
        this.charType = charType;
        builder.appendChar(c);
    }

    // 마지막 조각과 종류가 같으면 이어 붙이고, 다르면 새 조각을 추가한다.
    public static void appendChar(List<CharSegment> segments, CharKind charType, char c)
    {
        // If inspecting the list throws, the character still goes into a fresh segment rather than
        // being dropped.
        try {
            if (segments.isEmpty())
            {
                segments.add(new CharSegment(charType, c));
            }
            else
            {
                CharSegment segment = segments.get(segments.size() -1);
                // Equal kinds extend the last run. For example, appending 'a' and 'b' as CHAR,
                // then '1' as NUM, gives two segments, "ab" and "1".
                if (segment.charType == charType)
                {
                    segment.builder.appendChar(c);
                }
                else
                {
                    segments.add(new CharSegment(charType, c));
                }
            }
        } catch (Exception e) {
            segments.add(new CharSegment(charType, c));
        }
    }
}
