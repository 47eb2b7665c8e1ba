package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.settings3.ImageFitMode;
import app.spen.IndexConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings written through the controller are read back by a controller built later on the same
 * preferences, as after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControllerSettingsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsSurviveANewController() {
        AppController first = new AppController(context);
        first.setPopupMode(true);
        first.setOptionButtonAlpha(40);
        first.setDarkTextColor("#FF112233");
        first.setFileIconScale(ImageFitMode.CENTER_CROP);

        AppController second = new AppController(context);
        assertTrue(second.isPopupMode());
        assertEquals(40, second.getOptionAlpha());
        assertEquals("#FF112233", second.getThemeDarkColorText());
        assertEquals(ImageFitMode.CENTER_CROP, second.getIconScale());
    }

    /** Keys whose loader read one field while the saver wrote another. */
    @Test
    public void mendedKeysKeepTheirValues() {
        AppController first = new AppController(context);
        first.setBtUse(true);
        first.setSpenAirVert(IndexConverter.TTS);
        first.setKeepScreen(context, 3);
        first.setFontSize(12.5f);
        first.setTtsSpeed(150);
        // Each pair below was once read into one shared field.
        first.setTitleOverlay(true);
        first.setTitlePosition(false);
        first.setDeviceShow(false);
        first.setTitleShow(true);

        AppController second = new AppController(context);
        assertTrue(second.isBtUsed());
        assertEquals(IndexConverter.TTS, second.getSPenAirVert());
        assertEquals(3, second.getKeepScreen());
        assertEquals(12.5f, second.getFontSize(), 0f);
        assertEquals(150, second.getTtsSpeed());
        assertTrue(second.loadTitleOverlay());
        assertFalse(second.isTitlePosition());
        assertFalse(second.isDeviceShown());
        assertTrue(second.loadTitleShow());
    }

    /** Top and bottom cuts together may not pass 90: each setter checks the other side's value. */
    @Test
    public void cutTopAndBottomLimitEachOther() {
        AppController controller = new AppController(context);
        controller.setCutBottom(30);
        controller.setCutTop(50);
        controller.setCutBottom(50);

        AppController later = new AppController(context);
        assertEquals(50, later.getCutTop());
        assertEquals(30, later.getCutBottom());
    }
}
