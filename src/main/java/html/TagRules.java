/*
 * Recognizes HTML tags at a position in a text buffer by looking the text up in a sorted table of
 * tag entries. init fills the table once with opening and closing tag texts, pairing each with its
 * end text and two HtmlTag values, then sorts it with sortTags. findTag binary-searches the table
 * using the same character comparison the sort used. The table must be sorted before any search,
 * and the constructor ensures this by calling init. matchAt passes an instance's table and a
 * buffer position to findTag.
 */
package html;

import java.util.ArrayList;
import java.util.List;

import app.prefs.TextBuilder;

public class TagRules {
    // tag matching. there are two phases, sorting,
    // (sort is called from init()) and search
    private final List tags = new ArrayList();
    /**
     * Filling and sorting happen here, so an instance is ready for matchAt as soon as it is
     * constructed.
     */
    public TagRules() {
        init();
    }

    /**
     * Returns null when no entry matches at position, including when the character there is not
     * '<'.
     */
    public TagMatcher matchAt(TextBuilder tb,int position) {
        return TagRules.findTag(tags,tb,position);
    }
    /**
     * Sorts list[lo..hi] in place by quicksort, ordering entries by the sign
     * TextBuilder.indexOfChars gives when an entry's first tagLength characters are compared with
     * the pivot's. A null or empty list, or a range with lo >= hi, returns at once. Any exception
     * is swallowed, leaving the list as far as the sort got.
     */
    public static void sortTags(List list, int lo, int hi) {
        try {
            if (list == null)
                return;
            if (list.isEmpty()) {
                return;
            }
            if (lo >= hi) {
                return;
            }
            int i = lo, j = hi;
            // The midpoint is lo plus half the span, so for lo = 3 and hi = 8 the pivot is index
            // 5.
            int ix = (hi - lo) / 2 + lo;
            TagMatcher pivot = (TagMatcher) list.get(ix);
            TagMatcher h;
            while (i <= j) {
                // Moves i right past entries that order before the pivot. The last argument true
                // is also passed in the other loop and in findTag, and the sort and the search
                // must agree on it or the binary search misses entries.
                while (TextBuilder.indexOfChars(((TagMatcher) list.get(i)).tagChars, 0,
                        ((TagMatcher) list.get(i)).tagLength, pivot.tagChars, pivot.tagLength,true) < 0) {
                    i++;
                }
                // Moves j left past entries that order after the pivot.
                while (TextBuilder.indexOfChars(((TagMatcher) list.get(j)).tagChars, 0,
                        ((TagMatcher) list.get(j)).tagLength, pivot.tagChars,  pivot.tagLength,true) > 0) {
                    j--;
                }
                // The entries at i and j sit on the wrong sides and are swapped. When i == j no
                // swap is needed, but both cursors still step, which ends the loop.
                if (i <= j) {
                    if (i!=j) {
                        h = (TagMatcher) list.get(i);
                        list.set(i, (TagMatcher) list.get(j));
                        list.set(j, h);
                    }
                    i++;
                    j--;
                }
            }
            // After partitioning, lo..j holds entries ordering no later than the pivot and i..hi
            // holds those ordering no earlier. Each side recurses only when it has at least two
            // entries.
            if (lo < j) {
                sortTags(list, lo, j);
            }
            if (hi > i) {
                sortTags(list,i,hi);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Binary-searches list for an entry whose text matches buf at start and returns the first one
     * hit, or null. It relies on list being in the order sortTags produces.
     */
    public static  TagMatcher findTag(List list,TextBuilder buf,int start) {
        if (list==null)
            return null;
        // A start at or past the buffer's size, or any character there other than '<', means no
        // tag can begin, so the search is skipped.
        if (start>=buf.size())
            return null;
        if (buf.chars[start]!='<')
            return null;
        // For a 100-entry list the first probe is index 49. If the buffer orders before that
        // entry, hi becomes 48 and the next probe is 24, so about seven probes settle any lookup.
        int lo = 0, hi = list.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            TagMatcher rec = (TagMatcher) list.get(mid);
            // The buffer text from start is compared with the entry's first tagLength characters.
            // Zero counts as a match, a negative value sends the search left and a positive one
            // sends it right.
            long c = TextBuilder.indexOfChars(buf.chars, start, buf.size(), rec.tagChars, rec.tagLength,true);
            if (c == 0)
                return rec;
            else if (c < 0)
                hi = mid - 1;
            else
                lo = mid + 1;
        }
        return null;
    }
    // init tag list. tag is something like <span>
    public void init() {
        // Any exception during filling or sorting is swallowed, so a failed init keeps whatever
        // entries were already added.
        try {
            // Returns early once the table is filled, so calling init again neither duplicates
            // entries nor re-sorts.
            if (!tags.isEmpty())
                return;

            // Each entry gives the text that opens a match, the text that ends it (or an empty
            // string when there is none) and two HtmlTag values. ofWithOptions adds a number and a
            // flag.
            tags.add(TagMatcher.of("<?xml", "",HtmlTag.NONE,HtmlTag.SKIP_TAG));
            // Many tags appear twice, once ending in '>' for the bare form and once ending in a
            // space for a form with attributes, so both "<html>" and "<html lang=..." have an
            // entry.
            tags.add(TagMatcher.of("<html>", "</html>",HtmlTag.HTML,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<html ", "</html>",HtmlTag.HTML,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</html>", "",HtmlTag.HTML_CLOSE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<body>", "",HtmlTag.BODY,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<body ", "",HtmlTag.BODY,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</body>", "",HtmlTag.BODY_CLOSE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<nav>", "",HtmlTag.NAV,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<nav ", "",HtmlTag.NAV,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</nav>", "",HtmlTag.NAV_CLOSE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<svg ", "",HtmlTag.NONE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</svg>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<title/>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<title>", "</title>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG));
            tags.add(TagMatcher.of("<title ", "</title>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG));
            tags.add(TagMatcher.of("<head>", "</head>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG_HEAD));
            tags.add(TagMatcher.of("<head ", "</head>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG_HEAD));
            tags.add(TagMatcher.of("<description>", "</description>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG_HEAD));
            tags.add(TagMatcher.of("<description ", "</description>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG_HEAD));
            // Entries such as "<style", "<script", "<span" and "<div" stop at the tag name, so
            // whatever follows the name is not part of the compared text.
            tags.add(TagMatcher.of("<style", "</style>",HtmlTag.NONE,HtmlTag.STYLE));
            tags.add(TagMatcher.of("</style>", "",HtmlTag.NONE,HtmlTag.STYLE_CLOSE));
            // For "<link " and "<dt " the end text is just ">", and for "<hr " it is "/>", rather
            // than a closing tag.
            tags.add(TagMatcher.of("<link ", ">",HtmlTag.STYLE_LINK,HtmlTag.STYLE_LINK));
            tags.add(TagMatcher.of("<script", "</script>",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG));
            tags.add(TagMatcher.of("</script>", "",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG));
            // Comments are listed like tags, with "-->" as their end text.
            tags.add(TagMatcher.of("<!--", "-->",HtmlTag.NONE,HtmlTag.SKIP_CLOSE_TAG));
            // "<pre" also begins with "<p", while "<p>" and "<p " each carry a third character
            // that sets them apart from it.
            tags.add(TagMatcher.of("<pre", "</pre>",HtmlTag.PRE,HtmlTag.PRE));
            tags.add(TagMatcher.of("</pre>", "",HtmlTag.PRE_CLOSE,HtmlTag.PRE_CLOSE));
            tags.add(TagMatcher.of("<header", "</header>",HtmlTag.HEADER,HtmlTag.HEADER));
            tags.add(TagMatcher.of("</header>", "",HtmlTag.HEADER_CLOSE,HtmlTag.HEADER_CLOSE));
            tags.add(TagMatcher.of("</figure>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER));
            tags.add(TagMatcher.of("</figcaption>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER));
            tags.add(TagMatcher.of("<section ", "</section>",HtmlTag.SECTION,HtmlTag.SECTION));
            tags.add(TagMatcher.of("</section>", "",HtmlTag.SECTION_CLOSE,HtmlTag.SECTION_CLOSE));
            tags.add(TagMatcher.of("<aside ", "</aside>",HtmlTag.ASIDE,HtmlTag.SKIP_CLOSE_TAG));
            tags.add(TagMatcher.of("</aside>", "",HtmlTag.ASIDE_CLOSE,HtmlTag.SKIP_CLOSE_TAG));
            tags.add(TagMatcher.of("<a ", "</a>",HtmlTag.NONE,HtmlTag.LINK));
            tags.add(TagMatcher.of("</a>", "",HtmlTag.NONE,HtmlTag.LINK_CLOSE));
            // "<br" and "<empty-line" have no end text and no trailing character, so forms such as
            // "<br>" and "<br/>" both start with the compared text.
            tags.add(TagMatcher.ofWithOptions("<empty-line", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,0,true));
            tags.add(TagMatcher.ofWithOptions("<br", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,0,true));
            tags.add(TagMatcher.ofWithOptions("<p>", "</p>",HtmlTag.P,HtmlTag.P,2,true));
            tags.add(TagMatcher.ofWithOptions("<p ", "</p>",HtmlTag.P,HtmlTag.P,0,true));
            tags.add(TagMatcher.ofWithOptions("</p>", "",HtmlTag.P_CLOSE,HtmlTag.P_CLOSE,3,true));
            tags.add(TagMatcher.of("<sup>", "</sup>",HtmlTag.SUP,HtmlTag.SUP));
            tags.add(TagMatcher.of("</sup>", "",HtmlTag.SUP_CLOSE,HtmlTag.SUP_CLOSE));
            tags.add(TagMatcher.of("<span", "</span>",HtmlTag.SPAN,HtmlTag.SPAN));
            tags.add(TagMatcher.of("</span>", "",HtmlTag.SPAN_CLOSE,HtmlTag.SPAN_CLOSE));
            tags.add(TagMatcher.of("<img ", "",HtmlTag.NONE,HtmlTag.IMG));
            tags.add(TagMatcher.of("<image ", "",HtmlTag.NONE,HtmlTag.IMG));
            tags.add(TagMatcher.ofWithOptions("<article", "</article>",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,1,true));
            tags.add(TagMatcher.ofWithOptions("</article>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,1,true));
            tags.add(TagMatcher.of("<ruby", "</ruby>",HtmlTag.NONE,HtmlTag.RUBY));
            tags.add(TagMatcher.of("</ruby>", "",HtmlTag.NONE,HtmlTag.RUBY_CLOSE));
            tags.add(TagMatcher.of("<div", "</div>",HtmlTag.DIV,HtmlTag.DIV));
            tags.add(TagMatcher.ofWithOptions("</div>", "",HtmlTag.DIV_CLOSE,HtmlTag.DIV_CLOSE,1,true));
            tags.add(TagMatcher.of("<font", "</font>",HtmlTag.NONE,HtmlTag.FONT));
            tags.add(TagMatcher.of("</font>", "",HtmlTag.NONE,HtmlTag.FONT_CLOSE));
            tags.add(TagMatcher.of("<t ", "</t>",HtmlTag.NONE,HtmlTag.DUMMY_T));
            tags.add(TagMatcher.of("<li>", "</li>",HtmlTag.NONE,HtmlTag.LI));
            tags.add(TagMatcher.of("<li ", "</li>",HtmlTag.NONE,HtmlTag.LI));
            tags.add(TagMatcher.of("</li>", "",HtmlTag.NONE,HtmlTag.LI_CLOSE));
            tags.add(TagMatcher.of("<table", "</table>",HtmlTag.TABLE,HtmlTag.SKIP_TAG_ADD_ENTER));
            tags.add(TagMatcher.of("</table>", "",HtmlTag.TABLE_CLOSE,HtmlTag.SKIP_TAG_ADD_ENTER));
            tags.add(TagMatcher.ofWithOptions("<tr", "</tr>",HtmlTag.TR,HtmlTag.SKIP_TAG_ADD_ENTER,1,true));
            tags.add(TagMatcher.of("</tr>", "",HtmlTag.TR_CLOSE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<td>", "</td>",HtmlTag.TD,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<td ", "</td>",HtmlTag.TD,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</td>", "",HtmlTag.TD_CLOSE,HtmlTag.SKIP_TAG_ADD_SPLIT));
            tags.add(TagMatcher.of("<th>", "</th>",HtmlTag.TH,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("<th ", "</th>",HtmlTag.TH,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</th>", "",HtmlTag.TH_CLOSE,HtmlTag.SKIP_TAG_ADD_SPLIT));
            tags.add(TagMatcher.ofWithOptions("<ul>","</ul>",HtmlTag.NONE,HtmlTag.SKIP_TAG,0,false));
            tags.add(TagMatcher.ofWithOptions("<ul ","</ul>",HtmlTag.NONE,HtmlTag.SKIP_TAG,0,false));
            tags.add(TagMatcher.ofWithOptions("</ul>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER_ENTER,0,false));
            // Both "<hr " and "<hr/>" are listed with the same HtmlTag values.
            tags.add(TagMatcher.of("<hr ", "/>",HtmlTag.HR, HtmlTag.HR));
            tags.add(TagMatcher.of("<hr/>","",HtmlTag.HR, HtmlTag.HR));
            tags.add(TagMatcher.of("<h>", "</h>",HtmlTag.NONE,HtmlTag.H));
            tags.add(TagMatcher.of("<h ", "</h>",HtmlTag.NONE,HtmlTag.H));
            tags.add(TagMatcher.of("</h>", "",HtmlTag.NONE,HtmlTag.H_CLOSE));
            tags.add(TagMatcher.of("<h1>", "</h1>",HtmlTag.H1,HtmlTag.H1));
            tags.add(TagMatcher.of("<h1 ", "</h1>",HtmlTag.H1,HtmlTag.H1));
            tags.add(TagMatcher.of("</h1>", "",HtmlTag.H1_CLOSE,HtmlTag.H1_CLOSE));
            tags.add(TagMatcher.of("<h2>", "</h2>",HtmlTag.H2,HtmlTag.H2));
            tags.add(TagMatcher.of("<h2 ", "</h2>",HtmlTag.H2,HtmlTag.H2));
            tags.add(TagMatcher.of("</h2>", "",HtmlTag.H2_CLOSE,HtmlTag.H2_CLOSE));
            tags.add(TagMatcher.of("<h3>", "</h3>",HtmlTag.H3, HtmlTag.H3));
            tags.add(TagMatcher.of("<h3 ", "</h3>",HtmlTag.H3, HtmlTag.H3));
            tags.add(TagMatcher.of("</h3>", "",HtmlTag.H3_CLOSE, HtmlTag.H3_CLOSE));
            tags.add(TagMatcher.of("<h4>", "</h4>",HtmlTag.H4,HtmlTag.H4));
            tags.add(TagMatcher.of("<h4 ", "</h4>",HtmlTag.H4,HtmlTag.H4));
            tags.add(TagMatcher.of("</h4>", "",HtmlTag.H4_CLOSE,HtmlTag.H4_CLOSE));
            tags.add(TagMatcher.of("<h5>", "</h5>",HtmlTag.H5,HtmlTag.H5));
            tags.add(TagMatcher.of("<h5 ", "</h5>",HtmlTag.H5,HtmlTag.H5));
            tags.add(TagMatcher.of("</h5>", "",HtmlTag.H5_CLOSE,HtmlTag.H5_CLOSE));
            tags.add(TagMatcher.of("<h6>", "</h6>",HtmlTag.H6,HtmlTag.H6));
            tags.add(TagMatcher.of("<h6 ", "</h6>",HtmlTag.H6,HtmlTag.H6));
            tags.add(TagMatcher.of("</h6>", "",HtmlTag.H6_CLOSE,HtmlTag.H6_CLOSE));
            tags.add(TagMatcher.of("<u>", "</u>",HtmlTag.NONE,HtmlTag.UNDERLINE));
            tags.add(TagMatcher.of("</u>", "",HtmlTag.NONE,HtmlTag.UNDERLINE_CLOSE));
            tags.add(TagMatcher.of("<s>", "</s>",HtmlTag.NONE,HtmlTag.BIGSIZE));
            tags.add(TagMatcher.of("</s>", "",HtmlTag.NONE,HtmlTag.BIGSIZE_CLOSE));
            tags.add(TagMatcher.of("<strong ", "</strong>",HtmlTag.STRONG,HtmlTag.BIGSIZE));
            tags.add(TagMatcher.of("<strong>", "</strong>",HtmlTag.STRONG,HtmlTag.BIGSIZE));
            tags.add(TagMatcher.of("</strong>", "",HtmlTag.STRONG,HtmlTag.BIGSIZE_CLOSE));
            tags.add(TagMatcher.of("<i>", "</i>",HtmlTag.NONE,HtmlTag.ITALIC));
            tags.add(TagMatcher.of("</i>", "",HtmlTag.NONE,HtmlTag.ITALIC_CLOSE));
            tags.add(TagMatcher.of("<em ", "</em>",HtmlTag.NONE,HtmlTag.ITALIC));
            tags.add(TagMatcher.of("<em>", "</em>",HtmlTag.NONE,HtmlTag.ITALIC));
            tags.add(TagMatcher.of("</em>", "",HtmlTag.NONE,HtmlTag.ITALIC_CLOSE));
            tags.add(TagMatcher.of("<b>", "</b>",HtmlTag.NONE,HtmlTag.BOLD));
            tags.add(TagMatcher.of("</b>", "",HtmlTag.NONE,HtmlTag.BOLD_CLOSE));
            tags.add(TagMatcher.of("<dt ", ">",HtmlTag.NONE,HtmlTag.SKIP_TAG));
            tags.add(TagMatcher.of("</dt>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER));
            tags.add(TagMatcher.of("<thead ", "</thead>",HtmlTag.NONE,HtmlTag.BOLD));
            tags.add(TagMatcher.of("<thead>", "</thead>",HtmlTag.NONE,HtmlTag.BOLD));
            tags.add(TagMatcher.of("</thead>", "",HtmlTag.NONE,HtmlTag.BOLD_CLOSE));
            tags.add(TagMatcher.ofWithOptions("<cite>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,0,false));
            tags.add(TagMatcher.ofWithOptions("</cite>", "",HtmlTag.NONE,HtmlTag.SKIP_TAG_ADD_ENTER,0,false));
            tags.add(TagMatcher.ofWithOptions("<video ", "</video>",HtmlTag.VIDEO,HtmlTag.VIDEO,0,false));
            tags.add(TagMatcher.ofWithOptions("<audio ", "</audio>",HtmlTag.AUDIO,HtmlTag.AUDIO,0,false));
            // findTag does a binary search, so the list must be sorted
            sort();
        } catch (Exception e) {

        }
    }
    /**
     * Sorts the whole table. With an empty table hi is -1, and sortTags returns at its empty-list
     * check.
     */
    public void sort() {
        sortTags(tags,0,tags.size()-1);
    }

}
