package com.alvario.easyview.ezview;

import app.prefs.TextBuilder;
import app.reader.options.LineFeedMode;
import app.reader.options.SpacingMode;

/**
 * The text clean-up options of the text view ("arrange"), applied to a text when it is read:
 * HTML tags taken out, runs of spaces cut to one, lines of a given language dropped, the line
 * feed and spacing kinds the options name.
 */
public class TextArrange {
    public LineFeedMode lineType = LineFeedMode.NONE;
    public SpacingMode forceLineType = SpacingMode.NONE;
    public boolean galUse;
    public boolean textReplaceUse;
    public boolean htmlTagDel;
    public boolean spaceDel;
    public String langDelete = "";

    public void apply(TextBuilder text) {
        if (!htmlTagDel && !spaceDel && (langDelete == null || langDelete.isEmpty())
                && lineType != LineFeedMode.DELETE_LINE && lineType != LineFeedMode.ARRANGE_PARAGRAPH) {
            return;
        }
        String s = text.toString();
        if (htmlTagDel) {
            s = s.replaceAll("<[^>\\n]{1,200}>", "");
        }
        if (spaceDel) {
            s = s.replaceAll("[ \\t\\u3000]{2,}", " ");
        }
        if (langDelete != null && !langDelete.isEmpty()) {
            StringBuilder kept = new StringBuilder(s.length());
            for (String line : s.split("\n", -1)) {
                if (!line.contains(langDelete)) kept.append(line).append('\n');
            }
            s = kept.length() > 0 ? kept.substring(0, kept.length() - 1) : "";
        }
        if (lineType == LineFeedMode.DELETE_LINE) {
            s = s.replaceAll("\n[ \t\u3000]*(?=\n)", "");
        } else if (lineType == LineFeedMode.ARRANGE_PARAGRAPH) {
            s = s.replaceAll("\n([ \t\u3000]*\n){2,}", "\n\n");
        }
        text.reset();
        text.appendString(s);
    }
}
