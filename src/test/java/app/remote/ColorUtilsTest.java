package app.remote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void contrastingColorStandsOutFromTheBackground() {
        assertEquals("#FFFFFFFF", ColorUtils.getContrastingColor("#FF202020", false));
        assertEquals("#FF000000", ColorUtils.getContrastingColor("#FFF0F0F0", false));
        assertEquals("#FF000000", ColorUtils.getContrastingColor("#FF202020", true));
    }
}
