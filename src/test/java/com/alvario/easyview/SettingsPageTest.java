package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A settings page shown in the settings screen changes a stored setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Test
    public void theAppPageSwitchTogglesItsSetting() {
        actOption options = Robolectric.buildActivity(actOption.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        options.layout_AppClick(null);
        shadowOf(Looper.getMainLooper()).idle();

        boolean before = MyApp.prefs.isFirstOptionEnabled();
        View toggle = options.findViewById(R.id.switch_compat);
        toggle.performClick();
        assertEquals(!before, MyApp.prefs.isFirstOptionEnabled());
    }
}
