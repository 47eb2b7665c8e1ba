package hangul;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HangulComposerTest {

    @Test
    public void composesJamoIntoSyllables() {
        // conjoining jamo (as decomposed text arrives): ㅎ ㅏ ㄴ ㄱ ㅡ ㄹ
        assertEquals("한글", HangulComposer.composeText("\u1112\u1161\u11AB\u1100\u1173\u11AF"));
        // a consonant followed by a vowel starts the next syllable instead of closing this one
        assertEquals("하나", HangulComposer.composeText("\u1112\u1161\u1102\u1161"));
        // compatibility jamo compose too; a lone consonant stays as it is
        assertEquals("은ㅎ", HangulComposer.composeText("\u3147\u3161\u3134\u314E"));
        // other text passes unchanged
        assertEquals("abc 1", HangulComposer.composeText("abc 1"));
    }
}
