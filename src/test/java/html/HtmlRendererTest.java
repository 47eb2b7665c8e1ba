package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.BookController;
import app.prefs.TextBuilder;
import hangul.HtmlTextUtils;

@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    @Test
    public void rendersTagsEntitiesAndCssIntoStyledText() {
        String html = "<html><head><style type=\"text/css\">\n.r { color: #FF0000 }\n</style></head>"
                + "<body><p>Tom &#38; <b>Jerry</b>&nbsp;<span class=\"r\">red</span></p><p>two</p></body></html>";
        TextBuilder out = new TextBuilder();
        assertTrue(HtmlTextUtils.processTextFull(RuntimeEnvironment.getApplication(), new BookController(),
                new HtmlRenderer.TextTracker(), false, true, out, new TextBuilder(html), "", "a.html", ""));

        // The reader's text: the visible characters, with a 40-char style record before each run.
        StringBuilder text = new StringBuilder();
        String style = "";
        String boldBefore = "", colorBefore = "";
        for (int i = 0; i < out.size(); i++) {
            if (ControlCodes.codeAt(out, i) != ControlCodes.NONE) {
                if (out.chars[i + 2] == '\u00f7') style = new String(out.chars, i + 3, 36);
                i += 39;
                continue;
            }
            if (text.toString().endsWith("& ") && boldBefore.isEmpty()) boldBefore = style;
            if (text.toString().endsWith("Jerry ") && colorBefore.isEmpty()) colorBefore = style;
            text.append(out.chars[i]);
        }
        assertTrue(text.toString(), text.toString().startsWith("Tom & Jerry red\ntwo"));
        // bold flag (slot 1) on "Jerry"; the class colour from the style sheet (slots 14..21) on "red"
        assertEquals('0' + StyleFlag.TRUE.code(), boldBefore.charAt(1));
        assertEquals("FFFF0000", colorBefore.substring(14, 22));
    }
}
