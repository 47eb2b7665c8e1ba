/*
 * Describes one tag to recognise: its lower-cased start and end text plus the HtmlTag handler for
 * each. Static helpers scan a TextBuilder for where a tag closes. findTagEnd finds the '>' ending
 * a start tag, findEndTag finds a self-closing "/>" or the end of the matching closing text, and
 * isTagStart and isSelfClosing test single positions. The finders return positions just past the
 * match, and isSelfClosing looks two characters back from such a position.
 */
package html;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;

/**
 * 标签匹配器：保存起止标签及其处理器，并提供查找起始/结束标签的静态工具。
 */
public class TagMatcher
{
    public final char[] tagChars;
    public final int tagLength;
    public final char[] endChars;
    public final int endLength;
    public final HtmlTag startScanner;
    public final HtmlTag endScanner;
    public int depth;
    public boolean ignoreCase;

    public TagMatcher(String tag, String endTag, HtmlTag startScanner, HtmlTag endScanner, int depth, boolean ignoreCase)
    {
        this.tagChars = toLowerChars(tag);
        this.tagLength = tagChars.length;
        // An empty end tag gives a zero-length array, which makes findEndTag return -1 at once.
        if ( ! endTag.isEmpty() )
            this.endChars = toLowerChars(endTag);
        else
            this.endChars = new char[0];
        this.endLength = endChars.length;
        this.startScanner = startScanner;
        this.endScanner = endScanner;
        this.depth = depth;
        this.ignoreCase = ignoreCase;
    }

    public static TagMatcher of(String tag, String endTag, HtmlTag startScanner, HtmlTag endScanner)
    {
        return ofWithOptions(tag, endTag, startScanner, endScanner, 0, false);
    }

    public static TagMatcher ofWithOptions(String tag, String endTag, HtmlTag startScanner, HtmlTag endScanner, int depth, boolean ignoreCase)
    {
        TagMatcher opener = new TagMatcher(tag, endTag, startScanner, endScanner, depth, ignoreCase);
        return opener;
    }

    /**
     * Lower-cases each character in place in the array returned by stringToChars; a null array is
     * returned as is.
     */
    public static char[] toLowerChars(String value)
    {
        char lowered;
        char[] result = TextBuilder.stringToChars(value);
        if ( result != null ) {
            int i = 0;
            while ( i < result.length ) {
                lowered = (char)ViewUtils.toLowerChar(result[i], true);
                result[i] = lowered;
                i++;
            }
        }
        return result;
    }

    /**
     * Returns the position just past the first '>' after index, or passes the negative not-found
     * value through unchanged; for "<b>x" at index 0 the '>' is at 2 and the result is 3.
     */
    public static int findTagEnd(TextBuilder content, int index, int limit)
    {
        int end = content.indexOfCharRange(index + 1, limit, '>', false);
        if ( end >= 0 )
            end++;
        return end;
    }

    /**
     * Here tag is the text being scanned and content is the start position. If the start tag
     * closes with "/>", the position just past it is returned. Otherwise the end text is searched
     * for from after the tag name, and the result is the position just past it or the negative
     * not-found value.
     */
    public static int findEndTag(TextBuilder tag, int content, int sizeLimit, TagMatcher scanner)
    {
        if ( scanner.endLength <= 0 )
            return -1;

        int contentEnd = tag.indexOfCharRange(content + 1, sizeLimit, '>', false);
        if ( contentEnd >= 0 ) {
            int selfEnd = tag.indexOfText(contentEnd - 3, 3, "/>", false);
            if ( selfEnd >= 0 )
                return selfEnd + 2;
        }

        int endStart = tag.indexOfSequenceAny(content + scanner.tagLength, sizeLimit, scanner.endChars, true);
        if ( endStart < 0 )
            return endStart;
        return endStart + scanner.endLength;
    }

    /**
     * Expects index to sit just past the closing "/>": for "<br/>" at 0, findTagEnd gives 5, and
     * position 3 holds '/'.
     */
    public static boolean isSelfClosing(TextBuilder content, int index)
    {
        index -= 2;
        if ( index < 0 )
            return false;
        return content.chars[index] == '/';
    }

    /**
     * Requires at least three characters after the '<'; with size 10 the largest index accepted is
     * 6.
     */
    public static boolean isTagStart(TextBuilder content, int index)
    {
        return index >= 0
            && index < content.size() - 3
            && content.chars[index] == '<';
    }
}
