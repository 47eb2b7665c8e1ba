package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.TextBuilder;

@RunWith(RobolectricTestRunner.class)
public class TextWrapperTest {

    @Test
    public void joinsHardWrappedLinesButKeepsShortLinesAndSentenceEnds() {
        TextBuilder text = new TextBuilder("The first line is long enough \nto be joined with the next.\n"
                + "Title\nA paragraph that ends here.\n");
        TextWrapper.reflow(text, 10);
        assertEquals("The first line is long enough to be joined with the next.\n"
                + "Title\nA paragraph that ends here.\n", text.asString());
    }

    @Test
    public void emptyTextIsLeftAlone() {
        assertFalse(TextWrapper.reflow(new TextBuilder(), 10));
    }
}
