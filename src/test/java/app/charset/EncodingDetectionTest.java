package app.charset;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingDetectionTest {
    private static final String JAPANESE =
            "\u3053\u308c\u306f\u65e5\u672c\u8a9e\u306e\u6587\u7ae0\u3067\u3059\u3002"
            + "\u3072\u3089\u304c\u306a\u3068\u30ab\u30bf\u30ab\u30ca\u3092\u305f\u304f\u3055\u3093\u4f7f\u3044\u307e\u3059\u3002";

    private static TextEncoding detect(byte[] data) {
        return TextDecoder.detectEncoding(data, data.length);
    }

    @Test
    public void byteOrderMarksDecideBeforeAnyScoring() {
        assertEquals(TextEncoding.ttUTF8, detect(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', 'b'}));
        assertEquals(TextEncoding.ttUNICODE, detect(new byte[]{(byte) 0xFF, (byte) 0xFE, 'a', 0}));
        assertEquals(TextEncoding.ttUNICODE_BE, detect(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'a'}));
        assertEquals(TextEncoding.ttUTF8, detect(JAPANESE.getBytes(Charset.forName("UTF-8"))));
    }

    @Test
    public void doubleByteJapaneseIsToldApartByItsScorers() {
        // Shift_JIS kana fall in the ranges the Shift_JIS scorer counts, EUC-JP kana (0xA4A1..)
        // in the ranges of the EUC-JP one
        assertEquals(TextEncoding.ttSJIS, detect(JAPANESE.getBytes(Charset.forName("Shift_JIS"))));
        assertEquals(TextEncoding.ttEUCJP, detect(JAPANESE.getBytes(Charset.forName("EUC-JP"))));
    }

    @Test
    public void namesRoundTripAndUnknownNamesGiveAuto() {
        for (TextEncoding e : TextEncoding.values()) {
            if (e != TextEncoding.ttAuto) {
                assertEquals(e, TextEncoding.fromName(TextEncoding.toName(e)));
            }
        }
        assertEquals(TextEncoding.ttAuto, TextEncoding.fromName("x-unknown"));
    }
}
